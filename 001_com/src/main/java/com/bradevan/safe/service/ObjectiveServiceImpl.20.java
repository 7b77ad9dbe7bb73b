package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private ModuleConfigurationRepository objectiveMenuPermissionsRepository;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;



    @Override
    public HashMap<String, Object> cvArchieveCustomView(HashMap<String, Object> params) {
        Boolean archive = (Boolean) params.get("archive");
        String viewId = (String) params.get("viewId");

        HashMap<String, Object> response = new HashMap<String, Object>();
        ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);
        if (PropertyValidator.isValid(customView)) {
            customView.setRowStatus(archive ? 1 : 0);

            List<String> groupIds = new ArrayList<String>();
            if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
                for (BaseItemLink link : customView.getBaseItemLinks()) {
                    if (PropertyValidator.isValid(link)) {
                        if (link.getType().equals("objective-group")) {
                            groupIds.add(link.getBaseItemId());
                        }
                    }
                }
            }

            List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);
            for (BaseItem group : objectiveGroupList) {
                group.setArchive(true);

                baseItemRepository.save(group);

                group.getBaseItemLinks().forEach((link) -> {
                    if (!PropertyValidator.isValid(link.getBaseItemId())) {
                        if (!link.getType().equals("custom-view")) {
                            link.setArchive(true);
                            baseItemLinkRepository.save(link);
                        }
                    }
                });

                AuditLog auditLogEntry = new AuditLog();
                auditLogEntry.setEventType("CUSTOM_OBJECTIVE_DELETE");
                auditLogEntry.setEventText("Custom Objective " + group.getTitle() + " deleted");
                auditLogEntry.setSessionId("-1");
                auditLogRepository.save(auditLogEntry);
            }

            objectiveCustomViewRepository.save(customView);

            response.put("success", true);
            response.put("view", customView);
        } else {
            response.put("success", false);
        }

        return response;
    }

    @Override
    public HashMap<String, Object> cvLinkGroupsToCustomView(HashMap<String, Object> params) {
        String viewId = (String) params.get("viewId");
        List<String> selectedGropIds = (List<String>) params.get("selectedGropIds");

        HashMap<String, Object> response = new HashMap<String, Object>();
        ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);
        if (PropertyValidator.isValid(customView)) {
            if (PropertyValidator.isValid(selectedGropIds)) {
                HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                for (String gId : selectedGropIds) {
                    duplicationCheckMap.put(gId, gId);
                }

                boolean alreadyExist = false;
                if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
                    for (BaseItemLink link : customView.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link)) {
                            if (link.getType().equals("objective-group")) {
                                if (duplicationCheckMap.containsKey(link.getBaseItemId())) {
                                    alreadyExist = true;

                                    break;
                                }
                            }
                        }
                    }
                }

                if (alreadyExist) {
                    response.put("success", false);
                    response.put("reason", "One or more group is already linked");
                } else {
                    ArrayList<BaseItemLink> baseItemLinksToSave = new ArrayList<BaseItemLink>();
                    List<BaseItem> objectiveGroups = baseItemRepository.findByIdIn(selectedGropIds);
                    if (customView.getBaseItemLinks() == null) {
                        customView.setBaseItemLinks(new ArrayList<BaseItemLink>());
                    }

                    for (String gId : selectedGropIds) {
                        BaseItemLink link = new BaseItemLink();
                        link.setId(ObjectId.get().toString());
                        link.setType("objective-group");
                        link.setBaseItemId(gId);

                        baseItemLinksToSave.add(link);
                        customView.getBaseItemLinks().add(link);
                    }

                    for (BaseItem objectiveGroup : objectiveGroups) {
                        BaseItemLink link = new BaseItemLink();
                        link.setId(ObjectId.get().toString());
                        link.setType("custom-view");
                        link.setBaseItemId(customView.getId());

                        baseItemLinksToSave.add(link);
                        if (objectiveGroup.getBaseItemLinks() == null) {
                            objectiveGroup.setBaseItemLinks(new ArrayList<BaseItemLink>());
                        }
                        objectiveGroup.getBaseItemLinks().add(link);
                    }

                    baseItemLinkRepository.save(baseItemLinksToSave);
                    baseItemRepository.save(objectiveGroups);

                    objectiveCustomViewRepository.save(customView);

                    response.put("success", true);
                    response.put("view", customView);
                }
            } else {
                response.put("success", false);
                response.put("reason", "No group to link");
            }
        } else {
            response.put("success", false);
            response.put("reason", "No custom view found");
        }

        return response;
    }

    @Override
    public HashMap<String, Object> cvMarkViewFavourite(String id, HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();
        String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();

        ObjectiveCustomView view = objectiveCustomViewRepository.findOne(id);

        if (PropertyValidator.isValid(view) && PropertyValidator.isValid(userId)) {
            if (!PropertyValidator.isValid(view.getFavouriteUserList())) {
                view.setFavouriteUserList(new ArrayList<String>());
            }

            // toggles the favourite state of the view for this user
            if (view.getFavouriteUserList().contains(userId)) {
                view.getFavouriteUserList().remove(userId);

                view.setFavouriteSequence(null);
            } else {
                view.getFavouriteUserList().add(userId);

                view.setFavouriteSequence((double) (System.nanoTime() / 100000));
            }

            view = objectiveCustomViewRepository.save(view);

            response.put("customView", view);
            response.put("success", true);
        } else {
            response.put("reason", "no custom view found or invalid user id");
            response.put("success", false);
        }

        return response;
    }

    @Override
    public HashMap<String, Object> cvSortCustomView(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<String, Object>();
        String viewId = (String) requestBody.getOrDefault("viewId", null);
        Boolean isFavouriteSort = (Boolean) requestBody.getOrDefault("isFavourite", false);

        Object sequenceObj = requestBody.get("sequence");
        Double sequence = null;
        if (sequenceObj instanceof Long) {
            sequence = ((Long) sequenceObj).doubleValue();
        } else if (sequenceObj instanceof Double) {
            sequence = (Double) sequenceObj;
        } else if (sequenceObj instanceof Integer) {
            sequence = ((Integer) sequenceObj).doubleValue();
        }

        if (PropertyValidator.isValid(viewId) && PropertyValidator.isValid(sequence)) {
            ObjectiveCustomView view = objectiveCustomViewRepository.findOne(viewId);
            if (PropertyValidator.isValid(view)) {
                if (isFavouriteSort) {
                    view.setFavouriteSequence(sequence);
                } else {
                    view.setSequence(sequence);
                }

                view = objectiveCustomViewRepository.save(view);

                response.put("customView", view);
                response.put("success", true);
            } else {
                response.put("success", false);
            }
        } else {
            response.put("success", false);
        }

        return response;
    }

    public Double calculateCompletionOnOldFormulas(HashMap<String, Object> calculationData, String completionCriteria) {
        Double completion = 0.0;
        Double doneItems = (Double) calculationData.get("doneItems");
        Double totalDoneItems = (Double) calculationData.get("totalDoneItems");

        Double doneChildItems = (Double) calculationData.get("doneChildItems");
        Double totalChildItems = (Double) calculationData.get("totalChildItems");

        Double doneStoryPoints = (Double) calculationData.get("doneStoryPoints");
        Double totalStoryPoints = (Double) calculationData.get("totalStoryPoints");

        Double doneTeamItems = (Double) calculationData.get("doneTeamItems");
        Double totalTeamItems = (Double) calculationData.get("totalTeamItems");

        Double doneTeamItemsStoryPoints = (Double) calculationData.get("doneTeamItemsStoryPoints");
        Double totalTeamItemsStoryPoints = (Double) calculationData.get("totalTeamItemsStoryPoints");

        // percentage rounded to two decimals
        if (completionCriteria.equals("LINKED_ITEM_STATUS")) {
            if (totalDoneItems > 0) {
                completion = (doneItems / totalDoneItems) * 100;
                completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
            }
        } else if (completionCriteria.equals("CHILDREN_LINKED_ITEM_STATUS")) {
            if (totalChildItems > 0) {
                completion = (doneChildItems / totalChildItems) * 100;
                completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
            }
        } else if (completionCriteria.equals("CHILDREN_LINKED_ITEM_ESTIMATE")) {
            if (totalStoryPoints > 0) {
                completion = (doneStoryPoints / totalStoryPoints) * 100;
                completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
            }
        } else if (completionCriteria.equals("TEAM_STORY_STATUS")) {
            if (totalTeamItems > 0) {
                completion = (doneTeamItems / totalTeamItems) * 100;
                completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
            }
        } else if (completionCriteria.equals("TEAM_STORY_ESTIMATE")) {
            if (totalTeamItemsStoryPoints > 0) {
                completion = (doneTeamItemsStoryPoints / totalTeamItemsStoryPoints) * 100;
                completion = Math.round((completion + Math.ulp(completion)) * 100.0) / 100.0;
            }
        }

        return completion;
    }

    public List<BaseItem> filteredObjectivesGroupsList(List<BaseItem> objectiveGroupList, String sessionId, String jiraKey, String tfsId, String itemId, List<String> teamsList) {
        List<BaseItem> filteredGroupList = new ArrayList<BaseItem>();

        for (int i = objectiveGroupList.size() - 1; i >= 0; i--) {
            Boolean foundInGroup = false;
            BaseItem objGroup = objectiveGroupList.get(i);
            List<BaseItem> objectives = objGroup.getBaseItemList();

            BaseItemLink teamIdLink = null;
            for (BaseItemLink link : objGroup.getBaseItemLinks()) {
                if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                    teamIdLink = link;
                    break;
                }
            }

            if (PropertyValidator.isValid(objectives) && PropertyValidator.isValid(teamIdLink) && PropertyValidator.isValid(teamIdLink.getTeamId()) && (teamIdLink.getTeamId().equals("0") || (!teamIdLink.getTeamId().equals("0") && teamsList.contains(teamIdLink.getTeamId())))) {
                for (int j = objectives.size() - 1; j >= 0; j--) {
                    Boolean foundInObjective = false;
                    BaseItem obj = objectives.get(j);

                    if (PropertyValidator.isValid(obj.getBaseItemLinks())) {
                        for (BaseItemLink objLink : obj.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(objLink.getSessionId()) && objLink.getSessionId().equals(sessionId) && PropertyValidator.isValid(objLink.getItemId())) {
                                Map<String, Object> linkedItemById = objLink.getLinkedItemById();

                                @SuppressWarnings("rawtypes")
                                Iterator iterator = linkedItemById.entrySet().iterator();
                                Boolean foundAsRestored = false;
                                while (iterator.hasNext()) {
                                    @SuppressWarnings("rawtypes")
                                    Map.Entry pair = (Map.Entry) iterator.next();
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> linkedItemDataMap = (HashMap<String, Object>) pair.getValue();

                                    String jiraKeyFound = (String) linkedItemDataMap.get("jiraKey");
                                    String tfsIdFound = (String) linkedItemDataMap.get("tfsId");

                                    foundAsRestored = (PropertyValidator.isValid(jiraKeyFound) && jiraKeyFound.equals(jiraKey)) || (PropertyValidator.isValid(tfsIdFound) && tfsIdFound.equals(tfsId));
                                }

                                foundInObjective = (objLink.getItemId().equals(itemId) || foundAsRestored);

                                if (foundInObjective) {
                                    foundInGroup = true;
                                    break;
                                }
                            }
                        }
                    }

                    List<BaseItem> okrs = obj.getBaseItemList();
                    if (!foundInObjective && PropertyValidator.isValid(okrs)) {
                        for (int k = okrs.size() - 1; k >= 0; k--) {
                            BaseItem okr = okrs.get(k);

                            if (PropertyValidator.isValid(okr.getBaseItemLinks())) {
                                for (BaseItemLink okrLink : okr.getBaseItemLinks()) {
                                    if (PropertyValidator.isValid(okrLink.getSessionId()) && okrLink.getSessionId().equals(sessionId) && PropertyValidator.isValid(okrLink.getItemId())) {
                                        Map<String, Object> linkedItemById = okrLink.getLinkedItemById();

                                        @SuppressWarnings("rawtypes")
                                        Iterator iterator = linkedItemById.entrySet().iterator();
                                        Boolean foundAsRestored = false;
                                        while (iterator.hasNext()) {
                                            @SuppressWarnings("rawtypes")
                                            Map.Entry pair = (Map.Entry) iterator.next();
                                            @SuppressWarnings("unchecked")
                                            Map<String, Object> linkedItemDataMap = (HashMap<String, Object>) pair.getValue();

                                            String jiraKeyFound = (String) linkedItemDataMap.get("jiraKey");
                                            String tfsIdFound = (String) linkedItemDataMap.get("tfsId");

                                            foundAsRestored = (PropertyValidator.isValid(jiraKeyFound) && jiraKeyFound.equals(jiraKey)) || (PropertyValidator.isValid(tfsIdFound) && tfsIdFound.equals(tfsId));
                                        }

                                        foundInObjective = (okrLink.getItemId().equals(itemId) || foundAsRestored);

                                        if (foundInObjective) {
                                            foundInGroup = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (foundInObjective) {
                                foundInGroup = true;
                                break;
                            }
                        }
                    }

                    if (!foundInObjective) {
                        objectives.remove(j);
                    }
                }

                if (foundInGroup) {
                    objGroup.setBaseItemList(objectives);
                    filteredGroupList.add(0, objGroup);
                    objectiveGroupList.remove(i);
                }
            }
        }

        return filteredGroupList;
    }

    public List<BaseItem> getObjectiveGroupsWithoutItems(Boolean isMockingMode, String sessionId) {
        List<BaseItem> objectiveGroupList = new ArrayList<BaseItem>();
        ArrayList<ObjectId> objectiveIds = new ArrayList<ObjectId>();
        Boolean isOkrEnabled = false;
        List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
        HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<String, BaseItemLink>();

        ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
        if (PropertyValidator.isValid(objectiveMenuPermission)) {
            isOkrEnabled = objectiveMenuPermission.getOkrEnabled();
        }

        List<BaseItemLink> baseItemLinks = new ArrayList<BaseItemLink>();

        List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(false, sessionId);
        for (BaseItemLink baseItemLink : all) {
            if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
                objectiveAndOkrBaseItemLinks.add(baseItemLink);
            }

            if (PropertyValidator.isValid(baseItemLink.getType()) && baseItemLink.getType().equals("Objective-Group")) {
                baseItemLinks.add(baseItemLink);
            }

            groupBaseItemIds.put(baseItemLink.getId(), baseItemLink);
        }

        if (PropertyValidator.isValid(baseItemLinks)) {
            objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
            LOGGER.debug("Objective Groups of size " + objectiveGroupList.size() + " Found");

            if (PropertyValidator.isValid(objectiveGroupList)) {
                LOGGER.debug("Going to fetch Objectives With Linked Items With in a Group............");

                Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<String, List<BaseItem>>();
                for (BaseItem objectiveGroup : objectiveGroupList) {
                    objectiveGroup.links(groupBaseItemIds);

                    for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                            if (!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))) {
                                objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<BaseItem>());
                            }

                            List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
                            objGroups.add(objectiveGroup);

                            objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
                            objectiveIds.add(new ObjectId(link.getBaseItemId()));
                        }
                    }

                    Status status = objectiveGroup.getStatus();
                    status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                    objectiveGroup.setStatus(status);
                }


                if (PropertyValidator.isValid(objectiveIds)) {
                    List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);

                    if (PropertyValidator.isValid(objectivesList)) {
                        Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
                        List<ObjectId> keyResultsIds = new ArrayList<>();

                        for (BaseItem objective : objectivesList) {
                            if (PropertyValidator.isValid(objective.getStatus())) {
                                Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                                objective.setStatus(status);
                            }

                            if (!isMockingMode) {
                                objective.links(groupBaseItemIds);
                            }

                            if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
                                List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
                                for (BaseItem parent : parents) {
                                    setBaseItemInParent(parent, objective);

                                    if (isOkrEnabled) {
                                        for (int i = objective.getBaseItemLinks().size() - 1; i >= 0; i--) {
                                            BaseItemLink link = objective.getBaseItemLinks().get(i);
                                            if (link.isArchive()) {
                                                objective.getBaseItemLinks().remove(i);
                                            } else {
                                                if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                                                    if (PropertyValidator.isValid(link.getLinkType()) && !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
                                                        keyResultsIds.add(new ObjectId(link.getBaseItemId()));
                                                        keyResultMappedByObjective.put(link.getBaseItemId(), objective);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (isOkrEnabled) {
                            if (PropertyValidator.isValid(keyResultsIds)) {
                                List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                                keyResultsList.forEach(keyResult -> {
                                    if (!isMockingMode) {
                                        keyResult.links(groupBaseItemIds);
                                    }

                                    if (PropertyValidator.isValid(keyResult.getStatus())) {
                                        Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(), keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                                        keyResult.setStatus(status);
                                    }

                                    setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
                                });
                            }
                        }
                    }
                }
            }
        }

        return objectiveGroupList;
    }
}
