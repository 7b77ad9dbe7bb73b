package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
	
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private AlmAccountRepository almAccountRepository;
	
	@Autowired
	private ALMSyncService almSyncService;
	
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;
	
	@Autowired 
	private ItemRepository itemRepository;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> savejiraFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody)
			throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		List<HashMap<String, String>> selectedFields = (List<HashMap<String, String>>) requestBody.get("selectedFields");
		List<String> unSelectedFields = (List<String>) requestBody.get("unSelectedFields");
		
		WorkSpace workspace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		
		if(PropertyValidator.isValid(workspace)) {
			
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			
			if(PropertyValidator.isValid(mappings)) {
				
				for(AlmHierarchyLevelMapping level : mappings) {
					// Every mapping gets the same selectedFields list, and its id set is rebuilt
					// from scratch from each field's "id" entry.
					level.setJiraFields(selectedFields);
					level.setJiraFieldsIds(new HashSet<String>());
					for(Map<String, String> field: selectedFields) {
						level.getJiraFieldsIds().add((String)field.get("id"));
					}
				}
				
				
				almHierarchyLevelMappingRepository.save(mappings);
				// "levels" is returned only when mappings were found; otherwise the result map is
				// empty.
				result.put("levels", hierarchyLevels);
			}
			
		}
		
		//make jira field un selected, so should be removed from board columns.
		if(PropertyValidator.isValid(workspace) && PropertyValidator.isValid(workspace.getBacklogSettingsMap()) && PropertyValidator.isValid(unSelectedFields) && !unSelectedFields.isEmpty()) {
			// Unselected fields are removed in place from each settings' column and default-field
			// lists, then the workspace is saved once. It is saved only when there is at least one
			// unselected field.
			Map<String,BacklogSettings> backlogSettingsMap = workspace.getBacklogSettingsMap();
			for(BacklogSettings backlogSettings: backlogSettingsMap.values()) {
				
				if(PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
					List<String> backlogItemColumns = backlogSettings.getBackLogItemsColumns();
					backlogItemColumns.removeAll(unSelectedFields);
				}
				
				if(PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
					List<String> defaultJiraFields = backlogSettings.getDefaultJiraFields();
					defaultJiraFields.removeAll(unSelectedFields);
				}
			}
			workSpaceRepository.save(workspace);
		}
		
		return result;
	}

	@Override
	public Map<String, Object> getAllJiraFields(String almId) {
		Map<String, Object> result = new HashMap<String, Object>();
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));
		return result;
	}
	
	public void unlinkItemsReursively(List<String> itemIds){
		
		// Ids are queried in batches of 100 so each $in stays bounded. The list is copied because
		// partition returns views of the list it is given.
		List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<>(itemIds), 100); 
		ArrayList<String> childIds = new ArrayList<String>();
		for(List<String> subSetOfItemIds: subSetsOfItemIds){
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);		
			for(BacklogItem item: items){
				// For each art that has children, the art link is dropped and that art's child ids
				// are gathered for the next level.
				Set<String> artIds = item.getChildRelationMap().keySet();
				for(String artId: artIds){
					item.getArtRelationMap().remove(artId);
					item.fillChildrenIds(childIds, item.getChildRelationMap().get(artId));
				}					
			}
			backlogItemRepository.save(items);
		}
		
		// Recursion goes one level down per call and stops when a level yields no children.
		if(PropertyValidator.isValid(childIds)){
			unlinkItemsReursively(childIds);
		}
	}

	@Override
	public void unlinkBacklogItemFromPi(Item item, boolean delete) {
		
		try {
			BacklogItem backlogItem = backlogItemRepository.findById(item.getKendisId());
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();
			// Only the item's first session board is unlinked; an item with no session board
			// throws here, and the catch below logs it.
			backlogItem.removeBoardLink(item.getSessionBoards().get(0).getId(), item.getSessionBoards().get(0).getSession().getId(), removedArtIds, removedBoardIds );
			// With delete, the whole child subtree is also detached from its arts before the item
			// is saved.
			if(delete){
				//if a feature, remove its children
				ArrayList<String> childIds = new ArrayList<String>();
				Set<String> artIds = backlogItem.getChildRelationMap().keySet();
				for(String artId: artIds){
					backlogItem.getArtRelationMap().remove(artId);
					backlogItem.fillChildrenIds(childIds, backlogItem.getChildRelationMap().get(artId));
				}	
				
				unlinkItemsReursively(childIds);					
			}
			backlogItemRepository.save(backlogItem);
			List<String> ids = new ArrayList<String>();
			ids.add(backlogItem.getId());
			// removeId true also clears kendisId on the matching board items, unlike the unsync
			// path, which keeps it.
			unlinkBacklogItemFromPi(backlogItem.getTenant(), true, ids, removedArtIds, removedBoardIds);
		} 
		catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void unlinkBacklogItemFromPi(String tenant, boolean removeId, List<String> backlogItemIds, List<String> artIds, List<String> remvedBoardLinks) {
		try {
			Query query = new Query();
			// Without removed board ids the update reaches every board item with these kendisIds
			// in the tenant.
			query.addCriteria(Criteria.where("kendisId").in(backlogItemIds));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			if(remvedBoardLinks != null && PropertyValidator.isValid(remvedBoardLinks)){
				query.addCriteria(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(remvedBoardLinks)));
			}
			query.addCriteria(Criteria.where("fields.artRelationMap").exists(true));
			
			Update update = new Update();
			if(removeId){
				update.unset("kendisId");
			}
			// Each art gets its own $unset on a dotted path, so other arts' entries in
			// artRelationMap are kept.
			for( String artId: artIds){
				update.unset("fields.artRelationMap."+artId);
			}
			mongoTemplate.updateMulti(query, update, Item.class);
		} catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Runs only for items with a Kendis key and no ALM account. Each board id B in kendisOnly maps
	 * kendisId to an index in boardItems; the key B + "_UserStory" does the same for the item's
	 * parent and children on that board. Errors are logged, not thrown.
	 */
	@Override
	public void saveBacklogItemToPi(String artId, BacklogItem backlogItem, Map<String,Boolean> skipBoards){
		try {
			
			if(backlogItem.getKendisKey() != null && backlogItem.getAlmAccountId() == null){
				if(PropertyValidator.isValid(backlogItem.getBoardRelations())){
					
					String cKey = "_"+Item.Type.UserStory.name();
					Set<String> ids=new HashSet<>();
					Set<String> childIds = new HashSet<>();
					BacklogItem parent = null;
					Map<String,Map<String,Integer>> kendisOnly = new HashMap<>();
					Map<String,Map<String,Boolean>> kendisChild = new HashMap<>();
					Map<String,String> sessionIdMap = new HashMap<>();
					Set<String> boardIds = new HashSet<String>();
					Set<ObjectId> sessionIds = new HashSet<ObjectId>();
					for(BaseItemLink link:backlogItem.getBoardRelations()){
						sessionIds.add(new ObjectId(link.getSessionId()));
					}
					
					//get PI board ids for sessions
					Query query = new Query();
					query.fields().include("_id");
					query.fields().include("activeSessionBoard");
					query.addCriteria(Criteria.where("archive").is(false));
					query.addCriteria(Criteria.where("_id").in(sessionIds));
					DBCursor cursor = mongoTemplate.getCollection(KendisUtils.dbName(Session.class)).find(query.getQueryObject());
					while(cursor.hasNext()){
						DBObject dbo = cursor.next();
						if(PropertyValidator.isValid(dbo) && dbo.containsField("activeSessionBoard")){
							
							String bid = (String) dbo.get("activeSessionBoard");
							sessionIdMap.put(bid, String.valueOf(dbo.get("_id")));
							// A skipped board stays in sessionIdMap but not in boardIds, so none
							// of its items are loaded, created or saved.
							if(skipBoards != null && Boolean.TRUE.equals(skipBoards.get(bid))){
								continue;
							}
							boardIds.add(bid);
							// Null placeholders mark each board as seen; the maps themselves are
							// created on first use.
							kendisOnly.put(bid, null);
							kendisOnly.put(bid+cKey, null);
							kendisChild.put(bid, new HashMap<>());
						}
					}
					
					//get child ids
					if(backlogItem.getChildRelationMap() != null){
						Collection<List<BaseItemLink>> children = backlogItem.getChildRelationMap().values();
						for(List<BaseItemLink> list : children){
							for(BaseItemLink vo: list){
								ids.add(vo.getBacklogItemId().toString());
								childIds.add(vo.getBacklogItemId().toString());
							}
						}
					}
					
					//get parent
					if(backlogItem.getParentRelationMap() != null){
						Collection<List<BaseItemLink>> parents = backlogItem.getParentRelationMap().values();
						for(List<BaseItemLink> list : parents){
							for(BaseItemLink vo: list){
								ids.add(vo.getBacklogItemId().toString());
								parent = backlogItemRepository.findById(vo.getBacklogItemId().toString());
								// Only the first parent link is used; this break and the one below
								// leave both loops.
								break;
							}
							if(parent != null){
								break;
							}
						}
					}
					
					//get item and its sub items in this session
					ids.add(backlogItem.getId());
					List<Item> boardItems = itemRepository.findBySessionBoardsIdInAndKendisIdInAndJiraIdIsNullAndTfsIdIsNull(boardIds,ids);
					
					for(int i=0;i<boardItems.size();i++){
						Item piItem = boardItems.get(i);
						piItem.setSuspendActivity(true);
						String bidUS = null;
						String bid = piItem.getSessionBoards().get(0).getId();
						// Any item other than the backlog item itself is indexed under the
						// "_UserStory" key, and is recorded in kendisChild so that child is not
						// created twice later.
						if(!piItem.getKendisId().equals(backlogItem.getId())){
							bidUS = bid;
							bid = bid +cKey;
						}
						if(kendisOnly.get(bid) == null){
							kendisOnly.put(bid, new HashMap<>());
						}
						kendisOnly.get(bid).put(piItem.getKendisId(), i);
						
						//add extra mapping for userstory items
						if(bidUS != null){
							if(kendisChild.get(bidUS) == null){
								kendisChild.put(bidUS, new HashMap<>());
							}
							kendisChild.get(bidUS).put(piItem.getKendisId(), true);
						}
					}
					
					for(String bid: boardIds){
						String id = backlogItem.getId();
						Integer current=null,other=null;
						String sub = bid+cKey;
						Map<String,Integer> map1 = kendisOnly.get(bid);
						Map<String,Integer> map2 = kendisOnly.get(sub);
						if(map1 != null){
							current = map1.get(id);
						}
						if(map2 != null){
							other = map2.get(id);
						}
						
						int cacheNew=-1;
						
						//not found at current or sub backlog
						if(current==null && other==null){
							cacheNew=0;
						}
						//not found at none
						else if(current==null && !backlogItem.getId().equals(boardItems.get(other).getKendisId())){
							cacheNew=1;
						}
						//update current
						else if(current!=null && backlogItem.getId().equals(boardItems.get(current).getKendisId())){
							backlogItem.convertToPiItem(boardItems.get(current), parent,null);
						}
						//update userstory
						else if(other!=null && backlogItem.getId().equals(boardItems.get(other).getKendisId())){
							backlogItem.convertToPiItem(boardItems.get(other), parent,null);
						}
						
						if(cacheNew > -1){
							Item item = backlogItem.convertToPiItem(null, parent, new SessionBoard(bid));
							putPiItemInList(bid,item,boardItems,kendisOnly);	
							// A new item becomes a UserStory only if its parent is already a
							// Feature on this board; otherwise it keeps the type set by
							// convertToPiItem.
							if(cacheNew < 1 && parent != null && kendisOnly.get(sub) != null){
								Integer index = kendisOnly.get(sub).get(parent.getId());
								if(index != null && index < boardItems.size() && Item.Type.Feature.name().equals(boardItems.get(index).getType())){
									item.setType(Item.Type.UserStory.name());
									item.setParent(boardItems.get(index));
								}
							}
						}
					} 
					
					//save updates
					Map<String,BacklogItem> partialItems = new HashMap<>();
					Set<String> subItemItems = new HashSet<>();
					List<BacklogItem> subItems = backlogItemRepository.findByIdIn(childIds);
					for(BacklogItem child: subItems){
						//save items of all release trains
						for(String bid: boardIds){
							// Children already on this board were updated in place, so no second
							// story is created for them.
							Map<String,Boolean> boardChild = kendisChild.get(bid);
							if(boardChild != null && Boolean.TRUE.equals(boardChild.get(child.getId()))){
								continue;
							}
							Integer indexP = kendisOnly.get(bid).get( backlogItem.getId() );
							// The index check guards against stale entries, since boardItems only
							// grows while kendisOnly is filled.
							if(indexP != null && indexP < boardItems.size()){
								Item story =null;
								story = child.convertToPiItem(null, backlogItem, new SessionBoard(bid));
								story.setType(Item.Type.UserStory.name());
								story.setParent(boardItems.get(indexP));
								putPiItemInList(bid+cKey,story,boardItems,kendisOnly);
								// The backlog link is written only when an art id is given and the
								// board's session was found.
								if(artId != null && sessionIdMap.get(bid) != null){
									child.linkToBoard(artId, bid, sessionIdMap.get(bid));
									partialItems.put(child.getId(), child);
									subItemItems.add(child.getId());
								}
							}
						}
					}
					// New and updated items are saved together in one call, all with
					// suspendActivity set.
					itemRepository.save(boardItems);
					if(PropertyValidator.isValid(subItemItems)){
						customRepositoryImpl.savePartialPiLinksInBacklog(null, subItemItems, partialItems);	
					}
					
				}
			}
		} catch (Exception e) {
			LOGGER.error("DEV-10253 Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	private void putPiItemInList(String key, Item item, List<Item> baordItems, Map<String,Map<String,Integer>> kendisOnly) {
		item.setSuspendActivity(true);
		baordItems.add(item);
		// The item was just appended, so its index is the last one; storing it lets later lookups
		// on this key find the new item.
		int i=baordItems.size() -1;
		if(kendisOnly.get(key) == null){
			kendisOnly.put(key, new HashMap<>());
		}
		kendisOnly.get(key).put(baordItems.get(i).getKendisId(), i);
	}

	@SuppressWarnings("unchecked")
	public void unsyncBacklogItem(BacklogItem backlogItem, Map<String, Object> linkedArts, Map<String, Object> unLinkedArts) {
		
		if(unLinkedArts != null && !unLinkedArts.isEmpty()){
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();
			List<String> ids = new ArrayList<String>();
			Set<String> keys = unLinkedArts.keySet();
			ids.add(backlogItem.getId());
			for(String k : keys){
				Map<String,Object> link = (Map<String,Object>)unLinkedArts.get(k);
				// Each unlinked entry must carry "sessionBoardId" and "sessionId"; removeBoardLink
				// collects the affected art and board ids used below.
				backlogItem.removeBoardLink((String)link.get("sessionBoardId"), (String)link.get("sessionId"), removedArtIds, removedBoardIds);
			}
			unlinkBacklogItemFromPi(backlogItem.getTenant(), false, ids, removedArtIds, removedBoardIds);
		}
	}
	
}
