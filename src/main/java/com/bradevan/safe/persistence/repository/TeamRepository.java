/*
 * Declares the Spring Data MongoDB lookups for Team documents by board, id, title, workspace and
 * tfsId, several of them with projections that load only some fields.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface TeamRepository extends MongoRepository<Team, String> {

    Team findByBoardId(String boardId);

    /**
     * The three id-list lookups differ only in projection: this one loads id and title,
     * findTeamsByIdIn adds label, color and syncedFlag, and findTeamByIdIn adds label.
     */
    @Query(fields = "{ 'id' : 1, title : 1}")
    List<Team> findByIdIn(List<String> ids);

    @Query(fields = "{ 'id' : 1, title : 1, label : 1, color : 1, syncedFlag : 1}")
    List<Team> findTeamsByIdIn(List<String> ids);

    List<Team> findByWorkSpacesIn(List<WorkSpace> workSpaces);

    List<Team> findByWorkSpaces(WorkSpace workSpace);

    /**
     * Leaves workSpaces out of the result, and the title match ignores case.
     */
    @Query(fields = "{ 'workSpaces' : 0}")
    Team findByTitleIgnoreCase(String title);

    @Query(fields = "{ 'workSpaces' : 0}")
    Team findByTitleIgnoreCaseAndWorkSpaces(String title, WorkSpace workSpace);

	@Query(fields = "{ 'id' : 1, title : 1,label :1}")
    List<Team> findTeamByIdIn(List<String> ids);

	Team findTeamById(String id);

    @Query(fields = "{ 'workSpaces' : 0}")
    List<Team> findByTfsIdIn(List<String> tfsIds);

    
}
