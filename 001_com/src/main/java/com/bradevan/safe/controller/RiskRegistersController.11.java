package com.bradevan.safe.controller;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.commons.lang.StringEscapeUtils;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/riskregister")
@Controller
public class RiskRegistersController {

  private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private SessionRepository sessionRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private ItemLogRepository itemLogRepository;

  @Autowired
  private FieldsRepository fieldsRepository;

  private String formatResponsibleDetails(User responsible) {
    if (responsible == null) {
      return "";
    }
    String fullName = PropertyValidator.isValid(responsible.getFullName()) ? responsible.getFullName() : "";
    String email = PropertyValidator.isValid(responsible.getEmail()) ? " <" + responsible.getEmail() + ">" : "";
    return fullName + email;
  }

  private static String escapeHtml(Object value) {
    return StringEscapeUtils.escapeHtml(String.valueOf(value));
  }

  @RequestMapping(value = { "/get-risk-history/{riskId}/{zoneOffset}" }, method = { RequestMethod.GET })
  @ResponseBody
  public ResponseEntity<Object> getRiskHistory(@PathVariable("riskId") String riskId,
      @PathVariable("zoneOffset") String zoneOffset) {
    List<String> historyList = getRiskHistoryList(riskId, zoneOffset, false);
    return new ResponseEntity<>(historyList, HttpStatus.OK);
  }

  @RequestMapping(value = { "/fetch-selected" }, method = { RequestMethod.POST })
  @ResponseBody
  public ResponseEntity<Object> fetchSelected(@RequestBody HashMap<String, Object> payload) {
    HashMap<String, Object> response = new HashMap<>();
    String boardIds = (String) payload.get("boardIds");
    List<String> selectedItems = (List) payload.get("selectedItems");
    List<String> boardIdsList = null;
    ArrayList<ObjectId> ids = new ArrayList<>();
    if (PropertyValidator.isValid(boardIds)) {
      boardIdsList = Arrays.asList(boardIds.split(","));
      for (String id : boardIdsList) {
        if (!id.equalsIgnoreCase("-1")) {
          ids.add(new ObjectId(id));
        }
      }
    }
    List<Session> sessions = sessionRepository.findSessionIdsByIdIn(ids);
    List<SessionBoard> sessionBoards = new ArrayList<>();
    List<SessionBoard> sessionBoardsUnfiltered = sessionBoardRepository.findBoardsBySessionIn(sessions);
    ArrayList<ObjectId> sessionBoardIds = new ArrayList<ObjectId>();
    for (SessionBoard sessionBoard : sessionBoardsUnfiltered) {
      if (sessionBoard.getStatus() == null || sessionBoard.getStatus().equals("Open")) {
        sessionBoards.add(sessionBoard);
        sessionBoardIds.add(new ObjectId(sessionBoard.getId()));
      }
    }

    String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    List<Item> items = findItemsForFetchSelected(KendisUtils.getListAsObjectIds(selectedItems), sessionBoardIds,
        "UserStory", tenant, false);
    response.put("items", items);
    return new ResponseEntity<>(response, HttpStatus.OK);
  }

  private List<Item> findItemsForFetchSelected(List<ObjectId> selectedItems, List<ObjectId> sessionBoardIds,
      String type, String tenant, boolean archive) {
    BasicDBObject matchQuery = new BasicDBObject("$match",
        new BasicDBObject().append("archive", archive).append("tenant", tenant).append("type", type)
            .append("sessionBoards.$id", new BasicDBObject("$in", sessionBoardIds))
            .append("_id", new BasicDBObject("$in", selectedItems)));
    BasicDBObject statusQueryLookup = DBUtils.createLookup("status", "status.$id", "_id", "status");
    BasicDBObject sessionBoardQueryLookup = DBUtils.createLookup("sessionBoard", "sessionBoards.$id", "_id",
        "sessionBoards");
    BasicDBObject statusUnwind = DBUtils.createUnWind("$status");
    BasicDBObject sessionBoardUnwind = DBUtils.createUnWind("$sessionBoards");
    BasicDBObject sessionQueryLookup = DBUtils.createLookup("session", "sessionBoards.session.$id", "_id",
        "sessionBoards.session");
    BasicDBObject sessionUnwind = DBUtils.createUnWind("$sessionBoards.session");
    BasicDBObject parentQueryLookup = DBUtils.createLookup("item", "parent.$id", "_id",
        "parent");
    BasicDBObject parentUnwind = DBUtils.createUnWind("$parent");
    BasicDBObject issueTypeQueryLookup = DBUtils.createLookup("issueType", "issueType.$id", "_id",
        "issueType");

    BasicDBObject issueTypeUnwind = DBUtils.createUnWindWithPath("$issueType", true);
    BasicDBObject projectQuery = new BasicDBObject("$project",
        new BasicDBObject().append("_id", 1).append("parent._id", 1).append("parent.title", 1)
            .append("parent.jiraId", 1).append("parent.jiraKey", 1).append("parent.kendisKey", 1)
            .append("parent.tfsId", 1).append("parent.type", 1).append("title", 1).append("status._id", 1)
            .append("status.title", 1).append("status.color", 1).append("status.category", 1)
            .append("status.jiraProjKey", 1).append("status.jiraIssueTypeId", 1).append("status.jiraStatusId", 1)
            .append("status.jiraStatusCatId", 1).append("status.jiraStatusOriginalCategory", 1)
            .append("status.tfsId", 1).append("status.tfsProject", 1).append("status.tfsProjectId", 1)
            .append("status.sessionId", 1).append("status.solutionId", 1).append("status.almId", 1)
            .append("status.rowStatus", 1).append("jiraKey", 1).append("jiraId", 1).append("tfsId", 1)
            .append("tfsURL", 1).append("sessionBoards", 1).append("type", 1).append("issueType", 1));

    List<DBObject> pipeline = Arrays.asList(matchQuery, statusQueryLookup, statusUnwind, sessionBoardQueryLookup,
        sessionBoardUnwind, sessionQueryLookup, sessionUnwind, parentQueryLookup, parentUnwind, issueTypeQueryLookup,
        issueTypeUnwind, projectQuery);

    DBCollection coll = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
    AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();
    List<Item> items = new ArrayList<>();
    try (Cursor dbCursor = coll.aggregate(pipeline, aggregationOptions);) {
      while (dbCursor.hasNext()) {
        DBObject object = dbCursor.next();
        Item item = new Item();
        item.setId(DBUtils.getIdFromDBObject((BasicDBObject) object));
        item.setTitle((String) object.get("title"));
        item.setType((String) object.get("type"));
        item.setJiraId((String) object.get("jiraId"));
        item.setJiraKey((String) object.get("jiraKey"));
        item.setTfsId((String) object.get("tfsId"));
        item.setTfsURL((String) object.get("tfsURL"));
        item.setStatus(new Status(((BasicDBObject) object.get("status"))));
        if (!DBUtils.isEmptyObject(object.get("issueType"))) {
          item.setIssueType(new IssueType((BasicDBObject) object.get("issueType")));
        }
        if (!DBUtils.isEmptyObject(object.get("sessionBoards"))) {
          List<SessionBoard> sessionBoards = new ArrayList<>();
          sessionBoards.add(new SessionBoard((BasicDBObject) object.get("sessionBoards")));
          item.setSessionBoards(sessionBoards);
        }
        if (!DBUtils.isEmptyObject(object.get("parent"))) {
          BasicDBObject parentObject = (BasicDBObject) object.get("parent");
          Item parentItem = new Item();
          parentItem.setId(DBUtils.getIdFromDBObject(parentObject));
          parentItem.setTitle((String) parentObject.get("title"));
          parentItem.setJiraId((String) parentObject.get("jiraId"));
          parentItem.setJiraKey((String) parentObject.get("jiraKey"));
          parentItem.setKendisKey((String) parentObject.get("kendisKey"));
          parentItem.setTfsId((String) parentObject.get("tfsId"));
          parentItem.setType((String) parentObject.get("type"));
          item.setParent(parentItem);
        }
        items.add(item);
      }
    } catch (Exception ex) {
      LOGGER.error(StringUtils.getTraceString(ex));
    }
    return items;

  }


  public List<String> getRiskHistoryList(String riskId, String zoneOffset, Boolean forEmail) {
    List<String> historyList = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();
    List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnDesc(riskId, "Risk");

    for (ItemLog item : itemList) {
      boolean anyActivity = false;
      String historyString = "";
      String jsonChanges = item.getChanges();
      if (jsonChanges == null) {
        continue;
      }
      // ActivityBy time, shifted by the client's zone offset in minutes
      Calendar cal = Calendar.getInstance();
      cal.setTime(item.getCreatedOn());
      cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String strDate = dateFormat.format(cal.getTime());
      String eventType = item.getEventType().substring(0, 1).toUpperCase()
          + item.getEventType().substring(1).toLowerCase();
      if (!forEmail) {

        historyString += "<div class='nm-dt'> " + eventType + " by <span class='by'>"
            + escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy())) + "</span> on "
            + strDate + "</div>";
      }
      try {
        Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
        Iterator fields = map.entrySet().iterator();
        boolean isFirstMapIter = true;

        while (fields.hasNext()) {
          Map.Entry pair = (Map.Entry) fields.next();
          if (pair.getKey().equals("id") || pair.getKey().equals("archive")) {
            continue;
          }
          anyActivity = true;
          historyString += " <div class='line prow '> ";
          if (forEmail) {
            historyString += "&#8226;    ";
          }
          if (!pair.getKey().equals("linkedItemsIds") && !pair.getKey().equals("fields")) {
            historyString += escapeHtml(org.apache.commons.lang.StringUtils
                .capitalize(
                    org.apache.commons.lang.StringUtils
                        .join(org.apache.commons.lang.StringUtils
                            .splitByCharacterTypeCamelCase(pair.getKey().toString()),
                            ' ')));
          }

          if (pair.getKey().equals("status") || pair.getKey().equals("responsible")
              || pair.getKey().equals("probability") || pair.getKey().equals("impact")) {
            historyString += getLastHistory(pair, itemList, item);
          } else if (pair.getKey().equals("linkedItemsIds")) {
            historyString += "<span class='a'>Linked Items count updated to " + ((List) pair.getValue()).size()
                + "</span>";
          } else if (pair.getKey().equals("fields")) {
            List<Fields> fieldsList = fieldsRepository.findAll();
            Map<String, Fields> fieldsIdMap = new HashMap<>();
            fieldsList.forEach(fieldEntry -> {
              fieldsIdMap.put(fieldEntry.getId(), fieldEntry);
            });
            Map<String, Object> fieldsMap = (HashMap<String, Object>) pair.getValue();
            Iterator fieldsIterator = fieldsMap.entrySet().iterator();
            if (!fieldsMap.isEmpty()) {
              while (fieldsIterator.hasNext()) {
                Map.Entry fieldPair = (Map.Entry) fieldsIterator.next();
                String fieldKey = (String) fieldPair.getKey();
                Fields field = fieldsIdMap.get(fieldKey);
                String value = "";

                Object fieldValue = fieldPair.getValue();
                if (PropertyValidator.isValid(field)) {
                  historyString += " <div class='line prow '> ";
                  historyString += escapeHtml(org.apache.commons.lang.StringUtils.capitalize(
                      org.apache.commons.lang.StringUtils.join(
                          org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(field.getTitle()),
                          ' ')));

                  if (field.getType().equals("userpicker")) {
                    LinkedHashMap<String, Object> user = (LinkedHashMap<String, Object>) fieldValue;
                    if (PropertyValidator.isValid(user.get("left"))
                        && PropertyValidator.isValid(user.get("right"))) {
                      Map left = (Map) user.get("left");
                      Map right = (Map) user.get("right");
                      historyString += "<span class='b'> changed from \"" + escapeHtml(left.get("fullName"))
                          + "\" to \"" + escapeHtml(right.get("fullName")) + "\"</span>";
                    } else {
                      historyString += "<span class='b'> changed to \"" + escapeHtml(user.get("fullName"))
                          + "\"</span>";
                    }
                  } else if (field.getType().equals("multiselect")) {
                    if (fieldValue instanceof Map) {
                      LinkedHashMap<String, Object> multiselect = (LinkedHashMap<String, Object>) fieldValue;
                      List<Map> left = (List<Map>) multiselect.get("left");
                      List<Map> right = (List<Map>) multiselect.get("right");
                      String leftText = "";
                      String rightText = "";

                      for (int i = 0; i < right.size(); i++) {
                        rightText += escapeHtml(right.get(i).get("title"));
                        if (i != right.size() - 1) {
                          rightText += ", ";
                        }
                      }

                      if (left.size() != 0) {
                        for (int i = 0; i < left.size(); i++) {
                          leftText += escapeHtml(left.get(i).get("title"));
                          if (i != left.size() - 1) {
                            leftText += ", ";
                          }
                        }
                        historyString += "<span class='b'> changed from \"" + leftText + "\" to" + " \""
                            + rightText + "\"</span>";
                      } else {
                        historyString += "<span class='b'> changed to \"" + rightText + "\"</span>";
                      }

                    } else {
                      List<Map> left = (List<Map>) fieldValue;
                      String leftText = escapeHtml(left.get(0).get("title"));
                      historyString += "<span class='b'> changed to \"" + leftText + "\"</span>";
                    }
                  } else if (field.getType().equals("singleselect")) {
                    LinkedHashMap<String, Object> singleselect = (LinkedHashMap<String, Object>) fieldValue;
                    if (PropertyValidator.isValid(singleselect.get("left"))
                        && PropertyValidator.isValid(singleselect.get("right"))) {
                      Map left = (Map) singleselect.get("left");
                      Map right = (Map) singleselect.get("right");
                      historyString += "<span class='b'> changed from \"" + escapeHtml(left.get("title")) + "\" to \""
                          + escapeHtml(right.get("title")) + "\"</span>";
                    } else {
                      historyString += "<span class='b'> changed to \"" + escapeHtml(singleselect.get("title"))
                          + "\"</span>";
                    }
                  } else if (field.getType().equals("datepicker")) {
                    if (fieldValue instanceof LinkedHashMap) {
                      LinkedHashMap<String, Object> datepicker = (LinkedHashMap<String, Object>) fieldValue;
                      String date2 = (String) datepicker.get("right");
                      date2 = date2.split("T")[0];
                      if (PropertyValidator.isValid(datepicker.get("left"))) {
                        String date1 = (String) datepicker.get("left");
                        date1 = date1.split("T")[0];
                        historyString += "<span class='b'> changed from \"" + escapeHtml(date1) + "\" to \""
                            + escapeHtml(date2) + "\"</span>";
                      } else {
                        historyString += "<span class='b'> changed to \"" + escapeHtml(date2) + "\"</span>";
                      }
                    } else {
                      String date = (String) fieldValue;
                      date = date.split("T")[0];
                      historyString += "<span class='b'> changed to \"" + escapeHtml(date) + "\"</span>";

                    }
                  } else if (field.getType().equals("link")) {
                    LinkedHashMap<String, Object> linkType = (LinkedHashMap<String, Object>) fieldValue;
                    if (PropertyValidator.isValid(linkType.get("left"))
                        && PropertyValidator.isValid(linkType.get("right"))) {
                      Map left = (Map) linkType.get("left");
                      Map right = (Map) linkType.get("right");
                      historyString += "<span class='b'> changed name: \"" + escapeHtml(left.get("name"))
                          + "\" with URL: \"" + escapeHtml(left.get("url")) + "\" to name: \""
                          + escapeHtml(right.get("name"))
                          + "\" with URL: \"" + escapeHtml(right.get("url")) + "\"</span>";
                    } else {
                      historyString += "<span class='b'> changed to name: \"" + escapeHtml(linkType.get("name"))
                          + "\" with URL: \"" + escapeHtml(linkType.get("url")) + "\"</span>";
                    }
                  } else if (fieldValue instanceof Map) {
                    LinkedHashMap<String, Object> otherField = (LinkedHashMap<String, Object>) fieldValue;
                    if (PropertyValidator.isValid(otherField.get("left"))
                        && PropertyValidator.isValid(otherField.get("right"))) {
                      historyString += "<span class='b'> changed from \"" + escapeHtml(otherField.get("left"))
                          + "\" to \"" + escapeHtml(otherField.get("right")) + "\"</span>";
                    } else {
                      if (PropertyValidator.isValid(otherField.get("right"))) {
                        historyString += "<span class='b'> changed to \"" + escapeHtml(otherField.get("right"))
                            + "\"</span>";
                      }
                    }
                  } else {
                    historyString += "<span class='b'> changed to \"" + escapeHtml(fieldPair.getValue())
                        + "\"</span>";
                  }
                }
                historyString += " </div> ";
                anyActivity = true;
              }
            }
          } else {

            String value = String.valueOf(pair.getValue());
            if (pair.getKey().equals("raisedDate") || pair.getKey().equals("resolutionDate")) {
              SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
              Date parsedDate = null;
              try {
                parsedDate = formatter.parse(value);
              } catch (ParseException parseError) {
              }
              // keep the raw value when it could not be parsed
              if (parsedDate != null) {
                formatter = new SimpleDateFormat("d MMM yyyy");
                value = formatter.format(parsedDate);
              }
            }

            historyString += "<span class='b'> changed to \"" + escapeHtml(value) + "\"</span>";
          }
          historyString += " </div> ";
        }
      } catch (IOException ioError) {
      }
      if (anyActivity) {
        historyList.add(historyString);
      }
      if (forEmail) {
        break;
      }
    }

    Collections.reverse(historyList);
    return historyList;

  }

}
