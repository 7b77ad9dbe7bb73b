/*
 * Exposes only the CRUD and paging operations inherited from MongoRepository for
 * ThirdPartyAppConfig documents.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ThirdPartyAppConfigRepository extends MongoRepository<ThirdPartyAppConfig, String> {

}
