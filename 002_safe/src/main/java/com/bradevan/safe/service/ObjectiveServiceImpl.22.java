package com.bradevan.safe.service;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceTypeRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	
    @Autowired
    private ItemTypeRepository itemTypeRepository;

    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private ItemTypeSchemeRepository itemTypeSchemeRepository;

    @Autowired
    private MongoTemplate mongoTemplate;
    
    @Autowired
    private WorkSpaceTypeRepository workSpaceTypeRepository;
    
    @Autowired
    private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Override
	public List<Fields> getOkrProgressCriteriaGroupFields() {
        ItemType okrItemType = itemTypeRepository.findByTitle("KR");
        ItemTypeScheme okrItemTypeScheme = itemTypeSchemeRepository.findByItemType(okrItemType);
        List<Fields> okrProgressCriteriaGroupFields = new ArrayList<>();
        // Only the first configured field titled "Progress Criteria" is used. If there is none,
        // the returned list is empty.
        for (Fields field : okrItemTypeScheme.getFieldsTemplate().getConfiguredFields()) {
            if(field.getTitle().equals("Progress Criteria")) {
            	okrProgressCriteriaGroupFields.addAll(field.getGroupFields());
            	break;
            }
        }
        return okrProgressCriteriaGroupFields;
	}
	
	@Override
	public HashMap<String, Object> checkOkrParentLinks(HashMap<String, Object> requestBody) {
		HashMap<String, Object> response = new HashMap<>();
		List<String> objectiveIds = (ArrayList<String>) requestBody.get("objectiveIds");
		String okrId = (String) requestBody.get("okrId");
		String sessionId = (String) requestBody.get("sessionId");
		String mode = (String) requestBody.get("mode");
		if(!PropertyValidator.isValid(mode)) {
			mode = "BY_OBJECTIVES";
		}

		Set<String>objectivesInTree = new HashSet<String>();

		// The result is the union of both directions. The first call's set is kept and the second
		// call's set is added to it.
		objectivesInTree =  checkExistenceOfItemInTree(okrId, sessionId, objectiveIds, "up"); 
		objectivesInTree.addAll(checkExistenceOfItemInTree(okrId, sessionId, objectiveIds, "down")); 
		response.put("existingObjectives", objectivesInTree);
		return response;
	}
	
	/**
	 * Walks the link graph from itemId and returns which of objectiveIds are reached. "up" goes
	 * from a key result to its parent objectives and from an objective to its child OKRs. "down"
	 * goes from a key result through PARENT_OKR links and from an objective through
	 * CHILD_OBJECTIVE or PARENT_OKR links. A missing item, an item of another type or any other
	 * mode yields an empty set. Archived links and links without a baseItemId are never followed.
	 */
	public Set<String> checkExistenceOfItemInTree(String itemId, String sessionId, List<String>objectiveIds, String mode) {
		
		BaseItem item = baseItemRepository.findOne(itemId);
		List<BaseItemLink> filteredLinks = new ArrayList<BaseItemLink>();
 		Set<String>objectivesInTree = new HashSet<String>();
		if(mode.equals("up")) {
			if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(item.getItemType().getTitle())) {
				filteredLinks = item.getBaseItemLinks().stream().filter(link -> EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType())
					&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());

				for(BaseItemLink link : filteredLinks) {
					
					if(objectiveIds.contains(link.getBaseItemId())) {
						objectivesInTree.add(link.getBaseItemId());
					} 
					
					// In "up" mode the walk goes on past a matching objective, so objectives
					// further up are also collected.
					objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));

				}
			} else if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE.getCode().equals(item.getItemType().getTitle())) {

				// The objective itself counts as found, so passing an objective id that is in
				// objectiveIds returns at least that id.
				if(objectiveIds.contains(item.getId())) {
					objectivesInTree.add(item.getId());
				} 

				filteredLinks = item.getBaseItemLinks().stream().filter(link -> EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType())
					&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());
				
				if(!PropertyValidator.isValid(filteredLinks)) {
					return objectivesInTree;
				}

				for(BaseItemLink link : filteredLinks) {
					objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
				}
			}
		} else if(mode.equals("down")) {
			if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(item.getItemType().getTitle())) {
				filteredLinks = item.getBaseItemLinks().stream().filter(link -> EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType())
					&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());

				for(BaseItemLink link : filteredLinks) {
					if(objectiveIds.contains(link.getBaseItemId())) {
						objectivesInTree.add(link.getBaseItemId());
					} else {
						// In "down" mode the walk stops at a matching id and only recurses through
						// links whose target is not in objectiveIds.
						objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
					}
				}
			} else if(PropertyValidator.isValid(item) && PropertyValidator.isValid(item.getItemType()) && EnumKendis.OBJECTIVE.getCode().equals(item.getItemType().getTitle())) {

				if(objectiveIds.contains(item.getId())) {
					objectivesInTree.add(item.getId());
				} 

				filteredLinks = item.getBaseItemLinks().stream().filter(link -> (EnumKendis.CHILD_OBJECTIVE.getCode().equals(link.getLinkType()) || EnumKendis.PARENT_OKR.getCode().equals(link.getLinkType()))
					&& PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()).collect(Collectors.toList());
				
				if(!PropertyValidator.isValid(filteredLinks)) {
					return objectivesInTree;
				}

				for(BaseItemLink link : filteredLinks) {
					objectivesInTree.addAll(checkExistenceOfItemInTree(link.getBaseItemId(), sessionId, objectiveIds, mode));
				}
			}
		}

		return objectivesInTree;
	}
	
	@Override
	public void copyObjectivesBaseItemLink(Map<String, String> newItemsIdsMapByOldId, String sessionId) {
		List<BaseItemLink> okrBaseItemLinks = baseItemLinkRepository.findBySessionIdAndItemIdIsNotNull(sessionId);
		for(BaseItemLink okrLink : okrBaseItemLinks) {
			// Links whose itemId has no mapping keep their ids, but they are still part of the
			// list that is saved at the end.
			if(PropertyValidator.isValid(newItemsIdsMapByOldId.get(okrLink.getItemId()))) {
				Map<String, Object> linkedItemById = okrLink.getLinkedItemById();
				// The entry must be taken out under the old item id before setItemId below
				// overwrites it. Reading the id afterwards would look up the new id and leave the
				// old key in place.
				Object obj = linkedItemById.remove(okrLink.getItemId());
				if(PropertyValidator.isValid(obj)) {
					HashMap<String, Object> linkedItemByIdUpdated = (HashMap<String, Object>) obj;
					
					// localId is only rewritten when it is already set. A missing localId stays
					// missing, while the entry is still moved to the new key.
					if(PropertyValidator.isValid(linkedItemByIdUpdated.get("localId"))) {
						linkedItemByIdUpdated.put("localId", newItemsIdsMapByOldId.get(okrLink.getItemId()));
					}

					linkedItemById.put(newItemsIdsMapByOldId.get(okrLink.getItemId()), linkedItemByIdUpdated);
				}
				okrLink.setItemId(newItemsIdsMapByOldId.get(okrLink.getItemId()));
			} 
		}

		baseItemLinkRepository.save(okrBaseItemLinks);
	}

	@Override
	public HashMap<String, Object> loadObjectivesListByWsId(String wsId) {
		
		HashMap<String, Object> response = new HashMap<>();

		Query query = new Query();
		// All three criteria must hold: same workspace id, Objective-Group type and the ART
		// objective link type.
		query.addCriteria(Criteria.where("sessionId").is(wsId));
		query.addCriteria(Criteria.where("type").is("Objective-Group"));
		query.addCriteria(Criteria.where("linkType").is(EnumKendis.ART_LINK_OBJECTIVE.getCode()));

		List<BaseItemLink> baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
		
		// Returns the objective groups referenced by the workspace's active links, ordered by
		// ascending sequence.
		List<BaseItem> objectiveGroupList = baseItemRepository.findItemsByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
		response.put("objectiveGroups", objectiveGroupList);
		return response;
	}
	

	@Override
	public HashMap<String, Object> loadObjectiveRelationDetails(String objId) {
		HashMap<String, Object> response = new HashMap<>();
		BaseItem objective = baseItemRepository.findOne(objId);
		
		if (PropertyValidator.isValid(objective)) {
			List<ObjectId> workspaceIds = new ArrayList<>();
			List<String> linkedObjParentIds = new ArrayList<>();
			List<String> linkedSessionIds = new ArrayList<>();
			List<String> linkedThemeIds = new ArrayList<>();
			List<String> objectiveGroupIds = new ArrayList<>();
			
			// Collect all relevant IDs from links in a single loop
			for (BaseItemLink link : objective.getBaseItemLinks()) {
				if (!PropertyValidator.isValid(link)) continue;
				
				// This is an else-if chain, so each link goes into at most one of the id lists.
				if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) && 
					!link.isArchive() && !"-1".equals(link.getSessionId())) {
					// "-1" is skipped before conversion because new ObjectId throws on a string
					// that is not a valid hex id. Any other invalid sessionId still throws here.
					workspaceIds.add(new ObjectId(link.getSessionId()));
				} else if (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()) && 
						   !link.isArchive() && PropertyValidator.isValid(link.getBaseItemId())) {
					linkedObjParentIds.add(link.getBaseItemId());
				} else if (EnumKendis.LINKED_SESSION.getCode().equals(link.getLinkType()) && 
						   !link.isArchive() && PropertyValidator.isValid(link.getSessionId())) {
					linkedSessionIds.add(link.getSessionId());
				} else if (EnumKendis.OBJ_THEME_LINK.getCode().equals(link.getLinkType()) && 
						   !link.isArchive() && PropertyValidator.isValid(link.getThemeId())) {
					linkedThemeIds.add(link.getThemeId());
				} else if (EnumKendis.PARENT_GROUP_OBJECTIVE.getCode().equals(link.getLinkType()) && 
						   !link.isArchive() && PropertyValidator.isValid(link.getBaseItemId())) {
					objectiveGroupIds.add(link.getBaseItemId());
				}
			}
			
			// Fetch and process workspaces if needed
			if (PropertyValidator.isValid(workspaceIds)) {
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));
				AggregationOptions aggregationOptions = AggregationOptions.builder()
						.allowDiskUse(true)
						.build();

				SecureUser secureUser = (SecureUser)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				// Both aggregations below match on this tenant, so workspaces and batches of other
				// tenants are left out even when their ids are linked.
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));

				List<DBObject> pipeline = new ArrayList<>();
				pipeline.add(new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", workspaceIds)).append("tenant", tenant)));
				// Workspaces are grouped by the string form of their type reference id. Each group
				// is then stored under the type's title. Two types with the same title would
				// overwrite each other, and groups whose type is not found are dropped.
				pipeline.add(new BasicDBObject("$group", new BasicDBObject("_id", new BasicDBObject("$toString", "$type.$id"))
						.append("data", new BasicDBObject("$push", "$$ROOT"))));

				Map<String, List<WorkSpace>> workSpaceMap = new HashMap<>();
				Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
				while(dbCursor.hasNext()) {
					DBObject dbObject = dbCursor.next();
					String workSpaceTypeId = (String) dbObject.get("_id");
					if(PropertyValidator.isValid(workSpaceTypeId)) {
						WorkSpaceType type = workSpaceTypeRepository.findById(workSpaceTypeId);
						if(PropertyValidator.isValid(type)) {
							List<DBObject> data = (List<DBObject>) dbObject.get("data");
							List<WorkSpace> workSpaces = new ArrayList<>();
							for(DBObject document:data) {
								WorkSpace workSpace = mongoTemplate.getConverter().read(WorkSpace.class, document);
								workSpaces.add(workSpace);
							}
							workSpaceMap.put(type.getTitle(), workSpaces);
						}
					}
				}

				Map<String, List<BaseItem>> linkedBatchesMap = new HashMap<>();
				List<BaseItem> linkedBatches = new ArrayList<>();
				collection = mongoTemplate.getCollection(KendisUtils.dbName(BaseItem.class));
				List<DBObject> batchPipeline = new ArrayList<>();
				// The same linked session ids are looked up in the BaseItem collection. Only
				// documents whose type is BATCH_GROUP or BATCH are kept.
				batchPipeline.add(new BasicDBObject("$match", new BasicDBObject("_id", new BasicDBObject("$in", workspaceIds)).append("tenant", tenant)));
				dbCursor = collection.aggregate(batchPipeline, aggregationOptions);
				while(dbCursor.hasNext()) {
					DBObject dbObject = dbCursor.next();
					String baseItemType = (String)dbObject.get("type");
					if(PropertyValidator.isValid(baseItemType) && (EnumBaseItemTypes.BATCH_GROUP.getName().equals(baseItemType) || EnumBaseItemTypes.BATCH.getName().equals(baseItemType))) {
						BaseItem linkedBatch = mongoTemplate.getConverter().read(BaseItem.class, dbObject);
						linkedBatches.add(linkedBatch);
						// "Batches" is only added once a batch matches. When none match,
						// linkedBatches is an empty map rather than a map holding an empty list.
						linkedBatchesMap.put("Batches", linkedBatches);
					}
				}
				
				// Each response key is set only when its id list is non-empty, so callers must
				// treat missing keys as "no links".
				response.put("linkedWorkSpaces", workSpaceMap);
				response.put("linkedBatches", linkedBatchesMap);
			}
			
			// Fetch and process OKRs if needed
			if (PropertyValidator.isValid(linkedObjParentIds)) {
				List<Map<String, BaseItem>> linkedOKRs = fetchLinkedOkrs(linkedObjParentIds);
				response.put("linkedOkrs", linkedOKRs);
			}
			
			// Fetch and process Sessions if needed
			if (PropertyValidator.isValid(linkedSessionIds)) {
				List<Session> linkedPIs = sessionRepository.findSessionsByIdIn(linkedSessionIds);
				response.put("linkedPIs", linkedPIs);
			}
			
			// Process themes if needed
			if (PropertyValidator.isValid(linkedThemeIds)) {
				List<ObjectiveCustomView> themeItems = objectiveCustomViewRepository.findAllByIdIn(linkedThemeIds);
				List<Map<String, Object>> linkedThemes = new ArrayList<>();
				Map<String, List<Map<String, Object>>> themeIdToGroups = new HashMap<>();
				
				if (PropertyValidator.isValid(objectiveGroupIds)) {
					List<BaseItem> objectiveGroups = baseItemRepository.findByIdIn(objectiveGroupIds);
					
					// Group the objective groups by theme ID
					for (BaseItem group : objectiveGroups) {
						if (PropertyValidator.isValid(group) && PropertyValidator.isValid(group.getLinkedCustomView()) && 
							linkedThemeIds.contains(group.getLinkedCustomView())) {
							Map<String, Object> groupMap = new HashMap<>();
							groupMap.put("id", group.getId());
							groupMap.put("title", group.getTitle() != null ? group.getTitle() : "");
							
							themeIdToGroups.computeIfAbsent(group.getLinkedCustomView(), k -> new ArrayList<>()).add(groupMap);
						}
					}
				}
				
				for (ObjectiveCustomView theme : themeItems) {
					if (PropertyValidator.isValid(theme)) {
						Map<String, Object> map = new HashMap<>();
						map.put("id", theme.getId());
						map.put("title", theme.getTitle());
						map.put("key", theme.getKey());
						// Add the groups for this theme
						map.put("groups", themeIdToGroups.getOrDefault(theme.getId(), new ArrayList<>()));
						linkedThemes.add(map);
					}
				}
				
				response.put("linkedThemes", linkedThemes);
			}
		}
		
		return response;
	}

	/**
	 * Returns one {child, parent} map per key result found, in the order the repository returns
	 * them.
	 */
	private List<Map<String, BaseItem>> fetchLinkedOkrs(List<String> linkedObjParentIds) {
		List<BaseItem> keyResults = new ArrayList<>();
		List<BaseItem> parentObjs = new ArrayList<>();
		List<String> objIds = new ArrayList<>();
		Map<String,String> parentIdsByKrMap = new HashMap<>();
		keyResults = baseItemRepository.findByIdIn(linkedObjParentIds);
		for(BaseItem kr : keyResults) {
			if(PropertyValidator.isValid(kr.getBaseItemLinks())) {
				kr.getBaseItemLinks().forEach(link -> {
					if(!link.isArchive() && EnumKendis.PARENT_OBJECTIVE.getCode().equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId())) {
						objIds.add(link.getBaseItemId());
						// If a key result has several active parent objective links, every parent
						// is fetched, but only the last one stays in this map and is paired with
						// the key result.
						parentIdsByKrMap.put(kr.getId(), link.getBaseItemId());
					}
				});
			}
		}
		parentObjs = baseItemRepository.findByIdIn(objIds);
		Map<String,BaseItem> objMapById = new HashMap<>();
		for(BaseItem obj : parentObjs) {
			objMapById.put(obj.getId(), obj);
		}

		List<Map<String,BaseItem>> linkedOKRs = new ArrayList<>();
		for(BaseItem kr : keyResults) {
			Map<String,BaseItem> okr = new HashMap<>();
			okr.put("child", kr);
			BaseItem parent = objMapById.get(parentIdsByKrMap.get(kr.getId()));
			// parent is null when the key result has no active parent objective link or the parent
			// item was not found.
			okr.put("parent", parent);
			linkedOKRs.add(okr);
		}
		return linkedOKRs;
	}
	
	@Override
	public HashMap<String, Object> getLinkedOkrs(String objId) {
		HashMap<String, Object> response = new HashMap<>();
		BaseItem objective = baseItemRepository.findOne(objId);
		
		if (PropertyValidator.isValid(objective)) {
			List<ObjectId> workspaceIds = new ArrayList<>();
			List<String> linkedObjParentIds = new ArrayList<>();
			
			// Collect all relevant IDs from links in a single loop
			for (BaseItemLink link : objective.getBaseItemLinks()) {
				if (!PropertyValidator.isValid(link)) continue;
				
				if (EnumKendis.ART_LINK_OBJECTIVE.getCode().equals(link.getLinkType()) && 
					!link.isArchive() && !"-1".equals(link.getSessionId())) {
					workspaceIds.add(new ObjectId(link.getSessionId()));
				} else if (EnumKendis.CHILD_OKR.getCode().equals(link.getLinkType()) && 
						   !link.isArchive() && PropertyValidator.isValid(link.getBaseItemId())) {
					linkedObjParentIds.add(link.getBaseItemId());
				} 
			}
			
			
			// Fetch and process OKRs if needed
			if (PropertyValidator.isValid(linkedObjParentIds)) {
				List<Map<String, BaseItem>> linkedOKRs = fetchLinkedOkrs(linkedObjParentIds);
				response.put("linkedOkrs", linkedOKRs);
			}
			
		}
		
		return response;
	}
}
