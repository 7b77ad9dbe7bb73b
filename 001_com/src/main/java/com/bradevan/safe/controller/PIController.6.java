package com.bradevan.safe.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController()
@RequestMapping("/pi")
public class PIController {

	@Autowired
	private ItemRepository itemRepository;
	@Autowired
	private SessionBoardRepository sessionBoardRepository;
	@Autowired
	private TeamContainerRepository teamContainerRepository;
	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;
	
	@RequestMapping(value = "/arrangeItemsWithTeamMapping/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> arrangeItemsWithTeamMapping(@PathVariable(value = "sessionBoardId") final String sessionBoardId,
			@RequestBody HashMap<String, String> payload) {

		// The rearrangement runs on its own thread, so the caller gets "success" at once, before
		// any item is saved. Completion is reported separately through onResyncComplete with the
		// request's syncId, and the caller never sees exceptions raised inside the thread.
		new Thread(new Runnable() {
			public void run() {

				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				// This one-element list becomes the session boards of every item saved here,
				// replacing whatever list the item had.
				ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
				sessionBoards.add(sessionBoard);
				
				List<TFSTeamMapping> tfsTeamMappings = sessionBoard.getSession().getTfsAlmConfigurations().getTeamMappings();
				
				List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
				HashMap<String, TFSTeamMapping> teamMapperByTeamIdMap = new HashMap<String, TFSTeamMapping>();
				//Step 1: Create map with key = {tfsIteration + teamAreaPath}, value = ItemSyncMapper
				if(PropertyValidator.isValid(tfsTeamMappings)){
					for (TFSTeamMapping mapper : tfsTeamMappings) {
						// Mappings are keyed by team id, so a later mapping for the same team
						// replaces an earlier one.
						teamMapperByTeamIdMap.put(mapper.getKendisTeamId(), mapper);
					}
				}
				
				
				// The keys are the iteration path followed directly by the area path, with no
				// separator. When area paths are disabled, the key is the iteration path alone.
				// The lookups in step 2 must build their keys the same way or nothing will match.
				HashMap<String, ItemSyncMapper> syncMapperByIterationMap = new HashMap<String, ItemSyncMapper>();
				if(PropertyValidator.isValid(itemSyncMappers)){
					for (ItemSyncMapper mapper : itemSyncMappers) {
						if(PropertyValidator.isValid(mapper.getTfsSprint())){
							TFSTeamMapping teamMapping = teamMapperByTeamIdMap.get(mapper.getTeam().getId());
							if(!sessionBoard.getSession().getAreaPathDisabled()){
								if(PropertyValidator.isValid(teamMapping.getTfsAreaPathsForTeam())){
									// A team with several area paths gets one entry per path. If
									// two mappers produce the same key, the later one in the list
									// wins.
									teamMapping.getTfsAreaPathsForTeam().forEach(areaPath -> 
										syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + areaPath, mapper));
								}else{
									syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + teamMapping.getTfsAreaPath(), mapper);
								}
							}else{
								syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath(), mapper);
							}
						}
					}
				}
				
				
				//Step 2: Loop through items and add team containers
				ArrayList<Item> itemsToBeSaved = new ArrayList<Item>();
				ArrayList<TeamContainer> teamContainersToSave = new ArrayList<TeamContainer>();
				HashMap<String, Object> boardItems = getBoardItems1(sessionBoardId, null);
				if(PropertyValidator.isValid(boardItems)) {
					@SuppressWarnings("unchecked")
					List<Item> items = (List<Item>)boardItems.get("items");
					if(PropertyValidator.isValid(items)){
						for(Item parentItem : items){
							// Only sub-items that have an iteration path are placed in a team
							// container.
							for(Item subItem : parentItem.getSubItems()){
								if(PropertyValidator.isValid(subItem.getTfsIterationPath())){
									TeamContainer cteamContainer = null;
									ItemSyncMapper itemSyncMapper = null;
							                	
							                	if(!sessionBoard.getSession().getAreaPathDisabled()){
							                		itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath() + subItem.getTfsAreaPath());
							                	}else{
							                		itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath());
							                	}
							                	
							                	if(PropertyValidator.isValid(itemSyncMapper)){
											        if(PropertyValidator.isValid(parentItem.getTeamContainers())) {
											        	// An existing container is reused only if both its
											        	// team and its container match the mapper's.
											        	for(TeamContainer tc : parentItem.getTeamContainers()) {
											        		if(tc.getTeam().getId().equals(itemSyncMapper.getTeam().getId()) && tc.getContainer().getId().equals(itemSyncMapper.getContainer().getId())) {
											        			cteamContainer = tc;
											        			break;
											        		}
											        	}
											        }
											        //Parent item does not have this team container yet
											        if(cteamContainer == null) {
											        	cteamContainer = new TeamContainer();
											        	teamContainersToSave.add(cteamContainer);
											        	cteamContainer.setTeam(itemSyncMapper.getTeam());
											        	cteamContainer.setContainer(itemSyncMapper.getContainer());
											        	// The id is assigned before saving so that the
											        	// parent and the sub-item can refer to the new
											        	// container straight away.
											        	String newItemId = ObjectId.get().toString();
											        	cteamContainer.setId(newItemId);
											    		ArrayList<TeamContainer> parentTeamContainers = null;
											    		if(PropertyValidator.isValid(parentItem.getTeamContainers())) {
											    			// The parent's containers are copied into a new
											    			// list, and the new container is appended to the
											    			// copy.
											    			parentTeamContainers = new ArrayList(parentItem.getTeamContainers());
											    		}else{
											    			parentTeamContainers = new ArrayList();
											    		}
											    		parentTeamContainers.add(cteamContainer);
											    		parentItem.setTeamContainers(parentTeamContainers);
											    		
										    		    parentItem.setSessionBoards(sessionBoards);
										    		    itemsToBeSaved.add(parentItem);
											        }
											        
											        ArrayList<TeamContainer> teamContainers = new ArrayList<TeamContainer>();
											        teamContainers.add(cteamContainer);
											        // The sub-item ends up with exactly this one
											        // container, and any earlier containers are dropped.
											        subItem.setTeamContainers(teamContainers);
													subItem.setSessionBoards(sessionBoards);

													if(PropertyValidator.isValid(cteamContainer)){
														// Update start and end dates now that the item has a team container
														subItem.applySprintDates(sessionBoard.getSession(), null, null);
													}

											        itemsToBeSaved.add(subItem);
							                	}
								}
							}
						}
					}
				}
				// Containers are saved before the items that refer to them.
				if(teamContainersToSave.size()>0){
					teamContainerRepository.save(teamContainersToSave);
				}
				
				if(itemsToBeSaved.size()>0){
					itemRepository.save(itemsToBeSaved);
				}
				// If the payload has no "syncId", null is passed on to onResyncComplete.
				String syncId = payload.get("syncId");
				ObjectMapper mapper = new ObjectMapper();
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				responseJson.put("success", true);
				try {
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId, "", content, "ItemsRearranged");
				} catch (JsonProcessingException e1) {
					e1.printStackTrace();
				}
				
			}
		}).start();
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}
}
