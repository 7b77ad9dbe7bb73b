package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import com.bradevan.safe.vos.SearchVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/plan")
@RestController
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private UserService userService;

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/save/existingJiraItem1", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> saveExistingJiraItem1(@RequestBody String requestStr) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Gson gson = new Gson();
				java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				SearchVO searchVO = gson.fromJson(requestStr, SearchVO.class);
				String almConfigId = searchVO.getAlmConfigId();
				String metaMap = searchVO.getMetaMap();
				String syncId = searchVO.getSyncId();
				JiraFilter filter = searchVO.getFilter();
				ObjectMapper mapper = new ObjectMapper();
				String requestId = null;
				List<JiraProjectIssueTypes> jiraProjectIssueTypes = null;
				Collection<BacklogMappingLinks> linkMappings = null;
				AlmConfigurations almConfig = null;
				JSONObject pushJson = new JSONObject();
				if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
					String[] syncIdArray = syncId.split("#");
					syncId = syncIdArray[0];
					requestId = syncIdArray[1];
				}
				String[] resync_result = null;
				try {
					linkMappings = searchVO.getLinkMappings();
					almConfig = almConfigurationsRepository.findOne(almConfigId);
					List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
					if (!PropertyValidator.isValid(featureFilters)) {
						featureFilters = new ArrayList<>();
					}
					if (!PropertyValidator.isValid(almConfig.getFeatureMappings())) {
						almConfig.setFeatureMappings(new ArrayList<>());
					}
					if (PropertyValidator.isValid(filter)) {
						filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
						featureFilters.add(filter);
					}
					almConfig.setFeatureFilter(featureFilters);
					List<String> projectKeys = new ArrayList<>();
					for (BacklogMappingLinks backlogMappingLinks : linkMappings) {
						boolean mappingFound = false;
						for (BacklogMapping projectLinkMapping : almConfig.getFeatureMappings()) {
							if (backlogMappingLinks.getProjectKey().equals(projectLinkMapping.getProjectKey())) {
								mappingFound = true;
								break;
							}
						}
						if (!mappingFound) {
							projectKeys.add(backlogMappingLinks.getProjectKey());
						}
					}
					if (PropertyValidator.isValid(projectKeys)) {
						// fetch project association for all new projects if not already fetched
						almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), String.join(",", projectKeys), true, false);
						jiraProjectIssueTypes = jiraProjectIssueTypesRepository
								.findByAlmAccountIdAndJiraProjectKeyIn(almConfig.getAlmAccount().getId(), projectKeys);
						for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
							if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
								jpType.setIssueTypes(MongoSyncUtils
										.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
							}
						}
						try {
							pushJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					almConfig.addInFeatureMappings(linkMappings);
					try {
						resync_result = resyncOnAddExisting(searchVO, filter, almConfig, new ArrayList<BacklogMappingLinks>(linkMappings), featureFilters, null);
						// save extended fields
						almConfigurationsRepository.save(almConfig);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} finally {
						try {
							pushJson.put("isJira", true);
							pushJson.put("addExisting", true);
							pushJson.put("type", "Feature");
							if (resync_result != null && resync_result.length > 1) {
								pushJson.put("items", resync_result[0]);
								pushJson.put("statuses", resync_result[1]);
							}
							pushJson.put("push", "Self");
							pushJson.put("metaMap", metaMap);
							userService.setOnboardingMeta("Get_Features_from_Jira", true);
							if (!PropertyValidator.isValid(requestId)) {
								// Push this change to other clients in the org so that
								// they have updated list
								PushSender.sendMsg(pushJson.toString());
							} else {
								pushResponseRepository.save(new PushResponse(requestId, pushJson.toString()));
							}
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				} catch (BradevanJiraException vJe) {
					try {
						pushJson = new JSONObject();
						pushJson.put("isJira", true);
						pushJson.put("addExistingError", true);
						pushJson.put("kendisError", gson.toJson(vJe.getAlmError()));
						pushJson.put("push", "Self");
						pushJson.put("metaMap", metaMap);
						if (!PropertyValidator.isValid(requestId)) {
							// Push this change to other clients in the org so that
							// they have updated list
							PushSender.sendMsg(pushJson.toString());
						} else {
							pushResponseRepository.save(new PushResponse(requestId, pushJson.toString()));
						}
					} catch (JSONException e) {
						LOGGER.error("saveExistingJiraItem1 :: json parsing .... " + StringUtils.getTraceString(e));
					}
				}
			}
		}).start();
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", true);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	private String[] resyncOnAddExisting(SearchVO searchVO, JiraFilter filter, AlmConfigurations almConfig, List<BacklogMappingLinks> childLinkMappings, List<JiraFilter> featureFilters, Map<String, Object> ids) throws Exception {
		String itemKeys = searchVO.getItemKeys();
		String syncId = searchVO.getSyncId();
		String sessionBoardId = searchVO.getSessionBoardId();
		String sessionId = searchVO.getSessionId();
		Map<String, JiraFilter> filterMap = new HashMap<>();
		String tempFilterId = "AddExisting-" + UUID.randomUUID();
		filter.setId(tempFilterId);
		String[] itemKeyList = null;
		ResyncParamsVO resync = null;
		if (itemKeys != null && PropertyValidator.isValid(itemKeys)) {
			itemKeyList = itemKeys.split(",");
			for (String itemId : itemKeyList) {
				filterMap.put(itemId, filter);
			}
			resync = new ResyncParamsVO();
			resync.forceUpdate = true;
		}
		String itemsStr = null, statusesStr = null;
		Map<String, Object> result = almSyncService.retrieveDataAgainstJiraFilter2(filter, almConfig.getId(),
				childLinkMappings, sessionBoardId, syncId, sessionId, filterMap, false, false, false, false, resync);
		ObjectMapper mapper = new ObjectMapper();
		if (PropertyValidator.isValid(result.get("features"))) {
			itemsStr = mapper.writeValueAsString(result.get("features"));
		}
		if (PropertyValidator.isValid(result.get("statuses"))) {
			statusesStr = mapper.writeValueAsString(result.get("statuses"));
		}
		// reset filters
		if (PropertyValidator.isValid(featureFilters)) {
			featureFilters.remove(new JiraFilter(tempFilterId));
		}
		// drop the resynced items from the session's list of items added from Kanban
		Session session = (Session) sessionRepository.findById(sessionId);
		if (PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
			for (int i = 0; i < session.getItemsAddedFromKanban().size(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, String> itemMap = (Map<String, String>) session.getItemsAddedFromKanban().get(i);
				if (filterMap.containsKey(itemMap.get("itemId"))) {
					session.getItemsAddedFromKanban().remove(i);
					i--;
				}
			}
			sessionRepository.save(session);
		}
		return new String[] { itemsStr, statusesStr };
	}

	@RequestMapping(value = "team/extraField/remove/{id}")
	@ResponseBody
	public ResponseEntity<Object> getTeamSprints(@PathVariable("id") String configId) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		AlmConfigurations almConfigurations = almConfigurationsRepository.findOne(configId);
		// unset team Mapping extended
		if (PropertyValidator.isValid(almConfigurations) && PropertyValidator.isValid(almConfigurations.getTeamMappings())) {
			for (BacklogMapping teamMapping : almConfigurations.getTeamMappings()) {
				teamMapping.setJiraFieldMap(null);
			}
			// save
			almConfigurationsRepository.save(almConfigurations);
			responseJson.put("success", true);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping("/save/existingJiraItem")
	public void saveExistingJiraItem(@RequestBody String reqBody) {

		Item parent = null;
		List<JiraIssue> jIssues = null;
		JiraIssueLinkType linkType = null;
		List itemList = new ArrayList();
		Gson gson = new Gson();
		SearchVO searchVO = gson.fromJson(reqBody, SearchVO.class);
		jIssues = searchVO.getJiraItems();
		linkType = (JiraIssueLinkType) searchVO.getLinkType();
		if (Item.USER_STORY.equals(searchVO.getItemTypeTobeConvertedInto())) {
			String parentLvl1Id = searchVO.getFeatureId();
			TeamContainer teamContainer = null;
			if (PropertyValidator.isValid(searchVO.getTeamContainerId())) {
				teamContainer = teamContainerRepository.findOne(searchVO.getTeamContainerId());
			}
			parent = itemRepository.findOne(parentLvl1Id);
			JSONObject pushJson = new JSONObject();
			Map<String, Object> idsToAdd = null;
			String[] resync_result = null;
			List<BradevanJiraException> errors = new ArrayList<>();
			try {
				linkType = (JiraIssueLinkType) searchVO.getLinkTypes().get(0);
				idsToAdd = planService.addJiraItemAsChild(jIssues, parent, linkType, teamContainer, errors);
				if (PropertyValidator.isValid(idsToAdd) && !idsToAdd.isEmpty()) {
					JiraFilter filter = searchVO.getFilter();
					AlmConfigurations almConfig = almConfigurationsRepository.findOne(searchVO.getAlmConfigId());
					List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
					if (!PropertyValidator.isValid(featureFilters)) {
						featureFilters = new ArrayList<>();
					}
					if (!PropertyValidator.isValid(almConfig.getFeatureMappings())) {
						almConfig.setFeatureMappings(new ArrayList<>());
					}
					if (PropertyValidator.isValid(filter)) {
						filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
						featureFilters.add(filter);
						filter.setJql("key in ('" + parent.getJiraKey() + "')");
						filter.setFeatureLinkMappings(new ArrayList<BacklogMappingLinks>());
						filter.getFeatureLinkMappings().add(
								new BacklogMappingLinks(parent.getJiraProjectKey(), parent.getLinkTypes()));
						searchVO.setItemKeys(parent.getJiraId());
					}
					almConfig.setFeatureFilter(featureFilters);
					resync_result = resyncOnAddExisting(searchVO, searchVO.getFilter(), almConfig, searchVO.getFilter().getFeatureLinkMappings(), featureFilters, idsToAdd);
				}
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} finally {
				try {
					pushJson.put("addExisting", true);
					pushJson.put("isJira", true);
					pushJson.put("type", "US");
					if (resync_result != null && resync_result.length > 1) {
						pushJson.put("items", resync_result[0]);
						pushJson.put("statuses", resync_result[1]);
					}
					pushJson.put("push", "Self");
					pushJson.put("metaMap", searchVO.getMetaMap());
					pushJson.put("errors", errors);
					if (!PropertyValidator.isValid(searchVO.getRequestId())) {
						// Push this change to other clients in the org so that
						// they have updated list
						PushSender.sendMsg(pushJson.toString());
					} else {
						pushResponseRepository.save(new PushResponse(searchVO.getRequestId(),
								pushJson.toString()));
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}

	}

	private void pushAlmError(BradevanJiraException e, Item item, User loggedInUser) {
		item.setErrorInAlmSync(true);
		item.setAlmErrorMessage(e.getMessage());
		itemRepository.save(item);
		// adding Alm Error details in AlmError Object
		almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(item, item.getSessionBoards().get(0).getId(),
				loggedInUser, e, false));
		PushSender.sendMsg(AlmErrorUtils.buildAlmPushJson(item, item.getSessionBoards().get(0).getId(), "AlmError",
				e.getMessage(), false, false));
	}

}
