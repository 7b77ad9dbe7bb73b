package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("unchecked")
public class ObjectiveServiceImpl implements ObjectiveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
    @Autowired
    private BaseItemRepository baseItemRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    /**
     * Walks the objective tree below the given child ids and marks the owning parent group as included
     * when an objective (or KR) overlaps the requested time period range.
     */
    private void applyTimePeriodFilterOnObjectivesByRange(List<String> childIds,
            HashMap<String, BaseItem> parentGroupMap, Instant filterStart, Instant filterEndExclusive,
            String objTpFieldId, String krTpFieldId, String objEndFieldId, String krEndFieldId, Boolean byObjectives,
            Boolean byKrs, Instant krFilterStart, Instant krFilterEndExclusive, boolean hasKrTimePeriodFilter) {
        // Recursive walk, one tree level per call: each call loads the given ids and queues their
        // child links for the next call. The group is found through parentGroupMap, which the
        // caller seeds and this method extends.
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(childIds)) {
            return;
        }
        List<BaseItem> baseItems = baseItemRepository.findByIdIn(new ArrayList<>(childIds));
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(baseItems)) {
            return;
        }
        ArrayList<String> subBaseItemIds = new ArrayList<>();
        for (BaseItem baseItem : baseItems) {
            // Items without a group entry are skipped, and their children are not queued, so that
            // branch is not visited.
            BaseItem parentGroup = parentGroupMap.get(baseItem.getId());
            if (!com.bradevan.safe.utils.PropertyValidator.isValid(parentGroup)) {
                continue;
            }
            if ("Objective-Committed".equals(baseItem.getType())) {
                // Objective range matching needs both bounds. If either bound is null, every
                // objective marks its group, just as when no range is given.
                if (filterStart != null && filterEndExclusive != null) {
                    // With a full range but byObjectives not true, objectives never mark their
                    // group; only KRs can.
                    if (Boolean.TRUE.equals(byObjectives) && baseItem.getFields() != null) {
                        AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(baseItem.getFields(),
                                objTpFieldId, objEndFieldId);
                        if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
                                filterStart, filterEndExclusive)) {
                            // Flags are only ever set to true here, never cleared. One matching
                            // item anywhere below a group is enough to include that group.
                            parentGroup.setIncludeInFilter(true);
                        }
                    }
                } else {
                    // No objective time period range requested: every objective keeps its group
                    parentGroup.setIncludeInFilter(true);
                }
            } else if ("KR".equals(baseItem.getType()) && Boolean.TRUE.equals(byKrs) && hasKrTimePeriodFilter
                    && baseItem.getFields() != null) {
                AbstractMap.SimpleEntry<Instant, Instant> itemRange = getItemDateRangeFromFields(baseItem.getFields(),
                        krTpFieldId, krEndFieldId);
                if (itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
                        krFilterStart, krFilterEndExclusive)) {
                    parentGroup.setIncludeInFilter(true);
                }
            }
            // Queue child objectives / KRs, remembering which group they belong to
            if (com.bradevan.safe.utils.PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                for (BaseItemLink itemLink : baseItem.getBaseItemLinks()) {
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(itemLink) && com.bradevan.safe.utils.PropertyValidator.isValid(itemLink.getLinkType())
                            && (EnumKendis.CHILD_OBJECTIVE.getCode().equals(itemLink.getLinkType())
                            || EnumKendis.PARENT_OKR.getCode().equalsIgnoreCase(itemLink.getLinkType()))) {
                        // The child inherits the current item's group, so a match several levels
                        // down still flags the top-level group.
                        subBaseItemIds.add(itemLink.getBaseItemId());
                        parentGroupMap.put(itemLink.getBaseItemId(), parentGroup);
                    }
                }
            }
        }
        // Recursion stops once a level yields no qualifying child links.
        if (com.bradevan.safe.utils.PropertyValidator.isValid(subBaseItemIds)) {
            applyTimePeriodFilterOnObjectivesByRange(subBaseItemIds, parentGroupMap, filterStart, filterEndExclusive,
                    objTpFieldId, krTpFieldId, objEndFieldId, krEndFieldId, byObjectives, byKrs, krFilterStart,
                    krFilterEndExclusive, hasKrTimePeriodFilter);
        }
    }

    /**
     * Keeps the objectives whose field value (read under fieldIdentifier) equals fieldValue,
     * or is contained in it when fieldValue is a list. An empty list keeps everything.
     */
    private List<BaseItem> filterObjectivesByFieldId(List<BaseItem> objectives, String fieldId, Object fieldValue,
            String fieldIdentifier) throws Exception {
        // An empty list means "no restriction": the result is a new list holding every objective,
        // so the caller may modify it freely.
        if (fieldValue instanceof List && ((List<?>) fieldValue).isEmpty()) {
            return new ArrayList<>(objectives);
        }
        List<BaseItem> filteredObjectives = new ArrayList<>();
        for (BaseItem objective : objectives) {
            // Objectives without the field, or without the identifier key inside it, are always
            // dropped. The field value must be a map keyed by identifier.
            if (com.bradevan.safe.utils.PropertyValidator.isValid(objective.getFields()) && objective.getFields().containsKey(fieldId)) {
                Map<String, Object> valueMap = (Map<String, Object>) objective.getFields().get(fieldId);
                if (com.bradevan.safe.utils.PropertyValidator.isValid(valueMap) && valueMap.containsKey(fieldIdentifier)) {
                    Object value = valueMap.get(fieldIdentifier);
                    // A list value matches by equals-based membership, so element types must
                    // agree. For example, a stored Long 5 does not match an Integer 5 in the list.
                    if (fieldValue instanceof List) {
                        List<?> fieldValueList = (List<?>) fieldValue;
                        if (fieldValueList.contains(value)) {
                            filteredObjectives.add(objective);
                        }
                        continue;
                    }
                    // For a non-list fieldValue, the call is made on fieldValue, so it must not be
                    // null here.
                    if (fieldValue.equals(value)) {
                        filteredObjectives.add(objective);
                    }
                }
            }
        }
        return filteredObjectives;
    }

    /**
     * Filter context DTO to hold all filter parameters for objectives and KRs
     */
    private static class FilterContext {
        List<String> responsibles;
        List<String> statuses;
        List<String> collections;
        List<String> teams;
        List<String> themes;
        String responsibleFieldId;
        String krResponsibleFieldId;
        String objTeamsFieldId;
        String krTeamsFieldId;
        String searchQuery;
        java.util.Map<String, Object> customFieldFilters;
        boolean currentThemeOnly;
        String currentThemeId;
        List<String> statusFilterTitlesNormalized;
        
        boolean hasResponsibles() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(responsibles);
        }
        
        boolean hasStatuses() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(statuses);
        }
        
        boolean hasCollections() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(collections);
        }
        
        boolean hasTeams() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(teams);
        }
        
        boolean hasThemes() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(themes);
        }
        
        boolean hasSearchQuery() {
            return com.bradevan.safe.utils.PropertyValidator.isValid(searchQuery);
        }
        
        boolean hasCustomFieldFilters() {
            return customFieldFilters != null && !customFieldFilters.isEmpty();
        }
        
        /**
         * The flag alone does nothing; a valid theme id is also required.
         */
        boolean hasCurrentThemeOnlyFilter() {
            return currentThemeOnly && com.bradevan.safe.utils.PropertyValidator.isValid(currentThemeId);
        }
        
        /**
         * True when at least one filter is active; custom field filters count only if the map is
         * non-empty.
         */
        boolean hasAnyFilter() {
            return hasResponsibles() || hasStatuses() || hasCollections() 
                || hasTeams() || hasThemes() || hasSearchQuery() || hasCurrentThemeOnlyFilter() || hasCustomFieldFilters();
        }
    }

    /**
     * Filter engine for objectives (and child KRs) - applies all filters in sequence:
     * 1. Time period filters (filterListOfObjectivesByTimePeriodRange or filterListOfObjecttivesAccordingToTimePeriods)
     * 2. Criteria filters (getObjectiveCriteriaMatchedIds)
     * The result is the intersection of both.
     * 
     * @param requestBody     The request filters
     * @param objectives      List of objectives to filter
     * @param level           Hierarchy level
     * @param fetchChildren   Passed on to the criteria matching
     * @param includeParent   When no criteria match, keep all objectives that survived the time filter
     * @param useMultiYearTimePeriodFilter When true, use filterListOfObjectivesByTimePeriodRange; otherwise filterListOfObjecttivesAccordingToTimePeriods
     * @param leveledTargetsDirectChildren When true at level 1, the time filter is skipped unless KR time periods are requested
     * @return Filtered list with includeInFilter flags set
     */
    public List<BaseItem> applyAllObjectiveFilters(HashMap<String, Object> requestBody, List<BaseItem> objectives, int level, boolean fetchChildren, boolean includeParent, boolean useMultiYearTimePeriodFilter, boolean leveledTargetsDirectChildren) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        LOGGER.debug("applyAllObjectiveFilters:start level={}, fetchChildren={}, includeParent={}, useMultiYearTimePeriodFilter={}, objectiveCount={}, leveled={}, leveledTargetsDirectChildren={}", level, fetchChildren, includeParent, useMultiYearTimePeriodFilter, objectives != null ? objectives.size() : 0, requestUsesLeveledObjectiveFilters(requestBody), leveledTargetsDirectChildren);

        boolean hasKrTpInRequest = requestBody != null && requestBody.get("krTimeperiods") instanceof Map
                && !((Map<?,?>) requestBody.get("krTimeperiods")).isEmpty();
        boolean hasObjTpInRequest = requestBody != null && requestBody.get("timeperiods") instanceof Map
                && !((Map<?,?>) requestBody.get("timeperiods")).isEmpty();
        // Skipped only when leveled filtering targets direct children at level 1 and no KR periods
        // were sent. A request with only objective periods still skips at that level.
        boolean skipTimeFilter = leveledTargetsDirectChildren && level == 1 && !hasKrTpInRequest;
        LOGGER.debug("[KRTP-DEBUG] applyAllObjectiveFilters:skipDecision level={} leveledTargetsDirectChildren={} hasObjTpInRequest={} hasKrTpInRequest={} skipTimeFilter={} krTimeperiodsRaw={} timeperiodsRaw={}", level, leveledTargetsDirectChildren, hasObjTpInRequest, hasKrTpInRequest, skipTimeFilter, requestBody != null ? requestBody.get("krTimeperiods") : null, requestBody != null ? requestBody.get("timeperiods") : null);
        if (!skipTimeFilter) {
            // 1. TIME-PERIOD FILTERS
            long timeFilterStart = System.currentTimeMillis();
            int beforeCount = objectives != null ? objectives.size() : 0;
            // The time filter may return a different list. From here on, objectives refers to the
            // survivors, so the criteria step and the flags only see those.
            objectives = useMultiYearTimePeriodFilter
                ? filterListOfObjectivesByTimePeriodRange(requestBody, objectives, level)
                : filterListOfObjecttivesAccordingToTimePeriods(requestBody, objectives, level);
            LOGGER.debug("Step [applyAllObjectiveFilters/TimePeriod Filter level={} useMultiYear={}]: {}ms ({} -> {})", level, useMultiYearTimePeriodFilter, System.currentTimeMillis() - timeFilterStart, beforeCount, objectives != null ? objectives.size() : 0);
        }
        LOGGER.debug("applyAllObjectiveFilters:afterTimeFilter level={}, remainingCount={}", level, objectives != null ? objectives.size() : 0);

        // 2. CRITERIA FILTERS (calls getObjectiveCriteriaMatchedIds)
        long criteriaStart = System.currentTimeMillis();
        Set<String> criteriaMatched = getObjectiveCriteriaMatchedIds(requestBody, objectives, level, fetchChildren, leveledTargetsDirectChildren);
        LOGGER.debug("Step [applyAllObjectiveFilters/Criteria Matching level={}]: {}ms ({} matched ids)", level, System.currentTimeMillis() - criteriaStart, criteriaMatched != null ? criteriaMatched.size() : 0);
        LOGGER.debug("applyAllObjectiveFilters:criteriaMatched level={}, matchedCount={}, sampleIds={}", level, criteriaMatched != null ? criteriaMatched.size() : 0, sampleIdSet(criteriaMatched, 25));

        // Time matched are objectives/KRs that survived time-period filtering
        Set<String> timeMatched = objectives.stream().map(BaseEntity::getId).collect(Collectors.toSet());

        // 3. With includeParent, an empty criteria match keeps all remaining objectives
        LOGGER.debug("Include parent: {}", includeParent);
        // With includeParent, an empty criteria result turns into "keep everything the time filter
        // kept". Example: time keeps {A,B,C} and criteria matches nothing. With includeParent the
        // result is {A,B,C}; without it, the result is empty.
        if (includeParent && criteriaMatched.isEmpty()) {
            LOGGER.debug("No children matched so including all children");
            criteriaMatched.addAll(objectives.stream().map(BaseEntity::getId).collect(Collectors.toSet()));
        }

        // 4. FINAL: Take INTERSECTION (time filter AND criteria filter)
        Set<String> finalMatched = intersectNonNull(timeMatched, criteriaMatched);
        LOGGER.debug("applyAllObjectiveFilters:final level={}, timeMatchedCount={}, finalMatchedCount={}, finalSampleIds={}", level, timeMatched.size(), finalMatched.size(), sampleIdSet(finalMatched, 25));

        // 5. Update includeInFilter flags
        for (BaseItem item : objectives) {
            item.setIncludeInFilter(finalMatched.contains(item.getId()));
        }

        // Keeps the input order of the time-filtered list.
        List<BaseItem> result = objectives.stream()
                .filter(BaseItem::isIncludeInFilter)
                .collect(Collectors.toList());
        LOGGER.debug("Completed applyAllObjectiveFilters level={}: {}ms total ({} -> {} items kept)", level, System.currentTimeMillis() - methodStartTime, objectives.size(), result.size());
        return result;
    }

    /**
     * Builds the objective list response. Only the objectiveGroups key is always present; batches,
     * sessions, sessionBoards and preliminaryCounts appear only when there is data or the caller
     * asked for them.
     */
    @Override
    public HashMap<String, Object> loadObjectivesListByObjectId(HashMap<String, Object> requestBody) {
        long methodStartTime = System.currentTimeMillis();
        try {
            HashMap<String, Object> responseData = new HashMap<>();
            long stepStartTime = System.currentTimeMillis();
            
            // Extract and log request parameters
            String sessionId = (String) requestBody.get("sessionId");
            Boolean isMockingMode = (Boolean) requestBody.get("isMockingMode");
            String viewId = (String) requestBody.get("viewId");
            String viewKey = (String) requestBody.get("viewKey");
            String responsibleFieldId = (String) requestBody.get("responsibleFieldId");
            Boolean includePreliminaryCounts = (Boolean) requestBody.get("includePreliminaryCounts");
            
            LOGGER.debug("Starting loadObjectivesListByObjectId for sessionId={}, viewId={}, viewKey={}, isMockingMode={}, includePreliminaryCounts={}", 
                sessionId, viewId, viewKey, isMockingMode, includePreliminaryCounts);
            LOGGER.debug("Step [Extract Request Params]: {}ms", System.currentTimeMillis() - stepStartTime);
            
            // Fetch top-level groups, then apply filters at level 0
            stepStartTime = System.currentTimeMillis();
            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
            List<BaseItem> objectiveGroupList = this.fetchObjectives(false, sessionId, true, null, null, isMockingMode, viewId, viewKey);
            LOGGER.debug("Step [Fetch Objective Groups]: {}ms ({} groups loaded)", System.currentTimeMillis() - stepStartTime, objectiveGroupList != null ? objectiveGroupList.size() : 0);
            
            stepStartTime = System.currentTimeMillis();
            int groupCountBeforeFilter = objectiveGroupList != null ? objectiveGroupList.size() : 0;
            // Level 0 with leveledTargetsDirectChildren false, so the time filter always runs
            // here. The multi-year range variant is used, children are fetched for matching, and
            // includeParent is off.
            objectiveGroupList = applyAllObjectiveFilters(requestBody, objectiveGroupList, 0, true, false, true, false);
            LOGGER.debug("Step [Apply All Objective Filters (level=0)]: {}ms ({} -> {} groups)", System.currentTimeMillis() - stepStartTime, groupCountBeforeFilter, objectiveGroupList != null ? objectiveGroupList.size() : 0);
            
            // Collect IDs from the FILTERED tree so ARTs/Sessions of hidden objectives are excluded
            stepStartTime = System.currentTimeMillis();
            Set<String> artIds = new HashSet<>();
            Set<String> linkedSessionIds = new HashSet<>();
            // Walks only groups that survived filtering, so links of filtered-out groups never
            // trigger a lookup.
            for (BaseItem grp : objectiveGroupList) {
                if (com.bradevan.safe.utils.PropertyValidator.isValid(grp.getBaseItemList())) {
                    for (BaseItem obj : grp.getBaseItemList()) {
                        if (com.bradevan.safe.utils.PropertyValidator.isValid(obj.getBaseItemLinks())) {
                            for (BaseItemLink link : obj.getBaseItemLinks()) {
                                // Non-archived ART links are collected from objectives and,
                                // further below, from the group itself. Linked sessions are
                                // collected only from objectives.
                                if (com.bradevan.safe.utils.PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive()) {
                                    artIds.add(link.getSessionId());
                                }
                                if (com.bradevan.safe.utils.PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.LINKED_SESSION.getCode()) && !link.isArchive()) {
                                    linkedSessionIds.add(link.getSessionId());
                                }
                            }
                        }
                    }
                    // Also collect ART links from group level
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(grp.getBaseItemLinks())) {
                        for (BaseItemLink link : grp.getBaseItemLinks()) {
                            if (com.bradevan.safe.utils.PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive()) {
                                artIds.add(link.getSessionId());
                            }
                        }
                    }
                }
            }
            // A link session id of "-1" is never resolved as a department or a batch.
            artIds.remove("-1");
            LOGGER.debug("Step [Collect ART/Session IDs from filtered tree]: {}ms ({} artIds, {} linkedSessionIds)", System.currentTimeMillis() - stepStartTime, artIds.size(), linkedSessionIds.size());
            
            // Load departments (WorkSpaces)
            stepStartTime = System.currentTimeMillis();
            String tenant = null;
            if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
                tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            }
            
            // Without a tenant in the user context, no department lookup is made, and every
            // collected ART id is tried as a batch instead.
            List<WorkSpace> departments = com.bradevan.safe.utils.PropertyValidator.isValid(tenant) ? 
                workSpaceRepository.findByIdInAndTenant(new ArrayList<>(artIds), tenant) : new ArrayList<>();
            // An id that resolves to a workspace of this tenant is treated as a department, not a
            // batch. The two lookups therefore never share an id.
            for (WorkSpace dpt : departments) {
                artIds.remove(dpt.getId());
            }
            LOGGER.debug("Step [Load Departments (WorkSpaces)]: {}ms ({} departments, {} artIds remain for batches)", System.currentTimeMillis() - stepStartTime, departments != null ? departments.size() : 0, artIds.size());
            
            // Load batches
            if (com.bradevan.safe.utils.PropertyValidator.isValid(artIds)) {
                stepStartTime = System.currentTimeMillis();
                List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(new ArrayList<>(artIds));
                responseData.put("batches", batches);
                LOGGER.debug("Step [Load Batches]: {}ms ({} batches)", System.currentTimeMillis() - stepStartTime, batches != null ? batches.size() : 0);
            }

            // Load linked sessions
            if (com.bradevan.safe.utils.PropertyValidator.isValid(linkedSessionIds)) {
                stepStartTime = System.currentTimeMillis();
                List<Session> linkedSessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));
                responseData.put("sessions", linkedSessions);
                LOGGER.debug("Step [Load Linked Sessions]: {}ms ({} sessions)", System.currentTimeMillis() - stepStartTime, linkedSessions != null ? linkedSessions.size() : 0);
                
                // Load SessionBoards for the linked Team sessions
                stepStartTime = System.currentTimeMillis();
                // Boards are looked up from the loaded Session entities, not from the raw id set.
                List<SessionBoard> sessionBoards = sessionBoardRepository.findBoardsForTeamsBySessionIn(linkedSessions);
                responseData.put("sessionBoards", sessionBoards);
                LOGGER.debug("Step [Load Session Boards for Teams]: {}ms ({} sessionBoards)", System.currentTimeMillis() - stepStartTime, sessionBoards != null ? sessionBoards.size() : 0);
            }
            
            // Add preliminary counts if requested
            HashMap<String, Integer> preliminaryCounts = new HashMap<>();
            // The isValid check comes before the unboxing, so a missing flag means no counts.
            if (com.bradevan.safe.utils.PropertyValidator.isValid(includePreliminaryCounts) && includePreliminaryCounts && PropertyValidator.isValid(objectiveGroupList)) {
        	    stepStartTime = System.currentTimeMillis();
        	    List<String> groupIds = objectiveGroupList.stream()
                        .map(BaseEntity::getId)
                        .collect(Collectors.toList());
                // Counts cover only the groups left after filtering.
                preliminaryCounts = getObjectiveGroupLinkedObjectivesCount(groupIds,
                        requestBody);
                responseData.put("preliminaryCounts", preliminaryCounts);
                LOGGER.debug("Step [Calculate Preliminary Counts]: {}ms ({} groups, {} counts)", System.currentTimeMillis() - stepStartTime, groupIds.size(), preliminaryCounts != null ? preliminaryCounts.size() : 0);
            } else {
                LOGGER.debug("Preparing Response Data without preliminary counts");
            }
            
            responseData.put("objectiveGroups", objectiveGroupList);
            
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.debug("Completed loadObjectivesListByObjectId for sessionId={}: {}ms total ({} groups, {} departments, {} linkedSessions, {} artIds-as-batches)", 
                sessionId, totalTime, objectiveGroupList != null ? objectiveGroupList.size() : 0,
                departments != null ? departments.size() : 0, 
                linkedSessionIds.size(),
                artIds.size());
            
            return responseData;
            
        } catch (KendisException kex) {
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.error("loadObjectivesListByObjectId failed after {}ms: {}", totalTime, kex.getMessage());
            throw kex;
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - methodStartTime;
            LOGGER.error("loadObjectivesListByObjectId failed after {}ms: {}", totalTime, e.getMessage());
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

        
    // Intersection of all non-null sets (the first set is modified in place); empty when all are null
    @SafeVarargs
    private final Set<String> intersectNonNull(Set<String>... sets) {
        return Arrays.stream(sets)
                .filter(Objects::nonNull)
                .reduce((a, b) -> {
                    a.retainAll(b);
                    return a;
                })
                .orElse(Collections.emptySet());
    }
}
