package com.bradevan.safe.persistence.repository;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service that computes progress for backlog items and key results. It holds no per-call
 * state beyond the static logger.
 */
@Service
public class TimeSeriesRepositoryImpl implements TimeSeriesRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeSeriesRepositoryImpl.class);


    /**
     * Computes the percentage of done work among linked backlog items. An item is done when its
     * status is valid and its category equals the DONE code, ignoring case. The result always
     * holds linkedItemsProgress (one decimal), totalDone and totalSize. The totals are item counts
     * for the status criteria and story-point sums for the estimate criteria. With isPiView,
     * stories are read straight from the map; otherwise children are filtered by their main link
     * to each attached release train. teamId is read only by the TEAM criteria.
     */
    public Map<String, Double> calculateBacklogItemsProgress(Map<String, List<BacklogItem>> backlogItemsMap, String
            criteria, String teamId, boolean isPiView, Set<String> attachedReleaseTrains) throws Exception {
        Map<String, Double> backlogItemsProgressMap = new HashMap<>();
        double baseItemProgress = 0.0;
        double totalDone = 0.0;
        double totalSize = 0.0;
        // criteria must not be null, because a switch on a null String throws
        // NullPointerException. An unlisted value falls to default and yields progress 0.0 with
        // zero totals.
        switch (criteria) {
            case "LINKED_ITEM_STATUS":
                for (Map.Entry<String, List<BacklogItem>> backlogItemMapEntrySet : backlogItemsMap.entrySet()) {
                    List<BacklogItem> backlogItems = backlogItemMapEntrySet.getValue();
                    for (BacklogItem backlogItem : backlogItems) {
                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase
                                (backlogItem.getStatus().getCategory())) {
                            totalDone++;
                        }
                        totalSize++;
                    }
                }
                // Every list entry counts once, with no de-duplication by id. An empty map gives 0
                // / 0, which is handled below.
                baseItemProgress = (totalDone / totalSize) * 100;
                break;
            case "CHILDREN_LINKED_ITEM_STATUS":
                double totalChilds = 0.0;
                if (isPiView) {
                    LOGGER.debug("is Pi obj");
                    List<String> itemIdsList = new ArrayList<>();
                    for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                        for (BacklogItem backlogItem : backlogItems) {
                            // Top-level user stories and their direct children both count, and
                            // only one nesting level is read. itemIdsList de-duplicates by id
                            // across the whole map, so a story listed under two parents, or both
                            // at top level and nested, counts once.
                            if ("UserStory".equalsIgnoreCase(backlogItem.getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                                totalChilds++;
                                if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                        .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                    totalDone++;
                                }
                                itemIdsList.add(backlogItem.getId());
                            }
                            for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap().values()) {
                                for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                    if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                            .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                        totalChilds++;
                                        if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                            totalDone++;
                                        }
                                        itemIdsList.add(nestedBacklogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    LOGGER.debug("is global obj");
                    // Counting is per release train because countedAlmKeys is reset for each
                    // train. A story whose main links to two attached trains both have row status
                    // 0 is counted once per train. Only nested children are counted here, never
                    // the top-level items, and unlike the PI view their type is not checked. An
                    // empty attachedReleaseTrains counts nothing.
                    for (String releaseTrain : attachedReleaseTrains) {
                        LOGGER.debug("Traversing for releaseTrainId: {}", releaseTrain);
                        List<String> countedAlmKeys = new ArrayList<>();
                        for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                            for (BacklogItem backlogItem : backlogItems) {
                                if (countedAlmKeys.contains(backlogItem.getAlmKey())) {
                                    continue;
                                } else if (!PropertyValidator.isValid(backlogItem.getAlmKey())) {
                                    countedAlmKeys.add(backlogItem.getTitle());
                                } else {
                                    countedAlmKeys.add(backlogItem.getAlmKey());
                                }
                                LOGGER.debug("Traversing backlogitem with almKey: {} and id: {}", backlogItem
                                        .getAlmKey(), backlogItem.getId());
                                Map<String, List<BacklogItem>> featuresMap = backlogItem.getBacklogItemsMap();
                                for (Map.Entry<String, List<BacklogItem>> featureEntrySet : featuresMap.entrySet()) {
                                    List<BacklogItem> stories = featureEntrySet.getValue();
                                    for (BacklogItem story : stories) {
                                        LOGGER.debug("Nested Backlog item with key: {} and id: {} found", story
                                                .getAlmKey(), story.getId());
                                        // The value 1 means not counted. A story counts only when
                                        // it has a main release-train link to this train with row
                                        // status 0. If several links match, the last one in the
                                        // list decides.
                                        int rowStatus = 1;
                                        if (PropertyValidator.isValid(story.getBaseItemLinks())) {
                                            for (BaseItemLink link : story.getBaseItemLinks()) {
                                                if (PropertyValidator.isValid(link.getLinkType()) && PropertyValidator.isValid(link
                                                        .getReleaseTrainId()) && (EnumKendis.ART_MAIN_LINK.getCode().equalsIgnoreCase(link.getLinkType())) && releaseTrain
                                                        .equalsIgnoreCase(link.getReleaseTrainId())) {
                                                    rowStatus = link.getRowStatus();
                                                }
                                            }
                                        }
                                        if (rowStatus == 0) {
                                            totalChilds++;
                                            if (PropertyValidator.isValid(story.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                    .equalsIgnoreCase(story.getStatus().getCategory())) {
                                                LOGGER.debug("Counting backlogitem children with almKey: {} and id: {} as done", story
                                                        .getAlmKey(), story.getId());
                                                totalDone++;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;

                break;
            case "CHILDREN_LINKED_ITEM_ESTIMATE":
                double[] results = {0.0, 0.0};
                if (isPiView) {
                    List<String> itemIdsList = new ArrayList<>();
                    for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                        for (BacklogItem backlogItem : backlogItems) {
                            if ("UserStory".equalsIgnoreCase(backlogItem.getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                                results[1] += backlogItem.getStoryPoints();
                                if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                    results[0] += backlogItem.getStoryPoints();
                                }
                                itemIdsList.add(backlogItem.getId());
                            }
                            for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap().values()) {
                                for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                    if ("UserStory".equalsIgnoreCase(nestedBacklogItem.getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                        results[1] += nestedBacklogItem.getStoryPoints();
                                        if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                            results[0] += nestedBacklogItem.getStoryPoints();
                                        }
                                        itemIdsList.add(nestedBacklogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (String releaseTrain : attachedReleaseTrains) {
                        LOGGER.debug("Traversing for releaseTrainId: {}", releaseTrain);
                        List<String> countedAlmKeys = new ArrayList<>();
                        for (List<BacklogItem> items : backlogItemsMap.values()) {
                            for (BacklogItem item : items) {
                                if (countedAlmKeys.contains(item.getAlmKey())) {
                                    continue;
                                } else if (!PropertyValidator.isValid(item.getAlmKey())) {
                                    countedAlmKeys.add(item.getId());
                                } else {
                                    countedAlmKeys.add(item.getAlmKey());
                                }
                                LOGGER.debug("Traversing backlogitem with almKey: {} and id: {}", item
                                        .getAlmKey(), item.getId());
                                if (!item.getBacklogItemsMap().isEmpty()) {
                                    for (List<BacklogItem> nestedBacklogItems : item.getBacklogItemsMap()
                                            .values()) {
                                        for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                            LOGGER.debug("Nested Backlog item with key: {} and id: {} found", nestedBacklogItem
                                                    .getAlmKey(), nestedBacklogItem.getId());
                                            // row status of the item's main link to this release train, 1 if there is none
                                            int rowStatus = Optional.ofNullable(nestedBacklogItem).map(i -> i.getBaseItemLinks()).orElse(Collections.emptyList()).stream().filter(l -> l != null && EnumKendis.ART_MAIN_LINK.getCode().equalsIgnoreCase(l.getLinkType()) && releaseTrain.equalsIgnoreCase(l.getReleaseTrainId())).map(BaseEntity::getRowStatus).findFirst().orElse(1);
                                            // Unlike the loop in CHILDREN_LINKED_ITEM_STATUS, the
                                            // first matching link decides here.
                                            if (rowStatus == 0) {
                                                results[1] += nestedBacklogItem.getStoryPoints();
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode().equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    LOGGER.debug("Counting backlogitem children with almKey: {} and id: {} as done", nestedBacklogItem.getAlmKey(), nestedBacklogItem.getId());
                                                    results[0] += nestedBacklogItem.getStoryPoints();
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                // The guard keeps progress at 0.0 when no points were counted. In this case
                // totalDone and totalSize are story-point sums, not item counts.
                if (results[1] > 0) {
                    baseItemProgress = (results[0] / results[1]) * 100;
                }
                totalDone = results[0];
                totalSize = results[1];
                break;
            case "TEAM_STORY_STATUS":
                // All switch cases share one scope, so totalChilds declared under
                // CHILDREN_LINKED_ITEM_STATUS is visible here. Its initializer never ran on this
                // path, so it must be assigned before use.
                totalChilds = 0.0;
                List<String> itemIdsList = new ArrayList<>();
                for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                    for (BacklogItem backlogItem : backlogItems) {
                        // Children are checked before their parent, and both are de-duplicated by
                        // id. A story counts only if one of its teams has teamId, compared
                        // ignoring case. teamId must be non-null whenever a story carries team
                        // data.
                        for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap()
                                .values()) {
                            for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                        .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                    if (null != nestedBacklogItem.getTeamData() && !nestedBacklogItem
                                            .getTeamData().isEmpty()) {
                                        for (Team team : nestedBacklogItem.getTeamData()) {
                                            if (teamId.equalsIgnoreCase(team.getId())) {
                                                totalChilds++;
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                        .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    totalDone++;
                                                }
                                                itemIdsList.add(nestedBacklogItem.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if ("UserStory".equalsIgnoreCase(backlogItem
                                .getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                            if (null != backlogItem.getTeamData() && !backlogItem
                                    .getTeamData().isEmpty()) {
                                for (Team team : backlogItem.getTeamData()) {
                                    if (teamId.equalsIgnoreCase(team.getId())) {
                                        totalChilds++;
                                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                            totalDone++;
                                        }
                                        itemIdsList.add(backlogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;
                break;
            case "TEAM_STORY_ESTIMATE":
                totalChilds = 0.0;
                // This reuses the list declared under TEAM_STORY_STATUS, whose initializer did not
                // run on this path, so the list is created here.
                itemIdsList = new ArrayList<>();
                for (List<BacklogItem> backlogItems : backlogItemsMap.values()) {
                    for (BacklogItem backlogItem : backlogItems) {
                        for (List<BacklogItem> nestedBacklogItems : backlogItem.getBacklogItemsMap()
                                .values()) {
                            for (BacklogItem nestedBacklogItem : nestedBacklogItems) {
                                if ("UserStory".equalsIgnoreCase(nestedBacklogItem
                                        .getAlmType()) && !itemIdsList.contains(nestedBacklogItem.getId())) {
                                    if (null != nestedBacklogItem.getTeamData() && !nestedBacklogItem
                                            .getTeamData().isEmpty()) {
                                        for (Team team : nestedBacklogItem.getTeamData()) {
                                            if (teamId.equalsIgnoreCase(team.getId())) {
                                                // This mirrors TEAM_STORY_STATUS but sums story
                                                // points instead of counting stories.
                                                totalChilds += nestedBacklogItem.getStoryPoints();
                                                if (PropertyValidator.isValid(nestedBacklogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                        .equalsIgnoreCase(nestedBacklogItem.getStatus().getCategory())) {
                                                    totalDone += nestedBacklogItem.getStoryPoints();
                                                }
                                                itemIdsList.add(nestedBacklogItem.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if ("UserStory".equalsIgnoreCase(backlogItem
                                .getAlmType()) && !itemIdsList.contains(backlogItem.getId())) {
                            if (null != backlogItem.getTeamData() && !backlogItem
                                    .getTeamData().isEmpty()) {
                                for (Team team : backlogItem.getTeamData()) {
                                    if (teamId.equalsIgnoreCase(team.getId())) {
                                        totalChilds += backlogItem.getStoryPoints();
                                        if (PropertyValidator.isValid(backlogItem.getStatus()) && EnumStatusCategory.DONE.getCode()
                                                .equalsIgnoreCase(backlogItem.getStatus().getCategory())) {
                                            totalDone += backlogItem.getStoryPoints();
                                        }
                                        itemIdsList.add(backlogItem.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                baseItemProgress = (totalDone / totalChilds) * 100;
                totalSize = totalChilds;
                break;
            default:
                break;
        }


        // Zero divided by zero gives NaN when nothing was counted (empty map, no matching stories
        // or no attached release trains), and NaN is reported as 0.0. Other values are rounded to
        // one decimal: 2 of 3 done gives 66.666..., times 10 is 666.67, rounded to 667, reported
        // as 66.7.
        backlogItemsProgressMap.put("linkedItemsProgress", Double.isNaN(baseItemProgress)
                ? 0.0 : Math.round((baseItemProgress * 10.0d)) / 10.0d);
        backlogItemsProgressMap.put("totalDone", totalDone);
        backlogItemsProgressMap.put("totalSize", totalSize);
        return backlogItemsProgressMap;
    }

    /**
     * Returns one entry per key result, keyed as in baseItemsMap. Each entry holds "progress"
     * rounded to one decimal and, for "By Objectives", the per-objective results under
     * "KRLinkedObjs". Items without a progressCriteria field, or with an unlisted value, get no
     * entry.
     */
    private Map<String, Object> calculateKeyResultProgress(Map<String, BaseItem> baseItemsMap,
                                                           Set<String> allItemIds,
                                                           String objCompletionCriteria, boolean isPiView, String teamId, Map<String, Object> excludeItemsData) throws Exception {
        Map<String, Object> KRProgressMap = new HashMap<>();
        for (Map.Entry<String, BaseItem> item : baseItemsMap.entrySet()) {
            // A new set is created for each key result, so release trains from one key result
            // never reach another.
            Set<String> attachedReleaseTrains = new HashSet<>();
            Map<String, Object> krData = new HashMap<>();
            BaseItem itemObj = item.getValue();
            if (PropertyValidator.isValid(itemObj.getFields()) && itemObj.getFields().containsKey("progressCriteria")) {
                // progressCriteria must be a non-null String. Another type fails at this cast, and
                // null fails at the switch.
                String progressCriteria = (String) itemObj.getFields().get("progressCriteria");
                switch (progressCriteria) {
                    case "By Items":
                        LOGGER.info("Calculating progress for KR with id: " + itemObj.getId());
                        // Only BACKLOG_ITEM links feed the release-train set. Links without a
                        // release-train id are logged and skipped, so in the global view their
                        // children are never counted.
                        for (BaseItemLink link : itemObj.getBaseItemLinks()) {
                            if (EnumKendis.BACKLOG_ITEM.getCode().equalsIgnoreCase(link.getLinkType())) {
                                if (PropertyValidator.isValid(link.getReleaseTrainId())) {
                                    attachedReleaseTrains.add(link.getReleaseTrainId());
                                } else {
                                    LOGGER.debug("ReleaseTrainId missing for item with key: {} and id: {} and createdOn :{}", itemObj.getKey(), itemObj.getId(), itemObj.getCreatedOn());
                                }
                            }
                        }
                        String criteria = itemObj.getCompletionCriteria();
                        Map<String, Double> krProgressMap = calculateBacklogItemsProgress(item
                                .getValue().getBacklogItemsMap(), criteria, teamId, isPiView,
                                attachedReleaseTrains);
                        // This key is always present, since calculateBacklogItemsProgress puts it
                        // on every path. Rounding an already-rounded value again leaves it
                        // unchanged.
                        double progress = krProgressMap.get("linkedItemsProgress");
                        if (PropertyValidator.isValid(krProgressMap.get("totalDone"))) {
                            double totalDone = krProgressMap.get("totalDone");
                            LOGGER.info("Total Done items against KR: " + totalDone);
                        }
                        if (PropertyValidator.isValid(krProgressMap.get("totalSize"))) {
                            double totalSize = krProgressMap.get("totalSize");
                            LOGGER.info("Total Linked items against KR: " + totalSize);
                        }
                        krData.put("progress", Math.round((progress * 10.0d)) / 10.0d);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                    case "Target":
                        krData.put("progress", Math.round((itemObj.getProgress() * 10.0d)) / 10.0d);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                    case "By Objectives":
                        double totalProgress = 0.0d;
                        Map<String, Object> KRLinkedObjs = new HashMap<>();
                        if (null != itemObj.getBaseItemsMap().values()) {
                            for (BaseItem obj : itemObj.getBaseItemsMap().values()) {
                                // Objective ids are added to the caller's allItemIds, before each
                                // objective's own progress is computed.
                                allItemIds.add(obj.getId());
                                Map<String, Object> objProgress = calculateObjectiveProgress(obj, allItemIds,
                                        objCompletionCriteria, isPiView, teamId, excludeItemsData);
                                if (PropertyValidator.isValid(objProgress.get("progress"))) {
                                    // Each objective is rounded to one decimal before summing, so
                                    // the average is taken over rounded values.
                                    double objectiveProgress = Math.round(((Double) objProgress.get("progress") * 10.0d)) / 10.0d;
                                    totalProgress += objectiveProgress;
                                }
                                KRLinkedObjs.put(obj.getId(), objProgress);
                            }
                            // Objectives without a valid progress add nothing but still count in
                            // the divisor. For example, 50.0, 75.0 and one without progress give
                            // 125 / 3 = 41.67, stored as 41.7. With no objectives this is 0.0 / 0
                            // = NaN, which Math.round turns into 0, so progress is 0.0.
                            totalProgress /= itemObj.getBaseItemsMap().values().size();
                        }
                        krData.put("progress", Math.round((totalProgress * 10.0d)) / 10.0d);
                        krData.put("KRLinkedObjs", KRLinkedObjs);
                        KRProgressMap.put(item.getKey(), krData);
                        break;
                }
            }
        }
        return KRProgressMap;
    }

}
