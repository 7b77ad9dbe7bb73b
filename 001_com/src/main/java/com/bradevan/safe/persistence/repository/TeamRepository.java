/*
 * Looks up Team documents in MongoDB by board id, by id, or by linked workspaces. The IdIn finders
 * differ only in projection: findByIdIn returns id and title, findTeamByIdIn adds label, and
 * findTeamsByIdIn also adds color and syncedFlag.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface TeamRepository extends MongoRepository<Team, String>
{

    public Team findByBoardId(String boardId);

    @Query(fields = "{ 'id' : 1, title : 1}")
    public List<Team> findByIdIn(List<String> teamIds);

    @Query(fields = "{ 'id' : 1, title : 1, label : 1, color : 1, syncedFlag : 1}")
    public List<Team> findTeamsByIdIn(List<String> teamIds);

    List<Team> findByWorkSpacesIn(List<WorkSpace> workSpaces);

    List<Team> findByWorkSpaces(WorkSpace workSpace);

    @Query(fields = "{ 'id' : 1, title : 1,label :1}")
    List<Team> findTeamByIdIn(List<String> teamIds);

    Team findTeamById(String teamId);
}
