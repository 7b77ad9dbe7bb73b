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
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.BacklogItemVO;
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

    /**
     * Writes only dependencyLinkIds for each item, as one unordered bulk upsert. Upsert means an
     * id with no stored document creates a new document holding just that field. A null or invalid
     * list is a no-op.
     */
    public void bulkUpdateBacklogItemsLinkIds (List<BacklogItem> itemsToUpdate){
      if(!PropertyValidator.isValid(itemsToUpdate)){
        return;
      }

      try{
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        List<Pair<Query, Update>> updateQueries = new ArrayList<>();
        itemsToUpdate.forEach(backlogItem -> {
          String id = backlogItem.getId();
          // An id that is not a 24-hex ObjectId throws here, before anything executes, so the
          // whole batch is dropped by the catch below.
          Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
          Update update = new Update().set("dependencyLinkIds", backlogItem.getDependencyLinkIds());
          updateQueries.add(Pair.of(query,update));
        });
        if(updateQueries.size() > 0){
            // Unordered mode lets the server continue past a failing operation, so one bad
            // document does not stop the rest of the batch.
            bulkOps.upsert(updateQueries);
            bulkOps.execute();
        }
      } catch (Exception ex){
        // Failures are only logged; the caller gets no signal that the links were not written.
        LOGGER.error(StringUtils.getTraceString(ex));
      }
    }

    /**
     * Builds a full replacement-style update. Each null property is unset, so the stored document
     * ends up matching the item. The id is written only when the upsert inserts.
     */
    private Update getUpdateForBacklogItem(BacklogItem backlogItem){
        Update update = new Update();
        update.setOnInsert("id", backlogItem.getId());
        if (backlogItem.getTitle() != null){ update.set("title",backlogItem.getTitle());}else{ update.unset("title");}
        if (backlogItem.getType() != null){ update.set("type",backlogItem.getType());}else{ update.unset("type");}
        if (backlogItem.getFieldsTemplate() != null){ update.set("fieldsTemplate", backlogItem.getFieldsTemplate());}else{ update.unset("fieldsTemplate");}
        if (backlogItem.getDescription() != null){ update.set("description", backlogItem.getDescription());}else{ update.unset("description");}
        if (backlogItem.getStatus() != null){ update.set("status", backlogItem.getStatus());}else{ update.unset("status");}
        if (backlogItem.getBaseItemLinks() != null){ update.set("baseItemLinks", backlogItem.getBaseItemLinks());}else{ update.unset("baseItemLinks");}
        if (backlogItem.getSequence() != null){ update.set("sequence", backlogItem.getSequence());}else{ update.unset("sequence");}
        if (backlogItem.getKey() != null){ update.set("key", backlogItem.getKey());}else{ update.unset("key");}
        if (backlogItem.getAlmKey() != null){ update.set("bvPlan", backlogItem.getBvPlan());}else{ update.unset("bvPlan");}
        if (backlogItem.getAlmKey() != null){ update.set("bvActual", backlogItem.getBvActual());}else{ update.unset("bvActual");}
        if (backlogItem.getStarred() != null){ update.set("starred", backlogItem.getStarred());}else{ update.unset("starred");}
        if (backlogItem.getIsDefaultGroup() != null){ update.set("isDefaultGroup", backlogItem.getIsDefaultGroup());}else{ update.unset("isDefaultGroup");}
        if (backlogItem.getNotifyWatchers() != null){ update.set("notifyWatchers", backlogItem.getNotifyWatchers());}else{ update.unset("notifyWatchers");}
        if (backlogItem.getItemType() != null){ update.set("itemType", backlogItem.getItemType());}else{ update.unset("itemType");}
        if (backlogItem.getParent() != null){ update.set("parent", backlogItem.getParent());}else{ update.unset("parent");}
        if (backlogItem.getLinkedCardWeights() != null){ update.set("linkedCardWeights", backlogItem.getLinkedCardWeights());}else{ update.unset("linkedCardWeights");}
        if (backlogItem.getCompletionCriteria() != null){ update.set("completionCriteria", backlogItem.getCompletionCriteria());}else{ update.unset("completionCriteria");}
        if (backlogItem.getImageIcon() != null){ update.set("imageIcon", backlogItem.getImageIcon());}else{ update.unset("imageIcon");}
        if (backlogItem.getHeaderColor() != null){
            update.set("headerColor", backlogItem.getHeaderColor());
        }else{
            update.unset("headerColor");
        }
        if (backlogItem.getFetchedBy() != null){ update.set("fetchedBy", backlogItem.getFetchedBy());}else{ update.unset("fetchedBy");}
        // fields and almFields are merged key by key through dotted paths. Stored keys the item
        // lacks are kept, and an empty map leaves the stored map untouched. A key containing a dot
        // would become a nested path.
        if (PropertyValidator.isValid(backlogItem.getFields())){
            backlogItem.getFields().forEach((k,v) -> update.set("fields."+k, v));
        }
        if (PropertyValidator.isValid(backlogItem.getAlmFields())){
            backlogItem.getAlmFields().forEach((k,v) -> update.set("almFields."+k, v));
        }
        if (backlogItem.getAlmAccountId() != null){
            update.set("almAccountId", backlogItem.getAlmAccountId());
        } else {
            update.unset("almAccountId");
        }
        if (backlogItem.getAlmItemId() != null){
            update.set("almItemId", backlogItem.getAlmItemId());
        } else {
            update.unset("almItemId");
        }
        if (backlogItem.getUrl() != null){
            update.set("url", backlogItem.getUrl());
        } else {
            update.unset("url");
        }
        if (backlogItem.getAlmType() != null){
            update.set("almType", backlogItem.getAlmType());
        } else {
            update.unset("almType");
        }
        if (backlogItem.getAlmKey() != null){
            update.set("almKey", backlogItem.getAlmKey());
        } else {
            update.unset("almKey");
        }
        String compositeAlmId = backlogItem.genCompositeAlmId();
        // Unlike the other properties, a null composite id leaves the stored value in place.
        if (compositeAlmId != null){ update.set("compositeAlmId", compositeAlmId);}
        if (backlogItem.getFilterIds() != null){ update.set("filterIds", backlogItem.getFilterIds());}else{ update.unset("filterIds");}
        if (backlogItem.getKendisKey() != null){
            update.set("kendisKey", backlogItem.getKendisKey());
        } else {
            update.unset("kendisKey");
        }
        if (backlogItem.getStoryPoints() != null){
            update.set("storyPoints", backlogItem.getStoryPoints());
        } else {
            update.unset("storyPoints");
        }
        if (backlogItem.getBacklogLevel() != null){
            update.set("backlogLevel", backlogItem.getBacklogLevel());
        } else {
            update.unset("backlogLevel");
        }
        if (backlogItem.getOtherRequirements() != null){
            update.set("otherRequirements", backlogItem.getOtherRequirements());
        } else {
            update.unset("otherRequirements");
        }
        if (backlogItem.getDirty() != null){
            update.set("dirty", backlogItem.getDirty());
        } else {
            update.unset("dirty");
        }
        if (backlogItem.getArtRelationMap() != null){
            update.set("artRelationMap", backlogItem.getArtRelationMap());
        } else {
            update.unset("artRelationMap");
        }
        if (backlogItem.getParentRelationMap() != null){
            update.set("parentRelationMap", backlogItem.getParentRelationMap());
        } else {
            update.unset("parentRelationMap");
        }
        if (backlogItem.getChildRelationMap() != null){
            update.set("childRelationMap", backlogItem.getChildRelationMap());
        } else {
            update.unset("childRelationMap");
        }
        if (backlogItem.getBoardRelations() != null) {
            update.set("boardRelations", backlogItem.getBoardRelations());
        } else {
            update.unset("boardRelations");
        }
        if (backlogItem.getBatchRelations() != null) {
            update.set("batchRelations", backlogItem.getBatchRelations());
        } else {
            update.unset("batchRelations");
        }
        if (backlogItem.getObjectiveRelations() != null) {
            update.set("objectiveRelations", backlogItem.getObjectiveRelations());
        } else {
            update.unset("objectiveRelations");
        }
        if (backlogItem.getKeyResultRelations() != null) {
            update.set("keyResultRelations", backlogItem.getKeyResultRelations());
        } else {
            update.unset("keyResultRelations");
        }
        if (backlogItem.getTeamContainerRelations() != null) {
            update.set("teamContainerRelations", backlogItem.getTeamContainerRelations());
        } else {
            update.unset("teamContainerRelations");
        }
        if (backlogItem.getSolutionRelations() != null) {
            update.set("solutionRelations", backlogItem.getSolutionRelations());
        } else {
            update.unset("solutionRelations");
        }
        if (backlogItem.getItemRelations() != null) {
            update.set("itemRelations", backlogItem.getItemRelations());
        } else {
            update.unset("itemRelations");
        }
        if (backlogItem.getAlmErrors() != null) {
            update.set("almErrors", backlogItem.getAlmErrors());
        } else {
            update.unset("almErrors");
        }
        if (backlogItem.getShowError() != null) {
            update.set("showError", backlogItem.getShowError());
        } else {
            update.unset("showError");
        }
        if (backlogItem.getRelations() != null) {
            update.set("relations", backlogItem.getRelations());
        } else {
            update.unset("relations");
        }
        return update;
    }

    /**
     * Rebuilds parentRelationMap and childRelationMap for one release train. It starts from the
     * synced child-to-parent pairs and adds kept or out-of-scope Kendis-side links. Errors are
     * logged, not thrown.
     */
    public void savePartialParentChildInBacklog(ResyncParamsVO syncUtils, String tenant) {
        try {

        Map<String, String> relations = syncUtils.backlogParentId.get(syncUtils.releaseTrainId); // child id : parent id
        Map<String, String> oldLinks = syncUtils.backlogOldParent.get(syncUtils.releaseTrainId); //  childKendisId:currentParentKendisId
        Set<String> parentsWithFetchedChildren = new HashSet<>(); // parent ids with at least one fetched child
        if(PropertyValidator.isValid(relations)){
            for(Map.Entry<String, String> relation: relations.entrySet()){
                // Keys carrying "_parent_up" are Kendis-side rows, not fetched children, so they
                // do not count here.
                if(relation.getKey() != null && relation.getKey().indexOf("_parent_up") == -1){
                    if(relation.getValue() != null){
                        // Parents are recorded as Kendis ids when a mapping exists, otherwise as
                        // the raw value, to match the Kendis-keyed lookup at the authoritative
                        // check.
                        String pKendis = syncUtils.backlogAlmIds.get(relation.getValue());
                        parentsWithFetchedChildren.add(pKendis != null ? pKendis : relation.getValue());
                    }
                }
            }
        }
        Set<String> outOfScopeIds = new HashSet<>();     // KendisId
        if (PropertyValidator.isValid(oldLinks)) {
            // Created so out-of-scope rows can still be added when the sync produced no relations.
            if(relations == null) { relations = new HashMap<>(); }
            Set<ObjectId> endpointIds = new HashSet<>();
            Set<String> ids = oldLinks.keySet();
            for(String child : ids) {
                String parent = oldLinks.get(child);
                if (ObjectId.isValid(child)) { // Checks out-scope links
                    // Only endpoints missing from backlogAlmIds need loading. Mapped ones are
                    // already known to this sync.
                    if (syncUtils.backlogAlmIds.get(child) == null) {
                        endpointIds.add(new ObjectId(child));
                    }
                    if (ObjectId.isValid(parent) &&
                            syncUtils.backlogAlmIds.get(parent) == null) {
                        endpointIds.add(new ObjectId(parent));
                    }
                }
            }
            /**
             * Endpoints of out-of-scope links are taken from backlog to populate
             * corresponding jira ids.
             */
            List<BacklogItemVO> vos = endpointIds.isEmpty()
                    ? null
                    : findLinkEndpointsByIds(endpointIds, tenant);
            if(PropertyValidator.isValid(vos)){
                // backlogAlmIds is filled in both directions: Kendis id to Jira id, Jira id and
                // Jira key back to the Kendis id, and "<kendisId>_key" to the key. Reverse entries
                // never overwrite an existing mapping.
                for(BacklogItemVO vo : vos) {
                    if (syncUtils.backlogAlmIds.get(vo.getId()) == null) {
                        outOfScopeIds.add(vo.getId());
                        if(vo.getAlmItemId() == null){            // Kendis-only item
                            // A Kendis-only item maps to itself. The "jira-backed" tests below
                            // depend on this: an id is Jira-backed only when it maps to a
                            // different value.
                            syncUtils.backlogAlmIds.put(vo.getId(), vo.getId());
                        } else {
                            syncUtils.backlogAlmIds.put(vo.getId(), vo.getAlmItemId());       //Kendis-JiraId
                            if (syncUtils.backlogAlmIds.get(vo.getAlmItemId()) == null){
                                syncUtils.backlogAlmIds.put(vo.getAlmItemId(), vo.getId());    //JiraId-Kendis
                            }
                            if (vo.getAlmKey()!=null){
                                if (syncUtils.backlogAlmIds.get(vo.getAlmKey()) == null){
                                    syncUtils.backlogAlmIds.put(vo.getAlmKey(), vo.getId());    //JiraKey-Kendis
                                }
                                syncUtils.backlogAlmIds.put(vo.getId() + "_key", vo.getAlmKey()); //Kendis-Key
                            }
                        }
                    }
                }
            }
            /**
             * Parent claims map each fetched child jira id to the parent jira ids claimed for it.
             * When the child's current backlog parent is among the claims, the link is kept
             * by adding it to `relations`.
             */
            Map<String, Set<String>> parentClaims = syncUtils.backlogParentClaims == null
                    ? null
                    : syncUtils.backlogParentClaims.get(syncUtils.releaseTrainId);
            if (PropertyValidator.isValid(parentClaims)) {
                for (Map.Entry<String, Set<String>> claim : parentClaims.entrySet()) {
                    String childJiraId = claim.getKey();
                    String childKendisId = syncUtils.backlogAlmIds.get(childJiraId);
                    if (childKendisId == null) continue;
                    // oldLinks is keyed by Kendis id, so the claim's Jira id must be translated
                    // first.
                    String currentParentKendisId = oldLinks.get(childKendisId);
                    if (currentParentKendisId == null) continue;
                    String currentParentJiraId = syncUtils.backlogAlmIds.get(currentParentKendisId);
                    if (currentParentJiraId != null && claim.getValue().contains(currentParentJiraId)) {
                        relations.put(childJiraId, currentParentJiraId);
                    }
                }
            }
            for(String child : ids) {
                String parent = oldLinks.get(child);
                if (ObjectId.isValid(child)) { // out-scope child
                    String jiraId = syncUtils.backlogAlmIds.get(child);
                    // no relation is known yet, and the child or its parent is out of scope
                    if ( relations.get(child) == null && relations.get(child+"parent_up") == null
                            && relations.get(jiraId) == null && relations.get(jiraId+"parent_up") == null
                            && (outOfScopeIds.contains(child)
                            || outOfScopeIds.contains(parent)
                    )
                    )   {
                        String childAlm = syncUtils.backlogAlmIds.get(child);
                        boolean childJiraBacked = childAlm != null && !childAlm.equals(child);
                        String parentJiraId = syncUtils.backlogAlmIds.get(parent);
                        boolean parentJiraBacked = parentJiraId != null && !parentJiraId.equals(parent);
                        // the parent's children are known either from issue links or from a query
                        boolean parentAuthoritative;
                        if (!childJiraBacked || !parentJiraBacked) {
                            parentAuthoritative = false;
                        } else if (syncUtils.childrenAuthoritativeIds != null
                                && syncUtils.childrenAuthoritativeIds.contains(parentJiraId)) {
                            parentAuthoritative = true;
                        } else if (syncUtils.childrenAuthoritativeViaQueryIds != null
                                && syncUtils.childrenAuthoritativeViaQueryIds.contains(parentJiraId)
                                && parentsWithFetchedChildren.contains(parent)) {
                            parentAuthoritative = true;
                        } else {
                            parentAuthoritative = false;
                        }
                        // A row is written when either end is Kendis-only, or when both ends are
                        // Jira-backed, the child itself was loaded as out of scope, and the
                        // parent's children are not authoritative.
                        boolean skipOutscopeRow = parentAuthoritative
                                || (childJiraBacked && parentJiraBacked && !outOfScopeIds.contains(child));
                        if (!skipOutscopeRow) {
                            // The suffix contains "_parent_up", so the write loop recognises the
                            // row, and both suffixes are stripped to recover the child id.
                            relations.put(child+"_kendis_parent_up", parent);   //{childId_kendis_parent_up : parentKendisId}
                        }
                    }
                }
            }
        }

        // With nothing to write, no progress update is sent.
        if (relations == null ) {
            return;
        }

        if(relations.isEmpty()){
            return;
        }

        HashMap<String,Object> push = new HashMap<>();
        push.put("releaseTrainId", syncUtils.releaseTrainId);
        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "links");
        // Progress is reported before the write, so a later failure still leaves "links" as the
        // reported phase.
        if(syncUtils.syncId != null) this.pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);

        // Now update parentRelationMap and childRelationMap
        List<ObjectId> ids = new ArrayList<>();
        String cKey = "childRelationMap."+syncUtils.releaseTrainId;
        Set<String> cIds = new HashSet<>();
        StringBuilder cCases = new StringBuilder();
        Map<String,BacklogItem> cMap = new HashMap<>();
        String pKey = "parentRelationMap."+syncUtils.releaseTrainId;
        Set<String> pIds = new HashSet<>();
        StringBuilder pCases = new StringBuilder();
        Map<String,BacklogItem> pMap = new HashMap<>();

        Set<String> childKeys = relations.keySet();
        for (String childKey : childKeys) {
            // Save two relationships for each item: child->parent (parentRelationMap) and parent->child (childRelationMap)
            String parentKey = relations.get(childKey);
            // Plain keys are Jira ids translated to Kendis ids. Suffixed keys never match a
            // mapping, so they fall through to the branch below.
            String childKendisId = syncUtils.backlogAlmIds.get(childKey);
            String parentKendisId = syncUtils.backlogAlmIds.get(parentKey);
            boolean validRelation = parentKendisId != null && childKendisId != null;
            if (!validRelation && parentKey != null && childKey.indexOf("_parent_up") > -1) {
                //A => B
                parentKendisId = parentKey;     // B
                childKendisId = childKey.replace("_kendis_parent_up", "").replace("_parent_up",""); // A
                // Webhook syncs accept the row without a mapping for the child and without the
                // Jira-backed skip.
                if( (syncUtils.backlogAlmIds.get(childKendisId) != null || syncUtils.isWebhook ) ) {
                    if (!syncUtils.isWebhook) {
                        if (syncUtils.backlogAlmIds.get(childKendisId) != null
                                && !syncUtils.backlogAlmIds.get(childKendisId).equals(childKendisId)){
                            String childAlmId = syncUtils.backlogAlmIds.get(childKendisId);
                            boolean childJiraBacked = childAlmId != null && !childAlmId.equals(childKendisId);
                            String parentAlmId = syncUtils.backlogAlmIds.get(parentKendisId);
                            boolean parentJiraBacked = parentAlmId != null && !parentAlmId.equals(parentKendisId);
                            // skip links where both ends are Jira-backed and the child is not out of scope
                            if (childJiraBacked && parentJiraBacked && !outOfScopeIds.contains(childKendisId)) {
                                continue;
                            }
                        }
                    }
                    // Both ids are non-null at this point, so reaching here always marks the
                    // relation valid.
                    validRelation = parentKendisId != null && childKendisId != null;
                }
            }
            if(validRelation){
                // pMap holds, per child, the parent links to write. cMap holds, per parent, the
                // child links. The items are fresh objects, so duplicates are caught only within
                // this call.
                if(!pMap.containsKey(childKendisId)){
                    pMap.put(childKendisId, new BacklogItem());
                }
                if(!cMap.containsKey(parentKendisId)){
                    cMap.put(parentKendisId, new BacklogItem());
                }
                // For idempotency ignore upsert for duplicate links
                if(!hasRelationLink(pMap.get(childKendisId).getParentRelationMap(), syncUtils.releaseTrainId, parentKendisId)){
                    pMap.get(childKendisId).linkToParent(syncUtils.releaseTrainId,parentKendisId).setTenant(tenant);
                }
                if(!hasRelationLink(cMap.get(parentKendisId).getChildRelationMap(), syncUtils.releaseTrainId, childKendisId)){
                    cMap.get(parentKendisId).linkToChild(syncUtils.releaseTrainId,childKendisId).setTenant(tenant);
                }
                pIds.add(parentKendisId);
                cIds.add(childKendisId);
                /** The current parent link is confirmed, so it is no longer an old link */
                if (oldLinks != null && parentKendisId.equals(oldLinks.get(childKendisId))) {
                    oldLinks.remove(childKendisId);
                }
            }
        }
        // Extended-JSON form lets BasicDBObject.parse read the ids back as real ObjectIds inside
        // the generated expression.
        GsonBuilder builder = new GsonBuilder();

        // Serialize ObjectId as {"$oid": hex}
        builder.registerTypeAdapter(ObjectId.class, new JsonSerializer<ObjectId>() {
            @Override
            public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject oid = new JsonObject();
                oid.addProperty("$oid",src.toHexString());
                return oid;
            }
        });
        Gson gson = builder.create();
        // Children (cIds) carry parent links, so they feed the parentRelationMap cases, and
        // parents feed the childRelationMap cases.
        for(String id: cIds){
            BacklogItem item = pMap.get(id);
            if(item != null){
                if(item.getParentRelationMap().containsKey(syncUtils.releaseTrainId)){
                    // A non-ObjectId id, possible for webhook rows, throws here and the catch
                    // abandons the whole write. An item that is both child and parent is listed
                    // twice, which $in tolerates.
                    ids.add(new ObjectId(id));
                    if(pCases.length() > 0){
                        pCases.append(",");
                    }
                    // The id is inserted as text, which is well-formed only because the ObjectId
                    // constructor above already accepted it as 24 hex digits.
                    pCases.append("{case:{$eq:['$_id',ObjectId('")
                            .append(id)
                            .append("')]},then:")
                            .append(appendMissingLinksExpr(pKey, gson.toJson(item.getParentRelationMap().get(syncUtils.releaseTrainId))))
                            .append("}");
                }
            }
        }
        for(String id: pIds){
            BacklogItem item = cMap.get(id);
            if(item != null){
                if(item.getChildRelationMap().containsKey(syncUtils.releaseTrainId)){
                    ids.add(new ObjectId(id));
                    if(cCases.length() > 0){
                        cCases.append(",");
                    }
                    cCases.append("{case:{$eq:['$_id',ObjectId('")
                            .append(id)
                            .append("')]},then:")
                            .append(appendMissingLinksExpr(cKey, gson.toJson(item.getChildRelationMap().get(syncUtils.releaseTrainId))))
                            .append("}");
                }
            }
        }
        // One $switch per map field. For train "T1" the field is 'childRelationMap.T1'. Each
        // branch matches one _id, and the default keeps the stored value for every other matched
        // document.
        if(cCases.length()>0 || pCases.length()> 0){
            StringBuilder json = new StringBuilder();
            json.append("{");
            if(cCases.length() > 0){
                json.append("'").append(cKey).append("':{$switch:{branches:[").append(cCases.toString()).append("],default:'$").append(cKey).append("' } }");
            }
            if(json.length() > 1){
                json.append(",");
            }
            if(pCases.length() > 0){
                json.append("'").append(pKey).append("':{$switch:{branches:[").append(pCases.toString()).append("],default:'$").append(pKey).append("' } }");
            }
            json.append(" }");
            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(BacklogItem.class));
            AggregationOptions aggOptions = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
            BasicDBObject inIds = new BasicDBObject("$in",ids);
            // Only documents of the current ALM account are touched, even if other ids appear in
            // the list.
            DBObject match = new BasicDBObject("$match",new BasicDBObject("_id",inIds).append("almAccountId",syncUtils.almConfigurations.getAlmAccount().getId()));
            DBObject addFields = new BasicDBObject("$addFields", BasicDBObject.parse(json.toString()));
            // Matched documents get the new fields merged in. whenNotMatched 'discard' means this
            // never creates documents.
            DBObject merge = new BasicDBObject("$merge",BasicDBObject.parse("{into:'backlogItem',whenMatched:'merge',whenNotMatched:'discard'}"));
            List<DBObject> pipeline = Arrays.asList(match, addFields, merge);
            // $merge returns no documents; the cursor is opened only to run the pipeline and is
            // closed at once.
            Cursor cursor = collection.aggregate(pipeline, aggOptions);
            cursor.close();
        }


   }catch(Exception e){
       LOGGER.error("savePartialParentChildInBacklog for art : " + syncUtils.releaseTrainId);
       LOGGER.error(StringUtils.getTraceString(e));
   }
    }

}
