package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.WriteResult;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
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
@RequestMapping("/plan")
public class PlanController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ConversationRepository conversationRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private TeamContainerRepository teamContainerRepository;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ExportService exportService;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    protected Item savedItem = null;

    protected Item item = null;

    @Autowired
    private CompanyRepository companyRepository;

	@RequestMapping(value = "/old-links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getUnLinkedDependencies(@RequestBody HashMap<String, Object> param) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			HashMap<String, Object> response = new HashMap<>();
			List<Boolean> archive = new ArrayList<>();

			archive.add(true);
			archive.add(false);

			String sessionBoardId = (String) param.get("sessionBoardId");
			List<String> sessionBoardIds = (List<String>) param.get("sessionBoardIds");
			List<String> ids = (List<String>) param.get("linkIds");
			Query query = new Query();
			query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
			query.addCriteria(Criteria.where("_id").not().in(KendisUtils.getListAsObjectIds(ids)));
			query.addCriteria(Criteria.where("archive").in(archive));
			DBCursor cursor = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").find(query.getQueryObject());
			List<DBObject> links = cursor.toArray();
			HashMap<String, TeamContainer> tcMap = new HashMap<>();
			Set<String> tcIds = new HashSet<String>();
			Map<String, Boolean> idsMap = new HashMap<>();

			// get linked TC's team
			for (int i = 0; i < links.size(); i++) {
				String id = String.valueOf(links.get(i).get("_id"));
				links.get(i).put("id", id);
				DBRef wfStatusRef = (DBRef) links.get(i).get("wfStatus");
				DBRef reporterRef = (DBRef) links.get(i).get("reporter");
				DBRef responsibleRef = (DBRef) links.get(i).get("responsible");
				if (wfStatusRef != null) {
					links.get(i).put("wfStatus", String.valueOf(wfStatusRef.getId()));
				}
				if (reporterRef != null) {
					links.get(i).put("reporter", String.valueOf(reporterRef.getId()));
				}
				if (responsibleRef != null) {
					links.get(i).put("responsible", String.valueOf(responsibleRef.getId()));
				}

				tcIds.add((String) links.get(i).get("sourceTeamContainerId"));
				tcIds.add((String) links.get(i).get("targetTeamContainerId"));
				idsMap.put(id, true);

				ArrayList<String> conversationsIds = new ArrayList<String>();
				List<DBRef> conversationsRef = (List<DBRef>) links.get(i).get("conversations");
				List<DBRef> watcherListRef = (List<DBRef>) links.get(i).get("watcherList");
				List<Watcher> watchers = new ArrayList<Watcher>();
				if (PropertyValidator.isValid(conversationsRef)) {
					for (int j = 0; j < conversationsRef.size(); j++) {
						conversationsIds.add((String.valueOf(conversationsRef.get(j).getId())));
					}
					if (PropertyValidator.isValid(conversationsIds)) {
						List<Conversation> conv = (List<Conversation>) conversationRepository.findAll(conversationsIds);
						if(PropertyValidator.isValid(conv)){
							links.get(i).put("conversations", conv);
						}
					}
				}
				if (PropertyValidator.isValid(watcherListRef)) {
					for (int j = 0; j < watcherListRef.size(); j++) {
						watchers.add(new Watcher(String.valueOf(watcherListRef.get(j).getId())));
					}
					links.get(i).put("watcherList", watchers);
				}
			}
			List<String> tenants = new ArrayList<>();
			tenants.add(null);
			tenants.add(tenant);
			List<TeamContainer> tcs = teamContainerRepository.findByIdInAndTenantIn(tcIds,tenants);
			if (PropertyValidator.isValid(tcs)) {
				for (int i = 0; i < tcs.size(); i++) {
					tcMap.put(tcs.get(i).getId(), tcs.get(i));
				}
			}

			response.put("lostLinks", links);
			response.put("lostTCS", tcMap);
			response.put("idsMap", idsMap);
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/recover/old-link")
	public void recoverUnLinkedDependency(@RequestBody  String itemLinkId){
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").is(new ObjectId(itemLinkId)));
		DBCursor cursor = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").find(query.getQueryObject());
		if(cursor.size() > 0) {
			DBObject link = cursor.next();
			link.put("archive", false);
			customRepositoryImpl.getMongoTemplate().getCollection("itemLink").save(link);
		}
	}

	@RequestMapping(value = "/remove/old-link")
	@ResponseBody
	public ResponseEntity<Object> removeUnLinkedDependency(@RequestBody  String itemLinkId){
		//remove the item link with the given id
		WriteResult wr = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").remove(new BasicDBObject("_id", new ObjectId(itemLinkId)));
		return new ResponseEntity<>(wr, HttpStatus.OK);
	}
	
    @RequestMapping(value = "/jira/{almAccountId}/issue/{jiraId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getJiraFields(@PathVariable("almAccountId") String almAccountId, @PathVariable("jiraId") String jiraId) {
        try {
        	AlmAccount almAccount = almAccountRepository.findById(almAccountId);
        	return new ResponseEntity<Object>(almSyncService.retrieveJiraIssueById(jiraId, almAccount), HttpStatus.OK);
        } catch(Exception e) {
            String err = StringUtils.getTraceString(e);
            LOGGER.error(err);
            HashMap<String,Object> responseJson = new HashMap<String,Object>();
            if(e instanceof BradevanJiraException) {
            	responseJson.put("kendisError", ((BradevanJiraException) e).getAlmError());	
            } else {
            	responseJson.put("kendisError", e);       
            }
            return new ResponseEntity<Object>(responseJson,HttpStatus.OK);  
        }
    }
    
    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    @Deprecated
	public void refreshBoard(@RequestBody HashMap<String, Object> param) {
    	Gson g = new Gson();
    	
		Boolean isReadOnly = Boolean.parseBoolean("" + param.get("isReadOnly"));
		String syncId = (String) param.get("syncId");
		String sessionBoardId = (String) param.get("sessionBoardId");
		
		Map<String, Object> filterResult = new HashMap<>();
		AlmAccount almAccount = null;
		HashMap<String, Object> pushDate = new HashMap<>();

		try {
			filterResult = almSyncService.refreshData(param);
			almAccount = (AlmAccount) filterResult.get("almAccount");
			filterResult.remove("almAccount");
			pushDate.put("ReFreshInfo", filterResult);
			
		} catch (BradevanJiraException vJe) {
			//sending failed push
			KendisUtils.onResyncError(syncId, "/refresh", vJe.getMessage(), sessionBoardId, pushResponseRepository);
			pushDate.put("hasError", true);
		} catch (Exception e) {
			String err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			pushDate.put("kendisError", err);
			KendisUtils.onResyncError(syncId, "/refresh", g.toJson(pushDate), sessionBoardId, pushResponseRepository);
			pushDate.put("hasError", true);
			
		}

		KendisUtils.onResyncComplete(syncId, "/filter/refresh", g.toJson(pushDate), isReadOnly, almAccount, sessionBoardId , pushResponseRepository);
	}

	@RequestMapping(value = "/enableViewers/{count}", method = RequestMethod.GET)
	public ResponseEntity<Object> enableViewerFeature(@PathVariable("count") String viewerCount){
		HashMap<String,Object> responseJson = new HashMap<>();
		String cid =  UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findById(cid);
		if(PropertyValidator.isValid(company) && PropertyValidator.isValid(viewerCount)) {
			company.setGuestEnabled(true);
			company.setGuestUserCount(Long.parseLong(viewerCount));
			companyRepository.save(company);
			responseJson.put("viewers", true);
			responseJson.put("viewerCount", viewerCount);
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/disableViewers", method = RequestMethod.GET)
	public ResponseEntity<Object> enableViewerFeature(){
		HashMap<String,Object> responseJson = new HashMap<>();
		String cid =  UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company = companyRepository.findById(cid);
		if(PropertyValidator.isValid(company)) {
			company.setGuestEnabled(false);
			company.setGuestUserCount(0L);
			companyRepository.save(company);
			responseJson.put("viewers", false);
			responseJson.put("viewerCount", 0);
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/get-jira-fields-for-sos/{almId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getJiraFieldsForSos(@PathVariable("almId") String almAccountId){
		HashMap<String,Object> responseJson = new HashMap<>();
		AlmAccount almAccount = AlmUtils.getALMAcount(almAccountId, almAccountRepository);
		responseJson.put("jiraFields",almSyncService.retrieveJiraFieldsJSON(almAccount,false));
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/get-jiraproject-issuetypes", method = RequestMethod.POST)
	public ResponseEntity<Object> getJiraProjectMetaForItem(@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<>();
		String almAccountId = (String) requestBody.get("almAccountId");
		String itemId = (String) requestBody.get("itemId");
		Item item = itemRepository.findById(itemId);
		fetchItemJiraProject(almAccountId, item.getJiraProjectKey(), responseJson);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/flag-item", method = RequestMethod.POST)
	public ResponseEntity<Object> blockItems(@RequestBody Item inputItem)
	{
		HashMap<String, Object> responseJson = new HashMap<>();

		if(inputItem.getId() != null){
			final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy())
					.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
					.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> src == null ? null : new JsonPrimitive(src.getTime())).create();

			Item oldItem = itemRepository.findOne(inputItem.getId());
			Map<String, Object> meta = gsonExclusive.fromJson(inputItem.getMetaMap(), T.getType());
			savedItem = itemRepository.findOne(inputItem.getId());

			oldItem.setFlagged(inputItem.getFlagged());
			//merging jira custom fields
			if(PropertyValidator.isValid(inputItem.getJiraFieldMap())){
				List<ItemJiraFieldMap> fields = oldItem.getJiraFieldMap();
				if(!PropertyValidator.isValid(fields)) {
					fields = new ArrayList<>();
				}
				ItemJiraFieldMap oldField = null;
				//searching and replace flagged attribute in Jira's custom-field mapped to SOS flagged attribute
				String key = inputItem.getJiraFieldMap().get(0).getKey();
				for(int i=0; i<fields.size(); i++){
					if(fields.get(i).getKey().equals(key)){
						//deleting and saving it for undo
						oldField = fields.remove(i);
						break;
					}
				}
				if(Boolean.TRUE.equals(inputItem.getFlagged())){
					fields.add(inputItem.getJiraFieldMap().get(0));
				}
				else if(oldField != null) {
					oldField.setValue(null);
					oldItem.getJiraFieldMap().add(oldField);
				}
				oldItem.setJiraFieldMap(fields);
			}

			inputItem = oldItem;
			inputItem.setSuspendActivity(true);
			item = itemRepository.save(inputItem);

			SessionBoard sessionBoard = null;
			if(PropertyValidator.isValid(inputItem.getSessionBoards())){
				sessionBoard = sessionBoardRepository.findOne(inputItem.getSessionBoards().get(0).getId());
				meta.put("boardId", sessionBoard.getId());
			}
			if(sessionBoard != null && PropertyValidator.isValid(sessionBoard.getSession().getAlmEnabled()) && sessionBoard.getSession().getAlmEnabled() && PropertyValidator.isValid(savedItem.getJiraId())){
				Optional<String> optional = Optional.empty();
				saveItemInJira(sessionBoard, true, optional);
			}

			item.setMetaMap(gsonExclusive.toJson(meta));
			responseJson.put("item", inputItem);
			PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(), gsonExclusive.toJson(inputItem));
		}

		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/export/score-details", method = RequestMethod.POST)
	public ResponseEntity<Object> downloadScoreDetails(@RequestBody Map<String, Object> reqBody){
		try{
			String extension = "xls";
			int exportType = 1;
			if(PropertyValidator.isValid(reqBody.get("exportType")) && "csv".equalsIgnoreCase((String)reqBody.get("exportType"))){
				extension = "csv";
				exportType = 0;
			}
			String id = (String) reqBody.get("boardId");
			SessionBoard board = sessionBoardRepository.findOne(id);
			List<Item> orderedList = exportService.prepareDataForExport(id, board);
			List<Item> itemsToExport = new ArrayList<>();
			for (Item item : orderedList) {
				if(item.getType().equals("Feature")) {
					itemsToExport.add(item);
				}
			}
    	String filePath = exportService.exportWsjfDataTFS(itemsToExport, (String) reqBody.get("selectedColumns"), exportType, board);

		String cleanedSessionTitle = AlmUtils.cleanText((String) reqBody.get("boardName"));
		String downloadName = AlmUtils.cleanText(cleanedSessionTitle) + "." + extension;

		HashMap<String, Object> data = new HashMap<>();
		data.put("srcPath", URLEncoder.encode(filePath,"UTF-8"));
		data.put("name",downloadName);
			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JSONException e) {
	    	LOGGER.error(StringUtils.getTraceString(e));
	 	}

		return null;
	}

	@RequestMapping(value = "/get-item-history", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getItemHistory(@RequestBody String requestPayload){
		Gson g = new Gson();
		ObjectMapper mapper = new ObjectMapper();
		final TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String,Object> reqbody = g.fromJson(requestPayload, T.getType());
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String zoneOffset = (String) reqbody.get("zoneOffset");
		String itemIds = (String) reqbody.get("itemIds");
		List<String> itemIdsList = new ArrayList<>(Arrays.asList(itemIds.split(",")));
		List<DBObject> itemsCompletePathHistory = getItemsCompleteHistory(itemIdsList);
		new ArrayList<>();

		return new ResponseEntity<>(itemsCompletePathHistory,HttpStatus.OK);

	}

	private List<DBObject> getItemsCompleteHistory(List<String> itemsIds) {

		String currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(currentTenant));
		query.with(new Sort(Sort.Direction.ASC, "updatedOn"));

		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("itemId").in(itemsIds), Criteria.where("detail.originItemId").in(itemsIds));
		query.addCriteria(criteria);
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("itemLog").find(query.getQueryObject());
		List<DBObject> itemLogs = dbCursorPrefix.toArray();

		return itemLogs;
	}
  
}
