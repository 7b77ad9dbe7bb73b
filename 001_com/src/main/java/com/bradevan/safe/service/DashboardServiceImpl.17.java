package com.bradevan.safe.service;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Keys every per-team map in completedStories and tempCompletedStories by team title instead
	 * of team id, then fills the output maps and writes them back into completedStories.
	 * completedStories must hold Map values under the five story keys read below, and
	 * tempCompletedStories receives the five story-point maps, or the later getOrDefault calls
	 * throw NullPointerException.
	 */
	private void itemStoryPointsTrackingComputationCompletedStories(Map<String, List<String>> committedStoriesBeforeSprint,
			Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
			Map<String, List<String>> scopeChangeRemovedItems, Map<String, List<String>> scopeChangeAddedItems,
			Map<String, List<String>> deliveredScopeChange, Map<String, Object> tempCompletedStories,
			Map<String, String> teamIdAndNameList, Map<String, String> teamAndLabelList,
			Map<String, String> teamAndColorList,
			Map<String, Map<String, Double>> committedStoriesBeforeSprintStoryPoints,
			Map<String, Map<String, Double>> scopeChangeAddedItemsStoryPoints,
			Map<String, Map<String, Double>> scopeChangeRemovedItemsStoryPoints,
			Map<String, Map<String, Double>> deliveredCommittedStoriesBeforeSprintStoryPoints,
			Map<String, Map<String, Double>> deliveredScopeChangeStoryPoints, Map<String, Object> completedStories,
			Set<String> allTeams, Map<String, List> scopeChangeTeamItems,
			Map<String, Map<String, Double>> scopeChangeTeamItemsStoryPoints, Map<String, String> scopeChangeDelivered,
			Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData,
			Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved,
			Map<String, Double> scopeChangeDeliveredTracking, Map<String, Double> committedDeliveredTracking,
			Map<String, String> committedDelivered, Map<String, String> scopeChngeDelivered) {

		// The story-point maps are parked here so the renaming loop below can rekey them the same
		// way as completedStories.
		tempCompletedStories.put("scopeChangeAddedItemsStoryPoints", scopeChangeAddedItemsStoryPoints);
		tempCompletedStories.put("scopeChangeRemovedItemsStoryPoints", scopeChangeRemovedItemsStoryPoints);
		tempCompletedStories.put("deliveredScopeChangeStoryPoints", deliveredScopeChangeStoryPoints);
		tempCompletedStories.put("committedStoriesBeforeSprintStoryPoints", committedStoriesBeforeSprintStoryPoints);
		tempCompletedStories.put("deliveredCommittedStoriesBeforeSprintStoryPoints",
				deliveredCommittedStoriesBeforeSprintStoryPoints);
		// Only Map values contribute team ids, and the outer key is not used. Every id must be a
		// 24-hex ObjectId string, or new ObjectId throws IllegalArgumentException.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			if (nestedMapObject instanceof Map) {
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;
				allTeams.addAll(nestedMap.keySet());
			}
		}
		for (String teamId : allTeams) {

			Query teamQuery = new Query(Criteria.where("_id").is(new ObjectId(teamId)));
			teamQuery.fields().include("title").include("color").include("label");

			Team teamEntity = mongoTemplate.findOne(teamQuery, Team.class, "team");

			if (teamEntity != null) {

				String title = teamEntity.getTitle();
				String color = teamEntity.getColor();
				String label = teamEntity.getLabel();

				// Keyed by title with putIfAbsent, so if titles repeat, the first team's color and
				// label win.
				teamAndColorList.putIfAbsent(title, color);
				teamAndLabelList.putIfAbsent(title, label);
				teamIdAndNameList.putIfAbsent(teamId, title);
			} else {
				System.out.println("No team found for teamId: " + teamId);
			}
		}
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			// Check if the nestedMap is of type Map<String, List<String>>
			Map<String, List<String>> newNestedMap = new HashMap<>();
			if (nestedMapObject instanceof Map) {
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;

				for (Map.Entry<String, List<String>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey();
					List<String> storyList = nestedEntry.getValue();

					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId);
						newNestedMap.put(teamName, storyList);
					} else {
						newNestedMap.put(teamId, storyList);
					}
				}
				// Only replaces the value of a key already present, so the key set does not change
				// while it is being iterated.
				completedStories.put(outerKey, newNestedMap);
			}
		}
		for (Map.Entry<String, Object> entry : tempCompletedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			// Check if the nestedMap is of type Map<String, Map<String, Double>>
			Map<String, Map<String, Double>> newNestedMap = new HashMap<>();
			if (nestedMapObject instanceof Map) {
				Map<String, Map<String, Double>> nestedMap = (Map<String, Map<String, Double>>) nestedMapObject;

				for (Map.Entry<String, Map<String, Double>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey();
					Map<String, Double> itemStoryPoints = nestedEntry.getValue();

					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId);
						newNestedMap.put(teamName, itemStoryPoints);
					} else {
						newNestedMap.put(teamId, itemStoryPoints);
					}
				}
				tempCompletedStories.put(outerKey, newNestedMap);
			}
		}
		// Java passes map references by value, so these reassignments only repoint the local names
		// at the renamed maps. Without them, the lookups by team title below would hit the old
		// id-keyed maps and miss every team. The caller's own maps stay keyed by id.
		scopeChangeAddedItems = null;
		scopeChangeAddedItems = (Map<String, List<String>>) completedStories.get("scopeChangeAddedItems");
		scopeChangeRemovedItems = null;
		scopeChangeRemovedItems = (Map<String, List<String>>) completedStories.get("scopeChangeRemovedItems");
		deliveredScopeChange = null;
		deliveredScopeChange = (Map<String, List<String>>) completedStories.get("deliveredScopeChange");
		committedStoriesBeforeSprint = null;
		committedStoriesBeforeSprint = (Map<String, List<String>>) completedStories.get("committedStoriesBeforeSprint");
		deliveredCommittedStoriesBeforeSprint = null;
		deliveredCommittedStoriesBeforeSprint = (Map<String, List<String>>) completedStories
				.get("deliveredCommittedStoriesBeforeSprint");
		scopeChangeAddedItemsStoryPoints = null;
		scopeChangeAddedItemsStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("scopeChangeAddedItemsStoryPoints");
		scopeChangeRemovedItemsStoryPoints = null;
		scopeChangeRemovedItemsStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("scopeChangeRemovedItemsStoryPoints");
		deliveredScopeChangeStoryPoints = null;
		deliveredScopeChangeStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("deliveredScopeChangeStoryPoints");
		committedStoriesBeforeSprintStoryPoints = null;
		committedStoriesBeforeSprintStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("committedStoriesBeforeSprintStoryPoints");
		deliveredCommittedStoriesBeforeSprintStoryPoints = null;
		deliveredCommittedStoriesBeforeSprintStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("deliveredCommittedStoriesBeforeSprintStoryPoints");
		// Rewrites allTeams in place so the caller's set also ends up holding titles. Two ids that
		// share a title collapse into one entry, and ids with no team document stay as ids,
		// matching the keys used above.
		Set<String> updatedTeams = new HashSet<>();
		for (String teamId : allTeams) {
			if (teamIdAndNameList.containsKey(teamId)) {
				String teamName = teamIdAndNameList.get(teamId);
				updatedTeams.add(teamName);
			} else {
				updatedTeams.add(teamId);
			}
		}
		allTeams.clear();
		allTeams.addAll(updatedTeams);
		for (String team : allTeams) {
			Map<String, Double> addedItemsStoryPoints = scopeChangeAddedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			List<String> addedItems = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());
			List<String> removedItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

			Map<String, Double> filteredStoryPoints = new HashMap<>();
			List<String> filteredItems = new ArrayList<>();

			// Items that were both added and removed are dropped. Added [A,B,C] and removed [B]
			// give [A,C].
			for (String item : addedItems) {
				if (!removedItems.contains(item)) {
					filteredItems.add(item);
					filteredStoryPoints.put(item, addedItemsStoryPoints.get(item));
				}
			}

			scopeChangeTeamItems.put(team, filteredItems);
			scopeChangeTeamItemsStoryPoints.put(team, filteredStoryPoints);
		}

		// This result goes only into the caller-supplied map. It is not written into
		// completedStories below.
		for (String team : allTeams) {
			Map<String, Double> committedScopeChangeStories = scopeChangeTeamItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> deliveredScopeChangeStories = deliveredScopeChangeStoryPoints.getOrDefault(team,
					new HashMap<>());
			double totalScopeChangeCommitted = committedScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalScopeChangeDelivered = deliveredScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			// Formatted as "delivered/committed" from doubles, e.g. "3.0/5.0".
			String delivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;
			scopeChangeDelivered.put(team, delivered);
		}

		for (String team : allTeams) {
			Map<String, Double> committedStories = committedStoriesBeforeSprintStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> deliveredStories = deliveredCommittedStoriesBeforeSprintStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> committedScopeChangeStories = scopeChangeTeamItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> committedScopeChangeAddedStories = scopeChangeAddedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());

			Map<String, Double> deliveredScopeChangeStories = deliveredScopeChangeStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> removedScopeChangeItems = scopeChangeRemovedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			double totalScopeChangeCommitted = committedScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();

			double totalAddedScopeChangeCommittedItems = committedScopeChangeAddedStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			// Calculate delivered scope changed stories
			double totalScopeChangeDelivered = deliveredScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalScopeChangeRemovedDelivered = removedScopeChangeItems.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalCommitted = committedStories.values().stream().mapToDouble(Double::doubleValue).sum();
			double totalDelivered = deliveredStories.values().stream().mapToDouble(Double::doubleValue).sum();
			// Both doubles are added before "/" is appended, so 6.0 delivered plus 2.0
			// scope-change delivered gives "8.0/…". The parentheses on the right are needed,
			// otherwise the two committed totals would be concatenated as text.
			String deliveredWithChange = totalDelivered + totalScopeChangeDelivered + "/"
					+ (totalScopeChangeCommitted + totalCommitted);
			String delivered = totalDelivered + "/" + totalCommitted;
			String scopeChgDelivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;
			// For example, 6 delivered of 8 committed gives 75.0. A team with nothing committed
			// gets 0 instead of dividing by zero.
			double percentage = (totalCommitted > 0) ? (totalDelivered / totalCommitted) * 100 : 0;
			double totalItemCompleted = totalDelivered + totalScopeChangeDelivered;

			// The denominator uses every added item, not the filtered list, minus removed points.
			// For example, committed 10, added 5, removed 2 and completed 9 gives 9 / 13 * 100 ≈
			// 69.23. When nothing is completed the result is 0.
			double totalItemsCommittedAndScopeChange = (totalAddedScopeChangeCommittedItems + totalCommitted)
					- totalScopeChangeRemovedDelivered;
			double percentageWithChange = (totalItemCompleted > 0)
					? (totalItemCompleted / totalItemsCommittedAndScopeChange) * 100
					: 0;

			committedAndScopeChangeTotal.put(team, deliveredWithChange);

			// Teams with no entry are reported as 0.0, so every team in allTeams has a value in
			// each map.
			if (committedStoriesBeforeSprintStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = committedStoriesBeforeSprintStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				committedTeamsData.put(team, totalStoryPoints);
			} else {
				committedTeamsData.put(team, 0.0);
			}
			if (scopeChangeAddedItemsStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = scopeChangeAddedItemsStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				scopeChangeAdded.put(team, totalStoryPoints);
			} else {
				scopeChangeAdded.put(team, 0.0);
			}
			if (scopeChangeRemovedItemsStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = scopeChangeRemovedItemsStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				scopeChangeRemoved.put(team, totalStoryPoints);
			} else {
				scopeChangeRemoved.put(team, 0.0);
			}
			scopeChangeDeliveredTracking.put(team, percentageWithChange);
			committedDeliveredTracking.put(team, percentage);
			committedDelivered.put(team, delivered);
			scopeChngeDelivered.put(team, scopeChgDelivered);
		}

		// Consumers read these exact keys, including the spelling "scopeChngeDelivered".
		completedStories.put("committedDeliveredTracking", committedDeliveredTracking);
		completedStories.put("teamAndColorList", teamAndColorList);
		completedStories.put("teamAndLabelList", teamAndLabelList);
		completedStories.put("committedDelivered", committedDelivered);
		completedStories.put("committedAndScopeChangeTotal", committedAndScopeChangeTotal);
		completedStories.put("scopeChangeDeliveredTracking", scopeChangeDeliveredTracking);
		completedStories.put("scopeChngeDelivered", scopeChngeDelivered);
		completedStories.put("scopeChangeRemoved", scopeChangeRemoved);
		completedStories.put("scopeChangeAdded", scopeChangeAdded);
		completedStories.put("committedTeamsData", committedTeamsData);
		completedStories.put("teams", allTeams);
	}

	private Date convertStringToDate(String dateString) {
		// The pattern matches Date.toString() output. Locale.ENGLISH lets day and month names
		// parse under any default locale. A new formatter is built per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		try {
			Date parsedDate = formatter.parse(dateString);
			return parsedDate; // Return the Date object
		} catch (ParseException e) {
			System.out.println("Error parsing date: " + e.getMessage());
			// Callers must handle null for unparsable input.
			return null; // Return null in case of parsing error
		}
	}

	private String extractEventTime(BasicDBObject document) {
		if (document.containsKey("eventTime")) {
			return document.getString("eventTime");
		}
		return null;
	}

	/**
	 * Returns false when "changes" or "archive" is missing. "changes" must be a BasicDBObject or
	 * the cast throws.
	 */
	private Boolean extractArchiveStatus(BasicDBObject document) {
		// Navigate to the 'changes' object and then check for the 'archive' field
		if (document.containsField("changes")) {
			BasicDBObject changes = (BasicDBObject) document.get("changes");
			if (changes.containsField("archive")) {
				return changes.getBoolean("archive");
			}
		}
		return false; // Return false as a default value
	}

	private String extractTeamId(BasicDBObject document) {
		BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

		if (teamContainers == null || teamContainers.isEmpty()) {
			return null; // Return null if teamContainers is empty or null
		}

		// Uses the first container's team, while extractContainerIdFromTeamContainer uses the last
		// entry.
		BasicDBObject container = (BasicDBObject) teamContainers.get(0);
		BasicDBObject team = (BasicDBObject) container.get("team");

		if (team != null) {
			return team.getString("_id"); // Return the team _id
		}
		return null; // Return null if team is not found
	}

	private String extractContainerIdFromTeamContainer(BasicDBObject document) {
		// Extract the last container object within teamContainers
		if (document.get("teamContainers") instanceof BasicDBList) {
			BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

			// Check if the list is not empty
			if (teamContainers != null && !teamContainers.isEmpty()) {
				// Get the last container object
				BasicDBObject lastContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);

				// Extract the container object within the teamContainer
				BasicDBObject container = (BasicDBObject) lastContainer.get("container");

				if (container != null) {
					// Extract the _id from the container object
					Object idValue = container.get("_id");

					// The id may be stored as an ObjectId or a String. Any other type yields null.
					if (idValue instanceof ObjectId) {
						return ((ObjectId) idValue).toHexString();
					} else if (idValue instanceof String) {
						return (String) idValue;
					}
				}
			}
		}
		return null; // Return null if not found
	}

	private String extractContainerId(BasicDBObject document) {
		BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

		if (teamContainers == null || teamContainers.isEmpty()) {
			return null; // Return null if teamContainers is empty or null
		}

		// Get the first container object within teamContainers
		BasicDBObject container = (BasicDBObject) teamContainers.get(0);

		// Reads the _id of the first teamContainers entry itself, not of a nested "container"
		// object.
		return container.getString("_id"); // Return the _id field from the container object
	}

	/**
	 * A null item never matches. The Jira type id is checked first, then the TFS type. "Kendis
	 * Only" matches only items that have neither. selectedIssueType must be non-null.
	 */
	private boolean isValidIssueTypes(Item item, List<String> selectedIssueType) {
		if (item != null) {
			if (item.getJiraIssueTypeId() != null && selectedIssueType.contains(item.getJiraIssueTypeId())) {
				return true;
			} else if (item.getTfsItemType() != null && selectedIssueType.contains(item.getTfsItemType())) {
				return true;
			} else if (selectedIssueType.contains("Kendis Only") && item.getJiraIssueTypeId() == null
					&& item.getTfsItemType() == null) {
				return true;
			}
		}
		return false;
	}

}
