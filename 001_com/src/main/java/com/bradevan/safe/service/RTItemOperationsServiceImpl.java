/*
 * Backlog items are stored in MongoDB and changed here through their relation maps: archived,
 * moved out of collections, deleted along with their descendants, saved, and linked to milestones,
 * boards, timelines, batches, custom views and roadmap sections. Most public methods read a
 * loosely typed params map, load BacklogItem documents through the repositories, edit the link
 * structures (artRelationMap, childRelationMap, parentRelationMap, itemRelations, boardRelations,
 * relations) and save in bulk. Saves that involve an ALM go to the database first. After that, TFS
 * work runs on new threads, while Jira work runs on the request thread in saveItem and on a new
 * thread in moveKanbanItem. Push messages built with PushInclusionStrategy let other clients
 * refresh. The only state shared between calls is the injected repositories and services.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.EnumBaseItemLinkTypes;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumRTItemsOperations;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.LaneRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.ResyncParamsVO;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Stateless Spring component: every method keeps its working data in local variables, so one
 * instance can serve concurrent requests; the ALM threads it starts capture final copies of the
 * item and params.
 */
@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);
    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private TFSservice tfsService;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    /**
     * Used to generate new item keys (generateKey, with a prefix such as "K" or the first letter
     * of an item type) and to store partial backlog updates once a Jira issue has been created.
     */
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

    @Autowired
    private ExportUtil exportUtil;

    @Autowired
    private PlanServiceImpl planServiceImpl;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private AlmErrorRepository almErrorRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private ReleaseTrainService releaseTrainService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CustomRepositoryImpl customRepository;

    @Autowired
    private RoadmapSectionRepository roadmapSectionRepository;

    @Autowired
    private BacklogHierarchyRepository backlogHierarchyRepository;

    @Autowired
    private LaneRepository laneRepository;

    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

    /**
     * Turns a loosely typed JSON value into an Integer. An Integer is returned as it is and a
     * Double is truncated toward zero (3.9 becomes 3). A non-empty String is parsed, so "7" gives
     * 7, while "7.5" throws NumberFormatException. Null, an empty string and any other type, for
     * example a Long, give null.
     */
    private Integer toInteger(Object object) {
        if (null != object) {
            if (object instanceof Integer) {
                return (Integer) object;
            } else if (object instanceof Double) {
                int i = ((Double) object).intValue();
                return i;
            } else if (object instanceof String) {
                String str = (String) object;
                if (!str.isEmpty()) {
                    return Integer.parseInt((String) object);
                }
            }
        }
        return null;
    }

    /**
     * Turns a JSON number or string into a Double for sequences and story points. Integer 5
     * becomes 5.0 and "2.5" becomes 2.5. Null, an empty string and other types such as Long give
     * null, so a null sequence or story point value is then written onto the item.
     */
    private Double toDouble(Object object) {
        if (null != object) {
            if (object instanceof Double) {
                return (Double) object;
            } else if (object instanceof Integer) {
                double i = ((Integer) object).doubleValue();
                return i;
            } else if (object instanceof String) {
                String str = (String) object;
                if (!str.isEmpty()) {
                    return Double.parseDouble((String) object);
                }
            }
        }
        return null;
    }

    /**
     * Archives, unarchives or unlinks milestones and their descendant items. Both flags default to
     * false when their key is absent. If the recursive helper refuses an item, its error map is
     * returned unchanged; otherwise the response echoes the requested ids with success true.
     */
    @Override
    public Map<String, Object> archieveMilestone(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String releaseTrainId = (String) params.get("releaseTrainId");
        List<String> itemIds = (List<String>) params.get("itemIds");
        Boolean isArchive = params.containsKey("archieve") ? KendisUtils.getValue(params, "archieve", Boolean.class) : Boolean.valueOf(false);
        Boolean removeLinkedBacklogItems = params.containsKey("removeLinkedBacklogItems") ? KendisUtils.getValue(params, "removeLinkedBacklogItems", Boolean.class) : Boolean.valueOf(false);
        // A non-null map means some item could not be unlinked because it belongs to only one
        // collection. Chunks and levels handled before that point have already been saved.
        Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, itemIds, isArchive, removeLinkedBacklogItems);
        if (recursiveResult != null) {
            return recursiveResult;
        }
        result.put("success", true);
        result.put("itemIds", itemIds);
        return result;
    }

    /**
     * Works one hierarchy level at a time. The ids are split into chunks of 100 (250 ids give
     * queries of 100, 100 and 50), each chunk is loaded, changed and saved, and the child ids
     * gathered from the whole level become the input of the next call. Given a collection id,
     * items are unlinked from that collection; without one, every collection link is archived or
     * restored. Returns null when every level succeeded.
     */
    public Map<String, Object> archiveMilestoneRecursively(String releaseTrainId, List<String> itemIds, Boolean isArchive, Boolean removeLinkedBacklogItems) {
        // Lists.partition returns views over the list it is given, so the ids are copied first and
        // the chunks stay independent of the caller's list.
        List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<>(itemIds), 100);
        ArrayList<String> childIds = new ArrayList<>();
        for (List<String> subSetOfItemIds : subSetsOfItemIds) {
            List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
            for (BacklogItem item : items) {
                // A valid release train id selects unlink mode; otherwise the archive flag is
                // applied to every collection the item belongs to.
                if (PropertyValidator.isValid(releaseTrainId)) {
                    // unlink from this collection only
                    if (item.getArtRelationMap().size() == 1) {
                        //if it is linked to only 1 release train...don't do anything
                        Map<String, Object> result = new HashMap<>();
                        // Returning here stops the whole walk before this chunk is saved. The
                        // caller sends this map back as the response.
                        result.put("success", false);
                        result.put("message", item.getFields().get("itemType") + " must be linked with at least one collection.");
                        return result;
                    }
                    // The link is removed only when it is valid; the timeline relations and
                    // children of this collection are still processed below.
                    BaseItemLink releaseTrainRelation = item.getArtRelationMap().get(releaseTrainId);
                    if (PropertyValidator.isValid(releaseTrainRelation)) {
                        // remove link of item with current release train
                        item.getArtRelationMap().remove(releaseTrainId);
                    }
                    //unlink from timeline boards
                    item.getRelations().removeIf(relation -> releaseTrainId.equals(relation.getReleaseTrainId()));
                    // unlink linked backlog items
                    if (removeLinkedBacklogItems) {
                        // Returns the same milestone after its backlog-item links in this
                        // collection have been stripped; the linked items are saved inside that
                        // call, and the milestone is saved with the chunk.
                        item = removeLinkedBacklogItemsFromMilestone(item, releaseTrainId);
                    }
                    // In unlink mode only the children of this collection are followed, so
                    // descendants linked through other collections keep those links.
                    if (PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                        for (Object obj : item.getChildRelationMap().get(releaseTrainId)) {
                            // Child links may have been read back either as BaseItemLink objects
                            // or as plain maps, so both shapes are handled; in the map form
                            // backlogItemId holds an ObjectId, whose hex string is used as the id.
                            if (obj instanceof BaseItemLink) {
                                BaseItemLink link = (BaseItemLink) obj;
                                childIds.add(link.getBacklogItemId().toString());
                            } else {
                                Map<String, Object> link = (Map<String, Object>) obj;
                                ObjectId _id = (ObjectId) link.get("backlogItemId");
                                childIds.add(_id.toString());
                            }
                        }
                    }
                } else {
                    // archive or unarchive item in all release trains
                    for (Entry<String, BaseItemLink> entry : item.getArtRelationMap().entrySet()) {
                        BaseItemLink releaseTrainRelation = entry.getValue();
                        if (PropertyValidator.isValid(releaseTrainRelation)) {
                            // rowStatus 1 marks the collection link archived and 0 marks it
                            // active; every collection of the item gets the same value.
                            releaseTrainRelation.setRowStatus(isArchive ? 1 : 0);
                            item.getArtRelationMap().put(entry.getKey(), releaseTrainRelation);
                        }
                    }
                    // In archive mode children are gathered from every collection, so the whole
                    // subtree is archived across all collections and not only one.
                    for (Entry<String, List<BaseItemLink>> entry : item.getChildRelationMap().entrySet()) {
                        for (Object obj : entry.getValue()) {
                            if (obj instanceof BaseItemLink) {
                                BaseItemLink link = (BaseItemLink) obj;
                                childIds.add(link.getBacklogItemId().toString());
                            } else {
                                Map<String, Object> link = (Map<String, Object>) obj;
                                ObjectId _id = (ObjectId) link.get("backlogItemId");
                                childIds.add(_id.toString());
                            }
                        }
                    }
                    // archive or unarchive board relations of current milestone
                    if (PropertyValidator.isValid(item.getBoardRelations())) {
                        // Program board links take the same rowStatus, so an archived milestone
                        // drops out of those boards as well.
                        for (BaseItemLink boardRelation : item.getBoardRelations()) {
                            boardRelation.setRowStatus(isArchive ? 1 : 0);
                        }
                    }
                }
            }
            // One bulk save per chunk, after every item of the chunk has been changed in memory.
            backlogItemRepository.save(items);
        }
        // Recursion ends when a level produces no child ids. The same flags carry down, so
        // descendants are handled exactly like the top items.
        if (PropertyValidator.isValid(childIds)) {
            Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, childIds, isArchive, removeLinkedBacklogItems);
            if (recursiveResult != null) {
                return recursiveResult;
            }
        }
        return null;
    }

    /**
     * Archives, unarchives or unlinks backlog items within one collection. A null archieve flag
     * leaves rowStatus unchanged, and a null unlink flag keeps the links. When unlinking, the
     * program increment side is cleaned up afterwards. metaMap is read but plays no part in the
     * outcome.
     */
    @Override
    public Map<String, Object> archieveBacklogItems(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String releaseTrainId = (String) params.get("releaseTrainId");
        List<String> itemIds = (List<String>) params.get("itemIds");
        // Both flags are cast directly from the params, so a missing key gives null and the
        // matching step is skipped.
        Boolean archieve = (Boolean) params.get("archieve");
        Boolean unlink = (Boolean) params.get("unlink");
        Map<String, Object> metaMap = null;
        if (params.containsKey("metaMap")) {
            metaMap = (Map<String, Object>) params.get("metaMap");
        }
        // The collection links are changed in the database first; the program increment unlink
        // below works on the ids after that.
        archieveItemsReursively(releaseTrainId, itemIds, archieve, unlink);
        // This runs only when a user context exists, because the tenant comes from the current
        // company. Only the top-level ids are passed, with this collection as the single release
        // train id.
        if (unlink != null && Boolean.TRUE.equals(unlink) && PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            List<String> ids = new ArrayList<>();
            ids.add(releaseTrainId);
            releaseTrainService.unlinkBacklogItemFromPi(UserContextUtil.getUserContext().getCurrentCompany().getTenant(), false, itemIds, ids, null);
        }
        result.put("success", true);
        result.put("itemIds", itemIds);
        return result;
    }

    /**
     * Same chunked, level-by-level walk as archiveMilestoneRecursively, but limited to one
     * collection and without any refusal case. If both flags are true, the rowStatus is set and
     * the link is then removed, so only the unlink takes effect.
     */
    public void archieveItemsReursively(String releaseTrainId, List<String> itemIds, Boolean archieve, Boolean unlink) {
        // A copy is partitioned, so each chunk of up to 100 ids is independent of the caller's
        // list.
        List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<>(itemIds), 100);
        ArrayList<String> childIds = new ArrayList<>();
        for (List<String> subSetOfItemIds : subSetsOfItemIds) {
            List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
            for (BacklogItem item : items) {
                BaseItemLink releaseTrainRelation = item.getArtRelationMap().get(releaseTrainId);
                // A null archieve leaves rowStatus untouched; true writes 1 and false writes 0.
                if (archieve != null && PropertyValidator.isValid(releaseTrainRelation)) {
                    releaseTrainRelation.setRowStatus(archieve ? 1 : 0);
                    item.getArtRelationMap().put(releaseTrainId, releaseTrainRelation);
                }
                // Boolean.TRUE.equals already covers the null case, so only an explicit true
                // removes the link.
                if (unlink != null && Boolean.TRUE.equals(unlink)) {
                    item.getArtRelationMap().remove(releaseTrainId);
                }
                // The child map is still read after the link has been removed, so children in this
                // collection are unlinked or archived too. fillChildrenIds is given the shared
                // childIds list for the next level.
                if (PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                    item.fillChildrenIds(childIds, item.getChildRelationMap().get(releaseTrainId));
                }
            }
            backlogItemRepository.save(items);
        }
        // Stops when a level yields no children; every level uses the same collection and flags.
        if (PropertyValidator.isValid(childIds)) {
            archieveItemsReursively(releaseTrainId, childIds, archieve, unlink);
        }
    }

    /**
     * Finds the position of currentLevel in hierarchyLevels by matching level numbers and returns
     * the entry step places away. The neighbour therefore depends on list order, not on level
     * arithmetic. With levels stored as [1, 2, 3], current level 3 and step -1, the result is the
     * entry at index 1. Returns null when the level is absent or the new index falls outside the
     * list. A null currentLevel throws inside the filter, which the caller catches.
     */
    private HierarchyLevel getNextLevel(List<HierarchyLevel> hierarchyLevels, HierarchyLevel currentLevel, int step) throws Exception {
        // findAny on an index range returns the first match in practice; if two entries share a
        // level number, either one may be used.
        int index = IntStream.range(0, hierarchyLevels.size())
                .filter(ind -> hierarchyLevels.get(ind).getLevel() == currentLevel.getLevel())
                .findAny()
                .orElse(-1);
        // An index of -1 means the current level is not in this hierarchy, so there is no
        // neighbour.
        if (index > -1) {
            int newIndex = index + step;
            if (newIndex > -1 && newIndex < hierarchyLevels.size()) {
                return hierarchyLevels.get(newIndex);
            } else {
                return null;
            }
        }
        return null;
    }

    /*
     * Removes links to the given items from base items (batches) and milestones.
     * If a release train is given, only links related to that release train are removed.
     */
    @Override
    public void removeItemReferenceFromOtherItems(List<String> itemsIds, String releaseTrainId) throws Exception {
        // map to improve performance
        HashMap<String, String> existingItemsIdMap = new HashMap<>();
        // The map serves as a set of the ids being removed, so checking each link is a hash lookup
        // instead of a scan of itemsIds.
        itemsIds.forEach(
                // to be inserted in map
                itid
                -> {
                    // map to improve performance
                    String s = existingItemsIdMap.put(itid, itid);
                }
        );
        // Loads the link documents that point at any of the ids. With a collection id the query is
        // narrowed to links of that collection, which keeps base items linked through other
        // collections unchanged.
        List<BaseItemLink> baseItemLinks = null;
        if (releaseTrainId == null) {
            baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(itemsIds);
        } else {
            baseItemLinks = baseItemLinkRepository.findByBaseItemIdInAndReleaseTrainId(itemsIds, releaseTrainId);
        }

        if (PropertyValidator.isValid(baseItemLinks)) {

            // base items whose links were changed
            ArrayList<BaseItem> baseItemsToSave = new ArrayList<>();

            // Base items whose link lists contain any of those links are the only ones that can
            // need a change.
            List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);
            // if atleast one baseItemLinks exists
            if (PropertyValidator.isValid(baseItems)) {

                for (BaseItem baseItem : baseItems) {
                    boolean anyRemoved = false;
                    // The loop removes elements in place, so after each remove the index steps
                    // back and the size shrinks. Example: links [A, B, C] where A and B match. A
                    // is removed at i=0, giving [B, C], and i returns to 0 with size 2. B is
                    // removed, giving [C] with size 1. C is checked at i=0 and kept.
                    int arraySize = baseItem.getBaseItemLinks().size();
                    for (int i = 0; i < arraySize; i++) {
                        BaseItemLink link = baseItem.getBaseItemLinks().get(i);
                        // check link exist for deleted item or not
                        if (existingItemsIdMap.get(link.getBaseItemId()) != null) {

                            // With a collection id, a link is removed only when it carries that
                            // collection id; a link of the same item in another collection stays.
                            if (releaseTrainId != null) {
                                if (link.getReleaseTrainId() != null && link.getReleaseTrainId().equals(releaseTrainId)) {
                                    baseItem.getBaseItemLinks().remove(i);
                                    i--;
                                    anyRemoved = true;
                                    arraySize = arraySize - 1;
                                }
                            } else {
                                baseItem.getBaseItemLinks().remove(i);
                                i--;
                                anyRemoved = true;
                                arraySize = arraySize - 1;
                            }
                        }
                    }

                    // if any link was removed then save it
                    if (anyRemoved) {
                        baseItemsToSave.add(baseItem);
                    }
                }
            }

            // Only base items that actually lost a link are written back.
            if (PropertyValidator.isValid(baseItemsToSave)) {
                baseItemRepository.save(baseItemsToSave);
            }
        }

        // Second pass: milestones, stored as backlog items, that hold itemRelations to the removed
        // ids. The query is scoped by the tenant of the current company, so a user context must be
        // present.
        Query query = new Query();
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("itemRelations.baseItemId").in(itemsIds));
        // In MongoDB, separate criteria on fields of the same array can be satisfied by different
        // array elements. The loop below checks each element against both conditions again, so
        // only links that match the id and the collection are removed.
        if (releaseTrainId != null) {
            query.addCriteria(Criteria.where("itemRelations.releaseTrainId").is(releaseTrainId));
        }

        List<BacklogItem> milestones = mongoTemplate.find(query, BacklogItem.class);
        if (PropertyValidator.isValid(milestones)) {
            ArrayList<BacklogItem> milestonesToUpdate = new ArrayList<>();
            for (BacklogItem milestone : milestones) {
                boolean anyRemoved = false;
                int arraySize = milestone.getItemRelations().size();
                // Same index-adjusting removal as for base items: i-- and a smaller arraySize make
                // sure the element that shifts into slot i is also checked.
                for (int i = 0; i < arraySize; i++) {
                    BaseItemLink link = milestone.getItemRelations().get(i);
                    // check link exist for deleted item or not
                    if (existingItemsIdMap.get(link.getBaseItemId()) != null) {
                        if (releaseTrainId != null) {
                            if (link.getReleaseTrainId() != null && link.getReleaseTrainId().equals(releaseTrainId)) {
                                // now removed
                                milestone.getItemRelations().remove(i);
                                i--;
                                arraySize = arraySize - 1;
                                anyRemoved = true;
                            }
                        } else {
                            // now removed
                            milestone.getItemRelations().remove(i);
                            i--;
                            arraySize = arraySize - 1;
                            anyRemoved = true;
                        }

                    }
                }
                // if any link was removed then save it
                if (anyRemoved) {
                    milestonesToUpdate.add(milestone);
                }
            }
            if (PropertyValidator.isValid(milestonesToUpdate)) {
                // Milestones are saved only when at least one of their links was removed.
                backlogItemRepository.save(milestonesToUpdate);
            }
        }
    }

    /*
     * removes items from a collection, or deletes them (optionally with their children) and unlinks linked items
     */
    @Override
    public Map<String, Object> deleteItem(HashMap<String, Object> params) throws Exception {
        // Picks one of three modes. removeFromCollection keeps the documents and removes only this
        // collection's links from the items and their descendants. deleteChildren deletes the
        // items together with all descendants in every collection. Otherwise only the given items
        // are deleted, and their children stay as items without that parent. In every mode,
        // references held by batches and milestones are removed as well. almAccountId is read but
        // plays no part.
        Map<String, Object> result = new HashMap<>();
        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        List<String> itemIds = (List<String>) params.get("itemIds");
        Boolean removeFromCollection = Boolean.FALSE;
        Boolean deleteChildren = Boolean.FALSE;
        // Both flags stay false unless their key is present in params.
        if (params.containsKey("removeFromCollection")) {
            removeFromCollection = (Boolean) params.get("removeFromCollection");
        }
        if (params.containsKey("deleteChildren")) {
            deleteChildren = (Boolean) params.get("deleteChildren");
        }

        // The top-level items are loaded once, before any mode changes them.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
        // Removing from a collection deletes nothing: items, descendants and parents are all
        // changed in memory and saved in one bulk call at the end of this branch.
        if (removeFromCollection) {

            ArrayList<BacklogItem> allItemsToSave = new ArrayList<>();
            ArrayList<String> allItemIds = new ArrayList<>();

            for (BacklogItem item : backlogItems) {
                item.getArtRelationMap().remove(releaseTrainId);
                allItemsToSave.add(item);
                allItemIds.add(item.getId());

                // The duplication map is created again for each top-level item, so it only
                // prevents repeats within that item's subtree.
                ArrayList<BacklogItem> allChildren = new ArrayList<>();
                HashMap<String, String> duplicationCheckMap = new HashMap<>();

                if (PropertyValidator.isValid(item.getChildRelationMap())
                        && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);
                    ArrayList<String> childIds = new ArrayList<>();
                    // instanceof is true for every non-null element, so this test only skips null
                    // entries in the link list.
                    for (BaseItemLink link : childrenLinks) {
                        if (link instanceof BaseItemLink) {
                            childIds.add(link.getBacklogItemId().toString());
                        }
                    }
                    // now childIds has all child links
                    // get all children recursively
                    if (PropertyValidator.isValid(childIds)) {
                        // Walks only this collection's child links; descendants reached through
                        // other collections are left alone.
                        getRecursiveChildren(childIds, allChildren, releaseTrainId, duplicationCheckMap);
                    }
                }

                // now remove all these children from art map
                if (PropertyValidator.isValid(allChildren)) {
                    for (BacklogItem child : allChildren) {
                        child.getArtRelationMap().remove(releaseTrainId);
                        allItemsToSave.add(child);

                        // Descendants also lose their child and parent maps for this collection,
                        // so the subtree's hierarchy in this collection is removed as well as its
                        // membership.
                        child.getChildRelationMap().remove(releaseTrainId);
                        child.getParentRelationMap().remove(releaseTrainId);
                        allItemIds.add(child.getId());
                    }
                }
                // delete child links
                item.getChildRelationMap().remove(releaseTrainId);

                // if parents are there then remove link from all these parents too
                if (PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {
                    // Parents in this collection must also drop their child link to the item;
                    // otherwise they would still list a child that is no longer in the collection.
                    List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);
                    ArrayList<String> parentIDs = new ArrayList<>();
                    for (BaseItemLink link : parentLinks) {
                        if (link instanceof BaseItemLink) {
                            parentIDs.add(link.getBacklogItemId().toString());
                        }
                    }
                    // now parentIDs has all parent links
                    if (PropertyValidator.isValid(parentIDs)) {
                        List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                        for (BacklogItem parent : parentItems) {
                            // Only this collection's child link is removed; the parent's links to
                            // this item in other collections stay.
                            parent.removeChildLink(releaseTrainId, item.getId());
                            allItemsToSave.add(parent);
                        }
                    }
                }
                // delete parent links
                item.getParentRelationMap().remove(releaseTrainId);
            } // allItemsToSave has all items that needs to be saved / updated
            // Batch and milestone references are removed for the item and every descendant, scoped
            // to this collection. A failure is logged and does not stop the save that follows.
            try {
                removeItemReferenceFromOtherItems(allItemIds, releaseTrainId);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            if (PropertyValidator.isValid(allItemsToSave)) {
                backlogItemRepository.save(allItemsToSave);
            }
        } else if (deleteChildren) {

            // Delete-with-children mode collects each item and all of its descendants, across
            // every collection, into one delete list. Parents are unlinked and saved per item
            // before the delete at the end.
            ArrayList<BacklogItem> allItemsDelete = new ArrayList<>();
            ArrayList<String> allItemIds = new ArrayList<>();

            for (BacklogItem item : backlogItems) {

                allItemsDelete.add(item);
                allItemIds.add(item.getId());
                ArrayList<BacklogItem> allChildren = new ArrayList<>();
                HashMap<String, String> duplicationCheckMap = new HashMap<>();

                // Children are gathered from every collection key. The duplication map makes sure
                // a child linked under several collections is queued once.
                if (PropertyValidator.isValid(item.getChildRelationMap())) {
                    ArrayList<String> _childIds = new ArrayList<>();
                    Set<String> releaseTrains = item.getChildRelationMap().keySet();
                    for (String _releaseTrainId : releaseTrains) {
                        List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(_releaseTrainId);
                        if (PropertyValidator.isValid(childrenLinks)) {
                            for (BaseItemLink link : childrenLinks) {
                                if (link instanceof BaseItemLink
                                        && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                    duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                    _childIds.add(link.getBacklogItemId().toString());
                                }
                            }
                        }
                    }

                    // now childIds has all child links
                    // get all children recursively
                    if (PropertyValidator.isValid(_childIds)) {
                        // The same duplication map is passed down, so each descendant is loaded
                        // once even when it can be reached by more than one path.
                        getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);
                    }

                    // mark all these children for deletion
                    if (PropertyValidator.isValid(allChildren)) {
                        for (BacklogItem child : allChildren) {
                            allItemsDelete.add(child);
                            allItemIds.add(child.getId());
                        }
                    }
                }

                // also break links with parents
                if (PropertyValidator.isValid(item.getParentRelationMap())) {

                    ArrayList<BacklogItem> parentsToUpdate = new ArrayList<>();
                    ArrayList<String> parentIDs = new ArrayList<>();
                    Set<String> releaseTrains = item.getParentRelationMap().keySet();
                    for (String _releaseTrainId : releaseTrains) {
                        List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                        if (PropertyValidator.isValid(parentLinks)) {
                            for (BaseItemLink link : parentLinks) {
                                // Parent ids are checked against the same map as the children, so
                                // an id already queued as a descendant is not also treated as a
                                // parent here.
                                if (link instanceof BaseItemLink
                                        && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                    duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                    parentIDs.add(link.getBacklogItemId().toString());
                                }
                            }
                        }
                    }

                    // now parentIds has all parent links
                    // get all parents
                    if (PropertyValidator.isValid(parentIDs)) {
                        List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                        for (BacklogItem parent : parentItems) {
                            // The parent may hold the child link under several collections, so it
                            // is removed under every key the parent has.
                            Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                            for (String _releaseTrainId : _releaseTrains) {
                                parent.removeChildLink(_releaseTrainId, item.getId());
                            }
                            parentsToUpdate.add(parent);
                        }
                    }

                    // Parents are saved while the loop runs, so they no longer point at the item
                    // before it is deleted.
                    if (PropertyValidator.isValid(parentsToUpdate)) {
                        backlogItemRepository.save(parentsToUpdate);
                    }
                }
            }
            try {
                // A null collection id removes batch and milestone references in all collections,
                // which matches deleting the documents.
                removeItemReferenceFromOtherItems(allItemIds, null);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            // The delete comes last, after every reference to the deleted ids has been cleared.
            backlogItemRepository.delete(allItemsDelete);
        } else { // delete only this item from db, leave children intact

            // Single-delete mode: only the given items are deleted. Their children stay, lose this
            // parent under every collection, and become top-level items wherever this was their
            // only parent.
            ArrayList<BacklogItem> allItemsDelete = new ArrayList<>();
            ArrayList<String> allItemIds = new ArrayList<>();

            for (BacklogItem item : backlogItems) {
                allItemsDelete.add(item);
                allItemIds.add(item.getId());
                HashMap<String, String> duplicationCheckMap = new HashMap<>();

                // also break links with children
                if (PropertyValidator.isValid(item.getChildRelationMap())) {

                    // Children are saved per deleted item, before the delete at the end of the
                    // branch.
                    ArrayList<BacklogItem> childrenToUpdate = new ArrayList<>();
                    ArrayList<String> childIDs = new ArrayList<>();
                    Set<String> releaseTrains = item.getChildRelationMap().keySet();
                    for (String _releaseTrainId : releaseTrains) {
                        List<BaseItemLink> childLinks = item.getChildRelationMap().get(_releaseTrainId);
                        if (PropertyValidator.isValid(childLinks)) {
                            for (BaseItemLink link : childLinks) {
                                if (link instanceof BaseItemLink
                                        && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                    duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                    childIDs.add(link.getBacklogItemId().toString());
                                }
                            }
                        }
                    }

                    // now childIDs has all child links
                    // get all children
                    if (PropertyValidator.isValid(childIDs)) {
                        // Only direct children are touched here; grandchildren keep their links to
                        // their own parents.
                        List<BacklogItem> childItems = backlogItemRepository.findByIdIn(childIDs);
                        for (BacklogItem child : childItems) {
                            // removeParentLink runs for every collection the child has a parent
                            // map for, because the deleted item may be its parent in several of
                            // them.
                            Set<String> _releaseTrains = child.getParentRelationMap().keySet();
                            for (String _releaseTrainId : _releaseTrains) {
                                child.removeParentLink(_releaseTrainId, item.getId());
                            }
                            childrenToUpdate.add(child);
                        }
                    }

                    if (PropertyValidator.isValid(childrenToUpdate)) {
                        backlogItemRepository.save(childrenToUpdate);
                    }
                }

                // Parents are handled as in the delete-with-children mode. The same duplication
                // map is used, so an id already seen as a child is not processed again as a
                // parent.
                if (PropertyValidator.isValid(item.getParentRelationMap())) {

                    ArrayList<BacklogItem> parentsToUpdate = new ArrayList<>();
                    ArrayList<String> parentIDs = new ArrayList<>();
                    Set<String> releaseTrains = item.getParentRelationMap().keySet();
                    for (String _releaseTrainId : releaseTrains) {
                        List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                        if (PropertyValidator.isValid(parentLinks)) {
                            for (BaseItemLink link : parentLinks) {
                                if (link instanceof BaseItemLink
                                        && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                    duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                    parentIDs.add(link.getBacklogItemId().toString());
                                }
                            }
                        }
                    }

                    // now parentIds has all parent links
                    // get all parents
                    if (PropertyValidator.isValid(parentIDs)) {
                        List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                        for (BacklogItem parent : parentItems) {
                            Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                            for (String _releaseTrainId : _releaseTrains) {
                                parent.removeChildLink(_releaseTrainId, item.getId());
                            }
                            parentsToUpdate.add(parent);
                        }
                    }

                    if (PropertyValidator.isValid(parentsToUpdate)) {
                        backlogItemRepository.save(parentsToUpdate);
                    }
                }
            }
            try {
                // Null means references in every collection, because the items are removed from
                // the database entirely.
                removeItemReferenceFromOtherItems(allItemIds, null);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            // Children were already updated above, so only the given items are deleted.
            backlogItemRepository.delete(allItemsDelete);
        }

        result.put("success", true);
        return result;
    }

    /**
     * Depth-first walk over child links of every collection. Each level loads its ids in one query
     * and appends the loaded items to allChildren in load order. Every id is marked in the shared
     * map as it is queued, so each id is queued at most once. That keeps the walk finite even when
     * the links form a loop.
     */
    private void getRecursiveChildrenAllReleaseTrains(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, HashMap<String, String> duplicationCheckMap) {

        // Ids with no stored document are simply missing from the result, so they add nothing to
        // allChildren.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);
        for (BacklogItem item : backlogItems) {

            allChildren.add(item);

            if (PropertyValidator.isValid(item.getChildRelationMap())) {
                ArrayList<String> _childIds = new ArrayList<>();
                Set<String> releaseTrains = item.getChildRelationMap().keySet();
                for (String releaseTrainId : releaseTrains) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);
                    if (PropertyValidator.isValid(childrenLinks)) {
                        for (BaseItemLink link : childrenLinks) {
                            // Marking the id before it is queued is what keeps items reached
                            // through other branches from being loaded twice.
                            if (link instanceof BaseItemLink
                                    && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                _childIds.add(link.getBacklogItemId().toString());
                            }
                        }
                    }
                }
                if (PropertyValidator.isValid(_childIds)) {
                    getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);
                }
            }
        }
    }

    /**
     * Same walk as getRecursiveChildrenAllReleaseTrains, but it follows only links stored under
     * the given collection, so descendants that belong only to other collections are not
     * collected.
     */
    private void getRecursiveChildren(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, String releaseTrainId, HashMap<String, String> duplicationCheckMap) {

        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);
        for (BacklogItem item : backlogItems) {

            allChildren.add(item);

            // An item with no children in this collection is still added above; it just ends its
            // branch.
            if (PropertyValidator.isValid(item.getChildRelationMap())
                    && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                ArrayList<String> _childIds = new ArrayList<>();
                for (BaseItemLink link : childrenLinks) {
                    if (link instanceof BaseItemLink
                            && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                        _childIds.add(link.getBacklogItemId().toString());
                    }
                }

                if (PropertyValidator.isValid(_childIds)) {
                    getRecursiveChildren(_childIds, allChildren, releaseTrainId, duplicationCheckMap);
                }
            }
        }
    }

    /*
     * Creates or updates a backlog item with its parent and program board links,
     * then pushes the change and saves the item in the linked ALM (TFS or Jira).
     */
    @Override
    public Map<String, Object> saveItem(HashMap<String, Object> params) {
        // Every early return in this method leaves the database unchanged and puts success false
        // into the result.
        Map<String, Object> result = new HashMap<>();

        // The release train map supplies the collection id and title. Without it nothing can be
        // linked, so the call fails at once.
        Map<String, Object> releaseTrain = (Map<String, Object>) params.get("releaseTrain");
        if (releaseTrain == null) {
            result.put("success", false);
            return result;
        }
        // backlogLevel is parsed only for new items. A missing or non-numeric value then throws
        // NumberFormatException.
        String backlogLevelStr = (String) params.get("backlogLevel");
        String releaseTrainId = (String) releaseTrain.get("id");
        String releaseTrainTitle = (String) releaseTrain.get("title");
        Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
        Map<String, Object> metaMap = null;
        if (params.containsKey("metaMap")) {
            metaMap = (Map<String, Object>) params.get("metaMap");
        }

        Map<String, Object> parentMap = null;
        if (params.containsKey("parent")) {
            parentMap = (Map<String, Object>) params.get("parent");
        }
        String boardId = null;
        if (params.containsKey("boardId")) {
            boardId = (String) params.get("boardId");
            // The board id is copied into metaMap so that the push message and the Jira save can
            // see which board the change came from.
            if (metaMap != null) {
                metaMap.put("boardId", boardId);
            }
        }

        String syncId = null;
        if (params.containsKey("syncId")) {
            syncId = (String) params.get("syncId");
        }

        String requestId = null;
        if (params.containsKey("requestId")) {
            requestId = (String) params.get("requestId");
        }

        // A loaded ALM account decides whether the item's ALM type and TFS fields are written and
        // whether the TFS or Jira sync at the end runs.
        String almAccountId = null;
        AlmAccount almAccount = null;
        if (params.containsKey("almAccountId")) {
            almAccountId = (String) params.get("almAccountId");
            almAccount = almAccountRepository.findById(almAccountId);
        }

        // With no user context the user stays null, and a new item is then created with a null
        // creator.
        User user = null;
        boolean noContext = true;
        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            user = UserContextUtil.getUserContext().getLoggedInUser();
        }
        boolean convertingKendisToAlm = false;
        String itemId = (String) itemMap.get("id");
        BacklogItem item = null;
        BacklogItem newParentItem = null;
        BacklogItem oldParentItem = null;
        // An id selects an update of a stored item. A missing id creates a new item, and an id
        // that cannot be found fails the request.
        if (PropertyValidator.isValid(itemId)) {
            item = backlogItemRepository.findById(itemId);
            if (!PropertyValidator.isValid(item)) {
                result.put("success", false);
                return result;
            }
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            // existing item is being saved with an ALM account
            if (almAccount != null) {
                // Marks an existing item that is now saved with an ALM account. This later makes
                // the ALM sync add the parent relation, and also send the item if it has no ALM id
                // yet.
                convertingKendisToAlm = true;
            }
        } else {
            // New items get a fresh ObjectId, are linked to this collection at the requested
            // backlog level and receive a new key with prefix "K".
            item = new BacklogItem(ObjectId.get().toString(), user);
            item.setFields(new HashMap<>());
            item.setAlmFields(new HashMap<>());
            item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
            item.setKendisKey(customRepositoryImpl.generateKey("K"));
        }

        // The ALM type is only overwritten by a non-empty string, so an empty value from the
        // client keeps the stored type.
        if (almAccount != null) {
            item.setAlmAccountId(almAccountId);
            Object almTypeObj = itemMap.get("almType");
            if (null != almTypeObj && almTypeObj instanceof String) {
                String almTypeStr = (String) almTypeObj;
                if (!almTypeStr.isEmpty()) {
                    item.setAlmType(almTypeStr);
                }
            }
        }

        // A parent change first removes the current parent in this collection on both sides. It
        // then links the new parent, but only when the hierarchy has a level above the item's
        // level.
        if (PropertyValidator.isValid(parentMap)) {

            if (PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {

                BaseItemLink relation = null;
                // Only the first parent link in this collection is looked at and removed.
                for (BaseItemLink rel : item.getParentRelationMap().get(releaseTrainId)) {
                    relation = rel;
                    break;
                }
                // getBacklogItemId is converted with toString, so the lookup uses the hex id
                // string.
                oldParentItem = backlogItemRepository.findById(relation.getBacklogItemId().toString());
                if (PropertyValidator.isValid(oldParentItem)) {
                    item.removeParentLink(releaseTrainId, oldParentItem.getId());
                    oldParentItem.removeChildLink(releaseTrainId, item.getId());
                }
            }

            // The new parent's level comes from the collection's linked hierarchy. Levels [1, 2,
            // 3] with the item at 3 give parent level 2. An item on the first level has no level
            // above it, so no new parent is linked, but the old parent link has already been
            // removed by then.
            String parentId = (String) parentMap.get("id");
            WorkSpace ws = workSpaceRepository.findById(releaseTrainId);
            BacklogHierarchy backlogHierarchy = backlogHierarchyRepository.findOne(ws.getLinkedAlmHierarchy());
            // The item must already have a link to this collection. New items get it from
            // linkToRTE above.
            int currentLevel = item.getArtRelationMap().get(releaseTrainId).getBacklogLevel();
            HierarchyLevel currentHierarchyLevel = backlogHierarchy.getHierarchyLevels().stream().filter(h -> h.getLevel() == currentLevel).findAny().orElse(null);
            HierarchyLevel parentHierarchyLevel = null;
            try {
                // If the current level is missing from the hierarchy, the exception is logged and
                // no parent level is found, so the new parent is not linked.
                parentHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel, -1);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }

            // The parent level is written back into parentMap, which is later handed to the TFS
            // save together with the item.
            if (PropertyValidator.isValid(parentHierarchyLevel)) {
                parentMap.put("backlogLevel", parentHierarchyLevel.getLevel());
                newParentItem = backlogItemRepository.findById(parentId);
                if (PropertyValidator.isValid(newParentItem)) {
                    item.linkToParent(releaseTrainId, newParentItem.getId());
                    newParentItem.linkToChild(releaseTrainId, item.getId());
                }
            }
        }

        // The title is trimmed, and a blank title is ignored, so an existing title cannot be
        // cleared this way.
        if (itemMap.containsKey("title")) {
            String title = (String) itemMap.get("title");
            title = title.trim();
            if (title.length() > 0) {
                item.setTitle(title);
            }
        }

        if (itemMap.containsKey("description")) {
            String description = (String) itemMap.get("description");
            item.setDescription(description);
        }

        if (itemMap.containsKey("otherRequirements")) {
            String otherRequirements = (String) itemMap.get("otherRequirements");
            item.setOtherRequirements(otherRequirements);
        }

        // artSequence is the item's order inside this collection and is kept on the collection
        // link. sequence below is the item-wide order.
        if (itemMap.containsKey("artSequence")) {
            Double sequence = toDouble(itemMap.get("artSequence"));
            BaseItemLink artRelation = item.getArtRelationMap().get(releaseTrainId);
            if (artRelation != null) {
                artRelation.setSequence(sequence);
            }
        }

        if (itemMap.containsKey("sequence")) {
            Double sequence = toDouble(itemMap.get("sequence"));
            item.setSequence(sequence);
        }

        // The status is replaced by a Status carrying only the id taken from the request.
        if (itemMap.containsKey("status")) {
            Map<String, Object> statusMap = (Map<String, Object>) itemMap.get("status");
            item.setStatus(new Status((String) statusMap.get("id")));
        }

        if (itemMap.containsKey("storyPoints")) {
            Double storyPoints = toDouble(itemMap.get("storyPoints"));
            item.setStoryPoints(storyPoints);
        }

        // Custom fields are merged, not replaced: keys absent from the request keep their stored
        // values.
        if (itemMap.containsKey("fields")) {
            Map<String, Object> feildsMap = (Map<String, Object>) itemMap.get("fields");
            for (String key : feildsMap.keySet()) {
                Object value = feildsMap.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (!strValue.isEmpty()) {
                        // A string in the "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern is stored as a Date,
                        // and any other non-empty string stays a string, so the stored type
                        // depends on the format.
                        Date date = PropertyValidator.parseDate(strValue, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        if (date == null) {
                            item.getFields().put(key, value);
                        } else {
                            item.getFields().put(key, date);
                        }
                    } else {
                        // An empty string clears the field. A non-string value, including null, is
                        // stored as given.
                        if (item.getFields().containsKey(key)) {
                            item.getFields().remove(key);
                        }
                    }
                } else {
                    item.getFields().put(key, value);
                }
            }
        }

        // TFS fields are kept in almFields only for TFS accounts. The Jira values travel through
        // metaMap in saveInJira instead.
        if (almAccount != null) {
            if (almAccount.getType().equals("tfs")) {
                if (itemMap.containsKey("tfsFields")) {
                    if (item.getAlmFields() == null) {
                        item.setAlmFields(new HashMap<>());
                    }
                    List<Map> tfsFields = (List<Map>) itemMap.get("tfsFields");
                    if (PropertyValidator.isValid(tfsFields)) {
                        for (Map field : tfsFields) {
                            String key = (String) field.get("key");
                            String type = (String) field.get("type");
                            Object value = field.get("value");
                            // Dots in field keys are replaced, so "System.AssignedTo" is stored as
                            // "System_AssignedTo", because MongoDB field names may not contain
                            // dots.
                            key = key.replace(".", "_");
                            // Fields typed "dateTime" are stored as a Date when they match the UTC
                            // pattern; any other value is stored as received.
                            if (type.equals("dateTime")) {
                                Date date = PropertyValidator.parseDate((String) value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                                if (date == null) {
                                    item.getAlmFields().put(key, value);
                                } else {
                                    item.getAlmFields().put(key, date);
                                }
                            } else {
                                item.getAlmFields().put(key, value);
                            }
                        }
                    }
                }
            }
        }

        // A batch link is created only when a new item is created with a batchId; for existing
        // items batchId is ignored.
        if (itemMap.containsKey("batchId") && itemId == null) {
            String batchId = (String) itemMap.get("batchId");
            if (item.getBatchRelations() == null) {
                item.setBatchRelations(new ArrayList<>());
            }
            // The item-side batch link gets an id prefixed with "Batch_". The batch-side link is
            // created after the item is saved.
            BaseItemLink link = new BaseItemLink("Batch_" + ObjectId.get().toString());
            link.setBaseItemId(batchId);
            link.setLinkType("Batch");
            item.getBatchRelations().add(link);
        }

        List<String> removedBoardIds = new ArrayList<>();
        List<String> removedArtIds = new ArrayList<>();
        // piBoards is the complete list of program boards the item should be on. Boards that are
        // new get linked, and stored boards missing from the list get unlinked.
        if (itemMap.containsKey("piBoards")) {
            // Existing board links are keyed by session id so that each board in the request can
            // be matched against them.
            HashMap<String, BaseItemLink> existingTagsMap = new HashMap<>();
            if (item.getBoardRelations() != null) {
                for (BaseItemLink link : item.getBoardRelations()) {
                    existingTagsMap.put(link.getSessionId(), link);
                }
            }

            ArrayList<Map<String, String>> piBoards = (ArrayList<Map<String, String>>) itemMap.get("piBoards");

            for (Map<String, String> piBoard : piBoards) {
                String sessionId = piBoard.get("id");
                String sessionBoardId = piBoard.get("activeSessionBoard");

                // Removing the match means that whatever is left in the map afterwards are the
                // boards the client dropped.
                BaseItemLink link = existingTagsMap.remove(sessionId);
                if (!PropertyValidator.isValid(link)) {
                    // The new board link points at the session's active board. The PI board entry
                    // is then added only when the session still exists.
                    item.linkToBoard(releaseTrainId, sessionBoardId, sessionId);

                    Session session = sessionRepository.findById(sessionId);
                    if (PropertyValidator.isValid(session)) {
                        WorkSpace rt = new WorkSpace();
                        rt.setId(releaseTrainId);
                        rt.setTitle(releaseTrainTitle);
                        // Returns without changes for items that have no ALM key yet, which
                        // includes every newly created item.
                        addBacklogItemOnPiBoard(item, session, rt, null, almAccount);
                    }
                }
            }

            // removeBoardLink fills removedArtIds and removedBoardIds; the background program
            // increment update uses those lists to unlink the item from those boards.
            if (PropertyValidator.isValid(existingTagsMap) && !existingTagsMap.isEmpty()) {
                Set<String> ids = existingTagsMap.keySet();
                for (String id : ids) {
                    item.removeBoardLink(existingTagsMap.get(id).getSessionBoardId(), id, removedArtIds, removedBoardIds);
                }
            }
        }

        // The item and any old or new parent go into one bulk save, so both sides of a parent
        // change are written together.
        ArrayList<BacklogItem> itemsToSave = new ArrayList<>();
        itemsToSave.add(item);
        if (newParentItem != null) {
            itemsToSave.add(newParentItem);
        }
        if (oldParentItem != null) {
            itemsToSave.add(oldParentItem);
        }

        // The database write happens before the push and the ALM sync, so both of those work with
        // stored data.
        backlogItemRepository.save(itemsToSave);
        result.put("success", true);

        // The item is reloaded, so the response and the background thread see exactly what was
        // stored.
        item = backlogItemRepository.findById(item.getId());
        // Runs on its own thread and does not delay the response.
        saveKendisOnlyToPIboards(item, releaseTrainId, removedArtIds, removedBoardIds);

        result.put("item", item);
        if (PropertyValidator.isValid(newParentItem)) {
            result.put("parent", newParentItem);
            // newParentItem is set only when parentMap was valid, so parentMap is not null here.
            // The parent URL is added for the TFS parent link.
            parentMap.put("url", newParentItem.getUrl());
        }
        if (PropertyValidator.isValid(oldParentItem)) {
            result.put("oldParent", oldParentItem);
        }

        // The batch side of the link needs the saved item id, which is why it is done after the
        // save. The batch found by findById is used directly.
        if (itemMap.containsKey("batchId") && itemId == null) {
            String batchId = (String) itemMap.get("batchId");
            BaseItem batch = baseItemRepository.findById(batchId);
            if (batch.getBaseItemLinks() == null) {
                batch.setBaseItemLinks(new ArrayList<>());
            }
            // A separate BaseItemLink document is stored and then referenced from the batch.
            // removeItemReferenceFromOtherItems later finds batches through these documents.
            BaseItemLink link = new BaseItemLink(ObjectId.get().toString());
            link.setLinkType("backLogItem");
            link.setReleaseTrainId(releaseTrainId);
            link.setBaseItemId(item.getId());
            baseItemLinkRepository.save(link);
            batch.getBaseItemLinks().add(link);
            baseItemRepository.save(batch);
            result.put("batch", batch);
        }

        // The board's linkedBacklogItems list gets the item id once; the indexOf check keeps the
        // id from being added twice.
        if (PropertyValidator.isValid(boardId)) {
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                board = boardRepository.save(board);
            }
        }

        // Without metaMap no push is sent. The data and metaMap values are JSON strings nested
        // inside the outer JSON message.
        if (PropertyValidator.isValid(metaMap)) {
            Gson gsonExclusive = new GsonBuilder()
                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                    .create();

            JSONObject pushJson = new JSONObject();
            HashMap<String, Object> pushData = new HashMap<>();
            pushData.put("item", item);
            if (PropertyValidator.isValid(newParentItem)) {
                pushData.put("parent", newParentItem);
            }
            if (PropertyValidator.isValid(oldParentItem)) {
                pushData.put("oldParent", oldParentItem);
            }

            // PushInclusionStrategy picks the serialized fields for both item and metaMap.
            String itemStr = gsonExclusive.toJson(pushData);
            pushJson.put("data", itemStr);

            String metaMapStr = gsonExclusive.toJson(metaMap);
            pushJson.put("metaMap", metaMapStr);

            PushSender.sendMsg(pushJson.toString());
        }


        // ALM sync runs last, after the local save, the push and the board update, so a slow or
        // failing ALM call leaves the stored item as already saved.
        if (almAccount != null) {
            AlmAccount finalAlmAccount = almAccount;
            BacklogItem finalItem = item;

            HashMap<String, Object> _params = new HashMap<>();
            _params.put("almAccount", finalAlmAccount);
            _params.put("syncId", syncId);
            _params.put("releaseTrainId", releaseTrainId);
            if (requestId != null) {
                _params.put("requestId", requestId);
            }

            // For an item converted to the ALM, parent relations are added, and sendToAlm is set
            // when the item has no ALM id yet.
            if (convertingKendisToAlm) {
                _params.put("addParentRelation", true);
                if (item.getAlmItemId() == null) {
                    _params.put("sendToAlm", true);
                }
            }

            // The parent is passed on only when the new parent already exists in the ALM, because
            // only then can the ALM reference it.
            if (!PropertyValidator.isValid(newParentItem) || !PropertyValidator.isValid(newParentItem.getAlmItemId())) {
                parentMap = null;
            }
            Map<String, Object> finalParentMap = parentMap;
            if (almAccount.getType().equals("tfs")) {
                // TFS reads metaMap from the item map, not from a separate argument.
                itemMap.put("metaMap", metaMap);

                // An existing item that already has an ALM id is updated without parent data.
                // Every other case is a create that carries the parent map. Both run on a new
                // thread, so errors do not reach this response.
                if (PropertyValidator.isValid(itemId) && PropertyValidator.isValid(finalItem.getAlmItemId())) {

                    _params.put("update", Boolean.TRUE);
                    new Thread(new Runnable() {
                        public void run() {
                            tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
                        }
                    }).start();
                } else {

                    _params.put("update", Boolean.FALSE);
                    new Thread(new Runnable() {
                        public void run() {
                            tfsService.saveBacklogItemInTFS(finalItem, itemMap, finalParentMap, _params);
                        }
                    }).start();
                }
            } else {
                // The Jira path runs on the request thread and needs metaMap, which carries the
                // jiraJson used by saveInJira.
                metaMap.put("convertingKendisToAlm", convertingKendisToAlm);
                saveInJira(releaseTrainId, finalItem, metaMap, almAccount, UserContextUtil.getUserContext().getLoggedInUser());
            }
        }

        return result;
    }

    /**
     * On a new thread, the item is first saved to the program increment boards of the collection.
     * The boards removed in saveItem are unlinked afterwards, using the item's own tenant rather
     * than the user context.
     */
    private void saveKendisOnlyToPIboards(BacklogItem item, String releaseTrainId, List<String> removedArtIds, List<String> removedBoardIds) {
        new Thread(new Runnable() {
            public void run() {
                releaseTrainService.saveBacklogItemToPi(releaseTrainId, item, null);
                // The unlink runs only when saveItem recorded at least one removed board.
                if (PropertyValidator.isValid(removedBoardIds)) {
                    List<String> ids = new ArrayList<>();
                    ids.add(item.getId());
                    releaseTrainService.unlinkBacklogItemFromPi(item.getTenant(), true, ids, removedArtIds, removedBoardIds);
                }
            }
        }).start();
    }

    /**
     * Creates or updates a milestone or phase. A single field can be updated (field param), or
     * title, description, status, fields and one board link together. Section relations, when
     * given, replace the stored list after every id has been validated, and the item is saved once
     * at the end.
     */
    @Override
    public Map<String, Object> saveMilestone(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        // A missing release train fails the call before anything is loaded.
        Map<String, Object> releaseTrain = (Map<String, Object>) params.get("releaseTrain");
        if (releaseTrain == null) {
            result.put("success", false);
            return result;
        }
        String backlogLevelStr = (String) params.get("backlogLevel");
        String releaseTrainId = (String) releaseTrain.get("id");
        User user = null;
        if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
            user = UserContextUtil.getUserContext().getLoggedInUser();
        }
        String boardId = null;
        if (params.containsKey("boardId")) {
            boardId = (String) params.get("boardId");
        }
        // Each flag is accepted only when the parameter is really a Boolean; any other value keeps
        // false.
        Boolean isProgramBoardMilestone = false;
        if (params.get("isProgramBoardMilestone") instanceof Boolean) {
            isProgramBoardMilestone = (Boolean) params.get("isProgramBoardMilestone");
        }
        Boolean isRoadmapMilestone = false;
        if (params.get("isRoadmapMilestone") instanceof Boolean) {
            isRoadmapMilestone = (Boolean) params.get("isRoadmapMilestone");
        }
        Boolean isObjCustomViewMilestone = false;
        if (params.get("isObjCustomViewMilestone") instanceof Boolean) {
            isObjCustomViewMilestone = (Boolean) params.get("isObjCustomViewMilestone");
        }
        Boolean isOkrMilestone = false;
        if (params.get("isOkrMilestone") instanceof Boolean) {
            isOkrMilestone = (Boolean) params.get("isOkrMilestone");
        }
        Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
        String itemId = (String) itemMap.get("id");
        BacklogItem item;
        if (PropertyValidator.isValid(itemId)) {
            item = backlogItemRepository.findById(itemId);
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
        } else {
            item = new BacklogItem(ObjectId.get().toString(), user);
            item.setFields(new HashMap<>());
            // A new milestone is linked either to an objective custom view or to the collection,
            // at the parsed backlog level.
            if (isObjCustomViewMilestone) {
                item.linkToObjCustomView(releaseTrainId, Integer.parseInt(backlogLevelStr));
            } else {
                item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
            }
        }

        // Single-field mode. Board linking from the full-update branch is skipped here.
        String field = (String) params.get("field");
        if (PropertyValidator.isValid(field)) {
            String oldTitle = item.getTitle();
            Object value = itemMap.get(field);
            this.updateField(item, field, value);
            if (params.containsKey("metaMap")) {
                // Here metaMap arrives as a JSON string, unlike saveItem where it is a map.
                String metaMapJson = (String) params.get("metaMap");
                Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                        .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                        .create();
                TypeToken<HashMap<String, Object>> typeToken = new TypeToken<HashMap<String, Object>>() {
                };
                HashMap<String, Object> pushMeta = gson.fromJson(metaMapJson, typeToken.getType());
                HashMap<String, Object> pushJson = new HashMap<>();
                // metaMap goes into the push only when it has entries; data and action always go.
                if (!pushMeta.isEmpty()) {
                    pushJson.put("metaMap", gson.toJson(pushMeta));
                }
                HashMap<String, String> itemData = new HashMap<>();
                itemData.put("id", item.getId());
                itemData.put("key", item.getKendisKey());
                // The push carries the title as it was before the update, captured before
                // updateField ran.
                itemData.put("title", oldTitle);
                pushJson.put("data", itemData);
                pushJson.put("push", "Self");
                pushJson.put("action", "milestone-field-update");
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    PushSender.sendMsg(mapper.writeValueAsString(pushJson));
                } catch (JsonProcessingException e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
            }

        } else {
            if (itemMap.containsKey("title")) {
                String title = (String) itemMap.get("title");
                title = title.trim();
                if (title.length() > 0) {
                    item.setTitle(title);
                }
            }

            if (itemMap.containsKey("description")) {
                String description = (String) itemMap.get("description");
                item.setDescription(description);
            }

            if (itemMap.containsKey("status")) {
                Map<String, Object> statusMap = (Map<String, Object>) itemMap.get("status");
                item.setStatus(new Status((String) statusMap.get("id")));
            }

            if (itemMap.containsKey("fields")) {
                Map<String, Object> fieldsMap = (Map<String, Object>) itemMap.get("fields");
                this.updateFields(item, fieldsMap);
            }


            // In full-update mode a board id links the milestone to a program board, roadmap, OKR
            // roadmap or timeline, depending on the flags.
            if (PropertyValidator.isValid(boardId)) {
                this.linkMilestoneWithBoard(item, boardId, releaseTrainId, isProgramBoardMilestone,
                        isRoadmapMilestone, isOkrMilestone, isObjCustomViewMilestone);
            }
        }

        // Section relations replace the whole stored list; an empty or null list leaves the stored
        // one unchanged.
        if (params.containsKey("sectionRelations")) {
            List<Map<String, Object>> sectionRelations = (List<Map<String, Object>>) params.get("sectionRelations");
            if (sectionRelations != null && !sectionRelations.isEmpty()) {
                LOGGER.info("Processing section relations for milestone: {}", item.getId());

                // Validate all section IDs before processing
                List<String> sectionIdsToValidate = sectionRelations.stream()
                        .map(relation -> (String) relation.get("baseItemId"))
                        .filter(PropertyValidator::isValid)
                        .collect(Collectors.toList());

                // Any unknown section id throws KendisException before the list is touched, so
                // nothing of the request is saved.
                if (!sectionIdsToValidate.isEmpty()) {
                    validateMilestoneSectionIds(sectionIdsToValidate);
                }

                item.setSectionRelations(new ArrayList<>());

                for (Map<String, Object> relation : sectionRelations) {
                    BaseItemLink sectionLink = new BaseItemLink();
                    sectionLink.setLinkType((String) relation.get("linkType"));
                    sectionLink.setBaseItemId((String) relation.get("baseItemId"));
                    sectionLink.setReleaseTrainId((String) relation.get("releaseTrainId"));
                    sectionLink.setIsSystemLink((Boolean) relation.get("isSystemLink"));
                    // weightage must be a number, so an integer 2 becomes 2.0; a missing weightage
                    // throws before the save.
                    sectionLink.setWeightage(((Number) relation.get("weightage")).doubleValue());
                    sectionLink.setArchive((Boolean) relation.get("archive"));
                    sectionLink.setTenant((String) relation.get("tenant"));
                    sectionLink.setRowStatus((Integer) relation.get("rowStatus"));

                    item.getSectionRelations().add(sectionLink);
                    LOGGER.info("Added section relation: {} -> {}", sectionLink.getBaseItemId(), item.getId());
                }
            }
        }

        // The saved instance returned by the repository is the one put into the result.
        item = backlogItemRepository.save(item);
        result.put("success", true);
        result.put("item", item);

        return result;
    }

    /**
     * Applies a single named field to a milestone. Unknown field names are ignored without
     * changes.
     */
    private void updateField(BacklogItem item, String field, Object value) {
        if ("title".equals(field)) {
            if (value instanceof String) {
                String title = (String) value;
                title = title.trim();
                if (title.length() > 0) {
                    item.setTitle(title);
                }
            }
        } else if ("description".equals(field)) {
            item.setDescription((String) value);
        } else if ("status".equals(field)) {
            Map<String, Object> statusMap = (Map<String, Object>) value;
            item.setStatus(new Status((String) statusMap.get("id")));
        }
        else if ("itemType".equals(field) || "responsibles".equals(field) || "Color".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            if ("itemType".equals(field)) {
                // The old item type is read before the new one is written below, so updateItemKey
                // can compare them and decide whether to change the key.
                this.updateItemKey(item, Collections.singletonMap(field, value), (String) item.getFields().get("itemType"));
                // A Milestone is a single point in time, so its EndDate is removed.
                if ("Milestone".equals(value)) {
                    item.getFields().remove("EndDate");
                } else if ("Phase".equals(value)) {
                    // A Phase takes its EndDate from StartDate, giving a phase that starts and
                    // ends at the same moment until an end date is set.
                    item.getFields().put("EndDate", item.getFields().get("StartDate"));
                }
            }
            item.getFields().put(field, value);
        } else if ("StartDate".equals(field) || "EndDate".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            // parseDate only checks the format. The value stored is the ISO string from
            // ZonedDateTime, so a value that fails the pattern leaves the field unchanged.
            Date dateValue = PropertyValidator.parseDate((String) value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            if (dateValue != null) {
                item.getFields().put(field, ZonedDateTime.parse((String) value).format(DateTimeFormatter.ISO_DATE_TIME));
            }
        }
    }

    /**
     * Merges a milestone's fields from the request. The item type is handled first, while the old
     * type is still stored, so the key can be switched before the loop below overwrites itemType.
     */
    private void updateFields(BacklogItem item, Map<String, Object> fieldsMap) {
        // Switching to Milestone removes EndDate from both the request and the item, so the loop
        // cannot write it back.
        if (fieldsMap.containsKey("itemType")) {
            String itemType = (String) item.getFields().getOrDefault("itemType", null);
            if ("Milestone".equals(fieldsMap.get("itemType"))) {
                fieldsMap.remove("EndDate");
                item.getFields().remove("EndDate");
            }
            updateItemKey(item, fieldsMap, itemType);
        }

        for (Map.Entry<String, Object> entry : fieldsMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Unlike saveItem, an empty string here is ignored instead of clearing the field.
            if (value instanceof String) {
                String strValue = (String) value;
                if (!strValue.isEmpty()) {
                    if ("StartDate".equals(key) || "EndDate".equals(key)) {
                        item.getFields().put(key, ZonedDateTime.parse(strValue).format(DateTimeFormatter.ISO_DATE_TIME));
                    } else {
                        // A lastKey sent by the client is never stored; only updateItemKey
                        // maintains it.
                        if (!key.equalsIgnoreCase("lastKey")) {
                            item.getFields().put(key, value);
                        }
                    }
                }
            } else {
                // Non-string values, including null and nested maps, are stored as received.
                item.getFields().put(key, value);
            }
        }
    }

    /**
     * Keeps the key matched to the item type. Example: a Milestone switched to Phase with no
     * lastKey keeps its current key as lastKey and gets a new key with prefix "P". Switching back
     * finds lastKey and swaps, so the original key returns and lastKey holds the "P" key. Types
     * equal ignoring case leave the key alone. An item with no previous type gets a new key with
     * the new type's first letter.
     */
    private void updateItemKey(BacklogItem item, Map<String, Object> fieldsMap, String itemType) {
        if (PropertyValidator.isValid(itemType)) {
            String lastKey = (String) item.getFields().getOrDefault("lastKey", null);
            // With a stored lastKey, a type change swaps the two keys instead of generating a
            // third.
            if (PropertyValidator.isValid(lastKey) && !itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                String currentKey = item.getKendisKey();
                item.setKendisKey(lastKey);
                item.getFields().put("lastKey", currentKey);
            } else if (!itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                if (!item.getFields().containsKey("lastKey")) {
                    item.getFields().put("lastKey", item.getKendisKey());
                }
                // lastKey is set only when it is absent, so an existing (even invalid) lastKey
                // entry is not overwritten.
                item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
            }
        } else {
            item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
        }
    }

    /**
     * boardId means a session id for program board milestones and a Board id in every other case.
     * The flags are checked in order: program board, roadmap, OKR roadmap, timeline.
     */
    private void linkMilestoneWithBoard(BacklogItem item, String boardId, String releaseTrainId, Boolean isProgramBoardMilestone, Boolean isRoadmapMilestone, Boolean isOkrMilestone, Boolean isObjCustomViewMilestone) {
        // A program board link is added only when the milestone is not already on that session.
        if (isProgramBoardMilestone) {
            Session session = sessionRepository.findById(boardId);
            if (PropertyValidator.isValid(session)) {
                boolean sessionLinked = item.getBoardRelations().stream().anyMatch(relation -> relation.getSessionId().equals(session.getId()));
                if (!sessionLinked) {
                    item.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
                }
            }
        } else if (isRoadmapMilestone) {
            // Roadmap and timeline links are kept on both sides: a relation on the milestone and
            // its id in the board's linkedBacklogItems.
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.ROADMAP_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                // indexOf guards against adding the same milestone id to the board twice.
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                board = boardRepository.save(board);
            }
        } else if (isOkrMilestone) {
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                // An OKR milestone that comes from an objective custom view gets the custom view
                // link type instead of the OKR roadmap type.
                if (isObjCustomViewMilestone) {
                    item.linkToTimeline(releaseTrainId, boardId, EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
                } else {
                    item.linkToTimeline(releaseTrainId, boardId, EnumKendis.OKR_ROADMAP_RELATION.getCode());
                }
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                board = boardRepository.save(board);
            }
        } else {
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.TIMELINE_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                board = boardRepository.save(board);
            }
        }
    }

    /**
     * Links the listed items to a milestone. Validation failures come back as an error map without
     * a success key. Other exceptions are turned into success false with the message by
     * handleException.
     */
    @Override
    public Map<String, Object> linkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, true);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Mirror of linkItemsWithBacklogItem; it reads itemsToUnlink instead of itemsToLink.
     */
    @Override
    public Map<String, Object> unlinkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, false);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Shared by linking and unlinking. The params are converted with Jackson and validated, both
     * sides are changed by processItems, and both sides are saved only if at least one item
     * changed. IllegalArgumentException becomes an error entry; any other exception is rethrown to
     * the public method.
     */
    private Map<String, Object> processLinking(HashMap<String, Object> params, boolean isLinking) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            // getParam returns null for missing or mis-shaped values, so the checks below cover
            // both cases.
            String backlogItemId = getParam(params, "backlogItemId", new TypeReference<String>() {
            });
            List<String> itemIds = getParam(params, isLinking ? "itemsToLink" : "itemsToUnlink", new TypeReference<List<String>>() {
            });
            String itemType = getParam(params, "itemType", new TypeReference<String>() {
            });
            String artId = getParam(params, "releaseTrainId", new TypeReference<String>() {
                                    });
            // Thrown inside the try, so it ends up as the result's error message rather than
            // propagating.
            if (!PropertyValidator.isValid(backlogItemId) || !PropertyValidator.isValid(itemIds)) {
                throw new IllegalArgumentException(isLinking ? "Failed to link items due to invalid parameters" : "Failed to unlink items due to invalid parameters");
            }
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                throw new IllegalArgumentException("Invalid Backlog Item");
            }

            // The itemType parameter must be the milestone code, since only milestones keep these
            // backlog-item links.
            if (!PropertyValidator.isValid(itemType) || !(EnumKendis.MILESTONE.getCode()).equals(itemType)) {
                throw new IllegalArgumentException("Invalid Item Type");
            }

            List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
            // The items are changed in memory; nothing is saved when none of them changed.
            boolean isSuccess = processItems(backlogItem, backlogItems, artId, isLinking);
            if (isSuccess) {
                backlogItems = backlogItemRepository.save(backlogItems);
                backlogItem = backlogItemRepository.save(backlogItem);
            }
            result.put("updatedItem", backlogItem);
            result.put("backlogItems", backlogItems);
            result.put("success", isSuccess);
            if (!isSuccess) {
                result.put("error", "Failed to process items");
            }
        } catch (IllegalArgumentException e) {
            result.put("error", e.getMessage());
        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * Returns true when at least one item changed; for example, if one of three items changes, all
     * three are still saved. Each item's ALM type is looked up so that the milestone's link can
     * record it, and so that unlinking can match by ALM identity.
     */
    private boolean processItems(BacklogItem backlogItem, List<BacklogItem> backlogItems, String artId, boolean isLinking) throws Exception {
        boolean isSuccess = false;
        for (BacklogItem currentBacklogItem : backlogItems) {
            boolean processSuccess = false;
            String almType;
            // Items without an ALM account, or whose account is missing, use the empty string as
            // their ALM type.
            if (PropertyValidator.isValid(currentBacklogItem.getAlmAccountId())) {
                Query query = new Query();
                query.addCriteria(Criteria.where("id").is(currentBacklogItem.getAlmAccountId()));
                // The query reads only the type field, since nothing else of the account is
                // needed.
                query.fields().include("type");
                AlmAccount almAccount = this.mongoTemplate.findOne(query, AlmAccount.class);
                if (PropertyValidator.isValid(almAccount)) {
                    almType = almAccount.getType();
                } else {
                    almType = "";
                }
            } else {
                almType = "";
            }
            if (isLinking) {
                BaseItemLink milestoneLink = currentBacklogItem.linkToMilestone(artId, backlogItem.getId());
                BaseItemLink backlogLink = backlogItem.linkToBacklogItem(artId, currentBacklogItem.getId(), currentBacklogItem.getAlmItemId(), almType);
                // Linking counts as a success only when both sides returned a link.
                if (null != milestoneLink && null != backlogLink) {
                    processSuccess = true;
                }
            } else {
                boolean isUnlinkedWithMilestone, isUnlinkedWithBacklogItem;
                // Unlinking removes the item-side milestone link first. The milestone side
                // follows, and either side alone counts as a success.
                isUnlinkedWithMilestone = currentBacklogItem.unlinkWithMilestone(artId, backlogItem.getId());
                // An item with an ALM id is matched on the milestone by ALM type and ALM item id.
                // That also removes links whose baseItemId differs but point at the same ALM
                // issue.
                if (PropertyValidator.isValid(currentBacklogItem.getAlmItemId())) {
                    List<BaseItemLink> itemsToRemove = backlogItem.getItemRelations().stream()
                            .filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getAlmType())
                            && PropertyValidator.isValid(baseItemLink.getAlmItemId())
                            && baseItemLink.getAlmType().equals(almType)
                            && baseItemLink.getAlmItemId().equals(currentBacklogItem.getAlmItemId()))
                            .collect(Collectors.toList());
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeAll(itemsToRemove);
                } else {
                    // Items without an ALM id are matched only by their own id.
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeIf(baseItemLink -> currentBacklogItem.getId().equals(baseItemLink.getBaseItemId()));
                }
                processSuccess = isUnlinkedWithMilestone || isUnlinkedWithBacklogItem;
            }
            // OR-accumulation: a later failure cannot reset an earlier success.
            isSuccess = isSuccess || processSuccess;
        }
        return isSuccess;
    }

    /**
     * The message of the caught exception becomes the error, and success is false.
     */
    private Map<String, Object> handleException(Exception e) {
        Map<String, Object> errorResult = new HashMap<>();
        errorResult.put("success", false);
        errorResult.put("error", e.getMessage());
        return errorResult;
    }

    /**
     * Converts one param with Jackson's convertValue. A missing key and a value of the wrong
     * shape, such as a map where a list is expected, both give null instead of an exception.
     */
    private <T> T getParam(HashMap<String, Object> params, String key, TypeReference<T> typeReference) {
        ObjectMapper objectMapper = new ObjectMapper();
        Object value = params.get(key);
        if (null != value) {
            try {
                return objectMapper.convertValue(value, typeReference);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the workspaces of every collection referenced by the item's itemRelations. A missing
     * id or item gives an empty map without a success key.
     */
    @Override
    public Map<String, Object> fetchAttachedReleaseTrains(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (params.containsKey("backlogItemId")) {
            String backlogItemId = (String) params.get("backlogItemId");
            BacklogItem backlogItem = backlogItemRepository.findOne(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                List<String> releaseTrains = new ArrayList<>();
                // Several links in the same collection add the same id more than once; the ids are
                // only used as query input.
                for (BaseItemLink baseItemLink : backlogItem.getItemRelations()) {
                    releaseTrains.add(baseItemLink.getReleaseTrainId());
                }
                List<WorkSpace> workSpaces = workSpaceRepository.findByIdIn(releaseTrains);
                result.put("attachedReleaseTrains", workSpaces);
            }
        }
        return result;
    }

    /**
     * Adds relations of one kind to several items. Each item is checked and handled on its own,
     * and the message and error keys are overwritten as items are processed, so they describe the
     * last item that set them. Updated and archived items are collected in separate lists.
     */
    @Override
    public Map<String, Object> createBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String relationType = (String) params.get("relationType");
        // Every id list defaults to empty, so a relation type whose list is missing just adds
        // nothing.
        List<String> backlogItemIds = (List<String>) params.getOrDefault("backlogItemIds", new ArrayList<>());
        String releaseTrainId = (String) params.get("releaseTrainId");
        List<String> batchIds = (List<String>) params.getOrDefault("batchIds", new ArrayList<>());
        List<String> timelineIds = (List<String>) params.getOrDefault("timelineIds", new ArrayList<>());
        List<String> programBoardIds = (List<String>) params.getOrDefault("programBoardIds", new ArrayList<>());
        List<String> roadmapIds = (List<String>) params.getOrDefault("roadmapIds", new ArrayList<>());

        // Without a relation type or item ids nothing is loaded, and only an error is returned.
        if (!PropertyValidator.isValid(relationType) || !PropertyValidator.isValid(backlogItemIds)) {
            result.put("error", "Invalid Relation Type or Item Id");
            return result;
        }

        List<BacklogItem> updatedBacklogItems = new ArrayList<>();
        List<BacklogItem> archivedMilestones = new ArrayList<>();

        for (String backlogItemId : backlogItemIds) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                // An unknown id is recorded as an error and skipped; the remaining ids are still
                // processed.
                result.put("error", "Invalid Item");
                continue;
            }

            // This check does not depend on the item, so a missing collection id gives the same
            // error for every item and nothing is updated.
            if (!PropertyValidator.isValid(releaseTrainId)) {
                result.put("error", "Collection is not Selected");
                continue;
            }

            handleRelationType(result, backlogItem, releaseTrainId, relationType, batchIds, timelineIds, programBoardIds, updatedBacklogItems, archivedMilestones, roadmapIds);
        }

        // Archived items are listed apart so the client can report them separately from the
        // updated ones.
        if (!archivedMilestones.isEmpty()) {
            result.put("archivedMilestones", archivedMilestones);
        }

        // "No backlog items were updated." is set only when every item was skipped. When some
        // items were updated, an error left by an earlier item can still appear next to
        // updatedItems.
        if (!updatedBacklogItems.isEmpty()) {
            result.put("updatedItems", updatedBacklogItems);
        } else {
            result.put("error", "No backlog items were updated.");
        }

        return result;
    }

    /**
     * Links one item according to relationType and saves it; an item whose link to this collection
     * is archived is listed as archived and not changed.
     */
    private void handleRelationType(Map<String, Object> result, BacklogItem backlogItem, String releaseTrainId,
            String relationType, List<String> batchIds, List<String> timelineIds, List<String> programBoardIds,
            List<BacklogItem> updatedBacklogItems, List<BacklogItem> archivedMilestones, List<String> roadmapIds) {
        // The level used for any new collection link is taken from the item's existing collection
        // links.
        Integer level = getBacklogItemLevel(backlogItem);

        // rowStatus 1 on this collection's link means archived. A missing link is replaced by a
        // fresh BaseItemLink, so the item is treated as not archived.
        boolean isArchived = backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, new BaseItemLink()).getRowStatus() == 1;

        if (isArchived) {
            archivedMilestones.add(backlogItem);
            return;
        }

        // An unknown relation type records an error and returns before the save, so that item is
        // not added to updatedBacklogItems.
        switch (relationType) {
            case "collections":
                handleCollectionsRelation(backlogItem, releaseTrainId, level, timelineIds);
                result.put("message", "Milestone is linked with timeline(s)");
                break;
            case "batches":
                handleBatchesRelation(backlogItem, releaseTrainId, batchIds);
                result.put("message", "Milestone is linked with batch");
                break;
            case "program-boards":
                handleProgramBoardsRelation(backlogItem, releaseTrainId, level, programBoardIds);
                result.put("message", "Milestone is linked with program board(s)");
                break;
            case "obj-custom-views":
                handleObjCustomViewsRelation(backlogItem, releaseTrainId, level, roadmapIds);
                result.put("message", "Milestone is linked with okr roadmap");
                break;
            default:
                result.put("error", "Invalid Relation Type");
                return;
        }

        backlogItem = backlogItemRepository.save(backlogItem);
        updatedBacklogItems.add(backlogItem);
    }

    /**
     * Links the item to an objective custom view and to the given roadmaps. The custom view link
     * is created only when it is missing and a level is known.
     */
    private void handleObjCustomViewsRelation(BacklogItem backlogItem, String customViewId, Integer level, List<String> roadmapIds) {
        // Without a level no custom view link is created, but the roadmap links below are still
        // added.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(customViewId, null) == null) {
            backlogItem.linkToObjCustomView(customViewId, level);
        }

        // Roadmaps that cannot be found are skipped; each one found gets the item id in
        // linkedBacklogItems and is saved right away.
        for (String roadmapId : roadmapIds) {
            Board roadmap = boardRepository.findOne(roadmapId);
            if (PropertyValidator.isValid(roadmap)) {
                roadmap.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(roadmap);
                // For the same view type, custom views and collections use different link codes:
                // here OKR_ROADMAP maps to OBJ_CUSTOM_VIEW_LINK, while handleCollectionsRelation
                // uses OKR_ROADMAP_RELATION.
                if (roadmap.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (roadmap.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
                } else {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    /**
     * Returns the first non-null backlog level in the iteration order of artRelationMap, or null
     * when no collection link has one.
     */
    private Integer getBacklogItemLevel(BacklogItem backlogItem) {
        return backlogItem.getArtRelationMap().values().stream()
                .map(BaseItemLink::getBacklogLevel)
                .filter(PropertyValidator::isValid)
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds the item to the collection if needed and links it to each timeline found. The link type
     * depends on the board's view type: ROADMAP boards use the roadmap value, OKR roadmaps the OKR
     * roadmap relation, and all other boards the timeline relation.
     */
    private void handleCollectionsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> timelineIds) {
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null) {
            backlogItem.linkToRTE(releaseTrainId, level);
        }

        for (String timelineId : timelineIds) {
            Board timeline = boardRepository.findOne(timelineId);
            if (PropertyValidator.isValid(timeline)) {
                timeline.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(timeline);
                // The board side is saved before the item-side link is added; the item is saved
                // later, in handleRelationType.
                if (timeline.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (timeline.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.OKR_ROADMAP_RELATION.getCode());
                } else {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    /**
     * Only the item side of each batch link is written; the batch documents themselves are not
     * changed here.
     */
    private void handleBatchesRelation(BacklogItem backlogItem, String releaseTrainId, List<String> batchIds) {
        for (String batchId : batchIds) {
            backlogItem.linkToBatch(releaseTrainId, batchId);
        }
    }

    /**
     * Adds the collection link when missing and links the item to each session's active board.
     * Each program board id is looked up as a Session, and the result is used directly.
     */
    private void handleProgramBoardsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> programBoardIds) {
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null) {
            backlogItem.linkToRTE(releaseTrainId, level);
        }

        for (String programBoardId : programBoardIds) {
            Session session = sessionRepository.findById(programBoardId);
            backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
        }
    }

    /**
     * Removes one relation, named by relationType and relationId, from a backlog item. Invalid ids
     * return an error. A missing type or relation id returns an empty map, and an unknown type
     * returns a map without a message.
     */
    @Override
    public Map<String, Object> removeBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String relationType = null;
        // linkedTimelineIds names timeline boards of the collection being removed, so those boards
        // can be unlinked in the same call.
        List<String> linkedTimelineIds = params.containsKey("linkedTimelineIds") ? KendisUtils.getListValue(params, "linkedTimelineIds", String.class) : new ArrayList<>();
        Boolean removeLinkedBacklogItems = params.containsKey("removeLinkedBacklogItems") ? KendisUtils.getValue(params, "removeLinkedBacklogItems", Boolean.class) : Boolean.valueOf(false);
        if (params.containsKey("relationType")) {
            relationType = (String) params.get("relationType");
        }
        String relationId = params.containsKey("relationId") ? (String) params.get("relationId") : null;
        String backlogItemId = params.containsKey("backlogItemId") ? KendisUtils.getValue(params, "backlogItemId", String.class) : null;

        if (!PropertyValidator.isValid(backlogItemId)) {
            result.put("error", "Invalid Item Id");
            return result;
        }
        BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);

        if (!PropertyValidator.isValid(backlogItem)) {
            result.put("error", "Invalid Item");
            return result;
        }

        // Nothing is changed when the relation to remove is not fully specified.
        if (!PropertyValidator.isValid(relationType) || !PropertyValidator.isValid(relationId)) {
            return result;
        }

        // A collection cannot be removed when it is the item's last collection link, so the item
        // always keeps at least one collection.
        if (relationType.equals("collections")) {
            // The count includes every entry of artRelationMap, so custom view links also count
            // toward the minimum of two.
            if (backlogItem.getArtRelationMap().size() > 1) {
                backlogItem.getArtRelationMap().remove(relationId);
                //remove timeline boards
                if (PropertyValidator.isValid(linkedTimelineIds)) {
                    backlogItem.getRelations().removeIf(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode())
                            && linkedTimelineIds.contains(baseItemLink.getBaseItemId()));
                    // Timeline ids are converted to ObjectId for the _id query; a string that is
                    // not a valid 24-character hex id makes the ObjectId constructor throw
                    // IllegalArgumentException.
                    List<ObjectId> timelineObjectIds = linkedTimelineIds.stream()
                            .map(ObjectId::new)
                            .collect(Collectors.toList());
                    Query query = new Query(Criteria.where("_id").in(timelineObjectIds));
                    List<Board> timelines = mongoTemplate.find(query, Board.class);
                    if (PropertyValidator.isValid(timelines)) {
                        for (Board timeline : timelines) {
                            timeline.getLinkedBacklogItems().remove(backlogItemId);
                            timeline = boardRepository.save(timeline);
                        }
                    }
                }
                // Optionally strips the milestone's backlog-item links in the removed collection
                // and the matching milestone links on those items.
                if (Boolean.TRUE.equals(removeLinkedBacklogItems)) {
                    backlogItem = this.removeLinkedBacklogItemsFromMilestone(backlogItem, relationId);
                }
                backlogItem = backlogItemRepository.save(backlogItem);
                result.put("updatedItem", backlogItem);
                result.put("message", "Milestone/Phase is unlinked from ART");
            } else {
                result.put("error", "You can not remove relation of Milestone/Phase from all ARTs");
                return result;
            }
        } else if (relationType.equals("timelines")) {
            // Both sides are updated: the board loses the item id and the item loses the timeline
            // relation. The item side runs even if the board no longer exists.
            Board board = boardRepository.findOne(relationId);
            if (PropertyValidator.isValid(board)) {
                board.getLinkedBacklogItems().removeIf(milestoneId -> milestoneId.equals(backlogItemId));
                board = boardRepository.save(board);
            }
            backlogItem.unlinkFromTimeline(relationId);
            backlogItem = backlogItemRepository.save(backlogItem);
            result.put("updatedItem", backlogItem);
            result.put("message", "Milestone/Phase is unlinked from timeline");
        } else if (relationType.equals("batches")) {
            // Only the item side of the batch link is removed.
            backlogItem.getBatchRelations().removeIf(baseItemLink -> baseItemLink.getBaseItemId().equals(relationId));
            backlogItem = backlogItemRepository.save(backlogItem);
            result.put("updatedItem", backlogItem);
            result.put("message", "Milestone/Phase is unlinked from batch");
        } else if (relationType.equals("program-boards")) {
            // Program board links are matched by session id, not by session board id.
            backlogItem.getBoardRelations().removeIf(baseItemLink -> baseItemLink.getSessionId().equals(relationId));
            backlogItem = backlogItemRepository.save(backlogItem);
            result.put("updatedItem", backlogItem);
            result.put("message", "Milestone/Phase is unlinked from program board");
        } else if (relationType.equals("custom-views")) {
            // Same last-link guard as for collections, applied to custom view links.
            if (backlogItem.getArtRelationMap().size() > 1) {
                backlogItem.getArtRelationMap().remove(relationId);
                backlogItem = backlogItemRepository.save(backlogItem);
                result.put("updatedItem", backlogItem);
                result.put("message", "Milestone/Phase is unlinked from Custom View");
            } else {
                result.put("error", "You can not remove relation of Milestone/Phase from all Custom Views");
                return result;
            }
        }
        return result;
    }

    /**
     * Removes the milestone's links to backlog items in the given collection and the reverse
     * milestone links on those items. The items are saved here, and the milestone is returned
     * unsaved for the caller to save.
     */
    public BacklogItem removeLinkedBacklogItemsFromMilestone(BacklogItem milestone, String releaseTrainId) {
        // ALM item ids let removeIf also drop links that point at the same ALM issue in other
        // collections.
        List<String> almItemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getAlmItemId)
                .filter(PropertyValidator::isValid)
                .collect(Collectors.toList());
        List<String> itemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getBaseItemId)
                .collect(Collectors.toList());
        // The ALM id list holds no nulls, so a link without an ALM id can only match through the
        // second condition, which also requires this collection.
        milestone.getItemRelations().removeIf(baseItemLink -> almItemIds.contains(baseItemLink.getAlmItemId())
                || (releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && itemIds.contains(baseItemLink.getBaseItemId())));

        // Each linked item loses only its milestone link for this milestone in this collection,
        // and is saved on its own.
        List<BacklogItem> items = backlogItemRepository.findByIdIn(itemIds);
        if (PropertyValidator.isValid(items)) {
            for (BacklogItem item : items) {
                item.getMilestoneRelations().removeIf(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId())
                        && baseItemLink.getLinkType().equals(EnumBaseItemTypes.MILESTONES.getName()) && milestone.getId().equals(baseItemLink.getBaseItemId()));
                item = backlogItemRepository.save(item);
            }
        }
        // The caller saves the milestone, so its link changes can be written together with its
        // other changes.
        return milestone;
    }

    /**
     * Collects the item's linked batches, program boards, timelines, collections and custom views;
     * each part is fetched only when its flag is true. Timelines are fetched before collections
     * because fetchWorkSpacesWithTimelines groups them per workspace. When fetchLinkedTimelines is
     * false, each collection's linkedTimelines list comes back empty.
     */
    @Override
    public Map<String, Object> fetchBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Boolean fetchLinkedBatches = false;
        Boolean fetchLinkedReleaseTrains = false;
        Boolean fetchLinkedProgramBoards = false;
        Boolean fetchLinkedTimelines = false;
        Boolean fetchLinkedCustomViews = false;
        String backlogItemId = null;
        if (params.containsKey("backlogItemId")) {
            backlogItemId = (String) params.get("backlogItemId");
        }
        if (params.containsKey("fetchLinkedBatches")) {
            fetchLinkedBatches = (Boolean) params.get("fetchLinkedBatches");
        }
        if (params.containsKey("fetchLinkedReleaseTrains")) {
            fetchLinkedReleaseTrains = (Boolean) params.get("fetchLinkedReleaseTrains");
        }
        if (params.containsKey("fetchLinkedProgramBoards")) {
            fetchLinkedProgramBoards = (Boolean) params.get("fetchLinkedProgramBoards");
        }
        if (params.containsKey("fetchLinkedTimelines")) {
            fetchLinkedTimelines = (Boolean) params.get("fetchLinkedTimelines");
        }
        if (params.containsKey("fetchLinkedCustomViews")) {
            fetchLinkedCustomViews = (Boolean) params.get("fetchLinkedCustomViews");
        }
        if (!PropertyValidator.isValid(backlogItemId)) {
            result.put("error", "Invalid Item Id");
            return result;
        }

        BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
        if (!PropertyValidator.isValid(backlogItem)) {
            result.put("error", "Invalid Item");
            return result;
        }
        List<Map<String, Object>> timelineResults = new ArrayList<>();

        // Batch ids are passed to findBatchesByIdIn, which decides which base items count as
        // batches.
        if (fetchLinkedBatches) {
            List<String> ids = backlogItem.getBatchRelations().stream()
                    .map(baseItemLink -> baseItemLink.getBaseItemId())
                    .collect(Collectors.toList());
            if (PropertyValidator.isValid(ids)) {
                List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(ids);
                result.put("linkedBatches", batches);
            }
        }

        // Session ids are converted to ObjectId; an id that is not valid hex makes the ObjectId
        // constructor throw.
        if (fetchLinkedProgramBoards) {
            List<ObjectId> sessionIds = backlogItem.getBoardRelations().stream()
                    .map(baseItemLink -> new ObjectId(baseItemLink.getSessionId()))
                    .collect(Collectors.toList());
            if (PropertyValidator.isValid(sessionIds)) {
                List<Session> sessions = this.fetchProgramBoardsBySessionIdsIn(sessionIds);
                result.put("linkedProgramBoards", sessions);
            }
        }

        // Only relations of the timeline link type are used; roadmap and OKR links on the same
        // item are not included.
        if (fetchLinkedTimelines) {
            List<ObjectId> ids = backlogItem.getRelations().stream()
                    .filter(baseItemLink -> EnumKendis.TIMELINE_RELATION.getCode().equals(baseItemLink.getLinkType()))
                    .map(baseItemLink -> new ObjectId(baseItemLink.getBaseItemId()))
                    .collect(Collectors.toList());

            if (PropertyValidator.isValid(ids)) {
                timelineResults = this.fetchTimelineBoards(ids);
                result.put("linkedTimelines", timelineResults);
            }
        }

        // Only main collection links count as release trains, so custom view entries in the same
        // map are excluded.
        if (fetchLinkedReleaseTrains) {
            List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                    .filter(e -> EnumKendis.ART_MAIN_LINK.getCode().equals(e.getValue().getLinkType()))
                    .map(Entry::getKey)
                    .collect(Collectors.toList());
            if (PropertyValidator.isValid(ids)) {
                Map<String, Object> workSpaceWithTimelines = this.fetchWorkSpacesWithTimelines(ids, timelineResults, backlogItem);
                result.putAll(workSpaceWithTimelines);
            }
        }

        // Custom views are the entries of artRelationMap that carry the objective custom view link
        // code.
        if (fetchLinkedCustomViews) {
            List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                    .filter(e -> EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode().equals(e.getValue().getLinkType()))
                    .map(Entry::getKey)
                    .collect(Collectors.toList());

            if (PropertyValidator.isValid(ids)) {
                List<ObjectiveCustomView> linkedCustomViews = objectiveCustomViewRepository.findAllByIdIn(ids);
                result.put("linkedCustomViews", linkedCustomViews);
            }
        }


        result.put("success", true);
        return result;
    }

    /**
     * MOVE_FIELD is the only supported operation; any other value throws KendisException.
     */
    @Override
    public BacklogItem updateItemField(RTItemsOperationsDTO rtItemsOperationsDTO) {
        if (EnumRTItemsOperations.MOVE_FIELD.equals(rtItemsOperationsDTO.getOperation())) {
            return addItemField(rtItemsOperationsDTO);
        }
        throw new KendisException("Invalid Operation");
    }

    /**
     * Removes every reference to a section from the backlog items that hold one, in a single
     * update.
     */
    @Override
    public void removeSectionRelation(String sectionId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("sectionRelations.baseItemId").is(sectionId));

        Update update = new Update();
        // $pull removes every sectionRelations element whose baseItemId equals the id, even if the
        // same section appears more than once in one item.
        update.pull("sectionRelations", new BasicDBObject("baseItemId", sectionId));

        // updateMulti applies the pull to every matching document, not just the first one.
        mongoTemplate.updateMulti(query, update, BacklogItem.class);
    }

    /**
     * Moves, adds or removes a roadmap section link on an item. With only a destination the link
     * is added, with only a source it is removed, and with both the first link to the source is
     * retargeted. The ids must exist, the destination must not already be attached, and any
     * failure throws KendisException before the save.
     */
    private BacklogItem addItemField(RTItemsOperationsDTO rtItemsOperationsDTO) {
        // collectionId must be present, but it is not used after this check.
        if (PropertyValidator.isValid(rtItemsOperationsDTO.getCollectionId()) &&
                PropertyValidator.isValid(rtItemsOperationsDTO.getItemId()) &&
                PropertyValidator.isValid(rtItemsOperationsDTO.getFieldName())) {
            BacklogItem backlogItem = backlogItemRepository.findById(rtItemsOperationsDTO.getItemId());
            if (!PropertyValidator.isValid(backlogItem)) {
                LOGGER.debug("Invalid Backlog Item");
                throw new KendisException("Invalid Backlog Item");
            }
            // sectionRelations is the only field name this operation accepts.
            if ("sectionRelations".equals(rtItemsOperationsDTO.getFieldName())) {
                List<BaseItemLink> sectionRelations = backlogItem.getSectionRelations();
                if (sectionRelations == null) {
                    sectionRelations = new ArrayList<>();
                }

                // Maps the sections currently on the item, but only those that still exist in
                // roadmapSection; the map is used for the "already attached" check.
                Map<String, RoadmapSection> currentSectionMap = roadmapSectionRepository.findAllByIdIn(sectionRelations.stream()
                                .map(BaseItemLink::getBaseItemId)
                                .collect(Collectors.toList())).stream()
                        .collect(Collectors.toMap(BaseEntity::getId, roadmapSection -> roadmapSection));

                // Validate section IDs before processing
                validateSectionIds(rtItemsOperationsDTO.getSourceFieldId(), rtItemsOperationsDTO.getDestinationFieldId());

                // A destination that is already attached is rejected, so one section cannot be
                // linked twice this way.
                if (PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())
                        && currentSectionMap.containsKey(rtItemsOperationsDTO.getDestinationFieldId())) {
                    LOGGER.debug("Section is already attached");
                    throw new KendisException("Section is already attached");
                }
                // validateSectionIds returns without a check when both ids are missing, so this is
                // where that case fails.
                if (!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())
                        && !PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                    throw new KendisException("Invalid Params");
                }
                // Add mode. The new link gets the item-to-roadmap-section type and no collection
                // id.
                if (!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())) {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId());
                    baseItemLink.setLinkType(EnumBaseItemLinkTypes.ITEM_TO_ROADMAP_SECTION.getLinkType());
                    sectionRelations.add(baseItemLink);
                } else if (!PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                    // Remove mode drops every link to the source, not only the first.
                    sectionRelations.removeIf(section -> section.getBaseItemId().equals(rtItemsOperationsDTO.getSourceFieldId()));
                } else {
                    // Move mode changes the first matching link in place, so its other properties
                    // carry over. If no link matches, the item is still saved unchanged.
                    sectionRelations.stream()
                            .filter(section -> section.getBaseItemId().equals(rtItemsOperationsDTO.getSourceFieldId()))
                            .findFirst()
                            .ifPresent(baseItemLink -> baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId()));
                }
                backlogItem.setSectionRelations(sectionRelations);
                LOGGER.debug("Going to save backlog item id{}", backlogItem.getId());
                return backlogItemRepository.save(backlogItem);
            } else {
                throw new KendisException("Invalid Field Name");
            }
        } else {
            throw new KendisException("Invalid Parameters");
        }
    }

    /**
     * Checks that each given section id exists; the first missing one throws. With neither id
     * given there is nothing to check.
     */
    private void validateSectionIds(String sourceFieldId, String destinationFieldId) {
        List<String> sectionIdsToValidate = new ArrayList<>();

        if (PropertyValidator.isValid(sourceFieldId)) {
            sectionIdsToValidate.add(sourceFieldId);
        }
        if (PropertyValidator.isValid(destinationFieldId)) {
            sectionIdsToValidate.add(destinationFieldId);
        }

        if (sectionIdsToValidate.isEmpty()) {
            return;
        }

        // One query loads all the ids; comparing the found ids with the requested ones shows which
        // are missing.
        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIdsToValidate);
        Set<String> existingSectionIds = existingSections.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());

        // The loop stops at the first missing id, so the message names only that one.
        for (String sectionId : sectionIdsToValidate) {
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated section IDs: {}", sectionIdsToValidate);
    }

    /**
     * Same check as validateSectionIds for a list of ids; a repeated id is checked once per
     * occurrence, against the same result set.
     */
    private void validateMilestoneSectionIds(List<String> sectionIds) {
        if (sectionIds == null || sectionIds.isEmpty()) {
            return;
        }

        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIds);
        Set<String> existingSectionIds = existingSections.stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());

        for (String sectionId : sectionIds) {
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection for milestone operation", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated milestone section IDs: {}", sectionIds);
    }

    /**
     * Uses an aggregation over the Board collection. It keeps only active boards (rowStatus 0)
     * among the ids, joins each board's workspace through the workSpace reference, and drops
     * boards whose workspace is missing or inactive. Each result is then reduced to id, name, key
     * and a small workspace summary.
     */
    private List<Map<String, Object>> fetchTimelineBoards(List<ObjectId> ids) {
        List<DBObject> pipelines = new ArrayList<>();

        // Board ids and rowStatus are filtered together in the first stage, so the join runs only
        // for matching boards.
        BasicDBObject basicMatch = new BasicDBObject();
        basicMatch.append("_id", new BasicDBObject("$in", ids));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);

        // The join key is workSpace.$id, the id inside the stored reference, because the board
        // holds its workspace as a reference and not as a plain id.
        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id")
                .append("foreignField", "_id")
                .append("as", "workspace"));
        pipelines.add(lookupWorkspace);

        // $unwind without preserving empty arrays drops boards whose workspace was not found.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);

        // Boards whose workspace is archived or deleted (rowStatus other than 0) are excluded as
        // well.
        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);

        // Only key, name and workSpace are projected; _id is kept by default, so board.getId()
        // still works.
        DBObject projectFields = new BasicDBObject("$project", new BasicDBObject("key", 1)
                .append("name", 1)
                .append("workSpace", 1));
        pipelines.add(projectFields);

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Board.class));
        // allowDiskUse is off, so this aggregation must fit in memory limits on the server.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Map<String, Object>> timelineResults = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            // The raw document is read through Spring's converter, so the workSpace reference
            // comes back as a WorkSpace object for the summary below.
            Board board = mongoTemplate.getConverter().read(Board.class, document);
            Map<String, Object> map = new HashMap<>();
            map.put("id", board.getId());
            map.put("name", board.getName());
            map.put("key", board.getKey());
            if (PropertyValidator.isValid(board.getWorkSpace())) {
                Map<String, String> workSpaceMap = new HashMap<>();
                workSpaceMap.put("id", board.getWorkSpace().getId());
                workSpaceMap.put("title", board.getWorkSpace().getTitle());
                workSpaceMap.put("key", board.getWorkSpace().getKey());
                map.put("workSpace", workSpaceMap);
            }
            timelineResults.add(map);
        }
        return timelineResults;
    }

    /**
     * Same active-board and active-workspace filtering as fetchTimelineBoards, applied to program
     * board sessions; the converted Session objects are returned as they are.
     */
    private List<Session> fetchProgramBoardsBySessionIdsIn(List<ObjectId> sessionIds) {
        List<DBObject> pipelines = new ArrayList<>();

        BasicDBObject basicMatch = new BasicDBObject();
        basicMatch.append("_id", new BasicDBObject("$in", sessionIds));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);

        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id")
                .append("foreignField", "_id")
                .append("as", "workspace"));
        pipelines.add(lookupWorkspace);

        // Sessions whose workspace cannot be found are dropped by the unwind.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);

        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);

        // Only the fields the relation view needs are projected, including activeSessionBoard and
        // rowStatus.
        DBObject projectFields = new BasicDBObject("$project", new BasicDBObject("title", 1)
                .append("activeSessionBoard", 1)
                .append("id", 1)
                .append("workSpace", 1)
                .append("rowStatus", 1));
        pipelines.add(projectFields);

        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Session> sessions = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            Session session = mongoTemplate.getConverter().read(Session.class, document);
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Builds the linked collections view: for each active workspace among the ids, the timelines
     * that belong to it and whether the item has item links in it.
     */
    private Map<String, Object> fetchWorkSpacesWithTimelines(List<String> workSpaceIds, List<Map<String, Object>> timelineResults, BacklogItem backlogItem) {
        Map<String, Object> workSpaceWithTimelines = new HashMap<>();
        // Only workspaces with rowStatus 0 are returned, so archived collections are left out of
        // the result.
        List<WorkSpace> workSpacesFromDB = workSpaceRepository.findByIdInAndRowStatus(workSpaceIds, 0);
        if (PropertyValidator.isValid(workSpacesFromDB)) {
            List<Map<String, Object>> workSpaces = workSpacesFromDB.stream()
                    .map(workSpace -> {
                        Map<String, Object> workSpaceMap = new HashMap<>();
                        workSpaceMap.put("id", workSpace.getId());
                        workSpaceMap.put("title", workSpace.getTitle());
                        workSpaceMap.put("key", workSpace.getKey());
                        // Timelines are matched by the id in their workspace summary; timelines
                        // without a summary are skipped.
                        List<Map<String, Object>> linkedTimelines = timelineResults.stream()
                                .filter(timeline -> {
                                    Map<String, Object> timelineWorkSpace = (Map<String, Object>) timeline.get("workSpace");
                                    return PropertyValidator.isValid(timelineWorkSpace) && workSpace.getId().equals(timelineWorkSpace.get("id"));
                                })
                                .map(timeline -> {
                                    Map<String, Object> timelineMap = new HashMap<>();
                                    timelineMap.put("id", timeline.get("id"));
                                    // The timeline's name is returned under the key title, to
                                    // match the workspace entries.
                                    timelineMap.put("title", timeline.get("name"));
                                    timelineMap.put("key", timeline.get("key"));
                                    return timelineMap;
                                })
                                .collect(Collectors.toList());
                        // hasLinkedItems is true when any itemRelations link of the item belongs
                        // to this workspace, which tells the client that removing the collection
                        // would affect linked items.
                        boolean hasLinkedItems = backlogItem.getItemRelations().stream().anyMatch(baseItemLink -> workSpace.getId().equals(baseItemLink.getReleaseTrainId()));
                        workSpaceMap.put("linkedTimelines", linkedTimelines);
                        workSpaceMap.put("hasLinkedItems", hasLinkedItems);
                        return workSpaceMap;
                    })
                    .collect(Collectors.toList());
            workSpaceWithTimelines.put("linkedReleaseTrains", workSpaces);
        }
        return workSpaceWithTimelines;
    }

    /**
     * Records an ALM-linked item in a program board session's itemsAddedFromKanban list, which is
     * keyed by ALM item id. Returns false when there is no ALM account or ALM key, or when the
     * board already holds the ALM item as an Item. Returns true when the entry is added and also
     * when it was already present.
     */
    private boolean addBacklogItemOnPiBoard(BacklogItem backlogItem, Session session, WorkSpace releaseTrain, Board board, AlmAccount almAccount) {

        // Items that are not yet in the ALM cannot be placed on the board this way.
        if (almAccount == null || backlogItem.getAlmKey() == null) {
            return false;
        } else {
            List<Item> items = null;
            boolean isTFS = "tfs".equals(almAccount.getType());
            boolean isJIRA = "jira".equals(almAccount.getType());
            // TFS items are matched by tfsId and Jira items by a list of jiraIds. For other
            // account types items stays null, and the method continues to the entry check.
            if (isTFS) {
                items = itemRepository.findBySessionBoardsIdInAndTfsId(session.getActiveSessionBoard(), backlogItem.getAlmItemId());
            } else if (isJIRA) {
                List jids = new ArrayList<>();
                jids.add(backlogItem.getAlmItemId());
                items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(session.getActiveSessionBoard(), jids);
            }

            // An item already on the active board needs no entry from the Kanban path.
            if (PropertyValidator.isValid(items)) {
                return false;
            }

            if (session.getItemsAddedFromKanban() == null) {
                session.setItemsAddedFromKanban(new ArrayList<>());
            }

            final String almItemId = backlogItem.getAlmItemId();
            Object entry;
            // An existing entry is found by ALM item id, so the same ALM item is never listed
            // twice.
            entry = session.getItemsAddedFromKanban().stream().filter(map -> {
                String _itemId = (String) map.get("itemId");
                if (_itemId != null) {
                    return _itemId.equals(almItemId);
                }
                return false;
            }).findAny().orElse(null);

            // The session is saved only when a new entry is added.
            if (entry == null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("itemId", backlogItem.getAlmItemId());
                map.put("itemTitle", backlogItem.getTitle());
                map.put("itemUrl", backlogItem.getUrl());
                map.put("itemKey", backlogItem.getAlmKey());
                if (isTFS) {
                    if (backlogItem.getFields() != null) {
                        map.put("itemProject", (String) backlogItem.getFields().get("tfsProjectId"));
                    }
                } else if (isJIRA) {
                    if (backlogItem.getAlmFields() != null) {
                        if (backlogItem.getAlmFields().get("project") != null) {
                            // For Jira, the project key and issue type id are read from the raw
                            // ALM fields of the issue.
                            map.put("itemProject", (String) ((Map) backlogItem.getAlmFields().get("project")).get("key"));
                        }
                        if (backlogItem.getAlmFields().get("issuetype") != null) {
                            map.put("issueTypeId", (String) ((Map) backlogItem.getAlmFields().get("issuetype")).get("id"));
                        }
                    }
                }
                map.put("releaseTrainId", releaseTrain.getId());
                map.put("releaseTrainTitle", releaseTrain.getTitle());
                if (PropertyValidator.isValid(board)) {
                    map.put("boardId", board.getId());
                    map.put("boardName", board.getName());
                }
                session.getItemsAddedFromKanban().add(map);
                session = sessionRepository.save(session);
            }
            // True is also returned when an entry already existed.
            return true;
        }
    }


    /**
     * Copies items and their descendants from one collection into another at the same backlog
     * level. Child links are copied at every level, while parent links are copied only for
     * descendants (setParent true on recursion). The top items therefore sit in the target
     * collection without a parent. Changed items are added to itemsToSave, and the caller saves
     * them.
     */
    private void addItemFromCollectionToCollection(List<BacklogItem> items, String fromCollectionId, String toCollectionId, Boolean setParent, ArrayList<BacklogItem> itemsToSave) {
        ArrayList<String> childItemsIds = new ArrayList<>();
        for (BacklogItem item : items) {
            // link to new collection
            BaseItemLink currentReleaseTrainLink = item.getArtRelationMap().get(fromCollectionId);
            // Each item must already be linked to the source collection, because its level is read
            // from that link.
            item.linkToRTE(toCollectionId, currentReleaseTrainLink.getBacklogLevel());
            // The first call passes false, so the moved items do not carry their source parents
            // into the target collection.
            if (setParent) {
                List<BaseItemLink> parentLinks = item.getParentRelationMap().get(fromCollectionId);
                if (PropertyValidator.isValid(parentLinks)) {
                    for (BaseItemLink link : parentLinks) {
                        item.linkToParent(toCollectionId, link.getBacklogItemId().toString());
                    }
                }
            }

            // Child links are copied, and the child ids feed the next level of the walk.
            List<BaseItemLink> childLinks = item.getChildRelationMap().get(fromCollectionId);
            if (PropertyValidator.isValid(childLinks)) {
                for (BaseItemLink link : childLinks) {
                    item.linkToChild(toCollectionId, link.getBacklogItemId().toString());
                    childItemsIds.add(link.getBacklogItemId().toString());
                }
            }
            itemsToSave.add(item);
        }

        // Recursion stops when a level has no children in the source collection.
        if (PropertyValidator.isValid(childItemsIds)) {
            List<BacklogItem> nextLevelItems = backlogItemRepository.findByIdIn(childItemsIds);
            addItemFromCollectionToCollection(nextLevelItems, fromCollectionId, toCollectionId, true, itemsToSave);
        }
    }

    /**
     * Applies a Kanban card move. It records any client-reported ALM error, applies a swimlane
     * change (status, parent, batch, milestone, assignee, area or iteration path), updates the
     * board sequence, handles status or program board changes, sets lane links on this board and
     * on lanes mapped to other boards, and pushes those mappings. If anything the ALM tracks
     * changed, it finally syncs the item to TFS or Jira on a new thread.
     */
    @Override
    public Map<String, Object> moveKanbanItem(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String newLaneId = (String) params.get("newLaneId");
        Boolean applyLane = false;
        if (params.containsKey("applyLane")) {
            applyLane = (Boolean) params.get("applyLane");
        }

        String metaMap = (String) params.get("metaMap");

        String itemId = (String) params.get("itemId");
        String boardId = (String) params.get("boardId");
        Double sequence = toDouble(params.get("sequence"));
        String statusId = (String) params.get("status");
        String sessionId = (String) params.get("session");
        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        String groupType = (String) params.get("groupType");
        String groupId = (String) params.get("groupId");

        // An assignee group without an id means unassigned. It becomes an empty string, so the TFS
        // custom value below is "" instead of null.
        if (groupType != null && groupType.equals("assignee") && groupId == null) {
            groupId = "";
        }

        String oldGroupId = (String) params.get("oldGroupId");
        String errorMessage = (String) params.get("errorMessage");
        String errorType = (String) params.get("errorType");

        String areaPath = null;
        if (params.containsKey("areaPath")) {
            areaPath = (String) params.get("areaPath");
        }


        String iterationPath = null;
        if (params.containsKey("iterationPath")) {
            iterationPath = (String) params.get("iterationPath");
        }

        List<Map<String, String>> customValues = (List<Map<String, String>>) params.get("customValues");

        // The item is loaded without a check, and its current relations list is kept for finding
        // the old lane and sequence links.
        BacklogItem backlogItem = backlogItemRepository.findById(itemId);
        List<BaseItemLink> baseItemLinks = backlogItem.getRelations();

        // assignee mapping for JIRA
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };

        AlmAccount almAccount = null;
        // The ALM account is loaded only when the item belongs to an ALM and the request names an
        // account.
        if (PropertyValidator.isValid(backlogItem.getAlmAccountId())
                && PropertyValidator.isValid(almAccountId)) {
            almAccount = almAccountRepository.findOne(almAccountId);
        }

        // A client-reported ALM error is added to the item's error list and sets showError; a move
        // without an error clears showError. This is saved at once.
        if (PropertyValidator.isValid(errorMessage)) {
            backlogItem.setShowError(true);
            AlmError almError = new AlmError();
            almError.setItemId(backlogItem.getId());
            almError.setDescription(errorMessage);
            almError.setType(errorType);

            if (PropertyValidator.isValid(almAccount)) {
                almError.setUserName(almAccount.getUsername());
            }

            if (!PropertyValidator.isValid(backlogItem.getAlmErrors())) {
                backlogItem.setAlmErrors(new ArrayList<>());
            }
            backlogItem.getAlmErrors().add(almError);
        } else {
            backlogItem.setShowError(false);
        }
        // Saved before the swimlane changes, so the error state is stored even if a later step
        // fails.
        backlogItem = backlogItemRepository.save(backlogItem);

        // Collects whether anything the ALM tracks changed; only then is the ALM sync at the end
        // started.
        boolean updateStatusOnAlm = false;

        if (PropertyValidator.isValid(customValues)) {
            updateStatusOnAlm = true;
        }

        if (PropertyValidator.isValid(areaPath)) {
            backlogItem.getFields().put("tfsAreaPath", areaPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }

        if (PropertyValidator.isValid(iterationPath)) {
            backlogItem.getFields().put("tfsIterationPath", iterationPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }


        if (PropertyValidator.isValid(groupType)) {

            // A status swimlane sets the status from the group id.
            if (groupType.equals("status") && PropertyValidator.isValid(groupId)) {
                backlogItem.setStatus(new Status(groupId));
                updateStatusOnAlm = true;
            } else if (groupType.equals("parent")) {

                // Parent moves update both sides. Old and new parents are saved immediately, and
                // the item is saved later.
                if (PropertyValidator.isValid(oldGroupId)) {
                    BacklogItem oldParentItem = backlogItemRepository.findById(oldGroupId);
                    backlogItem.removeParentLink(releaseTrainId, oldGroupId);
                    if (PropertyValidator.isValid(oldParentItem)) {
                        oldParentItem.removeChildLink(releaseTrainId, itemId);
                        oldParentItem = backlogItemRepository.save(oldParentItem);
                    }
                }

                // new parent
                if (PropertyValidator.isValid(groupId)) {
                    // The item links to the new parent even when that parent cannot be loaded;
                    // only the parent side depends on the lookup.
                    BacklogItem newParentItem = backlogItemRepository.findById(groupId);
                    backlogItem.linkToParent(releaseTrainId, groupId);
                    if (PropertyValidator.isValid(newParentItem)) {
                        newParentItem.linkToChild(releaseTrainId, itemId);
                        newParentItem = backlogItemRepository.save(newParentItem);
                    }
                }
            } else if (groupType.equals("batches") && PropertyValidator.isValid(groupId)) {
                // Batch moves link both sides: the item gets a batch link, and the batch gets a
                // stored BaseItemLink document.
                backlogItem.linkToBatch(releaseTrainId, groupId);

                BaseItem baseItem = baseItemRepository.findById(groupId);
                if (PropertyValidator.isValid(baseItem)) {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setBaseItemId(backlogItem.getId());
                    baseItemLink.setReleaseTrainId(releaseTrainId);
                    baseItemLink.setLinkType("backLogItem");
                    baseItemLink = baseItemLinkRepository.save(baseItemLink);
                    if (!PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                        baseItem.setBaseItemLinks(new ArrayList<>());
                    }
                    baseItem.getBaseItemLinks().add(baseItemLink);
                    baseItem = baseItemRepository.save(baseItem);
                }
            } else if (groupType.equals("milestones") && PropertyValidator.isValid(groupId)) {
                // Milestone moves link both sides. The milestone records the item's ALM id and
                // type so it can match the link by ALM identity later.
                backlogItem.linkToMilestone(releaseTrainId, groupId);
                BacklogItem milestone = backlogItemRepository.findById(groupId);
                if (PropertyValidator.isValid(milestone)) {
                    String almType = "";
                    if (PropertyValidator.isValid(almAccount)) {
                        almType = almAccount.getType();
                    }
                    milestone.linkToBacklogItem(releaseTrainId, backlogItem.getId(), backlogItem.getAlmItemId(), almType);
                    milestone = backlogItemRepository.save(milestone);
                }
            } else if (groupType.equals("assignee")) {
                // Assignee changes need an ALM account; without one the assignee swimlane has no
                // effect.
                if (PropertyValidator.isValid(almAccount)) {
                    if (almAccount.getType().equals("tfs")) {
                        // For TFS, groupData is a map stored under AssignedTo, and the assignment
                        // is sent as the System.AssignedTo custom value.
                        Map<String, Object> assignee = (Map<String, Object>) params.get("groupData");
                        backlogItem.getFields().put("AssignedTo", assignee);
                        if (customValues == null) {
                            customValues = new ArrayList<>();
                        }
                        Map<String, String> customField = new HashMap<>();
                        customField.put("customField", "System.AssignedTo");
                        customField.put("customValue", groupId);
                        customValues.add(customField);
                    } else if (almAccount.getType().equals("jira")) {
                        // For Jira, groupData is a JSON string, which is parsed into a map and
                        // stored under assignee.
                        String assigneeString = (String) params.get("groupData");
                        HashMap<String, Object> assignee = gson.fromJson(assigneeString, T.getType());
                        backlogItem.getFields().put("assignee", assignee);
                    }
                    backlogItemRepository.save(backlogItem);
                    updateStatusOnAlm = true;
                }
            } else if (groupType.equals("area-path") && PropertyValidator.isValid(groupId)) {
                // Area and iteration paths exist only for TFS items, so other accounts ignore
                // these swimlanes.
                if (PropertyValidator.isValid(backlogItem.getAlmAccountId())
                        && PropertyValidator.isValid(almAccount)
                        && almAccount.getType().equals("tfs")) {
                    backlogItem.getFields().put("tfsAreaPath", groupId);
                    backlogItemRepository.save(backlogItem);
                    updateStatusOnAlm = true;
                }
            } else if (groupType.equals("iteration-path") && PropertyValidator.isValid(groupId)) {
                if (PropertyValidator.isValid(backlogItem.getAlmAccountId())
                        && PropertyValidator.isValid(almAccount)
                        && almAccount.getType().equals("tfs")) {
                    backlogItem.getFields().put("tfsIterationPath", groupId);
                    backlogItemRepository.save(backlogItem);
                    updateStatusOnAlm = true;
                }
            }
        }

        BaseItemLink oldLaneLink = null;
        // Finds this board's lane link. If several KANBAN links match the board, the last one
        // wins.
        for (BaseItemLink baseItemLink : baseItemLinks) {
            if (baseItemLink.getLinkType().equals("KANBAN")) { // Old Kanban Mapping
                if (baseItemLink.getKanbanId().equals(boardId)) {
                    oldLaneLink = baseItemLink;
                }
            }
        }

        WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);
        Board board = boardRepository.findOne(boardId);

        // The board's plannedItems list gets the item once, and the board is saved only when the
        // item is added.
        if (!board.getPlannedItems().contains(itemId)) {
            board.getPlannedItems().add(itemId);
            boardRepository.save(board);
        }

        // The per-board order is kept in a KANBAN_SEQUENCE link, which is created the first time a
        // sequence is given for this board.
        if (sequence != null) {
            BaseItemLink sequenceLink = null;
            for (BaseItemLink baseItemLink : baseItemLinks) {
                if (baseItemLink.getLinkType().equals("KANBAN_SEQUENCE")) {
                    if (baseItemLink.getKanbanId().equals(boardId)) {
                        sequenceLink = baseItemLink;
                    }
                }
            }

            if (sequenceLink == null) {
                sequenceLink = new BaseItemLink();
                sequenceLink.setKanbanId(boardId);
                sequenceLink.setReleaseTrainId(releaseTrainId);
                sequenceLink.setLinkType("KANBAN_SEQUENCE");
                if (!PropertyValidator.isValid(backlogItem.getRelations())) {
                    backlogItem.setRelations(new ArrayList<>());
                }
                backlogItem.getRelations().add(sequenceLink);
            }
            sequenceLink.setSequence(sequence);
        }

        boolean removedFromPrviousLane = false;
        // A status or program board change first takes the card out of its current lane; the lane
        // link is added again below when a new lane is applied.
        if (PropertyValidator.isValid(statusId) || PropertyValidator.isValid(sessionId)) {

            // removedFromPrviousLane records that the old link object left the list, so it is
            // added back instead of being edited while detached.
            if (oldLaneLink != null) {
                removedFromPrviousLane = true;
                removeKanbanLaneFromItem(backlogItem, oldLaneLink.getLaneId());
            }

            if (PropertyValidator.isValid(statusId)) {
                Status updatedStatus = new Status(statusId);
                backlogItem.setStatus(updatedStatus);
                updateStatusOnAlm = true;
            }

            // The program board is linked only when the item is not already linked to this session
            // in this collection.
            if (PropertyValidator.isValid(sessionId)) {
                Session session = sessionRepository.findById(sessionId);

                if (PropertyValidator.isValid(session)) {
                    BaseItemLink sessionLink = null;
                    if (PropertyValidator.isValid(backlogItem.getBoardRelations())) {
                        List<BaseItemLink> links = backlogItem.getBoardRelations();
                        if (PropertyValidator.isValid(links)) {
                            for (BaseItemLink link : links) {
                                if (releaseTrainId.equals(link.getReleaseTrainId()) && session.getId().equals(link.getSessionId())) {
                                    sessionLink = link;
                                    break;
                                }
                            }
                        }
                    }
                    if (sessionLink == null) {
                        backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
                    }

                    // From here on, the collection's first linked ALM account replaces the
                    // request's account for the program board check.
                    if (PropertyValidator.isValid(releaseTrain.getLinkedAlmAccounts())) {
                        almAccount = releaseTrain.getLinkedAlmAccounts().get(0);
                    }

                    // ALM-linked items that are not yet on the active board are recorded in the
                    // session's Kanban entries.
                    if (PropertyValidator.isValid(backlogItem.getAlmItemId()) && almAccount != null && almAccount.getType() != null) {
                        List<Item> items = null;
                        boolean isTFS = "tfs".equals(almAccount.getType());
                        boolean isJIRA = "jira".equals(almAccount.getType());
                        if (isTFS) {
                            items = itemRepository.findBySessionBoardsIdInAndTfsId(session.getActiveSessionBoard(), backlogItem.getAlmItemId());
                        } else if (isJIRA) {
                            List jids = new ArrayList<>();
                            jids.add(backlogItem.getAlmItemId());
                            items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(session.getActiveSessionBoard(), jids);
                        }

                        if (!PropertyValidator.isValid(items)) {
                            this.addBacklogItemOnPiBoard(backlogItem, session, releaseTrain, board, almAccount);
                        }
                    }
                    // Items without an ALM id go through the background program increment save
                    // instead.
                    if (backlogItem.getAlmItemId() == null) {
                        saveKendisOnlyToPIboards(backlogItem, releaseTrainId, new ArrayList<>(), new ArrayList<>());
                    }

                } else {
                    // A program board that cannot be found is recorded as a KANBAN_MAPPING error
                    // on the card instead of failing the move.
                    AlmError almError = new AlmError();
                    almError.setItemId(backlogItem.getId());
                    almError.setDescription("Failed to Assign the Mapped Board or Lane");
                    almError.setReason("Board is not Deleted");
                    almError.setType("KANBAN_MAPPING");
                    if (!PropertyValidator.isValid(backlogItem.getAlmErrors())) {
                        backlogItem.setAlmErrors(new ArrayList<>());
                    }
                    backlogItem.getAlmErrors().add(almError);
                    backlogItem.setShowError(true);
                }
            }
        }

        Lane newLane = null;
        // if one card has to be mapped to multiple places via other Kanban Mapping
        if (PropertyValidator.isValid(newLaneId)) {
            // Without applyLane the card's own lane is left alone, and only the other Kanban
            // mappings of the new lane are processed.
            if (applyLane) {
                if (oldLaneLink == null) { // Assigning Lane First Time
                    oldLaneLink = new BaseItemLink();
                    oldLaneLink.setKanbanId(boardId);
                    oldLaneLink.setItemId(itemId);
                    oldLaneLink.setLaneId(newLaneId);
                    oldLaneLink.setReleaseTrainId(releaseTrainId);
                    oldLaneLink.setLinkType("KANBAN");
                    if (!PropertyValidator.isValid(backlogItem.getRelations())) {
                        backlogItem.setRelations(new ArrayList<>());
                    }
                    backlogItem.getRelations().add(oldLaneLink);
                } else { // Assigning Lane again after it was removed from the previous lane
                    // The same link object is reused, so its board and collection stay as they
                    // were while the lane is set below.
                    if (removedFromPrviousLane) {
                        backlogItem.getRelations().add(oldLaneLink);
                    }
                }
                // Covers a first assignment, a re-added link and a link that was never removed,
                // such as a sequence-only move.
                oldLaneLink.setItemId(itemId);
                oldLaneLink.setLaneId(newLaneId);
            }
            
            // A lane can be mapped to lanes on other boards, possibly in other collections; the
            // card is placed on each of them.
            newLane = laneRepository.findOne(newLaneId);
            if (PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {

                ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<>();
                for (Map<String, String> map : newLane.getOtherKanbanMappings()) {

                    String _releaseTrainId = map.get("releaseTrainId");
                    String _newLaneId = map.get("laneId");
                    String _boardId = map.get("boardId");

                    // check if needs to be added to some other collections, send push for them too
                    if (!releaseTrainId.equals(_releaseTrainId)
                            && backlogItem.getArtRelationMap().get(_releaseTrainId) == null) {
                        // A card mapped to a lane in another collection is first copied into that
                        // collection with its descendants, without its parent.
                        List<BacklogItem> items = new ArrayList<>();
                        items.add(backlogItem);
                        addItemFromCollectionToCollection(items, releaseTrainId, _releaseTrainId, false, backlogItemsToSave);
                    }

                    // Each mapped board lists the card in linkedBacklogItems once; the board is
                    // looked up and used directly.
                    Board _board = boardRepository.findOne(_boardId);

                    if (_board.getLinkedBacklogItems() == null) {
                        _board.setLinkedBacklogItems(new ArrayList<>());
                    }
                    int index = _board.getLinkedBacklogItems().indexOf(backlogItem.getId());
                    if (index == -1) {
                        _board.getLinkedBacklogItems().add(backlogItem.getId());
                        _board = boardRepository.save(_board);
                    }

                    // A mapped lane id of "-1" adds the card to the board without assigning a
                    // lane.
                    if (!_newLaneId.equals("-1")) {
                        BaseItemLink _oldLaneLink = null;
                        List<BaseItemLink> _baseItemLinks = backlogItem.getRelations();
                        for (BaseItemLink baseItemLink : _baseItemLinks) {
                            if (baseItemLink.getLinkType().equals("KANBAN")) { // Old Kanban Mapping
                                if (baseItemLink.getKanbanId().equals(_boardId)) {
                                    _oldLaneLink = baseItemLink;
                                }
                            }
                        }

                        if (_oldLaneLink == null) { // Assigning Lane  First Time
                            _oldLaneLink = new BaseItemLink();
                            _oldLaneLink.setKanbanId(_boardId);
                            _oldLaneLink.setItemId(backlogItem.getId());
                            _oldLaneLink.setLaneId(_newLaneId);
                            _oldLaneLink.setReleaseTrainId(_releaseTrainId);
                            _oldLaneLink.setLinkType("KANBAN");
                            if (!PropertyValidator.isValid(backlogItem.getRelations())) {
                                backlogItem.setRelations(new ArrayList<>());
                            }
                            backlogItem.getRelations().add(_oldLaneLink);

                        }
                        _oldLaneLink.setItemId(backlogItem.getId());
                        _oldLaneLink.setLaneId(_newLaneId);
                    }
                }
                // Copies made for other collections are saved here; the card itself is saved again
                // just below with its lane links.
                if (PropertyValidator.isValid(backlogItemsToSave)) {
                    backlogItemRepository.save(backlogItemsToSave);
                }
            }
        }

        // Single save that writes the sequence, status, board and lane changes together.
        backlogItem = backlogItemRepository.save(backlogItem);
        result.put("item", backlogItem);

        // One push per mapped lane, carrying only the item id and the mapping, so each receiving
        // board reloads the card.
        if (PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {
            for (Map<String, String> map : newLane.getOtherKanbanMappings()) {
                Gson gsonExclusive = new GsonBuilder()
                        .addSerializationExclusionStrategy(new PushInclusionStrategy())
                        .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                        .create();

                JSONObject pushJson = new JSONObject();
                HashMap<String, Object> pushData = new HashMap<>();
                LOGGER.debug("========PUSH FROM KANBAN=========");
                LOGGER.debug("ITEM ID : " + backlogItem.getId());
                BacklogItem newItemWithIdOnly = new BacklogItem();
                newItemWithIdOnly.setId(backlogItem.getId());
                pushData.put("item", newItemWithIdOnly);
                pushData.put("laneMapping", map);

                String itemStr = gsonExclusive.toJson(pushData);
                pushJson.put("data", itemStr);

                // metaMap arrives as a JSON string and is passed on unchanged.
                String metaMapStr = metaMap;
                pushJson.put("metaMap", metaMapStr);

                String pushContent = pushJson.toString();
                LOGGER.debug("PUSH CONTENT SIZE : " + pushContent.length());
                LOGGER.debug("PUSH CONTENT : " + pushContent);
                PushSender.sendMsg(pushJson.toString());
            }
        }

        // The sync needs a reason to update, an item with an ALM account and a request that names
        // one. The account is reloaded because the program board branch may have replaced it.
        if (updateStatusOnAlm && PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccountId)) {
            almAccount = almAccountRepository.findOne(almAccountId);
            BacklogItem finalItem = backlogItem;

            // For TFS, the custom values become key/value tfsFields, and the update runs on a new
            // thread with no parent data.
            if (almAccount.getType().equals("tfs")) {
                HashMap<String, Object> itemMap = new HashMap<>();
                HashMap<String, Object> _params = new HashMap<>();
                _params.put("almAccount", almAccount);
                _params.put("releaseTrainId", releaseTrainId);
                _params.put("update", Boolean.TRUE);
                
                // Only the collected custom values are sent as fields, together with the item
                // itself.
                if (PropertyValidator.isValid(customValues)) {
                    ArrayList<Map> tfsFields = new ArrayList<>();
                    for (Map<String, String> customField : customValues) {
                        HashMap<String, String> tfsField = new HashMap<>();
                        tfsField.put("key", customField.get("customField"));
                        tfsField.put("value", customField.get("customValue"));
                        tfsFields.add(tfsField);
                    }
                    itemMap.put("tfsFields", tfsFields);
                }
                
                new Thread(new Runnable() {
                    public void run() {
                        tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
                    }
                }).start();

            } else {
                // For Jira, metaMap is parsed to a map, and the account is loaded again inside the
                // thread before saveInJira.
                HashMap<String, Object> _metaMap = gson.fromJson(metaMap, T.getType());
                new Thread(new Runnable() {
                    public void run() {
                        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
                        saveInJira(releaseTrainId, finalItem, _metaMap, almAccount, UserContextUtil.getUserContext().getLoggedInUser());
                    }
                }).start();
            }
        }

        return result;
    }

    /**
     * Removes the card from a lane and applies a new sequence for the board. Only when a lane link
     * was actually removed is the card taken out of the board's plannedItems, its error flag
     * cleared and the item saved. A sequence change without a removal is not written.
     */
    @Override
    public Map<String, Object> removeKanbanLaneFromItem(String itemId, String laneId, String kanbanId, Double sequence) {

        Map<String, Object> result = new HashMap<>();
        // A missing id returns an empty map.
        if (!PropertyValidator.isValid(itemId)) {
            return result;
        }

        // A missing item is returned as a null item.
        BacklogItem backlogItem = backlogItemRepository.findById(itemId);
        if (!PropertyValidator.isValid(backlogItem)) {
            result.put("item", backlogItem);
            return result;
        }

        // Removes the first KANBAN link with this lane id, whatever board that link belongs to.
        Boolean isRemoved = removeKanbanLaneFromItem(backlogItem, laneId);
        // Changes only an existing KANBAN_SEQUENCE link for the board; none is created here.
        updateItemSequence(backlogItem, kanbanId, sequence);
        // The board is looked up by kanbanId and used directly.
        if (isRemoved) {
            Board board = boardRepository.findOne(kanbanId);
            if (board.getPlannedItems().contains(itemId)) {
                board.getPlannedItems().remove(itemId);
                board = boardRepository.save(board);
            }
            backlogItem.setShowError(false);
            backlogItemRepository.save(backlogItem);
        }

        result.put("item", backlogItem);

        return result;
    }

    /**
     * Removes program board links, listed by session id, from the item. For ALM-linked items it
     * also removes the first matching entry from each session's itemsAddedFromKanban list. The
     * item is saved only when it has board relations, and a missing item gives success false.
     */
    @Override
    public Map<String, Object> removeBoardFromItem(String itemId, List<String> boardsToRemove) {
        Map<String, Object> result = new HashMap<>();
        BacklogItem item = backlogItemRepository.findOne(itemId);
        if (PropertyValidator.isValid(item)) {
            HashMap<String, String> boardsToRemoveMap = new HashMap<>();
            for (String board : boardsToRemove) {
                boardsToRemoveMap.put(board, board);
            }

            if (PropertyValidator.isValid(item.getBoardRelations())) {
                // i-- after each removal keeps the element that shifts into slot i from being
                // skipped.
                for (int i = 0; i < item.getBoardRelations().size(); i++) {
                    BaseItemLink relation = item.getBoardRelations().get(i);
                    if (boardsToRemoveMap.containsKey(relation.getSessionId())) {
                        item.getBoardRelations().remove(i);
                        i--;
                        // Only ALM-linked items have itemsAddedFromKanban entries, because those
                        // entries are keyed by ALM item id.
                        if (PropertyValidator.isValid(item.getAlmItemId())) {
                            Session session = sessionRepository.findById(relation.getSessionId());
                            if (PropertyValidator.isValid(session)
                                    && PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
                                for (int j = 0; j < session.getItemsAddedFromKanban().size(); j++) {
                                    Map<String, String> itemRef = session.getItemsAddedFromKanban().get(j);
                                    if (itemRef.get("itemId").equals(item.getAlmItemId())) {
                                        session.getItemsAddedFromKanban().remove(j);
                                        session = sessionRepository.save(session);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Saved once after all removals; each session is saved as its entry is removed.
                item = backlogItemRepository.save(item);
            }
            result.put("success", true);
            result.put("item", item);
        } else {
            result.put("success", false);
        }
        return result;
    }

    /**
     * Removes the first KANBAN link whose lane id equals laneId and returns whether one was
     * removed. Links of other types, and links without a lane id, are skipped.
     */
    private Boolean removeKanbanLaneFromItem(BacklogItem backlogItem, String laneId) {
        List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
        boolean result = false;

        if (PropertyValidator.isValid(baseItemLinks)) {
            for (int i = 0; i < baseItemLinks.size(); i++) {
                BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
                if (currentBaseItemLink.getLinkType().equals("KANBAN")) {
                    // isValid on the stored lane id prevents a null comparison; a null laneId
                    // argument matches nothing.
                    if (PropertyValidator.isValid(currentBaseItemLink.getLaneId()) && currentBaseItemLink.getLaneId().equals(laneId)) {
                        baseItemLinks.remove(i);
                        result = true;
                        break;
                    }
                }
            }
            backlogItem.setRelations(baseItemLinks);
        }
        return result;
    }

    /**
     * Sets the sequence on the first KANBAN_SEQUENCE link of the board. Nothing happens when the
     * links, board id or sequence are missing, or when no such link exists.
     */
    private void updateItemSequence(BacklogItem backlogItem, String kanbanId, Double sequence) {
        List<BaseItemLink> baseItemLinks = backlogItem.getRelations();

        if (PropertyValidator.isValid(baseItemLinks) && PropertyValidator.isValid(kanbanId) && PropertyValidator.isValid(sequence)) {
            for (int i = 0; i < baseItemLinks.size(); i++) {
                BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
                if (currentBaseItemLink.getLinkType().equals("KANBAN_SEQUENCE")) {
                    if (currentBaseItemLink.getKanbanId().equals(kanbanId)) {
                        currentBaseItemLink.setSequence(sequence);
                        break;
                    }
                }
            }
            backlogItem.setRelations(baseItemLinks);
        }
    }

    /**
     * Moves a Jira issue to the status chosen for the item, using a workflow transition. The issue
     * is fetched, and a transition is applied only when the chosen status has a Jira id that
     * differs from the current one. A failed or impossible transition is attached to the returned
     * issue as an error rather than thrown, but a failed fetch is rethrown. Returns the fetched
     * issue, whose status is updated when the transition succeeds.
     */
    private JiraIssue updateJiraStatus(String jiraId, Status jiraStatus, AlmAccount alm) throws Exception {
        JiraIssue issue = null;
        boolean applySelectedStatus = false;
        try {
            // Credentials come from the account prepared by getJiraLoginForApi.
            issue = almSyncService.retrieveJiraIssueById(jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
            // A status without a Jira status id, or one equal to the current status, needs no
            // transition.
            if (jiraStatus != null && jiraStatus.getJiraStatusId() != null) {
                if (PropertyValidator.isValid(issue)
                        && PropertyValidator.isValid(issue.getFields().getStatus())
                        && !issue.getFields().getStatus().getId().equals(jiraStatus.getJiraStatusId())) {
                    applySelectedStatus = true;
                }
            }
        } catch (BradevanJiraException e) {
            LOGGER.error("update Jira Status --> Failed to reterieve jira issue. AFTER CREATE|UPDATE");
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }

        // Jira changes status only through a transition, so the one whose target is the chosen
        // status must be found among those the issue allows.
        if (applySelectedStatus) {
            JiraTransition transition = null;
            if (PropertyValidator.isValid(jiraId)) {
                List<JiraTransition> transitions = almSyncService.retrieveTransitionsByIssueId(jiraId, alm, alm.getUsernameForApi(), alm.getPasswordForApi());
                if (PropertyValidator.isValid(transitions)) {
                    for (JiraTransition trans : transitions) {
                        // The first transition whose target status id matches is used.
                        if (trans.getTo().getId().equals(jiraStatus.getJiraStatusId())) {
                            transition = trans;
                            break;
                        }
                    }
                }
            }
            if (transition != null) {
                try {
                    String response = exportUtil.doTransitionInJira(transition.getId(), jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm, false);
                    // The local issue copy takes the new status, so the item is refreshed with it
                    // without fetching the issue again.
                    issue.getFields().setStatus(transition.getTo());
                    LOGGER.info("update Jira Status --> postTransitionToJira response from ALM::" + response);
                } catch (BradevanJiraException e) {
                    LOGGER.error("update Jira Status --> Failed to postTransitionToJira ");
                    LOGGER.error(StringUtils.getTraceString(e));
                    issue.setError(e);
                }
            } else {
                // No matching transition means the workflow cannot reach the status from the
                // current one; the issue keeps its status and carries this error.
                issue.setError(new BradevanJiraException(0, "Transition to selected Status is not possible In Jira. Please select status according to workflow in Jira.", new AlmError()));
            }
        }
        return issue;
    }

    /**
     * Fills the API credentials on the given account, changing it in place, for the logged-in
     * user. A user with personal credentials gets an OAuth token, when one exists, or personal
     * username and password. Otherwise the account's own login is used and marked as admin. The
     * user id is recorded as the token owner.
     */
    private AlmAccount getJiraLoginForApi(AlmAccount alm, User loggedInUser) {
        AlmAccUser almAccUser = planServiceImpl.getUserAlmCredntials(alm.getId(), loggedInUser);
        // Credentials start empty, so the OAuth branch leaves no username or password from earlier
        // use of the object.
        alm.setUsernameForApi("");
        alm.setPasswordForApi("");
        if (PropertyValidator.isValid(almAccUser)) {
            // A personal OAuth token takes precedence over personal username and password.
            if (PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
                alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
                alm.setAdminAlmAcc(false);
            } else {
                alm.setJiraOauthToken(null);
                alm.setUsernameForApi(almAccUser.getAlmUsername());
                alm.setPasswordForApi(almAccUser.getAlmPassword());
            }
            alm.setIsTaggedUser(true);
        } else {
            // Without personal credentials the account-level login is used.
            alm.setUsernameForApi(alm.getUsername());
            alm.setPasswordForApi(alm.getPassword());
            alm.setAdminAlmAcc(true);
        }
        // The token owner is recorded in every branch, so later Jira calls know whose credentials
        // are in use.
        alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
        return alm;
    }

    /**
     * Adds Jira issues as children of the first item in the params. The parent item is given one
     * session board and session that carry the ALM configuration, with the account reloaded from
     * the repository, so addJiraItemAsChild can reach the configuration through the item.
     */
    @Override
    public void linkMultipleInJira(ResyncParamsVO param) {
        if (PropertyValidator.isValid(param.jiraIssuesChild) && PropertyValidator.isValid(param.items)) {

            List<BradevanJiraException> errors = new ArrayList<>();
            Item parent = param.items.get(0);
            // The account is reloaded by id, so the configuration carries the stored account.
            param.almConfigurations.setAlmAccount(almAccountRepository.findById(param.almConfigurations.getAlmAccount().getId()));
            // Any existing session boards of the parent are replaced by this single placeholder.
            parent.setSessionBoards(new ArrayList<SessionBoard>() {
                {
                    add(new SessionBoard());
                }
            });
            parent.getSessionBoards().get(0).setSession(new Session());
            parent.getSessionBoards().get(0).getSession().setAlmConfigurations(new ArrayList<AlmConfigurations>() {
                {
                    add(param.almConfigurations);
                }
            });
            // The link type comes from the first entry under the "-" key of param.links. Errors
            // are collected in a local list.
            planServiceImpl.addJiraItemAsChild(param.jiraIssuesChild, param.items.get(0), param.links.get("-").get(0), null, errors);
        }
    }

    /**
     * Creates or updates the Jira issue for a backlog item, using the field values in metaMap's
     * jiraJson. A parent in this collection is linked through a field or through an issue link.
     * The method then moves the issue to the chosen status and refreshes the item from the
     * resulting issue. A Jira error is stored on the item as AlmSyncError and AlmErrorMessage.
     * When anything changed the item is saved, and a progress push is sent if a user context
     * exists.
     */
    public void saveInJira(String releaseTrainId, BacklogItem backlogItem, Map<String, Object> metaMap, AlmAccount alm, User loggedInUser) {

        boolean updated = false;
        Gson gson = new Gson();
        // jiraJson holds the client's Jira form: id and key for edits, field map, link type and
        // status.
        Item item = gson.fromJson((String) metaMap.get("jiraJson"), Item.class);
        String jiraId = null;
        String jiraKey = null;
        String jiraUrl = null;
        BradevanJiraException error = null;

        try {
            Map<String, Object> jiraJson = new HashMap<>();

            List<BaseItemLink> parents = null;
            BacklogItem parent = null;
            // Only the first parent in this collection is used for the Jira parent link.
            if (backlogItem.getParentRelationMap() != null) {
                parents = backlogItem.getParentRelationMap().get(releaseTrainId);
                if (parents.iterator().hasNext()) {
                    parent = backlogItemRepository.findById(String.valueOf(parents.iterator().next().getBacklogItemId()));
                }
            }

            jiraId = item.getJiraId();
            jiraKey = item.getJiraKey();
            // A Jira id in the form means the issue already exists, so it is updated instead of
            // created.
            boolean editMode = PropertyValidator.isValid(jiraId);

            boolean createLink = false;
            // Credentials are resolved for the logged-in user before any Jira call.
            alm = this.getJiraLoginForApi(alm, loggedInUser);
            jiraJson.put("AlmAccountId", alm.getId());
            JiraIssueLinkType linkType = item.getLinkType();
            // The link type decides how the parent is attached. "+1" uses the account's epic link
            // field, ids containing "parent" or "customfield_" are set as fields with the parent
            // key, and any other type becomes an issue link after the save.
            if (PropertyValidator.isValid(linkType) && PropertyValidator.isValid(parent)) {
                if ("+1".equals(linkType.getJiraId())) {
                    jiraJson.put(alm.getJiraEpicLinkClause(), parent.getAlmKey());
                } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("parent") > -1) {
                    jiraJson.put(item.getLinkType().getJiraId(), parent.getAlmKey());
                } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("customfield_") > -1) {
                    jiraJson.put(linkType.getJiraId(), parent.getAlmKey());
                } else {
                    // Issue links need the new issue's id, so they are created after the create or
                    // update.
                    createLink = true;
                }
            }

            String response = "";
            // Both edit and create pass the account inside jiraJson, along with the credentials as
            // arguments.
            if (editMode) {
                jiraJson.put("almAccount", alm);
                response = exportUtil.updateIssueInJira(jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap(), false);
            } else {
                jiraJson.put("almAccount", alm);
                // When an existing item is first sent to Jira, its HTML description is converted
                // to Jira markup.
                if (Boolean.TRUE.equals(metaMap.get("convertingKendisToAlm")) && backlogItem.getDescription() != null) {
                    // send the description converted to Jira markup
                    jiraJson.put("description", JiraUtils.convertHtmlJiraMarkup(backlogItem.getDescription()));
                }

                // On a successful create, the response's id, key and self URL are written to the
                // item right away.
                response = exportUtil.createJiraIssue(alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap());
                if (PropertyValidator.isValid(response)) {
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        jiraId = responseObj.getString("id");
                        jiraKey = responseObj.getString("key");
                        jiraUrl = responseObj.getString("self");
                        // The item is linked to the new issue before the status change, so a later
                        // failure still leaves the link stored.
                        setBasicJiraInfoBackLogItem(backlogItem, jiraId, jiraKey, jiraUrl, alm);
                    } catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                        throw e;
                    }
                }
            }

            // only status change here 
            JiraIssue issue = updateJiraStatus(jiraId, item.getStatus(), alm);
            // Older ALM errors for the item are removed once the issue can be read back.
            if (issue != null) {
                almErrorRepository.deleteByItemId(backlogItem.getId());
                JiraStatus jiraStatus = (JiraStatus) issue.getFields().getStatus();
                JiraIssue2 copy = new JiraIssue2(issue);
                // The status goes into the issue copy as a plain map, so fillBackLogItem reads it
                // like the other fields.
                copy.getFields().put(JiraField.FIXED.status.name(), gson.fromJson(gson.toJson(jiraStatus), Map.class));
                // The Jira status is converted to a local Status for this project and issue type.
                Status staus = jiraStatus.parseStatus(issue.getFields().getProject().getKey(), issue.getFields().getIssuetype().getId(), alm, loggedInUser, statusRepository);
                updateBackLogItemLatestFromJira(backlogItem, copy, staus, alm, item.getJiraFieldByKey());
                updated = true;
                // Issue links are created after the status update and use the parent's ALM id.
                if (createLink) {
                    // Direction IN makes the parent the source of the link; otherwise the new
                    // issue is the source, except for custom field link types, which were already
                    // set as fields.
                    if ("IN".equals(linkType.getDirection())) {
                        exportUtil.createJiraIssueLink(parent.getAlmItemId(), jiraId, item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
                    } else {
                        // Custom field link types were set as fields above, so no issue link is
                        // created for them.
                        if (!(PropertyValidator.isValid(item.getLinkType().getJiraId()) && item.getLinkType().getJiraId().contains("customfield_"))) {
                            exportUtil.createJiraIssueLink(jiraId, parent.getAlmItemId(), item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
                        }
                    }
                }
                error = issue.getError();
            }
        } catch (BradevanJiraException e) {
            // A Jira failure keeps the error, and the form's field values are written onto the
            // item, so the values the user entered are not lost.
            error = e;
            if (jiraId != null && jiraId != null) {
                List<ItemJiraFieldMap> jiraFields = item.getJiraFieldMap();
                if (jiraFields != null) {
                    if (backlogItem.getFields() == null) {
                        backlogItem.setFields(new HashMap<>());
                    }
                    for (ItemJiraFieldMap field : jiraFields) {
                        try {
                            backlogItem.getFields().put(field.getKey(), gson.fromJson(field.getValue(), Object.class));
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            // Marking updated makes the error and the restored fields get saved.
            updated = true;
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        // The error is stored on the item as JSON, with the description and the user who caused
        // it, for the client to show.
        if (error != null) {
            if (error.getAlmError() != null) {
                error.getAlmError().setDescription(error.getMessage());
                error.getAlmError().setCreatedBy(loggedInUser.getUserName());
            }
            String json = gson.toJson(error);
            backlogItem.getFields().put("AlmSyncError", true);
            backlogItem.getFields().put("AlmErrorMessage", json);
            updated = true;
        }
        // Nothing is saved when no update happened and there was no Jira error, for example after
        // an unexpected exception.
        if (updated) {
            BacklogItem backlogItem1 = backlogItemRepository.save(backlogItem);
            SecureUser secureUser = UserContextUtil.getUserContext();
            if (PropertyValidator.isValid(secureUser)) {
                HashMap<String, Object> responseMap = new HashMap<>();
                responseMap.put("releaseTrainId", "isJira");
                responseMap.put("isJira", true);
                responseMap.put("cid", secureUser.getCurrentCompanyId());
                responseMap.put("item_updated", backlogItem1);
                responseMap.put("metaMap", metaMap);
                // The progress push carries the saved item and metaMap, and is tagged as a Jira
                // update for the current company.
                KendisUtils.pushProgressUpdates("ResyncProgress", "xyz", responseMap, pushResponseRepository, true);
            }
        }
    }

    /**
     * Links the item to a newly created Jira issue, only if it has no ALM id yet. The browse URL
     * is built from the REST URL by keeping everything before "/rest": "<base>/rest/api/..."
     * becomes "<base>/browse/<key>". Only these fields are written through a partial save, and the
     * key is also written into the item's logs.
     */
    public void setBasicJiraInfoBackLogItem(BacklogItem backlogItem, String jiraId, String jiraKey, String url, AlmAccount alm) {
        if (!PropertyValidator.isValid(backlogItem.getAlmItemId())) {
            backlogItem.setAlmItemId(jiraId);
            backlogItem.setAlmKey(jiraKey);
            backlogItem.setUrl(url.split("/rest")[0] + "/browse/" + jiraKey);
            backlogItem.setAlmAccountId(alm.getId());
            customRepositoryImpl.savePartialBacklog(backlogItem);
            if (PropertyValidator.isValid(jiraKey)) {
                planServiceImpl.updateJiraKeyInLogs(backlogItem.getId(), jiraKey, jiraId);
            }
        }
    }

    /**
     * Refreshes a backlog item from a Jira issue. It sets the converted status, tags the issue
     * with the item id, prepares resync metadata for the account, and collects the Jira fields
     * from the account's hierarchy level mappings. Special fields the caller marks true in
     * skippedFields are unset on the account object, so fillBackLogItem leaves them out. The
     * metadata object is returned.
     */
    public ResyncParamsVO updateBackLogItemLatestFromJira(BacklogItem backlogItem, JiraIssue2 issue, Status status, AlmAccount alm, Map<String, Object> skippedFields) {

        if (backlogItem != null) {
            if (status != null) {
                backlogItem.setStatus(status);
            }
            // The issue carries the local item id, so fillBackLogItem fills this item instead of
            // creating another.
            issue.setGeneratedKendisId(backlogItem.getId());
        }
        // All hierarchy level mappings of the account are read; their Jira field ids make up the
        // field list used for filling.
        List<AlmHierarchyLevelMapping> levels = almHierarchyLevelMappingRepository.findByAlmAccountId(alm.getId());
        ResyncParamsVO syncUitls = new ResyncParamsVO();

        syncUitls.almConfigurations = new AlmConfigurations();
        syncUitls.filter = new JiraFilter();

        // Prepares the resync metadata for this account before the field list is built.
        this.almSyncService.setupMetaForResync(syncUitls, alm);

        // The account's special fields are unset only on this in-memory account object; the ones
        // skipped are those whose ids map to true.
        if (skippedFields != null) {

            if (alm.getStoryPointField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getStoryPointField().getId()))) {
                alm.setStoryPointField(null);
            }
            if (alm.getNextGenStoryPointField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getNextGenStoryPointField().getId()))) {
                alm.setNextGenStoryPointField(null);
            }

            if (alm.getDueDateField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getDueDateField().getId()))) {
                alm.setDueDateField(null);
            }
            if (alm.getStartDateField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getStartDateField().getId()))) {
                alm.setStartDateField(null);
            }
            if (alm.getEndDateField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getEndDateField().getId()))) {
                alm.setEndDateField(null);
            }

        }
        // Each saved field id is used as its own name and key when added to the field list.
        for (AlmHierarchyLevelMapping lvl : levels) {
            List<HashMap> saved = lvl.getJiraFields();
            if (saved != null) {
                for (HashMap map : saved) {
                    String fieldId = (String) map.get("id");
                    syncUitls.fields.add(new JiraField(fieldId, fieldId, fieldId));
                }
            }
        }

        // The reassignment is local; the caller keeps its own reference, so only the changes
        // fillBackLogItem makes to the passed object reach it.
        if (backlogItem != null) {
            backlogItem = issue.fillBackLogItem(UserContextUtil.getUserContext().getCurrentCompanyId(), backlogItem,
                    syncUitls.fields, alm, null, null);
        }
        return syncUitls;
    }

}
