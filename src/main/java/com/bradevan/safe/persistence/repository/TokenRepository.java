/*
 * Finds Token documents in MongoDB by series or by username; deleteByUsername removes every token
 * for that user.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Token;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TokenRepository extends MongoRepository<Token, String> {

    Token findBySeries(String series);

    Token findByUsername(String username);

    void deleteByUsername(String username);

}
