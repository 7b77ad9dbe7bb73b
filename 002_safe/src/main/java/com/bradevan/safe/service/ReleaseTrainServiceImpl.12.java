package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.MilestoneLinkedItemView;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ExternalEntitiesService externalEntitiesService;

    @Override
    public Map<String, Object> fetchPiItemsLinkedWithMilestone(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<Item> linkedItems = new ArrayList<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String almType = KendisUtils.getValue(requestBody, "almType", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);
            Session session = sessionRepository.findOne(sessionId);

            if (!PropertyValidator.isValid(session)) {
                response.put("error", true);
                response.put("message", "Session is not valid");
                return response;
            }
            if (!PropertyValidator.isValid(milestone)) {
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            /**
             * Milestone item relations hold two kinds of PI board links:
             * - ALM links: the ALM ID is filled in milestone.itemRelations
             * - System links: only the item ID is filled in milestone.itemRelations
             *
             * Steps:
             * 1. Point ALM links whose item is not on the session's active board to the matching active item.
             * 2. Add system links for backlog-linked Jira/TFS/Kendis items found on the session's boards.
             * 3. Resolve the linked items and save them with the merged relations on the milestone.
             */
            List<BaseItemLink> itemRelations = milestone.getItemRelations();

            List<BaseItemLink> piAlmItems = itemRelations.stream()
                .filter(itemRelation -> PropertyValidator.isValid(itemRelation.getAlmItemId()) && itemRelation.getLinkType().equals(EnumKendis.PI_BOARD_ITEM.getCode()))
                .collect(Collectors.toList());

            if (PropertyValidator.isValid(piAlmItems)) {
                List<String> ids = piAlmItems.stream().map(BaseItemLink::getAlmItemId).collect(Collectors.toList());
                List<Item> activeItems = new ArrayList<>();

                if (almType.equals("jira")) {
                    activeItems = itemRepository.findByJiraIdInAndSessionBoardsIdIn(ids, Collections.singletonList(session.getActiveSessionBoard()));
                } else if (almType.equals("tfs")) {
                    activeItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(ids, Collections.singletonList(session.getActiveSessionBoard()));
                }

                if (PropertyValidator.isValid(activeItems)) {
                    Map<String, Item> activeItemsMap = activeItems.stream()
                        .collect(Collectors.toMap(BaseEntity::getId, activeItem -> activeItem));

                    List<BaseItemLink> inactiveBoardItemLinks = piAlmItems.stream()
                        .filter(relation -> !activeItemsMap.containsKey(relation.getItemId()))
                        .collect(Collectors.toList());

                    for (BaseItemLink link : inactiveBoardItemLinks) {
                        Item matchingActiveItem = null;

                        if (almType.equals("jira")) {
                            matchingActiveItem = activeItems.stream()
                                .filter(activeItem -> activeItem.getJiraId().equals(link.getAlmItemId()))
                                .findFirst()
                                .orElse(null);
                        } else if (almType.equals("tfs")) {
                            matchingActiveItem = activeItems.stream()
                                .filter(activeItem -> activeItem.getTfsId().equals(link.getAlmItemId()))
                                .findFirst()
                                .orElse(null);
                        }

                        if (PropertyValidator.isValid(matchingActiveItem)
                            && link.getSessionId().equals(sessionId)
                            && link.getAlmType().equals(almType)
                            && (almType.equals("jira")
                            && link.getAlmItemId().equals(matchingActiveItem.getJiraId())
                            || almType.equals("tfs") && link.getAlmItemId().equals(matchingActiveItem.getTfsId()))) {
                            link.setItemId(matchingActiveItem.getId());
                            link.setId(link.getLinkType() + "_" + matchingActiveItem.getId());
                        }
                    }
                }
            }

            List<BaseItemLink> backlogItemRelations = itemRelations.stream()
                .filter(itemRelation -> EnumKendis.BACKLOG_ITEM.getCode().equals(itemRelation.getLinkType()))
                .collect(Collectors.toList());

            List<BaseItemLink> piBoardItemRelations = itemRelations.stream()
                .filter(itemRelation -> EnumKendis.PI_BOARD_ITEM.getCode().equals(itemRelation.getLinkType()))
                .collect(Collectors.toList());

            List<String> tfsIds = new ArrayList<>();
            List<String> jiraIds = new ArrayList<>();
            List<String> kendisIds = new ArrayList<>();

            for (BaseItemLink link : backlogItemRelations) {
                String almItemId = link.getAlmItemId();
                if ("jira".equals(link.getAlmType())) {
                    jiraIds.add(almItemId);
                } else if ("tfs".equals(link.getAlmType())) {
                    tfsIds.add(almItemId);
                } else {
                    kendisIds.add(link.getBaseItemId());
                }
            }

            if ("jira".equals(almType)) {
                jiraIds.removeIf(id -> piBoardItemRelations.stream()
                    .anyMatch(itemRelation -> id.equals(itemRelation.getAlmItemId()) && almType.equals(itemRelation.getAlmType())
                        && sessionId.equals(itemRelation.getSessionId())));

                if (PropertyValidator.isValid(jiraIds)) {
                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("jiraId").in(jiraIds));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setAlmItemId(item.getJiraId());
                            link.setAlmType(almType);
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            } else if ("tfs".equals(almType)) {
                tfsIds.removeIf(id -> piBoardItemRelations.stream()
                    .anyMatch(itemRelation -> id.equals(itemRelation.getAlmItemId()) && almType.equals(itemRelation.getAlmType())
                        && sessionId.equals(itemRelation.getSessionId())));

                if (PropertyValidator.isValid(tfsIds)) {
                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);

                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("tfsId").in(tfsIds));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setAlmItemId(item.getTfsId());
                            link.setAlmType(almType);
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            }

            if (PropertyValidator.isValid(kendisIds)) {
                List<BacklogItem> linkedBacklogKendisItems = backlogItemRepository.findByIdIn(kendisIds);

                if (PropertyValidator.isValid(linkedBacklogKendisItems)) {
                    List<String> linkedKeys = linkedBacklogKendisItems.stream()
                        .map(BacklogItem::getKendisKey)
                        .collect(Collectors.toList());

                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);

                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("kendisKey").in(linkedKeys));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            }

            if (PropertyValidator.isValid(piBoardItemRelations)) {
                HashMap<String, Boolean> addFieldInItem = new HashMap<>();
                addFieldInItem.put("sessionBoards", false);
                addFieldInItem.put("featureStoryPoints", false);

                HashMap<String, Object> activeBoardItemsMap = externalEntitiesService.setActiveBoardItems(milestone, Collections.singletonList(session), null,
                    new HashMap<>(), piBoardItemRelations, addFieldInItem);

                linkedItems = KendisUtils.getListValue(activeBoardItemsMap, "linkedItems", Item.class);
                Map<String, Object> updatedLinkedItemsById = new HashMap<>();

                if (PropertyValidator.isValid(linkedItems)) {
                    List<String> parentIds = new ArrayList<>();
                    for (Item item : linkedItems) {
                        if (item.getType().equals("Feature")) {
                            parentIds.add(item.getId());
                        }
                    }
                    String tenant = session.getTenant();
                    Map<String, List<Item>> parentChildItemsMap = externalEntitiesService.fetchChildItemsGroupedByParentId(parentIds, tenant);

                    if (PropertyValidator.isValid(parentChildItemsMap)) {
                        for (Item item : linkedItems) {
                            if (item.getType().equals("Feature")) {
                                if (PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                                    item.setSubItems(parentChildItemsMap.get(item.getId()));
                                }
                            }
                        }
                    }
                    activeBoardItemsMap.put("linkedItems", linkedItems);

                    for (BaseItemLink link : piBoardItemRelations) {
                        if (PropertyValidator.isValid(link.getLinkedItemById())) {
                            updatedLinkedItemsById.putAll(link.getLinkedItemById());
                        }
                    }

                    for (Item linkedItem : linkedItems) {
                        String linkedItemId = linkedItem.getId();

                        if (PropertyValidator.isValid(linkedItem.getJiraId())) {
                            updateLinkedItemById(updatedLinkedItemsById, linkedItem, linkedItemId, "jiraId", linkedItem.getJiraId(), piBoardItemRelations);
                        } else if (PropertyValidator.isValid(linkedItem.getTfsId())) {
                            updateLinkedItemById(updatedLinkedItemsById, linkedItem, linkedItemId, "tfsId", linkedItem.getTfsId(), piBoardItemRelations);
                        }
                    }
                }

                List<String> linkedItemsIds = KendisUtils.getListValue(activeBoardItemsMap, "linkedItemsIds", String.class);
                List<BaseItemLink> combinedItemRelations = new ArrayList<>(backlogItemRelations);
                combinedItemRelations.addAll(piBoardItemRelations);
                milestone.setItemRelations(combinedItemRelations);
                milestone.setLinkedItems(linkedItems);
                milestone.setLinkedItemsIds(linkedItemsIds);
                milestone.setLinkedItemsById(updatedLinkedItemsById);
                milestone = backlogItemRepository.save(milestone);

                response.put("linkedItemsIds", linkedItemsIds);
                response.put("linkedItemsById", updatedLinkedItemsById);

            }

            response.put("success", true);
            response.put("linkedItems", MilestoneLinkedItemView.fromAll(linkedItems));
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    private void updateLinkedItemById(Map<String, Object> linkedItemsById, Item linkedItem,
                                      String linkedItemId, String idField, String idValue,
                                      List<BaseItemLink> itemRelations) {
        for (Map.Entry<String, Object> entry : linkedItemsById.entrySet()) {
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            if (PropertyValidator.isValid(itemMap) && idValue.equals(itemMap.get(idField)) && !entry.getKey().equals(linkedItemId)) {
                String oldKey = entry.getKey();
                updateItemRelation(itemRelations, linkedItemId, oldKey);
            }
        }
    }

    private void updateItemRelation(List<BaseItemLink> itemRelations, String newItemId, String oldItemId) {
        for (BaseItemLink link : itemRelations) {
            if (oldItemId.equals(link.getItemId())) {
                link.setItemId(newItemId);
                link.setLinkedItemById(Collections.singletonMap(newItemId, link.getLinkedItemById().get(oldItemId)));
            }
        }
    }

    @Override
    public Map<String, Object> unlinkPiItemsLinkedWithMilestone(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);
            String itemId = KendisUtils.getValue(requestBody, "itemId", String.class);
            String almType = KendisUtils.getValue(requestBody, "almType", String.class);

            if(!PropertyValidator.isValid(sessionId)){
                response.put("error", true);
                response.put("message", "Session Id is not valid");
                return response;
            }
            if(!PropertyValidator.isValid(itemId)){
                response.put("error", true);
                response.put("message", "Item Id is not valid");
                return response;
            }

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);

            if(!PropertyValidator.isValid(milestone)){
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            List<BaseItemLink> itemRelations = milestone.getItemRelations();
            BaseItemLink matchingLink = itemRelations.stream()
                .filter(item -> sessionId.equals(item.getSessionId())
                    && EnumKendis.PI_BOARD_ITEM.getCode().equals(item.getLinkType())
                    && itemId.equals(item.getItemId()))
                .findFirst()
                .orElse(null);

            if (PropertyValidator.isValid(matchingLink) && PropertyValidator.isValid(matchingLink.getAlmItemId())) {
                String almItemId = matchingLink.getAlmItemId();
                itemRelations.removeIf(baseItemLink ->
                    (baseItemLink.getAlmType() != null && baseItemLink.getAlmItemId() != null) &&
                        baseItemLink.getAlmType().equals(almType) && baseItemLink.getAlmItemId().equals(almItemId));
            } else {
                itemRelations.removeIf(baseItemLink ->
                    PropertyValidator.isValid(baseItemLink.getItemId()) && itemId.equals(baseItemLink.getItemId()));
            }
            milestone.setItemRelations(itemRelations);

            milestone = backlogItemRepository.save(milestone);
            response.put("success", true);
            response.put("milestone", milestone);
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @Override
    public Map<String, Object> deleteMilestoneFromPi(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);
            String releaseTrainId = KendisUtils.getValue(requestBody, "releaseTrainId", String.class);

            if(!PropertyValidator.isValid(sessionId)){
                response.put("error", true);
                response.put("message", "Session ID is not valid");
                return response;
            }
            if(!PropertyValidator.isValid(releaseTrainId)){
                response.put("error", true);
                response.put("message", "Release Train ID is not valid");
                return response;
            }

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);

            if(!PropertyValidator.isValid(milestone)){
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            milestone.getBoardRelations().removeIf(boardRelation ->
                sessionId.equals(boardRelation.getSessionId())
                    && releaseTrainId.equals(boardRelation.getReleaseTrainId())
                    && EnumKendis.ART_BOARD_LINK.getCode().equals(boardRelation.getLinkType())
            );
            milestone.getItemRelations().removeIf(itemRelation ->
                PropertyValidator.isValid(itemRelation.getSessionId())
                    && sessionId.equals(itemRelation.getSessionId())
                    && EnumKendis.PI_BOARD_ITEM.getCode().equals(itemRelation.getLinkType())
            );

            milestone = backlogItemRepository.save(milestone);
            response.put("success", true);
            response.put("milestone", milestone);
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @Override
    public Map<String, Object> searchCollections(String searchQuery, String tenant) {
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            Query query = new Query();
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query.addCriteria(Criteria.where("isModule").is(false));
            String options = "i";
            // The search text is matched literally, not as a regular expression
            Criteria titleCriteria = Criteria.where("title").regex(Pattern.quote(searchQuery), options);
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("rowStatus").is(0));
            query.addCriteria(titleCriteria);

            List<WorkSpace> collections = mongoTemplate.find(query, WorkSpace.class);

            responseJson.put("success", true);
            responseJson.put("collections", collections);
        } catch (Exception e) {
            LOGGER.error("Error searching collections: ", e);
            responseJson.put("success", false);
            responseJson.put("error", "Failed to search collections");
        }

        return responseJson;
    }

    @Override
    public Map<String, Object> searchFromALM(Map<String, Object> requestBody) throws Exception {

        Map<String, Object> responseJson = new HashMap<>();
        Gson gson = new Gson();
        String almId = (String) requestBody.get("almAccountId");
        AlmAccount almAccount = almAccountRepository.findById(almId);
        String query = (String) requestBody.get("query");
        String type = (String) requestBody.get("type");
        String url = null;
        String result = "";
        if (almAccount.getType().equals("jira")) {

            if (type.equalsIgnoreCase("user")) {

                if (almAccount.getUrl().contains("atlassian.net")) {
                    url = "/rest/api/2/user/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
                } else {
                    url = "/rest/api/2/user/picker?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
                }
            } else {
                url = "/rest/greenhopper/1.0/sprint/picker?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());

            }

            try {
                result = almSyncService.searchFromJira(url, almAccount);
                responseJson.put("success", true);

            } catch (BradevanJiraException e) {
                if (e.getCode() == 401) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 401);
                } else if (e.getCode() == 404) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 404);
                }
            }
        } else {
            try {
                result = tfsUtils.getUsers("10", query, almAccount);
                responseJson.put("success", true);

            } catch (BradevanJiraException e) {
                if (e.getCode() == 401) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 401);
                } else if (e.getCode() == 404) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 404);
                }
            }
        }
        responseJson.put("result", result);
        return responseJson;
    }


}
