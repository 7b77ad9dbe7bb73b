package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RTItemOperationsServiceImpl.class);

	@Autowired private SessionRepository sessionRepository;
	@Autowired @Qualifier("almSyncTaskExecutor") private TaskExecutor almSyncTaskExecutor;
	@Autowired private AlmAccountRepository almAccountRepository; 
	@Autowired private BacklogItemRepository backlogItemRepository;
	@Autowired private BoardRepository boardRepository;
	@Autowired private TFSservice tfsService;	
	@Autowired private WorkSpaceRepository workSpaceRepository;
	@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired private ExportUtil exportUtil;
	@Autowired private ALMSyncService almSyncService;
	@Autowired private BaseItemRepository baseItemRepository;
	@Autowired private BaseItemLinkRepository baseItemLinkRepository;
	@Autowired private BacklogHierarchyRepository backlogHierarchyRepository;
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveItem(HashMap<String, Object> params){
		Map<String, Object> result = new HashMap<>();
		
		Map<String, Object> releaseTrain = (Map<String, Object>)params.get("releaseTrain");
		if(releaseTrain == null) {
			result.put("success", false);
			return result;
		}
		
		String backlogLevelStr = (String)params.get("backlogLevel");
		String releaseTrainId = (String)releaseTrain.get("id");
		String releaseTrainTitle = (String)releaseTrain.get("title");
		
		Map<String, Object> itemMap = (Map<String, Object>)params.get("item");
		
		Map<String, Object> metaMap = null;
		if(params.containsKey("metaMap")) {
			metaMap = (Map<String, Object>)params.get("metaMap");
		}
		
		Map<String, Object> parentMap = null;
		if(params.containsKey("parent")) {
			parentMap = (Map<String, Object>)params.get("parent");
		}
		String boardId = null;
		if(params.containsKey("boardId")){
			boardId = (String)params.get("boardId");
			metaMap.put("boardId", boardId);
		}
		
		String syncId = null;
		if(params.containsKey("syncId")) {
			syncId = (String)params.get("syncId");
		}
		
		String requestId = null;
		if(params.containsKey("requestId")) {
			requestId = (String)params.get("requestId");
		}
		
		//AlmAccount is provided only when updating ALM item
		String almAccountId = null;
		AlmAccount almAccount = null;
		if(params.containsKey("almAccountId")) {
			almAccountId = (String)params.get("almAccountId");
			almAccount = this.almAccountRepository.findById(almAccountId);
		}
		
		User user = null;
		boolean noContext = true;
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}
		
		boolean convertingKendisToAlm = false;
		String itemId = (String)itemMap.get("id");
		BacklogItem item = null;
		
		//Previous parent item
		BacklogItem newParentItem = null;
		BacklogItem oldParentItem = null;
		
		
		if(PropertyValidator.isValid(itemId)) {
			item = this.backlogItemRepository.findById(itemId);
			if(!PropertyValidator.isValid(item)) {
				result.put("success", false);
				return result;
			}
			// --- Cross-tenant write guard ---
			// Reject any update to a BacklogItem that belongs to a different tenant
			// than the caller's current company context. Defends against tenant leakage.
			String currentTenant = null;
			try {
				if (UserContextUtil.getUserContext() != null
						&& UserContextUtil.getUserContext().getCurrentCompany() != null) {
					currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				}
			} catch (Exception ignore) { /* swallow — null context handled below */ }

			if (!PropertyValidator.isValid(currentTenant)
					|| !PropertyValidator.isValid(item.getTenant())
					|| !item.getTenant().equals(currentTenant)) {
				LOGGER.warn("[tenant-guard] saveItem blocked cross-tenant update for item " + itemId);
				result.put("success", false);
				result.put("reason", "Forbidden");
				return result;
			}

			if(item.getFields()==null) item.setFields(new HashMap<>());
			if(almAccount != null) convertingKendisToAlm = true;
		}else {
			item = new BacklogItem(ObjectId.get().toString(), user);
			item.setFields(new HashMap<>());
			item.setAlmFields(new HashMap<>());
			item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
			item.setKendisKey(this.customRepositoryImpl.generateKey("K"));
		}
		
		if(almAccount != null) {
			item.setAlmAccountId(almAccountId);
			 Object almTypeObj = itemMap.get("almType");
	            if(null != almTypeObj && almTypeObj instanceof String) {
	                String almTypeStr = (String) almTypeObj;
	                if(!almTypeStr.isEmpty()) {
	                    item.setAlmType(almTypeStr);
	                }
	            }
		}
		
		if(PropertyValidator.isValid(parentMap)) {
			
			if(PropertyValidator.isValid((item.getParentRelationMap()).get(releaseTrainId))) {
				BaseItemLink relation = null; 
				for ( BaseItemLink rel:item.getParentRelationMap().get(releaseTrainId)) {
					 relation = rel;
					 break;
				}
				 oldParentItem = backlogItemRepository.findById(relation.getBacklogItemId().toString());
				
				if(PropertyValidator.isValid(oldParentItem)) {
					item.removeParentLink(releaseTrainId, oldParentItem.getId());
					oldParentItem.removeChildLink(releaseTrainId, item.getId());	
				}
			}
			
			String parentId = (String)parentMap.get("id");
			//get parent metadata from item hierarchy.
			WorkSpace ws = this.workSpaceRepository.findById(releaseTrainId);				
			BacklogHierarchy backlogHierarchy = this.backlogHierarchyRepository.findOne(ws.getLinkedAlmHierarchy());			
			int currentLevel = item.getArtRelationMap().get(releaseTrainId).getBacklogLevel();
			HierarchyLevel currentHierarchyLevel = backlogHierarchy.getHierarchyLevels()
					.stream().filter(h -> h.getLevel() == currentLevel).findAny().orElse(null);
			
			HierarchyLevel parentHierarchyLevel = null;
			try {
				parentHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel, -1); //-1 for getting parent
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			
			if(PropertyValidator.isValid(parentHierarchyLevel)) {
				parentMap.put("backlogLevel", parentHierarchyLevel.getLevel());
				
				if(oldParentItem != null && (oldParentItem.getId().equals(parentId))) {
					newParentItem = oldParentItem;
				}else {
					newParentItem = this.backlogItemRepository.findById(parentId); 
				}
				
				if(PropertyValidator.isValid(newParentItem)) {
					item.linkToParent(releaseTrainId, newParentItem.getId());
					newParentItem.linkToChild(releaseTrainId, item.getId());
				}
				
				if(PropertyValidator.isValid(oldParentItem) && PropertyValidator.isValid(newParentItem)
					&& (!oldParentItem.getId().equals(newParentItem.getId()))
					&& almAccount != null
					&& PropertyValidator.isValid(item.getAlmItemId()))
				{
					
					if(PropertyValidator.isValid(oldParentItem) && PropertyValidator.isValid(oldParentItem.getAlmItemId()) && almAccount.getId().equals(oldParentItem.getAlmAccountId())) {
						try {
							if("tfs".equals(almAccount.getType()))
							{
								tfsService.removeRelationInTFS(item.getAlmItemId(), oldParentItem.getAlmItemId(), almAccount);
							}
							else if("jira".equals(almAccount.getType()) && PropertyValidator.isValid(parentHierarchyLevel)) {
								List<AlmHierarchyLevelMapping> levelMappings = parentHierarchyLevel.getAlmHierarchyLevelMappings();
								if(PropertyValidator.isValid(levelMappings)) {
									for(AlmHierarchyLevelMapping mapping: levelMappings) {
										if(almAccount.getId().equals(mapping.getAlmAccountId())) {
											AlmAccount removalAcc = this.getJiraLoginForApi(this.almAccountRepository.findById(almAccount.getId()), user);
											//retrive all linked issues to remove the relation from
											JiraIssue2 jiraIssue =  almSyncService.retrieveJiraIssue(item.getAlmItemId(), removalAcc);
											exportUtil.removeParenChildLinkInJira(item.getAlmItemId(), oldParentItem.getAlmItemId(), oldParentItem.getAlmKey(), jiraIssue, null, mapping.getLinkTypes(),removalAcc, removalAcc.getUsernameForApi(), removalAcc.getPasswordForApi(), user);
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							LOGGER.error("saveItem: removing OLD ALM parent relation FAILED for item ["
									+ item.getAlmKey() + "] old parent [" + oldParentItem.getAlmKey()
									+ "] : " + e.getMessage());
						}
					}
					
				}
			}
		}
		
		if(itemMap.containsKey("title")) {
			String title = (String)itemMap.get("title");
			title = title.trim();
			if(title.length()>0)
				item.setTitle(title);
		}
		
		if(itemMap.containsKey("description")) {
			// Description is only written for items that are not linked to an ALM account.
			if (!PropertyValidator.isValid(item.getAlmAccountId())) {
				String description = (String)itemMap.get("description");
				item.setDescription(description);
			} else {
				LOGGER.info("Ignoring description write for ALM-linked item " + item.getId()
					+ " (read-only on modern card)");
			}
		}
		
		if(itemMap.containsKey("otherRequirements")) {
			String otherRequirements = (String)itemMap.get("otherRequirements");
			item.setOtherRequirements(otherRequirements);
		}
		
		if(itemMap.containsKey("artSequence")) {
			Double sequence = toDouble(itemMap.get("artSequence"));
			BaseItemLink artRelation = item.getArtRelationMap().get(releaseTrainId);
			if(artRelation != null)
				artRelation.setSequence(sequence);
		}
		
		if(itemMap.containsKey("sequence")) {
			Double sequence = toDouble(itemMap.get("sequence"));
			item.setSequence(sequence);
		}
		
		if(itemMap.containsKey("status")) {
			Map<String, Object> statusMap = (Map<String, Object>)itemMap.get("status");
			item.setStatus(new Status((String)statusMap.get("id")));
		}
		
		if(itemMap.containsKey("storyPoints")) {
			Double storyPoints = toDouble(itemMap.get("storyPoints"));
			item.setStoryPoints(storyPoints);
		}		
		
		if(itemMap.containsKey("fields")) {
			Map<String, Object> feildsMap = (Map<String, Object>)itemMap.get("fields");
			for(String key: feildsMap.keySet()) {
			 Object value = feildsMap.get(key);
				if( value instanceof String) {					
					String strValue = (String)value; 
					if(!strValue.isEmpty()){
						Date date = PropertyValidator.parseDate(strValue, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						if(date == null) {
							date = PropertyValidator.parseDate(strValue, "yyyy-MM-dd'T'HH:mm:ss'Z'");
						}
						if(date == null) {
							item.getFields().put(key, value);
						}else {					
							item.getFields().put(key, date);
						}
					}else if(item.getFields().containsKey(key)){
							item.getFields().remove(key);
					}			
				}else {
					item.getFields().put(key, value);
				}
			}
		}
		
		if(almAccount != null && almAccount.getType().equals("tfs") && itemMap.containsKey("tfsFields")) {
			if(item.getAlmFields()==null) item.setAlmFields(new HashMap<>());
			List<Map> tfsFields = (List<Map>)itemMap.get("tfsFields");
			if(PropertyValidator.isValid(tfsFields)) {
				for(Map field: tfsFields) {					
					String key = (String)field.get("key");
					String type = (String)field.get("type");
					Object value = field.get("value");
					key = key.replace(".", "_");
					if(type.equals("dateTime")) {
						Date date = PropertyValidator.parseDateUTC((String)value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
						if(date == null) {
							item.getAlmFields().put(key, value);
						}else {					
							item.getAlmFields().put(key, date);
						}
					}else {
						item.getAlmFields().put(key, value);
					}
				}
			}			
		}
		
		if(itemMap.containsKey("batchId") && (itemId == null)) {
			String batchId = (String)itemMap.get("batchId");
			if(item.getBatchRelations() == null) {
				item.setBatchRelations(new ArrayList<BaseItemLink>());
			}
			BaseItemLink link = new BaseItemLink( "Batch_"+ObjectId.get().toString());
			link.setBaseItemId(batchId);
			link.setLinkType("Batch");
			item.getBatchRelations().add(link);
		}
		
		List<String> removedBoardIds = new ArrayList<>();
		List<String> removedArtIds = new ArrayList<>();
		if(itemMap.containsKey("piBoards")) {
			HashMap<String, BaseItemLink> existingTagsMap = new HashMap<>();
			if(item.getBoardRelations()!=null) {
				for(BaseItemLink link: item.getBoardRelations()) {
					existingTagsMap.put(link.getSessionId(), link);
				}
			}
			ArrayList<Map<String, String>> piBoards = (ArrayList<Map<String, String>>)itemMap.get("piBoards");
			for(Map<String, String> piBoard:piBoards) {
				String sessionId = piBoard.get("id");
				String sessionBoardId = piBoard.get("activeSessionBoard");
				BaseItemLink link = existingTagsMap.remove(sessionId);
				if(!PropertyValidator.isValid(link))
				{
					item.linkToBoard(releaseTrainId, sessionBoardId, sessionId);
					Session session = this.sessionRepository.findById(sessionId);
					if(PropertyValidator.isValid(session)) {
						WorkSpace rt = new WorkSpace();
						rt.setId(releaseTrainId);
						rt.setTitle(releaseTrainTitle);
						addBacklogItemOnPiBoard(item, session, rt, null, almAccount);
					}
				}				
			}
			if(PropertyValidator.isValid(existingTagsMap) && !existingTagsMap.isEmpty())
			{
				Set<String> ids = existingTagsMap.keySet();
				for(String id: ids) {
					item.removeBoardLink(existingTagsMap.get(id).getSessionBoardId(), id, removedArtIds, removedBoardIds);
				}
			}
		}
		
		ArrayList<BacklogItem> itemsToSave = new ArrayList<BacklogItem>();
		itemsToSave.add(item);
		if(newParentItem != null)itemsToSave.add(newParentItem);
		if(oldParentItem != null)itemsToSave.add(oldParentItem);
		
		this.backlogItemRepository.save(itemsToSave);
		
		result.put("success", true);
		
		item = this.backlogItemRepository.findById(item.getId());
		saveKendisOnlyToPIboards(item, releaseTrainId, removedArtIds, removedBoardIds);
		result.put("item", item);
		
		if(PropertyValidator.isValid(newParentItem)) {
			result.put("parent", newParentItem);
			parentMap.put("url", newParentItem.getUrl());
		}
		
		if(PropertyValidator.isValid(oldParentItem)) {
			result.put("oldParent", oldParentItem);
		}
		
		if(itemMap.containsKey("batchId") && (itemId == null)) {
			String batchId = (String)itemMap.get("batchId");
			BaseItem batch = this.baseItemRepository.findById(batchId);	
			if(batch.getBaseItemLinks() == null) { 
				batch.setBaseItemLinks(new ArrayList<BaseItemLink>());
			}
			BaseItemLink link = new BaseItemLink( ObjectId.get().toString());
			link.setLinkType("backLogItem");
			link.setReleaseTrainId(releaseTrainId);
			link.setBaseItemId(item.getId());
			this.baseItemLinkRepository.save(link);
			
			batch.getBaseItemLinks().add(link);
			this.baseItemRepository.save(batch);
			result.put("batch", batch);
		}
		
		//Link the item to the given board
		if(PropertyValidator.isValid(boardId)) {
			Board board = this.boardRepository.findOne(boardId);	
			if(PropertyValidator.isValid(board)) {
				if(board.getLinkedBacklogItems() == null){
					board.setLinkedBacklogItems(new ArrayList<String>());
				}
				int index = board.getLinkedBacklogItems().indexOf(item.getId());
				if(index==-1)board.getLinkedBacklogItems().add(item.getId());
			}
			this.boardRepository.save(board);
		}
		
		if(PropertyValidator.isValid(metaMap)) {
			Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy())
				.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();	
				
			JSONObject pushJson = new JSONObject();
			HashMap<String, Object> pushData = new HashMap<String, Object>();
			pushData.put("item", item);
			if(PropertyValidator.isValid(newParentItem)) {
				pushData.put("parent", newParentItem);
			}
			if(PropertyValidator.isValid(oldParentItem)) {
				pushData.put("oldParent", oldParentItem);
			}			
			
			String itemStr = gsonExclusive.toJson(pushData);
			pushJson.put("data", itemStr);
			String metaMapStr = gsonExclusive.toJson(metaMap);
			pushJson.put("metaMap", metaMapStr);
			PushSender.sendMsg(pushJson.toString());
		}
		
		//Update ALM
		if(almAccount!=null) {
			
			//check if we have to update JIRA or TFS
			final AlmAccount finalAlmAccount = almAccount;
			final BacklogItem finalItem = item;
			Map<String, Object> _params = new HashMap<>();
			_params.put("almAccount", finalAlmAccount);
			_params.put("syncId", syncId);
			_params.put("releaseTrainId", releaseTrainId);
			if(requestId != null)_params.put("requestId", requestId);
			if(convertingKendisToAlm){
				_params.put("addParentRelation", true);
				if(item.getAlmItemId() == null){
					_params.put("sendToAlm", true);
				}
			}
			
			if(!(PropertyValidator.isValid(newParentItem) && PropertyValidator.isValid(newParentItem.getAlmItemId()))) {
				parentMap = null; //only pass a parent that exists in ALM
			}
			final Map<String, Object> finalParentMap = parentMap;
			// Check if client requested synchronous ALM sync
			boolean syncAlm = Boolean.TRUE.equals(params.get("syncAlm"));
			
			if(almAccount.getType().equals("tfs")) {
				itemMap.put("metaMap", metaMap);
				if(PropertyValidator.isValid(itemId) && PropertyValidator.isValid(finalItem.getAlmItemId()))
				{
					_params.put("update", Boolean.TRUE);
					if (syncAlm) {
						tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
					} else {
						final String _itemId = finalItem.getId();
						almSyncTaskExecutor.execute(() -> {
							try {
								tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
							} catch (Exception ex) {
								LOGGER.error("[alm-sync] background TFS update failed for item " + _itemId, ex);
							}
						});
					}
				}
				else
				{
					_params.put("update", Boolean.FALSE);
					if (syncAlm) {
						tfsService.saveBacklogItemInTFS(finalItem, itemMap, finalParentMap, _params);
					} else {
						final String _itemId2 = finalItem.getId();
						almSyncTaskExecutor.execute(() -> {
							try {
								tfsService.saveBacklogItemInTFS(finalItem, itemMap, finalParentMap, _params);
							} catch (Exception ex) {
								LOGGER.error("[alm-sync] background TFS create failed for item " + _itemId2, ex);
							}
						});
					}
				}
			}
			else {
				metaMap.put("convertingKendisToAlm", convertingKendisToAlm);
				this.saveInJira(releaseTrainId, finalItem, metaMap,
						    almAccount, UserContextUtil.getUserContext().getLoggedInUser());
			
			}
		}				
		
		return result;
	}
}
