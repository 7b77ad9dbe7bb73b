/*
 * Keeps the link between the TFS projects of an ALM account and workspace (release train) keys,
 * storing each project in MongoDB with its list of linked keys and its workflow. Linking adds a
 * key to a project already stored, or fetches a new project through the TFS service, creates its
 * workflow and saves it. Resync fetches a stored project again and updates its workflow. Unlinking
 * removes one key and, once no key is left, deletes the project with its statuses, workflows and
 * work item types, but only while no backlog item refers to the project. The other methods read
 * process, field and work item type data through TFSUtils or return linked projects with workflow
 * and statuses attached.
 */
package com.bradevan.safe.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Spring bean named "RTTfsMetaService". Outcomes come back in a map under "success". On a
 * BradevanJiraException the map also holds "bradevan" set to true and the exception under "error".
 */
@Component("RTTfsMetaService")
public class RTTfsMetaServiceImpl implements RTTfsMetaService  {

	  private static final Logger LOGGER = LoggerFactory.getLogger(RTTfsMetaServiceImpl.class);
	  
	  @Autowired
	  private StatusRepository statusRepository;
	  @Autowired
	  private AlmAccountRepository almAccountRepository;
	  @Autowired
	  private TFSservice tfSservice;
	  @Autowired
	  private TFSProjectRepository tfsProjectRepository;
	  @Autowired
	  private WorkFlowRepository workFlowRepository;

	  @Autowired
	  private WorkFlowItemTypeRepository workFlowItemTypeRepository;
	  
	  @Autowired
	  private TFSUtils tfsUtils;
	   
	  @Autowired
	  private FilterCriteriaRepository filterCriteriaRepository;
	  @Autowired
	  private SolutionBoardRepository solutionBoardRepository;
	  @Autowired
	  private MongoTemplate mongoTemplate;
	  
	  @Autowired
	  private TfsProjectWorkflowService tfsProjectWorkflowService;
	  @Autowired
	    private TFSPreferencesRepository tfsPreferencesRepository;
	 	  
	  @Override
	  public String loadTfsProjects(String almId) {
	   // The account is looked up by almId and passed as is to the TFS service, whose string
	   // result is returned.
	   AlmAccount almAccount =  almAccountRepository.findOne(almId);
	   // A BradevanJiraException from the fetch is rethrown unchanged rather than wrapped in a
	   // result map.
	   try {
	   return tfSservice.fetchTFSProjects(almAccount);
	   }catch (BradevanJiraException e) {
		throw e;
	}
	  }
	  
	@Override
	public Map<String, Object> linkTfsProject(String projectId, String almId, String metaMap, String syncId,String releaseTrainKey) {
		
	  Map<String,Object> result = new HashMap<String, Object>();
	  // This lookup picks the branch: a stored project only gains the key, while an unknown
	  // project is fetched from TFS and created.
	  TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almId,projectId); 
	
	  if(PropertyValidator.isValid(tfsProject)) {
		
		  // A key that is already linked writes nothing. With keys ["RT1"], key "RT1" gives
		  // "AlreadyExist", while "RT2" leads to ["RT1","RT2"].
		  if(PropertyValidator.isValid(tfsProject.getLinkedWorkspaceKeys())
				  && tfsProject.getLinkedWorkspaceKeys().contains(releaseTrainKey)) {
				result.put("success", false);
				result.put("reason", "AlreadyExist");
		  }
	  else {
			  
			  tfsProject = tfsProjectRepository.findOne(tfsProject.getId());
			  
			  // A stored project may have no key list, so an empty one is created before the add.
			  if(tfsProject.getLinkedWorkspaceKeys() == null) {
				  tfsProject.setLinkedWorkspaceKeys(new ArrayList<String>());
			  }

			  tfsProject.getLinkedWorkspaceKeys().add(releaseTrainKey);

				// Only the linkedWorkspaceKeys field of the document matched by id is written, so
				// the other stored fields stay as they are.
				Query query = new Query();
				query.addCriteria(Criteria.where("id").is(tfsProject.getId()));
				Update update = new Update();
				update.set("linkedWorkspaceKeys", tfsProject.getLinkedWorkspaceKeys());
				mongoTemplate.updateMulti(query, update, TFSProject.class);
			  
			  // The workflow and statuses are set on the returned object only after the update, so
			  // this call does not persist them.
			  WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
			  List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
			  workFlow.setStatuses(statuses);
			  tfsProject.setWorkFlow(workFlow);
			  
			  result.put("project", tfsProject);
			  result.put("success", true);			  
				 
			  // The "action" entry appears only in this branch, which lets callers tell a key
			  // added to an existing project from a newly created one.
			  result.put("action", "projectLinked");
		  }
	  }else {
		  
		  try {
			  // Passing null means there is no stored copy, unlike resync, which passes the stored
			  // project.
			  TFSProject tfsProjectNew = tfSservice.linkTFSProjectsWithAlm(projectId, almId, null);
			
			  // The workflow and the one-key list are set before the single save, so the new
			  // document is stored with both.
			  WorkFlow worlflow = tfsProjectWorkflowService.createWorkflowForProject(tfsProjectNew, almId);
			  tfsProjectNew.setWorkFlow(worlflow);
			  List<String> key = new ArrayList<>();
			  key.add(releaseTrainKey);
			  tfsProjectNew.setLinkedWorkspaceKeys(key);
			  tfsProjectRepository.save(tfsProjectNew);
			 
			  result.put("success", true);			  
			  result.put("project", tfsProjectNew);
			 
		  }catch (Exception e) {
			  // Any exception in this branch, not only BradevanJiraException, is reported with
			  // "bradevan" set to true and stored under "error".
			  result.put("success", false);
				result.put("bradevan", true);
				result.put("error", e);
		  }
		  
	  }
	
	  return result;
	}
	
	
	@Override
	public Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception {
		
		  Map<String,Object> result = new HashMap<String, Object>();
		  String tfsProjectId = (String) params.get("tfsProjectId");
		  String metaMap = (String) params.get("metaMap");
		  String syncId = (String) params.get("syncId");
		  String almId = (String) params.get("almId");
		  
		  // This defaults to false when absent. A present value that is not a Boolean throws
		  // ClassCastException before the try, so it reaches the caller.
		  boolean resetStatusCategory =false;
		  
		  if(params.containsKey("resetStatusCategory")) {
			  resetStatusCategory =(Boolean)params.get("resetStatusCategory"); 
		  }
		  
		    try {
		    	
		    	  TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almId,tfsProjectId);
		    	  // The stored project, or null if none is found, is handed over as the existing
		    	  // copy to link again.
		    	  TFSProject tfsProjectNew = tfSservice.linkTFSProjectsWithAlm(tfsProjectId, almId, tfsProject);
		    	  // When requested, stored TFS preferences for this project and account are
		    	  // deleted before the workflow is updated.
		    	  if(resetStatusCategory) {
		    		  tfsPreferencesRepository.deleteByTfsProjectIdAndAlmId(tfsProjectId, almId);
		    	  }
		    	  WorkFlow workFlow = tfsProjectWorkflowService.updateWorkflowForProject(tfsProjectNew, almId);
		    	  tfsProjectNew.setWorkFlow(workFlow);
		    	  tfsProjectRepository.save(tfsProjectNew);
		    	  
			    	  result.put("success", true);			  
					  result.put("project", tfsProjectNew);
		    }catch (BradevanJiraException e) {
		    	result.put("success", false);
				result.put("bradevan", true);
				result.put("error", e);
				
			} catch (Exception e) {
				// Exceptions other than BradevanJiraException give only "success" false, with no
				// error entry.
				result.put("success", false);
			}
		  
		 
		return result;
	}

	@Override
	public Map<String, Object> deleteTfsProject(String projectId, String almId, String metaMap, String syncId, String workspaceKey) throws Exception {
		
		  Map<String,Object> result = new HashMap<String, Object>();
		  
		  
		  try {
			  
		  TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almId,projectId);
		  // If the project is not stored or the key is not linked, the returned map is empty and
		  // has no "success" entry.
		  if(PropertyValidator.isValid(tfsProject)) {
			  
			//check if items exist for the project
			  
			  if(tfsProject.getLinkedWorkspaceKeys().contains(workspaceKey)) {
				  
				  // This counts documents in the backlogItem collection whose fields.tfsProjectId
				  // equals the TFS project id. One such item blocks the unlink.
				  Query query = new Query();
						Criteria criteria = new Criteria();
						criteria.and("fields.tfsProjectId").is(projectId);
						query.addCriteria(criteria);
						int itemCount = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();
						if(itemCount > 0) {
							result.put("success", false);
							result.put("error", "item exist for the project");
						}else {
							
							  // Removing "RT1" from ["RT1","RT2"] leaves ["RT2"], which is written
							  // back by id. Removing the only key leaves an empty list, which
							  // triggers the full delete.
							  tfsProject.getLinkedWorkspaceKeys().remove(workspaceKey);
							  if(tfsProject.getLinkedWorkspaceKeys().size() == 0) {
								  statusRepository.deleteByTfsProjectIdAndAlmId(projectId,almId);
								  workFlowRepository.deleteByTfsProjectIdAndAlmId(projectId,almId);
								  workFlowItemTypeRepository.deleteByTfsProjectIdAndAlmId(projectId,almId);
								  
								  // The project document is deleted last, after the statuses,
								  // workflows and work item types for the same TFS id and account.
								  tfsProjectRepository.deleteByTfsIdAndAlmId(projectId,almId);
							  }else {
								  
									query = new Query();
									query.addCriteria(Criteria.where("id").is(tfsProject.getId()));
									Update update = new Update();
									update.set("linkedWorkspaceKeys", tfsProject.getLinkedWorkspaceKeys());
									mongoTemplate.updateMulti(query, update, TFSProject.class);
								  
							  }
							  // Both the partial unlink and the full delete report success with
							  // the TFS project id.
							  result.put("success", true);
							  result.put("projectId", projectId);
						}
				  
			  }
			
		  }
  
		  
		  }catch (BradevanJiraException e) {
			  result.put("success", false);
			    result.put("bradevan", true);
				result.put("error", e);
			}
		 
		 return result;
	}
	

	@Override
	public Map<String, Object> getTfsProcess(String almAccountId) {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			// If no account matches, the map is returned empty.
			if (PropertyValidator.isValid(almAccount)) {
				// The flag is set only on the loaded object before the TFS call and is not saved
				// here.
				almAccount.setIsTaggedUser(true);
				String tfsProcessStr = tfsUtils.getTFSProcess(almAccount);
				result.put("tfsProcessStr", tfsProcessStr);
				result.put("success", true);
			}
			
		}catch (BradevanJiraException e) {
			result.put("success", false);
			result.put("bradevan", true);
			result.put("error", e);
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}
	
	@Override
	public Map<String, Object> getAllTFSFields(String almAccountId) {

		Map<String, Object> result = new HashMap<String, Object>();
		// Every exception is swallowed and no "success" entry is ever set, so callers can only
		// check for "tfsFieldsStr".
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			if (PropertyValidator.isValid(almAccount)) {
				String fieldsStr = tfsUtils.getAllFields(almAccount);
				result.put("tfsFieldsStr", fieldsStr);
			}
			
		}catch (Exception e) {
			
		}

		return result;
	}

	@Override
	public Map<String, Object> getTfsProcessWorkItemType(String payload) {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				// The payload must be a JSON object whose processId and almAccountId are strings.
				// Gson reads JSON numbers as Double, so the cast throws, and as that is not a
				// BradevanJiraException it reaches the caller.
				HashMap<String, Object> requestBody = g.fromJson(payload, T.getType());
				String processId = (String) requestBody.get("processId");
				String almAccountId = (String) requestBody.get("almAccountId");
				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
				String tfsProcessWorkItemTypesStr = tfsUtils.getTFSProcessWorkItemTypes(almAccount, processId);
				result.put("tfsProcessWorkItemTypesStr", tfsProcessWorkItemTypesStr);
				result.put("success", true);
				
			}
			
		}catch (BradevanJiraException e) {
			result.put("success", false);
			result.put("bradevan", true);
			result.put("error", e);
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;		
	}
	
	@Override
	public List<TFSProject> fetchLinkedTfsProjects(String almId, String releaseTrainKey) {
	 List<TFSProject> projects = null; 
	 ArrayList<TFSProject> tfsProjects = new ArrayList<TFSProject>();
	 
	 // This returns the account's projects whose linkedWorkspaceKeys contain the given key.
	 projects =tfsProjectRepository.findByAlmIdAndLinkedWorkspaceKeysIn(almId, releaseTrainKey);
	  if(PropertyValidator.isValid(projects)) {
		  // Each project is given its workflow with statuses loaded by TFS id and account before
		  // it is added. The list is new and empty when nothing matches, never null.
		  for(TFSProject project : projects) {
			  WorkFlow worklflow = workFlowRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), almId);
			  List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), almId);
			  worklflow.setStatuses(statuses);
			  project.setWorkFlow(worklflow);
			  tfsProjects.add(project);
		  }
	  }
	
	  return tfsProjects;
	}

	
}
