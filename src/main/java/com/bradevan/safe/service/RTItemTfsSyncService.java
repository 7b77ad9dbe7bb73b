/*
 * Declares the work of keeping backlog items in step with TFS: building item data from raw TFS
 * JSON, handling webhook data, syncing and deleting filters, adding and resyncing existing items,
 * and reading hierarchy levels and user maps.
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
	 * deleteItemFromSystem decides whether the listed items are deleted from the database or kept
	 * as archived items without links.
	 */
	void deleteBacklogItems(List<BacklogItem> backlogItemsToRemove, boolean deleteItemFromSystem) throws Exception;
	/**
	 * Takes the project lookups both by id and by name, along with the status and hierarchy
	 * mappings, as inputs.
	 */
	public Map<String, Object> tfsItemFromRawJSON(BacklogItem item,JSONObject detail,JSONObject fields,Map<String, TFSProject> tfsProjectsMapById, Map<String, TFSProject> tfsProjectsMapByName, Map<String, Status> mappedStatus, AlmHierarchyLevelMapping matchedMapping);
	void tfsWebhookItemReceived(TFSWebhookMappedData parsedData);
	Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter tfsFilter, String releaseTrainId, String almId, Map<String, Object> otherParams);
	Map<String, Object> addExistingTfsItems(Map<String, Object> reqParams);
	Map<String, Object> resyncTfsItems(Map<String, Object> reqParams);
	Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId, Map<String, Object> otherParams);
	List<HierarchyLevel> getHierarchyLevels(final WorkSpace workSpace) throws Exception;
	Map<String, String> getTfsUserMap(Object userObject) throws Exception;
	/**
	 * Deals with the dependencies of items that are being removed.
	 */
	void handleDependenciesOnDeleteItems(List<BacklogItem> backlogItemsToRemove) throws Exception;

}
