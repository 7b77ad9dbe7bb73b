package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.json.JSONArray;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private TFSPreferencesRepository tfsPreferencesRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	protected Item item = null;

	@RequestMapping(value = "/resynctfsprojects", method = { RequestMethod.POST })
	public @ResponseBody ResponseEntity<Object> resyncTFSProjects(@RequestBody String payload) {
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
				String syncId = (String) reqbody.get("syncId");

				String tfsProjectId = (String) reqbody.get("tfsProjectId");
				String sessionId = (String) reqbody.get("sessionId");
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String almAccountId = (String) reqbody.get("almAccountId");
				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

				TFSProject projectToBeResync = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, tfsProjectId);

				WorkFlow workflowToBeDeleted = workFlowRepository.findBySessionIdAndTfsProjectId(sessionId,
						tfsProjectId);

				List<WorkFlowItemType> workflowItemTypesToBeDeleted = workFlowItemTypeRepository
						.findBySessionIdAndTfsProjectId(sessionId, tfsProjectId);

				HashMap<String, String> workflowItemTypeMapById = new HashMap<String, String>();

				if (PropertyValidator.isValid(workflowItemTypesToBeDeleted)) {
					workflowItemTypesToBeDeleted.forEach((itemType) -> {
						workflowItemTypeMapById.put(itemType.getId(), itemType.getTfsReferenceName());
					});
				}

				List<Status> statusesToBeDeleted = statusRepository.findByWorkFlow(workflowToBeDeleted);

				try {
					List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectId, sessionId,
							projectToBeResync);

					if (PropertyValidator.isValid(tfsProjects)) {

						HashMap<String, Status> statusMapById = new HashMap<String, Status>();
						if (PropertyValidator.isValid(statusesToBeDeleted)) {
							statusesToBeDeleted.forEach((status) -> {
								WorkFlowItemType type = status.getWorkFlowItemType();
								String itemTypeId = type.getId();
								if (status.getTitle() != null && workflowItemTypeMapById.containsKey(itemTypeId)) {
									statusMapById.put(workflowItemTypeMapById.get(itemTypeId) + ":" + status.getTitle(),
											status);
								}
							});
						}
						TFSProject tfsProject = tfsProjects.get(0);

						if (PropertyValidator.isValid(tfsProject)) {

							// get tfspreferences values
							List<TFSPreferences> tfsPreferences = tfsPreferencesRepository
									.findByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
							HashMap<String, String> tfsPreferencesMap = new HashMap<String, String>();
							if (PropertyValidator.isValid(tfsPreferences)) {
								tfsPreferences.forEach((pref) -> {
									tfsPreferencesMap.put(pref.getKey(), pref.getValue());

								});

								LOGGER.debug(tfsPreferencesMap.keySet().toString());

							}

							WorkFlow workFlow = new WorkFlow();
							workFlow.setId(ObjectId.get().toString());
							workFlow.setTitle("workflow-" + tfsProject.getName());
							workFlow.setSessionId(sessionId);
							workFlow.setTfsProject(tfsProject.getName());
							workFlow.setTfsProjectId(tfsProject.getTfsId());
							tfsProject.setWorkFlow(workFlow);

							ArrayList<Status> statuses = new ArrayList<>();
							ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>();

							String itemTypeStr = tfsProject.getItemTypesStr();
							if (PropertyValidator.isValid(itemTypeStr)) {
								try {
									JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
									JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
									for (int j = 0; j < typesArrayJSON.length(); j++) {
										JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
										JSONArray statesArrayJSON = null;
										JSONArray actualStatesArrayJSON = null;
										HashMap<String, String> actualStatesMap = null;
										if (!typeJSON.isNull("states")) {
											actualStatesArrayJSON = typeJSON.getJSONArray("states");
											if (PropertyValidator.isValid(actualStatesArrayJSON)) {
												actualStatesMap = new HashMap<String, String>();
												for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
													JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
													actualStatesMap.put(stateJSON.getString("name"),
															stateJSON.getString("name"));
												}
											}
										}

										String responseStatesStr = tfsUtils.getItemTypeStates(tfsProject.getTfsId(),
												typeJSON.getString("name"), almAccount);

										JSONObject statesJSON = new JSONObject(responseStatesStr);
										statesArrayJSON = statesJSON.getJSONArray("value");

										JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");

										DBObject trasitionsDBObject = (DBObject) JSON
												.parse(trasitionsJSON.toString());

										WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"),
												typeJSON.getString("referenceName"));

										itemType.setId(ObjectId.get().toString());
										itemType.setSessionId(sessionId);
										itemType.setTfsProject(tfsProject.getName());
										itemType.setTfsProjectId(tfsProject.getTfsId());
										itemType.setTransitions(trasitionsDBObject);

										itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
										itemTypes.add(itemType);

										for (int k = 0; k < statesArrayJSON.length(); k++) {

											JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

											if (actualStatesMap == null
													|| actualStatesMap.containsKey(stateJSON.getString("name"))) {
												String statusId = stateJSON.getString("name");

												Status status = null;

												String mapKey = itemType.getTfsReferenceName() + ":" + statusId;
												if (statusMapById.containsKey(mapKey)) {
													status = statusMapById.get(mapKey);
													statusMapById.remove(mapKey);

												} else {
													status = new Status();
												}

												status.setTfsProject(tfsProject.getName());
												status.setTfsProjectId(tfsProject.getTfsId());
												status.setWorkFlowItemType(itemType);
												status.setItemType(itemType.getTitle());
												status.setTitle(stateJSON.getString("name"));
												status.setColor(stateJSON.getString("color"));

												String key = itemType.getTitle() + "_" + status.getTitle();

												if (tfsPreferencesMap.containsKey(key)) {
													status.setCategory(tfsPreferencesMap.get(key));
													LOGGER.debug(key + " :: " + tfsPreferencesMap.get(key));

												} else {
													status.setCategory(tfsToKendisStatusCategory(
															stateJSON.getString("category")));

												}
												status.setSessionId(sessionId);
												statuses.add(status);
												WorkFlow wf = new WorkFlow();
												wf.setId(workFlow.getId());
												status.setWorkFlow(wf);
											}

										}

									}
								} catch (JSONException e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
							}

							tfsProject.setItemTypes(itemTypes);

							// Clearing old existed data!!!
							workFlowRepository.delete(workflowToBeDeleted);
							workFlowItemTypeRepository.delete(workflowItemTypesToBeDeleted);

							workFlowRepository.save(workFlow);
							workFlowItemTypeRepository.save(itemTypes);
							if (!statuses.isEmpty()) {

								List<Status> savedStatuses = statusRepository.save(statuses);
								workFlow.setStatuses(savedStatuses);

							}

							ArrayList<Status> deletedStatus = new ArrayList<Status>();
							for (String key : statusMapById.keySet()) {
								Status status = statusMapById.get(key);
								status.setIsDeletedFromAlm(true);
								deletedStatus.add(status);

							}

							if (!deletedStatus.isEmpty()) {
								statusRepository.save(deletedStatus);
							}
						}

						List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
						sessionBoards.add(new SessionBoard(sessionBoardId));

						List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsProjectIdAndTfsIdIsNotNull(
								sessionBoardId, Item.FEATURE.toString(), tfsProject.getTfsId());

						Map<String, List<String>> tfsIdsGroupByUser = new HashMap<String, List<String>>();
						Map<String, User> usersMap = new HashMap<String, User>();

						if (PropertyValidator.isValid(items)) {
							items.forEach((item) -> {
								if (PropertyValidator.isValid(item.getFetchedBy())) {
									if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
										tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<String>());
										usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
									}
									tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
								} else {
									if (!tfsIdsGroupByUser.containsKey(null)) {
										tfsIdsGroupByUser.put(null, new ArrayList<String>());
										usersMap.put(null, null);
									}
									tfsIdsGroupByUser.get(null).add(item.getTfsId());								}
							});

							for (String userId : tfsIdsGroupByUser.keySet()) {
								List<String> tfsIdsByUser = tfsIdsGroupByUser.get(userId);
								User fetchByUser = usersMap.get(userId);
								if (PropertyValidator.isValid(fetchByUser)) {
									AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, almAccount);
									if (PropertyValidator.isValid(taggedAlmAccount)) {
										almAccount = taggedAlmAccount;
									}
								}
								tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null,
										almAccount, null);
							}
						}

						JSONObject pushJson = new JSONObject();
						try {
							ObjectMapper mapper = new ObjectMapper();
							responseJson.put("success", true);
							responseJson.put("project", tfsProject);
							String content = mapper.writeValueAsString(responseJson);

							onResyncComplete(syncId, "", content, "TfsProjectUpdatePoll");

							pushJson.put("isTFS", true);
							pushJson.put("metaMap", (String) reqbody.get("metaMap"));

							mapper = new ObjectMapper();
							String projects = mapper.writeValueAsString(tfsProjects);

							pushJson.put("projects", projects);
							PushSender.sendMsg(pushJson.toString());

						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						} catch (JsonProcessingException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}
				} catch (BradevanJiraException e) {
					responseJson.put("success", false);
					responseJson.put("almError", e);
					try {
						ObjectMapper mapper = new ObjectMapper();
						String content = mapper.writeValueAsString(responseJson);
						onResyncError(syncId, "/pi/resynctfsitems", content, "TfsProjectUpdatePoll");

					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
					return;

				}

			}
		}).start();

		HashMap<String, Object> _responseJson = new HashMap<String, Object>();

		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/saveTfsProjectSettings", method = { RequestMethod.POST })
	public @ResponseBody ResponseEntity<Object> saveTfsProjectSettings(@RequestBody HashMap<String, Object> reqbody) {

		String pid = (String) reqbody.get("projectId");
		String itemEstimationField = (String) reqbody.get("itemEstimationField");
		String subItemEstimationField = (String) reqbody.get("subItemEstimationField");
		String itemDueDateField = (String) reqbody.get("itemDueDateField");
		String subItemDueDateField = (String) reqbody.get("subItemDueDateField");
		String wsjfAlmField = (String) reqbody.get("wsjfAlmField");
		String wsjfAlmFieldForUnplannedFeatures = (String) reqbody.get("wsjfAlmFieldForUnplannedFeatures");
		
		List<HashMap<String, String>> selectedFields = (List<HashMap<String, String>>) reqbody.get("selectedFields");
		
		String itemStartDateField = (String) reqbody.get("itemStartDateField");
		String itemEndDateField = (String) reqbody.get("itemEndDateField");
		String subItemStartDateField = (String) reqbody.get("subItemStartDateField");
		String subItemEndDateField = (String) reqbody.get("subItemEndDateField");


		TFSProject project = tfsProjectRepository.findOne(pid);
		if (PropertyValidator.isValid(itemEstimationField)) {
			project.setItemEstimationField(itemEstimationField);
		}
		if (PropertyValidator.isValid(subItemEstimationField)) {
			project.setSubItemEstimationField(subItemEstimationField);
		}
		if (PropertyValidator.isValid(itemDueDateField)) {
			project.setItemDueDateField(itemDueDateField);
		}
		if (PropertyValidator.isValid(subItemDueDateField)) {
			project.setSubItemDueDateField(subItemDueDateField);
		}
		if (PropertyValidator.isValid(wsjfAlmField)) {
			project.setWsjfAlmField(wsjfAlmField);
		}
		if (PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)) {
			project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);
		}
		if (PropertyValidator.isValid(wsjfAlmField)) {
			project.setWsjfAlmField(wsjfAlmField);
		}
		if (PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)) {
			project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);
		}
		if (selectedFields != null) { 
			project.setSelectedFields(selectedFields);
		}
		
		if (PropertyValidator.isValid(itemStartDateField)) {
			project.setItemStartDateField(itemStartDateField);
		}
		
		if (PropertyValidator.isValid(itemEndDateField)) {
			project.setItemEndDateField(itemEndDateField);
		}
		
		if (PropertyValidator.isValid(subItemStartDateField)) {
			project.setSubItemStartDateField(subItemStartDateField);
		}
		
		if (PropertyValidator.isValid(subItemEndDateField)) {
			project.setSubItemEndDateField(subItemEndDateField);
		}
		
		
		TFSProject _project = 	tfsProjectRepository.save(project);

		return new ResponseEntity<Object>(_project, HttpStatus.OK);
	}

}
