package com.bradevan.safe.controller;
import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
	private ItemRepository itemRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;
	
	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private ExportService exportService;
	
	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	
	@Autowired
	private AlmInfoRepository almInfoRepository;

    protected Item item = null;

	
	@RequestMapping("/duplicate")

	public SessionBoard duplicateBoard(@RequestBody SessionBoard session) {
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		savedSessionBoard = sessionBoardRepository.findOne(session.getId());
		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<>();
		List<Item> newItems = new ArrayList<>();
		List<TeamContainer> newTeamContainers = new ArrayList<>();
		sessionBoards.add(savedSessionBoard);
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
		for (Item item : items) {
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if (isValid(teamContainers)) {
				for (TeamContainer tc : teamContainers) {
					Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
							.filter(x -> tc.getId().equals(x.getId())).findFirst();
					if (!duplicateTc.isPresent()) {
						newTeamContainers.add(tc);
					}
				}
			}
			List<ItemLink> itemLinks = item.getItemLinks();
			if (isValid(itemLinks)) {
				for (ItemLink itemLink : itemLinks) {
					newItemLinks.add(itemLink);
				}
			}
		}

		// Start Teams
		newTeams.forEach(f -> f.setDuplicateOfId(f.getId()));
		newTeams.forEach(f -> f.setId(null));
		newContainers.forEach(f -> f.setDuplicateOfId(f.getId()));
		newContainers.forEach(f -> f.setId(null));
		newTeams = teamRepository.save(newTeams);
		newContainers = containerRepository.save(newContainers);

		// Start TeamContainers
		List<TeamContainer> modTeamContainers = new ArrayList<>();
		for (TeamContainer tc : newTeamContainers) {
			Optional<Team> team = newTeams.stream().filter(x -> tc.getTeam().getId().equals(x.getDuplicateOfId()))
					.findFirst();
			Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			tc.setTeam(team.get());
			tc.setContainer(container.get());
			modTeamContainers.add(tc);
		}
		modTeamContainers.forEach(f -> f.setDuplicateOfId(f.getId()));
		modTeamContainers.forEach(f -> f.setId(null));
		modTeamContainers = teamContainerRepository.save(modTeamContainers);

		// Start ItemLinks
		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
		for (ItemLink itemLink : newItemLinks) {
			if (itemLink != null) {
				Optional<TeamContainer> srcTc = modTeamContainers.stream()
						.filter(x -> itemLink.getSourceTeamContainerId() != null
								&& itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				Optional<TeamContainer> targetTc = modTeamContainers.stream()
						.filter(x -> itemLink.getTargetTeamContainerId() != null
								&& itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
				}
				if (targetTc.isPresent()) {
					itemLink.setTargetTeamContainerId(targetTc.get().getId());
				}
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId()
						: itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		itemLinkRepository.save(newItemLinksNotNullList);

		// Start SessionBoard
		SessionBoard newSessionBoard = new SessionBoard();
		newSessionBoard.setStatus(SessionBoard.OPEN);
		newSessionBoard.setContainers(newContainers);
		newSessionBoard.setTeams(newTeams);
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);

		// Start Items
		List<SessionBoard> newSessionBoardList = new ArrayList<>();
		newSessionBoardList.add(newSessionBoard);
		for (Item item : items) {
			if (isValid(item.getTeamContainers())) {
				for (TeamContainer tc : item.getTeamContainers()) {
					Optional<TeamContainer> teamContainer = modTeamContainers.stream()
							.filter(x -> tc.getId().equals(x.getDuplicateOfId())).findFirst();
					if (teamContainer.isPresent()) {
						tc.setId(teamContainer.get().getId());
					}
				}
			}
			item.setSessionBoards(newSessionBoardList);
			newItems.add(item);
		}
		for (int i = 0; i < newItems.size(); i++) {
			Item item = newItems.get(i);
			item.setDuplicateOfId(item.getId());
			if (item.getOriginItemId() != null) {
				item.setOriginItemId(item.getOriginItemId());
			} else {
				item.setOriginItemId(item.getId());
			}
			item.setId(null);
		}
		newItems = itemRepository.save(newItems);
		List<Item> itemsWithParent = new ArrayList<>();
		for (Item item : newItems) {
			if (item.getType().equals(Item.USER_STORY)) {
				Optional<Item> parentItem = newItems.stream()
						.filter(x -> item.getParent().getId().equals(x.getDuplicateOfId())).findFirst();
				if (parentItem.isPresent()) {
					item.setParent(parentItem.get());
					itemsWithParent.add(item);
				}
			}
		}
		itemRepository.save(itemsWithParent);
		return newSessionBoard;
	}


	@RequestMapping(value = "/board/dataForDependencies/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getBoardDataForDependencies(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		List<ItemLog> logs = itemLogRepository.findBySessionBoardAndItemTypeOrderByEventTimeAsc(null, "ItemLink");
		responseJson.put("linkLogs", logs);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	
	@RequestMapping(value = "/board/scopeChangeTrackerData/{currentId}/{compId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getScopChangeTrackerData(@PathVariable("currentId") String currentId,
			@PathVariable("compId") String compId) {

		  HashMap<String, Object> responseJson = new HashMap<String, Object>();		
		  SessionBoard currentSessionBoard = sessionBoardRepository.findOne(currentId);
		  
		  List<SessionBoard> otherSessionBoards = sessionBoardRepository.findBySessionIdOrderByCreatedOnAsc(currentSessionBoard.getSession().getId());
		  
		  ArrayList<SessionBoard> previousSessionBoards = new ArrayList<SessionBoard>();
		  SessionBoard comparisonBoard = null;
		  for(int i = 0;i < otherSessionBoards.size() ;i++)
		  {
			  if(currentSessionBoard.getId().equals(otherSessionBoards.get(i).getId()))
				  break;
			  else
			  {
				  if(compId.equals(otherSessionBoards.get(i).getId()))
					  comparisonBoard = otherSessionBoards.get(i);
				  previousSessionBoards.add(otherSessionBoards.get(i));
			  }
		  }
		  
		  responseJson.put("otherSessionBoards",previousSessionBoards);
		  
		  if(comparisonBoard == null && previousSessionBoards.size() > 0)
			  comparisonBoard = previousSessionBoards.get(previousSessionBoards.size() - 1);
		  
		  if(comparisonBoard != null) {
			  
			  responseJson.put("comparisonSessionBoards",comparisonBoard);
			  
			  ArrayList<SessionBoard> SBs = new ArrayList<SessionBoard>();
			  SBs.add(currentSessionBoard);
			  List<Item> currentItems = itemRepository.findBySessionBoardsIn(SBs);
			  
			  SBs.clear();
			  SBs.add(comparisonBoard);
			  List<Item> compItems = itemRepository.findBySessionBoardsIn(SBs);
			  
			  int currentFeatureCount = 0;
			  int currentStoryCount = 0;
			  int comparisonFeatureCount = 0;
			  int comparisonStoryCount = 0;
			  
			  int currentDepCount = 0;
			  int currentDepResCount = 0;
			  int comparisonDepCount = 0;
			  int comparisonDepResCount = 0;
			  
			  HashMap<String, Object> currentFeatureCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> currentStoryCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonFeatureCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonStoryCountByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> currentStoryPointsByTeam = new HashMap<String, Object>();
			  HashMap<String, Object> comparisonStoryPointsByTeam = new HashMap<String, Object>();
			  
			  HashMap<String, Object> countMap;
			  for(Item item : currentItems)
			  {
			    if (isValid(item.getItemLinks()))
			    {
			    	currentDepCount = currentDepCount + item.getItemLinks().size();
			    	for(ItemLink link : item.getItemLinks())
			    	{
			    		if(link.getStatus().equals("Resolved"))
			    			currentDepResCount++;
			    	}
			    }
			    if(item.getType().equals(Item.Type.Feature.toString()))
			    {
			    	currentFeatureCount++;
			    	countMap = currentFeatureCountByTeam;
			    }
			    else
			    {
			    	currentStoryCount++;
			    	countMap = currentStoryCountByTeam;
			    }
			    if(isValid(item.getTeamContainers()))
			    {
			    	for(TeamContainer tc : item.getTeamContainers())
			    	{
			    		addIntInMapForScopeChangeTracker(countMap, tc.getTeam().getId(), 1);
			    		if(isValid(item.getStoryPoints()))
			    			addDoubleInMapForScopeChangeTracker(currentStoryPointsByTeam, tc.getTeam().getId(), item.getStoryPoints());
			    	}
			    }
			  }
			  for(Item item : compItems)
			  {
				  if (isValid(item.getItemLinks()))
				    {
				    	comparisonDepCount = comparisonDepCount + item.getItemLinks().size();
				    	for(ItemLink link : item.getItemLinks())
				    	{
				    		if(link.getStatus().equals("Resolved"))
				    			comparisonDepResCount++;
				    	}
				    }
				    if(item.getType().equals(Item.Type.Feature.toString()))
				    {
				    	comparisonFeatureCount++;
				    	countMap = comparisonFeatureCountByTeam;
				    }
				    else
				    {
				    	comparisonStoryCount++;
				    	countMap = comparisonStoryCountByTeam;
				    }
				    if(isValid(item.getTeamContainers()))
				    {
				    	for(TeamContainer tc : item.getTeamContainers())
				    	{
				    		addIntInMapForScopeChangeTracker(countMap, tc.getTeam().getId(), 1);
				    		if(isValid(item.getStoryPoints()))
				    			addDoubleInMapForScopeChangeTracker(comparisonStoryPointsByTeam, tc.getTeam().getId(), item.getStoryPoints());
				    	}
				    }
			  }
			  
			  responseJson.put("currentDepCount", currentDepCount);
			  responseJson.put("currentDepResCount", currentDepResCount);
			  responseJson.put("comparisonDepCount", comparisonDepCount);
			  responseJson.put("comparisonDepResCount", comparisonDepResCount);
			  responseJson.put("currentStoryCount",currentStoryCount);
			  responseJson.put("currentFeatureCount",currentFeatureCount);
			  responseJson.put("comparisonStoryCount",comparisonStoryCount);
			  responseJson.put("comparisonFeatureCount",comparisonFeatureCount);			  
			  responseJson.put("currentStoryCountByTeam",currentStoryCountByTeam);
			  responseJson.put("currentFeatureCountByTeam",currentFeatureCountByTeam);
			  responseJson.put("comparisonStoryCountByTeam",comparisonStoryCountByTeam);
			  responseJson.put("comparisonFeatureCountByTeam",comparisonFeatureCountByTeam);
			  responseJson.put("currentStoryPointsByTeam",currentStoryPointsByTeam);
			  responseJson.put("comparisonStoryPointsByTeam",comparisonStoryPointsByTeam);
		  }
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private void addIntInMapForScopeChangeTracker(HashMap<String, Object> map, String key, int value) {
			Integer count = 1;
			if(map.get(key) != null)
			{
				count = (Integer)map.get(key);
				count = count + value;
			}
			map.put(key, count);		
	}
	
	private void addDoubleInMapForScopeChangeTracker(HashMap<String, Object> map, String key, double value) {
		Double count = value;
		if(map.get(key) != null)
		{
			count = (Double)map.get(key);
			count = count + value;
		}
		map.put(key, count);		
    }
	
	@RequestMapping(value = { "/mapper/{id}", "/{id}/sync-mapper" }, method = RequestMethod.GET)
	public List<ItemSyncMapper> getItemSyncMapper(@PathVariable("id") String id) {
		SessionBoard session = new SessionBoard(id);
		List<ItemSyncMapper> syncMapper = new ArrayList<>();
		try {
			syncMapper = itemSyncMapperRepository.findBySessionBoard(session);
			for (ItemSyncMapper itemSyncMapper : syncMapper) {
				itemSyncMapper.setSessionBoard(session);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return syncMapper;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/dependencies/download/excel", method = RequestMethod.POST)
	public ResponseEntity<ByteArrayResource> downloadDeps(HttpServletRequest request) {
		try {
			String extension = "xls";
			if(!isValid(request)) return null;
			String reqBody = request.getParameter("dependencyData");
			reqBody = URLDecoder.decode(reqBody, "UTF-8");
			JSONObject reqBodyObj = new JSONObject(reqBody);
			int exportType = 1;

			String viewType = reqBodyObj.getString("viewType");
			if(isValid(reqBodyObj.getString("exportType")) && "csv".equalsIgnoreCase(reqBodyObj.getString("exportType"))) {
				extension = "csv";			
				exportType = 0;
			}
			String filePath = exportService.exportDepsData(reqBodyObj.getJSONArray("dependencyData"), exportType, viewType);
			String cleanedSessionTitle = AlmUtils.cleanText(reqBodyObj.getString("boardName"));

			File responsefile = new File(filePath);
			Path path = Paths.get(filePath);
			ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
			// set headers

			HttpHeaders headers = new HttpHeaders();
			headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
			headers.add(HttpHeaders.PRAGMA, "no-cache");
			headers.add(HttpHeaders.EXPIRES, "0");
			headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + cleanedSessionTitle + "_dependencies." + extension + "\"");

			return ResponseEntity.ok().headers(headers).contentLength(responsefile.length())
			.contentType(MediaType.parseMediaType("application/octet-stream")).body(resource);

		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}
	
	@RequestMapping(value = "/resync/filterdata")
	public ResponseEntity<Object> resyncFilterData(@RequestBody String param) {
		Gson gson = new Gson();
		TypeToken<HashMap<String,String>> T = new TypeToken<HashMap<String,String>>() {};
		HashMap<String,String> paramMap = gson.fromJson(param, T.getType());
		String sessionBoardId = paramMap.get("sessionBoardId");
		String syncId = paramMap.get("syncId");
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		
		AlmConfigurations almConfig = sessionBoard.getSession().getAlmConfigurations().get(0);
		if(isValid(almConfig)) {
			this.almSyncService.deleteJiraIssues(sessionBoard.getId());
			new ArrayList<>();
			new HashSet<>();
		}
		
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("type", "Board");
			pushJson.put("id", sessionBoard.getId());
			pushJson.put("push", "Self");
			pushJson.put("metaMap", "{\"event\":\"Save\", \"boardId\":" + JSONObject.quote(sessionBoard.getId()) + ", \"syncId\":" + JSONObject.quote(String.valueOf(syncId)) + "}");
			PushSender.sendMsg(pushJson.toString());			
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		
		return new ResponseEntity<Object>(sessionBoard, HttpStatus.OK);
	}
	
	@RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> markIPSprint(@PathVariable("boardId") String boardId, @PathVariable("sprintId") String sprintId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		if(isValid(boardId)) {
			SessionBoard board =  this.customRepository.getSessionBoardbyId(boardId);
			board.getContainers().forEach(container -> container.setIsIPSprint(false));
			this.containerRepository.save(board.getContainers());
			if(isValid(sprintId) && !sprintId.equals("undefined")) {
				Container container = board.getContainers().stream().filter(sprint -> sprint.getId().equals(sprintId)).findAny().orElse(null);
				if(isValid(container)) {
					container.setIsIPSprint(true);
					this.containerRepository.save(container);
				}
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
	
	
	
	@RequestMapping(value = "/board/{boardId}/errors", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getSessionErrors(@PathVariable("boardId") String boardId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			responseJson.put("almErrors", this.almSyncService.retrieveAlmErrors(boardId));
			responseJson.put("almInfo", almInfoRepository.findBySessionBoardId(boardId));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (BradevanJiraException vJe) {
			return new ResponseEntity<Object>(vJe.getAlmError(), HttpStatus.BAD_REQUEST);
		}
	}
	
}
