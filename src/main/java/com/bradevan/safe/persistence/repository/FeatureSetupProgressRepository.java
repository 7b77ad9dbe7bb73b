/*
 * Spring Data Mongo repository for FeatureSetupProgress records, offering only the inherited CRUD,
 * paging and sorting methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FeatureSetupProgress;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FeatureSetupProgressRepository extends MongoRepository<FeatureSetupProgress, String> {
}
