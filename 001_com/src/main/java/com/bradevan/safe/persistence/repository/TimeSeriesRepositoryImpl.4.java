package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Dashboard;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service that assembles flow-line chart data for a session board from the item time series
 * stored in MongoDB.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);
	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;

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
}
