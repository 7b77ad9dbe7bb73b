/*
 * Serves the HTTP endpoints under /riskregister that return risk registers, their risks and the
 * lookup data the risk screens need: company users, risk workflows and risk matrices. The list
 * endpoints load registers, fill in owner names through markOwner and flag whether the logged-in
 * user has favourited each register. The detail endpoints call getDetails, which picks a risk
 * query from the view type and passes the risks to processRiskDetails. setActiveBoardItems turns a
 * risk's linked ids into Item objects found on active session boards or solution boards, and
 * reconciles the external links held in the risk's linkedItemsById map. The current company and
 * user come from UserContextUtil.
 */
package com.bradevan.safe.controller;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.ConversationAttachmentRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ExternalLinkRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RiskImpactRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskProbabilityRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RiskStatusRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.RiskRegisterService;
import com.bradevan.safe.service.TFSRiskService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapping in this class is relative to this base path.
 */
@RequestMapping(value = "/riskregister")
@Controller
public class RiskRegistersController {

  /**
   * Used by the detail endpoints to log full stack traces before they return a fallback response.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

  /**
   * Supplies the company and tenant user lists and the risk queries that getDetails selects by
   * view type.
   */
  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private RiskRegisterRepository riskRegisterRepository;

  @Autowired
  private RiskRepository riskRepository;

  @Autowired
  private RiskProbabilityRepository riskProbabilityRepository;

  @Autowired
  private RiskImpactRepository riskImpactRepository;

  @Autowired
  private RiskStatusRepository riskStatusRepository;

  @Autowired
  private ItemRepository itemRepository;

  @Autowired
  private ItemLinkRepository itemLinkRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private ConversationRepository conversationRepository;

  @Autowired
  private ConversationAttachmentRepository conversationAttachmentRepository;

  @Autowired
  private UserRepository userRepository;

  @Autowired
  private GroupRepository groupRepository;

  @Autowired
  private WorkFlowRepository workFlowRepository;

  @Autowired
  private StatusRepository statusRepository;

  @Autowired
  private WatcherRepository watcherRepository;

  @Autowired
  private SessionRepository sessionRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private RiskMatrixRepository riskMatrixRepository;

  @Autowired
  private NotificationRepository notificationRepository;

  @Autowired
  private ExternalLinkRepository externalLinkRepository;

  @Autowired
  private ItemLogRepository itemLogRepository;

  @Autowired
  private WorkSpaceRepository workSpaceRepository;

  @Autowired
  private WorkSpaceAccessRoleRepository accessRoleRepository;

  @Autowired
  private ItemJiraDependencyRepository itemJiraDependencyRepository;

  @Autowired
  private LocalMailSender mailSender;

  @Autowired
  private ExportService exportService;

  @Autowired
  private Environment env;

  @Autowired
  private UserService userService;

  @Autowired
  private IssueTypeRepository issueTypeRepository;

  @Autowired
  private PlanService planService;

  @Autowired
  private TFSRiskService tfsRiskService;

  @Autowired
  private AlmAccountRepository almAccountRepository;

  @Autowired
  private PushResponseRepository pushResponseRepository;

  @Autowired
  private TeamContainerRepository teamContainerRepository;

  @Autowired
  private CustomFieldService customFieldService;

  @Autowired
  private FieldsRepository fieldsRepository;

  @Autowired
  private SolutionBoardRepository solutionBoardRepository;

  @Autowired
  private RiskRegisterService riskRegisterService;

  private ConfigAndMappingRepository configAndMappingRepository;

  /**
   * Replaces every element equal to oldId with newId, changing the given list itself, and returns
   * that same list. For example, [a, b, a] with oldId a and newId c becomes [c, b, c]. A null
   * oldId matches nothing, a null element throws NullPointerException, and the list must support
   * set.
   */
  private List<String> replaceString(
    List<String> linkedItemIds,
    String oldId,
    String newId
  ) {
    int i = 0;
    for (String itemId : linkedItemIds) {
      if (itemId.equals(oldId)) {
        // set is not a structural change, so it is allowed while the for-each loop runs over an
        // ArrayList.
        linkedItemIds.set(i, newId);
      }
      i++;
    }
    return linkedItemIds;
  }

  /**
   * Resolves a risk's links in two passes. The first fetches items by the risk's linked ids. The
   * second fetches items by the key of each linkedItemsById entry that has no localId. The risk's
   * linkedItems, linkedItemsIds and linkedItemsById are all changed in place, and the method
   * returns the risk's own linkedItems list.
   */
  private List<Item> setActiveBoardItems(
    Risk risk,
    List<Session> sessions,
    Map<String, Object> externalIds,
    Map<String, Item> externalItemsMap,
    List<SolutionBoard> solutionBoards
  ) {
    // Keeps the same board ids as ObjectIds for the Mongo queries and as strings for
    // setRiskTfsItems. new ObjectId throws IllegalArgumentException if an id is not a valid
    // ObjectId string.
    ArrayList<ObjectId> activeSessionBoardIds = new ArrayList<>();
    ArrayList<String> activeSessionBoardIdsStrings = new ArrayList<>();
    if (PropertyValidator.isValid(sessions)) {
      for (Session s : sessions) {
        activeSessionBoardIdsStrings.add(s.getActiveSessionBoard());
        activeSessionBoardIds.add(new ObjectId(s.getActiveSessionBoard()));
      }
    }

    // Collects solution board ids in the same two forms. Only the first pass's query receives
    // them.
    ArrayList<ObjectId> solutionBoardIds = new ArrayList<>();
    ArrayList<String> solutionBoardIdsStrings = new ArrayList<>();
    if (PropertyValidator.isValid(solutionBoards)) {
      for (SolutionBoard s : solutionBoards) {
        solutionBoardIds.add(new ObjectId(s.getId()));
        solutionBoardIdsStrings.add(s.getId());
      }
    }

    List<ObjectId> objectIds = KendisUtils.getListAsObjectIds(
      risk.getLinkedItemsIds()
    );

    // An empty local map stands in for a null argument, so the containsKey check in the second
    // pass still works. Entries put into it are not seen by the caller.
    if (externalIds == null) {
      externalIds = new HashMap<>();
    }

    if (PropertyValidator.isValid(risk.getLinkedItemsIds())) {
      BasicDBObject matchQuery = createMatchQueryUsingIdAndSessionBoardIds(
        objectIds,
        risk.getLinkedItemsIds(),
        activeSessionBoardIds,
        solutionBoardIds
      );
      List<Item> itemList = findItemsByQuery(matchQuery);
      if (PropertyValidator.isValid(itemList)) {
        // The linked ids are rebuilt from the ids of the returned items, so any id the query did
        // not return drops out of the risk.
        List<String> itemIds = new ArrayList<>();
        risk.setLinkedItemsIds(itemIds);
        risk.setLinkedItems(itemList);
        for (Item item : itemList) {
          itemIds.add(item.getId());
          if (PropertyValidator.isValid(item.getJiraId())) {
            // In this pass only items that have a Jira id get an external URL.
            String externalLink = getItemLink(item);
            item.setExternalReferenceURL(externalLink);
          }
          if (externalIds != null) {
            // Records each item found here so the second pass does not add it again.
            externalIds.put(item.getId(), toSimpleObject(item));
          }
          // An item found locally is removed from linkedItemsById so that it is not appended again
          // as a bare id at the end. It is indexed by Jira key, or else by TFS id.
          if (externalItemsMap != null && risk.getLinkedItemsById() != null) {
            risk.getLinkedItemsById().remove(item.getId());
            if (PropertyValidator.isValid(item.getJiraId())) {
              externalItemsMap.put(item.getJiraKey(), item);
            } else if (PropertyValidator.isValid(item.getTfsId())) {
              externalItemsMap.put(item.getTfsId(), item);
            }
          }
        }
      } else {
        // No matching items leaves the risk with an empty id list, and the null check below then
        // sets linkedItems.
        risk.setLinkedItemsIds(new ArrayList<>());
      }
    }

    // Both lists must be non-null before the second pass appends to them.
    if (risk.getLinkedItems() == null) {
      risk.setLinkedItems(new ArrayList<>());
      risk.setLinkedItemsIds(new ArrayList<>());
    }

    //add external items
    if (externalItemsMap != null && risk.getLinkedItemsById() != null) {
      Set<String> ids = risk.getLinkedItemsById().keySet();
      List<String> keys = new ArrayList<>();
      HashMap<String, Object> idByKey = new HashMap<>();
      for (String id : ids) {
        // Each map value must be a Map, or the cast throws ClassCastException. Entries without a
        // localId are looked up by key. idByKey maps key plus "_" plus session_id back to the
        // entry id, so key PRJ-7 in session s1 gives "PRJ-7_s1".
        Map<String, Object> obj = (Map<String, Object>) risk
          .getLinkedItemsById()
          .get(id);
        String localId = (String) obj.get("localId");
        if (!PropertyValidator.isValid(localId)) {
          String key = (String) obj.get("key");
          idByKey.put(key + "_" + (String) obj.get("session_id"), id);
          keys.add(key);
        }
      }
      // Looks up the collected keys on the active session boards.
      BasicDBObject matchQuery = createMatchQueryUsingJiraTfsKeyAndSessionBoardIds(
        keys,
        activeSessionBoardIds,
        objectIds
      );
      List<Item> itemList = findItemsByQuery(matchQuery);
      if (PropertyValidator.isValid(itemList)) {
        for (Item item : itemList) {
          String externalLink = getItemLink(item);
          item.setExternalReferenceURL(externalLink);
          // An item with no session boards is skipped and never linked, because its composite key
          // needs a session id.
          if (!PropertyValidator.isValid(item.getSessionBoards())) {
            continue;
          }
          // Only the session of the item's first session board is used to build the key.
          String sId = item
            .getSessionBoards()
            .get(0)
            .getSession()
            .getId();
          // The Jira key takes precedence over the TFS id, as in the first pass. A matching entry
          // is removed so that it is not also appended as a bare id.
          if (PropertyValidator.isValid(item.getJiraId())) {
            if (
              idByKey.containsKey(item.getJiraKey() + "_" + sId)
            ) {
              risk
                .getLinkedItemsById()
                .remove(idByKey.get(item.getJiraKey() + "_" + sId));
            }
          } else if (PropertyValidator.isValid(item.getTfsId())) {
            if (
              idByKey.containsKey(item.getTfsId() + "_" + sId)
            ) {
              risk
                .getLinkedItemsById()
                .remove(idByKey.get(item.getTfsId() + "_" + sId));
            }
          }
          // The duplicate check only works for items recorded in the first pass. externalIds is
          // filled only when that pass found items.
          if (!externalIds.containsKey(item.getId())) {
            risk.getLinkedItems().add(item);
            risk.getLinkedItemsIds().add(item.getId());
          }
        }
      }

      // The key set is read again after the removals. Entries left in the map have no matching
      // item, so their ids are appended to linkedItemsIds without an Item object.
      ids = risk.getLinkedItemsById().keySet();
      if (PropertyValidator.isValid(ids)) {
        risk.getLinkedItemsIds().addAll(ids);
      }
    }

    // Runs after both passes, with the string forms of the board ids collected at the start.
    setRiskTfsItems(
      risk,
      activeSessionBoardIdsStrings,
      solutionBoardIdsStrings
    );

    // This is the list held on the risk, so later changes to it also show on the risk.
    return risk.getLinkedItems();
  }

  /**
   * Sets each register's ownerName to the full name of the user in createdBy, or in updatedBy when
   * createdBy is null. A register whose user is not found keeps its current ownerName. Each
   * register costs one user lookup. The given list is changed in place and returned.
   */
  private List<RiskRegister> markOwner(List<RiskRegister> riskRegisters) {
    for (RiskRegister riskRegister : riskRegisters) {
      String userName = riskRegister.getCreatedBy();
      if (userName == null) {
        userName = riskRegister.getUpdatedBy();
      }

      if (userName != null) {
        User owner = userRepository.findByUserName(userName);
        if (owner != null) {
          riskRegister.setOwnerName(owner.getFullName());
        }
      }
    }
    return riskRegisters;
  }

  /**
   * Returns a map with the keys users, workFlows and riskMatrices. It creates a default risk
   * workflow or risk matrix the first time either one is missing.
   */
  @RequestMapping(value = "/get-all", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getAllRiskRegisters() {
    Map<String, Object> risksMap = new HashMap<>();

    List<BasicDBObject> companyUsers = new LinkedList<>();

    // Combines the users of the current company with the non-KENDIS users of its tenant. The two
    // lists are joined without removing duplicates.
    List<BasicDBObject> usersAll = customRepositoryImpl.findByUserCompanies_Company_Id(
      UserContextUtil.getUserContext().getCurrentCompany().getId()
    );
    List<BasicDBObject> nonKendisUsers = customRepositoryImpl.findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(
      UserContextUtil.getUserContext().getCurrentCompany().getTenant(),
      User.UserType.KENDIS.toString()
    );
    for (BasicDBObject user : usersAll) {
      companyUsers.add(user);
    }
    if (PropertyValidator.isValid(nonKendisUsers)) {
      companyUsers.addAll(nonKendisUsers);
    }

    List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType(
      "Risk"
    );
    // If no "Risk" workflow exists, one is created and the query runs again. This GET can
    // therefore write to the database.
    if (workFlows.size() == 0) {
      createWorkFlow();
      workFlows = workFlowRepository.findAllByWorkflowType("Risk");
    }

    List<RiskMatrix> riskMatrices = riskMatrixRepository.findAll();
    // Risk matrices are created and re-read in the same way when none exist.
    if (riskMatrices.size() == 0) {
      createRiskMatrix();
      riskMatrices = riskMatrixRepository.findAll();
    }

    risksMap.put("users", companyUsers);

    // Orders each workflow's statuses by its comma-separated statusSequence. Sequence "s2,s1" with
    // statuses s1 and s2 gives [s2, s1]. A sequence id that matches no status adds a null entry,
    // and a status not in the sequence is left out. statusSequence must not be null.
    List<Status> statuses = null;
    for (WorkFlow workFlow : workFlows) {
      statuses = statusRepository.findByWorkFlow(workFlow);
      List<Status> sortedStatuses = new ArrayList<>();
      Map<String, Status> sortedStatusesMap = new HashMap<>();
      String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
      for (Status status : statuses) {
        sortedStatusesMap.put(status.getId(), status);
      }
      for (String statusId : sortedStatusIds) {
        sortedStatuses.add(sortedStatusesMap.get(statusId));
      }

      workFlow.setStatuses(sortedStatuses);
    }

    risksMap.put("workFlows", workFlows);
    risksMap.put("riskMatrices", riskMatrices);

    return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
  }

  /**
   * Returns every register, archived or not, with owner names and the current user's favourite
   * flag set.
   */
  @RequestMapping(value = "/get-registers", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getRiskRegisters() {
    List<RiskRegister> riskRegisters = riskRegisterRepository.findAll();
    markOwner(riskRegisters);
    User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
    for (RiskRegister register : riskRegisters) {
      if (PropertyValidator.isValid(register.getFavoriteOfUsers())) {
        // favoriteOfUsers holds user ids, so the register is a favourite when the logged-in user's
        // id appears in it.
        int index = register
          .getFavoriteOfUsers()
          .indexOf(loggedInUser.getId());
        if (index > -1) {
          register.setFavoriteOfCurrentUser(true);
        } else {
          register.setFavoriteOfCurrentUser(false);
        }
      } else {
        register.setFavoriteOfCurrentUser(false);
      }
    }
    return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
  }

  /**
   * Returns only unarchived registers, as stored, with no owner names or favourite flags added.
   */
  @RequestMapping(value = "/get-registers-optimised", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<Object> getRiskRegistersOptimised() {
    List<RiskRegister> riskRegisters = riskRegisterRepository.findRegistersByArchive(
      false
    );
    return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
  }

  /**
   * Returns archived registers, with the same owner and favourite handling as get-registers.
   */
  @RequestMapping(
    value = "/get-archived-registers",
    method = RequestMethod.GET
  )
  @ResponseBody
  public ResponseEntity<Object> getArchivedRiskRegisters() {
    List<RiskRegister> riskRegisters = riskRegisterRepository.findByArchive(
      true
    );
    markOwner(riskRegisters);
    User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
    for (RiskRegister register : riskRegisters) {
      if (PropertyValidator.isValid(register.getFavoriteOfUsers())) {
        int index = register
          .getFavoriteOfUsers()
          .indexOf(loggedInUser.getId());
        if (index > -1) {
          register.setFavoriteOfCurrentUser(true);
        } else {
          register.setFavoriteOfCurrentUser(false);
        }
      } else {
        register.setFavoriteOfCurrentUser(false);
      }
    }
    return new ResponseEntity<Object>(riskRegisters, HttpStatus.OK);
  }

  @RequestMapping(
    value = "/get-details-session/{riskRegisterId}/{sessionBoardId}",
    method = RequestMethod.GET
  )
  @ResponseBody
  public ResponseEntity<Object> getRiskRegisterDetailsForSession(
    @PathVariable String riskRegisterId,
    @PathVariable String sessionBoardId
  ) {
    // The session board must exist, or getSession on a null board throws. Its session id is split
    // on commas and any whitespace around them, so "a , b" gives [a, b].
    SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
    // sessionId and viewtype are passed as null here, so getDetails loads every risk in the
    // register.
    Map<String, Object> risksMap = getDetails(
      riskRegisterId,
      Arrays.asList(sessionBoard.getSession().getId().split("\\s*,\\s*")),
      null,
      null
    );
    List<Risk> riskList = (List<Risk>) risksMap.get("riskList");
    risksMap.put("riskList", riskList);

    return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
  }

  @RequestMapping(
    value = "/get-details/{riskRegisterId}/{sessionId}/{viewtype}",
    method = RequestMethod.GET
  )
  @ResponseBody
  public ResponseEntity<Object> getRiskRegisterDetails(
    @PathVariable("riskRegisterId") String riskRegisterId,
    @PathVariable(name = "sessionId", required = false) String sessionId,
    @PathVariable(name = "viewtype", required = false) String viewtype
  ) {
    // Any exception that reaches this point gives a 400 with an empty body. Failures inside
    // getDetails are caught there instead and come back as an empty map with 200.
    try {
      // This route filters by sessionId and viewtype, so no session list is passed.
      List<String> sessionIdsList = null;
      Map<String, Object> risksMap = getDetails(
        riskRegisterId,
        sessionIdsList,
        sessionId,
        viewtype
      );
      return new ResponseEntity<Object>(risksMap, HttpStatus.OK);
    } catch (Exception ex) {
      LOGGER.error(StringUtils.getTraceString(ex));
      return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Picks the risk query from viewtype. "sessionBoard" and "statsView" match by linked session,
   * "solutionBoard" matches by solution board with the id passed in sessionId, any other value
   * matches by org collection, and no viewtype loads every risk in the register. Any failure is
   * logged and an empty map is returned.
   */
  private Map<String, Object> getDetails(
    String riskRegisterId,
    List<String> sessionIdsList,
    String sessionId,
    String viewtype
  ) {
    try {
      RiskRegister riskRegister = riskRegisterRepository.findOne(
        riskRegisterId
      );
      List<Risk> riskList = null;
      // View type names are compared without regard to case.
      if (PropertyValidator.isValid(viewtype)) {
        if (
          viewtype.equalsIgnoreCase("sessionBoard") ||
          viewtype.equalsIgnoreCase("statsView")
        ) {
          riskList =
            customRepositoryImpl.findRiskByLinkedSessionId(
              sessionId,
              riskRegisterId
            );
        } else if (viewtype.equalsIgnoreCase("solutionBoard")) {
          riskList =
            customRepositoryImpl.findRiskByLinkedSolutionBoardId(
              sessionId,
              riskRegisterId
            );
        } else {
          riskList =
            customRepositoryImpl.findRiskByLinkedOrgCollection(
              sessionId,
              riskRegisterId
            );
        }
      }else {
        riskList = riskRepository.findAllByRiskRegisterId(riskRegisterId);
      }

      // The register is passed as loaded and can be null if the id matches none. The third
      // argument is always null from this method.
      return processRiskDetails(
        riskRegister,
        riskList,
        null,sessionId
      );
    } catch (Exception ex) {
      LOGGER.error(
        "Error getting risk register details: " +
        StringUtils.getTraceString(ex)
      );
      return new HashMap<>();
    }
  }

}
