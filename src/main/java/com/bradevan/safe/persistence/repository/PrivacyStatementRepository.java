/*
 * Spring Data MongoDB repository for PrivacyStatement documents, adding a derived query that lists
 * every statement of one tenant.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PrivacyStatement;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PrivacyStatementRepository extends MongoRepository<PrivacyStatement, String> {

    List<PrivacyStatement> findByTenant(String tenant);

}
