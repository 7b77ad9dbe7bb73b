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
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.Arrays;
import java.util.Collections;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

    public List<ItemSyncMapper> findItemSyncMapperBySessionBoard(SessionBoard sessionBoard, String tenant) {
        if (!PropertyValidator.isValid(sessionBoard)) {
            return Collections.emptyList();
        }
        List<ItemSyncMapper> itemSyncMappers = new LinkedList<>();

        // new ObjectId runs outside the try, so a non-hex board id throws IllegalArgumentException
        // unwrapped. Failures while iterating are logged and rethrown as RuntimeException.
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject("sessionBoard.$id", new ObjectId(sessionBoard.getId())).append("tenant", tenant)
                        .append("archive", false));
        // Only the id, the two references and the sprint's iterationPath are projected. All other
        // ItemSyncMapper fields stay unset.
        BasicDBObject elementProjection = new BasicDBObject("$project", new BasicDBObject("_id", 1).append("container", 1)
                .append("team", 1).append("tfsSprint.iterationPath", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(ItemSyncMapper.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                final ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
                itemSyncMapper.setId(DBUtils.getIdFromDBObject(item));
                if (PropertyValidator.isValid(item.get("team"))) {
                    // Team and container come back as DBRefs. Only their ids are kept, wrapped in
                    // id-only entities.
                    final DBRef dbRef = (DBRef) item.get("team");
                    itemSyncMapper.setTeam(new Team(dbRef.getId().toString()));
                }
                if (PropertyValidator.isValid(item.get("container"))) {
                    final DBRef dbRef = (DBRef) item.get("container");
                    itemSyncMapper.setContainer(new Container(dbRef.getId().toString()));
                }
                if (PropertyValidator.isValid(item.get("tfsSprint"))) {
                    final BasicDBObject sprint = (BasicDBObject) item.get("tfsSprint");
                    final Sprint tfsSprint = new Sprint();
                    tfsSprint.setIterationPath(sprint.get("iterationPath").toString());
                    itemSyncMapper.setTfsSprint(tfsSprint);
                }
                itemSyncMappers.add(itemSyncMapper);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new RuntimeException(e);
        }
        return itemSyncMappers;
    }

    public List<BasicDBObject> findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(String tenant, String userType) {
        List<BasicDBObject> users = new LinkedList<>();
        BasicDBObject initialCheck = new BasicDBObject().append("tenant", tenant);
        initialCheck.append("archive", false);
        initialCheck.append("rowStatus", 0);
        // String.valueOf turns a null userType into the text "null". In that case only users whose
        // type is literally "null" are excluded.
        initialCheck.append("userType", new BasicDBObject("$ne", String.valueOf(userType)));
        BasicDBObject matchStage = new BasicDBObject().append("$match", initialCheck);

        BasicDBObject projectionCheck = new BasicDBObject().append("_id", 1).append("email", 1)
                .append("fullName", 1).append("userName", 1).append("firstName", 1)
                .append("lastName", 1).append("picturePath", 1).append("backgroundColor", 1)
                .append("userType", 1);
        BasicDBObject projectStage = new BasicDBObject().append("$project", projectionCheck);
        List<DBObject> pipeLine = Arrays.asList(matchStage, projectStage);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(pipeLine, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                // The ObjectId is exposed as its hex string under "id" and "_id" is dropped, so
                // callers must read "id".
                item.put("id", String.valueOf(item.get("_id")));
                item.removeField("_id");
                users.add(item);
            }
        }
        return users;
    }

    public List<BasicDBObject> findByUserCompanies_Company_Id(String companyId) {
        if (!PropertyValidator.isValid(companyId)) {
            return Collections.emptyList();
        }
        List<BasicDBObject> users = new LinkedList<>();

        // Matches any user with a userCompanies entry referencing the company. Only this reference
        // is matched, with no tenant or archive condition.
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject().append("userCompanies.company.$id", new ObjectId(companyId)));
        BasicDBObject elementProjection = new BasicDBObject("$project", new BasicDBObject().append("_id", 1)
                .append("email", 1).append("fullName", 1).append("userName", 1)
                .append("firstName", 1).append("lastName", 1).append("picturePath", 1)
                .append("backgroundColor", 1)
                .append("userType", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(User.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        try (Cursor cursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (cursor.hasNext()) {
                BasicDBObject item = (BasicDBObject) cursor.next();
                // Same id handling as above: hex string under "id", no "_id".
                item.put("id", String.valueOf(item.get("_id")));
                item.removeField("_id");
                users.add(item);
            }
        }
        return users;
    }


    /**
     * Method used to check if the board is linked to risk register
     */
    public boolean isBoardLinked(ObjectId riskRegisterId) throws Exception {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return false;
        }
        BasicDBObject elementMatch = new BasicDBObject().append("riskRegister.$id", riskRegisterId).append("archive", false)
                .append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
        BasicDBObject match = new BasicDBObject("$match", elementMatch);


        // Solution boards and collections hold an array of register references, while sessions
        // hold a single one. This match is shared by both later pipelines.
        BasicDBObject elementMatch2 = new BasicDBObject().append("riskRegisters.$id", riskRegisterId)
                .append("archive", false).append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant());
        BasicDBObject matchSolutionBoard = new BasicDBObject("$match", elementMatch2);


        // Joins each matched session to its session boards. With the $size projection and the $gt
        // 0 match below, a session linked to the register counts only if it has at least one
        // session board.
        BasicDBObject lookup = DBUtils.createLookup("sessionBoard", "_id", "session.$id", "sessionBoards");

        BasicDBObject checkProjection = new BasicDBObject().append("sessionBoards", new BasicDBObject().append("$size", "$sessionBoards"));
        BasicDBObject project = new BasicDBObject("$project", checkProjection);

        BasicDBObject projectMatch = new BasicDBObject().append("sessionBoards",
                new BasicDBObject().append("$gt", 0));
        BasicDBObject matchGreaterThanZero = new BasicDBObject("$match", projectMatch);

        BasicDBObject limit = new BasicDBObject("$limit", 1);


        BasicDBObject lookupSolutionBoard = DBUtils.createLookup("solutionBoard", "solutionBoard.$id", "_id",  "solutionBoard");
        BasicDBObject lookupCollection = DBUtils.createLookup("workSpace", "workSpace.$id", "_id",  "workSpace");

        List<DBObject> aggregateCriteria = Arrays.asList(match, lookup, project, matchGreaterThanZero, limit);
        // Unlike the session pipeline, the lookups here add joined data but filter nothing. Any
        // non-archived solution board or collection of this tenant that lists the register in
        // riskRegisters counts as linked.
        List<DBObject> aggregateCriteriaSolutionBoard = Arrays.asList(matchSolutionBoard, lookupSolutionBoard, limit);
        List<DBObject> aggregateCriteriaCollection = Arrays.asList(matchSolutionBoard, lookupCollection, limit);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        DBCollection solutionBoardCollection = mongoTemplate.getCollection(KendisUtils.dbName(SolutionBoard.class));
        DBCollection workSpaceCollection = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));

        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        Cursor dbCursor;

        // Checks run in order and stop at the first hit, so solution boards and collections are
        // queried only when no qualifying session exists. Each pipeline ends in $limit 1 because
        // only existence matters.
        try {
            dbCursor = dbCollection.aggregate(aggregateCriteria, options);
            if (dbCursor.hasNext()) {
                return true;
            }
            dbCursor = solutionBoardCollection.aggregate(aggregateCriteriaSolutionBoard, options);
            if (dbCursor.hasNext()) {
                return true;
            }
            dbCursor = workSpaceCollection.aggregate(aggregateCriteriaCollection, options);
            if (dbCursor.hasNext()) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            // Driver failures are logged and rethrown as a checked Exception, so callers must
            // handle it rather than receive false.
            throw new Exception(ex);
        }
        return false;
    }

    /**
     * Method used to fetch filtered risk by linked session board and risk register.
     */
    public List<Risk> findRiskByLinkedSessionId(String sessionId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(sessionId)) {
                return new LinkedList<>();
            }

            // A risk matches when it belongs to the register and tenant and either has no linked
            // PI boards (empty or absent array) or lists this session among them. Unlinked risks
            // therefore appear for every session. A malformed riskRegisterId makes new ObjectId
            // throw, which the catch turns into an empty list.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedPiBoards").size(0),
                            Criteria.where("linkedPiBoards").exists(false),
                            Criteria.where("linkedPiBoards" + ".id").is(sessionId))));

            List<Risk> sessionRiskList = mongoTemplate.find(query, com.bradevan.safe.persistence.entity.Risk.class);

            // Return the risk list
            return sessionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked session ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }

    /**
     * Method used to fetch filtered risk by linked solutionBoards and risk register.
     */
    public List<Risk> findRiskByLinkedSolutionBoardId(String solutionBoardId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(solutionBoardId)) {
                return new LinkedList<>();
            }

            // Same rule as for sessions: risks with no linked solution boards appear for every
            // board. A malformed riskRegisterId ends in an empty list through the catch.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedSolutionBoards").size(0),
                            Criteria.where("linkedSolutionBoards").exists(false),
                            Criteria.where("linkedSolutionBoards" + ".id").is(solutionBoardId))));

            List<Risk> sessionRiskList = mongoTemplate.find(query, Risk.class);
            // Return the risk list
            return sessionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked solution board ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }


    /**
     * Method used to fetch filtered risk by linked collections and risk register.
     */
    public List<Risk> findRiskByLinkedOrgCollection(String workSpaceId, String riskRegisterId) {
        try {
            if (!PropertyValidator.isValid(workSpaceId)) {
                return new LinkedList<>();
            }

            // Same rule again: risks with no linked collections appear for every collection.
            Query query = new Query(new Criteria().andOperator(Criteria.where("riskRegister.$id").is(new ObjectId(riskRegisterId)),
                    Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()),
                    new Criteria().orOperator(Criteria.where("linkedOrgCollections").size(0),
                            Criteria.where("linkedOrgCollections").exists(false),
                            Criteria.where("linkedOrgCollections" + ".id").is(workSpaceId))));

            List<Risk> collectionRiskList = mongoTemplate.find(query, Risk.class);

            // Return the risk list
            return collectionRiskList;
        } catch (Exception ex) {
            LOGGER.error("Error finding risks by linked collection ID: " + StringUtils.getTraceString(ex));
            return new LinkedList<>();
        }
    }

    public List<Session> findSessionsByRiskRegisterId(String riskRegisterId) {
        // ObjectId.isValid guards the conversion below, so a malformed id yields an empty list
        // instead of an exception.
        if (!PropertyValidator.isValid(riskRegisterId) || !ObjectId.isValid(riskRegisterId)) {
            LOGGER.debug("Invalid or undefined riskRegisterId: {}", riskRegisterId);
            return new LinkedList<>();
        }

        Query query = new Query();
        ObjectId objectId = new ObjectId(riskRegisterId);
        query.addCriteria(Criteria.where("riskRegister.$id").is(objectId));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant())); // Ensure tenant match
        // Only these fields are filled on the returned sessions. The rest keep entity defaults.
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


    public List<SolutionBoard> findSolutionBoardsByRiskRegisterId(String riskRegisterId) {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return new LinkedList<>();
        }
        Query query = new Query();
        // $in with one value on riskRegisters.$id matches boards whose register array contains
        // this id. The id is not format-checked, so a malformed value throws from new ObjectId.
        query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        query.fields().include("_id");
        query.fields().include("title");
        return mongoTemplate.find(query, SolutionBoard.class);
    }

    public List<WorkSpace> findOrgCollectionByRiskRegisterId(String riskRegisterId) {
        if(!PropertyValidator.isValid(riskRegisterId)){
            return new LinkedList<>();
        }
        Query query = new Query();
        // Same array match as for solution boards. A malformed id throws here as well.
        query.addCriteria(Criteria.where("riskRegisters.$id").in(new ObjectId(riskRegisterId)));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        query.fields().include("_id");
        query.fields().include("title");
        return mongoTemplate.find(query, WorkSpace.class);
    }

    public List<Session> findSessionsByRiskRegisterIdIn(List<ObjectId> riskRegisterId) {

        List<Session> sessions = new LinkedList<>();
        if(!PropertyValidator.isValid(riskRegisterId)){
            return sessions;
        }
        BasicDBObject min = new BasicDBObject("$match",
                new BasicDBObject().append("riskRegister.$id", new BasicDBObject("$in", riskRegisterId))
                        .append("tenant", UserContextUtil.getUserContext().getLoggedInUser().getTenant())
                        .append("archive", false)
        );
        BasicDBObject elementProjection = new BasicDBObject("$project",
                new BasicDBObject().append("_id", 1).append("title", 1)
                        .append("almEnabled", 1).append("parentItem", 1)
                        .append("childItem", 1).append("jiraFlaggedFieldEnabled", 1)
                        .append("kendisFlaggedFieldEnabled", 1).append("activeSessionBoard", 1)
                        .append("riskRegister", 1));
        List<DBObject> aggregateCriteria = Arrays.asList(min, elementProjection);
        DBCollection dbCollection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        AggregationOptions options = AggregationOptions.builder().allowDiskUse(true).build();
        // Errors are logged and swallowed, so the sessions read before a failure are still
        // returned.
        try (Cursor dbCursor = dbCollection.aggregate(aggregateCriteria, options)) {
            while (dbCursor.hasNext()) {
                DBObject object = dbCursor.next();
                // The Session is built from the projected document, so only the projected fields,
                // including riskRegister, are present.
                Session item = new Session((BasicDBObject) object);
                sessions.add(item);
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return sessions;
    }

    /**
     * Only active (rowStatus 0) boards of the tenant are listed, and each carries just its id and
     * title.
     */
    public List<SolutionBoard> fetchSolutionBoardListWithIdTitle() {
        Query query = new Query();
        query.fields().include("_id");
        query.fields().include("title");
        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);
        return solutionBoards;
    }

    public List<String> fetchSolutionBoardIdsWithLinkedRiskRegisters() {
        Query query = new Query();

        // Include only the _id field in the result
        query.fields().include("_id");

        // Add criteria for rowStatus and tenant
        query.addCriteria(Criteria.where("rowStatus").is(0));
        // Combined with the riskRegisters criterion, only boards whose riskRegisters field is
        // present, not null and not an empty array are returned. Only their ids are kept.
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        // Add criteria for riskRegisters field
        query.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));

        // Fetch the SolutionBoard IDs
        List<SolutionBoard> solutionBoards = mongoTemplate.find(query, SolutionBoard.class);

        // Extract and return the _id field from the fetched SolutionBoards
        return solutionBoards.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
    }

    /**
     * Lists active (rowStatus 0) collections that are not modules. is(null) on isModule also
     * matches documents that lack the field.
     */
    public List<WorkSpace> fetchCollectionListWithIdTitle() {
        Query query = new Query();

        // Include only specific fields in the result
        query.fields().include("_id");
        query.fields().include("title");
        query.fields().include("type");

        // Fetch the current logged-in user's tenant from the security context
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The tenant comes from the security principal, not from UserContextUtil. The cast fails
        // with ClassCastException if the principal is not a SecureUser. A missing entry becomes
        // the text "null" and then matches only documents whose tenant is that text.
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        // Add criteria for tenant
        query.addCriteria(Criteria.where("tenant").is(tenant));

        // Add criteria for isModule being null or false
        query.addCriteria(new Criteria().orOperator(
                Criteria.where("isModule").is(null),
                Criteria.where("isModule").is(false)
        ));

        // Add criteria for rowStatus
        query.addCriteria(Criteria.where("rowStatus").is(0));

        // Fetch the WorkSpace entities matching the query
        List<WorkSpace> collections = mongoTemplate.find(query, WorkSpace.class);

        // Return the resulting list
        return collections;
    }

    public List<SolutionBoard> fetchSolutionBoardWithLinkedRiskRegisters() {
        // Returns active boards of the tenant that have at least one register, with id, title and
        // register references loaded. The tenant is read from the security principal, with the
        // same cast and "null" behaviour as the collection listing.
        Query solutionQuery = new Query();

        // Fetch the current logged-in user's tenant from the security context
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

        // Add criteria for tenant
        solutionQuery.addCriteria(Criteria.where("tenant").is(tenant));

        // Add criteria for rowStatus
        solutionQuery.addCriteria(Criteria.where("rowStatus").is(0));

        // Add criteria for riskRegisters
        solutionQuery.addCriteria(Criteria.where("riskRegisters").exists(true).ne(null).not().size(0));

        // Include only specific fields in the result
        solutionQuery.fields().include("_id");
        solutionQuery.fields().include("title");
        solutionQuery.fields().include("riskRegisters");

        // Fetch the SolutionBoard entities matching the query
        List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
        return solutionBoards;
    }

}
