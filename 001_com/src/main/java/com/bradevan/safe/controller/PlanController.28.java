package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemVarsUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.util.ArrayList;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/plan")
@RestController
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	
	@Autowired
	private UserRepository userRepository;
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private ItemLogRepository itemLogRepository;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	protected Item item = null;
	
	@RequestMapping(value="/syncsetting/delete", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteSyncSetting(@RequestBody String requestStr){
		HashMap<String, Object> responseJson=new HashMap<>();
		responseJson.put("success", false);
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody= gson.fromJson(requestStr,type);
			
			
			String featureMappingId=(String) reqbody.get("featureMappingId");
			String almConfigId= (String) reqbody.get("almConfigId");
			AlmConfigurations almConfig=almConfigurationsRepository.findOne(almConfigId);
			List<BacklogMapping> featureMappings=almConfig.getFeatureMappings();
			for (int i=0;i<featureMappings.size();i++) {
				if(featureMappings.get(i).getBacklogId().equals(featureMappingId)) {
					featureMappings.remove(i);
				}
			}
			
			almConfig.setFeatureMappings(featureMappings);
			almConfigurationsRepository.save(almConfig);
			responseJson.put("featureMappingId", featureMappingId);
			responseJson.put("success", true);
		}catch (Exception e) {
			
		}

		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/save/jiralink")
	@ResponseBody
	public ResponseEntity<Object> saveJiraLink(@RequestBody String requestBody) {
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> requestMap = gson.fromJson(requestBody, type);
			String jiraLinkJson = (String) requestMap.get("jiraLink");
			String itemJson = (String) requestMap.get("item");

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			ItemJiraDependency dependency = mapper.readValue(jiraLinkJson,
					mapper.getTypeFactory().constructType(ItemJiraDependency.class));
			List<ItemJiraDependency> oldLink = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(dependency.getJiraDependencyId(),dependency.getSessionBoardId());
			ItemLink itemLink = null;

			if(PropertyValidator.isValid(oldLink)) {
				for(ItemJiraDependency link: oldLink) {
					almSyncService.setLinkMeta(link, dependency);					 
					if(dependency.getWfStatus().getCategory().equalsIgnoreCase("Done")) {
						link.setResolvedOn(new Date());
					}
				}			 
				itemLink = (ItemLink) almSyncService.syncKendisAndAlmLink(oldLink.get(0));
				itemJiraDependencyRepository.save(oldLink);
			}

			HashMap<String, Object> response = new HashMap<>();
			response.put("jiraLink", oldLink);
			response.put("kendisLink", itemLink);
			HashMap<String, ArrayList<String>> dependencyStatusByJiraId = new HashMap<>();
			if(PropertyValidator.isValid(oldLink.get(0).getWfStatus())){
				ArrayList<String> ids = new ArrayList<>();
				ids.add(oldLink.get(0).getJiraDependencyId());
				if(oldLink.get(0).getWfStatus().getCategory().equalsIgnoreCase("Done")) {
					dependencyStatusByJiraId.put("Resolved", ids);
				}else {
					dependencyStatusByJiraId.put("Open", ids);
				}
			}

			/**
			 * sending webhook request to update link in other clients
			 */
			HashMap<String, Object> metaMap = new HashMap<>();
			JSONObject pushJson = new JSONObject();
			Item item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
			pushJson.put("isJira", true);
			pushJson.put("isWebhook", true);
			pushJson.put("type", item.getType());
			pushJson.put("id", item.getId());
			pushJson.put("boardId", dependency.getSessionBoardId());
			metaMap.put("event", "itemLinksUpdated");
			metaMap.put("boardId", dependency.getSessionBoardId());
			metaMap.put("boardid", dependency.getSessionBoardId());
			metaMap.put("isJira", Boolean.TRUE);
			try {
				pushJson.put("metaMap", gson.toJson(metaMap));
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			pushJson.put("jiraDependencyIds", gson.toJson(dependencyStatusByJiraId));
			pushJson.put("item", gson.toJson(item));
			Gson gson2 = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT,
					context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class,
							(JsonSerializer<Date>) (date, type1, context) -> _lambda$saveJiraLink$59(date, type1, context))
					.create();
			pushJson.put("jiraLink", gson2.toJson(oldLink.get(0)));
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			PushSender.sendMsg(cid, pushJson.toString());

			return new ResponseEntity<Object>(response, HttpStatus.OK);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping("/objective/{toggle}/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> updateJiraNotifySetting(@PathVariable("toggle") String toggle,
			@PathVariable("boardId") String boardId){
		Session session=sessionRepository.findOne(boardId);
		session.setUseObjectives(Boolean.parseBoolean(toggle));
		sessionRepository.save(session);
		return new ResponseEntity<Object>(toggle,HttpStatus.OK);
	}
	
	
	@Autowired
	private CompanyRepository companyRepository;

	@RequestMapping("/copyusers")
	public void dbSettlement() {
		
		Company company=new Company();
		company.setTenant("00000000-0000-0000-0000-000000000000");
		company.setName("examplecompany");
		company.setUrl("examplecompany");
		company.setUrlPrefix("examplecompany");
		company=companyRepository.save(company); 
		
		
		List<User> users=userRepository.findAll();
		for(User user:users) {
			UserCompany userCompany=new UserCompany();
			company.setId("5b7976f8e21b8469c2ec132b");
			userCompany.setCompany(company);
			userCompany.setIsActive(user.getIsActive());
			userCompany.setIsAdmin(user.getIsSuperAdmin());
			if(user.getIsAdmin() && user.getIsSuperAdmin()) {
				userCompany.setIsOwner(true);
			}
			String[] fullName=user.getFullName().split(" ");
			user.setFirstName(fullName[0]);
			if(fullName.length>1)
			user.setLastName(fullName[1]);
			user.setUserCompanies(new ArrayList<>());
			user.getUserCompanies().add(userCompany);
		}
		userRepository.save(users);
		
		List<AlmAccount> almAccounts=almAccountRepository.findAll();
		for(AlmAccount almAccount:almAccounts) {
			almAccount.setTenant(company.getTenant());
		}
		
		almAccountRepository.save(almAccounts);
		
	}

	public void markadmin() {
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		User userObject=userRepository.findOne(user.getId());
		userObject.getUserCompanies().get(0).setIsAdmin(true);
		userRepository.save(userObject);
	}
	
	@RequestMapping("/baseurl")
	@ResponseBody
	public ResponseEntity<Object> setBaseUrl(@RequestParam String baseUrl){
		baseUrl=baseUrl.substring(0,baseUrl.lastIndexOf("/"));
		UserContextUtil.getUserContext().getCurrentCompany().setUrl(baseUrl);
		HashMap<String, Object> responseJson=new HashMap<String, Object>();
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/jirasearch")
	@ResponseBody
	public ResponseEntity<Object> jiraSearch(@RequestBody String requestPayload){
		HashMap<String, Object> responseJson=new HashMap<String, Object>();
		Gson gson = new Gson();
		Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
		HashMap<String, Object> reqbody= gson.fromJson(requestPayload,type);
		String url=(String) reqbody.get("url");	
		String queryStr=(String) reqbody.get("query");
		String almAccountId=(String) reqbody.get("almAccountId");
		String fieldKey=(String) reqbody.get("fieldKey");
		String fieldType=(String) reqbody.get("fieldType");
		String component=(String) reqbody.get("component");
		url+=queryStr;
		AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);
		try{
			String result = almSyncService.searchFromJira(url,almAccount);
			if(fieldKey.equals("reporter") || fieldKey.equals("assignee")) {
				Type listType = new TypeToken<ArrayList<HashMap<String,Object>>>(){}.getType();	
				ArrayList<HashMap<String,Object>> param  = gson.fromJson(result, listType);
				responseJson.put("result",param);
			}else {
				HashMap<String, Object> param = gson.fromJson(result, type);
				responseJson.put("result",param);
			}
		}catch(BradevanJiraException jiraException) {
			responseJson.put("kendisError", jiraException.getAlmError());
		}
		responseJson.put("fieldKey", fieldKey);
		responseJson.put("fieldType",fieldType);
		responseJson.put("component",component);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping("/jiraButtons/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> savejiraButtons(@PathVariable("boardId") String boardId,
			@RequestBody HashMap<String,Boolean> jiraButtons){
		Session session=sessionRepository.findOne(boardId);
		session.setJiraButtons(jiraButtons);
		sessionRepository.save(session);
		return new ResponseEntity<Object>(jiraButtons,HttpStatus.OK);
	}

	@RequestMapping(value="/boardsyncstatus/{boardId}")
	@ResponseBody
	public ResponseEntity<Object> checkBoardSyncStatus(@PathVariable("boardId") String boardId){
		return new ResponseEntity<Object>(SystemVarsUtils.chkLockSync(boardId),HttpStatus.OK);
	}

	@RequestMapping(value="/deleteJiraDependency")
	@ResponseBody
	public ResponseEntity<Object> deleteJiraDependency(@RequestBody HashMap<String,String> requestBody){
		HashMap<String,Object> responseJson= new HashMap<String,Object>();
		String issueLinkId = requestBody.get("id");
		String jiraIssueLinkId = requestBody.get("jiraId");
		String sessionBoardId = requestBody.get("sessionBoardId");
		String itemId = requestBody.get("itemId");
		String syncId = requestBody.get("syncId");
		String almAccountId = requestBody.get("almAccountId");
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		List<Item> linkedItems = new ArrayList<Item>();
		List<String> depIds = new ArrayList<String>();
		List<ItemJiraDependency> itemJiraDependencies = itemJiraDependencyRepository.findByJiraDependencyIdAndSessionBoardId(jiraIssueLinkId,sessionBoardId);
		if(PropertyValidator.isValid(itemJiraDependencies)){
			for(ItemJiraDependency itemJiraDependency: itemJiraDependencies) {
				depIds.add(itemJiraDependency.getId());
			}
			if(PropertyValidator.isValid(depIds)) {
				linkedItems = itemRepository.findByJiraDependencies_IdIn(depIds);
				if(PropertyValidator.isValid(linkedItems)) {
					for(Item linkedItem : linkedItems){
						if(PropertyValidator.isValid(linkedItem.getJiraDependencies())) {
							linkedItem.getJiraDependencies().removeIf(dep-> depIds.contains(dep.getId()));
						}	
					}
					itemRepository.save(linkedItems);
					itemJiraDependencyRepository.delete(itemJiraDependencies);
				}
			}
		}
		/**
		 * Deleting Jira Link
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccountId,loggedInUser);

			}
		}).start();

		ObjectMapper mapper = new ObjectMapper();
		String itemsStr = null;
		try {
			itemsStr = mapper.writeValueAsString(linkedItems);
		} catch (JsonProcessingException e) {
			LOGGER.trace(" :: Failed to convert items to json ");
		}
		JSONObject pushJson = new JSONObject();
		HashMap<String, Object> metaMap = new HashMap<>();
		try {
			Gson gson = new Gson();
			pushJson.put("isJira", true);
			pushJson.put("isWebhook", true);
			pushJson.put("jiraId", jiraIssueLinkId);
			pushJson.put("jiraDependencyId",itemJiraDependencies.get(0).getId());
			pushJson.put("sourceItemId",itemJiraDependencies.get(0).getSourceItemId());
			pushJson.put("targetItemId",itemJiraDependencies.get(0).getTargetItemId());
			metaMap.put("event", "deleteJiraLink");
			metaMap.put("isJira", Boolean.TRUE);
			metaMap.put("syncId", syncId);
			metaMap.put("boardId", itemJiraDependencies.get(0).getSessionBoardId());
			pushJson.put("metaMap", gson.toJson(metaMap));
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		PushSender.sendMsg(cid, pushJson.toString());

		responseJson.put("id",issueLinkId);
		responseJson.put("itemId",itemId);
		responseJson.put("items",itemsStr);
		responseJson.put("success",true);
		responseJson.put("removedLinksIds",depIds);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/dashboard/getLinksLog/{sessionBoardId}",method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getLinksLog(@PathVariable("sessionBoardId") String sessionBoardId){

		HashMap<String, Object> responseJson = new HashMap<String,Object>();
		SessionBoard sessionBoard  = null;
		List<ItemLog> logs = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(sessionBoard,"ItemLink");
		responseJson.put("log", logs);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

}
