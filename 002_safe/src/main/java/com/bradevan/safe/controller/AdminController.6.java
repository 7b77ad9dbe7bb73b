package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BlackListUserDomainRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.SeverityRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin")
public class AdminController {

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SeverityRepository severityRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	BlackListUserDomainRepository blackListUserDomainRepository;

	@Autowired
	private Environment env;

	@RequestMapping("/save/user")
	@ResponseBody
	public ResponseEntity<Object> saveUser(@RequestBody User user, HttpServletRequest request) {
		boolean isPasswordsame = false;
		boolean isPasswordLarge = false;
		if (!Boolean.parseBoolean(request.getParameter("skipcheck"))) {
			if (user.hasValidEmail() == false) {
				if (user.isLdap() == false) {
					HashMap<String, Object> responseJson = new HashMap<>();
					responseJson.put("msg", "Please provide a valid email address");
					responseJson.put("email", user.getEmail());
					responseJson.put("code", -200);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				}
			}
		}
		String domain = user.getEmail().substring(user.getEmail().indexOf("@") + 1);

		if (PropertyValidator.isValid(blackListUserDomainRepository.findByDomainIgnoreCase(domain))) {
			HashMap<String, Object> responseJson = new HashMap<>();
			responseJson.put("msg", "Your email domain is blacklisted");
			return new ResponseEntity<>(responseJson, HttpStatus.METHOD_NOT_ALLOWED);

		}

		if (user.getIsGuestUserConversion()) {
			long _availableUsers;
			String userType = "User";
			if (user.getIsGuest()) {
				_availableUsers = getAvailableGuestCount();
				userType = "Guest User";
			} else {
				_availableUsers = getAvailableUsersCount();
			}
			if (_availableUsers == 0) {
				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("msg", userType + " limit exceeded");
				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}
		}

		User userr = null;
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User _user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		if (!PropertyValidator.isValid(user.getId())) {
			String companyPrefix = "app";

			List<String> emails = new ArrayList<>();
			emails.add(user.getEmail());
			List<String> unames = new ArrayList<>();
			unames.add(user.getUserName());
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			List<User> duplicateEmail = null;
			Boolean alreadyInCompany = false;
			for (String email : emails) {
				User duplicateUser =userRepository.findByUserNameIgnoreCase(email);
				if (PropertyValidator.isValid(duplicateUser)) {
					duplicateEmail = new ArrayList<>();
					duplicateEmail.add(duplicateUser);
					break;
				}
			}
			boolean addExistingUser = false;
			if (PropertyValidator.isValid(duplicateEmail)) {
				user = duplicateEmail.get(0);
				List<UserCompany> userCompanies = duplicateEmail.get(0).getUserCompanies();
				for (int i = 0; i < userCompanies.size(); i++) {
					if (userCompanies.get(i).getCompany().getId().equals(cid) == true) {
						alreadyInCompany = true;
						if (userCompanies.get(i).getIsArchive() == false) {
							duplicateEmail.get(0).setId("duplicateEmail");
							return new ResponseEntity<>(duplicateEmail.get(0), HttpStatus.OK);
						} else {
							userCompanies.get(i).setIsArchive(false);
							user.setUserCompanies(userCompanies);
							break;
						}
					}
				}
			}
			user.setUserName(user.getEmail());
			List<UserCompany> userCompanies = new ArrayList<>();
			if (alreadyInCompany == false) {
				if (PropertyValidator.isValid(duplicateEmail)) {
					userCompanies = duplicateEmail.get(0).getUserCompanies();
					addExistingUser = true;
				}
				UserCompany userCompany = new UserCompany();
				Company comp = companyRepository.findById(cid);
				companyPrefix = comp.getUrlPrefix();
				userCompany.setCompany(comp);
				userCompany.setIsActive(true);
				userCompany.setIsOwner(false);
				userCompany.setIsAdmin(false);
				userCompany.setIsArchive(false);
				userCompany.setIsGuest(user.getIsGuest());
				userCompanies.add(userCompany);
				user.setUserCompanies(userCompanies);
				user.setIsActive(true);
			}
			if (!PropertyValidator.isValid(user.getFullName())) {
				user.setFullName(user.getEmail());
			}

			if (!PropertyValidator.isValid(user.getUserName())) {
				user.setUserName(user.getEmail());
			}

			if (!PropertyValidator.isValid(user.getPassword())) {
				user.setPassword(EncDecUtility.bCryptPasswordEncoder(UUID.randomUUID().toString()));
			} else {
				if (addExistingUser == false) {
					user.setPassword(EncDecUtility.bCryptPasswordEncoder(user.getPassword()));
				}
			}

			userr = (User) userRepository.save(user);
			if (PropertyValidator.isValid(user.getAccessRoles())) {
				for (WorkSpaceAccessRole accessRole : user.getAccessRoles()) {
					accessRole.setUser(new User(userr.getId()));
				}
				workSpaceAccessRoleRepository.save(user.getAccessRoles());
			}

			Set<String> savedGroups = null;
			Set<String> inComingGroups = user.getGroups();
			if (!PropertyValidator.isValid(savedGroups)) {
				savedGroups = new HashSet<>();
			}
			if (!PropertyValidator.isValid(inComingGroups)) {
				inComingGroups = new HashSet<>();
			}

			Set<String> newGroupIds = (Set<String>) Sets.difference(inComingGroups, savedGroups);
			List<Group> savedNewGroups = groupRepository.findByIdIn(newGroupIds);
			if (PropertyValidator.isValid(savedNewGroups)) {
				for (Group group : savedNewGroups) {
					if (!PropertyValidator.isValid(group.getUsers())) {
						group.setUsers(new HashSet<>());
					}
					group.getUsers().add(user.getId());
				}
				groupRepository.save(savedNewGroups);
			}
			String usrEmail = _user.getEmail();
			HashMap<String, Object> data = new HashMap<>();
			data.put("invitedByEmail", usrEmail);
			String baseUrl = getHttpScheme() + "://" + companyPrefix + "." + env.getProperty("server.domain");
			if (env.getProperty("isLocalDeployment").equals("true")) {
				baseUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
			}
			data.put("invitedByUrl", baseUrl + "/login");
			data.put("param1", user.getUserName());
			if (addExistingUser == true) {
				data.put("param2", "");
				data.put("param3", "\"please use your existing password.\"");

			} else {
				try {
					data.put("param2", UserContextUtil.getUserContext().getCurrentCompany().getUrl() + "/forgotpassword?t=" + EncDecUtility.encryptSimple(user.getEmail()));
					data.put("param3", "\"Create password.\"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendMail(data, "You have been added to Kendis", "userImportTemplate", user.getUserName());
		} else {
			User savedUser = userRepository.findOne(user.getId());
			Set<String> savedGroups = savedUser.getGroups();
			Set<String> inComingGroups = user.getGroups();

			if (!PropertyValidator.isValid(savedGroups)) {
				savedGroups = new HashSet<>();
			}
			if (!PropertyValidator.isValid(inComingGroups)) {
				inComingGroups = new HashSet<>();
			}

			Set<String> deletedGroupIds = Sets.difference(savedGroups, inComingGroups);
			List<Group> savedDeletedGroups = groupRepository.findByIdIn(deletedGroupIds);
			if (PropertyValidator.isValid(savedDeletedGroups)) {
				for (Group group: savedDeletedGroups) {
					group.getUsers().remove(user.getId());
				}
				groupRepository.save(savedDeletedGroups);
			}

			Set<String> newGroupIds = Sets.difference(inComingGroups, savedGroups);
			List<Group> savedNewGroups = groupRepository.findByIdIn(newGroupIds);
			if (PropertyValidator.isValid(savedNewGroups)) {
				for (Group group: savedNewGroups) {
					if (!PropertyValidator.isValid(group.getUsers())) {
						group.setUsers(new HashSet<>());
					}
					group.getUsers().add(user.getId());
				}
				groupRepository.save(savedNewGroups);
			}

			// update local model from db model
			if (PropertyValidator.isValid(savedUser.getUserCompanies())) {
				user.setUserCompanies(savedUser.getUserCompanies());
				String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
				if (PropertyValidator.isValid(user.getUserCompanies())) {
					for (int i = 0; i < user.getUserCompanies().size(); i++) {
						if (cid.equals(user.getUserCompanies().get(i).getCompany().getId()) == true) {
							user.getUserCompanies().get(i).setIsGuest(user.getIsGuest());
							user.getUserCompanies().get(i).setIsAdmin(user.getIsSuperAdmin());
							break;
						}
					}
				}
			}

			// Check if user is part of multiple companies that are not archived
			boolean isMultiCompanyUser = false;
			int activeCompanyCount = 0;
			if (PropertyValidator.isValid(savedUser.getUserCompanies())) {
				for (UserCompany uc : savedUser.getUserCompanies()) {
					if (!Boolean.TRUE.equals(uc.getIsArchive())) {
						activeCompanyCount++;
					}
				}
			}
			isMultiCompanyUser = (activeCompanyCount > 1);

			if (PropertyValidator.isValid(user.getPassword()) && !isMultiCompanyUser) {
				if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() < 46 && !user.getPassword().equalsIgnoreCase(savedUser.getEmail())) {
					user.setPassword(EncDecUtility.bCryptPasswordEncoder(user.getPassword()));
				} else if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().length() >= 46) {
					isPasswordLarge = true;
				} else if (PropertyValidator.isValid(user.getPassword()) && user.getPassword().equalsIgnoreCase(savedUser.getEmail())) {
					isPasswordsame = true;
				}
				if (isPasswordLarge || isPasswordsame) {
					HashMap<String, Object> responseJson = new HashMap<>();
					responseJson.put("isPasswordsame", isPasswordsame);
					responseJson.put("isPasswordLarge", isPasswordLarge);
					return new ResponseEntity<>(responseJson, HttpStatus.OK);
				}

			} else {
				// If user is multi-company and password is being set, set isMultiCompanyUser → true
				if (isMultiCompanyUser && PropertyValidator.isValid(user.getPassword())) {
					user.setIsMultiCompanyUser(true);
				}
				user.setPassword(savedUser.getPassword());
			}

			if (!PropertyValidator.isValid(user.getFullName())) {
				user.setFullName(user.getEmail());
			} else {
				user.setFullName(user.getFullName());
			}

			user.setUserName(user.getEmail());
			Map<String, Object> vars = new HashMap();

			savedUser.setFirstName(user.getFirstName());
			savedUser.setLastName(user.getLastName());
			savedUser.setFullName(user.getFullName());
			savedUser.setEmail(user.getEmail());
			savedUser.setPassword(user.getPassword());
			savedUser.setIsSuperAdmin(user.getIsSuperAdmin());
			savedUser.setIsGuest(user.getIsGuest());
			vars.put("createdDate", new Date());
			vars.put("email", savedUser.getEmail());
			savedUser.setforcedMFA(user.getforcedMFA());
			if (savedUser.isLocked() && !user.isLocked()) {
				savedUser.setTressPassCount(0);
			}
			savedUser.setLocked(user.isLocked());
			savedUser.setAllowCredentialLogin(user.isAllowCredentialLogin());
			savedUser.setGroups(user.getGroups());
			savedUser.setAccessRoles(user.getAccessRoles());
			userr = userRepository.save(savedUser);
			List<WorkSpaceAccessRole> existingAccessRoles = workSpaceAccessRoleRepository.findByUser(user);
			Set<WorkSpaceAccessRole> updatedAccessRoles = new HashSet<>(existingAccessRoles);
			//getting objectives module workspace
			WorkSpace objectiveWorkspace = workSpaceRepository.findByIsModuleIsTrueAndModuleType("Objectives");

			if (user.getIsGuest() == false && user.getIsGuestUserConversion() == false) {
				workSpaceAccessRoleRepository.deleteByUser(user);
				if (PropertyValidator.isValid(user.getAccessRoles())) {
					for (WorkSpaceAccessRole accessRole : user.getAccessRoles()) {
						accessRole.setUser(new User(userr.getId()));
						if (PropertyValidator.isValid(accessRole.getCustomView()) && !PropertyValidator.isValid(accessRole.getWorkSpace())) {
							accessRole.setWorkSpace(objectiveWorkspace);
						}
					}
					workSpaceAccessRoleRepository.save(user.getAccessRoles());
				}
			} else {
				List<WorkSpaceAccessRole> newAccessRoles = user.getAccessRoles();
				List<WorkSpaceAccessRole> removedAccessRoles = new LinkedList<>();
				if (PropertyValidator.isValid(newAccessRoles)) {
					for (WorkSpaceAccessRole newRole : newAccessRoles) {
						if (!existingAccessRoles.contains(newRole)) {
							newRole.setUser(new User(user.getId()));
							if (PropertyValidator.isValid(newRole.getCustomView()) && !PropertyValidator.isValid(newRole.getWorkSpace())) {
								newRole.setWorkSpace(objectiveWorkspace);
							}
							updatedAccessRoles.add(newRole);
						}
					}
					existingAccessRoles.forEach(role -> {
						if (!newAccessRoles.contains(role)) {
							updatedAccessRoles.remove(role);
							removedAccessRoles.add(role);
						}
					});
					if (PropertyValidator.isValid(removedAccessRoles)) {
						workSpaceAccessRoleRepository.delete(removedAccessRoles);
					}
					workSpaceAccessRoleRepository.save(updatedAccessRoles);
				}
			}
			if (_user.getId().equals(userr.getId())) {
				secureUser.getUserContextDTO().getContextMap().put("user", userr);
			}
		}
		if (PropertyValidator.isValid(userr)) {
			userr.setGuestUserConversion(user.getIsGuestUserConversion());
			// Propagate multi-company flag to the response
			if (user.getIsMultiCompanyUser()) {
				userr.setIsMultiCompanyUser(true);
			}
		}
		return new ResponseEntity<>(userr, HttpStatus.OK);
	}

	@RequestMapping("/{archive}workflows")
	@ResponseBody
	public ResponseEntity<Object> getWorkFlows(@PathVariable("archive") String archive) {
		List<WorkFlow> workFlows = new ArrayList<>();
		if ("archived-".equals(archive)) {
			workFlows = workFlowRepository.findAllByTfsProjectIdIsNullAndArchiveTrue();
		} else {
			workFlows = workFlowRepository.findAllByTfsProjectIdIsNull();

		}
		HashMap<String, Object> response = new HashMap<>();
		response.put("workFlows", workFlows);
		response.put("deaultSeverities", KendisUtils.getDeaultSeverities());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@RequestMapping("/workflow/default/{wid}")
	public List<WorkFlow> markDefaultWorkFlow(@PathVariable("wid") String wid) {
		customRepository.markDefaultWorkFlow(wid);

		return workFlowRepository.findAllByTfsProjectIdIsNull();
	}

	@RequestMapping("/save/workflow")
	public WorkFlow saveWorkFlow(@RequestBody WorkFlow workFlow) {
		SecureUser cxt = UserContextUtil.getUserContext();
		if (workFlow.getId() == null) {
			workFlow.setId(ObjectId.get().toString());
			workFlow.setCreatedOn(new Date());
			workFlow.setUpdatedOn(workFlow.getCreatedOn());
			workFlow.setCreatedBy(cxt.getLoggedInUser().getUserName());
			workFlow.setUpdatedBy(workFlow.getCreatedBy());
		} else {
			WorkFlow wf = workFlowRepository.findOne(workFlow.getId());
			workFlow.setDefault(wf.isDefault());
		}

		List<String> sequence = new ArrayList<>();
		if (PropertyValidator.isValid(workFlow.getStatuses())) {
			List<String> removed = new ArrayList<>();
			List<Object> oldStatuses = new ArrayList<>();

			List<Status> statuses = new ArrayList<>();
			for (Status status : workFlow.getStatuses()) {
				if (Boolean.TRUE.equals(status.getIsDeleted())) {
					oldStatuses.add(ObjectId.isValid(status.getId()) ? new ObjectId(status.getId()) : status.getId());
					removed.add(status.getId());
					continue;
				}
				status.setWorkFlow(new WorkFlow(workFlow.getId()));
				statuses.add(status);
				sequence.add(status.getId());
			}
			statuses = statusRepository.save(statuses);
			workFlow.setStatuses(statuses);
			sequence.addAll(removed);
			workFlow.setStatusSequence(String.join(",", sequence));
			if (PropertyValidator.isValid(oldStatuses)) {
				customRepository.markStatusAsDelete(oldStatuses, workFlow.getWorkflowType(), cxt.getCurrentCompany().getTenant());
			}
		}

		if (PropertyValidator.isValid(workFlow.getSeverities())) {
			List<Severity> severities = workFlow.getSeverities();
			for (Severity svr : severities) {
				svr.setWorkFlow(new WorkFlow(workFlow.getId()));
				sequence.add(svr.getId());
			}
			severities = severityRepository.save(severities);
			workFlow.setSeverities(severities);
			workFlow.setSeveritySequence(String.join(",", sequence));
		}
		workFlow = workFlowRepository.save(workFlow);

		return workFlow;
	}
}
