package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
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

@RequestMapping("/pi")
@RestController
public class PIController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	
	
	@Autowired
	private ItemRepository itemRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired 
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private TFSservice tfSservice;
	
	@Autowired
	private TFSFilterRepository tfsFilterRepository;

	protected Item item = null;
	
	@RequestMapping(value = "/fetchTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSItemsScore(@RequestBody String payload) {

		String itemIds = null;
		String almAccountId =null;
		String field = null;
		String wsjfFieldForUnplannedFeatures = null;
		String syncId = null;
		AlmAccount almAccount = null;
		Gson gson = new Gson();
		
		try{
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  gson.fromJson(payload, T);
			itemIds = (String) reqbody.get("ids");
			almAccountId = (String)reqbody.get("almAccId");
			almAccount = almAccountRepository.findOne(almAccountId);
			field = (String) reqbody.get("field");
			wsjfFieldForUnplannedFeatures = (String)reqbody.get("wsjfFieldForUnplannedFeatures");
			syncId = (String) reqbody.get("syncId");
			

			String json = null;
			if(PropertyValidator.isValid(wsjfFieldForUnplannedFeatures)) {
				json = tfsUtils.getItems("1", itemIds, "fields="+field+","+wsjfFieldForUnplannedFeatures, almAccount);
			}else {
				 json = tfsUtils.getItems("1", itemIds, "fields="+field, almAccount);
			}
			
			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, json, pushResponseRepository, true);
				
		}catch(Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", e);
			LOGGER.error("Exception ::   : "+exp.get("error"));
			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, gson.toJson(exp), pushResponseRepository, true);
		}
			
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done", true);
		
		KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, gson.toJson(done), pushResponseRepository, false);
		
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	@RequestMapping(value = "/updateTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTFSItemsScore(@RequestBody String payload) {
		
		Gson gson = new Gson();
		
		Type T = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
		List<HashMap<String, Object>> requestMap = gson.fromJson(payload, T);
		ArrayList<String> idsList = new ArrayList<String>();
		
		HashMap<String, Object> itemsMapByScore = new HashMap<String, Object>();
		
		for(int i=0;i<requestMap.size();i++) {
			String id = (String)requestMap.get(i).get("itemID");
			Double score = (Double)requestMap.get(i).get("score");
			idsList.add(id);
			itemsMapByScore.put(id, score);
		}
		
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		List<Item> savedItems = itemRepository.findByTfsIdInAndTenant(idsList, tenant);
		savedItems.forEach(item -> {
			item.setAlmScoreField(((Double)itemsMapByScore.get(item.getTfsId())));
		});
		
		itemRepository.save(savedItems);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items", itemsMapByScore);
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	

	
	@RequestMapping(value = "/tfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults1(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String itemIds = null;
		String almAccountId =null;
		
		try{
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  g.fromJson(payload, T);
			itemIds = (String) reqbody.get("itemIds");
			almAccountId = (String)reqbody.get("almAccountId");
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("items", tfsUtils.getItems("1", itemIds, almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSSearchResults(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {

			String almAccountId = null;
			String tfsIds = null;
			
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  g.fromJson(payload, T);
			 tfsIds = (String) reqbody.get("ids");
			 almAccountId = (String)reqbody.get("almAccountId");
			
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			
			responseJson.put("success", true);
			responseJson.put("tfsitems", tfsUtils.getItems("1", tfsIds, almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/getTfsProjectWorkItemsJson", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTfsProjectWorkItemsJson(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			String almId = null;
			String qid = null;
			 almId = (String)reqbody.get("almAccId");
			 qid = (String)reqbody.get("wiql");
			Gson gson = new Gson();
			
		
			List<String> tfsIds = new ArrayList<String>();
			
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			
			String responseStr = "";
			
			if(PropertyValidator.isValid(tfsResponse)) {	
				
				responseStr = tfsResponse.getContent();
				
				JSONObject responseObj = new JSONObject(responseStr);
				String queryType = responseObj.getString("queryType");
				if(PropertyValidator.isValid(queryType) && queryType.equals("flat")) {
					JSONArray workItemsArray = responseObj.getJSONArray("workItems");
					for (int i = 0; i < workItemsArray.length(); i++) {
						JSONObject wiObject = workItemsArray.getJSONObject(i);
						String itemId = wiObject.getString("id");
						tfsIds.add(itemId);
					}		
					
					responseJson.put("workItemsArray", gson.toJson(responseObj.get("workItems")));
				}

				String idsItemStr = String.join(",", tfsIds);
				responseJson.put("items", tfsUtils.getItems("1", idsItemStr, almAccount));
			}else {
				responseJson.put("status", "failure");
				responseJson.put("reason", "Invalid WIQL");
			}
		} catch (BradevanJiraException vJe) {
			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid response from server");
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/fetchTFSFilterItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almAccountId =null;

		String filterStr = (String) reqbody.get("filter");
			
			String sessionBoardId = (String) reqbody.get("sessionBoardId");
			String shouldSave = (String) reqbody.get("shouldSave");
			@SuppressWarnings("unchecked")
			List<String> loadedProjects = (List<String>) reqbody.get("loadProjects");
			String metaMap = (String) reqbody.get("metaMap");
			ObjectMapper mapper = new ObjectMapper();
			TFSFilter filter = null;
			try {
				filter = mapper.readValue(filterStr, TFSFilter.class);
			} catch (JsonParseException e1) {
			} catch (JsonMappingException e1) {
			} catch (IOException e1) {
			}

		List<String> tfsIds = new ArrayList<>();
		almAccountId = (String)reqbody.get("almAccountId");
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		
		if(PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)) {
			filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
			filter = tfsFilterRepository.save(filter);
		}
		
		if(filter != null && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
			AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
			if(PropertyValidator.isValid(taggedAlmAccount)){
				almAccount = taggedAlmAccount;
			}
		}else {
			almAccount.setIsTaggedUser(true);
		}
		
		Boolean success = false;
		try {
			if (filter != null) {
				
				String tfsItemIdsStr;
				if(PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE){
					String queryStr = "{query:\""+filter.getQueryJSON()+"\"}";
					TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
					tfsItemIdsStr = tfsResponse.getContent();;
				}else {
					tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(filter.getTfsProjectId(), filter.getTfsId(), almAccount);
				}

				try {
					JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
					String queryType = jsonObject.getString("queryType");
					List<String> relations = new ArrayList<>();
					
					// get items
					
					if(queryType.equals("flat")) {
						JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						for (int i = 0; i < workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");
							tfsIds.add(itemId);
						}						
					}else {
						JSONObject sourceItemIds = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for (int i = 0; i < workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							
							JSONObject sourceObject = null;
							JSONObject targetObject = null;
							String relation = null;
							
							if(wirObject.isNull("source")&& !wirObject.isNull("target")) {
								targetObject = wirObject.getJSONObject("target");
							}
							
							if(!wirObject.isNull("rel")){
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
					
					//projects	
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String, String> projectsMap = new HashMap<String, String>();
					
					if(PropertyValidator.isValid(tfsProjectStr)) {
					JSONObject dataObjects = new JSONObject(tfsProjectStr);
					String count = dataObjects.getString("count");
					
					JSONArray projectsArray = dataObjects.getJSONArray("value");
					for (int i = 0; i < projectsArray.length(); i++) {
						JSONObject projectObject = projectsArray.getJSONObject(i);
						
						String projectId = projectObject.getString("id");
						String projectName = projectObject.getString("name");
						
						projectsMap.put(projectName, (projectId));
					}
					}
					
					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(tfsIds), 100);
					Map<String,String> projectsMapResponse = new HashMap<>();
					for(List<String> subItemIds:subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							String count = dataObjects.getString("count");
							
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for (int i = 0; i < itemsArray.length(); i++) {
								
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								String projectId = "";
								
								projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
					
					ArrayList<HashMap<String, String>> projectsNeedToBeLoaded = new ArrayList<HashMap<String, String>>();
					for(String projectName:projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<String, String>();
						String pid = projectsMapResponse.get(projectName);
						
						if(!loadedProjects.contains(pid)) {
							project.put("id", pid);
							project.put("name", projectName);
							projectsNeedToBeLoaded.add(project);
						}
					}
					
					if(projectsNeedToBeLoaded.size()>0) {
						responseJson.put("reason","projectsNotLoaded");
						responseJson.put("projects",projectsNeedToBeLoaded );
						
					}else {
						success = true;
						
						responseJson.put("success", true);
						tfSservice.fetchTFSItems(tfsIds, sessionBoardId, filter.getLinkTypes() , filter.getIssueType(), filter, null, almAccount, null);
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}	
			}
			
			if(success) {
			JSONObject pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
			}
			responseJson.put("success", success);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (BradevanJiraException vJe) {
			
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	
	}
	
	
	
	@RequestMapping(value = "/removeEmptyItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeEmptyItems(@RequestBody HashMap<String, Object> reqbody) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		List<Item> parentItems = null;
		
		List<String> itemIds = (List<String>) reqbody.get("itemIds");
		
		if(PropertyValidator.isValid(itemIds)) {
			parentItems = itemRepository.findByIdIn(itemIds);
		}else if(PropertyValidator.isValid(reqbody.get("sessionBoardId"))) {
			SessionBoard sessionBoard = new SessionBoard((String) reqbody.get("sessionBoardId"));
			ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			sessionBoards.add(sessionBoard);
			parentItems = itemRepository.findBySessionBoardsInAndTypeAndTeamContainersExists(sessionBoards, Item.FEATURE, true);
			itemIds = parentItems.stream().map(BaseEntity::getId).collect(Collectors.toList());
		}

		if(PropertyValidator.isValid(parentItems)) {
			responseJson.put("removedTcKeys", customRepositoryImpl.removeEmptyCards(itemIds, false));
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	
	@RequestMapping(value = "/smartSyncTFS", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> smartSyncTFS(@RequestBody HashMap<String, Object> reqbody) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String teamId = (String) reqbody.get("teamId");
				String containerId = (String) reqbody.get("containerId");
				SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
				Session session = sessionBoard.getSession();
				AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
			}
		}).start();
		
		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		_responseJson.put("success", true);
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}
	
	
	
	@RequestMapping(value = "/compareBoardFeatures/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> compareBoardFeatures(@PathVariable String sessionBoardId, @RequestBody HashMap<String, Object> reqbody) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Boolean isAuto  = (Boolean)reqbody.get("isAuto");
		
		if(!PropertyValidator.isValid(sessionBoardId)) {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
		
		if(isAuto) {
			try {
				customRepositoryImpl.checkIfSessionLocked(sessionBoardId, "Fetch New Issues");
			}catch(BradevanJiraException vJe) {
				responseJson.put("countOnly", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) reqbody.get("syncId");
				
				tfSservice.compareBoardFeatures(sessionBoardId, syncId);
			}
		}).start();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
