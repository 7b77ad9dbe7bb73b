package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@org.springframework.web.bind.annotation.RestController
@RequestMapping(value = "/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private Environment env;

	@Autowired
	private ImportUtil importUtil;

	@RequestMapping("/team/settings/save")
	public ResponseEntity<Object> saveTeamMapping(@RequestBody String payload) {
		try {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("success", false);

			Boolean isAdditionalFieldEnabled = new Boolean(env.getProperty("isAdditionalFieldEnabled"));
			Gson gson = new Gson();
			Type T = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
			}.getType();
			HashMap<String, Object> reqbody = gson.fromJson(payload, T);

			String almConfigId = (String) reqbody.get("almConfigId");
			String almAccountId = (String) reqbody.get("almAccountId");
			String sessionBoardId = (String) reqbody.get("sessionBoardId");
			String sessionId = (String) reqbody.get("sessionId");
			String teamId = (String) reqbody.get("teamId");
			Boolean syncWithJira = (Boolean) reqbody.get("syncWithJira");
			Boolean resyncBoard = (Boolean) reqbody.get("reSyncRequired");

			String teamContainersJson = (String) reqbody.get("teamContainers");
			String backlogMappingJson = (String) reqbody.get("backlogMapping");

			ResyncParamsVO syncUitls = new ResyncParamsVO();

			ObjectMapper map = new ObjectMapper();
			List<ItemSyncMapper> itemSyncMappers = null;

			try {
				itemSyncMappers = map.readValue(teamContainersJson, map.getTypeFactory()
						.constructCollectionType(List.class, ItemSyncMapper.class));
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			List<ItemSyncMapper> itemSyncMappersToBeDeleted = new ArrayList<>();
			List<ItemSyncMapper> savedItemSyncMappers = new ArrayList<>();

			//Get saved mappings 
			savedItemSyncMappers = itemSyncMapperRepository.findBySessionBoardAndTeam(new SessionBoard(sessionBoardId),
					new Team(teamId));
			if (PropertyValidator.isValid(savedItemSyncMappers)) {
				for (ItemSyncMapper itemSyncMapper : itemSyncMappers) {
					if (PropertyValidator.isValid(itemSyncMapper.getId())) {
						int savedIndex = savedItemSyncMappers.indexOf(itemSyncMapper);
						ItemSyncMapper savedItemSyncMapper = savedIndex >= 0
								? savedItemSyncMappers.get(savedIndex) : null;
						if (PropertyValidator.isValid(savedItemSyncMapper)) {
							if (PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& PropertyValidator.isValid(itemSyncMapper.getSprint())) {
								if (!savedItemSyncMapper.getSprint().getJiraId()
										.equals(itemSyncMapper.getSprint().getJiraId())) {
									itemSyncMappersToBeDeleted.add(savedItemSyncMapper);
								}
							} else if (!PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& PropertyValidator.isValid(itemSyncMapper.getSprint())) {
								itemSyncMappersToBeDeleted.add(savedItemSyncMapper);
							} else if (PropertyValidator.isValid(savedItemSyncMapper.getSprint())
									&& !PropertyValidator.isValid(itemSyncMapper.getSprint())) {
							}
						}
					}
				}
			}

			AlmConfigurations configurations = (AlmConfigurations) almConfigurationsRepository.findOne(almConfigId);
			BacklogMapping backlogMapping = gson.fromJson(backlogMappingJson, BacklogMapping.class);

			if (syncWithJira) {
				planService.convertJiraSprints(backlogMapping.getBoardId(), almAccountId, sessionBoardId);
				if (PropertyValidator.isValid(backlogMapping.getProjectKeys())) {
					for (String pKey : backlogMapping.getProjectKeys()) {
						almSyncService.retrieveJiraProjectFields(configurations.getAlmAccount(), pKey, true, false);
					}
				}
			}

			List<BacklogMapping> teamMappings = configurations.getTeamMappings();
			boolean teamFound = false;

			if (PropertyValidator.isValid(teamMappings)) {
				for (int i = 0; i < teamMappings.size(); i++) {
					if (teamMappings.get(i).getTeamId().equals(teamId)) {
						teamMappings.set(i, backlogMapping);
						teamFound = true;
						break;
					}
				}
			} else {
				teamMappings = new ArrayList<>();
				teamMappings.add(backlogMapping);
				teamFound = true;
			}
			if (!teamFound) {
				teamMappings.add(backlogMapping);
			}
			configurations.setTeamMappings(teamMappings);
			almConfigurationsRepository.save(configurations);

			if (PropertyValidator.isValid(backlogMapping.getProjectKeys())) {
				List<Status> statuses = new ArrayList<>();
				for (String jiraProjKey : backlogMapping.getProjectKeys()) {
					if (!statusRepository.existsByJiraProjKeyAndSessionId(jiraProjKey, sessionId)) {
						statuses.addAll(syncUitls.retrieveAndConvertJiraStatuses(jiraProjKey,
								configurations.getAlmAccount(), sessionId, null, false, importUtil, statusRepository));
					}
				}
				responseJson.put("newJiraStatuses", statuses);
			}

			if (PropertyValidator.isValid(itemSyncMappers)) {
				if (syncWithJira) {
					String toZoneId = TimeZone.getDefault().getID();
					String sTime = null;
					String eTime = null;

					//Fetch user's timezone from JIRA
					HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(
							configurations.getAlmAccount(), UserContextUtil.getUserContext().getLoggedInUser());

					Map<String, Object> jiraUser = JiraUtils.getJiraUser(validationJson);

					if (jiraUser.containsKey("timeZone")) {
						toZoneId = (String) jiraUser.get("timeZone");
					}
					List<AlmError> almErrors = new ArrayList<>();
					for (int i = 0; i < itemSyncMappers.size(); i++) {

						if (PropertyValidator.isValid(itemSyncMappers.get(i).getSprint())) {

							if ("0".equals(itemSyncMappers.get(i).getSprint().getJiraId())) {
								itemSyncMappers.get(i).setSprint(null);
							} else if ("+1".equals(itemSyncMappers.get(i).getSprint().getJiraId())) {
								// create a new sprint in Jira
								try {
									itemSyncMappers.get(i).setSprint(planService.createSprintInJira(
											itemSyncMappers.get(i), configurations.getAlmAccount(),
											backlogMapping,
											containerRepository.findOne(itemSyncMappers.get(i).getContainer().getId()),
											sessionBoardId, toZoneId, sTime, eTime));
									itemSyncMappers.get(i).setCreateNewInJira(Boolean.FALSE);
								} catch (BradevanJiraException vJe) {
									if (!PropertyValidator.isValid(vJe.getAlmError().getDescription())) {
										vJe.getAlmError().setDescription(vJe.getAlmError().getErrorJson());
									}
									almErrors.add(vJe.getAlmError());
								}

							} else {
								Sprint sprint = sprintRepository
										.findSprintByJiraIdAndIsVersionAndAlmAccountIdAndSessionBoardId(
												itemSyncMappers.get(i).getSprint().getJiraId(),
												itemSyncMappers.get(i).getSprint().getIsVersion(), almAccountId,
												sessionBoardId);
								itemSyncMappers.get(i).setSprint(sprint);
							}
						}
					}
					
					if (PropertyValidator.isValid(almErrors)) {
						return new ResponseEntity<>(almErrors, HttpStatus.BAD_REQUEST);
					}
					itemSyncMappers = (List<ItemSyncMapper>) itemSyncMapperRepository.save(itemSyncMappers);
				} else {
					itemSyncMapperRepository.delete(itemSyncMappers);
				}
			}

			responseJson.put("teamId", teamId);
			responseJson.put("syncWithJira", syncWithJira);
			responseJson.put("itemSyncMappers", itemSyncMappers);
			responseJson.put("backlogMapping", backlogMapping);
			responseJson.put("success", true);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/basic/save")
	public ResponseEntity<Object> saveBasicSettings(@RequestBody HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String metaMap = (String) request.get("metaMap");
		String getJiraColorsMap = (String) request.get("getJiraColors");
		ObjectMapper mapper = new ObjectMapper();
		Session session;
		try {
			session = mapper.readValue(sessionStr, Session.class);
			Object getJiraColorsVal = mapper.readValue(getJiraColorsMap, java.lang.Object.class);
			HashMap<String, Object> mapForJiraColors = (HashMap<String, Object>) getJiraColorsVal;
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setTitle(session.getTitle());
			savedSession.setParentItem(session.getParentItem());
			savedSession.setChildItem(session.getChildItem());
			savedSession.setParentItems(session.getParentItems());
			savedSession.setChildItems(session.getChildItems());
			
			savedSession.setSprintLabel(session.getSprintLabel());
			savedSession.setSprintsLabel(session.getSprintsLabel());
			
			savedSession.setTeamLabel(session.getTeamLabel());
			savedSession.setTeamsLabel(session.getTeamsLabel());
			
			savedSession.setJiraBaseURL(session.getJiraBaseURL());
			
			savedSession.setStartDate(session.getStartDate());
			savedSession.setEndDate(session.getEndDate());
			savedSession.setPlanningStartDate(session.getPlanningStartDate());
			savedSession.setPlanningEndDate(session.getPlanningEndDate());
			savedSession.setReadOnlyWithOutALMProfile(session.getReadOnlyWithOutALMProfile());
			savedSession.setHidePiJourney(session.getHidePiJourney());
			savedSession.setHideMilestonesBar(session.getHideMilestonesBar());
			savedSession.setMilestoneWidgetHeader(session.getMilestoneWidgetHeader());
			
			savedSession.setPrefix(session.getPrefix());
			savedSession.setPrefixColor(session.getPrefixColor());
			savedSession.setParentItemColor(session.getParentItemColor());
			savedSession.setChildItemColor(session.getChildItemColor());
			savedSession.setParentItemTextColor(session.getParentItemTextColor());
			savedSession.setChildItemTextColor(session.getChildItemTextColor());
			savedSession.setKendisOnlyLayout(session.getKendisOnlyLayout());
			savedSession.setItemParent(session.getItemParent());
			savedSession.setTeamSettings(session.getTeamSettings());
			
			if (PropertyValidator.isValid(mapForJiraColors) && PropertyValidator.isValid(mapForJiraColors.get("isJiraColorsEnabled"))) {
				Boolean isJiraColorsEnabled = (Boolean) mapForJiraColors.get("isJiraColorsEnabled");
				if (isJiraColorsEnabled) {
					if (PropertyValidator.isValid(mapForJiraColors.get("additionalFieldsValues"))) {
						List<ItemJiraFieldMap> additionalFieldsValues = (List<ItemJiraFieldMap>) mapForJiraColors.get("additionalFieldsValues");
						savedSession.setFieldsValuesForColors(additionalFieldsValues);
					}
					savedSession.setIsJiraColorsEnabled(true);
				}else {
					savedSession.setIsJiraColorsEnabled(false);
					savedSession.setFieldsValuesForColors(new ArrayList<>());
				}
			}
			sessionRepository.save(savedSession);
			
			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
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

	@RequestMapping("/team/sequence")
	public ResponseEntity<Object> saveTeamSequence(@RequestBody String payload) {
		Gson g = new Gson();
		Type T = new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
		}.getType();
		HashMap<String, Object> reqbody = g.fromJson(payload, T);
		String boardId = (String) reqbody.get("sessionBoardId");
		String seq = (String) reqbody.get("teamSequence");
		String[] teamSequence = seq.split(",");
		
		customRepository.updateTeamSequenceByBoardId(boardId, teamSequence);
		
		return null;
	}
}
