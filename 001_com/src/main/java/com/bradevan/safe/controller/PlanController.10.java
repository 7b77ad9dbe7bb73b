package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.SessionBoardVo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private WebHookSyncService webHookSyncService;

	@Autowired
	private PlanService planService;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@RequestMapping(value = "/accessableBoards/{id}")
	@ResponseBody
	public ResponseEntity<Object> getAllAccessableBoards(@PathVariable String id) {
		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		Set<WorkSpace> workSpaces = new HashSet<>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			for (WorkSpace workSpace : workSpaces) {
				WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		} else {
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace()))
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
			}
		}

		List<Session> sessions = new ArrayList<>();
		List<SessionBoard> parentBoards = new ArrayList<>();
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
			parentBoards = sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}

		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);

		if (sessionBoard.getSession().getAlmEnabled()) {

			AlmAccount almAcc = AlmUtils.getALMAcount(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId(), almAccountRepository);
			AlmAccount taggedAlmAccount = JiraUtils.getTaggedAlmUser(user, almAcc);
			if (PropertyValidator.isValid(taggedAlmAccount)) {
				almAcc = taggedAlmAccount;
			} else {
				almAcc.setIsTaggedUser(true);
			}

			HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<String, List<JiraIssueType>>();
			if (PropertyValidator.isValid(almAcc)) {
				try {
					List<String> projectKeys = new ArrayList<>();
					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings())) {
						for (com.bradevan.safe.persistence.entity.BacklogMapping featureMapObj : sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings()) {
							if (PropertyValidator.isValid(featureMapObj.getProjectKey())) {
								projectKeys.add(featureMapObj.getProjectKey());
							}
						}
					}

					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings())) {
						for (com.bradevan.safe.persistence.entity.BacklogMapping featureMapObj : sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings()) {
							if (PropertyValidator.isValid(featureMapObj.getProjectKeys())) {
								projectKeys.addAll(featureMapObj.getProjectKeys());
							}
						}
					}
					fetchJiraIssueTypes(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId(), projectKeys, responseJson);

					if (Boolean.TRUE.equals(sessionBoard.getSession().getJiraSynapseRTEnabled())) {
						JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "", "SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
						synapseRTChildsLinkType.setId("synapseRT");
						List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
						synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
						responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
					} else {
						responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAcc, false));
					}
					responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAcc, false));
				} catch (BradevanJiraException vJe) {
					responseJson.put("itemLinkTypes", new ArrayList<>());
					responseJson.put("jiraFields", new ArrayList<>());
					responseJson.put("itemTypes", itemTypes);
					responseJson.put("error", vJe.getAlmError());

					return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
				}
			}
		}

		responseJson.put("allBoards", parentBoards);
		List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
		responseJson.put("allIssueTypes", allIssueTypes);

		responseJson.put("companyTeams", teamRepository.findAll());
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-workspaces", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getBoardsWorkspaces(@RequestBody HashMap<String, Object> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getBoards**** -----> /plan/boards-workspaces   START");
			responseJson = planService.getUserWorkSpaces(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error("*****getBoards**** -----> /plan/boards-workspaces -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getBoards**** -----> /plan/boards-workspaces   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getBoards(@RequestBody HashMap<String, Object> requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("*****getBoards**** -----> /plan/boards   START");
			responseJson = planService.getBoards(requestBody);
		} catch (Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error("*****getBoards**** -----> /plan/boards -----> Exception Occurred. ---------------");
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}

		LOGGER.debug("*****getBoards**** -----> /plan/boards   END");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-states")
	@ResponseBody
	public ResponseEntity<Object> getBoardsStates() {

		HashMap<String, Object> responseJson = new HashMap<>();

		StateScheme scheme = getDefaultStateScheme();
		scheme.setStates(stateRepository.findByStateScheme(scheme));

		responseJson.put("stateSchemes", scheme);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards-meta")
	@ResponseBody
	public ResponseEntity<Object> getBoardsMetaNew() {

		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		List<Team> teams = teamRepository.findAll();

		List<WorkFlow> statusSchemes = customRepository.findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven("General");
		if (!PropertyValidator.isValid(statusSchemes)) {
			statusSchemes = new ArrayList<>();
			statusSchemes.add(getDefaultWorkFlow());
		}

		List<WorkFlow> dependencyStatusSchemes = workFlowRepository.findAllByWorkflowType("Dependency");
		if (!PropertyValidator.isValid(dependencyStatusSchemes)) {
			dependencyStatusSchemes.add(tfSservice.createDefaultDependencyWorkflow());
		}

		User userObject = userRepository.findOne(user.getId());
		if (userObject.getSkipTutorial() == null) {
			userObject.setSkipTutorial(1);
			user.setSkipTutorial(userObject.getSkipTutorial());
			userRepository.save(userObject);
			responseJson.put("skipTutorial", userObject.getSkipTutorial());
		}

		responseJson.put("teams", teams);
		responseJson.put("statusSchemes", statusSchemes);
		responseJson.put("dependencyStatusSchemes", dependencyStatusSchemes);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/boards/meta")
	@ResponseBody
	public ResponseEntity<Object> getBoardsMeta() {

		HashMap<String, Object> responseJson = new HashMap<>();

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		List<Team> teams = teamRepository.findAll();

		List<WorkFlow> statusSchemes = customRepository.findAllByTfsProjectIsNullAndWorkflowTypeNullOrGiven("General");
		if (!PropertyValidator.isValid(statusSchemes)) {
			statusSchemes = new ArrayList<>();
			statusSchemes.add(getDefaultWorkFlow());
		}

		List<WorkFlow> dependencyStatusSchemes = workFlowRepository.findAllByWorkflowType("Dependency");
		if (!PropertyValidator.isValid(dependencyStatusSchemes)) {
			dependencyStatusSchemes.add(tfSservice.createDefaultDependencyWorkflow());
		}

		User userObject = userRepository.findOne(user.getId());
		if (userObject.getSkipTutorial() == null) {
			userObject.setSkipTutorial(1);
			user.setSkipTutorial(userObject.getSkipTutorial());
			userRepository.save(userObject);
			responseJson.put("skipTutorial", userObject.getSkipTutorial());
		}

		List<WorkSpace> workSpaces = new ArrayList<>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
		} else {
			if (!PropertyValidator.isValid(user.getGroups())) {
				user.setGroups(new HashSet<>());
			}
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				WorkSpace workspace = workSpaceAccessRole.getWorkSpace();
				if (PropertyValidator.isValid(workspace) && (workspace.getLevel() == null || workspace.getLevel() == -1)) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}
		}

		StateScheme scheme = getDefaultStateScheme();
		scheme.setStates(stateRepository.findByStateScheme(scheme));

		responseJson.put("teams", teams);
		responseJson.put("workSpaces", workSpaces);
		responseJson.put("stateSchemes", scheme);
		responseJson.put("statusSchemes", statusSchemes);
		responseJson.put("dependencyStatusSchemes", dependencyStatusSchemes);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/apply/changes")
	public void applyChangesToJiraItem() {
		webHookSyncService.retrieveAllUnMappedData();
	}

	@RequestMapping(value = "/save/session")
	public SessionBoard saveBoard(@RequestBody SessionBoardVo sBVo) {
		saveSessionBoard(sBVo);
		return null;
	}

	@RequestMapping(value = "/create/session")
	public SessionBoard createSessionboardForTesting(@RequestBody SessionBoardVo sBVo) {
		SessionBoard savedBoard = saveSessionBoard(sBVo);
		return savedBoard;
	}

}
