package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

	/**
	 * Resolves the items linked to an impediment, or to the objective/key-result links when the
	 * impediment has none, on the sessions' active boards. Returns "linkedItems", "linkedItemsIds"
	 * and "linkedItemsById". It fills externalIds and externalItemsMap as side effects.
	 */
	@Override
	public HashMap<String, Object> setActiveBoardItems(BaseItem impediment, List<Session> sessions,
			Map<String, Object> externalIds, Map<String, Item> externalItemsMap,
			List<BaseItemLink> baseItemLinksOfObjAndKr, HashMap<String, Boolean> addFieldInItem) {
		HashMap<String, Object> response = new HashMap<>();
		// Board ids are kept twice: as strings for the lookup against each link's
		// "sessionBoard_id", and as ObjectIds for the query. A session whose active board is not a
		// valid hex id makes the ObjectId constructor throw.
		Map<String, Boolean> boardIdMap = new HashMap<String, Boolean>();
		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<ObjectId>();
		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
				boardIdMap.put(s.getActiveSessionBoard(), true);
			}
		}

		List<BaseItemLink> impedimentContainers = new ArrayList<>();
		if (PropertyValidator.isValid(impediment) && PropertyValidator.isValid(impediment.getBaseItemLinks())) {
			impedimentContainers = impediment.getBaseItemLinks();
		} else if (PropertyValidator.isValid(baseItemLinksOfObjAndKr)) {
			impedimentContainers = baseItemLinksOfObjAndKr;
		}
		List<String> linkedItemsIds = new ArrayList<>();
		List<String> itemsKeys = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();
		for (BaseItemLink itemLink : impedimentContainers) {
			if (PropertyValidator.isValid(itemLink.getItemId()) && !itemLink.isArchive()) {
				linkedItemsIds.add(itemLink.getItemId());
				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					Map<String, Object> link = (Map<String, Object>) itemLink.getLinkedItemById()
							.get(itemLink.getItemId());
					// A key is collected only when its link points at an active board. This keeps
					// the key match in the first query from pulling in items on other boards by
					// key alone.
					if (PropertyValidator.isValid(link) && boardIdMap.containsKey(link.get("sessionBoard_id"))
							&& PropertyValidator.isValid(link.get("key"))) {
						itemsKeys.add((String) link.get("key"));
					}
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(linkedItems)) {
					linkedItems.add(itemLink.getLinkedItem());
				}
			}
		}
		List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(linkedItemsIds);
		if (externalIds == null) {
			externalIds = new HashMap<>();
		}
		String tenant = null;
		if (PropertyValidator.isValid(sessions)) {
			// The tenant is taken from the first session, so all sessions are expected to share
			// one tenant.
			tenant = sessions.get(0).getTenant();
		}
		// The query runs only with both active boards and link ids. Otherwise the raw link ids and
		// link map pass through untouched.
		if (PropertyValidator.isValid(activeSessionBoardIds) && PropertyValidator.isValid(linkedItemsIds)) {
			BasicDBObject matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, itemsKeys,
					activeSessionBoardIds, tenant);
			List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);
			if (PropertyValidator.isValid(itemList)) {
				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				Map<String, SessionBoard> sessionIdAgainstSessionBoard = getUniqueSessionBoardData(itemList);
				Map<String, TeamContainer> tcIdAgainstTeamContainer = getUniqueTeamContainerData(itemList);
				// From here the query result replaces the link-derived lists. linkedItemsById
				// keeps only entries whose id came back from the query.
				linkedItemsIds = itemIds;
				linkedItems = itemList;
				linkedItemsById = linkedItemsById.entrySet().stream()
						.filter(entry -> itemIds.contains(entry.getKey()))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
				for (Item item : itemList) {
					List<SessionBoard> itemSessionBoard = item.getSessionBoards();
					List<TeamContainer> itemTeamContainers = item.getTeamContainers();
					if (PropertyValidator.isValid(sessionIdAgainstSessionBoard)) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for (SessionBoard sb : itemSessionBoard) {
							sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
						}
						item.setSessionBoards(sessionBoards);
					}
					if (PropertyValidator.isValid(tcIdAgainstTeamContainer)) {
						List<TeamContainer> teamContainers = new ArrayList<>();
						for (TeamContainer tc : itemTeamContainers) {
							teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
						}
						item.setTeamContainers(teamContainers);
					}
					if (!itemIds.contains(item.getId())) {
						itemIds.add(item.getId());
					}
					if (PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink);
					}
					if (externalIds != null) {
						externalIds.put(item.getId(), toSimpleObject(item));
					}
					// This removes each found item, plus any item it originates from or
					// duplicates. What stays in linkedItemsById is links not yet resolved on an
					// active board.
					if (externalItemsMap != null && linkedItemsById != null) {
						linkedItemsById.remove(item.getId());
						if (PropertyValidator.isValid(item.getOriginItemId())) {
							linkedItemsById.remove(item.getOriginItemId());
						}
						if (PropertyValidator.isValid(item.getDuplicateOfId())) {
							linkedItemsById.remove(item.getDuplicateOfId());
						}
						if (PropertyValidator.isValid(item.getJiraId())) {
							externalItemsMap.put(item.getJiraKey(), item);
						} else if (PropertyValidator.isValid(item.getTfsId())) {
							externalItemsMap.put(item.getTfsId(), item);
						}
					}
				}
			} else {
				// No items were found, or the query failed and returned null. The lists are
				// cleared so unresolved raw ids are not reported.
				linkedItemsIds = new ArrayList<String>();
				linkedItemsById = new HashMap<String, Object>();
			}
		}
		// Second pass: leftover links without a localId are looked up by external key. Only items
		// on the active boards that the first pass did not find are considered.
		if (externalItemsMap != null && linkedItemsById != null) {
			Set<String> ids = linkedItemsById.keySet();
			List<String> keys = new ArrayList<>();
			HashMap<String, Object> idByKey = new HashMap<String, Object>();
			for (String id : ids) {
				Map<String, Object> obj = (Map<String, Object>) linkedItemsById.get(id);
				if (PropertyValidator.isValid(linkedItemsById.get(id))) {
					String localId = (String) obj.get("localId");
					if (!PropertyValidator.isValid(localId)) {
						String key = (String) obj.get("key");
						// A key is paired with its session because the same external key can exist
						// in several sessions. For example, key "K1" in session "S9" is stored as
						// "K1_S9".
						idByKey.put(key + "_" + (String) obj.get("session_id"), id);
						keys.add(key);
					}
				}
			}
			// With no active boards, the "$in" on an empty list matches nothing, so this pass adds
			// no items.
			BasicDBObject matchCriteriaForMissedItems = getMatchCriteriaForMissedItems(objectIds, keys,
					activeSessionBoardIds, tenant);
			List<Item> itemList = getLinkedItemsFromQuery(matchCriteriaForMissedItems);
			if (PropertyValidator.isValid(itemList)) {
				Map<String, SessionBoard> sessionIdAgainstSessionBoard = getUniqueSessionBoardData(itemList);
				Map<String, TeamContainer> tcIdAgainstTeamContainer = getUniqueTeamContainerData(itemList);
				for (Item item : itemList) {
					List<SessionBoard> itemSessionBoard = item.getSessionBoards();
					List<TeamContainer> itemTeamContainers = item.getTeamContainers();
					if (PropertyValidator.isValid(sessionIdAgainstSessionBoard)) {
						List<SessionBoard> sessionBoards = new ArrayList<>();
						for (SessionBoard sb : itemSessionBoard) {
							sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
						}
						item.setSessionBoards(sessionBoards);
					}
					if (PropertyValidator.isValid(tcIdAgainstTeamContainer)) {
						List<TeamContainer> teamContainers = new ArrayList<>();
						for (TeamContainer tc : itemTeamContainers) {
							teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
						}
						item.setTeamContainers(teamContainers);
					}
					String externalLink = getItemLink(item);
					item.setExternalReferenceURL(externalLink);
					if (!PropertyValidator.isValid(item.getSessionBoards())) {
						continue;
					}
					// Only the first board's session is used to pair the item with a leftover
					// link.
					String sId = item.getSessionBoards().get(0).getSession().getId();
					if (PropertyValidator.isValid(item.getJiraId())) {
						if (idByKey.containsKey(item.getJiraKey() + "_" + sId)) {
							linkedItemsById.remove(idByKey.get(item.getJiraKey() + "_" + sId));
						}
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						if (idByKey.containsKey(item.getTfsId() + "_" + sId)) {
							linkedItemsById.remove(idByKey.get(item.getTfsId() + "_" + sId));
						}
					}
					// Items already put into externalIds by the first pass are not appended twice.
					if (!externalIds.containsKey(item.getId())) {
						linkedItems.add(item);
						linkedItemsIds.add(item.getId());
					}
				}
			}
			// Links still unresolved after both passes are reported by their raw ids.
			ids = linkedItemsById.keySet();
			if (PropertyValidator.isValid(ids)) {
				linkedItemsIds.addAll(ids);
			}
		}
		// Story points are set by default. Only a value stored under "featureStoryPoints"
		// overrides that default.
		Boolean setFeatureStoryPoints = true;
		if(PropertyValidator.isValid(addFieldInItem) && PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints"))){
			setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
		}
		if(setFeatureStoryPoints){
			setFeatureStoryPoints(linkedItems);
		}
		response.put("linkedItems", linkedItems);
		response.put("linkedItemsIds", linkedItemsIds);
		response.put("linkedItemsById", linkedItemsById);
		return response;
	}
	
	/**
	 * Matches items whose Jira key or TFS id is one of the given keys, on an active board and in
	 * the tenant. It excludes ids already fetched and archived items.
	 */
	private BasicDBObject getMatchCriteriaForMissedItems(List<ObjectId> objectIds, List<String> keys,
			ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
		return new BasicDBObject("$match", new BasicDBObject("$and",
				Arrays.asList(new BasicDBObject("$or",
						Arrays.asList(new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
								new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))),
						new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
						new BasicDBObject("_id", new BasicDBObject("$nin", objectIds)),
						new BasicDBObject("archive", new BasicDBObject("$ne", true)),
						new BasicDBObject("tenant", tenant))));
	}

	/**
	 * "_id" is compared as ObjectIds, while "originItemId" and "duplicateOfId" are compared as the
	 * string ids. With keys null, key matching is left out of the "$or".
	 */
	private BasicDBObject getMatchCriteriaForAllItems(List<ObjectId> objectIds, List<String> linkedItemsIds,
			List<String> keys, ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
		List<DBObject> list = null;
		if (keys == null) {
			list = Arrays.asList(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)));
		} else {
			list = Arrays.asList(new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
					new BasicDBObject("tfsId", new BasicDBObject("$in", keys)));
		}
		return new BasicDBObject("$match", new BasicDBObject("$and",
				Arrays.asList(new BasicDBObject("$or", list),
						new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
						new BasicDBObject("archive", new BasicDBObject("$ne", true)),
						new BasicDBObject("tenant", tenant))));

	}

	/**
	 * Parents are stored as references, so the string ids become ObjectIds first. A non-hex id
	 * throws.
	 */
	private BasicDBObject getMatchCriteriaForFetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
		List<ObjectId> parentObjectIds = new ArrayList<>();
		for (String parentId : parentIds) {
			parentObjectIds.add(new ObjectId(parentId));
		}
		return new BasicDBObject("$match", new BasicDBObject()
				.append("parent.$id", new BasicDBObject("$in", parentObjectIds))
				.append("archive", new BasicDBObject("$ne", true)).append("tenant", tenant));
	}

	@SuppressWarnings("unchecked")
	private List<Item> getLinkedItemsFromQuery(BasicDBObject matchCriteria) {
		if (!PropertyValidator.isValid(matchCriteria)) {
			return null;
		}
		Map<String, Object> statusMap = null;
		List<BasicDBObject> sessionBoardIds = null;
		List<BasicDBObject> teamContainerIds = null;
		try {
			BasicDBObject statusLookupStage = DBUtils.createLookup("status", "status.$id", "_id", "status");
			BasicDBObject issueTypeLookupStage = DBUtils.createLookup("issueType", "issueType.$id", "_id", "issueType");
			// Both unwinds keep items that have no status or issue type. Without this they would
			// vanish from the result.
			BasicDBObject issueTypeUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$issueType").append("preserveNullAndEmptyArrays", true));
			BasicDBObject statusUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$status").append("preserveNullAndEmptyArrays", true));
			// "parentId" flattens the parent reference to its ObjectId. Session boards and team
			// containers keep only their "$id".
			BasicDBObject projectionStage = new BasicDBObject("$project",
					new BasicDBObject().append("title", 1).append("type", 1).append("storyPoints", 1).append("tfsId", 1)
							.append("kendisKey", 1).append("tfsURL", 1).append("status._id", 1)
							.append("status.title", 1).append("status.color", 1).append("status.category", 1)
							.append("teamContainers.$id", 1).append("jiraId", 1).append("jiraKey", 1).append("jiraURL",
									1)
							.append("issueType", 1).append("jiraIssueTypeId", 1).append("tfsItemType", 1)
							.append("tfsItemTypeIcon", 1).append("parentId", "$parent.$id").append("sessionBoards.$id", 1)
							.append("originItemId", 1).append("duplicateOfId", 1).append("externalReferenceURL", 1));
			List<DBObject> pipeLine = Arrays.asList(matchCriteria, statusLookupStage, issueTypeLookupStage,
					issueTypeUnWind, statusUnWind, projectionStage);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
			// Disk use lets large pipeline stages spill past the server's in-memory limit instead
			// of failing.
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
			List<Item> itemList = new ArrayList<Item>();
			while (dbCursor.hasNext()) {
				DBObject obj = dbCursor.next();
				String statusId;
				ObjectId id;
				Status itemStatus = null;
				Item item = new Item();
				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<TeamContainer> teamContainers = new ArrayList<>();
				statusMap = (Map<String, Object>) obj.get("status");
				sessionBoardIds = (List<BasicDBObject>) obj.get("sessionBoards");
				teamContainerIds = (List<BasicDBObject>) obj.get("teamContainers");
				ObjectId parentId = (ObjectId) obj.get("parentId");
				BasicDBObject issueType = (BasicDBObject) obj.get("issueType");
				Item parentItem = PropertyValidator.isValid(parentId) ? new Item(parentId.toString()) : null;
				IssueType itemIssueType = PropertyValidator.isValid(issueType) ? new IssueType(issueType) : null;
				if (PropertyValidator.isValid(statusMap)) {
					// A status "_id" may be stored either as a String or as an ObjectId.
					if (statusMap.get("_id") instanceof String) {
						statusId = (String) statusMap.get("_id");
					} else {
						id = (ObjectId) statusMap.get("_id");
						statusId = id.toString();
					}
					itemStatus = new Status(statusId, (String) statusMap.get("title"),
							(String) statusMap.get("color"), (String) statusMap.get("category"));
				}
				if (PropertyValidator.isValid(sessionBoardIds)) {
					for (BasicDBObject sessionBoardObj : sessionBoardIds) {
						id = (ObjectId) sessionBoardObj.get("$id");
						sessionBoards.add(new SessionBoard(id.toString()));
					}
				}
				if (PropertyValidator.isValid(teamContainerIds)) {
					for (BasicDBObject teamContainerObj : teamContainerIds) {
						id = (ObjectId) teamContainerObj.get("$id");
						teamContainers.add(new TeamContainer(id.toString()));
					}
				}
				ObjectId itemId = (ObjectId) obj.get("_id");
				item.setId(itemId.toString());
				item.setTitle((String) obj.get("title"));
				item.setType((String) obj.get("type"));
				// A storyPoints value stored as anything other than a double fails this cast and
				// ends up in the catch below.
				item.setStoryPoints((Double) obj.get("storyPoints"));
				item.setTfsId((String) obj.get("tfsId"));
				item.setKendisKey((String) obj.get("kendisKey"));
				item.setTfsURL((String) obj.get("tfsURL"));
				item.setJiraId((String) obj.get("jiraId"));
				item.setJiraKey((String) obj.get("jiraKey"));
				item.setJiraURL((String) obj.get("jiraURL"));
				item.setIssueType(itemIssueType);
				item.setJiraIssueTypeId((String) obj.get("jiraIssueTypeId"));
				item.setTfsItemType((String) obj.get("tfsItemType"));
				item.setTfsItemTypeIcon((String) obj.get("tfsItemTypeIcon"));
				item.setOriginItemId((String) obj.get("originItemId"));
				item.setDuplicateOfId((String) obj.get("duplicateOfId"));
				item.setExternalReferenceURL((String) obj.get("externalReferenceURL"));
				item.setParent(parentItem);
				item.setStatus(itemStatus);
				item.setSessionBoards(sessionBoards);
				item.setTeamContainers(teamContainers);
				itemList.add(item);
			}
			return itemList;
		} catch (Exception ex) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, SessionBoard> getUniqueSessionBoardData(List<Item> items) {
		if (!PropertyValidator.isValid(items)) {
			return null;
		}
		// A set, so boards shared by several items are queried once.
		Set<ObjectId> sessionIds = new HashSet<>();
		Map<String, SessionBoard> sessionBoardMap = new HashMap<>();
		try {
			for (Item item : items) {
				if (PropertyValidator.isValid(item.getSessionBoards())) {
					item.getSessionBoards()
							.forEach(sessionBoard -> sessionIds.add(new ObjectId(sessionBoard.getId())));
				}
			}
			DBObject matchStage = new BasicDBObject("$match",
					new BasicDBObject("_id", new BasicDBObject("$in", sessionIds.toArray())));
			DBObject lookupStage = DBUtils.createLookup("session", "session.$id", "_id", "session");
			// Without preserveNullAndEmptyArrays, boards whose session no longer exists are
			// dropped, and their ids are absent from the map.
			BasicDBObject unWind = new BasicDBObject("$unwind", "$session");
			BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject().append("_id", 1)
					.append("session._id", 1).append("session.title", 1).append("session.parentItem", 1)
					.append("session.childItem", 1));
			List<DBObject> pipeLine = Arrays.asList(matchStage, lookupStage, unWind, projectStage);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				ObjectId id = (ObjectId) object.get("_id");
				SessionBoard sessionBoard = new SessionBoard(id.toString());
				BasicDBObject basicSessionObj = (BasicDBObject) object.get("session");
				Session session = new Session(basicSessionObj.get("_id").toString(),
						(String) basicSessionObj.get("title"), (String) basicSessionObj.get("parentItem"),
						(String) basicSessionObj.get("childItem"));
				sessionBoard.setSession(session);
				sessionBoardMap.put(id.toString(), sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
		}
		return sessionBoardMap;
	}

}
