package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.WorkSpaceTypeService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.JiraConnectVO;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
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
	private WorkSpaceRepository workSpaceRepository;
	@Autowired
	private TeamRepository teamRepository;
	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private ReleaseTrainService releasetrainService;
	@Autowired
	private CustomRepository customRepository;
	@Autowired
	private ALMSyncService aLMSyncService;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private Environment env;
	
	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;
	
	
	
	
	@RequestMapping(value = "/remove/workspacestype", method = RequestMethod.POST )
	public ResponseEntity<Object> removeWorkSpacesTypes(@RequestBody WorkSpaceType workSpaceType) 
	{
		try
		{
			return workSpaceTypeService.removeWorkSpaceType(workSpaceType.getId());
		}
		catch(Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}
	
	@RequestMapping("/teams")
	public Object[] getTeams() {
		Object[] objects = new Object[2];

		List<Team> teams = teamRepository.findAll();
		objects[0] = teams;
		List<WorkSpace> workSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
		objects[1] = workSpaces;
		return objects;

	}
	
	@RequestMapping("/save/team")
	public Team saveTeam(@RequestBody Team team) {
		Team savedTeam = (Team) teamRepository.save(team);
		Team dbTeam = (Team) teamRepository.findOne(savedTeam.getId());
		return dbTeam;

	}
	
	@RequestMapping("/team/{id}")
	public Team getTeam(@PathVariable("id") String id) {
		Team team = (Team) teamRepository.findOne(id);

		return team;
	}
	
	@RequestMapping("/remove/team")
	public void removeTeam(@RequestBody Team team) {
		teamRepository.delete(team);
	}
	
	@RequestMapping("/workspaces/{level}")
	public ResponseEntity<Object> getWorkSpaces(@PathVariable(required=false) String level) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		try
		{
			List<WorkSpace> workSpaces = new ArrayList<WorkSpace>();
			
			List<WorkSpace> allWorkSpaces = new ArrayList<WorkSpace>();
			
			if(PropertyValidator.isValid(level) && !level.equals("-1"))
			{
				
				workSpaces = workSpaceRepository.findByLevel(Integer.parseInt(level));
				
			} else {
				allWorkSpaces = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
				
				if(PropertyValidator.isValid(allWorkSpaces))
				{
					for(WorkSpace workspace : allWorkSpaces) {
						if(!PropertyValidator.isValid(workspace.getType())) {
							workSpaces.add(workspace);
						}
					}
	
				}
			}
			
			
	    	List<Group> groups = getGroupsToLink();
			
	        List<User> users = customRepository.findUnarchviedUsersByCompany(cid);
	        
	        for(int i = 0; i < users.size(); i++)
	        {
	        	User user = users.get(i);
	        	for(int j = 0; j < user.getUserCompanies().size(); j++)
	        	{
	        		 if(user.getUserCompanies().get(j).getCompany().getId().equals(cid))
	 	        	{
	 	        		user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
	 	        		user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
	 	        		user.setIsActive(user.getUserCompanies().get(j).getIsActive());
	 	        		user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
	 	        	} 
	        	}
	        }
	    	
	    	List<WorkSpace> workSpacesForLinking = workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull();
	    	List<Role> roles = getRoles();
	    	
	    	response.put("workSpaces", workSpaces);
	    	response.put("groups", groups);
	    	response.put("users", users);
	    	response.put("roles", roles);
	    	response.put("levels", EnumWorkSpaceType.getAllValuesList());
	    	response.put("linkableWorkSpaces", workSpacesForLinking);
	    	
		}
		catch(Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/save/workspace", method = RequestMethod.POST)
	public ResponseEntity<Object> saveWorkSpace(@RequestBody WorkSpace workspace) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		
		if (PropertyValidator.isValid(workspace.getId())) {
			workSpaceAccessRoleRepository.delete(workSpaceAccessRoleRepository.findByWorkSpace(workspace));
		} else {
			if(PropertyValidator.isValid(workspace.getType()))
			{
				workspace.setKey(customRepository.generateKey(workspace.getType().getPrefix()));
			}
		}
		
		WorkSpace savedWorkSpace = workSpaceRepository.save(workspace);
		if (PropertyValidator.isValid(workspace.getAccessRoles())) {
			for (WorkSpaceAccessRole accessRole : workspace.getAccessRoles()) {
				if (PropertyValidator.isValid(accessRole.getUser())) {
					// LDAP users are matched to an existing user by name, or created for the current company
					if(accessRole.getUser().isLdap())
					{
						accessRole.getUser().setId(null);
						User ldapUser = userRepository.findByUserCompanies_Company_IdAndUserNameIgnoreCase(UserContextUtil.getUserContext().getCurrentCompany().getId() ,accessRole.getUser().getUserName().toLowerCase());
						if(PropertyValidator.isValid(ldapUser))
						{
							accessRole.setUser(ldapUser);
						}
						else
						{
							String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
							
			        		accessRole.getUser().setUserCompanies(new ArrayList<UserCompany>());
				        	UserCompany userCompany = new UserCompany();
				        	userCompany.setCompany(new Company(cid));
				        	userCompany.setIsGuest(accessRole.getUser().getIsGuest());
				        	accessRole.getUser().getUserCompanies().add(userCompany);
							
							accessRole.getUser().setUserName(accessRole.getUser().getUserName().toLowerCase());
							accessRole.setUser(userRepository.save(accessRole.getUser()));
						}
					}
				} 
				else if (PropertyValidator.isValid(accessRole.getGroup())) 
				{
					if(accessRole.getGroup().isLdap())
					{
						accessRole.getGroup().setId(null);
						Group ldapGroup = groupRepository.findByTitle(accessRole.getGroup().getTitle());
						if(PropertyValidator.isValid(ldapGroup))
						{
							accessRole.setGroup(ldapGroup);
						}
						else
						{
							accessRole.setGroup(groupRepository.save(accessRole.getGroup()));
						}
					}
				}
				
				accessRole.setWorkSpace(new WorkSpace(savedWorkSpace.getId()));
			}
			
			workSpaceAccessRoleRepository.save(workspace.getAccessRoles());
		}
		
		if("true".equals(env.getProperty("isLocalDeployment"))) {
			LOGGER.debug(savedWorkSpace.log());
		}
		
		if(PropertyValidator.isValid(workspace.getDescription()))
		{
			releasetrainService.saveAboutReleaseTrainDescription(workspace.getId(), workspace.getDescription());
		}
		
		List<Group> groups = getGroupsToLink();
		List<User> users = customRepository.findUnarchviedUsersByCompany(UserContextUtil.getUserContext().getCurrentCompanyId());
		response.put("workSpace", savedWorkSpace);
    	response.put("groups", groups);
    	response.put("users", users);
		return new ResponseEntity<Object>(response, HttpStatus.OK);
	}
	
	@RequestMapping("/update/workspace-order")
	public ResponseEntity<Object> updateWorkSpaceOrder(@RequestBody String payload) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		
		try
		{
			Gson g = new Gson(); 
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> requestBody = g.fromJson(payload,T.getType());  
			String id = (String) requestBody.get("workspaceId");
			Double sequence = (Double) requestBody.get("sequence");
			WorkSpace workSpace = (WorkSpace) workSpaceRepository.findOne(id);
			if(PropertyValidator.isValid(workSpace))
			{
				workSpace.setSequence(sequence);
				workSpaceRepository.save(workSpace);
				response.put("success", true);
			}
			return new ResponseEntity<Object>(response, HttpStatus.OK);
		}
		
		catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
		
	}
	
	@RequestMapping("/save/useradmin")
	public User saveAdmin(@RequestBody User user) 
	{
		User usr = null;
		List<String> emails = new ArrayList<String>();
		emails.add(user.getEmail());
		List<String> unames = new ArrayList<String>();
		unames.add(user.getUserName().toLowerCase());

        User duplicateUserByName = userRepository.findByUserNameIgnoreCase(user.getUserName());
        if(PropertyValidator.isValid(duplicateUserByName))
        {
        	user = duplicateUserByName;
        	user.setIsAdmin(true);
    		user.setIsSuperAdmin(true);
        	if(PropertyValidator.isValid(user.getUserCompanies()))
	    	{
	        	user.setUserCompanies(user.getUserCompanies());
	        	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
	        	
	    		if(PropertyValidator.isValid(user.getUserCompanies()))
	    		{
	    			for(int i = 0; i < user.getUserCompanies().size(); i++)
	    			{
	    				if(cid.equals(user.getUserCompanies().get(i).getCompany().getId()))
	    		    	{
				        	user.getUserCompanies().get(i).setIsAdmin(user.getIsSuperAdmin());
				        	break;
				        }
	    			}
	    		}
			}
        	else
        	{
        		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        		UserCompany userCompany = new UserCompany();
	        	userCompany.setCompany(new Company(cid));
	        	userCompany.setIsActive(true);
	        	userCompany.setIsAdmin(true);
	        	user.setUserCompanies(new ArrayList<UserCompany>());
	        	user.getUserCompanies().add(userCompany);
        	}
        	usr = userRepository.save(user);
        }
        else
        {
        	
        	String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
        	UserCompany userCompany = new UserCompany();
        	userCompany.setCompany(new Company(cid));
        	userCompany.setIsActive(true);
        	userCompany.setIsAdmin(true);
        	user.setUserCompanies(new ArrayList<UserCompany>());
        	user.getUserCompanies().add(userCompany);
        	usr = userRepository.save(user);
		}
        return usr;
	}
	
	@RequestMapping("/workspace/{id}")
	public WorkSpace getWorkSpace(@PathVariable("id") String id) {
		WorkSpace workSpace = (WorkSpace) workSpaceRepository.findOne(id);
		List<WorkSpaceAccessRole> accessRoles = new ArrayList<WorkSpaceAccessRole>();

		accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		for(WorkSpaceAccessRole accessRole : accessRoles)
		{
			User user = accessRole.getUser();
			if(PropertyValidator.isValid(user))
			{
				if(PropertyValidator.isValid(user.getUserCompanies()))
				{
					for(int j = 0; j < user.getUserCompanies().size(); j++)
					{
						if(user.getUserCompanies().get(j).getCompany().getId().equals(cid))
			        	{
			        		user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
			        		user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
			        		user.setIsActive(user.getUserCompanies().get(j).getIsActive());
			        		user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
			        	}
					}
				}
            }

		}
		
		workSpace.setAccessRoles(accessRoles);
		return workSpace;
	}
	
	@RequestMapping("/remove/workspace")
	public void removeWorkSpace(@RequestBody WorkSpace workspace) {
		workSpaceRepository.delete(workspace);
	}
	
	@RequestMapping("/roles")
	public List<Role> getRoles() {
		return roleRepository.findAll();
	}
	
	@RequestMapping("/rnp")
	public Object[] getRolesAndPermissions() {
		Object[] objects = new Object[2];

		objects[0] = roleRepository.findAll();
		objects[1] = EnumPermission.getAllValuesList();

		return objects;
	}
	
	@RequestMapping("/save/role")
	public Role saveRole(@RequestBody Role role) {
		return (Role) roleRepository.save(role);
	}
	
	@RequestMapping("/role/{id}")
	public Role getRole(@PathVariable("id") String id) {
		Role role = (Role) roleRepository.findOne(id);

		return role;
	}
	
	@RequestMapping("/remove/role")
	public void removeRole(@RequestBody Role role) {
		roleRepository.delete(role);
	}
	
	@RequestMapping("/almaccounts")
	public List<AlmAccount> getAlmAccounts() {
		return almAccountRepository.findAll();
	}
	
	@RequestMapping("/connect/accounts")
	public List<JiraConnectVO> getConnectAccounts() {
		return aLMSyncService.getConnectAccounts();
	}
	
	@RequestMapping("/connect/accounts/{accountId}")
	public JiraConnectVO getConnectAccountUser(@PathVariable("accountId") String accountId) {
		return aLMSyncService.getConnectAccountUser(accountId);
	}
	
	@RequestMapping(value = "/connect/useforuser", method = RequestMethod.POST)
	public ResponseEntity<Object> getCanUseConnectForUser(@RequestBody HashMap<String, String> requestPayload) {
		String domainId = requestPayload.get("domainId");
		String userId = requestPayload.get("userId");
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		Query query = new Query();
		query.addCriteria(Criteria.where("kendisUserId").is(userId));
        query.addCriteria(Criteria.where("atlassianHostDomain.$id").is(new ObjectId(domainId) ));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("atlassianHostDomainUser").find(query.getQueryObject());
		List<DBObject> objects = dbCursorPrefix.toArray();
		if(PropertyValidator.isValid(objects)) {
			responseJson.put("success", true);
		} else {
			responseJson.put("success", false);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping("/connect/use")
	public ResponseEntity<Object> getCanUseConnect() {
		String urlPrefix = UserContextUtil.getUserContext().getCurrentCompanyPrefix();
		
		Query query = new Query();
        query.addCriteria(Criteria.where("urlPrefix").is(urlPrefix));
		DBCursor dbCursorPrefix = mongoTemplate.getCollection("atlassianHostDomain").find(query.getQueryObject());
		List<DBObject> objects = dbCursorPrefix.toArray();
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> hostDomains = new ArrayList<HashMap<String, Object>>();
		
		if(PropertyValidator.isValid(objects)) 
		{
			for(int i = 0; i < objects.size(); i++)
			{
				HashMap<String, Object> obj = new HashMap<String, Object>();
				
				DBObject vo = objects.get(i);
				DBRef hostRef = (DBRef) vo.get("host");
				
				obj.put("id", String.valueOf(vo.get("_id")));
				obj.put("urlPrefix", (String)vo.get("urlPrefix"));
				obj.put("jiraUserId", (String)vo.get("jiraUserId"));
				obj.put("defaultGroupId", String.valueOf(vo.get("defaultGroupId")));
				HashMap<String, Object> host = new HashMap<String, Object>();				
				host.put("id", String.valueOf(hostRef.getId()));
				// resolve the referenced host document
				Query _query = new Query();
		        _query.addCriteria(Criteria.where("_id").is(hostRef.getId()));
				DBCursor _dbCursorPrefix = mongoTemplate.getCollection("atlassianHost").find(_query.getQueryObject());
				if(_dbCursorPrefix.hasNext()) {
					DBObject hostObj = _dbCursorPrefix.next();
					host.put("publicKey", (String)hostObj.get("publicKey"));
					host.put("oauthClientId", (String)hostObj.get("oauthClientId"));
					host.put("sharedSecret", (String)hostObj.get("sharedSecret"));
					host.put("baseUrl", (String)hostObj.get("baseUrl"));
					host.put("productType", (String)hostObj.get("productType"));
					host.put("description", (String)hostObj.get("description"));
					host.put("addonInstalled", (Boolean)hostObj.get("addonInstalled"));
				}
				obj.put("host", host);
				hostDomains.add(obj);				
			}
		}
		
		responseJson.put("hostDomains", hostDomains);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/account/status")
    @ResponseBody
    public ResponseEntity<Object> updateAlmAccountStatus(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr,T.getType());
		String almAccountId = (String) reqbody.get("id");
		Boolean isActive = (Boolean) reqbody.get("active");
		AlmAccount almAccount = almAccountRepository.findById(almAccountId);
		almAccount.setIsActive(isActive);
		almAccountRepository.save(almAccount);
		
		responseJson.put("id", almAccountId);
		responseJson.put("active", isActive);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
