package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
	private StateRepository stateRepository;
	
	@Autowired
	private StatusRepository statusRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	@Autowired
	private ItemLogRepository itemLogRepository;
	
	@Autowired
	private ExportService exportService;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private TFSUtils tfsUtils;
	
	
	@RequestMapping(value="/validate-alm/{requestId}/{id}",method=RequestMethod.GET)
	public void validateUser(@PathVariable("requestId") String requestId,@PathVariable("id") String almId) {
		
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("metaMap", "{}");
				
				AlmAccount almAccount =AlmUtils.getALMAcount(almId, almAccountRepository);
				if (PropertyValidator.isValid(almAccount)) {
					if (almAccount.getType().equalsIgnoreCase("jira")) {

						AlmAccount taggedAlmAccount =JiraUtils.getTaggedAlmUser(loggedInUser,almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount)) {
							almAccount = taggedAlmAccount;
						}

						HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(almAccount,UserContextUtil.getUserContext().getLoggedInUser());
						
						if (validationJson.containsKey("exception") && validationJson.containsKey("validationFailed"))
						{
							responseJson.put("exception", validationJson.get("exception"));
						}
						
						Map<String, Object> jiraUser = JiraUtils.getJiraUser(validationJson);
						if (jiraUser.containsKey("timeZone")) {
							responseJson.put("additionalFieldsJiraTimeZone", (String) jiraUser.get("timeZone"));
						}

					} else {
						AlmAccUser almAccUser = tfsUtils.getUserAlmCredntials(almAccount.getId(), loggedInUser);
						if (PropertyValidator.isValid(almAccUser)) {
							
							AzureOAuthToken azureOAuthToken= almAccUser.getAzureOAuthToken();	
							
							if(PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken))
							{
								try {
									azureOAuthToken=tfsUtils.refreshAlmToken(azureOAuthToken,almAccount.getId());
									tfsUtils.updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(),null);
								} catch (BradevanJiraException exception) {
									LOGGER.error(exception.toString());
								}
							}
							TFSResponse authResponse = tfsUtils.authenticate(almAccount.getUrl(),almAccUser.getAlmUsername(), almAccUser.getAlmPassword(),azureOAuthToken);
							if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200)) {
								AlmError almErr = new AlmError();
								almErr.setRequestJson(authResponse.getContent());
								almErr.setEndPoint(authResponse.getUrl());
								almErr.setIsTaggedUserAlm(true);
								almErr.setUserName(loggedInUser.getFullName());
								almErr.setHttpErrorCode(authResponse.getStatusCode());
								almErr.setErrorJson(authResponse.getContent());
								almErr.setReason(authResponse.getReason());
								responseJson.put("success", false);
								responseJson.put("exception", new BradevanJiraException(authResponse.getStatusCode(),authResponse.getReason(),almErr));
								responseJson.put("alm", almAccount);
							}
						} else {
							AzureOAuthToken azureOAuthToken= almAccount.getAzureOAuthToken();
							
							if(PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken))
							{
								try {
									azureOAuthToken=tfsUtils.refreshAlmToken(azureOAuthToken,almAccount.getId());									
									tfsUtils.updateAlmAccount(azureOAuthToken,almAccount.getId());
								} catch (BradevanJiraException exception) {
									LOGGER.error("Error occurred while refreshing Alm Token",exception);
								}
							}
							TFSResponse authResponse = tfsUtils.authenticate(almAccount.getUrl(),almAccount.getUsername(), almAccount.getPassword(),azureOAuthToken);
							if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode()) && !authResponse.getStatusCode().equals(200)) {
								AlmError almErr = new AlmError();
								almErr.setRequestJson(authResponse.getContent());
								almErr.setEndPoint(authResponse.getUrl());
								almErr.setIsTaggedUserAlm(false);
								almErr.setUserName(loggedInUser.getFullName());
								almErr.setHttpErrorCode(authResponse.getStatusCode());
								almErr.setErrorJson(authResponse.getContent());
								almErr.setReason(authResponse.getReason());
								responseJson.put("success", false);
								responseJson.put("exception", new BradevanJiraException(authResponse.getStatusCode(),authResponse.getReason(),almErr));
								responseJson.put("alm", almAccount);
							}
						}
					}
				}
				Gson gson = new Gson();
				pushResponseRepository.save(new PushResponse(requestId, gson.toJson(responseJson),true));
			} 
		}).start();
	}
		
	
	private SessionBoard getBoardForEdit(@PathVariable("id") String id) {
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		String[] ss= null;
		List<SessionBoard> linkedBoards;
		if(PropertyValidator.isValid(sessionBoard) && PropertyValidator.isValid(sessionBoard.getId())) {
			if(PropertyValidator.isValid(sessionBoard.getSession()) && PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				AlmAccount almAcc = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount();
				ss= new String[] {almAcc.getUrl(),almAcc.getUsername(),almAcc.getPassword()};
			}
			
			if(!PropertyValidator.isValid(sessionBoard.getState())) {
				State draftState = stateRepository.findByTitle("Draft");
				sessionBoard.setState(draftState);
				sessionBoardRepository.save(sessionBoard);
			}
			if(PropertyValidator.isValid(sessionBoard.getParentBoard())) {
				linkedBoards= sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
			} else {
				linkedBoards= sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
			}
			
			
			if(PropertyValidator.isValid(sessionBoard.getSession()) && PropertyValidator.isValid(sessionBoard.getSession().getId())) {
				sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
				if(sessionBoard.getSession().getAlmEnabled()) {//Work Flow combination for JIRA project.
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByJiraProjKeyNotNull());
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(sessionBoard.getSession().getItemWorkFlow().getStatuses());
					sessionBoard.getSession().getItemWorkFlow().getStatuses().addAll(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().getStatuses().addAll(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				} else {
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				}
			} else {//If session is not available, create new with default workflow values
				Session sessionWrapper = new Session();
				sessionWrapper.setItemWorkFlow(getDefaultWorkFlow());
				sessionWrapper.setSubItemWorkFlow(getDefaultWorkFlow());
				sessionWrapper.setStateScheme(getDefaultStateScheme());
				sessionRepository.save(sessionWrapper);
				//Set the newly created session to Board
				sessionBoard.setSession(sessionWrapper);
				sessionBoardRepository.save(sessionBoard);
				sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
				if(sessionBoard.getSession().getAlmEnabled()) {//Project integrated with JIRA
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByJiraProjKeyNotNull());
				} else {//Project not integrated with JIRA
					sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
					sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
				}
			}
			sessionBoard.setLinkedBoards(linkedBoards);

			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				sessionBoard.getSession().getAlmConfigurations().get(0).setAlmAccount(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().copyWithoutPwd());
			}
		}
		
		return sessionBoard;
	}
	
	private Item transform(Item vo) {
		Item bo = new Item(vo);
		return bo;
	}
	
	@RequestMapping("/activities/{id}")
	public List<ItemLog> getSessionBoardActvities(@PathVariable("id") String id){
		return itemLogRepository.findBySessionBoardOrderByCreatedOnDesc(new SessionBoard(id), new PageRequest(0,100));
	}
	
	@RequestMapping(value="/search/activities",method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getActvities(HttpServletRequest request,@RequestBody String requestPayload){
		
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String,Object>>(){ };
		HashMap<String, Object> reqbody = g.fromJson(requestPayload,T.getType());
		
		if(request.getParameter("page")!=null) {
			reqbody.put("page",request.getParameter("page"));
		}else {
			reqbody.put("page",0);
		}				
		
		reqbody.put("activies",planService.getActivitiesByTeamAndSprint((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(String)reqbody.get("teamId"),(String)reqbody.get("sprintId"),(Boolean)reqbody.get("isWebhook"),request.getParameter("page")));
	
		return new ResponseEntity<Object>(reqbody,HttpStatus.OK);
	}
	
	@RequestMapping(value="/search/errors",method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getAlmErrors(@RequestBody String requestPayload){
		
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String,Object>>(){ };
		HashMap<String, Object> reqbody = g.fromJson(requestPayload,T.getType());
		return new ResponseEntity<Object>(almSyncService.searchAlmErrors((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(Boolean)reqbody.get("errFlag"),(Boolean)reqbody.get("warFlag")),HttpStatus.OK);
	}
	
	class PdfResponseWrapper{
		private SessionBoard board;
		private List<Item> items;
		public List<Item> getItems() {
			return items;
		}
		public void setItems(List<Item> items) {
			this.items = items;
		}
		public SessionBoard getBoard() {
			return board;
		}
		public void setBoard(SessionBoard board) {
			this.board = board;
		}
	}
	
	@RequestMapping("/board/export/pdf/prepare/{id}")
	public String prepareDataForPDF(@PathVariable("id") String id,HttpServletRequest request,HttpServletResponse response) {
		String result = "[]";
		try {
			if(PropertyValidator.isValid(id)) {
				SessionBoard board = sessionBoardRepository.findOne(id);
				List<Item> items = exportService.prepareDataForExport(id,board);
				if(PropertyValidator.isValid(board) && PropertyValidator.isValid(board.getSession()) && PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
					for(int i = 0; i < board.getSession().getAlmConfigurations().size(); i++) {
						if(PropertyValidator.isValid(board.getSession().getAlmConfigurations().get(i).getAlmAccount())) {
							board.getSession().getAlmConfigurations().get(i).setAlmAccount(board.getSession().getAlmConfigurations().get(i).getAlmAccount().copyWithoutPwd());
						}
					}
				}
				Gson gson = new Gson();
				PdfResponseWrapper respWrapper = new PdfResponseWrapper();
				respWrapper.setBoard(board);
				respWrapper.setItems(items);
				result = gson.toJson(respWrapper, PdfResponseWrapper.class);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return result;
	}

}
