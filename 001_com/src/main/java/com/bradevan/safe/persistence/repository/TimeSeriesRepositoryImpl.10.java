package com.bradevan.safe.persistence.repository;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.change.stream.model.TeamContainerMirror;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesLog;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	private final MongoTemplate mongoTemplate;

	private final StatusRepository statusRepository;

	TimeSeriesUtils timeSeriesUtils;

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

				// Each branch looks up every releventDates key in containerMap. A missing key
				// makes getTitle throw, and the catch below then returns result as it stands. Only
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

						tempReleventDates.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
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

						tempReleventDates2.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());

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

						tempReleventDates3.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());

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

						tempReleventDates4.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());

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
}
