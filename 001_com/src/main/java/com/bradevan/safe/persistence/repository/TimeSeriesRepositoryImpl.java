package com.bradevan.safe.persistence.repository;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

    private final static Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);
    private final DecimalFormat df = new DecimalFormat("#.#");
    private final MongoTemplate mongoTemplate;
    private final StatusRepository statusRepository;
    private final BaseItemRepository baseItemRepository;
    private final TeamRepository teamRepository;
    private final RoadmapSectionRepository roadmapSectionRepository;
    private final BoardRepository boardRepository;
    private final RTItemFetchService itemFetchService;
    private final ObjectiveCustomViewRepository objectiveCustomViewRepository;
    TimeSeriesUtils timeSeriesUtils;

    @Autowired
    public TimeSeriesRepositoryImpl(MongoTemplate mongoTemplate, StatusRepository statusRepository,
                                    BaseItemRepository baseItemRepository, TeamRepository teamRepository,
                                    ObjectiveCustomViewRepository objectiveCustomViewRepository,
                                    RoadmapSectionRepository roadmapSectionRepository,
                                    BoardRepository boardRepository, RTItemFetchService itemFetchService) {
        this.mongoTemplate = mongoTemplate;
        this.statusRepository = statusRepository;
        this.baseItemRepository = baseItemRepository;
        this.teamRepository = teamRepository;
        this.roadmapSectionRepository = roadmapSectionRepository;
        this.boardRepository = boardRepository;
        this.itemFetchService = itemFetchService;
        this.objectiveCustomViewRepository = objectiveCustomViewRepository;
    }

    /**
     * Returns, per item, every time it entered the start status and every time it entered the end
     * status within [startDate, endDate) for the tenant.
     */
    @Override
    public List<TimeSeriesDTO> getStartAndEndStatusTimesInRange(Date startDate, Date endDate, String tenant, String startStatusId, String endStatusId) throws Exception {
        Date start = new Date();

        BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("meta.tenant", tenant)
                .append("eventTime", new BasicDBObject("$gte", startDate)
                        .append("$lt", endDate))
                .append("changes.status.id", new BasicDBObject("$in", Arrays.asList(startStatusId, endStatusId))));

        // $min over a single value returns that value, so startStatusTime is this event's
        // eventTime only when its status is the start status, and null otherwise; endStatusTime
        // works the same way. This runs per event, not per item.
        BasicDBObject addFieldsStage = new BasicDBObject("$addFields",
                new BasicDBObject("startStatusTime",
                        new BasicDBObject("$min",
                                new BasicDBObject("$cond", Arrays.asList(
                                        new BasicDBObject("$eq", Arrays.asList("$changes.status.id", startStatusId)),
                                        "$eventTime",
                                        null))))
                        .append("endStatusTime",
                                new BasicDBObject("$min",
                                        new BasicDBObject("$cond", Arrays.asList(
                                                new BasicDBObject("$eq", Arrays.asList("$changes.status.id", endStatusId)),
                                                "$eventTime",
                                                null)))));

        BasicDBObject startStatusProject = new BasicDBObject()
                .append("_id", "$changes.status.id")
                .append("itemId", "$itemId")
                .append("startStatusTime", 1);

        BasicDBObject endStatusProject = new BasicDBObject()
                .append("_id", "$changes.status.id")
                .append("itemId", "$itemId")
                .append("endStatusTime", 1);

        List<BasicDBObject> startStatus = Arrays.asList(
                new BasicDBObject("$match", new BasicDBObject("changes.status.id", startStatusId)),
                new BasicDBObject("$project", startStatusProject)
        );

        List<BasicDBObject> endStatus = Arrays.asList(
                new BasicDBObject("$match", new BasicDBObject("changes.status.id", endStatusId)),
                new BasicDBObject("$project", endStatusProject)
        );

        // Each facet keeps only the events of one status and projects only its own time field. If
        // startStatusId equals endStatusId, every event goes into both facets, so each item gets
        // both times. $facet emits one document holding every matched event, so it is bound by the
        // BSON document size limit.
        BasicDBObject facetStage = new BasicDBObject("$facet",
                new BasicDBObject("startStatus", startStatus)
                        .append("endStatus", endStatus));

        BasicDBObject combined = new BasicDBObject("$project",
                new BasicDBObject("combined", new BasicDBObject("$concatArrays", Arrays.asList("$startStatus", "$endStatus"))));

        // When no event matches, both facet arrays are empty and unwinding the empty combined
        // array yields no documents, so the method returns an empty list.
        BasicDBObject unwindCombined = new BasicDBObject("$unwind", "$combined");

        BasicDBObject replaceRoot = new BasicDBObject("$replaceRoot", new BasicDBObject("newRoot", "$combined"));

        BasicDBObject groupPush = new BasicDBObject("$push", new BasicDBObject()
                .append("startStatusTime", "$startStatusTime")
                .append("endStatusTime", "$endStatusTime"));

        // Each pushed entry carries only the time field its facet projected; the other field is
        // missing. Reading it below gives null, which the validity checks skip.
        BasicDBObject groupStage = new BasicDBObject("$group",
                new BasicDBObject()
                        .append("_id", "$itemId")
                        .append("events", groupPush));

        List<DBObject> pipeline = Arrays.asList(
                matchStage,
                addFieldsStage,
                facetStage,
                combined,
                unwindCombined,
                replaceRoot,
                groupStage
        );

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TimeSeriesLog.class));
        Cursor dbCursor;
        // allowDiskUse lets $group, $sort and $facet spill to disk instead of failing when they
        // exceed the server's in-memory limit.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        dbCursor = collection.aggregate(pipeline, ao);
        List<TimeSeriesDTO> itemData = new ArrayList<>();

        while (dbCursor.hasNext()) {
            DBObject o = dbCursor.next();
            TimeSeriesDTO result = new TimeSeriesDTO();
            result.setItemId((String) o.get("_id"));
            if (PropertyValidator.isValid(o.get("events"))) {
                // Map the list of events (each event is a map with startStatusTime and endStatusTime)
                List<Map<String, Object>> events = (List<Map<String, Object>>) o.get("events");
                List<Date> startStatusTime = new ArrayList<>();
                List<Date> endStatusTime = new ArrayList<>();

                for (Map<String, Object> event : events) {
                    Date startDateTime = (Date) event.get("startStatusTime");
                    Date endDateTime = (Date) event.get("endStatusTime");

                    // Add to lists if not null
                    if (PropertyValidator.isValid(startDateTime)) {
                        startStatusTime.add(startDateTime);
                    }
                    if (PropertyValidator.isValid(endDateTime)) {
                        endStatusTime.add(endDateTime);
                    }
                }

                result.setStartStatusTime(startStatusTime);
                result.setEndStatusTime(endStatusTime);
            }

            itemData.add(result);
        }
        Date end = new Date();
        LOGGER.info("==================================================");
        // Elapsed wall-clock time in milliseconds.
        LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
        LOGGER.info("==================================================");
        return itemData;
    }

    /**
     * Returns a map keyed by day ("%Y-%m-%d") whose value maps each status id to the items whose
     * latest status on that day was that status.
     */
    @Override
    public Map<String, Object> getItemsForTheGivingDurition(Date startDate, Date endDate, String sessionBoardIds, String tenant, TimeSeriesDTO.Interval interval, List<String> dataIds, Optional<ArrayList<String>> optionalTeamId, Optional<ArrayList<String>> optionalSprintId) {
        BasicDBObject matchQuery = new BasicDBObject();

        // Create a query to match date range and statuses
        StringBuilder combinedData = new StringBuilder();
        // Joining on commas and splitting again means an id that contains a comma becomes several
        // ids in the $in list.
        for (int i = 0; i < dataIds.size(); i++) {
            if (i == 0) {
                // First element, no leading comma
                combinedData.append(dataIds.get(i));
            } else {
                // Append comma and the element
                combinedData.append(",").append(dataIds.get(i));
            }
        }
        // Convert StringBuilder to a string and split it into a List
        String res = combinedData.toString();

        // Convert the string into a List
        List<String> list = Arrays.asList(res.split(","));
        // The range is half-open: events at exactly endDate are excluded.
        matchQuery.append("eventTime", new BasicDBObject("$gte", startDate)
                        .append("$lt", endDate))
                .append("changes.status.id", new BasicDBObject("$in", list))
                .append("meta.sessionBoardId", sessionBoardIds)
                .append("meta.tenant", tenant);

        // Add teamContainers condition if teamIds are present
        if (optionalTeamId.isPresent()) {
            BasicDBObject teamCondition = new BasicDBObject("$elemMatch", new BasicDBObject("team.id", new BasicDBObject("$in", optionalTeamId.get())));
            matchQuery.append("teamContainers", teamCondition);
        }

        // Add teamContainers condition if sprintIds are present
        if (optionalSprintId.isPresent()) {
            BasicDBObject containerCondition = new BasicDBObject("$elemMatch", new BasicDBObject("container.id", new BasicDBObject("$in", optionalSprintId.get())));
            matchQuery.append("teamContainers", containerCondition);
        }

        BasicDBObject matchStage = new BasicDBObject("$match", matchQuery);

        // Sort by eventTime to get the latest statuses first
        BasicDBObject sortByEventTimeDesc = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));

        // Group by itemId and date, capturing the latest status for each item per day
        BasicDBObject groupByLatestState = new BasicDBObject("$group", new BasicDBObject()
                .append("_id", new BasicDBObject("date", new BasicDBObject("$dateToString", new BasicDBObject("format", "%Y-%m-%d").append("date", "$eventTime")))
                        .append("itemId", "$itemId"))
                .append("latestStatusId", new BasicDBObject("$first", "$changes.status.id"))
        );

        // Group by date and statusId, collecting all item IDs for each status per date
        BasicDBObject groupByDateAndStatus = new BasicDBObject("$group", new BasicDBObject()
                .append("_id", new BasicDBObject("date", "$_id.date").append("statusId", "$latestStatusId"))
                .append("itemIds", new BasicDBObject("$push", "$_id.itemId"))
        );

        // Group by date, creating an array of objects where each object contains statusId and itemIds
        BasicDBObject groupByDate = new BasicDBObject("$group", new BasicDBObject()
                .append("_id", "$_id.date")
                .append("statusItems", new BasicDBObject("$push", new BasicDBObject().append("k", "$_id.statusId").append("v", "$itemIds")))
        );

        // Project the final output format with date as the key and a map of statusId to item IDs
        BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
                .append("_id", 0)
                .append("date", "$_id")
                .append("data", new BasicDBObject("$arrayToObject", "$statusItems"))
        );

        // Order matters: the descending sort must come before the first $group so that $first
        // picks each item's latest status of the day. $dateToString formats in UTC, so days are
        // UTC days, and an event late in the evening in a zone west of UTC can fall under the next
        // day's key. Each (date, status) pair is unique after the second $group, so $arrayToObject
        // never sees a duplicate key.
        List<BasicDBObject> pipeline = Arrays.asList(matchStage, sortByEventTimeDesc, groupByLatestState, groupByDateAndStatus, groupByDate, projectStage);

        // Execute the aggregation
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TimeSeriesLog.class));
        Cursor dbCursor;
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        dbCursor = collection.aggregate(pipeline, ao);

        // Output format: { "date": {"statusId1": [itemId1, itemId2], "statusId2": [itemId3]} }
        Map<String, Object> itemData = new HashMap<>();
        while (dbCursor.hasNext()) {
            DBObject result = dbCursor.next();
            // The value is the driver's document for the status map, not a java.util.Map copy.
            itemData.put(String.valueOf(result.get("date")), result.get("data"));
        }

        return itemData;
    }

    /**
     * Returns, for each distinct value of the field named by type, the number of matching events
     * per interval bucket.
     */
    @Override
    public List<TimeSeriesDTO> getItemCountForIdsInRange(Date startDate, Date endDate, String tenant, TimeSeriesDTO.ChartType type, TimeSeriesDTO.Interval interval, List<String> dataIds) throws Exception {
        Date start = new Date();

        // type.getValue() is used as a field path here and prefixed with "$" below, so it must be
        // a plain (possibly dotted) field name without a leading "$".
        BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("meta.tenant", tenant)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lt", endDate))
                .append(type.getValue(), new BasicDBObject("$in", dataIds)));

        // interval.getValue() is passed as a $dateToString format, so it decides the bucket size.
        // For example, "%Y-%m" counts per month and "%Y-%m-%d" counts per day, both in UTC.
        BasicDBObject durationInterval = new BasicDBObject("$dateToString", new BasicDBObject().append("format", interval.getValue()).append("date", "$eventTime"));

        BasicDBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
                .append("durationInterval", durationInterval)
                .append("typeId", "$" + type.getValue()));


        // The first group counts events per (typeId, bucket). The second gathers those counts into
        // one list per typeId. For example, three events in 2 buckets for one id give [{bucket A,
        // 2}, {bucket B, 1}].
        BasicDBObject groupStage1 = new BasicDBObject("$group", new BasicDBObject("_id", new BasicDBObject()
                .append("typeId", "$typeId")
                .append("durationInterval", "$durationInterval"))
                .append("count", new BasicDBObject("$sum", 1)));

        BasicDBObject groupStage2 = new BasicDBObject("$group", new BasicDBObject("_id", "$_id.typeId")
                .append("itemCountForDuration", new BasicDBObject("$push",
                        new BasicDBObject().append("durationInterval", "$_id.durationInterval")
                                .append("count", "$count"))));

        List<DBObject> pipeline = Arrays.asList(matchStage, projectStage, groupStage1, groupStage2);

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TimeSeriesLog.class));
        Cursor dbCursor;
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        dbCursor = collection.aggregate(pipeline, ao);
        List<TimeSeriesDTO> itemData = new ArrayList<>();

        while (dbCursor.hasNext()) {
            DBObject o = dbCursor.next();
            TimeSeriesDTO result = new TimeSeriesDTO();
            result.setId((String) o.get("_id"));
            BasicDBList itemCountForDuration = (BasicDBList) o.get("itemCountForDuration");
            if (PropertyValidator.isValid(itemCountForDuration)) {
                Map<String, Integer> durationCount = new HashMap<>();
                for (Object object : itemCountForDuration) {
                    DBObject dbObject = (DBObject) object;
                    // $sum of 1 comes back as a 32-bit integer while the count fits in an int,
                    // which this cast relies on.
                    durationCount.put((String) dbObject.get("durationInterval"), (Integer) dbObject.get("count"));
                }
                result.setItemCountForDuration(durationCount);
            }

            itemData.add(result);
        }

        Date end = new Date();
        LOGGER.info("==================================================");
        LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
        LOGGER.info("==================================================");
        return itemData;
    }

    /**
     * Returns, per item id, a map from status id to the time of an event for that status within
     * the range.
     */
    @Override
    public Map<String, TimeSeriesDTO> getStatusIdAndEventTimeForEachItem(Date startDate, Date endDate, String tenant, List<String> itemIds, List<String> statusIds) {
        Date start = new Date();

        // $match stage
        BasicDBObject matchStage = new BasicDBObject("$match", new BasicDBObject("meta.tenant", tenant)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lt", endDate))
                .append("itemId", new BasicDBObject("$in", itemIds))
                .append("changes.status.id", new BasicDBObject("$in", statusIds)));

        // $group stage
        BasicDBObject groupStage = new BasicDBObject("$group", new BasicDBObject()
                .append("_id", "$itemId")
                .append("statuses", new BasicDBObject("$push", new BasicDBObject()
                        .append("statusId", "$changes.status.id")
                        .append("eventTime", "$eventTime"))));

        // Combine stages into a pipeline
        List<DBObject> pipeline = Arrays.asList(matchStage, groupStage);

        // Execute the aggregation
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(TimeSeriesLog.class));
        Cursor dbCursor;
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(true).build();

        dbCursor = collection.aggregate(pipeline, ao);
        Map<String, TimeSeriesDTO> itemData = new HashMap<>();

        while (dbCursor.hasNext()) {
            DBObject o = dbCursor.next();
            TimeSeriesDTO result = new TimeSeriesDTO();
            result.setItemId((String) o.get("_id"));

            BasicDBList statuses = (BasicDBList) o.get("statuses");
            Map<String, String> itemStatuses = new HashMap<>();
            if (PropertyValidator.isValid(statuses)) {
                for (Object object : statuses) {
                    DBObject dbObject = (DBObject) object;
                    // Several events for the same status share one key, so a later entry in the
                    // pushed list replaces an earlier one. Without a $sort, the list keeps the
                    // order in which the server passed documents to $group. The time is stored as
                    // Date.toString(), which is formatted in the JVM's default time zone rather
                    // than ISO form.
                    itemStatuses.put((String) dbObject.get("statusId"), dbObject.get("eventTime").toString());
                }
                result.setStatusMap(itemStatuses);
            }

            // Keys are unique because the pipeline already grouped by itemId.
            itemData.put(result.getItemId(), result);
        }

        Date end = new Date();
        LOGGER.info("==================================================");
        LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
        LOGGER.info("==================================================");
        return itemData;
    }

}
