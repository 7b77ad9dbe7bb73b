package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pi")
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	
	@Autowired
    private ItemRepository itemRepository;	
	@Autowired
    private ConversationRepository conversationRepository;
	@Autowired
    private SessionBoardRepository sessionBoardRepository;
	@Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;
	@Autowired
	private PlanService planService;
	@Autowired
	private PushResponseRepository pushResponseRepository;
	@Autowired
	private ExportService exportService;
	@Autowired
	private CustomRepository<Object> customRepository;
	@Autowired
	private IssueTypeRepository issueTypeRepository;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired
	private TFSservice tfSservice;
	@Autowired
	private PIServiceImpl piService;
	
	protected Item item = null;
	
	
    @RequestMapping(value = "/session/status", method = RequestMethod.POST)
    public void changeSessionStatus(@RequestBody SessionBoard sessionBoard) {
    	SessionBoard board = sessionBoardRepository.findOne(sessionBoard.getId());
    	board.setStatus(sessionBoard.getStatus());
    	sessionBoardRepository.save(board);
    	JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Board");
			pushJson.put("boardId", sessionBoard.getId());
			pushJson.put("status", sessionBoard.getStatus());
			pushJson.put("metaMap", sessionBoard.getMetaMap());
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
    }
	
	@RequestMapping("/save/velocity")
    @ResponseBody
    public ResponseEntity<Object> saveVelocity(@RequestBody TeamSprintVelocity teamSprintVelocity)
    {
		teamSprintVelocity.setManualUpdate(true);
		TeamSprintVelocity tsv = teamSprintVelocityRepository.save(teamSprintVelocity);
    	JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Board");
			pushJson.put("teamSprintVelocityId", tsv.getId());
			pushJson.put("metaMap", teamSprintVelocity.getMetaMap());
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	    return new ResponseEntity<Object>(tsv, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/get-conversations/{parentId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getConversationByItemLink(@PathVariable String parentId) {
    	List<Conversation> conv;

    	ItemLink itemLink = customRepository.getItemLink(parentId);
    	if(PropertyValidator.isValid(itemLink)){
    		conv = itemLink.getConversations();
    	}
    	else{
    		ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
    		conv = itemJiraDependency.getConversations();
    	}
    	if(PropertyValidator.isValid(conv)){
    		ArrayList<String> ids = new ArrayList<String>();
    		conv.forEach(con -> ids.add(con.getId()));
    		List<Conversation> conversations = conversationRepository.findAllByIdIn(ids);
    		return new ResponseEntity<Object>(conversations, HttpStatus.OK);	
    	}
    	
    	ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    	return new ResponseEntity<Object>(conversations, HttpStatus.OK);
    }
    
    @RequestMapping(value = "/save-conversations/{parentId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveConversationByItemLink(@PathVariable String parentId, @RequestBody List<Conversation> conversations){
		try{
			return piService.saveConversationByItemLink(parentId, conversations);
		}catch(Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	} 
    
    public String formatedEmailText(String summary, String sTeam, String sSprint, String sTitle, String tTitle, String tSprint,String tTeam, String LinkType, String newStatus, String Reporter,String dueDate,String boardName,String userType,String prevStatus,String oldResponsible,String newResponsible,String sKey,String tKey){
		sKey = sKey != null ? sKey : "";
		tKey = tKey != null ? tKey : "";
    	String template = "<ul>";
    	template += summary != null ? "<li>Summary:" + summary +"</li>" : "";
    	template += "<li>Creator:" + sTeam + "," + sSprint + "," + sKey +" "+ sTitle +"</li>";
    	template += "<li>Reciever :"+ tTeam +"," + tSprint +"," + tKey +" "+ tTitle+ "</li>";
    	template += "<li>Link Type : " + LinkType +"</li>";
    	template += prevStatus != null ? "<li>Status :"+ prevStatus +" To "+newStatus+"</li>" : "<li>Status :"+newStatus+"</li>";
    	template += (Reporter != null && userType.equals("Responsible")) ? "<li>Responsible : "+Reporter+"</li>" : userType.equals("Reporter") ? "<li> Reporter: "+UserContextUtil.getUserContext().getLoggedInUser().getFullName()+"</li>" : ""; 
    	template += (oldResponsible != null && newResponsible != null) ? "<li>Responsible :"+ oldResponsible +" To "+newResponsible+"</li>": ""; 
    	template += dueDate != null ? "<li>Target Resoulation Date :"+dueDate+"</li>" : ""; 
    	template += "<li>Board Name :" + boardName + "</li>" ;
    	template += "</ul>";
    	return template;
    	
    }
    
    
    public String emailText(String action, HashMap<String,Object> mailParam,String UserType){
    	String firstName =  (String)mailParam.get("firstName");
    	String sourceItem =  (String)mailParam.get("sourceItem");
    	String targetItem =  (String)mailParam.get("targetItem");
    	String board =  (String)mailParam.get("board");
    	String sourceSprintTitle =  (String)mailParam.get("sourceSprintTitle");
    	String targetSprintTitle =  (String)mailParam.get("targetSprintTitle");
    	String sourceTeamTitle =  (String)mailParam.get("sourceTeamTitle");    	
    	String targetTeamTitle =  (String)mailParam.get("targetTeamTitle");
    	String newStatus =  (String)mailParam.get("newstatus");
    	String earlierStatus = (String)mailParam.get("earlierstatus");
    	String summary = (String)mailParam.get("summary");
    	String linkType = (String)mailParam.get("linkType");
    	String dueDate = mailParam.get("dueDate") != null ? mailParam.get("dueDate").toString() : null;
		String reporter = (String)mailParam.get("repoter");
		String oldResponsible = (String)mailParam.get("oldResponsible");
		String newResponsible = (String)mailParam.get("newResponsible");
		String sKey = (String) mailParam.get("sKey");
		String tKey = (String) mailParam.get("tKey");
    	String text = "";
    	String template = "";
    	
    	if(action.equals("created")){
    		template = "Hi "+firstName+ ",<br/> A new dependency has been reported with the following details, on. <br/>";
    		text = formatedEmailText(summary,sourceTeamTitle,sourceSprintTitle,sourceItem,targetItem,targetSprintTitle,targetTeamTitle,linkType,newStatus,reporter,dueDate,board,UserType,null,null,null,sKey,tKey);	
    	}
    	else if(action.equals("statuschange")){
    		template =  "Hi "+ firstName +"<br/> The status of the following dependency has been changed";
    		text = formatedEmailText(summary,sourceTeamTitle,sourceSprintTitle,sourceItem,targetItem,targetSprintTitle,targetTeamTitle,linkType,newStatus,reporter,dueDate,board,"Reporter",earlierStatus,null,null,sKey,tKey);
    	}
    	else if(action.equals("removedependency")){
    		template =  "Hi "+ firstName +"<br/> The dependency has been deleted by your Kendis board user"+UserContextUtil.getUserContext().getLoggedInUser().getFullName();
    		text = formatedEmailText(summary,sourceTeamTitle,sourceSprintTitle,sourceItem,targetItem,targetSprintTitle,targetTeamTitle,linkType,newStatus,reporter,dueDate,board,UserType,null,null,null,sKey,tKey);	
    	}
    	else if(action.equals("changeresponsible")){
    		template =  "Hi "+ firstName +"<br/> You’ve been set responsible for the following dependency by the user"+UserContextUtil.getUserContext().getLoggedInUser().getFullName();
    		text = formatedEmailText(summary,sourceTeamTitle,sourceSprintTitle,sourceItem,targetItem,targetSprintTitle,targetTeamTitle,linkType,newStatus,reporter,dueDate,board,UserType,null,oldResponsible,newResponsible,sKey,tKey);	
    	}
    	
    	template += text;
    	template += "<br/>Sincerely,<br/>Kendis Support";
		
		return template;
    	
    }
    
    private String tfsToKendisStatusCategory(String tfs) {
		if (tfs.equals("Proposed")) {
			return "ToDo";
		} else if (tfs.equals("In Progress") || tfs.equals("InProgress")) {
			return "InProgress";
		} else if (tfs.equals("Resolved")) {
			return "Done";
		} else if (tfs.equals("Completed")) {
			return "Done";
		} else {
			return "Misc";
		}
	}
    
    private void onResyncComplete(String syncId, String url, String payload, String event) {
    	try {
			String requestId = null;
			// a syncId of the form "syncId#requestId" carries the id of a stored push response
			if(PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String syncIdArray[] = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}    

			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Board");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			pushJson.put("requestURL", url);
			pushJson.put("requestParam", payload);
			pushJson.put("metaMap", "{\"event\":\""+event+"\", \"syncId\":\""+syncId+"\"}");
			if(!PropertyValidator.isValid(requestId)){
				PushSender.sendMsg(pushJson.toString());
			}else{
				pushResponseRepository.save(new PushResponse(requestId,pushJson.toString(), true));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	private void onResyncError(String syncId, String url, String payload, String event) {
		try {
			String requestId = null;
			if(PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String syncIdArray[] = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			} 
			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Board");
			pushJson.put("push", "Self");
			pushJson.put("error", true);
			pushJson.put("requestURL", url);
			pushJson.put("data", payload);
			pushJson.put("metaMap", "{\"event\":\""+event+"\", \"syncId\":\""+syncId+"\"}");
			if(!PropertyValidator.isValid(requestId)){
				PushSender.sendMsg(pushJson.toString());
			}else{
				pushResponseRepository.save(new PushResponse(requestId,pushJson.toString(), false));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	private void updateJiraOnDragDrop(Item item, List<Item> items, TeamContainer newTC, TeamContainer removedTC, String oldParentId, ItemJiraFieldMap jiraField, SessionBoard board){
    	final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		if(Boolean.TRUE.equals(board.getSession().getAlmEnabled()) && PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
			Thread t = new Thread(new Runnable(){
	            public void run(){
	                try {
	                	
	                	List<Item> children = null; 
		    			if(Item.Type.UserStory.name().equals(item.getType())  && PropertyValidator.isValid(item.getJiraId())){
		    				children = new ArrayList<Item>(); 
		    				children.add(item);
		    			}else if(PropertyValidator.isValid(items)){
		    				children = items;
		    			}
		    			if(PropertyValidator.isValid(newTC)){
	    					planService.updateOnDragDrop(null, children, board.getId(), loggedInUser, newTC, true, oldParentId, jiraField);
	    				}else if(PropertyValidator.isValid(removedTC)){
	    					planService.moveItemsToBacklogInJira(children, removedTC, loggedInUser);
	    				}

	                } catch (Exception e) {
	                	LOGGER.error("Jira Item update exception on TFS board code" +StringUtils.getTraceString(e));
	                } 
	            }
	        });
	        t.start();
        }
    }
    
    private void updateJiraOnUnlink(Item item){
    	final User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			
			if(PropertyValidator.isValid(item.getJiraId())){
				Thread t = new Thread(new Runnable(){
		            public void run(){
		                try {
		                	planService.deleteItemLinkInJira(item, loggedInUser);
		                } catch (Exception e) {
		                	LOGGER.error("Jira Item update exception on TFS board code" +StringUtils.getTraceString(e));
		                } 
		            }
		        });
		        t.start();
			}
    }
    
	private ResponseEntity<Object> downloadActivityLogExcelFile(String sessionBoardId, String timeZone, List activityLogList) {
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<String> sessionBoardIds = new ArrayList<String>();
			sessionBoardIds.add(sessionBoardId);
			List<Item> itemRepoList = itemRepository.findBySessionBoardsIdIn(sessionBoardIds);
			String filePath = exportService.exportActivityLogs(activityLogList, sessionBoard.getTeams(), sessionBoard.getContainers(),
					issueTypeRepository.findAllByOrderBySequenceAsc(),itemRepoList,timeZone, sessionBoard);
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
			String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle()) + "_Activity_logs_" + formatter.format(new Date()) + ".xlsx";
			
			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("srcPath", URLEncoder.encode(filePath,"UTF-8"));
			data.put("name", URLEncoder.encode(downloadName,"UTF-8"));
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<Object>(e.getMessage(), HttpStatus.BAD_REQUEST);
		} 
	}
	
	@RequestMapping(value = "/export/activities", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> exportAllActivities(@RequestBody String requestPayload){
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
			HashMap<String,Object> reqbody = g.fromJson(requestPayload, T.getType());
			reqbody.put("activies", planService.getAllActivitiesByTeamAndSprint(
					(String)reqbody.get("searchString"), 
					(String)reqbody.get("boardId"), 
					(String)reqbody.get("teamId"), 
					(String)reqbody.get("sprintId"), 
					(Boolean)reqbody.get("isWebhook")
					));
			return downloadActivityLogExcelFile(reqbody.get("boardId").toString(), reqbody.get("timeZone").toString(), (List)reqbody.get("activies"));
		} catch (Exception e) {
			return new ResponseEntity<Object>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	
	@RequestMapping(value="/get-preview-email-template", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSharePopUpData(@RequestBody HashMap<String, Object> requestBody){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		HashMap<String, Object> dataJson = new HashMap<String, Object>();
		tfSservice.createEmailDataForSharing(requestBody, dataJson);
		String templateHtml = LocalMailSender.generateHtml("share_template", dataJson);
		responseJson.put("template", templateHtml);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	@RequestMapping(value="/share-email-pdf", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> shareEmailPDF(@RequestBody HashMap<String, Object> requestBody){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String templateType = (String) requestBody.get("templateType");
		String showViewReportURL = "";
		if(templateType.equalsIgnoreCase("Reports")){
			requestBody.put("templateName", "share_template");
			requestBody.put("urlTag", "#/reports=1");
		}
		tfSservice.sendEmailWithPdf(requestBody);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/download-pdf-preview", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> downloadPDFPreview(@RequestBody HashMap<String, Object> requestBody){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String downloadUrl = tfSservice.createDownloadPDFData((String) requestBody.get("img"));
		responseJson.put("url", downloadUrl);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
    
    @RequestMapping(value="/create-filter", method=RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> createFilter(@RequestBody BoardFilter boardFilter){
    	HashMap<String, Object> responseJson = new HashMap<String, Object>();
    	responseJson.put("boardFilter", tfSservice.createBoardFilter(boardFilter));
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping(value="/delete-filter", method=RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteFilter(@RequestBody BoardFilter boardFilter){
    	try{
    		tfSservice.deleteBoardFilter(boardFilter);
    		return new ResponseEntity<Object>(null, HttpStatus.OK);
    	}catch (Exception e) {
    		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
    }
    
    @ResponseBody
    public ResponseEntity<Object> fetchAttachedBatches(@PathVariable("itemId") String itemId){
    	HashMap<String, Object> responseJson = new HashMap<String, Object>();
    	List<String> attachedBatchesIds = new ArrayList<String>();
    	try{
	    	Item fetchedItem = itemRepository.findById(itemId);
	    	if(PropertyValidator.isValid(fetchedItem) && PropertyValidator.isValid(fetchedItem.getBatches())){
	    		for(BaseItem item : fetchedItem.getBatches()){
	    			if(PropertyValidator.isValid(item)){
	    				attachedBatchesIds.add(item.getId());
	    			}
	    		}
	    	}
	    	responseJson.put("success", true);
	    	responseJson.put("attachedBatches", attachedBatchesIds);
    	}catch (Exception e) {
    		return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
    	return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
}
