package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private ItemLogRepository itemLogRepository;
    @Autowired
    private ItemLogMapRepository itemLogMapRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);
    @Autowired
    private ReleaseTrainServiceImpl releaseTrainService;

    /**
     * Takes or refreshes a lock keyed by risk register, type and the logged-in user's tenant. It
     * throws if a younger lock exists, and otherwise replaces any stale lock with one for
     * currentEvent.
     */
    public void checkIfRiskRegisterLockedWithTime(String riskRegisterId, String currentEvent, Long waitTime, String type) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        // The replacement lock is built before the check, so its lockTime is taken at lookup time.
        LockedObject newLocked = new LockedObject();
        newLocked.setRiskRegisterId(riskRegisterId);
        newLocked.setType(type);
        newLocked.setLockedForEvent(currentEvent);
        newLocked.setLockTime(System.currentTimeMillis());
        if (PropertyValidator.isValid(locked)) {
            // A lock counts as held while its age is at most waitTime, and equality still blocks.
            // With lockTime 1000, now 1500 and waitTime 600, the age is 500, so this throws.
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                // The exception carries the LOCKED HTTP status and names the event that holds the
                // lock.
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeRiskRegisterLock(riskRegisterId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }

    }

    /**
     * This lookup does not filter by tenant, while removeSolutionBoardLock does.
     */
    public void checkIfSolutionBoardLockedWithTime(String solutionBoardId, String currentEvent, Long waitTime, String type) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("solutionBoardId").is(solutionBoardId));
        query.addCriteria(Criteria.where("type").is(type));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        LockedObject newLocked = new LockedObject();
        newLocked.setSolutionBoardId(solutionBoardId);
        newLocked.setType(type);
        newLocked.setLockedForEvent(currentEvent);
        newLocked.setLockTime(System.currentTimeMillis());
        if (PropertyValidator.isValid(locked)) {
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeSolutionBoardLock(solutionBoardId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }

    }

    /**
     * is(null) also matches documents with no type field, so only untyped session locks are
     * removed here.
     */
    public void removeSessionLock(String sessionId) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSessionLock(String sessionId, String event) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Removes only locks of the given type. A null type behaves like removeSessionLock(sessionId).
     */
    public void removeSessionLock2(String sessionId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(type));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSolutionBoardLock(String solutionBoardId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("solutionBoardId").is(solutionBoardId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));

        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeRiskRegisterLock(String riskRegisterId, String type) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * 10 minutes minus 1 ms is 599999 ms. Combined with the <= check, a lock exactly 600000 ms old
     * counts as expired and is replaced.
     */
    public void checkIfReleaseTrainLocked(String releaseTrainId, String currentEvent) throws BradevanJiraException {
        long waitTime = (1000 * 60 * 10) - 1;// wait for 10 min then remove
        checkIfReleaseTrainLockedWithTime(releaseTrainId, currentEvent, waitTime);

    }

    /**
     * Release train locks are keyed only by releaseTrainId, with no type or tenant. An expired
     * lock and any others for the same id are removed before the new one is saved.
     */
    public void checkIfReleaseTrainLockedWithTime(String releaseTrainId, String currentEvent, Long waitTime) throws BradevanJiraException {

        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);

        if (PropertyValidator.isValid(locked)) {
            if ((System.currentTimeMillis() - locked.getLockTime()) <= waitTime) {
                throw new BradevanJiraException(true, Integer.parseInt(HttpStatus.LOCKED.toString()), "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeReleaseTrainLock(releaseTrainId);
                LockedObject obj = new LockedObject();
                obj.setReleaseTrainId(releaseTrainId);
                obj.setLockedForEvent(currentEvent);
                obj.setLockTime(System.currentTimeMillis());
                mongoTemplate.save(obj);
            }
        } else {
            LockedObject obj = new LockedObject();
            obj.setReleaseTrainId(releaseTrainId);
            obj.setLockedForEvent(currentEvent);
            obj.setLockTime(System.currentTimeMillis());
            mongoTemplate.save(obj);
        }

    }

    public void removeReleaseTrainLock(String releaseTrainId) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Removes the lock only when it was taken for the same event, so a lock held for another event
     * stays.
     */
    public void removeReleaseTrainLock(String releaseTrainId, String event) throws BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        mongoTemplate.remove(query, LockedObject.class);
    }

    @Override
    public SessionBoard getSessionBoardbyId(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        // Only containers and _id are loaded, so other fields of the returned board are unset.
        // Returns null when nothing matches.
        query.fields().include("containers");
        List<SessionBoard> sessionBoardList = mongoTemplate.find(query, SessionBoard.class);
        if (PropertyValidator.isValid(sessionBoardList)) {
            return sessionBoardList.get(0);
        }
        return null;
    }

    @Override
    public PiSystemRole findSystemRoleByTitle(String title) {
        Query query = new Query();
        // Prefix match. Characters in title are used as regex syntax, and only the first of
        // possibly several matches is returned.
        query.addCriteria(Criteria.where("title").regex("^" + title));
        List<PiSystemRole> piSystemRoleList = mongoTemplate.find(query, PiSystemRole.class);

        if (PropertyValidator.isValid(piSystemRoleList)) {
            return piSystemRoleList.get(0);
        }
        return null;
    }

    public void updateNoticationCount(String sessionBoardId, Integer count) {
        Query query = new Query();
        // An id that is not a valid ObjectId throws here, unlike updateSyncTimer, which skips such
        // ids.
        query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
        Update update = new Update();
        update.set("noticationCounter", count);
        this.getMongoTemplate().updateFirst(query, update, SessionBoard.class);
    }

    /**
     * Updates the Session document with this id, and a null count defaults to 5.
     */
    public void updateSyncTimer(String sessionBoardId, Integer count) throws Exception {
        if (ObjectId.isValid(sessionBoardId)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
            Update update = new Update();
            if (count == null) {
                count = 5;
            }
            update.set("syncTimer", count);
            this.getMongoTemplate().updateFirst(query, update, Session.class);
        }
    }

    @Override
    public void findActivityUpToDate(String sessionBoardId, Date date) {

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // The descending sort must come before $group so that $first picks the newest log per
        // item. Disk use is off, so the sort has to fit in the server's in-memory limit.
        DBObject sort = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));
        // latest log per item
        DBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append("doc", new BasicDBObject("$first", "$$ROOT")));
        DBObject match = new BasicDBObject("$match", new BasicDBObject("itemType", "Item").append("tenant", tenant)
                .append("sessionBoard.$id", new ObjectId(sessionBoardId)));

        DBCollection collection = this.mongoTemplate.getCollection("itemLog");
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
        List<DBObject> pipeline = Arrays.asList(match, sort, group);
        Cursor db = collection.aggregate(pipeline, ao);

        Set<String> logIds = new HashSet<>();
        while (db.hasNext()) {
            DBObject dbo = db.next();
            Map<String, Object> doc = (Map) dbo.get("doc");
            logIds.add(String.valueOf(doc.get("_id")));
        }
    }

    public List<DBObject> findItemLogForAddedInSession(String tenant, Date start, Date end, String property, Collection keys,
                                                               Class<?> clazz, boolean test) {

        DBCollection collection;
        collection = this.mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        BasicDBObject clauses = new BasicDBObject("detail.type", Item.Type.Feature.name())
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys))
                .append("eventType", new BasicDBObject("$in", new ArrayList<String>() {{
                    add(EnumActivityType.CREATED.getCode());
                    add(EnumActivityType.BULK.getCode());
                }}))
                .append("tenant", tenant);

        List<DBObject> pipeline = new ArrayList<>();

        DBObject match = new BasicDBObject("$match", clauses);

        // BULK events count as CREATED only when detail.updatedOn is within 999 ms of
        // detail.createdOn. For example, created at 10:00:00.000 and updated at 10:00:00.500 gives
        // a diff of 500, so the event counts as CREATED. issueTypeId falls back to '0' when the
        // log has no issue type.
        DBObject field = new BasicDBObject(
                "$addFields",
                BasicDBObject.parse("{ '_id': {'$toString': '$_id'}, '_date': {'$dateToString': {'format': '%Y-%m-%d', 'date': '$eventTime'}}, 'issueTypeId': {'$cond': {'if': '$detail.issueType', 'then': '$detail.issueType.id', 'else' : '0'}}, 'event_type': { '$cond' : { 'if' : { '$eq': [ '$eventType', 'CREATED' ] } , 'then' : '$eventType', 'else' : { '$cond' : { 'if' : { '$gt': [ {'$subtract': [ '$detail.updatedOn', '$detail.createdOn' ]} , 999 ] } , 'then' : '', 'else' : 'CREATED' } } } } }")
        );


        // Groups by "<YYYY-MM-DD>_<issueTypeId>". $addToSet keeps each item id once per day and
        // issue type.
        DBObject group1 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': {'$concat': ['$_date', '_','$issueTypeId']}, 'logs': {'$addToSet': '$itemId'}}")
        );

        // In test mode the logs are grouped per item and the gaps between consecutive logs are
        // summed, instead of only collecting item ids.
        if (!test) {
            pipeline.add(field);
            pipeline.add(match);
            pipeline.add(group1);
        } else {

            group1 = new BasicDBObject(
                    "$group",
                    BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}")
            );

            // diff subtracts lastLogDiff values, which the $addFields stage of this method does
            // not compute.
            DBObject project1 = new BasicDBObject(
                    "$project",
                    BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','issueTypeId':'$$value.data.issueTypeId','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}")
            );

            DBObject $unwind = new BasicDBObject("$unwind", "$row.results");

            DBObject project2 = new BasicDBObject(
                    "$project",
                    BasicDBObject.parse("{'_id': '$row.data.itemId', 'data': '$row.data', 'itemId': '$row.itemId', 'old_value': '$row.results.old_value', 'old_value_time': '$row.data._date', 'seconds': '$row.results.diff'}")
            );

            DBObject group2 = new BasicDBObject(
                    "$group",
                    BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time', '_','$data.issueTypeId']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}")
            );

            pipeline.add(field);
            pipeline.add(match);
            pipeline.add(group1);
            pipeline.add(project1);
            pipeline.add($unwind);
            pipeline.add(project2);
            pipeline.add(group2);
        }

        Cursor db = collection.aggregate(pipeline, ao);
        List<DBObject> dbos = new ArrayList<>();
        while (db.hasNext()) {
            dbos.add(db.next());
        }
        db.close();
        return dbos;
    }

    public List<DBObject> findItemLog(String tenant, Date start, Date end, String change, String property, Collection keys,
                                          Class<?> clazz, Integer test) {

        DBCollection collection;
        collection = this.mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        // change becomes part of the field path, so only logs that record an action under that key
        // match.
        BasicDBObject clauses = new BasicDBObject("actions." + change, BasicDBObject.parse("{'$exists' : true}"))
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys));
        // The eventTime range applies only when both bounds are given, and both ends are
        // inclusive.
        if (start != null && end != null) {
            BasicDBList and = new BasicDBList();
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$gte", start)));
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$lte", end)));
            clauses.append("$and", and);
        }
        DBObject match = new BasicDBObject("$match", clauses);

        // lastLogDiff is eventTime as epoch milliseconds. Later differences are therefore in
        // milliseconds, even where the output field is named "seconds". For logs at 10:00:00 and
        // 10:05:00 the diff is 300000.
        DBObject field = new BasicDBObject(
                "$addFields",
                BasicDBObject.parse("{'_id':{'$toString':'$_id'},'_date':{'$dateToString':{'format':'%Y-%m-%d','date':'$eventTime'}},'lastLogDiff':{'$toLong':'$eventTime'}}")
        );

        DBObject group1 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}")
        );

        // Walks each item's logs in pairs, recording the previous log's status and date next to
        // the gap to the current log. No $sort comes before group1, so "previous" follows the
        // order in which documents reach that stage. The first step has no previous log, so its
        // diff is null and $sum later counts it as 0.
        DBObject project1 = new BasicDBObject(
                "$project",
                BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}")
        );

        DBObject $unwind = new BasicDBObject("$unwind", "$row.results");

        DBObject project2 = new BasicDBObject(
                "$project",
                BasicDBObject.parse("{'_id':'$row.data.itemId','data':'$row.data','itemId':'$row.itemId','old_value':'$row.results.old_value','old_value_time':'$row.results.old_value_time','seconds':'$row.results.diff'}")
        );

        // Groups by "<date the previous status was recorded>_<its category>". The total is the
        // milliseconds spent in that category, and the item ids are deduplicated.
        DBObject group2 = new BasicDBObject(
                "$group",
                BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time','_', '$old_value.category']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}")
        );

        // ItemLog documents may hold their changes as a JSON string in "changes" rather than an
        // "actions" object. This server-side JavaScript $function parses that string whenever
        // "actions" is absent. Because it is added to the $addFields stage, which runs before
        // $match, the match on actions.<change> also sees the parsed value.
        if (ItemLog.class.equals(clazz)) {
            BasicDBObject $fn = new BasicDBObject("$function",
                    new BasicDBObject("args", Arrays.asList(new String[]{"$changes"}))
                            .append("lang", "js")
                            .append("body", "function(jsonString) { return JSON.parse(jsonString) }"));

            // addfield is the map held inside field, so appending to it changes the stage that is
            // already built.
            BasicDBObject addfield = ((BasicDBObject) field.get("$addFields"));
            addfield.append("actions", new BasicDBObject("$cond",
                    new BasicDBObject("if", "$actions")
                            .append("then", "$actions")
                            .append("else", $fn)));
        }

        List<DBObject> pipeline = new ArrayList<>();
        pipeline.add(field);
        pipeline.add(match);
        // test selects how far the pipeline runs: 0 gives only $addFields and $match, and 5 or
        // more gives every stage. A null test fails on unboxing.
        if (test > 0) {
            pipeline.add(group1);
        }
        if (test > 1) {
            pipeline.add(project1);
        }
        if (test > 2) {
            pipeline.add($unwind);
        }
        if (test > 3) {
            pipeline.add(project2);
        }
        if (test > 4) {
            pipeline.add(group2);
        }

        Cursor db = collection.aggregate(pipeline, ao);
        List<DBObject> dbos = new ArrayList<>();
        while (db.hasNext()) {
            dbos.add(db.next());
        }
        db.close();
        LOGGER.debug(pipeline.toString());
        return dbos;
    }

    @Override
    public void setBulkArchiveUserStoriesByParents(List parents, SessionBoard board, boolean archive) {

        // Runs on a new thread, so the caller returns at once and never sees exceptions from this
        // work. Every element of parents must be an Item with a valid hex id.
        Thread t = new Thread(() -> {
            ArrayList<ObjectId> parentIds = new ArrayList<>();
            for (Object parent : parents) {
                parentIds.add(new ObjectId(((Item) parent).getId()));
            }
            Query query = new Query();

            query.addCriteria(Criteria.where("parent.$id").in(parentIds));
            // size() runs a count. The documents are read before updateMulti, so the delete logs
            // use the values as they were before archiving.
            DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
            if (dbCursorPrefix != null && dbCursorPrefix.size() > 0) {
                List<DBObject> usList = dbCursorPrefix.toArray();
                Update update = new Update();
                update.set("archive", archive);
                this.mongoTemplate.updateMulti(query, update, Item.class);
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                for (DBObject us : usList) {
                    HashMap<String, Object> itm = new HashMap<>();
                    itm.put("id", String.valueOf(us.get("_id")));
                    itm.put("title", us.get("title"));
                    itm.put("jiraKey", us.get("jiraKey"));
                    itm.put("tfsId", us.get("tfsId"));
                    itm.put("kendisKey", us.get("kendisKey"));
                    removedItems.put((String) itm.get("id"), itm);
                }
                KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                // Logs are saved and boards synced only when createLogsForDelete produced log
                // maps.
                if (logMaps.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                }
            }
        });
        t.start();
    }

    @Override
    public void updateAlmErrorFlagBulk(List itemIds, boolean almErrorFlag) {

        Query query = new Query();
        query.addCriteria(Criteria.where("id").in(itemIds));
        Update update = new Update();
        update.set("errorInAlmSync", almErrorFlag);
        this.mongoTemplate.updateMulti(query, update, Item.class);
    }

    public List<WorkSpaceAccessRole> findWorkspaceAccessRoles(User user, Query query) {
        List<Object> workSpaceIds = new ArrayList<>();
        List<WorkSpace> workspaces;
        // By default only workspaces that are not modules and have rowStatus 0 are used. A
        // caller's query is changed to project only _id.
        if (query == null) {
            query = new Query();
            query.addCriteria(new Criteria().andOperator(
                    new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)),
                    Criteria.where("rowStatus").is(0)
            ));
        }
        query.fields().include("_id");
        workspaces = this.mongoTemplate.find(query, WorkSpace.class);
        for (WorkSpace rawitem : workspaces) {
            workSpaceIds.add(new ObjectId(rawitem.getId()));
        }
        Query query2 = new Query();
        // A role matches when it belongs to the user directly or to one of the user's groups. With
        // no workspaces, $in is empty and nothing is returned.
        Criteria crt = new Criteria().andOperator(
                new Criteria().orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())), Criteria.where("group").in(user.getGroups())),
                Criteria.where("workSpace.$id").in(workSpaceIds)
        );
        query2.addCriteria(crt);
        List<WorkSpaceAccessRole> workspaceAccessRoles = this.mongoTemplate.find(query2, WorkSpaceAccessRole.class);
        return workspaceAccessRoles;
    }

}
