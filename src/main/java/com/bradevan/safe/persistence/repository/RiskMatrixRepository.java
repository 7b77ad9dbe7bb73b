package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.RiskMatrix;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain MongoDB CRUD for risk matrix records, keyed by string id.
 */
public interface RiskMatrixRepository extends MongoRepository<RiskMatrix, String>{
}
