/*
 * Spring Data MongoDB repository for API tokens, keyed by provider.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ApiToken;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ApiTokenRepository extends MongoRepository<ApiToken,String> {
    /**
     * Expects at most one token per provider; a second one makes this call fail.
     */
    ApiToken findByProvider(String provider);
    long countByProvider(String provider);
}
