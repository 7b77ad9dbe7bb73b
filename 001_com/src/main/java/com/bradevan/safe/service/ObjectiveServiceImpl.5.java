package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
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

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    /*
     * Method Name: List<BaseItem> filterListOfObjecttivesAccordingToTimePeriods
     * Method Parameters: HashMap requestBody,List of BaseItem objectives,int
     * listType (0: child group objectives, 1: child objectives, 2: parent OKRs)
     * Method Description: Filters input objectives according to provided filter
     * parameters in body
     */
    private List<BaseItem> filterListOfObjecttivesAccordingToTimePeriods(HashMap<String, Object> requestBody,
            List<BaseItem> objectives, int listType) {
        if (requestBody.containsKey("timeperiods")) {
            Map<String, Object> timeperiods = (Map<String, Object>) requestBody.get("timeperiods");
            if (PropertyValidator.isValid(timeperiods) && !timeperiods.isEmpty()) {
                Set<String> years = timeperiods.keySet();
                HashMap<String, String> dupCheckMap = new HashMap<>();
                ArrayList<String> uniqueTags = new ArrayList<>();
                ArrayList<Integer> uniqueYears = new ArrayList<>();
                // Years and tags are collected into two independent lists, so any listed year
                // pairs with any listed tag. For {"2023":["Q1"],"2024":["Q2"]}, an item with year
                // 2024 and tag "Q1" still matches. Each key must parse as an int, or
                // NumberFormatException is thrown.
                for (String year : years) {
                    uniqueYears.add(Integer.parseInt(year));
                    List<String> tags = (List<String>) timeperiods.get(year);
                    for (String tag : tags) {
                        if (!dupCheckMap.containsKey(tag)) {
                            dupCheckMap.put(tag, tag);
                            uniqueTags.add(tag);
                        }
                    }
                }
                HashMap<String, BaseItem> parentGroupMap = new HashMap<>(); // To store parent objective against each
                                                                            // linked objective id
                if (PropertyValidator.isValid(uniqueYears) && PropertyValidator.isValid(uniqueTags)) {
                    String objectiveTimePeriodFieldId = (String) requestBody.get("timePeriodFieldId");
                    String krTimePeriodFieldId = (String) requestBody.get("timePeriodKRFieldId");
                    Boolean byObjectives = (Boolean) requestBody.get("byObjectives");
                    Boolean byKrs = (Boolean) requestBody.get("byKrs");
                    ArrayList<String> subObjectiveIds = new ArrayList<>();
                    for (BaseItem objective : objectives) {
                        // byObjectives is unboxed here for every item, so a request without it
                        // throws. byKrs is unboxed only for items of type "KR". When byObjectives
                        // is false, committed objectives fall to the KR branch and are never
                        // flagged.
                        if (byObjectives && objective.getType().equals("Objective-Committed")) {
                            if (byObjectives && PropertyValidator.isValid(objective.getFields())
                                    && objective.getFields().containsKey(objectiveTimePeriodFieldId)) {
                                Map<String, Object> valueMap = (Map<String, Object>) objective.getFields()
                                        .get(objectiveTimePeriodFieldId);
                                // uniqueYears holds Integer values, so the stored year must also
                                // be an Integer for contains to match. A Long with the same value
                                // never matches.
                                Integer selectedYear = (Integer) valueMap.get("selectedYear");
                                String tag = (String) valueMap.get("title");
                                if (uniqueYears.contains(selectedYear) && uniqueTags.contains(tag)) {
                                    objective.setIncludeInFilter(true);
                                }
                            }
                        } else if (objective.getType().equals("KR") && byKrs
                                && PropertyValidator.isValid(objective.getFields())
                                && objective.getFields().containsKey(krTimePeriodFieldId)) {
                            Map<String, Object> valueMap = (Map<String, Object>) objective.getFields()
                                    .get(krTimePeriodFieldId);
                            Integer selectedYear = (Integer) valueMap.get("selectedYear");
                            String tag = (String) valueMap.get("title");
                            if (uniqueYears.contains(selectedYear) && uniqueTags.contains(tag)) {
                                objective.setIncludeInFilter(true);
                            }
                        }
                        // Child links are collected whether or not the item itself matched. If two
                        // parents link the same child id, only the last parent stays in
                        // parentGroupMap.
                        if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                            for (BaseItemLink itemLink : objective.getBaseItemLinks()) {
                                if (PropertyValidator.isValid(itemLink)
                                        && PropertyValidator.isValid(itemLink.getLinkType())) {
                                    if (listType == 0
                                            && itemLink.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode())) {
                                        subObjectiveIds.add(itemLink.getBaseItemId());
                                        parentGroupMap.put(itemLink.getBaseItemId(), objective);
                                    } else if (listType == 1
                                            && itemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode())) {
                                        subObjectiveIds.add(itemLink.getBaseItemId());
                                        parentGroupMap.put(itemLink.getBaseItemId(), objective);
                                    } else if (listType == 2
                                            && itemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
                                        subObjectiveIds.add(itemLink.getBaseItemId());
                                        parentGroupMap.put(itemLink.getBaseItemId(), objective);
                                    }
                                }
                            }
                        }
                    }
                    // This runs before the includeInFilter filter below, so any flags it sets on
                    // items of this list take effect in the result.
                    if (PropertyValidator.isValid(subObjectiveIds)) {
                        applyTimePeriodFilterOnObjectives(subObjectiveIds, uniqueYears, uniqueTags, parentGroupMap,
                                objectiveTimePeriodFieldId, krTimePeriodFieldId, byObjectives, byKrs);
                    }
                    // includeInFilter lives on the entities themselves, and this method only ever
                    // sets it to true. A flag already true on entry is kept.
                    objectives = objectives.stream().filter(bItem -> bItem.isIncludeInFilter())
                            .collect(Collectors.toList());
                }
            }
        }
        // Without a non-empty "timeperiods" map, the input list is returned unfiltered and the
        // flags are not consulted.
        return objectives;
    }

    /*
     * Method Name: List<BaseItem> filterObjectivesByFieldId
     * Method Parameters: List of objectives, Field Id, Field Value, Field
     * identifier
     * Method Description: Filters input objectives according to provided parameters
     * which can be status, responsible, collection etc.
     */
    private List<BaseItem> filterObjectivesByFieldId(List<BaseItem> objectives, String fieldId, Object fieldValue,
            String fieldIdentifier) throws Exception {

        // An empty list means no restriction, and the result is a new list holding every input
        // item.
        if (fieldValue instanceof List && ((List<?>) fieldValue).isEmpty()) {
            return new ArrayList<>(objectives);
        }

        List<BaseItem> filteredObjectives = new ArrayList<>();

        for (BaseItem objective : objectives) {
            // Items without the field or the identifier are always dropped when a filter value is
            // given.
            if (PropertyValidator.isValid(objective.getFields()) && objective.getFields().containsKey(fieldId)) {

                @SuppressWarnings("unchecked")
                Map<String, Object> valueMap = (Map<String, Object>) objective.getFields().get(fieldId);
                if (PropertyValidator.isValid(valueMap) && valueMap.containsKey(fieldIdentifier)) {

                    Object value = valueMap.get(fieldIdentifier);

                    if (fieldValue instanceof List) {
                        List<?> fieldValueList = (List<?>) fieldValue;
                        if (fieldValueList.contains(value)) {
                            filteredObjectives.add(objective);
                        }
                    } else {
                        // Comparison uses equals, so the stored value must have the same type as
                        // fieldValue. A null non-list fieldValue throws here.
                        if (fieldValue.equals(value)) {
                            filteredObjectives.add(objective);
                        }
                    }
                }
            }
        }

        return filteredObjectives;
    }

    /*
     * Method Name: HashMap<String, Object> loadObjectivesListByObjectId
     * Method Parameters: HashMap<String, Object> requestBody
     * Method Description: Fetches Objectives and Objective Groups for Session Board
     * Objective Section
     */
    @Override
    public HashMap<String, Object> loadObjectivesListByObjectId(HashMap<String, Object> requestBody) {
        try {
            HashMap<String, Object> responseData = new HashMap<String, Object>();
            String sessionId = (String) requestBody.get("sessionId");
            Boolean isMockingMode = (Boolean) requestBody.get("isMockingMode");
            String viewId = (String) requestBody.get("viewId");
            String viewKey = (String) requestBody.get("viewKey");
            String responsibleFieldId = (String) requestBody.get("responsibleFieldId");
            Boolean includePreliminaryCounts = (Boolean) requestBody.get("includePreliminaryCounts");

            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);

            List<BaseItem> objectiveGroupList = fetchObjectives(false, sessionId, true, null, null, isMockingMode,
                    viewId, viewKey);
            // Level 0 makes both the time-period step and the criteria step use child group
            // objective links.
            objectiveGroupList = applyAllObjectiveFilters(requestBody, objectiveGroupList, 0);
            // Collect ART ids and linked session ids of groups and their objectives
            Set<String> artIds = new HashSet<>();
            Set<String> linkedSessionIds = new HashSet<>();
            for (BaseItem grp : objectiveGroupList) {
                if (PropertyValidator.isValid(grp.getBaseItemList())) {
                    for (BaseItem obj : grp.getBaseItemList()) {
                        if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                            for (BaseItemLink link : obj.getBaseItemLinks()) {
                                if (PropertyValidator.isValid(link.getLinkType())
                                        && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode())
                                        && !link.isArchive()) {
                                    artIds.add(link.getSessionId());
                                }
                                if (PropertyValidator.isValid(link.getLinkType())
                                        && link.getLinkType().equals(EnumKendis.LINKED_SESSION.getCode()) && !link.isArchive()) {
                                    linkedSessionIds.add(link.getSessionId());
                                }
                            }
                        }
                    }
                    // Only ART links are read from the group's own links. Linked sessions are
                    // collected from its child objectives only.
                    if (PropertyValidator.isValid(grp.getBaseItemLinks())) {
                        for (BaseItemLink link : grp.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link.getLinkType())
                                    && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode())
                                    && !link.isArchive()) {
                                artIds.add(link.getSessionId());
                            }
                        }
                    }
                }
            }
            // The id "-1" is removed so it is never sent to the lookups below.
            artIds.remove("-1");
            // Remove session ids of Department from ART ids
            List<WorkSpace> departments = workSpaceRepository.findByIdIn(new ArrayList<>(artIds));
            for (WorkSpace dpt : departments) {
                artIds.remove(dpt.getId());
            }
            // Fetch batches for the remaining ART ids
            if (PropertyValidator.isValid(artIds)) {
                List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(new ArrayList<>(artIds));
                responseData.put("batches", batches);
            }
            if (PropertyValidator.isValid(linkedSessionIds)) {
                List<Session> linkedSessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));
                responseData.put("sessions", linkedSessions);
                // Fetch team boards of the linked sessions
                List<SessionBoard> sessionBoards = sessionBoardRepository.findBoardsForTeamsBySessionIn(linkedSessions);
                responseData.put("sessionBoards", sessionBoards);
            }

            HashMap<String, Integer> preliminaryCounts = new HashMap<>();

            // Counts are computed only when the flag is true and at least one group survived
            // filtering. Otherwise the "preliminaryCounts" key is left out.
            if (PropertyValidator.isValid(includePreliminaryCounts) && includePreliminaryCounts
                    && PropertyValidator.isValid(objectiveGroupList)) {
                List<String> groupIds = objectiveGroupList.stream().map((grp) -> grp.getId())
                        .collect(Collectors.toList());
                preliminaryCounts = getObjectiveGroupLinkedObjectivesCount(groupIds, requestBody);
                LOGGER.debug("Preparing Response Data with preliminary counts");
                responseData.put("preliminaryCounts", preliminaryCounts);
            } else {
                LOGGER.debug("Preparing Response Data without preliminary counts");
            }

            responseData.put("objectiveGroups", objectiveGroupList);
            return responseData;
        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    private static class FilterContext {
        List<String> responsibles;
        List<String> statuses;
        List<String> collections;
        String responsibleFieldId;
        String krResponsibleFieldId;
        String searchQuery;

        /**
         * Each has*() decides whether that criterion is applied at all.
         */
        boolean hasResponsibles() {
            return PropertyValidator.isValid(responsibles);
        }

        boolean hasStatuses() {
            return PropertyValidator.isValid(statuses);
        }

        boolean hasCollections() {
            return PropertyValidator.isValid(collections);
        }

        boolean hasSearchQuery() {
            return PropertyValidator.isValid(searchQuery);
        }
    }

    public List<BaseItem> applyAllObjectiveFilters(HashMap<String, Object> requestBody, List<BaseItem> objectives,
            int level) throws Exception {
        objectives = filterListOfObjecttivesAccordingToTimePeriods(requestBody, objectives, level);
        Set<String> criteriaMatched = getObjectiveCriteriaMatchedIds(requestBody, objectives, level);
        Set<String> timeMatched = objectives.stream().map(BaseEntity::getId).collect(Collectors.toSet());
        Set<String> finalMatched = intersectNonNull(timeMatched, criteriaMatched);
        // Flags are assigned in both directions here, so any includeInFilter set to true by the
        // time-period step is reset unless the id is also in the final set. A plain "set true"
        // would let time-only matches through.
        for (BaseItem item : objectives) {
            item.setIncludeInFilter(finalMatched.contains(item.getId()));
        }
        return objectives.stream().filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
    }

    @SafeVarargs
    private final Set<String> intersectNonNull(Set<String>... sets) {
        // retainAll changes the first non-null set in place, and that same set is returned.
        // Callers must pass sets they own. Example: {a,b,c} and {b,c,d} give {b,c}. With no
        // non-null sets the result is an immutable empty set.
        return Arrays.stream(sets).filter(Objects::nonNull).reduce((a, b) -> {
            a.retainAll(b);
            return a;
        }).orElse(Collections.emptySet());
    }

    private boolean passesFilter(BaseItem objective, FilterContext ctx) throws Exception {
        boolean matchResponsible = true;
        boolean matchStatus = true;
        boolean matchCollections = true;
        boolean matchSearch = true;

        if (ctx.hasResponsibles()) {
            String responsibleId = null;
            // When responsibles are given, getFields() must be non-null. Only
            // "Objective-Committed" and "KR" items can match; every other type fails the
            // responsible criterion.
            if (objective.getType().equals("Objective-Committed")
                    && objective.getFields().containsKey(ctx.responsibleFieldId)) {
                responsibleId = (String) ((Map<String, Object>) objective.getFields().get(ctx.responsibleFieldId))
                        .get("id");
            } else if (objective.getType().equals("KR")
                    && objective.getFields().containsKey(ctx.krResponsibleFieldId)) {
                responsibleId = (String) ((Map<String, Object>) objective.getFields().get(ctx.krResponsibleFieldId))
                        .get("id");
            }
            matchResponsible = responsibleId != null && ctx.responsibles.contains(responsibleId);
        }

        if (ctx.hasStatuses()) {
            matchStatus = PropertyValidator.isValid(objective.getStatus())
                    && ctx.statuses.contains(objective.getStatus().getId());
        }

        if (ctx.hasCollections() && PropertyValidator.isValid(objective.getBaseItemLinks())) {
            matchCollections = objective.getBaseItemLinks().stream().anyMatch(link -> EnumKendis.ART_LINK_OBJECTIVE
                    .getCode().equals(link.getLinkType())
                    && PropertyValidator.isValid(link.getSessionId())
                    && ctx.collections.contains(link.getSessionId()));
        }

        // The match is a case-insensitive substring test on title or key. Lower-casing uses the
        // default locale, and searchQuery must already be lower-cased.
        if (ctx.hasSearchQuery()) {
            String title = objective.getTitle() != null ? objective.getTitle().toLowerCase() : "";
            String key = objective.getKey() != null ? objective.getKey().toLowerCase() : "";
            matchSearch = title.contains(ctx.searchQuery) || key.contains(ctx.searchQuery);
        }

        // Criteria are combined with AND. A criterion that was not supplied never excludes an
        // item.
        return (!ctx.hasResponsibles() || matchResponsible) && (!ctx.hasStatuses() || matchStatus)
                && (!ctx.hasCollections() || matchCollections) && (!ctx.hasSearchQuery() || matchSearch);
    }

    private Set<String> getObjectiveCriteriaMatchedIds(HashMap<String, Object> request, List<BaseItem> objectives,
            int level) throws Exception {
        FilterContext ctx = new FilterContext();
        ctx.responsibles = (List<String>) request.get("responsibles");
        ctx.statuses = (List<String>) request.get("statuses");
        ctx.collections = (List<String>) request.get("collections");
        ctx.responsibleFieldId = (String) request.get("responsibleFieldId");
        ctx.krResponsibleFieldId = (String) request.get("krResponsibleFieldId");
        // The lower-casing here is what makes the case-insensitive search in passesFilter work. If
        // the "searchQuery" key is present with a null value, this throws.
        ctx.searchQuery = request.containsKey("searchQuery") ? ((String) request.get("searchQuery")).toLowerCase()
                : null;
        Set<String> matchedIds = new HashSet<>();
        Set<String> subObjectiveIds = new HashSet<>();
        Map<String, BaseItem> parentGroupMap = new HashMap<>();
        // An item's id is matched either directly or, at level 0, when any child group objective
        // linked to it passes. Example: group G links C1 and C2, and G itself fails but C2 passes,
        // so G's id is added.
        for (BaseItem item : objectives) {
            if (passesFilter(item, ctx))
                matchedIds.add(item.getId());
            if (level == 0 && PropertyValidator.isValid(item.getBaseItemLinks())) {
                for (BaseItemLink link : item.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link)
                            && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
                        subObjectiveIds.add(link.getBaseItemId());
                        parentGroupMap.put(link.getBaseItemId(), item);
                    }
                }
            }
        }
        if (!subObjectiveIds.isEmpty()) {
            // Child objectives are loaded in one query and are not limited by the time-period
            // step. When several groups link one child, only the last group seen gets credit.
            List<BaseItem> subObjs = baseItemRepository.findByIdIn(new ArrayList<>(subObjectiveIds));
            for (BaseItem sub : subObjs) {
                if (passesFilter(sub, ctx)) {
                    BaseItem parent = parentGroupMap.get(sub.getId());
                    if (parent != null)
                        matchedIds.add(parent.getId());
                }
            }
        }
        return matchedIds;
    }

    /*
     * Method Name: List<BaseItem> filterObjectivesUsingObjectiveFilters
     * Method Parameters: request, List of BaseItem objectives, int level
     * (0 also checks child group objectives)
     * Method Description: Filters input objectives according to provided parameters
     * which can be status, responsible, collection etc.
     */
    private List<BaseItem> filterObjectivesUsingObjectiveFilters(HashMap<String, Object> request,
            List<BaseItem> objectives, int level) throws Exception {

        // searchQuery is left null here, so search text plays no part in this path.
        FilterContext ctx = new FilterContext();
        ctx.responsibles = (List<String>) request.get("responsibles");
        ctx.statuses = (List<String>) request.get("statuses");
        ctx.collections = (List<String>) request.get("collections");
        ctx.responsibleFieldId = (String) request.get("responsibleFieldId");
        ctx.krResponsibleFieldId = (String) request.get("krResponsibleFieldId");
        Map<String, BaseItem> parentGroupMap = new HashMap<>();
        Set<String> subObjectiveIds = new HashSet<>();

        for (BaseItem objective : objectives) {
            boolean isMatched = passesFilter(objective, ctx);
            if (isMatched)
                objective.setIncludeInFilter(true);
            if (level == 0 && PropertyValidator.isValid(objective.getBaseItemLinks())) {
                for (BaseItemLink link : objective.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link)
                            && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
                        subObjectiveIds.add(link.getBaseItemId());
                        parentGroupMap.put(link.getBaseItemId(), objective);
                    }
                }
            }
        }

        if (!subObjectiveIds.isEmpty()) {
            applyObjectiveFilterOnObjectives(new ArrayList<>(subObjectiveIds), parentGroupMap, ctx);
        }

        // Flags are only ever set to true in this method, so an item already flagged on entry
        // stays in the result.
        return objectives.stream().filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
    }

    /*
     * Method Name: void applyObjectiveFilterOnObjectives
     * Method Parameters: ArrayList<String> subObjectiveIds,Map<String, BaseItem>
     * parentGroupMap,FilterContext ctx
     * Method Description: Filter sub-objective list by the filter context and
     * include corresponding objective group in filtered list
     */
    private void applyObjectiveFilterOnObjectives(ArrayList<String> subObjectiveIds,
            Map<String, BaseItem> parentGroupMap, FilterContext ctx) throws Exception {
        List<BaseItem> objectives = baseItemRepository.findByIdIn(subObjectiveIds);
        for (BaseItem obj : objectives) {
            BaseItem parent = parentGroupMap.get(obj.getId());
            // A child without a parent in the map cannot mark anything.
            if (PropertyValidator.isValid(parent) && passesFilter(obj, ctx)) {
                parent.setIncludeInFilter(true);
            }
        }
    }

    /*
     * Method Name: HashMap<String, Object> loadObjectivesListBySessionId
     * Method Parameters: String sessionId, String requestId, String sessionBoardId
     * Method Description: Fetches Objective Groups of the session for the teams
     * of the given Session Board
     */
    @Override
    public HashMap<String, Object> loadObjectivesListBySessionId(String sessionId, String requestId,
            String sessionBoardId) {
        try {
            HashMap<String, Object> responseData = new HashMap<String, Object>();
            List<BaseItem> filteredObjectiveGroupList = new ArrayList<BaseItem>();
            List<String> teamsMap = new ArrayList<String>();

            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);

            /* Fetch objective group list by session */
            List<BaseItem> objectiveGroupList = fetchObjectives(false, sessionId, true, null, requestId, false, null,
                    null);

            Query query = new Query();
            // A sessionBoardId that is not a valid ObjectId hex string throws here, and the catch
            // below turns that into a KendisException.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);

            // Fetch all Team for particular sessionBoard
            if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams())
                    && sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsMap.add(team.getId());
                }
            }
            // Creating Objective Group List according to session board
            if (objectiveGroupList.size() > 0) {
                for (BaseItem objGroup : objectiveGroupList) {
                    BaseItemLink teamIdLink = null;
                    // Every group must have a non-null link list, or this loop throws.
                    for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                        // Only the first link that carries a team id decides the group's
                        // visibility.
                        if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                            teamIdLink = link;
                            break;
                        }
                    }
                    // A group whose first team link has team id "0" is kept for every board, even
                    // a board with no teams. Groups without any team link are dropped.
                    if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId())
                            && teamIdLink.getTeamId().equals("0")) {
                        filteredObjectiveGroupList.add(objGroup);
                    } else if (PropertyValidator.isValid(teamIdLink)
                            && PropertyValidator.isValid(teamIdLink.getTeamId())
                            && teamsMap.contains(teamIdLink.getTeamId())) {
                        filteredObjectiveGroupList.add(objGroup);
                    }
                }
            }
            LOGGER.debug("Preparing Response Data");
            // Setting Objective Group Objects for particular board
            responseData.put("objectiveGroups", filteredObjectiveGroupList);
            return responseData;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }
}
