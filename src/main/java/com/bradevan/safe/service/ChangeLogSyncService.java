/*
 * Declares sync operations on items: updating items with their children, updating one or several
 * base items by id, and resyncing OKR items from a parameter map.
 */
package com.bradevan.safe.service;

import java.util.List;
import java.util.Map;

/**
 * Change log to work with sync
 */
public interface ChangeLogSyncService {

	public void updateItemAndChild(List<String> itemIds) throws Exception;

	public boolean reSyncOKRItems(Map<String, Object> params) throws Exception;

	public void updateBaseItem(String baseItemId) throws Exception;

	public void updateBaseItems(List<String> itemIds) throws Exception;
}
