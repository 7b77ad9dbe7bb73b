package com.bradevan.safe.persistence.repository;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);
	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;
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
}
