package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/kb")
public class KendisBoardController {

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
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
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
	
	public WorkFlow createDefaultDependencyWorkflow()
	{
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(Boolean.FALSE);
		defaultScheme.setWorkflowType("Dependency");
		defaultScheme = workFlowRepository.save(defaultScheme);
		
		ArrayList<Status> statusList = new ArrayList<Status>();
		
		for(int j=0;j<4;j++)
		{
			if(j==0)
			{
				for(int i=0;i<3;i++)
				{
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Waiting for Acceptance");
					else if(i==1)
						status.setTitle("Accepted");
					else
						status.setTitle("Not Started");
					statusList.add(status);
				}
			}
			else if(j==1)
			{
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			}
			else if(j==2)
			{
				for(int i=0;i<2;i++)
				{
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Done");
					else if(i==1)
						status.setTitle("Done with Acceptance");
					statusList.add(status);
				}
			}
			else
			{
				for(int i=0;i<3;i++)
				{
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Blocked");
					else if(i==1)
						status.setTitle("Ignored ");
					else 
						status.setTitle("Integrated");
					statusList.add(status);
				}
			}
		}
		statusRepository.save(statusList);
		
		return defaultScheme;
	}
	
	private Boolean isLoggedInCompanyUser(User user) {
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null) {
				if (userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
					return true;
				}
			}
		}
		
		return false;
	}

	@RequestMapping(value = "/getAllBoards")
	public @ResponseBody
	ResponseEntity<Object> getAllAccessableBoards() {
		HashMap<String, Object> responseJson = new HashMap<>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<WorkSpaceAccessRole>();
		if (!PropertyValidator.isValid(user) || (!user.getIsAdmin() && !user.getIsSuperAdmin())) {
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}
		} else {
			workSpaces = Sets.newHashSet(this.workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			for (WorkSpace workSpace : workSpaces) {
				WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		}
		List<Session> sessions = new ArrayList<Session>();
		List<SessionBoard> parentBoards = new ArrayList<SessionBoard>();
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = this.sessionRepository.findByWorkSpaceIn(new ArrayList<WorkSpace>(workSpaces));
			parentBoards = this.sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}
		responseJson.put("boards", parentBoards);
		responseJson.put("workSpaces", workSpaces);
		return new ResponseEntity<>(responseJson, HttpStatus.OK); 
	}

	@RequestMapping(value = "/board/{id}")
	public @ResponseBody
	ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = sessionBoardRepository.findById(id);
		
		if(PropertyValidator.isValid(sessionBoard))
		{
		    List<SessionBoard> linkedBoards;
		    if(PropertyValidator.isValid(sessionBoard.getParentBoard()))
                linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
            else
                linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
            
			List<TeamSprintDependencyLimit> dependencyLimit = null;
			
			if(PropertyValidator.isValid(sessionBoard.getSession()))
			{
				// to create Team Dependency if not there
				dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionBoard.getSession().getId());
				if(!PropertyValidator.isValid(dependencyLimit))
				{
					for(Team team:sessionBoard.getTeams())
					{
						for(Container container:sessionBoard.getContainers())
						{
							TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
							teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
							teamSprintLimit.setSprintId(container.getId());
							teamSprintLimit.setTeamId(team.getId());
							dependencyLimit.add(teamSprintLimit);
						}
					}
					TeamSprintDependencyLimitRepository.save(dependencyLimit);
				}
			
			sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
			sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
			sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
			sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
			}
			
			sessionBoard.setTeamSprintVelocities(teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
			sessionBoard.setLinkedBoards(linkedBoards);
			
			List<SessionBoard> sessionBoards = new ArrayList<>();
			sessionBoards.add(new SessionBoard(id));
			
			sessionBoard.setItems(new ArrayList<>());
			sessionBoard.setServerTimeZone(AlmUtils.getServerTimeZone());
			
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				User user = this.customRepositoryImpl.findUserByAlmAccount(
						((User) secureUser.getUserContextDTO().getContextMap().get("user")).getId(),
						sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
				
				if(PropertyValidator.isValid(user)){
					sessionBoard.getSession().setLoggedUserHasAlm(true);
				}
				
				List<TFSProject> tfsProjects = this.tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());
				if(PropertyValidator.isValid(tfsProjects)) {
					for(int i = 0; i < tfsProjects.size(); i++) {
						TFSProject project = tfsProjects.get(i);
						List<WorkFlowItemType> itemTypes = this.workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setItemTypes(itemTypes);
						WorkFlow workflow = this.workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setWorkFlow(workflow);
						List<Status> statuses = this.statusRepository.findByWorkFlow(workflow);
						workflow.setStatuses(statuses);
					}
				}
				responseJson.put("tfsProject",tfsProjects);
				
				AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
				HashMap<String, Object> linkTypesResult = this.tfSservice.retrieveJiraIssueLinkTypesList(almAccount,
						false);
				if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
					responseJson.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
					responseJson.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
				} else {
					TFSMeta tfsMeta = new TFSMeta();
					tfsMeta.setLinkTypes((String) linkTypesResult.get("linkTypes"));
					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
						tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
					}
					responseJson.put("tfsMeta", tfsMeta);
				}
			}

			responseJson.put("sessionBoard", sessionBoard);
			
			responseJson.put("allBoards", getAllAccessableBoards());
			
			List<IssueType> allIssueTypes = this.issueTypeRepository.findAllByOrderBySequenceAsc();
			responseJson.put("allIssueTypes",allIssueTypes);
			
			responseJson.put("companyTeams", teamRepository.findAll());
			
			StateScheme stateScheme = new StateScheme();
			stateScheme.setId(sessionBoard.getSession().getStateScheme().getId());
			responseJson.put("allStates", stateRepository.findByStateScheme(stateScheme));
			
			List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
			if(itemSyncMappers != null){
				responseJson.put("itemSyncMappers", itemSyncMappers);
			}
			
			List<TeamSprintVelocity> teamSprintVelocity = this.teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()); 
			responseJson.put("teamSprintVelocity", teamSprintVelocity);
			
			responseJson.put("teamSprintDependencyLimit", dependencyLimit);
			
			Instant start = Instant.now();
			Duration timeElapsed = null;
			
			List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
			if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow()))
			{
				if(PropertyValidator.isValid(workFlowList))
					sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
				else
					sessionBoard.getSession().setDependencyWorkFlow(createDefaultDependencyWorkflow());
				
				sessionRepository.save(sessionBoard.getSession());
			}
			
			List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
	
			WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
			List<Status> sortedStatuses = new ArrayList<Status>();
			Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
	
			if(PropertyValidator.isValid(workFlow.getStatusSequence())) {
				String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
	
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
	
				for (String statusId : sortedStatusIds) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
	
				responseJson.put("dependencyStatuses", sortedStatuses);
			}else {
				responseJson.put("dependencyStatuses", dependencyStatuses);
			}
			
			List<User> users = new ArrayList<User>();
			List<User> usersAll = this.userRepository.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
			for (User user : usersAll) {
				if (this.isLoggedInCompanyUser(user)) {
					users.add(user);
				}
			}
			responseJson.put("users", users);
			
			Instant end = Instant.now();
	
			timeElapsed = Duration.between(start, end);
			
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/items/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItemsCall(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = getBoardItems1(id);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
     * Assigns a workflow status to the item's links, see the list variant.
     * 
     * @param item
     * @param statuses
     */
    private void transformItemLinksStatus(Item item, List<Status> statuses) {
        if (PropertyValidator.isValid(statuses) && statuses.size() == 2) {
            List<ItemLink> itemLinks = item.getItemLinks();
            this.transformItemLinksStatus(itemLinks, statuses);
        }
    }

    /**
     * Gives links without a workflow status the first status when they are
     * "Open" and the second one otherwise.
     * 
     * @param itemLinks
     * @param statuses
     */
    private void transformItemLinksStatus(List<ItemLink> itemLinks, List<Status> statuses) {
        if (PropertyValidator.isValid(statuses) && statuses.size() == 2 && PropertyValidator.isValid(itemLinks)) {
            for (ItemLink link : itemLinks) {
                if (!PropertyValidator.isValid(link.getWfStatus())) {
                    if (link.getStatus().equals("Open")) {
                        link.setWfStatus(statuses.get(0));
                    } else {
                        link.setWfStatus(statuses.get(1));
                    }
                }
            }
        }
    }

    /**
     * Copies the given item.
     * 
     * @param vo
     * @return
     */
    private Item transform(Item vo) {
        Item bo = new Item(vo);
        return bo;
    }
}
