package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Builds work-item-to-board views by joining items, session boards, sessions, states and ALM
 * configurations through raw aggregation pipelines mapped by hand.
 */
@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

  @Autowired
  private MongoTemplate mongoTemplate;


  /**
   * Returns null when the data is not valid or has no "url" key.
   */
  private String extractTfsUrl(Map<String, Object> workItemData) throws Exception {
    if (PropertyValidator.isValid(workItemData) && workItemData.containsKey("url")) {
      // A "url" key present with a null value yields the string "null", not null.
      String tfsUrl = String.valueOf(workItemData.get("url"));
      LOGGER.debug("Extracted TFS URL: {}", tfsUrl);
      return tfsUrl;
    }
    return null;
  }

  private List<Item> fetchItemsForWorkItem(String tfsId, String tenant, Set<String> teamContainerIds,
      String tfsUrl, Set<String> sessionBoardIds) throws Exception {
    LOGGER.debug("Fetching items for TFS ID: {} in tenant: {}", tfsId, tenant);

    // Build query criteria
    BasicDBObject where = new BasicDBObject();
    where.append("tfsId", tfsId);

    // Without a valid tenant, the query does not restrict on tenant at all.
    if (PropertyValidator.isValid(tenant)) {
      where.append("tenant", tenant);
    }

    // tfsURL narrows the match only when supplied, so the same tfsId can match items from several
    // servers otherwise.
    if (PropertyValidator.isValid(tfsUrl)) {
      where.append("tfsURL", tfsUrl);
    }

    // Build aggregation pipeline
    List<DBObject> pipe = buildItemAggregationPipeline(where);

    // Execute aggregation and map to Item objects manually
    List<Item> items = executeItemAggregation(pipe, teamContainerIds, sessionBoardIds);

    LOGGER.debug("Found {} items for TFS ID: {} with eager loaded relationships", items.size(), tfsId);
    return items;
  }


  /**
   * Returns distinct board ids, skipping boards whose id is not valid.
   */
  private Set<String> collectSessionBoardIds(List<Item> items) throws Exception {
    Set<String> sessionBoardIds = new HashSet<>();
    for (Item item : items) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sessionBoard : item.getSessionBoards()) {
          if (PropertyValidator.isValid(sessionBoard.getId())) {
            sessionBoardIds.add(sessionBoard.getId());
          }
        }
      }
    }
    LOGGER.debug("Collected {} session board IDs", sessionBoardIds.size());
    return sessionBoardIds;
  }


  private List<SessionBoard> fetchActiveSessionBoards(Set<String> sessionBoardIds, String tenant, boolean shouldFilter) throws Exception {
    // An empty set returns at once, so no aggregation runs.
    if (sessionBoardIds.isEmpty()) {
      LOGGER.debug("No session board IDs to fetch");
      return Collections.emptyList();
    }

    LOGGER.debug("Fetching {} session boards with eager loading", sessionBoardIds.size());

    // Build aggregation pipeline for eager loading of session boards
    List<DBObject> sessionBoardPipe = new ArrayList<>();

    // Match session boards by IDs
    List<ObjectId> sessionBoardObjectIds = sessionBoardIds.stream()
        .filter(PropertyValidator::isValid)
        .filter(ObjectId::isValid)
        .map(ObjectId::new)
        .collect(Collectors.toList());

    BasicDBObject sessionBoardWhere = new BasicDBObject();
    // Ids that are not valid ObjectId hex were dropped above. If none survive, $in gets an empty
    // list and nothing matches.
    sessionBoardWhere.append("_id", new BasicDBObject("$in", sessionBoardObjectIds));
    // tenant is appended even when null. A null tenant matches only documents whose tenant is null
    // or missing.
    sessionBoardWhere.append("tenant", tenant);
    sessionBoardPipe.add(new BasicDBObject("$match", sessionBoardWhere));

    // Lookup session
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'session','localField':'session.$id','foreignField':'_id','as':'session'}")));
    // preserveNullAndEmptyArrays keeps boards whose session reference resolves to nothing. They
    // come through without a session instead of being removed.
    sessionBoardPipe.add(BasicDBObject.parse("{'$unwind':{'path':'$session','preserveNullAndEmptyArrays':true}}"));

    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'tFSAlmConfigurations','localField':'session.tfsAlmConfigurations.$id','foreignField':'_id','as':'session_tfsAlmConfigurations'}")));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$unwind':{'path':'$session_tfsAlmConfigurations','preserveNullAndEmptyArrays':true}}"));
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'almAccount','localField':'session_tfsAlmConfigurations.almAccount.$id','foreignField':'_id','as':'session_tfsAlmConfigurations_almAccount'}")));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$unwind':{'path':'$session_tfsAlmConfigurations_almAccount','preserveNullAndEmptyArrays':true}}"));
    // This $addFields must run before the one below. It nests the looked-up account into the tfs
    // configuration first, so that the configuration copied into session already carries
    // almAccount. In the other order the copy would be taken without the account.
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$addFields':{'session_tfsAlmConfigurations.almAccount':'$session_tfsAlmConfigurations_almAccount'}}"));
    sessionBoardPipe.add(BasicDBObject.parse(
        "{'$addFields':{'session.tfsAlmConfigurations':'$session_tfsAlmConfigurations'}}"));

    // This lookup is left un-unwound, so session_almConfigurations stays an array and is mapped as
    // a list later.
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'almConfigurations','localField':'session.almConfigurations.$id','foreignField':'_id','as':'session_almConfigurations'}")));

    // Lookup state
    sessionBoardPipe.add(new BasicDBObject("$lookup", BasicDBObject.parse(
        "{'from':'state','localField':'state.$id','foreignField':'_id','as':'state'}")));
    sessionBoardPipe.add(BasicDBObject.parse("{'$unwind':{'path':'$state','preserveNullAndEmptyArrays':true}}"));

      // Project only required fields including tfsAlmConfigurations
      BasicDBObject sessionBoardProject = new BasicDBObject();
      // session_tfsAlmConfigurations and its account are not projected, because both were already
      // folded into session by the $addFields stages.
      sessionBoardProject.append("_id", 1);
      sessionBoardProject.append("session", 1);
      sessionBoardProject.append("session_almConfigurations", 1);
      sessionBoardProject.append("state", 1);
      sessionBoardProject.append("creationDate", 1);
      sessionBoardProject.append("createdOn", 1);
      sessionBoardPipe.add(new BasicDBObject("$project", sessionBoardProject));

    // Execute aggregation and map the results to session boards
    List<SessionBoard> sessionBoards = executeSessionBoardAggregation(sessionBoardPipe);

    // With shouldFilter false, every matched board is returned, including closed or inactive ones.
    if (shouldFilter) {
      List<SessionBoard> activeSessionBoards = sessionBoards.stream()
          .filter(sessionBoard -> {
            if (PropertyValidator.isValid(sessionBoard.getSession())) {
              Session session = sessionBoard.getSession();
              // A board counts as active only if all of these hold: its session has rowStatus 0,
              // the session's activeSessionBoard equals this board's id, a state was joined, and
              // that state's doneNarrative is not "Closed" in any letter case.
              return PropertyValidator.isValid(session.getRowStatus()) && session.getRowStatus() == 0
                  && PropertyValidator.isValid(session.getActiveSessionBoard())
                  && sessionBoard.getId().equals(session.getActiveSessionBoard())
                  && PropertyValidator.isValid(sessionBoard.getState())
                  && !"Closed".equalsIgnoreCase(sessionBoard.getState().getDoneNarrative());
            }
            return false;
          })
          .collect(Collectors.toList());

      LOGGER.debug("Found {} active session boards with eager loaded relationships", activeSessionBoards.size());
      return activeSessionBoards;
    } else {
      return sessionBoards;
    }
  }

  private List<SessionBoard> executeSessionBoardAggregation(List<DBObject> pipe) {
    DBCollection collection = mongoTemplate.getCollection("sessionBoard");
    AggregationOptions ao =
        AggregationOptions.builder()
            .allowDiskUse(Boolean.TRUE)
            .build();
    // allowDiskUse lets the chained $lookup stages spill to disk rather than fail when they exceed
    // the per-stage memory limit.
    Cursor cursor = collection.aggregate(pipe, ao);

    List<SessionBoard> sessionBoards = new ArrayList<>();
    while (cursor.hasNext()) {
      DBObject dbObject = cursor.next();
      SessionBoard sessionBoard = new SessionBoard();

      // Map _id
      Object idObj = dbObject.get("_id");
      if (idObj != null) {
        sessionBoard.setId(String.valueOf(idObj));
      }

      // Map creationDate
      Object creationDateObj = dbObject.get("creationDate");
      // Dates are taken only when stored as BSON dates. Other types leave the field unset.
      if (creationDateObj instanceof java.util.Date) {
        sessionBoard.setCreationDate((java.util.Date) creationDateObj);
      }

      // Map createdOn
      Object createdOnObj = dbObject.get("createdOn");
      if (createdOnObj instanceof java.util.Date) {
        sessionBoard.setCreatedOn((java.util.Date) createdOnObj);
      }

      // Map session
      Object sessionObj = dbObject.get("session");
      if (sessionObj instanceof DBObject) {
        DBObject sessionDbObj = (DBObject) sessionObj;
        Session session = new Session();


        // Map _id
        Object sessionId = sessionDbObj.get("_id");
        if (sessionId != null) {
          session.setId(String.valueOf(sessionId));
        }

        // Map title
        Object sessionTitle = sessionDbObj.get("title");
        if (sessionTitle != null) {
          session.setTitle(String.valueOf(sessionTitle));
        }

        // Map rowStatus
        Object rowStatus = sessionDbObj.get("rowStatus");
        // rowStatus is taken only when stored as an Integer. A Long or Double value leaves it
        // unset, so the active-board filter drops that board.
        if (rowStatus instanceof Integer) {
          session.setRowStatus((Integer) rowStatus);
        }

        // Map activeSessionBoard
        Object activeSessionBoard = sessionDbObj.get("activeSessionBoard");
        if (activeSessionBoard != null) {
          // String.valueOf renders an ObjectId as its hex string, the same form the board id gets.
          // The equality check in the active filter works whether activeSessionBoard is stored as
          // a string or as an ObjectId.
          session.setActiveSessionBoard(String.valueOf(activeSessionBoard));
        }

        // Map tfsAlmConfigurations
        Object tfsAlmConfigurationsObj = sessionDbObj.get("tfsAlmConfigurations");
        if (tfsAlmConfigurationsObj instanceof DBObject) {
          DBObject tfsAlmConfigDbObj = (DBObject) tfsAlmConfigurationsObj;
          TFSAlmConfigurations tfsAlmConfigurations = new TFSAlmConfigurations();

          // Map almAccount
          Object almAccountObj = tfsAlmConfigDbObj.get("almAccount");
          if (almAccountObj instanceof DBObject) {
            DBObject almAccountDbObj = (DBObject) almAccountObj;
            AlmAccount almAccount = new AlmAccount();

            Object almAccountId = almAccountDbObj.get("_id");
            if (almAccountId != null) {
              almAccount.setId(String.valueOf(almAccountId));
            }

            tfsAlmConfigurations.setAlmAccount(almAccount);
          }

          session.setTfsAlmConfigurations(tfsAlmConfigurations);
        }

        sessionBoard.setSession(session);
      }

      // Map state
      Object stateObj = dbObject.get("state");
      if (stateObj instanceof DBObject) {
        DBObject stateDbObj = (DBObject) stateObj;
        State state = new State();

        Object stateId = stateDbObj.get("_id");
        if (stateId != null) {
          state.setId(String.valueOf(stateId));
        }

        Object stateTitle = stateDbObj.get("title");
        if (stateTitle != null) {
          state.setTitle(String.valueOf(stateTitle));
        }

        Object doneNarrative = stateDbObj.get("doneNarrative");
        if (doneNarrative != null) {
          state.setDoneNarrative(String.valueOf(doneNarrative));
        }

        sessionBoard.setState(state);
      }

      // Map session almConfigurations from joined list
      if (sessionBoard.getSession() != null) {
        Object almConfigsObj = dbObject.get("session_almConfigurations");
        if (almConfigsObj instanceof java.util.List<?>) {
          java.util.List<?> almConfigsList = (java.util.List<?>) almConfigsObj;
          java.util.List<AlmConfigurations> mappedConfigs = new java.util.ArrayList<>();
          for (Object cfgObj : almConfigsList) {
            if (cfgObj instanceof DBObject) {
              DBObject cfgDbObj = (DBObject) cfgObj;
              AlmConfigurations almConfig = new AlmConfigurations();

              Object cfgId = cfgDbObj.get("_id");
              if (cfgId != null) {
                almConfig.setId(String.valueOf(cfgId));
              }

              Object cfgName = cfgDbObj.get("name");
              if (cfgName != null) {
                almConfig.setName(String.valueOf(cfgName));
              }

              Object cfgType = cfgDbObj.get("type");
              if (cfgType != null) {
                almConfig.setType(String.valueOf(cfgType));
              }

              // Map nested almAccount (supports DBRef or DBObject)
              Object almAccountInCfg = cfgDbObj.get("almAccount");
              // almAccount inside a configuration was never looked up, so it is normally a raw
              // DBRef. An embedded document is also accepted, and only its _id is kept.
              if (almAccountInCfg instanceof DBRef) {
                DBRef ref = (DBRef) almAccountInCfg;
                if (ref.getId() != null) {
                  AlmAccount almAccount = new AlmAccount();
                  almAccount.setId(String.valueOf(ref.getId()));
                  almConfig.setAlmAccount(almAccount);
                }
              } else if (almAccountInCfg instanceof DBObject) {
                DBObject almAccountDbObj = (DBObject) almAccountInCfg;
                Object aaId = almAccountDbObj.get("_id");
                if (aaId != null) {
                  AlmAccount almAccount = new AlmAccount();
                  almAccount.setId(String.valueOf(aaId));
                  almConfig.setAlmAccount(almAccount);
                }
              }

              mappedConfigs.add(almConfig);
            }
          }
          // When nothing maps, almConfigurations is left unset rather than set to an empty list.
          if (!mappedConfigs.isEmpty()) {
            sessionBoard.getSession().setAlmConfigurations(mappedConfigs);
          }
        }
      }

      sessionBoards.add(sessionBoard);
    }

    cursor.close();
    return sessionBoards;
  }


  /**
   * An item survives if at least one of its boards is in the active set. Items with null
   * sessionBoards are dropped. The comparison uses string ids.
   */
  private List<Item> filterActiveItems(List<Item> items, Set<String> activeSessionBoardIds) throws Exception {
    List<Item> activeItems = items.stream()
        .filter(item -> item.getSessionBoards() != null && item.getSessionBoards().stream()
            .anyMatch(board -> activeSessionBoardIds.contains(board.getId())))
        .collect(Collectors.toList());

    LOGGER.debug("Filtered to {} active items", activeItems.size());
    return activeItems;
  }


  private Map<BoardKey, Map<String, Object>> buildBoardWithItemMap(List<Item> activeItems,
      Map<String, Date> itemWithDatesMap, Map<String, SessionBoard> sessionBoardMap) throws Exception {
    Map<BoardKey, Map<String, Object>> boardWithItemMap = new HashMap<>();

    for (Item item : activeItems) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sbLite : item.getSessionBoards()) {
          // Fetch the full fledged session board from the map using sessionBoardId
          SessionBoard sessionBoard = sbLite;
          // Ids missing from sessionBoardMap, for example boards dropped by the active filter,
          // fall back to the lite board embedded in the item.
          if (PropertyValidator.isValid(sbLite.getId()) && sessionBoardMap != null) {
            SessionBoard cached = sessionBoardMap.get(sbLite.getId());
            if (PropertyValidator.isValid(cached)) {
              sessionBoard = cached;
            }
          }

          // Create composite key: solutionBoardId + sessionBoardId
          String solutionBoardId = item.getSolutionBoard() != null ? item.getSolutionBoard().getId() : null;
          // solutionBoardId may be null. Grouping by containsKey depends on how BoardKey defines
          // equality.
          BoardKey boardKey = new BoardKey(solutionBoardId, sessionBoard.getId(), sessionBoard);

          Map<String, Object> itemMap = buildItemMap(item);
          // Every board reaching this line, cached or lite, must have a session, because
          // getSession() is dereferenced without a check.
          itemMap.put("boardSessionId", sessionBoard.getSession().getId());

          // Check if boardKey already exists
          if (!boardWithItemMap.containsKey(boardKey)) {
            // Put the item with itemMap after calling buildItemMap()
            boardWithItemMap.put(boardKey, itemMap);
          } else {
            // boardKey already exists, check if item and item's teamContainer exists and if our existing record doesn't have then we will override
            Map<String, Object> existingItemMap = boardWithItemMap.get(boardKey);
            Item existingItem = (Item) existingItemMap.get("item");
            // The first item stored for a key is replaced only by a later item that has team
            // containers when the stored one has none. The result is the first item with team
            // containers, or the first item if none has any.
            if (PropertyValidator.isValid(item.getTeamContainers()) && !PropertyValidator.isValid(existingItem.getTeamContainers())) {
              // Override with current itemMap
              boardWithItemMap.put(boardKey, itemMap);
            }
          }
        }
      }

      // Keep track of items with target dates for easy lookup
      if (PropertyValidator.isValid(item.getTeamContainers())) {
        for (TeamContainer teamContainer : item.getTeamContainers()) {
          if (PropertyValidator.isValid(teamContainer.getContainer())) {
            Container container = teamContainer.getContainer();
            // For an item with several team containers, the last one with a container wins. Its
            // end date may be null. The map belongs to the caller and is filled in place for every
            // active item, whatever its boards.
            itemWithDatesMap.put(item.getId(), container.getEndDate());
          }
        }
      }
    }

    LOGGER.debug("Built board with item map for {} boards", boardWithItemMap.size());
    // Log all composite keys for debugging
    for (BoardKey key : boardWithItemMap.keySet()) {
      LOGGER.debug("Composite key: {} -> SolutionBoard: {}, SessionBoard: {}",
          key.toString(), key.getSolutionBoardId(), key.getSessionBoardId());
    }
    return boardWithItemMap;
  }

  private Map<BoardKey, Map<String, Object>> buildJiraBoardWithItemMap(List<Item> activeItems,
      Map<String, Date> itemWithDatesMap, Map<String, SessionBoard> sessionBoardMap) throws Exception {
    Map<BoardKey, Map<String, Object>> boardWithItemMap = new HashMap<>();

    for (Item item : activeItems) {
      if (PropertyValidator.isValid(item.getSessionBoards())) {
        for (SessionBoard sbLite : item.getSessionBoards()) {
          // Fetch the full fledged session board from the map using sessionBoardId
          SessionBoard sessionBoard = sbLite;
          if (PropertyValidator.isValid(sbLite.getId()) && sessionBoardMap != null) {
            SessionBoard cached = sessionBoardMap.get(sbLite.getId());
            if (PropertyValidator.isValid(cached)) {
              sessionBoard = cached;
            }
          }

          // Create composite key: solutionBoardId + sessionBoardId
          String solutionBoardId = item.getSolutionBoard() != null ? item.getSolutionBoard().getId() : null;
          BoardKey boardKey = new BoardKey(solutionBoardId, sessionBoard.getId(), sessionBoard);

          Map<String, Object> itemMap = buildJiraItemMap(item);
          itemMap.put("boardSessionId", sessionBoard.getSession().getId());

          // Check if boardKey already exists
          if (!boardWithItemMap.containsKey(boardKey)) {
            // Put the item with itemMap after calling buildJiraItemMap()
            boardWithItemMap.put(boardKey, itemMap);
          } else {
            // boardKey already exists, check if item and item's teamContainer exists and if our existing record doesn't have then we will override
            Map<String, Object> existingItemMap = boardWithItemMap.get(boardKey);
            Item existingItem = (Item) existingItemMap.get("item");
            if (PropertyValidator.isValid(item.getTeamContainers()) && !PropertyValidator.isValid(existingItem.getTeamContainers())) {
              // Override with current itemMap
              boardWithItemMap.put(boardKey, itemMap);
            }
          }
        }
      }

      // Keep track of items with target dates for easy lookup
      if (PropertyValidator.isValid(item.getTeamContainers())) {
        for (TeamContainer teamContainer : item.getTeamContainers()) {
          if (PropertyValidator.isValid(teamContainer.getContainer())) {
            Container container = teamContainer.getContainer();
            itemWithDatesMap.put(item.getId(), container.getEndDate());
          }
        }
      }
    }

    LOGGER.debug("Built board with item map for {} boards", boardWithItemMap.size());
    // Log all composite keys for debugging
    for (BoardKey key : boardWithItemMap.keySet()) {
      LOGGER.debug("Composite key: {} -> SolutionBoard: {}, SessionBoard: {}",
          key.toString(), key.getSolutionBoardId(), key.getSessionBoardId());
    }
    return boardWithItemMap;
  }

  private Map<String, Object> buildItemMap(Item item) throws Exception {
    Map<String, Object> itemMap = new HashMap<>();
    itemMap.put("key", item.getTfsId());
    itemMap.put("sourceSummary", item.getTitle());
    itemMap.put("targetDate", item.getEndDate());
    itemMap.put("sourceIcon", item.getTfsItemTypeIcon());
    itemMap.put("sourceTfsUrl", item.getTfsURL());
    if (PropertyValidator.isValid(item.getStatus())) {
      itemMap.put("sourceStatus", item.getStatus().getTitle());
      itemMap.put("sourceStatusCategory", item.getStatus().getCategory());
    }
    itemMap.put("item", item);
    return itemMap;
  }

  private Map<String, Object> buildJiraItemMap(Item item) throws Exception {
    Map<String, Object> itemMap = new HashMap<>();
    // The Jira map keys on jiraKey where the TFS map uses tfsId. The other fields share the same
    // names so both feed one consumer.
    itemMap.put("key", item.getJiraKey());
    itemMap.put("sourceSummary", item.getTitle());
    itemMap.put("targetDate", item.getEndDate());
    // Use the issue type icon as the source icon
    if (PropertyValidator.isValid(item.getJiraFieldByKey()) && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
      Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
      if (PropertyValidator.isValid(issueType.get("iconUrl"))) {
        itemMap.put("sourceIcon", issueType.get("iconUrl"));
      }
    }
    // Build key URL from jiraFields.issuetype.self until "/rest" + jiraKey when jiraURL is null in item
    if (PropertyValidator.isValid(item.getJiraURL())) {
      itemMap.put("sourceTfsUrl", item.getJiraURL());
    } else if (PropertyValidator.isValid(item.getJiraFieldByKey()) && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
      Map<String, Object> issueType = (Map<String, Object>) item.getJiraFieldByKey().get("issuetype");
      if (PropertyValidator.isValid(issueType.get("self"))) {
        String issueTypeUrl = (String) issueType.get("self");
        // This cuts at the first "/rest" in the issue-type self link. For example,
        // "host/jira/rest/api/2/issuetype/3" with key ABC-1 gives "host/jira/browse/ABC-1".
        // Without "/rest", the whole self value is kept before "/browse/".
        int index = issueTypeUrl.indexOf("/rest");
        String jiraURL = (index >= 0) ? issueTypeUrl.substring(0, index) : issueTypeUrl;
        jiraURL = jiraURL + "/browse/" + item.getJiraKey();
        itemMap.put("sourceTfsUrl", jiraURL);
      }
    }

    if (PropertyValidator.isValid(item.getStatus())) {
      itemMap.put("sourceStatus", item.getStatus().getTitle());
      itemMap.put("sourceStatusCategory", item.getStatus().getCategory());
    }
    itemMap.put("item", item);
    return itemMap;
  }

}
