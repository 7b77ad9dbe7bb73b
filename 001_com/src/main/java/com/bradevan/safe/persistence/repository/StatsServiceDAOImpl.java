/*
 * Loads the non-archived SessionBoard documents of one tenant by id. It then replaces each board's
 * session, team and state references with light copies read from their own collections.
 * findSessionBoardsByIdIn first streams the boards. The three handle…Ref helpers turn each DBRef
 * into an id-only placeholder entity and collect the referenced ids into one list per type. One
 * lookup per type then runs concurrently, each filling its own map keyed by id. After all three
 * finish, the placeholders are swapped for the loaded entities. No map is read before the join, so
 * a map is never shared between threads while it is being filled.
 */
package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose mongoTemplate is injected by field, so an instance created with new has no
 * template to query.
 */
@Service
public class StatsServiceDAOImpl implements StatsServiceDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceDAOImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Boards come back in cursor order, and ids with no matching non-archived board of this tenant
	 * are dropped, so the result can be shorter than the input. The follow-up session, team and
	 * state lookups match on _id alone.
	 */
	@Override
	public List<SessionBoard> findSessionBoardsByIdIn(List<ObjectId> sessionBoardIds, String tenant) throws Exception {
		// An id list that PropertyValidator rejects yields a new empty list without querying the
		// database.
		if (!PropertyValidator.isValid(sessionBoardIds)) {
			return new LinkedList<>();
		}

		BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject().append("_id", new BasicDBObject("$in", sessionBoardIds))
				.append("archive", false).append("tenant", tenant));

		// Each board is rebuilt from its _id plus the session, teams and state references read
		// back here.
		BasicDBObject projectionStage = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1).append("objectivesMap", 1).append("teams", 1).append("session", 1).append("state", 1));

		final List<DBObject> pipeLine = Arrays.asList(matchStage, projectionStage);
		// allowDiskUse lets the server spill large aggregation stages to disk instead of failing
		// at its memory limit; the three lookups below use the same option.
		final AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
		final DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));

		List<SessionBoard> sessionBoards = new LinkedList<>();
		// Ids are gathered in board order and repeat when boards share a session, team or state;
		// $in tolerates the duplicates and each map keeps one entry per id.
		List<ObjectId> sessionIds = new LinkedList<>();
		List<ObjectId> teamIds = new LinkedList<>();
		List<ObjectId> stateIds = new LinkedList<>();
		// Each map is written by exactly one async lookup and read here only after the join.
		Map<String, Session> sessionMap = new HashMap<>();
		Map<String, Team> teamMap = new HashMap<>();
		Map<String, State> stateMap = new HashMap<>();

		// A failure while reading boards is logged and rethrown, so no partial board list is
		// returned.
		try (Cursor cursor = collection.aggregate(pipeLine, options)) {
			while (cursor.hasNext()) {
				BasicDBObject dbObject = (BasicDBObject) cursor.next();
				SessionBoard sessionBoard = new SessionBoard();
				sessionBoard.setId(DBUtils.getIdFromDBObject(dbObject));

				// A helper leaves its field unset when the reference is absent or rejected, which
				// the null checks in the merge step rely on.
				handleSessionRef(dbObject, sessionIds, sessionBoard);
				handleTeamsRef(dbObject, teamIds, sessionBoard);
				handleStateRef(dbObject, stateIds, sessionBoard);
				sessionBoards.add(sessionBoard);

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}

		// runAsync without an executor runs on the common ForkJoinPool; the three queries are
		// independent and run in parallel.
		CompletableFuture<Void> sessionFuture = CompletableFuture.runAsync(() -> findSessionsById(sessionMap, sessionIds));
		CompletableFuture<Void> teamFuture = CompletableFuture.runAsync(() -> findTeamsById(teamMap, teamIds));
		CompletableFuture<Void> stateFuture = CompletableFuture.runAsync(() -> findStatesById(stateMap, stateIds));

		// get() blocks until all three finish. If any lookup throws, it surfaces here wrapped in
		// an ExecutionException and no boards are returned. The join also makes the maps' contents
		// visible to this thread.
		CompletableFuture.allOf(sessionFuture, teamFuture, stateFuture).get();

		sessionBoards.forEach(sessionBoard -> {

			// A session id with no loaded document maps to null, so the board's session becomes
			// null rather than keeping its id-only placeholder.
			if (sessionBoard.getSession() != null) {
				sessionBoard.setSession(sessionMap.get(sessionBoard.getSession().getId()));
			}
			if (sessionBoard.getTeams() != null) {
				// An unmatched team keeps its placeholder, so the list keeps its length and order;
				// refs [A, B] with only A found give [loaded A, placeholder B].
				List<Team> updatedTeams = sessionBoard.getTeams().stream().map(team -> {
					Team updatedTeam = teamMap.get(team.getId());
					return updatedTeam != null ? updatedTeam : team;
				}).collect(Collectors.toList());
				sessionBoard.setTeams(updatedTeams);
			}
			// As with sessions, a state id with no loaded document leaves the board's state null.
			if (sessionBoard.getState() != null) {
				sessionBoard.setState(stateMap.get(sessionBoard.getState().getId()));
			}
		});

		return sessionBoards;
	}

	/**
	 * Reads the teams value as a list of DBRefs, records each id for the batch lookup and stores
	 * an id-only Team per ref in the same order. A ref id that does not parse as an ObjectId makes
	 * the constructor throw IllegalArgumentException, which fails the whole board read.
	 */
	private void handleTeamsRef(BasicDBObject sessionBoardObj, List<ObjectId> teamIds, SessionBoard sessionBoard) {
		if (!PropertyValidator.isValid(sessionBoardObj.get("teams"))) {
			return;
		}
		List<DBRef> teamRef = (List<DBRef>) sessionBoardObj.get("teams");
		List<Team> teams = new LinkedList<>();
		teamRef.forEach(teamRefObj -> {
			teamIds.add(new ObjectId(teamRefObj.getId().toString()));
			teams.add(new Team(teamRefObj.getId().toString()));
		});
		sessionBoard.setTeams(teams);
	}

	/**
	 * Single session DBRef: its id joins sessionIds and the board holds an id-only Session until
	 * the merge step.
	 */
	private void handleSessionRef(BasicDBObject sessionBoardObj, List<ObjectId> sessionIds, SessionBoard sessionBoard) {
		if (!PropertyValidator.isValid(sessionBoardObj.get("session"))) {
			return;
		}
		DBRef sessionRef = (DBRef) sessionBoardObj.get("session");
		sessionIds.add(new ObjectId(sessionRef.getId().toString()));
		sessionBoard.setSession(new Session(sessionRef.getId().toString()));
	}

	/**
	 * Single state DBRef, handled the same way as the session reference.
	 */
	private void handleStateRef(BasicDBObject sessionBoardObj, List<ObjectId> stateIds, SessionBoard sessionBoard) {
		if (!PropertyValidator.isValid(sessionBoardObj.get("state"))) {
			return;
		}
		DBRef stateRef = (DBRef) sessionBoardObj.get("state");
		stateIds.add(new ObjectId(stateRef.getId().toString()));
		sessionBoard.setState(new State(stateRef.getId().toString()));
	}

	/**
	 * Fills sessionMap with Session objects that carry only their id and loadOldObjectivesView; an
	 * empty id list makes $in match nothing and leaves the map empty.
	 */
	private void findSessionsById(Map<String, Session> sessionMap, List<ObjectId> sessionIds) {
		final DBCollection sessionCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		final BasicDBObject sessionMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", sessionIds)));
		final BasicDBObject projection = new BasicDBObject("$project",
				new BasicDBObject("_id", 1).append("loadOldObjectivesView", 1));
		final List<DBObject> pipeline = Arrays.asList(sessionMatch, projection);
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor sessionCursor = sessionCollection.aggregate(pipeline, aggregationOptions)) {
			while (sessionCursor.hasNext()) {
				BasicDBObject sessionDBObject = (BasicDBObject) sessionCursor.next();
				Session session = new Session(DBUtils.getIdFromDBObject(sessionDBObject));
				// A document without this field is read as true.
				session.setLoadOldObjectivesView(sessionDBObject.getBoolean("loadOldObjectivesView", true));
				sessionMap.put(session.getId(), session);
			}
		} catch (Exception e) {
			// Rethrowing makes the async task's future complete exceptionally, which the join in
			// findSessionBoardsByIdIn then reports.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		
	}

	/**
	 * Projects _id, title, label and color and passes each document to the Team constructor. The
	 * map key is the id that constructor sets, and it must equal the DBRef id string for the merge
	 * to find the team.
	 */
	private void findTeamsById(Map<String, Team> teamMap, List<ObjectId> teamIds) {
		final DBCollection teamCollection = mongoTemplate.getCollection(KendisUtils.dbName(Team.class));
		final BasicDBObject teamMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", teamIds)));
		final BasicDBObject projection = new BasicDBObject("$project",
				new BasicDBObject("_id", 1).append("title", 1).append("label", 1).append("color", 1));
		final List<DBObject> pipeline = Arrays.asList(teamMatch, projection);
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor teamCursor = teamCollection.aggregate(pipeline, aggregationOptions)) {
			while (teamCursor.hasNext()) {
				BasicDBObject teamDBObject = (BasicDBObject) teamCursor.next();
				Team team = new Team(teamDBObject);
				teamMap.put(team.getId(), team);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		
	}

	/**
	 * Builds State objects with only id and title; a document lacking title gives a null title.
	 */
	private void findStatesById(Map<String, State> stateMap, List<ObjectId> stateIds) {
		final DBCollection stateCollection = mongoTemplate.getCollection(KendisUtils.dbName(State.class));
		final BasicDBObject stateMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", stateIds)));
		final BasicDBObject projection = new BasicDBObject("$project", new BasicDBObject("_id", 1).append("title", 1));
		final List<DBObject> pipeline = Arrays.asList(stateMatch, projection);
		final AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

		try (Cursor stateCursor = stateCollection.aggregate(pipeline, aggregationOptions)) {
			while (stateCursor.hasNext()) {
				BasicDBObject stateDBObject = (BasicDBObject) stateCursor.next();
				String id = DBUtils.getIdFromDBObject(stateDBObject);
				State state = new State(id);
				state.setTitle(stateDBObject.getString("title"));
				stateMap.put(state.getId(), state);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		
	}
}
