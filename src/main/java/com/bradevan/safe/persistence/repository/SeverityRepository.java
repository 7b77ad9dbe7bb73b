/*
 * Loads the severities tied to a workflow through a Spring Data MongoDB derived query.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

/**
 * @Purpose track severity
 */
public interface SeverityRepository extends MongoRepository<Severity, String> {

	/**
	 * Excludes workFlow from the loaded fields, so the results hold it as null.
	 */
	@Query(fields = "{ 'workFlow' : 0}")
	List<Severity> findByWorkFlow(WorkFlow workFlow);

}
