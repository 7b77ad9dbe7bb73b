/*
 * Queries MongoDB BaseItemLink documents by their session, board, team, lane, kanban, release
 * train, solution, item and base item fields. Most methods are derived from their names; list
 * forms return all matches, while single-entity forms expect at most one document and return null
 * when none is found.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface BaseItemLinkRepository extends MongoRepository<BaseItemLink, String> {
    List<BaseItemLink> findBySessionId(String sessionId);

    List<BaseItemLink> findBySessionIdIn(List<String> sessionIds);

    List<BaseItemLink> findBySessionIdAndType(String sessionId, String type);

    List<BaseItemLink> findByScrumOfScrumId(String scrumOfScrumBoardId);

    List<BaseItemLink> findByItemId(String itemId);

    List<BaseItemLink> findByLaneId(String laneId);

    List<BaseItemLink> findBySessionIdAndItemIdIn(String sessionId, List<String> itemId);

    List<BaseItemLink> findByKanbanIdAndLaneId(String kanbanId, String laneId);

    List<BaseItemLink> findByItemIdIn(List<String> itemIds);

    List<BaseItemLink> findBySolutionId(String solutionId);

    List<BaseItemLink> findByReleaseTrainIdAndBacklogLevelAndLinkType(String releaseTrainId, Integer backlogLevel, String linkType);

    List<BaseItemLink> findBySessionIdAndSessionBoardId(String sessionId, String sessionBoardId);

    List<BaseItemLink> findBySessionIdAndBaseItemId(String sessionId, String baseItemId);

    List<BaseItemLink> findByIdIn(List<String> refIds);

    List<BaseItemLink> findBySessionIdAndItemIdIsNotNull(String sessionId);

    /**
     * $exists true matches any document that has a teamId field, including documents where teamId
     * is stored as null.
     */
    @Query("{ 'sessionId' : ?0, 'sessionBoardId' : ?1, 'teamId' : { $exists : true } }")
    List<BaseItemLink> findBySessionIdAndSessionBoardIdAndTeamIdExists(String sessionId, String sessionBoardId);

    BaseItemLink findByKanbanIdAndLaneIdAndItemId(String kanbanId, String laneId, String itemId);

    /**
     * IsNull also matches documents where the field is missing altogether, and more than one
     * matching link makes Spring Data throw instead of picking one.
     */
    BaseItemLink findBySessionIdAndTeamIdIsNullAndSprintIdIsNullAndSolutionIdIsNull(String sessionId);

    BaseItemLink findBySessionIdAndTeamIdAndSprintIdIsNullAndSolutionIdIsNull(String sessionId,String teamId);

    BaseItemLink findBySessionIdAndTeamIdAndType(String sessionId, String teamId, String type);

    BaseItemLink findByLaneIdAndItemId(String laneId, String itemId);

    BaseItemLink findById(String itemLinkId);

    BaseItemLink findBySessionIdAndSessionBoardIdAndTeamId(String sessionId, String sessionBoardId, String teamId);

    /**
     * Derived delete that removes every link whose id is in the list in one call; an empty list
     * deletes nothing.
     */
    void deleteByIdIn(List<String> pulledBaseLinks);

    List<BaseItemLink> findByBaseItemIdAndType(String baseItemId, String type);

    List<BaseItemLink> findByBaseItemIdIn(List<String> backLogIds);

    List<BaseItemLink> findByBaseItemIdInAndLinkType(List<String> backLogIds, String linkType);

    /**
     * Projects to _id only, so the returned links carry just their ids, without the rest of each
     * document being loaded.
     */
    @Query(value = "{ 'baseItemId': { $in: ?0 }, 'linkType': ?1 }", fields = "{ _id: 1 }")
    List<BaseItemLink> findLinkIdsByBaseItemIdsAndLinkType(List<String> objectiveIds, String linkType);

    List<BaseItemLink> findByBaseItemIdInAndReleaseTrainId(List<String> featureIds, String releaseTrainId);

    /**
     * Containing on a String field becomes a substring match on type rather than an equality test.
     */
    List<BaseItemLink> findBySessionBoardIdAndTypeContaining(String sessionBoardId, String type);

    @Query(fields = "{ 'releaseTrainId' : 1 }")
    List<BaseItemLink> findByReleaseTrainIdInAndType(List<String> releaseTrainIds, String type);

    @Query(fields = "{ 'baseItemId' : 1 }")
    List<BaseItemLink> findByBaseItemIdInAndSessionId(List<String> baseItemIds, String sprintPlanningId);
}
