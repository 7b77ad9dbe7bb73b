package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    
    @Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;
    
    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    /**
     * Fetch TFS projects for the given workspace collection
     */
    private List<TFSProject> getTfsProjectsForCollections(List<WorkSpace> workSpaces, List<AlmAccount> almAccounts, Set<String> workflowIds) {
        // Returns a new empty list, not null, when there are no valid workspaces.
        if (!PropertyValidator.isValid(workSpaces)) {
            return new ArrayList<>();
        }
        
        // Every query below is limited to this tenant.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        // Extract workspace keys and alm account IDs from input workspaces
        Set<String> almAccountIds = new HashSet<>();
        Set<String> workspaceKeys = new HashSet<>();
        
        for (WorkSpace workSpace : workSpaces) {
            if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) && 
                PropertyValidator.isValid(workSpace.getLinkedAlmAccounts().get(0))) {
                AlmAccount almAccount = (AlmAccount) workSpace.getLinkedAlmAccounts().get(0);
                // almAccounts and workflowIds are output parameters filled for the caller. Each
                // workspace's first linked account is added whatever its type, and a shared
                // account is added once per workspace. This happens before the early returns
                // below, so the caller receives the accounts even when no projects are found.
                almAccounts.add(almAccount);
                
                // Only fetch TFS project data for TFS type ALM accounts
                if (almAccount.getType() != null && almAccount.getType().equalsIgnoreCase("tfs")) {
                    almAccountIds.add(almAccount.getId());
                }
            }
            if (PropertyValidator.isValid(workSpace.getKey())) {
                workspaceKeys.add(workSpace.getKey());
            }
        }
        
        // Both sets feed $in filters, and an empty $in matches nothing, so the queries are
        // skipped.
        if (almAccountIds.isEmpty() || workspaceKeys.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. Query TFS Projects by workspace key + alm account id directly
        Query tfsProjectQuery = new Query();
        tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
        tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
        tfsProjectQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        // A project matches if it is linked to any of the given workspaces.
        tfsProjectQuery.addCriteria(Criteria.where("linkedWorkspaceKeys").in(workspaceKeys));
        
        List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);
        
        if (!PropertyValidator.isValid(allTfsProjects)) {
            return new ArrayList<>();
        }

        // 2. Query WorkFlows matching the found tfsProjects and almIds
        Set<String> tfsProjectIds = new HashSet<>();
        for (TFSProject project : allTfsProjects) {
            if (PropertyValidator.isValid(project.getTfsId())) {
                tfsProjectIds.add(project.getTfsId());
            }
        }
        
        Query workflowQuery = new Query();
        workflowQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // If no project has a tfsId, this $in list is empty and no workflows or statuses are
        // found.
        workflowQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
        workflowQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        
        List<WorkFlow> allWorkflows = mongoTemplate.find(workflowQuery, WorkFlow.class);
        
        // Map workflows by key: tfsProjectId + "_" + almId
        Map<String, WorkFlow> workflowMap = new HashMap<>();
        for (WorkFlow wf : allWorkflows) {
            // The key joins tfsProjectId and almId, for example "p1" and "a9" give "p1_a9", and a
            // null part becomes "null". If two workflows share a key, the later one in the result
            // replaces the earlier.
            String key = wf.getTfsProjectId() + "_" + wf.getAlmId();
            workflowMap.put(key, wf);
            if (PropertyValidator.isValid(wf.getId())) {
                workflowIds.add(wf.getId());
            }
        }
        
        // 3. Query Statuses matching the statuses for the found tfsProjects
        Query statusQuery = new Query();
        statusQuery.addCriteria(Criteria.where("tenant").is(tenant));
        statusQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
        statusQuery.addCriteria(Criteria.where("almId").in(almAccountIds));
        
        List<Status> allStatuses = mongoTemplate.find(statusQuery, Status.class);
        
        // Group statuses by key: tfsProjectId + "_" + almId
        Map<String, List<Status>> statusMap = new HashMap<>();
        for (Status status : allStatuses) {
            String key = status.getTfsProjectId() + "_" + status.getAlmId();
            statusMap.computeIfAbsent(key, k -> new ArrayList<>()).add(status);
        }
        
        // 4. Nest and associate workflows and statuses in memory
        for (TFSProject project : allTfsProjects) {
            // The project's tfsId is matched against the workflow's tfsProjectId using the same
            // key format. Projects sharing a key are given the same WorkFlow instance.
            String key = project.getTfsId() + "_" + project.getAlmId();
            WorkFlow workFlow = workflowMap.get(key);
            if (workFlow != null) {
                List<Status> statuses = statusMap.get(key);
                // An empty or missing status group leaves the workflow's statuses unchanged rather
                // than clearing them.
                if (PropertyValidator.isValid(statuses)) {
                    workFlow.setStatuses(statuses);
                }
                project.setWorkFlow(workFlow);
            }
        }
        
        return allTfsProjects;
    }

    /**
     * Follows backlogHierarchy to hierarchyLevel to almHierarchyLevelMapping, keeping only the
     * first reference at each step, and returns the tfsFields with no repeated referenceName. An
     * empty result at any step returns an empty list.
     */
    private List<Map<String, Object>> getTfsFieldsForCollections(List<WorkSpace> workSpaces) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        Set<String> almHierarchyIds = new HashSet<>();
        for (WorkSpace workSpace : workSpaces) {
            if (PropertyValidator.isValid(workSpace.getLinkedAlmHierarchy())) {
                almHierarchyIds.add(workSpace.getLinkedAlmHierarchy());
            }
        }
        
        if (almHierarchyIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. Find BacklogHierarchies
        Query backlogHierarchyQuery = new Query();
        backlogHierarchyQuery.addCriteria(Criteria.where("tenant").is(tenant));
        backlogHierarchyQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(almHierarchyIds)));
        // The projection limits each returned document to the one field read below, plus _id.
        backlogHierarchyQuery.fields().include("hierarchyLevels");
        DBCursor backlogHierarchyCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("backlogHierarchy")
            .find(backlogHierarchyQuery.getQueryObject());
            
        Set<String> hierarchyLevelIds = new HashSet<>();
        while (backlogHierarchyCursor.hasNext()) {
            DBObject backlogHierarchyObj = backlogHierarchyCursor.next();
            // Only the first hierarchy level of each backlog hierarchy is followed. Its id is
            // collected as a string and converted back to ObjectIds for the next $in.
            List<DBRef> hierarchyLevels = (List<DBRef>) backlogHierarchyObj.get("hierarchyLevels");
            if (PropertyValidator.isValid(hierarchyLevels) && hierarchyLevels.size() > 0) {
                DBRef firstHierarchyLevel = hierarchyLevels.get(0);
                if (PropertyValidator.isValid(firstHierarchyLevel)) {
                    hierarchyLevelIds.add(String.valueOf(firstHierarchyLevel.getId()));
                }
            }
        }
        
        if (hierarchyLevelIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 2. Find HierarchyLevels
        Query hierarchyLevelQuery = new Query();
        hierarchyLevelQuery.addCriteria(Criteria.where("tenant").is(tenant));
        hierarchyLevelQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(hierarchyLevelIds)));
        hierarchyLevelQuery.fields().include("almHierarchyLevelMappings");
        DBCursor hierarchyLevelCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("hierarchyLevel")
            .find(hierarchyLevelQuery.getQueryObject());
            
        Set<String> almHierarchyLevelMappingIds = new HashSet<>();
        while (hierarchyLevelCursor.hasNext()) {
            DBObject hierarchyLevelObj = hierarchyLevelCursor.next();
            // Only the first mapping of each hierarchy level is followed.
            List<DBRef> almHierarchyLevelMappings = (List<DBRef>) hierarchyLevelObj.get("almHierarchyLevelMappings");
            if (PropertyValidator.isValid(almHierarchyLevelMappings) && almHierarchyLevelMappings.size() > 0) {
                DBRef firstMapping = almHierarchyLevelMappings.get(0);
                if (PropertyValidator.isValid(firstMapping)) {
                    almHierarchyLevelMappingIds.add(String.valueOf(firstMapping.getId()));
                }
            }
        }

        if (almHierarchyLevelMappingIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 3. Find AlmHierarchyLevelMappings
        Query almMappingQuery = new Query();
        almMappingQuery.addCriteria(Criteria.where("tenant").is(tenant));
        almMappingQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(almHierarchyLevelMappingIds)));
        almMappingQuery.fields().include("tfsFields");
        DBCursor almMappingCursor = customRepositoryImpl.getMongoTemplate()
            .getCollection("almHierarchyLevelMapping")
            .find(almMappingQuery.getQueryObject());
            
        List<Map<String, Object>> allTfsFields = new ArrayList<>();
        Set<String> seenReferenceNames = new HashSet<>();
        
        while (almMappingCursor.hasNext()) {
            DBObject almMappingObj = almMappingCursor.next();
            List<Map<String, Object>> tfsFields = (List<Map<String, Object>>) almMappingObj.get("tfsFields");
            if (PropertyValidator.isValid(tfsFields)) {
                for (Map<String, Object> tfsField : tfsFields) {
                    String referenceName = (String) tfsField.get("referenceName");
                    // The first field seen for each referenceName wins, in cursor order, and
                    // fields without a referenceName are skipped.
                    if (PropertyValidator.isValid(referenceName) && !seenReferenceNames.contains(referenceName)) {
                        seenReferenceNames.add(referenceName);
                        allTfsFields.add(tfsField);
                    }
                }
            }
        }
        
        return allTfsFields;
    }

    /**
     * Puts the non-archived projects of the given sessions under "tfsProjects", each with its
     * session's workflow and that workflow's statuses attached.
     */
    private void getTfsFilterMeta(List<Session> sessions, Map<String, Object> response) {
        List<TFSProject> resultTfsProjects = null;
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<String> sessionIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

        // 1. Query TFS Projects by sessionIds
        Query tfsProjectQuery = new Query();
        tfsProjectQuery.addCriteria(Criteria.where("tenant").is(tenant));
        tfsProjectQuery.addCriteria(Criteria.where("archive").is(false));
        tfsProjectQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
        List<TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class);
        
        // Deduplicate by tfsId
        Map<String, TFSProject> uniqueByTfsId = new LinkedHashMap<>();
        for (TFSProject project : allTfsProjects) {
            // Only the first project returned for each tfsId is kept, even across sessions, so a
            // tfsId shared by two sessions is listed only under the session of the first document
            // found. Projects with a null tfsId are dropped.
            if (project.getTfsId() != null && !uniqueByTfsId.containsKey(project.getTfsId())) {
                uniqueByTfsId.put(project.getTfsId(), project);
            }
        }
        allTfsProjects = new ArrayList<>(uniqueByTfsId.values());

        // Every kept project must have a sessionId, because groupingBy throws NullPointerException
        // on a null key.
        Map<String, List<TFSProject>> tfsProjectsBySessionId = allTfsProjects.stream()
            .collect(Collectors.groupingBy(TFSProject::getSessionId));

        List<String> tfsProjectIds = allTfsProjects.stream().map(TFSProject::getTfsId).collect(Collectors.toList());

        Map<String, WorkFlow> workflowMap = new HashMap<>();
        Map<String, List<Status>> statusesByWorkflowId = new HashMap<>();

        if (!tfsProjectIds.isEmpty()) {
            // 2. Query WorkFlows matching the found tfsProjects, sessionIds and tenant
            Query workflowQuery = new Query();
            workflowQuery.addCriteria(Criteria.where("tenant").is(tenant));
            workflowQuery.addCriteria(Criteria.where("sessionId").in(sessionIds));
            workflowQuery.addCriteria(Criteria.where("tfsProjectId").in(tfsProjectIds));
            
            List<WorkFlow> workflows = mongoTemplate.find(workflowQuery, WorkFlow.class);
            
            // The merge function keeps the later workflow when two share a sessionId_tfsProjectId
            // key; without it toMap would throw IllegalStateException on the first duplicate.
            workflowMap = workflows.stream()
                .collect(Collectors.toMap(wf -> wf.getSessionId() + "_" + wf.getTfsProjectId(), wf -> wf, (existing, replacement) -> replacement));

            List<String> workflowIds = workflows.stream().map(BaseEntity::getId).collect(Collectors.toList());

            // 3. Query Statuses matching the statuses for each workflow
            Query statusQuery = new Query();
            statusQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // The workFlow reference stores $id as an ObjectId, so plain string ids would match
            // nothing. Each id must be a 24-digit hex string, or the ObjectId constructor throws
            // IllegalArgumentException.
            statusQuery.addCriteria(Criteria.where("workFlow.$id").in(workflowIds.stream().map(ObjectId::new).collect(Collectors.toList())));
            
            List<Status> allStatuses = mongoTemplate.find(statusQuery, Status.class);
            statusesByWorkflowId = allStatuses.stream()
                .collect(Collectors.groupingBy(status -> status.getWorkFlow().getId()));
        }

        // 4. Aggregate and nest in memory preserving original sessions order
        resultTfsProjects = new ArrayList<>(allTfsProjects.size());
        for (String sessionId : sessionIds) {
            List<TFSProject> sessionTfsProjects = tfsProjectsBySessionId.get(sessionId);
            if (PropertyValidator.isValid(sessionTfsProjects)) {
                for (TFSProject project : sessionTfsProjects) {
                    String workflowKey = sessionId + "_" + project.getTfsId();
                    WorkFlow workflow = workflowMap.get(workflowKey);
                    if (workflow != null) {
                        project.setWorkFlow(workflow);
                        List<Status> statuses = statusesByWorkflowId.get(workflow.getId());
                        if (PropertyValidator.isValid(statuses)) {
                            workflow.setStatuses(statuses);
                        }
                    }
                }
                resultTfsProjects.addAll(sessionTfsProjects);
            }
        }

        response.put("tfsProjects", resultTfsProjects);
    }

    /**
     * Collects the field maps, project issue types and statuses for the sessions into response.
     * Only the first AlmConfigurations entry of each session is read.
     */
    private void getJiraFilterMeta(List<Session> sessions, Map<String, Object> response, List<String> solutionBoardIds) {
        List<ItemJiraFieldMap> jiraFieldsMap = new ArrayList<>();
        List<JiraProjectIssueTypes> jiraProjectIssueTypes = new ArrayList<>();
        List<Status> jiraStatuses = new ArrayList<>();
        Set<String> allAlmIds = new HashSet<>();
        Set<String> allProjectKeys = new HashSet<>();
        List<String> sessionIds = new ArrayList<>();
        
        for(Session session : sessions) {
            if (PropertyValidator.isValid(session.getAlmConfigurations())) {
                if(PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
                    jiraFieldsMap.addAll(session.getAdditionalFieldsValuesFeature());
                }
                
                // A session that has AlmConfigurations must have an almAccount on its first entry;
                // otherwise this dereference throws.
                String almId = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getAlmAccount().getId();
                allAlmIds.add(almId);
                
                List<BacklogMapping> tMapping = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getTeamMappings();
                if(PropertyValidator.isValid(tMapping)) {
                    tMapping.stream()
                            .filter(tm -> PropertyValidator.isValid(tm.getProjectKeys()))
                            .forEach(tm -> allProjectKeys.addAll(tm.getProjectKeys()));
                }
                    
                List<BacklogMapping> bMapping = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getFeatureMappings();
                if(PropertyValidator.isValid(bMapping)) {
                    bMapping.stream()
                            .filter(bm -> PropertyValidator.isValid(bm.getProjectKey()))
                            .forEach(bm -> allProjectKeys.add(bm.getProjectKey()));
                }
            }
            // Every session id is collected, including those without ALM configurations, for the
            // status lookup.
            sessionIds.add(session.getId());
        }
        
        // Bulk fetch Jira Project Issue Types
        if (!allProjectKeys.isEmpty() && !allAlmIds.isEmpty()) {
            List<JiraProjectIssueTypes> allJiraProjectIssueTypes = jiraProjectIssueTypesRepository
                .findByAlmAccountIdInAndJiraProjectKeyIn(new ArrayList<>(allAlmIds), new ArrayList<>(allProjectKeys));
            
            allJiraProjectIssueTypes.stream()
                .filter(jpType -> PropertyValidator.isValid(jpType.getIssueTypesReference()))
                .forEach(jpType -> jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig)));
                
            jiraProjectIssueTypes.addAll(allJiraProjectIssueTypes);
        }
        
        // Bulk fetch Statuses
        if (!sessionIds.isEmpty()) {
            // A failed status lookup is only logged; the response is still filled, with an empty
            // status list.
            try {
                jiraStatuses.addAll(findAllSolutionBoardStatus(new ArrayList<>(sessionIds), solutionBoardIds));
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        
        response.put("jiraFieldsMap", jiraFieldsMap);
        response.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
        // Duplicates are removed using Status.equals, keeping the first occurrence.
        response.put("jiraStatuses", jiraStatuses.stream().distinct().collect(Collectors.toList()));
    }
    
    /**
     * Feature statuses are matched by session id and Epic statuses by solution id, and only
     * statuses with a jiraProjKey are returned. The tenant here comes from the logged-in user
     * rather than the current company.
     */
    public List<Status> findAllSolutionBoardStatus(List sessionIds, List solutionIds) throws Exception {
        Query query = new Query();
        query.addCriteria(Criteria.where("jiraProjKey").ne(null));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        Criteria orCriteria = new Criteria().orOperator(
             new Criteria().andOperator(
                 Criteria.where("itemType").is("Feature"),
                 Criteria.where("sessionId").in(sessionIds)
             ),
             new Criteria().andOperator(
                 Criteria.where("itemType").is("Epic"),
                 Criteria.where("solutionId").in(solutionIds)
             )
         );
         query.addCriteria(orCriteria);

        return mongoTemplate.find(query, Status.class);
    }

    /**
     * Extracts a proper value from a Jira field value object.
     * Handles different field types: String, Map (with name), List<Map>, Number, etc.
     */
    private Object extractJiraFieldValue(Object value) {
        if (value == null) {
            return null;
        }
        
        // If it's a simple type (String, Number, Boolean), return as-is
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        
        // If it's a List, extract values from each element
        if (value instanceof List<?>) {
            List<?> listValue = (List<?>) value;
            // An empty list gives null, not an empty string. For example, [{"name":"A"},
            // {"value":"B"}, 7, null] gives "A, B, 7": null items and maps with no usable key are
            // skipped.
            if (listValue.isEmpty()) {
                return null;
            }
            
            List<String> extractedValues = new ArrayList<>();
            for (Object item : listValue) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mapItem = (Map<String, Object>) item;
                    String extracted = extractFromMap(mapItem);
                    if (extracted != null) {
                        extractedValues.add(extracted);
                    }
                } else if (item != null) {
                    extractedValues.add(String.valueOf(item));
                }
            }
            
            // Join the extracted values with a comma
            return extractedValues.isEmpty() ? null : String.join(", ", extractedValues);
        }
        
        // If it's a Map, try to extract a meaningful value
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> mapValue = (Map<String, Object>) value;
            return extractFromMap(mapValue);
        }
        
        // Fallback: convert to string
        return String.valueOf(value);
    }
    
    /**
     * Extracts a display value from a Map representation of a Jira field.
     * Priority: name -> displayName -> value -> id
     */
    private String extractFromMap(Map<String, Object> map) {
        // The first key with a non-null value wins. For example, {"id":"10","value":"High"} gives
        // "High". A map with none of the four keys gives null.
        if (map == null || map.isEmpty()) {
            return null;
        }
        
        // Try common field name properties in priority order
        if (map.containsKey("name") && map.get("name") != null) {
            return String.valueOf(map.get("name"));
        }
        
        if (map.containsKey("displayName") && map.get("displayName") != null) {
            return String.valueOf(map.get("displayName"));
        }
        
        if (map.containsKey("value") && map.get("value") != null) {
            return String.valueOf(map.get("value"));
        }
        
        if (map.containsKey("id") && map.get("id") != null) {
            return String.valueOf(map.get("id"));
        }
        
        return null;
    }

    private void fillAreaPathIteration(String classificationNodes, List<Map<String, String>> areaPathOptions, List<Map<String, String>> iterationPathOptions) {
        List<Map<String, String>> areaPathItems = new ArrayList<>();
        List<Map<String, String>> iterationItems = new ArrayList<>();
        
        if (classificationNodes != null) {
            try {
                Gson gson = new Gson();
                Map<String, Object> json = gson.fromJson(classificationNodes, (Type) new TypeToken<Map<String, Object>>(){}.getType());
                List<Map<String, Object>> valueArray = (List<Map<String, Object>>) json.get("value");
                // The parsed "value" array must have at least two entries: the first holds the
                // area nodes and the second the iteration nodes. With fewer entries, nothing is
                // added.
                if (valueArray != null && valueArray.size() >= 2) {
                    Map<String, Object> areaPathsData = valueArray.get(0);
                    Map<String, Object> iterationsData = valueArray.get(1);
                    if (areaPathOptions != null && areaPathsData != null) {
                        // In Java source "Area\\" is the string Area followed by a single
                        // backslash, which starts every area path.
                        traverseTfsClassificationNodesTree(areaPathItems, areaPathsData, "Area\\", "");
                    }
                    if (iterationPathOptions != null && iterationsData != null) {
                        traverseTfsClassificationNodesTree(iterationItems, iterationsData, "Iteration\\", "");
                    }
                }
            } catch (Exception e) {
                // A parse or traversal error is only logged. Items already collected into the
                // local lists before the error are still appended below.
                LOGGER.error("Error parsing classificationNodes for project: ", e);
            }
        }
        if (areaPathOptions != null && areaPathOptions != null) {
            // Results go into local lists first and are appended here, so the caller's lists keep
            // their existing entries.
            areaPathOptions.addAll(areaPathItems);
        }
        if (iterationPathOptions != null && iterationPathOptions != null) {
            iterationPathOptions.addAll(iterationItems);
        }
    }

}
