package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ServerCache;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Keeps server cache entries in MongoDB and reads and deletes them by their key rather than by id.
 */
public interface ServerCacheRepository extends MongoRepository<ServerCache, String> {

    ServerCache findByKey(String key);

    void deleteByKey(String key);

}
