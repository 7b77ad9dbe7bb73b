/*
 * A Spring Data repository of resume tokens, with a derived query that finds a token by its
 * collection name.
 */
package com.bradevan.safe.change.stream.dao;

import com.bradevan.safe.change.stream.model.ResumeToken;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ResumeTokenRepository extends MongoRepository<ResumeToken, String> {

    ResumeToken findByCollectionName(String className);
}
