/*
 * Computes completion percentages for milestones, giving one result for each release train linked
 * to a milestone. calculateMilestoneCompletion loads the milestones by id and collects the
 * distinct train ids from their item relations. For each train it passes the linked base item ids
 * to calculateCompletion. That method fetches the items through RTItemFetchService and resolves
 * every status it meets through StatusRepository, applying a per-train category override. It then
 * fills the result DTO with four ratios, each scaled to a percentage and rounded to two decimals.
 */
package com.bradevan.safe.service;

import com.google.gson.internal.LinkedTreeMap;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.MilestoneCalculationResultDTO;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("MilestoneCalculationService")
public class MilestoneCalculationServiceImpl implements MilestoneCalculationService {

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    /**
     * Its getBacklogItemsWithLevel answer is read as a map whose "result" entry holds an "items"
     * list of DB objects.
     */
    @Autowired
    private RTItemFetchService rtItemFetchService;

    /**
     * Queried once for every status id met, so a single calculation can make many repository
     * calls.
     */
    @Autowired
    private StatusRepository statusRepository;

    //Constants
    private static final double PERCENT_MULTIPLIER = 100.0;
    /**
     * Scale for two-decimal rounding: multiply by 100, round, then divide by 100.
     */
    private static final double ROUNDING_OFFSET_MULTIPLIER = 100.0;

    @Override
    public Map<String, Object> calculateMilestoneCompletion(HashMap<String,Object> params) throws Exception {
        // Holds one entry per loaded milestone id, plus a "success" or "error" key in the same
        // map.
        HashMap<String, Object> result = new HashMap<>();
        List<String> milestoneIds = new ArrayList<>();
        // Without a milestoneIds key the list stays empty. If the validator then rejects it, the
        // map is returned with no success or error key.
        if (params.containsKey("milestoneIds")) {
            milestoneIds = (List) params.get("milestoneIds");
        }
        if (PropertyValidator.isValid(milestoneIds)) {
            // Ids with no stored milestone are simply absent from the returned list and so from
            // the result.
            List<BacklogItem> milestones = backlogItemRepository.findByIdIn(milestoneIds);
            if (PropertyValidator.isValid(milestones)) {
                //get all arts that are linked with each of the milestones
                for (BacklogItem milestone : milestones) {
                    // Collecting into a Set drops duplicate train ids, so a train reached through
                    // several relations is calculated only once. Relations without a valid train
                    // id are skipped.
                    Set<String> artIds = milestone.getItemRelations().stream().filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getReleaseTrainId())).map(BaseItemLink::getReleaseTrainId).collect(Collectors.toSet());
                    List<MilestoneCalculationResultDTO> milestoneCalculationResultDTOList = new ArrayList<>();
                    for (String artId : artIds) {
                        MilestoneCalculationResultDTO milestoneCalculationResultDTO = calculateCompletionByArt(milestone, artId);
                        milestoneCalculationResultDTOList.add(milestoneCalculationResultDTO);
                    }
                    // A milestone with no linked train still gets an entry: a singleton Set
                    // holding one default DTO. In the other case the value is a List.
                    if(!milestoneCalculationResultDTOList.isEmpty()){
                        result.put(milestone.getId(),milestoneCalculationResultDTOList);
                    }else{
                        MilestoneCalculationResultDTO milestoneCalculationResultDTO = new MilestoneCalculationResultDTO();
                        result.put(milestone.getId(), Collections.singleton(milestoneCalculationResultDTO));
                    }
                }
                result.put("success", true);
            } else {
                result.put("error", "Invalid Milestone Ids");
            }
        }
        return result;
    }

    private MilestoneCalculationResultDTO calculateCompletionByArt(BacklogItem milestone, String releaseTrainId) throws Exception {
        // Keeps only relations on this train that have a valid base item id. Because this is a
        // List, a repeated base item id stays repeated.
        ArrayList<String> linkedItemIds = new ArrayList<>(milestone.getItemRelations().stream().filter(baseItemLink -> (PropertyValidator.isValid(baseItemLink.getReleaseTrainId()) &&  PropertyValidator.isValid(baseItemLink.getBaseItemId()) && baseItemLink.getReleaseTrainId().equals(releaseTrainId))).map(BaseItemLink::getBaseItemId).collect(Collectors.toList()));
        return calculateCompletion(linkedItemIds, releaseTrainId);
    }

    /**
     * If the id list fails validation, a DTO with default values is returned and nothing is
     * fetched.
     */
    public MilestoneCalculationResultDTO calculateCompletion(List<String> linkedItemIds, String releaseTrainId) throws Exception {
        MilestoneCalculationResultDTO milestoneCalculationResultDTO = new MilestoneCalculationResultDTO();
        if(PropertyValidator.isValid(linkedItemIds)) {
            HashMap<String, Object> params = new HashMap<>();
            //Create JQB params here
            Map<String, Object> rule = new HashMap<>();
            rule.put("key", "itemIds");
            rule.put("type", "array");
            rule.put("almType", "");
            rule.put("value", linkedItemIds);
            LinkedTreeMap<String, Object> filter = new LinkedTreeMap();
            ArrayList<Map<String, Object>> rules = new ArrayList<>();
            rules.add(rule);
            filter.put("condition", "AND");
            filter.put("rules", rules);
            params.put("filter", filter);
            // Asks for statuses and rolled-up story point arrays, sorted by sequence in ascending
            // order.
            params.put("loadStatuses", true);
            params.put("rollupStoryPointsArray", true);
            params.put("sortBy", "sequence");
            params.put("sortOrder", "1");
            Map<String, Object> result = rtItemFetchService.getBacklogItemsWithLevel(releaseTrainId, params);
            Map<String, Object> resultMap = (Map) result.get("result");

            int itemsDone = 0;
            BasicDBList dbItems = (BasicDBList) resultMap.get("items");
            List<StoryPointStatusInformation> storyPointStatusInformationList = new ArrayList<>();
            List<String> childrenStatusesInformation = new ArrayList<>();
            // Each item feeds three separate counts: rolled-up story point entries, its own
            // status, and its children's statuses.
            for (int i = 0; i < dbItems.size(); i++) {
                DBObject dbObject = (DBObject) dbItems.get(i);
                if (dbObject.containsField("childStoryPointsByStatus")) {
                    BasicDBList childStoryPointsByStatusList = (BasicDBList) dbObject.get("childStoryPointsByStatus");
                    for (int j = 0; j < childStoryPointsByStatusList.size(); j++) {
                        DBObject childStoryPointInformation = (DBObject) childStoryPointsByStatusList.get(j);
                        // An entry missing either field is skipped entirely. A present but null
                        // status is replaced by the misc status id, so its points still count.
                        if (childStoryPointInformation.containsField("status") && childStoryPointInformation.containsField("storyPoints")) {
                            String statusId = null;
                            if (childStoryPointInformation.get("status") == null) {
                                statusId = getMiscStatus();
                            } else if (childStoryPointInformation.get("status") != null) {
                                statusId = childStoryPointInformation.get("status").toString();
                            }
                            // The value is cast directly, so it must be stored as a Double.
                            Double storyPoints = (Double) childStoryPointInformation.get("storyPoints");
                            StoryPointStatusInformation storyPointStatusInformation = new StoryPointStatusInformation(statusId, storyPoints);
                            storyPointStatusInformationList.add(storyPointStatusInformation);
                        }
                    }
                }
                if (dbObject.containsField("status")) {
                    DBObject statusObject = (DBObject) dbObject.get("status");
                    if (statusObject.containsField("id")) {
                        String statusId = statusObject.get("id").toString();
                        Status status = statusRepository.findOne(statusId);
                        if (PropertyValidator.isValid(status)) {
                            // When the status maps a category for this train, that category
                            // replaces the default. It is set on the loaded object only for this
                            // calculation and is not saved here.
                            if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                                status.setCategory(status.getCategoryMappingByCollectionId().get(releaseTrainId));
                            }
                            // The match is case-insensitive, so "done" also counts. Items whose
                            // status cannot be found still count in the denominator, which is
                            // dbItems.size().
                            if (status.getCategory().equalsIgnoreCase("Done")) {
                                itemsDone += 1;
                            }
                        }
                    }
                }
                //Collecting the statuses of all children
                if (dbObject.containsField("childrenStatuses")) {
                    BasicDBList childrenStatusesList = (BasicDBList) dbObject.get("childrenStatuses");
                    for (int j = 0; j < childrenStatusesList.size(); j++) {
                        // Null child statuses become the misc status id so that they can still be
                        // looked up and counted.
                        if (childrenStatusesList.get(j) == null) {
                            childrenStatusesInformation.add(getMiscStatus());
                        } else {
                            childrenStatusesInformation.add(childrenStatusesList.get(j).toString());
                        }
                    }
                }
            }
            int doneStatuses = 0;
            double totalStoryPoints = 0;
            double doneStoryPoints = 0;
            // An entry counts as done only when its status resolves to the Done category. Every
            // entry adds its points to the total, even when its status is not found.
            for (StoryPointStatusInformation info : storyPointStatusInformationList) {
                String statusId = info.getStatusId();
                Status status = statusRepository.findOne(statusId);
                double storyPoints = info.getStoryPoints();
                if (PropertyValidator.isValid(status)) {
                    if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                        status.setCategory(status.getCategoryMappingByCollectionId().get(releaseTrainId));
                    }
                    if (status.getCategory().equalsIgnoreCase("Done")) {
                        doneStatuses += 1;
                        doneStoryPoints += storyPoints;
                    }
                }
                totalStoryPoints += storyPoints;
            }
            int totalDoneChildren = 0;
            int totalChildCount = 0;
            // Unlike story point entries, a child is counted at all only if its status resolves.
            // For example, 5 children with 1 unknown and 2 done give 2/4, which is 50.0.
            for (String statusId : childrenStatusesInformation) {
                Status status = statusRepository.findOne(statusId);
                if (PropertyValidator.isValid(status)) {
                    if (PropertyValidator.isValid(status.getCategoryMappingByCollectionId()) && PropertyValidator.isValid(status.getCategoryMappingByCollectionId().get(releaseTrainId))) {
                        status.setCategory(status.getCategoryMappingByCollectionId().get(releaseTrainId));
                    }
                    if (status.getCategory().equalsIgnoreCase("Done")) {
                        totalDoneChildren += 1;
                    }
                    totalChildCount += 1;
                }
            }
            //Calculations
            double completionByRollupStatus = calculateCompletion(doneStatuses, storyPointStatusInformationList.size());
            double completionByRollupEstimates = calculateCompletion(doneStoryPoints, totalStoryPoints);
            double completionByDoneChildren = calculateCompletion(totalDoneChildren, totalChildCount);
            double completionByLinkedItems = calculateCompletion(itemsDone, dbItems.size());
            milestoneCalculationResultDTO.setCalculationByRollupStatus(completionByRollupStatus);
            milestoneCalculationResultDTO.setCalculationByRollupEstimate(completionByRollupEstimates);
            milestoneCalculationResultDTO.setCalculationByDoneChildren(completionByDoneChildren);
            milestoneCalculationResultDTO.setCalculationByLinkedItems(completionByLinkedItems);
        }
        return milestoneCalculationResultDTO;
    }

    /**
     * Returns the first status in the Misc category, or else the first in InProgress. It runs a
     * query on every call. If neither category exists, get(0) throws IndexOutOfBoundsException.
     */
    private String getMiscStatus() {
        List<Status> miscStatusList = statusRepository.findByCategory("Misc");
        if (!miscStatusList.isEmpty()) {
            return miscStatusList.get(0).getId();
        } else {
            List<Status> inProgressStatusList = statusRepository.findByCategory("InProgress");
            return inProgressStatusList.get(0).getId();
        }
    }

    /**
     * A zero denominator yields 0 rather than NaN or Infinity. For example, 1 of 3 gives
     * 33.333..., which becomes 33.33.
     */
    private double calculateCompletion(double numerator, double denominator) {
        double ratio = denominator > 0 ? numerator / denominator : 0;
        return roundToTwoDecimals(ratio * PERCENT_MULTIPLIER);
    }

    private double roundToTwoDecimals(double value) {
        // Adds one ulp before scaling so that a value sitting just below a .5 boundary because of
        // binary representation rounds up. For example, 33.333... scales to 3333.33, rounds to
        // 3333, and gives 33.33.
        return Math.round((value + Math.ulp(value)) * ROUNDING_OFFSET_MULTIPLIER) / ROUNDING_OFFSET_MULTIPLIER;
    }

    /**
     * Pairs a status id with the story points recorded for it. Instances are gathered in
     * calculateCompletion before any status is resolved.
     */
    private class StoryPointStatusInformation {
        private String statusId;
        private Double storyPoints;

        public StoryPointStatusInformation(String statusId, Double storyPoints) {
            this.statusId = statusId;
            this.storyPoints = storyPoints;
        }

        public String getStatusId() {
            return statusId;
        }

        public void setStatusId(String statusId) {
            this.statusId = statusId;
        }

        public Double getStoryPoints() {
            return storyPoints;
        }

        public void setStoryPoints(Double storyPoints) {
            this.storyPoints = storyPoints;
        }
    }
}
