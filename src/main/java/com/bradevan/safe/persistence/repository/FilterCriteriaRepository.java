/*
 * Spring Data Mongo repository for saved FilterCriteria, looked up by user, release train and
 * level through derived queries.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FilterCriteria;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FilterCriteriaRepository extends MongoRepository<FilterCriteria, String> {

    /**
     * Returns the user's own criteria together with every criterion whose userId is null or
     * missing.
     */
    List<FilterCriteria> findByUserIdOrUserIdIsNull(String userId);

    List<FilterCriteria> findByReleaseTrainIdAndUserIdIn(String releaseTrainId, List<String> userId);
    List<FilterCriteria> findByReleaseTrainIdAndLevel(String releaseTrainId, Integer level);
    List<FilterCriteria> findByReleaseTrainId(String releaseTrainId);


}
