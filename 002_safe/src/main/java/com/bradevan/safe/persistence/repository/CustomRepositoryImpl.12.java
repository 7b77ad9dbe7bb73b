package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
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
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate ;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    /**
     * Fetches active work spaces of the tenant, excluding modules, which have at least one risk register attached
     *
     * @return the matching work spaces with id, title, risk registers and type only
     */
    public List<WorkSpace> fetchCollectionListWithLinkedRiskRegisters() {
        Query collectionQuery = new Query();
        // The tenant comes from the authenticated principal, so this needs a logged-in request.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
        // The register list must exist, be non-null and be non-empty.
        collectionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));
        // A null match also covers documents that have no isModule field.
        collectionQuery.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
        // Only these four fields are loaded, so the other fields of the returned WorkSpace objects
        // are empty.
        collectionQuery.fields().include("_id");
        collectionQuery.fields().include("title");
        collectionQuery.fields().include("riskRegisters");
        collectionQuery.fields().include("type");
        List<WorkSpace> collections = mongoTemplate.find(collectionQuery, WorkSpace.class);
        return collections;
    }

    /**
     * Checks whether the risk register is used by a session, a solution board or a collection.
     *
     * @param riskRegisterId
     * @return true if linked, and also when the check fails
     */
    public boolean isRiskRegisterLinkedToAnyBoard(String riskRegisterId) {
        try {
            // A blank or malformed id counts as not linked, without querying.
            if (!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId)) {
                return false;
        }
            ObjectId riskRegisterObjectId = new ObjectId(riskRegisterId);
            String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
            //is riskRegister attached to existing sessions
            Query sessionQuery = new Query();
            sessionQuery.addCriteria(Criteria.where("riskRegister.$id").is(riskRegisterObjectId));
            sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            // Only sessions that are not archived count. Solution boards and collections count
            // only while rowStatus is 0.
            sessionQuery.addCriteria(Criteria.where("archive").is(false));
            long sessionCount = mongoTemplate.count(sessionQuery, Session.class);
            if (sessionCount > 0) {
                return true;
        }
            //is riskRegister attached to existing solBoard
            Query solutionBoardQuery = new Query();
            solutionBoardQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
            solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
            solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
            long solutionBoardCount = mongoTemplate.count(solutionBoardQuery, SolutionBoard.class);
            if (solutionBoardCount > 0) {
                return true;
        }

            //is riskRegister attached to collection
            Query collectionQuery = new Query();
            collectionQuery.addCriteria(Criteria.where("riskRegisters.$id").is(riskRegisterObjectId));
            collectionQuery.addCriteria(Criteria.where("tenant").is(tenant));
            collectionQuery.addCriteria(Criteria.where("rowStatus").is(0));
            collectionQuery.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
            long collectionCount = mongoTemplate.count(collectionQuery, WorkSpace.class);
            // The checks run in order: sessions, then solution boards, then collections. The first
            // one with a match returns true.
            if (collectionCount <= 0) {
                return false;
            }
        }catch(Exception ex) {
            LOGGER.error("Error checking if risk register is linked to any board: "+StringUtils.getTraceString(ex));
            return true;
    }
        return true;
    }

    public Session findSessionById(String id) {
        if (!PropertyValidator.isValid(id))
            return null;
        Query query = new Query();
        // The id must be a valid ObjectId string, or the ObjectId constructor throws. Only _id and
        // activeSessionBoard are filled in the result.
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.fields().include("_id");
        query.fields().include("activeSessionBoard");
        return mongoTemplate.findOne(query, Session.class);
    }

    public void updateRiskRegisterForSessions(List<ObjectId> sessionIds,RiskRegister riskRegister) {
        Query query=new Query();
        query.addCriteria(Criteria.where("_id").in(sessionIds));
        // Restricting to the caller's tenant leaves ids that belong to other tenants unchanged. An
        // empty id list matches nothing.
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        Update update = new Update();
        // This replaces the session's single register. Solution boards and collections instead add
        // to a list.
        update.set("riskRegister", riskRegister);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    public void updateRiskRegisterForSolutionBoards(List<ObjectId> solBoardIds,RiskRegister riskRegister) {
        Query query=new Query();
        query.addCriteria(Criteria.where("_id").in(solBoardIds));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        DBRef riskRegisterRef = new DBRef(("riskRegister"), riskRegister.getId());
        // $push does not check for duplicates, so pushing the same register twice stores two
        // references.
        Update update = new Update().push("riskRegisters", riskRegisterRef);
        mongoTemplate.updateMulti(query, update, SolutionBoard.class);
    }

    public void updateRiskRegisterForCollections(List<ObjectId> orgIds, RiskRegister riskRegister) {
        Query query = new Query(Criteria.where("_id").in(orgIds));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        DBRef riskRegisterRef = new DBRef(("riskRegister"), riskRegister.getId());
        Update update = new Update().push("riskRegisters", riskRegisterRef);
        mongoTemplate.updateMulti(query, update, WorkSpace.class);
    }

    public List<ItemSyncMapper> findBySessionBoardAndTenantAndArchive(String boardId, String tenant, boolean archive) {
        if (!(PropertyValidator.isValid(boardId) && PropertyValidator.isValid(tenant))) //validation
            return new LinkedList<>();
        if (!ObjectId.isValid(boardId))
            return new LinkedList<>();
        List<ItemSyncMapper> syncMappers = new LinkedList<>();
        final BasicDBObject matchStage = new BasicDBObject("$match",
                new BasicDBObject().append("sessionBoard.$id", new ObjectId(boardId))
                        .append("tenant", tenant).append("archive", archive)
                        .append("sprint" , new BasicDBObject("$exists", true))
        );
        BasicDBObject sprintLookup = DBUtils.createLookup("sprint", "sprint.$id", "_id", "sprint");
        // The lookup yields an array, and unwinding it turns sprint into the single object read
        // below.
        BasicDBObject unwindSprint = DBUtils.createUnWind("$sprint");
        BasicDBObject projectionStage = new BasicDBObject("$project",
                new BasicDBObject()
                        .append("_id", 1)
                        .append("sprint._id", 1)
                        .append("sprint.jiraId", 1)
                        .append("team", 1)
                        .append("container", 1));

        List<DBObject> pipeline = Arrays.asList(matchStage, sprintLookup, unwindSprint, projectionStage);
        DBCollection coll = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));
        // allowDiskUse lets large pipelines use temporary files instead of failing on the memory
        // limit.
        AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor dbCursor = coll.aggregate(pipeline, aggregationOptions);) {
            while (dbCursor.hasNext()) {
                BasicDBObject object = (BasicDBObject) dbCursor.next();
                ItemSyncMapper syncMapper = new ItemSyncMapper();
                syncMapper.setId(DBUtils.getIdFromDBObject(object));
                if (PropertyValidator.isValid(object.get("sprint"))) {
                    BasicDBObject sprintObj = (BasicDBObject) object.get("sprint");
                    Sprint sprint = new Sprint();
                    sprint.setId(DBUtils.getIdFromDBObject(sprintObj));
                    sprint.setJiraId(sprintObj.getString("jiraId"));
                    syncMapper.setSprint(sprint);
            }
                if (PropertyValidator.isValid(object.get("team"))) {
                    Team team = new Team();
                    // After the projection, team and container are still raw references, so only
                    // their ids are copied.
                    DBRef teamRef = (DBRef) object.get("team");
                    team.setId(teamRef.getId().toString());
                    syncMapper.setTeam(team);
                }
                if (PropertyValidator.isValid(object.get("container"))) {
                    Container container = new Container();
                    DBRef containerRef = (DBRef) object.get("container");
                    container.setId(containerRef.getId().toString());
                    syncMapper.setContainer(container);
            }
                syncMappers.add(syncMapper);
                }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return syncMappers;
    }

    public void parseSyncMapperBySprintId(ResyncParamsVO syncUtils) {
        try {
            // The maps are built only once for each ResyncParamsVO, and later calls reuse them.
            if (syncUtils.syncMappersBySprintId == null)
            {
                syncUtils.syncMapper = findBySessionBoardAndTenantAndArchive(syncUtils.getBoardId(), syncUtils.session.getTenant(), false);
                syncUtils.syncMappersBySprintId = new HashMap<String, List<Integer>>();
                syncUtils.syncMappersByTeamId = new HashMap<String, List<Integer>>();
                for (int i = 0; i < syncUtils.syncMapper.size(); i++)
                {
                    // Only mappers that have both a sprint and a team are indexed, under the
                    // sprint's jiraId and the team id.
                    if(PropertyValidator.isValid(syncUtils.syncMapper.get(i).getSprint()) && PropertyValidator.isValid(syncUtils.syncMapper.get(i).getTeam())) {
                        String sid = syncUtils.syncMapper.get(i).getSprint().getJiraId();
                        String tid = syncUtils.syncMapper.get(i).getTeam().getId();
                        if (sid != null) {
                            if (!syncUtils.syncMappersBySprintId.containsKey(sid))
                                syncUtils.syncMappersBySprintId.put(sid, new ArrayList<Integer>());
                            // The maps hold positions in syncMapper, not the mappers themselves,
                            // so that list must not be reordered or filtered afterwards.
                            syncUtils.syncMappersBySprintId.get(sid).add(i);
                        }
                        if (tid != null) {
                            if (!syncUtils.syncMappersByTeamId.containsKey(tid))
                                syncUtils.syncMappersByTeamId.put(tid, new ArrayList<Integer>());
                            syncUtils.syncMappersByTeamId.get(tid).add(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            // On failure all three fields become empty rather than null, so later calls do not
            // retry the lookup.
            syncUtils.syncMappersBySprintId = new HashMap<>();
            syncUtils.syncMappersByTeamId = new HashMap<>();
            syncUtils.syncMapper = new LinkedList<>();
        }
    }

    public Map<String, List<Item>> findAndMapItemsByParent(List<String> itemIds, String tenant) {
        if (!PropertyValidator.isValid(itemIds))
            return Collections.emptyMap();
        // Every id must be a valid ObjectId string, or the ObjectId constructor throws.
        List<ObjectId> parentIds = itemIds.stream().map(se -> new ObjectId(se)).collect(Collectors.toList());
        MatchOperation match = Aggregation.match(
                Criteria.where("parent.$id")
                        .in(parentIds)
                        .and("tenant")
                        .is(tenant));
        // Each group is one parent and holds only the _id and storyPoints of its children.
        GroupOperation group = Aggregation.group("parent.$id")
                .push(new BasicDBObject("_id", "$_id").append("storyPoints", "$storyPoints")).as("items");
        Aggregation aggregation = Aggregation.newAggregation(match, group);
        AggregationResults<BasicDBObject> results = mongoTemplate.aggregate(aggregation, "item", BasicDBObject.class);
        // The keys are parent id strings. Parents with no matching children have no entry in the
        // map.
        return results.getMappedResults().stream().collect(Collectors.toMap(row -> DBUtils.getIdFromDBObject(row), result -> {
            List<BasicDBObject> itemsList = (List<BasicDBObject>) result.get("items");
            return  itemsList.stream().map(dbObject -> {
               Item item = new Item();
               item.setId(DBUtils.getIdFromDBObject(dbObject));
               item.setStoryPoints(dbObject.getDouble("storyPoints"));
               return item;
            }).collect(Collectors.toList());
        }));
    }

    @Override
    public Map calculateDataForFeatureDependenciesBySessions( ArrayList list){

        HashMap<String,Object> tableHash = new HashMap<String, Object>();
        HashMap<String,Object> itemsMap = new HashMap<String, Object>();
        HashMap<String,Object> sessionIdsMapByItemId = new HashMap<String,Object>();
        HashMap<String,Object> duplicateJiraDependenciesMap = new HashMap<String, Object>();

        for (int i=0; i<list.size(); i++){
            HashMap<String, Object> board = (HashMap<String, Object>)list.get(i);
            String boardId = (String)board.get("sessionId");
            List<Map> items = (List<Map>)board.get("items");

            for (int j=0; j<list.size(); j++){
                HashMap<String, Object> dependsOnBoard = (HashMap<String, Object>)list.get(j);
                String dependsOnBoardId = (String)dependsOnBoard.get("sessionId");
                // Every ordered pair of sessions starts at 0, so the result always holds n*n keys.
                // For sessions S1 and S2 these are S1-S1, S1-S2, S2-S1 and S2-S2.
                if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + dependsOnBoardId))){
                    tableHash.put(boardId + "-" + dependsOnBoardId , 0);
                }

                //Create Item map
                if(i == 0){
                    List<Map> dependsOnItems = (List<Map>)dependsOnBoard.get("items");
                    for (int ii=0; ii<dependsOnItems.size(); ii++){
                        HashMap<String, Object> item = (HashMap<String, Object>) dependsOnItems.get(ii);
                        itemsMap.put((String)item.get("id"), true);

                        String almId=null;
                        //Use the tfsId when present, otherwise the jiraId
                        if(PropertyValidator.isValid(item.get("tfsId"))){
                            almId = (String)item.get("tfsId");
                        }else if(PropertyValidator.isValid(item.get("jiraId"))){
                            almId = (String)item.get("jiraId");
                        }
                        //sessionIdsMapByItemId
                        if(PropertyValidator.isValid(almId)) {
                            if (!PropertyValidator.isValid(sessionIdsMapByItemId.get(almId))) {
                                sessionIdsMapByItemId.put(almId, new ArrayList());
                            }
                            List<String> sessionsIds = (List<String>) sessionIdsMapByItemId.get(almId);
                            // A session id is added each time the item appears, so an item listed
                            // twice gets its sessions listed twice and is counted twice below.
                            sessionsIds.add(dependsOnBoardId);
                            sessionIdsMapByItemId.put(almId, sessionsIds);
                        }
                    }
                }
            }

            for (int j=0; j<items.size(); j++){
                HashMap<String, Object> item = (HashMap<String, Object>)items.get(j);
                List<Map> itemLinks = (List<Map>)item.get("itemLinks");
                List<Map> jiraDependencies = (List<Map>)item.get("jiraDependencies");

                if(PropertyValidator.isValid(itemLinks)) {
                    for (int ii = 0; ii < itemLinks.size(); ii++) {
                        HashMap itemLink = (HashMap) itemLinks.get(ii);

                        //itemLinks is set for duplicate check.
                        if(PropertyValidator.isValid(itemLink.get("almLinkId"))){
                            // The almLinkId values share this map with the dependency keys below,
                            // so an item link whose almLinkId equals a dependency key also stops
                            // that dependency from being counted.
                            if(PropertyValidator.isValid(duplicateJiraDependenciesMap.get((String) itemLink.get("almLinkId")))) {
                                //duplicate itemlink Exists.
                                continue;
                            }else{
                                duplicateJiraDependenciesMap.put((String) itemLink.get("almLinkId"), true);
                            }
                        }

                        //Without a source session ID the link is counted within the board itself.
                        if (!PropertyValidator.isValid(itemLink.get("sourceSessionId"))) {
                            if (!PropertyValidator.isValid(tableHash.get(boardId + "-" + boardId))) {
                                tableHash.put(boardId + "-" + boardId, 0);
                            }
                            tableHash.put(boardId + "-" + boardId, (int) tableHash.get(boardId + "-" + boardId) + 1);
                        } else {
                            if (PropertyValidator.isValid(itemLink.get("sourceSessionId")) && PropertyValidator.isValid(itemLink.get("targetSessionId"))) {
                                // A cross-session link is counted only when its target item
                                // belongs to one of the boards in the list.
                                if (PropertyValidator.isValid(itemsMap.get(itemLink.get("targetItemId")))){
                                    String sourceSessionId = (String) itemLink.get("sourceSessionId");
                                    String targetSessionId = (String) itemLink.get("targetSessionId");
                                    if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                        tableHash.put(sourceSessionId + "-" + targetSessionId, 0);
                                    }
                                    tableHash.put(sourceSessionId + "-" + targetSessionId, (int) tableHash.get(sourceSessionId + "-" + targetSessionId) + 1);
                                }
                            }
                        }
                    }
                }

                if(PropertyValidator.isValid(jiraDependencies)) {
                    for (int ii = 0; ii < jiraDependencies.size(); ii++) {
                        HashMap jiraDependency = (HashMap) jiraDependencies.get(ii);
                        String sourceAlmId=null;
                        String targetAlmId=null;
                        String key=null;
                        String key2=null;
                        if (PropertyValidator.isValid(jiraDependency.get("sourceTFSItem")) && (PropertyValidator.isValid(jiraDependency.get("targetTFSItem")))) {
                            Map sourceTFSItem = (Map)jiraDependency.get("sourceTFSItem");
                            Map targetTFSItem = (Map)jiraDependency.get("targetTFSItem");
                            sourceAlmId = (String)sourceTFSItem.get("tfsId");
                            targetAlmId = (String)targetTFSItem.get("tfsId");
                            // TFS dependencies are keyed in both directions, so A-B and B-A are
                            // counted once between them.
                            key = sourceAlmId + "-" + targetAlmId;
                            key2 = targetAlmId + "-" + sourceAlmId;
                        }else if(PropertyValidator.isValid(jiraDependency.get("targetJiraIssue"))){
                            Map targetJiraIssue = (Map)jiraDependency.get("targetJiraIssue");
                            sourceAlmId = (String) targetJiraIssue.get("jiraParentId");
                            targetAlmId = (String) targetJiraIssue.get("jiraId");
                            // A Jira dependency is keyed by its own dependency id, so key and key2
                            // are the same.
                            key = (String) jiraDependency.get("jiraDependencyId");
                            key2 = key;
                        }

                        if(!PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key)) && !PropertyValidator.isValid(duplicateJiraDependenciesMap.get(key2))){
                            List<String> sourceSessionIds = (List<String>)sessionIdsMapByItemId.get(sourceAlmId);
                            List<String> targetSessionsIds = (List<String>)sessionIdsMapByItemId.get(targetAlmId);

                            // Every session holding the source is paired with every session
                            // holding the target. A source in 2 sessions and a target in 3 adds 1
                            // to each of 6 cells.
                            if(PropertyValidator.isValid(sourceSessionIds) && PropertyValidator.isValid(targetSessionsIds)) {
                                for (String sourceSessionId : sourceSessionIds){
                                    for (String targetSessionId : targetSessionsIds){
                                        if (!PropertyValidator.isValid(tableHash.get(sourceSessionId + "-" + targetSessionId))) {
                                            tableHash.put(sourceSessionId + "-" + targetSessionId, 0);
                                        }
                                        tableHash.put(sourceSessionId + "-" + targetSessionId, (int) tableHash.get(sourceSessionId + "-" + targetSessionId) + 1);
                                    }
                                }
                            }
                            // Both keys are marked after the first count, so repeats of the
                            // dependency on later items or boards are skipped.
                            duplicateJiraDependenciesMap.put(key, true);
                            duplicateJiraDependenciesMap.put(key2, true);
                        }
                    }
                }
            }
        }
        return tableHash;
    }

}
