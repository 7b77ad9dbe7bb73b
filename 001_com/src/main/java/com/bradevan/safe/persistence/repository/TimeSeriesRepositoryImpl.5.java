package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds flow-efficiency data from the item time-series logs stored in MongoDB. It groups results
 * by team, card type, planned/unplanned, project, area path, epic or a custom field, across
 * sprint, weekly or monthly intervals.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository{
    private final MongoTemplate mongoTemplate;

    private final StatusRepository statusRepository;


    TimeSeriesUtils timeSeriesUtils;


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

}
