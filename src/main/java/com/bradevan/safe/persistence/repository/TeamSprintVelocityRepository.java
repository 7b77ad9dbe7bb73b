/*
 * Reads team velocity per sprint from MongoDB, keyed by session board id, team id and sprint id in
 * different combinations.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.TeamSprintVelocity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * TeamSprintVelocity repository for Mongo TeamSprintVelocity
 */
public interface TeamSprintVelocityRepository extends MongoRepository<TeamSprintVelocity, String>
{

    public List<TeamSprintVelocity> findBySessionBoardId(String sessionBoardId);

    public List<TeamSprintVelocity> findBySessionBoardIdIn(List<String> teamSessionBoardIds);

    public List<TeamSprintVelocity> findBySessionBoardIdAndSprintId(String sessionBoardId, String sprintId);

    /**
     * Narrowed to ArrayList so callers can use it as one directly.
     */
    public ArrayList<TeamSprintVelocity> findBySessionBoardIdAndTeamId(String sessionBoardId, String teamId);

    /**
     * Expects at most one record per board, team and sprint: it returns null if none exists and
     * fails if there are several.
     */
    public TeamSprintVelocity findBySessionBoardIdAndTeamIdAndSprintId(String sessionBoardId, String teamId, String sprintId);

    /**
     * Fixes one board and matches any of the listed sprints and any of the listed teams, with all
     * criteria joined by AND.
     */
    public List<TeamSprintVelocity> findBySessionBoardIdAndSprintIdInAndTeamIdIn(String sessionBoardId, List<String> sprintIds, List<String> teamIds);

    /**
     * Batch form across several boards. An empty collection for any argument matches nothing.
     */
    public List<TeamSprintVelocity> findBySessionBoardIdInAndSprintIdInAndTeamIdIn(Collection<String> sessionBoardIds, Collection<String> sprintids, Collection<String> teamids);

}
