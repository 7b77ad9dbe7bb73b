package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveServiceDAO;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ObjectiveServiceDAO objectiveServiceDAO;

    
    /**
     * Returns the ids of objectives that pass the active filters, plus ids of ancestors credited
     * through matching descendants. Leveled filters only take effect at level 1; every other level
     * reads the flat request keys.
     */
    private Set<String> getObjectiveCriteriaMatchedIds(HashMap<String, Object> request, List<BaseItem> objectives, int level, boolean fetchChildren, boolean leveledTargetsDirectChildren) throws Exception {
        FilterContext ctx = new FilterContext();
        // ctxNested starts as the same object as ctx, so outside leveled mode descendants are
        // tested against exactly the filters applied to the listed objectives.
        FilterContext ctxNested = ctx;
        boolean isLeveled = requestUsesLeveledObjectiveFilters(request);
        boolean skipLegacyNestedPropagation = false;
        FilterContext ctxL1 = null;
        FilterContext ctxL2 = null;
        if (isLeveled && level == 1) {
            ctxL1 = buildLeveledFilterContext(request, "L1-", true);
            ctxL2 = buildLeveledFilterContext(request, "L2-", false);
            resolveStatusFilterTitlesFromIds(ctxL1);
            resolveStatusFilterTitlesFromIds(ctxL2);
            boolean isExpandRequest = request != null && PropertyValidator.isValid(request.get("objectiveId"));
            // Expanding a single objective (objectiveId present) or targeting direct children
            // applies the L2 filters; when L2 defines none, an empty context replaces it rather
            // than falling back to L1.
            if (leveledTargetsDirectChildren || isExpandRequest) {
                ctx = ctxL2.hasAnyFilter() ? ctxL2 : new FilterContext();
            } else {
                ctx = ctxL1;
            }
            // In leveled mode descendants are tested against a fresh empty context rather than the
            // L1 or L2 filters.
            ctxNested = new FilterContext();
            // This disables the three fixed-depth lookups below; in leveled mode only the search
            // walk further down may run.
            skipLegacyNestedPropagation = true;
        } else {
            ctx.responsibles = normalizeIdListForFilters(request.get("responsibles"));
            ctx.statuses = normalizeIdListForFilters(request.get("statuses"));
            resolveStatusFilterTitlesFromIds(ctx);
            ctx.collections = normalizeIdListForFilters(request.get("collections"));
            ctx.teams = normalizeIdListForFilters(request.get("teams"));
            ctx.themes = normalizeIdListForFilters(request.get("themes"));
            ctx.responsibleFieldId = (String) request.get("responsibleFieldId");
            ctx.krResponsibleFieldId = (String) request.get("krResponsibleFieldId");
            ctx.objTeamsFieldId = request.get("objTeamsFieldId") != null ? request.get("objTeamsFieldId").toString() : null;
            ctx.krTeamsFieldId = request.get("KRTeamsFieldId") != null ? request.get("KRTeamsFieldId").toString() : null;
            ctx.searchQuery = request.containsKey("searchQuery") ? ((String) request.get("searchQuery")).toLowerCase() : null;
            applyCurrentThemeOnlyFromRequest(request, ctx);
            ctx.customFieldFilters = (request.get("customFieldFilters") instanceof Map) ? (Map) request.get("customFieldFilters") : null;
        }
        LOGGER.debug("getObjectiveCriteriaMatchedIds:start level={}, fetchChildren={}, leveled={}, leveledTargetsDirectChildren={}, objectiveCount={}, ctxUsed={}, ctxNested={}",
                level, fetchChildren, isLeveled, leveledTargetsDirectChildren, objectives != null ? objectives.size() : 0, describeFilterContext(ctx), describeFilterContext(ctxNested));
        if (isLeveled && level == 1) {
            LOGGER.debug("getObjectiveCriteriaMatchedIds:leveledCtx level=1, ctxL1={}, ctxL2={}, activeCtx={}",
                    describeFilterContext(ctxL1), describeFilterContext(ctxL2), describeFilterContext(ctx));
        }
        Set<String> matchedIds = new HashSet<>();
        Set<String> subObjectiveIds = new HashSet<>();
        Map<String, BaseItem> parentGroupMap = new HashMap<>();
        Set<String> nestedChildIds = new HashSet<>();
        Map<String, BaseItem> parentObjectiveMap = new HashMap<>();
        for (BaseItem item : objectives) {
            boolean itemMatched = passesFilter(item, ctx);
            LOGGER.debug("getObjectiveCriteriaMatchedIds:item level={}, id={}, key={}, type={}, matchedByActiveCtx={}",
                    level, item != null ? item.getId() : null, item != null ? item.getKey() : null, item != null ? item.getType() : null, itemMatched);
            if (itemMatched) {
                matchedIds.add(item.getId());
            }
            // Only at level 1 with fetchChildren are CHILD_OBJECTIVE and PARENT_OKR links
            // gathered. The map keeps one parent per child id, so a child linked from two
            // objectives is credited to whichever was put last.
            if (fetchChildren && level == 1 && PropertyValidator.isValid(item.getBaseItemLinks())) {
                for (BaseItemLink link : item.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link) && (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()) || EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))) {
                        nestedChildIds.add(link.getBaseItemId());
                        parentObjectiveMap.put(link.getBaseItemId(), item);
                    }
                }
            }
            // At level 0 the listed items are groups; their CHILD_GROUP_OBJECTIVE links name the
            // sub-objectives checked below.
            if (level == 0 && PropertyValidator.isValid(item.getBaseItemLinks())) {
                for (BaseItemLink link : item.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
                        subObjectiveIds.add(link.getBaseItemId());
                        parentGroupMap.put(link.getBaseItemId(), item);
                    }
                }
            }
        }
        // All sub-objectives are fetched in one query. Their child links feed nestedChildIds, and
        // a matching sub-objective marks its group, not itself.
        if (!skipLegacyNestedPropagation && !subObjectiveIds.isEmpty()) {
            List<BaseItem> subObjs = baseItemRepository.findByIdIn(new ArrayList<>(subObjectiveIds));
            for (BaseItem sub : subObjs) {
                if (PropertyValidator.isValid(sub.getBaseItemLinks())) {
                    for (BaseItemLink link : sub.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link) && (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()) || EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) || EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()))) {
                            nestedChildIds.add(link.getBaseItemId());
                            parentObjectiveMap.put(link.getBaseItemId(), sub);
                        }
                    }
                }
                if (passesFilter(sub, ctxNested)) {
                    BaseItem parent = parentGroupMap.get(sub.getId());
                    if (parent != null)
                        matchedIds.add(parent.getId());
                }
            }
        }
        Set<String> thirdLevelChildrenIds = new HashSet<>();
        if (!skipLegacyNestedPropagation && !nestedChildIds.isEmpty()) {
            List<BaseItem> nestedChildren = baseItemRepository.findByIdIn(new ArrayList<>(nestedChildIds));
            for (BaseItem nested : nestedChildren) {
                // Third-level links are gathered only at level 0, or at level 1 with
                // fetchChildren, which matches how nestedChildIds was filled.
                if ((level == 0 || (level == 1 && fetchChildren)) && PropertyValidator.isValid(nested.getBaseItemLinks())) {
                    for (BaseItemLink link : nested.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link) && (EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) || EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()))) {
                            thirdLevelChildrenIds.add(link.getBaseItemId());
                            parentObjectiveMap.put(link.getBaseItemId(), nested);
                        }
                    }
                }
                // A matching nested child credits its parent and, when that parent is a
                // sub-objective, the parent's group as well.
                if (passesFilter(nested, ctxNested)) {
                    BaseItem parent = parentObjectiveMap.get(nested.getId());
                    if (parent != null) {
                        matchedIds.add(parent.getId());
                        BaseItem parentGroup = parentGroupMap.get(parent.getId());
                        if (PropertyValidator.isValid(parentGroup)) {
                            matchedIds.add(parentGroup.getId());
                        }
                    }
                }
            }
        }
        // Last fixed level: a match credits up to three ancestors (parent, grandparent, group).
        // Anything deeper is not looked up on this path.
        if (!skipLegacyNestedPropagation && !thirdLevelChildrenIds.isEmpty()) {
            List<BaseItem> nestedChildren = baseItemRepository.findByIdIn(new ArrayList<>(thirdLevelChildrenIds));
            for (BaseItem nested : nestedChildren) {
                if (passesFilter(nested, ctxNested)) {
                    BaseItem nestedParent = parentObjectiveMap.get(nested.getId());
                    if (nestedParent != null) {
                        matchedIds.add(nestedParent.getId());
                        BaseItem parent = parentObjectiveMap.get(nestedParent.getId());
                        if (PropertyValidator.isValid(parent)) {
                            matchedIds.add(parent.getId());
                            BaseItem parentGroup = parentGroupMap.get(parent.getId());
                            if (PropertyValidator.isValid(parentGroup)) {
                                matchedIds.add(parentGroup.getId());
                            }
                        }
                    }
                }
            }
        }
        // Leveled search: walk descendants breadth-first (bounded depth) and bubble matches up to their ancestors
        if (skipLegacyNestedPropagation && ctx.hasSearchQuery() && !nestedChildIds.isEmpty()) {
            Set<String> currentSearchIds = new HashSet<>(nestedChildIds);
            int searchDepth = 0;
            // No visited set is kept, so links that form a cycle would be fetched again and again;
            // this cap limits the walk to at most 10 repository queries however the links loop.
            int maxSearchDepth = 10;
            while (!currentSearchIds.isEmpty() && searchDepth < maxSearchDepth) {
                searchDepth++;
                List<BaseItem> children = baseItemRepository.findByIdIn(new ArrayList<>(currentSearchIds));
                Set<String> nextIds = new HashSet<>();
                for (BaseItem child : children) {
                    if (PropertyValidator.isValid(child.getBaseItemLinks())) {
                        for (BaseItemLink link : child.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link) && (EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) || EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()))) {
                                nextIds.add(link.getBaseItemId());
                                // Later puts overwrite earlier entries, so each id keeps the
                                // parent that linked it most recently.
                                parentObjectiveMap.put(link.getBaseItemId(), child);
                            }
                        }
                    }
                    if (passesFilter(child, ctxNested))
                        bubbleUpMatchedIds(child.getId(), parentObjectiveMap, parentGroupMap, matchedIds);
                }
                // Only ids discovered in this round are queried next; ids already visited can
                // reappear if links loop back.
                currentSearchIds = nextIds;
            }
        }
        LOGGER.debug("getObjectiveCriteriaMatchedIds:done level={}, matchedCount={}, matchedSampleIds={}",
                level, matchedIds.size(), sampleIdSet(matchedIds, 50));
        return matchedIds;
    }

    private String describeFilterContext(FilterContext ctx) {
        if (ctx == null) {
            return "null";
        }
        return "{" +
                "responsibles=" + (ctx.responsibles != null ? ctx.responsibles.size() : 0) +
                ", statuses=" + (ctx.statuses != null ? ctx.statuses.size() : 0) +
                ", collections=" + (ctx.collections != null ? ctx.collections.size() : 0) +
                ", themes=" + (ctx.themes != null ? ctx.themes.size() : 0) +
                ", teams=" + (ctx.teams != null ? ctx.teams.size() : 0) +
                ", search=" + (ctx.searchQuery != null ? "Y" : "N") +
                ", customFields=" + (ctx.customFieldFilters != null ? ctx.customFieldFilters.size() : 0) +
                ", hasAny=" + ctx.hasAnyFilter() +
                "}";
    }

    private String sampleIdSet(Set<String> ids, int limit) {
        if (!PropertyValidator.isValid(ids)) {
            return "[]";
        }
        // Math.max keeps at least one id even for a zero or negative limit. Which ids appear is
        // arbitrary, because HashSet has no order.
        List<String> sample = ids.stream().limit(Math.max(1, limit)).collect(Collectors.toList());
        return sample.toString();
    }

    /**
     * Sets includeInFilter on the objectives passed in and returns those flagged. The flag is only
     * ever set to true, so items already flagged on entry stay in the result even if they fail the
     * filters.
     */
    private List<BaseItem> filterObjectivesUsingObjectiveFilters(HashMap<String, Object> request, List<BaseItem> objectives, int level) throws Exception {
        FilterContext ctx = new FilterContext();
        ctx.responsibles = normalizeIdListForFilters(request.get("responsibles"));
        ctx.statuses = normalizeIdListForFilters(request.get("statuses"));
        resolveStatusFilterTitlesFromIds(ctx);
        ctx.collections = normalizeIdListForFilters(request.get("collections"));
        ctx.teams = normalizeIdListForFilters(request.get("teams"));
        ctx.themes = normalizeIdListForFilters(request.get("themes"));
        ctx.responsibleFieldId = (String) request.get("responsibleFieldId");
        ctx.krResponsibleFieldId = (String) request.get("krResponsibleFieldId");
        ctx.objTeamsFieldId = request.get("objTeamsFieldId") != null ? request.get("objTeamsFieldId").toString() : null;
        ctx.krTeamsFieldId = request.get("KRTeamsFieldId") != null ? request.get("KRTeamsFieldId").toString() : null;
        ctx.searchQuery = request.containsKey("searchQuery") ? ((String) request.get("searchQuery")).toLowerCase() : null;
        applyCurrentThemeOnlyFromRequest(request, ctx);
        ctx.customFieldFilters = (request.get("customFieldFilters") instanceof Map) ? (Map) request.get("customFieldFilters") : null;
        Map<String, BaseItem> parentGroupMap = new HashMap<>();
        Set<String> subObjectiveIds = new HashSet<>();
        for (BaseItem objective : objectives) {
            boolean isMatched = passesFilter(objective, ctx);
            if (isMatched)
                objective.setIncludeInFilter(true);
            if (level == 0 && PropertyValidator.isValid(objective.getBaseItemLinks())) {
                for (BaseItemLink link : objective.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link) && EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())) {
                        subObjectiveIds.add(link.getBaseItemId());
                        parentGroupMap.put(link.getBaseItemId(), objective);
                    }
                }
            }
        }
        // Only reached at level 0, when groups carried CHILD_GROUP_OBJECTIVE links; a matching
        // sub-objective pulls its group into the result.
        if (!subObjectiveIds.isEmpty()) {
            applyObjectiveFilterOnObjectives(new ArrayList<>(subObjectiveIds), parentGroupMap, ctx);
        }
        return objectives.stream().filter(BaseItem::isIncludeInFilter).collect(Collectors.toList());
    }

    /**
     * Sub-objectives with no entry in parentGroupMap are skipped; the sub-objective itself is
     * never flagged, only its group.
     */
    private void applyObjectiveFilterOnObjectives(ArrayList<String> subObjectiveIds, Map<String, BaseItem> parentGroupMap, FilterContext ctx) throws Exception {
        List<BaseItem> objectives = baseItemRepository.findByIdIn(subObjectiveIds);
        for (BaseItem obj : objectives) {
            BaseItem parent = parentGroupMap.get(obj.getId());
            if (PropertyValidator.isValid(parent) && passesFilter(obj, ctx)) {
                parent.setIncludeInFilter(true);
            }
        }
    }

    /**
     * Keeps objective groups whose first link with a team id names team "0" or one of the board's
     * teams; groups with no such link are dropped.
     */
    @Override
    public HashMap<String, Object> loadObjectivesListBySessionId(String sessionId, String requestId, String sessionBoardId) {
        try {
            HashMap<String, Object> responseData = new HashMap<>();
            List<BaseItem> filteredObjectiveGroupList = new ArrayList<>();
            List<String> teamsMap = new ArrayList<>();
            LOGGER.debug("Fetching Objective Groups for session Id -> " + sessionId);
            List<BaseItem> objectiveGroupList = fetchObjectives(false, sessionId, true, null, requestId, false, null, null);

            Query query = new Query();
            // new ObjectId throws on a string that is not a 24-character hex id; that failure ends
            // up as the KendisException below.
            query.addCriteria(Criteria.where("_id").is(new ObjectId(sessionBoardId)));
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            // With no board or no teams, teamsMap stays empty and only team "0" groups survive.
            if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getTeams()) && sessionBoard.getTeams().size() > 0) {
                for (Team team : sessionBoard.getTeams()) {
                    teamsMap.add(team.getId());
                }
            }
            if (objectiveGroupList.size() > 0) {
                for (BaseItem objGroup : objectiveGroupList) {
                    BaseItemLink teamIdLink = null;
                    // Only the first link carrying a team id decides; team ids on later links are
                    // ignored.
                    for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                            teamIdLink = link;
                            break;
                        }
                    }
                    // Team "0" is accepted without consulting the board's teams.
                    if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamIdLink.getTeamId().equals("0")) {
                       filteredObjectiveGroupList.add(objGroup);
                    } else if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamsMap.contains(teamIdLink.getTeamId())) {
                       filteredObjectiveGroupList.add(objGroup);
                    }
                }
            }
            LOGGER.debug("Preparing Response Data");
            responseData.put("objectiveGroups", filteredObjectiveGroupList);
            return responseData;
        } catch (Exception e) {
            // The full trace is logged here because the rethrown exception keeps only the message.
            LOGGER.error(StringUtils.getTraceString(e));
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

    @Override
    public Map<String, Map<String, Object>> fetchNewObjectiveDataForBoards(List<String> activeSessionBoardIds, List<String> sessionIds, String tenant) {
        try {
            Map<String, Map<String, Object>> responseData = new HashMap<>();
            Map<String, Set<String>> teamsMapAgainstSessions = new HashMap<>();
            Map<String, List<BaseItem>> objGrpAgainstSessionId = fetchObjectivesForBoards(sessionIds, true, tenant, false);
            Map<String, SessionBoard> sessionBoardMapBySessionId = objectiveServiceDAO.findSessionBoardsMapByIdIn(activeSessionBoardIds, tenant);
            for (String key : objGrpAgainstSessionId.keySet()) {
                // The board map is keyed by session id, not board id, so it lines up with the keys
                // of objGrpAgainstSessionId.
                SessionBoard sessionBoard = sessionBoardMapBySessionId.get(key);
                teamsMapAgainstSessions.put(key, new HashSet<>());
                if (PropertyValidator.isValid(sessionBoard.getTeams())) {
                    for (Team team : sessionBoard.getTeams()) {
                        teamsMapAgainstSessions.get(key).add(team.getId());
                    }
                }
            }
            for (String sessionId : sessionIds) {
                List<BaseItem> objectiveGroupList = objGrpAgainstSessionId.get(sessionId);
                List<BaseItem> filteredObjectiveGroupList = new LinkedList<>();
                Map<String, Object> responseDataForSession = new HashMap<>();
                if (PropertyValidator.isValid(objectiveGroupList)) {
                    Set<String> teamsMap = teamsMapAgainstSessions.get(sessionId);
                    for (BaseItem objGroup : objectiveGroupList) {
                        BaseItemLink teamIdLink = null;
                        for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                                teamIdLink = link;
                                break;
                            }
                        }
                        if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamIdLink.getTeamId().equals("0")) {
                           filteredObjectiveGroupList.add(objGroup);
                        } else if (PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && teamsMap.contains(teamIdLink.getTeamId())) {
                           filteredObjectiveGroupList.add(objGroup);
                        }
                    }
                }
                responseDataForSession.put("objectiveGroups", filteredObjectiveGroupList);
                responseData.put(sessionId, responseDataForSession);
            }
            return responseData;
        } catch (KendisException e) {
            throw e;
        } catch (Exception e) {
            throw new KendisException("Internal Server Error------" + e.getMessage());
        }
    }

}
