package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private ExternalEntitiesService externalEntitiesService;
	/**
	 * link PI items with a milestone if matching the given milestone filters
	 */
	@Override
	public Map<String, Object> fetchPiItemsLinkedWithMilestone(Map<String, Object> requestJson) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		List<Item> linkedItems = new ArrayList<Item>();
		try {
			String milestoneId = KendisUtils.getValue(requestJson, "milestoneId", String.class);
			String almType = KendisUtils.getValue(requestJson, "almType", String.class);
			String sessionId = KendisUtils.getValue(requestJson, "sessionId", String.class);
			
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);
			Session session = sessionRepository.findOne(sessionId);
			// Session is checked before milestone, so the session error is reported when both are
			// invalid.
			if(!PropertyValidator.isValid(session)) {
				responseJson.put("error", true);
				responseJson.put("message", "Session is not valid");
				return responseJson;
			}
			if(!PropertyValidator.isValid(milestone)) {
				responseJson.put("error", true);
				responseJson.put("message", "Milestone is not valid");
				return responseJson;
			}
			List<BaseItemLink> itemRelations = milestone.getItemRelations();
			List<BaseItemLink> piAlmItems = itemRelations.stream().filter(item -> PropertyValidator.isValid(item.getAlmItemId()) && item.getLinkType().equals(EnumKendis.PI_BOARD_ITEM.getCode())).collect(Collectors.toList());
			if(PropertyValidator.isValid(piAlmItems)) {
				List<String> almItemIds = piAlmItems.stream().map(BaseItemLink::getAlmItemId).collect(Collectors.toList());
				List<Item> existingItems = new ArrayList<>();
				if (almType.equals("jira")) {
					existingItems = itemRepository.findByJiraIdInAndSessionBoardsIdIn(almItemIds, Collections.singletonList(session.getActiveSessionBoard()));
					
				} else if (almType.equals("tfs")) {
					existingItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(almItemIds, Collections.singletonList(session.getActiveSessionBoard()));
				}
				if(PropertyValidator.isValid(existingItems)) {
					// A repeated id in the result would make toMap throw, and the request ends in
					// the error response.
					Map<String, Item> existingItemMap = existingItems.stream().collect(Collectors.toMap(BaseEntity::getId, item -> item));
					// Links whose item id is not among the items found on the active session board
					// point at an item on another board. Each is re-pointed below to the
					// active-board item with the same ALM id.
					List<BaseItemLink> inactiveBoardItems = piAlmItems.stream().filter(almItem -> !existingItemMap.containsKey(almItem.getItemId())).collect(Collectors.toList());
					for(BaseItemLink inactiveItem: inactiveBoardItems) {
						Item matchedItem = null;
						if(almType.equals("jira")) {
							// If several active-board items share the ALM id, the first one found
							// is used.
							matchedItem = existingItems.stream().filter(existingItem -> existingItem.getJiraId().equals(inactiveItem.getAlmItemId())).findFirst().orElse(null);	
						}else if(almType.equals("tfs")) {
							matchedItem = existingItems.stream().filter(existingItem -> existingItem.getTfsId().equals(inactiveItem.getAlmItemId())).findFirst().orElse(null);
						}
						// Relinking only happens when the link belongs to the requested session
						// and ALM type.
						if(PropertyValidator.isValid(matchedItem) && inactiveItem.getSessionId().equals(sessionId) && inactiveItem.getAlmType().equals(almType) && ((almType.equals("jira") && inactiveItem.getAlmItemId().equals(matchedItem.getJiraId())) || (almType.equals("tfs") && inactiveItem.getAlmItemId().equals(matchedItem.getTfsId())))) {
							inactiveItem.setItemId(matchedItem.getId());
							// The link id is always the link type code, an underscore and the item
							// id, so it changes whenever the item id changes. Code "P" and item
							// "a1" give "P_a1".
							inactiveItem.setId(inactiveItem.getLinkType() + "_" + matchedItem.getId());
						}
					}
				}
			}
			List<BaseItemLink> itemLinks = itemRelations.stream().filter(item -> EnumKendis.BACKLOG_ITEM.getCode().equals(item.getLinkType())).collect(Collectors.toList());
			List<BaseItemLink> piItemLinks = itemRelations.stream().filter(item -> EnumKendis.PI_BOARD_ITEM.getCode().equals(item.getLinkType())).collect(Collectors.toList());

			List<String> tfsIds = new ArrayList<>();
			List<String> jiraIds = new ArrayList<>();
			List<String> kendisIds = new ArrayList<>();

			// Backlog links are sorted by ALM type. Anything other than "jira" or "tfs" counts as
			// a native item, and its base item id is collected instead.
			for (BaseItemLink relation : itemLinks) {
				String almItemId = relation.getAlmItemId();
				if ("jira".equals(relation.getAlmType())) {
					jiraIds.add(almItemId);
				} else if ("tfs".equals(relation.getAlmType())) {
					tfsIds.add(almItemId);
				} else {
					kendisIds.add(relation.getBaseItemId());
				}
			}
			if ("jira".equals(almType)) {
				// ALM ids already covered by a PI link of the same ALM type and session are
				// dropped. This way no second PI link is generated for them.
				jiraIds.removeIf(id -> piItemLinks.stream()
				        .anyMatch(piIntemLink -> id.equals(piIntemLink.getAlmItemId()) && almType.equals(piIntemLink.getAlmType()) && sessionId.equals(piIntemLink.getSessionId())));

				if (PropertyValidator.isValid(jiraIds)) {
					List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
					if (PropertyValidator.isValid(sessionBoards)) {
						// Session boards are queried through "sessionBoards.$id", so the ids must
						// be ObjectIds. An id that is not valid hex throws, and the request ends
						// in the error response.
						List<ObjectId> sessionBoardIds = sessionBoards.stream()
								.map(board -> new ObjectId(board.getId()))
								.collect(Collectors.toList());
						Query query = new Query();
						query.addCriteria(Criteria.where("jiraId").in(jiraIds));
						query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
						List<Item> jiraMatchingIds = mongoTemplate.find(query, Item.class);
						List<BaseItemLink> additionalItemRelations = new ArrayList<>();
						for (Item item: jiraMatchingIds) {
							BaseItemLink itemRelation = new BaseItemLink();
							itemRelation.setIsSystemLink(true);
							itemRelation.setSessionId(sessionId);
							itemRelation.setItemId(item.getId());
							itemRelation.setAlmItemId(item.getJiraId());
							itemRelation.setAlmType(almType);
							itemRelation.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
							itemRelation.setId(itemRelation.getLinkType() + "_" + item.getId());
							additionalItemRelations.add(itemRelation);
						}
						// The generated links are both passed to setActiveBoardItems and saved on
						// the milestone.
						piItemLinks.addAll(additionalItemRelations);
					}
				}
			} else if ("tfs".equals(almType)) {
				tfsIds.removeIf(id -> piItemLinks.stream()
				        .anyMatch(piIntemLink -> id.equals(piIntemLink.getAlmItemId()) && almType.equals(piIntemLink.getAlmType()) && sessionId.equals(piIntemLink.getSessionId())));
				if (PropertyValidator.isValid(tfsIds)) {
					List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
					if (PropertyValidator.isValid(sessionBoards)) {
						List<ObjectId> sessionBoardIds = sessionBoards.stream()
								.map(board -> new ObjectId(board.getId()))
								.collect(Collectors.toList());
						Query query = new Query();
						query.addCriteria(Criteria.where("tfsId").in(tfsIds));
						query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
						List<Item> tfsMatchingIds = mongoTemplate.find(query, Item.class);
						List<BaseItemLink> additionalItemRelations = new ArrayList<>();
						for (Item item: tfsMatchingIds) {
							BaseItemLink itemRelation = new BaseItemLink();
							itemRelation.setIsSystemLink(true);
							itemRelation.setSessionId(sessionId);
							itemRelation.setItemId(item.getId());
							itemRelation.setAlmItemId(item.getTfsId());
							itemRelation.setAlmType(almType);
							itemRelation.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
							itemRelation.setId(itemRelation.getLinkType() + "_" + item.getId());
							additionalItemRelations.add(itemRelation);
						}
						piItemLinks.addAll(additionalItemRelations);
					}
				}
			}
			if (PropertyValidator.isValid(kendisIds)) {
				List<BacklogItem> items = backlogItemRepository.findByIdIn(kendisIds);
				if (PropertyValidator.isValid(items)) {
					List<String> kendisKeys = items.stream().map(BacklogItem::getKendisKey).collect(Collectors.toList());
					List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
					if (PropertyValidator.isValid(sessionBoards)) {
						List<ObjectId> sessionBoardIds = sessionBoards.stream()
								.map(board -> new ObjectId(board.getId()))
								.collect(Collectors.toList());
						Query query = new Query();
						query.addCriteria(Criteria.where("kendisKey").in(kendisKeys));
						query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
						List<Item> kendisMatchingIds = mongoTemplate.find(query, Item.class);
						List<BaseItemLink> additionalItemRelations = new ArrayList<>();
						// Links generated for native items carry no ALM type or ALM id. Unlinking
						// them therefore falls back to matching on the item id.
						for (Item item: kendisMatchingIds) {
							BaseItemLink itemRelation = new BaseItemLink();
							itemRelation.setIsSystemLink(true);
							itemRelation.setSessionId(sessionId);
							itemRelation.setItemId(item.getId());
							itemRelation.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
							itemRelation.setId(itemRelation.getLinkType() + "_" + item.getId());
							additionalItemRelations.add(itemRelation);
						}
						piItemLinks.addAll(additionalItemRelations);
					}
				}
			}
			// With no PI links the milestone is not saved. The response then holds only success
			// and an empty linkedItems list.
			if(PropertyValidator.isValid(piItemLinks)) {
				HashMap<String, Boolean> additionalFieldsInItem = new HashMap<>();
				additionalFieldsInItem.put("sessionBoards", false);
				additionalFieldsInItem.put("featureStoryPoints", false);
				HashMap<String, Object> setActiveBoardItemsResultMap = externalEntitiesService.setActiveBoardItems(milestone, Collections.singletonList(session), null, new HashMap<>(), piItemLinks, additionalFieldsInItem);
				linkedItems = KendisUtils.getListValue(setActiveBoardItemsResultMap, "linkedItems", Item.class);
				Map<String, Object> linkedItemsMap = new HashMap<>();
				if(PropertyValidator.isValid(linkedItems)) {
					List<String> itemIds = new ArrayList<>();
					for(Item item: linkedItems) {
						// Only Feature items are given child items.
						if(item.getType().equals("Feature")) {
							itemIds.add(item.getId());
						}
					}
					String tenant = session.getTenant();
            		Map<String, List<Item>> sublinkedItemsMap = externalEntitiesService.fetchChildItemsGroupedByParentId(itemIds, tenant);
            		if(PropertyValidator.isValid(sublinkedItemsMap)) {
            			for(Item item: linkedItems) {
                			if(item.getType().equals("Feature") && PropertyValidator.isValid(sublinkedItemsMap.get(item.getId()))) {
                				item.setSubItems(sublinkedItemsMap.get(item.getId()));
                			}
                		}
            		}
            		setActiveBoardItemsResultMap.put("linkedItems", linkedItems);
            		// The per-link item maps are merged into one map keyed by item id. A later
            		// link overwrites an earlier one for the same id.
            		for(BaseItemLink relations: piItemLinks) {
            			if(PropertyValidator.isValid(relations.getLinkedItemById())) {
            				linkedItemsMap.putAll(relations.getLinkedItemById());	
            			}
            		}
            		// Entries in the merged map that carry the same jiraId (or tfsId) under a
            		// different item id are treated as stale copies. Links pointing at those ids
            		// are moved to this item. The jiraId is checked before the tfsId. Map keys
            		// themselves are not renamed.
            		for(Item linkedItem: linkedItems) {
                		String linkedItemId = linkedItem.getId();
                		if(PropertyValidator.isValid(linkedItem.getJiraId())) {
                			updateLinkedItemById(linkedItemsMap, linkedItem, linkedItemId, "jiraId", linkedItem.getJiraId(), piItemLinks);
                		} else if (PropertyValidator.isValid(linkedItem.getTfsId())) {
                			updateLinkedItemById(linkedItemsMap, linkedItem, linkedItemId, "tfsId", linkedItem.getTfsId(), piItemLinks);
                		}
                	}
				}
				List<String> linkedItemsIds = KendisUtils.getListValue(setActiveBoardItemsResultMap, "linkedItemsIds", String.class);
				// The saved relations are the backlog links followed by the PI links, including
				// the generated system links. Relations of any other link type are not in this
				// list.
				List<BaseItemLink> itemRelationList = new ArrayList<>(itemLinks);
				itemRelationList.addAll(piItemLinks);
				milestone.setItemRelations(itemRelationList);
				milestone.setLinkedItems(linkedItems);
				milestone.setLinkedItemsIds(linkedItemsIds);
				milestone.setLinkedItemsById(linkedItemsMap);
				milestone = backlogItemRepository.save(milestone);
				responseJson.put("linkedItemsIds", linkedItemsIds);
				responseJson.put("linkedItemsById", linkedItemsMap);
			}
			responseJson.put("success", true);
			responseJson.put("linkedItems", linkedItems);
		} catch(Exception e) {
			responseJson.put("error", true);
			responseJson.put("message", e.getMessage());
		}
		return responseJson;
	}
	private void updateLinkedItemById(Map<String, Object> linkedItemsMap, Item linkedItem, String linkedItemId, String key, String value, List<BaseItemLink> itemRelations) {
	    for (Map.Entry<String, Object> entry : linkedItemsMap.entrySet()) {
	        // Each value is expected to be a map. Any other value throws ClassCastException, which
	        // the caller turns into an error response.
	        Map<String, Object> linkedItemData = (Map<String, Object>) entry.getValue();
	        if (PropertyValidator.isValid(linkedItemData) && value.equals(linkedItemData.get(key)) && !entry.getKey().equals(linkedItemId)) {
	            String oldItemId = entry.getKey();
	            updateItemRelation(itemRelations, linkedItemId, oldItemId);
	        }
	    }
	}
	/**
	 * The link's linkedItemById is replaced by a single-entry map under the new id, holding the
	 * value stored under the old id. Other entries are dropped, and the new map cannot be modified
	 * afterwards.
	 */
	private void updateItemRelation(List<BaseItemLink> itemRelations, String newItemId, String oldItemId) {
	    for (BaseItemLink itemRelation : itemRelations) {
	        if (oldItemId.equals(itemRelation.getItemId())) {
	            itemRelation.setItemId(newItemId);
	            itemRelation.setLinkedItemById(Collections.singletonMap(newItemId, itemRelation.getLinkedItemById().get(oldItemId)));
	        }
	    }
	}
	/**
	 * unlink PI item from a milestone
	 */
	@Override
	public Map<String, Object> unlinkPiItemsLinkedWithMilestone(Map<String, Object> requestJson) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			String milestoneId = KendisUtils.getValue(requestJson, "milestoneId", String.class);
			String sessionId = KendisUtils.getValue(requestJson, "sessionId", String.class);
			String itemId = KendisUtils.getValue(requestJson, "itemId", String.class);
			String almType = KendisUtils.getValue(requestJson, "almType", String.class);
			if(!PropertyValidator.isValid(sessionId)) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Session Id is not valid");
	        	return responseJson;
			}
			if(!PropertyValidator.isValid(itemId)) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Item Id is not valid");
	        	return responseJson;
			}
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);
			if(!(PropertyValidator.isValid(milestone))) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Milestone is not valid");
	        	return responseJson;
			}
			List<BaseItemLink> itemRelations = milestone.getItemRelations();
			// Only the first PI board link of this session for the item is used. If it has an ALM
			// id, every relation with that ALM type and ALM id is removed, in any session and of
			// any link type. Otherwise every relation with this item id is removed.
			BaseItemLink matchedRelation = itemRelations.stream().filter(item -> sessionId.equals(item.getSessionId()) && EnumKendis.PI_BOARD_ITEM.getCode().equals(item.getLinkType()) && itemId.equals(item.getItemId())).findFirst().orElse(null);
			if(PropertyValidator.isValid(matchedRelation) && PropertyValidator.isValid(matchedRelation.getAlmItemId())) {
				String almItemId = matchedRelation.getAlmItemId();
				itemRelations.removeIf(item -> item.getAlmType() != null && item.getAlmItemId() != null && item.getAlmType().equals(almType) && item.getAlmItemId().equals(almItemId));	
			}else {
				itemRelations.removeIf(item -> PropertyValidator.isValid(item.getItemId()) && itemId.equals(item.getItemId()));
			}
			milestone.setItemRelations(itemRelations);
			milestone = backlogItemRepository.save(milestone);
			responseJson.put("success", true);
			responseJson.put("milestone", milestone);
		} catch(Exception e) {
			responseJson.put("error", true);
			responseJson.put("message", e.getMessage());
		}
		return responseJson;
	}
	/**
	 * delete a milestone from a pi
	 */
	@Override
	public Map<String, Object> deleteMilestoneFromPi(Map<String, Object> requestJson) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		try {
			String milestoneId = KendisUtils.getValue(requestJson, "milestoneId", String.class);
			String sessionId = KendisUtils.getValue(requestJson, "sessionId", String.class);
			String releaseTrainId = KendisUtils.getValue(requestJson, "releaseTrainId", String.class);
			if(!PropertyValidator.isValid(sessionId)) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Session ID is not valid");
	        	return responseJson;
			}
			if(!PropertyValidator.isValid(releaseTrainId)) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Release Train ID is not valid");
	        	return responseJson;
			}
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);  
			if(!PropertyValidator.isValid(milestone)) {
				responseJson.put("error", true);
	        	responseJson.put("message", "Milestone is not valid");
	        	return responseJson;
			}
			// ART board links are removed only for this session and release train. PI board item
			// links are removed for the whole session, whatever the release train.
			milestone.getBoardRelations().removeIf(relation -> sessionId.equals(relation.getSessionId()) && releaseTrainId.equals(relation.getReleaseTrainId()) && EnumKendis.ART_BOARD_LINK.getCode().equals(relation.getLinkType()));
			milestone.getItemRelations().removeIf(relation -> PropertyValidator.isValid(relation.getSessionId()) && sessionId.equals(relation.getSessionId()) && EnumKendis.PI_BOARD_ITEM.getCode().equals(relation.getLinkType()));
			milestone = backlogItemRepository.save(milestone);
			responseJson.put("success", true);
			responseJson.put("milestone", milestone);
		} catch(Exception e) {
			responseJson.put("error", true);
			responseJson.put("message", e.getMessage());
		}
		return responseJson;
	}
	/**
	 * search active, non-module collections of a tenant by title
	 */
	@Override
	public Map<String, Object> searchCollections( String pattern, String tenant) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Query query = new Query();
			// Results are ordered newest update first.
			query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
			query.addCriteria(Criteria.where("isModule").is(false));
			// The "i" option makes the title match case-insensitive.
			String regexExpression = "i";
			// the search text is matched literally, not as a regular expression
			Criteria titleCriteria = Criteria.where("title").regex(pattern == null ? null : Pattern.quote(pattern), regexExpression);
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(titleCriteria);
			List<WorkSpace> collectionList = mongoTemplate.find(query,WorkSpace.class);
			responseJson.put("success", true);
			responseJson.put("collections", collectionList);
		} catch (Exception e) {
			// The exception is logged, and only a fixed message is returned to the caller.
			LOGGER.error("Error searching collections: ", e);
			responseJson.put("success", false);
			responseJson.put("error", "Failed to search collections");
		}

		return responseJson;
	}

}
