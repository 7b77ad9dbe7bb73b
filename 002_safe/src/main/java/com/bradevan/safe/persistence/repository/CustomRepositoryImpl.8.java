package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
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
import java.util.UUID;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONObject;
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

// Custom MongoDB repository operations: partial sync saving, resync push notifications,
// unlinking backlog items and bulk updates of backlog items.
@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    /**
     * MongoTemplate used to perform database operations.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    /**
     * BacklogItemRepository used to perform database operations.
     */
    @Autowired
    private BacklogItemRepository backlogItemRepository;
    @Autowired
    private RiskRepository riskRepository;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    /**
     * Retrieves the list of workspace access roles associated with the specified user.
     *
     * @param user the user for whom to retrieve the access roles
     * @return a list of WorkSpaceAccessRole objects representing the access roles
     */
    @Override
    public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user) {
        return findWorkspaceAccessRoles(user, null);
    }

    public List<BacklogItemVO> findBacklogItemsAlmIds(Collection ids, Collection<String> keys, String artId, String almId,
            boolean idsOnly, String tenant) throws Exception {
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        if (PropertyValidator.isValid(almId)) {
            query.addCriteria(Criteria.where("almAccountId").is(almId));
        }

        // A null collection adds no id filter, while an empty one matches nothing.
        if (ids != null) {
            query.addCriteria(Criteria.where("_id").in(ids));
        }
        if (keys != null) {
            // A key matches either the ALM item id or the ALM key.
            query.addCriteria(new Criteria().orOperator(Criteria.where("almItemId").in(keys),
                    Criteria.where("almKey").in(keys)));
        }
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        query.fields().include("kendisKey");
        // Relation maps are loaded only when the caller needs more than the id mapping.
        if (!idsOnly) {
            query.fields().include("artRelationMap");
            query.fields().include("parentRelationMap");
            query.fields().include("childRelationMap");
        }
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    private List<BacklogItemVO> findBacklogItemIds(Query query, Collection<String> keys, String tenant) {
        // A passed query is changed in place.
        if (query == null) {
            query = new Query();
        }
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");

        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

    public void savePartialSyncFlag(String artId, String step, String value) {
        Update update = new Update();
        // A null step clears the flag. Otherwise step, action and the current time as text are
        // stored together.
        if (step == null) {
            update.set("syncFlag", null);
        } else {
            update.set("syncFlag", new HashMap<String, String>() {
                {
                    put("step", step);
                    put("action", value);
                    put("time", String.valueOf(new Date()));
                }
            });
        }
        // new ObjectId throws on a string that is not a valid ObjectId. Nothing here catches it.
        Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(artId)));
        mongoTemplate.updateFirst(query, update, WorkSpace.class);
    }

    public void pushResyncUpdates(String progressType, String syncId, Map data, boolean hasPendingPush) {
        try {
            String requestId = null;
            // "abc#r1" gives syncId "abc" and requestId "r1", and any further segments are
            // ignored. A trailing "#" with nothing after it leaves one element, so index 1 throws
            // and the exception is only logged.
            if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                String[] syncIdArray = syncId.split("#");
                syncId = syncIdArray[0];
                requestId = syncIdArray[1];
            }
            String cid = null;
            JSONObject pushJson = new JSONObject();
            JSONObject metaMap = new JSONObject();
            metaMap.put("syncId", syncId);
            metaMap.put("event", progressType);
            pushJson.put("type", "Resync");
            pushJson.put("push", "Self");
            pushJson.put("data", data);
            metaMap.put("releaseTrainId", data.get("releaseTrainId"));
            metaMap.put("isJira", data.get("isJira"));
            cid = (String) data.get("cid");

            pushJson.put("metaMap", metaMap.toString());
            // With a request id, the payload is not pushed. It is stored under a random key, and a
            // PushResponse record points to it.
            if (!PropertyValidator.isValid(requestId)) {
                if (cid == null) {
                    PushSender.sendMsg(pushJson.toString());
                } else {
                    PushSender.sendMsg(cid, pushJson.toString());
                }
            } else {
                PushResponse pr = new PushResponse();
                pr.setRequestId(requestId);
                // The record is marked completed only when no further push is pending for this
                // request.
                pr.setResponseCompleted(!hasPendingPush);
                pr.setFileReferenceKey(UUID.randomUUID().toString());
                // The content is stored first. If that throws, the PushResponse is never saved, so
                // a saved record only ever refers to stored content.
                MongoSyncUtils.storeData(pr.getFileReferenceKey(), pushJson.toString(), mongoConfig);
                pr.setContentType("JSON");
                pushResponseRepository.save(pr);
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception from this method.
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    public void unlinkBacklogItemFromCollection(Collection<ObjectId> oids, String filterId, String artRelationId,
            String almId, String tenant) {
        try {
            Query query = new Query();

            // Items that are not in the list of IDs (and belong to the filter, if one is given)
            // lose their link to the given ART relation.
            query.addCriteria(Criteria.where("_id").nin(oids));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            if (PropertyValidator.isValid(almId)) {
                query.addCriteria(Criteria.where("almAccountId").is(almId));
            }
            if (PropertyValidator.isValid(filterId)) {
                query.addCriteria(Criteria.where("filterIds").in(filterId));
            }

            // The unset has to run before the delete below, because the delete only matches items
            // whose artRelationMap became empty here. Items that still link to another ART keep
            // existing.
            Update update = new Update().unset("artRelationMap." + artRelationId);
            mongoTemplate.updateMulti(query, update, KendisUtils.dbName(BacklogItem.class));

            // "Empty" covers a missing field, null, an empty string and an empty embedded
            // document.
            Criteria empty = new Criteria().orOperator(Criteria.where("artRelationMap").exists(false),
                    Criteria.where("artRelationMap").is(null), Criteria.where("artRelationMap").is(""),
                    Criteria.where("artRelationMap").is(new Document()));

            query = new Query();
            // The same items that are left without any ART relation are deleted.
            query.addCriteria(Criteria.where("_id").nin(oids));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            if (PropertyValidator.isValid(almId)) {
                query.addCriteria(Criteria.where("almAccountId").is(almId));
            }
            if (PropertyValidator.isValid(filterId)) {
                query.addCriteria(Criteria.where("filterIds").in(filterId));
            }
            query.addCriteria(empty);

            // The count comes from a separate query, so the logged number can differ from what
            // remove deletes if data changes in between.
            long deleteCount = mongoTemplate.count(query, BacklogItem.class);
            LOGGER.info(
                    "unlinkBacklogItemFromCollection: deleting {} BacklogItems with empty artRelationMap (filterId={}, artRelationId={}, tenant={})",
                    deleteCount, filterId, artRelationId, tenant);
            mongoTemplate.remove(query, BacklogItem.class);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    public void savePartialBacklog(BacklogItem backlogItem) {
        List<Pair<Query, Update>> queries = new ArrayList<>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

        // The id must be a valid ObjectId string or the constructor throws before anything is
        // written.
        Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(backlogItem.getId())));
        Update update = new Update();
        queries.add(Pair.of(query, update));
        update.set("almItemId", backlogItem.getAlmItemId());
        update.set("almKey", backlogItem.getAlmKey());
        update.set("url", backlogItem.getUrl());
        update.set("almAccountId", backlogItem.getAlmAccountId());
        String compositeAlmId = backlogItem.genCompositeAlmId();
        // Left unset when null, so a stored compositeAlmId is not overwritten.
        if (compositeAlmId != null) {
            update.set("compositeAlmId", compositeAlmId);
        }
        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    public void savePartialRisks(String type, Integer saveCount, Integer total, Collection<String> keys,
            List<Risk> existing, ResyncParamsVO syncUtils, AlmAccount almAccount) throws Exception {
        Collection<String> artIds = new ArrayList<>();
        artIds = new ArrayList<>();
        if (syncUtils.riskRegeisterId != null) {
            artIds.add(syncUtils.riskRegeisterId);
        }
        HashMap<String, Object> push = syncUtils.pushData(keys, artIds);
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        // A null saveCount means only the in-memory sync maps are reconciled. No update, insert or
        // push happens (see 342).
        if (saveCount != null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, Risk.class);
        }
        Collection<Risk> savedList = new ArrayList<>();
        // When no stored risks are passed in, they are loaded by the given Jira keys and the board
        // id.
        if (existing == null) {
            existing = riskRepository.findByJiraAttributes_JiraKeyInAndRiskRegisterId(keys,
                    syncUtils.getBoardId());
        }

        Map<String, Risk> existingRisksMap = new HashMap<>();

        // In read-only mode with a filter, all risks of that filter are preloaded by Jira id.
        // Matched risks are removed at 327, and the rest are reported as deletions at 375.
        if (syncUtils.isReadOnly && PropertyValidator.isValid(syncUtils.filter)
                && PropertyValidator.isValid(syncUtils.filter.getId())) {
            List<Risk> filterRisks = riskRepository.findByJiraAttributes_FilterIdAndRiskRegisterId(
                    syncUtils.filter.getId(), syncUtils.riskRegeisterId);
            if (PropertyValidator.isValid(filterRisks)) {
                for (Risk risk : filterRisks) {
                    if (PropertyValidator.isValid(risk.getJiraAttributes())
                            && PropertyValidator.isValid(risk.getJiraAttributes().getJiraId())) {
                        existingRisksMap.put(risk.getJiraAttributes().getJiraId(), risk);
                    }
                }
            }
        }

        Map<String, String> relation = syncUtils.backlogParentId.get(syncUtils.riskRegeisterId);
        Map<String, String> oldLinks = syncUtils.backlogOldParent.get(syncUtils.riskRegeisterId);
        for (Risk old : existing) {
            String jiraId = old.getJiraAttributes().getJiraId();
            Risk risk = syncUtils.getRisk(jiraId);
            if (risk != null) {
                String id = old.getId();
                Update update = null;
                if (queries != null) {
                    Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
                    update = new Update();
                    queries.add(Pair.of(query, update));
                    // Only non-null values overwrite, so a field missing from the ALM keeps its
                    // stored value. The error flags are always cleared and jiraAttributes always
                    // replaced.
                    if (risk.getRiskTitle() != null) {
                        update.set("riskTitle", risk.getRiskTitle());
                    }
                    if (risk.getRiskDesc() != null) {
                        update.set("riskDesc", risk.getRiskDesc());
                    }
                    if (risk.getMitigationActions() != null) {
                        update.set("mitigationActions", risk.getMitigationActions());
                    }
                    if (risk.getRaisedDate() != null) {
                        update.set("raisedDate", risk.getRaisedDate());
                    }
                    if (risk.getResolutionDate() != null) {
                        update.set("resolutionDate", risk.getResolutionDate());
                    }
                    if (risk.getStatus() != null) {
                        update.set("status", risk.getStatus());
                    }
                    update.set("errorInAlmSync", false);
                    update.set("almErrorMessage", null);
                    update.set("jiraAttributes", risk.getJiraAttributes());
                }

                // The map is filled in both directions: Jira id to stored id and back, Jira key to
                // stored id, and stored id + "_key" to Jira key. Example: id "X", key "R-7" gives
                // "R-7"→"X" and "X_key"→"R-7".
                syncUtils.backlogAlmIds.put(jiraId, id);
                syncUtils.backlogAlmIds.put(id, jiraId);
                syncUtils.backlogAlmIds.put(old.getJiraAttributes().getJiraKey(), id);
                syncUtils.backlogAlmIds.put(id + "_key", old.getJiraAttributes().getJiraKey());
                // The remove uses the risk's previous id, so it must run before setId at 324. The
                // risk is then re-keyed under the stored id and marked not new, which keeps it out
                // of the insert list built later.
                syncUtils.risks.remove(risk.getId());
                syncUtils.risks.put(id, risk);
                risk.setId(id);
                risk.setIsNew(false);

                if (syncUtils.isReadOnly && existingRisksMap.containsKey(jiraId)) {
                    existingRisksMap.remove(jiraId);
                }

                if (!syncUtils.isReadOnly && old.getLinkedItemsById() != null) {
                    Set<String> itemJiraIds = old.getLinkedItemsById().keySet();
                    if (oldLinks != null) {
                        for (String itemJiraId : itemJiraIds) {
                            // Each linked item's Jira id maps to this risk's Jira id. Nothing is
                            // recorded when the register has no old-link map.
                            oldLinks.put(itemJiraId, jiraId);
                        }
                    }
                }
            }
        }

        if (saveCount == null) {
            return;
        }

        // Read-only mode writes nothing to the database. It only records what would be added or
        // deleted.
        if (!syncUtils.isReadOnly) {
            if (bulkOps != null && queries != null && queries.size() > 0) {
                bulkOps.updateMulti(queries);
                bulkOps.execute();
                syncUtils.risks.values();
            }
            Set<String> ids = syncUtils.risks.keySet();
            for (String id : ids) {
                Risk risk = syncUtils.risks.get(id);
                // A null isNew counts as new, so only items explicitly marked false are skipped.
                if (!Boolean.FALSE.equals(risk.getIsNew())) {
                    savedList.add(risk);
                }
            }
            if (savedList.size() > 0) {
                riskRepository.save(savedList);
            }
        } else {
            // In read-only mode new risks are only recorded as added.
            Set<String> ids = syncUtils.risks.keySet();
            for (String id : ids) {
                Risk risk = syncUtils.risks.get(id);
                if (!Boolean.FALSE.equals(risk.getIsNew())) {
                    if (syncUtils.checkedForADD != null) {
                        syncUtils.checkedForADD.put(risk.getJiraAttributes().getJiraId(),
                                risk.toSimpleObject());
                    }
                }
            }

            if (!existingRisksMap.isEmpty()) {
                for (Risk risk : existingRisksMap.values()) {
                    if (syncUtils.checkedForDEL != null) {
                        syncUtils.checkedForDEL.put(risk.getJiraAttributes().getJiraId(),
                                risk.toSimpleObject());
                    }
                }
            }
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "risks");

        push.put("item_count_total", total);
        push.put("item_count_saved", saveCount);
        push.put("item_link_type", type);
        if (syncUtils.syncId != null) {
            // Progress pushes always report more to come, so a stored response stays incomplete.
            pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
        }
    }

    public void savePartialBacklog(Integer direction, Collection<String> artIds, Integer levelIndex, String type,
            Integer saveCount, Integer total, List<BacklogItemVO> backlogVOs, Collection<String> keys,
            ResyncParamsVO syncUtils, AlmAccount almAccount) throws Exception {
        // With artIds given, each item is processed for its own ARTs (artIds or artRelationMap
        // keys). Without them, the single releaseTrainId, or no ART at all, applies to every item.
        boolean multiple = true;
        if (artIds == null) {
            artIds = new ArrayList<>();
            if (syncUtils.releaseTrainId != null) {
                artIds.add(syncUtils.releaseTrainId);
            }
            multiple = false;
        }
        HashMap<String, Object> push = syncUtils.pushData(keys, artIds);
        Collection<BacklogItem> savedList = null;
        if (backlogVOs == null) {
            // Relation maps are loaded (idsOnly false) because the loop below reads them.
            // almAccount must be non-null on this path.
            backlogVOs = findBacklogItemsAlmIds(null, keys, null, almAccount.getId(), false, almAccount.getTenant());
        }
        List<Pair<Query, Update>> queries = null;
        BulkOperations bulkOps = null;
        if (saveCount != null) {
            queries = new ArrayList<>();
            bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);
        }

        for (BacklogItemVO item : backlogVOs) {
            BacklogItem bItem = syncUtils.getBacklogItem(item.getAlmItemId());
            if (bItem != null) {
                String id = item.getId();
                Update update = null;
                if (queries != null) {
                    Query query = new Query().addCriteria(new Criteria("id").is(new ObjectId(id)));
                    update = new Update();
                    queries.add(Pair.of(query, update));
                    // Title and story points are set even when null. Old ALM sync errors are
                    // cleared on every successful match.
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
                        for (JiraField jiraField : syncUtils.fields) {
                            // Every configured field is written, and a value absent from the item
                            // is stored as null.
                            update.set("almFields." + jiraField.getJiraId(),
                                    bItem.getAlmFields().get(jiraField.getJiraId()));
                        }
                    }
                }

                Map<String, BaseItemLink> arts = item.getArtRelationMap();
                if (multiple && arts != null) {
                    if (item.artIds != null) {
                        // artIds is reassigned per item and never reset. When an item has no
                        // artRelationMap, it reuses the ART list of the item before it.
                        artIds = item.artIds;
                    } else {
                        artIds = arts.keySet();
                    }
                }
                for (String artId : artIds) {
                    List<BaseItemLink> oldPrnt = null;
                    List<BaseItemLink> oldChld = null;
                    if (item.getParentRelationMap() != null) {
                        oldPrnt = (List) item.getParentRelationMap().get(artId);
                    }
                    if (item.getChildRelationMap() != null) {
                        oldChld = (List) item.getChildRelationMap().get(artId);
                    }
                    if (update != null) {
                        if (bItem.getArtRelationMap() != null && bItem.getArtRelationMap().get(artId) != null) {
                            update.set("artRelationMap." + artId, bItem.getArtRelationMap().get(artId));
                        }
                        // A non-webhook sync empties the relations of each ART so the sync can
                        // rebuild them. A webhook keeps the stored ones and writes an empty list
                        // only where none exist.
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
                                update.set("childRelationMap." + artId, new ArrayList<>());
                            } else {
                                update.set("childRelationMap." + artId, oldChld);
                            }
                        }
                    }

                    if (oldPrnt != null) {
                        for (BaseItemLink map : oldPrnt) {
                            // backlogOldParent must hold a map for every ART that has old
                            // relations, or this throws. Each old parent is recorded as this
                            // item's id mapped to the parent id.
                            syncUtils.backlogOldParent.get(artId).put(id, String.valueOf(map.getBacklogItemId()));
                        }
                    }
                    if (oldChld != null) {
                        for (BaseItemLink map : oldChld) {
                            String kendisId = String.valueOf(map.getBacklogItemId());
                            // The inverse case: a child's id is mapped to this item's id, so both
                            // directions land in the same map.
                            syncUtils.backlogOldParent.get(artId).put(kendisId, id);
                            if (direction != null && direction < 0) {
                                if (!PropertyValidator.isValid(syncUtils.filter)
                                        || !PropertyValidator.isValid(syncUtils.filter.getId())) {
                                    // Only for upward traversal without a filter. Example: child
                                    // "c1" gives the key "c1_parent_up" mapped to this item's id.
                                    syncUtils.backlogParentId.get(artId).put(kendisId + "_parent_up", id);
                                }
                            }
                        }
                    }
                }
                // The same two-way lookup as for risks, keyed by ALM item id and ALM key.
                syncUtils.backlogAlmIds.put(bItem.getAlmItemId(), id);
                syncUtils.backlogAlmIds.put(bItem.getAlmKey(), id);
                syncUtils.backlogAlmIds.put(id, bItem.getAlmItemId());
                syncUtils.backlogAlmIds.put(id + "_key", bItem.getAlmKey());
                // The remove must run before setId at 515, since it uses the item's previous id.
                // Marking the item not new keeps it out of savedList, so only unmatched items are
                // inserted.
                syncUtils.backlog.remove(bItem.getId());
                syncUtils.backlog.put(id, bItem);
                bItem.setId(id);
                bItem.setIsNew(false);
            }
        }

        if (saveCount == null) {
            return;
        }

        if (bulkOps != null && queries != null && queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
            savedList = syncUtils.backlog.values();
        }
        savedList = new ArrayList<>();
        Set<String> ids = syncUtils.backlog.keySet();
        for (String id : ids) {
            BacklogItem bItem = syncUtils.backlog.get(id);
            if (!Boolean.FALSE.equals(bItem.getIsNew())) {
                savedList.add(bItem);
            }
        }
        if (savedList.size() > 0) {
            backlogItemRepository.save(savedList);
        }

        push.put("isJira", true);
        push.put("cid", syncUtils.cid);
        push.put("partialSyncing", "items");

        push.put("item_count_total", total);
        push.put("item_count_saved", saveCount);
        push.put("item_level", levelIndex);
        // levelIndex is sent both as number and as text. A null levelIndex becomes the text
        // "null".
        push.put("item_level_value", levelIndex + "");
        push.put("item_link_type", type);
        if (syncUtils.syncId != null) {
            pushResyncUpdates("ResyncProgress", syncUtils.syncId, push, true);
        }
    }

    /**
     * Bulk updates backlog items.
     * 
     * @param itemsToBeSaved the list of backlog items to be saved
     */
    public void bulkUpdateBacklogItems(List<BacklogItem> itemsToBeSaved) {

        if (!PropertyValidator.isValid(itemsToBeSaved)) {
            return;
        }

        List<Pair<Query, Update>> upsertQueries = new ArrayList<>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BacklogItem.class);

        try {

            itemsToBeSaved.forEach(backlogItem -> {
                String compositeAlmId = backlogItem.genCompositeAlmId();
                Query query;
                // compositeAlmId takes precedence over the id. Items with neither a compositeAlmId
                // nor a valid ObjectId id are skipped; the return leaves only this lambda call.
                if (compositeAlmId != null) {
                    query = new Query().addCriteria(Criteria.where("compositeAlmId").is(compositeAlmId));
                } else if (backlogItem.getId() != null && ObjectId.isValid(backlogItem.getId())) {
                    query = new Query().addCriteria(Criteria.where("id").is(new ObjectId(backlogItem.getId())));
                } else {
                    return;
                }
                Update update = getUpdateForBacklogItem(backlogItem);

                upsertQueries.add(Pair.of(query, update));
            });

            if (bulkOps != null && upsertQueries.size() > 0) {
                // Upsert inserts a new document when no match exists. The order of the unordered
                // operations is not guaranteed, and one failure does not stop the others.
                bulkOps.upsert(upsertQueries);
                bulkOps.execute();
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
    }

}
