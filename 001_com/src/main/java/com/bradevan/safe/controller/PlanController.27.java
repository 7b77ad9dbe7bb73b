package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/plan")
@org.springframework.web.bind.annotation.RestController
public class PlanController {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private AuditLogRepository auditLogRepository;
	
	@Autowired
	private  StatusRepository statusRepository;
	@Autowired
	private  SessionRepository sessionRepository;
	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	ALMSyncService aLMSyncService;
	@Autowired
	private CustomRepository<Object> customRepository;
	@Autowired
	private ALMSyncService almSyncService;
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private UserService userService;
	@Autowired
	private ImportUtil importUtil;

	/**
	 * 
	 * @Api {post} /plan/get/jiraMeta Get Jira Meta Data
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName GetJiraMeta 
	 * @ApiSampleRequest /plan/get/jiraMeta
	 *
	 * @ApiParam {String} sessionId current session id
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
 	 * @ApiSuccess {Object} session session object
	 * 
	 */
	@RequestMapping(value = "/get/jiraMeta", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> getJiraMeta(@RequestBody String requestStr) {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gsonObj =  new Gson();
		String sessionId = (String)reqbody.get("sessionId");
		String almConfigId = (String)reqbody.get("almConfigId");
		List<String> projectKeys = new ArrayList<String>();
		List<JiraProjectIssueTypes> jiraProjectIssueTypes = null;
		Session session = (Session) sessionRepository.findOne(sessionId);
		AlmConfigurations almConfig = (AlmConfigurations)almConfigurationsRepository.findOne(almConfigId);
		if(PropertyValidator.isValid(session)){	
			if(PropertyValidator.isValid(almConfig.getFeatureMappings())){
				for(BacklogMapping projectLinkMapping : almConfig.getFeatureMappings()){
					if(PropertyValidator.isValid(projectLinkMapping.getProjectKey()) && !projectKeys.contains(projectLinkMapping.getProjectKey()))
						projectKeys.add(projectLinkMapping.getProjectKey());
				}
			}
			if(PropertyValidator.isValid(almConfig.getTeamMappings())){
				for(BacklogMapping projectLinkMapping : almConfig.getTeamMappings() ){
					if(PropertyValidator.isValid(projectLinkMapping.getProjectKey()) && !projectKeys.contains(projectLinkMapping.getProjectKey()))
						projectKeys.add(projectLinkMapping.getProjectKey());
				}
			}
		}
		fetchJiraIssueTypes(almConfig.getAlmAccount().getId(), projectKeys, responseJson);
		responseJson.put("session", session);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {POST} /plan/getJiraStatuses get jira status
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName GetJiraStatuses 
	 * @ApiSampleRequest /plan/getJiraStatuses
	 *
	 * @ApiParam {String} projKey jira project key.
	 * @ApiParam {String} sessionId session Id 
	 * 
	 * @ApiSuccess {Object[]} Object Status list
	 * 
	 */
	@RequestMapping(value = "/getJiraStatuses", method = RequestMethod.POST)
	public List<Status> getJiraStatuses(@RequestBody String requestStr) {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gsonObj =  new Gson();
		String sessionId = (String)reqbody.get("sessionId");
		String projKey = (String)reqbody.get("projKey");
		List<Status> jiraStatuses =  statusRepository.findByJiraProjKeyAndSessionId(projKey, sessionId);
		return jiraStatuses;
	}
	
	/**
	 * 
	 * @Api {POST} /plan/filter/save Save jira filter
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName SaveFilter
	 * @ApiSampleRequest /plan/filter/save
	 * 
	 * @ApiParam {JiraFilter} filter jira filter
	 * @ApiParam {List} linkMappings link backlog mapping 
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
	 * @ApiSuccess {Object} responseJson  
	 * 
	 */
	@RequestMapping(value = "/filter/save", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> saveFilter(@RequestBody String requestStr) throws Exception {
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
		Gson gson =  new Gson();
		String filterJson = (String)reqbody.get("filter");
		String almConfigId = (String)reqbody.get("almConfigId");
		String sessionBoardId = (String)reqbody.get("boardId");
		String sessionId = (String)reqbody.get("sessionId");
		String linkMappingJson = (String)reqbody.get("linkMappings");
		String syncId = (String)reqbody.get("syncId");
		JiraFilter filter = null;
	    ObjectMapper map = new ObjectMapper();
	    try {
	    	filter = map.readValue(filterJson, JiraFilter.class);		
	    } catch (JsonParseException e1) {
		} catch (JsonMappingException e1) {
		} catch (IOException e1) {}
		
		try {
			TypeToken<Collection<BacklogMappingLinks>> P = new TypeToken<Collection<BacklogMappingLinks>>() {};
			Collection<BacklogMappingLinks> linkMappings = gson.fromJson(linkMappingJson, P.getType());
			AlmConfigurations almConfig = (AlmConfigurations)almConfigurationsRepository.findOne(almConfigId);
			List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
			if(!PropertyValidator.isValid(featureFilters)){
				featureFilters = new ArrayList<JiraFilter>();
			}
			if(!PropertyValidator.isValid(almConfig.getFeatureMappings()))
				almConfig.setFeatureMappings(new ArrayList<BacklogMapping>());
			if(PropertyValidator.isValid(filter)){
				filter.setFilterFetchedBy(JiraUtils.getProfileAlmUser(almConfig.getAlmAccount()));
				for(JiraFilter jiraFilter:featureFilters){
					if(filter.getId()!=null && filter.getId().equals(jiraFilter.getId())){
						throw new KendisException("JiraFilter", "This filter is already saved"); 
					}
				}
				featureFilters.add(filter);
			}
			almConfig.setFeatureFilter(featureFilters);
		    List<String> projectKeys = new ArrayList<String>();
		    for( BacklogMappingLinks backlogMappingLinks:linkMappings ){
			    boolean mappingFound = false;
			    for( BacklogMapping projectLinkMapping : almConfig.getFeatureMappings() ){
			    	if( backlogMappingLinks.getProjectKey().equals(projectLinkMapping.getProjectKey() ) ){
			    		mappingFound = true;
			    		break;
			    	}
			    }
			    if( !mappingFound )
			    	projectKeys.add(backlogMappingLinks.getProjectKey());
		    }
			if(PropertyValidator.isValid(projectKeys))
				almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), String.join(",", projectKeys), true, false);

			almConfig.addInFeatureMappings(linkMappings);
		    almConfigurationsRepository.save(almConfig);
		    
			// call the retrieve fn
			almSyncService.retrieveDataAgainstJiraFilter2(filter, almConfigId,new ArrayList<>(linkMappings), sessionBoardId, syncId, sessionId, null, false, false, false, false, null);
			
			filter.setLastSyncDate(new Date());
			almConfig.addInFeatureMappings(linkMappings);
		    almConfigurationsRepository.save(almConfig);
		    userService.setOnboardingMeta("Get_Features_from_Jira", true);
			
			if(PropertyValidator.isValid(filter)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_ADD", null);
				JSONObject auditResource = new JSONObject();
				auditResource.put("name", filter.getName());
				auditResource.put("jiraId", filter.getId());
				auditLogObject.setAuditResource(auditResource.toString());
				auditLogRepository.save(auditLogObject);
			}
			
			} catch(BradevanJiraException vJe){
				responseJson.put("kendisError", vJe.getAlmError() );
			} catch(Exception vJe){
				responseJson.put("kendisError", vJe);
			}
		KendisUtils.onResyncComplete(syncId, "/resync/feature", g.toJson(new HashMap<String,Object>()), false, null, sessionBoardId, pushResponseRepository);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {POST} /plan/filter/delete delete jira filter
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName DeleteFilter
	 * @ApiSampleRequest /plan/filter/delete
	 * 
	 * @ApiParam {String} filterId jira filter ID
	 * @ApiParam {Boolean} deleteWithContent true/false - delete work content from bradevan
	 * @ApiParam {String} sessionBoardId session area ID
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * 
	 * @ApiSuccess {Object} responseJson  
	 * 
	 */
	@RequestMapping(value = "/filter/delete", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> deleteFilter(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		try {
			Gson gson =  new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> reqbody = gson.fromJson(requestStr, T.getType());
			String filterId = (String)reqbody.get("filterId");
			String almConfigId = (String)reqbody.get("almConfigId");
			String sessionBoardId = (String)reqbody.get("sessionBoardId");
			Boolean deleteWithContent= (Boolean) reqbody.get("deleteWithContent");
			if(Boolean.TRUE.equals(deleteWithContent)) {//then delete the filter's features and their children
				List<Item> parentItems = itemRepository.findByJiraFilterAndSessionBoardsIdInAndType(filterId,sessionBoardId,Item.FEATURE);
				List<Item> deletedList = itemRepository.deleteByParentIn(parentItems);
				itemRepository.delete(parentItems);
				parentItems.addAll(deletedList);
				customRepositoryImpl.saveLogsForDeletedItems(parentItems);
			} else {
				customRepository.removeItemsJraFilterId(filterId,sessionBoardId);	
			}
			AlmConfigurations almConfig = (AlmConfigurations)almConfigurationsRepository.findOne(almConfigId);
			List<JiraFilter> featureFilters = almConfig.getFeatureFilter();
			JiraFilter featureFilter = null;
			if(PropertyValidator.isValid(featureFilters)) {
				for(int i=0; i<featureFilters.size(); i++) {
					if(featureFilters.get(i).getId().equalsIgnoreCase(filterId)) {
						featureFilter = featureFilters.get(i);
						featureFilters.remove(i);
					}
				}
				almConfig.setFeatureFilter(featureFilters);
			}
			if(PropertyValidator.isValid(featureFilter)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_REMOVED", null);
				JSONObject auditResource = new JSONObject();
				auditResource.put("name", featureFilter.getName());
				auditResource.put("jiraId", featureFilter.getId());
				auditLogObject.setAuditResource(auditResource.toString());
				auditLogRepository.save(auditLogObject);
			}
			almConfigurationsRepository.save(almConfig);
			responseJson.put("filterId", filterId);
			responseJson.put("success", true);
		} catch(Exception e){
			
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * 
	 * @Api {PUT} /plan/alm/save Link alm account
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName linkAlmAccounts
	 * @ApiSampleRequest /plan/alm/save
	 * 
	 * @ApiParam {String} almAccount jira alm account details
	 * @ApiParam {String} almAccount.url jira url
	 * @ApiParam {String} almAccount.username jira user name
	 * @ApiParam {String} almAccount.password jira password/api-token
	 * @ApiParam {Boolean} almAccount.isPatOn personal access token flag
	 * @ApiParam {String} almConfigId active ALM Configuration ID
	 * @ApiParam {String} sessionId active user session ID
	 *
	 * @ApiSuccess {Boolean} success true or false
	 * @ApiSuccess {Object} almConfiguration almConfiguration details
	 * @ApiSuccess {Object} tsfAlmConfiguration tfsAlmConfiguration details
	 * @ApiSuccess {String} jiraBaseUrl base url of jira
	 * 
	 */
	@RequestMapping(value = "/alm/save", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<Object> linkAlmAccounts(@RequestBody String payload){
        try{
            HashMap<String, Object> responseJson = new HashMap<String, Object>();
        	responseJson.put("success", false);
        	if(PropertyValidator.isValid(payload)){
        		JSONObject jsonObj = new JSONObject(payload);
        		ObjectMapper mapper = new ObjectMapper();
        		AlmAccount almaccount = mapper.readValue(jsonObj.getString("almAccount"), AlmAccount.class);
        		String almConfigId = jsonObj.getString("almConfigId");
        		String sessionId = jsonObj.getString("sessionId");
        		Boolean isTFS;
        		if(PropertyValidator.isValid(almaccount.getType()) && almaccount.getType().equals("tfs")){
        			isTFS=true;
        		}else{
        			isTFS=false;
        		}
        		if(!PropertyValidator.isValid(almaccount.getId())){
        			 try{
	        			 HashMap<String,String> param = new HashMap<String, String>();
	        			 param.put("url", almaccount.getUrl());
	        			 param.put("username", almaccount.getUsername());
	        			 param.put("password", almaccount.getPassword());
	        			 if(Boolean.TRUE.equals(almaccount.getIsPatOn())) {
	        				 param.put("isPatOn", "true");
	        			 }
	        			if(!isTFS){
	        				param.put("useConnect", String.valueOf(almaccount.isUsingJiraConnect()));
	        				if(almaccount.isUsingJiraConnect()){
	        					param.put("atlassianHostDomainId", jsonObj.getString("atlassianHostDomainId"));
		        				param.put("jiraHostId", jsonObj.getString("jiraHostId"));
		        				param.put("jiraHostUrl", jsonObj.getString("jiraHostUrl"));
	        				}
	        				aLMSyncService.retrieveJiraFields(mapper.writeValueAsString(param));
	        			}
        			 }catch(BradevanJiraException vJe){
        					return new ResponseEntity<Object>(vJe.getAlmError(),HttpStatus.BAD_REQUEST);
        			 }
        			if( !isTFS){
        				HashMap<String, Object> savedAlmAccountMap = aLMSyncService.linkJiraAccount(almaccount);
            			AlmAccount saveAlmAccount = (AlmAccount) savedAlmAccountMap.get("almAccount");
            			almaccount = (AlmAccount) almAccountRepository.findOne(saveAlmAccount.getId());
                    }else{
                        almaccount = (AlmAccount) almAccountRepository.save(almaccount);
                    }        				
        		}
		        Session session = (Session) sessionRepository.findOne(sessionId);		        
		        AlmConfigurations almConfiguration = null;
		        TFSAlmConfigurations tsfAlmConfiguration = null;
		        List<AlmConfigurations> almConfigs=null;
		        if(!isTFS){
		        	almConfiguration = new AlmConfigurations();
			        almConfigs = session.getAlmConfigurations();
			        if(PropertyValidator.isValid(almConfigId)){
			        	almConfiguration = (AlmConfigurations) almConfigurationsRepository.findOne(almConfigId);
			        	if(PropertyValidator.isValid(almConfiguration)){
			        		almConfiguration.setAlmAccount(almaccount);
			        	}
			        	almConfiguration = (AlmConfigurations) almConfigurationsRepository.save(almConfiguration);
			        }else{				        
				        almConfiguration.setAlmAccount(almaccount);
				        almConfiguration = (AlmConfigurations) almConfigurationsRepository.save(almConfiguration);				        
			        }
			        if(PropertyValidator.isValid(almConfigs)){
			        	almConfigs.set(0, almConfiguration);
					}else{
						almConfigs = new ArrayList<AlmConfigurations>();
						almConfigs.add(almConfiguration);
					}
		        }else{
		        	tsfAlmConfiguration = new TFSAlmConfigurations();
		        	tsfAlmConfiguration.setAlmAccount(almaccount);
		        	tsfAlmConfiguration = (TFSAlmConfigurations) tfsAlmConfigurationsRepository.save(tsfAlmConfiguration);
		        }
		        String jiraBaseUrl = almaccount.getUrl();
		        if(jiraBaseUrl.contains("/browse") && jiraBaseUrl.contains("browse")){
		        	session.setJiraBaseURL(jiraBaseUrl);
		        } else{
		        	session.setJiraBaseURL(jiraBaseUrl+"/browse");
		        }
		        
        		if(!isTFS){
        			session.setAlmConfigurations(almConfigs);
        			responseJson.put("almConfiguration", almConfiguration);
        		}
        		else{
        			responseJson.put("tsfAlmConfiguration", tsfAlmConfiguration);
        			session.setTfsAlmConfigurations(tsfAlmConfiguration);
        		}
        		session.setAlmEnabled(true);
        		sessionRepository.save(session);
				responseJson.put("success", true);
		        responseJson.put("jiraBaseUrl", jiraBaseUrl);	
		        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
        	}        	
		} catch(BradevanJiraException vJe){
			return new ResponseEntity<Object>(vJe.getAlmError(),HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));		
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
        AlmError almerr = new AlmError();
		almerr.setAlmErrorMessage("Invalid input parameters");
    	almerr.setHttpErrorCode(400);
		return new ResponseEntity<Object>(almerr,HttpStatus.BAD_REQUEST);
	}

	/**
	 * 
	 * @Api {POST} /plan/syncsetting/save save sync setting
	 * @ApiGroup 3 - Planning & Roadmap area
	 * @ApiName SaveSyncSetting
	 * @ApiSampleRequest /plan/syncsetting/save
	 * 
	 * @ApiParam {BacklogMapping} featureMapObj backlog mapping 
	 * @ApiParam {String} featureMapObj.projectKey project key 
	 * @ApiParam {String} almConfigId active ALM Configuration id
	 * @ApiParam {String} sessionId active user session ID
	 * 
	 * @ApiSuccess {Object} responseJson response object  
	 *
	 */
	@RequestMapping(value = "/syncsetting/save", method = RequestMethod.POST)
    @ResponseBody
	public ResponseEntity<Object> saveSyncSetting(@RequestBody String requestStr) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
			String featureMappingStr = reqbody.get("featureMapObj").toString();
			String almConfigId = (String)reqbody.get("almConfigId");
			String sessionId = (String)reqbody.get("sessionId");
			BacklogMapping featureMappingObj = g.fromJson(featureMappingStr,BacklogMapping.class);
			AlmConfigurations almConfig = (AlmConfigurations)almConfigurationsRepository.findOne(almConfigId);
			List<BacklogMapping> featureMappings = almConfig.getFeatureMappings();
			ResyncParamsVO syncUitls = new ResyncParamsVO();
			Boolean edit = false;
			if(!PropertyValidator.isValid(featureMappings))
				featureMappings = new ArrayList<BacklogMapping>();
			for(int i=0; i<featureMappings.size(); i++){
				if(featureMappings.get(i).getBacklogId().equals(featureMappingObj.getBacklogId())){
					edit = true;
					featureMappings.remove(i);
					featureMappings.add(i, featureMappingObj);
				}
			}
			if(edit.equals(false)){
				featureMappings.add(featureMappingObj);
			}
			almConfig.setFeatureMappings(featureMappings);
			almConfigurationsRepository.save(almConfig);
			
			almSyncService.retrieveJiraProjectFields(almConfig.getAlmAccount(), featureMappingObj.getProjectKey(), true, false);
			List<String> projectKeys = new ArrayList<String>();
			projectKeys.add(featureMappingObj.getProjectKey());
			fetchJiraIssueTypes(almConfig.getAlmAccount().getId(), projectKeys, responseJson);
			responseJson.put("projectKey", featureMappingObj.getProjectKey());
			responseJson.put("featureMapping", featureMappingObj);				
			responseJson.put("success", true);
			if( !statusRepository.existsByJiraProjKeyAndSessionId(featureMappingObj.getProjectKey(), sessionId) ){ //fetch the statuses if not present 
				responseJson.put("statuses",syncUitls.retrieveAndConvertJiraStatuses(featureMappingObj.getProjectKey(), almConfig.getAlmAccount(), sessionId, null, false, importUtil, statusRepository) );
			}
		} catch(Exception e){
			LOGGER.error("saveSyncSetting failed with exeption");	
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}
}
