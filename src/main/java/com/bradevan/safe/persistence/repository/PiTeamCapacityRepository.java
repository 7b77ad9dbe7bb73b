/*
 * Spring Data MongoDB repository for PiTeamCapacity documents, queried by session, by journey plus
 * session, or by journey, session and team together.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.Team;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiTeamCapacityRepository extends MongoRepository<PiTeamCapacity, String> {

    List<PiTeamCapacity> findByPiJourneyIdAndSessionId(String piJourneyId, String sessionId);

    PiTeamCapacity findById(String id);

    /**
     * This lookup returns a single result, so if more than one capacity matches, Spring Data
     * throws instead of picking one.
     */
    PiTeamCapacity findByPiJourneyIdAndSessionIdAndTeam(String piJourneyId, String sessionId, Team team);

    List<PiTeamCapacity> findBySessionId(String sessionId);

}
