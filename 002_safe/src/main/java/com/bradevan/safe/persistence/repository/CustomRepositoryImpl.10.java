package com.bradevan.safe.persistence.repository;
import com.google.gson.Gson;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
    private PushResponseRepository pushResponseRepository;

    /**
     * Returns true only when the art's list holds a non-null link whose backlogItemId, as text,
     * equals targetBacklogId. A null map, an unknown art or an empty list gives false.
     * targetBacklogId must be non-null once a link with an id is found, because equals is called
     * on it.
     */
    private boolean hasRelationLink(Map<String, List<BaseItemLink>> relationMap, String artId, String targetBacklogId) {
        List<BaseItemLink> links = relationMap == null ? null : relationMap.get(artId);
        if (links != null) {
            for (BaseItemLink link : links) {
                // String.valueOf compares ObjectId and String ids by their text form.
                if (link != null && link.getBacklogItemId() != null
                        && targetBacklogId.equals(String.valueOf(link.getBacklogItemId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a JSON expression that keeps the links currently stored in {@code field} and
     * appends every incoming link whose backlogItemId is not already stored.
     *
     * @param field        the MongoDB field being updated (e.g. {@code parentRelationMap.<artId>})
     * @param newLinksJson a valid JSON-array literal of the incoming links
     * @return a JSON expression producing the merged link list
     */
    private String appendMissingLinksExpr(String field, String newLinksJson) {
        // A missing field is treated as an empty list.
        String existing = "{'$ifNull':['$" + field + "',[]]}";
        // Both the concatenation and the membership test use the $ifNull form, so a missing field
        // behaves as []. Incoming links are checked only against stored ones, not against each
        // other. With stored [A] and incoming [A,B], the result is [A,B]; an incoming [B,B] would
        // add B twice.
        return "{$concatArrays:[" + existing
                + ",{$filter:{input:" + newLinksJson + ",as:'n',"
                + "cond:{$not:[{$in:['$$n.backlogItemId',{$map:{input:" + existing
                + ",as:'e',in:'$$e.backlogItemId'}}]}]}}}]}";
    }

    /**
     * Results are limited to the tenant, and only id, almAccountId, almItemId and almKey are
     * loaded; other fields of the VO stay at their defaults. An empty ids collection matches
     * nothing.
     */
    private List<BacklogItemVO> findLinkEndpointsByIds(Collection<ObjectId> ids, String tenant) {
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").in(ids));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    @SuppressWarnings("unchecked")
    public void savePartialParentChildInRisk(String riskRegeisterId, ResyncParamsVO syncUtils, String tenant) {
        try {

            // Get current BacklogParent data
            Map<String, String> relations = syncUtils.backlogParentId.get(riskRegeisterId);
            // Get Old BacklogParent
            Map<String, String> relationsOld = syncUtils.backlogOldParent.get(riskRegeisterId);

            Map<String, List<String>> reversed = new HashMap<>();
            for (Map.Entry<String, String> e : relations.entrySet()) {
                reversed.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                // An unchanged child-to-parent pair is removed from the shared old-parent map. If
                // removePartialParentChildInRisk runs afterwards, it then unsets only links that
                // changed or disappeared.
                if (relationsOld != null && relationsOld.get(e.getKey()) != null
                        && relationsOld.get(e.getKey()).equals(e.getValue())) {
                    relationsOld.remove(e.getKey());
                }
            }
            HashMap<String, Object> push = new HashMap<>();

            push.put("releaseTrainId", riskRegeisterId);
            push.put("isJira", true);
            push.put("cid", syncUtils.cid);
            push.put("partialSyncing", "links");
            if (syncUtils.syncId != null) {
                // A progress update is pushed only when there is a syncId.
                pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
            }
            List<ObjectId> ids = new ArrayList<>();
            
            String pKey = "jiraAttributes.jiraLinkedItems";

            StringBuilder pCases = new StringBuilder();
            Set<String> parentJiraIds = reversed.keySet();

            Gson gson = new Gson();

            // A parent with no entry in backlogAlmIds is skipped, so nothing is written for its
            // children.
            for (String jiraId : parentJiraIds) {
                String parentKendisId = syncUtils.backlogAlmIds.get(jiraId);
                if (parentKendisId != null) {
                    ids.add(new ObjectId(parentKendisId));
                    if (pCases.length() > 0)
                        pCases.append(",");
                    // Each branch replaces jiraLinkedItems on that risk with the full child id
                    // list. For example, parent X with children a and b gives then:["a","b"];
                    // nothing is appended.
                    pCases.append("{case:{$eq:['$_id',ObjectId('").append(parentKendisId).append("')]},then:")
                            .append(gson.toJson(reversed.get(jiraId))).append("}");
                }
            }

            if (pCases.length() > 0) {
                StringBuilder json = new StringBuilder("{");
                if (json.length() > 1)
                    json.append(",");
                if (pCases.length() > 0)
                    json.append("'").append(pKey).append("':{$switch:{branches:[").append(pCases.toString())
                            .append("],default:'$").append(pKey).append("' } }");
                json.append(" }");
                DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Risk.class));
                // $match limits the run to the parent ids, $addFields computes the new value, and
                // $merge writes it back into 'risk'. whenMatched:'merge' keeps all other fields.
                // whenNotMatched:'discard' never creates documents.
                AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
                BasicDBObject in = new BasicDBObject("$in", ids);
                DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
                DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
                DBObject merge = new BasicDBObject("$merge",
                        BasicDBObject.parse("{into:'risk',whenMatched:'merge',whenNotMatched:'discard'}"));
                List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
                // Execute the aggregation
                Cursor db =  collection.aggregate(pipeline, ao);
                // The write is done by $merge during the aggregate call, and the cursor returns no
                // documents, so it is closed at once.
                db.close();
            }
            
            

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * Each old child-to-parent pair of the current art is removed on both sides unless the link
     * still exists in the new parent data. With no old map the method returns. With no new map
     * every old link is removed.
     */
    public void removePartialParentChildInBacklog(ResyncParamsVO syncUtils) {
        try {
            String artId = syncUtils.releaseTrainId;
            // Get Old BacklogParent
            Map<String, String> relations = syncUtils.backlogOldParent.get(artId);
            Map<String, String> saved = syncUtils.backlogParentId.get(artId);
            if (relations == null)  return;
            if (saved == null) saved = new HashMap<>();
            if (relations.size() > 0) {
            	
                List<Pair<Query, Update>> queries = new ArrayList<>();
                // UNORDERED lets the remaining updates run when one fails; the order of execution
                // is not guaranteed.
                BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

                Set<String> ids = relations.keySet();
                ObjectId oid;
                ObjectId pid;
                String c, p;
                String pKey = "parentRelationMap." + artId;
                String cKey = "childRelationMap." + artId;
                for (String id : ids) {
                	oid = new ObjectId(id);
                	pid = new ObjectId(relations.get(id));
                	c = syncUtils.backlogAlmIds.get(id);
                	p = syncUtils.backlogAlmIds.get(relations.get(id));
                	// backlogAlmIds maps Kendis ids to ALM ids, and saved maps child ALM id to
                	// parent ALM id. The second check repeats the match through the "_key" entries
                	// for links recorded by ALM key.
                	if (c!= null && p != null && p.equals(saved.get(c))) continue; // link still exist
                	c = syncUtils.backlogAlmIds.get(id+"_key");
                	p = syncUtils.backlogAlmIds.get(relations.get(id)+"_key");
                	if (c!= null && p != null && p.equals(saved.get(c))) continue; // link still exist
                	
                	// remove the ones that doesn't exist anymore
                	queries.add(Pair.of(new Query()
                			.addCriteria(new Criteria("id").is(oid).and(pKey+".backlogItemId").is(pid)),
                              new Update().pull(pKey,  BasicDBObject.parse("{'backlogItemId' : ObjectId('"+pid+"')}}"))));
                	
                	queries.add(Pair.of(new Query()
                			.addCriteria(new Criteria("id").is(pid).and(cKey+".backlogItemId").is(oid)),
                              new Update().pull(cKey,  BasicDBObject.parse("{'backlogItemId' : ObjectId('"+id+"')}}"))));
                	
                }
                // The driver rejects a bulk write with no operations, so execute runs only when
                // something was queued.
                if (queries.size() > 0) {
                    bulkOps.updateMulti(queries);
                    bulkOps.execute();
                }
            }
        } catch (Exception e) {
            LOGGER.error("removePartialParentChildInBacklog for art : " +syncUtils.releaseTrainId);
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * Old pairs are grouped by parent ALM id, and linkedItemsById.<child id> is unset on the
     * parent risk. Parents without a Kendis id are skipped.
     */
    public void removePartialParentChildInRisk(ResyncParamsVO syncUtils) {
        try {
            String artId = syncUtils.riskRegeisterId;
            // Get Old BacklogParent
            Map<String, String> relations = syncUtils.backlogOldParent.get(artId);
            if (relations == null)
                return;
            if (relations.size() > 0) {
                Map<String, List<String>> reversedOld = new HashMap<>();
                for (Map.Entry<String, String> e : relations.entrySet()) {
                    reversedOld.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                }
                List<Pair<Query, Update>> queries = new ArrayList<>();
                BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, Risk.class);

                Set<String> ids = reversedOld.keySet();

                ObjectId oid;

                for (String jiraId : ids) {
                    String parentKendisId = syncUtils.backlogAlmIds.get(jiraId);
                    if (parentKendisId != null && PropertyValidator.isValid(reversedOld.get(jiraId))) {
                        oid = new ObjectId(parentKendisId);

                        List<String> linkedIds = reversedOld.get(jiraId);
                        if (PropertyValidator.isValid(linkedIds)) {
                            Update update = new Update();
                            for (String id : linkedIds) {
                                update.unset("linkedItemsById." + id);
                            }
                            queries.add(Pair.of(new Query().addCriteria(Criteria.where("_id").is(oid)), update));
                        }
                    }
                }
                if (queries.size() > 0) {
                    bulkOps.updateMulti(queries);
                    bulkOps.execute();
                }
            }
        } catch (Exception e) {
            LOGGER.error("removePartialParentChildInBacklog for art : " +syncUtils.riskRegeisterId);
            LOGGER.error(StringUtils.getTraceString(e));

        }

    }

    /**
     * A null push is built fresh from pushData and tagged "status". Statuses missing from
     * statusMap are skipped, and so are items whose Kendis id is not a valid ObjectId.
     */
    public void savePartialSatusInBacklog(HashMap<String, Object> push, ResyncParamsVO syncUtils, Map<String, Status> statusMap,
            Class<?> clazz) {
        if (push == null) {
            push = syncUtils.pushData(null, null);
            push.put("partialSyncing", "status");
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);

        if (syncUtils.syncId != null) {
            KendisUtils.pushProgressUpdates("ResyncProgress", syncUtils.syncId, push,
                    pushResponseRepository, true);
        }
        StringBuilder cases = new StringBuilder();
        Set<String> keys = syncUtils.backlogSatuses.keySet();
        List<ObjectId> oids = new ArrayList<ObjectId>();
        for (String key : keys) {
            if (statusMap == null || statusMap.get(key) == null)
                continue;
            Set<String> issueIds = syncUtils.backlogSatuses.get(key);
            if (issueIds != null) {
                for (String id : issueIds) {
                    if (syncUtils.backlogAlmIds.containsKey(id)) {
                        String oid = syncUtils.backlogAlmIds.get(id);
                        String sid = statusMap.get(key).getId();
                        if (oid == null || sid == null || !ObjectId.isValid(oid))
                            continue;
                        // Only a valid ObjectId string is wrapped as ObjectId('...'). Any other
                        // status id goes into the expression unchanged.
                        if (ObjectId.isValid(sid))
                            sid = "ObjectId('" + sid + "')";
                        oids.add(new ObjectId(oid));
                        if (cases.length() > 0)
                            cases.append(",");
                        cases.append("{case:{$eq:['$_id',ObjectId('").append(oid).append("')]},then:").append(sid)
                                .append("}");
                    }
                }
            }
        }
        if (cases.length() > 0) {
            StringBuilder json = new StringBuilder("{");
            // $ref and $id are set together so that status keeps its DBRef shape. Unmatched ids
            // keep their current $id.
            json.append("'status.$ref':'status',");
            json.append("'status.$id':{$switch:{branches:[").append(cases.toString())
                    .append("],default:'$status.$id' } }");
            if (syncUtils.filter != null && syncUtils.filter.getId() != null)
            {
                // $setUnion adds the filter id without duplicating it.
                json.append(",filterIds:{$setUnion:['$filterIds',['").append(syncUtils.filter.getId()).append("']]}");
            }
            json.append(" }");
            // The $merge target is the source collection, so documents are updated in place.
            String name  = KendisUtils.dbName(clazz);
            DBCollection collection = mongoTemplate.getCollection(name);
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject in = new BasicDBObject("$in", oids);
            DBObject match = new BasicDBObject("$match", new BasicDBObject("_id", in));
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            DBObject merge = new BasicDBObject("$merge",
                    BasicDBObject.parse("{into:'"+name+"',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            // Execute the aggregation
            Cursor db =  collection.aggregate(pipeline, ao);
            db.close();
        }
    }

	/**
	 * For each valid item, boardRelations, teamContainerRelations and solutionRelations are
	 * overwritten with the item's values. Gson renders a null collection as null, which clears
	 * that field.
	 */
	public void savePartialPiLinksInBacklog(ResyncParamsVO syncUtils, Collection<String> almItemIds, 
			Map<String, BacklogItem> backlog) {
		if (syncUtils != null && syncUtils.syncId != null) {
			HashMap<String, Object> push = new HashMap<>();
			push.put("releaseTrainId", syncUtils.releaseTrainId);
			push.put("isJira", true);
			push.put("cid", syncUtils.cid);
			push.put("partialSyncing", "piLinks");
			pushResyncUpdates("ResyncProgress", syncUtils.syncId, 
	                push, true);
		}
		StringBuilder tcCases = new StringBuilder();
        StringBuilder bCases = new StringBuilder();
        StringBuilder sCases = new StringBuilder();
        List<ObjectId> ids = new ArrayList<ObjectId>();
        Gson gson = new Gson();
        for (String key : almItemIds) {
        	BacklogItem item = backlog.get(key);
            if (item != null && item.getId() != null && ObjectId.isValid(item.getId())) {
            	ids.add(new ObjectId(item.getId()));
            	if (bCases.length()>0) bCases.append(",");
            	bCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getBoardRelations())).append("}");
            	if (tcCases.length()>0) tcCases.append(",");
            	tcCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getTeamContainerRelations())).append("}");
            	if (sCases.length()>0) sCases.append(",");
            	sCases.append("{case:{$eq:['$_id',ObjectId('").append(item.getId()).append("')]},then:")
                .append(gson.toJson(item.getSolutionRelations())).append("}");
            }	
		}
        // All three builders receive a case for the same items, so they are either all empty or
        // all filled. That keeps the comma checks below producing valid JSON.
        if (bCases.length()+tcCases.length()+sCases.length() > 0) {
            StringBuilder json = new StringBuilder("{");
            if (bCases.length()>0) {
            	json.append("'boardRelations':{$switch:{branches:[").append(bCases.toString())
                .append("],default:'$boardRelations' } }");
            }
            if (json.length() > 1)
                json.append(",");
            if (tcCases.length() > 0)
                json.append("'teamContainerRelations':{$switch:{branches:[").append(tcCases.toString())
                .append("],default:'$teamContainerRelations' } }");
            if (json.length() > 1)
                json.append(",");
            if (sCases.length() > 0)
                json.append("'solutionRelations':{$switch:{branches:[").append(sCases.toString())
                .append("],default:'$solutionRelations' } }");
            json.append(" }");
            
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject in = new BasicDBObject("$in", ids);
            in = new BasicDBObject("_id", in);
            // With configurations present, only documents of that ALM account are updated.
            // getAlmAccount() must then be non-null.
            if (syncUtils != null && syncUtils.almConfigurations != null) 
            	in.append("almAccountId", syncUtils.almConfigurations.getAlmAccount().getId());
            DBObject match = new BasicDBObject("$match", in);
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            DBObject merge = new BasicDBObject("$merge",
            		BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            Cursor db =  collection.aggregate(pipeline, ao);
            db.close();
        }
        
	
	}

    /**
     * With specificParents null ("remove"), each art relation gets rowStatus 1 when archive is
     * true, else 0, and archive is optionally set; all parent links are dropped. Otherwise
     * ("unlinks"), only links to the given parents are dropped and no rowStatus is written.
     * archive must be non-null in the first mode because it is unboxed.
     */
    public void onJiraRemoveIssue(Boolean archive, String cid, Set<String> backLogItemJiraIds, Set<String> specificParents, AlmAccount alm) throws Exception {

        ResyncParamsVO syncUtils = new ResyncParamsVO();
        syncUtils.almConfigurations = new AlmConfigurations(alm);
        syncUtils.syncId = null;
        syncUtils.cid = cid;
        syncUtils.releaseTrainId = "isJira";
        syncUtils.backlogAlmIds = new HashMap<>();
        syncUtils.backlogParentId = new HashMap<>();
        syncUtils.backlogOldParent = new HashMap<>();
        Set<String> artIds = new HashSet<>();
        Set<String> itemKeys = new HashSet<>();
        List<BacklogItem> items = new ArrayList<>();
        Map<String, String> jiraKeys = new HashMap<>();
        Map<String, String> idbyJIRAId = new HashMap<>();
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        String id, almKey;
        String jiraParent;
        if (specificParents == null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        }
        else if (specificParents != null) {
            // idbyJIRAId is keyed by Kendis id, matching the Kendis backlogItemId read from each
            // link below.
            List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, specificParents, null, alm.getId(), true, alm.getTenant());
            for (BacklogItemVO vo : backlogVOs) {
            	idbyJIRAId.put(vo.getId(), vo.getAlmItemId());
            }
        }
        List<BacklogItemVO> backlogVOs = findBacklogItemsAlmIds(null, backLogItemJiraIds, null, alm.getId(), false, alm.getTenant());
        for (BacklogItemVO vo : backlogVOs) {
            id = vo.getId();
            almKey = vo.getAlmKey();
            itemKeys.add(almKey);
            Query query = null;
            if (queries != null) 
            	query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));

            Map<String, BaseItemLink> arts = vo.getArtRelationMap();
            if (arts != null) {
                for (String artId : arts.keySet()) {
                	// Only arts listed in artRelationMap get an old-parent map here. The puts
                	// below expect every art in parentRelationMap to have one.
                	if (syncUtils.backlogOldParent.get(artId) == null) syncUtils.backlogOldParent.put(artId,new HashMap<>());
                	artIds.add(artId);
                	if (query != null) {
                		Update update = new Update();
                		// One Query per item is shared, but each art gets its own Update and its
                		// own queued pair.
                		queries.add(Pair.of(query, update));
	                	update.set("artRelationMap." + artId + ".rowStatus", archive?1:0);
	                    if (archive) update.set("archive", archive);
                	}

                }
            }
            

            Map<String, List<BaseItemLink>> oldPrnt = vo.getParentRelationMap();
            if (oldPrnt != null) {
                Set<String> keys = oldPrnt.keySet();

                for (String artId : keys) {

                    List<BaseItemLink> links = oldPrnt.get(artId);
                    for (BaseItemLink link : links) {
                    	jiraParent = String.valueOf(link.getBacklogItemId());
                        if (specificParents == null) {
	                    	syncUtils.backlogOldParent.get(artId).put(id,jiraParent);
                        }
                        else if (idbyJIRAId.get(jiraParent) != null) {
                        	syncUtils.backlogOldParent.get(artId).put(id,jiraParent);
                        }
                    }
                }

            }
        }


        HashMap<String, Object> responseMap = syncUtils.pushData(itemKeys, artIds);

        List<BacklogItem> parents = null;
        if (specificParents == null) {
        	responseMap.put("partialSyncing", "remove");
        } else if (specificParents != null) {
        	responseMap.put("partialSyncing", "unlinks");
        }
 
        // Remove relations per art
        for (String artId : artIds) {
            // removePartialParentChildInBacklog reads the art from releaseTrainId. backlogParentId
            // is empty here, so every recorded old link is removed.
            syncUtils.releaseTrainId = artId;
            removePartialParentChildInBacklog(syncUtils);

        }

        // Relation pulls run first, then the rowStatus and archive updates. In "unlinks" mode
        // bulkOps is null and this is skipped.
        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
        responseMap.put("isJira", true);
        responseMap.put("cid", syncUtils.cid);

    }
    
    /**
     * Returns states with the given sequence and archive equal to false; only the id of each is
     * filled. Documents lacking an archive field do not match. The try block always closes the
     * cursor.
     */
    public List<State> findBySequence(int sequence) {

		List<State> states = new LinkedList<>();

		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("sequence",sequence).append("archive", Boolean.FALSE));
		BasicDBObject projectionStage = new BasicDBObject("$project", new BasicDBObject("_id", 1));

		List<DBObject> pipeline = Arrays.asList(matchStage, projectionStage);

		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(State.class));
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		try (Cursor cursor = collection.aggregate(pipeline, aggregationOptions)) {
			while (cursor.hasNext()) {
				State state = new State();
				state.setId(DBUtils.getIdFromDBObject((BasicDBObject) cursor.next()));
				states.add(state);
			}
		}
		return states;

	}
}
