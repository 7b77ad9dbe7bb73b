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
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import org.json.JSONArray;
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

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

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
	
	@RequestMapping(value = "/linktfsprojects", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchTFSProjects(@RequestBody final String payload) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();

				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

				String tfsProjectIds = (String) reqbody.get("tfsProjectIds");
				String sessionId = (String) reqbody.get("sessionId");
				String metaMap = (String) reqbody.get("metaMap");
				String syncId = (String) reqbody.get("syncId");
				String almId = (String) reqbody.get("almId");

				TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, tfsProjectIds);
				if (PropertyValidator.isValid(tfsProject)) {
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");

					try {
						ObjectMapper mapper = new ObjectMapper();
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");
						return;
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

				try {
					// Notify the UI what phase of "Linking ADO projects" work is running.
					final int TOTAL_STEPS = 10;
					final Consumer<Map<String, Object>> progressSink = data -> {
						try {
							if (data != null && !data.containsKey("totalSteps"))
								data.put("totalSteps", 10);
							KendisUtils.pushProgressUpdates("progress", syncId, data, pushResponseRepository, true);
						} catch (Exception ignored) {
						}
					};
					BiConsumer<Integer, String> outerStep = (idx, label) -> {
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("step", "step-" + idx);
						d.put("label", label);
						d.put("stepIndex", idx);
						d.put("totalSteps", TOTAL_STEPS);
						progressSink.accept(d);
					};
					outerStep.accept(1, "Connecting to Azure DevOps");

					List<TFSProject> tfsProjects;
					// Wire the inner-loop hook so per-project lines emit during the linking work.
					tfSservice.setProgressSink(progressSink);
					try {
						tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectIds, sessionId, null, almId);
					} finally {
						tfSservice.clearProgressSink();
					}
					outerStep.accept(8, "Processing workflows");
					Session session = sessionRepository.findById(sessionId);
					if (PropertyValidator.isValid(tfsProjects)) {
						for (int i = 0; i < tfsProjects.size(); i++) {
							TFSProject project = tfsProjects.get(i);
							if (PropertyValidator.isValid(session)
									&& PropertyValidator.isValid(session.getSetWsjfAlmFieldForAllProjects())) {
								project.setWsjfAlmField(session.getwsjfAlmFieldKey());
							}

							List<TFSPreferences> tfsPreferences = tfsPreferencesRepository
									.findByTfsProjectIdAndSessionId(project.getTfsId(), sessionId);
							HashMap<String, String> tfsPreferencesMap = new HashMap<>();

							if (PropertyValidator.isValid(tfsPreferences)) {
								tfsPreferences.forEach(p -> {
									tfsPreferencesMap.put(p.getKey(), p.getValue());
								});
							}

							WorkFlow workFlow = new WorkFlow();
							workFlow.setTitle("workflow-" + project.getName());
							workFlow.setSessionId(sessionId);
							workFlow.setTfsProject(project.getName());
							workFlow.setTfsProjectId(project.getTfsId());
							workFlow = workFlowRepository.save(workFlow);

							project.setWorkFlow(workFlow);

							List<Status> statuses = new ArrayList<Status>();

							List<WorkFlowItemType> itemTypes = new ArrayList<WorkFlowItemType>();

							String itemTypeStr = project.getItemTypesStr();
							if (PropertyValidator.isValid(itemTypeStr)) {
								try {
									JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
									JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
									for (int j = 0; j < typesArrayJSON.length(); j++) {
										JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
										JSONArray statesArrayJSON = null;

										if (!typeJSON.isNull("states")) {
											statesArrayJSON = typeJSON.getJSONArray("states");
										} else {
											String responseStatesStr = "";
											AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
											responseStatesStr = tfsUtils.getItemTypeStates(project.getTfsId(),
													typeJSON.getString("name"), almAccount);
											JSONObject statesJSON = new JSONObject(responseStatesStr);
											statesArrayJSON = statesJSON.getJSONArray("value");
										}

										JSONArray actualStatesArrayJSON = null;
										HashMap<String, String> actualStatesMap = null;

										if (!typeJSON.isNull("states")) {
											actualStatesArrayJSON = typeJSON.getJSONArray("states");
											if (PropertyValidator.isValid(actualStatesArrayJSON)) {
												actualStatesMap = new HashMap<>();
												for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
													JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
													actualStatesMap.put(stateJSON.getString("name"),
															stateJSON.getString("name"));
												}
											}

										}

										JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
										DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());

										WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"),
												typeJSON.getString("referenceName"));
										itemType.setSessionId(sessionId);
										itemType.setTfsProject(project.getName());
										itemType.setTfsProjectId(project.getTfsId());
										itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
										itemType.setTransitions(trasitionsDBObject);
										try {
											itemType = workFlowItemTypeRepository.save(itemType);
										} catch (Exception ex) {
											continue;
										}
										itemTypes.add(itemType);

										for (int k = 0; k < statesArrayJSON.length(); k++) {
											JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

											if (actualStatesMap == null
													|| actualStatesMap.containsKey(stateJSON.getString("name"))) {
												Status status = new Status();
												status.setTfsProject(project.getName());
												status.setTfsProjectId(project.getTfsId());
												status.setWorkFlowItemType(itemType);
												status.setItemType(itemType.getTitle());

												status.setTitle(stateJSON.getString("name"));
												status.setColor(stateJSON.getString("color"));

												String key = itemType.getTitle() + "_" + status.getTitle();
												if (tfsPreferencesMap.containsKey(key)) {
													status.setCategory(tfsPreferencesMap.get(key));
												} else {
													status.setCategory(
															tfsToKendisStatusCategory(stateJSON.getString("category")));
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

							project.setItemTypes(itemTypes);

							if (statuses.size() > 0) {
								List<Status> savedStatuses = statusRepository.save(statuses);

								workFlow.setStatuses(savedStatuses);
							}

						}
					}

					outerStep.accept(9, "Saving to database");
					outerStep.accept(10, "Finalizing project setup");
					JSONObject pushJson = new JSONObject();
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", true);
						responseJson.put("projects", tfsProjects);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");

						pushJson.put("isTFS", true);
						pushJson.put("metaMap", metaMap);
						mapper = new ObjectMapper();
						String projects = mapper.writeValueAsString(tfsProjects);
						pushJson.put("projects", projects);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (BradevanJiraException e2) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", e2);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

			}
		});
		thread.start();

		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	// Resync iteration paths for a single, already-linked TFS project.
	@RequestMapping(value = "/resyncTfsProjectIterations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncTfsProjectIterations(@RequestBody final String payload) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
				String projectId = (String) reqbody.get("projectId");
				String almId = (String) reqbody.get("almId");
				String syncId = (String) reqbody.get("syncId");

				try {
					HashMap<String, Object> result = tfSservice.resyncIterationPathsOfProject(projectId, almId);
					TFSProject project = (TFSProject) result.get("project");
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", true);
						responseJson.put("project", project);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (BradevanJiraException ie) {
					LOGGER.error(StringUtils.getTraceString(ie));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", ie);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException ee) {
						LOGGER.error(StringUtils.getTraceString(ee));
					}
				}
			}
		});
		thread.start();

		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/canremovetfsproject/{sessionId}/{projectId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> canUnlinkTFSProjects(@PathVariable("sessionId") String sessionId,
			@PathVariable("projectId") String projectId) {
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);
		List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);

		long itemsCount = 0;
		if(PropertyValidator.isValid(sbs)) {
			for(SessionBoard sb : sbs) {
				itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchive(tfsProject.getTfsId(), sb.getId(), false);
			}
		}
		
		if (itemsCount > 0) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Item exist");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.IM_USED);
		}

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("status", "success");
		responseJson.put("projectId", projectId);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/removetfsprojectCreateBoard/{sessionId}/{projectId}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> unlinkTFSProjectsCreateBoard(@PathVariable("sessionId") String sessionId,
			@PathVariable("projectId") String projectId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);

			if (tfsProject != null) {
				workFlowRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
				workFlowItemTypeRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
				statusRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());

				tfsProjectRepository.deleteBySessionIdAndTfsId(sessionId, tfsProject.getTfsId());

				responseJson.put("success", true);
				responseJson.put("projectId", projectId);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

			} else {
				responseJson.put("success", false);
				responseJson.put("reason", "Project doesn't exist");
				responseJson.put("projectId", projectId);
				return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
	}

}
