/*
 * Standard Spring Data MongoDB CRUD access to StatusCategory documents keyed by String id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StatusCategory;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StatusCategoryRepository extends MongoRepository<StatusCategory, String> {
}
