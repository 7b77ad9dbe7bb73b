package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    // ==================== Time Period Filter ====================

    /**
     * Extracted time period filter configuration from requestBody.
     * Shared by the legacy and leveled filter paths.
     */
    private static final class TimePeriodFilterParams {
        boolean hasObjTp;
        Instant objStart;
        Instant objEndExclusive;
        boolean hasKrTp;
        Instant krStart;
        Instant krEndExclusive;
        String objTpFieldId = "";
        String krTpFieldId = "";
        String objEndFieldId = "";
        String krEndFieldId = "";
        Boolean byObjectives = true;
        Boolean byKrs = true;

        boolean hasAny() { return hasObjTp || hasKrTp; }
    }

    /**
     * Builds timeperiod bounding ranges from the request body (objective timeperiods and KR timeperiods)
     * and returns structured filter parameters for use in objective matching.
     */
    private TimePeriodFilterParams parseTimePeriodFilterParamsFromRequest(HashMap<String, Object> requestBody) {
        TimePeriodFilterParams tp = new TimePeriodFilterParams();
        // A null body yields the defaults: both ranges off, every field id empty and both join
        // toggles true.
        if (requestBody == null) return tp;

        // Objective timeperiods
        LinkedHashMap<String, List<String>> objLinkedPeriods = extractLinkedTimePeriods(requestBody.get("timeperiods"));
        if (!objLinkedPeriods.isEmpty()) {
            var range = getFilterBoundingRange(objLinkedPeriods);
            // When no bounding range can be derived, the objective range stays off even though
            // periods were sent, and hasAny() may then return false.
            if (range != null) {
                tp.objStart = range.getKey();
                tp.objEndExclusive = range.getValue();
                tp.hasObjTp = true;
            }
        }

        // KR timeperiods
        LinkedHashMap<String, List<String>> krLinkedPeriods = extractLinkedTimePeriods(requestBody.get("krTimeperiods"));
        if (!krLinkedPeriods.isEmpty()) {
            var range = getFilterBoundingRange(krLinkedPeriods);
            if (range != null) {
                tp.krStart = range.getKey();
                tp.krEndExclusive = range.getValue();
                tp.hasKrTp = true;
            }
        }

        // Field ids and join toggles
        if (tp.hasObjTp || tp.hasKrTp) {
            tp.objTpFieldId = requestBody.get("timePeriodFieldId") != null ? requestBody.get("timePeriodFieldId").toString() : "";
            tp.krTpFieldId = requestBody.get("timePeriodKRFieldId") != null ? requestBody.get("timePeriodKRFieldId").toString() : "";
            tp.objEndFieldId = requestBody.get("endTimePeriodFieldId") != null ? requestBody.get("endTimePeriodFieldId").toString() : "";
            tp.krEndFieldId = requestBody.get("endTimePeriodKRFieldId") != null ? requestBody.get("endTimePeriodKRFieldId").toString() : "";
            // A present byObjectives or byKrs value must be a Boolean; any other type, such as the
            // string "false", throws ClassCastException here.
            tp.byObjectives = requestBody.get("byObjectives") != null ? (Boolean) requestBody.get("byObjectives") : true;
            tp.byKrs = requestBody.get("byKrs") != null ? (Boolean) requestBody.get("byKrs") : true;
        }
        return tp;
    }

    /**
     * Extracts a linked timeperiods map ({year → [tags]}) from a raw request map.
     * Tags are trimmed; empty/absent input returns an empty map.
     *
     * Non-list values and null keys are skipped.
     */
    private LinkedHashMap<String, List<String>> extractLinkedTimePeriods(Object raw) {
        // LinkedHashMap keeps the years in request order.
        LinkedHashMap<String, List<String>> linkedPeriods = new LinkedHashMap<>();
        // Null or any non-Map value gives an empty map, which the caller treats as no time period
        // filter.
        if (!(raw instanceof Map)) return linkedPeriods;

        Map<String, Object> timeperiods = (Map<String, Object>) raw;
        if (timeperiods.isEmpty()) return linkedPeriods;

        for (Map.Entry<String, Object> e : timeperiods.entrySet()) {
            String year = e.getKey();
            Object val = e.getValue();
            // Entries with a null year or a non-list value are skipped rather than failing the
            // request.
            if (year == null || !(val instanceof List)) continue;
            List<String> tags = new ArrayList<>();
            for (Object o : (List<?>) val) {
                // Null tags are dropped and the rest are converted to strings and trimmed, so ["
                // Q1 ", null, 2] becomes ["Q1", "2"].
                if (o != null) tags.add(o.toString().trim());
            }
            // A year whose tags were all null is left out, so a map of only such years counts as
            // empty.
            if (!tags.isEmpty()) {
                linkedPeriods.put(year, tags);
            }
        }
        return linkedPeriods;
    }

    // ==================== Filter Entry Point ====================

    /**
     * Applies all server-side filters on fetched data, dispatching to the leveled
     * or the legacy path depending on the request.
     */
    private void applyAllFiltersOnFetchedData(HashMap<String, Object> requestBody,
                                               List<BaseItem> objectiveGroupList,
                                               Map<String, BaseItem> piObjectivesById) throws Exception {
        long methodStartTime = System.currentTimeMillis();

        // An invalid body returns before any filtering, so the group list and PI map come back
        // unchanged.
        if (!PropertyValidator.isValid(requestBody)) {
            LOGGER.debug("applyAllFiltersOnFetchedData: skipping — invalid requestBody");
            return;
        }

        boolean leveled = requestUsesLeveledObjectiveFilters(requestBody);

        LOGGER.debug("Starting applyAllFiltersOnFetchedData: path={}, groupCount={}, piCount={}",
                leveled ? "Leveled" : "Legacy",
                objectiveGroupList != null ? objectiveGroupList.size() : 0,
                piObjectivesById != null ? piObjectivesById.size() : 0);

        if (leveled) {
            applyAllFiltersOnFetchedDataLeveled(requestBody, objectiveGroupList, piObjectivesById);
        } else {
            applyAllFiltersOnFetchedDataLegacy(requestBody, objectiveGroupList, piObjectivesById);
        }

        LOGGER.debug("Completed applyAllFiltersOnFetchedData ({}): {}ms total (groupsAfter={}, piAfter={})",
                leveled ? "Leveled" : "Legacy",
                System.currentTimeMillis() - methodStartTime,
                objectiveGroupList != null ? objectiveGroupList.size() : 0,
                piObjectivesById != null ? piObjectivesById.size() : 0);
    }

    // ==================== Path 1: Legacy ====================

    private void applyAllFiltersOnFetchedDataLegacy(HashMap<String, Object> requestBody,
                                                    List<BaseItem> objectiveGroupList,
                                                    Map<String, BaseItem> piObjectivesById) throws Exception {
        // 1. Build criteria context
        FilterContext ctx = new FilterContext();
        ctx.responsibles = normalizeIdListForFilters(requestBody.get("responsibles"));
        ctx.statuses = normalizeIdListForFilters(requestBody.get("statuses"));
        resolveStatusFilterTitlesFromIds(ctx);
        ctx.collections = normalizeIdListForFilters(requestBody.get("collections"));
        ctx.teams = normalizeIdListForFilters(requestBody.get("teams"));
        ctx.themes = normalizeIdListForFilters(requestBody.get("themes"));
        ctx.responsibleFieldId = (String) requestBody.get("responsibleFieldId");
        ctx.krResponsibleFieldId = (String) requestBody.get("krResponsibleFieldId");
        ctx.objTeamsFieldId = requestBody.get("objTeamsFieldId") != null ? requestBody.get("objTeamsFieldId").toString() : null;
        ctx.krTeamsFieldId = requestBody.get("KRTeamsFieldId") != null ? requestBody.get("KRTeamsFieldId").toString() : null;
        // A present searchQuery key must hold a non-null String; the query is stored lowercased.
        ctx.searchQuery = requestBody.containsKey("searchQuery") ? ((String) requestBody.get("searchQuery")).toLowerCase() : null;
        applyCurrentThemeOnlyFromRequest(requestBody, ctx);
        ctx.customFieldFilters = requestBody.get("customFieldFilters") instanceof Map
                ? (Map) requestBody.get("customFieldFilters") : null;

        // Checked only after every context field is set, so it sees the full criteria.
        boolean hasCriteriaFilters = ctx.hasAnyFilter();

        // 2. Build timeperiod set from linked timeperiods in the request body.
        TimePeriodFilterParams tp = parseTimePeriodFilterParamsFromRequest(requestBody);
        boolean hasTimePeriodFilter = tp.hasAny();

        LOGGER.debug("applyAllFiltersOnFetchedDataLegacy: hasCriteriaFilters={}, hasObjTp={}, hasKrTp={}",
                hasCriteriaFilters, tp.hasObjTp, tp.hasKrTp);

        // With neither criteria nor time periods, nothing is pruned and both inputs come back
        // unchanged.
        if (!hasCriteriaFilters && !hasTimePeriodFilter) {
            LOGGER.debug("applyAllFiltersOnFetchedDataLegacy: no filters, skipping");
            return;
        }

        // 3. Single-pass: collect valid IDs from all group trees
        long stepStartTime = System.currentTimeMillis();
        Set<String> validIds = new HashSet<>();
        // Past the early return, objectiveGroupList and piObjectivesById must be non-null; neither
        // is null-checked from here on.
        for (BaseItem objGrp : objectiveGroupList) {
            if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
                for (BaseItem obj : objGrp.getBaseItemList()) {
                    collectGroupTreeMatchIds(obj, hasTimePeriodFilter, tp, hasCriteriaFilters, ctx, validIds);
                }
            }
        }
        LOGGER.debug("Step [Legacy/Collect Tree Match IDs]: {}ms ({} valid ids)",
                System.currentTimeMillis() - stepStartTime, validIds.size());

        // 4. Compute valid PI Objective IDs with the same criteria and time period settings
        stepStartTime = System.currentTimeMillis();
        // Legacy uses the same context and time period settings for PI objectives, with no second
        // context.
        Set<String> validPiIds = computeValidPiObjectiveIds(piObjectivesById, hasTimePeriodFilter, hasCriteriaFilters, tp, ctx, null, false);
        // retainAll on the key set removes entries from the caller's map itself.
        piObjectivesById.keySet().retainAll(validPiIds);
        LOGGER.debug("Step [Legacy/Compute Valid PI Objectives]: {}ms ({} PI valid, {} retained)",
                System.currentTimeMillis() - stepStartTime, validPiIds.size(), piObjectivesById.size());

        // 5. Prune group trees to only valid top-level objectives
        stepStartTime = System.currentTimeMillis();
        int totalBefore = 0, totalAfter = 0;
        for (BaseItem objGrp : objectiveGroupList) {
            if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
                totalBefore += objGrp.getBaseItemList().size();
                // Top-level objectives are removed before deep pruning, so
                // pruneGroupTreeToValidIds only walks objectives that are kept.
                objGrp.getBaseItemList().removeIf(obj -> !validIds.contains(obj.getId()));
                totalAfter += objGrp.getBaseItemList().size();
                // Deep-prune each top-level objective's child tree
                for (BaseItem obj : objGrp.getBaseItemList()) {
                    pruneGroupTreeToValidIds(obj, validIds);
                }
            }
        }
        int groupsBefore = objectiveGroupList.size();
        // A group is dropped once none of its objectives remain; the group itself is never
        // matched.
        objectiveGroupList.removeIf(objGrp -> !PropertyValidator.isValid(objGrp.getBaseItemList()) || objGrp.getBaseItemList().isEmpty());
        // Prune PI objective trees to only valid IDs
        for (BaseItem item : piObjectivesById.values()) {
            if (PropertyValidator.isValid(item.getBaseItemList())) {
                // Only the direct children of each kept PI objective are pruned against the PI
                // ids; deeper levels are left as they are.
                item.getBaseItemList().removeIf(child -> !validPiIds.contains(child.getId()));
            }
        }
        LOGGER.debug("Step [Legacy/Prune Trees]: {}ms (top-level {} -> {}, groups {} -> {})",
                System.currentTimeMillis() - stepStartTime,
                totalBefore, totalAfter,
                groupsBefore, objectiveGroupList.size());
    }

    // ==================== Path 2: Leveled ====================

    /**
     * Leveled filter strategy using separate L1 and L2 filter contexts.
     *
     * 1. collect matching ids from the group trees,
     * 2. restrict PI objectives when L2 criteria are set,
     * 3. prune group trees and PI trees to the matching ids.
     */
    private void applyAllFiltersOnFetchedDataLeveled(HashMap<String, Object> requestBody,
                                                     List<BaseItem> objectiveGroupList,
                                                     Map<String, BaseItem> piObjectivesById) throws Exception {
        FilterContext ctxL1 = buildLeveledFilterContext(requestBody, "L1-", true);
        FilterContext ctxL2 = buildLeveledFilterContext(requestBody, "L2-", false);
        // Status titles are resolved only for the L2 context; L1 statuses stay as sent.
        resolveStatusFilterTitlesFromIds(ctxL2);

        LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:start groups={}, piCount={}, ctxL1={}, ctxL2={}",
                objectiveGroupList != null ? objectiveGroupList.size() : 0,
                piObjectivesById != null ? piObjectivesById.size() : 0,
                describeFilterContext(ctxL1),
                describeFilterContext(ctxL2));

        boolean hasL1Criteria = ctxL1.hasAnyFilter();
        boolean hasL2Criteria = ctxL2.hasAnyFilter();
        TimePeriodFilterParams tp = parseTimePeriodFilterParamsFromRequest(requestBody);
        boolean hasTimePeriodFilter = tp.hasAny();
        LOGGER.debug("applyAllFiltersOnFetchedDataLeveled: hasL1Criteria={}, hasL2Criteria={}, hasObjTp={}, hasKrTp={}",
                hasL1Criteria, hasL2Criteria, tp.hasObjTp, tp.hasKrTp);
        // Time periods alone are enough to run the leveled path, even with no L1 or L2 criteria.
        if (!hasL1Criteria && !hasL2Criteria && !hasTimePeriodFilter) {
            LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:skip no criteria/time filters");
            return;
        }

        // Step 1: single-pass tree matcher over all group trees
        long stepStartTime = System.currentTimeMillis();
        Set<String> validIds = new HashSet<>();
        for (BaseItem objGrp : objectiveGroupList) {
            if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
                for (BaseItem obj : objGrp.getBaseItemList()) {
                    collectLeveledGroupTreeMatchIds(obj, hasTimePeriodFilter, tp, hasL1Criteria, ctxL1, hasL2Criteria, ctxL2, validIds);
                }
            }
        }
        LOGGER.debug("Step [Leveled/Collect Tree Match IDs]: {}ms ({} valid ids)",
                System.currentTimeMillis() - stepStartTime, validIds.size());
        LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:treeValidIds count={}, sample={}",
                validIds.size(), sampleIdSet(validIds, 50));

        // Step 2: PI ids, only when L2 criteria are set
        boolean hasPiCriteria = hasL2Criteria;
        Set<String> validPiIds = null;
        // Without L2 criteria the PI map and its children are left entirely unfiltered, even when
        // L1 criteria or time periods are set.
        if (hasPiCriteria) {
            stepStartTime = System.currentTimeMillis();
            // Time periods are not applied to PI objectives here (hasTimePeriodFilter passed as false)
            validPiIds = computeValidPiObjectiveIds(piObjectivesById, false, hasPiCriteria, tp, ctxL1, ctxL2, true);
            LOGGER.debug("Step [Leveled/Compute Valid PI Objectives]: {}ms ({} PI valid)",
                    System.currentTimeMillis() - stepStartTime, validPiIds.size());
            LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:piValidIds count={}, sample={}",
                    validPiIds.size(), sampleIdSet(validPiIds, 50));
            // Entries not in validPiIds are removed from the caller's map.
            piObjectivesById.keySet().retainAll(validPiIds);
        } else {
            LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:piValidIds retained all (no L2 criteria) count={}",
                    piObjectivesById.size());
        }

        // Step 3: prune group trees to the collected ids
        stepStartTime = System.currentTimeMillis();
        int beforeTopCount = 0;
        int afterTopCount = 0;
        for (BaseItem objGrp : objectiveGroupList) {
            if (PropertyValidator.isValid(objGrp.getBaseItemList())) {
                beforeTopCount += objGrp.getBaseItemList().size();
                // Top-level objectives must be valid before descendant pruning.
                objGrp.getBaseItemList().removeIf(obj -> !validIds.contains(obj.getId()));
                afterTopCount += objGrp.getBaseItemList().size();
                for (BaseItem obj : objGrp.getBaseItemList()) {
                    pruneGroupTreeToValidIds(obj, validIds);
                }
            }
        }
        LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:topObjectives before={}, after={}", beforeTopCount, afterTopCount);
        int groupsBeforePrune = objectiveGroupList.size();
        objectiveGroupList.removeIf(objGrp -> !PropertyValidator.isValid(objGrp.getBaseItemList()) || objGrp.getBaseItemList().isEmpty());
        // validPiIds is null exactly when there were no L2 criteria, which skips PI child pruning.
        if (validPiIds != null) {
            // validPiIds is assigned twice, so it is not effectively final; this copy lets the
            // lambda capture it.
            Set<String> piIdsForChildPrune = validPiIds;
            for (BaseItem item : piObjectivesById.values()) {
                if (PropertyValidator.isValid(item.getBaseItemList())) {
                    item.getBaseItemList().removeIf(child -> !piIdsForChildPrune.contains(child.getId()));
                }
            }
        }
        LOGGER.debug("Step [Leveled/Prune Trees]: {}ms (top-level {} -> {}, groups {} -> {})",
                System.currentTimeMillis() - stepStartTime,
                beforeTopCount,
                afterTopCount,
                groupsBeforePrune,
                objectiveGroupList.size());
        LOGGER.debug("applyAllFiltersOnFetchedDataLeveled:done groupsAfter={}, piAfter={}",
                objectiveGroupList.size(), piObjectivesById.size());
    }
    /**
     * Post-load: keeps only direct children of the objective that match L2 filter criteria.
     * Mutates {@code objective.getBaseItemList()}. Uses request params prefixed with {@code L2-}.
     */
    private void pruneExpandedObjectiveDirectChildrenByL2(HashMap<String, Object> requestBody,
                                                         BaseItem objective) throws Exception {
        // A null objective or one without children is left unchanged.
        if (objective == null || !PropertyValidator.isValid(objective.getBaseItemList())) {
            return;
        }
        FilterContext ctxL2 = buildLeveledFilterContext(requestBody, "L2-", false);
        resolveStatusFilterTitlesFromIds(ctxL2);
        // With no L2 criteria the children list is left as it is, including any null entries.
        if (!ctxL2.hasAnyFilter()) {
            return;
        }
        // The kept children go into a new list that replaces the old one; order is preserved and
        // null children are dropped.
        List<BaseItem> next = new ArrayList<>();
        for (BaseItem child : objective.getBaseItemList()) {
            if (child == null) {
                continue;
            }
            // Only direct children are tested; grandchildren of a kept child are not filtered.
            if (passesFilter(child, ctxL2)) {
                next.add(child);
            }
        }
        objective.setBaseItemList(next);
    }

    /**
     * Sets drop duplicate ids that come from repeated links or teams across the trees.
     */
    private static final class HierarchyFilterAccumulator {
        final Set<String> themeIds = new HashSet<>();
        final Set<String> artSessionIds = new HashSet<>();
        final Set<String> linkedSessionIds = new HashSet<>();
        final Set<String> teamIds = new HashSet<>();
    }

    private void accumulateHierarchyFilterLink(BaseItemLink link, HierarchyFilterAccumulator acc) {
        // Archived links contribute nothing to any set.
        if (link == null || link.isArchive()) {
            return;
        }
        if (PropertyValidator.isValid(link.getLinkType())
                && EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType())
                && PropertyValidator.isValid(link.getThemeId())) {
            acc.themeIds.add(link.getThemeId());
        }
        // A "custom-view" link, matched case-insensitively, adds its base item id to the theme
        // ids.
        if (PropertyValidator.isValid(link.getType())
                && "custom-view".equalsIgnoreCase(link.getType())
                && PropertyValidator.isValid(link.getBaseItemId())) {
            acc.themeIds.add(link.getBaseItemId());
        }
        // ART objective links and linked-session links feed separate session sets, keyed by the
        // same session id field.
        if (PropertyValidator.isValid(link.getLinkType())
                && EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType())
                && PropertyValidator.isValid(link.getSessionId())) {
            acc.artSessionIds.add(link.getSessionId());
        }
        if (PropertyValidator.isValid(link.getLinkType())
                && EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType())
                && PropertyValidator.isValid(link.getSessionId())) {
            acc.linkedSessionIds.add(link.getSessionId());
        }
    }

    private void accumulateHierarchyFilterTeamIdsFromFields(BaseItem item, String objTeamsFieldId, String krTeamsFieldId,
                                                           HierarchyFilterAccumulator acc) {
        if (item == null || !PropertyValidator.isValid(item.getFields())) {
            return;
        }
        Map<String, Object> fields = item.getFields();
        String teamsFieldId = null;
        String type = item.getType();
        // Any type containing "Objective" uses the objective teams field; only the exact type "KR"
        // uses the KR field; other types add no teams.
        if (type != null && type.contains("Objective") && PropertyValidator.isValid(objTeamsFieldId)) {
            teamsFieldId = objTeamsFieldId;
        } else if ("KR".equals(type) && PropertyValidator.isValid(krTeamsFieldId)) {
            teamsFieldId = krTeamsFieldId;
        }
        if (teamsFieldId == null || !fields.containsKey(teamsFieldId)) {
            return;
        }
        Object raw = fields.get(teamsFieldId);
        if (!(raw instanceof List)) {
            return;
        }
        // Team entries may be plain strings or maps with an "id" key; ["t1", {"id": "t2"}, 5] adds
        // t1 and t2 and ignores 5.
        for (Object o : (List<?>) raw) {
            if (o instanceof String && PropertyValidator.isValid((String) o)) {
                acc.teamIds.add((String) o);
            } else if (o instanceof Map) {
                Object idObj = ((Map<?, ?>) o).get("id");
                if (idObj != null && PropertyValidator.isValid(idObj.toString())) {
                    acc.teamIds.add(idObj.toString());
                }
            }
        }
    }

    /**
     * Recurses through every descendant, collecting links and team fields from each node, whether
     * objective or KR.
     */
    private void walkBaseItemTreeForHierarchyFilterOptions(BaseItem item, String objTeamsFieldId, String krTeamsFieldId,
                                                           HierarchyFilterAccumulator acc) {
        if (item == null) {
            return;
        }
        if (PropertyValidator.isValid(item.getBaseItemLinks())) {
            for (BaseItemLink link : item.getBaseItemLinks()) {
                accumulateHierarchyFilterLink(link, acc);
            }
        }
        accumulateHierarchyFilterTeamIdsFromFields(item, objTeamsFieldId, krTeamsFieldId, acc);
        if (PropertyValidator.isValid(item.getBaseItemList())) {
            for (BaseItem child : item.getBaseItemList()) {
                walkBaseItemTreeForHierarchyFilterOptions(child, objTeamsFieldId, krTeamsFieldId, acc);
            }
        }
    }

    /**
     * Collects theme/session/team associations from loaded objective hierarchies (group roots and PI trees).
     */
    private void collectHierarchyFilterAssociationsFromProgressTrees(HashMap<String, Object> requestBody,
                                                                    List<BaseItem> objectiveGroupList,
                                                                    Map<String, BaseItem> piObjectivesById,
                                                                    HierarchyFilterAccumulator acc) {
        String objTeamsFieldId = requestBody.get("objTeamsFieldId") != null ? requestBody.get("objTeamsFieldId").toString() : null;
        String krTeamsFieldId = requestBody.get("KRTeamsFieldId") != null ? requestBody.get("KRTeamsFieldId").toString() : null;

        if (PropertyValidator.isValid(objectiveGroupList)) {
            for (BaseItem grp : objectiveGroupList) {
                // A group contributes its own links, but its fields are not scanned for teams;
                // only its objective trees are.
                if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
                    for (BaseItemLink link : grp.getBaseItemLinks()) {
                        accumulateHierarchyFilterLink(link, acc);
                    }
                }
                if (PropertyValidator.isValid(grp.getBaseItemList())) {
                    for (BaseItem obj : grp.getBaseItemList()) {
                        walkBaseItemTreeForHierarchyFilterOptions(obj, objTeamsFieldId, krTeamsFieldId, acc);
                    }
                }
            }
        }
        if (PropertyValidator.isValid(piObjectivesById)) {
            for (BaseItem piRoot : piObjectivesById.values()) {
                // PI roots are walked in full, including their own links and fields.
                walkBaseItemTreeForHierarchyFilterOptions(piRoot, objTeamsFieldId, krTeamsFieldId, acc);
            }
        }
        // "-1" is removed only after every tree has been walked, so no later walk can add it back.
        acc.artSessionIds.remove("-1");
        acc.linkedSessionIds.remove("-1");
    }

}
