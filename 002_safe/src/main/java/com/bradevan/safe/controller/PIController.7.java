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

@org.springframework.web.bind.annotation.RestController
@RequestMapping(value = "/pi")
public class PIController {

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	/*
	 * Rearranges board items so they line up with team and sprint mappings.
	 * The work runs on a background thread; completion is reported through onResyncComplete.
	 */
	@RequestMapping(value = "/arrangeItemsWithTeamMapping/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> arrangeItemsWithTeamMapping(@PathVariable("sessionBoardId") final String sessionBoardId,
			@RequestBody final HashMap<String, String> payload) {

		// The response returns before any work is done; callers learn the outcome only through
		// onResyncComplete, keyed by the payload's syncId.
		new Thread(new Runnable() {
			@Override
			public void run() {

				final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				final ArrayList<SessionBoard> sessionBoards = new ArrayList<>();
				// This one-element list is set as the session boards of every item touched below,
				// replacing whatever boards those items had.
				sessionBoards.add(sessionBoard);

				List<TFSTeamMapping> tfsTeamMappings = sessionBoard.getSession().getTfsAlmConfigurations().getTeamMappings();

				List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
				// Keyed by team id; if two mappings share a team id, the later one wins.
				HashMap<String, TFSTeamMapping> teamMapperByTeamIdMap = new HashMap<>();
				if (PropertyValidator.isValid(tfsTeamMappings)){
					for (TFSTeamMapping mapper : tfsTeamMappings) {
						teamMapperByTeamIdMap.put(mapper.getKendisTeamId(), mapper);
					}
				}

				// The key is the sprint's iteration path joined to an area path with no separator,
				// e.g. "P\S1" + "P\A" gives "P\S1P\A". It must be built the same way as the lookup
				// keys below. A later mapper with the same key replaces an earlier one.
				HashMap<String, ItemSyncMapper> syncMapperByIterationMap = new HashMap<>();
				if (PropertyValidator.isValid(itemSyncMappers)){
					for(ItemSyncMapper mapper: itemSyncMappers) {

						if (PropertyValidator.isValid(mapper.getTfsSprint())){
							mapper.getTeam();
							mapper.getContainer();
							TFSTeamMapping teamMapping = teamMapperByTeamIdMap.get(mapper.getTeam().getId());

							if(!sessionBoard.getSession().getAreaPathDisabled()){

								if(PropertyValidator.isValid(teamMapping.getTfsAreaPathsForTeam()))
									teamMapping.getTfsAreaPathsForTeam().forEach(areaPath -> syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + areaPath, mapper));
								else
									syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + teamMapping.getTfsAreaPath(), mapper);
							}else{
								// With area paths disabled, only the iteration path is used,
								// matching the lookup below.
								syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath(), mapper);
							}
						}
					}
				}

				ArrayList<Item> itemsToBeSaved = new ArrayList<>();
				ArrayList<TeamContainer> teamContainersToSave = new ArrayList<>();
				HashMap<String, Object> boardItems = getBoardItems1(sessionBoardId, null);
				if(PropertyValidator.isValid(boardItems)){
					List<Item> items = (List<Item>)boardItems.get("items");

					if (PropertyValidator.isValid(items)){
						for (Item parentItem: items){
							for (Item subItem: parentItem.getSubItems()){

								// Sub items without an iteration path are left untouched and not
								// saved.
								if (PropertyValidator.isValid(subItem.getTfsIterationPath())){

									TeamContainer cteamContainer = null;
									ItemSyncMapper itemSyncMapper = null;

									if (!sessionBoard.getSession().getAreaPathDisabled()){
										itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath() + subItem.getTfsAreaPath());
									}else{
										itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath());
									}

									if (PropertyValidator.isValid(itemSyncMapper)){
										if (PropertyValidator.isValid(parentItem.getTeamContainers())){
											// Reuse the parent's first container whose team and
											// container ids both match the mapper.
											for (TeamContainer tc : parentItem.getTeamContainers()){
												if (tc.getTeam().getId().equals(itemSyncMapper.getTeam().getId())
														&& tc.getContainer().getId().equals(itemSyncMapper.getContainer().getId())){
													cteamContainer = tc;
													break;
												}
											}
										}

										if (cteamContainer == null ){
											cteamContainer = new TeamContainer();
											teamContainersToSave.add(cteamContainer);
											cteamContainer.setTeam(itemSyncMapper.getTeam());
											cteamContainer.setContainer(itemSyncMapper.getContainer());
											// The id is assigned here so the sub item can
											// reference the container before anything is saved.
											final String newItemId = ObjectId.get().toString();
											cteamContainer.setId(newItemId);

											ArrayList<TeamContainer> parentTeamContainers;
											if (PropertyValidator.isValid(parentItem.getTeamContainers())){
												// The parent's container list is copied before the
												// new container is appended.
												parentTeamContainers = new ArrayList<>(parentItem.getTeamContainers());
											}else{
												parentTeamContainers = new ArrayList<>();
											}
											parentTeamContainers.add(cteamContainer);

											parentItem.setTeamContainers(parentTeamContainers);
											parentItem.setSessionBoards(sessionBoards);

											// A parent can be queued more than once if several of
											// its sub items create containers.
											itemsToBeSaved.add(parentItem);
										}
										// The sub item ends up with exactly this one container,
										// replacing any it had.
										ArrayList<TeamContainer> teamContainers = new ArrayList<>();
										teamContainers.add(cteamContainer);
										subItem.setTeamContainers(teamContainers);
										subItem.setSessionBoards(sessionBoards);

										if (PropertyValidator.isValid(cteamContainer))
											subItem.applySprintDates(sessionBoard.getSession(), null, null);

										itemsToBeSaved.add(subItem);
									}
								}
							}
						}
					}
				}

				// Containers are saved before the items that reference them, and empty batches are
				// skipped.
				if(teamContainersToSave.size() > 0)
					teamContainerRepository.save(teamContainersToSave);
				if(itemsToBeSaved.size() > 0)
					itemRepository.save(itemsToBeSaved);

				String syncId = payload.get("syncId");
				ObjectMapper mapper = new ObjectMapper();

				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("success", true);
				try {
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId, "", content, "ItemsRearranged");

				} catch (JsonProcessingException e1) {
					// If serialization fails, no completion notice is sent.
					e1.printStackTrace();
				}
			}
		}).start();

		return new ResponseEntity<>("success", HttpStatus.OK);
	}

}
