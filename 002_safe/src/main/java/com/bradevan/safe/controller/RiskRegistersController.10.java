package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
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
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskMatrixRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/riskregister")
public class RiskRegistersController {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(RiskRegistersController.class);

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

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
    
    @Autowired
    private ConfigAndMappingRepository configAndMappingRepository;

    
    
    private void unlinkRiskRegisterAndAssociations(String sessionId) {
        final Session session = sessionRepository.findOne(sessionId);
        final RiskRegister riskRegister = session.getRiskRegister();

        if(riskRegister != null) {
            Map<String, Item> itemsMap = new HashMap<String, Item>();

            final List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
            final List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
            final List<Item> boardItems = itemRepository.findBySessionBoardsIn(sessionBoards);

            for(int i=0;i<boardItems.size();i++){
                itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
            }

            for(Risk risk : riskList){
                if( risk.getLinkedItemsById() != null ) {
                    Set<String> ids = risk.getLinkedItemsById().keySet();
                    Map<String, Object> map = new HashMap<String, Object>();
                    for(String id : ids) {
                        Map<String, Object> item = (Map<String, Object>) risk.getLinkedItemsById().get(id);
                        if(sessionId.equals(item.get("session_id"))) {
                            // remove item in-case if belongs to session
                            itemsMap.put(id, new Item());
                        } else {
                            map.put(id, item);
                        }
                    }

                    // reset remaining item map
                    risk.setLinkedItemsById(map);
                }

                if( risk.getLinkedItemsIds() != null ){
                    List<String> finalItemList = new ArrayList<String>();
                    for(String itemId:risk.getLinkedItemsIds()){
                        if(!itemsMap.containsKey(itemId)){
                            finalItemList.add(itemId);
                        }
                    }
                    risk.setLinkedItemsIds(finalItemList);
                }
                if( risk.getBoardTeams() != null ) {
                    ArrayList<BoardTeam> updateBoardTeam = new ArrayList<BoardTeam>();
                    for(BoardTeam boardTeam : risk.getBoardTeams()){
                        if(!boardTeam.getSessionId().equalsIgnoreCase(sessionId)){
                        	updateBoardTeam.add(boardTeam);
                        }
                    }
                    risk.setBoardTeams(updateBoardTeam);
                }
                if( risk.getBoardSprints() != null ) {
                    ArrayList<BoardSprints> updateBoardSprint = new ArrayList<>();
                    for(BoardSprints boardSprint : risk.getBoardSprints()){
                        if(!boardSprint.getSessionId().equalsIgnoreCase(sessionId)){
                        	updateBoardSprint.add(boardSprint);
                        }
                    }
                    risk.setBoardSprints(updateBoardSprint);
                }
                if( risk.getLinkedPiBoards() != null ) {
                    ArrayList<Map> updatedLinkedPiBoards = new ArrayList<Map>();
                    for(Map piBoard : risk.getLinkedPiBoards()){
                        String boardId = (String)piBoard.get("id");
                        if(!boardId.equalsIgnoreCase(sessionId)) {
                        	updatedLinkedPiBoards.add(piBoard);
                        }
                    }
                    risk.setLinkedPiBoards(updatedLinkedPiBoards);
                }
                riskRepository.save(risk);
            }
        }

        session.setRiskRegister(null);
        sessionRepository.save(session);
    }
    
    private void unlinkRiskRegisterWithSolutionBoard(String solutionBoardId) {
        try {
        	SolutionBoard solutionBoard = solutionBoardRepository.findOne(solutionBoardId);
            if(PropertyValidator.isValid(solutionBoard)) {
                RiskRegister riskRegister = solutionBoard.getRiskRegisters().get(0);
                if(PropertyValidator.isValid(riskRegister)) {
                    Map<String, Item> itemsMap = new HashMap<String, Item>();
                    List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
                    if(PropertyValidator.isValid(riskList)){
                        List<Item> boardItems = itemRepository.findBySolutionBoard(solutionBoard);
                        for(int i=0;i<boardItems.size();i++){
                            itemsMap.put(boardItems.get(i).getId(), boardItems.get(i));
                        }
                        ArrayList<Risk> updatedRisks = new ArrayList<>();
                        for(Risk risk : riskList){
                            if( risk.getLinkedItemsById() != null ) {
                                Set<String> ids = risk.getLinkedItemsById().keySet();
                                Map<String, Object> map = new HashMap<String, Object>();
                                for(String id : ids) {
                                    Map<String, Object> item = (Map<String, Object>) risk.getLinkedItemsById().get(id);
                                    if(solutionBoardId.equals(item.get("solution_id"))) {
                                        // remove item in-case if belongs to solution board
                                        itemsMap.put(id, new Item());
                                    } else {
                                        map.put(id, item);
                                    }
                                }
                                // reset remaining item map
                                risk.setLinkedItemsById(map);
                            }

                            if( risk.getLinkedItemsIds() != null ){
                                List<String> finalItemList = new ArrayList<String>();
                                for(String itemId:risk.getLinkedItemsIds()){
                                    if(!itemsMap.containsKey(itemId)){
                                        finalItemList.add(itemId);
                                    }
                                }
                                risk.setLinkedItemsIds(finalItemList);
                            }
                            if( risk.getLinkedSolutionBoards() != null) {
                                ArrayList<Map> updatedLinkedSolutionBoards = new ArrayList<Map>();
                                for(Map solBoard : risk.getLinkedSolutionBoards()){
                                    String boardId = (String)solBoard.get("id");
                                    if(!boardId.equalsIgnoreCase(solutionBoardId)) {
                                    	updatedLinkedSolutionBoards.add(solBoard);
                                    }
                                }
                                risk.setLinkedSolutionBoards(updatedLinkedSolutionBoards);
                            }
                            updatedRisks.add(risk);
                        }
                        if(PropertyValidator.isValid(updatedRisks)) {
                            riskRepository.save(updatedRisks);
                        }
                    }
                }
                solutionBoard.setRiskRegisters(null);
                solutionBoardRepository.save(solutionBoard);
            }
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register with solution board: "+StringUtils.getTraceString(ex));
        }
    }
    
    private void unlinkRiskRegisterWithCollection(String workSpaceId, String riskRegisterId) {
        try {
        	WorkSpace workSpace = workSpaceRepository.findByIdOrKey(workSpaceId, workSpaceId);
            if(PropertyValidator.isValid(workSpace)) {
                RiskRegister riskRegister = workSpace.getRiskRegisters().stream()
                        .filter(r -> r.getId().equalsIgnoreCase(riskRegisterId))
                        .findFirst()
                        .orElse(null);
                if(PropertyValidator.isValid(riskRegister)) {
                    ArrayList<Risk> updatedRisks = new ArrayList<>();
                    List<Risk> riskList = riskRepository.findAllByRiskRegisterId(riskRegister.getId());
                    for(Risk risk : riskList) {
                        if(risk.getLinkedOrgCollections() != null) {
                            ArrayList<Map> updatedLinkedCollections = new ArrayList<Map>();
                            for(Map col : risk.getLinkedOrgCollections()) {
                                String boardId = (String)col.get("id");                                    
                                if(!boardId.equalsIgnoreCase(workSpaceId)) {
                                	updatedLinkedCollections.add(col);
                                }
                            }
                            risk.setLinkedOrgCollections(updatedLinkedCollections);
                            updatedRisks.add(risk);
                        }
                    }
                    if(PropertyValidator.isValid(updatedRisks)) {
                        riskRepository.save(updatedRisks);
                    }
                }
                workSpace.getRiskRegisters().remove(riskRegister);
                workSpaceRepository.save(workSpace);
            }
        } catch (Exception ex) {
            LOGGER.error("Error unlinking risk register with Collection: "+StringUtils.getTraceString(ex));
        }
    }
    
    
	@RequestMapping(value = "/fetch-sessions", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> fetchSessions() {
		List<SessionVO> piBoards = fetchWorkspaceSessions();
		return new ResponseEntity<Object>(piBoards, HttpStatus.OK);
	}
    
   
    private List<SessionVO> fetchWorkspaceSessions(){
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User)secureUser.getUserContextDTO().getContextMap().get("user");
        List<SessionVO> piBoards = new LinkedList<SessionVO>();
        Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
        if ( PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
            LOGGER.debug("Workspaces  fetched :: " + workSpaces.size());
        } else {
            List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<WorkSpaceAccessRole>();
            workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user);
            for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
                if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
                    workSpaces.add(workSpaceAccessRole.getWorkSpace());
                }
            }
        }

        if (PropertyValidator.isValid(workSpaces)) {
            List<Session> allSessions = sessionRepository.findByWorkSpaceInOrderByTitleAsc(new ArrayList<WorkSpace>(workSpaces));
            allSessions.forEach(session -> piBoards.add(new SessionVO(session)));
        }
        return piBoards;
    }
    
    
    @RequestMapping(value = "/get-risk-workflows", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getRiskWorkflows(){
        List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType("Risk");
        List<Status> statuses = null;
        for(WorkFlow workFlow: workFlows) {
            statuses = statusRepository.findByWorkFlow(workFlow);
            // Order the statuses by the workflow's status sequence
            List<Status> sortedStatuses = new ArrayList<Status>();
            Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
            String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
            for(Status status:statuses){
                sortedStatusesMap.put(status.getId(), status);
            }
            for(String statusId: sortedStatusIds){
                sortedStatuses.add(sortedStatusesMap.get(statusId));
            }
            workFlow.setStatuses(sortedStatuses);
        }
        return new ResponseEntity<Object>(workFlows, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/get-risk-matrices", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> getRiskMatrices(){
        List<RiskMatrix> riskMatrices = riskMatrixRepository.findAll();
        if(riskMatrices.size() == 0) {
            // Let's first create matrices
            createRiskMatrix();
            riskMatrices = riskMatrixRepository.findAll();
        }
        return new ResponseEntity<Object>(riskMatrices, HttpStatus.OK);
    }

    private void createWorkFlow() {

        WorkFlow workFlow = new WorkFlow();
        workFlow.setWorkflowType(WorkFlow.WorkFlowType.Risk.toString());
        workFlow.setTitle("Risk WorkFlow");
        WorkFlow savedWorkFlow =  workFlowRepository.save(workFlow);

        // Add few statuses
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

        String sequence = status1.getId()+","+status2.getId()+","+status3.getId()+","+status4.getId()+","+status5.getId();
        workFlow.setStatusSequence(sequence);
        workFlowRepository.save(workFlow);

    }
    private void createRiskMatrix() {
        String low = "#09c199";
        String med = "#f39c12";
        String high = "#f85359";
        String vhigh = "#c0392b";
        String blue = "";

        RiskMatrix riskMatrix = new RiskMatrix();

        // Matrix 1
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
        rl3.setLowerLimit(0);

        riskMatrix.getRiskLevelList().add(rl1);
        riskMatrix.getRiskLevelList().add(rl2);
        riskMatrix.getRiskLevelList().add(rl3);

        riskMatrixRepository.save(riskMatrix);

        //Matrix 2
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
        rl4.setLowerLimit(0);

        riskMatrix.getRiskLevelList().add(rl1);
        riskMatrix.getRiskLevelList().add(rl2);
        riskMatrix.getRiskLevelList().add(rl3);
        riskMatrix.getRiskLevelList().add(rl4);

        riskMatrixRepository.save(riskMatrix);
    }
    
    
    @RequestMapping(value = "/status-graph-data/{riskRegisterId}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> statusGraphData(@PathVariable String riskRegisterId,
                                                                @RequestBody HashMap<String, Object> payload) {
        List<List<String>> listOfLists = new ArrayList<List<String>>();
        try {
            RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
            List<Status> statuses = null;
            if ( PropertyValidator.isValid(riskRegister.getConfigId()) ) {
            	ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
                if ( PropertyValidator.isValid(config) ) {
                    String workItemType = config.getRiskItemTypeName();
                    AlmAccount almAccount = config.getAlmAccount();
                    new HashMap<String, String>();

                    List<Status> _statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(
                            config.getTfsProjectTfsId(), almAccount.getId(), workItemType);
                    statuses = _statuses;
                }
            }

            if (statuses == null) {
                statuses = statusRepository.findByWorkFlow(riskRegister.getWorkflow());
            }

            // iterate over status and create map object
            for(Status status: statuses) {
                Integer riskCount = 0;
                if ( PropertyValidator.isValid(payload.get("ids")) ) {
                    List<String> ids = (List<String>)payload.get("ids");
                    riskCount = customRepositoryImpl.countByStatusIdAndRegister(ids,
                                    status.getId(),riskRegister.getId());
                } else {
                    riskCount = riskRepository.countByStatusIdAndRiskRegisterId(status.getId(), riskRegisterId)
                            .intValue();
                }
                if (riskCount > 0) {
                    List listItem = new ArrayList<>();
                    listItem.add(status.getTitle());
                    listItem.add(riskCount);
                    listOfLists.add(listItem);
                }
            }
            return new ResponseEntity<Object>(listOfLists, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            return new ResponseEntity<Object>(listOfLists, HttpStatus.BAD_REQUEST);
        }
    }

}
