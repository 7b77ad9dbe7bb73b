/*
 * Spring Data MongoDB repository for ALMFilter documents, giving only the inherited CRUD methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.entity.ALMFilter;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ALMFilterRepository extends MongoRepository<ALMFilter, String> {

}
