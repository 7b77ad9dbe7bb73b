/*
 * Marks stored documents for re-synchronisation by stamping a fresh changeRevision date on them
 * through MongoTemplate bulk updates. reSyncOKRItems reads its options from a request map and
 * checks the tenant's TimeSeriesSyncStatus records, so item types and session boards that already
 * have a status are skipped; otherwise it saves a status and then runs the update. For objectives,
 * updateItems gathers the linked items through fetchObjectiveLinkedItems and
 * fetchKeyResultLinkedItems, which call each other and fill three shared sets of item ids, jira
 * keys and tfs ids. It then updates the matching items and their child items.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatus;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatusRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ChangeLogSyncServiceImpl implements ChangeLogSyncService{
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeLogSyncServiceImpl.class);
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TimeSeriesSyncStatusRepository timeSeriesSyncStatusRepository;

	@Autowired
	private ObjectiveService objectiveService;
	
	@Autowired
	private BaseItemRepository baseItemRepository;
	
	/**
	 * Sets a new changeRevision on the given items and on their child items
	 */
	@Override
	public void updateItemAndChild(List<String> itemIds) throws Exception {
		// Any failure, including an invalid id string rejected by the ObjectId constructor, is
		// rethrown wrapped in a plain Exception.
		try {
			LOGGER.debug("Updating item and child");
			List<ObjectId> objectIds = itemIds.stream().map(id -> new ObjectId(id))
					.collect(Collectors.toList());
			//Update self
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(objectIds));
			Update update = new Update();
			// A single Date is built and reused for both updates, so the given items and their
			// children get the same changeRevision value.
			update.set("changeRevision", new Date());
			LOGGER.debug("Query for updating baseItems: {} and update parameters are: {}", query, update);
			WriteResult wr = mongoTemplate.updateMulti(query, update, "item");
			LOGGER.debug(wr.getN() + " parent items updated in method updateItemAndChild()");
			//Update Child Items
			query = new Query();
			// Children are matched only on the id inside their parent reference, with no check of
			// the referenced collection.
			query.addCriteria(Criteria.where("parent.$id").in(objectIds));
			wr = mongoTemplate.updateMulti(query, update, "item");
			LOGGER.debug(wr.getN() + " child items updated in method updateItemAndChild()");
		} catch (Exception e) {
			throw new Exception(e);
		}		
	}
	/**
	 * Options come from the map keys itemTypes, baseItemIds, baseItemType, globalOKRs,
	 * sessionBoardId and activeSessionBoard. Returns true when a baseItem or backlogItem stamp
	 * ran, whatever its count, or when updateItems reports touched documents.
	 */
	@Override
	public boolean reSyncOKRItems(Map<String, Object> requestStr) throws Exception {
		LOGGER.debug("reSyncOKRItems called");
		String baseItemType = "";
		boolean isResyncDone = false;
		List<String> itemTypes = new ArrayList<>();
		List<String> baseItemIds = new ArrayList<>();
		List<String> objectiveIds = new ArrayList<>();
		String sessionBoardId="";
		String activeSessionBoard="";
		boolean globalOKRs = false;
		// Each option replaces its default only when PropertyValidator accepts it; the casts
		// expect a List of Strings, a String or a Boolean, and any other type fails with
		// ClassCastException.
		if(PropertyValidator.isValid(requestStr.get("itemTypes")))
			itemTypes = (List<String>) requestStr.get("itemTypes");
		if(PropertyValidator.isValid(requestStr.get("baseItemIds")))
			baseItemIds = (List<String>) requestStr.get("baseItemIds");
		if(PropertyValidator.isValid(requestStr.get("baseItemType")))
			baseItemType = (String) requestStr.get("baseItemType");
		if(PropertyValidator.isValid(requestStr.get("globalOKRs")))
			globalOKRs = (Boolean) requestStr.get("globalOKRs");
		if(PropertyValidator.isValid(requestStr.get("sessionBoardId")))
			sessionBoardId = (String) requestStr.get("sessionBoardId");
		if(PropertyValidator.isValid(requestStr.get("activeSessionBoard")))
			activeSessionBoard = (String) requestStr.get("activeSessionBoard");
		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		List<TimeSeriesSyncStatus> timeSeriesSyncStatuses = timeSeriesSyncStatusRepository
				.findByTenant(tenant);
		List<String> syncedItemsTypes = new ArrayList<>();
		Set<String> syncedSessionBoardIds = new HashSet<>();
		// Builds two lookups from the tenant's saved statuses: the item types already resynced and
		// the session boards already resynced for items.
		for(TimeSeriesSyncStatus status:timeSeriesSyncStatuses) {
			syncedItemsTypes.add(status.getItemType());
			if(PropertyValidator.isValid(status.getSessionBoardId()))
				syncedSessionBoardIds.add(status.getSessionBoardId());
		}
		// The global path ignores itemTypes and covers baseItem, backlogItem and objective-linked
		// items together.
		if(globalOKRs) {
			LOGGER.debug("global OKRs manual sync case");
			// The status is saved before the tenant-wide stamp, so once a baseItem status exists
			// for the tenant, later calls skip this block. The backlogItem block below follows the
			// same pattern.
			if(!syncedItemsTypes.contains("baseItem")) {
				LOGGER.debug("baseItems manual sync case");
				TimeSeriesSyncStatus timeSeriesSyncStatus = new TimeSeriesSyncStatus("baseItem", true);
				timeSeriesSyncStatusRepository.save(timeSeriesSyncStatus);
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				Update update = new Update();
				update.set("changeRevision", new Date());
				LOGGER.debug("Query for updating baseItems: {} and update parameters are: {}", query, update);
				WriteResult wr = mongoTemplate.updateMulti(query, update, "baseItem");
				LOGGER.debug(wr.getN() + " baseItems updated in method reSyncOKRItems()");
				isResyncDone = true;
			}
			if(!syncedItemsTypes.contains("backlogItem")) {
				LOGGER.debug("backlogItems manual sync case");	
				TimeSeriesSyncStatus timeSeriesSyncStatus = new TimeSeriesSyncStatus("backlogItem", true);
				timeSeriesSyncStatusRepository.save(timeSeriesSyncStatus);
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				Update update = new Update();
				update.set("changeRevision", new Date());
				LOGGER.debug("Query for updating backlogItems: {} and update parameters are: {}", query, update);
				WriteResult wr = mongoTemplate.updateMulti(query, update, "backlogItem");
				LOGGER.debug(wr.getN() + " backlogItems updated in method reSyncOKRItems()");
				isResyncDone = true;
			}
			// Gathers objective ids from objective groups: links loaded for session "-1" are
			// narrowed to type "Objective-Group", and the groups holding those links are fetched
			// in sequence order.
			if(!PropertyValidator.isValid(objectiveIds)) {
				List<BaseItemLink> baseItemLinks = new ArrayList<>();
				List<BaseItemLink> all= objectiveService.loadBaseItemLinksBySessionIdAndType(false,"-1");
				for(BaseItemLink baseItemLink:all) {
					if(PropertyValidator.isValid(baseItemLink.getType()) && baseItemLink.getType().equals("Objective-Group"))
						baseItemLinks.add(baseItemLink);
				}
				List<BaseItem> objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
				if(PropertyValidator.isValid(objectiveGroupList)) {
					for(BaseItem objectiveGroup:objectiveGroupList) {
						for(BaseItemLink link:objectiveGroup.getBaseItemLinks()) {
							// Only non-archived links that have a target id and belong to session
							// "-1" add an objective.
							if(PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() && "-1".equals(link.getSessionId()))
								objectiveIds.add(link.getBaseItemId());
						}
					}
				}
			}
			// When baseItemType is "objective", updateItems uses baseItemIds instead of the ids
			// gathered here.
			if(updateItems(baseItemType, baseItemIds, objectiveIds, tenant))
				isResyncDone = true;
		}else {
			// Only "baseItem" and "item" trigger work here; every other type, backlogItem
			// included, falls through to the empty default.
			for(String itemType : itemTypes){
				switch (itemType){
					case "baseItem":
						if(!syncedItemsTypes.contains("baseItem")) {
							LOGGER.debug("baseItems manual sync case");
							TimeSeriesSyncStatus timeSeriesSyncStatus = new TimeSeriesSyncStatus(itemType, true);
							timeSeriesSyncStatusRepository.save(timeSeriesSyncStatus);
							Query query = new Query();
							query.addCriteria(Criteria.where("tenant").is(tenant));
							Update update = new Update();
							update.set("changeRevision", new Date());
							LOGGER.debug("Query for updating baseItems: {} and update parameters are: {}", query, update);
							WriteResult wr = mongoTemplate.updateMulti(query, update, "baseItem");
							LOGGER.debug(wr.getN() + " baseItems updated in method reSyncOKRItems()");
							isResyncDone = true;
						}
						break;
					case "item":
						LOGGER.debug("items manual sync case");
						// Items are resynced only for a named session board that has no saved
						// status and equals the active board, ignoring case. For example,
						// sessionBoardId "B7" with activeSessionBoard "b7" passes, but with
						// activeSessionBoard "B8" it is skipped.
						if(PropertyValidator.isValid(sessionBoardId) 
								&& !syncedSessionBoardIds.contains(sessionBoardId)
								&& activeSessionBoard.equalsIgnoreCase(sessionBoardId)) {
							TimeSeriesSyncStatus timeSeriesSyncStatus = new TimeSeriesSyncStatus(itemType, true);
							timeSeriesSyncStatus.setSessionBoardId(sessionBoardId);
							timeSeriesSyncStatusRepository.save(timeSeriesSyncStatus);
							if(updateItems(baseItemType, baseItemIds, objectiveIds, tenant))
								isResyncDone = true;
						}
						break;
					default:
						break;
				}

			}
		}
		return isResyncDone;
	}

	/**
	 * Sets a new changeRevision on the baseItem with the given id in the current tenant
	 */
	@Override
	public void updateBaseItem(String baseItemId) throws Exception {
		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		ObjectId objectId = new ObjectId(baseItemId);
		Query query = new Query();
		// The tenant criterion limits the update to the caller's tenant, so an id from another
		// tenant changes nothing.
		query.addCriteria(Criteria.where("tenant").is(tenant).and("_id").in(objectId));
		Update update = new Update();
		update.set("changeRevision", new Date());
		LOGGER.debug("Query for updating baseItems: {} and update parameters are: {}", query, update);
		mongoTemplate.updateMulti(query, update, "baseItem");
	}

	/**
	 * Sets a new changeRevision on the baseItems with the given ids in the current tenant
	 */
	@Override
	public void updateBaseItems(List<String> baseItemIds) throws Exception {
		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		// distinct drops repeated ids before they go into the $in list.
		List<ObjectId> objectIds = baseItemIds.stream().map(id -> new ObjectId(id)).distinct()
				.collect(Collectors.toList());
		Query query = new Query();
		query.addCriteria(Criteria.where("tenant").is(tenant).and("_id").in(objectIds));
		Update update = new Update();
		update.set("changeRevision", new Date());
		LOGGER.debug("Query for updating baseItems: {} and update parameters are: {}", query, update);
		WriteResult wr = mongoTemplate.updateMulti(query, update, "baseItem");
		LOGGER.debug(wr.getN() + " baseItems updated in method updateBaseItems()");
	}
	
	/**
	 * Loads the given objectives. For every non-archived link, the keys of linkedItemById go into
	 * itemIds, and jiraKey and tfsId values go into their sets. Targets of CHILD_OBJECTIVE links
	 * are then treated as key results and expanded. allObjectiveIds is the list of objectives
	 * reached so far and is passed on so parent objectives are not fetched again.
	 */
	public void fetchObjectiveLinkedItems(List<String> allObjectiveIds, List<String> objectiveIds, Set<String> itemIds, Set<String> jiraKeys, Set<String> tfsIds) throws Exception {
		List<ObjectId> objObjectIds = objectiveIds.stream().map(id -> new ObjectId(id)).distinct()
				.collect(Collectors.toList());
		List<BaseItem> objectives = objectiveService.loadObjectivesByBaseItemId(objObjectIds);
		if(!objectives.isEmpty()) {
			for(BaseItem objective : objectives) {
				for(BaseItemLink link : objective.getBaseItemLinks()) {
					if(PropertyValidator.isValid(link.getLinkedItemById()) && !link.isArchive())
						for(Map.Entry<String, Object> entry:link.getLinkedItemById().entrySet()) {
							itemIds.add(entry.getKey());
							@SuppressWarnings("unchecked")
							Map<String, Object> linkedItem = (Map<String, Object>) entry.getValue();
							if(linkedItem.containsKey("jiraKey"))
								jiraKeys.add((String) linkedItem.get("jiraKey"));
							if(linkedItem.containsKey("tfsId"))
								tfsIds.add((String) linkedItem.get("tfsId"));
						}
				}
			}
			// distinct works per objective, so a key result shared by two objectives can appear
			// twice; the later $in query tolerates this.
			List<String> keyResultIds = new ArrayList<>();
			for (BaseItem baseItem : objectives) {
				keyResultIds.addAll(baseItem.getBaseItemLinks().stream()
						.filter(l -> EnumKendis.CHILD_OBJECTIVE.getCode().equalsIgnoreCase(l.getLinkType()))
						.map(BaseItemLink::getBaseItemId).distinct().collect(Collectors.toList()));
			}
			if(!keyResultIds.isEmpty())
				fetchKeyResultLinkedItems(allObjectiveIds,keyResultIds, itemIds, jiraKeys, tfsIds);
		}
	}
	
	/**
	 * Only SESSION_LINK_OBJECTIVE links add linked items here, and unlike the objective step no
	 * archive flag is checked. PARENT_OKR links lead back up to objectives that are not yet in
	 * objectiveIds.
	 */
	public void fetchKeyResultLinkedItems(List<String> objectiveIds,List<String> keyResultIds, Set<String> itemIds, Set<String> jiraKeys, Set<String> tfsIds) throws Exception {
		List<String> KRLinkedObjectiveIds = new ArrayList<>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(keyResultIds));
		// The projection reads only id, title and baseItemLinks, so other properties of the
		// returned BaseItems stay unset.
		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("baseItemLinks");
		List<BaseItem> keyResults = mongoTemplate.find(query, BaseItem.class);
		for (BaseItem item : keyResults) {
			List<BaseItemLink> links = item.getBaseItemLinks();
			for(BaseItemLink link : links) {
				if(EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())) {
					Map<String, Object> linkedItemByIdsMap = link.getLinkedItemById();
					if(PropertyValidator.isValid(linkedItemByIdsMap)) {
						itemIds.addAll(linkedItemByIdsMap.keySet());
						for(Map.Entry<String, Object> entry:linkedItemByIdsMap.entrySet()) {
							@SuppressWarnings("unchecked")
							Map<String, Object> linkedItem = (Map<String, Object>) entry.getValue();
							if(linkedItem.containsKey("jiraKey"))
								jiraKeys.add((String) linkedItem.get("jiraKey"));
							if(linkedItem.containsKey("tfsId"))
								tfsIds.add((String) linkedItem.get("tfsId"));
						}
					}
				}
				// Only parent objectives outside the list of objectives already reached are followed,
				// which feeds the recursive call below.
				if(EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(link.getLinkType())
						&& !objectiveIds.contains(link.getBaseItemId()))
					KRLinkedObjectiveIds.add(link.getBaseItemId());
			}
		}
		if(!KRLinkedObjectiveIds.isEmpty()) {
			// A fresh copy leaves the caller's list untouched and adds the newly reached parents.
			// For example, with [O1] reached and key result K1 pointing to parent O2, the call
			// gets [O1, O2] and loads only O2; a later key result pointing to O1 or O2 is not
			// followed again.
			List<String> reachedObjectiveIds = new ArrayList<>(objectiveIds);
			reachedObjectiveIds.addAll(KRLinkedObjectiveIds);
			fetchObjectiveLinkedItems(reachedObjectiveIds, KRLinkedObjectiveIds, itemIds, jiraKeys, tfsIds);
		}
	}

	/**
	 * Resolves the objective ids from baseItemType, collects the linked items, adds the tenant's
	 * items found by tfsId or jiraKey, then stamps those items and their children. Returns true if
	 * either update affected at least one document.
	 */
	private boolean updateItems(String baseItemType, List<String> baseItemIds, List<String> objectiveIds, String tenant) throws Exception {
		boolean isResyncDone = false;
		Set<String> itemIds = new HashSet<>();
		Set<String> jiraKeys = new HashSet<>();
		Set<String> tfsIds = new HashSet<>();
		// For objective groups, the targets of their non-archived links are appended to
		// objectiveIds, which is the caller's list. For "objective", the request ids are the
		// objectives themselves; for any other type, the list is used as given.
		if("objectiveGroup".equalsIgnoreCase(baseItemType)) {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(baseItemIds));
			query.fields().include("id");
			query.fields().include("title");
			query.fields().include("baseItemLinks");
			List<BaseItem> objectiveGroups = mongoTemplate.find(query, BaseItem.class);
			for(BaseItem objectiveGroup:objectiveGroups) {
				for(BaseItemLink link:objectiveGroup.getBaseItemLinks()) {
					if(PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive())
						objectiveIds.add(link.getBaseItemId());
				}
			}
		}else if("objective".equalsIgnoreCase(baseItemType)) {
			objectiveIds = baseItemIds;
		}
		fetchObjectiveLinkedItems(objectiveIds, objectiveIds, itemIds, jiraKeys, tfsIds);
		// When nothing was collected, no queries are run and false is returned.
		if(!itemIds.isEmpty() || !jiraKeys.isEmpty() || !tfsIds.isEmpty()) {
			// Requires the tenant and a match on either key set. An empty set under $in matches
			// nothing, so only the other set can select items.
			BasicDBObject itemQuery = new BasicDBObject("$and",Arrays.asList(
					new BasicDBObject("tenant", tenant),
					new BasicDBObject("$or", Arrays.asList(
							new BasicDBObject("tfsId", new BasicDBObject("$in", tfsIds)), 
							new BasicDBObject("jiraKey", new BasicDBObject("$in",jiraKeys))
							))
					));
			// Items found directly by id and items found by external key are merged into one id
			// list; an id present in both only repeats inside $in.
			List<ObjectId> objectIds = itemIds.stream().map(id -> new ObjectId(id)).collect(Collectors.toList());
			DBCollection itemCollection = mongoTemplate.getCollection("item");
			DBCursor cursor = itemCollection.find(itemQuery);
			// Only each match's _id is read from the raw cursor.
			while(((Cursor) cursor).hasNext()) {
				DBObject dbObject = ((Cursor) cursor).next();
				ObjectId itemId = (ObjectId)dbObject.get("_id");
				objectIds.add(itemId);
			}
			//Update Items and jira items
			Query query = new Query();
			query.addCriteria(Criteria.where("tenant").is(tenant).and("_id").in(objectIds));
			Update update = new Update();
			update.set("changeRevision", new Date());
			LOGGER.debug("Query for updating items: {} and update parameters are: {}", query, update);
			// The tenant filter is applied again here, so ids taken from linkedItemById cannot
			// reach items of another tenant.
			WriteResult wr = mongoTemplate.updateMulti(query, update, "item");
			if(wr.getN() > 0) 
				isResyncDone = true;
			LOGGER.debug(wr.getN() + " parent items updated in method updateItems()");
			
			//Update Items and jira items of child
			query = new Query();
			// Unlike updateItemAndChild, children must have a parent reference pointing to the
			// item collection as well as a matching id.
			query.addCriteria(Criteria.where("parent.$ref").is("item").and("parent.$id").in(objectIds));
			wr = mongoTemplate.updateMulti(query, update, "item");
			if(wr.getN() > 0) 
				isResyncDone = true;
			LOGGER.debug(wr.getN() + " child items updated in method updateItems()");
		
		}
		return isResyncDone;
	}
}
