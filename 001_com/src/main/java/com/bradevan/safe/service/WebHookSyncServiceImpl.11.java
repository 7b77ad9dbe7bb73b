package com.bradevan.safe.service;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.WebhookActivityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value="WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private RTItemTfsSyncService rtItemTfsSyncService;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    /**
     * This method is used to map an item with corresponding item sync mapper and set fields of item related to that
     * mapping
     *
     * @param childItem      Sub item that we need to map
     * @param parentItem     Parent item for the sub item. Its session and team containers are used for the matching
     * @param syncMappers    List of sync mappers to match against
     * @param iterationPath  Iteration path for the sub item
     * @param areaPath       Area path for the sub item
     * @param tfsTeamMapping team mapping
     * @return the map holding the previous ("old") and the newly assigned ("new") team container
     */
    private HashMap<String, TeamContainer> mapItemFromItemSyncMapper(Item childItem, Item parentItem,
                                                                     List<ItemSyncMapper> syncMappers, String iterationPath, String areaPath,
                                                                     HashMap<String, TFSTeamMapping> tfsTeamMapping,
                                                                     List<TFSAlmConfigurations> almConfigs, Session session) {
        boolean itemMapped = false;
        HashMap<String, TeamContainer> teamContainersMap = new HashMap<>();

        // Read the child's current first team container before line 68 empties the list. It is
        // returned under "old", and its team and container are copied onto the item.
        if (PropertyValidator.isValid(childItem.getTeamContainers())) {
            teamContainersMap.put("old", childItem.getTeamContainers().get(0));
            childItem.setContainer(childItem.getTeamContainers().get(0).getContainer());
            childItem.setTeam(childItem.getTeamContainers().get(0).getTeam());
        }

        // From here the child has no team containers unless a mapper assigns one. If nothing
        // matches, it stays empty.
        childItem.setTeamContainers(new ArrayList<>());

        if (PropertyValidator.isValid(iterationPath)) {
            List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();
            // Clear the flag before the loop. Any mapper whose sprint matches and whose team is in
            // tfsTeamMapping sets it, even if the area path check below then rejects that mapper.
            // So the cause at 124 is recorded only when no mapper gets past the sprint and team
            // test.
            WebhookActivityUtil.getInstance()
                    .putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            for (ItemSyncMapper x : syncMappers) {
                if (PropertyValidator.isValid(x) && PropertyValidator.isValid(x.getTfsSprint())
                        && iterationPath.equals(x.getTfsSprint().getIterationPath())
                        && tfsTeamMapping.containsKey(x.getTeam().getId())) {

                    WebhookActivityUtil.getInstance()
                            .putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", true);

                    Session itemSession = null;
                    if (PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getSessionBoards())) {
                        itemSession = parentItem.getSessionBoards().get(0).getSession();
                    }
                    // Area paths are checked only when the parent's first session board has a
                    // session with area paths enabled. With no parent, no boards or area paths
                    // disabled, every mapper that matches sprint and team is accepted. This
                    // session is separate from the session parameter.
                    if (itemSession != null && !itemSession.getAreaPathDisabled()) {
                        TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(x.getTeam().getId());
                        // With area paths enabled, a blank area path never matches a mapper.
                        if (PropertyValidator.isValid(areaPath)) {
                            if (_tfsTeamMapping.getIncludeSubAreaPaths()) {
                                // The trailing backslash limits matches to real sub areas: "A\\B"
                                // accepts "A\\B" and "A\\B\\C" but not "A\\BC".
                                boolean check1 = areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                        || areaPath.startsWith(_tfsTeamMapping.getTfsAreaPath() + "\\");
                                boolean check2 = true;
                                if (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())) {
                                    check2 = false;
                                    for (String aPath : _tfsTeamMapping.getTfsAreaPathsForTeam()) {
                                        if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
                                            check2 = true;
                                            break;
                                        }
                                    }
                                }
                                if (check1 || check2) {
                                    matchedSyncMappers.add(x);
                                }

                            } else if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                    || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
                                    && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                                matchedSyncMappers.add(x);
                            }
                        }
                    } else {
                        matchedSyncMappers.add(x);
                    }
                }
            }
            if (WebhookActivityUtil.getInstance()
                    .getConditionCheckerValue("tfsTeamMapping.containsKey(x.getTeam().getId())")) {
                WebhookActivityUtil.getInstance()
                        .putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            } else {
                WebhookActivityUtil.getInstance()
                        .putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
                WebhookActivityUtil.getInstance()
                .addOneTfsCausedBy("Team mapping does not contain ID for sync mappers.");

            }

            if (PropertyValidator.isValid(matchedSyncMappers)) {
                // Among several matches, keep only the first whose team mapping names this area
                // path exactly. If none does, all matches are kept and handled in the loop below.
                if (matchedSyncMappers.size() > 1) {
                    for (ItemSyncMapper syncMapper : matchedSyncMappers) {
                        TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());
                        if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath()) || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())
                                && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                            matchedSyncMappers.clear();
                            matchedSyncMappers.add(syncMapper);
                            break;
                        }
                    }
                }
                WebhookActivityUtil.getInstance()
                        .putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

                    // A matching parent container replaces the child's whole list. With several
                    // mappers, the last one that matches a parent container decides.
                    if (PropertyValidator.isValid(parentItem.getTeamContainers())) {
                        for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
                            if (PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null
                                    && itemSyncMapper.getContainer() != null
                                    && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
                                    && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {

                                WebhookActivityUtil.getInstance()
                                        .putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", true);

                                childItem.setTeamContainers(new ArrayList<>());
                                childItem.getTeamContainers().add(parentTeamContainer);
                                teamContainersMap.put("new", parentTeamContainer);
                                itemMapped = true;
                                childItem.applySprintDates(session, null, null);
                                break;
                            }
                        }
                    }
                    // A new container is built only while nothing has matched a parent container.
                    if (!itemMapped && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
                        /* No team container of the parent matches the sync mapper,
                            so a new team container is created for the child */
                        TeamContainer teamContainer = new TeamContainer();
                        teamContainer.setTeam(itemSyncMapper.getTeam());
                        teamContainer.setContainer(itemSyncMapper.getContainer());
                        // The new container takes its tenant from the first ALM configuration, if
                        // that has one.
                        if (!PropertyValidator.isValid(teamContainer.getTenant()) && PropertyValidator.isValid(almConfigs)
                                && PropertyValidator.isValid(almConfigs.get(0)) && PropertyValidator.isValid(almConfigs.get(0).getTenant())) {
                            teamContainer.setTenant(almConfigs.get(0).getTenant());
                        }
                        teamContainer.setSuspendActivity(true);
                        // Keep the instance returned by save, since that is the one attached to
                        // the child and the parent.
                        teamContainer = teamContainerRepository.save(teamContainer);
                        childItem.setTeamContainers(new ArrayList<>());
                        teamContainersMap.put("new", teamContainer);
                        childItem.getTeamContainers().add(teamContainer);
                        childItem.applySprintDates(session, null, null);

                        if (!PropertyValidator.isValid(parentItem.getTeamContainers())) {
                            parentItem.setTeamContainers(new ArrayList<>());
                        }
                        // Adding the new container to the parent lets a later mapper with the same
                        // team and container match it in the loop above.
                        parentItem.getTeamContainers().add(teamContainer);
                    }
                }
                if (!WebhookActivityUtil.getInstance()
                        .getConditionCheckerValue("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())")) {
                    WebhookActivityUtil.getInstance()
                            .putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                } else {
                    WebhookActivityUtil.getInstance()
                            .putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                    WebhookActivityUtil.getInstance()
                    .addOneTfsCausedBy("Could not match parent sync mapping with any team container mapping for item.");
                }
            } else {
                WebhookActivityUtil.getInstance()
                .addOneTfsCausedBy("Provided sprint: " + iterationPath + " or provided Area path: " + areaPath +" does not match with any mapped sprints.");
            }
        }
        // "old" is present only if the child had a team container. "new" is present only if one
        // was matched or created. Callers must allow for either key being absent.
        return teamContainersMap;
    }

    // Keyed by session id, TFS project, item type and status title
    private HashMap<String, Status> getStatusesMap(List<Status> statuses) {
        HashMap<String, Status> statusMap = new HashMap<>();
        for (Status status : statuses) {
            String key = status.getSessionId() + status.getTfsProject() + status.getItemType() + status.getTitle();
            statusMap.put(key, status);
        }
        return statusMap;
    }

    /**
     * Builds an Item from the JSON of a TFS work item and its fields.
     *
     * @return the new item
     */
    private Item getKendisItemFromTFSItem(JSONObject itemObject, JSONObject tfsFields, Map<String, Object> extraFields, Map<String, TFSProject> tfsProjectsMap, Map<String, TFSProject> tfsProjectsMapByName) {
        Item item = new Item();
        item.setId(ObjectId.get().toString());
        // The "sequence" entry must be a non-null Double, because the unboxing fails otherwise.
        // For example, 5000.0 becomes 6000.0 for both sequences.
        item.setSequence((Double) extraFields.get("sequence") + 1000.0);//Increasing the sequence at the bottom
        item.setBacklogSequence((Double) extraFields.get("sequence") + 1000.0);//Increasing the sequence at the bottom
        String tfsId = null;
        // "workItemId" is preferred over "id". If both are null, tfsId stays null.
        if (!itemObject.isNull("workItemId")) {
            tfsId = itemObject.getString("workItemId");
        } else if (!itemObject.isNull("id")) {
            tfsId = itemObject.getString("id");
        }
        try {
            // A missing url or rev throws JSONException, which is caught at the end. The item is
            // then returned with only its id and sequences set.
            String url = itemObject.getString("url");
            String rev = itemObject.getString("rev");
            String areaPath = (String) tfsFields.get("System.AreaPath");
            String teamProject = (String) tfsFields.get("System.TeamProject");
            String title = (String) tfsFields.get("System.Title");
            String state = (String) tfsFields.get("System.State");
            String workItemType = (String) tfsFields.get("System.WorkItemType");
            // The html link is preferred. The parent link is used only when html is absent.
            if (!itemObject.isNull("_links")) {
                JSONObject links = itemObject.getJSONObject("_links");
                if (!links.isNull("html")) {
                    JSONObject linkHTML = links.getJSONObject("html");
                    item.setTfsURL(linkHTML.getString("href"));
                } else if (!links.isNull("parent")) {
                    JSONObject linkHTML = links.getJSONObject("parent");
                    item.setTfsURL(linkHTML.getString("href"));
                }
            }
            String[] urlComponents = url.split("/");
            String projectId = null;
            if (urlComponents.length >= 9) {
                projectId = urlComponents[4];
            } else {
                projectId = urlComponents[3];
            }
            try {
                TFSProject tfsProject = null;
                try {
                    // Look up by id first, then by project name. A name hit replaces projectId
                    // with that project's TFS id. An unknown name throws on the null project, is
                    // logged, and leaves tfsProject null and projectId as taken from the URL.
                    if (tfsProjectsMap.containsKey(projectId))
                        tfsProject = tfsProjectsMap.get(projectId);
                    else {
                        tfsProject = tfsProjectsMapByName.get(teamProject);
                        projectId = tfsProject.getTfsId();
                    }

                } catch (Exception ex) {
                    LOGGER.debug("tfsId : " + tfsId + " : " + "Item Project " + teamProject + " doesn't not exist in kendis");
                }
                if (PropertyValidator.isValid(tfsProject)) {
                    if (PropertyValidator.isValid(tfsProject.getIconByItemType())) {
                        String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
                        item.setTfsItemTypeIcon(itemTypeIconUrl);
                    } else {
                        item.setTfsItemTypeIcon(null);
                    }
                    // Features use the item estimation and due date fields, user stories the sub
                    // item ones. Other types get neither.
                    if (Item.FEATURE.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getItemEstimationField())
                                && !tfsFields.isNull(tfsProject.getItemEstimationField())) {
                            // The value may arrive as a number or a string, so it is turned into
                            // text before parsing. Non-numeric text throws NumberFormatException,
                            // which neither catch here handles.
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint))
                                storyPoint = StringUtils.round(storyPoint, 2);
                            item.setStoryPoints(storyPoint);
                        }
                        if (PropertyValidator.isValid(tfsProject.getItemDueDateField())
                                && !tfsFields.isNull(tfsProject.getItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }
                    } else if (Item.USER_STORY.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField())
                                && !tfsFields.isNull(tfsProject.getSubItemEstimationField())) {
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint))
                                storyPoint = StringUtils.round(storyPoint, 2);
                            item.setStoryPoints(storyPoint);
                        }
                        if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField())
                                && !tfsFields.isNull(tfsProject.getSubItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }
                    }
                    if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
                        for (HashMap<String, String> field : tfsProject.getSelectedFields()) {
                            String key = field.get("referenceName");
                            String type = field.get("type");
                            ItemJiraFieldMap fieldMap = null;
                            boolean newField = false;
                            // The item is new, so this finds an entry only when the selected
                            // fields repeat a referenceName. The later repeat then overwrites that
                            // entry's name, type and value instead of adding another.
                            if (PropertyValidator.isValid(item.getTfsFieldMap())) {
                                fieldMap = item.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key))
                                        .findAny().orElse(null);
                            }
                            if (fieldMap == null) {
                                fieldMap = new ItemJiraFieldMap();
                                newField = true;
                            }
                            fieldMap.setKey(key);
                            fieldMap.setName(field.get("name"));
                            fieldMap.setType(field.get("type"));
                            if (tfsFields.has(key)) {
                                Object value = tfsFields.get(key);
                                // Numbers, booleans and dateTime values are stored as text. Other
                                // types are stored only when the value is a String, so objects
                                // leave the value unset. A key absent from the fields still gets
                                // an entry, with no value.
                                if (type.equals("integer") || type.equals("double") || type.equals("boolean") || type.equals("dateTime")) {
                                    String _value = String.valueOf(value);
                                    fieldMap.setValue(_value);
                                } else if (value instanceof String) {
                                    fieldMap.setValue((String) value);
                                }
                            }
                            if (newField) {
                                if (item.getTfsFieldMap() == null) {
                                    item.setTfsFieldMap(new ArrayList<>());
                                }
                                item.getTfsFieldMap().add(fieldMap);
                            }
                        }
                    }
                }
            } catch (ClassCastException castException) {
                castException.printStackTrace();
                LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(castException));
            }
            // Same key order as getStatusesMap. "statusMap" in extraFields must be a HashMap. An
            // unknown combination sets the status to null.
            String statusKey = (String) extraFields.get("sessionId") + teamProject + workItemType + state;
            item.setStatus(((HashMap<String, Status>) extraFields.get("statusMap")).get(statusKey));
            item.setTfsId(tfsId);
            item.setTitle(title);
            item.setTfsItemType(workItemType);
            item.setTfsProject(teamProject);
            item.setTfsProjectId(projectId);
            item.setTfsApiURL(url);
            item.setTfsAreaPath(areaPath);
            item.setAlmRevision(rev);
            item.setTfsFieldByKey(new HashMap<>());
            // A failure while resolving users is logged and does not stop the date fields below
            // from being recorded.
            try {
                if (!tfsFields.isNull("System.AssignedTo")) {
                    Object assignedTo = tfsFields.get("System.AssignedTo");
                    Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                    item.getTfsFieldByKey().put("AssignedTo", userMap);
                }
                if (!tfsFields.isNull("System.CreatedBy")) {
                    Object assignedTo = tfsFields.get("System.CreatedBy");
                    Map<String, String> userMap = rtItemTfsSyncService.getTfsUserMap(assignedTo);
                    item.getTfsFieldByKey().put("CreatedBy", userMap);
                }
            } catch (Exception e) {
                LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
            }
            if (!tfsFields.isNull("System.CreatedDate")) {
                String createdDate = tfsFields.getString("System.CreatedDate");
                item.getTfsFieldByKey().put("CreatedDate", createdDate);
            }
            if (!tfsFields.isNull("System.ChangedDate")) {
                String changedDate = tfsFields.getString("System.ChangedDate");
                item.getTfsFieldByKey().put("ChangedDate", changedDate);
            }
        } catch (JSONException e) {
            LOGGER.error("tfsId : " + tfsId + " : " + StringUtils.getTraceString(e));
        }
        return item;
    }

}
