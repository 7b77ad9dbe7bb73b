/*
 * Derived MongoDB queries over solution boards, looked up by id, by work space, or by the PI
 * sessions and backlog items linked to them; one explicit query returns only the display fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface SolutionBoardRepository extends MongoRepository<SolutionBoard, String>  {

    public SolutionBoard findById(String id);

    public List<SolutionBoard> findByIdIn(List<String> ids);

    public SolutionBoard findByIdIn(String id);

    public List<SolutionBoard> findByIdIn(ArrayList<String> solutionBoardIds);

    /**
     * Matches boards whose piSessions contain any of the given session ids.
     */
    public List<SolutionBoard> findByPiSessionsIn(List<String> sessionId);

    public List<SolutionBoard> findByWorkSpace(WorkSpace workSpace);

    /**
     * Narrows a work space's boards to the ones with exactly the given rowStatus value.
     */
    public List<SolutionBoard> findByWorkSpaceAndRowStatus(WorkSpace workSpace, int rowStatus);

    public List<SolutionBoard> findByLinkedBacklogItems(String id);

    /**
     * Explicit query in which ?0 binds the ids list into an $in on _id; the projection keeps only
     * title, color, prefix and piSessions.
     */
    @Query(value="{'_id': {$in: ?0}}", fields = "{'title': 1,'color': 1,'prefix': 1,'piSessions': 1}")
    List<SolutionBoard> findEssentialInfoByIdIn(List<String> ids);

}
