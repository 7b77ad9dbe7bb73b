package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.bo.JiraSprint;
import com.bradevan.safe.enums.EnumEmailConfig;
import com.bradevan.safe.persistence.entity.FeatureSetupProgress;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Notification;
import com.bradevan.safe.persistence.entity.ScoreCard;
import com.bradevan.safe.persistence.entity.ScoreParam;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Sprint;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserBoardPreferences;
import com.bradevan.safe.persistence.entity.WsjfFilterCriteria;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.FeatureSetupProgressRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.WsjfFilterCriteriaRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/plan")
@RestController
public class PlanController 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);
	
	@Autowired
	private WsjfFilterCriteriaRepository wsjfFilterCriteriaRepository;
	
	@Autowired
	private SprintRepository sprintRepository;
	
	@Autowired
	private PlanService planService;
	
	@Autowired
	private ItemLogRepository itemLogRepository;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private NotificationRepository notificationRepository;
	
	@Autowired
	private NotificationService notificationService;
	
	@Autowired
	private SolutionBoardRepository solutionBoardRepository;
	
	@Autowired
	FeatureSetupProgressRepository featureSetupProgressRepository;
	
	@Autowired
	private UserService userService; 
	
	protected Item item = null ;
	
	
	
	public List<String> getItemsHistoryList(SessionBoard sessionBoard, String sessionBoardId,String zoneOffset)
	{
		List<String> historyList = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		List<ItemLog> itemList = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(sessionBoard, "Item");
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser =(User) secureUser.getUserContextDTO().getContextMap().get("user"); 
		HashMap<String, Boolean> validFieldsMap = new HashMap<String, Boolean>() ;
		validFieldsMap.put("score", true);
		validFieldsMap.put("scoreParams", true);
		HashMap<String, String> nameForFeilds = new HashMap<String, String>();
		nameForFeilds.put("score", "Score");
		nameForFeilds.put("scoreParams", "Score Param");
		
		// last seen value per "itemId:field", used to describe each later change
		HashMap<String, Object> previousValueMap = new HashMap<String, Object>() ;	
		for(ItemLog item: itemList){
			boolean anyActivity= false;
			String historyString = "";
			String featureId =null;
			String featureURL = null;
			String jsonChanges = item.getChanges();
			if (jsonChanges == null || jsonChanges.equals("{}"))
				continue;
			ObjectMapper objectMapper = new ObjectMapper();
			HashMap<String, String> obj = (HashMap<String, String>) objectMapper.convertValue(item.getDetail(), Map.class);

			if (obj.get("tfsId") != null) {
				featureId =  obj.get("tfsId");
			}
			else if (obj.get("jiraKey") != null) {
				featureId = obj.get("jiraKey");
			}else {
				featureId="";
			}
			if (obj.get("tfsURL") != null) {
				featureURL = obj.get("tfsURL");
			} else if (obj.get("jiraURL") != null) {
				 featureURL = obj.get("jiraURL");
			}
			else {
				featureURL="";
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(item.getCreatedOn());
			cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String strDate = dateFormat.format(cal.getTime());
			String eventType =	item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
			ArrayList<String> historyLogs = new ArrayList<String>();
			try {
				Map<String,String> map = mapper.readValue(jsonChanges, Map.class);
				System.err.println(map);
				Iterator iterator = map.entrySet().iterator();
				boolean isFirstMapIter = true;
			    while (iterator.hasNext()) {
			    	
			        Map.Entry pair = (Map.Entry)iterator.next();
			        if(validFieldsMap.get(pair.getKey())==null){
			        	continue;
			        }
			        anyActivity = true;
			        String historyChange =" <div class='line prow '> " ;
			        historyChange += strDate;
			        historyChange += "<a v-if="+featureURL+" href="+featureURL+" target=\"_blank\">"+'"'+featureId+'"'+"</a>";
			        
			        if(pair.getKey().equals("score"))
			        {
			        	historyChange += nameForFeilds.get(pair.getKey());
			        	final String result = getLastHistory1(sessionBoard, sessionBoardId,historyChange, pair, eventType, previousValueMap,item,itemList); 
			        	if(result==null)
			        		continue;
			        	else
			        		historyChange = result ;
			        }
			        if(pair.getKey().equals("scoreParams"))
			        {
			        	final String result = getLastHistory1(sessionBoard, sessionBoardId,historyChange, pair, eventType, previousValueMap,item,itemList); 
			        	if(result==null)
			        		continue;
			        	else
			        		historyChange = result ;
			        }
					
					historyChange += "<span class='b' title="+loggedInUser.getEmail()+">"+'"'+loggedInUser.getFullName()+'"'+"</span>";
					historyChange += " </div> " ;
			        historyLogs.add(historyChange);
			    }
			} catch (IOException e) {
				
			}
			for (String log:historyLogs) {
				historyString+=log;
			}
			if (anyActivity)
			historyList.add(historyString);
		}
		
		return historyList;
	}

	
	private String getLastHistory1(SessionBoard sessionBoard, String sessionBoardId,String historyChange, Map.Entry pair, String eventType, HashMap<String, Object> previousValueMap,
			ItemLog currentItemLog, List<ItemLog> allLogs) {
		String key = (String) pair.getKey();
		ObjectMapper objectMapper = new ObjectMapper();
		HashMap<String, String> currentItemDetails = (HashMap<String, String>) objectMapper.convertValue(currentItemLog.getDetail(), Map.class);
		String currentItemId = currentItemDetails.get("id");
		Object value = pair.getValue();

		String finalString = " changed " ;
		final String _key = currentItemId + ":" + key;
		
		if (previousValueMap.get(_key) != null) {
			Object _value = previousValueMap.get(_key);
			if(key.equals("score")){
				Double prevScore = (Double) _value;
				finalString +=  "from "+'"'+prevScore+'"';
				finalString += " to "+'"'+value+'"';
				
			}else {
				Map<String, Object> prevScoreParams = (Map<String, Object>) _value;
				HashMap<String, Object> currentScoreParams = (HashMap<String, Object>) objectMapper.convertValue(value, Map.class);
				
				SolutionBoard solutionBoard = null; ScoreCard scoreCard = null;
				if(sessionBoard==null)
					solutionBoard = solutionBoardRepository.findOne(sessionBoardId);	
				if(solutionBoard != null)
					scoreCard =solutionBoard.getScoreCard();
				else if (sessionBoard != null)
					scoreCard = sessionBoard.getSession().getScoreCard();
				
				if(!prevScoreParams.get("param1").equals(currentScoreParams.get("param1"))) {
					if(scoreCard.getParams().get("param1")!=null) {
						finalString += " "+'"'+((ScoreParam) scoreCard.getParams().get("param1")).getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param1")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param1")+'"';
										}
				if(!prevScoreParams.get("param2").equals(currentScoreParams.get("param2"))) {
					if(scoreCard.getParams().get("param2")!=null) {
						finalString += " "+'"'+((ScoreParam) scoreCard.getParams().get("param2")).getName()+'"';
						}	
					finalString += "from "+'"'+prevScoreParams.get("param2")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param2")+'"';
										}
				if(!prevScoreParams.get("param3").equals(currentScoreParams.get("param3"))) {
					if(scoreCard.getParams().get("param3")!=null) {
						finalString += " "+'"'+((ScoreParam) scoreCard.getParams().get("param3")).getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param3")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param3")+'"';
					
					
										}
				if(!prevScoreParams.get("param4").equals(currentScoreParams.get("param4"))) {
					if(scoreCard.getParams().get("param4")!=null) {
						finalString += " "+'"'+((ScoreParam) scoreCard.getParams().get("param4")).getName()+'"';
						}
					finalString += "from "+'"'+prevScoreParams.get("param4")+'"';
					finalString += " to "+'"'+currentScoreParams.get("param4")+'"';
										}
			}
		}
		
		previousValueMap.put(_key, value);
		historyChange += finalString;
		return historyChange;
	}


	
	@RequestMapping(value = "/save-criteria", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveWsjfFilterCriteria(@RequestBody String requestPayload) 
	{
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		HashMap<String, Object> data = new HashMap<>();
		ArrayList<Map<String, Object>> newSelectedFeatures = new ArrayList<>();
		ArrayList<Map<String, Object>> unSelectedFeatures = new ArrayList<>();
		String id=null;
		try
		{
			String sessionId = (String) reqbody.get("sessionId");
			String criteriaTitle = (String) reqbody.get("criteriaTitle");
			String flag = (String) reqbody.get("flag");
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			if(PropertyValidator.isValid(reqbody.get("id")))
				id=(String) reqbody.get("id");
			if(PropertyValidator.isValid(reqbody.get("unSelectedFeatures")))
				unSelectedFeatures = (ArrayList<Map<String, Object>>) reqbody.get("unSelectedFeatures");
			if(PropertyValidator.isValid(reqbody.get("newSelectedFeatures")))
				newSelectedFeatures =(ArrayList<Map<String, Object>>) reqbody.get("newSelectedFeatures");
			if(flag.equals("edit"))
			{
				WsjfFilterCriteria criteriaToBeUpdated = new WsjfFilterCriteria() ;
				criteriaToBeUpdated = wsjfFilterCriteriaRepository.findById(id);
				criteriaToBeUpdated.setTitle(criteriaTitle);
				wsjfFilterCriteriaRepository.save(criteriaToBeUpdated);
				data.put("updatedCriteria", criteriaToBeUpdated);
				data.put("flag", flag);
			}
			else if(flag.equals("saveSelectedItems"))
			{
				WsjfFilterCriteria criteria = wsjfFilterCriteriaRepository.findById(id);
				if(PropertyValidator.isValid(criteria)){
					ArrayList<Map<String, Object>> oldSelectedItems = criteria.getSelectedItems();
					oldSelectedItems.addAll(newSelectedFeatures);
					List<String> unSelectedFeatureIds = new ArrayList<String>();
					for(Map<String, Object> feature : unSelectedFeatures){
						String featureId = (String) feature.get("id");
						unSelectedFeatureIds.add(featureId);
					}
					oldSelectedItems = (ArrayList<Map<String, Object>>) oldSelectedItems.stream().filter(item -> unSelectedFeatureIds.contains((String) item.get("id")) !=true).collect(Collectors.toList());
					criteria.setSelectedItems(oldSelectedItems);
					criteria.setTitle(criteriaTitle);
				}
				else{
					criteria = new WsjfFilterCriteria();
					criteria.setTitle(criteriaTitle);
					criteria.setSelectedItems(newSelectedFeatures);
					criteria.setSessionId(sessionId);
					criteria.setUserId(loggedInUser.getId());
				}
				criteria = wsjfFilterCriteriaRepository.save(criteria);
				data.put("flag", flag);
				data.put("criteriaUpdatedForSelectedItems", criteria);
			}
			else{	
				WsjfFilterCriteria savedCriteria = new WsjfFilterCriteria();
				savedCriteria.setTitle(criteriaTitle);
				savedCriteria.setSessionId(sessionId);
				savedCriteria.setUserId(loggedInUser.getId());
				wsjfFilterCriteriaRepository.save(savedCriteria); 
				data.put("criteria",savedCriteria);
			}
			return new ResponseEntity<Object>(data, HttpStatus.OK);
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));
			return null;
		}
	}
	
	@RequestMapping(value = "/load-criterias", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> loadCriteriaList(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser =(User) secureUser.getUserContextDTO().getContextMap().get("user"); 
		String sessionId = (String) reqbody.get("sessionId");
		List<WsjfFilterCriteria> criteriaList = wsjfFilterCriteriaRepository.findBySessionId(sessionId);
		HashMap<String, Object> data = new HashMap<>();
		data.put("criteriaList", criteriaList);
		data.put("user", loggedInUser);
		return new ResponseEntity<Object>(data, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/delete-criteria", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> deleteCriteria(@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> reqbody=g.fromJson(requestPayload,T.getType());
		String criteriaId = (String) reqbody.get("criteriaId");
		String sessionId = (String) reqbody.get("sessionId");
		WsjfFilterCriteria criteriaToBeDeleted = new WsjfFilterCriteria() ;
		criteriaToBeDeleted = wsjfFilterCriteriaRepository.findById(criteriaId);
		wsjfFilterCriteriaRepository.delete(criteriaToBeDeleted);
		List<WsjfFilterCriteria> criteriaList = wsjfFilterCriteriaRepository.findBySessionId(sessionId);
		HashMap<String, Object> data = new HashMap<>();
		data.put("criteriaList", criteriaList);
		return new ResponseEntity<Object>(data, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/jira-sprints", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchJiraSprint(@RequestBody Map<String, Object> param) 
	{
		final String almAccId = (String) param.get("almAccId");
		final List<String> jiraIds = (List<String>) param.get("jiraIds");
	
		Map<String, JiraSprint> result =  almSyncService.retrieveJiraSprints(jiraIds, almAccId);
		final List<Sprint> jiraSprints = sprintRepository.findSprintByJiraIdInAndAlmAccountId(jiraIds,almAccId);
		if(PropertyValidator.isValid(jiraSprints)){
			for(Sprint sprint : jiraSprints)
				if(result.containsKey(sprint.getJiraId())){
					sprint.setState(result.get(sprint.getJiraId()).getState());
					sprint.setTitle(result.get(sprint.getJiraId()).getName());
				}
			sprintRepository.save(jiraSprints);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}
	

	
	public void startJiraNotificationThread(final ItemLink link,final ItemLink savedLink,String template,Boolean isOldResponsible) 
	  
	  { 
		  try 
		  { 
			  new Thread(new Runnable() {
		 
				  @Override public void run() 
				  { 
					  HashMap<String,Object>emailThreadDataMap = new HashMap<>();
					  notificationService.createMeta(link, emailThreadDataMap); 
					  ArrayList<HashMap<String, Object>> emailContent = new ArrayList<>(); 
					  emailContent =notificationService.dataJsonForEmail(link,savedLink, emailThreadDataMap); 
					  for(int i = 0;i<emailContent.size();i++) 
					  { 
						  Map<String,List<String>> emailRecipientMap = new HashMap<>();
						  if(isOldResponsible)
						  {
							  List<String>oldResponsible = new ArrayList<>();
							  String loggedInUser = UserContextUtil.getUserContext().getLoggedInUser().getFullName();
							  oldResponsible.add(savedLink.getResponsible().getEmail());
							  emailRecipientMap.put(EnumEmailConfig.USER_RESPONSIBLE.getCode(), oldResponsible);
							  if(PropertyValidator.isValid(loggedInUser)) {
								  emailContent.get(i).put("loggedInUser", loggedInUser);
							  }
						  }
						  else 
						  {
							  emailRecipientMap = (Map<String, List<String>>) emailContent.get(i).get("emailRecipientMap"); 
						  }
						  emailContent.get(i).put("setReporter", true);  
						  if(PropertyValidator.isValid(emailRecipientMap) && emailRecipientMap.values().stream().mapToInt(List::size).sum() > 0) 
						  { 
							  Notification notification =new Notification(
									  emailContent.get(i).get("groupingSubject").toString(),
									  emailContent.get(i).get("groupingSubject").toString(), 
									  com.bradevan.safe.persistence.entity.Notification.ItemType.ItemLink, 
									  template,
									  emailRecipientMap, 
									  emailContent.get(i)); 
							  notificationRepository.save(notification); 
						  } 
					  } 
				  }
		  }).start();
		  } 
		  catch (Exception ex) 
		  { 
			  LOGGER.error(StringUtils.getTraceString(ex)); 
		  }
		  
	  }
		
	
	@RequestMapping(value = "/create-onboard-guide", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> createOnboardGuide() 
	{try {
		FeatureSetupProgress featuresList =new FeatureSetupProgress();
		List<Map<String, Object>> featureProgressList = new ArrayList<>();
			String labelKey="label";
			String completedKey="completed";
			String orderkey ="order";
			List<String> keys = new ArrayList<>();
			keys.add("Connect_To_Jira");
			keys.add("Create_Board");
			keys.add("Get_Features_from_Jira");
			keys.add("Create_Dependencies");
			keys.add("Manage_Objectives");
			keys.add("ROAM_Risks");
			keys.add("Start_Planning_Agenda");

			for(String key : keys) {
				Map<String, Object> keyMeta = new HashMap<>();
				Map<String, Object>metaData=new HashMap<>();
				metaData.put(labelKey, key);
				metaData.put(completedKey, false);
				metaData.put(orderkey, 1);
				keyMeta.put(key,metaData);
				featureProgressList.add(keyMeta);
			}
			featuresList.setFeatureSetup(featureProgressList);
			featureSetupProgressRepository.save(featuresList);
	   }
		catch (Exception ex) 
		{ 
			  LOGGER.error(StringUtils.getTraceString(ex)); 
		}
		return null;
	}
	
	@RequestMapping(value = "/get-company-onboarding-data", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getCompanyOnboardingData() 
	{
		HashMap<String, Object> responseJson = new HashMap<>();
		List<FeatureSetupProgress> onboardingData = featureSetupProgressRepository.findAll();
		FeatureSetupProgress featuresList = new FeatureSetupProgress();
		
		if(!PropertyValidator.isValid(onboardingData)) 
		{
			featuresList = userService.checkOnboardingMeta();
			responseJson.put("onboardingData", featuresList);
		}
		else 
			responseJson.put("onboardingData", onboardingData.get(0));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	//mark or unmark star
		@PostMapping(value = "/board/starred")
		public ResponseEntity<Object> markStarred(@RequestBody UserBoardPreferences boardPref) throws Exception 
		{
			HashMap<String, Object> responseJson = new HashMap<>();
			try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			boardPref.setUserId(user.getId());
			planService.savePreferrence(boardPref);
			responseJson.put("success", true);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK); 
			}
			
				catch(Exception ex) 
				{  
					responseJson.put("success", false);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK); 
				}
		}
}
