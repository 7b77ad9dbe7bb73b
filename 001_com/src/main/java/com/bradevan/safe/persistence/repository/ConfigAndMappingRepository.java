package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ConfigAndMapping;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * CRUD repository for {@link ConfigAndMapping}.
 */
public interface ConfigAndMappingRepository extends MongoRepository<ConfigAndMapping, String> {
}
