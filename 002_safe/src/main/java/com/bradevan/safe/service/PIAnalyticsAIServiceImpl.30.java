package com.bradevan.safe.service;
import com.bradevan.safe.dto.CompletionPredictionDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamStatsDTO;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Derives board-level and per-team analytics from items and TeamSprintVelocity rows. The helpers
 * catch their own exceptions and fall back to default values.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    // ==================== HELPER METHODS ====================

    /**
     * Calculate completion prediction.
     */
    private CompletionPredictionDTO calculateCompletionPredictionDTO(SessionBoard sessionBoard, List<Item> items,
            double projectedVelocityPerSprint, double historicalAverage) throws Exception {
        CompletionPredictionDTO prediction = new CompletionPredictionDTO();

        try {

            // Calculate remaining work (features not Done)
            double remainingWorkPoints = 0;

            for (Item item : items) {
                if (item == null) {
                    continue;
                }
                if (!isFeature(item)) {
                    continue;
                }

                String statusCategory = getStatusCategory(item);
                // The status is compared case-sensitively with "Done". Anything else, including
                // null, counts as remaining work, and missing story points count as 0.
                if (!"Done".equals(statusCategory)) {
                    double sp = item.getStoryPoints() != null ? item.getStoryPoints() : 0;
                    remainingWorkPoints += sp;
                }
            }
            // Rounds to one decimal, so 12.34 becomes 12.3.
            prediction.setRemainingWorkPoints(Math.round(remainingWorkPoints * 10.0) / 10.0);
            prediction.setProjectedVelocityPerSprint(Math.round(projectedVelocityPerSprint * 10.0) / 10.0);

            // Calculate estimated sprints remaining
            int estimatedSprints = 0;
            if (projectedVelocityPerSprint > 0) {
                // Rounds up because a partial sprint still takes a whole sprint. Example: 45
                // points remaining at 20 per sprint gives 2.25, so 3. Without a positive velocity
                // it stays 0.
                estimatedSprints = (int) Math.ceil(remainingWorkPoints / projectedVelocityPerSprint);
            }
            prediction.setEstimatedSprintsRemaining(estimatedSprints);

            // Calculate estimated completion date
            List<Container> sprints = sessionBoard.getContainers();
            if (sprints != null && !sprints.isEmpty()) {
                // Find current sprint (based on start/end date)
                Date now = new Date();
                Container currentSprint = null;
                int currentSprintIndex = -1;

                // Sort sprints by sequence (sprints without a sequence go last)
                sprints.sort((s1, s2) -> {
                    // Sorts the list returned by getContainers in place. Sprints without a
                    // sequence compare as Double.MAX_VALUE and go last. The index-based lookups
                    // below rely on this order.
                    Double seq1 = s1.getSequence() != null ? s1.getSequence() : Double.MAX_VALUE;
                    Double seq2 = s2.getSequence() != null ? s2.getSequence() : Double.MAX_VALUE;
                    return seq1.compareTo(seq2);
                });

                // Find current sprint (the one that includes today's date)
                for (int i = 0; i < sprints.size(); i++) {
                    Container sprint = sprints.get(i);
                    // Both bounds are exclusive, so a sprint is current only strictly between its
                    // start and end. Sprints missing either date are skipped.
                    if (sprint.getStartDate() != null &&
                            sprint.getEndDate() != null &&
                            now.after(sprint.getStartDate()) &&
                            now.before(sprint.getEndDate())) {
                        currentSprint = sprint;
                        currentSprintIndex = i;
                        break;
                    }
                }

                // If no current sprint found, use first sprint in future
                if (currentSprint == null) {
                    // Falls back to the first sprint in sequence order whose start lies after now.
                    // This need not be the one with the earliest start date.
                    for (int i = 0; i < sprints.size(); i++) {
                        Container sprint = sprints.get(i);
                        if (sprint.getStartDate() != null && sprint.getStartDate().after(now)) {
                            currentSprint = sprint;
                            currentSprintIndex = i;
                            break;
                        }
                    }
                }

                // Calculate completion date based on estimated sprints remaining
                if (currentSprint != null && currentSprintIndex >= 0) {
                    // Estimate completion based on how many sprints to the end of the target sprint
                    // that will complete the remaining work
                    int targetSprintIndex = currentSprintIndex + estimatedSprints;

                    // The target counts forward from the current sprint in sequence order.
                    // Example: current index 2 with 3 sprints remaining gives index 5. With 0
                    // sprints remaining it points at the current sprint itself.
                    if (targetSprintIndex < sprints.size()) {
                        Container targetSprint = sprints.get(targetSprintIndex);
                        // Use the end date of the target sprint (when work should be complete)
                        if (targetSprint.getEndDate() != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            prediction.setEstimatedCompletionDate(sdf.format(targetSprint.getEndDate()));
                        }
                    } else if (!sprints.isEmpty()) {
                        // If target sprint is beyond available sprints, estimate based on last sprint + duration per sprint
                        Container lastSprint = sprints.get(sprints.size() - 1);
                        if (lastSprint.getEndDate() != null) {
                            // Sprints past the end of the board are assumed to last two weeks
                            // each. Example: with 6 sprints (last index 5) and target index 7, the
                            // date is (7 - 6 + 1) * 2 = 4 weeks after the last sprint's end date.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastSprint.getEndDate());
                            // Add two weeks for each sprint beyond what's available
                            cal.add(Calendar.WEEK_OF_YEAR, (targetSprintIndex - sprints.size() + 1) * 2);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            prediction.setEstimatedCompletionDate(sdf.format(cal.getTime()));
                        }
                    }
                }
            }

            // Calculate confidence based on historical data and velocity consistency
            double confidence = 0.5; // Base confidence
            // Every branch assigns confidence. Results are 0.9 or 0.8 with history, 0.6 with only
            // a positive projection, and 0.3 otherwise.
            if (historicalAverage > 0) {
                // Higher confidence if we have historical data
                confidence = 0.8;
                // Adjust based on variance (simplified - if velocity is close to average, higher confidence)
                if (Math.abs(projectedVelocityPerSprint - historicalAverage) / Math.max(historicalAverage, 1.0) < 0.2) {
                    // The relative gap between projected and historical velocity is compared with
                    // 20%. Math.max keeps the divisor at least 1 when the average is below 1.
                    // Example: average 20 with projected 23 gives 0.15, so 0.9. Projected 25 gives
                    // 0.25, so it stays 0.8.
                    confidence = 0.9;
                }
            } else if (projectedVelocityPerSprint > 0) {
                confidence = 0.6;
            } else {
                confidence = 0.3;
            }
            prediction.setConfidence(Math.round(confidence * 100.0) / 100.0);

            // Set confidence level
            String confidenceLevel;
            // 0.9 and 0.8 map to High, 0.6 to Medium, and 0.3 to Low.
            if (confidence >= 0.8) {
                confidenceLevel = "High";
            } else if (confidence >= 0.6) {
                confidenceLevel = "Medium";
            } else {
                confidenceLevel = "Low";
            }
            prediction.setConfidenceLevel(confidenceLevel);

        } catch (Exception e) {
            // On failure the numeric fields and level are reset, but an estimated completion date
            // already set is left in place.
            LOGGER.error("Error calculating completion prediction: {}", StringUtils.getTraceString(e));
            // Set default values
            prediction.setRemainingWorkPoints(0.0);
            prediction.setProjectedVelocityPerSprint(0.0);
            prediction.setEstimatedSprintsRemaining(0);
            prediction.setConfidence(0.0);
            prediction.setConfidenceLevel("Low");
        }

        return prediction;
    }

    /**
     * Build map of feature ID -> list of child user stories.
     * Note: Stories are direct children of features (feature.id = story.parent.id).
     * Stories with missing parents are skipped.
     */
    private Map<String, List<Item>> buildFeatureToStoriesMap(List<Item> items) throws Exception {

        Set<String> featureIds = new HashSet<>();
        Map<String, List<Item>> featureToStoriesMap = new HashMap<>();
        List<Item> storiesToProcess = new ArrayList<>();

        // First pass: identify all features
        for (Item item : items) {
            if (item == null) {
                continue;
            }
            if (isFeature(item) && PropertyValidator.isValid(item.getId())) {
                featureIds.add(item.getId());
            }
            // Collect stories: they should have feature.id as their parent.id
            if (Item.Type.UserStory.name().equalsIgnoreCase(item.getType())) {
                // Stories with no parent or an invalid parent ID are never mapped. A parentless
                // story is itself counted as a feature by isFeature.
                if (item.getParent() != null) {
                    String parentId = item.getParent().getId();
                    if (PropertyValidator.isValid(parentId)) {
                        // A story seen before its feature cannot be matched yet, because
                        // featureIds only holds the features met so far. It is deferred to the
                        // second pass instead of dropped.
                        if (featureIds.contains(parentId)) {
                            featureToStoriesMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(item);
                        } else {
                            storiesToProcess.add(item);
                        }
                    }
                }
            }
        }

        // Second pass: process stories that might be parented to features we found later
        for (Item story : storiesToProcess) {
            // By now featureIds holds every feature, so deferred stories whose parent is a feature
            // are attached here. Those whose parent is not a feature stay out of the map. In each
            // list, stories met after their feature come first, then deferred ones.
            if (story == null) {
                continue;
            }
            if (story.getParent() != null) {
                String parentId = story.getParent().getId();
                if (PropertyValidator.isValid(parentId) && featureIds.contains(parentId)) {
                    featureToStoriesMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(story);
                }
            }
        }
        return featureToStoriesMap;
    }

    /**
     * Check if item is a feature.
     */
    private boolean isFeature(Item item) {
        // Any item without a parent counts as a feature whatever its type, so a parentless user
        // story is treated as a feature here and in every caller.
        return "feature".equalsIgnoreCase(item.getType()) || item.getParent() == null;
    }

    /**
     * Get total story points (feature + child stories).
     * Stories are direct children of features (feature.id = story.parent.id).
     */
    private double getFeatureTotalStoryPoints(Item feature, Map<String, List<Item>> featureToStoriesMap) {
        // Missing points count as 0 for the feature, and null stories or null points are skipped.
        // Example: a feature of 5 with stories of 3, 8 and null gives 16.
        double sp = feature.getStoryPoints() != null ? feature.getStoryPoints() : 0;
        List<Item> childStories = featureToStoriesMap.get(feature.getId());
        if (PropertyValidator.isValid(childStories)) {
            for (Item story : childStories) {
                if (story != null && story.getStoryPoints() != null) {
                    sp += story.getStoryPoints();
                }
            }
        }
        return sp;
    }

    /**
     * Calculate capacity utilization metrics.
     *
     * ✅ Capacity: Sum of TeamSprintVelocity.velocity (avgVelocity) for all team/sprint combinations
     * ✅ Commit: Sum of TeamSprintVelocity.commitedLoad for all team/sprint combinations
     * ✅ Load: Sum of feature total story points (including child stories) for each of the feature's `teamContainers`
     * ✅ Utilization: (Load / Capacity) × 100
     */
    private void calculateCapacityUtilization(PIBoardStatsDTO stats, SessionBoard sessionBoard,
            List<Item> items, List<Team> teams,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, List<Item>> featureToStoriesMap) {
        try {

            // Step 1: Get team capacity and commit from TeamSprintVelocity
            // Query TeamSprintVelocity entities for this session board
            List<TeamSprintVelocity> teamVelocities = teamSprintVelocityRepository
                    .findBySessionBoardId(sessionBoard.getId());

            // Sum all velocity values (capacity) across all team/sprint combinations
            double totalCapacity = 0.0;
            double totalLoad = 0.0;
            double totalCommittedLoad = 0.0;

            // Build map for quick lookup: "teamId_sprintId" -> capacity value
            Map<String, Double> teamSprintCapacityMap = new HashMap<>();

            for (TeamSprintVelocity tsv : teamVelocities) {
                if (tsv.getTeamId() != null && tsv.getSprintId() != null && tsv.getVelocity() != null) {
                    String teamSprintKey = tsv.getTeamId() + "_" + tsv.getSprintId();
                    // put keeps only the last velocity for a repeated team/sprint pair. Committed
                    // load below sums every row, including rows with no team, sprint or velocity.
                    teamSprintCapacityMap.put(teamSprintKey, tsv.getVelocity());
                }
                if (tsv.getCommitedLoad() != null) {
                    totalCommittedLoad += tsv.getCommitedLoad();
                }
            }

            // Step 2: Calculate load from features' total story points
            // Build map for quick lookup: "teamId_sprintId" -> total load value
            Map<String, Double> teamLoadMap = new HashMap<>();

            // Aggregate load by team/sprint combination using feature's total story points
            for (Item item : items) {
                if (item == null) {
                    continue;
                }
                if (!isFeature(item)) {
                    continue;
                }
                if (!PropertyValidator.isValid(item.getTeamContainers())) {
                    continue;
                }

                // Get feature's total story points (including stories)
                double sp = getFeatureTotalStoryPoints(item, featureToStoriesMap);

                for (TeamContainer tc : item.getTeamContainers()) {
                    if (tc == null) {
                        continue;
                    }

                    String teamContainerId = tc.getId();
                    if (!PropertyValidator.isValid(teamContainerId)) {
                        continue;
                    }

                    // Get full TeamContainer from map (item's teamContainers may be partial)
                    TeamContainer fullTeamContainer = teamContainerMap.get(teamContainerId);
                    // The item's team containers serve only for their IDs. Team and sprint come
                    // from the map entry. Entries not found there, or lacking a team or container,
                    // add no load.
                    if (fullTeamContainer == null) {
                        continue;
                    }

                    if (fullTeamContainer.getTeam() == null || fullTeamContainer.getContainer() == null) {
                        continue;
                    }

                    // Accumulate feature story points by team/sprint
                    String teamId = fullTeamContainer.getTeam().getId();
                    String sprintId = fullTeamContainer.getContainer().getId();
                    String teamSprintKey = teamId + "_" + sprintId;
                    // A feature adds its full total to every team/sprint pair it is assigned to.
                    // Example: a feature of 16 SP on two pairs adds 32 to the load.
                    teamLoadMap.merge(teamSprintKey, sp, Double::sum);
                }
            }

            // Step 3: Calculate totals
            // Total capacity = sum of all capacity values from TeamSprintVelocity
            for (Double capacity : teamSprintCapacityMap.values()) {
                totalCapacity += capacity;
            }

            // Total load = sum of all load values aggregated from feature TeamContainers
            for (Double load : teamLoadMap.values()) {
                totalLoad += load;
            }

            // Step 4: Calculate utilization percentage
            double capacityUtilization = 0.0;
            // Zero capacity yields 0% instead of dividing by zero. Utilization is not capped, so
            // overloads exceed 100. Example: a load of 90 over a capacity of 120 gives 75.0.
            if (totalCapacity > 0) {
                capacityUtilization = (totalLoad / totalCapacity) * 100.0;
            }

            // Set values in stats DTO (round to 1 decimal place)
            stats.setTotalCapacity(Math.round(totalCapacity * 10.0) / 10.0);
            stats.setTotalLoad(Math.round(totalLoad * 10.0) / 10.0);
            stats.setTotalCommittedLoad(Math.round(totalCommittedLoad * 10.0) / 10.0);
            stats.setCapacityUtilization(Math.round(capacityUtilization * 10.0) / 10.0);

            LOGGER.debug("Calculated capacity utilization: capacity={}, load={}, utilization={}%", 
                    totalCapacity, totalLoad, capacityUtilization);

        } catch (Exception e) {
            LOGGER.error("Error calculating capacity utilization: {}", StringUtils.getTraceString(e));
            // Set defaults on error
            stats.setTotalCapacity(0.0);
            stats.setTotalLoad(0.0);
            stats.setTotalCommittedLoad(0.0);
            stats.setCapacityUtilization(0.0);
        }
    }

    /**
     * Populate team statistics in TeamStatsDTO list.
     *
     * Populates:
     * - capacity: from TeamSprintVelocity.velocity
     * - load: feature total SP and standalone story SP assigned to the team
     * - features, featuresDone: from items with matching TeamContainers
     * - stories, storiesDone: from items with matching TeamContainers
     * - storyPoints, storyPointsDone: from feature and standalone story SP
     * - completionPercentage: (storyPointsDone / storyPoints) × 100
     *
     * Stories are direct children of features (feature.id = story.parent.id).
     */
    private void populateTeamStatsDTO(PIBoardStatsDTO stats, SessionBoard sessionBoard,
            List<Item> items, List<Team> teams,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, List<Item>> featureToStoriesMap) {
        try {
            // Only team entries already present in the list are filled. Teams without an entry are
            // skipped in every loop below.
            if (stats.getTeamStats() == null || stats.getTeamStats().isEmpty()) {
                LOGGER.warn("TeamStatsDTO list is empty, cannot populate team statistics");
                return;
            }

            // Step 1: Build capacity map from TeamSprintVelocity
            List<TeamSprintVelocity> teamVelocities = teamSprintVelocityRepository
                    .findBySessionBoardId(sessionBoard.getId());

            // Map: team ID -> total capacity (sum of all sprint velocities for that team)
            Map<String, Double> teamCapacityMap = new HashMap<>();
            for (TeamSprintVelocity tsv : teamVelocities) {
                if (tsv.getTeamId() != null && tsv.getVelocity() != null) {
                    // Unlike the board capacity total, this sums every row for the team, with no
                    // de-duplication by sprint and no sprint ID required.
                    teamCapacityMap.merge(tsv.getTeamId(), tsv.getVelocity(), Double::sum);
                }
            }

            // Step 2: Collect feature IDs and index the team stats by team ID
            Set<String> featureIds = new HashSet<>();
            for (Item item : items) {
                if (item != null && isFeature(item) && PropertyValidator.isValid(item.getId())) {
                    featureIds.add(item.getId());
                }
            }
            // Map: team ID -> TeamStatsDTO reference
            Map<String, TeamStatsDTO> teamStatsMap = new HashMap<>();
            // If a team ID repeats in the list, only the last entry is kept here, so earlier
            // duplicates receive no item counts.
            for (TeamStatsDTO teamStat : stats.getTeamStats()) {
                if (teamStat != null && PropertyValidator.isValid(teamStat.getTeamId())) {
                    teamStatsMap.put(teamStat.getTeamId(), teamStat);
                }
            }

            // Step 3: Aggregate statistics from items
            for (Item item : items) {
                if (item == null) {
                    continue;
                }
                // Features and stories are only analyzed
                if (isFeature(item)) {
                    if (!PropertyValidator.isValid(item.getTeamContainers())) {
                        continue;
                    }

                    // Get feature's total story points (including child stories)
                    double featureSp = getFeatureTotalStoryPoints(item, featureToStoriesMap);

                    // Get child stories for this feature
                    List<Item> childStories = featureToStoriesMap.get(item.getId());

                    // Calculate status for feature
                    String statusCategory = getStatusCategory(item);
                    boolean isDone = "Done".equals(statusCategory);

                    // Calculate story stats
                    int childStoryCount = 0;
                    int childStoriesDone = 0;
                    double childStoriesSpDone = 0.0;

                    if (PropertyValidator.isValid(childStories)) {
                        childStoryCount = childStories.size();
                        // If the feature is "Done", count all its stories as done
                        if (isDone) {
                            // Feature is Done, so all child stories should be counted as done
                            childStoriesDone = childStoryCount;
                            // Story points done = feature SP - feature's own SP (if feature had SP)
                            double featureOwnSp = item.getStoryPoints() != null ? item.getStoryPoints() : 0.0;
                            // This equals the sum of the child stories' points. Example: a feature
                            // of 5 SP with stories of 3 and 8 SP gives 16 - 5 = 11.
                            childStoriesSpDone = featureSp - featureOwnSp; // Stories' SP
                        } else {
                            // Feature is not Done, check each story's status
                            for (Item story : childStories) {
                                if (story != null) {
                                    String storyStatusCategory = getStatusCategory(story);
                                    if ("Done".equals(storyStatusCategory)) {
                                        childStoriesDone++;
                                        if (story.getStoryPoints() != null) {
                                            childStoriesSpDone += story.getStoryPoints();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Process each team container assigned to this feature
                    HashMap<String, Boolean> itemTeams = new HashMap<>();
                    for (TeamContainer tc : item.getTeamContainers()) {
                        if (tc == null) {
                            continue;
                        }

                        String teamContainerId = tc.getId();
                        if (!PropertyValidator.isValid(teamContainerId)) {
                            continue;
                        }

                        // Get full TeamContainer from map
                        TeamContainer fullTeamContainer = teamContainerMap.get(teamContainerId);
                        if (fullTeamContainer == null) {
                            continue;
                        }
                        if (fullTeamContainer.getTeam() == null) {
                            continue;
                        }
                        String teamId = fullTeamContainer.getTeam().getId();
                        // Tracks teams already credited for this feature, so a feature planned in
                        // several sprints of the same team counts once for that team. Capacity
                        // utilization, by contrast, adds the feature's points for every
                        // team/sprint pair.
                        if (itemTeams.get(teamId) != null) {
                            // Team already counted for this item/feature
                            continue;
                        }
                        itemTeams.put(teamId, true);
                        // Get team stats DTO
                        TeamStatsDTO teamStat = teamStatsMap.get(teamId);
                        if (teamStat == null) {
                            continue;
                        }

                        // Accumulate feature counts (same for all teams assigned to this feature)
                        teamStat.setFeatures(teamStat.getFeatures() + 1);
                        // Counts and points are added to the values already on the DTO rather than
                        // reset, so totals are per board only when the DTO starts from zero.
                        if (isDone) {
                            teamStat.setFeaturesDone(teamStat.getFeaturesDone() + 1);
                        }

                        // Add stories
                        teamStat.setStories(teamStat.getStories() + childStoryCount);
                        teamStat.setStoriesDone(teamStat.getStoriesDone() + childStoriesDone);

                        // Accumulate story points by feature
                        teamStat.setStoryPoints(teamStat.getStoryPoints() + featureSp);

                        // Accumulate story points done by feature
                        // If feature is Done, all SP (including stories) should be counted as done
                        // Otherwise, only the DONE stories' SP is counted
                        if (isDone) {
                            // A Done feature credits its whole total as done, child stories
                            // included.
                            teamStat.setStoryPointsDone(teamStat.getStoryPointsDone() + featureSp);
                        } else {
                            // Feature is not Done, but add SP from DONE stories
                            teamStat.setStoryPointsDone(teamStat.getStoryPointsDone() + childStoriesSpDone);
                        }
                        // Accumulate load (feature story points assigned to this team/sprint)
                        teamStat.setLoad(teamStat.getLoad() + featureSp);
                    }
                }

                // Process stories that are not children of features (standalone stories)
                // Only process stories that either have no parent or whose parent is not a feature
                if (Item.Type.UserStory.name().equalsIgnoreCase(item.getType())) {
                    // Check if this story is a child of a feature (already processed above)
                    boolean isChildOfFeature = false;
                    // A parentless story also passes isFeature, so it has already gone through the
                    // feature branch above and is counted again here. A story whose parent is not
                    // a feature is treated as standalone.
                    if (item.getParent() != null && featureIds.contains(item.getParent().getId())) {
                        isChildOfFeature = true;
                    }

                    // Only process if not a child of a feature
                    if (!isChildOfFeature && PropertyValidator.isValid(item.getTeamContainers())) {
                        double storySp = item.getStoryPoints() != null ? item.getStoryPoints() : 0.0;
                        String statusCategory = getStatusCategory(item);
                        boolean isDone = "Done".equals(statusCategory);

                        // Process each team container assigned to this story
                        for (TeamContainer tc : item.getTeamContainers()) {
                            if (tc == null) {
                                continue;
                            }

                            String teamContainerId = tc.getId();
                            if (!PropertyValidator.isValid(teamContainerId)) {
                                continue;
                            }

                            // Get full TeamContainer from map
                            TeamContainer fullTeamContainer = teamContainerMap.get(teamContainerId);
                            if (fullTeamContainer == null) {
                                continue;
                            }
                            if (fullTeamContainer.getTeam() == null) {
                                continue;
                            }
                            // Standalone stories have no per-team check like itemTeams above. Each
                            // of the story's containers that resolves to a listed team adds the
                            // story again.
                            String teamId = fullTeamContainer.getTeam().getId();
                            // Get team stats DTO
                            TeamStatsDTO teamStat = teamStatsMap.get(teamId);
                            if (teamStat == null) {
                                continue;
                            }
                            // Add story to team stats (standalone story)
                            teamStat.setStories(teamStat.getStories() + 1);
                            if (isDone) {
                                teamStat.setStoriesDone(teamStat.getStoriesDone() + 1);
                            }

                            // Accumulate story points by story
                            teamStat.setStoryPoints(teamStat.getStoryPoints() + storySp);

                            // Accumulate story points done by story
                            if (isDone) {
                                teamStat.setStoryPointsDone(teamStat.getStoryPointsDone() + storySp);
                            }
                            // Accumulate load (story points assigned to this team/sprint)
                            teamStat.setLoad(teamStat.getLoad() + storySp);
                        }
                    }
                }
            }

            // Step 4: Set capacity, round values and calculate percentages for each team
            for (TeamStatsDTO teamStat : stats.getTeamStats()) {
                if (teamStat == null) {
                    continue;
                }

                String teamId = teamStat.getTeamId();

                // Set capacity from TeamSprintVelocity
                double capacity = teamCapacityMap.getOrDefault(teamId, 0.0);
                teamStat.setCapacity(Math.round(capacity * 10.0) / 10.0);

                // Round load, story points, and story points done
                teamStat.setLoad(Math.round(teamStat.getLoad() * 10.0) / 10.0);
                teamStat.setStoryPoints(Math.round(teamStat.getStoryPoints() * 10.0) / 10.0);
                teamStat.setStoryPointsDone(Math.round(teamStat.getStoryPointsDone() * 10.0) / 10.0);

                // Calculate completion percentage: (storyPointsDone / storyPoints) × 100
                double completionPercentage = 0.0;
                // Values are rounded before the percentage, so it uses the rounded figures.
                // Example: 7.0 done of 16.0 gives 43.75, stored as 43.8.
                if (teamStat.getStoryPoints() > 0) {
                    completionPercentage = (teamStat.getStoryPointsDone() / teamStat.getStoryPoints()) * 100.0;
                }
                teamStat.setCompletionPercentage(Math.round(completionPercentage * 10.0) / 10.0);
            }

            LOGGER.debug("Populated team stats for {} teams", stats.getTeamStats().size());

        } catch (Exception e) {
            // No defaults are written on failure, so teams updated before the error keep their
            // partial totals.
            LOGGER.error("Error populating team stats: {}", StringUtils.getTraceString(e));
        }
    }
}
