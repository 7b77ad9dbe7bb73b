package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private FieldsRepository fieldsRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;
    
    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private RTItemFetchService itemFetchService;

    /**
     * Calculates completion of the given objectives and key results on a background thread
     * and stores the result for the push response identified by the request id.
     */
     private void calculationForBatchItems(List<BaseItem> okrs, Optional<String> requestId) throws Exception {
            // The calculation runs on a new thread, so this method returns before any result
            // exists. Every outcome ends in a push response saved with responseCompleted true, so
            // a poller keyed by the request id always sees completion. Only the success path sets
            // a file reference key.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> responseData = new HashMap<>();
                    HashMap<String, Double> completionById = new HashMap<>();

                    // Collections to track all entities that need to be fetched
                    Map<String, Set<String>> itemIdsByRt = new HashMap<>(); // RT ID -> Set of item IDs
                    Map<String, List<String>> okrLinkedItemMapByOkrId = new HashMap<>(); // Map to track which KR has which linked items
                    Map<String, String> okrProgressCriteriaById = new HashMap<>(); // Map to track progress criteria for each OKR/KR
                    List<ObjectId> objectiveIdsToFetch = new ArrayList<>(); // IDs of objectives to fetch
                    // This map is shared across all release trains, so a child id returned for two
                    // trains keeps the last one fetched.
                    Map<String, BacklogItem> childItemsById = new HashMap<>(); // Child items collected during batch processing
                    Map<String, Boolean> objectiveEncountered = new HashMap<>(); // Track encountered objectives

                    try {
                        // Step 1: Get progress criteria field once
                        List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();

                        // Step 2: Preprocess all OKRs to collect entities that need fetching
                        for (BaseItem okr : okrs) {
                            // Items of any other type are skipped in both passes. A null item type
                            // throws and ends in the catch branch.
                            if (EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
                                List<String> objLinkedItemIds = new ArrayList<>();

                                // Collect linked backlog items for OKR
                                if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
                                    for (BaseItemLink link : okr.getBaseItemLinks()) {
                                        if (PropertyValidator.isValid(link) && !link.isArchive()) {
                                            if ("backLogItem".equals(link.getLinkType())) {
                                                Set<String> itemIds = itemIdsByRt.computeIfAbsent(
                                                        link.getReleaseTrainId(), k -> new HashSet<>());
                                                itemIds.add(link.getBaseItemId());
                                                objLinkedItemIds.add(link.getBaseItemId());
                                            }
                                        }
                                    }
                                }
                                okrLinkedItemMapByOkrId.put(okr.getId(), objLinkedItemIds);

                                // Process key results
                                if (PropertyValidator.isValid(okr.getBaseItemList())) {
                                    for (BaseItem kr : okr.getBaseItemList()) {
                                        processKrForBatchCalculation(kr, okrProgressCriteriaGroupFields,
                                                okrProgressCriteriaById, okrLinkedItemMapByOkrId,
                                                itemIdsByRt, objectiveIdsToFetch);
                                    }
                                }
                            } else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
                                processKrForBatchCalculation(okr, okrProgressCriteriaGroupFields,
                                        okrProgressCriteriaById, okrLinkedItemMapByOkrId,
                                        itemIdsByRt, objectiveIdsToFetch);
                            }
                        }

                        // Step 3: Fetch ALL required backlog items for all RTs in batch for parent items
                        Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt = new HashMap<>();

                        // One repository query and one child fetch run per release train. Only
                        // rows with status 0 come back, so links to other items are absent from
                        // the map.
                        for (String key : itemIdsByRt.keySet()) {
                            Set<String> itemIds = itemIdsByRt.get(key);

                            // Fetch all backlog items for this RT in one go
                            List<BacklogItem> backlogItems = backlogItemRepository
                                    .findAllByIdInAndRowStatus(new ArrayList<>(itemIds), 0);
                            // ObjectId requires a 24-character hex string. An id in any other form
                            // throws and ends in the catch branch.
                            List<ObjectId> itemObjectIds = backlogItems.stream()
                                    .map(item -> new ObjectId(item.getId()))
                                    .collect(Collectors.toList());
                            // Fetch child backlog items and add them to the child items map
                            List<BacklogItem> childrenBacklogItems = itemFetchService.childBacklogItems(key, itemObjectIds);
                            for (BacklogItem child : childrenBacklogItems) {
                                childItemsById.put(child.getId(), child);
                            }

                            // Collectors.toMap throws if two fetched items share an id. The
                            // exception ends in the catch branch, so no completion data is stored.
                            Map<String, BacklogItem> backlogItemMapById = backlogItems.stream()
                                    .collect(Collectors.toMap(BaseEntity::getId, item -> item));

                            backlogItemsByIdMapForRt.put(key, backlogItemMapById);
                        }

                        // Step 4: Fetch all objectives in one batch
                        Map<String, BaseItem> piObjectivesById = new HashMap<>();
                        // Fills the map passed in, which is read right after.
                        fetchPIObjectives(objectiveIdsToFetch, piObjectivesById);

                        // Key results of the fetched parent objectives add their criteria to the
                        // same map. An entry for a KR id already seen in step 2 is overwritten.
                        for (BaseItem piObj : piObjectivesById.values()) {
                            if (PropertyValidator.isValid(piObj.getBaseItemList())) {
                                for (BaseItem piObjKeyResult : piObj.getBaseItemList()) {
                                    if (PropertyValidator.isValid(piObjKeyResult.getFields())) {
                                        for (Fields groupField : okrProgressCriteriaGroupFields) {
                                            // Only the first field titled "Progress Criteria" is
                                            // used.
                                            if (groupField.getTitle().equals("Progress Criteria")) {
                                                okrProgressCriteriaById.put(piObjKeyResult.getId(),
                                                        (String) piObjKeyResult.getFields().get(groupField.getId()));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Step 5: Process each OKR for completion calculation using pre-fetched data
                        for (BaseItem okr : okrs) {
                            // This pass must come after steps 3 and 4, because the completion
                            // methods read only the maps filled there and fetch nothing else.
                            if (EnumKendis.OBJECTIVE.getCode().equals(okr.getItemType().getTitle())) {
                                Double objCompletion = calculateOkrCompletion(okr, backlogItemsByIdMapForRt,
                                        okrProgressCriteriaGroupFields, okrProgressCriteriaById, completionById,
                                        childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId, 0);
                                // Rounds to two decimals. For example, 66.6667 becomes 6666.67,
                                // rounds to 6667, and divides back to 66.67. A null completion
                                // would throw on unboxing and end in the catch branch.
                                completionById.put(okr.getId(), Math.round(objCompletion * 100.0) / 100.0);
                            } else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(okr.getItemType().getTitle())) {
                                Double krCompletion = calculateKrCompletion(okr, backlogItemsByIdMapForRt,
                                        okrProgressCriteriaGroupFields, okrProgressCriteriaById, completionById,
                                        childItemsById, piObjectivesById, objectiveEncountered, okrLinkedItemMapByOkrId);
                                completionById.put(okr.getId(), Math.round(krCompletion * 100.0) / 100.0);
                            }
                        }
                        ObjectMapper mapper = new ObjectMapper();
                        // Build the response data
                        responseData.put("metaMap", "{}");
                        responseData.put("completionById", completionById);

                        PushResponse pushResponse = new PushResponse();
                        if (requestId.isPresent()) {
                            pushResponse.setRequestId(requestId.get());
                        }
                        pushResponse.setResponseCompleted(true);
                        String fileReferenceKey = UUID.randomUUID().toString();
                        pushResponse.setFileReferenceKey(fileReferenceKey);
                        // Only takes effect because it is set before writeValueAsString.
                        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                        // The JSON is stored under the new key before the push response is saved.
                        // A reader that finds a completed response with a key can therefore load
                        // the data straight away.
                        MongoSyncUtils.storeData(fileReferenceKey,
                                mapper.writeValueAsString(responseData), mongoConfig);
                        pushResponse.setContentType("String");
                        pushResponseRepository.save(pushResponse);

                    } catch (Exception e) {
                        // Log the error
                        LOGGER.error(StringUtils.getTraceString(e));

                        // Save a completed push response without data in case of error
                        responseData = new HashMap<>();
                        PushResponse pushResponse = new PushResponse();
                        if (requestId.isPresent()) {
                            pushResponse.setRequestId(requestId.get());
                        }
                        // The error response has no file reference key or content type, so a
                        // reader can tell it carries no data.
                        pushResponse.setResponseCompleted(true);
                        pushResponseRepository.save(pushResponse);
                    }
                }
            }).start();

    }

    /**
     * Helper method to process a KR during batch calculation
     */
    private void processKrForBatchCalculation(BaseItem kr, List<Fields> okrProgressCriteriaGroupFields,
            Map<String, String> okrProgressCriteriaById, Map<String, List<String>> okrLinkedItemMapByOkrId,
            Map<String, Set<String>> itemIdsByRt, List<ObjectId> objectiveIdsToFetch) throws Exception {

        String progressCriteriaFieldToShow = "";
        List<String> krLinkedItemIds = new ArrayList<>();
        
        // Process progress criteria
        if (PropertyValidator.isValid(kr.getFields())) {
            for (Fields groupField : okrProgressCriteriaGroupFields) {
                if (groupField.getTitle().equals("Progress Criteria")) {
                    // The field value is cast to String, so any other stored type throws a
                    // ClassCastException. If the KR has no value for the field, the result is null
                    // and no links are collected by criteria.
                    progressCriteriaFieldToShow = (String) kr.getFields().get(groupField.getId());
                    okrProgressCriteriaById.put(kr.getId(), progressCriteriaFieldToShow);
                    break;
                }
            }
        }
        
        // Collect linked items and objectives
        if (PropertyValidator.isValid(kr.getBaseItemLinks())) {
            for (BaseItemLink link : kr.getBaseItemLinks()) {
                if (PropertyValidator.isValid(link) && !link.isArchive()) {
                    // Collect linked backlog items for "By Items" progress criteria
                    if (PropertyValidator.isValid(progressCriteriaFieldToShow) && 
                        progressCriteriaFieldToShow.equals("By Items")) {
                        
                        if ("backLogItem".equals(link.getLinkType())) {
                            Set<String> itemIds = itemIdsByRt.computeIfAbsent(
                                    link.getReleaseTrainId(), k -> new HashSet<>());
                            itemIds.add(link.getBaseItemId());
                            krLinkedItemIds.add(link.getBaseItemId());
                        }
                    }
                    // Collect objective IDs for "By Objectives" progress criteria
                    if (PropertyValidator.isValid(progressCriteriaFieldToShow) && 
                        progressCriteriaFieldToShow.equals("By Objectives") &&
                        EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) &&
                        PropertyValidator.isValid(link.getBaseItemId())) {
                        objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));
                    }
                    // A parent-OKR link is collected whatever the progress criteria, so "By
                    // Objectives" KRs reach this point too. The same id can therefore be added to
                    // the list more than once.
                    if (EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) &&
                        PropertyValidator.isValid(link.getBaseItemId())) {
                        objectiveIdsToFetch.add(new ObjectId(link.getBaseItemId()));
                    }
                }
            }
        }
        
        // Track linked items per KR
        if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Items")) {
            okrLinkedItemMapByOkrId.put(kr.getId(), krLinkedItemIds);
        }
    }
    
    /**
     * Get fields for a BaseItem using cache if available
     */
    private List<Fields> getFieldsWithCache(BaseItem item, Map<String, List<Fields>> fieldsCache) throws Exception {
        // Items without fields get a new empty list that is not cached.
        if (item == null || item.getFields() == null || item.getFields().isEmpty()) {
            return new ArrayList<>();
        }
        
        // Use a cache key based on item ID
        String cacheKey = item.getId();
        // The cache is keyed by item id. Items whose id is null are stored under the null key,
        // which HashMap allows, so such items share one entry.
        if (fieldsCache.containsKey(cacheKey)) {
            return fieldsCache.get(cacheKey);
        }
        
        // Not in cache, fetch from repository
        List<Fields> fields = getFields(item);
        fieldsCache.put(cacheKey, fields);
        return fields;
    }

    /**
     * Get fields for a BaseItem from database
     */
    private List<Fields> getFields(BaseItem item) throws Exception {
        List<Fields> fields = new ArrayList<>();
        
        if (item.getFields() != null && !item.getFields().isEmpty()) {
            Set<String> fieldIds = item.getFields().keySet();
            // The keys of the item's fields map are looked up as field ids. A null or empty result
            // falls back to the empty list.
            List<Fields> fetchedFields = fieldsRepository.findAllByIdIn(fieldIds);
            
            if (fetchedFields != null && !fetchedFields.isEmpty()) {
                fields = fetchedFields;
            }
        }
        
        return fields;
    }

    /**
     * Process backlog item links by grouping them by release train
     * Creates one "Linked Items" entity per release train with all item keys combined
     */
    private void processBacklogItemsByReleaseTrain(List<BaseItemLink> backlogItemLinks, 
            BaseItem parentItem, List<HashMap<String, Object>> selectedColumns,
            List<HashMap<String, Object>> items, HashMap<String, Object> completionData, 
            int[] rowCounter, int depth, BaseItem topParent, String sessionId, 
            Map<String, Map<String, Object>> lastComment, 
            Map<String, BacklogItem> backlogItemCache,
            Map<String, List<Fields>> fieldsCache) throws Exception {
        
        // Get tenant from user context
        String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
        
        // Step 1: Gather all unique IDs
        Set<String> allReleaseTrainIds = new HashSet<>();
        Set<String> allBacklogItemIds = new HashSet<>();
        
        for (BaseItemLink link : backlogItemLinks) {
            if (PropertyValidator.isValid(link.getReleaseTrainId())) {
                allReleaseTrainIds.add(link.getReleaseTrainId());
            }
            if (PropertyValidator.isValid(link.getBaseItemId())) {
                allBacklogItemIds.add(link.getBaseItemId());
            }
        }
        
        // Step 2: Preload release train titles
        Map<String, String> releaseTrainTitleMap = getReleaseTrainTitleMap(allReleaseTrainIds);
        
        // Step 3: Batch fetch backlog items
        // First check cache, then batch fetch only missing items
        Map<String, BacklogItem> backlogItemMap = new HashMap<>();
        Set<String> missingBacklogItemIds = new HashSet<>();
        
        for (String backlogItemId : allBacklogItemIds) {
            // The cache may be null. Fetched items are then used for this call only.
            if (backlogItemCache != null && backlogItemCache.containsKey(backlogItemId)) {
                backlogItemMap.put(backlogItemId, backlogItemCache.get(backlogItemId));
            } else {
                missingBacklogItemIds.add(backlogItemId);
            }
        }
        
        // Batch fetch only missing items in batches of 500
        if (!missingBacklogItemIds.isEmpty()) {
            // Splits into queries of at most 500 ids. For example, 1,201 missing ids give three
            // queries of 500, 500 and 201.
            List<List<String>> batches = ListUtils.partition(new ArrayList<>(missingBacklogItemIds), 500);
            for (List<String> batch : batches) {
                List<BacklogItem> fetchedBatch = backlogItemRepository
                    .findExportDataByIdInAndTenant(batch, tenant);
                if (fetchedBatch != null) {
                    for (BacklogItem item : fetchedBatch) {
                        if (item != null && item.getId() != null) {
                            backlogItemMap.put(item.getId(), item);
                            if (backlogItemCache != null) {
                                backlogItemCache.put(item.getId(), item);
                            }
                        }
                    }
                }
            }
        }
        
        // Step 4: Group backlog item links by release train
        Map<String, List<BaseItemLink>> backlogItemsByReleaseTrain = new HashMap<>();
        for (BaseItemLink link : backlogItemLinks) {
            String releaseTrainId = link.getReleaseTrainId();
            // Links without a valid release train id are grouped under "Unknown" and get that
            // title.
            if (!PropertyValidator.isValid(releaseTrainId)) {
                releaseTrainId = "Unknown";
            }
            backlogItemsByReleaseTrain
                .computeIfAbsent(releaseTrainId, k -> new ArrayList<>())
                .add(link);
        }
        
        // Step 5: Create one "Linked Items" entity per release train
        for (Map.Entry<String, List<BaseItemLink>> entry : backlogItemsByReleaseTrain.entrySet()) {
            String releaseTrainId = entry.getKey();
            List<BaseItemLink> linksForReleaseTrain = entry.getValue();
            
            // Get title from preloaded map
            String releaseTrainTitle;
            if ("Unknown".equals(releaseTrainId)) {
                releaseTrainTitle = "Unknown";
            } else {
                // Release trains not found, or found without a valid title, are labelled "Release
                // Train " followed by their id.
                releaseTrainTitle = releaseTrainTitleMap.getOrDefault(releaseTrainId, "Release Train " + releaseTrainId);
            }
            
            // Gather all actual backlog item keys (not keys of the "Linked Items" entity)
            List<String> backlogItemKeys = new ArrayList<>();
            // Links whose item was not fetched or has no key are left out of the list. The row is
            // still emitted, possibly with no keys at all.
            for (BaseItemLink link : linksForReleaseTrain) {
                if (PropertyValidator.isValid(link.getBaseItemId())) {
                    BacklogItem backlogItem = backlogItemMap.get(link.getBaseItemId());
                    if (backlogItem != null) {
                        String key = getBacklogItemKey(backlogItem);
                        if (key != null && !key.trim().isEmpty()) {
                            backlogItemKeys.add(key);
                        }
                    }
                }
            }
            
            // Create a single "Linked Items" BaseItem for this release train
            // Pass parentItem and its fields for tagging linked items with parent KR/OKR and time period
            List<Fields> parentFields = null;
            // Field definitions are loaded only for "KR" parents. Only those parents get
            // time-period tags on the linked-items row.
            if ("KR".equals(parentItem.getType()) && PropertyValidator.isValid(parentItem.getFields())) {
                parentFields = getFieldsWithCache(parentItem, fieldsCache);
            }
            
            BaseItem linkedItemsItem = createLinkedItemsBaseItem(releaseTrainTitle, releaseTrainId, 
                backlogItemKeys, parentItem, parentFields);
            
            HashMap<String, Object> row = new HashMap<>();
            // A fresh random row id is drawn on every call, so row ids differ between runs.
            row.put("rowId", UUID.randomUUID().toString());
            
            // Process field columns using the generic method
            // Pass pre-fetched fields to reuse here
            List<Fields> linkedItemFields = getFieldsWithCache(linkedItemsItem, fieldsCache);
            for (HashMap<String, Object> column : selectedColumns) {
                String columnKey = (String) column.get("key");
            Object value = getFieldValue(linkedItemsItem, parentItem, columnKey, completionData,
                depth, topParent, sessionId, lastComment, new HashMap<>(), linkedItemFields);
                row.put(columnKey, value);
            }
            
            items.add(row);
            // Counts one row per release train group, not one per link. The array lets the caller
            // see the updated count.
            rowCounter[0]++;
        }
    }

    /**
     * Get release train title map for preloading
     */
    private Map<String, String> getReleaseTrainTitleMap(Set<String> releaseTrainIds) throws Exception {
        // No query is made for a null or empty set, and the returned map is immutable.
        if (releaseTrainIds == null || releaseTrainIds.isEmpty()) {
            return Collections.emptyMap();
        }
        
        List<String> idList = new ArrayList<>(releaseTrainIds);
        List<WorkSpace> releaseTrains = workSpaceRepository.findWorkSpaceByIdIn(idList);
        
        Map<String, String> titleMap = new HashMap<>();
        for (WorkSpace releaseTrain : releaseTrains) {
            // Workspaces without a valid title are left out, so the fallback title applies to
            // them.
            if (PropertyValidator.isValid(releaseTrain.getTitle())) {
                titleMap.put(releaseTrain.getId(), releaseTrain.getTitle());
            }
        }
        
        return titleMap;
    }

    /**
     * Get backlog item key from BacklogItem entity, checking the ALM key, the Kendis key
     * and the externalKey field, in that order.
     */
    private String getBacklogItemKey(BacklogItem backlogItem) throws Exception {
        // Try almKey field first
        if (backlogItem.getAlmKey() != null && !backlogItem.getAlmKey().trim().isEmpty()) {
            // The order is ALM key, then Kendis key, then the externalKey entry. Blank checks trim
            // the value, but the value returned is untrimmed.
            return backlogItem.getAlmKey();
        }
        if (backlogItem.getKendisKey() != null && !backlogItem.getKendisKey().trim().isEmpty()) {
            return backlogItem.getKendisKey();
        }

        
        // If both are null or empty, check the externalKey entry in the fields map
        if (backlogItem.getFields() != null) {
            Object externalKey = backlogItem.getFields().get("externalKey");
            if (externalKey != null && !externalKey.toString().trim().isEmpty()) {
                // Non-string values are converted with toString.
                return externalKey.toString();
            }
        }
        
        
        // If still not found, return null (will be filtered out)
        return null;
    }

    /**
     * Create a single "Linked Items" BaseItem with combined IDs for a release train
     * @param releaseTrainTitle The release train title (used as entity title)
     * @param releaseTrainId The release train ID
     * @param backlogItemKeys List of backlog item keys to combine in the fields map
     * @param parentItem The parent KR/OKR item to which these linked items belong
     * @param parentFields Fields of the parent item (for accessing time period)
     */
    private BaseItem createLinkedItemsBaseItem(String releaseTrainTitle, String releaseTrainId, 
            List<String> backlogItemKeys, BaseItem parentItem, List<Fields> parentFields) throws Exception {
        BaseItem linkedItemsItem = new BaseItem();
        linkedItemsItem.setType("Linked Items");
        linkedItemsItem.setTitle(releaseTrainTitle);
        linkedItemsItem.setKey("");
        
        // Combine all backlog item keys as comma-separated string in fields map
        Map<String, Object> fields = new HashMap<>();
        // For example, keys ["A-1", "B-2"] give "A-1, B-2".
        fields.put("linkedItems", String.join(", ", backlogItemKeys));
        
        // Add release train info for reference
        fields.put("releaseTrainId", releaseTrainId);
        fields.put("releaseTrainTitle", releaseTrainTitle);
        
        // Add parent item information
        if (parentItem != null && parentItem.getId() != null) {
            fields.put("parentId", parentItem.getId());
            // Both entries carry the same parent id.
            fields.put("parentItemId", parentItem.getId()); // Explicit field name
            
            // If this is a KR, add its key and time periods to parent info
            if ("KR".equals(parentItem.getType())) {
                if (PropertyValidator.isValid(parentItem.getKey())) {
                    fields.put("parentKrKey", parentItem.getKey());
                }
                
                // Track Time Period of the parent KR for linked items
                if (PropertyValidator.isValid(parentItem.getFields()) && parentFields != null) {
                    // The title match ignores case, and the first matching definition wins.
                    Optional<Fields> timePeriodField = parentFields.stream()
                        .filter(f -> "Time Period".equalsIgnoreCase(f.getTitle()))
                        .findFirst();
                    
                    if (timePeriodField.isPresent()) {
                        Object timePeriodValue = parentItem.getFields().get(timePeriodField.get().getId());
                        // Null values are left out of the fields map.
                        if (timePeriodValue != null) {
                            fields.put("parentKrTimePeriod", timePeriodValue);
                        }
                    }
                    
                    // Also track End Time Period if available
                    Optional<Fields> endTimePeriodField = parentFields.stream()
                        .filter(f -> "End Time Period".equalsIgnoreCase(f.getTitle()))
                        .findFirst();
                    
                    if (endTimePeriodField.isPresent()) {
                        Object endTimePeriodValue = parentItem.getFields().get(endTimePeriodField.get().getId());
                        if (endTimePeriodValue != null) {
                            fields.put("parentKrEndTimePeriod", endTimePeriodValue);
                        }
                    }
                }
            }
        }
        
        linkedItemsItem.setFields(fields);
        
        return linkedItemsItem;
    }

}
