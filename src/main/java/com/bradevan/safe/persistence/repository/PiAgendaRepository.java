/*
 * Spring Data MongoDB repository for PiAgenda documents, adding a derived query that returns the
 * single agenda for a piJourneyId.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiAgenda;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiAgendaRepository extends MongoRepository<PiAgenda, String> {

    PiAgenda findByPiJourneyId(String piJourneyId);

}
