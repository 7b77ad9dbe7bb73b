package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
    private BaseItemLinkRepository baseItemLinkRepository;


    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public HashMap<String, Object> getPrioritizedObjectives(String sessionId, Boolean isObjListingView) {

        List<BaseItemLink> baseItemLinks;
        HashMap<String, Object> responseJson = new HashMap<>();
        List<String> linkTypeCodes = new ArrayList();
        linkTypeCodes.add(EnumKendis.LINKED_SESSION.getCode());

        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("linkType").in(linkTypeCodes));
        query.addCriteria(Criteria.where("sessionId").is(sessionId));
        baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
        List<BaseItem> objectivesList;
        List<BaseItem> groupList = new ArrayList<>();

        // isObjListingView is unboxed here, so it must not be null.
        if (isObjListingView) {
            objectivesList = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
            if (PropertyValidator.isValid(objectivesList)) {

                Map<String, BaseItem> objectiveGroupMap = new HashMap<>();
                Set<ObjectId> groupIds = new HashSet<>();
                for (BaseItem objective : objectivesList) {
                    if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                        for (BaseItemLink link : objective.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
                                    && PropertyValidator.isValid(link.getBaseItemId())) {
                                groupIds.add(new ObjectId(link.getBaseItemId()));
                            }
                        }
                    }
                }


                // Group ids were collected into a set first, so all groups load in one query. Two
                // objectives that link the same group cause that group to be loaded only once.
                groupList = loadObjectivesByBaseItemId(new ArrayList<>(groupIds));
                if (PropertyValidator.isValid(groupList)) {
                    for (BaseItem group : groupList) {
                        objectiveGroupMap.put(group.getId(), group);
                    }
                }

                // This is a second pass because the groups must be loaded before objectives can be
                // attached. An objective that links two loaded groups is nested under both. A link
                // to a group id that did not load is ignored.
                for (BaseItem objective : objectivesList) {
                    if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                        for (BaseItemLink link : objective.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(link) && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType())
                                    && PropertyValidator.isValid(link.getBaseItemId()) && PropertyValidator.isValid(objectiveGroupMap.get(link.getBaseItemId()))) {
                                setBaseItemInParent(objectiveGroupMap.get(link.getBaseItemId()), objective);
                            }
                        }
                    }
                }

            }
        } else {
            objectivesList = baseItemRepository.findBaseItemsByBaseItemLinksIn(baseItemLinks);
            for (BaseItem objective : objectivesList) {
                if (PropertyValidator.isValid(objective.getStatus())) {
                    // The status is rebuilt from only its id, title, color and category, so no
                    // other status fields reach the response.
                    Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                    objective.setStatus(status);
                }
            }
        }

        // Any link that is not archived and is neither a parent-group nor a child-OKR link is
        // treated as a key result. This includes links on group-view objectives.
        if (PropertyValidator.isValid(objectivesList)) {
            Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
            List<ObjectId> keyResultsIds = new ArrayList<>();
            for (BaseItem objective : objectivesList) {
                objective.getBaseItemLinks().forEach(link -> {
                    if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()
                            && PropertyValidator.isValid(link.getLinkType()) &&
                            !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
                        keyResultsIds.add(new ObjectId(link.getBaseItemId()));
                        // If two objectives link the same key result id, the later objective in
                        // the list wins, and the key result is attached only to that one.
                        keyResultMappedByObjective.put(link.getBaseItemId(), objective);
                    }
                });
            }

            if (PropertyValidator.isValid(keyResultsIds) && PropertyValidator.isValid(keyResultMappedByObjective)) {
                List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                if (PropertyValidator.isValid(keyResultsList)) {
                    keyResultsList.forEach(keyResult -> {
                        if (PropertyValidator.isValid(keyResult.getStatus())) {
                            Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                            keyResult.setStatus(status);
                        }
                        // This looks up by the loaded key result's id, which must match the link's
                        // base item id string used as the map key.
                        setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);

                    });
                }
            }
        }
        // The response holds only one of the two keys. In listing view with groups, objectives
        // appear only nested under their groups, so an objective with no loaded group is not
        // returned.
        if (isObjListingView && PropertyValidator.isValid(groupList) && groupList.size() > 0)
            responseJson.put("objectiveGroupList", groupList);
        else
            responseJson.put("objectives", objectivesList);
        return responseJson;

    }

    @Override
    public HashMap<String, Object> linkPIObjectivesToGlobalKR(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> responseJson = new HashMap<>();
        // Extract parameters from the request map
        List<String> globalKrIds = (List<String>) requestBody.getOrDefault("globalKrIds", new ArrayList<>());
        String linkedObjectiveId = (String) requestBody.get("linkedObjectiveId");
        List<String> removeKrIds = (List<String>) requestBody.getOrDefault("removedKrIds", new ArrayList<>());
        // Fetch the objective to be linked
        BaseItem linkedObjective = baseItemRepository.findById(linkedObjectiveId);
        // If the objective is not valid, return an empty response
        if (!PropertyValidator.isValid(linkedObjective)) {
            // An unknown objective id returns an empty map, and no key result is changed.
            return responseJson;
        }
        // Get existing base item links of the objective or create a new empty list
        List<BaseItemLink> currentObjectiveLinks = PropertyValidator.isValid(linkedObjective.getBaseItemLinks())
                ? linkedObjective.getBaseItemLinks()
                : new ArrayList<>();

        // Handle removal of specified key results from the objective and its corresponding KR links
        for (String removeKrId : removeKrIds) {
            // Removal runs before linking, and alreadyLinkedKRIds is computed afterwards. So an id
            // that is in both removedKrIds and globalKrIds is unlinked and then linked again with
            // new link records.
            Iterator<BaseItemLink> iterator = currentObjectiveLinks.iterator();
            while (iterator.hasNext()) {
                BaseItemLink link = iterator.next();
                // On the objective side, only child-OKR links to the removed id are dropped. Other
                // link types to the same id are kept.
                if (PropertyValidator.isValid(link.getBaseItemId()) && link.getBaseItemId().equals(removeKrId) &&
                        EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType())) {
                    iterator.remove(); // Safely remove the link from the list
                }
            }
            // Fetch the corresponding key result (KR) and remove the link to the objective
            BaseItem kr = baseItemRepository.findById(removeKrId);
            if (PropertyValidator.isValid(kr)) {
                List<BaseItemLink> krLinks = PropertyValidator.isValid(kr.getBaseItemLinks())
                        ? kr.getBaseItemLinks()
                        : new ArrayList<>();
                Iterator<BaseItemLink> krIterator = krLinks.iterator();
                while (krIterator.hasNext()) {
                    BaseItemLink link = krIterator.next();
                    // On the key result side, only the parent-OKR link that points back to this
                    // objective is dropped. Links to other objectives are kept.
                    if (PropertyValidator.isValid(link.getBaseItemId()) && link.getBaseItemId().equals(linkedObjectiveId) &&
                            EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType())) {
                        krIterator.remove(); // Safely remove the link from the KR
                    }
                }
                kr.setBaseItemLinks(krLinks); // Update KR with modified links
                // Each key result is saved as soon as it is processed, but the objective is saved
                // only at the end. An exception in between leaves those key results saved while
                // the objective is unchanged.
                baseItemRepository.save(kr); // Save the updated KR
            }
        }
        // Fetch the list of key results based on the provided global KR IDs
        List<BaseItem> selectedKRs = baseItemRepository.findByIdIn(globalKrIds);
        // Retrieve IDs of already linked KRs to avoid duplicate linking
        Set<String> alreadyLinkedKRIds = currentObjectiveLinks.stream()
                .filter(link -> EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()))
                .map(BaseItemLink::getBaseItemId)
                .collect(Collectors.toSet());

        // Ids in globalKrIds that findByIdIn does not return are skipped without error.
        for (BaseItem kr : selectedKRs) {
            // Check if the KR is already linked
            if (!alreadyLinkedKRIds.contains(kr.getId())) {
                // Link the KR to the objective
                BaseItemLink newLinkForKr = new BaseItemLink("-1", EnumKendis.PARENT_OKR.getCode(), linkedObjectiveId);
                // Each link is saved through its own repository first, and the instance that save
                // returns is the one embedded in the item.
                newLinkForKr = (BaseItemLink) baseItemLinkRepository.save(newLinkForKr);
                List<BaseItemLink> krLinks = PropertyValidator.isValid(kr.getBaseItemLinks())
                        ? kr.getBaseItemLinks()
                        : new ArrayList<>();
                krLinks.add(newLinkForKr);
                kr.setBaseItemLinks(krLinks);
                baseItemRepository.save(kr); // Save the updated KR
                // Link the objective to the KR
                BaseItemLink newLinkForObjective = new BaseItemLink("-1", EnumKendis.CHILD_OKR.getCode(), kr.getId());
                newLinkForObjective = (BaseItemLink) baseItemLinkRepository.save(newLinkForObjective);
                // alreadyLinkedKRIds is not updated here. It reflects the links as they stood
                // before this loop.
                currentObjectiveLinks.add(newLinkForObjective);
            }
        }

        // Update the objective with the modified links and save it
        linkedObjective.setBaseItemLinks(currentObjectiveLinks);
        baseItemRepository.save(linkedObjective); // Save the updated objective

        responseJson.put("updatedObjective", linkedObjective);
        // This contains every found key result, including those that were already linked and left
        // unchanged.
        responseJson.put("updatedKRList", selectedKRs);

        return responseJson;
    }

    // Holds parsed time period filter parameters
    private static final class TimePeriodFilterParams {
        boolean hasObjTp, hasKrTp;
        Instant objStart, objEndExclusive;
        Instant krStart, krEndExclusive;
        String objTpFieldId = "";
        String krTpFieldId = "";
        String objEndFieldId = "";
        String krEndFieldId = "";
        /**
         * Both flags default to true, so items of a kind are excluded only when a flag is
         * explicitly set to something other than true.
         */
        Boolean byObjectives = true;
        Boolean byKrs = true;

        boolean hasAny() {
            return hasObjTp || hasKrTp;
        }
    }

    private boolean hasParentGroupObjectiveLink(BaseItem item) {
        // Archived links and links without a type do not count. The type match ignores case.
        if (item == null || !PropertyValidator.isValid(item.getBaseItemLinks())) return false;
        for (BaseItemLink link : item.getBaseItemLinks()) {
            if (link == null || link.isArchive()) continue;
            String linkType = link.getLinkType();
            if (!PropertyValidator.isValid(linkType)) continue;
            if ("parent_group_objective".equalsIgnoreCase(linkType) ||
                    (EnumKendis.PARENT_GROUP_OBJECTIVE.getCode() != null && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equalsIgnoreCase(linkType)))
                return true;
        }
        return false;
    }

    private boolean itemMatchesTimePeriod(BaseItem item, TimePeriodFilterParams tp) {
        // A null item or an item without a type always passes the time filter.
        if (item == null || item.getType() == null) return true;
        String type = item.getType();
        if ("KR".equals(type)) {
            // When byKrs is not true, key results fail regardless of any time period.
            if (!Boolean.TRUE.equals(tp.byKrs)) return false;
            if (!tp.hasKrTp) return true;
            // Once a period is set, an item with no fields, or whose fields give no date range,
            // fails.
            if (item.getFields() == null) return false;
            AbstractMap.SimpleEntry<Instant, Instant> itemRange =
                    getItemDateRangeFromFields(item.getFields(), tp.krTpFieldId, tp.krEndFieldId);
            return itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
                    tp.krStart, tp.krEndExclusive);
        }
        // This is a case-sensitive substring test, so any type containing "Objective" takes this
        // branch. Types other than KR and these pass unfiltered.
        if (type.contains("Objective")) {
            if (!Boolean.TRUE.equals(tp.byObjectives)) return false;
            // An objective with an active parent-group link counts as top level and is checked
            // against the objective period.
            boolean isTopLevel = hasParentGroupObjectiveLink(item);
            if (isTopLevel) {
                if (!tp.hasObjTp) return true;
                if (item.getFields() == null) return false;
                AbstractMap.SimpleEntry<Instant, Instant> itemRange =
                        getItemDateRangeFromFields(item.getFields(), tp.objTpFieldId, tp.objEndFieldId);
                return itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
                        tp.objStart, tp.objEndExclusive);
            } else {
                // A nested objective reads its dates from the objective field ids but is compared
                // with the key result period. It passes when that period is absent or byKrs is
                // off.
                if (!tp.hasKrTp || !Boolean.TRUE.equals(tp.byKrs)) return true;
                if (item.getFields() == null) return false;
                AbstractMap.SimpleEntry<Instant, Instant> itemRange =
                        getItemDateRangeFromFields(item.getFields(), tp.objTpFieldId, tp.objEndFieldId);
                return itemRange != null && timePeriodRangesOverlap(itemRange.getKey(), itemRange.getValue(),
                        tp.krStart, tp.krEndExclusive);
            }
        }
        return true;
    }

    private Set<String> computeValidPiObjectiveIds(Map<String, BaseItem> piObjectivesById,
                                                   boolean hasTimePeriodFilter, boolean hasCriteriaFilters,
                                                   TimePeriodFilterParams tp, FilterContext ctx,
                                                   FilterContext ctxL2, boolean leveledPiCriteria) throws Exception {
        // A null or empty map yields an empty set.
        if (piObjectivesById == null || piObjectivesById.isEmpty()) return new HashSet<>();
        // The cache means each id is evaluated once, however many parents list it.
        Map<String, Boolean> keepCache = new HashMap<>();
        for (String id : piObjectivesById.keySet()) {
            computePiObjectiveKeep(id, piObjectivesById, keepCache, hasTimePeriodFilter, hasCriteriaFilters, tp, ctx, ctxL2, leveledPiCriteria);
        }
        Set<String> validPiIds = new HashSet<>();
        for (Map.Entry<String, Boolean> e : keepCache.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) validPiIds.add(e.getKey());
        }
        return validPiIds;
    }

    private boolean computePiObjectiveKeep(String id, Map<String, BaseItem> piObjectivesById,
                                           Map<String, Boolean> keepCache,
                                           boolean hasTimePeriodFilter, boolean hasCriteriaFilters,
                                           TimePeriodFilterParams tp, FilterContext ctx,
                                           FilterContext ctxL2, boolean leveledPiCriteria) throws Exception {
        // A cached result, true or false, is returned without being re-evaluated.
        if (keepCache.containsKey(id)) return keepCache.get(id);
        BaseItem item = piObjectivesById.get(id);
        // An id absent from the map is cached as not kept.
        if (item == null) {
            keepCache.put(id, false);
            return false;
        }
        // Leveled mode checks a PI objective against both contexts, while otherwise only ctx is
        // used.
        boolean criteriaPass = !hasCriteriaFilters || (leveledPiCriteria ? passesFilterLeveledPi(item, ctx, ctxL2) : passesFilter(item, ctx));
        boolean selfMatches = (!hasTimePeriodFilter || itemMatchesTimePeriod(item, tp)) && criteriaPass;
        boolean anyChildKept = false;
        if (PropertyValidator.isValid(item.getBaseItemList())) {
            for (BaseItem child : item.getBaseItemList()) {
                String childId = child != null ? child.getId() : null;
                // Children outside the map are ignored. Each child in the map is still evaluated
                // and cached even after an earlier child was kept.
                if (PropertyValidator.isValid(childId) && piObjectivesById.containsKey(childId)
                        && computePiObjectiveKeep(childId, piObjectivesById, keepCache, hasTimePeriodFilter, hasCriteriaFilters, tp, ctx, ctxL2, leveledPiCriteria)) {
                    anyChildKept = true;
                }
            }
        }
        // A parent is kept if it matches itself or has any kept descendant. For example, if A
        // fails but its child B matches, both A and B are kept.
        boolean keep = selfMatches || anyChildKept;
        keepCache.put(id, keep);
        return keep;
    }

    private boolean collectGroupTreeMatchIds(BaseItem node, boolean hasTimePeriodFilter, TimePeriodFilterParams tp,
                                             boolean hasCriteriaFilters, FilterContext ctx, Set<String> validIds) throws Exception {
        // This walks the tree post-order, visiting every child even after a match, so every
        // matching node and each of its ancestors end up in validIds.
        if (node == null) return false;
        boolean timeOk = !hasTimePeriodFilter || itemMatchesTimePeriod(node, tp);
        boolean criteriaOk = !hasCriteriaFilters || passesFilter(node, ctx);
        boolean selfMatch = timeOk && criteriaOk;
        boolean anyDescendantMatch = false;
        if (PropertyValidator.isValid(node.getBaseItemList())) {
            for (BaseItem child : node.getBaseItemList()) {
                if (collectGroupTreeMatchIds(child, hasTimePeriodFilter, tp, hasCriteriaFilters, ctx, validIds))
                    anyDescendantMatch = true;
            }
        }
        if (selfMatch || anyDescendantMatch) {
            validIds.add(node.getId());
            return true;
        }
        return false;
    }

    private void pruneGroupTreeToValidIds(BaseItem node, Set<String> validIds) {
        // The node passed in is never removed itself. Only its descendants are pruned.
        if (node == null || !PropertyValidator.isValid(node.getBaseItemList())) return;
        List<BaseItem> list = node.getBaseItemList();
        // This removes in place, so the child list must be mutable. Null children are always
        // removed.
        list.removeIf(child -> {
            boolean remove = child == null || !validIds.contains(child.getId());
            if (remove && child != null) {
                LOGGER.debug("[FILTER-DEBUG] pruneTree: REMOVING key={} type={} id={} from parent key={}",
                        child.getKey(), child.getType(), child.getId(), node.getKey());
            }
            return remove;
        });
        // Recursion runs after removal, so subtrees that were pruned are not visited.
        for (BaseItem child : list) {
            pruneGroupTreeToValidIds(child, validIds);
        }
    }

    private void collectLeveledGroupTreeMatchIds(BaseItem topLevelObjective, boolean hasTimePeriodFilter,
                                                 TimePeriodFilterParams tp,
                                                 boolean hasL1Criteria, FilterContext ctxL1,
                                                 boolean hasL2Criteria, FilterContext ctxL2,
                                                 Set<String> validIds) throws Exception {
        if (topLevelObjective == null) return;
        boolean timeOkTop = !hasTimePeriodFilter || itemMatchesTimePeriod(topLevelObjective, tp);
        boolean l1Ok = !hasL1Criteria || passesFilter(topLevelObjective, ctxL1);
        LOGGER.debug("[FILTER-DEBUG] collectLeveled: topLevel key={} type={} timeOkTop={} l1Ok={} hasTimePeriodFilter={} hasL1Criteria={}",
                topLevelObjective.getKey(), topLevelObjective.getType(), timeOkTop, l1Ok, hasTimePeriodFilter, hasL1Criteria);
        // If the top-level objective fails time or level-1 criteria, nothing under it is added.
        if (!(timeOkTop && l1Ok)) return;
        validIds.add(topLevelObjective.getId());
        if (!PropertyValidator.isValid(topLevelObjective.getBaseItemList())) return;
        for (BaseItem child : topLevelObjective.getBaseItemList()) {
            boolean timeOkChild = !hasTimePeriodFilter || itemMatchesTimePeriod(child, tp);
            // Direct children are checked against the level-2 criteria. A child that fails is not
            // added, and neither is its subtree.
            boolean l2Ok = !hasL2Criteria || passesFilter(child, ctxL2);
            LOGGER.debug("[FILTER-DEBUG] collectLeveled child: key={} type={} timeOkChild={} l2Ok={} hasL2Criteria={} -> keep={}",
                    child.getKey(), child.getType(), timeOkChild, l2Ok, hasL2Criteria, timeOkChild && l2Ok);
            if (timeOkChild && l2Ok) {
                validIds.add(child.getId());
                // Below the second level, only the time period is checked. Criteria are not
                // applied there.
                addDescendantsTimeAwareToValidIds(child, hasTimePeriodFilter, tp, validIds);
            }
        }
    }

    private void addDescendantsTimeAwareToValidIds(BaseItem node, boolean hasTimePeriodFilter,
                                                   TimePeriodFilterParams tp, Set<String> validIds) throws Exception {
        if (node == null || !PropertyValidator.isValid(node.getBaseItemList())) return;
        for (BaseItem ch : node.getBaseItemList()) {
            boolean timeOk = !hasTimePeriodFilter || itemMatchesTimePeriod(ch, tp);
            LOGGER.debug("[FILTER-DEBUG] addDescendants: parent key={} -> child key={} type={} id={} timeOk={}",
                    node.getKey(), ch.getKey(), ch.getType(), ch.getId(), timeOk);
            // A descendant that fails the time check cuts off its whole subtree, even if deeper
            // items would match.
            if (!timeOk) continue;
            validIds.add(ch.getId());
            addDescendantsTimeAwareToValidIds(ch, hasTimePeriodFilter, tp, validIds);
        }
    }

}
