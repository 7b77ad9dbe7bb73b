package com.bradevan.safe.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/plan")
@org.springframework.web.bind.annotation.RestController
public class PlanController {


	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	
	/** The item repository. */
	@Autowired
	private ItemRepository itemRepository;
	
	/** The audit log repository. */
	@Autowired
	private AuditLogRepository auditLogRepository;
	
	
	/** The status repository. */
	@Autowired
	private StatusRepository statusRepository;
	
	/** The item link repository. */
	@Autowired
	private ItemLinkRepository itemLinkRepository;

	/** The mongo config. */
	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	/** The board repository. */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	/** The push response repository. */
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	/** The export service. */
	@Autowired
    private ExportService exportService;
    
    /** The alm sync service. */
    @Autowired
    private ALMSyncService almSyncService;
	
	
	/** The alm configurations repository. */
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;


	/** The custom repository impl. */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;


	/** The alm account repository. */
	@Autowired
	private AlmAccountRepository almAccountRepository;


	/** The issue type repository. */
	@Autowired
	private IssueTypeRepository issueTypeRepository;


	/** The item jira dependency repository. */
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private ImportUtil importUtil;
	
	/** The item. */
	protected Item item = null;
	
	/**
	 * Retrieves the jira fields in a background thread and stores the result
	 * as a push response for polling.
	 *
	 * @param reqbody the reqbody
	 * @return an empty response
	 */
	@RequestMapping(value="/getjirafields", method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> getJiraFields(@RequestBody HashMap<String, Object> reqbody) {
		
		new Thread(new Runnable() {
			public void run() {
				Gson gson = new Gson();
				HashMap<String, Object> responseJson = new HashMap<>();
				AlmConfigurations almConfigurations = null;
				Boolean saveNewMapping = false;
				String requestId = (String)reqbody.get("requestId");
				try {
					ResyncParamsVO syncUitls = new ResyncParamsVO();
					
					String almId=(String)reqbody.get("almAccountId");
					String projectKey=(String)reqbody.get("projectKey");
					String render=(String)reqbody.get("render");
					String sessionId=(String)reqbody.get("sessionId");
					
					if(PropertyValidator.isValid(reqbody.get("saveNewMapping"))) {
						saveNewMapping = (Boolean)reqbody.get("saveNewMapping");
						if(PropertyValidator.isValid(saveNewMapping)) {
							if(saveNewMapping) {
								String almConfigId = (String)reqbody.get("almConfigId");
								String featureMappingJSON = (String)reqbody.get("featureMapping");
								BacklogMapping backlogMapping = (BacklogMapping)gson.fromJson(featureMappingJSON, BacklogMapping.class);
								almConfigurations = almConfigurationsRepository.findOne(almConfigId);
								
								if(PropertyValidator.isValid(almConfigurations)) {
									if(!PropertyValidator.isValid(almConfigurations.getFeatureMappings())) {
										almConfigurations.setFeatureMappings(new ArrayList<>());
									}
									almConfigurations.getFeatureMappings().add(backlogMapping);
									almConfigurations = almConfigurationsRepository.save(almConfigurations);
								}
							}
						}
					}
				
					AlmAccount account = almAccountRepository.findOne(almId);
					if(PropertyValidator.isValid(account)){

						
						/*Retrieving All project FIELDS*/
						almSyncService.retrieveJiraProjectFields(account, projectKey, false, false);
						
						/*fetchJiraIssueTypes*/
						List<String> projectKeys = new ArrayList<>();
						projectKeys.add(projectKey);
						fetchJiraIssueTypes(account.getId(), projectKeys, responseJson);
						
						/*Retrieve and create status*/
						responseJson.put("statuses", syncUitls.retrieveAndConvertJiraStatuses(projectKey, account, sessionId, null, true, importUtil, statusRepository));
						
						responseJson.put("projectKey", projectKey);
						responseJson.put("render", render);
						responseJson.put("saveNewMapping", saveNewMapping);
						responseJson.put("itemLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(account, true));

						if(saveNewMapping) {
							responseJson.put("almConfigurations", almConfigurations);
						}
						
					}
					
					PushResponse pushResponse = new PushResponse();
				    pushResponse.setRequestId(requestId);
				    pushResponse.setResponseCompleted(Boolean.TRUE);
				    String fileReferenceKey = UUID.randomUUID().toString();
				    pushResponse.setFileReferenceKey(fileReferenceKey);
				    
					LOGGER.debug("8. file storage for meta polling");
					ObjectMapper mapper = new ObjectMapper();
	                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	                MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);
	                
	                pushResponse.setContentType("JSON");
	                LOGGER.debug("9 file storage for meta polling");
	                pushResponseRepository.save(pushResponse);
	                LOGGER.debug("10. polling saved");
	                
				}
				    
				catch(BradevanJiraException vJe){
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson = new HashMap<>();
					responseJson.put("kendisError", vJe.getAlmError());
				}
				    
				catch (Exception vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson = new HashMap<>();
					responseJson.put("kendisError", vJe);
				}
				
				}
			
		}).start();
		return new ResponseEntity<Object>(
				new HashMap<>(),
				HttpStatus.OK);
	}
	/**
	 * Session board audit 
	 *
	 * @param sessionId the session id
	 * @param id the session board id
	 * @return the audit log items
	 */
	@RequestMapping("/{sessionId}/{id}/auditlog")
	public @ResponseBody ResponseEntity<Object> getSessionBoardAuditLog(@PathVariable("sessionId") String sessionId, @PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if(PropertyValidator.isValid(id)) {
			List<AuditLog> auditLogs = auditLogRepository.findBySessionBoardIdOrSessionIdOrderByCreatedOnDesc(id, sessionId);
			responseJson.put("auditlogs", auditLogs);
		}	
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}
	
	/**
	 * Download audit log.
	 *
	 * @param sessionBoardId the session board id
	 * @param action the action
	 * @param auditLogId the audit log id
	 * @return the response entity
	 */
	@RequestMapping("/{sessionBoardId}/auditlog/{action}/{id}")
	public @ResponseBody ResponseEntity<Object> downloadAuditLogById(@PathVariable("sessionBoardId") String sessionBoardId, @PathVariable("action") String action, @PathVariable("id") String auditLogId) {
		
		try {			
			Gson gson = new Gson();
			AuditLog auditLog = auditLogRepository.findOne(auditLogId);
			if(!PropertyValidator.isValid(auditLog.getAuditData())){
				return null;
			}
			
			//For download
			if(action.equals("download")){
				if(auditLog.getEventType().equals("COMPARISON")) {
					TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
					};
					HashMap<String, Object> auditbody=gson.fromJson(auditLog.getAuditData(), T.getType());
			
					return exportService.exportChartDetail("xls", auditbody);
				}else {
					TypeToken<HashMap<String, String>> T = new TypeToken<HashMap<String, String>>() {
					};
					HashMap<String, String> auditbody=gson.fromJson(auditLog.getAuditData(), T.getType());
					
					return resynLogs("download", sessionBoardId, auditbody);
				}
			}else{
				return new ResponseEntity<Object>(
						auditLog,
						HttpStatus.OK);
			}
			
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(
					e,
					HttpStatus.BAD_REQUEST);
		}
		
	}

	
	
	/**
	 * Gets the board link types.
	 *
	 * @param boardId the board id
	 * @return the board link types
	 */
	@RequestMapping("/boardlinks/{boardId}")
	public @ResponseBody ResponseEntity<Object> getBoardLinkTypes(@PathVariable("boardId") String boardId) {
	
		HashMap<String, Object> response = new HashMap<>();
		try{
			SessionBoard activeSessionBoard = sessionBoardRepository.findOne(boardId);
			if(activeSessionBoard.getSession().getAlmConfigurations()!=null &&  activeSessionBoard.getSession().getAlmConfigurations().size()>0) {
				response.put("jiraLinksTypes", almSyncService.retrieveJiraIssueLinkTypesList(activeSessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
			}else if(activeSessionBoard.getSession().getTfsAlmConfigurations()!=null && activeSessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()!=null) {
				response.put("tfsLinksTypes", tfsUtils.getRelationShipTypes(activeSessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount()));
			}
		}catch(Exception e) {
			
		}
		
		return new ResponseEntity<Object>(
				response,
				HttpStatus.OK);
	}
	/**
	 * Gets the board items.
	 *
	 * @param id the session board id
	 * @return the board items list
	 */
	@RequestMapping("/items/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItems(@PathVariable("id") String id) {
		
		
		HashMap<String, Object> responseJson = new HashMap<>();
		List<SessionBoard> sessionBoards = new ArrayList<>();
		SessionBoard board = new SessionBoard(id);
		sessionBoards.add(board);
		List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
		List<Item> boardItems = new ArrayList<Item>();
		if(PropertyValidator.isValid(bos)) {
			for(Item item:bos) {
				boardItems.add(transform(item));
			}
		}
		responseJson.put("items", boardItems);
		
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}
	
	/**
	 * Retreive items only.
	 *
	 * @param id the id
	 * @param fieldsToInclude the fields to include
	 * @return the list
	 * @throws Exception the exception
	 */
	private List<DBObject> retreiveItemsOnly(String id, List<String> fieldsToInclude) throws Exception {
		return customRepositoryImpl.retreiveItemsOnly(id, null, fieldsToInclude);
		
	}
	
	
	/**
	 * Gets the board items built from the raw item documents, together with
	 * their statuses and links.
	 *
	 * @param id the session board id
	 * @return the board items list
	 */
	@RequestMapping("/items1/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItems1(@PathVariable("id") String id) {
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		HashMap<String, Object> responseJson = new HashMap<>();

		HashMap<String, Team> teamMapById = new HashMap<String, Team>();
		HashMap<String, Container> containerMapById = new HashMap<String, Container>();
		
		List<Container> containers = sessionBoard.getContainers();
		List<Team> teams = sessionBoard.getTeams();
		
		containers.forEach(container->{
			containerMapById.put(container.getId(), container);
		});
		
		teams.forEach(team->{
			teamMapById.put(team.getId(), team);
		});
		
		ArrayList<String> allStatuses = new ArrayList<>();
		HashMap<String, String> statusMapById = new HashMap<String, String>();
		
		List<IssueType> issueTypes = issueTypeRepository.findAll();
		HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
		issueTypes.forEach(issueType->{
			issueTypeMapById.put(issueType.getId(), issueType);
		});
		
		
		ArrayList<String> itemLinks = new ArrayList<>();
		HashMap<String, String> itemLinkMapById = new HashMap<String, String>();
		
		ArrayList<String> jiraLinks = new ArrayList<>();
		HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();
		
		List<Item> boardItems = new ArrayList<Item>();
		HashSet<String> jiraIds = new HashSet<>();
		List<DBObject> allItems=null;
		try {
			
			
			allItems=customRepositoryImpl.retreiveItemsOnly(id, null, null);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		if(PropertyValidator.isValid(allItems)) {
			for(DBObject vo:allItems) {
				try {
					Item item = createItemForReport(vo,statusMapById,allStatuses,itemLinkMapById,itemLinks,jiraLinkMapById,jiraLinks,teamMapById,containerMapById,issueTypeMapById);
					if(PropertyValidator.isValid(vo.get("jiraFieldByKey"))){
						item.setJiraFieldByKey((Map)vo.get("jiraFieldByKey"));
					}
					
					DBRef userRef = (DBRef) vo.get("fetchedBy");
					if(userRef!=null) {
						item.setFetchedBy(new User(String.valueOf(userRef.getId())));
					}
					boardItems.add(item);
					
				}catch(Exception exx) {
					LOGGER.error(StringUtils.getTraceString(exx));
				}
			}	
		}
		
		List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn(itemLinks);
		List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn(jiraLinks);
		List<Status> _statuses = statusRepository.findByIdIn(allStatuses);
		
		responseJson.put("statuses", _statuses);
		responseJson.put("links", _itemLinks);
		responseJson.put("jiraLinks", _jiraLinks);
		responseJson.put("items", boardItems);
		
		return new ResponseEntity<Object>(
				responseJson,
				HttpStatus.OK);
	}
	
	
	/**
	 * Creates the item for report.
	 *
	 * @param vo the vo
	 * @param statusMapById the status map by id
	 * @param allStatuses the all statuses
	 * @param itemLinkMapById the item link map by id
	 * @param itemLinks the item links
	 * @param jiraLinkMapById the jira link map by id
	 * @param jiraLinks the jira links
	 * @param teamMapById the team map by id
	 * @param containerMapById the container map by id
	 * @param issueTypeMapById the issue type map by id
	 * @return the item
	 */
	private Item createItemForReport(DBObject vo, HashMap<String, String> statusMapById, ArrayList<String> allStatuses,
			HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
			HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

		Item parent = null;
		
		DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}
		
		DBRef statusRef = (DBRef) vo.get("status");
		Status status = new Status();
		
		if(!PropertyValidator.isValid(statusRef)){
			LOGGER.debug("Status ref is null for Item :: "+vo.get("_id"));
		}else{
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);
			
			if(statusMapById.get(statusId) ==null) {
				statusMapById.put(statusId, statusId);
				allStatuses.add(statusId);
			}
		}
		
		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}
		
		
		ArrayList<ItemLink> _itemLinks = new ArrayList<>();
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
		if(PropertyValidator.isValid(itemLinksRef)) {
			itemLinksRef.forEach(linkRef->{
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);
				if(itemLinkMapById.get(linkId)==null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}
				_itemLinks.add(link);
				
			});
		}
		
		
		ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if(PropertyValidator.isValid(jiraLinksRef)) {
			jiraLinksRef.forEach(linkRef->{
				String linkId = String.valueOf(linkRef.getId());
				ItemJiraDependency link = new ItemJiraDependency();
				link.setId(linkId);
				if(jiraLinkMapById.get(linkId)==null) {
					jiraLinkMapById.put(linkId, linkId);
					jiraLinks.add(linkId);
				}
				_jiraLinks.add(link);
				
			});
		}
		
		
		List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
		ArrayList<TeamContainer> teamContainers=new ArrayList<TeamContainer>();
		
		if(PropertyValidator.isValid(teamContainersRef)) {
			for(int i=0;i<teamContainersRef.size();i++) {
				DBRef tcRef = teamContainersRef.get(i);
				Query query=new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
				DBCursor dbCursorDomain=customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
				
				if(dbCursorDomain.hasNext() && PropertyValidator.isValid(teamMapById) && PropertyValidator.isValid(containerMapById)) {
					DBObject tcObject=dbCursorDomain.next();
					DBRef teamRef=(DBRef)tcObject.get("team");
					DBRef containerRef=(DBRef)tcObject.get("container");
					Double sequence=(Double)tcObject.get("sequence");
					if(PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {
						Team team=teamMapById.get(String.valueOf(teamRef.getId()));
						Container container=containerMapById.get(String.valueOf(containerRef.getId()));
						
						
						if(PropertyValidator.isValid(team) && PropertyValidator.isValid(container)) {
							TeamContainer teamContainer=new TeamContainer();
							teamContainer.setId(String.valueOf(tcObject.get("_id")));
							teamContainer.setOriginItemId((String)tcObject.get("originItemId"));
							teamContainer.setTeam(team);
							teamContainer.setContainer(container);
							teamContainer.setSequence(sequence);
							if(PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) &&  PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
								teamContainers.add(teamContainer);
							}
						}
					}
				}
				
			}
			
		}
		ArrayList<JiraIssueLinkType>  _jiraLinkTypes = new ArrayList<>();
		List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
		if(PropertyValidator.isValid(jiraLinkTypesRef)) {
			jiraLinkTypesRef.forEach(linkRef->{
				JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
				
				_jiraLinkTypes.add(link);
				
			});
		}
		
		
		return new Item(vo,null, status,issueType, parent,_itemLinks,_jiraLinks,teamContainers,_jiraLinkTypes);
	}
	
	
	public void logTime() {
			
			Instant start = Instant.now();
			
			Instant end = Instant.now();
			Duration timeElapsed = Duration.between(start, end);
	}
	
}
