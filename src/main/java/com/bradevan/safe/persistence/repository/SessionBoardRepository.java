/*
 * Derived MongoDB queries over session boards, which form a two-level tree: top-level boards have
 * no parentBoard, and child boards point to one. Lookups go by id, session, container or team.
 * Many methods carry a fields projection sized to one use, so the entities they return hold only
 * those fields and the rest stay unset. The projection a caller picks therefore decides which
 * properties it may read.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface SessionBoardRepository extends MongoRepository<SessionBoard, String> {

    List<SessionBoard> findAllByOrderByCreatedOnAsc();

    /**
     * Top-level boards sorted by createdOn; the next method sorts the same set by creationDate,
     * and in ascending order boards that lack the sort field come first.
     */
    List<SessionBoard> findByParentBoardIsNullOrderByCreatedOnAsc();

    List<SessionBoard> findByParentBoardIsNullOrderByCreationDateAsc();

    @Query(fields="{ 'title' : 1, 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1}")
    List<SessionBoard> findByParentBoardIsNotNullOrderByCreatedOnAsc();

    /**
     * A document matches when its id equals id or its parentBoard equals parentBoard, so passing
     * one board's id for both returns that board and its children, oldest first.
     */
    @Query(fields="{ 'title' : 1, session : 1, 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1, 'stateChangeDate' : 1}")
    List<SessionBoard> findByIdOrParentBoardOrderByCreatedOnAsc(String id, String parentBoard);

    /**
     * Top-level boards of any of the given sessions, newest first, loaded without their title.
     */
    @Query(fields="{'session' : 1, 'state' : 1, 'parentBoard': 1, 'teams': 1, 'containers': 1, 'createdOn': 1, 'createdBy': 1, 'updatedOn': 1, 'creationDate' : 1,'tenant' : 1 }")
    List<SessionBoard> findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(List<Session> sessionList);

    List<SessionBoard> findBySessionInAndParentBoardIsNotNullOrderByCreatedOnDesc(List<Session> sessionList);

    @Query(fields = "{ 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1,'updatedOn': 1, 'creationDate' : 1 }")
    List<SessionBoard> findBySessionInAndParentBoardIsNotNull(List<Session> sessionList, Sort sort);

    List<SessionBoard> findByIdIn(List<String> id);

    /**
     * Loads only state, besides the id, for checking the states of many boards at once.
     */
    @Query(fields = "{ 'state' : 1}")
    List<SessionBoard> findBoardsByIdIn(List<String> id);

    /**
     * Matches boards whose containers.id equals the given container id.
     */
    List<SessionBoard> findByContainersId(String containerId);

    @Query(fields="{ 'session': 1, 'containers': 1 }")
    List<SessionBoard> findByContainersIdIn(List<String> containerId);

    @Query(fields="{ 'session':1,'title': 1,'color': 1,'prefix': 1,'teams': 1, 'containers': 1}")
    List<SessionBoard> findEssentialsByIdIn(List<String> id);

    /**
     * Matches boards whose containers hold any of the given Container values, loading the fields
     * needed to work with their containers and teams.
     */
    @Query(fields = "{ 'state' : 1, session : 1, 'createdOn' : 1, 'createdBy' : 1,'updatedOn': 1, 'creationDate' : 1, 'tenant' : 1, 'containers':1, 'teamSequence':1, 'teams':1 }")
    List<SessionBoard> findByContainersIn(Collection<Container> containers);

    List<SessionBoard> findByTeamsId(String id);

    List<SessionBoard> findBySessionId(String id);

    SessionBoard findById(String id);

    @Query(fields="{ 'title' : 1, 'tenant' : 1}")
    SessionBoard findBoardById(String id);

    List<SessionBoard> findBySessionIdOrderByCreatedOnAsc(String sessionId);

    List<SessionBoard> findBySessionIdOrderByCreatedOnDesc(String sessionId);

    List<SessionBoard> findBySessionIdIn(List<String> sessionId);

    List<SessionBoard> findBySessionIn(List<Session> sessions);

    /**
     * Single match on both session and state; more than one matching board raises an error.
     */
    SessionBoard findOneBySessionAndState(Session session, State state);

    /**
     * Unlike findBySessionId, returns a single board holding only id, teams and session.
     */
    @Query(fields="{'id': 1, 'teams':1, 'session':1}")
    SessionBoard findOneBySessionId(String id);

    @Query(fields="{'session':1 }")
    SessionBoard findSessionBoardById(String id);

    @Query(fields="{'session':1 , 'teamSequence':1, 'containers':1, 'teams':1 }")
    List<SessionBoard> findSessionBoardByIdIn(List<String> ids);

    List<SessionBoard> findBycreatedBy(String name);

    @Query(fields="{'title' : 1,'id': 1, 'containers':1, 'teams':1,}")
    List<SessionBoard> findSessionBoardsByIdIn(Collection<String> boardIds);

    @Query(fields="{'id': 1, 'session':1}")
    List<SessionBoard> findBoardsBySessionIn(List<Session> sessions);

    /**
     * Loads the teams and containers of the boards in the given sessions, for team lookups across
     * sessions.
     */
    @Query(fields="{'id': 1, 'teams':1, 'containers':1}")
    List<SessionBoard> findBoardsForTeamsBySessionIn(List<Session> sessions);

}
