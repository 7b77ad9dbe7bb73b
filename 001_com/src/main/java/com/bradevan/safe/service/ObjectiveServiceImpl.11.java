package com.bradevan.safe.service;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service that creates the default workflows and strategic theme types, moves an objective
 * between groups with a push message, and computes objective completion.
 */
@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    /**
     * The base item repository.
     */
    @Autowired
    private BaseItemRepository baseItemRepository;

    /**
     * The WorkFlow repository.
     */
    @Autowired
    private WorkFlowRepository workFlowRepository;

    /**
     * The status repository.
     */
    @Autowired
    private StatusRepository statusRepository;

    /**
     * The mongo template.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private StrategicThemesTypeRepository strategicThemesTypeRepository;


    /**
     * Sets only the title. Nothing is saved here.
     */
    private StrategicThemePriority createStrategicThemePriority(String title){
        StrategicThemePriority priority = new StrategicThemePriority();
        priority.setTitle(title);
        return priority;
    }

    /**
     * Creates the def customview types.
     *
     * @return the list
     * @throws Exception the exception
     */
    @Override
    public List<StrategicThemesType> createDefaultCustomViewTypes() throws Exception {

        // "Not Specified" is the only type flagged as default. All seven are saved in one call,
        // and the saved list is returned.
        List<StrategicThemesType> themesTypes = Arrays.asList(
                createStrategicThemeType("Not Specified", true),
                createStrategicThemeType("Growth & Expansion", false),
                createStrategicThemeType("Operational Efficiency", false),
                createStrategicThemeType("Customer Experience & Engagement", false),
                createStrategicThemeType("Technology & Innovation", false),
                createStrategicThemeType("Regulatory & Compliance", false),
                createStrategicThemeType("Sustainability & Social Impact", false)
        );

        // Save the list of themesTypes
        themesTypes = strategicThemesTypeRepository.save(themesTypes);

        return themesTypes;
    }

    private StrategicThemesType createStrategicThemeType(String title, boolean isDefault) {
        StrategicThemesType type = new StrategicThemesType();
        type.setTitle(title);
        type.setDefault(isDefault);
        return type;
    }

    @Override
    public WorkFlow createDefaultCustomViewWorkflow() throws Exception {
        // Create a new WorkFlow object
        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Strategic Theme Workflow");
        defaultScheme.setDefault(false); // Not the default workflow
        defaultScheme.setWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());

        // The workflow is saved before its statuses are built, so each status refers to the saved
        // instance.
        defaultScheme = workFlowRepository.save(defaultScheme);

        List<Status> statuses = Arrays.asList(
                createStatus("ToDo", "Draft", defaultScheme),
                createStatus("ToDo", "Proposed", defaultScheme),
                createStatus("ToDo", "On Hold", defaultScheme),
                createStatus("InProgress", "In Progress", defaultScheme),
                createStatus("InProgress", "At Risk", defaultScheme),
                createStatus("Done", "Completed", defaultScheme),
                createStatus("Done", "Archived", defaultScheme)
        );
        // Save the list of statuses
        statusRepository.save(statuses);
        return defaultScheme;
    }

    /**
     * Every status made here starts unarchived and belongs to the given workflow.
     */
    private Status createStatus(String category, String title, WorkFlow defaultScheme) {
        Status status = new Status();
        status.setCategory(category);
        status.setTitle(title);
        status.setArchive(false);
        status.setWorkFlow(defaultScheme);

        return status;
    }

    /**
     * Creates the default objective group workflow.
     *
     * @return the WorkFlow
     */
    @Override
    public WorkFlow createDefaultObjectiveGroupWorkflow() {
        //create workflow
        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Objective Group Workflow");
        defaultScheme.setDefault(false);
        defaultScheme.setWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
        ArrayList<Status> statusList = new ArrayList<>();
        for (int j = 0; j < 3; j++) {

            if (j == 0) {
                Status status1 = new Status();
                status1.setCategory("ToDo");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Not Started");
                statusList.add(status1);

            } else if (j == 1) {
                for (int i = 0; i < 4; i++) {
                    Status status1 = new Status();
                    status1.setCategory("InProgress");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("On Track");
                    } else if (i == 1) {
                        status1.setTitle("Off Track");
                    } else if (i == 2) {
                        status1.setTitle("At Risk");
                    } else if (i == 3) {
                        status1.setTitle("Requires Attention");
                    }

                    statusList.add(status1);
                }

            } else {
                for (int i = 0; i < 3; i++) {
                    Status status1 = new Status();
                    status1.setCategory("Done");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("Achieved");
                    } else if (i == 1) {
                        status1.setTitle("Partially Achieved");
                    } else if (i == 2) {
                        status1.setTitle("Not Achieved");
                    }
                    statusList.add(status1);
                }

            }
        }

        // The statuses keep the workflow instance created above, not the one returned here. The
        // workflow is stored before its statuses.
        defaultScheme = workFlowRepository.save(defaultScheme);
        statusRepository.save(statusList);

        return defaultScheme;
    }

    /**
     * Creates the default objective workflow.
     *
     * @return the WorkFlow
     */
    @Override
    public WorkFlow createDefaultObjectiveWorkflow() {
        //create workflow
        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Objective Workflow");
        defaultScheme.setDefault(false);
        defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE.getCode());
        ArrayList<Status> statusList = new ArrayList<>();
        // The same eight statuses as the objective group workflow, built for the OBJECTIVE type.
        for (int j = 0; j < 3; j++) {

            if (j == 0) {
                Status status1 = new Status();
                status1.setCategory("ToDo");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Not Started");
                statusList.add(status1);

            } else if (j == 1) {
                for (int i = 0; i < 4; i++) {
                    Status status1 = new Status();
                    status1.setCategory("InProgress");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("On Track");
                    } else if (i == 1) {
                        status1.setTitle("Off Track");
                    } else if (i == 2) {
                        status1.setTitle("At Risk");
                    } else if (i == 3) {
                        status1.setTitle("Requires Attention");
                    }

                    statusList.add(status1);
                }

            } else {
                for (int i = 0; i < 3; i++) {
                    Status status1 = new Status();
                    status1.setCategory("Done");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("Achieved");
                    } else if (i == 1) {
                        status1.setTitle("Partially Achieved");
                    } else if (i == 2) {
                        status1.setTitle("Not Achieved");
                    }
                    statusList.add(status1);
                }

            }
        }

        defaultScheme = workFlowRepository.save(defaultScheme);
        statusRepository.save(statusList);

        return defaultScheme;
    }


    /**
     * Creates the default key results workflow.
     *
     * @return the WorkFlow
     */
    @Override
    public WorkFlow createDefaultKeyResultsWorkflow() {
        //create workflow
        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Key Results Workflow");
        defaultScheme.setDefault(false);
        defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
        ArrayList<Status> statusList = new ArrayList<>();
        // The same eight statuses again, built for the OBJECTIVE_KEY_RESULT type.
        for (int j = 0; j < 3; j++) {

            if (j == 0) {
                Status status1 = new Status();
                status1.setCategory("ToDo");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Not Started");
                statusList.add(status1);

            } else if (j == 1) {
                for (int i = 0; i < 4; i++) {
                    Status status1 = new Status();
                    status1.setCategory("InProgress");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("On Track");
                    } else if (i == 1) {
                        status1.setTitle("Off Track");
                    } else if (i == 2) {
                        status1.setTitle("At Risk");
                    } else if (i == 3) {
                        status1.setTitle("Requires Attention");
                    }

                    statusList.add(status1);
                }

            } else {
                for (int i = 0; i < 3; i++) {
                    Status status1 = new Status();
                    status1.setCategory("Done");
                    status1.setArchive(false);
                    status1.setWorkFlow(defaultScheme);
                    if (i == 0) {
                        status1.setTitle("Achieved");
                    } else if (i == 1) {
                        status1.setTitle("Partially Achieved");
                    } else if (i == 2) {
                        status1.setTitle("Not Achieved");
                    }
                    statusList.add(status1);
                }

            }
        }

        defaultScheme = workFlowRepository.save(defaultScheme);
        statusRepository.save(statusList);

        return defaultScheme;
    }

    /**
     * Find by base item id.
     *
     * @param objectiveId id of base item
     * @return the list
     */
    public List<BaseItemLink> findByBaseItemId(String objectiveId) {
        // Reads the BaseItemLink documents whose baseItemId equals the given id. The empty list is
        // replaced by the query result.
        List<BaseItemLink> baseItemLinks = new ArrayList<BaseItemLink>();
        Query query = new Query();
        query.addCriteria(Criteria.where("baseItemId").is(objectiveId));
        baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
        return baseItemLinks;
    }

    @Override
    public List<BaseItem> updateObjectiveGroupsByIds(HashMap<String, String> requestBody) {
        HashMap<String, Object> pushJson = new HashMap<String, Object>();
        HashMap<String, Object> pushMeta = new HashMap<String, Object>();
        HashMap<String, Object> dataMap = new HashMap<String, Object>();

        // The same PushInclusionStrategy filters fields both when the caller's metaMap is read and
        // when the push metaMap is written.
        Gson gson = new GsonBuilder()
                .addSerializationExclusionStrategy(new PushInclusionStrategy())
                .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                .create();
        ObjectMapper mapper = new ObjectMapper();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        String fromGroupId = requestBody.get("fromId");
        String toGroupId = requestBody.get("toId");
        String objId = requestBody.get("objectiveId");
        String metaMap = requestBody.get("metaMap");
        // metaMap is optional. If it is not valid, pushMeta stays empty and the push carries no
        // metaMap.
        if (PropertyValidator.isValid(metaMap)) {
            pushMeta = gson.fromJson(metaMap, T.getType());
        }
        List<BaseItem> updatedGroups = new ArrayList<>();
        BaseItem fromGroup = baseItemRepository.findOne(fromGroupId);
        BaseItem toGroup = baseItemRepository.findOne(toGroupId);
        //remove from fromGroup and add to toGroup
        BaseItemLink movedObj = new BaseItemLink();
        if (PropertyValidator.isValid(fromGroup)) {
            for (BaseItemLink baseItemLink : fromGroup.getBaseItemLinks()) {
                if (PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getBaseItemId())) {
                    // If several links point at the objective, the last one found is moved.
                    if (baseItemLink.getBaseItemId().equals(objId)) {
                        movedObj = baseItemLink;
                    }
                }
            }
        }
        fromGroup.getBaseItemLinks().remove(movedObj);
        toGroup.getBaseItemLinks().add(movedObj);
        // Both groups are saved before the re-read below, so the returned list reflects the move.
        baseItemRepository.save(fromGroup);
        baseItemRepository.save(toGroup);
        //populate response
        List<String> groupIds = new ArrayList<>();
        groupIds.add(fromGroupId);
        groupIds.add(toGroupId);
        updatedGroups = baseItemRepository.findByIdIn(groupIds);
        // The push carries the in-memory group objects, not the ones just re-read.
        dataMap.put("fromGroup", fromGroup);
        dataMap.put("toGroup", toGroup);
        dataMap.put("movedObjId", objId);


        if (!pushMeta.isEmpty()) {
            //update push data
            pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
            // metaMap is nested in the push as a JSON string, not as an object.
            pushJson.put("metaMap", gson.toJson(pushMeta));
        }
        pushJson.put("push", "Self");
        pushJson.put("action", "updateObjectiveGroups");
        pushJson.put("data", dataMap);
        // A Jackson failure is only logged. No push is sent, but the groups are already saved and
        // are still returned.
        try {
            PushSender.sendMsg(mapper.writeValueAsString(pushJson));
        } catch (JsonProcessingException e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
        }


        return updatedGroups;
    }

    @Override
    public List<BaseItem> getObjectivesList(String sessionId) {
        List<BaseItem> objectiveGroupList = fetchObjectives(false, sessionId, true, null, null, false, null, null);

        return objectiveGroupList;
    }

    /**
     * Calculates the completion of the objective's linked items by the given completion criteria.
     */
    @Override
    public HashMap<String, Object> calculateCompletion(BaseItem obj, boolean isJSON, String completionCriteria, Team objectiveTeam, Map<String, Team> teams, Map<String, Container> sprints, Map<String, Object> excludedItems) {

        // Builds the completion figures for one objective. The criterion picks which pair of
        // counters is filled and which ratio becomes "completion". Every counter is returned
        // whichever criterion is used.
        HashMap<String, Object> completionData = new HashMap<String, Object>();
        Double completion = 0D;
        Double doneItems = 0D;
        Double totalDoneItems = 0D;
        Double doneChildItems = 0D;
        Double totalChildItems = 0D;
        Double doneStoryPoints = 0D;
        Double totalStoryPoints = 0D;

        Double doneTeamItems = 0D;
        Double totalTeamItems = 0D;
        Double doneTeamItemsStoryPoints = 0D;
        Double totalTeamItemsStoryPoints = 0D;
        // The list is built only for JSON output. Otherwise it stays null and is not put in the
        // result.
        List<Map<String, Object>> linkedItems = isJSON ? new ArrayList<Map<String, Object>>() : null;
        // One map serves the whole call. It is passed to every count made under the children and
        // team criteria, so counts for later linked items see stories reached through earlier
        // ones. LINKED_ITEM_STATUS passes null instead.
        Map<String, Boolean> iteratedStoriesMap = new HashMap<>();
        // A blank criterion falls back to the objective's own completion criterion.
        if (!PropertyValidator.isValid(completionCriteria)) {
            completionCriteria = obj.getCompletionCriteria();
        }

        if (obj != null && obj.getLinkedItems() != null) {
            for (Item item : obj.getLinkedItems()) {
                // An item is processed only when verifyItemsToExclude returns true. Each sub item
                // goes through the same test below.
                if (verifyItemsToExclude(item, excludedItems)) {
                    Double[] sum = null;
                    Double points = 0D;
                    Double subDone = null;
                    Double subTotal = null;
                    List<Map> subItems = null;
                    if (isJSON) {
                        subItems = new ArrayList<>();
                    }

                    // Each linked item is counted once with weight 1. Its sub items are gathered
                    // only for the JSON output and never change the counts.
                    if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
                        // Throughout, sum[0] is read as the total and sum[1] as the done amount.
                        sum = new Double[]{0D, 0D};
                        countObjectiveItem(item, 1D, sum, null);

                        if (isJSON) {
                            if (!Item.Type.UserStory.name().equals(item.getType()) && item.getSubItems() != null && item.getSubItems().size() > 0) {

                                for (Item subItem : item.getSubItems()) {
                                    if (verifyItemsToExclude(subItem, excludedItems)) {
                                        if (subItem.getStoryPoints() != null) {
                                            points = points + subItem.getStoryPoints();
                                        }
                                        subItems.add(subItem.toMap(teams, sprints));
                                    }

                                }


                            }
                        }


                    } else {
                        sum = new Double[]{0D, 0D};
                        // A user story is counted as itself. Any other type is counted only
                        // through its sub items and never on its own.
                        if (Item.Type.UserStory.name().equals(item.getType())) {
                            if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
                                countObjectiveItem(item, 1D, sum, iteratedStoriesMap);
                            } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
                                // The estimate criteria weight by story points. The status
                                // criteria weight every item as 1.
                                countObjectiveItem(item, item.getStoryPoints(), sum, iteratedStoriesMap);
                            } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
                                // The team criteria also pass objectiveTeam to the count.
                                countObjectiveItemByTeam(item, 1D, sum, objectiveTeam, iteratedStoriesMap);
                            } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
                                countObjectiveItemByTeam(item, item.getStoryPoints(), sum, objectiveTeam, iteratedStoriesMap);
                            }
                        } else {
                            if (item.getSubItems() != null && item.getSubItems().size() > 0) {
                                // A fresh pair is made for each item. An item without sub items
                                // keeps the zero pair from above, so it adds nothing to the
                                // totals.
                                sum = new Double[]{0D, 0D};

                                for (Item subItem : item.getSubItems()) {
                                    if (verifyItemsToExclude(subItem, excludedItems)) {
                                        if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
                                            countObjectiveItem(subItem, 1D, sum, iteratedStoriesMap);
                                        } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
                                            countObjectiveItem(subItem, subItem.getStoryPoints(), sum, iteratedStoriesMap);
                                        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
                                            countObjectiveItemByTeam(subItem, 1D, sum, objectiveTeam, iteratedStoriesMap);
                                        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
                                            countObjectiveItemByTeam(subItem, subItem.getStoryPoints(), sum, objectiveTeam, iteratedStoriesMap);
                                        }
                                        if (isJSON) {
                                            if (subItem.getStoryPoints() != null) {
                                                points = points + subItem.getStoryPoints();
                                            }
                                            subItems.add(subItem.toMap(teams, sprints));
                                        }
                                    }

                                }
                                if (isJSON) {
                                    // subDone and subTotal are set only here. For user stories and
                                    // under LINKED_ITEM_STATUS they stay null and reach
                                    // KendisUtils.getPercentage as null.
                                    subDone = sum[1];
                                    subTotal = sum[0];
                                }
                            }
                        }
                    }


                    // Only the counters for the chosen criterion move. The others stay 0.
                    if (sum != null) {
                        if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
                            totalDoneItems = totalDoneItems + sum[0];
                            doneItems = doneItems + sum[1];
                        } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
                            totalChildItems = totalChildItems + sum[0];
                            doneChildItems = doneChildItems + sum[1];
                        } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
                            totalStoryPoints = totalStoryPoints + sum[0];
                            doneStoryPoints = doneStoryPoints + sum[1];
                        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
                            totalTeamItems = totalTeamItems + sum[0];
                            doneTeamItems = doneTeamItems + sum[1];
                        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
                            totalTeamItemsStoryPoints = totalTeamItemsStoryPoints + sum[0];
                            doneTeamItemsStoryPoints = doneTeamItemsStoryPoints + sum[1];
                        }
                    }

                    if (isJSON) {
                        Map<String, Object> o = (Map<String, Object>) item.toMap(teams, sprints);
                        if (subItems != null && subItems.size() > 0) {
                            o.put("subItems", subItems);
                            // When at least one sub item was kept, the item's "storyPoints" in the
                            // map is replaced by the sum of its kept sub items' points. Null
                            // points are skipped.
                            o.put("storyPoints", points);
                        }
                        o.put("completion", KendisUtils.getPercentage(subDone, subTotal));
                        linkedItems.add(o);
                    }


                }
            }
        }

        if (completionCriteria.equals(EnumKendis.LINKED_ITEM_STATUS.name())) {
            // A zero total leaves completion at 0 rather than dividing by zero. The same guard is
            // used for every criterion below.
            if (totalDoneItems > 0) {
                // Gives done over total as a percentage. The next line rounds it to two decimals.
                // Adding one ulp first pushes a value stored just below a half-hundredth, such as
                // 1.005 held as 1.00499..., onto the next double so it rounds up. Example: 2 done
                // of 3 gives 66.666..., then 6666.67, which rounds to 6667 and ends as 66.67.
                completion = (doneItems / totalDoneItems) * 100;
                //round to two decimal places
                completion = (Math.round((completion + Math.ulp(completion)) * 100.00)) / 100.00;
            }
        } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_STATUS.name())) {
            if (totalChildItems > 0) {
                completion = (doneChildItems / totalChildItems) * 100;
                //round to two decimal places
                completion = (Math.round((completion + Math.ulp(completion)) * 100.00)) / 100.00;
            }
        } else if (completionCriteria.equals(EnumKendis.CHILDREN_LINKED_ITEM_ESTIMATE.name())) {
            if (totalStoryPoints > 0) {
                completion = (doneStoryPoints / totalStoryPoints) * 100;
                //round to two decimal places
                completion = (Math.round((completion + Math.ulp(completion)) * 100.00)) / 100.00;
            }
        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_STATUS.name())) {
            if (totalTeamItems > 0) {
                completion = (doneTeamItems / totalTeamItems) * 100;
                //round to two decimal places
                completion = (Math.round((completion + Math.ulp(completion)) * 100.00)) / 100.00;
            }
        } else if (completionCriteria.equals(EnumKendis.TEAM_STORY_ESTIMATE.name())) {
            if (totalTeamItemsStoryPoints > 0) {
                completion = (doneTeamItemsStoryPoints / totalTeamItemsStoryPoints) * 100;
                //round to two decimal places
                completion = (Math.round((completion + Math.ulp(completion)) * 100.00)) / 100.00;
            }
        }
        completionData.put("doneItems", doneItems);
        completionData.put("totalDoneItems", totalDoneItems);
        completionData.put("doneChildItems", doneChildItems);
        completionData.put("totalChildItems", totalChildItems);
        completionData.put("doneStoryPoints", doneStoryPoints);
        completionData.put("totalStoryPoints", totalStoryPoints);
        completionData.put("doneTeamItems", doneTeamItems);
        completionData.put("totalTeamItems", totalTeamItems);
        completionData.put("doneTeamItemsStoryPoints", doneTeamItemsStoryPoints);
        completionData.put("totalTeamItemsStoryPoints", totalTeamItemsStoryPoints);
        completionData.put("completion", completion);
        if (isJSON) {
            completionData.put("linkedItems", linkedItems);
        }
        return completionData;
    }

}
