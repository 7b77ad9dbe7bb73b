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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Repository that assembles flow distribution data from item time series logs stored in MongoDB.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

	private final MongoTemplate mongoTemplate;

	private final StatusRepository statusRepository;

	/**
	 * Reassigned on every call to getItemsForFlowDistribution rather than injected.
	 */
	TimeSeriesUtils timeSeriesUtils;

	// Builds the flow distribution result: gathers the items of a session board, groups them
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

}
