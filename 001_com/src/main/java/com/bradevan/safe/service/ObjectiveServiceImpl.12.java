package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;
    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;


    /**
     * Adds the value to holder[0] (total) and, if the item is done, to holder[1] (completed).
     * Items already present in iteratedStoriesMap are skipped.
     */
    private void countObjectiveItem(Item item, Double value, Double[] holder, Map<String, Boolean> iteratedStoriesMap) {
        if (holder == null) {
            holder = new Double[]{0D, 0D};
        }

        Double points = 0D;
        if (value != null) {
            points = value;
        }
        // Sharing one map across calls counts each item id at most once. A null map turns off
        // deduplication.
        if (iteratedStoriesMap == null || !iteratedStoriesMap.containsKey(item.getId())) {
            holder[0] += points;

            // Only the status category "Done" adds to the completed sum. An item with no status
            // still adds to the total.
            if (item.getStatus() != null && "Done".equals(item.getStatus().getCategory())) {
                holder[1] += points;
            }
            if (iteratedStoriesMap != null) {
                iteratedStoriesMap.put(item.getId(), true);
            }
        }
    }

    /**
     * With no valid team or team id, the item is counted unfiltered. With a valid team, it is
     * counted only if one of its team containers belongs to that team. An item without team
     * containers is not counted.
     */
    private void countObjectiveItemByTeam(Item item, Double value, Double[] holder, Team team, Map<String, Boolean> iteratedStoriesMap) {
        if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
            if (PropertyValidator.isValid(item.getTeamContainers())) {
                boolean isTeamStory = false;
                for (int i = 0; i < item.getTeamContainers().size(); i++) {
                    isTeamStory = item.getTeamContainers().get(i).getTeam().getId().equals(team.getId());
                    if (isTeamStory)
                        break;
                }
                if (isTeamStory) {
                    countObjectiveItem(item, value, holder, iteratedStoriesMap);
                }
            }
        } else {
            countObjectiveItem(item, value, holder, iteratedStoriesMap);
        }
    }

    @Override
    public List<HashMap<String,String>> getWeightsListOfObjectiveOrGroup(BaseItem obj, Boolean isItemLinked)
    {
        List<HashMap<String,String>> okrWeightsList = new ArrayList<>();
        HashMap<String, String> objLinkCardWeight = new HashMap<>();
        for (BaseItemLink link : obj.getBaseItemLinks()) {
            // Only parent-objective, child-objective and child-group-objective links carry a
            // weight. Other link types are left out of the list.
            if(PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && PropertyValidator.isValid(link.getLinkType()) && (EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType()) ||
                    EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType())||EnumKendis.CHILD_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()))) {
                HashMap<String,String> newMap = new HashMap<>();
                newMap.put("baseItemId",link.getBaseItemId());
                newMap.put("weightage", link.getWeightage().toString());
                okrWeightsList.add(newMap);
            }
        }
        if(isItemLinked) {
            // "-1" stands for the weight of the linked cards
            objLinkCardWeight.put("weightage",obj.getLinkedCardWeights().toString());
            objLinkCardWeight.put("baseItemId","-1");
            okrWeightsList.add(objLinkCardWeight);
        }
        return okrWeightsList;
    }

    @Override
    public Double calculateValueOfSingleX(List<HashMap<String,String>> weightsList)
    {
        // Non-positive weights are ignored, and the running sum is an int. Weights 1, 1 and 2 give
        // a sum of 4 and X = 25, so the entry with weight 2 makes up 50%. If no weight is
        // positive, X stays 0.
        int sumOfAssignedWeights = 0;
        Double valueOfX = 0D;
        for (HashMap<String,String> item: weightsList)
        {
            if (Double.parseDouble(item.get("weightage")) >0  ) {
                sumOfAssignedWeights += Double.parseDouble(item.get("weightage"));
            }
        }
        if(sumOfAssignedWeights > 0 )
            valueOfX = 100D/sumOfAssignedWeights;
        return  valueOfX;
    }

    @Override
    public Double calculateOkrCompletion(BaseItem okr, boolean isJSON, Double completion, List<HashMap<String,String>> okrWeightList, Map<String,Object> excludeItemsData)
    {
        Double okrCompletion = 0D;
        Double targetValue = 0.0 ;
        Double progressValue = 0.0;
        Double startValue = 0.0;
        String progressCriteriaFieldToShow = "";
        List<Fields> okrProgressCriteriaGroupFields = getOkrProgressCriteriaGroupFields();
        if (PropertyValidator.isValid(okr.getFields())) {
                for(Fields groupField : okrProgressCriteriaGroupFields)
                {
                    if(groupField.getTitle().equals("Progress Criteria"))
                    {
                        progressCriteriaFieldToShow =(String)  okr.getFields().get(groupField.getId());
                    }
                    else if(groupField.getTitle().equals("Target Value"))
                    {

                        if (PropertyValidator.isValid(okr.getFields().get(groupField.getId()))  && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
                            targetValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
                        }
                    }
                    else if(groupField.getTitle().equals("Progress"))
                    {
                        if (PropertyValidator.isValid(okr.getFields().get(groupField.getId()))  && PropertyValidator.isValid(okr.getFields().get(groupField.getId()))) {
                            progressValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
                        }
                    }
                    else if(groupField.getTitle().equals("Start"))
                    {
                        if(PropertyValidator.isValid(okr.getFields().get(groupField.getId()))  && PropertyValidator.isValid(okr.getFields().get(groupField.getId())))
                        {
                            startValue = Double.parseDouble(okr.getFields().get(groupField.getId()).toString());
                        }
                    }
                }
                
            if (PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Objectives")) {
                Double valueOfX = calculateValueOfSingleX(okrWeightList);
                HashMap<String,String> temp = new HashMap<>();
                for (HashMap<String,String> hm : okrWeightList) {
                    // If the id appears more than once, the last matching entry wins. If the OKR
                    // is not in the list, temp stays an empty map.
                    if (hm.get("baseItemId").equals(okr.getId())) {
                        temp = hm;
                    }
                }
                if(PropertyValidator.isValid(temp))
                okrCompletion+= completion*((Double.parseDouble(temp.get("weightage")) * valueOfX)/100);

                // Clearing the criteria keeps target, progress and start out of lastUpdate. Only
                // "Target", or a criteria that is unset or unmatched, reports them.
                progressCriteriaFieldToShow = null;
            }
            else if(PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("By Items"))
            {
                Double okrCompletionValue =completion;
                okrCompletion = okrCompletionValue;
                        progressCriteriaFieldToShow = null;
            }
            else if(PropertyValidator.isValid(progressCriteriaFieldToShow) && progressCriteriaFieldToShow.equals("Target") && !Double.isNaN(targetValue) && !Double.isNaN(progressValue) )
            {
                // A start equal to the target leaves no range to measure against, so the else
                // branch measures progress against the target alone.
                if( !Double.isNaN(startValue) && !startValue.equals(targetValue))
                {
                    if(!Double.isNaN(startValue)) {
                        // The direction follows start versus target. Rising: start 10, target 50,
                        // progress 30 gives 50. Falling: start 100, target 20, progress 60 gives
                        // (100-60)/80*100 = 50. Neither branch clamps, so overshoot gives more
                        // than 100 or a negative value.
                        if (startValue < targetValue) {
                            okrCompletion = ((progressValue - startValue) / (targetValue - startValue)) * 100;
                        } else {
                            okrCompletion = ((startValue - progressValue) / (startValue - targetValue)) * 100;
                        }
                    }
                }
                else
                {
                    // A zero target leaves the completion at 0 instead of dividing by zero.
                    if(targetValue!= 0.0)
                    okrCompletion = (progressValue /targetValue) *100;
                }
            }

        }
        if(isJSON) {
            // Any earlier lastUpdate content is discarded, not merged.
            okr.setLastUpdate(new HashMap<>());
            okr.getLastUpdate().put("completion", okrCompletion);
            if (progressCriteriaFieldToShow != null) {
                okr.getLastUpdate().put("targetValue", targetValue);
                okr.getLastUpdate().put("progress", progressValue);
                // A start of 0 or below is left out of lastUpdate.
                if (startValue != null && startValue > 0) {
                    okr.getLastUpdate().put("start", startValue);
                }
            }
        }
        // Rounds to two decimals, e.g. 66.6667 becomes 66.67.
        return (double) (Math.round(okrCompletion * 100)) / 100;
    }

    @Override
    public HashMap<String, Object> getAllObjectivesAndKR(HashMap<String, Object> params) {
        HashMap<String, Object> response = new HashMap<>();

        String contextId = null;
        Boolean isMockingMode = false;

        if (params.containsKey("contextId"))
            contextId = params.get("contextId").toString();
        if (params.containsKey("isMockingMode"))
            isMockingMode = (Boolean) params.get("isMockingMode");

        WorkSpace ws = workSpaceRepository.findByIsModuleIsTrueAndModuleType(EnumWorkSpaceType.OBJECTIVES.getValue());
        // The workspace acting as the objectives module is replaced by the context id "-1" before
        // the groups are loaded.
        if (PropertyValidator.isValid(ws) && contextId != null && contextId.equals(ws.getId())) {
            contextId = "-1";
        }

        if (PropertyValidator.isValid(contextId)) {
            Set<BaseItem> objectivesAndKr = new HashSet<>(); // includes all objectives and key results
            List<BaseItem> objectiveGroups = getObjectiveGroupsWithoutItems(isMockingMode, contextId);

            for (int i = 0; i < objectiveGroups.size(); i++) {
                List<BaseItem> objectives = objectiveGroups.get(i).getBaseItemList();

                if (PropertyValidator.isValid(objectives)) {
                    for (int j = 0; j < objectives.size(); j++) {
                        BaseItem obj = objectives.get(j);

                        // create minimal objective obj
                        BaseItem objMin = new BaseItem(obj.getId(), obj.getKey(), obj.getTitle(), obj.getItemType(), obj.getBaseItemLinks(), obj.getStatus());

                        // HashSet lookup uses BaseItem's equals and hashCode. An objective already
                        // added from an earlier group is skipped together with its key results.
                        if (!objectivesAndKr.contains(objMin)) {

                            // adding minimal objective obj
                            objectivesAndKr.add(objMin);

                            List<BaseItem> keyResults = obj.getBaseItemList();

                            if (PropertyValidator.isValid(keyResults)) {
                                for (int k = 0; k < keyResults.size(); k++) {
                                    BaseItem kr = keyResults.get(k);

                                    // create minimal kr obj
                                    BaseItem krMin = new BaseItem(kr.getId(), kr.getKey(), kr.getTitle(), kr.getItemType(), kr.getBaseItemLinks(), kr.getStatus());

                                    // adding minimal kr obj
                                    objectivesAndKr.add(krMin);
                                }
                            }
                        }
                    }
                }
            }
            response.put("objectives", objectivesAndKr);
        } else
            response.put("error", "Invalid Objective Context");

        return response;
    }

    @Override
    public List<BaseItem> getObjectivesListByOkrBaseItemIds(List<String> okrLinkedObjectivesIds) {
        List<BaseItem> linkedObjectives = baseItemRepository.findByIdIn(okrLinkedObjectivesIds);
        return linkedObjectives;
    }

    @Override
    public List<Fields> getOkrProgressCriteriaGroupFields(){
        ItemType okrItemType = itemTypeRepository.findByTitle("KR");
        ItemTypeScheme okrItemTypeScheme= itemTypeSchemeRepository.findByItemType(okrItemType);
        List<Fields> okrProgressCriteriaGroupFields = new ArrayList<>();
        // Only the group fields of the first "Progress Criteria" field are taken. If there is
        // none, the list is empty.
        for (Fields field : okrItemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
            if (field.getTitle().equals("Progress Criteria")) {
                okrProgressCriteriaGroupFields.addAll(field.getGroupFields());
                break;
            }
        }
        return okrProgressCriteriaGroupFields;
    }

    @Override
    public HashMap<String, Object> checkOkrParentLinks(HashMap<String, Object> requestBody) {
        HashMap<String, Object> response = new HashMap<>();
        List<String> objectiveIds = (ArrayList<String>) requestBody.get("objectiveIds");
        String okrId = (String) requestBody.get("okrId");
        String sessionId = (String) requestBody.get("sessionId");

        Set<String> objectivesInTree = new HashSet<>();
        // The result is the union of both directions, so an objective found either way is
        // reported.
        objectivesInTree = checkExistenceOfItemInTree(okrId, sessionId, objectiveIds, "up");
        objectivesInTree.addAll(checkExistenceOfItemInTree(okrId, sessionId, objectiveIds, "down"));
        response.put("existingObjectives", objectivesInTree);
        return response;
    }

    /**
     * In "up" mode a key result follows its non-archived parent-objective links, and an objective
     * follows its non-archived child-OKR links. Recursion continues past a matching id. An item
     * that is missing, has no type or has another type, or a mode other than "up" or "down",
     * yields an empty set.
     */
    public Set<String> checkExistenceOfItemInTree(String itemId, String sessionId, List<String> objectiveIds, String mode) {

        BaseItem item = baseItemRepository.findOne(itemId);
        List<BaseItemLink> filteredLinks = new ArrayList<>();
        Set<String> objectivesInTree = new HashSet<>();

        if (mode.equals("up")) {
            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(item.getItemType().getTitle())) {
                filteredLinks = item.getBaseItemLinks().stream()
                        .filter(link -> EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());
                for (BaseItemLink link : filteredLinks) {
                    if (objectiveIds.contains(link.getBaseItemId()))
                        objectivesInTree.add(link.getBaseItemId());
                    objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
                }
            } else if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE.getCode().equals(item.getItemType().getTitle())) {
                if (objectiveIds.contains(item.getId()))
                    objectivesInTree.add(item.getId());
                filteredLinks = item.getBaseItemLinks().stream()
                        .filter(link1 -> EnumKendis.CHILD_OKR.getCode().equals(link1.getLinkType()) && PropertyValidator.isValid(link1.getBaseItemId()) && !link1.isArchive()).collect(Collectors.toList());

                if (!PropertyValidator.isValid(filteredLinks))
                    return objectivesInTree;

                for (BaseItemLink link : filteredLinks) {
                    objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
                }
            }
        } else if (mode.equals("down")) {
            if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(item.getItemType().getTitle())) {
                filteredLinks = item.getBaseItemLinks().stream()
                        .filter(link -> EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());
                // In "down" mode a key result follows parent-OKR links. The walk stops at a link
                // whose id is already among objectiveIds, unlike "up" mode, which keeps recursing
                // past a match.
                for (BaseItemLink link : filteredLinks) {
                    if (objectiveIds.contains(link.getBaseItemId())) {
                        objectivesInTree.add(link.getBaseItemId());

                    } else {
                        objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
                    }
                }
            } else if (PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE.getCode().equals(item.getItemType().getTitle())) {
                if (objectiveIds.contains(item.getId()))
                    objectivesInTree.add(item.getId());
                // Objectives in "down" mode follow both child-objective and parent-OKR links.
                filteredLinks = item.getBaseItemLinks().stream()
                        .filter(link1 -> (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link1.getLinkType())||EnumKendis.PARENT_OKR.getCode()
                                .equals(link1.getLinkType())) && PropertyValidator.isValid(link1.getBaseItemId()) && !link1.isArchive()).collect(Collectors.toList());

                if (!PropertyValidator.isValid(filteredLinks))
                    return objectivesInTree;

                for (BaseItemLink link : filteredLinks) {
                    objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
                }
            }
        }
        return objectivesInTree;
    }

    @Override
    public void copyObjectivesBaseItemLink(Map<String, String> newItemsIdsMapByOldId, String sessionId) {
        List<BaseItemLink> okrBaseItemLinks = baseItemLinkRepository.findBySessionIdAndItemIdIsNotNull(sessionId);
        for (BaseItemLink okrLink : okrBaseItemLinks) {
            if (PropertyValidator.isValid(newItemsIdsMapByOldId.get(okrLink.getItemId()))) {
                Map<String, Object> linkedItemById = okrLink.getLinkedItemById();
                // The entry is removed under the old key before it is re-added under the new key.
                // If there was no valid entry, the old key is simply dropped.
                Object obj = linkedItemById.remove(okrLink.getItemId());
                if (PropertyValidator.isValid(obj)) {
                    HashMap<String, Object> linkedItemByIdUpdated = (HashMap<String, Object>) obj;
                    if (PropertyValidator.isValid(linkedItemByIdUpdated.get("localId"))) {
                        linkedItemByIdUpdated.put("localId", newItemsIdsMapByOldId.get(okrLink.getItemId()));
                    }
                    linkedItemById.put(newItemsIdsMapByOldId.get(okrLink.getItemId()), linkedItemByIdUpdated);
                }
                okrLink.setItemId(newItemsIdsMapByOldId.get(okrLink.getItemId()));
            }
        }
        // All session links are saved in a single call, including those that were not changed.
        baseItemLinkRepository.save(okrBaseItemLinks);
    }

    @Override
    public HashMap<String, Object> loadObjectivesListByWsId(String wsId) {
        HashMap<String, Object> response = new HashMap<>();
        Query query = new Query();
        // Only the "Objective-Group" links of this session with the ART objective link type select
        // the groups. The groups are returned in ascending sequence order.
        query.addCriteria(Criteria.where("sessionId").is(wsId));
        query.addCriteria(Criteria.where("type").is("Objective-Group"));
        query.addCriteria(Criteria.where("linkType").is(EnumKendis.ART_LINK_OBJECTIVE.getCode()));
        List<BaseItemLink> baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
        List<BaseItem> objectiveGroupList = baseItemRepository.findItemsByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
        response.put("objectiveGroups", objectiveGroupList);
        return response;
    }
}
