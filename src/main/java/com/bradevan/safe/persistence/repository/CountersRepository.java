/*
 * Exposes counter documents only through the CRUD methods MongoRepository provides.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Counters;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface CountersRepository extends MongoRepository<Counters, String> {

}
