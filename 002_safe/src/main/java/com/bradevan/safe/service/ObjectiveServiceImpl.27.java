package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This computes OKR completion from linked backlog items, both overall and per release train.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    /**
     * This is shared by every instance of the service.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);
    /**
     * Per-thread flag, false by default. When set, calculateLinkedItemCompletion uses the average of
     * the release train completions for a completion criteria it does not handle explicitly.
     */
    private final ThreadLocal<Boolean> leafLinkedItemsMode = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Calculates completion percentage for linked items based on completion criteria.
     *
     * @param okr                          The OKR object
     * @param completionBy               Completion criteria (LINKED_ITEM_STATUS, CHILDREN_LINKED_ITEM_STATUS, CHILDREN_LINKED_ITEM_ESTIMATE, ROLLUP_BY_STATUS, ROLLUP_BY_STORY_POINTS)
     * @param backlogItemsByIdMapForRt             Backlog items keyed by release train ID, then by item ID
     * @param childItemsById             Map of child backlog items keyed by ID for children criteria
     * @param calculateAll              Whether to calculate all completion values or just the selected one
     * @return                            Map with overall completion, releaseTrainCompletions (per release train), and isItemLinked flags
     * @throws Exception If an error occurs during completion calculation
     */
    public Map<String, Object> calculateLinkedItemCompletion(BaseItem okr, String completionBy,
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt, Map<String, BacklogItem> childItemsById,
            Boolean calculateAll) throws Exception {
        try {
            Map<String, Object> response = new HashMap<>();
            // completion stays 0 unless a branch below assigns it.
            Double completion = 0d;

            // Progress 1: LINKED_ITEM_STATUS - percentage of linked features in Done state
            Double completionByLinkedItemStatus = 0d;
            // Progress 2: CHILDREN_LINKED_ITEM_STATUS - story completion percentage
            Double completionByLinkedItemStoriesStatus = 0d;
            // Progress 3: CHILDREN_LINKED_ITEM_ESTIMATE - story points completion percentage
            Double completionByLinkedItemStoriesEstimate = 0d;

            // Map to store completion percentages per release train ID (rollup: [0]=totalCompleted,[1]=totalEstimate)
            Map<String, Double> releaseTrainCompletions = new HashMap<>();
            double[] rollupPooled = new double[] { 0d, 0d };
            // This runs before any criteria branch and follows okr.getCompletionCriteria(), not
            // completionBy, so the per-train map can use a different criteria than the overall
            // completion. It also fills rollupPooled, which the rollup branch below reads, so it
            // must stay ahead of that branch.
            releaseTrainCompletions = calculateReleaseTrainSpecificCompletion(okr, backlogItemsByIdMapForRt, childItemsById, rollupPooled);

            // Calculate LINKED_ITEM_STATUS when it is explicitly the criteria or calculateAll is true
            if (EnumKendis.LINKED_ITEM_STATUS.name().equals(completionBy) || calculateAll) {
                Double objTotalLinked = 0d;
                Double objDoneLinked = 0d;

                // okr.getBaseItemLinks() must not be null. Only non-archived links of type
                // "backLogItem" whose release train has an item map are considered.
                for (BaseItemLink link : okr.getBaseItemLinks()) {
                    // Non-archived backlog item links only
                    if (PropertyValidator.isValid(link) && !link.isArchive()
                            && "backLogItem".equals(link.getLinkType())) {
                        String itemId = link.getBaseItemId();
                        String releaseTrainId = link.getReleaseTrainId();
                        Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(releaseTrainId);
                        if (PropertyValidator.isValid(backlogItemMapById)) {
                            BacklogItem item =  backlogItemMapById.get(itemId);
                            if(PropertyValidator.isValid(item)) {
                                boolean isMiscStatus = false;
                                Status status = item.getStatus();
                                if(PropertyValidator.isValid(status)){
                                    if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))){
                                        // This writes the train-specific category into the shared
                                        // Status object. The change outlives this call, and later
                                        // passes over the same item see whichever train's mapping
                                        // was applied last.
                                        status.setCategory((String) status.getCategoryMappingByCollectionId().get(releaseTrainId));
                                    }
                                    // A valid Status must carry a non-null category here, because
                                    // equals is called on it directly.
                                    if(item.getStatus().getCategory().equals("Misc")){
                                        isMiscStatus=true;
                                    }
                                }
                                // Misc items drop out of both numerator and denominator. An item
                                // with no Status still counts toward the total but can never be
                                // Done.
                                if(!isMiscStatus){
                                    objTotalLinked = objTotalLinked + 1.0;

                                    if(PropertyValidator.isValid(status) && "Done".equals(item.getStatus().getCategory())){
                                        objDoneLinked++;
                                    }
                                }
                            }
                        }
                    }
                }

                // With no countable items, the value stays 0 and no isItemLinked flag is set by
                // this pass.
                if (objTotalLinked > 0) {
                    completionByLinkedItemStatus = (objDoneLinked / objTotalLinked) * 100;
                    // This rounds to two decimals: 1 Done of 3 gives 33.333… and becomes 33.33.
                    completionByLinkedItemStatus = Math.round(completionByLinkedItemStatus * 100.0) / 100.0;

                    // When calculating all, send the calculated value
                    if (calculateAll) {
                        // Individual criteria values are returned only when calculateAll is set,
                        // and only when their denominator is above zero. Otherwise the key is
                        // absent.
                        response.put("completionByLinkedItemStatus", completionByLinkedItemStatus);
                    }
                    // Indicate that items are linked (regardless of calculateAll)
                    response.put("isItemLinked", true);
                }
            }

            // Progress 2: CHILDREN_LINKED_ITEM_STATUS (story completion)
            if (EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name().equals(completionBy) || calculateAll) {
                Double totalDoneStories = 0d;
                Double totalStories = 0d;
                // This counts non-Misc linked items only to decide the isItemLinked flag.
                Integer totalLinkedItems = 0;

                for (BaseItemLink link : okr.getBaseItemLinks()) {
                    // Non-archived backlog item links only
                    if (PropertyValidator.isValid(link) && !link.isArchive()
                            && "backLogItem".equals(link.getLinkType())) {
                        String itemId = link.getBaseItemId();
                        String releaseTrainId = link.getReleaseTrainId();
                        Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
                        if (PropertyValidator.isValid(backlogItemMapById)) {
                            BacklogItem item = backlogItemMapById.get(itemId);
                            if (PropertyValidator.isValid(item)) {
                                boolean isMiscStatus = false;
                                Status status = item.getStatus();
                                if(PropertyValidator.isValid(item.getStatus())) {
                                    if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                        status.setCategory((String) status.getCategoryMappingByCollectionId().get(releaseTrainId));
                                    }
                                    if (status.getCategory().equals("Misc")) {
                                        isMiscStatus = true;
                                    }
                                }
                                // Only the linked-item count skips a Misc parent. Its children
                                // below are still tallied.
                                if(!isMiscStatus){
                                    totalLinkedItems = totalLinkedItems + 1;
                                }

                                Map<String, List<BaseItemLink>> itemChildren = item.getChildRelationMap();
                                // getChildRelationMap() must not be null. Children are taken only
                                // from the entry for the link's own release train.
                                if (PropertyValidator.isValid(itemChildren.get(link.getReleaseTrainId()))) {
                                    List<BaseItemLink> children = itemChildren.get(link.getReleaseTrainId());

                                    for (BaseItemLink childLink : children) {
                                        // childItemsById is keyed by the string form of the
                                        // child's backlog item id.
                                        String childId = childLink.getBacklogItemId().toString();
                                        if (PropertyValidator.isValid(childItemsById) && PropertyValidator.isValid(childItemsById.get(childId))) {
                                            BacklogItem child = childItemsById.get(childId);
                                            Status cstatus = child.getStatus();
                                            boolean _isMiscStatus = false;
                                            if(PropertyValidator.isValid(cstatus)) {
                                                if (PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                                    cstatus.setCategory((String) cstatus.getCategoryMappingByCollectionId().get(releaseTrainId));
                                                }
                                                if (cstatus.getCategory().equals("Misc")) {
                                                    _isMiscStatus = true;
                                                }
                                            }
                                            if(!_isMiscStatus) {
                                                totalStories = totalStories + 1.0;
                                                if (PropertyValidator.isValid(cstatus) && "Done".equals(cstatus.getCategory())) {
                                                    totalDoneStories++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Send isItemLinked flag if any items are linked (regardless of calculateAll)
                if (totalLinkedItems > 0) {
                    // This is set whenever any non-Misc item is linked, even if no children could
                    // be counted.
                    response.put("isItemLinked", true);
                }

                if (totalStories > 0) {
                    completionByLinkedItemStoriesStatus = (totalDoneStories / totalStories) * 100;
                    completionByLinkedItemStoriesStatus = Math.round(completionByLinkedItemStoriesStatus * 100.0) / 100.0;

                    // When calculating all, send the calculated value
                    if (calculateAll) {
                        response.put("completionByLinkedItemStoriesStatus", completionByLinkedItemStoriesStatus);
                    }
                }
            }

            // Progress 3: CHILDREN_LINKED_ITEM_ESTIMATE (story points completion)
            if (EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(completionBy) || calculateAll) {
                Double totalDoneStoryPts = 0d;
                Double totalStoryPts = 0d;
                // This counts non-Misc linked items only to decide the isItemLinked flag.
                Integer totalLinkedItems = 0;

                for (BaseItemLink link : okr.getBaseItemLinks()) {
                    // Non-archived backlog item links only
                    if (PropertyValidator.isValid(link) && !link.isArchive()
                            && "backLogItem".equals(link.getLinkType())) {
                        String itemId = link.getBaseItemId();
                        String releaseTrainId = link.getReleaseTrainId();
                        Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(link.getReleaseTrainId());
                        if (PropertyValidator.isValid(backlogItemMapById)) {
                            BacklogItem item = backlogItemMapById.get(itemId);
                            if(PropertyValidator.isValid(item)) {
                                boolean isMiscStatus = false;
                                Status status = item.getStatus();
                                if(PropertyValidator.isValid(item.getStatus())) {
                                    if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                        status.setCategory((String) status.getCategoryMappingByCollectionId().get(releaseTrainId));
                                    }
                                    if (item.getStatus().getCategory().equals("Misc")) {
                                        isMiscStatus = true;
                                    }
                                }
                                if(!isMiscStatus){
                                    totalLinkedItems = totalLinkedItems + 1;
                                }

                                Map<String, List<BaseItemLink>> itemChildren = item.getChildRelationMap();
                                if (PropertyValidator.isValid(itemChildren.get(link.getReleaseTrainId()))) {
                                    List<BaseItemLink> children = itemChildren.get(link.getReleaseTrainId());
                                    for (BaseItemLink childLink : children) {
                                        String childId = childLink.getBacklogItemId().toString();
                                        if (PropertyValidator.isValid(childItemsById) && PropertyValidator.isValid(childItemsById.get(childId))) {
                                            BacklogItem child = childItemsById.get(childId);
                                            Status cstatus = child.getStatus();
                                            boolean _isMiscStatus = false;
                                            if (PropertyValidator.isValid(cstatus)) {
                                                if (PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                                    cstatus.setCategory((String) cstatus.getCategoryMappingByCollectionId().get(releaseTrainId));
                                                }
                                                if (cstatus.getCategory().equals("Misc")) {
                                                    _isMiscStatus = true;
                                                }
                                            }
                                            if(!_isMiscStatus) {
                                                // Progress is weighted by story points. For example,
                                                // children of 3, 5 and 2 points with the 5-pointer
                                                // Done give 5 / 10 = 50.
                                                totalStoryPts = totalStoryPts + child.getStoryPoints();

                                                if (PropertyValidator.isValid(cstatus) && "Done".equals(cstatus.getCategory())) {
                                                    totalDoneStoryPts = totalDoneStoryPts + child.getStoryPoints();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Send isItemLinked flag if any items are linked (regardless of calculateAll)
                if (totalLinkedItems > 0) {
                    response.put("isItemLinked", true);
                }

                // With zero total story points, the estimate stays 0 and no value is added to the
                // response.
                if (totalStoryPts > 0) {
                    completionByLinkedItemStoriesEstimate = (totalDoneStoryPts / totalStoryPts) * 100;
                    completionByLinkedItemStoriesEstimate = Math.round(completionByLinkedItemStoriesEstimate * 100.0) / 100.0;

                    // When calculating all, send the calculated value
                    if (calculateAll) {
                        response.put("completionByLinkedItemStoriesEstimate", completionByLinkedItemStoriesEstimate);
                    }
                }
            }

            // When only one criteria is needed, return that criteria's completion
            // Rollup criteria use the pooled leaf counts across all release trains
            if ("ROLLUP_BY_STATUS".equals(completionBy) || "ROLLUP_BY_STORY_POINTS".equals(completionBy)) {
                // If the pooled total is zero, completion stays 0 and isItemLinked is left as the
                // earlier passes set it.
                if (rollupPooled[1] > 0) {
                    // The pooled ratio weights each release train by its leaf total rather than
                    // averaging the trains. For example, train A at 1/2 and train B at 9/10 pool
                    // to 10/12 = 83.33, not (50 + 90) / 2 = 70.
                    completion = Math.round((rollupPooled[0] / rollupPooled[1]) * 100.0 * 100.0) / 100.0;
                    response.put("isItemLinked", true);
                }
            } else if (EnumKendis.LINKED_ITEM_STATUS.name().equals(completionBy)) {
                completion = completionByLinkedItemStatus;
            } else if (EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name().equals(completionBy)) {
                completion = completionByLinkedItemStoriesStatus;
            } else if (EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name().equals(completionBy)) {
                completion = completionByLinkedItemStoriesEstimate;
            } else if (leafLinkedItemsMode.get() && PropertyValidator.isValid(releaseTrainCompletions) && !releaseTrainCompletions.isEmpty()) {
                double sum = 0.0;
                for (Double v : releaseTrainCompletions.values()) {
                    sum += (v != null ? v : 0.0);
                }
                // A null train value adds 0 but still counts in the divisor.
                completion = sum / releaseTrainCompletions.size();
                completion = Math.round(completion * 100.0) / 100.0;
                response.put("isItemLinked", true);
            }
            
            // Include release train specific completions in the response
            response.put("completion", completion);
            // The per-train map is always returned, even when completionBy is one of the
            // non-rollup criteria.
            response.put("releaseTrainCompletions", releaseTrainCompletions);
            return response;

        } catch (Exception e) {
            // The exception is logged and the same instance is rethrown unchanged.
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }

    /**
     * Calculates completion percentage for each release train based on completion criteria.
     * Returns a map where key = releaseTrainId and value = completionPercentage.
     */
    private Map<String, Double> calculateReleaseTrainSpecificCompletion(BaseItem okr, 
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
            Map<String, BacklogItem> childItemsById, double[] rollupPooledOut) throws Exception {
        // The map holds one entry per release train that has at least one countable link, keyed by
        // release train id.
        Map<String, Double> releaseTrainCompletions = new HashMap<>();
        // Default to LINKED_ITEM_STATUS if completionCriteria is null or empty
        String completionCriteria = okr.getCompletionCriteria();
        // A missing or blank criteria on the OKR falls back to LINKED_ITEM_STATUS.
        if (completionCriteria == null || completionCriteria.trim().isEmpty()) {
            completionCriteria = "LINKED_ITEM_STATUS";
        }
        
        // Group items by release train
        Map<String, List<BaseItemLink>> linksByReleaseTrain = new HashMap<>();
        // Links whose release train id is null are grouped under a null key, which HashMap allows.
        for (BaseItemLink link : okr.getBaseItemLinks()) {
            if (PropertyValidator.isValid(link) && !link.isArchive()
                    && "backLogItem".equals(link.getLinkType())) {
                String releaseTrainId = link.getReleaseTrainId();
                linksByReleaseTrain.computeIfAbsent(releaseTrainId, k -> new ArrayList<>()).add(link);
            }
        }
        
        // Calculate per-release train completion % for the completion criteria
        for (Map.Entry<String, List<BaseItemLink>> entry : linksByReleaseTrain.entrySet()) {
            String releaseTrainId = entry.getKey();
            List<BaseItemLink> linksForRT = entry.getValue();
            
            Double rtCompletion = 0d;
            // ROLLUP criteria are checked first, so they always go through calculateLeafCompletion
            // and also feed the pooled totals.
            boolean leafRollup = "ROLLUP_BY_STATUS".equals(completionCriteria) || "ROLLUP_BY_STORY_POINTS".equals(completionCriteria);
            if (leafRollup) {
                boolean estimate = "ROLLUP_BY_STORY_POINTS".equals(completionCriteria);
                double[] leafCounts = calculateLeafCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt, estimate);
                // A train with no leaf total gets 0. Otherwise the value is a two-decimal
                // percentage, for example 3 / 8 → 37.5.
                rtCompletion = leafCounts[1] > 0 ? Math.round((leafCounts[0] / leafCounts[1]) * 100.0 * 100.0) / 100.0 : 0d;
                // Raw counts, not percentages, are added to the caller's array so the overall
                // rollup can be pooled across trains.
                rollupPooledOut[0] += leafCounts[0];
                rollupPooledOut[1] += leafCounts[1];
            } else if ("LINKED_ITEM_STATUS".equals(completionCriteria)) {
                rtCompletion = calculateLinkedItemStatusCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt);
            } else if ("CHILDREN_LINKED_ITEM_STATUS".equals(completionCriteria)) {
                rtCompletion = calculateChildrenLinkedItemStatusCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt, childItemsById);
            } else if ("CHILDREN_LINKED_ITEM_ESTIMATE".equals(completionCriteria)) {
                rtCompletion = calculateChildrenLinkedItemEstimateCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt, childItemsById);
            } else if ("ROLLUP_BY_STORY_POINTS".equals(completionCriteria)) {
             rtCompletion = calculateRollupByStoryPointsCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt, childItemsById);
            } else if ("ROLLUP_BY_STATUS".equals(completionCriteria)) {
                rtCompletion = calculateRollupByStatusCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt);
            } else {
                rtCompletion = calculateLinkedItemStatusCompletion(linksForRT, releaseTrainId, backlogItemsByIdMapForRt);
            }
            
            releaseTrainCompletions.put(releaseTrainId, rtCompletion);
        }
        
        return releaseTrainCompletions;
    }

    /**
     * This gives the percentage of a train's non-Misc linked items whose category is Done, rounded
     * to two decimals, or 0 when no item qualifies. Each item's category is first replaced by its
     * mapping for this train when one exists.
     */
    private Double calculateLinkedItemStatusCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt) throws Exception {
        Double rtTotalLinked = 0d;
        Double rtDoneLinked = 0d;
        
        for (BaseItemLink link : linksForRT) {
            String itemId = link.getBaseItemId();
            // Every link in linksForRT belongs to releaseTrainId, so this lookup is the same on
            // each pass.
            Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(releaseTrainId);
            if (PropertyValidator.isValid(backlogItemMapById)) {
                BacklogItem item = backlogItemMapById.get(itemId);
                if (PropertyValidator.isValid(item)) {
                    boolean isMiscStatus = false;
                    Status status = item.getStatus();
                    if(PropertyValidator.isValid(status)){
                        if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))){
                            status.setCategory((String) status.getCategoryMappingByCollectionId().get(releaseTrainId));
                        }
                        if(item.getStatus().getCategory().equals("Misc")){
                            isMiscStatus=true;
                        }
                    }
                    if(!isMiscStatus){
                        rtTotalLinked = rtTotalLinked + 1.0;

                        if (PropertyValidator.isValid(status) && "Done".equals(item.getStatus().getCategory())){
                            rtDoneLinked++;
                        }
                    }
                }
            }
        }
        
        if (rtTotalLinked > 0) {
            Double rtCompletion = (rtDoneLinked / rtTotalLinked) * 100;
            return Math.round(rtCompletion * 100.0) / 100.0;
        }
        return 0d;
    }

    /**
     * This gives the percentage of non-Misc children with a Status whose category is Done, across
     * all items linked in one train, rounded to two decimals, or 0 when none qualify. Children
     * missing from childItemsById are ignored.
     */
    private Double calculateChildrenLinkedItemStatusCompletion(List<BaseItemLink> linksForRT, String releaseTrainId,
            Map<String, Map<String, BacklogItem>> backlogItemsByIdMapForRt,
            Map<String, BacklogItem> childItemsById) throws Exception {
        Double totalDoneStories = 0d;
        Double totalStories = 0d;
        
        for (BaseItemLink link : linksForRT) {
            String itemId = link.getBaseItemId();
            Map<String, BacklogItem> backlogItemMapById = backlogItemsByIdMapForRt.get(releaseTrainId);
            if (PropertyValidator.isValid(backlogItemMapById)) {
                BacklogItem item = backlogItemMapById.get(itemId);
                if (PropertyValidator.isValid(item)) {
                    Map<String, List<BaseItemLink>> itemChildren = item.getChildRelationMap();
                    if (PropertyValidator.isValid(itemChildren.get(releaseTrainId))) {
                        List<BaseItemLink> children = itemChildren.get(releaseTrainId);
                        for (BaseItemLink childLink : children) {
                            String childId = childLink.getBacklogItemId().toString();
                            if (PropertyValidator.isValid(childItemsById) && PropertyValidator.isValid(childItemsById.get(childId))) {
                                BacklogItem child = childItemsById.get(childId);
                                Status cstatus = child.getStatus();
                                boolean _isMiscStatus = false;
                                // Children without a Status are skipped entirely here. In
                                // calculateLinkedItemCompletion's children passes they count
                                // toward the total as not done.
                                if(PropertyValidator.isValid(cstatus)) {
                                    if(PropertyValidator.isValid(cstatus)) {
                                        if (PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(cstatus.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                            cstatus.setCategory((String) cstatus.getCategoryMappingByCollectionId().get(releaseTrainId));
                                        }
                                        if (cstatus.getCategory().equals("Misc")) {
                                            _isMiscStatus = true;
                                        }
                                    }
                                    if(!_isMiscStatus) {
                                        totalStories = totalStories + 1.0;
                                        if (PropertyValidator.isValid(cstatus) && "Done".equals(cstatus.getCategory())) {
                                            totalDoneStories++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (totalStories > 0) {
            Double rtCompletion = (totalDoneStories / totalStories) * 100;
            return Math.round(rtCompletion * 100.0) / 100.0;
        }
        return 0d;
    }

}
