package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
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
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	private void updateTFSOnDragDrop(Item item, SessionBoard sessionBoard, HashMap<String, Object> payload,
									 List<Item> tfsItemsToBeUpdated, String parentId, String oldParentItemId, String itemTfsId,
									 String itemTfsProject, String previousAreaPath, String previousProjectId,
									 HashMap<String, String> childPreviousAreaPathMap, boolean changeParent, boolean isChildTeamContainerUpdate) {

		String tfsSprintChange = (String) payload.get("tfsSprintChange");
		String tfsSprintPath = (String) payload.get("tfsSprintPath");
		String tfsAreaPath = (String) payload.get("tfsAreaPath");
		String tfsProjectId = (String) payload.get("tfsProjectId");
		String tfsProject = (String) payload.get("tfsProject");
		String igonreAreaPath = (String) payload.get("igonreAreaPath");
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList<String>) payload.get("tfsAreaPathsForTeam");
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");

		// only TFS-linked items with a sprint change; a Feature also needs child items to update
		if (((PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) || changeParent) &&
				PropertyValidator.isValid(item.getTfsId()) &&
				PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true") &&
				!(item.getType().equals("Feature") && !PropertyValidator.isValid(tfsItemsToBeUpdated))) {

			// the TFS updates run in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> fields = new HashMap<String, Object>();
					if (changeParent) {
						Item parentItem = itemRepository.findOne(parentId);
						try {
							tfSservice.removeRelationInTFS(itemTfsId, oldParentItemId, almAccount);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
						String tfsLinkType = parentItem.getTfsLinkTypes().get(0);
						if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Forward")) {
							tfsLinkType = tfsLinkType.replace("-Forward", "-Reverse");
						} else if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Reverse")) {
							tfsLinkType = tfsLinkType.replace("-Reverse", "-Forward");
						}
						JSONObject relationObject = new JSONObject();
						try {
							relationObject.put("rel", tfsLinkType);
							relationObject.put("url", parentItem.getTfsURL());
							fields.put("relation", relationObject);
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}

					if (tfsSprintChange.equals("true")) {
						if (PropertyValidator.isValid(tfsSprintPath) && tfsAreaPath != null && !(tfsAreaPath.equals(previousAreaPath))) {
							String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
							if (!PropertyValidator.isValid(igonreAreaPath)) {
								fields.put("teamProject", project);
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									if (PropertyValidator.isValid(tfsAreaPath)) {
										fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
									}
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								} else {
									if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								}
							}
						}
						if (!PropertyValidator.isValid(tfsSprintPath)) {
							fields.put("iterationPath", itemTfsProject);
						} else {
							fields.put("iterationPath", tfsSprintPath);
						}
					}
					for (Item tfsItem : tfsItemsToBeUpdated) {
						if (PropertyValidator.isValid(tfsItem.getTfsId())) {
							String previousAreaPath = childPreviousAreaPathMap.get(tfsItem.getId());
							if (PropertyValidator.isValid(igonreAreaPath)) {
								fields.put("teamProject", tfsItem.getTfsProject());
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsItem.getTfsAreaPath());
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										fields.put("areaPath", tfsItem.getTfsAreaPath());
									} else {
										fields.put("areaPath", previousAreaPath);
									}
								}
							} else if (PropertyValidator.isValid(tfsSprintPath) && tfsAreaPath != null && previousAreaPath != null && !(tfsAreaPath.equals(previousAreaPath))) {
								String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
								fields.put("teamProject", project);
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									if (PropertyValidator.isValid(tfsAreaPath)) {
										fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
									}
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									} else {
										fields.put("areaPath", previousAreaPath);
									}
								} else {
									if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								}
							}
							try {
								if (tfsSprintChange.equals("true") && !PropertyValidator.isValid(tfsSprintPath)) {
									fields.put("iterationPath", tfsItem.getTfsProject());
								}
								TFSResponse response = tfsUtils.updateItemInTFS(tfsItem.getTfsId(), fields, almAccount);
								TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
								};
								Gson gsonExclusive = new Gson();
								HashMap<String, Object> responseMap = gsonExclusive.fromJson(response.getContent(),
										T.getType());
								Number almRevision = (Number) responseMap.get("rev");
								tfsItem.setAlmRevision("" + almRevision);
								itemRepository.save(tfsItem);
							} catch (BradevanJiraException vje) {
								LOGGER.warn("Failed to save TFS issue.");
								Gson gsonExclusive = new GsonBuilder()
										.addSerializationExclusionStrategy(new PushInclusionStrategy())
										.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
								tfsItem.setErrorInAlmSync(true);
								tfsItem.setAlmErrorMessage(vje.getMessage());
								itemRepository.save(tfsItem);
								SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
										.getAuthentication().getPrincipal();
								User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
								LOGGER.error("Updating TFS item :: FAILED.. error message saved in item.", vje);
								almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(tfsItem,
										tfsItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));
								PushSender.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(tfsItem, tfsItem.getSessionBoards().get(0).getId(), "AlmError",
										null, null, null, null, null, gsonExclusive, vje.getMessage()));
							}
						}
					}
				}
			}).start();
		}
	}

	private String[] putAreaPathInItem(Item item, SessionBoard sessionBoard, HashMap<String, Object> payload) {
		String tfsSprintChange = (String) payload.get("tfsSprintChange");
		String tfsSprintPath = (String) payload.get("tfsSprintPath");
		String tfsAreaPath = (String) payload.get("tfsAreaPath");
		String tfsProjectId = (String) payload.get("tfsProjectId");
		String tfsProject = (String) payload.get("tfsProject");
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList<String>) payload.get("tfsAreaPathsForTeam");
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");

		String previousAreaPath = item.getTfsAreaPath();
		String previousProjectId = item.getTfsProjectId();

		if (PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(tfsProject) && !Item.Type.Feature.toString().equals(item.getType())) {
			item.setTfsProjectId(tfsProjectId);
			item.setTfsProject(tfsProject);
			if (PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) {
				if (tfsAreaPath != null && !(tfsAreaPath.equals(previousAreaPath)) && PropertyValidator.isValid(tfsSprintPath)) {
					String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
					if (!sessionBoard.getSession().getAreaPathDisabled()) {
						if (PropertyValidator.isValid(tfsAreaPath)) {
							String _areaPath = null;
							if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
								_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
							}
							if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
								_areaPath = previousAreaPath;
							}
							if (_areaPath == null) {
								item.setTfsAreaPath(tfsAreaPath);
							}
						} else {
							item.setTfsAreaPath(project);
						}
					} else {
						if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
							if (PropertyValidator.isValid(tfsAreaPath)) {
								item.setTfsAreaPath(tfsAreaPath);
							} else {
								item.setTfsAreaPath(project);
							}
						}
					}
				}
				item.setTfsIterationPath(tfsSprintPath);
			}
		}

		return new String[]{previousAreaPath, previousProjectId};
	}

	@RequestMapping(value = "/getWorkItemUpdateWebhook", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWorkItemUpdateWebhook(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String workItemId = (String) payload.get("workItemId");
			String workItemTitle = (String) payload.get("workItemTitle");
			String almAccId = (String) payload.get("almAccId");
			String boardId = (String) payload.get("boardId");
			if (PropertyValidator.isValid(workItemId) && PropertyValidator.isValid(almAccId) && PropertyValidator.isValid(boardId)) {
				HashMap<String, Object> response = tfSservice.getWorkItemUpdateWebhook(workItemId, almAccId, boardId, workItemTitle);
				responseJson.put("response", response);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("almError", "Something went wrong..");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	@RequestMapping(value = "/updatecategory", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateCategory(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		List<Status> statuses = tfSservice.updateStatusCategory(reqbody);
		responseJson.put("statuses", statuses);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getTfsProjectsWebhookStatusForWorkItems/{requestId}", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, Object> getTfsProjectsWebhookStatusForWorkItems(@PathVariable("requestId") final String requestId, @RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		String tfsProjectIds = (String) reqbody.get("tfsProjectIds");
		String sessionId = (String) reqbody.get("sessionId");
		String metaMap = (String) reqbody.get("metaMap");
		String url = (String) reqbody.get("url");
		if (PropertyValidator.isValid(tfsProjectIds) && PropertyValidator.isValid(sessionId)) {
			// the result is stored as a push response under the request id
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> tfsProjectsUpdatedWorkItems = tfSservice.retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(tfsProjectIds, sessionId, url, "workitem.updated");
					HashMap<String, Object> tfsProjectsDeletedWorkItems = tfSservice.retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(tfsProjectIds, sessionId, url, "workitem.deleted");
					responseJson.put("tfsProjectsUpdatedWorkItems", tfsProjectsUpdatedWorkItems);
					responseJson.put("tfsProjectsDeletedWorkItems", tfsProjectsDeletedWorkItems);
					responseJson.put("metaMap", metaMap);
					Gson gson = new Gson();
					pushResponseRepository.save(new PushResponse(requestId, gson.toJson(responseJson), true));
				}
			}).start();
		}
		return null;
	}
	@RequestMapping(value = "/createTfsProjectWebhookAgainstEventType", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, Object> createTfsProjectWebhookAgainstEventType(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
			String tfsProjectId = (String) reqbody.get("tfsProjectId");
			String sessionId = (String) reqbody.get("sessionId");
			String eventType = (String) reqbody.get("eventType");
			if (PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(eventType)) {
				HashMap<String, Object> tfsProjectsUpdatedWorkItems = tfSservice.createTfsProjectWebhook(tfsProjectId, sessionId, eventType);
				responseJson.put("tfsProjectsUpdatedWorkItems", tfsProjectsUpdatedWorkItems);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("failure", "Something went wrong..");
		}
		return responseJson;
	}
}
