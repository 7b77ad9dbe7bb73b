package com.bradevan.safe.service;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Syncs backlog items with PI board items in both directions.
 */
@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	private final static Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
	
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private ItemRepository itemRepository;
		
	/**
	 * save the backlogItem to Pi board based on pi board relations
	 * 
	 * @param artId - linked art id, child items get linked to the board when given
	 * @param backlogItem
	 * @param skipBoards - boards to skip, they already have the PI board item for this backlog item
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void saveBacklogItemToPi(String artId, BacklogItem backlogItem, Map<String, Boolean> skipBoards) {
		try {
			
			// Items without a kendis key, items with an ALM account, and items with no board
			// relations are left alone.
			if(backlogItem.getKendisKey()==null || backlogItem.getAlmAccountId()!=null || 
					!PropertyValidator.isValid(backlogItem.getBoardRelations())) {
				// not valid or linked to an ALM account, no need to be in pi board
				return;
			}
			String cKey = "_"+Item.Type.UserStory.name();
			Set<String> ids = new HashSet<String>();
			Set<String> childIds = new HashSet<String>();
			BacklogItem parent = null;
			// package board and kendis id (child/parent) mapping to index for easy search
			Map<String, Map<String, Integer>> kendisOnly = new HashMap<String, Map<String,Integer>>();
			// save board n boolean flag whether kendisId has item
			Map<String, Map<String, Boolean>> kendisChild = new HashMap<String, Map<String,Boolean>>();
			// board session id mapping
			Map<String, String> sessionIdMap = new HashMap<String, String>();
			
			Set<String> boardIds =new HashSet<String>();
			Set<ObjectId> sessionIds =new HashSet<ObjectId>();
			// fetch board Ids for sessions
			for (BaseItemLink link : backlogItem.getBoardRelations()) {
				// A session id that is not a valid ObjectId throws here and the whole sync ends in
				// the catch below.
				sessionIds.add(new ObjectId(link.getSessionId()));
			}
			Query query =new Query();
			query.fields().include("_id");
			query.fields().include("activeSessionBoard");
			query.addCriteria(Criteria.where("archive").is(false));
			
			query.addCriteria(Criteria.where("_id").in(sessionIds));

			DBCursor cursor = mongoTemplate.getCollection(KendisUtils.dbName(Session.class)).find(query.getQueryObject());

			while (cursor.hasNext()) {
				DBObject dbo = cursor.next();
				if(PropertyValidator.isValid(dbo) && dbo.containsField("activeSessionBoard")) {
					String bid = (String) dbo.get("activeSessionBoard");
					sessionIdMap.put(bid, String.valueOf(dbo.get("_id")));
					// skip board for this session provided in skip boards.
					if(skipBoards==null || !Boolean.TRUE.equals(skipBoards.get(bid))) {
						boardIds.add(bid);
						kendisOnly.put(bid, null);
						kendisOnly.put(bid+cKey, null);
						kendisChild.put(bid, new HashMap<String, Boolean>());
					}
				}
			}
			
			if(backlogItem.getChildRelationMap()!=null) {
				Collection<List<BaseItemLink>> children = backlogItem.getChildRelationMap().values();
				for (List<BaseItemLink> list : children) {
					for (BaseItemLink vo : list) {
						// save id in set for parent or child search
						ids.add(vo.getBacklogItemId().toString());
						childIds.add(vo.getBacklogItemId().toString());
					}
				}
			}
			if(backlogItem.getParentRelationMap()!=null) {
				Collection<List<BaseItemLink>> parents = backlogItem.getParentRelationMap().values();
				for (List<BaseItemLink> list : parents) {
					for (BaseItemLink vo : list) {
						// save id in set for parent or child search
						ids.add(vo.getBacklogItemId().toString());
						parent = backlogItemRepository.findById(vo.getBacklogItemId().toString());
						break;
					}
					if(parent!=null) {
						break;
					}
				}
			}
			ids.add(backlogItem.getId());
			
			// find only kendis collection items for all sessionIds present in the session boards
			List<Item> boardItems = itemRepository.findBySessionBoardsIdInAndKendisIdInAndJiraIdIsNullAndTfsIdIsNull(boardIds,ids);
			// map item to its board 
			for(int i=0;i<boardItems.size();i++) {
				Item piItem = boardItems.get(i);
				piItem.setSuspendActivity(true);
				String bidUS = null;
				// Only the first session board of an item is used to place it.
				String bid = piItem.getSessionBoards().get(0).getId();
				// Items whose kendis id is not this backlog item (its parents or children) are
				// indexed under the board id plus "_UserStory" (e.g. "b1" becomes "b1_UserStory"),
				// so one board keeps two separate lookups.
				if(!piItem.getKendisId().equals(backlogItem.getId())) {	// if kendis id not same as this backlog id
					bidUS = bid;
					bid+=cKey;
				}
				if(kendisOnly.get(bid)==null) {
					kendisOnly.put(bid, new HashMap<String, Integer>());
				}
				kendisOnly.get(bid).put(piItem.getKendisId(), i);
				if(bidUS!=null) {
					if(kendisChild.get(bidUS)==null) {
						kendisChild.put(bidUS, new HashMap<String, Boolean>());
					}
					kendisChild.get(bidUS).put(piItem.getKendisId(),true);
				}
			}
			// to build/update PI board item which will link to the backlog item
			for(String bid:boardIds) {
				String id = backlogItem.getId();
				Integer current = null;
				Integer other = null;
				String sub = bid+cKey;
				Map<String, Integer> map1 = kendisOnly.get(bid);
				Map<String, Integer> map2 = kendisOnly.get(sub);
				if(map1!=null) {
					current = map1.get(id);
				}
				if(map2!=null) {
					other = map2.get(id);
				}
				// -1 means an existing PI item is updated in place; 0 or 1 means a new PI item is
				// created for this board.
				int cacheNew = -1;
				if(current==null && other==null) {
					cacheNew = 0;
				}else if(current==null && !backlogItem.getId().equals(boardItems.get(other).getKendisId())) {
					cacheNew = 1;
				}else if(current!=null && backlogItem.getId().equals(boardItems.get(current).getKendisId())) {
					backlogItem.convertToPiItem(boardItems.get(current), parent, null);
				}else if(other!=null && backlogItem.getId().equals(boardItems.get(other).getKendisId())) {
					backlogItem.convertToPiItem(boardItems.get(other), parent, null);
				}				
				
				if(cacheNew>-1) {
					Item item = backlogItem.convertToPiItem(null, parent, new SessionBoard(bid));
					putPiItemInList(bid, item, boardItems, kendisOnly);
					// Only a brand-new item (cacheNew 0) is re-typed as a UserStory under its
					// parent, and only when the parent already sits on this board as a Feature.
					if(cacheNew<1 && parent!=null && kendisOnly.get(sub)!=null) {
						Integer index = kendisOnly.get(sub).get(parent.getId());
						if(index!=null && index<boardItems.size() && Item.Type.Feature.name().equals(boardItems.get(index).getType())) {
							// parent item is feature, and board already has it, so associate with parent with UserStory
							item.setType(Item.Type.UserStory.name());
							item.setParent(boardItems.get(index));
						}
					}
				}
			}
			

			// save PI board items which has no link and convert to link and attach
			Map<String,BacklogItem> partialItems = new HashMap<String, BacklogItem>();
			Set<String> subItemItems = new HashSet<String>();
			List<BacklogItem> subItems = backlogItemRepository.findByIdIn(childIds);
			for (BacklogItem child : subItems) {
				for (String bid : boardIds) {
					
					// A child that already has an item on this board is not created again.
					Map<String, Boolean> boardChild = kendisChild.get(bid);
					if(boardChild!=null && Boolean.TRUE.equals(boardChild.get(child.getId()))) {
						continue;
					}
					
					// will create/update
					// index of the parent within the linked board
					Integer indexP = kendisOnly.get(bid).get(backlogItem.getId());
					// Children are only added to boards where this backlog item has its own PI
					// item, which becomes the story's parent.
					if(indexP==null || indexP>=boardItems.size()) {
						// parent has no item in this board
						continue;
					}
					Item story=null;
						
					story = child.convertToPiItem(null, backlogItem, new SessionBoard(bid));
					story.setType(Item.Type.UserStory.name());
					story.setParent(boardItems.get(indexP));
					
					putPiItemInList(bid+cKey, story, boardItems, kendisOnly);
					
					// Children are linked to the board only when an art id is given and the
					// board's session is known.
					if(artId!=null && sessionIdMap.get(bid)!=null) {
						// link the child to the board, its partial links are saved below
						child.linkToBoard(artId, bid, sessionIdMap.get(bid));
						partialItems.put(child.getId(), child);
						subItemItems.add(child.getId());
						
					}
				}
			}
			// save new items and also save/update already present items
			itemRepository.save(boardItems);
			
			if(PropertyValidator.isValid(subItemItems)) {
				// to process subItem
				customRepositoryImpl.savePartialPiLinksInBacklog(null, subItemItems, partialItems);
			}
		} catch (Exception e) {
			LOGGER.error("DEV-10253 Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}
	
	/**
	 * the method put the new item in list and link its index within the map
	 * @param key
	 * @param item
	 * @param baordItems
	 * @param kendisOnly
	 */
	private void putPiItemInList(String key,Item item, List<Item> baordItems, Map<String, Map<String, Integer>> kendisOnly) {
		
		item.setSuspendActivity(true);
		
		baordItems.add(item);
		// The index is taken after the append, so a list of 3 items stores 3 for the new one;
		// indexes stay valid because the list only grows.
		int i = baordItems.size()-1;
		if(kendisOnly.get(key)==null) {
			kendisOnly.put(key, new  HashMap<String, Integer>());
		}
		kendisOnly.get(key).put(baordItems.get(i).getKendisId(),i);
	}

	/**
	 * remove links for the backlog item
	 * @param backlogItem
	 * @param linkedArts
	 * @param unLinkedArts
	 */
	public void unsyncBacklogItem(BacklogItem backlogItem, Map<String, Object> linkedArts, Map<String, Object> unLinkedArts) {
		if(unLinkedArts!=null && !unLinkedArts.isEmpty()) {
			
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();
			List<String> ids = new ArrayList<String>();
			Map<String,Object> link;
			Set<String> keys = unLinkedArts.keySet();
			ids.add(backlogItem.getId());
			for (String k : keys) {
				// Each unlinked art value must be a map holding "sessionBoardId" and "sessionId",
				// or the cast fails.
				link = (Map<String, Object>) unLinkedArts.get(k);
				backlogItem.removeBoardLink((String)link.get("sessionBoardId"), 
						(String)link.get("sessionId"), removedArtIds, removedBoardIds);
			}
			// Only this backlog item's id is unlinked, using the art and board ids collected by
			// removeBoardLink.
			unlinkBacklogItemFromPi(backlogItem.getTenant(), false,ids, removedArtIds, removedBoardIds);
		}
	}

	/**
	 * @param item to save
	 * @param linkedArts - newly linked arts
	 * @param unLinkedArts - unlinked arts, each entry a map with "sessionBoardId" and "sessionId"
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void savePiItemToBackLog(Item item, Map<String, Object> linkedArts, Map<String, Object> unLinkedArts) {
		try {
			String parentKendisId = null;
			String parentId = null;
			boolean isNew,isKey;
			String key;
			BacklogItem backlogItem = null;
			BacklogItem parentItem = null;
			List<String> ids = new ArrayList<String>();
			Map<String, Integer> backlogItems = new HashMap<String, Integer>();
			Map<String, Boolean> skipBoards = new HashMap<String, Boolean>();
			List<BacklogItem> list = new ArrayList<BacklogItem>();
			key = null;
			// A stored externalKey takes precedence over the item's own keys.
			if(item.getFields()!=null && item.getFields().containsKey("externalKey")) {
				key = (String) item.getFields().get("externalKey");
			}
			
			// The fallbacks only apply when the item has no kendis id yet: kendisKey first, then
			// jiraKey.
			if(item.getKendisId()==null) {
				if(!PropertyValidator.isValid(key)) {
					key = item.getKendisKey();
				}
				if(!PropertyValidator.isValid(key)) {
					key = item.getJiraKey();
				}
			}
			if(Item.Type.UserStory.name().equals(item.getType())) {
				if(PropertyValidator.isValid(item.getParent())) {
					if(PropertyValidator.isValid(item.getParent().getKendisId()) ) {
						parentKendisId = item.getParent().getKendisId();
						parentId = item.getParent().getId();
					}else {
						Item prt = itemRepository.findItemFieldsById(item.getParent().getId());
						if(prt!=null) {
							if(PropertyValidator.isValid(prt.getKendisId())) {
								parentKendisId=prt.getKendisId();
							}
							parentId=item.getParent().getId();
						}
					}
				}
				// user story whose parent has no kendis id is not processed
				if(!PropertyValidator.isValid(parentKendisId)) {
					return;
				}
				
				ids.add(parentKendisId);
			}
			// only need when it has kendisId/parent kendisId/linked arts/un linked arts
			if(item.getKendisId()!=null) {
				ids.add(item.getKendisId());
			}else if((!PropertyValidator.isValid(linkedArts) || linkedArts.isEmpty())
					&& (!PropertyValidator.isValid(unLinkedArts) || unLinkedArts.isEmpty())) {
				// no kendisId no linked arts, no need to process
				return;
			}
			// get kendis alike items
			list = backlogItemRepository.findByAlmAccountIdIsNullAndIdIn(ids);
			// mapping with index
			for ( int i =0;i<list.size();i++) {
				backlogItems.put(list.get(i).getId(), i);
			}
			if(item.getKendisId()!=null && backlogItems.get(item.getKendisId())!=null) {
				backlogItem=list.get(backlogItems.get(item.getKendisId()));
			}
			if(parentKendisId!=null && list.size()>0) {
				parentItem=list.get(backlogItems.get(parentKendisId));
			}
			backlogItem=convertPiToBacklogItem(key, backlogItem, item);
			isNew = Boolean.TRUE.equals(backlogItem.getIsNew());
			isKey = false;
			// When no key was given, or it differs from the backlog item's kendis key, the backlog
			// key wins and isKey makes the PI item's keys get rewritten.
			if(!PropertyValidator.isValid(key) || !backlogItem.getKendisKey().equals(key)) {
				key=backlogItem.getKendisKey();
				isKey=true;
			}
			
			// A new backlog item is appended so the single save of the list persists it.
			if(isNew) {
				list.add(backlogItem);
				backlogItems.put(backlogItem.getId(), list.size()-1);
			}
			SessionBoard pi = null;
			if(PropertyValidator.isValid(item.getSessionBoards()) &&
					PropertyValidator.isValid(item.getSessionBoards().get(0)) && 
					PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
				pi = item.getSessionBoards().get(0);
			}
			// link the backlog item to the arts
			boolean isAnyLink = linkBacklogItemToArts(backlogItem, parentItem, item, pi, skipBoards, linkedArts, "backlogLevel");
			
			// unlink the backlog item from the arts
			unsyncBacklogItem(backlogItem, linkedArts, unLinkedArts);
			
			Update val = new Update();
			if(isNew || isKey) {
				val.set("kendisId", backlogItem.getId());
				val.set("kendisKey", key);
				val.set("jiraKey", key);
			}
			// A key-only change writes just the keys; fields are written only for new or linked
			// items.
			if(isNew||isAnyLink || isKey) {
				if(isNew || isAnyLink) {
					val.set("fields", item.getFields());
				}
				mongoTemplate.updateFirst(new Query(
						new Criteria().andOperator(
								Criteria.where("_id").is(item.getId())
								)), val, Item.class);
				// A push is only sent when a user context exists, addressed to its current
				// company.
				if(UserContextUtil.getUserContext()!=null) {
					JSONObject data = new JSONObject();
					JSONObject pushJson = new JSONObject();
					JSONObject metaMap = new JSONObject();
					
					data.put("itemId", item.getId());
					data.put("kendisKey", key);
					// For a new item this is the id assigned in convertPiToBacklogItem.
					data.put("kendisId", item.getKendisId());
					data.put("jiraKey", key);
					data.put("fields", item.getFields());
					
					if(parentId!=null) {
						data.put("parentId", parentId);
					}
					if(PropertyValidator.isValid(pi)) {
						metaMap.put("boardId", pi.getId());
					}
					metaMap.put("event", "NewKendisId");
					pushJson.put("type", item.getType());
					pushJson.put("push", "Self");
					pushJson.put("data", data);
					// metaMap is sent as a JSON string, not a nested object.
					pushJson.put("metaMap", metaMap.toString());
	
					PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(),pushJson.toString());
				}
			}
			// synchronise the sub items
			try {
				
				// Stories are only synced for a top-level item that is new or newly linked; a
				// failure here is logged on its own so the backlog save below still runs.
				if(parentItem==null && (isNew || isAnyLink)) {
					List<Item> stories = itemRepository.findByParentAndJiraIdIsNullAndTfsIdIsNull(item);
					for (Item us : stories) {
						us.setSuspendActivity(true);
						String _key =null;
						
						if(us.getKendisId()==null) {
							if(us.getKendisKey()!=null) {
								 _key = us.getKendisKey();
							}else if(us.getJiraKey()!=null) {
								 _key = us.getJiraKey();
							}
						}
						// convertPiToBacklogItem copies and writes into the item's fields, so they
						// must not be null.
						if(us.getFields()==null) {
							us.setFields(new HashMap<String, Object>());
						}
						// With a null backlog item this always builds a fresh BacklogItem with a
						// new id; the block below swaps in the existing kendis id and key, so the
						// save of the list writes onto that existing backlog item.
						BacklogItem child = convertPiToBacklogItem(_key, null, us);							
						boolean _isNew = Boolean.TRUE.equals(child.getIsNew());
						boolean _isKey = false;
						if(!PropertyValidator.isValid(_key) || !child.getKendisKey().equals(_key)) {
							_key=child.getKendisKey();
							_isKey=true;
						}
						
						// Reuse the story's kendis id and key only when it already had one.
						if(!Boolean.TRUE.equals(child.getIsNew()) && us.getKendisId()!=null) {
							child.setId(us.getKendisId());
							child.setKendisKey(us.getKendisKey());
						}
						
						if(_isKey || _isNew) {
							us.setKendisId(child.getId());
							us.setKendisKey(_key);
							us.setJiraKey(_key);
						}
						
						linkBacklogItemToArts(child, backlogItem, us, pi, skipBoards, linkedArts, "nextLevel");
						
						list.add(child);
					}
					
					itemRepository.save(stories);
				}
			}catch (Exception e) {
				LOGGER.error("DEV-10253 problem in converting pi stories backlog item child level");
				LOGGER.error(StringUtils.getTraceString(e));
			}
			backlogItemRepository.save(list);
			
			// A new child causes its parent backlog item to be resynced to the PI boards;
			// otherwise this item is synced, skipping the boards flagged in skipBoards.
			if(parentItem!=null && isNew) {
				// new child item, sync its parent backlog item to the pi boards
				saveBacklogItemToPi(null, parentItem, null);
			}else {
				saveBacklogItemToPi(null, backlogItem, skipBoards);
			}
		}catch(Exception ex) {
			LOGGER.error("DEV-10253 Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	
	/**
	 * copies the pi item's data into the backlog item, creating a new backlog item when none is given
	 * @param key
	 * @param backlogItem
	 * @param item
	 * @return the updated or new backlog item
	 */
	private BacklogItem convertPiToBacklogItem(String key, BacklogItem backlogItem, Item item) {
		
		if(backlogItem==null) {
			// Creating a backlog item needs a user context for the logged-in user.
			backlogItem = new BacklogItem(ObjectId.get().toString(), UserContextUtil.getUserContext().getLoggedInUser());
			
			// Only a PI item without a kendis id gets a generated key, is given the new id and is
			// marked new.
			if(item.getKendisId()==null) {
				
				backlogItem.setKendisKey(customRepositoryImpl.generateKey("K"));
				if(!PropertyValidator.isValid(key)) {
				}
				item.setKendisId(backlogItem.getId());
				item.setKendisKey(key);
				backlogItem.setIsNew(true);
			}
			backlogItem.setFields(new HashMap<String, Object>());
			backlogItem.setAlmFields(new HashMap<>());
			backlogItem.setArtRelationMap(new HashMap<>());
			backlogItem.setBoardRelations(new ArrayList<>());
		}
		if(!PropertyValidator.isValid(key)) {
		}
		
		backlogItem.setTitle(item.getTitle());
		backlogItem.setStatus(item.getStatus());
		// Missing story points are stored as 0.
		backlogItem.setStoryPoints(item.getStoryPoints()==null?0:item.getStoryPoints());
		backlogItem.setDescription(item.getDescription());
		// The PI item's fields must be non-null here.
		backlogItem.getFields().putAll(item.getFields());
		// externalLink is always overwritten, even with null.
		backlogItem.getFields().put("externalLink", item.getExternalReferenceURL());
		if(PropertyValidator.isValid(key)) {

			backlogItem.getFields().put("externalKey",key);
		 	// The key is written to both sides so later syncs find it as externalKey.
		 	item.getFields().put("externalKey",key);
		}
		
		// Only the date part is formatted, in the JVM's default time zone, followed by a literal
		// midnight-UTC suffix.
		SimpleDateFormat yyyy_mm_dd= new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");
		if(item.getStartDate()!=null) {			
			backlogItem.getFields().put("StartDate",yyyy_mm_dd.format(item.getStartDate()));
		}
		if(item.getEndDate()!=null) {			
			backlogItem.getFields().put("EndDate",yyyy_mm_dd.format(item.getEndDate()));
		}
		if(item.getDueDate()!=null) {

			backlogItem.getFields().put("DueDate",yyyy_mm_dd.format(item.getDueDate()));
		}
		
		// Relation maps live in their own properties, so copied fields never keep these keys.
		backlogItem.getFields().remove("artRelationMap");
		backlogItem.getFields().remove("childRelationMap");
		backlogItem.getFields().remove("parentRelationMap");
		return backlogItem;
	}

}
