package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.CollaborationType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Counts canvas boards whose type is "template" for session, solution and workspace contexts.
 * Results come back as one flat map. Its keys are team, session, solution board or collaboration
 * type IDs, plus "allTemplates".
 */
@Component
public class GraphServiceImpl implements GraphService {
    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * The concrete implementation classes are injected, not the service interfaces.
     */
    @Autowired
    private CollaborationTypeServiceImpl collaborationTypeService;

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainServiceImpl;

    /**
     * Helper method to get templates related to session context.
     * 
     * @param contextId     The ID of the session context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToSessionContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        Session session = sessionRepository.findById(contextId);
        
        // Fetch the associated session board and its teams
        SessionBoard sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        List<String> teamIds = new ArrayList<>();
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        // Add template retrieval via piTeamArea mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            List<Criteria> teamConditions = teamIds.stream()
                    .map(teamId -> Criteria.where("piTeamArea." + contextId).is(teamId))
                    .collect(Collectors.toList());
            
            // One equality condition is built per team. A team ID matches either the field value
            // itself or any element of an array stored there. Adding a second $or to the same
            // Query makes Spring Data throw, so the caller's query must not already hold one.
            Criteria teamCriteria = new Criteria().orOperator(teamConditions.toArray(new Criteria[0]));
            query.addCriteria(teamCriteria);
            List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
            allTemplates.addAll(directTemplates);
        }
    }
    
    /**
     * Returns template counts for a session context.
     *
     * @param contextId the ID of the session context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForSessionContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();
        SessionBoard sessionBoard = null;
        // The context ID may refer to a session or to a session board. PropertyValidator decides
        // whether the session lookup succeeded.
        Session session = sessionRepository.findById(contextId);
        if (PropertyValidator.isValid(session)){
            sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        }else {
            // The context ID may refer to a session board instead of a session
            sessionBoard = sessionBoardRepository.findById(contextId);
            // Here the context ID is replaced by the board's session ID. From this point the
            // piTeamArea key, the collaboration type lookup and the "allTemplates" count all use
            // the session ID, never the board ID.
            contextId = sessionBoard.getSession().getId();
        }

        
        // Get teams from the session board
        List<String> teamIds = new ArrayList<>();
        // A missing board or team list leaves the team counts out of the map entirely.
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", "session");
        // Collaboration types are looked up after any board ID has been swapped for its session
        // ID.
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
        
        // Count templates for each team mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            // The match keeps templates whose piTeamArea entry for this session holds any board
            // team. The unwind then yields one document per array element, and the group counts
            // per team ID. For example, a template with piTeamArea.<session> = [t1, t2] adds 1 to
            // t1 and 1 to t2. A non-array value passes through unwind as a single element.
            Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("piTeamArea." + contextId).in(teamIds)),
                Aggregation.unwind("piTeamArea." + contextId),
                Aggregation.group("piTeamArea." + contextId).count().as("count"),
                Aggregation.project("count").and("_id").as("teamId")
            );
            
            // The collection name is given as a string, so it must stay in step with the
            // collection CanvasBoard maps to.
            List<Map> teamCountResults = mongoTemplate.aggregate(aggregation, "canvasBoard", Map.class).getMappedResults();
            
            for (Map teamResult : teamCountResults) {
                String teamId = (String) teamResult.get("teamId");
                // The cast expects the grouped count to arrive as an Integer. Only team IDs that
                // PropertyValidator accepts become keys.
                Integer count = (Integer) teamResult.get("count");
                if (PropertyValidator.isValid(teamId)) {
                    allCounts.put(teamId, count);
                }
            }

        }

        
        // Count templates for collaboration types
        Map<String, Integer> typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Session");
        // All counts share one map, so a later putAll wins on any key clash. "allTemplates" is
        // written last and always holds the total.
        allCounts.putAll(typeCounts);
        
        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "session");
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }
    

    /**
     * Returns template counts for a solution context.
     *
     * @param contextId the ID of the solution context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForSolutionContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();

        Map<String, Integer> typeCounts = new HashMap<>();
        Map<String, Integer> sessionCounts = new HashMap<>();
        
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        if (solutionBoard != null) {
            // Sessions listed on the board but not found are dropped. The per-session counts cover
            // only existing sessions.
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            List<ObjectId> sessionObjectIds = sessions.stream()
                    .map(sessionItem -> new ObjectId(sessionItem.getId()))
                    .collect(Collectors.toList());
            
            Map<String, Object> payload = new HashMap<>();
            payload.put("context", "solution");
            // Collaboration types are fetched only when the solution board exists. Otherwise only
            // "allTemplates" is filled in.
            List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
            
            if (!sessions.isEmpty()) {
                for (Session session : sessions) {
                    // Sessions whose ID PropertyValidator rejects get no entry, rather than a
                    // zero.
                    if (PropertyValidator.isValid(session.getId())) {
                        int count = countTemplatesForSolutionSession(session.getId(), contextId);
                        sessionCounts.put(session.getId(), count);
                    }
                }
            }

            // Count templates for collaboration types
            typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Solution");
        }

        // Type counts go in first, then session counts. A session ID equal to a type ID would keep
        // the session count.
        allCounts.putAll(typeCounts);
        allCounts.putAll(sessionCounts);

        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "solution");
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }

    /**
     * Helper method to get templates related to solution context.
     * 
     * @param contextId     The ID of the solution context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToSolutionContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        
        // Add templates related to the solution's sessions
        if (solutionBoard != null) {
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            
            if (!sessions.isEmpty()) {
                List<ObjectId> sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
                
                // DBRefs keep their target ID as an ObjectId under $id, so string IDs are
                // converted before matching. An ID that is not a valid ObjectId hex string makes
                // the ObjectId constructor throw. The caller's query is changed in place, and it
                // must not already have a "sessions.$id" criterion.
                query.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
                allTemplates.addAll(directTemplates);
            }
        }
    }
    
  
    /**
     * Returns template counts for a workspace context.
     *
     * @param contextId the ID of the workspace context
     * @return template counts map; includes "allTemplates"
     * @throws Exception if retrieval fails
     */
    public Map<String, Integer> getTemplateCountsForWorkspaceContext(String contextId) throws Exception {
        Map<String, Integer> allCounts = new HashMap<>();
        Map<String, Integer> typeCounts = new HashMap<>();
        Map<String, Integer> sessionCounts = new HashMap<>();
        Map<String, Integer> solutionBoardCounts = new HashMap<>();
        
        // The workspace is found by key, not ID. The same key is passed on to the release train
        // and collaboration type services.
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        if (workSpace != null) {
            Map<String, Object> workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            // A missing "sessions" entry in the release train data leaves the ID list empty. The
            // same holds for "solutionBoards" below.
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(sessionItem -> new ObjectId(sessionItem.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(boardItem -> new ObjectId(boardItem.getId()))
                        .collect(Collectors.toList());
            }
            
            Map<String, Object> payload = new HashMap<>();
            payload.put("context", "workspace");
            List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
            
            // Per-session and per-board counts run only when at least one linked session or
            // solution board exists.
            if (!sessionObjectIds.isEmpty() || !solutionBoardObjectIds.isEmpty()) {
                if (!sessions.isEmpty()) {
                    for (Session session : sessions) {
                        if (PropertyValidator.isValid(session.getId())) {
                            int count = countTemplatesForWorkspaceSession(session.getId());
                            sessionCounts.put(session.getId(), count);
                        }
                    }
                }
                
                // Count templates for each solution board
                if (!solutionBoards.isEmpty()) {
                    for (SolutionBoard solutionBoard : solutionBoards) {
                        if (PropertyValidator.isValid(solutionBoard.getId())) {
                            int count = countTemplatesForWorkspaceSolutionBoard(solutionBoard.getId());
                            solutionBoardCounts.put(solutionBoard.getId(), count);
                        }
                    }
                }
            }
            
            // Count templates for collaboration types
            typeCounts = countTemplatesForCollaborationTypes(collaborationTypes,"Workspace");
        }
        
        // The insertion order decides clashes: types first, then sessions, then solution boards.
        allCounts.putAll(typeCounts);
        allCounts.putAll(sessionCounts);
        allCounts.putAll(solutionBoardCounts);

        
        // Get count for all templates existing for this context
        int allTemplatesCount = getAllTemplatesCountForContext(contextId, "workspace");
        allCounts.put("allTemplates", allTemplatesCount);
        
        return allCounts;
    }

    /**
     * Helper method to get templates related to workspace context.
     * 
     * @param contextId     The ID of the workspace context.
     * @param query         The MongoDB query to be used for template retrieval.
     * @param allTemplates  The list to accumulate all templates.
     * @throws Exception    if an error occurs while retrieving templates.
     */
    private void getTemplatesRelatedToWorkspaceContext(String contextId, Query query, List<CanvasBoard> allTemplates) throws Exception {
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        
        // Add templates from related entities
        if (workSpace != null) {
            // The helper builds a single $or query over sessions and solution boards and adds the
            // matches to allTemplates.
            Map<String, Object> workspaceData = null;
            workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(solutionBoard -> new ObjectId(solutionBoard.getId()))
                        .collect(Collectors.toList());
            }
            
            if (!sessionObjectIds.isEmpty() || !solutionBoardObjectIds.isEmpty()) {
                // One query with $or counts a template once, even when it links to both a session
                // and a solution board. An empty $in list matches nothing, so the other branch
                // still works on its own.
                Criteria orCriteria = new Criteria().orOperator(
                    Criteria.where("sessions.$id").in(sessionObjectIds),
                    Criteria.where("solutionBoards.$id").in(solutionBoardObjectIds)
                );
                
                query.addCriteria(orCriteria);
                List<CanvasBoard> directTemplates = mongoTemplate.find(query, CanvasBoard.class);
                allTemplates.addAll(directTemplates);
            }
        }
    }
    

    
    /**
     * Returns count of all templates for a given context and type.
     *
     * @param contextId the ID of the context
     * @param context   the context type ("session", "solution", "workspace")
     * @return number of templates
     * @throws Exception if retrieval fails
     */
    public int getAllTemplatesCountForContext(String contextId, String context) throws Exception {
        int totalCount = 0;
        
        // 1. Count templates linked directly to the context
        Map<String, Object> payload = new HashMap<>();
        payload.put("context", context);
        List<CollaborationType> collaborationTypes = collaborationTypeService.getAllTypes(contextId, payload);
        
        // Any context other than these three adds no direct count. Only collaboration type
        // templates are counted then.
        if ("session".equals(context)) {
            totalCount += getTemplatesCountForSessionContext(contextId);
        } else if ("solution".equals(context)) {
            totalCount += getTemplatesCountForSolutionContext(contextId);
        } else if ("workspace".equals(context)) {
            totalCount += getTemplatesCountForWorkspaceContext(contextId);
        }

        // 2. Count templates by collaboration type
        if (!collaborationTypes.isEmpty()) {
            List<ObjectId> collaborationTypeIds = collaborationTypes.stream()
                    .map(collabType -> new ObjectId(collabType.getId()))
                    .collect(Collectors.toList());

            Query collabTypeQuery = new Query();
            collabTypeQuery.addCriteria(Criteria.where("type").is("template"));
            // This matches templates of any of the context's collaboration types, whatever
            // sessions or boards they link to.
            collabTypeQuery.addCriteria(Criteria.where("collaborationType.$id").in(collaborationTypeIds));
            long collabTypeCount = mongoTemplate.count(collabTypeQuery, CanvasBoard.class);
            // The long count is narrowed to int, so values above Integer.MAX_VALUE would wrap.
            totalCount += (int) collabTypeCount;
        }
        
        return totalCount;
    }

    /**
     * Calculates the total count of templates for the teams of a session.
     *
     * @param contextId The unique identifier of the context for which templates are being counted.
     * @return total count of templates
     * @throws Exception if an error occurs during the process
     */
    private int getTemplatesCountForSessionContext(String contextId) throws Exception {
        int count = 0;
        Session session = sessionRepository.findById(contextId);
        
        // Fetch the associated session board and its teams
        SessionBoard sessionBoard = sessionBoardRepository.findOneBySessionId(session.getId());
        List<String> teamIds = new ArrayList<>();
        if (sessionBoard != null && sessionBoard.getTeams() != null) {
            teamIds = sessionBoard.getTeams().stream()
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        }
        
        // Add count for templates via piTeamArea mapping involving teams of the session
        if (!teamIds.isEmpty()) {
            List<Criteria> teamConditions = teamIds.stream()
                    .map(teamId -> Criteria.where("piTeamArea." + contextId).is(teamId))
                    .collect(Collectors.toList());
            
            Criteria teamCriteria = new Criteria().orOperator(teamConditions.toArray(new Criteria[0]));
            Query query = new Query(teamCriteria);
            query.addCriteria(Criteria.where("type").is("template"));
            count = (int) mongoTemplate.count(query, CanvasBoard.class);
        }
        
        return count;
    }

    /**
     * Calculates the total count of templates for a solution against all its sessions.
     *
     * @param contextId The unique identifier of the context for which templates are being counted.
     * @return total count of templates
     * @throws Exception if an error occurs during the process
     */
    private int getTemplatesCountForSolutionContext(String contextId) throws Exception {
        int count = 0;
        
        // Add count for templates related to solution sessions
        SolutionBoard solutionBoard = solutionBoardRepository.findById(contextId);
        if (solutionBoard != null) {
            List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
            
            // With no sessions found for the solution, the count stays 0 and no query runs.
            if (!sessions.isEmpty()) {
                List<ObjectId> sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
                
                Query query = new Query();
                query.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                query.addCriteria(Criteria.where("type").is("template"));
                count = (int) mongoTemplate.count(query, CanvasBoard.class);
            }
        }
        
        return count;
    }

    /**
     * Counts templates by collaboration types in a single aggregation call.
     *
     * @param collaborationTypes List of collaboration types to count templates for
     * @param context            the context label
     * @return Map with collaboration type IDs as keys and their counts as values
     * @throws Exception if database query fails
     */
    private Map<String,Integer> countTemplatesForCollaborationTypes(List<CollaborationType> collaborationTypes, String context) throws Exception {
        Map<String, Integer> typeCounts = new HashMap<>();
        // A null or empty type list returns an empty map without querying.
        if (collaborationTypes == null || collaborationTypes.isEmpty()) {
            return typeCounts;
        }

        // Types whose ID PropertyValidator rejects are skipped before conversion, so those IDs
        // never reach new ObjectId.
        List<ObjectId> collabTypeIds = collaborationTypes.stream()
                .filter(ct -> PropertyValidator.isValid(ct.getId()))
                .map(ct -> new ObjectId(ct.getId()))
                .collect(Collectors.toList());
        // If no type has a usable ID, the method returns early so the aggregation never runs with
        // an empty $in.
        if (collabTypeIds.isEmpty()) return typeCounts;

        // Match templates of the given collaborationType IDs
        AggregationOperation matchStage = Aggregation.match(
            Criteria.where("type").is("template")
                    .and("collaborationType.$id").in(collabTypeIds)
        );

        // Group by the collaborationType DBRef, count
        AggregationOperation groupStage = Aggregation.group("collaborationType").count().as("count");

        // Project the ObjectId of the grouped DBRef as collaborationTypeId
        AggregationOperation projectStage = operationContext -> {
            BasicDBObject fields = new BasicDBObject();
            // The group key is the whole collaborationType DBRef, so "$_id.$id" pulls out its
            // ObjectId. The stage is written as a raw document so this path goes to the server as
            // written.
            fields.put("collaborationTypeId", "$_id.$id");
            fields.put("count", 1);
            return new BasicDBObject("$project", fields);
        };

        Aggregation aggregation = Aggregation.newAggregation(matchStage, groupStage, projectStage);

        List<Document> results = mongoTemplate.aggregate(aggregation, "canvasBoard", Document.class).getMappedResults();

        for (Document doc : results) {
            // Groups whose DBRef has no $id project no collaborationTypeId and are skipped. An
            // absent count is read as 0.
            ObjectId idObj = doc.getObjectId("collaborationTypeId");
            if (idObj != null) {
                String id = idObj.toHexString();
                int count = doc.getInteger("count", 0);
                typeCounts.put(id, count);
            }
        }
        return typeCounts;
    }

    /**
     * Counts templates related to a workspace session via MongoDB.
     *
     * @param sessionId the workspace session ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForWorkspaceSession(String sessionId) throws Exception {
        Query query = new Query();
        long count = 0;
        // Add session filter using ObjectId conversion
        query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }
    
    /**
     * Counts templates related to a solution board via MongoDB.
     *
     * @param solutionBoardId the solution board ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForWorkspaceSolutionBoard(String solutionBoardId) throws Exception {
        Query query = new Query();
        long count = 0;
        
        // Add solution board filter using ObjectId conversion
        query.addCriteria(Criteria.where("solutionBoards.$id").is(new ObjectId(solutionBoardId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }
    
    /**
     * Counts templates linked to a session of a solution via MongoDB.
     *
     * @param sessionId       the session ID
     * @param solutionBoardId the solution board ID
     * @return count of templates
     * @throws Exception if count fails
     */
    private int countTemplatesForSolutionSession(String sessionId, String solutionBoardId) throws Exception {
        Query query = new Query();
        long count = 0;
        
        // Add session filter using ObjectId conversion
        query.addCriteria(Criteria.where("sessions.$id").is(new ObjectId(sessionId)));
        query.addCriteria(Criteria.where("type").is("template"));
        
        // Get count using MongoTemplate
        count = mongoTemplate.count(query, CanvasBoard.class);
        
        return (int) count;
    }
    
    /**
     * Counts templates at the workspace level across linked sessions and solution boards.
     *
     * @param contextId the workspace ID
     * @return total count of templates
     * @throws Exception if count fails
     */
    private int getTemplatesCountForWorkspaceContext(String contextId) throws Exception {
        int count = 0;
        WorkSpace workSpace = workSpaceRepository.findByKey(contextId);
        
        // An unknown workspace key gives 0 here. Collaboration type templates are still added by
        // the caller.
        if (workSpace != null) {
            Map<String, Object> workspaceData = releaseTrainServiceImpl.getReleaseSolutionBoardsAndPiBoards(contextId);
            List<ObjectId> sessionObjectIds = new ArrayList<>();
            List<ObjectId> solutionBoardObjectIds = new ArrayList<>();
            
            List<Session> sessions = (List<Session>) workspaceData.get("sessions");
            if (sessions != null) {
                sessionObjectIds = sessions.stream()
                        .map(session -> new ObjectId(session.getId()))
                        .collect(Collectors.toList());
            }
            
            List<SolutionBoard> solutionBoards = (List<SolutionBoard>) workspaceData.get("solutionBoards");
            if (solutionBoards != null) {
                solutionBoardObjectIds = solutionBoards.stream()
                        .map(solutionBoard -> new ObjectId(solutionBoard.getId()))
                        .collect(Collectors.toList());
            }
            
            // Add count for templates related to sessions
            if (!sessionObjectIds.isEmpty()) {
                Query sessionQuery = new Query();
                sessionQuery.addCriteria(Criteria.where("sessions.$id").in(sessionObjectIds));
                sessionQuery.addCriteria(Criteria.where("type").is("template"));
                // This count and the one below are summed. A template linked to both a listed
                // session and a listed solution board counts once in each.
                count += (int) mongoTemplate.count(sessionQuery, CanvasBoard.class);
            }
            
            // Add count for templates related to solution boards
            if (!solutionBoardObjectIds.isEmpty()) {
                Query solutionQuery = new Query();
                solutionQuery.addCriteria(Criteria.where("solutionBoards.$id").in(solutionBoardObjectIds));
                solutionQuery.addCriteria(Criteria.where("type").is("template"));
                count += (int) mongoTemplate.count(solutionQuery, CanvasBoard.class);
            }
        }
        
        return count;
    }
}
