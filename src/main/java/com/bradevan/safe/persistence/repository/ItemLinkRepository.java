/*
 * Spring Data MongoDB repository for ItemLink documents. These join a source and a target through
 * team container, user story, feature, item, session and container ids, and carry status,
 * manual-resolution and solution fields. In the derived names, Or splits the criteria and And
 * binds tighter, so A Or B And C means A or (B and C). Where status or flags must hold on both
 * sides of an Or, an explicit @Query wraps the sides in $or and applies the rest to the whole.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Status;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ItemLinkRepository extends MongoRepository<ItemLink, String> {
	
	/**
	 * Matches links touching a team container on either side; passing the same id twice finds both
	 * directions.
	 */
	List<ItemLink> findBySourceTeamContainerIdOrTargetTeamContainerId(String sourceTeamContainerId, String targetTeamContainerId);
	List<ItemLink> findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(Collection<String> sourceTeamContainerIds, Collection<String> targetTeamContainerIds);
	/**
	 * Deletes every link whose source or target team container is in the matching list.
	 */
	void deleteBySourceTeamContainerIdInOrTargetTeamContainerIdIn(List<String> sourceTeamContainerIds, List<String> targetTeamContainerIds);
	Long countByTenantAndArchiveFalse(String tenantId);
	Long countByStatusInAndSessionBoardId(List<Status> status, String sessionBoardId);
	ItemLink findById(String id);
	List<ItemLink> findByIdIn(List<String> ids);
	List<ItemLink> findByTargetUserStoryId(String targetUserStoryId);
	List<ItemLink> findBySourceUserStoryId(String id);
	List<ItemLink> findByTargetUserStoryIdOrSourceUserStoryId(String targetUserStoryId, String sourceUserStoryId);
	List<ItemLink> findByTargetUserStoryIdIn(List<String> targetUserStoryId);
	List<ItemLink> findBySourceUserStoryIdIn(List<String> sourceUserStoryId);
	List<ItemLink> findByTargetUserStoryIdInOrSourceUserStoryIdIn(List<String> targetUserStoryId, List<String> sourceUserStoryId);
	List<ItemLink> findByTargetUserStoryIdAndStatus(String targetUserStoryId, String status);
	List<ItemLink> findBySourceUserStoryIdAndStatus(String sourceUserStoryId, String status);
	/**
	 * $or covers target ?0 and source ?1, and status ?2 applies to both, e.g. ("s1", "s1", "open")
	 * finds open links into or out of s1.
	 */
	@Query("{ '$or': [ { 'targetUserStoryId': ?0 }, { 'sourceUserStoryId': ?1 } ], 'status': ?2 }")
	List<ItemLink> findByTargetUserStoryIdOrSourceUserStoryIdAndStatus(String targetUserStoryId, String sourceUserStoryId, String status);
	List<ItemLink> findByTargetUserStoryIdAndSourceUserStoryIdAndStatus(String targetUserStoryId, String sourceUserStoryId, String status);
	List<ItemLink> findByTargetUserStoryIdAndSourceUserStoryId(String targetUserStoryId, String sourceUserStoryId);
	List<ItemLink> findBySourceItemIdOrTargetItemIdOrSourceUserStoryIdOrTargetUserStoryId(String itemId,
			String itemId2, String userStoryId, String userStoryId2);
	List<ItemLink> findBySourceFeatureIdOrTargetFeatureIdOrSourceUserStoryIdOrTargetUserStoryId(String featureId,
			String featureId2, String userStoryId, String userStoryId2);
	List<ItemLink> findByTargetUserStoryIdAndStatusAndIsManuallyResolved(String targetUserStoryId, String status,
			boolean isManuallyResolved);
	List<ItemLink> findBySourceUserStoryIdAndStatusAndIsManuallyResolved(String id, String status,
			boolean isManuallyResolved);
	List<ItemLink> findByTargetUserStoryIdAndSourceUserStoryIdAndStatusAndIsManuallyResolved(String targetUserStoryId,
			String sourceUserStoryId, String status, boolean isManuallyResolved);
	/**
	 * Same shape as the status query above, with isManuallyResolved ?3 also required on both
	 * branches.
	 */
	@Query("{ '$or': [ { 'targetUserStoryId': ?0 }, { 'sourceUserStoryId': ?1 } ], 'status': ?2, 'isManuallyResolved': ?3 }")
	List<ItemLink> findByTargetUserStoryIdOrSourceUserStoryIdAndStatusAndIsManuallyResolved(String targetUserStoryId,
			String sourceUserStoryId, String status, boolean isManuallyResolved);
	/**
	 * Both sides use $in over team container ids, and status ?2 restricts the union.
	 */
	@Query("{ '$or': [ { 'sourceTeamContainerId': { '$in': ?0 } }, { 'targetTeamContainerId': { '$in': ?1 } } ], 'status': ?2 }")
	List<ItemLink> findBySourceTeamContainerIdInOrTargetTeamContainerIdInAndStatus(List<String> sourceTeamContainerIds,
			List<String> targetTeamContainerIds, String status);
	List<ItemLink> findByTargetTeamContainerIdInAndStatus(List<String> targetTeamContainerIds, String status);
	List<ItemLink> findBySourceTeamContainerIdInAndStatus(List<String> sourceTeamContainerIds, String status);
	List<ItemLink> findBySourceTeamContainerIdIn(List<String> sourceTeamContainerIds);
	List<ItemLink> findByTargetTeamContainerIdIn(List<String> targetTeamContainerIds);
	/**
	 * IsNull matches links whose sourceUserStoryId is null or absent.
	 */
	List<ItemLink> findBySourceTeamContainerIdInAndSourceUserStoryIdIsNull(List<String> sourceTeamContainerIds);
	List<ItemLink> findByTargetTeamContainerIdInAndTargetUserStoryIdIsNull(List<String> targetTeamContainerIds);
	@Query("{ '$or': [ { 'sourceTeamContainerId': { '$in': ?0 } }, { 'targetTeamContainerId': { '$in': ?1 } } ], 'status': ?2, 'isManuallyResolved': ?3 }")
	List<ItemLink> findBySourceTeamContainerIdInOrTargetTeamContainerIdInAndStatusAndIsManuallyResolved(
			List<String> sourceTeamContainerIds, List<String> targetTeamContainerIds, String status, boolean isManuallyResolved);
	List<ItemLink> findByTargetTeamContainerIdInAndStatusAndIsManuallyResolved(List<String> targetTeamContainerIds,
			String status, boolean isManuallyResolved);
	List<ItemLink> findBySourceTeamContainerIdInAndStatusAndIsManuallyResolved(List<String> sourceTeamContainerIds,
			String status, boolean isManuallyResolved);
	/**
	 * The booleans drive $exists: true requires the story field, false its absence, e.g. (ids,
	 * ids, "open", true, false) returns open links with a source story but no target story.
	 */
	@Query("{ '$or': [ { 'sourceTeamContainerId': { '$in': ?0 } }, { 'targetTeamContainerId': { '$in': ?1 } } ], 'status': ?2, 'sourceUserStoryId': { '$exists': ?3 }, 'targetUserStoryId': { '$exists': ?4 } }")
	List<ItemLink> findBySourceTeamContainerIdInOrTargetTeamContainerIdInAndStatusAndSourceUserStoryIdExistsAndTargetUserStoryIdExists(
			List<String> sourceTeamContainerIds, List<String> targetTeamContainerIds, String status, boolean sourceUserStoryIdExists,
			boolean targetUserStoryIdExists);
	List<ItemLink> findByTargetTeamContainerIdInAndStatusAndSourceUserStoryIdExistsAndTargetUserStoryIdExists(
			List<String> targetTeamContainerIds, String status, boolean sourceUserStoryIdExists, boolean targetUserStoryIdExists);
	List<ItemLink> findBySourceTeamContainerIdInAndStatusAndSourceUserStoryIdExistsAndTargetUserStoryIdExists(
			List<String> sourceTeamContainerIds, String status, boolean sourceUserStoryIdExists, boolean targetUserStoryIdExists);
	/**
	 * Returns the board's links whose ids are not in uniqIds; with an empty list every link on the
	 * board matches.
	 */
	List<ItemLink> findBySessionBoardIdAndIdNotIn(String sessionBoardId, List<String> uniqIds);
	List<ItemLink> findBySessionBoardId(String sessionBoardId);
	/**
	 * With true, only links into these containers that carry a target user story are returned.
	 */
	List<ItemLink> findByTargetTeamContainerIdInAndTargetUserStoryIdExists(Collection<String> teamContainerIds, boolean targetUserStoryIdExists);
	List<ItemLink> findByTargetTeamContainerIdInAndTargetUserStoryIdIn(Collection<String> ids, Collection<String> ids2);
	void deleteBySolutionId(String solutionId);
	List<ItemLink> findBySolutionId(String solutionId);
	/**
	 * Being derived, this reads as sourceItemId in the first list or (targetItemId in the second
	 * and solutionId equal), so the solution criterion binds only to the target side.
	 */
	List<ItemLink> findBySourceItemIdInOrTargetItemIdInAndSolutionId(List<String> itemIds,
			List<String> itemIds2, String solutionId);
	/**
	 * Parsed likewise: sourceSessionId equal, or (targetSessionId equal and solutionId equal).
	 */
	List<ItemLink> findBySourceSessionIdOrTargetSessionIdAndSolutionId(String sessionId, String sessionId2, String solutionId);
	/**
	 * Parsed as source container in the first list, or (target container in the second and
	 * solutionId presence matching the flag).
	 */
	List<ItemLink> findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(List<String> sourceContainerIds,
			List<String> targetContainerIds, boolean solutionIdExists);
	ItemLink findByAlmLinkIdAndSessionBoardId(String almLinkId, String sessionBoardId);
	List<ItemLink> findByAlmLinkIdIn(List<String> uniqAlmLinkId);
	List<ItemLink> findBySourceSessionIdOrTargetSessionId(String id, String id2);
	List<ItemLink> findBySessionBoardIdIn(List<String> sourceBoards);
	/**
	 * Finds links whose target matches in any of three target fields, one argument per field.
	 */
	List<ItemLink> findByTargetFeatureIdOrTargetUserStoryIdOrTargetItemId(String id, String id2, String id3);
}
