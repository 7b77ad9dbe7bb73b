package com.bradevan.safe.service;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Builds the dependency grid: loads backlog items through an aggregation pipeline, loads org
 * dependencies, and flattens both into row maps with inward and outward dependency lists.
 */
@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Key of the collection selection whose metadata was last cached; written only by the backlog
     * item fetch.
     */
    private String lastCacheKey = "";

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    /**
     * Fetch backlog items using aggregation
     */
    private List<BacklogItem> fetchBacklogItemsWithDependenciesAggregation(DependencyExplorerRequestDTO request,
                                                                           String tenant, int page, int size,
                                                                           List<ItemJiraDependency> orgDependencies, int[] outTotalCount) {

        // Stage order matters: tenant and archive, account, workspace, request filters,
        // projection, then sort and paging. The count is taken before sort and paging and returned
        // through outTotalCount.
        List<Document> pipeline = new ArrayList<>();

        // Match stage 1: tenant and archive filter
        Document matchCriteria = new Document()
                .append("tenant", tenant)
                .append("archive", false);

        pipeline.add(new Document("$match", matchCriteria));

        // Match stage 2: almAccountId filter if selectedOrgCollections present
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            List<String> almAccountIds = new ArrayList<>();
            List<String> workspaceIds = new ArrayList<>(); // For artRelationMap filtering

            // Both values are cast to String, so a non-string almAccountId or id in a collection
            // map throws ClassCastException.
            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                String workspaceId = (String) orgCollection.get("id"); // fromWS ID

                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }

                if (workspaceId != null && !workspaceId.trim().isEmpty()) {
                    workspaceIds.add(workspaceId);
                }
            }

            // Items with a missing or null almAccountId are also kept, so this stage never drops
            // them. When no collection has an almAccountId, the stage is skipped and every account
            // passes.
            if (!almAccountIds.isEmpty()) {
                // Keep items of the selected accounts and items without an almAccountId
                pipeline.add(new Document("$match", new Document("$or", Arrays.asList(
                        new Document("almAccountId", new Document("$in", almAccountIds)),
                        new Document("almAccountId", new Document("$exists", false)),
                        new Document("almAccountId", null)
                ))));
            }


            // Match stage 3: artRelationMap filter for the specific fromWS IDs with rowStatus = 0
            if (!workspaceIds.isEmpty()) {
                // Create OR conditions for each workspace ID
                List<Document> orClauses = new ArrayList<>();

                for (String workspaceId : workspaceIds) {
                    // Each selected workspace id becomes part of a field path; for example id
                    // "ws1" gives "artRelationMap.ws1.rowStatus". An item passes if its entry
                    // under any selected workspace has rowStatus 0.
                    String rowStatusKey = "artRelationMap." + workspaceId + ".rowStatus";

                    orClauses.add(new Document(rowStatusKey, 0));
                }

                // When no selected collection has an id, this stage is not added and
                // artRelationMap does not restrict the items.
                pipeline.add(new Document("$match", new Document("$or", orClauses)));

            }
        }

        // Match stage 4: additional filters (apply AFTER artRelationMap filtering)
        applyFilterOnBacklogItems(request.getFilters(), pipeline, orgDependencies);

        // Project stage: include almAccountId, artRelationMap, and other fields
        pipeline.add(new Document("$project", new Document()
                .append("_id", 1)
                .append("title", 1)
                .append("almItemId", 1)
                .append("kendisKey", 1)
                .append("almType", 1)
                .append("storyPoints", 1)
                .append("almAccountId", 1)
                .append("status", 1)
                .append("type", 1)
                .append("fields", 1)
                .append("almFields", 1)
                .append("boardRelations", 1)
                .append("batchRelations", 1)
                .append("teamContainerRelations", 1)
                .append("solutionRelations", 1)
                .append("url", 1)
                .append("artRelationMap", 1)
        ));

        // Execute count pipeline
        List<Document> countPipeline = new ArrayList<>(pipeline);
        // The count runs on a copy taken before sort, skip and limit are added, so the total
        // covers every matching item, not just one page.
        countPipeline.add(new Document("$count", "total"));

        // The legacy DBCollection.aggregate takes DBObject stages, so each Document is wrapped in
        // a BasicDBObject.
        List<DBObject> legacyCountPipeline = new ArrayList<>();
        for (Document doc : countPipeline) {
            legacyCountPipeline.add(new BasicDBObject(doc));
        }

        DBCollection countCollection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput countOutput = countCollection.aggregate(legacyCountPipeline);

        // $count emits no document when nothing matches, so the total stays 0 in that case;
        // otherwise it emits a single document and this loop reads it once.
        int totalCount = 0;
        for (DBObject countResult : countOutput.results()) {
            totalCount = ((Number) countResult.get("total")).intValue();
        }

        // Sort stages
        addSortStages(request, true, pipeline);

        // Pagination: skip and limit for page and size
        pipeline.add(new Document("$skip", page * size));
        pipeline.add(new Document("$limit", size));

        // Execute pipeline using legacy DBObject types
        List<DBObject> legacyPipeline = new ArrayList<>();
        for (Document doc : pipeline) {
            legacyPipeline.add(new BasicDBObject(doc));
        }

        DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
        AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

        List<BacklogItem> backlogItems = new ArrayList<>();

        // Sets collecting the metadata ids to cache
        Set<String> sessionIds = new HashSet<>();
        Set<String> batchIds = new HashSet<>();
        Set<String> teamIds = new HashSet<>();
        Set<String> sprintIds = new HashSet<>();
        Set<String> solutionBoardIds = new HashSet<>();

        // Cache key built from the selected collections
        String cacheKey = buildCacheKeyForCollections(request.getSelectedOrgCollections());
        boolean refreshCache = false;
        // lastCacheKey is cleared before the refresh check and set to the new key only after the
        // metadata fetch returns, so an exception during that fetch leaves it null.
        lastCacheKey = null;

        if (shouldRefreshMetadataCache(cacheKey)) {
            refreshCache = true;
        }

        for (DBObject result : aggregationOutput.results()) {
            BacklogItem backlogItem = mongoTemplate.getConverter().read(BacklogItem.class, result);
            backlogItems.add(backlogItem);

            // Collect IDs for batch fetch only if cache refresh needed
            if (refreshCache) {
                collectMetadataIdsFromBacklogItem(backlogItem, sessionIds, batchIds, teamIds, sprintIds, solutionBoardIds);
            }
        }

        // Batch fetch and cache metadata only if needed
        if (refreshCache) {
            fetchAndCacheBacklogItemMetadata(sessionIds, batchIds, teamIds, sprintIds, solutionBoardIds, tenant);
            lastCacheKey = cacheKey;

        }

        // outTotalCount is an out-parameter; a null or empty array is ignored and the total is not
        // returned.
        if (outTotalCount != null && outTotalCount.length > 0) {
            outTotalCount[0] = totalCount;
        }

        return backlogItems;
    }

    /**
     * Fetch ItemJiraDependency objects for organization collections when org collections are selected
     *
     * @param selectedOrgCollection - List of selected organization collections
     * @param filters               - Additional filters
     * @return List of ItemJiraDependency objects
     */
    @Override
    public List<ItemJiraDependency> fetchItemJiraDependenciesForOrgCollections(
            List<Map<String, Object>> selectedOrgCollection, Map<String, Object> filters) {

        // The tenant comes from the current user context, not from the caller.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        List<ItemJiraDependency> dependencies = new ArrayList<>();

        // Extract almAccountIds from selected org collections
        if (selectedOrgCollection == null || selectedOrgCollection.isEmpty()) {
            return dependencies;
        }

        List<String> almAccountIds = new ArrayList<>();
        for (Map<String, Object> orgCollection : selectedOrgCollection) {
            String almAccountId = (String) orgCollection.get("almAccountId");
            if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                almAccountIds.add(almAccountId);
            }
        }

        // Unlike the backlog item fetch, where no account ids simply skips the account filter,
        // this returns no dependencies at all.
        if (almAccountIds.isEmpty()) {
            return dependencies;
        }

        // Build query for ItemJiraDependency
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("isOrg").is(true));
        query.addCriteria(Criteria.where("almId").in(almAccountIds));

        // Handle statsFilter if present
        if (filters != null && filters.containsKey("statsFilter")) {
            // statsFilter holds dependency ids as strings; they are converted to ObjectIds to
            // match _id, and an empty list adds no id restriction.
            List<String> dependencyIds = (List<String>) filters.get("statsFilter");
            if (!dependencyIds.isEmpty()) {
                query.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(dependencyIds)));

            }
        }

        // Fetch ItemJiraDependency objects
        dependencies = mongoTemplate.find(query, ItemJiraDependency.class);

        LOGGER.info("Fetched {} ItemJiraDependencies for org collections", dependencies.size());

        return dependencies;
    }

    /**
     * Convert BacklogItem and ItemJiraDependency objects to dependency grid format
     * Uses in-memory maps for O(1) lookups
     */
    private List<Map<String, Object>> convertBacklogItemsToDto(List<BacklogItem> backlogItems,
                                                               List<ItemJiraDependency> allDependencies,
                                                               Map<String, Map<String, String>> backlogItemNamesMap,
                                                               Map<String, String> tfsLinkTypeMap,
                                                               DependencyExplorerRequestDTO request) {
        List<Map<String, Object>> dtoList = new ArrayList<>();

        // Create dependency maps for efficient lookup: Key = backlogItemId, Value = List<ItemJiraDependency>
        Map<String, List<ItemJiraDependency>> sourceDepMap = new HashMap<>();
        Map<String, List<ItemJiraDependency>> targetDepMap = new HashMap<>();
        // hasDependency is read only when the filters also contain statsFilter; otherwise it stays
        // empty and no dependency-count rule applies.
        String hasDependencyFilter = "";
        boolean isStatsFilterApplied = false;
        if(request!=null && request.getFilters()!=null && request.getFilters().containsKey("statsFilter")){
            List<String> dependencyIds = (List<String>) request.getFilters().get("statsFilter");
            if(dependencyIds!=null && !dependencyIds.isEmpty()){
                isStatsFilterApplied = true;
            }
            if(request.getFilters().containsKey("hasDependency")){
                hasDependencyFilter = (String) request.getFilters().get("hasDependency");
            }

        }
        boolean isTargetFilterApplied = false;
        if(request!=null) {
             isTargetFilterApplied = hasActiveTargetFilters(request.getTargetFilters());
        }
        // Populate dependency maps for efficient lookup
        for (ItemJiraDependency dep : allDependencies) {
            if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                sourceDepMap.computeIfAbsent(dep.getSourceBacklogItemId(), k -> new ArrayList<>()).add(dep);
            }
            if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                targetDepMap.computeIfAbsent(dep.getTargetBacklogItemId(), k -> new ArrayList<>()).add(dep);
            }
        }

        // Process each backlog item
        for (BacklogItem backlogItem : backlogItems) {
            Map<String, Object> dto = new HashMap<>();
            String backlogItemId = backlogItem.getId();

            // Basic item properties
            dto.put("title", backlogItem.getTitle());
            dto.put("almType", backlogItem.getAlmType());
            dto.put("storyPoints", backlogItem.getStoryPoints());

            // Items without an ALM id fall back to their Kendis key for item_id.
            if (backlogItem.getAlmItemId() != null) {
                dto.put("item_id", backlogItem.getAlmItemId());
            } else {
                dto.put("item_id", backlogItem.getKendisKey());
            }

            dto.put("item_ObjectId", backlogItem.getId());
            //safe status
            dto.put("status", backlogItem.getStatus() != null ? backlogItem.getStatus().getTitle() : "-");
            dto.put("statusCategory", backlogItem.getStatus() != null && backlogItem.getStatus().getCategory() != null ? backlogItem.getStatus().getCategory() : "Misc");
            dto.put("type", backlogItem.getType());
            dto.put("url", backlogItem.getUrl());

            Map fields = backlogItem.getFields();
            if (PropertyValidator.isValid(fields)) {
                dto.put("project", fields.get("tfsProject"));
                dto.put("areaPath", fields.get("tfsAreaPath"));
                dto.put("iterationPath", fields.get("tfsIterationPath"));

            }

            // Add additional metadata (session, boards, teams, etc.)
            assignAdditionalMetadataToBacklogItemDto(backlogItem, dto);

            // Build outward dependencies (this item is source)
            List<Map<String, Object>> outwardDependencies = new ArrayList<>();
            List<ItemJiraDependency> outwardDeps = sourceDepMap.get(backlogItemId);
            if (PropertyValidator.isValid(outwardDeps)) {
                for (ItemJiraDependency dep : outwardDeps) {
                    Map<String, Object> depInfo = new HashMap<>();

                    // Dependency details
                    if (PropertyValidator.isValid(dep.getWfStatus())) {
                        depInfo.put("status", dep.getWfStatus().getTitle());
                    } else {
                        depInfo.put("status", "To Do");
                    }
                    // A dependency with no Kendis key is shown as "DEP-"; one with no workflow
                    // status is shown as "To Do".
                    depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
                    depInfo.put("summary", dep.getDescription());
                    depInfo.put("description", dep.getRichDescription());
                    if (PropertyValidator.isValid(dep.getResponsible())) {
                        depInfo.put("responsible", dep.getResponsible().getFullName());
                    } else {
                        depInfo.put("responsible", "-");
                    }
                    if (PropertyValidator.isValid(dep.getDueDate())) {
                        depInfo.put("dueDate", dep.getDueDate());
                    } else {
                        depInfo.put("dueDate", null);
                    }

                    // Link type
                    if (dep.getIsTFS() != null && dep.getIsTFS()) {
                        // A TFS link type is replaced by its display name when the map has one;
                        // otherwise the raw type is shown.
                        if (tfsLinkTypeMap.get(dep.getTfsLinkType()) != null) {
                            depInfo.put("linkType", tfsLinkTypeMap.get(dep.getTfsLinkType()));
                        } else {
                            depInfo.put("linkType", dep.getTfsLinkType());
                        }
                    } else if (dep.getLinkType() != null) {
                        depInfo.put("linkType", dep.getLinkType().getName());
                    }

                    // Target item details
                    if (PropertyValidator.isValid(dep.getTargetBacklogItemId())) {
                        Map<String, String> targetItem = backlogItemNamesMap.get(dep.getTargetBacklogItemId());
                        if (PropertyValidator.isValid(targetItem)) {
                            depInfo.put("almType", targetItem.get("almType"));
                            depInfo.put("storyPoints", targetItem.get("storyPoints"));
                            if (targetItem.get("almItemId") != null) {
                                depInfo.put("itemId", targetItem.get("almItemId"));
                            } else {
                                depInfo.put("itemId", targetItem.get("kendisKey"));
                            }

                            depInfo.put("itemName", targetItem.get("title"));
                            depInfo.put("item_ObjectId", targetItem.get("id"));
                            depInfo.put("itemUrl", targetItem.get("url"));
                        }else{
                            // With no target filter, a dependency whose target is missing from the
                            // names map is kept with only its own details; with a target filter it
                            // is dropped.
                            if(!isTargetFilterApplied) {
                                // If target item not found, still add minimal info
                            } else {
                                continue; // Skip adding this dependency if filter is applied and target item not found
                            }
                        }

                    } else if (PropertyValidator.isValid(dep.getTargetTFSItem())) {
                        // TFS targets are never in the backlog item names map, so an active target
                        // filter always drops them.
                        if(!isTargetFilterApplied) {
                            depInfo.put("itemId", dep.getTargetTFSItem().getTfsId());
                            depInfo.put("itemUrl", dep.getTargetTFSItem().getUrl());
                        }else{
                            continue; // Skip TFS targets when a target filter is applied
                        }
                    }

                    depInfo.put("objectId", dep.getId());

                    outwardDependencies.add(depInfo);
                }
            }

            // Build inward dependencies (this item is target)
            List<Map<String, Object>> inwardDependencies = new ArrayList<>();
            List<ItemJiraDependency> inwardDeps = targetDepMap.get(backlogItemId);
            if (PropertyValidator.isValid(inwardDeps)) {
                for (ItemJiraDependency dep : inwardDeps) {
                    Map<String, Object> depInfo = new HashMap<>();

                    // Dependency details
                    if (PropertyValidator.isValid(dep.getWfStatus())) {
                        depInfo.put("status", dep.getWfStatus().getTitle());
                    } else {
                        depInfo.put("status", "To Do");
                    }
                    depInfo.put("depId", dep.getKendisKey() != null ? dep.getKendisKey() : "DEP-");
                    depInfo.put("summary", dep.getDescription());
                    depInfo.put("description", dep.getRichDescription());
                    if (PropertyValidator.isValid(dep.getResponsible())) {
                        depInfo.put("responsible", dep.getResponsible().getFullName());
                    } else {
                        depInfo.put("responsible", "-");
                    }
                    if (PropertyValidator.isValid(dep.getDueDate())) {
                        depInfo.put("dueDate", dep.getDueDate());
                    } else {
                        depInfo.put("dueDate", null);
                    }
                    // Link type
                    if (dep.getIsTFS() != null && dep.getIsTFS()) {
                        // An inward link is seen from the other end, so "Forward" in the stored
                        // TFS link type becomes "Reverse" before the display-name lookup; for
                        // example "X.Forward" is looked up as "X.Reverse", and an unmapped type is
                        // shown as the swapped raw name.
                        String targetLinkType = dep.getTfsLinkType().replace("Forward", "Reverse");
                        if (tfsLinkTypeMap.get(targetLinkType) != null) {
                            depInfo.put("linkType", tfsLinkTypeMap.get(targetLinkType));
                        } else {
                            depInfo.put("linkType", targetLinkType);
                        }
                    } else if (dep.getLinkType() != null) {
                        depInfo.put("linkType", dep.getLinkType().getName());
                    }

                    // Source item details
                    if (PropertyValidator.isValid(dep.getSourceBacklogItemId())) {
                        Map<String, String> sourceItem = backlogItemNamesMap.get(dep.getSourceBacklogItemId());
                        if (PropertyValidator.isValid(sourceItem)) {
                            depInfo.put("almType", sourceItem.get("almType"));
                            depInfo.put("storyPoints", sourceItem.get("storyPoints"));
                            if (sourceItem.get("almItemId") != null) {
                                depInfo.put("itemId", sourceItem.get("almItemId"));
                            } else {
                                depInfo.put("itemId", sourceItem.get("kendisKey"));
                            }

                            depInfo.put("itemName", sourceItem.get("title"));
                            depInfo.put("item_ObjectId", sourceItem.get("id"));
                            depInfo.put("itemUrl", sourceItem.get("url"));
                        }else{
                            // Same rule as for outward targets, applied to the source item.
                            if(!isTargetFilterApplied) {
                                // If source item not found, still add minimal info
                            } else {
                                continue; // Skip adding this dependency if filter is applied and source item not found
                            }
                        }

                    } else if (PropertyValidator.isValid(dep.getSourceTFSItem())) {
                        if(!isTargetFilterApplied) {
                            depInfo.put("itemId", dep.getSourceTFSItem().getTfsId());
                            depInfo.put("itemUrl", dep.getSourceTFSItem().getUrl());
                        }else{
                            continue; // Skip TFS sources when a target filter is applied
                        }
                    }

                    depInfo.put("objectId", dep.getId());

                    inwardDependencies.add(depInfo);
                }
            }


            boolean includeItem;
            // A hasDependency value other than "yes" (case-insensitive) keeps only items with no
            // dependencies, unless a target filter is active; "yes" or an active target filter
            // keeps only items with at least one. Dependencies skipped above do not count here.
            if(PropertyValidator.isValid(hasDependencyFilter) || isTargetFilterApplied){
                if(!hasDependencyFilter.equalsIgnoreCase("yes") && !isTargetFilterApplied){
                    // Only items without dependencies are kept
                    includeItem = inwardDependencies.isEmpty() && outwardDependencies.isEmpty();
                }else{
                    // Only items with dependencies are kept
                    includeItem = !inwardDependencies.isEmpty() || !outwardDependencies.isEmpty();
                }
            }else{
                includeItem = true;
            }
            if(!includeItem){
                continue;
            }

            dto.put("inwardDependencies", inwardDependencies);
            dto.put("outwardDependencies", outwardDependencies);


            // add work item (almFields) key values to dto; keys differ between work items so they are added dynamically

            Map<String, Object> almFields = backlogItem.getAlmFields();
            if (PropertyValidator.isValid(almFields)) {
                for (Map.Entry<String, Object> entry : almFields.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (PropertyValidator.isValid(key) && value != null) {
                        // Convert key to match dto key format
                        key = key.replace('_', '.');
                        dto.put(key, value);
                    }
                }
            }

            // With a non-empty stats filter, an item whose lists are both empty is dropped even
            // when no hasDependency rule is set.
            if(isStatsFilterApplied){
                if(inwardDependencies.isEmpty() && outwardDependencies.isEmpty()) {
                } else {
                    dtoList.add(dto);
                }
            }else {
                dtoList.add(dto);
            }


        }

        return dtoList;
    }

}
