package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Persistence helpers that update ALM sync state, workspace access roles and
 * backlog items in bulk.
 */
@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	private final static Logger LOGGER = LoggerFactory
			.getLogger(CustomRepositoryImpl.class);
	
	@Autowired
	private ReleaseTrainServiceImpl releaseTrainService; 
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	
	@Override
	public void updateAlmErrorFlagBulk(List itemIds, boolean almErrorFlag) {
		Query query = new Query();
		query.addCriteria(Criteria.where("id").in(itemIds));
		
		Update update = new Update();
	    update.set("errorInAlmSync", almErrorFlag); 
	    
		mongoTemplate.updateMulti(query, update, Item.class);
		
	}

	/**
	 * Returns access roles granted to the user directly or through any of its groups, limited to
	 * the workspaces the query selects.
	 */
	public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user,
			Query query) {
		List<Object> workSpaceIds = new ArrayList<>();
		// The default selects live workspaces (rowStatus 0) that are not modules, where a missing
		// isModule counts as false.
		if (query == null) {
			query = new Query();
			query.addCriteria(new Criteria().andOperator(
					new Criteria().orOperator(
										Criteria.where("isModule").is(null), 
										Criteria.where("isModule").is(false))
										, 
										Criteria.where("rowStatus")
											.is(0)));
		}
		// Also restricts a query passed in by the caller to _id only.
		query.fields().include("_id");
		List<com.bradevan.safe.persistence.entity.WorkSpace> workspaces = mongoTemplate
				.find(query,
						com.bradevan.safe.persistence.entity.WorkSpace.class);
		for (com.bradevan.safe.persistence.entity.WorkSpace rawitem : workspaces) {
			workSpaceIds.add(new ObjectId(rawitem.getId()));
		}
		Query query2 = new Query();
		Criteria crt = new Criteria().andOperator(
				new Criteria().orOperator(
						Criteria.where("user.$id")
								.is(new ObjectId(user.getId())),
						Criteria.where("group").in(user.getGroups())),
				Criteria.where("workSpace.$id").in(workSpaceIds));
		query2.addCriteria(crt);
		List<WorkSpaceAccessRole> workspaceAccessRoles = mongoTemplate.find(
				query2, WorkSpaceAccessRole.class);
		return workspaceAccessRoles;
	}

	@Override
	public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user) {
		return findWorkspaceAccessRoles(user, null);
	}
	
	/**
	 * Null ids or keys apply no filter on that field. Each key matches either almItemId or almKey.
	 * idsOnly leaves out the three relation maps.
	 */
	public List<BacklogItemVO> findBacklogItemsAlmIds(Collection<ObjectId> ids, Collection<String> keys, 
			String artId, String almId, boolean idsOnly, String tenant)
	{
		
		
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("almAccountId").is(almId));
		
		if (ids != null) {
			query.addCriteria(Criteria.where("_id").in(ids));
		}
		
		if (keys != null) {
			query.addCriteria(new Criteria().orOperator(Criteria.where("almItemId").in(keys), Criteria.where("almKey").in(keys)));
		}
		
		
		query.fields().include("id");
		query.fields().include("almAccountId");
		query.fields().include("almItemId");
		query.fields().include("almKey");
		
		if (!idsOnly) {
			query.fields().include("artRelationMap");
			query.fields().include("parentRelationMap");
			query.fields().include("childRelationMap");
		}
		
		// Reads backlog documents into the lighter BacklogItemVO shape.
		return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));

	}
	
	
	/**
	 * A null step clears syncFlag. Otherwise it holds step, action and a Date.toString time. artId
	 * must be a valid ObjectId hex string, or the ObjectId constructor throws.
	 */
	public void savePartialSyncFlag(String artId, String step, String value)
	{
		Update update = new Update();
		if (step == null) {
			update.set("syncFlag", null);
		}else {
			update.set("syncFlag", new HashMap<String,String>() {{put("step", step); put("action", value); put("time", String.valueOf(new Date()));
				}});
		}
	    
		Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(artId)));
	    mongoTemplate.updateFirst(query, update, WorkSpace.class);
	}
	
	/**
	 * Writes only the ALM identity fields and url of one item, leaving the rest of the document
	 * unchanged.
	 */
	public void savePartialBacklog(BacklogItem backlogItem)
	{
		List<Pair<Query, Update>> queries = new ArrayList<>(); 
		BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
		
		Query query = new Query()
							.addCriteria(new Criteria("id")
							.is(new ObjectId(backlogItem.getId())));
		
		Update update = new Update();
		queries.add(Pair.of(query, update));

		update.set("almItemId", backlogItem.getAlmItemId());
		update.set("almKey", backlogItem.getAlmKey());
		update.set("url", backlogItem.getUrl());
		update.set("almAccountId", backlogItem.getAlmAccountId());
		
		if (bulkOps != null && queries != null && queries.size() > 0)
		{
			bulkOps.updateMulti(queries);
			bulkOps.execute();
		}
		
	}
	
	
	
	/**
	 * Refreshes existing backlog items from ALM data in syncUtils, records their id mappings and
	 * old links in syncUtils, and, only when saveCount is non-null, writes them and pushes
	 * progress. With artIds null, only syncUtils.releaseTrainId (if any) is used for every item.
	 */
	public void savePartialBacklog(Integer direction, Collection<String> artIds, Integer levelIndex, String type, Integer saveCount, 
			Integer total, List<BacklogItemVO> backlogVOs, Collection<String> keys, ResyncParamsVO syncUtils, AlmAccount almAccount)
	{

		boolean multiple = true;
		
		if (artIds == null)
		{
			artIds = new ArrayList<>();
			if (syncUtils.releaseTrainId != null)
			{
				artIds.add(syncUtils.releaseTrainId);
			}
			multiple = false;
		}

		HashMap<String, Object> push = syncUtils.pushData(keys, artIds);
		
		Collection<BacklogItem> savedList = null;

		if (backlogVOs == null)
		{
			backlogVOs = findBacklogItemsAlmIds(null, keys, null, almAccount.getId(), false, almAccount.getTenant());
		}

		List<Pair<Query, Update>> queries = null;
		BulkOperations bulkOps = null ;
		// A null saveCount means nothing is written: the syncUtils maps are still filled, then the
		// method returns before saving or pushing.
		if (saveCount != null)
		{
			queries = new ArrayList<>(); 
			bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
		}
		
		for (BacklogItemVO item : backlogVOs)
		{
			BacklogItem bItem = syncUtils.getBacklogItem(item.getAlmItemId());
			
			if (bItem != null)
			{
				String id = item.getId();
				Update update = null;
				if (queries != null) {
					Query query = new Query()
							.addCriteria(new Criteria("id")
							.is(new ObjectId(id)));

					update = new Update();

					queries.add(Pair.of(query, update));

					update.set("title", bItem.getTitle());
					update.set("storyPoints", bItem.getStoryPoints());
					update.set("fields.AlmSyncError", null);
					update.set("fields.AlmErrorMessage", null);
					
					if (bItem.getFields() != null) {
						if (bItem.getFields().get("DueDate") != null) {
							update.set("fields.DueDate", bItem.getFields().get("DueDate"));
						}
						if (bItem.getFields().get("StartDate") != null) {
							update.set("fields.StartDate", bItem.getFields().get("StartDate"));
						}

						if (bItem.getFields().get("EndDate") != null) {
							update.set("fields.EndDate", bItem.getFields().get("EndDate"));
						}
					}
					
					if (bItem.getAlmFields() != null && syncUtils.fields != null) {
						for(JiraField jiraField : syncUtils.fields) {
							update.set("almFields."+jiraField.getJiraId(), bItem.getAlmFields().get(jiraField.getJiraId()));
						}
					}
					

				}

				Map<String, BaseItemLink> arts = item.getArtRelationMap(); 
				if (multiple && arts != null)
				{
					// Once reassigned here, artIds carries over to later items whose
					// artRelationMap is null.
					if (item.artIds != null)// from process child/Parent  will have artIds
					{
						artIds = item.artIds;
					}else
					{
						artIds = arts.keySet();
					}
				}
				
				for (String artId : artIds)
				{
					List<BaseItemLink> oldPrnt = null, oldChld = null;

					if (item.getParentRelationMap() != null) {
						oldPrnt = item.getParentRelationMap().get(artId);
					}

					if (item.getChildRelationMap() != null) {
						oldChld = item.getChildRelationMap().get(artId);
					}

					if (update != null) {

						if (arts.get(artId) == null) {
							update.set("artRelationMap." + artId, bItem.getArtRelationMap().get(artId));
						}

						// A full resync clears the per-ART parent and child lists so they are
						// rebuilt; a webhook keeps the stored lists, using empty ones where none
						// exist.
						if (!syncUtils.isWebhook) {
							update.set("parentRelationMap." + artId, new ArrayList<>());
							update.set("childRelationMap." + artId, new ArrayList<>());
						} else {
							if (oldPrnt == null) {
								update.set("parentRelationMap." + artId, new ArrayList<>());
							} else {
								update.set("parentRelationMap." + artId, oldPrnt);
							}
							if (oldChld == null) {
								update.set("childRelationMap." + artId,
										new ArrayList<>());
							} else {
								update.set("childRelationMap." + artId, oldChld);
							}
						}
					}

					if (oldPrnt != null) {
						for (BaseItemLink map : oldPrnt) {
							syncUtils.backlogOldParent.get(artId).put(id,
									String.valueOf(map.getBacklogItemId()));
						}
					}

					if (oldChld != null) {
						// Each old child maps to this item as its parent, so the parent map can be
						// bulk updated later.
						for (BaseItemLink map : oldChld) { // for bulk update
							// parent
							// map needed
							String kendisId = String.valueOf(map
									.getBacklogItemId());
							syncUtils.backlogOldParent.get(artId).put(kendisId,
									id);
							// Only a negative direction with no filter id records the upward
							// "_parent_up" link.
							if (direction != null && direction < 0
									&& (!PropertyValidator.isValid(syncUtils.filter) || !PropertyValidator.isValid(syncUtils.filter.getId()))) {
								syncUtils.backlogParentId.get(artId).put(kendisId + "_parent_up", id);
							}
						}
					}
				}

				// Lookups run both ways: ALM id or key to stored id, stored id to ALM id, and
				// stored id plus "_key" to ALM key.
				syncUtils.backlogAlmIds.put(bItem.getAlmItemId(), id);
				syncUtils.backlogAlmIds.put(bItem.getAlmKey(), id);
				syncUtils.backlogAlmIds.put(id, bItem.getAlmItemId());
				syncUtils.backlogAlmIds.put(id+  "_key", bItem.getAlmKey());
				// Re-keys the item under its stored id. Setting isNew to false keeps it out of the
				// save list below, as it is written by the bulk update.
				syncUtils.backlog.remove(bItem.getId());
				syncUtils.backlog.put(id, bItem);
				bItem.setId(id);
				bItem.setIsNew(false);

			}
		}
		
		if (saveCount == null)
		{
			return;
		}
		

		if (bulkOps != null && queries != null && queries.size() > 0)
		{
			bulkOps.updateMulti(queries);
			bulkOps.execute();
			savedList = syncUtils.backlog.values();
			
		}

		savedList = new ArrayList<>();
		
		Set<String> ids = syncUtils.backlog.keySet();
		for (String id : ids)
		{
			BacklogItem bItem = syncUtils.backlog.get(id);
			// Only items whose isNew is null or true are saved as whole documents.
			if (!Boolean.FALSE.equals(bItem.getIsNew()))
			{
				savedList.add(bItem);
			}
		}
		
		if (savedList.size() > 0)
		{
			backlogItemRepository.save(savedList);
		}

		push.put("isJira", true);
		push.put("cid", syncUtils.cid);
		push.put("partialSyncing", "items");
		push.put("item_count_total", total);
		push.put("item_count_saved", saveCount);
		push.put("item_level", levelIndex);
		push.put("item_level_value", levelIndex + "");
		push.put("item_link_type", type);
		
		// Progress is pushed only when a sync id is set.
		if (syncUtils.syncId != null)
		{
			releaseTrainService.pushResyncUpdates("ResyncProgress",syncUtils.syncId, push, true);
		}
		
		

	}
	
	/**
	 * Splits items into those already stored, which get a field-level upsert, and new ones, which
	 * are inserted. Failures are logged and never reach the caller.
	 */
	public void bulkUpdateBacklogItems(List<BacklogItem> itemsToBeSaved) {
		
		// Returns at once when PropertyValidator rejects the list.
		if (!PropertyValidator.isValid(itemsToBeSaved))
		{
			return;
		}
		
		List<Pair<Query, Update>> updateQueries = new ArrayList<>();
		List<BacklogItem> itemsToUpdate = new ArrayList<>();
		
		BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
		
		List<String> itemsToSaveIds = itemsToBeSaved.stream().map(BaseEntity::getId).collect(Collectors.toList());
		List<BacklogItem> itemsBeforeSave = backlogItemRepository.findByIdIn(new ArrayList<>(itemsToSaveIds));
		Set<String> itemsBeforeSaveIds = itemsBeforeSave.stream().map(BaseEntity::getId).collect(Collectors.toSet());
		
		
		Map<Boolean, List<BacklogItem>> partitionedItems = itemsToBeSaved.stream().collect(
		      Collectors.partitioningBy(backlogItem -> itemsBeforeSaveIds.contains(backlogItem.getId())));
		
		List<BacklogItem> itemsToInsert = partitionedItems.get(false);
		itemsToUpdate = partitionedItems.get(true);
		
		try {
			
			itemsToUpdate.forEach(backlogItem -> { 
				String id = backlogItem.getId();
				Query query = new Query()
						.addCriteria(new Criteria("id")
						.is(new ObjectId(id)));
				Update update = getUpdateForBacklogItem(backlogItem);
				updateQueries.add(Pair.of(query, update));		
			});
			
			
			if (bulkOps != null && updateQueries.size() > 0)
			{
				bulkOps.upsert(updateQueries);
				bulkOps.execute();
			}
			
			if (bulkOps != null && itemsToInsert.size()>0) {
				bulkOps.insert(itemsToInsert);
				bulkOps.execute(); 
			}	
			
		}catch (Exception ex) {

			LOGGER.error(StringUtils.getTraceString(ex));

		}
	}

}
