package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.dto.TeamsHealthDataDTO;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    /**
     * Format ISO Date String to readable format
     */
    private String formatIsoDateString(String isoDate, SimpleDateFormat outSdf) {
        try {
            // Instant.parse needs a zone. A string without a trailing Z gets one appended and is
            // read as UTC.
            java.time.Instant instant = java.time.Instant.parse(isoDate.endsWith("Z") ? isoDate : isoDate + "Z");
            return outSdf.format(java.util.Date.from(instant));
        } catch (Exception e) {
            // A null input, or any string that still fails to parse, comes back unchanged.
            return isoDate; // Return original if parsing fails
        }
    }

    /**
     * Determine milestone status based on backlog item status category
     */
    private String determineMilestoneStatus(BacklogItem milestone) throws Exception {
        if (milestone.getStatus() != null) {
            String category = milestone.getStatus().getCategory();
            // The category is matched as an exact, case-sensitive string. Anything else, including
            // a null category, counts as planned.
            if ("Done".equals(category)) {
                return "completed";
            } else if ("InProgress".equals(category)) {
                return "in_progress";
            } else {
                return "planned";
            }
        }
        return "planned";
    }

    /**
     * Extract linked feature IDs from milestone item relations
     */
    private List<String> extractLinkedFeatures(BacklogItem milestone, Map<String, Item> allItemsMap) throws Exception {
        Set<String> linkedFeatureIds = new HashSet<>();

        if (PropertyValidator.isValid(milestone.getItemRelations())) {
            for (BaseItemLink link : milestone.getItemRelations()) {
                // Look for links to PI boards (milestone relationships)
                if (PropertyValidator.isValid(link.getLinkType()) &&
                    link.getLinkType().equals(EnumKendis.PI_BOARD_ITEM.getCode())) {

                    String itemId = link.getItemId();
                    if (PropertyValidator.isValid(itemId)) {
                        Item item = allItemsMap.get(itemId);
                        // An item found in the map but not a feature is skipped. An ID missing
                        // from the map is kept as the raw ID. The result can therefore mix item
                        // keys and raw IDs.
                        if (item != null && isFeature(item)) {
                            String key = getItemKey(item);
                            if (PropertyValidator.isValid(key)) {
                                linkedFeatureIds.add(key);
                            }
                        } else if (item == null) {
                            // Item might not be in allItemsMap, but we have the ID
                            linkedFeatureIds.add(itemId);
                        }
                    }
                }
            }
        }

        // The set removes duplicates, so the list order is arbitrary.
        return new ArrayList<>(linkedFeatureIds);
    }

    /**
     * Derive objective keys from feature keys via itemWithObjectivesMap
     */
    private List<String> deriveLinkedObjectives(List<String> linkedFeatureIds,
                                               Map<String, Set<String>> itemWithObjectivesMap,
                                               Map<String, BaseItem> objectivesMap) throws Exception {
        Set<String> objectiveIds = new HashSet<>();
        Set<String> objectiveKeys = new HashSet<>();

        for (String featureId : linkedFeatureIds) {
            // Feature IDs with no objectives entry, and objectives with no key, are skipped.
            // Duplicate objective keys collapse to one.
            Set<String> objIds = itemWithObjectivesMap.get(featureId);
            if (objIds != null) {
                objectiveIds.addAll(objIds);
            }
        }

        // Resolve objective IDs to keys
        for (String objId : objectiveIds) {
            BaseItem objective = objectivesMap.get(objId);
            if (objective != null && PropertyValidator.isValid(objective.getKey())) {
                objectiveKeys.add(objective.getKey());
            }
        }

        return new ArrayList<>(objectiveKeys);
    }

    /**
     * Count blocking dependencies for the given feature IDs
     */
    private int countBlockingDependencies(List<String> linkedFeatureIds,
                                        Map<String, List<ItemLink>> itemDependenciesMap,
                                        List<ItemJiraDependency> filteredJiraDependencies,
                                        Map<String, Item> allItemsMap) throws Exception {
        int blockingCount = 0;

        for (String featureId : linkedFeatureIds) {
            // Check internal item links - count as blocking if status is "Blocked"
            List<ItemLink> dependencies = itemDependenciesMap.get(featureId);
            if (dependencies != null) {
                for (ItemLink link : dependencies) {
                    String status = getDependencyStatus(link, allItemsMap);
                    if ("Blocked".equals(status)) {
                        blockingCount++;
                    }
                }
            }
        }

        // Check Jira dependencies - count as blocking if status is "Blocked"
        for (ItemJiraDependency dep : filteredJiraDependencies) {
            // Each blocked link counts separately, whether it is internal or from Jira. A feature
            // with two blocked links adds 2.
            if (linkedFeatureIds.contains(dep.getSourceItemId())) {
                String status = getJiraDependencyStatus(dep, allItemsMap);
                if ("Blocked".equals(status)) {
                    blockingCount++;
                }
            }
        }

        return blockingCount;
    }

    /**
     * Calculate milestone risk level
     */
    private String calculateMilestoneRiskLevel(BacklogItem milestone,
                                             List<String> linkedFeatureIds,
                                             Map<String, Item> allItemsMap,
                                             int blockingDependenciesCount) throws Exception {
        int totalFeatures = linkedFeatureIds.size();
        int completedFeatures = 0;

        for (String featureId : linkedFeatureIds) {
            Item feature = allItemsMap.get(featureId);
            if (feature != null && feature.getStatus() != null) {
                String category = feature.getStatus().getCategory();
                if ("Done".equals(category)) {
                    completedFeatures++;
                }
            }
        }

        // No linked features gives 0%. With no blocking links that alone makes the milestone at
        // least "medium".
        double completionPct = totalFeatures > 0 ? (double) completedFeatures / totalFeatures * 100 : 0;

        // Calculate time until deadline
        int daysToDeadline = Integer.MAX_VALUE;
        Date dueDate = extractMilestoneDateAsDate(milestone);
        if (dueDate != null) {
            long diffMs = dueDate.getTime() - System.currentTimeMillis();
            // Truncates toward zero, so 6.9 days left counts as 6, and an overdue milestone gives
            // a negative value that satisfies every "< n days" check.
            daysToDeadline = (int) TimeUnit.MILLISECONDS.toDays(diffMs);
        }

        // Risk calculation logic
        if (blockingDependenciesCount > 0 || (completionPct < 30 && daysToDeadline < 7)) {
            return "critical";
        } else if (completionPct < 50 && daysToDeadline < 14) {
            return "high";
        } else if (completionPct < 70 || daysToDeadline < 30) {
            return "medium";
        } else {
            return "low";
        }
    }

    /**
     * Process team health metrics from repository data
     */
    private List<TeamsHealthDataDTO> processTeamHealthMetrics(SessionBoard sessionBoard,
                                                             List<Team> teams,
                                                             List<Item> items,
                                                             List<Item> stories,
                                                             Map<String, Item> allItemsMap,
                                                             List<ItemLink> itemLinks,
                                                             List<ItemJiraDependency> filteredJiraDependencies,
                                                             List<Risk> risks,
                                                             Map<String, TeamContainer> teamContainerMap,
                                                             Map<String, Object> voting) throws Exception {

        List<TeamsHealthDataDTO> teamsList = new ArrayList<>();

        // A null or empty team list returns at once, without querying velocities.
        if (teams == null || teams.isEmpty()) {
            return teamsList;
        }

        try {
            // Get team velocity data
            List<TeamSprintVelocity> teamVelocities = teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId());
            Map<String, Double> teamVelocityMap = new HashMap<>();
            for (TeamSprintVelocity tsv : teamVelocities) {
                if (PropertyValidator.isValid(tsv.getTeamId()) && PropertyValidator.isValid(tsv.getVelocity())) {
                    // Several velocity rows for one team are summed, for example 20 and 12 give a
                    // velocity of 32.
                    teamVelocityMap.merge(tsv.getTeamId(), tsv.getVelocity(), Double::sum);
                }
            }

            // Group items by team
            Map<String, List<Item>> teamItemsMap = new HashMap<>();
            for (Item item : items) {
                if (PropertyValidator.isValid(item.getTeamContainers())) {

                    HashMap<String, Boolean> itemTeams = new HashMap<>();

                    // Team membership here comes from tc.getTeam() on the item itself. The story
                    // loop below instead looks each container up in teamContainerMap by ID.
                    for (TeamContainer tc : item.getTeamContainers()) {
                        if (tc.getTeam() != null) {
                            String teamId = tc.getTeam().getId();
                            // Dedupes per item, so an item with two containers for the same team
                            // is added once. An item with containers for two different teams is
                            // added to both lists.
                            if (itemTeams.get(teamId) == null) {
                                itemTeams.put(teamId, true);
                                teamItemsMap.computeIfAbsent(teamId, k -> new ArrayList<>()).add(item);
                            }
                        }
                    }
                }
            }

            // Calculate dependencies per team
            Map<String, Integer> teamDependenciesInMap = new HashMap<>();
            Map<String, Integer> teamDependenciesOutMap = new HashMap<>();
            Map<String, Map<String, Integer>> teamToTeamDependenciesMap = new HashMap<>();

            buildTeamDependencyMaps(itemLinks, filteredJiraDependencies, allItemsMap, teamContainerMap,
                teamDependenciesInMap, teamDependenciesOutMap, teamToTeamDependenciesMap);

            // Count risks per team
            Map<String, Integer> teamRisksMap = buildTeamRisksMap(risks, allItemsMap, teamItemsMap);

            for (Team team : teams) {
                // Null entries in the team list produce no DTO, so the output can be shorter than
                // the input.
                if (team == null) continue;

                TeamsHealthDataDTO teamHealth = new TeamsHealthDataDTO();
                teamHealth.setName(team.getTitle());
                teamHealth.setColor(team.getColor());

                // Get team's items
                List<Item> teamItems = teamItemsMap.getOrDefault(team.getId(), new ArrayList<>());

                int featuresPlanned = 0;
                int featuresTotal = 0;
                double plannedTotalPoints = 0.0;
                double plannedDonePoints = 0.0;
                double unplannedTotalPoints = 0.0;
                double unplannedDonePoints = 0.0;

                for (Item item : teamItems) {
                    boolean isPlanned = isItemPlanned(item);

                    if (isFeature(item)) {
                        featuresTotal++;
                        if (isPlanned) {
                            featuresPlanned++;
                        }
                    } else if (Item.Type.UserStory.name().equals(item.getType())) {
                        double sp = item.getStoryPoints() != null ? item.getStoryPoints().doubleValue() : 0.0;
                        String category = getStatusCategory(item);

                        if (isPlanned) {
                            plannedTotalPoints += sp;
                            if ("Done".equals(category)) {
                                plannedDonePoints += sp;
                            }
                        } else {
                            unplannedTotalPoints += sp;
                            if ("Done".equals(category)) {
                                unplannedDonePoints += sp;
                            }
                        }
                    }
                }

                teamHealth.setFeaturesPlanned(featuresPlanned);
                teamHealth.setFeaturesCountTotal(featuresTotal);

                // Planned completion %
                double plannedCompletionPct = 0.0;
                if (plannedTotalPoints > 0.0) {
                    plannedCompletionPct = (plannedDonePoints / plannedTotalPoints) * 100.0;
                }
                // Rounds to one decimal, for example 66.666 becomes 66.7. Point totals below use
                // two decimals instead.
                teamHealth.setPlannedCompletionPct(Math.round(plannedCompletionPct * 10.0) / 10.0);

                // Total completion %
                double totalCompletionPct = 0.0;
                double totalPoints = plannedTotalPoints + unplannedTotalPoints;
                double totalDonePoints = plannedDonePoints + unplannedDonePoints;
                if (totalPoints > 0.0) {
                    totalCompletionPct = (totalDonePoints / totalPoints) * 100.0;
                }
                teamHealth.setTotalCompletionPct(Math.round(totalCompletionPct * 10.0) / 10.0);

                teamHealth.setPlannedTotalPoints(Math.round(plannedTotalPoints * 100.0) / 100.0);
                teamHealth.setPlannedDonePoints(Math.round(plannedDonePoints * 100.0) / 100.0);

                // Unplanned open points
                double unplannedOpenPoints = unplannedTotalPoints - unplannedDonePoints;
                teamHealth.setUnplannedOpenPoints(Math.round(unplannedOpenPoints * 100.0) / 100.0);

                // Load percentage
                double teamVelocity = teamVelocityMap.getOrDefault(team.getId(), 0.0);
                double loadPercentage = 0.0;
                if (teamVelocity > 0.0) {
                    // Example: 40 planned points against a velocity of 32 gives 125.0. A team with
                    // no velocity row stays at 0.0 instead of dividing by zero.
                    loadPercentage = (plannedTotalPoints / teamVelocity) * 100.0;
                }
                teamHealth.setLoadPercentage(Math.round(loadPercentage * 10.0) / 10.0);

                // Calculate stories count and added points (including both planned and unplanned)
                int plannedStoriesCount = 0;
                int unplannedStoriesCount = 0;
                double unplannedStoryPoints = 0.0;
                double plannedStoryPoints = 0.0;

                // Stories whose parent feature belongs to this team count as planned if they have
                // team containers, otherwise as unplanned.
                for (Item story: stories) {
                    // Stories without a parent ID, or whose parent is not in allItemsMap or has no
                    // containers, are ignored for every team.
                    if(story != null && story.getParent()!= null && PropertyValidator.isValid(story.getParent().getId())) {
                        Item parentFeature = allItemsMap.get(story.getParent().getId());
                        if (parentFeature != null && PropertyValidator.isValid(parentFeature.getTeamContainers())) {
                            // Check if this feature's team containers belong to the current team
                            boolean belongsToThisTeam = false;
                            for (TeamContainer tc : parentFeature.getTeamContainers()) {
                                if (tc != null && PropertyValidator.isValid(tc.getId())) {
                                    // Get the full TeamContainer from teamContainerMap to access the team
                                    TeamContainer fullTeamContainer = teamContainerMap.get(tc.getId());
                                    if (fullTeamContainer != null && fullTeamContainer.getTeam() != null &&
                                        team.getId().equals(fullTeamContainer.getTeam().getId())) {
                                        belongsToThisTeam = true;
                                        break;
                                    }
                                }
                            }

                            if (belongsToThisTeam) {

                                // A story counts as planned when it has at least one team
                                // container of its own, whatever team that container belongs to.
                                if (story.getTeamContainers() != null && !story.getTeamContainers().isEmpty()) {
                                    plannedStoriesCount++;
                                    Double sp = story.getStoryPoints() != null ? story.getStoryPoints().doubleValue() : 0.0;
                                    plannedStoryPoints += sp;
                                }else{
                                    unplannedStoriesCount++;
                                    Double sp = story.getStoryPoints() != null ? story.getStoryPoints().doubleValue() : 0.0;
                                    unplannedStoryPoints += sp;
                                }
                            }
                        }
                    }
                }

                // Backlog ratio
                double backlogRatio = 0.0;
                backlogRatio = (double) unplannedStoriesCount / ((double)plannedStoriesCount + unplannedStoriesCount) * 100.0;
                teamHealth.setBacklogRatio(Math.round(backlogRatio * 10.0) / 10.0);
                teamHealth.setPlannedStoriesCount(plannedStoriesCount);
                teamHealth.setUnplannedStoriesCount(unplannedStoriesCount);
                teamHealth.setUnplannedOpenPoints(unplannedStoryPoints); // Unplanned story points
                teamHealth.setPlannedTotalPoints(plannedStoryPoints); // Planned story points

                // Dependencies
                teamHealth.setDependenciesInCount(teamDependenciesInMap.getOrDefault(team.getId(), 0));
                teamHealth.setDependenciesOutCount(teamDependenciesOutMap.getOrDefault(team.getId(), 0));

                // Top partner teams
                Map<String, Integer> partnerDependencies = teamToTeamDependenciesMap.getOrDefault(team.getId(), new HashMap<>());
                // Partners are sorted by descending count and the top two are kept. Ties come out
                // in HashMap iteration order, which is not defined. Partners without a known title
                // are dropped afterwards, so the result can hold fewer than two names.
                List<Map.Entry<String, Integer>> sortedPartners = partnerDependencies.entrySet().stream()
                        .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                        .limit(2)
                        .collect(Collectors.toList());

                // Convert Team IDs to Team Names
                Map<String, String> teamIdToNameMap = new HashMap<>();
                for (Team t : teams) {
                    if (t != null && t.getId() != null && t.getTitle() != null) {
                        teamIdToNameMap.put(t.getId(), t.getTitle());
                    }
                }

                List<String> topPartnerTeamNames = new ArrayList<>();
                for (Map.Entry<String, Integer> entry : sortedPartners) {
                    String partnerTeamName = teamIdToNameMap.get(entry.getKey());
                    if (partnerTeamName != null) {
                        topPartnerTeamNames.add(partnerTeamName);
                    }
                }

                // Format as comma-separated string or null if empty
                String topPartnerTeamsStr = topPartnerTeamNames.isEmpty() ? null : String.join(", ", topPartnerTeamNames);
                teamHealth.setTopPartnerTeams(topPartnerTeamsStr);

                // Risks count
                teamHealth.setRisksCount(teamRisksMap.getOrDefault(team.getId(), 0));

                // Calculate health score
                double healthScore = calculateTeamHealthScore(plannedCompletionPct, unplannedStoriesCount, plannedStoryPoints, loadPercentage,
                    teamHealth.getDependenciesOutCount());
                teamHealth.setHealthScore(Math.round(healthScore * 10.0) / 10.0);

                // Health indicator
                String healthIndicator = determineHealthIndicator(healthScore);
                teamHealth.setHealthIndicator(healthIndicator);

                // Top concerns
                List<String> topConcerns = generateTopConcerns(teamHealth);
                teamHealth.setTopConcerns(topConcerns);

                // Defaults to 0.0 when the team has no voting entry.
                teamHealth.setAvgVote(0.0);

                if(voting.get(team.getId())!= null){
                    // The stored vote entry must be a Map<String, Integer>. Any other value throws
                    // here, and the outer catch then discards the results for every team, not just
                    // this one.
                    teamHealth.setAvgVote(calcVoteAvg((Map<String, Integer>) voting.get(team.getId())));
                }

                teamsList.add(teamHealth);
            }

            LOGGER.debug("Processed health metrics for {} teams", teamsList.size());

        } catch (Exception e) {
            // Any exception in any team's processing yields an empty list rather than a partial
            // one, so callers cannot tell "no teams" from "failed".
            LOGGER.error("Error processing team health metrics: {}", StringUtils.getTraceString(e));
            // Return empty list if error occurs
            teamsList = new ArrayList<>();
        }

        return teamsList;
    }

    /**
     * Planned means the item carries at least one team container, as judged by PropertyValidator.
     */
    private boolean isItemPlanned(Item item) throws Exception {
        return PropertyValidator.isValid(item.getTeamContainers());
    }

    private void buildTeamDependencyMaps(List<ItemLink> itemLinks,
                                       List<ItemJiraDependency> filteredJiraDependencies,
                                       Map<String, Item> allItemsMap,
                                       Map<String, TeamContainer> teamContainerMap,
                                       Map<String, Integer> teamDependenciesInMap,
                                       Map<String, Integer> teamDependenciesOutMap,
                                       Map<String, Map<String, Integer>> teamToTeamDependenciesMap) throws Exception {

        // Process internal item dependencies
        for (ItemLink link : itemLinks) {
            // Source and target prefer the user story ID, then the feature ID, then the generic
            // item ID. The first non-null one wins, even if it is not a valid ID.
            String sourceItemId = link.getSourceUserStoryId() != null ? link.getSourceUserStoryId() :
                                 link.getSourceFeatureId() != null ? link.getSourceFeatureId() :
                                 link.getSourceItemId();
            String targetItemId = link.getTargetUserStoryId() != null ? link.getTargetUserStoryId() :
                                 link.getTargetFeatureId() != null ? link.getTargetFeatureId() :
                                 link.getTargetItemId();

            if (PropertyValidator.isValid(sourceItemId) && PropertyValidator.isValid(targetItemId)) {
                Item sourceItem = allItemsMap.get(sourceItemId);
                Item targetItem = allItemsMap.get(targetItemId);

                if (sourceItem != null && targetItem != null) {
                    String sourceTeamId = getItemPrimaryTeamId(sourceItem, teamContainerMap);
                    String targetTeamId = getItemPrimaryTeamId(targetItem, teamContainerMap);

                    // Links inside one team and links whose items or teams cannot be resolved add
                    // nothing to any count.
                    if (PropertyValidator.isValid(sourceTeamId) && PropertyValidator.isValid(targetTeamId) && !sourceTeamId.equals(targetTeamId)) {
                        // Source team has outgoing dependencies
                        teamDependenciesOutMap.merge(sourceTeamId, 1, Integer::sum);
                        // Target team has incoming dependencies
                        teamDependenciesInMap.merge(targetTeamId, 1, Integer::sum);

                        // Track team-to-team dependencies
                        teamToTeamDependenciesMap.computeIfAbsent(sourceTeamId, k -> new HashMap<>())
                                .merge(targetTeamId, 1, Integer::sum);
                        // The pair is recorded in both directions. The partner map therefore
                        // counts dependencies either way: a link from A to B adds 1 to A's count
                        // for B and 1 to B's count for A.
                        teamToTeamDependenciesMap.computeIfAbsent(targetTeamId, k -> new HashMap<>())
                                .merge(sourceTeamId, 1, Integer::sum);
                    }
                }
            }
        }

        // Process Jira dependencies
        for (ItemJiraDependency dep : filteredJiraDependencies) {
            Item sourceItem = null;
            Item targetItem = null;

            // Get source item
            if (PropertyValidator.isValid(dep.getSourceItemId())) {
                sourceItem = allItemsMap.get(dep.getSourceItemId());
            }

            // Get target item
            if (PropertyValidator.isValid(dep.getTargetItemId())) {
                targetItem = allItemsMap.get(dep.getTargetItemId());
            } else if (PropertyValidator.isValid(dep.getTargetJiraIssue())) {
                // For Jira issues, try to find by key
                JiraIssue jiraIssue = dep.getTargetJiraIssue();
                String key = jiraIssue.getKey();

                if (PropertyValidator.isValid(key)) {
                    // The Jira key is used as a map key here, so this resolves only if allItemsMap
                    // also holds entries keyed by Jira key. Otherwise the dependency is dropped
                    // silently.
                    targetItem = allItemsMap.get(key);
                }
            } else if (PropertyValidator.isValid(dep.getTargetTFSItem())) {
                String key = dep.getTargetTFSItem().getTfsId();

                if (PropertyValidator.isValid(key)) {
                    targetItem = allItemsMap.get(key);
                }
            }

            if (sourceItem != null && targetItem != null) {
                String sourceTeamId = getItemPrimaryTeamId(sourceItem, teamContainerMap);
                String targetTeamId = getItemPrimaryTeamId(targetItem, teamContainerMap);

                if (PropertyValidator.isValid(sourceTeamId) && PropertyValidator.isValid(targetTeamId) && !sourceTeamId.equals(targetTeamId)) {
                    // Source team has outgoing dependencies
                    teamDependenciesOutMap.merge(sourceTeamId, 1, Integer::sum);
                    // Target team has incoming dependencies
                    teamDependenciesInMap.merge(targetTeamId, 1, Integer::sum);

                    // Track team-to-team dependencies
                    teamToTeamDependenciesMap.computeIfAbsent(sourceTeamId, k -> new HashMap<>())
                            .merge(targetTeamId, 1, Integer::sum);
                    teamToTeamDependenciesMap.computeIfAbsent(targetTeamId, k -> new HashMap<>())
                            .merge(sourceTeamId, 1, Integer::sum);
                }
            }
        }
    }

}
