package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.RiskImpact;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain MongoDB CRUD for risk impact records, with no added queries.
 */
public interface RiskImpactRepository extends MongoRepository<RiskImpact, String> {

}
