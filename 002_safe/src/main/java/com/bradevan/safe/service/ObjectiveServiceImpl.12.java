package com.bradevan.safe.service;

import com.bradevan.safe.dto.BVCurrentValuesRequestDTO;
import com.bradevan.safe.dto.BVCurrentValuesResponseDTO;
import com.bradevan.safe.dto.BVImportRequestDTO;
import com.bradevan.safe.dto.BVImportResponseDTO;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl customRepositoryImpl;

    @Override
    public BVImportResponseDTO importBVValues(BVImportRequestDTO request) throws Exception {
        BVImportResponseDTO response = new BVImportResponseDTO();

        if (request == null || !PropertyValidator.isValid(request.getSessionId())) {
            response.setSuccess(false);
            response.setMessage("Session Board ID is required");
            return response;
        }

        if (request.getRows() == null || request.getRows().isEmpty()) {
            response.setSuccess(false);
            response.setMessage("No rows provided for import");
            return response;
        }

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        String sessionId = request.getSessionId();
        List<Map<String, Object>> rows = request.getRows();

        // Rows without a usable key are discarded here. The import fails only when none remain.
        Map<String, Map<String, Object>> rowMapByKey = extractRowMapByKey(rows);
        if (rowMapByKey.isEmpty()) {
            response.setSuccess(false);
            response.setMessage("No valid item IDs found in import data");
            return response;
        }

        // Collect the statuses of the objective and key result workflows, by ID and by title
        Map<String, Status> objectiveStatusMapById = new HashMap<>();
        Map<String, Status> objectiveStatusMapByTitle = new HashMap<>();
        Map<String, Status> okrStatusMapById = new HashMap<>();
        Map<String, Status> okrStatusMapByTitle = new HashMap<>();
        populateAllWorkflowStatuses(sessionId, objectiveStatusMapById, objectiveStatusMapByTitle, okrStatusMapById,
                okrStatusMapByTitle);

        // Fetch the items that belong to the session
        List<BaseItem> itemsToUpdate = fetchTargetItemsFromDB(rowMapByKey.keySet(), tenant, sessionId);

        // Reached also when keys exist for the tenant but none are linked to this session.
        if (itemsToUpdate == null || itemsToUpdate.isEmpty()) {
            response.setSuccess(false);
            response.setMessage("No items found matching the session board and IDs");
            return response;
        }

        // Parse rows and execute bulk update directly on already fetched items
        int processedCount = processAndExecuteBulkUpdates(itemsToUpdate, rowMapByKey, objectiveStatusMapById,
                objectiveStatusMapByTitle, okrStatusMapById, okrStatusMapByTitle);

        response.setSuccess(true);
        response.setMessage("Successfully updated " + processedCount + " items");
        response.setProcessedRows(processedCount);
        return response;
    }

    @Override
    public BVCurrentValuesResponseDTO getBVCurrentValues(BVCurrentValuesRequestDTO request) throws Exception {

        BVCurrentValuesResponseDTO response = new BVCurrentValuesResponseDTO();
        if (request == null || request.getItemKeys() == null || request.getItemKeys().isEmpty()) {
            response.setSuccess(false);
            response.setMessage("Item keys are required");
            return response;
        }

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<BaseItem> items = baseItemRepository.findByKeyInAndTenant(new ArrayList<>(request.getItemKeys()), tenant);
        HashMap<String, Object> data = new HashMap<>();
        if (items != null) {
            for (BaseItem item : items) {
                if (item == null || item.getKey() == null)
                    continue;

                HashMap<String, Object> itemData = new HashMap<>();
                // A missing BV value is reported as 0.0, so callers cannot tell an unset value
                // from zero.
                itemData.put("bvPlan", item.getBvPlan() != null ? item.getBvPlan().doubleValue() : 0.0);
                itemData.put("bvActual", item.getBvActual() != null ? item.getBvActual().doubleValue() : 0.0);

                if (item.getStatus() != null) {
                    HashMap<String, Object> statusData = new HashMap<>();
                    statusData.put("id", item.getStatus().getId());
                    statusData.put("title", item.getStatus().getTitle() != null ? item.getStatus().getTitle() : "");
                    itemData.put("status", statusData);
                } else {
                    // The status entry is always present, set to null explicitly when the item has
                    // none.
                    itemData.put("status", null);
                }

                // Requested keys with no matching item are simply absent from the result map.
                data.put(item.getKey(), itemData);
            }
        }

        response.setSuccess(true);
        response.setData(data);
        return response;
    }

    private Map<String, Map<String, Object>> extractRowMapByKey(List<Map<String, Object>> rows) throws Exception {
        Map<String, Map<String, Object>> rowMapByKey = new HashMap<>();

        for (Map<String, Object> row : rows) {
            Object itemIdObj = row.get("Item ID");
            Object objKeyObj = row.get("Objective Key");

            String itemKey = null;
            // "Item ID" wins over "Objective Key" when both are present. Keys are matched exactly
            // against stored item keys, so "kr-5" will not find "KR-5".
            if (itemIdObj != null) {
                itemKey = String.valueOf(itemIdObj).trim();
            } else if (objKeyObj != null) {
                itemKey = String.valueOf(objKeyObj).trim();
            }

            // When two rows share a key, the later row replaces the earlier one, so only the last
            // row per item is applied. Rows whose key is blank after trimming are dropped.
            if (PropertyValidator.isValid(itemKey)) {
                rowMapByKey.put(itemKey, row);
            }
        }
        return rowMapByKey;
    }

    private void populateAllWorkflowStatuses(String sessionId, Map<String, Status> objById,
            Map<String, Status> objByTitle, Map<String, Status> okrById, Map<String, Status> okrByTitle)
            throws Exception {
        // A missing session throws instead of returning a failure response like the other
        // validation paths.
        Session session = sessionRepository.findWorkflowIdsById(sessionId);
        if (session == null) {
            throw new Exception("Session not found for ID: " + sessionId);
        }

        String okrWfId = session.getObjectiveKrWorkFlowId();
        String objWfId = session.getObjectiveWorkFlowId();

        // Both workflows are loaded up front because each row's item type decides which status set
        // applies.
        WorkFlow okr = customRepositoryImpl.findLinkedWorkFlow(okrWfId, WorkFlow.WorkFlowType.KR.name(), null);
        WorkFlow obj = customRepositoryImpl.findLinkedWorkFlow(objWfId, WorkFlow.WorkFlowType.Objective.name(), null);

        populateStatusMaps(statusRepository.findIdAndTitleByWorkFlow(obj), objById, objByTitle);
        populateStatusMaps(statusRepository.findIdAndTitleByWorkFlow(okr), okrById, okrByTitle);
    }

    private void populateStatusMaps(List<Status> statuses, Map<String, Status> mapById, Map<String, Status> mapByTitle)
            throws Exception {
        if (statuses == null)
            return;
        // Statuses without an id are skipped entirely, so they can be matched neither by id nor by
        // title.
        for (Status s : statuses) {
            if (s != null && s.getId() != null) {
                mapById.put(s.getId(), s);
                if (s.getTitle() != null) {
                    // Titles are lowercased so lookup ignores case. When two statuses share a
                    // title, the one listed later wins.
                    mapByTitle.put(s.getTitle().toLowerCase(), s);
                }
            }
        }
    }

    /**
     * Fetches items by their keys and tenant, ensuring they belong to the given
     * session.
     * 
     * @param itemKeys  The set of item keys (e.g. "OBJ-1", "KR-302") to fetch.
     * @param tenant    The tenant identifier.
     * @param sessionId The session board ID to verify item ownership.
     * @return A list of matching {@link BaseItem} entities.
     */
    private List<BaseItem> fetchTargetItemsFromDB(Set<String> itemKeys, String tenant, String sessionId)
            throws Exception {
        if (itemKeys == null || itemKeys.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> keyList = new ArrayList<>(itemKeys);

        List<BaseItem> items = baseItemRepository.findByKeyInAndTenant(keyList, tenant);

        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> itemIds = items.stream()
                .map(BaseEntity::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (itemIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<BaseItemLink> validLinks = baseItemLinkRepository.findByBaseItemIdInAndSessionId(itemIds, sessionId);

        if (validLinks == null || validLinks.isEmpty()) {
            return new ArrayList<>();
        }

        Set<String> validBaseItemIds = new HashSet<>();
        for (BaseItemLink link : validLinks) {
            String baseItemId = link.getBaseItemId();
            if (baseItemId != null) {
                validBaseItemIds.add(baseItemId);
            }
        }

        List<BaseItem> filteredItems = new ArrayList<>();
        // Only items linked to this session survive. Items found by key under the tenant but
        // belonging to another session are silently excluded.
        for (BaseItem item : items) {
            if (item.getId() != null && validBaseItemIds.contains(item.getId())) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    private int processAndExecuteBulkUpdates(List<BaseItem> items, Map<String, Map<String, Object>> rowMapByKey,
            Map<String, Status> objById, Map<String, Status> objByTitle, Map<String, Status> okrById,
            Map<String, Status> okrByTitle) throws Exception {
        // Unordered mode lets the server apply the queued updates in any order. Each update
        // targets a different _id, so order does not matter. Any exception thrown while building
        // updates leaves the method before execute, so a single bad cell writes nothing for the
        // whole import.
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BaseItem.class);
        int processedCount = 0;

        for (BaseItem item : items) {
            Map<String, Object> row = rowMapByKey.get(item.getKey());
            if (row == null)
                continue;

            Update update = buildUpdateOperationForGivenItem(item, row, objById, objByTitle, okrById, okrByTitle);
            if (update != null) {
                // Item ids must be valid ObjectId hex strings; any other id makes this constructor
                // throw and aborts the import.
                Query itemQuery = new Query(Criteria.where("_id").is(new ObjectId(item.getId())));
                bulkOps.updateOne(itemQuery, update);
                processedCount++;
            }
        }

        // Execute is skipped when nothing was queued, so no empty batch is sent. processedCount
        // counts queued updates, not documents the server actually modified.
        if (processedCount > 0) {
            bulkOps.execute();
        }
        return processedCount;
    }

    private Update buildUpdateOperationForGivenItem(BaseItem item, Map<String, Object> row, Map<String, Status> objById,
            Map<String, Status> objByTitle, Map<String, Status> okrById, Map<String, Status> okrByTitle)
            throws Exception {
        Update update = new Update();
        boolean hasUpdate = false;
        String itemKey = item.getKey();

        if (row.get("BV Plan") != null) {
            update.set("bvPlan", parseBVValue(row.get("BV Plan"), "BV Plan", itemKey));
            hasUpdate = true;
        }

        if (row.get("BV Actual") != null) {
            update.set("bvActual", parseBVValue(row.get("BV Actual"), "BV Actual", itemKey));
            hasUpdate = true;
        }

        // Status Update - Strictly check for valid status match
        Object statusObj = row.get("Status");
        if (statusObj != null && PropertyValidator.isValid(String.valueOf(statusObj).trim())) {
            Status statusToSet = resolveTargetStatus(item, String.valueOf(statusObj).trim(), objById, objByTitle,
                    okrById, okrByTitle);
            if (statusToSet != null && statusToSet.getId() != null) {
                // The whole Status object is embedded, carrying only the fields the id-and-title
                // query loaded.
                update.set("status", statusToSet);
                hasUpdate = true;
            } else {
                LOGGER.debug("Status text '" + statusObj + "' is invalid for item " + itemKey
                        + ". Preserving existing status.");
            }
        }

        // Null means the row had no applicable cell, so the item is neither queued nor counted.
        return hasUpdate ? update : null;
    }

    private Status resolveTargetStatus(BaseItem item, String statusValue, Map<String, Status> objById,
            Map<String, Status> objByTitle, Map<String, Status> okrById, Map<String, Status> okrByTitle)
            throws Exception {
        boolean isKR = false;
        String itemType = item.getType();
        String itemKey = item.getKey();

        // Any type containing "KeyResult", or a key starting with "KR-" in any case, uses the key
        // result workflow. Everything else, including a null type and key, falls back to the
        // objective workflow.
        if (itemType != null &&
                (itemType.equals("KR") || itemType.equals("Objective-KeyResult") || itemType.contains("KeyResult"))) {
            isKR = true;
        } else if (itemKey != null && itemKey.toUpperCase().startsWith("KR-")) {
            isKR = true;
        }

        if (isKR) {
            return findStatusFromTemplate(statusValue, okrById, okrByTitle);
        } else {
            return findStatusFromTemplate(statusValue, objById, objByTitle);
        }
    }

    private double parseBVValue(Object valueObj, String fieldName, String itemKey) throws Exception {
        double bvValue = 0.0;
        if (valueObj instanceof Number) {
            bvValue = ((Number) valueObj).doubleValue();
        } else {
            String bvStr = String.valueOf(valueObj).trim();
            // A present but blank or "null" cell resets the field to 0.0 rather than leaving it
            // untouched. Only a missing or null cell preserves the stored value.
            if (bvStr.isEmpty() || bvStr.equals("null") || bvStr.equalsIgnoreCase("null")) {
                return 0.0;
            }
            try {
                bvValue = Double.parseDouble(bvStr);
            } catch (NumberFormatException e) {
                LOGGER.error("Error parsing " + fieldName + " for item " + itemKey + ": " + e.getMessage());
                throw new Exception("Invalid " + fieldName + " value '" + bvStr + "' for item " + itemKey, e);
            }
        }
        // Negative values are stored as positive: "-12.5" becomes 12.5.
        return Math.abs(bvValue);
    }

    private Status findStatusFromTemplate(String statusValue, Map<String, Status> mapById,
            Map<String, Status> mapByTitle) throws Exception {
        if (!PropertyValidator.isValid(statusValue)) {
            return null;
        }

        String trimmedValue = statusValue.trim();
        // An exact status id match takes priority over a title. A title that happens to equal
        // another status's id resolves to that id's status.
        Status status = mapById.get(trimmedValue);

        if (status != null) {
            return status;
        }

        // Match by title, ignoring case
        status = mapByTitle.get(trimmedValue.toLowerCase());
        return status;
    }

    private void extractLinkedItemKeysFromRows(List<Map<String, Object>> rows, Set<String> keys) {
        for (Map<String, Object> row : rows) {
            Object val = row.get("Linked Items");
            if (val == null)
                val = row.get("linkedItems");
            if (val != null) {
                String str = val.toString().trim();
                if (!str.isEmpty()) {
                    String[] parts = str.split(",\\s*");
                    for (String p : parts) {
                        if (!p.isEmpty())
                            keys.add(p.trim().toUpperCase());
                    }
                }
            }
        }
    }

}
