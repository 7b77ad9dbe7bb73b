package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/plan")
@org.springframework.web.bind.annotation.RestController
public class PlanController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	@Autowired
	private AuditLogRepository auditLogRepository;
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private RiskRepository riskRepository;
	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;
	@Autowired
	ALMSyncService aLMSyncService;
	@Autowired
	private ALMSyncService almSyncService;
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@RequestMapping("/linkjiradependency/save")
	public ResponseEntity<Object> saveLinkJiraDependency(@RequestBody final HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String mappingsStr = null;
		List<FieldMapping> mappings = null;
		if (request.containsKey("mappings")) {
			mappingsStr = (String) request.get("mappings");
		}
		String teamSprintDependencyLimitStr = (String) request.get("teamSprintDependencyLimit");
		ObjectMapper mapper = new ObjectMapper();
		List<TeamSprintDependencyLimit> TeamSprintDependencyLimitList = null;
		try {
			Session session = mapper.readValue(sessionStr, Session.class);
			if (mappingsStr != null) {
				mappings = mapper.readValue(mappingsStr, new TypeReference<List<FieldMapping>>() {
				});
			}
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setJiraLinkTypes(session.getJiraLinkTypes());
			savedSession.setJiraDependencyEnabled(session.getJiraDependencyEnabled());
			savedSession.setJiraFeatureParentEnabled(session.getJiraFeatureParentEnabled());
			savedSession.setJiraFeatureParentIssueType(session.getJiraFeatureParentIssueType());
			savedSession.setJiraFeatureParentLinkType(session.getJiraFeatureParentLinkType());
			if (!PropertyValidator.isValid(savedSession.getJiraLinkTypesCached()))
				savedSession.setJiraLinkTypesCached(new HashSet<>());
			if (PropertyValidator.isValid(session.getJiraLinkTypes()))
				savedSession.getJiraLinkTypesCached().addAll(session.getJiraLinkTypes());

			if (Boolean.FALSE.equals(session.getJiraSharedSprintFieldEnabled())
					&& PropertyValidator.isValid(savedSession.getAlmConfigurations())
					&& PropertyValidator.isValid(savedSession.getAlmConfigurations().get(0).getTeamMappings())) {
				for (BacklogMapping backlogMapping : savedSession.getAlmConfigurations().get(0).getTeamMappings()) {
					backlogMapping.setJiraFieldMap(null);
				}
			} else {
				if (Boolean.TRUE.equals(session.getJiraSharedSprintFieldEnabled())
						&& PropertyValidator.isValid(savedSession.getJiraSharedSprintField())
						&& !savedSession.getJiraSharedSprintField().getKey()
								.equals(session.getJiraSharedSprintField().getKey())
						&& PropertyValidator.isValid(savedSession.getAlmConfigurations().get(0).getTeamMappings())) {
					for (BacklogMapping backlogMapping : savedSession.getAlmConfigurations().get(0).getTeamMappings()) {
						backlogMapping.setJiraFieldMap(null);
					}
				}
			}

			savedSession.setJiraSharedSprintFieldEnabled(session.getJiraSharedSprintFieldEnabled());
			savedSession.setJiraSharedSprintField(session.getJiraSharedSprintField());

			savedSession.setDependencyReceiveLimit(session.getDependencyReceiveLimit());
			savedSession.setFlaggedFieldEnabled(session.getFlaggedFieldEnabled());
			savedSession.setKendisFlaggedFieldEnabled(session.getKendisFlaggedFieldEnabled());
			savedSession.setJiraFlaggedFieldEnabled(session.getJiraFlaggedFieldEnabled());
			savedSession.setJiraFlaggedField(session.getJiraFlaggedField());
			savedSession.setJiraSynapseRTEnabled(session.getJiraSynapseRTEnabled());
			savedSession.setItemLinkStatusDependentOn(session.getItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfItemReOpen(session.getReOpenDependencyIfItemReOpen());
			savedSession.setIgnoreUpdateIfManualResolvedForItem(session.getIgnoreUpdateIfManualResolvedForItem());
			savedSession.setSubItemLinkStatusDependentOn(session.getSubItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfSubItemReOpen(session.getReOpenDependencyIfSubItemReOpen());
			savedSession.setIgnoreUpdateIfManualResolvedForSubItem(session.getIgnoreUpdateIfManualResolvedForSubItem());

			savedSession.setAdditionalFieldsEnabled(session.getAdditionalFieldsEnabled());
			savedSession.setAdditionalFieldsJiraTimeZone(session.getAdditionalFieldsJiraTimeZone());
			savedSession.setAdditionalFieldsValuesUserStory(session.getAdditionalFieldsValuesUserStory());
			savedSession.setAdditionalFieldsValuesFeature(session.getAdditionalFieldsValuesFeature());
			savedSession.setAdditionalFieldsTypesUserStory(session.getAdditionalFieldsTypesUserStory());
			savedSession.setAdditionalFieldsTypesFeature(session.getAdditionalFieldsTypesFeature());

			savedSession.setwsjfAlmEnabled(session.getwsjfAlmEnabled());
			savedSession.setWsjfKendisEnabled(session.getWsjfKendisEnabled());
			savedSession.setStartSprintWebhookEnabled(session.getStartSprintWebhookEnabled());
			savedSession.setEndSprintWebhookEnabled(session.getEndSprintWebhookEnabled());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setWsjfEnabled(session.getWsjfEnabled());
			savedSession.setWsjfWithMappingEnabled(session.getWsjfWithMappingEnabled());

			savedSession.setLineArrowDirection(session.getLineArrowDirection());
			savedSession.setBucketEnabled(session.getBucketEnabled());
			savedSession.setBuckets(session.getBuckets());
			savedSession.setReverseDependencyDirection(session.getReverseDependencyDirection());
			savedSession.setKendisLinkTypeDisabled(session.getKendisLinkTypeDisabled());
			if (Boolean.TRUE.equals(session.getwsjfAlmEnabled())) {
				savedSession.setwsjfAlmFieldKey(session.getwsjfAlmFieldKey());
			} else {
				savedSession.setwsjfAlmFieldKey(null);
			}
			if (PropertyValidator.isValid(savedSession.getAdditionalFieldsJiraTimeZone())) {
				// Replace the time zone with the one of the logged-in user's Jira account, if available
				AlmAccount almAccount = AlmUtils
						.getALMAcount(savedSession.getAlmConfigurations().get(0).getAlmAccount().getId(), almAccountRepository);
				Map<String, Object> jiraUser = JiraUtils
						.getJiraUser(almSyncService.validateAlmAccountUser(almAccount, UserContextUtil.getUserContext().getLoggedInUser()));
				if (jiraUser.containsKey("timeZone"))
					savedSession.setAdditionalFieldsJiraTimeZone((String) jiraUser.get("timeZone"));
			}
			if (Boolean.TRUE.equals(savedSession.getWsjfEnabled())) {
				aLMSyncService.createScoreCard(session, savedSession);
				if (mappings != null) {
					aLMSyncService.saveMappings(session, mappings);
				}
				if (PropertyValidator.isValid(savedSession.getAlmConfigurations())) {
					almConfigurationsRepository.save(savedSession.getAlmConfigurations());
				}
			}
			savedSession = sessionRepository.save(savedSession);

			customRepositoryImpl.addItemsAsBuckets(savedSession);

			if (teamSprintDependencyLimitStr != null) {
				TeamSprintDependencyLimitList = (List<TeamSprintDependencyLimit>) mapper.readValue(
						teamSprintDependencyLimitStr, mapper.getTypeFactory().constructCollectionType(List.class, TeamSprintDependencyLimit.class));
				TeamSprintDependencyLimitList = TeamSprintDependencyLimitRepository.save(TeamSprintDependencyLimitList);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	@RequestMapping("/team/addToWorkspace")
	public ResponseEntity<Object> addTeamToWorkspace(@RequestBody final Team team) {
		Team saveTeam = teamRepository.findOne(team.getId());
		if (saveTeam.getWorkSpaces() == null) {
			saveTeam.setWorkSpaces(new ArrayList<>());
		}
		saveTeam.getWorkSpaces().add(team.getWorkSpaces().get(0));
		teamRepository.save(saveTeam);
		Team dbTeam = teamRepository.findOne(team.getId());
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		responseJson.put("team", dbTeam);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody final String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		try {
			final JSONObject jObj = new JSONObject(payload);
			final ObjectMapper mapper = new ObjectMapper();
			Team team = (mapper.readValue(jObj.getString("team"), Team.class));
			Team savedTeam = null;
			if (PropertyValidator.isValid(team)) {
				if (PropertyValidator.isValid(team.getId())) {
					savedTeam = teamRepository.findOne(team.getId());
					boolean titleUpdated = false;
					if (PropertyValidator.isValid(team.getTitle()) && !team.getTitle().equals(savedTeam.getTitle())) {
						savedTeam.setTitle(team.getTitle());
						titleUpdated = true;
					}
					if (PropertyValidator.isValid(team.getLabel())) {
						savedTeam.setLabel(team.getLabel());
					}
					if (PropertyValidator.isValid(team.getColor())) {
						savedTeam.setColor(team.getColor());
					}
					if (PropertyValidator.isValid(team.getSequence())) {
						savedTeam.setSequence(team.getSequence());
					}
					savedTeam = teamRepository.save(savedTeam);
					final boolean titleUpdatedFlag = titleUpdated;
					// Propagate a changed title to the board teams of linked risks in the background
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (titleUpdatedFlag) {
								List<Risk> riskLinkToBeUpdated = riskRepository.findByBoardTeamsTeamId(team.getId());
								if (PropertyValidator.isValid(riskLinkToBeUpdated)) {
									for (Risk risk : riskLinkToBeUpdated) {
										List<BoardTeam> boardTeams = risk.getBoardTeams();
										if (boardTeams != null) {
											for (BoardTeam bT : boardTeams) {
												if (bT.getTeamId().equalsIgnoreCase(team.getId())) {
													bT.setTeamTitle(team.getTitle());
												}
											}
										}
									}
									riskRepository.save(riskLinkToBeUpdated);
								}
							}
						}
					}).start();

				} else {
					savedTeam = teamRepository.save(team);
					String sessionBoardId = jObj.getString("sessionBoardId");
					if (PropertyValidator.isValid(sessionBoardId)) {
						SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
						List<Team> teams = sessionBoard.getTeams();
						if (!PropertyValidator.isValid(teams)) {
							teams = new ArrayList<>();
						}
						teams.add(savedTeam);
						sessionBoard.setTeams(teams);

						if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
							sessionBoard.setTeamSequence((String[]) ArrayUtils.add(sessionBoard.getTeamSequence(),
									sessionBoard.getTeamSequence().length, savedTeam.getId()));
						}
						sessionBoardRepository.save(sessionBoard);

						if (sessionBoard.getSession().getAlmEnabled()) {
							AlmConfigurations config = sessionBoard.getSession().getAlmConfigurations().get(0);
							List<BacklogMapping> teamMappings = config.getTeamMappings();
							BacklogMapping backlogObj = new BacklogMapping();
							backlogObj.setTeamId(savedTeam.getId());
							backlogObj.setBacklogId(UUID.randomUUID().toString());
							if (!PropertyValidator.isValid(teamMappings)) {
								teamMappings = new ArrayList<>();
							}
							teamMappings.add(backlogObj);
							config.setTeamMappings(teamMappings);
							almConfigurationsRepository.save(config);
							responseJson.put("teamMap", backlogObj);
						}
						responseJson.put("teamSequence", sessionBoard.getTeamSequence());

						almSyncService.updateTeamSprintDependencyOnAddTeam(sessionBoard, savedTeam);

					}

					responseJson.put("newTeam", true);
					if (PropertyValidator.isValid(savedTeam)) {
						AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_ADD", null);
						auditLogObject.setEventText("Team " + savedTeam.getTitle() + " added");
						auditLogRepository.save(auditLogObject);
					}
				}
			}
			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}
		} catch (Exception e) {
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/audit")
	public ResponseEntity<Object> saveAuditChanged(@RequestBody AuditLog audit) {
		try {
			if (PropertyValidator.isValid(audit)) {
				audit = auditLogRepository.save(audit);
			}
			return new ResponseEntity<>(audit, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e), "saveSyncSetting failed with exeption");
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/team/associate")
	public ResponseEntity<Object> associateTeam(@RequestBody final String payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		String teamId = (String) reqbody.get("teamId");
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		if (PropertyValidator.isValid(sessionBoardId) && PropertyValidator.isValid(teamId)) {
			Team team = teamRepository.findOne(teamId);
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<Team> teams = sessionBoard.getTeams();
			if (!PropertyValidator.isValid(teams)) {
				teams = new ArrayList<>();
			}

			for (Team t : teams) {
				if (t.getId().equals(team.getId())) {
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
			}
			teams.add(team);
			sessionBoard.setTeams(teams);

			if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
				sessionBoard.setTeamSequence((String[]) ArrayUtils.add(sessionBoard.getTeamSequence(),
						sessionBoard.getTeamSequence().length, team.getId()));
			}
			sessionBoardRepository.save(sessionBoard);
			if (sessionBoard.getSession().getAlmEnabled()) {
				AlmConfigurations config = sessionBoard.getSession().getAlmConfigurations().get(0);
				List<BacklogMapping> teamMappings = config.getTeamMappings();
				BacklogMapping backlogObj = new BacklogMapping();
				backlogObj.setTeamId(team.getId());
				backlogObj.setBacklogId(UUID.randomUUID().toString());
				if (!PropertyValidator.isValid(teamMappings)) {
					teamMappings = new ArrayList<>();
				}
				teamMappings.add(backlogObj);
				config.setTeamMappings(teamMappings);
				almConfigurationsRepository.save(config);
				responseJson.put("teamMapping", backlogObj);
			}
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			if (PropertyValidator.isValid(team)) {
				responseJson.put("success", true);
				responseJson.put("team", team);
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_ADD", null);
				auditLogObject.setEventText("Existing Team " + team.getTitle() + " added");
				auditLogRepository.save(auditLogObject);
			}

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
