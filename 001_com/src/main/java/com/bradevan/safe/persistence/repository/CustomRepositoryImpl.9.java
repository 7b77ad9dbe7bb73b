package com.bradevan.safe.persistence.repository;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	@Autowired
	private ReleaseTrainServiceImpl releaseTrainService;	
	
	@Autowired
	private PushResponseRepository pushResponseRepository;	

	/**
	 * @param backlogItem used to get field values and build the Update json
	 * @return update json
	 */
	private Update getUpdateForBacklogItem(BacklogItem backlogItem) {
		// Every top-level field is either set or unset, so the stored document mirrors this
		// object. The id is written only when the upsert inserts a new document.
		Update update = new Update();
		update.setOnInsert("id", backlogItem.getId());
		if (backlogItem.getTitle() != null)
			update.set("title", backlogItem.getTitle());
		else
			update.unset("title");
		if (backlogItem.getType() != null)
			update.set("type", backlogItem.getType());
		else
			update.unset("type");

		if (backlogItem.getFieldsTemplate() != null)
			update.set("fieldsTemplate", backlogItem.getFieldsTemplate());
		else
			update.unset("fieldsTemplate");

		if (backlogItem.getDescription() != null)
			update.set("description", backlogItem.getDescription());
		else
			update.unset("description");
		if (backlogItem.getStatus() != null)
			update.set("status", backlogItem.getStatus());
		else
			update.unset("status");
		if (backlogItem.getBaseItemLinks() != null)
			update.set("baseItemLinks", backlogItem.getBaseItemLinks());
		else
			update.unset("baseItemLinks");
		if (backlogItem.getSequence() != null)
			update.set("sequence", backlogItem.getSequence());
		else
			update.unset("sequence");
		if (backlogItem.getKey() != null)
			update.set("key", backlogItem.getKey());
		else
			update.unset("key");

		if (backlogItem.getAlmKey() != null)
			update.set("bvPlan", backlogItem.getBvPlan());
		else
			update.unset("bvPlan");

		if (backlogItem.getAlmKey() != null)
			update.set("bvActual", backlogItem.getBvActual());
		else
			update.unset("bvActual");

		if (backlogItem.getStarred() != null)
			update.set("starred", backlogItem.getStarred());
		else
			update.unset("starred");

		if (backlogItem.getIsDefaultGroup() != null)
			update.set("isDefaultGroup", backlogItem.getIsDefaultGroup());
		else
			update.unset("isDefaultGroup");
		if (backlogItem.getNotifyWatchers() != null)
			update.set("notifyWatchers", backlogItem.getNotifyWatchers());
		else
			update.unset("notifyWatchers");
		if (backlogItem.getItemType() != null)
			update.set("itemType", backlogItem.getItemType());
		else
			update.unset("itemType");
		if (backlogItem.getParent() != null)
			update.set("parent", backlogItem.getParent());
		else
			update.unset("parent");

		if (backlogItem.getLinkedCardWeights() != null)
			update.set("linkedCardWeights", backlogItem.getLinkedCardWeights());
		else
			update.unset("linkedCardWeights");

		if (backlogItem.getCompletionCriteria() != null)
			update.set("completionCriteria", backlogItem.getCompletionCriteria());
		else
			update.unset("completionCriteria");

		if (backlogItem.getImageIcon() != null)
			update.set("imageIcon", backlogItem.getImageIcon());
		else
			update.unset("imageIcon");

		if (backlogItem.getHeaderColor() != null)
			update.set("headerColor", backlogItem.getHeaderColor());
		else
			update.unset("headerColor");

		if (backlogItem.getFetchedBy() != null)
			update.set("fetchedBy", backlogItem.getFetchedBy());
		else
			update.unset("fetchedBy");

		// Map entries are set one key at a time with dot paths, so stored keys not in the map are
		// kept. These two maps are never unset.
		if (PropertyValidator.isValid(backlogItem.getFields()))
			backlogItem.getFields().forEach((k, v) -> {
				update.set("fields." + k, v);
			});
		if (PropertyValidator.isValid(backlogItem.getAlmFields()))
			backlogItem.getAlmFields().forEach((k, v) -> {
				update.set("almFields." + k, v);
			});
		if (backlogItem.getAlmAccountId() != null)
			update.set("almAccountId", backlogItem.getAlmAccountId());
		else
			update.unset("almAccountId");
		if (backlogItem.getAlmItemId() != null)
			update.set("almItemId", backlogItem.getAlmItemId());
		else
			update.unset("almItemId");
		if (backlogItem.getUrl() != null)
			update.set("url", backlogItem.getUrl());
		else
			update.unset("url");
		if (backlogItem.getAlmType() != null)
			update.set("almType", backlogItem.getAlmType());
		else
			update.unset("almType");
		if (backlogItem.getAlmKey() != null)
			update.set("almKey", backlogItem.getAlmKey());
		else
			update.unset("almKey");
		if (backlogItem.getFilterIds() != null)
			update.set("filterIds", backlogItem.getFilterIds());
		else
			update.unset("filterIds");

		if (backlogItem.getKendisKey() != null) {
			update.set("kendisKey", backlogItem.getKendisKey());
		} else
			update.unset("kendisKey");

		if (backlogItem.getStoryPoints() != null)
			update.set("storyPoints", backlogItem.getStoryPoints());
		else
			update.unset("storyPoints");

		if (backlogItem.getBacklogLevel() != null)
			update.set("backlogLevel", backlogItem.getBacklogLevel());
		else
			update.unset("backlogLevel");

		if (backlogItem.getOtherRequirements() != null)
			update.set("otherRequirements", backlogItem.getOtherRequirements());
		else
			update.unset("otherRequirements");

		if (backlogItem.getDirty() != null)
			update.set("dirty", backlogItem.getDirty());
		else
			update.unset("dirty");

		if (backlogItem.getArtRelationMap() != null)
			update.set("artRelationMap", backlogItem.getArtRelationMap());
		else
			update.unset("artRelationMap");

		if (backlogItem.getParentRelationMap() != null)
			update.set("parentRelationMap", backlogItem.getParentRelationMap());
		else
			update.unset("parentRelationMap");

		if (backlogItem.getChildRelationMap() != null)
			update.set("childRelationMap", backlogItem.getChildRelationMap());
		else
			update.unset("childRelationMap");

		if (backlogItem.getBoardRelations() != null)
			update.set("boardRelations", backlogItem.getBoardRelations());
		else
			update.unset("boardRelations");

		if (backlogItem.getBatchRelations() != null)
			update.set("batchRelations", backlogItem.getBatchRelations());
		else
			update.unset("batchRelations");

		if (backlogItem.getObjectiveRelations() != null)
			update.set("objectiveRelations", backlogItem.getObjectiveRelations());
		else
			update.unset("objectiveRelations");

		if (backlogItem.getKeyResultRelations() != null)
			update.set("keyResultRelations", backlogItem.getKeyResultRelations());
		else
			update.unset("keyResultRelations");

		if (backlogItem.getTeamContainerRelations() != null)
			update.set("teamContainerRelations", backlogItem.getTeamContainerRelations());
		else
			update.unset("teamContainerRelations");

		if (backlogItem.getSolutionRelations() != null)
			update.set("solutionRelations", backlogItem.getSolutionRelations());
		else
			update.unset("solutionRelations");

		if (backlogItem.getItemRelations() != null)
			update.set("itemRelations", backlogItem.getItemRelations());
		else
			update.unset("itemRelations");

		if (backlogItem.getAlmErrors() != null)
			update.set("almErrors", backlogItem.getAlmErrors());
		else
			update.unset("almErrors");

		if (backlogItem.getShowError() != null)
			update.set("showError", backlogItem.getShowError());
		else
			update.unset("showError");

		if (backlogItem.getRelations() != null)
			update.set("relations", backlogItem.getRelations());
		else
			update.unset("relations");

		return update;
	}

	public void savePartialParentChildInBacklog(ResyncParamsVO syncUtils, String tenant) {
		try {
			Map<String, String> relations = syncUtils.backlogParentId.get(syncUtils.releaseTrainId);
			Map<String, String> oldLinks = syncUtils.backlogOldParent.get(syncUtils.releaseTrainId);
			// A null or empty map returns before any progress update is pushed.
			if (relations == null) {
				return;
			} else if (relations.isEmpty()) {
				return;
			} 

			HashMap<String, Object> push = new HashMap<>();
			push.put("releaseTrainId", syncUtils.releaseTrainId);
			push.put("isJira", true);
			push.put("cid", syncUtils.cid);
			push.put("partialSyncing", "links");
			
			if (syncUtils.syncId != null) {
				releaseTrainService.pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
			}
			List<ObjectId> ids = new ArrayList<>();

			// Links are stored per release train id, so other trains' entries in these maps stay
			// unchanged.
			String cKey = "childRelationMap." + syncUtils.releaseTrainId;
			Set<String> cIds = new HashSet<>();
			StringBuilder cCases = new StringBuilder();
			Map<String, BacklogItem> cMap = new HashMap<>();

			String pKey = "parentRelationMap." + syncUtils.releaseTrainId;
			Set<String> pIds = new HashSet<>();
			StringBuilder pCases = new StringBuilder();
			Map<String, BacklogItem> pMap = new HashMap<>();

			Set<String> childKeys = relations.keySet();

			// Worked example: with relations {A: P} and backlogAlmIds {A: a1, P: p1}, a1 gets P's
			// link in its parent map and p1 gets A's link in its child map. Then ids = [a1, p1],
			// with one branch in each switch.
			for (String childKey : childKeys) {
				String parentKey = relations.get(childKey);
				String childKendisId = syncUtils.backlogAlmIds.get(childKey);
				String parentKendisId = syncUtils.backlogAlmIds.get(parentKey);
				boolean validRelation = parentKendisId != null && childKendisId != null;
				// Keys ending in "_parent_up" are not ALM keys. The mapped value is used as the
				// parent id directly, and the key minus the suffix is used as the child id.
				if (!validRelation && parentKey != null && childKey.indexOf("_parent_up") > -1) {
					// "_parent_up" keys already carry the ids themselves
					parentKendisId = parentKey;
					childKendisId = childKey.replace("_parent_up", "");
					validRelation = parentKendisId != null && childKendisId != null;
				}

				if (validRelation) {
					if (!pMap.containsKey(childKendisId))
						pMap.put(childKendisId, new BacklogItem());
					if (!cMap.containsKey(parentKendisId))
						cMap.put(parentKendisId, new BacklogItem());
					pMap.get(childKendisId).linkToParent(syncUtils.releaseTrainId, parentKendisId).setTenant(tenant);
					cMap.get(parentKendisId).linkToChild(syncUtils.releaseTrainId, childKendisId).setTenant(tenant);
					pIds.add(parentKendisId);
					cIds.add(childKendisId);
					// When the new parent matches the recorded old parent, the entry is removed
					// from the shared backlogOldParent map. This keeps
					// removePartialParentChildInBacklog from pulling a link that still holds, so
					// this method must run before that one.
					if (oldLinks != null && parentKendisId.equals(oldLinks.get(childKendisId))) {
						oldLinks.remove(childKendisId);
					}
				}
			}

			// ObjectId is written as {"$oid": hex}, extended JSON that BasicDBObject.parse reads
			// back as an ObjectId. Default Gson output would embed the ObjectId's internal fields
			// instead.
			Gson gson = new GsonBuilder().registerTypeAdapter(ObjectId.class, new JsonSerializer<ObjectId>() {
				@Override
				public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
					JsonObject oid = new JsonObject();
					oid.addProperty("$oid", src.toHexString());
					return oid;
				}
			}).create();

			for (String id : cIds) {
				BacklogItem item = pMap.get(id);
				if (item != null && item.getParentRelationMap().containsKey(syncUtils.releaseTrainId)) {
					ids.add(new ObjectId(id));
					if (pCases.length() > 0)
						pCases.append(",");
					// Each branch targets one document by _id and sets the union of the new links
					// with the stored array. $ifNull turns a missing array into [], and $setUnion
					// keeps existing links and drops duplicates, though element order is not kept.
					pCases.append("{case:{$eq:['$_id',ObjectId('").append(id).append("')]},then:")
							.append("{$setUnion:[").append(gson.toJson(item.getParentRelationMap().get(syncUtils.releaseTrainId)))
							.append(",{'$ifNull' : ['$").append(pKey).append("',[]]}]}}");
				}
			}

			for (String id : pIds) {
				BacklogItem item = cMap.get(id);
				if (item != null && item.getChildRelationMap().containsKey(syncUtils.releaseTrainId)) {
					// An item that is both a child and a parent is added twice; $in tolerates the
					// duplicate.
					ids.add(new ObjectId(id));
					if (cCases.length() > 0)
						cCases.append(",");
					cCases.append("{case:{$eq:['$_id',ObjectId('").append(id).append("')]},then:")
							.append("{$setUnion:[").append(gson.toJson(item.getChildRelationMap().get(syncUtils.releaseTrainId))).append(",{'$ifNull' : ['$")
							.append(cKey).append("',[]]}]}}");
				}
			}

			if (cCases.length() > 0 || pCases.length() > 0) {
				StringBuilder json = new StringBuilder();
				json.append("{");
				if (cCases.length() > 0) {
					// The default keeps the current value for documents matched only because they
					// appear in the other switch.
					json.append("'").append(cKey).append("':{$switch:{branches:[").append(cCases.toString())
							.append("],default:'$").append(cKey).append("' } }");
				}
				// A separator is written only if the child part was written, so the object stays
				// valid when just one part exists.
				if (json.length() > 1)
					json.append(",");
				if (pCases.length() > 0) {
					json.append("'").append(pKey).append("':{$switch:{branches:[").append(pCases.toString())
					.append("],default:'$").append(pKey).append("' } }");
				}
				json.append(" }");

				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
				AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
				BasicDBObject in = new BasicDBObject("$in", ids);
				// Only documents belonging to the current ALM account are changed, even if other
				// ids appear in the list.
				DBObject match = new BasicDBObject("$match",
						new BasicDBObject("_id", in).append("almAccountId", syncUtils.almConfigurations.getAlmAccount().getId()));
				DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
				// $merge writes the computed fields back into matching documents and discards any
				// without a match, so this never inserts documents.
				DBObject merge = new BasicDBObject("$merge",
						BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
				List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
				// All writes happen through $merge while the pipeline runs. The cursor returns no
				// documents, so it is closed without reading.
				Cursor db = collection.aggregate(pipeline, ao);
				db.close();
			}
		} catch (Exception e) {
			LOGGER.error("savePartialParentChildInBacklog for art : " + syncUtils.releaseTrainId);
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	public void removePartialParentChildInBacklog(ResyncParamsVO syncUtils) {
		try {
			String artId = syncUtils.releaseTrainId;
			Map<String, String> relations = syncUtils.backlogOldParent.get(artId);
			Map<String, String> saved = syncUtils.backlogParentId.get(artId);
			if (relations == null) {
				return;
			}
			// A missing saved map is treated as empty, so every old relation becomes a candidate
			// for removal.
			if (saved == null)
				saved = new HashMap<>();
			if (relations.size() > 0) {
				List<Pair<Query, Update>> queries = new ArrayList<>();
				// Unordered mode lets the remaining pulls run even if one of them fails.
				BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
				Set<String> ids = relations.keySet();
				String pKey = "parentRelationMap." + artId;
				String cKey = "childRelationMap." + artId;
				for (String id : ids) {
					// A non-hex id throws here. Because the bulk runs only after the loop, nothing
					// from this call is written in that case.
					ObjectId oid = new ObjectId(id);
					ObjectId pid = new ObjectId(relations.get(id));
					String c = syncUtils.backlogAlmIds.get(id);
					String p = syncUtils.backlogAlmIds.get(relations.get(id));
					// The link is kept if the child's new parent, looked up by ALM id, is still
					// the old parent.
					if (c != null && p != null && p.equals(saved.get(c)))
						continue;
					// The same check is repeated using the "_key" entries of backlogAlmIds.
					c = syncUtils.backlogAlmIds.get(id + "_key");
					p = syncUtils.backlogAlmIds.get(relations.get(id) + "_key");
					if (c != null && p != null && p.equals(saved.get(c)))
						continue;

					// Both sides are pulled, the parent from the child and the child from the
					// parent, so the two relation maps stay symmetric.
					queries.add(Pair.of(
							new Query().addCriteria(new Criteria("id").is(oid).and(pKey + ".backlogItemId").is(pid)),
							new Update().pull(pKey, BasicDBObject.parse("{'backlogItemId' : ObjectId('" + pid + "')}}"))));
					queries.add(Pair.of(
							new Query().addCriteria(new Criteria("id").is(pid).and(cKey + ".backlogItemId").is(oid)),
							new Update().pull(cKey, BasicDBObject.parse("{'backlogItemId' : ObjectId('" + id + "')}}"))));
				}
				// The bulk runs only when at least one relation was not skipped.
				if (queries.size() > 0) {
					bulkOps.updateMulti(queries);
					bulkOps.execute();
				}
			}
		} catch (Exception e) {
			LOGGER.error("removePartialParentChildInBacklog for art : " + syncUtils.releaseTrainId);
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Unlike the two methods above, exceptions here propagate to the caller.
	 */
	public void savePartialSatusInBacklog(HashMap<String, Object> push, ResyncParamsVO syncUtils,
			Map<String, Status> statusMap) {
		// With no caller payload, a fresh one is built and tagged as a status sync.
		if (push == null) {
			push = syncUtils.pushData(null, null);
			push.put("partialSyncing", "status");
		}
		push.put("isJira", true);
		push.put("cid", syncUtils.cid);
		if (syncUtils.syncId != null) {
			KendisUtils.pushProgressUpdates("ResyncProgress", syncUtils.syncId, 
					push, pushResponseRepository, true);
		}
		StringBuilder cases = new StringBuilder();
		Set<String> keys = syncUtils.backlogSatuses.keySet();
		List<ObjectId> oids = new ArrayList<>();
		for (String key : keys) {
			// Statuses missing from statusMap are skipped, as are issue ids with no mapped backlog
			// item id.
			if (statusMap != null && statusMap.get(key) != null) {
				Set<String> issueIds = syncUtils.backlogSatuses.get(key);
				if (issueIds != null) {
					for (String id : issueIds) {
						if(!syncUtils.backlogAlmIds.containsKey(id) || syncUtils.backlogAlmIds.get(id) == null)
							continue;
						oids.add(new ObjectId(syncUtils.backlogAlmIds.get(id)));
						if (cases.length() > 0)
							cases.append(",");
						cases.append("{case:{$eq:['$_id',ObjectId('").append(syncUtils.backlogAlmIds.get(id))
								.append("')]},then:ObjectId('").append(statusMap.get(key).getId()).append("')}");

					}
				}
			}
		}
		if (cases.length() > 0) {
			StringBuilder json = new StringBuilder();
			json.append("{");
			// Status is stored as a reference; only its $id changes per document, and the default
			// keeps the current id.
			json.append("'status.$ref':'status',");
			json.append("'status.$id':{$switch:{branches:[").append(cases.toString())
					.append("],default:'$status.$id' } }");
			if(syncUtils.filter != null && syncUtils.filter.getId() != null)
				json.append(",filterIds:{$setUnion:['$filterIds',['").append(syncUtils.filter.getId()).append("']]}");
			json.append(" }");

			DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
			BasicDBObject in = new BasicDBObject("$in", oids);
			DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
			DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
			DBObject merge = new BasicDBObject("$merge",
					BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
			List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
			Cursor db = collection.aggregate(pipeline, ao);
			db.close();
		}
	}
}
