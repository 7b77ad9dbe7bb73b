/*
 * Finds scrum of scrums records by session, by end and lock dates, and by the id of one of their
 * three workflows.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.ScrumOfScrums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ScrumOfScrumsRepository extends MongoRepository<ScrumOfScrums, String>{


    ArrayList<ScrumOfScrums> findBySessionId(String id);

    /**
     * The Boolean selects records where endedOn exists (true) or is absent (false); results run
     * newest end first.
     */
    List<ScrumOfScrums> findBySessionIdAndEndedOnExistsOrderByEndedOnDesc(String sessionId, Boolean isEnded);

    ScrumOfScrums findBySessionIdAndEndedOnAndLockedOn(String sessionId, Date endedOn, Date lockedOn);

    List<ScrumOfScrums> findBySessionIdInAndEndedOn(List<String> sessionIds, Date endedOn);

    /**
     * Only id and severityWorkFlow are read back, and the three workflow lookups share this
     * projection.
     */
    @Query(fields = "{ 'id' : 1, severityWorkFlow : 1}")
    ScrumOfScrums findOneByImpedimentWorkFlowId(String workFlowId);

    @Query(fields = "{ 'id' : 1, severityWorkFlow : 1}")
    ScrumOfScrums findOneByActionPointWorkFlowId(String workFlowId);

    @Query(fields = "{ 'id' : 1, severityWorkFlow : 1}")
    ScrumOfScrums findOneBySeverityWorkFlowId(String workFlowId);

    ScrumOfScrums findScrumOfScrumBySessionId(String sessionId);
}
