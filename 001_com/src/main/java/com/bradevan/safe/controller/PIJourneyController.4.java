package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.PiAgendaDay;
import com.bradevan.safe.persistence.entity.PiJourney;
import com.bradevan.safe.persistence.entity.PiJourneyEvent;
import com.bradevan.safe.persistence.entity.PiJourneyEventTemplate;
import com.bradevan.safe.persistence.entity.PiProgramRole;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.PiSystemRole;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventTemplateRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PiSystemRoleRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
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

@RequestMapping(value = "/pijourney")
@RestController
public class PIJourneyController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIJourneyController.class);

	@Autowired
	private PiJourneyRepository piJourneyRepository;

	@Autowired
	private PiSiteRepository piSiteRepository;

	@Autowired
	private PiAgendaDayRepository piAgendaDayRepository;


	@Autowired
	private PiJourneyEventRepository piJourneyEventRepository;

	@Autowired
	private PiJourneyEventTemplateRepository piJourneyEventTemplateRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private PiSystemRoleRepository piSystemRoleRepository;  

	@Autowired
	private PiProgramRoleRepository piProgramRoleRepository;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@RequestMapping(value="/savePiAgendaEvent/{journeyId}/{agendaDayId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> savePiEvent(@PathVariable(value = "journeyId") String journeyId, @PathVariable(value = "agendaDayId") String agendaDayId, @RequestBody HashMap<String, Object> reqbody){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		PiJourneyEvent inputEvent = null;
		String fieldToEdit = (String) reqbody.get("field");
		String eventStr = (String) reqbody.get("event");
		ObjectMapper mapper = new ObjectMapper();
		try {
			inputEvent =  mapper.readValue(eventStr, PiJourneyEvent.class);
		} catch (JsonParseException e) {
			LOGGER.error(e.getMessage());
		} catch (JsonMappingException e) {
			LOGGER.error(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		if(inputEvent != null){
			if(PropertyValidator.isValid(inputEvent.getId())){
				//update part of event
				PiJourneyEvent existingEvent = piJourneyEventRepository.findOne(inputEvent.getId());
				if(fieldToEdit.equals("time")){
					existingEvent.setStartTime(inputEvent.getStartTime());
					existingEvent.setEndTime(inputEvent.getEndTime());
				}
				else if(fieldToEdit.equals("event")){
					existingEvent.setTitle(inputEvent.getTitle());
					existingEvent.setType(inputEvent.getType());
					existingEvent.setColor(inputEvent.getColor());
				}else if(fieldToEdit.equals("title")){
					existingEvent.setTitle(inputEvent.getTitle());
				}else if(fieldToEdit.equals("description")){
					Document.OutputSettings outputSettings = new Document.OutputSettings();
					outputSettings.prettyPrint(false);
					existingEvent.setDescription(Jsoup.clean(inputEvent.getDescription(), "",
							Whitelist.relaxed(), outputSettings)); 
				}else if(fieldToEdit.equals("attachments")){
					existingEvent.setAttachments(inputEvent.getAttachments());
				}else if(fieldToEdit.equals("presenters")){
					existingEvent.setPresenters(inputEvent.getPresenters());
				}else if(fieldToEdit.equals("rooms")){
					existingEvent.setRooms(inputEvent.getRooms());
				}
				existingEvent.setPiJourneyId(journeyId);
				piJourneyEventRepository.save(existingEvent);
				existingEvent = piJourneyEventRepository.findOne(existingEvent.getId());
				responseJson.put("success", true);
				responseJson.put("isNew", false);
				responseJson.put("event", existingEvent);
			}else{
				//newly added event
				inputEvent.setPiJourneyId(journeyId);
				inputEvent = piJourneyEventRepository.save(inputEvent);

				//now attach the agenda Day
				PiAgendaDay agendaDay = piAgendaDayRepository.findOne(agendaDayId);
				if(agendaDay.getEvents() == null){
					agendaDay.setEvents(new ArrayList<PiJourneyEvent>());
				}
				agendaDay.getEvents().add(inputEvent);
				agendaDay = piAgendaDayRepository.save(agendaDay);

				responseJson.put("success", true);			
				responseJson.put("isNew", true);
				responseJson.put("event", inputEvent);
				responseJson.put("agendaDay", agendaDay);
			}	
		}else{
			//invalid event
			responseJson.put("success", false);
			responseJson.put("reason", "EventNotFound");
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value="/savePiEventTemplate",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> savePiEventTemplate(@RequestBody PiJourneyEventTemplate piJourneyEventTemplate){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		boolean isValid = piJourneyEventTemplate.getTitle()!=null && piJourneyEventTemplate.getType()!=null;
		if(isValid){
			piJourneyEventTemplate = piJourneyEventTemplateRepository.save(piJourneyEventTemplate);
			responseJson.put("success", true);
			responseJson.put("event", piJourneyEventTemplate);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value="/saveSystemRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveSystemRole(@RequestBody PiSystemRole inputPiSystemRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiSystemRole newRole;
		boolean isValid = inputPiSystemRole.getTitle()!=null;
		boolean isNew;
		if(isValid){
			PiSystemRole find = customRepository.findSystemRoleByTitle(inputPiSystemRole.getTitle());
			if(PropertyValidator.isValid(find)){
				responseJson.put("success", false);
				responseJson.put("reason","AlreadyExist");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}else{
				isNew=!PropertyValidator.isValid(inputPiSystemRole.getId());
				if(!isNew && inputPiSystemRole.getIsSystem()){
					responseJson.put("success", false);
					responseJson.put("reason", "SystemRole");
					return new ResponseEntity<>(responseJson,HttpStatus.OK);
				}
				newRole = piSystemRoleRepository.save(inputPiSystemRole);
				responseJson.put("success", true);
				responseJson.put("systemRole", newRole);
				responseJson.put("isNew", isNew);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value="/getPiEventTemplates",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getPiEventTemplates(){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		List<PiJourneyEventTemplate> eventTemplates = piJourneyEventTemplateRepository.findAll();
		if(!PropertyValidator.isValid(eventTemplates)){
			eventTemplates = getDefaultEventTemplates();
			piJourneyEventTemplateRepository.save(eventTemplates);
		}
		responseJson.put("success", true);
		responseJson.put("events", eventTemplates);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/getTeamCapacityData/{sessionId}/{sessionBoardId}/{journeyId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getTeamCapacityData(@PathVariable(value = "sessionId") String sessionId,@PathVariable(value = "sessionBoardId") String sessionBoardId,@PathVariable(value = "journeyId") String journeyId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		PiJourney piJourney = piJourneyRepository.findById(journeyId);
		List<PiTeamCapacity> savedTeamsCapacity = piTeamCapacityRepository.findByPiJourneyIdAndSessionId(journeyId, sessionId);
		HashMap<String,PiTeamCapacity> teamsCapacityMap = new HashMap<>();
		if(PropertyValidator.isValid(savedTeamsCapacity)){
			savedTeamsCapacity.forEach((tc)->{
				PiTeamCapacity capacity = teamsCapacityMap.put(tc.getTeam().getId(), tc);
			});
		}
		List<PiTeamCapacity> teamsCapacity = new ArrayList<>();
		List<PiTeamCapacity> teamsCapacityToAdd = new ArrayList<>();
		if(PropertyValidator.isValid(sessionBoard.getTeams())){
			for(Team team : sessionBoard.getTeams()){
				if(PropertyValidator.isValid(teamsCapacityMap.get(team.getId()))){
					teamsCapacity.add(teamsCapacityMap.get(team.getId()));
					teamsCapacityMap.remove(team.getId());
				}else{
					PiTeamCapacity teamCapacity = new PiTeamCapacity();
					teamCapacity.setPiJourneyId(journeyId);
					teamCapacity.setSessionId(sessionId);
					teamCapacity.setTeam(team);
					teamCapacity.setSites(new ArrayList<>());
					teamCapacity.setUsersCapacity(new ArrayList<>());
					teamsCapacityToAdd.add(teamCapacity);
				}
			}
		}
		if(PropertyValidator.isValid(teamsCapacityToAdd)){
			piTeamCapacityRepository.save(teamsCapacityToAdd);
			teamsCapacity.addAll(teamsCapacityToAdd);
		}
		List<PiTeamCapacity> teamsCapacityToDelete = new ArrayList<>();
		for(String teamId : teamsCapacityMap.keySet()){
			teamsCapacityToDelete.add(teamsCapacityMap.get(teamId));
		}
		responseJson.put("success", true);
		responseJson.put("sessionBoard", sessionBoard);
		responseJson.put("teamsCapacity", teamsCapacity);
		responseJson.put("defaultUserCapacity", piJourney.getDefaultUserCapacity());
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/getTeamCapacityForTeam/{teamCapacityId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getTeamCapacityForTeam(@PathVariable(value  = "teamCapacityId") String teamCapacityId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiTeamCapacity teamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
		responseJson.put("success", true);
		responseJson.put("teamCapacity", teamCapacity);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/getProgramRoleData/{sessionId}/{sessionBoardId}/{journeyId}",method=RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getProgramRoleData(@PathVariable(value = "sessionId") String sessionId,@PathVariable(value = "sessionBoardId") String sessionBoardId,@PathVariable(value = "journeyId") String journeyId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
		List<PiProgramRole> programRoles = piProgramRoleRepository.findByPiJourneyId(journeyId);
		responseJson.put("success", true);
		responseJson.put("sessionBoard", sessionBoard);
		responseJson.put("programRoles", programRoles);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/saveSiteInTeamCapacity/{teamCapacityId}",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveTeamCapacitySite(@RequestBody PiSite piSite,@PathVariable(value = "teamCapacityId") String teamCapacityId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		if(PropertyValidator.isValid(piSite) && PropertyValidator.isValid(teamCapacityId)){
			PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
			if(PropertyValidator.isValid(piTeamCapacity.getSites()) && piTeamCapacity.getSites().size()>= 10){
				responseJson.put("success", false);
				responseJson.put("reason", "LimitExceed");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
			piSite.setDstSavings(TimeZone.getTimeZone(piSite.getTimeZone()).getDSTSavings());
			piSite.setRawOffset(TimeZone.getTimeZone(piSite.getTimeZone()).getRawOffset());
			piSite = piSiteRepository.save(piSite);
			ArrayList<PiSite> teamCapacitySites = piTeamCapacity.getSites();
			teamCapacitySites.add(piSite);
			piTeamCapacity.setSites(teamCapacitySites);
			piTeamCapacityRepository.save(piTeamCapacity);
			responseJson.put("success", true);
			responseJson.put("savedSites", teamCapacitySites);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value="/deletePiSiteForTeamCapacity/{teamCapacityId}/{siteId}",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deletePiSiteForTeamCapacity(@PathVariable(value = "teamCapacityId") String teamCapacityId, @PathVariable(value = "siteId") String siteId){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiTeamCapacity piTeamCapacity = piTeamCapacityRepository.findById(teamCapacityId);
		if(piTeamCapacity == null){
			responseJson.put("success", false);
			responseJson.put("reason", "Invalid Input");
			return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
		}
		try {
			int index = -1;
			for (int i = 0; i < piTeamCapacity.getSites().size(); i++) {
				if (piTeamCapacity.getSites().get(i).getId().equals(siteId)) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				piTeamCapacity.getSites().remove(index);
				List<PiUserCapacity> usersCapacity = new ArrayList<>();
				if(PropertyValidator.isValid(piTeamCapacity.getUsersCapacity())){
					for(PiUserCapacity uc: piTeamCapacity.getUsersCapacity()){
						if(PropertyValidator.isValid(uc.getSite()) && uc.getSite().getId().equals(siteId)){
							uc.setSite(null);
							usersCapacity.add(uc);
						}
					}
				}
				if(PropertyValidator.isValid(usersCapacity))
					piUserCapacityRepository.save(usersCapacity);
				piTeamCapacityRepository.save(piTeamCapacity);
				piSiteRepository.delete(siteId);
				responseJson.put("siteId", siteId);
				responseJson.put("success", true);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		} catch (Exception e) {

		}
		responseJson.put("success", false);
		responseJson.put("reason", "Invalid Input");
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);

	}

	@RequestMapping(value="/saveProgramRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveProgramRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiProgramRole newRole;
		List<PiProgramRole> find;
		boolean isValid = inputPiProgramRole.getPiJourneyId()!=null && inputPiProgramRole.getUser() != null && inputPiProgramRole.getSystemRole()!=null;
		if(isValid){
			find = piProgramRoleRepository.findBySystemRoleAndUserAndPiJourneyId(inputPiProgramRole.getSystemRole(),inputPiProgramRole.getUser(), inputPiProgramRole.getPiJourneyId());
			if(PropertyValidator.isValid(find) && (find.size()>1 || find.get(0).getTeamId() == null)){
				responseJson.put("success", false);
				responseJson.put("reason","AlreadyExist");
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}else{
				newRole = piProgramRoleRepository.save(inputPiProgramRole);
				newRole.getUser();
				newRole.getSystemRole();
				responseJson.put("success", true);
				responseJson.put("programRole", newRole);
				return new ResponseEntity<>(responseJson,HttpStatus.OK);
			}
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value="/deleteProgramRole",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteProgramRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		piProgramRoleRepository.delete(inputPiProgramRole);
		responseJson.put("success", true);
		responseJson.put("programRole", inputPiProgramRole);
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value="/saveTeamRole",method=RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveTeamRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		PiProgramRole newRole;
		PiProgramRole find;
		boolean isValid = inputPiProgramRole.getPiJourneyId()!=null && inputPiProgramRole.getTeamId()!=null && inputPiProgramRole.getSystemRole()!=null;
		if(isValid){
			responseJson.put("isNew", true);
			find = piProgramRoleRepository.findBySystemRoleAndTeamIdAndPiJourneyId(inputPiProgramRole.getSystemRole(),inputPiProgramRole.getTeamId(), inputPiProgramRole.getPiJourneyId());
			if(PropertyValidator.isValid(find)){
				inputPiProgramRole.setId(find.getId());
				responseJson.put("isNew", false);
			}
			newRole = piProgramRoleRepository.save(inputPiProgramRole);
			newRole.getUser();
			newRole.getSystemRole();
			responseJson.put("success", true);
			responseJson.put("teamRole", newRole);
			return new ResponseEntity<>(responseJson,HttpStatus.OK);
		}
		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson,HttpStatus.BAD_REQUEST);
	}

	@RequestMapping(value="/deleteTeamRole",method=RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> deleteTeamRole(@RequestBody PiProgramRole inputPiProgramRole){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		piProgramRoleRepository.delete(inputPiProgramRole);
		responseJson.put("success", true);
		responseJson.put("programRole", inputPiProgramRole);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
}
