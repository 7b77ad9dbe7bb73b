/*
 * Spring Data MongoDB repository for State documents keyed by String ids. Each method is a query
 * derived from its name, filtering on title, scheme, sequence, tenant or id, and one returns all
 * states sorted by ascending sequence.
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
	 * The projection drops stateScheme, so the returned States have it unset even though the
	 * filter matched on it.
	 */
	@Query(fields = "{ 'stateScheme' : 0}")
	List<State> findByStateScheme(StateScheme stateScheme);
	
	List<State> findAllByOrderBySequenceAsc();
	
	State findOneBySequence(Integer sequence);
	
	List<State> findBySequence(Integer sequence);
	
	List<State> findByTenantAndSequence(String tenant, Integer sequence);

	List<State> findBySequenceIn(List<Integer> sequence);
	
	List<State> findAllByTenant(String tenant);

	public List<State> findByIdIn(List<String> stateIds);
}
