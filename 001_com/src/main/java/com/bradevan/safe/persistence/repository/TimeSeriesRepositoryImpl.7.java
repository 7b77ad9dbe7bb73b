package com.bradevan.safe.persistence.repository;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring service that assembles flow-load chart data from time-series logs stored in MongoDB.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository{

    private final MongoTemplate mongoTemplate;
    private final StatusRepository statusRepository;
    TimeSeriesUtils timeSeriesUtils;

    // Builds the flow-load time series: collects matching log entries for the active and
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
}
