package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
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
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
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

@RequestMapping("/plan")
@RestController
public class PlanController {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;
	
	@Autowired
	private ReleaseTrainService releaseTrainService;

	private void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		if (PropertyValidator.isValid(projectKeys)) {
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository
					.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
			for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
				if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
					jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
				}
			}
			responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
		}
	}

	private void fillBoardStatuses(SessionBoard sessionBoard) {
		sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
		sessionBoard.getSession().getStateScheme()
				.setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
		if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			sessionBoard.getSession().getItemWorkFlow()
					.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
							sessionBoard.getSession().getId(), "Feature"));
			sessionBoard.getSession().getSubItemWorkFlow()
					.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
							sessionBoard.getSession().getId(), "UserStory"));
			sessionBoard.getSession().getItemWorkFlow().getStatuses()
					.addAll(KendisUtils.sortStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
							sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
			sessionBoard.getSession().getSubItemWorkFlow().getStatuses()
					.addAll(KendisUtils.sortStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
							sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
		} else {
			sessionBoard.getSession().getItemWorkFlow().setStatuses(KendisUtils.sortStatuses(
					statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
					sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
			sessionBoard.getSession().getSubItemWorkFlow().setStatuses(KendisUtils.sortStatuses(
					statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
					sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
		}
	}

	private HashMap<String, IssueType> getIsuueTypeOfTheBoard(Session session) {
		HashMap<String, IssueType> issueTypeMapByIdForUserSelection = new HashMap<String, IssueType>();
		try {
			List<IssueType> issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
			issueTypes.forEach(issueType -> issueTypeMapById.put(issueType.getId(), issueType));
			List<IssueType> issueTypesForUserSelection = (issueTypes);

			// the session's parent item is offered under the fixed key "-100"
			IssueType parentIssueType = new IssueType();
			parentIssueType.setTitle(session.getParentItem());
			parentIssueType.setSequence(Double.MIN_VALUE);
			issueTypeMapByIdForUserSelection.put("-100", parentIssueType);
			issueTypesForUserSelection.forEach(
					issueType -> issueTypeMapByIdForUserSelection.put(issueType.getId(), issueType));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return issueTypeMapByIdForUserSelection;
	}

	@RequestMapping(value = "/tfs-jira-project/{id}")
	@ResponseBody
	public ResponseEntity<Object> getTfsProject(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			SessionBoard sessionBoard = sessionBoardRepository.findById(id);
			populateTfsProjectResponse(responseJson, sessionBoard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	private void populateJiraIssueTypesResponse(HashMap<String, Object> responseJson, SessionBoard sessionBoard) {
		if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			responseJson.put("jira", true);
			String almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> projectKeys = new ArrayList<>();
			List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
			List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
			if (PropertyValidator.isValid(tMapping)) {
				for (BacklogMapping tm : tMapping) {
					if (PropertyValidator.isValid(tm.getProjectKeys())) {
						projectKeys.addAll(tm.getProjectKeys());
					}
				}
			}
			if (PropertyValidator.isValid(bMapping)) {
				for (BacklogMapping bm : bMapping) {
					projectKeys.add(bm.getProjectKey());
				}
			}
			fetchJiraIssueTypes(almId, projectKeys, responseJson);
		}
	}

	private void populateTfsProjectResponse(HashMap<String, Object> responseJson, SessionBoard sessionBoard) {
		responseJson.put("cardType", getIsuueTypeOfTheBoard(sessionBoard.getSession()));

		fillBoardStatuses(sessionBoard);
		responseJson.put("itemStatuses", sessionBoard.getSession().getItemWorkFlow().getStatuses());
		responseJson.put("subItemStatuses", sessionBoard.getSession().getSubItemWorkFlow().getStatuses());
		if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
			HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
					workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
			responseJson.putAll(meta);
			responseJson.put("tfs", true);
		} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
			responseJson.put("jira", true);
			String almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
			List<String> projectKeys = new ArrayList<>();
			responseJson.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(
					sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
			List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
			List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
			if (PropertyValidator.isValid(tMapping)) {
				for (BacklogMapping tm : tMapping) {
					if (PropertyValidator.isValid(tm.getProjectKeys())) {
						projectKeys.addAll(tm.getProjectKeys());
					}
				}
			}
			if (PropertyValidator.isValid(bMapping)) {
				for (BacklogMapping bm : bMapping) {
					projectKeys.add(bm.getProjectKey());
				}
			}

			fetchJiraIssueTypes(almId, projectKeys, responseJson);
		}
	}

	@RequestMapping(value = "/getMetaInfo/{sessionIds}")
	@ResponseBody
	public ResponseEntity<Object> getMetaInfo(@PathVariable("sessionIds") List<String> sessionIds) {
		HashMap<String, Object> responseJsonFinal = new HashMap<String, Object>();
		try {
			for (String sessionId : sessionIds) {
				HashMap<String, Object> responseSingleBoard = new HashMap<String, Object>();
				Session session = sessionRepository.findById(sessionId);
				List<SessionBoard> sessionBoardList = sessionBoardRepository.findBySessionId(sessionId);
				for (SessionBoard sessionBoard : sessionBoardList) {
					sessionBoard.setSession(session);
					populateTfsProjectResponse(responseSingleBoard, sessionBoard);
					responseJsonFinal.put(sessionBoard.getId(), responseSingleBoard);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(responseJsonFinal, HttpStatus.OK);
	}
	
	@RequestMapping(value = { "/getJiraLinkTypeInfo" },method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getJiraLinkTypeInfo(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(requestPayload, T.getType());
		List<String> sessionIds = (List<String>) reqbody.get("sessionIds");
		String requestId = (String) reqbody.get("requestId");
		// the metadata is built in the background and stored under the request id
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> responseJsonFinal = new HashMap<String, Object>();
				try {
					for (String sessionId : sessionIds) {
						HashMap<String, Object> responseSingleBoard = new HashMap<String, Object>();
						Session session = sessionRepository.findById(sessionId);
						List<SessionBoard> sessionBoardList = sessionBoardRepository.findBySessionId(sessionId);
						for (SessionBoard sessionBoard : sessionBoardList) {
							sessionBoard.setSession(session);
							populateTfsProjectResponse(responseSingleBoard, sessionBoard);
							responseJsonFinal.put(sessionBoard.getId(), responseSingleBoard);
						}
					}
					
					releaseTrainService.savePushResponseInFile(requestId,responseJsonFinal, true);

				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();

		HashMap<String, Object> response = new HashMap();
		return new ResponseEntity(response, HttpStatus.OK);
	}

	@RequestMapping(value = "/board/{id}")
	@ResponseBody
	public ResponseEntity<Object> getBoard(@PathVariable("id") String id, HttpServletRequest request) {
		try {
			boolean isRequiredJiraValidation = !"true".equals(request.getParameter("byPassJira"));
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			SessionBoard sessionBoard = sessionBoardRepository.findById(id);
			if (PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
				if (!PropertyValidator.isValid(sessionBoard.getState())) {
					State draftState = stateRepository.findByTitle("Draft");
					sessionBoard.setState(draftState);
					sessionBoardRepository.save(sessionBoard);
				}
				List<SessionBoard> linkedBoards;
				if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {
					linkedBoards = sessionBoardRepository
							.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(),
									sessionBoard.getParentBoard());
				} else {
					linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(),
							sessionBoard.getId());
				}

				if (PropertyValidator.isValid(sessionBoard.getSession())
						&& PropertyValidator.isValid(sessionBoard.getSession().getId())) {
					
					fillBoardStatuses(sessionBoard);
					if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
						tfSservice.linkDependencyWorkflow(sessionBoard);
					}
					List<Status> dependencyStatuses = statusRepository
							.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
					WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
					List<Status> sortedStatuses = new ArrayList<>();
					if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
						sortedStatuses = KendisUtils.sortStatuses(dependencyStatuses, workFlow.getStatusSequence());
						responseJson.put("dependencyStatuses", sortedStatuses);
					} else {
						responseJson.put("dependencyStatuses", dependencyStatuses);
					}
					List<TeamSprintDependencyLimit> dependencyLimit = almSyncService
							.getTeamSprintDependencies(sessionBoard);
					responseJson.put("teamSprintDependencyLimit", dependencyLimit);

					responseJson.put("boardFilters", tfSservice
							.fetchBoardFilters(sessionBoard.getSession().getId(), UserContextUtil.getUserContext().getLoggedInUser().getId()));
					
					if (sessionBoard.getSession().getNewSystemLinkTypes()) {
						List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

						if (!PropertyValidator.isValid(kendisLinkTypes)) {
							kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
						}
						responseJson.put("kendisLinkTypes", kendisLinkTypes);
					}
				} else {
					// board without a session: create one with the default workflows and state scheme
					Session sessionWrapper = new Session();
					sessionWrapper.setItemWorkFlow(getDefaultWorkFlow());
					sessionWrapper.setSubItemWorkFlow(getDefaultWorkFlow());
					sessionWrapper.setStateScheme(getDefaultStateScheme());
					sessionRepository.save(sessionWrapper);
					sessionBoard.setSession(sessionWrapper);
					sessionBoardRepository.save(sessionBoard);
					sessionBoard.getSession().getStateScheme()
							.setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
					if (sessionBoard.getSession().getAlmEnabled()) {
						sessionBoard.getSession().getItemWorkFlow()
								.setStatuses(statusRepository.findByJiraProjKeyNotNull());
					} else {
						sessionBoard.getSession().getItemWorkFlow()
								.setStatuses(KendisUtils.sortStatuses(
										statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
										sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
						sessionBoard.getSession().getSubItemWorkFlow()
								.setStatuses(KendisUtils.sortStatuses(
										statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
										sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
					}
				}
				sessionBoard.setTeamSprintVelocities(
						teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
				
				sessionBoard.setLinkedBoards(linkedBoards);
				List<SessionBoard> sessionBoards = new ArrayList<>();
				sessionBoards.add(new SessionBoard(id));
				List<TeamContainer> tcs = teamContainerRepository.findBySequenceIsNull();
				if (PropertyValidator.isValid(tcs)) {
					teamContainerRepository.save(tcs);
				}			
				sessionBoard.setItems(new ArrayList());
				sessionBoard.setServerTimeZone(AlmUtils.getServerTimeZone());
			}
			List<User> companyUsers = new ArrayList<>();
			List<User> usersAll = userRepository.
					findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
			List<User> nonKendisUsers = userRepository
					.findByTenantAndUserTypeNotAndArchiveFalseAndRowStatus(
							UserContextUtil.getUserContext().getCurrentCompany().getTenant(),
							User.UserType.KENDIS.toString(), 0);
			for (User user : usersAll) {
				if (tfSservice.isLoggedInCompanyUser(user)) {
					companyUsers.add(user);
				}
			}
			if (PropertyValidator.isValid(nonKendisUsers)) {
				companyUsers.addAll(nonKendisUsers);
			}
			responseJson.put("users", companyUsers);
			responseJson.put("sessionBoard", sessionBoard);
			return new ResponseEntity(responseJson, HttpStatus.OK);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return new ResponseEntity(null, HttpStatus.NOT_FOUND);
		}
	}
}
