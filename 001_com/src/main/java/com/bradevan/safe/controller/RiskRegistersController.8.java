package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskLevel;
import com.bradevan.safe.persistence.entity.RiskMatrix;
import com.bradevan.safe.persistence.entity.RiskMatrixCoordinate;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.SessionVO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {

  private static final Logger LOGGER = LoggerFactory.getLogger(RiskRegistersController.class);

  @Autowired
  private CustomRepositoryImpl<?> customRepositoryImpl;

  @Autowired
  private RiskRepository riskRepository;

  @Autowired
  private ItemRepository itemRepository;

  @Autowired
  private WorkFlowRepository workFlowRepository;

  @Autowired
  private StatusRepository statusRepository;

  @Autowired
  private SessionRepository sessionRepository;

  @Autowired
  private SessionBoardRepository sessionBoardRepository;

  @Autowired
  private RiskMatrixRepository riskMatrixRepository;

  @Autowired
  private WorkSpaceRepository workSpaceRepository;

  @Autowired
  private SolutionBoardRepository solutionBoardRepository;

  /**
   * Removes from every risk in the session's register all links to the session's boards and items,
   * then detaches the register from the session. Expects sessionId to name an existing session,
   * since the lookup result is used without a check.
   */
  private void unlinkRiskRegisterAndAssociations(String sessionId) {

    Session session = sessionRepository.findOne(sessionId);

    RiskRegister riskRegister = session.getRiskRegister();
    if (riskRegister != null) {
      // itemsMap is only used as a set of item ids to drop from linkedItemsIds. It holds the
      // session's board items plus any linked item tagged with this session.
      Map<String, Item> itemsMap = new HashMap<>();

      List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());

      List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
      List<Item> boardItems = itemRepository.findBySessionBoardsIn(sessionBoards);
      for (int i = 0; i < boardItems.size(); i++) {
        itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
      }

      // remove the board and its associations from risk

      for (Risk risk : riskList) {

        // remove board items linking with risk for linked_items_by_id
        if (risk.getLinkedItemsById() != null) {

          Set<String> ids = risk.getLinkedItemsById().keySet();
          Map<String, Object> map = new HashMap<>();
          for (String id : ids) {
            Map<String, Object> item = (Map) risk.getLinkedItemsById().get(id);

            // session_id must match exactly here. Board teams, sprints and PI boards below match
            // case-insensitively.
            if (sessionId.equals(item.get("session_id"))) {
              // The empty Item is a placeholder; only the key is ever read. This pass must run
              // before the linkedItemsIds pass so these ids are already marked. The map is shared
              // across the loop, so an id marked here is also dropped from the linkedItemsIds of
              // every later risk.
              itemsMap.put(id, new Item());
            } else {
              map.put(id, item);
            }
          }
          risk.setLinkedItemsById(map);
        }

        // remove board items linking with risk for linked_items_ids
        if (risk.getLinkedItemsIds() != null) {

          List<String> finalItemList = new ArrayList<>();

          for (String itemId : risk.getLinkedItemsIds()) {

            if (!itemsMap.containsKey(itemId)) {
              finalItemList.add(itemId);
            }
          }

          risk.setLinkedItemsIds(finalItemList);

        }

        // remove board from boardTeams linking with risk

        if (risk.getBoardTeams() != null) {
          ArrayList<BoardTeam> updateBoardTeam = new ArrayList<>();
          for (BoardTeam boardTeam : risk.getBoardTeams()) {

            // Each board team needs a non-null session id, or this comparison throws.
            if (!boardTeam.getSessionId().equalsIgnoreCase(sessionId)) {
              updateBoardTeam.add(boardTeam);
            }
          }

          risk.setBoardTeams(updateBoardTeam);
        }

        // remove board from boardsprints linking with risk
        if (risk.getBoardSprints() != null) {
          ArrayList<BoardSprints> updateBoardSprint = new ArrayList<>();
          for (BoardSprints boardSprint : risk.getBoardSprints()) {
            // Each board sprint needs a non-null session id, or this comparison throws.
            if (!boardSprint.getSessionId().equalsIgnoreCase(sessionId)) {
              updateBoardSprint.add(boardSprint);
            }
          }

          risk.setBoardSprints(updateBoardSprint);
        }

        // remove board from linked PI boards of the risk

        if (risk.getLinkedPiBoards() != null) {
          ArrayList<Map> updatedLinkedPiBoards = new ArrayList<>();
          for (Map piBoard : risk.getLinkedPiBoards()) {
            // The PI board's "id" entry holds a session id and must be present for the comparison.
            String boardId = (String) piBoard.get("id");
            if (!boardId.equalsIgnoreCase(sessionId)) {
              updatedLinkedPiBoards.add(piBoard);
            }
          }
          risk.setLinkedPiBoards(updatedLinkedPiBoards);
        }

        riskRepository.save(risk);
      }
    }

    // This runs even when there was no register, so the session is always saved with the link
    // cleared.
    session.setRiskRegister(null);
    sessionRepository.save(session);

  }

  /**
   * Solution board counterpart of the session unlink; it matches linked items on "solution_id".
   * Any exception, including an empty register list, is logged and swallowed, so the caller never
   * sees a failure.
   */
  private void unlinkRiskRegisterWithSolutionBoard(String solutionBoardId) {
    try {
      // remove the board from linked solution boards in Risk

      SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);

      if (PropertyValidator.isValid(solutionBoard)) {

        // Only the first register's risks are cleaned. An empty list throws here, and the board is
        // left unchanged.
        RiskRegister riskRegister = solutionBoard.getRiskRegisters().get(0);

        if (PropertyValidator.isValid(riskRegister)) {

          Map<String, Item> itemsMap = new HashMap<>();

          List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());

          if (PropertyValidator.isValid(riskList)) {

            List<Item> boardItems = itemRepository.findBySolutionBoard(solutionBoard);
            for (int i = 0; i < boardItems.size(); i++) {
              itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
            }

            // remove the board and its associations from risk

            ArrayList<Risk> updatedRisks = new ArrayList<>();

            for (Risk risk : riskList) {

              // remove board items linking with risk for linked_items_by_id
              if (risk.getLinkedItemsById() != null) {

                Set<String> ids = risk.getLinkedItemsById().keySet();
                Map<String, Object> map = new HashMap<>();
                for (String id : ids) {
                  Map<String, Object> item = (Map) risk.getLinkedItemsById().get(id);

                  if (solutionBoardId.equals(item.get("solution_id"))) {
                    itemsMap.put(id, new Item());
                  } else {
                    map.put(id, item);
                  }
                }
                risk.setLinkedItemsById(map);
              }

              // remove board items linking with risk for linked_items_ids
              if (risk.getLinkedItemsIds() != null) {

                List<String> finalItemList = new ArrayList<>();

                for (String itemId : risk.getLinkedItemsIds()) {
                  if (!itemsMap.containsKey(itemId)) {
                    finalItemList.add(itemId);
                  }
                }
                risk.setLinkedItemsIds(finalItemList);
              }

              // remove board from linked solution boards of the risk

              if (risk.getLinkedSolutionBoards() != null) {
                ArrayList<Map> updatedLinkedSolutionBoards = new ArrayList<>();
                for (Map solBoard : risk.getLinkedSolutionBoards()) {
                  String boardId = (String) solBoard.get("id");
                  if (!boardId.equalsIgnoreCase(solutionBoardId)) {
                    updatedLinkedSolutionBoards.add(solBoard);
                  }
                }
                risk.setLinkedSolutionBoards(updatedLinkedSolutionBoards);
              }

              // Every risk is added whether or not it changed, so all of them are written in one
              // batch save.
              updatedRisks.add(risk);
            }

            if (PropertyValidator.isValid(updatedRisks)) {

              riskRepository.save(updatedRisks);
            }

          }

        }

        // This clears the whole register list, not just the first entry that was cleaned above.
        solutionBoard.setRiskRegisters(null);

        solutionBoardRepository.save(solutionBoard);
      }

    } catch (Exception ex) {
      LOGGER.error("Error unlinking risk register with solution board: " + StringUtils.getTraceString(ex));
    }
  }

  /**
   * Unlinks one register from a collection looked up by id or key, and strips that collection from
   * the register's risks. Errors are logged and swallowed.
   */
  private void unlinkRiskRegisterWithCollection(String workSpaceId, String riskRegisterId) {

    try {
      // remove the RiskRegister from Linked RiskRegister in Collection and
      // linked Collection from riskregister
      WorkSpace workSpace = workSpaceRepository.findByIdOrKey(workSpaceId, workSpaceId);

      if (PropertyValidator.isValid(workSpace)) {

        RiskRegister riskRegister = workSpace.getRiskRegisters().stream()
            .filter(r -> r.getId().equalsIgnoreCase(riskRegisterId)).findFirst().orElse(null);

        if (PropertyValidator.isValid(riskRegister)) {

          ArrayList<Risk> updatedRisks = new ArrayList<>();

          List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());

          for (Risk risk : riskList) {
            // remove collection from linked org collections of the risk

            if (risk.getLinkedOrgCollections() != null) {
              ArrayList<Map> updatedLinkedCollections = new ArrayList<>();
              for (Map col : risk.getLinkedOrgCollections()) {
                String boardId = (String) col.get("id");
                // Collections are matched case-insensitively against workSpaceId as given.
                if (!boardId.equalsIgnoreCase(workSpaceId)) {
                  updatedLinkedCollections.add(col);
                }
              }
              risk.setLinkedOrgCollections(updatedLinkedCollections);

              // Only risks that had a collection list are saved.
              updatedRisks.add(risk);
            }

          }

          if (PropertyValidator.isValid(updatedRisks)) {
            riskRepository.save(updatedRisks);
          }

        }

        // This runs even when no register matched the id.
        workSpace.getRiskRegisters().remove(riskRegister);

        workSpaceRepository.save(workSpace);

      }

    } catch (Exception ex) {
      LOGGER.error("Error unlinking risk register with Collection: " + StringUtils.getTraceString(ex));
    }

  }

  @RequestMapping(value = "/fetch-sessions", method = RequestMethod.GET)
  public @ResponseBody ResponseEntity<Object> fetchSessions() {

    List<SessionVO> piBoards = fetchWorkspaceSessions();

    return new ResponseEntity<>(piBoards, HttpStatus.OK);
  }

  /**
   * Admins and super admins see every workspace that is not a module. Other users see only
   * workspaces reachable through their access roles, and roles without a workspace are skipped.
   */
  private List<SessionVO> fetchWorkspaceSessions() {
    SecureUser secureUser =
        ((SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal());

    User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
    List<SessionVO> piBoards = new LinkedList<>();
    Set<WorkSpace> workSpaces = new HashSet<>();

    if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {

      workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());

      LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());

    } else {

      List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

      workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user);

      for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {

        if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
          workSpaces.add(workSpaceAccessRole.getWorkSpace());
        }

      }

    }

    // With no workspaces, an empty list is returned and the session query is skipped.
    if (PropertyValidator.isValid(workSpaces)) {

      // Sessions come back sorted by title, and the LinkedList keeps that order.
      List<Session> allSessions = sessionRepository.findByWorkSpaceInOrderByTitleAsc(new ArrayList<>(workSpaces));

      allSessions.forEach(session -> piBoards.add(new SessionVO(session)));

    }

    return piBoards;
  }

  /**
   * Returns every Risk workflow with its statuses ordered by the workflow's status sequence.
   */
  @RequestMapping(value = "/get-risk-workflows", method = RequestMethod.GET)
  public @ResponseBody ResponseEntity<Object> getRiskWorkflows() {

    List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType("Risk");

    List<Status> statuses = null;

    for (WorkFlow workFlow : workFlows) {
      statuses = statusRepository.findByWorkFlow(workFlow);


      List<Status> sortedStatuses = new ArrayList<>();
      Map<String, Status> sortedStatusesMap = new HashMap<>();

      // statusSequence is a comma-separated list of status ids and must be non-null. For example,
      // "a,c,b" yields statuses a, c, b. Statuses missing from the sequence are left out, and ids
      // with no matching status add a null entry.
      String[] sortedStatusIds = workFlow.getStatusSequence().split(",");

      for (Status status : statuses) {
        sortedStatusesMap.put(status.getId(), status);
      }

      for (String statusId : sortedStatusIds) {
        sortedStatuses.add(sortedStatusesMap.get(statusId));
      }

      workFlow.setStatuses(sortedStatuses);

    }

    return new ResponseEntity<>(workFlows, HttpStatus.OK);

  }

  /**
   * The first call on an empty store seeds the two default matrices, then reads them back so the
   * response carries the stored copies.
   */
  @RequestMapping(value = "/get-risk-matrices", method = RequestMethod.GET)
  public @ResponseBody ResponseEntity<Object> getRiskMatrices() {

    List<RiskMatrix> riskMatrices = riskMatrixRepository.findAll();

    if (riskMatrices.size() == 0) {
      createRiskMatrix();

      riskMatrices = riskMatrixRepository.findAll();
    }

    return new ResponseEntity<>(riskMatrices, HttpStatus.OK);

  }

  private void createWorkFlow() {

    WorkFlow workFlow = new WorkFlow();
    workFlow.setWorkflowType(WorkFlow.WorkFlowType.Risk.toString());
    workFlow.setTitle("Risk WorkFlow");

    WorkFlow savedWorkFlow = workFlowRepository.save(workFlow);

    Status status1 = new Status();
    status1.setCategory("ToDo");
    status1.setTitle("Open");
    status1.setWorkFlow(workFlow);

    statusRepository.save(status1);

    Status status2 = new Status();
    status2.setCategory("InProgress");
    status2.setTitle("Owned");
    status2.setWorkFlow(workFlow);

    statusRepository.save(status2);

    Status status3 = new Status();
    status3.setCategory("Done");
    status3.setTitle("Accepted");
    status3.setWorkFlow(workFlow);

    statusRepository.save(status3);

    Status status4 = new Status();
    status4.setCategory("Done");
    status4.setTitle("Mitigated");
    status4.setWorkFlow(workFlow);

    statusRepository.save(status4);

    Status status5 = new Status();
    status5.setCategory("Done");
    status5.setTitle("Resolved");
    status5.setWorkFlow(workFlow);

    statusRepository.save(status5);

    // The sequence is built from the ids read after each status save. Its order Open, Owned,
    // Accepted, Mitigated, Resolved becomes the display order in getRiskWorkflows.
    String sequence = status1.getId() + "," + status2.getId() + "," + status3.getId() + "," + status4.getId() + ","
        + status5.getId();

    workFlow.setStatusSequence(sequence);

    workFlowRepository.save(workFlow);
  }

  /**
   * Seeds two matrices. The first is 3x3 with levels High (limit 9), Medium (4) and Low (0). The
   * second is 5x5 with levels Severe (16), High (12), Medium (8) and Low (0). Levels are listed
   * from highest lower limit down.
   */
  private void createRiskMatrix() {
    String low = "#09c199";
    String med = "#f39c12";
    String high = "#f85359";
    String vhigh = "#c0392b";
    String blue = "";
    RiskMatrix riskMatrix = new RiskMatrix();
    riskMatrix.setTitle("Risk Matrix 1");

    RiskMatrixCoordinate rm1 = new RiskMatrixCoordinate();
    rm1.setTitle("Low");
    rm1.setValue(1);

    RiskMatrixCoordinate rm2 = new RiskMatrixCoordinate();
    rm2.setTitle("Medium");
    rm2.setValue(2);

    RiskMatrixCoordinate rm3 = new RiskMatrixCoordinate();
    rm3.setTitle("High");
    rm3.setValue(3);

    riskMatrix.getProbabilities().add(rm1);
    riskMatrix.getProbabilities().add(rm2);
    riskMatrix.getProbabilities().add(rm3);

    // Probabilities and impacts share the same coordinate objects, so both axes carry identical
    // titles and values 1–3.
    riskMatrix.getImpacts().add(rm1);
    riskMatrix.getImpacts().add(rm2);
    riskMatrix.getImpacts().add(rm3);

    RiskLevel rl1 = new RiskLevel();
    rl1.setTitle("High");
    rl1.setColor(high);
    rl1.setLowerLimit(9);

    RiskLevel rl2 = new RiskLevel();
    rl2.setTitle("Medium");
    rl2.setColor(med);
    rl2.setLowerLimit(4);

    RiskLevel rl3 = new RiskLevel();
    rl3.setTitle("Low");
    rl3.setColor(low);
    // A lower limit of 0 makes Low the level for any value below Medium's 4.
    rl3.setLowerLimit(0);

    riskMatrix.getRiskLevelList().add(rl1);
    riskMatrix.getRiskLevelList().add(rl2);
    riskMatrix.getRiskLevelList().add(rl3);

    riskMatrixRepository.save(riskMatrix);

    riskMatrix = new RiskMatrix();
    riskMatrix.setTitle("Risk Matrix 2");

    rm1 = new RiskMatrixCoordinate();
    rm1.setTitle("Very Low");
    rm1.setValue(1);

    rm2 = new RiskMatrixCoordinate();
    rm2.setTitle("Low");
    rm2.setValue(2);

    rm3 = new RiskMatrixCoordinate();
    rm3.setTitle("Medium");
    rm3.setValue(3);

    RiskMatrixCoordinate rm4 = new RiskMatrixCoordinate();
    rm4.setTitle("High");
    rm4.setValue(4);

    RiskMatrixCoordinate rm5 = new RiskMatrixCoordinate();
    rm5.setTitle("Very High");
    rm5.setValue(5);


    riskMatrix.getProbabilities().add(rm1);
    riskMatrix.getProbabilities().add(rm2);
    riskMatrix.getProbabilities().add(rm3);
    riskMatrix.getProbabilities().add(rm4);
    riskMatrix.getProbabilities().add(rm5);

    // The same coordinates 1–5 serve as both axes of the second matrix.
    riskMatrix.getImpacts().add(rm1);
    riskMatrix.getImpacts().add(rm2);
    riskMatrix.getImpacts().add(rm3);
    riskMatrix.getImpacts().add(rm4);
    riskMatrix.getImpacts().add(rm5);

    rl1 = new RiskLevel();
    rl1.setTitle("Severe");
    rl1.setColor(vhigh);
    rl1.setLowerLimit(16);

    rl2 = new RiskLevel();
    rl2.setTitle("High");
    rl2.setColor(high);
    rl2.setLowerLimit(12);

    rl3 = new RiskLevel();
    rl3.setTitle("Medium");
    rl3.setColor(med);
    rl3.setLowerLimit(8);

    RiskLevel rl4 = new RiskLevel();
    rl4.setTitle("Low");
    rl4.setColor(low);
    // A lower limit of 0 makes Low the level for any value below Medium's 8.
    rl4.setLowerLimit(0);

    riskMatrix.getRiskLevelList().add(rl1);
    riskMatrix.getRiskLevelList().add(rl2);
    riskMatrix.getRiskLevelList().add(rl3);
    riskMatrix.getRiskLevelList().add(rl4);

    riskMatrixRepository.save(riskMatrix);
  }
}
