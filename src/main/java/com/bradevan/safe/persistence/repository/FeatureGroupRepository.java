/*
 * Spring Data MongoDB repository for FeatureGroup documents with String ids, plus a lookup that
 * returns one FeatureGroup by id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.FeatureGroup;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FeatureGroupRepository extends MongoRepository<FeatureGroup,String>{

    public FeatureGroup findById(String id);
}
