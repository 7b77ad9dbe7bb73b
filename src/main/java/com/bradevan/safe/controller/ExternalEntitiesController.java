/*
 * Exposes HTTP endpoints for conversations, watchers, history, field templates, item types,
 * check-ins, action points and the generic base items stored in MongoDB. Most handlers check their
 * input, hand the work to ExternalEntitiesService or a repository, and wrap the result in a map;
 * on an exception they put the exception under the "kendisError" key, log its trace and answer
 * 400. The largest path is saveImpediment, which either creates a base item or merges a partial
 * update into the stored one. It then reconciles the item's links, sends mention emails and a push
 * message, and clears scrum-of-scrums reminders. Handlers share no state beyond the injected
 * repositories, so no call order between endpoints is required.
 */
package com.bradevan.safe.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.ActionPoint;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.Scrum;
import com.bradevan.safe.persistence.entity.ScrumOfScrums;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ScrumOfScrumsRepository;
import com.bradevan.safe.persistence.repository.ScrumRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SeverityRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/external-entitites")
@Controller
public class ExternalEntitiesController {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExternalEntitiesController.class);

  @Autowired private ExternalEntitiesService externalEntitiesService;

  @Autowired private FieldTemplateRepository fieldTemplateRepository;

  /**
   * Used only for key generation: generateKey per item type in saveImpediment and getNextSeq per
   * company in saveItem.
   */
  @Autowired private CustomRepository<Object> customRepository;

  @Autowired private CompanyRepository companyRepository;

  @Autowired private BaseItemRepository baseItemRepository;

  @Autowired private FieldsRepository fieldsRepository;

  /**
   * Used for ad hoc queries that the repositories do not cover: filtered base item lists, statuses
   * of a workflow category, and the unfiltered list of all field templates.
   */
  @Autowired private MongoTemplate mongoTemplate;

  @Autowired private ScrumOfScrumsRepository sosRepository;

  @Autowired private SeverityRepository severityRepository;

  @Autowired private StatusRepository statusRepository;

  @Autowired private WorkFlowRepository workFlowRepository;
  @Autowired private WorkSpaceAccessRoleRepository accessRoleRepository;
  @Autowired private WorkSpaceRepository workSpaceRepository;
  @Autowired private BaseItemLinkRepository baseItemLinkRepository;
  @Autowired private SessionRepository sessionRepository;
	@Autowired private LocalMailSender mailSender;
	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	@Autowired
	private ItemTypeRepository itemTypeRepository;
	@Autowired private UserRepository userRepository;
	@Autowired private NotificationService notificationService;
	@Autowired private CustomFieldService customFieldService;
  @Autowired private ScrumRepository scrumRepository;
  
	/**
	 * The response map is keyed by the requested type value itself, so a body of {"type":"X"}
	 * yields {"X": <fields>}. A missing "type" passes null both to the service and as the map key.
	 */
	@RequestMapping(value = "/kendis-fields", method = RequestMethod.POST)
	public ResponseEntity<Object> loadKendisFields(@RequestBody Map<String, String> param) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String type = param.get("type");
			responseJson.put(type, customFieldService.getKendisCustomFieldsFromDefaultLayout(type));
		} catch (Exception e) {
			// The exception object itself goes into the response map, so the client receives
			// whatever the JSON serializer makes of it.
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
  
  
  /**
   * The guard returns 400 only when entityId and entityType are both invalid; a single valid value
   * is enough to reach the service.
   */
  @RequestMapping(value="conversation/save", method=RequestMethod.POST)
  public ResponseEntity<Object> saveConversation(@RequestBody Conversation inputConversation){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(inputConversation.getEntityId()) && !PropertyValidator.isValid(inputConversation.getEntityType())) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  // The service's returned copy is sent back instead of the request object, so any values
		  // the service fills in on save reach the client.
		  Conversation savedConversation = externalEntitiesService.saveConversation(inputConversation);
		  responseJson.put("conversation",savedConversation);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Uses the same input guard and response shape as saveConversation, but delegates to the
   * service's emoji-specific save.
   */
  @RequestMapping(value="conversation/save/emoji", method=RequestMethod.POST)
  public ResponseEntity<Object> saveEmojiConversation(@RequestBody Conversation inputConversation){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(inputConversation.getEntityId()) && !PropertyValidator.isValid(inputConversation.getEntityType())) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  Conversation savedConversation = externalEntitiesService.saveEmojiConversation(inputConversation);
		  responseJson.put("conversation",savedConversation);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * The whole request map is passed through, so any filter keys beyond entityId and entityType are
   * interpreted by the service, not here.
   */
  @RequestMapping(value="conversation/fetch", method=RequestMethod.POST)
  public ResponseEntity<Object> fetchConversation(@RequestBody HashMap<String,Object> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(requestBody.get("entityId")) && !PropertyValidator.isValid(requestBody.get("entityType"))) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  List<Conversation> savedConversation = externalEntitiesService.fetchConversation(requestBody);
		  responseJson.put("conversation",savedConversation);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Counts with the same request map that fetchConversation accepts and returns the number under
   * "count" rather than a list.
   */
  @RequestMapping(value="conversation/fetch/count", method=RequestMethod.POST)
  public ResponseEntity<Object> fetchConversationCount(@RequestBody HashMap<String,Object> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(requestBody.get("entityId")) && !PropertyValidator.isValid(requestBody.get("entityType"))) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  Long savedConversationCount = externalEntitiesService.fetchConversationCount(requestBody);
		  responseJson.put("count",savedConversationCount);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Only the id is checked before the delete; a successful call answers 200 with {"success":
   * true}.
   */
  @RequestMapping(value="conversation/delete/{conversationId}", method=RequestMethod.DELETE)
  public ResponseEntity<Object> deleteConversation(@PathVariable("conversationId") String conversationId){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(conversationId)) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  externalEntitiesService.deleteConversation(conversationId);
		  responseJson.put("success",true);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Reads the watchers of an entity; the guard needs at least one of entityId or entityType to be
   * valid.
   */
  @RequestMapping(value="watchers/get-watchers", method=RequestMethod.POST)
  public ResponseEntity<Object> getWatchers(@RequestBody HashMap<String,String> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  if(!PropertyValidator.isValid(requestBody.get("entityId")) && !PropertyValidator.isValid(requestBody.get("entityType"))) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  List<Watcher> savedWatchers = externalEntitiesService.fetchWatchers(requestBody);
		  responseJson.put("watchers",savedWatchers);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
	/**
	 * The title comes from the URL path, so it arrives already decoded by the framework, and an
	 * invalid one gets 400 before the service runs.
	 */
	@RequestMapping(value="watchers/search-watchers/{title}", method=RequestMethod.GET)
	public ResponseEntity<Object> getWatchersByTitleSearch(@PathVariable String title){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		if(!PropertyValidator.isValid(title)) {
			responseJson.put("success", false);
			responseJson.put("reason","Invalid Input");
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		try {
			List<Watcher> savedWatchers = externalEntitiesService.getWatchersByTitleSearch(title);
			responseJson.put("watchers",savedWatchers);
		}catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
  /**
   * The whole Watcher is checked for validity; the saved watcher returned by the service goes back
   * under "watchers", the same key the list endpoints use.
   */
  @RequestMapping(value="watchers/save-watcher", method=RequestMethod.POST)
  public ResponseEntity<Object> saveWatcher(@RequestBody Watcher inputWatcher){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(inputWatcher)) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  Watcher savedWatcher = externalEntitiesService.saveWatcher(inputWatcher);
		  responseJson.put("watchers", savedWatcher);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Path variables bind by name, so the parameter order differs from the URL order without effect.
   * The body is a plain list of strings that the service turns into watchers for the given entity.
   */
  @RequestMapping(value="watchers/save-watchers/{entityId}/{entityType}", method=RequestMethod.POST)
  public ResponseEntity<Object> saveWatchers(@RequestBody List<String> inputWatchers,@PathVariable("entityType") String entityType,@PathVariable("entityId") String entityId){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  // The check sits inside the try, so an invalid list still gets the standard 400 with a
		  // reason and never reaches the service.
		  if(!PropertyValidator.isValid(inputWatchers)) {
			  responseJson.put("success", false);
			  responseJson.put("reason","Invalid Input");
			  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		  }
	
		  List<Watcher> savedWatchers = externalEntitiesService.saveWatchers(inputWatchers, entityId, entityType);
		  responseJson.put("watchers", savedWatchers);
		 
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * On success the reply is 200 with no body, unlike most handlers here, which return a map.
   */
  @RequestMapping(value="watchers/delete-watcher/{watcherId}", method=RequestMethod.POST)
  public ResponseEntity<Object> deleteWatcher(@PathVariable String watcherId){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  if(!PropertyValidator.isValid(watcherId)) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  externalEntitiesService.deleteWatcher(watcherId);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(HttpStatus.OK);
  }
  
  @RequestMapping(value="history/fetch-history", method=RequestMethod.POST)
  public ResponseEntity<Object> fetchHistory(@RequestBody HashMap<String,String> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  if(!PropertyValidator.isValid(requestBody.get("entityId")) && !PropertyValidator.isValid(requestBody.get("entityType"))) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		// The entityType value picks which service method builds the history. If entityType is
		// absent the comparison throws, and the catch below turns that into 400.
		if (requestBody.get("entityType").equals("BacklogItem")) {
			List<String> backlogItemHistory = externalEntitiesService.fetchBacklogItemHistory(requestBody);
			responseJson.put("history", backlogItemHistory);

		} else {
			List<String> entityHistory = externalEntitiesService.fetchHistory(requestBody);
			responseJson.put("history", entityHistory);
		}
	  }catch(Exception e) {
			responseJson.put("kendisError", e);
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Renders the posted HTML into a PDF file through the mail sender and answers with the file's
   * location and a suggested download name, not with the file bytes.
   */
  @RequestMapping(value="/export-description",method=RequestMethod.POST)
  public ResponseEntity<Object> exportSOS(@RequestBody HashMap<String, Object> requestBody) {
  	    String filePath = null;
		String fileName = null;
		String downloadName = "";
		HashMap<String,Object> response = new HashMap<String,Object>();

		try {
			if(PropertyValidator.isValid(requestBody.get("descriptionHTML"))) {
				String html = (String) requestBody.get("descriptionHTML");
		        filePath = mailSender.generateDescriptionPDF(html);
		        File responsefile = new File(filePath);
				// These cache and disposition headers are built but never attached to any response
				// returned below.
				HttpHeaders headers = new HttpHeaders();
				headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
				headers.add("Pragma", "no-cache");
				headers.add("Expires", "0");
				headers.add("Content-Disposition", "attachment; filename=" + responsefile.getName());
				LOGGER.debug("download invoice step 4");

				// The download name is "SOS" followed by the two-digit day, the three-letter month
				// and the four-digit year, passed through AlmUtils.cleanText, with ".pdf"
				// appended.
				if (PropertyValidator.isValid(filePath)) {					
					 SimpleDateFormat formatter= new SimpleDateFormat("dd-MMM-yyyy");
					 fileName="SOS"+formatter.format(new Date());//DD-MMM-YYYY
					 downloadName = AlmUtils.cleanText(fileName)+".pdf";
					if (PropertyValidator.isValid(downloadName)) {
		                  // The server-side path is URL-encoded as UTF-8 so that its separators
		                  // survive when the client sends it back as a single parameter.
		                  response.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
		                  response.put("name", downloadName);
						return new ResponseEntity<Object>(response, HttpStatus.OK);
					} else
						response.put("message", "Something went wrong");
					return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
				}
			}
		} catch (Exception ex) {
			response.put("kendisError", ex);
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		// Reached when descriptionHTML is invalid, when no path comes back, or after an exception,
		// so every failure answers 400.
		return new ResponseEntity<Object>(response, HttpStatus.BAD_REQUEST);
  }
	@RequestMapping(value="send-email-notification", method=RequestMethod.POST)
	public ResponseEntity<Object> sendEmailNotification(@RequestBody HashMap<String,Object> requestBody){
		externalEntitiesService.sendEmailNotitication(requestBody);
		return null;
	}
  /**
   * Lists top-level base items, either those of given types attached to the links of a session or
   * a scrum of scrums, or all items of one type.
   */
  @RequestMapping(value="/base-items",method=RequestMethod.POST)
  public ResponseEntity<Object> getDynamicItemByType(@RequestBody HashMap<String, Object> requestBody){
	    HashMap<String,Object> responseJson = new HashMap<String,Object>();

    Query query = new Query();
    try {
	    List<String> types  = (List<String>)requestBody.get("types");
	    String fieldId = (String)requestBody.get("fieldId");
	    String sosId = (String)requestBody.get("sosId");
	    String sessionId= (String)requestBody.get("sessionId");
	    String type = (String) requestBody.get("type");
	    String getType = (String)requestBody.get("getType");
	    List<ObjectId> impContainerIds = new ArrayList<ObjectId>();
	    List<BaseItemLink> impedimentContainers =  new ArrayList<BaseItemLink>();
	    
	    // Any valid "getType" value switches the link lookup from sosId to sessionId; the value
	    // itself is never compared.
	    if(PropertyValidator.isValid(getType)) {
	    		 impedimentContainers = baseItemLinkRepository.findBySessionId(sessionId);
	    }else {
	    		impedimentContainers = baseItemLinkRepository
	    			.findByScrumOfScrumId(sosId);
	    }
	    
	    // Link ids are converted to ObjectId because items reference their links as DBRefs, whose
	    // "$id" holds an ObjectId rather than a string.
	    for(BaseItemLink ic: impedimentContainers) {
	    		impContainerIds.add(new ObjectId(ic.getId()));
	    }
	    // With a "types" list, items must both reference one of the collected links and have one
	    // of the types. A single "type" filters by type alone and ignores the links. With neither,
	    // the reply is 400 with an empty body.
	    if(PropertyValidator.isValid(types)) {
	    		query.addCriteria(Criteria.where("baseItemLinks.$id").in(impContainerIds));
	    		query.addCriteria(Criteria.where("type").in(types));
	    }else if (PropertyValidator.isValid(type)) {
	    	   query.addCriteria(Criteria.where("type").is(type));
	    }else {
	    	  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	    }
	    // Sorting needs a boolean "ASC" entry alongside fieldId, because a missing value fails the
	    // unboxing cast and ends in the catch. A fieldId of "5" sorts on the nested path
	    // "fields.5".
	    if(fieldId!=null) {
	    	boolean ascOrder = (boolean)requestBody.get("ASC");
	    	query.with(new Sort(ascOrder?Sort.Direction.ASC:Sort.Direction.DESC, "fields."+fieldId));
	    }
		// Excludes any item that has a "parent" field, so only top-level items are returned.
		query.addCriteria(Criteria.where("parent").exists(false));
	    List<BaseItem> baseItemList = mongoTemplate.find(query,BaseItem.class);
	    responseJson.put("items",baseItemList);
    }catch(Exception e) {
		responseJson.put("kendisError", e);
		LOGGER.error(StringUtils.getTraceString(e));
    }
    // Answers 202 even when the catch ran; callers must look for the "kendisError" key to detect
    // failure.
    return new ResponseEntity<Object>(responseJson, HttpStatus.ACCEPTED);
  }
  
  /**
   * Picks the default status id for a category in a workflow. When the workflow has a
   * comma-separated statusSequence, the first id in that sequence that also belongs to the
   * category wins. For example, sequence "a,b,c" with category statuses {b, c} returns "b".
   * Without a sequence, the first query result is used. It throws when the workflow is missing or
   * no status qualifies.
   */
  private String getDefaultStatusByCategory(String category,String wfId) throws Exception {
	  WorkFlow workFlow = workFlowRepository.findOne(wfId);
	  
	  String statusId = null;
	  if(PropertyValidator.isValid(workFlow)) {
	  Query query = new Query();	 
	  query.addCriteria(Criteria.where("workFlow.$id").is(new ObjectId(workFlow.getId())));
	  query.addCriteria(Criteria.where("category").is(category));
	  List<Status> statuses = mongoTemplate.find(query,Status.class);
	  if(PropertyValidator.isValid(statuses)) {
		  if(PropertyValidator.isValid(workFlow.getStatusSequence())) {
			  Map<String,Boolean> statusMap = new HashMap<String,Boolean>();
				  for(Status status:statuses) {
					  statusMap.put(status.getId(), true);
				  }
	
				  String[] ordered = workFlow.getStatusSequence().split(",");
				  for(String st:ordered) {
					  if(statusMap.containsKey(st)) {
						  statusId = st;
						  break;
					  }
				  }
				  ordered = null;
				  statusMap.clear();
		  }else {
			  statusId = statuses.get(0).getId();
		  }
		  statuses.clear();
	  }
	  }
	  if(statusId==null){
		  throw new Exception("Invalid Status found");
	  }
	  return statusId;
  }
  @RequestMapping(value="/save-base-item/{action}",method=RequestMethod.POST)
  public ResponseEntity<Object> saveImpediment(@RequestBody BaseItem inputItem, @PathVariable("action") String action){
	  HashMap<String, Object> responseJson = new HashMap<String,Object>();
	  HashMap<String,Object> pushJson = new HashMap<String,Object>();
	  HashMap<String,Object> pushMeta = new HashMap<String,Object>();
	  // One Gson instance with PushInclusionStrategy both parses the incoming metaMap and
	  // serializes pushMeta into the outgoing push message, so both directions see the same field
	  // filtering.
	  Gson gson = new GsonBuilder()
				.addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
	  ObjectMapper mapper = new ObjectMapper();
	  TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		// metaMap is a JSON string. When it is absent, pushMeta stays an empty map, which later
		// still receives the "event" entry.
		if(PropertyValidator.isValid(inputItem.getMetaMap())){
	  	pushMeta = gson.fromJson(inputItem.getMetaMap(), T.getType());
		}
	  String sosId = null;
	  String scrumId=null;
	  // scrumId is read only when the metaMap also carries "sosId"; a scrumId alone is ignored.
	  if(PropertyValidator.isValid(pushMeta)&&pushMeta.containsKey("sosId")) {
		  sosId=(String)pushMeta.get("sosId");
		  scrumId=(String)pushMeta.get("scrumId");
	  }
	  String responsibleFieldId="";
	  HashMap<String, Object> pushData = new HashMap<>();
	  HashMap<String,Object> emailContent= new HashMap<>();
	  HashMap<String,Object> objEmailContent= new HashMap<>();
	   ScrumOfScrums sctumOfscrum = null;
	    String workSpaceId= null;
	    // The scrum-of-scrums and workspace lookup has its own try, so a failure here is only
	    // logged and leaves workSpaceId null for the restriction check.
	    try {
	    	  if(PropertyValidator.isValid(sosId) && !sosId.equals("0")) {
		    	sctumOfscrum= sosRepository.findOne(sosId);
		    	List<String> sids = new ArrayList<String>();
		    	sids.add(sctumOfscrum.getSessionId());
		    	List<Session> sessions=  sessionRepository.findSessionByIdIn(sids);
		        if(PropertyValidator.isValid(sessions)) {
		        		workSpaceId=sessions.get(0).getWorkSpace().getId();
		        }
	          }
	    	
	    }catch(Exception e) {
		      LOGGER.error(StringUtils.getTraceString(e));
	    }
	   
	    
	    // These restrictions are checked below as "add-"+type for new items and "edit-"+type for
	    // updates.
	    List<String> restrictions = KendisUtils.getRestrictions(workSpaceRepository, accessRoleRepository, workSpaceId);
	  String type="";
	  try {
		  
		  // For batch and batch-group items that already exist, the stored baseItemList and
		  // linkedItems replace whatever the payload carries, so this endpoint cannot change them.
		  if(EnumBaseItemTypes.BATCH.getName().equals(inputItem.getType())|| EnumBaseItemTypes.BATCH_GROUP.getName().equals(inputItem.getType())){
			  if(PropertyValidator.isValid(inputItem.getId())) {
				  BaseItem savedbaseItem = baseItemRepository.findById(inputItem.getId());
				  inputItem.setBaseItemList(savedbaseItem.getBaseItemList());
				  inputItem.setLinkedItems(savedbaseItem.getLinkedItems());
			  }
			  
		  }
		  // A status that names a workflow but has no id is resolved to the workflow's default
		  // status for its category. If none exists, the helper throws and the request ends in
		  // 400.
		  if(inputItem.getStatus()!=null&&inputItem.getStatus().getId()==null&&PropertyValidator.isValid(inputItem.getStatus().getWorkFlow())) {
				String statusId = getDefaultStatusByCategory(inputItem.getStatus().getCategory(), inputItem.getStatus().getWorkFlow().getId());
				inputItem.getStatus().setId(statusId);
			}
		  // No id means creation. The stored type is mapped to the action name used in the
		  // restriction check: Impediment gives "impediments", ActionPoint gives "action-points",
		  // and milestone or phases gives the lowercased milestone code. Types containing the
		  // objective code, except the objective group, give that code. Types contained in the
		  // key-result code give the key-result code. An unmatched type leaves type empty, so the
		  // check becomes "add-".
		  if(!PropertyValidator.isValid(inputItem.getId())) {
			  if( WorkFlow.WorkFlowType.Impediment.name().equals(inputItem.getType())){
				  type="impediments";
			  }else if( WorkFlow.WorkFlowType.ActionPoint.name().equals(inputItem.getType())){
				  type="action-points";
			  }else if( EnumKendis.MILESTONE.getCode().equals(inputItem.getType())
					  || EnumKendis.PHASES.getCode().equals(inputItem.getType())) {
				  type= EnumKendis.MILESTONE.getCode();
				  type = type.toLowerCase();
			  }else if(inputItem.getType().contains(EnumKendis.OBJECTIVE.getCode()) && !EnumBaseItemTypes.OBJECTIVE_GROUP.getName().equals(inputItem.getType())) {
				  type = EnumKendis.OBJECTIVE.getCode();
			  }else if(EnumKendis.OBJECTIVE_KEY_RESULT.getCode().contains(inputItem.getType())) {
				  type = EnumKendis.OBJECTIVE_KEY_RESULT.getCode();
			  }
			  
			  // When the action is not allowed, nothing is saved and the response map stays empty,
			  // but execution still continues to the push and reminder steps after this block.
			  if (KendisUtils.isActionAllowed("add-"+type, restrictions)) {
				  // bypass if action comes from objective save
				  if(!"custom-objective-save".equalsIgnoreCase(action) && !PropertyValidator.isValid(inputItem.getBaseItemLinks())) {
					  // A missing link list answers 200 with success false, not 400, unless the
					  // action is "custom-objective-save".
					  responseJson.put("success", false);
					  responseJson.put("reason", "Impediment Containers not found");
					  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				  }
				  
				  if("impediments".equals(type) || "action-points".equals(type)) {
					  // add a system generated link copied from the first container
					  BaseItemLink systemLink = new BaseItemLink(inputItem.getBaseItemLinks().get(0));
					  // The copy of the first link is appended to the same list, so it is
					  // persisted together with the others when the links are saved below.
					  systemLink.setIsSystemLink(true);
					  inputItem.getBaseItemLinks().add(systemLink);
				  } else if(EnumKendis.OBJECTIVE.getCode().equals(type) || EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(type)) {
					  for(BaseItemLink baseItemLink: inputItem.getBaseItemLinks()) {
						  if(PropertyValidator.isValid(baseItemLink) && !PropertyValidator.isValid(baseItemLink.getLinkType()))
							  baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
					  }
				  }
				  
				  // The template is reloaded by id so that putValues works against the stored
				  // template rather than the client's copy.
				  if(PropertyValidator.isValid(inputItem.getFieldsTemplate())) {
					  FieldTemplate itemFieldTemplate = fieldTemplateRepository.findOne(inputItem.getFieldsTemplate().getId());
					  if(PropertyValidator.isValid(itemFieldTemplate))
						  inputItem.putValues(inputItem.getFields(), itemFieldTemplate);
				  }
				  
				  // The service returns a map whose keys name the invalid fields. A non-empty map
				  // stops the save and answers 400 with those keys.
				  HashMap<String,Boolean> itemValidation = externalEntitiesService.validateBaseItem(inputItem);
				  
				  if(PropertyValidator.isValid(itemValidation) && !itemValidation.isEmpty()) {
					  Set<String> invalidValuesKeys = itemValidation.keySet();
					  responseJson.put("invalidFields", invalidValuesKeys);
					  responseJson.put("error", true);
					  responseJson.put("reason", "Invalid field values passed");
					  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
				  }
				  
				  // Links are saved before the item so the item is stored with persisted links
				  // that carry ids.
				  if(PropertyValidator.isValid(inputItem.getBaseItemLinks())) {
					  List<BaseItemLink> newImpedimentContainers = baseItemLinkRepository.save(inputItem.getBaseItemLinks());
					  inputItem.setBaseItemLinks(newImpedimentContainers);
				  }
				  // Key sequences are chosen by type. Any type containing "objective"
				  // (case-insensitive) uses the objective sequence, a type containing the
				  // key-result code uses that sequence, and every other type uses its own. The
				  // objective test runs first, so it wins when both match.
				  if(inputItem.getType().toLowerCase().contains(EnumKendis.OBJECTIVE.name().toLowerCase())){
					  inputItem.setKey(customRepository.generateKey(EnumKendis.OBJECTIVE.getCode()));
				  }else if(inputItem.getType().toLowerCase().contains(EnumKendis.OBJECTIVE_KEY_RESULT.getCode().toLowerCase())){
					  inputItem.setKey(customRepository.generateKey(EnumKendis.OBJECTIVE_KEY_RESULT.getCode()));
				  }else{
					  inputItem.setKey(customRepository.generateKey(inputItem.getType()));
				  }
				  BaseItem savedImpediment = baseItemRepository.save(inputItem);
				  // Mention emails go out only after the save, because they use the stored item's
				  // key and title.
				  if (PropertyValidator.isValid(inputItem.getMentionUsers())
						  && inputItem.getMentionUsers().size() > 0) {
					  emailContent.put("key",savedImpediment.getKey());
					  emailContent.put("Item-type", type=="action-points"?"Action Point":"Impediment");
					  emailContent.put("Item-detail", savedImpediment.getTitle());
					  emailContent.put("emailList", inputItem.getMentionUsers());
					  emailContent.put("emailType", "mention-user");
					  externalEntitiesService.sendEmailNotitication(emailContent);
				  }
				  pushJson.put("action", "impedimentAndActionPointCreate");
				  pushData.put("savedImpediment", savedImpediment);
				  pushJson.put("data", pushData);
				  responseJson.put("impediment", savedImpediment);
			  }
		  }else{
			  // An id means update: the stored item is loaded and each property in the payload is
			  // merged into it. Each change is recorded both as a label in changedProperties for
			  // the push message and, for some properties, as a value in objEmailContent.
			  BaseItem oldImpediment = baseItemRepository.findOne(inputItem.getId());
			  List<String> changedProperties = new ArrayList<>();

			    // A missing stored item answers 400 with a message object under the error key.
			    if(!PropertyValidator.isValid(oldImpediment)) {
			    		HashMap<String,Object> e = new HashMap<String,Object>();
			    		e.put("message","Item not found. This may be because the item has been deleted from another location");
			    		responseJson.put("kendisError", e);
					  	return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			    }
			    // For updates, the action name comes from the stored type, not the incoming one,
			    // so a type change in the same request cannot change which edit permission is
			    // checked.
			    if (oldImpediment.getType().equals(WorkFlow.WorkFlowType.Impediment.name())) {
			    	type="impediments";
	        	} else if (oldImpediment.getType().equals(WorkFlow.WorkFlowType.ActionPoint.name())) {
	        		type="action-points";
	        	} else if(oldImpediment.getType().contains(WorkFlow.WorkFlowType.Objective.name())) {
	        		type = "Objective";
	        	}else if(oldImpediment.getType().equals(EnumKendis.MILESTONE.getCode())||oldImpediment.getType().equals(EnumKendis.PHASES.getCode())) {
	        		type=EnumKendis.MILESTONE.getCode();
	        		type=type.toLowerCase();
	        	}
	        	if (KendisUtils.isActionAllowed("edit-"+type, restrictions)) {
	        		// Titles are compared after trimming, so a change in surrounding whitespace
	        		// only is not reported, though the new title is still stored as sent.
	        		if (PropertyValidator.isValid(inputItem.getTitle())) {
						if(!oldImpediment.getTitle().trim().equals(inputItem.getTitle().trim())) {
							changedProperties.add("Title");
							objEmailContent.put("title", inputItem.getTitle());
						}
						oldImpediment.setTitle(inputItem.getTitle());
				}
	        		// An empty string passes this condition on purpose, so a client can clear the
	        		// description, while a null description leaves the stored one untouched.
	        		if (PropertyValidator.isValid(inputItem.getDescription()) || "".equals(inputItem.getDescription())) {
					String oldDesc=oldImpediment.getDescription();
					String newDesc=inputItem.getDescription();
					if(!Objects.equals(oldDesc, newDesc)) {
						changedProperties.add("Description");
						objEmailContent.put("description", inputItem.getDescription());
					}
					oldImpediment.setDescription(inputItem.getDescription());
			      }
				
	        		if (PropertyValidator.isValid(inputItem.getBvActual())) {
	        			Double oldBvActual=oldImpediment.getBvActual();
	        			Double newBvActual=inputItem.getBvActual();
	        			if(!Objects.equals(oldBvActual, newBvActual)) {
						changedProperties.add("BV Actual");
						objEmailContent.put("bvActual", inputItem.getBvActual());
	        			}
					oldImpediment.setBvActual(inputItem.getBvActual());
				}
        		
	        		if (PropertyValidator.isValid(inputItem.getBvPlan())) {
	        			Double oldBvPlan=oldImpediment.getBvPlan();
	        			Double newBvPlan=inputItem.getBvPlan();
	        			if(!Objects.equals(oldBvPlan,newBvPlan)) {
						changedProperties.add("BV Plan");
						objEmailContent.put("bvPlan", inputItem.getBvPlan());
	        			}
					oldImpediment.setBvPlan(inputItem.getBvPlan());
				}
	        		
	        		// A sequence change is listed in changedProperties but never added to
	        		// objEmailContent, unlike title, description and the BV values.
	        		if (PropertyValidator.isValid(inputItem.getSequence())) {
	        			Double oldSequence=oldImpediment.getSequence();
	        			Double newSequence=inputItem.getSequence();
	        			if(!Objects.equals(oldSequence, newSequence)) {
						changedProperties.add("Sequence");
	        			}
					oldImpediment.setSequence(inputItem.getSequence());
				}
	        		if (PropertyValidator.isValid(inputItem.getType()) || "".equals(inputItem.getType())) {
					String oldType=oldImpediment.getType();
					String newType=inputItem.getType();
					 if(!Objects.equals(oldType,newType)) {
					changedProperties.add("Type");
					 // Only the two objective variants ending in "-Committed" and "-Uncommitted"
					 // get a short email label; other type changes are only listed as "Type".
					 if(inputItem.getType().equals(EnumKendis.OBJECTIVE.getCode()+"-Committed")) {
						 objEmailContent.put("type", "Committed");
					 }else if(inputItem.getType().equals(EnumKendis.OBJECTIVE.getCode()+"-Uncommitted")) {
						 objEmailContent.put("type", "Uncommitted");
					 }
					}
							
				  oldImpediment.setType(inputItem.getType());
				}
				
	        		if (PropertyValidator.isValid(inputItem.getCompletionCriteria()) || "".equals(inputItem.getCompletionCriteria())) {
				 
				 String oldCompletionCriteria= oldImpediment.getCompletionCriteria();
				 // EnumKendis.valueOf throws for any name that is not a constant, including the
				 // empty string, and the outer catch turns that into 400. The stored value is the
				 // constant's name.
				 String enumCompletionCriteria= EnumKendis.valueOf(inputItem.getCompletionCriteria()).name();
				 if(enumCompletionCriteria == null || enumCompletionCriteria.isEmpty()) {
	        			 responseJson.put("error", true);
	  				  responseJson.put("reason", "Invalid completion criteria.");
	  				  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	        		 }
				
	          if(!Objects.equals(oldCompletionCriteria, enumCompletionCriteria)) {
		      changedProperties.add("Completion Criteria");
		      objEmailContent.put("completionCriteria", inputItem.getCompletionCriteria());
	          }
	          oldImpediment.setCompletionCriteria(enumCompletionCriteria);
	      }
				
	        		// When the stored item has no status id, any valid incoming status counts as a
	        		// change, but no status title is added to the email content.
	        		if (PropertyValidator.isValid(inputItem.getStatus())) {
	        			if(PropertyValidator.isValid(oldImpediment.getStatus())&&PropertyValidator.isValid(oldImpediment.getStatus().getId())) {
		        			String oldStatusId = oldImpediment.getStatus().getId();
			        		String newStatusId = inputItem.getStatus().getId();
			        		if (!oldStatusId.equals(newStatusId)) {
			        			changedProperties.add("Status");
								objEmailContent.put("status", inputItem.getStatus().getTitle());
			        		}	
	        			}else {
							changedProperties.add("Status");
	        			}
					oldImpediment.setStatus(inputItem.getStatus());
	        		}
				// Items without an item type and without a template get a placeholder template
				// whose id is "0" and whose type is Impediment, so later reads find a template
				// reference.
				if (!PropertyValidator.isValid(oldImpediment.getItemType())) {
					if(!PropertyValidator.isValid(oldImpediment.getFieldsTemplate())) {
						oldImpediment.setFieldsTemplate(new FieldTemplate("0",WorkFlow.WorkFlowType.Impediment.name()));	
					}
				}
	        		if (PropertyValidator.isValid(inputItem.getStarred())) {
	        			if(!oldImpediment.getStarred().equals(inputItem.getStarred())) {
						changedProperties.add("Starred");
	        			}
					oldImpediment.setStarred(inputItem.getStarred());
	        		}
				if(PropertyValidator.isValid(inputItem.getFieldsTemplate())) {
					FieldTemplate itemFieldTemplate = fieldTemplateRepository.findOne(inputItem.getFieldsTemplate().getId());
					if(PropertyValidator.isValid(itemFieldTemplate))
						oldImpediment.putValues(inputItem.getFields(), itemFieldTemplate);
				}
				if(PropertyValidator.isValid(inputItem.getNotifyWatchers())) {
					oldImpediment.setNotifyWatchers(inputItem.getNotifyWatchers());
				}
			    	// Header color applies only to batch-group and objective-group items that
			    	// already have an id.
			    	if((EnumBaseItemTypes.BATCH_GROUP.getName().equals(inputItem.getType())|| EnumBaseItemTypes.OBJECTIVE_GROUP.getName().equals(inputItem.getType())) && PropertyValidator.isValid(inputItem.getId()) && PropertyValidator.isValid(inputItem.getHeaderColor())) {
    					String oldHeaderColor=oldImpediment.getHeaderColor();
    					String newHeaderColor=inputItem.getHeaderColor();
    					if(!Objects.equals(oldHeaderColor, newHeaderColor)) {
    						changedProperties.add("Header Color");
    					}
    					oldImpediment.setHeaderColor(inputItem.getHeaderColor());
    				}
    				if( EnumBaseItemTypes.BATCH_GROUP.getName().equals(inputItem.getType())&& PropertyValidator.isValid(inputItem.getImageIcon())){
					oldImpediment.setImageIcon(inputItem.getImageIcon());
				}
        		// Field changes are reported by label. The labels come from the stored template
        		// or, without one, from the item type's scheme. Group fields are flattened into
        		// the same id-to-field map as plain fields.
        		if (PropertyValidator.isValid(inputItem.getFields())) {
        			Map<String, Object> inputImpdtFields =inputItem.getFields()	;
        			Map<String, Object> oldImpdtFields =oldImpediment.getFields();
        			
        			if(!inputImpdtFields.equals(oldImpdtFields)) {		
        				// get all configured fields, match them by field id and report the labels of changed ones
        				List<Fields> oldConfiguredFields = null;
        				if(PropertyValidator.isValid(oldImpediment.getFieldsTemplate())) {
        					oldConfiguredFields = oldImpediment.getFieldsTemplate().getConfiguredFields();
        				} else {
        					ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(oldImpediment.getItemType());
        					if(PropertyValidator.isValid(itemTypeScheme)) {
        						oldConfiguredFields = itemTypeScheme.getFieldsTemplate().getConfiguredFields();
        					}
        				}
        				HashMap<String, Fields> oldFieldsMap = new HashMap<>();
        				if(PropertyValidator.isValid(oldConfiguredFields)) {
        					for(Fields field: oldConfiguredFields) {
        						if(PropertyValidator.isValid(field.getGroupFields()) || (PropertyValidator.isValid(field.getIsGroup()) && field.getIsGroup())) {
        							for(Fields groupField: field.getGroupFields()) {
        								oldFieldsMap.put(groupField.getId(), groupField);
        								if(groupField.getTitle().equals("Responsible"))
        									responsibleFieldId = groupField.getId();
        							}
        						} else {
        							oldFieldsMap.put(field.getId(), field);
        						}
        					}
        				}
        				
        				
        				// Only keys present in the incoming map are examined. A key that is new,
        				// or whose stored value is invalid or different, is reported under the
        				// field's title. Keys removed by the client, and keys with no configured
        				// field, are not reported.
        				for(Map.Entry<String, Object> entry: inputImpdtFields.entrySet()) {
        					boolean fieldExists = false;
        					if(PropertyValidator.isValid(oldImpdtFields)) {
        						fieldExists  = oldImpdtFields.containsKey(entry.getKey());
        					}
        					if(fieldExists) {
        						Object oldFieldValue    = oldImpdtFields.get(entry.getKey());
        						Object newFieldValue    = entry.getValue();
        						
        						boolean isEqual = true;
        						if(!PropertyValidator.isValid(oldFieldValue)) {
        							isEqual =false;
        						} else {
        							isEqual = oldFieldValue.equals(newFieldValue);
        						}
        						if(!isEqual) {
                					Fields changedField = oldFieldsMap.get(entry.getKey());
                					if(PropertyValidator.isValid(changedField))
                						changedProperties.add(changedField.getTitle());
        						}
        					} else {
            					Fields changedField = oldFieldsMap.get(entry.getKey());
            					if(PropertyValidator.isValid(changedField))
            						changedProperties.add(changedField.getTitle());
        					}
        				}
        			}
				// The incoming fields replace the stored map as a whole, so any field the client
				// omits is dropped.
				oldImpediment.setFields(inputItem.getFields());
			  }
				
				
	    	  if(PropertyValidator.isValid(oldImpediment.getItemType())) {
	    		inputItem.setItemType(oldImpediment.getItemType());
			}
	    	  
	    	  // The merged item, not the payload, is validated, so untouched stored values take
	    	  // part in the check too.
	    	  HashMap<String,Boolean> itemValidation = externalEntitiesService.validateBaseItem(oldImpediment);
			  
			  if(PropertyValidator.isValid(itemValidation) && !itemValidation.isEmpty()) {
				  Set<String> invalidValuesKeys = itemValidation.keySet();
				  responseJson.put("invalidFields", invalidValuesKeys);
				  responseJson.put("error", true);
				  responseJson.put("reason", "Invalid field values passed");
				  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			  }
	    	  
	    	  // The mention email is only prepared here and is sent after the save further down.
	    	  if (PropertyValidator.isValid(inputItem.getMentionUsers()) && inputItem.getMentionUsers().size() > 0) {
				  emailContent.put("key",oldImpediment.getKey());
				  emailContent.put("Item-type", type=="action-points"?"Action Point":"Impediment");
				  emailContent.put("Item-detail", oldImpediment.getTitle());
				  emailContent.put("emailList", inputItem.getMentionUsers());
				  emailContent.put("emailType", "mention-user");
			  }
	    	  
	    	  if((type.equals(EnumKendis.OBJECTIVE.getCode()) || type.equals(EnumKendis.OBJECTIVE_KEY_RESULT.getCode())) && PropertyValidator.isValid(inputItem.getBaseItemLinks())) {
				  for(BaseItemLink baseItemLink: inputItem.getBaseItemLinks()) {
					  if(PropertyValidator.isValid(baseItemLink) && !PropertyValidator.isValid(baseItemLink.getLinkType()))
						  baseItemLink.setLinkType(EnumKendis.SESSION_LINK_OBJECTIVE.getCode());
				  }
			  }
	    	  
	    	  // Reconciles the stored links with the incoming ones pair by pair. When a stored and
	    	  // an incoming link have the same type (ignoring case), only layout and childLayout
	    	  // are copied, and the stored link is saved if either changed. The pair then skips
	    	  // the identity match.
	    	  if( PropertyValidator.isValid(inputItem.getBaseItemLinks())) {
	    		  List<String> impedimentContainerIdsToDelete = new ArrayList<>();
	    			List<BaseItemLink> inputImpedimentContainers = inputItem.getBaseItemLinks();
	    			List<BaseItemLink> oldImpedimentContainers = oldImpediment.getBaseItemLinks();
	    			List<BaseItemLink> newImpedimentContainers = new ArrayList<>();
	    			boolean containerExists = false;
	    			
	    			for(BaseItemLink oldIc: oldImpedimentContainers) {
	    				String oldSessionId     = oldIc.getSessionId();
	    				String oldTeamId        = oldIc.getTeamId();
	    				String oldSprintId      = oldIc.getSprintId();
	    				String oldBaseItemId    = oldIc.getBaseItemId();
	    				
	    				for(BaseItemLink inIc: inputImpedimentContainers) {
	    					String inSessionId  = inIc.getSessionId();
	    					String inTeamId     = inIc.getTeamId();
	    					String inSprintId   = inIc.getSprintId();
	    					String inBaseItemId =  inIc.getBaseItemId();
	    					Boolean isSave = false;
	    					
	    					if(PropertyValidator.isValid(oldIc.getType()) && oldIc.getType().equalsIgnoreCase(inIc.getType())) {
	    						if(PropertyValidator.isValid(oldIc.getLayout())) {
	    							if(!oldIc.getLayout().equals(inIc.getLayout())) {
	    								oldIc.setLayout(inIc.getLayout());
	    								isSave = true;
	    							}
	    						} else if(PropertyValidator.isValid(inIc.getLayout())) {
	    							oldIc.setLayout(inIc.getLayout());
	    							isSave = true;
	    						}
	    						if(PropertyValidator.isValid(oldIc.getChildLayout())) {
	    							if(!oldIc.getChildLayout().equals(inIc.getChildLayout())) {
	    								oldIc.setChildLayout(inIc.getChildLayout());
	    								isSave = true;
	    							}
	    						} else if(PropertyValidator.isValid(inIc.getChildLayout())) {
	    							oldIc.setChildLayout(inIc.getChildLayout());
	    							isSave = true;
	    						}
	    						if(isSave) {
	    							baseItemLinkRepository.save(oldIc);
	    						}
	    						continue;
	    					}
	    					// Otherwise links match when session, team, sprint and base item ids
	    					// are all equal (null counting as equal to null). A match gives the
	    					// incoming link the stored id, so it is not treated as new below.
	    					containerExists = (Objects.equals(oldSessionId, inSessionId) 
	    						&& Objects.equals(oldTeamId, inTeamId) 
	    						&& Objects.equals(oldSprintId, inSprintId)
	    						&& Objects.equals(oldBaseItemId, inBaseItemId));
	    					// A matched incoming link marked deleted removes the stored one,
	    					// unless either side is flagged as a system link. getDeleted is
	    					// unboxed here, so it must be non-null for every matched pair.
	    					if(containerExists && inIc.getDeleted() && !PropertyValidator.isValid(inIc.getIsSystemLink())) {
	    						if(!PropertyValidator.isValid(oldIc.getIsSystemLink()) || (PropertyValidator.isValid(oldIc.getIsSystemLink()) && !oldIc.getIsSystemLink())) {
	    							impedimentContainerIdsToDelete.add(oldIc.getId());
	    						}
	    						inIc.setId(oldIc.getId());
	    					}
	    					if(containerExists) {
	    						inIc.setId(oldIc.getId());
	    					}
	    				}
	    			}
	    			
	    			if(PropertyValidator.isValid(impedimentContainerIdsToDelete)) {
	    				baseItemLinkRepository.deleteByIdIn(impedimentContainerIdsToDelete);
	    			}
	    			
	    			final List<String> impdtContailnerIdsUpdate = impedimentContainerIdsToDelete;
	    			// Links just deleted are filtered out of the stored list before the new links
	    			// are appended, so the item no longer references them.
	    			oldImpedimentContainers = oldImpedimentContainers.stream().filter(oldIc -> ! impdtContailnerIdsUpdate.contains(oldIc.getId())).collect(Collectors.toList());
	    			
	    			Set<String> sessionIds = new HashSet<>();
	    			// Incoming links still without an id after matching are new; their session ids
	    			// are collected to find the open scrum of scrums for each.
	    			for(BaseItemLink inIc: inputImpedimentContainers) {
	    				if(!PropertyValidator.isValid(inIc.getId())) {
	    					newImpedimentContainers.add(inIc);
	    					sessionIds.add(inIc.getSessionId());
	    				}
	    			}
	    			List<ScrumOfScrums> savedSos = new ArrayList<>();
	    			List<String> sessionIdsForNewIc = new ArrayList<>(sessionIds);
	    			// Passing null for endedOn selects only scrums of scrums that have not ended,
	    			// so new links are attached to the running one of their session.
	    			savedSos = sosRepository.findBySessionIdInAndEndedOn(sessionIdsForNewIc, null);
	    			
	    			if(PropertyValidator.isValid(newImpedimentContainers) && PropertyValidator.isValid(savedSos)) {
	    				for(ScrumOfScrums sos: savedSos) {
	    					for(BaseItemLink baseItemLink: newImpedimentContainers) {
	    						if(sos.getSessionId().equals(baseItemLink.getSessionId())) {
	    							baseItemLink.setScrumOfScrumId(sos.getId());
	    						}
	    					}
	    				}
	    			}
	    			newImpedimentContainers = baseItemLinkRepository.save(newImpedimentContainers);
	    			oldImpedimentContainers.addAll(newImpedimentContainers);
	    			oldImpediment.setBaseItemLinks(oldImpedimentContainers);
			  }
				
				// The merged stored item becomes the item saved and answered, so the later event
				// and reminder steps read the stored type.
				inputItem = oldImpediment;
					BaseItem savedImpediment = baseItemRepository.save(inputItem);
					
					// The user names in createdBy and updatedBy are swapped for full names only
					// after the save, so the stored item keeps user names while the response and
					// push message show full names. This runs only when the first link is an ART
					// objective link whose session id is "-1".
					if(EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(savedImpediment.getBaseItemLinks().get(0).getLinkType()) 
							&& "-1".equals(savedImpediment.getBaseItemLinks().get(0).getSessionId())) {
						List<String> userEmails = new ArrayList<>();
						if(PropertyValidator.isValid(savedImpediment.getCreatedBy()))
							userEmails.add(savedImpediment.getCreatedBy());
						if(PropertyValidator.isValid(savedImpediment.getUpdatedBy())&& !userEmails.contains(savedImpediment.getUpdatedBy())) {
							userEmails.add(savedImpediment.getUpdatedBy());
						}
						if(PropertyValidator.isValid(userEmails)) {
						List<User> users  = userRepository.findByUserNameIgnoreCaseIn(userEmails);
							if(PropertyValidator.isValid(users)) {
								for(User user:users) {
									if(PropertyValidator.isValid(user.getUserName())&&PropertyValidator.isValid(user.getFullName())) {
										// One user can be both creator and updater, so both fields
										// are set from the same match. Any other match is taken as
										// the updater.
										if(user.getUserName().equals(savedImpediment.getCreatedBy())&&user.getUserName().equals(savedImpediment.getUpdatedBy())) {
											savedImpediment.setCreatedBy(user.getFullName());
											savedImpediment.setUpdatedBy(user.getFullName());
										}else if(user.getUserName().equals(savedImpediment.getCreatedBy())) {
											savedImpediment.setCreatedBy(user.getFullName());
										}else {
											savedImpediment.setUpdatedBy(user.getFullName());

										}
									}
								}	
							}
						}	
					}
					if(!emailContent.isEmpty()) {
						externalEntitiesService.sendEmailNotitication(emailContent);
					}
					responseJson.put("impediment", savedImpediment);
					pushJson.put("action", "impedimentAndActionPointUpdate");
					pushData.put("savedImpediment", savedImpediment);
					pushData.put("changedFields", changedProperties);
					pushJson.put("data", pushData);
				}
		  }
		// The push event depends on the final item type. Types containing "Objective", or equal to
		// "KR", emit the new-objectives event, and all others emit the scrum-of-scrums event.
		if( !inputItem.getType().contains("Objective") &&  !inputItem.getType().equals("KR")) {
			pushMeta.put("event", SosController.sosEnums.ScrumOfScrums.name());
		} else {
			pushMeta.put("event", EnumKendis.NEW_OBJECTIVES.getCode());
		}
		// The metaMap travels as a Gson-serialized string inside a payload written by Jackson.
		// "push":"Self" goes with every message sent from this endpoint.
		pushJson.put("metaMap", gson.toJson(pushMeta));
		pushJson.put("push","Self");
		PushSender.sendMsg(mapper.writeValueAsString(pushJson));
		
		// Saving an item from a scrum-of-scrums context clears its reminder. "action-points"
		// clears the ActionPoint reminder and every other type clears the Impediment reminder, on
		// the scrum of scrums and on the matching scrum.
		if(PropertyValidator.isValid(sosId) && !sosId.equals("0")) {
			ScrumOfScrums sos = sctumOfscrum;
			if(PropertyValidator.isValid(sos.getRemainderList()) && sos.getRemainderList().size() > 0) {
				String reminderType = "action-points".equals(type) ? WorkFlow.WorkFlowType.ActionPoint.name() : WorkFlow.WorkFlowType.Impediment.name();
				if(sos.getRemainderList().contains(reminderType)) {
					sos.getRemainderList().remove(reminderType);
					sos.setRemainderList(sos.getRemainderList());
					sos.setUpdated(true);
					sosRepository.save(sos);
				}
			}
			if(PropertyValidator.isValid(scrumId)&&PropertyValidator.isValid(sos.getScrums())) {
				for(Scrum scrum:sos.getScrums()) {
					if(scrum.getId().equals(scrumId)) {
						String reminderType = "action-points".equals(type) ? WorkFlow.WorkFlowType.ActionPoint.name() : WorkFlow.WorkFlowType.Impediment.name();
						if(scrum.getRemainderList().contains(reminderType)) {
							scrum.getRemainderList().remove(reminderType);
							scrum.setRemainderList(scrum.getRemainderList());
						}
						// The matching scrum is saved whether or not a reminder was removed, and
						// the loop stops at the first id match.
						scrumRepository.save(scrum);
						break;
					}
				}
			}
		}
	    }catch(Exception e) {
		  // Any exception in the create or update path, including a failed permission lookup or an
		  // invalid completion criteria, ends here with 400. Writes completed before the failure
		  // stay in place.
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Returns every field template with 202. On failure it returns null instead of an error body.
   */
  @RequestMapping(value="fields-template/all", method=RequestMethod.GET)
  public ResponseEntity<Object> getDynamicTemplate(){
	  Query query = new Query();
	  try {
		  List<FieldTemplate> allTemplates  = mongoTemplate.find(query, FieldTemplate.class);
		  return new ResponseEntity<Object>(allTemplates, HttpStatus.ACCEPTED);
	  }catch(Exception ex) {
		  String err = StringUtils.getTraceString(ex);
			LOGGER.error(err);
	  }
	  return null;
  }
  
/**
 * Looks up one template by its type string and answers 202 even when no template exists for that
 * type.
 */
@RequestMapping(value="fields-template/{type}", method=RequestMethod.GET)
  public ResponseEntity<Object> getTemplate(@PathVariable("type") String type){
	  try {
		FieldTemplate template = fieldTemplateRepository.findByType(type);
		return new ResponseEntity<Object>(template, HttpStatus.ACCEPTED);
	  } catch (Exception ex) {
		String err = StringUtils.getTraceString(ex);
		LOGGER.error(err);
	}
	return null;
  }
  
  /**
   * The configured fields are saved before the template so the template refers to persisted
   * fields. An empty or missing field list yields null rather than a response entity.
   */
  @RequestMapping(value="fields-template/save", method=RequestMethod.POST)
  public ResponseEntity<Object> saveDynamicTemplate(@RequestBody FieldTemplate baseitem){
	try {
		if (baseitem.getConfiguredFields().size() <= 0)
			return null;

		fieldsRepository.save(baseitem.getConfiguredFields());
		fieldTemplateRepository.save(baseitem);

		return new ResponseEntity<Object>(true, HttpStatus.ACCEPTED);

	} catch (Exception ex) {
		String err = StringUtils.getTraceString(ex);
		LOGGER.error(err);
	}
	return null;
  }
  
  @RequestMapping(value="fields-template/delete/{itemId}", method=RequestMethod.POST)
  public ResponseEntity<Object> deleteDynamicTemplate(@PathVariable("itemId") String itemId){
	  return null;
  }
  
  /**
   * Reads item types from the company of the current user context. A company without a list
   * answers an empty list, not null.
   */
  @RequestMapping(value="item-type/all", method=RequestMethod.GET)
  public ResponseEntity<Object> getItemTypes(){
	  try {
		  Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
		  List<String> itemTypes  = company.getItemTypes()!=null?company.getItemTypes():new ArrayList<String>();
		  return new ResponseEntity<Object>(itemTypes, HttpStatus.ACCEPTED);
	  }catch(Exception ex) {
		  String err = StringUtils.getTraceString(ex);
			LOGGER.error(err);
	  }
	  return null;
  }
  
  /**
   * Appends the type to the current company's list without checking for duplicates, so saving the
   * same type twice stores it twice.
   */
  @RequestMapping(value="item-type/save/{type}", method=RequestMethod.POST)
  public ResponseEntity<Object> saveItemTypes(@PathVariable("type") String type){
	  try {
		  Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
		  if(company.getItemTypes()!=null) {
			  company.getItemTypes().add(type);
		  } else {
			  List<String> temp = new ArrayList<>();
			  temp.add(type);
			  company.setItemTypes(temp);
		  }
		  
		  companyRepository.save(company);
		  
	  }catch(Exception ex) {
		  String err = StringUtils.getTraceString(ex);
			LOGGER.error(err);
	  }
	  return null;
  }
  
  /**
   * Loads one base item together with what a client needs to edit it: its template or item type
   * scheme, its workflow statuses and, for impediments, the severity list. Any exception answers
   * 400 with "Invalid Input" and is not logged.
   */
  @RequestMapping(value="load-base-item/{id}", method=RequestMethod.GET)
  public ResponseEntity<Object> getDynamicItem(@PathVariable("id") String id){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  BaseItem baseItem = baseItemRepository.findOne(id);
		 
		  if(!PropertyValidator.isValid(baseItem)) {
			  responseJson.put("success", false);
			  responseJson.put("reason","Invalid Input");
			  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		  }
		  
		  // Items without an item type whose template is missing, id-less or the "0" placeholder
		  // get the stored template for their type. If none exists, a default one is created, and
		  // the item is saved with it.
		  if(!PropertyValidator.isValid(baseItem.getItemType())) {
			  if (baseItem.getFieldsTemplate() == null || baseItem.getFieldsTemplate().getId() == null
					|| "0".equals(baseItem.getFieldsTemplate().getId())) {
				  FieldTemplate template = fieldTemplateRepository.findByType(baseItem.getType());
					if (template == null) {
						template = new FieldTemplate();
						List<Fields> fields = new ArrayList<Fields>();
						// The default template always has six fields with ids "1" to "6": Title,
						// Description, Status, Severity, Responsible and Resolution Date, each
						// with its editor kind.
						fields.add(new Fields("1", "Title", "simpleEditor", null, false, true, false, false, null, null, null));
						fields.add(new Fields("2", "Description", "textarea", null, false, false, false, false, null, null, null));
						fields.add(new Fields("3", "Status", "status", new ArrayList(), false,false,  false, false, null, null, null));
						fields.add(new Fields("4", "Severity", "severity", new ArrayList(), false, false, false, false, null, null, null));
						fields.add(new Fields("5", "Responsible", "userpicker", null, false, false, false, false, null, null, null));
						fields.add(new Fields("6", "Resolution Date", "datepicker", null, false, false, false, false, null, null, null));

						fields = fieldsRepository.save(fields);
						template.setConfiguredFields(fields);
						template.setType(baseItem.getType());
						template = fieldTemplateRepository.save(template);

						baseItem.setFieldsTemplate(template);
						
					} else {
						baseItem.setFieldsTemplate(template);
					}
					baseItemRepository.save(baseItem);
				}
		  } else {
			  // Items with an item type get the scheme's template in the response. Milestone and
			  // phases items also get both item types so the client can switch between them.
			  ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(baseItem.getItemType());
			  if(PropertyValidator.isValid(itemTypeScheme)) {
				  responseJson.put("fieldTemplate", itemTypeScheme.getFieldsTemplate());
				  ArrayList<String> itemTypeTitles= new ArrayList<>();
				  if (itemTypeScheme.getItemType().getTitle().equals(EnumKendis.MILESTONE.getCode())||itemTypeScheme.getItemType().getTitle().equals(EnumKendis.PHASES.getCode())) {
					itemTypeTitles.add(EnumKendis.MILESTONE.getCode());
					itemTypeTitles.add(EnumKendis.PHASES.getCode());
					List<ItemType> itemTypeList = itemTypeRepository.findByTitleIn(itemTypeTitles);
					if (PropertyValidator.isValid(itemTypeList)) {
							responseJson.put("itemTypeList", itemTypeList);
					}
				}
			  }
			  baseItemRepository.save(baseItem);
		  }
		  
		  responseJson.put("item", baseItem);
		  Map<String,Object> statuesMap = new HashMap<String,Object>();
			// Status keys are built from the item type, so an "Impediment" item yields
			// "ImpedimentStatusList" and "ImpedimentStatusSequence". The item must have a status
			// with a workflow, or this throws and the request gets 400.
			statuesMap.put(baseItem.getType()+"StatusList", statusRepository.findByWorkFlow(baseItem.getStatus().getWorkFlow()));
			statuesMap.put(baseItem.getType()+"StatusSequence", baseItem.getStatus().getWorkFlow().getStatusSequence());
			
			
			if(baseItem.getType().equals(WorkFlow.WorkFlowType.Impediment.name())) {
				String sosIdForSeverity = "";
        		// The severity workflow comes from the scrum of scrums of a system link. When
        		// several system links exist, the last one wins.
        		for(BaseItemLink baseItemLink: baseItem.getBaseItemLinks()) {
        			if(PropertyValidator.isValid(baseItemLink) && PropertyValidator.isValid(baseItemLink.getIsSystemLink()) && baseItemLink.getIsSystemLink()) {
        				sosIdForSeverity = baseItemLink.getScrumOfScrumId();
        			}
        		}
				
				ScrumOfScrums sos = sosRepository.findOne(sosIdForSeverity);
				if( PropertyValidator.isValid(sos)) {
					statuesMap.put(WorkFlow.WorkFlowType.Severity.name()+"List", severityRepository.findByWorkFlow(sos.getSeverityWorkFlow()));
					statuesMap.put(WorkFlow.WorkFlowType.Severity.name()+"Sequence", sos.getSeverityWorkFlow().getSeveritySequence());
				}
			}
			responseJson.put("statusMap", statuesMap);
		  
		  responseJson.put("item", baseItem);
		  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	  }catch(Exception e) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
  }
  
  /**
   * Collects the session ids of the item's links and lets the service resolve the linked items for
   * those sessions. An unknown item answers 200 with an empty map.
   */
  @RequestMapping(value="fetch-linked-items/{itemId}", method=RequestMethod.GET)
  public ResponseEntity<Object> fetchLinkedItems(@PathVariable("itemId") String itemId){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  BaseItem baseItem = baseItemRepository.findOne(itemId);

	  if(PropertyValidator.isValid(baseItem))
	  {
		  List<String> sessionIds = new ArrayList<String>();
		  List<BaseItemLink> baseItemLinks = baseItem.getBaseItemLinks();
		  if(PropertyValidator.isValid(baseItemLinks)) {
			  for(BaseItemLink itemLink:baseItemLinks) {
				  if(PropertyValidator.isValid(itemLink.getSessionId())) {
					  sessionIds.add(itemLink.getSessionId());
				  }
			  }
		  }
		  List<Session> sessions = sessionRepository.findByIdIn(sessionIds);
		  
		  // Only three entries of the service's map are copied into the response; any other
		  // entries it holds are not sent.
		  HashMap<String,Object> activeBoardItemsMap = externalEntitiesService.setActiveBoardItems(baseItem, sessions, null, new HashMap<>(),null,null);
		  List<Item> linkedItems = (List<Item>) activeBoardItemsMap.get("linkedItems");
		  List<String> linkedItemsIds = (List<String>) activeBoardItemsMap.get("linkedItemsIds");
		  Map<String,Object> linkedItemsById = (HashMap<String,Object>) activeBoardItemsMap.get("linkedItemsById");

		  responseJson.put("linkedItems", linkedItems);
		  responseJson.put("linkedItemsIds", linkedItemsIds);
		  responseJson.put("linkedItemsById", linkedItemsById);
	  }
	
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Saves a dynamic item. New items get a key "DF-" plus the company's next sequence, so a
   * sequence of 42 gives "DF-42". Existing items are merged field by field, much like the update
   * path of saveImpediment but without change tracking.
   */
  @RequestMapping(value="dynamicitem/save",method=RequestMethod.POST)
  public ResponseEntity<Object> saveItem(@RequestBody BaseItem inputImpediment){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  if(!PropertyValidator.isValid(inputImpediment.getId())) {
				String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
				// Integer.valueOf throws on a non-numeric sequence, which the catch turns into
				// 400.
				int key = Integer.valueOf(customRepository.getNextSeq(companyId, null,null));
				inputImpediment.setKey("DF-"+key);
				if(PropertyValidator.isValid(inputImpediment.getFieldsTemplate())) {
					FieldTemplate itemFieldTemplate = fieldTemplateRepository.findOne(inputImpediment.getFieldsTemplate().getId());
					if(PropertyValidator.isValid(itemFieldTemplate))
						inputImpediment.putValues(inputImpediment.getFields(), itemFieldTemplate);
				}
		  }else {
			  	BaseItem oldImpediment = baseItemRepository.findOne(inputImpediment.getId());
				if (PropertyValidator.isValid(inputImpediment.getTitle())) {
					oldImpediment.setTitle(inputImpediment.getTitle());
				}
				if (PropertyValidator.isValid(inputImpediment.getDescription())
						|| "".equals(inputImpediment.getDescription())) {
					oldImpediment.setDescription(inputImpediment.getDescription());
				}
				if (PropertyValidator.isValid(inputImpediment.getStatus())) {
					oldImpediment.setStatus(inputImpediment.getStatus());
				}
				if(!PropertyValidator.isValid(oldImpediment.getFieldsTemplate())) {
					oldImpediment.setFieldsTemplate(new FieldTemplate("0",WorkFlow.WorkFlowType.Impediment.name()));
				}
				if (PropertyValidator.isValid(inputImpediment.getStarred())) {
					oldImpediment.setStarred(inputImpediment.getStarred());
				}
				
				if(PropertyValidator.isValid(inputImpediment.getFieldsTemplate())) {
					FieldTemplate itemFieldTemplate = fieldTemplateRepository.findOne(inputImpediment.getFieldsTemplate().getId());
					if(PropertyValidator.isValid(itemFieldTemplate))
						oldImpediment.putValues(inputImpediment.getFields(), itemFieldTemplate);
				}
				
				// The stored "sequence" entry is read before the fields are replaced, because the
				// replacement below would otherwise lose it.
				Object oldSequence = PropertyValidator.isValid(oldImpediment.getFields()) ? oldImpediment.getFields().get("sequence") : null;
				if(PropertyValidator.isValid(inputImpediment.getFields()))
					oldImpediment.setFields(inputImpediment.getFields());
				
				if(PropertyValidator.isValid(inputImpediment.getFields())) {
					Map<String,Object> oldFields = oldImpediment.getFields();
					Object inputSequence = inputImpediment.getFields().get("sequence");
					
					// When either the stored or the incoming "sequence" entry is a map, both are
					// merged, with incoming keys overriding stored ones. For example, stored {a:1,
					// b:2} and incoming {b:3} give {a:1, b:3}.
					if(oldSequence instanceof Map || inputSequence instanceof Map) {
						HashMap<String,Object> sequenceField = new HashMap<String,Object>();
						if(oldSequence instanceof Map)
							sequenceField.putAll((Map<String,Object>) oldSequence);
						if(inputSequence instanceof Map)
							sequenceField.putAll((Map<String,Object>) inputSequence);
						oldFields.put("sequence", sequenceField);
					}
					oldImpediment.setFields(oldFields);
				} else
					oldImpediment.setSequence(inputImpediment.getSequence());
				inputImpediment = oldImpediment;
		  }
	  	
		BaseItem savedImpediment = baseItemRepository.save(inputImpediment);
		responseJson.put("impediment",savedImpediment);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Supplies a creation popup with the workflow's statuses, the field template for the item type
   * (created with six default fields when missing) and, for impediments, the severity list of the
   * scrum of scrums. There is no try block, so exceptions propagate out of this handler.
   */
  @SuppressWarnings("unchecked")
  @RequestMapping(value="/get-popup-info", method=RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<Object> getPopupInfo(@RequestBody Map<String,Object> requestBody){
	  HashMap<String, Object> responseJson = new HashMap<>();
	  String workflowId = (String) requestBody.get("workflowId");
	  String itemType   = (String) requestBody.get("itemType");
	  String sosId	     = (String) requestBody.get("sosId");
	  
	  // Rejects only when all three inputs are invalid; a missing workflowId or itemType still
	  // reaches the lookups below.
	  if(!PropertyValidator.isValid(workflowId) && !PropertyValidator.isValid(itemType) && !PropertyValidator.isValid(sosId)) {
		  responseJson.put("kendisError", "Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  
	  
	  WorkFlow workflow  = workFlowRepository.findOne(workflowId);
	  List<Status> statuses = statusRepository.findByWorkFlow(workflow);
	  
	  FieldTemplate fieldTemplate =  fieldTemplateRepository.findByType(itemType);
	  
	  if(!PropertyValidator.isValid(fieldTemplate)) {
		  fieldTemplate = new FieldTemplate();
		  List<Fields> fields = new ArrayList<Fields>();
		  fields.add(new Fields("1","Title","simpleEditor",null,false,true,false,false,null,null,null));
		  fields.add(new Fields("2","Description","textarea",null,false,false,false,false,null,null,null));
		  fields.add(new Fields("3","Status","status",new ArrayList(),false,false,false,false,null,null,null));
		  fields.add(new Fields("4","Severity","severity",new ArrayList(),false,false,false,false,null,null,null));
		  fields.add(new Fields("5","Responsible","userpicker",null,false,false,false,false,null,null,null));
		  fields.add(new Fields("6","Resolution Date","datepicker",null,false,false,false,false,null,null,null));
		  
		  fields=fieldsRepository.save(fields);
		  fieldTemplate.setConfiguredFields(fields);
		  fieldTemplate.setType(itemType);
		  fieldTemplate = fieldTemplateRepository.save(fieldTemplate);
	  }
	  
	  Map<String,Object> statuesMap = new HashMap<String,Object>();
	  statuesMap.put(itemType+"StatusList", statuses);
	  statuesMap.put(itemType+"StatusSequence", workflow.getStatusSequence());
	  // Severity data is added only for the Impediment type and only when the scrum of scrums
	  // exists.
	  if(itemType.equals(WorkFlow.WorkFlowType.Impediment.name())) {
			
			ScrumOfScrums sos = sosRepository.findOne(sosId);
			if( PropertyValidator.isValid(sos)) {
				statuesMap.put(WorkFlow.WorkFlowType.Severity.name()+"List", severityRepository.findByWorkFlow(sos.getSeverityWorkFlow()));
				statuesMap.put(WorkFlow.WorkFlowType.Severity.name()+"Sequence", sos.getSeverityWorkFlow().getSeveritySequence());
			}
		}
	  responseJson.put("statusMap", statuesMap);
	  
	  responseJson.put("fieldTemplate", fieldTemplate);
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  @RequestMapping(value="get-item-scheme/{schemeId}", method=RequestMethod.POST)
  public ResponseEntity<Object> getItemTypeScheme(@PathVariable String schemeId){
	  HashMap<String, Object> responseJson = new HashMap<>();
	  
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Returns the service's sub-item list for the item under "subItems" with no input check.
   */
  @RequestMapping(value="get-sub-items/{itemId}", method=RequestMethod.GET)
  public ResponseEntity<Object> getSubItems(@PathVariable String itemId){
	  HashMap<String, Object> responseJson = new HashMap<>();
	  
	  responseJson.put("subItems", externalEntitiesService.getSubItemsList(itemId));
	  
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  
  /**
   * Takes the body as a raw string and parses it with Gson into a map, so JSON numbers arrive at
   * the service as Double values.
   */
  @RequestMapping(value="/check-in/save",method=RequestMethod.POST)
  public ResponseEntity<Object> saveCheckIn(@RequestBody String payload){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  try {
		  Gson g = new Gson();
		  TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>() {};
		  HashMap<String,Object> requestBody = (HashMap<String, Object>)(g.fromJson(payload, T.getType()));
		  // The service's map replaces the local response map, so the reply holds exactly what the
		  // service returns.
		  responseJson = externalEntitiesService.saveCheckIn(requestBody);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Returns the service's map as is; on failure the still-empty local map receives the error.
   */
  @RequestMapping(value="/check-in/get",method=RequestMethod.POST)
  public ResponseEntity<Object> fetchCheckIns(@RequestBody Map<String,Object> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  responseJson = externalEntitiesService.fetchCheckIns(requestBody);
		  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
  }
  
  /**
   * Fetches one check-in by id; an exception answers 400 with the exception under the error key.
   */
  @RequestMapping(value="/check-in/{checkInId}",method=RequestMethod.GET)
  public ResponseEntity<Object> fetchCheckIn(@PathVariable("checkInId") String checkInId){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  responseJson = externalEntitiesService.fetchCheckIn(checkInId);
		  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
  }
  
  /**
   * The service's map becomes the reply to the delete, so its contents report the outcome.
   */
  @RequestMapping(value="check-in/delete/{id}", method=RequestMethod.DELETE)
  public ResponseEntity<Object> deleteCheckIns(@PathVariable("id") String id){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  try {
		  responseJson = externalEntitiesService.deleteCheckIn(id);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Lists action points for an entity and passes the whole request map to the service.
   */
  @RequestMapping(value="action-point/fetch", method=RequestMethod.POST)
  public ResponseEntity<Object> getActionPoints(@RequestBody HashMap<String,Object> requestBody){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  
	  if(!PropertyValidator.isValid(requestBody.get("entityId")) && !PropertyValidator.isValid(requestBody.get("entityType"))) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  List<ActionPoint> actionPoints = externalEntitiesService.fetchActionPoints(requestBody);
		  responseJson.put("actionPoints",actionPoints);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * Saves an action point once at least one of entityId or entityType is valid, and returns the
   * service's saved copy.
   */
  @RequestMapping(value="action-point/save", method=RequestMethod.POST)
  public ResponseEntity<Object> saveActionPoint(@RequestBody ActionPoint actionPoint){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(actionPoint.getEntityId()) && !PropertyValidator.isValid(actionPoint.getEntityType())) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  ActionPoint savedActionPoint = externalEntitiesService.saveActionPoint(actionPoint);
		  responseJson.put("actionPoint",savedActionPoint);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  /**
   * An invalid id answers 400 before the service runs. On success the reply is 200 with an empty
   * map.
   */
  @RequestMapping(value="action-point/delete/{id}", method=RequestMethod.DELETE)
  public ResponseEntity<Object> deleteActionPoint(@PathVariable("id") String id){
	  HashMap<String,Object> responseJson = new HashMap<String,Object>();
	  if(!PropertyValidator.isValid(id)) {
		  responseJson.put("success", false);
		  responseJson.put("reason","Invalid Input");
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  try {
		  externalEntitiesService.deleteActionPoint(id);
	  }catch(Exception e) {
		  responseJson.put("kendisError", e);
		  LOGGER.error(StringUtils.getTraceString(e));
		  return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	  }
	  return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
  }
  
  
}
