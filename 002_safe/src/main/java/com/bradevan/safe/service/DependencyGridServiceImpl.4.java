package com.bradevan.safe.service;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Builds MongoDB aggregation pipelines for the dependency explorer over the item and backlogItem
 * collections, returning group counts or a page of items.
 */
@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);


    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;


    /**
     * Builds a null-safe $or match for a field.
     * Matches documents where the field is missing or null.
     *
     * @param fieldPath the field path to check
     * @return a MongoDB BSON Document representing the $or null-check
     */
    private Document buildNullMatch(String fieldPath) {
        return new Document("$or", Arrays.asList(
                new Document(fieldPath, new Document("$exists", false)),
                new Document(fieldPath, null)));
    }

    /**
     * Like buildNullMatch, but it also matches an empty array.
     */
    private Document buildEmptyArrayMatch(String fieldPath) {
        return new Document("$or", Arrays.asList(
                new Document(fieldPath, new Document("$exists", false)),
                new Document(fieldPath, null),
                new Document(fieldPath, new Document("$size", 0))));
    }

    /**
     * Adds the group key as a filter on the request.
     * "No Group" is a sentinel meaning the group field is null/missing —
     * we use a dedicated _noGroupField filter key to signal a null-match.
     */
    private void addGroupKeyFilter(String groupBy, String groupKey,
                                   DependencyExplorerRequestDTO request) {
        if (request.getFilters() == null) {
            request.setFilters(new HashMap<>());
        }
        // "No Group" stores the field name under _noGroupField instead of a value list. status and
        // issuetype use their own keys; any other field is filtered by its own name with a
        // single-value list, replacing any filter already under that key.
        if ("No Group".equals(groupKey)) {
            // Signal that we want items where this field is null/missing
            request.getFilters().put("_noGroupField", groupBy);
        } else if ("status".equals(groupBy)) {
            request.getFilters().put("_statusGroupKey", Arrays.asList(groupKey));
        } else if ("issuetype".equals(groupBy)) {
            request.getFilters().put("_issueTypeGroupKey", Arrays.asList(groupKey));
        } else {
            request.getFilters().put(groupBy, Arrays.asList(groupKey));
        }
    }

    /**
     * Returns the MongoDB collection name for BacklogItem group-by fields that hold ObjectId refs,
     * so we can $lookup the actual document title. Returns null if the field is not a ref type.
     */
    private String getBacklogItemGroupLookupCollection(String groupBy) {
        // groupBy must not be null, since a switch on a null String throws NullPointerException.
        switch (groupBy) {
            case "teams":         return "team";
            case "sprintsKendis": return "container";
            case "kendisBoards":  return "session";      // BacklogItem.kendisBoards → Session
            case "solutionBoards":return "solutionBoard";
            case "batches":       return "baseItem";
            default:              return null;
        }
    }

    /**
     * Groups backlog items by the requested field and returns group counts with empty page data.
     * Ref fields get their group titles resolved from the referenced collection.
     */
    private DependencyExplorerResponseDTO fetchGroupsForBacklogItems(DependencyExplorerRequestDTO request,
                                                            String tenant,
                                                            List<ItemJiraDependency> orgDependencies) {
        // Every pipeline starts limited to the tenant's non-archived documents.
        List<Document> pipeline = new ArrayList<>();
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);
        pipeline.add(new Document("$match", matchCriteria));

        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            List<String> almAccountIds = new ArrayList<>();
            List<String> workspaceIds = new ArrayList<>();
            
            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                String workspaceId = (String) orgCollection.get("id");
                
                // Blank ids are ignored. If every id is blank, no account or workspace stage is
                // added.
                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }
                if (workspaceId != null && !workspaceId.trim().isEmpty()) {
                    workspaceIds.add(workspaceId);
                }
            }
            
            if (!almAccountIds.isEmpty()) {
                // Items without an almAccountId, or with a null one, are kept along with those in
                // the selected accounts.
                pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                    new Document("almAccountId", new Document("$in", almAccountIds)),
                    new Document("almAccountId", new Document("$exists", false)),
                    new Document("almAccountId", null)
                ))));
            }
            
            if (!workspaceIds.isEmpty()) {
                List<Document> orClauses = new ArrayList<>();
                for (String workspaceId : workspaceIds) {
                    // Each workspace id becomes part of the field path. An item matches if it has
                    // rowStatus 0 under any selected workspace.
                    orClauses.add(new Document("artRelationMap." + workspaceId + ".rowStatus", 0));
                }
                pipeline.add(new Document("$match", new Document("$or", orClauses)));
            }
        }

        applyFilterOnBacklogItems(request.getFilters(), pipeline, orgDependencies);

        // Assumes statsFilter holds a list of dependency ids; any other type fails the cast.
        List<String> statsFilterIds = request.getFilters() != null
                ? (List<String>) request.getFilters().get("statsFilter") : null;
        // The stats filter narrows backlog items to those at either end of the selected
        // dependencies, looked up in orgDependencies. If no backlog item matches, empty groups are
        // returned before any aggregation runs.
        if (statsFilterIds != null && !statsFilterIds.isEmpty() && orgDependencies != null) {
            Set<String> statsFilterIdSet = new HashSet<>(statsFilterIds);
            Set<String> matchingBacklogItemIds = new HashSet<>();
            
            for (ItemJiraDependency dep : orgDependencies) {
                if (statsFilterIdSet.contains(dep.getId())) {
                    if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                        matchingBacklogItemIds.add(dep.getSourceBacklogItemId());
                    }
                    if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                        matchingBacklogItemIds.add(dep.getTargetBacklogItemId());
                    }
                }
            }
            
            if (matchingBacklogItemIds.isEmpty()) {
                DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
                resp.setGroups(new ArrayList<>()); return resp;
            }
            
            // This is added after the other filters, so it only narrows them further. String ids
            // are converted to ObjectIds to match _id.
            pipeline.add(new Document("$match", new Document("_id", new Document("$in", KendisUtils.getListAsObjectIds(new ArrayList<>(matchingBacklogItemIds))))));
        }

        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());

        // A null expression means the group-by field is not supported, so empty groups are
        // returned.
        Object groupExpr = getGroupByExpression(request.getGroupBy(), true, metaById);
        if (groupExpr == null) {
            DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
            resp.setGroups(new ArrayList<>()); return resp;
        }

        String unwindPath = getGroupByUnwindPath(request.getGroupBy(), true, metaById);
        if (unwindPath != null) {
            // Unwinding before $group counts an item once per array element, so an item with two
            // teams adds 1 to each team's group. preserveNullAndEmptyArrays keeps items with a
            // missing or empty array; they group under a null _id, which becomes "No Group".
            pipeline.add(new Document("$unwind", new Document("path", "$" + unwindPath).append("preserveNullAndEmptyArrays", true)));
        }

        pipeline.add(new Document("$group", new Document("_id", groupExpr).append("count", new Document("$sum", 1))));
        // Ascending on _id; a null key sorts first in MongoDB's ordering.
        pipeline.add(new Document("$sort", new Document("_id", 1)));

        String lookupCollection = getBacklogItemGroupLookupCollection(request.getGroupBy());
        if (lookupCollection != null) {
            // The lookup runs after $group, so it runs once per group rather than once per item.
            // It matches when the foreign _id as a string equals the group key, so this relies on
            // the group key being a string.
            pipeline.add(new Document("$lookup", new Document()
                    .append("from", lookupCollection)
                    .append("let",  new Document("gid", "$_id"))
                    .append("pipeline", Arrays.asList(
                        new Document("$match", new Document("$expr",
                            new Document("$eq", Arrays.asList(new Document("$toString", "$_id"), "$$gid"))))))
                    .append("as", "_resolvedGroup")));
            // Takes the title of the first matched document. With no match this is missing, and
            // the result loop falls back to the raw id.
            pipeline.add(new Document("$addFields", new Document("_groupTitle",
                    new Document("$arrayElemAt", Arrays.<Object>asList("$_resolvedGroup.title", 0)))));
        }

        // The legacy DBCollection.aggregate takes DBObjects, so each stage is wrapped in a
        // BasicDBObject.
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) legacyPipeline.add(new BasicDBObject(doc));

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput output = collection.aggregate(legacyPipeline);

        List<DependencyExplorerResponseDTO.GroupInfo> groups = new ArrayList<>();
        for (DBObject result : output.results()) {
            String rawId = result.get("_id") != null ? String.valueOf(result.get("_id")) : null;
            // Read through Number because $sum may return an Integer or a Long.
            int count = ((Number) result.get("count")).intValue();
            // A null group key on a lookup field goes to the else branch and is reported as "No
            // Group".
            if (lookupCollection != null && rawId != null) {
                String title = result.get("_groupTitle") != null
                        ? String.valueOf(result.get("_groupTitle")) : rawId;
                groups.add(new DependencyExplorerResponseDTO.GroupInfo(title, rawId, count));
            } else {
                String key = rawId != null ? rawId : "No Group";
                groups.add(new DependencyExplorerResponseDTO.GroupInfo(key, key, count));
            }
        }

        DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
        resp.setGroups(groups); resp.setData(new ArrayList<>());
        return resp;
    }

    /**
     * Groups Items by the requested field value and returns group counts (no page data).
     */
    private DependencyExplorerResponseDTO fetchGroupsForItems(DependencyExplorerRequestDTO request,
                                                            String tenant) {
        List<Document> pipeline = new ArrayList<>();
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);
        pipeline.add(new Document("$match", matchCriteria));

        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
            for (String boardId : request.getSelectedBoards()) {
                // new ObjectId throws IllegalArgumentException for a string that is not a valid
                // 24-character hex id.
                sessionBoardObjectIds.add(new ObjectId(boardId));
            }
            pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds))));
        }

        Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
        Set<String> allSessionIds = new HashSet<>();
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            // Fills the session-board map for the selected solution boards. Items then match on
            // one of those session boards or directly on the solution board.
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");
            Set<ObjectId> solutionBoardIds = new HashSet<>();
            for (Map<String, Object> sol : request.getSelectedSolBoards()) {
                String id = (String) sol.get("id");
                if (PropertyValidator.isValid(id)) solutionBoardIds.add(new ObjectId(id));
            }
            Set<ObjectId> sessionBoardObjectIds = new HashSet<>();
            for (String sessionBoardId : mapSessionBoardsToSessions.keySet()) {
                sessionBoardObjectIds.add(new ObjectId(sessionBoardId));
            }
            pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds)),
                new Document("solutionBoard.$id", new Document("$in", solutionBoardIds))))));
        }

        applyFilterOnItems(request, pipeline);

        List<String> statsFilterIds = request.getFilters() != null
                ? (List<String>) request.getFilters().get("statsFilter") : null;
        if (statsFilterIds != null && !statsFilterIds.isEmpty()) {
            // Here dependencies are loaded by id from the repository, and the item at either end
            // of each dependency is kept.
            List<ItemJiraDependency> statsDeps = itemJiraDependencyRepository.findByIdIn(statsFilterIds);
            Set<String> matchingItemIds = new HashSet<>();
            for (ItemJiraDependency dep : statsDeps) {
                if (PropertyValidator.isValid(dep.getSourceItemId())) matchingItemIds.add(dep.getSourceItemId());
                if (PropertyValidator.isValid(dep.getTargetItemId())) matchingItemIds.add(dep.getTargetItemId());
            }
            if (matchingItemIds.isEmpty()) {
                DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
                resp.setGroups(new ArrayList<>());
                return resp;
            }
            pipeline.add(new Document("$match", new Document("_id", new Document("$in", KendisUtils.getListAsObjectIds(new ArrayList<>(matchingItemIds))))));
        }

        Map<String, Map<String, Object>> metaById = extractMetaMap(request.getFilters());

        Object groupExpr = getGroupByExpression(request.getGroupBy(), false, metaById);
        if (groupExpr == null) {
            DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
            resp.setGroups(new ArrayList<>());
            return resp;
        }

        // Lookup stages go before unwind and group so the group expression can read the resolved
        // fields.
        addItemDbRefLookupStages(request.getGroupBy(), pipeline);

        String unwindPath = getGroupByUnwindPath(request.getGroupBy(), false, metaById);
        if (unwindPath != null) {
            pipeline.add(new Document("$unwind", new Document("path", "$" + unwindPath).append("preserveNullAndEmptyArrays", true)));
            // tfsFieldMap unwinds into one document per entry, so only the entry whose key is the
            // group-by field is kept; otherwise every entry of an item would be counted. Items
            // with no tfsFieldMap survive the unwind but fail this match, so they never reach "No
            // Group".
            if ("tfsFieldMap".equals(unwindPath)) {
                pipeline.add(new Document("$match", new Document("tfsFieldMap.key", request.getGroupBy())));
            }
        }

        pipeline.add(new Document("$group", new Document("_id", groupExpr).append("count", new Document("$sum", 1))));
        pipeline.add(new Document("$sort", new Document("_id", 1)));

        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) legacyPipeline.add(new BasicDBObject(doc));

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput output = collection.aggregate(legacyPipeline);

        List<DependencyExplorerResponseDTO.GroupInfo> groups = new ArrayList<>();
        for (DBObject result : output.results()) {
            String key = result.get("_id") != null ? String.valueOf(result.get("_id")) : "No Group";
            int count = ((Number) result.get("count")).intValue();
            groups.add(new DependencyExplorerResponseDTO.GroupInfo(key, key, count));
        }

        // The map is only filled here if the solution-board branch did not already fill it. It is
        // used to turn group keys into display names.
        if (mapSessionBoardsToSessions.isEmpty()) {
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");
        }
        resolveItemGroupDisplayNames(request.getGroupBy(), groups, mapSessionBoardsToSessions);

        DependencyExplorerResponseDTO resp = new DependencyExplorerResponseDTO();
        resp.setGroups(groups);
        resp.setData(new ArrayList<>());
        return resp;
    }

    /**
     * Indexes filter metadata by its id as a string. Entries without an id are skipped, and a
     * later duplicate id replaces an earlier one.
     */
    private Map<String, Map<String, Object>> extractMetaMap(Map<String, Object> filters) {
        Map<String, Map<String, Object>> metaById = new HashMap<>();
        if (filters == null) return metaById;
        List<Map<String, Object>> metaList = (List<Map<String, Object>>) filters.get("meta");
        if (metaList != null) {
            for (Map<String, Object> metaItem : metaList) {
                Object idObj = metaItem.get("id");
                if (idObj != null) metaById.put(String.valueOf(idObj), metaItem);
            }
        }
        return metaById;
    }

    /**
     * Fetches items using MongoDB aggregation pipeline
     */
    private List<Item> fetchItemsWithDependenciesAggregation(DependencyExplorerRequestDTO request, 
                                                           String tenant,
                                                           int page, 
                                                           int size,
                                                           List<ItemJiraDependency> jiraDependencies,
                                                           Map<String, String> mapSessionBoardsToSessions,
                                                           int[] outTotalCount) {
        
        List<Document> pipeline = new ArrayList<>();
        
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);

        
        pipeline.add(new Document("$match", matchCriteria));

        // Build session boards and solution boards filter
        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            List<ObjectId> sessionBoardObjectIds = new ArrayList<>();
            for (String boardId : request.getSelectedBoards()) {
                sessionBoardObjectIds.add(new ObjectId(boardId));
            }
            pipeline.add(new Document("$match", new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds))));
        }
        // The session-board ids come from mapSessionBoardsToSessions, which the caller must fill
        // beforehand. An empty map leaves only the solution-board clause able to match.
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            Set<ObjectId> solutionBoardObjectIds = new HashSet<>();
            for (Map<String, Object> sb : request.getSelectedSolBoards()) {
                solutionBoardObjectIds.add(new ObjectId((String) sb.get("id")));
            }
            Set<ObjectId> sessionBoardObjectIds = new HashSet<>();
            for (String sessionBoardId : mapSessionBoardsToSessions.keySet()) {
                sessionBoardObjectIds.add(new ObjectId(sessionBoardId));
            }

            pipeline.add(new Document("$match", new Document("$or", java.util.Arrays.asList(
                    new Document("sessionBoards.$id", new Document("$in", sessionBoardObjectIds)),
                    new Document("solutionBoard.$id", new Document("$in", solutionBoardObjectIds))
            ))));
        }

        applyFilterOnItems(request, pipeline);

        // Project only the fields needed
        pipeline.add(new Document("$project", new Document()
                .append("_id", 1)
                .append("title", 1)
                .append("tfsId", 1)
                .append("jiraId", 1)
                .append("jiraKey", 1)
                .append("jiraURL", 1)
                .append("tfsURL", 1)
                .append("teamContainers", 1)
                .append("status", 1)
                .append("type", 1)
                .append("tfsProject", 1)
                .append("tfsAreaPath", 1)
                .append("tfsIterationPath", 1)
                .append("sessionBoardId", new Document("$arrayElemAt", java.util.Arrays.asList("$sessionBoards.$id", 0)))
                .append("jiraFieldByKey", 1)
                .append("jiraProjectKey", 1)
                .append("tfsItemType", 1)
                .append("tfsFieldMap", 1)
                .append("solutionBoard", 1)
                .append("jiraDependencies", 1)
        ));
        
        // The count pipeline is copied before sort, skip and limit, so the total covers all
        // matches and not just this page. $count emits no document when nothing matches, which
        // leaves totalCount at 0.
        List<Document> countPipeline = new ArrayList<>(pipeline);
        countPipeline.add(new Document("$count", "total"));
        
        List<DBObject> legacyCountPipeline = new ArrayList<>();
        for (Document doc : countPipeline) {
            legacyCountPipeline.add(new BasicDBObject(doc));
        }
        
        DBCollection countCollection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput countOutput = countCollection.aggregate(legacyCountPipeline);
        
        int totalCount = 0;
        for (DBObject countResult : countOutput.results()) {
            totalCount = ((Number) countResult.get("total")).intValue();
        }

        addSortStages(request, false, pipeline);

        // page is zero-based: page 2 with size 25 skips 50 items.
        pipeline.add(new Document("$skip", page * size));
        pipeline.add(new Document("$limit", size));
        
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) {
            legacyPipeline.add(new BasicDBObject(doc));
        }

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
        AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

        List<Item> items = new ArrayList<>();
        for (DBObject result : aggregationOutput.results()) {
            // The projection replaced sessionBoards with sessionBoardId, the first board's id
            // only. The item therefore gets back a single SessionBoard carrying just that id.
            Item item = mongoTemplate.getConverter().read(Item.class, result);
            // Restore sessionBoards from sessionBoardId projection field
            if (result.containsField("sessionBoardId")) {
                // An ObjectId prints as its hex string.
                String sessionBoardId = String.valueOf(result.get("sessionBoardId"));
                SessionBoard sb = new SessionBoard();
                sb.setId(sessionBoardId);
                item.setSessionBoards(new ArrayList<>());
                item.getSessionBoards().add(sb);
            }
            // Skip items left without dependencies when the stats filter applies
            boolean statsFilterApplied = applyStatsFilterToItem(request.getFilters(), item);
            // totalCount was taken before this skip, so with a stats filter a page can hold fewer
            // than size items while the total still counts the skipped ones.
            if (statsFilterApplied && (item.getJiraDependencies() == null || item.getJiraDependencies().isEmpty())) {
                continue;
            }
            items.add(item);

            // jiraDependencies is owned by the caller and receives the dependencies of every
            // returned item.
            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getJiraDependencies())) {
                jiraDependencies.addAll(item.getJiraDependencies());
            }
        }
        LOGGER.info("Fetched {} items with dependencies", items.size());
        // outTotalCount is an out parameter; a null or empty array is ignored.
        if (outTotalCount != null && outTotalCount.length > 0) {
            outTotalCount[0] = totalCount;
        }
        return items;
    }

}
