package com.bradevan.safe.service;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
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

@Component("WebHookSyncService")
@Transactional
public class WebHookSyncServiceImpl implements WebHookSyncService {

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private RTItemTfsSyncService rtItemTfsSyncService;


    private static final Logger LOGGER = LoggerFactory.getLogger(WebHookSyncServiceImpl.class);

    /**
     * Assigns the child item a team container from the sync mapper whose sprint matches
     * iterationPath and whose team is mapped. The result holds the child's previous container
     * under "old" and the assigned one under "new". The parent's containers may grow as a side
     * effect.
     */
    HashMap<String, TeamContainer> mapItemFromItemSyncMapper(Item childItem, Item parentItem, List<ItemSyncMapper> syncMappers
            , String iterationPath, String areaPath, HashMap<String, TFSTeamMapping> tfsTeamMapping, List<TFSAlmConfigurations> almConfigs, Session session) {

        boolean itemMapped = false;
        HashMap<String, TeamContainer> teamContainersMap = new HashMap<>();

        // Only the first existing container is kept, as "old", and the child's team and container
        // are copied from it.
        if (PropertyValidator.isValid(childItem.getTeamContainers())) {
            teamContainersMap.put("old", childItem.getTeamContainers().get(0));
            childItem.setContainer(childItem.getTeamContainers().get(0).getContainer());
            childItem.setTeam(childItem.getTeamContainers().get(0).getTeam());
        }
        // The child's containers are cleared before matching. If nothing matches, it ends with an
        // empty list and the map has no "new" entry.
        childItem.setTeamContainers(new ArrayList<>());

        if (PropertyValidator.isValid(iterationPath)) {
            List<ItemSyncMapper> matchedSyncMappers = new ArrayList<>();

            // The flag is reset before the loop, so afterwards it shows whether any mapper in this
            // call matched the sprint and had its team in tfsTeamMapping.
            WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            for (ItemSyncMapper x : syncMappers) {
                // Tfs sprint is present in the mapped sprints
                if (PropertyValidator.isValid(x) && PropertyValidator
                        .isValid(x.getTfsSprint()) && iterationPath.equals(x.getTfsSprint().getIterationPath())
                        && tfsTeamMapping.containsKey(x.getTeam().getId())) {

                    WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", true);

                    Session itemSession = null;
                    if (PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getSessionBoards())) {
                        itemSession = parentItem.getSessionBoards().get(0).getSession();
                    }

                    // With no parent session, or with area paths disabled on it, a sprint and team
                    // match is enough and the area path is not checked.
                    if (itemSession == null || itemSession.getAreaPathDisabled()) {
                        matchedSyncMappers.add(x);
                        continue;
                    }

                    // Area mapping is present for the parent session mapped TFS team.
                    TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(x.getTeam().getId());
                    // When area paths are enabled and the item has no area path, the mapper is not
                    // matched.
                    if (PropertyValidator.isValid(areaPath)) {
                        if (_tfsTeamMapping.getIncludeSubAreaPaths()) {
                            boolean check1 = areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                    || areaPath.startsWith(_tfsTeamMapping.getTfsAreaPath() + "\\");

                            boolean check2 = true;
                            if (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam())) {
                                check2 = false;
                                for (String aPath : _tfsTeamMapping.getTfsAreaPathsForTeam()) {
                                    // The "\\" suffix matches real sub-areas only. "A\\B" matches
                                    // "A\\B\\C", but not "A\\BC".
                                    if (areaPath.equals(aPath) || areaPath.startsWith(aPath + "\\")) {
                                        check2 = true;
                                        break;
                                    }
                                }
                            }

                            if (check1 || check2) {
                                matchedSyncMappers.add(x);
                            }
                        } else {
                            // Without sub-areas, the path must equal the main path or one of the
                            // extra paths exactly.
                            if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                    || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam()) && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                                matchedSyncMappers.add(x);
                            }
                        }
                    }
                }
            }

            // Both branches reset the flag to false. A cause is only recorded when no mapper had
            // both the sprint and a mapped team.
            if (WebhookActivityUtil.getInstance().getConditionCheckerValue("tfsTeamMapping.containsKey(x.getTeam().getId())")) {
                WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
            } else {
                WebhookActivityUtil.getInstance().putInConditionChecker("tfsTeamMapping.containsKey(x.getTeam().getId())", false);
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("Team mapping does not contain ID for sync mappers.");
            }

            if (PropertyValidator.isValid(matchedSyncMappers)) {
                // When several mappers match, keep only the first one whose team mapping names
                // this exact area path, either as its main path or in its extra list. If none
                // does, all of them stay.
                if (matchedSyncMappers.size() > 1) {
                    for (ItemSyncMapper syncMapper : matchedSyncMappers) {
                        TFSTeamMapping _tfsTeamMapping = tfsTeamMapping.get(syncMapper.getTeam().getId());
                        if (areaPath.equals(_tfsTeamMapping.getTfsAreaPath())
                                || (PropertyValidator.isValid(_tfsTeamMapping.getTfsAreaPathsForTeam()) && _tfsTeamMapping.getTfsAreaPathsForTeam().contains(areaPath))) {
                            matchedSyncMappers.clear();
                            matchedSyncMappers.add(syncMapper);
                            break;
                        }
                    }
                }

                WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                for (ItemSyncMapper itemSyncMapper : matchedSyncMappers) {

                    // Validating if the parent item is already mapped to the team containers
                outer:
                    if (PropertyValidator.isValid(parentItem.getTeamContainers())) {
                        for (TeamContainer parentTeamContainer : parentItem.getTeamContainers()) {
                            if (PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null
                                    && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam())
                                    && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())) {

                                WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", true);

                                // The child's list is replaced so it holds exactly the parent's
                                // container.
                                childItem.setTeamContainers(new ArrayList<>());
                                childItem.getTeamContainers().add(parentTeamContainer);
                                teamContainersMap.put("new", parentTeamContainer);

                                itemMapped = true;

                                // Applying iteration dates to Child item
                                childItem.applySprintDates(session, null, null);

                                break outer;
                            }
                        }
                    }

                    // If item not matched with any of the item sync mapper then we create one using the current one.
                    if (!itemMapped && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null) {
                        TeamContainer teamContainer = new TeamContainer();
                        teamContainer.setTeam(itemSyncMapper.getTeam());
                        teamContainer.setContainer(itemSyncMapper.getContainer());


                        // The tenant is taken only from the first ALM config.
                        if (!PropertyValidator.isValid(teamContainer.getTenant()) && PropertyValidator.isValid(almConfigs)
                                && PropertyValidator.isValid(almConfigs.get(0)) && PropertyValidator.isValid(almConfigs.get(0).getTenant())) {
                            teamContainer.setTenant(almConfigs.get(0).getTenant());
                        }

                        teamContainer.setSuspendActivity(true);

                        // Use the entity returned by save, so the child, the parent and the "new"
                        // entry all hold the persisted container.
                        teamContainer = teamContainerRepository.save(teamContainer);
                        childItem.setTeamContainers(new ArrayList<>());
                        teamContainersMap.put("new", teamContainer);
                        childItem.getTeamContainers().add(teamContainer);

                        // Applying iteration dates to Child item
                        childItem.applySprintDates(session, null, null);

                        if (!PropertyValidator.isValid(parentItem.getTeamContainers())) {
                            parentItem.setTeamContainers(new ArrayList<>());
                        }

                        // Adding the new container to the parent lets later children with the same
                        // team and container reuse it through the parent search above, instead of
                        // saving another one.
                        parentItem.getTeamContainers().add(teamContainer);
                    }
                }

                // Both branches reset the flag for the next call. The cause is recorded whenever
                // no parent container matched, including when a new container was just created.
                if (WebhookActivityUtil.getInstance().getConditionCheckerValue("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())")) {
                    WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                } else {
                    WebhookActivityUtil.getInstance().putInConditionChecker("PropertyValidator.isValid(parentTeamContainer) && itemSyncMapper.getTeam() != null && itemSyncMapper.getContainer() != null && parentTeamContainer.getTeam().equals(itemSyncMapper.getTeam()) && parentTeamContainer.getContainer().equals(itemSyncMapper.getContainer())", false);
                    WebhookActivityUtil.getInstance().addOneTfsCausedBy("Could not match parent sync mapping with any team container mapping for item.");
                }
            } else {
                WebhookActivityUtil.getInstance().addOneTfsCausedBy("Provided sprint: " + iterationPath + " or provided Area path: " + areaPath + " does not match with any mapped sprints.");
            }
        }

        return teamContainersMap;
    }

    /**
     * Indexes statuses by the composite key that item building looks up.
     */
    private HashMap<String, Status> getStatusesMap(List<Status> statuses) {
        HashMap<String, Status> statusMap = new HashMap<>();
        for (Status status : statuses) {
            // The key joins sessionId, project, item type and title with no separator. For
            // example, "s1" + "Alpha" + "Bug" + "Active" gives "s1AlphaBugActive". When two
            // statuses share a key, the last one in the list wins.
            String key = (status.getSessionId() + status.getTfsProject() + status.getItemType() + status.getTitle());
            statusMap.put(key, status);
        }

        return statusMap;
    }

    // Builds a new item from the TFS work item JSON fields, without calling back to TFS.
    private Item getKendisItemFromTFSItem(
            JSONObject itemObject,
            JSONObject tfsFields,
            Map<String, Object> extraFields,
            Map<String, TFSProject> tfsProjectsMap,
            Map<String, TFSProject> tfsProjectsMapByName) {
        Item item = new Item();
        // A new id is generated on every call, so building the same work item twice gives two
        // distinct items.
        item.setId(ObjectId.get().toString());
        // extraFields must hold a Double under "sequence". A missing value fails on unboxing. For
        // example, 5000 becomes 6000.
        item.setSequence((Double) extraFields.get("sequence") + 1000d);
        item.setBacklogSequence((Double) extraFields.get("sequence") + 1000d);

        String tfsId = null;
        // workItemId is preferred over id when both are present.
        if (!itemObject.isNull("workItemId")) {
            tfsId = itemObject.getString("workItemId");
        } else if (!itemObject.isNull("id")) {
            tfsId = itemObject.getString("id");
        }

        String url = null;
        String rev = null;
        String areaPath = null;
        String teamProject = null;
        String title = null;
        String state = null;
        String workItemType = null;

        // getString throws JSONException when "url" or "rev" is missing. The outer catch then
        // returns an item that has only its id, sequences and possibly tfsURL set.
        try {
            url = itemObject.getString("url");
            rev = itemObject.getString("rev");

            areaPath = (String) tfsFields.get("System.AreaPath");
            teamProject = (String) tfsFields.get("System.TeamProject");
            title = (String) tfsFields.get("System.Title");
            state = (String) tfsFields.get("System.State");
            workItemType = (String) tfsFields.get("System.WorkItemType");

            //parse link html and link to generate tfsURL
            if (!itemObject.isNull("_links")) {
                JSONObject links = itemObject.getJSONObject("_links");
                if (!links.isNull("html")) {
                    JSONObject linkHTML = links.getJSONObject("html");
                    item.setTfsURL(linkHTML.getString("href"));
                } else {
                    if (!links.isNull("parent")) {
                        JSONObject linkHTML = links.getJSONObject("parent");
                        item.setTfsURL(linkHTML.getString("href"));
                    }
                }
            }
            String[] urlComponents = url.split("/");
            // longer URLs carry the project id one segment later
            String projectId = null;
            if (urlComponents.length >= 9) {
                projectId = urlComponents[4];
            } else {
                projectId = urlComponents[3];
            }

            try {

                TFSProject tfsProject = null;
                // Lookup is by URL project id first, then by project name. On a name match the
                // project's own tfsId replaces the URL segment.
                if (tfsProjectsMap.containsKey(projectId)) {
                    tfsProject = tfsProjectsMap.get(projectId);
                } else if (tfsProjectsMapByName.containsKey(teamProject)) {
                    tfsProject = tfsProjectsMapByName.get(teamProject);
                    projectId = tfsProject.getTfsId();
                }


                if (PropertyValidator.isValid(tfsProject)) {
                    //set icon url for the work item type
                    if (PropertyValidator.isValid(tfsProject.getIconByItemType())) {
                        String itemTypeIconUrl = tfsProject.getIconByItemType().get(workItemType);
                        item.setTfsItemTypeIcon(itemTypeIconUrl);
                    } else {
                        item.setTfsItemTypeIcon(null);
                    }

                    // Features read the item estimate and due date fields, user stories read the
                    // sub-item fields, and other types read neither.
                    if (Item.FEATURE.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getItemEstimationField()) && !tfsFields.isNull(tfsProject.getItemEstimationField())) {
                            // The value is stringified and then parsed. A non-numeric value throws
                            // NumberFormatException, which neither catch here handles.
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            item.setStoryPoints(storyPoint);
                        }

                        if (PropertyValidator.isValid(tfsProject.getItemDueDateField()) && !tfsFields.isNull(tfsProject.getItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }

                    } else if (Item.USER_STORY.equals((String) extraFields.get("type"))) {
                        if (PropertyValidator.isValid(tfsProject.getSubItemEstimationField()) && !tfsFields.isNull(tfsProject.getSubItemEstimationField())) {
                            Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getSubItemEstimationField())));
                            if (PropertyValidator.isValid(storyPoint)) {
                                storyPoint = StringUtils.round(storyPoint, 2);
                            }
                            item.setStoryPoints(storyPoint);
                        }

                        if (PropertyValidator.isValid(tfsProject.getSubItemDueDateField()) && !tfsFields.isNull(tfsProject.getSubItemDueDateField())) {
                            String dueDateStr = (String) tfsFields.get(tfsProject.getSubItemDueDateField());
                            item.setDueDate(PropertyValidator.parseDate(dueDateStr, "yyyy-MM-dd"));
                        }
                    }

                    //Add the selected fields to the tfsItem
                    if (PropertyValidator.isValid(tfsProject.getSelectedFields())) {
                        for (HashMap<String, String> field : tfsProject.getSelectedFields()) {
                            String key = field.get("referenceName");
                            String type = field.get("type");
                            ItemJiraFieldMap fieldMap = null;
                            boolean newField = false;

                            //check if key already present
                            if (PropertyValidator.isValid(item.getTfsFieldMap())) {
                                // If a reference name appears twice in the selected fields, the
                                // later entry updates the same map entry instead of adding
                                // another.
                                fieldMap = item.getTfsFieldMap().stream().filter(fm -> fm.getKey().equals(key)).findAny().orElse(null);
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
                                // Numbers, booleans and dates are stored as text. Other types are
                                // stored only when the value is already a String. A key absent
                                // from tfsFields still adds the entry without a value.
                                if (type.equals("integer") ||
                                        type.equals("double") ||
                                        type.equals("boolean") ||
                                        type.equals("dateTime")) {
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
                LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(castException));
            }

            // This key must be built in the same order as the key in getStatusesMap. The work
            // item's state takes the place of the status title there. If no status matches, the
            // item gets a null status.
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

            // User lookups fail separately, so the created and changed dates below are still
            // recorded.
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
                LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(e));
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
            LOGGER.error("tfsId : " + tfsId + " : " +StringUtils.getTraceString(e));
        }
        return item;
    }
}
