package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Hand-built MongoDB queries; nearly every one adds the logged-in user's tenant as a criterion.
 * Blank input yields an empty list, null or false instead of a query.
 */
@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	/**
	 * Find risks linked to a specific session ID.
	 * Only returns risks that are NOT linked to PI boards OR are linked to the specified session.
	 */
	public List<Risk> findRiskByLinkedSessionId(String sessionId, String riskRegisterId) {
		try {
			// A blank sessionId returns nothing, not even the unlinked risks the filter would
			// otherwise match.
			if(!PropertyValidator.isValid(sessionId))
				return new LinkedList<Risk>();
            
			
			// Both size(0) and exists(false) are needed because $size does not match a missing
			// field. A risk with no links matches every session, while a risk linked elsewhere
			// matches only when one element's id equals sessionId. riskRegisterId is not checked
			// first, so a non-hex value throws inside the try and yields an empty list.
			Query query = new Query(
					new Criteria().andOperator(
							Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
							Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
							// Condition: (linkedPiBoards is empty OR linkedPiBoards contains sessionId)
							new Criteria().orOperator(
									Criteria.where("linkedPiBoards").size(0),
									Criteria.where("linkedPiBoards").exists(false),
									Criteria.where("linkedPiBoards.id").is(sessionId)
									)
							)
					);

			return mongoTemplate.find(query, Risk.class);
		} catch (Exception ex) {
			LOGGER.error("Error finding risks by linked session ID: " + StringUtils.getTraceString(ex));
			return new LinkedList<Risk>();
		}
	}

	/**
	 * Find risks linked to a specific Solution Board ID.
	 * Only returns risks that are NOT linked to any solution boards OR are linked to the specified solution board.
	 */
	public List<Risk> findRiskByLinkedSolutionBoardId(String solutionBoardId, String riskRegisterId) {
		try {
			if(!PropertyValidator.isValid(solutionBoardId))
				return new LinkedList<Risk>();
			
			// Same three-way match as the session query; a missing array, an empty array or a
			// matching element id each qualify.
			Query query = new Query(
					new Criteria().andOperator(
							Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
							Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
							// Condition: (linkedSolutionBoards is empty OR linkedSolutionBoards contains solutionBoardId)
							new Criteria().orOperator(
									Criteria.where("linkedSolutionBoards").size(0),
									Criteria.where("linkedSolutionBoards").exists(false),
									Criteria.where("linkedSolutionBoards.id").is(solutionBoardId)
									)
							)
					);

			return mongoTemplate.find(query, Risk.class);
		} catch (Exception ex) {
			LOGGER.error("Error finding risks by linked solution board ID: " + StringUtils.getTraceString(ex));
			return new LinkedList<Risk>();
		}
	}

	/**
	 * Find risks linked to a specific Collection ID.
	 * Only returns risks that are NOT linked to any org collections OR are linked to the specified collection.
	 */
	public List<Risk> findRiskByLinkedOrgCollection(String workSpaceId, String riskRegisterId) {
		try {
			if(!PropertyValidator.isValid(workSpaceId))
				return new LinkedList<Risk>();
            
			
			// Same three-way match as the session query; a non-hex riskRegisterId ends in the
			// catch and an empty list.
			Query query = new Query(
					new Criteria().andOperator(
							Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
							Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
							// Condition: (linkedOrgCollections is empty OR linkedOrgCollections contains workSpaceId)
							new Criteria().orOperator(
									Criteria.where("linkedOrgCollections").size(0),
									Criteria.where("linkedOrgCollections").exists(false),
									Criteria.where("linkedOrgCollections.id").is(workSpaceId)
									)
							)
					);

			return mongoTemplate.find(query, Risk.class);
		} catch (Exception ex) {
			LOGGER.error("Error finding risks by linked collection ID: " + StringUtils.getTraceString(ex));
			return new LinkedList<Risk>();
		}
	}

	/**
	 * Find all sessions linked to a specific risk register.
	 * Only returns _id, title, almEnabled, parentItem, childItem, jiraFlaggedFieldEnabled, kendisFlaggedFieldEnabled,
	 * activeSessionBoard
	 */
	public List<Session> findSessionsByRiskRegisterId(String riskRegisterId) {
		// ObjectId.isValid is checked up front because this method has no try block and new
		// ObjectId throws on non-hex input.
		if (!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId)) {
			LOGGER.debug("Invalid or undefined riskRegisterId: {}", riskRegisterId);
			return new LinkedList<Session>();
		}
		
		// Build query
		Query query = new Query();
		query.addCriteria(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		//we need to return below fields, rest we dont need
		query.fields().include("_id");
		query.fields().include("title");
		query.fields().include("almEnabled");
		query.fields().include("parentItem");
		query.fields().include("childItem");
		query.fields().include("jiraFlaggedFieldEnabled");
		query.fields().include("kendisFlaggedFieldEnabled");
		query.fields().include("activeSessionBoard");
		
		return mongoTemplate.find(query, Session.class);
	}
	
	/**
	 * Find all solution boards linked to a specific risk register.
	 * Only returns _id and title.
	 */
	public List<SolutionBoard> findSolutionBoardsByRiskRegisterId(String riskRegisterId) {
		if (!PropertyValidator.isValid(riskRegisterId))
			return new LinkedList<SolutionBoard>();
		
		Query query = new Query();
		// in() with one ObjectId matches when any element of the riskRegisters array has that $id.
		// Only isValid is checked, so a non-hex id throws IllegalArgumentException to the caller.
		query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		// Only return _id and title
		query.fields().include("_id");
		query.fields().include("title");
		return mongoTemplate.find(query, SolutionBoard.class);
	}
	
	/**
	 * Find all collection boards linked to a specific risk register.
	 * Only returns _id and title.
	 */
	public List<WorkSpace> findOrgCollectionByRiskRegisterId(String riskRegisterId) {
		if (!PropertyValidator.isValid(riskRegisterId))
			return new LinkedList<WorkSpace>();
		
		Query query = new Query();
		// Same array match as for solution boards; a non-hex id throws to the caller.
		query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		// Only return _id and title
		query.fields().include("_id");
		query.fields().include("title");
		return mongoTemplate.find(query, WorkSpace.class);
	}
	
	/**
	 * Aggregation for finding sessions linked to risk registers
	 */
	public List<Session> findSessionsByRiskRegisterIdIn(List<ObjectId> riskRegisterId){
		
		List<Session> sessions = new LinkedList<Session> ();
		
		if(!PropertyValidator.isValid(riskRegisterId))
			return sessions;
		
		BasicDBObject matchQuery = new BasicDBObject("$match",
				new BasicDBObject().append("riskRegister.$id", new BasicDBObject("$in",riskRegisterId))
				.append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
				.append("archive", false));
		
		BasicDBObject projection = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1)
				.append("title", 1)
				.append("almEnabled", 1)
				.append("parentItem", 1)
				.append("childItem", 1)
				.append("jiraFlaggedFieldEnabled", 1)
				.append("kendisFlaggedFieldEnabled", 1)
				.append("activeSessionBoard", 1)
				.append("riskRegister", 1));
		
		// $match runs before $project, so tenant and archive filtering works even though the
		// projection drops those fields. riskRegister is kept so each session carries its register
		// reference.
		List<DBObject> stages = Arrays.asList(matchQuery, projection);
		
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
		// allowDiskUse lets the server spill large stages to temporary files instead of failing at
		// its in-memory limit.
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
		
		// Sessions read before a cursor failure stay in the list, so an error returns a partial
		// result rather than an empty one.
		try(Cursor cursor=collection.aggregate(stages,options)){
			while(cursor.hasNext()) {
				DBObject doc=cursor.next();
				
				Session session = new Session((BasicDBObject)doc);
				
				sessions.add(session);
			}
		} catch (Exception ex) {
			// finding document is failed for sessions
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return sessions;
		
		
	}
	
	/**
	 * Fetch all solution boards with lightweight projection (_id, title)
	 * Filtered by rowStatus: 0 (not archived) and tenant
	 */
	public List<SolutionBoard> fetchSolutionBoardListWithIdTitle() {
		Query query = new Query();
		
		// Only return _id and title
		query.fields().include("_id");
		query.fields().include("title");
		
		// Apply filters: rowStatus = 0 and current tenant from user context
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
		List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
		
		return solutionBoards;
	}
	
	/**
	 * Fetch the IDs of all solution boards that have linked risk registers
	 * Filtered by rowStatus: 0, tenant, and riskRegisters array is not null/empty
	 */
	public List<String> fetchSolutionBoardIdsWithLinkedRiskRegisters() {
		Query solutionQuery = new Query();
		
		// Only return _id
		solutionQuery.fields().include("_id");
		
		// Apply filters: rowStatus = 0 and current tenant from user context
		solutionQuery.addCriteria(Criteria.where("rowStatus").is(0));
		solutionQuery.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
		// Filter: riskRegisters is not null and array size is not 0
		solutionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));
		
		List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
		// Extract and return only solution board IDs
		return solutionBoards.stream().map(BaseEntity::getId).collect(Collectors.toList());
	}
	
	/**
	 * Fetch all collection boards with lightweight projection (_id, title, type)
	 * Filtered by rowStatus: 0 (not archived) and tenant
	 */
	public List<WorkSpace> fetchCollectionListWithIdTitle() {
		Query query = new Query();
		
		// Only return _id, title and type
		query.fields().include("_id");
		query.fields().include("title");
		query.fields().include("type");
		
		// Tenant comes from the security principal's context map here, not from UserContextUtil as
		// in the methods above.
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// String.valueOf turns a missing tenant entry into the text "null", so the query then
		// matches tenant "null" instead of failing.
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		
		// Apply filters: tenant from user context and rowStatus = 0
		query.addCriteria(Criteria.where("tenant").is(tenant));
		// Exclude workspaces where isModule is true (only include where isModule is null or false)
		query.addCriteria(
				new Criteria().orOperator(
						Criteria.where("isModule").is(null),
						Criteria.where("isModule").is(false)
						)
				);
		query.addCriteria(Criteria.where("rowStatus").is(0));
		
		List<WorkSpace> collections = mongoTemplate.find(query, WorkSpace.class);
		
		return collections;
	}
	
	/**
	 * Fetch all solution boards that have linked risk registers with lightweight projection (_id, title, and riskRegisters)
	 * Filtered by rowStatus: 0, tenant, and riskRegisters array is not null/empty
	 */
	public List<SolutionBoard> fetchSolutionBoardWithLinkedRiskRegisters() {
		Query solutionQuery = new Query();
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		
		// Apply filters: tenant, rowStatus = 0
		solutionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		solutionQuery.addCriteria(Criteria.where("rowStatus").is(0));
		
		// Filter: riskRegisters is not null and array size is not 0
		solutionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));
		
		// Only return _id, title, and riskRegisters
		solutionQuery.fields().include("_id");
		solutionQuery.fields().include("title");
		solutionQuery.fields().include("riskRegisters");
		
		List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
		
		return solutionBoards;
	}
	
	/**
	 * Fetch all collection boards that have linked risk registers with lightweight projection (_id, title, riskRegisters and type)
	 * Filtered by rowStatus: 0, tenant, and riskRegisters array is not null/empty
	 */
	public List<WorkSpace> fetchCollectionListWithLinkedRiskRegisters() {
		Query collectionQuery = new Query();
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		
		// Apply filters: tenant, rowStatus = 0
		collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
		collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
		
		// Filter: riskRegisters is not null and array size is not 0
		collectionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));
		// Exclude workspaces where isModule is true (only include where isModule is null or false)
		collectionQuery.addCriteria(
				new Criteria().orOperator(
						Criteria.where("isModule").is(null),
						Criteria.where("isModule").is(false)
						)
				);
		
		// Only return _id, title, riskRegisters, and type
		collectionQuery.fields().include("_id");
		collectionQuery.fields().include("title");
		collectionQuery.fields().include("riskRegisters");
		collectionQuery.fields().include("type");
		
		List<WorkSpace> collections = mongoTemplate.find(collectionQuery, WorkSpace.class);
		
		return collections;
	}
	
	/**
	 * Checks if a risk register is linked to any board (Session, Solution Board, or Org Collection)
	 * @param riskRegisterId The ID of the risk register to check
	 * @return true if the risk register is linked to at least one board, false otherwise
	 */
	public boolean isRiskRegisterLinkedToAnyBoard(String riskRegisterId) {
		try {
			if(!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId))
				return false;
			
			// Counts run in the order sessions, solution boards, collections and stop at the first
			// non-zero one. Liveness differs by board type: archive false for sessions, rowStatus
			// 0 for the other two.
			ObjectId riskRegisterObjectId = new ObjectId(riskRegisterId);
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
			
			// Check if linked to any Sessions
			Query sessionQuery = new Query();
			sessionQuery.addCriteria(Criteria.where("riskRegister.$id").is(riskRegisterObjectId));
			sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			sessionQuery.addCriteria(Criteria.where("archive").is(false));
			
			long sessionCount = mongoTemplate.count(sessionQuery, Session.class);
			if(sessionCount > 0)
				return true;
			
			// Check if linked to any Solution Boards
			Query solutionBoardQuery = new Query();
			solutionBoardQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
			solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
			solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
			
			long solutionBoardCount = mongoTemplate.count(solutionBoardQuery, SolutionBoard.class);
			if(solutionBoardCount > 0)
				return true;
			
			// Check if linked to any Org Collections (exclude modules)
			Query collectionQuery = new Query();
			collectionQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
			collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
			// Exclude workspaces where isModule is true (only include where isModule is null or false)
			collectionQuery.addCriteria(
					new Criteria().orOperator(
							Criteria.where("isModule").is(null),
							Criteria.where("isModule").is(false)
							)
					);
			
			long collectionCount = mongoTemplate.count(collectionQuery, WorkSpace.class);
			if(collectionCount > 0)
				return true;
			
			// Not linked to any board
			return false;
		} catch (Exception ex) {
			LOGGER.error("Error checking if risk register is linked to any board: " + StringUtils.getTraceString(ex));
			// Errors are reported as linked
			return true;
		}
	}
	
	/**
	 * Find a session by ID with only _id and activeSessionBoard fields
	 */
	public Session findSessionById(String id) {
		// A blank id returns null without querying, and a non-hex id throws. The returned session
		// has only _id and activeSessionBoard set.
		if (!PropertyValidator.isValid(id))
			return null;
		
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
		// Only return _id and activeSessionBoard
		query.fields().include("_id");
		query.fields().include("activeSessionBoard");
		
		return mongoTemplate.findOne(query, Session.class);
	}
	
	/**
	 * Updates riskRegister for multiple sessions
	 */
	public void updateRiskRegisterForSessions(List<ObjectId> sessionIds, RiskRegister riskRegister) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(sessionIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
		Update update = new Update();
		// Replaces the single riskRegister reference on each matched session. Ids that belong to
		// another tenant or do not exist are skipped without error, and an empty id list matches
		// nothing.
		update.set("riskRegister", riskRegister);
		
		mongoTemplate.updateMulti(query, update, Session.class);
	}
	
	/**
	 * Pushes a riskRegisters reference onto multiple solution boards
	 */
	public void updateRiskRegisterForSolutionBoards(List<ObjectId> solBoardIds, RiskRegister riskRegister) {
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(solBoardIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
		DBRef riskRegisterDBRef = new DBRef("riskRegister", riskRegister.getId());
		
		// $push appends even when this reference is already in the array, so repeated calls store
		// duplicate references.
		Update update = new Update().push("riskRegisters", riskRegisterDBRef);
		
		mongoTemplate.updateMulti(query, update, SolutionBoard.class);
	}
	
	/**
	 * Pushes a riskRegisters reference onto multiple collections
	 */
	public void updateRiskRegisterForCollections(List<ObjectId> orgIds, RiskRegister riskRegister) {
		Query query = new Query(Criteria.where("_id").in(orgIds));
		query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
		
		DBRef riskRegisterDBRef = new DBRef("riskRegister", riskRegister.getId());
		
		// Same $push as for solution boards; calling twice for one collection leaves two equal
		// references.
		Update update = new Update().push("riskRegisters", riskRegisterDBRef);
	
		mongoTemplate.updateMulti(query, update, WorkSpace.class);
	}
	
	/**
	 * Finds ItemSyncMapper records by sessionBoard, tenant, and archive status
	 * with lookup to sprint collection to fetch _id and jiraId from sprint
	 * 
	 * Aggregation pipeline:
	 * 1. $match: Filter by sessionBoard.$id, tenant, archive, and sprint existence
	 * 2. $lookup: Join with sprint collection to get sprint details
	 * 3. $unwind: Convert sprint array to single document
	 * 4. $project: Return _id, sprint._id, sprint.jiraId, team, and container
	 * 
	 * @param boardId The Session board ID to filter by
	 * @param tenant The tenant to filter by
	 * @param archive The archive status to filter by
	 * @return List of ItemSyncMapper matching the criteria, empty list if boardId/tenant is invalid
	 */
	public List<ItemSyncMapper> findBySessionBoardAndTenantAndArchive(String boardId, String tenant, boolean archive) {
		
		if (!PropertyValidator.isValid(boardId) || !PropertyValidator.isValid(tenant)||!ObjectId.isValid(boardId))
			return new LinkedList<ItemSyncMapper>();
		
		
		List<ItemSyncMapper> syncMappers = new LinkedList<>();
		
		// $match stage: Filter by sessionBoard.$id, tenant, archive, and sprint existence
		BasicDBObject matchQuery = new BasicDBObject("$match",
				new BasicDBObject().append("sessionBoard.$id", new ObjectId(boardId))
				.append("tenant", tenant)
				.append("archive", archive)
				.append("sprint", new BasicDBObject("$exists", true)));
		
		// $lookup stage: Join with sprint collection
		BasicDBObject lookup = DBUtils.createLookup("sprint", "sprint.$id", "_id", "sprint");
		
		// $unwind stage: Convert sprint array to single document
		BasicDBObject unwind = DBUtils.createUnWind("$sprint");
		
		// $project stage: Return only required fields
		BasicDBObject projection = new BasicDBObject("$project",
				new BasicDBObject().append("_id", 1)
				.append("sprint._id", 1)
				.append("sprint.jiraId", 1)
				.append("team", 1)
				.append("container", 1));
		
		// $match comes first so the lookup runs only for this board's mappers that have a sprint.
		// $unwind must precede the mapping below, which expects sprint as one document.
		List<DBObject> stages = Arrays.asList(matchQuery, lookup, unwind, projection);
		
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));
		AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
		
		try (Cursor cursor = collection.aggregate(stages, options)) {
			while (cursor.hasNext()) {
				BasicDBObject doc = (BasicDBObject) cursor.next();
				
				// Map the result to ItemSyncMapper object
				ItemSyncMapper syncMapper = new ItemSyncMapper();
				
				// Set _id
				syncMapper.setId(DBUtils.getIdFromDBObject(doc));
				
				// Extract sprint (after $unwind, it's a single document)
				if (PropertyValidator.isValid(doc.get("sprint"))) {
					// The cast relies on $unwind having turned the looked-up array into a single
					// document.
					BasicDBObject sprintDoc = (BasicDBObject) doc.get("sprint");
					Sprint sprint = new Sprint();
					sprint.setId(DBUtils.getIdFromDBObject(sprintDoc));
					sprint.setJiraId(sprintDoc.getString("jiraId"));
					syncMapper.setSprint(sprint);
				}
				
				// Set team from DBRef
				if (PropertyValidator.isValid(doc.get("team"))) {
					Team team = new Team();
					// team and container are cast to DBRef as stored; a value of another type
					// throws ClassCastException, which the catch below turns into a partial list.
					DBRef teamDBRef = (DBRef) doc.get("team");
					team.setId(teamDBRef.getId().toString());
					syncMapper.setTeam(team);
				}
				
				// Set container from DBRef
				if (PropertyValidator.isValid(doc.get("container"))) {
					Container container = new Container();
					DBRef containerDBRef = (DBRef) doc.get("container");
					container.setId(containerDBRef.getId().toString());
					syncMapper.setContainer(container);
				}
				
				syncMappers.add(syncMapper);
			}
		} catch (Exception ex) {
			// Mappers built before the failure are still returned.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
		return syncMappers;
	}
}
