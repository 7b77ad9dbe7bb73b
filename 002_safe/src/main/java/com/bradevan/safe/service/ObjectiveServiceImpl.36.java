package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.ModuleConfiguration;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ModuleConfigurationRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.utils.PropertyValidator;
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
    private ModuleConfigurationRepository objectiveMenuPermissionsRepository;
    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;


    @Override
    public HashMap<String, Object> cvSortCustomView(HashMap<String, Object> data) throws Exception {
        HashMap<String, Object> details = new HashMap<>();

        String viewId = (String) data.getOrDefault("viewId", null);
        Boolean isFavouriteSort = (Boolean) data.getOrDefault("isFavourite", false);
        Object seqObj = data.get("sequence");
        Double sequence = null;

        if (seqObj instanceof Long) {
            sequence = ((Long) seqObj).doubleValue();
        } else if (seqObj instanceof Double) {
            sequence = (Double) seqObj;
        } else if (seqObj instanceof Integer) {
            sequence = ((Integer) seqObj).doubleValue();
        }

        if (PropertyValidator.isValid(viewId) && PropertyValidator.isValid(sequence)) {

            ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);

            if (PropertyValidator.isValid(customView)) {

                // isFavourite chooses which of the two sequences changes, and the other one keeps
                // its value.
                if (isFavouriteSort) {
                    customView.setFavouriteSequence(sequence);
                } else {
                    customView.setSequence(sequence);
                }

                customView = objectiveCustomViewRepository.save(customView);
                details.put("customView", customView);
                details.put("success", true);
            } else {
                details.put("success", false);
            }
        } else {
            details.put("success", false);
        }

        return details;
    }

    /**
     * Returns a percentage in hundredths for the formula named by calculationItem. Only the
     * done/total pair for that formula is read. A total of zero or less, or an unknown formula
     * name, yields 0.0.
     */
    public Double calculateCompletionOnOldFormulas(HashMap<String, Object> details, String calculationItem) {
        Double completionPercentage = 0.0;
        Double doneItems = (Double) details.get("doneItems");
        Double totalDoneItems = (Double) details.get("totalDoneItems");
        Double doneChildItems = (Double) details.get("doneChildItems");
        Double totalChildItems = (Double) details.get("totalChildItems");
        Double doneStoryPoints = (Double) details.get("doneStoryPoints");
        Double totalStoryPoints = (Double) details.get("totalStoryPoints");
        Double doneTeamItems = (Double) details.get("doneTeamItems");
        Double totalTeamItems = (Double) details.get("totalTeamItems");
        Double doneTeamItemsStoryPoints = (Double) details.get("doneTeamItemsStoryPoints");
        Double totalTeamItemsStoryPoints = (Double) details.get("totalTeamItemsStoryPoints");

        if (calculationItem.equals("LINKED_ITEM_STATUS")) {
            if (totalDoneItems > 0) {
                completionPercentage = (doneItems / totalDoneItems) * 100.0;
                // Adding one ulp before rounding to hundredths pushes values stored just below a
                // .5 boundary over it. For example, 2 done of 3 gives 66.666..., which times 100
                // is 6666.67, rounds to 6667 and ends as 66.67.
                completionPercentage = Math.round((completionPercentage + Math.ulp(completionPercentage)) * 100.0) / 100.0;
            }
        } else if (calculationItem.equals("CHILDREN_LINKED_ITEM_STATUS")) {
            if (totalChildItems > 0) {
                completionPercentage = (doneChildItems / totalChildItems) * 100.0;
                completionPercentage = Math.round((completionPercentage + Math.ulp(completionPercentage)) * 100.0) / 100.0;
            }
        } else if (calculationItem.equals("CHILDREN_LINKED_ITEM_ESTIMATE")) {
            if (totalStoryPoints > 0) {
                completionPercentage = (doneStoryPoints / totalStoryPoints) * 100.0;
                completionPercentage = Math.round((completionPercentage + Math.ulp(completionPercentage)) * 100.0) / 100.0;
            }
        } else if (calculationItem.equals("TEAM_STORY_STATUS")) {
            if (totalTeamItems > 0) {
                completionPercentage = (doneTeamItems / totalTeamItems) * 100.0;
                completionPercentage = Math.round((completionPercentage + Math.ulp(completionPercentage)) * 100.0) / 100.0;
            }
        } else if (calculationItem.equals("TEAM_STORY_ESTIMATE")) {
            if (totalTeamItemsStoryPoints > 0) {
                completionPercentage = (doneTeamItemsStoryPoints / totalTeamItemsStoryPoints) * 100.0;
                completionPercentage = Math.round((completionPercentage + Math.ulp(completionPercentage)) * 100.0) / 100.0;
            }
        }
        return completionPercentage;
    }

    /**
     * Keeps the groups whose objectives or key results link to the given item in this session.
     * Both the group list and each group's objective list are changed in place. Matched groups are
     * moved out of objectiveGroupList. Unmatched objectives are removed from every group that
     * reaches the inner loop, so a group with no match stays in the input with an emptied list.
     */
    public List<BaseItem> filteredObjectivesGroupsList(List<BaseItem> objectiveGroupList, String sessionId, String jiraKey, String tfsId, String itemId, List<String> teamsList) {
        List<BaseItem> filteredObjectivesGroupsList = new ArrayList<>();

        // Walking backwards lets remove(index) run without shifting elements not yet visited. The
        // add(0, ...) below then restores the input order in the result.
        for (int index = objectiveGroupList.size() - 1; index >= 0; index--) {

            Boolean foundInGroup = false;
            BaseItem objectiveGroup = objectiveGroupList.get(index);
            List<BaseItem> objectivesList = objectiveGroup.getBaseItemList();
            BaseItemLink objGroupTeamIdLinkList = null;

            // taking the link with teamId
            for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getTeamId())) {
                    objGroupTeamIdLinkList = link;
                    break;
                }
            }

            // A group is skipped untouched when it has no objectives, no link with a team id, or a
            // team id that is neither "0" nor in teamsList. A team id of "0" passes for any teams
            // list.
            if (!(PropertyValidator.isValid(objectivesList)) || !(PropertyValidator.isValid(objGroupTeamIdLinkList)) ||
                    !(PropertyValidator.isValid(objGroupTeamIdLinkList.getTeamId())) ||
                    !(objGroupTeamIdLinkList.getTeamId().equals("0") || (!objGroupTeamIdLinkList.getTeamId().equals("0") && teamsList.contains(objGroupTeamIdLinkList.getTeamId())))) {
                continue;
            }

            for (int indexObj = objectivesList.size() - 1; indexObj >= 0; indexObj--) {
                Boolean foundInObjective = false;
                BaseItem objective = objectivesList.get(indexObj);

                if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
                    for (BaseItemLink link : objective.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link.getSessionId()) && link.getSessionId().equals(sessionId) &&
                                PropertyValidator.isValid(link.getItemId())) {
                            Map<String, Object> linkedItems = link.getLinkedItemById();

                            Iterator iterator = linkedItems.entrySet().iterator();
                            Boolean foundInLinkedItems = false;

                            while (iterator.hasNext()) {
                                Map.Entry pair = (Map.Entry) iterator.next();
                                HashMap<String, Object> linkedItem = (HashMap<String, Object>) pair.getValue();
                                String jiraKeyOnLinkedItem = (String) linkedItem.get("jiraKey");
                                String tfsIdOnLinkedItem = (String) linkedItem.get("tfsId");
                                foundInLinkedItems = foundInLinkedItems || (PropertyValidator.isValid(jiraKeyOnLinkedItem) && jiraKeyOnLinkedItem.equals(jiraKey)) ||
                                        (PropertyValidator.isValid(tfsIdOnLinkedItem) && tfsIdOnLinkedItem.equals(tfsId));
                            }

                            // An objective matches when one of its links for this session points
                            // at itemId. It also matches when any linked item on that link carries
                            // the same jiraKey or tfsId.
                            foundInObjective = link.getItemId().equals(itemId) || foundInLinkedItems;

                            if (foundInObjective) {
                                foundInGroup = true;
                                break;
                            }
                        }
                    }
                }

                List<BaseItem> okrs = objective.getBaseItemList();
                // Key results are searched only when the objective itself did not match. A single
                // matching key result keeps the whole objective with all of its key results.
                if (!foundInObjective && PropertyValidator.isValid(okrs)) {
                    for (int indexKr = okrs.size() - 1; indexKr >= 0; indexKr--) {
                        BaseItem keyResult = okrs.get(indexKr);

                        if (PropertyValidator.isValid(keyResult.getBaseItemLinks())) {
                            for (BaseItemLink link : keyResult.getBaseItemLinks()) {
                                if (PropertyValidator.isValid(link.getSessionId()) && link.getSessionId().equals(sessionId) &&
                                        PropertyValidator.isValid(link.getItemId())) {
                                    Map<String, Object> linkedItems = link.getLinkedItemById();

                                    Iterator iterator = linkedItems.entrySet().iterator();
                                    Boolean foundInLinkedItems = false;

                                    while (iterator.hasNext()) {
                                        Map.Entry pair = (Map.Entry) iterator.next();
                                        HashMap<String, Object> linkedItem = (HashMap<String, Object>) pair.getValue();
                                        String jiraKeyOnLinkedItem = (String) linkedItem.get("jiraKey");
                                        String tfsIdOnLinkedItem = (String) linkedItem.get("tfsId");
                                        foundInLinkedItems = foundInLinkedItems || (PropertyValidator.isValid(jiraKeyOnLinkedItem) && jiraKeyOnLinkedItem.equals(jiraKey)) ||
                                                (PropertyValidator.isValid(tfsIdOnLinkedItem) && tfsIdOnLinkedItem.equals(tfsId));
                                    }

                                    foundInObjective = link.getItemId().equals(itemId) || foundInLinkedItems;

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
                    objectivesList.remove(indexObj);
                }
            }

            if (foundInGroup) {
                objectiveGroup.setBaseItemList(objectivesList);
                filteredObjectivesGroupsList.add(0, objectiveGroup);
                objectiveGroupList.remove(index);
            }
        }

        return filteredObjectivesGroupsList;
    }

    /**
     * Builds the session's objective groups, ordered by sequence, with their objectives attached.
     * When OKR is enabled in the session's module configuration, the objectives' key results are
     * attached too. Returns an empty list when the session has no objective-group links or no
     * groups are found.
     */
    public List<BaseItem> getObjectiveGroupsWithoutItems(Boolean isOnlyMocking, String sessionId) {

        List<BaseItem> objectiveGroupList = new ArrayList<>();
        ArrayList<ObjectId> objectiveIds = new ArrayList<>();
        Boolean isOkrEnable = false;
        List<BaseItemLink> objectiveAndOkrBaseItemLinks = new ArrayList<>();
        HashMap<String, BaseItemLink> groupBaseItemIds = new HashMap<>();
        // Without a configuration for the session, isOkrEnable stays false and key results are
        // never loaded.
        ModuleConfiguration objectiveMenuPermission = objectiveMenuPermissionsRepository.findOneBySessionId(sessionId);
        if (PropertyValidator.isValid(objectiveMenuPermission)) {
            isOkrEnable = objectiveMenuPermission.getOkrEnabled();
        }
        List<BaseItemLink> baseItemLinks = new ArrayList<>();
        List<BaseItemLink> all = loadBaseItemLinksBySessionIdAndType(false, sessionId);
        for (BaseItemLink baseItemLink : all) {
            if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getItemId())) {
                objectiveAndOkrBaseItemLinks.add(baseItemLink);
            }
            if (PropertyValidator.isValid(baseItemLink.getType()) &&
                    baseItemLink.getType().equals("Objective-Group")) {
                baseItemLinks.add(baseItemLink);
            }
            // Every session link is keyed by its id, whatever its type, for the links(...) calls
            // below.
            groupBaseItemIds.put(baseItemLink.getId(), baseItemLink);
        }
        if (PropertyValidator.isValid(baseItemLinks)) {
            // Only links of type "Objective-Group" select the groups fetched here.
            objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
            LOGGER.debug("Objective Groups of size " + objectiveGroupList.size() + " Found");
            if (PropertyValidator.isValid(objectiveGroupList)) {
                LOGGER.debug("Going to fetch Objectives With Linked Items With in a Group............");
                // mapping the ids of the groups' objectives to their groups
                Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
                for (BaseItem objectiveGroup : objectiveGroupList) {
                    objectiveGroup.links(groupBaseItemIds);
                    for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
                        // Archived links are ignored, so objectives reachable only through
                        // archived links are never loaded. objectiveIds can hold the same id more
                        // than once when several groups link to one objective.
                        if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
                            if (!(PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId())))) {
                                objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
                            }
                            List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
                            objGroups.add(objectiveGroup);
                            objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
                            objectiveIds.add(new ObjectId(link.getBaseItemId()));
                        }
                    }
                    Status status = objectiveGroup.getStatus();
                    // The group's status is replaced by a copy holding only id, title, color and
                    // category.
                    status = new Status(status.getId(), status.getTitle(), status.getColor(), status.getCategory());
                    objectiveGroup.setStatus(status);
                }
                if (PropertyValidator.isValid(objectiveIds)) {
                    List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);

                    if (PropertyValidator.isValid(objectivesList)) {
                        Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
                        List<ObjectId> keyResultsIds = new ArrayList<>();
                        // adding the objectives to their groups and collecting their key result ids
                        for (BaseItem objective : objectivesList) {

                            //setting the status with required fields
                            if (PropertyValidator.isValid(objective.getStatus())) {
                                Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(),
                                        objective.getStatus().getColor(), objective.getStatus().getCategory());
                                objective.setStatus(status);
                            }

                            // With isOnlyMocking, links(...) is skipped for objectives and key
                            // results, while groups always go through it.
                            if (!isOnlyMocking) {
                                objective.links(groupBaseItemIds);
                            }
                            // An objective linked from several groups is attached to each of them.
                            if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
                                List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
                                for (BaseItem parent : parents) {
                                    setBaseItemInParent(parent, objective);
                                    if (isOkrEnable) {
                                        // The backward loop lets archived links be removed by
                                        // index without skipping the next link. This runs once per
                                        // parent group, so an objective in two groups adds its key
                                        // result ids twice. The map entry is then overwritten with
                                        // the same objective.
                                        for (int i = objective.getBaseItemLinks().size() - 1; i >= 0; i--) {
                                            BaseItemLink link = objective.getBaseItemLinks().get(i);
                                            if (link.isArchive()) {
                                                objective.getBaseItemLinks().remove(i);
                                            } else if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() && PropertyValidator.isValid(link.getLinkType()) &&
                                                    !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()) && !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())) {
                                                // Only links that are neither the parent-group link
                                                // nor the child link are collected as key result
                                                // ids.
                                                keyResultsIds.add(new ObjectId(link.getBaseItemId()));
                                                keyResultMappedByObjective.put(link.getBaseItemId(), objective);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // fetching the key results and adding them to their objectives
                        if (isOkrEnable && PropertyValidator.isValid(keyResultsIds)) {
                            List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
                            keyResultsList.forEach(keyResult -> {
                                if (!isOnlyMocking) {
                                    keyResult.links(groupBaseItemIds);
                                }

                                //setting the status with required fields
                                if (PropertyValidator.isValid(keyResult.getStatus())) {
                                    Status status = new Status(keyResult.getStatus().getId(), keyResult.getStatus().getTitle(),
                                            keyResult.getStatus().getColor(), keyResult.getStatus().getCategory());
                                    keyResult.setStatus(status);
                                }
                                // A key result linked from several objectives is attached only to
                                // the last objective that listed it.
                                setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
                            });
                        }
                    }
                }
            }
        }
        return objectiveGroupList;
    }
}
