package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.IntercommUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.WebhookResponseVO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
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
    private StateRepository stateRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private WebHookSyncService webHookSyncService;

    @Autowired
    private PushResponseRepository pushResponseRepository;

    @Autowired
    private ExportService exportService;

    @Autowired
    private CustomRepository<Object> customRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private AlmConfigurationsRepository almConfigurationsRepository;

    @Autowired
    private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
    
    @Autowired 
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    private AlmErrorRepository almErrorRepository;
    
    @Autowired
    private AlmAccountRepository almAccountRepository;
    
    @Autowired
    private Environment env;
    
    @Autowired
    private UserService userService;

    @RequestMapping("/save/session_temp")
    public SessionBoard saveBoardTemp(@RequestBody SessionBoard sessionBoard) {
	sessionBoard.setContainers(containerRepository.save(sessionBoard.getContainers()));
	if (!PropertyValidator.isValid(sessionBoard.getId())) {
	    State draftState = stateRepository.findByTitle("Draft");
	    sessionBoard.setState(draftState);
	    sessionBoard.setCreationDate(new Date());
	}
	Session sessionWrapper = new Session();
	sessionWrapper = sessionBoard.getSession();
	//set default state scheme
	sessionWrapper.setStateScheme(getDefaultStateScheme());
	sessionWrapper.setLoadOldObjectivesView(false);
	sessionWrapper.setAutoFillStartEndDate(true);
	if (PropertyValidator.isValid(sessionBoard.getContainers())) {
	    Date smallestDate = null;
	    Date largestDate = null;
	    for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
		Container sprint = sessionBoard.getContainers().get(i);
		if (PropertyValidator.isValid(sprint.getStartDate())) {
		    if (smallestDate == null) {
			smallestDate = sprint.getStartDate();
		    } else if (sprint.getStartDate().getTime() < smallestDate.getTime()) {
			smallestDate = sprint.getStartDate();
		    }
		}
		if (PropertyValidator.isValid(sprint.getEndDate())) {
		    if (largestDate == null) {
			largestDate = sprint.getEndDate();
		    } else if (sprint.getEndDate().getTime() > largestDate.getTime()) {
			largestDate = sprint.getEndDate();
		    }
		}
	    }
	    if (PropertyValidator.isValid(smallestDate)) {
		sessionWrapper.setStartDate(smallestDate);
	    }
	    if (PropertyValidator.isValid(largestDate)) {
		sessionWrapper.setEndDate(largestDate);
	    }
	}
        if(!PropertyValidator.isValid(sessionBoard.getSession().getId())){
            sessionWrapper.setDisabledForDashboardListing(false);
            sessionWrapper.setHideMilestonesBar(Boolean.FALSE);
        }
        sessionWrapper.setLoadNewStructureMilestones(true);
	if (PropertyValidator.isValid(sessionBoard.getAlmAccount())) {
	    AlmAccount almAccount = sessionBoard.getAlmAccount();
	    if (almAccount.getType().equals("tfs")) {
		TFSAlmConfigurations almConfiguration = new TFSAlmConfigurations();
		almConfiguration.setAlmAccount(sessionBoard.getAlmAccount());
		almConfiguration = (TFSAlmConfigurations) tfsAlmConfigurationsRepository.save(almConfiguration);
		sessionWrapper.setTfsAlmConfigurations(almConfiguration);
		sessionWrapper.setAlmEnabled(true);
	    } else {
		AlmConfigurations almConfiguration = new AlmConfigurations();
		almConfiguration.setAlmAccount(sessionBoard.getAlmAccount());
		almConfiguration = (AlmConfigurations) almConfigurationsRepository.save(almConfiguration);
		List<AlmConfigurations> almConfigs = new ArrayList<>();
		almConfigs.add(almConfiguration);
		sessionWrapper.setAlmConfigurations(almConfigs);
		sessionWrapper.setAlmEnabled(true);
		String originUrl = null;;
		Boolean isLocalDeployment = new Boolean(env.getProperty("isLocalDeployment"));
		if(isLocalDeployment) {
		    originUrl = sessionBoard.getKendisBaseUrl();
		} else {
		    originUrl = UserContextUtil.getUserContext().getCurrentCompany().getUrl();
		}
		try {
		    /**
		     * Create Webhook in ALM
		     */
		    //JIRA may be connected via JIRA Connect, in which case no webhook is created
		    if (!sessionBoard.getAlmAccount().isUsingJiraConnect()) { 
			AlmAccount almAcc = AlmUtils.getALMAcount(sessionBoard.getAlmAccount().getId(), almAccountRepository);
    		    	WebhookResponseVO webhookObj = webHookSyncService.checkJiraWebhookExist(sessionBoard.getAlmAccount().getId(), almAcc, originUrl);
    			if(!PropertyValidator.isValid(webhookObj)) {
    			    try {
    				String webhook = webHookSyncService.createWebhook(originUrl + "/webhook", almAcc);
    				Gson gson = new Gson();
    				TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
    				if(!PropertyValidator.isValid(webhook)) {
    				    String errMsg = "Could not create webhook.";
    				    if(PropertyValidator.isValid(almAcc.getJiraOauthToken()) && almAcc.getJiraOauthToken().isCloud()) {
    					errMsg = "Could not create webhook for jira oauth cloud alm account.";
    				    }
    				    AlmError almError = new AlmError();
    				    almError.setAlmErrorMessage(errMsg);
    				    almError.setHttpErrorCode(500);
    				    throw new BradevanJiraException(401, errMsg, almError);
    				}
    				HashMap<String,String> paramMap = gson.fromJson(webhook, T.getType());
    				String jiraWebhookURL = paramMap.get("self");
    				sessionBoard.getAlmAccount().setWebhookURL(jiraWebhookURL);
    				almAcc.setWebhookURL(jiraWebhookURL);
    				//Saving the webhook URL in the AlmAccount
    				customRepositoryImpl.updateAlmAccountWebhookURL(almAcc.getId(), jiraWebhookURL);
    			    }catch(BradevanJiraException e) {
    				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    				User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
    				//Logging and saving the error
    				LOGGER.error("FAILED: Creating Webhook. "+e.getMessage() + "\n "+e.getAlmError());
    				almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(null, sessionBoard.getId(), user, e, false));
    			    }
    			}
		    }
		}catch(BradevanJiraException e) {
		    LOGGER.error(StringUtils.getTraceString(e));
		}
	    }
	}
	sessionRepository.save(sessionWrapper);
	sessionBoard.setSession(sessionWrapper);
	sessionBoard = (SessionBoard) sessionBoardRepository.save(sessionBoard);
	customRepository.updateActiveSessionBoard(sessionBoard.getSession().getId(), sessionBoard.getId());
	userService.setOnboardingMeta("Create_Board", true);
	Map<String, Object> vars = new HashMap<>();
	vars.put("board_created", 1);
	IntercommUtils.post(UserContextUtil.getUserContext().getLoggedInUser().getUserName(), vars);
	return sessionBoard;
    }

    private String getHttpScheme(){
        if(env.getProperty("redirect.from.http.server.port") != null){
	    return "https";
	} else {
	    return "http";
	}
    }

    @RequestMapping("/session/status")
    public void changeSessionStatus(@RequestBody SessionBoard sessionBoard) {
	SessionBoard board = (SessionBoard) sessionBoardRepository.findOne(sessionBoard.getId());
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

    @RequestMapping("/move/{sessionId}/{collectionId}")
    public ResponseEntity<Object> moveBoard(@PathVariable("sessionId") String sessionId, @PathVariable("collectionId") String collectionId) {
	HashMap<String, Object> responseJson = new HashMap<String, Object>();
	Session session = (Session) sessionRepository.findOne(sessionId);
	WorkSpace workSpace = (WorkSpace) workSpaceRepository.findOne(collectionId);
	if (PropertyValidator.isValid(workSpace)) {
	    session.setWorkSpace(workSpace);
	    sessionRepository.save(session);
	    responseJson.put("success", "true");
	} else {
	    responseJson.put("success", "false");
	}
	return new ResponseEntity<Object>((Object) responseJson, HttpStatus.OK);
    }

    @RequestMapping("/remove/board/{id}")
    public void removeBoard(@PathVariable("id") String id) {
	customRepository.setArchive(id, true, Session.class);
    }

    @RequestMapping("/archive/board/{id}/{archive}")
    public ResponseEntity<Object> archiveBoard(@PathVariable("id") String id, @PathVariable("archive") boolean archive) {
	if (archive) {
	    customRepository.setRowStatus(id, 1, Session.class);
	} else {
	    customRepository.setRowStatus(id, 0, Session.class);
	}
	return new ResponseEntity<Object>((Object) id, HttpStatus.OK);
    }

    @RequestMapping(value = "/board/export/{id}/{type}", method = RequestMethod.POST)
    public @ResponseBody ResponseEntity<Object> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type, @RequestBody Map<String, String> param) {
	Thread t = new Thread(() -> {
	    SessionBoard board = (SessionBoard) sessionBoardRepository.findOne(id);
	    String syncId = param.get("syncId");
	    try {
		String extension = "xls";
		int exportType = 1;
		if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
		    extension = "csv";
		    exportType = 0;
		}
		String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
		String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Wsjf Score";
		if (param.containsKey("servicenowHeader")) {
		    csvHeader = param.get("servicenowHeader");
		    cleanedSessionTitle += "_(importable)";
		}
		String filePath = exportService.exportBoardData(id, board, exportType, csvHeader);
		KendisUtils.downloadExportFile(syncId, filePath, cleanedSessionTitle + "." + extension, pushResponseRepository);
	    } catch (Exception e) {
		LOGGER.error(StringUtils.getTraceString(e));
	    }
	});
	t.start();
	return new ResponseEntity<Object>(null, HttpStatus.OK);
    }

    @RequestMapping("/board/edit/{id}")
    public ResponseEntity<Object> editBoard(@PathVariable("id") String id) {
	try {
	    HashMap<String, Object> data = new HashMap<>();
	    return new ResponseEntity<Object>((Object) data, HttpStatus.OK);
	} catch (BradevanJiraException vJe) {
	    return new ResponseEntity<Object>((Object) vJe.getAlmError(), HttpStatus.BAD_REQUEST);
	} catch (Exception ve) {
	    AlmError almerr = new AlmError();
	    almerr.setAlmErrorMessage("Sorry but your board was not able to load. Try Again.");
	    almerr.setHttpErrorCode(400);
	    return new ResponseEntity<Object>((Object) almerr, HttpStatus.BAD_REQUEST);
	}
    }

    @RequestMapping("/almMeta")
    public ResponseEntity<Object> laodAlmMeta() {
	HashMap<String, Object> data = new HashMap<>();
	data.put("workFlow", workFlowRepository.findAllByWorkflowTypeOrWorkflowTypeIsNullOrderByCreatedOn("General"));
	data.put("accessRoles", getWorkSpaceAccessRoles());
	data.put("permissions", EnumPermission.getAllCodesList());
	return new ResponseEntity<Object>((Object) data, HttpStatus.OK);
    }

    private List<WorkSpaceAccessRole> getWorkSpaceAccessRoles() {
	SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
	user = (User) userRepository.findOne(user.getId());
	if (Boolean.TRUE.equals(getUserSyncDefaultData(user))) {
	    createDefaultData(user, null);
	}
	Set<String> groups = user.getGroups();
	if (!PropertyValidator.isValid((Object) groups)) {
	    groups = new HashSet<>();
	}
	List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
	return workSpaceAccessRoles;
    }

    @RequestMapping("/resetsequences")
    public void resetSequence() {
	List<Item> nullSeqItems = itemRepository.findBySequenceIsNullOrBacklogSequenceIsNull();
	itemRepository.save(nullSeqItems);
    }

    @RequestMapping(value = "/resyncjirafields/{requestId}/{almAccId}", method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<Object> resyncJiraFields(@PathVariable("requestId") String requestId, @PathVariable("almAccId") String almAccId, HttpServletRequest request) {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		HashMap<String, Object> responseJson = new HashMap<>();
		if (almAccId != null) {
		    AlmAccount almAcc = AlmUtils.getALMAcount(almAccId, almAccountRepository);
		    if (PropertyValidator.isValid(almAcc)) {
			try {
			    boolean eagerFetch = true;
			    if (request.getParameter("eager") != null) {
				eagerFetch = false;
			    }
			    responseJson.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAcc, eagerFetch));
			} catch (BradevanJiraException vJe) {
			    responseJson.put("jiraFields", new ArrayList<Object>());
			    responseJson.put("kendisError", vJe.getAlmError());
			}catch(Exception vJe){
			    responseJson.put("jiraFields", new ArrayList<Object>());
			    responseJson.put("kendisError", vJe);
			}
		    }
		}
		pushResponseRepository.save(new PushResponse(requestId, (Object) responseJson, true));
	    }
	}).start();
	return new ResponseEntity<Object>(null, HttpStatus.OK);
    }
}
