/*
 * Reads boards through derived queries. Several methods exclude or limit bulky fields such as
 * filterCriteria, linkedBacklogItems and plannedItems, which then come back unset.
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
     * Returns every board, oldest createdOn first.
     */
    List<Board> findAllByOrderByCreatedOnAsc();

    /**
     * Exclusion projection: the four listed fields stay unset and all others load. Workspace, view
     * type and row status must all match.
     */
    @Query(fields = "{'workSpace': 0, 'filterCriteria':  0, 'linkedBacklogItems':  0, 'plannedItems':  0}")
    List<Board> findByWorkSpaceAndViewTypeAndRowStatus(WorkSpace workSpace, String viewType, int rowStatus);
    @Query(fields = "{'workSpace': 0, 'filterCriteria':  0, 'linkedBacklogItems':  0, 'plannedItems':  0}")
    List<Board> findByObjectiveCustomViewAndViewType(ObjectiveCustomView objectiveCustomView, String viewType);
    /**
     * Matches when the id equals the first argument or the key equals the second. plannedItems is
     * left out.
     */
    @Query(fields = "{'plannedItems':  0}")
    Board findByIdOrKey(String boardId, String boardKey);

    Board findByIdOrKeyOrderByNameAsc(String id, String key);

    /**
     * Loads only name, key and id.
     */
    @Query(fields = "{'name': 1, 'key':  1, 'id':  1}")
    List<Board> findBoardByIdIn(List<String> boardIds);

    @Query(fields = "{'name': 1, 'key':  1, 'id':  1}")
    List<Board> findBoardByIdInAndRowStatus(List<String> boardIds, int rowStatus);

    List<Board> findByFilterCriteria(FilterCriteria disabledFilterCriteria);

    /**
     * The query binds only the first argument and compares it with both _id and key. It returns
     * filterCriteria and _id alone. The Boolean parameter gives this overload a signature distinct
     * from the two-String one.
     */
    @Query(value = "{'$or': [{'_id': ?0}, {'key': ?0}]}", fields = "{'filterCriteria': 1}")
    Board findByIdOrKey(String boardId,Boolean filterCriteria);
}
