package com.bradevan.safe.service;
import com.bradevan.safe.dto.MilestoneDataDTO;
import com.bradevan.safe.dto.MilestonesDataDTO;
import com.bradevan.safe.dto.RiskDataDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds PI analytics data: milestone summaries read from MongoDB, risk scores and impact text,
 * feature completion and value acceleration rows. Most helpers return 0, null or empty values for
 * missing input rather than throwing.
 */
@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Parse a completion value (number or string, optionally ending in "%") into a rounded percentage.
     * Returns 0 for null, empty or unparseable values.
     */
    private int parseCompletionValueObject(Object completionObj) {
        if (completionObj == null) {
            return 0;
        }
        if (completionObj instanceof Number) {
            // Numbers are rounded, not truncated, so 79.6 gives 80.
            return (int) Math.round(((Number) completionObj).doubleValue());
        }
        if (completionObj instanceof String) {
            String s = ((String) completionObj).trim();
            if (s.isEmpty()) {
                return 0;
            }
            // " 87.5 % " becomes "87.5" and rounds to 88; halves round up, so 89.5 gives 90. Text
            // such as "n/a" gives 0.
            if (s.endsWith("%")) {
                s = s.substring(0, s.length() - 1).trim();
            }
            try {
                return (int) Math.round(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Value Acceleration snapshot row built from a capability outcome.
     */
    private Map<String, Object> buildValueAccelerationRowFromCapabilityOutcome(
            Map<String, Object> capability, int completion) {
        // Keys absent from the capability map are stored as null values.
        Map<String, Object> valueAccelData = new HashMap<>();
        valueAccelData.put("capability_id", capability.get("capability_id"));
        valueAccelData.put("capability_title", capability.get("capability_title"));
        valueAccelData.put("completion_pct", completion);
        valueAccelData.put("openStoriesCount", capability.get("openStoriesCount"));
        valueAccelData.put("openStoryPoints", capability.get("openStoryPoints"));
        valueAccelData.put("openFeaturesCount", capability.get("openFeaturesCount"));
        valueAccelData.put("owningTeams", capability.get("owningTeams"));
        valueAccelData.put("owningTeamsList", capability.get("owningTeamsList"));
        return valueAccelData;
    }

    private List<Map<String, Object>> generateValueAccelerationCapability(List<Map<String, Object>> capabilityOutcomesData) {
        List<Map<String, Object>> valueAccelerationCapability = new ArrayList<>();

        // Null or empty input yields an empty list, never null.
        if (capabilityOutcomesData == null || capabilityOutcomesData.isEmpty()) {
            return valueAccelerationCapability;
        }

        for (Map<String, Object> capability : capabilityOutcomesData) {
            int completion = parseCapabilityOutcomeCompletionPct(capability);
            // Value acceleration only applies to partial completion (80-99%)
            if (completion >= 80 && completion < 100) {
                valueAccelerationCapability.add(buildValueAccelerationRowFromCapabilityOutcome(capability, completion));
            }
        }

        return valueAccelerationCapability;
    }

    private Map<String, Object> createFeatureData(Item feature, Map<String, List<Item>> featureToStoriesMap, Map<String, TeamContainer> teamContainerMap) {
        Map<String, Object> featureData = new HashMap<>();

        String featureTitle = feature.getTitle() != null ? feature.getTitle() : "Untitled Feature";
        featureData.put("feature_title", featureTitle);

        String status = "Unknown";
        if (feature.getStatus() != null && feature.getStatus().getTitle() != null) {
            status = feature.getStatus().getTitle();
        }
        featureData.put("status", status);

        // A feature absent from the map is treated as having no stories.
        List<Item> stories = featureToStoriesMap.getOrDefault(feature.getId(), new ArrayList<>());
        int storiesTotal = stories.size();
        int storiesDone = 0;
        double openStoryPoints = 0.0;

        for (Item story : stories) {
            if (story == null) {
                continue;
            }

            boolean isDone = false;
            // Only the status category is compared, case-sensitively, against "Done"; the status
            // title plays no part.
            if (story.getStatus() != null && story.getStatus().getCategory() != null
                    && "Done".equals(story.getStatus().getCategory())) {
                storiesDone++;
                isDone = true;
            }

            // Points are summed only for stories not in the Done category. A story without points
            // adds nothing but still counts as open.
            if (!isDone && story.getStoryPoints() != null) {
                openStoryPoints += story.getStoryPoints();
            }
        }

        featureData.put("stories_done", storiesDone);
        featureData.put("stories_total", storiesTotal);
        featureData.put("stories_open", storiesTotal - storiesDone);
        featureData.put("open_storyPoints", openStoryPoints);

        int completionPercentage = 0;
        if (storiesTotal > 0) {
            // Completion is the rounded share of Done stories: 2 of 3 gives 66.67, stored as 67.
            // With no stories, the feature's own Done category gives 100 and anything else gives
            // 0.
            completionPercentage = (int) Math.round((double) storiesDone / storiesTotal * 100.0);
        } else if (feature.getStatus() != null && "Done".equals(feature.getStatus().getCategory())) {
            completionPercentage = 100;
        }
        featureData.put("completion_percentage", completionPercentage);

        // Team is taken from the team container whose container has the highest sequence
        String teamName = null;
        if (feature.getTeamContainers() != null && !feature.getTeamContainers().isEmpty() && teamContainerMap != null) {
            TeamContainer maxSequenceTeamContainer = null;
            Double maxSequence = null;

            for (TeamContainer tcRef : feature.getTeamContainers()) {
                if (tcRef == null || tcRef.getId() == null) {
                    continue;
                }
                TeamContainer tc = teamContainerMap.get(tcRef.getId());
                if (tc == null || tc.getContainer() == null || tc.getContainer().getSequence() == null) {
                    continue;
                }

                Double sequence = tc.getContainer().getSequence();
                // Strict greater-than keeps the first container reached when sequences tie. Only
                // containers found in teamContainerMap with a sequence take part; the feature's
                // own references supply just the id.
                if (maxSequence == null || sequence > maxSequence) {
                    maxSequence = sequence;
                    maxSequenceTeamContainer = tc;
                }
            }

            if (maxSequenceTeamContainer != null && maxSequenceTeamContainer.getTeam() != null) {
                Team team = maxSequenceTeamContainer.getTeam();
                // Title wins over label. When both are empty, or no container qualifies, or
                // teamContainerMap is null, team stays null.
                if (team.getTitle() != null && !team.getTitle().isEmpty()) {
                    teamName = team.getTitle();
                } else if (team.getLabel() != null && !team.getLabel().isEmpty()) {
                    teamName = team.getLabel();
                }
            }
        }
        featureData.put("team", teamName);

        return featureData;
    }

    /**
     * Calculate risk score from impact and probability
     */
    private int calculateRiskScore(Risk risk) throws Exception {
        if (risk.getImpact() == null || risk.getProbability() == null) {
            return 0;
        }

        Integer impactValue = risk.getImpact().getValue();
        Integer probabilityValue = risk.getProbability().getValue();

        if (impactValue == null || probabilityValue == null) {
            return 0;
        }

        // Impact 3 and probability 3 give 9, classed High; 2 and 2 give 4, Medium. A missing
        // impact or probability scores 0, which classifies as Low.
        return impactValue * probabilityValue;
    }

    /**
     * Classify risk level based on risk score
     */
    private String classifyRiskLevel(int riskScore) throws Exception {
        // Bands are 9 and above High, 4 to 8 Medium, and below 4 (including 0) Low.
        if (riskScore >= 9) {
            return "High";
        } else if (riskScore >= 4) {
            return "Medium";
        } else {
            return "Low";
        }
    }

    /**
     * Check if risk has mitigation actions
     */
    private boolean hasMitigationActions(Risk risk) throws Exception {
        String mitigationActions = risk.getMitigationActions();
        // Text made only of whitespace counts as no mitigation.
        return PropertyValidator.isValid(mitigationActions) && !mitigationActions.trim().isEmpty();
    }

    /**
     * Build planning impact description
     */
    private String buildPlanningImpactDescription(Risk risk, String level, List<String> affectedTeams) throws Exception {
        StringBuilder impact = new StringBuilder();

        // Severity description
        if ("High".equals(level)) {
            // level must be one of the exact strings from classifyRiskLevel. Any other value,
            // including null, gets the low-severity text.
            impact.append("High-severity risk requiring immediate attention before Sprint 1");
        } else if ("Medium".equals(level)) {
            impact.append("Medium-severity risk that may affect planning and delivery");
        } else {
            impact.append("Low-severity risk to monitor during execution");
        }

        // Affected teams
        if (affectedTeams != null && !affectedTeams.isEmpty()) {
            // One team is named, and two or three are joined with ", " in list order. Four or more
            // are given only as a count, so five teams give "Affects 5 teams".
            if (affectedTeams.size() == 1) {
                impact.append(". Affects ").append(affectedTeams.get(0));
            } else if (affectedTeams.size() <= 3) {
                impact.append(". Affects ").append(String.join(", ", affectedTeams));
            } else {
                impact.append(". Affects ").append(affectedTeams.size()).append(" teams");
            }
        }

        // Mitigation status
        if (!hasMitigationActions(risk)) {
            impact.append(". No mitigation plan in place");
        }

        return impact.toString();
    }

    // Extract linked items as item keys, falling back to the raw id when the item is not known
    private Collection<String> extractLinkedItems(Risk risk, Map<String, Item> allItemsMap) throws Exception {
        Set<String> linkedItems = new HashSet<>();

        if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {

            for (String itemId : risk.getLinkedItemsIds()) {
                // allItemsMap is not null-checked here, unlike in extractAffectedTeams. An unknown
                // id is kept as the raw id, but a known item whose key is invalid is dropped
                // entirely. The Set collapses duplicates and keeps no order.
                Item item = allItemsMap.get(itemId);

                if (item != null) {
                    String key = getItemKey(item);

                    if (PropertyValidator.isValid(key)) {
                        linkedItems.add(key);
                    }
                } else {
                    linkedItems.add(itemId);
                }
            }
        }

        return linkedItems;
    }

    private void extractAffectedTeams(Risk risk, Map<String, Item> allItemsMap, RiskDataDTO dto) throws Exception {
        // The sets collapse duplicates across all sources, so a team found in both board teams and
        // linked items appears once. Iteration order is unspecified. Results are written into dto
        // rather than returned.
        Collection<String> affectedTeamsSet = new HashSet<>();
        Collection<String> affectedSprintSet = new HashSet<>();

        // Extract from boardTeams field - use title if available, otherwise teamId
        if (PropertyValidator.isValid(risk.getBoardTeams())) {
            for (BoardTeam boardTeam : risk.getBoardTeams()) {
                // A team can appear twice, once under its id and once under its title, when one
                // source has only the id.
                if (PropertyValidator.isValid(boardTeam.getTeamTitle())) {
                    affectedTeamsSet.add(boardTeam.getTeamTitle());
                } else if (PropertyValidator.isValid(boardTeam.getTeamId())) {
                    affectedTeamsSet.add(boardTeam.getTeamId());
                }
            }
        }

        // Extract from boardSprints field - use title if available, otherwise sprintId
        if (PropertyValidator.isValid(risk.getBoardSprints())) {
            for (BoardSprints boardSprint : risk.getBoardSprints()) {
                if (PropertyValidator.isValid(boardSprint.getSprintTitle())) {
                    affectedSprintSet.add(boardSprint.getSprintTitle());
                } else if (PropertyValidator.isValid(boardSprint.getSprintId())) {
                    affectedSprintSet.add(boardSprint.getSprintId());
                }
            }
        }

        // Also extract from linked items: teamContainers -> team.title and container.title
        if (PropertyValidator.isValid(risk.getLinkedItemsIds()) && allItemsMap != null) {
            for (String itemId : risk.getLinkedItemsIds()) {
                Item item = allItemsMap.get(itemId);
                if (item != null && PropertyValidator.isValid(item.getTeamContainers())) {
                    for (TeamContainer tc : item.getTeamContainers()) {
                        if (tc == null) {
                            continue;
                        }
                        if (tc.getTeam() != null) {
                            String teamName= tc.getTeam().getTitle();
                            if (PropertyValidator.isValid(teamName)) {
                                affectedTeamsSet.add(teamName);
                            }
                            // Sprint names from linked items are collected only when the team
                            // container also has a team. extractAffectedSprints does not require a
                            // team, so the two can return different sprint sets for the same risk.
                            if (tc.getContainer() != null) {
                                String sprintName= tc.getContainer().getTitle();
                                if (PropertyValidator.isValid(sprintName)) {
                                    affectedSprintSet.add(sprintName);
                                }
                            }

                        }
                    }
                }
            }
        }

        dto.setAffectedTeams(affectedTeamsSet);
        dto.setAffectedSprints(affectedSprintSet);
    }

    /**
     * Extract affected sprints from risk via its linked items' team containers
     */
    private List<String> extractAffectedSprints(Risk risk, Map<String, Item> allItemsMap) throws Exception {
        Set<String> sprintsSet = new HashSet<>();

        // Extract from linked items via their team containers -> container title
        if (PropertyValidator.isValid(risk.getLinkedItemsIds()) && allItemsMap != null) {
            for (String itemId : risk.getLinkedItemsIds()) {
                Item item = allItemsMap.get(itemId);
                if (item != null && PropertyValidator.isValid(item.getTeamContainers())) {
                    for (TeamContainer tc : item.getTeamContainers()) {
                        if (tc != null && tc.getContainer() != null) {
                            String sprintName = tc.getContainer().getTitle();
                            if (PropertyValidator.isValid(sprintName)) {
                                sprintsSet.add(sprintName);
                            }
                        }
                    }
                }
            }
        }

        // The list order comes from the HashSet and is not stable between runs.
        return new ArrayList<>(sprintsSet);
    }

    /**
     * Process milestones for the given session.
     *
     * @param sessionId                The session ID
     * @param allItemsMap              Pre-fetched map of itemId -> Item
     * @param itemLinks                Pre-fetched list of item links (dependencies)
     * @param filteredJiraDependencies Pre-fetched list of Jira dependencies
     * @param itemWithObjectivesMap    Pre-fetched map of itemId -> Set<objectiveId>
     * @param objectivesMap            Pre-fetched map of objectiveId -> BaseItem
     * @return MilestonesDataDTO containing milestones data
     */
    private MilestonesDataDTO processMilestones(String sessionId,
                                                Map<String, Item> allItemsMap,
                                                List<ItemLink> itemLinks,
                                                List<ItemJiraDependency> filteredJiraDependencies,
                                                Map<String, Set<String>> itemWithObjectivesMap,
                                                Map<String, BaseItem> objectivesMap) throws Exception {

        MilestonesDataDTO milestonesData = new MilestonesDataDTO();
        List<MilestoneDataDTO> milestonesList = new ArrayList<>();

        try {
            // Query active Milestone and Phase items for this sessionId
            Query query = new Query();
            // Only items with a board relation for this session and rowStatus 0 are matched, and
            // the itemType must be exactly "Milestone" or "Phase".
            query.addCriteria(Criteria.where("boardRelations.sessionId").is(sessionId));
            query.addCriteria(Criteria.where("boardRelations.rowStatus").is(0));
            query.addCriteria(new Criteria().orOperator(
                    Criteria.where("fields.itemType").is("Milestone"),
                    Criteria.where("fields.itemType").is("Phase")
            ));

            List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);

            // This is the same empty shape as the error path, so callers get an empty list rather
            // than null.
            if (milestones == null || milestones.isEmpty()) {
                milestonesData.setTotal(0);
                milestonesData.setAtRiskCount(0);
                milestonesData.setCriticalCount(0);
                milestonesData.setCompletedCount(0);
                milestonesData.setMilestonesList(new ArrayList<>());
                return milestonesData;
            }

            // Build item dependencies map from item links
            Map<String, List<ItemLink>> itemDependenciesMap = new HashMap<>();
            // itemLinks is iterated without a null check, so a null list ends in the catch below
            // with empty milestone data.
            for (ItemLink link : itemLinks) {
                // The dependency key is the source user story, else the source feature, else the
                // generic source item. Each link is filed under one id only, and links with no
                // valid source id are dropped.
                String sourceItemId = link.getSourceUserStoryId() != null
                        ? link.getSourceUserStoryId()
                        : (link.getSourceFeatureId() != null ? link.getSourceFeatureId() : link.getSourceItemId());

                if (PropertyValidator.isValid(sourceItemId)) {
                    itemDependenciesMap.computeIfAbsent(sourceItemId, k -> new ArrayList<>()).add(link);
                }
            }

            // Process each milestone
            int atRiskCount = 0;
            int criticalCount = 0;
            int completedCount = 0;

            for (BacklogItem milestone : milestones) {
                MilestoneDataDTO milestoneData = new MilestoneDataDTO();

                // Basic milestone data
                milestoneData.setMilestoneId(milestone.getKey() != null ? milestone.getKey() : milestone.getId());
                milestoneData.setTitle(milestone.getTitle() != null ? milestone.getTitle() : "Untitled Milestone");

                // Extract and set itemType
                String itemType = extractItemType(milestone);
                milestoneData.setItemType(itemType);

                // Extract and set startDate
                String startDate = extractMilestoneDate(milestone);
                milestoneData.setStartDate(startDate);

                // Extract and set endDate for Phase
                if ("Phase".equals(itemType)) {
                    String endDate = extractPhaseEndDate(milestone);
                    milestoneData.setEndDate(endDate);
                }

                // Extract plannedDate (first) and actualDate (last) from fields.historyTags
                extractHistoryTagDates(milestone, milestoneData);

                // Status
                String status = determineMilestoneStatus(milestone);
                milestoneData.setStatus(status);
                if ("completed".equals(status)) {
                    completedCount++;
                }

                // Linked features
                List<String> linkedFeatureIds = extractLinkedFeatures(milestone, allItemsMap);
                milestoneData.setLinkedFeatureIds(linkedFeatureIds);
                milestoneData.setFeaturesCount(linkedFeatureIds.size());

                // Objectives derived from linked features
                List<String> linkedObjectives = deriveLinkedObjectives(linkedFeatureIds, itemWithObjectivesMap, objectivesMap);
                milestoneData.setLinkedObjectives(linkedObjectives);
                milestoneData.setObjectivesCount(linkedObjectives.size());

                // Blocking dependencies
                int blockingDependenciesCount = countBlockingDependencies(
                        linkedFeatureIds,
                        itemDependenciesMap,
                        filteredJiraDependencies,
                        allItemsMap
                );
                // The blocking count is computed before the risk level because it is an input to
                // calculateMilestoneRiskLevel.
                milestoneData.setBlockingDependenciesCount(blockingDependenciesCount);

                // Risk level
                String riskLevel = calculateMilestoneRiskLevel(milestone, linkedFeatureIds, allItemsMap, blockingDependenciesCount);
                milestoneData.setRiskLevel(riskLevel);
                if ("critical".equals(riskLevel)) {
                    criticalCount++;
                }
                // criticalCount is always a subset of atRiskCount; "low" and any other level count
                // toward neither. These lowercase levels are separate from the "High", "Medium"
                // and "Low" strings used for risks.
                if ("critical".equals(riskLevel) || "high".equals(riskLevel) || "medium".equals(riskLevel)) {
                    atRiskCount++;
                }

                milestonesList.add(milestoneData);
            }

            // Build milestones data DTO
            milestonesData.setTotal(milestonesList.size());
            milestonesData.setAtRiskCount(atRiskCount);
            milestonesData.setCriticalCount(criticalCount);
            milestonesData.setCompletedCount(completedCount);
            milestonesData.setMilestonesList(milestonesList);

            LOGGER.debug("Processed {} milestones: {} at risk, {} critical, {} completed",
                    milestonesList.size(), atRiskCount, criticalCount, completedCount);

        } catch (Exception e) {
            // Any exception in the try block ends here and yields the same all-zero result as a
            // session with no milestones. This includes a null itemLinks list or a failure in a
            // helper. Only the log tells the two cases apart.
            LOGGER.error("Error processing milestones: {}", StringUtils.getTraceString(e));
            // Return empty data on error
            milestonesData.setTotal(0);
            milestonesData.setAtRiskCount(0);
            milestonesData.setCriticalCount(0);
            milestonesData.setCompletedCount(0);
            milestonesData.setMilestonesList(new ArrayList<>());
        }

        return milestonesData;
    }

    /**
     * Extract milestone date from milestone fields (dueDate, milestoneDate, or similar)
     */
    private String extractMilestoneDate(BacklogItem milestone) throws Exception {
        if (milestone.getFields() != null) {
            // Common field names for milestone dates, tried in order, StartDate last
            String[] dateFieldNames = {"milestoneDate", "dueDate", "endDate", "targetDate", "StartDate"};
            // The first listed field that is present with a Date, String or Number value wins. A
            // present field holding null or another type falls through to the next name. Strings
            // are returned unchanged, so the yyyy-MM-dd format holds only for Date and Number
            // values.
            for (String fieldName : dateFieldNames) {
                if (milestone.getFields().containsKey(fieldName)) {
                    Object dateObj = milestone.getFields().get(fieldName);
                    if (dateObj instanceof Date) {
                        // SimpleDateFormat must not be shared between threads, and this service is
                        // a singleton, so a formatter is created per use. It formats in the JVM
                        // default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        return sdf.format((Date) dateObj);
                    } else if (dateObj instanceof String) {
                        return (String) dateObj;
                    } else if (dateObj instanceof Number) {
                        // Timestamp in milliseconds
                        Date date = new Date(((Number) dateObj).longValue());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        return sdf.format(date);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extract milestone date as Date object for comparison
     */
    private Date extractMilestoneDateAsDate(BacklogItem milestone) throws Exception {
        if (milestone.getFields() != null) {
            // Common field names for milestone dates
            String[] dateFieldNames = {"milestoneDate", "dueDate", "endDate", "targetDate"};
            for (String fieldName : dateFieldNames) {
                if (milestone.getFields().containsKey(fieldName)) {
                    Object dateObj = milestone.getFields().get(fieldName);
                    if (dateObj instanceof Date) {
                        return (Date) dateObj;
                    } else if (dateObj instanceof Number) {
                        // Timestamp in milliseconds
                        return new Date(((Number) dateObj).longValue());
                    } else if (dateObj instanceof String) {
                        // Try to parse date string
                        try {
                            // SimpleDateFormat is lenient by default: out-of-range months or days
                            // roll over instead of failing, and text after the date part is
                            // ignored. A string that does not start with a date is logged, and the
                            // next field name is tried.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            return sdf.parse((String) dateObj);
                        } catch (Exception e) {
                            // Could not parse date string, skipping
                            LOGGER.error("Could not parse date string: {}", dateObj);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extract itemType from milestone fields
     */
    private String extractItemType(BacklogItem item) throws Exception {
        if (item.getFields() != null && item.getFields().containsKey("itemType")) {
            Object itemTypeObj = item.getFields().get("itemType");
            // A missing or non-string itemType defaults to "Milestone", so only the exact string
            // "Phase" leads to the end-date lookup.
            if (itemTypeObj instanceof String) {
                return (String) itemTypeObj;
            }
        }
        // Default to "Milestone" if not specified
        return "Milestone";
    }

    /**
     * Extract end date for Phase items
     */
    private String extractPhaseEndDate(BacklogItem phase) throws Exception {
        if (phase.getFields() != null) {
            // EndDate field names - try EndDate first, then others
            String[] endDateFieldNames = {"EndDate", "phaseEndDate", "completionDate"};
            for (String fieldName : endDateFieldNames) {
                if (phase.getFields().containsKey(fieldName)) {
                    Object dateObj = phase.getFields().get(fieldName);
                    if (dateObj instanceof Date) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        return sdf.format((Date) dateObj);
                    } else if (dateObj instanceof String) {
                        return (String) dateObj;
                    } else if (dateObj instanceof Number) {
                        // Timestamp in milliseconds
                        Date date = new Date(((Number) dateObj).longValue());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        return sdf.format(date);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extract plannedDate (first of fields.historyTags) and actualDate (last of fields.historyTags)
     * from a list of ISO date strings.
     */
    private void extractHistoryTagDates(BacklogItem milestone, MilestoneDataDTO milestoneData) {
        try {
            if (milestone.getFields() == null) {
                return; // nothing to do
            }
            Object historyTagsObj = milestone.getFields().get("historyTags");
            // A missing key also returns here, because null is not a List.
            if (!(historyTagsObj instanceof List)) {
                return; // No actual historyTags recorded
            }
            List<?> historyTags = (List<?>) historyTagsObj;

            if (historyTags.isEmpty()) {
                return; // nothing to do
            }

            SimpleDateFormat outSdf = new SimpleDateFormat("yyyy-MM-dd");
            Object firstTag = historyTags.get(0);
            // A one-element historyTags list sets plannedDate and actualDate to the same value. A
            // null or blank first or last entry leaves that date unset, even when other entries
            // exist.
            if (firstTag != null && !firstTag.toString().trim().isEmpty()) {
                milestoneData.setPlannedDate(formatIsoDateString(firstTag.toString(), outSdf));
            }
            Object lastTag = historyTags.get(historyTags.size() - 1);
            if (lastTag != null && !lastTag.toString().trim().isEmpty()) {
                milestoneData.setActualDate(formatIsoDateString(lastTag.toString(), outSdf));
            }

        } catch (Exception e) {
            // Errors are logged and swallowed so one malformed milestone does not empty the whole
            // result. A plannedDate set before the failure is kept.
            LOGGER.warn("Error extracting historyTag dates for milestone {}: {}",
                    milestone.getId(), e.getMessage());
        }
    }

}
