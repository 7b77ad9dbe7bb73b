package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateCategory;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateCategoryRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.WorkSpaceTypeService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/plan")
public class PlanController {
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private StateCategoryRepository stateCategoryRepository;
	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StateSchemeRepository stateSchemeRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	RoleRepository roleRepository;

	@Autowired
	GroupRepository groupRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;

	/**
	 * Seeds the default data for a tenant: a default workspace, group, three roles, workflow with
	 * statuses, state scheme with states, three issue types, and optionally a Jira Connect
	 * account. A tenant value is stamped on each record only when PropertyValidator accepts it;
	 * otherwise the records are saved without a tenant. A null user skips the admin access role
	 * and the final user update but still creates everything else.
	 */
	private void createDefaultData(User user, String tenant) {
		WorkSpace defaultWorkSpace = new WorkSpace();
		defaultWorkSpace.setTitle("Default Collection");
		defaultWorkSpace.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaultWorkSpace.setTenant(tenant);
		}
		// The saved instance is kept because the admin access role below must reference the
		// persisted workspace.
		defaultWorkSpace = workSpaceRepository.save(defaultWorkSpace);

		Group group = new Group();
		group.setTitle("Default Group");
		if (PropertyValidator.isValid(tenant)) {
			group.setTenant(tenant);
		}
		groupRepository.save(group);

		// Admin gets no restriction set, so it is the only default role with nothing restricted.
		Role adminRole = new Role();
		adminRole.setTitle("Admin");
		if (PropertyValidator.isValid(tenant)) {
			adminRole.setTenant(tenant);
		}

		Role userRole = new Role();
		userRole.setTitle("User");

		// The User role is restricted on exactly these five session-related permissions.
		Set<String> userRestrictions = new HashSet<String>();
		userRestrictions.add(EnumPermission.CREATE_SESSION.getCode());
		userRestrictions.add(EnumPermission.EDIT_SESSION.getCode());
		userRestrictions.add(EnumPermission.DELETE_SESSION.getCode());
		userRestrictions.add(EnumPermission.STATE_UPDATE.getCode());
		userRestrictions.add(EnumPermission.LOCK_SESSION.getCode());
		userRole.setRestrictions(userRestrictions);

		if (PropertyValidator.isValid(tenant)) {
			userRole.setTenant(tenant);
		}

		Role readOnlyRole = new Role();
		readOnlyRole.setTitle("Read-Only");
		if (PropertyValidator.isValid(tenant)) {
			readOnlyRole.setTenant(tenant);
		}
		// Read-Only restricts every EnumPermission code, so any constant added to the enum is
		// restricted for this role automatically.
		Set<String> readOnlyRestrictions = new HashSet<String>();
		List<EnumPermission> permissions = Arrays.asList(EnumPermission.values());
		for (EnumPermission enumPermission : permissions) {
			readOnlyRestrictions.add(enumPermission.getCode());
		}
		readOnlyRole.setRestrictions(readOnlyRestrictions);

		List<Role> defaultRoles = new ArrayList<Role>();

		defaultRoles.add(adminRole);
		defaultRoles.add(userRole);
		defaultRoles.add(readOnlyRole);

		// The roles are saved here, before the access role further down links adminRole.
		roleRepository.save(defaultRoles);

		if (PropertyValidator.isValid(user)) {
			WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
			accessRole.setWorkSpace(defaultWorkSpace);
			accessRole.setUser(user);
			if (PropertyValidator.isValid(tenant)) {
				accessRole.setTenant(tenant);
			}

			List<Role> roles = new ArrayList<Role>();
			roles.add(adminRole);
			accessRole.setRoles(roles);

			workSpaceAccessRoleRepository.save(accessRole);
		}

		workSpaceTypeService.createDefaultWorkSpaceType();

		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Workflow");
		defaultScheme.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaultScheme.setTenant(tenant);
		}
		defaultScheme = workFlowRepository.save(defaultScheme);

		for (EnumStatusCategory category : EnumStatusCategory.values()) {
			if (category.getCode().equals("ToDo")) {
				Status status1 = new Status();
				status1.setTitle("Open");
				status1.setCategory(category.getCode());
				status1.setColor("#f2930c");
				status1.setWorkFlow(defaultScheme);
				if (PropertyValidator.isValid(tenant)) {
					status1.setTenant(tenant);
				}

				List<Status> statuses = new ArrayList<Status>();
				statuses.add(status1);

				statusRepository.save(statuses);
			} else if (category.getCode().equals("InProgress")) {
				Status status4 = new Status();
				status4.setTitle("In Progress");
				status4.setCategory(category.getCode());
				status4.setColor("#6498d8");
				status4.setWorkFlow(defaultScheme);

				if (PropertyValidator.isValid(tenant)) {
					status4.setTenant(tenant);
				}

				statusRepository.save(status4);
			} else if (category.getCode().equals("Done")) {
				Status status7 = new Status();
				status7.setTitle("Done");
				status7.setCategory(category.getCode());
				status7.setColor("#00BEA0");
				status7.setWorkFlow(defaultScheme);

				if (PropertyValidator.isValid(tenant)) {
					status7.setTenant(tenant);
				}

				List<Status> statuses = new ArrayList<Status>();
				statuses.add(status7);
				statusRepository.save(statuses);
			}
		}

		tfSservice.createDefaultDependencyWorkflow();

		StateScheme defaulStatetScheme = new StateScheme();
		defaulStatetScheme.setTitle("Default State Scheme");
		defaulStatetScheme.setDefault(true);
		if (PropertyValidator.isValid(tenant)) {
			defaulStatetScheme.setTenant(tenant);
		}
		// The scheme and each category are saved first because every State below references the
		// persisted instances.
		defaulStatetScheme = stateSchemeRepository.save(defaulStatetScheme);

		StateCategory stateCategory0 = new StateCategory();
		stateCategory0.setTitle("Misc.");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory0.setTenant(tenant);
		}
		stateCategory0 = stateCategoryRepository.save(stateCategory0);

		State state0 = new State();
		state0.setTitle("Draft");
		state0.setActionNarrative("Draft");
		state0.setDoneNarrative("Draft");
		state0.setCategory(stateCategory0);
		// Sequences run 0 to 3 in the order Draft, Planning, Tracking, Close.
		state0.setSequence(0);
		state0.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state0.setTenant(tenant);
		}
		stateRepository.save(state0);

		StateCategory stateCategory1 = new StateCategory();
		stateCategory1.setTitle("Planning");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory1.setTenant(tenant);
		}
		stateCategory1 = stateCategoryRepository.save(stateCategory1);

		State state1 = new State();
		state1.setTitle("Planning");
		state1.setActionNarrative("Start Planning");
		state1.setDoneNarrative("Planned");
		state1.setCategory(stateCategory1);
		state1.setSequence(1);
		state1.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state1.setTenant(tenant);
		}
		stateRepository.save(state1);

		StateCategory stateCategory2 = new StateCategory();
		stateCategory2.setTitle("Execution");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory2.setTenant(tenant);
		}
		stateCategory2 = stateCategoryRepository.save(stateCategory2);

		State state2 = new State();
		state2.setTitle("Tracking");
		state2.setActionNarrative("Start Tracking");
		state2.setDoneNarrative("Tracked");
		state2.setSequence(2);
		state2.setCategory(stateCategory2);
		state2.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state2.setTenant(tenant);
		}
		stateRepository.save(state2);

		StateCategory stateCategory3 = new StateCategory();
		stateCategory3.setTitle("Done");
		if (PropertyValidator.isValid(tenant)) {
			stateCategory3.setTenant(tenant);
		}
		stateCategory3 = stateCategoryRepository.save(stateCategory3);

		State state3 = new State();
		state3.setTitle("Close");
		state3.setActionNarrative("Close");
		state3.setDoneNarrative("Closed");
		state3.setCategory(stateCategory3);
		state3.setSequence(3);
		// Close is the only default state marked final.
		state3.setIsFinal(true);
		state3.setStateScheme(defaulStatetScheme);
		if (PropertyValidator.isValid(tenant)) {
			state3.setTenant(tenant);
		}
		stateRepository.save(state3);

		// The issue types are built with a null first argument and saved together in one call.
		IssueType Enabler = new IssueType(null, "Enabler", "#fbf1d8");
		Enabler.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			Enabler.setTenant(tenant);
		}

		IssueType risk = new IssueType(null, "Risk", "#fde9e9");
		risk.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			risk.setTenant(tenant);
		}
		IssueType goal = new IssueType(null, "Goal", "#e9f7ef");
		goal.setColorUpdated(true);
		if (PropertyValidator.isValid(tenant)) {
			goal.setTenant(tenant);
		}

		List<IssueType> issueTypes = new ArrayList<IssueType>();
		issueTypes.add(Enabler);
		issueTypes.add(risk);
		issueTypes.add(goal);

		issueTypeRepository.save(issueTypes);

		// A blank Config row is added only when the table has none, so running this again adds no
		// second row.
		List<Config> dbConfigs = configRepository.findAll();
		if (!PropertyValidator.isValid(dbConfigs)) {
			Config appConfigSetting = new Config();
			configRepository.save(appConfigSetting);
		}
		AlmAccount almAccount = null;
		// The Jira Connect account is looked up by the current company prefix, and an AlmAccount
		// is stored only when one is found.
		JiraConnectVO connectVO = almSyncService
				.getConnectAccountByCompanyPrefix(UserContextUtil.getUserContext().getCurrentCompanyPrefix());
		if (PropertyValidator.isValid(connectVO)) {
			almAccount = new AlmAccount("jira", "Jira Connect", connectVO.getJiraHostUrl(), null, null, null, null,
					null, connectVO.getId(), true, null);
			almAccount = almAccountRepository.save(almAccount);
		}

		// The user is replaced by the result of setSyncDefaultData(user, false) before it is
		// saved.
		if (PropertyValidator.isValid(user)) {
			user = setSyncDefaultData(user, false);
			userRepository.save(user);
		}
	}

	/**
	 * Get all parent boards of the workspaces the current user can access
	 *
	 * @return ResponseEntity<Object>
	 */
	@RequestMapping(value = { "/board-list/{id}" })
	public @ResponseBody ResponseEntity<Object> getAllOtherBoards(@PathVariable String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// The principal must be a SecureUser; the user is read from its context map under the key
		// "user".
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

		Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
		// Admins and super-admins see every workspace whose isModule is false or null, whatever
		// their access roles say. The access roles built in this loop are only held in memory and
		// never saved.
		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
			workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			WorkSpaceAccessRole accessRole;
			for (WorkSpace workSpace : workSpaces) {
				accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		} else {
			// Other users see only workspaces reached through their access roles; roles without a
			// workspace are skipped. The set collapses a workspace reached through several roles
			// into one entry.
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}

		}
		List<Session> sessions = new ArrayList<>();
		List<SessionBoard> parentBoards = new ArrayList<>();

		// With no workspaces, both queries are skipped and allBoards is an empty list.
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = sessionRepository.findByWorkSpaceIn(new ArrayList<>(workSpaces));
			// Only top-level boards, those with no parent board, are returned, newest first.
			parentBoards = sessionBoardRepository
					.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}

		responseJson.put("allBoards", parentBoards);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/all-teams", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAllTeams() {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("companyTeams", teamRepository.findAll());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = { "/accessableBoards1" }, method = { RequestMethod.POST })
	public @ResponseBody ResponseEntity<Object> getAllAccessableBoards1(@RequestBody Map<String, Object> request) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		// Each value is cast straight to its type, so a value of another JSON type throws
		// ClassCastException. A missing key gives null, which Boolean.TRUE.equals treats as false.
		String almAccountId = (String) request.get("almAccountId");
		List<String> projectKeys = (List<String>) request.get("projectKeys");
		Boolean jiraSynapseRTEnabled = (Boolean) request.get("jiraSynapseRTEnabled");
		Boolean almEnabled = (Boolean) request.get("almEnabled");

		// Jira is contacted only when almEnabled is true and the account resolves. In every other
		// case the response holds only allBoards and allIssueTypes.
		if (Boolean.TRUE.equals(almEnabled)) {
			AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);

			HashMap<String, List<JiraIssueType>> itemTypes = new HashMap<>();
			if (PropertyValidator.isValid(almAccount)) {
				try {

					fetchJiraIssueTypes(almAccountId, projectKeys, responseJson);
					// With SynapseRT enabled, one synthetic "synapseRT" link type replaces the
					// link types that would otherwise be fetched from Jira.
					if (Boolean.TRUE.equals(jiraSynapseRTEnabled)) {
						JiraIssueLinkType synapseRTChildsLinkType = new JiraIssueLinkType("synapseRT", "",
								"SynapseRT (Parent-Child)", "synapseRT", "synapseRT", "synapseRT");
						synapseRTChildsLinkType.setId("synapseRT");
						List<JiraIssueLinkType> synapseRTChildsLinkTypes = new ArrayList<>();
						synapseRTChildsLinkTypes.add(synapseRTChildsLinkType);
						responseJson.put("itemLinkTypes", synapseRTChildsLinkTypes);
					} else {
						responseJson.put("itemLinkTypes",
								almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
					}
					responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));
				} catch (BradevanJiraException vJe) {

					// On a Jira error, the response is a 400 that still carries every key the
					// client reads: empty lists, an empty itemTypes map, the ALM error, the local
					// issue types and all teams.
					responseJson.put("itemLinkTypes", new ArrayList<>());
					responseJson.put("jiraFields", new ArrayList<>());

					responseJson.put("itemTypes", itemTypes);
					responseJson.put("error", vJe.getAlmError());
					responseJson.put("allBoards", new ArrayList<>());

					List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();

					responseJson.put("allIssueTypes", allIssueTypes);

					responseJson.put("companyTeams", teamRepository.findAll());
					return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
				}
			}
		}
		// allBoards is always an empty list on this path. Unlike the error response, it includes
		// no companyTeams.
		responseJson.put("allBoards", new ArrayList<>());

		List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();

		responseJson.put("allIssueTypes", allIssueTypes);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
