package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/pi")
@RestController
public class PIController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
		
	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private ItemLinkRepository itemLinkRepository;
		
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	@Autowired
	private NotificationService notificationService;
	@Autowired
	private ExportService exportService;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private TFSservice tfSservice;
	@Autowired
	private PIServiceImpl piService;
	
	protected Item savedItem = null;
	
	@RequestMapping("/board/export/{id}/{type}")	
	public ResponseEntity<ByteArrayResource> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type){		
		String filePath = "";
		
		SessionBoard board = sessionBoardRepository.findOne(id);
		
		try{
			//type 0 - CSV & 1 - XLS
			String extension = "xls";
			int exportType = 1;
			if(PropertyValidator.isValid(type)){
				if("csv".equalsIgnoreCase(type)){
					extension = "csv";
					exportType = 0;
				}
			}
			
			String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,"
					+ "Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Iteration,Area Path,Wsjf Score";
			
			filePath = exportService.exportBoardData(id, board, exportType, csvHeader);
			
			String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
			
			File responsefile = new File(filePath);
			Path path = Paths.get(filePath);
		    ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));	
		    
		    HttpHeaders headers = new HttpHeaders();
		    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
		    headers.add("Pragma", "no-cache");
		    headers.add("Expires", "0");
		    headers.add("Content-Disposition", "attachment; filename=\""+cleanedSessionTitle+"."+extension+"\"");
		    
		    return ResponseEntity	.ok()
		    						.headers(headers)
		    						.contentLength(responsefile.length())
		    						.contentType(MediaType.parseMediaType("application/octet-stream"))
					    			.body(resource);
		}catch(IOException e){
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		System.out.println(id);
		
		return null;
	}
	
	@RequestMapping("/remove/tfslink")
	public ResponseEntity<Object> removeTFSLink(@RequestBody Item objectJSON){
		
		Item savedItem = itemRepository.findOne(objectJSON.getId());
		ItemJiraDependency jdtodel = null;
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		for (ItemJiraDependency il : savedItem.getJiraDependencies()) {
			if (PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(objectJSON.getJiraDependencies().get(0).getId())) {
				jdtodel = il;
			}
		}
		
		HashMap<String, Object> responseJson = new HashMap<>();
		
		if (PropertyValidator.isValid(jdtodel)) {
			
			// Remove the reverse dependency as well if present
			if(PropertyValidator.isValid(jdtodel.getSourceItemId()) && PropertyValidator.isValid(jdtodel.getTargetItemId())) {
				ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(jdtodel.getTargetItemId(), jdtodel.getSourceItemId());
				if(PropertyValidator.isValid(reverseDependency)) {
					Item reverseItem = itemRepository.findById(reverseDependency.getSourceItemId());
					
					itemJiraDependencyRepository.delete(reverseDependency);
					
					responseJson.put("reverseDependency", reverseDependency);
					
					if(PropertyValidator.isValid(reverseItem)) {
						reverseItem.getJiraDependencies().remove(reverseDependency);
						itemRepository.save(reverseItem);
						responseJson.put("reverseItem", reverseItem);
					}
				}
			}
			
			boolean isTFS = jdtodel.getIsTFS();
			String jiraIssueLinkId = jdtodel.getJiraDependencyId();
			
			itemJiraDependencyRepository.delete(jdtodel);
			
			savedItem.setMetaMap(objectJSON.getMetaMap());
						
			savedItem.getJiraDependencies().remove(jdtodel);			
			
			HashMap<String, Object> linkedDependencyMap = almSyncService.deleteKendisAndAlmLink(jdtodel, savedItem, null);
			
			if (PropertyValidator.isValid(linkedDependencyMap) && PropertyValidator.isValid(linkedDependencyMap.get("id"))) {
				responseJson.put("linkedKendisLink", linkedDependencyMap.get("id"));
			}
			
			itemRepository.save(savedItem);
			
			String targetFeatureId = jdtodel.getTargetItemId();
		
			AlmAccount almAccount;
			if(PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
				almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
			}else {
				almAccount = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getAlmAccount();
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Item childItem = itemRepository.findById(targetFeatureId);
					if(!PropertyValidator.isValid(childItem) && PropertyValidator.isValid(savedItem.getSessionBoards()) && PropertyValidator.isValid(savedItem.getSessionBoards().get(0))) {
						childItem = itemRepository.findByTfsIdAndSessionBoardsId(targetFeatureId, savedItem.getSessionBoards().get(0).getId());
					}
				
					if (PropertyValidator.isValid(childItem) && isTFS) {

						try {
							tfSservice.removeRelationInTFS(savedItem.getTfsId(), childItem.getTfsId(),almAccount);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}

					if (!isTFS) {
						almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccount.getId(), loggedInUser);
					}
				}
			}) .start();
			
			responseJson.put("item", savedItem);
			
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
		
		responseJson.put("item", savedItem);
		
		return new ResponseEntity<>(responseJson, HttpStatus.NO_CONTENT);
	}

	@RequestMapping("/remove/link")
	public ResponseEntity<Object> removeLink(@RequestBody Item objectJSON) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> requestMap = g.fromJson(objectJSON.getMetaMap(), T.getType());
			
			Item savedItem = null;
			
			if(PropertyValidator.isValid(objectJSON.getId())){
				savedItem = itemRepository.findOne(objectJSON.getId());
			}
			
			if(savedItem == null){
				
				ArrayList<ItemLink> itemLinks = new ArrayList<>();
				itemLinks.add(objectJSON.getItemLinks().get(0));
				
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				
				if(PropertyValidator.isValid(items)){
					savedItem = items.get(0);
				}
			}

			ItemLink linktodel = null;
			if (!PropertyValidator.isValid(savedItem) || !PropertyValidator.isValid(savedItem.getItemLinks())) {

				itemLinkRepository.delete(objectJSON.getItemLinks().get(0));

				responseJson.put("success", true);
				responseJson.put("linkId", objectJSON.getItemLinks().get(0).getId());

				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}

			for (ItemLink il : savedItem.getItemLinks()) {
				if (PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(objectJSON.getItemLinks().get(0).getId())) {
					linktodel = il;
					break;
				}
			}

			if (linktodel != null) {

				notificationService.startNotificationThread(linktodel, linktodel, "dependency_delete_template", false, "");
				
				savedItem.getTfsId();

				List<ItemJiraDependency> linkedAlmLinks = null;

				if (PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())) {
					linkedAlmLinks = JiraUtils.removeLink(linktodel, savedItem, objectJSON.getItemLinks().get(0).isRemoveAlmLink());
				} else if (PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
					linkedAlmLinks = removeLink(linktodel, objectJSON, savedItem);
				}

				itemLinkRepository.delete(linktodel);
				savedItem.setMetaMap(objectJSON.getMetaMap());
				savedItem.getItemLinks().remove(linktodel);
				savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), linktodel);
				itemRepository.save(savedItem);

				responseJson.put("success", true);
				responseJson.put("linkId", linktodel.getId());
				responseJson.put("item", savedItem);
				responseJson.put("linkedAlmLinks", linkedAlmLinks);

				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}

		responseJson.put("success", false);
		return new ResponseEntity<>(responseJson, HttpStatus.NO_CONTENT);
	}

	private List<ItemJiraDependency> removeLink(ItemLink linktodel, Item objectJSON, Item savedItem) {
		
		String savedItemTfsId = savedItem.getTfsId();
		
		List<ItemJiraDependency> linkedAlmLinks = null;
		
		if (PropertyValidator.isValid(linktodel.getAlmLinkId())) {
			
			HashMap<String, Object> linkedMap = almSyncService.deleteKendisAndAlmLink(linktodel, savedItem, linktodel.getTargetUserStoryId()!=null?linktodel.getTargetUserStoryId():linktodel.getTargetFeatureId());
			
			if (PropertyValidator.isValid(linkedMap) && PropertyValidator.isValid(linkedMap.get("jiraDependencies"))) {
				linkedAlmLinks = (List<ItemJiraDependency>) linkedMap.get("jiraDependencies");
			}
			
			if (objectJSON.getItemLinks().get(0).isRemoveAlmLink()) {

				String targetFeatureId = linktodel.getTargetUserStoryId()!=null?linktodel.getTargetUserStoryId():linktodel.getTargetFeatureId();
				AlmAccount almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();

				new Thread(new Runnable() {

					@Override
					public void run() {
						Item childItem = itemRepository.findById(targetFeatureId);

						if (PropertyValidator.isValid(childItem)) {

							try {
								tfSservice.removeRelationInTFS(savedItemTfsId, childItem.getTfsId(), almAccount);
							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}
				}) .start();
			}
		}
		return linkedAlmLinks;
	}

	@RequestMapping ("/check/teamcontainer")
	public ResponseEntity<Object> checkTeamContainer(@RequestBody String requestBody){
		Gson g = new Gson();
		HashMap<String, Object> responseJson = new HashMap<>();		
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> requestMap = g.fromJson(requestBody, T.getType());
		
		String targetTeamContainerJson = (String)requestMap.get("TteamContainer");
		
		if(targetTeamContainerJson != null){
			
			String id = (String) requestMap.get("TteamContainerId");
		
			ObjectMapper map = new ObjectMapper();
			List<TeamContainer> teamContainer = null;
						
			try {
				 teamContainer = map.readValue(targetTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));			
			} catch (IOException e) {
				System.out.println(e);
			}
			
			TeamContainer oldTeamContainer = (TeamContainer)teamContainerRepository.findOne(id);
						
			responseJson.put("targetNotPresent", true);
			
			if(PropertyValidator.isValid(teamContainer)){
				
				teamContainer.forEach(tC -> {
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())							
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())){
						responseJson.put("targetNotPresent", false);
					}
				});
			}
		}
		
		String sourceTeamContainerJson = (String)requestMap.get("SteamContainer");
		
		if(sourceTeamContainerJson != null){
			
			String id = (String) requestMap.get("SteamContainerId");
		
			ObjectMapper map = new ObjectMapper();
			List<TeamContainer> teamContainer = null;
						
			try {
				 teamContainer = map.readValue(sourceTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));			
			} catch (IOException e) {
				System.out.println(e);
			}
			
			TeamContainer oldTeamContainer = (TeamContainer)teamContainerRepository.findOne(id);
						
			responseJson.put("sourceNotPresent", true);
			
			if(PropertyValidator.isValid(teamContainer)){
				
				teamContainer.forEach(tC -> {
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())							
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())){
						responseJson.put("sourceNotPresent", false);
					}
				});
			}
		}
		
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}
	
	@RequestMapping("/update/links")
	@ResponseBody
	public ResponseEntity<Object> updateLinks(@RequestBody String requestBody){
		
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
		HashMap<String, Object> requestMap = g.fromJson(requestBody, T.getType());
		String itemJson = (String) requestMap.get("item");
		String syncId = (String) requestMap.get("syncId");
		String boardId = (String) requestMap.get("boardId");
		HashMap<String, Object> response = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();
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

		ItemLink itemLinkToUpdate = item.getItemLinks().get(0);
		ItemLink savedLink = itemLinkRepository.findOne(itemLinkToUpdate.getId());

		String st1 = "";
		String st2 = "";

		if (PropertyValidator.isValid(savedLink.getWfStatus()) && PropertyValidator.isValid(itemLinkToUpdate.getWfStatus())) {
			st1 = savedLink.getWfStatus().getId();
			st2 = itemLinkToUpdate.getWfStatus().getId();
		} else {
			st1 = itemLinkToUpdate.getWfStatus().getCategory();
			if (savedLink.getStatus().equals("Resolved")) {
				st2 = "Done";
			} else {
				st2 = "ToDo";
			}
		}
		@SuppressWarnings("unused")
		HashMap<String, Object> responseJson = new HashMap<>();
		
		if(!st1.equals(st2)) {
		
			if(itemLinkToUpdate.getWfStatus().getCategory().equals("Done")){
    			
    			itemLinkToUpdate.setIsManuallyResolved(true);
    			itemLinkToUpdate.setResolvedOn(new Date());
    			
    		}else{
    			itemLinkToUpdate.setResolvedOn(null);
    		}
    		
    		notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_statuschange_template", false, "");
		}

		if (itemLinkToUpdate.getResponsible() != null || savedLink.getResponsible() != null) {
			if (itemLinkToUpdate.getResponsible() == null || savedLink.getResponsible() == null || !itemLinkToUpdate.getResponsible().getId().equals(savedLink.getResponsible().getId())) {
				notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_responsible_template", false, "");
				
				if (PropertyValidator.isValid(savedLink.getResponsible())) {
					notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_old_responsible_template", true, "");
				}
			}
		}
		
		itemLinkToUpdate.setWatcherList(savedLink.getWatcherList());

		if (PropertyValidator.isValid(itemLinkToUpdate.getAlmLinkId())) {
			List<ItemJiraDependency> linkedAlmLinks = (List<ItemJiraDependency>) almSyncService.syncKendisAndAlmLink(itemLinkToUpdate);
			
			response.put("linkedAlmLinks", linkedAlmLinks);
		}
		
		itemLinkRepository.save(itemLinkToUpdate);
		
		Item itemToUpdate = itemRepository.findOne(item.getId());
		
		response.put("link", itemLinkToUpdate);
		itemToUpdate.putLastUpdatedValue(Item.Actions.itemLinks.name(), itemToUpdate.getItemLinks());	
		
		itemRepository.save(itemToUpdate);		
		itemToUpdate.setSessionBoards(itemToUpdate.getSessionBoards());		
		
		response.put("item", itemToUpdate);		
		
		HashMap<String, Object> metaMapObject = new HashMap<>();
		metaMapObject.put("type", "Links");
		metaMapObject.put("event", "UpdateLink");
		metaMapObject.put("boardId", boardId);
		metaMapObject.put("syncId", syncId);
		metaMapObject.put("link", itemLinkToUpdate);
		metaMapObject.put("item", itemToUpdate);
		
		Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
		String metaMap = gsonExclusive.toJson(metaMapObject);
		
		JSONObject pushJson = new JSONObject();
		
		try {
			pushJson.put("type", "Links");
			pushJson.put("event", "UpdateLink");
			pushJson.put("metaMap", metaMap);
			
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	@RequestMapping("/save/links")	
	@ResponseBody
	public ResponseEntity<Object> saveLinks(@RequestBody String requestBody){
		try{
			Map<String, Object> response = piService.saveLinks(requestBody);

			return new ResponseEntity<>(response, HttpStatus.OK);
		}catch(Exception ex){
			LOGGER.debug(StringUtils.getTraceString(ex));
		}
		
		return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
