package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.DependencyExplorerFilter;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Serves the dependency explorer: saved filters, collection lookup and the metadata for filter
 * dropdowns. Every query is scoped to the current company's tenant, so ids from another tenant
 * never match.
 */
@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private IssueTypeRepository issueTypeRepository;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Override
    public List<DependencyExplorerFilter> findDependencyExplorerFilters(Boolean isGlobal, String contextId, String contextType) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));

        // A null isGlobal counts as false. When the filter is not global and contextId or
        // contextType is missing, only the tenant criterion applies, so every filter of the tenant
        // comes back, global, context-bound and private alike.
        if (isGlobal != null && isGlobal == true) {
            // For global filters, return all global filters
            query.addCriteria(Criteria.where("isGlobal").is(true));
        } else if (PropertyValidator.isValid(contextId) && PropertyValidator.isValid(contextType)) {
            // For context-specific filters
            query.addCriteria(Criteria.where("isGlobal").is(false));
            query.addCriteria(Criteria.where("contextId").is(contextId));
            query.addCriteria(Criteria.where("contextType").is(contextType));

            // Include only non-private filters OR private filters from current user
            String currentUserId = UserContextUtil.getUserContext().getLoggedInUser().getId();
            // In MongoDB, is(null) also matches documents with no isPrivate field, so older
            // filters saved without the flag stay visible. Private filters are returned only to
            // the user whose id they carry.
            query.addCriteria(new Criteria().orOperator(
                new Criteria().orOperator(
                    Criteria.where("isPrivate").is(false),
                    Criteria.where("isPrivate").is(null)
                ),
                Criteria.where("isPrivate").is(true).and("userId").is(currentUserId)
            ));
        }

        return mongoTemplate.find(query, DependencyExplorerFilter.class);
    }

    @Override
    public void deleteDependencyExplorerFilter(String id) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // The id must also be a 24-character hex string, or the ObjectId constructor throws before
        // any query runs.
        if (!PropertyValidator.isValid(id)) {
            throw new IllegalArgumentException("Filter ID is required");
        }

        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));

        // Because the tenant is part of the match, an unknown id or one owned by another tenant
        // deletes nothing and raises no error.
        mongoTemplate.remove(query, DependencyExplorerFilter.class);
    }

    @Override
    public Map<String, Object> getCollectionById(String collectionId) throws Exception {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        // No validity check here, so an id that is not a 24-character hex string makes the
        // constructor throw.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(collectionId)));
        // Only get actual collections, not modules
        query.addCriteria(
                new Criteria().orOperator(
                        Criteria.where("isModule").is(null),
                        Criteria.where("isModule").is(false)
                )
        );
        // Only these fields are loaded, so every other property of the returned WorkSpace is unset
        // and must not be relied on.
        query.fields().include("id").include("title").include("linkedAlmAccounts");
        WorkSpace workSpace = mongoTemplate.findOne(query, WorkSpace.class);

        if (workSpace == null) {
            // Null covers three cases: no such id, a different tenant, or a workspace flagged as a
            // module.
            return null;
        }

        Map<String, Object> collection = new HashMap<>();
        collection.put("id", workSpace.getId());
        collection.put("title", workSpace.getTitle());
        // Only the first linked ALM account is reported. When that check fails, almAccountId and
        // almType are absent from the map rather than null.
        if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) &&
                PropertyValidator.isValid(workSpace.getLinkedAlmAccounts().get(0))) {
            collection.put("almAccountId", workSpace.getLinkedAlmAccounts().get(0).getId());
            collection.put("almType", workSpace.getLinkedAlmAccounts().get(0).getType());
        }

        return collection;
    }

    /**
     * Helper method to get unique SessionBoard IDs from a list of session IDs
     */
    private Set<String> getSessionBoardIdsFromSessions(List<String> sessionIds, String tenant) {
        Set<String> sessionBoardIds = new HashSet<>();

        // Returns a new empty set instead of querying, so callers can always iterate the result.
        if (sessionIds == null || sessionIds.isEmpty()) {
            return sessionBoardIds;
        }

        Query sessionQuery = new Query();
        sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        sessionQuery.addCriteria(Criteria.where("_id").in(sessionIds));
        // Archived sessions are skipped. The set collapses sessions that share one active board
        // into a single id.
        sessionQuery.addCriteria(Criteria.where("archive").is(false));
        sessionQuery.fields().include("activeSessionBoard");

        List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
        for (Session session : sessions) {
            if (session.getActiveSessionBoard() != null) {
                sessionBoardIds.add(session.getActiveSessionBoard());
            }
        }

        return sessionBoardIds;
    }

    /**
     * Get further filter options (TFS fields like Projects, Area Paths, Iteration Paths)
     * for the given sessions.
     */
    @Override
    public Map<String, Object> getFurtherFilterOptions(Map<String, Object> request) {
        // Failures are reported through the success flag and message instead of being thrown, so
        // callers must check success.
        Map<String, Object> response = new HashMap<>();

        try {
            @SuppressWarnings("unchecked")
            List<String> sessionIds = (List<String>) request.get("sessionIds");

            if (sessionIds == null || sessionIds.isEmpty()) {
                response.put("success", false);
                response.put("message", "No session IDs provided");
                return response;
            }

            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            // Query TFSProjects for the given sessions
            Query tfsProjectQuery = new Query();
            tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
            tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
            // Only non-archived projects of the listed sessions are read.
            tfsProjectQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
            tfsProjectQuery.fields()
                    .include("name")
                    .include("classificationNodes")
                    .include("tfsId")
                    .include("id");

            List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);

            List<Map<String, String>> projectOptions = new ArrayList<>();
            Set<String> uniqueProjects = new HashSet<>();

            List<Map<String, String>> areaPathOptions = new ArrayList<>();
            List<Map<String, String>> iterationPathOptions = new ArrayList<>();

            for (TFSProject project : allTfsProjects) {
                // Handle Projects
                if (project.getTfsId() != null && !uniqueProjects.contains(project.getTfsId())) {
                    uniqueProjects.add(project.getTfsId());
                    Map<String, String> option = new HashMap<>();
                    option.put("value", project.getName()); // Using name as value
                    option.put("label", project.getName());
                    projectOptions.add(option);
                }

                // Handle nested Area Paths and Iteration Paths
                fillAreaPathIteration(project.getClassificationNodes(), areaPathOptions, iterationPathOptions);
            }

            response.put("success", true);
            response.put("projects", projectOptions);
            response.put("areaPaths", areaPathOptions);
            response.put("iterationPaths", iterationPathOptions);

        } catch (Exception e) {
            LOGGER.error("Error fetching TFS filter options", e);
            response.put("success", false);
            // The message can be null for exceptions created without one.
            response.put("message", e.getMessage());
        }

        return response;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Map<String, Object> getFiltersMeta(Map<String, Object> request) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<Session> tfsSessions = new ArrayList<>();
        List<Session> jiraSessions = new ArrayList<>();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        // The request must carry selectedContextType; without it the equalsIgnoreCase call below
        // throws NullPointerException.
        String contextType = (String) request.get("selectedContextType");
        List<String> sessionIds = new ArrayList<>();
        List<String> solutionBoardIds = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        // For "program" the ids list is used as given and may be null. The validity check further
        // down keeps a null or empty list from reaching the query.
        if (contextType.equalsIgnoreCase("program")) {
            sessionIds = (List<String>) request.get("ids");
        } else if (contextType.equalsIgnoreCase("solution")) {
            List<Map<String, Object>> solutionBoards = (List<Map<String, Object>>) request.get("boards");
            if (PropertyValidator.isValid(solutionBoards)) {
                for (Map<String, Object> solutionBoard : solutionBoards) {
                    Object solutionId = solutionBoard.get("id");
                    if (solutionId != null) {
                        solutionBoardIds.add(String.valueOf(solutionId));
                    }
                    // PI sessions from all boards are merged into one list. Duplicates are
                    // harmless because $in matches each session once.
                    List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
                    if (PropertyValidator.isValid(piSessions)) {
                        for (String sessionId : piSessions) {
                            if (PropertyValidator.isValid(sessionId)) {
                                sessionIds.add(sessionId);
                            }
                        }
                    }
                }
            }
        } else if (contextType.equalsIgnoreCase("collection")) {
            // The collection path writes its results straight into the response and leaves
            // sessionIds empty, so the session block below is skipped.
            getFiltersMetaForCollection(request, response);
        }
        if (PropertyValidator.isValid(sessionIds)) {
            // Session query
            Query sessionQuery = new Query();
            sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            sessionQuery.addCriteria(Criteria.where("archive").is(false));
            sessionQuery.addCriteria(Criteria.where("_id").in(sessionIds));
            sessionQuery.fields().include("_id").include("title").include("almConfigurations")
                    .include("tfsAlmConfigurations").include("additionalFieldsValuesFeature").include("itemWorkFlow").include("activeSessionBoard");
            sessions = mongoTemplate.find(sessionQuery, Session.class);
            // A session with both Jira and TFS configurations lands in both lists and feeds both
            // metadata builders.
            for (Session board : sessions) {
                if (PropertyValidator.isValid(board.getAlmConfigurations())) {
                    jiraSessions.add(board);
                }
                if (PropertyValidator.isValid(board.getTfsAlmConfigurations())) {
                    tfsSessions.add(board);
                }
            }
            if (PropertyValidator.isValid(tfsSessions)) {
                getTfsFilterMeta(tfsSessions, response);
            }
            if (PropertyValidator.isValid(jiraSessions)) {
                // solutionBoardIds stays empty unless the context is "solution".
                getJiraFilterMeta(jiraSessions, response, solutionBoardIds);
            }
            // Fetch all issue types for filtering
            List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc().stream()
                    .filter(issueType -> !issueType.getIsBucket()).collect(Collectors.toList());
            response.put("allIssueTypes", allIssueTypes);
            response.put("sessions", sessions);
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    private void getFiltersMetaForCollection(Map<String, Object> request, Map<String, Object> response) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        // The request must hold a non-null collections list. Entries without a valid id are
        // dropped.
        List<Map<String, Object>> collections = (List<Map<String, Object>>) request.get("collections");
        List<AlmAccount> almAccounts = new ArrayList<>();
        Set<String> workflowIds = new HashSet<>();
        List<String> collectionIds = new ArrayList<>();
        for (Map<String, Object> collection : collections) {
            String id = (String) collection.get("id");
            if (PropertyValidator.isValid(id)) {
                collectionIds.add(id);
            }
        }
        Query workSpaceQuery = new Query();
        workSpaceQuery.addCriteria(Criteria.where("tenant").is(tenant));
        workSpaceQuery.addCriteria(Criteria.where("_id").in(collectionIds));
        workSpaceQuery.fields().include("linkedAlmHierarchy").include("key").include("linkedAlmAccounts");
        List<WorkSpace> workSpaces = mongoTemplate.find(workSpaceQuery, WorkSpace.class);
        List<Map<String, Object>> tfsFields = getTfsFieldsForCollections(workSpaces);
        response.put("collectionTfsFields", tfsFields);
        // Fills almAccounts and workflowIds for the lookup below
        List<TFSProject> tfsProjects = getTfsProjectsForCollections(workSpaces, almAccounts, workflowIds);
        response.put("tfsProjects", tfsProjects);
        getOtherFieldsMetaForCollections(almAccounts, workflowIds, response);

    }

    private void getOtherFieldsMetaForCollections(List<AlmAccount> almAccounts, Set<String> workflowIds, Map<String, Object> response) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        // Only live sessions are considered: not archived, rowStatus 0, same tenant.
        query.addCriteria(Criteria.where("rowStatus").is(0));
        Criteria workflow = null;

        if (workflowIds != null && !workflowIds.isEmpty()) {
            // The workflow ids are converted to ObjectIds because the $id of a stored DBRef is
            // matched by type, so plain strings would not match.
            workflow = new Criteria().andOperator(Criteria.where("itemWorkFlow.$id").in(KendisUtils.getListAsObjectIds(workflowIds)),
                    Criteria.where("subItemWorkFlow.$id").in(KendisUtils.getListAsObjectIds(workflowIds)));
        }
        // With no ALM accounts, neither the configuration nor the workflow criteria are added, and
        // every live session in the tenant is returned.
        if (PropertyValidator.isValid(almAccounts)) {
            List<AlmConfigurations> jiraConfigs = almConfigurationsRepository.findByAlmAccountIn(almAccounts);
            List<TFSAlmConfigurations> tfsConfigs = tfsAlmConfigurationsRepository.findByAlmAccountIn(almAccounts);
            // Jira and TFS configuration ids share one list that is tested against both reference
            // fields.
            ArrayList<ObjectId> almConfigIds = new ArrayList<ObjectId>();
            if (PropertyValidator.isValid(tfsConfigs)) {
                for (TFSAlmConfigurations almConfig : tfsConfigs) {
                    almConfigIds.add(new ObjectId(almConfig.getId()));
                }
            }
            if (PropertyValidator.isValid(jiraConfigs)) {
                for (AlmConfigurations almConfig : jiraConfigs) {
                    almConfigIds.add(new ObjectId(almConfig.getId()));
                }
            }
            Criteria criteria;
            if (workflow == null) {
                criteria = new Criteria().orOperator(Criteria.where("almConfigurations.$id").in(almConfigIds),
                        Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
            } else {
                criteria = new Criteria().orOperator(workflow, Criteria.where("almConfigurations.$id").in(almConfigIds), Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
            }

            query.addCriteria(criteria);
        }

        query.fields().include("id");
        query.fields().include("title");
        query.fields().include("prefix");
        query.fields().include("prefixColor");
        query.fields().include("activeSessionBoard");

        // The raw driver cursor is used so each session can be reshaped into a plain map. Sorting
        // by updatedOn ascending returns the oldest sessions first.
        DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));
        ArrayList<DBObject> allSessions = new ArrayList<DBObject>();
        List<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
        try {
            while (dbCursorPrefix.hasNext()) {
                DBObject session = dbCursorPrefix.next();
                DBObject _session = new BasicDBObject();
                // The ObjectId is turned into a string so the response carries id in string form.
                _session.put("id", String.valueOf(session.get("_id")));
                _session.put("title", session.get("title"));
                _session.put("prefix", session.get("prefix"));
                _session.put("prefixColor", session.get("prefixColor"));
                _session.put("activeSessionBoard", session.get("activeSessionBoard"));
                allSessions.add(_session);
                if (session.get("activeSessionBoard") != null) {
                    // activeSessionBoard is read as a hex string and turned back into an ObjectId
                    // for the board lookup.
                    sessionBoardIds.add(new ObjectId((String) session.get("activeSessionBoard")));
                }
            }
        } finally {
            // Closed in finally so the server cursor is released even if reading or conversion
            // throws.
            dbCursorPrefix.close();
        }

        // Fetch session boards and their teams
        List<DBObject> sessionBoardList = new ArrayList<DBObject>();
        // Skipping the lookup on an empty list avoids a query for an empty $in.
        if (!sessionBoardIds.isEmpty()) {
            try {
                // A failed board lookup is only logged. sessionBoardList stays empty, so teams and
                // containers then come back empty too.
                sessionBoardList = customRepositoryImpl.getByObjectId(sessionBoardIds, SessionBoard.class);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

        // Collect all unique team and container IDs from session boards
        Set<String> allTeamIds = new HashSet<String>();
        Set<String> allContainerIds = new HashSet<String>();
        Map<String, String> containerToBoardMap = new HashMap<String, String>();
        for (DBObject dbo : sessionBoardList) {
            String boardId = String.valueOf(dbo.get("_id"));
            @SuppressWarnings("unchecked")
            List<DBRef> teamRefs = (List<DBRef>) dbo.get("teams");
            if (PropertyValidator.isValid(teamRefs)) {
                for (DBRef ref : teamRefs) {
                    allTeamIds.add(String.valueOf(ref.getId()));
                }
            }
            @SuppressWarnings("unchecked")
            List<DBRef> containerRefs = (List<DBRef>) dbo.get("containers");
            if (PropertyValidator.isValid(containerRefs)) {
                for (DBRef ref : containerRefs) {
                    String containerId = String.valueOf(ref.getId());
                    allContainerIds.add(containerId);
                    // If a container is referenced by several boards, the last board read wins the
                    // mapping.
                    containerToBoardMap.put(containerId, boardId);
                }
            }
        }
// Fetch Container objects from repository
        List<Container> allContainers = new ArrayList<Container>();
        if (!allContainerIds.isEmpty()) {
            List<Container> fetchedContainers = containerRepository.findByIdIn(new ArrayList<String>(allContainerIds));
            if (PropertyValidator.isValid(fetchedContainers)) {
                for (Container container : fetchedContainers) {
                    String boardId = containerToBoardMap.get(container.getId());
                    // Containers not found in the map keep whatever sessionBoardId they already
                    // had.
                    if (boardId != null) {
                        container.setSessionBoardId(boardId);
                    }
                    allContainers.add(container);
                }
            }
        }

        // Fetch teams from repository
        List<?> teams = new ArrayList<Object>();
        if (!allTeamIds.isEmpty()) {
            teams = teamRepository.findTeamsByIdIn(new ArrayList<String>(allTeamIds));
        }
        //solution boards
        Query solutionBoardQuery = new Query();
        solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
        solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
        solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
        solutionBoardQuery.fields().include("id");
        solutionBoardQuery.fields().include("title");
        solutionBoardQuery.fields().include("prefix");
        solutionBoardQuery.fields().include("prefixColor");
        solutionBoardQuery.fields().include("workSpace");
        List<SolutionBoard> solBoards = mongoTemplate.find(solutionBoardQuery, SolutionBoard.class);

        // Fetch all batches
        Query batchQuery = new Query();
        batchQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Both batch and batch-group items are returned together, with no archive filter.
        batchQuery.addCriteria(Criteria.where("type").in(EnumBaseItemTypes.BATCH.getName(), EnumBaseItemTypes.BATCH_GROUP.getName()));
        batchQuery.fields().include("id");
        batchQuery.fields().include("key");
        batchQuery.fields().include("title");
        List<BaseItem> batches = mongoTemplate.find(batchQuery, BaseItem.class);

        response.put("boards", allSessions);
        response.put("teams", teams);
        response.put("containers", allContainers);
        response.put("solutionBoards", solBoards);
        response.put("batches", batches);
    }

}
