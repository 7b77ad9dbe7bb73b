package com.bradevan.safe.service;

import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.ObjectiveDataDTO;
import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Builds per-team PI analytics as maps with snake_case string keys that hold counts, labels and
 * nested lists.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);
    
    

    /**
     * Calculates a team's planned vs delivered counts, scope change, feature completion ratio
     * and progress by status.
     * 
     * Stories are matched between planning and tracking by originItemId, falling back to the item id.
     * Tracking stories not planned for this team count as added mid-PI; planned stories of this team
     * that are missing from tracking count as descoped.
     */
    private Map<String, Object> calculateIndividualTeamStats(
    	    Team team,
    	    Map<String, Item> planningFeaturesMap,
    	    Map<String, Item> planningStoriesMap,
    	    List<Item> trackingItems,
    	    List<Item> trackingStories,
    	    Map<String, TeamContainer> teamContainerMap,
    	    PIBoardStatsDTO stats
    	) {

    	    Map<String, Object> result = new HashMap<>();

    	    /* ========== PLANNED VS DELIVERED - PLANNING SIDE ========== */

    	    int plannedFeatures = 0;
    	    // Planning features are counted by team membership alone, with no type or status
    	    // check.
    	    for (Item feature : planningFeaturesMap.values()) {
    	        if (belongsToTeam(feature, team))
    	            plannedFeatures++;
    	    }

    	    /* ========== PLANNED VS DELIVERED - DELIVERED FEATURES ========== */

    	    int deliveredFeatures = 0;
    	    List<Item> teamFeatures = new ArrayList<>();

    	    for (Item f : trackingItems) {
    	        if (f != null
    	                && Item.Type.Feature.name().equals(f.getType())
    	                && belongsToTeam(f, team)) {

    	            teamFeatures.add(f);

    	            String category = null;
    	            try {
    	                category = getStatusCategory(f);
    	            } catch (Exception e) {
    	                LOGGER.warn("Error getting status category for feature {}: {}", f.getId(), e.getMessage());
    	                category = "ToDo";
    	            }

    	            // Delivered features come from tracking and planned features from planning. A
    	            // feature created during the PI can be delivered without ever being planned.
    	            if ("Done".equals(category))
    	                deliveredFeatures++;
    	        }
    	    }

    	    /* ========== PLANNED VS DELIVERED - STORIES ========== */

    	    int plannedStories = 0;
    	    double plannedStoryPoints = 0.0;

    	    int deliveredStories = 0;
    	    double deliveredStoryPoints = 0.0;

    	    int storiesAdded = 0;
    	    int storiesRemoved = 0;

    	    List<Map<String, Object>> addedStoriesList = new ArrayList<>();
    	    List<Map<String, Object>> removedStoriesList = new ArrayList<>();

    	    Set<String> trackingStoryIdsForTeam = new HashSet<>();

    	    // Build feature-to-stories map for feature completion ratio calculation
    	    Map<String, List<Item>> featureToStoriesMap = new HashMap<>();

    	    for (Item s : trackingStories) {

    	        if (!belongsToTeam(s, team))
    	            continue;

    	        // Missing story points count as 0 in both the planned and the delivered sums.
    	        Double sp = (s.getStoryPoints() != null)
    	                ? s.getStoryPoints().doubleValue()
    	                : 0.0;

    	        // The origin item id links a tracking story back to its planning copy. Without
    	        // one, the item's own id is the key, so both sides must key the same way to match.
    	        String trackingId = (s.getOriginItemId() != null)
    	                ? s.getOriginItemId()
    	                : s.getId();

    	        // Every tracking story of this team adds its key here, planned or added. The
    	        // descope pass below therefore flags only planned keys that are absent from this
    	        // team's tracking. A story moved to another team is descoped here and counted as
    	        // added there.
    	        trackingStoryIdsForTeam.add(trackingId);

    	        // Build feature-to-stories map
    	        Item parent = s.getParent();

    	        if (parent != null && Item.Type.Feature.name().equals(parent.getType())) {

    	            String featureId = parent.getId();

    	            if (!featureToStoriesMap.containsKey(featureId)) {
    	                featureToStoriesMap.put(featureId, new ArrayList<>());
    	            }

    	            featureToStoriesMap.get(featureId).add(s);
    	        }

    	        // planningStoriesMap must be keyed by the same origin-or-id value, since
    	        // containsKey is the only planned test.
    	        boolean wasPlanned = planningStoriesMap.containsKey(trackingId);

    	        if (wasPlanned) {

    	            Item plannedStory = planningStoriesMap.get(trackingId);

    	            if (plannedStory != null
    	                    && PropertyValidator.isValid(plannedStory.getTeamContainers())) {

    	                TeamContainer plannedTc =
    	                        (TeamContainer) plannedStory.getTeamContainers().get(0);

    	                // A story found in the planning map still counts as added when its first
    	                // planned team container names another team. Only index 0 of the container
    	                // list is checked. A container without an id or without a team leaves the
    	                // story as planned.
    	                if (plannedTc != null &&
    	                        PropertyValidator.isValid(plannedTc.getId()) && 
    	                        plannedTc != null &&
    	                        plannedTc.getTeam() != null &&
    	                        !team.getId().equals(
    	                                plannedTc.getTeam().getId())) {

    	                    wasPlanned = false;
    	                }
    	            }
    	        }

    	        if (wasPlanned) {

    	            plannedStories++;
    	            plannedStoryPoints += sp;

    	        } else {

    	            storiesAdded++;

    	            Map<String, Object> addedStory = new HashMap<>();

    	            // The display key falls back from jiraKey to tfsId to kendisKey to title,
    	            // skipping null or empty values.
    	            String itemKey = s.getJiraKey();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = s.getTfsId();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = s.getKendisKey();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = s.getTitle();

    	            addedStory.put("item_id", itemKey);

    	            addedStory.put("item_title", s.getTitle());

    	            addedStory.put("story_points", sp);

    	            String relatedFeature = "-";

    	            if (s.getParent() != null) {
    	                relatedFeature =
    	                        (s.getParent().getTitle() != null)
    	                                ? s.getParent().getTitle()
    	                                : "-";
    	            }

    	            addedStory.put("related_feature", relatedFeature);

    	            addedStory.put("reason", "Added mid-PI");

    	            String sprintIntroduced = "-";

    	            // The sprint is the container title of the story's first team container, or
    	            // "-" when there is none.
    	            if (PropertyValidator.isValid(s.getTeamContainers())
    	                    && PropertyValidator.isValid(s.getTeamContainers().get(0))) {

    	                TeamContainer tC =
    	                        (TeamContainer) s.getTeamContainers().get(0);

    	                if (tC != null && tC.getContainer() != null) {

    	                    sprintIntroduced =
    	                            tC.getContainer().getTitle() != null
    	                                    ? tC.getContainer().getTitle()
    	                                    : "-";
    	                }
    	            }

    	            addedStory.put("sprint_introduced", sprintIntroduced);

    	            // Describe what the added story displaced
    	            String whatItDisplaced =
    	                    generateWhatItDisplacedDescription(
    	                            s,
    	                            relatedFeature,
    	                            sp
    	                    );

    	            addedStory.put("what_it_displaced", whatItDisplaced);

    	            addedStoriesList.add(addedStory);
    	        }

    	        String category = null;

    	        try {
    	            category = getStatusCategory(s);
    	        } catch (Exception e) {
    	            LOGGER.warn("Error getting status category for story {}: {}", s.getId(), e.getMessage());
    	            category = "ToDo";
    	        }

    	        // Done is counted for every story of this team, added ones included. Stories and
    	        // points delivered can therefore exceed planned.
    	        if ("Done".equals(category)) {

    	            deliveredStories++;
    	            deliveredStoryPoints += sp;
    	        }
    	    }

    	    /* ========== REMOVED STORIES ========== */

    	    for (Map.Entry<String, Item> entry : planningStoriesMap.entrySet()) {

    	        Item plannedStory = entry.getValue();

    	        // Only this team's planned stories are checked, so each team reports its own
    	        // descopes.
    	        if (!belongsToTeam(plannedStory, team))
    	            continue;

    	        String plannedId = entry.getKey();

    	        if (!trackingStoryIdsForTeam.contains(plannedId)) {

    	            storiesRemoved++;

    	            Double sp = plannedStory.getStoryPoints() != null
    	                    ? plannedStory.getStoryPoints().doubleValue()
    	                    : 0.0;

    	            Map<String, Object> removedStory = new HashMap<>();

    	            String itemKey = plannedStory.getJiraKey();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = plannedStory.getTfsId();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = plannedStory.getKendisKey();

    	            if (itemKey == null || itemKey.isEmpty())
    	                itemKey = plannedStory.getTitle();

    	            removedStory.put("item_id", itemKey);

    	            removedStory.put("item_title", plannedStory.getTitle());

    	            removedStory.put("story_points", sp);

    	            String relatedFeature = "-";

    	            if (plannedStory.getParent() != null) {
    	                relatedFeature =
    	                        plannedStory.getParent().getTitle() != null
    	                                ? plannedStory.getParent().getTitle()
    	                                : "-";
    	            }

    	            removedStory.put("related_feature", relatedFeature);

    	            removedStory.put("reason", "Descoped");

    	            removedStoriesList.add(removedStory);
    	        }
    	    }

    	    /* ========== PLANNED VS DELIVERED - OBJECTIVES ========== */

    	    int plannedObjectives = 0;
    	    int deliveredObjectives = 0;

    	    // Without objectives data, both objective counts stay 0.
    	    if (stats.getObjectivesData() != null
    	            && stats.getObjectivesData().getObjectivesList() != null) {

    	        List<ObjectiveDataDTO> objectives =
    	                stats.getObjectivesData().getObjectivesList();

    	        String teamName = team.getTitle();

    	        for (ObjectiveDataDTO objective : objectives) {

    	            List<String> objectiveTeams = objective.getTeams();

    	            // Objectives name teams by title, so matching uses the team title, not its id.
    	            if (objectiveTeams != null &&
    	                    objectiveTeams.contains(teamName)) {

    	                plannedObjectives++;

    	                double plannedValue =
    	                        objective.getPlannedValue();

    	                double actualValue =
    	                        objective.getActualValue();

    	                double completionPct =
    	                        objective.getCompletionPct();

    	                // An objective is delivered when its actual value is within 0.01 of a
    	                // positive planned value, or when its completion is at least 100. Planned
    	                // 5 with actual 4.995 passes; actual 6 with completion 90 does not.
    	                boolean allLinkedItemsDone =
    	                        (plannedValue > 0 &&
    	                                Math.abs(
    	                                        actualValue -
    	                                                plannedValue
    	                                ) < 0.01)
    	                        || completionPct >= 100.0;

    	                if (allLinkedItemsDone)
    	                    deliveredObjectives++;
    	            }
    	        }
    	    }

    	    /* ========== FINAL RESULTS ========== */

    	    Map<String, Object> plannedVsDelivered = new HashMap<>();
    	    plannedVsDelivered.put("features_planned", plannedFeatures);
    	    plannedVsDelivered.put("features_delivered", deliveredFeatures);

    	    plannedVsDelivered.put("stories_planned", plannedStories);
    	    plannedVsDelivered.put("stories_delivered", deliveredStories);

    	    // Rounded to one decimal, e.g. 12.34 points becomes 12.3.
    	    plannedVsDelivered.put(
    	            "story_points_planned",
    	            Math.round(plannedStoryPoints * 10.0) / 10.0
    	    );

    	    plannedVsDelivered.put(
    	            "story_points_delivered",
    	            Math.round(deliveredStoryPoints * 10.0) / 10.0
    	    );

    	    plannedVsDelivered.put(
    	            "objectives_planned",
    	            plannedObjectives
    	    );

    	    plannedVsDelivered.put(
    	            "objectives_delivered",
    	            deliveredObjectives
    	    );

    	    Map<String, Object> scopeChange = new HashMap<>();
    	    scopeChange.put("stories_added", storiesAdded);
    	    scopeChange.put("stories_removed", storiesRemoved);
    	    scopeChange.put("added_stories_list", addedStoriesList);
    	    scopeChange.put("removed_stories_list", removedStoriesList);

    	    /* ========== FEATURE COMPLETION RATIO ========== */

    	    List<Map<String, Object>> featureList = new ArrayList<>();

    	    int quickWinsCount = 0;

    	    for (Item f : teamFeatures) {

    	        if (f == null)
    	            continue;

    	        Map<String, Object> featureData = new HashMap<>();

    	        featureData.put(
    	                "feature_title",
    	                f.getTitle() != null
    	                        ? f.getTitle()
    	                        : "Untitled Feature"
    	        );

    	        // Stories are found by the tracking feature's id, which must equal the parent id
    	        // used when the map was built.
    	        List<Item> stories =
    	                featureToStoriesMap.getOrDefault(
    	                        f.getId(),
    	                        new ArrayList<>()
    	                );

    	        List<Item> itemStories = new ArrayList<>();

    	        int storiesDone = 0;
    	        int storiesRemaining = 0;

    	        for (Item subItem : stories) {

    	            // Only user stories of this team count toward the ratio, although the map
    	            // holds any child of a feature.
    	            if (subItem == null ||
    	                    !Item.Type.UserStory.name()
    	                            .equals(subItem.getType()))
    	                continue;

    	            if (!belongsToTeam(subItem, team))
    	                continue;

    	            // Skips a story already counted for this feature, using Item equality.
    	            if (itemStories.contains(subItem))
    	                continue;

    	            itemStories.add(subItem);

    	            String category = null;

    	            try {
    	                category =
    	                        getStatusCategory(subItem);
    	            } catch (Exception e) {
    	                LOGGER.warn(
    	                        "Error getting status category for story {}: {}",
    	                        subItem.getId(),
    	                        e.getMessage()
    	                );
    	                category = "ToDo";
    	            }

    	            if ("Done".equals(category))
    	                storiesDone++;
    	            else
    	                storiesRemaining++;
    	        }

    	        int storiesTotal = itemStories.size();

    	        featureData.put("stories_done", storiesDone);

    	        featureData.put(
    	                "stories_remaining",
    	                storiesRemaining
    	        );

    	        String status;
    	        String nextPiValue;

    	        // A feature with no counted stories of this team shows as in progress with Medium
    	        // value, never as completed.
    	        if (storiesTotal == 0) {

    	            status = "In progress";
    	            nextPiValue = "Medium";

    	        } else {

    	            // From 80% up to, but not including, 100% is nearly complete and counts as a
    	            // quick win. 4 of 5 done is 80% and qualifies; 3 of 4 is 75% and stays in
    	            // progress.
    	            double completionPct =
    	                    (storiesDone * 100.0) /
    	                            storiesTotal;

    	            if (storiesDone == storiesTotal
    	                    && storiesRemaining == 0) {

    	                status = "Completed";
    	                nextPiValue = "-";

    	            } else if (completionPct >= 80.0
    	                    && completionPct < 100.0) {

    	                status = "Nearly complete";
    	                nextPiValue = "High";

    	                quickWinsCount++;

    	            } else {

    	                status = "In progress";
    	                nextPiValue = "Medium";
    	            }
    	        }

    	        featureData.put("status", status);

    	        featureData.put(
    	                "next_pi_value",
    	                nextPiValue
    	        );

    	        featureList.add(featureData);
    	    }

    	    /* ========== FEATURE COMPLETION SUMMARY ========== */

    	    Map<String, Object>
    	            featureCompletionRatioSummary =
    	            new HashMap<>();

    	    featureCompletionRatioSummary.put(
    	            "features_list",
    	            featureList
    	    );

    	    featureCompletionRatioSummary.put(
    	            "quick_wins_count",
    	            quickWinsCount
    	    );

    	    int featuresDone = 0;
    	    int featuresNearlyComplete = 0;
    	    int featuresInProgress = 0;

    	    int totalStoriesDone = 0;
    	    int totalStoriesRemaining = 0;

    	    for (Map<String, Object> fd : featureList) {

    	        String st =
    	                (String) fd.get("status");

    	        if ("Completed".equals(st))
    	            featuresDone++;
    	        else if ("Nearly complete"
    	                .equals(st))
    	            featuresNearlyComplete++;
    	        else
    	            featuresInProgress++;

    	        Object sd = fd.get("stories_done");
    	        Object sr = fd.get("stories_remaining");

    	        if (sd instanceof Number)
    	            totalStoriesDone +=
    	                    ((Number) sd).intValue();

    	        if (sr instanceof Number)
    	            totalStoriesRemaining +=
    	                    ((Number) sr).intValue();
    	    }

    	    Map<String, Object> progressByStatus =
    	            new HashMap<>();

    	    progressByStatus.put(
    	            "features_done",
    	            featuresDone
    	    );

    	    progressByStatus.put(
    	            "features_nearly_complete",
    	            featuresNearlyComplete
    	    );

    	    progressByStatus.put(
    	            "features_in_progress",
    	            featuresInProgress
    	    );

    	    // Always 0, because every feature above falls into done, nearly complete or in
    	    // progress.
    	    progressByStatus.put(
    	            "features_to_do",
    	            0
    	    );

    	    progressByStatus.put(
    	            "stories_done",
    	            totalStoriesDone
    	    );

    	    progressByStatus.put(
    	            "stories_remaining",
    	            totalStoriesRemaining
    	    );

    	    result.put(
    	            "progress_by_status",
    	            progressByStatus
    	    );

    	    // For example: "2 features done, 1 nearly complete, 3 in progress; 10 stories done, 4
    	    // remaining."
    	    String progressByStatusSummary =
    	            String.format(
    	                    "%d features done, %d nearly complete, %d in progress; "
    	                            + "%d stories done, %d remaining.",
    	                    featuresDone,
    	                    featuresNearlyComplete,
    	                    featuresInProgress,
    	                    totalStoriesDone,
    	                    totalStoriesRemaining
    	            );

    	    result.put(
    	            "progress_by_status_summary",
    	            progressByStatusSummary
    	    );

    	    result.put(
    	            "planned_vs_delivered",
    	            plannedVsDelivered
    	    );

    	    result.put(
    	            "scope_change",
    	            scopeChange
    	    );

    	    // This is the same list instance as features_list in the summary, so a change to one
    	    // shows in both.
    	    result.put(
    	            "feature_completion_ratio",
    	            featureList
    	    );

    	    result.put(
    	            "feature_completion_ratio_summary",
    	            featureCompletionRatioSummary
    	    );

    	    /* ========== LOGGING ========== */

    	    LOGGER.debug(
    	            "Team {} Planned vs Delivered: "
    	                    + "Features {}/{}, "
    	                    + "Stories {}/{}, "
    	                    + "SP {}/{}, "
    	                    + "Objectives {}/{}",
    	            team.getTitle(),
    	            deliveredFeatures,
    	            plannedFeatures,
    	            deliveredStories,
    	            plannedStories,
    	            Math.round(
    	                    deliveredStoryPoints * 10.0
    	            ) / 10.0,
    	            Math.round(
    	                    plannedStoryPoints * 10.0
    	            ) / 10.0,
    	            deliveredObjectives,
    	            plannedObjectives
    	    );

    	    LOGGER.debug(
    	            "Team {} Scope Change: "
    	                    + "Added {} stories, "
    	                    + "Removed {} stories",
    	            team.getTitle(),
    	            storiesAdded,
    	            storiesRemoved
    	    );

    	    LOGGER.debug(
    	            "Team {} Feature Completion Ratio: "
    	                    + "{} features ({} quick wins)",
    	            team.getTitle(),
    	            featureList.size(),
    	            quickWinsCount
    	    );

    	    return result;
    	}

    /**
     * Calculate Milestone Adherence for a specific team
     */
    private List<Map<String, Object>> calculateTeamMilestoneAdherence(
            Team team,
            List<Item> trackingItems,
            Map<String, TeamContainer> teamContainerMap,
            PIBoardStatsDTO stats) {
        List<Map<String, Object>> teamMilestones = new ArrayList<>();
        
        // Missing stats or a missing milestone list yields an empty list, never null.
        if (stats == null || stats.getMilestonesData() == null || 
            stats.getMilestonesData().getMilestonesList() == null) {
            return teamMilestones;
        }
        
        // Build a map of all tracking features to check which milestones are linked
        Map<String, Item> featureMap = new HashMap<>();
        // Features are indexed under id, jiraKey, kendisKey and tfsId because milestone links may
        // use any of them. If two features share a value, the later one in trackingItems wins.
        for (Item item : trackingItems) {
            if (item != null && Item.Type.Feature.name().equals(item.getType())) {
                String featureId = item.getId();
                String jiraKey = item.getJiraKey();
                String kendisKey = item.getKendisKey();
                String tfsId = item.getTfsId();
                
                // Store by all possible IDs
                if (featureId != null) {
                    featureMap.put(featureId, item);
                }
                if (jiraKey != null) {
                    featureMap.put(jiraKey, item);
                }
                if (kendisKey != null) {
                    featureMap.put(kendisKey, item);
                }
                if (tfsId != null) {
                    featureMap.put(tfsId, item);
                }
            }
        }
        
        // Filter milestones linked to this team
        for (MilestoneDataDTO milestone : stats.getMilestonesData().getMilestonesList()) {
            if (milestone == null) continue;
            
            // Check if milestone is linked to any feature of this team
            boolean isLinkedToTeam = false;
            
            List<String> linkedFeatureIds = milestone.getLinkedFeatureIds();
            // A milestone with no linked ids, or with links that match no feature of this team, is
            // left out.
            if (linkedFeatureIds != null && !linkedFeatureIds.isEmpty()) {
                for (String featureId : linkedFeatureIds) {
                    Item feature = featureMap.get(featureId);
                    if (feature != null && belongsToTeam(feature, team)) {
                        isLinkedToTeam = true;
                        break; 
                    }
                }
            }
            
            // Only include milestones linked to this team
            if (!isLinkedToTeam) {
                continue; 
            }

            Map<String, Object> milestoneData = new HashMap<>();

            milestoneData.put("milestone_title", milestone.getTitle() != null ? milestone.getTitle() : "Untitled Milestone");

            // A missing planned or actual date falls back to the start date. With both missing,
            // the two are equal and the milestone reads On Time.
            String plannedDate = milestone.getPlannedDate() != null ? milestone.getPlannedDate() : milestone.getStartDate();
            String actualDate = milestone.getActualDate() != null ? milestone.getActualDate() : milestone.getStartDate();

            String plannedDateFormatted = formatDateForDisplay(plannedDate);
            String actualDateFormatted = formatDateForDisplay(actualDate);

            milestoneData.put("planned_date", plannedDateFormatted != null ? plannedDateFormatted : "-");
            milestoneData.put("actual_date", actualDateFormatted != null ? actualDateFormatted : "-");

            String delta = "On Time";
            String reason = "-";

            // Identical strings skip parsing. Different strings that parse to the same day still
            // give 0 and stay On Time.
            if (plannedDate != null && actualDate != null && !plannedDate.equals(actualDate)) {
                try {
                    // A new formatter per call keeps SimpleDateFormat, which is not thread-safe,
                    // from being shared.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date planned = sdf.parse(plannedDate);
                    Date actual = sdf.parse(actualDate);

                    long diffInMillies = actual.getTime() - planned.getTime();
                    // Integer division truncates toward zero. A 36-hour gap gives 1 day, and a gap
                    // under 24 hours gives 0, which stays On Time. Parsing uses the default time
                    // zone, so three days across a daylight-saving start is 71 hours and counts as
                    // 2.
                    long diffInDays = diffInMillies / (1000 * 60 * 60 * 24);

                    if (diffInDays > 0) {
                        delta = diffInDays + " day" + (diffInDays > 1 ? "s" : "") + " late";
                        // An actual date later than planned is reported late with reason
                        // "Milestone moved forward". An earlier one is reported early with "moved
                        // backward".
                        reason = "Milestone moved forward";
                    } else if (diffInDays < 0) {
                        delta = Math.abs(diffInDays) + " day" + (Math.abs(diffInDays) > 1 ? "s" : "") + " early";
                        reason = "Milestone moved backward";
                    }
                } catch (Exception e) {
                    // A date that fails to parse leaves the defaults On Time and "-", and the
                    // milestone is still listed.
                    LOGGER.warn("Error calculating date delta for milestone {}: {}", milestone.getTitle(), e.getMessage());
                }
            }

            milestoneData.put("delta", delta);
            milestoneData.put("reason", reason);

            teamMilestones.add(milestoneData);
        }

        LOGGER.debug("Team {} has {} linked milestones", team.getTitle(), teamMilestones.size());
        return teamMilestones;
    }


    /**
     * Helper method to format date for display (e.g., "Sep 12")
     * 
     * @return Formatted date string, the input itself if it cannot be parsed, or null if it is empty
     */
    private String formatDateForDisplay(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return null;
        try {
            // The month name uses the default locale. A string that does not parse is returned
            // unchanged.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = inputFormat.parse(dateStr);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd");
            return outputFormat.format(date);
        } catch (Exception e) {
            LOGGER.warn("Error formatting date {}: {}", dateStr, e.getMessage());
            return dateStr;
        }
    }

    /**
     * Calculate Confidence Vote Change for a specific team
     */
    private Map<String, Object> calculateTeamConfidenceVoteChange(
            Team team,
            double deliveryPercentage,
            PIBoardStatsDTO stats) {
        // These defaults reach the caller only when stats is null; otherwise every key is
        // overwritten below.
        Map<String, Object> result = new HashMap<>();
        
        // Initialize defaults
        result.put("pi_planning_vote", null);
        result.put("end_assessment", null);
        result.put("trend_label", "Data not available");
        result.put("badge_label", "-");
        
        if (stats == null) {
            return result;
        }
        
        // Get planned vote: Find the team's vote from teamsHealthData
        double piPlanningVote = 0.0;
        if (stats.getTeamsHealthData() != null) {
            // team may be null here; the vote then stays 0.0 and the log prints "?".
            String teamName = (team != null) ? team.getTitle() : null;
            String teamId = (team != null) ? team.getId() : null;
            
            for (TeamsHealthDataDTO th : stats.getTeamsHealthData()) {
                if (th == null) continue;
                
                // Match by team name
                if (teamName != null && teamName.equals(th.getName())) {
                    piPlanningVote = th.getAvgVote();
                    break;
                }
                // Second name comparison, only when the team has an id
                else if (teamId != null && th.getName() != null && th.getName().equals(teamName)) {
                    piPlanningVote = th.getAvgVote();
                    break;
                }
            }
        }
        
        // The vote stays 0.0 when no health entry matches the team, so the end assessment then
        // rests on delivery alone.
        result.put("pi_planning_vote", Math.round(piPlanningVote * 10.0) / 10.0);
        
        // Calculate end assessment based on delivery percentage
        double delta = (deliveryPercentage - 100.0) / 25.0;
        // Every 25 points of delivery away from 100% moves the vote by 1, clamped to 0..5 and
        // rounded to one decimal. A vote of 3.0 at 75% gives 2.0; at 150% it gives 5.0 after the
        // cap.
        double endAssessment = Math.max(0.0, Math.min(5.0, piPlanningVote + delta));
        endAssessment = Math.round(endAssessment * 10.0) / 10.0;
        
        result.put("end_assessment", endAssessment);
        
        // Determine trend label based on delivery percentage
        String trendLabel;
        // Each threshold is an inclusive lower bound: 100 and up, 90 up to 100, 50 up to 90, below
        // 50.
        if (deliveryPercentage >= 100.0) {
            trendLabel = "Slightly improved - team delivered beyond commitment";
        } else if (deliveryPercentage >= 90.0) {
            trendLabel = "Close to commitment - small delivery gap";
        } else if (deliveryPercentage >= 50.0) {
            trendLabel = "Below commitment - material delivery gap";
        } else {
            trendLabel = "Well below commitment - significant delivery gap";
        }
        
        result.put("trend_label", trendLabel);
        
        // Construct badge label
        String badgeLabel = (Math.round(piPlanningVote * 10.0) / 10.0) + " \u2192 " + endAssessment;
        // Joins the rounded planning vote and the end assessment with an arrow, e.g. "3.2 → 2.4".
        result.put("badge_label", badgeLabel);
        
        LOGGER.debug("Team {} Confidence Vote Change: {} (delivery {}%)", 
            team != null ? team.getTitle() : "?", badgeLabel, Math.round(deliveryPercentage));
        
        return result;
    }

}
