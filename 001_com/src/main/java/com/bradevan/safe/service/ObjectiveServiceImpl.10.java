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
import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveServiceDAO;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemePriorityRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
    private SessionRepository sessionRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private ExternalEntitiesService externalEntitiesService;

    @Autowired
    private ObjectiveServiceDAO objectiveServiceDAO;

    @Autowired
    private StrategicThemesTypeRepository strategicThemesTypeRepository;

    @Autowired
    private StrategicThemePriorityRepository strategicThemePriorityRepository;

    @Autowired
    private ChangeLogSyncServiceImpl changeLogServiceImpl;

    @Override
    public HashMap<String, Object> linkToTeamsAndGroups(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> response = new HashMap<>();
        try {
            HashMap<String, Object> pushJson = new HashMap<>();
            HashMap<String, Object> pushMeta = new HashMap<>();
            HashMap<String, Object> dataMap = new HashMap<>();

            // The same exclusion strategy is used both to read the incoming metaMap and to write
            // it back into the push.
            Gson gson = new GsonBuilder()
                    .addSerializationExclusionStrategy(new PushInclusionStrategy())
                    .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                    .create();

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

            BaseItem objective = fetchObjective(false, baseItemId, true, null, false);

            List<BaseItem> teamsAndGroups = baseItemRepository.findByIdIn(teamAndGroupBaseItemIds);

            // Unselected ids are the offered options minus the selected ones, and removeAll drops
            // every occurrence. For example, options [a,b,c] and selected [b] give [a,c]. Both id
            // lists must be present in the request.
            List<String> unSelectedGroupIds = new ArrayList<>(teamsAndGroupOptionIds);
            unSelectedGroupIds.removeAll(teamAndGroupBaseItemIds);
            List<BaseItem> unSelectedGroups = baseItemRepository.findByIdIn(unSelectedGroupIds);

            if (PropertyValidator.isValid(objective)) {
                if (PropertyValidator.isValid(teamsAndGroups)) {
                    for (BaseItem tG : teamsAndGroups) {
                        // On the group side, a link to the objective is recognised by its
                        // baseItemId. Only the first match is considered, because of the break.
                        Boolean linkExists = false;
                        for (BaseItemLink tGLink : tG.getBaseItemLinks()) {
                            if (PropertyValidator.isValid(tGLink.getBaseItemId())
                                    && tGLink.getBaseItemId().equals(baseItemId)) {

                                linkExists = true;
                                // An archived link is revived instead of adding a duplicate. An
                                // already active link is left alone and is not reported in the
                                // response.
                                if (tGLink.isArchive()) {
                                    tGLink.setArchive(false);
                                    baseItemLinkRepository.save(tGLink);
                                    dataMap.put("linkedObjective", objective);
                                    dataMap.put("linkedGroup", tG);
                                    response.put("linkedObjective", objective);
                                    response.put("linkedGroup", tG);
                                }

                                break;
                            }
                        }

                        // A new pair is created: the group side points to the objective as
                        // CHILD_GROUP_OBJECTIVE, and the objective side points to the group as
                        // PARENT_GROUP_OBJECTIVE. Each link is saved before it is attached, so the
                        // instance returned by the repository is the one held in the parent's
                        // list.
                        if (!linkExists) {
                            BaseItemLink newLinkForGroup = new BaseItemLink();
                            BaseItemLink newLinkForObj = new BaseItemLink();

                            newLinkForGroup.setSessionId(sessionId);
                            newLinkForGroup.setBaseItemId(baseItemId);
                            newLinkForGroup.setLinkType(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode());
                            newLinkForGroup = baseItemLinkRepository.save(newLinkForGroup);
                            List<BaseItemLink> grpBaseItemLinks = tG.getBaseItemLinks();
                            grpBaseItemLinks.add(newLinkForGroup);
                            tG.setBaseItemLinks(grpBaseItemLinks);

                            newLinkForObj.setSessionId(sessionId);
                            newLinkForObj.setBaseItemId(tG.getId());
                            newLinkForObj.setLinkType(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode());
                            newLinkForObj = baseItemLinkRepository.save(newLinkForObj);
                            List<BaseItemLink> objBaseItemLinks = objective.getBaseItemLinks();
                            objBaseItemLinks.add(newLinkForObj);
                            objective.setBaseItemLinks(objBaseItemLinks);

                            // These keys are overwritten on each group, so when several groups are
                            // linked in one call, only the last one is reported under linkedGroup.
                            dataMap.put("linkedObjective", objective);
                            dataMap.put("linkedGroup", tG);
                            response.put("linkedObjective", objective);
                            response.put("linkedGroup", tG);
                        }
                    }

                    // The groups and the objective are saved once after the loop, so the link
                    // lists grown above are persisted together.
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

            // Archive the links on both sides for groups that are no longer selected
            if (unSelectedGroups.size() > 0) {
                List<BaseItemLink> linksToRemove = new ArrayList<>();
                for (BaseItem group : unSelectedGroups) {
                    for (BaseItemLink gLink : group.getBaseItemLinks()) {
                        if (PropertyValidator.isValid(gLink.getBaseItemId()) && gLink.getBaseItemId().equals(baseItemId)) {
                            // The stored link is re-read by id and archived. The group itself is
                            // not re-saved here.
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

                    // The objective's side of the pair is matched by the group id. Those links are
                    // collected and persisted in one batch below.
                    for (BaseItemLink link : objective.getBaseItemLinks()) {
                        if(PropertyValidator.isValid(link.getBaseItemId()) && link.getBaseItemId().equals(group.getId())){
                            link.setArchive(true);
                            linksToRemove.add(link);
                        }
                    }
                }
                baseItemLinkRepository.save(linksToRemove);
                // The change log is told about every unselected id, including ones that had no
                // link to this objective.
                changeLogServiceImpl.updateBaseItems(unSelectedGroupIds);
            }

            // The meta map is forwarded only when the client sent a non-empty one, and its event
            // is always set to NEW_OBJECTIVES.
            if (!pushMeta.isEmpty()) {
                pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
                pushJson.put("metaMap", gson.toJson(pushMeta));
            }

            pushJson.put("push", "Self");
            pushJson.put("action", "linkToTeamAndGroups");
            pushJson.put("data", dataMap);

            // Only the push message is serialized here, and with Jackson, so PushInclusionStrategy
            // applies only to the metaMap string. A serialization failure is logged and swallowed,
            // and the links saved above stay saved and are still returned.
            try {
                PushSender.sendMsg(mapper.writeValueAsString(pushJson));
            } catch (JsonProcessingException e) {
                String err = StringUtils.getTraceString(e);
                LOGGER.error(err);
            }
        } catch (Exception e) {
            LOGGER.error("Error while saving weights of KR");
            throw e;
        }

        return response;
    }


    /**
     * Order matters here. Active board items must be filled in first, because linkedItems is what
     * the parent ids are collected from. Child items can only be fetched after each VO has its
     * parent ids.
     */
    private void fetchLinkedItemsForSessions(List<ObjectiveServiceVO> objectiveServiceVOList) {
        Map<String, List<Session>> sessionMap = objectiveServiceDAO.findSessionsByBaseItemLinksOfAllSessions(objectiveServiceVOList);

        HashMap<String, Boolean> addFieldInItem = new HashMap<>();
        addFieldInItem.put("featureStoryPoints", false);
        externalEntitiesService.setActiveBoardItemsForAllSessions(sessionMap, objectiveServiceVOList, addFieldInItem);
        String tenant = null;
        // The tenant of the first VO is used for the whole batch, so all VOs are expected to share
        // one tenant. It stays null on an empty list.
        if (PropertyValidator.isValid(objectiveServiceVOList)) {
            tenant = objectiveServiceVOList.get(0).getTenant();
        }
        objectiveServiceVOList.forEach(objectiveServiceVO -> {
            List<Item> linkedItems = objectiveServiceVO.getLinkedItems();
            if (PropertyValidator.isValid(linkedItems)) {
                List<String> parentIds = new LinkedList<>();
                for (Item item : linkedItems) {
                    // Only Feature items become parents whose child items get attached. Every
                    // linked item needs a non-null type.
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
                    if (item.getType().equals("Feature") && PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                        item.setSubItems(parentChildItemsMap.get(item.getId()));
                    }
                }
            }
            objectiveServiceVO.setLinkedItems(linkedItems);
        });
    }

    /**
     * A given objective takes precedence, and its own links are used. objectiveAndKrLinks is used
     * only when objective is null.
     */
    public HashMap<String, Object> fetchLinkedItems(BaseItem objective, List<BaseItemLink> objectiveAndKrLinks) {
        HashMap<String, Object> activeBoardItemsMap = new HashMap<>();

        // A set is used so that each session is loaded once, however many links point into it.
        Set<String> sessionIds = new HashSet<>();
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

        ArrayList<String> sessionList = new ArrayList<>(sessionIds);

        List<Session> sessions = sessionRepository.findByIdIn(sessionList);

        HashMap<String, Boolean> addFieldInItem = new HashMap<>();
        addFieldInItem.put("sessionBoards", false);
        addFieldInItem.put("featureStoryPoints", false);
        activeBoardItemsMap = externalEntitiesService.setActiveBoardItems(objective, sessions, null, new HashMap<>(), objectiveAndKrLinks, addFieldInItem);


        List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");



        if (PropertyValidator.isValid(linkedItems)) {
            List<String> parentIds = new ArrayList<>();
            for (Item item : linkedItems) {
                if (item.getType().equals("Feature")) {
                    parentIds.add(item.getId());
                }
            }
            // Child items are fetched with the tenant of the first loaded session. The tenant is
            // null when no session was found.
            String tenant = null;
            if (PropertyValidator.isValid(sessions)) {
                tenant = sessions.get(0).getTenant();
            }
            Map<String, List<Item>> parentChildItemsMap = externalEntitiesService.fetchChildItemsGroupedByParentId(parentIds, tenant);
            if (PropertyValidator.isValid(parentChildItemsMap)) {
                for (Item item : linkedItems) {
                    if (item.getType().equals("Feature") && PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                        item.setSubItems(parentChildItemsMap.get(item.getId()));
                    }
                }
            }

            // This sorts the link list in place, so when an objective is given, its own
            // getBaseItemLinks() list is left reordered by sequence. Every link needs a non-null
            // sequence for this comparator.
            baseItemLinks.sort(Comparator.comparing(BaseItemLink::getSequence));

            Map<String, Integer> baseItemLinkOrder = new HashMap<>();
            for (int i = 0; i < baseItemLinks.size(); i++) {
                // If two links carry the same item id, the later index overwrites the earlier one,
                // so that item takes the position of its last link in sequence order.
                baseItemLinkOrder.put(baseItemLinks.get(i).getItemId(), i);
            }

            // List.sort is stable, so linked items that have no link entry keep their relative
            // order and go last via Integer.MAX_VALUE. For example, with links for B at sequence 1
            // and A at sequence 2, the order is B=0 and A=1, and an unlinked C sorts after both.
            linkedItems.sort(Comparator.comparingInt(item -> baseItemLinkOrder.getOrDefault(item.getId(), Integer.MAX_VALUE)));

            activeBoardItemsMap.put("linkedItems", linkedItems);
        }

        // The computed lists are copied onto the objective only when one was given. The returned
        // map carries them in both cases.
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
        // Without an id, nothing is read or written and null is returned.
        if (PropertyValidator.isValid(requestBody.get("id"))) {

            String id = (String) requestBody.get("id");

            BaseItem item = baseItemRepository.findOne(id);

            HashMap<String, Object> baseItemIdToLinksMap = (HashMap<String, Object>) requestBody.get("baseItemIdToLinksMap");

            List<BaseItem> baseItems = new ArrayList<>();

            // Each value is a JSON string of one BaseItemLink. It is parsed, saved, and appended
            // to that base item's links, and a list is created when the item has none. Keys with
            // no matching base item are skipped, because only found items are iterated.
            if (PropertyValidator.isValid(baseItemIdToLinksMap)) {
                Set<String> baseItemIds = baseItemIdToLinksMap.keySet();
                baseItems = baseItemRepository.findByIdIn(new ArrayList<>(baseItemIds));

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

    /**
     * Only active PARENT_OKR links contribute to the list. When the objective has no links, its
     * baseItemList is left as it was.
     */
    private void fetchBaseItemList(BaseItem objective) {
        List<String> baseItemIds = new ArrayList<>();
        if (PropertyValidator.isValid(objective.getBaseItemLinks())) {

            for (BaseItemLink baseItemLink : objective.getBaseItemLinks()) {
                if (!baseItemLink.isArchive() && PropertyValidator.isValid(baseItemLink.getLinkType())
                        && baseItemLink.getLinkType().equals(EnumKendis.PARENT_OKR.getCode())) {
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

            if (!PropertyValidator.isValid(objective)) {
                // A missing objective is reported as a KendisException and not as null.
                throw new KendisException("Objective not found.");
            }

            fetchLinkedItems(objective, null);
            if (PropertyValidator.isValid(objective.getStatus())) {
                // The loaded status is replaced by a new Status carrying only id, title, color and
                // category. Any other fields of the stored status are not returned.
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
                // The archive flag is not checked, so an archived backlog link still counts. The
                // constant is compared first, so a null link type is simply skipped.
                if (PropertyValidator.isValid(link) && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Session enableOkr(Session body) {
        try {
            Session session = sessionRepository.findOne(body.getId());

            if (!PropertyValidator.isValid(session)) {
                throw new KendisException("Session not found.");
            }

            // Only the OKR flag is taken from the request body, and every other field of body is
            // ignored.
            session.setOkrEnabled(body.getOkrEnabled());

            sessionRepository.save(session);

            return session;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public SolutionBoard enableOkrForSolution(SolutionBoard body) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findOne(body.getId());

            if (!PropertyValidator.isValid(solutionBoard)) {
                throw new KendisException("SolutionBoard not found.");
            }

            // Only the OKR flag is copied from the request body onto the stored board.
            solutionBoard.setOkrEnabled(body.getOkrEnabled());

            solutionBoardRepository.save(solutionBoard);

            return solutionBoard;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public Session enableUncommittedObj(Session body) {
        try {
            Session session = sessionRepository.findOne(body.getId());

            if (!PropertyValidator.isValid(session)) {
                throw new KendisException("Session not found.");
            }

            // Only the uncommitted-objective flag is copied from the request body onto the stored
            // session.
            session.setUncommittedObjEnabled(body.getUncommittedObjEnabled());

            sessionRepository.save(session);

            return session;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public SolutionBoard enableUncommittedObjForSolution(SolutionBoard body) {
        try {
            SolutionBoard solutionBoard = solutionBoardRepository.findOne(body.getId());

            if (!PropertyValidator.isValid(solutionBoard)) {
                throw new KendisException("SolutionBoard not found.");
            }

            // Only the uncommitted-objective flag is copied from the request body onto the stored
            // board.
            solutionBoard.setUncommittedObjEnabled(body.getUncommittedObjEnabled());

            solutionBoardRepository.save(solutionBoard);

            return solutionBoard;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public HashMap<String, Object> getDefaultCustomViewWorkFlow() throws Exception {
        List<WorkFlow> customViewWorkFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());
        if (!PropertyValidator.isValid(customViewWorkFlows)) {
            customViewWorkFlows.add(createDefaultCustomViewWorkflow());
        }

        List<StrategicThemesType> themesTypes = strategicThemesTypeRepository.findAll();
        if (!PropertyValidator.isValid(themesTypes)) {
            themesTypes.addAll(createDefaultCustomViewTypes());
        }

        // There must always be a type marked default. If none is flagged, a "Not Specified"
        // default is created and added.
        Optional<StrategicThemesType> defaultType = themesTypes.stream().filter(StrategicThemesType::getDefault).findFirst();
        if (!defaultType.isPresent()) {
            StrategicThemesType newDefaultType = new StrategicThemesType();
            newDefaultType.setTitle("Not Specified");
            newDefaultType.setDefault(true);
            newDefaultType = strategicThemesTypeRepository.save(newDefaultType);
            themesTypes.add(newDefaultType);
        }

        List<StrategicThemePriority> themePriorities = strategicThemePriorityRepository.findAll();
        if (!PropertyValidator.isValid(themePriorities)) {
            themePriorities.addAll(createDefaultCustomViewPriorities());
        }


        // The first strategic-theme workflow is used for both the statuses and the returned
        // workflow.
        List<Status> customViewStatuses = statusRepository.findByWorkFlow(customViewWorkFlows.get(0));

        HashMap<String, Object> response = new HashMap<>();
        // Both lists are sorted by sequence, so every type and priority needs a non-null sequence.
        themesTypes.sort(Comparator.comparing(StrategicThemesType::getSequence));
        themePriorities.sort(Comparator.comparing(StrategicThemePriority::getSequence));

        response.put("statuses", customViewStatuses);
        response.put("workflow", customViewWorkFlows.get(0));
        response.put("themeTypes", themesTypes);
        response.put("themePriorities", themePriorities);
        response.put("success", true);
        return response;
    }

    @Override
    public List<StrategicThemePriority> createDefaultCustomViewPriorities() throws Exception {
        // The five default priorities are listed from Critical down to Optional and stored in a
        // single save.
        List<StrategicThemePriority> themePriorities = Arrays.asList(
                createStrategicThemePriority("Critical"),
                createStrategicThemePriority("High"),
                createStrategicThemePriority("Medium"),
                createStrategicThemePriority("Low"),
                createStrategicThemePriority("Optional")
        );
        return strategicThemePriorityRepository.save(themePriorities);
    }

}
