package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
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
 * Counts canvas boards and gathers templates per session, session board, solution or workspace
 * context, querying MongoDB through MongoTemplate.
 */
@Component
public class GraphServiceImpl implements GraphService {

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CollaborationTypeServiceImpl collaborationTypeService;

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainServiceImpl;

    /**
     * Builds one flat map for the given context. Keys are team, session, solution board or custom
     * type ids, plus "general" and, for session contexts only, "inspect". An unrecognised context
     * returns an empty map. Any exception is logged and the counts gathered so far are returned,
     * so the map may be partial.
     */
    @Override
    public Map<String, Integer> getBoardCountByContext(String id, Map payload) {
        Map<String, Integer> boardCounts = new HashMap<>();
        // The payload is read before the try block, so a null payload or a non-String context
        // throws to the caller instead of yielding an empty map.
        String context = (String) payload.get("context");

        try {
            // Determine if context is session or sessionBoard
            boolean isSessionBoard = "sessionBoard".equals(context);
            boolean isSession = "session".equals(context);

            if (isSession || isSessionBoard) {
                if (isSessionBoard) {
                    Session session = sessionRepository.findByActiveSessionBoard(id);
                    if(PropertyValidator.isValid(session)){
                        // From here on id holds the session id, so every count below and the error
                        // log use it. When no session has this board active, id keeps the board id
                        // and is queried as a session id.
                        id = session.getId();
                    }
                }
                // Session context - get team count, general count, inspect count and custom
                // types count
                List<Team> teams = getTeamsForSession(id);

                // Count for each team
                if (teams != null && !teams.isEmpty()) {
                    for (Team team : teams) {
                        int count = countCollaborationBoardsForTeam(id, team.getId());
                        boardCounts.put(team.getId(), count);
                    }
                }

                // Count for general type
                int generalCount = countCollaborationBoardsForGeneral(id);
                boardCounts.put("general", generalCount);

                // Count for inspect type
                int inspectCount = countCollaborationBoardsForInspect(id);
                boardCounts.put("inspect", inspectCount);

                // Count for custom types from sessions list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypes(id);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);

            } else if ("solution".equals(context)) {
                // Solution context - get session counts related to this solution and include general count
                // Get sessions related to this solution id
                List<Session> sessions = getSessionsForSolutionBoard(id);

                // Count for each session
                if (sessions != null && !sessions.isEmpty()) {
                    for (Session session : sessions) {
                        // Session id first, solution id second.
                        int count = countCollaborationBoardsForSession(session.getId(), id);
                        boardCounts.put(session.getId(), count);
                    }
                }

                // Count for general type in solution context
                int generalCount = countCollaborationBoardsForGeneralInSolution(id);
                boardCounts.put("general", generalCount);

                // Count for custom types from solutionBoards list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInSolution(id);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);

            } else if ("workspace".equals(context)) {
                // Workspace context - get session counts related to the workspace and solution counts related to the workspace and include general count

                Query query = new Query();
                query.addCriteria(Criteria.where("key").is(id));
                // The lookup is by the workspace "key" field, so id here is a key, not a document
                // id. When nothing matches, workSpace is null, the next line throws, and the outer
                // catch returns the still empty map.
                WorkSpace workSpace = mongoTemplate.findOne(query, WorkSpace.class);

                // Get sessions and solution boards related to the workspace
                Map<String, Object> response = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(workSpace.getId());

                // These casts are unchecked; an element of the wrong type surfaces only when read
                // in the loops below, where the outer catch handles it.
                List<Session> programBoards = (List<Session>) response.get("sessions");
                List<SolutionBoard> solutionBoards = (List<SolutionBoard>) response.get("solutionBoards");

                // Count for each PI session
                if (programBoards != null && !programBoards.isEmpty()) {
                    for (Session session : programBoards) {
                        int count = countCollaborationBoardsForWorkspacePiBoard(session.getId(),workSpace);
                        boardCounts.put(session.getId(), count);
                    }
                }

                // Count for each solution board
                if (solutionBoards != null && !solutionBoards.isEmpty()) {
                    for (SolutionBoard solutionBoard : solutionBoards) {
                        int count = countCollaborationBoardsForWorkspaceSolutionBoard(solutionBoard.getId(),workSpace);
                        boardCounts.put(solutionBoard.getId(), count);
                    }
                }

                // Count for general type in workspace context
                int generalCount = countCollaborationBoardsForGeneralInWorkspace(workSpace);
                boardCounts.put("general", generalCount);

                // Count for custom types from workSpaces list
                Map<String, Integer> customTypeCounts = countCollaborationBoardsForCustomTypesInWorkspace(workSpace);

                // Add custom type counts to response
                boardCounts.putAll(customTypeCounts);
            }
        } catch (Exception e) {
            // By this point id may already be the resolved session id rather than the one passed
            // in.
            LOGGER.error("Error getting board counts for context: {} and id: {}", context, id, e);
        }

        return boardCounts;
    }

    /**
     * Get all teams for a given session
     */
    private List<Team> getTeamsForSession(String sessionId) {
        try {
            // Query SessionBoard where session.$id equals sessionId ObjectId
            Query sessionBoardQuery = new Query(Criteria.where("session.$id").is(new ObjectId(sessionId)));
            SessionBoard sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);

            if (sessionBoard != null && sessionBoard.getTeams() != null) {
                return sessionBoard.getTeams();
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching teams for session: {}", sessionId, e);
        }
        // Never null: empty when there is no board, no teams, or an error.
        return new ArrayList<>();
    }

    /**
     * Count collaboration boards for a specific team in a session
     */
    private int countCollaborationBoardsForTeam(String sessionId, String teamId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            addDefaultSessionBoardCriteria(sessionId, teamId, "session", criteriaList, "sessionTeam", sessionId);
            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            // count returns a long; the cast to int wraps above Integer.MAX_VALUE. Every count in
            // this class uses the same cast.
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for team: {} in session: {}", teamId, sessionId, e);
            // Errors count as 0, so a failed query looks the same as a context with no boards.
            return 0;
        }
    }

    /**
     * Get sessions for a solution board context
     */
    private List<Session> getSessionsForSolutionBoard(String solutionId) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
            if (solutionBoard != null && solutionBoard.getPiSessions() != null && !solutionBoard.getPiSessions().isEmpty()) {
                // Convert session IDs to ObjectIds
                List<ObjectId> sessionObjectIds = solutionBoard.getPiSessions().stream()
                        .map(sessionId -> new ObjectId(sessionId)).collect(Collectors.toList());
                // Find all sessions
                Query sessionQuery = new Query(Criteria.where("_id").in(sessionObjectIds));
                // Ids with no matching session are dropped, and results come in database order,
                // not piSessions order.
                return mongoTemplate.find(sessionQuery, Session.class);
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching sessions for solution board: {}", solutionId, e);
        }
        return new ArrayList<>();
    }

    /**
     * Count collaboration boards for a solution in a session
     */
    private int countCollaborationBoardsForSession(String sessionId, String solutionId) {
        // Counts boards that pass the base criteria and either reference this session or belong to
        // a solutionPiBoard type linked to both this solution and this session.
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // First, get all CollaborationType documents with defaultOrigin "solutionPiBoard" for this solution and session
            Query solutionPiBoardTypeQuery = new Query(new Criteria().andOperator(Criteria.where("defaultOrigin").is("solutionPiBoard"),
                    Criteria.where("sessions").is(sessionId), Criteria.where("solutionBoards").is(solutionId)));
            List<CollaborationType> solutionPiBoardTypes = mongoTemplate.find(solutionPiBoardTypeQuery, CollaborationType.class);

            // Extract the IDs of these collaboration types
            List<String> solutionPiBoardTypeIds = solutionPiBoardTypes.stream()
                    .map(CollaborationType::getId)
                    .collect(Collectors.toList());

            // Build a custom OR condition for session filtering with exception for solutionPiBoard types
            List<Criteria> sessionCriteria = new ArrayList<>();

            // Add standard session criteria
            sessionCriteria.add(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));

            // Add exception for solutionPiBoard collaboration types
            if (!solutionPiBoardTypeIds.isEmpty()) {
                sessionCriteria.add(Criteria.where("collaborationType").in(solutionPiBoardTypeIds));
            }

            // Add the combined OR criteria
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for session: {} and solution: {}", sessionId, solutionId, e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for a PI board in a workspace
     */
    private int countCollaborationBoardsForWorkspacePiBoard(String sessionId, WorkSpace workSpace) {
        // Same shape as the solution variant, but the session branch also requires the workspace
        // reference, so a board linked to this session in another workspace is not counted.
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // Get all CollaborationType documents with defaultOrigin "workspacePiBoard" for this workspace and session
            Query workspacePiBoardTypeQuery = new Query(new Criteria().andOperator(Criteria.where("defaultOrigin").is("workspacePiBoard"),
                    Criteria.where("sessions").in(sessionId), Criteria.where("workSpaces").in(workSpace.getId())));
            List<CollaborationType> workspacePiBoardTypes = mongoTemplate.find(workspacePiBoardTypeQuery, CollaborationType.class);

            // Extract the IDs of these collaboration types
            List<String> workspacePiBoardTypeIds = workspacePiBoardTypes.stream()
                    .map(CollaborationType::getId)
                    .collect(Collectors.toList());

            // Build a custom OR condition for session and workspace filtering with exception for workspacePiBoard types
            List<Criteria> sessionCriteria = new ArrayList<>();

            // Add standard session criteria - match both session ID and workspace ID
            sessionCriteria.add(new Criteria().andOperator(Criteria.where("sessions.$id").is(new ObjectId(sessionId)),
                    Criteria.where("workSpaces.$id").is(new ObjectId(workSpace.getId()))));
            // Add exception for workspacePiBoard collaboration types
            if (!workspacePiBoardTypeIds.isEmpty()) {
                sessionCriteria.add(Criteria.where("collaborationType").in(workspacePiBoardTypeIds));
            }

            // Add the combined OR criteria
            criteriaList.add(new Criteria().orOperator(sessionCriteria.toArray(new Criteria[0])));

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for workspace PI board: {} in workspace: {}", sessionId, workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for a solution board in a workspace
     */
    private int countCollaborationBoardsForWorkspaceSolutionBoard(String solutionBoardId, WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();

            // Passes the workspace id first; the general count below passes the workspace key in
            // that position.
            addDefaultCollectionsCriteria(workSpace.getId(), solutionBoardId, "workspace", criteriaList, workSpace, workSpace.getId(), "workspaceSolutionBoard");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for workspace solution board: {} in workspace: {}", solutionBoardId, workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for general type in a session
     */
    private int countCollaborationBoardsForGeneral(String sessionId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            // Same helper as the team and inspect counts; only the second and fifth arguments
            // differ.
            addDefaultSessionBoardCriteria(sessionId, "general", "session", criteriaList, "session", sessionId);

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in session: {}", sessionId, e);
            return 0;
        }
    }

    /**
     * Count collaboration boards for inspect type in a session
     */
    private int countCollaborationBoardsForInspect(String sessionId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            addDefaultSessionBoardCriteria(sessionId, "inspect", "session", criteriaList, "sessionInspect", sessionId);

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for inspect type in session: {}", sessionId, e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypes(String sessionId) {
        // Returns an empty map when the type lookup fails, so the response then carries no custom
        // keys at all.
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where sessions array contains the sessionId
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("sessions").in(sessionId),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    // A type id that is not valid ObjectId hex throws and is caught just below.
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("sessions").in(sessionId));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in session: {}",
                            customType.getId(), sessionId, e);
                    // A failed type is still reported with 0, and the loop goes on to the next
                    // type.
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for session: {}", sessionId, e);
        }
        return customTypeCounts;
    }

    /**
     * Count collaboration boards for general type in a solution
     */
    private int countCollaborationBoardsForGeneralInSolution(String solutionBoardId) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            addDefaultSolutionBoardCriteria(solutionBoardId, "general", "solution", criteriaList, "solution");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in solution: {}", solutionBoardId, e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypesInSolution(String solutionBoardId) {
        // Same rules as the session variant, matched on solutionBoards instead of sessions.
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where solutionBoards array contains the solutionBoardId
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("solutionBoards").in(solutionBoardId),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("solutionBoards").in(solutionBoardId));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in solution: {}",
                            customType.getId(), solutionBoardId, e);
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for solution: {}", solutionBoardId, e);
        }
        return customTypeCounts;
    }
    /**
     * Count collaboration boards for general type in a workspace
     */
    private int countCollaborationBoardsForGeneralInWorkspace(WorkSpace workSpace) {
        try {
            List<Criteria> criteriaList = getBaseBoardCriteria();
            addDefaultCollectionsCriteria(workSpace.getKey(), "general", "workspace", criteriaList, workSpace, workSpace.getId(),"workspace");

            // Build complete criteria
            Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
            Query query = new Query(combined);
            int count = (int) mongoTemplate.count(query, CanvasBoard.class);

            return count;
        } catch (Exception e) {
            LOGGER.error("Error counting collaboration boards for general type in workspace: {}", workSpace.getId(), e);
            return 0;
        }
    }

    /**
     * Get custom types from collaborationType collection and count boards for each
     * (only those without defaultOrigin and with rowStatus 0)
     */
    private Map<String, Integer> countCollaborationBoardsForCustomTypesInWorkspace(WorkSpace workSpace) {
        // Same rules as the session variant, matched on the workspace id in workSpaces.
        Map<String, Integer> customTypeCounts = new HashMap<>();
        try {
            // Query collaboration types where workSpaces array contains the workspace id
            // and does not have defaultOrigin field and rowStatus is 0
            Query customTypeQuery = new Query(new Criteria().andOperator(
                    Criteria.where("workSpaces").in(workSpace.getId()),
                    Criteria.where("defaultOrigin").is(null),
                    Criteria.where("rowStatus").is(0)
            ));

            List<CollaborationType> customTypes = mongoTemplate.find(customTypeQuery, CollaborationType.class);
            // Count boards for each custom type
            for (CollaborationType customType : customTypes) {
                try {
                    List<Criteria> criteriaList = getBaseBoardCriteria();
                    criteriaList.add(Criteria.where("collaborationType.$id").is(new ObjectId(customType.getId())));
                    criteriaList.add(Criteria.where("workSpaces").in(workSpace.getId()));
                    // Build criteria
                    Criteria combined = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
                    Query query = new Query(combined);

                    int count = (int) mongoTemplate.count(query, CanvasBoard.class);
                    customTypeCounts.put(customType.getId(), count);
                } catch (Exception e) {
                    LOGGER.error("Error counting collaboration boards for custom type: {} in workspace: {}",
                            customType.getId(), workSpace.getId(), e);
                    customTypeCounts.put(customType.getId(), 0);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error fetching custom types for workspace: {}", workSpace.getId(), e);
        }
        return customTypeCounts;
    }

    /**
     * Fetch all templates related to the given contextId and context
     * @param contextId The session, solution, or workspace ID
     * @param context "session", "solution", or "workspace"
     * @return Map with success flag, templates and template counts
     */
    @Override
    public Map<String, Object> getAllTemplatesForContext(String contextId, String context) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<CanvasBoard> allTemplates = new ArrayList<>();
        Map<String, Integer> templateCount = new HashMap<>();
        
        // First fetch template count specific to the context
        if ("session".equals(context)) {
            templateCount = getTemplateCountsForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            templateCount = getTemplateCountsForSolutionContext(contextId);
        } else {
            // Also reached for a null or unknown context.
            templateCount = getTemplateCountsForWorkspaceContext(contextId);
        }
        // The list holds system templates, then context templates, then collaboration-type
        // templates. Nothing is de-duplicated, so a template found by more than one source appears
        // once per source.
        allTemplates.addAll(getSystemTemplates());

        // Get templates for each collaboration type
        // First fetch collaboration types for this context
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", context);
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);

        // Base query for templates
        Query query = new Query();
        query.addCriteria(Criteria.where("type").is("template"));

        // Add context-specific templates
        if ("session".equals(context)) {
            getTemplatesRelatedToSessionContext(contextId, query, allTemplates);

        } else if ("solution".equals(context)) {
            getTemplatesRelatedToSolutionContext(contextId, query, allTemplates);
        } else if ("workspace".equals(context)) {
            getTemplatesRelatedToWorkspaceContext(contextId, query, allTemplates);
        }


        // Fetch templates for collaboration types
        if (!collaborationTypes.isEmpty()) {
            // A type id that is not a 24-digit hex string makes new ObjectId throw, which aborts
            // the whole method.
            List<ObjectId> collaborationTypeIds = collaborationTypes.stream()
                    .map(collabType -> new ObjectId(collabType.getId()))
                    .collect(Collectors.toList());
            // A fresh query is built rather than reusing query, which was handed to the context
            // helper above.
            Query collabTypeQuery = new Query();
            collabTypeQuery.addCriteria(Criteria.where("type").is("template"));
            
            // Add collaboration type by checking if collaborationType.$id is in the list of IDs
            collabTypeQuery.addCriteria(Criteria.where("collaborationType.$id").in(collaborationTypeIds));
            List<CanvasBoard> collabTypeTemplates = mongoTemplate.find(collabTypeQuery, CanvasBoard.class);
            allTemplates.addAll(collabTypeTemplates);
        }
        response.put("success", true);
        // Wrapped in a new list before it is returned.
        response.put("templates", new ArrayList<>(allTemplates));
        response.put("templateCount", templateCount);
        return response;
    }
}
