/*
 * Static helpers that turn items and sync outcomes into JSON push strings and into AlmError or
 * AlmInfo records. buildAlmPushJson writes the optional item fields and then calls fillPushJson to
 * add identifiers and metaMap. The two TFS builders write their own identity fields and serialise
 * through a Gson passed in by the caller. Each builder returns null when org.json raises a
 * JSONException. buildAlmErrorObj and buildAlmInfoObj stamp their entity with tenant, creation
 * time, session board id and the item.
 */
package com.bradevan.safe.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AlmInfo;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.strategy.PushInclusionStrategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlmErrorUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(AlmErrorUtils.class);
	/**
	 * Shared Gson for the webhookParent payload. PushInclusionStrategy filters fields in both
	 * directions. Dates are written and read as epoch-millisecond numbers, so a serialised Date
	 * round-trips through this same instance.
	 */
	static Gson gsonPush = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
			.addDeserializationExclusionStrategy(new PushInclusionStrategy())
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> {
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}).registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
				return new JsonPrimitive(date.getTime());
			}).create();
	/**
	 * Optional fields are added only when PropertyValidator.isValid accepts them, while
	 * AlmErrorFix and flagged are always written. Failures while serialising nested parts are
	 * logged and skipped, so a partial payload is still returned.
	 */
	public static String buildAlmPushJson(Item item,String sessionBoardId,String event,String message,Boolean almErrorFix,Boolean isWebhook) {
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			pushJson.put("AlmErrorFix",almErrorFix);
			if(PropertyValidator.isValid(item.getScore()))
				pushJson.put("score", item.getScore());
			if(PropertyValidator.isValid(item.getAlmScoreField()))
				pushJson.put("almScoreField", item.getAlmScoreField());
			if (PropertyValidator.isValid(item.getParent())) {
				HashMap<String, String> parent = new HashMap<String, String>();
				parent.put("id", item.getParent() == null ? null : item.getParent().getId());
				pushJson.put("parent", parent);
				
				// The parent id is written both inside the parent map and as the flat parentId
				// key.
				pushJson.put("parentId", parent.get("id"));
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					// The full parent is loaded through getParent with the flag true and
					// serialised with gsonPush. Any exception here is only logged, so the payload
					// simply lacks webhookParent.
					Item parentObj = item.getParent(item.getParent(), true);
					pushJson.put("webhookParent", gsonPush.toJson(parentObj));
				} catch (Exception je) {
				  LOGGER.error(StringUtils.getTraceString(je));
				}
			}
			if(PropertyValidator.isValid(item.getTitle()))
				pushJson.put("title", item.getTitle());
			pushJson.put("flagged", item.getFlagged());
				if(PropertyValidator.isValid(item.getDueDate()))
			pushJson.put("dueDate", item.getDueDate().getTime());
			if(PropertyValidator.isValid(item.getStartDate()))
			pushJson.put("startDate", item.getStartDate().getTime());
			if(PropertyValidator.isValid(item.getEndDate()))
					pushJson.put("endDate", item.getEndDate().getTime());
			// This mapper serves the status, jiraFieldJson and jiraFieldJsonText steps below.
			ObjectMapper mapper = new ObjectMapper();

			if (PropertyValidator.isValid(item.getStatus())) {
				// The status is written three ways: as the object itself, as flat statusTitle and
				// statusId, and as a Jackson string under webHookStatus. A Jackson failure drops
				// only webHookStatus.
				pushJson.put("status", item.getStatus());
				pushJson.put("statusTitle", item.getStatus().getTitle());
				pushJson.put("statusId", item.getStatus().getId());
				try {
					pushJson.put("webHookStatus", mapper.writeValueAsString(item.getStatus()));
				} catch (JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if(PropertyValidator.isValid(item.getStoryPoints())) {
				// The same value goes under both storyPoint and storyPoints.
				pushJson.put("storyPoint", item.getStoryPoints());
				pushJson.put("storyPoints", item.getStoryPoints());
			}
			if(PropertyValidator.isValid(item.getJiraIssueTypeId())) {
				pushJson.put("jiraIssueTypeId", item.getJiraIssueTypeId());
			}
			if(PropertyValidator.isValid(item.isArchive()))
				pushJson.put("archive", item.isArchive());
          // For user stories, only the first team container is sent, and only when both its
          // container and team are valid. Later entries in the list are ignored.
          if(Item.USER_STORY.equals(item.getType())) {
        	  if(PropertyValidator.isValid(item.getTeamContainers())) {
        		  List<TeamContainer> teamConts=item.getTeamContainers();
        		  if(PropertyValidator.isValid(teamConts.get(0).getContainer()) && PropertyValidator.isValid(teamConts.get(0).getTeam())) {
        			  JSONObject obj=new JSONObject();
        			  obj.put("teamContainerId",teamConts.get(0).getId());
        			  obj.put("containerId", teamConts.get(0).getContainer().getId());
        			  obj.put("teamId", teamConts.get(0).getTeam().getId());
                	  pushJson.put("teamContainer", obj);
        		  }

        	  }
           // Because this check sits inside the user-story block, isWebhook is never sent for
           // other item types.
           if( isWebhook==Boolean.TRUE	)
        	   	pushJson.put("isWebhook", true);
          }
          // subItemEstimate is sent only for features.
          if(Item.FEATURE.equals(item.getType())) {
        	  if(PropertyValidator.isValid(item.getSubItemEstimate()))
              pushJson.put("subItemEstimate",item.getSubItemEstimate());
          }
          try {
				// The Jira field map is sent as a Jackson string, not as a nested JSON object.
				if(PropertyValidator.isValid(item.getJiraFieldByKey()))
					pushJson.put("jiraFieldJson", mapper.writeValueAsString(item.getJiraFieldByKey()));
			} catch (JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			try {
				if(PropertyValidator.isValid(item.getJiraFieldByKey())) {
					// This call fills the item's text-form field values using fields combined from
					// the session of its first session board, and so changes the item. Only
					// JsonProcessingException is caught here; other runtime exceptions from this
					// step leave the method.
					item.putCustomeValuesAsText(item.getJiraFieldByKey(),item.getSessionBoards().get(0).getSession().combineAdditionalFields(null, null, true,null),null);
					pushJson.put("jiraFieldJsonText", mapper.writeValueAsString(item.getJiraFieldTextByKey()));
				}
			} catch (JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		  // Runs last, adding the identity fields and metaMap to the same object.
		  fillPushJson(pushJson,item,sessionBoardId,event,message);
			
		} catch (JSONException e) {
			// A JSONException anywhere above discards the whole payload and returns null instead
			// of a partial string.
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
		return pushJson.toString();
	}
	/**
	 * Adds the Jira identity fields to an existing payload. type, id, isJira and deletedInJira are
	 * always written; the rest are written only when valid or non-null. The message key is spelled
	 * AlmErrrorMsg, the same spelling the TFS builders use.
	 */
	public static void fillPushJson(JSONObject pushJson, Item item, String sessionBoardId, String event, String message) {
		pushJson.put("isJira", true);
		pushJson.put("type", item.getType());
		pushJson.put("id", item.getId());
		 if(item.getUpdatedOn()!=null)
		pushJson.put("updatedOn",item.getUpdatedOn().getTime());
		pushJson.put("deletedInJira", item.isDeletedInJira());
		if (PropertyValidator.isValid(item.getAlmWarning()))
			pushJson.put("almWarning", item.getAlmWarning());
		if (PropertyValidator.isValid(item.getErrorInAlmSync()))
			pushJson.put("errorInAlmSync", item.getErrorInAlmSync());
		if(PropertyValidator.isValid(item.getJiraKey()))
			pushJson.put("jiraKey",item.getJiraKey());
		if(PropertyValidator.isValid(item.getJiraId()))
			pushJson.put("jiraId",item.getJiraId());
		if(PropertyValidator.isValid(sessionBoardId))
		pushJson.put("boardId",sessionBoardId);
		if(PropertyValidator.isValid(message))
			pushJson.put("AlmErrrorMsg",message);
		// metaMap is a JSON string built by concatenation, not a nested object. For example, event
		// "update" and board "b1" give {"event":"update", "boardId":"b1", "isJira":true}, and a
		// null board id becomes the quoted text "null".
		pushJson.put("metaMap","{\"event\":\""+event+"\", \"boardId\":\""+sessionBoardId+"\", \"isJira\":"+Boolean.TRUE+"}");
	}
	/**
	 * Builds the TFS payload. The item and each child list are serialised as Item-constructor
	 * copies through the caller's gsonExclusive. Dependency lists are serialised as given. Empty
	 * or invalid lists are left out.
	 */
	public static String buildAlmPushJsonForTFS(Item item,String sessionBoardId,String event,List<Item> newChildsAdded,List<Item> existingChildsUpdated,List<Item> existingChildsRemoved,List<ItemJiraDependency> newTFSDependencies,List<ItemJiraDependency> removedTFSDependencies,Gson gsonExclusive,String message) {
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("type", item.getType());
			pushJson.put("id", item.getId());
	        if(item.getUpdatedOn()!=null)
	        	pushJson.put("updatedOn",item.getUpdatedOn().getTime());
	         if(PropertyValidator.isValid(message))
	        	pushJson.put("AlmErrrorMsg",message);
	         if(PropertyValidator.isValid(sessionBoardId))
			pushJson.put("boardId",sessionBoardId);
			// The local variable now points to the copy, so the JSON reflects what the Item copy
			// constructor carries over, not the passed instance directly.
			item = new Item(item);	
			List<Item> items = null;
			pushJson.put("item", gsonExclusive.toJson(item));
			if (PropertyValidator.isValid(newChildsAdded)) {
				items = new ArrayList<Item>();
				for (Item itm : newChildsAdded) {
					Item add = new Item(itm);
					items.add(add);
				}
				pushJson.put("newChildsAdded", gsonExclusive.toJson(items));
			}
			if (PropertyValidator.isValid(existingChildsUpdated)) {
				// The same list variable is reused for each child group, so each JSON array holds
				// only that group's copies.
				items = null;
				items = new ArrayList<Item>();
				for (Item itmup : existingChildsUpdated) {
					Item add = new Item(itmup);
					items.add(add);
				}
				pushJson.put("existingChildsUpdated", gsonExclusive.toJson(items));
			}
			if (PropertyValidator.isValid(existingChildsRemoved)) {
				items = null;
				items = new ArrayList<Item>();
				for (Item itmremove : existingChildsRemoved) {
					Item add = new Item(itmremove);
					items.add(add);
				}
				pushJson.put("existingChildsRemoved", gsonExclusive.toJson(items));
			}
			// Dependencies are added only when the list is valid.
			if (PropertyValidator.isValid(newTFSDependencies))
				pushJson.put("newTFSDependencies", gsonExclusive.toJson(newTFSDependencies));
			if (PropertyValidator.isValid(removedTFSDependencies))
				pushJson.put("removedTFSDependencies", gsonExclusive.toJson(removedTFSDependencies));
			// This metaMap carries isTFS instead of isJira but is otherwise concatenated the same
			// way.
			pushJson.put("metaMap","{\"event\":\""+event+"\", \"boardId\":\""+sessionBoardId+"\", \"isTFS\":"+Boolean.TRUE+"}");
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
		
		return pushJson.toString();
	}

	/**
	 * Builds the release-train TFS payload, marked with both isTFS and isRT. Unlike the item
	 * variant, it serialises the backlog item and lists as given without copying. The removed
	 * lists are plain strings, and metaMap has no boardId.
	 */
	public static String buildAlmPushJsonForBacklogItemTFSWebhook(BacklogItem item, boolean isUpdated, String event,
			ArrayList<BacklogItem> childrenAdded, ArrayList<String> childrenRemoved,
			ArrayList<BacklogItem> parentAdded, ArrayList<String> parentRemoved, Gson gsonExclusive, String errorMessage,String releaseTrainId) {
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("isRT", true);
			pushJson.put("id", item.getId());
			if (item.getUpdatedOn() != null)
				pushJson.put("updatedOn", item.getUpdatedOn().getTime());

			if(PropertyValidator.isValid(errorMessage))
			    pushJson.put("AlmErrrorMsg",errorMessage);
			pushJson.put("item", gsonExclusive.toJson(item));
			pushJson.put("itemUpdated", isUpdated);
			// releaseTrainId is written without a validity check.
			pushJson.put("releaseTrainId", releaseTrainId);

			if (PropertyValidator.isValid(childrenAdded)) {
				pushJson.put("childrenAdded", gsonExclusive.toJson(childrenAdded));
			}

			if (PropertyValidator.isValid(childrenRemoved)) {
				pushJson.put("childrenRemoved", gsonExclusive.toJson(childrenRemoved));
			}

			if (PropertyValidator.isValid(parentAdded)) {
				pushJson.put("parentAdded", gsonExclusive.toJson(parentAdded));
			}

			if (PropertyValidator.isValid(parentRemoved)) {
				pushJson.put("parentRemoved", gsonExclusive.toJson(parentRemoved));
			}

			pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"isTFS\":" + Boolean.TRUE + "}");
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}

		return pushJson.toString();
	}
	/**
	 * Takes one of three paths. If the exception carries an AlmError, that object is reused and
	 * stamped, with its tenant from retCurrentTenant. If the exception has none, a new error gets
	 * the user's tenant field and the exception message. With no exception, the description comes
	 * from the item, and isStatusErr is unboxed, so it must be non-null on that path.
	 */
	public static AlmError buildAlmErrorObj(Item item, String sessionBoardId, User loggedInUser, BradevanJiraException vje,Boolean isStatusErr) {
		AlmError almError = new AlmError();
		if(PropertyValidator.isValid(vje)) {
			if(PropertyValidator.isValid(vje.getAlmError())) {
				almError =  vje.getAlmError();
				almError.tenant = loggedInUser.retCurrentTenant();
				// Only setCreatedBy depends on this null check; the indented calls after it always
				// run.
				if(loggedInUser.getId()!=null)
				   almError.setCreatedBy(loggedInUser.getId());
				   almError.setCreatedOn(new Date());
				   almError.setSessionBoardId(sessionBoardId);
				   almError.setDescription(vje.getMessage());
				   almError.setItem(item);
			}else {
				almError.tenant = loggedInUser.tenant;
				if(loggedInUser.getId()!=null)
				   almError.setCreatedBy(loggedInUser.getId());
				   almError.setCreatedOn(new Date());
				   almError.setSessionBoardId(sessionBoardId);
			       almError.setDescription(vje.getMessage());
				   almError.setItem(item);
			}
		}else {
			almError.tenant = loggedInUser.tenant;
			if(loggedInUser.getId()!=null)
			   almError.setCreatedBy(loggedInUser.getId());
			   almError.setCreatedOn(new Date());
			   almError.setSessionBoardId(sessionBoardId);
			// Without an exception, the description comes from the item's own ALM error message
			// and stays unset when the item is invalid.
			if(PropertyValidator.isValid(item)) {
				almError.setDescription(item.getAlmErrorMessage());
		    }
			   almError.setItem(item);
			   // The Status type is set only on the no-exception path; the exception paths leave
			   // the type as returned by the exception or as constructed.
			   if(isStatusErr) {
				   almError.setType("Status");
			   }
		}
		return almError;
	}
	/**
	 * The tenant comes from the item rather than the user, so the item must be non-null. type is
	 * stored as the given int, and no creator is recorded.
	 */
	public static AlmInfo buildAlmInfoObj(Item item, String message, String sessionBoardId, User loggedInUser,int type) {
		AlmInfo almInfo = new AlmInfo();
		almInfo.setTenant(item.getTenant());
		almInfo.setCreatedOn(new Date());
		almInfo.setSessionBoardId(sessionBoardId);
		almInfo.setDescription(message);
		almInfo.setType(type);
		almInfo.setItem(item);
		return almInfo;
	}


}
