/*
 * Loads collaboration types by id with one fixed projection.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.CollaborationType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * Repository for {@link CollaborationType}s.
 */
public interface CollaborationTypeRepository extends MongoRepository<CollaborationType, String> {

	/**
	 * Replaces the inherited findById with a projection. Only title, defaultOrigin, teams,
	 * sessions, solutionBoards, workSpaces and _id load, and a missing id gives an empty Optional.
	 */
	@Query(value = "{ '_id': ?0 }", fields = "{ 'title': 1, 'defaultOrigin': 1, 'teams': 1, 'sessions': 1, 'solutionBoards': 1, 'workSpaces': 1 }")
	Optional<CollaborationType> findById(String id);

	/**
	 * Same projection over a list of ids. An empty list matches nothing.
	 */
	@Query(value = "{ '_id': { $in: ?0 } }", fields = "{ 'title': 1, 'defaultOrigin': 1, 'teams': 1, 'sessions': 1, 'solutionBoards': 1, 'workSpaces': 1 }")
	List<CollaborationType> findByIdIn(List<String> collaborationTypeIds);

}
