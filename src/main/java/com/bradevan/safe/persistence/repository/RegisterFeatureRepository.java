/*
 * Spring Data MongoDB repository for registered features with a single id lookup.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.RegisterFeature;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface  RegisterFeatureRepository extends MongoRepository<RegisterFeature, String> {

	/**
	 * This derived query returns the entity directly, or null when no document has the id.
	 */
	public RegisterFeature findById(String id);
	
}
