package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.dto.DependencyExplorerResponseDTO;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);

    // Simple cache for metadata and link-type lookups
    private Map<String, Object> metadataCache = new ConcurrentHashMap<>();

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private ALMSyncService aLMSyncService;

    /**
     * Batch fetch all backlog items referenced by the given dependencies in a
     * single query
     * 
     * @param dependencies  The list of ItemJiraDependency objects
     * @param targetFilters Optional filters applied to the referenced backlog items
     * @return Map of backlog item ID to a map of its field values
     */
    private Map<String, Map<String, String>> batchFetchBacklogItems(List<ItemJiraDependency> dependencies,
            Map<String, Object> targetFilters) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        Map<String, Map<String, String>> backlogItemMapById = new HashMap<>();

        // The set removes ids shared by several dependencies. new ObjectId throws
        // IllegalArgumentException for a string that is not a 24-character hex id.
        Set<ObjectId> allItemIds = new HashSet<>();
        for (ItemJiraDependency dependency : dependencies) {
            if (PropertyValidator.isValid(dependency.getSourceBacklogItemId())) {
                allItemIds.add(new ObjectId(dependency.getSourceBacklogItemId()));
            }
            if (PropertyValidator.isValid(dependency.getTargetBacklogItemId())) {
                allItemIds.add(new ObjectId(dependency.getTargetBacklogItemId()));
            }
        }

        // Without target filters every referenced item is fetched. With them, only matching items
        // are fetched, so dependency ends whose item fails the filter get no entry in the returned
        // map.
        Set<ObjectId> filteredItemIds = allItemIds;

        // Filter by targetFilters if provided
        if (targetFilters != null && !targetFilters.isEmpty() && !allItemIds.isEmpty()) {
            filteredItemIds = filterBacklogItemsUsingFilter(allItemIds, targetFilters, tenant);
        }

        // With no ids left the query is skipped and an empty map is returned.
        if (!filteredItemIds.isEmpty()) {
            Map<String, String> itemMap = new HashMap<>();

            Query query = new Query();
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("_id").in(new ArrayList<>(filteredItemIds)));
            query.fields().include("title").include("almItemId").include("almType").include("storyPoints")
                    .include("kendisKey").include("_id").include("url");

            // Only the query object is passed to find
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem")
                    .find(query.getQueryObject());

            while (dbCursorPrefix.hasNext()) {
                DBObject dbo = dbCursorPrefix.next();
                itemMap = new HashMap<String,String>();
                itemMap.put("id", String.valueOf(dbo.get("_id")));
                // String.valueOf turns a missing title, almType or storyPoints into the text
                // "null". almItemId, kendisKey and url are left out of the map instead.
                itemMap.put("title", String.valueOf(dbo.get("title")));
                if (dbo.get("almItemId") != null) {
                    itemMap.put("almItemId", String.valueOf(dbo.get("almItemId")));
                }
                if (dbo.get("kendisKey") != null) {
                    itemMap.put("kendisKey", String.valueOf(dbo.get("kendisKey")));
                }
                itemMap.put("almType",  String.valueOf(dbo.get("almType")));
                itemMap.put("storyPoints",  String.valueOf(dbo.get("storyPoints")));
                
                if (dbo.get("url") != null) {
                    itemMap.put("url", String.valueOf(dbo.get("url")));
                }
                
                // Keyed by the hex string of _id, the same form as the ids read from the
                // dependencies.
                backlogItemMapById.put(String.valueOf(dbo.get("_id")), itemMap);
            }
        }

        return backlogItemMapById;
    }

    /**
     * Batch fetch team containers from the TeamContainer collection
     * 
     * @param teamContainerIds Set of team container IDs to fetch
     * @param tenant           The tenant identifier
     * @return Map of team container ID to TeamContainer object
     */
    @Override
    public Map<String, TeamContainer> batchFetchTeamContainers(Set<String> teamContainerIds, String tenant) {
        Map<String, TeamContainer> teamContainersMap = new HashMap<>();

        // An empty set skips the query and returns an empty map. A null set throws
        // NullPointerException.
        if (!teamContainerIds.isEmpty()) {
            Query tcQuery = new Query();
            tcQuery.addCriteria(Criteria.where("tenant").is(tenant));
            tcQuery.addCriteria(Criteria.where("id").in(teamContainerIds));
            tcQuery.fields()
                    .include("id")
                    .include("sequence")
                    .include("team")
                    .include("container");

            List<TeamContainer> teamContainers = mongoTemplate.find(tcQuery, TeamContainer.class);

            for (TeamContainer tc : teamContainers) {
                // If two documents share an id, the later one wins.
                teamContainersMap.put(tc.getId(), tc);
            }
        }

        return teamContainersMap;
    }

    /**
     * Helper method to check if a dependency record is unique and not already seen
     * 
     * @param dependency         The ItemJiraDependency record to check
     * @param seenJiraDependencyIds Set containing already processed record
     *                           identifiers
     * @return true if the record is unique (not seen before), false if it's a
     *         duplicate
     */
    @Override
    public boolean isUniqueRecord(ItemJiraDependency dependency, Set<String> seenJiraDependencyIds) {
        // if isTFS key is not present or it is true then it is treated as a
        // TFS dependency; only an explicit false is a regular jiraDependency object
        if (dependency.getIsTFS() == null || dependency.getIsTFS()) {
            // Only the second "-" separated segment of the link type matters. When it is
            // "Reverse", source and target are swapped, so both directions of one link give the
            // same key. For example, source 20 and target 10 with "A-Reverse" gives
            // "10-20-<board>", the same as source 10 and target 20 with "A-B". A link type without
            // "-" gives only "-" plus the session board id, so all such links on one board share a
            // key.
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);
            String jiraDependencyId = "";
            if (typeList.size() > 1) {
                if (typeList.get(1).equals("Reverse")) {
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-"
                            + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-"
                            + dependency.getTargetTFSItem().getTfsId();
                }
            }

            // The session board id is part of the key, so the same link shown on two boards is
            // counted once per board, not once overall.
            jiraDependencyId = jiraDependencyId + "-" + dependency.getSessionBoardId();
            // If the dependency id is empty, consider it unique (can't do meaningful
            // deduplication)
            if (jiraDependencyId == null || jiraDependencyId.trim().isEmpty()) {
                return true;
            }

            // Return true if this dependencyId hasn't been seen before (is unique)
            return !seenJiraDependencyIds.contains(jiraDependencyId);
        } else {
            // Jira key is the dependency id plus the session board id. It must stay the same as
            // the key markRecordAsSeen builds, or duplicates will pass.
            String jiraDependencyId = dependency.getJiraDependencyId();
            jiraDependencyId += "-"+dependency.getSessionBoardId();
            // If the dependency id is empty, consider it unique (can't do meaningful
            // deduplication)
            if (jiraDependencyId == null || jiraDependencyId.trim().isEmpty()) {
                return true;
            }

            // Return true if this dependencyId hasn't been seen before (is unique)
            return !seenJiraDependencyIds.contains(jiraDependencyId);
        }
    }

    /**
     * Helper method to mark a dependency record as seen/processed
     * 
     * @param dependency         The ItemJiraDependency record to mark as seen
     * @param seenJiraDependencyIds Set to add the record identifier to
     */
    @Override
    public void markRecordAsSeen(ItemJiraDependency dependency, Set<String> seenJiraDependencyIds) {
        // if isTFS key is present and false then it is a regular jiraDependency
        // object; otherwise it is treated as a TFS dependency
        if (dependency.getIsTFS() != null && !dependency.getIsTFS()) {
            // Key building here must match isUniqueRecord exactly. Only an explicit false for
            // isTFS takes this Jira branch, and null falls through to the TFS branch, as it does
            // there.
            String jiraDependencyId = dependency.getJiraDependencyId();
            jiraDependencyId += "-"+dependency.getSessionBoardId();
            // Only add valid dependency IDs to the seen set
            if (jiraDependencyId != null && !jiraDependencyId.trim().isEmpty()) {
                seenJiraDependencyIds.add(jiraDependencyId);
            }
        } else {
            // Same direction-normalised key as isUniqueRecord: the "Reverse" suffix swaps source
            // and target.
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);
            String jiraDependencyId = "";
            if (typeList.size() > 1) {
                if (typeList.get(1).equals("Reverse")) {
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-"
                            + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-"
                            + dependency.getTargetTFSItem().getTfsId();
                }
            }

            jiraDependencyId = jiraDependencyId + "-" + dependency.getSessionBoardId();
            // Only add valid dependency IDs to the seen set
            if (jiraDependencyId != null && !jiraDependencyId.trim().isEmpty()) {
                seenJiraDependencyIds.add(jiraDependencyId);
            }
        }
    }

    /**
     * Helper method to find the TeamContainer whose container has the highest
     * sequence number
     * 
     * @param teamContainers List of team containers
     * @return team container with the highest container sequence, or null
     */
    private TeamContainer findPhoenixTeamContainer(List<TeamContainer> teamContainers) {
        if (!PropertyValidator.isValid(teamContainers)) {
            return null;
        }

        // Single-pass grouping by container sequence number
        Map<Double, List<TeamContainer>> containerTCMap = new HashMap<>();
        // Containers without a container or sequence are ignored. If none has one, the method
        // returns null.
        for (TeamContainer tc : teamContainers) {
            if (tc.getContainer() != null && tc.getContainer().getSequence() != null) {
                Double sequence = tc.getContainer().getSequence();
                if (!containerTCMap.containsKey(sequence)) {
                    containerTCMap.put(sequence, new ArrayList<>());
                }
                // Each list keeps input order, so among ties the earliest entry wins. For example,
                // sequences 1.0, 3.0, 3.0 return the first 3.0 entry.
                containerTCMap.get(sequence).add(tc);
            }
        }

        if (containerTCMap.isEmpty()) {
            return null;
        }

        // Find the sequence with max value from the map keys
        Double maxSequence = containerTCMap.keySet().stream()
                .max(Double::compareTo)
                .orElse(null);

        if (maxSequence == null || containerTCMap.get(maxSequence).isEmpty()) {
            return null;
        }

        // Return the first TeamContainer with the highest sequence
        return containerTCMap.get(maxSequence).get(0);
    }

    /**
     * Helper method to collect session IDs and session board IDs from
     * request and find their corresponding sessions
     * 
     * @param request                  DependencyExplorerRequestDTO containing solution boards and team boards
     * @param sessionBoardToSession Output map to store SessionBoard ID -> Session ID (no type) or
     *                                 Session title (type "title") mapping
     * @param allSessionIds            All collected session IDs from solution boards (output parameter)
     * @param type                     Selects the mapped value
     */
    @SuppressWarnings("unchecked")
    private void mapSessionBoardsToSessions(DependencyExplorerRequestDTO request,
            Map<String, String> sessionBoardToSession, Set<String> allSessionIds, String type) {

        Set<String> sessionBoardIds = new HashSet<>();

        // Collect all session IDs from solution boards
        if (request.getSelectedSolBoards() != null && !request.getSelectedSolBoards().isEmpty()) {
            for (Map<String, Object> solutionBoard : request.getSelectedSolBoards()) {
                // Cast is unchecked, so a non-list "piSessions" value throws ClassCastException
                // here.
                List<String> piSessions = (List<String>) solutionBoard.get("piSessions");
                if (piSessions != null && !piSessions.isEmpty()) {
                    allSessionIds.addAll(piSessions);
                }
            }
        }

        if (request.getSelectedBoards() != null && !request.getSelectedBoards().isEmpty()) {
            sessionBoardIds.addAll(request.getSelectedBoards());
        }

        // With nothing selected, no query runs and both output maps are left unchanged.
        if (allSessionIds.isEmpty() && sessionBoardIds.isEmpty()) {
            return;
        }

        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        
        // Query sessions by _id (session IDs) OR by activeSessionBoard (session board IDs)
        Query sessionQuery = new Query();
        sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
        // Archived sessions never appear in the output map.
        sessionQuery.addCriteria(Criteria.where("archive").is(false));
        
        // Match either session ID (_id) or session board ID (activeSessionBoard)
        List<Criteria> orCriteria = new ArrayList<>();
        if (!allSessionIds.isEmpty()) {
            orCriteria.add(Criteria.where("_id").in(allSessionIds));
        }
        if (!sessionBoardIds.isEmpty()) {
            orCriteria.add(Criteria.where("activeSessionBoard").in(sessionBoardIds));
        }
        
        // Always non-empty here, because the early return covers the case where both id sets are
        // empty.
        if (!orCriteria.isEmpty()) {
            sessionQuery.addCriteria(new Criteria().orOperator(orCriteria.toArray(new Criteria[0])));
        }
        
        sessionQuery.fields().include("_id").include("title").include("activeSessionBoard");
        List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);

        // Populate sessionBoardToSession map: activeSessionBoard -> session id or title
        for (Session session : sessions) {
            // Sessions matched by _id but lacking an activeSessionBoard add nothing to the map.
            if (session.getActiveSessionBoard() != null) {
                // Blank or null type maps boards to session ids, "title" maps them to titles, and
                // any other value adds nothing.
                if (!PropertyValidator.isValid(type)) {
                    sessionBoardToSession.put(session.getActiveSessionBoard(), session.getId());
                } else if (type.equalsIgnoreCase("title")) {
                    sessionBoardToSession.put(session.getActiveSessionBoard(), session.getTitle());
                }
            }
        }
    }

    /**
     * Get TFS link type map from cache or fetch from TFS/JIRA API
     * Only fetches for almAccountIds that are not in cache
     * 
     * @param request     DependencyExplorerRequestDTO containing almAccountId
     * @param linkTypeMap Output map of link type ID to link type name
     */
    @SuppressWarnings("unchecked")
    private void getTfsLinkTypeMap(DependencyExplorerRequestDTO request, Map<String, String> linkTypeMap) {
        List<String> almAccountIds = new ArrayList<>();
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            for (Map<String, Object> orgCollection : request.getSelectedOrgCollections()) {
                String almAccountId = (String) orgCollection.get("almAccountId");
                if (almAccountId != null && !almAccountId.trim().isEmpty()) {
                    almAccountIds.add(almAccountId);
                }
            }
        }

        if (request.getCrossOrgCollections() != null) {
            // A missing "almId" adds a null entry to the list.
            almAccountIds.add((String) request.getCrossOrgCollections().get("almId"));
        }

        // Board selections replace, not extend, the ids gathered from org collections and the
        // cross-org collection above.
        if (request.getSelectedBoards() != null || request.getSelectedSolBoards() != null) {
            almAccountIds = collectAlmAccountIdsFromBoards(request);
        }

        // Check if metadata cache already has tfsLinkTypeMap
        Map<String, String> cachedLinkTypes = (Map<String, String>) metadataCache.get("tfsLinkType");
        
        // Link types from every account fetched earlier are copied in first, so the output holds
        // more than this request's accounts.
        if (cachedLinkTypes != null) {
            // Add cached link types to the map
            linkTypeMap.putAll(cachedLinkTypes);
        }

        // Get set of almAccountIds already cached
        Set<String> cachedAlmIds = (Set<String>) metadataCache.getOrDefault("tfsLinkTypeCachedAlmIds",
                new HashSet<>());

        // Filter almAccountIds to only fetch from TFS/Jira if not cached
        List<String> uncachedAlmAccountIds = new ArrayList<>();
        for (String almId : almAccountIds) {
            if (!cachedAlmIds.contains(almId)) {
                uncachedAlmAccountIds.add(almId);
            }
        }

        // If all almAccountIds are cached, nothing more to fetch
        if (uncachedAlmAccountIds.isEmpty()) {
            return;
        }

        // Fetch AlmAccount only for uncached almAccountIds
        List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(uncachedAlmAccountIds);

        // Fetch link types from TFS/JIRA for new almAccountIds
        for (AlmAccount alm : almAccounts) {
            // Mark this almAccountId as cached
            cachedAlmIds.add(alm.getId());

            if (alm.getType().equalsIgnoreCase("tfs")) {
                HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(alm, false);
                if (PropertyValidator.isValid(linkTypesResult)) {
                    try {
                        Gson gson = new Gson();
                        Map<String, Object> linkTypes = gson.fromJson((String) linkTypesResult.get("linkTypes"),
                                new TypeToken<Map<String, Object>>() {
                                }.getType());
                        if (PropertyValidator.isValid(linkTypes)) {
                            // Working with a generic Map structure
                            List<Map<String, Object>> valueArray = (List<Map<String, Object>>) linkTypes.get("value");
                            if (PropertyValidator.isValid(valueArray)) {
                                for (Map<String, Object> linkType : valueArray) {
                                    String referenceName = (String) linkType.get("referenceName");
                                    String name = (String) linkType.get("name");
                                    if (referenceName != null && name != null) {
                                        // TFS link types are keyed by their reference name and
                                        // valued by the display name. Entries missing either one
                                        // are skipped.
                                        linkTypeMap.put(referenceName, name);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure drops this account's link types but keeps any gathered
                        // for other accounts.
                        LOGGER.error("Error parsing linkTypes JSON: " + e.getMessage());
                    }
                }
            } else if (alm.getType().equalsIgnoreCase("jira")) {
                try {
                    List<JiraIssueLinkType> jiraLinkTypes = aLMSyncService.retrieveJiraIssueLinkTypesList(alm, false);
                    if (PropertyValidator.isValid(jiraLinkTypes)) {
                        for (JiraIssueLinkType linkType : jiraLinkTypes) {
                            if (linkType == null || !PropertyValidator.isValid(linkType.getJiraId())) {
                                continue;
                            }

                            String key = linkType.getJiraId();
                            if (PropertyValidator.isValid(linkType.getDirection())) {
                                // Jira keys carry the direction when present, so one link id can
                                // map to two names, for example "<id>-inward" and "<id>-outward".
                                key = linkType.getJiraId() + "-" + linkType.getDirection();
                            }

                            String name = linkType.getName();
                            if (PropertyValidator.isValid(name)) {
                                linkTypeMap.put(key, name);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error retrieving Jira link types: " + e.getMessage());
                }
            }
        }

        metadataCache.put("tfsLinkTypeCachedAlmIds", cachedAlmIds);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DependencyExplorerResponseDTO getItemsWithDependencies(DependencyExplorerRequestDTO request)
            throws Exception {

        // Tenant scopes every query made for this request.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

        // Check if this is a group expansion request (groupBy present but groupKey
        // null)
        if (PropertyValidator.isValid(request.getGroupBy()) && !PropertyValidator.isValid(request.getGroupKey())) {

            // Determine if we need to fetch groups for backlog items
            boolean isBacklogItem = request.getSelectedOrgCollections() != null
                    && !request.getSelectedOrgCollections().isEmpty();

            // Group expansion returns group rows, not items. Org collections select backlog items,
            // and otherwise board items are grouped.
            if (isBacklogItem) {
                // Fetch groups for backlog items
                // First get ItemJiraDependency list to find backlog items
                List<ItemJiraDependency> orgDependencies = fetchItemJiraDependenciesForOrgCollections(
                        request.getSelectedOrgCollections(), request.getFilters());
                return fetchGroupsForBacklogItems(request, tenant, orgDependencies);
            } else {
                // Fetch groups for items
                return fetchGroupsForItems(request, tenant);
            }
        }

        // If groupBy and groupKey are specified together → add condition filter
        if (PropertyValidator.isValid(request.getGroupBy()) && PropertyValidator.isValid(request.getGroupKey())) {
            // Narrows the request's own filters to the chosen group before rows are fetched.
            addGroupKeyFilter(request.getGroupBy(), request.getGroupKey(), request);
        }

        // When filters have real conditions, pagination is skipped and all records are fetched.
        // Considered filter categories:
        //   - request.filters.statsFilter
        //   - request.targetFilters (excluding the "meta" bucket)
        // "Real condition" means a non-blank string, a non-empty list, or any other value
        // accepted by PropertyValidator.isValid. Null values are ignored.
        boolean skipPagination = false;

        // A non-empty statsFilter skips pagination
        if (request.getFilters() != null) {
            // Cast is unchecked. A non-list statsFilter throws ClassCastException.
            List<String> sf = (List<String>) request.getFilters().get("statsFilter");
            skipPagination = sf != null && !sf.isEmpty();
        }

        if (!skipPagination && request.getTargetFilters() != null) {
            skipPagination = request.getTargetFilters().entrySet().stream()
                    .anyMatch(e -> {
                        String k = e.getKey();
                        // "meta" bucket does not count as a filter condition
                        if ("meta".equals(k)) return false;
                        Object v = e.getValue();
                        if (v == null) return false;
                        if (v instanceof String) {
                            return !((String) v).trim().isEmpty();
                        }
                        if (v instanceof List) return !((List<?>) v).isEmpty();
                        return PropertyValidator.isValid(v); // handles maps/numbers/booleans etc.
                    });
        }

        // Page index assumes every request asks for a page of the same size. For example, startRow
        // 100 and endRow 150 give a size of 50 and page 2. When pagination is skipped, page 0 is
        // used instead.
        int page = (skipPagination) ? 0 : request.getStartRow() / (request.getEndRow() - request.getStartRow());
        // Integer.MAX_VALUE stands for "no limit". Because of it, lastRow below always becomes
        // startRow plus the row count when filters are active.
        int requestedSize = (skipPagination) ? Integer.MAX_VALUE : (request.getEndRow() - request.getStartRow());

        Map<String, String> tfsLinkTypeMap = new HashMap<>();
        List<Map<String, Object>> itemDtos = new ArrayList<>();
        // One-element array used as an out parameter for the aggregated total count.
        int[] outTotalCount = new int[] { 0 };

        // Selected org collections determine that BacklogItems are fetched
        if (request.getSelectedOrgCollections() != null && !request.getSelectedOrgCollections().isEmpty()) {
            List<ItemJiraDependency> orgDependencies = fetchItemJiraDependenciesForOrgCollections(
                    request.getSelectedOrgCollections(), request.getFilters());

            List<BacklogItem> backlogItems = fetchBacklogItemsWithDependenciesAggregation(request, tenant, page,
                    requestedSize, orgDependencies, outTotalCount);

            // Batch fetch backlog items referenced by the dependencies
            Map<String, Map<String, String>> backlogItemNamesMap = batchFetchBacklogItems(orgDependencies, request.getTargetFilters());

            getTfsLinkTypeMap(request, tfsLinkTypeMap);
            // The merged map, cached types plus new ones, replaces the cached entry, so earlier
            // accounts' types are kept.
            metadataCache.put("tfsLinkType", tfsLinkTypeMap);

            itemDtos = convertBacklogItemsToDto(backlogItems, orgDependencies, backlogItemNamesMap, tfsLinkTypeMap, request);
        } else {
            // Solution/Team boards — fetch Items
            Map<String, String> mapSessionBoardsToSessions = new HashMap<>();
            // Starts empty and is passed to the aggregation before batchFetchItemNames reads it.
            List<ItemJiraDependency> jiraDependencies = new ArrayList<>();
            Set<String> allSessionIds = new HashSet<>();
            // The "title" type maps each session board id to its session title, not its id.
            mapSessionBoardsToSessions(request, mapSessionBoardsToSessions, allSessionIds, "title");

            List<Item> itemsWithDependencies = fetchItemsWithDependenciesAggregation(request, tenant,
                    page, requestedSize, jiraDependencies, mapSessionBoardsToSessions, outTotalCount);

            Map<String, Item> itemNamesMap = batchFetchItemNames(jiraDependencies, request.getTargetFilters());

            getTfsLinkTypeMap(request, tfsLinkTypeMap);
            metadataCache.put("tfsLinkType", tfsLinkTypeMap);

            itemDtos = convertItemsToDto(itemsWithDependencies, itemNamesMap, tfsLinkTypeMap, mapSessionBoardsToSessions, request);
        }

        List<Object> dataList = new ArrayList<>(itemDtos);
        
        // Determine totalCount: when filters are applied, size of filtered data; otherwise use aggregated count
        int totalCount = skipPagination ? itemDtos.size() : outTotalCount[0];
        // lastRow is -1 when a full page was returned (more rows may follow), otherwise the index
        // after the last record, so the grid knows when there are no more records to load
        int lastRow = (itemDtos.size() < requestedSize) ? (request.getStartRow() + itemDtos.size()) : -1;
        
        
        return new DependencyExplorerResponseDTO(dataList, lastRow, totalCount);
    }

    /**
     * Returns either a String field-path (e.g. "$project.title") or a Document
     * expression
     */
    private Object getGroupByExpression(String groupBy, boolean isBacklogItem, Map<String, Map<String, Object>> metaById) {
        // Return value is either a field path String or a Document expression, so callers must
        // handle both. Names not listed fall to custom field resolution.
        if (isBacklogItem) {
            // Backlog item specific grouping - use dot notation for nested fields
            switch (groupBy) {
                case "project":
                    return "$fields.tfsProject";
                case "areaPath":
                    return "$fields.tfsAreaPath";
                case "iterationPath":
                    return "$fields.tfsIterationPath";
                case "tfsItemType":
                    return "$type";
                case "teams":
                    return "$teamContainerRelations.teamId";
                case "sprintsKendis":
                    return "$teamContainerRelations.sprintId";
                case "kendisBoards":
                    return "$boardRelations.sessionId";
                case "solutionBoards":
                    return "$solutionRelations.solutionId";
                case "batches":
                    return "$batchRelations.baseItemId";
                default:
                    // Handle custom field groupBy
                    return resolveCustomFieldGroupExpression(groupBy, metaById, true);
            }
        } else { // item - using resolved title fields for team, sprint and status
            switch (groupBy) {
                case "project":
                    // Fallback chain: TFS project → JIRA project key
                    return new Document("$ifNull", Arrays.asList("$tfsProject", "$jiraProjectKey"));
                case "areaPath":
                    return "$tfsAreaPath";
                case "iterationPath":
                    return "$tfsIterationPath";
                case "tfsItemType":
                    return "$tfsItemType";
                case "programBoardName":
                    // Extract the first session board ID from sessionBoards array
                    return new Document("$toString", new Document("$arrayElemAt", Arrays.asList("$sessionBoards.$id", 0)));
                case "team":
                    return "$_resolvedTeamTitle";
                case "sprint":
                    return "$_resolvedSprintTitle";
                case "status":
                    return "$_resolvedStatusTitle";
                default:
                    return resolveCustomFieldGroupExpression(groupBy, metaById, false);
            }
        }
    }

}
