package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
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

@RestController
@RequestMapping("/kb")
public class KendisBoardController {
	
    private static final Logger LOGGER = LoggerFactory
            .getLogger(KendisBoardController.class);
    
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private TeamRepository teamRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private RiskRepository riskRepository;  
	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;
	@Autowired
	private ItemLogRepository itemLogRepository;
	protected Item item = null;  
    @RequestMapping(value="/get-itemlink-history/{itemlinkId}/{zoneOffset}",method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getItemLinkHistory(@PathVariable("itemlinkId") String itemlinkId,@PathVariable String zoneOffset) {
       List<String> historyList = getItemLinkHistoryList(itemlinkId,zoneOffset, false);        
       
       return new ResponseEntity<>((Object)historyList,HttpStatus.OK);
    }
    
    public List<String> getItemLinkHistoryList(String itemlinkId, String zoneOffset, Boolean forEmail){
    	 List<String> historyList = new ArrayList<>();
         ObjectMapper mapper = new  ObjectMapper();   
         List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(itemlinkId,"ItemLink");
         HashMap<String, Boolean> validFieldsMap = new HashMap<>();
         validFieldsMap.put("type", true);
         validFieldsMap.put("title", true);
         validFieldsMap.put("status", true);
         validFieldsMap.put("wfStatus", true);
         validFieldsMap.put("responsible", true);
         validFieldsMap.put("dueDate", true);
         validFieldsMap.put("raisedOn", true);
         validFieldsMap.put("reporter", true);
         validFieldsMap.put("description", true);
         
         HashMap<String, String> nameForFeilds = new HashMap<>();
         nameForFeilds.put("type", "Type");
         nameForFeilds.put("title", "Title");
         nameForFeilds.put("status", "Status");
         nameForFeilds.put("wfStatus", "Statue");
         nameForFeilds.put("responsible", "Responsible");
         nameForFeilds.put("dueDate", "Target Resolution Date");
         nameForFeilds.put("raisedOn", "Raised On");
         nameForFeilds.put("reporter", "Reporter");
         nameForFeilds.put("description", "Description");
         
         HashMap<String, ArrayList<String>> previousValueMap = new HashMap<>();
         
         for(ItemLog item : itemList) {
        	 boolean anyActivity = false;
        	 String historyString = "";
        	 String jsonChanges = item.getChanges();
        	 if(jsonChanges == null || jsonChanges.equals("{}")) {
        		 continue;
        	 }
        	 Calendar cal = Calendar.getInstance();
        	 cal.setTime(item.getCreatedOn());
        	 cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
        	 DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        	 dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	 String strDate = dateFormat.format(cal.getTime());
        	 String eventType = item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
        	 
        	 if(!forEmail) {
        		 historyString +="<div class='nm-dt'> "+StringEscapeUtils.escapeHtml4(eventType)+" by <span class='by'>"+StringEscapeUtils.escapeHtml4(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";	 
        	 }
        	 
	    	 ArrayList<String> historyLogs = new ArrayList<>();
	    	 
	    	 try {
	       			Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
	       			System.err.println(map);
	      			Iterator it =  map.entrySet().iterator();
	      			boolean isFirstMapIter = true;
	      			ArrayList<Integer> statusLogIndex = new ArrayList<>();
	      			while (it.hasNext()) {
	      				Map.Entry pair = (Map.Entry)it.next();
	      				   if(validFieldsMap.get(pair.getKey()) == null) {
	      					   continue;
	      				   }
	      				   anyActivity = true;
	      				   String historyChange = " <div class='line prow '> ";
	      				   if(forEmail) {
	      					 historyChange += "&#8226;    ";
	      				   }
	      				   historyChange +=nameForFeilds.get(pair.getKey());
	      				   if(pair.getKey().equals("status") || pair.getKey().equals("wfStatus") || pair.getKey().equals("responsible") ||pair.getKey().equals("reporter")) {
	      					 String result = getLastHistory1(historyChange, pair,historyLogs,eventType, previousValueMap,statusLogIndex);
	      					 
	      					 if(result == null) {
	      						 continue;
	      					 }
	      					 
	      					 historyChange = result;
	      					 
	      				 }else {
	      					 String value = (String)pair.getValue();
	      					 if(pair.getKey().equals("dueDate")) {
	      						SimpleDateFormat formatter =  new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
	      						Date parsedDate = null;
	      						try
	      						{
	      							parsedDate = formatter.parse(value);
	      						}
	      						catch(ParseException e)
	      						{
	      							
	      						}
	      						formatter = new SimpleDateFormat("d MMM yyyy");
	      						value = formatter.format(parsedDate);
	      					 }else if(pair.getKey().equals("raisedOn")) {
		      						SimpleDateFormat formatter =  new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
		      						Date parsedDate = null;
		      						try
		      						{
		      							parsedDate = formatter.parse(value);
		      						}
		      						catch(ParseException e)
		      						{
		      							
		      						}
		      						formatter = new SimpleDateFormat("d MMM yyyy");
		      						value = formatter.format(parsedDate);
		      					 }
	      					 historyChange +="<span class='b'> changed to \"" + StringEscapeUtils.escapeHtml4(value) + "\"</span>";
	      				 }
	      				 historyChange += " </div> ";
	      				 historyLogs.add(historyChange);
	      			   }
     			}catch (IOException e){
    						
    			}
	    	  
	    	  for(String log : historyLogs) {
	    		  historyString += log;
	    	  }
	    	  if(anyActivity) {
	    		  historyList.add(historyString);
	    	  }
	    	  if(forEmail) {
	    		  break;
	    	  }
         }
         return historyList;
    }
    
    private String getLastHistory1(String historyChange, Map.Entry pair, ArrayList<String> historyLogs, String eventType, HashMap<String, ArrayList<String>> previousValueMap, ArrayList<Integer> statusLogIndex) {
    	
    	
		String key = (String)pair.getKey();
		String value = "";
		if(key.equals("status")) {
			 value = (String)pair.getValue();
		}else {
			@SuppressWarnings("unchecked")
			Map<Object, Object> objectMap = (Map<Object, Object>)pair.getValue();
	        value = getObjectTitle(key, objectMap);
	        
		}
		
		value = StringEscapeUtils.escapeHtml4(value);
		String finalString = " changed ";  
		
		// status and wfStatus share one log line; statusLogIndex holds its position in historyLogs
        if(eventType.equals("Created")){
        	finalString +="to \"" + value + "\"";
        	ArrayList<String> previousValues = previousValueMap.get(key);
			if(previousValues == null) {
				previousValues = new ArrayList<>();
				previousValueMap.put(key, previousValues);
			}
			previousValues.add(value);
        	if(key.equals("status") || key.equals("wfStatus")) {
        		if(statusLogIndex.size() == 0) {
            		historyChange +=finalString;
            		statusLogIndex.add(historyLogs.size());
            	}else {
            		if(key.equals("wfStatus")) {
            			historyChange +=finalString;
            			historyChange += " </div> ";
            			historyLogs.set(statusLogIndex.get(statusLogIndex.size() - 1), historyChange);
            			return null;
            		}
            	}
        	}else {
        		historyChange +=finalString;
        	}
        	
        }else {
        	if(key.equals("wfStatus")) {
        		 ArrayList<String> previousValues = previousValueMap.get(key);
    			 if(previousValues == null) {
    				previousValues = new ArrayList<>();
    				previousValueMap.put(key, previousValues);
    			 }
        		 if(previousValues.size() > 0) {
        			 finalString += "from \"" + previousValues.get(previousValues.size() - 1) + "\"";
        			 finalString +=" to \"" + value + "\"";
        		 }else {
        			 ArrayList<String> previousValuesStatus = previousValueMap.get("status");
        			 if(previousValuesStatus != null && previousValuesStatus.size() > 0) {
        				 finalString += "from \"" + previousValuesStatus.get(previousValuesStatus.size() - 1) + "\"";
            			 finalString +=" to \"" + value + "\"";
        			 }else {
        				 finalString +="to \"" + value + "\"";
        			 }
        		 }
        		 previousValues.add(value);
        	}else {
        		ArrayList<String> previousValues = previousValueMap.get(key);
        		if(previousValues == null) {
        			previousValues = new ArrayList<>();
        			previousValueMap.put(key, previousValues);
        		}
        	    if(previousValues.size() > 0) {
        	    	finalString += "from \"" + previousValues.get(previousValues.size() - 1) + "\"";
        	    	finalString +=" to \"" + value + "\"";
        	    }else {
        	    	finalString +="to \"" + value + "\"";
        	    }
        	    
        	}
        	if(key.equals("status") || key.equals("wfStatus")) {
        		if(statusLogIndex.size() == 0) {
        			historyChange +=finalString;
        			statusLogIndex.add(historyLogs.size());
        		}else {
        			return null;
        		}
        	}else {
        		historyChange +=finalString;
        	}
        }
        return historyChange;
	}


	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId = "";
		String oldTitle = "";
		String history = " changed ";
		String lastStatus = "";
		String type = (String)mapPair.getKey();
		ObjectMapper mapper = new  ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for(ItemLog itemLog : itemList){
			if(breakLoop) {
        		break;
        	}
			if(itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}else if((startCheck == false)) {
				continue;
			}
        	
        	String jsonChanges = itemLog.getChanges();
        	if(jsonChanges == null)
        		continue;
        	try {
     			Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
     			Iterator it =  map.entrySet().iterator();
     			while (it.hasNext()) {
     				Map.Entry pair = (Map.Entry)it.next();
     				   if(pair.getKey().equals(type)) {
     					  if(type.equals("responsible") || type.equals("reporter")) {
     						Map<Object, Object> map2 = (Map<Object, Object>)pair.getValue();
     						history +="from \"" + StringEscapeUtils.escapeHtml4(getObjectTitle(type, map2)) + "\"";
  						 }else {
  							String value = (String)pair.getValue();
  							history +="from \"" + StringEscapeUtils.escapeHtml4(value) + "\"";
  						 }
     					  breakLoop = true;
     					  break;
     				   }
     			}
     		}catch (IOException e){
     			LOGGER.error(StringUtils.getTraceString(e));
     		}
		}
		
		if(type.equals("responsible") || type.equals("reporter")||type.equals("wfStatus")) {
			Map<Object, Object> map2 = (Map<Object, Object>)mapPair.getValue();
			history +=" to \"" + StringEscapeUtils.escapeHtml4(getObjectTitle(type, map2)) + "\"";
		 }else {
			String value = (String)mapPair.getValue();
			history +=" to \"" + StringEscapeUtils.escapeHtml4(value) + "\"";
		 }
				
		return history;
	}


	private String getObjectTitle(String type, Map<Object, Object> map) {
		

		if(type.equals("responsible") || type.equals("reporter")){
			String id = (String)map.get("id");
			User responsible = userRepository.findOne(id);
			if(responsible != null){
				return responsible.getFullName();
			}
		}
		
		if(type.equals("wfStatus")){
			String id = (String)map.get("id");
			Status status = statusRepository.findOne(id);
			if(status != null){
				return status.getTitle();
			}
		}
		
		return null;
	}

	 	
    @RequestMapping("/team/add")
   	public ResponseEntity<Object> addTeam(@RequestBody HashMap<String, Object> payload) {
   		HashMap<String, Object> responseJson = new HashMap<String, Object>();
   		
   		responseJson.put("success", false);
   		
   		String teamStr = (String) payload.get("team");
   		String metaMap = (String) payload.get("metaMap");
   		String sessionBoardId = (String) payload.get("sessionBoardId");
   		
   		try {
   			ObjectMapper mapper = new ObjectMapper();
   			Team team = mapper.readValue(teamStr, Team.class);   
   			
   			Team savedTeam = null;
   			if (PropertyValidator.isValid(team.getId())) {
   				savedTeam = teamRepository.findOne(team.getId());
   				responseJson.put("newTeam", false);
   			} else {
   				savedTeam = teamRepository.save(team);
   				responseJson.put("newTeam", true);
   			}
   			
   			if (PropertyValidator.isValid(sessionBoardId)) {
   				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
   				List<Team> teams = sessionBoard.getTeams();
   				if(!PropertyValidator.isValid(teams)){
   					teams = new ArrayList<Team>();
   					}
   				for(Team t : teams) {
   					if(t.getId().equals(savedTeam.getId())) {
   						responseJson.put("success", false);
   						responseJson.put("reason","AlreadyExist");
   						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
   					}
   				}
   				teams.add(savedTeam);
   				sessionBoard.setTeams(teams);
   				

    			if (!PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
    				String teamSequence[] = new String[1];
    				teamSequence[0] = savedTeam.getId();
    				sessionBoard.setTeamSequence(teamSequence);
    			}else{
    				sessionBoard.setTeamSequence((String[]) ArrayUtils.add(sessionBoard.getTeamSequence(), sessionBoard.getTeamSequence().length, savedTeam.getId()));
    			}
    			
    			List<TeamSprintDependencyLimit> dependencyLimit = new ArrayList<>();
    			TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
    			for(Container container: sessionBoard.getContainers()){
    				TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
    				teamSprintLimit.setSprintId(container.getId());
    				teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
    				teamSprintLimit.setTeamId(savedTeam.getId());
    				if(oldDependencyLimit != null){
    					teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
    				}
    				dependencyLimit.add(teamSprintLimit);
    			}
    			TeamSprintDependencyLimitRepository.save(dependencyLimit);
    			sessionBoardRepository.save(sessionBoard);
    			responseJson.put("teamSequence", sessionBoard.getTeamSequence());
   			}
   			
   			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
	   			responseJson.put("data", savedTeam);
	   			JSONObject pushJson = new JSONObject();
	   		    try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
   			
   		} catch (Exception e) {
   		}
   		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
   	}
     
    @RequestMapping("/livestream")
    public ResponseEntity<Object> liveStream(@RequestBody String payload) {
    	HashMap<String, Object> responseJson = new HashMap<String, Object>();
    	PushSender.sendMsg(payload);
    	responseJson.put("success", true);
    	return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
    
    @RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		responseJson.put("success", false);
		
		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap") ;
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			
			Team savedTeam = null;
			
			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				
				if (PropertyValidator.isValid(team.getTitle())) {
					savedTeam.setTitle(team.getTitle());
				}
				
				if (PropertyValidator.isValid(team.getLabel())) {
					savedTeam.setLabel(team.getLabel());
				}
				
				if (PropertyValidator.isValid(team.getColor())) {
					savedTeam.setColor(team.getColor());
				}
				
				if (PropertyValidator.isValid(team.getSequence())) {
					savedTeam.setSequence(team.getSequence());
				}
				
				savedTeam = teamRepository.save(savedTeam);
				
				// Updating the team title in risk links
				
				List<Risk> riskLinkToBeUpdated = riskRepository.findAll();
				for(Risk risk : riskLinkToBeUpdated){
					boolean found = false;
					List<BoardTeam> boardTeams = risk.getBoardTeams();
					if(boardTeams != null)
					{
						for(BoardTeam bT : boardTeams){
							if(bT.getTeamId().equalsIgnoreCase(team.getId())){
								found = true;
								bT.setTeamTitle(team.getTitle());
							}
						}
						if(found)
							riskRepository.save(risk);
					}
				}
			}
		
			if(PropertyValidator.isValid(savedTeam)){
				JSONObject pushJson = new JSONObject();
		   		try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
			   	} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}
		} catch (Exception e) {
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
    
}
