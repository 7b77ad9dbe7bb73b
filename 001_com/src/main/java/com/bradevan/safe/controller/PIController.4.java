package com.bradevan.safe.controller;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/pi")
@org.springframework.web.bind.annotation.RestController
public class PIController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private ItemRepository itemRepository;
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
	private TeamSprintVelocityRepository teamSprintVelocityRepository;	
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	@Autowired
	private CustomRepository<Object> customRepository;
	@Autowired
	private ALMSyncService almSyncService;
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	@Autowired
	private TFSUtils tfsUtils;
	@Autowired
	private TFSservice tfSservice;
	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;
	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private CustomFieldService customFieldService;
	
	
	/**
	 * Loads a board together with its session meta data (states, workflows, link types,
	 * filters, issue types, sync mappers, velocities, dependency statuses and users).
	 *
	 * @return the response map holding the board and its meta data
	 */
	@RequestMapping(value = {"/board/{id}","/{id}/board"}, method = RequestMethod.GET)
	@ResponseBody
  public ResponseEntity<Object> getBoard(@PathVariable("id") String id) {
    HashMap<String, Object> responseJson = new HashMap<>();
    try
    {
      SessionBoard sessionBoard =  sessionBoardRepository.findById(id);
      if (PropertyValidator.isValid(sessionBoard)) {
		List<String> teamIds = new ArrayList<>();
		if (PropertyValidator.isValid(sessionBoard.getTeams())) {
		  for (Team team : sessionBoard.getTeams()) {
			team.setDeleteFromSystem(team.isArchive());
			teamIds.add(team.getId());
		  }
		}
		// Boards linked to this board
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
		  if (sessionBoard.getSession().getNewSystemLinkTypes()){
			List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
			if (!PropertyValidator.isValid(kendisLinkTypes)) {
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
		sessionBoard.setServerTimeZone(AlmUtils.getServerTimeZone());
		if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
		  SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		  User user = this.customRepositoryImpl.findUserByAlmAccount(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getId(),
			  sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
		  if (PropertyValidator.isValid(user)) {
			sessionBoard.getSession().setLoggedUserHasAlm(true);
		  }
		  HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository, workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
		  responseJson.putAll(meta);
		}
		Session session = sessionBoard.getSession();
		if (session.getHideMilestonesBar() == null){
		  session.setHideMilestonesBar(Boolean.TRUE);
		  sessionBoard.setSession(session);
		}
		// add board filters
		responseJson.put("boardFilters",tfSservice.fetchBoardFilters(sessionBoard.getSession().getId(),UserContextUtil.getUserContext().getLoggedInUser().getId()));
		responseJson.put("sessionBoard",sessionBoard);
		customRepository.createDefaulBuckets();
		
		List<IssueType>  allIssueTypes =  issueTypeRepository.findAllByOrderBySequenceAsc();
		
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
		
		List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
		boolean addWorkflow = false;
	  if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){
		if(PropertyValidator.isValid(workFlowList)){
		  sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
		}else{
		  sessionBoard.getSession().setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());
		}
		addWorkflow = true;
	  }
	  if(addWorkflow){
		sessionRepository.save(sessionBoard.getSession());
	  }
	  if(!PropertyValidator.isValid(sessionBoard.getSession().getKendisOnlyLayout())) {
		sessionBoard.getSession().setKendisOnlyLayout(customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
	  }
		// dependency statuses, ordered by the workflow's status sequence when one is set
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
			sortedStatuses.add(sortedStatusesMap.get(statusId));
		  }
		  responseJson.put("dependencyStatuses", sortedStatuses);
		} else {
		  responseJson.put("dependencyStatuses", dependencyStatuses);
		}

		List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(UserContextUtil.getUserContext().getCurrentCompany().getId(),false);
		responseJson.put("users", usersAll);
		
		Instant end = Instant.now();
    timeElapsed = Duration.between(start, end);
  }
    } catch (Exception e) {
    LOGGER.error(StringUtils.getTraceString(e));
    }
    return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	private List<Status> getDependencyStatuses(SessionBoard sessionBoard){
      List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
      WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
      List<Status> sortedStatuses = new ArrayList<>();
      Map<String,Status> sortedStatusesMap = new HashMap<>();
      if(PropertyValidator.isValid(workFlow.getStatusSequence())){
      String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
      for(Status status : dependencyStatuses){
      	sortedStatusesMap.put(status.getId(), status);
      	
      }
      for(String statusId : sortedStatusIds){
      	sortedStatuses.add(sortedStatusesMap.get(statusId));
      }
      return sortedStatuses;
      
		  }else{
      return dependencyStatuses;
		  }
	}
	
	
	@RequestMapping("/boardAlmCredentials/{id}")
	@ResponseBody
	public ResponseEntity<Object> getBoardAlmCredentials(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		responseJson.put("success", true);
		
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		AlmAccUser almAccUser = tfsUtils.getUserAlmCredntials(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId(), loggedInUser);
		if (PropertyValidator.isValid(almAccUser)) {
      almAccUser.getAlmUsername();
      almAccUser.getAlmPassword();
      AzureOAuthToken azureOAuthToken = almAccUser.getAzureOAuthToken();
		  if (PropertyValidator.isValid(azureOAuthToken)) {
			if (tfsUtils.isInValidToken(azureOAuthToken)) {
			  try {
				azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
				tfsUtils.updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), null);
			  } catch (BradevanJiraException exception) {
				LOGGER.error(exception.toString());
			  }
			}
		  }
      TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccUser.getAlmUsername(), almAccUser.getAlmPassword(), azureOAuthToken);
      if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200))
      {
        AlmError almErr = new AlmError();
        almErr.setRequestJson(authResponse.getContent());
        almErr.setEndPoint(authResponse.getUrl());
        almErr.setIsTaggedUserAlm(true);
        almErr.setUserName(loggedInUser.getFullName());
        almErr.setHttpErrorCode(authResponse.getStatusCode());
        almErr.setErrorJson(authResponse.getContent());
        almErr.setReason(authResponse.getReason());
        responseJson.put("success", false);
        responseJson.put("tfsProfileUserError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
        responseJson.put("alm", almAccount);
      }
    }

		AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
    if (PropertyValidator.isValid(azureOAuthToken)) {
      if (tfsUtils.isInValidToken(azureOAuthToken)) {
        try {
          azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
          tfsUtils.updateAlmAccount(azureOAuthToken, almAccount.getId());
        } catch (BradevanJiraException exception) {
          LOGGER.error("Error occurred while refreshing Alm Token", exception);
        }
      }
    }
    TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccount.getUsername(), almAccount.getPassword(), azureOAuthToken);
    if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200))
    {
      AlmError almErr = new AlmError();
      almErr.setRequestJson(authResponse.getContent());
      almErr.setEndPoint(authResponse.getUrl());
      almErr.setIsTaggedUserAlm(false);
      almErr.setUserName(loggedInUser.getFullName());
      almErr.setHttpErrorCode(authResponse.getStatusCode());
      almErr.setErrorJson(authResponse.getContent());
      almErr.setReason(authResponse.getReason());
      responseJson.put("success", false);
      responseJson.put("tfsALMError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
      responseJson.put("alm", almAccount);
    }
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/dependencyTeamContainers", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getDependencyTeamContainers(@RequestBody HashMap<String, Object> payload) {
		String sessionBoardId = (String) payload.get("sessionBoardId");
		String tcIdsString = (String) payload.get("tcIds");
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		HashMap<String, Object> responseJson = new HashMap<>();
		if (PropertyValidator.isValid(tcIdsString))
		{
			String[] tcIds = tcIdsString.split(",");
			List<String> tcIdList = Arrays.asList(tcIds);
			List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(tcIdList);
			List<Item> items = itemRepository.findByTypeAndTeamContainersIn(Item.FEATURE, teamContainers);
			responseJson.put("teamContainers", teamContainers);
			responseJson.put("items", items);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/boardTfsLinkTypes/{id}")
	@ResponseBody
	public ResponseEntity<Object> getBoardTfsLinkTypes(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
    AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
    // a String on success, otherwise the BradevanJiraException describing the failure
    Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(almAccount);
		if (tfsLinkTypesStr instanceof String) {
		  TFSMeta tfsMeta = new TFSMeta();
		  tfsMeta.setLinkTypes((String) tfsLinkTypesStr);
		  if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
        tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
      }
		  responseJson.put("tfsMeta", tfsMeta);
    } else {
      BradevanJiraException exception = (BradevanJiraException) tfsLinkTypesStr;
      if(!PropertyValidator.isValid(exception.getCode()) || !exception.getCode().equals(200)){
        responseJson.put("tfsALMErrorCode", exception.getCode());
        responseJson.put("tfsALMErrorMessage", exception.getAlmError());
      }
    }
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/items/{id}")
	@ResponseBody
	public ResponseEntity<Object> getBoardItemsCall(@PathVariable("id") String id, HttpServletRequest request) {
		try {
		  HashMap<String, Object> responseJson = this.getBoardItems1(id, request.getParameter("sortOpt"));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
		  return new ResponseEntity<Object>(new HashMap(), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Loads the board items; when polling is requested the load runs on a new thread and an
	 * empty map is returned at once.
	 *
	 * @param type the item type prefix of the path
	 * @param payload the request body
	 * @return the loaded items, or an empty map when polling
	 */
	@RequestMapping(value = "/{type}items", method = {RequestMethod.POST})
	@ResponseBody
	public ResponseEntity<Object> loadBoardItemsCall(@PathVariable("type") final String type, @RequestBody HashMap<String, Object> payload) {
		final String polling = (String) payload.get("polling");
		if(PropertyValidator.isValid(type) && type.indexOf("planned") > -1){
		  if(PropertyValidator.isValid(polling)){
		    new Thread(new Runnable() {
					@Override
					public void run() {
						getBoardItems2((String) payload.get("boardId"), null, type,polling);
					}
				}).start();
		    return new ResponseEntity<Object>(new HashMap(), HttpStatus.OK);
			}else{
        HashMap<String, Object> boardItems2 = getBoardItems2((String) payload.get("boardId"), null, type,polling);
        return new ResponseEntity<Object>(boardItems2, HttpStatus.OK);
			}
		}else {
		  if(PropertyValidator.isValid(polling)){
        new Thread(new Runnable() {
          @Override
          public void run() {
            getBoardItems3(polling,payload);
          }
        }).start();
          return new ResponseEntity<Object>(new HashMap(), HttpStatus.OK);
        }else {
          return new ResponseEntity<Object>(getBoardItems3(polling, payload), HttpStatus.OK);
        }
    }
	}

}
