/*
 * Stores dependency limits for a session in MongoDB. Limits are read back per session and removed
 * by team or by sprint within that session.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Dependency limit repository for Mongo TeamSprintDependencyLimit
 */
public interface TeamSprintDependencyLimitRepository extends MongoRepository<TeamSprintDependencyLimit, String>
{

    public List<TeamSprintDependencyLimit> findBySessionId(String sessionId);

    public void deleteBySessionIdAndTeamId(String sessionId, String teamId);

    public void deleteBySessionIdAndSprintId(String sessionId, String sprintId);

    /**
     * Returns null when the session has no limit and fails when it has more than one.
     */
    public TeamSprintDependencyLimit findOneBySessionId(String sessionId);
}
