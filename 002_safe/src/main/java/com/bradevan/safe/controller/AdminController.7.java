package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlow.WorkFlowType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SeverityRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.AITokensService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/admin")
@org.springframework.web.bind.annotation.RestController
public class AdminController {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);
	@Autowired
	private UserRepository userRepository;	
	@Autowired
	private GroupRepository groupRepository;	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	@Autowired
	private RoleRepository roleRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private WorkFlowRepository workFlowRepository;
	
	
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private SeverityRepository severityRepository;
	
	@Autowired
	private CustomRepository customRepository;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
	
	@Autowired
	private RiskRegisterRepository riskRegisterRepository;
	
	@Autowired
	private ScrumOfScrumsRepository scrumOfScrumsRepository;
	
	@Autowired
	private Environment env;
	
	@Autowired
	private AITokensService aiTokensService;
	
	
	
	

	@RequestMapping(value = "/workflow/{id}")
	public WorkFlow getWorkFlow(@PathVariable("id") String wid) {
		WorkFlow workFlow = workFlowRepository.findOne(wid);
		if (WorkFlowType.Severity.name().equals(workFlow.getWorkflowType())) {
			workFlow.setSeverities(severityRepository.findByWorkFlow(workFlow));
		} else {
			workFlow.setStatuses(statusRepository.findByWorkFlow(workFlow));
		}
		isWorkFlowLinked(workFlow);
		return workFlow;
	}

	private String isWorkFlowLinked(WorkFlow wf) {
		String error = null;
		Long riskCount = null;
		List<Session> itemSessions = null;
		List<Session> subItemSessions = null;
		List<Session> dependencySessions = null;
		ScrumOfScrums sos = null;
		String type = wf.getWorkflowType().toLowerCase();
		if (WorkFlowType.Dependency.name().toLowerCase().equals(type)) {
			dependencySessions = sessionRepository.findByDependencyWorkFlow(wf);
		} else if (WorkFlowType.Risk.name().toLowerCase().equals(type)) {
			riskCount = riskRegisterRepository.countByWorkflowId(wf.getId());
		} else if (WorkFlowType.Impediment.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneByImpedimentWorkFlowId(wf.getId());
		} else if (WorkFlowType.ActionPoint.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneByActionPointWorkFlowId(wf.getId());
		} else if (WorkFlowType.Severity.name().toLowerCase().equals(type)) {
			sos = scrumOfScrumsRepository.findOneBySeverityWorkFlowId(wf.getId());
		} else if(WorkFlowType.Objective.name().toLowerCase().equals(type) || 
				  WorkFlowType.KR.name().toLowerCase().equals(type) ||
		          WorkFlowType.Milestone.name().toLowerCase().equals(type)  ||
		          WorkFlowType.Phases.name().toLowerCase().equals(type)  || 
		          WorkFlowType.StrategicThemes.name().toLowerCase().equals(type)) {
			error = "This workflow cannot be archived";
		}else {
			itemSessions = sessionRepository.findByItemWorkFlow(wf);
			subItemSessions = sessionRepository.findBySubItemWorkFlow(wf);
		}
		if (!PropertyValidator.isValid(itemSessions) && !PropertyValidator.isValid(subItemSessions)) {
			if (PropertyValidator.isValid(dependencySessions)) {
				error = "This dependency workflow is linked with one or more program board(s)";
			} else if (PropertyValidator.isValid(riskCount) && riskCount > 0) {
				error = "This risk workflow is linked with one or more risk register(s)";
			} else if (PropertyValidator.isValid(sos)) {
				error = "This workflow is linked with one or more sos";
			}
		} else {
			error = "This general workflow is linked with one or more program boards. In order to delete this workflow you must delete those program boards, this workflow is associated with";
		}

		if (PropertyValidator.isValid(error)) {
			wf.setLinked(true);
		}
		if (PropertyValidator.isValid(wf.getStatusSequence())) {
			wf.setStatuses(KendisUtils.sortStatuses(wf.getStatuses(), wf.getStatusSequence()));
		}
		if (PropertyValidator.isValid(wf.getSeveritySequence())) {
			wf.setSeverities(KendisUtils.sortSeverities(wf.getSeverities(), wf.getSeveritySequence()));
		}
		return error;
	}
	
	@RequestMapping(value = "/user/{id}")
	public User getUser(@PathVariable("id") String uid) {
		User user = userRepository.findOne(uid);
		user.setPassword(null);
		String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
		int activeCompanyCount=0;
		if(PropertyValidator.isValid(user.getUserCompanies())) {
			for(int j=0;j<user.getUserCompanies().size();j++) {
				if(user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
					user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
					user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());		
				}
				if(!Boolean.TRUE.equals(user.getUserCompanies().get(j).getIsArchive())) {
					activeCompanyCount++;
				}
			}
		}
		user.setIsMultiCompanyUser(activeCompanyCount>1);
		List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByUser(user);
		user.setAccessRoles(accessRoles);
		return user;
	}
	
	
	@RequestMapping(value = "/delete/{type}/{id}")
	public ResponseEntity<Object> delete(@PathVariable("type")String type,@PathVariable("id")String id) {
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
			if (type.equals("user") || type.equals("guest")) {
				if(customRepository.findUnarchviedUsersByCompany(cid).size() > 1) {
					User delUser = userRepository.findById(id);
					aiTokensService.deAllocateTokens(id);
					List<UserCompany> userCompanies=delUser.getUserCompanies();
					if(PropertyValidator.isValid(userCompanies)) {
						for(int i=0;i<userCompanies.size();i++) {
							if(userCompanies.get(i).getCompany().getId().equals(cid)) {
								userCompanies.remove(i);
								break;
							}
						}
						delUser.setUserCompanies(userCompanies);
						if(userCompanies.size()==0 || env.getProperty("isLocalDeployment").equals("true")) {
							delUser.setEmail(delUser.getEmail()+"-"+delUser.getId());
							delUser.setUserCompanies(null);
							delUser.setUserName(delUser.getUserName()+"-"+delUser.getId());
							delUser.setArchive(true);
						}
					}
					userRepository.save(delUser);					
					workSpaceAccessRoleRepository.deleteByUser(delUser);
					customRepository.removeUserFromGroups(id);
					data.put("isDeleted", true);
					data.put("message", "User deleted");
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one user.");
				}
			}else if(type.equals("userActivate") || type.equals("userDeactivate")){
				if(type.equals("userDeactivate")) {
					if(customRepository.findActiveUsersByCompany(cid).size() > 1) {
						aiTokensService.deAllocateTokens(id);
						User user = userRepository.findById(id);
						if(PropertyValidator.isValid(user.getUserCompanies())) {
							for(int i=0;i<user.getUserCompanies().size();i++) {
								if(cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
									user.getUserCompanies().get(i).setIsActive(false);
									break;
								}	
							}
						}
						userRepository.save(user);
						data.put("message", "User Deactivated");
						data.put("isDeleted", true);
					}else {
						data.put("message", "There should be atleast one active user.");
						data.put("isDeleted", false);
					}
				}else {
					User user = userRepository.findById(id);
					if(PropertyValidator.isValid(user.getUserCompanies())) {
						for(int i=0;i<user.getUserCompanies().size();i++) {
							if(cid.equals(user.getUserCompanies().get(i).getCompany().getId())) {
								user.getUserCompanies().get(i).setIsActive(true);
								break;
							}	
						}
					}
					userRepository.save(user);
					data.put("message", "User Activated");
					data.put("isDeleted", true);
				}
			}else if (type.equals("userUnlock")) {
				User user = userRepository.findById(id);
				user.setLocked(false);
				userRepository.save(user);
				data.put("message", "User has been unlocked");
				data.put("isDeleted", true);
			} else if (type.equals("status")) {
				boolean exists = itemRepository.existsByStatus(new Status(id));
				if (exists) {
					data.put("isDeleted", false);
					data.put("message",
							"This status is linked with items. In order to delete this status, you must deassociate it from items.");
				} else {
					data.put("isDeleted", true);
					data.put("message", "Status deleted");
				}
				
			}else if(type.equals("severity")){
				boolean exists = isAnySeverityLinked(id);
				if (exists) {
					data.put("isDeleted", false);
					data.put("message",
							"This status is linked with items. In order to delete this status, you must deassociate it from items.");
				} else {
					data.put("isDeleted", true);
					data.put("message", "Severity deleted");
				}
			} else if (type.equals("group")) {
				if(groupRepository.countByTenantAndArchiveFalse(tenant)>1) {
					List<WorkSpaceAccessRole> accessRoles =  workSpaceAccessRoleRepository.findByGroup(new Group(id));
					if(PropertyValidator.isValid(accessRoles)) {
						data.put("isDeleted", false);
						data.put("message", "This group is linked with workspaces. In order to delete this group, you must deassociate it from workspaces.");
					}else {
						customRepository.setArchive(id, true, Group.class);
						data.put("isDeleted", true);
						data.put("message", "Group deleted");
					}
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one group.");
				}	
			}else if (type.equals("role")) {
				if(roleRepository.countByTenantAndArchiveFalse(tenant)>1) {
					List<Role> roles = new ArrayList<Role>();
					roles.add(new Role(id));
					List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByRolesIn(roles);
					if(PropertyValidator.isValid(accessRoles)) {
						data.put("isDeleted", false);
						data.put("message", "This Role is linked with workspaces. In order to delete this role, you must deassociate it from workspaces.");
					}else {				
						customRepository.setArchive(id, true, Role.class);
						data.put("isDeleted", true);
						data.put("message", "Role deleted");
					}
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one role.");
				}
			}else if (type.equals("team")) {
				customRepository.setArchive(id, true, Team.class);
				data.put("isDeleted", true);
				data.put("message", "Team deleted");
			}else if (type.equals("issuetype")) {
				customRepository.setArchive(id, true, IssueType.class);
				data.put("isDeleted", true);
				data.put("message", "Issue Type deleted");
			}else if (type.equals("bucket")){
				customRepository.setArchive(id, true, IssueType.class);
				data.put("isDeleted", true);
				data.put("message", "Bucket deleted");			
			} else if (type.equals("workflow") || type.startsWith("workflow")) {
				if (workFlowRepository.countByTenantAndArchiveFalse(tenant) > 1) {
					// type has the form "workflow-<workflowType>"
					String[] wfAndTpe = type.split("-");
					WorkFlow wf = new WorkFlow(id, null, wfAndTpe.length > 1 ? wfAndTpe[1] : null);
					String error = isWorkFlowLinked(wf);
					if (PropertyValidator.isValid(error)) {
						data.put("isDeleted", false);
						data.put("message", error);
					} else {
						customRepository.setArchive(id, true, WorkFlow.class);
						data.put("isDeleted", true);
						data.put("message", "Workflow archived");
					}
				} else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one workflow.");
				}
			}else if (type.equals("workspace")) {
				if(workSpaceRepository.countByTenantAndArchiveFalse(tenant)>1) {
					customRepository.setArchive(id, true, WorkSpace.class);
					List<WorkSpaceAccessRole> accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(new WorkSpace(id));
					workSpaceAccessRoleRepository.delete(accessRoles);
					data.put("isDeleted", true);
					data.put("message", "Collection Deleted");
				}else {
					data.put("isDeleted", false);
					data.put("message", "There should be atleast one workspace.");
				}
			}
			
			else if (type.equals("almaccount")) {
				AlmAccount almaccount = almAccountRepository.findOne(id);

				List<AlmConfigurations> almConfigs = null;
				List<TFSAlmConfigurations> tfsAlmConfigs = null;
				List<WorkSpace> artWorkSpaces = null;
				Boolean remove = true;
				if(PropertyValidator.isValid(almaccount)){
					AlmAccount _alm = new AlmAccount();
					_alm.setId(id);
					almConfigs = almConfigurationsRepository.findByAlmAccount(_alm);
					tfsAlmConfigs = tfsAlmConfigurationsRepository.findByAlmAccount(_alm);
					artWorkSpaces = workSpaceRepository.findByLinkedAlmAccounts(almaccount.getId());
				}else {
					data.put("isDeleted", false);
					data.put("message", "Account not deleted.");
					remove = false;
				}
				if(PropertyValidator.isValid(artWorkSpaces)) {
					data.put("isDeleted", false);
					data.put("message", "Account not deleted. Its asscoiated with ART's");
					remove = false;
				}
				if(PropertyValidator.isValid(almConfigs) && remove){
					List<Session> sessions = sessionRepository.findByAlmConfigurationsIn(almConfigs);
					if (PropertyValidator.isValid(sessions)) {
					   data.put("isDeleted", false);
					   data.put("message", "Account not deleted. Its asscoiated with sessions");
					   remove = false;
					} 
				}else if(PropertyValidator.isValid(tfsAlmConfigs) && remove){
					List<Session> sessions = sessionRepository.findByTfsAlmConfigurationsIn(tfsAlmConfigs);
					if (PropertyValidator.isValid(sessions)) {
						data.put("isDeleted", false);
						data.put("message", "Account not deleted. Its asscoiated with sessions");
						remove = false;
					}
				}
				if(remove) {
					almAccountRepository.delete(almaccount);
					data.put("isDeleted", true);
					data.put("message", "ALM Account deleted");
				}
			}
			
			data.put("id", id);
			data.put("type", type);

			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	
	@RequestMapping(value = "/remove/user")
	public void removeUser(@RequestBody User user) {
		userRepository.delete(user);
	}
	
	@RequestMapping(value = "/remove/workflow")
	public void removeWorkFlow(@RequestBody WorkFlow workFlow) {
		workFlowRepository.delete(workFlow);
	}
	

	@RequestMapping(value = "/recover/workflow/{workflowId}")
	public WorkFlow recoverWorkFlow(@PathVariable("workflowId") String workflowId) {
		WorkFlow workFlow = null;
		workFlow = workFlowRepository.findOneByIdAndArchiveTrue(workflowId);
		workFlow.setArchive(false);
		workFlow = workFlowRepository.save(workFlow);
		return workFlow;
	}

	@RequestMapping(value = "/remove/status")
	public void removeStatus(@RequestBody Status status) {
		statusRepository.delete(status);
	}
	
	@RequestMapping(value="/save/status")
	public Status saveStatus(@RequestBody Status status) {
		return statusRepository.save(status);
	}
}
