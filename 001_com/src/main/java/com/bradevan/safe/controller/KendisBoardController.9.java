package com.bradevan.safe.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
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

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/kb")
public class KendisBoardController {
private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);
	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private PiJourneyBoardService piJourneyBoardService;

	protected Item item = null;

	@RequestMapping(value = "/team/delete")
	public ResponseEntity<Object> deleteTeam(@RequestBody final HashMap<String, Object> payload) {
		final HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		final String metaMap = (String) payload.get("metaMap");
		final String teamId = (String) payload.get("teamId");
		final String sessionBoardId = (String) payload.get("sessionBoardId");
		if (PropertyValidator.isValid(sessionBoardId)) {
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			TFSAlmConfigurations configurations = null;
			
			if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
				configurations = sessionBoard.getSession().getTfsAlmConfigurations();
				final List<TFSTeamMapping> teamMappings = configurations.getTeamMappings();
				if (PropertyValidator.isValid(teamMappings)) {
					final int teamMappingsLength = teamMappings.size();
					for (int i = 0; i < teamMappingsLength; i++) {
						if (teamMappings.get(i).getKendisTeamId().equals(teamId)) {
							teamMappings.remove(i);
							break;
						}
					}

					if (teamMappings.size() == 0) {
						configurations.setTeamMappings(null);
					} else {
						configurations.setTeamMappings(teamMappings);
					}
				}
				
			}
			TeamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
			
			final List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository
					.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
			if (PropertyValidator.isValid(teamContainersToBeDeleted)) {
				List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
				if (PropertyValidator.isValid(items)) {
					for (Item item : items) {
						
						final List<TeamContainer> deletedTCs = new ArrayList<TeamContainer>(); 
						for (final TeamContainer tc : item.getTeamContainers()) {
							final TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(
									lt -> lt.getId().equals(tc.getId()))
									.findAny().orElse(null);
							if(PropertyValidator.isValid(deletedTC)){
								deletedTCs.add(deletedTC);
							}
						}
						
						item.getTeamContainers().removeAll(deletedTCs);
					}
					itemRepository.save(items);
				}

				teamContainerRepository.delete(teamContainersToBeDeleted);
				
				
				final List<String> teamContainerIds = new ArrayList<String>();
				teamContainersToBeDeleted.forEach(teamContainer -> {
					teamContainerIds.add(teamContainer.getId());
				});
				
				final List<ItemLink> itemLinks = itemLinkRepository
						.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
				if (PropertyValidator.isValid(itemLinks)) {
					items = itemRepository.findByItemLinksIn(itemLinks);
					if (PropertyValidator.isValid(items)) {
						for (int i=0; i<items.size(); i++) {
							final List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
							final List<ItemLink> deletedItemLinks = savedItemLinks;							
							for (int j=0; j<savedItemLinks.size(); j++) {
								final int tcIndex = j;
								final ItemLink it = itemLinks.stream()
										.filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
										.findAny().orElse(null);
								if (PropertyValidator.isValid(it)) {
									deletedItemLinks.remove(j);
									// the next link has shifted into index j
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
			
			// Deleting itemSyncMappers by session board and team
			itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard, new Team(teamId));
			
			sessionBoard.getTeams().remove(new Team(teamId));
			
			if (PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
				sessionBoard.setTeamSequence((String[])ArrayUtils.remove(sessionBoard.getTeamSequence(),
						ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));				
			}

			if (configurations != null) {
				tfsAlmConfigurationsRepository.save(configurations);
			}
			
			List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
			
			for(Risk risk : riskLinkToBeDeleted){
				boolean found = false;
				List<BoardTeam> boardTeams = risk.getBoardTeams();
				if(boardTeams != null){
					Iterator<BoardTeam> itr =  boardTeams.iterator();
					while(itr.hasNext()){
						BoardTeam bT =  itr.next();
						if(bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bT.getTeamId().equalsIgnoreCase(teamId)){
							itr.remove();
							found = true;
						}
					}
					if(found){
						riskRepository.save(risk);
					}
					
				}
			}
			
			
			sessionBoardRepository.save(sessionBoard);
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());

			piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(), teamId);
		}
		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		final JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("isTFS", true);
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}


	//change previous sprints to false and mark current sprint as true 
	@RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> markIPSprint(@PathVariable("boardId")String boardId, @PathVariable("sprintId") String sprintId){
		HashMap<String, Object> responseJson = new HashMap<>();

		if (PropertyValidator.isValid(boardId)) {
			SessionBoard board = customRepository.getSessionBoardbyId(boardId);
			board.getContainers().forEach(container-> {
				container.setIsIPSprint(false);
			});
			containerRepository.save(board.getContainers());
			
			if (PropertyValidator.isValid(sprintId) && !sprintId.equals("undefined")) {
				Container container = board.getContainers().stream()
						.filter(sprint -> sprint.getId().equals(sprintId))
						.findAny().orElse(null);
				if (PropertyValidator.isValid(container)) {
					container.setIsIPSprint(true);
					containerRepository.save(container);
				}
			}
			

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/container/save")
	public ResponseEntity<Object> saveContainer(@RequestBody final HashMap<String, Object> payload) {
		final HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		final String containerStr = (String) payload.get("container");
		final String metaMap = (String) payload.get("metaMap");
		final String sessionBoardId = (String) payload.get("sessionBoardId");

		try {
			if (PropertyValidator.isValid(payload)) {
				final ObjectMapper mapper = new ObjectMapper();
				final Container container = mapper.readValue(containerStr, Container.class);
				Container savedContainer = null;
				if (PropertyValidator.isValid(container.getId())) {
					savedContainer = containerRepository.findOne(container.getId());

					if (PropertyValidator.isValid(container.getTitle())) {
						savedContainer.setTitle(container.getTitle());
					}
					if (PropertyValidator.isValid(container.getLabel())) {
						savedContainer.setLabel(container.getLabel());
					}
					if (PropertyValidator.isValid(container.getSequence())) {
						savedContainer.setSequence(container.getSequence());
					}
					savedContainer.setStartDate(container.getStartDate());
					savedContainer.setEndDate(container.getEndDate());

					savedContainer = containerRepository.save(savedContainer);
					
					List<Risk> riskLinkToBeUpdated = riskRepository.findAll();
					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
					for(Risk risk : riskLinkToBeUpdated){
						boolean found = false;
						List<BoardSprints> boardSprint = risk.getBoardSprints();
						if(boardSprint != null){
							for(BoardSprints bS : boardSprint){
								if(bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bS.getSprintId().equalsIgnoreCase(container.getId())){
									bS.setSprintTitle(container.getTitle());
									found = true;
								}
							}
							if(found){
								riskRepository.save(risk);
							}
						}
					}
				} else {

					savedContainer = containerRepository.save(container);
					if (PropertyValidator.isValid(sessionBoardId)) {
						final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
						
						List<Container> containers = sessionBoard.getContainers();
						if (!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<>();
						}
						containers.add(savedContainer);
						
						sessionBoard.setContainers(containers);
						
						sessionBoardRepository.save(sessionBoard);
						Session session = sessionBoard.getSession();
						
						ArrayList<TeamSprintDependencyLimit> dependencyLimit = new ArrayList<TeamSprintDependencyLimit>();
						TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
						
						for(Team team:sessionBoard.getTeams()) {
							TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
							teamSprintLimit.setSprintId(savedContainer.getId());
							teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
							teamSprintLimit.setTeamId(team.getId());
							if(oldDependencyLimit != null){
								teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
							}
							dependencyLimit.add(teamSprintLimit);
						}
						TeamSprintDependencyLimitRepository.save(dependencyLimit);
						
						
						
						TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
						ArrayList<ItemSyncMapper> itemSyncMappers = new ArrayList<ItemSyncMapper>();							
						
						if(PropertyValidator.isValid(almConfiguration) && PropertyValidator.isValid(almConfiguration.getTeamMappings())){
							for(TFSTeamMapping teamMap: almConfiguration.getTeamMappings()){
								ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
								itemSyncMapper.setCreateNewInJira(true);
								SessionBoard sb = new SessionBoard();
								sb.setId(sessionBoard.getId());
								itemSyncMapper.setSessionBoard(sb);
								Container cont = new Container();
								Team team = new Team();
								team.setId(teamMap.getKendisTeamId());
								cont.setId(savedContainer.getId());
								itemSyncMapper.setContainer(cont);
								itemSyncMapper.setTeam(team);
								itemSyncMapper.setTfsProjectId(teamMap.getTfsProjectTfsId());
								itemSyncMappers.add(itemSyncMapper);
							}
						}
						if(PropertyValidator.isValid(itemSyncMappers)){
							itemSyncMapperRepository.save(itemSyncMappers);
						}
						//update team capacity for the new sprint
						piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);

					}
					responseJson.put("newContainer", true);
				}
				if (PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);
					final JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("isTFS", true);
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}

		} catch (final Exception e) {

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
