/*
 * Spring Data MongoDB access to solution areas, which can be deleted by id or listed by exact
 * rowStatus.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.SolutionArea;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * @purpose Solution Area Repository
 */
public interface SolutionAreaRepository extends MongoRepository<SolutionArea, String> {

	void deleteById(String id);

	List<SolutionArea> findByRowStatus(Integer rowStatus);

}
