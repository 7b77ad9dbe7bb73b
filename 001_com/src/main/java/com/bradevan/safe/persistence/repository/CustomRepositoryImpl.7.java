package com.bradevan.safe.persistence.repository;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.LockedObject;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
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
import java.util.regex.Pattern;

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

// Lock handling for sessions, risk registers, solution boards and release trains,
// plus session board queries, item log aggregations and an asynchronous bulk archive routine.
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
     * Takes the lock on a session for the given type, or throws with the 423 Locked status while
     * another user's lock for that type is still fresh.
     */
    public void checkIfSessionLockedWithTime(String sessionId, String currentEvent, Long waitTime, String type)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(type));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);

        if (PropertyValidator.isValid(locked)) {
            // A lock counts as held while its age is at most waitTime ms. An older one counts as
            // expired and is replaced by a lock for currentEvent.
            if (System.currentTimeMillis() - locked.getLockTime() <= waitTime) {
                throw new com.bradevan.exception.BradevanJiraException(true, Integer.valueOf(Integer.parseInt(HttpStatus.LOCKED.toString())),
                        "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                // The stale lock is removed before the new one is saved, so only one lock per
                // session and type is kept.
                removeSessionLock2(sessionId, type);
                mongoTemplate.save(new LockedObject(sessionId, currentEvent, Long.valueOf(System.currentTimeMillis()), type));
            }
        } else {
            mongoTemplate.save(new LockedObject(sessionId, currentEvent, Long.valueOf(System.currentTimeMillis()), type));
        }
    }

    /**
     * Works like the session lock, but the lookup and the removal are limited to the logged-in
     * user's tenant.
     */
    public void checkIfRiskRegisterLockedWithTime(String riskRegisterId, String currentEvent, Long waitTime, String type)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        LockedObject newLocked = new LockedObject();
        newLocked.setRiskRegisterId(riskRegisterId);
        newLocked.setType(type);
        newLocked.setLockedForEvent(currentEvent);
        newLocked.setLockTime(System.currentTimeMillis());
        if (PropertyValidator.isValid(locked)) {
            if (System.currentTimeMillis() - locked.getLockTime() <= waitTime) {
                throw new com.bradevan.exception.BradevanJiraException(true, Integer.valueOf(Integer.parseInt(HttpStatus.LOCKED.toString())),
                        "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeRiskRegisterLock(riskRegisterId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }
    }

    /**
     * Works like the session lock. The lookup matches on board and type only, while the removal
     * also filters on the tenant.
     */
    public void checkIfSolutionBoardLockedWithTime(String solutionBoardId, String currentEvent, Long waitTime, String type)
            throws com.bradevan.exception.BradevanJiraException {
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
            if (System.currentTimeMillis() - locked.getLockTime() <= waitTime) {
                throw new com.bradevan.exception.BradevanJiraException(true, Integer.valueOf(Integer.parseInt(HttpStatus.LOCKED.toString())),
                        "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
            } else {
                removeSolutionBoardLock(solutionBoardId, type);
                mongoTemplate.save(newLocked);
            }
        } else {
            mongoTemplate.save(newLocked);
        }
    }

    public void removeSessionLock(String sessionId)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        // A type of null also matches locks that have no type field, so locks saved with a type
        // are left in place.
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSessionLock(String sessionId, String event)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        query.addCriteria(Criteria.where("type").is(null));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Removes the lock of one type whatever its event. The timed session check uses it to clear an
     * expired lock.
     */
    public void removeSessionLock2(String sessionId, String type)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        query.addCriteria(Criteria.where("type").is(type));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeSolutionBoardLock(String solutionBoardId, String type)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("solutionBoardId").is(solutionBoardId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeRiskRegisterLock(String riskRegisterId, String type)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("riskRegisterId").is(riskRegisterId));
        query.addCriteria(Criteria.where("type").is(type));
        query.addCriteria(Criteria.where("tenant").is(com.bradevan.safe.utils.UserContextUtil.getUserContext().getLoggedInUser().getTenant()));
        mongoTemplate.remove(query, LockedObject.class);
    }

    /**
     * Uses a fixed wait of 599999 ms, one millisecond under ten minutes. With the <= check, a lock
     * blocks for any age from 0 to 599999 ms.
     */
    public void checkIfReleaseTrainLocked(String releaseTrainId, String currentEvent)
            throws com.bradevan.exception.BradevanJiraException {
        checkIfReleaseTrainLockedWithTime(releaseTrainId, currentEvent, 599999L);
    }

    public void checkIfReleaseTrainLockedWithTime(String releaseTrainId, String currentEvent, Long waitTime)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        // Matches on releaseTrainId alone, so any lock on the train blocks, whatever its event or
        // type.
        LockedObject locked = mongoTemplate.findOne(query, LockedObject.class);
        if (PropertyValidator.isValid(locked)) {
            if (System.currentTimeMillis() - locked.getLockTime() <= waitTime) {
                throw new com.bradevan.exception.BradevanJiraException(true, Integer.valueOf(Integer.parseInt(HttpStatus.LOCKED.toString())),
                        "Please wait. " + locked.getLockedForEvent() + " is being done by another user.");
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

    /**
     * Removes every lock on the train, whatever its event.
     */
    public void removeReleaseTrainLock(String releaseTrainId)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        mongoTemplate.remove(query, LockedObject.class);
    }

    public void removeReleaseTrainLock(String releaseTrainId, String event)
            throws com.bradevan.exception.BradevanJiraException {
        Query query = new Query();
        query.addCriteria(Criteria.where("releaseTrainId").is(releaseTrainId));
        query.addCriteria(Criteria.where("lockedForEvent").is(event));
        mongoTemplate.remove(query, LockedObject.class);
    }

    @Override
    public SessionBoard getSessionBoardbyId(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        // Only containers and the id are loaded, so the board's other fields stay unset.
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
        // This is a case-sensitive prefix match. Pattern.quote makes regex characters in the title
        // literal, and the first of several matches is returned.
        query.addCriteria(Criteria.where("title").regex("^" + Pattern.quote(title)));
        List<PiSystemRole> piSystemRoleList = mongoTemplate.find(query, PiSystemRole.class);
        if (PropertyValidator.isValid(piSystemRoleList)) {
            return piSystemRoleList.get(0);
        }
        return null;
    }

    public void updateNoticationCount(String sessionBoardId, Integer count) {
        Query query = new Query();
        // new ObjectId throws IllegalArgumentException for an id that is not a valid ObjectId
        // string.
        query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
        Update update = new Update();
        update.set("noticationCounter", count);
        getMongoTemplate().updateFirst(query, update, SessionBoard.class);
    }

    public void updateSyncTimer(String sessionBoardId, Integer count) throws Exception {
        // An invalid id is skipped without error. A null count is stored as 5.
        if (ObjectId.isValid(sessionBoardId)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(new ObjectId(sessionBoardId)));
            Update update = new Update();
            if (count == null) {
                count = 5;
            }
            update.set("syncTimer", count);
            getMongoTemplate().updateFirst(query, update, Session.class);
        }
    }

    @Override
    public void findActivityUpToDate(String sessionBoardId, Date date) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        // Sorting by createdOn descending before the group makes $first return the newest log of
        // each item.
        DBObject sort = new BasicDBObject("$sort", new BasicDBObject("createdOn", -1));
        DBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append("doc", new BasicDBObject("$first", "$$ROOT")));
        DBObject match = new BasicDBObject("$match", new BasicDBObject("itemType", "Item").append("tenant", tenant).append("sessionBoard.$id", new ObjectId(sessionBoardId)));
        DBCollection collection = mongoTemplate.getCollection("itemLog");
        // Disk use is off, so the $group must stay within the server's in-memory limit for
        // aggregation stages.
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

    public List<DBObject> findItemLogForAddedInSession(String tenant, Date start, Date end, String property, Collection keys, Class<?> clazz, boolean test) {
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        BasicDBObject clauses = new BasicDBObject("detail.type", Item.Type.Feature.name())
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys))
                .append("eventType", new BasicDBObject("$in",
                        new ArrayList<String>() {{
                            add(EnumActivityType.CREATED.getCode());
                            add(EnumActivityType.BULK.getCode());
                        }}))
                .append("tenant", tenant);
        List<DBObject> pipeline = new ArrayList<>();
        DBObject match = new BasicDBObject("$match", clauses);
        // A BULK log counts as a creation only when detail.updatedOn is within 999 ms of
        // detail.createdOn. For example, 500 ms apart gives 'CREATED' and 1500 ms apart gives ''.
        // An item without an issue type gets the id '0'.
        DBObject field = new BasicDBObject("$addFields", BasicDBObject.parse("{ '_id': {'$toString': '$_id'}, '_date': {'$dateToString': {'format': '%Y-%m-%d', 'date': '$eventTime'}}, 'issueTypeId': {'$cond': {'if': '$detail.issueType', 'then': '$detail.issueType.id', 'else' : '0'}}, 'event_type': { '$cond' : { 'if' : { '$eq': [ '$eventType', 'CREATED' ] } , 'then' : '$eventType', 'else' : { '$cond' : { 'if' : { '$gt': [ {'$subtract': [ '$detail.updatedOn', '$detail.createdOn' ]} , 999 ] } , 'then' : '', 'else' : 'CREATED' } } } } }"));
        // The key is "<day>_<issueTypeId>". $addToSet counts an item once per key, even when it
        // has several logs that day.
        DBObject group1 = new BasicDBObject("$group", BasicDBObject.parse("{'_id': {'$concat': ['$_date', '_','$issueTypeId']}, 'logs': {'$addToSet': '$itemId'}}"));
        
        if(!test) {
	        pipeline.add(field);
	        pipeline.add(match);
	        pipeline.add(group1);
        }
        else
        {
	        // The test branch groups the logs by item and reduces them into the gaps between
	        // consecutive logs, the same way findItemLog does.
	        group1 = new BasicDBObject("$group",  BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}"));
	        DBObject project1 = new BasicDBObject("$project",  BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','issueTypeId':'$$value.data.issueTypeId','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}"));
	        DBObject unwind = new BasicDBObject("$unwind",  "$row.results");
	        DBObject project2 = new BasicDBObject("$project",  BasicDBObject.parse("{'_id': '$row.data.itemId', 'data': '$row.data', 'itemId': '$row.itemId', 'old_value': '$row.results.old_value', 'old_value_time': '$row.data._date', 'seconds': '$row.results.diff'}"));
	        DBObject group2 = new BasicDBObject("$group",  BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time', '_','$data.issueTypeId']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}"));
	        
	        pipeline.add(field);
	        pipeline.add(match);
	        pipeline.add(group1);
	        pipeline.add(project1);
	        pipeline.add(unwind);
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

    /**
     * Returns the logs of items whose actions contain the given change. The test argument sets how
     * many stages run.
     */
    public List<DBObject> findItemLog(String tenant, Date start, Date end, String change, String property, Collection keys, Class<?> clazz, Integer test) {
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(clazz));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
        BasicDBObject clauses = new BasicDBObject("actions." + change, BasicDBObject.parse("{'$exists' : true}"))
                .append("tenant", tenant)
                .append(property, new BasicDBObject("$in", keys));
        // The time window applies only when both bounds are given, and both bounds are inclusive.
        // If either is null, logs from all times are read.
        if (start != null && end != null) {
            BasicDBList and = new BasicDBList();
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$gte", start)));
            and.add(new BasicDBObject("eventTime", new BasicDBObject("$lte", end)));
            clauses.append("$and", and);
        }
        DBObject match = new BasicDBObject("$match", clauses);
        // The fields are added before $match so that, for ItemLog, the match on "actions.<change>"
        // sees actions parsed from the changes string. lastLogDiff is eventTime as epoch
        // milliseconds.
        DBObject field = new BasicDBObject("$addFields", BasicDBObject.parse("{'_id':{'$toString':'$_id'},'_date':{'$dateToString':{'format':'%Y-%m-%d','date':'$eventTime'}},'lastLogDiff':{'$toLong':'$eventTime'}}"));
        // $push keeps the logs in the order they leave $match. No sort is applied, so the gaps
        // follow that order.
        DBObject group1 = new BasicDBObject("$group", BasicDBObject.parse("{'_id': '$itemId', 'logs': {'$push': '$$ROOT'}}"));
        // Each step pairs a log with the previous one, taking its status, its day and the gap to
        // this log. For example, logs at 1000 ms and 91000 ms give a diff of 90000. The first step
        // has no previous log, so its diff is null and old_value is missing.
        DBObject project1 = new BasicDBObject("$project", BasicDBObject.parse("{'_id':0,'row':{'$reduce':{'input':'$logs','initialValue':{'prev':null,'results':[]},'in':{'data':'$$this','prev':'$$this.lastLogDiff','results':{'$concatArrays':['$$value.results',[{'old_value':'$$value.data.detail.status','old_value_time':'$$value.data._date','diff':{'$subtract':['$$this.lastLogDiff','$$value.prev']}}]]}}}}}"));
        DBObject unwind = new BasicDBObject("$unwind", "$row.results");
        DBObject project2 = new BasicDBObject("$project", BasicDBObject.parse("{'_id':'$row.data.itemId','data':'$row.data','itemId':'$row.itemId','old_value':'$row.results.old_value','old_value_time':'$row.results.old_value_time','seconds':'$row.results.diff'}"));
        // The key is "<previous day>_<previous status category>". $sum skips the null gaps, and
        // the totals are in milliseconds.
        DBObject group2 = new BasicDBObject("$group", BasicDBObject.parse("{'_id': {'$concat': ['$old_value_time','_', '$old_value.category']}, 'total': {'$sum': '$seconds'}, 'logs': {'$addToSet': '$$ROOT.data.itemId'}}"));
        if (ItemLog.class.equals(clazz)) {
            // item logs may keep their changes as a JSON string instead of an actions object
            BasicDBObject fn = new BasicDBObject("$function", new BasicDBObject("args", Arrays.asList("$changes")).append("lang", "js").append("body", "function(jsonString) { return JSON.parse(jsonString) }"));
            ((BasicDBObject) field.get("$addFields")).append("actions", new BasicDBObject("$cond", new BasicDBObject("if", "$actions").append("then", "$actions").append("else", fn)));
        }
        List<DBObject> pipeline = new ArrayList<>();
        pipeline.add(field);
        pipeline.add(match);
        // A test of 0 stops after $match and 5 runs every stage. A null test throws on unboxing.
        if (test > 0) {
            pipeline.add(group1);
        }
        if (test > 1) {
            pipeline.add(project1);
        }
        if (test > 2) {
            pipeline.add(unwind);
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
        // The pipeline is logged only after the aggregation has run.
        LOGGER.debug(pipeline.toString());
        return dbos;
    }

    @Override
    public void setBulkArchiveUserStoriesByParents(final List parents, final SessionBoard board, final boolean archive) {


        // The work runs on a new thread, so the caller returns before any item changes. Exceptions
        // inside it never reach the caller, and every parent must be an Item or the thread fails
        // on the cast.
        Thread t = new Thread(() -> {
            ArrayList<ObjectId> parentIds = new ArrayList<>();
            for (Object parent : parents) {
                parentIds.add(new ObjectId(((Item) parent).getId()));
            }

            Query query = new Query();
            query.addCriteria(Criteria.where("parent.$id").in(parentIds));
            // Builds a raw driver query from the Spring Criteria so the child documents can be
            // read as DBObjects.
            DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());

            if (dbCursorPrefix != null && dbCursorPrefix.size() > 0) {
                // The children are read into memory before updateMulti, so the log entries cover
                // exactly the items the update matched.
                List<DBObject> usList = dbCursorPrefix.toArray();
                Update update = new Update();
                update.set("archive", archive);
                mongoTemplate.updateMulti(query, update, Item.class);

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

                // Logs are saved and boards synced only when createLogsForDelete produced map
                // entries. itemIds is filled by that call.
                if (logMaps.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                }
            }

        });

        t.start();
    }


}
