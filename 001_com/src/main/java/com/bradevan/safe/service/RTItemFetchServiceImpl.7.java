package com.bradevan.safe.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("RTItemFetchService")
public class RTItemFetchServiceImpl implements RTItemFetchService {

  private static final Logger LOGGER = LoggerFactory
    .getLogger(RTItemFetchServiceImpl.class);

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private BoardRepository boardRepository;

  @Autowired
  private BacklogItemRepository backlogItemRepository;

  @Autowired
  private RoadmapSectionRepository roadmapSectionRepository;

  @SuppressWarnings({ "unchecked" })
  @Override
  public Map<String, Object> getBacklogGroupItems(String artId, Map<String, Object> params)
    throws Exception {

    String boardId = (String) params.get("boardId");
    String hierachLevelStr = (String) params.get("hierachLevel");
    String type = (String) params.get("groupValueType");
    String optionType = (String) params.get("optionType");
    String groupId = null;
    if (PropertyValidator.isValid(params.get("groupId"))) {
      groupId = params.get("groupId").toString();
    }
    List<String> groupIds = null;
    if (PropertyValidator.isValid(params.get("groupIds"))) {
      groupIds = (List<String>) params.get("groupIds");
    }
    List<String> excludeGroupIds = null;
    if (PropertyValidator.isValid(params.get("excludeGroupIds"))) {
      excludeGroupIds = (List<String>) params.get("excludeGroupIds");
    }
    String parentId = (String) params.get("parentId");
    String groupType = (String) params.get("groupType");
    String pageStartStr = (String) params.get("pageStart");
    String pageSizeStr = (String) params.get("pageSize");
    String sortBy = artRelation(artId) + ".sequence";
    String sortOrder = "1";
    if (params.containsKey("sortBy")) {
      sortBy = (String) params.get("sortBy");
    }
    if (params.containsKey("sortOrder")) {
      sortOrder = (String) params.get("sortOrder");
    }
    Boolean fetchParents = (Boolean) params.get("fetchParents");
    if (fetchParents == null) {
      fetchParents = false;
    }
    Map<String, Object> filter = (Map<String, Object>) params
      .get("filter");
    int level = Integer.parseInt(hierachLevelStr);

    Map<String, Object> result = new HashMap<>();
    SecureUser secureUser = (SecureUser) SecurityContextHolder
      .getContext().getAuthentication().getPrincipal();
    String tenant = String.valueOf(secureUser.getUserContextDTO()
      .getContextMap().get("tenant"));

    ArrayList<DBObject> pipelines = new ArrayList<DBObject>();
    BasicDBObject conditions = new BasicDBObject().append("tenant",
      tenant).append("rowStatus", 0)
        .append("archive", false)
        .append(artRelation(artId) + ".releaseTrainId", artId)
        .append(artRelation(artId) + ".backlogLevel", level)
        .append(artRelation(artId) + ".rowStatus", 0);
    if (parentId != null) {
      conditions.append(parentRelation(artId) + ".backlogItemId",
        new ObjectId(parentId));
    }
    if (groupType.equals("kendisStatus")) { // kendisStatus
      pipelines.add(BasicDBObject.parse("{$lookup: {from: 'status', localField: 'status.$id', "
        + "foreignField: '_id', as: 'statusDetails' }}"));
      pipelines.add(BasicDBObject.parse("{$unwind: { path: '$statusDetails', "
        + "preserveNullAndEmptyArrays: true } }"));
      if (groupId != null) {
        conditions.append("statusDetails.title", groupId);
      } else {
        conditions.append("statusDetails.title",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Parent")) { // parent
      if (groupId != null) {
        conditions.append(parentRelation(artId) + ".backlogItemId",
          new ObjectId(groupId));
      } else {
        conditions.append(parentRelation(artId) + ".0",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Session")) { // Session
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(boardRelations(artId) + ".sessionId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(boardRelations(artId) + ".sessionId",
              new BasicDBObject("$in", nonNullIds));
          if (excludeGroupIds != null) {
            conditions.append(boardRelations(artId) + ".sessionId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(boardRelations(artId) + ".sessionId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(boardRelations(artId) + ".sessionId",
          groupId);
      } else {
        conditions.append(boardRelations(artId) + ".sessionId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equalsIgnoreCase("solutionBoards")) { // solutionBoards
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(solutionRelations(artId) + ".solutionId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(solutionRelations(artId) + ".solutionId",
              new BasicDBObject("$in", nonNullIds));
          if (excludeGroupIds != null) {
            conditions.append(solutionRelations(artId) + ".solutionId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(solutionRelations(artId) + ".solutionId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(solutionRelations(artId) + ".solutionId",
          groupId);
      } else {
        conditions.append(solutionRelations(artId) + ".solutionId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Teams")) { // teams list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject(teamSprintRelations(artId) + ".teamId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery = new BasicDBObject(
            teamSprintRelations(artId) + ".teamId",
            new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append(teamSprintRelations(artId) + ".teamId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(teamSprintRelations(artId) + ".teamId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(teamSprintRelations(artId) + ".teamId",
          groupId);
      } else {
        conditions.append(teamSprintRelations(artId) + ".teamId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Milestones")) { // milestones list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery =
            new BasicDBObject("milestoneRelations.baseItemId",
              BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject("milestoneRelations.baseItemId",
              new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append("milestoneRelations.baseItemId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append("milestoneRelations.baseItemId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append("milestoneRelations.baseItemId", groupId);
      } else {
        conditions.append("milestoneRelations.baseItemId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Containers")) { // containers list
      if (groupIds != null) {
        boolean isNullExist = false;
        ArrayList<String> nonNullIds = new ArrayList<String>();
        for (String _id : groupIds) {
          if (_id == null) {
            isNullExist = true;
          } else {
            nonNullIds.add(_id);
          }
        }
        if (isNullExist) {
          BasicDBObject nullQuery = new BasicDBObject(
            teamSprintRelations(artId) + ".sprintId",
            BasicDBObject.parse("{$exists : false}"));
          BasicDBObject nonNullQuery =
            new BasicDBObject(teamSprintRelations(artId) + ".sprintId",
              new BasicDBObject("$in", groupIds));
          if (excludeGroupIds != null) {
            conditions.append(teamSprintRelations(artId) + ".sprintId",
              new BasicDBObject("$nin", excludeGroupIds));
          } else {
            conditions.append("$or",
              Arrays.asList(nullQuery, nonNullQuery));
          }
        } else {
          conditions.append(teamSprintRelations(artId) + ".sprintId",
            new BasicDBObject("$in", groupIds));
        }
      } else if (groupId != null) {
        conditions.append(teamSprintRelations(artId) + ".sprintId",
          groupId);
      } else {
        conditions.append(teamSprintRelations(artId) + ".sprintId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Batches")) { // batches
      if (groupId != null) {
        conditions.append(batchRelations(artId) + ".baseItemId",
          groupId);
      } else {
        conditions.append(batchRelations(artId) + ".baseItemId",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Section")) { // roadmap section
      if (groupId != null) {
        conditions.append(sectionRelations() + ".baseItemId", groupId);
      } else {
        // Get all section item ids of this roadmap
        List<String> excludeSectionIds = new ArrayList<String>();
        roadmapSectionRepository.findByParentRoadmapId(boardId)
          .forEach(section -> {
            excludeSectionIds.add(section.getId());
          });
        conditions.append(sectionRelations() + ".baseItemId",
          new BasicDBObject("$nin", excludeSectionIds));
      }
    } else if (groupType.equals("Project")) { // Azure Project
      if (groupId != null) {
        conditions.append("fields.tfsProject", groupId);
      } else {
        conditions.append("fields.tfsProject",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("AreaPath")) {// Azure AreaPath
      if (groupId != null) {
        conditions.append("fields.tfsAreaPath", groupId);
      } else {
        conditions.append("fields.tfsAreaPath",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("Iteration")) {// Azure Iteration
      if (groupId != null) {
        conditions.append("fields.tfsIterationPath", groupId);
      } else {
        conditions.append("fields.tfsIterationPath",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equalsIgnoreCase("issuetype")
      || groupType.equalsIgnoreCase("project")
      || groupType.equalsIgnoreCase("priority")
      || groupType.equalsIgnoreCase("status")) { // jira issuetype
      conditions.append("almFields." + groupType + ".name", groupId);
    } else if (groupType.contains("kendisFields")) { // custom field
      String[] fieldValue = groupType.split("-");
      if (groupId != null) {
        if (type.equalsIgnoreCase("user")) {
          conditions.append("fields." + fieldValue[1] + ".fullName",
            groupId);
        } else if (type.equalsIgnoreCase("object")
          || type.equalsIgnoreCase("array")) {
          conditions.append("fields." + fieldValue[1] + ".title",
            groupId);
        } else {
          conditions.append("fields." + fieldValue[1], groupId);
        }
      } else {
        // Field is null, missing or an empty array
        DBObject cond1 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$type: 10}"));
        DBObject cond2 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$exists : false}"));
        DBObject cond3 = new BasicDBObject(
          "fields." + fieldValue[1], BasicDBObject.parse("{$eq : []}"));
        conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
      }
    } else if (groupType.equals("kendisResponsible")) { // responsible
      if (groupId != null) {
        conditions.append("fields.responsible.id", groupId);
      } else {
        conditions.append("fields.responsible.id",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("tfsResponsible")) { // tfs
      // responsible
      if (groupId != null) {
        conditions.append("fields.AssignedTo.uniqueName", groupId);
      } else {
        conditions.append("fields.AssignedTo.uniqueName",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else if (groupType.equals("jiraResponsible")) { // jira
      // responsible
      if (groupId != null) {
        conditions.append("almFields.assignee.emailAddress", groupId);
      } else {
        conditions.append("almFields.assignee.emailAddress",
          BasicDBObject.parse("{$exists : false}"));
      }
    } else {
      if (groupId != null) {
        if (type.equalsIgnoreCase("option")
          || type.equalsIgnoreCase("option-with-child")) {
          conditions.append("almFields." + groupType + ".value",
            groupId);
        } else if (type.equalsIgnoreCase("user")) {
          conditions.append("almFields." + groupType + ".displayName",
            groupId);
        } else if (type.equalsIgnoreCase("number")
          || type.equalsIgnoreCase("integer")
          || type.equalsIgnoreCase("double")) {
          Object groupIdObj = params.get("groupId");
          Double groupIdValue = null;
          if (groupIdObj instanceof Number) {
            groupIdValue = ((Number) groupIdObj).doubleValue();
          } else if (groupIdObj instanceof String) {
            groupIdValue = Double.parseDouble((String) groupIdObj);
          }
          conditions.append("almFields." + groupType, groupIdValue);
        } else if (type.equalsIgnoreCase("boolean")
          && (params.get("groupId") instanceof Boolean)) {
          conditions.append("almFields." + groupType,
            (Boolean) params.get("groupId"));
        } else if (type.equalsIgnoreCase("array")) {
          if (optionType.equalsIgnoreCase("string")) {
            conditions.append("almFields." + groupType, groupId);
          } else if (optionType.equalsIgnoreCase("json")
            || optionType.equalsIgnoreCase("version")
            || optionType.equalsIgnoreCase("component")) {
            conditions.append("almFields." + groupType + ".name",
              groupId);
          } else {
            conditions.append("almFields." + groupType + ".value",
              groupId);
          }
        } else {
          conditions.append("almFields." + groupType, groupId);
        }
      } else {
        DBObject cond1 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$type: 10}"));
        DBObject cond2 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$exists : false}"));
        DBObject cond3 = new BasicDBObject(
          "almFields." + groupType, BasicDBObject.parse("{$eq : []}"));
        conditions.append("$or", Arrays.asList(cond1, cond2, cond3));
      }
    }

    String subGroupType = (String) params.get("subGroupType");
    if (subGroupType != null) {
      if (subGroupType.equals("kendisStatus")) { // kendisStatus
        pipelines.add(new BasicDBObject("$lookup", new BasicDBObject("from", "status")
          .append("localField", "status.$id").append("foreignField", "_id")
          .append("as", "statusDetails")));
        pipelines.add(new BasicDBObject("$unwind",
          new BasicDBObject("path", "$statusDetails").append("preserveNullAndEmptyArrays", true)));
      }
      conditions = appendSubGroupConditionInGroupItemsCall(conditions, artId, params);
    }

    pipelines.add(new BasicDBObject("$match", conditions));

    // Fetch all linked backlogs and planned backlogs of this board
    Board board = null;
    ArrayList<ObjectId> itemIds = new ArrayList();
    if (PropertyValidator.isValid(boardId)) {
      board = boardRepository.findOne(boardId);
    }
    if (PropertyValidator.isValid(board)) {
      if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getLinkedBacklogItems())) {
        for (String itemId : board.getLinkedBacklogItems()) {
          if (PropertyValidator.isValid(itemId)) {
            itemIds.add(new ObjectId(itemId));
          }
        }
      }
      if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPlannedItems())) {
        for (String itemId : board.getPlannedItems()) {
          if (PropertyValidator.isValid(itemId)) {
            itemIds.add(new ObjectId(itemId));
          }
        }
      }
      // Create match for linked and planned backlog items
      BasicDBObject boardItemsMatch = new BasicDBObject("_id",
        new BasicDBObject("$in", itemIds));

      if (PropertyValidator.isValid(board.getFilterCriteria())) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> filterCriteriaMap = objectMapper
          .convertValue(board.getFilterCriteria(),
            new TypeReference<Map<String, Object>>() {
            });
        Map<String, Object> criteriaMap = (Map<String, Object>) filterCriteriaMap.get("criteria");

        DBObject criteriaPipeline = getFilterPipeline(artId, criteriaMap, pipelines);
        // Either linked backlogs, planned items, or items matching actual board criteria
        if (criteriaPipeline != null) {
          DBObject matchPipeline =
            new BasicDBObject("$match",
              new BasicDBObject("$or", Arrays.asList(boardItemsMatch,
                criteriaPipeline)));
          pipelines.add(matchPipeline);
        } else {
          DBObject matchPipeline = new BasicDBObject("$match",
            boardItemsMatch);
          pipelines.add(matchPipeline);
        }
      } else {
        DBObject boardItemMatchPipeline = new BasicDBObject("$match",
          boardItemsMatch);
        pipelines.add(boardItemMatchPipeline);
      }
    }

    // Add filter to items
    DBObject filtersPipeline = getFilterPipeline(artId, filter, pipelines);
    if (filtersPipeline != null) {
      DBObject finalMatchPipeline =
        new BasicDBObject("$match", filtersPipeline);
      pipelines.add(finalMatchPipeline);
    }

    String groupBy = (String) params.get("groupBy");
    Boolean rollupToGroups = (Boolean) params.get("rollupToGroups");
    if (rollupToGroups == null) {
      rollupToGroups = false;
    }
    if (groupBy == null) {

      boolean sortRequireRollup = sortBy.equals("totalEstimate") || sortBy.equals("childCount");
      boolean rollupAdded = false;
      if (sortRequireRollup) {
        rollupAdded = true;
        pipelines.addAll(getRollupPipeline(artId, params));
      }

      // eg: { $sort : { _id : 1 , name : -1 } }
      BasicDBObject bsonSort = new BasicDBObject()
        .append(sortBy, Integer.parseInt(sortOrder))
        .append("_id", Integer.parseInt("1"));
      DBObject sortPipeline = new BasicDBObject("$sort", bsonSort);
      pipelines.add(sortPipeline);

      if (pageStartStr != null && pageSizeStr != null) {
        pipelines.add(BasicDBObject.parse("{$skip:" + Integer
          .parseInt(pageStartStr) + "}"));
        pipelines.add(BasicDBObject.parse("{$limit:" + Integer
          .parseInt(pageSizeStr) + "}"));
      }

      if (!rollupAdded) {
        pipelines.addAll(getRollupPipeline(artId, params));
      }
    } else {
      if (rollupToGroups) {
        ArrayList<DBObject> rollupPipelines = getRollupPipeline(artId,
          params);
        pipelines.addAll(rollupPipelines);
      }
      ArrayList<DBObject> groupByPipelines = getGroupByPipeline(artId,
        params);
      if (groupByPipelines != null) {
        pipelines.addAll(groupByPipelines);
      }
    }

    LOGGER.info("================ QUERY for fetching items for a group ==== ");
    LOGGER.debug(pipelines.toString());

    DBCollection collection = mongoTemplate.getCollection(KendisUtils
      .dbName(BacklogItem.class));
    AggregationOptions ao = AggregationOptions.builder()
      .allowDiskUse(Boolean.FALSE).build();
    Cursor dbCursor = collection.aggregate(pipelines, ao);

    BasicDBList items = new BasicDBList();
    HashMap<String, String> parentMap = new HashMap<>();

    while (dbCursor.hasNext()) {
      DBObject item = dbCursor.next();

      if (groupBy == null) {
        formatItemDbObject(item);
        if (fetchParents) {
          putItemParentInMap(artId, item, parentMap);
        }
      } else {
        if (groupBy.equals("Parent")) {
          DBObject _id = (DBObject) item.get("_id");
          String _parentId = String.valueOf(_id.get("id"));
          _id.put("id", _parentId);
          parentMap.put(_parentId, _parentId);
        }
        if (item.containsKey("groupItems")) {
          BasicDBList groupItems = (BasicDBList) item.get("groupItems");
          for (int j = 0; j < groupItems.size(); j++) {
            DBObject gitem = (DBObject) groupItems.get(j);
            formatItemDbObject(gitem);
          }
        }
      }
      items.add(item);
    }

    if (groupBy != null) {
      // Handle archived groups
      ArrayList<DBObject> newgroups =
        handleArchivedGroups(items, groupBy);
      if (newgroups != null) {
        result.put("items", newgroups);
      }
    } else {
      result.put("items", items);
    }

    if (!parentMap.isEmpty()) {
      List<BacklogItem> parents = backlogItemRepository
        .findParentsByIdIn(parentMap.keySet());
      result.put("parents", parents);
    }

    return result;
  }

}
