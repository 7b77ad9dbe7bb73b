package com.bradevan.safe.service;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;
    @Autowired
    private BaseItemRepository baseItemRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesServiceImpl.class);

    /**
     * Builds text such as ` changed from "Open" to "Done"`. The "from" part comes from the first
     * log after `item` in itemList whose changes contain the same key, and it is added for status
     * only. The "to" part comes from mapPair and is omitted for responsible, probability and
     * impact. If `item` is not in itemList, no "from" part is added.
     */
    private String getLastHistory(Map.Entry mapPair,
            List<ItemLog> itemList, ItemLog item) {
        String history = " changed ";

        String type = (String) mapPair.getKey();

        ObjectMapper mapper = new ObjectMapper();

        boolean startCheck = false;
        boolean breakLoop = false;

        // iterating through itemlogs to get changed statuses, responsible,
        // probability or impact from last history to now.
        for (ItemLog itemLog : itemList) {
            // The flag set at 103 only breaks the inner loop, so the outer loop stops here on its
            // next turn.
            if (breakLoop) {
                break;
            }

            // Logs before and including `item` are skipped; the search starts with the log that
            // follows it.
            if (itemLog.getId().equals(item.getId())) {
                startCheck = true;
                continue;
            }

            if (!startCheck) {
                continue;
            }

            //Checking item logs that includes changed by assigned value
            String jsonChanges = itemLog.getChanges();

            if (jsonChanges == null) {
                continue;
            }

            try {

                Map<String, String> map = mapper.readValue(jsonChanges, Map.class);

                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();

                    if (pair.getKey().equals(type)) {
                        Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
                        if (type.equals("status")) {
                            history += "from \"" + getObjectTitle(type, map2) + "\"";
                        }
                        // The scan stops at the first matching log even for types that add no
                        // "from" text.
                        breakLoop = true;
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.error(com.bradevan.safe.utils.StringUtils.getTraceString(e));
            }
        }

        Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
        if (!type.equals("responsible") && !type.equals("probability") && !type.equals("impact")) {
            // getObjectTitle may return null, which string concatenation writes as "null".
            history += " to \"" + getObjectTitle(type, map2) + "\"";
        }

        return history;
    }

    /**
     * Status ids resolve to the status title and responsible ids to the user's full name.
     * Probability and impact use their stored "title". Unknown types and ids not found give null.
     */
    private String getObjectTitle(String type, Map<Object, Object> map) {
        if (type.equals("status")) {
            String id = (String) map.get("id");
            Status status = statusRepository.findOne(id);

            if (status != null) {
                return status.getTitle();
            }
        }

        if (type.equals("responsible")) {
            String id = (String) map.get("id");
            User responsible = userRepository.findOne(id);

            if (responsible != null) {
                return responsible.getFullName();
            }
        }

        if (type.equals("probability") || type.equals("impact")) {
            String title = (String) map.get("title");
            return title;
        }
        return null;
    }

    @Override
    public BaseItem filterExternalItems(BaseItem savedImpediment,
            BaseItem impediment) {
        // getting saved item links
        Map<String, Object> externalItemIds = new HashMap<>();
        List<BaseItemLink> savedImpedimentContainers = savedImpediment.getBaseItemLinks();
        // Getting impediments containers
        List<BaseItemLink> impedimentContainers = impediment.getBaseItemLinks();
        // Getting session ids
        List<String> impedimentSessionIds = new ArrayList<>();
        // Adding session ids into session id list
        for (BaseItemLink impdtContainer : savedImpedimentContainers) {
            if (PropertyValidator.isValid(impdtContainer.getSessionId())) {
                impedimentSessionIds.add(impdtContainer.getSessionId());
            }
        }
        // Filtering duplicates
        impedimentSessionIds = impedimentSessionIds.stream().distinct().collect(Collectors.toList());
        // Getting sessions of the saved item links
        List<Session> sessions = sessionRepository.findByIdIn(impedimentSessionIds);
        // Getting linked items ids list from saved links
        List<String> savedLinkedItemsIds = new ArrayList<>();
        Map<String, Object> savedLinkedItemsById = new HashMap<>();
        List<Item> savedLinkedItems = new ArrayList<>();
        // Getting linked items ids list from links
        List<String> linkedItemsIds = new ArrayList<>();
        Map<String, Object> linkedItemsById = new HashMap<>();
        List<Item> linkedItems = new ArrayList<>();
        for (BaseItemLink itemLink : savedImpedimentContainers) {
            // Adding itemId into savedLinkedItemsIds list
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                savedLinkedItemsIds.add(itemLink.getItemId());
                //get linked itemIds from savedlinks
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    savedLinkedItemsById.putAll(itemLink.getLinkedItemById());
                }
                if (PropertyValidator.isValid(linkedItems)) {
                    savedLinkedItems.add(itemLink.getLinkedItem());
                }
            }
        }

        for (BaseItemLink itemLink : impedimentContainers) {
            // Adding itemId into linkedItemsIds list
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                linkedItemsIds.add(itemLink.getItemId());
                // get linked items from the container
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    linkedItemsById.putAll(itemLink.getLinkedItemById());
                }
                // get linked items from the container
                if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                    linkedItems.add(itemLink.getLinkedItem());
                }
            }
        }

        // checking for valid linked objects
        HashMap<String, Object> activeBoardItemsMap = setActiveBoardItems(savedImpediment, sessions, externalItemIds, new HashMap<>(), null, null);
        List<Item> itemsList = (List<Item>) activeBoardItemsMap.get("linkedItems");

        // Links are rewritten and saved only when the active-board check returns linked items.
        // Otherwise savedImpediment is returned unchanged.
        if (PropertyValidator.isValid(itemsList)) {

            // setting feature story points
            setFeatureStoryPoints(savedLinkedItems);

            // Saved item links
            Map<String, Object> filteredKeys = savedLinkedItemsById;
            if (PropertyValidator.isValid(filteredKeys)) {
                externalItemIds.putAll(filteredKeys);
            }

            if (PropertyValidator.isValid(linkedItemsById)) {
                // This runs after the saved entries are added, so for the same id the incoming
                // impediment's entry overwrites the saved one.
                externalItemIds.putAll(linkedItemsById);
            }

            // traversing item links for external items
            for (BaseItemLink itemLink : savedImpedimentContainers) {
                if (PropertyValidator.isValid(itemLink.getItemId())) {

                    // Each saved link keeps only the entry for its own itemId. The value is null
                    // when externalItemIds has no entry for that id.
                    Map<String, Object> newLinkedItemById = new HashMap<>();
                    newLinkedItemById.put(itemLink.getItemId(), externalItemIds.get(itemLink.getItemId()));
                    itemLink.setLinkedItemById(newLinkedItemById);
                }
            }

            // saving impediment links
            savedImpedimentContainers = baseItemLinkRepository.save(savedImpedimentContainers);
            // Setting impedimentContainers in impediment object
            savedImpediment.setBaseItemLinks(savedImpedimentContainers);
            // saving values in the base collection
            savedImpediment = baseItemRepository.save(savedImpediment);

            // adjusting linked item ids of the saved links
            for (BaseItemLink itemLink : savedImpediment.getBaseItemLinks()) {
                itemLink.adjustLinkedItemIds();
            }
        }

        return savedImpediment;
    }

    /**
     * Sets list of active sessionBoardIds and linked items into objectiveServiceVO.
     *
     * @param objectiveServiceVOList
     * @param sessionsMap
     */
    private void getActiveSessionBoardAndLinkedItemsData(List<ObjectiveServiceVO> objectiveServiceVOList, Map<String, List<Session>> sessionsMap) {
        objectiveServiceVOList.forEach(objVo -> {

            // getting session linked to the Objective
            List<Session> sessions = sessionsMap.get(objVo.getSessionId());
            if (PropertyValidator.isValid(sessions)) {
                // getting active session board
                sessions.forEach(session -> objVo.getActiveSessionBoardIds().add(new ObjectId(session.getActiveSessionBoard())));
            }

            // getting linked items' ids and linked items by id
            if (PropertyValidator.isValid(objVo.getObjectiveAndOkrBaseItemLinks())) {
                List<BaseItemLink> impedimentContainers = objVo.getObjectiveAndOkrBaseItemLinks();
                for (BaseItemLink itemLink : impedimentContainers) {
                    // Archived links add neither ids nor linkedItemById entries.
                    if (PropertyValidator.isValid(itemLink.getItemId()) && !itemLink.isArchive()) {
                        objVo.getLinkedItemsIds().add(itemLink.getItemId());
                        //get linked itemIds from savedlinks
                        if (PropertyValidator.isValid(itemLink.getLinkedItemById())) {
                            objVo.getLinkedItemsById().putAll(itemLink.getLinkedItemById());
                        }
                    }
                }
            }
        });
    }

    /**
     * Check if the item belongs to any of the provided sessionBoardIds or not.
     *
     * @param item
     * @param activeSessionBoardIds
     * @param objectIds
     * @param duplicateOfIds
     * @param originItemIds
     * @return boolean
     */
    private boolean doesItemBelongToSession(Item item, Set<String> activeSessionBoardIds, Set<String> objectIds, Set<String> duplicateOfIds, Set<String> originItemIds) {
        // An item belongs only if it shares at least one session board id with the active set and
        // its own id is in one of the given sets. Sets that fail PropertyValidator.isValid are
        // ignored. An item without session boards never belongs.
        Set<String> itemSessionBoardIds = PropertyValidator.isValid(item.getSessionBoards())
                ? item.getSessionBoards().stream().map(BaseEntity::getId).collect(Collectors.toSet())
                : null;
        boolean containsAnySessionBoardId = PropertyValidator.isValid(itemSessionBoardIds) && itemSessionBoardIds.stream().anyMatch(activeSessionBoardIds::contains);
        boolean exists = false;

        if (containsAnySessionBoardId) {

            // checks if item exists against ids against validity of objectIds list
            if (PropertyValidator.isValid(objectIds) && objectIds.contains(item.getId())) {
                exists = true;
            }
            // checks if item exists against ids against validity of duplicateOfIds list
            if (PropertyValidator.isValid(duplicateOfIds) && duplicateOfIds.contains(item.getId())) { // duplicate of
                exists = true;
            }
            // checks if item exists against ids against validity of originItemIds list
            if (PropertyValidator.isValid(originItemIds) && originItemIds.contains(item.getId())) { // dependency items
                exists = true;
            }
        }

        return exists;
    }

    /**
     * setting session board id against items list
     *
     * @param itemList
     * @param objectiveServiceVOList
     * @param forMissingItems
     * @return Map<String, List < Item>>
     */
    private Map<String, List<Item>> groupItemListBySessionId(List<Item> itemList, List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems) {
        // Returns null, not an empty map, when there are no items. Callers test the result with
        // PropertyValidator.isValid before use.
        if (!PropertyValidator.isValid(itemList)) {
            return null;
        }
        Map<String, List<Item>> groupedItemsBySessionId = new HashMap<>();

        objectiveServiceVOList.forEach(objVo -> {
            if (!PropertyValidator.isValid(objVo.getActiveSessionBoardIds()) || !PropertyValidator.isValid(objVo.getLinkedItemsIds())) {
                return;
            }

            Set<String> activeSessionBoardIds = objVo.getActiveSessionBoardIds().stream().map(ObjectId::toString).collect(Collectors.toSet());
            Set<String> objectIds = new HashSet<>(objVo.getLinkedItemsIds());
            Set<String> originItemIds;
            Set<String> duplicateOfIds;

            // we don't need dependency and duplicate of items for missing items
            if (!forMissingItems) {
                originItemIds = objectIds;
                // Here all three sets refer to the same objectIds instance.
                duplicateOfIds = originItemIds;
            } else {
                originItemIds = null;
                duplicateOfIds = null;
            }

            // A new list is put for every VO, even one with no matching items. A later VO with the
            // same session id replaces the earlier VO's list.
            groupedItemsBySessionId.put(objVo.getSessionId(), new LinkedList<>());

            // populating items in session wise maps
            itemList.forEach(item -> {
                if (doesItemBelongToSession(item, activeSessionBoardIds, objectIds, duplicateOfIds, originItemIds)) {
                    groupedItemsBySessionId.get(objVo.getSessionId()).add(item);
                }
            });
        });

        return groupedItemsBySessionId;
    }

    /**
     * Firing a single query to fetch all necessary linked items for all the sessionIds in the objectiveServiceVOList.
     *
     * @param objectiveServiceVOList
     * @param forMissingItems
     * @return grouped items by session id
     */
    private Map<String, List<Item>> getLinkedItemsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList, boolean forMissingItems) {
        List<ObjectId> objectIds = new LinkedList<>();
        List<String> linkedItemsIds = new LinkedList<>();
        ArrayList<ObjectId>  activeSessionBoardsIds = new ArrayList<>();
        // The tenant of the first VO is applied to the query for every VO. An empty list throws
        // IndexOutOfBoundsException here.
        String tenant = objectiveServiceVOList.get(0).getTenant();

        // preparing criteria objects for all sessions
        objectiveServiceVOList.forEach(objVo -> {
            // Only VOs that have both linked ids and active board ids contribute to the single
            // query.
            if (PropertyValidator.isValid(objVo.getLinkedItemsIds()) && PropertyValidator.isValid(objVo.getActiveSessionBoardIds())) {
                objectIds.addAll(KendisUtils.getListAsObjectIds(objVo.getLinkedItemsIds()));
                // For the missing-items query, external keys replace the linked ids.
                // getKeysFromLinkedItemIdsForAllSessions must therefore run first to fill
                // getKeys().
                if (forMissingItems) {
                    linkedItemsIds.addAll(objVo.getKeys());
                } else {
                    linkedItemsIds.addAll(objVo.getLinkedItemsIds());
                }
                activeSessionBoardsIds.addAll(objVo.getActiveSessionBoardIds());
            }
        });

        BasicDBObject matchCriteria;
        if (forMissingItems) {
            matchCriteria = getMatchCriteriaForMissedItems(objectIds, linkedItemsIds, activeSessionBoardsIds, tenant);
        } else {
            matchCriteria = getMatchCriteriaForAllItems(objectIds, linkedItemsIds, null, activeSessionBoardsIds, tenant);
        }
        List<Item> itemList = getLinkedItemsFromQuery(matchCriteria);

        // setting session board id against items
        return groupItemListBySessionId(itemList, objectiveServiceVOList, forMissingItems);
    }

    /**
     * Makes map of key from transfer impediment key v/s linkedItems.
     *
     * @param objectiveServiceVOList
     */
    private void getKeysFromLinkedItemIdsForAllSessions(List<ObjectiveServiceVO> objectiveServiceVOList) {

        objectiveServiceVOList.forEach(objVo -> {
            Set<String> ids = objVo.getLinkedItemsById().keySet();
            for (String id : ids) {
                //Getting id of the item if available in objective links
                if (PropertyValidator.isValid(objVo.getLinkedItemsById().get(id))) {
                    Map<String, Object> obj = (Map<String, Object>) objVo.getLinkedItemsById().get(id);
                    String localId = (String) obj.get("localId");
                    // Entries with a localId are left out of the key lookup.
                    if (PropertyValidator.isValid(localId)) { // for local items
                        continue;
                    }

                    String key = (String) obj.get("key");

                    // The map key joins the external key and the stored session id, e.g. key
                    // "ABC-12" with session_id "s1" gives "ABC-12_s1". If either is absent, the
                    // text "null" takes its place. Lines 581 and 585 rebuild the same format to
                    // find the link.
                    objVo.getIdByKey().put(key+"_"+obj.get("session_id"), id);

                    // adding keys in separate list
                    objVo.getKeys().add(key);
                }
            }
        });

    }


    private void setSessionBoardAndTcMapFromAllItems(
            Map<String, List<Item>> itemListBySessionId,
            Map<String, SessionBoard> sessionIdAgainstSessionBoard,
            Map<String, TeamContainer> tcIdAgainstTC) {

        if (!PropertyValidator.isValid(itemListBySessionId)) {
            return;
        }

        // Items from all sessions are merged so that boards and team containers are fetched once
        // for the whole set.
        List<Item> allItemList = itemListBySessionId.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        Map<String, SessionBoard> sessionBoardMap = getUniqueSessionBoardData(allItemList);
        Map<String, TeamContainer> teamContainerMap = getUniqueTeamContainerData(allItemList);

        // populating the above maps with fetched data
        if (PropertyValidator.isValid(sessionBoardMap)) {
            sessionIdAgainstSessionBoard.putAll(sessionBoardMap);
        }

        if (PropertyValidator.isValid(teamContainerMap)) {
            tcIdAgainstTC.putAll(teamContainerMap);
        }
    }

    @Override
    public void setActiveBoardItemsForAllSessions(Map<String, List<Session>> sessionsMap,
            List<ObjectiveServiceVO> objectiveServiceVOList,
            HashMap<String, Boolean> addFieldInItem) {

        // The active board ids and linked ids must be filled before the first query, which reads
        // both.
        getActiveSessionBoardAndLinkedItemsData(objectiveServiceVOList, sessionsMap);
        Map<String, List<Item>> itemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, false);
        Map<String, SessionBoard> sessionIdAgainstSessionBoard = new HashMap<>();
        Map<String, TeamContainer> tcIdAgainstTeamContainer = new HashMap<>();

        setSessionBoardAndTcMapFromAllItems(itemListBySessionId, sessionIdAgainstSessionBoard, tcIdAgainstTeamContainer);

        objectiveServiceVOList.forEach(objVo -> {
            List<Item> itemList = PropertyValidator.isValid(itemListBySessionId)
                    ? itemListBySessionId.get(objVo.getSessionId())
                    : null;

            if (!PropertyValidator.isValid(itemList)) {
                // A VO with no matched items loses all of its linked ids here. Only the second
                // pass can refill them.
                objVo.getLinkedItemsIds().clear();
                return;
            }

            List<String> itemIds = itemList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // The found ids replace the VO's linked ids, so ids with no matching item are dropped.
            // The second pass and line 601 can add them back.
            objVo.setLinkedItemsIds(itemIds);
            objVo.setLinkedItems(itemList);

            for (Item item: itemList) {
                List<SessionBoard> itemSessionBoard = item.getSessionBoards();
                List<TeamContainer> itemTeamContainers = item.getTeamContainers();

                // Board and team-container references are replaced in the same order, using the
                // fetched objects. An id missing from the map puts null into the list.
                if (PropertyValidator.isValid(sessionIdAgainstSessionBoard) && !sessionIdAgainstSessionBoard.isEmpty()) {
                    List<SessionBoard> sessionBoards = new ArrayList<>();
                    for (SessionBoard sb: itemSessionBoard) {
                        sessionBoards.add(sessionIdAgainstSessionBoard.get(sb.getId()));
                    }
                    item.setSessionBoards(sessionBoards);

                }

                if (PropertyValidator.isValid(tcIdAgainstTeamContainer) && !tcIdAgainstTeamContainer.isEmpty()) {
                    List<TeamContainer> teamContainers = new ArrayList<>();
                    for (TeamContainer tc : itemTeamContainers) {
                        teamContainers.add(tcIdAgainstTeamContainer.get(tc.getId()));
                    }
                    item.setTeamContainers(teamContainers);
                }

                if (!itemIds.contains(item.getId())) {
                    itemIds.add(item.getId());
                }

                if (PropertyValidator.isValid(item.getJiraId())) {
                    String externalLink = getItemLink(item);
                    item.setExternalReferenceURL(externalLink);
                }

                if (objVo.getExternalIds() != null) {
                    objVo.getExternalIds().put(item.getId(), toSimpleObject(item));
                }

                if (objVo.getLinkedItemsById() != null) {
                    // Removing the resolved id, together with its origin and duplicate-of ids,
                    // keeps those entries out of the key lookup at 535. Whatever remains in
                    // linkedItemsById counts as unresolved.
                    objVo.getLinkedItemsById().remove(item.getId());

                    if (PropertyValidator.isValid(item.getOriginItemId())) {
                        objVo.getLinkedItemsById().remove(item.getOriginItemId());
                    }

                    if (PropertyValidator.isValid(item.getDuplicateOfId())) {
                        objVo.getLinkedItemsById().remove(item.getDuplicateOfId());
                    }

                    if (PropertyValidator.isValid(item.getJiraId())) {
                        // A Jira key takes precedence over a TFS id when an item has both.
                        objVo.getExternalItemsMap().put(item.getJiraKey(), item);
                    } else if (PropertyValidator.isValid(item.getTfsId())) {
                        objVo.getExternalItemsMap().put(item.getTfsId(), item);
                    }
                }
            }
        });

        // This must run after the first pass has removed resolved ids from linkedItemsById, so
        // that only links still unresolved are looked up again by external key.
        getKeysFromLinkedItemIdsForAllSessions(objectiveServiceVOList); // get external entity keys
        Map<String, List<Item>> missedItemListBySessionId = getLinkedItemsForAllSessions(objectiveServiceVOList, true);
        Map<String, SessionBoard> sessionIdAgainstSessionBoardForMissing = new HashMap<>();
        Map<String, TeamContainer> tcIdAgainstTeamContainerForMissing = new HashMap<>();

        setSessionBoardAndTcMapFromAllItems(missedItemListBySessionId, sessionIdAgainstSessionBoardForMissing, tcIdAgainstTeamContainerForMissing);

        // When the second query finds nothing, this whole block is skipped. Leftover
        // linkedItemsById keys are then not appended to linkedItemsIds at 601 either.
        if (PropertyValidator.isValid(missedItemListBySessionId)) {
            objectiveServiceVOList.forEach(objVo -> {
                if (objVo.getLinkedItemsIds() == null || objVo.getLinkedItemsById() == null) {
                    return;
                }

                List<Item> itemList = missedItemListBySessionId.get(objVo.getSessionId());
                if (PropertyValidator.isValid(itemList)) {
                    for (Item item: itemList) {
                        List<SessionBoard> itemSessionBoard = item.getSessionBoards();
                        List<TeamContainer> itemTeamContainers = item.getTeamContainers();

                        if (PropertyValidator.isValid(sessionIdAgainstSessionBoardForMissing) && !sessionIdAgainstSessionBoardForMissing.isEmpty()) {
                            List<SessionBoard> sessionBoards = new ArrayList<>();
                            for (SessionBoard sb: itemSessionBoard) {
                                sessionBoards.add(sessionIdAgainstSessionBoardForMissing.get(sb.getId()));
                            }
                            item.setSessionBoards(sessionBoards);

                        }

                        if (PropertyValidator.isValid(tcIdAgainstTeamContainerForMissing) && !tcIdAgainstTeamContainerForMissing.isEmpty()) {
                            List<TeamContainer> teamContainers = new ArrayList<>();
                            for (TeamContainer tc: itemTeamContainers) {
                                teamContainers.add(tcIdAgainstTeamContainerForMissing.get(tc.getId()));
                            }
                            item.setTeamContainers(teamContainers);
                        }

                        // Unlike line 506, the link is set here whether or not the item has a Jira
                        // id.
                        String externalLink = getItemLink(item);
                        item.setExternalReferenceURL(externalLink);

                        if (!PropertyValidator.isValid(item.getSessionBoards())) {
                            continue;
                        }
                        // The session is taken from the item's first session board only. Items
                        // without boards were skipped at 574, so they are never added.
                        String sId = item.getSessionBoards().get(0).getSession().getId();

                        // remove linked item ids matched by external key and session
                       if (PropertyValidator.isValid(item.getJiraId())) {
                            if (objVo.getIdByKey().containsKey(item.getJiraKey()+"_"+sId)) {
                                objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getJiraKey()+"_"+sId));
                            }
                        } else if (PropertyValidator.isValid(item.getTfsId())) {
                            if (objVo.getIdByKey().containsKey(item.getTfsId()+"_"+sId)) {
                                objVo.getLinkedItemsById().remove(objVo.getIdByKey().get(item.getTfsId()+"_"+sId));
                            }
                        }

                        // populating the external items fetched
                        if (!objVo.getExternalIds().containsKey(item.getId())) {
                            objVo.getLinkedItems().add(item);
                            objVo.getLinkedItemsIds().add(item.getId());
                        }
                    }
                }

                // adding ids from remaining linkedItemsById field in objective
                Set<String> ids = objVo.getLinkedItemsById().keySet();
                if (PropertyValidator.isValid(ids)) {
                    objVo.getLinkedItemsIds().addAll(ids);
                }
            });
        }

        Boolean setFeatureStoryPoints = true;
        // Story points are set by default. Only an explicit false under "featureStoryPoints" turns
        // this off.
        if (PropertyValidator.isValid(addFieldInItem) && PropertyValidator.isValid(addFieldInItem.get("featureStoryPoints"))) {
            setFeatureStoryPoints = addFieldInItem.get("featureStoryPoints");
        }
        if (setFeatureStoryPoints) {
            setFeatureStoryPointsForAllItemsInSessions(objectiveServiceVOList);
        }
    }
}
