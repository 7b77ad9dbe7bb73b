package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.CanvasBoard;
import com.bradevan.safe.persistence.entity.Counters;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.service.ReleaseTrainServiceImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);
    @Autowired
    private CountersRepository countersRepository;

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainService;

    /**
     * Adds to usedStatusIds the distinct values of the given property (by default "status.$id")
     * found in documents of the tenant whose value is in ids, and returns the same set. On any
     * error it logs and returns the set with whatever was added before the failure.
     */
    private Set<Object> getUsedStatusIdsByAggregation(String property, Collection ids, Set<Object> usedStatusIds, String tenant, Class<?> entityClass) {
        Cursor db = null;
        try {
            if (property == null) {
                property = "status.$id";
            }

            DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(entityClass));

            // allowDiskUse lets the $group stage spill to disk instead of failing on a large
            // collection.
            AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();

            // Aggregation pipeline
            BasicDBObject in = new BasicDBObject("$in", ids);
            DBObject match = new BasicDBObject("$match", new BasicDBObject(property, in).append("tenant", tenant));
            // Grouping on the property yields one result per distinct value, so each used id is
            // read only once.
            DBObject group = new BasicDBObject("$group", BasicDBObject.parse("{ _id: '$" + property + "' }"));
            // $toString turns every grouped id into a string, so the loop below can cast statusId
            // to String whatever the stored type was.
            DBObject project = new BasicDBObject(BasicDBObject.parse("{ $project: { statusId: {'$toString':'$_id'}, _id: 0 } }"));
            List<DBObject> pipeline = Arrays.asList(match, group, project);

            // Return extracted ids only
            db = collection.aggregate(pipeline, ao);
            while (db.hasNext()) {
                DBObject o = db.next();
                String id = (String) o.get("statusId");
                // A string that is a valid 24-hex ObjectId goes back in as an ObjectId; any other
                // string stays a string. The set can therefore hold both types.
                usedStatusIds.add(ObjectId.isValid(id) ? new ObjectId(id) : id);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));

        } finally {
            // Closing in finally frees the server-side cursor even when iteration throws.
            if (db != null) {
                db.close();
            }
        }
        return usedStatusIds;
    }

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ItemLogRepository itemLogRepository;

    @Autowired
    private ItemLogMapRepository itemLogMapRepository;

    @Override
    public List<User> findUnarchviedUsersByCompany(String cid) {
        try {
            Query query = new Query();
            Criteria crt = new Criteria().andOperator(
                    Criteria.where("userCompanies.company.id").is(cid),
                    Criteria.where("userCompanies.isArchive").is(false)
            );
            query.addCriteria(crt);

            List<User> user = mongoTemplate.find(query, User.class);
            return user;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public List<User> findActiveUsersByCompany(String cid) {
        Query query = new Query();
        Criteria crt = new Criteria().andOperator(
                Criteria.where("userCompanies.company.id").is(cid),
                Criteria.where("userCompanies.isActive").is(true)
        );
        query.addCriteria(crt);
        List<User> user = mongoTemplate.find(query, User.class);
        return user;
    }

    // Sets the archive flag on all documents of the given class whose id is in the list.
    @Override
    public void setBulkArchive(List ids, boolean archive, Class c) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").in(ids));
        Update update = new Update();
        update.set("archive", archive);
        mongoTemplate.updateMulti(query, update, c);
    }

    // Sets the archive flag on the children of the given item and logs them as removed, in a background thread.
    @Override
    public void setBulkArchiveUserStoriesByParent(Item parent, boolean archive) {
        // Runs on a new thread. The caller returns before the update or logging is done, and an
        // exception here ends the thread without reaching the caller.
        Thread t = new Thread(() -> {
            Query query = new Query();
            query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(parent.getId())));

            // The children are read before the update so the delete logs can record their titles
            // and keys. parent.$id is matched as an ObjectId, so the parent id must be a valid hex
            // id.
            DBCursor dbCursorPrefix = mongoTemplate.getCollection("item").find(query.getQueryObject());
            // With no children, nothing is updated, logged or synced.
            if (dbCursorPrefix != null && dbCursorPrefix.size() > 0) {
                List<DBObject> usList = dbCursorPrefix.toArray();
                Update update = new Update();
                update.set("archive", archive);
                mongoTemplate.updateMulti(query, update, Item.class);

                // Logs are written only when the parent's first session board is present, and that
                // board is the one logged against.
                if (parent.getSessionBoards() != null && parent.getSessionBoards().size() > 0 && parent.getSessionBoards().get(0) != null) {
                    SessionBoard board = parent.getSessionBoards().get(0);
                    Set<String> itemIds = new HashSet<>();
                    List<ItemLog> logs = new ArrayList<>();
                    List<ItemLogMap> logMaps = new ArrayList<>();
                    Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                    for (DBObject us : usList) {
                        HashMap<String, Object> itm = new HashMap<>();
                        // String.valueOf turns the ObjectId into its hex string, which is also
                        // used as the key in removedItems.
                        itm.put("id", String.valueOf(us.get("_id")));
                        itm.put("title", us.get("title"));
                        itm.put("jiraKey", us.get("jiraKey"));
                        itm.put("jiraId", us.get("jiraId"));
                        itm.put("tfsId", us.get("tfsId"));
                        itm.put("kendisKey", us.get("kendisKey"));
                        removedItems.put((String) itm.get("id"), itm);
                    }
                    board.setTenant(parent.getSessionBoards().get(0).getTenant());
                    KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                    // Logs are saved and boards synced only when createLogsForDelete produced at
                    // least one log map.
                    if (logMaps.size() > 0) {
                        itemLogRepository.save(logs);
                        itemLogMapRepository.save(logMaps);
                        releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Runs on a new thread: it logs the items as deleted against the first item's first session
     * board, then removes them. The first item must have a non-empty session board list, or the
     * thread ends before anything is removed.
     */
    public void saveLogsForDeletedItems(List<Item> items) {
        Thread t = new Thread(() -> {
            if (PropertyValidator.isValid(items)) {
                Set<String> itemIds = new HashSet<>();
                SessionBoard board = null;
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Map<String, HashMap<String, ? super Object>> removedItems = new HashMap<>();
                List<String> deleted = new ArrayList<>();
                for (Item item : items) {
                    if (board == null) {
                        board = item.getSessionBoards().get(0);
                    }
                    HashMap<String, Object> itm = new HashMap<>();
                    itm.put("id", item.getId());
                    itm.put("title", item.getTitle());
                    itm.put("jiraKey", item.getJiraKey());
                    itm.put("jiraId", item.getJiraId());
                    itm.put("tfsId", item.getTfsId());
                    itm.put("kendisKey", item.getKendisKey());
                    removedItems.put((String) itm.get("id"), itm);
                    deleted.add(item.getId());
                }
                KendisUtils.createLogsForDelete(removedItems, board, logs, logMaps, itemIds);
                if (logMaps.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(board.getTenant(), board, itemIds);
                }
                // Removal comes after logging, so the logs are built from the items as they were.
                // It also runs when no log map was produced, and deleteItems removes the children
                // of these ids too.
                deleteItems(deleted, null);
            }
        });
        t.start();
    }

    /**
     * Removes items whose _id, or whose parent.$id, is one of ids or id, so direct children go
     * with their parents. It logs and returns on any error.
     */
    public void deleteItems(Collection<String> ids, String id) {
        try {
            Query query = new Query();
            List<Boolean> archive = new ArrayList<>();
            archive.add(true);
            archive.add(false);
            // Listing true, false and null matches archived items, unarchived items and items with
            // no archive field at all.
            archive.add(null);
            List<Object> oids = KendisUtils.getListAsObjectIds2(ids);
            if (id != null) {
                // id is appended to the list returned by getListAsObjectIds2, so that list must be
                // modifiable. id must be a valid hex ObjectId.
                oids.add(new ObjectId(id));
            }
            // When both ids and id are empty, no query is run and nothing is removed.
            if (PropertyValidator.isValid(oids)) {
                Criteria crt = new Criteria().orOperator(
                        Criteria.where("_id").in(oids),
                        Criteria.where("parent.$id").in(oids)
                );
                query.addCriteria(crt);
                query.addCriteria(Criteria.where("archive").in(archive));
                mongoTemplate.remove(query, Item.class);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    @Override
    public void updateJiraNotifySetting(String sessionId, Boolean notifyJiraUsers) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(sessionId));
        Update update = new Update();
        update.set("notifyJiraUsers", notifyJiraUsers);
        mongoTemplate.updateMulti(query, update, Session.class);
    }

    @Override
    public void updateAlmErrorFlag(String itemId, boolean almErrorFlag) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(new ObjectId(itemId)));
        Update update = new Update();
        update.set("errorInAlmSync", almErrorFlag);
        mongoTemplate.updateMulti(query, update, Item.class);
    }

    @Override
    public void setJiraIssueConvertedToItem(List ids, boolean converted) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").in(ids));
        Update update = new Update();
        update.set("convertedToItem", converted);
        mongoTemplate.updateMulti(query, update, JiraIssue.class);
    }

    @Override
    public List<WorkFlow> findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven(String workFlowType) {
        Query query = new Query();
        Criteria crt = new Criteria().andOperator(
                Criteria.where("tfsProject").is(null)
                , new Criteria().orOperator(
                        Criteria.where("workflowType").is(workFlowType)
                        , Criteria.where("workflowType").is(null)
                )
        );
        query.addCriteria(crt);
        List<WorkFlow> workflows = mongoTemplate.find(query, WorkFlow.class);
        return workflows;
    }

    @Override
    public void updateJiraDependencyStatusOnItemStatus(Map statusMap, Map linkStatusMap, String sessionBoardId) {
        Set<String> openLinks = (Set) statusMap.get("Open");
        Set<String> resolveLinks = (Set) statusMap.get("Resolved");
        Iterator<String> i = openLinks.iterator();
        Iterator<String> j = resolveLinks.iterator();
        List<Pair<Query, Update>> queries = new ArrayList<Pair<Query, Update>>();
        // In UNORDERED mode one failed update does not stop the others, and the updates may run in
        // any order.
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemJiraDependency.class);
        while (i.hasNext()) {
            Query query = new Query();
            Criteria crt = new Criteria().andOperator(
                    Criteria.where("jiraDependencyId").is(i.next()),
                    Criteria.where("sessionBoardId").is(sessionBoardId)
            );
            query.addCriteria(crt);
            Update update = new Update();
            update.set("wfStatus", linkStatusMap.get("ToDo"));
            queries.add(Pair.of(query, update));
        }
        while (j.hasNext()) {
            Query query = new Query();
            Criteria crt = new Criteria().andOperator(
                    Criteria.where("jiraDependencyId").is(j.next()),
                    Criteria.where("sessionBoardId").is(sessionBoardId)
            );
            query.addCriteria(crt);
            Update update = new Update();
            update.set("wfStatus", linkStatusMap.get("Done"));
            queries.add(Pair.of(query, update));
        }
        // The bulk is executed only when it holds at least one update, since an empty bulk cannot
        // be executed.
        if (queries.size() > 0) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    //for bulk update item links on ALM linking
    @Override
    public void updateMultipleItemLinkOnAlmLinking(List links) {
        // The raw list is cast without checks, so each element must be an ItemLink or the loop
        // throws ClassCastException.
        List<ItemLink> ItemLinks = links;
        List<Pair<Query, Update>> queries = new ArrayList<Pair<Query, Update>>();
        BulkOperations bulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, ItemLink.class);
        for (int i = 0; i < ItemLinks.size(); i++) {
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(ItemLinks.get(i).getId()));
            Update update = new Update();
            update.set("almLinkId", ItemLinks.get(i).getAlmLinkId());
            queries.add(Pair.of(query, update));
        }
        if (PropertyValidator.isValid(queries)) {
            bulkOps.updateMulti(queries);
            bulkOps.execute();
        }
    }

    @Override
    public void updateItemLinkOnAlmLinking(ItemLink link, String linktype) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(link.getId()));
        Update update = new Update();
        update.set("almLinkId", link.getAlmLinkId());
        // syncTfs is written only for TFS links. For any other linktype only almLinkId changes.
        if ("TFS".equals(linktype)) {
            update.set("syncTfs", link.getSyncTfs());
        }
        mongoTemplate.updateMulti(query, update, ItemLink.class);
    }

    @Override
    public void deleteItemLink(ItemLink link) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").is(new ObjectId(link.getId())));
        query.addCriteria(Criteria.where("archive").in(archive));
        mongoTemplate.remove(query, ItemLink.class);
    }

    @Override
    public ItemLink getItemLink(String id) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        query.addCriteria(Criteria.where("archive").in(archive));
        return mongoTemplate.findById(id, ItemLink.class);
    }

    @Override
    public List<ItemLink> getItemLink(List id) {
        Query query = new Query();
        List<Boolean> archive = new ArrayList<>();
        archive.add(true);
        archive.add(false);
        query.addCriteria(Criteria.where("_id").in(id));
        query.addCriteria(Criteria.where("archive").in(archive));
        return mongoTemplate.find(query, ItemLink.class);
    }

    @Override
    public List<ItemJiraDependency> getJiraDependencyBySourceAndTargetId(String sourceId, String targetId) {
        Query query = new Query();
        Criteria crt = new Criteria().orOperator(
                new Criteria().andOperator(
                        Criteria.where("sourceTFSItem.tfsId").is(sourceId)
                        , Criteria.where("targetTFSItem.tfsId").is(targetId)
                )
                , new Criteria().andOperator(
                        Criteria.where("sourceTFSItem.tfsId").is(targetId)
                        , Criteria.where("targetTFSItem.tfsId").is(sourceId)
                )
        );
        query.addCriteria(crt);
        List<ItemJiraDependency> jiraDep = mongoTemplate.find(query, ItemJiraDependency.class);
        return jiraDep;
    }

    @Override
    public List<CanvasBoard> getKendisSystemTemplates(Boolean value) {
        Query query = new Query();
        query.addCriteria(Criteria.where("isSystem").is(value));
        List<CanvasBoard> boards = mongoTemplate.find(query, CanvasBoard.class);
        return boards;
    }

    /**
     * Atomically adds interval to the counter and returns the new value. initVal is used only when
     * the counter does not exist yet. Example: with initVal 100 and interval 5, the calls return
     * "100", "105", "110". Both null gives 1, 2, 3.
     */
    @Override
    public String getNextSeq(String identified, Integer initVal, Integer interval) {
        if (initVal == null) {
            initVal = 1;
        }
        if (interval == null) {
            interval = 1;
        }
        Query query = new Query(Criteria.where("_id").is(identified));
        Update update = new Update().inc("seq", interval);

        FindAndModifyOptions options = new FindAndModifyOptions().returnNew(true);
        Counters savedCounter = null;
        // findAndModify does no upsert here, so it returns null when no counter document exists.
        savedCounter = mongoTemplate.findAndModify(query, update, options, Counters.class);


// no record found, create new one with initial value
        if (!PropertyValidator.isValid(savedCounter)) {
            savedCounter = new Counters();
            savedCounter.setId(identified);
            savedCounter.setSeq(initVal);

            savedCounter = countersRepository.save(savedCounter);
        }

        return String.valueOf(savedCounter.getSeq());
    }

    /**
     * Counters are kept per company and type under "companyId:identified". ActionPoint,
     * Impediment, Objective and batch group get fixed prefixes. Any other type uses its uppercase
     * letters, e.g. "UserStory" with seq 7 gives "US-7". A name with no uppercase letter gives
     * "-7".
     */
    @Override
    public String generateKey(String identified) {
        String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();

        int key = Integer.valueOf(getNextSeq(companyId + ":" + identified, null, null));

        if (WorkFlow.WorkFlowType.ActionPoint.name().equals(identified))
            return "AP-" + key;
        else if (WorkFlow.WorkFlowType.Impediment.name().equals(identified))
            return "IMP-" + key;
        else if (WorkFlow.WorkFlowType.Objective.name().equals(identified))
            return "OBJ-" + key;
        else if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(identified))
            return "BG-" + key;

        StringBuilder initial = new StringBuilder();
        for (int i = 0; i < identified.length(); i++) {
            if (Character.isUpperCase(identified.charAt(i)))
                initial.append(identified.charAt(i));
        }
        return initial.append("-").append(key).toString();
    }

    /**
     * Same as generateKey(String) but takes the company explicitly instead of from the user
     * context. For the same company and type, both share one counter.
     */
    public String generateKey(String identified, String companyId) {

        int key = Integer.valueOf(getNextSeq(companyId + ":" + identified, null, null));
        if (WorkFlow.WorkFlowType.ActionPoint.name().equals(identified))
            return "AP-" + key;
        else if (WorkFlow.WorkFlowType.Impediment.name().equals(identified))
            return "IMP-" + key;
        else if (WorkFlow.WorkFlowType.Objective.name().equals(identified))
            return "OBJ-" + key;
        else if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(identified))
            return "BG-" + key;

        StringBuilder initial = new StringBuilder();
        for (int i = 0; i < identified.length(); i++) {
            if (Character.isUpperCase(identified.charAt(i)))
                initial.append(identified.charAt(i));
        }
        return initial.append("-").append(key).toString();
    }

    /**
     * Runs on a new thread and logs parents, children and removed items against the board. The
     * board is loaded with only _id, state and session. If no board matches both the id and the
     * tenant, the null board throws, and the error is only logged.
     */
    public void bulkLogs(String sessionBoardId, Collection<Item> parent, List<Item> children, Map<String, HashMap<String, ? super Object>> removedItems, String tenant) {
        Thread t = new Thread(() -> {
            try {
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                query.fields().include("_id");
                query.fields().include("state");
                query.fields().include("session");

                SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                if (parent != null && parent.size() > 0) {
                    KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (children != null && children.size() > 0) {
                    KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (removedItems != null && removedItems.size() > 0) {
                    KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
                }
                if (logs.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                }
                // Boards are synced whenever any item id was collected, even if no log was saved.
                if (itemIds.size() > 0) {
                    releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);
                }
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        });
        t.start();
    }

    /**
     * Like bulkLogs, but removed items come as a list of Item. The boards are synced only when at
     * least one log was created.
     */
    public void bulkLogs2(String sessionBoardId, List<Item> parent, List<Item> children, List<Item> removedItems, String tenant) {
        Thread t = new Thread(() -> {
            try {
                Set<String> itemIds = new HashSet<>();
                List<ItemLog> logs = new ArrayList<>();
                List<ItemLogMap> logMaps = new ArrayList<>();
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
                query.addCriteria(Criteria.where("tenant").is(tenant));
                query.fields().include("_id");
                query.fields().include("state");
                query.fields().include("session");

                SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                if (parent != null && parent.size() > 0) {
                    KendisUtils.createLogs(parent, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (children != null && children.size() > 0) {
                    KendisUtils.createLogs(children, sessionBoard.getState(), logs, logMaps, itemIds);
                }
                if (removedItems != null && removedItems.size() > 0) {
                    KendisUtils.createLogsForDelete(removedItems, sessionBoard, logs, logMaps, itemIds);
                }
                if (logs.size() > 0) {
                    itemLogRepository.save(logs);
                    itemLogMapRepository.save(logMaps);
                    releaseTrainService.syncWithBoards(tenant, sessionBoard, itemIds);
                }
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        });
        t.start();
    }

}
