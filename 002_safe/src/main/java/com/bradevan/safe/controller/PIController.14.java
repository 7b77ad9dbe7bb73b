package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller handles all the requests by Frontend for PI Session
 */

@RestController
@RequestMapping("/pi")
public class PIController 
{

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	/** pushResponseRepository - For Kendis to fetch and push updates */
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	/**auditLogRepository - For Persisting and Fetching data to AuditLog table in database*/
	@Autowired
	private AuditLogRepository auditLogRepository;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSFilterRepository tfsFilterRepository;


	/**
	 * This method is used to update the tfs filter
	 * 
	 * @param requestBody contains details to update the tfs filter
	 * @return - The saved TFS filter
	 */
	@RequestMapping(value = "/updateTfsFilter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTfsFilter(@RequestBody HashMap<String,Object> requestBody){
		try{

			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			String filterId = (String) requestBody.get("id");
			String tfsId = (String) requestBody.get("tfsId");
			String name = (String) requestBody.get("name");
			Boolean isWiql = (Boolean) requestBody.get("isWiql");
			String htmlUrl = (String) requestBody.get("htmlUrl");
			String queryJSON = (String) requestBody.get("queryJSON");
			TFSFilter saveTfsFilter = (TFSFilter)  tfsFilterRepository.findOne(filterId);
			if(PropertyValidator.isValid(saveTfsFilter)) {
				if(PropertyValidator.isValid(saveTfsFilter.getTfsId())){
					if(saveTfsFilter.getOldTfsIds() == null) {
						saveTfsFilter.setOldTfsIds(new ArrayList<String>());
					}
					if(!saveTfsFilter.getOldTfsIds().contains(saveTfsFilter.getTfsId())) {
						saveTfsFilter.getOldTfsIds().add(saveTfsFilter.getTfsId());
					}
				}

				if(requestBody.containsKey("wiqlParams") && Boolean.TRUE.equals(requestBody.get("wiqlParams"))) {

					String workItemType = (String) requestBody.get("workItemType");
					String iterationPath = (String) requestBody.get("iterationPath");
					String iterationPathId = (String) requestBody.get("iterationPathId");
					String areaPath = (String) requestBody.get("areaPath");
					String areaPathId = (String) requestBody.get("areaPathId");
					queryJSON = AlmUtils.createWIQLQuery(requestBody);
					Object _state = requestBody.get("state");

					String iterationPathOp = (String) requestBody.get("iterationPathOp");
					String areaPathOp = (String) requestBody.get("areaPathOp");
					String stateOp = (String) requestBody.get("stateOp");

					isWiql = true;
					saveTfsFilter.setMoreInfo(new HashMap<>());
					saveTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
					saveTfsFilter.getMoreInfo().put("areaPathOp", areaPathOp);
					saveTfsFilter.getMoreInfo().put("stateOp", stateOp);
					saveTfsFilter.getMoreInfo().put("itemType", workItemType);
					saveTfsFilter.getMoreInfo().put("areaPath", areaPath);
					saveTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
					saveTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
					saveTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
					saveTfsFilter.getMoreInfo().put("state", _state);
				}

				saveTfsFilter.setTfsId(tfsId);
				saveTfsFilter.setName(name);
				saveTfsFilter.setIsWiql(isWiql);
				saveTfsFilter.setHtmlUrl(htmlUrl);
				saveTfsFilter.setQueryJSON(queryJSON);
				saveTfsFilter = (TFSFilter)  tfsFilterRepository.save(saveTfsFilter);

				responseJson.put("success", true);
				responseJson.put("filter",saveTfsFilter);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		}catch(Exception e){
			LOGGER.error("Error updating TFS filter: " + StringUtils.getTraceString(e));
			/* Building AlmError Object */
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("An unexpected error occurred while updating the TFS filter.");
			almerr.setHttpErrorCode(500);

			return new ResponseEntity<Object>(almerr, HttpStatus.INTERNAL_SERVER_ERROR);
		}


	}
	
	@RequestMapping(value = "/createItemInTFS/{pid}")
	@ResponseBody
	public ResponseEntity<Object> createDummyItemInTFS(@PathVariable String pid){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/updateItemInTFS/{itemId}")
	@ResponseBody
	public ResponseEntity<Object> updateItemInTFS(@PathVariable String itemId){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/preview-sprint", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWiqlLDataForSprint(@RequestBody HashMap<String,Object> payload){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almId = (String)payload.get("almAccId");
	  	String qid = (String)payload.get("wiql"); 
	  	String syncId = (String)payload.get("syncId");
	  	String piSessionId = (String) payload.get("piSessionId");
		String max = (String)payload.get("max");
		Gson gson = new Gson();
		TFSResponse tfsResponse;
	  	try {
			AlmAccount almAccount = (AlmAccount) almAccountRepository.findOne(almId);
			tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			if (PropertyValidator.isValid(tfsResponse)) {
				responseJson.put("data", tfsResponse.getContent());
				JSONObject responseObj = new JSONObject(tfsResponse.getContent());
				
				List<String> itemIds = new ArrayList<>();
	
				JSONArray workItemsArray = responseObj.getJSONArray("workItems");
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					String itemId = wiObject.getString("id");
					itemIds.add(itemId);
					// With "max" set, only the first item is taken
					if (max != null)
						break;
				}
	
				List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
				for (List<String> subItemIds : subSetIds) {
					String idsItemStr = String.join(",", subItemIds);
					KendisUtils.pushProgressUpdates("JQL", syncId, tfsUtils.getItems("1", idsItemStr, almAccount), pushResponseRepository, true);
				}
			} else {
				responseJson.put("data", "{}");
			}
			//Saving the comparison details in auditlog
			AuditLog auditLogObject = new AuditLog(piSessionId, "SPRINT_COMPARED");
			auditLogRepository.save(auditLogObject);
		} catch (Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			LOGGER.error("Exception while Wiql ::   : "+ exp.get("error"));
			KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(exp), pushResponseRepository, false);
		}
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done", true);
		KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(done), pushResponseRepository, false);
	  	return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	/**
	 * Method to get the items based on tfs query
	 * @param payload - Sets the requestbody in a map
	 * @return - "success"; the items are pushed asynchronously on the channel given by syncId
	 */
	@RequestMapping(value = "/tfsquery", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults(@RequestBody HashMap<String,Object> payload){

		new Thread(new Runnable() {
			public void run() {
				String syncId = (String) payload.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				try {
					String almId = (String)payload.get("almId");
					String pid = (String)payload.get("pid");
					String qid = (String)payload.get("qid");
					String isquery = (String)payload.get("isquery");
					String queryType = (String) payload.get("queryType");
					AlmAccount almAccount = (AlmAccount) almAccountRepository.findOne(almId);
					String responseStr;
					if(isquery.equals("true")) {


						TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,almAccount, false);
						if(tfsResponse == null) {
							responseJson = new HashMap<String, Object>();
							responseJson.put("success", false);
							responseJson.put("error", "Invalid Response");

							ObjectMapper mapper = new ObjectMapper();
							try {
								String content = mapper.writeValueAsString(responseJson);
								onResyncComplete(syncId, "", content, "FetchTfsQuery");
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							}
							return;
						}
						responseStr = tfsResponse.getContent();
					} else {
						responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid,qid,almAccount);
					}
					JSONObject responseObj = new JSONObject(responseStr);
					queryType = responseObj.getString("queryType");
					List<String> itemIds = new ArrayList<>();
					List<String> relations = new ArrayList<>();

					if(queryType.equals("flat")) {

						JSONArray workItemsArray = responseObj.getJSONArray("workItems");
						for(int i=0; i<workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");
							itemIds.add(itemId);
						}
					}else {
						JSONObject responseObject = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for(int i=0; i<workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject sourceObject = null ;
							JSONObject targetObject = null ;
							String relation = null;
							if(wirObject.isNull("source") && !wirObject.isNull("target")) {
								//Relation-Target-Id
								targetObject = wirObject.getJSONObject("target");
							}
							if(!wirObject.isNull("rel"))
								relation = wirObject.getString("rel");
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");
								itemIds.add(itemId);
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

						responseObject.put("workItems", workItemsArray);
						responseObject.put("queryType", responseObj.getString("queryType"));
						responseStr = responseObject.toString();
					}

					/* Getting project list */
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjectStr)) {
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						dataObjects.getString("count");
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0; i<projectsArray.length(); i++) {
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.getString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName,projectId);
						}
					}

					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
					Set<HashMap<String, String>> projects = new HashSet<>();
					Map<String, String> projectsMapResponse = new HashMap<String,String>();
					for (List<String> subItemIds : subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							dataObjects.getString("count");
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for (int i = 0; i <itemsArray.length(); i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								String projectId = "";
								projectsMapResponse.put(areaPath,projectsMap.get(areaPath));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					for(String projectName : projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<>();
						project.put("id",projectsMapResponse.get(projectName));
						project.put("name", projectName);
						projects.add(project);
					}

					responseJson.put("items",responseStr);
					responseJson.put("projects", projects);
					responseJson.put("relations", relations);

					ObjectMapper mapper = new ObjectMapper();
					responseJson.put("success", true);
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId,"",content,"FetchTfsQuery");
				}
				catch (BradevanJiraException vJe) {
					responseJson.put("success", false);
					responseJson.put("almError", vJe);

					ObjectMapper mapper = new ObjectMapper();
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId,"",content,"FetchTfsQuery");
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}

				catch(JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}

			}
		}).start();

		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	@RequestMapping(value = "/validateTfsQueryForCopyBoard", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> validateTfsQueryForCopyBoard(@RequestBody HashMap<String,Object> payload){

		new Thread(new Runnable() {
			public void run() {
				String syncId = (String) payload.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				try {
					String almId = (String)payload.get("almId");
					String pid = (String)payload.get("pid");
					String qid = (String)payload.get("qid");
					String isquery = (String)payload.get("isquery");
					String queryType = (String) payload.get("queryType");
					AlmAccount almAccount = (AlmAccount) almAccountRepository.findOne(almId);
					String responseStr;
					if(isquery.equals("true")) {
						String wiql = AlmUtils.createWIQLQuery(payload);
						String queryStr = "{query:\""+wiql+"\"}";
						TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr,almAccount, false);
						if(tfsResponse == null) {
							responseJson = new HashMap<String, Object>();
							responseJson.put("success", false);
							responseJson.put("error", "Invalid Response");
							sendSyncResponse(syncId, responseJson);
							return;
						}
						responseStr = tfsResponse.getContent();
					} else {
						responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid,qid,almAccount);
					}
					JSONObject responseObj = new JSONObject(responseStr);
					queryType = responseObj.getString("queryType");
					List<String> itemIds = new ArrayList<>();
					List<String> relations = new ArrayList<>();

					if(queryType.equals("flat")) {

						JSONArray workItemsArray = responseObj.getJSONArray("workItems");
						for(int i=0; i<workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.getString("id");
							itemIds.add(itemId);
						}
					}else {
						JSONObject responseObject = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for(int i=0; i<workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject targetObject = null ;
							String relation = null;
							if(wirObject.isNull("source") && !wirObject.isNull("target")) {
								//Relation-Target-Id
								targetObject = wirObject.getJSONObject("target");
							}
							if(!wirObject.isNull("rel"))
								relation = wirObject.getString("rel");
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.getString("id");
								String itemURL = targetObject.getString("url");
								itemIds.add(itemId);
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

						responseObject.put("workItems", workItemsArray);
						responseObject.put("queryType", responseObj.getString("queryType"));
						responseStr = responseObject.toString();
					}

					/* Getting project list */
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjectStr)) {
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						dataObjects.getString("count");
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0; i<projectsArray.length(); i++) {
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.getString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName,projectId);
						}
					}

					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
					Set<HashMap<String, String>> projects = new HashSet<>();
					Map<String,String> projectsMapResponse = new HashMap<>();
					for (List<String> subItemIds : subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1",idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for(int i=0; i<itemsArray.length(); i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								projectsMapResponse.put(areaPath,projectsMap.get(areaPath));
							}
						}catch(JSONException e1) {
							LOGGER.error(StringUtils.getTraceString(e1));
						}
					}

					for(String projectName : projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<>();
						project.put("id",projectsMapResponse.get(projectName));
						project.put("name", projectName);
						projects.add(project);
					}

					responseJson.put("items",responseStr);
					responseJson.put("projects", projects);
					responseJson.put("relations", relations);

					responseJson.put("success", true);
					sendSyncResponse(syncId, responseJson);
				}
				catch (BradevanJiraException vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson.put("success", false);
					responseJson.put("almError", vJe);

					sendSyncResponse(syncId, responseJson);
				}

				catch(JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	private void sendSyncResponse(String syncId, HashMap<String,Object> responseJson) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			String content = mapper.writeValueAsString(responseJson);
			onResyncComplete(syncId,"",content,"FetchTfsQuery");
		} catch (JsonProcessingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
}
