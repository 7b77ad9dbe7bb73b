package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component(value = "TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionRepository sessionRepository;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private AlmAccountRepository almAccountRepository;

	/**
	 * Sends the item's fields to TFS, then updates the stored item's revision, error flags and
	 * archive state. On BradevanJiraException the error is saved on the item and in
	 * almErrorRepository and pushed as "AlmError". Always returns null.
	 */
	@Override
	public Item updateItemInTFS(Item actionItem, AlmAccount almAccount) {

		// The item must have at least one session board; the first board's session decides the
		// project lookup and the team-field handling.
		Session session = actionItem.getSessionBoards().get(0).getSession();
		String tfsProjectId = actionItem.getTfsProjectId();
		TFSProject tfsProject = this.tfsProjectRepository
				.findBySessionIdAndTfsId(
						session.getId(), tfsProjectId);

		Item freshItem = this.itemRepository.findById(actionItem.getId());
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("title", actionItem.getTitle());
		if (PropertyValidator.isValid(actionItem.getStatus())) {
			fields.put("state", actionItem.getStatus().getTitle());
		}

		// Date fields are named by tfsProject: FEATURE uses the item fields, USER_STORY the
		// sub-item fields, and other types send no dates. A missing date with a configured field
		// sends "" to clear it in TFS.
		if (PropertyValidator.isValid(actionItem.getDueDate())) {
			// The pattern keeps only minutes, so 10:30:59 UTC is sent as T10:30Z. A new formatter
			// per call avoids sharing SimpleDateFormat state between threads.
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String targetDate = df.format(actionItem.getDueDate());
			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemDueDateField())) {
					fields.put(tfsProject.getItemDueDateField(), targetDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemDueDateField())) {
					fields.put(tfsProject.getSubItemDueDateField(), targetDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getDueDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
				fields.put(tfsProject.getItemDueDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemDueDateField())) {
				fields.put(tfsProject.getSubItemDueDateField(), "");
			}
		}
		if (PropertyValidator.isValid(actionItem.getStartDate())) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String startDate = df.format(actionItem.getStartDate());

			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemStartDateField())) {
					fields.put(tfsProject.getItemStartDateField(), startDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemStartDateField())) {
					fields.put(tfsProject.getSubItemStartDateField(), startDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getStartDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
				fields.put(tfsProject.getItemStartDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemStartDateField())) {
				fields.put(tfsProject.getSubItemStartDateField(), "");
			}
		}
		if (PropertyValidator.isValid(actionItem.getEndDate())) {
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
			df.setTimeZone(tz);
			String endDate = df.format(actionItem.getEndDate());

			if (PropertyValidator.isValid(tfsProject)) {
				if (actionItem.getType().equals(Item.FEATURE)
						&& PropertyValidator.isValid(tfsProject
								.getItemEndDateField())) {
					fields.put(tfsProject.getItemEndDateField(), endDate);
				} else if (actionItem.getType().equals(Item.USER_STORY)
						&& PropertyValidator.isValid(tfsProject
								.getSubItemEndDateField())) {
					fields.put(tfsProject.getSubItemEndDateField(), endDate);
				}
			}
		} else if (!PropertyValidator.isValid(actionItem.getEndDate())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
				fields.put(tfsProject.getItemEndDateField(), "");
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemEndDateField())) {
				fields.put(tfsProject.getSubItemEndDateField(), "");
			}
		}
		// teamProject is always sent, and the same project name is the fallback for area and
		// iteration paths.
		String project = actionItem.getTfsProject();
		fields.put("teamProject", project);
		// With the team field enabled, a user story's area path goes into the session's team field
		// instead of areaPath. With no area path and the team field enabled, no area path is sent
		// at all.
		if (PropertyValidator.isValid(actionItem.getTfsAreaPath())) {
			if(session.getTeamFieldEnable())
			{
				if(actionItem.getType().equals(Item.USER_STORY)) {
					fields.put(session.getTeamFieldTeamRefrence(), actionItem.getTfsAreaPath());
				}
				else {
					fields.put("areaPath", actionItem.getTfsAreaPath());
				}
			}
			else
			{
				fields.put("areaPath", actionItem.getTfsAreaPath());
			}
			
		} else {
			if(!session.getTeamFieldEnable()) {
				fields.put("areaPath", project);
			}
			freshItem.setTfsAreaPath(project);
		}
		// For user stories the iteration path is sent only when it differs from the stored one,
		// with null and "" treated alike. A stored null and an incoming "" send nothing. Other
		// types always send it.
		if (freshItem.getType().equals(Item.USER_STORY)) {
			String oldIter = PropertyValidator.isValid(freshItem
					.getTfsIterationPath()) ? freshItem.getTfsIterationPath()
					: "";
			String newIter = PropertyValidator.isValid(actionItem
					.getTfsIterationPath()) ? actionItem.getTfsIterationPath()
					: "";
			if (!oldIter.equals(newIter)) {
				if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
					fields.put("iterationPath",
							actionItem.getTfsIterationPath());
				} else {
					fields.put("iterationPath", project);
				}
			}
		} else {
			if (PropertyValidator.isValid(actionItem.getTfsIterationPath())) {
				fields.put("iterationPath", actionItem.getTfsIterationPath());
			} else {
				fields.put("iterationPath", project);
			}
		}
		if (PropertyValidator.isValid(actionItem.getTfsItemType())) {
			fields.put("itemType", actionItem.getTfsItemType());
		}
		// Story points are sent only when a project config exists and the estimation field for
		// this item type is set.
		if (PropertyValidator.isValid(actionItem.getStoryPoints())
				&& PropertyValidator.isValid(tfsProject)) {
			if (actionItem.getType().equals(Item.FEATURE)
					&& PropertyValidator.isValid(tfsProject
							.getItemEstimationField())) {
				fields.put(tfsProject.getItemEstimationField(),
						actionItem.getStoryPoints());
			} else if (actionItem.getType().equals(Item.USER_STORY)
					&& PropertyValidator.isValid(tfsProject
							.getSubItemEstimationField())) {
				fields.put(tfsProject.getSubItemEstimationField(),
						actionItem.getStoryPoints());
			}
		}

		try {
			TFSResponse response = tfsUtils.updateItemInTFS(
					actionItem.getTfsId(), fields, almAccount);
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			Gson gsonExclusive = new Gson();
			// Gson reads untyped numbers as Double, so a "rev" of 7 becomes the text "7.0". A
			// missing "rev" is stored as "null".
			HashMap<String, Object> responseMap = (HashMap<String, Object>) gsonExclusive
					.fromJson(response.getContent(), (Type) T.getType());
			Number almRevision = (Number) responseMap.get("rev");
			// The item is reloaded after the remote call; on success only the fields set below
			// reach the database.
			freshItem = this.itemRepository.findById(actionItem.getId());
			freshItem.setAlmRevision("" + almRevision);
		
			freshItem.setMetaMap(actionItem.getMetaMap());

			// Read before the flag is cleared, so the AlmErrorFix push fires only for an item that
			// was in error before. A null flag counts as false.
			boolean hasError = freshItem.getErrorInAlmSync() != null
					&& freshItem.getErrorInAlmSync();
			freshItem.setErrorInAlmSync(false);
			freshItem.setAlmErrorMessage(null);
			String sessionBoardId = null;
			if (PropertyValidator.isValid(freshItem.getSessionBoards())) {
				sessionBoardId = freshItem.getSessionBoards().get(0).getId();
			}
			// If the session check throws, isValid stays false, and a user story is then archived.
			boolean isValid = false;
			try {
				isValid = this.isItemValidToAddForSession(freshItem, session);
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			// A user story that no longer fits the session is archived and a StoryDelete push is
			// sent. The archive flag is saved only at the save below, after the push.
			if (!isValid && PropertyValidator.isValid(freshItem.getType())
					&& freshItem.getType().equals(Item.USER_STORY)) {
				freshItem.setArchive(true);
				JSONObject pushJson = new JSONObject();

				try {
					gsonExclusive = new Gson();
					TypeToken<HashMap<String, Object>> T1 = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> metaMap = (HashMap<String, Object>) gsonExclusive
							.fromJson(actionItem.getMetaMap(), (Type) T1.getType());

					metaMap.put("event", "StoryDelete");
					pushJson.put("isTFS", true);
					pushJson.put("type", freshItem.getType());
					pushJson.put("metaMap", gsonExclusive.toJson(metaMap));
					pushJson.put("id", freshItem.getId());
					pushJson.put("boardId", sessionBoardId);
					pushJson.put("event", "StoryDelete");
					freshItem = new Item(freshItem);

					pushJson.put("item", gsonExclusive.toJson(freshItem));

					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// freshItem may have been replaced by the copy made for a push; that object is the one
			// saved.
			freshItem = this.itemRepository.save(freshItem);

			if (hasError) {

				JSONObject pushJson = new JSONObject();

				try {
					gsonExclusive = new Gson();
					TypeToken<HashMap<String, Object>> T1 = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> metaMap = (HashMap<String, Object>) gsonExclusive
							.fromJson(actionItem.getMetaMap(), (Type) T1.getType());

					metaMap.put("event", "AlmErrorFix");
					pushJson.put("isTFS", true);
					pushJson.put("type", freshItem.getType());
					pushJson.put("metaMap", gsonExclusive.toJson(metaMap));
					pushJson.put("id", freshItem.getId());
					pushJson.put("boardId", sessionBoardId);
					pushJson.put("event", "AlmErrorFix");
					freshItem = new Item(freshItem);

					pushJson.put("item", gsonExclusive.toJson(freshItem));
					PushSender.sendMsg(pushJson.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// On every successful update the item's stored ALM errors are removed.
			this.almErrorRepository.deleteByItemId(freshItem.getId());

		} catch (BradevanJiraException vje) {
			// The failure path needs a session board on the item and a SecureUser principal in the
			// security context; the casts and the get(0) depend on both.
			freshItem = this.itemRepository.findById(actionItem.getId());
			freshItem.setMetaMap(actionItem.getMetaMap());
			LOGGER.warn("Failed to save TFS issue.");
			// The exclusion strategy is used only for the error push; the success pushes use a
			// plain Gson.
			Gson gsonExclusive =   new GsonBuilder()
					.addSerializationExclusionStrategy(
							new PushInclusionStrategy())
					.addDeserializationExclusionStrategy(
							new PushInclusionStrategy()).create();

			freshItem.setErrorInAlmSync(true);
			freshItem.setAlmErrorMessage(vje.getMessage());
			this.itemRepository.save(freshItem);
			SecureUser secureUser = (SecureUser) SecurityContextHolder
					.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO()
					.getContextMap().get("user");
			LOGGER.error(
					"Updating TFS item :: FAILED.. error message saved in item.",
					vje);
			this.almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(
					freshItem, freshItem.getSessionBoards().get(0).getId(),
					loggedInUser, vje, Boolean.valueOf(false)));
			PushSender
					.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(
							freshItem,
							freshItem.getSessionBoards().get(0).getId(),
							"AlmError", null, null, null, null, null,
							gsonExclusive, vje.getMessage()));

		}

		return null;

	}
	

	/**
	 * Returns, per matching project id, the event flag and subscription status. A
	 * BradevanJiraException is rethrown and the map is discarded. Other errors return only a
	 * "failure" entry.
	 */
	@Override
	public HashMap<String, Object> retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(String tfsProjectIds, String sessionId, String url, String eventType) throws BradevanJiraException {      
        HashMap<String, Object> responseMap= new HashMap<String, Object>();
        HashMap<String, Object> tfsProjectIdsMap= new HashMap<String, Object>();
        HashMap<String, Object> workItemsEventTypeStatus= new HashMap<String, Object>();
       
        try
        {
        	Session session=sessionRepository.findOne(sessionId);
            AlmAccount almAccount=session.getTfsAlmConfigurations().getAlmAccount();
            // Ids are split on bare commas, so "a, b" yields " b" with a leading space, which
            // never matches a returned projectId.
            String[] tfsProjectIdsArray=tfsProjectIds.split(",");
            for(String projectId : tfsProjectIdsArray){
            	tfsProjectIdsMap.put(projectId, true);
            }
            
            JSONObject requestObject = new JSONObject();
            TFSResponse tfsResponse=null;
            
            try
            {
                requestObject.put("publisherId", "tfs");
                requestObject.put("eventType", eventType);
                requestObject.put("consumerId", "webHooks");
                requestObject.put("consumerActionId", "httpRequest");
            }
            catch (JSONException e)
            {
                LOGGER.error(StringUtils.getTraceString(e));
                }
            // Only "workitem.updated" and "workitem.deleted" are queried. Any other value leaves
            // tfsResponse null and records "failure".
            if(eventType.equals("workitem.updated")){
            	tfsResponse=tfsUtils.getTFSProjectWebHooksForWorkItemsUpdated(requestObject, almAccount);
            } else if(eventType.equals("workitem.deleted")){
            	tfsResponse=tfsUtils.getTFSProjectWebHooksForWorkItemsDeleted(requestObject, almAccount);
            }           
           
            // A response with empty content returns an empty map, without a failure entry.
            if(PropertyValidator.isValid(tfsResponse) && PropertyValidator.isValid(tfsResponse.getContent())){            	
				JSONObject responseObj = new JSONObject(tfsResponse.getContent());
				JSONArray workItemsArray = responseObj.getJSONArray("results");
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					
					// A missing key throws JSONException, and a non-string value throws
					// ClassCastException. Both end the whole scan with a "failure" entry.
					JSONObject publisherInputs = (JSONObject) wiObject.get("publisherInputs");
					String id = (String) publisherInputs.get("projectId");					
					JSONObject consumerInputs = (JSONObject) wiObject.get("consumerInputs");
					String tfsWebhookUrl = (String) consumerInputs.get("url");
					String status = (String) wiObject.get("status");
					
					// A subscription counts only if its project, event type and target url all
					// match the request.
					if(tfsProjectIdsMap.containsKey(id) && eventType.equals(wiObject.get("eventType")) && url.equals(tfsWebhookUrl)){
						if(eventType.equals("workitem.updated")){
							workItemsEventTypeStatus.put("workitem.updated", true);
						} else if(eventType.equals("workitem.deleted")){
							workItemsEventTypeStatus.put("workitem.deleted", true);
						}
						workItemsEventTypeStatus.put("status", status);
						responseMap.put(id, workItemsEventTypeStatus);
					}
				}				
            } else if(tfsResponse==null) {
            	responseMap.put("failure", "Something went wrong...");
			}
        }
        catch(BradevanJiraException e){
			responseMap.put("failure", "Something went wrong...");
            throw e;
        }
        catch(JSONException e){
           e.printStackTrace(); 
           responseMap.put("failure", "Something went wrong...");
        }
		catch (Exception e)
		{

			 StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
			    String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("failure", "Something went wrong...");
		}
        return responseMap;
    }

	
	/**
	 * Does nothing and returns an empty map unless all four arguments are valid. Errors are logged
	 * and returned as "failure".
	 */
	@Override
	public HashMap<String, Object> getWorkItemUpdateWebhook(String workItemId, String almAccId, String boardId, String title) {
		HashMap<String, Object> responseMap = new HashMap<String, Object>();
		try {
			HashMap<String, Object> fields = new HashMap<String, Object>();
			HashMap<String, String> testingWebhookForTFSMap = new HashMap<String, String>();
			if(PropertyValidator.isValid(workItemId) && PropertyValidator.isValid(almAccId) && PropertyValidator.isValid(boardId) && PropertyValidator.isValid(title)) {
				// The account's testing map is replaced by this single workItemId to boardId
				// entry. It is saved before the TFS call, so it stays stored even if the update
				// fails.
				testingWebhookForTFSMap.put(workItemId, boardId);
				AlmAccount almAccount=almAccountRepository.findOne(almAccId);				
				almAccount.setTestingWebhookForTFS(testingWebhookForTFSMap);
				almAccountRepository.save(almAccount);
				fields.put("title", title+".1111");
				tfsUtils.updateItemInTFS(workItemId, fields, almAccount);
			}			
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("failure", "Something went wrong...");
		}

		return responseMap;
	}
	
	/**
	 * Registers a TFS webhook for one project. "update" maps to workitem.updated and "delete" to
	 * workitem.deleted. Any other value sends the request without an eventType.
	 */
	@Override
	public HashMap<String, Object> createTfsProjectWebhook(String tfsProjectId,String sessionId, String eventType) throws BradevanJiraException {
		HashMap<String, Object> responseMap= new HashMap<String, Object>();
        // Session and account are read outside the try, so failures here propagate instead of
        // landing in the response map.
        Session session=sessionRepository.findOne(sessionId);
        AlmAccount almAccount=session.getTfsAlmConfigurations().getAlmAccount();
        JSONObject requestObject = new JSONObject();        
        try{
        	requestObject.put("publisherId", "tfs");
        	if (eventType.equals("update")){
                requestObject.put("eventType", "workitem.updated");
            }
            else if (eventType.equals("delete")){
                requestObject.put("eventType", "workitem.deleted");
            }
        	requestObject.put("resourceVersion", "1.0");
        	requestObject.put("consumerId", "webHooks");
        	requestObject.put("consumerActionId", "httpRequest");
        	JSONObject publisherObject = new JSONObject();
        	publisherObject.put("projectId", tfsProjectId);
        	requestObject.put("publisherInputs", publisherObject);
        	JSONObject consumerObject = new JSONObject();      	
			// The target is <company url>/tfswebhook/<account id>, taken from the current user's
			// company.
			String webHookURL=UserContextUtil.getUserContext().getCurrentCompany().getUrl()+"/tfswebhook/"+almAccount.getId();
			consumerObject.put("url", webHookURL);        	
        	requestObject.put("consumerInputs", consumerObject);
        	tfsUtils.createWebhookInTFS(almAccount, requestObject);
        	responseMap.put("success", true);
        } catch(BradevanJiraException e){
        	String err=StringUtils.getTraceString(e);
			LOGGER.error(err);
			responseMap.put("almError", e.getAlmError());
		} catch (Exception e) {

			 StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
			    String sStackTrace = sw.toString();
			LOGGER.error(StringUtils.getTraceString(e));
			responseMap.put("message", e.getMessage());
		}
        return responseMap;
	}

}
