package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;



    // Per-call flag taken from the request's "leafLinkedItems" option; cleared when the call ends.
    private final ThreadLocal<Boolean> leafLinkedItemsMode = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Sets, so an id reached from several trees is listed and queried once.
     */
    private static final class HierarchyFilterAccumulator {
        final Set<String> themeIds = new HashSet<>();
        final Set<String> artSessionIds = new HashSet<>();
        final Set<String> linkedSessionIds = new HashSet<>();
        final Set<String> teamIds = new HashSet<>();
    }

    /**
     * Writes six keys into the response: hierarchyThemes, hierarchyDepartments, hierarchyBatches,
     * hierarchySessions, hierarchySessionBoards and hierarchyTeams. Each key is always set, to an
     * empty list when nothing was collected, so callers never need a null check.
     */
    private void enrichProgressResponseWithHierarchyFilterOptions(HashMap<String, Object> response,
                                                                 HashMap<String, Object> requestBody,
                                                                 List<BaseItem> objectiveGroupList,
                                                                 Map<String, BaseItem> piObjectivesById) throws Exception {
        HierarchyFilterAccumulator acc = new HierarchyFilterAccumulator();
        collectHierarchyFilterAssociationsFromProgressTrees(requestBody, objectiveGroupList, piObjectivesById, acc);

        List<HashMap<String, Object>> themeRows = new ArrayList<>();
        if (!acc.themeIds.isEmpty()) {
            List<String> sortedThemeIds = new ArrayList<>(acc.themeIds);
            // HashSet order is unspecified. Sorting keeps the theme rows in a stable order across
            // calls.
            Collections.sort(sortedThemeIds);
            List<ObjectiveCustomView> views = objectiveCustomViewRepository.findAllByIdIn(sortedThemeIds);
            Map<String, ObjectiveCustomView> viewById = new HashMap<>();
            if (PropertyValidator.isValid(views)) {
                for (ObjectiveCustomView v : views) {
                    if (v != null && PropertyValidator.isValid(v.getId())) {
                        viewById.put(v.getId(), v);
                    }
                }
            }
            // Iterates the collected ids rather than the loaded views, so an id with no stored
            // view still yields a row. Its title falls back to the id, and key and shortName are
            // empty.
            for (String tid : sortedThemeIds) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("id", tid);
                ObjectiveCustomView v = viewById.get(tid);
                if (v != null) {
                    row.put("title", v.getTitle() != null ? v.getTitle() : tid);
                    row.put("key", v.getKey() != null ? v.getKey() : "");
                    row.put("shortName", v.getShortName() != null ? v.getShortName() : "");
                } else {
                    row.put("title", tid);
                    row.put("key", "");
                    row.put("shortName", "");
                }
                themeRows.add(row);
            }
        }
        response.put("hierarchyThemes", themeRows);

        Set<String> artIds = new HashSet<>(acc.artSessionIds);
        String themeTenant = null;
        if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
            themeTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        }
        // Departments are only searched within the current company's tenant. With no user context,
        // company or tenant, the result is an empty list.
        List<WorkSpace> departments = !artIds.isEmpty() && PropertyValidator.isValid(themeTenant)
                ? workSpaceRepository.findByIdInAndTenant(new ArrayList<>(artIds), themeTenant)
                : new ArrayList<>();
        Set<String> departmentIds = new HashSet<>();
        if (PropertyValidator.isValid(departments)) {
            for (WorkSpace d : departments) {
                if (d != null && PropertyValidator.isValid(d.getId())) {
                    departmentIds.add(d.getId());
                }
            }
        }
        // Ids that resolve to a workspace in the current tenant become departments, and the rest
        // are looked up as batches. No id lands in both lists. Without a tenant, no departments
        // load, and every id goes to the batch lookup.
        artIds.removeAll(departmentIds);
        List<BaseItem> batches = artIds.isEmpty() ? new ArrayList<>()
                : baseItemRepository.findBatchesByIdIn(new ArrayList<>(artIds));
        response.put("hierarchyDepartments", departments != null ? departments : new ArrayList<>());
        response.put("hierarchyBatches", batches != null ? batches : new ArrayList<>());

        List<Session> sessions = new ArrayList<>();
        List<SessionBoard> sessionBoards = new ArrayList<>();
        if (!acc.linkedSessionIds.isEmpty()) {
            List<Session> loadedSessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(acc.linkedSessionIds));
            if (PropertyValidator.isValid(loadedSessions)) {
                sessions = loadedSessions;
                // Boards are only queried when at least one session loaded, and they are looked up
                // by the session entities rather than by ids.
                List<SessionBoard> loadedBoards = sessionBoardRepository.findBoardsForTeamsBySessionIn(sessions);
                if (PropertyValidator.isValid(loadedBoards)) {
                    sessionBoards = loadedBoards;
                }
            }
        }
        response.put("hierarchySessions", sessions);
        response.put("hierarchySessionBoards", sessionBoards);

        List<HashMap<String, Object>> teamRows = new ArrayList<>();
        if (!acc.teamIds.isEmpty()) {
            // Unlike themes, team ids that do not resolve are dropped, and rows follow the
            // repository's order.
            List<Team> teamsResolved = teamRepository.findTeamsByIdIn(new ArrayList<>(acc.teamIds));
            if (PropertyValidator.isValid(teamsResolved)) {
                for (Team t : teamsResolved) {
                    if (t != null && PropertyValidator.isValid(t.getId())) {
                        HashMap<String, Object> tr = new HashMap<>();
                        tr.put("id", t.getId());
                        tr.put("title", t.getTitle() != null ? t.getTitle() : t.getId());
                        // Every team row is sent enabled.
                        tr.put("disabled", Boolean.FALSE);
                        teamRows.add(tr);
                    }
                }
            }
        }
        response.put("hierarchyTeams", teamRows);
    }

    @Override
    public HashMap<String, Object> calculateCompletionForSelectGroups(HashMap<String, Object> requestBody) throws Exception {
        long methodStartTime = System.currentTimeMillis();
        try {
            // Only a real Boolean true turns the mode on. A missing key, null, or the string
            // "true" all leave it false.
            leafLinkedItemsMode.set(Boolean.TRUE.equals(requestBody.get("leafLinkedItems")));
            HashMap<String, Object> response = new HashMap<>();
            HashMap<String, Double> completionById = new HashMap<>();
            long stepStartTime = System.currentTimeMillis();
                String sessionId = (String) requestBody.get("sessionId");
                List<String> groupIds = (List<String>) requestBody.get("groupIds");
                ArrayList<ObjectId> objectiveIds = new ArrayList<>();
                LOGGER.debug("Starting calculateCompletionForSelectGroups for sessionId={}, groupCount={}", sessionId, groupIds != null ? groupIds.size() : 0);
                LOGGER.debug("Step [Extract Request Params]: {}ms", System.currentTimeMillis() - stepStartTime);

                stepStartTime = System.currentTimeMillis();
                List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);
                LOGGER.debug("Step [Load Groups by ID]: {}ms ({} requested, {} loaded)", System.currentTimeMillis() - stepStartTime, groupIds != null ? groupIds.size() : 0, objectiveGroupList != null ? objectiveGroupList.size() : 0);
                // Filled by fetchPIObjectives with the PI objectives reached from the key results
                Map<String, BaseItem> piObjectivesById = new HashMap<>();
                // When no group loads, all tree building, filtering and completion are skipped.
                // completionById stays empty, so every requested id is seeded with 0.0 below, and
                // the filter options are built from an empty PI map.
                if (PropertyValidator.isValid(objectiveGroupList)) {
                    stepStartTime = System.currentTimeMillis();
                    Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
                    for (BaseItem objectiveGroup : objectiveGroupList) {
                        for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
                                    && PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode())) {
                                // Builds a reverse index from objective id to every group that
                                // lists it. An objective in two groups is attached to both.
                                if (!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))) {
                                    objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
                                }
                                List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
                                objGroups.add(objectiveGroup);
                                objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
                                // One id per qualifying link, so the list can hold duplicates when
                                // several groups link the same objective.
                                objectiveIds.add(new ObjectId(link.getBaseItemId()));
                            }
                        }
                    }
                    LOGGER.debug("Step [Collect L1 Objective IDs from Groups]: {}ms ({} objectiveIds, {} mappings)", System.currentTimeMillis() - stepStartTime, objectiveIds.size(), objectiveMappedByGroup.size());

                    if (PropertyValidator.isValid(objectiveIds)) {
                        stepStartTime = System.currentTimeMillis();
                        List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
                        LOGGER.debug("Step [Load L1 Objectives]: {}ms ({} requested, {} loaded)", System.currentTimeMillis() - stepStartTime, objectiveIds.size(), objectivesList != null ? objectivesList.size() : 0);
                        if (PropertyValidator.isValid(objectivesList)) {
                            stepStartTime = System.currentTimeMillis();
                            List<ObjectId> objectiveIdsToFetch;
                            Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
                            List<ObjectId> keyResultsIds = new ArrayList<>();
                            for (BaseItem objective : objectivesList) {
                                if (PropertyValidator.isValid(objective.getStatus())) {
                                    // Replaces the status with one rebuilt from only its id,
                                    // title, color and category.
                                    Status status = new Status(objective.getStatus().getId(),
                                            objective.getStatus().getTitle(), objective.getStatus().getColor(),
                                            objective.getStatus().getCategory());
                                    objective.setStatus(status);
                                }
                                if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
                                    List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
                                    // The link scan repeats once per parent group. An objective
                                    // shared by N groups adds each of its linked ids N times, and
                                    // the load below must tolerate duplicate ids.
                                    for (BaseItem parent : parents) {
                                        setBaseItemInParent(parent, objective);
                                        objective.getBaseItemLinks().forEach(link1 -> {
                                            // Collect linked item IDs, skipping parent, child OKR and backlog links
                                            if (PropertyValidator.isValid(link1)
                                                    && PropertyValidator.isValid(link1.getBaseItemId())
                                                    && !link1.isArchive()
                                                    && PropertyValidator.isValid(link1.getLinkType())
                                                    && !link1.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
                                                    && !link1.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
                                                    && !link1.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())
                                                    && !EnumKendis.PARENT_OBJECTIVE.getCode().equalsIgnoreCase(link1.getLinkType())) {
                                                keyResultsIds.add(new ObjectId(link1.getBaseItemId()));
                                                // If two objectives link the same item, the later
                                                // objective in objectivesList wins. The item is then
                                                // attached under that objective only.
                                                keyResultMappedByObjective.put(link1.getBaseItemId(), objective);
                                            }
                                        });
                                    }
                                }
                            }
                            LOGGER.debug("Step [Attach L1 to Groups and Collect L2 IDs]: {}ms ({} L2 ids collected)", System.currentTimeMillis() - stepStartTime, keyResultsIds.size());

                            if (PropertyValidator.isValid(keyResultsIds)) {
                                stepStartTime = System.currentTimeMillis();
                                // Assigned only here, so the variable stays effectively final and
                                // the lambda below can add to it.
                                objectiveIdsToFetch = new ArrayList<>();
                                List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                                LOGGER.debug("Step [Load L2 Items (KRs + nested OBJs)]: {}ms ({} requested, {} loaded)", System.currentTimeMillis() - stepStartTime, keyResultsIds.size(), keyResultsList != null ? keyResultsList.size() : 0);
                                stepStartTime = System.currentTimeMillis();
                                keyResultsList.forEach(keyResult -> {
                                    if (PropertyValidator.isValid(keyResult.getStatus())) {
                                        Status status1 = new Status(keyResult.getStatus().getId(),
                                                keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(),
                                                keyResult.getStatus().getCategory());
                                        keyResult.setStatus(status1);
                                    }
                                    // Every loaded item was requested through keyResultsIds, so
                                    // its id is always a key in keyResultMappedByObjective.
                                    setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
                                    // A nested objective is itself queued as a PI objective. Any
                                    // other item (a key result) instead queues the targets of its
                                    // non-archived PARENT_OKR links.
                                    if (keyResult.getItemType().getTitle().equals(EnumKendis.OBJECTIVE.getCode())) {
                                        objectiveIdsToFetch.add(new ObjectId(keyResult.getId()));
                                    } else {
                                        for (BaseItemLink link1 : keyResult.getBaseItemLinks()) {
                                            if (PropertyValidator.isValid(link1.getBaseItemId()) && !link1.isArchive()
                                                    && PropertyValidator.isValid(link1.getLinkType())
                                                    && link1.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
                                                objectiveIdsToFetch.add(new ObjectId(link1.getBaseItemId()));
                                            }
                                        }
                                    }
                                });
                                LOGGER.debug("Step [Attach L2 and Build PI Objective Fetch List]: {}ms ({} PI objective ids to fetch)", System.currentTimeMillis() - stepStartTime, objectiveIdsToFetch.size());

                                stepStartTime = System.currentTimeMillis();
                                fetchPIObjectives(objectiveIdsToFetch, piObjectivesById);
                                LOGGER.debug("Step [Fetch PI Objectives (recursive)]: {}ms ({} PI objectives in map after fetch)", System.currentTimeMillis() - stepStartTime, piObjectivesById.size());
                            }
                        }
                    }

                    // Apply the request's filters to the fetched trees
                    stepStartTime = System.currentTimeMillis();
                    // Counts are taken before the call so the log can compare them with the sizes
                    // of the same list and map afterwards.
                    int groupsBeforeFilter = objectiveGroupList.size();
                    int piBeforeFilter = piObjectivesById.size();
                    applyAllFiltersOnFetchedData(requestBody, objectiveGroupList, piObjectivesById);
                    LOGGER.debug("Step [Apply All Filters on Fetched Data]: {}ms (groups {} -> {}, PI {} -> {})",
                            System.currentTimeMillis() - stepStartTime,
                            groupsBeforeFilter, objectiveGroupList.size(),
                            piBeforeFilter, piObjectivesById.size());

                    // Debug log of the group hierarchy after filtering
                    for (BaseItem grp : objectiveGroupList) {
                        LOGGER.debug("[FILTER-DEBUG] afterFilter group key={} childCount={}", grp.getKey(),
                                grp.getBaseItemList() != null ? grp.getBaseItemList().size() : 0);
                        if (grp.getBaseItemList() != null) {
                            for (BaseItem obj : grp.getBaseItemList()) {
                                LOGGER.debug("[FILTER-DEBUG]   obj key={} type={} childCount={}",
                                        obj.getKey(), obj.getType(),
                                        obj.getBaseItemList() != null ? obj.getBaseItemList().size() : 0);
                                if (obj.getBaseItemList() != null) {
                                    for (BaseItem child : obj.getBaseItemList()) {
                                        LOGGER.debug("[FILTER-DEBUG]     child key={} type={} childCount={}",
                                                child.getKey(), child.getType(),
                                                child.getBaseItemList() != null ? child.getBaseItemList().size() : 0);
                                        if (child.getBaseItemList() != null) {
                                            for (BaseItem grandchild : child.getBaseItemList()) {
                                                LOGGER.debug("[FILTER-DEBUG]       grandchild key={} type={}",
                                                        grandchild.getKey(), grandchild.getType());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Load linked items for objectives nested under the groups' children
                    // that have no linked items yet.
                    stepStartTime = System.currentTimeMillis();
                    List<BaseItemLink> nestedObjLinks = new ArrayList<>();
                    List<BaseItem> nestedObjectives = new ArrayList<>();
                    for (BaseItem grp : objectiveGroupList) {
                        if (grp.getBaseItemList() != null) {
                            for (BaseItem obj : grp.getBaseItemList()) {
                                if (obj.getBaseItemList() != null) {
                                    for (BaseItem child : obj.getBaseItemList()) {
                                        // Only the third level (group, objective, child) is
                                        // scanned. The type check is a substring match, so any
                                        // type containing "Objective" qualifies. A child whose
                                        // linked items are an empty list counts as already
                                        // hydrated and is skipped.
                                        if (child.getType() != null && child.getType().contains("Objective")
                                                && child.getLinkedItems() == null && PropertyValidator.isValid(child.getBaseItemLinks())) {
                                            nestedObjectives.add(child);
                                            nestedObjLinks.addAll(child.getBaseItemLinks());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    LOGGER.debug("Step [Collect Nested Objectives for Hydration]: {}ms ({} nested objectives, {} baseItemLinks)", System.currentTimeMillis() - stepStartTime, nestedObjectives.size(), nestedObjLinks.size());
                    if (!nestedObjectives.isEmpty() && !nestedObjLinks.isEmpty()) {
                        stepStartTime = System.currentTimeMillis();
                        // A single fetch covers the links of all nested objectives, instead of one
                        // query per objective.
                        HashMap<String, Object> nestedItemsMap = fetchLinkedItems(null, nestedObjLinks);
                        Map<String, Item> nestedLinkedItemsById = new HashMap<>();
                        Map<String, Item> nestedLinkedItemsByKey = new HashMap<>();
                        List<Item> nestedItems = (List<Item>) nestedItemsMap.get("linkedItems");
                        if (PropertyValidator.isValid(nestedItems)) {
                            for (Item item : nestedItems) {
                                nestedLinkedItemsById.put(item.getId(), item);
                                // The key index prefers the Jira key and falls back to the TFS id.
                                // An item with neither is reachable by id only. A later item with
                                // the same key replaces the earlier one.
                                if (PropertyValidator.isValid(item.getJiraKey())) {
                                    nestedLinkedItemsByKey.put(item.getJiraKey(), item);
                                } else if (PropertyValidator.isValid(item.getTfsId())) {
                                    nestedLinkedItemsByKey.put(item.getTfsId(), item);
                                }
                            }
                        }
                        LOGGER.debug("Step [Fetch Linked Items for Nested Objectives]: {}ms ({} items by id, {} items by key)", System.currentTimeMillis() - stepStartTime, nestedLinkedItemsById.size(), nestedLinkedItemsByKey.size());

                        stepStartTime = System.currentTimeMillis();
                        // One map is shared by every call in the loop below.
                        HashMap<String, Object> nestedObjLinkedItemsMap = new HashMap<>();
                        for (BaseItem nestedObj : nestedObjectives) {
                            setLinkedItemsMapForOkr(nestedObj, nestedLinkedItemsById, nestedLinkedItemsByKey, nestedObjLinkedItemsMap);
                        }
                        LOGGER.debug("Step [Set Linked Items Map for Nested OKRs]: {}ms ({} nested objectives hydrated)", System.currentTimeMillis() - stepStartTime, nestedObjectives.size());
                    }

                    stepStartTime = System.currentTimeMillis();
                    completionById = calculateOkrAndGroupCompletion(objectiveGroupList, sessionId, piObjectivesById);
                    LOGGER.debug("Step [Calculate OKR and Group Completion]: {}ms ({} entries in completionById)", System.currentTimeMillis() - stepStartTime, completionById != null ? completionById.size() : 0);
                }

                // Requested groups without a computed completion (e.g. filtered out) get 0.0
                stepStartTime = System.currentTimeMillis();
                int seededZeroCount = 0;
                if (PropertyValidator.isValid(groupIds)) {
                    for (String gId : groupIds) {
                        // Ids already present keep their computed value. Blank ids are skipped,
                        // and duplicate ids are seeded once.
                        if (PropertyValidator.isValid(gId) && !completionById.containsKey(gId)) {
                            completionById.put(gId, 0.0d);
                            seededZeroCount++;
                        }
                    }
                }
                LOGGER.debug("Step [Seed Zero for Filtered-Out Groups]: {}ms ({} groups seeded with 0.0)", System.currentTimeMillis() - stepStartTime, seededZeroCount);
                stepStartTime = System.currentTimeMillis();
                // The repository result may be null. The filter options are still built, from an
                // empty list, so the response always carries the hierarchy keys.
                List<BaseItem> groupsForHierarchyFilterOptions = objectiveGroupList != null ? objectiveGroupList : new ArrayList<>();
                enrichProgressResponseWithHierarchyFilterOptions(response, requestBody, groupsForHierarchyFilterOptions, piObjectivesById);
                LOGGER.debug("Step [Enrich Progress Response with Hierarchy Filter Options]: {}ms", System.currentTimeMillis() - stepStartTime);
                response.put("completionById", completionById);
                long totalTime = System.currentTimeMillis() - methodStartTime;
                LOGGER.debug("Completed calculateCompletionForSelectGroups for sessionId={}: {}ms total ({} groups requested, {} completionById entries, {} PI objectives)",
                        sessionId, totalTime, groupIds != null ? groupIds.size() : 0, completionById != null ? completionById.size() : 0, piObjectivesById.size());
                return response;
            } catch (Exception e) {
                LOGGER.error("calculateCompletionForSelectGroups failed after {}ms: {}", (System.currentTimeMillis() - methodStartTime), StringUtils.getTraceString(e));
                // Rethrown as is, so callers see the original exception type. The finally block
                // still clears the per-call flag.
                throw e;
            } finally {
                // The service is a singleton on pooled threads, so the flag must be cleared here.
                // Otherwise the next request served by this thread would inherit it. This runs on
                // success and on failure alike.
                leafLinkedItemsMode.remove();
            }
    }

}
