package com.bradevan.safe.service;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.TFSWebhookMappedData;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import com.bradevan.safe.persistence.entity.TFSWorkItemType;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the name given here. Every collaborator is field-injected and
 * no field holds per-call data, so each call builds its own maps and passes them down explicitly
 * as parameters.
 */
@Component("RTItemTfsSyncService")
public class RTItemTfsSyncServiceImpl implements RTItemTfsSyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemTfsSyncServiceImpl.class);
    /**
     * Separate logger named wh_health. Only printLogs writes to it, at debug level, emitting the
     * step trail that tfsWebhookItemReceived collects during each webhook call.
     */
    private static final Logger LOGGER_WH_HEALTH = LoggerFactory.getLogger("wh_health");

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private CompanyRepository companyRepository;

    /**
     * Used for the Item Sync lock that is checked and removed around resyncTfsItems, for
     * generating item keys with the K prefix in the level sync, and for bulkLogs after a sync has
     * been saved.
     */
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private ReleaseTrainServiceImpl releaseTrainServiceImpl;

    @Autowired
    private RTItemOperationsService itemOperationsService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private BacklogHierarchyRepository backlogHierarchyRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    /**
     * Direct template access serves the queries whose field path is built at run time, such as
     * parentRelationMap.<trainId>.backlogItemId, and the itemRelations lookup used to find
     * milestones that point at deleted items.
     */
    @Autowired
    private MongoTemplate mongoTemplate;


    /**
     * Syncs the items a TFS filter returned and stores the filter on the train as a new ALMFilter.
     * tfsIds are the ids the caller already resolved from the filter. otherParams must carry a
     * numeric backlogLevel string, and it gains a user entry here. The result is the map from
     * fetchAndSyncTfsItems plus a filter entry. Any exception is rethrown unchanged, so the filter
     * is appended to the train only when the sync itself returned normally.
     */
    @Override
    public Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter tfsFilter, String releaseTrainId, String almId, Map<String, Object> otherParams) {
        try{
            AlmAccount almAccount = almAccountRepository.findOne(almId);
            User user = UserContextUtil.getUserContext().getLoggedInUser();
            // A WIQL filter has no stored query id on the server, so it gets a random UUID as its
            // id. This must happen before the sync, because the level sync copies getTfsId into
            // each item's filterIds. resyncTfsItems and deleteFilters later find the filter, and
            // the items it brought in, by that same id.
            if(tfsFilter.getIsWiql()) tfsFilter.setTfsId(UUID.randomUUID().toString());
            // fetchAndSyncTfsItems copies this user into itemMeta. The level sync then uses it as
            // the creator of new items and as fetchedBy for every item it touches.
            otherParams.put("user", user);
            // The train must exist. It is handed to the sync and then updated and saved below.
            final WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
            Map<String, Object> result = this.fetchAndSyncTfsItems(tfsIds, tfsFilter, almAccount, otherParams, releaseTrain);
            final String backlogLevelStr = (String) otherParams.get("backlogLevel");
            ALMFilter almFilter = new ALMFilter();
            almFilter.setAlmAccount(almAccount);
            almFilter.setTfsFilter(tfsFilter);
            // The level string must parse as an int. fetchAndSyncTfsItems has already parsed the
            // same value, so a malformed level fails there first, with NumberFormatException,
            // before anything is stored.
            almFilter.setBacklogLevel(Integer.parseInt(backlogLevelStr));
            tfsFilter.setFilterFetchedBy(user);
            tfsFilter.setUpdatedOn(new Date());
            tfsFilter.setCreatedOn(new Date());
            // A train with no filters yet gets an empty list so the new filter can be appended.
            // The copy written back is the one loaded before the sync ran.
            if(releaseTrain.getAlmFilters() == null) releaseTrain.setAlmFilters(new ArrayList<>());
            releaseTrain.getAlmFilters().add(almFilter);
            workSpaceRepository.save(releaseTrain);
            result.put("filter", almFilter);
            return result;
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Adds the comma-separated TFS ids in params.itemIds to the train at params.backlogLevel. It
     * can also place each item under a parent or onto a board through
     * itemOperationsService.saveItem. The result carries success, an optional reason (AlreadyExist
     * or InvalidItem) and items. A failure inside the sync is caught and yields success false,
     * with no reason and no items.
     */
    @Override
    public Map<String, Object> addExistingTfsItems(Map<String, Object> params){

        Map<String, Object> itemMap = null;
        Map<String, Object> parentMap = null;
        if(params.containsKey("parent")){
            parentMap = (Map<String, Object>) params.get("parent");
        }
        if(params.containsKey("item")){
            itemMap = (Map<String, Object>) params.get("item");
        }
        Map<String, Object> metaMap = null;
        if(params.containsKey("metaMap")) {
            metaMap = (Map<String, Object>) params.get("metaMap");
        }
        String boardId = null;
        if(params.containsKey("boardId")) {
            boardId = (String)params.get("boardId");
        }
        // itemIds, almId, releaseTrainId and backlogLevel are read without checks. A missing
        // itemIds fails on the split below.
        final String itemIdsStr = (String) params.get("itemIds");
        final String almId = (String) params.get("almId");
        final String releaseTrainId = (String) params.get("releaseTrainId");
        final String  backlogLevelStr = (String) params.get("backlogLevel");
        // Splits on commas together with any surrounding whitespace, so "101, 102 ,103" gives 101,
        // 102 and 103. The list is fixed-size, which is why fetchAndSyncTfsItems copies it into an
        // ArrayList before partitioning.
        final List<String> tfsIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
        final HashMap<String, Object> otherOptions = new HashMap<String, Object>();
        otherOptions.put("backlogLevel", backlogLevelStr);
        //check if already item exist
        final Map<String, Object> result = new HashMap<String, Object>();
        // Any requested id already attached to this train, meaning it has an entry for the train
        // in artRelationMap, blocks the whole call. Nothing is fetched, and every stored item with
        // a requested id is returned, including items that belong only to other trains. Each
        // stored item must have a non-null artRelationMap.
        List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(tfsIds, almId);
        ArrayList<BacklogItem> alreadyExist = new ArrayList<>();
        if(PropertyValidator.isValid(existingItems)){
            for(BacklogItem item: existingItems){
                BaseItemLink relation = item.getArtRelationMap().get(releaseTrainId);
                if(PropertyValidator.isValid(relation))  alreadyExist.add(item);
            }
        }
        if(PropertyValidator.isValid(alreadyExist)){
            result.put("success", false);
            result.put("reason", "AlreadyExist");
            result.put("items", existingItems);
        }else{
            try{
                // The parent in the request is a plain map, while fetchAndSyncTfsItems casts any
                // parent entry to BacklogItem. Removing it here keeps that cast from failing; the
                // parent map is passed to saveItem instead.
                if(params.containsKey("parent")) params.remove("parent"); //will be added later
                AlmAccount almAccount = almAccountRepository.findOne(almId);
                User user = UserContextUtil.getUserContext().getLoggedInUser();
                params.put("user", user);
                final WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
                // A null filter means no filter id is stamped into the fetched items. params
                // supplies backlogLevel and the user set just above.
                Map<String, Object> _result = this.fetchAndSyncTfsItems(tfsIds, null, almAccount, params, releaseTrain);
                // Only the requested level's added and updated lists are read. Parents or children
                // fetched at other levels during the same sync are neither passed to saveItem nor
                // returned.
                HashMap<String, Object> levelsResultMap = (HashMap<String, Object>) _result.get("levelsResult");
                HashMap<String, Object> levelResultMap = (HashMap<String, Object>) levelsResultMap.get(backlogLevelStr);
                ArrayList<BacklogItem> itemsAdded = (ArrayList<BacklogItem>) levelResultMap.get("itemsAdded");
                ArrayList<BacklogItem> itemsUpdated = (ArrayList<BacklogItem>) levelResultMap.get("itemsUpdated");
                Set<BacklogItem> mergedItems = new HashSet<BacklogItem>();
                mergedItems.addAll(itemsAdded);
                mergedItems.addAll(itemsUpdated);
                boolean removeMiscStatusItems = false;
                // A null excludeMiscStatuses on the account counts as false.
                if(almAccount.getExcludeMiscStatuses() != null) removeMiscStatusItems = almAccount.getExcludeMiscStatuses();
                // saveItem runs only when the request supplied an item map or a parent map. One
                // itemMap instance is reused for every item: its id entry is overwritten on each
                // pass before it is placed in that pass's saveCallParams.
                if(itemMap != null || parentMap != null){
                    if(itemMap == null) itemMap = new HashMap<>();
                    for(BacklogItem itemAdded: mergedItems){
                        itemMap.put("id", itemAdded.getId());
                        HashMap<String, Object> saveCallParams = new HashMap<String, Object>();
                        HashMap<String, String> releaseTrainMap = new HashMap<String, String>();
                        releaseTrainMap.put("id", releaseTrainId);
                        saveCallParams.put("releaseTrain", releaseTrainMap);
                        saveCallParams.put("almAccountId", almId);
                        saveCallParams.put("item", itemMap);
                        if(parentMap != null) saveCallParams.put("parent", parentMap);
                        if(metaMap != null) saveCallParams.put("metaMap", metaMap);
                        if(boardId != null) saveCallParams.put("boardId", boardId);

                        // When the account excludes misc statuses, an item whose status category
                        // is Misc is not saved to the train here. The call is marked InvalidItem
                        // and the loop moves on to the next item.
                        if(removeMiscStatusItems &&
                                PropertyValidator.isValid(itemAdded.getStatus()) &&
                                itemAdded.getStatus().getCategory().equals("Misc")){
                            result.put("success", false);
                            result.put("reason", "InvalidItem");
                            continue;
                        }
                        Map<String, Object> saveCallResult = itemOperationsService.saveItem(saveCallParams);
                        // success is overwritten by each item in turn, whereas reason stays once
                        // set. The check below sets success true only when no pass ever recorded a
                        // reason.
                        if((Boolean)saveCallResult.get("success")){
                            result.put("success", true);
                        }else{
                            result.put("success", false);
                            result.put("reason", "InvalidItem");
                        }
                    }
                }
                if(!result.containsKey("reason")) result.put("success", true);
                // This second pass flags Misc-status items even when no item or parent map was
                // given and saveItem never ran. Those items are still returned under items.
                if(removeMiscStatusItems){
                    for(BacklogItem item: mergedItems ){
                        if(PropertyValidator.isValid(item) &&
                                PropertyValidator.isValid(item.getStatus()) &&
                                item.getStatus().getCategory().equals("Misc")){
                            result.put("success", false);
                            result.put("reason", "InvalidItem");
                        }
                    }
                }
                result.put("items", mergedItems);
            }catch(Exception e){
                result.put("success", false);
            }
        }
        return result;
    }

    /**
     * Returns a new AlmAccount holding only the listed fields. resyncTfsItems uses it so that it
     * can swap in a tagged user's credentials for one sync group without changing the loaded
     * account. Fields not copied here, such as the OAuth token owner and the admin flag, are left
     * unset on the copy.
     */
    private AlmAccount getCopyAlmAccount(AlmAccount almAccount){
        AlmAccount almAccountTemp = new AlmAccount();
        almAccountTemp.setId(almAccount.getId());
        almAccountTemp.setUrl(almAccount.getUrl());
        almAccountTemp.setUsername(almAccount.getUsername());
        almAccountTemp.setPassword(almAccount.getPassword());
        almAccountTemp.setAzureOAuthToken(almAccount.getAzureOAuthToken());
        almAccountTemp.setIsTaggedUser(almAccount.getIsTaggedUser());
        almAccountTemp.setTenant(almAccount.getTenant());
        almAccountTemp.setType(almAccount.getType());
        almAccountTemp.setExcludeMiscStatuses(almAccount.getExcludeMiscStatuses());
        almAccountTemp.setDebug(almAccount.isDebug());
        return almAccountTemp;
    }

    /**
     * Runs each entry of params.syncGroups under the train's Item Sync lock. A group with filterId
     * re-runs that stored TFS filter, a group with itemIds re-syncs those ids, and userId selects
     * whose credentials are used. The result holds syncResult, one map per processed group with
     * item lists stripped, plus the saved train when any filter group succeeded. When the lock
     * check throws, error is true and syncResult is empty. A missing train returns an empty map.
     */
    @Override
    public Map<String, Object> resyncTfsItems(Map<String, Object> params){

        final String almId = (String) params.get("almId");
        final String releaseTrainId = (String) params.get("releaseTrainId");
        final String backlogLevelStr = (String) params.get("backlogLevel");
        final String syncId = (String) params.get("syncId");
        final String metaMap = (String) params.get("metaMap");
        final HashMap<String, Object> otherOptions = new HashMap<String, Object>();
        otherOptions.put("backlogLevel", backlogLevelStr);
        final Map<String, Object> result = new HashMap<String, Object>();
        // The account is loaded once, and every group works on its own copy of it.
        AlmAccount almAccount = almAccountRepository.findById(almId);
        final WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
        if(PropertyValidator.isValid(releaseTrain)){
            List<Map<String, Object>> syncGroups = (List<Map<String, Object>>) params.get("syncGroups");
            boolean saveReleaseTrain = false;
            ArrayList<Map<String, Object>> syncGroupsResyncResults = new ArrayList<Map<String, Object>>();
            boolean processWithResync = true;
            try{
                // The finally block below calls removeReleaseTrainLock only when this check did
                // not throw, so a call that found the train locked leaves that lock in place.
                customRepositoryImpl.checkIfReleaseTrainLocked(releaseTrainId, "Item Sync");
            }catch (BradevanJiraException vje){
                // A BradevanJiraException here means the train is locked, and no group is
                // processed.
                processWithResync = false;
                result.put("error", true);
            }
            try {
                if(processWithResync) {
                    // userId must be present in every group. The value alm means the account's own
                    // credentials with isTaggedUser set. Any other id swaps in that user's
                    // credentials when the user exists and yields a valid tagged account;
                    // otherwise the plain copy is used unchanged.
                    for (Map<String, Object> syncGroup : syncGroups) {
                        String userId = (String) syncGroup.get("userId");
                        AlmAccount almAccountTemp = this.getCopyAlmAccount(almAccount);
                        User user = UserContextUtil.getUserContext().getLoggedInUser();
                        // The logged-in user is restored on every pass, so a tagged user put into
                        // params by an earlier group does not carry over to the next group.
                        params.put("user", user);
                        if (!userId.equals("alm")) {
                            User taggedUser = userRepository.findById(userId);
                            if (taggedUser != null) {
                                AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                if (PropertyValidator.isValid(taggedAlmAccount)) {
                                    almAccountTemp.setUsername(taggedAlmAccount.getUsername());
                                    almAccountTemp.setPassword(taggedAlmAccount.getPassword());
                                    almAccountTemp.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                    almAccountTemp.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                    almAccountTemp.setIsTaggedUser(true);
                                    almAccountTemp.setAdminAlmAcc(false);
                                    params.put("user", taggedUser);
                                }
                            }
                        } else {
                            almAccountTemp.setIsTaggedUser(true);
                        }
                        almAccountTemp.setExcludeMiscStatuses(almAccount.getExcludeMiscStatuses());
                        if (syncGroup.containsKey("filterId")) {
                            final String filterId = (String) syncGroup.get("filterId");
                            // Only TFS filters are matched, by their tfs id. A group whose
                            // filterId matches no stored filter adds no entry to the results at
                            // all.
                            final ALMFilter almFilter = releaseTrain.getAlmFilters().stream()
                                    .filter(af -> {
                                        if (af.getTfsFilter() != null && af.getTfsFilter().getTfsId().equals(filterId))
                                            return true;
                                        return false;
                                    })
                                    .findAny()
                                    .orElse(null);
                            if (PropertyValidator.isValid(almFilter)) {
                                // The stored filter's level replaces backlogLevel in the shared
                                // params. The change stays in effect for later groups, including
                                // itemIds groups, which read the same entry.
                                if (almFilter.getBacklogLevel() != null)
                                    params.put("backlogLevel", almFilter.getBacklogLevel() + "");
                                try {
                                    List<String> filtersTfsIds = this.getTfsItemsFromFilter(almFilter.getTfsFilter(), almAccountTemp);
                                    Map<String, Object> _result = this.fetchAndSyncTfsItems(filtersTfsIds, almFilter.getTfsFilter(), almAccountTemp, params, releaseTrain);
                                    // Only a filter that synced without throwing gets a fresh
                                    // updatedOn and causes the train to be saved at the end.
                                    almFilter.getTfsFilter().setUpdatedOn(new Date());
                                    saveReleaseTrain = true;
                                    _result.put("filterId", filterId);
                                    // The alm entry holds the account copy, which carries the
                                    // credentials used for this group. Dropping it keeps them out
                                    // of the response.
                                    _result.remove("alm");
                                    syncGroupsResyncResults.add(_result);
                                } catch (BradevanJiraException vzE) {
                                    Map<String, Object> _result = new HashMap<>();
                                    _result.put("filterId", filterId);
                                    _result.remove("alm");
                                    _result.put("vzError", vzE.getMessage());
                                    syncGroupsResyncResults.add(_result);
                                } catch (Exception e) {
                                    Map<String, Object> _result = new HashMap<>();
                                    _result.put("filterId", filterId);
                                    _result.remove("alm");
                                    _result.put("error", e.getMessage());
                                    syncGroupsResyncResults.add(_result);
                                }
                            }
                        } else if (syncGroup.containsKey("itemIds")) {
                            // An itemIds group has no catch of its own. An exception here leaves
                            // the group loop and the method after the finally block has removed
                            // the lock.
                            final List<String> tfsIds = (List<String>) syncGroup.get("itemIds");
                            Map<String, Object> _result = this.fetchAndSyncTfsItems(tfsIds, null, almAccountTemp, params, releaseTrain);
                            _result.put("itemIds", tfsIds);
                            _result.remove("alm");
                            syncGroupsResyncResults.add(_result);
                        }
                    }
                }

                //remove items list from result to save data size
                for(Map<String, Object> syncGroupsResyncResult: syncGroupsResyncResults){
                    // The per-level error and vzError entries stay in each group's result; only
                    // the two item lists are dropped.
                    if(syncGroupsResyncResult.containsKey("levelsResult")){
                        Map<String, Object> levelsResult = (Map<String, Object>) syncGroupsResyncResult.get("levelsResult");
                        if(levelsResult != null){
                            for(String key: levelsResult.keySet()){
                                Map<String, Object> levelResult = (Map<String, Object>) levelsResult.get(key);
                                levelResult.remove("itemsAdded");
                                levelResult.remove("itemsUpdated");
                            }
                        }
                    }
                }

                result.put("syncResult", syncGroupsResyncResults);

                if(saveReleaseTrain){
                    // Level syncs save the ignore-item list on a train copy they load themselves,
                    // so the copy held here is stale in that field. Taking the field from a fresh
                    // read keeps the save below from writing the old list back.
                    WorkSpace newReleaseTrainCopy = workSpaceRepository.findOne(releaseTrainId);
                    releaseTrain.setIgnoreItemsInResync(newReleaseTrainCopy.getIgnoreItemsInResync());
                    workSpaceRepository.save(releaseTrain);
                    result.put("releaseTrain", releaseTrain);
                }
            } finally {
                if(processWithResync) customRepositoryImpl.removeReleaseTrainLock(releaseTrainId, "Item Sync");
            }
        }
        return result;
    }

    /**
     * Removes from the train the filter whose TFS id or Jira id equals filterId. Items carrying
     * that filter id and no id of another filter of the train are detached from this train, and
     * those left in no train are archived. When no filter matches, nothing changes and success
     * stays false.
     */
    @Override
    public Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId, Map<String, Object> otherParams){
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
        // Holds the position of the first filter, TFS or Jira, whose id equals filterId. A
        // position is kept because List.remove(int) below needs one; -1 means nothing matched.
        int index = IntStream.range(0, releaseTrain.getAlmFilters().size())
                .filter(i ->(
                        (releaseTrain.getAlmFilters().get(i).getTfsFilter() != null &&
                        releaseTrain.getAlmFilters().get(i).getTfsFilter().getTfsId().equals(filterId))
                                ||
                                (releaseTrain.getAlmFilters().get(i).getJiraFilter() != null &&
                                        releaseTrain.getAlmFilters().get(i).getJiraFilter().getId().equals(filterId))
                        ))
                .findFirst()
                .orElse(-1);
        if(index > -1){
            // The filter is removed and the train saved before the items are examined. As a
            // result, the check below only sees the filters that remain.
            releaseTrain.getAlmFilters().remove(index);
            workSpaceRepository.save(releaseTrain);
            result.put("success", true);
            result.put("filters", releaseTrain.getAlmFilters());

            //delete items from workspace if items aren't refered by other filters
            List<BacklogItem> allItems = backlogItemRepository.findByFilterIdsInAndAlmAccountId(filterId, almId);
            // An item stays out of the detach list as soon as any remaining TFS or Jira filter id
            // appears in its filterIds. Example: filterIds {F1, F2}, with F1 deleted and F2 still
            // on the train, keeps the item. filterIds {F1} alone detaches it.
            allItems.removeIf(item -> releaseTrain.getAlmFilters().stream().anyMatch(af ->
                    (af.getTfsFilter() != null && item.getFilterIds().contains(af.getTfsFilter().getTfsId()))
                            || (af.getJiraFilter() != null && item.getFilterIds().contains(af.getJiraFilter().getId()))));
            // Nothing below runs when every matching item is still covered by another filter.
            if(PropertyValidator.isValid(allItems)){
                ArrayList<String> itemsIds = new ArrayList<String>();
                allItems.forEach(item->{
                    itemsIds.add(item.getId());
                    if(PropertyValidator.isValid(item.getArtRelationMap().get(releaseTrainId))){
                        item.getArtRelationMap().remove(releaseTrainId);
                        item.getChildRelationMap().remove(releaseTrainId);
                        item.getParentRelationMap().remove(releaseTrainId);
                    }
                    // An item left with no train at all is archived rather than deleted. Items
                    // still in other trains keep their archive flag unchanged.
                    if(item.getArtRelationMap().isEmpty()) item.setArchive(true);
                });
                result.put("items", allItems);
                backlogItemRepository.save(allItems);
                try{
                    // References in other items are removed only after the detached items are
                    // saved. A failure here is only logged and does not change success.
                    itemOperationsService.removeItemReferenceFromOtherItems(itemsIds, releaseTrainId);
                }catch(Exception e){
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }
        }
        return result;
    }

    /**
     * Sorts each relation in allRelations into childIds, parentIds, both or neither. The target id
     * is the last path segment of url, so a url ending in /workItems/42 gives 42. A relation is a
     * child when rel equals a link type of hierarchyLevelMapping, and a parent when the reversed
     * rel equals a link type of parentHierarchyLevel. Either mapping may be null to switch that
     * side off. An entry lacking rel or url is logged at debug level and skipped.
     */
    private void setValidChildParentRelations(JSONArray allRelations, Set<String> childIds, Set<String>  parentIds, AlmHierarchyLevelMapping hierarchyLevelMapping, AlmHierarchyLevelMapping parentHierarchyLevel){
        for(int i = 0; i < allRelations.length(); i++){
            try {
                JSONObject relationObject = allRelations.getJSONObject(i);
                String rel = relationObject.getString("rel");
                String url = relationObject.getString("url");
                String tfsId = url.substring(url.lastIndexOf("/")+1);
                if(hierarchyLevelMapping != null){
                    TFSItemLinkType itemLinkType = hierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt -> ilt.getReferenceName().equals(rel)).findAny().orElse(null);
                    if(PropertyValidator.isValid(itemLinkType)) childIds.add(tfsId);
                }
                if(parentHierarchyLevel != null){
                    // A parent relation appears on the child as the reverse of the link type the
                    // parent level uses downward, so the relation is flipped before comparing. A
                    // rel containing neither Forward nor Reverse flips to null and matches
                    // nothing.
                    String reverseRelation = this.reverseTFSRelation(rel);
                    TFSItemLinkType itemLinkType = parentHierarchyLevel.getTfsItemLinkTypes().stream().filter(ilt -> ilt.getReferenceName().equals(reverseRelation)).findAny().orElse(null);
                    if(PropertyValidator.isValid(itemLinkType)) parentIds.add(tfsId);
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string
                LOGGER.debug(" ::  Exception ..  "+sStackTrace);
            }
        }
    }

    /**
     * True only when the item's almType equals the name of a work item type in the given mapping.
     * An item with no type is never valid, and hierarchyLevel must not be null.
     */
    private boolean isItemValidForHierarchyLevel(BacklogItem item, AlmHierarchyLevelMapping hierarchyLevel){
        if(PropertyValidator.isValid(item.getAlmType())){
            TFSWorkItemType workItemType = hierarchyLevel.getTfsWorkItemTypes().stream().filter(wit -> {
                        if (wit.getName().equals(item.getAlmType())) return true;
                        return false;
                    }
            ).findAny().orElse(null);
            if (workItemType != null) return true;
            return false;
        }
        return false;
    }

    /**
     * Archives each item in existingItems that is not yet archived and empties its train, parent
     * and child maps. It then removes links to those items from their stored neighbours, from base
     * items and from milestone itemRelations. deleteItemFromSystem true removes the archived items
     * from the collection; false keeps them stored, archived, with empty maps. Items already
     * archived are skipped entirely, including the unlinking of their neighbours.
     */
    @Override
    public void deleteBacklogItems(List<BacklogItem> existingItems, boolean deleteItemFromSystem) throws Exception{
        HashMap<String, ArrayList> parentsLinkMap = new HashMap<String, ArrayList>();
        HashMap<String, ArrayList> childLinkMap = new HashMap<String, ArrayList>();
        ArrayList existingItemsIds = new ArrayList<String>();
        HashMap<String, String> existingItemsIdMap = new HashMap<String, String>();
        ArrayList<BacklogItem> backlogItemsToDelete = new ArrayList<BacklogItem>();
        ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<BacklogItem>();
        for(BacklogItem existingItem: existingItems) {
            // A null archive flag counts as not archived.
            if(!PropertyValidator.isValid(existingItem.isArchive()) || existingItem.isArchive() == false) {

                LOGGER.info("ITEM FOUND : " + existingItem.getAlmItemId());
                existingItem.setArchive(true);
                //compile lists
                existingItemsIds.add(existingItem.getId());
                existingItemsIdMap.put(existingItem.getId(), existingItem.getId());
                if (PropertyValidator.isValid(existingItem.getParentRelationMap())) {
                    // parentsLinkMap records, for each parent id this item points to, the trains
                    // in which it does so. Those parents later lose their child links to the item
                    // in exactly those trains. childLinkMap does the same for children and their
                    // parent links.
                    for (String releaseTrainId : existingItem.getParentRelationMap().keySet()) {
                        List<BaseItemLink> links = existingItem.getParentRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            for (BaseItemLink link : links) {
                                if (link instanceof BaseItemLink) {
                                    // Ids are compared as strings throughout, so the link's
                                    // backlog id is turned into its string form to match getId().
                                    String itemId = link.getBacklogItemId().toString();
                                    ArrayList<String> releaseTrains = parentsLinkMap.get(itemId);
                                    if (releaseTrains == null) {
                                        releaseTrains = new ArrayList<String>();
                                        parentsLinkMap.put(itemId, releaseTrains);
                                    }
                                    releaseTrains.add(releaseTrainId);
                                }
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(existingItem.getChildRelationMap())) {
                    for (String releaseTrainId : existingItem.getChildRelationMap().keySet()) {
                        List<BaseItemLink> links = existingItem.getChildRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            for (BaseItemLink link : links) {
                                if (link instanceof BaseItemLink) {
                                    String itemId = link.getBacklogItemId().toString();
                                    ArrayList<String> releaseTrains = childLinkMap.get(itemId);
                                    if (releaseTrains == null) {
                                        releaseTrains = new ArrayList<String>();
                                        childLinkMap.put(itemId, releaseTrains);
                                    }
                                    releaseTrains.add(releaseTrainId);
                                }
                            }
                        }
                    }
                }

                //delete Item for Realise trains
                existingItem.setArtRelationMap(new HashMap<String, BaseItemLink>());
                existingItem.setParentRelationMap(new HashMap<String, List<BaseItemLink>>());
                existingItem.setChildRelationMap(new HashMap<String, List<BaseItemLink>>());
                backlogItemsToDelete.add(existingItem);
            }
        }
        //update parent and children relations
        //get related items by relation ids
        ArrayList backlogItemIdsToUpdate = new ArrayList();
        for(String backlogItemId: parentsLinkMap.keySet()){
            backlogItemIdsToUpdate.add(backlogItemId);
        }
        for(String backlogItemId: childLinkMap.keySet()){
            backlogItemIdsToUpdate.add(backlogItemId);
        }
        if(PropertyValidator.isValid(backlogItemIdsToUpdate)){
            // Neighbours are reloaded from the store rather than taken from the deleted items.
            // Each one is saved at the end whether or not a link was removed.
            List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(backlogItemIdsToUpdate);
            for(BacklogItem backlogItem: backlogItems){
                if(parentsLinkMap.get(backlogItem.getId()) != null ) {

                    List<String> releaseTrainIds = parentsLinkMap.get(backlogItem.getId());
                    for(String releaseTrainId: releaseTrainIds) {
                        List<BaseItemLink> links = backlogItem.getChildRelationMap().get(releaseTrainId);
                        LOGGER.info("LINKS LENTH EFORE SAVING : " + (links == null ? 0 : links.size()));
                        if (PropertyValidator.isValid(links)) {
                            // Drops every link in this train that points at any item being
                            // deleted, not only the one that led here. A parent shared by several
                            // deleted items loses all those links on its first pass, and later
                            // passes find nothing left to remove.
                            boolean anyLinksRemoved = links.removeIf(link -> {
                                if(existingItemsIdMap.get(link.getBacklogItemId().toString()) != null) return true;
                                else return false;
                            });
                            if(anyLinksRemoved) backlogItem.getChildRelationMap().put(releaseTrainId, links);
                        }
                        LOGGER.info("LINKS LENTH AFTER SAVING : " + (links == null ? 0 : links.size()));
                    }
                }
                if(childLinkMap.get(backlogItem.getId()) != null ) {
                    List<String> releaseTrainIds = childLinkMap.get(backlogItem.getId());
                    for(String releaseTrainId: releaseTrainIds) {
                        List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            boolean anyLinksRemoved = links.removeIf(link -> {
                                if(existingItemsIdMap.get(link.getBacklogItemId().toString()) != null) return true;
                                else return false;
                            });
                            if(anyLinksRemoved) backlogItem.getParentRelationMap().put(releaseTrainId, links);
                        }
                    }
                }
                backlogItemsToSave.add(backlogItem);
            }
        }
        // The archived items are written, or removed, before the neighbours are saved.
        if(PropertyValidator.isValid(backlogItemsToDelete)){
            if(deleteItemFromSystem) backlogItemRepository.delete(backlogItemsToDelete);
            else backlogItemRepository.save(backlogItemsToDelete);
        }
        backlogItemRepository.save(backlogItemsToSave);

        //get all base links where which are currentl deleteing
        List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(existingItemsIds);
        //get all the base items where these items are linked
        if(PropertyValidator.isValid(baseItemLinks)){
            ArrayList<BaseItem> baseItemsToSave = new ArrayList<BaseItem>();
            // Base items are found through the link objects themselves. Every link whose
            // baseItemId is one of the deleted ids is then cut from each of them.
            List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
            if(PropertyValidator.isValid(baseItems)){
                for(BaseItem baseItem: baseItems){
                    boolean anyRemoved = false;
                    int arraySize = baseItem.getBaseItemLinks().size();
                    // Removing by index shifts the rest left, so i and arraySize both step back to
                    // recheck the same slot. Example: links A, B, C with A and B deleted. i=0
                    // removes A, leaving B, C; i returns to 0 and removes B, leaving C; C is kept
                    // and the loop ends with one link.
                    for(int i = 0; i < arraySize; i++){
                        BaseItemLink link = baseItem.getBaseItemLinks().get(i);
                        if(existingItemsIdMap.get(link.getBaseItemId()) != null){
                            baseItem.getBaseItemLinks().remove(i);
                            i--;
                            anyRemoved = true;
                            arraySize--;
                        }
                    }
                    if(anyRemoved) baseItemsToSave.add(baseItem);
                }
            }
            if(PropertyValidator.isValid(baseItemsToSave)) baseItemRepository.save(baseItemsToSave);
        }

        //delete links from Milestones as well
        Query query = new Query();
        // Milestones are BacklogItem documents whose itemRelations entries point at the deleted
        // ids; this query matches on those ids alone.
        query.addCriteria(Criteria.where("itemRelations.baseItemId").in(existingItemsIds));
        List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);
        if(PropertyValidator.isValid(milestones)){
            ArrayList<BacklogItem> milestonesToUpdate = new ArrayList<BacklogItem>();
            for(BacklogItem milestone: milestones){
                boolean anyRemoved = false;
                int arraySize = milestone.getItemRelations().size();
                // Uses the same step-back index walk as the base items above.
                for(int i = 0; i < arraySize; i++){
                    BaseItemLink link = milestone.getItemRelations().get(i);
                    if(existingItemsIdMap.get(link.getBaseItemId()) != null){
                        milestone.getItemRelations().remove(i);
                        i--;
                        arraySize--;
                        anyRemoved = true;
                    }
                }
                if(anyRemoved) milestonesToUpdate.add(milestone);
            }
            if(PropertyValidator.isValid(milestonesToUpdate)) backlogItemRepository.save(milestonesToUpdate);
        }
    }
    /**
     * Performs the same archiving and unlinking as deleteBacklogItems and also returns the
     * neighbours that actually lost a link. Every reloaded neighbour is still saved, changed or
     * not. The milestone query here is also limited to the current company's tenant, read from the
     * user context, so this variant needs a user context to be set.
     */
    public ArrayList<BacklogItem> deleteBacklogItemsAndGetUpdatedItems(List<BacklogItem> existingItems, boolean deleteItemFromSystem) throws Exception{
        ArrayList<BacklogItem> updatedParentAndChildItems = new ArrayList<BacklogItem>();
        HashMap<String, ArrayList> parentsLinkMap = new HashMap<String, ArrayList>();
        HashMap<String, ArrayList> childLinkMap = new HashMap<String, ArrayList>();
        ArrayList existingItemsIds = new ArrayList<String>();
        HashMap<String, String> existingItemsIdMap = new HashMap<String, String>();
        ArrayList<BacklogItem> backlogItemsToDelete = new ArrayList<BacklogItem>();
        ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<BacklogItem>();
        for(BacklogItem existingItem: existingItems) {

            if(!PropertyValidator.isValid(existingItem.isArchive()) || existingItem.isArchive() == false) {

                existingItem.setArchive(true);
                //compile lists
                existingItemsIds.add(existingItem.getId());
                existingItemsIdMap.put(existingItem.getId(), existingItem.getId());
                if (PropertyValidator.isValid(existingItem.getParentRelationMap())) {
                    for (String releaseTrainId : existingItem.getParentRelationMap().keySet()) {
                        List<BaseItemLink> links = existingItem.getParentRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            for (BaseItemLink link : links) {
                                if (link instanceof BaseItemLink) {
                                    String itemId = link.getBacklogItemId().toString();
                                    ArrayList<String> releaseTrains = parentsLinkMap.get(itemId);
                                    if (releaseTrains == null) {
                                        releaseTrains = new ArrayList<String>();
                                        parentsLinkMap.put(itemId, releaseTrains);
                                    }
                                    releaseTrains.add(releaseTrainId);
                                }
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(existingItem.getChildRelationMap())) {
                    for (String releaseTrainId : existingItem.getChildRelationMap().keySet()) {
                        List<BaseItemLink> links = existingItem.getChildRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            for (BaseItemLink link : links) {
                                if (link instanceof BaseItemLink) {
                                    String itemId = link.getBacklogItemId().toString();
                                    ArrayList<String> releaseTrains = childLinkMap.get(itemId);
                                    if (releaseTrains == null) {
                                        releaseTrains = new ArrayList<String>();
                                        childLinkMap.put(itemId, releaseTrains);
                                    }
                                    releaseTrains.add(releaseTrainId);
                                }
                            }
                        }
                    }
                }

                //delete Item for Realise trains
                existingItem.setArtRelationMap(new HashMap<String, BaseItemLink>());
                existingItem.setParentRelationMap(new HashMap<String, List<BaseItemLink>>());
                existingItem.setChildRelationMap(new HashMap<String, List<BaseItemLink>>());
                backlogItemsToDelete.add(existingItem);
            }
        }
        //update parent and children relations
        //get related items by relation ids
        ArrayList backlogItemIdsToUpdate = new ArrayList();
        for(String backlogItemId: parentsLinkMap.keySet()){
            backlogItemIdsToUpdate.add(backlogItemId);
        }
        for(String backlogItemId: childLinkMap.keySet()){
            backlogItemIdsToUpdate.add(backlogItemId);
        }
        if(PropertyValidator.isValid(backlogItemIdsToUpdate)){
            List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(backlogItemIdsToUpdate);
            for(BacklogItem backlogItem: backlogItems){
                // Set only when a removeIf changed one of this neighbour's lists. It decides
                // whether the neighbour is returned.
                boolean itemUpdated = false;
                if(parentsLinkMap.get(backlogItem.getId()) != null ) {
                    List<String> releaseTrainIds = parentsLinkMap.get(backlogItem.getId());
                    for(String releaseTrainId: releaseTrainIds) {
                        List<BaseItemLink> links = backlogItem.getChildRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            boolean anyLinksRemoved = links.removeIf(link -> {
                                if(existingItemsIdMap.get(link.getBacklogItemId().toString()) != null) return true;
                                else return false;
                            });
                            if(anyLinksRemoved) {
                                backlogItem.getChildRelationMap().put(releaseTrainId, links);
                                itemUpdated = true;
                            }
                        }
                    }
                }
                if(childLinkMap.get(backlogItem.getId()) != null ) {
                    List<String> releaseTrainIds = childLinkMap.get(backlogItem.getId());
                    for(String releaseTrainId: releaseTrainIds) {
                        List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
                        if (PropertyValidator.isValid(links)) {
                            boolean anyLinksRemoved = links.removeIf(link -> {
                                if(existingItemsIdMap.get(link.getBacklogItemId().toString()) != null) return true;
                                else return false;
                            });
                            if(anyLinksRemoved) {
                                backlogItem.getParentRelationMap().put(releaseTrainId, links);
                                itemUpdated = true;
                            }
                        }
                    }
                }
                if(itemUpdated) updatedParentAndChildItems.add(backlogItem);

                backlogItemsToSave.add(backlogItem);
            }
        }
        if(PropertyValidator.isValid(backlogItemsToDelete)){
            if(deleteItemFromSystem) backlogItemRepository.delete(backlogItemsToDelete);
            else backlogItemRepository.save(backlogItemsToDelete);
        }
        backlogItemRepository.save(backlogItemsToSave);

        //get all base links where which are currentl deleteing
        List<BaseItemLink> baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(existingItemsIds);
        //get all the base items where these items are linked
        if(PropertyValidator.isValid(baseItemLinks)){
            ArrayList<BaseItem> baseItemsToSave = new ArrayList<BaseItem>();
            List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
            if(PropertyValidator.isValid(baseItems)){
                for(BaseItem baseItem: baseItems){
                    boolean anyRemoved = false;
                    int arraySize = baseItem.getBaseItemLinks().size();
                    for(int i = 0; i < arraySize; i++){
                        BaseItemLink link = baseItem.getBaseItemLinks().get(i);
                        if(existingItemsIdMap.get(link.getBaseItemId()) != null){
                            baseItem.getBaseItemLinks().remove(i);
                            i--;
                            anyRemoved = true;
                            arraySize--;
                        }
                    }
                    if(anyRemoved) baseItemsToSave.add(baseItem);
                }
            }
            if(PropertyValidator.isValid(baseItemsToSave)) baseItemRepository.save(baseItemsToSave);
        }

        //delete links from Milestones as well
        Query query = new Query();
        // The tenant comes from the user context, with no fallback to an account's tenant.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("itemRelations.baseItemId").in(existingItemsIds));
        List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);
        if(PropertyValidator.isValid(milestones)){
            ArrayList<BacklogItem> milestonesToUpdate = new ArrayList<BacklogItem>();
            for(BacklogItem milestone: milestones){
                boolean anyRemoved = false;
                int arraySize = milestone.getItemRelations().size();
                for(int i = 0; i < arraySize; i++){
                    BaseItemLink link = milestone.getItemRelations().get(i);
                    if(existingItemsIdMap.get(link.getBaseItemId()) != null){
                        milestone.getItemRelations().remove(i);
                        i--;
                        arraySize--;
                        anyRemoved = true;
                    }
                }
                if(anyRemoved) milestonesToUpdate.add(milestone);
            }
            if(PropertyValidator.isValid(milestonesToUpdate)) backlogItemRepository.save(milestonesToUpdate);
        }


        return updatedParentAndChildItems;
    }

    /**
     * Applies one TFS webhook event to the stored items that have the same TFS id under the
     * event's account. workitem.deleted archives them and pushes TFSWebhookDelete. Other events
     * are walked per train the item belongs to: workitem.updated refreshes fields from the
     * revision, archives items that have turned Misc, and applies added or removed relations,
     * fetching unknown relatives from the server. Changes are saved per train and pushed as
     * TFSWebhookUpdate, and the step trail goes out through printLogs.
     */
    @Override
    public void tfsWebhookItemReceived(TFSWebhookMappedData webhookMappedData){
        // An unknown account id skips all processing. printLogs at the end still runs, with an
        // empty trail.
        AlmAccount almAccount = almAccountRepository.findById(webhookMappedData.getAlmAccountId());
        final List<String> executionLogs = new ArrayList<>();
        if(PropertyValidator.isValid(almAccount)){
            String tenant = almAccount.getTenant();
            executionLogs.add("[INIT] Checked ALM Account is Valid - AlmAccountId: " + almAccount.getId());
            // The payload is the webhook body as a JSON object, from which eventType and resource
            // are read.
            final JSONObject webHookJson = webhookMappedData.payload();
            // With no eventType the string stays empty and matches none of the event names below.
            // Items are still walked, but neither fields nor relations change, nothing is saved
            // and no push is sent.
            String eventType = "";
            executionLogs.add("[CONDITION] Check webhook payload have event type ");
            if(webHookJson.has("eventType")){
                executionLogs.add("[CONDITION] Event type is Valid");
                eventType = webHookJson.getString("eventType");
            }
                JSONObject tfsItemObject = null;
                if(! webHookJson.has("resource")) {
                    executionLogs.add("[CONDITION] resource object not found, webhook ignord ");
                    printLogs(webhookMappedData.getAlmAccountId(), executionLogs);
                    return;
                }
                tfsItemObject = webHookJson.getJSONObject("resource");
                executionLogs.add("[CONDITION] resource object found ");
                String tfsId = null;
                //get TFS Id and find this item in Kendis DB
                if(!tfsItemObject.isNull("workItemId")){
                    tfsId = tfsItemObject.getString("workItemId");
                }else if(!tfsItemObject.isNull("id")){
                    tfsId = tfsItemObject.getString("id");
                }
                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [INIT] TFS ID found of item ");
                // Several stored documents may share one TFS id under an account; each is
                // processed in turn.
                List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(Arrays.asList(new String[]{tfsId}), almAccount.getId());
                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] finding item with tfs id ");
                //get all hierarchy level and corresponding mappings
                HashMap<String, Object> itemMeta = getResyncMetaForAlmAccount(almAccount);
                HashMap<String, Status> statusMapByItemTypeAndName = (HashMap<String, Status>)itemMeta.get("statusMap");
                HashMap<String, TFSProject> projectMapById = (HashMap<String, TFSProject>)itemMeta.get("projectMapById");
                HashMap<String, TFSProject> projectMapByName = (HashMap<String, TFSProject>)itemMeta.get("projectMapByName");
                itemMeta.put("completeResync", false);
                boolean removeMiscStatusItems = false;
                if(almAccount.getExcludeMiscStatuses() != null) removeMiscStatusItems = almAccount.getExcludeMiscStatuses();
                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] chech if Misc status items should be removed or not ");
                if(PropertyValidator.isValid(existingItems)) {
                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Items found against tfs id ");
                    // Push payloads use this Gson. PushInclusionStrategy decides which fields are
                    // written or read, and a Date travels as its getTime() millisecond count in
                    // both directions.
                    final Gson gsonExclusive = new GsonBuilder()
                            .addSerializationExclusionStrategy(new PushInclusionStrategy())
                            .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                            .registerTypeAdapter(Date.class, (JsonDeserializer) (json, typeOfT, context) -> {
                                return new Date(json.getAsJsonPrimitive().getAsLong());
                            })
                            .registerTypeAdapter(Date.class, (JsonSerializer) (date, type, context) -> {
                                return new JsonPrimitive(((Date) date).getTime());
                            })
                            .create();
                    if (eventType.equals("workitem.deleted")) {
                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Items found against tfs id ");
                        try {
                            executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] delete items ");
                            // Deletion errors are only logged. The push below is built and sent
                            // anyway, from the items as they are in memory.
                            deleteBacklogItems(existingItems, false);
                        }catch(Exception e){
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                        String pushString = null;
                        JSONObject pushJson = null;
                        try{
                            pushJson = new JSONObject();
                            pushJson.put("isTFS", true);
                            pushJson.put("isRT", true);

                            if (PropertyValidator.isValid(existingItems)) {
                                pushJson.put("items", gsonExclusive.toJson(existingItems));
                            }

                            String event = "TFSWebhookDelete";
                            // metaMap is sent as a JSON string embedded in the payload, not as a
                            // nested object.
                            pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"isTFS\":true}");

                            pushString = pushJson.toString();
                        }catch(JSONException e){
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] delete items inform client via push ");
                        // The account's tenant must resolve to a company, whose id addresses the
                        // push.
                        String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
                        if(pushString != null) PushSender.sendPushMsg(companyId, pushString);
                    } else {
                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITON] if item type is not delete ");
                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [LOOP] loop through item found against tfs id");
                        for (BacklogItem existingItem : existingItems) {
                            boolean currentItemUpdated = false;

                            boolean skipItem = false;
                            executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [LOOP] loop through all release trains where item exist");
                            // The key set is taken once, from the map the item has when the loop
                            // starts. Later steps that replace existingItem, by reloading it or by
                            // archiving it, do not change which trains are visited.
                            for (String releaseTrainId : existingItem.getArtRelationMap().keySet()) {
                                LOGGER.info("WEBHOOK RELEASE TRIAN ID : " + releaseTrainId);
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [LOOP] process release train: " + releaseTrainId );
                                ArrayList<BacklogItem> itemsToUpdate = new ArrayList<>();
                                ArrayList<BacklogItem> itemsToAdd = new ArrayList<>();
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITON] continue if item is skiped");
                                // Once set, skipItem turns every remaining train of this item into
                                // a no-op. It is set when the item's project is not synced or when
                                // the item was archived as Misc.
                                if(skipItem == true){
                                    continue;
                                }
                                ArrayList<BacklogItem> childrenAdded = new ArrayList<>();
                                ArrayList<String> childrenRemoved = new ArrayList<>();
                                ArrayList<BacklogItem> parentAdded = new ArrayList<>();
                                ArrayList<String> parentRemoved = new ArrayList<>();
                                //get hierarchy level of item in current rt
                                itemMeta.put("releaseTrainId", releaseTrainId);
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] get release train from db with id");
                                WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] get backlog hierarchy of release train");
                                BacklogHierarchy backlogHierarchy = backlogHierarchyRepository.findOne(releaseTrain.getLinkedAlmHierarchy());
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] get current, parent and child level from hierarachy");
                                // The level comes from the item's relation to this train. Parent
                                // and child levels are its neighbours by position in the hierarchy
                                // list as stored, which this method does not sort first
                                // (getHierarchyLevels does). A null current level leaves all three
                                // levels null.
                                HierarchyLevel currentHierarchyLevel = getHierarchyLevelForItem(backlogHierarchy.getHierarchyLevels(), existingItem, releaseTrainId);
                                HierarchyLevel parentHierarchyLevel = currentHierarchyLevel == null ? null : getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel, -1);
                                HierarchyLevel childHierarchyLevel = currentHierarchyLevel == null ? null : getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel, 1);
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] get current, parent and child mapping from levels");
                                AlmHierarchyLevelMapping currentLevelMapping = null;
                                AlmHierarchyLevelMapping parentLevelMapping = null;
                                AlmHierarchyLevelMapping childLevelMapping = null;
                                // Each level may map several accounts, and only the mapping for
                                // this webhook's account applies. Any of the three stays null when
                                // its level or mapping is absent.
                                if (currentHierarchyLevel != null && currentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
                                    currentLevelMapping = currentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> {
                                        if (mp.getAlmAccountId().equals(almAccount.getId())) return true;
                                        return false;
                                    }).findAny().orElse(null);
                                }
                                if (parentHierarchyLevel != null && parentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
                                    parentLevelMapping = parentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> {
                                        if (mp.getAlmAccountId().equals(almAccount.getId())) return true;
                                        return false;
                                    }).findAny().orElse(null);
                                }

                                if (childHierarchyLevel != null && childHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
                                    childLevelMapping = childHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(mp -> {
                                        if (mp.getAlmAccountId().equals(almAccount.getId())) return true;
                                        return false;
                                    }).findAny().orElse(null);
                                }

                                if (eventType.equals("workitem.updated")) {
                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] event type is work item updated");
                                    // Field values are read from revision.fields, but the
                                    // top-level fields object must also be present. If either is
                                    // absent the item is not refreshed, yet relations are still
                                    // processed below.
                                    if (!tfsItemObject.isNull("fields")) {
                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] fields exist in tfsItemObject ");
                                        if (!tfsItemObject.isNull("revision")) {
                                            executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] revision exist in tfsItemObject ");
                                            JSONObject tfsItemRevision = tfsItemObject.getJSONObject("revision");
                                            if (!tfsItemRevision.isNull("fields")) {
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] fields exist in tfsItemRevision ");
                                                JSONObject tfsFields = tfsItemRevision.getJSONObject("fields");
                                                //set other fields which lie in field Object
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] set tfs data in kendis item");
                                                // The revision object is passed where a full item is
                                                // expected, so it must carry id and url;
                                                // existingItem is updated in place.
                                                Map<String, Object> tfsItemInfo = this.tfsItemFromRawJSON(existingItem, tfsItemRevision, tfsFields, projectMapById, projectMapByName, statusMapByItemTypeAndName, currentLevelMapping);
                                                TFSProject tfsProject = (TFSProject) tfsItemInfo.get("tfsProject");
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] check if tfs project already loaded of item or not");
                                                if (tfsProject == null) {
                                                    //item belongs to project which is not synced
                                                    skipItem = true;
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Project not loaded skip item");
                                                    continue;
                                                }
                                                // The Misc check reads the status just refreshed
                                                // above. An item that has moved into a Misc status
                                                // is archived here and announced to clients the same
                                                // way as a deletion.
                                                if(removeMiscStatusItems == true){
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Check if we need to remove Misc status item and item's status is Misc");
                                                    if(PropertyValidator.isValid(existingItem.getStatus()) && existingItem.getStatus().getCategory().equals("Misc")){
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Item status is Misc remove this item and inform client");
                                                        try {
                                                            deleteBacklogItems(Arrays.asList(new BacklogItem[]{existingItem}), false);
                                                        }catch(Exception e){
                                                            LOGGER.error(StringUtils.getTraceString(e));
                                                        }
                                                        String pushString = null;
                                                        JSONObject pushJson = null;
                                                        try{
                                                            pushJson = new JSONObject();
                                                            pushJson.put("isTFS", true);
                                                            pushJson.put("isRT", true);

                                                            if (PropertyValidator.isValid(existingItems)) {
                                                                // The whole found list is serialized, not only the
                                                                // item archived in this pass.
                                                                pushJson.put("items", gsonExclusive.toJson(existingItems));
                                                            }

                                                            String event = "TFSWebhookDelete";
                                                            pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"isTFS\":true}");

                                                            pushString = pushJson.toString();
                                                        }catch(JSONException e){
                                                            LOGGER.error(StringUtils.getTraceString(e));
                                                        }
                                                        String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
                                                        if(pushString != null) PushSender.sendPushMsg(companyId, pushString);
                                                        skipItem = true;
                                                        continue;
                                                    }
                                                }
                                                // Marks the item for saving and a push once its
                                                // fields have been refreshed from the revision.
                                                currentItemUpdated = true;
                                            }
                                        }
                                    }
                                }
                                // Relation changes are applied only when the item's level in this
                                // train is known and the event is not workitem.created.
                                if (currentHierarchyLevel != null && !eventType.equals("workitem.created")) {
                                    if (eventType.equals("workitem.updated")) {
                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Check if event type is workitem updated then check for added or removed relations");
                                        JSONObject relationsObject = null;
                                        if (!tfsItemObject.isNull("relations")) {
                                            relationsObject = tfsItemObject.getJSONObject("relations");
                                        }
                                        if (PropertyValidator.isValid(relationsObject)) {
                                            if (!relationsObject.isNull("added")) {
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] Some new relations are added process them");
                                                JSONArray relationsAdded = relationsObject.getJSONArray("added");
                                                Set<String> addedChildIds = new HashSet<>();
                                                Set<String> addedParentIds = new HashSet<>();
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [METHOD CALL] check if new relations are children of parent of the item");
                                                // With no child level below, the current mapping is
                                                // withheld, so no relation is read as a child;
                                                // parents are still detected.
                                                if (childHierarchyLevel == null) {
                                                    setValidChildParentRelations(relationsAdded, addedChildIds, addedParentIds, null, parentLevelMapping);
                                                } else {
                                                    setValidChildParentRelations(relationsAdded, addedChildIds, addedParentIds, currentLevelMapping, parentLevelMapping);
                                                }
                                                if (PropertyValidator.isValid(addedChildIds)) {
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] valid children relations found");
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] first find children from db if they exist");
                                                    //check if children already exist
                                                    List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(addedChildIds, almAccount.getId());
                                                    // A stored relative is linked both ways only when
                                                    // its type fits the child level's mapping. It joins
                                                    // itemsToAdd so it is saved with the rest.
                                                    if (PropertyValidator.isValid(items)) {
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] add valid relations as children");
                                                        for (BacklogItem item : items) {
                                                            if (isItemValidForHierarchyLevel(item, childLevelMapping)) {
                                                                //add relation in parent
                                                                LOGGER.info("EXISTING ITEM ADDED : " + item.getAlmItemId());
                                                                existingItem.linkToChild(releaseTrainId, item.getId());
                                                                item.linkToParent(releaseTrainId, existingItem.getId());
                                                                currentItemUpdated = true;
                                                                childrenAdded.add(item);
                                                                itemsToAdd.add(item);

                                                                BaseItemLink releaseLink = item.getArtRelationMap().get(releaseTrainId);
                                                                if (releaseLink == null && releaseTrainId != null) {
                                                                    // A child not yet in this train is attached at the
                                                                    // child level's number.
                                                                    item.linkToRTE(releaseTrainId, childHierarchyLevel.getLevel());
                                                                }
                                                            }
                                                            // Every id found in the store is dropped from the
                                                            // set whether or not it was linked. Only ids absent
                                                            // from the store go on to be fetched from the
                                                            // server.
                                                            addedChildIds.remove(item.getAlmItemId());
                                                        }
                                                    }
                                                    //if PropertyValidator.isValid(addedChildIds) that means some items are not in DB we need to get these items from tfs server
                                                    if (PropertyValidator.isValid(addedChildIds)) {
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] there still some children that don't exist in db");
                                                        // Each unknown id is mapped to existingItem so the
                                                        // first level fetch links it as a child of this
                                                        // item.
                                                        ArrayList<String> nextDownLevelItems = new ArrayList<>();
                                                        HashMap<String, BacklogItem> parentMapForNextDownLevel = new HashMap<>();
                                                        for (String _id : addedChildIds) {
                                                            nextDownLevelItems.add(_id);
                                                            parentMapForNextDownLevel.put(_id, existingItem);
                                                        }
                                                        HierarchyLevel nextHierarchyLevel = childHierarchyLevel;
                                                        // The in-memory account is switched to tagged-user
                                                        // mode before the server calls are made.
                                                        almAccount.setIsTaggedUser(true);
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] fetch children from tfs server with all their hierarchy");
                                                        // Each pass syncs one level further down, feeding
                                                        // the next pass the child ids and parent map the
                                                        // previous pass returned. It stops at the bottom
                                                        // level or when no ids remain. Fetched items go into
                                                        // itemsToAdd, and childrenAdded collects the added
                                                        // and updated items of every pass, grandchildren
                                                        // included.
                                                        while (nextHierarchyLevel != null && PropertyValidator.isValid(nextDownLevelItems)) {
                                                            Map<String, Object> currentLevelResult = this.fetchAndSyncTfsItemForSingleLevel(nextDownLevelItems, nextHierarchyLevel, null, parentMapForNextDownLevel, null, true, false, almAccount, itemsToAdd, itemMeta);
                                                            nextDownLevelItems = (ArrayList<String>) currentLevelResult.get("downItems");
                                                            parentMapForNextDownLevel = (HashMap<String, BacklogItem>) currentLevelResult.get("parentsForDownItems");
                                                            ArrayList<BacklogItem> itemsAdded = (ArrayList<BacklogItem>) currentLevelResult.get("itemsAdded");
                                                            for (BacklogItem _item : itemsAdded) {
                                                                LOGGER.info("FETCH ITEM ADDED : " + _item.getAlmItemId());
                                                            }
                                                            ArrayList<BacklogItem> itemsUpdated = (ArrayList<BacklogItem>) currentLevelResult.get("itemsUpdated");
                                                            childrenAdded.addAll(itemsAdded);
                                                            childrenAdded.addAll(itemsUpdated);
                                                            if (PropertyValidator.isValid(childrenAdded))
                                                                currentItemUpdated = true;
                                                            // Steps one position further down the hierarchy
                                                            // list.
                                                            nextHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel, 1);
                                                        }
                                                    }
                                                }

                                                if (PropertyValidator.isValid(addedParentIds)) {
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] there are some parent items need to be aadded");
                                                    //check if parent already exist
                                                    List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(addedParentIds, almAccount.getId());
                                                    if (PropertyValidator.isValid(items)) {
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] add parent from db if exit");
                                                        for (BacklogItem item : items) {
                                                            if (isItemValidForHierarchyLevel(item, parentLevelMapping)) {
                                                                //add relations in parent and children
                                                                existingItem.linkToParent(releaseTrainId, item.getId());
                                                                item.linkToChild(releaseTrainId, existingItem.getId());
                                                                itemsToAdd.add(item);

                                                                BaseItemLink releaseLink = item.getArtRelationMap().get(releaseTrainId);
                                                                if (releaseLink == null && releaseTrainId != null) {
                                                                    item.linkToRTE(releaseTrainId, parentHierarchyLevel.getLevel());
                                                                }
                                                                currentItemUpdated = true;
                                                                parentAdded.add(item);
                                                            }
                                                            // As on the child side, every stored id leaves the
                                                            // set, so only unknown parents are fetched from the
                                                            // server.
                                                            addedParentIds.remove(item.getAlmItemId());
                                                        }
                                                    }
                                                    //if PropertyValidator.isValid(addedParentIds) that means some items are not in DB we need to get these items from tfs server
                                                    if (PropertyValidator.isValid(addedParentIds)) {
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] fetch parents from tfs server");
                                                        ArrayList<String> nextUpperLevelItems = new ArrayList<>();
                                                        // Each unknown parent id starts with existingItem as
                                                        // its only known child, so the level fetch links
                                                        // back to it.
                                                        HashMap<String, ArrayList<BacklogItem>> childrenMapForNextUpperLevel = new HashMap<>();
                                                        for (String _id : addedParentIds) {
                                                            nextUpperLevelItems.add(_id);
                                                            ArrayList<BacklogItem> array = new ArrayList<>();
                                                            array.add(existingItem);
                                                            childrenMapForNextUpperLevel.put(_id, array);
                                                        }
                                                        HierarchyLevel nextHierarchyLevel = parentHierarchyLevel;
                                                        almAccount.setIsTaggedUser(true);
                                                        // Walks upward one level per pass, using the
                                                        // returned parent ids and child map.
                                                        // nextHierarchyLevel moves one position up and
                                                        // parentHierarchyLevel is recomputed as the level
                                                        // above it; the walk ends at the top or when no ids
                                                        // remain. parentAdded gathers the added and updated
                                                        // items of every pass.
                                                        while (nextHierarchyLevel != null && PropertyValidator.isValid(nextUpperLevelItems)) {
                                                            Map<String, Object> currentLevelResult = this.fetchAndSyncTfsItemForSingleLevel(nextUpperLevelItems, nextHierarchyLevel, parentHierarchyLevel, null, childrenMapForNextUpperLevel, false, true, almAccount, itemsToAdd, itemMeta);
                                                            nextUpperLevelItems = (ArrayList<String>) currentLevelResult.get("upperItems");
                                                            childrenMapForNextUpperLevel = (HashMap<String, ArrayList<BacklogItem>>) currentLevelResult.get("chilrenForUpperItems");
                                                            ArrayList<BacklogItem> itemsAdded = (ArrayList<BacklogItem>) currentLevelResult.get("itemsAdded");
                                                            ArrayList<BacklogItem> itemsUpdated = (ArrayList<BacklogItem>) currentLevelResult.get("itemsUpdated");
                                                            parentAdded.addAll(itemsAdded);
                                                            parentAdded.addAll(itemsUpdated);
                                                            if (PropertyValidator.isValid(parentAdded))
                                                                currentItemUpdated = true;

                                                            nextHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel, -1);
                                                            if (nextHierarchyLevel != null) {
                                                                parentHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), nextHierarchyLevel, -1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (!relationsObject.isNull("removed")) {
                                                JSONArray relationsRemoved = relationsObject.getJSONArray("removed");
                                                Set<String> removedChildIds = new HashSet<>();
                                                Set<String> removedParentIds = new HashSet<>();
                                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] check if there are some removed relations");
                                                if (childHierarchyLevel == null) {
                                                    setValidChildParentRelations(relationsRemoved, removedChildIds, removedParentIds, null, parentLevelMapping);
                                                } else {
                                                    setValidChildParentRelations(relationsRemoved, removedChildIds, removedParentIds, currentLevelMapping, parentLevelMapping);
                                                }
                                                if (PropertyValidator.isValid(removedChildIds)) {
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [CONDITION] there are some children relations to remove");
                                                    List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(removedChildIds, almAccount.getId());
                                                    if (PropertyValidator.isValid(items)) {
                                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] remove children that required");
                                                        for (BacklogItem item : items) {
                                                            LOGGER.info("ITEM REMOVED IN UPDATE WEBHOOK : " + item.getAlmItemId());
                                                            // Each direction is checked separately. The child
                                                            // link on existingItem and the parent link on the
                                                            // relative are removed only where present, and the
                                                            // relative counts as removed when either one
                                                            // existed.
                                                            BaseItemLink existingChildLink = findBaseItemLink(existingItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
                                                            BaseItemLink existingParentLink = findBaseItemLink(item, releaseTrainId, EnumKendis.ART_PARENT_LINK.getCode(), existingItem.getId());
                                                            if (existingChildLink != null) {
                                                                LOGGER.info("ITEM REMOVED");
                                                                existingItem.removeChildLink(releaseTrainId, item.getId());
                                                                currentItemUpdated = true;
                                                            }
                                                            if (existingParentLink != null) {
                                                                // The relative changed, so it joins itemsToAdd to be
                                                                // saved as an update.
                                                                item.removeParentLink(releaseTrainId, existingItem.getId());
                                                                itemsToAdd.add(item);
                                                            }
                                                            if (existingChildLink != null || existingParentLink != null) {
                                                                childrenRemoved.add(item.getId());
                                                            }
                                                        }
                                                    }
                                                }

                                                if (PropertyValidator.isValid(removedParentIds)) {
                                                    executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] remove parent that required");
                                                    List<BacklogItem> items = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(removedParentIds, almAccount.getId());
                                                    if (PropertyValidator.isValid(items)) {
                                                        // Removed parents are unlinked in both directions
                                                        // without first checking for existing links, and
                                                        // every one found counts as removed.
                                                        for (BacklogItem item : items) {
                                                            existingItem.removeParentLink(releaseTrainId, item.getId());
                                                            item.removeChildLink(releaseTrainId, existingItem.getId());
                                                            currentItemUpdated = true;
                                                            parentRemoved.add(item.getId());
                                                            itemsToAdd.add(item);
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    } else if (eventType.equals("workitem.deleted")) {
                                        //item delete is handled before

                                    }
                                }
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] check if item is changed and need to update");
                                boolean shouldSendPush = false;
                                // existingItem is saved and a push sent when its own fields or
                                // links changed. Added or changed relatives alone also trigger the
                                // push.
                                if (currentItemUpdated) {
                                    shouldSendPush = true;
                                    itemsToUpdate.add(existingItem);
                                }
                                if (PropertyValidator.isValid(itemsToAdd)) {
                                    shouldSendPush = true;
                                    //However it is possible same item already exist in DB with corresponding RT, we need to check this scenario
                                    ArrayList<BacklogItem> finalItemsToAdd = new ArrayList<>();
                                    ArrayList<String> finalItemsIds = new ArrayList<>();
                                    for (BacklogItem item : itemsToAdd) {
                                        // Relatives with no tenant are treated as new and given
                                        // the account's tenant. Those that already have one are
                                        // saved as updates.
                                        if (item.getTenant() == null) {
                                            finalItemsToAdd.add(item);
                                            item.setTenant(almAccount.getTenant());
                                            finalItemsIds.add(item.getAlmItemId());
                                        } else {
                                            itemsToUpdate.add(item);
                                        }
                                    }
                                    if (PropertyValidator.isValid(finalItemsIds)) {
                                        executionLogs.add("[TFS: " + tfsId + "|TENANT:" + tenant + "] [PROCESSING] check if new items already exist or not");
                                        // New relatives whose TFS id already has a document under
                                        // this account are dropped here and not saved, so no
                                        // second document is created for that id.
                                        List<BacklogItem> alreadyCreatedItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(finalItemsIds, almAccount.getId());
                                        HashMap<String, Boolean> alreadyCreatedCheckMap = new HashMap<>();
                                        if (PropertyValidator.isValid(alreadyCreatedItems)) {
                                            for (BacklogItem it : alreadyCreatedItems) {
                                                alreadyCreatedCheckMap.put(it.getAlmItemId(), true);
                                            }
                                        }
                                        ArrayList<BacklogItem> finalItemsToAddAfterDuplicationTest = new ArrayList<>();
                                        for (BacklogItem it : finalItemsToAdd) {
                                            if (alreadyCreatedCheckMap.get(it.getAlmItemId()) == null) {
                                                //this item is not already part of DB we need to add it
                                                finalItemsToAddAfterDuplicationTest.add(it);
                                            }
                                        }
                                        if (PropertyValidator.isValid(finalItemsToAddAfterDuplicationTest)) {
                                            backlogItemRepository.save(finalItemsToAddAfterDuplicationTest);
                                            // The tenant is passed explicitly because
                                            // addBoardsInItems otherwise reads it from the user
                                            // context.
                                            this.addBoardsInItems(releaseTrainId, finalItemsToAddAfterDuplicationTest, almAccount, almAccount.getTenant());
                                        }
                                    }
                                }
                                if (PropertyValidator.isValid(itemsToUpdate)) {
                                    // Saves existingItem, when it changed, together with every
                                    // stored relative touched in this train.
                                    backlogItemRepository.save(itemsToUpdate);
                                    //update item again to get latest relations
                                    if (PropertyValidator.isValid(existingItem)) {
                                        // existingItem is replaced by the stored copy. The push
                                        // then carries the saved links, and any later train in
                                        // this loop works on that copy.
                                        existingItem = backlogItemRepository.findById(existingItem.getId());
                                    }
                                }
                                executionLogs.add("[TFS: " + tfsId + "|TENANT:"+tenant+"] [PROCESSING] send response to client if required");
                                if (shouldSendPush) {
                                    //sendPush here
                                    String companyId = companyRepository.findByTenant(almAccount.getTenant()).getId();
                                    // The push gets the item, whether the item itself changed, and
                                    // the added and removed relatives on both sides. A null string
                                    // means nothing is sent.
                                    String pushString = AlmErrorUtils.buildAlmPushJsonForBacklogItemTFSWebhook(existingItem, currentItemUpdated, "TFSWebhookUpdate", childrenAdded, childrenRemoved, parentAdded, parentRemoved, gsonExclusive, null, releaseTrainId);
                                    if (pushString != null) {
                                        PushSender.sendPushMsg(companyId, pushString);
                                    }
                                }
                            }
                        }
                    }
            }
        }
        printLogs(webhookMappedData.getAlmAccountId(), executionLogs);
    }

    /**
     * Writes the collected trail as one debug entry joined by newlines. When almId is given, a
     * separate line naming the account comes first.
     */
    public void printLogs(final String almId, final Collection<String> logs){
        if(almId != null)  LOGGER_WH_HEALTH.debug("webhoook log from alm : " + almId);
        LOGGER_WH_HEALTH.debug(String.join("\n", logs));
    }

    /**
     * Finds the level whose number equals the backlogLevel of the item's relation to this train,
     * or null when none does. The item must have a relation for releaseTrainId; the webhook only
     * calls this with train ids taken from that same map.
     */
    private HierarchyLevel getHierarchyLevelForItem(List<HierarchyLevel> hierarchyLevels, BacklogItem item, String releaseTrainId){
        BaseItemLink artRelation = item.getArtRelationMap().get(releaseTrainId);
        HierarchyLevel level = hierarchyLevels.stream().filter(hlevel -> {
            if(hlevel.getLevel() == artRelation.getBacklogLevel()) return true;
            return false;
        }).findAny().orElse(null);
        return level;
    }
    /**
     * Steps by position, not by level number. With levels at positions [A, B, C], B with step -1
     * gives A, B with +1 gives C, and C with +1 gives null. The current level is located by its
     * level value, and a level not in the list also gives null.
     */
    private HierarchyLevel getNextLevel(List<HierarchyLevel> hierarchyLevels, HierarchyLevel currentLevel, int step){
        int index = IntStream.range(0, hierarchyLevels.size())
                .filter(ind -> hierarchyLevels.get(ind).getLevel() == currentLevel.getLevel())
                .findAny()
                .orElse(-1);
        if(index > -1){
            int newIndex = index + step;
            if(newIndex > -1 && newIndex < hierarchyLevels.size()) return hierarchyLevels.get(newIndex);
        }
        return null;
    }
    /**
     * Matches on the level number itself rather than on list position, and returns null when no
     * level carries that number.
     */
    private HierarchyLevel getLevelWithLevelIndex(List<HierarchyLevel> hierarchyLevels, int index){
        HierarchyLevel level = hierarchyLevels.stream().filter(lvl -> lvl.getLevel().intValue() == index).findAny().orElse(null);
        return level;
    }

    /**
     * Builds the lookups every level sync needs: projects by tfs id and by name, and statuses
     * keyed by project id, item type and status title joined with colons, e.g. p1:Bug:Active.
     * tfsItemFromRawJSON builds the same key from the item's project, type and state. When two
     * projects share a name, the later one stays in the name map. One status query runs per
     * project.
     */
    private HashMap<String, Object> getResyncMetaForAlmAccount(AlmAccount almAccount){
        final List<TFSProject> tfsProjects = tfsProjectRepository.findByAlmId(almAccount.getId());
        final HashMap<String, Status> statusMapByItemTypeAndName = new HashMap<String, Status>();
        final HashMap<String, TFSProject> projectMapById = new HashMap<String, TFSProject>();
        final HashMap<String, TFSProject> projectMapByName = new HashMap<String, TFSProject>();
        for(TFSProject project: tfsProjects){
            projectMapById.put(project.getTfsId(), project);
            projectMapByName.put(project.getName(), project);
            List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), almAccount.getId());
            if(PropertyValidator.isValid(statuses)){
                for(Status status: statuses){
                    // A later status with the same project, type and title replaces the earlier
                    // one in the map.
                    String key = project.getTfsId() + ":" + status.getItemType() + ":" + status.getTitle();
                    statusMapByItemTypeAndName.put(key, status);
                }
            }
        }
        final HashMap<String, Object> itemMeta = new HashMap<String, Object>();
        itemMeta.put("statusMap", statusMapByItemTypeAndName);
        itemMeta.put("projectMapById", projectMapById);
        itemMeta.put("projectMapByName", projectMapByName);
        return itemMeta;
    }

    /**
     * Syncs tfsIds into the train as a hierarchy walk. otherParams.backlogLevel picks the starting
     * level, an optional parent BacklogItem in otherParams pins every id under it, and tfsFilter,
     * when given, is stamped into each item. Results are merged into levelsResult keyed by level
     * number, with error true when any level recorded error or vzError. Every touched item goes
     * into one itemsToSave list, which is written only at the end and only without errors, then
     * deduplicated by TFS id, given boards and logged.
     */
    private Map<String, Object> fetchAndSyncTfsItems(List<String> tfsIds, TFSFilter tfsFilter, AlmAccount almAccount, Map<String, Object> otherParams, WorkSpace releaseTrain){
        final Map<String, Object> result = new HashMap<String, Object>();
        // The account used is returned under alm; resyncTfsItems strips it before replying.
        result.put("alm", almAccount);
        //prepare things
        List<HierarchyLevel> hierarchyLevels = null;
        try {
            // A hierarchy lookup failure is only logged. hierarchyLevels then stays null, while
            // the level lookup that follows needs a list.
            hierarchyLevels = getHierarchyLevels(releaseTrain);
        }catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        final String currentLevelStr = (String) otherParams.get("backlogLevel");
        // backlogLevel must be a numeric string. It is matched against level numbers, not list
        // positions.
        final int currentLevel = Integer.parseInt(currentLevelStr);
        HierarchyLevel currentHierarchyLevel = getLevelWithLevelIndex(hierarchyLevels, currentLevel);
        HashMap<String, Object> itemMeta = getResyncMetaForAlmAccount(almAccount);
        // itemMeta is shared by every chunk and every level call below, carrying the filter, train
        // id and user alongside the lookups.
        itemMeta.put("filter", tfsFilter);
        itemMeta.put("releaseTrainId", releaseTrain.getId());
        itemMeta.put("user", otherParams.get("user"));
        //By Default we assume user want whole hierarchy if parent is not mention if parent is defined then only fetch
        //desired level and corresponding parent items for that level
        ArrayList<BacklogItem> itemsToSave = new ArrayList<>();
        if(PropertyValidator.isValid(tfsIds)) {
            HashMap<String, Object> levelsResultMap = new HashMap<String, Object>();
            //get First Level items
            //first level is always current level, nextLevelItems means next upper level to this one
            //set ids in nextLevel items from first level items and keep on fetching for next level till there are
            //no more items left
            List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<>(tfsIds), 100);
            for(List<String> subSetOfItemIds: subSetsOfItemIds) {
                try {
                    HierarchyLevel parentHierarchyLevel = null;
                    HashMap<String, BacklogItem> parentLevelMap = null;
                    boolean goUpward = true;

                    // With a parent given, every id in the chunk is mapped to that one parent, and
                    // the parent is queued for saving so its new child links are stored. No
                    // parents are looked up, since goUpward is false and no parent level is
                    // passed.
                    if(otherParams.containsKey("parent")){
                        BacklogItem parentItem = (BacklogItem) otherParams.get("parent");
                        parentLevelMap = new HashMap<>();
                        for(String _id: subSetOfItemIds){
                            // Keys are TFS ids, which is how the level call matches each fetched
                            // item to its parent.
                            parentLevelMap.put(_id, parentItem);
                        }
                        itemsToSave.add(parentItem);
                        goUpward = false; //we don't need to get parents for now
                    }else{
                        // Without a parent, the level above is passed so the first call can
                        // collect the items' parents from their relations.
                        parentHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, -1);
                    }
                    //update filter info in Item
                    itemMeta.put("completeResync", true);
                    Map<String, Object> firstLevelResult = this.fetchAndSyncTfsItemForSingleLevel(subSetOfItemIds, currentHierarchyLevel, parentHierarchyLevel, parentLevelMap, null, true, goUpward, almAccount, itemsToSave, itemMeta);
                    this.addLevelResultInMap(levelsResultMap, firstLevelResult, currentHierarchyLevel);
                    //setup next level linked
                    ArrayList<String> nextDownLevelItems = (ArrayList<String>) firstLevelResult.get("downItems");
                    HashMap<String, BacklogItem> parentMapForNextDownLevel = (HashMap<String, BacklogItem>) firstLevelResult.get("parentsForDownItems");
                    //if PropertyValidator.isValid(nextDownLevelItems) that means some items are not in DB we need to get these items from tfs server
                    HierarchyLevel nextHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, 1);
                    // Each pass fetches one level lower, using the child ids and parent map of the
                    // pass before. It stops below the last level or when no child ids remain, and
                    // goUpward is false throughout.
                    while (nextHierarchyLevel != null && PropertyValidator.isValid(nextDownLevelItems)) {
                        Map<String, Object> currentLevelResult = this.fetchAndSyncTfsItemForSingleLevel(nextDownLevelItems, nextHierarchyLevel, null, parentMapForNextDownLevel, null, true, false, almAccount, itemsToSave, itemMeta);
                        nextDownLevelItems = (ArrayList<String>) currentLevelResult.get("downItems");
                        parentMapForNextDownLevel = (HashMap<String, BacklogItem>) currentLevelResult.get("parentsForDownItems");
                        this.addLevelResultInMap(levelsResultMap, currentLevelResult, nextHierarchyLevel);
                        nextHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, 1);
                    }

                    //get Parent items
                    ArrayList<String> nextUpperLevelItems = (ArrayList<String>) firstLevelResult.get("upperItems");
                    HashMap<String, ArrayList<BacklogItem>> childrenMapForNextUpperLevel = (HashMap<String, ArrayList<BacklogItem>>) firstLevelResult.get("chilrenForUpperItems");
                    // For the upward walk, nextHierarchyLevel is the level being fetched and
                    // parentHierarchyLevel the level above it, so each pass also collects the next
                    // set of parents. Example with levels 1, 2, 3, starting at 3: the first pass
                    // fetches level 2 with parent level 1. The second fetches level 1 with no
                    // parent level, which yields no further parent ids and ends the loop.
                    nextHierarchyLevel = getNextLevel(hierarchyLevels, currentHierarchyLevel, -1);
                    if (nextHierarchyLevel != null)
                        parentHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, -1);
                    //if PropertyValidator.isValid(nextUpperLevelItems) that means some items are not in DB we need to get these items from tfs server
                    while (nextHierarchyLevel != null && PropertyValidator.isValid(nextUpperLevelItems)) {
                        //nextLevel items are the parenst of next hierarchy level, so we can either assign it parent or link straight to this next hierchical level
                        Map<String, Object> currentLevelResult = this.fetchAndSyncTfsItemForSingleLevel(nextUpperLevelItems, nextHierarchyLevel, parentHierarchyLevel, null, childrenMapForNextUpperLevel, false, true, almAccount, itemsToSave, itemMeta);
                        this.addLevelResultInMap(levelsResultMap, currentLevelResult, nextHierarchyLevel);
                        nextUpperLevelItems = (ArrayList<String>) currentLevelResult.get("upperItems");
                        childrenMapForNextUpperLevel = (HashMap<String, ArrayList<BacklogItem>>) currentLevelResult.get("chilrenForUpperItems");
                        nextHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, -1);
                        if (nextHierarchyLevel != null)
                            parentHierarchyLevel = getNextLevel(hierarchyLevels, nextHierarchyLevel, -1);
                    }
                }catch(Exception e){
                    LOGGER.error(StringUtils.getTraceString(e));
                    // Rethrowing stops the remaining chunks and skips the final save, so nothing
                    // gathered in itemsToSave is written.
                    throw e;
                }
            }
            result.put("levelsResult", levelsResultMap);
            Boolean isThereAnyError = false;
            for(String key: levelsResultMap.keySet()) {
                Map<String, Object> levelResultMap = (Map<String, Object>) levelsResultMap.get(key);
                // One failing level is enough to mark the whole sync as failed.
                if(levelResultMap.containsKey("error") || levelResultMap.containsKey("vzError")){
                    LOGGER.info("------------------------------------------");
                    LOGGER.info("        ERROR FOUND IN LEVELS");
                    isThereAnyError = true;
                    break;
                }
            }
            result.put("error", isThereAnyError);
        }
        LOGGER.info("------------------------------------------");
        LOGGER.info("        PROCESSING COMPLETED");
        //finally save all items
        try {
            boolean error = false;
            if(result.containsKey("error")) error = (boolean) result.get("error");
            // Items are written only when no level failed; with no ids there is nothing to write.
            if(error == false && PropertyValidator.isValid(itemsToSave)) {
                LOGGER.info("------------------------------------------");
                LOGGER.info("        BEFORE SAVING ITEMS");
                // Everything is saved first, then entries sharing a TFS id are reduced to the
                // first one seen. Later entries with the same document id are skipped, and later
                // entries with a different id are deleted. Example: X(id a, TFS 7), Y(id b, TFS
                // 7), then X again, saves X, deletes Y and ignores the second X.
                backlogItemRepository.save(itemsToSave);
                ArrayList<BacklogItem> actualItemsToSave = new ArrayList<BacklogItem>();
                ArrayList<BacklogItem> actualItemsToDelete = new ArrayList<BacklogItem>();
                HashMap<String, BacklogItem> dulicationCheckMap = new HashMap<String, BacklogItem>();
                //IF THERE ARE duplication of items
                for(BacklogItem item: itemsToSave){
                    // The first entry seen for each TFS id is the one kept.
                    if(dulicationCheckMap.containsKey(item.getAlmItemId()) == false){
                        dulicationCheckMap.put(item.getAlmItemId(), item);
                        actualItemsToSave.add(item);
                    }else if(!dulicationCheckMap.get(item.getAlmItemId()).getId().equals(item.getId())){
                        actualItemsToDelete.add(item);
                    }
                }

                if(PropertyValidator.isValid(actualItemsToSave)) backlogItemRepository.save(actualItemsToSave);
                if(PropertyValidator.isValid(actualItemsToDelete)) backlogItemRepository.delete(actualItemsToDelete);

                LOGGER.info("        AFTER SAVING ITEMS");
                // Boards are attached with the tenant taken from the user context, because null is
                // passed.
                this.addBoardsInItems(releaseTrain.getId(), actualItemsToSave, almAccount, null);
                customRepositoryImpl.bulkLogs(actualItemsToSave, almAccount.getTenant());
            }
            return result;
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }

    /**
     * Fetches itemIds from the server for one hierarchy level and turns each returned work item
     * whose type maps to that level into a stored or new BacklogItem in the train.
     * uperLevelParentMap names a parent item per TFS id to link to; lowerLevelChildrenMap lists,
     * per TFS id, children already synced below to link back. goDownward collects child ids from
     * the level's link types, and goUpward collects parent ids from reversed relations. The result
     * holds itemsAdded, itemsUpdated, the next ids in either direction with their link maps, and
     * error or vzError on failure.
     */
    private Map<String, Object> fetchAndSyncTfsItemForSingleLevel(List<String> itemIds, HierarchyLevel currentHierarchyLevel, HierarchyLevel parentHierarchyLevel, HashMap<String, BacklogItem> uperLevelParentMap, HashMap<String, ArrayList<BacklogItem>>lowerLevelChildrenMap, boolean goDownward, boolean goUpward, AlmAccount almAccount, ArrayList<BacklogItem> itemsToSave, HashMap<String, Object> itemMeta){
        User user = null;
        boolean noContext = true;
        // A user in itemMeta wins over the logged-in user. noContext stays true when no user
        // context exists, and the account's tenant then replaces the context's tenant below.
        if(itemMeta.containsKey("user")){
            user = (User) itemMeta.get("user");
        }
        if(PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            if(user == null) {
                user = UserContextUtil.getUserContext().getLoggedInUser();
            }
            noContext = false;
        }
        boolean completeResync = true;
        // completeResync defaults to true when itemMeta does not say otherwise.
        if( itemMeta.containsKey("completeResync")) completeResync = (boolean)itemMeta.get("completeResync");
        List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(itemIds, almAccount.getId());
        HashMap<String, BacklogItem> existingItemsMap = new HashMap<String, BacklogItem>();
        if(PropertyValidator.isValid(existingItems)){
            // Stored items are indexed by TFS id; if two share an id, the later one in the list
            // wins.
            existingItems.forEach(item->{existingItemsMap.put(item.getAlmItemId(), item);});
        }
        AlmHierarchyLevelMapping currentHierarchyLevelMapping = null;
        AlmHierarchyLevelMapping parentHierarchyLevelMapping = null;
        if(currentHierarchyLevel != null && currentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
            currentHierarchyLevelMapping = currentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(_mapping -> {
                // The mapping for this account is picked by account id, ignoring case.
                if(_mapping.getAlmAccountId().equalsIgnoreCase(almAccount.getId())) return true;
                return false;
            }).findAny().orElse(null);
        }
        if(parentHierarchyLevel != null && parentHierarchyLevel.getAlmHierarchyLevelMappings() != null) {
            parentHierarchyLevelMapping = parentHierarchyLevel.getAlmHierarchyLevelMappings().stream().filter(_mapping -> {
                if(_mapping.getAlmAccountId().equalsIgnoreCase(almAccount.getId())) return true;
                return false;
            }).findAny().orElse(null);
        }
        HashMap<String, Status> statusMapByItemTypeAndName = (HashMap<String, Status>)itemMeta.get("statusMap");
        HashMap<String, TFSProject> projectMapById = (HashMap<String, TFSProject>)itemMeta.get("projectMapById");
        HashMap<String, TFSProject> projectMapByName = (HashMap<String, TFSProject>)itemMeta.get("projectMapByName");
        String releaseTrainId = (String)itemMeta.get("releaseTrainId");
        WorkSpace releaseTrain =  (WorkSpace)itemMeta.get("releaseTrain");
        // A train object in itemMeta is used first; otherwise the train is loaded by id.
        if(releaseTrain == null) releaseTrain = workSpaceRepository.findOne(releaseTrainId);
        releaseTrain.getIgnoreItemsInResync();
        TFSFilter tfsFilter = (TFSFilter) itemMeta.get("filter");
        ArrayList<BacklogItem> newAddedItems = new ArrayList<>();
        ArrayList<BacklogItem> existingUpdatedItems = new ArrayList<>();
        ArrayList<String> nextDownLevelItems = new ArrayList<>();
        HashMap<String, BacklogItem> parentMapForNextDownLevel = new HashMap<>();
        ArrayList<String> nextUpLevelItems = new ArrayList<>();
        HashMap<String, ArrayList<BacklogItem>> childMapForNextUpLevel = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        HashMap<String, BacklogItem> existingChildIdsMapToRemoveUnlinkedChild = new HashMap<>();
        // In a complete resync with parents given, every stored child of those parents in this
        // train, matched through parentRelationMap for the tenant, goes into the unlink map. Ids
        // seen again below are taken out, and the rest get their train parent list emptied at the
        // end. Example: parent P has stored children A and B and the server returns only A, so B
        // loses its parent links in this train.
        if(PropertyValidator.isValid(uperLevelParentMap)){
            Set<String> keys = uperLevelParentMap.keySet();
            ArrayList<ObjectId> existingParentIds = new ArrayList<>();
            for(String key: keys){
                BacklogItem item = uperLevelParentMap.get(key);
                // The query compares against ObjectId values, so each parent's string id is
                // converted.
                existingParentIds.add(new ObjectId(item.getId()));
            }
            if(PropertyValidator.isValid(existingParentIds)){
                Query query = new Query();
                query.with(new Sort(Sort.Direction.ASC, "sequence"));
                query.addCriteria(Criteria.where("parentRelationMap." + releaseTrainId + ".backlogItemId").in(existingParentIds));
                String tenant = "";
                if(noContext) tenant = almAccount.getTenant();
                else tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
                query.addCriteria(Criteria.where("tenant").is(tenant));
                List<BacklogItem> existingChildren = mongoTemplate.find(query, BacklogItem.class);
                if(completeResync && PropertyValidator.isValid(existingChildren)){
                    for(BacklogItem child: existingChildren){
                        existingChildIdsMapToRemoveUnlinkedChild.put(child.getId(), child);
                    }
                }
            }
        }
        boolean removeMiscStatusItems = false;
        if(almAccount.getExcludeMiscStatuses() != null) removeMiscStatusItems = almAccount.getExcludeMiscStatuses();
        final ArrayList<BacklogItem> miscStatusItemsToRemove = new ArrayList<BacklogItem>();
        try {
            // The server batch is requested 100 ids at a time, and each chunk runs on its own. A
            // parse failure in one chunk is recorded under error while the next chunk still runs.
            List<List<String>> subSetsItemIds = Lists.partition(new ArrayList<>(itemIds), 100);
            for(List<String> subSetItemIds: subSetsItemIds) {
                JSONArray itemIDsArray = new JSONArray();
                // Starts with every requested id. Ids the server returns as work items are
                // removed, and whatever is left is saved as the train's ignore list. Example: a
                // request for 5 and 6 that gets back 5 and a null entry leaves 6.
                final HashMap<String, String> addTfsItemIdsToIgnoreListMap = new HashMap<String, String>();
                subSetItemIds.stream().forEach(_id -> {
                    addTfsItemIdsToIgnoreListMap.put(_id, _id);
                    itemIDsArray.put(_id);
                });
                // Requests all fields with every expansion. errorPolicy omit makes the server
                // return a null entry in place of an item it cannot deliver, instead of failing
                // the whole batch.
                JSONObject requetBody = new JSONObject();
                requetBody.put("fields", new JSONArray());
                requetBody.put("errorPolicy", "omit");
                requetBody.put("$expand", "all");
                requetBody.put("ids", itemIDsArray);
                // Any other failure of this call also escapes to the outer catch, where its
                // message is stored under error.
                TFSResponse respons = tfsUtils.getBatchItems(requetBody, almAccount);
                try {

                    if (PropertyValidator.isValid(almAccount) && almAccount.isDebug() == true) {
                        LOGGER.debug("------------------------ RESYNC ITEM RESPONSE FROM ADO ----------------------");
                        LOGGER.debug(respons.getContent());
                    }

                    JSONObject dataObjects = new JSONObject(respons.getContent());
                    JSONArray itemsDataArray = dataObjects.getJSONArray("value");
                    for (int i = 0; i < itemsDataArray.length(); i++) {
                        Object itemObject = itemsDataArray.get(i);
                        // A null entry is mapped back to the requested id at the same index, which
                        // relies on the answer keeping the request's order. For a stored item, the
                        // given parent gets a child link to it when absent, and the item is kept
                        // out of the unlinking at the end, so it is not cut loose just because the
                        // server could not return it.
                        if (itemObject == JSONObject.NULL) {
                            String tfsId = subSetItemIds.get(i);
                            if(PropertyValidator.isValid(tfsId)) {
                                BacklogItem item = null;
                                if (existingItemsMap.containsKey(tfsId) ) {
                                    item = existingItemsMap.get(tfsId);
                                }
                                if(PropertyValidator.isValid(item)) {
                                    //set link if parent is present
                                    if (PropertyValidator.isValid(uperLevelParentMap) && uperLevelParentMap.containsKey(tfsId)) {
                                        BacklogItem parentItem = uperLevelParentMap.get(tfsId);
                                        BaseItemLink existingLink = this.findBaseItemLink(parentItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
                                        if (existingLink == null) {
                                            parentItem.linkToChild(releaseTrainId, item.getId());
                                        }
                                    }
                                    //if we are getting the item which don't exist remove it from existing child map id
                                    if(existingChildIdsMapToRemoveUnlinkedChild.containsKey(item.getId())){
                                        existingChildIdsMapToRemoveUnlinkedChild.remove(item.getId());
                                    }
                                }
                            }
                            continue;
                        }
                        JSONObject itemDataObject = (JSONObject) itemObject;
                        JSONObject itemTfsFields = itemDataObject.getJSONObject("fields");
                        //get tfs id from item data and find item in map
                        String itemId = itemDataObject.getString("id");
                        // The id is read as a string from the item's id field.
                        if(addTfsItemIdsToIgnoreListMap.containsKey(itemId)) addTfsItemIdsToIgnoreListMap.remove(itemId);
                        String itemType = itemTfsFields.getString("System.WorkItemType");
                        //find item type in hierarchy level mapping for the current level
                        TFSWorkItemType workItemType = null;
                        // Only work item types mapped to this level for this account are taken.
                        // Any other returned item is ignored, neither saved nor linked, though its
                        // id has already left the ignore list.
                        if(PropertyValidator.isValid(currentHierarchyLevelMapping)){
                            workItemType = currentHierarchyLevelMapping.getTfsWorkItemTypes().stream().filter(wit -> {
                                        if(wit.getName().equals(itemType)) return true;
                                        return false;
                                    }
                            ).findAny().orElse(null);
                        }
                        if(PropertyValidator.isValid(workItemType)){
                            BacklogItem item = null;
                            boolean isNewItem = false;
                            if(existingItemsMap.containsKey(itemId) ){
                                item = existingItemsMap.get(itemId);
                                existingUpdatedItems.add(item);
                                // Items reached going down are marked not dirty. New items reached
                                // only going up are marked dirty below, and existing ones reached
                                // going up keep their flag.
                                if(goDownward == true){
                                    item.setDirty(false);
                                }
                                boolean isUpperLevelParentFound = false;
                                if(PropertyValidator.isValid(lowerLevelChildrenMap)) {
                                    ArrayList<BacklogItem> children = lowerLevelChildrenMap.get(itemId);
                                    if(PropertyValidator.isValid(children)) isUpperLevelParentFound = true;
                                }


                                //fot fresh resync we need to update relations
                                //this means maps in item already have some data, we need to reinitialize them
                                //while linking it to upperParent
                                //fetchAndSyncTfsItems api links parent child relations
                                //but fetchAndSyncTfsItemForSingleLEvel also links parent child relations while it recurssively look for items
                                //so whenever we are linking relation in fetchAndSyncTfsItemForSingleLEvel we must initialize it before
                                if(isUpperLevelParentFound == false) {
                                    item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
                                    item.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
                                }
                                //if we are getting the item which don't exist remove it from existing child map id
                                //because below line initialize the child RT array
                                if(existingChildIdsMapToRemoveUnlinkedChild.containsKey(item.getId())){
                                    existingChildIdsMapToRemoveUnlinkedChild.remove(item.getId());
                                }
                            }else{
                                isNewItem = true;
                                // New items get a fresh ObjectId string as id and the user as
                                // creator. Their key comes from generateKey with prefix K, for the
                                // account's tenant when there is no user context.
                                item = new BacklogItem(ObjectId.get().toString(), user);
                                newAddedItems.add(item);
                                // Only a new item fetched purely as a parent is marked dirty.
                                if(goUpward == true && goDownward == false) item.setDirty(true);
                                if(noContext) item.setKendisKey(customRepositoryImpl.generateKey("K", almAccount.getTenant()));
                                else item.setKendisKey(customRepositoryImpl.generateKey("K"));
                            }
                            item.setFetchedBy(user);
                            //set other fields which lie in field Object
                            Map<String, Object> tfsItemInfo = this.tfsItemFromRawJSON(item, itemDataObject, itemTfsFields, projectMapById, projectMapByName, statusMapByItemTypeAndName, currentHierarchyLevelMapping);
                            TFSProject tfsProject = (TFSProject) tfsItemInfo.get("tfsProject");
                            // tfsItemFromRawJSON returns the same item, filled in, under
                            // backlogItem. A null project means the item's project is not synced
                            // for this account, and the item goes no further, though it is already
                            // listed in itemsAdded or itemsUpdated.
                            item = (BacklogItem) tfsItemInfo.get("backlogItem");
                            if(tfsProject == null){
                                continue;
                            }
                            //remove item if do miscellaneous item exist in disabled status category
                            if(removeMiscStatusItems == true &&
                                    PropertyValidator.isValid(item.getStatus()) &&
                                    item.getStatus().getCategory().equals("Misc")){
                                //we should not have to add items in an array which ain't recently fetched
                                if(isNewItem == false)           miscStatusItemsToRemove.add(item);
                                continue;
                            }
                            item.setAlmAccountId(almAccount.getId());
                            if (item.getFilterIds() == null) {
                                item.setFilterIds(new HashSet<String>());
                            }
                            // Existing links in this train are indexed by target id, so the
                            // linking below adds no duplicates.
                            BaseItemLink releaseLink = null;
                            HashMap<String, BaseItemLink> parentLinksMap = new HashMap<String, BaseItemLink>();
                            HashMap<String, BaseItemLink> childLinksMap = new HashMap<String, BaseItemLink>();
                            // Items created without a relations list get an empty one.
                            if(item.getRelations() == null) item.setRelations(new ArrayList<>());
                            releaseLink = item.getArtRelationMap().get(releaseTrainId);
                            if (PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))){
                                for (BaseItemLink itemLink : item.getParentRelationMap().get(releaseTrainId)) {
                                    parentLinksMap.put(itemLink.getBacklogItemId().toString(), itemLink);
                                }
                            }
                            if (PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))){
                                for (BaseItemLink itemLink : item.getChildRelationMap().get(releaseTrainId)) {
                                    childLinksMap.put(itemLink.getBacklogItemId().toString(), itemLink);
                                }
                            }
                            // The filter id is added once, and a null filter, as in id-based
                            // syncs, stamps nothing.
                            if(PropertyValidator.isValid(tfsFilter) && item.getFilterIds().contains(tfsFilter.getTfsId()) == false) {
                                item.getFilterIds().add(tfsFilter.getTfsId());
                            }

                            // Appended before linking; linking mutates this same object, and the
                            // caller saves it later.
                            itemsToSave.add(item);

                            // An item not yet in the train is attached at this level's number.
                            if(releaseLink == null && releaseTrainId != null){
                                //linkToRT
                                item.linkToRTE(releaseTrainId, currentHierarchyLevel.getLevel());
                            }
                            //check there exist a parentObject from level before
                            if (PropertyValidator.isValid(uperLevelParentMap) && uperLevelParentMap.containsKey(itemId)) {
                                BacklogItem parentItem = uperLevelParentMap.get(itemId);
                                BaseItemLink existingLink = this.findBaseItemLink(parentItem, releaseTrainId, EnumKendis.ART_CHILD_LINK.getCode(), item.getId());
                                if (existingLink == null) {
                                    parentItem.linkToChild(releaseTrainId, item.getId());
                                }

                                existingLink = parentLinksMap.get(parentItem.getId());
                                if (existingLink == null) {
                                    item.linkToParent(releaseTrainId, parentItem.getId());
                                }
                            }
                            //link children collected from the lower level to this item and back
                            if(PropertyValidator.isValid(lowerLevelChildrenMap) && lowerLevelChildrenMap.containsKey(itemId)){
                                // Each child gets a parent link to this item and this item a child
                                // link to it, each added only when absent.
                                ArrayList<BacklogItem> children = lowerLevelChildrenMap.get(itemId);
                                if(PropertyValidator.isValid(children)) {
                                    for(BacklogItem child: children){
                                        //linkToParent
                                        BaseItemLink existingLink = this.findBaseItemLink(child, releaseTrainId, EnumKendis.ART_PARENT_LINK.getCode(), item.getId());
                                        if(existingLink == null){
                                            child.linkToParent(releaseTrainId, item.getId());
                                        }
                                        existingLink = childLinksMap.get(child.getId());
                                        if(existingLink == null){
                                            item.linkToChild(releaseTrainId, child.getId());
                                        }
                                    }
                                }
                            }
                            //find links from Item Relations
                            if (!itemDataObject.isNull("relations")) {
                                JSONArray relationsArray = itemDataObject.getJSONArray("relations");
                                if(PropertyValidator.isValid(relationsArray)) {
                                    for (int j = 0; j < relationsArray.length(); j++) {
                                        JSONObject relationObject = relationsArray.getJSONObject(j);
                                        String relationType = relationObject.getString("rel");
                                        String relationURL = relationObject.getString("url");
                                        // Going down, a relation whose rel is one of this level's
                                        // link types points at a child. Its id, with this item as
                                        // its parent, feeds the next lower level, and the same
                                        // child id can be listed more than once.
                                        if (goDownward) {
                                            TFSItemLinkType itemLinkType = null;
                                            if (PropertyValidator.isValid(currentHierarchyLevelMapping)) {
                                                itemLinkType = currentHierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt -> {
                                                    if (ilt.getReferenceName().equals(relationType)) return true;
                                                    return false;
                                                }).findAny().orElse(null);
                                            }
                                            if (PropertyValidator.isValid(itemLinkType)) {
                                                //collect child ids, they are synced in the next iteration of level down
                                                String childId = relationURL.substring(relationURL.lastIndexOf("/") + 1);
                                                nextDownLevelItems.add(childId);
                                                parentMapForNextDownLevel.put(childId, item);
                                            }
                                        }
                                        // Going up, a relation is a parent link when its reversed
                                        // rel is one of the parent level's link types. The parent
                                        // id is collected, and this item is added to that parent's
                                        // child list for the next upper level.
                                        if (goUpward && PropertyValidator.isValid(parentHierarchyLevelMapping)) {
                                            //get reverse relation
                                            String reverseRelation = this.reverseTFSRelation(relationType);
                                            TFSItemLinkType itemLinkType = parentHierarchyLevelMapping.getTfsItemLinkTypes().stream().filter(ilt -> {
                                                if (ilt.getReferenceName().equals(reverseRelation)) return true;
                                                return false;
                                            }).findAny().orElse(null);
                                            if (PropertyValidator.isValid(itemLinkType)) {
                                                //collect parent ids, they are synced in the next iteration of level up
                                                String parentId = relationURL.substring(relationURL.lastIndexOf("/") + 1);
                                                nextUpLevelItems.add(parentId);
                                                ArrayList<BacklogItem> children = childMapForNextUpLevel.get(parentId);
                                                if (children == null) {
                                                    children = new ArrayList<>();
                                                    childMapForNextUpLevel.put(parentId, children);
                                                }
                                                children.add(item);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    //save the array of items which are added to ignoreList in RT, if goes cancelled in the middle
                    //this will be used in next time resync is called, can also be used in filter sync
                    if(addTfsItemIdsToIgnoreListMap.isEmpty() == false){
                        // The ignore list is replaced, not merged, for each chunk that left ids
                        // behind, and the train copy loaded above is saved right away.
                        releaseTrain.setIgnoreItemsInResync(new HashMap<>());
                        for(String key: addTfsItemIdsToIgnoreListMap.keySet()){
                            releaseTrain.getIgnoreItemsInResync().put(key, key);
                        }
                        workSpaceRepository.save(releaseTrain);
                    }
                }catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                    // The exception object itself, not its message, is stored under error here,
                    // and the next chunk still runs.
                    result.put("error", e);
                }
            }
        }catch(BradevanJiraException e){
            // A BradevanJiraException from the batch call itself escapes the inner try and stops
            // the remaining chunks; its message is stored under "vzError".
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("vzError", e.getMessage());
        }catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("error", e.getMessage());
        }
        //remove relations from the item which were not updated in this resync, may be user has removed releation
        if(PropertyValidator.isValid(existingChildIdsMapToRemoveUnlinkedChild)) {
            Set<String> keys = existingChildIdsMapToRemoveUnlinkedChild.keySet();
            for(String key: keys){
                BacklogItem item = existingChildIdsMapToRemoveUnlinkedChild.get(key);
                item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
                itemsToSave.add(item);
            }
        }
        //IMPORTANT delete items if they should be
        if(PropertyValidator.isValid(miscStatusItemsToRemove)){
            try{
                // Misc items are archived through deleteBacklogItems, which also strips links to
                // them from neighbours. A failure is only logged.
                deleteBacklogItems(miscStatusItemsToRemove, false);
            }catch(Exception e){
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }
        result.put("itemsAdded", newAddedItems);
        result.put("itemsUpdated", existingUpdatedItems);
        result.put("downItems", nextDownLevelItems);
        result.put("parentsForDownItems", parentMapForNextDownLevel);
        result.put("upperItems", nextUpLevelItems);
        // Callers read the key chilrenForUpperItems exactly as written here.
        result.put("chilrenForUpperItems", childMapForNextUpLevel);
        return result;
    }

    /**
     * Runs a TFS filter and returns the matching work item ids, or null when the response is not
     * the expected JSON. BradevanJiraException is rethrown so resyncTfsItems can report it as
     * vzError.
     */
    private List<String> getTfsItemsFromFilter(TFSFilter tfsFilter, AlmAccount almAccount){

        try {

        // The call runs on a fresh account object holding the URL, credentials, OAuth token and
        // admin flag. isTaggedUser is first set false and then true below, so the request goes out
        // with it true.
        AlmAccount tempALMAccount = new AlmAccount();
        tempALMAccount.setId(almAccount.getId());
        tempALMAccount.setUrl(almAccount.getUrl());
        tempALMAccount.setUsername(almAccount.getUsername());
        tempALMAccount.setPassword(almAccount.getPassword());
        tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
        tempALMAccount.setIsTaggedUser(false);
        tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
        List<String> tfsIds = new ArrayList<String>();
        tempALMAccount.setIsTaggedUser(true);
        String tfsItemIdsStr;

            // isWiql must be set and true to take the WIQL path; otherwise the filter is run as a
            // saved query.
            if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
                String wiql = tfsFilter.getQueryJSON();
                // Double quotes in the WIQL become single quotes so the text can sit inside the
                // double-quoted query value: [System.State] = "Active" becomes [System.State] =
                // 'Active'.
                wiql = wiql.replace("\"", "\'");
                String queryStr = "{query:\"" + wiql + "\"}";
                TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);
                tfsItemIdsStr = tfsResponse.getContent();
            } else {
                String filterId = tfsFilter.getTfsId();
                // A saved query is run by its id within its project, and the project id is encoded
                // before use.
                tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), filterId, tempALMAccount);
            }

        try{
            JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
            String queryType = jsonObject.getString("queryType");
            List<String> relations = new ArrayList<String>();
            // A flat query lists its ids under workItems. Any other query type is read from
            // workItemRelations below.
            if(queryType.equals("flat")){
                JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
                for(int i = 0; i < workItemsArray.length(); i++){
                    JSONObject wiObject = workItemsArray.getJSONObject(i);
                    String itemId = wiObject.getString("id");
                    tfsIds.add(itemId);
                }

            }else{
                JSONArray workItemsArray = new JSONArray();
                JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
                List<String> subItemIds = new ArrayList<String>();
                for(int i = 0; i < workItemsRelationsArray.length(); i++){
                    JSONObject wirObject  = workItemsRelationsArray.getJSONObject(i);
                    JSONObject sourceObject = null;
                    JSONObject targetObject = null;
                    String relation = null;
                    //only top-level entries without a source are taken
                    if(wirObject.isNull("source") && !wirObject.isNull("target")){
                        targetObject = wirObject.getJSONObject("target");
                    }
                    if(!wirObject.isNull("rel")){
                        relation = wirObject.getString("rel");
                    }
                    if(PropertyValidator.isValid(targetObject)){
                        JSONObject workItemObject = new JSONObject();
                        String itemId = targetObject.getString("id");
                        String itemURL = targetObject.getString("url");
                        tfsIds.add(itemId);
                        workItemObject.put("id", itemId);
                        workItemObject.put("url", itemURL);
                        workItemsArray.put(workItemObject);
                    }
                    if(PropertyValidator.isValid(targetObject)) {
                        String itemId = targetObject.getString("id");
                        subItemIds.add(itemId);
                    }
                    if(PropertyValidator.isValid(relation)) relations.add(relation);
                }


            }
            return tfsIds;
        }catch(JSONException e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // Reached when the answer did not parse or lacked queryType or the expected arrays.
        return null;
        }catch(BradevanJiraException e){
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }
    }


    /**
     * Returns the link in the item's parent or child list for the train whose target id equals
     * itemId, with linkType choosing the list. Any other linkType, an absent list or no match
     * gives null.
     */
    private BaseItemLink findBaseItemLink(BacklogItem backlogItem, String releaseTrainId, String linkType, String itemId){
        List<BaseItemLink> links = null;
        if(linkType.equals(EnumKendis.ART_PARENT_LINK.getCode())){
            links = backlogItem.getParentRelationMap().get(releaseTrainId);
        }else if(linkType.equals(EnumKendis.ART_CHILD_LINK.getCode())){
            links = backlogItem.getChildRelationMap().get(releaseTrainId);
        }
        if(PropertyValidator.isValid(links)) {
            for (BaseItemLink l : links) {
                if (l.getBacklogItemId().toString().equals(itemId)) return l;
            }
        }
        return null;
    }

    /**
     * Sorts the hierarchy's own level list ascending by level number, in place, and returns it; it
     * returns null when the train's linked hierarchy is not found. Sorting makes list position
     * follow level number, which getNextLevel relies on: levels 3, 1, 2 become 1, 2, 3, and the
     * level before 2 is 1.
     */
    @Override
    public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception {

        List<HierarchyLevel> levels = null;

        BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(workspace.getLinkedAlmHierarchy());

        if(PropertyValidator.isValid(hierarchy))
        {
            levels =  hierarchy.getHierarchyLevels();
            Collections.sort(levels, new Comparator<HierarchyLevel>() {
                @Override
                public int compare(HierarchyLevel o1, HierarchyLevel o2) {
                    if (o1.getLevel() > o2.getLevel()){
                        return 1;
                    }
                    if (o1.getLevel() == o2.getLevel()){
                        return 0;
                    }
                    return -1;
                }
            });

            return levels;
        }
        return levels;
    }

    /**
     * Swaps Forward for Reverse or the other way, replacing every occurrence, so A-Forward gives
     * A-Reverse. A name containing neither word gives null, which matches no link type in the
     * callers' comparisons.
     */
    private String reverseTFSRelation(String relation){
        String reverseRelation = null;
        if(relation.contains("Forward")){
            reverseRelation = relation.replace("Forward", "Reverse");
        }else if(relation.contains("Reverse")){
            reverseRelation = relation.replace("Reverse", "Forward");
        }
        return reverseRelation;
    }

    /**
     * Turns a TFS identity field into displayName and uniqueName. A JSON object supplies both,
     * each defaulting to unknown. A string such as Display Name <login> splits on < into Display
     * Name and login. Any other string gives the whole text for both, and any other type gives an
     * empty map.
     */
    @Override
    public Map<String, String> getTfsUserMap(Object userObject) throws Exception{
        HashMap<String, String> userMap = new HashMap<String, String>();
        if(userObject instanceof JSONObject){
            JSONObject assignedTo = (JSONObject) userObject;
            String displayName = "unknown";
            String uniqueName = "unknown";
            if(assignedTo.has("displayName")){
                displayName = (String) assignedTo.get("displayName");
            }
            if(assignedTo.has("uniqueName")){
                uniqueName = (String) assignedTo.get("uniqueName");
            }
            userMap.put("displayName", displayName);
            userMap.put("uniqueName", uniqueName);
        }else if(userObject instanceof String){
            String userInfo = (String)userObject;
            // Exactly one < is expected; a string with none or several falls to the else branch.
            String[] userInfoParts = userInfo.split("<");
            if(userInfoParts.length == 2){
                String displayName = userInfoParts[0];
                displayName = displayName.trim();
                String uniqueName = userInfoParts[1];
                uniqueName = uniqueName.replace(">", "");
                userMap.put("displayName", displayName);
                userMap.put("uniqueName", uniqueName);
            }else{
                //should not happen
                //need to analyse
                userMap.put("displayName", userInfo);
                userMap.put("uniqueName", userInfo);
            }
        }
        return userMap;

    }

    /**
     * Copies one work item's JSON onto backlogItem: title, type, ids, area and iteration paths,
     * project, status, estimate, dates, people, web URL and the extra fields the level mapping
     * selects. The project is found by the id in the item url, then by team project name. The
     * result holds backlogItem and tfsProject. When the maps are given but no project matches
     * either way, an empty map is returned before the item's own values are set, and callers treat
     * that as a missing project.
     */
    @Override
    public Map<String, Object> tfsItemFromRawJSON(BacklogItem backlogItem, JSONObject itemObject, JSONObject tfsFields, Map<String, TFSProject> tfsProjectsMapById, Map<String, TFSProject> tfsProjectsMapByName, Map<String, Status> statusMapByKey, AlmHierarchyLevelMapping currentHierarchyLevelMapping){
        Map<String, Object> result = new HashMap<String, Object>();
        // id and url are required, and getString throws when either is absent. The other fields
        // are read with get, which also throws when the key is missing.
        String tfsId = itemObject.getString("id");
        String url = itemObject.getString("url");
        String areaPath = (String)tfsFields.get("System.AreaPath");
        String teamProject = (String)tfsFields.get("System.TeamProject");
        String iterationPath = (String)tfsFields.get("System.IterationPath");
        String title = (String)tfsFields.get("System.Title");
        String state = (String)tfsFields.get("System.State");
        String workItemType = (String)tfsFields.get("System.WorkItemType");
        List<HashMap> tfsFieldsSelected = null;
        // Without a mapping for the level, no extra fields are copied.
        if(PropertyValidator.isValid(currentHierarchyLevelMapping)) tfsFieldsSelected = currentHierarchyLevelMapping.getTfsFields();
        if(backlogItem.getFields() == null) backlogItem.setFields(new HashMap<>());
        if(backlogItem.getAlmFields() == null) backlogItem.setAlmFields(new HashMap<>());
        if(backlogItem != null) {
            if(backlogItem.getBoardRelations() == null) backlogItem.setBoardRelations(new ArrayList<>());
            if(backlogItem.getTeamContainerRelations() == null) backlogItem.setTeamContainerRelations(new ArrayList<>());
            if(backlogItem.getBatchRelations() == null) backlogItem.setBatchRelations(new ArrayList<>());
            if(backlogItem.getSolutionRelations() == null) backlogItem.setSolutionRelations(new ArrayList<>());
        }
        //the project segment sits at a different position depending on the url form
        String[] urlComponents = url.split("/");
        String projectId = null;
        if(urlComponents.length >= 9) projectId = urlComponents[4];
        else projectId = urlComponents[3];
        TFSProject tfsProject = null;
        if(tfsProjectsMapById != null && tfsProjectsMapByName != null) {
            // When the url segment is not a known project id it is treated as a name lookup
            // instead. A project found by its team project name replaces projectId with its real
            // tfs id, which is then stored in fields below.
            if(tfsProjectsMapById.containsKey(projectId)){
                tfsProject = tfsProjectsMapById.get(projectId);
            }else{
                tfsProject = tfsProjectsMapByName.get(teamProject);
                if(!PropertyValidator.isValid(tfsProject)) return result;
                projectId = tfsProject.getTfsId();
            }
        }
        if(PropertyValidator.isValid(tfsProject)){
            if(statusMapByKey != null) {
                // Same key shape as getResyncMetaForAlmAccount builds. A state with no mapped
                // status leaves the item's status null.
                String statusKey = tfsProject.getTfsId() + ":" + workItemType + ":" + state;
                Status status = statusMapByKey.get(statusKey);
                backlogItem.setStatus(status);

                if(status == null){
                    LOGGER.debug("------------------------------------------- RESYNC ITEM TFS STATUS ----------------------");
                    LOGGER.debug("STATUS NOT FOUND : " + statusKey);
                }
            }else{
                LOGGER.debug("------------------------------------------- RESYNC ITEM TFS STATUS ----------------------");
                LOGGER.debug("STATUS MAP NOT FOUND");
            }
            //check type fo item and set icon
            if(PropertyValidator.isValid(tfsProject.getIconByItemType())){
                // The icon is looked up by work item type; a type with no icon stores null.
                String itemTypeIconUrl = (String) tfsProject.getIconByItemType().get(workItemType);
                backlogItem.getFields().put("itemTypeIcon", itemTypeIconUrl);
            }
            if(PropertyValidator.isValid(tfsProject.getItemEstimationField())) {
                if(tfsFields.isNull(tfsProject.getItemEstimationField()) == false){
                    //should be number
                    Double storyPoint = Double.parseDouble(String.valueOf(tfsFields.get(tfsProject.getItemEstimationField())));
                    if(PropertyValidator.isValid(storyPoint)) storyPoint = StringUtils.round(storyPoint, 2);
                    backlogItem.setStoryPoints(storyPoint);
                }
            }
            //get Due Date
            if(PropertyValidator.isValid(tfsProject.getItemDueDateField())) {
                if(tfsFields.isNull(tfsProject.getItemDueDateField()) == false){
                    String dateStr = (String)tfsFields.get(tfsProject.getItemDueDateField());
                    // Dates are parsed by PropertyValidator.parseDate with the pattern yyyy-MM-dd.
                    backlogItem.getFields().put("DueDate", PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                }
            }
            //get Start Date
            if(PropertyValidator.isValid(tfsProject.getItemStartDateField())) {
                if(tfsFields.isNull(tfsProject.getItemStartDateField()) == false){
                    String dateStr = (String)tfsFields.get(tfsProject.getItemStartDateField());
                    backlogItem.getFields().put("StartDate", PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                }
            }
            //get End Date
            if(PropertyValidator.isValid(tfsProject.getItemEndDateField())) {
                if(tfsFields.isNull(tfsProject.getItemEndDateField()) == false){
                    String dateStr = (String)tfsFields.get(tfsProject.getItemEndDateField());
                    backlogItem.getFields().put("EndDate", PropertyValidator.parseDate(dateStr, "yyyy-MM-dd"));
                }
            }
        }
        // A malformed identity value is logged and does not stop the rest of the mapping.
        try{
            if(tfsFields.isNull("System.AssignedTo") == false) {
                Object userObj = tfsFields.get("System.AssignedTo");
                backlogItem.getFields().put("AssignedTo", this.getTfsUserMap(userObj));
            }
            if(tfsFields.isNull("System.CreatedBy") == false) {
                Object userObj = tfsFields.get("System.CreatedBy");
                backlogItem.getFields().put("CreatedBy", this.getTfsUserMap(userObj));
            }
        }catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        if(tfsFields.isNull("System.CreatedDate") == false) {
            Object createdDate = tfsFields.get("System.CreatedDate");
            backlogItem.getFields().put("CreatedDate", createdDate);
        }
        if(tfsFields.isNull("System.ChangedDate") == false) {
            Object changedDate = tfsFields.get("System.ChangedDate");
            backlogItem.getFields().put("ChangedDate", changedDate);
        }
        if(itemObject.isNull("_links") == false){
            JSONObject links = itemObject.getJSONObject("_links");
            // The web link under _links.html.href becomes the item's URL.
            if(links.isNull("html") == false) {
                JSONObject linkHTML = links.getJSONObject("html");
                backlogItem.setUrl(linkHTML.getString("href"));
            }
        }
        if(PropertyValidator.isValid(tfsFieldsSelected)){
            for(HashMap tfsField: tfsFieldsSelected){
                String referenceName = (String)tfsField.get("referenceName");
                if(tfsFields.isNull(referenceName) == false){
                    Object assignedToObj = tfsFields.get(referenceName);
                    // Dots become underscores in the stored key, since MongoDB reads dots in field
                    // names as path separators, so Custom.Risk is stored as Custom_Risk. An
                    // identity object contributes its displayName; strings, integers, booleans and
                    // doubles are stored as they are, and other value types are skipped.
                    String key = referenceName.replace(".", "_");
                    if(assignedToObj instanceof JSONObject){
                        JSONObject assignedTo = (JSONObject)assignedToObj;
                        String displayName = (String)assignedTo.get("displayName");
                        backlogItem.getAlmFields().put(key, displayName);
                    }else if(assignedToObj instanceof String) {
                        String displayName = (String) assignedToObj;
                        backlogItem.getAlmFields().put(key, displayName);
                    }else if(assignedToObj instanceof Integer || assignedToObj instanceof Boolean || assignedToObj instanceof Double){
                        backlogItem.getAlmFields().put(key, assignedToObj);
                    }
                }
            }
        }
        backlogItem.setTitle(title);
        backlogItem.setAlmItemId(tfsId);
        // The TFS id serves as both the ALM id and the ALM key.
        backlogItem.setAlmKey(tfsId);
        backlogItem.setAlmType(workItemType);
        backlogItem.setAlmItemId(tfsId);
        // The project id stored here is the resolved tfs id when the project was found by name.
        backlogItem.getFields().put("tfsAreaPath", areaPath);
        backlogItem.getFields().put("tfsIterationPath", iterationPath);
        backlogItem.getFields().put("tfsProjectId", projectId);
        backlogItem.getFields().put("tfsProject", teamProject);
        result.put("backlogItem", backlogItem);
        result.put("tfsProject", tfsProject);
        return result;
    }

    /**
     * Merges one level call's result into levelsResultMap under the level number as a string, e.g.
     * level 2 under "2", creating empty added and updated lists on first use. Lists from every
     * chunk and pass for that level accumulate. error and vzError are copied over whenever
     * present, with a later value replacing an earlier one.
     */
    private void addLevelResultInMap(HashMap<String, Object> levelsResultMap, Map<String, Object> currentLevelResult, HierarchyLevel hierarchyLevel){
        HashMap<String, Object> levelResultMapEntry = (HashMap<String, Object>) levelsResultMap.get(hierarchyLevel.getLevel() + "");
        if (levelResultMapEntry == null) {
            levelResultMapEntry = new HashMap<>();
            levelResultMapEntry.put("itemsAdded", new ArrayList<BacklogItem>());
            levelResultMapEntry.put("itemsUpdated", new ArrayList<BacklogItem>());
            levelsResultMap.put(hierarchyLevel.getLevel() + "", levelResultMapEntry);
        }
        ArrayList<BacklogItem> itemsAdded = (ArrayList<BacklogItem>) currentLevelResult.get("itemsAdded");
        ArrayList<BacklogItem> itemsUpdated = (ArrayList<BacklogItem>) currentLevelResult.get("itemsUpdated");
        if(currentLevelResult.containsKey("error")){
            levelResultMapEntry.put("error", currentLevelResult.get("error"));
        }
        if(currentLevelResult.containsKey("vzError")){
            levelResultMapEntry.put("vzError", currentLevelResult.get("vzError"));
        }
        ArrayList<BacklogItem> _itemsAdded = (ArrayList<BacklogItem>) levelResultMapEntry.get("itemsAdded");
        ArrayList<BacklogItem> _itemsUpdated = (ArrayList<BacklogItem>) levelResultMapEntry.get("itemsUpdated");
        _itemsAdded.addAll(itemsAdded);
        _itemsUpdated.addAll(itemsUpdated);
        levelResultMapEntry.put("itemsAdded", _itemsAdded);
        levelResultMapEntry.put("itemsUpdated", _itemsUpdated);
    }

    /**
     * Maps each item's TFS id to its document id and asks releaseTrainServiceImpl to add boards
     * for those ids in the train. Any failure is logged and swallowed, so the sync result is
     * unaffected.
     */
    private void addBoardsInItems(String artId, List<BacklogItem> items,AlmAccount almAccount, String tenant){
        try{
            ResyncParamsVO param = new ResyncParamsVO();
            param.releaseTrainId = artId;
            param.almConfigurations = new AlmConfigurations(almAccount);
            param.backlogAlmIds = new HashMap<>();
            Set<String> ids = new HashSet<String>();
            for (int i = 0; i < items.size(); i++) {
                ids.add(items.get(i).getAlmItemId());
                param.backlogAlmIds.put(items.get(i).getAlmItemId(), items.get(i).getId());
            }
            // A null tenant is read from the current user context.
            if(tenant == null) tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            this.releaseTrainServiceImpl.addBoardsInMap(tenant, ids, param);
        }catch(Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

}
