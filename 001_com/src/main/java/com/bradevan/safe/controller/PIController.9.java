package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private TFSPreferencesRepository tfsPreferencesRepository;

	@Autowired
	private TFSFilterRepository tfsFilterRepository;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	/**
	 * sync tfs projects to session
	 * 
	 * @param payload
	 * @return
	 */
	@RequestMapping(value = "/linktfsprojects", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSProjects(final @RequestBody String payload) {
		Thread t = new Thread(new Runnable() {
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

				// project already linked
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
					List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectIds, sessionId,
							null);
					Session session = sessionRepository.findById(sessionId);

					if (PropertyValidator.isValid(tfsProjects)) {

						for (int i = 0; i < tfsProjects.size(); i++) {

							TFSProject project = tfsProjects.get(i);

							if (PropertyValidator.isValid(session.getSetWsjfAlmFieldForAllProjects())) { // set wsjf field
																											// for all
																											// projects
								project.setWsjfAlmField(session.getwsjfAlmFieldKey());
							}

							List<TFSPreferences> tfsPreferences = tfsPreferencesRepository
									.findByTfsProjectIdAndSessionId(project.getTfsId(), sessionId);

							HashMap<String, String> tfsPreferencesMap = new HashMap<String, String>();
							if (PropertyValidator.isValid(tfsPreferences)) { // preferences found
								tfsPreferences.forEach(preference -> tfsPreferencesMap.put(preference.getKey(),
										preference.getValue()));
							}

							WorkFlow workFlow = new WorkFlow();
							workFlow.setTitle("workflow-" + project.getName());
							workFlow.setSessionId(sessionId);
							workFlow.setTfsProject(project.getName());
							workFlow.setTfsProjectId(project.getTfsId());
							workFlow = workFlowRepository.save(workFlow);
							project.setWorkFlow(workFlow);

							ArrayList<Status> statuses = new ArrayList<Status>();
							ArrayList<WorkFlowItemType> itemTypes = new ArrayList<WorkFlowItemType>();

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

											AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
											String responseStatesStr = tfsUtils.getItemTypeStates(project.getTfsId(),
													typeJSON.getString("name"), almAccount);

											JSONObject statesJSON = new JSONObject(responseStatesStr);
											statesArrayJSON = statesJSON.getJSONArray("value");
										}

										JSONArray actualStatesArrayJSON = null;
										HashMap<String, String> actualStatesMap = null;

										if (!typeJSON.isNull("states")) { // extract actual project statuses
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
											itemTypes.add(itemType);
										} catch (Exception ex) {
											continue;
										}
										for (int k = 0; k < statesArrayJSON.length(); k++) {
											JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

											// status not in actual statuses list, discard it
											if (actualStatesMap == null || (actualStatesMap != null
													&& actualStatesMap.containsKey(stateJSON.getString("name")))) {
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
													status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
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

							if (statuses.size() > 0) { // statuses found
								List<Status> savedStatuses = statusRepository.save(statuses);
								workFlow.setStatuses(savedStatuses);
							}
						}
					}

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

				} catch (BradevanJiraException e) {

					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", e);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");
					} catch (JsonProcessingException ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				}
			}
		});

		t.start();
		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	/**
	 * Re-sync Iterations(sprints) of a tfs project
	 * 
	 * @param payload
	 * @return
	 */
	@RequestMapping(value = "/resyncTfsProjectIterations", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> resyncTfsProjectIterations(final @RequestBody String payload) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

				String projectId = (String) reqbody.get("projectId"); // project id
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

				} catch (BradevanJiraException e) {
					LOGGER.error(StringUtils.getTraceString(e));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", e);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException ex) {
						LOGGER.error(StringUtils.getTraceString(ex));
					}
				}
			}
		});

		t.start();
		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	/**
	 * check the tfs project item count
	 * 
	 * @param sessionId
	 * @param projectId
	 * @return
	 */
	@RequestMapping(value = "/canremovetfsproject/{sessionId}/{projectId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> canUnlinkTFSProjects(final @PathVariable(value = "sessionId") String sessionId,
			final @PathVariable(value = "projectId") String projectId) {

		// find the project
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);

		// check project item count
		List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);
		long itemsCount = 0;
		if (PropertyValidator.isValid(sbs)) {
			for (SessionBoard sb : sbs) {
				itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchive(tfsProject.getTfsId(),
						sb.getId(), false);
			}
		}

		if (itemsCount > 0) { // items exists, can't proceed operation
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Item exist");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.IM_USED);
		} else { // no items , can proceed operation
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "success");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	/**
	 * unlink tfs project from session
	 * 
	 * @param sessionId
	 * @param projectId
	 * @param payload
	 * @return
	 */
	@RequestMapping(value = "/removetfsproject/{sessionId}/{sessionBoardId}/{projectId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> unlinkTFSProjects(final @PathVariable(value = "sessionId") String sessionId,
			final @PathVariable(value = "sessionBoardId") String sessionBoardId,
			final @PathVariable(value = "projectId") String projectId, final @RequestBody String payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

		// check project exist
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);
		if (tfsProject != null) {

			// check if feature exist for the project
			List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);
			long itemsCount = 0;
			if (PropertyValidator.isValid(sbs)) {
				for (SessionBoard sb : sbs) {
					itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchiveAndType(
							tfsProject.getTfsId(), sb.getId(), false, Item.FEATURE);
				}
			}
			if (itemsCount > 0) { // items exists
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("status", "failure");
				responseJson.put("reason", "Item exist");
				responseJson.put("projectId", projectId);
				return new ResponseEntity<Object>(responseJson, HttpStatus.IM_USED);
			}

			// delete project specific records steps
			workFlowRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
			workFlowItemTypeRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
			statusRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
			itemRepository.deleteByTfsProjectIdAndSessionBoardsIdIn(tfsProject.getTfsId(), sessionBoardId);
			tfsProjectRepository.deleteBySessionIdAndTfsId(sessionId, tfsProject.getTfsId());

			// delete project relation in TFSAlmConfigurations
			Session session = sessionRepository.findOne(sessionId);
			TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();

			if (PropertyValidator.isValid(almConfiguration.getFeatureFilters())) {
				// remove project in feature filters
				for (int i = 0; i < almConfiguration.getFeatureFilters().size(); i++) {
					TFSFilter tfsFilter = almConfiguration.getFeatureFilters().get(i);
					if (tfsFilter.getTfsProjectId().equals(tfsProject.getTfsId())) {
						almConfiguration.getFeatureFilters().remove(i);
						i--;
					}
				}
			}

			if (PropertyValidator.isValid(almConfiguration.getTeamMappings())) {
				// remove project team mappings
				for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
					TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
					if (teamMapping.getTfsProjectTfsId().equals(tfsProject.getTfsId())) {
						almConfiguration.getTeamMappings().remove(i);
						i--;
					}
				}
			}

			tfsAlmConfigurationsRepository.save(almConfiguration);

			tfsFilterRepository.deleteByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
			SessionBoard sessionBoard = new SessionBoard();
			sessionBoard.setId(sessionBoardId);
			itemSyncMapperRepository.deleteBySessionBoardAndTfsProjectId(sessionBoard, tfsProject.getTfsId());

			// push this info
			JSONObject pushJson = new JSONObject();

			try {
				String metaMap = (String) reqbody.get("metaMap");
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				pushJson.put("projectId", projectId);

				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			// send success response
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "success");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} else { // project doesn't exist for the session
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Project does't exist");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
		}
	}
}
