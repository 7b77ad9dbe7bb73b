package com.bradevan.safe.service;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveServiceDAO;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ExternalEntitiesService externalEntitiesService;

    @Autowired
    private ObjectiveServiceDAO objectiveServiceDAO;
    
    @Autowired
    private ChangeLogSyncServiceImpl changeLogServiceImpl;

    @Override
    public HashMap<String, Object> linkToTeamsAndGroups(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        try {
            BaseItemLink newLinkForObj;
            BaseItemLink newLinkForGroup;
            HashMap<String, Object> pushJson = new HashMap<>();
            HashMap<String, Object> pushMeta = new HashMap<>();
            HashMap<String, Object> dataMap = new HashMap<>();
            Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
            ObjectMapper mapper = new ObjectMapper();

            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            String metaMap = (String) requestBody.get("metaMap");
            if (PropertyValidator.isValid(metaMap)) {
                pushMeta = gson.fromJson(metaMap, T.getType());
            }
            String baseItemId = (String) requestBody.get("baseItemId");
            String sessionId = (String) requestBody.get("sessionId");
            List<String> teamAndGroupBaseItemIds = (ArrayList<String>) requestBody.get("teamAndGroupBaseItemIds");
            List<String> teamsAndGroupOptionIds = (ArrayList<String>) requestBody.get("teamsAndGroupOptionIds");
            BaseItem objective = fetchObjective(false, baseItemId, true, null, false, null);
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();

            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            Query objectiveQuery = new Query();
            objectiveQuery.addCriteria(Criteria.where("_id").is(new ObjectId(baseItemId)));
            objectiveQuery.addCriteria(Criteria.where("tenant").is(tenant));
            BaseItem objectiveWithAllLinks = mongoTemplate.findOne(objectiveQuery, BaseItem.class);
            if (PropertyValidator.isValid(objectiveWithAllLinks)) {
                List<BaseItemLink> allLinks = objectiveWithAllLinks.getBaseItemLinks();
                if (PropertyValidator.isValid(allLinks)) {
                    objective.setBaseItemLinks(allLinks);
                }
            }
            List<BaseItem> teamsAndGroups = baseItemRepository.findByIdIn(teamAndGroupBaseItemIds);
            // groups offered but not selected: their links get archived below
            List<String> unSelectedGroupIds = new ArrayList<String> (teamsAndGroupOptionIds);
            unSelectedGroupIds.removeAll(teamAndGroupBaseItemIds);
            List<BaseItem> unSelectedGroups = baseItemRepository.findByIdIn(unSelectedGroupIds);

            if (PropertyValidator.isValid(objective)) {
                if (PropertyValidator.isValid(teamsAndGroups)) {
                    List<BaseItemLink> linksToSaveBatch = new ArrayList<>();
                    for (BaseItem tG : teamsAndGroups) {
                        Boolean linkExists = false;
                        for (BaseItemLink tGLink : tG.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(tGLink.getBaseItemId())
                                    && tGLink.getBaseItemId().equals(baseItemId)) {
                                linkExists = true;
                                //if the link exists and is archived -- unarchive it
                                if (tGLink.isArchive()) {
                                    tGLink.setArchive(false);
                                    linksToSaveBatch.add(tGLink);
                                    List<BaseItemLink> objLinks = objective.getBaseItemLinks();
                                    if (PropertyValidator.isValid(objLinks)) {
                                        for (BaseItemLink objLink : objLinks) {
                                            if (PropertyValidator.isValid(objLink)
                                                    && EnumKendis.PARENT_GROUP_OBJECTIVE.getCode()
                                                    .equals(objLink.getLinkType())
                                                    && tG.getId().equals(objLink.getBaseItemId())
                                                    && objLink.isArchive()) {
                                                objLink.setArchive(false);
                                                linksToSaveBatch.add(objLink);
                                                break;
                                            }
                                        }
                                    }
                                    //ensure the objective's theme link for this group
                                    List<BaseItemLink> themeLinksToSave = new ArrayList<>();
                                    ensureObjectiveThemeLinkForGroup(objective, tG, themeLinksToSave);
                                    linksToSaveBatch.addAll(themeLinksToSave);
                                    dataMap.put("linkedObjective", objective);
                                    dataMap.put("linkedGroup", tG);
                                    response.put("linkedObjective", objective);
                                    response.put("linkedGroup", tG);
                                }
                                break;
                            }
                        }
                        //no link exists -- create links on both the group and the objective
                        if (!linkExists) {
                            newLinkForGroup = new BaseItemLink();
                            newLinkForObj = new BaseItemLink();
                            newLinkForGroup.setSessionId(sessionId);
                            newLinkForGroup.setBaseItemId(baseItemId);
                            newLinkForGroup.setLinkType(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode());
                            linksToSaveBatch.add(newLinkForGroup);
                            List<BaseItemLink> grpBaseItemLinks = tG.getBaseItemLinks();
                            grpBaseItemLinks.add(newLinkForGroup);
                            tG.setBaseItemLinks(grpBaseItemLinks);
                            newLinkForObj.setSessionId(sessionId);
                            newLinkForObj.setBaseItemId(tG.getId());
                            newLinkForObj.setLinkType(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode());
                            linksToSaveBatch.add(newLinkForObj);
                            List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
                            objBaseItemLinks.add(newLinkForObj);
                            objective.setBaseItemLinks(objBaseItemLinks);
                            List<BaseItemLink> themeLinksToSave = new ArrayList<>();
                            ensureObjectiveThemeLinkForGroup(objective, tG, themeLinksToSave);
                            linksToSaveBatch.addAll(themeLinksToSave);
                            dataMap.put("linkedObjective", objective);
                            dataMap.put("linkedGroup", tG);
                            response.put("linkedObjective", objective);
                            response.put("linkedGroup", tG);
                        }
                    }
                    if(!linksToSaveBatch.isEmpty()) {
                        baseItemLinkRepository.save(linksToSaveBatch);
                    }
                    teamsAndGroups = baseItemRepository.save(teamsAndGroups);
                    objective = baseItemRepository.save(objective);
                    response.put("teamsAndGroups", teamsAndGroups);
                    dataMap.put("teamsAndGroups", teamsAndGroups);
                } else {
                    response.put("error", "Selected Groups not exist");
                }
            } else {
                response.put("error", "Objective does not exist");
            }
            //update baseItemLinkRepository for archived Groups related to same objective
            // for updates to Change Set
            if (unSelectedGroups.size() > 0){
                List<BaseItemLink> linksToRemove = new ArrayList<>();
                for ( BaseItem group : unSelectedGroups) {
                    List<BaseItemLink> groupLinks = group.getBaseItemLinks();
                    for (BaseItemLink gLink : groupLinks) {
                        if (PropertyValidator.isValid(gLink.getBaseItemId())
                                && gLink.getBaseItemId().equals(baseItemId)) {
                            
                            BaseItemLink biLink = baseItemLinkRepository.findOne(gLink.getId());
                            if (PropertyValidator.isValid(biLink)) {
                                biLink.setArchive(true);
                                baseItemLinkRepository.save(biLink);
                                dataMap.put("unLinkedObjective", objective);
                                dataMap.put("unLinkedGroup", group);
                                response.put("unLinkedObjective", objective);
                                response.put("unLinkedGroup", group);
                            }
                        }
                    }
                // mark all the respective unselected links as archive 
                    for (BaseItemLink link : objective.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(link.getBaseItemId())
                                && link.getBaseItemId().equals(group.getId())) {
                            link.setArchive(true);
                            linksToRemove.add(link);
                        }
                    }               
                             
                }
                //update TheChangeSet
                baseItemLinkRepository.save(linksToRemove);
                changeLogServiceImpl.updateBaseItems(unSelectedGroupIds);
            }

            if (!pushMeta.isEmpty()) {
                pushMeta.put("event", (EnumKendis.NEW_OBJECTIVES.getCode()));
                pushJson.put("metaMap", gson.toJson(pushMeta));
            }
            pushJson.put("push", "Self");
            pushJson.put("action", "linkToTeamAndGroups");
            pushJson.put("data", dataMap);
            try {
                PushSender.sendMsg(mapper.writeValueAsString(pushJson));
            } catch (JsonProcessingException e) {
                String err = StringUtils.getTraceString(e);
                LOGGER.error(err);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error("Error while saving weights of KR");
            throw e;
        }
    }

    private void fetchLinkedItemsForSessions(List<ObjectiveServiceVO> objectiveServiceVOList) {
        Map<String, List<Session>> sessionMap = objectiveServiceDAO
                .findSessionsByBaseItemLinksOfAllSessions(objectiveServiceVOList);
        HashMap<String, Boolean> addFieldInItem = new HashMap<>();
        addFieldInItem.put("featureStoryPoints", false);
        externalEntitiesService.setActiveBoardItemsForAllSessions(sessionMap, objectiveServiceVOList, addFieldInItem);
        String tenant = PropertyValidator.isValid(objectiveServiceVOList) ? objectiveServiceVOList.get(0).getTenant()
                : null;
        objectiveServiceVOList.forEach(objectiveServiceVO -> {
            List<Item> linkedItems = objectiveServiceVO.getLinkedItems();
            if (PropertyValidator.isValid(linkedItems)) {
                List<String> parentIds = new LinkedList<>();
                for (Item item : linkedItems) {
                    if (item.getType().equals("Feature")) {
                        parentIds.add(item.getId());
                    }
                }
                objectiveServiceVO.setParentIds(parentIds);
            }
        });
        externalEntitiesService.fetchChildItemsGroupedByParentIdForSessions(objectiveServiceVOList, tenant);
        objectiveServiceVOList.forEach(objectiveServiceVO -> {
            Map<String, List<Item>> parentChildItemsMap = objectiveServiceVO.getParentChildItemsMap();
            List<Item> linkedItems = objectiveServiceVO.getLinkedItems();
            if (PropertyValidator.isValid(parentChildItemsMap)) {
                for (Item item : linkedItems) {
                    if (item.getType().equals("Feature")) {
                        if (PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                            item.setSubItems(parentChildItemsMap.get(item.getId()));
                        }
                    }
                }
            }
            objectiveServiceVO.setLinkedItems(linkedItems);
        });
    }

    /**
     * Fetches the Linked Items for the given objective and it's krs
     * 
     * @param objective
     * @param objectiveAndKrLinks
     * @return object containing linked items and corresponding issuesData map
     */
    @Override
    public HashMap<String, Object> fetchLinkedItems(BaseItem objective, List<BaseItemLink> objectiveAndKrLinks) {
        HashMap<String, Object> activeBoardItemsMap = new HashMap<>();
        Set<String> sessionIds = new HashSet<String>();
        List<BaseItemLink> baseItemLinks = new ArrayList<>();
        if (PropertyValidator.isValid(objective)) {
            baseItemLinks = objective.getBaseItemLinks();
        } else if (PropertyValidator.isValid(objectiveAndKrLinks)) {
            baseItemLinks = objectiveAndKrLinks;
        }
        if (PropertyValidator.isValid(baseItemLinks)) {
            for (BaseItemLink itemLink : baseItemLinks) {
                if (PropertyValidator.isValid(itemLink.getSessionId())) {
                    sessionIds.add(itemLink.getSessionId());
                }
            }
        }
        List<Session> sessions = sessionRepository.findByIdIn(new ArrayList<String>(sessionIds));

        HashMap<String, Boolean> addFieldInItem = new HashMap<>();
        addFieldInItem.put("sessionBoards", false);
        addFieldInItem.put("featureStoryPoints", false);
        activeBoardItemsMap = externalEntitiesService.setActiveBoardItems(objective, sessions, null, new HashMap<>(),
                objectiveAndKrLinks, addFieldInItem);
        List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
        if (PropertyValidator.isValid(linkedItems)) {
            List<String> parentIds = new ArrayList<>();
            for (Item item : linkedItems) {
                if (item.getType().equals("Feature")) {
                    parentIds.add(item.getId());
                }
            }
            String tenant = null;
            if (PropertyValidator.isValid(sessions)) {
                tenant = sessions.get(0).getTenant();
            }
            Map<String, List<Item>> parentChildItemsMap = externalEntitiesService
                    .fetchChildItemsGroupedByParentId(parentIds, tenant);
            if (PropertyValidator.isValid(parentChildItemsMap)) {
                for (Item item : linkedItems) {
                    if (item.getType().equals("Feature")) {
                        if (PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                            item.setSubItems(parentChildItemsMap.get(item.getId()));
                        }
                    }
                }
            }
            baseItemLinks.sort(Comparator.comparing(BaseItemLink::getSequence));

            // Map each linked item id to its position in the sequence-sorted links
            Map<String, Integer> baseItemLinkOrder = new HashMap<>();

            for (int i = 0; i < baseItemLinks.size(); i++) {
                baseItemLinkOrder.put(baseItemLinks.get(i).getItemId(), i);
            }

            // Sort linkedItems based on their id's order in baseItemLinks
            linkedItems.sort(
                    Comparator.comparingInt(item -> baseItemLinkOrder.getOrDefault(item.getId(), Integer.MAX_VALUE)));
            activeBoardItemsMap.put("linkedItems", linkedItems);

        }
        if (PropertyValidator.isValid(objective)) {
            List<String> linkedItemIds = (List<String>) activeBoardItemsMap.get("linkedItemsIds");
            Map<String, Object> linkedItemsById = (HashMap<String, Object>) activeBoardItemsMap.get("linkedItemsById");

            objective.setLinkedItems(linkedItems);
            objective.setLinkedItemsIds(linkedItemIds);
            objective.setLinkedItemsById(linkedItemsById);
        }
        return activeBoardItemsMap;
    }

    @Override
    public BaseItem fetchBaseItemsForObjective(HashMap<String, Object> requestBody) throws Exception {
        if (PropertyValidator.isValid(requestBody.get("id"))) {
            String id = (String) requestBody.get("id");
            BaseItem item = baseItemRepository.findOne(id);
            HashMap<String, Object> baseItemIdToLinksMap = (HashMap<String, Object>) requestBody.get("baseItemIdToLinksMap");
            List<BaseItem> baseItems = new ArrayList<>();
            if (PropertyValidator.isValid(baseItemIdToLinksMap)) {
                Set<String> baseItemIds = baseItemIdToLinksMap.keySet();
                baseItems = baseItemRepository.findByIdIn(new ArrayList<String>(baseItemIds));
                for (BaseItem baseItem : baseItems) {
                    String baseItemLink = (String) baseItemIdToLinksMap.get(baseItem.getId());
                    ObjectMapper map = new ObjectMapper();
                    BaseItemLink baseItemLinksWithLinkTypes = new BaseItemLink();
                    baseItemLinksWithLinkTypes = map.readValue(baseItemLink, BaseItemLink.class);
                    baseItemLinksWithLinkTypes = baseItemLinkRepository.save(baseItemLinksWithLinkTypes);
                    if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                        List<BaseItemLink> oldAndNewLinks = baseItem.getBaseItemLinks();
                        oldAndNewLinks.add(baseItemLinksWithLinkTypes);
                        baseItem.setBaseItemLinks(oldAndNewLinks);
                    } else {
                        List<BaseItemLink> baseItemLinks = new ArrayList<>();
                        baseItemLinks.add(baseItemLinksWithLinkTypes);
                        baseItem.setBaseItemLinks(baseItemLinks);
                    }
                }
                baseItems = baseItemRepository.save(baseItems);
            }
            fetchLinkedItems(item, null);
            fetchBaseItemList(item);
            return item;
        }
        return null;
    }

    private void fetchBaseItemList(BaseItem objective) {
        List<String> baseItemIds = new ArrayList<>();
        if (PropertyValidator.isValid(objective.getBaseItemLinks())) {
            for (BaseItemLink baseItemLink : objective.getBaseItemLinks()) {
                if (!baseItemLink.isArchive() && PropertyValidator.isValid(baseItemLink.getLinkType())
                        && (baseItemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())
                        || baseItemLink.getLinkType().equals(EnumKendis.CHILD_OBJECTIVE.getCode()))) {
                    baseItemIds.add(baseItemLink.getBaseItemId());
                }
            }
            List<BaseItem> baseItemList = baseItemRepository.findByIdIn(baseItemIds);
            objective.setBaseItemList(baseItemList);
        }
    }

    @Override
    public BaseItem fetchLinkedItemsForObjective(String id) {
        try {
            BaseItem objective = baseItemRepository.findOne(id);
            if (PropertyValidator.isValid(objective)) {
                fetchLinkedItems(objective, null);
            } else {
                throw new KendisException("Objective not found.");
            }
            if(PropertyValidator.isValid(objective.getStatus())) {
                Status status = new Status(objective.getStatus().getId(), objective.getStatus().getTitle(), objective.getStatus().getColor(), objective.getStatus().getCategory());
                objective.setStatus(status);
            }
            return objective;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public Boolean isBackLogItemLinked(String objId) {
        BaseItem objective = baseItemRepository.findById(objId);
        if (PropertyValidator.isValid(objective)) {
            for (BaseItemLink link : objective.getBaseItemLinks()) {
                if (PropertyValidator.isValid(link) && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetch session and set its okrEnabled flag from the given body
     * 
     * @param body
     * @return session
     */
    @Override
    public Session enableOkr(Session body) {
        try {
            Session session = sessionRepository.findOne(body.getId());
            if (PropertyValidator.isValid(session)) {
                session.setOkrEnabled(body.getOkrEnabled());
                sessionRepository.save(session);
            } else {
                throw new KendisException("Session not found.");
            }
            return session;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetch solution board and set its okrEnabled flag from the given body
     * 
     * @param body
     * @return solutionBoard
     */
    @Override
    public SolutionBoard enableOkrForSolution(SolutionBoard body) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findOne(body.getId());
            if (PropertyValidator.isValid(solutionBoard)) {
                solutionBoard.setOkrEnabled(body.getOkrEnabled());
                solutionBoardRepository.save(solutionBoard);
            } else {
                throw new KendisException("SolutionBoard not found.");
            }
            return solutionBoard;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetch session and set its uncommitted objective flag from the given body
     * 
     * @param body
     * @return session
     */
    @Override
    public Session enableUncommittedObj(Session body) {
        try {
            Session session = sessionRepository.findOne(body.getId());
            if (PropertyValidator.isValid(session)) {
                session.setUncommittedObjEnabled(body.getUncommittedObjEnabled());
                sessionRepository.save(session);
            } else {
                throw new KendisException("Session not found.");
            }
            return session;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetch solution board and set its uncommitted objective flag from the
     * given body
     * 
     * @param body
     * @return solutionBoard
     */
    @Override
    public SolutionBoard enableUncommittedObjForSolution(SolutionBoard body) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findOne(body.getId());
            if (PropertyValidator.isValid(solutionBoard)) {
                solutionBoard.setUncommittedObjEnabled(body.getUncommittedObjEnabled());
                solutionBoardRepository.save(solutionBoard);
            } else {
                throw new KendisException("SolutionBoard not found.");
            }
            return solutionBoard;
        } catch (Exception e) {
            throw e;
        }
    }
}
