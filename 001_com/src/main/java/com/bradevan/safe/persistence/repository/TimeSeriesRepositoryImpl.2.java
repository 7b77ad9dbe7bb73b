package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Handles cycle-time queries over the itemTimeSeries collection through MongoTemplate.
 */
@SuppressWarnings("unchecked")
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

    private final MongoTemplate mongoTemplate;

    private final StatusRepository statusRepository;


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
            startingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, allstartingSelectedStatuses, sessionBoard.getCreationDate(), (Date) sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
            timeSeriesUtils.checkItemExistanceInCollection(startingStatusMatch);

            LOGGER.info("Method :" + this.getClass().getName() + ".getItemsForFlowLine: Start Status Items Fetching execution lasted (seconds):" + (System.currentTimeMillis() - secondStartTime) / (float) 1000.0);
            long endStartTime = System.currentTimeMillis();

            // radioButtonSelection is dereferenced directly here, so it must be non-null whenever
            // the board has sprints.
            if (radioButtonSelection.equals("statusCategory")) {
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatusCategory(searchedItemIds, allendingSelectedStatuses, sessionBoard.getCreationDate(), (Date) sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
                timeSeriesUtils.checkItemExistanceInCollection(endingStatusMatch);
            } else {
                endingStatusMatch = timeSeriesUtils.getFilteredItemsListByStatus(searchedItemIds, allendingSelectedStatuses, sessionBoard.getCreationDate(), (Date) sprintDates.get(allSprints.get(allSprints.size() - 1)).get(1), tenant, "itemTimeSeries", sessionBoard.getId());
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
                    long unstrippedMiliSeconds = (long) entry.getValue().getEventTime().getTime() - (long) entry.getKey().getEventTime().getTime();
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
}
