/*
 * Loads a tenant's session boards with their session, state and teams resolved in one MongoDB
 * aggregation, then converts each result document into a SessionBoard through the MongoTemplate's
 * converter. The pipeline joins each referenced collection with $lookup on the DBRef $id, and
 * right after each join it trims the joined data to a few fields, so later stages work on small
 * embedded documents instead of references. The private helpers work on raw board documents. Three
 * of them copy the ids out of DBRef fields into caller-owned lists and attach id-only entities,
 * and three fetch projected sessions, teams or states by id into caller-owned maps keyed by id
 * string.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class StatsServiceDAOImpl implements StatsServiceDAO {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceDAOImpl.class);
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Override
	public List<SessionBoard> findSessionBoardsByIdIn(List<ObjectId> sessionBoardIds, String tenant)
			throws Exception {
		
		// When PropertyValidator rejects the id list, an empty list is returned and no query runs.
		if (!PropertyValidator.isValid(sessionBoardIds)) {
			return new LinkedList<>();
		}
		
		// A board passes only if its id is listed, its archive flag is exactly false and its
		// tenant equals the argument; a null tenant matches only boards whose tenant is null or
		// missing.
		BasicDBObject matchStage = new BasicDBObject("$match", 
				new BasicDBObject().append("_id", new BasicDBObject("$in", sessionBoardIds)).append("archive", false).append("tenant", tenant)
				);
		
		// session is stored as a DBRef, so the referenced id sits under $id; the join puts every
		// matching session into the session_joined array.
		BasicDBObject lookupSession = new BasicDBObject("$lookup",
				new BasicDBObject().append("from", KendisUtils.dbName(Session.class)).append("localField", "session.$id").
				append("foreignField", "_id").append("as", "session_joined"));
		
		// session is replaced by the first joined session, cut to its id and
		// loadOldObjectivesView, which the last stage reads to decide on objectivesMap. state,
		// teams and objectivesMap must stay listed here, or they would be dropped before their own
		// stages use them.
		BasicDBObject projectSession = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1)
				.append("archive", 1)
				.append("tenant", 1)
				.append("session", new BasicDBObject("$let", 
						new BasicDBObject()
							.append("vars", new BasicDBObject("sessionObj", new BasicDBObject("$arrayElemAt", Arrays.asList("$session_joined", 0))))
							.append("in", new BasicDBObject().append("_id", "$$sessionObj._id").append("loadOldObjectivesView", "$$sessionObj.loadOldObjectivesView"))
						))
				.append("state", 1)
				.append("teams", 1)
				.append("objectivesMap", 1));
		
		BasicDBObject lookupState = new BasicDBObject("$lookup", 
				new BasicDBObject().append("from", KendisUtils.dbName(State.class)).append("localField", "state.$id")
				.append("foreignField", "_id").append("as", "state_joined"));
		
		// state becomes the first joined state with only its _id and title, while the already
		// reduced session passes through.
		BasicDBObject projectState = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1)
				.append("archive", 1)
				.append("tenant", 1)
				.append("session", 1)
				.append("state", new BasicDBObject("$let", 
						new BasicDBObject()
							.append("vars", new BasicDBObject("stateObj", new BasicDBObject("$arrayElemAt", Arrays.asList("$state_joined", 0))))
							.append("in", new BasicDBObject().append("_id", "$$stateObj._id").append("title", "$$stateObj.title"))
						))
				.append("teams", 1)
				.append("objectivesMap", 1));
		
		// teams holds an array of DBRefs; $lookup matches the $id of each element and collects
		// every hit in teams_joined.
		BasicDBObject lookupTeams = new BasicDBObject("$lookup", 
				new BasicDBObject().append("from", KendisUtils.dbName(Team.class)).append("localField", "teams.$id")
				.append("foreignField", "_id").append("as", "teams_joined"));
		
		// objectivesMap is kept only for sessions that still use the old objectives view
		BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
				.append("_id", 1)
				.append("session", "$session")
				.append("state", "$state")
				.append("teams", new BasicDBObject()
						.append("$map", new BasicDBObject()
								.append("input", "$teams_joined")
								.append("as", "t")
								.append("in", new BasicDBObject()
										.append("_id", "$$t._id")
										.append("title", "$$t.title")
										.append("label", "$$t.label")
										.append("color", "$$t.color"))))
				.append("objectivesMap", new BasicDBObject()
                        .append("$cond", new BasicDBObject()
                                .append("if", new BasicDBObject()
                                        .append("$eq", Arrays.asList("$session.loadOldObjectivesView", true)))
                                .append("then", "$objectivesMap")
                                .append("else", "$$REMOVE"))
                )
			);
		
		// Stage order matters: the final $project reads session.loadOldObjectivesView, which
		// exists only after lookupSession and projectSession. The final stage does not list
		// archive or tenant, so the output documents carry neither.
		List<DBObject> pipeline = Arrays.asList(matchStage, lookupSession, projectSession, lookupState, projectState, lookupTeams, projectStage);
		// allowDiskUse lets stages that exceed the server's in-memory limit write to temporary
		// files instead of failing.
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(SessionBoard.class));
		List<SessionBoard> sessionBoards = new LinkedList<>();
		
		// Any error in the aggregation or the conversion is logged and rethrown, so no partial
		// board list is returned.
		try (Cursor cursor = collection.aggregate(pipeline, options)){
			while(cursor.hasNext()) {
				BasicDBObject dbObject = (BasicDBObject) cursor.next();
				// Each result document is mapped onto a SessionBoard by the template's converter
				// and appended in cursor order.
				SessionBoard sb = mongoTemplate.getConverter().read(SessionBoard.class, dbObject);
				sessionBoards.add(sb);
			}	
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}

		return sessionBoards;
	}

	/**
	 * Copies the id of each DBRef in the board's teams list into teamIds and sets the board's
	 * teams to id-only Team objects, replacing any teams already set. teamIds is changed in place
	 * and not deduplicated, and an id whose string form is not a valid ObjectId makes the ObjectId
	 * constructor throw.
	 */
	@SuppressWarnings("unchecked")
	private void handleTeamsRef(BasicDBObject sessionBoardObj, List<ObjectId> teamIds, SessionBoard sessionBoard) {
		if (!PropertyValidator.isValid(sessionBoardObj.get("teams"))) {
			return;
		}
		List<DBRef> teamRef = (List<DBRef>) sessionBoardObj.get("teams");
		List<Team> teams = new LinkedList<>();
		teamRef.forEach((teamRefObj) -> {
			teamIds.add(new ObjectId(teamRefObj.getId().toString()));
			teams.add(new Team(teamRefObj.getId().toString()));
		});
		
		sessionBoard.setTeams(teams);
	}

	/**
	 * Same pattern for the single session DBRef: its id goes into sessionIds and the board gets an
	 * id-only Session. A session value that PropertyValidator rejects leaves both unchanged.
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
	 * Same pattern for the state DBRef, adding to stateIds and setting an id-only State.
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
	 * Fetches the listed sessions with only _id and loadOldObjectivesView and stores each in
	 * sessionMap under its id string, overwriting any entry with the same id; an empty id list
	 * matches nothing.
	 */
	private void findSessionsById(Map<String, Session> sessionMap, List<ObjectId> sessionIds) {
		DBCollection sessionCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		
		BasicDBObject sessionMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", sessionIds)));
		BasicDBObject projection = new BasicDBObject("$project", new BasicDBObject("_id", 1).append("loadOldObjectivesView", 1));
		List<DBObject> pipeline = Arrays.asList(sessionMatch, projection);
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor sessionCursor = sessionCollection.aggregate(pipeline, aggregationOptions);){
			while(sessionCursor.hasNext()) {
				BasicDBObject sessionDBObject = (BasicDBObject) sessionCursor.next();
				Session session = new Session(DBUtils.getIdFromDBObject(sessionDBObject));
				// A session without the field is treated as using the old objectives view (true).
				session.setLoadOldObjectivesView(sessionDBObject.getBoolean("loadOldObjectivesView", true));
				sessionMap.put(session.getId(), session);
			}
		} catch (Exception e) {
			// The error is logged and then rethrown, and sessionMap keeps whatever entries were
			// added before the failure.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
	
	/**
	 * Fetches the listed teams cut to _id, title, label and color, builds each Team from its
	 * projected document and stores it in teamMap under its id.
	 */
	private void findTeamsById(Map<String, Team> teamMap, List<ObjectId> teamIds) {
		DBCollection teamCollection = mongoTemplate.getCollection(KendisUtils.dbName(Team.class));
		
		BasicDBObject teamMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", teamIds)));
		BasicDBObject projection = new BasicDBObject("$project", new BasicDBObject("_id", 1)
				.append("title", 1)
				.append("label", 1)
				.append("color", 1));
		List<DBObject> pipeline = Arrays.asList(teamMatch, projection);
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor teamCursor = teamCollection.aggregate(pipeline, aggregationOptions);){
			while(teamCursor.hasNext()) {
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
	 * Fetches the listed states cut to _id and title into stateMap, keyed by id.
	 */
	private void findStatesById(Map<String, State> stateMap, List<ObjectId> stateIds) {
		DBCollection stateCollection = mongoTemplate.getCollection(KendisUtils.dbName(State.class));
		
		BasicDBObject stateMatch = new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", stateIds)));
		BasicDBObject projection = new BasicDBObject("$project", new BasicDBObject("_id", 1).append("title", 1));
		List<DBObject> pipeline = Arrays.asList(stateMatch, projection);
		AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor stateCursor = stateCollection.aggregate(pipeline, aggregationOptions);){
			while(stateCursor.hasNext()) {
				BasicDBObject stateDBObject = (BasicDBObject) stateCursor.next();
				String id = DBUtils.getIdFromDBObject(stateDBObject);
				State state = new State(id);
				// getString yields null when a state has no title.
				state.setTitle(stateDBObject.getString("title"));
				stateMap.put(state.getId(), state);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}
}
