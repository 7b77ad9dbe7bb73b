package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.FieldMapping;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@RequestMapping("/basic/save")
	public ResponseEntity<Object> saveBasicSettings(@RequestBody HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String metaMap = (String) request.get("metaMap");
		String piSessionId = (String) request.get("piSessionId");
		String teamSprintDependencyLimitStr = (String) request.get("teamSprintDependencyLimit");
		String mappingsStr = null;
		List<FieldMapping> mappings = null;
		if (request.containsKey("mappings")) {
			mappingsStr = (String) request.get("mappings");
		}
		ObjectMapper mapper = new ObjectMapper();
		List<TeamSprintDependencyLimit> TeamSprintDependencyLimitList = null;
		try {
			Session session = mapper.readValue(sessionStr, Session.class);
			if (mappingsStr != null) {
				mappings = mapper.readValue(mappingsStr, new TypeReference<List<FieldMapping>>() {
				});
			}
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setTitle(session.getTitle());
			savedSession.setPrefix(session.getPrefix());
			savedSession.setPrefixColor(session.getPrefixColor());
			savedSession.setAiDescription(session.getAiDescription());
			savedSession.setParentItem(session.getParentItem());
			savedSession.setChildItem(session.getChildItem());
			savedSession.setParentItems(session.getParentItems());
			savedSession.setChildItems(session.getChildItems());
			savedSession.setSprintLabel(session.getSprintLabel());
			savedSession.setSprintsLabel(session.getSprintsLabel());
			savedSession.setTeamLabel(session.getTeamLabel());
			savedSession.setTeamsLabel(session.getTeamsLabel());
			savedSession.setParentItemColor(session.getParentItemColor());
			savedSession.setChildItemColor(session.getChildItemColor());
			savedSession.setParentItemTextColor(session.getParentItemTextColor());
			savedSession.setChildItemTextColor(session.getChildItemTextColor());
			savedSession.setJiraBaseURL(session.getJiraBaseURL());
			savedSession.setStartDate(session.getStartDate());
			savedSession.setEndDate(session.getEndDate());
			savedSession.setPlanningStartDate(session.getPlanningStartDate());
			savedSession.setPlanningEndDate(session.getPlanningEndDate());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setTeamFieldEnable(session.getTeamFieldEnable());
			savedSession.setTeamFieldTeamName(session.getTeamFieldTeamName());
			savedSession.setTeamFieldTeamRefrence(session.getTeamFieldTeamRefrence());
			savedSession.setItemParent(session.getItemParent());
			savedSession.setJiraDependencyEnabled(session.getJiraDependencyEnabled());
			savedSession.setJiraFeatureParentEnabled(session.getJiraFeatureParentEnabled());
			savedSession.setJiraFeatureParentIssueType(session.getJiraFeatureParentIssueType());
			savedSession.setJiraFeatureParentLinkType(session.getJiraFeatureParentLinkType());
			savedSession.setAreaPathDisabled(session.getAreaPathDisabled());
			savedSession.setJiraLinkTypes(session.getJiraLinkTypes());
			savedSession.setItemLinkStatusDependentOn(session.getItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfItemReOpen(session.getReOpenDependencyIfItemReOpen());
			savedSession.setSubItemLinkStatusDependentOn(session.getSubItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfSubItemReOpen(session.getReOpenDependencyIfSubItemReOpen());
			savedSession.setDependencyReceiveLimit(session.getDependencyReceiveLimit());
			savedSession.setReadOnlyWithOutALMProfile(session.getReadOnlyWithOutALMProfile());
			savedSession.setWsjfEnabled(session.getWsjfEnabled());
			savedSession.setHidePiJourney(session.getHidePiJourney());
			savedSession.setwsjfAlmEnabled(session.getwsjfAlmEnabled());
			savedSession.setWsjfKendisEnabled(session.getWsjfKendisEnabled());
	        savedSession.setwsjfAlmFieldKey(session.getwsjfAlmFieldKey());
	        savedSession.setSetWsjfAlmFieldForAllProjects(session.getSetWsjfAlmFieldForAllProjects());
	        savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setLineArrowDirection(session.getLineArrowDirection());
			savedSession.setReverseDependencyDirection(session.getReverseDependencyDirection());
			savedSession.setWsjfWithMappingEnabled(session.getWsjfWithMappingEnabled());

			// objectives
			savedSession.setKendisOnlyLayout(session.getKendisOnlyLayout());
			savedSession.setObjectiveLayout(session.getObjectiveLayout());
			savedSession.setKrLayout(session.getKrLayout());
			savedSession.setKendisOnlyCreateEnabled(session.getKendisOnlyCreateEnabled());
			savedSession.setRemoveEmptyItems(session.getRemoveEmptyItems());
			
			// buckets
			savedSession.setBucketEnabled(session.getBucketEnabled());
			savedSession.setBuckets(session.getBuckets());
			
			//setting up the link type enable disable kendis
			savedSession.setKendisLinkTypeDisabled(session.getKendisLinkTypeDisabled());
			savedSession.setHideMilestonesBar(session.getHideMilestonesBar());
			savedSession.setMilestoneWidgetHeader(session.getMilestoneWidgetHeader());
			
			if (session.getParentCardFields() != null) {
				savedSession.setParentCardFields(session.getParentCardFields());
			}
			if (session.getChildCardFields() != null) {
				savedSession.setChildCardFields(session.getChildCardFields());
			}

			if (session.getItemWorkFlow() != null) {
				savedSession.setItemWorkFlow(session.getItemWorkFlow());
			}
			if (session.getSubItemWorkFlow() != null) {
				savedSession.setSubItemWorkFlow(session.getSubItemWorkFlow());
			}
			if (session.getDependencyWorkFlow() != null) {
				savedSession.setDependencyWorkFlow(session.getDependencyWorkFlow());
			}
			if (session.getObjectiveGroupWorkFlowId() != null) {
				savedSession.setObjectiveGroupWorkFlowId(session.getObjectiveGroupWorkFlowId());
			}
			if (session.getObjectiveWorkFlowId() != null) {
				savedSession.setObjectiveWorkFlowId(session.getObjectiveWorkFlowId());
			}
			if (session.getObjectiveKrWorkFlowId() != null) {
				savedSession.setObjectiveKrWorkFlowId(session.getObjectiveKrWorkFlowId());
			}
			if(PropertyValidator.isValid(savedSession.getSetWsjfAlmFieldForAllProjects()) && savedSession.getSetWsjfAlmFieldForAllProjects()) {
				String tfsProjectIds = (String) request.get("tfsProjectIds");
				setWsjfFieldForTfsProjects(tfsProjectIds, savedSession);
			}
			
			aLMSyncService.createScoreCard(session, savedSession);

			if (mappings != null) {
				aLMSyncService.saveMappings(session, mappings);
			}
			sessionRepository.save(savedSession);
			customRepositoryImpl.addItemsAsBuckets(savedSession);
			if (teamSprintDependencyLimitStr != null) {
				TeamSprintDependencyLimitList = mapper.readValue(teamSprintDependencyLimitStr, mapper.getTypeFactory()
						.constructCollectionType(List.class, TeamSprintDependencyLimit.class));
				TeamSprintDependencyLimitList = teamSprintDependencyLimitRepository
						.save(TeamSprintDependencyLimitList);
			}

			AuditLog auditLogObject = new AuditLog(piSessionId, "BOARD_ADD_DEL");
			auditLogRepository.save(auditLogObject);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setWsjfFieldForTfsProjects(String tfsProjectIds, Session savedSession) {
		ArrayList<String> tfsProjectIdsList = new ArrayList<>(Arrays.asList(tfsProjectIds.split(",")));
		List<TFSProject> tfsProject = (List<TFSProject>) tfsProjectRepository.findAll(tfsProjectIdsList);
		tfsProject.forEach(project -> {
			project.setWsjfAlmField(savedSession.getwsjfAlmFieldKey());
        });
		tfsProjectRepository.save(tfsProject);
	}


	@RequestMapping("/team/add")
	public ResponseEntity<Object> addTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap");
		String sessionBoardId = (String) payload.get("sessionBoardId");
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);

			if (payload.containsKey("workSpace")) {
				String workSpaceId = (String) payload.get("workSpace");
				team.setWorkSpaces(new ArrayList<WorkSpace>());
				WorkSpace workspace = new WorkSpace();
				workspace.setId(workSpaceId);
				team.getWorkSpaces().add(workspace);
			}
			Team savedTeam = null;
			if (PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				savedTeam.setWorkSpaces(team.getWorkSpaces());
				savedTeam = teamRepository.save(savedTeam);
				responseJson.put("newTeam", false);
			} else {
				// Get workspace ID from team's workspaces if available
				if (team.getWorkSpaces() != null && !team.getWorkSpaces().isEmpty()) {
					String workspaceId = team.getWorkSpaces().get(0).getId();
					
					// Check if a team with the same name already exists (case-insensitive)
					Team existingTeam = teamRepository.findByTitleIgnoreCase(team.getTitle());
					
					if (existingTeam != null) {
						LOGGER.warn("Attempt to create duplicate team '{}' in workspace '{}'", team.getTitle(), workspaceId);
						responseJson.put("success", false);
						responseJson.put("error", "TEAM_NAME_EXISTS");
						responseJson.put("message", "A team with the name '" + team.getTitle() + "' already exists.");
						return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
					}
				}
				
				savedTeam = teamRepository.save(team);
				responseJson.put("newTeam", true);
			}

			if (PropertyValidator.isValid(sessionBoardId)) {
				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				List<Team> teams = sessionBoard.getTeams();
				if (!PropertyValidator.isValid(teams)) {
					teams = new ArrayList<Team>();
				}

				for (Team t : teams) {
					if (t.getId().equals(savedTeam.getId())) {
						responseJson.put("success", false);
						responseJson.put("reason", "AlreadyExist");
						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
					}
				}

				teams.add(savedTeam);
				sessionBoard.setTeams(teams);
				if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
					sessionBoard.setTeamSequence((String[]) ArrayUtils.add(sessionBoard.getTeamSequence(),
							sessionBoard.getTeamSequence().length, savedTeam.getId()));
				} else {
					String[] teamSequence = new String[1];
					teamSequence[0] = savedTeam.getId();
					sessionBoard.setTeamSequence(teamSequence);
				}
				almSyncService.updateTeamSprintDependencyOnAddTeam(sessionBoard, savedTeam);
				sessionBoardRepository.save(sessionBoard);
				responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			}

			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);

				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));

				}
			}
			AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_ADD", null);
			auditLogObject.setEventText("Team " + savedTeam.getTitle() + " added");
			auditLogRepository.save(auditLogObject);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap");
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			Team savedTeam = null;
			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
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
				savedTeam.setWorkSpaces(team.getWorkSpaces());
				if (PropertyValidator.isValid(team.getSequence())) {
					savedTeam.setSequence(team.getSequence());
				}
				savedTeam = teamRepository.save(savedTeam);
				boolean titleUpdatedFlag = titleUpdated;

				// update the team title in the risk documents for which this team gets impacted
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

			}

			if (PropertyValidator.isValid(savedTeam)) {

				JSONObject pushJson = new JSONObject();
				try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));

				}
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}

		} catch (Exception e) {

		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Bulk create or fetch existing teams
	 * Checks if teams already exist by title and creates new ones if they don't exist
	 */
	@RequestMapping(value="/teams/bulk-create", method=RequestMethod.POST)
	public ResponseEntity<Object> bulkCreateTeams(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> teamsData = (List<HashMap<String, Object>>) payload.get("teams");
			
			if (!PropertyValidator.isValid(teamsData)) {
				responseJson.put("success", false);
				responseJson.put("message", "Teams data is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Validate for duplicate team titles in the input data
			List<String> teamTitles = new ArrayList<>();
			for (HashMap<String, Object> teamData : teamsData) {
				String title = (String) teamData.get("title");
				if (teamTitles.contains(title)) {
					responseJson.put("success", false);
					responseJson.put("error", "TEAM_NAME_EXISTS");
					responseJson.put("message", "A team with the name '" + title + "' already exists in your selection");
					return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
				}
				// Add the title to the list for validation
				teamTitles.add(title);
			}

			List<String> teamsTfsIds = new ArrayList<>();
			for (HashMap<String, Object> teamData : teamsData) {
				String tfsId = (String) teamData.get("tfsId");
				if (PropertyValidator.isValid(tfsId)) {
					teamsTfsIds.add(tfsId);
				}
			}

			List<Team> teamsToSave = new ArrayList<>();

			for (HashMap<String, Object> teamData : teamsData) {
				String tfsId = (String) teamData.get("tfsId");
				String title = (String) teamData.get("title");
				String color = (String) teamData.get("color");
				String label = (String) teamData.get("label");
				String tfsProjectId = (String) teamData.get("tfsProjectId");
				String workSpace = (String) teamData.get("workSpace");

				// Case-insensitive lookup of an existing team with the same title
				Team existingTeamWithTitle = teamRepository.findByTitleIgnoreCase(title);

				Team team = null;
				if (existingTeamWithTitle != null) {
					team = existingTeamWithTitle;
					team.setAlreadyCreated(Boolean.TRUE);
				} else {
					if (team == null) {
						team = new Team();
					}
					team.setTitle(title);
					team.setLabel(label);
					team.setColor(color);
				}
				
				team.setTfsId(tfsId);
				team.setTfsProjectId(tfsProjectId);
				if (teamData.containsKey("workSpace")) {
					if (team.getWorkSpaces() == null) {
						team.setWorkSpaces(new ArrayList<>());
					}
					WorkSpace existing = team.getWorkSpaces().stream()
							.filter(wo -> wo.getId().equals(workSpace))
							.findAny()
							.orElse(null);
					if (existing == null) {
						WorkSpace ws = new WorkSpace();
						ws.setId(workSpace);
						team.getWorkSpaces().add(ws);	
					}
				}
				teamsToSave.add(team);
			}
			teamsToSave = teamRepository.save(teamsToSave);

			responseJson.put("success", true);
			responseJson.put("teams", teamsToSave);
			
		} catch (Exception e) {
			LOGGER.error("Error in bulkCreateOrFetchTeams: " + StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("message", "Error processing teams: " + e.getMessage());
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
