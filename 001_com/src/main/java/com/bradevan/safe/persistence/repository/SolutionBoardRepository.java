/*
 * Spring Data MongoDB lookups of solution boards by id, linked PI session ids and workspace, plus
 * one explicit query that loads only display fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface SolutionBoardRepository extends MongoRepository<SolutionBoard, String> {

	SolutionBoard findById(String id);

	List<SolutionBoard> findByIdIn(List<String> ids);

	SolutionBoard findByIdIn(String value);

	List<SolutionBoard> findByIdIn(ArrayList<String> list);

	List<SolutionBoard> findByPiSessionsIn(List<String> sessionId);

	List<SolutionBoard> findByWorkSpace(WorkSpace workSpace);

	List<SolutionBoard> findByWorkSpaceAndRowStatus(WorkSpace workSpace, int rowStatus);
	
	/**
	 * The filter is written out in JSON with ?0 bound to the id list; _id comes back with title,
	 * color and prefix because MongoDB includes it unless excluded.
	 */
	@Query(value = "{'_id': {$in: ?0}}", fields = "{'title': 1,'color': 1,'prefix': 1}")
    List<SolutionBoard> findEssentialInfoByIdIn(List<String> ids);
	
}
