/*
 * Spring Data MongoDB repository for AppInitConfig documents, giving only the inherited CRUD
 * methods.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AppInitConfig;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AppInitConfigRepository extends MongoRepository<AppInitConfig,String> {
}
