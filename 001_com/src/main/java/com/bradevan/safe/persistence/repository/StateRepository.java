/*
 * Spring Data MongoDB lookups of State documents by title, scheme, sequence, tenant and id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface StateRepository extends MongoRepository<State, String> {

	State findByTitle(String title);
	/**
	 * The projection drops stateScheme, so returned states hold null there even though they were
	 * selected by it.
	 */
	@Query(fields = "{ 'stateScheme' : 0}")
	List<State> findByStateScheme(StateScheme stateScheme);

	/**
	 * No filter applies, so states of every tenant come back, sorted by sequence ascending.
	 */
	List<State> findAllByOrderBySequenceAsc();

	State findOneBySequence(Integer i);

	List<State> findBySequence(Integer i);

	List<State> findBySequenceIn(List<Integer> sequences);

	List<State> findAllByTenant(String tenant);

	List<State> findByIdIn(List<String> stateIds);

}
