/*
 * Spring Data Mongo repository for ExternalLink documents, offering only the inherited CRUD
 * methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ExternalLink;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExternalLinkRepository extends MongoRepository<ExternalLink, String> {

}
