/*
 * Declares operations on item dependency links, backlog target search and link type settings.
 * Every method answers with a string-keyed map and may throw any exception, so callers must catch
 * Exception.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;

import java.util.Map;

public interface OrgDependencyService {
	Map<String, Object> fetchItemDependencies(Map<String, Object> body) throws Exception;

	Map<String, Object> deleteItemJiraDependency(Map<String, Object> body) throws Exception;

	Map<String, Object> updateItemJiraDependency(ItemJiraDependency link) throws Exception;

	Map<String, Object> searchBacklogTargets(Map<String, Object> body) throws Exception;

	/**
	 * Creation takes a BacklogItem, while the update above takes an ItemJiraDependency, so callers
	 * build different objects for the two calls.
	 */
	Map<String, Object> createItemJiraDependency(BacklogItem payload) throws Exception;

	Map<String, Object> loadAlmLinkTypes(String almAccountId) throws Exception;

	Map<String, Object> saveDependencyLinkTypes(Map<String, Object> body) throws Exception;

	Map<String, Object> fetchDependenciesWithItemIds(Map<String, Object> body) throws Exception;
}
