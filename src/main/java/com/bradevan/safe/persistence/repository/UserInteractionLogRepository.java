/*
 * Finds and counts UserInteractionLog documents by user, action type and time window.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.UserInteractionLog;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface UserInteractionLogRepository extends MongoRepository<UserInteractionLog, String> {
    List<UserInteractionLog> findByUser(String userId);
    List<UserInteractionLog> findByActionType(String actionType);
    /**
     * Spring Data MongoDB derives Between as $gt and $lt, so entries stamped exactly at start or
     * end are left out.
     */
    List<UserInteractionLog> findByTimestampBetween(Date start, Date end);
    List<UserInteractionLog> findByUserAndTimestampBetween(String userId, Date start, Date end);
    Long countByUser(String userId);
    Long countByActionType(String actionType);
}
