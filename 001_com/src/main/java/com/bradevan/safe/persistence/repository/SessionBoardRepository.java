/*
 * Queries session boards, which may sit under a parent board, by session, parent, containers,
 * teams, creator and id. Many methods carry a projection, so only the listed fields are filled on
 * the returned boards and the rest stay null. Callers should read only the fields that a query
 * lists. Saving a projected board back would replace the stored document with its partial copy.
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
	 * Returns top-level boards only. This method orders by createdOn and the next one by
	 * creationDate, which are two distinct fields.
	 */
	List<SessionBoard> findByParentBoardIsNullOrderByCreatedOnAsc();

	List<SessionBoard> findByParentBoardIsNullOrderByCreationDateAsc();

	@Query(fields = "{ 'title' : 1, 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1}")
	List<SessionBoard> findByParentBoardIsNotNullOrderByCreatedOnAsc();

	/**
	 * Returns the board whose id is the first argument together with every board whose parentBoard
	 * matches the second, oldest first. Passing the same id twice gives a board and its children.
	 */
	@Query(fields = "{ 'title' : 1, session : 1, 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1, 'stateChangeDate' : 1}")
	List<SessionBoard> findByIdOrParentBoardOrderByCreatedOnAsc(String id, String id2);

	@Query(fields = "{'session' : 1, 'state' : 1, 'parentBoard': 1, 'teams': 1, 'containers': 1, 'createdOn': 1, " +
					"'createdBy': 1, 'updatedOn': 1, 'creationDate' : 1,'tenant' : 1 }")
	List<SessionBoard> findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(List<Session> sessions);

	List<SessionBoard> findBySessionInAndParentBoardIsNotNullOrderByCreatedOnDesc(List<Session> sessions);

	/**
	 * Ordering comes from the caller's Sort instead of from the method name.
	 */
	@Query(fields = "{ 'state' : 1, 'parentBoard' : 1, 'createdOn' : 1, 'createdBy' : 1,'updatedOn': 1, 'creationDate' : 1 }")
	List<SessionBoard> findBySessionInAndParentBoardIsNotNull(List<Session> sessions, Sort sort);

	List<SessionBoard> findByIdIn(List<String> board);

	/**
	 * Only state and id are filled, for cheap state checks across many boards.
	 */
	@Query(fields = "{ 'state' : 1}")
	List<SessionBoard> findBoardsByIdIn(List<String> board);

	List<SessionBoard> findByContainersId(String containerId);

	@Query(fields = "{ 'session': 1, 'containers': 1 }")
	List<SessionBoard> findByContainersIdIn(List<String> containerId);

	@Query(fields = "{ 'session':1,'title': 1,'color': 1,'prefix': 1,'teams': 1, 'containers': 1}")
	List<SessionBoard> findEssentialsByIdIn(List<String> ids);

	/**
	 * Matches boards whose containers list holds any of the given containers.
	 */
	@Query(fields = "{ 'state' : 1, session : 1, 'createdOn' : 1, 'createdBy' : 1,'updatedOn': 1, 'creationDate' : 1, 'tenant' : 1, 'containers':1, 'teamSequence':1, 'teams':1 }")
	List<SessionBoard> findByContainersIn(Collection<Container> containers);

	List<SessionBoard> findByTeamsId(String teamId);

	List<SessionBoard> findBySessionId(String sessionId);

	SessionBoard findById(String id);

	@Query(fields = "{ 'title' : 1, 'tenant' : 1}")
	SessionBoard findBoardById(String id);

	List<SessionBoard> findBySessionIdOrderByCreatedOnAsc(String sessionId);

	List<SessionBoard> findBySessionIdOrderByCreatedOnDesc(String sessionId);

	List<SessionBoard> findBySessionIdIn(List<String> objectIds);

	List<SessionBoard> findBySessionIn(List<Session> sessions);

	/**
	 * Single-result query: more than one board with this session and state raises an exception,
	 * and no match gives null.
	 */
	SessionBoard findOneBySessionAndState(Session session, State parentState);

	@Query(fields = "{'session':1 }")
	SessionBoard findSessionBoardById(String id);

	@Query(fields = "{'session':1 , 'teamSequence':1, 'containers':1, 'teams':1 }")
	List<SessionBoard> findSessionBoardByIdIn(List<String> id);

	List<SessionBoard> findBycreatedBy(String id);

	@Query(fields = "{'title' : 1,'id': 1, 'containers':1, 'teams':1,}")
	List<SessionBoard> findSessionBoardsByIdIn(Collection<String> board);

	@Query(fields = "{'id': 1, 'session':1}")
	List<SessionBoard> findBoardsBySessionIn(List<Session> sessionList);

    @Query(fields = "{'id': 1, 'teams':1, 'containers':1}")
    List<SessionBoard> findBoardsForTeamsBySessionIn(List<Session> sessions);
}
