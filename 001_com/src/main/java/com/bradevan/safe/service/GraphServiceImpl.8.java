package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Counts canvas boards that are neither archived nor marked rowStatus -1, grouped by the sections
 * of a session, session board, solution board or workspace. Errors are logged and turned into zero
 * counts or empty collections rather than thrown.
 */
@Component
public class GraphServiceImpl implements GraphService {

	
	@Autowired
	ServerCacheRepository serverCacheRepository;	
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ReleaseTrainServiceImpl releaseTrainServiceImpl;

	/**
	 * Each call builds a new ServerCache entry stamped with the time of the call and saves it.
	 */
	void createServerCache(String key, String value){
		ServerCache serverCache = new ServerCache();
		serverCache.setKey(key);
		serverCache.setValue(value);
		serverCache.setTime(new Date());
		serverCacheRepository.save(serverCache);
	}

	@Override
	public Map<String, Integer> getBoardCountByContext(String contextId, Map request) {
		Map<String, Integer> boardCounts = new HashMap<>();
		// The cast sits outside the try block, so a non-String "context" value throws to the
		// caller. A missing or unrecognised context matches no branch and yields an empty map.
		String context = (String) request.get("context");

		try {
			boolean isSessionBoard = "sessionBoard".equals(context);
			boolean isSession = "session".equals(context);

			if (isSession || isSessionBoard) {
				if (isSessionBoard) {
					// For "sessionBoard" the incoming ID is a session board ID, and it is replaced
					// by the owning session's ID. If no session is found, the ID is kept as given
					// and used as a session ID from here on.
					Session session = sessionRepository.findByActiveSessionBoard(contextId);
					if (PropertyValidator.isValid(session)) {
						contextId = session.getId();
					}
				}

				// For Sessions: Get counts for teams, general, and inspect types
				List<Team> teams = getTeamsForSession(contextId);

				// Count for teams
				if (teams != null && !teams.isEmpty()) {
					// Counts are keyed by team ID, so a team listed twice yields one entry.
					for (Team team : teams) {
						int count = countCollaborationBoardsForTeam(contextId, team.getId());
						boardCounts.put(team.getId(), count);
					}
				}

				// Count for general type
				int generalCount = countCollaborationBoardsForGeneral(contextId);
				boardCounts.put("general", generalCount);

				// Count for inspect type
				int inspectCount = countCollaborationBoardsForInspect(contextId);
				boardCounts.put("inspect", inspectCount);

				// Count for custom types
				Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypes(contextId);
				// Custom type counts are added last, so a custom type ID equal to an earlier key
				// would replace that entry.
				boardCounts.putAll(customTypeCounts);

			} else if ("solution".equals(context)) {
				// For Solution Boards: Get counts for sessions, general, and custom types
				List<Session> sessions = getSessionsForSolutionBoard(contextId);

				// Count for sessions
				if (sessions != null && !sessions.isEmpty()) {
					// Counts are keyed by session ID, next to the fixed "general" key and custom
					// type IDs.
					for (Session session : sessions) {
						int count = countCollaborationBoardsForSession(session.getId(), contextId);
						boardCounts.put(session.getId(), count);
					}
				}

				// Count for general type
				int generalCount = countCollaborationBoardsForGeneralInSolution(contextId);
				boardCounts.put("general", generalCount);

				// Count for custom types
				Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInSolution(contextId);
				boardCounts.putAll(customTypeCounts);
			} else if ("workspace".equals(context)) {

				// The workspace is looked up by its "key" field, so contextId is a workspace key
				// here. If nothing matches, workSpace is null and the next call throws. The outer
				// catch then returns an empty map.
				Query query = new Query();
				query.addCriteria(Criteria.where("key").is(contextId));
				WorkSpace workSpace = mongoTemplate.findOne(query, WorkSpace.class);

				// For Workspace: Get counts for PI sessions, solution boards, general, and
				// custom types
				Map<String, Object> response = releaseTrainServiceImpl
						.getReleaseSolutionBoardsAndPiBoards(workSpace.getId());
				// These are raw casts, so element types are not checked here. A wrong element type
				// only shows up as a ClassCastException inside the loops below, which the outer
				// handler catches.
				List<Session> programBoards = (List) response.get("sessions");
				List<SolutionBoard> solutionBoards = (List) response.get("solutionBoards");

				// Count for PI sessions
				if (programBoards != null && !programBoards.isEmpty()) {
					// Counts are keyed by session ID. A solution board with the same ID below
					// would overwrite the entry.
					for (Session session : programBoards) {
						int count = countCollaborationBoardsForWorkspacePiBoard(session.getId(), workSpace);
						boardCounts.put(session.getId(), count);
					}
				}

				// Count for solution boards
				if (solutionBoards != null && !solutionBoards.isEmpty()) {
					for (SolutionBoard solutionBoard : solutionBoards) {
						int count = countCollaborationBoardsForWorkspaceSolutionBoard(solutionBoard.getId(), workSpace);
						boardCounts.put(solutionBoard.getId(), count);
					}
				}

				// Count for general type
				int generalCount = countCollaborationBoardsForGeneralInWorkspace(workSpace);
				boardCounts.put("general", generalCount);

				// Count for custom types
				Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInWorkspace(workSpace);
				boardCounts.putAll(customTypeCounts);
			}

		} catch (Exception e) {
			// SLF4J treats the trailing exception as the throwable and logs its stack trace; it is
			// not used to fill a placeholder.
			LOGGER.error("Error getting board counts for context: {} and id: {}", context, contextId, e);
		}

		return boardCounts;
	}

	/**
	 * Get teams for a session by searching SessionBoard collection directly
	 * @param sessionId The session ID
	 * @return List of teams for the session
	 */
	private List<Team> getTeamsForSession(String sessionId) {
		// A sessionId that is not a valid ObjectId hex string makes the conversion throw. That is
		// logged and an empty list is returned, so callers never get null.
		try {
			// Search SessionBoard collection for SessionBoards with matching session field
			// Convert sessionId string to ObjectId for MongoDB query
			Query sessionBoardQuery = new Query(Criteria.where("session.$id").is(new ObjectId(sessionId)));
			
			// findOne returns a single SessionBoard, so teams come from the first matching board
			// only.
			SessionBoard sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);
			
			if (sessionBoard != null && sessionBoard.getTeams() != null) {
				return sessionBoard.getTeams();
			}
			
		} catch (Exception e) {
			LOGGER.error("Error fetching teams for session: {}", sessionId, e);
		}
		
		// Return empty list as fallback
		return new ArrayList<>();
	}

	private int countCollaborationBoardsForTeam(String sessionId, String teamId) {
		try {
			List<Criteria> criteriaList = new ArrayList<>();
			
			// Base criteria
			criteriaList.add(Criteria.where("rowStatus").ne(-1));
			// With MongoDB's $ne, documents that lack "archived" (or "rowStatus" above) also
			// match. Only boards marked archived or with rowStatus -1 are left out.
			criteriaList.add(Criteria.where("archived").ne(true));
			
			// Add the default session board criteria for this team
			addDefaultSessionBoardCriteria(sessionId, teamId, "session", criteriaList, "sessionTeam", sessionId);
			
			// Build the final criteria with AND operator
			Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
			
			// Create query and execute count operation
			Query query = new Query(combinedCriteria);
			// count returns a long, and the cast to int wraps above Integer.MAX_VALUE. Every count
			// in this class uses the same cast.
			int count = (int) mongoTemplate.count(query, CanvasBoard.class);
			
			return count;

		} catch (Exception e) {
			LOGGER.error("Error counting collaboration boards for team: {} in session: {}", teamId, sessionId, e);
			return 0;
		}
	}

    /**
     * Get sessions for a solution board
     * @param solutionBoardId The solution board ID
     * @return List of sessions for the solution board
     */
    private List<Session> getSessionsForSolutionBoard(String solutionBoardId) {
        try {
            // Get the solution board to get the session IDs
            SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionBoardId);
            
            // Every piSessions entry must be a valid ObjectId string. One bad entry aborts the
            // conversion, and the method then returns an empty list.
            if (solutionBoard != null && solutionBoard.getPiSessions() != null && !solutionBoard.getPiSessions().isEmpty()) {
                // Convert session IDs to ObjectId for MongoDB query
                List<ObjectId> sessionObjectIds = solutionBoard.getPiSessions().stream()
                        .map(sessionId -> new ObjectId(sessionId))
                        .collect(Collectors.toList());
                
                // Query for sessions
                Query sessionQuery = new Query(Criteria.where("_id").in(sessionObjectIds));
                // IDs with no matching session are simply absent from the result. The result
                // follows query order, not the order of piSessions.
                return mongoTemplate.find(sessionQuery, Session.class);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error fetching sessions for solution board: {}", solutionBoardId, e);
        }
        
        // Return empty list as fallback
        return new ArrayList<>();
    }

    /**
     * Count collaboration boards for a specific session in a solution context
     * @param sessionId The session ID
     * @param solutionBoardId The solution board ID
     * @return Count of collaboration boards
     */
    private int countCollaborationBoardsForSession(String sessionId, String solutionBoardId) {
        try {
            List<Criteria> criteriaList = new ArrayList<>();
            
            // Base criteria
            criteriaList.add(Criteria.where("rowStatus").ne(-1));
            criteriaList.add(Criteria.where("archived").ne(true));
            
            // Find solutionPiBoard collaboration types using a MongoDB query
            Query solutionPiBoardTypeQuery = new Query(new Criteria().andOperator(
                Criteria.where("defaultOrigin").is("solutionPiBoard"),
                Criteria.where("sessions").is(sessionId),
                Criteria.where("solutionBoards").is(solutionBoardId)
            ));
            
            // Type documents are matched on plain string IDs in "sessions" and "solutionBoards",
            // while boards are matched below on the ObjectId inside the "sessions" reference.
            List<CollaborationType> solutionPiBoardTypes = mongoTemplate.find(solutionPiBoardTypeQuery, CollaborationType.class);
            
            List<String> solutionPiBoardTypeIds = solutionPiBoardTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            // Build criteria for session boards
            List<Criteria> sessionCriteria = new ArrayList<>();
            
            // Add session reference criteria
            sessionCriteria.add(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));
            
            // Add solutionPiBoard type IDs if they exist
            if (!solutionPiBoardTypeIds.isEmpty()) {
                sessionCriteria.add(Criteria.where("collaborationType").in(solutionPiBoardTypeIds));
            }
            
            // A board counts if it references this session, or if its collaboration type is one of
            // the solutionPiBoard types linked to both this session and this solution board. With
            // no such types the OR has one branch and reduces to the session reference alone.
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build the final criteria with AND operator
            Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            
            // Create query and execute count
            Query query = new Query(combinedCriteria);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);
            
            return count;

        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for session: {} and solution: {}", sessionId, solutionBoardId, e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for a specific session in a workspace context
     * @param sessionId The session ID
     * @param workSpace The workspace
     * @return Count of collaboration boards
     */
    private int countCollaborationBoardsForWorkspacePiBoard(String sessionId, WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = new ArrayList<>();
            
            // Base criteria
            criteriaList.add(Criteria.where("rowStatus").ne(-1));
            criteriaList.add(Criteria.where("archived").ne(true));
            
            // Find workspacePiBoard collaboration types using a MongoDB query
            Query workspacePiBoardTypeQuery = new Query(new Criteria().andOperator(
                Criteria.where("defaultOrigin").is("workspacePiBoard"),
                Criteria.where("sessions").in(sessionId),
                Criteria.where("workSpaces").in(workSpace.getId())
            ));
            
            List<CollaborationType> workspacePiBoardTypes = mongoTemplate.find(workspacePiBoardTypeQuery, CollaborationType.class);
            
            List<String> workspacePiBoardTypeIds = workspacePiBoardTypes.stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());

            // Build criteria for session boards
            List<Criteria> sessionCriteria = new ArrayList<>();
            
            // Add session reference criteria
            sessionCriteria.add(new Criteria().andOperator(
                Criteria.where("sessions.$id").is(new ObjectId(sessionId)),
                Criteria.where("workSpaces.$id").is(new ObjectId(workSpace.getId()))
            ));
            
            // Add workspacePiBoard type IDs if they exist
            if (!workspacePiBoardTypeIds.isEmpty()) {
                sessionCriteria.add(Criteria.where("collaborationType").in(workspacePiBoardTypeIds));
            }
            
            // A board counts if it references both this session and this workspace, or if its type
            // is one of the workspacePiBoard types linked to both.
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build the final criteria with AND operator
            Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            
            // Create query and execute count
            Query query = new Query(combinedCriteria);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);
            
            return count;

        } catch (Exception e) {
            // workSpace is non-null here, because the caller has already dereferenced it before
            // calling.
            LOGGER.error("Error counting collaboration boards for workspace PI board: {} in workspace: {}", sessionId, workSpace.getId(), e);
            return 0;
        }
    }

	/**
     * Count collaboration boards for a specific solution board in a workspace context
     * @param solutionBoardId The solution board ID
     * @param workSpace The workspace
     * @return Count of collaboration boards
     */
    private int countCollaborationBoardsForWorkspaceSolutionBoard(String solutionBoardId, WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = new ArrayList<>();
            
            // Base criteria
            criteriaList.add(Criteria.where("rowStatus").ne(-1));
            criteriaList.add(Criteria.where("archived").ne(true));

			addDefaultCollectionsCriteria(workSpace.getId(), solutionBoardId, "workspace", criteriaList, workSpace, workSpace.getId(), "workspaceSolutionBoard");
            
            // Build the final criteria with AND operator
            Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            
            // Create query and execute count
            Query query = new Query(combinedCriteria);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);
            
            return count;
            
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for workspace solution board: {} in workspace: {}", solutionBoardId, workSpace.getId(), e);
            return 0;
        }
    }

	/**
	 * Count collaboration boards for general type in a session
	 * @param sessionId The session ID
	 * @return Count of collaboration boards for general type
	 */
	private int countCollaborationBoardsForGeneral(String sessionId) {
		try {
			List<Criteria> criteriaList = new ArrayList<>();
			
			// Base criteria
			criteriaList.add(Criteria.where("rowStatus").ne(-1));
			criteriaList.add(Criteria.where("archived").ne(true));
			
			// Add the default session board criteria for the general type
			addDefaultSessionBoardCriteria(sessionId, "general", "session", criteriaList, "session", sessionId);
			
			// Build the final criteria with AND operator
			Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
			
			// Create query and execute count operation
			Query query = new Query(combinedCriteria);
			int count = (int) mongoTemplate.count(query, CanvasBoard.class);
			
			return count;

		} catch (Exception e) {
			LOGGER.error("Error counting collaboration boards for general type in session: {}", sessionId, e);
			return 0;
		}
	}

	/**
	 * Count collaboration boards for inspect type in a session
	 * @param sessionId The session ID
	 * @return Count of collaboration boards for inspect type
	 */
	private int countCollaborationBoardsForInspect(String sessionId) {
		try {
			List<Criteria> criteriaList = new ArrayList<>();
			
			// Base criteria
			criteriaList.add(Criteria.where("rowStatus").ne(-1));
			criteriaList.add(Criteria.where("archived").ne(true));
			
			// Add the default session board criteria for the inspect type
			addDefaultSessionBoardCriteria(sessionId, "inspect", "session", criteriaList, "sessionInspect", sessionId);
			
			// Build the final criteria with AND operator
			Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
			
			// Create query and execute count operation
			Query query = new Query(combinedCriteria);
			int count = (int) mongoTemplate.count(query, CanvasBoard.class);
			
			return count;

		} catch (Exception e) {
			LOGGER.error("Error counting collaboration boards for inspect type in session: {}", sessionId, e);
			return 0;
		}
	}

	/**
	 * Count collaboration boards for custom types in a session
	 * @param sessionId The session ID
	 * @return Map of collaboration type IDs to their counts
	 */
	private Map<String, Integer> countCollaborationBoardsForCustomTypes(String sessionId) {
		Map<String, Integer> customTypeCounts = new HashMap<>();

		try {
				// Query all active collaboration types that have this session ID
				// in their sessions array and have no defaultOrigin
				Query customTypeQuery = new Query(new Criteria().andOperator(
					Criteria.where("sessions").in(sessionId),
					Criteria.where("defaultOrigin").is(null),
					Criteria.where("rowStatus").is(0)
				));
				
				// Custom types are those with no defaultOrigin (a missing field and null both
				// match) and rowStatus exactly 0. Unlike the board filters, a type without
				// rowStatus does not match.
				List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
				
				// For each collaboration type, count the boards
				for (CollaborationType collaborationType : customTypes) {
					// Each type is counted in its own try, so a failing count records 0 for that
					// type and the loop continues with the next one.
					try {
						// Create criteria list for CanvasBoard
						List<Criteria> criteriaList = new ArrayList<>();
						
						// Base criteria
						criteriaList.add(Criteria.where("rowStatus").ne(-1));
						criteriaList.add(Criteria.where("archived").ne(true));
						
						// Collaboration type criteria - match CanvasBoard collaborationType
						criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(collaborationType.getId())));
						
						// Session criteria - ensure the session ID is in the CanvasBoard's sessions array
						criteriaList.add(Criteria.where("sessions").in(sessionId));
						
						// Build the final criteria with AND operator
						Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
						
						// Create query and execute count operation
						Query query = new Query(combinedCriteria);
						int count = (int) mongoTemplate.count(query, CanvasBoard.class);
						
						customTypeCounts.put(collaborationType.getId(), count);
						
					} catch (Exception e) {
						LOGGER.error("Error counting collaboration boards for custom type: {} in session: {}", collaborationType.getId(), sessionId, e);
						customTypeCounts.put(collaborationType.getId(), 0);
					}
				}

		} catch (Exception e) {
			// Reaching this handler means the type lookup itself failed, so the returned map is
			// empty.
			LOGGER.error("Error fetching custom types for session: {}", sessionId, e);
		}

		return customTypeCounts;
	}

	/**
	 * Count collaboration boards for general type in a solution board
	 * @param solutionBoardId The solution board ID
	 * @return Count of collaboration boards for general type
	 */
	private int countCollaborationBoardsForGeneralInSolution(String solutionBoardId) {
		try {
			List<Criteria> criteriaList = new ArrayList<>();
			
			// Base criteria
			criteriaList.add(Criteria.where("rowStatus").ne(-1));
			criteriaList.add(Criteria.where("archived").ne(true));
			
			// Add the default solution board criteria for the general type
			addDefaultSolutionBoardCriteria(solutionBoardId, "general", "solution", criteriaList, "solution");
			
			// Build the final criteria with AND operator
			Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
			
			// Create query and execute count operation
			Query query = new Query(combinedCriteria);
			int count = (int) mongoTemplate.count(query, CanvasBoard.class);
			
			return count;

		} catch (Exception e) {
			LOGGER.error("Error counting collaboration boards for general type in solution: {}", solutionBoardId, e);
			return 0;
		}
	}

	/**
	 * Count collaboration boards for custom types in a solution board
	 * @param solutionBoardId The solution board ID
	 * @return Map of collaboration type IDs to their counts
	 */
	private Map<String, Integer> countCollaborationBoardsForCustomTypesInSolution(String solutionBoardId) {
		Map<String, Integer> customTypeCounts = new HashMap<>();

		try {
				// Query all active collaboration types that have this solution board ID
				// in their solutionBoards array and have no defaultOrigin
				Query customTypeQuery = new Query(new Criteria().andOperator(
					Criteria.where("solutionBoards").in(solutionBoardId),
					Criteria.where("defaultOrigin").is(null),
					Criteria.where("rowStatus").is(0)
				));
				
				// Same selection rules as the session variant, keyed on the solution board ID in
				// "solutionBoards".
				List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
				
				// For each collaboration type, count the boards
				for (CollaborationType collaborationType : customTypes) {
					// A failure for one type records 0 for it and leaves the other types' counts
					// intact.
					try {
						// Create criteria list for CanvasBoard
						List<Criteria> criteriaList = new ArrayList<>();
						
						// Base criteria
						criteriaList.add(Criteria.where("rowStatus").ne(-1));
						criteriaList.add(Criteria.where("archived").ne(true));
						
						// Collaboration type criteria - match CanvasBoard collaborationType
						criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(collaborationType.getId())));
						
						// Solution board criteria - ensure the solution board ID is in the CanvasBoard's solutionBoards array
						criteriaList.add(Criteria.where("solutionBoards").in(solutionBoardId));
						
						// Build the final criteria with AND operator
						Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
						
						// Create query and execute count operation
						Query query = new Query(combinedCriteria);
						int count = (int) mongoTemplate.count(query, CanvasBoard.class);
						
						customTypeCounts.put(collaborationType.getId(), count);
						
					} catch (Exception e) {
						LOGGER.error("Error counting collaboration boards for custom type: {} in solution: {}", collaborationType.getId(), solutionBoardId, e);
						customTypeCounts.put(collaborationType.getId(), 0);
					}
				}

		} catch (Exception e) {
			LOGGER.error("Error fetching custom types for solution: {}", solutionBoardId, e);
		}

		return customTypeCounts;
	}

	/**
	 * Count collaboration boards for general type in a workspace
	 * @param workSpace The workspace
	 * @return Count of collaboration boards for general type
	 */
	private int countCollaborationBoardsForGeneralInWorkspace(WorkSpace workSpace) {
		try {
			List<Criteria> criteriaList = new ArrayList<>();
			
			// Base criteria
			criteriaList.add(Criteria.where("rowStatus").ne(-1));
			criteriaList.add(Criteria.where("archived").ne(true));
			
			// Add the default workspace criteria for the general type
			addDefaultCollectionsCriteria(workSpace.getKey(), "general", "workspace", criteriaList, workSpace, workSpace.getId(), "workspace");
			
			// Build the final criteria with AND operator
			Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
			
			// Create query and execute count operation
			Query query = new Query(combinedCriteria);
			int count = (int) mongoTemplate.count(query, CanvasBoard.class);
			
			return count;

		} catch (Exception e) {
			LOGGER.error("Error counting collaboration boards for general type in workspace: {}", workSpace.getId(), e);
			return 0;
		}
	}

	/**
	 * Count collaboration boards for custom types in a workspace
	 * @param workSpace The workspace
	 * @return Map of collaboration type IDs to their counts
	 */
	private Map<String, Integer> countCollaborationBoardsForCustomTypesInWorkspace(WorkSpace workSpace) {
		Map<String, Integer> customTypeCounts = new HashMap<>();

		try {
			// Query all active collaboration types that have this workspace ID
			// in their workSpaces array and have no defaultOrigin
			Query customTypeQuery = new Query(new Criteria().andOperator(
				Criteria.where("workSpaces").in(workSpace.getId()),
				Criteria.where("defaultOrigin").is(null),
				Criteria.where("rowStatus").is(0)
			));
			
			// Same selection rules as the session variant, keyed on the workspace ID in
			// "workSpaces".
			List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
			
			// For each collaboration type, count the boards
			for (CollaborationType collaborationType : customTypes) {
				// A failure for one type records 0 for it and leaves the other types' counts
				// intact.
				try {
					// Create criteria list for CanvasBoard
					List<Criteria> criteriaList = new ArrayList<>();
					
					// Base criteria
					criteriaList.add(Criteria.where("rowStatus").ne(-1));
					criteriaList.add(Criteria.where("archived").ne(true));
					
					// Collaboration type criteria - match CanvasBoard collaborationType
					criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(collaborationType.getId())));
					
					// WorkSpace criteria - ensure the workspace ID is in the CanvasBoard's workSpaces array
					criteriaList.add(Criteria.where("workSpaces").in(workSpace.getId()));
					
					// Build the final criteria with AND operator
					Criteria combinedCriteria = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
					
					// Create query and execute count operation
					Query query = new Query(combinedCriteria);
					int count = (int) mongoTemplate.count(query, CanvasBoard.class);
					
					customTypeCounts.put(collaborationType.getId(), count);
					
				} catch (Exception e) {
					LOGGER.error("Error counting collaboration boards for custom type: {} in workspace: {}", collaborationType.getId(), workSpace.getId(), e);
					customTypeCounts.put(collaborationType.getId(), 0);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error fetching custom types for workspace: {}", workSpace.getId(), e);
		}

		return customTypeCounts;
	}
}
