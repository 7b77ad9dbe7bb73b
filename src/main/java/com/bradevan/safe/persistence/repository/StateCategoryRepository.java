/*
 * Plain Spring Data MongoDB CRUD access to StateCategory documents, keyed by String id.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.StateCategory;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface StateCategoryRepository extends MongoRepository<StateCategory, String> {

}
