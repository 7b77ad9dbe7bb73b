/*
 * Finds canvas boards by collaborator or by a referenced session, solution board, workspace, batch
 * or objective view. Most lookups use hand-written MongoDB filters on reference ids.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CanvasBoardRepository extends MongoRepository<CanvasBoard, String> {

    List<CanvasBoard> findByCollaboratorsUserIn(List<User> users);

    /**
     * The 'sessions.$id' path compares the id inside each DBRef in the sessions array. A board
     * matches if any of its references points at the argument.
     */
    @Query("{ 'sessions.$id': ?0 }")
    List<CanvasBoard> findBySessionId(String sessionId);

    // Return only the version field
    @Query(fields = "{ 'version' : 1}")
    CanvasBoard findVersionById(String id);

    @Query("{ 'solutionBoards.$id': ?0 }")
    List<CanvasBoard> findBySolutionBoardId(String id);

    @Query("{ 'workSpaces.$id': ?0 }")
    List<CanvasBoard> findByWorkSpaceId(String id);

    @Query("{ 'batches.$id': ?0 }")
    List<CanvasBoard> findByBatchId(String id);

    @Query("{ 'objectiveCustomViews.$id': ?0 }")
    List<CanvasBoard> findByObjectiveCustomViewsId(String id);

    /**
     * The first argument is placed into the field path and picks the key under piTeamArea. A board
     * matches when that key's value, or any element of it if it is an array, equals the team id.
     */
    @Query("{ 'piTeamArea.?0': { $in: [?1] } }")
    List<CanvasBoard> findBySessionIdAndTeamIdInPiTeamArea(String sessionId, String teamId);
}
