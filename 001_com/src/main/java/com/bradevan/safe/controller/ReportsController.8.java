package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumActivityType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemLogMap;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Serves report endpoints under /reports, reading item logs and item log maps through
 * MongoTemplate.
 */
@RequestMapping(value="/reports")
@Controller
public class ReportsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportsController.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    /*
     Item log maps in a time range, optionally filtered by boards and actions, with their item logs loaded
    */
    List<ItemLogMap> getItemLogData(Date start, Date end, List<String> bids, List<String> actions, boolean boardIdExists, String tenant) {

        List<ItemLogMap> itemLogMaps = new LinkedList<>();

        BasicDBObject query = new BasicDBObject();

        query.put("eventTime", new BasicDBObject("$gte", start));
        // The upper bound sits inside $and because a second "eventTime" key in the same
        // BasicDBObject would replace the $gte bound. The range is half-open: start is included
        // and end is not.
        query.put("$and", Collections.singletonList(new BasicDBObject("eventTime", new BasicDBObject("$lt", end))));

        if (boardIdExists) {
            query.put("sessionBoard.$id", new BasicDBObject("$in", KendisUtils.getListAsObjectIds(bids)));
        }

        if (PropertyValidator.isValid(actions)) {
        	 // The actions are joined into one case-insensitive regex alternation, for example
        	 // "moved|deleted", which matches anywhere in the map _id. Each action is read as a
        	 // regex, not as literal text.
        	 query.put("$or",
        			 Collections.singletonList(
                             new BasicDBObject(
                                 "_id", 
                                 new BasicDBObject(
                                         "$regex", String.join("|", actions)).append("$options", "i")
                                 )
                             )
                         );
        }

        query.put("archive", new BasicDBObject("$ne", true));
        query.put("tenant", tenant);
        BasicDBObject sort = new BasicDBObject("eventTime", -1);

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemLogMap.class));

        List<ObjectId> itemLogIds = new LinkedList<>();

        // Results are sorted newest first, and queryActivity depends on that order: the first log
        // it sees for an item is taken as that item's latest activity, and older logs are only
        // used to skip or undo counts.
        try (DBCursor cursor1 = collection.find(query).sort(sort)) {
            while (cursor1.hasNext()) {
                BasicDBObject obj = (BasicDBObject) cursor1.next();
                if (PropertyValidator.isValid(obj.get("itemLog"))) {
                    DBRef itemLogRef = (DBRef) obj.get("itemLog");
                    // This requires the DBRef id to be a valid ObjectId hex string. Otherwise the
                    // exception ends the loop, and only the maps read so far are returned.
                    itemLogIds.add(new ObjectId(itemLogRef.getId().toString()));
                    ItemLogMap itemLogMap = new ItemLogMap();
                    ItemLog itemLog = new ItemLog(itemLogRef.getId().toString());
                    itemLogMap.setItemLog(itemLog);
                    itemLogMaps.add(itemLogMap);
                }
            }
        } catch (Exception e) {
            // Read errors are logged and not rethrown, so a partial or empty list still goes on to
            // the item-log lookup.
            LOGGER.error(StringUtils.getTraceString(e));
        }

        // This requires archive to be explicitly false. The first query used $ne true, which also
        // matches maps that have no archive field, so a map can point to a log that is not loaded
        // here.
        BasicDBObject matchQuery = new BasicDBObject(
            "$match",
            new BasicDBObject()
                .append("_id", new BasicDBObject("$in", itemLogIds))
                .append("tenant", tenant)
                .append("archive", false)
        );

        Map<String, ItemLog> itemLogByIdMap = getItemLogsFromIds(matchQuery, null);

        // A map whose log was not returned by the aggregation (other tenant, archive not false, or
        // unknown id) gets a null item log, so callers must handle a null log.
        itemLogMaps.forEach(itemLogMap -> {
            final ItemLog itemLog = itemLogByIdMap.get(itemLogMap.getItemLog().getId());
            itemLogMap.setItemLog(itemLog);
        });

        return itemLogMaps;

    }

    /**
     * Returns item logs keyed by id, built from the $match stage, a fixed projection and an
     * optional sort stage. Exceptions from the aggregation are not caught here. The result is a
     * HashMap, so any sort stage does not affect the map's order.
     */
    private Map<String, ItemLog> getItemLogsFromIds(BasicDBObject matchQuery, BasicDBObject sortStage) {

        Map<String, ItemLog> itemLogs = new HashMap<>();

        DBObject projection = new BasicDBObject(
            "$project", 
            new BasicDBObject()
                .append("_id", 1)
                .append("itemId", 1)
                .append("changes", 1)
                .append("detail", 1)
                .append("eventType", 1)
                .append("eventTime", 1)
        );

        List<DBObject> pipeline = new ArrayList<DBObject>(Arrays.asList(matchQuery, projection));

        if (PropertyValidator.isValid(sortStage)) pipeline.add(sortStage);


        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(ItemLog.class));

        // allowDiskUse lets large aggregations spill to disk instead of failing on the server
        // memory limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        try (Cursor cursor = collection.aggregate(pipeline, ao)) {
            while (cursor.hasNext()) {
                BasicDBObject obj = (BasicDBObject) cursor.next();
                String id = DBUtils.getIdFromDBObject(obj, "_id");
                ItemLog itemLog = new ItemLog(id);
                itemLog.setItemId(obj.getString("itemId"));
                itemLog.setEventType(obj.getString("eventType"));
                itemLog.setEventTime(obj.getDate("eventTime"));
                itemLog.setChanges(obj.getString("changes"));
                if (PropertyValidator.isValid(obj.get("detail"))) itemLog.setDetail(obj.get("detail"));
                // A duplicate id replaces the earlier entry.
                itemLogs.put(itemLog.getId(), itemLog);
            }
        }

        return itemLogs;
    }


    /*

    Analyze item logs: status changes, team/container and scope changes, story points and dependencies

     */
    private HashMap<String, Object> queryActivity(String syncId, HashMap<String, String> param, String name1, String name2, HashMap<String, Status> mappedStatus, List<String> bids, String trackingBid) throws Exception{

        // Milliseconds in one day.
        long oneDay = 86400000;

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        Date start = sdf.parse(param.get(name1));
        Date end = sdf.parse(param.get(name2));
        // Both dates parse to midnight. Adding 86,400,000 ms moves end to the following midnight,
        // so the whole end day falls inside the $lt bound. A missing or unparsable date makes
        // parse throw, and the method throws with it.
        end = new Date(end.getTime() + oneDay);

        List<ItemLogMap> logs = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Map<String, Object> teams = new HashMap<>();

        Gson gsonExclusive = new Gson(); 
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

        Map<String, Object> byStatus = new HashMap<>();
        Map<String, Object> bySPT = new HashMap<>();
        bySPT.put("indices", new ArrayList<>());
        bySPT.put("sum", 0d);

        Map<String, Object> byTC = new HashMap<>();
        byTC.put("indices", new ArrayList<>());
        byTC.put("indicesTeamChanged", new ArrayList<>());
        byTC.put("indicesContainerChanged", new ArrayList<>());

        Map<String, Object> byScope = new HashMap<>();
        byScope.put("indices", new ArrayList<>());

        Map<String, Object> byDep = new HashMap<>();
        byDep.put("indicesDep_Open", new ArrayList<>());
        byDep.put("indicesAddedDep_Open", new ArrayList<>());
        byDep.put("indicesDep_Resolved", new ArrayList<>());
        byDep.put("indicesAddedDep_Resolved", new ArrayList<>());

        // Keys are a UniquePrefix name plus the item id, so each category counts at most one log
        // per item. originItemId is used in place of id when present, so copies of an item share a
        // key. Most values are "1". Values written as "<id>_<logId>" can later be undone by an
        // older log.
        Map<String, String> itemLatestActivity = new HashMap<>();

        HashMap<String, Object> response = new HashMap<>();
        response.put("status", byStatus);
        response.put("teams", teams);
        response.put("TC", byTC);
        response.put("SPT", bySPT);
        response.put("scope", byScope);
        response.put("DEP", byDep);

        boolean tab1 = false, tab2 = false, tab3 = false;
        // With "emptyLogs" set, no query runs and all tabs stay off, so the response keeps its
        // empty structure.
        if (!param.containsKey("emptyLogs")) {

            logs = buildLogsQuery(param, name1, name2, bids, start, end);
            tab1 = Boolean.parseBoolean(param.get("tab1"));
            tab2 = Boolean.parseBoolean(param.get("tab2"));
            tab3 = Boolean.parseBoolean(param.get("tab3"));
        }

        String logId = null;

        for (ItemLogMap itemLogMap: logs) {

            ItemLog itemLog = itemLogMap.getItemLog();

            if (!PropertyValidator.isValid(itemLog)) continue;

            ids.add(itemLog.getItemId());

            Map<String, Object> changes = gsonExclusive.fromJson(itemLog.getChanges(), mapType);
            logId = itemLog.getId();

            if (itemLog.getDetail() != null) {

                Map<String, Object> item = (Map<String, Object>) itemLog.getDetail();
                String itemId = (String) item.get("id");
                String originItemId = (String) item.get("originItemId");
                if (originItemId != null) itemId = originItemId; //use originItemId for all uniques
                String itemType = (String) item.get("type");
                Double itemStoryPoints = (Double) item.get("storyPoints");
                List<Map<String, Object>> itemLinks = (List<Map<String, Object>>) item.get("itemLinks");
                List<Map<String, Object>> itemTcList = (List<Map<String, Object>>) item.get("teamContainers");
                Object status = item.get("status");

                String uniqueByStatus = ItemLog.UniquePrefix.byStatus.name() + itemId;
                String uniqueByTC = ItemLog.UniquePrefix.byTC.name() + itemId;
                String uniqueByT = ItemLog.UniquePrefix.byT.name() + itemId;
                String uniqueByC = ItemLog.UniquePrefix.byC.name() + itemId;
                String uniqueByPlan = ItemLog.UniquePrefix.byPlan.name() + itemId;
                String uniqueByPoints = ItemLog.UniquePrefix.byPoints.name() + itemId;
                String uniqueByLinks = ItemLog.UniquePrefix.byLinks.name(); //no need for uniqueness in links

                String _event = itemLog.getEventType();

                // A delete that archives the item closes every per-item category at once, so older
                // logs of that item add nothing. Link keys are not item keys and are left open.
                if (_event.equals(EnumActivityType.DELETED.getCode()) && Boolean.TRUE.equals(changes.get(ItemLog.Changes.archive.name()))) {
                    itemLatestActivity.put(uniqueByStatus, "1");
                    itemLatestActivity.put(uniqueByTC, "1");
                    itemLatestActivity.put(uniqueByT, "1");
                    itemLatestActivity.put(uniqueByC, "1");
                    itemLatestActivity.put(uniqueByPlan, "1");
                    itemLatestActivity.put(uniqueByPoints, "1");
                }


                if (tab1) {
                    //Status change events
                    if (itemLatestActivity.get(uniqueByStatus) == null && changes.get(ItemLog.Changes.status.name()) != null && status != null && status instanceof Map) {
                        // The status key joins the status category and the item type, for example
                        // "Done_Feature".
                        countChangesByTeams(String.valueOf(logId), itemTcList, ((Map) status).get("category") + "_" + itemType, uniqueByStatus, itemLatestActivity, teams, byStatus);
                    }
                }


                if (tab2) {

                    //fetch sessionBoardState
                    Map<String, Object> state = (Map<String, Object>) item.get("sessionBoardState");
                    boolean isTracking = false;
                    boolean extraLog = false;


                    //check tc activities
                    try {
                        // The (int) cast fails when sequence is stored as another number type. The
                        // exception is logged, and isTracking stays false for that log.
                        if (PropertyValidator.isValid(state) && PropertyValidator.isValid(state.get("sequence")) && (int) state.get("sequence") > 1) {
                            isTracking = true;
                        } else if (state == null) {
                            isTracking = trackingBid != null; //no session board state: track everything when a tracking board is given
                        }
                    } catch (Exception exx) {
                        LOGGER.error("item id.... " + (item != null ? item.get("_id") : "item is null") + "\n" + "....exp ...." + StringUtils.getTraceString(exx));
                    }

                    //Scope by teams and releases
                    if (itemLatestActivity.get(uniqueByPlan) == null && changes.get(ItemLog.Changes.teamContainers.name()) != null
                            && PropertyValidator.isValid(itemTcList) && isTracking && (changes.get(ItemLog.Changes.teamChanged.name()) != null
                            || Item.Type.Feature.name().equals(itemType))) {
                        countChangesByTeams(String.valueOf(logId), itemTcList, "scope_" + itemType, uniqueByPlan, itemLatestActivity, teams, byTC);
                    }

                    //Scope by features
                    if (isTracking) {

                        // The team container counts as removed on a plain delete (not an archive)
                        // or on a bulk event whose phoenixSequence change is false. Other
                        // container checks are skipped for that log.
                        boolean tcRemoved = false;
                        if (_event.equals(EnumActivityType.DELETED.getCode()) && !Boolean.TRUE.equals(changes.get(ItemLog.Changes.archive.name()))) {
                            tcRemoved = true;
                        } else if (_event.equals(EnumActivityType.BULK.getCode()) && Boolean.FALSE.equals(changes.get(ItemLog.Changes.phoenixSequence.name()))) {
                            tcRemoved = true;
                        }

                        //if team container removed, then dont check other changes in tc
                        if (tcRemoved) {
                            // For user stories, a removal counts once as a team change and once as
                            // a container change.
                            if (Item.Type.UserStory.name().equals(itemType)) {
                                if (itemLatestActivity.get(uniqueByT) == null) {
                                    ((List<String>) byTC.get("indicesTeamChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByT, "1");
                                }
                                if (itemLatestActivity.get(uniqueByC) == null) {
                                    ((List<String>) byTC.get("indicesContainerChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByC, "1");
                                }
                            } else if (itemLatestActivity.get(uniqueByTC) == null && (tcRemoved || (changes.get(ItemLog.Changes.phoenixSequence.name()) != null && item.get(ItemLog.Changes.phoenixSequence.name()) != null))) {
                                ((List<String>) byScope.get("indices")).add(logId);
                                // This stores the phoenix id with the logId so an older log can
                                // undo this count.
                                itemLatestActivity.put(uniqueByTC, getPhoenixId(item) + "_" + logId);
                            }
                        } else {

                            if (changes.get(ItemLog.Changes.phoenixSequence.name()) != null && item.get(ItemLog.Changes.phoenixSequence.name()) != null) {

                                if (itemLatestActivity.get(uniqueByTC) == null) {
                                    ((List<String>) byScope.get("indices")).add(logId);
                                    itemLatestActivity.put(uniqueByTC, getPhoenixId(item) + "_" + logId);
                                } else {
                                    extraLog = true;
                                }
                            }

                            //by TC

                            if ((itemLatestActivity.get(uniqueByT) == null || itemLatestActivity.get(uniqueByC) == null) &&
                                    (PropertyValidator.isValid(itemTcList) || _event.equals(EnumActivityType.BULK.getCode()))
                                    && (changes.get(ItemLog.Changes.containerChanged.name()) != null || changes.get(ItemLog.Changes.teamChanged.name()) != null)) {

                                ((List<String>) byTC.get("indices")).add(logId);

                                if (itemLatestActivity.get(uniqueByT) == null && changes.get(ItemLog.Changes.teamChanged.name()) != null) {
                                    ((List<String>) byTC.get("indicesTeamChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByT, "1");

                                    // The first team container's team id overwrites the "1" so the
                                    // change can be undone. Without one, the "1" stays and cannot
                                    // be undone.
                                    if (itemTcList.size() > 0 && itemTcList.get(0) != null && itemTcList.get(0).get("team") != null)
                                        itemLatestActivity.put(uniqueByT, getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("team")) + "_" + logId);
                                }

                                if (itemLatestActivity.get(uniqueByC) == null && changes.get(ItemLog.Changes.containerChanged.name()) != null) {
                                    ((List<String>) byTC.get("indicesContainerChanged")).add(logId);
                                    itemLatestActivity.put(uniqueByC, "1");

                                    if (itemTcList.size() > 0 && itemTcList.get(0) != null && itemTcList.get(0).get("container") != null)
                                        itemLatestActivity.put(uniqueByC, getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("container")) + "_" + logId);
                                }

                                // This stores a bare logId with no "_", so the undo step below
                                // never removes it.
                                itemLatestActivity.put(uniqueByTC, logId + "");
                            }
                        }

                        //By Story Point total
                        if (Item.Type.UserStory.name().equals(itemType) && itemLatestActivity.get(uniqueByPoints) == null && !EnumActivityType.CREATED.getCode().equals(_event) && changes.get(ItemLog.Changes.storyPoints.name()) != null) {
                            // The sum takes the story's current points from the detail, not a
                            // difference, and only from its newest qualifying log. If the newest
                            // log shows 5 points and an older one shows 3, this adds 5. Null
                            // points add 0.
                            bySPT.put("sum", (itemStoryPoints == null ? 0d : itemStoryPoints) + (Double) bySPT.get("sum"));
                            ((List<String>) bySPT.get("indices")).add(logId);
                            itemLatestActivity.put(uniqueByPoints, "1");
                        }

                    } else if (state != null) { //sequence not above 1

                        // This handles logs whose sequence is not above 1. For sequences 1, 1, 1
                        // of one item, newest first: the first log sets "<itemId>old" and runs the
                        // undo check; the second sets "<itemId>1" without a check; the third finds
                        // "<itemId>1" and runs the check again.
                        String oldStateLog = itemId + "" + state.get("sequence");

                        if (itemLatestActivity.containsKey(oldStateLog)) {
                            extraLog = true;
                        } else if (!itemLatestActivity.containsKey(itemId + "old")) {
                            extraLog = true;
                            oldStateLog = itemId + "old";
                        }

                        itemLatestActivity.put(oldStateLog, "1");
                    }

                    //Remove extra logs from the list
                    if (extraLog) {

                        String[] seq_index = null;
                        List<String> parsed = null;

                        //byTC
                        if (itemLatestActivity.containsKey(uniqueByTC)) {
                            // The value has the form "<phoenixId>_<logId>". If an older log shows
                            // the same phoenix container, the newer change nets out over the
                            // range: that logId is removed from the scope indices and the key is
                            // cleared, so a still older log can be counted again. A plain "1" or a
                            // bare logId has no "_" and is never undone.
                            seq_index = itemLatestActivity.get(uniqueByTC).split("_");
                            parsed = (List<String>) byScope.get("indices");
                            if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && getPhoenixId(item).equals(seq_index[0])) {
                                parsed.remove(seq_index[1]);
                                itemLatestActivity.remove(uniqueByTC);
                            }
                        }

                        if (Item.Type.UserStory.name().equals(itemType)) {

                            //byT
                            if (itemLatestActivity.containsKey(uniqueByT)) {
                                seq_index = itemLatestActivity.get(uniqueByT).split("_");
                                parsed = (List<String>) byTC.get("indicesTeamChanged");
                                if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && itemTcList != null && itemTcList.size() > 0 && getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("team")).equals(seq_index[0])) {
                                    parsed.remove(seq_index[1]);
                                    itemLatestActivity.remove(uniqueByT);
                                }
                            }

                            //byC
                            if (itemLatestActivity.containsKey(uniqueByC)) {
                                seq_index = itemLatestActivity.get(uniqueByC).split("_");
                                parsed = (List<String>) byTC.get("indicesContainerChanged");
                                if (parsed != null && parsed.size() > 0 && seq_index.length > 1 && itemTcList != null && itemTcList.size() > 0 && getObjectIdInTC((Map<String, Object>) itemTcList.get(0).get("container")).equals(seq_index[0])) {
                                    parsed.remove(seq_index[1]);
                                    itemLatestActivity.remove(uniqueByC);
                                }
                            }
                        }
                    }
                }

                if (tab3) {
                    //dependent items row
                    // to handle itemlinks efficiently, take care of latest activities
                    if (changes.get(ItemLog.Changes.itemLinks.name()) != null && itemLinks != null && itemLinks.size() > 0) {
                        for (int i = 0; i < itemLinks.size(); i++) {
                            Map<String, Object> link = itemLinks.get(i);
                            if (link != null) {

                                String originLinkId = (String) link.get("originItemId");
                                if (!PropertyValidator.isValid(originLinkId)) originLinkId = (String) link.get("id");
                                String uniquKey = uniqueByLinks + originLinkId;
                                //derive link status from the workflow status category
                                if (link.containsKey("wfStatus")) {
                                    Map<String, String> map = (Map<String, String>) link.get("wfStatus");
                                    link.put("status", "Done".equals(map.get("category")) ? "Resolved" : "Open");
                                }
                                // This must yield "Dep_Open" or "Dep_Resolved" to match the byDep
                                // list names "indices" + key and "indicesAdded" + key.
                                String graphKey = "Dep_" + link.get("status");
                                String loc;

                                loc = logId + "," + i;


                                //book latest activity in logId,i format
                                if (itemLatestActivity.get(uniquKey) == null && Boolean.TRUE.equals(changes.get(ItemLog.Changes.itemLinks.name()))) {

                                    // Each side is keyed as team id followed by container id. If
                                    // both sides lack team containers, both stay null, so they
                                    // compare equal and only the source is counted.
                                    String src_tid = null, trg_tid = null;

                                    Map<String, Object> linkedItem = (Map<String, Object>) link.get("sourceItem");
                                    if (linkedItem != null) {
                                        List<Map<String, Object>> tc = (List<Map<String, Object>>) linkedItem.get("teamContainers");
                                        if (tc != null && tc.size() > 0) {
                                            src_tid = (String) ((Map<String, Object>) tc.get(0).get("team")).get("id");
                                            src_tid = src_tid + (String) ((Map<String, Object>) tc.get(0).get("container")).get("id");
                                        }

                                        countChangesByTeams(loc, tc, graphKey, uniquKey, itemLatestActivity, teams, byDep);
                                    }

                                    linkedItem = (Map<String, Object>) link.get("targetItem");
                                    if (linkedItem != null) {
                                        List<Map<String, Object>> tc = (List<Map<String, Object>>) linkedItem.get("teamContainers");
                                        if (tc != null && tc.size() > 0) {
                                            trg_tid = (String) ((Map<String, Object>) tc.get(0).get("team")).get("id");
                                            trg_tid = trg_tid + (String) ((Map<String, Object>) tc.get(0).get("container")).get("id");
                                        }
                                        //count the target only when it sits in another team/container than the source
                                        if (!Objects.equals(src_tid, trg_tid)) {
                                            countChangesByTeams(loc, tc, graphKey, uniquKey, itemLatestActivity, teams, byDep);
                                        }
                                    }

                                    Long createdOn = (Long) link.get("createdOn");
                                    // createdOn is epoch milliseconds, and both ends are
                                    // inclusive. end has already been moved to the midnight after
                                    // the end day.
                                    if (createdOn != null && createdOn >= start.getTime() && createdOn <= end.getTime()) {
                                        ((List<String>) byDep.get("indicesAdded" + graphKey)).add(loc);
                                    }

                                    ((List<String>) byDep.get("indices" + graphKey)).add(loc);
                                }

                                // The link is marked even when the itemLinks change is not exactly
                                // TRUE. A newer log that lists the link therefore stops older logs
                                // from counting it.
                                itemLatestActivity.put(uniquKey, "1"); //track only links, not the team containers in them
                            }
                        }
                    }
                }

            }
        }

        return response;
    }

    //returns the phoenix container id, or an empty string when there is no phoenix team container
    private String getPhoenixId(Map<String, Object> item) {

        // Prefers originItemId so copies of a container compare equal, the same way item ids do.
        Map<String, Object> object = (Map<String, Object>) item.get("phoenixTC");

        if (object != null) {
            object = (Map<String, Object>) object.get("container");
            if (object.containsKey("originItemId")) {
                return (String) object.get("originItemId");
            } else {
                return (String) object.get("id");
            }
        }

        return "";
    }

    /**
     * Prefers originItemId over id and returns an empty string for null, as getPhoenixId does.
     */
    private String getObjectIdInTC(Map<String, Object> object) {

        if (object != null) {
            if (object.containsKey("originItemId")) {
                return (String) object.get("originItemId");
            } else {
                return (String) object.get("id");
            }
        }
        return "";
    }


}
