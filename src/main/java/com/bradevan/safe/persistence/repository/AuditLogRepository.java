/*
 * Spring Data MongoDB repository for audit logs of session boards and sessions. Several finders
 * leave out the auditData field to keep results small. Those methods return logs whose auditData
 * is unset, so a caller needing it should use a finder without the projection.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.AuditLog;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface AuditLogRepository extends MongoRepository<AuditLog,String> {

    /**
     * A 0 in fields excludes auditData and loads every other field.
     */
    @Query(fields="{ 'auditData' : 0}")
    List<AuditLog> findBySessionBoardId(String sessionBoardId);

    /**
     * Has no projection, so auditData is loaded here.
     */
    List<AuditLog> findBySessionBoardIdAndSprintIdIn(String sessionBoardId, List<String> sprintIds);

    @Query(fields="{ 'auditData' : 0}")
    List<AuditLog> findBySessionBoardIdOrderByCreatedOnDesc(String sessionBoardId);

    /**
     * Matches logs of either the board or the session, newest first.
     */
    @Query(fields="{ 'auditData' : 0}")
    List<AuditLog> findBySessionBoardIdOrSessionIdOrderByCreatedOnDesc(String sessionBoardId, String sessionId);

    /**
     * Newest first, and the Pageable picks the slice after sorting.
     */
    @Query(fields="{ 'auditData' : 0}")
    List<AuditLog> findBySessionBoardIdOrderByCreatedOnDesc(String sessionBoardId, Pageable pageable);

    AuditLog findById(String id);

    List<AuditLog> findByIdIn(Collection<String> ids);

    List<AuditLog> findAuditLogByeventType(String eventType);

    List<AuditLog> findBySessionId(String sessionId);

}
