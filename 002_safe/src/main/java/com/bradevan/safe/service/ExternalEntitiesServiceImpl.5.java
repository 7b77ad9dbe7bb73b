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

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService{

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

	@Override
	public HashMap<String, Object> setActiveBoardItems(BaseItem impediment, List<Session> sessions,
			Map<String, Object> externalIds, Map<String, Item> externalItemsMap,
			List<BaseItemLink> baseItemLinksOfObjAndKr, HashMap<String, Boolean> addFieldInItem) {
		// Response keys are "linkedItems", "linkedItemsIds" and "linkedItemsById".
		HashMap<String, Object> response = new HashMap<>();
		Map<String, Boolean> boardIdMap = new HashMap<>();
		ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();

		if (PropertyValidator.isValid(sessions)) {
			for (Session s : sessions) {
				// Each active session board id must be a 24-hex ObjectId string, or this
				// constructor throws.
				activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
				boardIdMap.put(s.getActiveSessionBoard(), true);
			}
		}
		List<BaseItemLink> impedimentContainers = new ArrayList<>();

		// Links on the impediment take precedence. The objective/key-result links are used only
		// when the impediment has none.
		if ((PropertyValidator.isValid(impediment) && PropertyValidator.isValid(impediment.getBaseItemLinks())))
			impedimentContainers = impediment.getBaseItemLinks();
		else if (PropertyValidator.isValid(baseItemLinksOfObjAndKr))
			impedimentContainers = baseItemLinksOfObjAndKr;

		List<String> linkedItemsIds = new ArrayList<>();
		List<String> itemsKeys = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		List<Item> linkedItems = new ArrayList<>();

		// setting linkItemids, keys, linkedItemById, linkedItems from
		// impedimentContainers
		for (BaseItemLink itemLink : impedimentContainers) {
			// Archived links and links without an item id are ignored throughout.
			if (PropertyValidator.isValid(itemLink.getItemId()) && !itemLink.isArchive()) {
				linkedItemsIds.add(itemLink.getItemId());

				if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
					Map<String, Object> link = (Map<String, Object>) itemLink.getLinkedItemById()
							.get(itemLink.getItemId());
					// Keys are collected only for links whose stored board is one of the sessions'
					// active boards.
					if (PropertyValidator.isValid(link) && boardIdMap.containsKey(link.get("sessionBoard_id"))) {
						if (PropertyValidator.isValid(link.get("key")))
							itemsKeys.add((String) link.get("key"));
					}
					linkedItemsById.putAll(itemLink.getLinkedItemById());
				}
				if (PropertyValidator.isValid(linkedItems))
					linkedItems.add(itemLink.getLinkedItem());
			}
		}
		List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(linkedItemsIds);

		// added externalIds map to hold items which we want to set in our collection
		// inside for loop
		if (externalIds == null) {
			externalIds = new HashMap<>();
		}

		String tenant = null;
		// Only the first session's tenant scopes both queries. With no sessions it stays null, and
		// a null tenant matches only documents whose tenant is null or missing.
		if (PropertyValidator.isValid(sessions))
			tenant = sessions.get(0).getTenant();

		// The first query runs only when there are both active boards and linked ids. Otherwise
		// linkedItemsById keeps every entry taken from the links.
		if (PropertyValidator.isValid(activeSessionBoardIds) && PropertyValidator.isValid(linkedItemsIds)) {
			BasicDBObject matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, itemsKeys,
					activeSessionBoardIds, tenant);

			List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);

			if (PropertyValidator.isValid(itemList)) {
				List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
				Map<String, SessionBoard> sessionIdAgainstSessionBoard = getUniqueSessionBoardData(itemList);
				Map<String, TeamContainer> tcIdAgainstTeamContainer = getUniqueTeamContainerData(itemList);

				linkedItemsIds = itemIds;
				linkedItems = itemList;
				// Keeps only link entries whose id came back from the query, so entries for
				// archived, off-board or other-tenant items are dropped.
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

					if (!itemIds.contains(item.getId()))
						itemIds.add(item.getId());

					if (PropertyValidator.isValid(item.getJiraId())) {
						String externalLink = getItemLink(item);
						item.setExternalReferenceURL(externalLink); // setting external item link here
					}
					if (externalIds != null)
						externalIds.put(item.getId(), toSimpleObject(item));

					// Drops every link entry this item resolves, directly or as its origin or
					// duplicate. Entries left over are the unresolved ones handled below.
					if (externalItemsMap != null && linkedItemsById != null) {
						linkedItemsById.remove(item.getId());

						if (PropertyValidator.isValid(item.getOriginItemId()))
							linkedItemsById.remove(item.getOriginItemId());
						if (PropertyValidator.isValid(item.getDuplicateOfId()))
							linkedItemsById.remove(item.getDuplicateOfId());

						// Jira key takes precedence over TFS id as the map key when both are set.
						if (PropertyValidator.isValid(item.getJiraId()))
							externalItemsMap.put(item.getJiraKey(), item);
						else if (PropertyValidator.isValid(item.getTfsId()))
							externalItemsMap.put(item.getTfsId(), item);
					}
				}
			} else {
				// No match empties ids and map, so the second lookup has nothing to resolve.
				linkedItemsIds = new ArrayList<>();
				linkedItemsById = new HashMap<>();
			}
		}

		// Look up the still unresolved linked items by their external key within their session

		if (externalItemsMap != null && linkedItemsById != null) {
			Set<String> ids = linkedItemsById.keySet();
			List<String> keys = new ArrayList<>();
			HashMap<String, Object> idByKey = new HashMap<>();
			for (String id : ids) {
				Map<String, Object> obj = (Map<String, Object>) linkedItemsById.get(id);
				if (PropertyValidator.isValid(linkedItemsById.get(id))) {
					String localId = (String) obj.get("localId");
					// Only entries without a localId are looked up by external key.
					if (!PropertyValidator.isValid(localId)) {
						String key = (String) obj.get("key");
						// Key plus session id, e.g. key "K-7" in session "s1" gives "K-7_s1", so
						// the same external key in two sessions resolves to separate links.
						idByKey.put(key + "_" + (String) obj.get("session_id"), id);
						keys.add(key);
					}
				}
			}

			BasicDBObject matchCriteriaForMissedItems = getMatchCriteriaForMissedItems(objectIds,
					keys, activeSessionBoardIds, tenant);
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
					item.setExternalReferenceURL(externalLink); // setting external item link here
					String sId = null; //session id
					// Without a session board no session id exists to build the composite key, so
					// the item is skipped entirely.
					if (PropertyValidator.isValid(item.getSessionBoards())) {
						sId = item.getSessionBoards().get(0).getSession().getId();
					} else {
						continue;
					}
					if (PropertyValidator.isValid(item.getJiraId())) {
						if (idByKey.containsKey(item.getJiraKey() + "_" + sId)) 
							linkedItemsById.remove(idByKey.get(item.getJiraKey() + "_" + sId));
					} else if (PropertyValidator.isValid(item.getTfsId())) {
						if (idByKey.containsKey(item.getTfsId() + "_" + sId)) 
							linkedItemsById.remove(idByKey.get(item.getTfsId() + "_" + sId));
					}
					// Items already put into externalIds by the first query are in linkedItems
					// already and are not added twice.
					if (!externalIds.containsKey(item.getId())) {
						linkedItems.add(item); // set item in linkedItems and linkedItemsIds
						linkedItemsIds.add(item.getId());
					}
				}
			}
			// Whatever is still unresolved is reported by its link id so callers can see it.
			ids = linkedItemsById.keySet();
			if (PropertyValidator.isValid(ids)) {
				linkedItemsIds.addAll(ids);
			}
		}

		// Story points are set by default. Only an explicit false under "featureStoryPoints" skips
		// them.
		Boolean setFeatureStoryPoints = true;
		if (PropertyValidator.isValid(addFieldInItem) && PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints")))
			setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
		if (setFeatureStoryPoints)
			setFeatureStoryPoints(linkedItems);

		response.put("linkedItems", linkedItems);
		response.put("linkedItemsIds", linkedItemsIds);
		response.put("linkedItemsById", linkedItemsById);
		
		return response;
	}

	/**
	 * The same keys list is matched against both jiraKey and tfsId because a link's key may come
	 * from either system.
	 */
	private BasicDBObject getMatchCriteriaForMissedItems(List<ObjectId> objectIds, List<String> keys,
			ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
			return new BasicDBObject("$match", new BasicDBObject("$and", Arrays.asList(
				new BasicDBObject("$or", Arrays.asList(
					new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
					new BasicDBObject("tfsId", new BasicDBObject("$in", keys)))
				),
				new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
				new BasicDBObject("_id", new BasicDBObject("$nin", objectIds)),
				new BasicDBObject("archive", new BasicDBObject("$ne", true)),
				new BasicDBObject("tenant", tenant)
			)));
	}

	private BasicDBObject getMatchCriteriaForAllItems(List<ObjectId> objectIds, List<String> linkedItemsIds,
		List<String> keys, ArrayList<ObjectId> activeSessionBoardIds, String tenant) {
		List<DBObject> list = null;
		// With keys null only the id, origin and duplicate matches are used.
		if (keys == null) {
			list = Arrays.asList(
					new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)));
		} else {
			list = Arrays.asList(
					new BasicDBObject("_id", new BasicDBObject("$in", objectIds)),
					new BasicDBObject("originItemId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("duplicateOfId", new BasicDBObject("$in", linkedItemsIds)),
					new BasicDBObject("jiraKey", new BasicDBObject("$in", keys)),
					new BasicDBObject("tfsId", new BasicDBObject("$in", keys)));
		}
		// Whatever the $or matched must also sit on an active board, be unarchived and belong to
		// the tenant.
		return new BasicDBObject("$match", new BasicDBObject("$and", Arrays.asList(
				new BasicDBObject("$or", list),
				new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", activeSessionBoardIds)),
				new BasicDBObject("archive", new BasicDBObject("$ne", true)),
				new BasicDBObject("tenant", tenant))));
	}

	/**
	 * Every parent id must be a valid ObjectId hex string, or the conversion throws.
	 */
	private BasicDBObject getMatchCriteriaForFetchChildItemsGroupedByParentId(List<String> parentIds, String tenant) {
		List<ObjectId> parentObjectIds = new ArrayList<>();
		for (String parentId: parentIds)
			parentObjectIds.add(new ObjectId(parentId));

		return new BasicDBObject("$match", new BasicDBObject()
				.append("parent.$id", new BasicDBObject("$in", parentObjectIds))
				.append("archive", new BasicDBObject("$ne", true))
				.append("tenant", tenant));
	}

	/**
	 * Returns null for invalid criteria or on failure, and an empty list when nothing matches.
	 */
	private List<Item> getLinkedItemsFromQuery(BasicDBObject matchCriteria) {
		if (!PropertyValidator.isValid(matchCriteria))
			return null;

		try {
			// Lookups return arrays; the two $unwind stages with preserveNullAndEmptyArrays turn
			// them into single objects for the casts below while keeping items that have no status
			// or issue type.
			BasicDBObject statusLookupStage = DBUtils.createLookup("status", "status.$id", "_id", "status");
			BasicDBObject issueTypeLookupStage = DBUtils.createLookup("issueType", "issueType.$id", "_id", "issueType");
			BasicDBObject issueTypeUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$issueType").append("preserveNullAndEmptyArrays", true));
			BasicDBObject statusUnWind = new BasicDBObject("$unwind",
					new BasicDBObject().append("path", "$status").append("preserveNullAndEmptyArrays", true));
			BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject()
					.append("title", 1)
					.append("type", 1)
					.append("storyPoints", 1)
					.append("tfsId", 1)
					.append("kendisKey", 1)
					.append("tfsURL", 1)
					.append("status._id", 1)
					.append("status.title", 1)
					.append("status.color", 1)
					.append("status.category", 1)
					.append("teamContainers.$id", 1)
					.append("jiraId", 1)
					.append("jiraKey", 1)
					.append("jiraURL", 1)
					.append("issueType", 1)
					.append("jiraIssueTypeId", 1)
					.append("tfsItemType", 1)
					.append("tfsItemTypeIcon", 1)
					.append("parentId", "$parent.$id")
					.append("sessionBoards.$id", 1)
					.append("originItemId", 1)
					.append("duplicateOfId", 1)
					.append("externalReferenceURL", 1));
			List<DBObject> pipeLine = Arrays.asList(matchCriteria, statusLookupStage, issueTypeLookupStage, issueTypeUnWind, statusUnWind, projectionStage);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
			// allowDiskUse lets large pipeline stages spill to disk instead of failing on the
			// memory limit.
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);
			List<Item> itemList = new ArrayList<>();
			while (dbCursor.hasNext()) {
				DBObject obj = dbCursor.next();

				Status itemStatus = null;
				String statusId;
				Item item = new Item();
				List<SessionBoard> sessionBoards = new ArrayList<>();
				List<TeamContainer> teamContainers = new ArrayList<>();

				Map<String, Object> statusMap = (Map<String, Object>) obj.get("status");
				List<BasicDBObject> sessionBoardIds = (List<BasicDBObject>) obj.get("sessionBoards");
				List<BasicDBObject> teamContainerIds = (List<BasicDBObject>) obj.get("teamContainers");
				ObjectId parentId = (ObjectId) obj.get("parentId");
				BasicDBObject issueType = (BasicDBObject) obj.get("issueType");

				Item parentItem = PropertyValidator.isValid(parentId) ? new Item(parentId.toString()) : null;
				IssueType itemIssueType = PropertyValidator.isValid(issueType) ? new IssueType(issueType) : null;

				if (PropertyValidator.isValid(statusMap)) {
					// Status _id may be stored either as a String or as an ObjectId.
					if (statusMap.get("_id") instanceof String) {
						statusId = ((String) statusMap.get("_id"));
					} else {
						ObjectId id = (ObjectId) statusMap.get("_id");
						statusId = id.toString();
					}
					itemStatus = new Status(statusId, (String) statusMap.get("title"),
							(String) statusMap.get("color"), (String) statusMap.get("category"));
				}
				if (PropertyValidator.isValid(sessionBoardIds)) {
					for (BasicDBObject sessionBoardObj: sessionBoardIds) {
						ObjectId id = (ObjectId) sessionBoardObj.get("$id");
						sessionBoards.add(new SessionBoard(id.toString()));
					}
				}
				if (PropertyValidator.isValid(teamContainerIds)) {
					for (BasicDBObject teamContainerObj: teamContainerIds) {
						ObjectId id = (ObjectId) teamContainerObj.get("$id");
						teamContainers.add(new TeamContainer(id.toString()));
					}
				}

				ObjectId itemId = (ObjectId) obj.get("_id");
				item.setId(itemId.toString());
				item.setTitle((String) obj.get("title"));
				item.setType((String) obj.get("type"));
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
			return null;
		}
	}

	/**
	 * Maps each session board id to a board carrying its session. Returns null for empty input,
	 * and a partial map if the query fails.
	 */
	private Map<String, SessionBoard> getUniqueSessionBoardData(List<Item> items) {
		if (!PropertyValidator.isValid(items))
			return null;
		Set<ObjectId> sessionIds = new HashSet<>();
		Map<String, SessionBoard> sessionBoardMap = new HashMap<>();
		try {
			for(Item item: items) {
				if (PropertyValidator.isValid(item.getSessionBoards()))
					item.getSessionBoards()
							.forEach(sessionBoard -> sessionIds.add(new ObjectId(sessionBoard.getId())));
			}

			// The Set removes board ids shared by several items, and toArray gives $in the array
			// it needs.
			DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", sessionIds.toArray())));
			DBObject lookupStage = DBUtils.createLookup("session", "session.$id", "_id", "session");
			// This $unwind does not preserve empties, so boards whose session lookup finds nothing
			// are left out of the map.
			BasicDBObject unWind = new BasicDBObject("$unwind", "$session");
			BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
					.append("_id", 1)
					.append("session._id", 1)
					.append("session.title", 1)
					.append("session.parentItem", 1)
					.append("session.childItem", 1));

			List<DBObject> pipeLine = Arrays.asList(
					matchStage, lookupStage, unWind, projectStage
			);
			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
			AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
			Cursor dbCursor = collection.aggregate(pipeLine, aggregationOptions);

			while (dbCursor.hasNext()) {
				DBObject object = dbCursor.next();
				ObjectId id = (ObjectId) object.get("_id");
				SessionBoard sessionBoard = new SessionBoard(id.toString());
				BasicDBObject basicSessionObj = (BasicDBObject) object.get("session");
				Session session = new Session(basicSessionObj.get("_id").toString(), (String) basicSessionObj.get("title"),
						(String) basicSessionObj.get("parentItem"), (String) basicSessionObj.get("childItem"));
				sessionBoard.setSession(session);
				sessionBoardMap.put(id.toString(), sessionBoard);
			}
		} catch (Exception ex) {
			LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(ex));
		}
		return sessionBoardMap;
	}
}
