/*
 * Spring Data MongoDB repository for PiUserCapacity documents with String ids. Spring builds both
 * finders from their method names, joining every named field with AND. Each finder returns one
 * capacity record for a team member in a given role on a session board.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.User;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Both finders return null when nothing matches. The second can match records from any journey, so
 * it is more likely than the first to find several.
 */
public interface PiUserCapacityRepository extends MongoRepository<PiUserCapacity, String> {

    /**
     * Several matches raise an exception.
     */
    PiUserCapacity findByPiJourneyIdAndSessionBoardIdAndTeamIdAndUserAndSystemRole(String piJourneyId, String sessionBoardId,
                                                                                    String teamId, User user,
                                                                                    PiSystemRole systemRole);

    /**
     * Same lookup as above, but without the journey id criterion.
     */
    PiUserCapacity findByTeamIdAndSystemRoleAndSessionBoardIdAndUser(String teamId, PiSystemRole systemRole,
                                                                      String sessionBoardId, User user);

}
