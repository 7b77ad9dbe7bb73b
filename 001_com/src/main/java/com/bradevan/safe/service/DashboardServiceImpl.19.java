package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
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
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Override
    public Map<String, Object> fetchGroupTitles(Map<String, Object> requestStr) throws Exception {

        Dashboard dashboard = null;

        Map<String, Object> result = new HashMap<>();

        try {

            List<String> itemIds = new ArrayList<>();
            Map<String, Object> globalColorsMap = new HashMap<>();

            itemIds = (List<String>) requestStr.get("ids");

            String groupType = (String) requestStr.get("type");
            List<String> colors = (List<String>) requestStr.get("colors");


            String dashboardKey = (String) requestStr.get("dashboardKey");

            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("globalColorsMap");
            dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);

            globalColorsMap = dashboard.getGlobalColorsMap();
            if (globalColorsMap == null) {
                globalColorsMap = new HashMap<>();
                dashboard.setGlobalColorsMap(globalColorsMap);
            }

            switch (groupType) {
                case "Batches": {

                    List<ObjectId> batchIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        batchIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForBatches = new Query(Criteria.where("_id").in(batchIds));
                    queryForBatches.fields().include("title");
                    queryForBatches.fields().include("type");
                    queryForBatches.fields().include("key");
                    List<BaseItem> batches = mongoTemplate.find(queryForBatches, BaseItem.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < batches.size(); i++) {
                        itemTitleMap.put(batches.get(i).getId(), batches.get(i).getKey()+":"+batches.get(i).getTitle());
                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Batch # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "kendisStatus": {

                    Map<String, String> itemTitleMap = new HashMap<>();
                    for (int i = 0; i < itemIds.size(); i++) {
                            if (!globalColorsMap.containsKey(itemIds.get(i))) {
                                globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                            }
                            itemTitleMap.put(itemIds.get(i), itemIds.get(i));
                        }

                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Session": {

                    List<ObjectId> sessionIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        sessionIds.add(new ObjectId(itemIds.get(i)));
                    }


                    Query query = new Query(Criteria.where("_id").in(sessionIds));
                    query.fields().include("session");
                    query.fields().include("title");
                    List<Session> sessionBoards = mongoTemplate.find(query, Session.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < sessionBoards.size(); i++) {
                        itemTitleMap.put(sessionBoards.get(i).getId(), sessionBoards.get(i).getTitle());
                    }


                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted PiBoard # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Teams": {

                    List<ObjectId> teamIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {
                        teamIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForTeams = new Query(Criteria.where("_id").in(teamIds));
                    queryForTeams.fields().include("title");
                    queryForTeams.fields().include("label");
                    queryForTeams.fields().include("color");
                    List<Team> teams = mongoTemplate.find(queryForTeams, Team.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {

                        itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle());

                    }


                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Team # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Containers": {
                    List<String> sprintIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        sprintIds.add(itemIds.get(i));
                    }

                    Query queryForSprints = new Query(Criteria.where("_id").in(sprintIds));
                    queryForSprints.fields().include("title");
                    queryForSprints.fields().include("label");
                    List<Container> teams = mongoTemplate.find(queryForSprints, Container.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {
                        List<SessionBoard> board = sessionBoardRepository.findByContainersId(teams.get(i).getId());
                        itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle()+" ("+board.get(0).getSession().getTitle()+")");

                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Iteration # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "SolutionBoards": {
                    List<ObjectId> solutionBoardIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        solutionBoardIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForSolutionBoard = new Query(Criteria.where("_id").in(solutionBoardIds));
                    queryForSolutionBoard.fields().include("title");
                    List<SolutionBoard> teams = mongoTemplate.find(queryForSolutionBoard, SolutionBoard.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {
                            itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle());
                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Solution Board # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Parent": {

                    Map<String, String> itemTitleMap = new HashMap<>();

                    List<ObjectId> parentIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemIds.get(i).equals("null")) {
                            if (!globalColorsMap.containsKey(itemIds.get(i))) {
                                globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                            }
                            parentIds.add(new ObjectId(itemIds.get(i)));
                        }
                    }
                    Query queryForParents = new Query(Criteria.where("_id").in(parentIds));
                    queryForParents.fields().include("title");
                    queryForParents.fields().include("label");
                    queryForParents.fields().include("color");
                    List<BacklogItem> parents = mongoTemplate.find(queryForParents, BacklogItem.class);

                    for (int i = 0; i < parents.size(); i++) {
                        itemTitleMap.put(parents.get(i).getId(), parents.get(i).getTitle());
                    }

                    if (parents.size() < itemIds.size()) {
                        itemTitleMap.put("null", "No Parent");
                    }
                    result.put("groupTitleMap", itemTitleMap);

                    break;
                }
                case "AreaPath":
                case "Iteration":
                case "Project":
                case "Custom_JobSize":
                default: {
                    Map<String, String> itemTitleMap = new HashMap<>();
                    List<String> areaPaths = new ArrayList<>(itemIds);

                    for (int i = 0; i < areaPaths.size(); i++) {
                        if (!globalColorsMap.containsKey(areaPaths.get(i))) {
                            globalColorsMap.put(areaPaths.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }
                        itemTitleMap.put(areaPaths.get(i), areaPaths.get(i));
                    }
                    result.put("groupTitleMap", itemTitleMap);

                    break;
                }
            }

            Update updateQuery = new Update();
            updateQuery.set("globalColorsMap", globalColorsMap);
            Query updateDashboardQuery = new Query(Criteria.where("key").is(dashboardKey));
            mongoTemplate.updateFirst(updateDashboardQuery, updateQuery, Dashboard.class);

            result.put("globalColorsMap", globalColorsMap);

        } catch (Exception e) {
            LOGGER.error("Error processing fetchGroupTitles()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> fetchStatusTitles(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
        String tenant = (String) requestStr.get("tenant");
        List<String> statusIds = (List<String>) requestStr.get("statusIds");
        List<String> sprintIds = (List<String>) requestStr.get("sprintIds");
        List<String> teamIds = (List<String>) requestStr.get("teamIds");
        List<String> batchIds = (List<String>) requestStr.get("batchIds");
        List<String> sessionIds = (List<String>) requestStr.get("sessionIds");
        List<String> parentIds = (List<String>) requestStr.get("parentIds");
        List<String> solutionBoardIds = (List<String>) requestStr.get("solutionIds");

        Query query = new Query(Criteria.where("_id").in(statusIds));
        query.fields().include("_id").include("title").include("category");
        List<Status> statusList = mongoTemplate.find(query, Status.class);

        Map<String, String> statusMap = new HashMap<>();
        Map<String, String> categoryMap = new HashMap<>();

        for (Status status : statusList) {
            statusMap.put(status.getId(), status.getTitle());
            categoryMap.put(status.getId(), status.getCategory());
        }

        Query containerQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(sprintIds),
                Criteria.where("tenant").is(tenant)
        ));

        List<Container> sprints = mongoTemplate.find(containerQuery, Container.class);
        List<SessionBoard> board = sessionBoardRepository.findByContainersIdIn(sprints.stream().map(BaseEntity::getId).collect(Collectors.toList()));

        // Create a map of SessionBoard for quick lookup by container ID
        Map<String, SessionBoard> boardMap = new HashMap<>();
        for (SessionBoard sb : board) {
            for (Container container : sb.getContainers()) {
                boardMap.put(container.getId(), sb);
            }
        }

        Map<String, Map<String, String>> sprintMap = new HashMap<>();

        for (Container sprint : sprints) {
            Map<String, String> sprintDetails = new HashMap<>();
            sprintDetails.put("label", sprint.getLabel());
            sprintDetails.put("title", sprint.getTitle());

            // Retrieve the SessionBoard for the current sprint
            SessionBoard sbForSprint = boardMap.get(sprint.getId());

            // Add the board title to the sprint details if board exists
            if (sbForSprint != null && sbForSprint.getSession() != null) {
                sprintDetails.put("boardTitle", sbForSprint.getSession().getTitle());
            } else {
                sprintDetails.put("boardTitle", "");
            }

            sprintMap.put(sprint.getId(), sprintDetails);
        }


        Query teamQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(teamIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        teamQuery.fields().include("_id").include("title").include("label");
        List<Team> teamsList = mongoTemplate.find(teamQuery, Team.class);

        Map<String, Map<String, String>> teamsMap = new HashMap<>();

        for (Team team : teamsList) {
            Map<String, String> teamDetails = new HashMap<>();
            teamDetails.put("label", team.getLabel());
            teamDetails.put("title", team.getTitle());
            teamsMap.put(team.getId(), teamDetails);
        }


        Query batchQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(batchIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        batchQuery.fields().include("_id").include("title").include("key");
        List<BaseItem> batchesList = mongoTemplate.find(batchQuery, BaseItem.class);

        Map<String, String> batchesMap = new HashMap<>();
        for (BaseItem batch : batchesList){
            batchesMap.put(batch.getId(), batch.getKey()+":"+batch.getTitle());
        }

        Query parentQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(parentIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        List<BacklogItem> backlogItems = mongoTemplate.find(parentQuery, BacklogItem.class);

        Map<String, Map<String, String>> parentMap = new HashMap<>();

        for (BacklogItem backlogItem : backlogItems) {
            Map<String, String> parentDetails = new HashMap<>();
            String key = null;
            String url = null;

            if (backlogItem.getAlmKey() != null && !backlogItem.getAlmKey().isEmpty()) {
                key = backlogItem.getAlmKey();
                url = backlogItem.getUrl();
            } else if (backlogItem.getKendisKey() != null && !backlogItem.getKendisKey().isEmpty()) {
                key = backlogItem.getKendisKey();
                url = null;
            } else if (backlogItem.getFields() != null && backlogItem.getFields().get("externalKey") != null) {
                key = (String) backlogItem.getFields().get("externalKey");
                url = (String) backlogItem.getFields().get("externalLink");
            }

            parentDetails.put("key", key != null ? key : "--");
            parentDetails.put("url", url != null ? url : "");
            parentDetails.put("title", backlogItem.getTitle());

            parentMap.put(backlogItem.getId(), parentDetails);
        }

        Query sessionQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(sessionIds),
                Criteria.where("tenant").is(tenant),
                Criteria.where("rowStatus").is(0)

        )) ;
            sessionQuery.fields().include("_id").include("title").include("prefix");
        List<Session> sessionsList = mongoTemplate.find(sessionQuery, Session.class);


        Map<String, Map<String, String>> sessionMap = new HashMap<>();


        for (Session session : sessionsList) {
            Map<String, String> sessionDetails = new HashMap<>();
            sessionDetails.put("prefix", session.getPrefix());
            sessionDetails.put("title", session.getTitle());
            sessionMap.put(session.getId(), sessionDetails);
        }


        Query solutionQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(solutionBoardIds),
                Criteria.where("tenant").is(tenant),
                Criteria.where("rowStatus").is(0)

                )
        );
        solutionQuery.fields().include("_id").include("title");
        List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);

        Map<String, String> solutionMap = new HashMap<>();

        for (SolutionBoard solutionBoard : solutionBoards) {
            solutionMap.put(solutionBoard.getId(), solutionBoard.getTitle());
        }

        result.put("statusMap", statusMap);
        result.put("categoryMap", categoryMap);
        result.put("teamMap", teamsMap);
        result.put("sprintMap", sprintMap);
        result.put("sessionMap", sessionMap);
        result.put("batchMap", batchesMap);
        result.put("parentMap", parentMap);
        result.put("solutionBoardMap", solutionMap);
        } catch (Exception e) {
            LOGGER.error("Error processing fetchStatusTitles()"+StringUtils.getTraceString(e));
        }
        return result;


    }

    @Override
    public List<HashMap> retrieveGroupingForAlms(HashMap<String, Object> requestStr) throws Exception {

        List<HashMap> almFields = new ArrayList<>();
        try {
            HierarchyLevel hierarchyLevelFromList;
            Double hierarchyLevel = (Double) requestStr.get("hierarchyLevel");
            List<String> linkedAlmAccounts = (List<String>) requestStr.get("linkedAlmAccounts");
            String linkedAlmHierarchyId = (String) requestStr.get("linkedAlmHierarchyId");
            String releaseTrainId = (String) requestStr.get("releaseTrainId");

            Query queryForBacklogHierarchy = new Query(Criteria.where("_id").is(new ObjectId(linkedAlmHierarchyId)));
            queryForBacklogHierarchy.fields().include("hierarchyLevels");
            queryForBacklogHierarchy.fields().include("linkedAlmAccounts");
            queryForBacklogHierarchy.fields().include("_id");
            BacklogHierarchy backlogHierarchy = mongoTemplate.findOne(queryForBacklogHierarchy, BacklogHierarchy.class);

            int hierarchyLevelInt = hierarchyLevel.intValue();

            //Process ALM specific mappings of the hierarchy level
            if (PropertyValidator.isValid(hierarchyLevelInt) && PropertyValidator.isValid(backlogHierarchy.getHierarchyLevels())) {
                hierarchyLevelFromList = backlogHierarchy.getHierarchyLevels().get(hierarchyLevelInt);
                for (AlmHierarchyLevelMapping almHierarchyLevelMapping : hierarchyLevelFromList.getAlmHierarchyLevelMappings()) {
                    if (linkedAlmAccounts.contains(almHierarchyLevelMapping.getAlmAccountId())) {
                        if (PropertyValidator.isValid(almHierarchyLevelMapping.getTfsFields())) {
                            almFields.addAll(almHierarchyLevelMapping.getTfsFields());
                        } else if (PropertyValidator.isValid((almHierarchyLevelMapping.getJiraFields()))) {
                            almFields.addAll(almHierarchyLevelMapping.getJiraFields());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error processing retrieveGroupingForAlms()"+StringUtils.getTraceString(e));
        }
        return almFields;
    }

    @Override
    public void updatePermissionForAll(Map map) throws Exception {
        String dashBoardId=(String)map.get("id");
        Boolean flag= (Boolean) map.get("flag");
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(dashBoardId));
        Update update=new Update();
        update.set("sharedWithAll",flag);
        mongoTemplate.updateFirst(query, update, Dashboard.class);
    }
}
