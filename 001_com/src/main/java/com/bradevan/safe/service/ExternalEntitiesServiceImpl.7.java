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

/**
 * Spring bean registered under the name "ExternalEntitiesService". Its only fields are the
 * injected repositories, so every call works only on the data it loads itself.
 */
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

  // Builds the HTML change history of an item from its logged create and update events, newest first.
  @Override
  public List<String> fetchBacklogItemHistory(HashMap<String, String> requestBody) {
    // The request is a flat string map. "entityId" and "entityType" choose which logs are read. A
    // missing key gives null, which is handed to the query unchanged.
    String entityId = requestBody.get("entityId");
    String entityType = requestBody.get("entityType");
    String zoneOffset = requestBody.get("zoneOffset");
    Boolean isMockingMode = (null != requestBody.get("isMockingMode"));
    // Logs arrive in ascending createdOn order. historyList follows the same order until the
    // reversal at the end.
    List<BacklogItemLog> itemList =
    backlogItemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(entityId, entityType);
    List<String> historyList = new ArrayList<>();
    // Status ids are gathered from both sides of every log, so one query resolves every status the
    // loop will print instead of one query per log. A "status" map without an "id" entry throws
    // here, because toString is called on the null value.
    List<String> statusIds =
        itemList.stream()
            .flatMap(log -> Stream.of(log.getChangeTo(), log.getChangeFrom()))
            .filter(Objects::nonNull)
            .map(change -> (Map<String, Object>) change.get("status"))
            .filter(Objects::nonNull)
            .map(statusMap -> statusMap.get("id").toString())
            .collect(Collectors.toList());
    // Collectors.toMap throws IllegalStateException on a repeated key. This relies on the query
    // returning each status once, even though statusIds can hold the same id many times because it
    // is gathered from both sides of every log. An id with no stored status is simply absent from
    // the map, and the line that would use it is left out further down.
    Map<String, Status> statusesMap =
        statusRepository.findStatusByIdIn(statusIds).stream()
            .collect(Collectors.toMap(BaseEntity::getId, status -> status));

    // Every related item id named in any "itemRelations" list, before or after the change, across
    // all logs. Collecting into a set folds repeats, so three logs naming the same item still
    // cause only one lookup.
    Set<String> allBacklogItemIds =
      itemList.stream()
          .flatMap(
              log -> {
                Stream<String> fromItemIds = Stream.empty();
                Stream<String> toItemIds = Stream.empty();
                Map<String, Object> changesFrom = log.getChangeFrom();
                Map<String, Object> changesTo = log.getChangeTo();
                // A side is read only when the key exists and its value passes isValid. A log
                // without item relations therefore contributes an empty stream rather than
                // failing.
                if (changesFrom != null
                    && changesFrom.containsKey("itemRelations")
                    && PropertyValidator.isValid(changesFrom.get("itemRelations"))) {
                  // Each relation entry contributes its "baseItemId".
                  fromItemIds =
                      ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                          .stream()
                              .map(
                                  map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                  })
                              .map(BaseItemLink::getBaseItemId);
                }
                if (changesTo != null
                    && changesTo.containsKey("itemRelations")
                    && PropertyValidator.isValid(changesTo.get("itemRelations"))) {
                  toItemIds =
                      ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                          .stream()
                              .map(
                                  map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setArchive((Boolean) map.get("archive"));
                                    return baseItemLink;
                                  })
                              .map(BaseItemLink::getBaseItemId);
                }
                return Stream.concat(fromItemIds, toItemIds);
              })
          .collect(Collectors.toSet());
    // One query loads every related item, and the map lets the loop resolve titles by id. Ids that
    // are not found stay out of the map and are dropped later by the nonNull filter.
    Map<String, BacklogItem> backlogItemsMap =
      backlogItemRepository.findByIdIn(new ArrayList<>(allBacklogItemIds)).stream()
          .collect(Collectors.toMap(BaseEntity::getId, item -> item));
    // Every log adds exactly one entry to historyList, even when nothing inside it produces a
    // line. An event type that is neither CREATED nor UPDATED adds an empty string, so the result
    // always has as many entries as there are logs.
    for (BacklogItemLog backlogItemLog : itemList) {
      StringBuilder historyString = new StringBuilder();
      // getEventType must not be null, or equals throws.
      if (backlogItemLog
          .getEventType()
          .equals(BacklogItemLog.EventType.CREATED.toString())) {
        historyString.append("<div>");
        // Every value taken from a log is escaped because the result is returned as HTML.
        // createdOn is printed as stored, not passed through formatDate.
        historyString.append("<div>Created by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + escapeHtml(backlogItemLog.getCreatedOn()) + "</div>");
        historyString.append("<div> <ul>");
        // A CREATED log must carry changeTo, or the first containsKey throws.
        Map<String, Object> changesTo = backlogItemLog.getChangeTo();
        // The title is shown whenever its key is present. The description below must also pass
        // isValid.
        if(changesTo.containsKey("title")) {
          historyString.append("<li>Title changed to \"" + escapeHtml(changesTo.get("title")) + "\"</li>");
        }
        if(changesTo.containsKey("description")
            && PropertyValidator.isValid(changesTo.get("description"))) {
          // The description is wrapped in single quotes, which is why escapeHtml also encodes the
          // apostrophe.
          historyString.append("<li>Description changed to '" + escapeHtml(changesTo.get("description")) + "'</li>");
        }
        // The "status" value is cast unchecked, so a value that is not a map throws
        // ClassCastException. The id is resolved through statusesMap, and a status that is no
        // longer stored produces no line.
        if(changesTo.containsKey("status")) {
          Map<String, Object> statusMap = (Map<String, Object>) changesTo.get("status");
          if (statusMap.containsKey("id")) {
            String statusId = statusMap.get("id").toString();
            Status status = statusesMap.get(statusId);
            if (PropertyValidator.isValid(status)) {
              historyString.append(
                      "<li>Status changed to \""
                              + escapeHtml(status.getTitle())
                              + "\"</li>");
            }
          }
        }
        // The "fields" value must be a map, under the same unchecked cast.
        if(changesTo.containsKey("fields")) {
          Map<String, Object> fieldsMap = (Map<String, Object>) changesTo.get("fields");
          if (fieldsMap.containsKey("itemType")) {
            historyString.append("<li>Type changed to \"" + escapeHtml(fieldsMap.get("itemType")) + "\"</li>");
          }
          if(fieldsMap.containsKey("StartDate")) {
            // Without an "itemType", the default "" never equals "Milestone", so the date is
            // labelled as a start date. A Milestone date is printed even when its value fails
            // isValid, while a plain start date has to pass it.
            if (fieldsMap.getOrDefault("itemType", "").equals("Milestone")) {
              historyString.append(
                      "<li>Milestone Date changed to \""
                              + escapeHtml(formatDate(fieldsMap.get("StartDate")))
                              + "\"</li>");
            } else if (PropertyValidator.isValid(fieldsMap.get("StartDate"))) {
              historyString.append(
                      "<li>Start Date changed to \""
                              + escapeHtml(formatDate(fieldsMap.get("StartDate")))
                              + "\"</li>");
            }
          }
          if(fieldsMap.containsKey("EndDate")
              && PropertyValidator.isValid(fieldsMap.get("EndDate"))) {
                historyString.append(
                    "<li>End Date changed to \""
                        + escapeHtml(formatDate(fieldsMap.get("EndDate")))
                        + "\"</li>");
          }
          // Responsibles arrive as a list of maps with "id" and "fullName". Only the names reach
          // the output, joined with ", ".
          if(fieldsMap.containsKey("responsibles")
              && PropertyValidator.isValid(fieldsMap.get("responsibles"))) {
                List<User> users = ((List<Map<String, Object>>)fieldsMap.get("responsibles")).stream().map(map -> {
                  User user = new User();
                  user.setId((String)map.get("id"));
                  user.setFullName((String)map.get("fullName"));
                  return user;
                }).collect(Collectors.toList());

                String toUsers = users.stream().map(user -> escapeHtml(user.getFullName())).collect(Collectors.joining(", "));

                if(PropertyValidator.isValid(toUsers)) {
                  historyString.append("<li>Responsible(s) Changed to "+ toUsers + " </li>");
                }

          }
        }
        // Only links whose linkType equals the TIMELINE_RELATION code count as timelines. Every
        // entry must have a linkType, since equals is called on it.
        if(changesTo.containsKey("relations")
        && PropertyValidator.isValid(changesTo.get("relations"))) {

        List<String> timelineRelationIds = ((List<Map<String, Object>>) changesTo.get("relations"))
                .stream().map(map -> {
              BaseItemLink baseItemLink = new BaseItemLink();
              baseItemLink.setLinkType((String) map.get("linkType"));
              baseItemLink.setBaseItemId((String) map.get("baseItemId"));
              baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
              baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
              return baseItemLink;
            })
            .filter(
                baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
            .map(baseItemLink -> baseItemLink.getBaseItemId())
            .collect(Collectors.toList());

        // Skipping the query for an empty id list avoids a lookup that could only come back empty.
        if (PropertyValidator.isValid(timelineRelationIds) && !timelineRelationIds.isEmpty()) {
          List<Board> timelines = boardRepository.findBoardByIdIn(timelineRelationIds);
          String timelineInformation =
              timelines.stream().map(timeline -> escapeHtml(timeline.getKey() + " " + timeline.getName())).collect(Collectors.joining(", "));
          if (PropertyValidator.isValid(timelineInformation)) {
            historyString.append("<li>Timeline Relation(s) Changed to ");
            historyString.append(timelineInformation);
            historyString.append("</li>");
          }
        }
      }
      // Only the keys of artRelationMap are used, as workspace ids. The values are not read here.
      if(changesTo.containsKey("artRelationMap")
              && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {

        Map<String, Object> artMap = (Map<String, Object>) changesTo.get("artRelationMap");

        Set<String> artIds = artMap.keySet();

        List<WorkSpace> workSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(artIds));

        String workSpaceInformation = workSpaces.stream()
                .map(workSpace -> escapeHtml(workSpace.getKey() + " " + workSpace.getTitle()))
                .collect(Collectors.joining(", "));

        if(PropertyValidator.isValid(workSpaceInformation)) {
          historyString.append("<li>ART Relation(s) Changed to ");
          historyString.append(workSpaceInformation);
          historyString.append("</li>");
        }

      }
      // Board links are filtered to the ART_BOARD_LINK code and looked up as sessions through
      // their "sessionId".
      if(changesTo.containsKey("boardRelations")
              && PropertyValidator.isValid(changesTo.get("boardRelations"))) {

        List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                .stream().map(map -> {
                  BaseItemLink baseItemLink = new BaseItemLink();
                  baseItemLink.setLinkType((String) map.get("linkType"));
                  baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                  baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                  baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                  baseItemLink.setSessionId((String)map.get("sessionId"));
                  return baseItemLink;
                })
                .filter(
                        baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                .map(baseItemLink -> baseItemLink.getSessionId())
                .collect(Collectors.toList());

        List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

        String sessionInformation = sessionBoards.stream().map(session -> escapeHtml(session.getTitle())).collect(Collectors.joining(", "));

        if(PropertyValidator.isValid(sessionInformation)) {
            historyString.append("<li>Program Board Relation(s) Changed to ");
            historyString.append(sessionInformation);
            historyString.append("</li>");
        }

      }
      // Batch links are matched against the BATCH type name rather than an EnumKendis code.
      if(changesTo.containsKey("batchRelations")
        && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
        List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                .stream().map(map -> {
                  BaseItemLink baseItemLink = new BaseItemLink();
                  baseItemLink.setLinkType((String) map.get("linkType"));
                  baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                  baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                  return baseItemLink;
          })
        .filter(
                baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                .map(baseItemLink -> baseItemLink.getBaseItemId())
                .collect(Collectors.toList());

          List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

          // Batch labels are joined with "," and no space, unlike the other relation lists.
          String batchesInformation = batches.stream().map(batch -> escapeHtml(batch.getKey() + " " + batch.getTitle()))
                  .collect(Collectors.joining(","));

          if(PropertyValidator.isValid(batchesInformation)) {
            historyString.append("<li>Batch Relation(s) Changed to ");
            historyString.append(batchesInformation);
            historyString.append("</li>");
          }
        }
        // Closes the list and the outer div opened at the start of this branch.
        historyString.append("</ul></div>");
        historyString.append("</div>");
      } else if (backlogItemLog
          .getEventType()
          .equals(BacklogItemLog.EventType.UPDATED.toString())) {
        historyString.append("<div>Updated by " + escapeHtml(backlogItemLog.getActivityBy()) + " on " + escapeHtml(backlogItemLog.getCreatedOn()) + "</div>");
        historyString.append("<div> <ul>");
        // Both maps must not be null for an UPDATED log. Each field is compared only when present.
        // A field found only in changeTo is shown as "None ---> value".
        Map<String, Object> changesFrom = backlogItemLog.getChangeFrom();
        Map<String, Object> changesTo = backlogItemLog.getChangeTo();
        // Titles are compared as strings, so a save that left the title alone adds no line. For
        // example, "A" to "A" prints nothing, and "A" to "B" prints "Title changed A ---> B".
        if(changesFrom.containsKey("title") && changesTo.containsKey("title")) {
          String titleFrom = changesFrom.get("title").toString();
          String titleTo = changesTo.get("title").toString();
          if(!titleFrom.equals(titleTo)) {
            historyString.append("<li>Title changed " + escapeHtml(titleFrom) + " ---> " + escapeHtml(titleTo) + "</li>");
          }
        } else if (changesTo.containsKey("title")) {
          historyString.append(
                  "<li>Title changed None ---> "
                          + escapeHtml(changesTo.get("title"))
                          + "</li>");
        }
        // toString is called on both values, so a key that is present with a null value throws
        // here.
        if (changesFrom.containsKey("description")
            && changesTo.containsKey("description")) {
          String descriptionFrom = changesFrom.get("description").toString();
          String descriptionTo = changesTo.get("description").toString();
          if(!descriptionFrom.equals(descriptionTo)) {
            historyString.append(
                    "<li>Description changed "
                            + escapeHtml(changesFrom.get("description"))
                            + " ---> "
                            + escapeHtml(changesTo.get("description"))
                            + "</li>");
          }
        } else if (changesTo.containsKey("description")
            && PropertyValidator.isValid(changesTo.get("description"))) {
          historyString.append(
                  "<li>Description changed None ---> "
                          + escapeHtml(changesTo.get("description"))
                          + "</li>");
        }
        // Both statuses are taken from the same statusesMap, so the same id gives back the same
        // instance and an unchanged status prints nothing. If either status is not in the map, the
        // whole line is left out rather than printed half empty.
        if (changesFrom.containsKey("status")
            && changesTo.containsKey("status")) {
          Map<String, Object> statusMapFrom = (Map<String, Object>) changesFrom.get("status");
          Map<String, Object> statusMapTo = (Map<String, Object>) changesTo.get("status");
          if (statusMapFrom.containsKey("id")
              && statusMapTo.containsKey("id")) {
            String fromStatusId = statusMapFrom.get("id").toString();
            String toStatusId = statusMapTo.get("id").toString();
            Status statusFrom = statusesMap.get(fromStatusId);
            Status statusTo = statusesMap.get(toStatusId);
            if (PropertyValidator.isValid(statusFrom)
                    && PropertyValidator.isValid(statusTo)
                    && !statusFrom.equals(statusTo)) {
              historyString.append(
                      "<li>Status changed  "
                              + escapeHtml(statusFrom.getTitle())
                              + " ---> "
                              + escapeHtml(statusTo.getTitle())
                              + "</li>");
            }
          }
        }
        if (changesFrom.containsKey("fields")
            && changesTo.containsKey("fields")) {
          Map<String, Object> fieldsMapFrom = (Map<String, Object>) changesFrom.get("fields");
          Map<String, Object> fieldsMapTo = (Map<String, Object>) changesTo.get("fields");
          // A missing "itemType" counts as "", so a type absent on both sides is treated as
          // unchanged.
          String fromItemType = fieldsMapFrom.getOrDefault("itemType", "").toString();
          String toItemType = fieldsMapTo.getOrDefault("itemType", "").toString();
          if (!fromItemType.equals(toItemType)) {
            historyString.append(
                    "<li>Type changed "
                            + escapeHtml(fieldsMapFrom.get("itemType"))
                            + " ---> "
                            + escapeHtml(fieldsMapTo.get("itemType"))
                            + "</li>");
          }
          // Dates are compared in their stored string form before formatting. Two stored values
          // that differ only in their raw text still count as a change.
          if(fieldsMapFrom.containsKey("StartDate") && fieldsMapTo.containsKey("StartDate")) {
            String fromStartDate = fieldsMapFrom.get("StartDate").toString();
            String toStartDate = fieldsMapTo.get("StartDate").toString();
            if(!fromStartDate.equals(toStartDate)) {
              // The Milestone label is used only when the type is Milestone both before and after.
              // A change into or out of Milestone is reported as a start date.
              if(fromItemType.equals("Milestone") && toItemType.equals("Milestone")) {
                historyString.append(
                        "<li>Milestone Date changed "
                                + escapeHtml(formatDate(fromStartDate))
                                + " ---> "
                                + escapeHtml(formatDate(toStartDate))
                                + "</li>");
              } else {
                historyString.append(
                        "<li>Start Date changed "
                                + escapeHtml(formatDate(fromStartDate))
                                + " ---> "
                                + escapeHtml(formatDate(toStartDate))
                                + "</li>");
              }
            }
          } else if(fieldsMapTo.containsKey("StartDate")) {
              historyString.append(
                      "<li>Start Date changed None ---> "
                              + escapeHtml(formatDate(fieldsMapTo.get("StartDate")))
                              + "</li>");
          }
          if(fieldsMapFrom.containsKey("EndDate") && fieldsMapTo.containsKey("EndDate")) {
            String fromEndDate = fieldsMapFrom.get("EndDate").toString();
            String toEndDate = fieldsMapTo.get("EndDate").toString();
            if(!fromEndDate.equals(toEndDate)) {
              historyString.append(
                      "<li>End Date changed "
                              + escapeHtml(formatDate(fromEndDate))
                              + " ---> "
                              + escapeHtml(formatDate(toEndDate))
                              + "</li>");
            }
          } else if(fieldsMapTo.containsKey("EndDate")){
              historyString.append(
                      "<li>End Date changed  None ---> "
                              + escapeHtml(formatDate(fieldsMapTo.get("EndDate")))
                              + "</li>");
          }
          // Each tag is passed through formatDate and escaped, then joined with ", ". The
          // comparison is on the joined text, so the same tags in another order count as a change.
          // For example, [a, b] against [b, a] gives "a, b" and "b, a", which differ.
          if (fieldsMapFrom.containsKey("historyTags") && fieldsMapTo.containsKey("historyTags")) {
            List<String> fromTags = ((List<Object>) fieldsMapFrom.get("historyTags"))
                    .stream()
                    .map(tag -> escapeHtml(formatDate(tag)))
                    .collect(Collectors.toList());
            List<String> toTags = ((List<Object>) fieldsMapTo.get("historyTags"))
                    .stream()
                    .map(tag -> escapeHtml(formatDate(tag)))
                    .collect(Collectors.toList());
            String from = fromTags.stream().collect(Collectors.joining(", "));
            String to = toTags.stream().collect(Collectors.joining(", "));
            // When only one side has any tags, the other side is printed as "None". When both are
            // empty, nothing is printed.
            if (PropertyValidator.isValid(from) && PropertyValidator.isValid(to)) {
              if (!from.equals(to)) {
                historyString.append(
                        "<li>History Tags Changed from "
                                + from
                                + " ---> "
                                + to
                                + "</li>");
              }
            } else if (PropertyValidator.isValid(from)) {
              historyString.append(
                      "<li>History Tags Changed from "
                              + from
                              + " ---> None"
                              + "</li>");
            } else if (PropertyValidator.isValid(to)) {
              historyString.append(
                      "<li>History Tags Changed from None ---> "
                              + to
                              + "</li>");
            }
          } else if (fieldsMapTo.containsKey("historyTags")){
            List<String> toTags = ((List<Object>) fieldsMapTo.get("historyTags"))
                    .stream()
                    .map(tag -> escapeHtml(formatDate(tag)))
                    .collect(Collectors.toList());
            String to = toTags.stream().collect(Collectors.joining(" ,"));
            if(PropertyValidator.isValid(to)) {
              historyString.append(
                      "<li>History Tags Changed from None ---> "
                              + to
                              + "</li>");
            }
          }
          // Responsibles are compared by their joined full names, not by id. Reordering the same
          // people reports a change. Swapping two people who share a full name reports none.
          if (fieldsMapFrom.containsKey("responsibles") && fieldsMapTo.containsKey("responsibles")) {
            List<User> fromResponsibles = ((List<Map<String, Object>>) fieldsMapFrom.get("responsibles"))
                    .stream().map(map -> {
                      User user = new User();
                      user.setId((String)map.get("id"));
                      user.setFullName((String)map.get("fullName"));
                      return user;
                    })
                    .collect(Collectors.toList());
            List<User> toResponsibles = ((List<Map<String, Object>>) fieldsMapTo.get("responsibles"))
                    .stream()
                    .map(map -> {
                      User user = new User();
                      user.setId((String)map.get("id"));
                      user.setFullName((String)map.get("fullName"));
                      return user;
                    })
                    .collect(Collectors.toList());
            String fromUsers = fromResponsibles.stream().map(user -> escapeHtml(user.getFullName())).collect(Collectors.joining(", "));
            String toUsers = toResponsibles.stream().map(user -> escapeHtml(user.getFullName())).collect(Collectors.joining(", "));
            // Same three cases as the tags: both sides present, only the old side, or only the new
            // side.
            if (PropertyValidator.isValid(fromUsers) && PropertyValidator.isValid(toUsers)) {
              if (!fromUsers.equals(toUsers)) {
                historyString.append(
                        "<li>Responsible(s) Changed from "
                                + fromUsers
                                + " ---> "
                                + toUsers
                                + "</li>");
              }
            } else if (PropertyValidator.isValid(fromUsers)) {
              historyString.append(
                      "<li>Responsible(s) Changed from "
                              + fromUsers
                              + " ---> None"
                              + "</li>");
            } else if (PropertyValidator.isValid(toUsers)) {
              historyString.append(
                      "<li>Responsible(s) Changed from None ---> "
                              + toUsers
                              + "</li>");
            }
          } else if (fieldsMapTo.containsKey("responsibles")){
            List<User> toResponsibles = ((List<Map<String, Object>>) fieldsMapTo.get("responsibles"))
                    .stream()
                    .map(map -> {
                      User user = new User();
                      user.setId((String)map.get("id"));
                      user.setFullName((String)map.get("fullName"));
                      return user;
                    })
                    .collect(Collectors.toList());
            String toUsers = toResponsibles.stream().map(user -> escapeHtml(user.getFullName())).collect(Collectors.joining(", "));
            if(PropertyValidator.isValid(toUsers)) {
              historyString.append(
                      "<li>Responsible(s) Changed from None ---> "
                              + toUsers
                              + "</li>");
            }
          }
        }


        // Old and new timelines are resolved by two separate queries and compared as rendered
        // text. The order of the returned boards therefore affects whether a change is reported.
        if (PropertyValidator.isValid(changesFrom.get("relations"))
                && PropertyValidator.isValid(changesTo.get("relations"))) {

          List<String> oldTimelineRelationIds =
              ((List<Map<String, Object>>) changesFrom.get("relations"))
                  .stream()
                      .map(
                          map -> {
                            BaseItemLink baseItemLink = new BaseItemLink();
                            baseItemLink.setLinkType((String) map.get("linkType"));
                            baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                            baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                            baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                            return baseItemLink;
                          })
                      .filter(
                          baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                      .map(baseItemLink -> baseItemLink.getBaseItemId())
                      .collect(Collectors.toList());

          List<String> newTimelineRelationIds =
              ((List<Map<String, Object>>) changesTo.get("relations"))
                  .stream()
                      .map(
                          map -> {
                            BaseItemLink baseItemLink = new BaseItemLink();
                            baseItemLink.setLinkType((String) map.get("linkType"));
                            baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                            baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                            baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                            return baseItemLink;
                          })
                      .filter(
                          baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()))
                      .map(baseItemLink -> baseItemLink.getBaseItemId())
                      .collect(Collectors.toList());

          List<Board> oldTimelines = boardRepository.findBoardByIdIn(oldTimelineRelationIds);
          List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

          String oldTimelineInformation =
              oldTimelines.stream().map(timeline -> escapeHtml(timeline.getKey() + " " + timeline.getName())).collect(Collectors.joining(", "));

          String newTimelineInformation =
              newTimelines.stream().map(timeline -> escapeHtml(timeline.getKey() + " " + timeline.getName())).collect(Collectors.joining(", "));

          if (PropertyValidator.isValid(oldTimelineInformation) && PropertyValidator.isValid(newTimelineInformation)) {
            if (!oldTimelineInformation.equals(newTimelineInformation)) {
              historyString.append("<li>Timeline Relation(s) changes from ");
              historyString.append(oldTimelineInformation);
              historyString.append(" ---> " + newTimelineInformation);
              historyString.append("</li>");
            }
          } else if (PropertyValidator.isValid(oldTimelineInformation)) {
            historyString.append("<li>Timeline Relation(s) changes from ");
            historyString.append(oldTimelineInformation);
            historyString.append(" ---> None");
            historyString.append("</li>");
          } else if (PropertyValidator.isValid(newTimelineInformation)) {
            historyString.append("<li>Timeline Relation(s) changes from None");
            historyString.append(" ---> " + newTimelineInformation);
            historyString.append("</li>");
          }
        } else if (PropertyValidator.isValid(changesTo.get("relations"))) {

          List<String> newTimelineRelationIds =
                  ((List<Map<String, Object>>) changesTo.get("relations"))
                          .stream()
                          .map(
                                  map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                                    baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                    baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                    return baseItemLink;
                                  })
                          .filter(
                                  baseItemLink -> baseItemLink.getLinkType().equals(
                                          EnumKendis.TIMELINE_RELATION.getCode()
                                  ))
                          .map(baseItemLink -> baseItemLink.getBaseItemId())
                          .collect(Collectors.toList());

          if(PropertyValidator.isValid(newTimelineRelationIds)) {
            List<Board> newTimelines = boardRepository.findBoardByIdIn(newTimelineRelationIds);

            String newTimelineInformation = newTimelines.stream()
                    .map(timeline -> escapeHtml(timeline.getKey() + " " + timeline.getName()))
                    .collect(Collectors.joining(", "));

            if (PropertyValidator.isValid(newTimelineInformation)) {
              historyString.append("<li>Timeline Relation(s) changed from None ---> ");
              historyString.append(newTimelineInformation);
              historyString.append("</li>");
            }
          }
            historyString.append("</ul></div>");
            historyString.append("</div>");
          }


        // As on creation, only the map keys are taken as workspace ids. Old and new workspaces are
        // compared by their joined "key title" text.
        if (PropertyValidator.isValid(changesFrom.get("artRelationMap"))
                && PropertyValidator.isValid(changesTo.get("artRelationMap"))) {

          Map<String, Object> oldArtRelationMap = (Map<String, Object>)changesFrom.get("artRelationMap");

          Map<String, Object> newArtRelationMap = (Map<String, Object>)changesTo.get("artRelationMap");

          Set<String> oldArtRelationIds = oldArtRelationMap.keySet();

          Set<String> newArtRelationIds = newArtRelationMap.keySet();

          // Each side is queried on its own, so the old side shows workspaces as they are stored
          // now, not as they were when the log was written.
          List<WorkSpace> oldWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(oldArtRelationIds));

          List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

          String oldWorkSpaceInformation = oldWorkSpaces.stream().map(workSpace -> escapeHtml(workSpace.getKey() + " "+ workSpace.getTitle())).collect(Collectors.joining(", "));

          String newWorkSpaceInformation = newWorkSpaces.stream().map(workSpace -> escapeHtml(workSpace.getKey() + " " + workSpace.getTitle())).collect(Collectors.joining(", "));

          if (PropertyValidator.isValid(oldWorkSpaceInformation) && PropertyValidator.isValid(newWorkSpaceInformation)) {
            if (!oldWorkSpaceInformation.equals(newWorkSpaceInformation)) {
              historyString.append("<li>Art Relation(s) changes from ");
              historyString.append(oldWorkSpaceInformation);
              historyString.append(" ---> " + newWorkSpaceInformation);
              historyString.append("</li>");
            }
          } else if (PropertyValidator.isValid(oldWorkSpaceInformation)) {
            historyString.append("<li>Art Relation(s) changes from ");
            historyString.append(oldWorkSpaceInformation);
            historyString.append(" ---> None");
            historyString.append("</li>");
          } else if (PropertyValidator.isValid(newWorkSpaceInformation)) {
            historyString.append("<li>Art Relation(s) changes from ");
            historyString.append("None ---> " + newWorkSpaceInformation);
            historyString.append("</li>");
          }

        } else if (PropertyValidator.isValid(changesTo.get("artRelationMap"))) {
          Map<String, Object> newArtRelationMap = (Map<String, Object>)changesTo.get("artRelationMap");
          Set<String> newArtRelationIds = newArtRelationMap.keySet();

          List<WorkSpace> newWorkSpaces = workSpaceRepository.findWorkSpaceByIdIn(new ArrayList<>(newArtRelationIds));

          String newWorkSpaceInformation = newWorkSpaces.stream().map(workSpace -> escapeHtml(workSpace.getKey() + " " + workSpace.getTitle())).collect(Collectors.joining(", "));

          if (PropertyValidator.isValid(newWorkSpaceInformation)) {
            historyString.append("<li>Art Relation(s) changes from ");
            historyString.append("None ---> " + newWorkSpaceInformation);
            historyString.append("</li>");
          }
        }

        // Board relations are filtered to ART_BOARD_LINK and resolved through "sessionId", the
        // same rule used for CREATED logs.
        if (PropertyValidator.isValid(changesFrom.get("boardRelations"))
                && PropertyValidator.isValid(changesTo.get("boardRelations"))) {

          List<String> oldSessionBoardIds =
                  ((List<Map<String, Object>>) changesFrom.get("boardRelations"))
                          .stream()
                          .map(
                                  map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                    baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                    baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                    baseItemLink.setSessionId((String)map.get("sessionId"));
                                    return baseItemLink;
                                  })
                          .filter(
                                  baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                          .map(baseItemLink -> baseItemLink.getSessionId())
                          .collect(Collectors.toList());

          List<String> newSessionBoardIds =
                  ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                          .stream()
                          .map(
                                  map -> {
                                    BaseItemLink baseItemLink = new BaseItemLink();
                                    baseItemLink.setLinkType((String) map.get("linkType"));
                                    baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                                    baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                                    baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                                    baseItemLink.setSessionId((String)map.get("sessionId"));
                                    return baseItemLink;
                                  })
                          .filter(
                                  baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                          .map(baseItemLink -> baseItemLink.getSessionId())
                          .collect(Collectors.toList());

          // The two session lists are compared by their joined titles, so two sessions with the
          // same title cannot be told apart.
          List<Session> oldSessionBoards = sessionRepository.findSessionByIdIn(oldSessionBoardIds);
          List<Session> newSessionBoards = sessionRepository.findSessionByIdIn(newSessionBoardIds);

          String oldSessionInformation =
                  oldSessionBoards.stream().map(session -> escapeHtml(session.getTitle())).collect(Collectors.joining(", "));

          String newSessionInformation =
                  newSessionBoards.stream().map(session -> escapeHtml(session.getTitle())).collect(Collectors.joining(", "));

          if (PropertyValidator.isValid(oldSessionInformation) && PropertyValidator.isValid(newSessionInformation)) {
            if (!oldSessionInformation.equals(newSessionInformation)) {
              historyString.append("<li>Program Board Relation(s) Changes  ");
              historyString.append(oldSessionInformation + " ---> " + newSessionInformation);
              historyString.append("</li>");
            }
          } else if (PropertyValidator.isValid(oldSessionInformation)) {
            historyString.append("<li>Program Board Relation(s) Changes  ");
            historyString.append(oldSessionInformation + " ---> None");
            historyString.append("</li>");
          } else if (PropertyValidator.isValid(newSessionInformation)) {
            historyString.append("<li>Program Board Relation(s) Changes  ");
            historyString.append("None ---> " + newSessionInformation);
            historyString.append("</li>");
          }
        } else if(PropertyValidator.isValid(changesTo.get("boardRelations"))) {
          List<String> sessionBoardIds = ((List<Map<String, Object>>) changesTo.get("boardRelations"))
                  .stream().map(map -> {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setLinkType((String) map.get("linkType"));
                    baseItemLink.setSessionBoardId((String) map.get("sessionBoardId"));
                    baseItemLink.setReleaseTrainId((String) map.get("releaseTrainId"));
                    baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                    baseItemLink.setSessionId((String)map.get("sessionId"));
                    return baseItemLink;
                  })
                  .filter(
                          baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.ART_BOARD_LINK.getCode()))
                  .map(baseItemLink -> baseItemLink.getSessionId())
                  .collect(Collectors.toList());

          List<Session> sessionBoards = sessionRepository.findSessionByIdIn(sessionBoardIds);

          String sessionInformation = sessionBoards.stream().map(session -> escapeHtml(session.getTitle()))
                  .collect(Collectors.joining(", "));

          if (PropertyValidator.isValid(sessionInformation)) {
            historyString.append("<li>Program Board Relation(s) Changes from None ---> ");
            historyString.append(sessionInformation);
            historyString.append("</li>");
          }
        }

        // Batch relations keep only entries whose linkType is the BATCH type name. Old and new
        // batches are compared by their joined "key title" text.
        if (PropertyValidator.isValid(changesFrom.get("batchRelations"))
                && PropertyValidator.isValid(changesTo.get("batchRelations"))) {
          List<String> oldBatchIds =
                  ((List<Map<String, Object>>) changesFrom.get("batchRelations"))
                          .stream().map(map -> {
                            BaseItemLink baseItemLink = new BaseItemLink();
                            baseItemLink.setLinkType((String) map.get("linkType"));
                            baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                            baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                            return baseItemLink;
                          })
                          .filter(
                                  baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                          .map(baseItemLink -> baseItemLink.getBaseItemId())
                          .collect(Collectors.toList());

          List<String> newBatchIds =
                  ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                          .stream().map(map -> {
                            BaseItemLink baseItemLink = new BaseItemLink();
                            baseItemLink.setLinkType((String) map.get("linkType"));
                            baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                            baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                            return baseItemLink;
                          })
                          .filter(
                                  baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                          .map(baseItemLink -> baseItemLink.getBaseItemId())
                          .collect(Collectors.toList());

          // Each side needs its own query because the old and new id lists are built
          // independently.
          List<BaseItem> oldBatches = baseItemRepository.findByIdIn(oldBatchIds);
          List<BaseItem> newBatches = baseItemRepository.findByIdIn(newBatchIds);

          String oldBatchesInformation = oldBatches.stream()
                  .map(batch -> escapeHtml(batch.getKey() + " " + batch.getTitle()))
                  .collect(Collectors.joining(","));

          String newBatchesInformation = newBatches.stream()
                  .map(batch -> escapeHtml(batch.getKey() + " " + batch.getTitle()))
                  .collect(Collectors.joining(","));

          if(PropertyValidator.isValid(oldBatchesInformation) && PropertyValidator.isValid(newBatchesInformation)) {
            if (!oldBatchesInformation.equals(newBatchesInformation)) {
              historyString.append("<li>Batch Relation(s) Changes ");
              historyString.append(oldBatchesInformation + " ---> " + newBatchesInformation);
              historyString.append("</li>");
            }
          } else if (PropertyValidator.isValid(oldBatchesInformation)) {
            historyString.append("<li>Batch Relation(s) Changes ");
            historyString.append(oldBatchesInformation + " ---> None");
            historyString.append("</li>");
          } else if (PropertyValidator.isValid(newBatchesInformation)) {
            historyString.append("<li>Batch Relation(s) Changes ");
            historyString.append("None ---> " + newBatchesInformation);
            historyString.append("</li>");
          }
        } else if (changesTo.containsKey("batchRelations")
                && PropertyValidator.isValid(changesTo.get("batchRelations"))) {

          List<String> batchIds = ((List<Map<String, Object>>) changesTo.get("batchRelations"))
                  .stream().map(map -> {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setLinkType((String) map.get("linkType"));
                    baseItemLink.setBaseItemId((String) map.get("baseItemId"));
                    baseItemLink.setIsSystemLink((Boolean) map.get("isSystemLink"));
                    return baseItemLink;
                  })
                  .filter(
                          baseItemLink -> baseItemLink.getLinkType().equals(EnumBaseItemTypes.BATCH.getName()))
                  .map(baseItemLink -> baseItemLink.getBaseItemId())
                  .collect(Collectors.toList());

          List<BaseItem> batches = baseItemRepository.findByIdIn(batchIds);

          String batchesInformation = batches.stream().map(batch -> escapeHtml(batch.getKey() +" "+ batch.getTitle()))
                  .collect(Collectors.joining(","));

          if(PropertyValidator.isValid(batchesInformation)) {
            historyString.append("<li>Batch Relation(s) Changes None ---> ");
            historyString.append(batchesInformation);
            historyString.append("</li>");
          }
        }

        // Item relations reuse the ids and titles loaded before the loop instead of querying once
        // per log. An item that is no longer stored is dropped from both sides without a trace.
        if (PropertyValidator.isValid(changesFrom.get("itemRelations"))
                && PropertyValidator.isValid(changesTo.get("itemRelations"))) {

          List<String> oldItemIds = ((List<Map<String, Object>>) changesFrom.get("itemRelations"))
                  .stream()
                  .map(map -> (String)map.get("baseItemId"))
                  .filter(allBacklogItemIds::contains)
                  .collect(Collectors.toList());

          List<String> newItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                  .stream()
                  .map(map -> (String)map.get("baseItemId"))
                  .filter(allBacklogItemIds::contains)
                  .collect(Collectors.toList());

          // Titles are joined in the order the ids appear in the log, so reordering the same items
          // counts as a change.
          String oldItemsInformation = oldItemIds.stream()
                  .map(backlogItemsMap::get)
                  .filter(Objects::nonNull)
                  .map(BaseItem::getTitle)
                  .map(ExternalEntitiesServiceImpl::escapeHtml)
                  .collect(Collectors.joining(", "));

          String newItemsInformation = newItemIds.stream()
                  .map(backlogItemsMap::get)
                  .filter(Objects::nonNull)
                  .map(BaseItem::getTitle)
                  .map(ExternalEntitiesServiceImpl::escapeHtml)
                  .collect(Collectors.joining(", "));

          if(PropertyValidator.isValid(oldItemsInformation) && PropertyValidator.isValid(newItemsInformation)) {
            if(!oldItemsInformation.equals(newItemsInformation)) {
              historyString.append("<li>Item Relation(s) Changes ");
              historyString.append(oldItemsInformation + " ---> " + newItemsInformation);
              historyString.append("</li>");
            }
          } else if(PropertyValidator.isValid(oldItemsInformation)) {
            historyString.append("<li>Item Relation(s) Changes ");
            historyString.append(oldItemsInformation + " ---> None");
            historyString.append("</li>");
          } else if (PropertyValidator.isValid(newItemsInformation)) {
            historyString.append("<li>Item Relation(s) Changes ");
            historyString.append("None ---> " + newItemsInformation);
            historyString.append("</li>");
          }

        } else if(changesTo.containsKey("itemRelations")
                && PropertyValidator.isValid(changesTo.get("itemRelations"))) {

            // Only items in the preloaded map can be named. An id with no stored item contributes
            // nothing.
            List<String> backlogItemIds = ((List<Map<String, Object>>) changesTo.get("itemRelations"))
                    .stream()
                    .map(map -> (String) map.get("baseItemId"))
                    .filter(allBacklogItemIds::contains)
                    .collect(Collectors.toList());
            String itemInformation = backlogItemIds.stream()
                    .map(backlogItemsMap::get)
                    .filter(Objects::nonNull)
                    .map(BaseItem::getTitle)
                    .map(ExternalEntitiesServiceImpl::escapeHtml)
                    .collect(Collectors.joining(", "));

            if (PropertyValidator.isValid(itemInformation)) {
              historyString.append("<li>Item Relation(s) Changes None ---> ");
              historyString.append(itemInformation);
              historyString.append("</li>");
            }
        }
      }
      // The entry is added even when no change line was produced. An UPDATED log whose values all
      // match still yields its "Updated by" header with an empty list.
      historyList.add(historyString.toString());
    }
    // The query returns logs oldest first, and reversing here makes the list newest first. For
    // example, logs created at t1 < t2 < t3 come back as [t3, t2, t1]. Each entry stays tied to
    // one log, so the reversal only changes the order.
    Collections.reverse(historyList);
    return historyList;
  }

  /**
   * Encodes the five characters that carry meaning in HTML text and quoted attributes, and copies
   * everything else unchanged, non-ASCII included. For example, Tom & "Jerry" <x> becomes Tom
   * &amp; &quot;Jerry&quot; &lt;x&gt;.
   */
  private static String escapeHtml(Object value) {
    // String.valueOf turns null into the text "null". A missing value is therefore printed as that
    // word instead of throwing.
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        // The input is read one character at a time and each is written out once. Entities
        // produced for one character are never read again, so nothing is encoded twice.
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        // The apostrophe is encoded because some values are wrapped in single quotes, such as the
        // description shown on creation.
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
