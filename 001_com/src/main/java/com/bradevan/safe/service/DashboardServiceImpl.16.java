package com.bradevan.safe.service;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Item;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Builds dashboard sprint figures from the itemTimeSeries event collection, looking up type and
 * story points in the item collection.
 */
@Component(value = "DashboardService")
public class DashboardServiceImpl implements DashboardService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	// Works out, for a sprint and team, the committed, scope-change and delivered
	// items with their story points and puts the item lists into completedStories.
	private void completedStoriesStoryPointsCalculation(Map<String, Object> tempCompletedStories,
			Map<String, String> teamIdAndNameList, String teamNameSprint, Object teamIdSprint, Object sessionBoardId,
			Object processedId, Date startDate, List<String> selectedIssueType,
			Map<String, String> teamAndLabelList, Map<String, String> teamAndColorList,
			Map<String, List<String>> committedStoriesBeforeSprint,Map<String, Map<String, Double>> committedStoriesBeforeSprintStoryPoints,Date endDate,
			Map<String, List<String>> scopeChangeAddedItems,Map<String, Map<String, Double>> scopeChangeAddedItemsStoryPoints,
			Map<String, List<String>> beforeSprintAndScopeChangeAddedCombined,
			Map<String, List<String>> scopeChangeRemovedItems,Map<String, Map<String, Double>> scopeChangeRemovedItemsStoryPoints,
			List<String> individualSelectedStatusIds,Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
			Map<String, Map<String, Double>> deliveredCommittedStoriesBeforeSprintStoryPoints,
			Map<String, List<String>> updatedScopeChangeAddedItems,Map<String, List<String>> deliveredScopeChange,
			Map<String, Map<String, Double>> deliveredScopeChangeStoryPoints,Map<String, Object> completedStories,
			
			Set<String> allTeams, Map<String, List> scopeChangeTeamItems,
			Map<String, Map<String, Double>> scopeChangeTeamItemsStoryPoints, Map<String, String> scopeChangeDelivered,
			Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData,
			Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved,
			Map<String, Double> scopeChangeDeliveredTracking, Map<String, Double> committedDeliveredTracking,
			Map<String, String> committedDelivered, Map<String, String> scopeChngeDelivered) {
		

		// Committed stories
		long startTime1 = System.nanoTime();

		// Committed items are those with an event at or before the sprint start that changed team
		// containers while the item sat in processedId's container for teamIdSprint. Both bounds
		// on eventTime are inclusive.
		DBObject query = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId) 
				.append("changes.teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers.container._id", processedId).append("teamContainers.team._id", teamIdSprint)
				.append("eventTime", new BasicDBObject("$lte", startDate));

		DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");

		DBCursor cursor = collection.find(query);

		List<String> itemIdsCommit = new ArrayList<String>();

		// This pass only gathers item ids, so all matching items can be fetched in one query.
		while (cursor.hasNext()) {
			DBObject document = cursor.next();
			String itemId = (String) document.get("itemId");

			itemIdsCommit.add(itemId);
		}

		// An archive value of true or false both match, so archived items still load. Items whose
		// archive field is missing or null do not match and are skipped later.
		Query itemQueryForCommit = new Query(
				Criteria.where("_id").in(itemIdsCommit).and("archive").in(true, false));

		itemQueryForCommit.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsCommit = mongoTemplate.find(itemQueryForCommit, Item.class, "item");

		// This second pass over the cursor pairs each event with its loaded item. Events whose
		// item did not load are ignored.
		for (DBObject document : cursor) {
			String itemId = (String) document.get("itemId");

			Item item = findItemById(itemsCommit, itemId);
			if (item != null) {

				// A null or empty selectedIssueType lets every type through; otherwise
				// isValidIssueTypes decides.
				if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
						&& isValidIssueTypes(item, selectedIssueType))) {
					
					// Only items typed exactly "UserStory" are counted in any of the figures
					// below.
					if(item.getType().equals("UserStory")) {
						
						BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");
						BasicDBObject lastTeamContainer = null;
			
						if (teamContainers != null && !teamContainers.isEmpty()) {
							// The team is read from the last entry of teamContainers in this
							// event.
							lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
			
							BasicDBObject container = (BasicDBObject) lastTeamContainer;
							BasicDBObject team = (BasicDBObject) container.get("team");
							
							if (team != null) {
								String teamId = team.getString("_id");
			
								Double storyPoint = item.getStoryPoints();
			
								// The query matches when any entry's team is teamIdSprint, but the
								// key here comes from the last entry. So the key can be a team
								// other than teamIdSprint.
								String teamTitle = teamId;
			
								committedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
								committedStoriesBeforeSprintStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());
			
								// An item is listed once per team. The story points kept are the
								// ones seen first, and later events for the same item do not
								// overwrite them.
								if (!committedStoriesBeforeSprint.get(teamTitle).contains(itemId)) {
									committedStoriesBeforeSprint.get(teamTitle).add(itemId);
									committedStoriesBeforeSprintStoryPoints.get(teamTitle).put(itemId, storyPoint);
								}
							}
			
						}
					}
				}
			}
		}

		long endTime1 = System.nanoTime();
		// Nanoseconds to seconds, for example 1_500_000_000 ns gives 1.5.
		double elapsedTime1 = ((double) (endTime1 - startTime1)) / 1_000_000_000.0;
		LOGGER.debug("Committed Items in --> " + elapsedTime1 + " seconds");

		long startTime2 = System.nanoTime();

		// This snapshot is iterated while the loop below removes ids from the live
		// committedStoriesBeforeSprint lists. Iterating a list while removing from it would throw
		// ConcurrentModificationException.
		Map<String, List<String>> committedTempMap = new HashMap<>();

		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			committedTempMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}

		List<DBObject> aggregationPipelineComitRemove = new ArrayList<>();

		// This picks up every team-container change or archiving of the board's items up to the
		// sprint start, in any container or team.
		DBObject matchStageComitRemove = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("eventTime", new BasicDBObject("$lte", startDate))
						.append("$or", Arrays.asList(
								new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
								new BasicDBObject("changes.archive", true))));

		aggregationPipelineComitRemove.add(matchStageComitRemove);

		// Keeps one event per item, the first one the group stage receives.
		DBObject groupStageComitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append(
				"firstDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipelineComitRemove.add(groupStageComitRemove);

		DBCollection collection3CommitRemoval = mongoTemplate.getCollection("itemTimeSeries");

		AggregationOutput outputFirstDoc = collection3CommitRemoval.aggregate(aggregationPipelineComitRemove);

		Map<String, BasicDBObject> firstDocumentsMapComitRemove = new HashMap<>();

		for (DBObject result : outputFirstDoc.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
			firstDocumentsMapComitRemove.put(itemId, firstDoc);
		}

		// For latest Document
		List<DBObject> aggregationPipelineCommitRemoval2 = new ArrayList<>();
		aggregationPipelineCommitRemoval2.add(matchStageComitRemove);

		// Sorting by eventTime descending before $first makes latestDocument the newest matching
		// event per item, at or before startDate.
		DBObject sortStageComitRemove = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
		aggregationPipelineCommitRemoval2.add(sortStageComitRemove);

		DBObject groupStage2CommitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append(
				"latestDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipelineCommitRemoval2.add(groupStage2CommitRemove);

		AggregationOutput output2CommitRemove = collection3CommitRemoval.aggregate(aggregationPipelineCommitRemoval2);

		Map<String, BasicDBObject> latestDocumentsMapComitRemove = new HashMap<>();

		for (DBObject result : output2CommitRemove.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
			latestDocumentsMapComitRemove.put(itemId, latestDoc);
		}

		Set<String> allItemIdsFromFirstDocumentComitRemove = firstDocumentsMapComitRemove.keySet();

		Query itemQueryDeliveredRemove = new Query(
				Criteria.where("_id").in(allItemIdsFromFirstDocumentComitRemove).and("archive").in(true, false));
		// Story points are not fetched here, because this phase only removes entries.
		itemQueryDeliveredRemove.fields().include("type").include("jiraIssueTypeId").include("tfsItemType");

		List<Item> itemsDeliveredRemoved = mongoTemplate.find(itemQueryDeliveredRemove, Item.class,
				"item");

		Map<String, Item> itemMapComitRemove = new HashMap<>();

		for (Item item : itemsDeliveredRemoved) {
			itemMapComitRemove.put(item.getId().toString(), item);
		}

		for (Map.Entry<String, List<String>> entry : committedTempMap.entrySet()) {
			String teamId = entry.getKey();
			List<String> itemIds = entry.getValue();

			// Only the sprint's own team is re-checked; entries keyed by other teams are left as
			// they are.
			if (teamId.equals(teamIdSprint.toString())) {
				for (String itemId : itemIds) {
					Item item = itemMapComitRemove.get(itemId);

					if (item != null) {

						if (selectedIssueType == null || selectedIssueType.isEmpty()
								|| (!selectedIssueType.isEmpty() && isValidIssueTypes(item, selectedIssueType))) {

							if(item.getType().equals("UserStory")) {
								BasicDBObject firstDocument = firstDocumentsMapComitRemove.get(itemId);
								BasicDBObject latestDocument = latestDocumentsMapComitRemove.get(itemId);
								
								if (firstDocument != null && latestDocument != null) {
									
									String firstTeamId = extractTeamId(firstDocument);
				
									String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
				
									String latestTeamId = extractTeamId(latestDocument);
									String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
									
									Boolean latestArchive = extractArchiveStatus(latestDocument);
				
									// An item whose latest event places it in processedId's
									// container and is not archived stays committed, whatever its
									// team history.
									if (Objects.equals(latestContainerId, processedId.toString()) && !latestArchive) {
										continue;
									}
				
									// It also stays when its first and latest events agree on both
									// container and team and it is not archived.
									if ((Objects.equals(firstContainerId, latestContainerId)) && !latestArchive) {
										if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
											continue;
										} else {
											committedStoriesBeforeSprint.computeIfAbsent(teamId,
													k -> new ArrayList<>());
											List<String> items = committedStoriesBeforeSprint.get(teamId);
											Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
											if (items.contains(itemId)) {
												items.remove(itemId);
												storypointsMap.remove(itemId);
											}
										}
									} 
									else if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
										committedStoriesBeforeSprint.computeIfAbsent(teamId,
												k -> new ArrayList<>());
										List<String> items = committedStoriesBeforeSprint.get(teamId);
										Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
										if (items.contains(itemId)) {
											items.remove(itemId);
											storypointsMap.remove(itemId);
										}
									} else {
										committedStoriesBeforeSprint.computeIfAbsent(teamId,
												k -> new ArrayList<>());
										List<String> items = committedStoriesBeforeSprint.get(teamId);
										Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
										if (items.contains(itemId)) {
											items.remove(itemId);
											storypointsMap.remove(itemId);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		long endTime2 = System.nanoTime();
		double elapsedTime2 = ((double) (endTime2 - startTime2)) / 1_000_000_000.0;
		LOGGER.debug("committed removed Items in --> " + elapsedTime2 + " seconds");

		// Scope change added items
		long startTime3 = System.nanoTime();

		// Scope-added items are those placed in processedId's container for teamIdSprint by an
		// event between startDate and endDate inclusive.
		DBObject query2 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
				.append("teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers.container._id", processedId).append("teamContainers.team._id", teamIdSprint)
				.append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate));

		DBCollection collection2 = mongoTemplate.getCollection("itemTimeSeries");

		DBCursor cursor2 = collection2.find(query2);

		List<String> itemIdsForScopeAdded = new ArrayList<String>();

		while (cursor2.hasNext()) {
			DBObject document = cursor2.next();
			String itemId = (String) document.get("itemId");

			itemIdsForScopeAdded.add(itemId);
		}

		Query itemQueryScopeAdded = new Query(
				Criteria.where("_id").in(itemIdsForScopeAdded).and("archive").in(true, false));

		itemQueryScopeAdded.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsForScopeAdded = mongoTemplate.find(itemQueryScopeAdded, Item.class, "item");

		for (DBObject document : cursor2) {
			String itemId = (String) document.get("itemId");

			Item item = findItemById(itemsForScopeAdded, itemId);
			if (item != null) {
				if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
						&& isValidIssueTypes(item, selectedIssueType))) {
					if(item.getType().equals("UserStory")) {
						BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");
						BasicDBObject lastTeamContainer = null;
			
						if (teamContainers != null && !teamContainers.isEmpty()) {
							lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
			
							BasicDBObject container = (BasicDBObject) lastTeamContainer;
							BasicDBObject team = (BasicDBObject) container.get("team");
			
							if (team != null) {
								String teamId = team.getString("_id");
			
								String teamTitle = teamId;
			
								Double storyPoint = item.getStoryPoints();
			
								// Keys again come from the team in the last teamContainers entry.
								// The first story points seen are the ones kept.
								scopeChangeAddedItems.computeIfAbsent(teamTitle, k -> new ArrayList<>());
								
								scopeChangeAddedItemsStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());
			
								if (!scopeChangeAddedItems.get(teamTitle).contains(itemId)) {
									scopeChangeAddedItems.get(teamTitle).add(itemId);
									scopeChangeAddedItemsStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>()).put(itemId, storyPoint);
								}
							}
						}
					}
				}
			}
		}
		long endTime3 = System.nanoTime();
		double elapsedTime3 = ((double) (endTime3 - startTime3)) / 1_000_000_000.0;
		LOGGER.debug("Scope Change Added Items in --> " + elapsedTime3 + " seconds");

		long startTime4 = System.nanoTime();

		// An item committed before the sprint is not also counted as added. Lists left empty
		// remain in scopeChangeAddedItems.
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			List<String> committedItems = entry.getValue();

			if (scopeChangeAddedItems.containsKey(team)) {
				scopeChangeAddedItems.get(team).removeAll(committedItems);
			}
		}

		for (Map.Entry<String, Map<String, Double>> entry : committedStoriesBeforeSprintStoryPoints.entrySet()) {
			String team = entry.getKey();
			Map<String, Double> committedItems = entry.getValue();

			if (scopeChangeAddedItemsStoryPoints.containsKey(team)) {

				for (String itemId : committedItems.keySet()) {
					scopeChangeAddedItemsStoryPoints.get(team).remove(itemId);
				}

				// A team's story-point map is dropped once it is empty, while its id list may stay
				// as an empty list.
				if (scopeChangeAddedItemsStoryPoints.get(team).isEmpty()) {
					scopeChangeAddedItemsStoryPoints.remove(team);
				}
			}
		}

		// Merge combined items
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			// This forms the per-team union of committed and added ids, in that order, with no
			// duplicates.
			beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());

			for (String item : entry.getValue()) {
				if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
					beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : scopeChangeAddedItems.entrySet()) {
			String team = entry.getKey();
			beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());

			for (String item : entry.getValue()) {
				if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
					beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
				}
			}
		}
		long endTime4 = System.nanoTime();
		double elapsedTime4 = ((double) (endTime4 - startTime4)) / 1_000_000_000.0;
		LOGGER.debug("Process After scope added Items in --> " + elapsedTime4 + " seconds");

		long startTime5 = System.nanoTime();

		List<String> itemIdsList = new ArrayList<>();

		beforeSprintAndScopeChangeAddedCombined.values().forEach(itemIds -> itemIdsList.addAll(itemIds));

		List<DBObject> aggregationPipeline = new ArrayList<>();

		// Takes the first event up to the sprint end that shows each item in processedId's
		// container for teamIdSprint.
		DBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("itemId", new BasicDBObject("$in", itemIdsList))
						.append("teamContainers", new BasicDBObject("$exists", true))
						.append("teamContainers.container._id", processedId)
						.append("teamContainers.team._id", teamIdSprint)
						.append("eventTime", new BasicDBObject("$lte", endDate)));
		aggregationPipeline.add(matchStage);

		DBObject groupStage = new BasicDBObject("$group",
				new BasicDBObject("_id", "$itemId").append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
		aggregationPipeline.add(groupStage);

		DBCollection collection3 = mongoTemplate.getCollection("itemTimeSeries");

		AggregationOutput output = collection3.aggregate(aggregationPipeline);

		Map<String, BasicDBObject> firstDocumentsMap = new HashMap<>();

		for (DBObject result : output.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
			firstDocumentsMap.put(itemId, firstDoc);
		}

		// The latest event is any team-container change or archiving up to endDate, with no
		// container or team restriction. So it can show the item elsewhere.
		DBObject matchStage2 = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("itemId", new BasicDBObject("$in", itemIdsList))
						.append("$or", Arrays.asList(
								new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
								new BasicDBObject("changes.archive", true)))
						.append("eventTime", new BasicDBObject("$lte", endDate)));

		List<DBObject> aggregationPipeline2 = new ArrayList<>();
		aggregationPipeline2.add(matchStage2);

		DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
		aggregationPipeline2.add(sortStage);

		DBObject groupStage2 = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append("latestDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipeline2.add(groupStage2);

		AggregationOutput output2 = collection3.aggregate(aggregationPipeline2);

		Map<String, BasicDBObject> latestDocumentsMap = new HashMap<>();

		for (DBObject result : output2.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
			latestDocumentsMap.put(itemId, latestDoc);
		}

		Set<String> allItemIdsFromFirstDocument = firstDocumentsMap.keySet();

		Query itemQueryDelivered = new Query(
				Criteria.where("_id").in(allItemIdsFromFirstDocument).and("archive").in(true, false));
		itemQueryDelivered.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsDelivered = mongoTemplate.find(itemQueryDelivered, Item.class, "item");

		Map<String, Item> itemMap = new HashMap<>();

		for (Item item : itemsDelivered) {
			itemMap.put(item.getId().toString(), item);
		}

		// Scope change removed items
		for (Map.Entry<String, List<String>> entry : beforeSprintAndScopeChangeAddedCombined.entrySet()) {
			String teamId = entry.getKey();
			List<String> itemIds = entry.getValue();
			// As in the committed check, only the sprint team's entry is examined.
			if (teamId.equals(teamIdSprint.toString())) {
				for (String itemId : itemIds) {
					Item item = itemMap.get(itemId);
					if (item != null) {
						if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
								&& isValidIssueTypes(item, selectedIssueType))) {
							if(item.getType().equals("UserStory")) {
								BasicDBObject firstDocument = firstDocumentsMap.get(itemId);
								BasicDBObject latestDocument = latestDocumentsMap.get(itemId);
								if (firstDocument != null && latestDocument != null) {
									
									String firstTeamId = extractTeamId(firstDocument);
				
									String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
				
									Double storyPoint = item.getStoryPoints();
				
									String latestTeamId = extractTeamId(latestDocument);
									String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
									Boolean latestArchive = extractArchiveStatus(latestDocument);
				
									// An item counts as removed unless its latest event is
									// unarchived and matches the first event in both container and
									// team. Unlike the committed check, being in processedId's
									// container alone does not keep it.
									if ((Objects.equals(firstContainerId, latestContainerId)) && !latestArchive) {
										if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
											continue;
										} else {
											scopeChangeRemovedItems.computeIfAbsent(teamId,
													k -> new ArrayList<>());
											List<String> items = scopeChangeRemovedItems.get(teamId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
											
											if (!items.contains(itemId)) {
												items.add(itemId);
												
												// Removed items carry the story points of the
												// combined item lookup, listed once per team.
												scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
											}
										}
									} else if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
										scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
										List<String> items = scopeChangeRemovedItems.get(teamId);
										
										scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
										
										if (!items.contains(itemId)) {
											items.add(itemId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
										}
									} else {
										scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
										List<String> items = scopeChangeRemovedItems.get(teamId);
										
										scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
										
										if (!items.contains(itemId)) {
											items.add(itemId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		long endTime5 = System.nanoTime();
		double elapsedTime5 = ((double) (endTime5 - startTime5)) / 1_000_000_000.0;
		LOGGER.debug("scope change removed Items in --> " + elapsedTime5 + " seconds");

		long startTime6 = System.nanoTime();

		// Committed ids minus removed ids, per team. Teams whose list ends up empty get no entry.
		Map<String, List<String>> updatesCommittedStoriesBeforeSprint = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			List<String> committedItems = entry.getValue();

			if (!scopeChangeRemovedItems.isEmpty()) {
				if (scopeChangeRemovedItems.containsKey(team)) {
					List<String> removedItems = scopeChangeRemovedItems.get(team);
					List<String> updatedItems = committedItems.stream()
							.filter(item -> !removedItems.contains(item))
							.collect(Collectors.toList());
					if (!updatedItems.isEmpty()) {
						updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
					}
				} else {
					List<String> updatedItems = committedItems.stream()
							.collect(Collectors.toList());
					if (!updatedItems.isEmpty()) {
						updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
					}
				}
			} else {
				List<String> updatedItems = committedItems.stream()
						.collect(Collectors.toList());
				if (!updatedItems.isEmpty()) {
					updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
				}
			}
		}

		long endTime6 = System.nanoTime();
		double elapsedTime6 = ((double) (endTime6 - startTime6)) / 1_000_000_000.0;
		LOGGER.debug("Process After scope removed Items in --> " + elapsedTime6 + " seconds");

		long startTime7 = System.nanoTime();

		// Committed delivery counts a status change into any selected status at any time up to
		// endDate, including before the sprint start. An empty individualSelectedStatusIds matches
		// nothing.
		BasicDBObject query4 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
				.append("eventTime", new BasicDBObject("$lte", endDate))
				.append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));
		// Collection
		DBCollection collectionCommitDelivered = mongoTemplate.getCollection("itemTimeSeries");

		// Fetch distinct itemIds
		DBCursor cursorCommitDelivered = collectionCommitDelivered.find(query4);

		Set<String> allItemIdsCommitDelivered = new HashSet<>();

		while (cursorCommitDelivered.hasNext()) {
			BasicDBObject document = (BasicDBObject) cursorCommitDelivered.next();
			allItemIdsCommitDelivered.add(document.getString("itemId"));
		}

		Query itemQueryyCommitDelivered = new Query(
				Criteria.where("_id").in(allItemIdsCommitDelivered).and("archive").in(true, false));
		// Only story points are fetched here, because type and issue-type filtering already
		// happened when the committed lists were built.
		itemQueryyCommitDelivered.fields().include("storyPoints");

		List<Item> itemsCommitDelivered = mongoTemplate.find(itemQueryyCommitDelivered, Item.class,
				"item");
		
		Map<String, Item> itemMapForCommitDelivered = new HashMap<>();
		for (Item item : itemsCommitDelivered) {
			itemMapForCommitDelivered.put(item.getId().toString(), item);
		}


		// Process each team and its list of item IDs
		for (Map.Entry<String, List<String>> entry : updatesCommittedStoriesBeforeSprint.entrySet()) {
			String teamTitle = entry.getKey();
			List<String> itemIds = entry.getValue();

			for (String itemId : itemIds) {
				// An item is delivered only if it is still committed after removals, has a
				// qualifying status event, and loads from the item collection.
				if (allItemIdsCommitDelivered.contains(itemId)) {
					// Fetch Item from itemMap
					Item item = itemMapForCommitDelivered.get(itemId);
					if (item != null) {
						
						Double storyPoint = item.getStoryPoints();

						deliveredCommittedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
						
						deliveredCommittedStoriesBeforeSprintStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());

						List<String> itemList = deliveredCommittedStoriesBeforeSprint.get(teamTitle);
						if (!itemList.contains(itemId)) {
							itemList.add(itemId);
							deliveredCommittedStoriesBeforeSprintStoryPoints.get(teamTitle).put(itemId, storyPoint);
						}
					}
				}
			}
		}

		long endTime7 = System.nanoTime();
		double elapsedTime7 = ((double) (endTime7 - startTime7)) / 1_000_000_000.0;
		LOGGER.debug("delivered Committed Items in --> " + elapsedTime7 + " seconds");

		long startTime8 = System.nanoTime();

		for (String team : scopeChangeAddedItems.keySet()) {
			// The added list is copied so that removing removed items leaves
			// scopeChangeAddedItems, which is returned below, unchanged.
			List<String> addedItems = new ArrayList<>(scopeChangeAddedItems.get(team));

			if (scopeChangeRemovedItems.containsKey(team)) {
				List<String> removedItems = scopeChangeRemovedItems.get(team);
				addedItems.removeAll(removedItems);
			}

			// Teams whose added items were all removed get no entry in
			// updatedScopeChangeAddedItems.
			if (!addedItems.isEmpty()) {
				
				updatedScopeChangeAddedItems.put(team, addedItems);
				
			}
		}

		// Scope-change delivery needs the status change inside the sprint, between startDate and
		// endDate inclusive.
		BasicDBObject query5 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId) 
				.append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate))
				.append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

		// Collection
		DBCollection collection5 = mongoTemplate.getCollection("itemTimeSeries");

		// Fetch distinct itemIds
		DBCursor cursor5 = collection5.find(query5);

		Set<String> allItemIds = new HashSet<>();

		while (cursor5.hasNext()) {
			BasicDBObject document = (BasicDBObject) cursor5.next();
			allItemIds.add(document.getString("itemId"));
		}

		Query itemQueryy = new Query(Criteria.where("_id").in(allItemIds).and("archive").in(true, false));
		itemQueryy.fields().include("storyPoints");

		List<Item> items = mongoTemplate.find(itemQueryy, Item.class, "item");
		
		Map<String, Item> itemMapForScopeDelivered = new HashMap<>();
		for (Item item : items) {
			itemMapForScopeDelivered.put(item.getId().toString(), item);
		}

		// Process each team and its list of item IDs
		for (Map.Entry<String, List<String>> entry : updatedScopeChangeAddedItems.entrySet()) {
			String teamTitle = entry.getKey();
			List<String> itemIds = entry.getValue();

			for (String itemId : itemIds) {
				if (allItemIds.contains(itemId)) {
					// Fetch Item from itemMap
					Item item = itemMapForScopeDelivered.get(itemId);
					if (item != null) {
						
						Double storyPoint = item.getStoryPoints();

						deliveredScopeChange.computeIfAbsent(teamTitle, k -> new ArrayList<>());
						
						deliveredScopeChangeStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());

						List<String> itemList = deliveredScopeChange.get(teamTitle);
						// Each delivered scope item is listed once per team with its current story
						// points.
						if (!itemList.contains(itemId)) {
							itemList.add(itemId);
							deliveredScopeChangeStoryPoints.get(teamTitle).put(itemId, storyPoint);
						}
					}
				}
			}
		}

		long endTime8 = System.nanoTime();
		double elapsedTime8 = ((double) (endTime8 - startTime8)) / 1_000_000_000.0;
		LOGGER.debug("delivered scope change Items in --> " + elapsedTime8 + " seconds");
		
		 // Only these five id maps go into completedStories. The story-point maps and updated
		 // lists reach the caller through the maps it passed in.
		 completedStories.put("scopeChangeAddedItems", scopeChangeAddedItems);
		 completedStories.put("scopeChangeRemovedItems", scopeChangeRemovedItems);
		 completedStories.put("deliveredScopeChange", deliveredScopeChange);
		 completedStories.put("committedStoriesBeforeSprint", committedStoriesBeforeSprint);
		 completedStories.put("deliveredCommittedStoriesBeforeSprint", deliveredCommittedStoriesBeforeSprint);
	}
}
