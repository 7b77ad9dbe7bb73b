package com.bradevan.safe.service;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

	/**
	 * Calculate scope change: added/removed items Compare planning board vs tracking
	 * board
	 */
	private void calculateAddedRemovedItems(PIBoardStatsDTO stats, List<Item> planningBoardItems,
			List<Item> trackingBoardItems) {
		// Collect origin IDs (or item IDs) of tracking board items that are on a team
		Set<String> trackingBoardFeatureIds = new HashSet<>();
		Set<String> trackingBoardStoryIds = new HashSet<>();
		for (Item item : trackingBoardItems) {
			// Tracking items with no team container are left out of these sets. A planning item
			// whose tracking copy lost its team therefore counts as removed.
			if (item != null && item.getId() != null && PropertyValidator.isValid(item.getTeamContainers())) {
				if (Item.Type.Feature.name().equals(item.getType())) {
					String originId = item.getOriginItemId() != null ? item.getOriginItemId() : item.getId();
					trackingBoardFeatureIds.add(originId);
				} else if (Item.Type.UserStory.name().equals(item.getType())) {
					String originId = item.getOriginItemId() != null ? item.getOriginItemId() : item.getId();
					trackingBoardStoryIds.add(originId);
				}
			}
		}

		// Calculate removed items (in planning board but not in tracking board)
		int featuresRemoved = 0;
		int storiesRemoved = 0;
		double storyPointsRemoved = 0.0;

		// Track planning board items that were never placed on ANY team.
		Set<String> planningNoTeamFeatureIds = new HashSet<>();
		Set<String> planningNoTeamStoryIds = new HashSet<>();
		// Track planning board items that were placed on a team (by origin ID)
		Set<String> planningTeamedFeatureIds = new HashSet<>();
		Set<String> planningTeamedStoryIds = new HashSet<>();

		// Duplicate planning items are each counted as removed, because the counters increment per
		// item and not per distinct ID.
		for (Item item : planningBoardItems) {
			if (item == null) {
				continue;
			}
			String originId = item.getOriginItemId();
			double storyPoints = item.getStoryPoints() != null ? item.getStoryPoints() : 0.0;
			if (Item.Type.Feature.name().equals(item.getType())) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					planningTeamedFeatureIds.add(originId);
					// Planning items use their raw origin ID with no fallback to their own ID. A
					// teamed planning item with a null origin ID therefore always counts as
					// removed, and null is added to the teamed set.
					if (originId == null || !trackingBoardFeatureIds.contains(originId)) {
						featuresRemoved++;
					}
				} else {
					planningNoTeamFeatureIds.add(originId);
				}
			} else if (Item.Type.UserStory.name().equals(item.getType())) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					planningTeamedStoryIds.add(originId);
					if (originId == null || !trackingBoardStoryIds.contains(originId)) {
						storiesRemoved++;
						storyPointsRemoved += storyPoints;
					}
				} else {
					planningNoTeamStoryIds.add(originId);
				}
			}
		}

		// Calculate added items (in tracking board but not in planning board or only in
		// planning)
		// An item in tracking board was "added" if its origin_item_id doesn't match any
		// planning board item,
		// OR if the planning board item with that origin_id has no team containers
		// (meaning it wasn't formally on any board).
		// If a tracking board item's origin_item_id matches a planning board item that
		// DID have team containers, it was NOT added — it was carried over from
		// planning.
		int featuresAdded = 0;
		int storiesAdded = 0;
		double storyPointsAdded = 0.0;

		// Count planning board features that had no team and are not on a team in the
		// tracking board.
		int deferredFeaturesCount = 0;

		// Carried items: carried = tracking board items (with teams) NOT in Done status
		// — equivalent to scopeEnd minus deliveredThisPI
		int carriedFeatures = 0;
		int carriedStories = 0;
		int deliveredFeatures = 0;
		int scopeEndFeatures = 0;
		List<Map<String, Object>> carriedFeatureDetailsList = new ArrayList<>();
		int scopeEndStories = 0;
		double scopeEndStoryPoints = 0.0;

		// Track capability IDs found in scopeEnd features to dynamically count scope end
		// capability count
		Set<String> scopeEndCapabilityIds = new HashSet<>();

		// Tracking items that share an origin ID are each counted in scope end, added and carried.
		for (Item item : trackingBoardItems) {
			if (item == null || item.getId() == null) {
				continue;
			}
			String originId = item.getOriginItemId() != null ? item.getOriginItemId() : item.getId();
			double storyPoints = item.getStoryPoints() != null ? item.getStoryPoints() : 0.0;
			boolean isOnTeam = PropertyValidator.isValid(item.getTeamContainers());
			String statusCategory = item.getStatus() != null && item.getStatus().getCategory() != null
					? item.getStatus().getCategory()
					: "ToDo";

			if (Item.Type.Feature.name().equals(item.getType())) {
				if (isOnTeam) {
					scopeEndFeatures++;
					// Count as added if:
					// - no planning board item on ANY team with this origin ID
					// - this includes planning items that had NO team assignment
					if (!planningTeamedFeatureIds.contains(originId)) {
						featuresAdded++;
					}
					// Dynamically extract capability IDs from scopeEnd features
					String capId = extractCapabilityIdFromFeature(item);
					if (capId != null && !capId.isEmpty()) {
						scopeEndCapabilityIds.add(capId);
					}
					// Delivered this PI if currently in Done status
					if ("Done".equals(statusCategory)) {
						deliveredFeatures++;
					}
					// Carried items = those not Done (equivalent to scopeEnd minus deliveredThisPI)
					if (!"Done".equals(statusCategory)) {
						carriedFeatures++;
						Map<String, Object> cfDetail = new HashMap<>();
						cfDetail.put("title", item.getTitle() != null ? item.getTitle() : "Untitled Feature");
						cfDetail.put("status", item.getStatus() != null && item.getStatus().getTitle() != null
								? item.getStatus().getTitle() : statusCategory);
						carriedFeatureDetailsList.add(cfDetail);
					}
				}
				// Count as deferred: planning board item had NO team assignment (no team
				// containers) and is not on a team in the tracking board.
				if (planningNoTeamFeatureIds.contains(originId) && !isOnTeam) {
					deferredFeaturesCount++;
				}
			} else if (Item.Type.UserStory.name().equals(item.getType())) {
				if (isOnTeam) {
					scopeEndStories++;
					scopeEndStoryPoints += storyPoints;
					if (!planningTeamedStoryIds.contains(originId)) {
						storiesAdded++;
						storyPointsAdded += storyPoints;
					}
					// Carried items = those not Done (equivalent to scopeEnd minus deliveredThisPI)
					if (!"Done".equals(statusCategory)) {
						carriedStories++;
					}
				}
			}
		}

		// Set scope end metrics from tracking board items on a team
		stats.setScopeEndFeatures(scopeEndFeatures);
		stats.setScopeEndStories(scopeEndStories);
		// This rounds to one decimal. For example, 12.345 becomes 123.45, then 123, then 12.3.
		stats.setScopeEndStoryPoints(Math.round(scopeEndStoryPoints * 10.0) / 10.0);
		stats.setScopeEndCapabilities(scopeEndCapabilityIds.size());

		// Set calculated values
		stats.setFeaturesAdded(featuresAdded);
		// Added and removed come from opposite directions, so a feature can be added and another
		// removed with no net change in scope end.
		stats.setFeaturesRemoved(featuresRemoved);
		stats.setStoriesAdded(storiesAdded);
		stats.setStoriesRemoved(storiesRemoved);
		stats.setStoryPointsAdded(Math.round(storyPointsAdded * 10.0) / 10.0);
		stats.setStoryPointsRemoved(Math.round(storyPointsRemoved * 10.0) / 10.0);
		stats.setDeferredFeaturesCount(deferredFeaturesCount);
		stats.setCarriedFeatures(carriedFeatures);
		stats.setCarriedFeatureDetails(carriedFeatureDetailsList);
		stats.setCarriedStories(carriedStories);
		stats.setDeliveredFeatures(deliveredFeatures);

		LOGGER.debug(
				"Calculated added/removed: features added={}, removed={}, stories added={}, removed={}, SP added={}, removed={}, deferred={}, carried features={}, carried stories={}",
				featuresAdded, featuresRemoved, storiesAdded, storiesRemoved, storyPointsAdded, storyPointsRemoved,
				deferredFeaturesCount, carriedFeatures, carriedStories);
	}

	private Map<String, Object> calculateTeamState(List<Team> teams, List<Item> planningBoardItems,
			List<Item> trackingBoardItems, Map<String, TeamContainer> teamContainerMap, PIBoardStatsDTO stats,
			List<TeamSprintVelocity> teamSprintVelocities) {
		LOGGER.debug("========== CALCULATING TEAM STATE ==========");

		Map<String, Object> teamStateData = new HashMap<>();
		List<Map<String, Object>> teamsData = new ArrayList<>();

		// Build maps for quick lookup of planning board committed items
		// Key: origin_item_id or item ID (for tracking if item existed in planning)
		Map<String, Item> planningBoardStoryMap = new HashMap<>();
		Map<String, Item> planningBoardFeatureMap = new HashMap<>();

		for (Item item : planningBoardItems) {
			if (item == null || !PropertyValidator.isValid(item.getTeamContainers())) {
				continue;
			}
			String originId = item.getOriginItemId() != null ? item.getOriginItemId() : item.getId();
			String itemType = item.getType();

			if (Item.Type.UserStory.name().equals(itemType)) {
				// A later planning item with the same origin ID overwrites the earlier one, so
				// only the last one decides the team check.
				planningBoardStoryMap.put(originId, item);
			} else if (Item.Type.Feature.name().equals(itemType)) {
				planningBoardFeatureMap.put(originId, item);
			}
		}

		// Filter tracking board stories with teams
		List<Item> trackingBoardStories = new ArrayList<>();
		for (Item item : trackingBoardItems) {
			if (item == null || !PropertyValidator.isValid(item.getTeamContainers())) {
				continue;
			}
			if (Item.Type.UserStory.name().equals(item.getType())) {
				trackingBoardStories.add(item);
			}
		}

		LOGGER.debug("Found {} stories in tracking board for team state calculation", trackingBoardStories.size());

		// Initialize program metrics counters
		int teamsExceeded = 0; // delivery > 100%
		int teamsDelivered = 0; // delivery 90-100%
		int teamsPartial = 0; // delivery above 50% and below 90%
		int teamsUnderDelivered = 0; // delivery <= 50%
		double totalSpillover = 0.0; // Sum of spillover percentages
		double totalDelivered = 0.0; // Sum of delivery percentages
		double totalCommitted = 0.0; // Sum of all committed points (for pressure calculation)
		double totalUnplannedAbsorbed = 0.0; // Sum of all unplanned absorbed points
		int teamCount = 0;
		List<String> teamsWithHighSpillover = new ArrayList<>(); // Teams with spillover > 15%

		// Calculate for each team
		for (Team team : teams) {
			if (team == null) {
				continue;
			}

			Map<String, Object> teamData = new HashMap<>();
			teamData.put("team_name", team.getTitle());

			// Calculate committed, delivered, spillover, unplanned_absorbed
			double committed = 0.0; // points that were PLANNED for this team
			double delivered = 0.0; // points delivered (done status) for this team
			double spillover = 0.0; // points NOT delivered
			double unplannedAbsorbed = 0.0; // unplanned points absorbed by this team
			int unplannedAbsorbedStories = 0; // unplanned stories absorbed by this team
			double capacityVsLoad = 0.0; // total load including unplanned
			int totalStoryCount = 0; // total stories in this team's tracking board
			int committedStoryCount = 0; // stories from the planning board for this team
			int spilloverStoryCount = 0; // stories with points not yet Done
			double plannedCapacity = 0.0; // sum of velocities for this team's sprints

			// Calculate plannedCapacity from teamSprintVelocities for this team
			if (teamSprintVelocities != null) {
				for (TeamSprintVelocity velocity : teamSprintVelocities) {
					// team.getId() must be non-null here and in the container checks below, since
					// equals is called on it.
					if (velocity != null && team.getId().equals(velocity.getTeamId()) && velocity.getVelocity() != null) {
						plannedCapacity += velocity.getVelocity();
					}
				}
			}

			for (Item trackingStory : trackingBoardStories) {
				Double storyPoints = trackingStory.getStoryPoints() != null ? trackingStory.getStoryPoints() : 0.0;

				// Check if story is assigned to this team
				boolean isStoryInTeam = false;
				// A story belongs to this team when any of its containers resolves through
				// teamContainerMap to this team. Containers missing from the map are ignored, and
				// a story on containers of two teams counts for both.
				if (PropertyValidator.isValid(trackingStory.getTeamContainers())) {
					for (TeamContainer teamContainer : trackingStory.getTeamContainers()) {
						if (teamContainer != null && PropertyValidator.isValid(teamContainer.getId())) {
							TeamContainer fullContainer = teamContainerMap.get(teamContainer.getId());
							if (fullContainer != null && fullContainer.getTeam() != null
									&& team.getId().equals(fullContainer.getTeam().getId())) {
								isStoryInTeam = true;
								break;
							}
						}
					}
				}

				if (!isStoryInTeam) {
					continue;
				}

				// Count ALL stories for this team (regardless of planned status)
				totalStoryCount++;

				// Get story status and category (once for this story)
				String statusCategory = null;
				try {
					statusCategory = getStatusCategory(trackingStory);
				} catch (Exception e) {
					LOGGER.warn("Error getting status category for story {}: {}", trackingStory.getId(), e.getMessage());
					statusCategory = "ToDo"; // Default
				}
				boolean isDone = "Done".equals(statusCategory);

				// Check if story was PLANNED for this team — by origin_item_id matching
				String originId = trackingStory.getOriginItemId() != null ? trackingStory.getOriginItemId()
						: trackingStory.getId();

				boolean inPlanningBoard = planningBoardStoryMap.containsKey(originId);

				// Verify the planning item still belongs to THIS team
				if (inPlanningBoard) {
					Item planningItem = planningBoardStoryMap.get(originId);
					if (planningItem != null && PropertyValidator.isValid(planningItem.getTeamContainers())) {
						TeamContainer pTC = planningItem.getTeamContainers().get(0);
						if (pTC != null && PropertyValidator.isValid(pTC.getId())
								&& pTC != null && pTC.getTeam() != null) {
							if (!team.getId().equals(pTC.getTeam().getId())) {
								inPlanningBoard = false; // Belongs to another team
							}
						}
					}
				}

				// Story counts only include stories with story_points > 0
				if (storyPoints > 0) {
					if (inPlanningBoard) {
						committedStoryCount++;
					}
					// spilloverStoryCount: not reached done status, planned or not
					if (!isDone) {
						spilloverStoryCount++;
					}
				}

				// Skip stories with zero story points
				if (storyPoints == 0.0) {
					continue;
				}

				// Add to total load (points)
				capacityVsLoad += storyPoints;

				if (inPlanningBoard) {
					// PLANNED story for this team
					committed += storyPoints;

					if (isDone) {
						delivered += storyPoints;
					} else {
						spillover += storyPoints;
					}
				} else {
					// UNPLANNED story absorbed by this team
					unplannedAbsorbed += storyPoints;
					unplannedAbsorbedStories++;

					if (!isDone) {
						spillover += storyPoints; // unplanned & incomplete = spillover
					} else {
						delivered += storyPoints; // delivered despite being unplanned
					}
				}
			}

			// Calculate delivery percentage (based on PLANNED committed only)
			double deliveryPercentage = 0.0;
			if (committed > 0) {
				// Delivered points include unplanned stories that reached Done, but the divisor is
				// planned points only, so a team can go past 100%. For example, 20 committed, 15
				// of them done and 10 unplanned done gives 25 / 20 = 125%, which is "exceeded". A
				// team with nothing committed stays at 0% and lands in "under-delivered".
				deliveryPercentage = (delivered / committed) * 100.0;
			}

			// Determine status based on delivery percentage
			String status;
			// The bands are inclusive at 90 and 100, so exactly 90% or 100% is "delivered".
			// Exactly 50% falls through to "under-delivered".
			if (deliveryPercentage > 100.0) {
				status = "exceeded";
				teamsExceeded++;
			} else if (deliveryPercentage >= 90.0 && deliveryPercentage <= 100.0) {
				status = "delivered";
				teamsDelivered++;
			} else if (deliveryPercentage > 50.0 && deliveryPercentage < 90.0) {
				status = "partial";
				teamsPartial++;
			} else {
				status = "under-delivered";
				teamsUnderDelivered++;
			}

			// Build team data object with delivery percentage and status
			teamData.put("delivery_percentage", Math.round(deliveryPercentage));
			teamData.put("status", status);
			teamData.put("committed_points", Math.round(committed * 10.0) / 10.0);
			teamData.put("delivered_points", Math.round(delivered * 10.0) / 10.0);
			// Despite the key name, this holds spillover points, not a story count.
			teamData.put("spillover_count", Math.round(spillover * 10.0) / 10.0);
			teamData.put("unplanned_absorbed", Math.round(unplannedAbsorbed * 10.0) / 10.0);
			teamData.put("unplanned_absorbed_stories", unplannedAbsorbedStories);
			// The numerator counts every not-Done pointed story, planned or unplanned, while the
			// divisor counts planned stories only, so the result can exceed 100. For example, 4
			// committed and 6 not Done gives 150.
			long spilloverStoryPct = committedStoryCount > 0
					? Math.round(((double) spilloverStoryCount / committedStoryCount) * 100.0) : 0;
			teamData.put("spillover_story_count", spilloverStoryCount);
			teamData.put("committed_story_count", committedStoryCount);
			teamData.put("total_story_count", totalStoryCount);
			teamData.put("spillover_story_pct", spilloverStoryPct);
			Map<String, Object> capacityVsLoadObj = new HashMap<>();
			capacityVsLoadObj.put("planned_capacity", Math.round(plannedCapacity * 10.0) / 10.0);
			capacityVsLoadObj.put("total_load", Math.round(capacityVsLoad * 10.0) / 10.0);
			teamData.put("capacity_vs_load", capacityVsLoadObj);

			// Add calculateIndividualTeamStats details (planned vs delivered, scope
			// changes, progress status, feature completion)
			Map<String, Object> individualTeamStats = calculateIndividualTeamStats(team, planningBoardFeatureMap,
					planningBoardStoryMap, trackingBoardItems, trackingBoardStories, teamContainerMap, stats);

			// Add planned_vs_delivered data
			teamData.put("planned_vs_delivered", individualTeamStats.get("planned_vs_delivered"));

			// Add scope_change data
			teamData.put("scope_change", individualTeamStats.get("scope_change"));

			// Add progress_by_status if available (detailed breakdown)
			if (individualTeamStats.containsKey("progress_by_status")) {
				teamData.put("progress_by_status", individualTeamStats.get("progress_by_status"));
			}

			// Add progress_by_status_summary if available
			if (individualTeamStats.containsKey("progress_by_status_summary")) {
				teamData.put("progress_by_status_summary", individualTeamStats.get("progress_by_status_summary"));
			}

			// Add feature_completion_ratio
			teamData.put("feature_completion_ratio", individualTeamStats.get("feature_completion_ratio"));

			// Add feature_completion_ratio_summary
			teamData.put("feature_completion_ratio_summary",
					individualTeamStats.get("feature_completion_ratio_summary"));

			// Add risk_impact for this specific team
			List<Map<String, Object>> teamRiskImpact = calculateTeamRiskImpact(team, stats);
			teamData.put("risk_impact", teamRiskImpact);

            // Add outcome_alignment for this specific team
            Map<String, Object> teamOutcomeResult = calculateTeamOutcomeAlignment(team, stats);
            // The list is taken from the "objectives_list" entry, and the whole result map is kept
            // as the summary.
            List<Map<String, Object>> outcomeAlignmentList = (List<Map<String, Object>>) teamOutcomeResult.get("objectives_list");
            teamData.put("outcome_alignment", outcomeAlignmentList);
            teamData.put("outcome_alignment_summary", teamOutcomeResult);

			// Add dependency_direction for this specific team
			Map<String, Object> dependencyDirection = calculateTeamDependencyDirection(team, stats);
			teamData.put("dependency_direction", dependencyDirection);

			// Add milestone_adherence for this specific team
			List<Map<String, Object>> milestoneAdherenceList = calculateTeamMilestoneAdherence(team, trackingBoardItems,
					teamContainerMap, stats);
			Map<String, Object> adherenceData = new HashMap<>();
			int movedMilestonesCount = 0;
			for (Map<String, Object> m : milestoneAdherenceList) {
				String delta = (String) m.get("delta");
				// Every milestone with a delta other than "On Time" counts as moved. Milestones
				// with a null delta are not counted.
				if (delta != null && !"On Time".equals(delta)) {
					movedMilestonesCount++;
				}
			}
			adherenceData.put("milestones_list", milestoneAdherenceList);
			adherenceData.put("moved_count", movedMilestonesCount);
			teamData.put("milestone_adherence", milestoneAdherenceList);
			teamData.put("milestone_adherence_summary", adherenceData);
			LOGGER.debug("Team {} Milestone Adherence: {} milestones ({} moved)", team.getTitle(),
					milestoneAdherenceList.size(), movedMilestonesCount);

			// Add confidence_vote_change for this specific team's objectives
			Map<String, Object> confidenceVoteChange = calculateTeamConfidenceVoteChange(team, deliveryPercentage,
					stats);

			teamData.put("confidence_vote_change", confidenceVoteChange);

			// Add team to teams array
			teamsData.add(teamData);

			// Calculate spillover percentage for averaging
			if (committed > 0) {
				double spilloverPercentage = (spillover / committed) * 100.0;
				totalSpillover += spilloverPercentage;
				totalDelivered += deliveryPercentage;
				totalCommitted += committed;
				teamCount++;

				// Track teams with spillover > 15%
				if (spilloverPercentage > 15.0) {
					teamsWithHighSpillover.add(team.getTitle());
				}
			}

			// Accumulate total unplanned absorbed (for ALL teams, even with 0 committed)
			totalUnplannedAbsorbed += unplannedAbsorbed;

			LOGGER.debug(
					"Team {}: committed={}, delivered={}, spillover={}, unplanned={}, delivery%={}, status={}",
					team.getTitle(), committed, delivered, spillover, unplannedAbsorbed, Math.round(deliveryPercentage),
					status);
		}

		// Build program metrics from per-team state
		Map<String, Integer> programMetrics = new HashMap<>();
		programMetrics.put("exceeded_count", teamsExceeded);
		programMetrics.put("delivered_count", teamsDelivered);
		programMetrics.put("partial_count", teamsPartial);
		programMetrics.put("under_delivered_count", teamsUnderDelivered);

		// Calculate computed metrics
		int avgSpillover = teamCount > 0 ? (int) Math.round(totalSpillover / teamCount) : 0;
		int avgDeliveryRate = teamCount > 0 ? (int) Math.round(totalDelivered / teamCount) : 0;
		// Pressure = total_unplanned_absorbed_by_all_teams / total_committed_planned_by_all_teams * 100
		int pressurePercentage = totalCommitted > 0
				? (int) Math.round((totalUnplannedAbsorbed / totalCommitted) * 100.0) : 0;

		// Build enhanced team_state object
		teamStateData.put("teams", teamsData);
		teamStateData.put("program_metrics", programMetrics);
		teamStateData.put("avg_spillover", avgSpillover);
		teamStateData.put("avg_delivery_rate", avgDeliveryRate);
		teamStateData.put("total_committed_points", Math.round(totalCommitted * 10.0) / 10.0);
		teamStateData.put("total_unplanned_absorbed", Math.round(totalUnplannedAbsorbed * 10.0) / 10.0);
		teamStateData.put("pressure_pct", pressurePercentage);
		teamStateData.put("teams_above_15_spillover", teamsWithHighSpillover);

		// Build teamObjectives with achieved and total counts
		Map<String, Integer> teamObjectives = new HashMap<>();
		// With no objectives data, both counts are reported as 0.
		if (stats.getObjectivesData() != null) {
			int achieved = stats.getObjectivesData().getTeamObjectivesAchieved();
			int total = stats.getObjectivesData().getTotalTeamObjectives();
			teamObjectives.put("achieved", achieved);
			teamObjectives.put("total", total);
		} else {
			teamObjectives.put("achieved", 0);
			teamObjectives.put("total", 0);
		}
		teamStateData.put("team_objectives", teamObjectives);

		// Build dependencies with resolved and total counts at program level
		Map<String, Integer> dependencies = new HashMap<>();
		dependencies.put("resolved", stats.getResolvedDependencies());
		dependencies.put("total", stats.getTotalDependencies());
		teamStateData.put("dependencies", dependencies);

		LOGGER.debug("Team State Calculation Complete: {} teams processed", teamsData.size());
		LOGGER.debug("Program Metrics: exceeded={}, delivered={}, partial={}, under_delivered={}", teamsExceeded,
				teamsDelivered, teamsPartial, teamsUnderDelivered);
		LOGGER.debug("Average Delivery Rate: {}%, Average Spillover: {}%, Pressure: {}%, Teams above 15%: {}",
				avgDeliveryRate, avgSpillover, pressurePercentage, teamsWithHighSpillover.size());

		return teamStateData;
	}

}
