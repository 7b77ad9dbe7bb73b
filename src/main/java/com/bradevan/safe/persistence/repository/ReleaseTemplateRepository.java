/*
 * Spring Data MongoDB repository for ReleaseTemplate documents keyed by String, with only
 * inherited CRUD.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ReleaseTemplate;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReleaseTemplateRepository extends MongoRepository<ReleaseTemplate, String> {

}
