package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired private ItemRepository itemRepository;	
	@Autowired private AuditLogRepository auditLogRepository;	
	@Autowired private ItemLinkRepository itemLinkRepository;
	@Autowired private ContainerRepository containerRepository;
	@Autowired private RiskRepository riskRepository;
	@Autowired private SessionBoardRepository sessionBoardRepository;
	@Autowired private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;
	@Autowired private TeamContainerRepository teamContainerRepository;
	@Autowired private ALMSyncService almSyncService;
	@Autowired private ItemSyncMapperRepository itemSyncMapperRepository;
	@Autowired private AlmConfigurationsRepository almConfigurationsRepository;
	@Autowired private PiJourneyBoardService piJourneyBoardService;

	protected Item item =null;

	@RequestMapping(value = "/team/delete")
	public ResponseEntity<Object> deleteTeam(@RequestBody String payload){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

		String teamId = (String)reqbody.get("teamId");	

		//delete team
		String sessionBoardId = (String)reqbody.get("sessionBoardId");	

		if(PropertyValidator.isValid(sessionBoardId)) {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			AlmConfigurations configurations = null;
			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				configurations = sessionBoard.getSession().getAlmConfigurations().get(0);
				List<BacklogMapping> teamMappings = configurations.getTeamMappings();
				if(PropertyValidator.isValid(teamMappings)) {
					final int teamMappingsLength = teamMappings.size();						
					for(int i = 0 ; i < teamMappingsLength ; i++) {
						if(teamMappings.get(i).getTeamId().equals(teamId)) {
							teamMappings.remove(i);
							break;
						}
					}
					if(teamMappings.size() == 0) {
						configurations.setTeamMappings(null);
					}
					else {
						configurations.setTeamMappings(teamMappings);
					}
				}
			}
			TeamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
			List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
			if(PropertyValidator.isValid(teamContainersToBeDeleted)) {
				List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
				if(PropertyValidator.isValid(items)) {
					for(Item item : items) {
						List<TeamContainer> deletedTCs = new ArrayList<>();
						for(TeamContainer tc : item.getTeamContainers()) {
							TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(lt -> lt.getId().equals(tc.getId())).findAny().orElse(null);
							if(PropertyValidator.isValid(deletedTC)) {
								deletedTCs.add(deletedTC);
							}
						}
						item.getTeamContainers().removeAll(deletedTCs);
					}
					itemRepository.save(items);
				}
				teamContainerRepository.delete(teamContainersToBeDeleted);

				List<String> teamContainerIds = new ArrayList<>();
				teamContainersToBeDeleted.forEach((teamContainer) -> {
					teamContainerIds.add(teamContainer.getId());
				});

				//get teamContainerLinks and based on them find the items which needs to be updated
				List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);					
				if(PropertyValidator.isValid(itemLinks)) {
					items = itemRepository.findByItemLinksIn(itemLinks);
					if(PropertyValidator.isValid(items)) {
						for(int i = 0 ; i < items.size() ; i++ ) {
							final List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
							List<ItemLink> deletedItemLinks = savedItemLinks;
							for(int j = 0 ; j < savedItemLinks.size() ; j++) {
								final int tcIndex = j;
								ItemLink it = itemLinks.stream().filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId())).findAny().orElse(null);
								if(PropertyValidator.isValid(it)) {
									deletedItemLinks.remove(j);
									// the same list shrank, so look at this index again
									j--;
								}
							}
							items.get(i).setItemLinks(deletedItemLinks);
						}
						itemRepository.save(items);
					}
					KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
				}						
			}
			itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard,new Team(teamId));
			int index = sessionBoard.getTeams().indexOf(new Team(teamId));

			Team team = null;
			if(index > -1) {
				team= sessionBoard.getTeams().remove(index);
			}

			if(PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
				sessionBoard.setTeamSequence((String[])ArrayUtils.remove(sessionBoard.getTeamSequence(), ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));
			}
			if(sessionBoard.getSession().getAlmEnabled()) {
				almConfigurationsRepository.save(sessionBoard.getSession().getAlmConfigurations());	
			}
			sessionBoardRepository.save(sessionBoard);
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());


			List<Risk> riskLinkToBeDeleted=riskRepository.findAll();
			for (Risk risk : riskLinkToBeDeleted) {
				boolean found = false;
				List<BoardTeam> boardTeams=risk.getBoardTeams();
				if(boardTeams!=null){
					Iterator<BoardTeam> itr = boardTeams.iterator();
					while (itr.hasNext()) {
						BoardTeam bT = (BoardTeam)itr.next();
						if(bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bT.getTeamId().equalsIgnoreCase(teamId) ){
							itr.remove();
							found = true;
						}
					}
					if(found) {
						riskRepository.save(risk);
					}
				}
			}

			if(PropertyValidator.isValid(team)) {
				AuditLog auditLogObject = new AuditLog(sessionBoardId,"TEAM_REMOVED",null);
				auditLogObject.setEventText("Team "+team.getTitle()+" removed"); 
				auditLogRepository.save(auditLogObject);
			}
			piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(), teamId);
		}

		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}


	public ResponseEntity<Object> deleteTeamold(@RequestBody String payload){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		
		Gson g = new Gson(); 
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

		String almConfigId = (String)reqbody.get("almConfigId");
		String teamId = (String)reqbody.get("teamId");
		String teamContainersJson = (String)reqbody.get("teamContainers");
		String sessionBoardId = (String)reqbody.get("sessionBoardId");

		ObjectMapper map = new ObjectMapper();

		List<ItemSyncMapper> itemSyncMappers = null;

		try {
			itemSyncMappers = map.readValue(teamContainersJson,map.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}


		new TypeToken<Collection<ItemSyncMapper>>() {};


		AlmConfigurations configurations = almConfigurationsRepository.findOne(almConfigId);

		List<BacklogMapping> teamMappings = configurations.getTeamMappings();
		if(PropertyValidator.isValid(teamMappings)) {
			for(int i = 0 ; i < teamMappings.size() ; i++) {
				if(teamMappings.get(i).getTeamId().equals(teamId)) {
					teamMappings.remove(i);
					break;
				}
			}
			if(teamMappings.size() == 0) {
				configurations.setTeamMappings(null);
			}
			else {
				configurations.setTeamMappings(teamMappings);
			}
		}
		almConfigurationsRepository.save(configurations);

		if(PropertyValidator.isValid(sessionBoardId)) {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<Team> teams = sessionBoard.getTeams();
			if(PropertyValidator.isValid(teams)) {
				for(int i = 0 ; i < teams.size() ; i++) {
					if(teams.get(i).getId().equals(teamId)) {
						teams.remove(i);
					}
				}
				sessionBoard.setTeams(teams);
				sessionBoardRepository.save(sessionBoard);
			}
		}

		List<TeamContainer> teamContainers = teamContainerRepository.findByTeam_Id(teamId);
		if(PropertyValidator.isValid(teamContainers)) {
			List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);
			if(PropertyValidator.isValid(items)) {
				for(int i = 0 ; i < items.size() ; i++) {
					List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();

					List<TeamContainer> newItemTeamContainers = itemTeamContainers;

					for(int j = 0 ; j < itemTeamContainers.size() ; j++) {
						final int tcIndex = j;
						TeamContainer tc = teamContainers.stream().filter(lt -> lt.getId().equals(itemTeamContainers.get(tcIndex).getId())).findAny().orElse(null);
						if(PropertyValidator.isValid(tc)) {
							newItemTeamContainers.remove(j);
							teamContainers.remove(tc);
						}
					}
					items.get(i).setTeamContainers(newItemTeamContainers);
				}
				itemRepository.save(items);
			}
			teamContainerRepository.save(teamContainers);
		}

		if(PropertyValidator.isValid(itemSyncMappers)) {
			itemSyncMapperRepository.delete(itemSyncMappers);
		}

		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping(value = "/container/save")
	public ResponseEntity<Object> saveContainer(@RequestBody String payload){

HashMap<String, Object> responseJson = new HashMap<String, Object>();
responseJson.put("success", false);
		
		try {
		if(PropertyValidator.isValid(payload)) {
			JSONObject jObj = new JSONObject(payload);
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(jObj.getString("container"), Container.class);
				Container savedContainer= null;								
				if(PropertyValidator.isValid(container.getId())){
					savedContainer = containerRepository.findOne(container.getId());
					boolean titleUpdated=false;
					boolean anyAction = jObj.has("action");
					if(anyAction) {
						if("sequnce".equals(jObj.get("action")) && PropertyValidator.isValid(container.getSequence())) {
							savedContainer.setSequence(container.getSequence());
						}
					} else {
						if(PropertyValidator.isValid(container.getTitle()) && !(container.getTitle().equals(savedContainer.getTitle()))){
							savedContainer.setTitle(container.getTitle());
							titleUpdated=true;
						}
						if(PropertyValidator.isValid(container.getLabel())){
							savedContainer.setLabel(container.getLabel());
						}
						savedContainer.setStartDate(container.getStartDate());					
						savedContainer.setEndDate(container.getEndDate());
						if(PropertyValidator.isValid(container.getSequence())) {
							savedContainer.setSequence(container.getSequence());
						}
					}

					String sessionBoardId = jObj.getString("sessionBoardId");
					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);	
					savedContainer=containerRepository.save(savedContainer);
					
					boolean titleUpdatedFlag=titleUpdated;
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if(titleUpdatedFlag){
								List<Risk> riskLinkToBeUpdated = riskRepository.findByBoardSprintsSprintId(container.getId());

								if(PropertyValidator.isValid(riskLinkToBeUpdated)) {
									for (Risk risk : riskLinkToBeUpdated) {
										List<BoardSprints> boardSprint = risk.getBoardSprints();
										if(boardSprint!=null) {
											for (BoardSprints bS : boardSprint) {
												if(bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bS.getSprintId().equalsIgnoreCase(container.getId())) {
													bS.setSprintTitle(container.getTitle());
												}										
											}
										}
									}
									riskRepository.save(riskLinkToBeUpdated); 
								}

							}
						}
					});
					t.start();

				} else {
					
					savedContainer=containerRepository.save(container);
					String sessionBoardId = jObj.getString("sessionBoardId");
					if(PropertyValidator.isValid(sessionBoardId)) {	
						SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);					
						List<Container> containers = sessionBoard.getContainers();
						if(!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<Container>();							
						}
						containers.add(savedContainer);
						sessionBoard.setContainers(containers);
						sessionBoardRepository.save(sessionBoard);
						almSyncService.updateTeamSprintDependencyOnAddContainer(sessionBoard, savedContainer);
						piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);
					}
					
					responseJson.put("newContainer", true);
					AuditLog auditLogObject = new AuditLog(sessionBoardId,"CONTAINER_ADD",null);
					auditLogObject.setEventText("Sprint "+savedContainer.getTitle()+" added"); 
					auditLogRepository.save(auditLogObject);
					
				}	
				if(PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);
				}
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}
}
