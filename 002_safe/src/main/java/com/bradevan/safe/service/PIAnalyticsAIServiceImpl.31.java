package com.bradevan.safe.service;

import com.bradevan.safe.dto.PIBoardStatsDTO;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PIAnalyticsAIServiceImpl implements PIAnalyticsAIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIAnalyticsAIServiceImpl.class);

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    // ==================== SCOPE VOLATILITY ====================

    /**
     * Calculates scope volatility metrics for tracking board.
     * Items without team containers count as added; planned items in "Removed",
     * "Cancelled" or "Deleted" status count as removed.
     *
     * Scope Volatility = (Features Removed + Stories Removed + Features Added + Stories Added)
     *                    / (Total Features + Total Stories) * 100
     */
    private void calculateScopeVolatility(PIBoardStatsDTO stats, List<Item> items) {
        try {
            int featuresAdded = 0, storiesAdded = 0;
            double storyPointsAdded = 0;
            int featuresRemoved = 0;
            int storiesRemoved = 0;
            double storyPointsRemoved = 0;

            for (Item item : items) {
                if (item == null) continue;

                // Check if item was initially planned (has team container)
                // Items WITHOUT team containers = ADDED during the PI
                // Items WITH team containers that became Removed/Cancelled/Deleted = REMOVED during the PI
                boolean isPlanned = PropertyValidator.isValid(item.getTeamContainers());

                double sp = item.getStoryPoints() != null ? item.getStoryPoints() : 0;

                if (!isPlanned) {
                    // Item was NOT in planning board - it was ADDED during the PI
                    if (isFeature(item)) {
                        featuresAdded++;
                    } else {
                        storiesAdded++;
                    }
                    storyPointsAdded += sp;
                } else {
                    // Item WAS in planning board - check if it was REMOVED during the PI
                    String statusCategory = getStatusCategory(item);
                    // Status names are matched exactly and case-sensitively. Planned items in any
                    // other status count as neither added nor removed.
                    if ("Removed".equals(statusCategory) || "Cancelled".equals(statusCategory) || "Deleted".equals(statusCategory)) {
                        if (isFeature(item)) {
                            featuresRemoved++;
                        } else {
                            storiesRemoved++;
                        }
                        storyPointsRemoved += sp;
                    }
                }
            }

            stats.setFeaturesAdded(featuresAdded);
            stats.setFeaturesRemoved(featuresRemoved);
            stats.setStoriesAdded(storiesAdded);
            stats.setStoriesRemoved(storiesRemoved);
            // Rounds to one decimal place, for example 12.345 becomes 123.45, then 123, then 12.3.
            stats.setStoryPointsAdded(Math.round(storyPointsAdded * 10.0) / 10.0);
            stats.setStoryPointsRemoved(Math.round(storyPointsRemoved * 10.0) / 10.0);

            // Calculate volatility: (items added + items removed) / total items * 100
            int totalFeatures = stats.getTotalFeatures();
            int totalStories = stats.getTotalStories();
            double totalSP = stats.getTotalStoryPoints();

            double volatility = 0.0;
            // Item counts drive the ratio, and story points are used only when no features or
            // stories are counted. Example: 2 features added, 1 story removed, 10 features and 20
            // stories in total gives 3 / 30 * 100 = 10.0. The totals are read from stats, so they
            // must be set before this runs. Changes can outnumber the total, so the result can
            // exceed 100.
            if (totalFeatures > 0 || totalStories > 0 || totalSP > 0) {
                // Count items that changed (added or removed)
                double totalChanges = featuresAdded + featuresRemoved + storiesAdded + storiesRemoved;
                double totalItems = totalFeatures + totalStories;

                if (totalItems > 0) {
                    volatility = (totalChanges / totalItems) * 100.0;
                } else if (totalSP > 0) {
                    volatility = ((storyPointsAdded + storyPointsRemoved) / totalSP) * 100.0;
                }
            }
            stats.setScopeVolatility(Math.round(volatility * 10.0) / 10.0);

            LOGGER.debug("Calculated scope volatility: features added={}, removed={}, volatility={}%",
                    featuresAdded, featuresRemoved, volatility);

        } catch (Exception e) {
            // Every output of this method is reset to zero so a failure part-way through leaves no
            // mix of old and new values.
            LOGGER.error("Error calculating scope volatility: {}", StringUtils.getTraceString(e));
            stats.setFeaturesAdded(0);
            stats.setFeaturesRemoved(0);
            stats.setStoriesAdded(0);
            stats.setStoriesRemoved(0);
            stats.setStoryPointsAdded(0.0);
            stats.setStoryPointsRemoved(0.0);
            stats.setScopeVolatility(0.0);
        }
    }

    /**
     * Extracts the capability/epic ID from a feature item.
     *
     * Checks in order:
     * 1. tfsFieldByKey.ParentId
     * 2. jiraFieldByKey.parent.id
     * 3. item.parent (DBRef).id — fallback
     */
    private String extractCapabilityIdFromFeature(Item feature) {
        if (feature == null) {
            return null;
        }

        // The id and title are read only for logging and do not affect the result.
        String featureId = feature.getId();
        String featureTitle = feature.getTitle();

        // 1. TFS path: tfsFieldByKey["ParentId"]
        Map<String, Object> tfsFieldByKey = feature.getTfsFieldByKey();
        if (tfsFieldByKey != null) {
            Object parentIdObj = tfsFieldByKey.get("ParentId");
            LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) tfsFieldByKey.ParentId={}", featureTitle, featureId, parentIdObj);
            // The first non-null source wins, so the order of the three checks decides which
            // parent is reported. An empty ParentId is still returned here; callers treat an empty
            // id as no capability.
            if (parentIdObj != null) {
                return parentIdObj.toString();
            }
        } else {
            LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) tfsFieldByKey=null", featureTitle, featureId);
        }

        // 2. Jira path: jiraFieldByKey["parent"].id
        Map<String, Object> jiraFieldByKey = feature.getJiraFieldByKey();
        if (jiraFieldByKey != null) {
            Object parentObj = jiraFieldByKey.get("parent");
            LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) jiraFieldByKey.parent={} (type={})", featureTitle, featureId, parentObj, parentObj != null ? parentObj.getClass().getSimpleName() : "null");
            // A parent value that is not a Map is ignored and the DBRef fallback is tried next.
            if (parentObj instanceof Map) {
                Object parentIdObj = ((Map<?, ?>) parentObj).get("id");
                if (parentIdObj != null) {
                    return parentIdObj.toString();
                }
            }
        } else {
            LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) jiraFieldByKey=null", featureTitle, featureId);
        }

        // 3. Parent DBRef fallback
        Item parentItem = feature.getParent();
        if (parentItem != null && PropertyValidator.isValid(parentItem.getId())) {
            LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) FALLBACK parent DBRef id={}", featureTitle, featureId, parentItem.getId());
            return parentItem.getId();
        }

        LOGGER.debug("[extractCapabilityId] feature='{}' (id={}) parent DBRef={} -> NO CAPABILITY FOUND", featureTitle, featureId, parentItem != null ? parentItem.getId() : "null");
        return null;
    }

    /**
     * Planning features with no capability parent: tracking feature ids keyed by origin / planning id
     * (matches how planning rows map to tracking rows for scope).
     */
    private void populatePlanningUngroupedFeatureIdsForLlm(PIBoardStatsDTO stats,
                                                           List<Item> plannedItems,
                                                           List<Item> trackingItems) {
        // When stats is null nothing is set. When either list is null an empty set is stored.
        Set<String> result = new HashSet<>();
        if (stats == null) {
            return;
        }
        if (plannedItems == null || trackingItems == null) {
            stats.setPlanningUngroupedFeatureIdsForLlm(result);
            return;
        }
        Map<String, String> keyToTrackingFeatureId = new HashMap<>();
        for (Item t : trackingItems) {
            if (t != null && PropertyValidator.isValid(t.getTeamContainers())
                    && Item.Type.Feature.name().equals(t.getType())) {
                // Both sides use the origin item id, or the item id if there is none, so a
                // planning feature finds its tracking copy. If two tracking features share a key,
                // the later one wins.
                String key = t.getOriginItemId() != null ? t.getOriginItemId() : t.getId();
                keyToTrackingFeatureId.put(key, t.getId());
            }
        }
        for (Item plannedItem : plannedItems) {
            if (plannedItem == null) {
                continue;
            }
            if (!PropertyValidator.isValid(plannedItem.getTeamContainers())
                    || !Item.Type.Feature.name().equals(plannedItem.getType())) {
                continue;
            }
            String capId = extractCapabilityIdFromFeature(plannedItem);
            // Features with a capability parent are skipped, so only planning-time ungrouped
            // features are kept.
            if (capId != null && !capId.isEmpty()) {
                continue;
            }
            String pKey = plannedItem.getOriginItemId() != null ? plannedItem.getOriginItemId() : plannedItem.getId();
            // The set holds tracking feature ids, not planning ids, so it can be matched against
            // feature_ids produced from tracking items.
            String tid = keyToTrackingFeatureId.get(pKey);
            if (tid != null) {
                result.add(tid);
            }
        }
        stats.setPlanningUngroupedFeatureIdsForLlm(result);
        LOGGER.debug("[Scope] planningUngroupedFeatureIdsForLlm: {} tracking feature_ids for planning-time ungrouped features", result.size());
    }

    /**
     * Counts LLM theme groups that existed at planning start.
     * Only counts themes that contain at least one planning-time ungrouped feature.
     */
    private int countLlmThemeGroupsAtPlanningStart(
            List<Map<String, Object>> featureThemeGroups,
            Set<String> planningUngroupedFeatureIds) {
        if (featureThemeGroups == null || featureThemeGroups.isEmpty()
                || planningUngroupedFeatureIds == null || planningUngroupedFeatureIds.isEmpty()) {
            LOGGER.debug("[countLlmThemes] Early return 0 — featureThemeGroups={}, planningUngroupedFeatureIds={}",
                    featureThemeGroups != null ? featureThemeGroups.size() : "null",
                    planningUngroupedFeatureIds != null ? planningUngroupedFeatureIds.size() : "null");
            return 0;
        }
        LOGGER.debug("[countLlmThemes] Checking {} LLM theme groups against {} planning ungrouped feature IDs: {}",
                featureThemeGroups.size(), planningUngroupedFeatureIds.size(), planningUngroupedFeatureIds);
        int count = 0;
        for (Map<String, Object> group : featureThemeGroups) {
            if (group == null) {
                continue;
            }
            String groupTheme = group.get("theme") != null ? group.get("theme").toString() : "unknown";
            Object idsObj = group.get("feature_ids");
            // Groups without a feature_ids list are skipped rather than counted.
            if (!(idsObj instanceof List)) {
                LOGGER.debug("[countLlmThemes] Group '{}' has no feature_ids list (type={})", groupTheme, idsObj != null ? idsObj.getClass().getSimpleName() : "null");
                continue;
            }
            List<?> featureIds = (List<?>) idsObj;
            boolean hasPlanning = false;
            for (Object o : featureIds) {
                // Ids are compared by their string form. A group counts once however many of its
                // ids match.
                if (o != null && planningUngroupedFeatureIds.contains(o.toString())) {
                    hasPlanning = true;
                    break;
                }
            }
            LOGGER.debug("[countLlmThemes] Group '{}' feature_ids={} -> hasPlanning={}", groupTheme, featureIds, hasPlanning);
            if (hasPlanning) {
                count++;
            }
        }
        LOGGER.debug("[countLlmThemes] Result: {} LLM theme groups existed at planning start", count);
        return count;
    }

    /**
     * Calculates scope changes between planned board and tracking board.
     * Uses added/removed items directly (not calculated from scope end).
     */
    private void calculateScopeChanges(PIBoardStatsDTO stats, SessionBoard sessionBoard, List<Team> teams, Map<String, TeamContainer> teamContainerMap) {
        try {
            List<SessionBoard> sortedBoards = getSortedSessionBoards(sessionBoard);
            // Returning here leaves every scope field in stats untouched.
            if (sortedBoards == null || sortedBoards.isEmpty()) {
                LOGGER.debug("No session boards found, skipping scope changes calculation");
                return;
            }

            SessionBoard planningBoard = getPlanningBoard(sortedBoards);
            SessionBoard trackingBoard = getTrackingBoard(sortedBoards);

            if (planningBoard == null) {
                LOGGER.debug("Planning board not found, skipping scope changes calculation");
                return;
            }

            // Fetch items from planning board for scope start
            List<Item> plannedItems = fetchItemsForScopeComparison(planningBoard);
            int scopeStartFeatures = 0;
            int scopeStartStories = 0;
            double scopeStartStoryPoints = 0;
            Set<String> plannedCapabilityIds = new java.util.HashSet<>();

            // Debug: Track planning board items
            LOGGER.debug("[Scope Evolution] Planning board id={}, total plannedItems={}", planningBoard.getId(), plannedItems.size());
            int skippedNullOrNoTeam = 0;

            for (Item item : plannedItems) {
                if (item == null) continue;

                // Only count items that have team assignments (actually scheduled items)
                // Items without teamContainers are from backlog, not from the committed scope

                if (Item.Type.Feature.name().equals(item.getType())) {
                    if (PropertyValidator.isValid(item.getTeamContainers())) {
                        scopeStartFeatures++;
                    } else {
                        // Not counted as a feature, but still used for capability counting
                        LOGGER.debug("[Scope Evolution] Feature '{}' (id={}) has no teamContainers — excluded from feature count but included for capability counting", item.getTitle(), item.getId());
                    }
                    // Features without team containers still add their capability, so the
                    // capability count can include unscheduled features.
                    String capId = extractCapabilityIdFromFeature(item);
                    LOGGER.debug("[Scope Evolution] Planning feature '{}' (id={}) -> capabilityId='{}'", item.getTitle(), item.getId(), capId);
                    if (capId != null && !capId.isEmpty()) {
                        plannedCapabilityIds.add(capId);
                    }
                }
                else if (Item.Type.UserStory.name().equals(item.getType())) {
                    // Only count user stories with team assignments
                    if (!PropertyValidator.isValid(item.getTeamContainers())) {
                        skippedNullOrNoTeam++;
                        continue;
                    }
                    double sp = item.getStoryPoints() != null ? item.getStoryPoints() : 0;
                    scopeStartStories++;
                    scopeStartStoryPoints += sp;
                }
            }
            LOGGER.debug("[Scope Evolution] Skipped {} stories (no teamContainers)", skippedNullOrNoTeam);
            LOGGER.debug("[Scope Evolution] scopeStartFeatures={}, plannedCapabilityIds={} (size={})", scopeStartFeatures, plannedCapabilityIds, plannedCapabilityIds.size());

            // Start values are stored before the tracking board is read, so they remain even when
            // no tracking board exists.
            stats.setScopeStartFeatures(scopeStartFeatures);
            stats.setScopeStartStories(scopeStartStories);
            stats.setScopeStartStoryPoints(Math.round(scopeStartStoryPoints * 10.0) / 10.0);
            stats.setScopeStartCapabilities(plannedCapabilityIds.size());

            // Fetch items from tracking board for scope end and calculate changes
            if (trackingBoard != null) {
                List<Item> trackingItems = fetchItemsForScopeComparison(trackingBoard);
                // This must run before calculateAddedRemovedItems and team state, which may read
                // the stored set.
                populatePlanningUngroupedFeatureIdsForLlm(stats, plannedItems, trackingItems);
                calculateAddedRemovedItems(stats, plannedItems, trackingItems);

                // Fetch team sprint velocities for Team State calculation
                List<TeamSprintVelocity> teamSprintVelocities = new ArrayList<>();
                // A failed velocity fetch leaves an empty list, and team state is still
                // calculated.
                try {
                    teamSprintVelocities = teamSprintVelocityRepository.findBySessionBoardId(planningBoard.getId());
                    LOGGER.debug("Fetched {} team sprint velocities from planning board", teamSprintVelocities.size());
                } catch (Exception e) {
                    LOGGER.warn("Error fetching team sprint velocities: {}", e.getMessage());
                }

                // Calculate Team State
                try {
                    Map<String, Object> teamState = calculateTeamState(teams, plannedItems, trackingItems, teamContainerMap, stats, teamSprintVelocities);
                    stats.setTeamState(teamState);
                    LOGGER.debug("Team State calculated with {} teams", teamState != null && teamState.containsKey("teams") ? ((List<?>) teamState.get("teams")).size() : 0);
                } catch (Exception e) {
                    LOGGER.error("Error calculating team state: {}", e.getMessage(), e);
                }
            } else {
                // With fewer than three boards there is no tracking board, so the end and change
                // figures are zero.
                LOGGER.debug("Tracking board not found, setting added/removed to 0");
                stats.setPlanningUngroupedFeatureIdsForLlm(new HashSet<>());
                stats.setScopeEndFeatures(0);
                stats.setScopeEndStories(0);
                stats.setScopeEndStoryPoints(0.0);
                stats.setScopeEndCapabilities(0);
                stats.setFeaturesAdded(0);
                stats.setFeaturesRemoved(0);
                stats.setStoriesAdded(0);
                stats.setStoriesRemoved(0);
                stats.setStoryPointsAdded(0.0);
                stats.setStoryPointsRemoved(0.0);
            }

            LOGGER.debug("Calculated scope changes: start features={}, stories={}, SP={}",
                    scopeStartFeatures, scopeStartStories, scopeStartStoryPoints);

        } catch (Exception e) {
            // Every scope field, start values included, is reset so no partial results remain.
            LOGGER.error("Error calculating scope changes: {}", StringUtils.getTraceString(e));
            stats.setPlanningUngroupedFeatureIdsForLlm(new HashSet<>());
            stats.setScopeStartFeatures(0);
            stats.setScopeStartStories(0);
            stats.setScopeStartStoryPoints(0.0);
            stats.setScopeStartCapabilities(0);
            stats.setScopeEndFeatures(0);
            stats.setScopeEndStories(0);
            stats.setScopeEndStoryPoints(0.0);
            stats.setScopeEndCapabilities(0);
            stats.setFeaturesAdded(0);
            stats.setFeaturesRemoved(0);
            stats.setStoriesAdded(0);
            stats.setStoriesRemoved(0);
            stats.setStoryPointsAdded(0.0);
            stats.setStoryPointsRemoved(0.0);
        }
    }

    /**
     * Gets session boards sorted by sequence.
     */
    private List<SessionBoard> getSortedSessionBoards(SessionBoard sessionBoard) throws Exception {
        if (sessionBoard == null || sessionBoard.getSession() == null) {
            return null;
        }

        List<SessionBoard> boards = sessionBoardRepository.findBySessionId(sessionBoard.getSession().getId());
        if (!PropertyValidator.isValid(boards)) {
            return null;
        }

        // Boards without a state or sequence are dropped, and the rest are sorted by ascending
        // sequence. Null is returned when there is no session or no boards.
        return boards.stream()
                .filter(b -> b.getState() != null && b.getState().getSequence() != null)
                .sorted(Comparator.comparing(b -> b.getState().getSequence()))
                .collect(Collectors.toList());
    }

    /**
     * Gets the planning board (first or second board depending on structure).
     */
    private SessionBoard getPlanningBoard(List<SessionBoard> sortedBoards) {
        if (sortedBoards == null || sortedBoards.isEmpty()) {
            return null;
        }

        // A single board serves as the planning board. With two or more, the second board by
        // sequence is used.
        if (sortedBoards.size() == 1) {
            return sortedBoards.get(0);
        } else if (sortedBoards.size() >= 2) {
            return sortedBoards.get(1);
        }

        return null;
    }

    /**
     * Gets the tracking board (third board, if present).
     */
    private SessionBoard getTrackingBoard(List<SessionBoard> sortedBoards) {
        if (sortedBoards == null || sortedBoards.isEmpty()) {
            return null;
        }

        // The third board by sequence is the tracking board. Fewer than three boards gives null.
        if (sortedBoards.size() >= 3) {
            return sortedBoards.get(2);
        }

        return null;
    }

    /**
     * Fetches items from a session board for scope comparison.
     */
    private List<Item> fetchItemsForScopeComparison(SessionBoard board) throws Exception {
        if (board == null) {
            return new ArrayList<>();
        }

        final String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();

        // Board ids that are not valid ObjectIds are matched as plain strings
        try {
            // The ObjectId constructor throws on ids that are not valid ObjectId hex strings. The
            // catch then matches the raw string against the embedded id field instead of the DBRef
            // $id.
            ObjectId objectId = new ObjectId(board.getId());
            query.addCriteria(Criteria.where("sessionBoards.$id").is(objectId));
        } catch (Exception e) {
            query.addCriteria(Criteria.where("sessionBoards.id").is(board.getId()));
        }

        // Archived items and items from other tenants are excluded. The tenant is taken from the
        // current user's company.
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));

        // Minimal fields needed for counting and capability extraction
        query.fields().include("_id");
        query.fields().include("type");
        query.fields().include("storyPoints");
        query.fields().include("teamContainers");
        query.fields().include("jiraKey");
        query.fields().include("kendisKey");
        query.fields().include("title");
        query.fields().include("tfsId");
        query.fields().include("parent");
        query.fields().include("status");
        query.fields().include("originItemId");
        query.fields().include("tfsFieldByKey");
        query.fields().include("jiraFieldByKey");

        return mongoTemplate.find(query, Item.class);
    }

}
