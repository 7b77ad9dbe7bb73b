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

/**
 * Builds flow-load data for a session board from the itemTimeSeries collection. Entries are
 * grouped by container interval, then by the requested grouping.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository{

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);

	private final MongoTemplate mongoTemplate;
	private final StatusRepository statusRepository;
	/**
	 * Replaced at the start of every getFlowLoad call and built from mongoTemplate and
	 * statusRepository.
	 */
	TimeSeriesUtils timeSeriesUtils;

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
				long startTimee = startDate.getTime();
				long endTime = endDate.getTime();
				long weekStart = startTimee;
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
							if(filteredStatusIds.contains(currentObj.get("_id")) && filteredStatusIds.contains(currentObj.get("_id"))) {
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
						tempReleventDates.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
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
						tempReleventDates3.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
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
						tempReleventDates4.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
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
						tempReleventDates5.put(containerMap.get(entry.getKey()).getTitle(), entry.getValue());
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

}
