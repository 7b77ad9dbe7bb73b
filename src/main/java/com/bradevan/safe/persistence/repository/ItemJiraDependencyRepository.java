/*
 * Spring Data MongoDB repository for ItemJiraDependency documents. Every method is derived from
 * its name and looks dependencies up by dependency id, session board, source or target item, or
 * linked issue key or id. Many come as tenant-scoped and unscoped pairs.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Status;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ItemJiraDependencyRepository extends MongoRepository<ItemJiraDependency, String> {
	
	List<ItemJiraDependency> findByJiraDependencyIdAndTenant(String jiraDependencyId, String tenant);
	List<ItemJiraDependency> findByJiraDependencyIdAndSessionBoardId(String jiraDependencyId, String sessionBoardId);
	/**
	 * The name is resolved as a nested property path starting at targetJiraIssue, so the criterion
	 * applies to a field inside that property.
	 */
	List<ItemJiraDependency> findByTargetJiraIssueJiraIdAndTenant(String jiraIssueId, String tenant);
	/**
	 * Counts dependencies on the session board whose status is any of the given values; an empty
	 * list counts none.
	 */
	Long countByStatusInAndSessionBoardId(List<Status> status, String sessionBoardId);
	List<ItemJiraDependency> findBySessionBoardId(String sessionBoardId);
	List<ItemJiraDependency> findByIdIn(List<String> ids);
	/**
	 * Deletes only the given ids that also belong to the tenant; matching ids of other tenants are
	 * left in place.
	 */
	void deleteByIdInAndTenant(Collection<String> ids, String tenant);
	List<ItemJiraDependency> findBySourceItemIdIn(Collection<String> ids);
	ItemJiraDependency findBySourceItemIdAndTargetItemId(String sourceItemId, String targetItemId);
	/**
	 * Returns dependencies whose source item is in the first list or whose target item is in the
	 * second.
	 */
	List<ItemJiraDependency> findBySourceItemIdInOrTargetItemIdIn(List<String> epics, List<String> storyIds);
	List<ItemJiraDependency> findBySourceItemIdInOrTargetItemIdIn(String epicId, String epicId2);
	/**
	 * Single-result lookup combining source, target and solution id; returns null when nothing
	 * matches.
	 */
	ItemJiraDependency findBySourceItemIdAndTargetItemIdAndSolutionId(String sourceId, String targetId, String solutionId);
	List<ItemJiraDependency> findBySourceTFSItemTfsIdAndTenant(String tfsId, String tenant);
	List<ItemJiraDependency> findByTargetTFSItemTfsIdAndTenant(String tfsId, String tenant);
	List<ItemJiraDependency> findByTargetJiraIssueKeyAndTenant(String key, String tenant);
	ItemJiraDependency findById(String id);
	List<ItemJiraDependency> findByJiraDependencyId(String jiraDependencyId);
	List<ItemJiraDependency> findBySourceTFSItemTfsId(String tfsId);
	List<ItemJiraDependency> findByTargetTFSItemTfsId(String tfsId);
	List<ItemJiraDependency> findByTargetJiraIssueKey(String key);
}
