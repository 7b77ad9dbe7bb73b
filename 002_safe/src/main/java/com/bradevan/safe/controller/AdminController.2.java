package com.bradevan.safe.controller;

import com.amazonaws.util.IOUtils;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.ApiToken;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Preferences;
import com.bradevan.safe.persistence.entity.SAMLConfig;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserPreferences;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ApiTokenRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.SAMLConfigRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.service.WorkSpaceTypeService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

@RestController
@RequestMapping("/admin")
public class AdminController {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private SAMLConfigRepository samlConfigRepository;
	
	@Autowired
	private ApiTokenRepository apiTokenRepository;
	
	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;
	
	@RequestMapping("/authorizationMode")
	public ResponseEntity<Object> checkAutherizationMode() {
		HashMap<String, Object> response = new HashMap<String, Object>();
		Config config = this.retrieveConfiguration();
		response.put("ldap", false);
		response.put("login", false);
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getLdapConfig())) {
			response.put("ldap", config.getLdapConfig().isAuthorization());
			response.put("login", config.getLdapConfig().isLogin());
		}
		response.put("samlForceLogin", false);
		if (UserContextUtil.getUserContext().getCurrentCompany() != null) {
			SAMLConfig samlConfig = samlConfigRepository
					.findByTenant(UserContextUtil.getUserContext().getCurrentCompany().getTenant());
			response.put("samlForceLogin", (samlConfig != null && samlConfig.isForceLogin()) ? true : false);
		}
		ApiToken apiToken = apiTokenRepository.findByProvider("Okta");
		if(apiToken!=null && apiToken.getToken()!=null &&  !apiToken.getToken().replaceAll("\\s+", "").isEmpty()) {
			response.put("okta", true);
		}else {
			response.put("okta", false);
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/superadmins")
	public ResponseEntity<Object> getSuperAdmins() {
		HashMap<String, Object> response = new HashMap<String, Object>();
		Config config = this.retrieveConfiguration();
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getLdapConfig())
				&& !config.getLdapConfig().isAuthorization()) {
			List<User> users = userRepository
					.findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdminAndUserCompanies_isGuest(
							UserContextUtil.getUserContext().getCurrentCompanyId(), false, false);
			response.put("users", users);
		}
		List<User> superAdmins = userRepository
				.findByUserCompanies_Company_IdAndUserCompanies_IsArchiveFalseAndUserCompanies_isAdmin(
						UserContextUtil.getUserContext().getCurrentCompanyId(), true);

		List<User> superAdminsForCurrentCompany = superAdmins.stream()
				.filter(superAdmin -> superAdmin.getUserCompanies().stream()
						.anyMatch(userCompany -> userCompany.getIsAdmin() && PropertyValidator.isValid(userCompany.getCompany())
								&& userCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompanyId())))
				.collect(Collectors.toList());
		response.put("superAdmins", superAdminsForCurrentCompany);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/get/userpreference/{id}")
	@ResponseBody
	public ResponseEntity<Object> getUserPreference(@PathVariable("id") String id) {
		User user = userRepository.findById(id);
		HashMap<String, Object> response = new HashMap<String, Object>();
		HashMap<String, String> enumNarrativeByCode = new HashMap<>();

		if (PropertyValidator.isValid(user)) {
			if (PropertyValidator.isValid(user.getUserPreferences())
					&& PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {

				HashMap<String, Map<String, Preferences>> emailConfig = user.getUserPreferences().getEmailConfig();
				if (!PropertyValidator.isValid(emailConfig.get("Objective"))) {

					HashMap<String, Preferences> preferencesMap = new HashMap<String, Preferences>();
					Preferences preferences = new Preferences(false);
					preferences.getDefaultActionTypes();

					for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

						preferencesMap.put(enumItem.getCode(), preferences);
						enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
					}
					emailConfig.put("Objective", preferencesMap);
					user.getUserPreferences().setEmailConfig(emailConfig);
					user = userRepository.save(user);
				}
				response.put("userPreferences", user.getUserPreferences());
				for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

					enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
				}
			} else {
				
				UserPreferences userPreferences = new UserPreferences();
				if (PropertyValidator.isValid(user.getUserPreferences())
						&& PropertyValidator.isValid(user.getUserPreferences().isEnableForDependency())) {
					userPreferences.setEnableForDependency(user.getUserPreferences().isEnableForDependency());
				} else {
					userPreferences.setEnableForDependency(true);
				}
				
				if (PropertyValidator.isValid(user.getUserPreferences())
						&& PropertyValidator.isValid(user.getUserPreferences().isEnableForObjective())) {
					userPreferences.setEnableForObjective(user.getUserPreferences().isEnableForObjective());
				} else {
					userPreferences.setEnableForObjective(true);
				}
				
				HashMap<String, Preferences> preferencesMap = new HashMap<String, Preferences>();
				Preferences preferences = new Preferences(false);
				preferences.getDefaultActionTypes();
				for (EnumEmailConfig enumItem : EnumEmailConfig.values()) {

					preferencesMap.put(enumItem.getCode(), preferences);
					enumNarrativeByCode.put(enumItem.getCode(), enumItem.getNarrative());
				}

				HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();

				emailConfig.put("Dependency", preferencesMap);
				emailConfig.put("SOS", preferencesMap);
				emailConfig.put("Risk", preferencesMap);
				emailConfig.put("Objective", preferencesMap);

				userPreferences.setEmailConfig(emailConfig);
				user.setUserPreferences(userPreferences);
				userRepository.save(user);
				response.put("userPreferences", userPreferences);

			}

		}
		response.put("narrativeByCode", enumNarrativeByCode);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/save/scheduler/userpreference")
	public ResponseEntity saveSchedulerPreference(@RequestBody HashMap requestBody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		String type = (String) requestBody.get("type");
		String userId = (String) requestBody.get("userId");
		Map<String, Preferences> preferences = (Map<String, Preferences>) requestBody.get("preferences");
		User user = userRepository.findById(userId);

		HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();
		if (PropertyValidator.isValid(user) && PropertyValidator.isValid(preferences)) {

			if (PropertyValidator.isValid(user.getUserPreferences())) {

				if (PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {
					emailConfig = user.getUserPreferences().getEmailConfig();
				}
				emailConfig.put(type, preferences);
				user.getUserPreferences().setEmailConfig(emailConfig);
			} else {

				UserPreferences userPreferences = new UserPreferences();
				emailConfig.put(type, preferences);
				userPreferences.setEmailConfig(emailConfig);
				user.setUserPreferences(userPreferences);
			}
			userRepository.save(user);
		} else {
			responseJson.put("message", "Request must contain preferences");
			return new ResponseEntity(responseJson, HttpStatus.BAD_REQUEST);
		}
		responseJson.put("preferences", user.getUserPreferences());
		return new ResponseEntity(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/save/userpreference")
	public UserPreferences saveUserPreference(@RequestBody String requestBody) {
		try {
			Gson gson = new Gson();
			/* Object Convertion */
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestMap = gson.fromJson(requestBody, T.getType());
			String type = (String) requestMap.get("type");
			String userId = (String) requestMap.get("userId");
			Map<String, Preferences> preferencesMap = null;
			if (PropertyValidator.isValid(requestMap.get("preferences"))) {
				preferencesMap = (Map<String, Preferences>) requestMap.get("preferences");
			}
			Object enableAllPreferences = null;
			Object enableAllObjPreferences = null;
			if (PropertyValidator.isValid(requestMap.get("enableAll"))) {
				enableAllPreferences = (boolean) requestMap.get("enableAll");
			}
			if (PropertyValidator.isValid(requestMap.get("enableAllObj"))) {
				enableAllObjPreferences = (boolean) requestMap.get("enableAllObj");
			}

			User user = userRepository.findById(userId);

			HashMap<String, Map<String, Preferences>> emailConfig = new HashMap<String, Map<String, Preferences>>();
			if (PropertyValidator.isValid(user)) {

				if (PropertyValidator.isValid(user.getUserPreferences())) {

					if (PropertyValidator.isValid(preferencesMap)) {

						if (PropertyValidator.isValid(user.getUserPreferences().getEmailConfig())) {
							emailConfig = user.getUserPreferences().getEmailConfig();
						}
						emailConfig.put(type, preferencesMap);
						user.getUserPreferences().setEmailConfig(emailConfig);
					} else if (PropertyValidator.isValid(enableAllPreferences)) {

						user.getUserPreferences().setEnableForDependency((boolean) enableAllPreferences);
					} else if (PropertyValidator.isValid(enableAllObjPreferences)) {

						user.getUserPreferences().setEnableForObjective((boolean) enableAllObjPreferences);
					}
				} else {

					UserPreferences userPreferences = new UserPreferences();
					if (PropertyValidator.isValid(preferencesMap)) {

						emailConfig.put(type, preferencesMap);
						userPreferences.setEmailConfig(emailConfig);
					} else if (PropertyValidator.isValid(enableAllPreferences)) {

						userPreferences.setEnableForDependency((boolean) enableAllPreferences);
					} else if (PropertyValidator.isValid(enableAllObjPreferences)) {

						userPreferences.setEnableForObjective((boolean) enableAllObjPreferences);
					}
					user.setUserPreferences(userPreferences);
				}
				userRepository.save(user);
				
				return  user.getUserPreferences();
			} else {
				return null;
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return null;
	}

	@RequestMapping("/save/group")
	public ResponseEntity<Object> saveGroup(@RequestBody Group group) {
		Group groupr = null;
		HashMap<String, Object> response = new HashMap<String, Object>();

		if (PropertyValidator.isValid(group.getId())) {
			Group savedGroup = groupRepository.findOne(group.getId());

			Set<String> savedUsers = savedGroup.getUsers();
			Set<String> inComingUsers = group.getUsers();
			if (!PropertyValidator.isValid(savedUsers))
				savedUsers = new HashSet<String>();
			if (!PropertyValidator.isValid(inComingUsers))
				inComingUsers = new HashSet<String>();

			Set<String> deletedUserIds = Sets.difference(savedUsers, inComingUsers);
			List<User> savedDeletedUsers = userRepository.findByIdIn(deletedUserIds);

			if (PropertyValidator.isValid(savedDeletedUsers)) {
				for (User user : savedDeletedUsers) {
					if (PropertyValidator.isValid(user.getGroups())) {
						user.getGroups().remove(group.getId());
					}
				}
				userRepository.save(savedDeletedUsers);
			}

			Set<String> newUserIds = Sets.difference(inComingUsers, savedUsers);
			List<User> savedNewUsers = userRepository.findByIdIn(newUserIds);
			HashSet<String> gps = new HashSet<String>();
			gps.add(group.getId());

			if (PropertyValidator.isValid(savedNewUsers)) {
				for (User user : savedNewUsers) {
					Set<String> userGroups = user.getGroups();
					if (userGroups == null) {
						userGroups = new HashSet<String>();
					}
					userGroups.add(group.getId());
					user.setGroups(userGroups);
				}
				userRepository.save(savedNewUsers);
			}
			if (PropertyValidator.isValid(newUserIds) && PropertyValidator.isValid(group.getUsersUnsaved())) {

				convertLdapUserToKendisGroupUser(group, response);
			}
			groupr = groupRepository.save(group);

			List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByGroup(groupr);
			if (PropertyValidator.isValid(accessRoles)) {
				for (WorkSpaceAccessRole accessRole : accessRoles) {
					if (!PropertyValidator.isValid(groupr.getAccessRoles())) {
						groupr.setAccessRoles(new ArrayList<WorkSpaceAccessRole>());
					}

					if (!groupr.getAccessRoles().contains(accessRole)) {
						groupr.getAccessRoles().add(accessRole);
					}
				}
			}

		} else {
			groupr = groupRepository.save(group);

			Set<String> savedUsers = null;
			Set<String> inComingUsers = group.getUsers();
			if (!PropertyValidator.isValid(savedUsers))
				savedUsers = new HashSet<String>();
			if (!PropertyValidator.isValid(inComingUsers))
				inComingUsers = new HashSet<String>();

			Set<String> newUserIds = Sets.difference(inComingUsers, savedUsers);
			List<User> savedNewUsers = userRepository.findByIdIn(newUserIds);

			if (PropertyValidator.isValid(savedNewUsers)) {
				for (User user : savedNewUsers) {
					if (!PropertyValidator.isValid(user.getGroups())) {
						user.setGroups(new HashSet<String>());
					}
					user.getGroups().add(group.getId());
				}
				userRepository.save(savedNewUsers);
			}

			if (PropertyValidator.isValid(group.getUsersUnsaved())) {

				convertLdapUserToKendisGroupUser(groupr, response);
				groupr = groupRepository.save(groupr);
			}
		}
		response.put("group", groupr);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/group/{id}")
	public Group getGroup(@PathVariable("id") String id) {
		Group group = groupRepository.findOne(id);
		return group;
	}

	@RequestMapping("/remove/group")
	public void removeGroup(@RequestBody Group group) {
		groupRepository.delete(group);
	}

	@RequestMapping("/issuetypes")
	@ResponseBody
	public ResponseEntity<Object> getIssueTypes(HttpServletRequest request) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {

			customRepository.createDefaulBuckets();
			response.put("issueTypes", issueTypeRepository.findAllByOrderBySequenceAsc());
			response.put("almAcounts", almAccountRepository.findAll());
			if (PropertyValidator.isValid(request.getParameter("css"))) {
				InputStream is = null;
				is = getClass().getResourceAsStream("/static/assets/css/admin.css");
				response.put("css", IOUtils.toString(is));
			}
		} catch (Exception e) {
			LOGGER.debug("issuetypes exp  : " + StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}

	@RequestMapping("/save/issuetype")
	public IssueType saveIssueType(@RequestBody IssueType issueType) {
		issueType.setColorUpdated(true);
		return issueTypeRepository.save(issueType);
	}

	@RequestMapping("/issuetype/sequence")
	public IssueType saveIssueTypeSequence(@RequestBody IssueType issueType) {

		try {
			IssueType type = issueTypeRepository.findOne(issueType.getId());

			type.setSequence(issueType.getSequence());
			issueTypeRepository.save(type);
			return type;
		} catch (Exception e) {
			LOGGER.debug("saveIssueTypeSequence exp  : " + StringUtils.getTraceString(e));
		}
		return null;
	}

	@RequestMapping("/issuetype/{id}")
	public IssueType getIssueType(@PathVariable("id") String id) {
		IssueType issueType = issueTypeRepository.findOne(id);
		return issueType;
	}

	@RequestMapping("/remove/issuetype")
	public void removeTeam(@RequestBody IssueType issueType) {
		issueTypeRepository.delete(issueType);
	}

	@RequestMapping("/workspacestype")
	public List<WorkSpaceType> getAllWorkSpacesTypes() {
		try {
			return workSpaceTypeService.getListOfAllWorkSpacesTypes();
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}

	}
	
	@RequestMapping(value="/save/workspacestype/sequence",method = RequestMethod.POST)
	public ResponseEntity<Object> updateWorkSpaceSequence(@RequestBody String payload) {
		try {
		    Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
            Map<String, Object> responseJson = null;
		    return workSpaceTypeService.updateWorkSpaceSequence(requestBody);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}
	

	
	@RequestMapping(value="/save/workspacestype",method = RequestMethod.POST)
	public ResponseEntity<Object> saveWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) {
		try {
			return workSpaceTypeService.saveNewWorkSpaceType(workSpaceType);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}
	
	/**
	 * save workspace type
	 */
	@RequestMapping(value = "/edit/workspacestype", method = RequestMethod.POST)
	public ResponseEntity<Object> editWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) {
		try {
			return workSpaceTypeService.saveNewWorkSpaceType(workSpaceType);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

}
