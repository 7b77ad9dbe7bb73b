package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private TFSUtils tfsUtils;

	protected Item item = null;

	
	@RequestMapping(value = "/tfsquery", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults(
			@RequestBody HashMap<String, Object> payload) {

		// The query runs in the background; its result is delivered through onResyncComplete.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String syncId = (String) payload.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<>();
				try {

					String almId = (String) payload.get("almId");
					String pid = (String) payload.get("pid");
					String qid = (String) payload.get("qid");
					String isquery = (String) payload.get("isquery");
					String queryType = (String) payload.get("queryType");
					
					AlmAccount almAccount = (AlmAccount) almAccountRepository.findOne(almId);
					String responseStr;
					if(isquery.equals("true")) {
						TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,
								almAccount, false);
						if (tfsResponse == null) {
							responseJson.put("success", false);
							responseJson.put("error", "Invalid Response");
							ObjectMapper mapper1 = new ObjectMapper();
							try {
								String content = mapper1
										.writeValueAsString(responseJson);
								onResyncComplete(syncId, "", content,
										"FetchTfsQuery");
							} catch (JsonProcessingException e) {

								e.printStackTrace();
							}

							return;
						} 
						
						responseStr = tfsResponse.getContent();
					}else {
						
						responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid, qid,
								almAccount);
						
					}

					
					JSONObject responseObj = new JSONObject(responseStr);
					
					queryType = responseObj.getString("queryType");
					
					List<String> itemIds = new ArrayList<String>();
					List<String> relations = new ArrayList<String>();
					
					if(queryType.equals("flat")) {
						
						
						JSONArray workItemsArray = responseObj.getJSONArray("workItems");
					
					

					for (int i = 0; i < workItemsArray.length(); i++) {

						JSONObject wiObject = workItemsArray.getJSONObject(i);

						String itemId = wiObject.getString("id");

						itemIds.add(itemId);

					}
					
					} else {
						
						JSONObject responseObject = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						
						JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<String>();

						for (int i = 0; i < workItemsRelationsArray.length(); i++) {
							
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject sourceObject = null;
							JSONObject targetObject = null;
							String relation = null;
							
							if(wirObject.isNull("source") && !wirObject.isNull("target")) {
								
								
								targetObject = wirObject.getJSONObject("target");
							}
							
							if(!wirObject.isNull("rel")) {
								
								relation = wirObject.getString("rel");
							}
							
							if (PropertyValidator.isValid(targetObject)) {

								JSONObject workItemObject = new JSONObject();
								
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");

								itemIds.add(itemId);
								
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);
								
								workItemsArray.put(workItemObject);


							}
							
							if (PropertyValidator.isValid(targetObject)) {
								
								String itemId = targetObject.getString("id");
								subItemIds.add(itemId);
							}
							
							if(PropertyValidator.isValid(relation)) {
								
								
							 relations.add(relation);
								
								
							}

						}
						
						responseObject.put("workItems", workItemsArray);
						responseObject.put("queryType", responseObj.getString("queryType"));
						responseStr = responseObject.toString();

						
						
					}

					

					
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);

					HashMap<String, String> projectsMap = new HashMap<String, String>();

					if (PropertyValidator.isValid(tfsProjectStr)) {

						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						dataObjects.getString("count");

						JSONArray projectsArray = dataObjects.getJSONArray("value");

						for (int i = 0; i < projectsArray.length(); i++) {

							JSONObject projectObject = projectsArray.getJSONObject(i);

							String projectId = projectObject.getString("id");

							String projectName = projectObject.getString("name");

							projectsMap.put(projectName, projectId);

						}

					}

					/**
					 * get projects for tfs workitemids.
					 */
					List<List<String>> subSetIds = Lists.partition(new ArrayList<String>(itemIds), 100);
					
					Set<HashMap<String, String>> projects = new HashSet<HashMap<String, String>>();
					
					Map<String, String> projectsMapResponse = new HashMap<String, String>();
					
					for(List<String> subItemIds : subSetIds) {
					
					String idsItemStr = String.join(",", subItemIds);

					String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);


					try {

						JSONObject dataObjects = new JSONObject(itemsStr);
						dataObjects.getString("count");
						JSONArray itemsArray = dataObjects.getJSONArray("value");

						for (int i = 0; i < itemsArray.length(); i++) {

							JSONObject itemObject = itemsArray.getJSONObject(i);

							JSONObject tfsFields = itemObject.getJSONObject("fields");

							String areaPath = tfsFields.getString("System.AreaLevel1");

							String projectId = "";
							
							projectsMapResponse.put(areaPath, projectsMap.get(areaPath));

						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
					}
					
					
					Iterator iterator = projectsMapResponse.keySet().iterator();
					
					while(iterator.hasNext()) {
					
					
					String projectName = (String) iterator.next();
					
					HashMap<String, String> project = new HashMap<String, String>();
					
					project.put("id", projectsMapResponse.get(projectName));
					
					project.put("name", projectName);
					
					projects.add(project);
					
					}
					

					responseJson.put("items", responseStr);

					responseJson.put("projects", projects);
					
					responseJson.put("relations", relations);

					ObjectMapper mapper = new ObjectMapper();

					responseJson.put("success", true);

					String content = mapper
							.writeValueAsString(responseJson);

					onResyncComplete(syncId, "", content,
							"FetchTfsQuery");
				} catch (BradevanJiraException vJe) {
					responseJson.put("success", false);
					responseJson.put("almError", vJe);

					ObjectMapper mapper1 = new ObjectMapper();
					try {
						String content = mapper1
								.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content,
								"FetchTfsQuery");
					} catch (JsonProcessingException e) {

						e.printStackTrace();
					}

				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					
					e.printStackTrace();
				}
			}
		}).start();

		return new ResponseEntity<>("success", HttpStatus.OK);

	}
	

	@RequestMapping(value = "/fetchTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSItemsScore(
			@RequestBody String payload) {


		String itemIds = null;
		String almAccountId = null;
		String field = null;
		String wsjfFieldForUnplannedFeatures = null;
		String syncId = null;

		AlmAccount almAccount = null;
		Gson gson = new Gson();
		try {
			HashMap<String, Object> reqbody = gson.fromJson(payload, new TypeToken<HashMap<String, Object>>(){}.getType());

			itemIds = (String) reqbody.get("ids");

			almAccountId = (String) reqbody.get("almAccId");
			almAccount = (AlmAccount) almAccountRepository.findOne(almAccountId);

			 field = (String) reqbody.get("field");
			 wsjfFieldForUnplannedFeatures = (String) reqbody.get("wsjfFieldForUnplannedFeatures");
			syncId = (String) reqbody.get("syncId");
			

			
			String json = null;
			if(PropertyValidator.isValid(wsjfFieldForUnplannedFeatures)) {
				json = tfsUtils.getItems("1",itemIds,"fields="+field+","+wsjfFieldForUnplannedFeatures,almAccount);

			}else {
				json = tfsUtils.getItems("1",itemIds,"fields="+field,almAccount);

			}
			
			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, json, pushResponseRepository, true);
		} catch (Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", e);

			LOGGER.error("Exception ::   : " + exp.get("error"));

			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId,
					gson.toJson(exp), pushResponseRepository, true);
		}
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done", true);
		KendisUtils.pushProgressUpdates("WSJF_DATA", syncId,
				gson.toJson(done), pushResponseRepository, false);

		return new ResponseEntity<>("success", HttpStatus.OK);

	}
	
	@RequestMapping(value = "/updateTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTFSItemsScore(
			@RequestBody String payload) {


		Gson gson = new Gson();
		List<HashMap<String, Object>> requestMap = gson.fromJson(payload, new TypeToken<List<HashMap<String, Object>>>(){}.getType());
		
		ArrayList<String> idsList = new ArrayList<String>();
		HashMap<String, Object> itemsMapByScore = new HashMap<String, Object>();
		for(int i = 0;i<requestMap.size();i++) {
			String id = (String) requestMap.get(i).get("itemID");
			Double score = (Double) requestMap.get(i).get("score");
			idsList.add(id);
			itemsMapByScore.put(id, score);
			 
		}
		
		ArrayList<Item> savedItems = (ArrayList<Item>) itemRepository.findByTfsIdIn(idsList);
		
		savedItems.forEach(item -> {
			item.setAlmScoreField((Double)itemsMapByScore.get(item.getTfsId()));
		});
		
		itemRepository.save(savedItems);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items", itemsMapByScore);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/tfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults1(
			@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();

		String itemIds = null;
		String almAccountId = null;
		AlmAccount almAccount = null;
		try {
			Gson g = new Gson();
			HashMap<String, Object> reqbody = g.fromJson(payload, new TypeToken<HashMap<String, Object>>(){}.getType());

			itemIds = (String) reqbody.get("itemIds");

			almAccountId = (String) reqbody.get("almAccountId");
			almAccount = (AlmAccount) almAccountRepository.findOne(almAccountId);

			responseJson.put("items", tfsUtils.getItems("1", itemIds,
					almAccount));

		} catch (BradevanJiraException vJe) {

			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());

			return new ResponseEntity<Object>(responseJson,
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSSearchResults(
			@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();

		try {

			String tfsIds = null;
			String almAccountId = null;
			AlmAccount almAccount = null;

			Gson g = new Gson();
			HashMap<String, Object> reqbody = g.fromJson(payload, new TypeToken<HashMap<String, Object>>(){}.getType());

			tfsIds = (String) reqbody.get("ids");

			almAccountId = (String) reqbody.get("almAccountId");
			almAccount = (AlmAccount) almAccountRepository.findOne(almAccountId);

			responseJson.put("success", true);

			responseJson.put("tfsitems", tfsUtils.getItems("1", tfsIds,
					almAccount));

		} catch (BradevanJiraException vJe) {

			responseJson.put("success", false);
			responseJson.put("almError", vJe);

			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/getTfsProjectWorkItemsJson", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTfsProjectWorkItemsJson(
			@RequestBody HashMap<String, Object> reqbody) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		HashMap<String, ArrayList<String>> itemsJson = new HashMap<String, ArrayList<String>>();

		try {

			String almId = (String) reqbody.get("almAccId");
			String qid = (String) reqbody.get("wiql");
			Gson gson = new Gson();
			List<String> tfsIds = new ArrayList<String>();
			AlmAccount almAccount = (AlmAccount) almAccountRepository.findOne(almId);

			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,
					almAccount, false);
			String responseStr = "";
			if (PropertyValidator.isValid(tfsResponse)) {
				responseStr = tfsResponse.getContent();

				JSONObject responseObj = new JSONObject(responseStr);
				String queryType = responseObj.getString("queryType");
				if (PropertyValidator.isValid(queryType)
						&& queryType.equals("flat")) {

					JSONArray workItemsArray = responseObj
							.getJSONArray("workItems");

					for (int i = 0; i < workItemsArray.length(); i++) {

						JSONObject wiObject = workItemsArray.getJSONObject(i);

						String itemId = wiObject.getString("id");

						tfsIds.add(itemId);

					}

					responseJson.put("workItemsArray",
							gson.toJson(responseObj.get("workItems")));

				}

				String idsItemStr = String.join(",", tfsIds);
				responseJson.put("items", tfsUtils.getItems("1", idsItemStr,
						almAccount));

			} else {

				responseJson.put("status", "failure");
				responseJson.put("reason", "Invalid WIQL");
			}

		} catch (BradevanJiraException vJe) {

			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid response from server");
			responseJson.put("error", vJe.getAlmError());

			return new ResponseEntity<Object>(responseJson,
					HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

}
