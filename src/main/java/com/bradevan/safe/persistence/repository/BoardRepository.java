/*
 * Reads Board documents from MongoDB, mostly with projections that either leave out workSpace,
 * filterCriteria, linkedBacklogItems and plannedItems on list queries or keep only name, key and
 * id. There are two findByIdOrKey overloads: one derived from its name and one with an explicit
 * query.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface BoardRepository extends MongoRepository<Board, String> {

    /**
     * Loads every board with no projection, oldest first.
     */
    List<Board> findAllByOrderByCreatedOnAsc();

    // Exclude heavy nested fields from list queries
    @Query(fields = "{'workSpace': 0, 'filterCriteria':  0, 'linkedBacklogItems':  0, 'plannedItems':  0}")
    List<Board> findByWorkSpaceAndViewTypeAndRowStatus(WorkSpace workSpace, String viewType, int rowStatus);

    // Exclude heavy nested fields from list queries
    @Query(fields = "{'workSpace': 0, 'filterCriteria':  0, 'linkedBacklogItems':  0, 'plannedItems':  0}")
    List<Board> findByWorkSpaceAndViewTypeAndRowStatusAndTenant(WorkSpace workSpace, String viewType, int rowStatus, String tenantName);

    // Use @Query with field exclusion to avoid loading plannedItems for list views
    @Query(fields = "{'workSpace': 0, 'filterCriteria':  0, 'linkedBacklogItems':  0, 'plannedItems':  0}")
    List<Board> findByObjectiveCustomViewAndViewType(ObjectiveCustomView sessionBoard, String viewType);

    // Single-board fetch without plannedItems
    @Query(fields = "{'plannedItems':  0}")
    Board findByIdOrKey(String boardId, String boardId2);

    /**
     * Derived Or query where id matches the first argument or key the second; unlike the projected
     * overload, it loads all fields, plannedItems included.
     */
    Board findByIdOrKeyOrderByNameAsc(String id, String key);

    // Minimal fields only
    @Query(fields = "{'name': 1, 'key':  1, 'id':  1}")
    List<Board> findBoardByIdIn(List<String> scrumBoardIds);

    /**
     * Same minimal projection as findBoardByIdIn, narrowed to boards whose rowStatus equals the
     * given value.
     */
    @Query(fields = "{'name': 1, 'key':  1, 'id':  1}")
    List<Board> findBoardByIdInAndRowStatus(List<String> scrumBoardIds, int rowStatus);

    List<Board> findByFilterCriteria(FilterCriteria filterCriteria);

    // Loads only filterCriteria
    @Query(value = "{'$or': [{'_id': ?0}, {'key': ?0}]}", fields = "{'filterCriteria': 1}")
    Board findByIdOrKey(String scrumBoardId, Boolean includeFilterCriteria);

    List<Board> findByKanbanGroupIdAndTenant(String kanbanGroupId, String tenantName);

    /**
     * Counts the group's boards for the tenant without loading them.
     */
    long countByKanbanGroupIdAndTenant(String kanbanGroupId, String tenantName);

    Board findByIdAndTenant(String boardId, String tenantName);
}
