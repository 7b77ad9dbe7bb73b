package com.bradevan.safe.controller;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiTeamBreakoutTeam;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for PI journeys, including user and team capacity, team breakout
 * events and their teams, and the recalculation of sprint velocities.
 */
@RestController
@RequestMapping(value="/pijourney")
public class PIJourneyController {

	@Autowired
	private PiJourneyRepository piJourneyRepository;
	
	@Autowired
	private PiAgendaDayRepository piAgendaDayRepository;
	
	@Autowired
	private PiJourneyEventRepository piJourneyEventRepository;
	
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private SessionRepository sessionRepository;
	
	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;
	
	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;
	
	@Autowired
	private PiJourneyService piJourneyService;
	
	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@RequestMapping(value="/setDefaultUserCapacity/{journeyId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<Object> setDefaultUserCapacity(@PathVariable("journeyId") String journeyId, @RequestBody HashMap<String, Float> payload ) {
		
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		
		Float capacityValue = payload.get("capacity");
		
		PiJourney piJoureny = this.piJourneyRepository.findById(journeyId);
		
		piJoureny.setDefaultUserCapacity(capacityValue);
		
		this.piJourneyRepository.save(piJoureny);
		
		responseJson.put("success", true);
		responseJson.put("capacity", String.valueOf(capacityValue));
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }
	
	@RequestMapping(value="/addUserInTeamCapacity/{sessionBoardId}/{journeyId}/{teamCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> addUserInTeamCapacity(@PathVariable("sessionBoardId") String sessionBoardId, @PathVariable("journeyId") String journeyId, @PathVariable("teamCapacityId") String teamCapacityId, @RequestBody PiUserCapacity inputPiUserCapacity ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiUserCapacity.getPiJourneyId() != null && inputPiUserCapacity.getUser() != null && inputPiUserCapacity.getTeamId() != null)
		{
			PiUserCapacity find = this.piUserCapacityRepository.findByPiJourneyIdAndSessionBoardIdAndTeamIdAndUserAndSystemRole(journeyId, sessionBoardId, inputPiUserCapacity.getTeamId(), inputPiUserCapacity.getUser(), inputPiUserCapacity.getSystemRole());
			
			if(PropertyValidator.isValid(find))
			{
				responseJson.put("success", false);
				responseJson.put("reason", "AlreadyExist");
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
			
			PiJourney piJoureny = this.piJourneyRepository.findById(journeyId);
			
			PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findOne(teamCapacityId);		
			
			SessionBoard sessionBoard = this.sessionBoardRepository.findById(sessionBoardId);
			
			inputPiUserCapacity.setPiJourneyId(journeyId);
			inputPiUserCapacity.setSessionBoardId(sessionBoardId);
			
			if(PropertyValidator.isValid(sessionBoard.getContainers()))
			{
				ArrayList<PiContainerCapacity> containersCapacity = new ArrayList<PiContainerCapacity>();
				
				for(Container container:sessionBoard.getContainers())
				{
					PiContainerCapacity containerCapacity = new PiContainerCapacity();
					String containerId = container.getOriginItemId();
					if(containerId == null)
		    		{
		    			containerId = container.getId();
		    		}
					containerCapacity.setContainerId(containerId);
					containerCapacity.setCapacity(piJoureny.getDefaultUserCapacity());
					containersCapacity.add(containerCapacity);
				}
				
				inputPiUserCapacity.setContainersCapacity(containersCapacity);
			}
			
			if(teamCapacity.getUsersCapacity() == null)
			{
				teamCapacity.setUsersCapacity(new ArrayList<PiUserCapacity>());
			}
			
			inputPiUserCapacity = this.piUserCapacityRepository.save(inputPiUserCapacity);
			
			teamCapacity.getUsersCapacity().add(inputPiUserCapacity);
			
			teamCapacity = this.piTeamCapacityRepository.save(teamCapacity);
			
			Session session = sessionBoard.getSession();
			
			SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
			
			ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, null, activeSessionBoard, inputPiUserCapacity.getMetaMap());	
			
			responseJson.put("success", true);
			responseJson.put("teamCapacity", teamCapacity);
			responseJson.put("teamSprintVelocities", sprintVelocities);
			responseJson.put("userCapacity", inputPiUserCapacity);
			
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}
	
	private ArrayList<TeamSprintVelocity> updateTeamCapacity(PiTeamCapacity teamCapacity, PiContainerCapacity containerCapacity, final SessionBoard activeSessionBoard, final String metaMap )
	{
		HashMap<String, ArrayList<PiContainerCapacity>> piContainersCapacityMap = new HashMap<String, ArrayList<PiContainerCapacity>>();
		
		if(PropertyValidator.isValid(teamCapacity.getUsersCapacity()))
		{
			for(PiUserCapacity uc:teamCapacity.getUsersCapacity())
			{
				if(PropertyValidator.isValid(uc.getContainersCapacity()))
				{
					for(PiContainerCapacity cc: uc.getContainersCapacity())
					{
						if(containerCapacity == null || (containerCapacity != null && containerCapacity.getContainerId().equals(cc.getContainerId())) )
						{
							ArrayList<PiContainerCapacity> array = piContainersCapacityMap.get(cc.getContainerId());
    						if(array == null)
    						{
    							array = new ArrayList<PiContainerCapacity>();
    							piContainersCapacityMap.put(cc.getContainerId(), array);
    						}
    						array.add(cc);
						}
						
					}
				}
			}
		}
				
		ArrayList<TeamSprintVelocity> sprintVelocities = this.teamSprintVelocityRepository.findBySessionBoardIdAndTeamId(activeSessionBoard.getId(), teamCapacity.getTeam().getId());
		
		HashMap<String, TeamSprintVelocity> sprintVelocityMap = new HashMap<String, TeamSprintVelocity>();
		if(PropertyValidator.isValid(sprintVelocities))
		{
			for(TeamSprintVelocity tsv : sprintVelocities)
			{
				sprintVelocityMap.put( tsv.getSprintId(), tsv );
			}
		}
		
		if(sprintVelocities == null)
		{
			sprintVelocities = new ArrayList<TeamSprintVelocity>();
		}
		
		if(PropertyValidator.isValid(activeSessionBoard.getContainers()))
    	{
    		for(Container container:activeSessionBoard.getContainers()) {
    			String containerId = container.getOriginItemId();
        		if(containerId == null)
        		{
        			containerId = container.getId();
        		}
        		
        		if(containerCapacity == null || (containerCapacity != null && containerCapacity.getContainerId().equals(containerId)))
        		{
        			TeamSprintVelocity tsv = sprintVelocityMap.get(container.getId());
        			if(tsv == null)
    				{
    					tsv = new TeamSprintVelocity();
    					tsv.setSprintId(container.getId());
    					tsv.setTeamId(teamCapacity.getTeam().getId());
    					tsv.setVelocity(0.0);
    					tsv.setSessionBoardId(activeSessionBoard.getId());
    				}
    				
    				tsv.setAutoUpdate(true);
    				tsv.setManualUpdate(false);
    				
    				sprintVelocities.add(tsv);
    				
    				double valocity = 0;
    				
    				ArrayList<PiContainerCapacity> ccArray = piContainersCapacityMap.get(containerId);
    				if(PropertyValidator.isValid(ccArray))
    				{
    					for(PiContainerCapacity cc: ccArray)
    					{
    						if(cc.getCapacity() != null)
    						{
    							valocity += cc.getCapacity();
    						}
    					}
    				}
    				
    				tsv.setVelocity(valocity);
        		}
        		
			}
    	}
		
		
		this.teamSprintVelocityRepository.save(sprintVelocities);
		
		if(PropertyValidator.isValid(activeSessionBoard.getTeams())) {
			
			final String cid = UserContextUtil.getUserContext().getCurrentCompany().getId();
    		final String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
    		
    		new Thread(new Runnable() {
	            public void run() {
	            	List<String> teamIds = activeSessionBoard.getTeams().stream().map(BaseEntity::getId).collect(Collectors.toList());
		    		
		    		List<Object> capacities = piJourneyService.findCapacitiesByAggregation(tenant, activeSessionBoard, teamIds, "user");
		    		
		    		
		    		JSONObject pushJson = new JSONObject(metaMap);
		    		
		    		String type = pushJson.getString("type");
		    		
		    		pushJson = new JSONObject();
		    		pushJson.put("piJourneyCapacities", capacities);
		    		pushJson.put("type", type);
		    		pushJson.put("metaMap", metaMap);
		    		
		    		PushSender.sendMsg(cid, pushJson.toString());
		    		
	            }
	        }).start();
		}
		
		return sprintVelocities;
	}
	
	@RequestMapping(value="/removeUserFromTeamCapacity/{sessionId}/{teamCapacityId}/{userCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> removeUserFromTeamCapacity(@PathVariable("sessionId") String sessionId,  @PathVariable("teamCapacityId") String teamCapacityId, @PathVariable("userCapacityId") String userCapacityId, @RequestBody Map<String,Object> params ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findOne(teamCapacityId);
		
		if(teamCapacity == null)
		{
			responseJson.put("success", false);
			responseJson.put("reason", "TeamCapacityNotFound");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		int index = -1;
		
		if(PropertyValidator.isValid(teamCapacity.getUsersCapacity()))
		{
			for(int i = 0; i < teamCapacity.getUsersCapacity().size(); i++)
			{
				PiUserCapacity uc = teamCapacity.getUsersCapacity().get(i);
				if(uc.getId().equals(userCapacityId))
				{
					index = i;
					break;
				}
				
			}
		}
		
		if(index > -1)
		{
			teamCapacity.getUsersCapacity().remove(index);
			this.piTeamCapacityRepository.save(teamCapacity);
			
			this.piUserCapacityRepository.delete(userCapacityId);
			
			Session session = this.sessionRepository.findById(sessionId);
			
			SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
			
			ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, null, activeSessionBoard, (String)params.get("metaMap"));
			
			responseJson.put("success", true);			
			responseJson.put("teamSprintVelocities", sprintVelocities);
			responseJson.put("userCapacityId", userCapacityId);
		}
		else
		{
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping(value="/updateUserCapacity/{sessionId}/{teamCapacityId}/{userCapacityId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> updateUserCapacity(@PathVariable("sessionId") String sessionId, @PathVariable("teamCapacityId") String teamCapacityId, @PathVariable("userCapacityId") String userCapacityId, @RequestBody PiContainerCapacity inputPiContainerCapacity ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiUserCapacity userCapacity = this.piUserCapacityRepository.findOne(userCapacityId);
		
		if(!PropertyValidator.isValid(userCapacity.getContainersCapacity()))
		{
			userCapacity.setContainersCapacity(new ArrayList<PiContainerCapacity>());
		}
		
		int index = -1;
		
		for(int i = 0; i < userCapacity.getContainersCapacity().size(); i++)
		{
			PiContainerCapacity containerCapacity = userCapacity.getContainersCapacity().get(i);
			if(containerCapacity.getContainerId().equals(inputPiContainerCapacity.getContainerId()))
			{
				index = i;
				break;
			}
		}
		
		if(index > -1)
		{
			PiContainerCapacity containerCapacity = userCapacity.getContainersCapacity().get(index);
			containerCapacity.setCapacity(inputPiContainerCapacity.getCapacity());
		}
		else
		{
			userCapacity.getContainersCapacity().add(inputPiContainerCapacity);
		}
		
		this.piUserCapacityRepository.save(userCapacity);
		
		PiTeamCapacity teamCapacity = this.piTeamCapacityRepository.findById(teamCapacityId);
		
		Session session = this.sessionRepository.findById(sessionId);
		
		SessionBoard activeSessionBoard = this.sessionBoardRepository.findById(session.getActiveSessionBoard());
		
		ArrayList<TeamSprintVelocity> sprintVelocities = updateTeamCapacity(teamCapacity, inputPiContainerCapacity, activeSessionBoard, inputPiContainerCapacity.getMetaMap());
		
				
		responseJson.put("success", true);
		responseJson.put("containerCapacity", inputPiContainerCapacity);		
		responseJson.put("teamSprintVelocities", sprintVelocities);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}	

	@RequestMapping(value="/saveTeamBreakoutEvent/{journeyId}/{agendaDayId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTeamBreakout(@PathVariable("journeyId") String journeyId, @PathVariable("agendaDayId") String agendaDayId, @RequestBody PiJourneyEvent inputPiJourneyEvent ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiJourneyEvent.getPiJourneyId() != null && PropertyValidator.isValid(inputPiJourneyEvent.getTitle()))
		{
			boolean isNew = PropertyValidator.isValid(inputPiJourneyEvent.getId()) ? false : true;
			
			inputPiJourneyEvent.setType("breakout");
			inputPiJourneyEvent.setPiJourneyId(journeyId);
			
			if(isNew) {
				inputPiJourneyEvent = this.piJourneyEventRepository.save(inputPiJourneyEvent);
				
				PiAgendaDay agendaDay = this.piAgendaDayRepository.findOne(agendaDayId);
				
				if(agendaDay.getEvents() == null) {
					agendaDay.setEvents( new ArrayList<PiJourneyEvent>() );
				}
				
				agendaDay.getEvents().add(inputPiJourneyEvent);
				
				this.piAgendaDayRepository.save(agendaDay);
			} else {
				
				PiJourneyEvent existingBreakoutEvent = this.piJourneyEventRepository.findOne(inputPiJourneyEvent.getId());
				existingBreakoutEvent.setTitle(inputPiJourneyEvent.getTitle());
				existingBreakoutEvent.setStartTime(inputPiJourneyEvent.getStartTime());
				existingBreakoutEvent.setEndTime(inputPiJourneyEvent.getEndTime());
				existingBreakoutEvent.setExcludeLocations(inputPiJourneyEvent.getExcludeLocations());
				
				inputPiJourneyEvent = this.piJourneyEventRepository.save(existingBreakoutEvent);
			}
			responseJson.put("success", true);
			responseJson.put("isNew", isNew);
			responseJson.put("teamBreakoutEvent", inputPiJourneyEvent);
			responseJson.put("agendaDayId", agendaDayId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}
	
	@RequestMapping(value="/removeTeamBreakoutEvent/{agendaDayId}/{breakoutEventId}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<Object> removeTeamBreakout(@PathVariable("agendaDayId") String agendaDayId, @PathVariable("breakoutEventId") String breakoutEventId ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		PiAgendaDay agendaDay = this.piAgendaDayRepository.findOne(agendaDayId);
		
		int index = -1;		
		for(int i = 0; i < agendaDay.getEvents().size(); i++)
		{
			PiJourneyEvent breakoutEvent = agendaDay.getEvents().get(i);
			if(breakoutEvent.getId().equals(breakoutEventId))
			{
				index = i;
			}
		}
		
		if(index > -1)
		{
			agendaDay.getEvents().remove(index);			
			
			this.piAgendaDayRepository.save(agendaDay);
			
			this.piJourneyEventRepository.delete(breakoutEventId);
			
			responseJson.put("success", true);
			responseJson.put("agendaDayId", agendaDayId);
			responseJson.put("teamBreakoutEventId", breakoutEventId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		else
		{
			responseJson.put("success", false);
			responseJson.put("reason", "NotFound");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}
	
	@RequestMapping(value="/addTeamInTeamBreakoutEvent/{breakoutEventId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> addTeamInTeamBreakout(@PathVariable("breakoutEventId") String breakoutEventId, @RequestBody PiTeamBreakoutTeam inputPiTeamBreakoutTeam ) { 

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		if(inputPiTeamBreakoutTeam.getTeamId() != null &&  PropertyValidator.isValid(inputPiTeamBreakoutTeam.getStartTime()) && PropertyValidator.isValid(inputPiTeamBreakoutTeam.getEndTime()))
		{
			
			PiJourneyEvent teamBreakoutEvent = this.piJourneyEventRepository.findOne(breakoutEventId);
			
			if(teamBreakoutEvent.getTeams() == null)
			{
				teamBreakoutEvent.setTeams( new ArrayList<PiTeamBreakoutTeam>() );
			}
			
			for(int i = 0; i < teamBreakoutEvent.getTeams().size(); i++)
			{
				PiTeamBreakoutTeam team = teamBreakoutEvent.getTeams().get(i);
				if(team.getTeamId().equals(inputPiTeamBreakoutTeam.getTeamId()))
				{
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
			}
			
			teamBreakoutEvent.getTeams().add(inputPiTeamBreakoutTeam);
			
			this.piJourneyEventRepository.save(teamBreakoutEvent);
			
			responseJson.put("success", true);
			responseJson.put("teamBreakoutEvent", teamBreakoutEvent);
			responseJson.put("teamBreakoutTeam", inputPiTeamBreakoutTeam);
			
			
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);			
		}
		else
		{
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}
	
}
