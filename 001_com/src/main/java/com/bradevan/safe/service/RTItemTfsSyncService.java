/*
 * Declares the TFS synchronization contract for backlog items. It covers filter fetching, adding
 * existing items, resync, webhook intake, deletion, and lookups for hierarchy levels and users.
 * tfsItemFromRawJSON is the conversion point: it takes raw JSON issue and field objects and
 * resolves them through caller-built lookup maps for projects (by id and by name), statuses and
 * level mappings.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface RTItemTfsSyncService {
    /**
     * The boolean deleteFlag is passed alongside the list of items to remove.
     */
    void deleteBacklogItems(List<BacklogItem> itemsToRemove, boolean deleteFlag) throws Exception;

    /**
     * existingItem is supplied together with the JSON. The two project maps are keyed by different
     * String keys.
     */
    Map<String, Object> tfsItemFromRawJSON(BacklogItem existingItem, JSONObject issue, JSONObject fields, Map<String, TFSProject> filterProjectMap, Map<String, TFSProject> filterProjectNameMap, Map<String, Status> statusMap, AlmHierarchyLevelMapping levelTypeMap);

    /**
     * Receives already-mapped webhook data and returns nothing.
     */
    void tfsWebhookItemReceived(TFSWebhookMappedData mappedData);

    Map<String, Object> fetchAndSyncTfsFilters(List<String> selectedProjects, TFSFilter filter, String userId, String providerId, Map<String, Object> requestWrapper);

    Map<String, Object> addExistingTfsItems(Map<String, Object> requestData);

    Map<String, Object> resyncTfsItems(Map<String, Object> requestData);

    Map<String, Object> deleteFilters(String backlogId, String providerId, String userId, Map<String, Object> requestData);
    List<HierarchyLevel> getHierarchyLevels(WorkSpace mapping) throws Exception;
    /**
     * Accepts an untyped Object and returns a String-to-String map.
     */
    Map<String, String> getTfsUserMap(Object requestData) throws Exception;
}
