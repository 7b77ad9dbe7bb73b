package com.bradevan.safe.service;
import com.google.gson.internal.LinkedTreeMap;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Fetches backlog items per release train, building the grouping, filtering
 * and sorting aggregation pipelines used for those items.
 */
@Component("RTItemFetchService")
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RTItemFetchServiceImpl implements RTItemFetchService {

	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemFetchServiceImpl.class);
	
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;
	
	// Merges groups whose target document is no longer live into the "no group" bucket. Example:
	// groups A (live), B (archived, items x,y) and no-group (item z) give [A, no-group with items
	// z,x,y and count raised by 2, multiIds [B], excludeGroupIds [A]]. Returns null for other
	// groupBy values, when no group has an id, or on any error.
	private ArrayList<DBObject> handleArchivedGroups(BasicDBList itemsArray, String groupBy) throws Exception{
		HashMap<String,String> validgroupType = new HashMap<String, String>();
		validgroupType.put("Session","");
		validgroupType.put("SolutionBoards","");
		validgroupType.put("Teams","");
		validgroupType.put("Containers","");
		validgroupType.put("Milestones","");
		validgroupType.put("Batches","");
		
		if(validgroupType.get(groupBy) == null) {
			return null;
		}
		try {
			DBObject noGroup = null;
			ArrayList<ObjectId> groupsObjectIds = new ArrayList<ObjectId>();
			ArrayList<String> groupsStringIds = new ArrayList<String>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject _idObj = (DBObject) group.get("_id");
				if(_idObj == null){
					_idObj = new BasicDBObject();
				}
				String _id = String.valueOf(_idObj.get("id"));
				// String.valueOf turns a missing id into "null", so that text means "no group".
				// The id is also cleared in the caller's group object.
				if(_id != null && _id.equals("null")) {
					_idObj.put("id", null);
					_id = null;
				}
				if(_id == null) {
					noGroup = group;
				}else {
					// Ids that parse as ObjectId are queried in that form, and all others as plain
					// strings. The query below matches either form.
					try {
						groupsObjectIds.add(new ObjectId(_id));
					}catch(Exception e) {
						groupsStringIds.add(_id);
					}
				}
			}
			if(!PropertyValidator.isValid(groupsObjectIds) && !PropertyValidator.isValid(groupsStringIds)) {
				return null;
			}
			
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
	    	// Only live groups of the current tenant are returned, so a missing id means the group
	    	// is archived, deleted or belongs elsewhere.
	    	query.addCriteria(Criteria.where("archive").is(false));
	    	query.addCriteria(Criteria.where("tenant").is(tenant));
	    	query.addCriteria(Criteria.where("rowStatus").is(0));
	    	if(PropertyValidator.isValid(groupsObjectIds) && PropertyValidator.isValid(groupsStringIds)) {
	    		query.addCriteria(new Criteria().orOperator(Criteria.where("_id").in(groupsObjectIds),Criteria.where("_id").in(groupsStringIds)) );
	    	}else if(PropertyValidator.isValid(groupsObjectIds)) {
	    		query.addCriteria(Criteria.where("_id").in(groupsObjectIds));
	    	}else if(PropertyValidator.isValid(groupsStringIds)) {
	    		query.addCriteria(Criteria.where("_id").in(groupsStringIds));
	    	}
			// MongoDB returns _id unless excluded, so the map below can key each group by it.
			query.fields().include("id");
			String collectionName ="";
			if(groupBy.equals("Session")) {
				collectionName = "session";
				query.fields().include("title");
			}else if(groupBy.equals("SolutionBoards")) {
				collectionName = "solutionBoard";
				query.fields().include("title");
			}else if(groupBy.equals("Teams")) {
				collectionName = "team";
				query.fields().include("title");
			}else if(groupBy.equals("Containers")) {
				collectionName = "container";
				query.fields().include("title");
			}else if(groupBy.equals("Milestones")) {
				collectionName = "backlogItem";
				query.fields().include("title");
			}else if(groupBy.equals("Batches")) {
				collectionName = "baseItem";
				query.fields().include("title");
			}
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection(collectionName).find(query.getQueryObject());
			dbCursorPrefix = dbCursorPrefix.sort(new BasicDBObject("updatedOn",1));
			
			List<DBObject> allItems = dbCursorPrefix.toArray();
			HashMap<String,DBObject> allItemsMapById = new HashMap<String,DBObject>();
			allItems.forEach((item)->{
				String _id = String.valueOf(item.get("_id"));
				allItemsMapById.put(_id,item);
			});
			// Seeded with the items of the existing no-group bucket and of every group found live,
			// before any merging starts.
			HashMap<String, Boolean> noGroupItemsMapById = new HashMap<String, Boolean>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject _idObj = (DBObject) group.get("_id");
				if(_idObj == null){
					_idObj = new BasicDBObject();
				}
				String _id = String.valueOf(_idObj.get("id"));
				if(_id != null && _id.equals("null")) {
					_id = null;
				}
				
				if(_id == null) {
					if(group.containsKey("groupItems")){
						BasicDBList groupItems = (BasicDBList) group.get("groupItems");
						for(int j=0;j<groupItems.size();j++) {
							DBObject gitem = (DBObject) groupItems.get(j);
							String gitemid  = (String) gitem.get("id");
							noGroupItemsMapById.put(gitemid,true);
						}
					}	
				}else {
					DBObject groupDetail = allItemsMapById.get(_id);
					if(PropertyValidator.isValid(groupDetail)){
						if(group.containsKey("groupItems")){
							BasicDBList groupItems = (BasicDBList) group.get("groupItems");
							for(int j=0;j<groupItems.size();j++) {
								DBObject gitem = (DBObject) groupItems.get(j);					
								String gitemid  = (String) gitem.get("id");
								noGroupItemsMapById.put(gitemid,true);
							}
						}
					}
				}
			}
			ArrayList<DBObject> newGroups = new ArrayList<DBObject>();
			for(int i=0;i<itemsArray.size();i++) {
				DBObject group = (DBObject) itemsArray.get(i);
				DBObject idObj = (DBObject) group.get("_id");
				if(idObj == null){
					idObj = new BasicDBObject();
				}
				String groupId = String.valueOf(idObj.get("id"));
				if(groupId != null && groupId.equals("null")) {
					groupId = null;
				}
				String nogroupId = null;
				if(groupId == null) {
					groupId = "";
				}
				if(noGroup != null) {
					DBObject idObj2 = (DBObject) noGroup.get("_id");
					if(idObj2 == null){
						idObj2 = new BasicDBObject();
					}
					nogroupId = String.valueOf(idObj2.get("id"));
				}
				if(nogroupId != null && nogroupId.equals("null")) {
					nogroupId = null;
				}
				if(nogroupId == null) {
					nogroupId = "";
				}
				// The no-group bucket itself is skipped here and appended last, after the
				// excludeGroupIds are collected.
				if(!groupId.equals(nogroupId)) {
					DBObject groupDetail = allItemsMapById.get(groupId);
					if(groupDetail != null) {
						idObj.put("title", groupDetail.get("title"));
						newGroups.add(group);
					}else {
						if(noGroup == null) {
							noGroup = new BasicDBObject();
							BasicDBObject noGroupIdObj = new BasicDBObject();
							noGroup.put("_id", noGroupIdObj);
						}	
						if(!noGroup.containsKey("groupItems")){
							BasicDBList nogroupItems = new BasicDBList();
							noGroup.put("groupItems",nogroupItems);
						}
						if(!noGroup.containsKey("multiIds")){
							BasicDBList multiIds = new BasicDBList();
							noGroup.put("multiIds",multiIds);
						}
						if(!noGroup.containsKey("count")){
							Integer count = 0;
							noGroup.put("count",count);
						}
						if(group.containsKey("groupItems")){
							BasicDBList groupItems = (BasicDBList) group.get("groupItems");
							for(int j=0;j<groupItems.size();j++) {
								DBObject gitem = (DBObject) groupItems.get(j);
								String gitemid  = (String) gitem.get("id");
								// An item already in the no-group bucket or in a live group is
								// skipped, so an item is never added or counted twice.
								if(noGroupItemsMapById.get(gitemid)==null) {
									noGroupItemsMapById.put(gitemid,true);
									BasicDBList noGroupItems = (BasicDBList) noGroup.get("groupItems");
									noGroupItems.add(gitem);
									Integer noGroupCount = ((Integer)noGroup.get("count"));
									noGroupCount+= 1;
									noGroup.put("count",noGroupCount);
								}
							}
						}			
						// multiIds collects the ids of every group folded into the no-group
						// bucket.
						BasicDBList multiIds = (BasicDBList) noGroup.get("multiIds");
						multiIds.add(groupId);
						noGroup.put("multiIds",multiIds);
					}
				}
			}
			if(noGroup != null) {
				// Lists the ids of the groups that stay separate. It is attached only when a
				// no-group bucket exists.
				BasicDBList excludeGroupIds = new BasicDBList();
				noGroup.put("excludeGroupIds",excludeGroupIds);
				newGroups.forEach((g)->{
					DBObject idObj1 = (DBObject) g.get("_id");
					if(idObj1 == null){
						idObj1 = new BasicDBObject();
					}
					String groupId1 = String.valueOf(idObj1.get("id"));
					if(groupId1 != null) {
						excludeGroupIds.add(groupId1);	
					}
				});
				newGroups.add(noGroup);
			}
			return newGroups;
		}catch(Exception e) {
			LOGGER.error("Error processing handleArchivedGroups()"+ StringUtils.getTraceString(e));
			return null;
		}
	}
	
	// Runs one aggregation per entry of params, keyed by filter id, and returns {"items": [...]}
	// under the same key. On any exception the error is logged and only the filters finished so
	// far are returned.
	@Override
	public Map<String, Object> getBacklogItemsIdsWithLevel(String id, HashMap<String,Object> params) throws Exception {
		Map<String, Object> resultSet = new HashMap<>();
		try {
			for (Map.Entry<String,Object> entry : params.entrySet())  {
				String filterId = entry.getKey();
				Map<String, Object> filterParams =  (Map<String, Object>) entry.getValue();
				Date start = new Date();
				String hierachLevelStr =null;
				if(filterParams.containsKey("hierachLevel")){
					hierachLevelStr = (String)filterParams.get("hierachLevel");
				}
				String sortBy =  artRelation(id)+".sequence";
				String sortOrder = "1";
				if(filterParams.containsKey("sortBy")){
					sortBy = (String)filterParams.get("sortBy");
				}
				if(filterParams.containsKey("sortOrder")){
					sortOrder = (String)filterParams.get("sortOrder");
				}
				Boolean fetchData = false;
				if(filterParams.containsKey("fetchData")){
					fetchData = (Boolean) filterParams.get("fetchData");
				}
				String pageStartStr = null;
				String pageSizeStr = null;
				String boardId = null;
				if(filterParams.containsKey("pageStart")){
					pageStartStr = (String)filterParams.get("pageStart");
				}
				if(filterParams.containsKey("pageSize")){
					pageSizeStr = (String)filterParams.get("pageSize");
				}
				if(filterParams.containsKey("boardId")){
					boardId = (String)filterParams.get("boardId");
				}
				String groupBy = (String) filterParams.get("groupBy");
				Boolean rollupToGroups = (Boolean) filterParams.get("rollupToGroups");
				boolean fetchParents = false;
				if(filterParams.containsKey("fetchParents")){
					fetchParents = (boolean) filterParams.get("fetchParents");
				}
				LinkedTreeMap<String,Object> filter = (LinkedTreeMap<String,Object>)filterParams.get("filter");
			    Map<String, Object> result = new HashMap<>();
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				List<DBObject> pipelines = new ArrayList<>();
				BasicDBObject basicMatch = new BasicDBObject();
				basicMatch.append("tenant", tenant);
				basicMatch.append("rowStatus",0);
				basicMatch.append("archive", false);

				if(hierachLevelStr != null ) {
					// hierachLevel must be an integer string. A non-numeric value ends all
					// remaining filters through the outer catch.
					basicMatch.append(artRelation(id)+".backlogLevel", Integer.parseInt(hierachLevelStr));	
				}
				// An id of null or the text "null" applies no release-train restriction.
				if(id != null && !"null".equals(id)) {
					basicMatch.append(artRelation(id)+".releaseTrainId", id);	
				}

				if(id != null && !"null".equals(id)) {
					// The archive flag is read from the outer params map, so it applies to every
					// filter. True matches relation rowStatus 1, otherwise 0.
					if(params.containsKey("archieve")){
						Boolean archieve = (Boolean) params.get("archieve");
						basicMatch.append(artRelation(id)+".rowStatus", (archieve==true) ? 1 : 0);
					}else {
						basicMatch.append(artRelation(id)+".rowStatus", 0);
					}
				}	
				DBObject basicMatchPipeline = new BasicDBObject("$match", basicMatch);
				pipelines.add(basicMatchPipeline);

				DBObject filtersPipeline = getFilterPipeline(id, filter, pipelines);
				if(filtersPipeline != null) {
					DBObject finalMatchPipeline = new BasicDBObject("$match", filtersPipeline);
					pipelines.add(finalMatchPipeline);
				}
				DBObject projectionPipeline = new BasicDBObject("$project", new BasicDBObject("_id", 1)); 
				// With fetchData every matched item must carry title and almKey, because both are
				// read with toString below.
				if(fetchData) {
					projectionPipeline = new BasicDBObject("$project", BasicDBObject.parse("{\"_id\":1, \"title\": 1, \"fields\": 1, \"almKey\": 1}"));
				}
				pipelines.add(projectionPipeline);
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
				// With disk use off, a stage that exceeds MongoDB's in-memory limit fails instead
				// of spilling to disk.
				AggregationOptions ao = AggregationOptions.builder().allowDiskUse(false).build();
				new HashSet<>();
				Cursor dbCursor = collection.aggregate(pipelines,ao);
				Date end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tQuery Time : "+ (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				start =  new Date();
				ArrayList<BacklogItem> items = new ArrayList<BacklogItem>();
				while(dbCursor.hasNext()) {
					DBObject o = dbCursor.next();
					String ItemId = o.get("_id").toString();
					BacklogItem backlogItem = new BacklogItem();
					backlogItem.setId(ItemId);
					if(fetchData) {
						String title = o.get("title").toString();
						String almKey = o.get("almKey").toString();
						Map<String,Object> fields = (Map<String,Object>)o.get("fields");
						backlogItem.setTitle(title);
						backlogItem.setFields(fields);
						backlogItem.setAlmKey(almKey);
					}
					items.add(backlogItem);
				}
				result.put("items", items);
				end = new Date();
				LOGGER.info("==================================================");
				LOGGER.info("\t\tProcessing Time : "+ (end.getTime() - start.getTime()));
				LOGGER.info("==================================================");
				resultSet.put(filterId, result);
			}
		}catch(Exception e) {
			LOGGER.error("Error processing getBacklogItemsIdsWithLevel()"+ StringUtils.getTraceString(e));
		}
		return resultSet;
	}

	// Mutates and returns the same object. _id becomes a string "id", and the status, which must
	// be a DBRef, is reduced to {id}. The child lists are dropped.
	private DBObject formatItemDbObject(DBObject item) {
		
		item.put("id", String.valueOf(item.get("_id")));
		item.removeField("_id");
		if(item.containsField("status")) {
			DBRef status = (DBRef) item.get("status");
			DBObject st = new BasicDBObject("id", String.valueOf(status.getId())); 
			item.put("status",st);
		}
		if(item.containsField("children")) {
			item.removeField("children");
		}
		if(item.containsField("childrenTree")) {
			item.removeField("childrenTree");
		}
		return item;
	}

	// parentRelationMap is keyed by release train id. Each parent's backlogItemId is replaced by
	// its string form, and parentMap is used as a set of parent ids.
	private void putItemParentInMap(String releaseTrainId, DBObject item, HashMap<String, String> parentMap) {
		if (item.containsKey("parentRelationMap")){
			DBObject parentRelationsMap = (DBObject)item.get("parentRelationMap");
			if(PropertyValidator.isValid(parentRelationsMap) && parentRelationsMap.containsKey(releaseTrainId)){
				BasicDBList parentRelations = (BasicDBList)parentRelationsMap.get(releaseTrainId);            		
				for(int j=0; j< parentRelations.size(); j++){
					DBObject parentRelation = (DBObject) parentRelations.get(j);
					String parentId = (String.valueOf(parentRelation.get("backlogItemId")));
					parentRelation.removeField("backlogItemId");
					parentRelation.put("backlogItemId", parentId);
					parentMap.put(parentId,parentId);
				}
			}
		}
	}
	
	
	// sortOrder is parsed as an integer, 1 for ascending and -1 for descending. A non-numeric
	// value throws NumberFormatException. Each sort appends _id ascending, so equal keys still
	// come back in a stable order.
	private ArrayList<DBObject> getSortFieldsPipeline(String artId, Map<String, Object> params) {
		ArrayList<DBObject> pipelines = new ArrayList<>();
		// Default order is the sequence under the train's relation path, ascending.
		String sortBy = artRelation(artId)+".sequence";
		String sortOrder = "1";
		if(params.containsKey("sortBy")){
			sortBy = (String)params.get("sortBy");
		}
		if(params.containsKey("sortOrder")){
			sortOrder = (String)params.get("sortOrder");
		}

		if(sortBy.equals("title")) {
			// Sorting on a lower-cased copy keeps uppercase titles from sorting before lowercase
			// ones.
			DBObject lowerTitleFields = new BasicDBObject("$addFields",BasicDBObject.parse("{\"lowerTitle\": { \"$toLower\" : \"$title\" } }"));
			pipelines.add(lowerTitleFields);
			DBObject sort = new BasicDBObject("$sort", 
					new BasicDBObject()
					.append("lowerTitle", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sort);
		}else if(sortBy.equals("statusTitle")) {
			// status is a DBRef, so the join uses its $id. The first matching title is lower-cased
			// and stored in statusTitle.
			DBObject statusPipeline1 = new BasicDBObject("$lookup",new BasicDBObject()
					.append("from", "status")
					.append("localField", "status.$id")
					.append("foreignField", "_id")
					.append("as", "statusTitle")
			);
			pipelines.add(statusPipeline1);

			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ \"statusTitle\" : { \"$toLower\" : { \"$arrayElemAt\" : [\"$statusTitle.title\", 0] } } }"));
			pipelines.add(statusPipeline2);
			DBObject sort = new BasicDBObject("$sort", 
					new BasicDBObject()
					.append("statusTitle", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sort);
		}else if(sortBy.equals("childCount")) {
			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ childCount: { $size: \"$childrenStatuses\" } }"));
			pipelines.add(statusPipeline2);
		}else if(sortBy.equals("totalEstimate")) {
			DBObject statusPipeline2 = new BasicDBObject("$addFields",BasicDBObject.parse("{ \"totalEstimate\" : { \"$add\" : [ \"$childStoryPoints\", \"$storyPoints\" ] }, }"));
			pipelines.add(statusPipeline2);
		}else if(sortBy.equals("date")) {
			// Both dates use the same direction. EndDate only orders items with equal StartDate.
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.StartDate", Integer.parseInt(sortOrder))
					.append("fields.EndDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("startDate")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.StartDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("endDate")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.EndDate", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else if(sortBy.equals("itemType")) {
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append("fields.itemType", Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}else{
			DBObject sortPipeline = new BasicDBObject("$sort",new BasicDBObject()
					.append(sortBy, Integer.parseInt(sortOrder))
					.append("_id", 1));
			pipelines.add(sortPipeline);
		}
		return pipelines;	
	}
		
}
