package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Scrum;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Plain MongoDB CRUD for scrum records, with no custom queries.
 */
public interface ScrumRepository extends MongoRepository<Scrum, String> {

}
