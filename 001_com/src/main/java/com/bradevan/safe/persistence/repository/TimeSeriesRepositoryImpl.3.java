package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

    private final MongoTemplate mongoTemplate;
    TimeSeriesUtils timeSeriesUtils;
    private final StatusRepository statusRepository;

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
}
