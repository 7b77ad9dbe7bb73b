package com.bradevan.safe.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.DragDropItemView;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handler methods for the Program Increment board.
 *
 */
@RequestMapping(value = "/pi")
@org.springframework.web.bind.annotation.RestController
public class PIController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	
	@Autowired
    private ItemRepository itemRepository;
	
	@Autowired
    private ItemLinkRepository itemLinkRepository;

	@Autowired
    private ContainerRepository containerRepository;
	
	@Autowired
    private SessionBoardRepository sessionBoardRepository;
	
	@Autowired
    private TeamContainerRepository teamContainerRepository;
	
	@Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
	
	
	/**
	 * Handles dragging and dropping of items on the program board: removes and adds
	 * team containers, updates parent, sequence, sprint and area path information of
	 * the item and its children, then triggers the TFS and Jira updates and the
	 * removal of empty cards.
	 * 
	 * @param payload drag and drop request data
	 * @return response holding the updated item, children, team container and links
	 */
	@RequestMapping(value = "/updateItemTeamContainer", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateItemTeamContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String,Object>();

        long __perfT0 = System.currentTimeMillis();
        String __perfEvt = Long.toHexString(System.nanoTime());
        boolean __perfHasRemove = (payload.get("removeTC") != null);
        boolean __perfHasAdd = (payload.get("addTC") != null);
        LOGGER.info("[perf-remove] " + __perfEvt + " START op=" + (__perfHasRemove ? (__perfHasAdd ? "BOTH" : "REMOVE") : "ADD")
                + " itemId=" + payload.get("itemId") + " childId=" + payload.get("childId")
                + " parentChange=" + payload.get("parentChange"));

		String parentChange = (String)payload.get("parentChange");
		String teamChange = (String)payload.get("teamChange");
		String tfsSprintChange = (String)payload.get("tfsSprintChange"); // "true" if TFS sprint changed on drag and drop
		String tfsSprintPath = (String)payload.get("tfsSprintPath"); 
		String tfsAreaPath = (String)payload.get("tfsAreaPath");
		String tfsProjectId = (String)payload.get("tfsProjectId");
		String tfsProject = (String)payload.get("tfsProject");
		String igonreAreaPath = (String)payload.get("igonreAreaPath");
		
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList)payload.get("tfsAreaPathsForTeam");
		
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");
		
		String itemId = (String)payload.get("itemId");
		String parentId = (String)payload.get("parentId"); // New parent ID
		String teamContainerStr = (String) payload.get("addTC"); // Add Team Container
		boolean changeParent = PropertyValidator.isValid(parentChange) && parentChange.equals("true") ? true : false;
		
		boolean setSequence = false;
		double sequence = 0;
		String sequenceKey = "";
		
		if(payload.get("sequence") != null) {
			setSequence = true;
			sequence = Double.parseDouble((String)payload.get("sequence"));
			sequenceKey = (String)payload.get("sequenceKey");
		}
		boolean isChildTeamContainerUpdate = false;
		
		String metaMap = (String) payload.get("metaMap");
		Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> _meta = gson.fromJson(metaMap, T.getType()); 

        if (_meta == null) {
            LOGGER.warn("updateItemTeamContainer: missing/blank metaMap in payload; aborting drag-drop");
            responseJson.put("success", false);
            responseJson.put("message", "metaMap is required");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
		String jiraFieldsJson = (String)_meta.get("itemJiraFields");
		// build field map only for valid field values else value will be considered as null or empty

		ItemJiraFieldMap jiraField = null;
		if(PropertyValidator.isValid(jiraFieldsJson)) {
			jiraField = gson.fromJson(jiraFieldsJson, ItemJiraFieldMap.class);
		}

		String updateChildId = (String)payload.get("childId");
		HashMap<String, Object> removeTC = (HashMap<String, Object>) payload.get("removeTC");
		Item item = itemRepository.findById(itemId);
		
		if(item.getKendisId() != null && item.getFields() != null
		        && _meta.containsKey("popupLinkedARTs")) {

		    item.getFields().put("popupLinkedARTs", _meta.get("popupLinkedARTs"));
		    _meta.remove("popupLinkedARTs");
		}

        if(item.getPhoenixSequence() == null) {
        	item.setPhoenixSequence(item.maxPhoenixSequence());
        }
		
		if(!PropertyValidator.isValid(item.getSessionBoards())) {
            LOGGER.warn("updateItemTeamContainer: item " + itemId + " has no session boards; aborting drag-drop");
            responseJson.put("success", false);
            responseJson.put("message", "Item is not associated with any board");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	     }
		
		String itemBoardId = item.getSessionBoards().get(0).getId();
		SessionBoard sessionBoard = sessionBoardRepository.findSessionBoardById(itemBoardId);
		// keep track of parent information before item is saved with the new parent information
		//TODO: Use Pair instead of seperate variales to make it simpler and efficiency
		Item movingStory = null;
		String oldParentId = null; //tfsId
		String oldParenKendistId = null; //kendisId

		if(item.getParent() != null) {
			oldParentId = item.getParent().getTfsId();
			oldParenKendistId = item.getParent().getId();
			movingStory = item;
		}
		
		item.setMetaMap(metaMap);
		List<Item> childs = null;
		// if child is updated along with the parent, update parent ref, but do not update parent log
		boolean avoidParentLog = false;
		if(updateChildId != null && !updateChildId.equals("all") && !updateChildId.equals("teamcontainer")) {
			Item child = itemRepository.findById(updateChildId);
			childs = new ArrayList<Item>();
			childs.add(child);
			if(changeParent) { // When parent change move story
				oldParentId = child.getParent().getTfsId(); // Set old parent to story in case of changing parent
				oldParenKendistId = child.getParent().getId(); 
				movingStory = child;
				child.setParent(item);
			}
			if(PropertyValidator.isValid(teamChange) && !teamChange.equals("true")){ //TODO make it enum
				avoidParentLog = true;
			}
		}
		// If this is a user story + update it's existing team container
		if(item.getType().equals(Item.Type.UserStory.name()) && PropertyValidator.isValid(item.getTeamContainers())) {
			item.setContainer(item.getTeamContainers().get(0).getContainer());
			item.setTeam(item.getTeamContainers().get(0).getTeam());
		}
		// Moving item to another team container + remove the old team container 1st  
		TeamContainer teamContainer = null, removedTC = null;
		if(removeTC != null) { // if remove team container
			long __perfRemoveStart = System.currentTimeMillis();
			String removeTCId = (String)removeTC.get("id");
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if(teamContainers != null) {
                for(int i=0; i<teamContainers.size(); i++) {
                    TeamContainer tc = teamContainers.get(i);
                    if(tc.getId().equals(removeTCId)) {
                        removedTC = teamContainers.remove(i);
                        break; // Assuming one TC per item (as checked in code ahead)
                    }
                }
			}
			item.setTeamContainers(teamContainers);
			Boolean removeChild = (Boolean) removeTC.get("child");
			boolean __perfFetchedChilds = false;
			if(childs == null) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(removeTCId);
				tcs.add(tc);
				Item parent = new Item(); parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
				__perfFetchedChilds = true;
			}
			if(removeChild != null && removeChild == true && childs != null) { // if we need to remove team container from child 
				for(Item child: childs) {
					child.setTeamContainers(new ArrayList<TeamContainer>());
				}
			}
			LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
					+ "ms STAGE=removeTC dt=" + (System.currentTimeMillis() - __perfRemoveStart)
					+ "ms childsCount=" + (childs == null ? 0 : childs.size())
					+ " fetchedChilds=" + __perfFetchedChilds
					+ " clearedChilds=" + (Boolean.TRUE.equals(removeChild)));
		}
		Container oldContainer = null;
		Team oldTeam = null;

		HashMap<String,String> childPreviousAreaPathMap = new HashMap<>();
		if(teamContainerStr != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
			} catch (JsonParseException e) {
			} catch (JsonMappingException e) {
			} catch (IOException e) {
			}

			if(item.getType().equals(Item.Type.Feature.name()) && PropertyValidator.isValid(teamContainer.getId())) {
				isChildTeamContainerUpdate = true;
				TeamContainer old = teamContainerRepository.findOne(teamContainer.getId());
				if(old != null) {
					oldContainer = old.getContainer();
					oldTeam = old.getTeam();
				}
			}
			teamContainer.setContainer(containerRepository.findOne(teamContainer.getContainer().getId()));
			teamContainer = teamContainerRepository.save(teamContainer);            

			if(updateChildId != null && updateChildId.equals("teamcontainer")) { // children currently in the new team container are updated along with the parent
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(teamContainer.getId());
				tcs.add(tc);
				Item parent = new Item(); parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);            	
			}
			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			if(itemTeamContainers == null) {
				itemTeamContainers = new ArrayList<TeamContainer>();
				item.setTeamContainers(itemTeamContainers);
			}
			
			// Item with a parent: clear its team containers and point its links to the new team container and parent
			if(!(item.getParent() == null)) { //Not updating child item links here, shall happen below
				if(itemTeamContainers !=null) {
					itemTeamContainers.clear();
				}
					
				List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
				List<ItemLink> outboundItemLinks = item.getItemLinks();
				if(PropertyValidator.isValid(outboundItemLinks)) {
					for(int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = outboundItemLinks.get(i);
						link.setSourceTeamContainerId(teamContainer.getId());
						if(PropertyValidator.isValid(parentId)) {
							link.setSourceFeatureId(parentId);
						}
						else {
							link.setSourceFeatureId(item.getParent().getId());
						}
					}
					allItemLinks.addAll(outboundItemLinks);
				}

				List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
				if(PropertyValidator.isValid(inboundItemLinks)) {
					for(int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = inboundItemLinks.get(i);
						link.setTargetTeamContainerId(teamContainer.getId());
                       if(PropertyValidator.isValid(parentId)) {
						   link.setTargetFeatureId(parentId);
					    }
						else {
							link.setTargetFeatureId(item.getParent().getId());
						}
					}
					allItemLinks.addAll(inboundItemLinks);
				}

				if(PropertyValidator.isValid(allItemLinks)) {
					itemLinkRepository.save(allItemLinks);
					responseJson.put("updatedLinks", allItemLinks);
				}
			}
			
			
			// START - Update TeamContainer Cleanup - Block removes duplicate team containers for the item
			//Assign the updated team container to the user story
			//Also remove all other team containers that have the same team+container id as the new team container, or that duplicate each other
			//TODO Should we simply match container only and not team? 
			HashMap<String, Boolean> duplicationCheckMapTeamContainer = new HashMap<String, Boolean>();
			for(int i=0; i<itemTeamContainers.size(); i++) {
				TeamContainer tc = itemTeamContainers.get(i);
				int index = -1;
				if(tc == null) {
					index = i;
				} else {
					if(tc.getId().equals(teamContainer.getId())) { // Already existing team container, remove it as it is added again below
						index = i;
					}

					if(PropertyValidator.isValid(tc.getTeam())  && PropertyValidator.isValid(tc.getContainer()) ) { //Removing duplicate TC
						String key = tc.getTeam().getId() + ":" + tc.getContainer().getId();
						if(tc.getTeam().getId().equals(teamContainer.getTeam().getId()) && tc.getContainer().getId().equals(teamContainer.getContainer().getId())) {
							index = i;
						}
						else if(PropertyValidator.isValid(duplicationCheckMapTeamContainer.get(key))) {
							index = i;
						}
						if(index >-1) {
							duplicationCheckMapTeamContainer.put(key, true);
						}
					} else {
						index = i;
					}
				}
				if(index >-1 && index < itemTeamContainers.size()) { // TODO Why there should be a case when index > size ? needs some investigation
					itemTeamContainers.remove(index);
					i--;
				}
			}
			// Add the team container to the item
			itemTeamContainers.add(teamContainer);
			//END - Update TeamContainer Cleanup
			
			// if child list has something, then go and update all child items with the new user story team container
			if(childs != null) {
				List<TeamContainer> citemTeamContainers = new ArrayList<TeamContainer>();
				citemTeamContainers.add(teamContainer);
				
				List<ItemLink> inboundDeps = new ArrayList<ItemLink>();
				List<ItemLink> outboundDeps = new ArrayList<ItemLink>();
				
				for(Item child : childs) {
					if(PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(tfsProject)){
						
						// adding child area path to map
						String previousChildProject = child.getTfsProjectId();
						String previousChildAreaPath = child.getTfsAreaPath();
						childPreviousAreaPathMap.put(child.getId(),previousChildAreaPath);
						
						child.setTfsProjectId(tfsProjectId);
						child.setTfsProject(tfsProject);
						
						if(PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) {
							// Keep the child's area path if it is allowed for the team or is a sub area path of the dropped one
							if(tfsAreaPath != null && !tfsAreaPath.equals(previousChildAreaPath)) {
								String _areaPath = null;
								
								if(PropertyValidator.isValid(tfsAreaPathsForTeam)) {
									_areaPath = tfsAreaPathsForTeam.stream()
										    .filter(ap -> ap.equals(previousChildAreaPath))
										    .findAny()
										    .orElse(null);									
								}
								
								if(includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousChildAreaPath) && previousChildAreaPath.startsWith(tfsAreaPath +"\\")) {
									_areaPath = previousChildAreaPath;
								}
									
									
								if(_areaPath == null && PropertyValidator.isValid(tfsSprintPath)) {
									String project = tfsSprintPath.substring(0,tfsSprintPath.indexOf("\\"));

									if(!sessionBoard.getSession().getAreaPathDisabled()){
										if(PropertyValidator.isValid(tfsAreaPath)) {
											child.setTfsAreaPath(tfsAreaPath);
										} else {
											child.setTfsAreaPath(project);//TODO why it is not null safe
										}
									} else {
										if(previousChildProject != null && !previousChildProject.equals(tfsProjectId)) { // If we are changing only the project, then child area path should also be set correctly
											if(PropertyValidator.isValid(tfsAreaPath)) {
												child.setTfsAreaPath(tfsAreaPath);
											} else {
												child.setTfsAreaPath(project);//TODO why it is not null safe
											}
										}
									}
								}
							}
							child.setTfsIterationPath(tfsSprintPath);
						}	               	    	           
					}

					List<ItemLink> itemLinks = child.getItemLinks();
					if(PropertyValidator.isValid(itemLinks)) {
						for(int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setSourceTeamContainerId(teamContainer.getId());
							link.setSourceFeatureId(item.getId());
						}
						outboundDeps.addAll(itemLinks); // outbound links depend on the child story, so they are fixed on drag and drop
					}
					
					itemLinks = itemLinkRepository.findByTargetUserStoryId(child.getId());
					if(PropertyValidator.isValid(itemLinks)) {
						for(int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setTargetTeamContainerId(teamContainer.getId());
							link.setTargetFeatureId(item.getId());
						}
						inboundDeps.addAll(itemLinks); // inbound links depend on the child story, so they are fixed on drag and drop
					}
					if(PropertyValidator.isValid(child.getTeamContainers())) {
						child.setContainer(child.getTeamContainers().get(0).getContainer());
						child.setTeam(child.getTeamContainers().get(0).getTeam());
					}

					child.setTeamContainers(citemTeamContainers);
					child.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
				}
				if(PropertyValidator.isValid(outboundDeps)) {
					itemLinkRepository.save(outboundDeps);
				}
				if(PropertyValidator.isValid(inboundDeps)) { 
					itemLinkRepository.save(inboundDeps);
					responseJson.put("updatedLinks", inboundDeps);
				}
			}
			
			responseJson.put("teamContainer", teamContainer);
			if(!avoidParentLog) {
				item.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
			}
			if(oldContainer != null) {
				item.putLastUpdatedValue("oldContainer", oldContainer);
				if(!PropertyValidator.isValid(item.getContainer())) {
					item.setContainer(oldContainer);
				}
			}
			if(oldTeam != null) {
				item.putLastUpdatedValue("oldTeam", oldTeam);
				if(!PropertyValidator.isValid(item.getTeam())) {
					item.setTeam(oldTeam);
				}
			}
		}
		
		if(setSequence)
		{
			if(sequenceKey.equals("sequence"))
				item.setSequence(sequence);
			else
				item.setBacklogSequence(sequence);
		}
		
		if(parentId != null && item.getType().equals(Item.Type.UserStory.name())) {
			Item parent = new Item();
			parent.setId(parentId);
			item.setParent(parent);
		}// else parent already updated above before save
		
		String movingTfsId = null, movingTfsProject = null;
		List<Item> tfsItemsToBeUpdated = new ArrayList<>();
		
		// Getting Old Path
		String [] oldPaths = {null, null};
		if (movingStory != null) {
			oldPaths = putAreaPathInItem(movingStory, sessionBoard, payload);
			movingTfsId = movingStory.getTfsId();
			movingTfsProject = movingStory.getTfsProject();
		}
		
		Session session = null;
		if(PropertyValidator.isValid(item.getSessionBoards())) {
			session = item.getSessionBoards().get(0).getSession();
		}
		
		
		Date itemStartDate = null, itemEndDate = null;
		if(_meta.containsKey("startDateStr")  && _meta.containsKey("endDateStr")) {
			SimpleDateFormat sdf = null;
			try {
				sdf = new SimpleDateFormat("dd MMM yyyy");
				itemStartDate = sdf.parse((String) _meta.get("startDateStr"));
				itemEndDate = sdf.parse((String) _meta.get("endDateStr"));
				if(item.getType().equals(Item.Type.UserStory.name())) {
					item.setStartDate(itemStartDate);
					item.setEndDate(itemEndDate);
				}
			} catch (ParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		if(!item.getType().equals(Item.Type.Feature.name())) { //FIXME Updating start/end date for other PI stories remaining
			if(session != null && item.storySprintChanged()) {
				item.applySprintDates(session, itemStartDate, itemEndDate); 
			}
		} else if (childs != null && session != null) {
			_meta.put("event", "Child-Update-Event");
			_meta.put("syncId", UUID.randomUUID());
			_meta.put("type", Item.Type.UserStory.name());
			_meta.put("oldParentId", oldParenKendistId);
			_meta.put("newParentId", item.getId());
			_meta.put("parentChange", !item.getId().equals(oldParenKendistId));
			_meta.put("newIndex", "0"); // New index set to zero by default
			_meta.remove("childId");
			String storyMeta = gson.toJson(_meta);
			for(Item child : childs) {
				if(child.storySprintChanged() || (child.getContainer() != null && !child.getContainer().equals(oldContainer))) {
					child.applySprintDates(session, itemStartDate, itemEndDate); 
					if(!PropertyValidator.isValid(child.getMetaMap())) {
						child.setMetaMap(storyMeta);
					}
				}
			}
		}
		int emptyCard = -1;
		long __perfItemSaveStart = System.currentTimeMillis();
		item = itemRepository.save(item);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=itemSave dt=" + (System.currentTimeMillis() - __perfItemSaveStart) + "ms");
		if(PropertyValidator.isValid(item.getTeamContainers())) {
			System.out.println("teamContainerAfterSave : "+ (item.getTeamContainers().get(0).getId()));
		}
		if(!item.getType().equals(Item.Type.Feature.name())) {
			tfsItemsToBeUpdated.add(item);
			emptyCard = tfsItemsToBeUpdated.size() - 1;			
		}

		// Links are included in the response only when a team container was added;
		// rich parent data only when a team container was added or the parent changed.
		final boolean __includeLinks = teamContainerStr != null;
		final boolean __includeRichParent = (teamContainerStr != null) || changeParent;
		if(childs != null) {
			long __perfChildsSaveStart = System.currentTimeMillis();
			int __perfChildsCount = childs.size();
			if(childs.size() == 1) {
				Item child = childs.get(0);
				child = itemRepository.save(child);
				responseJson.put("child", DragDropItemView.from(child, __includeLinks, __includeRichParent));
				tfsItemsToBeUpdated.add(child);
				emptyCard = tfsItemsToBeUpdated.size() - 1;
			} else {
				responseJson.put("childs", DragDropItemView.fromAll(childs, __includeLinks, __includeRichParent));
				tfsItemsToBeUpdated.addAll(itemRepository.save(childs));
			}
			LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
					+ "ms STAGE=childsSave dt=" + (System.currentTimeMillis() - __perfChildsSaveStart)
					+ "ms childsCount=" + __perfChildsCount);
		}
		
		long __perfDtoStart = System.currentTimeMillis();
		responseJson.put("item", DragDropItemView.from(item, __includeLinks, __includeRichParent));
		long __perfAfterItemDto = System.currentTimeMillis();
		responseJson.put("newGroup", _meta.get("newGroup"));
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=dtoBuild dt=" + (System.currentTimeMillis() - __perfDtoStart)
				+ "ms itemDtoDt=" + (__perfAfterItemDto - __perfDtoStart)
				+ "ms includeLinks=" + __includeLinks + " includeRichParent=" + __includeRichParent);
		
		long __perfTfsStart = System.currentTimeMillis();
		updateTFSOnDragDrop(item, sessionBoard, payload, tfsItemsToBeUpdated, parentId, oldParentId, movingTfsId, movingTfsProject, oldPaths[0], oldPaths[1], childPreviousAreaPathMap, changeParent, isChildTeamContainerUpdate);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=tfsTrigger dt=" + (System.currentTimeMillis() - __perfTfsStart)
				+ "ms tfsItemsCount=" + tfsItemsToBeUpdated.size());
		long __perfJiraStart = System.currentTimeMillis();
		updateJiraOnDragDrop(item, childs, teamContainer, removedTC, "true".equals(parentChange) ? oldParenKendistId: null, jiraField, sessionBoard);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=jiraTrigger dt=" + (System.currentTimeMillis() - __perfJiraStart) + "ms");
		
		// Identify the removed team container keys..trigger remove empty cards to optimize empty card processing
		if(emptyCard > -1 &&
				tfsItemsToBeUpdated.get(emptyCard).getType().equals(Item.Type.UserStory.name()) &&
				Boolean.TRUE.equals(sessionBoard.getSession().getRemoveEmptyItems())) {
			List<String> parents = new ArrayList<>();
			if(tfsItemsToBeUpdated.get(emptyCard).storySprintChanged() || tfsItemsToBeUpdated.get(emptyCard).storyTeamChanged()) {
				// Case 1: If sprint changes or team changes then the story would have moved from possibly non-empty container to other
				parents.add(tfsItemsToBeUpdated.get(emptyCard).getParent().getId());
			}
			if(oldParenKendistId != null && !tfsItemsToBeUpdated.get(emptyCard).getParent().getId().equals(oldParenKendistId)) {
				// Case 2: Root Feature has changed on moving, will only need to remove empty containers in this case if parent has changed
				parents.add(oldParenKendistId);
			}
			responseJson.put("removedTcKeys", customRepositoryImpl.removeEmptyCards(parents, true));
		}
        LOGGER.info("[perf-remove] " + __perfEvt + " END TOTAL=" + (System.currentTimeMillis() - __perfT0) + "ms");
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}
}
