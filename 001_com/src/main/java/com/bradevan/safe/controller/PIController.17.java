package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	
	@Autowired
	private AuditLogRepository auditLogRepository;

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
    
    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
    
    @Autowired
	private UserService userService;
    
	@RequestMapping(value = "/savetfsquery", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveQuery(@RequestBody final HashMap<String, Object> reqbody) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HashMap<String, Object> responseJson = new HashMap<>();
				String almAccountId = (String) reqbody.get("almAccountId");
				String filterStr = (String) reqbody.get("filter");
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String metaMap = (String) reqbody.get("metaMap");
				String itemsIdsStr = (String) reqbody.get("itemIds");
				String syncId= (String) reqbody.get("syncId");
				
				ObjectMapper mapper = new ObjectMapper(); 
				TFSFilter filter = null;
				try {
					filter = mapper.readValue(filterStr, TFSFilter.class);

					AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
					filter.setTfsId(UUID.randomUUID().toString());
					filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
					filter = tfsFilterRepository.save(filter);
					if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
						AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount))
							almAccount = taggedAlmAccount;
					}

					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

					Session session = sessionBoard.getSession();

					TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
					if (configuration.getFeatureFilters() == null) {
						configuration.setFeatureFilters(new ArrayList<>());
					}
					configuration.getFeatureFilters().add(filter);
					tfsAlmConfigurationsRepository.save(configuration);

					responseJson.put("configuration", configuration);
					if (PropertyValidator.isValid(itemsIdsStr)) {
						tfSservice.fetchTFSItems(Arrays.asList(itemsIdsStr.split("\\s*,\\s*")), sessionBoardId,
								filter.getLinkTypes(), filter.getIssueType(), filter, null, almAccount, null);

					}

					mapper = new ObjectMapper();
					String _filterStr = mapper.writeValueAsString(filter);
					responseJson.put("filter", _filterStr);
					mapper = new ObjectMapper();
					userService.setOnboardingMeta("Get_Features_from_Jira", true);
					responseJson.put("success", true);
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
				

				} catch (JsonParseException e) {
					mapper = new ObjectMapper();
					responseJson.put("success", false);
					responseJson.put("almError", e);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				} catch (JsonMappingException e) {
					mapper = new ObjectMapper();
					responseJson.put("success", false);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				} catch (IOException e) {
					mapper = new ObjectMapper();
					responseJson.put("success", false);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				}
				
				
			}
		}).start();
		
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}
	
	@RequestMapping(value = "/fetchtfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSItems(@RequestBody HashMap<String, Object> reqbody){
		
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);

		String itemIdsStr = (String) reqbody.get("itemIds");
		String sessionId = (String) reqbody.get("sessionId");

		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String almAccountId = (String) reqbody.get("almAccountId");
		String tfsSprintPath = (String) reqbody.get("tfsSprintPath");
		String tfsAreaPath = (String) reqbody.get("tfsAreaPath");
		String filterStr = null;
		boolean removeItemsFromKanbanItems = false;
		if (reqbody.containsKey("removeItemsFromKanbanItems"))
			removeItemsFromKanbanItems = (Boolean) reqbody.get("removeItemsFromKanbanItems");
		if (reqbody.get("filter") != null)
			filterStr = (String) reqbody.get("filter");
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		String metaMap = (String) reqbody.get("metaMap");
		IssueType issueType = null;
		String issueTypeStr = null;
		String parentId = (String) reqbody.get("parentId");
		String teamContainerStr = (String) reqbody.get("teamContainer");
		if (reqbody.get("issueType") != null)
			issueTypeStr = (String) reqbody.get("issueType");
		ObjectMapper mapper = new ObjectMapper();
		@SuppressWarnings("unchecked")
		ArrayList<String> linkTypes = (ArrayList<String>) reqbody.get("linkTypes");
		try {

			TFSFilter filter = null;
			TeamContainer teamContainer = null;
			try {
				if (issueTypeStr != null)
					issueType = mapper.readValue(issueTypeStr, IssueType.class);
				if (filterStr != null)
					filter = mapper.readValue(filterStr, TFSFilter.class);
				if (teamContainerStr != null)
					teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
			} catch (JsonParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (JsonMappingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			if (PropertyValidator.isValid(itemIdsStr)) {
				if (PropertyValidator.isValid(filter)) {
					filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
					if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
						AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount))
							almAccount = taggedAlmAccount;
					}
				} else {
					AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(UserContextUtil.getUserContext().getLoggedInUser(), almAccount);
					if (PropertyValidator.isValid(taggedAlmAccount))
						almAccount = taggedAlmAccount;
				}

				if (PropertyValidator.isValid(parentId)) {
					List<String> itemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
					List<SessionBoard> sessionBoardIds = new ArrayList<>();
					sessionBoardIds.add(new SessionBoard(sessionBoardId));
					List<Item> items = itemRepository.findBySessionBoardsInAndTfsIdInAndType(sessionBoardIds, itemIds, Item.USER_STORY);
					if (PropertyValidator.isValid(items)) {
						responseJson.put("success", false);
						responseJson.put("reason", "AlreadyExist");
						
						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
					}

					tfSservice.fetchTFSSubItems(itemIds, sessionBoardId, linkTypes, parentId, teamContainer, issueType, metaMap, almAccount, tfsSprintPath, tfsAreaPath);

				} else {

					if (removeItemsFromKanbanItems && sessionId != null) {

						Session session = sessionRepository.findById(sessionId);

						List<String> itemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
						HashMap<String, String> itemIdsMap = new HashMap<>();

						for (String tfsId : itemIds) {
							itemIdsMap.put(tfsId, tfsId);
						}

						if (PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
							for (int i = 0; i < session.getItemsAddedFromKanban().size(); i++) {
								@SuppressWarnings("unchecked")
								Map<String, String> itemMap = (Map) session.getItemsAddedFromKanban().get(i);
								if (itemIdsMap.containsKey(itemMap.get("itemId"))) {
									session.getItemsAddedFromKanban().remove(i);
									i--;
								}
							}
							sessionRepository.save(session);
						}

					}

					tfSservice.fetchTFSItems(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), sessionBoardId, linkTypes, issueType,
							filter, metaMap, almAccount, null);
				}
				responseJson.put("success", true);
				userService.setOnboardingMeta("Get_Features_from_Jira", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

			

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
 
		
	}
	
	
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/fetchAndSaveTFSFilter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchtAndSaveTFSFilter(@RequestBody final String payload) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson g = new Gson();
				TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

				String syncId= (String) reqbody.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<>();

				try {
					String itemIdsStr = (String) reqbody.get("itemIds");

					String sessionBoardId = (String) reqbody.get("sessionBoardId");
					String almAccountId = (String) reqbody.get("almAccountId");
					
					String metaMap = (String) reqbody.get("metaMap");
					

					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

					Session session = sessionBoard.getSession();

					ObjectMapper mapper = new ObjectMapper();
					TFSFilter filter = null;
					String filterJson = (String) reqbody.get("filter");
					try {

						filter = mapper.readValue(filterJson, TFSFilter.class);

					} catch (JsonParseException e) {

					} catch (JsonMappingException e) {

					} catch (IOException e) {

					} 
					if (PropertyValidator.isValid(filter)) {

						AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
						filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
						filter = tfsFilterRepository.save(filter);
						if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
							AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
							if (PropertyValidator.isValid(taggedAlmAccount))
								almAccount = taggedAlmAccount;
						}

						TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
						if (configuration.getFeatureFilters() == null) {
							configuration.setFeatureFilters(new ArrayList<>());
						}
						configuration.getFeatureFilters().add(filter);
						tfsAlmConfigurationsRepository.save(configuration);

						responseJson.put("configuration", configuration);
						if (PropertyValidator.isValid(itemIdsStr)) {
							tfSservice.fetchTFSItems(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), sessionBoardId,
									filter.getLinkTypes(), filter.getIssueType(), filter,null, almAccount, null);

						}

						mapper = new ObjectMapper();
						String filterStr = mapper.writeValueAsString(filter);
						mapper = new ObjectMapper();
					
						responseJson.put("success", true);
						responseJson.put("filter", filterStr);
						String content = mapper.writeValueAsString(responseJson);
						userService.setOnboardingMeta("Get_Features_from_Jira", true);
						onResyncComplete(syncId, "", content, "SaveTfsFilterPoll");
						
					} 
					if (PropertyValidator.isValid(filter)) {
						AuditLog auditLogObject = new AuditLog(sessionBoardId,
								"FILTER_ADD",
								null);
						JSONObject auditResource = new JSONObject();
						auditResource.put("name", filter.getName());
						auditResource.put("tfsId", filter.getId());
						auditLogObject.setAuditResource(auditResource.toString());
						auditLogRepository.save(auditLogObject);
					}
				} catch (BradevanJiraException vJe) {
					responseJson.put("success", false);
					responseJson.put("almError", vJe);
					ObjectMapper mapper = new ObjectMapper();
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsFilterPoll");
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
					
				} catch (JsonProcessingException e1) {
					LOGGER.error(StringUtils.getTraceString(e1));
				}

			}
		}).start();
		
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}
	
	


	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts() {
		HashMap<String, Object> responseJson = new HashMap<>();
		List<AlmAccount> alms = almAccountRepository.findByType("tfs");
		if (alms != null && alms.size() > 0) {
			responseJson.put("count", alms.size());
			responseJson.put("accounts", alms);
		} else {
			responseJson.put("count", 0);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value = "/removeFilter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeFilter( @RequestBody final String payload){
		HashMap<String, Object> responseJson = new HashMap<>();
		
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
	
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String metaMap = (String) reqbody.get("metaMap");
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);

		Session session = board.getSession();
		String filterId = (String) reqbody.get("filterId");
		try {

			if (filterId != null) {

				
				tfsFilterRepository.delete(filterId);
				TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
				List<TFSFilter> filters = configuration.getFeatureFilters();
				TFSFilter filter = null;
				for (int i = 0; i < filters.size(); i++) {
					filter = filters.get(i);
					if (filter.getId().equals(filterId)) {
						filters.remove(i);
						break;
					}
					filter = null;
				}
				configuration.setFeatureFilters(filters);
				tfsAlmConfigurationsRepository.save(configuration);
				responseJson.put("success", true);
				responseJson.put("configuration", configuration);
				if (filter != null) {
					
					
					String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

					Query query = new Query();
					query.addCriteria(Criteria.where("archive").is(false));
					query.addCriteria(Criteria.where("tenant").is(tenant));
					query.fields().include("_id");
					query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
					query.addCriteria(Criteria.where("tfsFilter").is(filter.getTfsId()));

					query.addCriteria(Criteria.where("type").is(Item.FEATURE));

					DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
							.find(query.getQueryObject());

					List<DBObject> parents = dbCursorPrefix.toArray();

					if (PropertyValidator.isValid(parents)) {
						ArrayList<String> allIds = new ArrayList<>();
						ArrayList<ObjectId> parentIds = new ArrayList<>();

						parents.forEach(pi -> {
							String id = String.valueOf(pi.get("_id"));
							parentIds.add(new ObjectId(id));
							allIds.add(id);
						});

						Query query2 = new Query();
						query2.addCriteria(Criteria.where("archive").is(false));
						query2.addCriteria(Criteria.where("tenant").is(tenant));

						query2.addCriteria(Criteria.where("parent.$id").in(parentIds));

						DBCursor dbCursorPrefix1 = customRepositoryImpl.getMongoTemplate().getCollection("item")
								.find(query2.getQueryObject());

						List<DBObject> children = dbCursorPrefix1.toArray();
						if (PropertyValidator.isValid(children)) {
							children.forEach(ci -> allIds.add(String.valueOf(ci.get("_id"))));
						}

						if (PropertyValidator.isValid(allIds)) {

							customRepositoryImpl.saveLogsForDeletedItems(itemRepository.deleteByIdIn(allIds));
						}
					}
				}
				
				JSONObject pushJson = new JSONObject();
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
				if (PropertyValidator.isValid(filter)) {
					AuditLog auditLogObject = new AuditLog(sessionBoardId,
							"FILTER_REMOVED",
							null);
					JSONObject auditResource = new JSONObject();
					auditResource.put("name", filter.getName());
					auditResource.put("tfsId", filter.getId());
					auditLogObject.setAuditResource(auditResource.toString());
					auditLogRepository.save(auditLogObject);
				}
				
			} else {
				responseJson.put("success", false);

			}

		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);

		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

}
