package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.RiskProbability;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain MongoDB CRUD for risk probability records; only the inherited methods are available.
 */
public interface RiskProbabilityRepository extends MongoRepository<RiskProbability, String> {

}
