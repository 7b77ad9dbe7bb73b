/*
 * Turns an item's sync state into JSON push strings for Jira or TFS clients and builds the
 * AlmError and AlmInfo records kept for a sync. buildAlmPushJson adds item fields only when
 * PropertyValidator accepts them, then calls fillPushJson for the identity, error and metaMap
 * fields it shares with no other builder. The TFS builders instead serialize whole items and child
 * lists with a Gson the caller passes in. Each JSON builder catches JSONException, logs it and
 * returns null in place of a payload.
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
	 * Gson filtered by PushInclusionStrategy in both directions, with Dates read and written as
	 * epoch-millisecond longs, so a Date at 1000 ms becomes 1000. In this class it only serializes
	 * the parent for webhookParent.
	 */
	static Gson gsonPush = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
			.addDeserializationExclusionStrategy(new PushInclusionStrategy())
			.registerTypeAdapter(Date.class,
					(JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
			.registerTypeAdapter(Date.class,
					(JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(((Date) date).getTime()))
			.create();

	/**
	 * Builds the Jira push payload. It adds optional fields one by one, each only when valid, and
	 * calls fillPushJson last.
	 */
	public static String buildAlmPushJson(Item item, String sessionBoardId, String event, String message,
			Boolean almErrorFix, Boolean isWebhook) {
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			// org.json removes a key when put is given null, so a null almErrorFix leaves no
			// AlmErrorFix key. The same holds for flagged below.
			pushJson.put("AlmErrorFix", almErrorFix);
			if (PropertyValidator.isValid(item.getScore())) {
				pushJson.put("score", item.getScore());
			}

			if (PropertyValidator.isValid(item.getAlmScoreField())) {
				pushJson.put("almScoreField", item.getAlmScoreField());
			}

			if (PropertyValidator.isValid(item.getParent())) {
				HashMap<String, String> parentMap = new HashMap<>();
				// The parent's id is sent twice: nested under parent and flat as parentId.
				parentMap.put("id", item.getParent() == null ? null : item.getParent().getId());
				pushJson.put("parent", parentMap);
				pushJson.put("parentId", parentMap.get("id"));
				ObjectMapper mapper = new ObjectMapper();
				// Any exception while loading or serializing the full parent is logged and only
				// webhookParent is left out, so the rest of the payload survives.
				try {
					Item parent = item.getParent(item.getParent(), true);
					pushJson.put("webhookParent", gsonPush.toJson(parent));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			
			if (PropertyValidator.isValid(item.getTitle())) {
				pushJson.put("title", item.getTitle());
			}

			pushJson.put("flagged", item.getFlagged());
			// Dates go out as epoch milliseconds, the same long form gsonPush uses.
			if (PropertyValidator.isValid(item.getDueDate())) {
				pushJson.put("dueDate", item.getDueDate().getTime());
			}

			if (PropertyValidator.isValid(item.getStartDate())) {
				pushJson.put("startDate", item.getStartDate().getTime());
			}

			if (PropertyValidator.isValid(item.getEndDate())) {
				pushJson.put("endDate", item.getEndDate().getTime());
			}
			
			ObjectMapper mapper = new ObjectMapper();

			// The status goes out as an object, as flat title and id, and as a Jackson JSON
			// string. A Jackson failure only drops webHookStatus.
			if (PropertyValidator.isValid(item.getStatus())) {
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
				// The same value is written under both storyPoint and storyPoints.
				pushJson.put("storyPoint", item.getStoryPoints());
				pushJson.put("storyPoints", item.getStoryPoints());
			}
			
			if(PropertyValidator.isValid(item.getJiraIssueTypeId())) {
				pushJson.put("jiraIssueTypeId", item.getJiraIssueTypeId());
			}
			
			if(PropertyValidator.isValid(item.isArchive())){
				pushJson.put("archive", item.isArchive());
			}
			
			// Only user stories carry a team container and the isWebhook flag.
			if(Item.USER_STORY.equals(item.getType())) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					List<TeamContainer> teamConts = item.getTeamContainers();
					
					// Only the first team container is read, and it is sent only when both its
					// container and its team are valid.
					if(PropertyValidator.isValid(teamConts.get(0).getContainer()) && PropertyValidator.isValid(teamConts.get(0).getTeam())) {
						JSONObject obj = new JSONObject();
						obj.put("teamContainerId", teamConts.get(0).getId());
						obj.put("containerId", teamConts.get(0).getContainer().getId());
						obj.put("teamId",teamConts.get(0).getTeam().getId());
						pushJson.put("teamContainer", obj);
					}
				}
				
				// This is a reference comparison with Boolean.TRUE, so it holds for the cached
				// TRUE instance, which autoboxed true yields.
				if (isWebhook == Boolean.TRUE) {
					pushJson.put("isWebhook", true);
				}
			}
			
			if(Item.FEATURE.equals(item.getType())) {
				if(PropertyValidator.isValid(item.getSubItemEstimate())) {
					pushJson.put("subItemEstimate", item.getSubItemEstimate());
				}
			}
			
			
			try {
				if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
					pushJson.put("jiraFieldJson", mapper.writeValueAsString(item.getJiraFieldByKey()));
				}
			} catch (JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			
			// putCustomeValuesAsText must run before getJiraFieldTextByKey is read, because it
			// fills the text values from the first session board's combined fields. Only
			// JsonProcessingException is caught here, so other runtime errors, such as an empty
			// session board list, propagate to the caller.
			try {
				if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
					item.putCustomeValuesAsText(item.getJiraFieldByKey(),
							item.getSessionBoards().get(0).getSession().combineAdditionalFields(null, null, true, null), null);
					pushJson.put("jiraFieldJsonText", mapper.writeValueAsString(item.getJiraFieldTextByKey()));
				}
			} catch (JsonProcessingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			
			fillPushJson(pushJson,item,sessionBoardId,event,message);

			return pushJson.toString();
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	
	/**
	 * Adds the fields every Jira push needs: isJira, type, id and the deletion flag, plus any of
	 * warning, sync error, Jira key, Jira id, board id and message that are valid.
	 */
	public static void fillPushJson(JSONObject pushJson, Item item, String sessionBoardId, String event, String message) {
		pushJson.put("isJira", true);
		pushJson.put("type", item.getType());
		pushJson.put("id", item.getId());
		pushJson.put("deletedInJira", item.isDeletedInJira());

		if (PropertyValidator.isValid(item.getAlmWarning())) {
			pushJson.put("almWarning", item.getAlmWarning());
		}
		if (PropertyValidator.isValid(item.getErrorInAlmSync())) {
			pushJson.put("errorInAlmSync", item.getErrorInAlmSync());
		}
		
		if (PropertyValidator.isValid(item.getJiraKey())) {
			pushJson.put("jiraKey", item.getJiraKey());
		}
		
		if (PropertyValidator.isValid(item.getJiraId())) {
			pushJson.put("jiraId", item.getJiraId());
		}
		
		if (PropertyValidator.isValid(sessionBoardId)) {
			pushJson.put("boardId", sessionBoardId);
		}

		if (PropertyValidator.isValid(message)) {
			pushJson.put("AlmErrrorMsg", message);
		}

		// metaMap is a string holding JSON text, not a nested object. Event and board id are
		// inserted verbatim, so event "update" and board "b1" give {"event":"update",
		// "boardId":"b1", "isJira":true}, and a null board id appears as the text null.
		pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"boardId\":\"" + sessionBoardId + "\", \"isJira\":" + Boolean.TRUE + "}");
	}
	
	
	/**
	 * Builds the TFS push payload. It serializes the item and each non-empty child list with
	 * gsonExclusive, and adds dependency lists only when they are valid.
	 */
	public static String buildAlmPushJsonForTFS(Item item, String sessionBoardId, String event,
			List<Item> newChildsAdded,
			List<Item> existingChildsUpdated, List<Item> existingChildsRemoved,
			List<ItemJiraDependency> newTFSDependencies, List<ItemJiraDependency> removedTFSDependencies,
			Gson gsonExclusive, String message) {
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("type", item.getType());
			pushJson.put("id", item.getId());

			if (PropertyValidator.isValid(message)) {
				pushJson.put("AlmErrrorMsg", message);
			}
			
			if (PropertyValidator.isValid(sessionBoardId)) {
				pushJson.put("boardId", sessionBoardId);
			}
			
			// The item is reassigned to the copy made by new Item(...). From here on only that
			// copy is serialized, and the caller's reference is not touched.
			item = new Item(item);
			pushJson.put("item", gsonExclusive.toJson(item));

			List<Item> newItems = null;
			List<Item> existingItems = null;
			List<Item> itemsRemoved = null;

			if (PropertyValidator.isValid(newChildsAdded)) {
				newItems = new ArrayList<Item>();
				// Children are likewise serialized as new Item copies rather than the passed
				// instances. Dependencies are serialized as given.
				for (Item itm : newChildsAdded) {
					newItems.add(new Item(itm));
				}
				
				pushJson.put("newChildsAdded", gsonExclusive.toJson(newItems));
			}

			if (PropertyValidator.isValid(existingChildsUpdated)) {
				existingItems = new ArrayList<Item>();
				for (Item itm : existingChildsUpdated) {
					existingItems.add(new Item(itm));
				}
				pushJson.put("existingChildsUpdated", gsonExclusive.toJson(existingItems));
			}

			if (PropertyValidator.isValid(existingChildsRemoved)) {
				itemsRemoved = new ArrayList<Item>();
				for (Item itm : existingChildsRemoved) {
					itemsRemoved.add(new Item(itm));
				}
				pushJson.put("existingChildsRemoved", gsonExclusive.toJson(itemsRemoved));
			}

			if (PropertyValidator.isValid(newTFSDependencies)) {
				pushJson.put("newTFSDependencies", gsonExclusive.toJson(newTFSDependencies));
			}

			if (PropertyValidator.isValid(removedTFSDependencies)) {
				pushJson.put("removedTFSDependencies", gsonExclusive.toJson(removedTFSDependencies));
			}
			
			pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"boardId\":\"" + sessionBoardId + "\", \"isTFS\":"
					+ Boolean.TRUE + "}");
			return pushJson.toString();
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	/**
	 * Builds the release-train webhook payload for a backlog item. Added children and parents go
	 * out as serialized BacklogItems, while removed ones go out as lists of id strings.
	 */
	public static String buildAlmPushJsonForBacklogItemTFSWebhook(BacklogItem item, boolean isUpdated, String event, ArrayList<BacklogItem> childrenAdded, ArrayList<String> childrenRemoved,
			ArrayList<BacklogItem> parentAdded, ArrayList<String> parentRemoved,
			Gson gsonExclusive, String errorMessage, String releaseTrainId) {
		
		JSONObject pushJson = null;
		try {
			pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("isRT", true);
			pushJson.put("id", item.getId());
			
			if (PropertyValidator.isValid(errorMessage)) {
				pushJson.put("AlmErrrorMsg", errorMessage);
			}

			pushJson.put("item", gsonExclusive.toJson(item));
			pushJson.put("itemUpdated", isUpdated);
			// A null releaseTrainId removes the key rather than storing null.
			pushJson.put("releaseTrainId", releaseTrainId);
			
			if(PropertyValidator.isValid(childrenAdded)){
				pushJson.put("childrenAdded", gsonExclusive.toJson(childrenAdded));				
			}
			
			if(PropertyValidator.isValid(childrenRemoved)){
				pushJson.put("childrenRemoved", gsonExclusive.toJson(childrenRemoved));				
			}
			
			if(PropertyValidator.isValid(parentAdded)){
				pushJson.put("parentAdded", gsonExclusive.toJson(parentAdded));				
			}
			
			if(PropertyValidator.isValid(parentRemoved)){
				pushJson.put("parentRemoved", gsonExclusive.toJson(parentRemoved));				
			}
			// Unlike the other metaMaps, this one has no boardId.
			pushJson.put("metaMap", "{\"event\":\"" + event  + "\", \"isTFS\":" + Boolean.TRUE + "}");
			return pushJson.toString();
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}
	
	/**
	 * Stamps an AlmError with tenant, creator, time, board, description and item. When the
	 * exception carries its own AlmError, that instance is reused and changed in place, with the
	 * tenant taken from retCurrentTenant(). Otherwise a new one takes the user's tenant field.
	 */
	public static AlmError buildAlmErrorObj(Item item, String sessionBoardId, User loggedInUser, BradevanJiraException vje, Boolean isStatusErr) {
		AlmError almError = new AlmError();
		if (PropertyValidator.isValid(vje)) {
			if (PropertyValidator.isValid(vje.getAlmError())) {
				almError = vje.getAlmError();
				almError.tenant = loggedInUser.retCurrentTenant();
				// createdBy is set only when the user has an id, so it stays unset for a user
				// without one.
				if(loggedInUser.getId() != null)
					almError.setCreatedBy(loggedInUser.getId());
				almError.setCreatedOn(new Date());
				almError.setSessionBoardId(sessionBoardId);
				almError.setDescription(vje.getMessage());
				almError.setItem(item);
				
			} else {
				almError.tenant = loggedInUser.tenant;
				if(loggedInUser.getId() != null)
					almError.setCreatedBy(loggedInUser.getId());	
				almError.setCreatedOn(new Date());
				almError.setSessionBoardId(sessionBoardId);
				almError.setDescription(vje.getMessage());
				almError.setItem(item);
			}

		} else {
			almError.tenant = loggedInUser.tenant;
			
			if(loggedInUser.getId() != null)
				almError.setCreatedBy(loggedInUser.getId());
			
			almError.setCreatedOn(new Date());
			almError.setSessionBoardId(sessionBoardId);
			
			if (PropertyValidator.isValid(item)) {
				almError.setDescription(item.getAlmErrorMessage());
			}
			almError.setItem(item);
			
			// isStatusErr is unboxed here, so it must be non-null whenever vje is not valid. Only
			// this path can mark the error as a Status type.
			if(isStatusErr == true) {
				almError.setType("Status");
			}
		}
		
		return almError;
	}
	
	/**
	 * Builds an AlmInfo record whose tenant comes from the item, not the user. No creator is set.
	 */
	public static AlmInfo buildAlmInfoObj(Item item, String message, String sessionBoardId, User loggedInUser, int type) {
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
