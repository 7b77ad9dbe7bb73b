package com.bradevan.safe.controller;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionAlmSettings;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/solution")
@RestController
public class SolutionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private SolutionService solutionService;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private ItemLinkRepository itemLinkRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private SolutionBoardRepository solutionBoardRepository;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;

    @Autowired
    private EpicFeaturesRepository epicFeaturesRepository;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @RequestMapping(value = "/pi-boards-states")
    @ResponseBody
    public ResponseEntity<Object> getPiBoardsStates(@RequestBody Map<String, Object> requestBody) {

        List<String> sessionIds = (List<String>) requestBody.get("sessionIds");

        List<Session> piBoards = sessionRepository.findByIdIn(sessionIds);

        ArrayList<String> sessionBoardIds = new ArrayList<>();

        if (PropertyValidator.isValid(piBoards)) {

            for (Session piBoard: piBoards) {
                if (piBoard.getRowStatus() == 0) {
                    sessionBoardIds.add(piBoard.getActiveSessionBoard());
                }
            }
        }

        List<SessionBoard> activeSessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

        if (PropertyValidator.isValid(activeSessionBoards)) {

            HashMap<String, SessionBoard> activeSessionBoardsMap = new HashMap<>();
            activeSessionBoards.forEach(sb -> activeSessionBoardsMap.put(sb.getId(), sb));

            for (Session piBoard: piBoards) {

                SessionBoard activeSessionBoard = activeSessionBoardsMap.get(piBoard.getActiveSessionBoard());

                if (PropertyValidator.isValid(activeSessionBoard)) {
                    State state = activeSessionBoard.getState();
                    State stateMin = new State();
                    stateMin.setId(state.getId());
                    stateMin.setTitle(state.getTitle());

                    piBoard.setActiveState(stateMin);
                }
            }
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("piBoards", piBoards);

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/{id}")
    @ResponseBody
    public ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

        SolutionBoard board = solutionBoardRepository.findOne(id);

        HashMap<String, Object> responseJson = new HashMap<>();

        List<Session> sessions = new ArrayList<>();

        if (PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getPiSessions())) {

            List<String> sessionBoardIds = new ArrayList<>();
            sessions = sessionRepository.findByIdIn(board.getPiSessions());

            HashMap<String, String> validSessions = new HashMap<>();

            sessions.forEach(session -> {
                validSessions.put(session.getId(), session.getId());
                sessionBoardIds.add(session.getActiveSessionBoard());
            });

            List<SessionBoard> sessionBoards = sessionBoardRepository.findByIdIn(sessionBoardIds);

            //Setting the workflow for the sessions
            if (PropertyValidator.isValid(sessionBoards)) {

                for (SessionBoard sessionBoard : sessionBoards) {

                    boolean addWorkflow = false;
                    if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
                        List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
                        if (PropertyValidator.isValid(workFlowList)) {
                            sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
                        } else {
                            sessionBoard.getSession().setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());
                        }
                        addWorkflow = true;
                    }

                    if (addWorkflow) {
                        sessionRepository.save(sessionBoard.getSession());
                    }

                    List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
                    WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
                    List<Status> sortedStatuses = new ArrayList<>();
                    Map<String, Status> sortedStatusesMap = new HashMap<>();
                    if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                        String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                        for (Status status : dependencyStatuses) {
                            sortedStatusesMap.put(status.getId(), status);
                        }

                        for (String statusId : sortedStatusIds) {
                            Status s = sortedStatusesMap.get(statusId);
                            if (s != null) {
                                sortedStatuses.add(s);
                            }
                        }

                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
                    } else {
                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
                    }

                }


            }

            board.setPiSessionBoards(new ArrayList<>());
            board.getPiSessionBoards().addAll(sessionBoards);


            ArrayList<HashMap<String, Object>> piBoardAlmLinkTypes = new ArrayList<>();
            ArrayList<HashMap<String, String>> selectedTfsCustomFields = new ArrayList<>();
            HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
            //Setting the statuses of each session's dependency workflow.
            for (SessionBoard sessionBoard : board.getPiSessionBoards()) {
                if(PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){

                    List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
                    WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
                    List<Status> sortedStatuses = new ArrayList<>();
                    Map<String, Status> sortedStatusesMap = new HashMap<>();
                    if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                        String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                        for (Status status : dependencyStatuses) {
                            sortedStatusesMap.put(status.getId(), status);
                        }

                        for (String statusId : sortedStatusIds) {
                            Status s = sortedStatusesMap.get(statusId);
                            if (s != null) {
                                sortedStatuses.add(s);
                            }
                        }

                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(sortedStatuses);
                    } else {
                        sessionBoard.getSession().getDependencyWorkFlow().setStatuses(dependencyStatuses);
                    }

                }

                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(sessionBoard.getSession().getId());
                    if(PropertyValidator.isValid(tfsProjects)){
                        for(TFSProject tfsProject: tfsProjects)
                            if(PropertyValidator.isValid(tfsProject.getSelectedFields())){
                                for(HashMap<String, String> tfsFeild : tfsProject.getSelectedFields()){
                                    String referenceName = tfsFeild.get("referenceName");
                                    if (!duplicationCheckMap.containsKey(referenceName)) {
                                        duplicationCheckMap.put(referenceName, referenceName);
                                        selectedTfsCustomFields.add(tfsFeild);
                                    }
                                }
                            }
                    }
                }

                // Fetch the link types for the corresponding ALMS related to the boards of the solution
                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
                    HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
                    String linkTypes = (String) linkTypesResult.get("linkTypes");
                    HashMap<String, Object> linkType = new HashMap<>();
                    linkType.put("alm", almAccount);
                    linkType.put("sessionBoardId", sessionBoard.getId());
                    linkType.put("linkTypes", linkTypes);
                    piBoardAlmLinkTypes.add(linkType);
                }else if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())){
                    AlmAccount almAccount = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
                    List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false);
                    HashMap<String, Object> linkType = new HashMap<>();
                    linkType.put("alm", almAccount);
                    linkType.put("sessionBoardId", sessionBoard.getId());
                    linkType.put("linkTypes", linkTypes);
                    piBoardAlmLinkTypes.add(linkType);
                }
            }

            responseJson.put("piBoardTfsSelectedFeilds", selectedTfsCustomFields);
            responseJson.put("piBoardAlmLinkTypes", piBoardAlmLinkTypes);

            //Setting the link type for the associated ALMs from the solution Board settings.
            ArrayList<HashMap<String, Object>> solutionAlmSettings = new ArrayList<>();
            if(PropertyValidator.isValid(board.getSolutionAlmSettings())){
                for(SolutionAlmSettings settings : board.getSolutionAlmSettings()){
                    AlmAccount almAccount = almAccountRepository.findById(settings.getAlmAccountId());
                    if(almAccount.getType().equals("tfs")){
                        HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount, false);
                        String linkTypes = (String) linkTypesResult.get("linkTypes");
                        HashMap<String, Object> linkType = new HashMap<>();
                        linkType.put("alm", almAccount);
                        linkType.put("linkTypes", linkTypes);
                        solutionAlmSettings.add(linkType);
                    }else if(almAccount.getType().equals("jira")){
                        List<JiraIssueLinkType> linkTypes = almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false);
                        HashMap<String, Object> linkType = new HashMap<>();
                        linkType.put("alm", almAccount);
                        linkType.put("linkTypes", linkTypes);
                        solutionAlmSettings.add(linkType);
                    }

                }
            }
            responseJson.put("almSettingsAlmLinkTypes", solutionAlmSettings);


            ArrayList<String> piSessions = new ArrayList<>();
            ArrayList<HashMap<String, String>> piBoards = new ArrayList<>();

            for (String sessionId : board.getPiSessions()) {
                if (PropertyValidator.isValid(validSessions.get(sessionId))) {
                    piSessions.add(sessionId);
                }
            }

            for (HashMap<String, String> piboard : board.getPiBoards()) {
                if (PropertyValidator.isValid(validSessions.get(piboard.get("sessionId")))) {
                    piBoards.add(piboard);
                }
            }

            board.setPiBoards(piBoards);
            board.setPiSessions(piSessions);

            boolean addWorkflow = false;
            if (!PropertyValidator.isValid(board.getDependencyWorkFlow())) {
                List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
                if (PropertyValidator.isValid(workFlowList)) {
                    board.setDependencyWorkFlow(workFlowList.get(0));
                } else {
                    board.setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());
                }
                addWorkflow = true;
            }

            if (addWorkflow) {
                solutionBoardRepository.save(board);
            }

            List<Status> dependencyStatuses = statusRepository.findByWorkFlow(board.getDependencyWorkFlow());
            WorkFlow workFlow = board.getDependencyWorkFlow();
            List<Status> sortedStatuses = new ArrayList<>();
            Map<String, Status> sortedStatusesMap = new HashMap<>();
            if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                for (Status status : dependencyStatuses) {
                    sortedStatusesMap.put(status.getId(), status);
                }

                for (String statusId : sortedStatusIds) {
                    Status s = sortedStatusesMap.get(statusId);
                    if (s != null) {
                        sortedStatuses.add(s);
                    }
                }

                board.getDependencyWorkFlow().setStatuses(sortedStatuses);
            } else {
                board.getDependencyWorkFlow().setStatuses(dependencyStatuses);
            }

        }

        if (PropertyValidator.isValid(board.getLinkedContainersIds())) {
            List<Container> containers = containerRepository.findByIdIn(board.getLinkedContainersIds());
            board.setContainers(containers);
        }

        List<User> users = new ArrayList<>();

        List<User> usersAll = userRepository.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());

        for (User user : usersAll) {
            if (isLoggedInCompanyUser(user)) {
                users.add(user);
            }
        }

        responseJson.put("users", users);

        responseJson.put("board", board);
        User currentUser = UserContextUtil.getUserContext().getLoggedInUser();

        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
        if (!PropertyValidator.isValid(kendisLinkTypes)) {
            kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
        }

        responseJson.put("kendisLinkTypes", kendisLinkTypes);
        List<TFSProject> tfsProjects = tfsProjectRepository.findBySolutionId(board.getId());

        if (PropertyValidator.isValid(tfsProjects)) {

            for (int i = 0; i < tfsProjects.size(); i++) {
                TFSProject project = tfsProjects.get(i);
                List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySolutionIdAndTfsProjectId(board.getId(), project.getTfsId());
                project.setItemTypes(itemTypes);
                WorkFlow workflow = workFlowRepository.findBySolutionIdAndTfsProjectId(board.getId(), project.getTfsId());
                project.setWorkFlow(workflow);
                List<Status> workflowStatuses = statusRepository.findByWorkFlow(workflow);
                if (PropertyValidator.isValid(workflowStatuses)) {
                    workflowStatuses.forEach(st->{
                        WorkFlowItemType itemType = new WorkFlowItemType();
                        itemType.setId(st.getWorkFlowItemType().getId());
                        itemType.setTitle(st.getWorkFlowItemType().getTitle());
                        st.setWorkFlowItemType(itemType);
                    });
                }
                workflow.setStatuses(workflowStatuses);

            }
        }
        responseJson.put("tfsProjects", tfsProjects);
        responseJson.put("savedFilters", this.solutionService.fetchBoardFilters(id, currentUser.getId()));

        //logic for pi-board filters
        responseJson.put("piBoardFilters", this.solutionService.fetchPiBoardFilters(sessions, currentUser.getId()));



        return new ResponseEntity(responseJson, HttpStatus.OK);
    }



    @RequestMapping(value = "/item/{id}")
    @ResponseBody
    public ResponseEntity<Object> getItem(@PathVariable("id") String id) {
        HashMap<String, Object> responseJson = new HashMap<>();
        List<Item> subItems = itemRepository.findByParent(new Item(id));
        responseJson.put("subItems", subItems);
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @RequestMapping(value = "/piboard", method = RequestMethod.POST)
    public Map<String, Object> getPIBoard(@RequestBody Map<String, Object> requestBody) {
        return solutionService.getPiBoardData((HashMap<String, Object>) requestBody);
    }

    @RequestMapping(value = "/piboard/{solutionId}/{sessionBoardId}", method = RequestMethod.GET)
    public Map<String, Object> getPIBoardById(@PathVariable("solutionId") String solutionId,
                                              @PathVariable("sessionBoardId") String sessionBoardId) {

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("solutionBoardId", solutionId);
        payload.put("boardId", sessionBoardId);

        return solutionService.getPiBoardData(payload);
    }

    @RequestMapping(value = "/board/getBoardSprints", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getBoardSprints(@RequestBody Map<String, Object> requestBody) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            responseJson = solutionService.getBoardSprints(requestBody);

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            responseJson.put("success", false);
            responseJson.put("error", "Internal server exception");
            return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/delete")
    @ResponseBody
    public ResponseEntity<Object> deleteBoard(@RequestBody Map<String, Object> requestBody) {
        String solutionId = (String) requestBody.get("solutionId");
        HashMap<String, Object> responseJson = new HashMap<>();
        SolutionBoard solution = solutionBoardRepository.findOne(solutionId);
        if (PropertyValidator.isValid(solution)) {
            List<ItemLink> itemLinks = itemLinkRepository.findBySolutionId(solutionId);
            removeItemLinksFromItems(itemLinks, "board", null);
            itemRepository.deleteBySolutionBoardIdAndSessionBoardsIsNull(solutionId);
            epicFeaturesRepository.deleteBySolutionBoardId(solutionId);
            solutionBoardRepository.delete(solutionId);
            responseJson.put("status", "success");
            responseJson.put("solutionId", solutionId);
        } else {
            responseJson.put("status", "failure");
            responseJson.put("code", "0");
            responseJson.put("reason", "Solution Board does't exist");
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }


    @RequestMapping(value = "/board/togglearchive")
    @ResponseBody
    public ResponseEntity<Object> archiveBoard(@RequestBody Map<String, Object> requestBody) {
        String solutionId = (String) requestBody.get("solutionId");
        Boolean archive = (Boolean) requestBody.get("archive");
        HashMap<String, Object> responseJson = new HashMap<>();
        SolutionBoard solution = solutionBoardRepository.findOne(solutionId);
        if (PropertyValidator.isValid(solution)) {

            if (PropertyValidator.isValid(archive) && archive) {
                solution.setRowStatus(1);
            } else {
                solution.setRowStatus(0);
            }

            solutionBoardRepository.save(solution);
            responseJson.put("status", "success");
            responseJson.put("solutionId", solutionId);
        } else {
            responseJson.put("status", "failure");
            responseJson.put("code", "0");
            responseJson.put("reason", "Solution Board does't exist");
        }
        return new ResponseEntity(responseJson, HttpStatus.OK);
    }
}
