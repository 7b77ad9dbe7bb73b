package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.Watcher;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

@RequestMapping("/kb")
@RestController
public class KendisBoardController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);

	@Autowired private ItemRepository 			itemRepository;
	@Autowired private ItemLinkRepository 		itemLinkRepository;
	@Autowired private SessionBoardRepository 	sessionBoardRepository;
	@Autowired private TeamContainerRepository 	teamContainerRepository;
	@Autowired private PlanService 				planService;
	@Autowired private ExportService 			exportService;
	@Autowired private CustomRepository<Object> customRepository;
	@Autowired private TFSservice tfSservice;
	protected Item savedItem = null;
	 
	@RequestMapping(value = "/board/export/{id}/{type}")
	public ResponseEntity<ByteArrayResource> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type) {
		SessionBoard board =  sessionBoardRepository.findOne(id);
		try {
			String extension = "xls";
			int exportType = 1;
			if(PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}
			String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Iteration,Area Path";
			String filePath = exportService.exportBoardData(id, board, exportType, csvHeader);
			String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
			File responsefile = new File(filePath);
		    Path path = Paths.get(filePath);
		    ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
		    HttpHeaders headers = new HttpHeaders();
		    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
		    headers.add("Pragma", "no-cache");
		    headers.add("Expires", "0");
		    headers.add("Content-Disposition", "attachment; filename=\""+cleanedSessionTitle+"."+extension+"\"");
		      return ResponseEntity
		        .ok()
		        .headers(headers)
		        .contentLength(responsefile.length())
		        .contentType(MediaType.parseMediaType("application/octet-stream"))
		        .body(resource);
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			System.out.println(id);
		}
		return null;
	}
	
	@RequestMapping(value = "/remove/link")
	public ResponseEntity<Object> removeLink(@RequestBody Item item) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
					>> () {};
			HashMap < String, Object > requestMap = g.fromJson(item.getMetaMap(), T.getType());
			Item savedItem = null;
			if(PropertyValidator.isValid(item.getId())) {
				savedItem = itemRepository.findOne(item.getId());
			}
			if(savedItem == null) {
				ArrayList<ItemLink> itemLinks = new ArrayList<>();
				itemLinks.add(item.getItemLinks().get(0));
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				if(PropertyValidator.isValid(items)) {
					savedItem = items.get(0);
				}
			}
			ItemLink linktodel = null;
			if(PropertyValidator.isValid(savedItem) && PropertyValidator.isValid(savedItem.getItemLinks())) {
				for(ItemLink il : savedItem.getItemLinks()) {
					if(PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getItemLinks().get(0).getId())) {
						linktodel = il;
						break;
					}
				}
				if(linktodel != null) {
					itemLinkRepository.delete(linktodel);
					savedItem.setMetaMap(item.getMetaMap());
					savedItem.getItemLinks().remove(linktodel);
					savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), linktodel);
					itemRepository.save(savedItem);
					responseJson.put("success", true);
					responseJson.put("linkId", linktodel.getId());
					responseJson.put("item", savedItem);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
				}
			}else {
				itemLinkRepository.delete(item.getItemLinks().get(0));
				responseJson.put("success", true);
				responseJson.put("linkId", item.getItemLinks().get(0).getId());
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
			}
		} catch (Exception e) {		}
		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
	}
	
	@RequestMapping(value = "/check/teamcontainer")
	public ResponseEntity<Object> checkTeamContainer(@RequestBody String requestBody){
		Gson g = new Gson();
		HashMap < String, Object > responseJson = new HashMap<>();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
				>> () {};
		HashMap < String, Object > requestMap = g.fromJson(requestBody, T.getType());
		
		String targetTeamContainerJson 	= (String) requestMap.get("TteamContainer");
		if(targetTeamContainerJson != null) {
			String id 						= (String) requestMap.get("TteamContainerId");
			ObjectMapper map 				= new ObjectMapper();
			List<TeamContainer> teamContainer = null;
			try {
				teamContainer = map.readValue(targetTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
			} catch (IOException e) {
				System.out.println(e);
			}
			TeamContainer oldTeamContainer 	= teamContainerRepository.findOne(id);
			responseJson.put("targetNotPresent", true);
			if(PropertyValidator.isValid(teamContainer)) {
				teamContainer.forEach(tC ->{
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
						responseJson.put("targetNotPresent", false);
					}
				});
			}
		}
		String sourceTeamContainerJson 	= (String) requestMap.get("SteamContainer");
		if(sourceTeamContainerJson != null) {
			String id 						= (String) requestMap.get("SteamContainerId");
			ObjectMapper map 				= new ObjectMapper();
			List<TeamContainer> teamContainer = null;
			try {
				teamContainer = map.readValue(sourceTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
			} catch (IOException e) {
				System.out.println(e);
			}
			TeamContainer oldTeamContainer 	= teamContainerRepository.findOne(id);
			responseJson.put("sourceNotPresent", true);
			if(PropertyValidator.isValid(teamContainer)) {
				teamContainer.forEach(tC ->{
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
						responseJson.put("sourceNotPresent", false);
					}
				});
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/save/links")
	public List<ItemLink> saveLinks(@RequestBody String requestBody) {

		Gson g = new Gson();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
				>> () {};
		HashMap < String, Object > requestMap = g.fromJson(requestBody, T.getType());
		String itemJson = (String) requestMap.get("item");
		String syncId = (String) requestMap.get("syncId");
		String metaMap = (String) requestMap.get("metaMap");
		String sourceItemTitle = (String) requestMap.get("sItem");
		String sourceTeamTitle = (String) requestMap.get("sTeam");
		String sourceSprintTitle = (String) requestMap.get("sSprint");
		String sKey = (String) requestMap.get("sKey");
		List<String> targetSprintTitle 	= (List<String>) requestMap.get("tSprint");
		List<String> targetTeamTitle 	= (List<String>) requestMap.get("tTeam");
		List<String> targetItemTitle 	= (List<String>) requestMap.get("tItem");
		List<String> tKey = (List<String>) requestMap.get("tKey");
		String boardTitle = (String) requestMap.get("board");
		String linkType = (String) requestMap.get("linkType");
		ObjectMapper mapper 			= new ObjectMapper();
		Item item = null;
		try {
			item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		ArrayList<ItemLink> linksBeingUpdated = new ArrayList<ItemLink>();
		ArrayList<ItemLink> linksBeingCreated = new ArrayList<ItemLink>();
		ArrayList<ItemLink> linksToBeCreatedInTFS = new ArrayList<>();
		for(int i = 0; i < item.getItemLinks().size(); i++) {
			ItemLink link = item.getItemLinks().get(i);
			if(link.getId() == null) {
				if(PropertyValidator.isValid(link.getWfStatus())) {
					if(link.getWfStatus().getCategory().equals("Done")) {
						link.setIsManuallyResolved(true);
						link.setResolvedOn(new Date());
					}else {
						link.setResolvedOn(null);
					}
				}
				linksBeingCreated.add(link);
				if(Boolean.TRUE.equals(link.getSyncTfs())) {
					linksToBeCreatedInTFS.add(link);
				}
			}
			else {
				if(linkIdsBeingUpdated != null) {
					linkIdsBeingUpdated.forEach(id ->{
						if(id.equals(link.getId())) {
							linksBeingUpdated.add(link);
							return;
						}						
					});
				}
			}
		}
		linksBeingUpdated.forEach(link ->{
			ItemLink savedLink = itemLinkRepository.findOne(link.getId());
			String st1 = "";
			String st2 = "";
			if(PropertyValidator.isValid(savedLink.getWfStatus()) && PropertyValidator.isValid(link.getWfStatus())) {
				st1 = savedLink.getWfStatus().getId();
				st2 = link.getWfStatus().getId();
			}else {
				st1 = link.getWfStatus().getCategory();
				if(savedLink.getStatus().equals("Resolved")) {
					st2 = "Done";
				}else {
					st2 = "ToDo";
				}
			}
			HashMap<String, Object> dataJson = new HashMap<>();
			if(!st1.equals(st2)) {
				if(link.getWfStatus().getCategory().equals("Done")) {
					link.setIsManuallyResolved(true);
					link.setResolvedOn(new Date());
				}else {
					link.setResolvedOn(null);
				}
			}
			link.setWatcherList(savedLink.getWatcherList());
		});
		Session session = null;
		if(PropertyValidator.isValid(linksBeingCreated)) {
			SessionBoard sessionBoard = sessionBoardRepository.findById(linksBeingCreated.get(0).getSessionBoardId());
			session = sessionBoard.getSession();
			if(PropertyValidator.isValid(session.getDependencyPrefix())) {
				for(ItemLink link : linksBeingCreated) {
					link.setCustomId(Integer.valueOf(customRepository.getNextSeq(session.getId(), null, null)));
				}
			}
		}
		Item savedItem 				= itemRepository.findOne(item.getId());
		List<ItemLink> itemLinks 	= itemLinkRepository.save(item.getItemLinks());
		if(!PropertyValidator.isValid(savedItem.getItemLinks())) {
			savedItem.setItemLinks(new ArrayList<ItemLink>());
		}
		savedItem.setItemLinks(itemLinks);
		savedItem.setMetaMap(metaMap);
		savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(), itemLinks);
		itemRepository.save(savedItem);
		
		if(PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
			AlmAccount almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
		
			// Creates the relations of the new TFS-synced links in the background
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(PropertyValidator.isValid(linksBeingCreated)) {
						for (ItemLink link : linksToBeCreatedInTFS) {
							HashMap<String, Object> fields = new HashMap<>();
							JSONObject relationObject = new JSONObject();
							try {
								String targetItemId = link.getTargetFeatureId();
								if(PropertyValidator.isValid(link.getTargetUserStoryId())) {
									targetItemId = link.getTargetUserStoryId();
								}
								Item targetItem = itemRepository.findById(targetItemId);

								if(PropertyValidator.isValid(targetItem)) {
									relationObject.put("rel", link.getType()); 
									relationObject.put("url", targetItem.getTfsURL());
									fields.put("relation", relationObject);
									tfSservice.addRelationLinkInTFS(savedItem, almAccount, fields, targetItem, link);
								}
							} catch (JSONException e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}
				}
			});
			thread.start();
		}
		return itemLinks;
	}
	
	public ArrayList<HashMap<String,Object>> dataJsonForEmail(ItemLink link, ItemLink savedLink, HashMap < String, Object > requestMap) {
		ArrayList<HashMap<String, Object>> emailsnusername=new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> dataJson = new HashMap<>();
		String sourceItemTitle = (String) requestMap.get("sItem");
		String sourceTeamTitle = (String) requestMap.get("sTeam");
		String sourceSprintTitle = (String) requestMap.get("sSprint");
		String sKey = (String) requestMap.get("sKey");
		List<String> targetSprintTitle 	= (List<String>) requestMap.get("tSprint");
		List<String> targetTeamTitle 	= (List<String>) requestMap.get("tTeam");
		List<String> targetItemTitle 	= (List<String>) requestMap.get("tItem");
		List<String> tKey = (List<String>) requestMap.get("tKey");
		String boardTitle = (String) requestMap.get("board");
		String summary = (String) requestMap.get("summary");
		String linkType = (String) requestMap.get("linkType");
		String reporterName = PropertyValidator.isValid(link.getReporter())?(String) requestMap.get(link.getReporter().getFullName()):null;
		String dueDate = requestMap.get("dueDate") != null ? requestMap.get("dueDate").toString() : null;
		int index=0;
		if(link.getResponsible()!=null) {
			dataJson.put("email", link.getResponsible().getEmail());
			dataJson.put("firstName", link.getResponsible().getFirstName());
			dataJson.put("sourceItem", sourceItemTitle);
			dataJson.put("targetItem", targetItemTitle.get(index));
			dataJson.put("earlierstatus", savedLink.getWfStatus() != null ? savedLink.getWfStatus().getTitle() : savedLink.getStatus());
			dataJson.put("newstatus", link.getWfStatus().getTitle());
			dataJson.put("createdOn", link.getCreatedOn());
			dataJson.put("board", boardTitle);
			dataJson.put("oldResponsible", savedLink.getResponsible() != null ? savedLink.getResponsible().getFullName() : null);
			dataJson.put("newResponsible", link.getResponsible() != null ? link.getResponsible().getFullName() : null);
			dataJson.put("sourceSprintTitle", sourceSprintTitle);
			dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
			dataJson.put("sourceTeamTitle", sourceTeamTitle);
			dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
			dataJson.put("dueDate", dueDate);
			dataJson.put("summary", summary);
			dataJson.put("linkType", linkType);
			dataJson.put("reporter", "repoter");
			dataJson.put("sKey", sKey);
			dataJson.put("tKey", tKey.get(index));
			emailsnusername.add(dataJson);
			index++;
		}
		for(Watcher wT : savedLink.getWatcherList()) {
			if(link.getResponsible()!=null) {
				if(!link.getResponsible().getEmail().equalsIgnoreCase(wT.getUser().getEmail())) {
					dataJson.put("email", wT.getUser().getEmail());
					dataJson.put("firstName", wT.getUser().getEmail());
				}
			}else {
				dataJson.put("email", wT.getUser().getEmail());
				dataJson.put("firstName", wT.getUser().getEmail());
			}
			dataJson.put("sourceItem", sourceItemTitle);
			dataJson.put("targetItem", targetItemTitle.get(index));
			dataJson.put("earlierstatus", savedLink.getWfStatus() != null ? savedLink.getWfStatus() : savedLink.getStatus());
			dataJson.put("newstatus", link.getWfStatus());
			dataJson.put("createdOn", link.getCreatedOn());
			dataJson.put("board", boardTitle);
			dataJson.put("sourceSprintTitle", sourceSprintTitle);
			dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
			dataJson.put("sourceTeamTitle", sourceTeamTitle);
			dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
			dataJson.put("oldResponsible", savedLink.getResponsible().getFullName());
			dataJson.put("newResponsible", link.getResponsible().getFullName());
			dataJson.put("dueDate", dueDate);
			dataJson.put("summary", summary);
			dataJson.put("reporter", "repoter");
			dataJson.put("linkType", linkType);
			dataJson.put("sKey", sKey);
			dataJson.put("tKey", tKey.get(index));	
			emailsnusername.add(dataJson);
			index++;
		}
	
		return emailsnusername;
	}
	
	@RequestMapping(value = "/search/activities", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object>  getActvities(HttpServletRequest request, @RequestBody String requestPayload){
		Gson g = new Gson();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
						>> () {};
		HashMap < String, Object > reqbody = g.fromJson(requestPayload, T.getType());	
		if(request.getParameter("page") != null) {
			reqbody.put("page", (request.getParameter("page")));
		}else {
			reqbody.put("page", 0);
		}
		reqbody.put("activies", planService.getActivitiesByTeamAndSprint((String) reqbody.get("searchString"), (String) reqbody.get("boardId"), (String) reqbody.get("teamId"), (String) reqbody.get("sprintId"), (Boolean) reqbody.get("isWebhook"), request.getParameter("page")));
		return new ResponseEntity<Object>(reqbody, HttpStatus.OK);
	}
}
