/*
 * Computes dependency statistics and chart buckets for three contexts: PI boards, solutions and
 * collections. For piBoard and solution, calculateDependencyStats first loads sessions keyed by
 * active session board. It then runs an aggregation over itemJiraDependency, which also gathers
 * ALM ids and pairs of record ids that share one ALM key. Next it batch-loads the linked items
 * keyed "almId_boardId" and passes each dependency through membership, arrow-direction, de-dup and
 * filter checks before counting it into StatBucket maps. The collection context takes a separate
 * synchronized path that loads backlog items and caches iteration dates in the instance fields
 * lastCacheKey and metadataCache. On success both paths turn their buckets into maps of count and
 * dependencyIds.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

/**
 * Spring bean named DependencyStatsService. The only instance state that changes between calls is
 * lastCacheKey and metadataCache, and the one method that writes them,
 * processDependencyStatsForCollection, is synchronized on this instance. Every other path works on
 * maps created per call and passed down as parameters.
 */
@Component("DependencyStatsService")
public class DependencyStatsServiceImpl implements DependencyStatsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyStatsServiceImpl.class);

    /**
     * Internal class that tracks a count and the dependency IDs that contributed to it
     */
    private static class StatBucket {
        /**
         * count is kept apart from dependencyIds and need not equal its size. add raises it once
         * per new id, while addAll raises it once per non-empty call, so a pair of duplicate
         * record ids adds two ids but only one to count.
         */
        private int count;
        private Set<String> dependencyIds;

        public StatBucket() {
            this.count = 0;
            this.dependencyIds = new HashSet<>();
        }

        /**
         * Counts the id only when it is non-null and not already in the set. Calling add("d1")
         * twice leaves count at 1 and the set at {d1}.
         */
        public void add(String dependencyId) {
            if (dependencyId != null && dependencyIds.add(dependencyId)) {
                this.count++;
            }
        }

        /**
         * Treats the whole list as one dependency. Every non-null id joins the set, but count
         * rises by exactly one for a non-empty list. For example, the duplicate pair ["d1","d2"]
         * gives count 1 and ids {d1,d2}. A later single ["d3"] makes count 2 and ids {d1,d2,d3}.
         */
        public void addAll(List<String> dependencyIds) {
            if (dependencyIds != null && !dependencyIds.isEmpty()) {
                for (String id : dependencyIds) {
                    if (id != null) {
                        this.dependencyIds.add(id);
                    }
                }
                this.count++;
            }
        }

        public int getCount() {
            return count;
        }

        public Set<String> getDependencyIds() {
            return dependencyIds;
        }
    }

    /**
     * Largest number of ALM ids placed in one $in clause by batchFetchItemsForStats. For example,
     * 1,200 ids run as three queries of 500, 500 and 200 ids.
     */
    private static final int IN_LIST_CHUNK_SIZE = 500;

    // Cache for iteration paths dates map and metadata
    private String lastCacheKey = "";

    /**
     * Holds the iteration-date map under the key "iterationDates" for the collection set named by
     * lastCacheKey. processDependencyStatsForCollection writes it and
     * isReverseDependencyForBacklogItem reads it, so reverse checks use dates from the most
     * recently loaded collection set.
     */
    private Map<String, Object> metadataCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Used for typed finds by query and for converting raw aggregation results into
     * ItemJiraDependency objects through its converter.
     */
    @Autowired
    private org.springframework.data.mongodb.core.MongoTemplate mongoTemplate;

    /**
     * Supplies the template whose raw collections, itemJiraDependency and item, are read through
     * the legacy driver API (DBCollection, DBCursor).
     */
    @Autowired
    private com.bradevan.safe.persistence.repository.CustomRepositoryImpl<?> customRepositoryImpl;

    /**
     * Provides the PI-board de-dup helpers (isUniqueRecord, markRecordAsSeen), the collection
     * dependency fetch and the batch team-container fetch.
     */
    @Autowired
    private DependencyGridService dependencyService;

    /**
     * Entry point. Collection context returns at once on its own path. For piBoard and solution
     * the steps must run in this order, because each fills data that the next one reads: sessions
     * and the solution-to-session-board map first, then dependencies (which fill almIds and the
     * duplicate map), then items (which fill statusIdsToFill), then status titles. Any other
     * contextType still loads dependencies with only the tenant match, but the loop adds nothing,
     * so the response carries empty stats and heatmap.
     */
    @Override
    public Map<String, Object> calculateDependencyStats(Map<String, Object> selectedObj, String contextType, Map<String, Object> visibleWidgets,
                                                        Map<String, Object> filters, Map<String, Object> targetFilters, Map<String, String> chartFields)
            throws Exception {

        Map<String, Object> response = new HashMap<>();

        // Summary buckets keyed by widget name, such as totalDependencies, completed or crossTeam.
        // Each one is created on first use by calculateStatsForSingleDependency.
        Map<String, StatBucket> stats = new HashMap<>();
        // Filled by fetchDependenciesByContextType with TFS ids, and with Jira target ids and
        // parent ids. These are the ids the item query matches against tfsId or jiraId.
        java.util.Set<String> almIds = new java.util.HashSet<>();
        Map<String, Item> itemsMap = new HashMap<>();
        // Reassigned below by fetchSessionBySessionBoardId. It holds only sessions that have a
        // reverse dependency direction, keyed by their active session board id.
        Map<String, Session> sessionBySessionBoardId = new HashMap<>();
        // Row value to column value to bucket. This is the shape shared by all four chart maps.
        Map<String, Map<String, StatBucket>> heatmap = new HashMap<>();

        // Filled as a side effect of fetchSessionBySessionBoardId, only in solution context. It
        // maps a solution board id to the active session board ids of that solution's PI sessions.
        Map<String, java.util.List<String>> solutionBoardToSessionBoardsMap = new HashMap<>();
        // The solution set holds keys built from the ALM key plus the solution board id, so one
        // link counts once per solution board. The PI board set is read and written only through
        // dependencyService.
        Set<String> seenDependencyIdsForSolutionBoard = new HashSet<>();
        Set<String> seenDependencyIdsForPiBoards = new HashSet<>();

        // Maps an ALM key plus session board id to the two record ids stored for one link, one at
        // each end. Keys with any other count are dropped when loading ends, and an entry shrinks
        // when one of its records fails a check, so its partner then counts alone.
        Map<String, java.util.List<String>> duplicateDependencyIdByAlmKey = new HashMap<>();

        // Collection context uses none of the locals above and builds its own response.
        if ("collection".equals(contextType)) {
            return processDependencyStatsForCollection(selectedObj, visibleWidgets, filters, targetFilters, chartFields);
        }
        // Must run before the dependency query, because solution scope reads the session board ids
        // from the returned map.
        sessionBySessionBoardId = fetchSessionBySessionBoardId(contextType, selectedObj, solutionBoardToSessionBoardsMap);

        // Besides returning the records, this call fills almIds and duplicateDependencyIdByAlmKey
        // in place.
        java.util.List<com.bradevan.safe.persistence.entity.ItemJiraDependency> dependencies = fetchDependenciesByContextType(selectedObj,
                contextType, almIds, sessionBySessionBoardId, duplicateDependencyIdByAlmKey);

        // Gathered while items load; it receives only the status ids of items actually returned.
        java.util.Set<String> statusIdsToFill = new java.util.HashSet<>();
        // With no ALM ids no item query runs and itemsMap stays empty. Every dependency is then
        // skipped later, because neither of its items is found.
        if (com.bradevan.safe.utils.PropertyValidator.isValid(almIds)) {
            itemsMap = batchFetchItemsForStats(almIds, selectedObj, contextType, sessionBySessionBoardId, statusIdsToFill);
        }

        Map<String, String> statusIdToTitle = null;
        // Status titles cost an extra query, so they are loaded only when some chart groups by
        // statusOfItems. Otherwise statusIdToTitle stays null and the heatmap helpers never reach
        // the title lookup.
        if (hasStatusOfItemsInChartFields(chartFields)) {
            statusIdToTitle = fetchStatusTitlesByIds(statusIdsToFill);
        }

        // Heatmap maps for different chart types
        Map<String, Map<String, StatBucket>> wheel = new HashMap<>();
        Map<String, Map<String, StatBucket>> columnChart = new HashMap<>();
        Map<String, Map<String, StatBucket>> pieChart = new HashMap<>();
        // The helpers mutate the shared buckets, seen sets and duplicate map. The order of
        // dependencies therefore decides which of two duplicate records is evaluated first and
        // marks the link as seen.
        for (com.bradevan.safe.persistence.entity.ItemJiraDependency dependency : dependencies) {
            if ("solution".equals(contextType)) {
                processDependencyStatsForSolution(dependency, solutionBoardToSessionBoardsMap, itemsMap, stats, visibleWidgets,
                        sessionBySessionBoardId, seenDependencyIdsForSolutionBoard, duplicateDependencyIdByAlmKey, heatmap,
                        wheel, columnChart, pieChart, chartFields, statusIdToTitle, filters, targetFilters);
            } else if ("piBoard".equals(contextType)) {
                processDependencyStatsForPiBoard(dependency, itemsMap, stats, visibleWidgets, sessionBySessionBoardId,
                        seenDependencyIdsForPiBoards, duplicateDependencyIdByAlmKey, heatmap, wheel, columnChart, pieChart, chartFields, statusIdToTitle,
                        filters, targetFilters);
            }
        }

        // Converts buckets into plain maps. The id set is copied into a new list, so the response
        // does not hold the bucket's live set.
        Map<String, Object> responseStats = new HashMap<>();
        for (Map.Entry<String, StatBucket> entry : stats.entrySet()) {
            String key = entry.getKey();
            StatBucket bucket = entry.getValue();

            Map<String, Object> statData = new HashMap<>();
            statData.put("count", bucket.getCount());
            statData.put("dependencyIds", new ArrayList<>(bucket.getDependencyIds()));
            responseStats.put(key, statData);
        }

        // Built inline with the same shape convertHeatmapToResponse produces. Unlike the other
        // three charts, the heatmap key is always put, even when no dependency was bucketed.
        Map<String, Object> heatmapResponse = new HashMap<>();
        for (Map.Entry<String, Map<String, StatBucket>> sourceEntry : heatmap.entrySet()) {
            Map<String, Object> targetMap = new HashMap<>();
            for (Map.Entry<String, StatBucket> targetEntry : sourceEntry.getValue().entrySet()) {
                StatBucket bucket = targetEntry.getValue();
                Map<String, Object> payload = new HashMap<>();
                payload.put("count", bucket.getCount());
                payload.put("dependencyIds", new ArrayList<>(bucket.getDependencyIds()));
                targetMap.put(targetEntry.getKey(), payload);
            }
            heatmapResponse.put(sourceEntry.getKey(), targetMap);
        }

        response.put("heatmap", heatmapResponse);

        // Wheel, column and pie results are added only when they received at least one row.
        if (!wheel.isEmpty()) {
            response.put("wheel", convertHeatmapToResponse(wheel));
        }
        if (!columnChart.isEmpty()) {
            response.put("columnChart", convertHeatmapToResponse(columnChart));
        }
        if (!pieChart.isEmpty()) {
            response.put("pieChart", convertHeatmapToResponse(pieChart));
        }

        // Both keys are always present on the board path; a run with nothing counted returns an
        // empty stats map.
        response.put("success", true);
        response.put("stats", responseStats);

        return response;
    }

    /**
     * Counts one dependency for a PI board. Items are looked up under the dependency's own board
     * id. The record must then be listed in an item's jiraDependencies and pass the arrow check
     * before the de-dup set is consulted. The record is marked seen before the filters run, so a
     * duplicate partner arriving later under the same seen key is treated as already handled even
     * if this record was filtered out.
     */
    private void processDependencyStatsForPiBoard(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency,
                                                  Map<String, Item> itemsMap, Map<String, StatBucket> stats, Map<String, Object> visibleWidgets,
                                                  Map<String, Session> sessionBySessionBoardId, java.util.Set<String> seenDependencyIdsForPiBoards,
                                                  java.util.Map<String, java.util.List<String>> duplicateDependencyIdByAlmKey,
                                                  Map<String, Map<String, StatBucket>> heatmap, Map<String, Map<String, StatBucket>> wheel,
                                                  Map<String, Map<String, StatBucket>> columnChart, Map<String, Map<String, StatBucket>> pieChart,
                                                  Map<String, String> chartFields, Map<String, String> statusIdToTitle, Map<String, Object> itemFilters,
                                                  Map<String, Object> targetFilters) {
        // The session board id is preferred. A dependency with only a solution id uses that id
        // instead, and one with neither uses "", which matches item keys of the form "almId_".
        String boardId = getBoardIdFromDependency(dependency);

        // Either item may be null here. The stats and charts below decide for themselves how a
        // missing side counts.
        Item sourceItem = getSourceItem(dependency, boardId, itemsMap);
        Item targetItem = getTargetItem(dependency, boardId, itemsMap);

        // At least one item must exist
        if (sourceItem == null && targetItem == null) return;

        // Check if dependency exists in item's jiraDependencies collection
        if (!isDependencyInItems(dependency, sourceItem, targetItem)) {
            // Neither loaded item references this record. Dropping it from the duplicate map lets
            // its partner count alone, with only the partner's own id.
            removeDependencyFromDuplicateMap(dependency, duplicateDependencyIdByAlmKey);
            return;
        }

        // Rejects the duplicate whose link direction does not match the session's line arrow, so
        // only the partner is counted. Records without a partner or without a session pass.
        if (!isDependencyArrowValid(dependency, sessionBySessionBoardId, duplicateDependencyIdByAlmKey)) return;

        // Uniqueness is decided by dependencyService over seenDependencyIdsForPiBoards. The set is
        // shared across the whole loop, so a key seen once blocks every later record with the same
        // key.
        if (dependencyService.isUniqueRecord(dependency, seenDependencyIdsForPiBoards)) {
            dependencyService.markRecordAsSeen(dependency, seenDependencyIdsForPiBoards);

            // The first filter passes when, for each criterion, either item matches. The target
            // filter is given only the target item, so a missing target fails any criterion
            // present there.
            if (!passesItemFilter(itemFilters, sourceItem, targetItem)) return;
            if (!passesItemFilter(targetFilters, null, targetItem)) return;

            // The container with the highest container sequence stands in for each item's team and
            // timebox in every later check.
            TeamContainer sourceTC = getLatestTeamContainer(sourceItem);
            TeamContainer targetTC = getLatestTeamContainer(targetItem);

            if (hasVisibleStats(visibleWidgets)) {
                calculateStatsForSingleDependency(dependency, sourceItem, targetItem, sourceTC, targetTC, stats, visibleWidgets,
                        sessionBySessionBoardId, duplicateDependencyIdByAlmKey);
            }

            // A chart is filled only when its widget is visible and a non-blank field is chosen
            // for it. The wheel's widget flag is named dependencyWheel, while its field sits under
            // the chartFields key wheel. One dependency can land in all four charts under
            // different fields.
            if (chartFields != null && !chartFields.isEmpty()) {
                // Process heatmap if visible and field is selected
                if (Boolean.TRUE.equals(visibleWidgets.get("heatmap")) && chartFields.containsKey("heatmap")) {
                    String field = chartFields.get("heatmap");
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                        dynamicHeatMapForProgramBoard(dependency, sourceItem, targetItem, field, heatmap, duplicateDependencyIdByAlmKey,
                                statusIdToTitle);
                    }
                }
                // Process wheel chart if visible and field is selected
                if (Boolean.TRUE.equals(visibleWidgets.get("dependencyWheel")) && chartFields.containsKey("wheel")) {
                    String field = chartFields.get("wheel");
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                        dynamicHeatMapForProgramBoard(dependency, sourceItem, targetItem, field, wheel, duplicateDependencyIdByAlmKey,
                                statusIdToTitle);
                    }
                }
                // Process column chart if visible and field is selected
                if (Boolean.TRUE.equals(visibleWidgets.get("columnChart")) && chartFields.containsKey("columnChart")) {
                    String field = chartFields.get("columnChart");
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                        dynamicHeatMapForProgramBoard(dependency, sourceItem, targetItem, field, columnChart, duplicateDependencyIdByAlmKey,
                                statusIdToTitle);
                    }
                }
                // Process pie chart if visible and field is selected
                if (Boolean.TRUE.equals(visibleWidgets.get("pieChart")) && chartFields.containsKey("pieChart")) {
                    String field = chartFields.get("pieChart");
                    if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                        dynamicHeatMapForProgramBoard(dependency, sourceItem, targetItem, field, pieChart, duplicateDependencyIdByAlmKey,
                                statusIdToTitle);
                    }
                }
            }
        }

    }

    /**
     * Tries the dependency against every selected solution board. For each board, items are looked
     * up first under the solution board id and then under each of its session board ids, stopping
     * at the first hit. The seen key appends the solution board id to the board-less ALM key, so
     * the same link can count once in each solution board whose items it reaches.
     */
    private void processDependencyStatsForSolution(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency,
                                                   java.util.Map<String, java.util.List<String>> solutionBoardToSessionBoardsMap, java.util.Map<String, Item> itemsMap,
                                                   java.util.Map<String, StatBucket> stats, java.util.Map<String, Object> visibleWidgets,
                                                   java.util.Map<String, Session> sessionBySessionBoardId, java.util.Set<String> seenDependencyIds,
                                                   java.util.Map<String, java.util.List<String>> duplicateDependencyIdByAlmKey,
                                                   java.util.Map<String, java.util.Map<String, StatBucket>> heatmap, java.util.Map<String, java.util.Map<String, StatBucket>> wheel,
                                                   java.util.Map<String, java.util.Map<String, StatBucket>> columnChart, java.util.Map<String, java.util.Map<String, StatBucket>> pieChart,
                                                   java.util.Map<String, String> chartFields, java.util.Map<String, String> statusIdToTitle,
                                                   java.util.Map<String, Object> itemFilters, java.util.Map<String, Object> targetFilters) {
        // An empty map, as when no solution's PI sessions have an active board, leaves this
        // dependency uncounted.
        for (java.util.Map.Entry<String, java.util.List<String>> entry : solutionBoardToSessionBoardsMap.entrySet()) {
            String solutionBoardId = entry.getKey();
            java.util.List<String> sessionBoardIds = entry.getValue();
            Item sourceItem = null;
            Item targetItem = null;
            // Solution-level items are stored under the solution board id, because the item loader
            // lets a solutionBoard reference replace the session board in the key.
            sourceItem = getSourceItem(dependency, solutionBoardId, itemsMap);
            if (sourceItem == null) {
                for (String sessionBoardId : sessionBoardIds) {
                    sourceItem = getSourceItem(dependency, sessionBoardId, itemsMap);
                    if (sourceItem != null) break;
                }
            }

            // The target is resolved separately, so source and target may come from different
            // boards inside the same solution.
            targetItem = getTargetItem(dependency, solutionBoardId, itemsMap);
            if (targetItem == null) {
                for (String sessionBoardId : sessionBoardIds) {
                    targetItem = getTargetItem(dependency, sessionBoardId, itemsMap);
                    if (targetItem != null) break;
                }
            }

            // At least one item must exist
            if (sourceItem == null && targetItem == null) continue;

            // Check if dependency exists in item's jiraDependencies collection
            if (!isDependencyInItems(dependency, sourceItem, targetItem)) {
                removeDependencyFromDuplicateMap(dependency, duplicateDependencyIdByAlmKey);
                continue;
            }

            if (!isDependencyArrowValid(dependency, sessionBySessionBoardId, duplicateDependencyIdByAlmKey)) return;

            // getJiraDependencyId with a null board returns the bare ALM key. For example
            // "101-202" becomes "101-202-sol1" for solution board sol1.
            String jiraDependencyId = getJiraDependencyId(dependency, null) + "-" + solutionBoardId;
            if (!seenDependencyIds.contains(jiraDependencyId)) {
                seenDependencyIds.add(jiraDependencyId);

                if (!passesItemFilter(itemFilters, sourceItem, targetItem)) return;
                if (!passesItemFilter(targetFilters, null, targetItem)) return;

                TeamContainer sourceTC = getLatestTeamContainer(sourceItem);
                TeamContainer targetTC = getLatestTeamContainer(targetItem);

                if (hasVisibleStats(visibleWidgets)) {
                    calculateStatsForSingleDependency(dependency, sourceItem, targetItem, sourceTC, targetTC, stats, visibleWidgets,
                            sessionBySessionBoardId, duplicateDependencyIdByAlmKey);
                }

                if (chartFields != null && !chartFields.isEmpty()) {
                    if (Boolean.TRUE.equals(visibleWidgets.get("heatmap")) && chartFields.containsKey("heatmap")) {
                        String field = chartFields.get("heatmap");
                        if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                            dynamicHeatMapForSolutionBoard(dependency, sourceItem, targetItem, field, heatmap, sessionBySessionBoardId,
                                    duplicateDependencyIdByAlmKey, statusIdToTitle);
                        }
                    }
                    // Process wheel chart if visible and field is selected
                    if (Boolean.TRUE.equals(visibleWidgets.get("dependencyWheel")) && chartFields.containsKey("wheel")) {
                        String field = chartFields.get("wheel");
                        if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                            dynamicHeatMapForSolutionBoard(dependency, sourceItem, targetItem, field, wheel, sessionBySessionBoardId,
                                    duplicateDependencyIdByAlmKey, statusIdToTitle);
                        }
                    }
                    // Process column chart if visible and field is selected
                    if (Boolean.TRUE.equals(visibleWidgets.get("columnChart")) && chartFields.containsKey("columnChart")) {
                        String field = chartFields.get("columnChart");
                        if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                            dynamicHeatMapForSolutionBoard(dependency, sourceItem, targetItem, field, columnChart, sessionBySessionBoardId,
                                    duplicateDependencyIdByAlmKey, statusIdToTitle);
                        }
                    }
                    // Process pie chart if visible and field is selected
                    if (Boolean.TRUE.equals(visibleWidgets.get("pieChart")) && chartFields.containsKey("pieChart")) {
                        String field = chartFields.get("pieChart");
                        if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                            dynamicHeatMapForSolutionBoard(dependency, sourceItem, targetItem, field, pieChart, sessionBySessionBoardId,
                                    duplicateDependencyIdByAlmKey, statusIdToTitle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs an aggregation over itemJiraDependency scoped to the tenant and the selected boards.
     * Each raw result is converted to ItemJiraDependency, and in the same pass the method fills
     * almIds and the duplicate map passed in by the caller. Records come back in cursor order and
     * none are filtered out in Java.
     */
    private java.util.List<com.bradevan.safe.persistence.entity.ItemJiraDependency> fetchDependenciesByContextType(Map<String, Object> selectedObj, String contextType,
                                                                                                                   Set<String> almIds, Map<String, Session> sessionBySessionBoardId, Map<String, List<String>> duplicateDependencyIdByAlmKey) {
        // The tenant comes from the current user context, so this runs only inside a request that
        // has a company set.
        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();


        List<org.bson.Document> pipeline = new ArrayList<>();
        org.bson.Document matchCriteria = new org.bson.Document().append("tenant", tenant);



        // The first stage limits results to the tenant; a second $match stage adds the context's
        // board scope.
        pipeline.add(new org.bson.Document("$match", matchCriteria));

        // PI board scope: the request's sessionBoardIds value is passed unchanged as the $in
        // operand.
        if ("piBoard".equals(contextType)) {
            pipeline.add(new org.bson.Document("$match",
                    new org.bson.Document("sessionBoardId",
                            new org.bson.Document("$in", selectedObj.get("sessionBoardIds")))));
        } else if ("solution".equals(contextType)) {

            // Solution scope matches either the selected solution ids or the active session boards
            // found for those solutions' sessions. The session board ids include only sessions
            // kept in sessionBySessionBoardId.
            List<String> sessionBoardIds = new ArrayList<>(sessionBySessionBoardId.keySet());
            List<String> solutionIds = new ArrayList<>();
            for (Map<String, Object> solutionBoard : (List<Map<String, Object>>) selectedObj.get("solutionBoards")) {
                String solutionId = (String) solutionBoard.get("id");
                solutionIds.add(solutionId);
            }

            pipeline.add(new org.bson.Document("$match",
                    new org.bson.Document("$or", Arrays.asList(
                            new org.bson.Document("solutionId", new org.bson.Document("$in", solutionIds)),
                            new org.bson.Document("sessionBoardId",
                                    new org.bson.Document("$in", sessionBoardIds))
                    ))));
        }



        // The legacy DBCollection.aggregate takes DBObject stages, so each Document is wrapped in
        // a BasicDBObject.
        List<com.mongodb.DBObject> legacyPipeline = new ArrayList<>();
        for (org.bson.Document doc : pipeline) {
            legacyPipeline.add(new com.mongodb.BasicDBObject(doc));
        }

        com.mongodb.DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("itemJiraDependency");

        // allowDiskUse lets the server spill large aggregation stages to temporary files instead
        // of failing at its in-memory limit.
        com.mongodb.AggregationOptions aggregationOptions = com.mongodb.AggregationOptions.builder().allowDiskUse(true).build();


        java.util.List<com.bradevan.safe.persistence.entity.ItemJiraDependency> dependencies = new java.util.ArrayList<>();

        // try-with-resources closes the cursor even if converting a result throws.
        try (com.mongodb.Cursor cursor = collection.aggregate(legacyPipeline, aggregationOptions)) {
            while (cursor.hasNext()) {
                com.mongodb.DBObject result = cursor.next();

                com.bradevan.safe.persistence.entity.ItemJiraDependency dependency = mongoTemplate.getConverter()
                        .read(com.bradevan.safe.persistence.entity.ItemJiraDependency.class, result);

                dependencies.add(dependency);

                // TFS records contribute both linked work item ids. Jira records contribute the
                // target issue's parent id and its own id, matching how getSourceItem and
                // getTargetItem build their lookup keys.
                if (dependency.getIsTFS() != null && dependency.getIsTFS()) {
                    if (dependency.getSourceTFSItem() != null && dependency.getSourceTFSItem().getTfsId() != null) {
                        almIds.add(dependency.getSourceTFSItem().getTfsId());
                    }
                    if (dependency.getTargetTFSItem() != null && dependency.getTargetTFSItem().getTfsId() != null) {
                        almIds.add(dependency.getTargetTFSItem().getTfsId());
                    }
                } else {
                    if (dependency.getTargetJiraIssue() != null) {
                        if (dependency.getTargetJiraIssue().getJiraParentId() != null) {
                            almIds.add(dependency.getTargetJiraIssue().getJiraParentId());
                        }
                        if (dependency.getTargetJiraIssue().getJiraId() != null) {
                            almIds.add(dependency.getTargetJiraIssue().getJiraId());
                        }
                    }
                }
                // Two records that store one link from both ends produce the same key. A forward
                // record on 101 gives "101-202-sb1", and a record on 202 whose link type's second
                // dash token is Reverse orders target first, giving "101-202-sb1" as well.
                String jiraDependencyId = getJiraDependencyId(dependency, dependency.getSessionBoardId());
                duplicateDependencyIdByAlmKey
                        .computeIfAbsent(jiraDependencyId, _k -> new java.util.ArrayList<>())
                        .add(dependency.getId());
            }
        }
        // Only keys with exactly two records stay. A lone record, or a key shared by three or
        // more, is treated as unpaired and later counts under its own id.
        duplicateDependencyIdByAlmKey.entrySet().removeIf(m -> m.getValue().size() != 2);
        return dependencies;
    }

    /**
     * Adds one dependency to the summary buckets. All ten buckets are created first, so each
     * appears in the response with count 0 even when no widget matches. A paired record puts both
     * ids into each bucket it joins as a single count. completed, reverseDependencies and overdue
     * exclude each other in that order, while the team, planning and board buckets are tested
     * independently.
     */
    private void calculateStatsForSingleDependency(com.bradevan.safe.persistence.entity.ItemJiraDependency dep, Item src, Item tgt,
                                                   TeamContainer srcTC, TeamContainer tgtTC, Map<String, StatBucket> stats, Map<String, Object> visibleWidgets, Map<String, Session> sessionBySessionBoardId,
                                                   Map<String, List<String>> duplicateDependencyIdByAlmKey) {

        stats.computeIfAbsent("totalDependencies", _k -> new StatBucket());
        stats.computeIfAbsent("completed", _k -> new StatBucket());
        stats.computeIfAbsent("overdue", _k -> new StatBucket());
        stats.computeIfAbsent("reverseDependencies", _k -> new StatBucket());
        stats.computeIfAbsent("crossTeam", _k -> new StatBucket());
        stats.computeIfAbsent("withinTeam", _k -> new StatBucket());
        stats.computeIfAbsent("unplannedItems", _k -> new StatBucket());
        stats.computeIfAbsent("itemsNotOnBoard", _k -> new StatBucket());
        stats.computeIfAbsent("withinBoard", _k -> new StatBucket());
        stats.computeIfAbsent("crossBoard", _k -> new StatBucket());

        List<String> dependencyIds = new ArrayList<>();
        boolean alreadyAdded = false;

        // The same key that fetchDependenciesByContextType used to pair records. Looking it up
        // here picks up the partner's id if the pair survived the earlier checks.
        String jiraDependencyId = getJiraDependencyId(dep, dep.getSessionBoardId());
        if (duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
            dependencyIds = duplicateDependencyIdByAlmKey.get(jiraDependencyId);
        } else {
            dependencyIds.add(dep.getId());
        }

        // Swapped containers drive the direction-sensitive checks; the original ones are kept for team comparisons
        TeamContainer[] swapped = swapTeamContainers(srcTC, tgtTC, dep, sessionBySessionBoardId);
        TeamContainer swappedSourceTC = swapped[0];
        TeamContainer swappedTargetTC = swapped[1];

        if (Boolean.TRUE.equals(visibleWidgets.get("totalDependencies"))) {
            addToStat(stats, "totalDependencies", dependencyIds);
        }

        // Only a workflow category equal to "Done" counts as completed. A completed dependency is
        // not tested for reverse or overdue afterwards.
        if (Boolean.TRUE.equals(visibleWidgets.get("completed")) && dep.getWfStatus() != null &&
                "Done".equals(dep.getWfStatus().getCategory())) {
            addToStat(stats, "completed", dependencyIds);
            alreadyAdded = true;
        }

        // Receives the swapped containers, so the sequence comparison follows the session's arrow
        // convention rather than the record's stored ends.
        if (Boolean.TRUE.equals(visibleWidgets.get("reverseDependencies")) && !alreadyAdded &&
                isReverseDependency(dep, swappedSourceTC, swappedTargetTC, sessionBySessionBoardId)) {
            addToStat(stats, "reverseDependencies", dependencyIds);
            alreadyAdded = true;
        }

        // Also skipped when the dependency was already counted as reverse. The target side comes
        // after the swap, so the container end date used belongs to whichever item the arrow
        // convention treats as the target.
        if (Boolean.TRUE.equals(visibleWidgets.get("overdue")) && !alreadyAdded && isOverdue(dep, swappedTargetTC)) {
            addToStat(stats, "overdue", dependencyIds);
        }

        // Team checks use the unswapped containers; both compare team ids for equality, so order
        // does not matter to them.
        if (Boolean.TRUE.equals(visibleWidgets.get("crossTeam")) && isCrossTeam(srcTC, tgtTC)) {
            addToStat(stats, "crossTeam", dependencyIds);
        }

        if (Boolean.TRUE.equals(visibleWidgets.get("withinTeam")) && isWithinTeam(srcTC, tgtTC)) {
            addToStat(stats, "withinTeam", dependencyIds);
        }

        // Needs both items, and counts when either one has no team containers at all.
        if (Boolean.TRUE.equals(visibleWidgets.get("unplannedItems")) && isUnplannedItem(src, tgt)) {
            addToStat(stats, "unplannedItems", dependencyIds);
        }

        // Exactly one of the two items being found marks the dependency as having an item off the
        // board.
        if (Boolean.TRUE.equals(visibleWidgets.get("itemsNotOnBoard")) && isItemNotOnBoard(src, tgt)) {
            addToStat(stats, "itemsNotOnBoard", dependencyIds);
        }

        // Board checks read the first session board of each item. A missing item or board puts the
        // dependency in neither withinBoard nor crossBoard.
        if (Boolean.TRUE.equals(visibleWidgets.get("withinBoard")) && isWithinBoard(src, tgt)) {
            addToStat(stats, "withinBoard", dependencyIds);
        }

        if (Boolean.TRUE.equals(visibleWidgets.get("crossBoard")) && isCrossBoard(src, tgt)) {
            addToStat(stats, "crossBoard", dependencyIds);
        }
    }

    /**
     * A dependency is open when it has no workflow status or has a category other than Done. An
     * open one is overdue if its own due date has passed. Otherwise it falls back to the end date
     * of the target's latest container. For example, a due date next week with a target container
     * that ended yesterday fails the first check and returns true from the second. The collection
     * path passes null here, so there only the due date counts.
     */
    private boolean isOverdue(com.bradevan.safe.persistence.entity.ItemJiraDependency dep, TeamContainer tgtTC) {
        boolean isOpen = false;

        if (dep.getWfStatus() == null) {
            isOpen = true;
        } else if (dep.getWfStatus().getCategory() != null &&
                !"Done".equals(dep.getWfStatus().getCategory())) {
            isOpen = true;
        }

        if (!isOpen) {
            return false;
        }

        Date currentDate = new Date();

        // The date is compared with the current time taken once above; a due date still in the
        // future falls through to the container check rather than returning false.
        if (dep.getDueDate() != null && dep.getDueDate().before(currentDate)) {
            return true;
        }

        if (tgtTC != null && tgtTC.getContainer() != null && tgtTC.getContainer().getEndDate() != null) {
            return tgtTC.getContainer().getEndDate().before(currentDate);
        }

        return false;
    }

    /**
     * Both containers need a team, and teams are compared by id. A missing container or team gives
     * false both here and in isWithinTeam, so such a dependency lands in neither bucket.
     */
    private boolean isCrossTeam(TeamContainer srcTC, TeamContainer tgtTC) {
        if (srcTC == null || tgtTC == null) return false;

        if (!PropertyValidator.isValid(srcTC.getTeam()) || !PropertyValidator.isValid(tgtTC.getTeam()))
            return false;

        return !srcTC.getTeam().getId().equals(tgtTC.getTeam().getId());
    }

    private boolean isWithinTeam(TeamContainer srcTC, TeamContainer tgtTC) {
        if (srcTC == null || tgtTC == null) return false;

        if (!PropertyValidator.isValid(srcTC.getTeam()) || !PropertyValidator.isValid(tgtTC.getTeam()))
            return false;

        return srcTC.getTeam().getId().equals(tgtTC.getTeam().getId());
    }

    /**
     * Needs both items. It is true when either item's team container list is null or empty; the
     * containers' contents are not examined.
     */
    private boolean isUnplannedItem(Item src, Item tgt) {
        if (src == null || tgt == null) return false;

        boolean srcHasNoContainers = !PropertyValidator.isValid(src.getTeamContainers()) ||
                (PropertyValidator.isValid(src.getTeamContainers()) && src.getTeamContainers().size() == 0);

        if (srcHasNoContainers) return true;

        boolean tgtHasNoContainers = !PropertyValidator.isValid(tgt.getTeamContainers()) ||
                (PropertyValidator.isValid(tgt.getTeamContainers()) && tgt.getTeamContainers().size() == 0);

        if (tgtHasNoContainers) return true;

        return false;
    }

    /**
     * Presence XOR: exactly one of the two is non-null. The parameters are typed Object so both
     * Item and BacklogItem callers can share it.
     */
    private boolean isItemNotOnBoard(Object src, Object tgt) {
        if (src != null && tgt == null) return true;
        if (src == null && tgt != null) return true;

        return false;
    }

    /**
     * Compares the first session board id of each item, ignoring case. The item loader stores at
     * most one board, the first reference on the record. A missing item or board gives false, as
     * it does in isCrossBoard.
     */
    private boolean isWithinBoard(Item src, Item tgt) {
        if (src == null || tgt == null) return false;

        if (!PropertyValidator.isValid(src.getSessionBoards()) ||
                !PropertyValidator.isValid(src.getSessionBoards().get(0))) return false;

        if (!PropertyValidator.isValid(tgt.getSessionBoards()) ||
                !PropertyValidator.isValid(tgt.getSessionBoards().get(0))) return false;

        String sbId = src.getSessionBoards().get(0).getId();
        String tbId = tgt.getSessionBoards().get(0).getId();
        return sbId.equalsIgnoreCase(tbId);
    }

    private boolean isCrossBoard(Item src, Item tgt) {
        if (src == null || tgt == null) return false;

        if (!PropertyValidator.isValid(src.getSessionBoards()) ||
                !PropertyValidator.isValid(src.getSessionBoards().get(0))) return false;

        if (!PropertyValidator.isValid(tgt.getSessionBoards()) ||
                !PropertyValidator.isValid(tgt.getSessionBoards().get(0))) return false;

        String sbId = src.getSessionBoards().get(0).getId();
        String tbId = tgt.getSessionBoards().get(0).getId();
        return !sbId.equalsIgnoreCase(tbId);
    }

    /**
     * An item belongs to a collection when its artRelationMap has the collection id as a key,
     * compared as text. Cross-collection means exactly one item belongs. For example, source in c1
     * and target not gives true, while both in c1 gives false.
     */
    private boolean isCrossCollection(BacklogItem sourceItem, BacklogItem targetItem, String collectionId) {
        if (sourceItem == null || targetItem == null || collectionId == null) return false;

        boolean existsInSource = false;
        java.util.Map<?, ?> sourceArtRelationMap = sourceItem.getArtRelationMap();
        if (PropertyValidator.isValid(sourceArtRelationMap)) {
            for (Object key : sourceArtRelationMap.keySet()) {
                if (key != null && collectionId.equals(key.toString())) {
                    existsInSource = true;
                    break;
                }
            }
        }

        boolean existsInTarget = false;
        java.util.Map<?, ?> targetArtRelationMap = targetItem.getArtRelationMap();
        if (PropertyValidator.isValid(targetArtRelationMap)) {
            for (Object key : targetArtRelationMap.keySet()) {
                if (key != null && collectionId.equals(key.toString())) {
                    existsInTarget = true;
                    break;
                }
            }
        }

        return existsInSource != existsInTarget; // XOR - exists in ONE but not both
    }

    /**
     * True only when both items carry the collection id as a key. Together with isCrossCollection,
     * a pair in which neither item belongs lands in neither bucket.
     */
    private boolean isWithinCollection(BacklogItem sourceItem, BacklogItem targetItem, String collectionId) {
        if (sourceItem == null || targetItem == null || collectionId == null) return false;

        boolean existsInSource = false;
        java.util.Map<?, ?> sourceArtRelationMap = sourceItem.getArtRelationMap();
        if (PropertyValidator.isValid(sourceArtRelationMap)) {
            for (Object key : sourceArtRelationMap.keySet()) {
                if (key != null && collectionId.equals(key.toString())) {
                    existsInSource = true;
                    break;
                }
            }
        }

        boolean existsInTarget = false;
        java.util.Map<?, ?> targetArtRelationMap = targetItem.getArtRelationMap();
        if (PropertyValidator.isValid(targetArtRelationMap)) {
            for (Object key : targetArtRelationMap.keySet()) {
                if (key != null && collectionId.equals(key.toString())) {
                    existsInTarget = true;
                    break;
                }
            }
        }

        return existsInSource && existsInTarget; // Both exist in same collection
    }

    /**
     * Compares the finish dates of the two items' iteration paths, read from the cached
     * iterationDates map. It is true when the first argument's iteration finishes strictly before
     * the second's. It returns false when the cache is empty, a path has no entry, a finish date
     * is missing, or a date does not parse.
     */
    private boolean isReverseDependencyForBacklogItem(BacklogItem sourceItem, BacklogItem targetItem) {
        if (sourceItem == null || targetItem == null) return false;

        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> iterationDatesMap = (java.util.Map<String, Object>) metadataCache.get("iterationDates");
        // Only the collection path fills this cache, so the check finds nothing until that path
        // has loaded dates for the current collection set.
        if (iterationDatesMap == null || iterationDatesMap.isEmpty()) return false;

        String sourceIterationPath = "";
        if (PropertyValidator.isValid(sourceItem.getFields())) {
            sourceIterationPath = (String) sourceItem.getFields().get("tfsIterationPath");
        }

        String targetIterationPath = "";
        if (PropertyValidator.isValid(targetItem.getFields())) {
            targetIterationPath = (String) targetItem.getFields().get("tfsIterationPath");
        }

        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> sourceIterationDates = (java.util.Map<String, Object>) iterationDatesMap.get(sourceIterationPath);

        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> targetIterationDates = (java.util.Map<String, Object>) iterationDatesMap.get(targetIterationPath);

        if (sourceIterationDates == null || targetIterationDates == null) return false;

        // finishDate is read from the attributes object that traverseTfsClassificationNodesTree
        // stored under the node's full path.
        Object sourceFinishDateObj = sourceIterationDates.get("finishDate");
        Object targetFinishDateObj = targetIterationDates.get("finishDate");

        if (sourceFinishDateObj == null || targetFinishDateObj == null) return false;

        try {
            String sourceFinishDateStr = sourceFinishDateObj.toString();
            String targetFinishDateStr = targetFinishDateObj.toString();

            // Instant.parse accepts only the ISO-8601 instant form ending in Z. Any other text
            // throws, which is logged and gives false.
            java.time.Instant sourceFinishDate = java.time.Instant.parse(sourceFinishDateStr);
            java.time.Instant targetFinishDate = java.time.Instant.parse(targetFinishDateStr);

            return sourceFinishDate.isBefore(targetFinishDate); // isReverse = true if source finishDate before target finishDate
        } catch (Exception e) {
            LOGGER.error("Error parsing finish dates for reverse dependency check", e);
            return false;
        }
    }

    /**
     * Applies only to open dependencies, meaning no status or a category other than Done. Both
     * containers must be present. With the Successor setting a dependency is reverse when the
     * target container's sequence is greater than the source's; otherwise it is reverse when the
     * target's is smaller. For example, with no setting, source sequence 3 and target sequence 2
     * give true. Callers pass the containers already swapped.
     */
    private boolean

    isReverseDependency(com.bradevan.safe.persistence.entity.ItemJiraDependency dep,

                        TeamContainer srcTC,

                        TeamContainer tgtTC, java.util.Map<String, Session> sessionBySessionBoardId) {

        boolean isOpen = false;

        if (dep.getWfStatus() == null) {

            isOpen = true;

        } else if (dep.getWfStatus().getCategory() != null &&

                !"Done".equals(dep.getWfStatus().getCategory())) {

            isOpen = true;

        }

        if (!isOpen) {

            return false;

        }

        String

                reverseDirectionSetting = "";

        // sessionBySessionBoardId holds only sessions that have a reverse dependency direction. A
        // missing entry leaves the setting blank, and the default comparison applies.
        Session session = sessionBySessionBoardId.get(dep.getSessionBoardId());

        if (PropertyValidator.isValid(session)) {

            reverseDirectionSetting = session.getReverseDependencyDirection();

        }

        if (tgtTC == null || srcTC == null || tgtTC.getContainer() == null ||

                srcTC.getContainer() == null) {

            return false;

        }

        boolean

                reverseDependency = false;

        // The setting is matched ignoring case; any value other than Successor behaves like the
        // default.
        if (PropertyValidator.isValid(reverseDirectionSetting) &&

                reverseDirectionSetting.equalsIgnoreCase("Successor")) {

            reverseDependency = tgtTC.getContainer().getSequence() > srcTC.getContainer().getSequence();

        } else {

            reverseDependency = tgtTC.getContainer().getSequence() < srcTC.getContainer().getSequence();

        }

        return reverseDependency;

    }



    /**
     * Builds the ALM key that names a link the same way from either end. TFS records, and records
     * whose isTFS is null, split the link type on "-". When the second token is Reverse the ids
     * are ordered target then source; otherwise source then target. A link type without "-" leaves
     * the key empty. Jira records use their stored jiraDependencyId. A non-null sessionBoardId is
     * appended after a dash, so "101-202" becomes "101-202-sb1".
     */
    public String getJiraDependencyId(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, String sessionBoardId) {

        String jiraDependencyId = "";

        if (dependency.getIsTFS() == null || dependency.getIsTFS()) {

            String[] type = dependency.getTfsLinkType().split("-");

            List<String> typeList = Arrays.asList(type);

            jiraDependencyId = "";

            if (typeList.size() > 1) {

                if (typeList.get(1).equals("Reverse")) {

                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-" + dependency.getSourceTFSItem().getTfsId();

                } else {

                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-" + dependency.getTargetTFSItem().getTfsId();

                }

            }

        } else {

            jiraDependencyId = dependency.getJiraDependencyId();

        }

        // Passing null yields the board-less key used by the solution de-dup set.
        if (sessionBoardId != null) {

            return jiraDependencyId + "-" + sessionBoardId;

        }

        return jiraDependencyId;

    }

    /**
     * Filter for Item entities (program board items)
     * Supports all dynamic filters including custom fields from tfsFieldMap and jiraFieldByKey
     */
    @SuppressWarnings("unchecked")
    private boolean passesItemFilter(Map<String, Object> filters, Item sourceItem, Item targetItem) {
        // Each criterion present must be met by the source or the target item. Criteria combine
        // with AND, while the two items combine with OR. Null or empty filters pass everything,
        // and a criterion with a null or empty value list is ignored.
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        // Search filter
        if (filters.containsKey("search")) {
            // Case-insensitive substring match on each item's title after trimming the keyword; a
            // blank keyword is ignored.
            String keyword = (String) filters.get("search");
            if (keyword != null && !keyword.trim().isEmpty()) {
                String needle = keyword.trim().toLowerCase();
                boolean sourceMatches = sourceItem != null
                        && sourceItem.getTitle() != null
                        && sourceItem.getTitle().toLowerCase().contains(needle);
                boolean targetMatches = targetItem != null
                        && targetItem.getTitle() != null
                        && targetItem.getTitle().toLowerCase().contains(needle);
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // areaPath filter
        if (filters.containsKey("areaPath")) {
            // Area paths must match a filter entry exactly, including case; iteration paths below
            // follow the same rule.
            List<String> areaFilters = (List<String>) filters.get("areaPath");
            if (areaFilters != null && !areaFilters.isEmpty()) {
                boolean sourceMatches = sourceItem != null
                        && sourceItem.getTfsAreaPath() != null
                        && areaFilters.contains(sourceItem.getTfsAreaPath());
                boolean targetMatches = targetItem != null
                        && targetItem.getTfsAreaPath() != null
                        && areaFilters.contains(targetItem.getTfsAreaPath());
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // iterationPath filter
        if (filters.containsKey("iterationPath")) {
            List<String> iterationFilters = (List<String>) filters.get("iterationPath");
            if (iterationFilters != null && !iterationFilters.isEmpty()) {
                boolean sourceMatches = sourceItem != null
                        && sourceItem.getTfsIterationPath() != null
                        && iterationFilters.contains(sourceItem.getTfsIterationPath());
                boolean targetMatches = targetItem != null
                        && targetItem.getTfsIterationPath() != null
                        && iterationFilters.contains(targetItem.getTfsIterationPath());
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // project filter (TFS + Jira key)
        if (filters.containsKey("project")) {
            // Project matches on the TFS project name first and falls back to the Jira project
            // key, so one filter list can hold values of both kinds.
            List<String> projectFilters = (List<String>) filters.get("project");
            if (projectFilters != null && !projectFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && sourceItem.getTfsProject() != null) {
                    sourceMatches = projectFilters.contains(sourceItem.getTfsProject());
                }
                if (!sourceMatches && sourceItem != null && sourceItem.getJiraProjectKey() != null) {
                    sourceMatches = projectFilters.contains(sourceItem.getJiraProjectKey());
                }
                if (targetItem != null && targetItem.getTfsProject() != null) {
                    targetMatches = projectFilters.contains(targetItem.getTfsProject());
                }
                if (!targetMatches && targetItem != null && targetItem.getJiraProjectKey() != null) {
                    targetMatches = projectFilters.contains(targetItem.getJiraProjectKey());
                }

                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // tfsItemType filter
        if (filters.containsKey("tfsItemType")) {
            List<String> tfsItemTypeFilters = (List<String>) filters.get("tfsItemType");
            if (tfsItemTypeFilters != null && !tfsItemTypeFilters.isEmpty()) {
                boolean sourceMatches = sourceItem != null
                        && sourceItem.getTfsItemType() != null
                        && tfsItemTypeFilters.contains(sourceItem.getTfsItemType());
                boolean targetMatches = targetItem != null
                        && targetItem.getTfsItemType() != null
                        && tfsItemTypeFilters.contains(targetItem.getTfsItemType());

                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // issueType filter
        if (filters.containsKey("issueType")) {
            // Compares the Jira issue type id, not its name; items without one cannot match.
            List<String> issueTypeFilters = (List<String>) filters.get("issueType");
            if (issueTypeFilters != null && !issueTypeFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (!sourceMatches && sourceItem != null && sourceItem.getJiraIssueTypeId() != null) {
                    sourceMatches = issueTypeFilters.contains(sourceItem.getJiraIssueTypeId());
                }
                if (!targetMatches && targetItem != null && targetItem.getJiraIssueTypeId() != null) {
                    targetMatches = issueTypeFilters.contains(targetItem.getJiraIssueTypeId());
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // status filter
        if (filters.containsKey("status")) {
            // Compares status ids. The board loader fills only the status id on each item, which
            // is all this check reads.
            List<String> statusFilters = (List<String>) filters.get("status");
            if (statusFilters != null && !statusFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && sourceItem.getStatus() != null
                        && sourceItem.getStatus().getId() != null) {
                    sourceMatches = statusFilters.contains(sourceItem.getStatus().getId());
                }
                if (targetItem != null && targetItem.getStatus() != null
                        && targetItem.getStatus().getId() != null) {
                    targetMatches = statusFilters.contains(targetItem.getStatus().getId());
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Dynamic filters for custom fields
        // Format: filters.put("field-key", value) + filters.put("meta", List<Map>)
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        // Custom fields are described by the meta list, keyed by each entry's id as text. A filter
        // key is applied only when a meta entry with that id exists; keys without one are ignored.
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (metaList != null) {
            for (Map<String, Object> m : metaList) {
                Object idObj = m.get("id");
                if (idObj != null) metaById.put(String.valueOf(idObj), m);
            }
        }

        for (Map.Entry<String, Object> entry : filters.entrySet()) {
            String key = entry.getKey();
            // Keys handled above, or used elsewhere (meta, statsFilter, hasDependency), are
            // skipped so they are not read as custom fields.
            if ("search".equals(key) || "project".equals(key) || "areaPath".equals(key) ||
                    "tfsItemType".equals(key) ||
                "iterationPath".equals(key) || "issueType".equals(key) || "status".equals(key) ||
                    "meta".equals(key) || "statsFilter".equals(key) || "hasDependency".equals(key)) {
                continue;
            }

            Map<String, Object> fieldMeta = metaById.get(key);
            if (fieldMeta == null) continue;

            boolean isTfs = false;
            Object tfsObj = fieldMeta.get("tfs");
            // The tfs flag may arrive as a Boolean or as text. Text other than "true", in any
            // case, counts as false, and a missing flag means a Jira field.
            if (tfsObj instanceof Boolean) {
                isTfs = (Boolean) tfsObj;
            } else if (tfsObj != null) {
                isTfs = "true".equalsIgnoreCase(String.valueOf(tfsObj));
            }

            Object fieldValue = entry.getValue();
            List<Object> values = new ArrayList<>();
            // A single value is wrapped in a list. A value PropertyValidator rejects leaves the
            // list empty, and that filter is skipped.
            if (PropertyValidator.isValid(fieldValue)) {
                if (fieldValue instanceof List) {
                    values.addAll((List<?>) fieldValue);
                } else {
                    values.add(fieldValue);
                }
            }
            if (values.isEmpty()) continue;

            boolean sourceMatches = false;
            boolean targetMatches = false;

            // TFS fields live in tfsFieldMap as key/value entries. A match needs an entry with
            // this key whose value, as text, is in the filter list; the loop stops at the first
            // matching entry.
            if (isTfs) {
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getTfsFieldMap())) {
                    for (ItemJiraFieldMap map : sourceItem.getTfsFieldMap()) {
                        if (key.equals(map.getKey())) {
                            Object value = map.getValue();
                            if (value != null) {
                                sourceMatches = values.contains(value.toString());
                                if (sourceMatches) break;
                            }
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getTfsFieldMap())) {
                    for (ItemJiraFieldMap map : targetItem.getTfsFieldMap()) {
                        if (key.equals(map.getKey())) {
                            Object value = map.getValue();
                            if (value != null) {
                                targetMatches = values.contains(value.toString());
                                if (targetMatches) break;
                            }
                        }
                    }
                }
            } else {
                // Jira fields are matched by schema type. Priority compares the priority id and
                // user compares displayName. Lists match when any element's id or text is listed.
                // Maps match on their id or, without one, their whole text, and any other value
                // matches on its text.
                String schemaType = (String) fieldMeta.get("schemaType");
                String dataType = (String) fieldMeta.get("dataType");
                if (!PropertyValidator.isValid(dataType)) {
                    dataType = "";
                }

                if (sourceItem != null && sourceItem.getJiraFieldByKey() != null) {
                    Object jiraFieldValue = sourceItem.getJiraFieldByKey().get(key);
                    if (jiraFieldValue != null) {
                        if ("priority".equals(schemaType)) {
                            Map<String, Object> priorityMap = (Map<String, Object>) jiraFieldValue;
                            if (priorityMap != null) {
                                Object priorityId = priorityMap.get("id");
                                if (priorityId != null) {
                                    sourceMatches = values.contains(priorityId.toString());
                                }
                            }
                        } else if ("user".equals(schemaType)) {
                            Map<String, Object> userMap = (Map<String, Object>) jiraFieldValue;
                            if (userMap != null) {
                                Object displayName = userMap.get("displayName");
                                if (displayName != null) {
                                    sourceMatches = values.contains(displayName.toString());
                                }
                            }
                        } else if (jiraFieldValue instanceof List) {
                            List<?> jiraFieldList = (List<?>) jiraFieldValue;
                            for (Object item : jiraFieldList) {
                                if (item instanceof Map) {
                                    Map<String, Object> itemMap = (Map<String, Object>) item;
                                    Object id = itemMap.get("id");
                                    if (id != null && values.contains(id.toString())) {
                                        sourceMatches = true;
                                        break;
                                    }
                                } else {
                                    if (item != null && values.contains(item.toString())) {
                                        sourceMatches = true;
                                        break;
                                    }
                                }
                            }
                        } else if (jiraFieldValue instanceof Map) {
                            Map<String, Object> jiraFieldMap = (Map<String, Object>) jiraFieldValue;
                            Object id = jiraFieldMap.get("id");
                            if (id != null) {
                                sourceMatches = values.contains(id.toString());
                            } else {
                                sourceMatches = values.contains(jiraFieldValue.toString());
                            }
                        } else {
                            sourceMatches = values.contains(jiraFieldValue.toString());
                        }
                    }
                }
                // The target item is checked by the same rules, independently of the source
                // result.
                if (targetItem != null && targetItem.getJiraFieldByKey() != null) {
                    Object jiraFieldValue = targetItem.getJiraFieldByKey().get(key);
                    if (jiraFieldValue != null) {
                        if ("priority".equals(schemaType)) {
                            Map<String, Object> priorityMap = (Map<String, Object>) jiraFieldValue;
                            if (priorityMap != null) {
                                Object priorityId = priorityMap.get("id");
                                if (priorityId != null) {
                                    targetMatches = values.contains(priorityId.toString());
                                }
                            }
                        } else if ("user".equals(schemaType)) {
                            Map<String, Object> userMap = (Map<String, Object>) jiraFieldValue;
                            if (userMap != null) {
                                Object displayName = userMap.get("displayName");
                                if (displayName != null) {
                                    targetMatches = values.contains(displayName.toString());
                                }
                            }
                        } else if (jiraFieldValue instanceof List) {
                            List<?> jiraFieldList = (List<?>) jiraFieldValue;
                            for (Object item : jiraFieldList) {
                                if (item instanceof Map) {
                                    Map<String, Object> itemMap = (Map<String, Object>) item;
                                    Object id = itemMap.get("id");
                                    if (id != null && values.contains(id.toString())) {
                                        targetMatches = true;
                                        break;
                                    }
                                } else {
                                    if (item != null && values.contains(item.toString())) {
                                        targetMatches = true;
                                        break;
                                    }
                                }
                            }
                        } else if (jiraFieldValue instanceof Map) {
                            Map<String, Object> jiraFieldMap = (Map<String, Object>) jiraFieldValue;
                            Object id = jiraFieldMap.get("id");
                            if (id != null) {
                                targetMatches = values.contains(id.toString());
                            } else {
                                targetMatches = values.contains(jiraFieldValue.toString());
                            }
                        } else {
                            targetMatches = values.contains(jiraFieldValue.toString());
                        }
                    }
                }
            }

            // A custom filter fails only when neither item matches. Passing every filter present
            // lets the dependency through.
            if (!sourceMatches && !targetMatches) {
                return false;
            }
        }

        return true;
    }

    /**
     * Filter for BacklogItem entities (collection page items)
     * Supports dynamic filters for ALM fields (Backlog Items only)
     */
    @SuppressWarnings("unchecked")
    private boolean passesBacklogItemFilter(Map<String, Object> filters, BacklogItem sourceItem, BacklogItem targetItem) {
        // Mirrors passesItemFilter for collection backlog items. Standard ALM values are read from
        // the fields map, and the collection-only filters match on the item's relation links. As
        // there, each criterion needs either item to match.
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        // Search filter
        if (filters.containsKey("search")) {
            String keyword = (String) filters.get("search");
            if (keyword != null && !keyword.trim().isEmpty()) {
                String needle = keyword.trim().toLowerCase();
                boolean sourceMatches = sourceItem != null && sourceItem.getTitle() != null
                        && sourceItem.getTitle().toLowerCase().contains(needle);
                boolean targetMatches = targetItem != null && targetItem.getTitle() != null
                        && targetItem.getTitle().toLowerCase().contains(needle);
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // project filter - backlog item includes tfsProject in fields
        if (filters.containsKey("project")) {
            List<String> projectFilters = (List<String>) filters.get("project");
            if (projectFilters != null && !projectFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                // tfsProject is read from the fields map and compared as text; there is no Jira
                // project key fallback here.
                if (sourceItem != null && sourceItem.getFields() != null) {
                    Object sourceProject = sourceItem.getFields().get("tfsProject");
                    if (sourceProject != null) {
                        sourceMatches = projectFilters.contains(sourceProject.toString());
                    }
                }
                if (targetItem != null && targetItem.getFields() != null) {
                    Object targetProject = targetItem.getFields().get("tfsProject");
                    if (targetProject != null) {
                        targetMatches = projectFilters.contains(targetProject.toString());
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // areaPath filter - backlog item includes tfsAreaPath in fields
        if (filters.containsKey("areaPath")) {
            List<String> areaFilters = (List<String>) filters.get("areaPath");
            if (areaFilters != null && !areaFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;

                if (sourceItem != null && sourceItem.getFields() != null) {
                    Object sourceAreaPath = sourceItem.getFields().get("tfsAreaPath");
                    if (sourceAreaPath != null) {
                        sourceMatches = areaFilters.contains(sourceAreaPath.toString());
                    }
                }
                if (targetItem != null && targetItem.getFields() != null) {
                    Object targetAreaPath = targetItem.getFields().get("tfsAreaPath");
                    if (targetAreaPath != null) {
                        targetMatches = areaFilters.contains(targetAreaPath.toString());
                    }
                }

                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // iterationPath filter - backlog item includes tfsIterationPath in fields
        if (filters.containsKey("iterationPath")) {
            List<String> iterationFilters = (List<String>) filters.get("iterationPath");
            if (iterationFilters != null && !iterationFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && sourceItem.getFields() != null) {
                    Object sourceIterationPath = sourceItem.getFields().get("tfsIterationPath");
                    if (sourceIterationPath != null) {
                        sourceMatches = iterationFilters.contains(sourceIterationPath.toString());
                    }
                }
                if (targetItem != null && targetItem.getFields() != null) {
                    Object targetIterationPath = targetItem.getFields().get("tfsIterationPath");
                    if (targetIterationPath != null) {
                        targetMatches = iterationFilters.contains(targetIterationPath.toString());
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // status filter
        if (filters.containsKey("status")) {
            List<String> statusFilters = (List<String>) filters.get("status");
            if (statusFilters != null && !statusFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && sourceItem.getStatus() != null
                        && sourceItem.getStatus().getId() != null) {
                    sourceMatches = statusFilters.contains(sourceItem.getStatus().getId());
                }
                if (targetItem != null && targetItem.getStatus() != null
                        && targetItem.getStatus().getId() != null) {
                    targetMatches = statusFilters.contains(targetItem.getStatus().getId());
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Collection-specific filters
        if (filters.containsKey("teams")) {
            // Matches when any team container relation of either item carries one of the listed
            // team ids.
            List<String> teamFilters = (List<String>) filters.get("teams");
            if (teamFilters != null && !teamFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getTeamContainerRelations())) {
                    for (BaseItemLink link : sourceItem.getTeamContainerRelations()) {
                        if (link.getTeamId() != null && teamFilters.contains(link.getTeamId())) {
                            sourceMatches = true;
                            break;
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getTeamContainerRelations())) {
                    for (BaseItemLink link : targetItem.getTeamContainerRelations()) {
                        if (link.getTeamId() != null && teamFilters.contains(link.getTeamId())) {
                            targetMatches = true;
                            break;
                        }
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Sprint filter compares the sprintId on the same team container relations.
        if (filters.containsKey("sprintsKendis")) {
            List<String> sprintFilters = (List<String>) filters.get("sprintsKendis");
            if (sprintFilters != null && !sprintFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getTeamContainerRelations())) {
                    for (BaseItemLink link : sourceItem.getTeamContainerRelations()) {
                        if (link.getSprintId() != null && sprintFilters.contains(link.getSprintId())) {
                            sourceMatches = true;
                            break;
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getTeamContainerRelations())) {
                    for (BaseItemLink link : targetItem.getTeamContainerRelations()) {
                        if (link.getSprintId() != null && sprintFilters.contains(link.getSprintId())) {
                            targetMatches = true;
                            break;
                        }
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Board filter compares the sessionId of each board relation.
        if (filters.containsKey("kendisBoards")) {
            List<String> boardFilters = (List<String>) filters.get("kendisBoards");
            if (boardFilters != null && !boardFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getBoardRelations())) {
                    for (BaseItemLink link : sourceItem.getBoardRelations()) {
                        if (link.getSessionId() != null && boardFilters.contains(link.getSessionId())) {
                            sourceMatches = true;
                            break;
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getBoardRelations())) {
                    for (BaseItemLink link : targetItem.getBoardRelations()) {
                        if (link.getSessionId() != null && boardFilters.contains(link.getSessionId())) {
                            targetMatches = true;
                            break;
                        }
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Solution filter compares the solutionId of each solution relation.
        if (filters.containsKey("solutionBoards")) {
            List<String> solutionFilters = (List<String>) filters.get("solutionBoards");
            if (solutionFilters != null && !solutionFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getSolutionRelations())) {
                    for (BaseItemLink link : sourceItem.getSolutionRelations()) {
                        if (link.getSolutionId() != null && solutionFilters.contains(link.getSolutionId())) {
                            sourceMatches = true;
                            break;
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getSolutionRelations())) {
                    for (BaseItemLink link : targetItem.getSolutionRelations()) {
                        if (link.getSolutionId() != null && solutionFilters.contains(link.getSolutionId())) {
                            targetMatches = true;
                            break;
                        }
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Batch filter compares the baseItemId of each batch relation.
        if (filters.containsKey("batches")) {
            List<String> batchFilters = (List<String>) filters.get("batches");
            if (batchFilters != null && !batchFilters.isEmpty()) {
                boolean sourceMatches = false;
                boolean targetMatches = false;
                if (sourceItem != null && PropertyValidator.isValid(sourceItem.getBatchRelations())) {
                    for (BaseItemLink link : sourceItem.getBatchRelations()) {
                        if (link.getBaseItemId() != null && batchFilters.contains(link.getBaseItemId())) {
                            sourceMatches = true;
                            break;
                        }
                    }
                }
                if (targetItem != null && PropertyValidator.isValid(targetItem.getBatchRelations())) {
                    for (BaseItemLink link : targetItem.getBatchRelations()) {
                        if (link.getBaseItemId() != null && batchFilters.contains(link.getBaseItemId())) {
                            targetMatches = true;
                            break;
                        }
                    }
                }
                if (!sourceMatches && !targetMatches) {
                    return false;
                }
            }
        }

        // Dynamic ALM filters
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (metaList != null) {
            for (Map<String, Object> m : metaList) {
                Object idObj = m.get("id");
                if (idObj != null) metaById.put(String.valueOf(idObj), m);
            }
        }

        for (Map.Entry<String, Object> entry : filters.entrySet()) {
            String key = entry.getKey();
            // Besides the standard keys, the collection-only relation keys are skipped so they are
            // not read as custom fields.
            if ("search".equals(key) || "project".equals(key) || "areaPath".equals(key) ||
                    "iterationPath".equals(key) || "status".equals(key) || "tfsItemType".equals(key) ||
                    "teams".equals(key) || "sprintsKendis".equals(key) ||
                    "kendisBoards".equals(key) || "solutionBoards".equals(key) || "batches".equals(key) ||
                    "meta".equals(key) || "statsFilter".equals(key) || "hasDependency".equals(key)) {
                continue;
            }

            Map<String, Object> fieldMeta = metaById.get(key);
            if (fieldMeta == null) continue;

            boolean isTfs = false;
            Object tfsObj = fieldMeta.get("tfs");
            if (tfsObj instanceof Boolean) {
                isTfs = (Boolean) tfsObj;
            } else if (tfsObj != null) {
                isTfs = "true".equalsIgnoreCase(String.valueOf(tfsObj));
            }

            // Only ALM custom fields apply on collections. Meta entries not flagged tfs are passed
            // over, so Jira custom filters have no effect here.
            if (!isTfs) continue;  // Skip non-ALM fields

            Object fieldValue = entry.getValue();
            List<Object> values = new ArrayList<>();
            if (PropertyValidator.isValid(fieldValue)) {
                if (fieldValue instanceof List) {
                    values.addAll((List<?>) fieldValue);
                } else {
                    values.add(fieldValue);
                }
            }
            if (values.isEmpty()) continue;

            boolean sourceMatches = false;
            boolean targetMatches = false;

            // The key is read from almFields with dots replaced by underscores, so a key such as
            // "Custom.Risk" is looked up as "Custom_Risk".
            String sanitizedKey = key.replace(".", "_");

            if (sourceItem != null && sourceItem.getAlmFields() != null) {
                Object sourceFieldValue = sourceItem.getAlmFields().get(sanitizedKey);
                if (sourceFieldValue != null) {
                    sourceMatches = values.contains(sourceFieldValue.toString());
                }
            }
            if (targetItem != null && targetItem.getAlmFields() != null) {
                Object targetFieldValue = targetItem.getAlmFields().get(sanitizedKey);
                if (targetFieldValue != null) {
                    targetMatches = values.contains(targetFieldValue.toString());
                }
            }

            if (!sourceMatches && !targetMatches) {
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps one id in a list for the list overload; a null id adds nothing.
     */
    private void addToStat(Map<String, StatBucket> stats, String key, String dependencyId) {
        if (dependencyId == null) {
            return;
        }
        addToStat(stats, key, java.util.Arrays.asList(dependencyId));
    }

    /**
     * Creates the bucket on first use and adds the ids as one counted dependency. A null or empty
     * list leaves the map untouched, so no empty bucket is created.
     */
    private void addToStat(Map<String, StatBucket> stats, String key, List<String> dependencyIds) {
        if (dependencyIds == null || dependencyIds.isEmpty()) {
            return;
        }

        StatBucket bucket = stats.computeIfAbsent(key, k -> new StatBucket());
        bucket.addAll(dependencyIds);
    }

    /**
     * Loads the tenant's backlog items by id in one query, projecting only the fields the filters,
     * collection checks and charts read. The result is keyed by item id. Ids with no matching
     * document are simply absent from the map.
     */
    private Map<String, BacklogItem> batchFetchBacklogItemsForStats(java.util.Set<String> backlogItemIds) {
        Map<String, BacklogItem> backlogItemMap = new HashMap<>();
        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        if (backlogItemIds == null || backlogItemIds.isEmpty()) {
            return backlogItemMap;
        }

        org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
        query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
        query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").in(KendisUtils.getListAsObjectIds(backlogItemIds)));
        // artRelationMap is needed for collection membership; the relation lists are needed for
        // the team, sprint, board, solution and batch filters.
        query.fields().include("_id").include("status").include("title").include("fields")
                .include("almFields").include("boardRelations").include("batchRelations").include("teamContainerRelations")
                .include("solutionRelations").include("artRelationMap");

        List<BacklogItem> backlogItems = mongoTemplate.find(query, BacklogItem.class);
        for (BacklogItem backlogItem : backlogItems) {
            backlogItemMap.put(backlogItem.getId(), backlogItem);
        }

        LOGGER.info("Fetched {} backlog items for stats", backlogItemMap.size());
        return backlogItemMap;
    }

    /**
     * Heatmap processing for Items (Program boards)
     * Supports both static fields and dynamic custom fields from the item's fields map
     */
    private void dynamicHeatMapForProgramBoard(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, Item sourceItem, Item targetItem, String field,
            Map<String, Map<String, StatBucket>> heatmap, Map<String, List<String>> duplicateDependencyIdByAlmKey, Map<String, String> statusIdToTitle) {

        // Buckets one dependency under a row and a column chosen by field. Both values must be
        // non-empty, or nothing is added. A surviving duplicate pair is copied from the map, so
        // both record ids enter the bucket as one count.
        String sourceField = "";
        String targetField = "";
        List<String> dependencyIds = new ArrayList<>();

        String jiraDependencyId = getJiraDependencyId(dependency, dependency.getSessionBoardId());
        if (duplicateDependencyIdByAlmKey != null && duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
            dependencyIds = new java.util.ArrayList<>(duplicateDependencyIdByAlmKey.get(jiraDependencyId));
        } else {
            dependencyIds.add(dependency.getId());
        }

        // statusOfDependencies puts the dependency on the diagonal: row and column are both its
        // workflow status title, for example Done/Done.
        if ("statusOfDependencies".equals(field)) {
            if (dependency.getWfStatus() == null || !com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getWfStatus().getTitle())) {
                return;
            }
            String dependencyStatus = dependency.getWfStatus().getTitle();
            sourceField = dependencyStatus;
            targetField = dependencyStatus;
        } else if ("kendisTeams".equals(field)) {
            // kendisTeams uses the titles of each item's latest team container. It inserts and
            // returns on its own, so the shared empty-value check below does not apply to it.
            TeamContainer sourceTC = getLatestTeamContainer(sourceItem);
            TeamContainer targetTC = getLatestTeamContainer(targetItem);
            if (sourceTC == null || targetTC == null) {
                return;
            }
            if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceTC.getTeam()) ||
                    !com.bradevan.safe.utils.PropertyValidator.isValid(targetTC.getTeam())) {
                return;
            }

            String sourceTeamName = sourceTC.getTeam().getTitle();
            String targetTeamName = targetTC.getTeam().getTitle();

            if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceTeamName) ||
                    !com.bradevan.safe.utils.PropertyValidator.isValid(targetTeamName)) {
                return;
            }

            if (!heatmap.containsKey(sourceTeamName)) {
                heatmap.put(sourceTeamName, new HashMap<>());
            }
            Map<String, StatBucket> targetMap = heatmap.get(sourceTeamName);
            addToStat(targetMap, targetTeamName, dependencyIds);
            return;
        } else {
            // Every remaining field reads both items, so a dependency with one item missing is not
            // charted.
            if (sourceItem == null || targetItem == null) {
                return;
            }
            // With titles loaded, each item's status id is looked up. An id with no title leaves
            // the value empty, and the dependency is skipped.
            if ("statusOfItems".equals(field)) {
                if (statusIdToTitle != null && !statusIdToTitle.isEmpty()) {
                    if (sourceItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getStatus().getId())) {
                        String title = statusIdToTitle.get(sourceItem.getStatus().getId());
                        sourceField = com.bradevan.safe.utils.PropertyValidator.isValid(title) ? title : "";
                    }
                    if (targetItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getStatus().getId())) {
                        String title = statusIdToTitle.get(targetItem.getStatus().getId());
                        targetField = com.bradevan.safe.utils.PropertyValidator.isValid(title) ? title : "";
                    }
                } else {
                    if (sourceItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getStatus().getTitle())) {
                        sourceField = sourceItem.getStatus().getTitle();
                    }
                    if (targetItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getStatus().getTitle())) {
                        targetField = targetItem.getStatus().getTitle();
                    }
                }
            } else if ("areaPath".equals(field)) {
                sourceField = sourceItem.getTfsAreaPath() != null ? sourceItem.getTfsAreaPath() : "";
                targetField = targetItem.getTfsAreaPath() != null ? targetItem.getTfsAreaPath() : "";
            } else if ("project".equals(field)) {
                sourceField = sourceItem.getTfsProject() != null ? sourceItem.getTfsProject() : "";
                targetField = targetItem.getTfsProject() != null ? targetItem.getTfsProject() : "";
            } else if ("iterationPath".equals(field)) {
                sourceField = sourceItem.getTfsIterationPath() != null ? sourceItem.getTfsIterationPath() : "";
                targetField = targetItem.getTfsIterationPath() != null ? targetItem.getTfsIterationPath() : "";
            } else if ("jiraProject".equals(field)) {
                sourceField = sourceItem.getJiraProjectKey() != null ? sourceItem.getJiraProjectKey() : "";
                targetField = targetItem.getJiraProjectKey() != null ? targetItem.getJiraProjectKey() : "";
            } else if ("issueType".equals(field)) {
                // Issue type names come from the issuetype map inside jiraFieldByKey.
                sourceField = getIssueTypeNameFromItem(sourceItem);
                targetField = getIssueTypeNameFromItem(targetItem);
            } else {
                // Custom field - read from the item's fields map
                Map<String, Object> sourceFields = sourceItem.getFields();
                Map<String, Object> targetFields = targetItem.getFields();
                
                // A key present with a null value leaves "", which fails the non-empty check
                // below.
                if (sourceFields != null && sourceFields.containsKey(field)) {
                    Object v = sourceFields.get(field);
                    sourceField = v != null ? v.toString() : "";
                }
                if (targetFields != null && targetFields.containsKey(field)) {
                    Object v = targetFields.get(field);
                    targetField = v != null ? v.toString() : "";
                }
            }
        }
        // Skips the dependency when either side has no usable value.
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceField) || !com.bradevan.safe.utils.PropertyValidator.isValid(targetField)) {
            return;
        }
        if (!heatmap.containsKey(sourceField)) {
            heatmap.put(sourceField, new HashMap<>());
        }
        Map<String, StatBucket> targetMap = heatmap.get(sourceField);
        addToStat(targetMap, targetField, dependencyIds);
    }

    /**
     * Heatmap processing for Solution Boards
     * Supports both static fields and dynamic custom fields from the item's fields map
     */
    private void dynamicHeatMapForSolutionBoard(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, Item sourceItem, Item targetItem, String field,
                                                Map<String, Map<String, StatBucket>> heatmap,
                                                Map<String, Session> sessionBySessionBoardId, Map<String, List<String>> duplicateDependencyIdByAlmKey,
                                                Map<String, String> statusIdToTitle) {
        // Works like the program-board version, with kendisBoards added and no kendisTeams branch.
        // For kendisBoards, rows and columns are the titles of the sessions that own each item's
        // first session board. After that block the method carries on through the general branch,
        // where the custom-field step replaces a title only when the item's fields map has a
        // kendisBoards key.
        String sourceField = "";
        String targetField = "";
        List<String> dependencyIds = new ArrayList<>();

        String jiraDependencyId = getJiraDependencyId(dependency, dependency.getSessionBoardId());
        if (duplicateDependencyIdByAlmKey != null && duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
            dependencyIds = new java.util.ArrayList<>(duplicateDependencyIdByAlmKey.get(jiraDependencyId));
        } else {
            dependencyIds.add(dependency.getId());
        }

        // Both items and the session map are needed to name both boards.
        if ("kendisBoards".equals(field)) {
            if (sourceItem == null || targetItem == null) {
                return;
            }
            if (sessionBySessionBoardId == null) {
                return;
            }

            // Session titles come from sessionBySessionBoardId, which holds only sessions with a
            // reverse dependency direction. An item whose board has no such session gets no title,
            // and the dependency is skipped.
            if (com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getSessionBoards()) && sourceItem.getSessionBoards().size() > 0) {
                Session sSession = sessionBySessionBoardId.get(sourceItem.getSessionBoards().get(0).getId());
                if (com.bradevan.safe.utils.PropertyValidator.isValid(sSession) && com.bradevan.safe.utils.PropertyValidator.isValid(sSession.getTitle())) {
                    sourceField = sSession.getTitle();
                }
            }
            if (com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getSessionBoards()) && targetItem.getSessionBoards().size() > 0) {
                Session tSession = sessionBySessionBoardId.get(targetItem.getSessionBoards().get(0).getId());
                if (com.bradevan.safe.utils.PropertyValidator.isValid(tSession) && com.bradevan.safe.utils.PropertyValidator.isValid(tSession.getTitle())) {
                    targetField = tSession.getTitle();
                }
            }
            if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceField) || !com.bradevan.safe.utils.PropertyValidator.isValid(targetField)) {
                return;
            }
            if (!heatmap.containsKey(sourceField)) {
                heatmap.put(sourceField, new HashMap<>());
            }
        }
        // statusOfDependencies is handled the same way as on program boards: the workflow title is
        // used for both row and column.
        if ("statusOfDependencies".equals(field)) {
            if (dependency.getWfStatus() == null || !com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getWfStatus().getTitle())) {
                return;
            }
            sourceField = dependency.getWfStatus().getTitle();
            targetField = sourceField;
        } else {
            if (sourceItem == null || targetItem == null) {
                return;
            }
            if ("statusOfItems".equals(field)) {
                if (statusIdToTitle != null && !statusIdToTitle.isEmpty()) {
                    if (sourceItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getStatus().getId())) {
                        String title = statusIdToTitle.get(sourceItem.getStatus().getId());
                        sourceField = com.bradevan.safe.utils.PropertyValidator.isValid(title) ? title : "";
                    }
                    if (targetItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getStatus().getId())) {
                        String title = statusIdToTitle.get(targetItem.getStatus().getId());
                        targetField = com.bradevan.safe.utils.PropertyValidator.isValid(title) ? title : "";
                    }
                } else {
                    if (sourceItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getStatus().getTitle())) {
                        sourceField = sourceItem.getStatus().getTitle();
                    }
                    if (targetItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getStatus().getTitle())) {
                        targetField = targetItem.getStatus().getTitle();
                    }
                }
            } else if ("areaPath".equals(field)) {
                sourceField = sourceItem.getTfsAreaPath() != null ? sourceItem.getTfsAreaPath() : "";
                targetField = targetItem.getTfsAreaPath() != null ? targetItem.getTfsAreaPath() : "";
            } else if ("project".equals(field)) {
                sourceField = sourceItem.getTfsProject() != null ? sourceItem.getTfsProject() : "";
                targetField = targetItem.getTfsProject() != null ? targetItem.getTfsProject() : "";
            } else if ("iterationPath".equals(field)) {
                sourceField = sourceItem.getTfsIterationPath() != null ? sourceItem.getTfsIterationPath() : "";
                targetField = targetItem.getTfsIterationPath() != null ? targetItem.getTfsIterationPath() : "";
            } else if ("jiraProject".equals(field)) {
                sourceField = sourceItem.getJiraProjectKey() != null ? sourceItem.getJiraProjectKey() : "";
                targetField = targetItem.getJiraProjectKey() != null ? targetItem.getJiraProjectKey() : "";
            } else if ("issueType".equals(field)) {
                sourceField = getIssueTypeNameFromItem(sourceItem);
                targetField = getIssueTypeNameFromItem(targetItem);
            } else {
                // Custom field - read from the item's fields map
                Map<String, Object> sourceFields = sourceItem.getFields();
                Map<String, Object> targetFields = targetItem.getFields();
                
                if (sourceFields != null && sourceFields.containsKey(field)) {
                    Object v = sourceFields.get(field);
                    sourceField = v != null ? v.toString() : "";
                }
                if (targetFields != null && targetFields.containsKey(field)) {
                    Object v = targetFields.get(field);
                    targetField = v != null ? v.toString() : "";
                }
            }
        }
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceField) || !com.bradevan.safe.utils.PropertyValidator.isValid(targetField)) {
            return;
        }
        if (!heatmap.containsKey(sourceField)) {
            heatmap.put(sourceField, new HashMap<>());
        }
        Map<String, StatBucket> targetMap = heatmap.get(sourceField);
        addToStat(targetMap, targetField, dependencyIds);
    }

    // ========== COLLECTION PAGE STATISTICS METHODS ==========

    private synchronized Map<String, Object> processDependencyStatsForCollection(Map<String, Object> selectedObj, Map<String, Object> visibleWidgets,
                                                                    Map<String, Object> filters, Map<String, Object> targetFilters, Map<String, String> chartFields) {
        // Handles collection context. It is synchronized so concurrent calls do not interleave
        // updates to lastCacheKey and metadataCache. Iteration dates are reloaded only when the
        // tenant or the sorted set of collection ids changes. Unlike the board paths, each
        // dependency counts under its own id, with no pairing or seen set. Any exception becomes a
        // response with success false and the exception's message.
        Map<String, Object> response = new HashMap<>();

        try {
            // A missing collections list throws inside the try and is reported as a failure
            // response.
            List<Map<String, Object>> collections = (List<Map<String, Object>>) selectedObj.get("collections");

            Set<String> collectionIdSet = new HashSet<>();
            for (Map<String, Object> collection : collections) {
                String collectionId = (String) collection.get("id");
                if (com.bradevan.safe.utils.PropertyValidator.isValid(collectionId)) {
                    collectionIdSet.add(collectionId);
                }
            }

            // The key is the tenant plus sorted ids. For example, a request listing c2 then c1 for
            // tenant t1 gives "t1|c1,c2".
            String cacheKey = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant() + "|"
                    + buildCacheKeyForCollections(collections);
            // When dates cannot be built, the old entry is removed so reverse checks do not use
            // dates from other collections. lastCacheKey is updated either way.
            if (shouldRefreshMetadataCache(cacheKey)) {
                Map<String, Object> iterationDates = fetchIterationPathsDates(collections);
                if (iterationDates != null) {
                    metadataCache.put("iterationDates", iterationDates);
                } else {
                    metadataCache.remove("iterationDates");
                }
                this.lastCacheKey = cacheKey;
            }

            // The dependency service supplies the dependencies for the collections. Their backlog
            // item ids drive the single item query below.
            List<com.bradevan.safe.persistence.entity.ItemJiraDependency> orgDependencies = dependencyService.fetchItemJiraDependenciesForOrgCollections(collections, null);

            // Collect the backlog item IDs referenced by the dependencies
            Set<String> backlogItemIds = new HashSet<>();
            for (com.bradevan.safe.persistence.entity.ItemJiraDependency dep : orgDependencies) {
                if (com.bradevan.safe.utils.PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                    backlogItemIds.add(dep.getSourceBacklogItemId());
                }
                if (com.bradevan.safe.utils.PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                    backlogItemIds.add(dep.getTargetBacklogItemId());
                }
            }

            Map<String, BacklogItem> backlogItemsMap = new HashMap<>();
            if (!backlogItemIds.isEmpty()) {
                backlogItemsMap = batchFetchBacklogItemsForStats(backlogItemIds);
            }

            // Fetch Teams map only when needed
            Map<String, String> teamIdToName = null;
            // Loading team names queries every team of the tenant, so it runs only when the column
            // or pie chart groups by kendisTeams. Otherwise teamIdToName stays null, and
            // dynamicHeatMapForCollection adds nothing for kendisTeams.
            if (hasKendisTeamsSelected(chartFields)) {
                String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();
                teamIdToName = fetchTeamsMapForTenant(tenant);
            }


            // Initialize stats
            Map<String, StatBucket> stats = new HashMap<>();
            Map<String, Map<String, StatBucket>> heatmap = new HashMap<>();
            Map<String, Map<String, StatBucket>> wheel = new HashMap<>();
            Map<String, Map<String, StatBucket>> columnChart = new HashMap<>();
            Map<String, Map<String, StatBucket>> pieChart = new HashMap<>();

            // Process each dependency
            Map<String, String> selectedChartFields = chartFields != null ? chartFields : new HashMap<>();
            // selectedChartFields replaces a null chartFields with an empty map, so the
            // containsKey calls inside need no null check.
            for (com.bradevan.safe.persistence.entity.ItemJiraDependency dependency : orgDependencies) {
                processDependencyForCollection(dependency, backlogItemsMap, visibleWidgets, collectionIdSet,
                        stats, heatmap, wheel, columnChart, pieChart, filters, targetFilters, selectedChartFields, teamIdToName);
            }
            // Build response stats
            Map<String, Object> responseStats = new HashMap<>();
            for (Map.Entry<String, StatBucket> entry : stats.entrySet()) {
                String key = entry.getKey();
                StatBucket bucket = entry.getValue();

                Map<String, Object> statData = new HashMap<>();
                statData.put("count", bucket.getCount());
                statData.put("dependencyIds", new ArrayList<>(bucket.getDependencyIds()));
                responseStats.put(key, statData);
            }

            // Unlike the board path, an empty heatmap is left out of the response.
            if (!heatmap.isEmpty()) {
                response.put("heatmap", convertHeatmapToResponse(heatmap));
            }
            if (!wheel.isEmpty()) {
                response.put("wheel", convertHeatmapToResponse(wheel));
            }
            if (!columnChart.isEmpty()) {
                response.put("columnChart", convertHeatmapToResponse(columnChart));
            }
            if (!pieChart.isEmpty()) {
                response.put("pieChart", convertHeatmapToResponse(pieChart));
            }

            response.put("success", true);
            response.put("stats", responseStats);

        } catch (Exception e) {
            LOGGER.error("Error calculating dependency stats for collection", e);
            response.put("success", false);
            response.put("message", e.getMessage());
        }

        return response;
    }

    /**
     * Turns row to column to bucket into row to column to {count, dependencyIds}, copying each id
     * set into a new list.
     */
    private Map<String, Object> convertHeatmapToResponse(Map<String, Map<String, StatBucket>> heatmap) {
        Map<String, Object> heatmapResponse = new HashMap<>();
        for (Map.Entry<String, Map<String, StatBucket>> sourceEntry : heatmap.entrySet()) {
            Map<String, Object> targetMap = new HashMap<>();
            for (Map.Entry<String, StatBucket> targetEntry : sourceEntry.getValue().entrySet()) {
                StatBucket bucket = targetEntry.getValue();
                Map<String, Object> payload = new HashMap<>();
                payload.put("count", bucket.getCount());
                payload.put("dependencyIds", new ArrayList<>(bucket.getDependencyIds()));
                targetMap.put(targetEntry.getKey(), payload);
            }
            heatmapResponse.put(sourceEntry.getKey(), targetMap);
        }
        return heatmapResponse;
    }

    /**
     * A dependency counts when at least one of its backlog items belongs to a selected collection.
     * The first filter sees only the items inside the selection, with the other passed as null.
     * The target filter sees both items as loaded.
     */
    private void processDependencyForCollection(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency,
                                                Map<String, BacklogItem> backlogItemsMap,
                                                Map<String, Object> visibleWidgets, Set<String> collectionIdSet,
                                                Map<String, StatBucket> stats, Map<String, Map<String, StatBucket>> heatmap,
                                                Map<String, Map<String, StatBucket>> wheel, Map<String, Map<String, StatBucket>> columnChart,
                                                Map<String, Map<String, StatBucket>> pieChart, Map<String, Object> filters,
                                                Map<String, Object> targetFilters, Map<String, String> chartFields,
                                                Map<String, String> teamIdToName) {
        BacklogItem sourceBacklogItem = backlogItemsMap.get(dependency.getSourceBacklogItemId());
        BacklogItem targetBacklogItem = backlogItemsMap.get(dependency.getTargetBacklogItemId());

        // At least one item must exist in this collection
        boolean isSourceItemExistInCollection = false;
        boolean isTargetItemExistInCollection = false;

        // Items absent from the map were not returned by the backlog query, for example because of
        // another tenant or a deleted item.
        if (sourceBacklogItem == null && targetBacklogItem == null) {
            return;
        }
        if(sourceBacklogItem != null) {
            if (isItemInCollection(sourceBacklogItem, collectionIdSet)) {
                isSourceItemExistInCollection = true;
            }
        }
        if(targetBacklogItem != null) {
            if (isItemInCollection(targetBacklogItem, collectionIdSet)) {
                isTargetItemExistInCollection = true;
            }
        }

       // Both items outside the selection means the dependency belongs to other collections only.
       if(!isSourceItemExistInCollection && !isTargetItemExistInCollection) {
            return;
       }

        // Passing null for an item outside the selection means only in-selection items can satisfy
        // the main filters.
        if (!passesBacklogItemFilter(filters, isSourceItemExistInCollection ? sourceBacklogItem : null, isTargetItemExistInCollection ? targetBacklogItem : null)) return;
        if (!passesBacklogItemFilter(targetFilters, sourceBacklogItem, targetBacklogItem)) return;

        // Initialize stats if not present
        stats.computeIfAbsent("totalDependencies", _k -> new StatBucket());
        stats.computeIfAbsent("completed", _k -> new StatBucket());
        stats.computeIfAbsent("overdue", _k -> new StatBucket());
        stats.computeIfAbsent("reverseDependencies", _k -> new StatBucket());
        stats.computeIfAbsent("crossCollection", _k -> new StatBucket());
        stats.computeIfAbsent("withinCollection", _k -> new StatBucket());
        stats.computeIfAbsent("itemsNotOnBoard", _k -> new StatBucket());

        // Collection stats always count the record's own id; there is no duplicate pairing on this
        // path.
        List<String> dependencyIds = new ArrayList<>();
        dependencyIds.add(dependency.getId());

        // Use the first collection ID from the set
        String collectionId = collectionIdSet.iterator().next();

        // Calculate stats based on enabled widgets
        if (Boolean.TRUE.equals(visibleWidgets.get("totalDependencies"))) {
            addToStat(stats, "totalDependencies", dependencyIds);
        }

        // Only a Done category counts as completed, and isOverdue returns false for Done, so a
        // dependency cannot be both.
        if (Boolean.TRUE.equals(visibleWidgets.get("completed")) && dependency.getWfStatus() != null &&
                "Done".equals(dependency.getWfStatus().getCategory())) {
            addToStat(stats, "completed", dependencyIds);
        }

        // No container is passed, so only a passed due date on an open dependency makes it
        // overdue.
        if (Boolean.TRUE.equals(visibleWidgets.get("overdue")) && isOverdue(dependency, null)) {
            addToStat(stats, "overdue", dependencyIds);
        }

        if (Boolean.TRUE.equals(visibleWidgets.get("itemsNotOnBoard")) && isItemNotOnBoard(sourceBacklogItem, targetBacklogItem)) {
            addToStat(stats, "itemsNotOnBoard", dependencyIds);
        }

        // Both collection checks use the single collection id taken from the set above. With one
        // selected collection, that is the selected one.
        if (Boolean.TRUE.equals(visibleWidgets.get("crossCollection")) && isCrossCollection(sourceBacklogItem, targetBacklogItem, collectionId)) {
            addToStat(stats, "crossCollection", dependencyIds);
        }

        if (Boolean.TRUE.equals(visibleWidgets.get("withinCollection")) && isWithinCollection(sourceBacklogItem, targetBacklogItem, collectionId)) {
            addToStat(stats, "withinCollection", dependencyIds);
        }

        // Calculate reverse dependencies - compare Blocked items' finishDate with Blocking items' finishDate
        if (Boolean.TRUE.equals(visibleWidgets.get("reverseDependencies")) && isReverseDependencyForBacklogItem(targetBacklogItem, sourceBacklogItem)) {
            // Arguments go target first, so the check is true when the target item's iteration
            // finishes before the source item's.
            addToStat(stats, "reverseDependencies", dependencyIds);
        }

        // Process heatmap if selected
        if (Boolean.TRUE.equals(visibleWidgets.get("heatmap")) && chartFields.containsKey("heatmap")) {
            String field = chartFields.get("heatmap");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                // Target is passed as the first item, so chart rows come from the target item's
                // values and columns from the source's. The same order holds for the three charts
                // below.
                dynamicHeatMapForCollection(dependency, targetBacklogItem, sourceBacklogItem, field, heatmap, teamIdToName);
            }
        }

        // Process wheel chart if selected
        if (Boolean.TRUE.equals(visibleWidgets.get("dependencyWheel")) && chartFields.containsKey("wheel")) {
            String field = chartFields.get("wheel");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                dynamicHeatMapForCollection(dependency, targetBacklogItem, sourceBacklogItem, field, wheel, teamIdToName);
            }
        }

        // Process column chart if selected
        if (Boolean.TRUE.equals(visibleWidgets.get("columnChart")) && chartFields.containsKey("columnChart")) {
            String field = chartFields.get("columnChart");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                dynamicHeatMapForCollection(dependency, targetBacklogItem, sourceBacklogItem, field, columnChart, teamIdToName);
            }
        }

        // Process pie chart if selected
        if (Boolean.TRUE.equals(visibleWidgets.get("pieChart")) && chartFields.containsKey("pieChart")) {
            String field = chartFields.get("pieChart");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(field)) {
                dynamicHeatMapForCollection(dependency, targetBacklogItem, sourceBacklogItem, field, pieChart, teamIdToName);
            }
        }
    }

    /**
     * Buckets one dependency by field for collection backlog items. kendisTeams uses the cross
     * product of both items' team names, one bucket per pair. "Unknown" stands in for an item with
     * no named team. For example, teams {A,B} and {C} add the dependency to A/C and B/C. Other
     * fields are read from the fields map, with areaPath, project and iterationPath mapped to
     * their tfs keys.
     */
    private void dynamicHeatMapForCollection(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, BacklogItem sourceItem, BacklogItem targetItem,
                                             String field, Map<String, Map<String, StatBucket>> heatmap, Map<String, String> teamIdToName) {

        String sourceField = "";
        String targetField = "";

        // statusOfDependencies again puts the dependency on the diagonal using its workflow title.
        if ("statusOfDependencies".equals(field)) {
            if (dependency.getWfStatus() == null || !com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getWfStatus().getTitle())) {
                return;
            }
            String dependencyStatus = dependency.getWfStatus().getTitle();
            sourceField = dependencyStatus;
            targetField = dependencyStatus;
        } else if ("kendisTeams".equals(field)) {
            // Without both items or a non-empty team map, nothing is added for kendisTeams.
            if (sourceItem != null && targetItem != null && teamIdToName != null && !teamIdToName.isEmpty()) {
                java.util.Set<String> sourceTeamNames = getTeamNamesFromRelations(sourceItem.getTeamContainerRelations(), teamIdToName);
                java.util.Set<String> targetTeamNames = getTeamNamesFromRelations(targetItem.getTeamContainerRelations(), teamIdToName);

                // Fallback to "Unknown" if empty
                if (sourceTeamNames.isEmpty()) {
                    sourceTeamNames = new java.util.HashSet<>();
                    sourceTeamNames.add("Unknown");
                }
                if (targetTeamNames.isEmpty()) {
                    targetTeamNames = new java.util.HashSet<>();
                    targetTeamNames.add("Unknown");
                }

                List<String> dependencyIds = new ArrayList<>();
                dependencyIds.add(dependency.getId());

                // Create cross product for heatmap
                for (String sn : sourceTeamNames) {
                    if (!heatmap.containsKey(sn)) {
                        heatmap.put(sn, new HashMap<>());
                    }
                    Map<String, StatBucket> targetMap = heatmap.get(sn);
                    for (String tn : targetTeamNames) {
                        addToStat(targetMap, tn, dependencyIds);
                    }
                }
                return;
            }
            return; // prevent single-item processing for kendisTeams
        } else {
            if (sourceItem == null || targetItem == null) {
                return;
            }
            // statusOfItems uses the status title loaded with the backlog item; there is no
            // separate title lookup on this path.
            if ("statusOfItems".equals(field)) {
                if (sourceItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getStatus().getTitle())) {
                    sourceField = sourceItem.getStatus().getTitle();
                }
                if (targetItem.getStatus() != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getStatus().getTitle())) {
                    targetField = targetItem.getStatus().getTitle();
                }
            } else {
                // Request field names are mapped to their stored keys; any other name is used as
                // the fields map key itself.
                String fieldKey = "";
                if ("areaPath".equals(field)) {
                    fieldKey = "tfsAreaPath";
                } else if ("project".equals(field)) {
                    fieldKey = "tfsProject";
                } else if ("iterationPath".equals(field)) {
                    fieldKey = "tfsIterationPath";
                } else {
                    fieldKey = field; // For dynamic fields
                }

                Map<String, Object> sourceFields = sourceItem.getFields();
                Map<String, Object> targetFields = targetItem.getFields();
                if (sourceFields != null && sourceFields.containsKey(fieldKey)) {
                    Object sourceValue = sourceFields.get(fieldKey);
                    sourceField = sourceValue != null ? sourceValue.toString() : "";
                }
                if (targetFields != null && targetFields.containsKey(fieldKey)) {
                    Object targetValue = targetFields.get(fieldKey);
                    targetField = targetValue != null ? targetValue.toString() : "";
                }
            }
        }

        // Both values must be non-empty, or the dependency is not charted.
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(sourceField) || !com.bradevan.safe.utils.PropertyValidator.isValid(targetField)) {
            return;
        }

        if (!heatmap.containsKey(sourceField)) {
            heatmap.put(sourceField, new HashMap<>());
        }

        // Each call adds a new count to the target bucket, built from just this record's id.
        List<String> dependencyIds = new ArrayList<>();
        dependencyIds.add(dependency.getId());

        Map<String, StatBucket> targetMap = heatmap.get(sourceField);
        addToStat(targetMap, targetField, dependencyIds);
    }

    /**
     * Builds a map from full iteration path to that node's attributes for the selected
     * collections. Collection ids lead to workspace keys. The tenant's non-archived TFS projects
     * whose almId is one of the collections' almAccountId values, and that are linked to one of
     * those workspaces, are then parsed. The result is null when there are no collections, ids,
     * account ids or workspace keys. It is an empty map when no project yields nodes.
     */
    private Map<String, Object> fetchIterationPathsDates(List<Map<String, Object>> collections) {
        if (collections == null || collections.isEmpty()) {
            return null;
        }

        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Map<String, Object> iterationPathDatesMap = new HashMap<>();

        List<String> collectionIds = new ArrayList<>();
        for (Map<String, Object> collection : collections) {
            String id = (String) collection.get("id");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(id)) {
                collectionIds.add(id);
            }
        }

        if (collectionIds.isEmpty()) {
            return null;
        }

        org.springframework.data.mongodb.core.query.Query workSpaceQuery = new org.springframework.data.mongodb.core.query.Query();
        workSpaceQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
        workSpaceQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").in(KendisUtils.getListAsObjectIds(collectionIds)));
        // Only the workspace key is needed to match projects through linkedWorkspaceKeys.
        workSpaceQuery.fields().include("key");

        List<WorkSpace> workSpaces = mongoTemplate.find(workSpaceQuery, WorkSpace.class);
        Set<String> workspaceKeys = new HashSet<>();

        for (WorkSpace workSpace : workSpaces) {
            if (com.bradevan.safe.utils.PropertyValidator.isValid(workSpace.getKey())) {
                workspaceKeys.add(workSpace.getKey());
            }
        }

        // ALM account ids come from the request's collection maps, not from the workspaces.
        Set<String> almAccountIds = new HashSet<>();
        for (Map<String, Object> collection : collections) {
            String almAccountId = (String) collection.get("almAccountId");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(almAccountId)) {
                almAccountIds.add(almAccountId);
            }
        }

        if (!almAccountIds.isEmpty() && !workspaceKeys.isEmpty()) {
            org.springframework.data.mongodb.core.query.Query tfsProjectQuery = new org.springframework.data.mongodb.core.query.Query();
            tfsProjectQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
            tfsProjectQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));
            tfsProjectQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("almId").in(almAccountIds));
            tfsProjectQuery.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("linkedWorkspaceKeys").in(workspaceKeys));

            List<com.bradevan.safe.alm.tfs.TFSProject> allTfsProjects = mongoTemplate.find(tfsProjectQuery, com.bradevan.safe.alm.tfs.TFSProject.class);
            for (com.bradevan.safe.alm.tfs.TFSProject project : allTfsProjects) {
                fillIterationDates(project, iterationPathDatesMap);
            }

            return iterationPathDatesMap;
        }

        return null;
    }

    /**
     * classificationNodes is stored as JSON text and parsed with Gson into a generic map. The
     * second element of its value array is walked as the iteration tree; with fewer than two
     * elements nothing is added. Parse errors are logged, and the map keeps what earlier projects
     * added.
     */
    private void fillIterationDates(com.bradevan.safe.alm.tfs.TFSProject project, Map<String, Object> iterationPathDatesMap) {
        if (project.getClassificationNodes() != null) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Map<String, Object> json = gson.fromJson(project.getClassificationNodes(), new com.google.gson.reflect.TypeToken<Map<String, Object>>() {
                }.getType());

                List<Map<String, Object>> valueArray = (List<Map<String, Object>>) json.get("value");
                if (valueArray != null && valueArray.size() >= 2) {
                    Map<String, Object> iterationsData = valueArray.get(1);
                    if (iterationsData != null) {
                        traverseTfsClassificationNodesTree(iterationPathDatesMap, iterationsData, "Iteration\\", null);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("❌ Failed to parse classificationNodes", e);
            }
        }
    }

    /**
     * Depth-first walk that joins node names with backslashes. A child "Sprint 1" under root
     * "Proj" is stored as "Proj\Sprint 1". Only nodes with attributes are stored, but children are
     * visited whether or not their parent had attributes. A later project with the same path
     * overwrites the earlier entry.
     */
    private void traverseTfsClassificationNodesTree(Map<String, Object> iterationPathDatesMap, Map<String, Object> object, String replaceStr, String root) {
        if (object == null) return;

        String name = (String) object.get("name");
        String path;

        if (root == null || root.isEmpty()) {
            path = name;
        } else {
            path = root + "\\" + name;
        }

        // Attributes are stored as the raw parsed map, so readers look up keys such as finishDate
        // on it directly.
        Map<String, Object> attributes = (Map<String, Object>) object.get("attributes");
        if (com.bradevan.safe.utils.PropertyValidator.isValid(attributes)) {
            iterationPathDatesMap.put(path, attributes);
        }

        List<Map<String, Object>> children = (List<Map<String, Object>>) object.get("children");
        if (children != null && !children.isEmpty()) {
            String nextRoot;
            if (root == null || root.isEmpty()) {
                nextRoot = name;
            } else {
                nextRoot = root + "\\" + name;
            }

            for (Map<String, Object> child : children) {
                traverseTfsClassificationNodesTree(iterationPathDatesMap, child, replaceStr, nextRoot);
            }
        }
    }

    /**
     * True when any of the four charts groups by statusOfItems.
     */
    private boolean hasStatusOfItemsInChartFields(Map<String, String> chartFields) {
        if (chartFields == null || chartFields.isEmpty()) {
            return false;
        }
        return "statusOfItems".equals(chartFields.get("heatmap"))
                || "statusOfItems".equals(chartFields.get("wheel"))
                || "statusOfItems".equals(chartFields.get("columnChart"))
                || "statusOfItems".equals(chartFields.get("pieChart"));
    }

    /**
     * Loads id and title pairs for the given status ids in one tenant-scoped query. Statuses
     * missing either value are left out, and an empty input returns an empty map without a query.
     */
    private Map<String, String> fetchStatusTitlesByIds(Set<String> statusIds) {
        Map<String, String> idToTitle = new HashMap<>();
        if (statusIds == null || statusIds.isEmpty()) {
            return idToTitle;
        }
        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
        query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
        query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").in(KendisUtils.getListAsObjectIds(statusIds)));
        query.fields().include("_id").include("title");
        List<Status> statuses = mongoTemplate.find(query, Status.class);
        if (statuses != null) {
            for (Status s : statuses) {
                if (s != null && com.bradevan.safe.utils.PropertyValidator.isValid(s.getId()) && com.bradevan.safe.utils.PropertyValidator.isValid(s.getTitle())) {
                    idToTitle.put(s.getId(), s.getTitle());
                }
            }
        }
        return idToTitle;
    }

    /**
     * Loads the non-archived items whose tfsId or jiraId is among the ALM ids, scoped to the
     * selected boards, in chunks of IN_LIST_CHUNK_SIZE. Each raw document becomes a light Item
     * with only the fields the stats read. Items are keyed "almId_boardId", so getSourceItem and
     * getTargetItem must build keys the same way. Team containers for all items are fetched in one
     * call after the loop and attached by item id.
     */
    private Map<String, Item> batchFetchItemsForStats(java.util.Set<String> almIds, Map<String, Object> selectedObj, String contextType,
                                                      Map<String, Session> sessionBySessionBoardId, java.util.Set<String> statusIdsToFill) {
        java.util.Map<String, Item> itemMap = new java.util.HashMap<>();
        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<String> almIdsList = new ArrayList<>(almIds);
        java.util.Set<String> allTeamContainerIds = new java.util.HashSet<>();
        java.util.Map<String, java.util.List<String>> itemToTeamContainerIds = new java.util.HashMap<>();

        // For example, 1,200 ids run three queries over positions 0-499, 500-999 and 1000-1199.
        for (int chunkStart = 0; chunkStart < almIdsList.size(); chunkStart += IN_LIST_CHUNK_SIZE) {
            int end = Math.min(chunkStart + IN_LIST_CHUNK_SIZE, almIdsList.size());
            List<String> chunk = almIdsList.subList(chunkStart, end);

            List<Criteria> andCriteria = new ArrayList<>();
            andCriteria.add(Criteria.where("tenant").is(tenant));
            andCriteria.add(Criteria.where("archive").is(false));
            // An id may match either system's field, because almIds mixes TFS and Jira ids.
            andCriteria.add(new Criteria().orOperator(Criteria.where("tfsId").in(chunk), Criteria.where("jiraId").in(chunk)));

            if ("piBoard".equals(contextType)) {
                andCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds((java.util.List<String>) selectedObj.get("sessionBoardIds"))));
            } else if ("solution".equals(contextType)) {
                List<String> sessionBoardIds = new ArrayList<>(sessionBySessionBoardId.keySet());
                List<String> solutionIds = new ArrayList<>();
                for (Map<String, Object> solutionBoard : (List<Map<String, Object>>) selectedObj.get("solutionBoards")) {
                    String solutionId = (String) solutionBoard.get("id");
                    solutionIds.add(solutionId);
                }

                // Items qualify if they sit on one of the sessions' boards or on one of the
                // selected solution boards. When both lists are empty, no board scope is added.
                List<Criteria> orCriteria = new ArrayList<>();
                if (!sessionBoardIds.isEmpty()) {
                    orCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(sessionBoardIds)));
                }
                if (!solutionIds.isEmpty()) {
                    orCriteria.add(Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionIds)));
                }

                if (!orCriteria.isEmpty()) {
                    andCriteria.add(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
                }
            }

            org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
            query.addCriteria(new Criteria().andOperator(andCriteria.toArray(new Criteria[0])));
            query.fields()
                    .include("title").include("tfsId").include("jiraId").include("jiraKey")
                    .include("teamContainers").include("solutionBoard").include("jiraDependencies")
                    .include("tfsAreaPath").include("tfsIterationPath").include("tfsProject").include("jiraProjectKey")
                    .include("jiraFieldByKey").include("tfsItemType").include("tfsFieldMap").include("jiraIssueTypeId").include("status")
                    .include("sessionBoards");

            // The query and projection are handed to the legacy driver's find, and each raw
            // DBObject is copied into a new Item by hand.
            com.mongodb.DBObject queryObj = query.getQueryObject();
            com.mongodb.DBObject fieldsObj = query.getFieldsObject();
            com.mongodb.DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(queryObj, fieldsObj);

            try {
                while (dbCursorPrefix.hasNext()) {
                    com.mongodb.DBObject dbo = dbCursorPrefix.next();
                    String almId = "";
                    String boardId = "";
                    String itemId = String.valueOf(dbo.get("_id"));
                    Item item = new Item();
                    item.setId(itemId);
                    item.setTitle(String.valueOf(dbo.get("title")));
                    item.setTfsProject(String.valueOf(dbo.get("tfsProject")));
                    item.setTfsAreaPath(String.valueOf(dbo.get("tfsAreaPath")));
                    item.setTfsIterationPath(String.valueOf(dbo.get("tfsIterationPath")));

                    if (dbo.get("jiraProjectKey") != null) {
                        item.setJiraProjectKey((String) dbo.get("jiraProjectKey"));
                    }
                    if (dbo.get("tfsItemType") != null) {
                        item.setTfsItemType((String) dbo.get("tfsItemType"));
                    }
                    if (dbo.get("jiraIssueTypeId") != null) {
                        item.setJiraIssueTypeId((String) dbo.get("jiraIssueTypeId"));
                    }

                    if (dbo.get("jiraFieldByKey") != null) {
                        com.mongodb.DBObject jiraFieldByKeyObj = (com.mongodb.DBObject) dbo.get("jiraFieldByKey");
                        item.setJiraFieldByKey((java.util.Map<String, Object>) jiraFieldByKeyObj);
                    }

                    // Populate tfsFieldMap
                    if (dbo.get("tfsFieldMap") != null) {
                        com.mongodb.BasicDBList tfsFieldMapDbList = (com.mongodb.BasicDBList) dbo.get("tfsFieldMap");
                        java.util.ArrayList<com.bradevan.safe.persistence.entity.ItemJiraFieldMap> tfsFieldMap = new java.util.ArrayList<>();
                        for (int i = 0; i < tfsFieldMapDbList.size(); i++) {
                            if (PropertyValidator.isValid(tfsFieldMapDbList.get(i))) {
                                com.mongodb.DBObject obj = (com.mongodb.DBObject) tfsFieldMapDbList.get(i);
                                tfsFieldMap.add(new com.bradevan.safe.persistence.entity.ItemJiraFieldMap(obj));
                            }
                        }
                        item.setTfsFieldMap(tfsFieldMap);
                    }

                    // Only the status id is kept. It is also recorded so fetchStatusTitlesByIds
                    // can load titles for every loaded item in one query.
                    com.mongodb.DBRef statusRef = (com.mongodb.DBRef) dbo.get("status");
                    if (PropertyValidator.isValid(statusRef)) {
                        String statusId = String.valueOf(statusRef.getId());
                        Status status = new Status();
                        status.setId(statusId);
                        item.setStatus(status);
                        statusIdsToFill.add(statusId);
                    }

                    // An item with a tfsId is keyed by it as a TFS item; otherwise the Jira id
                    // becomes the key, along with the Jira key.
                    if (PropertyValidator.isValid(dbo.get("tfsId"))) {
                        item.setTfsId((String) dbo.get("tfsId"));
                        almId = item.getTfsId();
                    } else {
                        item.setJiraId((String) dbo.get("jiraId"));
                        item.setJiraKey((String) dbo.get("jiraKey"));
                        almId = item.getJiraId();
                    }
                    List<com.mongodb.DBRef> sessionBoards = (List<com.mongodb.DBRef>) dbo.get("sessionBoards");
                    if (PropertyValidator.isValid(sessionBoards)) {
                        // Only the first session board reference is kept, and it supplies the
                        // board part of the key.
                        boardId = String.valueOf(sessionBoards.get(0).getId());
                        com.bradevan.safe.persistence.entity.SessionBoard sb = new com.bradevan.safe.persistence.entity.SessionBoard();
                        sb.setId(boardId);
                        item.setSessionBoards(new ArrayList<>());
                        item.getSessionBoards().add(sb);
                    }

                    com.mongodb.DBRef solutionBoard = (com.mongodb.DBRef) dbo.get("solutionBoard");
                    // A solution board reference replaces the session board in the key, so such
                    // items are found under the solution board id.
                    if (PropertyValidator.isValid(solutionBoard)) {
                        boardId = String.valueOf(solutionBoard.getId());
                    }

                    List<com.mongodb.DBRef> jiraDependenciesRef = (List<com.mongodb.DBRef>) dbo.get("jiraDependencies");
                    if (PropertyValidator.isValid(jiraDependenciesRef)) {
                        // Dependencies are kept as id-only stubs, which is all isDependencyInItems
                        // compares.
                        for (com.mongodb.DBRef jiraDepRef : jiraDependenciesRef) {
                            String jiraDepId = String.valueOf(jiraDepRef.getId());
                            com.bradevan.safe.persistence.entity.ItemJiraDependency jd = new com.bradevan.safe.persistence.entity.ItemJiraDependency();
                            jd.setId(jiraDepId);
                            if (!PropertyValidator.isValid(item.getJiraDependencies())) {
                                item.setJiraDependencies(new ArrayList<>());
                            }
                            item.getJiraDependencies().add(jd);
                        }
                    }

                    // Container ids are remembered per item id so the containers can be attached
                    // after one batch fetch.
                    List<com.mongodb.DBRef> teamContainerRefs = (List<com.mongodb.DBRef>) dbo.get("teamContainers");
                    if (PropertyValidator.isValid(teamContainerRefs)) {
                        List<String> tcIds = new ArrayList<>();
                        for (com.mongodb.DBRef tcRef : teamContainerRefs) {
                            String tcId = String.valueOf(tcRef.getId());
                            allTeamContainerIds.add(tcId);
                            tcIds.add(tcId);
                        }
                        itemToTeamContainerIds.put(itemId, tcIds);
                    }

                    // Keys are unique per ALM id and board; a second item with the same pair
                    // replaces the first.
                    String key = almId + "_" + boardId;
                    itemMap.put(key, item);
                }
            } finally {
                // Closed in finally, so the cursor is released even if copying a document throws.
                dbCursorPrefix.close();
            }
        }

        // One fetch for every container id across all chunks; ids the fetch does not return are
        // left out of the item's list.
        java.util.Map<String, TeamContainer> teamContainersMap = dependencyService.batchFetchTeamContainers(allTeamContainerIds, tenant);
        for (java.util.Map.Entry<String, Item> entry : itemMap.entrySet()) {
            Item item = entry.getValue();
            java.util.List<String> tcIds = itemToTeamContainerIds.get(item.getId());
            if (PropertyValidator.isValid(tcIds)) {
                java.util.List<TeamContainer> itemTeamContainers = new java.util.ArrayList<>();
                for (String tcId : tcIds) {
                    TeamContainer tc = teamContainersMap.get(tcId);
                    if (tc != null) {
                        itemTeamContainers.add(tc);
                    }
                }
                item.setTeamContainers(itemTeamContainers);
            }
        }

        return itemMap;
    }

    /**
     * Loads the context's non-archived sessions and returns them keyed by active session board id,
     * keeping only sessions with a reverse dependency direction. In solution context it also fills
     * solutionBoardToSessionBoardsMap with each solution's active session boards, whatever their
     * direction. piBoard selects sessions by active board, and solution selects them by the
     * session ids in each solution's piSessions.
     */
    private Map<String, Session> fetchSessionBySessionBoardId(String contextType, Map<String, Object> selectedObj, Map<String, java.util.List<String>> solutionBoardToSessionBoardsMap) {
        Map<String, Session> reverseDependencyMap = new HashMap<>();
        String tenant = com.bradevan.safe.utils.UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        java.util.Set<String> allSessionIds = new java.util.HashSet<>();

        List<String> sessionBoardIds = new ArrayList<>();
        Map<String, String> sessionToSolutionMap = new HashMap<>();

        // Remembers which solution lists each session, so sessions found below can be grouped back
        // under their solution board.
        if (contextType.equals("solution")) {
            for (Map<String, Object> solutionBoard : (List<Map<String, Object>>) selectedObj.get("solutionBoards")) {
                List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
                String solutionBoardId = (String) solutionBoard.get("id");
                if (piSessions != null && !piSessions.isEmpty()) {
                    allSessionIds.addAll(piSessions);
                    for (String sessionId : piSessions) {
                        sessionToSolutionMap.put(sessionId, solutionBoardId);
                    }
                }
            }
        }

        if (contextType.equals("piBoard")) {
            sessionBoardIds = (List<String>) selectedObj.get("sessionBoardIds");
        }

        // With neither session ids nor board ids no query runs, and the returned map is empty.
        if (!allSessionIds.isEmpty() || !sessionBoardIds.isEmpty()) {
            org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
            query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
            query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("archive").is(false));

            List<Criteria> orCriteria = new ArrayList<>();
            if (!allSessionIds.isEmpty()) {
                orCriteria.add(Criteria.where("_id").in(allSessionIds));
            }
            if (!sessionBoardIds.isEmpty()) {
                orCriteria.add(Criteria.where("activeSessionBoard").in(sessionBoardIds));
            }

            if (!orCriteria.isEmpty()) {
                query.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
            }
            // Only the fields read later are projected: the direction settings and title used by
            // the stats, and the active board used as the key.
            query.fields().include("_id").include("reverseDependencyDirection").include("title").include("lineArrowDirection").include("activeSessionBoard");

            java.util.List<Session> sessions = mongoTemplate.find(query, Session.class);
            for (Session session : sessions) {
                if (session.getActiveSessionBoard() != null) {
                    String sessionBoardId = session.getActiveSessionBoard().toString();
                    if (session.getReverseDependencyDirection() != null) {
                        reverseDependencyMap.put(sessionBoardId, session);
                    }
                    // A session listed under two solutions maps to the last one read, since
                    // sessionToSolutionMap keeps one solution per session.
                    if (contextType.equals("solution") && sessionToSolutionMap.containsKey(session.getId())) {
                        String solutionBoardId = sessionToSolutionMap.get(session.getId());
                        solutionBoardToSessionBoardsMap.putIfAbsent(solutionBoardId, new java.util.ArrayList<>());
                        solutionBoardToSessionBoardsMap.get(solutionBoardId).add(sessionBoardId);
                    }
                }
            }
        }

        return reverseDependencyMap;
    }

    /**
     * Reads jiraFieldByKey.issuetype.name. Anything else gives "", which makes the caller skip the
     * dependency.
     */
    private String getIssueTypeNameFromItem(Item item) {
        if (item == null || item.getJiraFieldByKey() == null) return "";
        Object issueTypeObj = item.getJiraFieldByKey().get("issuetype");

        if (issueTypeObj instanceof Map) {
            Object name = ((java.util.Map<String, Object>) issueTypeObj).get("name");
            return (name != null) ? name.toString() : "";
        }
        return "";
    }

    /**
     * The session board is preferred, then the solution id; "" when the dependency has neither.
     */
    private String getBoardIdFromDependency(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency) {
        if (com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getSessionBoardId())) {
            return dependency.getSessionBoardId();
        } else if (com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getSolutionId())) {
            return dependency.getSolutionId();
        }
        return "";
    }

    /**
     * TFS dependencies find the source by its tfsId. Jira dependencies use the target issue's
     * parent id as the source, matching the ids gathered while loading dependencies. For example,
     * tfsId 101 on board sb1 looks up "101_sb1".
     */
    private Item getSourceItem(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, String boardId, java.util.Map<String, Item> itemsMap) {
        Item sourceItem = null;
        if (dependency.getSourceTFSItem() != null) {
            sourceItem = itemsMap.get(dependency.getSourceTFSItem().getTfsId() + "_" + boardId);
        } else if (dependency.getTargetJiraIssue() != null) {
            sourceItem = itemsMap.get(dependency.getTargetJiraIssue().getJiraParentId() + "_" + boardId);
        }

        return sourceItem;
    }

    /**
     * Jira targets are looked up by the target issue's own id.
     */
    private Item getTargetItem(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, String boardId, java.util.Map<String, Item> itemsMap) {
        Item targetItem = null;
        if (dependency.getTargetTFSItem() != null) {
            targetItem = itemsMap.get(dependency.getTargetTFSItem().getTfsId() + "_" + boardId);
        } else if (dependency.getTargetJiraIssue() != null) {
            targetItem = itemsMap.get(dependency.getTargetJiraIssue().getJiraId() + "_" + boardId);
        }
        return targetItem;
    }

    /**
     * Picks the container with the highest sequence, ignoring entries without a container or
     * sequence. Returns null when none qualify or the item has no containers.
     */
    private TeamContainer getLatestTeamContainer(Item item) {
        if (item == null || !com.bradevan.safe.utils.PropertyValidator.isValid(item.getTeamContainers())) return null;

        return item.getTeamContainers().stream()
                .filter(tc -> tc.getContainer() != null && tc.getContainer().getSequence() != null)
                .max(java.util.Comparator.comparing(tc -> tc.getContainer().getSequence()))
                .orElse(null);
    }

    /**
     * True when either item's jiraDependencies holds this record's id exactly. The item loader
     * fills those ids from the item's dependency references.
     */
    private boolean isDependencyInItems(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, Item sourceItem, Item targetItem) {
        String currentDependencyId = dependency.getId();

        if (sourceItem != null && com.bradevan.safe.utils.PropertyValidator.isValid(sourceItem.getJiraDependencies())) {
            for (com.bradevan.safe.persistence.entity.ItemJiraDependency itemDep : sourceItem.getJiraDependencies()) {
                if (itemDep.getId() != null && itemDep.getId().equals(currentDependencyId)) {
                    return true;
                }
            }
        }
        if (targetItem != null && com.bradevan.safe.utils.PropertyValidator.isValid(targetItem.getJiraDependencies())) {
            for (com.bradevan.safe.persistence.entity.ItemJiraDependency itemDep : targetItem.getJiraDependencies()) {
                if (itemDep.getId() != null && itemDep.getId().equals(currentDependencyId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides which record of a duplicate pair is counted. The session's line arrow maps to
     * Reverse for Successor and to Forward otherwise; for Jira records this becomes IN or OUT. A
     * paired record whose direction differs is rejected. A paired record with no direction is
     * removed from the pair and rejected, so its partner counts alone. Records without a session
     * or partner pass. For example, under Successor only the "X-Reverse" record of a pair passes.
     */
    private boolean isDependencyArrowValid(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, java.util.Map<String, Session> sessionBySessionBoardId, java.util.Map<String, java.util.List<String>> duplicateDependencyIdByAlmKey) {
        String jiraDependencyId = getJiraDependencyId(dependency, dependency.getSessionBoardId());
        Session session = sessionBySessionBoardId.get(dependency.getSessionBoardId());
        String arrowDirection = "";
        if (session != null) {

            if (session.getLineArrowDirection().equals("Successor")) {
                arrowDirection = "Reverse";
            } else {
                arrowDirection = "Forward";
            }

            if (dependency.getIsTFS()) {

                String[] tokens = dependency.getTfsLinkType().split("-");
                if (tokens.length > 1) {

                    if (!tokens[1].equalsIgnoreCase(arrowDirection) && duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
                        return false;
                    }
                } else if (duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {

                    removeDependencyFromDuplicateMap(dependency, duplicateDependencyIdByAlmKey);
                    return false;
                }
            } else {

                // Jira records store direction as IN or OUT, so the arrow is translated before
                // comparing, ignoring case.
                arrowDirection = "Reverse".equalsIgnoreCase(arrowDirection) ? "IN" : "OUT";
                if (com.bradevan.safe.utils.PropertyValidator.isValid(dependency.getDirection())) {
                    if (!dependency.getDirection().equalsIgnoreCase(arrowDirection) && duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
                        return false;
                    }
                } else if (duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {
                    removeDependencyFromDuplicateMap(dependency, duplicateDependencyIdByAlmKey);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True when any of the listed stat widgets is on. calculateStatsForSingleDependency then
     * checks each widget flag itself.
     */
    private boolean hasVisibleStats(Map<String, Object> visibleWidgets) {
        return Boolean.TRUE.equals(visibleWidgets.get("totalDependencies")) ||
                Boolean.TRUE.equals(visibleWidgets.get("completed")) ||
                Boolean.TRUE.equals(visibleWidgets.get("overdue")) ||
                Boolean.TRUE.equals(visibleWidgets.get("reverseDependencies")) ||
                Boolean.TRUE.equals(visibleWidgets.get("crossTeam")) ||
                Boolean.TRUE.equals(visibleWidgets.get("unplannedItems")) ||
                Boolean.TRUE.equals(visibleWidgets.get("itemsNotOnBoard"));
    }

    /**
     * Sorted, comma-joined collection ids, so the order in the request does not change the key;
     * blank ids are dropped.
     */
    private String buildCacheKeyForCollections(List<Map<String, Object>> selectedCollections) {
        if (selectedCollections == null || selectedCollections.isEmpty()) {
            return "";
        }

        List<String> collectionIds = new ArrayList<>();
        for (Map<String, Object> collection : selectedCollections) {
            String id = (String) collection.get("id");
            if (com.bradevan.safe.utils.PropertyValidator.isValid(id)) {
                collectionIds.add(id);
            }
        }

        // Sorting makes "c2,c1" and "c1,c2" produce the same key.
        collectionIds.sort(String::compareTo);
        return String.join(",", collectionIds);
    }

    /**
     * Refreshes when there is no previous key, or when the new key differs from the last one. An
     * empty current key never refreshes. For example, with last "a,b" and now "c", the dates are
     * reloaded for "c".
     */
    private boolean shouldRefreshMetadataCache(String currentCacheKey) {
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(currentCacheKey)) {
            return false;
        }

        if (!com.bradevan.safe.utils.PropertyValidator.isValid(this.lastCacheKey)) {
            return true;
        }

        return !currentCacheKey.equals(this.lastCacheKey);
    }

    /**
     * An item is in the selection when any key of its artRelationMap, as text, is a selected
     * collection id.
     */
    private boolean isItemInCollection(BacklogItem item, Set<String> collectionIdSet) {
        java.util.Map<?, ?> artRelationMap = item.getArtRelationMap();
        if (com.bradevan.safe.utils.PropertyValidator.isValid(artRelationMap)) {
            for (Object key : artRelationMap.keySet()) {
                if (key != null && collectionIdSet.contains(key.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasKendisTeamsSelected(Map<String, String> chartFields) {
        if (chartFields == null || chartFields.isEmpty()) {
            return false;
        }
        return "kendisTeams".equals(chartFields.get("columnChart"))
                || "kendisTeams".equals(chartFields.get("pieChart"));
    }

    /**
     * Loads every team of the tenant and maps id to title, skipping teams missing either value; a
     * blank tenant gives an empty map without a query.
     */
    private Map<String, String> fetchTeamsMapForTenant(String tenant) {
        Map<String, String> teamIdToName = new HashMap<>();
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(tenant)) {
            return teamIdToName;
        }

        org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query();
        query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
        query.fields().include("id").include("title");

        List<Team> teams = mongoTemplate.find(query, Team.class);
        if (teams != null) {
            for (Team team : teams) {
                if (team != null && com.bradevan.safe.utils.PropertyValidator.isValid(team.getId()) && com.bradevan.safe.utils.PropertyValidator.isValid(team.getTitle())) {
                    teamIdToName.put(team.getId(), team.getTitle());
                }
            }
        }

        return teamIdToName;
    }

    /**
     * Resolves each relation's team id to a name. Ids with no known name become "Unknown", and the
     * set keeps one entry per name.
     */
    private java.util.Set<String> getTeamNamesFromRelations(java.util.List<com.bradevan.safe.persistence.entity.BaseItemLink> teamContainerRelations, Map<String, String> teamIdToName) {
        java.util.Set<String> names = new java.util.HashSet<>();
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(teamContainerRelations)) {
            return names;
        }

        for (com.bradevan.safe.persistence.entity.BaseItemLink link : teamContainerRelations) {
            if (com.bradevan.safe.utils.PropertyValidator.isValid(link.getTeamId())) {
                String name = resolveTeamName(link.getTeamId(), teamIdToName);
                names.add(name);
            }
        }

        return names;
    }

    /**
     * Falls back to "Unknown" for a blank id, a null map or an id the map does not name.
     */
    private String resolveTeamName(String teamId, Map<String, String> teamIdToName) {
        if (!com.bradevan.safe.utils.PropertyValidator.isValid(teamId)) {
            return "Unknown";
        }
        String name = teamIdToName != null ? teamIdToName.get(teamId) : null;
        return com.bradevan.safe.utils.PropertyValidator.isValid(name) ? name : "Unknown";
    }

    /**
     * Removes this record's id from its pair and drops the key once fewer than two ids remain, so
     * later lookups treat the partner as unpaired and count it under its own id.
     */
    private void removeDependencyFromDuplicateMap(com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, Map<String, List<String>> duplicateDependencyIdByAlmKey) {
        String jiraDependencyId = getJiraDependencyId(dependency, dependency.getSessionBoardId());
        List<String> duplicateIds = duplicateDependencyIdByAlmKey.get(jiraDependencyId);
        if (duplicateIds != null) {
            duplicateIds.remove(dependency.getId());
            if (duplicateIds.size() < 2) {
                duplicateDependencyIdByAlmKey.remove(jiraDependencyId);
            }
        }
    }

    /**
     * Returns the containers as {source, target}, swapped when the record's direction runs against
     * the session's arrow convention. Under Successor, TFS Forward links and Jira OUT links swap;
     * otherwise TFS Reverse and Jira IN links swap. Without a session or arrow direction the order
     * is kept. For example, under Successor an OUT dependency from team A's container to team B's
     * returns {B, A}.
     */
    private TeamContainer[] swapTeamContainers(TeamContainer sourceTC, TeamContainer targetTC, com.bradevan.safe.persistence.entity.ItemJiraDependency dependency, Map<String, Session> sessionBySessionBoardId) {
        Session session = sessionBySessionBoardId.get(dependency.getSessionBoardId());
        if (session != null && session.getLineArrowDirection() != null) {
            boolean shouldSwap = false;

            if ("Successor".equals(session.getLineArrowDirection())) {
                // Session direction is Successor - swap if dependency is Forward (TFS) or Outgoing (non-TFS)
                if (Boolean.TRUE.equals(dependency.getIsTFS())) {
                    if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
                        String[] tokens = dependency.getTfsLinkType().split("-");
                        if (tokens.length > 1 && "Forward".equalsIgnoreCase(tokens[1])) {
                            shouldSwap = true;
                        }
                    }
                } else {
                    if ("OUT".equalsIgnoreCase(dependency.getDirection())) {
                        shouldSwap = true;
                    }
                }
            } else {
                // Session direction is not Successor - swap if dependency is Reverse (TFS) or Incoming (non-TFS)
                if (Boolean.TRUE.equals(dependency.getIsTFS())) {
                    if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
                        String[] tokens = dependency.getTfsLinkType().split("-");
                        if (tokens.length > 1 && "Reverse".equalsIgnoreCase(tokens[1])) {
                            shouldSwap = true;
                        }
                    }
                } else {
                    if ("IN".equalsIgnoreCase(dependency.getDirection())) {
                        shouldSwap = true;
                    }
                }
            }

            if (shouldSwap) {
                return new TeamContainer[] { targetTC, sourceTC };
            } else {
                return new TeamContainer[] { sourceTC, targetTC };
            }
        }

        return new TeamContainer[] { sourceTC, targetTC };
    }

}
