/*
 * Declares Sprint lookups in MongoDB whose queries Spring Data derives from each method name,
 * filtering by Jira id, version flag, ALM account and session board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Sprint;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Repository for Sprint details.
 */
public interface SprintRepository extends MongoRepository<Sprint, String> {

	/**
	 * Sprint ids are scoped to an ALM account, and a second match for the pair throws.
	 */
	Sprint findSprintByJiraIdAndAlmAccountId(String id, String almAccountId);
	
	/**
	 * Returns every sprint in the account whose Jira id is in the collection.
	 */
	List<Sprint> findSprintByJiraIdInAndAlmAccountId(Collection<String> sprintIds, String almAccountId);
	
	Sprint findSprintByJiraIdAndIsVersionAndAlmAccountId(String id, Boolean isVersion, String almAccountId);

	/**
	 * Narrows the lookup to one session board, but a second match still throws.
	 */
	Sprint findSprintByJiraIdAndIsVersionAndAlmAccountIdAndSessionBoardId(String id, Boolean isVersion, String almAccountId, String sessionBoardId);

	List<Sprint> findSprintByJiraIdAndIsVersionAndAlmAccountIdAndSessionBoardIdIn(String id, Boolean isVersion, String almAccountId, List<String> sessionBoardIds);
	
	/**
	 * The list return makes duplicates come back instead of throwing.
	 */
	List<Sprint> findSprintsSprintByJiraIdAndIsVersionAndAlmAccountId(String id, Boolean isVersion, String almAccountId);

	/**
	 * With no account filter, a Jira id matching sprints in two accounts throws.
	 */
	Sprint findSprintByJiraIdAndIsVersion(String id, Boolean isVersion);

	Sprint findSprintByJiraId(String jiraId);

	List<Sprint> findSprintsByAlmAccountIdAndSessionBoardId(String almAccountId, String sessionBoardId);
	
	/**
	 * Checks presence without loading the sprint.
	 */
	public boolean existsByJiraIdAndAlmAccountId(String sprintId, String almAccountId);

}
