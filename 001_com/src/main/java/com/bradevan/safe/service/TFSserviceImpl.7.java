package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    private final static Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

    /**
     * Syncs updated TFS items since the last sync time: loads the items and their parents,
     * applies TFS field changes, updates team containers and dependent item links, and then
     * opens or closes linked items.
     */
    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> saveUpdatedTFSItemsSinceLastSyncTime(SessionBoard sessionBoard, AlmAccount almAccount, HashMap<String, Object> params) {

        Session session = sessionBoard.getSession();

        List<String> updateItemIds = (List<String>) params.get("updateItemIds");

        //Collecting tfs projects map
        List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());

        // Projects are indexed by TFS id and by name. For duplicate names the last one wins.
        Map<String, TFSProject> tfsProjectsMapById = new HashMap<String, TFSProject>();
        Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();

        if (PropertyValidator.isValid(tfsProjects)) {
            for (TFSProject tfsProject : tfsProjects) {
                tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
                tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
            }
        }

        List<Status> statuses = statusRepository.findBySessionId(session.getId());

        HashMap<String, Status> statusMapByKey = getStatusesMap(statuses);

        List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoard.getId()));

        HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<String, ItemSyncMapper>();
        HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<String, ArrayList<ItemSyncMapper>>();

        if (PropertyValidator.isValid(syncMappers)) {

            for (ItemSyncMapper synMapper : syncMappers) {

                if (PropertyValidator.isValid(synMapper.getTfsSprint())) {

                    // Several mappers can share one iteration path, so they are grouped in a list.
                    ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath.get(synMapper.getTfsSprint().getIterationPath());

                    if (sms == null) {

                        sms = new ArrayList<ItemSyncMapper>();

                        syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);

                    }

                    sms.add(synMapper);
                }

                // Every mapper must have a team and a container. A later mapper with the same team
                // and container key replaces an earlier one.
                String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();

                syncMappersMapByTeamSrintId.put(key, synMapper);
            }

        }

        HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<String, TFSTeamMapping>();

        if (PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {

            for (TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {

                // For duplicate team ids the last mapping wins.
                tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
            }

        }

        boolean autoCloseItemDependency = false;

        boolean autoCloseSubItemDependency = false;

        boolean autoOpenItemDependency = false;

        boolean autoOpenSubItemDependency = false;

        // "-1" means the dependency is off.
        if (PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) && !session.getItemLinkStatusDependentOn().equals("-1")) {
            autoCloseItemDependency = true;
        }

        if (PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) && !session.getSubItemLinkStatusDependentOn().equals("-1")) {
            autoCloseSubItemDependency = true;
        }

        if (PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
            autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
        }

        if (PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
            autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
        }

        ArrayList<String> autoCloseLinksOfItems = new ArrayList<String>();
        ArrayList<String> autoCloseLinksOfSubItems = new ArrayList<String>();

        ArrayList<String> autoOpenLinksOfItems = new ArrayList<String>();
        ArrayList<String> autoOpenLinksOfSubItems = new ArrayList<String>();

        ArrayList<String> autoCloseLinksOfItemIds = new ArrayList<String>();
        ArrayList<String> autoOpenLinksOfItemIds = new ArrayList<String>();

        // Batches of at most 100 ids; 250 ids become batches of 100, 100 and 50. Each batch is one
        // TFS fetch and one round of saves. A null "updateItemIds" throws here when copied into
        // the list.
        List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(updateItemIds), 100);

        for (List<String> subSetOfTfsItems : subSetsOfTfsItems) {

            //Get updated items
            List<Item> existingItems = itemRepository.findBySessionBoardsIdInAndTfsIdIn(sessionBoard.getId(), subSetOfTfsItems);

            HashMap<String, Item> itemsMapByTfsId = new HashMap<String, Item>();

            HashMap<String, String> parentItemsMapToLoad = new HashMap<String, String>();

            HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();

            HashMap<String, Item> featuresMapById = new HashMap<String, Item>();

            HashMap<String, Item> parentsMapById = new HashMap<String, Item>();

            if (PropertyValidator.isValid(existingItems)) {

                for (Item item : existingItems) {

                    itemsMapByTfsId.put(item.getTfsId(), item);

                    if (item.getType().equals(Item.FEATURE)) {

                        featuresMapById.put(item.getId(), item);

                    } else {

                        // A non-feature must have a parent here, or this throws and the whole
                        // batch is abandoned.
                        String parentId = item.getParent().getId();

                        parentItemsMapToLoad.put(parentId, parentId);

                    }

                }

            }

            HashMap<String, String> teamContainerChangeMap = new HashMap<String, String>();

            //Load Parent items for subItems
            Set<String> parentItemsToLoad = parentItemsMapToLoad.keySet();

            List<String> newTemporaryList = new ArrayList<String>(parentItemsToLoad);

            // Iterates over a copy because entries are removed from the map inside the loop.
            // Parents that are features in this batch reuse the in-memory item instead of being
            // reloaded, so changes made to them in this batch are not lost.
            for (String perentId : newTemporaryList) {

                if (featuresMapById.get(perentId) != null) {

                    parentsMapById.put(perentId, featuresMapById.get(perentId));

                    parentItemsMapToLoad.remove(perentId);

                }

            }

            parentItemsToLoad = parentItemsMapToLoad.keySet();

            if (PropertyValidator.isValid(parentItemsToLoad)) {

                List<Item> parents = itemRepository.findByIdIn(parentItemsToLoad);

                for (Item parent : parents) {
                    parentsMapById.put(parent.getId(), parent);
                }

            }

            ArrayList<Item> itemsToSave = new ArrayList<Item>();

            ArrayList<TeamContainer> teamContainersToSave = new ArrayList<TeamContainer>();

            String tfsItemIdsStr = String.join(",", subSetOfTfsItems);

            String tsfItemsStr = null;
            try {
                tsfItemsStr = tfsUtils.getItems("1", tfsItemIdsStr, almAccount);

                JSONObject tfsItemsJSON = new JSONObject(tsfItemsStr);

                JSONArray tfsItemsJSONArray = tfsItemsJSON.getJSONArray("value");

                for (int i = 0; i < tfsItemsJSONArray.length(); i++) {

                    JSONObject itemObject = tfsItemsJSONArray.getJSONObject(i);

                    JSONObject tfsFields = itemObject.getJSONObject("fields");

                    String itemTfsId = itemObject.getString("id");

                    String iterationPath = (String) tfsFields.get("System.IterationPath");

                    String areaPath = (String) tfsFields.get("System.AreaPath");

                    Map<String, Object> extraFields = new HashMap<String, Object>();

                    extraFields.put("statusMap", statusMapByKey);

                    // TFS items with no matching item on this session board are skipped.
                    Item kendisItem = itemsMapByTfsId.get(itemTfsId);

                    if (PropertyValidator.isValid(kendisItem)) {

                        boolean areaPathChanged = false;

                        boolean iterationPathChanged = false;

                        boolean needToCheckTeamContainer = false;

                        boolean isFeature = false;

                        if (kendisItem.getType().equals(Item.FEATURE)) {

                            extraFields.put("type", Item.FEATURE);

                            isFeature = true;

                        } else {

                            extraFields.put("type", Item.USER_STORY);

                            // Compares the stored paths with the incoming TFS values before the
                            // item is refreshed below. Only non-features are checked, so only they
                            // can move between team containers.
                            if (!PropertyValidator.isValid(kendisItem.getTfsAreaPath())
                                    || !kendisItem.getTfsAreaPath().equals(areaPath)) {

                                areaPathChanged = true;

                            }

                            if (!PropertyValidator.isValid(kendisItem.getTfsIterationPath())
                                    || !kendisItem.getTfsIterationPath().equals(iterationPath)) {

                                iterationPathChanged = true;

                            }

                            if (areaPathChanged || iterationPathChanged) {

                                needToCheckTeamContainer = true;

                            }

                        }

                        // Captured before the refresh so a change of status category can be
                        // detected afterwards.
                        Status oldStatus = kendisItem.getStatus();

                        getKendisItemFromTFSItem(session, kendisItem, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);

                        Status newStatus = kendisItem.getStatus();

                        // Fires when either status is missing or the category differs. A move
                        // between two statuses of the same category triggers nothing. A missing
                        // new status adds no links.
                        if (!PropertyValidator.isValid(oldStatus) || !PropertyValidator.isValid(newStatus) || !oldStatus.getCategory().equals(newStatus.getCategory())) {

                            if (isFeature) {

                                if (PropertyValidator.isValid(newStatus) && PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    // "Done" queues the item's links for closing. Every other
                                    // category queues them for reopening, if that option is on.
                                    if (autoCloseItemDependency && newStatus.getCategory().equals("Done")) {

                                        autoCloseLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoCloseLinksOfItems.add(tc.getId());

                                        }

                                    }

                                    if (autoOpenItemDependency && !newStatus.getCategory().equals("Done")) {

                                        autoOpenLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoOpenLinksOfItems.add(tc.getId());

                                        }

                                    }

                                }

                            } else {

                                if (PropertyValidator.isValid(newStatus) && PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    if (autoCloseSubItemDependency && newStatus.getCategory().equals("Done")) {

                                        // Feature and sub-item container ids go to separate lists,
                                        // but both kinds of item ids share one list.
                                        autoCloseLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoCloseLinksOfSubItems.add(tc.getId());

                                        }

                                    }

                                    if (autoOpenSubItemDependency && !newStatus.getCategory().equals("Done")) {

                                        autoOpenLinksOfItemIds.add(kendisItem.getId());

                                        for (TeamContainer tc : kendisItem.getTeamContainers()) {

                                            autoOpenLinksOfSubItems.add(tc.getId());

                                        }

                                    }

                                }

                            }

                        }

                        if (!isFeature) {

                            if (needToCheckTeamContainer) {

                                TeamContainer oldTeamContainer = null;

                                if (PropertyValidator.isValid(kendisItem.getTeamContainers())) {

                                    // Only the first container counts as the item's current one.
                                    oldTeamContainer = kendisItem.getTeamContainers().get(0);

                                }

                                Item parentItem = parentsMapById.get(kendisItem.getParent().getId());

                                HashMap<String, Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(kendisItem, parentItem, session,
                                        iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);

                                boolean oldSubItemMappingFound = (Boolean) matchingItemSyncMappersResult.get("oldSubItemMappingFound");
                                boolean newSubItemMappingFound = (Boolean) matchingItemSyncMappersResult.get("newSubItemMappingFound");

                                TeamContainer newTeamContainer = (TeamContainer) matchingItemSyncMappersResult.get("teamContainer");

                                // A matched container with no id is new. It gets a fresh id and is
                                // queued for saving. Its parent is queued once per batch, and the
                                // duplication map guards that.
                                if (newSubItemMappingFound && newTeamContainer.getId() == null) {

                                    newTeamContainer.setId(ObjectId.get().toString());

                                    teamContainersToSave.add(newTeamContainer);

                                    if (duplicationCheckMap.get(parentItem.getId()) == null) {

                                        duplicationCheckMap.put(parentItem.getId(), parentItem.getId());

                                        itemsToSave.add(parentItem);

                                    }

                                }

                                // When no mapping matched either before or after the change, the
                                // item stays on its previous container.
                                if (!oldSubItemMappingFound && !newSubItemMappingFound && oldTeamContainer != null) {

                                    kendisItem.setTeamContainers(new ArrayList<TeamContainer>());

                                    kendisItem.getTeamContainers().add(oldTeamContainer);

                                }

                                // Records old to new container ids so item links pointing at the
                                // old container can be repointed after saving.
                                if (PropertyValidator.isValid(oldTeamContainer) && PropertyValidator.isValid(newTeamContainer)
                                        && !oldTeamContainer.getId().equals(newTeamContainer.getId())) {

                                    teamContainerChangeMap.put(oldTeamContainer.getId(), newTeamContainer.getId());

                                }

                            }

                        }

                        itemsToSave.add(kendisItem);

                        duplicationCheckMap.put(kendisItem.getId(), kendisItem.getId());

                    }

                }

                // When the batch had no existing items, nothing could have been queued.
                if (PropertyValidator.isValid(existingItems)) {

                    teamContainerRepository.save(teamContainersToSave);

                }

                itemRepository.save(itemsToSave);

                if (!teamContainerChangeMap.isEmpty()) {

                    Set<String> keys = teamContainerChangeMap.keySet();

                    List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(keys, keys);

                    if (PropertyValidator.isValid(itemLinks)) {

                        for (ItemLink link : itemLinks) {

                            // Source and target are checked separately. A link between two moved
                            // containers gets both ends rewritten.
                            if (teamContainerChangeMap.containsKey(link.getSourceTeamContainerId())) {

                                link.setSourceTeamContainerId(teamContainerChangeMap.get(link.getSourceTeamContainerId()));

                            }

                            if (teamContainerChangeMap.containsKey(link.getTargetTeamContainerId())) {

                                link.setTargetTeamContainerId(teamContainerChangeMap.get(link.getTargetTeamContainerId()));

                            }

                        }

                        itemLinkRepository.save(itemLinks);

                    }

                }

                // Set after every batch that completes, so the sync time moves forward even if a
                // later batch fails and breaks the loop.
                session.setLastChangesSyncTime(new Date());

                sessionRepository.save(session);
            } catch (BradevanJiraException vje) {
                LOGGER.error(StringUtils.getTraceString(vje));
                // Any failure stops all remaining batches. Batches already saved stay saved, and
                // the link update below still runs.
                break;
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
                break;
            }

        }

        // Runs even after a failed batch. The lists can hold ids from the failed batch, because
        // they are filled before that batch's saves.
        autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems, autoOpenLinksOfSubItems, autoCloseLinksOfItemIds,
                autoOpenLinksOfItemIds);

        // Always returns null. Results exist only as saved state.
        return null;
    }

    /**
     * Returns false when the item's status title is in the session's excluded statuses, or its TFS
     * item type is in the excluded types. An item with no status or no type passes that check.
     */
    private boolean isItemValidToAddForSession(Item item, Session session) throws Exception {

        if (PropertyValidator.isValid(session.getExcludeTfsStatuses()) && PropertyValidator.isValid(item.getStatus()) &&
                session.getExcludeTfsStatuses().contains(item.getStatus().getTitle())) {

            return false;

        }

        if (PropertyValidator.isValid(session.getExcludeTfsItemTypes()) && PropertyValidator.isValid(item.getTfsItemType())
                && session.getExcludeTfsItemTypes().contains(item.getTfsItemType())) {

            return false;

        }

        return true;
    }

}
