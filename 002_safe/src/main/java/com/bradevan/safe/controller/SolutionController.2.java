package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ALMFilterRepository;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/solution")
@RestController
public class SolutionController
{

	private static final Logger LOGGER = LoggerFactory.getLogger(SolutionController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private SolutionService solutionService;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private ALMFilterRepository almFilterRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private CustomRepository customRepository;

	@SuppressWarnings({ "unchecked" })
	@RequestMapping(value ="/fetchTFSFilterItems", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String,Object> reqbody ) {
	  
	  HashMap<String,Object> responseJson = new HashMap<String, Object>();
	  String almAccountId = null; 
	  String filterStr = (String)reqbody.get("filter");
	  String sessionBoardId = (String)reqbody.get("sessionBoardId");
	  String shouldSave = (String)reqbody.get("shouldSave");
	  List<String> loadedProjects =  ( List<String>)reqbody.get("loadProjects");
	  String metaMap = (String)reqbody.get("metaMap");
	  ObjectMapper mapper = new ObjectMapper();
	  TFSFilter filter = null;
	  try {
		filter = mapper.readValue(filterStr, TFSFilter.class);
	  } catch (JsonParseException e) {
	  } catch (JsonMappingException e) {
	  } catch (IOException e) {
		
	  }
	  
	  List<String> tfsIds = new ArrayList<String>();
	  almAccountId = (String)reqbody.get("almAccountId");
	   AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
	   if(PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)){
	    	filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));	    	
	    	ALMFilter almFilter = new ALMFilter();
	    	almFilter.setTfsFilter(filter);
	    	almFilter.setAlmAccount(new AlmAccount(almAccountId));	    	
	    	almFilter = almFilterRepository.save(almFilter);
	    }
	   	    
	    if (filter != null && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
	        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
	        if (PropertyValidator.isValid(taggedAlmAccount)) {
	            almAccount = taggedAlmAccount;
	        }
	    } else {
	        almAccount.setIsTaggedUser(true);
	    }
	   
	   Boolean success = false;
	  try{ 
		  if(filter != null){
			  
			 	String tfsItemIdsStr = null; 
			    if(PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE){
				  String queryStr = "{query:\"" + filter.getQueryJSON() + "\"}";
			      TFSResponse tfsResponse;
				  tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr,almAccount,false);
			      tfsItemIdsStr = tfsResponse.getContent();
			    }else{
			       tfsItemIdsStr  = tfsUtils
			      .getWorkItemsByTFSQueryId(
			    		  filter.getTfsProjectId(), filter.getTfsId(),
		    		  almAccount);
			    }
				try {
					JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
					String queryType = jsonObject.getString("queryType");
					
					List<String> relations = new ArrayList<>();
					if(queryType.equals("flat")) {
						JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						for(int i=0;i<workItemsArray.length();i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");	
							tfsIds.add(itemId);
						}
					}else {
						
						JSONArray workItemsArray= new JSONArray();
						
						JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<String>();
						
						for(int i=0;i<workItemsRelationsArray.length();i++) {
							
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject sourceObject = null;
							JSONObject targetObject = null;
							String relation= null;
							
							if(wirObject.isNull("source") && !wirObject.isNull("target")){
								targetObject = wirObject.getJSONObject("target");
							}
							
							if (!wirObject.isNull("rel")) {
								relation = wirObject.getString("rel");
							}
							
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");
								tfsIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);	
								workItemsArray.put(workItemObject);
							}
							if(PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.getString("id");
								subItemIds.add(itemId);
							}
							if(PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}
						}
					}
					
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<String,String>();
							
					
					if(PropertyValidator.isValid(tfsProjectStr)){
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0;i<projectsArray.length();i++){
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.getString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName, projectId);
						}
					}
					
					List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(tfsIds), 100); 
					Map<String,String> projectsMapResponse = new HashMap<String,String>();
					for(List<String> subItemIds : subSetIds){
						String idsItemStr = String.join(",",subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for(int i=0;i<itemsArray.length();i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);				
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
							}
						}catch(JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					ArrayList<HashMap<String,String>> projectsNeedToBeLoaded = new ArrayList<HashMap<String,String>>();
					for(String projectName : projectsMapResponse.keySet()){
						HashMap<String,String> project = new HashMap<String,String>();
						String pid = projectsMapResponse.get(projectName);
						if(!loadedProjects.contains(pid)){
							project.put("id", pid);
							project.put("name", projectName);
							projectsNeedToBeLoaded.add(project);
						}
					}
					
					
					
					if(projectsNeedToBeLoaded.size()>0){
						responseJson.put("reason", "projectsNotLoaded");
						responseJson.put("projects", projectsNeedToBeLoaded);
					}else{
						success =true;
						responseJson.put("success", true);
				
					}
				
				} catch (JSONException e) {
					String message = StringUtils.getTraceString(e); 
			    	LOGGER.error(message);
				}			    
			    
		  }
		  
		  
		  
		  if (success){
			    JSONObject pushJson = new JSONObject();
			    pushJson.put("isTFS", true);
			    pushJson.put("metaMap", metaMap);
			    PushSender.sendMsg(pushJson.toString());	   
			 }
		  
		  
		  responseJson.put("success", success);
		  return new ResponseEntity<Object>( responseJson, HttpStatus.OK );
	  } catch (BradevanJiraException vJe) {
		  responseJson.put("success", false);
		  responseJson.put("error", vJe.getAlmError());
	  } catch (JSONException e) {
		  responseJson.put("success", false);
	}
	  return new ResponseEntity<Object>( responseJson, HttpStatus.BAD_REQUEST );
  }  
    
    @RequestMapping("/filter/{filterId}")
    @ResponseBody
    public ResponseEntity<Object> getFilterData(@PathVariable("filterId") String almAccId, HttpServletRequest request){
    	try{
           HashMap<String, Object> responseJson = new HashMap<String, Object>();                
    	   return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }        
    }
	
	
	/**API: /getAllAccessibleBoards
     * */
    @RequestMapping("/getAllAccessibleBoards")
    @ResponseBody
    public ResponseEntity<Object> getAllAccessibleBoards(){
        try{        	  
            HashMap<String, Object> responseJson = new HashMap<String, Object>();        	
            responseJson = solutionService.getAllAccessibleBoards(null);
            return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
        }        
    }
	 
	@RequestMapping("/boards")
	@ResponseBody @SuppressWarnings("unchecked")
	public ResponseEntity<Object> getBoards(@RequestBody Map<String, Object> requestBody) {
		String requestId = (String) requestBody.get("requestId");		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		HashMap<String, Object> responseJson = new HashMap<>();	
		try {
			List<SolutionBoard> solutionBoards = new ArrayList<>(); 
			List<Session> piBoards = null;
			ArrayList<Session> activePiBoards = new ArrayList<>();
			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			if(PropertyValidator.isValid(currentUser) && (currentUser.getIsAdmin() || currentUser.getIsSuperAdmin())){
				// get all workSpaces
				workSpaces = Sets.newHashSet(workSpaceRepository.findAll());
				for(WorkSpace workSpace : workSpaces) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(currentUser);
					workSpaceAccessRoles.add(accessRole);
				}
			} else { // non-admin users: workspaces reachable through the user or their groups
				Query query = new Query();
			    List<ObjectId> groupObjectIds = new ArrayList<>();
			    List<String> groupStringIds = new ArrayList<>();
			    for (String groupId : currentUser.getGroups()) {
			      try {
			        groupObjectIds.add(new ObjectId(groupId));
			      } catch (Exception e) {
			    	  LOGGER.error(StringUtils.getTraceString(e));
			        groupStringIds.add(groupId);
			      }
			    }
			    
				Criteria criteria = new Criteria();
				if (PropertyValidator.isValid(groupStringIds)) {
					criteria.orOperator(new Criteria("user.$id").is(new ObjectId(currentUser.getId())),
							new Criteria("group.$id").in(groupObjectIds),
							new Criteria("group.$id").in(groupStringIds));
				} else {
					criteria.orOperator(new Criteria("user.$id").is(new ObjectId(currentUser.getId())),
							new Criteria("group.$id").in(groupObjectIds));
				}
				
				query.addCriteria(criteria);
				DBCursor dbCursorPrefix = customRepository.getMongoTemplate().getCollection("workSpaceAccessRole").find(query.getQueryObject());
				List<DBObject> accessRoles = dbCursorPrefix.toArray();
				if(PropertyValidator.isValid(accessRoles)) {
					List<String> workSpaceIds = new ArrayList<>();
					for (DBObject workSpaceAccessRole : accessRoles) {
						DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
				        if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid((Object) workSpaceRef.getId())) {
				        	workSpaceIds.add(String.valueOf((Object) workSpaceRef.getId()));
				        }
						
					}
					if(!workSpaceIds.isEmpty()) {
						String tenant = null;
					      if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null){
					        tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
					      }
						  if (PropertyValidator.isValid(tenant)){
							  workSpaces = Sets.newHashSet(workSpaceRepository.findByIdInAndTenant(workSpaceIds, tenant));
					      }
					}
				}
				
			}
			
			if(PropertyValidator.isValid(workSpaces)) {
				piBoards = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<WorkSpace>(workSpaces));
				if(PropertyValidator.isValid(piBoards)) {
					for (Session piBoard : piBoards) {
						if(piBoard.getRowStatus() == 0) {
							activePiBoards.add(piBoard);
							WorkSpace tempWorkspace = new WorkSpace();
							tempWorkspace.setId(piBoard.getWorkSpace().getId());
							piBoard.setWorkSpace(tempWorkspace);
						}
					}
				}
				solutionBoards = solutionBoardRepository.findAll();
			}
			List<AlmAccount> almAccount = almSyncService.fetchJiraAccount(true);
			List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(UserContextUtil.getUserContext().getCurrentCompany().getId(), false);
			responseJson.put("solutionBoards", solutionBoards);
			responseJson.put("piBoards", activePiBoards);
			responseJson.put("almAccounts", almAccount);
			responseJson.put("users", usersAll);
			responseJson.put("success", true);

			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping("/starredBoards")
    @ResponseBody
    public ResponseEntity<Object> getStarredBoards(){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try{
            responseJson = solutionService.getStarredBoards();                
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
        }        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping("/starABoard")
    @ResponseBody
    public ResponseEntity<Object> starABoard(@RequestBody Map<String, Object> requestBody){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();
        try{
            responseJson = solutionService.starABoard(requestBody);                
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
        }        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping("/tfsAlmMeta1/{solutionId}")
    @ResponseBody
    public ResponseEntity<Object> getAlmMeta1(@PathVariable String solutionId){
     HashMap<String, Object> responseJson = new HashMap<String, Object>();
     SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
     List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
     AlmAccount almAccount;
     ArrayList<HashMap> linkTypesArray = new ArrayList<HashMap>();
     if(PropertyValidator.isValid(sessions)){
    	 for(Session session: sessions){
    	    if(PropertyValidator.isValid(session.getAlmConfigurations())) {
    	      almAccount = ((AlmConfigurations) session.getAlmConfigurations().get(0)).getAlmAccount();
    	    }else if(PropertyValidator.isValid(session.getTfsAlmConfigurations())){
    	      almAccount = session.getTfsAlmConfigurations().getAlmAccount();
    	      HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,false);
    	      String linkTypes = (String) linkTypesResult.get("linkTypes");
    	      HashMap<String,Object> linkType = new HashMap<>();
    	      linkType.put("alm",almAccount);
    	      linkType.put("linkTypes", linkTypes);
    	      linkType.put("session",session);
    	      linkTypesArray.add(linkType);
    	    }    	    
    	 }
     }       
     responseJson.put("linkTypes", linkTypesArray);
     return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    
    @RequestMapping(value="/saveSprintSequence",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveSprintSequence(@RequestBody Container sprint){

        HashMap<String, Object> responseJson = new HashMap<String, Object>();        


        try{
        	responseJson = solutionService.saveSprintSequence(sprint);
            
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping(value="/saveSprint/{solutionId}",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveSprint(@RequestBody Container sprint,@PathVariable String solutionId){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	HashMap<String,Object> params = new HashMap<>();
            params.put("solutionBoardId", solutionId);
            responseJson = solutionService.saveSprint(sprint, params);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping(value="/deleteSprint",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteSprint(@RequestBody HashMap<String,Object> params){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	responseJson = solutionService.deleteSprint(params);
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    /**API: updateSolutionBoardDate
     * @method: POST
     * */
    @RequestMapping(value="/updateSolutionBoardDate",method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateSolutionBoardDate(@RequestBody HashMap<String,Object> params){
        HashMap<String, Object> responseJson = new HashMap<String, Object>();        

        try{
        	responseJson = solutionService.updateSolutionBoardDate(params);
            
        }catch(Exception e){
        	LOGGER.error(StringUtils.getTraceString(e));
            return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
	

}
