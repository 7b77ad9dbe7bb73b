/*
 * Spring Data MongoDB repository for PiJourney documents, adding single-result lookups by
 * sessionId and by ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiJourney;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiJourneyRepository extends MongoRepository<PiJourney, String> {
    PiJourney findBySessionId(String sessionId);
    PiJourney findById(String piJourneyId);
}
