package com.bradevan.safe.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private MongoTemplate mongoTemplate;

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
            // ALM-linked items keep their description read-only.
            if (!PropertyValidator.isValid(item.getAlmAccountId())) {
                item.setDescription((String) value);
            } else {
                LOGGER.info("Ignoring description write for ALM-linked item " + item.getId() + " (read-only on modern card)");
            }
        } else if ("status".equals(field)) {
            Map<String, Object> statusMap = (Map<String, Object>) value;
            item.setStatus(new Status((String) statusMap.get("id")));
        } else if ("itemType".equals(field) || "responsibles".equals(field) || "Color".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            if ("itemType".equals(field)) {
                updateItemKey(item, Collections.singletonMap(field, value), (String) item.getFields().get("itemType"));
                if ("Milestone".equals(value)) {
                    item.getFields().remove("EndDate");
                } else if ("Phase".equals(value)) {
                    // A Phase carries an EndDate: default it to StartDate plus one day when
                    // the start date can be read, otherwise to the StartDate value itself.
                    Object phaseStartDate = item.getFields().get("StartDate");
                    Object phaseEndDate = phaseStartDate;
                    try {
                        ZonedDateTime parsedPhaseStart = null;
                        if (phaseStartDate instanceof String && PropertyValidator.isValid((String) phaseStartDate)) {
                            parsedPhaseStart = ZonedDateTime.parse((String) phaseStartDate);
                        } else if (phaseStartDate instanceof java.util.Date) {
                            parsedPhaseStart = ((java.util.Date) phaseStartDate).toInstant().atZone(ZoneOffset.UTC);
                        } else if (phaseStartDate instanceof Number) {
                            parsedPhaseStart = Instant.ofEpochMilli(((Number) phaseStartDate).longValue()).atZone(ZoneOffset.UTC);
                        }
                        if (parsedPhaseStart != null) {
                            phaseEndDate = parsedPhaseStart.plusDays(1).format(DateTimeFormatter.ISO_DATE_TIME);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Could not derive Phase end date from start date '" + phaseStartDate + "' for item " + item.getId());
                    }
                    item.getFields().put("EndDate", phaseEndDate);
                }
            }
            item.getFields().put(field, value);
        } else if ("StartDate".equals(field) || "EndDate".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            Date dateValue = PropertyValidator.parseDate((String) value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            if (dateValue != null) {
                item.getFields().put(field, ZonedDateTime.parse((String) value).format(DateTimeFormatter.ISO_DATE_TIME));
            }
        }
    }

    private void updateFields(BacklogItem item, Map<String, Object> fieldsMap) {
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
            if (value instanceof String) {
                String strValue = (String) value;
                if (!strValue.isEmpty()) {
                    if ("StartDate".equals(key) || "EndDate".equals(key)) {
                        item.getFields().put(key, ZonedDateTime.parse(strValue).format(DateTimeFormatter.ISO_DATE_TIME));
                    } else {
                        if (!key.equalsIgnoreCase("lastKey")) {
                            item.getFields().put(key, value);
                        }
                    }
                }
            } else {
                item.getFields().put(key, value);
            }
        }
    }

    private void updateItemKey(BacklogItem item, Map<String, Object> fieldsMap, String itemType) {
        if (PropertyValidator.isValid(itemType)) {
            String lastKey = (String) item.getFields().getOrDefault("lastKey", null);
            if (PropertyValidator.isValid(lastKey) && !itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                String currentKey = item.getKendisKey();
                item.setKendisKey(lastKey);
                item.getFields().put("lastKey", currentKey);
            } else if (!itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                if (!item.getFields().containsKey("lastKey")) {
                    item.getFields().put("lastKey", item.getKendisKey());
                }
                item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
            }
        } else {
            item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
        }
    }

    private void linkMilestoneWithBoard(BacklogItem item, String boardId, String releaseTrainId, Boolean isProgramBoardMilestone, Boolean isRoadmapMilestone, Boolean isOkrMilestone, Boolean isObjCustomViewMilestone) {
        if (isProgramBoardMilestone) {
            Session session = sessionRepository.findById(boardId);
            if (PropertyValidator.isValid(session)) {
                boolean sessionLinked = item.getBoardRelations().stream().anyMatch(relation -> relation.getSessionId().equals(session.getId()));
                if (!sessionLinked) {
                    item.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
                }
            }
        } else if (isRoadmapMilestone) {
            Board board = (Board) boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.ROADMAP_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
            }
            boardRepository.save(board);
        } else if (isOkrMilestone) {
            Board board = (Board) boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                // Objective custom view milestones get their own link type; the others
                // are linked to the OKR roadmap.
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
            }
            boardRepository.save(board);
        } else {
            Board board = (Board) boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.TIMELINE_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
            }
            boardRepository.save(board);
        }
    }

    @Override
    public Map<String, Object> linkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, true);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    @Override
    public Map<String, Object> unlinkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, false);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    private Map<String, Object> processLinking(HashMap<String, Object> params, boolean isLinking) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            String backlogItemId = getParam(params, "backlogItemId", new TypeReference<String>() {});
            List<String> itemIds = getParam(params, isLinking ? "itemsToLink" : "itemsToUnlink", new TypeReference<List<String>>() {});
            String itemType = getParam(params, "itemType", new TypeReference<String>() {});
            String artId = getParam(params, "releaseTrainId", new TypeReference<String>() {});

            if (!PropertyValidator.isValid(backlogItemId) || !PropertyValidator.isValid(itemIds)) {
                throw new IllegalArgumentException(isLinking ? "Failed to link items due to invalid parameters" : "Failed to unlink items due to invalid parameters");
            }

            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                throw new IllegalArgumentException("Invalid Backlog Item");
            }
            if (!PropertyValidator.isValid(itemType) || !EnumKendis.MILESTONE.getCode().equals(itemType)) {
                throw new IllegalArgumentException("Invalid Item Type");
            }

            List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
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

    private boolean processItems(BacklogItem backlogItem, List<BacklogItem> backlogItems, String artId, boolean isLinking) throws Exception {
        boolean isSuccess = false;
        for (BacklogItem currentBacklogItem : backlogItems) {
            boolean processSuccess = false;
            String almType;
            if (PropertyValidator.isValid(currentBacklogItem.getAlmAccountId())) {
                Query query = new Query();
                query.addCriteria(Criteria.where("id").is(currentBacklogItem.getAlmAccountId()));
                query.fields().include("type");
                AlmAccount almAccount = mongoTemplate.findOne(query, AlmAccount.class);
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
                if (null != milestoneLink && null != backlogLink) {
                    processSuccess = true;
                }
            } else {
                boolean isUnlinkedWithMilestone = currentBacklogItem.unlinkWithMilestone(artId, backlogItem.getId());
                boolean isUnlinkedWithBacklogItem;
                if (PropertyValidator.isValid(currentBacklogItem.getAlmItemId())) {
                    List<BaseItemLink> itemsToRemove = backlogItem.getItemRelations().stream()
                            .filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getAlmType()) &&
                                    PropertyValidator.isValid(baseItemLink.getAlmItemId()) &&
                                    baseItemLink.getAlmType().equals(almType) &&
                                    baseItemLink.getAlmItemId().equals(currentBacklogItem.getAlmItemId()))
                            .collect(Collectors.toList());
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeAll(itemsToRemove);
                } else {
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeIf(baseItemLink -> currentBacklogItem.getId().equals(baseItemLink.getBaseItemId()));
                }
                processSuccess = isUnlinkedWithMilestone || isUnlinkedWithBacklogItem;
            }
            isSuccess = isSuccess || processSuccess;
        }
        return isSuccess;
    }

    private Map<String, Object> handleException(Exception e) {
        Map<String, Object> errorResult = new HashMap<>();
        errorResult.put("success", false);
        errorResult.put("error", e.getMessage());
        return errorResult;
    }

    private <T> T getParam(HashMap<String, Object> params, String key, TypeReference<T> typeReference) {
        ObjectMapper objectMapper = new ObjectMapper();
        Object value = params.get(key);
        if (null != value) {
            try {
                return (T) objectMapper.convertValue(value, typeReference);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> fetchAttachedReleaseTrains(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (params.containsKey("backlogItemId")) {
            String backlogItemId = (String) params.get("backlogItemId");
            BacklogItem backlogItem = (BacklogItem) backlogItemRepository.findOne(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // Only answer when the item carries a tenant and it matches the tenant of
                // the current user context.
                String currentTenant = null;
                try {
                    if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
                        currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
                    }
                } catch (Exception ex) {
                    LOGGER.warn("[tenant-guard] fetchAttachedReleaseTrains failed to resolve tenant", ex);
                }
                if (!PropertyValidator.isValid(currentTenant)
                        || !PropertyValidator.isValid(backlogItem.getTenant())
                        || !backlogItem.getTenant().equals(currentTenant)) {
                    LOGGER.warn("[tenant-guard] fetchAttachedReleaseTrains blocked cross-tenant read for item " + backlogItemId);
                    return result;
                }
                List<String> releaseTrains = new ArrayList<>();
                for (BaseItemLink baseItemLink : backlogItem.getItemRelations()) {
                    releaseTrains.add(baseItemLink.getReleaseTrainId());
                }
                List<WorkSpace> workSpaces = workSpaceRepository.findByIdInAndTenant(releaseTrains, currentTenant);
                result.put("attachedReleaseTrains", workSpaces);
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> createBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        String relationType = (String) params.get("relationType");
        List<String> backlogItemIds = (List<String>) params.getOrDefault("backlogItemIds", new ArrayList<>());
        String releaseTrainId = (String) params.get("releaseTrainId");
        List<String> batchIds = (List<String>) params.getOrDefault("batchIds", new ArrayList<>());
        List<String> timelineIds = (List<String>) params.getOrDefault("timelineIds", new ArrayList<>());
        List<String> programBoardIds = (List<String>) params.getOrDefault("programBoardIds", new ArrayList<>());
        List<String> roadmapIds = (List<String>) params.getOrDefault("roadmapIds", new ArrayList<>());

        if (!PropertyValidator.isValid(relationType) || !PropertyValidator.isValid(backlogItemIds)) {
            result.put("error", "Invalid Relation Type or Item Id");
            return result;
        }

        List<BacklogItem> updatedBacklogItems = new ArrayList<>();
        List<BacklogItem> archivedMilestones = new ArrayList<>();

        for (String backlogItemId : backlogItemIds) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                result.put("error", "Invalid Item");
                continue;
            }

            if (!PropertyValidator.isValid(releaseTrainId)) {
                result.put("error", "Collection is not Selected");
                continue;
            }

            handleRelationType(result, backlogItem, releaseTrainId, relationType, batchIds, timelineIds, programBoardIds, updatedBacklogItems, archivedMilestones, roadmapIds);
        }

        if (!archivedMilestones.isEmpty()) {
            result.put("archivedMilestones", archivedMilestones);
        }
        if (!updatedBacklogItems.isEmpty()) {
            result.put("updatedItems", updatedBacklogItems);
        } else {
            result.put("error", "No backlog items were updated.");
        }

        return result;
    }

}
