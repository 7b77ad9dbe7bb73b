package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
	 * Replaces team ids with team titles in the completed story data, computes
	 * scope-change and commitment tracking figures per team and stores the
	 * results back into the completed story data.
	 */
	private void itemTrackingComputationCompletedStories(Map<String, Object> completedStories, Set<String> allTeams, Map<String, String> teamAndColorList, Map<String, String> teamAndLabelList, Map<String, String> teamIdAndNameList, Map<String, List<String>> scopeChangeAddedItems, Map<String, List<String>> scopeChangeRemovedItems, Map<String, List> scopeChangeTeamItems, Map<String, List<String>> deliveredScopeChange, Map<String, String> scopeChangeDelivered, Map<String, List<String>> committedStoriesBeforeSprint, Map<String, List<String>> deliveredCommittedStoriesBeforeSprint, Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData, Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved, Map<String, Double> scopeChangeDeliveredTracking, Map<String,Double> committedDeliveredTracking, Map<String,String> committedDelivered, Map<String,String> scopeChngeDelivered) {

		// Every entry whose value is a Map contributes its keys as team ids, including entries
		// that are not per-team data.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
            String outerKey = entry.getKey();
            Object nestedMapObject = entry.getValue(); // Get the nested map object

            if (nestedMapObject instanceof Map) {
            	@SuppressWarnings("unchecked")
                Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;
                allTeams.addAll(nestedMap.keySet());
            }
        }

		for (String teamId : allTeams) {
			// new ObjectId throws IllegalArgumentException unless teamId is a valid 24-hex-digit
			// id, so every key of every nested map must be one at this point.
			Query teamQuery = new Query(Criteria.where("_id").is(new ObjectId(teamId)));
			teamQuery.fields().include("title").include("color").include("label");

			Team teamEntity = mongoTemplate.findOne(teamQuery, Team.class, "team");

			if (teamEntity != null) {
				String title = teamEntity.getTitle();
				String color = teamEntity.getColor(); // Get the color
				String label = teamEntity.getLabel();
				// These two maps are keyed by title, so for a duplicated title only the first
				// team's color and label are kept.
				teamAndColorList.putIfAbsent(title, color); // Store title and color
				teamAndLabelList.putIfAbsent(title, label);
				teamIdAndNameList.putIfAbsent(teamId, title);

			} else {
				// An unknown id stays in allTeams and in the nested maps under its raw id.
				System.out.println("No team found for teamId: " + teamId);
			}
		}

		// Putting a value under a key that already exists is not a structural change, so replacing
		// entries while iterating does not throw ConcurrentModificationException. Adding a new key
		// here would.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue(); // Get the nested map object

			if (nestedMapObject instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;

				// Create a new map to hold team titles instead of IDs
				Map<String, List<String>> newNestedMap = new HashMap<>();

				for (Map.Entry<String, List<String>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey(); // This is the team ID
					List<String> storyList = nestedEntry.getValue(); // This is the list of stories

					// Convert teamId to teamName if it exists in teamIdAndNameList
					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId); // Get Team Name
						// If two ids map to the same title, the list seen later in HashMap order
						// replaces the earlier one.
						newNestedMap.put(teamName, storyList); // Store teamName -> List of stories
					} else {
						newNestedMap.put(teamId, storyList); // Keep as is if no mapping found
					}
				}

				// Replace the original nested map with the new one
				completedStories.put(outerKey, newNestedMap);
			}

		}
		// Reassigning these parameters does not change the caller's maps. The lookups must come
		// after the renaming so their keys are titles. Each of these five keys must be present
		// with a Map value, otherwise the getOrDefault calls below throw NullPointerException.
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

		// allTeams is rebuilt with titles so its entries match the renamed nested maps. Teams
		// sharing a title collapse into one entry.
		Set<String> updatedTeams = new HashSet<>();
		for (String teamId : allTeams) {
			if (teamIdAndNameList.containsKey(teamId)) {
				String teamName = teamIdAndNameList.get(teamId);
				updatedTeams.add(teamName);
			} else {
				updatedTeams.add(teamId); // Keep the original if no mapping exists
			}
		}

		// Update allTeams with names
		allTeams.clear();
		allTeams.addAll(updatedTeams);

		for (String team : allTeams) {
	        List<String> addedItems = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());
	        List<String> removedItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

	        // Filter out removed items from added items
	        List<String> filteredItems = new ArrayList<>();
	        for (String item : addedItems) {
	            // An added item that also appears in the removed list is dropped. Repeated added
	            // items are kept once per occurrence.
	            if (!removedItems.contains(item)) {
	                filteredItems.add(item);
	            }
	        }

	        // Store filtered items in the scopeChangeTeamItems map
	        scopeChangeTeamItems.put(team, filteredItems);
	    }

		// Loop through each team and calculate totalScopeChangeDelivered/totalScopeChangeCommitted
		for (String team : allTeams) {
		    List<String> committedScopeChangeStories = scopeChangeTeamItems.getOrDefault(team, new ArrayList<>());
		    List<String> deliveredScopeChangeStories = deliveredScopeChange.getOrDefault(team, new ArrayList<>());
		    // Calculate the counts AFTER filtering (not before)
		    int totalScopeChangeCommitted = committedScopeChangeStories.size();
		    int totalScopeChangeDelivered = deliveredScopeChangeStories.size();

		    // Format as "delivered/committed"
		    String delivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;

		    // Store result
		    scopeChangeDelivered.put(team, delivered);
		}

		for (String team : allTeams) {
		    // Get committed stories before sprint
		    List<String> committedStories = committedStoriesBeforeSprint.getOrDefault(team, new ArrayList<>());
		    List<String> deliveredStories = deliveredCommittedStoriesBeforeSprint.getOrDefault(team, new ArrayList<>());

		    // Get scope change stories AFTER filtering (but don't recalculate removal)
		    List<String> committedScopeChangeStories = scopeChangeTeamItems.getOrDefault(team, new ArrayList<>());
		    List<String> committedScopeChangeAddedStories = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());

		    List<String> deliveredScopeChangeStories = deliveredScopeChange.getOrDefault(team, new ArrayList<>());
		    List<String> removedScopeChangeItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

		    // Count items
		    int totalScopeChangeCommitted = committedScopeChangeStories.size();
		    int totalAddedScopeChangeCommittedItems= committedScopeChangeAddedStories.size();
		    int totalScopeChangeDelivered = deliveredScopeChangeStories.size();
		    int totalRemovalScopeChange = removedScopeChangeItems.size();
		    int totalCommitted = committedStories.size();
		    int totalDelivered = deliveredStories.size();

		    // Calculate totals
		    String deliveredWithChange = totalDelivered + totalScopeChangeDelivered + "/" + (totalScopeChangeCommitted + totalCommitted);
		    String delivered = totalDelivered + "/" + totalCommitted;
		    String scopeChgDelivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;

		    // Calculate percentages
		    double percentage = totalCommitted > 0 ? ((double) totalDelivered / totalCommitted) * 100 : 0;
		    double totalItemCompleted = (double) (totalDelivered + totalScopeChangeDelivered);
		    // This denominator uses the raw added count minus the removed count, not the filtered
		    // list used above. Committed 10, added 4, removed 1, delivered 8, scope delivered 2
		    // gives 10 / 13 * 100, about 76.9.
		    double totalItemsCommittedAndScopeChange = (double) totalAddedScopeChangeCommittedItems + totalCommitted - totalRemovalScopeChange;
		    double percentageWithChange = totalItemsCommittedAndScopeChange > 0 ? (totalItemCompleted / totalItemsCommittedAndScopeChange) * 100 : 0;

		    // Store results
		    committedAndScopeChangeTotal.put(team, deliveredWithChange);

		    // Counts use the unfiltered lists, and a team with no entry gets 0.0.
		    if (committedStoriesBeforeSprint.containsKey(team)) {
		        committedTeamsData.put(team, (double) committedStoriesBeforeSprint.get(team).size());

		    } else {
		        committedTeamsData.put(team, 0.0);
		    }

		    if (scopeChangeAddedItems.containsKey(team)) {
		        scopeChangeAdded.put(team, (double) scopeChangeAddedItems.get(team).size());
		    } else {
		        scopeChangeAdded.put(team, 0.0);
		    }

		    if (scopeChangeRemovedItems.containsKey(team)) {
		        scopeChangeRemoved.put(team, (double) scopeChangeRemovedItems.get(team).size());
		    } else {
		        scopeChangeRemoved.put(team, 0.0);
		    }

		    scopeChangeDeliveredTracking.put(team, percentageWithChange);
		    committedDeliveredTracking.put(team, percentage);
		    committedDelivered.put(team, delivered);
		    scopeChngeDelivered.put(team, scopeChgDelivered);
		}

		// The caller's maps are stored as they are, so the same objects are reachable through
		// completedStories.
		completedStories.put("committedDeliveredTracking", committedDeliveredTracking);
		completedStories.put("committedDelivered", committedDelivered);
		completedStories.put("committedAndScopeChangeTotal", committedAndScopeChangeTotal);
		completedStories.put("scopeChangeDeliveredTracking", scopeChangeDeliveredTracking);
		completedStories.put("scopeChngeDelivered", scopeChngeDelivered);
		completedStories.put("scopeChangeRemoved", scopeChangeRemoved);
		completedStories.put("scopeChangeAdded", scopeChangeAdded);
		completedStories.put("committedTeamsData", committedTeamsData);
		completedStories.put("teams", allTeams);
		completedStories.put("teamAndColorList", teamAndColorList);
		completedStories.put("teamAndLabelList", teamAndLabelList);

	

	}

	
	private Item findItemById(List<Item> items, String itemId) {
	    for (Item item : items) {
	        // Returns the first item whose id string equals itemId, or null if none does.
	        if (item.getId().toString().equals(itemId)) {
	            return item;
	        }
	    }
	    return null; // Return null if not found
	}

}
