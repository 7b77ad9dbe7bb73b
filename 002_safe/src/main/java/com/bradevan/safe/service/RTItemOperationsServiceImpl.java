package com.bradevan.safe.service;
import com.google.common.collect.Lists;
import com.bradevan.safe.alm.jira.ExportUtil;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.LaneRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RoadmapSectionRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(RTItemOperationsServiceImpl.class);

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	@Qualifier("almSyncTaskExecutor")
	private TaskExecutor almSyncTaskExecutor;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private TFSservice tfsService;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

	@Autowired
	private ExportUtil exportUtil;

	@Autowired
	private PlanServiceImpl planServiceImpl;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private ReleaseTrainService releaseTrainService;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CustomRepositoryImpl customRepository;

	@Autowired
	private RoadmapSectionRepository roadmapSectionRepository;

	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;

	@Autowired
	private LaneRepository laneRepository;

	@Autowired
	private RTItemTfsSyncService itemTfsSyncService;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private HierarchyLevelRepository hierarchyLevelRepository;

	private Integer toInteger(Object object) {
		if (object != null) {
			if (object instanceof Integer) {
				return (Integer) object;
			}
			if (object instanceof Double) {
				double value = (Double) object;
				int result = (int) value;
				return result;
			}
			if (object instanceof String) {
				String str = (String) object;
				if (!str.isEmpty()) {
					return Integer.parseInt((String) object);
				}
			}
		}
		return null;
	}

	private Double toDouble(Object object) {
		if (object != null) {
			if (object instanceof Double) {
				return (Double) object;
			}
			if (object instanceof Integer) {
				int value = (Integer) object;
				double result = value;
				return result;
			}
			if (object instanceof String) {
				String str = (String) object;
				if (!str.isEmpty()) {
					return Double.parseDouble((String) object);
				}
			}
		}
		return null;
	}

	@Override
	public Map<String, Object> archieveMilestone(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();

		String releaseTrainId = (String) params.get("releaseTrainId");
		List<String> itemIds = (List<String>) params.get("itemIds");
		Boolean isArchive = 
				params.containsKey("archieve") ?  KendisUtils.getValue(params, "archieve", Boolean.class) :  Boolean.valueOf(Boolean.FALSE);
		Boolean removeLinkedBacklogItems = 
				params.containsKey("removeLinkedBacklogItems") ? 
						KendisUtils.getValue(params, "removeLinkedBacklogItems", Boolean.class) : Boolean.valueOf(Boolean.FALSE);
		Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, itemIds, isArchive, removeLinkedBacklogItems);
		if (recursiveResult != null) {
			return recursiveResult;
		} else {
			result.put("success", true);
			result.put("itemIds", itemIds);
			return result;
		}
	}
	

	public Map<String, Object> archiveMilestoneRecursively(String releaseTrainId, List<String> itemIds, 
			Boolean isArchive, Boolean removeLinkedBacklogItems) {
		List<List<String>> subSetsOfItemIds = com.google.common.collect.Lists
				.partition(new ArrayList<>(itemIds), 100);
		ArrayList<String> childIds = new ArrayList<>(); 
		// Load the items in chunks of 100 and collect their child ids for the next level
		for (List<String> subSetOfItemIds : subSetsOfItemIds) {
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
			for(BacklogItem item: items) {
				if (PropertyValidator.isValid(releaseTrainId)) {
					
					//Checking if the item having atleast one release train id.
					if ((item.getArtRelationMap().size() == 1)) {
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("success", false);
						result.put("message",
								item.getFields().get("itemType") + " must be linked with at least one collection.");
						return result;
					}
					BaseItemLink releaseTrainRelation = item.getArtRelationMap().get(releaseTrainId);
					if (PropertyValidator.isValid(releaseTrainRelation)) {
						item.getArtRelationMap().remove(releaseTrainId);
					} 
					item.getRelations().removeIf(relation ->	releaseTrainId.equals(relation.getReleaseTrainId()));

					//Code to remove the linked backlog items
					if (removeLinkedBacklogItems) {
						item = removeLinkedBacklogItemsFromMilestone(item, releaseTrainId);
					}

					if (PropertyValidator.isValid(((Collection) item.getChildRelationMap().get(releaseTrainId)))) {
						for(Object obj: (List) item.getChildRelationMap().get(releaseTrainId)) {
							if (obj instanceof BaseItemLink) {
								BaseItemLink link = (BaseItemLink) obj;
								childIds.add(link.getBacklogItemId().toString());
							} else {
								Map<String, Object> link = (Map<String, Object>) obj;
								ObjectId _id = (ObjectId) link.get("backlogItemId");
								childIds.add(_id.toString());
							}
						}
					}
					
				} else {
					for (Map.Entry<String, BaseItemLink> entry : item.getArtRelationMap().entrySet()) {
						BaseItemLink releaseTrainRelation = entry.getValue();
						if (PropertyValidator.isValid(releaseTrainRelation)) {
							releaseTrainRelation.setRowStatus(isArchive ? 1 : 0);
							item.getArtRelationMap().put(entry.getKey(), releaseTrainRelation);
						}
					}
					
					for (Map.Entry<String, List<BaseItemLink>> entry : item.getChildRelationMap().entrySet()) {
						for(Object obj: entry.getValue()) {
							if (obj instanceof BaseItemLink) {
								BaseItemLink link = (BaseItemLink) obj;
								childIds.add(link.getBacklogItemId().toString());
							} else {
								Map<String, Object> link = (Map<String, Object>) obj;
								ObjectId _id = (ObjectId) link.get("backlogItemId");
								childIds.add(_id.toString());
							}
						}
					} 
		
					// Handle board relations
					if (PropertyValidator.isValid(item.getBoardRelations())) {
						for (BaseItemLink boardRelation : item.getBoardRelations()) {
							boardRelation.setRowStatus(isArchive ? 1 : 0);
						}
					}
				}
			}
			backlogItemRepository.save(items);
		}
		
		if (PropertyValidator.isValid(childIds)) {
			Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, childIds, isArchive, 
				removeLinkedBacklogItems);
			if (recursiveResult != null) {
				return recursiveResult;
			}
		}
		return null;
	}
	
	@Override
	public Map<String, Object> archieveBacklogItems(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		String releaseTrainId = (String) params.get("releaseTrainId");
		List<String> itemIds = (List<String>) params.get("itemIds");
		Boolean archieve = (Boolean) params.get("archieve");
		Boolean unlink =
				(Boolean) params.get("unlink");
		Map<String, Object> metaMap = null;
		
		if (params.containsKey("metaMap")) {
			metaMap = (Map<String, Object>) params.get("metaMap");
		}
		

		archieveItemsReursively(releaseTrainId, itemIds, archieve, unlink);

		if (unlink != null && unlink == true) {
			if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
				List<String> ids = new ArrayList<String>();
				ids.add(releaseTrainId);
				releaseTrainService.unlinkBacklogItemFromPi(UserContextUtil.getUserContext().getCurrentCompany().getTenant(),
						false, itemIds, ids, null);
			}
		}
		
		result.put("success", true);
		result.put("itemIds", itemIds);
		return result;
	}
	
	public void archieveItemsReursively(String releaseTrainId, List<String> itemIds, Boolean archieve,
			Boolean unlink) {
		
		List<List<String>> subSetsOfItemIds = com.google.common.collect.Lists
				.partition(new ArrayList<>(itemIds), 100);
		ArrayList<String> childIds = new ArrayList<>();
		
		//Partitioning the array into chunks of 100 and for each partition archiving the respective items.
		for (List<String> subSetOfItemIds : subSetsOfItemIds) {
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
			for (BacklogItem item : items) {
				BaseItemLink releaseTrainRelation = item.getArtRelationMap().get(releaseTrainId);
				if (archieve != null) {
					if (PropertyValidator.isValid(releaseTrainRelation)) {
						releaseTrainRelation.setRowStatus(archieve ? 1 : 0);
						item.getArtRelationMap().put(releaseTrainId, releaseTrainRelation);
					}
				}
				
				if (unlink!=null && unlink== true){
					item.getArtRelationMap().remove(releaseTrainId);
				}
				if (PropertyValidator.isValid(((Collection) item.getChildRelationMap().get(releaseTrainId)))) {
					item.fillChildrenIds(childIds, (List) item.getChildRelationMap().get(releaseTrainId));
				}
			}
			backlogItemRepository.save(items);
		}
		
		if (PropertyValidator.isValid(childIds)) {
			archieveItemsReursively(releaseTrainId, childIds, archieve, unlink);
		} 
		
	}
	
	private HierarchyLevel getNextLevel(List<HierarchyLevel> hierarchyLevels, HierarchyLevel currentLevel, int step) throws Exception {
		int index = IntStream
				.range(0, hierarchyLevels.size())
				.filter(ind -> hierarchyLevels.get(ind).getLevel() == currentLevel.getLevel())
				.findAny()
				.orElse(-1);
		if (index > -1) {
			int newIndex = index + step;
			if (newIndex > -1 && newIndex < hierarchyLevels.size()) {
				return hierarchyLevels.get(newIndex);
			}
		}
		return null;
	}

	@Override
	public void removeItemReferenceFromOtherItems(List<String> itemsIds, String releaseTrainId) throws Exception {

		HashMap<String, String> existingItemsIdMap = new HashMap<String, String>();
		itemsIds.forEach(itid -> existingItemsIdMap.put(itid, itid));

		//1. First of all remove links from baseItem.
		List<BaseItemLink> baseItemLinks = null;
		if (releaseTrainId == null) {
			baseItemLinks = baseItemLinkRepository.findByBaseItemIdIn(itemsIds);
		} else {
			baseItemLinks = baseItemLinkRepository.findByBaseItemIdInAndReleaseTrainId(itemsIds, releaseTrainId);
		}

		if(PropertyValidator.isValid(baseItemLinks)) {
			List<BaseItem> baseItemsToSave = new ArrayList<>();
			List<BaseItem> baseItems = baseItemRepository.findByBaseItemLinksIn(baseItemLinks);

			if (PropertyValidator.isValid(baseItems)) {
				for (BaseItem baseItem : baseItems) {

					boolean anyRemoved = false;
					int arraySize = baseItem.getBaseItemLinks().size();
					for (int i=0; i<arraySize; i++) {
						BaseItemLink link = baseItem.getBaseItemLinks().get(i);
						if (existingItemsIdMap.get(link.getBaseItemId()) != null) {
							if (releaseTrainId != null) {
								if (link.getReleaseTrainId() != null && link.getReleaseTrainId().equals(releaseTrainId)) {
									baseItem.getBaseItemLinks().remove(i);
									i--;
									anyRemoved = true;
									arraySize--;
								}
							} else {
								baseItem.getBaseItemLinks().remove(i);
								i--;
								anyRemoved = true;
								arraySize--;
							}
						}
					}

					if (anyRemoved) {
						baseItemsToSave.add(baseItem);
					}
				}
			}
			if (PropertyValidator.isValid(baseItemsToSave)) {
				baseItemRepository.save(baseItemsToSave);
			}
		}


		//2. Remove reference from milestone of the itemRelations
		Query query = new Query();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("itemRelations.baseItemId").in(itemsIds));
		if (releaseTrainId != null) {
			query.addCriteria(Criteria.where("itemRelations.releaseTrainId").is(releaseTrainId));
		}
		List<BacklogItem> milestones = mongoTemplate.find(query,BacklogItem.class);
		if (PropertyValidator.isValid(milestones)) {
			List<BacklogItem> milestonesToUpdate = new ArrayList<>();
			for (BacklogItem milestone : milestones) {
				boolean anyRemoved = false;
				int arraySize = milestone.getItemRelations().size();
				for (int i=0; i<arraySize; i++) {
					BaseItemLink link = milestone.getItemRelations().get(i);
					if (existingItemsIdMap.get(link.getBaseItemId()) != null) {
						if (releaseTrainId != null) {
							if (link.getReleaseTrainId() !=null && link.getReleaseTrainId().equals(releaseTrainId)) {
								milestone.getItemRelations().remove(i);
								i--;
								arraySize--;
								anyRemoved = true;
							}
						} else {
							milestone.getItemRelations().remove(i);
							i--;
							arraySize--;
							anyRemoved = true;
						}
					}
				}
				if (anyRemoved) {
					milestonesToUpdate.add(milestone);
				}
			}
			if(PropertyValidator.isValid(milestonesToUpdate)) {
				backlogItemRepository.save(milestonesToUpdate);
			}
		}
	}


}
