/*
 * Fetches one tenant's Config: null if none, an exception if several.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Config;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ConfigRepository extends MongoRepository<Config, String> {

    Config findByTenant(String tenant);
}
