package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/pi")
public class PIController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private StateRepository stateRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository teamSprintVelocityRepository;

    @Autowired
    private PlanService planService;

    
    @Autowired
    private CustomRepository<Object> customRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private ItemSyncMapperRepository itemSyncMapperRepository;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    
    @Autowired
    private IssueTypeRepository issueTypeRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;
    @Autowired
    private PiJourneyService piJourneyService;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    @Autowired
    private CustomFieldService customFieldService;


    @RequestMapping(value = "/getAllBoards")
    @ResponseBody
    public ResponseEntity<Object> getAllAccessableBoards() {

        HashMap<String, Object> responseJson = new HashMap<>();

        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

        Set<WorkSpace> workSpaces = new HashSet<>();
        Set<WorkSpace> activeWorkSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

        if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull());
            for (WorkSpace workSpace : workSpaces) {
                Boolean showWorkspace = false;
                if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator.isValid(workSpace.getModules())) {
                    for (java.util.HashMap map : workSpace.getModules()) {
                        String id = (String) map.get("id");
                        if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                            showWorkspace = true;
                        }
                    }
                } else {
                    showWorkspace = true;
                }
                if (showWorkspace) {
                    WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                    accessRole.setWorkSpace(workSpace);
                    accessRole.setUser(new User(user.getId()));
                    workSpaceAccessRoles.add(accessRole);
                    activeWorkSpaces.add(workSpace);
                }
            }
        } else {


            Query query = new Query();

            // group ids may be stored as ObjectIds or as plain strings
            List<ObjectId> groupObjectIds = new ArrayList<>();
            List<String> groupStringIds = new ArrayList<>();
            for (String groupId : user.getGroups()) {
                try {
                    groupObjectIds.add(new ObjectId(groupId));
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                    groupStringIds.add(groupId);
                }
            }

            Criteria criteria = new Criteria();
            if (PropertyValidator.isValid(groupStringIds)) {//if group in string then execute this
                criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupObjectIds),
                        Criteria.where("group.$id").in(groupStringIds));
            } else {
                criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupObjectIds));
            }

            query.addCriteria(criteria);
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("workSpaceAccessRole").find(query.getQueryObject());

            List<DBObject> accessRoles = dbCursorPrefix.toArray();

            if (PropertyValidator.isValid(accessRoles)) {
                //Get all workSpace Ids of groups or individual...
                List<String> workSpaceIds = new ArrayList<>();
                for (DBObject workSpaceAccessRole : accessRoles) {
                    DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
                    if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
                        workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
                    }
                }

                if (!workSpaceIds.isEmpty()) {
                    workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds));
                    if (PropertyValidator.isValid(workSpaces)) {
                        for (WorkSpace workSpace : workSpaces) {
                            Boolean showWorkspace = false;
                            if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator.isValid(workSpace.getModules())) {
                                for (HashMap map : workSpace.getModules()) {
                                    String id = (String) map.get("id");
                                    if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                                        showWorkspace = true;
                                        break;
                                    }
                                }
                            } else {
                                showWorkspace = true;
                            }
                            if (showWorkspace) {
                                activeWorkSpaces.add(workSpace);
                            }
                        }
                    }
                }
            }
        }

        List<Session> sessions = new ArrayList<>();
        List<SessionBoard> parentBoards = new ArrayList<>();
        if (PropertyValidator.isValid(activeWorkSpaces)) {
            // find all sessions by workSpaces
            sessions = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<>(activeWorkSpaces));

            Map<String, Boolean> sidsTFS = planService.getSessionIdsMapForTfsBoards(sessions);
            if (!sessions.isEmpty()) {
                List<Integer> seqs = new ArrayList<>();
                seqs.add(0);
                seqs.add(1);
                seqs.add(2);
                List<State> states = stateRepository.findBySequenceIn(seqs);

                parentBoards = planService.getSessionBoardsBySessions(sessions, states, sidsTFS, null, null, null);
            }
        }
        responseJson.put("boards", parentBoards);

        responseJson.put("workSpaces", activeWorkSpaces);

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/journey-meta", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> piJourneyMeta(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            SessionBoard board = new SessionBoard();
            board.setId((String) payload.get("boardId"));
            board.setSession(new Session((String) payload.get("sessionId")));

            String sessionId = (String) payload.get("sessionId");
            List<String> teamIds = (List<String>) payload.get("teamIds");
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            responseJson.put("piJourneyCapacities", piJourneyService.findCapacitiesByAggregation(tenant, board, (List<String>) payload.get("teamIds"), "user"));

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = {"/board/{id}", "/{id}/board"}, method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

        HashMap<String, Object> responseJson = new HashMap<>();

        try {

            SessionBoard sessionBoard = sessionBoardRepository.findById(id);

            if (PropertyValidator.isValid(sessionBoard)) {

                List<String> teamIds = new ArrayList<>();
                if (PropertyValidator.isValid(sessionBoard.getTeams())) {
                    for (Team team : sessionBoard.getTeams()) {
                        team.setDeleteFromSystem(team.isArchive());
                        teamIds.add(team.getId());
                    }
                }

                List<SessionBoard> linkedBoards;
                if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {
                    linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
                } else {
                    linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
                }

                List<TeamSprintDependencyLimit> dependencyLimit = null;
                if (PropertyValidator.isValid(sessionBoard.getSession())) {
                    dependencyLimit = almSyncService.getTeamSprintDependencies(sessionBoard);
                    sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
                    sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
                    sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
                    sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));

                    if(sessionBoard.getSession().getNewSystemLinkTypes()) {
                        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                        if(!PropertyValidator.isValid(kendisLinkTypes)) {
                            kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
                        }
                        responseJson.put("kendisLinkTypes", kendisLinkTypes);
                    }
                }

                sessionBoard.setTeamSprintVelocities(teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
                sessionBoard.setLinkedBoards(linkedBoards);

                List<SessionBoard> sessionBoards = new ArrayList<>();
                sessionBoards.add(new SessionBoard(id));
                sessionBoard.setItems(new ArrayList<>());
                sessionBoard.setServerTimeZone(com.bradevan.safe.utils.AlmUtils.getServerTimeZone());

                if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    // mark whether the logged user has an account on this board's ALM
                    SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                    User user = customRepositoryImpl.findUserByAlmAccount(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getId(),
                            sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
                    if (PropertyValidator.isValid(user)) {
                        sessionBoard.getSession().setLoggedUserHasAlm(true);
                    }

                    HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository, workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
                    responseJson.putAll(meta);

                }
                Session session = sessionBoard.getSession();
                if (session.getHideMilestonesBar() == null) {
                    session.setHideMilestonesBar(true);
                    sessionBoard.setSession(session);
                }
                responseJson.put("boardFilters", tfSservice.fetchBoardFilters(sessionBoard.getSession().getId(), UserContextUtil.getUserContext().getLoggedInUser().getId()));
                responseJson.put("sessionBoard", sessionBoard);
                customRepository.createDefaulBuckets();
                List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
                responseJson.put("allIssueTypes", allIssueTypes);
                StateScheme stateScheme = new StateScheme();
                stateScheme.setId(sessionBoard.getSession().getStateScheme().getId());
                responseJson.put("allStates", stateRepository.findByStateScheme(stateScheme));
                List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
                if(itemSyncMappers != null){
                    responseJson.put("itemSyncMappers", itemSyncMappers);
                }
                List<TeamSprintVelocity> teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId());
                responseJson.put("teamSprintVelocity", teamSprintVelocity);

                responseJson.put("teamSprintDependencyLimit", dependencyLimit);

                Instant start = Instant.now();
                Duration timeElapsed = null;

                List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());

                boolean addWorkflow=false;
                if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){
                    if(PropertyValidator.isValid(workFlowList)){
                        sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
                    }else{
                        // create default Dependency workflow
                        sessionBoard.getSession().setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());

                    }
                    addWorkflow = true;
                }

                if(addWorkflow){
                    sessionRepository.save(sessionBoard.getSession());
                }

                if(!PropertyValidator.isValid(sessionBoard.getSession().getKendisOnlyLayout())){
                    sessionBoard.getSession().setKendisOnlyLayout(customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
                }

                List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());

                WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();

                // sort and rearrange statuses
                List<Status> sortedStatuses = new ArrayList<>();
                Map<String, Status> sortedStatusesMap = new HashMap<>();
                if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                    String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                    for (Status status : dependencyStatuses) {
                        sortedStatusesMap.put(status.getId(), status);
                    }

                    for (String statusId : sortedStatusIds) {
                        Status s = sortedStatusesMap.get(statusId);
                        if (s != null) sortedStatuses.add(s);
                    }

                    responseJson.put("dependencyStatuses", sortedStatuses);

                } else {
                    responseJson.put("dependencyStatuses", dependencyStatuses);
                }

                //find all users of logged in user's company and add in response JSON
                List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(UserContextUtil.getUserContext().getCurrentCompany().getId(), false);
                responseJson.put("users", usersAll);


                Instant end = Instant.now();
                timeElapsed = Duration.between(start, end);


            }

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    private List<Status> getDependencyStatuses(SessionBoard sessionBoard) {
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
                if (s != null) sortedStatuses.add(s);
            }
            return sortedStatuses;
        } else {
            return dependencyStatuses;
        }
    }

}
