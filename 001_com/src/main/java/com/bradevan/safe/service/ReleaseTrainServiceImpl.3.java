package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private HierarchyLevelRepository almHierarchyLevelRepository;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private ImportUtil importUtil;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BacklogHierarchyRepository almHierarchyRepository;

    @Autowired
    private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

    @Autowired
    private BacklogHierarchyRepository backlogHierarchyRepository;

    @Override
    public void fetchMeta(Map<String, Object> responseJson, final String artId, final String workFlowId, final String requestId) {

        try {

            List<AlmAccount> alms = (List<AlmAccount>) responseJson.get("almAccounts");
            Map<String,Object> response =  new HashMap<>();
            // The response map is reused for every push, so metaMap stays "{}" in each chunk and
            // every push overwrites property, groupBy and data.
            response.put("metaMap","{}");
            String tenant = (UserContextUtil.getUserContext()).getCurrentCompany().getTenant();
            final Query query = new Query();
            // Only live rows count: not archived, rowStatus 0, and within the current user's
            // tenant.
            query.addCriteria(Criteria.where("archive").is(false));
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("rowStatus").is(0));
            Criteria workflow = null;
            if(workFlowId != null){
                // Matches only sessions whose item workflow and sub-item workflow both reference
                // the given workflow id.
                workflow = new Criteria().andOperator(Criteria.where("itemWorkFlow.$id").is(new ObjectId(workFlowId)),Criteria.where("subItemWorkFlow.$id").is(new ObjectId(workFlowId)));
            }
            if (PropertyValidator.isValid(alms)) {
                List<AlmConfigurations> jiraConfigs =  almConfigurationsRepository.findByAlmAccountIn(alms);
                List<TFSAlmConfigurations> tfsConfigs =  tfsAlmConfigurationsRepository.findByAlmAccountIn(alms);
                ArrayList<ObjectId> almConfigIds = new ArrayList<>();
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
                Criteria criteria = null;
                if(workflow == null) {
                    // Jira and TFS configuration ids share one list and are tested against both
                    // reference fields, so a session linked through either kind of configuration
                    // matches.
                    criteria = new Criteria().orOperator(Criteria.where("almConfigurations.$id").in(almConfigIds),Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
                }else {
                    // With a workflow given, sessions on that workflow are added to the
                    // configuration matches rather than narrowing them.
                    criteria = new Criteria().orOperator(workflow,Criteria.where("almConfigurations.$id").in(almConfigIds),Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
                }
                query.addCriteria(criteria);
            }else {
                if(workflow == null){
                    // Without ALM accounts, sessions are scoped to the workspace artId; artId must
                    // then be a valid hex ObjectId or the outer catch ends the whole fetch.
                    query.addCriteria(Criteria.where("workSpace.$id").is( new ObjectId(artId)));
                }else{
                    // The workspace match and the workflow match are ORed, so sessions from other
                    // workspaces on the same workflow are included.
                    Criteria criteria = new Criteria().orOperator(Criteria.where("workSpace.$id").is( new ObjectId(artId)),workflow);
                    query.addCriteria(criteria);
                }
            }


            // The projection keeps the session documents small. Only these fields are copied into
            // the output.
            query.fields().include("id");
            query.fields().include("title");
            query.fields().include("prefix");
            query.fields().include("prefixColor");
            query.fields().include("activeSessionBoard");
            query.fields().include("workSpace");
            query.fields().include("itemWorkFlow");
            query.fields().include("subItemWorkFlow");

            // Sessions are read through the raw driver collection, sorted oldest updatedOn first,
            // so reference fields come back as DBRef objects and are flattened below.
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));

            List<DBObject> allItems = dbCursorPrefix.toArray();
            ArrayList<DBObject> allSessions = new ArrayList<>();

            if (PropertyValidator.isValid(allItems)) {
                for (DBObject session : allItems) {
                    // Each reference is reduced to {id: "<hex>"} so the pushed JSON carries plain
                    // string ids. Fields missing from the document are left out rather than set to
                    // null.
                    DBObject _session = new BasicDBObject();
                    _session.put("id", String.valueOf(session.get("_id")));
                    _session.put("title", session.get("title"));
                    _session.put("prefix", session.get("prefix"));
                    _session.put("prefixColor", session.get("prefixColor"));
                    _session.put("activeSessionBoard", session.get("activeSessionBoard"));
                    if (session.containsField("workSpace")){
                        DBRef ref = (DBRef) session.get("workSpace");
                        _session.put("workSpace", new BasicDBObject("id", String.valueOf(ref.getId())));
                    }
                    if (session.containsField("itemWorkFlow")){
                        DBRef ref = (DBRef) session.get("itemWorkFlow");
                        _session.put("itemWorkFlow", new BasicDBObject("id", String.valueOf(ref.getId())));
                    }
                    if (session.containsField("subItemWorkFlow")){
                        DBRef ref = (DBRef) session.get("subItemWorkFlow");
                        _session.put("subItemWorkFlow", new BasicDBObject("id", String.valueOf(ref.getId())));
                    }
                    allSessions.add(_session);
                }
            }

            response.put("property","boards");
            response.put("groupBy","activeSessionBoard");
            response.put("data", allSessions);

            // Pushes go out in a fixed order: boards, teams, containers, solutionBoards,
            // jiraIssueTypes, batches. Only the last one is flagged as final.
            savePushResponseInFile(requestId,response,false);
            List<ObjectId> ids = new ArrayList<>();
            List<String> tids = new ArrayList<String>();
            for (DBObject session : allSessions) {
                // Each session's activeSessionBoard must be a hex id string. A bad value throws
                // into the outer catch, and no later chunk is pushed.
                ids.add(new ObjectId((String) session.get("activeSessionBoard")));
            }

            List<DBObject> list = null;
            try {
                // A failed board lookup is logged and treated as no boards, so the teams and
                // containers chunks still go out, with empty data.
                list = (List<DBObject>) customRepositoryImpl.<SessionBoard>getByObjectId(ids,SessionBoard.class);

            }catch (Exception e){
                LOGGER.error(StringUtils.getTraceString(e));
                list = new ArrayList<>();
            }
            ids = new ArrayList<>();
            ids = new ArrayList<>();
            List<Container> allContainers = new ArrayList<>();
            for(DBObject dbo : list){
                String boardId = String.valueOf(dbo.get("_id"));
                List<DBRef> list2 = (List<DBRef>)dbo.get("teams");
                // Team ids are gathered across all boards, and the same team can be listed once
                // per board that holds it.
                for(DBRef ref:list2){
                    tids.add(String.valueOf(ref.getId()));
                }
                list2 = (List<DBRef>)dbo.get("containers");
                List<String> boardContainerIds = new ArrayList<>();
                for(DBRef ref:list2){
                    String refId = String.valueOf(ref.getId());
                    boardContainerIds.add(refId);
                }
                List<Container> boardContainers = containerRepository.findByIdIn(boardContainerIds);
                if(PropertyValidator.isValid(boardContainers)){
                    for(Container container : boardContainers){
                        // Each container is tagged with the board it was loaded for, so the client
                        // can group containers by board.
                        container.setSessionBoardId(boardId);
                        allContainers.add(container);
                    }
                }
            }
            response.put("property","teams");
            response.put("groupBy","id");
            response.put("data", teamRepository.findTeamsByIdIn(tids));
            savePushResponseInFile(requestId,response,false);
            response.put("property","containers");
            response.put("groupBy","id");
            response.put("data", allContainers);
            savePushResponseInFile(requestId,response,false);

            response.put("property","solutionBoards");
            response.put("groupBy","id");
            // Solution boards are filtered only by tenant, archive flag and rowStatus, not by ALM
            // accounts or workspace.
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
            response.put("data", solBoards);
            savePushResponseInFile(requestId,response,false);



            List<JiraProjectIssueTypes> jiraProjectIssueTypes = (List<JiraProjectIssueTypes>) responseJson.get("jiraProjects");
            List<String> projectKeys = new ArrayList<>();

            // A separate map is used here, so this chunk carries no groupBy or metaMap. It is
            // pushed even when there are no Jira projects, then holding only its property name.
            Map<String,Object> json = new HashMap<>();
            json.put("property","jiraIssueTypes");
            if (PropertyValidator.isValid(jiraProjectIssueTypes)) {
                jiraProjectIssueTypes.stream().forEach(issueType -> {
                    projectKeys.add(issueType.getJiraKey());
                });
                // Issue types are fetched with the first ALM account only, whichever account the
                // projects belong to.
                fetchJiraIssueTypes(alms.get(0).getId(),projectKeys, (HashMap<String, Object>) json);
            }
            savePushResponseInFile(requestId,json,false);

            List<String> bTypes = new ArrayList<>();
            // Batches cover base items of both the BATCH and BATCH_GROUP types.
            bTypes.add(EnumBaseItemTypes.BATCH.getName());
            bTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());

            response.put("property","batches");
            response.put("groupBy","id");
            response.put("data", baseItemRepository.findItemsByTypeIn(bTypes));
            // done is set only on this final chunk, together with the true flag on the push.
            response.put("done",true);
            savePushResponseInFile(requestId,response,true);

        } catch (Exception e) {
            // Failures are logged and swallowed. The caller gets no signal, and chunks already
            // pushed remain.
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception {
        List<HierarchyLevel> levels = null;
        // Returns null when the workspace has no linked hierarchy or the hierarchy is not found.
        if (workspace.getLinkedAlmHierarchy() != null) {
            BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(workspace.getLinkedAlmHierarchy());
            if (PropertyValidator.isValid(hierarchy)) {
                levels = hierarchy.getHierarchyLevels();
                // Sorts the hierarchy's own level list in place, lowest level number first.
                Collections.sort(levels,new Comparator<HierarchyLevel>() {
                    @Override
                    public int compare(HierarchyLevel o1, HierarchyLevel o2) {
                        if (o1.getLevel().intValue() > o2.getLevel().intValue()) {
                            return 1;
                        }
                        else if (o1.getLevel() == o2.getLevel()) {
                            return 0;
                        }
                        else {
                            return -1;
                        }
                    }
                });
            }
        }
        return levels;
    }

    /**
     * Same ordering as the public overload, keyed by hierarchy id. Returns null when no hierarchy
     * is found.
     */
    private List<HierarchyLevel> getHierarchyLevels(String linkedAlmHierarchy) {
        List<HierarchyLevel> levels = null;
        BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(linkedAlmHierarchy);
        if (PropertyValidator.isValid(hierarchy)) {
            levels = hierarchy.getHierarchyLevels();
            Collections.sort(levels,new Comparator<HierarchyLevel>() {
                @Override
                public int compare(HierarchyLevel o1, HierarchyLevel o2) {
                    if (o1.getLevel().intValue() > o2.getLevel().intValue()) {
                        return 1;
                    }
                    else if (o1.getLevel() == o2.getLevel()) {
                        return 0;
                    }
                    else {
                        return -1;
                    }
                }
            });
        }
        return levels;
    }

    private List<AlmHierarchyLevelMapping> getAlmHierarchyLevelMapping(List<HierarchyLevel> levels, String almAccountId) {
        List<AlmHierarchyLevelMapping> mappings = new ArrayList<>();
        // Collects, level by level in list order, the mappings whose ALM account id matches
        // case-insensitively. Returns an empty list when none match.
        for (HierarchyLevel level : levels) {
            for (AlmHierarchyLevelMapping almMapping : level.getAlmHierarchyLevelMappings()) {
                if (almMapping.getAlmAccountId().equalsIgnoreCase(almAccountId)) {
                    mappings.add(almMapping);
                }
            }
        }
        return mappings;
    }

    @Override
    public Map<String, Object> getAlmAccounts() {
        Map<String, Object> result = new HashMap<>();
        // Returns every stored account, with no tenant or other filter applied here.
        List<AlmAccount> almAccountList = (List<AlmAccount>) almAccountRepository.findAll();
        result.put("almAccountList", almAccountList);
        return result;
    }

    @Override
    public Map<String, Object> linkAlmAccount(String request) {

        Map<String, Object> result = new HashMap<>();
        return result;
    }

    @Override
    public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount) {
        Map<String, Object> result = new HashMap<>();
        try {

            result.put("issueTypes", importUtil.retrieveJiraIssueTypes("", almAccount.getUsername(), almAccount.getPassword(), almAccount));
            result.put("issueLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
            result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));

            return result;
        } catch (Exception e) {
            // Exceptions reach the caller unchanged.
            throw e;
        }
    }

    @Override
    public BacklogHierarchy saveALMHierarchy(BacklogHierarchy backlogHierarchy) {
        BacklogHierarchy bH = null;
        try {

            // Mappings are saved before their levels, and levels before the hierarchy, so each
            // parent holds the persisted children returned by save.
            for (HierarchyLevel level : backlogHierarchy.getHierarchyLevels()) {
                level.setAlmHierarchyLevelMappings(almHierarchyLevelMappingRepository.save(level.getAlmHierarchyLevelMappings()));
            }

            backlogHierarchy.setHierarchyLevels((List<HierarchyLevel>) almHierarchyLevelRepository.save(backlogHierarchy.getHierarchyLevels()));
            bH = almHierarchyRepository.save(backlogHierarchy);
        }catch (Exception e){}
        return bH;

    }

    @Override
    public List<BacklogHierarchy> getBacklogHierarchies() {
        List<BacklogHierarchy> list =  almHierarchyRepository.findAll();
        return list;
    }

    @Override
    public Map<String, Object> createHierarchyMeta(List<BacklogHierarchy> list) {
        Map<String, Object> result = new HashMap<>();
        List<String> almAccountLists = new ArrayList<>();
        List<String> backlogHierarchyIdList = new ArrayList<>();
        // Account ids are gathered from every hierarchy and may repeat. Hierarchies without linked
        // accounts still contribute their own id.
        for(BacklogHierarchy backlogHierarchy: list){
            if(PropertyValidator.isValid(backlogHierarchy.getLinkedAlmAccounts())){
                for(String almId : backlogHierarchy.getLinkedAlmAccounts()){
                    almAccountLists.add(almId);
                }
            }
            backlogHierarchyIdList.add(backlogHierarchy.getId());
        }
        List<AlmAccount> almAccounts =  almAccountRepository.findByIdIn(almAccountLists);
        // Finds the workspaces linked to any of the given hierarchies.
        List<WorkSpace> linkedWorkspaceList = workSpaceRepository.findByLinkedAlmHierarchyIn(backlogHierarchyIdList);
        result.put("almAccountList", almAccounts);
        result.put("linkedWorkspaceList", linkedWorkspaceList);
        return result;
    }

    public Map<String, List> findItemsBySystemProperty(String businessProperty, String value) {
        return null;
    }
}
