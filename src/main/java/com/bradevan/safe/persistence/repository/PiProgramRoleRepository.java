/*
 * Spring Data MongoDB repository for PiProgramRole documents, with derived queries on piJourneyId,
 * alone or combined with a system role and either a user or a team ID.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.User;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PiProgramRoleRepository extends MongoRepository<PiProgramRole, String> {

    List<PiProgramRole> findByPiJourneyId(String piJourneyId);
    List<PiProgramRole> findBySystemRoleAndUserAndPiJourneyId(PiSystemRole systemRole, User user, String piJourneyId);
    /**
     * Returns one role or null when none matches, and Spring Data throws if more than one document
     * matches.
     */
    PiProgramRole findBySystemRoleAndTeamIdAndPiJourneyId(PiSystemRole systemRole, String teamId, String piJourneyId);

}
