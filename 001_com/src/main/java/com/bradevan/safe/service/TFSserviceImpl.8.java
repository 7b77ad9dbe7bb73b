package com.bradevan.safe.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired private TFSUtils tfsUtils;
	@Autowired private AppConfig.MongoConfig mongoConfig;

	@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired private TFSProjectRepository tfsProjectRepository;
	@Autowired private ItemRepository itemRepository;
	@Autowired private ItemJiraDependencyRepository itemJiraDependencyRepository;
	@Autowired private ItemLinkRepository itemLinkRepository;
	@Autowired private SessionBoardRepository sessionBoardRepository;
	@Autowired private StatusRepository statusRepository;
	@Autowired private ItemSyncMapperRepository itemSyncMapperRepository;
	@Autowired private TeamContainerRepository teamContainerRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);
	@Autowired private ScoreCardService scoreCardService;

	@Override
	public HashMap<String, Object> fetchUpdatedTFSItems(String sessionBoardId, AlmAccount almAccount, HashMap<String, Object> params) throws Exception {
		
		TFSFilter filter = (TFSFilter) params.get("filter");
		
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		Session session = sessionBoard.getSession();
		
		boolean isReadOnly = false;
		if(params.containsKey("isReadOnly")) {
			// The value must be a Boolean. Unlike ignoreSyncTime, a present key mapped to null is
			// not checked for here.
			isReadOnly = (Boolean)params.get("isReadOnly");
		}
		
		boolean isProcessFailed = false;
		Gson gson = new Gson();
		
		String syncId = (String)params.get("syncId");
		
		//for storing changes
		String resyncProcessId = (String)params.get("resyncProcessId");
		
		boolean ignoreSyncTime = false;
		if(params.containsKey("ignoreSyncTime") && params.get("ignoreSyncTime") != null) {
			ignoreSyncTime = (Boolean)params.get("ignoreSyncTime");
		}
		
		// Fetch all the TFS projects of this particular session
		List<TFSProject> tfsProjects = tfsProjectRepository.findProjectBySessionId(session.getId());
		
		// Projects that share a TFS id or a name overwrite one another, so the last one wins.
		Map<String, TFSProject> tfsProjectsMapById = new HashMap<String, TFSProject>();
		Map<String, TFSProject> tfsProjectsMapByName = new HashMap<String, TFSProject>();
		if(PropertyValidator.isValid(tfsProjects)) {
			for(TFSProject tfsProject : tfsProjects) {
				tfsProjectsMapById.put(tfsProject.getTfsId(), tfsProject);
				tfsProjectsMapByName.put(tfsProject.getName(), tfsProject);
			}
		}
		
		//Fetch all the statuses of current session
		List<Status> statuses = statusRepository.findBySessionId(session.getId());
		HashMap<String, Status> statusMapByKey =  getStatusesMap(statuses);	
		
		//sync mappers of current session
		List<ItemSyncMapper> syncMappers = itemSyncMapperRepository.findBySessionBoard(new SessionBoard(sessionBoardId));
		// Mappers are keyed by "teamId:containerId", with one mapper per key and the last one
		// winning. Grouping by iteration path keeps all of them.
		HashMap<String, ItemSyncMapper> syncMappersMapByTeamSrintId = new HashMap<String, ItemSyncMapper>();
		HashMap<String, ArrayList<ItemSyncMapper>> syncMappersMapByIterationPath = new HashMap<String, ArrayList<ItemSyncMapper>>();
		if(PropertyValidator.isValid(syncMappers)) {
			for(ItemSyncMapper synMapper : syncMappers) {
				
				if(PropertyValidator.isValid(synMapper.getTfsSprint())) {
					ArrayList<ItemSyncMapper> sms = syncMappersMapByIterationPath.get(synMapper.getTfsSprint().getIterationPath());
					if(sms == null) {
						sms = new ArrayList<ItemSyncMapper>();
						syncMappersMapByIterationPath.put(synMapper.getTfsSprint().getIterationPath(), sms);
					}
					sms.add(synMapper);
				}
				
				if(PropertyValidator.isValid(synMapper.getTeam()) && PropertyValidator.isValid(synMapper.getContainer())) {
					String key = synMapper.getTeam().getId() + ":" + synMapper.getContainer().getId();
					syncMappersMapByTeamSrintId.put(key, synMapper);
				}
				
			}
		}
		
		//TFS Team mappings
		HashMap<String, TFSTeamMapping> tfsTeamMappingMapByTeamId = new HashMap<String, TFSTeamMapping>();
		if(PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
			for(TFSTeamMapping mappedTeam : session.getTfsAlmConfigurations().getTeamMappings()) {
				tfsTeamMappingMapByTeamId.put(mappedTeam.getKendisTeamId(), mappedTeam);
			}
		}
		
		
		//fetch all the items of backlog
		List<String> tfsIds = null;
		
		// With a filter, the ids come from the TFS filter query. If that query fails, tfsIds stays
		// null, nothing is fetched, and the run is marked failed.
		if(PropertyValidator.isValid(filter)) {
			try {
				tfsIds = getTfsItemsFromFilter(null, filter, almAccount);
			} catch(BradevanJiraException vje) {
				isProcessFailed = true;
				
				LOGGER.error(StringUtils.getTraceString(vje));
				HashMap<String, Object> exp = new HashMap<String, Object>();
				exp.put("kendisError", vje);
				
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			} 
		} else {
			tfsIds = (List<String>)params.get("ids");
		}		
		
		//remove ignored id
		if(PropertyValidator.isValid(tfsIds) 
				&& session.getIgnoreItemsInResync() != null 
				&& !session.getIgnoreItemsInResync().isEmpty()) {
			// Drops any id that has a non-null entry in the session's ignore map.
			tfsIds = tfsIds.stream().filter(_id -> 
						session.getIgnoreItemsInResync().get(_id) == null
					).collect(Collectors.toList());
		}
		
		
		//closing / opening dependency and setting
		boolean autoCloseItemDependency = false, autoCloseSubItemDependency = false, autoOpenItemDependency = false, autoOpenSubItemDependency = false;
		// A value of "-1" turns auto-closing off.
		if(PropertyValidator.isValid(session.getItemLinkStatusDependentOn()) && !session.getItemLinkStatusDependentOn().equals("-1")) {
			autoCloseItemDependency = true;
		}
		if(PropertyValidator.isValid(session.getSubItemLinkStatusDependentOn()) && !session.getSubItemLinkStatusDependentOn().equals("-1")) {
			autoCloseSubItemDependency = true;
		}
		if(PropertyValidator.isValid(session.getReOpenDependencyIfItemReOpen())) {
			autoOpenItemDependency = session.getReOpenDependencyIfItemReOpen();
		}
		if(PropertyValidator.isValid(session.getReOpenDependencyIfSubItemReOpen())) {
			autoOpenSubItemDependency = session.getReOpenDependencyIfSubItemReOpen();
		}
		
		ArrayList<String> autoCloseLinksOfItems = null;
		ArrayList<String> autoCloseLinksOfSubItems = null;
		ArrayList<String> autoOpenLinksOfItems = null;
		ArrayList<String> autoOpenLinksOfSubItems = null;
		ArrayList<String> autoCloseLinksOfItemIds = null;
		ArrayList<String> autoOpenLinksOfItemIds = null;
		// These lists exist only in a write pass. In read-only mode they stay null, so every add
		// to them sits behind a !isReadOnly check.
		if(!isReadOnly) {
			autoCloseLinksOfItems = new ArrayList<String>();
			autoCloseLinksOfSubItems = new ArrayList<String>();
			autoOpenLinksOfItems = new ArrayList<String>();
			autoOpenLinksOfSubItems = new ArrayList<String>();
			autoCloseLinksOfItemIds = new ArrayList<String>();
			autoOpenLinksOfItemIds = new ArrayList<String>();
		}
		
		//for read only
		ArrayList<HashMap> ro_parentAdded = null;
		ArrayList<String> ro_childrenAdded = null;
		ArrayList<HashMap> ro_parentRemoved = null;
		ArrayList<String> ro_childrenRemoved = null;
		HashMap<String, String> ro_updatedOrNewParentMap = null;
		HashMap<String, String> ro_updatedOrNewChildMap = null;
		HashMap<String, String> ro_validParentMap = null;
		HashMap<String, String> ro_validChildMap = null;
		if(isReadOnly) {
			ro_parentAdded = new ArrayList<HashMap>();
			ro_childrenAdded = new ArrayList<String>();
			ro_parentRemoved = new ArrayList<HashMap>();
			ro_childrenRemoved = new ArrayList<String>();
			ro_updatedOrNewParentMap = new HashMap<String, String>();
			ro_updatedOrNewChildMap = new HashMap<String, String>();
			ro_validParentMap = new HashMap<String, String>();
			ro_validChildMap = new HashMap<String, String>();
		}
		
		//checked map
		Map<String, Boolean> checkedMapDontAddParents = null;
		Map<String, Boolean> checkedMapDeleteParents = null;
		
		//results stored by a previous read only run
		Map<String, String> rs_updatedOrNewParentMap = null;
		Map<String, String> rs_updatedOrNewChildMap = null;
		Map<String, String> rs_validParentMap = null;
		Map<String, String> rs_validChildMap = null; 
		
		//map for team container changes
		HashMap<String, String> teamContainerChangeMap = new HashMap<String,String>();
		
		HashMap<String, String> kendisIdMapByTfsId = new HashMap<String, String>();
		
		ArrayList<ItemJiraDependency> jiraDependenciesToSave = new ArrayList<ItemJiraDependency>();
		
		Map<String, Object> newProjects = new HashMap<String, Object>();
		
		ArrayList<Item> allChildren = new ArrayList<Item>();
		
		// In addParent, a true value means "do not add this new parent". Only parents listed in
		// deleteParent are removed. Without checkedIds, both maps stay empty.
		if(!isReadOnly) {
			checkedMapDontAddParents = new HashMap<String, Boolean>();
			checkedMapDeleteParents = new HashMap<String, Boolean>();
			if(params.containsKey("checkedIds")) {
				
				Map<String, Object> checkedIds = (Map)params.get("checkedIds");
				if(checkedIds.containsKey("addParent")) {
					checkedMapDontAddParents = (Map<String, Boolean>)checkedIds.get("addParent"); 
				}
				if(checkedIds.containsKey("deleteParent")) {
					checkedMapDeleteParents = (Map<String, Boolean>)checkedIds.get("deleteParent");
				}
			}
			
			// The cached record is removed as soon as it is read, so one read-only result drives
			// at most one write pass. A parse error is only printed, and the maps below then fall
			// back to empty. Only the parent maps are read back, so rs_validChildMap always starts
			// empty here.
			if(resyncProcessId != null && PropertyValidator.isValid(filter)) {
				//retrieve previous result
				String key = resyncProcessId + ":" + filter.getTfsId();
				if(PropertyValidator.isValid(key)) {
					String cachedData = MongoSyncUtils.retrieveData(key, mongoConfig);
					if(PropertyValidator.isValid(cachedData)) {
						
						//removing 
						MongoSyncUtils.removeData(key, mongoConfig);
						Map<String, Object> parsedData;
						try {
							parsedData = new ObjectMapper().readValue(cachedData, HashMap.class);
							if(PropertyValidator.isValid(parsedData)) {
								rs_updatedOrNewParentMap = (Map<String, String>)parsedData.get("updatedOrNewParent");
								rs_validParentMap = (Map<String, String>)parsedData.get("validParentMap");
							}
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			
			// Defaulting to empty maps lets the containsKey lookups below skip null checks. With
			// an empty rs_updatedOrNewParentMap and a filter, every parent chunk is skipped at the
			// continue below. With an empty rs_validChildMap, every existing child starts as a
			// removal candidate until it reappears in the TFS response.
			if(rs_updatedOrNewParentMap == null) {
				rs_updatedOrNewParentMap = new HashMap<String, String>();
			}
			if(rs_updatedOrNewChildMap == null) {
				rs_updatedOrNewChildMap = new HashMap<String, String>();
			}
			if(rs_validParentMap == null) {
				rs_validParentMap = new HashMap<String, String>();
			}
			if(rs_validChildMap == null) {
				rs_validChildMap = new HashMap<String, String>();
			}
			
		}
		
		//Fetch existing features (itme)
		HashMap<String, Item> parentIdsToRemovedMap = new HashMap<String, Item>(); //toBeRemoved
		// Every parent previously fetched through this filter, under its current or an old filter
		// id, starts as a removal candidate. It is taken off the list when TFS returns it again.
		// In a write pass, parents that the read-only pass listed as valid never become
		// candidates.
		if(PropertyValidator.isValid(filter)) {
			ArrayList<String> filterIds = new ArrayList<String>();
			filterIds.add(filter.getTfsId());
			if(PropertyValidator.isValid(filter.getOldTfsIds())) {
				filterIds.addAll(filter.getOldTfsIds());
			}
			List<Item> filterParents = itemRepository.findIdBySessionBoardsIdInAndTfsFilterInAndType(sessionBoardId, filterIds, Item.FEATURE);
			
			if(PropertyValidator.isValid(filterParents)) {
				for(Item parent : filterParents) {
					if(isReadOnly) {
						//parent has been removed
						parentIdsToRemovedMap.put(parent.getId(), parent);
					} else {
						if(!rs_validParentMap.containsKey(parent.getTfsId())) {
							parentIdsToRemovedMap.put(parent.getId(), parent);
						}
					}
				}
			}
		}
				
		if(PropertyValidator.isValid(tfsIds)) {
			
			//Split the tfs Items to fetch in chunks of 100 each
			List<List<String>> subSetsOfTfsItems = Lists.partition(new ArrayList<String>(tfsIds), 100);
			
			// Declared outside the chunk loop, so it keeps growing across chunks. The children
			// step of every later chunk also processes the children collected by earlier chunks.
			HashMap<String, Item> parentMapByChildId = new HashMap<String,Item>();
			for(List<String> subSetOfTfsItems : subSetsOfTfsItems) {
				
				//call to TFS to fetch the feature json
				String tfsItemIdsStr = null;
				//outside read only, only fetch the items found changed by the read only run
				if(!isReadOnly && PropertyValidator.isValid(filter)) {
					ArrayList<String> itemIds = new ArrayList<String>();
					for(String itemId : subSetOfTfsItems) {
						if(rs_updatedOrNewParentMap.containsKey(itemId)) {
							itemIds.add(itemId);
						}
					}
					if(!PropertyValidator.isValid(itemIds)) {
						continue;
					}
					tfsItemIdsStr = String.join(",", itemIds);
				} else {
					tfsItemIdsStr = String.join(",", subSetOfTfsItems);
				}
				
				String tsfItemsStr = null;
				try {
					// A failed fetch marks the whole run as failed and skips this chunk. Because
					// isProcessFailed is never reset, no later chunk saves or deletes anything,
					// and the final parent removal is skipped too.
					tsfItemsStr = tfsUtils.getItems("1", tfsItemIdsStr, almAccount);
				} catch(BradevanJiraException vje) {
					isProcessFailed = true;
					
					LOGGER.error(StringUtils.getTraceString(vje));
					HashMap<String, Object> exp = new HashMap<String, Object>();
					exp.put("kendisError", vje);
					
					onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
					continue;
				}
				JSONObject tfsItemsJSON = new JSONObject(tsfItemsStr);
				
				JSONArray tfsItemsJSONArray = tfsItemsJSON.getJSONArray("value");				
				
				HashMap<String, Item> childIdsToRemovedMap = new HashMap<String,Item>(); //toBeRemoved
				
				//fetch the existing parent
				List<Item> existingItems = null; 
				
				existingItems = itemRepository.findBySessionBoardsIdInAndTfsIdInAndParentIsNull(sessionBoardId, subSetOfTfsItems);
				
				HashMap<String, Item> existingItemsMapByTfsId = new HashMap<String, Item>();
				if(PropertyValidator.isValid(existingItems)) {
					existingItems.forEach(item -> {
						Item _item = existingItemsMapByTfsId.put(item.getTfsId(), item);
					});
					
					
					// In read-only mode every existing child is a removal candidate. In a write
					// pass, the first child per TFS id is a candidate only if the read-only pass
					// did not list it as valid. Any further child with the same TFS id is always a
					// candidate, so duplicates get deleted.
					List<Item> children = itemRepository.findIdBySessionBoardsIdInAndParentInAndTfsIdNotNull(sessionBoardId, existingItems);
					HashMap<String, Item> dulicationCheckMap = new HashMap<String, Item>();
					//existing children map
					if(PropertyValidator.isValid(children)) {
						for(Item child : children) {
							if(isReadOnly) {
								//child has been removed
								childIdsToRemovedMap.put(child.getId(), child);
							} else {
								if(!dulicationCheckMap.containsKey(child.getTfsId())) {
									dulicationCheckMap.put(child.getTfsId(), child);
									if(!rs_validChildMap.containsKey(child.getTfsId())) {
										childIdsToRemovedMap.put(child.getId(), child);
									}
								} else {
									childIdsToRemovedMap.put(child.getId(), child);
								}
								
							}
						}
					}
				}
				
				//Fetch tfs items 
				ArrayList<Item> parentItemsToSave = new ArrayList<Item>();
				
				// Keyed by Kendis item id, so that no parent is queued for saving twice in a
				// chunk.
				HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
				ArrayList<String> parentsIdToFetchDetails = new ArrayList<String>();
				HashMap<String, List<Item>> itemsByParentIdMap = new HashMap<String, List<Item>>();  
				for (int i = 0; i < tfsItemsJSONArray.length(); i++) {
					JSONObject itemObject = tfsItemsJSONArray.getJSONObject(i);
					JSONObject tfsFields = itemObject.getJSONObject("fields");
					
					String itemTfsId = itemObject.getString("id");
					Item kendisItem = existingItemsMapByTfsId.get(itemTfsId);
					boolean itemUpdated = false;
					
					Map<String, Object> extraFields = new HashMap<String, Object>();
					extraFields.put("statusMap", statusMapByKey);
					extraFields.put("type", Item.FEATURE);
					
					if(isReadOnly) {
						// In read-only mode every returned parent counts as valid, whether or not
						// its fields changed.
						ro_validParentMap.put(itemTfsId, itemTfsId); //since we are not considering any field changes while checking readOnly
					}

					if(PropertyValidator.isValid(kendisItem)) {
						//existing item, mark it as valid, check for update another fetch info
						
						if(parentIdsToRemovedMap.containsKey(kendisItem.getId())) {
							parentIdsToRemovedMap.remove(kendisItem.getId());
						}
						kendisIdMapByTfsId.put(kendisItem.getTfsId(), kendisItem.getId());
						
						//Check the change date
						String changeDateStr = tfsFields.getString("System.ChangedDate");
						Date changeDate = PropertyValidator.parseDate(changeDateStr, "yyyy-MM-dd'T'HH:mm:ss");
						
						boolean changeFound = false;
						// A parent counts as changed when ignoreSyncTime is set, when it was never
						// synced, or when the TFS ChangedDate is later than its last sync date
						// converted to UTC.
						if(ignoreSyncTime || kendisItem.getLastSyncDate() == null || dateToUTC(kendisItem.getLastSyncDate()).getTime() < changeDate.getTime()) {
							changeFound = true;
						}
						
						if(changeFound) {
							itemUpdated = true;
							
							Status oldStatus = kendisItem.getStatus();
							//updation needed get values from corresponding field and apply it
							getKendisItemFromTFSItem(session, kendisItem, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
							
							if(session != null 
									&& session.getScoreCard() != null 
									&& session.getScoreCard().getMappings() != null) {
								
								//add mapped TFS fields to item
								addMappedTfsFieldsToItem(kendisItem, tfsFields, session.getScoreCard().getMappings());
								
								//calculate tags
								scoreCardService.updateScorecardFieldsAccordingToMappedFields(session, kendisItem, kendisItem.getTfsFieldByKey());
							}
							
							
							Status newStatus = kendisItem.getStatus();
							// Fires only in a write pass, only when the item has a new status and
							// team containers, and only when the status category changed or either
							// status is missing. Category "Done" queues the item's links for
							// closing. Any other category queues them for reopening. Both the item
							// id and all of its team container ids are collected.
							if( (!PropertyValidator.isValid(oldStatus) 
									|| !PropertyValidator.isValid(newStatus) 
									|| !oldStatus.getCategory().equals(newStatus.getCategory())) 
									&& !isReadOnly 
									&& PropertyValidator.isValid(newStatus) 
									&& PropertyValidator.isValid(kendisItem.getTeamContainers())) {
								if(autoCloseItemDependency && newStatus.getCategory().equals("Done")) {
									autoCloseLinksOfItemIds.add(kendisItem.getId());
									for(TeamContainer tc : kendisItem.getTeamContainers()) {
										autoCloseLinksOfItems.add(tc.getId());
									}
								}
								if(autoOpenItemDependency && !newStatus.getCategory().equals("Done")) {
									autoOpenLinksOfItemIds.add(kendisItem.getId());
									for(TeamContainer tc : kendisItem.getTeamContainers()) {
										autoOpenLinksOfItems.add(tc.getId());
									}
								}
							}
						}
						
						
						//Check child relation
						JSONArray relationsArray = null;
						if(!itemObject.isNull("relations")) {
							relationsArray = itemObject.getJSONArray("relations");
						}
						List<String> childRelations = new ArrayList<String>();
						// Child link types come from the filter's backlog mapping for the item's
						// project, using the first match only. Without such a mapping, the item's
						// own stored link types are used.
						if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
							for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
								if(kendisItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
									childRelations.addAll(backlogMappingLink.getLinkTypes());
									break;
								}
							}							
						} else {
							childRelations =  kendisItem.getTfsLinkTypes();
						}
						
						
						if(relationsArray != null) { 
							for(int index=0;index<relationsArray.length();index++) {
								JSONObject relationObject = relationsArray.getJSONObject(index);
								String rel = relationObject.getString("rel");
								
								String relURL = relationObject.getString("url");
								
								// The linked item id is the last path segment of the relation URL.
								// For example, ".../workItems/4711" gives "4711".
								String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
								
								if(childRelations != null && childRelations.contains(rel)) {
									//This is a child item so add it to the map
									parentMapByChildId.put(itemId, kendisItem);
								}
							}
						}
						
						//Check change in relation and other fields
						List<String> depRelations = session.getJiraLinkTypes();
						// "System.LinkTypes.Hierarchy-Reverse" is the TFS child-to-parent link
						// type. A null result means the relations did not change, and then the
						// stored relations stay as they are.
						HashMap<String, Object> relationChangeResult = isRelationChanged(kendisItem, relationsArray, childRelations, depRelations, "System.LinkTypes.Hierarchy-Reverse", ignoreSyncTime);
						if(relationChangeResult != null) {
							
							ArrayList<Map<String, String>> finalRelations = (ArrayList<Map<String, String>>)relationChangeResult.get("final");
							
							ArrayList<Map<String, String>> newParent = (ArrayList<Map<String, String>>)relationChangeResult.get("newParent");
							ArrayList<Map<String, String>> newChildren = (ArrayList<Map<String, String>>)relationChangeResult.get("newChildren");
							ArrayList<Map<String, String>> newDeps = (ArrayList<Map<String, String>>)relationChangeResult.get("newDeps");
							
							ArrayList<Map<String, String>> removedParent = (ArrayList<Map<String, String>>)relationChangeResult.get("removedParent");
							ArrayList<Map<String, String>> removedChildren = (ArrayList<Map<String, String>>)relationChangeResult.get("removedChildren");
							ArrayList<Map<String, String>> removedDeps = (ArrayList<Map<String, String>>)relationChangeResult.get("removedDeps");
							
							
							if(PropertyValidator.isValid(removedDeps)) {
								//map for dependency, for faster comparision
								HashMap<String, Map<String,String>> removedDepsMap = new HashMap<String, Map<String,String>>();
								for(Map<String,String> relationMap : removedDeps) {
									String relation = relationMap.get("rel");
									String itemId = relationMap.get("id");
									String key = relation + ":" + itemId;
									removedDepsMap.put(key, relationMap);
								}
								
								if(PropertyValidator.isValid(kendisItem.getJiraDependencies())) {
									// Removes entries in place, so ind is stepped back to avoid
									// skipping the element that slides into the freed slot. Keys
									// take the form linkType:targetTfsId, matching the rel:id keys
									// built above. An invalid dependency entry is always dropped.
									for(int ind = 0; ind < kendisItem.getJiraDependencies().size(); ind++) {
										ItemJiraDependency dep = kendisItem.getJiraDependencies().get(ind);
										if(!PropertyValidator.isValid(dep)) {
											//remove it, since it's a wrong dependecy link
											kendisItem.getJiraDependencies().remove(ind);
											ind--;
										} else {
											String key = dep.getTfsLinkType() + ":" + dep.getTargetTFSItem().getTfsId();
											Map<String,String> relationMap = removedDepsMap.get(key);
											if(relationMap != null) {
												kendisItem.getJiraDependencies().remove(ind);
												ind--;
											}
										}
									}
								}
								
								
							}
							
							if(PropertyValidator.isValid(newDeps)) {
								for(Map<String,String> relationMap : newDeps) {
									String relation = relationMap.get("rel");
									String relUrl = relationMap.get("relUrl");
									
									ItemJiraDependency newDep = createJirDepdency(kendisItem, relation, relUrl);
									if(newDep != null) {
										jiraDependenciesToSave.add(newDep);
										if(kendisItem.getJiraDependencies() == null) {
											kendisItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
										}
										kendisItem.getJiraDependencies().add(newDep);
									}
								}
							}
							
							if(PropertyValidator.isValid(removedChildren)) {
								
							}
							
							// Only the parent id is recorded here. Titles, URLs and icons for all
							// parents of this chunk are fetched in one batch after the loop.
							if(PropertyValidator.isValid(newParent)) {
								//just add it to the parent list so that it will be fectched later
								
								for(Map<String,String> relationMap : newParent) {
									String parentId = relationMap.get("id");
									
									if(!PropertyValidator.isValid(kendisItem.getTfsFieldByKey())) {
										kendisItem.setTfsFieldByKey(new HashMap<String,Object>());
									}
									kendisItem.getTfsFieldByKey().put("ParentId", parentId);
									
									if(!duplicationCheckMap.containsKey(parentId)) {
										parentsIdToFetchDetails.add(parentId);
									}
									List<Item> itemsList = null;
									if(!itemsByParentIdMap.containsKey(parentId)) {
										itemsList = new ArrayList<Item>();
										itemsByParentIdMap.put(parentId, itemsList);
									} else {
										itemsList = itemsByParentIdMap.get(parentId);
									}
									itemsList.add(kendisItem);
								}
								
							}
							
							itemUpdated = true;
							kendisItem.setTfsRelations(finalRelations);
						}
						
						if(itemUpdated) {
							parentItemsToSave.add(kendisItem);
							duplicationCheckMap.put(kendisItem.getId(), kendisItem.getId());
							if(isReadOnly) {
								ro_updatedOrNewParentMap.put(kendisItem.getTfsId(), kendisItem.getTfsId());
							}
						}
					} else {
						//not our parent, but obey the users reappearence 
						if(!isReadOnly && checkedMapDontAddParents.containsKey(itemTfsId)) {
							Boolean skipItem = checkedMapDontAddParents.get(itemTfsId);
							if(skipItem) {
								continue;
							} 
						}
						
						Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
						Item newItem = null;
						
						// The result holds "item" only when the board has the item's TFS project.
						// Otherwise only "project" is set, and the item is just logged.
						if(itemMap.containsKey("item")) {
							//only add the matching item
							
							newItem = (Item)itemMap.get("item");
							
							//setting tfs links
							if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
								for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
									if(newItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
										newItem.setTfsLinkTypes(backlogMappingLink.getLinkTypes());
										break;
									}
								}							
							}
							
							// A read-only pass reports the projects of new parents that have no
							// link types configured.
							if(isReadOnly && PropertyValidator.isValid(newItem.getTfsProjectId()) && !PropertyValidator.isValid(newItem.getTfsLinkTypes())) {
								newProjects.put(newItem.getTfsProjectId(), newItem.getTfsProject());
							}
							
							newItem.setType(Item.FEATURE);
							newItem.setSessionBoards(new ArrayList<SessionBoard>());
							newItem.getSessionBoards().add(new SessionBoard(sessionBoardId));
							newItem.setTfsRelations(new ArrayList<Map<String, String>>());
							
							if(PropertyValidator.isValid(filter)) {
								newItem.setTfsFilter(filter.getTfsId());
							}
							
							if(isReadOnly) {
								ro_parentAdded.add(newItem.toSimpleObject());
								ro_updatedOrNewParentMap.put(newItem.getTfsId(), newItem.getTfsId()); //since we are not considering any field changes while checking readOnly
							}
							kendisIdMapByTfsId.put(newItem.getTfsId(), newItem.getId());
							
							if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
								newItem.setFetchedBy(filter.getFilterFetchedBy());
							} else {
								newItem.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
							}
							
							JSONArray relationsArray = null;
							if(!itemObject.isNull("relations")) {
								relationsArray = itemObject.getJSONArray("relations");
							}
							
							if(PropertyValidator.isValid(relationsArray)) {
								List<String> childRelations = new ArrayList<String>();
								if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getBacklogMappingLinks())) {
									for(TFSBacklogMappingLinks backlogMappingLink : filter.getBacklogMappingLinks()) {
										if(newItem.getTfsProjectId().equals(backlogMappingLink.getTfsProjectId())) {
											childRelations.addAll(backlogMappingLink.getLinkTypes());
											break;
										} 
									}							
								}
								//Check child relation
								List<String> depRelations = session.getJiraLinkTypes();
								String parentRelation = "System.LinkTypes.Hierarchy-Reverse";
								
								
								if(relationsArray != null) { 
									for(int ind=0;ind<relationsArray.length();ind++) {
										JSONObject relationObject = relationsArray.getJSONObject(ind);
										String rel = relationObject.getString("rel");
										
										String relURL = relationObject.getString("url");
										
										String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
										
										// Child, dependency and parent links each add their own
										// relation entry. A link that matches more than one of
										// these is stored more than once.
										if(childRelations.contains(rel)) {
											//This is a child item so add it to the map
											parentMapByChildId.put(itemId, newItem);
											newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
										}
										
										//dependencies
										if(PropertyValidator.isValid(depRelations) && depRelations.contains(rel)) {
											ItemJiraDependency newDep = createJirDepdency(newItem, rel, relURL);
											if(newDep != null) {
												jiraDependenciesToSave.add(newDep);
												if(newItem.getJiraDependencies() == null) {
													newItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
												}
												newItem.getJiraDependencies().add(newDep);
												
												newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
											}
										}
										
										//storing parent ids, so that we can fetch the details in separate api 
										if(rel.equals(parentRelation)) {
											if(!PropertyValidator.isValid(newItem.getTfsFieldByKey())) {
												newItem.setTfsFieldByKey(new HashMap<String,Object>());
											}
											newItem.getTfsFieldByKey().put("ParentId", itemId);
											
											if(!duplicationCheckMap.containsKey(itemId)) {
												parentsIdToFetchDetails.add(itemId);
											}
											List<Item> itemsList = null;
											if(!itemsByParentIdMap.containsKey(itemId)) {
												itemsList = new ArrayList<Item>();
												itemsByParentIdMap.put(itemId, itemsList);
											} else {
												itemsList = itemsByParentIdMap.get(itemId);
											}
											itemsList.add(newItem);
											
											newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
											
										}
									}
								}
								
							}
							
							parentItemsToSave.add(newItem);
							duplicationCheckMap.put(newItem.getId(), newItem.getId());
							
						} else {
							LOGGER.debug("Parent Item TFS Id : "+itemObject.getString("id")+" is skipped as board don't have Project : " + itemMap.get("project"));
						}
					}
				}
				
				// Parent details are fetched only in a write pass, in one request for the whole
				// chunk. Any failure is only logged, and the items then lack ParentTitle,
				// ParentURL and ParentIcon.
				if(!isReadOnly && PropertyValidator.isValid(parentsIdToFetchDetails)) {
					//fetch the parent details
					try {
						String idsChildStr = String.join(",", parentsIdToFetchDetails);
						String childItemsStr = tfsUtils.getItems("1", idsChildStr, almAccount);
						
						JSONObject _dataObjects = new JSONObject(childItemsStr);
						_dataObjects.getString("count"); 
						JSONArray _itemsArray = _dataObjects.getJSONArray("value");
						
						for (int i = 0; i < _itemsArray.length(); i++) {
							JSONObject itemObject = _itemsArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							String _tfsItemId = itemObject.getString("id");
							
							//title
							String title = (String)tfsFields.get("System.Title");
							//work item type
							String workItemType = (String)tfsFields.get("System.WorkItemType");
							//url
							String url = null;
							if(!itemObject.isNull("_links")) {
								JSONObject links = itemObject.getJSONObject("_links");
								JSONObject linkHTML = links.getJSONObject("html");
								url = linkHTML.getString("href");
							}
							
							//find items
							List<Item> _featureItems = itemsByParentIdMap.get(_tfsItemId);
							for(Item fItem : _featureItems) {
								if(!PropertyValidator.isValid(fItem.getTfsFieldByKey())) {
									fItem.setTfsFieldByKey(new HashMap<String, Object>());
								}
								
								TFSProject tfsProject = tfsProjectsMapById.get(fItem.getTfsProjectId());
								if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getIconByItemType())) {
									String itemTypeIconUrl = (String)tfsProject.getIconByItemType().get(workItemType);
									fItem.getTfsFieldByKey().put("ParentIcon", itemTypeIconUrl);
								}
								fItem.getTfsFieldByKey().put("ParentTitle", title);
								fItem.getTfsFieldByKey().put("ParentURL", url);
							}
							
						}
						
					} catch (Exception ex) {
						LOGGER.error("Exception while fetching parent :: " + StringUtils.getTraceString(ex));
					}
					
				}
				
								
				//Do third step -> this is for children
				if(!parentMapByChildId.isEmpty()) {
					
					Set<String> allChildrenIds = parentMapByChildId.keySet();
					
					List<List<String>> subSetsChildrenIds = Lists.partition(new ArrayList<String>(allChildrenIds), 100);
					
					for(List<String> subSetChildrenIds : subSetsChildrenIds) {
						//call to TFS to fetch the child json
						
						//remove ignored id
						if(session.getIgnoreItemsInResync() != null && !session.getIgnoreItemsInResync().isEmpty()) {
							// Applies the same ignore list to child ids that was applied to the
							// parent ids.
							subSetChildrenIds = subSetChildrenIds.stream().filter(_id -> 
										session.getIgnoreItemsInResync().get(_id) == null
									).collect(Collectors.toList());
						}
						
						String tfsChildrenIdsStr = null;
						
						if(!isReadOnly && PropertyValidator.isValid(filter)) {
							ArrayList<String> itemIds = new ArrayList<String>();
							for(String itemId : subSetChildrenIds) {
								itemIds.add(itemId);
							}
							if(!PropertyValidator.isValid(itemIds)) {
								continue;
							}
							tfsChildrenIdsStr = String.join(",", itemIds);
						} else {
							tfsChildrenIdsStr = String.join(",", subSetChildrenIds);
						}
						
						String tsfChildItemsStr = null;
						try {
							tsfChildItemsStr = tfsUtils.getItems("1", tfsChildrenIdsStr, almAccount);
						} catch(BradevanJiraException vje) {
							isProcessFailed = true;
							
							LOGGER.error(StringUtils.getTraceString(vje));
							HashMap<String, Object> exp = new HashMap<String, Object>();
							exp.put("kendisError", vje);
							
							onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
							
							// A failed child fetch stops the remaining child chunks. The failed
							// flag then blocks every save and delete that follows.
							break;
						}
						JSONObject tfsChildItemsJSON = new JSONObject(tsfChildItemsStr);
						
						JSONArray tfsChildItemsJSONArray = tfsChildItemsJSON.getJSONArray("value");
						
						//fetch existing children
						List<Item> existingChildren = itemRepository.findBySessionBoardsIdInAndTfsIdInAndType(sessionBoardId, subSetChildrenIds, Item.USER_STORY);
						HashMap<String, Item> existingChildrenMapByTfsId = new HashMap<String,Item>();
						if(PropertyValidator.isValid(existingChildren)) {
							existingChildren.forEach(item -> {
								if(!existingChildrenMapByTfsId.containsKey(item.getTfsId())) {
									existingChildrenMapByTfsId.put(item.getTfsId(), item);
								}
								allChildren.add(item);
							});
						}
						
						ArrayList<Item> childrenItemsToSave = new ArrayList<Item>();
						
						ArrayList<TeamContainer> teamContainersToSave = new ArrayList<TeamContainer>();
						
						for (int i = 0; i < tfsChildItemsJSONArray.length(); i++) {
							JSONObject itemObject = tfsChildItemsJSONArray.getJSONObject(i);
							JSONObject tfsFields = itemObject.getJSONObject("fields");
							
							String itemTfsId = itemObject.getString("id");
							
							String iterationPath = (String)tfsFields.get("System.IterationPath");
							String areaPath = (String)tfsFields.get("System.AreaPath");
							
							Item kendisChild = existingChildrenMapByTfsId.get(itemTfsId);
							
							Map<String, Object> extraFields = new HashMap<String, Object>();
							extraFields.put("statusMap", statusMapByKey);
							extraFields.put("type", Item.USER_STORY);
							
							boolean itemUpdated = false;
							
							if(isReadOnly) {
								ro_validChildMap.put(itemTfsId, itemTfsId); //since we are not considering any field changes while checking readOnly
							}
							
							if(kendisChild != null) {
								
								// An exception from the validity check counts as invalid. An
								// invalid existing child is neither updated nor taken off the
								// removal list.
								boolean isValid = false;
								try {
									isValid = isItemValidToAddForSession(kendisChild, session);
								} catch(Exception e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
								
								if(isValid) {
									
									if(childIdsToRemovedMap.containsKey(kendisChild.getId())) {
										childIdsToRemovedMap.remove(kendisChild.getId());
									}
									kendisIdMapByTfsId.put(kendisChild.getTfsId(), kendisChild.getId());
									
									//Check the change date
									String changeDateStr = tfsFields.getString("System.ChangedDate");
									Date changeDate = PropertyValidator.parseDate(changeDateStr, "yyyy-MM-dd'T'HH:mm:ss");
									
									// The team container is recomputed when ignoreSyncTime is set,
									// when the area or iteration path changed, or when the parent
									// changed.
									boolean needToCheckTeamContainer = false;
									if(ignoreSyncTime) {
										needToCheckTeamContainer = true;
									}
									
									boolean changeFound = false;
									if(ignoreSyncTime || kendisChild.getLastSyncDate() == null || dateToUTC(kendisChild.getLastSyncDate()).getTime() < changeDate.getTime()) {
										changeFound = true;
									}
									
									if(changeFound) {
										itemUpdated = true;
										
										boolean areaPathChanged = false, iterationPathChanged = false;
										if(!PropertyValidator.isValid(kendisChild.getTfsAreaPath()) || !kendisChild.getTfsAreaPath().equals(areaPath)) {
											areaPathChanged = true;
										}
										if(!PropertyValidator.isValid(kendisChild.getTfsIterationPath()) || !kendisChild.getTfsIterationPath().equals(iterationPath)) {
											iterationPathChanged = true;
										}
										
										if(areaPathChanged || iterationPathChanged) {
											needToCheckTeamContainer = true;
										}
										
										Status oldStatus = kendisChild.getStatus();
										//updation needed get values from corresponding field and apply it
										Map<String, Object> itemMap = getKendisItemFromTFSItem(session, kendisChild, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
										Item newItem = null;
										// A child that no longer matches the board skips its link,
										// parent and container checks and is not saved. It was
										// already taken off the removal list, so it is kept as it
										// was.
										if(itemMap.containsKey("item")) {
											//only add the matching item
											
											newItem = (Item)itemMap.get("item");
											
											Status newStatus = kendisChild.getStatus();
											if( (!PropertyValidator.isValid(oldStatus) 
													|| !PropertyValidator.isValid(newStatus) 
													|| !oldStatus.getCategory().equals(newStatus.getCategory())) 
													&& !isReadOnly 
													&& PropertyValidator.isValid(newStatus) 
													&& PropertyValidator.isValid(kendisChild.getTeamContainers())) {
												if(autoCloseSubItemDependency && newStatus.getCategory().equals("Done")) {
													autoCloseLinksOfItemIds.add(kendisChild.getId());
													for(TeamContainer tc : kendisChild.getTeamContainers()) {
														autoCloseLinksOfSubItems.add(tc.getId());
													}
												}
												if(autoOpenSubItemDependency && !newStatus.getCategory().equals("Done")) {
													autoOpenLinksOfItemIds.add(kendisChild.getId());
													for(TeamContainer tc : kendisChild.getTeamContainers()) {
														autoOpenLinksOfSubItems.add(tc.getId());
													}
												}
											}
										} else {
											//the child no longer matches the board, skip it
											continue;
										}
									}
									
									//check link changes
									JSONArray relationsArray = null;
									if(!itemObject.isNull("relations")) {
										relationsArray = itemObject.getJSONArray("relations");
									}
									List<String> depRelations = session.getJiraLinkTypes();
									HashMap<String, Object> relationChangeResult = isRelationChanged(kendisChild, relationsArray, null, depRelations, null, ignoreSyncTime);
									if(relationChangeResult != null) {
										
										ArrayList<Map<String,String>> finalRelations = (ArrayList<Map<String,String>>)relationChangeResult.get("final");
										
										ArrayList<Map<String,String>> newDeps = (ArrayList<Map<String,String>>)relationChangeResult.get("newDeps");
										
										ArrayList<Map<String,String>> removedDeps = (ArrayList<Map<String,String>>)relationChangeResult.get("removedDeps");
										
										
										if(PropertyValidator.isValid(removedDeps)) {
											//map for dependency, for faster comparision
											HashMap<String, Map<String,String>> removedDepsMap = new HashMap<String, Map<String,String>>();
											for(Map<String,String> relationMap : removedDeps) {
												String relation = relationMap.get("rel");
												String itemId = relationMap.get("id");
												String key = relation + ":" + itemId;
												removedDepsMap.put(key, relationMap);
											}
											
											if(PropertyValidator.isValid(kendisChild.getJiraDependencies())) {
												for(int ind = 0; ind < kendisChild.getJiraDependencies().size(); ind++) {
													ItemJiraDependency dep = kendisChild.getJiraDependencies().get(ind);
													if(!PropertyValidator.isValid(dep)) {
														//remove it, since it's a wrong dependecy link
														kendisChild.getJiraDependencies().remove(ind);
														ind--;
													} else {
														String key = dep.getTfsLinkType() + ":" + dep.getTargetTFSItem().getTfsId();
														Map<String,String> relationMap = removedDepsMap.get(key);
														if(relationMap != null) {
															kendisChild.getJiraDependencies().remove(ind);
															ind--;
														}
													}
												}
											}
										}
										
										if(PropertyValidator.isValid(newDeps)) {
											for(Map<String,String> relationMap : newDeps) {
												String relation = relationMap.get("rel");
												String relUrl = relationMap.get("relUrl");
												ItemJiraDependency newDep = createJirDepdency(kendisChild, relation, relUrl);
												if(newDep != null) {
													jiraDependenciesToSave.add(newDep);
													if(kendisChild.getJiraDependencies() == null) {
														kendisChild.setJiraDependencies(new ArrayList<ItemJiraDependency>());
													}
													kendisChild.getJiraDependencies().add(newDep);
												}
											}
										}
										
										itemUpdated = true;
										
										kendisChild.setTfsRelations(finalRelations);
									}
									
									Item parentItem = parentMapByChildId.get(kendisChild.getTfsId());
									
									//CHECK FOR ANY PARENT CHANGE
									if(childIdsToRemovedMap.containsKey(kendisChild.getTfsId())) {
										childIdsToRemovedMap.remove(kendisChild.getTfsId());
									}
									// The parent is reassigned only when this run found the child
									// under a parent and the stored parent differs or is missing.
									if(PropertyValidator.isValid(parentItem) && (kendisChild.getParent() == null || kendisChild.getParent().getId() == null || !kendisChild.getParent().getId().equals(parentItem.getId()))) {
										itemUpdated = true;
										kendisChild.setParent(new Item(parentItem.getId()));
										needToCheckTeamContainer = true;
									}
									
									//sync Mapper (team container) changes
									if(needToCheckTeamContainer) {
										
										TeamContainer oldTeamContainer = null;
										if(PropertyValidator.isValid(kendisChild.getTeamContainers())) {
											// Only the first team container is treated as the old
											// one.
											oldTeamContainer = kendisChild.getTeamContainers().get(0);
										}
										
										HashMap<String,Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(kendisChild, parentItem, session, iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);
										boolean oldSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("oldSubItemMappingFound");
										boolean newSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer)matchingItemSyncMappersResult.get("teamContainer");
										
										// A container without an id is new. It gets a fresh
										// ObjectId, and its parent is queued for saving once,
										// tracked by duplicationCheckMap.
										if(newSubItemMappingFound && newTeamContainer.getId() == null) {
											//new container is created, lets add it
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											if(duplicationCheckMap.get(parentItem.getId()) == null) {
												duplicationCheckMap.put(parentItem.getId(), parentItem.getId());
												parentItemsToSave.add(parentItem);
											}
										}
										
										// When neither the old nor the new mapping matched, the
										// child keeps only its previous first container.
										if(!oldSubItemMappingFound && !newSubItemMappingFound && oldTeamContainer != null) {
											//old Item is mapped, ulimately we should retain that one
											kendisChild.setTeamContainers(new ArrayList<TeamContainer>());
											kendisChild.getTeamContainers().add(oldTeamContainer);
										}
										
										// Records the change from the old container id to the new
										// one, so that ItemLinks can be repointed after all chunks
										// are done.
										if(PropertyValidator.isValid(oldTeamContainer) && PropertyValidator.isValid(newTeamContainer) && !oldTeamContainer.getId().equals(newTeamContainer.getId()) && !isReadOnly) {
											//team container changes so needed to update the links
											teamContainerChangeMap.put(oldTeamContainer.getId(), newTeamContainer.getId());
										}
									}
									
									if(itemUpdated) {
										childrenItemsToSave.add(kendisChild);
										
										if(isReadOnly) {
											ro_updatedOrNewChildMap.put(kendisChild.getTfsId(), kendisChild.getTfsId());
											ro_updatedOrNewParentMap.put(parentItem.getTfsId(), parentItem.getTfsId());
										}
									}
								}
							} else {
								Map<String, Object> itemMap = getKendisItemFromTFSItem(session, null, itemObject, tfsFields, extraFields, tfsProjectsMapById, tfsProjectsMapByName);
								Item newItem = null;
								if(itemMap.containsKey("item")) {
									//only add the matching item
									
									newItem = (Item)itemMap.get("item");
									
									boolean isValid = false;
									try {
										isValid = isItemValidToAddForSession(newItem, session);
									} catch(Exception e) {
										LOGGER.error(StringUtils.getTraceString(e));
									}
									if(isValid) {
									
										newItem.setType(Item.USER_STORY);
										newItem.setSessionBoards(new ArrayList<SessionBoard>());
										newItem.getSessionBoards().add(new SessionBoard(sessionBoardId));
										newItem.setTfsRelations(new ArrayList<Map<String, String>>());
										
										if(PropertyValidator.isValid(filter)) {
											newItem.setTfsFilter(filter.getTfsId());
										}
										
										if(isReadOnly) {
											ro_childrenAdded.add(newItem.getTfsId());
											ro_updatedOrNewChildMap.put(newItem.getTfsId(), newItem.getTfsId()); //since we are not considering any field changes while checking readOnly
										}
										kendisIdMapByTfsId.put(newItem.getTfsId(), newItem.getId());
										
										if(PropertyValidator.isValid(filter) && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
											newItem.setFetchedBy(filter.getFilterFetchedBy());
										} else {
											newItem.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
										}
							
										JSONArray relationsArray = null;
										if(!itemObject.isNull("relations")) {
											relationsArray = itemObject.getJSONArray("relations");
										}
										
										if(PropertyValidator.isValid(relationsArray)) {
											
											//Check for dependencies
											List<String> depRelations = session.getJiraLinkTypes();
											if(relationsArray != null) { 
												for(int ind=0;ind<relationsArray.length();ind++) {
													JSONObject relationObject = relationsArray.getJSONObject(ind);
													String rel = relationObject.getString("rel");
													
													String relURL = relationObject.getString("url");
													
													String itemId = relURL.substring(relURL.lastIndexOf("/")+1);
													
													if(PropertyValidator.isValid(depRelations) && depRelations.contains(rel)) {
														ItemJiraDependency newDep = createJirDepdency(newItem, rel, relURL);
														if(newDep != null) {
															jiraDependenciesToSave.add(newDep);
															if(newItem.getJiraDependencies() == null) {
																newItem.setJiraDependencies(new ArrayList<ItemJiraDependency>());
															}
															newItem.getJiraDependencies().add(newDep);
															
															newItem.getTfsRelations().add(relationToMap(rel, itemId, relURL));
														}
													}
												}
											}
											
										}
										
										
										Item parentItem = parentMapByChildId.get(newItem.getTfsId());
										newItem.setParent(new Item(parentItem.getId()));
										
										if(isReadOnly) {
											ro_updatedOrNewParentMap.put(parentItem.getTfsId(), parentItem.getTfsId()); //since we are not considering any field changes while checking readOnly
										}
										
										//sync Mapper (team container) changes
										HashMap<String,Object> matchingItemSyncMappersResult = findMatchingItemSyncMappersOfItem(newItem, parentItem, session, iterationPath, areaPath, syncMappersMapByTeamSrintId, syncMappersMapByIterationPath, tfsTeamMappingMapByTeamId);
										boolean newSubItemMappingFound = (Boolean)matchingItemSyncMappersResult.get("newSubItemMappingFound");
										TeamContainer newTeamContainer = (TeamContainer)matchingItemSyncMappersResult.get("teamContainer");
										if(newSubItemMappingFound && newTeamContainer.getId() == null) {
											//new team container is created
											newTeamContainer.setId(ObjectId.get().toString());
											teamContainersToSave.add(newTeamContainer);
											if(duplicationCheckMap.get(parentItem.getId()) == null) {
												duplicationCheckMap.put(parentItem.getId(), parentItem.getId());
												parentItemsToSave.add(parentItem);
											}
										}
										
										childrenItemsToSave.add(newItem);
									}
								} else {
									LOGGER.debug("Child Item TFS Id : "+itemObject.getString("id")+" is skipped as board don't have Project : " + itemMap.get("project"));
								}
							}
						}
						
						//Save the child item first - then save it's new parent
						if(!isReadOnly && !isProcessFailed) {
							
							if(PropertyValidator.isValid(teamContainersToSave)) {
								teamContainerRepository.save(teamContainersToSave);
							}
							
							if(PropertyValidator.isValid(childrenItemsToSave)) {
								itemRepository.save(childrenItemsToSave);
								customRepositoryImpl.bulkLogs(sessionBoardId, null, childrenItemsToSave, null, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
							}
							
						}
						
					}
					
				}
				
				//Now save the parent
				if(!isReadOnly && !isProcessFailed) {
					if(PropertyValidator.isValid(parentItemsToSave)) {
						itemRepository.save(parentItemsToSave);
						customRepositoryImpl.bulkLogs(sessionBoardId, parentItemsToSave, null, null, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					}
					
					//Remove children
					Set<String> childIdsToRemoved = childIdsToRemovedMap.keySet();
					if(PropertyValidator.isValid(childIdsToRemoved)) {
						
						List<Item> _storiesDeleted = itemRepository.deleteByIdIn(childIdsToRemoved);
						customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _storiesDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					}
					
				} else if(isReadOnly) {
					//set read only
					Set<String> childIdsToRemoved = childIdsToRemovedMap.keySet();
					for(String key : childIdsToRemoved) {
						ro_childrenRemoved.add(childIdsToRemovedMap.get(key).getTfsId());
					}
					
				}
			}
			
		}
		
		// Parents are removed only after all chunks, and only if nothing failed. When the
		// deleteParent map passes PropertyValidator.isValid, parents missing from it are kept.
		// Removing a parent also deletes its children on this board.
		if(!isReadOnly) {
			if(!isProcessFailed) {
				//Remove parents
				Set<String> parentIdsToRemoved = parentIdsToRemovedMap.keySet();
				if(PropertyValidator.isValid(parentIdsToRemoved)) {
					
					Set<String> newTempSet = new HashSet<String>(parentIdsToRemoved);
					for(String key : newTempSet) {
						Item item = parentIdsToRemovedMap.get(key);
						if(PropertyValidator.isValid(checkedMapDeleteParents) && !checkedMapDeleteParents.containsKey(item.getTfsId())) {
							parentIdsToRemovedMap.remove(key);	
						}
					}
				}
				
				parentIdsToRemoved = parentIdsToRemovedMap.keySet();
				if(PropertyValidator.isValid(parentIdsToRemoved)) {
					List<Item> _featuresDeleted = itemRepository.deleteByIdIn(parentIdsToRemoved);
					List<Item> _storiesDeleted = itemRepository.deleteBySessionBoardsIdInAndParent_IdIn(sessionBoardId, parentIdsToRemoved);
					
					customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _featuresDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					customRepositoryImpl.bulkLogs2(sessionBoardId, null, null, _storiesDeleted, UserContextUtil.getUserContext().getCurrentCompany().getTenant());
					
				}
				
				autoOpenCloseItemLinks(session, autoCloseLinksOfItems, autoCloseLinksOfSubItems, autoOpenLinksOfItems, autoOpenLinksOfSubItems, autoCloseLinksOfItemIds, autoOpenLinksOfItemIds);
				
				if(!teamContainerChangeMap.isEmpty()) {
					Set<String> keys = teamContainerChangeMap.keySet();
					
					// Matches links by source or target container, and rewrites each end
					// independently.
					List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(keys, keys);
					if(PropertyValidator.isValid(itemLinks)) {
						for(ItemLink link : itemLinks) {
							if(teamContainerChangeMap.containsKey(link.getSourceTeamContainerId())) {
								link.setSourceTeamContainerId(teamContainerChangeMap.get(link.getSourceTeamContainerId()));
							}
							if(teamContainerChangeMap.containsKey(link.getTargetTeamContainerId())) {
								link.setTargetTeamContainerId(teamContainerChangeMap.get(link.getTargetTeamContainerId()));
							}
						}
						
						itemLinkRepository.save(itemLinks);
					}
				}
				
				//itemIds in jira dependencies
				if(PropertyValidator.isValid(jiraDependenciesToSave)) {
					// Target ids are resolved through the TFS-to-Kendis map built in this run. A
					// dependency whose target was not seen keeps its current targetItemId.
					for(ItemJiraDependency link : jiraDependenciesToSave) {
						if(kendisIdMapByTfsId.containsKey(link.getTargetTFSItem().getTfsId())) {
							link.setTargetItemId(kendisIdMapByTfsId.get(link.getTargetTFSItem().getTfsId()));
						}
					}
					itemJiraDependencyRepository.save(jiraDependenciesToSave);
				}
				
			}
		} else {
			//read only: collect the removed parents
			Set<String> parentIdsToRemoved = parentIdsToRemovedMap.keySet();
			for(String key : parentIdsToRemoved) {
				ro_parentRemoved.add(parentIdsToRemovedMap.get(key).toSimpleObject());
			}
		}
		
		// Results are stored only when nothing failed, under the same key that the write pass
		// reads at the top.
		if(isReadOnly && !isProcessFailed) {
			if(PropertyValidator.isValid(resyncProcessId) && PropertyValidator.isValid(filter)) {
				//store it for the next run
				String key = resyncProcessId + ":" + filter.getTfsId();
				HashMap<String,Object> tempMap = new HashMap<String, Object>(); 
				tempMap.put("updatedOrNewParent", ro_updatedOrNewParentMap);
				tempMap.put("updatedOrNewChild", ro_updatedOrNewChildMap);
				tempMap.put("validParentMap", ro_validParentMap);
				tempMap.put("validChildMap", ro_validChildMap);
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					MongoSyncUtils.storeData(key, mapper.writeValueAsString(tempMap), mongoConfig);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
			
			try { 
				//logging data
				HashMap<String, HashMap<String, Object>> data = new HashMap<String, HashMap<String,Object>>(); 
				// Results are grouped under "Other Items" when there is no filter or when the
				// filter id contains "AddExisting". Otherwise they are grouped under the filter
				// id.
				String key = "Other Items";
				if(PropertyValidator.isValid(filter)  
					&& !filter.getId().contains("AddExisting")
					) { 
					key = filter.getId(); 
				}
				data.put(key, new HashMap<String,Object>());
				
				data.get(key).put("missingParent", ro_parentRemoved);
				data.get(key).put("missingChild", ro_childrenRemoved);
				data.get(key).put("newParent", ro_parentAdded);
				data.get(key).put("newChild", ro_childrenAdded);
				if(PropertyValidator.isValid(newProjects)) {
					data.get(key).put("newProjects", newProjects);
				}
				
				pushProgressUpdates("ResyncLogging", syncId, gson.toJson(data), true);
				LOGGER.debug(" :: ResyncLogging  ");
			} catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				HashMap<String, Object> exp = new HashMap<String, Object>();
				exp.put("kendisError", e);
				onResyncError(syncId, gson.toJson(exp), sessionBoardId, isReadOnly);
			}
			
		}
		
		// Always returns null.
		return null;
	}

}
