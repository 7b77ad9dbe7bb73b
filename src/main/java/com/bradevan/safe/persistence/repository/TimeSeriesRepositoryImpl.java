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
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import java.util.Calendar;
import com.bradevan.safe.persistence.entity.IssueType;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.AbstractMap;
import com.mongodb.DBCursor;
import com.bradevan.safe.change.stream.model.TeamContainerMirror;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.utils.StringUtils;
import java.util.Comparator;
import java.util.Map.Entry;
import com.bradevan.safe.utils.DBUtils;
import java.util.LinkedHashSet;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Update;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import org.springframework.security.core.context.SecurityContextHolder;
import com.bradevan.safe.api.dto.BacklogGroupItemsInfoDTO;
import com.bradevan.safe.api.dto.RTFetchServiceRequestDTO;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;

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
            matchQuery.append("$and", Collections.singletonList(new BasicDBObject("teamContainers", containerCondition)));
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


    /**
     * Builds a cycle-time distribution for a session board. Each item's days from its earliest
     * starting status to its farthest ending status are grouped into numeric buckets when interval
     * is positive. Otherwise they are counted per exact day value.
     */
    @Override
    public Map<String, Object> getItemsBasedOnStartEndStatus(String sessionBoardIds, String tenant, List<String> startingStatusId, List<String> endingStatusId, String interval, List<Status> statusList, List<String> selectedIssueType, String boardItemsFilter, String radioButtonSelection, Map<String, String> itemTags) {
        Map<Map<String, String>, Set<String>> itemIdswrtInterval = new LinkedHashMap<>();
        Map<String, Long> result = new HashMap<>();
        TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
        List<TimeSeriesLog> startingStatusMatch = new ArrayList<>();
        List<TimeSeriesLog> endingStatusMatch = new ArrayList<>();
        Map<String, List<Date>> releventDates = new LinkedHashMap<>();
        Map<String, List<String>> itemDatesMap = new HashMap<>();
        List<String> searchedItemIds = new ArrayList<>();
        Map<String, List<String>> itemStatusMap = new HashMap<>();
        String endingStatusCategory;
        Query queryForSessionBoard = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
        queryForSessionBoard.fields().include("session");
        queryForSessionBoard.fields().include("teams");
        queryForSessionBoard.fields().include("creationDate");
        SessionBoard sessionBoard = mongoTemplate.findOne(queryForSessionBoard, SessionBoard.class);
        releventDates = timeSeriesUtils.getSprintDates(sessionBoard);
        Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());
        endingStatusCategory=null;
        if(PropertyValidator.isValid(allSprints) && PropertyValidator.isValid(sprintDates)) {

            long secondStartTime = System.currentTimeMillis();
            List<String> allstartingSelectedStatuses = timeSeriesUtils.getStatusListOfaTitle(startingStatusId, statusList);
            List<String> allendingSelectedStatuses = timeSeriesUtils.getStatusListOfaTitle(endingStatusId, statusList);
            if (PropertyValidator.isValid(itemTags)) {
                searchedItemIds.addAll(itemTags.keySet());
            }

            // The search window runs from the board's creation date to the element at index 1 of
            // the last sprint's date list in sprintDates order.
            startingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, allstartingSelectedStatuses, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
            timeSeriesUtils.checkItemExistanceInCollection(startingStatusMatch);

            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Start Status Items Fetching execution lasted (seconds):" + (System.currentTimeMillis() - secondStartTime) / (float) 1000.0);
            long endStartTime = System.currentTimeMillis();

            // radioButtonSelection is dereferenced directly here, so it must be non-null whenever
            // the board has sprints.
            if (radioButtonSelection.equals("statusCategory")) {
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatusCategory(searchedItemIds, allendingSelectedStatuses, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
                timeSeriesUtils.checkItemExistanceInCollection(endingStatusMatch);
            } else {
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, allendingSelectedStatuses, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
                timeSeriesUtils.checkItemExistanceInCollection(endingStatusMatch);
            }
            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: End Status Items Fetching execution lasted (seconds):" + (System.currentTimeMillis() - endStartTime) / (float) 1000.0);
            List<Object> endingStatusIdsList = new ArrayList<>();
            // The ending ids are copied into a List<Object> for the "in" criterion.
            for (String status : endingStatusId) {
                endingStatusIdsList.add(status);
            }
            System.currentTimeMillis();
            Query query = new Query(
                    Criteria.where("id").in(endingStatusIdsList));
            query.fields().include("category");
            // findOne returns a single status even when several ending ids are given. At least one
            // id must match a stored status, or getCategory below fails on null.
            Status endingCategoryStatus = this.mongoTemplate.findOne(query, Status.class);
            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: End Status Category execution lasted (seconds):" + (System.currentTimeMillis() - endStartTime) / (float) 1000.0);
            endingStatusCategory = endingCategoryStatus.getCategory();
            System.currentTimeMillis();
            if (!startingStatusMatch.isEmpty() && !endingStatusMatch.isEmpty()) {
                if (boardItemsFilter.equals("unplanned-items")) {
                    startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(startingStatusMatch, tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(endingStatusMatch, tenant);
                } else if (boardItemsFilter.equals("planned-items")) {
                    startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(startingStatusMatch, tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(endingStatusMatch, tenant);
                }
            }
        }
        if(!startingStatusMatch.isEmpty() && !endingStatusMatch.isEmpty()) {
            if ("unplanned-items".equals(boardItemsFilter)) {
                startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(startingStatusMatch, tenant);
                endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(endingStatusMatch, tenant);
            } else if ("planned-items".equals(boardItemsFilter)) {
                startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(startingStatusMatch, tenant);
                endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(endingStatusMatch, tenant);
            }
        }
        // Step 1: Retrieve earliest starting status and farthest ending status for each item
        Map<String, TimeSeriesLog> earliestStartingStatusMap = timeSeriesUtils.populateEarliestStatusMap(startingStatusMatch, selectedIssueType, sessionBoardIds);
        Map<String, TimeSeriesLog> farthestEndingStatusMap = timeSeriesUtils.populateFarthestStatusMap(endingStatusMatch, selectedIssueType, sessionBoardIds);
        // Matching on "Done" is exact and case-sensitive.
        List<String> doneCategoryStatusesIds = statusList.stream()
                .filter(status -> "Done".equals(status.getCategory()))
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
        List<Map<TimeSeriesLog, TimeSeriesLog>> matchingItemsMap = new ArrayList<>();
        Set<String> itemIds = new HashSet<>();
        Map<String, TimeSeriesLog> latestStatusMap = new HashMap<>();
        if (!itemIds.isEmpty()) {
            Query latestStatusQuery = new Query(Criteria.where("itemId").in(itemIds))
                    .with(new Sort(Sort.Direction.DESC, "eventTime"));
            List<TimeSeriesLog> latestStatusList = Optional.ofNullable(mongoTemplate.find(latestStatusQuery, TimeSeriesLog.class, "itemTimeSeries"))
                    .orElse(Collections.emptyList());
            timeSeriesUtils.checkItemExistanceInCollection(latestStatusList);
            for (TimeSeriesLog log : latestStatusList) {
                latestStatusMap.put(log.getItemId(), log);
            }
        }

        Map<String, Long> itemsDaysMap = new HashMap<>();

        // Each map pairs a starting log (key) with an ending log (value) for one item.
        matchingItemsMap = timeSeriesUtils.populateMatchingItemsMap(doneCategoryStatusesIds, endingStatusId, earliestStartingStatusMap, farthestEndingStatusMap);
        // Takes the item id of the first starting log in each pair. These ids choose which Item
        // documents are loaded.
        if (itemIds.isEmpty()) {
            for (Map<TimeSeriesLog, TimeSeriesLog> map : matchingItemsMap) {
                List<TimeSeriesLog> keys = new ArrayList<>(map.keySet());
                if (!keys.isEmpty()) {
                    itemIds.add(keys.get(0).getItemId());
                }
            }
        }
        // Every collected item id must be a 24-digit hex string, or the ObjectId constructor
        // throws IllegalArgumentException.
        Query itemQuery = new Query(Criteria.where("_id").in(itemIds.stream()
                .map(ObjectId::new)
                .collect(Collectors.toList())));
        itemQuery.fields().include("jiraIssueTypeId").include("tfsItemType")
                .include("jiraFieldByKey.created").include("tfsFieldByKey.CreatedDate")
                .include("createdOn").include("status");
        List<Item> allItems = Optional.ofNullable(mongoTemplate.find(itemQuery, Item.class))
                .orElse(Collections.emptyList());
        // Keyed by the id string so it matches TimeSeriesLog item ids. If an id appears twice, the
        // first item is kept.
        Map<String, Item> itemMap = allItems.stream()
                .collect(Collectors.toMap(item -> item.getId().toString(), item -> item, (existing, replacement) -> existing));

        for (int i = 0; i < matchingItemsMap.size(); i++) {
            for (Map.Entry<TimeSeriesLog, TimeSeriesLog> entry : matchingItemsMap.get(i).entrySet()) {
                // Only pairs whose start is not after their end are measured.
                if (!entry.getKey().getEventTime().after(entry.getValue().getEventTime())) {
                    Item selectedItem = itemMap.get(entry.getKey().getItemId());
                    if(!PropertyValidator.isValid(selectedItem)) {
                        continue;
                    }

                    // Whole days between the stripped start and end times; integer division drops
                    // any remainder, so 36 hours (129,600,000 ms) gives 1.
                    long millisecondsDifference = TimeSeriesUtils.stripTime(entry.getValue().getEventTime()).getTime()
                            - TimeSeriesUtils.stripTime(entry.getKey().getEventTime()).getTime();
                    long daysDifference = millisecondsDifference / (24 * 60 * 60 * 1000);
                    long unstrippedMiliSeconds = entry.getValue().getEventTime().getTime() - entry.getKey().getEventTime().getTime();
                    // Any positive gap shorter than one stripped day still counts as one day, e.g.
                    // 09:00 to 17:00 on the same date gives 1. Only a zero gap stays at 0 and is
                    // skipped below.
                    if (daysDifference < 1 && unstrippedMiliSeconds > 0) {
                        daysDifference = 1;
                    }
                    if (daysDifference > 0) {
                        itemsDaysMap.put("itemId_" + entry.getValue().getItemId() + ":team", daysDifference);
                        List<String> dates = new ArrayList<>();
                        dates.add(entry.getKey().getEventTime().toString());
                        dates.add(entry.getValue().getEventTime().toString());
                        itemDatesMap.put("itemId_" + entry.getKey().getItemId() + ":team", dates);
                        // Keyed by item id alone, so a later pair for the same item replaces the
                        // earlier day count.
                        result.put(entry.getKey().getItemId(), daysDifference);
                    }
                }
            }

        }
        // Keys are ordered only by the number before the first '-'. Two keys with the same leading
        // number count as one entry, and a key that does not start with an integer throws
        // NumberFormatException.
        Map<String, Long> intervals = new TreeMap<>((String o1, String o2) -> {
            String[] parts1 = o1.split("-");
            String[] parts2 = o2.split("-");
            int start1 = Integer.parseInt(parts1[0]);
            int start2 = Integer.parseInt(parts2[0]);
            return Integer.compare(start1, start2);
        });
        if (interval != null) {

            // interval must be a decimal integer, or parseInt throws NumberFormatException.
            int intervalNumber = Integer.parseInt(interval);
            // An empty result gives 0 for both bounds.
            long biggestDifference = (long) result.values().stream().max(Long::compare).orElse(0L);
            long smallestDifference = (long) result.values().stream().min(Long::compare).orElse(0L);
            // The lower bound is the smallest day count minus one interval, floored at 0, so the
            // first bucket can start below the smallest value.
            if (smallestDifference - intervalNumber < 0) {
                smallestDifference = 0;
            } else {
                smallestDifference -= intervalNumber;
            }
            if (intervalNumber > 0 && !result.isEmpty()) {
                // Buckets step by interval + 1, so the inclusive ranges sit next to each other
                // without overlap. With interval 5 and day counts {3, 12}, the lower bound drops
                // to 0 and the loop makes "0-5", "6-11" and "12-17", stopping at 18 because 18 >
                // 17.
                for (int i = (int) smallestDifference; i <= biggestDifference + intervalNumber; i += intervalNumber + 1) {
                    intervals.put(i + "-" + (i + intervalNumber), 0L);
                }
                for (Map.Entry<String, Long> entry : intervals.entrySet()) {
                    String[] parts = entry.getKey().split("-");
                    int intervalStart = Integer.parseInt(parts[0]);
                    int intervalEnd = Integer.parseInt(parts[1]);

                    for (Map.Entry<String, Long> newEntry : result.entrySet()) {
                        int valueToMap = (int) (long) newEntry.getValue();
                        if (valueToMap >= intervalStart && valueToMap <= intervalEnd) {
                            // The key is a single-entry map of bucket label to "cycletime". Equal
                            // maps hash alike, so getOrDefault finds the set built for an earlier
                            // item in the same bucket.
                            Map<String, String> temp = new HashMap<>();
                            temp.put(entry.getKey(), "cycletime");
                            Set<String> tempItemIdsSet = itemIdswrtInterval.getOrDefault(temp, new HashSet<>());
                            tempItemIdsSet.add(newEntry.getKey());
                            itemIdswrtInterval.put(temp, tempItemIdsSet);
                            // Putting to a key that already exists is not a structural change, so
                            // the entry-set loop goes on and the entry shows the new count.
                            intervals.put(entry.getKey(), entry.getValue() + 1);
                        }
                    }

                }
            } else {
                // With no positive interval, there are no buckets. Each item id gets its own key
                // in itemIdswrtInterval, and intervals counts items per exact day value, e.g. "3".
                if(intervalNumber<=0)
                {
                    for(Map.Entry<String,Long> days:result.entrySet()) {
                        Map<String, String> temp = new HashMap<>();
                        temp.put(days.getKey(), "cycletime");
                        Set<String> tempItemIdsSet = itemIdswrtInterval.getOrDefault(temp, new HashSet<>());
                        tempItemIdsSet.add(days.getKey());
                        itemIdswrtInterval.put(temp, tempItemIdsSet);
                        String key = String.valueOf(days.getValue());
                        intervals.put(key, intervals.getOrDefault(key, 0L) + 1);

                    }

                }
            }
        }
        else {
            for(Map.Entry<String,Long> days:result.entrySet()) {
                Map<String, String> temp = new HashMap<>();
                temp.put(days.getKey(), "cycletime");
                Set<String> tempItemIdsSet = itemIdswrtInterval.getOrDefault(temp, new HashSet<>());
                tempItemIdsSet.add(days.getKey());
                itemIdswrtInterval.put(temp, tempItemIdsSet);
                String key = String.valueOf(days.getValue());
                intervals.put(key, intervals.getOrDefault(key, 0L) + 1);

            }

        }
        // Null-safe comparison, unlike the equals call on the same parameter above.
        if("statusCategory".equals(radioButtonSelection)) {
            for(Item item:allItems)
            {
                List<String> tempStatus=itemStatusMap.getOrDefault(item.getId(),new ArrayList<>());
                if(PropertyValidator.isValid(item.getStatus())) {
                    // Title and marker are joined with no separator, e.g. title "Done" and
                    // category "Done" give "Donestatus_category:Done".
                    tempStatus.add(item.getStatus().getTitle() + "status_category:" + item.getStatus().getCategory());
                    itemStatusMap.put(item.getId(),tempStatus);
                }

            }
        }
        // The caller reads these five fixed keys.
        Map<String, Object> resultObject = new HashMap<>();
        resultObject.put("itemStatusMap", itemStatusMap);
        resultObject.put("intervals", intervals);
        resultObject.put("itemDaysMap", itemsDaysMap);
        resultObject.put("itemIdsMap", itemIdswrtInterval);
        resultObject.put("itemDatesMap", itemDatesMap);
        return resultObject;
    }

    @Override
    public Map<String, Object> getItemsBasedOnCreationDate(String sessionBoardIds, String tenant, String interval,
            List<Status> statusList, List<String> selectedIssueType, String boardItemsFilter, List<String> statuses,
            Map<String, String> itemTags) {
        Map<String, Long> result = new HashMap<>();
        TimeSeriesUtils jiraUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
        Map<String, Long> itemsDaysMap = new HashMap<>();
        Map<String, List<String>> itemDatesMap = new HashMap<>();
        Map<String, Object> responseObject = new HashMap<>();
        List<TimeSeriesLog> endingStatusMatch = new ArrayList<>();
        List<String> searchedItemIds = new ArrayList<>();
        Map<String, List<Date>> releventDates = new LinkedHashMap<>();
        // sessionBoardIds must be a valid hex ObjectId, or the constructor throws
        // IllegalArgumentException.
        Query queryForSessionBoard = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
        queryForSessionBoard.fields().include("session");
        queryForSessionBoard.fields().include("teams");
        queryForSessionBoard.fields().include("creationDate");
        SessionBoard sessionBoard = mongoTemplate.findOne(queryForSessionBoard, SessionBoard.class);
        List<String> allSelectedStatuses = jiraUtils.getStatusListOfaTitle(statuses, statusList);
        releventDates = jiraUtils.getSprintDates(sessionBoard);
        Map<String, List<Date>> sprintDates = jiraUtils.getSprintDates(sessionBoard);
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());
        String endingStatusCategory = null;
        
        // With no sprints, result stays empty and the response is built from empty maps.
        if (PropertyValidator.isValid(allSprints) && PropertyValidator.isValid(sprintDates)) {
            if (PropertyValidator.isValid(itemTags)) {
                searchedItemIds.addAll(itemTags.keySet());
            }

            // The window runs from the board's creation date to element 1 of the date list under
            // the last key in sprintDates.
            endingStatusMatch = jiraUtils.getFilteredItemsListByStatus(searchedItemIds, allSelectedStatuses,
                    sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1),
                    tenant, "itemTimeSeries", sessionBoard.getId());
            jiraUtils.checkItemExistanceInCollection(endingStatusMatch);
            if (!endingStatusMatch.isEmpty()) {
                // The filter runs only on a non-empty list, and any other filter value leaves the
                // list unchanged.
                if ("unplanned-items".equals(boardItemsFilter)) {
                    endingStatusMatch = jiraUtils.retrieveAndCheckTeamContainerForUnPlanned(endingStatusMatch, tenant);
                } else if ("planned-items".equals(boardItemsFilter)) {
                    endingStatusMatch = jiraUtils.retrieveAndCheckTeamContainerForPlanned(endingStatusMatch, tenant);
                }
            }

            // ObjectId::new requires every item id to be valid hex.
            Set<String> itemIds = endingStatusMatch.stream().map(TimeSeriesLog::getItemId).collect(Collectors.toSet());
            Query itemQuery = new Query(
                    Criteria.where("_id").in(itemIds.stream().map(ObjectId::new).collect(Collectors.toList())));
            itemQuery.fields().include("jiraIssueTypeId").include("tfsItemType").include("jiraFieldByKey.created")
                    .include("tfsFieldByKey.CreatedDate").include("createdOn");
            List<Item> allItems = Optional.ofNullable(mongoTemplate.find(itemQuery, Item.class))
                    .orElse(Collections.emptyList());
            // The merge keeps the first item on a duplicate id, since toMap would otherwise throw
            // IllegalStateException.
            Map<String, Item> itemMap = allItems.stream().collect(Collectors.toMap(
                    item -> item.getId().toString(),
                    item -> item,
                    (existing, replacement) -> existing));
            Map<String, TimeSeriesLog> farthestEndingStatusMap = new HashMap<>();
            
            for (TimeSeriesLog endingStatus : endingStatusMatch) {
                String itemId = endingStatus.getItemId();

                if (!farthestEndingStatusMap.containsKey(itemId)
                        || endingStatus.getEventTime().after(farthestEndingStatusMap.get(itemId).getEventTime())) {
                    Item selectedItem = itemMap.get(itemId);
                    // Events whose item was not returned by the query are skipped.
                    if (selectedItem == null)       continue;
                    // An empty issue-type list means no type filter. Otherwise the Jira type is
                    // tried first, and the TFS type only when the Jira type is absent or not
                    // selected.
                    if (!selectedIssueType.isEmpty()) {
                        if (selectedItem.getJiraIssueTypeId() != null
                                && selectedIssueType.contains(selectedItem.getJiraIssueTypeId())) {
                            if (PropertyValidator.isValid(selectedItem.getJiraFieldByKey())) {
                                processItemCreationDate(itemsDaysMap, result, endingStatus,
                                        selectedItem.getJiraFieldByKey(), itemDatesMap, "created");
                            } else {
                                jiraUtils.getItemDifferenceMapwrtCreationDate(selectedItem, endingStatus,
                                        result, itemsDaysMap, itemDatesMap);
                            }
                        } else if (selectedItem.getTfsItemType() != null
                                && selectedIssueType.contains(selectedItem.getTfsItemType())) {
                            if (PropertyValidator.isValid(selectedItem.getTfsFieldByKey())) {
                                processItemCreationDate(itemsDaysMap, result, endingStatus,
                                        selectedItem.getTfsFieldByKey(), itemDatesMap, "CreatedDate");
                            } else {
                                jiraUtils.getItemDifferenceMapwrtCreationDate(selectedItem, endingStatus,
                                        result, itemsDaysMap, itemDatesMap);
                            }
                        }
                    } else {
                        // Without a type filter, the Jira fields win over the TFS fields, and
                        // createdOn is used only when neither field map is present.
                        if (selectedItem.getJiraFieldByKey() != null) {
                            processItemCreationDate(itemsDaysMap, result, endingStatus,
                                    selectedItem.getJiraFieldByKey(), itemDatesMap, "created");
                        } else if (selectedItem.getTfsFieldByKey() != null) {
                            processItemCreationDate(itemsDaysMap, result, endingStatus,
                                    selectedItem.getTfsFieldByKey(), itemDatesMap, "CreatedDate");
                        } else if (selectedItem.getCreatedOn() != null) {
                            jiraUtils.getItemDifferenceMapwrtCreationDate(selectedItem, endingStatus, result,
                                    itemsDaysMap, itemDatesMap);
                        }
                    }
                }
            }
        }

        // The interval summary comes from result, and the per-item maps are added under fixed
        // keys.
        responseObject = jiraUtils.getIntervalForLeadTime(interval, result);
        responseObject.put("itemDaysMap", itemsDaysMap);
        responseObject.put("itemDatesMap", itemDatesMap);
        return responseObject;
    }

    private void processItemCreationDate(Map<String, Long> itemsDaysMap, Map<String, Long> result,
            TimeSeriesLog endingStatus, Map<String, Object> fieldByKey,
            Map<String, List<String>> itemDatesMap, String dateKey) {
        if (fieldByKey != null) {
            // The stored value must be a String, or the cast throws ClassCastException.
            String creationDate = (String) fieldByKey.get(dateKey);
            if (creationDate != null) {
                Instant instant = TimeSeriesUtils.parseDate(creationDate);
                if (PropertyValidator.isValid(instant)) {
                    Date creationDateFinal = Date.from(instant);
                    // Both times drop seconds and nanos in the system zone so the same-minute test
                    // compares whole minutes.
                    LocalDateTime creationDateTime = creationDateFinal.toInstant().atZone(ZoneId.systemDefault())
                            .toLocalDateTime().withSecond(0).withNano(0);
                    LocalDateTime endingDateTime = endingStatus.getEventTime().toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDateTime().withSecond(0).withNano(0);
                    // An item counts only if it was created before the ending event or in the same
                    // minute. The minute check lets a creation a few seconds after the event still
                    // count.
                    if (creationDateFinal.before(endingStatus.getEventTime())
                            || endingDateTime.equals(creationDateTime)) {
                        long millisecondsDifference = endingStatus.getEventTime().getTime() - creationDateFinal.getTime();
                        // Integer division truncates to whole days, so 47 hours gives 1.
                        long daysDifference = millisecondsDifference / (1000 * 60 * 60 * 24);
                        // Any positive gap under one day, or the same minute, is reported as 1
                        // day. For example, 5 minutes gives 1 and 50 hours gives 2.
                        if ((daysDifference < 1 && millisecondsDifference > 0) || endingDateTime.equals(creationDateTime)
                        || (endingStatus.getEventTime().getTime() - creationDateFinal.getTime() > 0
                                        && millisecondsDifference < 1)) {
                            daysDifference = 1;
                        }
                        if (daysDifference > 0) {
                            // These puts overwrite earlier ones, so when an item has several
                            // events, the last one processed in list order wins.
                            result.put(endingStatus.getItemId(), daysDifference);
                            // itemsDaysMap and itemDatesMap share the key "itemId_<id>:team" so
                            // the two entries can be matched.
                            itemsDaysMap.put("itemId_" + endingStatus.getItemId() + ":team", daysDifference);
                            List<String> dates = new ArrayList<>();
                            // The list always holds the creation date first and the ending time
                            // second, printed with Date.toString in the JVM's default zone.
                            dates.add(creationDateFinal.toString());
                            dates.add(endingStatus.getEventTime().toString());
                            itemDatesMap.put("itemId_" + endingStatus.getItemId() + ":team", dates);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Builds flow-line data for one board. It picks time intervals, finds logs of items that
	 * reached the starting and ending statuses, pairs them, groups the pairs by groupBy and
	 * returns the maps the chart reads. The result always holds allGroupBys, itemsDaysMap and
	 * groupIdColorMap; the other keys depend on groupBy. interval, radioButtonSelection and
	 * groupBy must not be null, nor boardItemsFilter once items were found.
	 */
	@Override
	public Map<String, Object> getItemsForFlowLine(SessionBoard sessionBoard, String sessionBoardIds, String tenant,
			List<String> startingStatusId, List<String> endingStatusId, String interval, List<Status> statusList,
			List<String> selectedIssueType, String groupBy, String radioButtonSelection, String boardItemsFilter,
			Dashboard dashboard, Map<String, String> itemTags) {
		Map<String, Object> result = new HashMap<>();
		Map<String, String> allGroupBysMap = new HashMap<>();
		// LinkedHashMap keeps intervals in insertion order, which is the order their labels are
		// shown.
		Map<String, List<Date>> releventDates = new LinkedHashMap<String, List<Date>>();
		List<String> allIntervals = null;
		Map<String, Long> itemsDaysMap = new HashMap<>();
		Set<String> itemIds = new HashSet<>();
		Map<String, String> itemTeamsMap = new HashMap<>();
		Map<String, String> itemSprintsMap = new HashMap<>();
		Map<String, String> itemGroupbyMap = new HashMap<>();
		List<String> searchedItemOrpphenedStatusIds = null;
	    Map<String, String> groupbyIdColorMap = new HashMap<>();
		TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
		List<String> doneCategoryStatusesIds;
		allIntervals = new ArrayList<>();
		releventDates = new LinkedHashMap<>();
		Map<String, List<Date>> sprintDates;
		long logStartTime = System.currentTimeMillis();
		// An interval other than sprints, weekly or monthly leaves releventDates empty, and a null
		// interval throws NullPointerException.
		switch (interval) {
		case "sprints":
			releventDates = timeSeriesUtils.getSprintDates(sessionBoard);
			break;
		case "weekly":
	        Map<String, List<Date>> sprintDatesWeekly = timeSeriesUtils.getSprintDates(sessionBoard);
	        List<String> allSprintsWeekly = new ArrayList<>(sprintDatesWeekly.keySet());
	        
	        if (!allSprintsWeekly.isEmpty()) {
	            // Index 0 of each sprint's list is its start and index 1 its end. The first key is
	            // taken as the earliest sprint and the last key as the latest.
	            Date startDate = sprintDatesWeekly.get(allSprintsWeekly.get(0)).get(0);
	            Date endDate = sprintDatesWeekly.get(allSprintsWeekly.get(allSprintsWeekly.size() - 1)).get(1);
	            
	            long startTime = startDate.getTime();
	            long endTime = endDate.getTime();
	            
	            // Calculate the interval in milliseconds (7 days)
	            long weekInterval = 7 * 24 * 60 * 60 * 1000L;
	            long sixDaysInterval = 6 * 24 * 60 * 60 * 1000L;

	            // Generate weekly periods
	            for (long day = startTime; day <= endTime; day += weekInterval) {
	                Date weekStart = new Date(day);
	                // A week ends six days after its start, capped at the last sprint end
	                Date weekEnd = new Date(Math.min(day + sixDaysInterval, endTime));
	                // Stop calculations if week start is after current date
	                if (weekStart.after(new Date())) {
	                	break;
	                }
	                // Increment index based on the current size of the releventDates map
	                int currentIndex = releventDates.size() + 1;
	                releventDates.put("Week " + currentIndex, Arrays.asList(weekStart, weekEnd));
	            }
	        }
			break;
		case "monthly":
			// The calendar starts at the first sprint start, so months run from there to the last
			// sprint end.
			Calendar calendar = Calendar.getInstance();
			sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
			List<String> allSprints = new ArrayList<>(sprintDates.keySet());
			if (!allSprints.isEmpty()) {
				calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
				releventDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar,
						sprintDates.get(allSprints.get(0)).get(0),
						sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
			}
			break;
		}
		long logEndTime = System.currentTimeMillis();
		// Durations are logged in seconds; dividing by 1000.0f keeps the milliseconds, so 1534 ms
		// logs as 1.534.
		LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Intervals Fetching execution lasted (seconds):" + (logEndTime - logStartTime) / 1000.0f);
		List<TimeSeriesLog> itemsByStatusesFilteredList = null;
		List<TimeSeriesLog> lastFilteredItemList = null;
		// Sprint dates are read for every interval, because the item search window always ends at
		// the last sprint end.
		sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
		List<String> allSprints = new ArrayList<>(sprintDates.keySet());
		itemsByStatusesFilteredList = new ArrayList<>();
		lastFilteredItemList = new ArrayList<>();
		String lastStatusCategoryName = null;
		searchedItemOrpphenedStatusIds = new ArrayList<>();
		
		// Without sprint dates both item lists stay empty and lastStatusCategoryName stays null,
		// so every later step works on no items.
		if (PropertyValidator.isValid(allSprints) && PropertyValidator.isValid(sprintDates)) {
			// Collect the items that reached the starting and the ending statuses
			if (PropertyValidator.isValid(itemTags)) {
				// The keys of itemTags are passed as searchedItemOrpphenedStatusIds to both item
				// fetches.
				searchedItemOrpphenedStatusIds.addAll(itemTags.keySet());
			}
	        long startTime = System.currentTimeMillis();
			// Starting and ending logs are both searched in "itemTimeSeries" from the board's
			// creation date up to the end of the last sprint.
			itemsByStatusesFilteredList = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemOrpphenedStatusIds, startingStatusId,
					sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1),
					tenant, "itemTimeSeries", sessionBoard.getId());
			timeSeriesUtils.checkItemExistanceInCollection(itemsByStatusesFilteredList);
	        long endTime = System.currentTimeMillis();
	        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Start Status Items Fetching execution lasted (seconds):" + (endTime - startTime) / 1000.0f);
	        long endStartTime = System.currentTimeMillis();
			if (radioButtonSelection.equals("statusCategory")) {
				lastFilteredItemList = timeSeriesUtils.getFilteredItemsListByStatusCategory(searchedItemOrpphenedStatusIds, endingStatusId,
						sessionBoard.getCreationDate(),
						sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
				timeSeriesUtils.checkItemExistanceInCollection(lastFilteredItemList);
			} else {
				lastFilteredItemList = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemOrpphenedStatusIds, endingStatusId,
						sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1),
						tenant, "itemTimeSeries", sessionBoard.getId());
				timeSeriesUtils.checkItemExistanceInCollection(lastFilteredItemList);
			}
            long endEndTime = System.currentTimeMillis();
            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: End Status Items Fetching execution lasted (seconds):" + (endEndTime - endStartTime) / 1000.0f);
			List<Object> endingStatusIdsList = new ArrayList<>();
			for (String status : endingStatusId) {
				endingStatusIdsList.add(status);
			}
			Query endingStatusCategoryQuery = new Query(Criteria.where("id").in(endingStatusIdsList));
			endingStatusCategoryQuery.fields().include("category");
			// Only one status is read even when several ending statuses are given, so the category
			// of whichever matches first stands for all of them. The next line needs at least one
			// of the ids to exist as a Status.
			Status lastEndpotStatus = mongoTemplate.findOne(endingStatusCategoryQuery, Status.class);
            endEndTime = System.currentTimeMillis();
            // This duration is measured from endStartTime, so it also includes the ending item
            // fetch logged just above, not only the category lookup.
            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: End Status Category execution lasted (seconds):" + (endEndTime - endStartTime) / 1000.0f);
			// extract the category of the ending status
			lastStatusCategoryName = lastEndpotStatus.getCategory();
	        long plannedUnPlannedStartTime = System.currentTimeMillis();
			// Keep only planned or unplanned items, depending on the board items filter
			if (!itemsByStatusesFilteredList.isEmpty() && !lastFilteredItemList.isEmpty()) {
				if (boardItemsFilter.equals("unplanned-items")) {
					itemsByStatusesFilteredList = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(itemsByStatusesFilteredList,
							tenant);
					lastFilteredItemList = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(lastFilteredItemList, tenant);
				} else if (boardItemsFilter.equals("planned-items")) {
					itemsByStatusesFilteredList = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(itemsByStatusesFilteredList,
							tenant);
					lastFilteredItemList = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(lastFilteredItemList, tenant);
				}
			}
	        long plannedUnPlannedEndTime = System.currentTimeMillis();
	        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Planned Unplanned execution lasted (seconds):" + (plannedUnPlannedEndTime - plannedUnPlannedStartTime) / 1000.0f);
		}
		Map<String, TimeSeriesLog> initialStatusMap = new HashMap<>();
		Map<String, TimeSeriesLog> finalStatusMap = new HashMap<>();
		List<Map<TimeSeriesLog, TimeSeriesLog>> matchingItems = new ArrayList<>();
		Map<String, Map<TimeSeriesLog, TimeSeriesLog>> teamGroupByMatchingItemsMap = new HashMap<>();
		Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> cardTypeMatchingItemsMap = new HashMap<>();
		Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
		Map<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>> jiraProjectGroupByMatchingItemsMap = new HashMap<>();
		Map<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>> tfsProjectGroupByMatchingItemsMap = new HashMap<>();
		Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> areaPathMap = new HashMap<>();
		Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> parentEpicMap = new HashMap<>();
		Map<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> newGroupByMatchingItemsMap = new HashMap<>();
		Map<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>> tempJiraCustomFieldmap = new HashMap<>();
		Map<String, Object> groupByTempMap;
		timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
		long startMapTime = System.currentTimeMillis();
		initialStatusMap = timeSeriesUtils.populateEarliestStatusMap(itemsByStatusesFilteredList, selectedIssueType,
				sessionBoardIds);
        long endMapTime = System.currentTimeMillis();
        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: earliestStartingStatusMap execution lasted (seconds):" + (endMapTime - startMapTime) / 1000.0f);
		long lastStatusMapStartTime = System.currentTimeMillis();
		// In status category mode, drop the logs already chosen as earliest starting entries so
		// one log cannot serve as both start and end of a flow. List.remove takes out only the
		// first equal element for each value.
		if (radioButtonSelection.equals("statusCategory")) {
			// remove first entity list items from last entity list
			for (Map.Entry<String, TimeSeriesLog> initialStatus : initialStatusMap.entrySet()) {
				// Relies on TimeSeriesLog equality to find the entry to remove.
				lastFilteredItemList.remove(initialStatus.getValue());
			}
			finalStatusMap = timeSeriesUtils.populateFarthestStatusCategoryMap(lastFilteredItemList, selectedIssueType,
					sessionBoardIds, endingStatusId, lastStatusCategoryName);
		} else {
			finalStatusMap = timeSeriesUtils.populateFarthestStatusMap(lastFilteredItemList, selectedIssueType,
					sessionBoardIds);
		}
        long lastStatusMapEndTime = System.currentTimeMillis();
        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: farthestEndingStatusMap execution lasted (seconds):" + (lastStatusMapEndTime - lastStatusMapStartTime) / 1000.0f);
		doneCategoryStatusesIds = new ArrayList<>();
		// Ids of the statuses in statusList returned as done, used when pairing start and end
		// logs.
		doneCategoryStatusesIds = timeSeriesUtils.getDoneStatusIds(statusList);
		long matchingItemsMapStartTime = System.currentTimeMillis();
		matchingItems = timeSeriesUtils.populateMatchingItemsMap(doneCategoryStatusesIds, endingStatusId, initialStatusMap,
				finalStatusMap);
        long matchingItemsMapEndTime = System.currentTimeMillis();
        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Matching Items Map execution lasted (seconds):" + (matchingItemsMapEndTime - matchingItemsMapStartTime) / 1000.0f);
		String customFieldType = "";
		switch (groupBy) {
		case "teams":
	        long teamGroupByStartTime = System.currentTimeMillis();
			groupByTempMap = timeSeriesUtils.getTeamGroupByMatchingItemsMap(matchingItems, sessionBoardIds);
	        long teamGroupByEndTime = System.currentTimeMillis();
	        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Team Group By Time execution lasted (seconds):" + (teamGroupByEndTime - teamGroupByStartTime) / 1000.0f);

			// Each grouping returns its results under fixed string keys. These keys and the
			// HashMap casts must match what TimeSeriesUtils puts: a different map type throws
			// ClassCastException, and a misspelt key yields null.
			teamGroupByMatchingItemsMap = (HashMap<String, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap.get("teamGroupByMatchingItemsMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupbyIdColorMap = (Map<String, String>) groupByTempMap.get("teamIdColorMap");
			groupByTempMap = timeSeriesUtils.getTeamGroupDateAgainstInterval(teamGroupByMatchingItemsMap, releventDates,
					allIntervals, interval, allGroupBysMap, sessionBoard);
			itemIds = (Set<String>) groupByTempMap.get("itemIds");
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			result.put("itemStatusMap", groupByTempMap.get("itemStatusMap"));
			break;
		case "cardType":
	        long cardTypeGroupByStartTime = System.currentTimeMillis();
			groupByTempMap = timeSeriesUtils.getCardTypeGroupByMatchingItemsMap(matchingItems, sessionBoardIds);
	        long cardTypeGroupByEndTime = System.currentTimeMillis();
	        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Card Group By Time execution lasted (seconds):" + (cardTypeGroupByEndTime - cardTypeGroupByStartTime) / 1000.0f);

			cardTypeMatchingItemsMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap.get("issueGroupByMatchingItemsMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupbyIdColorMap = (Map<String, String>) groupByTempMap.get("cardtypeColorMap");
			groupByTempMap = timeSeriesUtils.getCardTypeGroupDataAgainstInterval(cardTypeMatchingItemsMap,
					releventDates, allIntervals, interval, allGroupBysMap);
			itemIds = (Set<String>) groupByTempMap.get("itemIds");
	        endMapTime = System.currentTimeMillis();
	        // Measured from cardTypeGroupByStartTime, so this covers both grouping calls.
	        LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Flow Time Logic execution lasted (seconds):" + (endMapTime - cardTypeGroupByStartTime) / 1000.0f);

			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			break;
		case "plannedUnplanned":
			// This grouping returns no color map and no itemIds, so groupIdColorMap stays empty
			// and the status lookup below is skipped.
			groupByTempMap = timeSeriesUtils.getPlannedUnPlannedGroupByMatchingItemsMap(matchingItems, sessionBoardIds);
			plannedUnplannedStatusMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap
					.get("plannedUnplannedStatusMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupByTempMap = timeSeriesUtils.getplannedUnplannedGroupDataAgainstInterval(
					plannedUnplannedStatusMap, releventDates, allIntervals, interval, allGroupBysMap);
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			break;
		case "jiraProject":
			groupByTempMap = timeSeriesUtils.getJiraProjectGroupByMatchingItemsMap(matchingItems, sessionBoardIds,
					dashboard);
			jiraProjectGroupByMatchingItemsMap = (HashMap<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap
					.get("jiraProjectIssueTypeMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupbyIdColorMap = (Map<String, String>) groupByTempMap.get("jiraProjectColorMap");
			groupByTempMap = timeSeriesUtils.getJiraProjectGroupDataAgainstInterval(jiraProjectGroupByMatchingItemsMap,
					releventDates, allIntervals, interval, allGroupBysMap);
			itemIds = (Set<String>) groupByTempMap.get("itemIds");
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			break;
		case "tfsProject":
			groupByTempMap = timeSeriesUtils.getTFSProjectGroupByMatchingItemsMap(matchingItems, sessionBoardIds,
					dashboard);
			tfsProjectGroupByMatchingItemsMap = (HashMap<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap
					.get("tfsProjectIssueTypeMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupbyIdColorMap = (Map<String, String>) groupByTempMap.get("tfsProjectColorMap");
			groupByTempMap = timeSeriesUtils.getTFSProjectGroupDataAgainstInterval(tfsProjectGroupByMatchingItemsMap,
					releventDates, allIntervals, interval, allGroupBysMap, sessionBoard.getSession().getId());
			itemIds = (Set<String>) groupByTempMap.get("itemIds");
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			break;
		case "areaPath":
			groupByTempMap = timeSeriesUtils.getAreaPathGroupByMatchingItemsMap(matchingItems, sessionBoardIds,
					dashboard);
			areaPathMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap.get("areaPathMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupbyIdColorMap = (Map<String, String>) groupByTempMap.get("areaPathColorMap");
			groupByTempMap = timeSeriesUtils.getAreaPathGroupDataAgainstInterval(areaPathMap, releventDates, allIntervals, interval,
					allGroupBysMap);
			itemIds = (Set<String>) groupByTempMap.get("itemIds");
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			break;
		case "epic":
			groupByTempMap = timeSeriesUtils.getParentEpicGroupByMatchingItemsMap(matchingItems, sessionBoardIds);
			parentEpicMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap
					.get("parentEpicMap");
			allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
			groupByTempMap = timeSeriesUtils.getParentEpicGroupDataAgainstInterval(parentEpicMap, releventDates,
					allIntervals, interval, allGroupBysMap);
			itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
			itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
			itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
			itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
			result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
			result.put("itemTeamsMap", itemTeamsMap);
			result.put("itemSprintsMap", itemSprintsMap);
			result.put("itemGroupByMap", itemGroupbyMap);
			result.put("intervals", groupByTempMap.get("intervals"));
			result.put("categories", groupByTempMap.get("categories"));
			result.put("itemIdsMap", groupByTempMap.get("itemIdsMap"));
			break;
		default:
			// Any groupBy not matched above must contain a hyphen. The text between the first and
			// second hyphen is used as the custom field key, so "cf-priority" gives "priority". A
			// value with no hyphen throws ArrayIndexOutOfBoundsException.
			String[] parts = groupBy.split("-");
			String groupByvalue = parts[1];
			// Determine whether the custom field is a Jira field or a TFS field
			if (!matchingItems.isEmpty()) {
				// Whether the grouping uses Jira or TFS custom fields is decided from the start
				// log of the first matched pair alone, so all matched items are treated as coming
				// from the same source. The Jira check wins if an item carries both.
				Map.Entry<TimeSeriesLog, TimeSeriesLog> firstEntry = matchingItems.get(0).entrySet().iterator().next();
				TimeSeriesLog earliestItem = firstEntry.getKey();
				if (earliestItem.getItemId() != null) {
					// itemId must be a 24-character hex string or the ObjectId constructor throws
					// IllegalArgumentException. findOne returns null when no item has that id, and
					// the next line needs a match.
					Query query = new Query(Criteria.where("_id").is(new ObjectId(earliestItem.getItemId())));
					Item tempItem = mongoTemplate.findOne(query, Item.class);
					if (tempItem.getJiraFieldByKey() != null) {
						customFieldType = "jiraCustomFields";
						groupByTempMap = timeSeriesUtils.getJiraCustomFieldGroupByMatchingItemsMap(matchingItems, groupByvalue, sessionBoardIds);
						tempJiraCustomFieldmap = (HashMap<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>>) groupByTempMap
								.get("customFieldsMap");
						allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
					} else if (tempItem.getTfsFieldByKey() != null) {
						customFieldType = "tfsCustomFields";
						groupByTempMap = timeSeriesUtils.getTFSCustomFieldGroupByMatchingItemsMap(matchingItems, groupByvalue, sessionBoardIds);
						newGroupByMatchingItemsMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) groupByTempMap.get("customFieldsMap");
						allGroupBysMap = (Map<String, String>) groupByTempMap.get("allGroupBysMap");
					}
				}
			}
			// If nothing matched, or the sampled item has neither field map, customFieldType stays
			// empty and neither branch runs. The result then lacks relevantDates, intervals and
			// the per-item maps.
			if (customFieldType.equals("jiraCustomFields")) {
				groupByTempMap = timeSeriesUtils.getJiraCustomFieldGroupDataAgainstInterval(tempJiraCustomFieldmap, releventDates, allIntervals, interval, allGroupBysMap);
				itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
				itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
				itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
				itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
				result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
				result.put("itemTeamsMap", itemTeamsMap);
				result.put("itemSprintsMap", itemSprintsMap);
				result.put("itemGroupByMap", itemGroupbyMap);
				result.put("intervals", groupByTempMap.get("intervals"));
				result.put("categories", groupByTempMap.get("categories"));
			} else if (customFieldType.equals("tfsCustomFields")) {
				groupByTempMap = timeSeriesUtils.getTFSCustomFieldGroupDataAgainstInterval(newGroupByMatchingItemsMap,
						releventDates, allIntervals, interval, allGroupBysMap);
				itemsDaysMap = (Map<String, Long>) groupByTempMap.get("itemsDaysMap");
				itemTeamsMap = (Map<String, String>) groupByTempMap.get("itemTeamsMap");
				itemSprintsMap = (Map<String, String>) groupByTempMap.get("itemSprintsMap");
				itemGroupbyMap = (Map<String, String>) groupByTempMap.get("itemGroupByMap");
				result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
				result.put("itemTeamsMap", itemTeamsMap);
				result.put("itemSprintsMap", itemSprintsMap);
				result.put("itemGroupByMap", itemGroupbyMap);
				result.put("intervals", groupByTempMap.get("intervals"));
				result.put("categories", groupByTempMap.get("categories"));
			}
			break;
		}
		// Map each matched item to its current status and status category
		if ("statusCategory".equals(radioButtonSelection) && PropertyValidator.isValid(itemIds)) {
			List<ObjectId> itemIdsObjectList = new ArrayList<>();
			for (String itemID : itemIds) {
				itemIdsObjectList.add(new ObjectId(itemID));
			}
			Map<String, List<String>> itemStatusMap = new HashMap<>();
			Query itemQuery = new Query(Criteria.where("id").in(itemIdsObjectList));
			itemQuery.fields().include("status");
			// Collect item Status and Status Category in a HashMap with received Item Id
			List<Item> itemsList = mongoTemplate.find(itemQuery, Item.class);
			for (Item item : itemsList) {
				List<String> tempStatus = itemStatusMap.getOrDefault(item.getId(), new ArrayList<>());
				if (PropertyValidator.isValid(item.getStatus())) {
					// Title and category are joined by the marker with no separator. For example,
					// title "Review" and category "Done" give "Reviewstatus_category:Done". Items
					// without a valid status get no entry.
					tempStatus.add(item.getStatus().getTitle() + "status_category:" + item.getStatus().getCategory());
					itemStatusMap.put(item.getId(), tempStatus);
				}
			}
			result.put("itemStatusMap", itemStatusMap);
		}
		result.put("allGroupBys", allGroupBysMap);
		result.put("itemsDaysMap", itemsDaysMap);
		result.put("groupIdColorMap", groupbyIdColorMap);
		return result;
	}

    /**
     * Returns a map of named result parts: relevantDates, intervals, categories, per-item day
     * counts and groupings, counts, allGroupBys and groupIdColorMap. Which keys are present
     * depends on the groupBy value and on whether any items matched.
     */
    @Override
    public Map<String,Object> getItemsForFlowEfficiency(SessionBoard sessionBoard, String sessionBoardIds,
                                                        String tenant, List<String> startingStatusId,
                                                        List<String> endingStatusId, List<String> activeStatuses,
                                                        List<Status> statusList, String interval, List<String> selectedIssueType, String groupBy, boolean creationDateEnabled, String boardItemsFilter, Dashboard dashboard, Map<String,String> itemTags) {
        // Every map starts empty, so the keys returned unconditionally are never null unless a
        // utility call returned null for them.
        Map<String, Object> result = new HashMap<>();
        Map<String, Double> itemsDaysMap = new HashMap<>();
        Map<String, String> itemTeamsMap = new HashMap<>();
        Map<String, String> itemSprintsMap = new HashMap<>();
        Map<String, String> itemGroupbyMap = new HashMap<>();
        Map<String, String> groupbyIdColorMap = new HashMap<>();
        List<String> searchedItemIds = new ArrayList<>();
        timeSeriesUtils = new TimeSeriesUtils(mongoTemplate,statusRepository);
        // The item ids in itemTags become the search filter for the status queries. When itemTags
        // is not valid, the list is passed empty.
        if (PropertyValidator.isValid(itemTags)){
            searchedItemIds.addAll(itemTags.keySet());
        }

        // Sprint dates bound every status query and the weekly and monthly buckets. An empty map
        // leaves all result maps empty.
        Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());
        // Two modes. When creation date is off, cycle time runs from the earliest starting status
        // to the farthest ending status. When it is on, it runs from item creation to the farthest
        // ending status.
        if (!(creationDateEnabled)){
            Map<String, List<Date>> releventDates = new LinkedHashMap<>();
            List<String> allIntervals = new ArrayList<>();
            // The interval value selects the date buckets. An unrecognised value leaves
            // releventDates empty.
            switch (interval) {
                case "sprints":
                    releventDates = timeSeriesUtils.getSprintDates(sessionBoard);
                    break;

                case "weekly":
                    if (!(allSprints.isEmpty())) {
                        // Index 0 of each sprint's date list is its start and index 1 its end. The
                        // range spans from the first sprint's start to the last sprint's end, in
                        // key order of getSprintDates.
                        Date startDate = sprintDates.get(allSprints.get(0)).get(0);
                        Date endDate = sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1);
                        // 7 * 24 * 60 * 60 * 1000 = 604,800,000. This fits in an int before
                        // widening to long, so the product is exact.
                        long oneWeekMillis = 7 * 24 * 60 * 60 * 1000; // One week in milliseconds
                        long startTime = startDate.getTime();
                        long endTime = endDate.getTime();
                        for (long weekStart = startTime; weekStart <= endTime; weekStart += oneWeekMillis) {
                            Date weekStartDate = new Date(weekStart);
                            // Each bucket ends one day short of the next start, capped at the last
                            // sprint end. Example: a week starting Monday 00:00 ends Sunday 00:00.
                            // Both constants stay within int range (86,400,000 for a day), so the
                            // int products do not overflow.
                            Date weekEndDate = new Date(Math.min(weekStart + oneWeekMillis - 1 * 24 * 60 * 60 * 1000, endTime));

                            // Week buckets stop at the first week whose start is later than now. A
                            // last sprint that ends in the future therefore yields no future
                            // weeks.
                            if (weekStartDate.after(new Date())) {
                                break;
                            }

                            // Labels are numbered by insertion order ("Week 1", "Week 2", ...).
                            // This relies on the LinkedHashMap keeping weeks in chronological
                            // order.
                            releventDates.put("Week " + (releventDates.size() + 1), Arrays.asList(weekStartDate, weekEndDate));
                        }
                    }
                    break;
                case "monthly":
                    Calendar calendar = Calendar.getInstance();
                    if (!(allSprints.isEmpty())) {
                        // The calendar is seeded with the first sprint's start, and months are
                        // built from there to the last sprint's end.
                        calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
                        releventDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar, sprintDates.get(allSprints.get(0)).get(0), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
                    }
                    break;
                default:
                    break;
            }

            List<TimeSeriesLog> startingStatusMatch = new ArrayList<>();
            List<TimeSeriesLog> endingStatusMatch = new ArrayList<>();

            // Both status queries use one window, from the board's creation date to the end of the
            // last sprint. Without sprint dates nothing is queried, and every later step works on
            // empty lists.
            if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)) {
                startingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, startingStatusId, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, endingStatusId, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());

                // Remove the items that do not exist in items collection
                timeSeriesUtils.checkItemExistanceInCollection(startingStatusMatch);
                timeSeriesUtils.checkItemExistanceInCollection(endingStatusMatch);

            }

            // The planned/unplanned filter runs only when both status lists are non-empty. Any
            // other boardItemsFilter value keeps every item. boardItemsFilter must be non-null
            // whenever this filter is reached.
            if (!startingStatusMatch.isEmpty() && !endingStatusMatch.isEmpty()) {
                if (boardItemsFilter.equals("unplanned-items")) {
                    // Both lists go through the same filter, so starts and ends stay consistent
                    // before pairing.
                    startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(startingStatusMatch,tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(endingStatusMatch,tenant);
                } else if (boardItemsFilter.equals("planned-items")) {
                    startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(startingStatusMatch,tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(endingStatusMatch,tenant);
                }
            }

            Map<String, TimeSeriesLog> earliestStartingStatusMap = new HashMap<>();
            Map<String, TimeSeriesLog> farthestEndingStatusMap = new HashMap<>();
            List<Map<TimeSeriesLog, TimeSeriesLog>> matchingItemsMap = new ArrayList<>();
            timeSeriesUtils = new TimeSeriesUtils(mongoTemplate,statusRepository);
            // Earliest starting-status log per key, restricted to the selected issue types and
            // boards.
            earliestStartingStatusMap = timeSeriesUtils.populateEarliestStatusMap(startingStatusMatch, selectedIssueType,sessionBoardIds);
            // Farthest ending-status log per key, with the same issue-type and board restriction.
            farthestEndingStatusMap = timeSeriesUtils.populateFarthestStatusMap(endingStatusMatch, selectedIssueType,sessionBoardIds);
            List<String> doneCategoryStatusesIds = new ArrayList<>();
            // Statuses whose category counts as done, taken from the supplied status list. They
            // decide which ending logs can close a pair.
            doneCategoryStatusesIds = timeSeriesUtils.getDoneStatusIds(statusList);
            // Pairs each item's earliest starting log with its farthest ending log, using the
            // done-category status ids and the ending status ids. Each element is a single-entry
            // map from start log to end log.
            matchingItemsMap = timeSeriesUtils.populateMatchingItemsMap(doneCategoryStatusesIds, endingStatusId, earliestStartingStatusMap, farthestEndingStatusMap);
            // Collects the starting log (the only key) of every pair. A set removes duplicates.
            Set<TimeSeriesLog> itemOfMatchingItemsMap = matchingItemsMap.stream().map(matchingItemsMap1 -> matchingItemsMap1.keySet().iterator().next()).collect(Collectors.toSet());

            // Active-status logs are fetched only for items whose starting log appears in a
            // start/end pair, over the full sprint date range.
            List<TimeSeriesLog> activeStatusList = timeSeriesUtils.populateActiveStatusTimeSeries(sessionBoard, tenant, activeStatuses, sessionBoardIds, itemOfMatchingItemsMap, sprintDates);

            // Remove the items that do not exist in items collection
            timeSeriesUtils.checkItemExistanceInCollection(activeStatusList);

            HashMap<String, Map<TimeSeriesLog, TimeSeriesLog>> teamStatusMap = new HashMap<>();
            HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
            HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
            HashMap<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();
            HashMap<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<>();
            HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> areaPathMap = new HashMap<>();
            HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> parentEpicMap = new HashMap<>();
            HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>> customFieldsMap = new HashMap<>();
            HashMap<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>> tempCustomFieldsMap = new HashMap<>();
            Map<String, String> allGroupBysMap = new HashMap<>();
            String customFieldType = "";
            int counter = 0;
            Date sDate = new Date();
            Date eDate = new Date();
            int relevantDatesSize = releventDates.size();
            // Takes the start of the first interval and the end of the last one. This depends on
            // releventDates iterating in chronological order. With one interval, both dates come
            // from it; with none, sDate and eDate both stay at the current time. Example: Weeks
            // 1-3 give sDate = Week 1 start and eDate = Week 3 end.
            for (Map.Entry<String,List<Date>> entry :releventDates.entrySet()){
                if (counter==0){
                    sDate = entry.getValue().get(0);
                }
                if (counter==relevantDatesSize-1){
                    eDate = entry.getValue().get(1);
                }
                counter++;
            }

            // Each grouping writes the same result keys. "plannedUnplanned" and the custom-field
            // groupings add no itemIdsMap. "plannedUnplanned" and "epic" leave groupIdColorMap
            // empty.
            switch (groupBy) {
                case "teams":
                    Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds);
                    // The casts rely on TimeSeriesUtils returning these exact key names and types.
                    // A missing key yields null rather than an empty map.
                    teamStatusMap = (HashMap<String, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
                    allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");
                    Map<String, Object> tempResult = timeSeriesUtils.getTeamEfficiencyDataAgainstInterval(teamStatusMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds,sDate,eDate,tenant);
                    itemsDaysMap = (Map<String, Double>) tempResult.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult.get("itemGroupByMap");
                    // Date ranges go through TimeSeriesUtils.handleTimeZone before being returned.
                    // The bucket boundaries built above stay unchanged for the calculation itself.
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult.get("intervals"));
                    result.put("categories", tempResult.get("categories"));
                    result.put("itemActiveCountsMap", tempResult.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult.get("itemIdsMap"));

                    break;

                case "cardType":
                    Map<String, Object> tempMap1 = timeSeriesUtils.getCardTypeGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds);
                    issueTypeStatusMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap1.get("issueGroupByMatchingItemsMap");
                    allGroupBysMap = (Map<String, String>) tempMap1.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap1.get("cardtypeColorMap");
                    Map<String, Object> tempResult1 = timeSeriesUtils.getCardTypeEfficiencyDataAgainstInterval(issueTypeStatusMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, sDate, eDate,tenant);
                    itemsDaysMap = (Map<String, Double>) tempResult1.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult1.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult1.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult1.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult1.get("intervals"));
                    result.put("categories", tempResult1.get("categories"));
                    result.put("itemActiveCountsMap", tempResult1.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult1.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult1.get("itemIdsMap"));

                    break;

                // No colour map is produced for this grouping, and no sprint bounds or tenant are
                // passed to the interval calculation.
                case "plannedUnplanned":
                    Map<String, Object> tempMap2 = timeSeriesUtils.getPlannedUnPlannedGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds);
                    plannedUnplannedStatusMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap2.get("plannedUnplannedStatusMap");
                    allGroupBysMap = (Map<String, String>) tempMap2.get("allGroupBysMap");
                    Map<String, Object> tempResult2 = timeSeriesUtils.getplannedUnplannedEfficiencyDataAgainstInterval(plannedUnplannedStatusMap, activeStatusList, releventDates, allIntervals, interval);
                    itemsDaysMap = (Map<String, Double>) tempResult2.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult2.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult2.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult2.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult2.get("intervals"));
                    result.put("categories", tempResult2.get("categories"));
                    result.put("itemActiveCountsMap", tempResult2.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult2.get("itemTotalCountsMap"));
                    break;
                case "jiraProject":
                    Map<String, Object> tempMap3 = timeSeriesUtils.getJiraProjectGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds, dashboard);
                    jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap3.get("jiraProjectIssueTypeMap");
                    allGroupBysMap = (Map<String, String>) tempMap3.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap3.get("jiraProjectColorMap");
                    Map<String, Object> tempResult3 = timeSeriesUtils.getJiraProjectEfficiencyDataAgainstInterval(jiraProjectIssueTypeMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, sDate, eDate,tenant);
                    itemsDaysMap = (Map<String, Double>) tempResult3.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult3.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult3.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult3.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult3.get("intervals"));
                    result.put("categories", tempResult3.get("categories"));
                    result.put("itemActiveCountsMap", tempResult3.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult3.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult3.get("itemIdsMap"));

                    break;
                case "tfsProject":
                    Map<String, Object> tempMap4 = timeSeriesUtils.getTFSProjectGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds, dashboard);
                    tfsProjectIssueTypeMap = (HashMap<List<TFSProject>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap4.get("tfsProjectIssueTypeMap");
                    allGroupBysMap = (Map<String, String>) tempMap4.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap4.get("tfsProjectColorMap");
                    Map<String, Object> tempResult4 = timeSeriesUtils.getTFSProjectEfficiencyDataAgainstInterval(tfsProjectIssueTypeMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, sDate, eDate,tenant);
                    itemsDaysMap = (Map<String, Double>) tempResult4.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult4.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult4.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult4.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult4.get("intervals"));
                    result.put("categories", tempResult4.get("categories"));
                    result.put("itemActiveCountsMap", tempResult4.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult4.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult4.get("itemIdsMap"));

                    break;
                case "areaPath":
                    Map<String, Object> tempMap5 = timeSeriesUtils.getAreaPathGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds, dashboard);
                    areaPathMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap5.get("areaPathMap");
                    allGroupBysMap = (Map<String, String>) tempMap5.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap5.get("areaPathColorMap");
                    Map<String, Object> tempResult5 = timeSeriesUtils.getAreaPathEfficiencyDataAgainstInterval(areaPathMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, sDate, eDate,tenant);
                    itemsDaysMap = (Map<String, Double>) tempResult5.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult5.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult5.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult5.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult5.get("intervals"));
                    result.put("categories", tempResult5.get("categories"));
                    result.put("itemActiveCountsMap", tempResult5.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult5.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult5.get("itemIdsMap"));

                    break;
                // Like "plannedUnplanned", this grouping sets no colour map and passes no sprint
                // bounds or tenant.
                case "epic":
                    Map<String, Object> tempMap6 = timeSeriesUtils.getParentEpicGroupByMatchingItemsMap(matchingItemsMap, sessionBoardIds);
                    parentEpicMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap6.get("parentEpicMap");
                    allGroupBysMap = (Map<String, String>) tempMap6.get("allGroupBysMap");
                    Map<String, Object> tempResult6 = timeSeriesUtils.getParentEpicEfficiencyDataAgainstInterval(parentEpicMap, activeStatusList, releventDates, allIntervals, interval);
                    itemsDaysMap = (Map<String, Double>) tempResult6.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult6.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult6.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult6.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult6.get("intervals"));
                    result.put("categories", tempResult6.get("categories"));
                    result.put("itemActiveCountsMap", tempResult6.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult6.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult6.get("itemIdsMap"));

                    break;
                default:
                    // Custom-field grouping expects groupBy in the form "prefix-field". Only the
                    // text between the first and second dash is used, so "cf-priority" gives
                    // "priority". A value with no dash makes parts[1] throw
                    // ArrayIndexOutOfBoundsException.
                    String[] parts = groupBy.split("-");
                    String groupByvalue = parts[1];
                    // Only the first matched item is read to decide between Jira and TFS custom
                    // fields. All matched items are treated as coming from that same source.
                    if (matchingItemsMap.size() > 0) {
                        // Get the first element from matchingItemsMap
                        Map.Entry<TimeSeriesLog, TimeSeriesLog> firstEntry = matchingItemsMap.get(0).entrySet().iterator().next();

                        // Its key is the earliest starting-status log of that item
                        TimeSeriesLog earliestItem = firstEntry.getKey();
                        if (earliestItem.getItemId() != null) {
                            // The item id must be a valid ObjectId hex string; the ObjectId
                            // constructor throws IllegalArgumentException otherwise. The item
                            // document is expected to exist, because findOne returns null when
                            // nothing matches.
                            Query queryForItem = new Query(Criteria.where("_id").is(new ObjectId(earliestItem.getItemId())));
                            Item tempItem = mongoTemplate.findOne(queryForItem, Item.class);
                            // Jira fields take precedence over TFS fields. If the item has
                            // neither, no interval data is added, and only allGroupBys,
                            // groupIdColorMap and itemsDaysMap are returned, all empty.
                            if (tempItem.getJiraFieldByKey() != null) {
                                customFieldType = "jiraCustomFields";
                                Map<String, Object> tempMap7 = timeSeriesUtils.getJiraCustomFieldGroupByMatchingItemsMap(matchingItemsMap, groupByvalue, sessionBoardIds);
                                tempCustomFieldsMap =(HashMap<List<String>, List<Map<TimeSeriesLog, TimeSeriesLog>>>) tempMap7.get("customFieldsMap");
                                allGroupBysMap = (Map<String, String>) tempMap7.get("allGroupBysMap");
                                Map<String, Object> tempResult7 = timeSeriesUtils.getJiraCustomFieldsEfficiencyDataAgainstInterval(tempCustomFieldsMap, activeStatusList, releventDates, allIntervals, interval);
                                itemsDaysMap = (Map<String, Double>) tempResult7.get("itemsDaysMap");
                                itemTeamsMap = (Map<String, String>) tempResult7.get("itemTeamsMap");
                                itemSprintsMap = (Map<String, String>) tempResult7.get("itemSprintsMap");
                                itemGroupbyMap = (Map<String, String>) tempResult7.get("itemGroupByMap");
                                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                                result.put("itemTeamsMap", itemTeamsMap);
                                result.put("itemSprintsMap", itemSprintsMap);
                                result.put("itemGroupByMap", itemGroupbyMap);
                                result.put("intervals", tempResult7.get("intervals"));
                                result.put("categories", tempResult7.get("categories"));
                                result.put("itemActiveCountsMap", tempResult7.get("itemActiveCountsMap"));
                                result.put("itemTotalCountsMap", tempResult7.get("itemTotalCountsMap"));

                            } else if (tempItem.getTfsFieldByKey() != null) {
                                customFieldType = "tfsCustomFields";
                                Map<String, Object> tempMap7 = timeSeriesUtils.getTFSCustomFieldGroupByMatchingItemsMap(matchingItemsMap, groupByvalue, sessionBoardIds);
                                customFieldsMap = (HashMap<List<String>, Map<TimeSeriesLog, TimeSeriesLog>>) tempMap7.get("customFieldsMap");
                                allGroupBysMap = (Map<String, String>) tempMap7.get("allGroupBysMap");
                                Map<String, Object> tempResult7 = timeSeriesUtils.getTFSCustomFieldsEfficiencyDataAgainstInterval(customFieldsMap, activeStatusList, releventDates, allIntervals, interval);
                                itemsDaysMap = (Map<String, Double>) tempResult7.get("itemsDaysMap");
                                itemTeamsMap = (Map<String, String>) tempResult7.get("itemTeamsMap");
                                itemSprintsMap = (Map<String, String>) tempResult7.get("itemSprintsMap");
                                itemGroupbyMap = (Map<String, String>) tempResult7.get("itemGroupByMap");
                                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                                result.put("itemTeamsMap", itemTeamsMap);
                                result.put("itemSprintsMap", itemSprintsMap);
                                result.put("itemGroupByMap", itemGroupbyMap);
                                result.put("intervals", tempResult7.get("intervals"));
                                result.put("categories", tempResult7.get("categories"));
                                result.put("itemActiveCountsMap", tempResult7.get("itemActiveCountsMap"));
                                result.put("itemTotalCountsMap", tempResult7.get("itemTotalCountsMap"));

                            }


                        }
                        break;
                    }
            }
            // allGroupBys is always present in this mode, empty when no grouping produced data.
            result.put("allGroupBys", allGroupBysMap);
        }

        else if (creationDateEnabled) {
            timeSeriesUtils = new TimeSeriesUtils(mongoTemplate,statusRepository);
            List<TimeSeriesLog> endingStatusMatch = new ArrayList<>();

            // Only ending-status logs are needed here. Items are measured from their creation date
            // rather than from a starting status.
            if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)) {
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, endingStatusId, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
                // Remove the items that do not exist in items collection

                timeSeriesUtils.checkItemExistanceInCollection(endingStatusMatch);
            }

            Map<String, List<Date>> releventDates = new LinkedHashMap<>();
            List<String> allIntervals = new ArrayList<>();

            switch (interval) {
                case "sprints":
                    releventDates = timeSeriesUtils.getSprintDates(sessionBoard);
                    break;

                case "weekly":
                    if (!(allSprints.isEmpty())) {
                        Date startDate = sprintDates.get(allSprints.get(0)).get(0);
                        Date endDate = sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1);
                        long oneWeekMillis = 7 * 24 * 60 * 60 * 1000; // One week in milliseconds
                        long startTime = startDate.getTime();
                        long endTime = endDate.getTime();
                        for (long weekStart = startTime; weekStart <= endTime; weekStart += oneWeekMillis) {
                            Date weekStartDate = new Date(weekStart);
                            // Same bucket width as the sprint-based path: seven days per step,
                            // each range ending one day before the next start, capped at the last
                            // sprint end.
                            Date weekEndDate = new Date(Math.min(weekStart + oneWeekMillis - 1 * 24 * 60 * 60 * 1000, endTime));

                            // Weeks that start after the current time are not added, so the weekly
                            // series ends at the current week.
                            if (weekStartDate.after(new Date())) {
                                break;
                            }

                            releventDates.put("Week " + (releventDates.size() + 1), Arrays.asList(weekStartDate, weekEndDate));
                        }
                    }
                    break;
                case "monthly":
                    Calendar calendar = Calendar.getInstance();
                    if (!(allSprints.isEmpty())) {
                        calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
                        releventDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar, sprintDates.get(allSprints.get(0)).get(0), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
                    }
                    break;
                default:
                    break;
            }

            Map<String, TimeSeriesLog> farthestEndingStatusMap = new HashMap<>();
            // Each key's farthest ending log is the measurement point for the creation-date
            // calculation.
            farthestEndingStatusMap = timeSeriesUtils.populateFarthestStatusMap(endingStatusMatch, selectedIssueType, sessionBoardIds);
            Set<TimeSeriesLog> itemOfMatchingItemsMap = new HashSet<>(farthestEndingStatusMap.values());

            // This path passes the interval map rather than the sprint map as the time range for
            // active-status logs. That differs from the status-pair path.
            List<TimeSeriesLog> activeStatusList = timeSeriesUtils.populateActiveStatusTimeSeries(sessionBoard, tenant, activeStatuses, sessionBoardIds, itemOfMatchingItemsMap, releventDates);

            // Remove the items that do not exist in items collection
            timeSeriesUtils.checkItemExistanceInCollection(activeStatusList);

            // Keeps only the ending-status logs of items that have at least one active-status log.
            // Items never in an active status drop out of the creation-date figures. This runs in
            // items × active logs time.
            Iterator<TimeSeriesLog> iterator = itemOfMatchingItemsMap.iterator();
            while (iterator.hasNext()) {
                TimeSeriesLog item = iterator.next();
                boolean itemFound = false;
                for (TimeSeriesLog activeStatus : activeStatusList) {
                    // Every active-status log must carry a non-null item id, or this comparison
                    // throws NullPointerException.
                    if (activeStatus.getItemId().equals(item.getItemId())) {
                        // Item found in activeStatusList, keep it
                        itemFound = true;
                        break;
                    }
                }
                if (!itemFound) {
                    // Item not found in activeStatusList, remove it from itemOfMatchingItemsMap
                    iterator.remove();
                }
            }
            // Removes farthest ending-status entries whose item was just dropped from
            // itemOfMatchingItemsMap. This keeps the two collections describing the same items.
            // The flag is reset after every entry so one match cannot carry over to the next.
            boolean itemFoundinFarthest = false;
            Iterator<Map.Entry<String, TimeSeriesLog>> farthestIterator = farthestEndingStatusMap.entrySet().iterator();

            while (farthestIterator.hasNext()) {
                Map.Entry<String, TimeSeriesLog> entry = farthestIterator.next();
                String itemId = entry.getValue().getItemId();
                for (TimeSeriesLog item : itemOfMatchingItemsMap) {
                    if (item.getItemId().equals(itemId)) {
                        itemFoundinFarthest = true;
                        break;
                    }
                }
                if (!itemFoundinFarthest) {
                    farthestIterator.remove();
                }
                itemFoundinFarthest = false;
            }

            HashMap<String, List<TimeSeriesLog>> teamStatusMap = new HashMap<>();
            HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
            HashMap<List<String>, List<TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
            HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();
            HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<>();
            HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
            HashMap<List<String>, List<TimeSeriesLog>> parentEpicMap = new HashMap<>();
            HashMap<List<String>, List<TimeSeriesLog>> customFieldsMap = new HashMap<>();
            Map<String, String> allGroupBysMap = new HashMap<>();

            String customFieldType = "";
            timeSeriesUtils = new TimeSeriesUtils(mongoTemplate,statusRepository);
            Date endDate = new Date();
            int counter = 0;
            // The last interval's end bounds the creation-date calculation. With no intervals
            // (unknown interval value or no sprints), endDate stays at the current time.
            Map.Entry<String, List<Date>>[] entries = releventDates.entrySet().toArray(new Map.Entry[0]);
            if (entries.length > 0) {
                List<Date> lastValue = entries[entries.length - 1].getValue();
                endDate = lastValue.get(1);
            }

            switch (groupBy) {
                case "teams":


                    Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByFurthestItemsMap(farthestEndingStatusMap);
                    teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
                    allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");
                    // Creation-date figures are bounded by the board creation date and the end of
                    // the last interval.
                    Map<String, Object> tempResult = timeSeriesUtils.getTeamEfficiencybyCreationDate(teamStatusMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult.get("intervals"));
                    result.put("categories", tempResult.get("categories"));
                    result.put("itemActiveCountsMap", tempResult.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult.get("itemIdsMap"));

                    break;

                case "cardType":
                    Map<String, Object> tempMap1 = timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(farthestEndingStatusMap);
                    issueTypeStatusMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap1.get("issueTypeStatusMap");
                    allGroupBysMap = (Map<String, String>) tempMap1.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap1.get("cardtypeColorMap");
                    Map<String, Object> tempResult1 = timeSeriesUtils.getCardTypeEfficiencybyCreationDate(issueTypeStatusMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult1.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult1.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult1.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult1.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult1.get("intervals"));
                    result.put("categories", tempResult1.get("categories"));
                    result.put("itemActiveCountsMap", tempResult1.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult1.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult1.get("itemIdsMap"));

                    break;

                case "plannedUnplanned":
                    Map<String, Object> tempMap2 = timeSeriesUtils.getPlannedUnPlannedGroupByFurthestItemsMap(farthestEndingStatusMap);
                    plannedUnplannedStatusMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap2.get("plannedUnplannedStatusMap");
                    allGroupBysMap = (Map<String, String>) tempMap2.get("allGroupBysMap");
                    Map<String, Object> tempResult2 = timeSeriesUtils.getPlannedUnplannedEfficiencybyCreationDate(plannedUnplannedStatusMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult2.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult2.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult2.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult2.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult2.get("intervals"));
                    result.put("categories", tempResult2.get("categories"));
                    result.put("itemActiveCountsMap", tempResult2.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult2.get("itemTotalCountsMap"));
                    break;
                case "jiraProject":
                    Map<String, Object> tempMap3 = timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(farthestEndingStatusMap, dashboard);
                    jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMap3.get("jiraProjectIssueTypeMap");
                    allGroupBysMap = (Map<String, String>) tempMap3.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap3.get("jiraProjectColorMap");
                    Map<String, Object> tempResult3 = timeSeriesUtils.getJiraProjectEfficiencybyCreationDate(jiraProjectIssueTypeMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult3.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult3.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult3.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult3.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult3.get("intervals"));
                    result.put("categories", tempResult3.get("categories"));
                    result.put("itemActiveCountsMap", tempResult3.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult3.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult3.get("itemIdsMap"));

                    break;
                case "tfsProject":
                    Map<String, Object> tempMap4 = timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(farthestEndingStatusMap, dashboard);
                    tfsProjectIssueTypeMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMap4.get("tfsProjectIssueTypeMap");
                    allGroupBysMap = (Map<String, String>) tempMap4.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap4.get("tfsProjectColorMap");
                    Map<String, Object> tempResult4 = timeSeriesUtils.getTFSProjectEfficiencybyCreationDate(tfsProjectIssueTypeMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult4.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult4.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult4.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult4.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult4.get("intervals"));
                    result.put("categories", tempResult4.get("categories"));
                    result.put("itemActiveCountsMap", tempResult4.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult4.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult4.get("itemIdsMap"));

                    break;
                case "areaPath":
                    Map<String, Object> tempMap5 = timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(farthestEndingStatusMap, dashboard);
                    areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap5.get("areaPathMap");
                    allGroupBysMap = (Map<String, String>) tempMap5.get("allGroupBysMap");
                    groupbyIdColorMap = (Map<String, String>) tempMap5.get("areaPathColorMap");
                    Map<String, Object> tempResult5 = timeSeriesUtils.getAreaPathEfficiencybyCreationDate(areaPathMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult5.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult5.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult5.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult5.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult5.get("intervals"));
                    result.put("categories", tempResult5.get("categories"));
                    result.put("itemActiveCountsMap", tempResult5.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult5.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult5.get("itemIdsMap"));

                    break;
                case "epic":
                    Map<String, Object> tempMap6 = timeSeriesUtils.getParentEpicGroupByFurthestItemsMap(farthestEndingStatusMap);
                    parentEpicMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap6.get("parentEpicMap");
                    allGroupBysMap = (Map<String, String>) tempMap6.get("allGroupBysMap");
                    Map<String, Object> tempResult6 = timeSeriesUtils.getParentEpicEfficiencybyCreationDate(parentEpicMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                    itemsDaysMap = (Map<String, Double>) tempResult6.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempResult6.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempResult6.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempResult6.get("itemGroupByMap");
                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);
                    result.put("intervals", tempResult6.get("intervals"));
                    result.put("categories", tempResult6.get("categories"));
                    result.put("itemActiveCountsMap", tempResult6.get("itemActiveCountsMap"));
                    result.put("itemTotalCountsMap", tempResult6.get("itemTotalCountsMap"));
                    result.put("itemIdsMap", tempResult6.get("itemIdsMap"));

                    break;
                default:
                    // Same "prefix-field" rule as the other branch: text between the first and
                    // second dash, and an exception if groupBy has no dash.
                    String[] parts = groupBy.split("-");
                    String groupByvalue = parts[1];
                    if (farthestEndingStatusMap.size() > 0) {
                        // Only the first farthest ending-status entry decides between Jira and TFS
                        // custom fields. Its iteration order is whatever the HashMap yields.
                        Map.Entry<String, TimeSeriesLog> firstEntry = farthestEndingStatusMap.entrySet().iterator().next();

                        // The value here is the farthest ending-status log of that entry.
                        TimeSeriesLog earliestItem = firstEntry.getValue();
                        if (earliestItem.getItemId() != null) {
                            customFieldType = "jiraCustomFields";
                            Query queryForItem = new Query(Criteria.where("_id").is(new ObjectId(earliestItem.getItemId())));
                            Item tempItem = mongoTemplate.findOne(queryForItem, Item.class);
                            // Jira fields take precedence. With neither Jira nor TFS fields on the
                            // item, the result holds only the empty defaults.
                            if (tempItem.getJiraFieldByKey() != null) {
                                Map<String, Object> tempMap7 = timeSeriesUtils.getJiraCustomFieldsGroupByFurthestItemsMap(farthestEndingStatusMap, groupByvalue);
                                customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap7.get("customFieldsMap");
                                allGroupBysMap = (Map<String, String>) tempMap7.get("allGroupBysMap");
                                Map<String, Object> tempResult7 = timeSeriesUtils.getJiraCustomFieldEfficiencybyCreationDate(customFieldsMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                                itemsDaysMap = (Map<String, Double>) tempResult7.get("itemsDaysMap");
                                itemTeamsMap = (Map<String, String>) tempResult7.get("itemTeamsMap");
                                itemSprintsMap = (Map<String, String>) tempResult7.get("itemSprintsMap");
                                itemGroupbyMap = (Map<String, String>) tempResult7.get("itemGroupByMap");
                                result.put("relevantDates",TimeSeriesUtils.handleTimeZone(releventDates));
                                result.put("itemTeamsMap", itemTeamsMap);
                                result.put("itemSprintsMap", itemSprintsMap);
                                result.put("itemGroupByMap", itemGroupbyMap);
                                result.put("intervals", tempResult7.get("intervals"));
                                result.put("categories", tempResult7.get("categories"));
                                result.put("itemActiveCountsMap", tempResult7.get("itemActiveCountsMap"));
                                result.put("itemTotalCountsMap", tempResult7.get("itemTotalCountsMap"));

                            } else if (tempItem.getTfsFieldByKey() != null) {
                                customFieldType = "tfsCustomFields";
                                Map<String, Object> tempMap7 = timeSeriesUtils.getTFSCustomFieldsGroupByFurthestItemsMap(farthestEndingStatusMap, groupByvalue);
                                customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap7.get("customFieldsMap");
                                allGroupBysMap = (Map<String, String>) tempMap7.get("allGroupBysMap");
                                Map<String, Object> tempResult7 = timeSeriesUtils.getTFSCustomFieldEfficiencybyCreationDate(customFieldsMap, activeStatusList, releventDates, allIntervals, interval, sessionBoardIds, tenant, sessionBoard.getCreationDate(), endDate);
                                itemsDaysMap = (Map<String, Double>) tempResult7.get("itemsDaysMap");
                                itemTeamsMap = (Map<String, String>) tempResult7.get("itemTeamsMap");
                                itemSprintsMap = (Map<String, String>) tempResult7.get("itemSprintsMap");
                                itemGroupbyMap = (Map<String, String>) tempResult7.get("itemGroupByMap");
                                result.put("relevantDates",TimeSeriesUtils.handleTimeZone(releventDates));
                                result.put("itemTeamsMap", itemTeamsMap);
                                result.put("itemSprintsMap", itemSprintsMap);
                                result.put("itemGroupByMap", itemGroupbyMap);
                                result.put("intervals", tempResult7.get("intervals"));
                                result.put("categories", tempResult7.get("categories"));
                                result.put("itemActiveCountsMap", tempResult7.get("itemActiveCountsMap"));
                                result.put("itemTotalCountsMap", tempResult7.get("itemTotalCountsMap"));

                            }

                        }
                        break;
                    }
            }
            // allGroupBys is always present in this mode as well.
            result.put("allGroupBys", allGroupBysMap);
        }
        // These two keys are set in both modes. They are empty maps when no grouping ran or
        // nothing matched.
        result.put("groupIdColorMap",groupbyIdColorMap);
        result.put("itemsDaysMap",itemsDaysMap);
        return result;
    }

    // Collects completed items, groups them and builds the flow velocity result map.
    @Override
    public Map<String, Object> getItemsForFlowVelocity(SessionBoard sessionBoard, String sessionBoardIds,
                                                       String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType,
                                                       final String groupBy, String boardItemsFilter, Date startDate, Date endDate, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws ExecutionException, InterruptedException {

        Map<String, Object> result = new HashMap<>();

        Map<String, Long> itemsDaysMap = new HashMap<>();
        Map<String, String> itemTeamsMap = new HashMap<>();
        Map<String, String> itemSprintsMap = new HashMap<>();
        Map<String, String> itemGroupbyMap = new HashMap<>();

        // Only the map matching groupBy gets filled. The others stay empty so the second switch
        // never reads null.
        HashMap<String, List<TimeSeriesLog>> teamStatusMap = new HashMap<>();
        HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
        HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();
        HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> parentEpicMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> customFieldsMap = new HashMap<>();
        Map<String, String> groupbyIdColorMap = new HashMap<>();
        Map<String, String> allGroupBysMap = new HashMap<>();

        // An empty value means neither custom-field branch in the second switch runs.
        String customFieldType = "";
        // The item ids to search are the keys of itemTags. They stay empty when itemTags is not
        // valid.
        List<String> searchedItemIds = new ArrayList<String>();
        Set<String> itemIds = new HashSet<>();
        if (PropertyValidator.isValid(itemTags)) {
            searchedItemIds.addAll(itemTags.keySet());
        }

        // A new helper is built on every call from the injected template and status repository.
        timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
        //get all sprints from session board
        Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
        // Key order here decides which sprint counts as the last one below.
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());

        // This stays empty when the board has no sprint dates, so every later step works on empty
        // input.
        List<TimeSeriesLog> completionStatusItemsList = new ArrayList<>();

        // The window ends at element 1 of the date list of the last key in sprintDates' iteration
        // order. That list needs at least two entries.
        if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)) {
            // verify if given items in active status were also present in completion status at some point in time or not, from timeseries collection
            completionStatusItemsList = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, listOfActiveStatus, sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
            // check if all relevant items are present in items collection, since timeseries logs collection contains items even if it were deleted at some point in time, we check with existing items because we want to ignore items that no longer exist in collection
            timeSeriesUtils.checkItemExistanceInCollection(completionStatusItemsList);
        }

        // if list is valid, it needs to be filtered for planned/unplanned
        if (!completionStatusItemsList.isEmpty()) {
            // based on the planned/unplanned filter, retrieve items
            switch (boardItemsFilter) {
                // When items are present, boardItemsFilter must be non-null, because a switch on a
                // null String throws NullPointerException. Any other value keeps all items. Each
                // filter gets a copy of the list. A null result becomes an empty list.
                case "unplanned-items":
                    //retrieves the unplanned items
                    List<TimeSeriesLog> filteredItems = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(new ArrayList<>(completionStatusItemsList), tenant);
                    completionStatusItemsList = filteredItems != null ? filteredItems : new ArrayList<>();
                    break;
                case "planned-items":
                    //retrieves the planned items
                    filteredItems = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(new ArrayList<>(completionStatusItemsList), tenant);
                    completionStatusItemsList = filteredItems != null ? filteredItems : new ArrayList<>();
                    break;
            }
        }

        // Every group-by below reads this map, not the filtered list.
        Map<String, TimeSeriesLog> completionStatusItemsMap = timeSeriesUtils.populateFarthestStatusMapForVelocity(completionStatusItemsList, selectedIssueType, sessionBoardIds);

        Map<String, List<Date>> releventDates = new LinkedHashMap<>();

        Sort byEventTimeAsc = new Sort(Sort.Direction.ASC, "eventTime");

        // This is always the time of the call, since nothing in this method reassigns it before it
        // is passed to getDatesOfCFD.
        Date firstEntryDate = new Date();

        // groupBy must be non-null, or the String switch throws. Each case reads its maps by the
        // fixed keys that the matching TimeSeriesUtils method writes. Renaming a key on either
        // side yields null here.
        switch (groupBy) {
            case "teams":
                Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByFurthestItemsMap(completionStatusItemsMap);

                teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

                break;
            case "cardType":
                tempMap = timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(completionStatusItemsMap);

                issueTypeStatusMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap.get("issueTypeStatusMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("cardtypeColorMap");

                break;

            // No colour map is read for this group-by, so groupIdColorMap stays empty.
            case "plannedUnplanned":

                tempMap = timeSeriesUtils.getPlannedUnPlannedGroupByFurthestItemsMap(completionStatusItemsMap);

                plannedUnplannedStatusMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("plannedUnplannedStatusMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                break;

            case "jiraProject":
                tempMap = timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMap.get("jiraProjectIssueTypeMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("jiraProjectColorMap");
                break;

            case "tfsProject":

                tempMap = timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                tfsProjectIssueTypeMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMap.get("tfsProjectIssueTypeMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("tfsProjectColorMap");
                break;

            case "areaPath":

                tempMap = timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(completionStatusItemsMap, dashboard);

                areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("areaPathMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String>) tempMap.get("areaPathColorMap");
                break;


            // No colour map is read for this group-by either.
            case "epic":
                tempMap = timeSeriesUtils.getParentEpicGroupByFurthestItemsMap(completionStatusItemsMap);

                parentEpicMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("parentEpicMap");
                allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                break;

            default:
                // A custom-field group-by must have the form "prefix-value" and contain at least
                // one '-', or parts[1] throws ArrayIndexOutOfBoundsException. Only the segment
                // between the first and second '-' is used: "cf-abc-def" gives "abc". This split
                // runs even when there are no items.
                String[] parts = groupBy.split("-");
                String groupByvalue = parts[1];

                if (completionStatusItemsList.size() > 0) {
                    // This is the first entry in the map's iteration order. If the issue-type
                    // filter leaves this map empty while the list is not, next() throws
                    // NoSuchElementException.
                    Map.Entry<String, TimeSeriesLog> firstEntry = completionStatusItemsMap.entrySet().iterator().next();
                    TimeSeriesLog earliestItem = firstEntry.getValue();

                    if (earliestItem.getItemId() != null) {
                        // The Jira or TFS choice for every item rests on this one item's stored
                        // fields. If it has neither field map, customFieldType stays
                        // "jiraCustomFields" while customFieldsMap stays empty, so the second
                        // switch builds velocity from an empty map.
                        customFieldType = "jiraCustomFields";

                        // itemId must be a valid ObjectId hex string, or the ObjectId constructor
                        // throws IllegalArgumentException.
                        Query queryForItem = new Query(Criteria.where("_id").is(new ObjectId(earliestItem.getItemId())));
                        Item tempItem = mongoTemplate.findOne(queryForItem, Item.class);

                        if (tempItem.getJiraFieldByKey() != null) {

                            tempMap = timeSeriesUtils.getJiraCustomFieldsGroupByFurthestItemsMap(completionStatusItemsMap, groupByvalue);

                            customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("customFieldsMap");
                            allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
                        } else if (tempItem.getTfsFieldByKey() != null) {

                            customFieldType = "tfsCustomFields";
                            tempMap = timeSeriesUtils.getTFSCustomFieldsGroupByFurthestItemsMap(completionStatusItemsMap, groupByvalue);

                            customFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("customFieldsMap");
                            allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");

                        }

                    }

                }
        }
        // This is passed empty to each velocity builder. The "intervals" entry in the result comes
        // from the builder's returned map.
        List<String> allIntervals = new ArrayList<>();
        // The "categories" set here survives only when no case below overwrites it. That happens
        // for a custom-field group-by whose first item was never read.
        releventDates = timeSeriesUtils.getDatesOfCFD(interval, sessionBoard, firstEntryDate, startDate, endDate);
        result.put("categories", releventDates.keySet());

        // These case labels must stay in step with the first switch, because each case reads the
        // grouped map built there. plannedUnplanned and the custom-field branches write no
        // itemIdsMap. plannedUnplanned, epic and the custom-field branches leave itemIds empty.
        switch (groupBy) {
            case "teams":

                Map<String, Object> tempMap = timeSeriesUtils.getTeamVelocitybyCompletion(teamStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                // "relevantDates" is set only by a matched case. It is absent when no case
                // applies.
                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "cardType":

                tempMap = timeSeriesUtils.getCardTypeVelocitybyCompletion(issueTypeStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "plannedUnplanned":

                tempMap = timeSeriesUtils.getPlannedUnplannedVelocitybyCompletion(plannedUnplannedStatusMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));

                break;

            case "jiraProject":

                tempMap = timeSeriesUtils.getJiraProjectVelocitybyCompletion(jiraProjectIssueTypeMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "tfsProject":

                tempMap = timeSeriesUtils.getTFSProjectVelocitybyCompletion(tfsProjectIssueTypeMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            case "areaPath":
                tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(areaPathMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");
                itemIds = (Set) tempMap.get("itemIds");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));
                break;
            case "epic":

                tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(parentEpicMap, releventDates, allIntervals, interval, listOfActiveStatus);

                itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                result.put("itemTeamsMap", itemTeamsMap);
                result.put("itemSprintsMap", itemSprintsMap);
                result.put("itemGroupByMap", itemGroupbyMap);

                result.put("intervals", tempMap.get("intervals"));
                result.put("categories", tempMap.get("categories"));
                result.put("itemIdsMap", tempMap.get("itemIdsMap"));

                break;

            default:
                if (customFieldType.equals("jiraCustomFields")) {

                    tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(customFieldsMap, releventDates, allIntervals, interval, listOfActiveStatus);

                    itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);

                    result.put("intervals", tempMap.get("intervals"));
                    result.put("categories", tempMap.get("categories"));

                } else if (customFieldType.equals("tfsCustomFields")) {
                    tempMap = timeSeriesUtils.getStringTypeVelocitybyCompletion(customFieldsMap, releventDates, allIntervals, interval, listOfActiveStatus);

                    itemsDaysMap = (Map<String, Long>) tempMap.get("itemsDaysMap");
                    itemTeamsMap = (Map<String, String>) tempMap.get("itemTeamsMap");
                    itemSprintsMap = (Map<String, String>) tempMap.get("itemSprintsMap");
                    itemGroupbyMap = (Map<String, String>) tempMap.get("itemGroupByMap");

                    result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
                    result.put("itemTeamsMap", itemTeamsMap);
                    result.put("itemSprintsMap", itemSprintsMap);
                    result.put("itemGroupByMap", itemGroupbyMap);

                    result.put("intervals", tempMap.get("intervals"));
                    result.put("categories", tempMap.get("categories"));

                }

                break;
        }

        // drop group-bys that no item key refers to
        if (PropertyValidator.isValid(itemTeamsMap) && PropertyValidator.isValid(allGroupBysMap)) {

            // Removal goes through the iterator so the map is not changed underneath the loop,
            // which would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, String>> iterator = allGroupBysMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String teamName = entry.getValue();
                // This is a substring test on ":" plus the group name. A group named "Alpha" is
                // kept when a key contains ":Alpha2", so a name that prefixes another name never
                // gets dropped.
                boolean teamExists = itemTeamsMap.keySet().stream()
                        .anyMatch(key -> key.contains(":" + teamName));
                if (!teamExists) {
                    iterator.remove();
                }
            }
        }

        // This block runs only for the statusCategory selection and a non-empty itemIds. itemIds
        // is filled only by the teams, cardType, jiraProject, tfsProject and areaPath group-bys.
        if ("statusCategory".equals(radioTypeSelection) && PropertyValidator.isValid(itemIds)) {
            List<ObjectId> itemIdsObjectList = new ArrayList<>();
            for (String itemId : itemIds) {
                // Every id must be a valid ObjectId hex string, or the conversion throws.
                itemIdsObjectList.add(new ObjectId(itemId));
            }
            Map<String, List<String>> itemStatusMap = new HashMap<>();
            // Spring Data maps the "id" property to the "_id" field. The projection returns status
            // and, by default, _id.
            Query queryForItem = new Query(Criteria.where("id").in(itemIdsObjectList));
            queryForItem.fields().include("status");
            List<Item> itemsList = mongoTemplate.find(queryForItem, Item.class);
            for (Item item : itemsList) {
                // Each returned document has a distinct id, so each list normally holds one entry.
                List<String> tempStatus = itemStatusMap.getOrDefault(item.getId(), new ArrayList<>());
                if (PropertyValidator.isValid(item.getStatus())) {
                    // There is no separator before the marker. Title "Done" and category "DONE"
                    // give "Donestatus_category:DONE". Items without a valid status get no entry
                    // at all.
                    tempStatus.add(item.getStatus().getTitle() + "status_category" + ":" + item.getStatus().getCategory());
                    itemStatusMap.put(item.getId(), tempStatus);
                }
            }
            result.put("itemStatusMap", itemStatusMap);
        }
        // These three keys are always present, possibly as empty maps.
        result.put("itemsDaysMap", itemsDaysMap);
        result.put("allGroupBys", allGroupBysMap);
        result.put("groupIdColorMap", groupbyIdColorMap);

        return result;

    }

    // waiting statuses, groups them by the requested dimension, and assembles the result map.
    @SuppressWarnings("unchecked")
	@Override
    public Map<String, Object> getItemsForFlowLoad(SessionBoard sessionBoard, String sessionBoardIds, String tenant, List<String> activeStatusids, List<String> waitingStatusIds,
                                                   List<Status> statusList,  String interval, List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, // time parameters
                                                   String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags ) throws ExecutionException, InterruptedException {

        // Result keys depend on the groupBy branch. Only allGroupBys and groupIdColorMap are
        // written in every case.
        Map<String, Object> result = new HashMap<>();
        Map<String, List<TimeSeriesLog>> groupingCriteriaMap = new HashMap<>();


        Map<String, String> groupbyIdColorMap = new HashMap<String, String>();

        // The utility is built per call from the injected template and status repository and
        // stored in the field.
        timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

        List<String> searchedItemIds = new ArrayList<>();
    	// The keys of itemTags become the item id filter. When itemTags is not valid, an empty id
    	// list is passed to the queries instead.
    	if (PropertyValidator.isValid(itemTags)){
    		searchedItemIds.addAll(itemTags.keySet());
    	}

        List<TimeSeriesLog> startingStatusMatch  = new ArrayList<TimeSeriesLog>();
        List<TimeSeriesLog> endingStatusMatch  = new ArrayList<TimeSeriesLog>();


        Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
        List<String> allSprints = new ArrayList<>(sprintDates.keySet());

        // When the board has no sprints, both status lists stay empty. Every later map is then
        // built from nothing.
        if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)){
            // The query window runs from the board's creation date to the second date of the last
            // sprint. "Last" means last in the key order of the sprint map. Both status queries
            // share this window, so their results cover the same span.
            startingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, activeStatusids, sessionBoard.getCreationDate(), (sprintDates.get(allSprints.get(allSprints.size() -1)).get(1)), tenant, "itemTimeSeries", sessionBoard.getId());
            // Waiting statuses are fetched with the same item ids, window, tenant and collection
            // name as the active ones. Only the status id list differs.
            endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, waitingStatusIds, sessionBoard.getCreationDate(), (sprintDates.get(allSprints.get(allSprints.size() -1)).get(1)), tenant, "itemTimeSeries", sessionBoard.getId());
        }


            // The planned/unplanned team-container filter runs only when both lists are non-empty.
            // If either is empty, both lists pass through unfiltered. Any other boardItemsFilter
            // value also leaves them unchanged. boardItemsFilter must not be null because equals
            // is called on it.
            if (!(startingStatusMatch.isEmpty() || endingStatusMatch.isEmpty())){
                if (boardItemsFilter.equals("unplanned-items"))
                {
                	startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(startingStatusMatch, tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(endingStatusMatch, tenant);
                }
                else if (boardItemsFilter.equals("planned-items"))
                {
                    startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(startingStatusMatch, tenant);
                    endingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(endingStatusMatch, tenant);
                }
            }

        // Combine all status IDs
        List<String> combinedStatusIds = new ArrayList<>(activeStatusids);
        combinedStatusIds.addAll(waitingStatusIds);

        Map<String, List<TimeSeriesLog>> allStatusMap = new HashMap<>();

        timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

        Map<String, TimeSeriesLog> activeStatusMap = new HashMap<>();
        Map<String, TimeSeriesLog> waitingStatusMap = new HashMap<>();


        // Active statuses keep the earliest entry per key and waiting statuses keep the farthest.
        // So each key in combinedMap holds at most one active entry followed by at most one
        // waiting entry.
        activeStatusMap = timeSeriesUtils.populateEarliestStatusMap(startingStatusMatch, selectedIssueType, sessionBoardIds);
        waitingStatusMap = timeSeriesUtils.populateFarthestStatusMap(endingStatusMatch, selectedIssueType, sessionBoardIds);

        Map<String, List<TimeSeriesLog>> combinedMap = new HashMap<>();

        for (Map.Entry<String, TimeSeriesLog> entry : activeStatusMap.entrySet()) {
            combinedMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }


        for (Map.Entry<String, TimeSeriesLog> entry : waitingStatusMap.entrySet()) {
            combinedMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }


        // XXXXXXXXXXXXXXXXXXXXXXXXXXX
        // DATES
        // XXXXXXXXXXXXXXXXXXXXXXXXXXX

        Map<String, List<Date>> releventDates = new LinkedHashMap<>();

        // XXXXXXXXXXXXXXXXXXXXXXXXXXX
        // GROUP BY
        // XXXXXXXXXXXXXXXXXXXXXXXXXXX

        List<AbstractMap.SimpleEntry<String, TimeSeriesLog>> combinedList = new ArrayList<>();

        for (Map.Entry<String, TimeSeriesLog> entry : activeStatusMap.entrySet()) {
            combinedList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
        }

        for (Map.Entry<String, TimeSeriesLog> entry : waitingStatusMap.entrySet()) {
            combinedList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
        }

        HashMap<String, List<TimeSeriesLog>> teamStatusMap = new HashMap<>();
        HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> plannedUnplannedStatusMap = new HashMap<>();
        HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();
        HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> parentEpicMap = new HashMap<>();
        HashMap<List<String>, List<TimeSeriesLog>> customFieldsMap = new HashMap<>();

        Map<String,String> allGroupBysMap = new HashMap<>();

        String customFieldType = "";
        // A groupBy value without a case here leaves every grouping map empty. It also leaves
        // allGroupBysMap and the color map empty. "epic" sets no color map, so groupIdColorMap is
        // returned empty for it.
        switch (groupBy){
            case "teams":
                Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByForFlowLoad(combinedMap);
                // These unchecked casts depend on the utility returning a HashMap under each exact
                // key name. A different map type or value type fails with ClassCastException at
                // assignment, and a renamed key yields null.
                teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
                allGroupBysMap = (Map<String,String>) tempMap.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String >) tempMap.get("teamIdColorMap");
                break;
            case "cardType":
                Map<String,Object> tempMap1 = timeSeriesUtils.getCardTypeGroupForFlowLoad(combinedMap);
                issueTypeStatusMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap1.get("issueTypeStatusMap");
                allGroupBysMap = (Map<String,String>) tempMap1.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String >) tempMap1.get("cardtypeColorMap");
                break;
            case "jiraProject":
                Map<String,Object> tempMapJiraProejct = timeSeriesUtils.getJiraProjectGroupByForFlowload(combinedMap, dashboard);
                jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMapJiraProejct.get("jiraProjectIssueTypeMap");
                allGroupBysMap = (Map<String,String>) tempMapJiraProejct.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String >) tempMapJiraProejct.get("jiraProjectColorMap");
                break;
            case "tfsProject":
            	Map<String,Object> tempMapTFSProejct = timeSeriesUtils.getTFSProjectGroupByForFlowload(combinedMap, dashboard);
            	tfsProjectIssueTypeMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMapTFSProejct.get("tfsProjectIssueTypeMap");
                allGroupBysMap = (Map<String,String>) tempMapTFSProejct.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String >) tempMapTFSProejct.get("tfsProjectColorMap");
                break;
            case "areaPath":
                Map<String,Object> tempMapAreaPath = timeSeriesUtils.getAreaPathGroupByForFlowload(combinedMap, dashboard);
                areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMapAreaPath.get("areaPathMap");
                allGroupBysMap = (Map<String,String>) tempMapAreaPath.get("allGroupBysMap");
                groupbyIdColorMap = (Map<String, String >) tempMapAreaPath.get("areaPathColorMap");
                break;
            case "epic":
                Map<String,Object> tempMapPrntEpic = timeSeriesUtils.getParentEpicGroupByForFlowload(combinedMap);
                parentEpicMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMapPrntEpic.get("parentEpicMap");
                allGroupBysMap = (Map<String,String>) tempMapPrntEpic.get("allGroupBysMap");
                break;
        }

        List<String> allIntervals = new ArrayList<>();
        // "days" fills allIntervals from dateStart/dateEnd and leaves releventDates empty. The
        // sprint-based intervals leave allIntervals empty. Any other value leaves both empty.
        switch (interval) {
            case "sprints":
                releventDates = timeSeriesUtils.getSprintDates(sessionBoard);
                break;

            case "weekly":
                if (!allSprints.isEmpty()) {
                    // The weekly range spans from the first date of the first sprint to the second
                    // date of the last sprint, in key order.
                    Date startDate = sprintDates.get(allSprints.get(0)).get(0);
                    Date endDate = sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1);

                    long startTime = startDate.getTime();
                    long endTime = endDate.getTime();

                    // This is one week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The
                    // long suffix keeps the product out of int arithmetic.
                    long weekMillis = 7 * 24 * 60 * 60 * 1000L;

                    for (long weekStart = startTime; weekStart <= endTime; weekStart += weekMillis) {
                        Date weekStartDate = new Date(weekStart);
                        // A week ends six days after it starts, clamped to the last sprint end.
                        // For example, with a 10-day range the weeks are [day 0, day 6] and [day
                        // 7, day 10]. The arithmetic is in plain milliseconds, so daylight-saving
                        // shifts are not adjusted.
                        Date weekEndDate = new Date(Math.min(weekStart + 6 * 24 * 60 * 60 * 1000L, endTime));

                        // A fresh current time is read on every pass. The loop stops at the first
                        // week that starts in the future, so the series never extends past the
                        // current week even if the last sprint ends later.
                        if (weekStartDate.after(new Date())) break;
                        // Labels are numbered from the current map size. releventDates starts
                        // empty here, so the labels run Week 1, Week 2, … in insertion order,
                        // which the LinkedHashMap preserves.
                        releventDates.put("Week " + (releventDates.size() + 1), Arrays.asList(weekStartDate, weekEndDate));
                    }
                }
                break;

            case "monthly":
                // The calendar uses the default time zone and locale. It is positioned at the
                // first sprint's start before month boundaries are derived.
                Calendar calendar = Calendar.getInstance();
                if (!allSprints.isEmpty()) {
                    calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
                    releventDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar, sprintDates.get(allSprints.get(0)).get(0), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
                }
                break;
            case "days":
                // Only the "days" interval takes its range from dateStart and dateEnd rather than
                // from sprint dates.
                allIntervals = timeSeriesUtils.getAllDates(dateStart, dateEnd);
                break;
        }

        switch (groupBy) {
	        case "teams":
	        	Map<String, Object> tempResult = timeSeriesUtils.getTeamLoadByCompletion(teamStatusMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	// Interval dates go through handleTimeZone before they are returned. The map built
	        	// above is passed in, not a copy made here.
	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResult.get("intervals"));
	        	result.put("categories", tempResult.get("categories"));
	        	result.put("activeIntervals", tempResult.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResult.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResult.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResult.get("itemIdsMap"));
	        	break;

	        case "cardType":
	        	Map<String, Object> tempResultCardType = timeSeriesUtils.getCardTypeLoadByCompletion(issueTypeStatusMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResultCardType.get("intervals"));
	        	result.put("categories", tempResultCardType.get("categories"));
	        	result.put("activeIntervals", tempResultCardType.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultCardType.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultCardType.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultCardType.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResultCardType.get("itemIdsMap"));

	            break;
	        case "plannedUnplanned":
	        	Map<String, Object> tempResultPlannedUnplanned = timeSeriesUtils.getStringLoadByCompletion(plannedUnplannedStatusMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	// This branch writes neither relevantDates nor itemIdsMap into the result, unlike
	        	// the other groupings.
	        	result.put("intervals", tempResultPlannedUnplanned.get("intervals"));
	        	result.put("categories", tempResultPlannedUnplanned.get("categories"));
	        	result.put("activeIntervals", tempResultPlannedUnplanned.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultPlannedUnplanned.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultPlannedUnplanned.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultPlannedUnplanned.get("itemTeamsMap"));
	            break;

	        case "jiraProject":
	        	Map<String, Object> tempResultJiraProject = timeSeriesUtils.getJiraProjectLoadByCompletion(jiraProjectIssueTypeMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResultJiraProject.get("intervals"));
	        	result.put("categories", tempResultJiraProject.get("categories"));
	        	result.put("activeIntervals", tempResultJiraProject.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultJiraProject.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultJiraProject.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultJiraProject.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResultJiraProject.get("itemIdsMap"));
	            break;
	            
	        case "tfsProject":
	        	Map<String, Object> tempResultTFSProject = timeSeriesUtils.getTFSProjectLoadByCompletion(tfsProjectIssueTypeMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResultTFSProject.get("intervals"));
	        	result.put("categories", tempResultTFSProject.get("categories"));
	        	result.put("activeIntervals", tempResultTFSProject.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultTFSProject.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultTFSProject.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultTFSProject.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResultTFSProject.get("itemIdsMap"));
	            break;
	        case "areaPath":
	        	Map<String, Object> tempResultareaPath = timeSeriesUtils.getStringLoadByCompletion(areaPathMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResultareaPath.get("intervals"));
	        	result.put("categories", tempResultareaPath.get("categories"));
	        	result.put("activeIntervals", tempResultareaPath.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultareaPath.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultareaPath.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultareaPath.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResultareaPath.get("itemIdsMap"));
	            break;

	        case "epic":
	        	Map<String, Object> tempResultEpic = timeSeriesUtils.getStringLoadByCompletion(parentEpicMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);

	        	result.put("relevantDates", TimeSeriesUtils.handleTimeZone(releventDates));
	        	result.put("intervals", tempResultEpic.get("intervals"));
	        	result.put("categories", tempResultEpic.get("categories"));
	        	result.put("activeIntervals", tempResultEpic.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultEpic.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultEpic.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultEpic.get("itemTeamsMap"));
	        	result.put("itemIdsMap", tempResultEpic.get("itemIdsMap"));
	            break;
	        default:
            if (customFieldType.equals("jiraCustomFields") || customFieldType.equals("tfsCustomFields")) {     // We handle (Jira)Custom Field Containers as StringLoad.
                Map<String, Object> tempResultCustomField = timeSeriesUtils.getStringLoadByCompletion(customFieldsMap, releventDates, allIntervals, interval, activeStatusids, waitingStatusIds, allGroupBysMap);
	        	result.put("intervals", tempResultCustomField.get("intervals"));
	        	result.put("categories", tempResultCustomField.get("categories"));
	        	result.put("activeIntervals", tempResultCustomField.get("activeIntervals"));
	        	result.put("waitingIntervals", tempResultCustomField.get("waitingIntervals"));
	        	result.put("itemStatusMap", tempResultCustomField.get("itemStatusMap"));
	        	result.put("itemTeamsMap", tempResultCustomField.get("itemTeamsMap"));
                break;
            }
		}

        // Both keys are always written, even when no grouping matched and the maps are empty.
        result.put("allGroupBys", allGroupBysMap);
        result.put("groupIdColorMap", groupbyIdColorMap);
        return result;
    }

	/**
	 * Calculates flow load data grouped by intervals and relevant entities.
	 * Fetches timeseries entries, computes status and team groupings,
	 * and structures the results into a flow load map.
	 *
	 * @param sessionBoard active session board
	 * @param tenant current tenant
	 * @param activeStatusids IDs of active statuses
	 * @param waitingStatusIds IDs of waiting statuses
	 * @param statusList list of statuses
	 * @param interval selected time interval
	 * @param selectedIssueType selected issue type filter
	 * @param groupBy grouping criteria
	 * @param dateStart start date filter
	 * @param dateEnd end date filter
	 * @param boardItemsFilter board item filter
	 * @param dashboard dashboard context
	 * @param itemTags selected item tags
	 * @param radioTypeSelection selection type for radio filters
	 * @return map containing flow load data
	 */
	@Override
	public Map<String, Object> getFlowLoad(SessionBoard sessionBoard, String sessionBoardIds, String tenant,
			List<String> activeStatusids, List<String> waitingStatusIds, List<Status> statusList, String interval,
			List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String boardItemsFilter,
			Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws Exception {
		// Base for the elapsed seconds printed in each progress log line.
		long startTime = System.currentTimeMillis();
		String message =  "Going to execute getFlowLoad() at: " + ((startTime - startTime) / 1000.0F);
		LOGGER.info(message);	
		Map<String, Object> result = new HashMap<>();
		Map<String, Map<String, Object>> sprintsCount = new HashMap<>();
		List<TimeSeriesLog> matchedItems = new ArrayList<TimeSeriesLog>();
		Map<String, Object> finalMap = new HashMap<>();
		List<String> searchedItemIds = new ArrayList<>();
		Map<String, String> allGroupBysMap = new HashMap<String, String>();
		Map<String, String> groupbyIdColorMap = new HashMap<String, String>();
		Map<String, TimeSeriesLog> finalActiveMap = new HashMap<String, TimeSeriesLog>();

		if(PropertyValidator.isValid(itemTags)) {
			searchedItemIds.addAll(itemTags.keySet());
		}
		timeSeriesUtils = new TimeSeriesUtils(this.mongoTemplate, statusRepository);
		// The weekly and monthly ranges take the first key's start date and the last key's end
		// date, so they depend on this map's key order. Each value is read as [start, end].
		Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDatesWithFuture(sessionBoard);
		List<String> allSprints = new ArrayList<>(sprintDates.keySet());
		List<String> allIntervals = new ArrayList<>();
		Map<String, List<Date>> releventDates = new LinkedHashMap<String, List<Date>>();
		// A null interval throws here, before the try, so the exception reaches the caller. "days"
		// fills only allIntervals and leaves releventDates empty, as does any unknown value. An
		// empty releventDates skips the container section further down.
		switch(interval) {
		case "sprints":
			releventDates = timeSeriesUtils.getSprintDatesIdMap(sessionBoard);
			break;
		case "weekly":
			/*
			 * For weekly intervals, the span from the first sprint's start date to the last
			 * sprint's end date is split into 7-day weeks. Weeks starting in the future are
			 * not added.
			 */
			if(!allSprints.isEmpty()) {
				Date startDate = sprintDates.get(allSprints.get(0)).get(0);  // StartDate
				Date endDate = sprintDates.get(allSprints.get(allSprints.size() -1)).get(1);    // endDate
				long endTime = endDate.getTime();
				long weekStart = startDate.getTime();
				// generate weekly intervals
				while (weekStart <= endTime) {
					Date weekStartDate = new Date(weekStart);
					// A week ends six days after its start, capped at the last sprint's end, and
					// the next week starts seven days later. Six days is 518,400,000 ms and seven
					// is 604,800,000 ms; the long suffix keeps the products in long arithmetic.
					Date weekEndDate = new Date(Math.min(weekStart + 6 * 24 * 60 * 60 * 1000L, endTime));
					// Week starts only grow, so once one lies in the future all later ones do too.
					if(weekStartDate.after(new Date())){
						break;
					}
					// Labels count from the current size, giving "Week 1", "Week 2" and so on.
					// These labels become releventDates keys, which are later queried as container
					// _id values.
					releventDates.put("Week " + (releventDates.size() + 1),Arrays.asList(weekStartDate, weekEndDate));
					weekStart += 7 * 24 * 60 * 60 * 1000L; // increment by 7 days
				}
			}
			break;
		case "monthly":
			Calendar calendar = Calendar.getInstance();
			if(!allSprints.isEmpty()) {
				calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
				releventDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar, sprintDates.get(allSprints.get(0)).get(0),sprintDates.get(allSprints.get(allSprints.size() -1)).get(1));
			}
			break;
		case "days":
			allIntervals = timeSeriesUtils.getAllDates(dateStart, dateEnd);
			break;
		default:
			break;
		}
		message =  "Going to fetch all statuses at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
		LOGGER.info(message);	

		//getting timeseries of required sessionBoard items for given date interval
		List<TimeSeriesLog> resultList = new ArrayList<>();
		Set<String> allStatusTitles = new HashSet<>();
		// Any exception from here on is logged, and the method returns result as it stands, often
		// empty. Only failures before this point, such as a null interval, reach the caller.
		try {
			List<String> statusOrder = new ArrayList<>();
			if(sessionBoard != null){
				   Session session = sessionBoard.getSession();
				   if(session != null && session.getItemWorkFlow()!= null){
				       String statusSequence = session.getItemWorkFlow().getStatusSequence();
				       if(statusSequence != null){
				    	   // split keeps surrounding spaces, so "Open, Done" yields " Done".
				    	   // Arrays.asList gives a fixed-size list.
				    	   statusOrder = Arrays.asList(statusSequence.split(","));
				       }
				   }
			 }
			statusOrder = timeSeriesUtils.getStatusCategoryOrder(statusOrder);

			// Fallback order when the workflow gives no usable sequence: OPEN, INPROGRESS, DONE,
			// MISC.
			if(!PropertyValidator.isValid(statusOrder)) {
				statusOrder = new ArrayList<>();
				statusOrder.add(EnumStatusCategory.OPEN.getCode());
				statusOrder.add(EnumStatusCategory.INPROGRESS.getCode());
				statusOrder.add(EnumStatusCategory.DONE.getCode());
				statusOrder.add(EnumStatusCategory.MISC.getCode());
			}

			allStatusTitles = timeSeriesUtils.sortStatusesByWorkflow(activeStatusids,statusOrder, radioTypeSelection);
			message =  "All status titles fetched at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	

			Set<String> activeStatusCategories = new HashSet<>();
			// The active categories must be copied before the waiting titles are added two lines
			// down, because addAll changes allStatusTitles in place. Swapping the order would put
			// waiting titles into activeStatusCategories.
			activeStatusCategories.addAll(allStatusTitles);
			Set<String> waitingStatusCategories = timeSeriesUtils.sortStatusesByWorkflow(waitingStatusIds, statusOrder, radioTypeSelection);
			allStatusTitles.addAll(waitingStatusCategories);

			Set<String> filteredStatusIds = new HashSet<>();
			if(radioTypeSelection.equalsIgnoreCase("status")) {
				BasicDBObject query = new BasicDBObject();
				// Unlike the null checks above, this assumes sessionBoard and its session are
				// non-null. This query matches titles within the board's session. The second query
				// matches the same titles by workflow reference. Both feed one set, so an id found
				// twice appears once.
				query.put("$and", Arrays.asList(new BasicDBObject("title", new BasicDBObject("$in", allStatusTitles)), new BasicDBObject("tenant", tenant), new BasicDBObject("sessionId", sessionBoard.getSession().getId())));
				DBCollection statusCollection = mongoTemplate.getCollection("status");
				DBCursor cursor = statusCollection.find(query);
				while (cursor.hasNext()) {
					DBObject status = cursor.next();
					// _id can be an ObjectId or a String. Both are stored as strings so the set
					// holds one type.
					if(PropertyValidator.isValid(status.get("_id"))) {
						if(status.get("_id") instanceof ObjectId) {
							ObjectId statusObjId = (ObjectId)status.get("_id");
							if(PropertyValidator.isValid(statusObjId)) {
								filteredStatusIds.add(statusObjId.toString());
							}
						}else if(status.get("_id") instanceof String) {
							String statusId = (String)status.get("_id");
							if(PropertyValidator.isValid(statusId)) {
								filteredStatusIds.add(statusId);
							}
						}
					}
				}
				message =  "Active status titles fetched at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
				LOGGER.info(message);	
				List<String> workFlowIds = new ArrayList<>();
				if(PropertyValidator.isValid(sessionBoard.getSession().getItemWorkFlow()) && PropertyValidator.isValid(sessionBoard.getSession().getItemWorkFlow().getId())) {
					workFlowIds.add(sessionBoard.getSession().getItemWorkFlow().getId());
				}
				if(PropertyValidator.isValid(sessionBoard.getSession().getSubItemWorkFlow()) && PropertyValidator.isValid(sessionBoard.getSession().getSubItemWorkFlow().getId())) {
					workFlowIds.add(sessionBoard.getSession().getSubItemWorkFlow().getId());
				}

				// The ObjectId constructor throws IllegalArgumentException for a string that is
				// not a valid id, and the catch below then returns the partial result.
				List<ObjectId> workflowObjIds = workFlowIds.stream()
						.map(ObjectId::new) // Use ObjectId constructor
						.collect(Collectors.toList());
				query = new BasicDBObject();
				query.put("$and", Arrays.asList(new BasicDBObject("title", new BasicDBObject("$in", allStatusTitles)), new BasicDBObject("tenant", tenant), new BasicDBObject("workFlow.$id", new BasicDBObject("$in", workflowObjIds))));
				statusCollection = mongoTemplate.getCollection("status");
				DBCursor cursor1 = statusCollection.find(query);
				while (cursor1.hasNext()) {
					DBObject status = cursor1.next();
					if(PropertyValidator.isValid(status.get("_id"))) {
						if(status.get("_id") instanceof ObjectId) {
							ObjectId statusObjId = (ObjectId)status.get("_id");
							if(PropertyValidator.isValid(statusObjId)) {
								filteredStatusIds.add(statusObjId.toString());
							}
						}else if(status.get("_id") instanceof String) {
							String statusId = (String)status.get("_id");
							if(PropertyValidator.isValid(statusId)) {
								filteredStatusIds.add(statusId);
							}
						}
					}
				}
			}
			message =  "All status ids fetched at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	
			Set<String> plannedItems = new HashSet<>();
			//fetching all timeseries entry of requested sessionBoard
			if(PropertyValidator.isValid(allSprints)) {
				BasicDBObject filter = new BasicDBObject();
				// Both bounds are inclusive: from the board's creation date to the last sprint's
				// end date. sessionBoard must be non-null here.
				filter.put("eventTime", new BasicDBObject("$gte",sessionBoard.getCreationDate()).append("$lte", sprintDates.get(allSprints.get(allSprints.size() -1)).get(1)));
				filter.put("meta.tenant", tenant);
				filter.put("meta.sessionBoardId", sessionBoard.getId());
				DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");
				DBCursor querys = collection.find(filter);

				while(querys.hasNext()) {
					TimeSeriesLog timeSeriesLog = new TimeSeriesLog();
					DBObject dbObject = querys.next();
					// _id is required. The casts below throw ClassCastException if a field was
					// stored with another type, and the catch turns that into a partial result.
					timeSeriesLog.setId(dbObject.get("_id").toString());
					timeSeriesLog.setEventTime((Date)dbObject.get("eventTime"));
					timeSeriesLog.setJiraKey((String)dbObject.get("jiraKey"));
					timeSeriesLog.setChanges((Map<String, Object>)dbObject.get("changes"));
					timeSeriesLog.setMeta((Map<String, Object>)dbObject.get("meta"));
					timeSeriesLog.setTfsId((String)dbObject.get("tfsId"));
					timeSeriesLog.setItemId((String)dbObject.get("itemId"));
					// The cast is unchecked and converts nothing, so the elements stay whatever
					// the driver decoded. That is why the loops below test for BasicDBObject and
					// read "container" by name instead of using TeamContainerMirror.
					timeSeriesLog.setTeamContainers((List<TeamContainerMirror>)dbObject.get("teamContainers"));
					resultList.add(timeSeriesLog);
				}	
				//checks the fetched items against their collection
				timeSeriesUtils.checkItemExistanceInCollection(resultList);
			}else {
				// Reached when the board has no sprint dates. At this point finalActiveMap,
				// sprintsCount and plannedItems are still empty, and resultList holds nothing.
				Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByLatestItemsMap(finalActiveMap);
				HashMap<String, List<TimeSeriesLog>> teamStatusMap =  (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
				allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
				groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");

				Map<String, Container> containerMap = new HashMap<String, Container>();
				Map<String, List<TimeSeriesLog>>  finalItemsMap = new HashMap<String, List<TimeSeriesLog>>();

				Map<String, Object> tempResult = timeSeriesUtils.getTeamDist(teamStatusMap, sprintsCount, allIntervals,  releventDates, containerMap, selectedIssueType, finalItemsMap, plannedItems);
				Map<String, List<Date>> tempReleventDates = new LinkedHashMap<String, List<Date>>();
				for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
					// Every releventDates key needs an entry in containerMap once getTeamDist
					// returns. A missing one makes getTitle() throw, and the catch returns what
					// result holds.
					tempReleventDates.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
				}

				result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates));
				result.put("intervals", tempResult.get("intervals"));
				result.put("categories", tempResult.get("categories"));
				result.put("issueTypeMap", tempResult.get("issueTypeMap"));
				result.put("itemStatusMap", tempResult.get("itemStatusMap"));
				result.put("issueSprintMap", tempResult.get("issueSprintMap"));
				result.put("itemIdsMap", tempResult.get("itemIdsMap"));
				result.put("groupIdColorMap", groupbyIdColorMap);
			}
			message =  "All timeseries entries fetched at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	
			//getting latest items according to searched items
			if(PropertyValidator.isValid(searchedItemIds)) {
				for(TimeSeriesLog timeSeriesLog : resultList) {
					if(searchedItemIds.contains(timeSeriesLog.getItemId())) {
						matchedItems.add(timeSeriesLog);
					}
				}
			}else {
				matchedItems = resultList;
			}

			if(!matchedItems.isEmpty()) {
				// A null boardItemsFilter throws here. Any value other than the two below keeps
				// all matched entries.
				if(boardItemsFilter.equals("unplanned-items")) {
					//fetches container associated with an item
					matchedItems = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(matchedItems, tenant);
				}
				else if(boardItemsFilter.equals("planned-items")) {
					//check if any container is attached with items or not
					matchedItems = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(matchedItems, tenant);
				}
			}
			message =  "All team containers fetched at:" + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	

			Set<String> containerIds = new HashSet<>();
			for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
				List<Date> dates = entry.getValue();
				Date endingDate = dates.get(1);

				for(TimeSeriesLog entriesOfItems : matchedItems) {
					List<TeamContainerMirror>  teamContainerMirror = entriesOfItems.getTeamContainers();
					if(PropertyValidator.isValid(teamContainerMirror)) {
						for(int i = 0 ; i < teamContainerMirror.size() ; i++) {
							DBObject dbObject  = (DBObject) teamContainerMirror.get(i);
							if (dbObject instanceof BasicDBObject) {
								BasicDBObject basicDBObject = (BasicDBObject) dbObject;
								if(PropertyValidator.isValid(basicDBObject)) {
									BasicDBObject containerDbObj = (BasicDBObject) basicDBObject.get("container");
									if(PropertyValidator.isValid(containerDbObj)) {
										containerIds.add(containerDbObj.getString("_id"));
									}
								}
							}
						}
					}
				}
			}
			message =  "All containers fetched at:" + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	

			//grouping the entries by item id
			Map<String, List<TimeSeriesLog>> finalItemsMap = new HashMap<>();
			// Groups entries by itemId; entries without one share the null key.
			for(TimeSeriesLog entry : matchedItems) {
				List<TimeSeriesLog> timeSeriesLogsList = finalItemsMap.getOrDefault(entry.getItemId(), new ArrayList<>());
				timeSeriesLogsList.add(entry);
				finalItemsMap.put(entry.getItemId(), timeSeriesLogsList);
			}
			// Carries the status forward within each item. An entry whose changes lack "status"
			// gets the last status map seen before it, or a shared empty map if none came yet, so
			// several entries can share one map instance. This runs before the eventTime sort
			// below, so "before" means cursor order. The status filter further down relies on
			// every entry having a "status" key after this step. changes must be non-null and
			// mutable.
			for(Map.Entry<String, List<TimeSeriesLog>> itemsMap: finalItemsMap.entrySet()) {
				Map<String, Object> status = new HashMap<>();
				for(TimeSeriesLog item : itemsMap.getValue()) {
					if(!item.getChanges().containsKey("status")) {
						item.getChanges().put("status", status);
					}else {
						status = (Map<String, Object>) item.getChanges().get("status");
					}

				}
			}
			message =  "Status populated in all items at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
			LOGGER.info(message);	
			for (Map.Entry<String, List<TimeSeriesLog>> entry : finalItemsMap.entrySet()) {
				List<TimeSeriesLog> currentList = entry.getValue();
				// Sorts by ascending eventTime, so the last entry is the newest, and the archive
				// check below relies on that. A null eventTime throws.
				Collections.sort(currentList,new Comparator<TimeSeriesLog>(){
					@Override
					public int compare(TimeSeriesLog log1 , TimeSeriesLog log2){
						return log1.getEventTime().compareTo(log2.getEventTime());	
					}
				});
				finalItemsMap.put(entry.getKey(), currentList);
			}

			//containers retrieved according to intervals
			if(PropertyValidator.isValid(releventDates.keySet())) {

				// Results are sorted by startDate, and containerMap is a LinkedHashMap, so
				// containers are visited and stored in start-date order.
				Query queryForContainers = new Query(Criteria.where("_id").in(releventDates.keySet()));

				queryForContainers.with(new Sort(Sort.Direction.ASC, "startDate"));
				List<Container> containers = mongoTemplate.find(queryForContainers, Container.class);

				Map<String, Container> containerMap = new LinkedHashMap<String, Container>();

				//extracting each container one by one and fetch its start and end date
				for(Container container : containers) {
					Date startDate = container.getStartDate();
					Date endDate = container.getEndDate();

					//if sprint has valid start and end dates only then we will compute rest of it
					if(PropertyValidator.isValid(startDate) && PropertyValidator.isValid(endDate)) {
						//traversing items Map and check if the eventTime lies in the intervals specified
						for (Map.Entry<String, List<TimeSeriesLog>> innerEntry : finalItemsMap.entrySet()) {
							List<TimeSeriesLog> allInnerEntries = innerEntry.getValue();
							allInnerEntries.sort(Comparator.comparing(TimeSeriesLog::getEventTime));

							//extracting each item and its details one by one from items Map
							for (TimeSeriesLog entriesOfItems : allInnerEntries) {
								//fetching items status and if archived (changes['archive'] == true) is true then we will not count it
								List<TimeSeriesLog> allEntries = finalItemsMap.get(entriesOfItems.getItemId());
								// Archive state is read from the item's newest entry. An item
								// archived now is therefore left out of every container, including
								// ones whose window closed before it was archived. The value must
								// be a Boolean; a stored null fails on unboxing, and the catch
								// below returns the partial result.
								TimeSeriesLog latestEntry = allEntries.get(allEntries.size() - 1);

								Map<String, Object> changes = latestEntry.getChanges();
								boolean archive = false;
								if(changes.containsKey("archive")) {
									archive = (Boolean) changes.get("archive");
								}

								//item is archived and should not be counted
								if(archive) {
									continue;
								}

								//if eventTime lies in between start and end date then we will note down the item details
								if(entriesOfItems.getEventTime().after(startDate) && entriesOfItems.getEventTime().before(endDate)) {

									if( PropertyValidator.isValid(entriesOfItems.getTeamContainers())) {
										List<TeamContainerMirror>  teamContainerMirrors = entriesOfItems.getTeamContainers();

										for(Object teamContainer : teamContainerMirrors) {
											if (teamContainer instanceof BasicDBObject) {
												BasicDBObject obj = (BasicDBObject) teamContainer;
												BasicDBObject containerObj = (BasicDBObject)obj.get("container");
												if(PropertyValidator.isValid(containerObj)) {
													Object sprintIdObj = containerObj.get("_id");
													if(PropertyValidator.isValid(sprintIdObj)) {
														//ID attached with items can be a String or an ObjectId
														String sprintId = "";
														if(sprintIdObj instanceof String) {
															sprintId = (String)sprintIdObj;
														} else if(sprintIdObj instanceof ObjectId) {
															sprintId = ((ObjectId)sprintIdObj).toString();
														}

														//checking if sprint id is present in returning map or not and then managing items according to there sprints
														Map<String, Object> currentMap = sprintsCount.getOrDefault(sprintId, new HashMap<>());
														List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap.getOrDefault("items", new ArrayList<>());

														// check if item already exists using index-based loop
														boolean itemAdded = false;
														// Keeps one entry per item within a sprint, matched
														// on item id ignoring case, and keeps the one with
														// the later eventTime. The outer loop visits every
														// container, so the same entry can reach this point
														// several times; this check keeps it from being
														// counted twice.
														for (int i = 0; i < currentEntries.size(); i++) {

															TimeSeriesLog currentEntry = currentEntries.get(i);

															if (currentEntry.getItemId().equalsIgnoreCase(entriesOfItems.getItemId())) {

																// update if new entry has a later timestamp
																if (entriesOfItems.getEventTime().after(currentEntry.getEventTime())) {
																	currentEntries.set(i, entriesOfItems);
																	itemAdded = true;
																}

																itemAdded = true; // item already exists, no need to add
																break;
															}
														}

														// add item if not found
														if (!itemAdded 
																&& PropertyValidator.isValid(startDate) 
																&& PropertyValidator.isValid(endDate)) {

															currentEntries.add(entriesOfItems);
														}

														currentMap.put("items", currentEntries);
														sprintsCount.put(sprintId, currentMap);
													}
												}
											}
										}
									}
								}
								else {
									// Reached when the entry lies outside the current container's
									// window. after() and before() are strict, so an eventTime
									// equal to either bound also lands here. All three branches
									// below add the entry the same way. The entry is skipped only
									// when its attached container has no dates in releventDates.
									List<TeamContainerMirror>  teamContainerMirrors = entriesOfItems.getTeamContainers();

									if( PropertyValidator.isValid(teamContainerMirrors)) {
										for(Object teamContainer : teamContainerMirrors) {
											if (teamContainer instanceof BasicDBObject) {
												BasicDBObject obj = (BasicDBObject) teamContainer;
												BasicDBObject containerObj = (BasicDBObject)obj.get("container");
												if(PropertyValidator.isValid(containerObj)) {
													Object sprintIdObj = containerObj.get("_id");
													if(PropertyValidator.isValid(sprintIdObj)) {
														//ID attached with items can be a String or an ObjectId
														String sprintId = "";
														if(sprintIdObj instanceof String) {
															sprintId = (String)sprintIdObj;
														} else if(sprintIdObj instanceof ObjectId) {
															sprintId = ((ObjectId)sprintIdObj).toString();
														}

														Date today = new Date();
														List<Date> attchedSprintDates = releventDates.get(sprintId);
														if(PropertyValidator.isValid(attchedSprintDates)) {
															Date attachedEndDate = attchedSprintDates.get(1);

															if(PropertyValidator.isValid(attachedEndDate) && attachedEndDate.after(today)) {
																Map<String, Object> currentMap = sprintsCount.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap.getOrDefault("items", new ArrayList<>());

																// check if item already exists using index-based loop
																boolean itemAdded = false;
																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);

																	if (currentEntry.getItemId().equalsIgnoreCase(entriesOfItems.getItemId())) {

																		// update if new entry has a later timestamp
																		if (entriesOfItems.getEventTime().after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true; // item already exists, no need to add
																		break;
																	}
																}

																// add item if not found
																if (!itemAdded 
																		&& PropertyValidator.isValid(startDate) 
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}
																currentMap.put("items", currentEntries);
																sprintsCount.put(sprintId, currentMap);
															}
															else if(entriesOfItems.getEventTime().before(today)) {
																Map<String, Object> currentMap = sprintsCount.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap.getOrDefault("items", new ArrayList<>());

																// check if item already exists using index-based loop
																boolean itemAdded = false;
																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);
																	if (currentEntry.getItemId().equalsIgnoreCase(entriesOfItems.getItemId())) {

																		// update if new entry has a later timestamp
																		if (entriesOfItems.getEventTime().after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true; // item already exists, no need to add
																		break;
																	}
																}

																// add item if not found
																if (!itemAdded 
																		&& PropertyValidator.isValid(startDate) 
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}
																currentMap.put("items", currentEntries);
																sprintsCount.put(sprintId, currentMap);
															}
															else {
																Map<String, Object> currentMap = sprintsCount.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap.getOrDefault("items", new ArrayList<>());

																// check if item already exists using index-based loop
																boolean itemAdded = false;
																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);

																	if (currentEntry.getItemId().equalsIgnoreCase(entriesOfItems.getItemId())) {

																		// update if new entry has a later timestamp
																		if (entriesOfItems.getEventTime().after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true; // item already exists, no need to add
																		break;
																	}
																}

																// add item if not found
																if (!itemAdded 
																		&& PropertyValidator.isValid(startDate) 
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}
																currentMap.put("items", currentEntries);
																sprintsCount.put(sprintId, currentMap);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}

						containerMap.put(container.getId(), container);
					}
				}
				message =  "All entries grouped according to sprints at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
				LOGGER.info(message);	

				//filtering all items according to status filter
				for (Map.Entry<String, Map<String, Object>> entry : sprintsCount.entrySet()) {
					Map<String, Object> currentSprintEntries = entry.getValue();

					//extracting individual items from Map according to ids
					for (Map.Entry<String, Object> innerEntry : currentSprintEntries.entrySet()) {
						List<TimeSeriesLog> itemsList = (List<TimeSeriesLog>) innerEntry.getValue();
						Iterator<TimeSeriesLog> iterator = itemsList.iterator();
						while (iterator.hasNext()) {
							TimeSeriesLog item = iterator.next();
							Map<String, Object> currentObj = (Map<String, Object>) item.getChanges().get("status");
							if(radioTypeSelection.equalsIgnoreCase("status") && !filteredStatusIds.contains(currentObj.get("id"))) {
								iterator.remove();
							}else if(radioTypeSelection.equalsIgnoreCase("statusCategory")){
								String category = (String) currentObj.get("category");
								if(PropertyValidator.isValid(category) && !allStatusTitles.contains(category)) {
									iterator.remove();
								}
							}
						}
					}
				}
				message =  "Items filtered according to status at: " + ((System.currentTimeMillis() - startTime) / 1000.0F);
				LOGGER.info(message);	

				Map<String, TimeSeriesLog> activeStatusMap = new HashMap<>();
				//collect the remaining items of each container interval
				if(PropertyValidator.isValid(sprintsCount)) {
					for (Map.Entry<String, Map<String, Object>> entry : sprintsCount.entrySet()) {
						Map<String, Object> currentSprintEntries = entry.getValue();

						TimeSeriesLog latestStatusEntry = null;
						Set<String> itemIdsSet = new HashSet<>();

						//extracting individual items and their details of each sprint
						for (Map.Entry<String, Object> innerEntry : currentSprintEntries.entrySet()) {
							List<TimeSeriesLog> itemsList = (List<TimeSeriesLog>) innerEntry.getValue();
							//collecting item ids and items of the sprint
							for (TimeSeriesLog item : itemsList) {
								itemIdsSet.add(item.getItemId());
								activeStatusMap.put(item.getId(), item);
							}

							//adding the count of unique item ids in each sprint
							finalMap.put(entry.getKey(), itemIdsSet.size());
						}
					}
				}
				// An item counts as planned when its kept entry has any team container.
				for(Map.Entry<String, TimeSeriesLog> entry : activeStatusMap.entrySet()) {
					finalActiveMap.put(entry.getValue().getId(), entry.getValue());
					if(PropertyValidator.isValid(entry.getValue().getTeamContainers())) {
						plannedItems.add(entry.getValue().getItemId());
					}
				}
				// Each grouping fills the same result keys, except that "tfsProject" puts no
				// "itemIdsMap". Only "teams" keeps relevantDates in interval order; the others
				// copy into a HashMap. A groupBy matching no case leaves result empty, and a null
				// groupBy throws inside the try.
				switch(groupBy) {
				case "teams":
					Map<String, Object> tempMap = timeSeriesUtils.getTeamGroupByLatestItemsMap(finalActiveMap);
					HashMap<String, List<TimeSeriesLog>> teamStatusMap =  (HashMap<String, List<TimeSeriesLog>>) tempMap.get("teamGroupByMatchingItemsMap");
					allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");
					Map<String, Object> tempResult = timeSeriesUtils.getTeamLoad(teamStatusMap, sprintsCount, allIntervals,  
							releventDates, containerMap, selectedIssueType, activeStatusids, waitingStatusIds, activeStatusCategories, waitingStatusCategories, radioTypeSelection, finalItemsMap, plannedItems);
					Map<String, List<Date>> tempReleventDates = new LinkedHashMap<String, List<Date>>();
					for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());
					}
					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates));
					result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
					result.put("intervals", tempResult.get("intervals"));
					result.put("categories", tempResult.get("categories"));
					result.put("issueTypeMap", tempResult.get("issueTypeMap"));
					result.put("itemStatusMap", tempResult.get("itemStatusMap"));
					result.put("issueSprintMap", tempResult.get("issueSprintMap"));
					result.put("itemIdsMap", tempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					result.put("activeIntervals", tempResult.get("activeIntervals"));
					result.put("waitingIntervals", tempResult.get("waitingIntervals"));
					break;
				case "cardType":
					HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<List<IssueType>, List<TimeSeriesLog>>();
					tempMap = timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(finalActiveMap);
					issueTypeStatusMap =  (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap.get("issueTypeStatusMap");
					allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");
					tempResult = timeSeriesUtils.getCardTypeLoad(issueTypeStatusMap, sprintsCount, allIntervals,  
							releventDates, containerMap, selectedIssueType, activeStatusids, waitingStatusIds, finalItemsMap);
					Map<String, List<Date>> tempReleventDates2 = new HashMap<String, List<Date>>();
					for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
						if(containerMap.containsKey(entry.getKey())) {
							tempReleventDates2.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
						}
					}
					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates2));
					result.put("intervals", tempResult.get("intervals"));
					result.put("categories", tempResult.get("categories"));
					result.put("issueTypeMap", tempResult.get("issueTypeMap"));
					result.put("itemStatusMap", tempResult.get("itemStatusMap"));
					result.put("issueSprintMap", tempResult.get("issueSprintMap"));
					result.put("itemIdsMap", tempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					result.put("activeIntervals", tempResult.get("activeIntervals"));
					result.put("waitingIntervals", tempResult.get("waitingIntervals"));
					result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
					break;
				case "jiraProject":
					HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProject = new HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>();
					tempMap = timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(finalActiveMap, dashboard);
					jiraProject =  (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMap.get("jiraProjectIssueTypeMap");
					allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");
					tempResult = timeSeriesUtils.getJiraProjectDist(jiraProject, sprintsCount, allIntervals,  
							releventDates, containerMap, selectedIssueType, finalItemsMap);
					Map<String, List<Date>> tempReleventDates3 = new HashMap<String, List<Date>>();
					for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates3.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());
					}
					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates3));
					result.put("intervals", tempResult.get("intervals"));
					result.put("categories", tempResult.get("categories"));
					result.put("issueTypeMap", tempResult.get("issueTypeMap"));
					result.put("itemStatusMap", tempResult.get("itemStatusMap"));
					result.put("issueSprintMap", tempResult.get("issueSprintMap"));
					result.put("itemIdsMap", tempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					result.put("activeIntervals", tempResult.get("activeIntervals"));
					result.put("waitingIntervals", tempResult.get("waitingIntervals"));
					result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
					break;
				case "tfsProject":
					HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectIssueTypeMap = new HashMap<List<TFSProject>, List<TimeSeriesLog>>();
					tempMap = timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(finalActiveMap, dashboard);
					tfsProjectIssueTypeMap =  (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMap.get("tfsProjectIssueTypeMap");
					allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");
					tempResult = timeSeriesUtils.getTFSProjectDist(tfsProjectIssueTypeMap, sprintsCount, allIntervals,  
							releventDates, containerMap, selectedIssueType);
					Map<String, List<Date>> tempReleventDates4 = new HashMap<String, List<Date>>();
					for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates4.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());
					}
					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates4));
					result.put("intervals", tempResult.get("intervals"));
					result.put("categories", tempResult.get("categories"));
					result.put("issueTypeMap", tempResult.get("issueTypeMap"));
					result.put("itemStatusMap", tempResult.get("itemStatusMap"));
					result.put("issueSprintMap", tempResult.get("issueSprintMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					result.put("activeIntervals", tempResult.get("activeIntervals"));
					result.put("waitingIntervals", tempResult.get("waitingIntervals"));
					result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
					break;
				case "areaPath":
					HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<List<String>, List<TimeSeriesLog>>();
					tempMap = timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(finalActiveMap, dashboard);
					areaPathMap =  (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("areaPathMap");
					allGroupBysMap =  (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap =  (Map<String, String>) tempMap.get("teamIdColorMap");
					tempResult = timeSeriesUtils.getStringDist(areaPathMap, sprintsCount, allIntervals,  
							releventDates, containerMap, selectedIssueType);
					Map<String, List<Date>> tempReleventDates5 = new HashMap<String, List<Date>>();
					for(Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {
						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates5.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());
					}
					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates5));
					result.put("itemTeamsMap", tempResult.get("itemTeamsMap"));
					result.put("intervals", tempResult.get("intervals"));
					result.put("categories", tempResult.get("categories"));
					result.put("issueTypeMap", tempResult.get("issueTypeMap"));
					result.put("itemStatusMap", tempResult.get("itemStatusMap"));
					result.put("issueSprintMap", tempResult.get("issueSprintMap"));
					result.put("itemIdsMap", tempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					result.put("activeIntervals", tempResult.get("activeIntervals"));
					result.put("waitingIntervals", tempResult.get("waitingIntervals"));
					break;
				default:
					break;
				}
			}
		}catch(Exception e) {
			// Exceptions are not rethrown, so the caller gets the partial result.
			LOGGER.error("Error processing getFlowLoad()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	// by the chosen dimension and fills in the interval data.
	@Override
	public Map<String, Object> getItemsForFlowDistribution(SessionBoard sessionBoard, String sessionBoardIds,
			String tenant, List<String> listOfActiveStatus, List<Status> statusList, String interval,
			List<String> selectedIssueType, String groupBy, Date dateStart, Date dateEnd, String yAxis,
			Map<String, String> issueTypeMap, String boardItemsFilter, Dashboard dashboard,
			Map<String, String> itemTags) throws ExecutionException, InterruptedException {

		Map<String, Object> dataMap = new HashMap<>();
		Map<String, List<TimeSeriesLog>> itemStatusMap = new HashMap<>();

		Map<String, String> groupIdColorMap = new HashMap<>();
		List<String> itemIds = new ArrayList<>();
		List<TimeSeriesLog> startingStatusMatch = new ArrayList<>();

		// Only the keys of itemTags are used, as the item ids to match.
		if (PropertyValidator.isValid(itemTags)) {

			itemIds.addAll(itemTags.keySet());
		}

		timeSeriesUtils = new TimeSeriesUtils(this.mongoTemplate, this.statusRepository);

		// allSprints follows the key order of the returned map. The last element is taken as the
		// final sprint, and in each date list index 0 is the start and index 1 is the end.
		Map<String, List<Date>> sprintDates = timeSeriesUtils.getSprintDates(sessionBoard);
		List<String> allSprints = new ArrayList<>(sprintDates.keySet());

		// items in the active statuses between board creation and the end of the last sprint
		if (PropertyValidator.isValid(sprintDates) && PropertyValidator.isValid(allSprints)) {

			// The window runs from the board's creation date to the end of the last sprint, and is
			// read from the "itemTimeSeries" collection.
			startingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(itemIds, listOfActiveStatus,
					sessionBoard.getCreationDate(), sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1),
					tenant, "itemTimeSeries", sessionBoard.getId());
		}

		// get and check for teams/collabs
		if (!startingStatusMatch.isEmpty()) {

			// boardItemsFilter must not be null. Values other than the two handled here leave the
			// list unfiltered.
			if (boardItemsFilter.equals("unplanned-items")) {

				startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(startingStatusMatch,
						tenant);

			} else if (boardItemsFilter.equals("planned-items")) {

				startingStatusMatch = timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(startingStatusMatch,
						tenant);

			}
		}

		// Grouping gets a new instance rather than reusing the one that ran the team filtering.
		timeSeriesUtils = new TimeSeriesUtils(this.mongoTemplate, this.statusRepository); // re-init object

		Map<String, TimeSeriesLog> farthestEntryForActiveMap = new HashMap<>();

		farthestEntryForActiveMap = timeSeriesUtils.populateFarthestStatusMapForVelocity(startingStatusMatch,
				selectedIssueType, sessionBoardIds);

		Map<String, List<Date>> finalSessionBoardRelevantDates = new LinkedHashMap<>(); // interval label -> startDate,
																						// endDate

		// Group By
		HashMap<String, List<TimeSeriesLog>> teamWiseItemsMap = new HashMap<>();

		HashMap<List<IssueType>, List<TimeSeriesLog>> cardTypeMap = new HashMap<>();
		HashMap<List<String>, List<TimeSeriesLog>> plannedUnplannedMap = new HashMap<>();
		HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectIssueTypeMap = new HashMap<>();

		HashMap<List<TFSProject>, List<TimeSeriesLog>> tFSProjectIssueTypeMap = new HashMap<>();

		HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
		HashMap<List<String>, List<TimeSeriesLog>> parentEpicMap = new HashMap<>();
		HashMap<List<String>, List<TimeSeriesLog>> jiraCustomFieldsMap = new HashMap<>();

		Map<String, String> allGroupBys = new HashMap<>();
		String fieldType = "";

		Map<String, Object> tempRes = new HashMap<>();

		// A null groupBy throws NullPointerException in a String switch. Only the map for the
		// chosen group-by is filled, and all the others stay empty.
		switch (groupBy) {

		case "teams":

			tempRes = timeSeriesUtils.getTeamGroupByFurthestItemsMap(farthestEntryForActiveMap);
			// These casts are unchecked, so the key names must match those used by the
			// TimeSeriesUtils group-by methods. A wrong name yields null.
			teamWiseItemsMap = (HashMap<String, List<TimeSeriesLog>>) tempRes.get("teamGroupByMatchingItemsMap");
			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			groupIdColorMap = (Map<String, String>) tempRes.get("teamIdColorMap");
			break;

		case "cardType":

			tempRes = timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(farthestEntryForActiveMap);
			cardTypeMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempRes.get("issueTypeStatusMap");
			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			groupIdColorMap = (Map<String, String>) tempRes.get("cardtypeColorMap");
			break;

		case "plannedUnplanned":

			tempRes = timeSeriesUtils.getPlannedUnPlannedGroupByFurthestItemsMap(farthestEntryForActiveMap);
			plannedUnplannedMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempRes.get("plannedUnplannedStatusMap");
			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			break;

		case "jiraProject":

			tempRes = timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(farthestEntryForActiveMap, dashboard);
			jiraProjectIssueTypeMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempRes
					.get("jiraProjectIssueTypeMap");

			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			groupIdColorMap = (Map<String, String>) tempRes.get("jiraProjectColorMap");
			break;

		case "tfsProject":

			tempRes = timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(farthestEntryForActiveMap, dashboard);
			tFSProjectIssueTypeMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempRes
					.get("tfsProjectIssueTypeMap");

			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			groupIdColorMap = (Map<String, String>) tempRes.get("tfsProjectColorMap");
			break;

		case "areaPath":

			tempRes = timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(farthestEntryForActiveMap, dashboard);
			areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempRes.get("areaPathMap");
			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			groupIdColorMap = (Map<String, String>) tempRes.get("areaPathColorMap");
			break;

		case "epic":

			tempRes = timeSeriesUtils.getParentEpicGroupByFurthestItemsMap(farthestEntryForActiveMap);
			parentEpicMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempRes.get("parentEpicMap");
			allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
			break;

		default: {

			// A custom-field group-by must contain a dash, as in "<type>-<field>". Without one,
			// index 1 is out of bounds and the call throws before any data is built.
			String[] splited = groupBy.split("-"); // custom field group-by key: <type>-<field>
			String fieldId = splited[1];

			if (!startingStatusMatch.isEmpty()) {

				// The field source is decided from the first matching item alone. Jira fields are
				// checked before TFS fields. If the item has neither, fieldType stays "" and the
				// second switch adds no distribution keys.
				TimeSeriesLog tsl = startingStatusMatch.get(0);

				if (tsl.getItemId() != null) {

					// The stored item id must be a valid ObjectId hex string. Otherwise the
					// ObjectId constructor throws IllegalArgumentException.
					Query queryForItem = new Query(Criteria.where("_id").is(new ObjectId(tsl.getItemId())));
					Item items = mongoTemplate.findOne(queryForItem, Item.class);

					if (items.getJiraFieldByKey() != null) {

						fieldType = "jiraCustomFields";

						tempRes = timeSeriesUtils.getJiraCustomFieldsGroupByFurthestItemsMap(farthestEntryForActiveMap,
								fieldId);

						jiraCustomFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempRes
								.get("customFieldsMap");
						allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");

					}

					else if (items.getTfsFieldByKey() != null) {

						fieldType = "tfsCustomFields";

						tempRes = timeSeriesUtils.getTFSCustomFieldsGroupByFurthestItemsMap(farthestEntryForActiveMap,
								fieldId);

						// TFS custom fields are stored in jiraCustomFieldsMap too, so the second
						// switch handles both sources with one call.
						jiraCustomFieldsMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempRes
								.get("customFieldsMap");
						allGroupBys = (Map<String, String>) tempRes.get("allGroupBysMap");
					}
				}
			}

			break;
		}
		}

		// calc intervals for the selected interval type

		List<String> intervalLabels = new ArrayList<>();

		// "days" fills intervalLabels instead of the dated map. Unknown interval values leave both
		// empty.
		switch (interval) {
		case "sprints":

			finalSessionBoardRelevantDates = timeSeriesUtils.getSprintDates(sessionBoard);
			break;

		case "weekly":

			if (!allSprints.isEmpty()) {

				Date firstSprintStartDate = sprintDates.get(allSprints.get(0)).get(0);
				Date lastSprintEndDate = sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1);

				long startTime = firstSprintStartDate.getTime();
				long endTime = lastSprintEndDate.getTime();

				long oneWeekInMillis = 7L * 24L * 60L * 60L * 1000L; // 7 days in milliseconds

				// Weeks are stepped in fixed 604,800,000 ms blocks from the first sprint's start,
				// not aligned to calendar weeks.
				for (long weekStart = startTime; weekStart <= endTime; weekStart += oneWeekInMillis) {

					Date currentWeekStart = new Date(weekStart);
					// The week end is the start plus 6 days, 518,400,000 ms, capped at the last
					// sprint's end. For example, a week starting on day 0 ends on day 6 at the
					// same time of day, and the next week starts on day 7. The last week may be
					// shorter.
					Date currentWeekEnd = new Date(Math.min(weekStart + (oneWeekInMillis - (24 * 60 * 60 * 1000)),
							endTime));

					// Check if the current week is in the future
					if (currentWeekStart.after(new Date())) {

						break; // Exit the loop if the week is beyond today's date
					}

					// Numbering comes from the map size, which only this loop grows, giving
					// consecutive labels "Week 1", "Week 2", and so on.
					finalSessionBoardRelevantDates.put("Week " + (finalSessionBoardRelevantDates.size() + 1),
							Arrays.asList(currentWeekStart, currentWeekEnd));
				}
			}

			break;

		case "monthly":

			// The calendar uses the JVM's default time zone and locale.
			Calendar cal = Calendar.getInstance();

			if (!allSprints.isEmpty()) {

				cal.setTime(sprintDates.get(allSprints.get(0)).get(0)); // start from the first sprint's start date
				finalSessionBoardRelevantDates = timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(cal,
						sprintDates.get(allSprints.get(0)).get(0),
						sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
			}

			break;

		case "days":

			intervalLabels = timeSeriesUtils.getAllDates(dateStart, dateEnd);

			break;

		default:
			break;
		}

		// The keys put into dataMap differ per group-by. issueSprintMap comes only from teams and
		// jiraProject. itemIdsMap is absent for plannedUnplanned and custom fields.
		switch (groupBy) {
		case "teams":

			tempRes = timeSeriesUtils.getTeamDistribution(teamWiseItemsMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("issueSprintMap", tempRes.get("issueSprintMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		case "cardType":

			tempRes = timeSeriesUtils.getCardTypeDistribution(cardTypeMap, finalSessionBoardRelevantDates, intervalLabels,
					interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		case "plannedUnplanned":

			tempRes = timeSeriesUtils.getPlannedUnPlannedDistribution(plannedUnplannedMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));

			break;

		case "jiraProject":

			tempRes = timeSeriesUtils.getjiraProjectDistribution(jiraProjectIssueTypeMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("issueSprintMap", tempRes.get("issueSprintMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		case "tfsProject":

			tempRes = timeSeriesUtils.getTFSProjectDistribution(tFSProjectIssueTypeMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		case "areaPath":

			// Area path, epic and custom-field maps share the planned/unplanned distribution
			// because all of them are keyed by List<String>.
			tempRes = timeSeriesUtils.getPlannedUnPlannedDistribution(areaPathMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		case "epic":

			tempRes = timeSeriesUtils.getPlannedUnPlannedDistribution(parentEpicMap, finalSessionBoardRelevantDates,
					intervalLabels, interval, listOfActiveStatus, issueTypeMap, yAxis);

			dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
			dataMap.put("intervals", tempRes.get("intervals"));
			dataMap.put("categories", tempRes.get("categories"));
			dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
			dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			dataMap.put("itemIdsMap", tempRes.get("itemIdsMap"));

			break;

		default:

			// When no custom field source was found, only the three entries set after this switch
			// are returned.
			if (fieldType.equals("jiraCustomFields") || fieldType.equals("tfsCustomFields")) {

				tempRes = timeSeriesUtils.getPlannedUnPlannedDistribution(jiraCustomFieldsMap,
						finalSessionBoardRelevantDates, intervalLabels, interval, listOfActiveStatus, issueTypeMap,
						yAxis);

				dataMap.put("relevantDates", TimeSeriesUtils.handleTimeZone(finalSessionBoardRelevantDates));
				dataMap.put("intervals", tempRes.get("intervals"));
				dataMap.put("categories", tempRes.get("categories"));
				dataMap.put("issueTypeMap", tempRes.get("issueTypeMap"));
				dataMap.put("itemStatusMap", tempRes.get("itemStatusMap"));
			}

			break;
		}

		// These three entries are always present. groupIdColorMap stays empty for
		// plannedUnplanned, epic and custom fields, since those group-bys never assign it.
		dataMap.put("selectedIssueTypeMap", issueTypeMap);
		dataMap.put("allGroupBys", allGroupBys);
		dataMap.put("groupIdColorMap", groupIdColorMap);

		return dataMap;
	}

	/**
	 * Builds the flow-distribution chart data for one session board. It buckets the board's
	 * time-series entries by sprint, filters them by status or status category, and groups them by
	 * groupBy. radioTypeSelection and boardItemsFilter must be non-null because equals is called
	 * on them.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public Map<String, Object> getFlowDistribution(SessionBoard sessionBoard, String sessionBoardIds, String tenant,
			List<String> listOfActiveStatus, List<Status> statusList, String interval, List<String> selectedIssueType,
			String groupBy, Date dateStart, Date dateEnd, String yAxis, Map<String, String> issueTypeMap,
			String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags, String radioTypeSelection) throws Exception {

		// The log lines below report seconds elapsed since this point.
		final long starttime = System.currentTimeMillis();
		LOGGER.info("Going to execute getFlowDistribution() at: " + ((System.currentTimeMillis() - starttime) / 1000F));

		Map<String, Object> result = new HashMap<>();
		Map<String, Map<String, Object>> sprintsCount = new HashMap<>();
		List<TimeSeriesLog> matchedItems = new ArrayList<>();
		Map<String, Object> finalMap = new HashMap<>();
		List<String> searchedItemIds = new ArrayList<>();

		Map<String, String> allGroupBysMap = new HashMap<>();
		Map<String, String> groupbyIdColorMap = new HashMap<>();
		Map<String, TimeSeriesLog> finalActiveMap = new HashMap<String, TimeSeriesLog>();

		Set<String> plannedItems = new HashSet<>();
		if (PropertyValidator.isValid(itemTags)) {
			searchedItemIds.addAll(itemTags.keySet());
		}

		// A new helper is built on every call from the injected template and status repository,
		// and stored in this field.
		this.timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

		// Each value is a two-element list holding a start date and an end date. The first key's
		// start and the last key's end are used as the overall range.
		Map<String, List<Date>> sprintDates = this.timeSeriesUtils.getSprintDatesWithFuture(sessionBoard);
		List<String> allSprints = new ArrayList<String>(sprintDates.keySet());
		List<String> allIntervals = new ArrayList<>();

		// date ranges for the selected interval
		Map<String, List<Date>> releventDates = new LinkedHashMap<>();
		switch (interval) {
		case "sprints":

			releventDates = this.timeSeriesUtils.getSprintDatesIdMap(sessionBoard);

			break;

		case "weekly":
			if (!allSprints.isEmpty()) {

				Date startDate = sprintDates.get(allSprints.get(0)).get(0);
				Date endDate = sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1);
				long startTimee = startDate.getTime();
				long endTime = endDate.getTime();

				// 7 days is 604,800,000 ms, and the week's last day is 6 days (518,400,000 ms)
				// after its start. Both products fit in an int.
				long week = 7 * 24 * 60 * 60 * 1000;
				long days = 6 * 24 * 60 * 60 * 1000;

				for (long weekStart = startTimee; weekStart <= endTime; weekStart += week) {

					Date weekStartDate = new Date(weekStart);
					// For a 17-day range, the weeks cover days 0–6, 7–13 and 14–17, with the last
					// week cut at the range end.
					Date weekEndDate = new Date(Math.min(weekStart + days, endTime));

					// Weeks that start after the current time are not listed.
					if (weekStartDate.after(new Date())) {

						break;

					}

					// Labels are numbered from the map size, giving "Week 1", "Week 2" and so on
					// in insertion order.
					releventDates.put("Week " + (releventDates.size() + 1), Arrays.asList(weekStartDate, weekEndDate));

				}

			}

			break;
		case "monthly":

			Calendar calendar = Calendar.getInstance();

			if (!allSprints.isEmpty()) {
				calendar.setTime(sprintDates.get(allSprints.get(0)).get(0));
				releventDates = this.timeSeriesUtils.getAllMonthswrtFirstAndLastEntry(calendar,
						sprintDates.get(allSprints.get(0)).get(0),
						sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1));
			}

			break;

		case "days":

			// "days" fills only allIntervals, so releventDates stays empty. Any other interval
			// value leaves both empty.
			allIntervals = this.timeSeriesUtils.getAllDates(dateStart, dateEnd);

			break;
		default:
			break;
		}
		LOGGER.info("Going to fetch all statuses at: " + ((System.currentTimeMillis() - starttime) / 1000F));

		// list of all time series entries of the session board
		List<TimeSeriesLog> resultList = new ArrayList<>();

		// Retrieve all active status ids of tenant having same workflows

		Set<String> allStatusTitles = new HashSet<>();
		Set<String> filteredStatusIds = new HashSet<>();

		try {

			// Fetching the substatus workflow order w.r.t statusCategory
			List<String> statusOrder = new ArrayList<>();

			if (sessionBoard != null) {
				Session session = sessionBoard.getSession();

				if (session != null && session.getItemWorkFlow() != null) {
					String statusSequence = session.getItemWorkFlow().getStatusSequence();

					if (statusSequence != null) {
						// The workflow's status sequence is stored as a comma-separated string.
						statusOrder = Arrays.asList(statusSequence.split(","));
					}
				}
			}

			statusOrder = this.timeSeriesUtils.getStatusCategoryOrder(statusOrder);

			// Check if statusOrder is empty (statusCategory data might be missing)
			if (!PropertyValidator.isValid(statusOrder)) {
				// Default category order used when no order can be derived from the workflow.
				statusOrder = new ArrayList<>();
				statusOrder.add(EnumStatusCategory.OPEN.getCode());
				statusOrder.add(EnumStatusCategory.INPROGRESS.getCode());
				statusOrder.add(EnumStatusCategory.DONE.getCode());
				statusOrder.add(EnumStatusCategory.MISC.getCode());
			}

			// In statusCategory mode this set holds category values, which are compared against
			// each entry's "category" below.
			allStatusTitles = this.timeSeriesUtils.sortStatusesByWorkflow(listOfActiveStatus, statusOrder,
					radioTypeSelection);

			LOGGER.info(
					"All status titles fetched at:" + ((System.currentTimeMillis() - starttime) / 1000F));

			// Retrieve all status ids whose titles match, by session and by workflow
			if (radioTypeSelection.equalsIgnoreCase("status")) {
				// Status ids are collected twice, once matched by session and once by the board's
				// workflows. Both results go into one set, so duplicates collapse.
				BasicDBObject query = new BasicDBObject();
				query.put("$and",
						Arrays.asList(
								new BasicDBObject("title", new BasicDBObject("$in", allStatusTitles)),
								new BasicDBObject("tenant", tenant),
								new BasicDBObject("sessionId", sessionBoard.getSession().getId())));
				DBCollection statusCollection = mongoTemplate.getCollection("status");

				DBCursor cursor = statusCollection.find(query);

				while (cursor.hasNext()) {

					DBObject status = cursor.next();

					// A status _id may be stored as an ObjectId or a String. Both are kept in
					// string form so they can be compared with the ids held in entries.
					if (PropertyValidator.isValid(status.get("_id"))) {
						if (status.get("_id") instanceof ObjectId) {
							ObjectId statusObjId = (ObjectId) status.get("_id");

							if (PropertyValidator.isValid(statusObjId)) {
								filteredStatusIds.add(statusObjId.toString());
							}
						} else if (status.get("_id") instanceof String) {
							String statusId = (String) status.get("_id");
							if (PropertyValidator.isValid(statusId)) {
								filteredStatusIds.add(statusId);
							}
						}
					}

				}

				// work on extracting workflowIds for sprint mirror
				List<String> workFlowIds = new ArrayList<>();

				if (PropertyValidator.isValid(sessionBoard.getSession().getItemWorkFlow())
						&& PropertyValidator.isValid(sessionBoard.getSession().getItemWorkFlow().getId())) {

					workFlowIds.add(sessionBoard.getSession().getItemWorkFlow().getId());

				}
				if (PropertyValidator.isValid(sessionBoard.getSession().getSubItemWorkFlow())
						&& PropertyValidator.isValid(sessionBoard.getSession().getSubItemWorkFlow().getId())) {
					workFlowIds.add(sessionBoard.getSession().getSubItemWorkFlow().getId());
				}

				// Workflow ids must be valid ObjectId hex strings, or the constructor throws and
				// the catch below ends processing.
				List<ObjectId> workflowObjIds = workFlowIds.stream().map(ObjectId::new)
						.collect(Collectors.toList());

				query = new BasicDBObject();
				// "workFlow.$id" matches the id inside the status's workflow reference.
				query.put("$and",
						Arrays.asList(
								new BasicDBObject("title", new BasicDBObject("$in", allStatusTitles)),
								new BasicDBObject("tenant", tenant),
								new BasicDBObject("workFlow.$id", new BasicDBObject("$in", workflowObjIds))));

				statusCollection = mongoTemplate.getCollection("status");
				DBCursor cursor1 = statusCollection.find(query);

				while (cursor1.hasNext()) {

					DBObject status = cursor1.next();
					if (PropertyValidator.isValid(status.get("_id"))) {
						if (status.get("_id") instanceof ObjectId) {
							ObjectId statusObjId = (ObjectId) status.get("_id");
							if (PropertyValidator.isValid(statusObjId)) {
								filteredStatusIds.add(statusObjId.toString());
							}
						} else if (status.get("_id") instanceof String) {
							String statusId = (String) status.get("_id");
							if (PropertyValidator.isValid(statusId)) {
								filteredStatusIds.add(statusId);
							}
						}
					}
				}
			}

			LOGGER.info(
					"All status ids fetched at:" + ((System.currentTimeMillis() - starttime) / 1000F));

			// get all time series that matches sessionboard
			if (PropertyValidator.isValid(allSprints)) {

				BasicDBObject filter = new BasicDBObject();

				// The lower bound is the board's creation date, not the first sprint's start.
				filter.put("eventTime", new BasicDBObject("$gte", sessionBoard.getCreationDate())
						.append("$lte", sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1)));

				filter.put("meta.tenant", tenant);
				filter.put("meta.sessionBoardId", sessionBoard.getId());

				DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");

				DBCursor querys = collection.find(filter);

				while (querys.hasNext()) {
					TimeSeriesLog timeSeriesLog = new TimeSeriesLog();
					DBObject dbObject = querys.next();

					// The _id is kept in string form, so ObjectId and String ids look the same
					// downstream.
					timeSeriesLog.setId(dbObject.get("_id").toString());
					timeSeriesLog.setEventTime((Date) dbObject.get("eventTime"));
					timeSeriesLog.setJiraKey((String) dbObject.get("jiraKey"));
					timeSeriesLog.setChanges((Map<String, Object>) dbObject.get("changes"));
					timeSeriesLog.setMeta((Map<String, Object>) dbObject.get("meta"));
					timeSeriesLog.setTfsId((String) dbObject.get("tfsId"));
					timeSeriesLog.setItemId((String) dbObject.get("itemId"));
					// The driver hands back BasicDBObject elements here, not TeamContainerMirror,
					// because the generic cast is not checked at runtime. The instanceof
					// BasicDBObject checks further down depend on this.
					timeSeriesLog.setTeamContainers((List<TeamContainerMirror>) dbObject.get("teamContainers"));
					resultList.add(timeSeriesLog);

				}

				this.timeSeriesUtils.checkItemExistanceInCollection(resultList);

			} else {

				// get teamcontainers against last items, team containers are needed to create
				// group by team list against each teams.
				Map<String, Object> tempMap = this.timeSeriesUtils.getTeamGroupByLatestItemsMap(finalActiveMap);
				// finalActiveMap is still empty at this point, because it is only filled after the
				// sprint grouping.
				HashMap<String, List<TimeSeriesLog>> teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap
						.get("teamGroupByMatchingItemsMap");
				allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
				groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");
				Map<String, Container> containerMap = new HashMap<>();
				Map<String, List<TimeSeriesLog>> finalItemsMap = new HashMap<String, List<TimeSeriesLog>>();
				Map<String, Object> tempResult = this.timeSeriesUtils.getTeamDist(teamStatusMap, sprintsCount,
						allIntervals, releventDates, containerMap, selectedIssueType, finalItemsMap, plannedItems);

				Map<String, List<Date>> tempReleventDates = new LinkedHashMap<>();
				for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

					tempReleventDates.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
				}

				result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates));
				result.put("intervals", tempResult.get("intervals"));
				result.put("categories", tempResult.get("categories"));
				result.put("issueTypeMap", tempResult.get("issueTypeMap"));
				result.put("itemStatusMap", tempResult.get("itemStatusMap"));
				result.put("issueSprintMap", tempResult.get("issueSprintMap"));
				result.put("itemIdsMap", tempResult.get("itemIdsMap"));
				result.put("groupIdColorMap", groupbyIdColorMap);

			}

			LOGGER.info(
					"All items fetched from time series at:" + ((System.currentTimeMillis() - starttime) / 1000F));

			// The keys of itemTags act as an item-id filter. With no tags, every fetched entry is
			// kept.
			if (PropertyValidator.isValid(searchedItemIds)) {
				for (TimeSeriesLog timeSeriesLog : resultList) {

					if (searchedItemIds.contains(timeSeriesLog.getItemId())) {
						matchedItems.add(timeSeriesLog);
					}

				}
			} else {
				matchedItems = resultList;
			}

			if (!matchedItems.isEmpty()) {
				// Any other filter value keeps all entries.
				if (boardItemsFilter.equals("unplanned-items")) {
					matchedItems = this.timeSeriesUtils.retrieveAndCheckTeamContainerForUnPlanned(matchedItems, tenant);
				} else if (boardItemsFilter.equals("planned-items")) {
					matchedItems = this.timeSeriesUtils.retrieveAndCheckTeamContainerForPlanned(matchedItems, tenant);
				}
			}

			Set<String> containerIds = new HashSet<>();

			for (Map.Entry<String, List<Date>> entry : releventDates.entrySet()) {

				List<Date> dates = entry.getValue();
				Date endingDate = dates.get(1);

				for (TimeSeriesLog entriesOfItems : matchedItems) {
					List<TeamContainerMirror> teamContainerMirror = entriesOfItems.getTeamContainers();

					if (PropertyValidator.isValid(teamContainerMirror)) {
						for (int i = 0; i < teamContainerMirror.size(); i++) {
							DBObject dbObject = (DBObject) teamContainerMirror.get(i);

							if (dbObject instanceof BasicDBObject) {
								BasicDBObject basicDBObject = (BasicDBObject) dbObject;

								if (PropertyValidator.isValid(basicDBObject)) {

									BasicDBObject containerDbObj = (BasicDBObject) basicDBObject.get("container");
									if (PropertyValidator.isValid(containerDbObj)) {
										containerIds.add(containerDbObj.getString("_id"));
									}
								}
							}

						}
					}

				}
			}


			LOGGER.info(
					"All containers fetched at:" + ((System.currentTimeMillis() - starttime) / 1000F));
			// Groups the entries by item id, keeping the order they were read.
			Map<String, List<TimeSeriesLog>> finalItemsMap = new HashMap<String, List<TimeSeriesLog>>();

			for (TimeSeriesLog entry : matchedItems) {
				// group the entries by item id
				List<TimeSeriesLog> timeSeriesLogsList = finalItemsMap.getOrDefault(entry.getItemId(),
						new ArrayList<>());
				// Add the current entry to the list
				timeSeriesLogsList.add(entry);
				// Put the updated list back into the map
				finalItemsMap.put(entry.getItemId(), timeSeriesLogsList);

			}

			// Implementation for handling the addition of status within the changed object
			// so complexity is O(n)

			for (Entry<String, List<TimeSeriesLog>> itemsMap : finalItemsMap.entrySet()) {
				// Each item's entries without a "status" key inherit the last status map seen
				// before them for that item, in the order the entries were read from the cursor.
				// This runs before the event-time sort below, so moving the sort above this loop
				// changes which status an entry inherits. For example, entries read as
				// A{status:S1}, B{}, C{status:S2}, D{} leave B holding S1 and D holding S2.
				// Entries before the first status get an empty map. That map is one shared
				// instance, not a copy, so changing it through one entry changes it for every
				// entry that inherited it.
				Map<String, Object> status = new HashMap<String, Object>();

				for (TimeSeriesLog item : itemsMap.getValue()) {

					if (!item.getChanges().containsKey("status")) {

						// Needs getChanges() to be non-null and mutable, because the status map is
						// written into the stored changes map.
						item.getChanges().put("status", status);

					} else {

						status = (Map<String, Object>) item.getChanges().get("status");
					}

				}
			}


			LOGGER.info(
					"All status populated in all entries at:" + ((System.currentTimeMillis() - starttime) / 1000F));

			for (Entry<String, List<TimeSeriesLog>> entry : finalItemsMap.entrySet()) {
				List<TimeSeriesLog> currentList = entry.getValue();

				// Ascending eventTime, so the last element of each list is the item's latest
				// entry. A null eventTime throws here.
				Collections.sort(currentList, new Comparator<TimeSeriesLog>() {
					@Override
					public int compare(TimeSeriesLog log1, TimeSeriesLog log2) {
						return log1.getEventTime().compareTo(log2.getEventTime());
					}
				});

				finalItemsMap.put(entry.getKey(), currentList);
			}

			// Note: This code is intended to map an item to its sprint ID and latest status
			// retrieve all containers of the relevant dates
			if (PropertyValidator.isValid(releventDates.keySet())) {
				// Only the "sprints" interval keys releventDates by container id. Keys such as
				// "Week 1" from the weekly interval match no container.
				Query queryForContainers = new Query(Criteria.where("_id").in(releventDates.keySet()));
				// Containers come back ordered by startDate. containerMap is a LinkedHashMap, so
				// it keeps that order for the group-by step.
				queryForContainers.with(new Sort(Sort.Direction.ASC, "startDate"));
				List<Container> containers = this.mongoTemplate.find(queryForContainers, Container.class);

				// attach items into their given containers, containers are also ordered
				// according to start date.
				Map<String, Container> containerMap = new LinkedHashMap<>();
				for (Container container : containers) {

					Date startDate = container.getStartDate();
					Date endDate = container.getEndDate();

					// A container missing either date is skipped entirely and never enters
					// containerMap.
					if (PropertyValidator.isValid(startDate) && PropertyValidator.isValid(endDate)) {
						for (Map.Entry<String, List<TimeSeriesLog>> entry : finalItemsMap.entrySet()) {

							List<TimeSeriesLog> allEntries = entry.getValue();
							allEntries.sort(Comparator.comparing(TimeSeriesLog::getEventTime));

							for (TimeSeriesLog entriesOfItems : allEntries) {

								List<TimeSeriesLog> allEntries2 = finalItemsMap.get(entriesOfItems.getItemId());

								// Uses the item's last entry after the event-time sort, so an
								// archive flag on the latest entry drops every entry of that item
								// from all containers.
								TimeSeriesLog latestEntry = allEntries2.get(allEntries2.size() - 1);
								Map<String, Object> changes = latestEntry.getChanges();
								boolean archive = false;
								// The archive value is unboxed as a Boolean.
								if (changes.containsKey("archive")) {

									archive = (Boolean) changes.get("archive");
								}

								if (archive) {
									continue;
								}

								// The window is strict at both ends. An entry whose eventTime
								// equals the container's start or end is handled by the else
								// branch below, not here.
								if (entriesOfItems.getEventTime().after(startDate)
										&& entriesOfItems.getEventTime().before(endDate)
										&& PropertyValidator.isValid(entriesOfItems.getTeamContainers())) {
									// Counts the entry under each sprint id in its own
									// teamContainers, which need not be the container currently
									// being looped over. The outer loop runs once per container,
									// so the same entry is checked several times. The keep-latest
									// rule below stops it from appearing twice in one sprint.
									List<TeamContainerMirror> teamContainerMirrors = entriesOfItems
											.getTeamContainers();

									for (Object teamContainer : teamContainerMirrors) {
										if (teamContainer instanceof BasicDBObject) {

											BasicDBObject obj = (BasicDBObject) teamContainer;

											BasicDBObject containerObj = (BasicDBObject) obj.get("container");
											if (PropertyValidator.isValid(containerObj)) {

												Object sprintIdObj = containerObj.get("_id");
												if (PropertyValidator.isValid(sprintIdObj)) {
													String sprintId = "";
													if (sprintIdObj instanceof String) {
														sprintId = (String) sprintIdObj;

													} else if (sprintIdObj instanceof ObjectId) {
														sprintId = ((ObjectId) sprintIdObj).toString();
													}

													Map<String, Object> currentMap = sprintsCount.getOrDefault(sprintId,
															new HashMap<>());
													List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap
															.getOrDefault("items", new ArrayList<>());

													boolean itemAdded = false;

													// Keeps one entry per item id per sprint, matching
													// ids without regard to case. A later eventTime
													// replaces the stored entry, while an equal or
													// earlier one is ignored. For example, X at t1 and
													// then X at t3 in sprint S leaves only the t3 entry
													// in S.items.
													for (int i = 0; i < currentEntries.size(); i++) {

														TimeSeriesLog currentEntry = currentEntries.get(i);
														if (currentEntry.getItemId()
																.equalsIgnoreCase(entriesOfItems.getItemId())) {

															if (entriesOfItems.getEventTime()
																	.after(currentEntry.getEventTime())) {
																currentEntries.set(i, entriesOfItems);
																itemAdded = true;
															}

															itemAdded = true;
															break;
														}

													}

													if (!itemAdded && PropertyValidator.isValid(startDate)
															&& PropertyValidator.isValid(endDate)) {
														currentEntries.add(entriesOfItems);
													}

													currentMap.put("items", currentEntries);

													sprintsCount.put(sprintId, currentMap);

												}

											}
										}

									}
								} else {

									List<TeamContainerMirror> teamContainerMirrors = entriesOfItems.getTeamContainers();
									if (PropertyValidator.isValid(teamContainerMirrors)) {
										for (Object teamContainer : teamContainerMirrors) {
											if (teamContainer instanceof BasicDBObject) {

												BasicDBObject obj = (BasicDBObject) teamContainer;

												BasicDBObject containerObj = (BasicDBObject) obj.get("container");
												if (PropertyValidator.isValid(containerObj)) {

													Object sprintIdObj = containerObj.get("_id");
													if (PropertyValidator.isValid(sprintIdObj)) {
														String sprintId = "";
														if (sprintIdObj instanceof String) {
															sprintId = (String) sprintIdObj;

														} else if (sprintIdObj instanceof ObjectId) {
															sprintId = ((ObjectId) sprintIdObj).toString();
														}

														// Adding logic to handle unarchieved item
														// here we are checking that if item exist in any of the future sprint and
														// team container then item will be exist in that particular future sprint
														// if item exist in past sprint or current sprint and team container then
														// it will be considered in that sprints.
														Date today = new Date();

														// Outside the window, only sprint ids that are keys
														// of releventDates are counted. The future-sprint,
														// past-event and remaining branches below all apply
														// the same keep-latest rule.
														List<Date> attchedSprintDates = releventDates.get(sprintId);
														if (PropertyValidator.isValid(attchedSprintDates)) {

															Date attachedEndDate = attchedSprintDates.get(1);

															// sprint is either future
															if (PropertyValidator.isValid(attachedEndDate)
																	&& attachedEndDate.after(today)) {
																Map<String, Object> currentMap = sprintsCount
																		.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap
																		.getOrDefault("items", new ArrayList<>());

																boolean itemAdded = false;

																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);
																	if (currentEntry.getItemId().equalsIgnoreCase(
																			entriesOfItems.getItemId())) {

																		if (entriesOfItems.getEventTime()
																				.after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true;
																		break;
																	}

																}

																if (!itemAdded && PropertyValidator.isValid(startDate)
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}

																currentMap.put("items", currentEntries);

																sprintsCount.put(sprintId, currentMap);

															} // accepting unarchieved past items or item sinking in todays
															// date.
															else if (entriesOfItems.getEventTime().before(today)) {

																Map<String, Object> currentMap = sprintsCount
																		.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap
																		.getOrDefault("items", new ArrayList<>());

																boolean itemAdded = false;

																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);

																	if (currentEntry.getItemId().equalsIgnoreCase(
																			entriesOfItems.getItemId())) {

																		if (entriesOfItems.getEventTime()
																				.after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true;
																		break;
																	}

																}

																if (!itemAdded && PropertyValidator.isValid(startDate)
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}

																currentMap.put("items", currentEntries);

																sprintsCount.put(sprintId, currentMap);
															} // item doesn't fulfill condition would fall in this else
															else {
																Map<String, Object> currentMap = sprintsCount
																		.getOrDefault(sprintId, new HashMap<>());
																List<TimeSeriesLog> currentEntries = (List<TimeSeriesLog>) currentMap
																		.getOrDefault("items", new ArrayList<>());

																boolean itemAdded = false;

																for (int i = 0; i < currentEntries.size(); i++) {

																	TimeSeriesLog currentEntry = currentEntries.get(i);
																	if (currentEntry.getItemId()
																			.equalsIgnoreCase(entriesOfItems.getItemId())) {

																		if (entriesOfItems.getEventTime()
																				.after(currentEntry.getEventTime())) {
																			currentEntries.set(i, entriesOfItems);
																			itemAdded = true;
																		}

																		itemAdded = true;
																		break;
																	}

																}

																if (!itemAdded && PropertyValidator.isValid(startDate)
																		&& PropertyValidator.isValid(endDate)) {
																	currentEntries.add(entriesOfItems);
																}

																currentMap.put("items", currentEntries);

																sprintsCount.put(sprintId, currentMap);
															}

														}

													}

												}
											}

										}
									}
								}

							}
						}
						// containerMap holds only containers that have both a start and an end
						// date.
						containerMap.put(container.getId(), container);

					}

				}

				LOGGER.info(
						"All items grouped according to sprints at:"
								+ ((System.currentTimeMillis() - starttime) / 1000F));
				// Filter items by the selected statuses or status categories
				for (Entry<String, Map<String, Object>> entry : sprintsCount.entrySet()) {
					Map<String, Object> currentSprintEntries = entry.getValue();

					for (Entry<String, Object> innerEntry : currentSprintEntries.entrySet()) {

						List<TimeSeriesLog> itemsList = (List<TimeSeriesLog>) innerEntry.getValue();

						Iterator<TimeSeriesLog> iterator = itemsList.iterator();

						while (iterator.hasNext()) {
							TimeSeriesLog item = iterator.next();
							// After the carry-forward above, every grouped entry has a "status"
							// key. An entry that only inherited the empty map has no "id", so
							// status mode always removes it.
							Map<String, Object> currentObj = (Map<String, Object>) item.getChanges().get("status");

							// Status mode keeps only entries whose status id was found by the two
							// status queries. statusCategory mode removes entries whose category
							// is not selected and keeps entries with no category. Any other
							// radioTypeSelection removes nothing.
							if (radioTypeSelection.equalsIgnoreCase("status")
									&& !filteredStatusIds.contains(currentObj.get("id"))) {
								iterator.remove();
							} else if (radioTypeSelection.equalsIgnoreCase("statusCategory")) {
								String category = (String) currentObj.get("category");
								if (PropertyValidator.isValid(category) && !allStatusTitles.contains(category)) {
									iterator.remove();
								}

							}

						}
					}
				}

				LOGGER.info(
						"All items filtered according to status at:"
								+ ((System.currentTimeMillis() - starttime) / 1000F));
				// Keyed by entry id, so the same entry counted in two sprints is stored once.
				Map<String, TimeSeriesLog> activeStatusMap = new HashMap<>();

				if (PropertyValidator.isValid(sprintsCount)) {

					for (Entry<String, Map<String, Object>> entry : sprintsCount.entrySet()) {
						Map<String, Object> currentSprintEntries = entry.getValue();

						// single item and its latest status
						TimeSeriesLog latestStatusEntry = null;

						// currentSprintEntries contain {items:[]}

						Set<String> itemIdsSet = new HashSet<>();

						for (Entry<String, Object> innerEntry : currentSprintEntries.entrySet()) {

							List<TimeSeriesLog> itemsList = (List<TimeSeriesLog>) innerEntry.getValue();

							for (TimeSeriesLog item : itemsList) {

								itemIdsSet.add(item.getItemId());
								activeStatusMap.put(item.getId(), item);
							}

							// Number of distinct items per sprint. For example, items [X@t3, Y@t2,
							// X@t1] give a count of 2.
							finalMap.put(entry.getKey(), itemIdsSet.size());

						}

					}
				}
				for (Entry<String, TimeSeriesLog> entry : activeStatusMap.entrySet()) {

					// plannedItems collects the item ids that survived the status filter, for the
					// distribution step.
					finalActiveMap.put(entry.getValue().getId(), entry.getValue());
					plannedItems.add(entry.getValue().getItemId());

				}

				// Each branch looks up every releventDates key in containerMap. "cardType" skips a
				// missing key; the other branches fall back to the key itself, such as a week or month
				// label. Only
				// the "teams" branch keeps the date order, because it uses a LinkedHashMap. An
				// unknown groupBy leaves result empty.
				switch (groupBy) {

				case "teams":
					Map<String, Object> tempMap = this.timeSeriesUtils.getTeamGroupByLatestItemsMap(finalActiveMap);
					HashMap<String, List<TimeSeriesLog>> teamStatusMap = (HashMap<String, List<TimeSeriesLog>>) tempMap
							.get("teamGroupByMatchingItemsMap");
					allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");
					Map<String, Object> TempResult = this.timeSeriesUtils.getTeamDist(teamStatusMap, sprintsCount,
							allIntervals, releventDates, containerMap, selectedIssueType, finalItemsMap,
							plannedItems);

					Map<String, List<Date>> tempReleventDates = new LinkedHashMap<>();
					for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());
					}

					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates));
					result.put("intervals", TempResult.get("intervals"));
					result.put("categories", TempResult.get("categories"));
					result.put("issueTypeMap", TempResult.get("issueTypeMap"));
					result.put("itemStatusMap", TempResult.get("itemStatusMap"));
					result.put("issueSprintMap", TempResult.get("issueSprintMap"));
					result.put("itemIdsMap", TempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);

					break;

				case "cardType":
					HashMap<List<IssueType>, List<TimeSeriesLog>> issueTypeStatusMap = new HashMap<>();
					tempMap = this.timeSeriesUtils.getCardTypeGroupByFurthestItemsMap(finalActiveMap);
					issueTypeStatusMap = (HashMap<List<IssueType>, List<TimeSeriesLog>>) tempMap
							.get("issueTypeStatusMap");
					allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

					TempResult = this.timeSeriesUtils.getCardTypeDist(issueTypeStatusMap, sprintsCount, allIntervals,
							releventDates, containerMap, selectedIssueType, finalItemsMap);
					// Unlike the other branches, keys missing from containerMap are skipped here.
					Map<String, List<Date>> tempReleventDates1 = new HashMap<>();
					for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

						if (containerMap.containsKey(entry.getKey())) {
							tempReleventDates1.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
						}
					}

					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates1));
					result.put("intervals", TempResult.get("intervals"));
					result.put("categories", TempResult.get("categories"));
					result.put("issueTypeMap", TempResult.get("issueTypeMap"));
					result.put("itemStatusMap", TempResult.get("itemStatusMap"));
					result.put("issueSprintMap", TempResult.get("issueSprintMap"));
					result.put("itemIdsMap", TempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);

					break;

				case "jiraProject":
					HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>> jiraProjectStatusMap = new HashMap<>();
					tempMap = this.timeSeriesUtils.getJiraProjectGroupByFurthestItemsMap(finalActiveMap, dashboard);
					jiraProjectStatusMap = (HashMap<List<JiraProjectIssueTypes>, List<TimeSeriesLog>>) tempMap
							.get("jiraProjectIssueTypeMap");
					allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

					TempResult = this.timeSeriesUtils.getJiraProjectDist(jiraProjectStatusMap, sprintsCount,
							allIntervals, releventDates, containerMap, selectedIssueType, finalItemsMap);
					Map<String, List<Date>> tempReleventDates2 = new HashMap<>();
					for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates2.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());

					}

					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates2));
					result.put("intervals", TempResult.get("intervals"));
					result.put("categories", TempResult.get("categories"));
					result.put("issueTypeMap", TempResult.get("issueTypeMap"));
					result.put("itemStatusMap", TempResult.get("itemStatusMap"));
					result.put("issueSprintMap", TempResult.get("issueSprintMap"));
					result.put("itemIdsMap", TempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);

					break;

				case "tfsProject":
					HashMap<List<TFSProject>, List<TimeSeriesLog>> tfsProjectStatusMap = new HashMap<>();
					tempMap = this.timeSeriesUtils.getTFSProjectGroupByFurthestItemsMap(finalActiveMap, dashboard);
					tfsProjectStatusMap = (HashMap<List<TFSProject>, List<TimeSeriesLog>>) tempMap
							.get("tfsProjectIssueTypeMap");
					allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

					TempResult = this.timeSeriesUtils.getTFSProjectDist(tfsProjectStatusMap, sprintsCount, allIntervals,
							releventDates, containerMap, selectedIssueType);
					Map<String, List<Date>> tempReleventDates3 = new HashMap<>();

					for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates3.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());

					}

					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates3));
					result.put("intervals", TempResult.get("intervals"));
					result.put("categories", TempResult.get("categories"));
					result.put("issueTypeMap", TempResult.get("issueTypeMap"));
					result.put("itemStatusMap", TempResult.get("itemStatusMap"));
					result.put("issueSprintMap", TempResult.get("issueSprintMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					break;

				case "areaPath":
					HashMap<List<String>, List<TimeSeriesLog>> areaPathMap = new HashMap<>();
					tempMap = this.timeSeriesUtils.getAreaPathGroupByFurthestItemsMap(finalActiveMap, dashboard);
					areaPathMap = (HashMap<List<String>, List<TimeSeriesLog>>) tempMap.get("areaPathMap");
					allGroupBysMap = (Map<String, String>) tempMap.get("allGroupBysMap");
					groupbyIdColorMap = (Map<String, String>) tempMap.get("teamIdColorMap");

					TempResult = this.timeSeriesUtils.getStringDist(areaPathMap, sprintsCount, allIntervals,
							releventDates, containerMap, selectedIssueType);
					Map<String, List<Date>> tempReleventDates4 = new HashMap<>();

					for (Entry<String, List<Date>> entry : releventDates.entrySet()) {

						Container intervalContainer = containerMap.get(entry.getKey());
						tempReleventDates4.put(intervalContainer != null ? intervalContainer.getTitle() : entry.getKey(), entry.getValue());

					}

					result.put("relevantDates", TimeSeriesUtils.handleTimeZone(tempReleventDates4));
					result.put("intervals", TempResult.get("intervals"));
					result.put("categories", TempResult.get("categories"));
					result.put("issueTypeMap", TempResult.get("issueTypeMap"));
					result.put("itemStatusMap", TempResult.get("itemStatusMap"));
					result.put("issueSprintMap", TempResult.get("issueSprintMap"));
					result.put("itemIdsMap", TempResult.get("itemIdsMap"));
					result.put("groupIdColorMap", groupbyIdColorMap);
					break;

				default:
					break;
				}

			}
		} catch (Exception e) {
			// Every exception inside the try is logged and swallowed, so callers get an empty or
			// partly filled result. Only failures before the try can reach the caller, such as a
			// null interval in the switch.
			LOGGER.error("Error processing getFlowDistribution()" + StringUtils.getTraceString(e));
		}

		return result;
	}

	/**
	 * Builds cumulative-flow chart data for one session board. It returns the intervals,
	 * per-interval status counts, colors and optional averages in one map. It also writes the
	 * dashboard's colors back to the database, even when processing failed.
	 */
	@Override
	public Map<String, Object> getCFDItems(String tenant, List<String> individualSelectedStatusIds,
			List<String> individualActiveStatusIds, List<String> individualWaitingStatusIds,
			List<String> individualCompletedStatusIds, String xAxis, Date startDate, Date endDate,
			SessionBoard sessionBoard, String advanceCriteria, List<String> selectedAdvanceCriteria,
			Boolean toggleAvgArrivalTime, Boolean toggleAvgCycleTime, Boolean toggleAvgLeadTime,
			Boolean toggleAvgThroughputTime, Boolean toggleAdvanceCalculation, Boolean toggleAdvanceCriteria,
			Boolean toggleAvgWIPTime, List<String> selectedIssueType, Map<String, String> issueTypeMap,
			String radioButtonSelection, String boardItemsFilter, Dashboard dashboard, Map<String, String> itemTags)
			throws Exception {
		// Initialize the result map and sets to store various data
		Map<String, Object> result = new HashMap<>();
		Set<String> allStatusTitles = new LinkedHashSet<>();
		Map<Map<String, String>, Long> sprintCounts = new LinkedHashMap<>();
		Map<String, List<Date>> relevantDates = new LinkedHashMap<>();
		Map<String, Map<String, Set<String>>> intervalStatusItemMap = new HashMap<>();
		Map<String, String> allGroupBysMap = new HashMap<>();
		Map<String, String> allIssueTypesMap = new HashMap<>();
		List<String> statusOrder = new ArrayList<>();
		Map<Map<String, String>, Set<String>> itemIdswrtInterval = new LinkedHashMap<>();
		// Initialize the time series utility class
		TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

		// Initialize variables for color mapping and item status tracking
		Map<String, String> groupbyIdColorMap = new HashMap<>();

		// Read before the try block, so a null dashboard throws to the caller instead of being
		// logged.
		Map<String, Object> globalColorsMap = dashboard.getGlobalColorsMap();

		Map<String, List<String>> itemStatusMap = new HashMap<>();
		Set<String> itemIds = new HashSet<>();

		try {

			// Initialize the global colors map if it is not already set
			if (!PropertyValidator.isValid(globalColorsMap)) {
				globalColorsMap = new HashMap<>();
			}

			Sort sort = new Sort(Sort.Direction.ASC, "eventTime");

			// Measure the execution time of TimeSeriesLog firstEntry
			long startTime = System.currentTimeMillis();

			// Without both dates, allStatusTitles stays empty, so the fallback below yields
			// interval names with no counts.
			if (PropertyValidator.isValid(startDate) && PropertyValidator.isValid(endDate)) {

				// Retrieve the first time series log entry within the specified time range
				BasicDBObject queryToRetrieveFirstEntry = new BasicDBObject()
						.append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds))
						.append("meta.tenant", tenant).append("meta.sessionBoardId", sessionBoard.getId())
						.append("eventTime",
								new BasicDBObject("$gte", sessionBoard.getCreationDate()).append("$lte", endDate));
				// Only the event time of the first entry is used, so only that field is fetched.
				BasicDBObject fieldsToInclude = new BasicDBObject("eventTime", 1);

				DBCursor cursor = mongoTemplate.getCollection("itemTimeSeries").find(queryToRetrieveFirstEntry,
						fieldsToInclude).limit(1);
				// Null when no log matches; then every count step is skipped and the zero-fill
				// fallback runs.
				TimeSeriesLog firstEntry = cursor.hasNext()
						? mongoTemplate.getConverter().read(TimeSeriesLog.class, cursor.next())
						: null;
				LOGGER.info("Method :" + this.getClass().getName() + ".getCFDItems: First Entry execution lasted (seconds):"
						+ (System.currentTimeMillis() - startTime) / 1000.0f);

				// Measure the execution time
				long secondStartTime = System.currentTimeMillis();

				// Retrieve and process the status order from the session board's item workflow
				if (sessionBoard != null) {
					Session session = sessionBoard.getSession();
					if (session != null && session.getItemWorkFlow() != null) {
						String statusSequence = session.getItemWorkFlow().getStatusSequence();
						if (statusSequence != null) {
							statusOrder = Arrays.asList(statusSequence.split(","));
						}
					}
				}

				statusOrder = timeSeriesUtils.getStatusCategoryOrder(statusOrder);

				// With no usable workflow order, this fixed category order is used: OPEN,
				// INPROGRESS, DONE, MISC.
				if (!PropertyValidator.isValid(statusOrder)) {
					statusOrder = new ArrayList<>();
					statusOrder.add(EnumStatusCategory.OPEN.getCode());
					statusOrder.add(EnumStatusCategory.INPROGRESS.getCode());
					statusOrder.add(EnumStatusCategory.DONE.getCode());
					statusOrder.add(EnumStatusCategory.MISC.getCode());
				}
				// Sort the statuses based on the retrieved order
				allStatusTitles = timeSeriesUtils.sortStatusesByWorkflow(individualSelectedStatusIds, statusOrder,
						radioButtonSelection);

				// Map to store status titles and their corresponding categories
				Map<String, String> statusStatusCatMap = new HashMap<>();

				// Ids that are hex strings are converted so they match _id values stored as
				// ObjectId; other ids are compared as plain strings, and nulls are dropped.
				List<Object> ids = individualSelectedStatusIds.stream().filter(Objects::nonNull).map(status -> {
					if (DBUtils.isHexString(status)) {
						return new ObjectId(status); // Convert to ObjectId if it's a valid hex string
					} else {
						return status; // Return the status as is
					}
				}).collect(Collectors.toList());

				Query queryForStatusCat = new Query(Criteria.where("_id").in(ids));

				queryForStatusCat.fields().include("title").include("category");
				queryForStatusCat.addCriteria(Criteria.where("tenant").is(tenant));

				List<Status> statuses = mongoTemplate.find(queryForStatusCat, Status.class);

				for (Status status : statuses) {
					statusStatusCatMap.put(status.getTitle(), status.getCategory());
				}

				LOGGER.info("Method :" + this.getClass().getName() + ".getCFDItems: Sort statuses execution lasted (seconds):"
						+ (System.currentTimeMillis() - secondStartTime) / 1000.0f);

				// Assign random hex colors to each status category or status if not already
				// assigned
				if (radioButtonSelection.equals("statusCategory")) {
					for (String statusCategory : allStatusTitles) {
						// An existing category color is read under the title plus "_category", for
						// example "DONE_category".
						if (globalColorsMap.containsKey(statusCategory + "_category")) {
							groupbyIdColorMap.put(statusCategory,
									(String) globalColorsMap.get(statusCategory + "_category"));
						} else {
							groupbyIdColorMap.put(statusCategory,
									TimeSeriesUtils.getRandomHexColor(globalColorsMap, "statusCategory", statusCategory));
							globalColorsMap.put(statusCategory, groupbyIdColorMap.get(statusCategory));
						}
					}
				} else if (radioButtonSelection.equals("status")) {
					for (String status : allStatusTitles) {
						// A key with an invalid value is treated like a missing key and gets a
						// freshly generated color.
						if (globalColorsMap.containsKey(status)) {
							if (PropertyValidator.isValid(globalColorsMap.get(status))) {
								groupbyIdColorMap.put(status, (String) globalColorsMap.get(status));
							} else {
								groupbyIdColorMap.put(status,
										TimeSeriesUtils.getRandomHexColor(globalColorsMap, "status", status));
								globalColorsMap.put(status, groupbyIdColorMap.get(status));
							}
						} else {
							groupbyIdColorMap.put(status,
									TimeSeriesUtils.getRandomHexColor(globalColorsMap, "status", status));
							globalColorsMap.put(status, groupbyIdColorMap.get(status));
						}
					}
				}

				// Process the first entry date if available
				if (firstEntry != null) {
					Date firstEntryDate = TimeSeriesUtils.stripTime(firstEntry.getEventTime());
					Date dateToday = TimeSeriesUtils.stripTime(new Date());

					// Measure the execution time
					long thirdStartTime = System.currentTimeMillis();

					// A first entry dated after today leaves relevantDates empty, so the interval
					// loop does nothing.
					if (firstEntryDate != null && !firstEntryDate.after(dateToday)) {
						relevantDates = timeSeriesUtils.getDatesOfCFD(xAxis, sessionBoard, firstEntryDate, startDate,
								endDate);
						// Put relevantDates in the result map
						result.put("categories", relevantDates.keySet());
					}
					LOGGER.info("Method :" + this.getClass().getName() + ".getCFDItems: Dates Fetchin of PI  execution lasted (seconds):"
							+ (System.currentTimeMillis() - thirdStartTime) / 1000.0f);

					// Measure the execution time
					String previousKey = null;

					long fourthStartTime = System.currentTimeMillis();

					// Process each date entry based on the xAxis type
					for (Map.Entry<String, List<Date>> entry : relevantDates.entrySet()) {
						String key = entry.getKey();

						List<Date> dates = entry.getValue();

						if (dates != null) {
							// Any other xAxis value leaves that interval unpopulated.
							if (xAxis.equals("sprints") || xAxis.equals("weekly") || xAxis.equals("monthly")) {
								timeSeriesUtils.populateStatusMapForSprintWeekMonth(advanceCriteria, allStatusTitles,
										allGroupBysMap, allIssueTypesMap, dates, intervalStatusItemMap,
										individualSelectedStatusIds, issueTypeMap, selectedAdvanceCriteria,
										selectedIssueType, sessionBoard, sort, relevantDates, key, previousKey,
										radioButtonSelection, tenant, boardItemsFilter, itemTags, itemIds);
							} else if (xAxis.equals("days")) {
								timeSeriesUtils.populateStatusMapForDays(advanceCriteria, allStatusTitles,
										allGroupBysMap, allIssueTypesMap, dates, intervalStatusItemMap,
										individualSelectedStatusIds, issueTypeMap, selectedAdvanceCriteria,
										selectedIssueType, sessionBoard, sort, relevantDates, key, previousKey,
										radioButtonSelection, tenant, boardItemsFilter, itemTags, itemIds);
							}
						}
						previousKey = key;
					}

					LOGGER.info("Method :" + this.getClass().getName() + ".getCFDItems: CFD Logic execution lasted (seconds):"
							+ (System.currentTimeMillis() - fourthStartTime) / 1000.0f);

					// Measure the execution time
					long fifthStartTime = System.currentTimeMillis();

					// Populate the final map of status counts for each interval
					sprintCounts = timeSeriesUtils.populateMapOfCountOfStatuses(allStatusTitles, intervalStatusItemMap,
							itemIdswrtInterval);

					LOGGER.info("Method :" + this.getClass().getName() + ".getCFDItems: Final Step execution lasted (seconds):"
							+ (System.currentTimeMillis() - fifthStartTime) / 1000.0f);

					// Calculate various average times based on the toggle flags
					if (toggleAdvanceCalculation) {
						if (toggleAvgCycleTime) {
							double avgCycleTime = timeSeriesUtils.calculateAverageCycleTime(individualActiveStatusIds,
									individualCompletedStatusIds, sessionBoard, tenant);
							result.put("avgCycleTime", avgCycleTime);
						}
						if (toggleAvgLeadTime) {
							double avgLeadTime = timeSeriesUtils.calculateAverageLeadTime(individualCompletedStatusIds,
									sessionBoard, tenant);
							result.put("avgLeadTime", avgLeadTime);
						}
						if (toggleAvgArrivalTime) {
							double avgArrivalTime = timeSeriesUtils.calculateAverageArrivalTime(endDate,
									individualWaitingStatusIds, relevantDates, sessionBoard, startDate, tenant, xAxis);
							result.put("avgArrivalTime", avgArrivalTime);
						}
						if (toggleAvgThroughputTime) {
							double avgThroughputTime = timeSeriesUtils.calculateAverageThroughputTime(endDate,
									individualCompletedStatusIds, relevantDates, sessionBoard, startDate, tenant, xAxis);
							result.put("avgThroughputTime", avgThroughputTime);
						}
						if (toggleAvgWIPTime) {
							double avgWIPTime = timeSeriesUtils.calculateAverageWIPTime(endDate,
									individualWaitingStatusIds, relevantDates, sessionBoard, startDate, tenant, xAxis);
							result.put("avgWIPTime", avgWIPTime);
						}
					}
				}
			}

			// Zero-fills every interval and status pair so the chart still has a full grid. For
			// example, 3 intervals and 4 statuses give 12 entries with the value 0. Each key is a
			// one-entry map from interval to status title.
			if (sprintCounts.isEmpty()) {
				Date firstEntryDate = new Date();
				relevantDates = timeSeriesUtils.getDatesOfCFD(xAxis, sessionBoard, firstEntryDate, startDate, endDate);
				// Put relevantDates in the result map
				result.put("categories", relevantDates.keySet());
				for (String interval : relevantDates.keySet()) {
					for (String statusTitle : allStatusTitles) {
						Map<String, String> intervalMap = new HashMap<>();
						intervalMap.put(interval, statusTitle);
						sprintCounts.put(intervalMap, 0L);
					}
				}
			}

			// Check if the radio button selection is "statusCategory"
			if ("statusCategory".equals(radioButtonSelection) && PropertyValidator.isValid(itemIds)) {
				List<ObjectId> itemIdsObjectList = new ArrayList<>();
				for (String itemId : itemIds) {
					// A non-hex item id throws here; the catch below logs it, and itemStatusMap is
					// then left out of the result.
					itemIdsObjectList.add(new ObjectId(itemId));
				}
				Query queryForItem = new Query(Criteria.where("id").in(itemIdsObjectList));

				queryForItem.fields().include("status");

				List<Item> itemsList = mongoTemplate.find(queryForItem, Item.class);

				for (Item item : itemsList) {
					List<String> tempStatus = itemStatusMap.getOrDefault(item.getId(), new ArrayList<>());
					if (PropertyValidator.isValid(item.getStatus())) {
						// There is no separator before the marker. For example, title "Review" and
						// category "OPEN" give "Reviewstatus_category:OPEN". Items without a valid
						// status are left out.
						tempStatus.add(item.getStatus().getTitle() + "status_category:" + item.getStatus().getCategory());
						itemStatusMap.put(item.getId(), tempStatus);
					}
				}

				result.put("itemStatusMap", itemStatusMap); // Storing items with their status categories
			}
		} catch (Exception e) {
			// Errors are logged and swallowed. The result is still filled below with whatever was
			// collected before the failure.
			LOGGER.error("Error processing getCFDItems()" + StringUtils.getTraceString(e));
		}

		result.put("allGroupBysMap", allGroupBysMap);
		result.put("intervals", sprintCounts);
		result.put("allIssueTypesMap", allIssueTypesMap);
		result.put("itemIdsMap", itemIdswrtInterval);
		result.put("intervalDates", relevantDates);
		result.put("groupIdColorMap", groupbyIdColorMap);

		// The in-memory dashboard keeps only the colors used in this chart. The stored document
		// receives the whole globalColorsMap, including newly generated colors.
		dashboard.setGlobalColorsMap((Map<String, Object>) result.get("groupIdColorMap"));

		// Outside the try block, so a dashboard id that is not a hex string throws to the caller.
		Query queryForSavingDashboard = new Query(Criteria.where("_id").is(new ObjectId(dashboard.getId())));

		Update update = new Update();

		update.set("globalColorsMap", globalColorsMap);

		mongoTemplate.updateFirst(queryForSavingDashboard, update, Dashboard.class);

		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getBacklogItemTimeSeriesWithLevel(String interval, String okrFilter,
			Date startDate, Date endDate, String criteriaCalculation, List<String> groupIds,
			List<Date> intervalDates, boolean isPiView, boolean isOkrEnabled,
			Map<String, Object> excludeItemsData, boolean unCommittedObjectivesEnabled, Date syncDate, String sessionBoardId,
			String sessionId,boolean isArtView) throws Exception {

		LOGGER.info("Going to build objective group n-th level hierarchy with start date :{} and end date :{}", startDate,
				endDate);
		Date start = new Date();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String baseItemCollection = "baseItemTimeSeries";
		String backlogItemCollection = "backlogItemTimeSeries";

		if (isPiView) {
			backlogItemCollection = "itemTimeSeries";
		}

		Map<String, String> itemKeys = new HashMap<String, String>();
		Map<String, String> itemTitles = new HashMap<String, String>();

		try {
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
			timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
			Calendar cal = Calendar.getInstance();
			cal.setTime(endDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 59);
			endDate = cal.getTime();

			cal.setTime(syncDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			syncDate = cal.getTime();
			
			cal.setTime(startDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			startDate = cal.getTime();

			// Both range queries need whole days: startDate and syncDate are cut to midnight and
			// endDate is moved to 23:59:59 of its day, all in the JVM's default time zone. For
			// example, an endDate of 10:15 still matches events logged at 22:00 that day.
			BasicDBObject query = new BasicDBObject("$and", Arrays.asList(
					new BasicDBObject("itemId", new BasicDBObject("$in", groupIds)),
					new BasicDBObject("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate)),
					new BasicDBObject("meta.tenant", tenant),
					new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
					new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

					// This finds logs from after midnight of the sync day up to just before
					// startDate, so groups whose last change came before the range are still
					// included. The bound is exclusive, so an event exactly at syncDate's midnight
					// is not matched.
					BasicDBObject queryEarliest = new BasicDBObject("$and", Arrays.asList(
							new BasicDBObject("itemId", new BasicDBObject("$in", groupIds)),
							new BasicDBObject("eventTime", new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			
			List<BaseItem> mappedObjGrps = timeSeriesUtils.fetchBaseItems(queryEarliest, baseItemCollection, false, -1);
			// The list holds the before-range logs first, then the in-range logs.
			mappedObjGrps.addAll(timeSeriesUtils.fetchBaseItems(query, baseItemCollection, true, 1));

			if (mappedObjGrps.isEmpty()) {
				LOGGER.info("No objective group found, returning.");
				resultMap.put("errorCase", true);
				return resultMap;
			}

			LOGGER.info("Objective groups of size: {} found", mappedObjGrps.size());
			Map<Date, Map<String, BaseItem>> datedObjGrpsMap = timeSeriesUtils.mapBaseItemLogsToDates(mappedObjGrps,
					intervalDates, interval);

			Set<String> objectiveIdsList = new HashSet<>();
			Set<String> objectiveGroupIds = new HashSet<>();

			for (BaseItem baseItem : mappedObjGrps) {
				// Child objective ids are gathered from every log, including archived links.
				// Archived links are dropped later, when objectives are attached for each date.
				objectiveIdsList.addAll(baseItem.getBaseItemLinks().stream()
						.filter(l -> EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(l.getLinkType()))
						.map(BaseItemLink::getBaseItemId).distinct().collect(Collectors.toList()));
				// When an id has several logs, the title from the last log in the list wins.
				// itemKeys keeps this title, while itemTitles may be replaced below by a view or
				// team title.
				itemKeys.put(baseItem.getId(), baseItem.getTitle());
				itemTitles.put(baseItem.getId(), baseItem.getTitle());
				objectiveGroupIds.add(baseItem.getId());
			}
			
			if(isArtView) {
				List<BaseItem> groups = baseItemRepository.findByIdIn(new ArrayList<>(objectiveGroupIds));
				
				// Only groups with a valid linked custom view take part. If several groups link
				// the same view, only the one kept by the merge is retitled.
				Map<String, BaseItem> cvGroupMap = groups.stream()
				        .filter(grp -> PropertyValidator.isValid(grp.getLinkedCustomView()))
				        .collect(Collectors.toMap(BaseItem::getLinkedCustomView, grp -> grp, (existing, duplicate) -> duplicate)); // Keep latest grp

				if (!cvGroupMap.isEmpty()) {
				    List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdIn(new ArrayList<>(cvGroupMap.keySet()));
				    
				    // Filter valid views and create a Map for quick lookup
				    Map<String, ObjectiveCustomView> viewMap = views.stream()
				        .filter(PropertyValidator::isValid)
				        .collect(Collectors.toMap(BaseEntity::getId, view -> view));

				    // Iterate through the map and update the itemTitles
				    cvGroupMap.forEach((viewId, cvGroup) -> {
				        ObjectiveCustomView linkedView = viewMap.get(viewId);
				        if (linkedView != null) {
				            itemTitles.put(cvGroup.getId(), linkedView.getTitle());
				        }
				    });
				}

			}

			if (isPiView) {
				Set<String> teamIds = new HashSet<>();
				Map<String, String> groupWithTeamMap = new HashMap<>();

				List<BaseItem> objectiveGroups = baseItemRepository.findByIdIn(groupIds);

				// This uses the requested groupIds, not just the groups found in the logs. If a
				// group has several session links, the team of the last one wins.
				for (BaseItem objGroup : objectiveGroups) {
					for (BaseItemLink link : objGroup.getBaseItemLinks()) {
						if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
								&& PropertyValidator.isValid(link.getLinkType())) {
							String teamId = link.getTeamId();
							teamIds.add(teamId);
							groupWithTeamMap.put(objGroup.getId(), teamId);
						}
					}
				}

				if (PropertyValidator.isValid(teamIds)) {
					Map<String, Team> teamsMap = new HashMap<>();

					List<Team> allTeams = teamRepository.findByIdIn(new ArrayList<>(teamIds));

					for (Team team : allTeams) {
						teamsMap.put(team.getId(), team);
					}
					
					// Set title for objective groups as the team name
					for (String groupId : itemKeys.keySet()) {
						// A group without a session link maps to a null team and keeps its own
						// title.
						String teamId = groupWithTeamMap.get(groupId);
						Team team = teamsMap.get(teamId);
						if (PropertyValidator.isValid(team)) {
							itemTitles.put(groupId, team.getTitle());
						}
					}
				}
			}

			if (!objectiveIdsList.isEmpty()) {
				
				BasicDBObject objQuery = new BasicDBObject("$and",
						Arrays.asList(new BasicDBObject("itemId", new BasicDBObject("$in", objectiveIdsList)),
								new BasicDBObject("eventTime",
										new BasicDBObject("$gte", startDate).append("$lte", endDate)),
								new BasicDBObject("meta.tenant", tenant),
								new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

				
				BasicDBObject objQueryEarliest = new BasicDBObject("$and",
						Arrays.asList(new BasicDBObject("itemId", new BasicDBObject("$in", objectiveIdsList)),
								new BasicDBObject("eventTime",
										new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
								new BasicDBObject("meta.tenant", tenant),
								new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));

				List<BaseItem> mappedObjs = timeSeriesUtils.fetchBaseItems(objQueryEarliest, baseItemCollection, false,
						-1);
				mappedObjs.addAll(timeSeriesUtils.fetchBaseItems(objQuery, baseItemCollection, true, 1));

				// Uncommitted objectives are found from the current baseItem documents, not from
				// the logs, and all of their logs are removed. Every objective id must be a valid
				// ObjectId hex string, or the ObjectId constructor throws.
				if (!unCommittedObjectivesEnabled) {
					Set<String> unCommittedObjectives = new HashSet<>();

					DBCollection collection = mongoTemplate.getCollection("baseItem");
					List<ObjectId> objectIds = objectiveIdsList.stream().map(ObjectId::new)
							.collect(Collectors.toList());
					BasicDBObject queryObj = new BasicDBObject("_id", new BasicDBObject("$in", objectIds));
					DBCursor cursor = collection.find(queryObj);

					while (((Cursor) cursor).hasNext()) {
						DBObject dbObject = ((Cursor) cursor).next();
						String type = (String) dbObject.get("type");
						if ("Objective-Uncommitted".equalsIgnoreCase(type)) {
							ObjectId objectiveId = (ObjectId) dbObject.get("_id");
							unCommittedObjectives.add(objectiveId.toString());
						}
					}

					List<BaseItem> filteredObjs = mappedObjs.stream()
							.filter(o -> !unCommittedObjectives.contains(o.getId())).collect(Collectors.toList());

					mappedObjs = filteredObjs;
				}

				// With "current", every log of an objective takes the completion criteria of its
				// log with the latest createdOn. A later change to the criteria therefore applies
				// to every interval.
				if ("current".equalsIgnoreCase(criteriaCalculation)) {
					Map<String, List<BaseItem>> groupedById = mappedObjs.stream()
							.collect(Collectors.groupingBy(BaseEntity::getId));

					for (List<BaseItem> group : groupedById.values()) {
						BaseItem latestItem = group.stream().max(Comparator.comparing(BaseEntity::getCreatedOn))
								.orElse(null);

						if (latestItem != null) {
							String latestCompletionCriteria = latestItem.getCompletionCriteria();

							for (BaseItem item : group) {
								item.setCompletionCriteria(latestCompletionCriteria);
							}
						}
					}
				}

				List<Fields> fields = new ArrayList<>();

				Map<Date, Map<String, BaseItem>> datedObjectivesMap = timeSeriesUtils.fetchObjectivesCompleteData(
						mappedObjs, itemKeys, itemTitles, baseItemCollection, backlogItemCollection, intervalDates, interval,
						criteriaCalculation, tenant, startDate, endDate, isPiView, fields, isOkrEnabled,
						excludeItemsData, syncDate, sessionBoardId, sessionId);

				// Dates missing from either map are skipped. An objective is attached to a group
				// only if the group's link to it is not archived and the objective has an active
				// session or ART link.
				datedObjectivesMap.forEach((key, value) -> {
					if (null == value || null == datedObjGrpsMap.get(key)) {
						return;
					}

					for (BaseItem item : datedObjGrpsMap.get(key).values()) {
						for (BaseItemLink link : item.getBaseItemLinks()) {

							if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
									&& !link.isArchive() && PropertyValidator.isValid(link.getBaseItemId())) {

								String baseItemId = link.getBaseItemId();

								if (value.containsKey(baseItemId)) {
									BaseItem objective = value.get(baseItemId);

									for (BaseItemLink objLink : objective.getBaseItemLinks()) {
										if( (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(objLink.getLinkType())
											|| EnumKendis.ART_LINK_OBJECTIVE.getCode().equalsIgnoreCase(objLink.getLinkType()) )
											&& !objLink.isArchive()) {
											item.getBaseItemsMap().put(value.get(baseItemId).getId(),
													value.get(baseItemId));
										}
									}

								}
							}
						}
					}
				});
			}

			// On success the map holds these three keys; "errorCase" is set only when no group log
			// is found.
			resultMap.put("datedBaseItemsMap", datedObjGrpsMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);

			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");

			return resultMap;

		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
	}

	/**
	 * Progress is built per date and then per group, and every group and objective id seen is
	 * collected in allItemIds.
	 */
	@Override
	public Map<String, Object> calculateProgressForOKRs(Map<Date, Map<String, BaseItem>> datedBaseItemMap,
			String okrSelection, String criteria, String criteriaCalculation, String objCompletionCriteria,
			boolean isPiView, boolean isOkrEnabled, Map<String, Object> excludeItemsData) throws Exception {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");
		Set<String> allItemIds = new HashSet<>();
		Map<String, Object> resultMap = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();

		for (Map.Entry<Date, Map<String, BaseItem>> baseItem : datedBaseItemMap.entrySet()) {
			Map<String, BaseItem> objGrps = baseItem.getValue();
			Date date = baseItem.getKey();
			Map<String, Object> itemProgressMap = new HashMap<>();

			for (Map.Entry<String, BaseItem> objGrpMapEntry : objGrps.entrySet()) {
				allItemIds.add(objGrpMapEntry.getValue().getId());
				Map<String, BaseItem> objMap = objGrpMapEntry.getValue().getBaseItemsMap();

				Map<String, Object> objProgressMap = new HashMap<>();

				// The team is taken from the first session link that has a team id, or stays ""
				// when there is none.
				String teamId = "";

				for (BaseItemLink link : objGrpMapEntry.getValue().getBaseItemLinks()) {
					if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
							&& null != link.getTeamId()) {
						teamId = link.getTeamId();
						break;
					}
				}

				for (Map.Entry<String, BaseItem> objEntry : objMap.entrySet()) {
					BaseItem obj = objEntry.getValue();
					allItemIds.add(obj.getId());
					Map<String, Object> baseItemProgress = calculateObjectiveProgress(obj, allItemIds,
							objCompletionCriteria, isPiView, teamId, excludeItemsData);
					objProgressMap.put(obj.getId(), baseItemProgress);
				}

				double objGrpProgress = 0.0;

				if (!objMap.isEmpty()) {
					// In PI view without the weights formula, the group figure comes from summed
					// done and size counts. Otherwise it is a weighted mean of objective progress.
					if (isPiView && !"OBJ_KR_WEIGHTS_FORMULA".equalsIgnoreCase(objCompletionCriteria))
						objGrpProgress = calculateObjectiveGroupProgress(objProgressMap);
					else {
						double done = 0;
						double total = 0;
						for (Map.Entry<String, BaseItem> objProgress : objMap.entrySet()) {
							String objId = objProgress.getKey();
							// The weight defaults to 1 when the child link has no valid weightage.
							double objWeightage = 1;
							for (BaseItemLink link : objGrpMapEntry.getValue().getBaseItemLinks())
								if (EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())
										&& objId.equalsIgnoreCase(link.getBaseItemId())
										&& PropertyValidator.isValid(link.getWeightage()))
									objWeightage = link.getWeightage();

							// If weightage for any objectives is given as 0 by the user, should be ignored
							// from progress calculations
							if (objWeightage > 0) {
								// A NaN progress adds nothing to done but still adds its weight to
								// total, so it counts as 0. For example, objectives at 50 (weight
								// 1) and 80 (weight 3) give (50 + 240) / 4 = 72.5.
								if (!Double.isNaN(objProgress.getValue().getProgress()))
									done += objWeightage * objProgress.getValue().getProgress();
								total += objWeightage;
							}
						}
						// If every weight is 0, this is 0/0 = NaN. Math.round then turns NaN into
						// 0, so the stored value is 0.0.
						objGrpProgress = done / total;
					}
				}

				// This is rounded to one decimal, so 72.46 becomes 72.5. It must be added after
				// calculateObjectiveGroupProgress runs, because that method casts every value in
				// this map to a Map.
				objProgressMap.put("objGrpProgress", Math.round(objGrpProgress * 10) / 10.0);
				itemProgressMap.put(objGrpMapEntry.getKey(), objProgressMap);
			}

			datedProgressMap.put(date, itemProgressMap);
		}

		resultMap.put("allItemIds", allItemIds);
		resultMap.put("datedProgressMap", datedProgressMap);

		return resultMap;
	}

	/**
	 * Each value must be a map whose "objProgressMap" holds Double "totalDone" and "totalSize".
	 * The result is a percentage: 30 done of 40 gives 75.0.
	 */
	@SuppressWarnings("unchecked")
	public double calculateObjectiveGroupProgress(Map<String, Object> objProgressMap) throws Exception {
		double done = 0;
		double total = 0;

		for (Object objProgress : objProgressMap.values()) {
			Map<String, Object> objMap = (Map<String, Object>) objProgress;
			Map<String, Double> objItems = (Map<String, Double>) objMap.get("objProgressMap");
			done += objItems.get("totalDone");
			total += objItems.get("totalSize");
		}
		double objGroupProgress = (done / total) * 100;

		// An empty map or zero totals give 0/0 = NaN, which is returned as 0.
		return Double.isNaN(objGroupProgress) ? 0 : objGroupProgress;
	}

	public Map<String, Object> calculateObjectiveProgress(BaseItem obj, Set<String> allItemIds,
			String objCompletionCriteria, boolean isPiView, String teamId, Map<String, Object> excludeItemsData)
			throws Exception {
		LOGGER.debug("Calculating progress for objective with key: {} and id: {} ", obj.getKey(), obj.getId());
		Map<String, Double> KRWeightageMap = new HashMap<String, Double>();
		Map<String, Double> objWeightageMap = new HashMap<String, Double>();
		Map<String, Object> objProgress = new HashMap<String, Object>();
		Map<String, Object> KRProgressMap = new HashMap<String, Object>();
		Map<String, Object> objLinkedObjs = new HashMap<String, Object>();
		String criteria;
		// In PI view the caller's criteria applies unless it is OBJ_KR_WEIGHTS_FORMULA; otherwise
		// the objective's own criteria is used.
		if(isPiView && !"OBJ_KR_WEIGHTS_FORMULA".equalsIgnoreCase(objCompletionCriteria)) {
			criteria = objCompletionCriteria;
		}else {
			criteria = obj.getCompletionCriteria();
		}
		double linkedItemsProgress = 0.0;
		double totalWeightage = 0.0;
		int linkedItemsCount =0;
		Double linkedItemsWeightage = 0.0;
		if (!obj.getBacklogItemsMap().isEmpty()) {
			Set<String> attachedReleaseTrains = new HashSet<>();
			for (BaseItemLink link : obj.getBaseItemLinks()) {
				// isPiView is overwritten per link, so the last session or backlog link in list
				// order decides the view passed to the calculations below.
				if (EnumKendis.SESSION_LINK_OBJECTIVE.getCode().equalsIgnoreCase(link.getLinkType())) {
					isPiView = true;
				}
				if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
					isPiView = false;
				}

				if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
					if (PropertyValidator.isValid(link.getReleaseTrainId())) {
						attachedReleaseTrains.add(link.getReleaseTrainId());
					}else {
						LOGGER.debug("ReleaseTrainId missing for item with key: {} and id: {} and createdOn :{}",obj.getKey(),obj.getId(),obj.getCreatedOn());
					}
				}
			}
			Map<String, Double> objProgressMap = calculateBacklogItemsProgress(obj.getBacklogItemsMap(), criteria,
					teamId, isPiView, attachedReleaseTrains);
			 linkedItemsProgress = objProgressMap.get("linkedItemsProgress");
			linkedItemsWeightage = obj.getLinkedCardWeights();
			linkedItemsCount = obj.getBacklogItemsMap().size();
			
			objProgress.put("objProgressMap", objProgressMap);
			totalWeightage += obj.getLinkedCardWeights();
		} else {
			// With no backlog items, linkedItemsProgress stays 0.0, so items add nothing to the
			// total.
			Map<String, Double> objProgressMap = new HashMap<String, Double>();
			objProgressMap.put("totalDone", 0.0);
			objProgressMap.put("totalSize", 0.0);
			objProgress.put("objProgressMap", objProgressMap);
		}
		if (!obj.getBaseItemsMap().isEmpty()) {
			 // Key results get the caller's criteria rather than the one chosen above.
			 KRProgressMap = calculateKeyResultProgress(obj.getBaseItemsMap(), allItemIds, objCompletionCriteria,
					isPiView, teamId, excludeItemsData);
			Map<String, Object> KRProgresses = new HashMap<>();
			KRProgresses.putAll(KRProgressMap);
			objProgress.put("linkedKRsProgress", KRProgresses);

			List<BaseItemLink> links = obj.getBaseItemLinks();
			for (String itemId : KRProgressMap.keySet()) {
				// The weight comes from the first link whose base item id matches, ignoring case,
				// and is 0.0 when none does. Such a key result is still listed but adds nothing.
				Double weightage = links.stream().filter(l -> itemId.equalsIgnoreCase(l.getBaseItemId()))
						.map(BaseItemLink::getWeightage).findFirst().orElse(0.0);
				totalWeightage += weightage;
				KRWeightageMap.put(itemId, weightage);
				// This grows the caller's set; the ids later become the series keys in
				// getItemsForOKRProgress.
				allItemIds.add(itemId);
			}
		}
		if (!obj.getObjectivesMap().isEmpty()) {
			for (BaseItem linkedObj : obj.getObjectivesMap().values()) {
				allItemIds.add(linkedObj.getId());
				List<BaseItemLink> links = obj.getBaseItemLinks();
				Double weightage = links.stream()
						.filter(l -> linkedObj.getId().equalsIgnoreCase(l.getBaseItemId()))
						.map(BaseItemLink::getWeightage).findFirst().orElse(0.0);
				// Recurses into each child objective, which sets its own progress and fills the
				// same id set.
				Map<String, Object> linkedObjProgress = calculateObjectiveProgress(linkedObj, allItemIds,
						objCompletionCriteria, isPiView, teamId, excludeItemsData);
				objLinkedObjs.put(linkedObj.getId(), linkedObjProgress);
				totalWeightage += weightage;
				objWeightageMap.put(linkedObj.getId(), weightage);
			}
			objProgress.put("linkedObjsProgress", objLinkedObjs);
		}
		if (0.0 != linkedItemsProgress) {
			// Stored only when nonzero, rounded to one decimal, so 42.37 becomes 42.4.
			objProgress.put("linkedItemsProgress", Math.round(linkedItemsProgress * 10.0) / 10.0);
		}
		// Each part is weighted by its own share of all weights. Items at 60 with card weight 2
		// and one key result at 30 with weight 1 give (60*2 + 30*1) / 3 = 50.
		double totalProgress = (linkedItemsProgress * linkedItemsWeightage) / totalWeightage;
		if (!KRWeightageMap.isEmpty()) {
			for(Map.Entry<String, Double> krWeightage  : KRWeightageMap.entrySet()) {
				String id = krWeightage.getKey();
				Double weightage = krWeightage.getValue();
				Map<String, Object> progressMap = (Map<String, Object>) KRProgressMap.get(id);
				Double progress = (Double) progressMap.get("progress");

				totalProgress += (progress * weightage) / totalWeightage;
			}
		}
		if (!objWeightageMap.isEmpty()) {
			for(Map.Entry<String, Double> objWeightage : objWeightageMap.entrySet()) {
				 String id = objWeightage.getKey();
				Double weightage = objWeightage.getValue();
				Map<String, Object> progressMap = (Map<String, Object>) objLinkedObjs.get(id);
				Double progress = (Double) progressMap.get("progress");
				totalProgress += (progress * weightage) / totalWeightage;
			}
		}
		// The map holds the rounded value, while the objective keeps the unrounded total.
		objProgress.put("progress", Math.round(totalProgress * 10.0) / 10.0);
		objProgress.put("linkedItemsCount", linkedItemsCount);
		obj.setProgress(totalProgress);

		return objProgress;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, Object> getItemsForOKRProgress(Map<String, Object> progressMap, String interval,
			List<Date> intervalDates, String radioTypeSelection) throws Exception {
		Map<String, Object> result = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = (Map<Date, Map<String, Object>>) progressMap
				.get("datedProgressMap");
		// Index i in every series follows this key order, which is the same order returned as
		// intervalDates.
		List<Date> dates = new ArrayList<>(datedProgressMap.keySet());
		Set<String> allItemIds = (Set<String>) progressMap.get("allItemIds");
		Map<String, List<Double>> series = new HashMap<>();

		for (String itemId : allItemIds) {
		    // Each tracked id starts with 0.0 for every date, so dates without data stay at zero.
		    series.put(itemId, new ArrayList<>(Collections.nCopies(dates.size(), 0.0)));
		}

		for (int i = 0; i < dates.size(); i++) {
		    Date date = dates.get(i);
		    LOGGER.debug("Calculating progress for date: {}", date);
		    Map<String, Object> dailyProgress = datedProgressMap.get(date);

		    if (null != dailyProgress && !dailyProgress.isEmpty()) {
		        for (Map.Entry<String, Object> objGrpsProgress : dailyProgress.entrySet()) {
		            Map<String, Object> objGrpEntry = (Map<String, Object>) objGrpsProgress.getValue();
		            double objGrpProgressValue = (Double) objGrpEntry.get("objGrpProgress");
		            // Group progress is recorded only for group keys that are also tracked ids.
		            if (series.containsKey(objGrpsProgress.getKey())) {
		                series.get(objGrpsProgress.getKey()).set(i, objGrpProgressValue);
		            }
		            for (String itemId : allItemIds) {
		                if (objGrpEntry.containsKey(itemId)) {
		                    Map<String, Object> objEntry = (Map<String, Object>) objGrpEntry.get(itemId);
		                    // Handle linkedKRsProgress
		                    if (objEntry.containsKey("linkedKRsProgress")) {
		                        Map<String, Object> linkedKRsProgress = (Map<String, Object>) objEntry.get("linkedKRsProgress");
		                        for (Map.Entry<String, Object> linkedKR : linkedKRsProgress.entrySet()) {
		                            Map<String, Object> krData = (Map<String, Object>) linkedKR.getValue();
		                            // Record progress of objectives linked to the key result, if present
		                            if (krData.containsKey("KRLinkedObjs")) {
		                                Map<String, Object> KRLinkedObjs = (Map<String, Object>) krData.get("KRLinkedObjs");
		                                for (Map.Entry<String, Object> KRLinkedObj : KRLinkedObjs.entrySet()) {
		                                    Map<String, Object> objData = (Map<String, Object>) KRLinkedObj.getValue();
		                                    double progress = 0.0;
		                                    // A missing or invalid progress is recorded as 0.0.
		                                    if (PropertyValidator.isValid(objData.get("progress"))) {
		                                        progress = (Double) objData.get("progress");
		                                    }
		                                    if (series.containsKey(KRLinkedObj.getKey())) {
		                                        series.get(KRLinkedObj.getKey()).set(i, progress);
		                                    }
		                                }
		                            }
		                            
		                        }
		                    }

		                    // Handle linkedObjsProgress
		                    if (objEntry.containsKey("linkedObjsProgress")) {
		                        fetchLinkedObjSeries(objEntry, i, series);

		                    }
		                    // Always add progress for current item
		                    double objProgress = (Double) objEntry.get("progress");
		                    series.get(itemId).set(i, objProgress);
		                }
		            }
		        }
		    }
		}

		result.put("series", series);
		result.put("intervalDates", datedProgressMap.keySet());
		return result;
	}

	 /**
	  * Walks nested linkedObjsProgress maps to any depth, writing each tracked objective's
	  * progress at date index i.
	  */
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	 private void fetchLinkedObjSeries(Map<String, Object> objEntry,
				int i, Map<String, List<Double>> series) throws Exception {
		 
		Map<String, Object> linkedObjsProgress = (Map<String, Object>) objEntry.get("linkedObjsProgress");
			for (Map.Entry<String, Object> linkedObj : linkedObjsProgress.entrySet()) {
				Map<String, Object> objData = (Map<String, Object>) linkedObj.getValue();
				double progress = 0.0;
				if (PropertyValidator.isValid(objData.get("progress"))) {
					progress = (Double) objData.get("progress");
				}
				if (series.containsKey(linkedObj.getKey())) {
					series.get(linkedObj.getKey()).set(i, progress);
				}
				if (objData.containsKey("linkedObjsProgress")) {
					fetchLinkedObjSeries(objData, i, series);
				}
			}
		
	}

    /**
     * Computes the percentage of done work among linked backlog items. An item is done when its
     * status is valid and its category equals the DONE code, ignoring case. The result always
     * holds linkedItemsProgress (one decimal), totalDone and totalSize. The totals are item counts
     * for the status criteria and story-point sums for the estimate criteria. With isPiView,
     * stories are read straight from the map; otherwise children are filtered by their main link
     * to each attached release train. teamId is read only by the TEAM criteria.
     */
    public Map<String, Double> calculateBacklogItemsProgress(Map<String, List<BacklogItem>> backlogItemsMap, String
            criteria, String teamId, boolean isPiView, Set<String> attachedReleaseTrains) throws Exception {
        Map<String, Double> backlogItemsProgressMap = new HashMap<>();
        double baseItemProgress = 0.0;
        double totalDone = 0.0;
        double totalSize = 0.0;
        // criteria must not be null, because a switch on a null String throws
        // NullPointerException. An unlisted value falls to default and yields progress 0.0 with
        // zero totals.
        switch (criteria) {
            case "LINKED_ITEM_STATUS":
                for (Map.Entry<String, List<BacklogItem>> backlogItemMapEntrySet : backlogItemsMap.entrySet()) {
                    List<BacklogItem> backlogItems = backlogItemMapEntrySet.getValue();
                    for (BacklogItem backlogItem : backlogItems) {
                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase
                                (backlogItem.getStatus().getCategory())) {
                            totalDone++;
                        }
                        totalSize++;
                    }
                }
                // Every list entry counts once, with no de-duplication by id. An empty map gives 0
                // / 0, which is handled below.
                baseItemProgress = (totalDone / totalSize) * 100;
                break;
            case "CHILDREN_LINKED_ITEM_STATUS":
                double totalChilds = 0.0;
                if (isPiView) {
                    LOGGER.debug("is Pi obj");
                    List<String> itemIdsList = new ArrayList<>();
                    for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                        for (BacklogItem backlogItem : backlogItems) {
                            // Top-level user stories and their direct children both count, and
                            // only one nesting level is read. itemIdsList de-duplicates by id
                            // across the whole map, so a story listed under two parents, or both
                            // at top level and nested, counts once.
                            if ("UserStory".equalsIgnoreCase(backlogItem.getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                                totalChilds++;
                                if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                        .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                    totalDone++;
                                }
                                itemIdsList.add(backlogItem.getId());
                            }
                            for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap().values()) {
                                for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                    if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                            .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                        totalChilds++;
                                        if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                            totalDone++;
                                        }
                                        itemIdsList.add(nestedBacklogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    LOGGER.debug("is global obj");
                    // Counting is per release train because countedAlmKeys is reset for each
                    // train. A story whose main links to two attached trains both have row status
                    // 0 is counted once per train. Only nested children are counted here, never
                    // the top-level items, and unlike the PI view their type is not checked. An
                    // empty attachedReleaseTrains counts nothing.
                    for (String releaseTrain : attachedReleaseTrains) {
                        LOGGER.debug("Traversing for releaseTrainId: {}", releaseTrain);
                        List<String> countedAlmKeys = new ArrayList<>();
                        for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                            for (BacklogItem backlogItem : backlogItems) {
                                if (countedAlmKeys.contains(backlogItem.getAlmKey())) {
                                    continue;
                                } else if (!PropertyValidator.isValid(backlogItem.getAlmKey())) {
                                    countedAlmKeys.add(backlogItem.getTitle());
                                } else {
                                    countedAlmKeys.add(backlogItem.getAlmKey());
                                }
                                LOGGER.debug("Traversing backlogitem with almKey: {} and id: {}", backlogItem
                                        .getAlmKey(), backlogItem.getId());
                                Map<String, List<BacklogItem>> featuresMap = backlogItem.getBacklogItemsMap();
                                for (Map.Entry<String, List<BacklogItem>> featureEntrySet : featuresMap.entrySet()) {
                                    List<BacklogItem> stories = featureEntrySet.getValue();
                                    for (BacklogItem story : stories) {
                                        LOGGER.debug("Nested Backlog item with key: {} and id: {} found", story
                                                .getAlmKey(), story.getId());
                                        // The value 1 means not counted. A story counts only when
                                        // it has a main release-train link to this train with row
                                        // status 0. If several links match, the last one in the
                                        // list decides.
                                        int rowStatus = 1;
                                        if (PropertyValidator.isValid(story.getBaseItemLinks())) {
                                            for (BaseItemLink link : story.getBaseItemLinks()) {
                                                if (PropertyValidator.isValid(link.getLinkType()) && PropertyValidator.isValid(link
                                                        .getReleaseTrainId()) && (EnumKendis.ART_MAIN_LINK.getCode().equalsIgnoreCase(link.getLinkType())) && releaseTrain
                                                        .equalsIgnoreCase(link.getReleaseTrainId())) {
                                                    rowStatus = link.getRowStatus();
                                                }
                                            }
                                        }
                                        if (rowStatus == 0) {
                                            totalChilds++;
                                            if (PropertyValidator.isValid(story.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                    .equalsIgnoreCase(story.getStatus().getCategory())) {
                                                LOGGER.debug("Counting backlogitem children with almKey: {} and id: {} as done", story
                                                        .getAlmKey(), story.getId());
                                                totalDone++;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;

                break;
            case "CHILDREN_LINKED_ITEM_ESTIMATE":
                double[] results = {0.0, 0.0};
                if (isPiView) {
                    List<String> itemIdsList = new ArrayList<>();
                    for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                        for (BacklogItem backlogItem : backlogItems) {
                            if ("UserStory".equalsIgnoreCase(backlogItem.getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                                results[1] += backlogItem.getStoryPoints();
                                if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                    results[0] += backlogItem.getStoryPoints();
                                }
                                itemIdsList.add(backlogItem.getId());
                            }
                            for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap().values()) {
                                for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                    if ("UserStory".equalsIgnoreCase(nestedBacklogItem.getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                        results[1] += nestedBacklogItem.getStoryPoints();
                                        if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                            results[0] += nestedBacklogItem.getStoryPoints();
                                        }
                                        itemIdsList.add(nestedBacklogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (String releaseTrain : attachedReleaseTrains) {
                        LOGGER.debug("Traversing for releaseTrainId: {}", releaseTrain);
                        List<String> countedAlmKeys = new ArrayList<>();
                        for (List<BacklogItem> items : backlogItemsMap.values()) {
                            for (BacklogItem item : items) {
                                if (countedAlmKeys.contains(item.getAlmKey())) {
                                    continue;
                                } else if (!PropertyValidator.isValid(item.getAlmKey())) {
                                    countedAlmKeys.add(item.getId());
                                } else {
                                    countedAlmKeys.add(item.getAlmKey());
                                }
                                LOGGER.debug("Traversing backlogitem with almKey: {} and id: {}", item
                                        .getAlmKey(), item.getId());
                                if (!item.getBacklogItemsMap().isEmpty()) {
                                    for (List<BacklogItem> nestedBacklogItems : item.getBacklogItemsMap()
                                            .values()) {
                                        for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                            LOGGER.debug("Nested Backlog item with key: {} and id: {} found", nestedBacklogItem
                                                    .getAlmKey(), nestedBacklogItem.getId());
                                            // row status of the item's main link to this release train, 1 if there is none
                                            int rowStatus = Optional.ofNullable(nestedBacklogItem).map(i -> i.getBaseItemLinks()).orElse(Collections.emptyList()).stream().filter(l -> l != null && EnumKendis.ART_MAIN_LINK.getCode().equalsIgnoreCase(l.getLinkType()) && releaseTrain.equalsIgnoreCase(l.getReleaseTrainId())).map(BaseEntity::getRowStatus).findFirst().orElse(1);
                                            // Unlike the loop in CHILDREN_LINKED_ITEM_STATUS, the
                                            // first matching link decides here.
                                            if (rowStatus == 0) {
                                                results[1] += nestedBacklogItem.getStoryPoints();
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    LOGGER.debug("Counting backlogitem children with almKey: {} and id: {} as done", nestedBacklogItem.getAlmKey(), nestedBacklogItem.getId());
                                                    results[0] += nestedBacklogItem.getStoryPoints();
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // The guard keeps progress at 0.0 when no points were counted. In this case
                // totalDone and totalSize are story-point sums, not item counts.
                if (results[1] > 0) {
                    baseItemProgress = (results[0] / results[1]) * 100;
                }
                totalDone = results[0];
                totalSize = results[1];
                break;
            case "TEAM_STORY_STATUS":
                // All switch cases share one scope, so totalChilds declared under
                // CHILDREN_LINKED_ITEM_STATUS is visible here. Its initializer never ran on this
                // path, so it must be assigned before use.
                totalChilds = 0.0;
                List<String> itemIdsList = new ArrayList<>();
                for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                    for (BacklogItem backlogItem : backlogItems) {
                        // Children are checked before their parent, and both are de-duplicated by
                        // id. A story counts only if one of its teams has teamId, compared
                        // ignoring case. teamId must be non-null whenever a story carries team
                        // data.
                        for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap()
                                .values()) {
                            for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                        .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                    if (null != nestedBacklogItem.getTeamData() && !nestedBacklogItem
                                            .getTeamData().isEmpty()) {
                                        for (Team team : nestedBacklogItem.getTeamData()) {
                                            if (teamId.equalsIgnoreCase(team.getId())) {
                                                totalChilds++;
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                        .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    totalDone++;
                                                }
                                                itemIdsList.add(nestedBacklogItem.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if ("UserStory".equalsIgnoreCase(backlogItem
                                .getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                            if (null != backlogItem.getTeamData() && !backlogItem
                                    .getTeamData().isEmpty()) {
                                for (Team team : backlogItem.getTeamData()) {
                                    if (teamId.equalsIgnoreCase(team.getId())) {
                                        totalChilds++;
                                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                            totalDone++;
                                        }
                                        itemIdsList.add(backlogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;
                break;
            case "TEAM_STORY_ESTIMATE":
                totalChilds = 0.0;
                // This reuses the list declared under TEAM_STORY_STATUS, whose initializer did not
                // run on this path, so the list is created here.
                itemIdsList = new ArrayList<>();
                for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                    for (BacklogItem backlogItem : backlogItems) {
                        for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap()
                                .values()) {
                            for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                        .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                    if (null != nestedBacklogItem.getTeamData() && !nestedBacklogItem
                                            .getTeamData().isEmpty()) {
                                        for (Team team : nestedBacklogItem.getTeamData()) {
                                            if (teamId.equalsIgnoreCase(team.getId())) {
                                                // This mirrors TEAM_STORY_STATUS but sums story
                                                // points instead of counting stories.
                                                totalChilds += nestedBacklogItem.getStoryPoints();
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                        .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    totalDone += nestedBacklogItem.getStoryPoints();
                                                }
                                                itemIdsList.add(nestedBacklogItem.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if ("UserStory".equalsIgnoreCase(backlogItem
                                .getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                            if (null != backlogItem.getTeamData() && !backlogItem
                                    .getTeamData().isEmpty()) {
                                for (Team team : backlogItem.getTeamData()) {
                                    if (teamId.equalsIgnoreCase(team.getId())) {
                                        totalChilds += backlogItem.getStoryPoints();
                                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                            totalDone += backlogItem.getStoryPoints();
                                        }
                                        itemIdsList.add(backlogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;
                break;
            default:
                break;
        }


        // Zero divided by zero gives NaN when nothing was counted (empty map, no matching stories
        // or no attached release trains), and NaN is reported as 0.0. Other values are rounded to
        // one decimal: 2 of 3 done gives 66.666..., times 10 is 666.67, rounded to 667, reported
        // as 66.7.
        backlogItemsProgressMap.put("linkedItemsProgress", Double.isNaN(baseItemProgress)
                ? 0.0 : Math.round((baseItemProgress * 10.0d)) / 10.0d);
        backlogItemsProgressMap.put("totalDone", totalDone);
        backlogItemsProgressMap.put("totalSize", totalSize);
        return backlogItemsProgressMap;
    }

    /**
     * Returns one entry per key result, keyed as in baseItemsMap. Each entry holds "progress"
     * rounded to one decimal and, for "By Objectives", the per-objective results under
     * "KRLinkedObjs". Items without a progressCriteria field, or with an unlisted value, get no
     * entry.
     */
    private Map<String, Object> calculateKeyResultProgress(Map<String, BaseItem> baseItemsMap,
                                                           Set<String> allItemIds,
                                                           String objCompletionCriteria, boolean isPiView, String teamId, Map<String, Object> excludeItemsData) throws Exception {
        Map<String, Object> KRProgressMap = new HashMap<>();
        for (Map.Entry<String, BaseItem> item : baseItemsMap.entrySet()) {
            // A new set is created for each key result, so release trains from one key result
            // never reach another.
            Set<String> attachedReleaseTrains = new HashSet<>();
            Map<String, Object> krData = new HashMap<>();
            BaseItem itemObj = item.getValue();
            if (PropertyValidator.isValid(itemObj.getFields()) && itemObj.getFields().containsKey("progressCriteria")) {
                // progressCriteria must be a non-null String. Another type fails at this cast, and
                // null fails at the switch.
                String progressCriteria = (String) itemObj.getFields().get("progressCriteria");
                switch (progressCriteria) {
                    case "By Items":
                        LOGGER.info("Calculating progress for KR with id: " + itemObj.getId());
                        // Only BACKLOG_ITEM links feed the release-train set. Links without a
                        // release-train id are logged and skipped, so in the global view their
                        // children are never counted.
                        for (BaseItemLink link : itemObj.getBaseItemLinks()) {
                            if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
                                if (PropertyValidator.isValid(link.getReleaseTrainId())) {
                                    attachedReleaseTrains.add(link.getReleaseTrainId());
                                } else {
                                    LOGGER.debug("ReleaseTrainId missing for item with key: {} and id: {} and createdOn :{}", itemObj.getKey(), itemObj.getId(), itemObj.getCreatedOn());
                                }
                            }
                        }
                        String criteria = itemObj.getCompletionCriteria();
                        Map<String, Double> krProgressMap = calculateBacklogItemsProgress(item
                                .getValue().getBacklogItemsMap(), criteria, teamId, isPiView,
                                attachedReleaseTrains);
                        // This key is always present, since calculateBacklogItemsProgress puts it
                        // on every path. Rounding an already-rounded value again leaves it
                        // unchanged.
                        double progress = krProgressMap.get("linkedItemsProgress");
                        if (PropertyValidator.isValid(krProgressMap.get("totalDone"))) {
                            double totalDone = krProgressMap.get("totalDone");
                            LOGGER.info("Total Done items against KR: " + totalDone);
                        }
                        if (PropertyValidator.isValid(krProgressMap.get("totalSize"))) {
                            double totalSize = krProgressMap.get("totalSize");
                            LOGGER.info("Total Linked items against KR: " + totalSize);
                        }
                        krData.put("progress", Math.round((progress * 10.0d)) / 10.0d);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                    case "Target":
                        krData.put("progress", Math.round((itemObj.getProgress() * 10.0d)) / 10.0d);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                    case "By Objectives":
                        double totalProgress = 0.0d;
                        Map<String, Object> KRLinkedObjs = new HashMap<>();
                        if (null != itemObj.getBaseItemsMap().values()) {
                            for (BaseItem obj : itemObj.getBaseItemsMap().values()) {
                                // Objective ids are added to the caller's allItemIds, before each
                                // objective's own progress is computed.
                                allItemIds.add(obj.getId());
                                Map<String, Object> objProgress = calculateObjectiveProgress(obj, allItemIds,
                                        objCompletionCriteria, isPiView, teamId, excludeItemsData);
                                if (PropertyValidator.isValid(objProgress.get("progress"))) {
                                    // Each objective is rounded to one decimal before summing, so
                                    // the average is taken over rounded values.
                                    double objectiveProgress = Math.round(((Double) objProgress.get("progress") * 10.0d)) / 10.0d;
                                    totalProgress += objectiveProgress;
                                }
                                KRLinkedObjs.put(obj.getId(), objProgress);
                            }
                            // Objectives without a valid progress add nothing but still count in
                            // the divisor. For example, 50.0, 75.0 and one without progress give
                            // 125 / 3 = 41.67, stored as 41.7. With no objectives this is 0.0 / 0
                            // = NaN, which Math.round turns into 0, so progress is 0.0.
                            totalProgress /= itemObj.getBaseItemsMap().values().size();
                        }
                        krData.put("progress", Math.round((totalProgress * 10.0d)) / 10.0d);
                        krData.put("KRLinkedObjs", KRLinkedObjs);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                }
            }
        }
        return KRProgressMap;
    }

	@Override
	public Map<String, Object> getItemsForBatchProgress(String interval, Date startDate, Date endDate,
			List<Date> intervalDates, boolean includeSubBatches, String batchId, String progressCriteria,
			String levelSelection, Date syncDate) throws Exception {
		LOGGER.info("Going to build batches n-th level hierarchy with start date :{} and end date :{}", startDate,
				endDate);
		Date start = new Date();
		Map<String, Object> resultMap = new HashMap<>();
		String baseItemCollection = "baseItemTimeSeries";
		String backlogItemCollection = "backlogItemTimeSeries";
		Map<String, String> itemKeys = new HashMap<>();
		Map<String, String> itemTitles = new HashMap<>();
		try {
			// A missing tenant entry becomes the string "null" through String.valueOf.
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);
			// The incoming startDate and endDate are ignored and replaced by the first and last
			// entries of intervalDates. The list must be non-empty and in ascending order.
			startDate = intervalDates.get(0);
			Calendar cal = Calendar.getInstance();
			endDate = intervalDates.get(intervalDates.size() - 1);
			// The end is pushed to 23:59:59.999 so the inclusive $lte bound covers the whole last
			// interval day.
			cal.setTime(endDate);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			endDate = cal.getTime();
			// syncDate and startDate are cut to midnight, so both queries compare whole days.
			cal.setTime(syncDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			syncDate = cal.getTime();
			cal.setTime(startDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			startDate = cal.getTime();
			BasicDBObject query = new BasicDBObject("$and",
					Arrays.asList(new BasicDBObject("itemId", batchId),
							new BasicDBObject("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			// This selects events after the sync day's midnight but strictly before the window
			// starts. It captures each batch's state going into the window.
			BasicDBObject queryEarliest = new BasicDBObject("$and",
					Arrays.asList(new BasicDBObject("itemId", batchId),
							new BasicDBObject("eventTime", new BasicDBObject("$lt", startDate).append("$gt", syncDate)),
							new BasicDBObject("meta.tenant", tenant),
							new BasicDBObject("changes.archive", new BasicDBObject("$ne", true)),
							new BasicDBObject("staticFields", new BasicDBObject("$exists", true))));
			// The pre-window items come first in the list, followed by the in-window items.
			List<BaseItem> mappedBatch = timeSeriesUtils.fetchBaseItems(queryEarliest, baseItemCollection, false, -1);
			mappedBatch.addAll(timeSeriesUtils.fetchBaseItems(query, baseItemCollection, true, 1));
			// An empty result is reported through the errorCase flag rather than thrown.
			if (mappedBatch.isEmpty()) {
				LOGGER.info("No batch found, returning.");
				resultMap.put("errorCase", true);
				return resultMap;
			}
			LOGGER.info("Batch of size: {} found", mappedBatch.size());
			int level = 1;
			Set<String> traversedIds = new HashSet<>();
			// itemKeys, itemTitles and traversedIds are handed to the callee and returned as they
			// are afterwards. traversedIds is new on every call.
			Map<Date, Map<String, BaseItem>> datedBatchesMap = timeSeriesUtils.fetchBatchesCompleteData(mappedBatch,
					itemKeys, itemTitles, baseItemCollection, backlogItemCollection, intervalDates, interval, tenant,
					startDate, endDate, progressCriteria, includeSubBatches, levelSelection, level, syncDate, batchId,
					traversedIds);
			resultMap.put("datedBatchesMap", datedBatchesMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);
			Date end = new Date();
			LOGGER.info("==================================================");
			LOGGER.info("\t\tProcessing Time : " + (end.getTime() - start.getTime()));
			LOGGER.info("==================================================");
			return resultMap;
		} catch (Exception ex) {
			// The error is logged with its full trace and then rethrown unchanged.
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
	}

	@Override
	public Map<String, Object> calculateProgressForBatches(Map<Date, Map<String, BaseItem>> datedBaseItemMap,
			String progressCriteria, List<Date> intervalDates, boolean includeSubBatches, Set<String> allBatchIds) {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");
		Map<String, Object> resultMap = new HashMap<>();
		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();
		// All batches are loaded in one lookup and indexed by id, rather than queried once per
		// date.
		List<BaseItem> allBatches = baseItemRepository.findByIdIn(new ArrayList<String>(allBatchIds));
		Map<String, BaseItem> fetchedBatches = new HashMap<>();
		for (BaseItem batch : allBatches) {
			fetchedBatches.put(batch.getId(), batch);
		}
		for (Date date : intervalDates) {
			Map<String, BaseItem> batches = datedBaseItemMap.get(date);
			Map<String, Object> batchProgressMap = new HashMap<>();
			// A date with no batches still gets an empty map, so every interval date appears, in
			// intervalDates order.
			if (null != batches && !batches.isEmpty()) {
				for (Map.Entry<String, BaseItem> batchEntry : batches.entrySet()) {
					batchProgressMap = timeSeriesUtils.calculateBatchProgress(batchEntry.getValue(), progressCriteria,
							includeSubBatches, fetchedBatches);
					datedProgressMap.put(date, batchProgressMap);
				}
			} else {
				datedProgressMap.put(date, batchProgressMap);
			}
		}
		resultMap.put("allBatchIds", allBatchIds);
		resultMap.put("datedProgressMap", datedProgressMap);
		return resultMap;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getItemsForRoadMapProgress(String interval, Date startDate, Date endDate, List<Date> intervalDates, Date syncDate, String roadMapId, String progressCriteria, String releaseTrainId, 
			List<String> backlogItemsIds, String itemsSelection, String hierachLevel, String requestId, 
			Map<String, Object> filters, String type, String itemType, String groupBy, String groupValueType, String optionType)
			throws Exception {

		LOGGER.info("Going to build roadmap n-th level hierarchy with start date :{} and end date :{}", startDate, endDate);
		Map<String, Object> resultMap = new HashMap<>();
		String boardCollection = "board";
		String backlogItemCollection = "backlogItemTimeSeries";

		Map<String, String> itemKeys = new HashMap<>();
		Map<String, String> itemTitles = new HashMap<>();
		Map<String, String> itemColors = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		timeSeriesUtils = new TimeSeriesUtils(mongoTemplate, statusRepository);

//		Setting sync date and start date to the start of the day, end date to the end of the day
		Calendar cal = Calendar.getInstance();
		
		// The end date moves to the last second of its day so the whole day counts, while sync and
		// start dates drop to midnight. Calendar.getInstance uses the default time zone, so the
		// day boundaries follow the server's zone.
		cal.setTime(endDate);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 59);
		endDate = cal.getTime();
		
		cal.setTime(syncDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		syncDate = cal.getTime();
		
		cal.setTime(startDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		startDate = cal.getTime();
		
		// Fetching given roadmap
		Board fetchedRoadmap = boardRepository.findByIdOrKeyOrderByNameAsc(roadMapId, "");

		// Without a matching roadmap the result holds only errorCase=true.
		if (PropertyValidator.isValid(fetchedRoadmap)) {

			itemKeys.put(fetchedRoadmap.getId(), fetchedRoadmap.getKey());
			itemTitles.put(fetchedRoadmap.getId(), fetchedRoadmap.getName());

			// ===============================================================================//
			// Find group ids
			HashMap<String, Object> fetchBacklogItemsParams = new HashMap<>();
			fetchBacklogItemsParams.put("hierachLevel", hierachLevel);
			fetchBacklogItemsParams.put("requestId", requestId);
			fetchBacklogItemsParams.put("filter", filters);
			fetchBacklogItemsParams.put("groupBy", groupBy);
			fetchBacklogItemsParams.put("requestId", requestId);
			fetchBacklogItemsParams.put("boardId", roadMapId);

			// The number type is sent only when groupValueType is "number", ignoring case.
			if ("number".equalsIgnoreCase(groupValueType))
				fetchBacklogItemsParams.put("type", "number");

			Map<String, Object> getBacklogItemsIdsWithLevelResponse = itemFetchService.getBacklogItemsWithLevel(releaseTrainId, fetchBacklogItemsParams);
			Map<String, String> groupWithTitleMap = new HashMap<>();
			Set<Object> groupIds = new HashSet<>();
			Map<Object, BacklogGroupItemsInfoDTO> backlogGroupItemsInfo = new HashMap<>();

			if (PropertyValidator.isValid(getBacklogItemsIdsWithLevelResponse)) {
				Map<String, Object> result = (Map<String, Object>) getBacklogItemsIdsWithLevelResponse.get("result");

				if (PropertyValidator.isValid(result)) {

					ArrayList<BasicDBList> items = (ArrayList<BasicDBList>) result.get("items");

					if (PropertyValidator.isValid(items)) {
						
	
						// Each group's _id.id may be a string, a document, a number, a boolean or
						// a list. Every typed branch also requires a positive count.
						for (Object group : items) {
							DBObject dbObject = (DBObject) group;
							BacklogGroupItemsInfoDTO backlogGroupItemsInfoDTO = new BacklogGroupItemsInfoDTO();

							// The cast unboxes, so count must be stored as an Integer; a Long or
							// Double throws ClassCastException.
							int count = (int) dbObject.get("count");
							DBObject objId = (DBObject) dbObject.get("_id");
							String groupId = "";

							if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof String && count > 0) {
								String id = (String) objId.get("id");
								groupIds.add(id);
								groupWithTitleMap.put(id, id);
								groupId = id;
								
								
							} else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof BasicDBObject && count > 0) {
								BasicDBObject item = (BasicDBObject) objId.get("id");

								// displayName wins over value when both are present.
								if (item.containsKey("displayName")) {
									String displayName = (String) item.get("displayName");
									groupWithTitleMap.put(displayName, displayName);
									groupIds.add(displayName);
									groupId = displayName;
									
									
								} else if(item.containsKey("value")) {
									String value = (String) item.get("value");
									groupWithTitleMap.put(value, value);
									groupIds.add(value);
									groupId = value;
									
									
								}

							} 
							else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Double && count > 0) {
								// groupIds keeps the typed Double, Integer or Boolean value, while
								// the title map uses its toString form (3.0 becomes "3.0", true
								// becomes "true"). The grouping loop further down converts the
								// typed key back the same way so it matches the section id.
								String value = ((Double) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Double) objId.get("id"));
								groupId = value;
							}else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Integer && count > 0) {
								String value = ((Integer) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Integer) objId.get("id"));
								groupId = value;
							} else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof Boolean && count > 0) {
								String value = ((Boolean) objId.get("id")).toString();
								groupWithTitleMap.put(value, value);
								groupIds.add((Boolean) objId.get("id"));
								groupId = value;
							}
							else if (PropertyValidator.isValid(objId.get("id")) && objId.get("id") instanceof BasicDBList && count > 0) {
								BasicDBList itemList = (BasicDBList) objId.get("id");

								// Each element of a list-valued id becomes its own group, but
								// groupId ends as the last element, so the DTO entry below is
								// keyed only by that one.
								for (Object obj : itemList) {
									
									if (obj instanceof String) {
										String value = (String) obj;
										groupWithTitleMap.put(value, value);
										groupIds.add(value);
										groupId = value;
										
									} else if (obj instanceof BasicDBObject) {
										BasicDBObject basicDBObject = (BasicDBObject) obj;
										String value = "";
										if(basicDBObject.containsKey("name")) {
											value = (String) basicDBObject.get("name");
										}else if(basicDBObject.containsKey("value")) {
											value = (String) basicDBObject.get("value");
										}
										
										groupWithTitleMap.put(value, value);
										groupIds.add(value);
										groupId = value;
									}
								}
							}else {
								// Groups with a zero count or no usable id fall here under the
								// literal "null", which later becomes the "No Group" section.
								groupIds.add("null");
								groupId = "null";
							}
							List<String> multiGroupIds = (List<String>) dbObject.get("multiIds");
							if(PropertyValidator.isValid(multiGroupIds)) {
								ArrayList<String> multiGroup = new ArrayList<>();
								for(String multi : multiGroupIds) {
									multiGroup.add(multi);
								}
								
								// The "null" placeholder is passed on as a real null, so the group
								// list holds a missing value rather than the text.
								if("null".equalsIgnoreCase(groupId)) {
									multiGroup.add(null);
								}else {
									multiGroup.add(groupId);
								}
								backlogGroupItemsInfoDTO.setGroupIds(multiGroup);	
							}
							
							List<String> excludeGroupIds = (List<String>) dbObject.get("excludeGroupIds");
							if(PropertyValidator.isValid(excludeGroupIds)) {
								ArrayList<String> excludeGroups = new ArrayList<>();
								for(String exclude : excludeGroupIds) {
									excludeGroups.add(exclude);
								}
								backlogGroupItemsInfoDTO.setExcludeGroupIds(excludeGroups);
							}
							
							// A later group resolving to the same id replaces the earlier entry.
							backlogGroupItemsInfo.put(groupId,backlogGroupItemsInfoDTO);

						}
					}
				}
			}

			// ===============================================================================//

			RTFetchServiceRequestDTO rTFetchServiceRequestDTO = new RTFetchServiceRequestDTO();
			rTFetchServiceRequestDTO.setBoardId(roadMapId);
			rTFetchServiceRequestDTO.setFilter(filters);
			rTFetchServiceRequestDTO.setGroupBy(groupBy);
			// Built from a HashSet, so group order is unspecified.
			rTFetchServiceRequestDTO.setGroupIds(new ArrayList<Object>(groupIds));
			rTFetchServiceRequestDTO.setGroupType(groupBy);
			rTFetchServiceRequestDTO.setGroupValueType(groupValueType);
			// hierachLevel must be a decimal integer or this throws NumberFormatException.
			rTFetchServiceRequestDTO.setHierachLevel(Integer.valueOf(hierachLevel));
			rTFetchServiceRequestDTO.setReleaseTrainId(releaseTrainId);
			rTFetchServiceRequestDTO.setRequestId(requestId);
			rTFetchServiceRequestDTO.setOptionType(optionType);
			rTFetchServiceRequestDTO.setBacklogGroupItemsInfo(backlogGroupItemsInfo);
			
			Map<Object, List<String>> groupedBacklogItemsMap = new HashMap<>();

			for (Object groupId : groupIds) {
				// Fetch group items

				fetchBacklogItemsParams.put("groupId", groupId);
				Map<String, Object> params = itemFetchService.prepareParams(rTFetchServiceRequestDTO, groupId);
				Map<String, Object> fetchedItems = itemFetchService.fetchGroupItems(rTFetchServiceRequestDTO, groupId, params);

				if (PropertyValidator.isValid(fetchedItems)) {

					Map<String, Object> itemsResultMap = (Map<String, Object>) fetchedItems.get("result");

					if (PropertyValidator.isValid(itemsResultMap)) {
						List<BasicDBObject> groupItems = (List<BasicDBObject>) itemsResultMap.get("items");

						for (DBObject groupItem : groupItems) {
							String itemId = null;
							if (groupItem.containsField("id")) {
								itemId = (String) groupItem.get("id");
							} else if (groupItem.containsField("_id")) {

								itemId = (String) groupItem.get("_id");
							}

							// Appends to the caller's list, so that list must be mutable. The
							// contains check keeps ids unique at linear cost per item. An item
							// with neither id nor _id adds null.
							if (!backlogItemsIds.contains(itemId))
								backlogItemsIds.add(itemId);

							// An item fetched for several groups is listed under each, and so can
							// show in several sections.
							groupedBacklogItemsMap.computeIfAbsent(groupId, l -> new ArrayList<>()).add(itemId);

						}
					}
				}
			}

			// Getting groups Info
			if ("Section".equalsIgnoreCase(groupBy)) {
				// Grouping by Section looks up section info by the roadmap id instead of by the
				// fetched group ids.
				groupIds = new HashSet<>();
				groupIds.add(roadMapId);
			} 
			

			Map<String, String> sectionsInfo = EnumRoadMapGroupHunting.fetchGroupBy(groupBy).returnRoadmapSectionInfo(new ArrayList<>(groupIds), mongoTemplate);

			// When the lookup finds nothing, each group id doubles as its own title.
			if (!PropertyValidator.isValid(sectionsInfo)) {
				sectionsInfo = groupWithTitleMap;
			}

			// Converting roadMap section information to RoadmapSection object
			List<RoadmapSection> roadmapSections = new ArrayList<>();

			for (Entry<String, String> sectionEntry : sectionsInfo.entrySet()) {
				RoadmapSection roadmapSection = new RoadmapSection();
				roadmapSection.setParentRoadmapId(roadMapId);
				roadmapSection.setName(sectionEntry.getValue());
				roadmapSection.setId(sectionEntry.getKey());
				// Sections are stamped with the midnight-truncated sync date.
				roadmapSection.setCreatedOn(syncDate);

				roadmapSections.add(roadmapSection);

				itemTitles.put(roadmapSection.getId(), roadmapSection.getName());
				// Sections store their name under itemKeys too, unlike the roadmap entry, which
				// stores its key.
				itemKeys.put(roadmapSection.getId(), roadmapSection.getName());

			}

			// The "null" group is added on its own, since the title map never holds it.
			if (groupIds.contains("null")) {

				RoadmapSection roadmapSection = new RoadmapSection();
				roadmapSection.setParentRoadmapId(roadMapId);
				roadmapSection.setName("No Group");
				roadmapSection.setId("null");
				roadmapSection.setCreatedOn(syncDate);

				roadmapSections.add(roadmapSection);

				itemTitles.put(roadmapSection.getId(), roadmapSection.getName());
				itemKeys.put(roadmapSection.getId(), roadmapSection.getName());

			}

			// Colors are loaded only when groupBy is the text "null". The default section's color
			// goes under "null" so it matches the No Group section.
			if ("null".equalsIgnoreCase(groupBy)) {
				List<RoadmapSection> fetchedRoadmapSections = roadmapSectionRepository.findByParentRoadmapId(roadMapId);
				if (PropertyValidator.isValid(fetchedRoadmapSections)) {

					for (RoadmapSection roadmapSection : fetchedRoadmapSections) {
						if (PropertyValidator.isValid(roadmapSection.getDefaultSection())
								&& roadmapSection.getDefaultSection()) {
							itemColors.put("null", roadmapSection.getColor());
						} else {
							itemColors.put(roadmapSection.getId(), roadmapSection.getColor());
						}
					}
				}
			}

			Map<Date, Map<String, Board>> datedRoadmapsMap = null;
			Map<Date, Map<String, RoadmapSection>> datedRoadmapSectionsMap = null;
			Map<Date, Map<String, BacklogItem>> datedBacklogItemsMap = null;

			List<Board> mappedRoadmaps = new ArrayList<>();
			mappedRoadmaps.add(fetchedRoadmap);
			
			 // Mapping	
			
			datedRoadmapsMap  = timeSeriesUtils.mapBoardLogsToDates(mappedRoadmaps, intervalDates, interval);
			datedRoadmapSectionsMap  = timeSeriesUtils.mapRoadMapSectionsToDates(roadmapSections, intervalDates, interval);

			datedBacklogItemsMap = timeSeriesUtils.fetchRoadmapLinkedBacklogItems(backlogItemsIds, tenant, startDate,
					endDate, syncDate, intervalDates, interval, releaseTrainId);

			if (null != datedBacklogItemsMap && null != datedRoadmapSectionsMap && PropertyValidator.isValid(sectionsInfo)) {

				for (Entry<Date, Map<String, BacklogItem>> datedBacklogItemsMapEntry : datedBacklogItemsMap.entrySet()) {
					Map<String, BacklogItem> value = datedBacklogItemsMapEntry.getValue();
					Date key = datedBacklogItemsMapEntry.getKey();

					if (null != value && null != datedBacklogItemsMap.get(key)) {

						for (BacklogItem item : datedBacklogItemsMap.get(key).values()) {

							boolean archive = item.isArchive();
							Map<String, Object> fields = item.getFields();

							Map<String, RoadmapSection> roadMapSectionsEntry = datedRoadmapSectionsMap.get(key);

							// Archived items are never attached to a section.
							if (!archive) {

								for (Entry<Object, List<String>> groupEntry : groupedBacklogItemsMap.entrySet()) {
									Object groupIdObj = groupEntry.getKey();
									String groupId = "";
									// Mirrors the string forms used for section ids, so the typed
									// group key can be matched against them.
									if (groupIdObj instanceof String)
										groupId = (String) groupIdObj;
									else if (groupIdObj instanceof Double)
										groupId = ((Double) groupIdObj).toString();

									else if (groupIdObj instanceof Integer)
										groupId = ((Integer) groupIdObj).toString();
									
									else if (groupIdObj instanceof Boolean)
										groupId = ((Boolean) groupIdObj).toString();
								
									

									List<String> groupItems = groupEntry.getValue();

									if (groupItems.contains(item.getId())) {

										// Planned needs both StartDate and EndDate, and unplanned
										// needs neither. An item with only one of the two dates
										// lands in no section under either selection. Only "all"
										// ignores the dates.
										if ("planned".equalsIgnoreCase(itemsSelection)) {

											if (PropertyValidator.isValid(fields)
													&& PropertyValidator.isValid(fields.get("StartDate"))
													&& PropertyValidator.isValid(fields.get("EndDate"))) {

												// Items whose group has no section on this date are
												// only logged and left out for that date.
												if (roadMapSectionsEntry.containsKey(groupId)) {

													roadMapSectionsEntry.get(groupId).getBacklogItemMap()
															.computeIfAbsent(item.getId(), l -> new ArrayList<>())
															.add(item);

												} else {
													LOGGER.debug("No group found against groupId :{}", groupId);
												}
											}

										} else if ("unplanned".equalsIgnoreCase(itemsSelection)) {

											if (!PropertyValidator.isValid(fields)
													|| (PropertyValidator.isValid(fields)
															&& !(PropertyValidator.isValid(fields.get("StartDate"))
																	|| PropertyValidator.isValid(fields.get("EndDate"))))) {

												if (roadMapSectionsEntry.containsKey(groupId)) {

													roadMapSectionsEntry.get(groupId).getBacklogItemMap()
															.computeIfAbsent(item.getId(), l -> new ArrayList<>())
															.add(item);

												} else {
													LOGGER.debug("No group found against groupId :{}", groupId);
												}
											}

										} else if ("all".equalsIgnoreCase(itemsSelection)) {

											if (roadMapSectionsEntry.containsKey(groupId)) {

												roadMapSectionsEntry.get(groupId).getBacklogItemMap()
														.computeIfAbsent(item.getId(), l -> new ArrayList<>()).add(item);

											} else {
												LOGGER.debug("No group found against groupId :{}", groupId);
											}

										}
									}
								}

							}
						}
					}
				}
			}

			// Only sections holding at least one item are attached to their parent roadmap for
			// that date. Empty sections are left out of the result.
			if (null != datedRoadmapsMap && null != datedRoadmapSectionsMap) {
				for (Entry<Date, Map<String, Board>> datedRoadMapEntry : datedRoadmapsMap.entrySet()) {

					Map<String, Board> value = datedRoadMapEntry.getValue();
					Date key = datedRoadMapEntry.getKey();
					if (null != value && null != datedRoadmapSectionsMap.get(key)) {
						for (RoadmapSection roadmapSection : datedRoadmapSectionsMap.get(key).values()) {
							String parentRoadMapId = roadmapSection.getParentRoadmapId();

							if (value.containsKey(parentRoadMapId) && roadmapSection.getBacklogItemMap().size() > 0) {
								value.get(parentRoadMapId).getRoadmapSectionMap().put(roadmapSection.getId(),
										roadmapSection);
							}

						}
					}

				}

			}
			// Despite the key name, this holds the dated roadmaps, each carrying its filled
			// sections.
			resultMap.put("datedBaseItemsMap", datedRoadmapsMap);
			resultMap.put("itemKeys", itemKeys);
			resultMap.put("itemTitles", itemTitles);
			resultMap.put("itemColors", itemColors);

			return resultMap;

		} else {
			LOGGER.info("No roadmap found, returning.");
			resultMap.put("errorCase", true);
			return resultMap;
		}
	}

	@Override
	public Map<String, Object> calculateProgressForRoadMaps(Map<Date, Map<String, Board>> datedRoadmapsMap,
			String progressCriteria, List<Date> intervalDates, String roadMapId, Set<String> attachedReleaseTrains) throws Exception {
		LOGGER.info("Going to calculate progress for given hierarchy for each interval");

		Map<String, Object> resultMap = new HashMap<>();

		Map<Date, Map<String, Object>> datedProgressMap = new LinkedHashMap<>();

		// Iterates in intervalDates order, and LinkedHashMap keeps that order in the result. Each
		// date must have an entry in datedRoadmapsMap.
		for (Date date : intervalDates) {

			Map<String, Board> roadmaps = datedRoadmapsMap.get(date);
			Map<String, Object> roadmapProgressMap = new LinkedHashMap<>();

			// The progress map is replaced, not merged, so with several boards on one date only
			// the last one's progress is kept. A date with no boards yields an empty map.
			for (Entry<String, Board> roadmapEntry : roadmaps.entrySet()) {

				if (null != roadmaps && !roadmaps.isEmpty())
					roadmapProgressMap = timeSeriesUtils.calculateRoadmapProgress(roadmapEntry.getValue(), progressCriteria, attachedReleaseTrains);

			}
			datedProgressMap.put(date, roadmapProgressMap);
		}

		resultMap.put("datedProgressMap", datedProgressMap);
		return resultMap;
	}
}
