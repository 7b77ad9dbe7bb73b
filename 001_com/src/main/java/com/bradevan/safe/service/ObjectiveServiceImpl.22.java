package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.projections.BaseItemProjectionBaseItemLinks;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    /**
     * Holds the filter parameters taken from the request body
     */
    private static class FilterContext {
        List<String> responsibles;
        List<String> statuses;
        List<String> collections;
        String responsibleFieldId;
        String krResponsibleFieldId;
        String searchQuery;

        boolean hasResponsibles() { return PropertyValidator.isValid(responsibles); }
        boolean hasStatuses() { return PropertyValidator.isValid(statuses); }
        boolean hasCollections() { return PropertyValidator.isValid(collections); }
        boolean hasSearchQuery() { return PropertyValidator.isValid(searchQuery); }
    }

    /**
     * Counts the linked objectives of each group, applying the filters given in requestBody
     */
    @Override
    public HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> groupIds, HashMap<String, Object> requestBody) throws Exception {
        final String methodName = "getObjectiveGroupLinkedObjectivesCount";

        LOGGER.debug("{}: Starting filtered count calculation for {} groups", methodName, groupIds != null ? groupIds.size() : 0);

        // A null or empty group list returns an empty map rather than a map of zero counts.
        if (!PropertyValidator.isValid(groupIds) || groupIds.isEmpty()) {
            LOGGER.warn("{}: No group IDs provided, returning empty result", methodName);
            return new HashMap<>();
        }

        // Handle null requestBody by falling back to basic count
        if (requestBody == null) {
            LOGGER.warn("{}: No request body provided, falling back to unfiltered count", methodName);
            return getObjectiveGroupLinkedObjectivesCount(groupIds);
        }

        try {
            final HashMap<String, Integer> groupLinkedObjectivesCount = new HashMap<>();

            // Build filter context
            FilterContext filterContext = buildFilterContext(requestBody, methodName);

            // Check if filters are applied
            if (shouldUseUnfilteredCount(filterContext, requestBody, methodName)) {
                LOGGER.debug("{}: No filters applied, using optimized unfiltered count", methodName);
                return getObjectiveGroupLinkedObjectivesCount(groupIds);
            }

            // Get objectives with links to specified groups
            ObjectiveGroupMapping groupMapping = buildObjectiveGroupMapping(groupIds, methodName);
            // No groups found, or the lookup failed. This returns an empty map and does not fall
            // back to the unfiltered count.
            if (groupMapping == null) {
                return new HashMap<>();
            }

            // Initialize count map for all groups
            initializeGroupCounts(groupMapping.objectiveGroups, groupLinkedObjectivesCount);

            // Apply filters and count objectives
            int totalFilteredCount = applyFiltersAndCount(groupMapping, filterContext, requestBody, groupLinkedObjectivesCount, methodName);

            LOGGER.debug("{}: Completed filtered count calculation. Total objectives after filtering: {}", methodName, totalFilteredCount);
            return groupLinkedObjectivesCount;

        } catch (Exception e) {
            LOGGER.error("{}: Error calculating filtered objective counts. Group IDs: {}, Error: {}", methodName, groupIds, e.getMessage(), e);
            // Fallback to basic count calculation
            LOGGER.info("{}: Falling back to unfiltered count due to error", methodName);
            // Any failure in the filtered path returns unfiltered counts, so callers get a result
            // either way but cannot tell which kind it is.
            return getObjectiveGroupLinkedObjectivesCount(groupIds);
        }
    }

    /**
     * Extract filter parameters from requestBody into FilterContext
     */
    private FilterContext buildFilterContext(HashMap<String, Object> requestBody, String methodName) {
        try {
            FilterContext ctx = new FilterContext();
            ctx.responsibles = (List<String>) requestBody.get("responsibles");
            ctx.statuses = (List<String>) requestBody.get("statuses");
            ctx.collections = (List<String>) requestBody.get("collections");
            ctx.responsibleFieldId = (String) requestBody.get("responsibleFieldId");
            ctx.krResponsibleFieldId = (String) requestBody.get("krResponsibleFieldId");
            // The query is lowercased once here. A non-String value throws ClassCastException and
            // empties the whole context.
            ctx.searchQuery = requestBody.containsKey("searchQuery") && requestBody.get("searchQuery") != null ?
                ((String) requestBody.get("searchQuery")).toLowerCase() : null;

            logActiveFilters(ctx, methodName);
            return ctx;
        } catch (ClassCastException e) {
            LOGGER.warn("{}: Invalid filter parameter types in request body: {}", methodName, e.getMessage());
            // Valid filters in the same body are dropped too. Years and uniqueTags are still read
            // separately from the raw body.
            return new FilterContext(); // Empty context will result in no filtering
        }
    }

    /**
     * Log which filters are active for debugging
     */
    private void logActiveFilters(FilterContext ctx, String methodName) {
        // The summary string is only built when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder activeFilters = new StringBuilder();
            if (ctx.hasResponsibles()) activeFilters.append("responsibles(").append(ctx.responsibles.size()).append(") ");
            if (ctx.hasStatuses()) activeFilters.append("statuses(").append(ctx.statuses.size()).append(") ");
            if (ctx.hasCollections()) activeFilters.append("collections(").append(ctx.collections.size()).append(") ");
            if (ctx.hasSearchQuery()) activeFilters.append("search('").append(ctx.searchQuery).append("') ");

            if (activeFilters.length() > 0) {
                LOGGER.debug("{}: Active filters: {}", methodName, activeFilters.toString().trim());
            } else {
                LOGGER.debug("{}: No standard filters active", methodName);
            }
        }
    }

    /**
     * Determine if we should use the optimized unfiltered count method
     */
    private boolean shouldUseUnfilteredCount(FilterContext ctx, HashMap<String, Object> requestBody, String methodName) {
        // Any standard filter forces the filtered path, whatever the time filters say.
        if (ctx.hasResponsibles() || ctx.hasStatuses() || ctx.hasCollections() || ctx.hasSearchQuery()) {
            return false;
        }

        try {
            // Years and uniqueTags are only detected here. They are applied by
            // filterListOfObjecttivesAccordingToTimePeriods from the raw request body.
            List<Integer> years = (List<Integer>) requestBody.get("years");
            List<String> uniqueTags = (List<String>) requestBody.get("uniqueTags");
            boolean hasTimeFilters = PropertyValidator.isValid(years) || PropertyValidator.isValid(uniqueTags);

            if (!hasTimeFilters) {
                return true;
            } else {
                LOGGER.debug("{}: Time period filters detected - years: {}, tags: {}",
                    methodName, years != null ? years.size() : 0, uniqueTags != null ? uniqueTags.size() : 0);
                return false;
            }
        } catch (ClassCastException e) {
            LOGGER.warn("{}: Invalid time filter parameter types: {}", methodName, e.getMessage());
            // Malformed time filters take the filtered path. A failure there ends in the
            // unfiltered fallback of the caller.
            return false;
        }
    }

    /**
     * Build mapping between objectives and their groups for efficient processing
     */
    private ObjectiveGroupMapping buildObjectiveGroupMapping(List<String> groupIds, String methodName) {
        try {
            List<BaseItemProjectionBaseItemLinks> objectiveGroups = baseItemRepository.findByIdIn(groupIds, BaseItemProjectionBaseItemLinks.class);
            // A null or empty lookup result makes the caller return an empty map.
            if (!PropertyValidator.isValid(objectiveGroups)) {
                LOGGER.warn("{}: No objective groups found for provided IDs", methodName);
                return null;
            }

            // Build a map of objective IDs to their group IDs for efficient lookup
            Set<String> allObjectiveIds = new HashSet<>();
            Map<String, String> objectiveToGroupMap = new HashMap<>();

            // An objective linked from several groups maps only to the group iterated last, so it
            // is counted once, for that group. For example, if G1 links O1 and O2 and G2 links O2
            // and O3, then when all pass the counts are G1=1 and G2=2.
            for (BaseItemProjectionBaseItemLinks group : objectiveGroups) {
                if (!PropertyValidator.isValid(group.getBaseItemLinks())) {
                    continue;
                }

                int objectiveCount = 0;
                for (BaseItemLink link : group.getBaseItemLinks()) {
                    // Only non-archived links of type CHILD_GROUP_OBJECTIVE count as objectives.
                    if (isValidObjectiveLink(link)) {
                        allObjectiveIds.add(link.getBaseItemId());
                        objectiveToGroupMap.put(link.getBaseItemId(), group.getId());
                        objectiveCount++;
                    }
                }
                LOGGER.debug("{}: Group {} has {} linked objectives", methodName, group.getId(), objectiveCount);
            }

            LOGGER.debug("{}: Built mapping for {} total objectives across {} groups", methodName, allObjectiveIds.size(), objectiveGroups.size());
            return new ObjectiveGroupMapping(objectiveGroups, allObjectiveIds, objectiveToGroupMap);

        } catch (Exception e) {
            LOGGER.error("{}: Error building objective group mapping: {}", methodName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Check if a link is a valid objective link
     */
    private boolean isValidObjectiveLink(BaseItemLink link) {
        // Null link or null link type is rejected before equals is called, so neither can throw
        // here.
        return PropertyValidator.isValid(link) &&
               PropertyValidator.isValid(link.getLinkType()) &&
               link.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()) &&
               !link.isArchive();
    }

    /**
     * Initialize count map for all groups
     */
    private void initializeGroupCounts(List<BaseItemProjectionBaseItemLinks> objectiveGroups, HashMap<String, Integer> groupLinkedObjectivesCount) {
        for (BaseItemProjectionBaseItemLinks group : objectiveGroups) {
            groupLinkedObjectivesCount.put(group.getId(), 0);
        }
    }

    /**
     * Apply filters to objectives and count results per group
     */
    private int applyFiltersAndCount(ObjectiveGroupMapping groupMapping, FilterContext filterContext,
                                   HashMap<String, Object> requestBody,
                                   HashMap<String, Integer> groupLinkedObjectivesCount,
                                   String methodName) throws Exception {

        // The map already holds zeros for every group, so returning here still yields a count per
        // group.
        if (groupMapping.allObjectiveIds.isEmpty()) {
            LOGGER.debug("{}: No objectives to filter", methodName);
            return 0;
        }

        // Fetch objectives
        List<BaseItem> objectives;
        try {
            objectives = baseItemRepository.findByIdIn(new ArrayList<>(groupMapping.allObjectiveIds));
            LOGGER.debug("{}: Fetched {} objectives for filtering", methodName, objectives.size());
        } catch (Exception e) {
            LOGGER.error("{}: Error fetching objectives for filtering: {}", methodName, e.getMessage(), e);
            // Rethrown so the public method falls back to unfiltered counts instead of returning
            // partial zeros.
            throw e;
        }

        // Apply time period filtering first (reuse existing logic)
        try {
            // Time filtering runs on the whole fetched list before the per-objective filters.
            objectives = filterListOfObjecttivesAccordingToTimePeriods(requestBody, objectives, 1);
            LOGGER.debug("{}: After time period filtering: {} objectives remain", methodName, objectives.size());
        } catch (Exception e) {
            LOGGER.error("{}: Error applying time period filters: {}", methodName, e.getMessage(), e);
            throw e;
        }

        // Apply other filters and count per group
        int totalMatches = 0;
        for (BaseItem objective : objectives) {
            try {
                if (passesFilter(objective, filterContext)) {
                    // Objectives are fetched by the map's own keys, so a missing mapping means the
                    // repository returned an id that was not requested.
                    String groupId = groupMapping.objectiveToGroupMap.get(objective.getId());
                    if (groupId != null) {
                        groupLinkedObjectivesCount.put(groupId, groupLinkedObjectivesCount.getOrDefault(groupId, 0) + 1);
                        totalMatches++;
                    } else {
                        LOGGER.warn("{}: Objective {} passed filters but has no group mapping", methodName, objective.getId());
                    }
                }
            } catch (Exception e) {
                // A failing objective is logged and left uncounted. The remaining objectives are
                // still processed.
                LOGGER.warn("{}: Error filtering objective {}: {}", methodName, objective.getId(), e.getMessage());
                // Continue processing other objectives
            }
        }

        return totalMatches;
    }

    /**
     * Helper class to hold objective-group mapping data
     */
    private static class ObjectiveGroupMapping {
        final List<BaseItemProjectionBaseItemLinks> objectiveGroups;
        final Set<String> allObjectiveIds;
        final Map<String, String> objectiveToGroupMap;

        ObjectiveGroupMapping(List<BaseItemProjectionBaseItemLinks> objectiveGroups,
                            Set<String> allObjectiveIds,
                            Map<String, String> objectiveToGroupMap) {
            this.objectiveGroups = objectiveGroups;
            this.allObjectiveIds = allObjectiveIds;
            this.objectiveToGroupMap = objectiveToGroupMap;
        }
    }

}
