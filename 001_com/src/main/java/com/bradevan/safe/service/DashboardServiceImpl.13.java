package com.bradevan.safe.service;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.BoardSprintCriteria;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService{

	@Autowired
	private SessionBoardRepository sessionBoardRepository; 
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;  
	
	/**
	 * Builds completed-stories chart data for one sprint of a session board. Each active team gets
	 * a date window, per-team helpers fill the shared maps, and one tracking step then writes the
	 * result map.
	 */
	@Override
	@SuppressWarnings("unchecked")
    public Map<String,Object> createDataForCompletedStories(Map<String,Object> request) throws Exception{
		
		Object selectedBoardSprint = request.get("selectedBoardSprint");
	    BoardSprintCriteria sprintMap = null;
		
		// The sprint arrives either as a typed object or as a Map, such as parsed JSON. Any other
		// value, including none, leaves sprintMap null, and getId below throws
		// NullPointerException.
		if (selectedBoardSprint instanceof BoardSprintCriteria) {
            // If it's already a BoardSprintCriteria object
			sprintMap = (BoardSprintCriteria) selectedBoardSprint;
        } else if (selectedBoardSprint instanceof Map) {
            // If it's a Map, convert it to BoardSprintCriteria object
            Map<String, Object> sprintMapData = (Map<String, Object>) selectedBoardSprint;
            ObjectMapper objectMapper = new ObjectMapper();
            // Keys with no matching BoardSprintCriteria property are skipped instead of failing
            // the conversion.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            sprintMap = objectMapper.convertValue(sprintMapData, BoardSprintCriteria.class);
        
		}
		
		List<String> selectedIssueType = (List<String>) request.get("issueType");
		
		Map<String,Object> completedStories = new HashMap<>();
		Map<String,Object> tempStories = new HashMap<>();
		Object selectedOldBoard = request.get("selectedBoard");
		Object id = sprintMap.getId();
		Object sessionBoardId = null;
		SessionBoard sessionBoardProp = null;
		// When present, showCriteria must be a Boolean or the cast throws. Its false default
		// selects item counts.
		Boolean showCriteria=false;
		Map<String,String> teamAndColorList=new HashMap<>();
		Map<String,String> teamAndLabelList=new HashMap<>();
		Map<String,String> teamIdAndNameList=new HashMap<>();
		List<TeamSprintVelocity> teamSprintVelocity=null;
		if(request.get("sessionBoardId")!= null) {
			sessionBoardId =  request.get("sessionBoardId");
		}
		if(request.get("showCriteria")!=null)
            showCriteria=(Boolean)request.get("showCriteria");
		// A string id in valid ObjectId hex form is passed on as an ObjectId, and other ids stay
		// as given. The velocity lookup uses toString, which yields the same hex text either way.
		if (id instanceof String && ObjectId.isValid((String) id)) {
            id = new ObjectId((String) id);
        }
	    // Without sessionBoardId, sessionBoardProp and teamSprintVelocity stay null, and reading
	    // the board's teams below throws NullPointerException. The id is in effect required.
	    if(sessionBoardId != null) {
			
			sessionBoardProp =  sessionBoardRepository.findById(sessionBoardId.toString());
			String sprintId = id != null ? id.toString() : null;
			teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardIdAndSprintId(
					sessionBoardId.toString(), sprintId);
			
		}
		// Get Criteria start Date & end date
		String startDateObj 		 	= sprintMap.getStartDate().toString();
		// Start and end must render through toString as plain epoch milliseconds. Anything else
		// throws NumberFormatException.
		long startDateMillis		 	= Long.parseLong(startDateObj);
		String endDateObj 		 		= sprintMap.getEndDate().toString();
		long endDateMillis			 	= Long.parseLong(endDateObj);
		Date startDate 						= new Date(startDateMillis);
		Date endDate 							= new Date(endDateMillis);
		// Moves the sprint end to 23:59:59.999 of the same calendar day in the JVM default zone,
		// so the whole last day is inside the window. For example, an end at 10:15 becomes
		// 23:59:59.999 that day.
		Calendar calendar 				= Calendar.getInstance();
		calendar.setTime(endDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		endDate = calendar.getTime();
		List<String> selectedStatusIds 		= new ArrayList<>();
		// Without a list that passes validation, the status filter stays empty.
		if(PropertyValidator.isValid((List<String>)request.get("selectedStatusIds"))){
				selectedStatusIds = (List<String>)request.get("selectedStatusIds");
		}
		// Each entry may hold several comma-separated ids, so ["a,b", "c"] becomes [a, b, c].
		// Parts are not trimmed, so "a, b" yields " b".
		List<String> individualSelectedStatusIds = new ArrayList<>();
		for (String selectedStatusId : selectedStatusIds) {
		    String[] ids = selectedStatusId.split(",");
		    for (String id1 : ids) {
		        individualSelectedStatusIds.add(id1);
		    }
		}
		
		//to store committed story points data
		Map<String,List<String>> committedStoriesBeforeSprint = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> committedStoriesBeforeSprintStoryPoints = new HashMap<String,Map<String,Double>>();
		
		//to store scope change story points data
		Map<String,List<String>> scopeChangeAddedItems = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> scopeChangeAddedItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		Map<String,List<String>> beforeSprintAndScopeChangeAddedCombined = new HashMap<String,List<String>>();
		Map<String,List<String>> scopeChangeRemovedItems=new HashMap<>();
		Map<String,Map<String,Double>> scopeChangeRemovedItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		
		// to store delivered story points data
		Map<String,List<String>> deliveredCommittedStoriesBeforeSprint = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> deliveredCommittedStoriesBeforeSprintStoryPoints = new HashMap<String,Map<String,Double>>();
		Map<String,List<String>> updatedScopeChangeAddedItems = new HashMap<String,List<String>>(); 
		Map<String,List<String>> deliveredScopeChange = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> deliveredScopeChangeStoryPoints = new HashMap<String,Map<String,Double>>();	
		
		Map<String,List> scopeChangeTeamItems = new HashMap<String,List>();
		Map<String,Map<String,Double>> scopeChangeTeamItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		//Chart rendering data
		Map<String,Double> committedDeliveredTracking = new HashMap<String,Double>();
		Map<String,String> committedDelivered = new HashMap<>();
		Map<String,String> committedAndScopeChangeTotal = new HashMap<>();
		Map<String,Double> scopeChangeDeliveredTracking = new HashMap<String,Double>();
		Map<String,String> scopeChngeDelivered = new HashMap<>();
		Map<String,Double> committedTeamsData = new HashMap<>();
		Map<String,Double> scopeChangeAdded = new HashMap<>();
		Map<String,Double> scopeChangeRemoved = new HashMap<>();
		Set<String> allTeams = new HashSet<>();
		Map<String,String> scopeChangeDelivered=new HashMap<>();
		Map<String,Double> totalScope=new HashMap<>();
		//Teams data
		List<Team> teams 					   	= sessionBoardProp.getTeams();
		Map<String, Map<String, Object>> teamDateMap = new HashMap<>();
		// Only non-null, titled, non-archived teams get a window. The map is keyed by title, so a
		// later team with the same title replaces the earlier one, and only the later one is
		// computed.
		if(teams.size()>0 ) {
		    for(Team team : teams) {
				if(team!=null && team.getTitle()!=null && startDate!=null && endDate!=null &&!team.isArchive()) {
					Map<String, Object> dateMap = new HashMap<>();
					dateMap.put("startDate", startDate);
					dateMap.put("endDate", endDate);
					dateMap.put("teamId", team.getId());
					teamDateMap.put(team.getTitle(), dateMap);
				}
			}
	
		}
		// An empty velocity result takes the else branch, where dates come from the board's
		// timezone settings instead of per-team records.
		if(teamSprintVelocity.size()>0) {
			
			// Teams with no matching velocity record keep the sprint start and the end-of-day end
			// set when teamDateMap was built.
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
				 String teamName = entry.getKey();
	         	 Map<String, Object> dateMap = entry.getValue();
		            
		            // Get startDate and endDate for the current team
		            Date currentStartDate = (Date) dateMap.get("startDate");
		            Date currentEndDate = (Date) dateMap.get("endDate");
		            Object teamId = dateMap.get("teamId");
		            // Iterate through the sprint velocities to find a matching team by ID
		            for (TeamSprintVelocity sprintVelocity : teamSprintVelocity) {
		                String sprintVelocityTeamId = sprintVelocity.getTeamId();
		                // The board team's id is compared by equals with the record's string team
		                // id, so both must carry the same text for a match.
		                if (!teamId.equals(sprintVelocityTeamId)) {
		                    continue;
		                }
	
		                // Extract lastBaseLineDate and lastSpillOverDate
		                Date lastBaseLineDate = sprintVelocity.getLastBaseLineDate();
		                Date lastSpillOverDate = sprintVelocity.getLastSpillOverDate();
	
		                // Check if lastBaseLineDate is valid
		                if (lastBaseLineDate != null && !lastBaseLineDate.after(currentEndDate)) {
		                	// The baseline date replaces the team's start only when it falls on or
		                	// before the end-of-day sprint end. Only then does a non-null
		                	// spill-over date replace the end. When the baseline is absent or
		                	// later than the end, the spill-over date is ignored as well.
		                	if(lastBaseLineDate != null) {
		                		currentStartDate = lastBaseLineDate;
		                	}
		                	if(lastSpillOverDate != null) {
		                		currentEndDate = lastSpillOverDate;
		                	}
		                } 
		                // Only the first velocity record whose team id matches is used. The loop
		                // stops there even when that record's baseline date was rejected, so any
		                // later record for the same team is never read.
		                break;
		            }
      
            // Update the dateMap with the potentially modified startDate and endDate
            dateMap.put("startDate", currentStartDate);
            dateMap.put("endDate", currentEndDate);
		}
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
	            String teamName = entry.getKey();
	            Map<String, Object> dateMap = entry.getValue();
	            Date startDateVelocity = (Date) dateMap.get("startDate");
	            Date endDateVelocity = (Date) dateMap.get("endDate");
	            // Team ids are held as strings and turned into ObjectId here. An id that is not a
	            // String throws ClassCastException, and a string that is not a valid ObjectId
	            // makes the constructor throw IllegalArgumentException. Either one aborts the
	            // whole request.
	            Object teamId = new ObjectId((String) dateMap.get("teamId"));
				
				// True accumulates story points, which also fills tempStories and the story-point
				// maps. False counts items only.
				if(showCriteria)
				{
				completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
						teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
						beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
						deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
						deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams,
    						scopeChangeTeamItems,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
               
              }
				
             
			}
			// Runs once, after every team has been added into the shared maps, so it must stay
			// outside the team loop. Its variant must match the one chosen per team above, because
			// each reads the maps the other leaves empty.
			if(showCriteria)
			{
			itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}else {
			itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}
		}else {
			// With no velocity records and timezone enabled, every team gets the same adjusted
			// window. It is computed from the raw sprint millis, not from the end-of-day endDate.
			if(sessionBoardProp.getTzEnabled()) {
				String timeZone = null;
				if(sessionBoardProp.getTzSite() != null) {
		            timeZone = sessionBoardProp.getTzSite().getTimeZone();
				}
	            // A board without a site, or with an empty zone id, falls back to the JVM default
	            // zone id.
	            if (timeZone == null || timeZone.isEmpty()) {
				    timeZone = TimeZone.getDefault().getID();
				}
	            String tzStartTime = sessionBoardProp.getTzStartTime();
				String tzEndTime = sessionBoardProp.getTzEndTime();
				long adjustedStartDateMillis = adjustTimeWithTimezone(startDateMillis, tzStartTime, timeZone);
				long adjustedEndDateMillis = adjustTimeWithTimezone(endDateMillis, tzEndTime, timeZone);
				
				
				for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
					
		            String teamName = entry.getKey();
		            Map<String, Object> dateMap = entry.getValue();
		            
		            Date currentStartDate = (Date) dateMap.get("startDate");
		            Date currentEndDate = (Date) dateMap.get("endDate");
		            
		            if (currentStartDate != null && currentEndDate != null) {
		            	dateMap.put("startDate", new Date(adjustedStartDateMillis));
		                dateMap.put("endDate", new Date(adjustedEndDateMillis));
		            }
				}
				for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
					
		            String teamName = entry.getKey();
		            Map<String, Object> dateMap = entry.getValue();
		            Date startDateVelocity = (Date) dateMap.get("startDate");
		            Object teamId = new ObjectId((String) dateMap.get("teamId"));
		            Date endDateVelocity = (Date) dateMap.get("endDate");
					
					if(showCriteria)
					{
					completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
							teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
							beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
							deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
							deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
					}else {
	            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
	    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
	    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams, scopeChangeTeamItems, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
	                       
	                      }
					
	             
				}
	            
				if(showCriteria)
				{
				itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
				itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}
			}else {
			// Timezone disabled: each team keeps the sprint start and the end-of-day end.
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
	            String teamName = entry.getKey();
	            Map<String, Object> dateMap = entry.getValue();
	            Date startDateVelocity = (Date) dateMap.get("startDate");
	            Date endDateVelocity = (Date) dateMap.get("endDate");
	            Object teamId = new ObjectId((String) dateMap.get("teamId"));
				
				if(showCriteria)
				{
				completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
						teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
						beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
						deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
						deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
	            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
	    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
	    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams, scopeChangeTeamItems, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);

	                       
	                      }
				
             
			}
            
			if(showCriteria)
			{
			itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}else {
			itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}
		}
		}
		// Holds whatever the helpers put in. When no team qualifies, the tracking step still runs,
		// over empty maps.
		return completedStories;
	}

}
