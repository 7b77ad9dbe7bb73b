package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogItemLog;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemLogRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ExternalEntitiesService")
public class ExternalEntitiesServiceImpl implements ExternalEntitiesService {

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BacklogItemLogRepository backlogItemLogRepository;

    @Autowired
    private BoardRepository boardRepository;

    @Autowired
    private BacklogItemRepository backlogItemRepository;

    /**
     * Builds an HTML description of each logged create and update event of an item, newest first.
     */
    @Override
    public List<String> fetchBacklogItemHistory(HashMap<String, String> requestBody) {
        String entityId = requestBody.get("entityId");
        String entityType = requestBody.get("entityType");
        String zoneOffset = requestBody.get("zoneOffset");
        Boolean isMockingMode = Objects.nonNull(requestBody.get("isMockingMode"));

        List<BacklogItemLog> itemList = backlogItemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(
                entityId,
                entityType
        );

        List<String> historyList = new ArrayList<>();

        List<String> statusIds = itemList.stream()
                .flatMap(log -> java.util.stream.Stream.of(log.getChangeTo(), log.getChangeFrom()))
                .filter(Objects::nonNull)
                .map(change -> (Map<String, Object>) change.get("status"))
                .filter(Objects::nonNull)
                .map(statusMap -> statusMap.get("id").toString())
                .collect(Collectors.toList());

        Map<String, Status> statusesMap = statusRepository.findStatusByIdIn(statusIds).stream()
                .collect(Collectors.toMap(Status::getId, status -> status));

        Set<String> allBacklogItemIds = itemList.stream()
                .flatMap(log -> {
                    Stream<String> fromItemIds = Stream.empty();
                    Stream<String> toItemIds = Stream.empty();

                    Map<String, Object> changesFrom = log.getChangeFrom();
                    Map<String, Object> changesTo = log.getChangeTo();

                    if (changesFrom != null && changesFrom.containsKey("itemRelations")
                            && PropertyValidator.isValid(changesFrom.get("itemRelations"))) {
                        fromItemIds = ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                                .stream()
                                .map(map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setThemeId((String) map.get("themeId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                })
                                .map(BaseItemLink::getBaseItemId);
                    }

                    if (changesTo != null && changesTo.containsKey("itemRelations")
                            && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                        toItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                                .stream()
                                .map(map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setThemeId((String) map.get("themeId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                })
                                .map(BaseItemLink::getBaseItemId);
                    }

                    return Stream.concat(fromItemIds, toItemIds);
                })
                .collect(Collectors.toSet());

        Map<String, BacklogItem> backlogItemsMap = backlogItemRepository.findByIdIn(new ArrayList<>(allBacklogItemIds)).stream()
                .collect(Collectors.toMap(BaseEntity::getId, item -> item));


        for (BacklogItemLog backlogItemLog : itemList) {
            StringBuilder historyString = new StringBuilder();
            if (backlogItemLog.getEventType().equals(BacklogItemLog.EventType.CREATED.toString())) {
                historyString.append("<div>");
                historyString.append("<div>" + "Created by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + backlogItemLog.getCreatedOn() + "</div>");
                historyString.append("<div> <ul>");

                Map<String, Object> changesTo = backlogItemLog.getChangeTo();

                if (changesTo.containsKey("title")) {
                    historyString.append("<li>Title changed to \"").append(escapeHtml(changesTo.get("title"))).append("\"</li>");
                }

                if (changesTo.containsKey("description")
                        && PropertyValidator.isValid(changesTo.get("description"))) {
                    historyString.append("<li>Description changed to '").append(escapeHtml(changesTo.get("description"))).append("'</li>");
                }

                if (changesTo.containsKey("status")) {
                    Map<String, Object> statusMap = (Map<String, Object>) changesTo.get("status");
                    if (statusMap.containsKey("id")) {
                        String statusId = statusMap.get("id").toString();
                        Status status = statusesMap.get(statusId);

                        if (PropertyValidator.isValid(status)) {
                            historyString.append("<li>Status changed to \"").append(escapeHtml(status.getTitle())).append("\"</li>");
                        }
                    }
                }

                if (changesTo.containsKey("fields")) {
                    Map<String, Object> fieldsMap = (Map<String, Object>) changesTo.get("fields");

                    if (fieldsMap.containsKey("itemType")) {
                        historyString.append("<li>Type changed to \"").append(escapeHtml(fieldsMap.get("itemType"))).append("\"</li>");
                    }

                    if (fieldsMap.containsKey("StartDate")) {
                        if (fieldsMap.getOrDefault("itemType", "").equals("Milestone")) {
                            historyString.append("<li>Milestone Date changed to \"")
                                    .append(formatDate(fieldsMap.get("StartDate")))
                                    .append("\"</li>");
                        } else {
                            if (PropertyValidator.isValid(fieldsMap.get("StartDate"))) {
                                historyString.append("<li>Start Date changed to \"")
                                        .append(formatDate(fieldsMap.get("StartDate")))
                                        .append("\"</li>");
                            }
                        }
                    }

                    if (fieldsMap.containsKey("EndDate")
                            && PropertyValidator.isValid(fieldsMap.get("EndDate"))) {
                        historyString.append("<li>End Date changed to \"").append(formatDate(fieldsMap.get("EndDate"))).append("\"</li>");
                    }

                    if (fieldsMap.containsKey("responsibles")
                            && PropertyValidator.isValid(fieldsMap.get("responsibles"))) {
                        List<User> users = ((List<Map<String, String>>) fieldsMap.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String toUsers = users.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed to ").append(escapeHtml(toUsers)).append(" </li>");
                        }
                    }
                }

                if (changesTo.containsKey("relations")
                        && PropertyValidator.isValid(changesTo.get("relations"))) {
                    List<String> timelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

                    if (PropertyValidator.isValid(timelineRelationIds) && !timelineRelationIds.isEmpty()) {
                        List<Board> timelines = boardRepository.findBoardByIdIn(timelineRelationIds);

                        String timelineInformation = timelines.stream()
                                .map(timeline -> timeline.getKey() + " " + timeline.getName())
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(timelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) Changed to ");
                            historyString.append(escapeHtml(timelineInformation));
                            historyString.append("</li>");
                        }
                    }
                }

                if (changesTo.containsKey("artRelationMap")
                        && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> artMap = (Map<String, Object>) changesTo.get("artRelationMap");
                    Set<String> artIds = artMap.keySet();

                    List<WorkSpace> workSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(artIds));

                    String workSpaceInformation = workSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(workSpaceInformation)) {
                        historyString.append("<li>ART Relation(s) Changed to ");
                        historyString.append(escapeHtml(workSpaceInformation));
                        historyString.append("</li>");
                    }
                }

                if (changesTo.containsKey("boardRelations")
                        && PropertyValidator.isValid(changesTo.get("boardRelations"))) {
                    List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

                    String sessionInformation = sessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(sessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changed to ");
                        historyString.append(escapeHtml(sessionInformation));
                        historyString.append("</li>");
                    }
                }

                if (changesTo.containsKey("batchRelations")
                        && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

                    String batchesInformation = batches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(batchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changed to ");
                        historyString.append(escapeHtml(batchesInformation));
                        historyString.append("</li>");
                    }
                }
                historyString.append("</ul></div>"); // Close the list and its div

                historyString.append("</div>"); // Close the main div of the created block
            } else if (backlogItemLog.getEventType().equals(BacklogItemLog.EventType.UPDATED.toString())) {
                historyString.append("<div>Updated by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + backlogItemLog.getCreatedOn() + "</div>");
                historyString.append("<div> <ul>");

                Map<String, Object> changesFrom = backlogItemLog.getChangeFrom();
                Map<String, Object> changesTo = backlogItemLog.getChangeTo();

                if (changesFrom.containsKey("title") && changesTo.containsKey("title")) {
                    String titleFrom = changesFrom.get("title").toString();
                    String titleTo = changesTo.get("title").toString();

                    if (!titleFrom.equals(titleTo)) {
                        historyString.append("<li>Title changed ")
                                .append(escapeHtml(titleFrom))
                                .append(" ---> ")
                                .append(escapeHtml(titleTo))
                                .append("</li>");
                    }
                } else if (changesTo.containsKey("title")) {
                    historyString.append("<li>Title changed None").append(" ---> ").append(escapeHtml(changesTo.get("title"))).append("</li>");
                }


                if (changesFrom.containsKey("description") && changesTo.containsKey("description")) {
                    String descriptionFrom = changesFrom.get("description").toString();
                    String descriptionTo = changesTo.get("description").toString();

                    if (!descriptionFrom.equals(descriptionTo)) {
                        historyString.append("<li>Description changed ").append(escapeHtml(changesFrom.get("description")))
                                .append(" ---> ").append(escapeHtml(changesTo.get("description"))).append("</li>");
                    }
                } else if (changesTo.containsKey("description") && PropertyValidator.isValid(changesTo.get("description"))) {
                    historyString.append("<li>Description changed None").append(" ---> ").append(escapeHtml(changesTo.get("description"))).append("</li>");
                }


                if (changesFrom.containsKey("status") && changesTo.containsKey("status")) {

                    Map<String, Object> statusMapFrom = (Map<String, Object>) changesFrom.get("status");
                    Map<String, Object> statusMapTo = (Map<String, Object>) changesTo.get("status");

                    if (statusMapFrom.containsKey("id") && statusMapTo.containsKey("id")) {
                        String fromStatusId = statusMapFrom.get("id").toString();
                        String toStatusId = statusMapTo.get("id").toString();

                        Status statusFrom = statusesMap.get(fromStatusId);
                        Status statusTo = statusesMap.get(toStatusId);

                        if (PropertyValidator.isValid(statusFrom) && PropertyValidator.isValid(statusTo) && !statusFrom.equals(statusTo)) {
                            historyString.append("<li>Status changed ")
                                    .append(" ")
                                    .append(escapeHtml(statusFrom.getTitle()))
                                    .append(" ---> ")
                                    .append(escapeHtml(statusTo.getTitle()))
                                    .append("</li>");
                        }

                    }
                }


                if (changesFrom.containsKey("fields") && changesTo.containsKey("fields")) {

                    Map<String, Object> fieldsMapFrom = (Map<String, Object>) changesFrom.get("fields");
                    Map<String, Object> fieldsMapTo = (Map<String, Object>) changesTo.get("fields");

                    String fromItemType = fieldsMapFrom.getOrDefault("itemType", "").toString();
                    String toItemType = fieldsMapTo.getOrDefault("itemType", "").toString();


                    if (!fromItemType.equals(toItemType)) {
                        historyString.append("<li>Type changed ").append(escapeHtml(fieldsMapFrom.get("itemType"))).append(" ---> ").append(escapeHtml(fieldsMapTo.get("itemType"))).append("</li>");
                    }


                    if (fieldsMapFrom.containsKey("StartDate") && fieldsMapTo.containsKey("StartDate")) {

                        String fromStartDate = fieldsMapFrom.get("StartDate").toString();
                        String toStartDate = fieldsMapTo.get("StartDate").toString();


                        if (!fromStartDate.equals(toStartDate)) {
                            if (fromItemType.equals("Milestone") && toItemType.equals("Milestone")) {
                                historyString.append("<li>Milestone Date changed ").append(formatDate(fromStartDate)).append(" ---> ").append(formatDate(toStartDate)).append("</li>");
                            } else {
                                historyString.append("<li>Start Date changed ").append(formatDate(fromStartDate)).append(" ---> ").append(formatDate(toStartDate)).append("</li>");
                            }

                        }

                    } else if (fieldsMapTo.containsKey("StartDate")) {
                        historyString.append("<li>Start Date changed None").append(" ---> ").append(formatDate(fieldsMapTo.get("StartDate"))).append("</li>");
                    }


                    if (fieldsMapFrom.containsKey("EndDate") && fieldsMapTo.containsKey("EndDate")) {
                        String fromEndDate = fieldsMapFrom.get("EndDate").toString();
                        String toEndDate = fieldsMapTo.get("EndDate").toString();

                        if (!fromEndDate.equals(toEndDate)) {
                            historyString.append("<li>End Date changed ")
                                    .append(formatDate(fromEndDate))
                                    .append(" ---> ")
                                    .append(formatDate(toEndDate))
                                    .append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("EndDate")) {
                        historyString.append("<li>End Date changed ")
                                .append(" None")
                                .append(" ---> ")
                                .append(formatDate(fieldsMapTo.get("EndDate")))
                                .append("</li>");
                    }

                    if (fieldsMapFrom.containsKey("historyTags") && fieldsMapTo.containsKey("historyTags")) {
                        List<String> fromTags = ((List<String>) fieldsMapFrom.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        List<String> toTags = ((List<String>) fieldsMapTo.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        String from = fromTags.stream().collect(Collectors.joining(", "));
                        String to = toTags.stream().collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(from) && PropertyValidator.isValid(to)) {
                            if (!from.equals(to)) {
                                historyString.append("<li>History Tags Changed from ")
                                        .append(from)
                                        .append(" ---> ")
                                        .append(to)
                                        .append("</li>");
                            }
                        } else if (PropertyValidator.isValid(from)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append(from)
                                    .append(" ---> ")
                                    .append("None")
                                    .append("</li>");
                        } else if (PropertyValidator.isValid(to)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append("None")
                                    .append(" ---> ")
                                    .append(to)
                                    .append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("historyTags")) {
                        List<String> toTags = ((List<String>) fieldsMapTo.get("historyTags")).stream()
                                .map(tag -> formatDate(tag))
                                .collect(Collectors.toList());

                        String to = toTags.stream().collect(Collectors.joining(" ,"));

                        if (PropertyValidator.isValid(to)) {
                            historyString.append("<li>History Tags Changed from ")
                                    .append("None")
                                    .append(" ---> ")
                                    .append(to)
                                    .append("</li>");
                        }
                    }

                    if (fieldsMapFrom.containsKey("responsibles") && fieldsMapTo.containsKey("responsibles")) {
                        List<User> fromResponsibles = ((List<Map<String, String>>) fieldsMapFrom.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        List<User> toResponsibles = ((List<Map<String, String>>) fieldsMapTo.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String fromUsers = fromResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        String toUsers = toResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(fromUsers) && PropertyValidator.isValid(toUsers)) {
                            if (!fromUsers.equals(toUsers)) {
                                historyString.append("<li>Responsible(s) Changed from ").append(escapeHtml(fromUsers)).append(" ---> ").append(escapeHtml(toUsers)).append("</li>");
                            }
                        } else if (PropertyValidator.isValid(fromUsers)) {
                            historyString.append("<li>Responsible(s) Changed from ").append(escapeHtml(fromUsers)).append(" ---> None").append("</li>");
                        } else if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed from None ---> ").append(escapeHtml(toUsers)).append("</li>");
                        }
                    } else if (fieldsMapTo.containsKey("responsibles")) {

                        List<User> toResponsibles = ((List<Map<String, String>>) fieldsMapTo.get("responsibles")).stream()
                                .map(map -> {
                                    User user = new User();
                                    user.setId(map.get("id"));
                                    user.setFullName(map.get("fullName"));
                                    return user;
                                })
                                .collect(Collectors.toList());

                        String toUsers = toResponsibles.stream()
                                .map(User::getFullName)
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(toUsers)) {
                            historyString.append("<li>Responsible(s) Changed from None ---> ").append(escapeHtml(toUsers)).append("</li>");
                        }
                    }
                }


                if (PropertyValidator.isValid(changesFrom.get("relations")) && PropertyValidator.isValid(changesTo.get("relations"))) {
                    List<String> oldTimelineRelationIds = ((List<Map<String, Object>>) changesFrom.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

                    List<String> newTimelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<Board> oldTimelines = boardRepository.findBoardByIdIn(oldTimelineRelationIds);
                    List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

                    String oldTimelineInformation = oldTimelines.stream()
                            .map(timeline -> timeline.getKey() + " " + timeline.getName())
                            .collect(Collectors.joining(", "));

                    String newTimelineInformation = newTimelines.stream()
                            .map(timeline -> timeline.getKey() + " " + timeline.getName())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldTimelineInformation) && PropertyValidator.isValid(newTimelineInformation)) {
                        if (!oldTimelineInformation.equals(newTimelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) changes from ");
                            historyString.append(escapeHtml(oldTimelineInformation));
                            historyString.append(" ---> " + escapeHtml(newTimelineInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldTimelineInformation)) {
                        historyString.append("<li>Timeline Relation(s) changes from ");
                        historyString.append(escapeHtml(oldTimelineInformation));
                        historyString.append(" ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newTimelineInformation)) {
                        historyString.append("<li>Timeline Relation(s) changes from None");
                        historyString.append(" ---> " + escapeHtml(newTimelineInformation));
                        historyString.append("</li>");
                    }
                } else if (PropertyValidator.isValid(changesTo.get("relations"))) {
                    List<String> newTimelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    if (PropertyValidator.isValid(newTimelineRelationIds)) {
                        List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

                        String newTimelineInformation = newTimelines.stream()
                                .map(timeline -> timeline.getKey() + " " + timeline.getName())
                                .collect(Collectors.joining(", "));

                        if (PropertyValidator.isValid(newTimelineInformation)) {
                            historyString.append("<li>Timeline Relation(s) changed from None ---> ");
                            historyString.append(escapeHtml(newTimelineInformation));
                            historyString.append("</li>");
                        }
                    }

                    historyString.append("</ul></div>");

                    historyString.append("</div>");
                }

                if (PropertyValidator.isValid(changesFrom.get("artRelationMap")) && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> oldArtRelationMap = (Map<String, Object>) changesFrom.get("artRelationMap");
                    Map<String, Object> newArtRelationMap = (Map<String, Object>) changesTo.get("artRelationMap");

                    Set<String> oldArtRelationIds = oldArtRelationMap.keySet();
                    Set<String> newArtRelationIds = newArtRelationMap.keySet();

                    List<WorkSpace> oldWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(oldArtRelationIds));
                    List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

                    String oldWorkSpaceInformation = oldWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    String newWorkSpaceInformation = newWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldWorkSpaceInformation) && PropertyValidator.isValid(newWorkSpaceInformation)) {
                        if (!oldWorkSpaceInformation.equals(newWorkSpaceInformation)) {
                            historyString.append("<li>Art Relation(s) changes from ");
                            historyString.append(escapeHtml(oldWorkSpaceInformation));
                            historyString.append(" ---> " + escapeHtml(newWorkSpaceInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append(escapeHtml(oldWorkSpaceInformation));
                        historyString.append(" ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append("None ---> " + escapeHtml(newWorkSpaceInformation));
                        historyString.append("</li>");
                    }

                } else if (PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
                    Map<String, Object> newArtRelationMap = (Map<String, Object>) changesTo.get("artRelationMap");

                    Set<String> newArtRelationIds = newArtRelationMap.keySet();

                    List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

                    String newWorkSpaceInformation = newWorkSpaces.stream()
                            .map(workSpace -> workSpace.getKey() + " " + workSpace.getTitle())
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(newWorkSpaceInformation)) {
                        historyString.append("<li>Art Relation(s) changes from ");
                        historyString.append("None ---> " + escapeHtml(newWorkSpaceInformation));
                        historyString.append("</li>");
                    }
                }

                if (PropertyValidator.isValid(changesFrom.get("boardRelations")) && PropertyValidator.isValid(changesTo.get("boardRelations"))) {

                    List<String> oldSessionBoardIds = ((List<Map<String, Object>>) changesFrom.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<String> newSessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> oldSessionBoards = sessionRepository.findSessionByIdIn(oldSessionBoardIds);
                    List<Session> newSessionBoards = sessionRepository.findSessionByIdIn(newSessionBoardIds);

                    String oldSessionInformation = oldSessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    String newSessionInformation = newSessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldSessionInformation) && PropertyValidator.isValid(newSessionInformation)) {
                        if (!oldSessionInformation.equals(newSessionInformation)) {
                            historyString.append("<li>Program Board Relation(s) Changes  ");
                            historyString.append(escapeHtml(oldSessionInformation) + " ---> " + escapeHtml(newSessionInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldSessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes  ");
                        historyString.append(escapeHtml(oldSessionInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newSessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes  ");
                        historyString.append("None ---> " + escapeHtml(newSessionInformation));
                        historyString.append("</li>");
                    }
                } else if (PropertyValidator.isValid(changesTo.get("boardRelations"))) {
                    List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                baseItemLink.setSessionId((String) map.get("sessionId"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                            .map(BaseItemLink::getSessionId)
                            .collect(Collectors.toList());

                    List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

                    String sessionInformation = sessionBoards.stream()
                            .map(Session::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(sessionInformation)) {
                        historyString.append("<li>Program Board Relation(s) Changes from None ---> ");
                        historyString.append(escapeHtml(sessionInformation));
                        historyString.append("</li>");
                    }

                }

                if (PropertyValidator.isValid(changesFrom.get("batchRelations")) && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    List<String> oldBatchIds = ((List<Map<String, Object>>) changesFrom.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<String> newBatchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> oldBatches = baseItemRepository.findByIdIn(oldBatchIds);
                    List<BaseItem> newBatches = baseItemRepository.findByIdIn(newBatchIds);

                    String oldBatchesInformation = oldBatches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    String newBatchesInformation = newBatches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(oldBatchesInformation) && PropertyValidator.isValid(newBatchesInformation)) {
                        if (!oldBatchesInformation.equals(newBatchesInformation)) {
                            historyString.append("<li>Batch Relation(s) Changes ");
                            historyString.append(escapeHtml(oldBatchesInformation) + " ---> " + escapeHtml(newBatchesInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldBatchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes ");
                        historyString.append(escapeHtml(oldBatchesInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newBatchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes ");
                        historyString.append("None ---> " + escapeHtml(newBatchesInformation));
                        historyString.append("</li>");
                    }
                } else if (changesTo.containsKey("batchRelations") && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
                    List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                            .stream()
                            .map(map -> {
                                BaseItemLink baseItemLink = new BaseItemLink();
                                baseItemLink.setLinkType((String) map.get("linkType"));
                                baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                return baseItemLink;
                            })
                            .filter(baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                            .map(BaseItemLink::getBaseItemId)
                            .collect(Collectors.toList());

                    List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

                    String batchesInformation = batches.stream()
                            .map(batch -> batch.getKey() + " " + batch.getTitle())
                            .collect(Collectors.joining(","));

                    if (PropertyValidator.isValid(batchesInformation)) {
                        historyString.append("<li>Batch Relation(s) Changes None ---> ");
                        historyString.append(escapeHtml(batchesInformation));
                        historyString.append("</li>");
                    }
                }

                if (PropertyValidator.isValid(changesFrom.get("itemRelations")) && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                    List<String> oldItemIds = ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    List<String> newItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    String oldItemsInformation = oldItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    String newItemsInformation = newItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(oldItemsInformation) && PropertyValidator.isValid(newItemsInformation)) {
                        if (!oldItemsInformation.equals(newItemsInformation)) {
                            historyString.append("<li>Item Relation(s) Changes ");
                            historyString.append(escapeHtml(oldItemsInformation) + " ---> " + escapeHtml(newItemsInformation));
                            historyString.append("</li>");
                        }
                    } else if (PropertyValidator.isValid(oldItemsInformation)) {
                        historyString.append("<li>Item Relation(s) Changes ");
                        historyString.append(escapeHtml(oldItemsInformation) + " ---> None");
                        historyString.append("</li>");
                    } else if (PropertyValidator.isValid(newItemsInformation)) {
                        historyString.append("<li>Item Relation(s) Changes ");
                        historyString.append("None ---> " + escapeHtml(newItemsInformation));
                        historyString.append("</li>");
                    }
                } else if (changesTo.containsKey("itemRelations") && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                    List<String> backlogItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                            .stream()
                            .map(map -> (String) map.get("baseItemId"))
                            .filter(allBacklogItemIds::contains)
                            .collect(Collectors.toList());

                    String itemInformation = backlogItemIds.stream()
                            .map(backlogItemsMap::get)
                            .filter(Objects::nonNull)
                            .map(BaseItem::getTitle)
                            .collect(Collectors.joining(", "));

                    if (PropertyValidator.isValid(itemInformation)) {
                        historyString.append("<li>Item Relation(s) Changes None ---> ");
                        historyString.append(escapeHtml(itemInformation));
                        historyString.append("</li>");
                    }
                }
            }
            historyList.add(historyString.toString());
        }
        Collections.reverse(historyList);
        return historyList;
    }

    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
