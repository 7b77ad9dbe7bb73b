/*
 * Spring Data MongoDB repository for BaseItemLink documents, which tie an item to a session,
 * board, team, sprint, lane, kanban, solution or release train. Most methods are derived finders.
 * Those returning one BaseItemLink expect at most one match: they give null when none exists and
 * fail when several do. The other methods return lists or delete in bulk.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface BaseItemLinkRepository  extends MongoRepository<BaseItemLink, String> {

    List<BaseItemLink> findBySessionId(String sessionId);
    List<BaseItemLink> findBySessionIdIn(List<String> sessionId);
    List<BaseItemLink> findBySessionIdAndType(String sessionId, String type);
    List<BaseItemLink> findByScrumOfScrumId(String scrumOfScrumid);
    List<BaseItemLink> findByItemId(String itemId);
    List<BaseItemLink> findByLaneId(String laneId);
    /**
     * Links of one session whose itemId is any of the given ids; an empty list matches nothing.
     */
    List<BaseItemLink> findBySessionIdAndItemIdIn(String sessionId, List<String> ItemId);

    List<BaseItemLink> findByKanbanIdAndLaneId(String kanbanId, String laneId);
    List<BaseItemLink> findByItemIdIn(List<String> itemIds);

    public List<BaseItemLink> findBySolutionId(String solutionId);

    /**
     * All three values must match; backlogLevel is an Integer, so a null argument is turned into
     * an equality test with null.
     */
    public List<BaseItemLink> findByReleaseTrainIdAndBacklogLevelAndLinkType(String releaseTrainId, Integer backloglevel, String linkType);

    public List<BaseItemLink> findBySessionIdAndSessionBoardId(String sessionId, String sessionBoardId);

    List<BaseItemLink> findBySessionIdAndBaseItemId(String sessionId, String baseItemId);

    List<BaseItemLink> findByIdIn(List<String> ids);

    /**
     * IsNotNull becomes a $ne null test, so links with no itemId field and links whose itemId is
     * null are both left out.
     */
    List<BaseItemLink> findBySessionIdAndItemIdIsNotNull(String sessionId);

    /**
     * $exists true also matches a teamId that is stored as null, so any link carrying the field
     * counts even without a team value.
     */
    @Query("{ 'sessionId' : ?0, 'sessionBoardId' : ?1, 'teamId' : { $exists : true } }")
    List<BaseItemLink> findBySessionIdAndSessionBoardIdAndTeamIdExists(String sessionId, String sessionBoardId);

    BaseItemLink findByKanbanIdAndLaneIdAndItemId(String kanbanId, String laneId, String itemId);

    /**
     * Returns the one session link that has no team, no sprint and no solution; a second link of
     * that kind in the session makes the call fail.
     */
    BaseItemLink findBySessionIdAndTeamIdIsNullAndSprintIdIsNullAndSolutionIdIsNull(String sessionId);

    /**
     * Like the previous method, but for one team: sprint and solution must be null or absent.
     */
    BaseItemLink findBySessionIdAndTeamIdAndSprintIdIsNullAndSolutionIdIsNull(String sessionId , String teamId);

    BaseItemLink findBySessionIdAndTeamIdAndType(String sessionId, String teamId, String type);

    BaseItemLink findByLaneIdAndItemId(String laneId, String ItemId);

    BaseItemLink findById(String id);

    BaseItemLink findBySessionIdAndSessionBoardIdAndTeamId(String sessionId, String sessionBoardId, String teamId);

    /**
     * Removes every link whose id is in the list, in one call.
     */
    void deleteByIdIn(List<String> linkIds);

    List<BaseItemLink> findByBaseItemIdAndType(String baseItemId, String type);

    List<BaseItemLink> findByBaseItemIdIn(List<String> baseItemIds);

    /**
     * The second argument is matched against releaseTrainId.
     */
    List<BaseItemLink> findByBaseItemIdInAndReleaseTrainId(List<String> ids, String id);
}
