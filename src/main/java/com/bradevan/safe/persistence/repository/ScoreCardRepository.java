package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ScoreCard;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Fetches a single score card by id, type or session id; each lookup returns one document or null.
 */
public interface ScoreCardRepository extends MongoRepository<ScoreCard, String> {

    ScoreCard findById(String id);

    ScoreCard findByType(String type);

    ScoreCard findBySessionId(String sessionId);
}
