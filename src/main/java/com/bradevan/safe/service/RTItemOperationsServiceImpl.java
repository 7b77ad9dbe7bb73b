/*
 * Edits backlog items in MongoDB: archiving and unlinking them from release trains, deleting them
 * in three cascade modes, saving items and milestones, linking milestones to boards, batches,
 * timelines and custom views, handling kanban card moves, and pushing hierarchy changes to Jira or
 * TFS. Many public methods take a loose parameter map, load BacklogItem documents, edit their
 * relation maps keyed by train id, and save them, editing both ends of parent, child and milestone
 * links. Hierarchy walks recurse one level per query. ALM calls run inline, on almSyncTaskExecutor
 * or on plain threads, and clients learn of changes through PushSender messages.
 */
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
import com.bradevan.safe.utils.StringUtils;
import java.util.Set;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.PushSender;
import java.util.Date;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.BoardTeam;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.fasterxml.jackson.core.type.TypeReference;
import com.bradevan.safe.enums.EnumKendis;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import com.bradevan.safe.api.dto.RTItemsOperationsDTO;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumRTItemsOperations;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.enums.EnumBaseItemLinkTypes;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import org.springframework.data.mongodb.core.query.Update;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Lane;
import java.util.Iterator;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.HashSet;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraStatus;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import java.util.function.Predicate;
import com.bradevan.safe.alm.jira.bo.JiraTransition;
import java.util.Map.Entry;

/**
 * Registered as the bean RTItemOperationsService. Every field is a collaborator injected once by
 * Spring, so per-call data lives only in locals and in the parameter maps. Several methods change
 * those maps in place: saveItem adds boardId to metaMap, and almSyncItem adds syncAlm to params.
 */
@Component("RTItemOperationsService")
public class RTItemOperationsServiceImpl implements RTItemOperationsService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(RTItemOperationsServiceImpl.class);

	@Autowired
	private SessionRepository sessionRepository;

	/**
	 * The named executor runs the TFS saves that saveItem starts without waiting. The background
	 * PI board sync and the ALM step at the end of moveKanbanItem start bare threads instead.
	 */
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

	/**
	 * Converts a loosely typed JSON value to Integer. An Integer is returned as is. A Double is
	 * cast, which truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; values outside the int
	 * range clamp to Integer.MAX_VALUE or MIN_VALUE. A non-empty String goes through
	 * Integer.parseInt, which throws NumberFormatException on text such as "3.5". Null, empty
	 * strings and every other type give null.
	 */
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

	/**
	 * Converts a loosely typed JSON value to Double. A Double is returned as is and an Integer is
	 * widened, so 5 gives 5.0. A non-empty String goes through Double.parseDouble, which throws
	 * NumberFormatException on text that is not a number. Null, empty strings and other numeric
	 * types such as Long or Float give null, so a sequence sent as a Long is read as absent.
	 */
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

	/**
	 * Both flags default to false when their keys are absent. The recursive walk either finishes
	 * and returns null, which becomes a success map echoing the requested itemIds, or stops at the
	 * first item that would lose its last collection and returns that failure map unchanged.
	 */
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
		// A non-null result means the walk stopped on a validation failure; null means every level
		// was processed and saved.
		Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, itemIds, isArchive, removeLinkedBacklogItems);
		if (recursiveResult != null) {
			return recursiveResult;
		} else {
			result.put("success", true);
			result.put("itemIds", itemIds);
			return result;
		}
	}
	

	/**
	 * Walks a hierarchy breadth first. Each call handles one level in chunks of 100 ids, saves
	 * every chunk, then recurses once on all the child ids that level produced. With a valid
	 * releaseTrainId the items are detached from that train, and optionally from their linked
	 * backlog items. Without one, every train link and board link gets rowStatus 1 for archive or
	 * 0 for restore. No visited set is kept, so child links must not form a cycle.
	 */
	public Map<String, Object> archiveMilestoneRecursively(String releaseTrainId, List<String> itemIds, 
			Boolean isArchive, Boolean removeLinkedBacklogItems) {
		// Example: 250 ids become chunks of 100, 100 and 50, each loaded with one findByIdIn
		// query. A copy of the list is partitioned, so the caller's list is not a view of the
		// chunks.
		List<List<String>> subSetsOfItemIds = com.google.common.collect.Lists
				.partition(new ArrayList<>(itemIds), 100);
		// Shared across every chunk of this level, so the next call receives the children of all
		// items here. A child linked from two parents is queued twice and visited twice at the
		// next level.
		ArrayList<String> childIds = new ArrayList<>(); 
		// Load the items in chunks of 100 and collect their child ids for the next level
		for (List<String> subSetOfItemIds : subSetsOfItemIds) {
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
			for(BacklogItem item: items) {
				// Detach mode. The one-entry check counts every entry in the item's relation map,
				// custom-view entries included, and does not look at which train that last entry
				// belongs to.
				if (PropertyValidator.isValid(releaseTrainId)) {
					
					//Checking if the item having atleast one release train id.
					if ((item.getArtRelationMap().size() == 1)) {
						// The return leaves the current chunk unsaved, while earlier chunks and
						// earlier levels are already saved, so a failure deep in the walk leaves
						// the upper levels detached. The message uses the item's itemType field.
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("success", false);
						result.put("message",
								item.getFields().get("itemType") + " must be linked with at least one collection.");
						return result;
					}
					// The train entry is removed from the relation map, and every relation in
					// getRelations whose releaseTrainId equals this train is dropped too, such as
					// the KANBAN and KANBAN_SEQUENCE links that moveKanbanItem creates.
					BaseItemLink releaseTrainRelation = item.getArtRelationMap().get(releaseTrainId);
					if (PropertyValidator.isValid(releaseTrainRelation)) {
						item.getArtRelationMap().remove(releaseTrainId);
					} 
					item.getRelations().removeIf(relation ->	releaseTrainId.equals(relation.getReleaseTrainId()));

					//Code to remove the linked backlog items
					if (removeLinkedBacklogItems) {
						// This runs before the child ids are read. It prunes the milestone's item
						// relations only in memory and saves the linked items itself; the
						// milestone is written by the chunk save below.
						item = removeLinkedBacklogItemsFromMilestone(item, releaseTrainId);
					}

					// Only this train's children are followed in detach mode. A child link may
					// come back either as a BaseItemLink or as a raw map whose backlogItemId is an
					// ObjectId, so both shapes are read; any other element type fails the cast.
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
					// Archive mode ignores releaseTrainId and touches every train. The put writes
					// the same object back under its own key, which replaces a value during
					// iteration without changing the map's structure.
					for (Map.Entry<String, BaseItemLink> entry : item.getArtRelationMap().entrySet()) {
						BaseItemLink releaseTrainRelation = entry.getValue();
						if (PropertyValidator.isValid(releaseTrainRelation)) {
							releaseTrainRelation.setRowStatus(isArchive ? 1 : 0);
							item.getArtRelationMap().put(entry.getKey(), releaseTrainRelation);
						}
					}
					
					// Children under every train are queued, so archiving cascades through the
					// hierarchies of all trains the item belongs to.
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
						// Board relations take the same rowStatus as the train links; they are
						// marked, not removed.
						for (BaseItemLink boardRelation : item.getBoardRelations()) {
							boardRelation.setRowStatus(isArchive ? 1 : 0);
						}
					}
				}
			}
			// Each chunk is saved before the next chunk loads and before the recursion, so the
			// levels already written stay written if a later call returns a failure.
			backlogItemRepository.save(items);
		}
		
		// The recursion ends when a level yields no child ids. A failure map from a deeper level
		// is passed up to the caller as is.
		if (PropertyValidator.isValid(childIds)) {
			Map<String, Object> recursiveResult = archiveMilestoneRecursively(releaseTrainId, childIds, isArchive, 
				removeLinkedBacklogItems);
			if (recursiveResult != null) {
				return recursiveResult;
			}
		}
		return null;
	}
	
	/**
	 * archieve and unlink are read with plain casts, so an absent key gives null. A null archieve
	 * leaves rowStatus alone, and a null or false unlink skips both the train removal in the walk
	 * and the PI unlink below.
	 */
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
		

		// The walk runs and saves first. unlinkBacklogItemFromPi then receives only the top-level
		// itemIds, not the descendants that the walk detached.
		archieveItemsReursively(releaseTrainId, itemIds, archieve, unlink);

		if (unlink != null && unlink == true) {
			// Without a user context the PI unlink is skipped, although the item documents were
			// already changed by the walk.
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
	
	/**
	 * Same level-by-level walk as archiveMilestoneRecursively, but bounded to one train: only that
	 * train's link and that train's child links are followed. A non-null archieve stamps rowStatus
	 * 1 or 0, and a true unlink removes the train entry after that, so with both set the entry is
	 * stamped and then dropped. Nothing is validated and nothing returns early.
	 */
	public void archieveItemsReursively(String releaseTrainId, List<String> itemIds, Boolean archieve,
			Boolean unlink) {
		
		List<List<String>> subSetsOfItemIds = com.google.common.collect.Lists
				.partition(new ArrayList<>(itemIds), 100);
		ArrayList<String> childIds = new ArrayList<>();
		
		//Partitioning the array into chunks of 100 and for each partition archiving the respective items.
		for (List<String> subSetOfItemIds : subSetsOfItemIds) {
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);
			for (BacklogItem item : items) {
				// The link is read before any change. When the item has no link to this train,
				// nothing is stamped, yet unlink and the child walk still run.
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
				// fillChildrenIds appends this train's child ids into the shared list for the next
				// level.
				if (PropertyValidator.isValid(((Collection) item.getChildRelationMap().get(releaseTrainId)))) {
					item.fillChildrenIds(childIds, (List) item.getChildRelationMap().get(releaseTrainId));
				}
			}
			// Saved per chunk of 100, before the recursion, so each level is written before its
			// children are loaded.
			backlogItemRepository.save(items);
		}
		
		if (PropertyValidator.isValid(childIds)) {
			archieveItemsReursively(releaseTrainId, childIds, archieve, unlink);
		} 
		
	}
	
	/**
	 * Finds the list position of currentLevel by its level number, then moves step places along
	 * the list. Example: a list holding levels 1, 2 and 3 in that order, current level 2 at index
	 * 1, step -1 returns the entry at index 0. The neighbour is chosen by list order, not by level
	 * number. Returns null when the level is absent or the step leaves the list. A null
	 * currentLevel throws NullPointerException in the filter when the list is non-empty.
	 */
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

	/**
	 * Removes links that point at the given items from two kinds of holders: the link lists of
	 * BaseItem documents, such as batches, and the itemRelations of milestones. With a
	 * releaseTrainId only links on that train go; with null every link to the items goes. Each
	 * changed document is saved once. Step 2 reads the tenant from the user context, so the
	 * context must be present.
	 */
	@Override
	public void removeItemReferenceFromOtherItems(List<String> itemsIds, String releaseTrainId) throws Exception {

		// Used as a set, giving constant-time membership tests by item id in both loops below.
		HashMap<String, String> existingItemsIdMap = new HashMap<String, String>();
		itemsIds.forEach(itid -> existingItemsIdMap.put(itid, itid));

		//1. First of all remove links from baseItem.
		List<BaseItemLink> baseItemLinks = null;
		// The repository narrows which BaseItemLink records are considered; the BaseItem documents
		// that hold any of them are then loaded and scanned in full.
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

					// anyRemoved keeps untouched holders out of the save list.
					boolean anyRemoved = false;
					int arraySize = baseItem.getBaseItemLinks().size();
					// Elements are removed while the list is walked, so after each removal the
					// index steps back and the bound shrinks, and the element that shifted into
					// slot i is not skipped. Example: links A, B, C with A and B matching: i=0
					// removes A, i returns to 0 and removes B, then C is checked at index 0.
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
		// Milestones are found by a MongoDB query on the embedded itemRelations array, limited to
		// the current tenant. The item and train criteria are separate conditions on the array, so
		// a milestone can match when one element has the item and another has the train; the loop
		// below re-checks both on the same link before removing it.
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
				// Same in-place removal with index step-back as the BaseItem loop above.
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



    /**
     * In every mode the ids of the deleted or detached items are passed to
     * removeItemReferenceFromOtherItems before the final writes, so batches and milestones stop
     * pointing at them. The two delete modes also pass the whole delete list to
     * handleDependenciesOnDeleteItems. Nothing is reported back beyond the success flag.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> deleteItem(HashMap<String, Object> params) throws Exception {
        // The only entry ever put here is "success" = true; repository failures outside the
        // guarded blocks leave as exceptions instead.
        Map<String, Object> result = new HashMap<String, Object>();


        // releaseTrainId matters only in the collection mode; the two delete modes walk every
        // train and pass null for the train.
        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        List<String> itemIds = (List<String>) params.get("itemIds");
        // An absent flag means false, so a bare request takes the last mode: delete the items and
        // unlink their neighbours.
        Boolean removeFromCollection = Boolean.FALSE;
        Boolean deleteChildren = Boolean.FALSE;
        if (params.containsKey("removeFromCollection"))
            removeFromCollection = (Boolean) params.get("removeFromCollection");
        if (params.containsKey("deleteChildren"))
            deleteChildren = (Boolean) params.get("deleteChildren");

        // Filled only by the collection mode, with items that end up holding no train; it stays
        // empty in the other modes.
        List<BacklogItem> deleteList = new ArrayList<BacklogItem>();

        // Ids with no stored item are dropped here, so unknown ids are ignored rather than
        // rejected.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
        // Collection mode works on one train only: descendants are found through this train's
        // child links, parents lose only their child link on this train, and every touched
        // document is gathered in allItemsToSave for one bulk save.
        if (removeFromCollection) {
            ArrayList<BacklogItem> allItemsToSave = new ArrayList<BacklogItem>();
            ArrayList<String> allItemIds = new ArrayList<String>();

            for (BacklogItem item : backlogItems) {

                // The train is removed before anything else so that the emptiness check at the end
                // of this loop sees the item's remaining trains. For example, an item in T1 and T2
                // removed from T1 keeps T2 and is saved; an item only in T1 is left with an empty
                // map and is deleted.
                item.getArtRelationMap().remove(releaseTrainId);
                allItemsToSave.add(item);
                // Every id detached from the train, whether the item is kept or deleted, is later
                // used to strip batch and milestone links on this train.
                allItemIds.add(item.getId());

                //Recursively checking all of its children within the ART
                ArrayList<BacklogItem> allChildren = new ArrayList<BacklogItem>();
                // A new map for each top-level item, so a descendant shared by two selected items
                // is collected once per item.
                HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                // Both the child map and this train's entry must be present; an item without
                // children on this train has no descendants to detach.
                if (PropertyValidator.isValid(item.getChildRelationMap()) && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                    ArrayList<String> childIds = new ArrayList<String>();
                    // The list is typed BaseItemLink, so the instanceof test only filters out null
                    // entries. The same test recurs in the other link loops of this method and its
                    // helpers.
                    for (BaseItemLink link : childrenLinks)
                        if (link instanceof BaseItemLink)
                            childIds.add(link.getBacklogItemId().toString());

                    if (PropertyValidator.isValid(childIds))
                        this.getRecursiveChildren(childIds, allChildren, releaseTrainId, duplicationCheckMap);
                }

                // Descendants are detached from this train only and are deleted only when no other
                // train still holds them.
                if (PropertyValidator.isValid(allChildren))
                    for (BacklogItem child : allChildren) {
                        // The child's own child and parent maps for this train are cleared whole.
                        // Its children are also in allChildren and get the same treatment, so the
                        // whole subtree loses its hierarchy on this train.
                        child.getArtRelationMap().remove(releaseTrainId);
                        allItemsToSave.add(child);
                        child.getChildRelationMap().remove(releaseTrainId);
                        child.getParentRelationMap().remove(releaseTrainId);

                        allItemIds.add(child.getId());

                        if (!PropertyValidator.isValid(child.getArtRelationMap()) || child.getArtRelationMap().isEmpty())
                            deleteList.add(child);
                    }
                // Cleared only after the descendants were gathered, since the walk above reads
                // this train's child links.
                item.getChildRelationMap().remove(releaseTrainId);

                if (PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))) {
                    List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);

                    ArrayList<String> parentIDs = new ArrayList<String>();
                    for (BaseItemLink link : parentLinks)
                        if (link instanceof BaseItemLink)
                            parentIDs.add(link.getBacklogItemId().toString());

                    if (PropertyValidator.isValid(parentIDs)) {
                        // Parents are loaded once per selected item, outside the duplicate map
                        // used for descendants.
                        List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                        for (BacklogItem parent : parentItems) {
                            // Parents lose their link to this item in this train only; their links
                            // in other trains stay.
                            parent.removeChildLink(releaseTrainId, item.getId());
                            allItemsToSave.add(parent);
                        }
                    }
                }

                // Cleared after the parents were updated, since the block above reads this train's
                // parent links.
                item.getParentRelationMap().remove(releaseTrainId);

                if (!PropertyValidator.isValid(item.getArtRelationMap()) || item.getArtRelationMap().isEmpty())
                    deleteList.add(item);
            }

            // A failure here is logged and the saves and deletes below still run.
            try {
                this.removeItemReferenceFromOtherItems(allItemIds, releaseTrainId);
            } catch (Exception e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }

            if (PropertyValidator.isValid(deleteList)) {
                // Items bound for deletion are taken out of the save list so they are not written
                // back just before being removed.
                allItemsToSave.removeAll(deleteList);
            }

            if (PropertyValidator.isValid(allItemsToSave))
                backlogItemRepository.save(allItemsToSave);
        } else {
            // Cascade: the selected items and every descendant in every train are deleted.
            if (deleteChildren) { //cascade delete
                ArrayList<BacklogItem> allItemsDelete = new ArrayList<BacklogItem>();
                ArrayList<String> allItemIds = new ArrayList<String>();

                for (BacklogItem item : backlogItems) {

                    allItemsDelete.add(item);
                    allItemIds.add(item.getId());

                    //Recursively checking all of its children across all release trains
                    ArrayList<BacklogItem> allChildren = new ArrayList<BacklogItem>();
                    // This map is shared by the descendant walk and the parent scan below, so a
                    // parent id already met as a descendant is not fetched again as a parent.
                    HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                    // Children under every train are taken here, so releaseTrainId plays no part
                    // in this mode.
                    if (PropertyValidator.isValid(item.getChildRelationMap())) {

                        ArrayList<String> _childIds = new ArrayList<String>();
                        Set<String> releaseTrains = item.getChildRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(childrenLinks))
                                for (BaseItemLink link : childrenLinks) {
                                    // The same child linked in several trains is queued once.
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        _childIds.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(_childIds))
                            this.getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);

                        if (PropertyValidator.isValid(allChildren))
                            for (BacklogItem child : allChildren) {
                                allItemsDelete.add(child);
                                allItemIds.add(child.getId());
                            }

                    }

                    // Parent cleanup covers only the selected items. Each parent drops its child
                    // link to the item in every train the parent holds.
                    if (PropertyValidator.isValid(item.getParentRelationMap())) {
                        ArrayList<BacklogItem> parentsToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> parentIDs = new ArrayList<String>();
                        Set<String> releaseTrains = item.getParentRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(parentLinks))
                                for (BaseItemLink link : parentLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        parentIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(parentIDs)) {
                            List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                            for (BacklogItem parent : parentItems) {
                                Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    parent.removeChildLink(_releaseTrainId, item.getId());
                                }
                                parentsToUpdate.add(parent);
                            }
                        }

                        // Parents are saved per item, before anything is deleted.
                        if (PropertyValidator.isValid(parentsToUpdate))
                            backlogItemRepository.save(parentsToUpdate);
                    }

                }

                // Both calls share one try block, so if reference removal throws, the dependency
                // handling is skipped and the delete still goes ahead.
                try {
                    // Passes null here where the collection branch passes the train id.
                    this.removeItemReferenceFromOtherItems(allItemIds, null);
                    itemTfsSyncService.handleDependenciesOnDeleteItems(allItemsDelete);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                // The bulk delete runs even when the reference cleanup threw, and covers the
                // selected items and all their descendants.
                backlogItemRepository.delete(allItemsDelete);
            } else {  //reshuffle relations
                ArrayList<BacklogItem> allItemsDelete = new ArrayList<BacklogItem>();
                ArrayList<String> allItemIds = new ArrayList<String>();

                // No links are handed on to other items: the children and parents only lose their
                // link to the deleted item, so a child ends up without this parent rather than
                // attached to the grandparent.
                for (BacklogItem item : backlogItems) {

                    allItemsDelete.add(item);
                    allItemIds.add(item.getId());

                    // Shared by the child and parent passes: an id linked both as child and parent
                    // is handled only in the child pass.
                    HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
                    //1. For each child of the deleted item
                    if (PropertyValidator.isValid(item.getChildRelationMap())) {
                        ArrayList<BacklogItem> childrenToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> childIDs = new ArrayList<String>();

                        Set<String> releaseTrains = item.getChildRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {//ChildRelationMap
                            List<BaseItemLink> childLinks = item.getChildRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(childLinks))
                                for (BaseItemLink link : childLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        childIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(childIDs)) {

                            // Children drop the parent link in every train they hold and are saved
                            // right away, once per deleted item.
                            List<BacklogItem> childItems = backlogItemRepository.findByIdIn(childIDs);
                            for (BacklogItem child : childItems) {
                                Set<String> _releaseTrains = child.getParentRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    child.removeParentLink(_releaseTrainId, item.getId());
                                }
                                childrenToUpdate.add(child);
                            }
                        }

                        //delete all of its relations with parent
                        if (PropertyValidator.isValid(childrenToUpdate))
                            backlogItemRepository.save(childrenToUpdate);
                    }

                    //2. For each parent of the deleted item
                    if (PropertyValidator.isValid(item.getParentRelationMap())) {
                        ArrayList<BacklogItem> parentsToUpdate = new ArrayList<BacklogItem>();
                        ArrayList<String> parentIDs = new ArrayList<String>();

                        Set<String> releaseTrains = item.getParentRelationMap().keySet();
                        for (String _releaseTrainId : releaseTrains) {
                            List<BaseItemLink> parentLinks = item.getParentRelationMap().get(_releaseTrainId);
                            if (PropertyValidator.isValid(parentLinks))
                                for (BaseItemLink link : parentLinks) {
                                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                        parentIDs.add(link.getBacklogItemId().toString());
                                    }
                                }
                        }

                        if (PropertyValidator.isValid(parentIDs)) {
                            // Parents lose the child link in every train and are saved per deleted
                            // item, before the bulk delete.
                            List<BacklogItem> parentItems = backlogItemRepository.findByIdIn(parentIDs);
                            for (BacklogItem parent : parentItems) {
                                Set<String> _releaseTrains = parent.getChildRelationMap().keySet();
                                for (String _releaseTrainId : _releaseTrains) {
                                    parent.removeChildLink(_releaseTrainId, item.getId());
                                }
                                parentsToUpdate.add(parent);
                            }
                        }

                        //delete all of its relations with parent
                        if (PropertyValidator.isValid(parentsToUpdate))
                            backlogItemRepository.save(parentsToUpdate);
                    }

                }

                try {
                    this.removeItemReferenceFromOtherItems(allItemIds, null);
                    itemTfsSyncService.handleDependenciesOnDeleteItems(allItemsDelete);
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                // As in cascade mode, the delete runs even when the reference cleanup threw. Only
                // the selected items are deleted; their children and parents survive with the
                // links to them removed.
                backlogItemRepository.delete(allItemsDelete);
            }
        }


        // Filled only in the collection branch; runs after the save so detached items with no
        // train left are removed last.
        if (PropertyValidator.isValid(deleteList))
            backlogItemRepository.delete(deleteList);

        // The reply carries a bare success flag; the caller learns neither what was deleted nor
        // what was only detached.
        result.put("success", true);
        return result;
    }

    /**
     * Collects every descendant across all trains, one repository call per level of each branch.
     * Ids are marked in the map before they are queued, so each descendant is fetched at most once
     * and a cycle among descendants ends the walk instead of recursing without end. The ids passed
     * in are added without a map check; the caller is expected to have marked them.
     */
    private void getRecursiveChildrenAllReleaseTrains(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, HashMap<String, String> duplicationCheckMap) {
        // One query per call. Ids with no stored item are absent from the result, so their branch
        // ends silently.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);

        for (BacklogItem item : backlogItems) {
            // The walk is depth first: an item's whole subtree is collected before its next
            // sibling, in the order findByIdIn returns the siblings.
            allChildren.add(item);

            if (PropertyValidator.isValid(item.getChildRelationMap())) {
                ArrayList<String> _childIds = new ArrayList<String>();

                Set<String> releaseTrains = item.getChildRelationMap().keySet();
                for (String releaseTrainId : releaseTrains) {
                    List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                    if (PropertyValidator.isValid(childrenLinks))
                        for (BaseItemLink link : childrenLinks) {
                            if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                                duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                                _childIds.add(link.getBacklogItemId().toString());
                            }
                        }
                }

                if (PropertyValidator.isValid(_childIds))
                    getRecursiveChildrenAllReleaseTrains(_childIds, allChildren, duplicationCheckMap);
            }
        }
    }

    /**
     * Same walk as above but follows only the child links of the given train, so descendants
     * reachable only through other trains are not collected.
     */
    private void getRecursiveChildren(ArrayList<String> childIds, ArrayList<BacklogItem> allChildren, String releaseTrainId, HashMap<String, String> duplicationCheckMap) {
        // One query per call, as in the all-train walk; only this train's links are followed.
        List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(childIds);

        for (BacklogItem item : backlogItems) {
            allChildren.add(item);

            // An item with no child links in this train ends its branch.
            if (PropertyValidator.isValid(item.getChildRelationMap()) && PropertyValidator.isValid(item.getChildRelationMap().get(releaseTrainId))) {
                List<BaseItemLink> childrenLinks = item.getChildRelationMap().get(releaseTrainId);

                ArrayList<String> _childIds = new ArrayList<String>();
                for (BaseItemLink link : childrenLinks) {
                    if (link instanceof BaseItemLink && !duplicationCheckMap.containsKey(link.getBacklogItemId().toString())) {
                        duplicationCheckMap.put(link.getBacklogItemId().toString(), link.getBacklogItemId().toString());
                        _childIds.add(link.getBacklogItemId().toString());
                    }
                }

                if (PropertyValidator.isValid(_childIds))
                    getRecursiveChildren(_childIds, allChildren, releaseTrainId, duplicationCheckMap);
            }
        }
    }

	/**
	 * Creates a new item or updates an existing one from the item map, then re-parents it, applies
	 * field edits, syncs its PI board links, saves, and finally pushes the change to clients and
	 * to the linked ALM. The local save comes before the push and the ALM step, so an ALM failure
	 * never undoes it. Returns success false with no item when the train map is missing, the id is
	 * unknown, or the tenant check fails.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveItem(HashMap<String, Object> params){
		Map<String, Object> result = new HashMap<>();
		
		Map<String, Object> releaseTrain = (Map<String, Object>)params.get("releaseTrain");
		// The train map is required even for updates, since the parent, sequence, board and PI
		// steps all key on its id.
		if(releaseTrain == null) {
			result.put("success", false);
			return result;
		}
		
		// backlogLevel is parsed with Integer.parseInt only for new items; a null or non-numeric
		// value then throws NumberFormatException.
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
		// boardId is also written into metaMap when one is sent, so the push message below carries
		// it.
		if(params.containsKey("boardId")){
			boardId = (String)params.get("boardId");
			if(metaMap != null) {
				metaMap.put("boardId", boardId);
			}
		}
		
		// syncId and requestId are only forwarded to the TFS save parameters; requestId is added
		// only when present.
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
		// A present almAccountId marks the save as ALM-bound. An id that finds no account leaves
		// almAccount null, and the save then stays local.
		if(params.containsKey("almAccountId")) {
			almAccountId = (String)params.get("almAccountId");
			almAccount = this.almAccountRepository.findById(almAccountId);
		}
		
		// The logged-in user, when there is a context, is passed to the new BacklogItem
		// constructor and to the Jira credential lookup in the re-parenting step.
		User user = null;
		boolean noContext = true;
		if(PropertyValidator.isValid(UserContextUtil.getUserContext())){
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}
		
		// Set only for an existing item saved with an ALM account. It later tells the ALM save to
		// add the parent relation and, when the item has no ALM id yet, to create the remote item.
		boolean convertingKendisToAlm = false;
		String itemId = (String)itemMap.get("id");
		BacklogItem item = null;
		
		//Previous parent item
		BacklogItem newParentItem = null;
		BacklogItem oldParentItem = null;
		
		
		// With an id the stored item is updated; without one a new item is built. An unknown id
		// fails the save before any write.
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

			// A missing context, a blank tenant on either side or a mismatch all block the update.
			// New items do not pass through this check.
			if (!PropertyValidator.isValid(currentTenant)
					|| !PropertyValidator.isValid(item.getTenant())
					|| !item.getTenant().equals(currentTenant)) {
				LOGGER.warn("[tenant-guard] saveItem blocked cross-tenant update for item " + itemId);
				result.put("success", false);
				result.put("reason", "Forbidden");
				return result;
			}

			// Older documents may lack a fields map; one is created so the field updates below can
			// put into it.
			if(item.getFields()==null) item.setFields(new HashMap<>());
			if(almAccount != null) convertingKendisToAlm = true;
		}else {
			// A new item gets a fresh ObjectId string, empty fields and almFields maps, a link to
			// the train at backlogLevel, and a key generated with the "K" prefix.
			item = new BacklogItem(ObjectId.get().toString(), user);
			item.setFields(new HashMap<>());
			item.setAlmFields(new HashMap<>());
			item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
			item.setKendisKey(this.customRepositoryImpl.generateKey("K"));
		}
		
		// The ALM type from the item map is applied only when it is a non-empty string; otherwise
		// the stored type stays.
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
		
		// Re-parenting runs whenever a parent map is sent: the item's current parent on this train
		// is unlinked on both sides, the parent's level is taken one step above the item's level
		// in the train's hierarchy, and the new parent is linked on both sides. When old and new
		// parent differ and the item lives in the ALM, the old remote relation is removed as well.
		if(PropertyValidator.isValid(parentMap)) {
			
			// Only the first parent link on this train is treated as the old parent; any further
			// parent links stay.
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
			// The hierarchy comes from the train's workspace, so the workspace must exist and name
			// a stored hierarchy.
			BacklogHierarchy backlogHierarchy = this.backlogHierarchyRepository.findOne(ws.getLinkedAlmHierarchy());			
			// The item must already hold a link to this train, since its backlog level is read
			// from that link; a new item got one from linkToRTE above.
			int currentLevel = item.getArtRelationMap().get(releaseTrainId).getBacklogLevel();
			// Null when no level in the hierarchy carries the item's level number; getNextLevel
			// then throws inside the try below and no new parent is linked.
			HierarchyLevel currentHierarchyLevel = backlogHierarchy.getHierarchyLevels()
					.stream().filter(h -> h.getLevel() == currentLevel).findAny().orElse(null);
			
			HierarchyLevel parentHierarchyLevel = null;
			try {
				// -1 picks the entry before the item's level in the list. When there is none, no
				// new parent is linked, although the old parent link was already removed above.
				parentHierarchyLevel = getNextLevel(backlogHierarchy.getHierarchyLevels(), currentHierarchyLevel, -1); //-1 for getting parent
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			
			if(PropertyValidator.isValid(parentHierarchyLevel)) {
				// The parent's level is written back into parentMap, which is later passed to the
				// TFS create call.
				parentMap.put("backlogLevel", parentHierarchyLevel.getLevel());
				
				// Reusing the loaded old parent keeps a single object when the parent does not
				// change, so its unlink and relink end in one saved state.
				if(oldParentItem != null && (oldParentItem.getId().equals(parentId))) {
					newParentItem = oldParentItem;
				}else {
					newParentItem = this.backlogItemRepository.findById(parentId); 
				}
				
				if(PropertyValidator.isValid(newParentItem)) {
					item.linkToParent(releaseTrainId, newParentItem.getId());
					newParentItem.linkToChild(releaseTrainId, item.getId());
				}
				
				// The remote removal needs both parents, different parent ids, an ALM account and
				// an ALM id on the item; the check below adds that the old parent has an ALM id on
				// the same account.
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
								// For Jira, the link types come from the parent level's mapping
								// for this account, and the first such mapping is used. The
								// account is reloaded and given the user's credentials by
								// getJiraLoginForApi before the issue is read.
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
							// A failed remote removal is only logged; the local re-parenting is
							// still saved below.
							LOGGER.error("saveItem: removing OLD ALM parent relation FAILED for item ["
									+ item.getAlmKey() + "] old parent [" + oldParentItem.getAlmKey()
									+ "] : " + e.getMessage());
						}
					}
					
				}
			}
		}
		
		// Titles are trimmed; a blank title is ignored instead of clearing the stored one. A
		// non-string title throws ClassCastException.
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
		
		// otherRequirements is stored as sent, including null.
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
		
		// Only the status id is kept; a new Status is built from it, so other status fields in the
		// request are not stored.
		if(itemMap.containsKey("status")) {
			Map<String, Object> statusMap = (Map<String, Object>)itemMap.get("status");
			item.setStatus(new Status((String)statusMap.get("id")));
		}
		
		if(itemMap.containsKey("storyPoints")) {
			Double storyPoints = toDouble(itemMap.get("storyPoints"));
			item.setStoryPoints(storyPoints);
		}		
		
		// String values are tried against two UTC ISO patterns, with and without milliseconds, and
		// stored as a Date when one parses; other strings stay text. An empty string removes the
		// field. Non-string values, null included, are stored as sent. Example: a timestamp
		// without milliseconds fails the first pattern and parses with the second.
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
		
		// TFS field values are applied only for a TFS account. Each entry must carry a key and a
		// type, or the replace and equals calls throw.
		if(almAccount != null && almAccount.getType().equals("tfs") && itemMap.containsKey("tfsFields")) {
			if(item.getAlmFields()==null) item.setAlmFields(new HashMap<>());
			List<Map> tfsFields = (List<Map>)itemMap.get("tfsFields");
			if(PropertyValidator.isValid(tfsFields)) {
				for(Map field: tfsFields) {					
					String key = (String)field.get("key");
					String type = (String)field.get("type");
					Object value = field.get("value");
					// Dots become underscores in the stored key, so System.Title is stored as
					// System_Title.
					key = key.replace(".", "_");
					// dateTime values are parsed as UTC with the seconds pattern and kept raw when
					// they do not parse.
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
		
		// Only for new items: the item gets a Batch link here, and after the save the batch
		// document gets the reverse link. The two link objects get different random ids.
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
		
		// Filled by removeBoardLink for sessions dropped from the list, and handed to the
		// background PI sync after the save.
		List<String> removedBoardIds = new ArrayList<>();
		List<String> removedArtIds = new ArrayList<>();
		// The sent list is the full wanted set of PI boards. Sessions already linked are kept, new
		// ones are linked and, for ALM items, recorded on the session, and linked sessions missing
		// from the list are removed.
		if(itemMap.containsKey("piBoards")) {
			// Keyed by session id, so only one existing link per session is tracked; whatever is
			// left in the map after the loop was not sent.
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
				// Removing the entry marks the session as still wanted; a null link means a new
				// session for this item.
				BaseItemLink link = existingTagsMap.remove(sessionId);
				if(!PropertyValidator.isValid(link))
				{
					item.linkToBoard(releaseTrainId, sessionBoardId, sessionId);
					Session session = this.sessionRepository.findById(sessionId);
					if(PropertyValidator.isValid(session)) {
						// addBacklogItemOnPiBoard needs only the id and title of the workspace, so
						// a new WorkSpace carries just those. With no board passed, the session
						// entry gets no board fields.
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
					// Unlinked through each removed link's session board id and session id.
					item.removeBoardLink(existingTagsMap.get(id).getSessionBoardId(), id, removedArtIds, removedBoardIds);
				}
			}
		}
		
		// The item and both parents go into one bulk save. When old and new parent are the same
		// object it is listed twice and written twice.
		ArrayList<BacklogItem> itemsToSave = new ArrayList<BacklogItem>();
		itemsToSave.add(item);
		if(newParentItem != null)itemsToSave.add(newParentItem);
		if(oldParentItem != null)itemsToSave.add(oldParentItem);
		
		this.backlogItemRepository.save(itemsToSave);
		
		result.put("success", true);
		
		// The item is reloaded after the save, so the reply and the background PI sync see the
		// stored form.
		item = this.backlogItemRepository.findById(item.getId());
		// Runs on a new thread and returns at once; PI board changes may land after this method
		// returns.
		saveKendisOnlyToPIboards(item, releaseTrainId, removedArtIds, removedBoardIds);
		result.put("item", item);
		
		if(PropertyValidator.isValid(newParentItem)) {
			result.put("parent", newParentItem);
			// parentMap is non-null here, since a new parent is set only inside the parent block.
			// Its url entry is read by the TFS create call below.
			parentMap.put("url", newParentItem.getUrl());
		}
		
		if(PropertyValidator.isValid(oldParentItem)) {
			result.put("oldParent", oldParentItem);
		}
		
		// The batch BaseItem must exist; a missing one throws after the item is already saved. The
		// reverse link is saved as its own document and then added to the batch.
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
			// The item id is added to the board's linked list only when absent, so repeated saves
			// do not duplicate it.
			Board board = this.boardRepository.findOne(boardId);	
			if(PropertyValidator.isValid(board)) {
				if(board.getLinkedBacklogItems() == null){
					board.setLinkedBacklogItems(new ArrayList<String>());
				}
				int index = board.getLinkedBacklogItems().indexOf(item.getId());
				if(index==-1)board.getLinkedBacklogItems().add(item.getId());
				this.boardRepository.save(board);
			}
		}
		
		if(PropertyValidator.isValid(metaMap)) {
			// Data and metaMap are serialized with PushInclusionStrategy and nested as JSON
			// strings in the outer message.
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
			
			// The item sent is the reloaded one, with the parents as edited in this call.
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
			// Copies are declared final so the executor lambdas below can capture them.
			final BacklogItem finalItem = item;
			Map<String, Object> _params = new HashMap<>();
			_params.put("almAccount", finalAlmAccount);
			_params.put("syncId", syncId);
			_params.put("releaseTrainId", releaseTrainId);
			if(requestId != null)_params.put("requestId", requestId);
			// For an existing item being linked to the ALM, the parent relation is added remotely
			// as well, and the remote item is created when it has no ALM id yet.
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
			
			// TFS: an existing item with an ALM id is updated without parent data, and anything
			// else is created with the parent map. With syncAlm the call blocks; otherwise it runs
			// on almSyncTaskExecutor and a failure is only logged.
			if(almAccount.getType().equals("tfs")) {
				// metaMap travels inside itemMap to the TFS save.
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
				// Every non-TFS account goes to saveInJira on the calling thread. metaMap must be
				// present here, and the logged-in user is read from the context.
				metaMap.put("convertingKendisToAlm", convertingKendisToAlm);
				this.saveInJira(releaseTrainId, finalItem, metaMap,
						    almAccount, UserContextUtil.getUserContext().getLoggedInUser());
			
			}
		}				
		
		return result;
	}

	/**
	 * Runs saveItem with syncAlm forced on, so a TFS save finishes before the item is reloaded;
	 * Jira saves already run inline. The reply adds the ALM source and bases success and error on
	 * the reloaded item's sync error flag. The caller's params gain the syncAlm key.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> almSyncItem(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		// Request a synchronous ALM push so the post-push state can be returned.
		params.put("syncAlm", Boolean.TRUE);

		// The whole saveItem reply is copied first, so its item, parent and reason entries pass
		// through unless replaced below.
		Map<String, Object> saveResult = saveItem(params);

		result.putAll(saveResult);
		
		Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
		String itemId = itemMap != null ? (String) itemMap.get("id") : null;
		String almAccountId = (String) params.get("almAccountId");
		AlmAccount almAccount = null;
		if (PropertyValidator.isValid(almAccountId)) {
			almAccount = almAccountRepository.findById(almAccountId);
		}
		
		// Report which ALM the item belongs to
		String source = "kendis";
		// Any account type other than tfs is reported as jira, which matches saveItem's routing.
		if (almAccount != null) {
			source = "tfs".equals(almAccount.getType()) ? "tfs" : "jira";
		}
		result.put("source", source);
		
		BacklogItem fresh = null;
		// For a new item no id was sent, so nothing is reloaded and the item saved by saveItem
		// stays in the reply.
		if (PropertyValidator.isValid(itemId)) {
			fresh = backlogItemRepository.findById(itemId);
		}
		
		boolean success = Boolean.TRUE.equals(saveResult.get("success"));
		// saveItem puts no error key, so a failed save leaves error null unless the reloaded item
		// carries a sync error.
		String error = success ? null : (String) saveResult.get("error");
		
		// Detect ALM sync failures recorded on the reloaded item's fields.
		if (fresh != null) {
			Map<String, Object> fields = fresh.getFields();
			if (fields != null) {
				// Only a Boolean TRUE flag counts; the flag and message are written by the Jira
				// save paths in this class.
				Object syncErr = fields.get("AlmSyncError");
				if (Boolean.TRUE.equals(syncErr)) {
					success = false;
					Object msg = fields.get("AlmErrorMessage");
					if (msg == null) {
						// Falls back to the AlmErrorMesaage key when AlmErrorMessage is absent.
						msg = fields.get("AlmErrorMesaage");
					}
					error = msg != null ? String.valueOf(msg) : "ALM sync failed";
				}
			}
			result.put("item", fresh);
		}
		
		result.put("success", success);
		if (error != null) {
			result.put("error", error);
		}
		return result;
	}

	/**
	 * Returns the item's description, read live from Jira or TFS when the item is linked and has
	 * an ALM id or key, and from the stored copy otherwise. Every reply carries a description
	 * string, falling back to the stored one once the item is loaded. Unknown and cross-tenant
	 * items get the same "Item not found" error.
	 */
	@Override
	public Map<String, Object> fetchLiveItemDescription(String itemId) {
		Map<String, Object> out = new HashMap<>();
		if (!PropertyValidator.isValid(itemId)) {
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Missing itemId");
			return out;
		}

		// A repository exception and a null result give the same reply, so the caller cannot tell
		// a failed lookup from an unknown id.
		BacklogItem item;
		try {
			item = backlogItemRepository.findById(itemId);
		} catch (Exception ex) {
			LOGGER.error("[live-desc] failed to load BacklogItem " + itemId, ex);
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}
		if (item == null) {
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}

		String currentTenant = null;
		try {
			if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
				currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			}
		} catch (Exception ignored) {
			// Context unavailable; the tenant guard below then rejects the read
		}
		// Same rule as the guard in saveItem: both tenants must be present and equal.
		if (!(PropertyValidator.isValid(currentTenant) && PropertyValidator.isValid(item.getTenant())
				&& item.getTenant().equals(currentTenant))) {
			LOGGER.warn("[live-desc] tenant-guard blocked cross-tenant read for item " + itemId);
			out.put("success", false);
			out.put("description", "");
			out.put("error", "Item not found");
			return out;
		}

		// Kept as the fallback for every later failure; a null description becomes an empty
		// string.
		String cachedDescription = item.getDescription() != null ? item.getDescription() : "";
		String almAccountId = item.getAlmAccountId();
		// Items without an ALM account answer from the stored description with the local source.
		if (!PropertyValidator.isValid(almAccountId)) {
			out.put("success", true);
			out.put("description", cachedDescription);
			out.put("source", "kendis");
			return out;
		}

		// A failed account load and a missing account give the same error, with the stored
		// description.
		AlmAccount alm;
		try {
			alm = almAccountRepository.findById(almAccountId);
		} catch (Exception ex) {
			LOGGER.error("[live-desc] failed to load AlmAccount " + almAccountId, ex);
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("error", "ALM account not found");
			return out;
		}
		if (alm == null) {
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("error", "ALM account not found");
			return out;
		}

		String almKey = item.getAlmKey();
		String almItemId = item.getAlmItemId();
		if (!PropertyValidator.isValid(almKey) && !PropertyValidator.isValid(almItemId)) {
			// Linked ALM account but no usable upstream identifier — fall back to cache.
			out.put("success", true);
			out.put("description", cachedDescription);
			out.put("source", "kendis");
			return out;
		}

		// The type is compared ignoring case here, so any case of "tfs" selects the TFS reader;
		// every other type is read as Jira.
		boolean isTfs = "tfs".equalsIgnoreCase(alm.getType());
		try {
			if (isTfs) {
				// Only System.Description is requested; the id prefers almItemId and falls back to
				// the key.
				String adoId = PropertyValidator.isValid(almItemId) ? almItemId : almKey;
				String url = "/_apis/wit/workitems/" + adoId + "?fields=System.Description&api-version=6.0";
				// The request URL is the account base URL plus the REST path; the account supplies
				// the credentials.
				String response = tfsUtils.getRequestWithCompleteUrl(alm.getUrl() + url, alm);
				String desc = extractTfsDescription(response);
				out.put("success", true);
				out.put("description", desc != null ? desc : "");
				out.put("source", "tfs");
				return out;
			} else {
				// Uses the API username and password of the account as loaded, without per-user
				// credential resolution.
				String upstreamId = PropertyValidator.isValid(almItemId) ? almItemId : almKey;
				String username = alm.getUsernameForApi();
				String password = alm.getPasswordForApi();
				String response = importUtil.retrieveJiraIssueWithRenderedFields(upstreamId, username, password, alm);
				String desc = extractJiraDescriptionFromResponse(response);
				// Replace Jira-hosted images with descriptive text labels.
				String issueUrl = alm.getUrl().replaceAll("/+$", "") + "/browse/"
						+ (PropertyValidator.isValid(almKey) ? almKey : almItemId);
				// Only a non-blank description is rewritten; the issue URL is passed along with
				// it.
				if (PropertyValidator.isValid(desc)) {
					desc = inlineJiraImagesAsDataUris(desc, alm, issueUrl);
				}
				out.put("success", true);
				out.put("description", desc != null ? desc : "");
				out.put("source", "jira");
				return out;
			}
		} catch (Exception ex) {
			// Upstream failures keep the source of the ALM type and return the stored description,
			// so a client can still render text.
			LOGGER.error("[live-desc] upstream fetch failed for itemId=" + itemId + " (almAccountId=" + almAccountId + ", isTfs=" + isTfs + ")", ex);
			out.put("success", false);
			out.put("description", cachedDescription);
			out.put("source", isTfs ? "tfs" : "jira");
			out.put("error", "Upstream fetch failed");
			return out;
		}
	}

	/**
	 * Prefers renderedFields.description, which holds HTML, and falls back to fields.description.
	 * A description that is not a string, such as a structured document object, comes back as its
	 * JSON text. Parse errors and absent keys give an empty string.
	 */
	private String extractJiraDescriptionFromResponse(String response) {
		if (!PropertyValidator.isValid(response)) {
			return "";
		}
		try {
			JSONObject obj = new JSONObject(response);
			// Prefer server-rendered HTML when present.
			JSONObject rendered = obj.optJSONObject("renderedFields");
			if (rendered != null) {
				String html = rendered.optString("description", null);
				if (PropertyValidator.isValid(html)) {
					return html;
				}
			}
			// Reached when there is no rendered HTML or it is blank.
			JSONObject fields = obj.optJSONObject("fields");
			if (fields == null) {
				return "";
			}
			Object raw = fields.opt("description");
			if (raw == null || JSONObject.NULL.equals(raw)) {
				return "";
			}
			// Non-string descriptions fall back to their JSON text.
			if (raw instanceof String) {
				return (String) raw;
			}
			return raw.toString();
		} catch (Exception ex) {
			LOGGER.warn("[live-desc] failed to parse Jira response", ex);
			return "";
		}
	}

	/**
	 * Replaces each img tag whose src starts with "/" or with the account base URL by the text
	 * [Image: label]. The label is the alt text, else the file name from the src, else "image".
	 * Tags pointing elsewhere stay unchanged. Example: src "/files/a%20b.png?v=2" with no alt
	 * becomes "[Image: a b.png]".
	 */
	private String inlineJiraImagesAsDataUris(String html, AlmAccount alm, String issueUrl) {
		if (html == null || alm == null || alm.getUrl() == null) {
			return html;
		}
		// Trailing slashes are stripped, so a base URL given with or without them matches the same
		// src values.
		String jiraBase = alm.getUrl().replaceAll("/+$", "");
		// Match any <img> whose src is relative or rooted at the Jira base URL.
		String escapedBase = java.util.regex.Pattern.quote(jiraBase);
		// Group 2 captures the opening quote and \2 requires the same closing quote. Groups 1 and
		// 4 are the attributes before and after src, which are then searched for alt. The base URL
		// is quoted so its dots and slashes match literally.
		java.util.regex.Pattern imgPattern = java.util.regex.Pattern
				.compile("<img\\s+([^>]*?)src=([\"'])((?:/|" + escapedBase + "/)[^\"'>]+)\\2([^>]*)>",
						java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = imgPattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		// appendReplacement and appendTail copy the text between matches unchanged.
		while (m.find()) {
			String pre = m.group(1);
			String src = m.group(3);
			String post = m.group(4);
			String alt = extractAttr(pre + " " + post, "alt");
			String label;
			if (alt != null && !alt.isEmpty()) {
				label = alt;
			} else {
				String filename = deriveFilenameFromUrl(src);
				label = (filename != null && !filename.isEmpty()) ? filename : "image";
			}
			String replacement = "[Image: " + escapeHtml(label) + "]";
			// quoteReplacement keeps "$" and backslashes in a label from being read as group
			// references.
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Finds name="value" or name='value', ignoring case; the value may not contain either quote
	 * character. The \b stops a match inside a longer word such as "salt". Returns null when
	 * absent.
	 */
	private String extractAttr(String attrs, String name) {
		if (attrs == null) {
			return null;
		}
		java.util.regex.Pattern p = java.util.regex.Pattern
				.compile("\\b" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*([\"'])([^\"']*)\\1",
						java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = p.matcher(attrs);
		return m.find() ? m.group(2) : null;
	}

	/**
	 * Keeps the text after the last slash, drops any query string, and URL-decodes it, which also
	 * turns "+" into a space. A URL ending in a slash keeps the whole URL. A malformed percent
	 * escape makes decode throw, and the undecoded text is returned. Example: "/a/b%20c.png?x=1"
	 * gives "b c.png".
	 */
	private String deriveFilenameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String last = url;
		int slash = last.lastIndexOf('/');
		if (slash >= 0 && slash < last.length() - 1) {
			last = last.substring(slash + 1);
		}
		int q = last.indexOf('?');
		if (q >= 0) {
			last = last.substring(0, q);
		}
		try {
			return java.net.URLDecoder.decode(last, "UTF-8");
		} catch (Exception e) {
			return last;
		}
	}

	/**
	 * The ampersand is replaced first, so the entities added by the later replacements are not
	 * escaped a second time.
	 */
	private String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Reads fields["System.Description"] as one flat key whose name contains a dot. A missing
	 * field or a parse error gives an empty string.
	 */
	private String extractTfsDescription(String response) {
		if (!PropertyValidator.isValid(response)) {
			return "";
		}
		try {
			JSONObject obj = new JSONObject(response);
			JSONObject fields = obj.optJSONObject("fields");
			if (fields == null) {
				return "";
			}
			return fields.optString("System.Description", "");
		} catch (Exception ex) {
			LOGGER.warn("[live-desc] failed to parse ADO response", ex);
			return "";
		}
	}

	/**
	 * Starts an unmanaged thread that saves the item to the train's PI boards and, when boards
	 * were removed, unlinks it from them. The item object is shared with that thread after this
	 * returns, so callers must not keep changing it. An exception ends the thread without reaching
	 * the caller.
	 */
	private void saveKendisOnlyToPIboards(final BacklogItem item, final String releaseTrainId,
			final List<String> removedArtIds, final List<String> removedBoardIds) {

		new Thread(new Runnable() {
			@Override
			public void run() {
		
				releaseTrainService.saveBacklogItemToPi(releaseTrainId, item, null);
						
				// The unlink depends on removedBoardIds alone; removedArtIds is passed as
				// removeBoardLink filled it.
				if(PropertyValidator.isValid(removedBoardIds)) {
					List<String> ids = new ArrayList<>();
					ids.add(item.getId());
					releaseTrainService.unlinkBacklogItemFromPi(item.getTenant(), true, ids, removedArtIds, removedBoardIds);			
				}
			}
		}).start();
	}

	/**
	 * Creates or updates a milestone item. With a field param only that one field is applied and a
	 * push carrying the old title is sent. Without it, title, description, status, fields and the
	 * board link are applied. Section relations and board teams, when sent, replace the stored
	 * lists in both modes. An id, when given, must name an existing item. One save at the end.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> saveMilestone(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		Map<String, Object> releaseTrain = (Map<String, Object>) params.get("releaseTrain");
		if (releaseTrain == null) {
			result.put("success", false);
			return result;
		}

		String backlogLevelStr = (String) params.get("backlogLevel");
		String releaseTrainId = (String) releaseTrain.get("id");
		User user = null;
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			user = UserContextUtil.getUserContext().getLoggedInUser();
		}

		String boardId = null;
		if (params.containsKey("boardId")) {
			boardId = (String) params.get("boardId");
		}

		// Each board flag counts only when it is a real Boolean; any other value leaves it false.
		Boolean isProgramBoardMilestone = false;
		if (params.get("isProgramBoardMilestone") instanceof Boolean) {
			isProgramBoardMilestone = (Boolean) params.get("isProgramBoardMilestone");
		}

		Boolean isRoadmapMilestone = false;
		if (params.get("isRoadmapMilestone") instanceof Boolean) {
			isRoadmapMilestone = (Boolean) params.get("isRoadmapMilestone");
		}
		
        Boolean isObjCustomViewMilestone = false;
        if (params.get("isObjCustomViewMilestone") instanceof Boolean) {
        	isObjCustomViewMilestone = (Boolean) params.get("isObjCustomViewMilestone");
       }
		
		Boolean isOkrMilestone = false;
		if (params.get("isOkrMilestone") instanceof Boolean) {
			isOkrMilestone = (Boolean) params.get("isOkrMilestone");
		}

		Map<String, Object> itemMap = (Map<String, Object>) params.get("item");
		String itemId = (String) itemMap.get("id");
		BacklogItem item;

		if (PropertyValidator.isValid(itemId)) {
			item = backlogItemRepository.findById(itemId);
			if (item.getFields() == null) {
				item.setFields(new HashMap<>());
			}
		} else {
			item = new BacklogItem(ObjectId.get().toString(), user);
			item.setFields(new HashMap<>());
			// A new custom-view milestone is linked to the view id with the custom-view link type;
			// otherwise it is linked as a train member. In both cases releaseTrainId holds that
			// id.
			if(isObjCustomViewMilestone) {
				item.linkToObjCustomView(releaseTrainId, Integer.parseInt(backlogLevelStr));
			}else {
				item.linkToRTE(releaseTrainId, Integer.parseInt(backlogLevelStr));
			}
		}

		String field = (String) params.get("field");

		if (PropertyValidator.isValid(field)) {
			// The title before the edit, so the push can carry the title clients still show.
			String oldTitle = item.getTitle();
			Object value = itemMap.get(field);
			updateField(item, field, value);

			if (params.containsKey("metaMap")) {
				// Here metaMap is a JSON string, unlike saveItem where it is a map. It is parsed
				// and re-serialized with PushInclusionStrategy, and an empty map is left out of
				// the push.
				String metaMapJson = (String) params.get("metaMap");
				Gson gson = new GsonBuilder()
						.addSerializationExclusionStrategy(new PushInclusionStrategy())
						.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
				Type type = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> pushMeta = gson.fromJson(metaMapJson, type);
				HashMap<String, Object> pushJson = new HashMap<>();
				if (!pushMeta.isEmpty()) {
					pushJson.put("metaMap", gson.toJson(pushMeta));
				}
				HashMap<String, String> itemData = new HashMap<>();
				itemData.put("id", item.getId());
				itemData.put("key", item.getKendisKey());
				itemData.put("title", oldTitle);
				pushJson.put("data", itemData);
				pushJson.put("push", "Self");
				pushJson.put("action", "milestone-field-update");
				try {
					// Sent with Jackson's ObjectMapper; a serialization failure is logged and the
					// save still happens.
					ObjectMapper mapper = new ObjectMapper();
					PushSender.sendMsg(mapper.writeValueAsString(pushJson));
				} catch (JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		} else {
			// Full update mode; title handling matches saveItem, so a blank title is ignored.
			if (itemMap.containsKey("title")) {
				String title = (String) itemMap.get("title");
				title = title.trim();
				if (title.length() > 0) {
					item.setTitle(title);
				}
			}

			if (itemMap.containsKey("description")) {
				// The description of an ALM-linked item is read-only here.
				if (!PropertyValidator.isValid(item.getAlmAccountId())) {
					String description = (String) itemMap.get("description");
					item.setDescription(description);
				} else {
					LOGGER.info("Ignoring description write for ALM-linked item " + item.getId() + " (read-only on modern card)");
				}
			}

			if (itemMap.containsKey("status")) {
				Map<String, Object> statusMap = (Map<String, Object>) itemMap.get("status");
				item.setStatus(new Status((String) statusMap.get("id")));
			}
			
			if (itemMap.containsKey("fields")) {
				Map<String, Object> fieldsMap = (Map<String, Object>) itemMap.get("fields");
				updateFields(item, fieldsMap);
			}

			// The board link is applied only in full update mode; a single-field update never
			// links a board.
			if (PropertyValidator.isValid(boardId)) {
				linkMilestoneWithBoard(item, boardId, releaseTrainId, isProgramBoardMilestone,
						isRoadmapMilestone, isOkrMilestone, isObjCustomViewMilestone);
			}
		}

		// Handle section relations
		if (params.containsKey("sectionRelations")) {
			// Each entry must carry a Number weightage and an Integer rowStatus, or the casts
			// below throw. Entries without a valid baseItemId skip validation but are still added.
			List<Map<String, Object>> sectionRelations = (List<Map<String, Object>>) params.get("sectionRelations");
			if (sectionRelations != null && !sectionRelations.isEmpty()) {
				LOGGER.info("Processing section relations for milestone: {}", item.getId());
				
				// Validate section IDs before processing
				List<String> sectionIdsToValidate = sectionRelations.stream()
					.map(relation -> (String) relation.get("baseItemId"))
					.filter(PropertyValidator::isValid)
					.collect(java.util.stream.Collectors.toList());
				
				// Validation throws before the stored list is replaced, so an unknown section id
				// leaves the item unchanged.
				if (!sectionIdsToValidate.isEmpty()) {
					validateMilestoneSectionIds(sectionIdsToValidate);
				}
				
				// Clear existing section relations and add new ones
				item.setSectionRelations(new ArrayList<>());
				
				for (Map<String, Object> relation : sectionRelations) {
					BaseItemLink sectionLink = new BaseItemLink();
					sectionLink.setLinkType((String) relation.get("linkType"));
					sectionLink.setBaseItemId((String) relation.get("baseItemId"));
					sectionLink.setReleaseTrainId((String) relation.get("releaseTrainId"));
					// Every field is copied from the request as sent, including the tenant and row
					// status.
					sectionLink.setIsSystemLink((Boolean) relation.get("isSystemLink"));
					sectionLink.setWeightage(((Number) relation.get("weightage")).doubleValue());
					sectionLink.setArchive((Boolean) relation.get("archive"));
					sectionLink.setTenant((String) relation.get("tenant"));
					sectionLink.setRowStatus((Integer) relation.get("rowStatus"));
					
					item.getSectionRelations().add(sectionLink);
					LOGGER.info("Added section relation: {} -> {}", sectionLink.getBaseItemId(), item.getId());
				}
			}
		}

		// Handle board teams
		if (params.containsKey("boardTeams")) {
			List<Map<String, Object>> boardTeamsList = (List<Map<String, Object>>) params.get("boardTeams");
			// An empty list clears the teams; a null value leaves them as stored.
			if (boardTeamsList != null) {
				List<com.bradevan.safe.persistence.entity.BoardTeam> boardTeams = new ArrayList<>();
				for (Map<String, Object> teamMap : boardTeamsList) {
					com.bradevan.safe.persistence.entity.BoardTeam bt = new com.bradevan.safe.persistence.entity.BoardTeam();
					bt.setSessionId((String) teamMap.get("sessionId"));
					bt.setTeamId((String) teamMap.get("teamId"));
					bt.setTeamTitle((String) teamMap.get("teamTitle"));
					boardTeams.add(bt);
				}
				item.setBoardTeams(boardTeams);
			}
		}

		// The saved document is returned, so the reply reflects the stored state.
		item = backlogItemRepository.save(item);
		result.put("success", true);
		result.put("item", item);
		return result;
	}

    /**
     * Applies one named field; unknown field names change nothing. StartDate and EndDate are
     * stored as ISO strings only when the value passes the seconds-precision UTC pattern;
     * otherwise the write is ignored.
     */
    private void updateField(BacklogItem item, String field, Object value) {
        if ("title".equals(field)) {
            if (value instanceof String) {
                String title = (String) value;
                title = title.trim();
                if (title.length() > 0) {
                    item.setTitle(title);
                }
            }
        } else if ("description".equals(field)) {
            // ALM-linked items keep their description read-only.
            if (!PropertyValidator.isValid(item.getAlmAccountId())) {
                item.setDescription((String) value);
            } else {
                LOGGER.info("Ignoring description write for ALM-linked item " + item.getId() + " (read-only on modern card)");
            }
        } else if ("status".equals(field)) {
            // The value must be a map with an id; only that id is kept.
            Map<String, Object> statusMap = (Map<String, Object>) value;
            item.setStatus(new Status((String) statusMap.get("id")));
        } else if ("itemType".equals(field) || "responsibles".equals(field) || "Color".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            // A type change first swaps or regenerates the key, using the old type read from
            // fields, then Milestone drops EndDate and Phase derives one.
            if ("itemType".equals(field)) {
                updateItemKey(item, Collections.singletonMap(field, value), (String) item.getFields().get("itemType"));
                if ("Milestone".equals(value)) {
                    item.getFields().remove("EndDate");
                } else if ("Phase".equals(value)) {
                    // A Phase carries an EndDate: default it to StartDate plus one day when
                    // the start date can be read, otherwise to the StartDate value itself.
                    Object phaseStartDate = item.getFields().get("StartDate");
                    Object phaseEndDate = phaseStartDate;
                    try {
                        ZonedDateTime parsedPhaseStart = null;
                        // The start value may be an ISO string, a java.util.Date or epoch
                        // milliseconds; the last two are read in UTC.
                        if (phaseStartDate instanceof String && PropertyValidator.isValid((String) phaseStartDate)) {
                            parsedPhaseStart = ZonedDateTime.parse((String) phaseStartDate);
                        } else if (phaseStartDate instanceof java.util.Date) {
                            parsedPhaseStart = ((java.util.Date) phaseStartDate).toInstant().atZone(ZoneOffset.UTC);
                        } else if (phaseStartDate instanceof Number) {
                            parsedPhaseStart = Instant.ofEpochMilli(((Number) phaseStartDate).longValue()).atZone(ZoneOffset.UTC);
                        }
                        if (parsedPhaseStart != null) {
                            // The end becomes the start plus one day at the same time, in
                            // ISO_DATE_TIME form. When the start cannot be read, EndDate gets the
                            // raw StartDate value, null included.
                            phaseEndDate = parsedPhaseStart.plusDays(1).format(DateTimeFormatter.ISO_DATE_TIME);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Could not derive Phase end date from start date '" + phaseStartDate + "' for item " + item.getId());
                    }
                    item.getFields().put("EndDate", phaseEndDate);
                }
            }
            // itemType is stored last, after updateItemKey has read the previous value from
            // fields.
            item.getFields().put(field, value);
        } else if ("StartDate".equals(field) || "EndDate".equals(field)) {
            if (item.getFields() == null) {
                item.setFields(new HashMap<>());
            }
            // parseDate acts only as a format check; the stored value comes from
            // ZonedDateTime.parse of the same string.
            Date dateValue = PropertyValidator.parseDate((String) value, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            if (dateValue != null) {
                item.getFields().put(field, ZonedDateTime.parse((String) value).format(DateTimeFormatter.ISO_DATE_TIME));
            }
        }
    }

    /**
     * Bulk form of the field update. A switch to Milestone removes EndDate from both the request
     * and the item, so an EndDate sent alongside is dropped, and the caller's map is changed.
     * StartDate and EndDate strings go through ZonedDateTime.parse, which throws on a malformed
     * value. lastKey from the request is never written, and empty strings are skipped instead of
     * clearing the field.
     */
    private void updateFields(BacklogItem item, Map<String, Object> fieldsMap) {
        if (fieldsMap.containsKey("itemType")) {
            // The old type is read before the loop below overwrites itemType.
            String itemType = (String) item.getFields().getOrDefault("itemType", null);
            if ("Milestone".equals(fieldsMap.get("itemType"))) {
                fieldsMap.remove("EndDate");
                item.getFields().remove("EndDate");
            }
            updateItemKey(item, fieldsMap, itemType);
        }
        for (Map.Entry<String, Object> entry : fieldsMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                String strValue = (String) value;
                if (!strValue.isEmpty()) {
                    if ("StartDate".equals(key) || "EndDate".equals(key)) {
                        item.getFields().put(key, ZonedDateTime.parse(strValue).format(DateTimeFormatter.ISO_DATE_TIME));
                    } else {
                        if (!key.equalsIgnoreCase("lastKey")) {
                            item.getFields().put(key, value);
                        }
                    }
                }
            } else {
                // Non-string values, null included, are stored as sent.
                item.getFields().put(key, value);
            }
        }
    }

    /**
     * Keeps a one-step key history in fields.lastKey. A changed type with a stored lastKey swaps
     * the current key and lastKey. A changed type without one saves the current key as lastKey and
     * generates a new key prefixed with the new type's first letter. The same type, ignoring case,
     * changes nothing. Example: key A changed to Phase gets a new P key B with lastKey A; changing
     * back restores A and stores B.
     */
    private void updateItemKey(BacklogItem item, Map<String, Object> fieldsMap, String itemType) {
        if (PropertyValidator.isValid(itemType)) {
            String lastKey = (String) item.getFields().getOrDefault("lastKey", null);
            // A later change to a third type also swaps back to the stored key instead of
            // generating one.
            if (PropertyValidator.isValid(lastKey) && !itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                String currentKey = item.getKendisKey();
                item.setKendisKey(lastKey);
                item.getFields().put("lastKey", currentKey);
            } else if (!itemType.equalsIgnoreCase((String) fieldsMap.get("itemType"))) {
                if (!item.getFields().containsKey("lastKey")) {
                    item.getFields().put("lastKey", item.getKendisKey());
                }
                // The new type must be a non-empty string, or charAt throws.
                item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
            }
        } else {
            // With no previous type a new key is always generated.
            item.setKendisKey(customRepositoryImpl.generateKey(((String) fieldsMap.get("itemType")).charAt(0) + ""));
        }
    }

    /**
     * The board kind is chosen by flag in this order: program board, roadmap, OKR roadmap, plain
     * timeline. A program board id is a session id and is linked through the session's active
     * board when not yet linked. The other kinds are Board ids, linked with a relation code and
     * listed once in the board's linked items.
     */
    private void linkMilestoneWithBoard(BacklogItem item, String boardId, String releaseTrainId, Boolean isProgramBoardMilestone, Boolean isRoadmapMilestone, Boolean isOkrMilestone, Boolean isObjCustomViewMilestone) {
        if (isProgramBoardMilestone) {
            Session session = sessionRepository.findById(boardId);
            if (PropertyValidator.isValid(session)) {
                // getBoardRelations must be non-null here, and each relation must carry a session
                // id.
                boolean sessionLinked = item.getBoardRelations().stream().anyMatch(relation -> relation.getSessionId().equals(session.getId()));
                if (!sessionLinked) {
                    item.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
                }
            }
        } else if (isRoadmapMilestone) {
            // The item id is added to the board only when absent, and the board is saved in every
            // case.
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.ROADMAP_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                boardRepository.save(board);
            }
        } else if (isOkrMilestone) {
            // isObjCustomViewMilestone is consulted only in this OKR branch.
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                // Objective custom view milestones get their own link type; the others
                // are linked to the OKR roadmap.
                if (isObjCustomViewMilestone) {
                    item.linkToTimeline(releaseTrainId, boardId, EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
                } else {
                    item.linkToTimeline(releaseTrainId, boardId, EnumKendis.OKR_ROADMAP_RELATION.getCode());
                }
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                boardRepository.save(board);
            }
        } else {
            Board board = boardRepository.findOne(boardId);
            if (PropertyValidator.isValid(board)) {
                item.linkToTimeline(releaseTrainId, boardId, EnumKendis.TIMELINE_RELATION.getCode());
                if (board.getLinkedBacklogItems() == null) {
                    board.setLinkedBacklogItems(new ArrayList<>());
                }
                int index = board.getLinkedBacklogItems().indexOf(item.getId());
                if (index == -1) {
                    board.getLinkedBacklogItems().add(item.getId());
                }
                boardRepository.save(board);
            }
        }
    }

    /**
     * Exceptions from processLinking come back as a failure map with the message, not as
     * exceptions.
     */
    @Override
    public Map<String, Object> linkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, true);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    @Override
    public Map<String, Object> unlinkItemsWithBacklogItem(HashMap<String, Object> params) throws Exception {
        try {
            return processLinking(params, false);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Validates the ids, requires the target item to exist and itemType to equal the milestone
     * code, then links or unlinks each listed item in both directions. Both sides are saved only
     * when at least one item changed. A validation failure returns only an error key, with no
     * success key.
     */
    private Map<String, Object> processLinking(HashMap<String, Object> params, boolean isLinking) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            // getParam converts with Jackson, so a JSON array becomes List<String>; a value of the
            // wrong shape gives null and then fails validation.
            String backlogItemId = getParam(params, "backlogItemId", new TypeReference<String>() {});
            List<String> itemIds = getParam(params, isLinking ? "itemsToLink" : "itemsToUnlink", new TypeReference<List<String>>() {});
            String itemType = getParam(params, "itemType", new TypeReference<String>() {});
            String artId = getParam(params, "releaseTrainId", new TypeReference<String>() {});

            if (!PropertyValidator.isValid(backlogItemId) || !PropertyValidator.isValid(itemIds)) {
                throw new IllegalArgumentException(isLinking ? "Failed to link items due to invalid parameters" : "Failed to unlink items due to invalid parameters");
            }

            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                throw new IllegalArgumentException("Invalid Backlog Item");
            }
            if (!PropertyValidator.isValid(itemType) || !EnumKendis.MILESTONE.getCode().equals(itemType)) {
                throw new IllegalArgumentException("Invalid Item Type");
            }

            // Ids with no stored item are dropped by findByIdIn.
            List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(itemIds);
            boolean isSuccess = processItems(backlogItem, backlogItems, artId, isLinking);

            if (isSuccess) {
                backlogItems = backlogItemRepository.save(backlogItems);
                backlogItem = backlogItemRepository.save(backlogItem);
            }

            // On a partial failure the in-memory objects are returned unsaved.
            result.put("updatedItem", backlogItem);
            result.put("backlogItems", backlogItems);
            result.put("success", isSuccess);
            if (!isSuccess) {
                result.put("error", "Failed to process items");
            }

        } catch (IllegalArgumentException e) {
            result.put("error", e.getMessage());
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

    /**
     * Returns true when any single item changed, so a mix of changes and no-ops counts as success
     * and everything is saved.
     */
    private boolean processItems(BacklogItem backlogItem, List<BacklogItem> backlogItems, String artId, boolean isLinking) throws Exception {
        boolean isSuccess = false;
        for (BacklogItem currentBacklogItem : backlogItems) {
            boolean processSuccess = false;
            String almType;
            // Only the account's type is fetched. It is stored on the milestone's link and used to
            // match links by ALM id on unlink. Items without an account, or whose account is gone,
            // use an empty type.
            if (PropertyValidator.isValid(currentBacklogItem.getAlmAccountId())) {
                Query query = new Query();
                query.addCriteria(Criteria.where("id").is(currentBacklogItem.getAlmAccountId()));
                query.fields().include("type");
                AlmAccount almAccount = mongoTemplate.findOne(query, AlmAccount.class);
                if (PropertyValidator.isValid(almAccount)) {
                    almType = almAccount.getType();
                } else {
                    almType = "";
                }
            } else {
                almType = "";
            }
            if (isLinking) {
                // Linking succeeds only when both link helpers return a link.
                BaseItemLink milestoneLink = currentBacklogItem.linkToMilestone(artId, backlogItem.getId());
                BaseItemLink backlogLink = backlogItem.linkToBacklogItem(artId, currentBacklogItem.getId(), currentBacklogItem.getAlmItemId(), almType);
                if (null != milestoneLink && null != backlogLink) {
                    processSuccess = true;
                }
            } else {
                boolean isUnlinkedWithMilestone = currentBacklogItem.unlinkWithMilestone(artId, backlogItem.getId());
                boolean isUnlinkedWithBacklogItem;
                // ALM-linked items are matched on the milestone by ALM type and ALM item id, so
                // every link to the same remote item goes, whichever local item made it;
                // local-only items are matched by item id.
                if (PropertyValidator.isValid(currentBacklogItem.getAlmItemId())) {
                    List<BaseItemLink> itemsToRemove = backlogItem.getItemRelations().stream()
                            .filter(baseItemLink -> PropertyValidator.isValid(baseItemLink.getAlmType()) &&
                                    PropertyValidator.isValid(baseItemLink.getAlmItemId()) &&
                                    baseItemLink.getAlmType().equals(almType) &&
                                    baseItemLink.getAlmItemId().equals(currentBacklogItem.getAlmItemId()))
                            .collect(Collectors.toList());
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeAll(itemsToRemove);
                } else {
                    isUnlinkedWithBacklogItem = backlogItem.getItemRelations().removeIf(baseItemLink -> currentBacklogItem.getId().equals(baseItemLink.getBaseItemId()));
                }
                // An unlink counts when either side changed.
                processSuccess = isUnlinkedWithMilestone || isUnlinkedWithBacklogItem;
            }
            isSuccess = isSuccess || processSuccess;
        }
        return isSuccess;
    }

    private Map<String, Object> handleException(Exception e) {
        Map<String, Object> errorResult = new HashMap<>();
        errorResult.put("success", false);
        errorResult.put("error", e.getMessage());
        return errorResult;
    }

    /**
     * A new ObjectMapper per call. convertValue throws IllegalArgumentException on a type
     * mismatch, which is turned into null.
     */
    private <T> T getParam(HashMap<String, Object> params, String key, TypeReference<T> typeReference) {
        ObjectMapper objectMapper = new ObjectMapper();
        Object value = params.get(key);
        if (null != value) {
            try {
                return (T) objectMapper.convertValue(value, typeReference);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the workspaces of the trains named in the item's itemRelations, limited to the
     * caller's tenant. An absent key, an unknown item or a failed tenant check all return an empty
     * map with no error.
     */
    @Override
    public Map<String, Object> fetchAttachedReleaseTrains(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (params.containsKey("backlogItemId")) {
            String backlogItemId = (String) params.get("backlogItemId");
            BacklogItem backlogItem = backlogItemRepository.findOne(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // Only answer when the item carries a tenant and it matches the tenant of
                // the current user context.
                String currentTenant = null;
                try {
                    if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
                        currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
                    }
                } catch (Exception ex) {
                    LOGGER.warn("[tenant-guard] fetchAttachedReleaseTrains failed to resolve tenant", ex);
                }
                if (!PropertyValidator.isValid(currentTenant)
                        || !PropertyValidator.isValid(backlogItem.getTenant())
                        || !backlogItem.getTenant().equals(currentTenant)) {
                    LOGGER.warn("[tenant-guard] fetchAttachedReleaseTrains blocked cross-tenant read for item " + backlogItemId);
                    return result;
                }
                // Duplicate train ids are passed as they are; the id query returns each workspace
                // once.
                List<String> releaseTrains = new ArrayList<>();
                for (BaseItemLink baseItemLink : backlogItem.getItemRelations()) {
                    releaseTrains.add(baseItemLink.getReleaseTrainId());
                }
                List<WorkSpace> workSpaces = workSpaceRepository.findByIdInAndTenant(releaseTrains, currentTenant);
                result.put("attachedReleaseTrains", workSpaces);
            }
        }
        return result;
    }

    /**
     * Links each listed milestone to the given targets under one relation type. Missing items and
     * items archived on this train are skipped, and archived ones are returned separately. One
     * item's error does not stop the others. An error is also set when nothing was updated.
     */
    @Override
    public Map<String, Object> createBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        String relationType = (String) params.get("relationType");
        // Every target list defaults to empty, so a relation type without its list only adds the
        // train link where one is added.
        List<String> backlogItemIds = (List<String>) params.getOrDefault("backlogItemIds", new ArrayList<>());
        String releaseTrainId = (String) params.get("releaseTrainId");
        List<String> batchIds = (List<String>) params.getOrDefault("batchIds", new ArrayList<>());
        List<String> timelineIds = (List<String>) params.getOrDefault("timelineIds", new ArrayList<>());
        List<String> programBoardIds = (List<String>) params.getOrDefault("programBoardIds", new ArrayList<>());
        List<String> roadmapIds = (List<String>) params.getOrDefault("roadmapIds", new ArrayList<>());

        if (!PropertyValidator.isValid(relationType) || !PropertyValidator.isValid(backlogItemIds)) {
            result.put("error", "Invalid Relation Type or Item Id");
            return result;
        }

        List<BacklogItem> updatedBacklogItems = new ArrayList<>();
        List<BacklogItem> archivedMilestones = new ArrayList<>();

        for (String backlogItemId : backlogItemIds) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (!PropertyValidator.isValid(backlogItem)) {
                result.put("error", "Invalid Item");
                continue;
            }

            // The train check sits inside the loop, so without a train id every item is skipped.
            if (!PropertyValidator.isValid(releaseTrainId)) {
                result.put("error", "Collection is not Selected");
                continue;
            }

            handleRelationType(result, backlogItem, releaseTrainId, relationType, batchIds, timelineIds, programBoardIds, updatedBacklogItems, archivedMilestones, roadmapIds);
        }

        if (!archivedMilestones.isEmpty()) {
            result.put("archivedMilestones", archivedMilestones);
        }
        if (!updatedBacklogItems.isEmpty()) {
            result.put("updatedItems", updatedBacklogItems);
        } else {
            result.put("error", "No backlog items were updated.");
        }

        return result;
    }

    /**
     * Applies one relation type to one item and appends to the caller's lists. Each call
     * overwrites the result message, so across several items the last call's message or error is
     * the one kept.
     */
    private void handleRelationType(Map<String, Object> result, BacklogItem backlogItem, String releaseTrainId,
                                    String relationType, List<String> batchIds, List<String> timelineIds,
                                    List<String> programBoardIds, List<BacklogItem> updatedBacklogItems,
                                    List<BacklogItem> archivedMilestones, List<String> roadmapIds) {

        Integer level = getBacklogItemLevel(backlogItem);
        // The level is taken from the first link in the map that has a valid backlog level,
        // whatever train it belongs to, not from the link to releaseTrainId. When several links
        // carry a level, the map's iteration order decides which one wins.
        boolean isArchived = backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, new BaseItemLink()).getRowStatus() == 1;

        // Archived means rowStatus 1 on this train's link, as the archive methods set it. With no
        // link to this train the default rowStatus of a new BaseItemLink is read instead.
        if (isArchived) {
            archivedMilestones.add(backlogItem);
        } else {
            switch (relationType) {
                case "collections":
                    handleCollectionsRelation(backlogItem, releaseTrainId, level, timelineIds);
                    result.put("message", "Milestone is linked with timeline(s)");
                    break;
                case "batches":
                    handleBatchesRelation(backlogItem, releaseTrainId, batchIds);
                    result.put("message", "Milestone is linked with batch");
                    break;
                case "program-boards":
                    handleProgramBoardsRelation(backlogItem, releaseTrainId, level, programBoardIds);
                    result.put("message", "Milestone is linked with program board(s)");
                    break;
                case "obj-custom-views":
                    handleObjCustomViewsRelation(backlogItem, releaseTrainId, level, roadmapIds);
                    result.put("message", "Milestone is linked with okr roadmap");
                    break;
                default:
                    result.put("error", "Invalid Relation Type");
                    return;
            }
            // The item is saved once, after every link for this relation type has been applied. An
            // unknown relation type returns early, so the item is neither saved nor reported as
            // updated.
            backlogItem = backlogItemRepository.save(backlogItem);
            updatedBacklogItems.add(backlogItem);
        }
    }

    private void handleObjCustomViewsRelation(BacklogItem backlogItem, String customViewId, Integer level, List<String> roadmapIds) {
        // The custom-view entry is added only when a level is known and the item has no entry
        // under this id yet. An existing entry is left as it is.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(customViewId, null) == null)
            backlogItem.linkToObjCustomView(customViewId, level);

        for (String roadmapId : roadmapIds) {
            // Unknown board ids are skipped. The board's linked list must be non-null, and no
            // duplicate check is made, so linking twice lists the id twice.
            Board roadmap = boardRepository.findOne(roadmapId);
            if (PropertyValidator.isValid(roadmap)) {
                // The board side is saved right away. The item side is only recorded here and is
                // saved by the caller.
                roadmap.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(roadmap);
                // The link type follows the board's view type. Plain roadmaps use the ROADMAP
                // value, OKR roadmaps use the custom-view link code, and anything else uses a
                // timeline relation.
                if (roadmap.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (roadmap.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode());
                } else {
                    backlogItem.linkToTimeline(customViewId, roadmapId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    /**
     * Returns null when no link carries a level; the callers then skip adding a train link.
     */
    private Integer getBacklogItemLevel(BacklogItem backlogItem) {
        return backlogItem.getArtRelationMap().values().stream()
                .map(BaseItemLink::getBacklogLevel)
                .filter(PropertyValidator::isValid)
                .findFirst()
                .orElse(null);
    }

    private void handleCollectionsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> timelineIds) {
        // The train entry is added only when a level is known and the item has no entry for this
        // train yet. Existing entries are kept unchanged.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null)
            backlogItem.linkToRTE(releaseTrainId, level);

        for (String timelineId : timelineIds) {
            Board timeline = boardRepository.findOne(timelineId);
            if (PropertyValidator.isValid(timeline)) {
                // As in the custom-view path, the id is added without a duplicate check.
                timeline.getLinkedBacklogItems().add(backlogItem.getId());
                boardRepository.save(timeline);
                if (timeline.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, Board.EnumBoardType.ROADMAP.getValue());
                } else if (timeline.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
                    // OKR roadmaps reached through a train use OKR_ROADMAP_RELATION. The
                    // custom-view path uses the custom-view link code instead.
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.OKR_ROADMAP_RELATION.getCode());
                } else {
                    backlogItem.linkToTimeline(releaseTrainId, timelineId, EnumKendis.TIMELINE_RELATION.getCode());
                }
            }
        }
    }

    private void handleBatchesRelation(BacklogItem backlogItem, String releaseTrainId, List<String> batchIds) {
        // Batch ids are linked as given. No batch lookup happens here.
        for (String batchId : batchIds)
            backlogItem.linkToBatch(releaseTrainId, batchId);
    }

    private void handleProgramBoardsRelation(BacklogItem backlogItem, String releaseTrainId, Integer level, List<String> programBoardIds) {
        // Same guard as the collections branch: an existing train link is kept.
        if (PropertyValidator.isValid(level) && backlogItem.getArtRelationMap().getOrDefault(releaseTrainId, null) == null)
            backlogItem.linkToRTE(releaseTrainId, level);

        for (String programBoardId : programBoardIds) {
            // Each id is a session id. The link stores that session's active board along with the
            // session id, and the program-boards unlink matches on that session id.
            Session session = sessionRepository.findById(programBoardId);
            // Each id must name an existing session, or the null session throws here.
            backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(), session.getId());
        }
    }

    /**
     * Removes one relation of a milestone, chosen by relationType and relationId: collections (a
     * train), timelines (a board), batches, program-boards (a session) or custom-views. Train and
     * view removals can also drop timeline links and update those boards' lists. Each branch that
     * acts saves the item and returns it as updatedItem.
     */
    @Override
    public Map<String, Object> removeBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String relationType = null;
        // Absent keys default to an empty timeline list and to false for removing linked items.
        List<String> linkedTimelineIds = params.containsKey("linkedTimelineIds") ?
                KendisUtils.getListValue(params, "linkedTimelineIds", String.class) :
                new ArrayList<>();
        Boolean removeLinkedBacklogItems = params.containsKey("removeLinkedBacklogItems") ?
                KendisUtils.getValue(params, "removeLinkedBacklogItems", Boolean.class) :
                Boolean.valueOf(false);

        if (params.containsKey("relationType")) {
            relationType = (String) params.get("relationType");
        }
        String relationId = params.containsKey("relationId") ?
                (String)params.get("relationId") : null;
        String backlogItemId = params.containsKey("backlogItemId") ?
                KendisUtils.getValue(params, "backlogItemId", String.class) :
                null;

        if (PropertyValidator.isValid(backlogItemId)) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // When the type or id is missing, or the type matches no branch, the result map is
                // returned empty, with neither an error nor a message.
                if (PropertyValidator.isValid(relationType) && PropertyValidator.isValid(relationId)) {
                    // Here relationId names the train to unlink.
                    if (relationType.equals("collections")) {
                        // An item must keep at least one entry in its relation map, so the unlink
                        // is refused when only one remains. The count includes custom-view entries
                        // as well as train links.
                        if(backlogItem.getArtRelationMap().size() > 1) {
                            backlogItem.getArtRelationMap().remove(relationId);
                            if(PropertyValidator.isValid(linkedTimelineIds)) {
                                // Only timeline-relation links to the listed boards are dropped.
                                // The custom-views branch drops any relation whose base item id is
                                // listed, whatever its link type.
                                backlogItem.getRelations().removeIf(baseItemLink -> baseItemLink.getLinkType().equals(EnumKendis.TIMELINE_RELATION.getCode()) && linkedTimelineIds.contains(baseItemLink.getBaseItemId()));
                                // Each id must be a valid ObjectId hex string, or new ObjectId
                                // throws; the custom-views branch filters invalid ids out first.
                                List<ObjectId> timelineObjectIds = linkedTimelineIds.stream().map(ObjectId::new).collect(Collectors.toList());
                                Query query = new Query(Criteria.where("_id").in(timelineObjectIds));
                                List<Board> timelines = mongoTemplate.find(query, Board.class);
                                if (PropertyValidator.isValid(timelines)) {
                                    for (Board timeline : timelines) {
                                        // List.remove(Object) drops only the first occurrence of
                                        // the id, whereas the timelines branch removes all of
                                        // them.
                                        timeline.getLinkedBacklogItems().remove(backlogItemId);
                                        boardRepository.save(timeline);
                                    }
                                }
                            }
                            // This runs before the save below, so the pruned item relations are
                            // stored by that same save. Here relationId is the train id.
                            if(Boolean.TRUE.equals(removeLinkedBacklogItems))
                                backlogItem = removeLinkedBacklogItemsFromMilestone(backlogItem, relationId);

                            backlogItem = backlogItemRepository.save(backlogItem);
                            result.put("updatedItem", backlogItem);
                            result.put("message", "Milestone/Phase is unlinked from ART");
                        } else {
                            result.put("error", "You can not remove relation of Milestone/Phase from all ARTs");
                        }
                    }  else if (relationType.equals("timelines")) {
                        // relationId names the board here.
                        Board board = boardRepository.findOne(relationId);
                        if (PropertyValidator.isValid(board)) {
                            // Every occurrence of the item id is removed from the board.
                            board.getLinkedBacklogItems().removeIf(milestoneId -> milestoneId.equals(backlogItemId));
                            boardRepository.save(board);
                        }
                        // The item-side link is cleared even when the board no longer exists.
                        backlogItem.unlinkFromTimeline(relationId);
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from timeline");
                    } else if (relationType.equals("batches")) {
                        // getBatchRelations must be non-null; every batch link with this id is
                        // removed.
                        backlogItem.getBatchRelations().removeIf(baseItemLink -> baseItemLink.getBaseItemId().equals(relationId));
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from batch");
                    } else if (relationType.equals("program-boards")) {
                        // Every board link must carry a session id, or the equals call throws.
                        backlogItem.getBoardRelations().removeIf(baseItemLink -> baseItemLink.getSessionId().equals(relationId));
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from program board");
                    } else if(relationType.equals("custom-views")) {
                        // Unlike the collections branch, there is no guard here against removing
                        // the last entry.
                        backlogItem.getArtRelationMap().remove(relationId);
                        if(PropertyValidator.isValid(linkedTimelineIds)) {
                            // Any relation whose base item id is listed goes, whatever its link
                            // type.
                            backlogItem.getRelations().removeIf(baseItemLink -> linkedTimelineIds.contains(baseItemLink.getBaseItemId()));
                            List<ObjectId> timelineObjectIds = linkedTimelineIds.stream()
                                    .filter(id -> id != null && ObjectId.isValid(id))
                                    .map(ObjectId::new)
                                    .collect(Collectors.toList());
                            Query query = new Query(Criteria.where("_id").in(timelineObjectIds));
                            List<Board> timelines = mongoTemplate.find(query, Board.class);
                            if (PropertyValidator.isValid(timelines)) {
                                for (Board timeline : timelines) {
                                    timeline.getLinkedBacklogItems().remove(backlogItemId);
                                    boardRepository.save(timeline);
                                }
                            }
                        }
                        backlogItem = backlogItemRepository.save(backlogItem);
                        result.put("updatedItem", backlogItem);
                        result.put("message", "Milestone/Phase is unlinked from Custom View");
                    }
                }
            } else {
                result.put("error", "Invalid Item");
            }
        } else {
            result.put("error", "Invalid Item Id");
        }
        return result;
    }

    /**
     * Drops this train's BACKLOG_ITEM links from the milestone and the matching back-links from
     * the linked items. Only the linked items are saved here. The caller must save the milestone.
     */
    public BacklogItem removeLinkedBacklogItemsFromMilestone(BacklogItem milestone, String releaseTrainId) {
        // Remove linked BacklogItems from the milestone
        List<String> almItemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getAlmItemId).filter(PropertyValidator::isValid).collect(Collectors.toList());
        // Collected with the same filter as almItemIds, but links without an ALM id are kept here.
        List<String> itemIds = milestone.getItemRelations().stream()
                .filter(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && baseItemLink.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode()))
                .map(BaseItemLink::getBaseItemId).collect(Collectors.toList());

        // Links are removed by ALM item id, so any other link to the same ALM item, on any train,
        // goes with them; links without an ALM id are removed by item id on this train only.
        milestone.getItemRelations().removeIf(baseItemLink -> almItemIds.contains(baseItemLink.getAlmItemId())
                || (releaseTrainId.equals(baseItemLink.getReleaseTrainId()) && itemIds.contains(baseItemLink.getBaseItemId())));

        // Remove the milestone from the milestoneRelations of associated BacklogItems
        List<BacklogItem> items = backlogItemRepository.findByIdIn(itemIds);
        // Each linked item is saved on its own, so a failure part way leaves earlier items already
        // saved.
        if (PropertyValidator.isValid(items)) {
            for (BacklogItem item : items) {
                // Only MILESTONES links on this train that point at this milestone are removed.
                item.getMilestoneRelations().removeIf(baseItemLink -> releaseTrainId.equals(baseItemLink.getReleaseTrainId()) &&
                        baseItemLink.getLinkType().equals(EnumBaseItemTypes.MILESTONES.getName()) &&
                        milestone.getId().equals(baseItemLink.getBaseItemId()));
                backlogItemRepository.save(item);
            }
        }
        return milestone;
    }

    /**
     * Answers one read with any mix of linked batches, program boards, timelines, release trains
     * and custom views, each chosen by a flag.
     */
    @Override
    public Map<String, Object> fetchBacklogItemRelation(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Boolean fetchLinkedBatches = false;
        Boolean fetchLinkedReleaseTrains = false;
        Boolean fetchLinkedProgramBoards = false;
        Boolean fetchLinkedTimelines = false;
        Boolean fetchLinkedCustomViews = false;
        String backlogItemId = null;

        if (params.containsKey("backlogItemId")) {
            backlogItemId = (String) params.get("backlogItemId");
        }

        // A flag is read only when its key is present. An absent key leaves that fetch off.
        if (params.containsKey("fetchLinkedBatches")) {
            fetchLinkedBatches = (Boolean) params.get("fetchLinkedBatches");
        }

        if (params.containsKey("fetchLinkedReleaseTrains")) {
            fetchLinkedReleaseTrains = (Boolean) params.get("fetchLinkedReleaseTrains");
        }

        if (params.containsKey("fetchLinkedProgramBoards")) {
            fetchLinkedProgramBoards = (Boolean) params.get("fetchLinkedProgramBoards");
        }

        if (params.containsKey("fetchLinkedTimelines")) {
            fetchLinkedTimelines = (Boolean) params.get("fetchLinkedTimelines");
        }

        if (params.containsKey("fetchLinkedCustomViews")) {
            fetchLinkedCustomViews = (Boolean) params.get("fetchLinkedCustomViews");
        }

        if (PropertyValidator.isValid(backlogItemId)) {
            BacklogItem backlogItem = backlogItemRepository.findById(backlogItemId);
            if (PropertyValidator.isValid(backlogItem)) {
                // This list stays empty unless timelines are fetched first, and the release-train
                // block below receives it. Keep the timeline block ahead of the release-train
                // block.
                List<Map<String, Object>> timelineResults = new ArrayList<>();

                if (fetchLinkedBatches) {
                    // getBatchRelations must be non-null when batches are requested.
                    List<String> ids = backlogItem.getBatchRelations().stream().map(baseItemLink -> baseItemLink.getBaseItemId()).collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(ids);
                        result.put("linkedBatches", batches);
                    }
                }

                if (fetchLinkedProgramBoards) {
                    // Null and malformed session ids are dropped before conversion.
                    List<ObjectId> sessionIds = backlogItem.getBoardRelations().stream()
                            .map(BaseItemLink::getSessionId)
                            .filter(sid -> sid != null && ObjectId.isValid(sid))
                            .map(ObjectId::new)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(sessionIds)) {
                        List<Session> sessions = fetchProgramBoardsBySessionIdsIn(sessionIds);
                        result.put("linkedProgramBoards", sessions);
                    }
                }

                if (fetchLinkedTimelines) {
                    // Every timeline link id must be a valid ObjectId hex string, or new ObjectId
                    // throws.
                    List<ObjectId> ids = backlogItem.getRelations().stream()
                            .filter(baseItemLink -> EnumKendis.TIMELINE_RELATION.getCode().equals(baseItemLink.getLinkType()))
                            .map(baseItemLink -> new ObjectId(baseItemLink.getBaseItemId()))
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        timelineResults = fetchTimelineBoards(ids);
                        result.put("linkedTimelines", timelineResults);
                    }
                }

                if (fetchLinkedReleaseTrains) {
                    // Only entries whose link type is the ART main link count as release trains.
                    // Custom-view entries in the same map are picked up separately below.
                    List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                            .filter(e -> EnumKendis.ART_MAIN_LINK.getCode().equals(e.getValue().getLinkType()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        // Each workspace entry gets the timelines fetched above that belong to it,
                        // plus a hasLinkedItems flag.
                        Map<String, Object> workSpaceWithTimelines = fetchWorkSpacesWithTimelines(ids, timelineResults, backlogItem);
                        result.putAll(workSpaceWithTimelines);
                    }
                }

                if (fetchLinkedCustomViews) {
                    List<String> ids = backlogItem.getArtRelationMap().entrySet().stream()
                            .filter(e -> EnumKendis.OBJ_CUSTOM_VIEW_LINK.getCode().equals(e.getValue().getLinkType()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    if (PropertyValidator.isValid(ids)) {
                        // Custom views are loaded by id without a row status filter.
                        List<ObjectiveCustomView> linkedCustomViews = objectiveCustomViewRepository.findAllByIdIn(ids);
                        result.put("linkedCustomViews", linkedCustomViews);
                    }
                }
                // Success is set whenever the item exists, even when no flag was set or nothing
                // was linked. A key for an empty link list is left out rather than set empty.
                result.put("success", true);
            } else {
                result.put("error", "Invalid Item");
            }
        } else {
            result.put("error", "Invalid Item Id");
        }
        return result;
    }

    @Override
    public BacklogItem updateItemField(RTItemsOperationsDTO rtItemsOperationsDTO) {
        // MOVE_FIELD is the only supported operation. Any other value ends in a KendisException.
        if (EnumRTItemsOperations.MOVE_FIELD.equals(rtItemsOperationsDTO.getOperation())) {
            return addItemField(rtItemsOperationsDTO);
        }
        throw new KendisException("Invalid Operation");
    }

    /**
     * Remove a roadmap section relation from all backlog items.
     *
     * @param sectionId the section id to remove
     */
    @Override
    public void removeSectionRelation(String sectionId) {
        // The user context must be present, since the tenant comes from it.
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("sectionRelations.baseItemId").is(sectionId));

        Update update = new Update();
        // $pull drops every element of sectionRelations whose baseItemId matches. updateMulti
        // applies this to all matching items of the current tenant as separate document writes.
        update.pull("sectionRelations", new BasicDBObject("baseItemId", sectionId));
        mongoTemplate.updateMulti(query, update, BacklogItem.class);
    }

    /**
     * Reassign section relations from old section id to new section id on all backlog items.
     *
     * @param oldSectionId source section id
     * @param newSectionId target section id
     */
    @Override
    public void reassignSectionRelation(String oldSectionId, String newSectionId) {
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Query query = new Query();
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("sectionRelations.baseItemId").is(oldSectionId));

        // Full documents are loaded and saved back whole, so each save writes every field of the
        // item.
        List<BacklogItem> items = mongoTemplate.find(query, BacklogItem.class);
        for (BacklogItem item : items) {
            // This guards against a null list even though the query matched on sectionRelations.
            if (item.getSectionRelations() == null) continue;
            boolean changed = false;
            // Every link with the old id is rewritten, not only the first, and the item is saved
            // only if at least one changed.
            for (BaseItemLink rel : item.getSectionRelations()) {
                if (oldSectionId.equals(rel.getBaseItemId())) {
                    rel.setBaseItemId(newSectionId);
                    changed = true;
                }
            }
            if (changed) {
                mongoTemplate.save(item);
            }
        }
    }

    /**
     * Adds the item field.
     *
     * @param rtItemsOperationsDTO the rt items operations dto
     * @return the backlog item
     */
    private BacklogItem addItemField(RTItemsOperationsDTO rtItemsOperationsDTO)  {
        // collectionId, itemId and fieldName must all be present before anything is loaded.
        if (!PropertyValidator.isValid(rtItemsOperationsDTO.getCollectionId())
                || !PropertyValidator.isValid(rtItemsOperationsDTO.getItemId())
                || !PropertyValidator.isValid(rtItemsOperationsDTO.getFieldName())) {
            throw new KendisException("Invalid Parameters");
        }

        // An unknown id throws the same invalid-item exception as a missing one.
        BacklogItem backlogItem = backlogItemRepository.findById(rtItemsOperationsDTO.getItemId());

        if (!PropertyValidator.isValid(backlogItem)) {
            LOGGER.debug("Invalid Backlog Item");
            throw new KendisException("Invalid Backlog Item");
        }

        // Only "sectionRelations" is supported. Any other field name throws at the end of the
        // method.
        if ("sectionRelations".equals(rtItemsOperationsDTO.getFieldName())) {
            // Example: relations to sections S1 and S2, source S2, destination S3: S3 is not
            // attached and both ids exist, so the move branch rewrites the S2 link to S3.
            // Validation runs after the current sections are read, so a nonexistent id throws
            // before the duplicate check.
            List<BaseItemLink> sectionRelations = backlogItem.getSectionRelations();

            // A missing list is treated as empty so that adding a first relation works.
            if (sectionRelations == null) {
                sectionRelations = new ArrayList<>();
            }

            // The map holds only attached sections that still exist in roadmapSection, so the
            // "already attached" check below ignores links to deleted sections.
            Map<String, RoadmapSection> currentSectionMap = roadmapSectionRepository.findAllByIdIn(sectionRelations.stream()
                    .map(BaseItemLink::getBaseItemId)
                    .collect(Collectors.toList())).stream()
                    .collect(Collectors.toMap(BaseEntity::getId, roadmapSection -> roadmapSection));

            // Validate section IDs against roadmapSection collection
            validateSectionIds(rtItemsOperationsDTO.getSourceFieldId(), rtItemsOperationsDTO.getDestinationFieldId());

            // The branch order matters: the duplicate check comes first, then both ids empty, then
            // add (destination only), then remove (source only), and otherwise move.
            if (PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())
                    && currentSectionMap.containsKey(rtItemsOperationsDTO.getDestinationFieldId())) {
                LOGGER.debug("Section is already attached");
                throw new KendisException("Section is already attached");
            } else if(!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())
                    && !PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                throw new KendisException("Invalid Params");
            } else if (!PropertyValidator.isValid(rtItemsOperationsDTO.getSourceFieldId())) {
                // Add new section relation
                BaseItemLink baseItemLink = new BaseItemLink();
                // The new link carries only the section id and the item-to-section link type; no
                // train id is set.
                baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId());
                baseItemLink.setLinkType(EnumBaseItemLinkTypes.ITEM_TO_ROADMAP_SECTION.getLinkType());
                sectionRelations.add(baseItemLink);
            } else if (!PropertyValidator.isValid(rtItemsOperationsDTO.getDestinationFieldId())) {
                // Remove section relation
                sectionRelations.removeIf(section -> section.getBaseItemId()
                        .equals(rtItemsOperationsDTO.getSourceFieldId()));
            } else {
                // Update section relation
                sectionRelations.stream()
                        .filter(section -> section.getBaseItemId().equals(rtItemsOperationsDTO.getSourceFieldId()))
                        .findFirst()
                        .ifPresent(baseItemLink -> baseItemLink.setBaseItemId(rtItemsOperationsDTO.getDestinationFieldId()));
            }

            // Update section relations in backlog item
            backlogItem.setSectionRelations(sectionRelations);

            LOGGER.debug("Going to save backlog item id{}", backlogItem.getId());
            // The item is saved on every successful branch, even when the move changed nothing.
            return backlogItemRepository.save(backlogItem);

        } else {
            // Any other field name is rejected after the item was loaded, without a write.
            throw new KendisException("Invalid Field Name");
        }

    }

    /**
     * Validates that section IDs exist in the roadmapSection collection.
     *
     * @param sourceFieldId      the source field id (old section)
     * @param destinationFieldId the destination field id (new section)
     * @throws KendisException if any section ID doesn't exist in DB
     */
    private void validateSectionIds(String sourceFieldId, String destinationFieldId) {
        List<String> sectionIdsToValidate = new ArrayList<>();

        if (PropertyValidator.isValid(sourceFieldId)) {
            sectionIdsToValidate.add(sourceFieldId);
        }

        if (PropertyValidator.isValid(destinationFieldId)) {
            sectionIdsToValidate.add(destinationFieldId);
        }

        // With no ids to check, this returns without querying.
        if (sectionIdsToValidate.isEmpty()) {
            return;
        }

        // Fetch existing sections from DB
        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIdsToValidate);
        // A Set gives constant-time membership for the check below.
        Set<String> existingSectionIds = existingSections.stream()
                .map(RoadmapSection::getId)
                .collect(java.util.stream.Collectors.toSet());

        // Validate each section ID
        for (String sectionId : sectionIdsToValidate) {
            // The first id missing from roadmapSection throws. If source and destination are the
            // same id, it is checked twice against the same set.
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated section IDs: {}", sectionIdsToValidate);
    }

    /**
     * Validate milestone section IDs exist in the roadmapSection collection.
     *
     * @param sectionIds list of section IDs to validate
     * @throws KendisException if any section ID doesn't exist in DB
     */
    private void validateMilestoneSectionIds(List<String> sectionIds) {
        // A null or empty list skips the query entirely.
        if (sectionIds == null || sectionIds.isEmpty()) {
            return;
        }

        // Fetch existing sections from DB
        List<RoadmapSection> existingSections = roadmapSectionRepository.findAllByIdIn(sectionIds);
        Set<String> existingSectionIds = existingSections.stream()
                .map(RoadmapSection::getId)
                .collect(Collectors.toSet());

        // Validate each section ID
        for (String sectionId : sectionIds) {
            if (!existingSectionIds.contains(sectionId)) {
                LOGGER.error("Section ID {} does not exist in roadmapSection collection for milestone operation", sectionId);
                throw new KendisException("Section with ID '" + sectionId + "' does not exist");
            }
        }

        LOGGER.debug("Successfully validated milestone section IDs: {}", sectionIds);
    }

    /**
     * Fetch timeline boards.
     *
     * @param ids the ids
     * @return the list
     */
    private List<Map<String, Object>> fetchTimelineBoards(List<ObjectId> ids) {
        // Aggregates boards by id, joins each to its workspace through the DBRef id
        // (workSpace.$id), keeps live boards of live workspaces, then converts each document to a
        // Board and builds an id, name, key and workspace map.
        List<DBObject> pipelines = new ArrayList<>();
        BasicDBObject basicMatch = new BasicDBObject();
        // Only boards with rowStatus 0 are kept, so archived timelines are left out.
        basicMatch.append("_id", new BasicDBObject("$in", ids));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);
        // The join matches the workspace _id against the id stored in the board's reference.
        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id").append("foreignField", "_id").append("as", "workspace"));
        pipelines.add(lookupWorkspace);
        // $unwind without preserve drops boards whose workspace reference has no match. The next
        // $match then keeps only boards whose workspace has rowStatus 0.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);
        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);
        // workSpace is kept so the converter can fill board.getWorkSpace(). The looked-up
        // "workspace" array is projected away, and _id stays by default.
        DBObject projectFields = new BasicDBObject("$project",
                new BasicDBObject("key", 1).append("name", 1).append("workSpace", 1));
        pipelines.add(projectFields);
        // The collection name comes from the Board class, so the pipeline runs on the same
        // collection the repository uses.
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Board.class));
        // With disk use off, the pipeline must fit the server's in-memory stage limits.
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();

        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Map<String, Object>> timelineResults = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            Board board = mongoTemplate.getConverter().read(Board.class, document);

            Map<String, Object> map = new HashMap<>();
            map.put("id", board.getId());
            map.put("name", board.getName());
            map.put("key", board.getKey());

            // The workSpace entry is set only when the board has one. fetchWorkSpacesWithTimelines
            // skips timelines without it.
            if (PropertyValidator.isValid(board.getWorkSpace())) {
                Map<String, String> workSpaceMap = new HashMap<>();
                workSpaceMap.put("id", board.getWorkSpace().getId());
                workSpaceMap.put("title", board.getWorkSpace().getTitle());
                workSpaceMap.put("key", board.getWorkSpace().getKey());
                map.put("workSpace", workSpaceMap);
            }

            timelineResults.add(map);
        }
        return timelineResults;
    }

    /**
     * Fetch program boards by session ids in.
     *
     * @param sessionIds the session ids
     * @return the list
     */
    private List<Session> fetchProgramBoardsBySessionIdsIn(List<ObjectId> sessionIds) {
        // Session version of the timeline aggregation. The projection also keeps title,
        // activeSessionBoard and rowStatus; "id" is projected as a separate field name, while _id
        // stays by default.
        List<DBObject> pipelines = new ArrayList<>();
        BasicDBObject basicMatch = new BasicDBObject();
        basicMatch.append("_id", new BasicDBObject("$in", sessionIds));
        basicMatch.append("rowStatus", 0);
        DBObject finalMatchPipeline = new BasicDBObject("$match", basicMatch);
        pipelines.add(finalMatchPipeline);
        DBObject lookupWorkspace = new BasicDBObject("$lookup", new BasicDBObject("from", "workSpace")
                .append("localField", "workSpace.$id").append("foreignField", "_id").append("as", "workspace"));
        pipelines.add(lookupWorkspace);
        // As with boards, sessions whose workspace is missing or has a non-zero rowStatus are
        // dropped.
        DBObject unwindWorkspace = new BasicDBObject("$unwind", "$workspace");
        pipelines.add(unwindWorkspace);
        DBObject matchWorkspaceRowStatus = new BasicDBObject("$match", new BasicDBObject("workspace.rowStatus", 0));
        pipelines.add(matchWorkspaceRowStatus);
        DBObject projectFields = new BasicDBObject("$project",
                new BasicDBObject("title", 1).append("activeSessionBoard", 1).append("id", 1)
                        .append("workSpace", 1).append("rowStatus", 1));
        pipelines.add(projectFields);
        DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));
        AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();

        Cursor dbCursor = collection.aggregate(pipelines, ao);
        List<Session> sessions = new ArrayList<>();
        while (dbCursor.hasNext()) {
            DBObject document = dbCursor.next();
            // Each document is converted to a Session with the template's converter.
            Session session = mongoTemplate.getConverter().read(Session.class, document);
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Fetch work spaces with timelines.
     *
     * @param workSpaceIds the work space ids
     * @return the map
     */
    private Map<String, Object> fetchWorkSpacesWithTimelines(List<String> workSpaceIds,
                                                             List<Map<String, Object>> timelineResults,
                                                             BacklogItem backlogItem) {
        Map<String, Object> workSpaceWithTimelines = new HashMap<>();

        // Only live workspaces, with rowStatus 0, are returned, in the order the repository gives.
        List<WorkSpace> workSpacesFromDB = workSpaceRepository.findByIdInAndRowStatus(workSpaceIds, 0);
        // With no live workspaces, the returned map is empty and has no "linkedReleaseTrains" key.
        if (PropertyValidator.isValid(workSpacesFromDB)) {
            List<Map<String, Object>> workSpaces = workSpacesFromDB.stream().map(workSpace -> {

                Map<String, Object> workSpaceMap = new HashMap<>();
                workSpaceMap.put("id", workSpace.getId());
                workSpaceMap.put("title", workSpace.getTitle());
                workSpaceMap.put("key", workSpace.getKey());

                // A timeline is grouped under the workspace whose id equals its workSpace id.
                // Example: boards B1 (workspace W1) and B2 (W2) give W1 linkedTimelines [B1]. The
                // board's name becomes "title".
                List<Map<String, Object>> linkedTimelines = timelineResults.stream().filter(timeline -> {
                    Map<String, Object> timelineWorkSpace = (Map<String, Object>) timeline.get("workSpace");

                    return PropertyValidator.isValid(timelineWorkSpace) &&
                            workSpace.getId().equals(timelineWorkSpace.get("id"));
                }).map(timeline -> {
                    Map<String, Object> timelineMap = new HashMap<>();
                    timelineMap.put("id", timeline.get("id"));
                    timelineMap.put("title", timeline.get("name"));
                    timelineMap.put("key", timeline.get("key"));
                    return timelineMap;
                }).collect(Collectors.toList());

                // backlogItem.getItemRelations() must not be null here. hasLinkedItems is true
                // when any relation has this workspace as its releaseTrainId.
                boolean hasLinkedItems = backlogItem.getItemRelations().stream().anyMatch(baseItemLink ->
                        workSpace.getId().equals(baseItemLink.getReleaseTrainId()));

                workSpaceMap.put("linkedTimelines", linkedTimelines);
                workSpaceMap.put("hasLinkedItems", hasLinkedItems);

                return workSpaceMap;

            }).collect(Collectors.toList());

            workSpaceWithTimelines.put("linkedReleaseTrains", workSpaces);
        }

        return workSpaceWithTimelines;

    }

    /**
     * Adds the backlog item on pi board.
     *
     * @param backlogItem  the backlog item
     * @param session      the program increment
     * @param releaseTrain the release train
     * @param board        the board
     * @param almAccount   the alm account
     */
    private boolean addBacklogItemOnPiBoard(BacklogItem backlogItem, Session session,
                                            WorkSpace releaseTrain, Board board, AlmAccount almAccount) {

        // Returns false without any write when there is no ALM account or the item has no ALM key.
        if (almAccount == null || backlogItem.getAlmKey() == null) {
            return false;
        }

        // Stays null for account types other than tfs and jira, so those count as not yet on the
        // board.
        List<Item> items = null;
        boolean isTFS = "tfs".equals(almAccount.getType());
        boolean isJIRA = "jira".equals(almAccount.getType());

        // Only "tfs" and "jira" accounts trigger a lookup of the item on the active session board.
        // TFS matches one id, and JIRA matches a one-element id list.
        if (isTFS) {
            items = itemRepository.findBySessionBoardsIdInAndTfsId(
                    session.getActiveSessionBoard(), backlogItem.getAlmItemId());
        } else if (isJIRA) {
            List<String> jids = new ArrayList<>();
            jids.add(backlogItem.getAlmItemId());
            items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(
                    session.getActiveSessionBoard(), jids);
        }

        // The item already exists on the active session board, so nothing is added.
        if (PropertyValidator.isValid(items)) {
            return false;
        }

        // A missing list is created, so the append below works on first use.
        if (session.getItemsAddedFromKanban() == null) {
            session.setItemsAddedFromKanban(new ArrayList<>());
        }

        String almItemId = backlogItem.getAlmItemId();
        // The itemsAddedFromKanban entries are keyed by "itemId". Entries without one never match.
        Object entry = session.getItemsAddedFromKanban().stream().filter((map) -> {
            String _itemId = map.get("itemId");
            if (_itemId != null) {
                return _itemId.equals(almItemId);
            } else {
                return false;
            }
        }).findAny().orElse(null);

        // The session is saved only when a new entry is appended. The method still returns true
        // when an entry for this item already exists.
        if (entry == null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("itemId", backlogItem.getAlmItemId());
            map.put("itemTitle", backlogItem.getTitle());
            map.put("itemUrl", backlogItem.getUrl());
            map.put("itemKey", backlogItem.getAlmKey());

            if (isTFS) {
                if (backlogItem.getFields() != null) {
                    // The tfsProjectId field, the project key and the issuetype id must be
                    // strings, or these casts throw ClassCastException.
                    map.put("itemProject", (String) backlogItem.getFields().get("tfsProjectId"));
                }
            } else if (isJIRA) {
                if (backlogItem.getAlmFields() != null) {
                    if (backlogItem.getAlmFields().get("project") != null) {
                        map.put("itemProject", (String) ((Map<String, Object>) backlogItem.getAlmFields().get("project")).get("key"));
                    }
                    if (backlogItem.getAlmFields().get("issuetype") != null)
                        map.put("issueTypeId", (String) ((Map<String, Object>) backlogItem.getAlmFields().get("issuetype")).get("id"));
                }
            }

            // releaseTrain must not be null. Board details are added only when a board is given.
            map.put("releaseTrainId", releaseTrain.getId());
            map.put("releaseTrainTitle", releaseTrain.getTitle());

            if (PropertyValidator.isValid(board)) {
                map.put("boardId", board.getId());
                map.put("boardName", board.getName());
            }

            session.getItemsAddedFromKanban().add(map);

            sessionRepository.save(session);
        }
        return true;
    }

    /**
     * Adds the item from collection to collection.
     *
     * @param items              the items
     * @param fromCollectionId   the from collection id
     * @param toCollectionId     the to collection id
     * @param setParent          the set parent
     * @param newBacklogItemList the new backlog item list
     */
    private void addItemFromCollectionToCollection(List<BacklogItem> items, final String fromCollectionId,
                                                   final String toCollectionId, Boolean setParent,
                                                   ArrayList<BacklogItem> newBacklogItemList) {
        ArrayList<String> childItemsIds = new ArrayList<String>();
        for (BacklogItem item : items) {
            // Each item must already have a link for fromCollectionId. Its backlog level is
            // carried over to the new link.
            BaseItemLink currentReleaseTrainLink = item.getArtRelationMap().get(fromCollectionId);
            // linkToRTE on the target collection keeps the source link in place, so the item
            // belongs to both afterwards.
            item.linkToRTE(toCollectionId, currentReleaseTrainLink.getBacklogLevel());

            // With setParent the parent links of the source collection are copied too.
            if (setParent) {
                List<BaseItemLink> parentLinks = item.getParentRelationMap().get(fromCollectionId);

                if (PropertyValidator.isValid(parentLinks)) {
                    for (BaseItemLink link : parentLinks) {
                        item.linkToParent(toCollectionId, link.getBacklogItemId().toString());
                    }
                }
            }

            // Child links are copied and their ids gathered for the next level.
            List<BaseItemLink> childLinks = item.getChildRelationMap().get(fromCollectionId);
            if (PropertyValidator.isValid(childLinks)) {
                for (BaseItemLink link : childLinks) {
                    item.linkToChild(toCollectionId, link.getBacklogItemId().toString());
                    childItemsIds.add(link.getBacklogItemId().toString());
                }
            }

            // Items are appended parent level first, then children. Nothing is saved here; the
            // caller owns persisting newBacklogItemList.
            newBacklogItemList.add(item);
        }

        if (PropertyValidator.isValid(childItemsIds)) {
            // Each level is fetched with one query for all child ids gathered from the level
            // above.
            List<BacklogItem> nextLevelItems = backlogItemRepository.findByIdIn(childItemsIds);
            // Deeper levels always copy parent links. Only the top level uses the caller's
            // setParent. The recursion ends only when a level yields no child ids, so child links
            // in the source collection must not form a cycle.
            addItemFromCollectionToCollection(nextLevelItems, fromCollectionId, toCollectionId, true,
                    newBacklogItemList);
        }
    }

    /**
     * Handles a card drop on a kanban board. It records any client-reported ALM error, applies the
     * grouping change (status, parent, batch, milestone, assignee, area or iteration path), keeps
     * the board's planned list and the card's KANBAN lane and KANBAN_SEQUENCE links, links PI
     * sessions, mirrors the lane onto other mapped boards, saves, pushes, and finally sends
     * changed fields to TFS or Jira on a new thread. The item is saved several times; the last
     * save carries all in-memory changes.
     */
    @Override
    public Map<String, Object> moveKanbanItem(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String newLaneId = (String) params.get("newLaneId");
        // applyLane defaults to false, so without it only the lane's mappings to other boards are
        // applied.
        Boolean applyLane = false;
        if(params.containsKey("applyLane")) {
            applyLane = (Boolean) params.get("applyLane");
        }

        // metaMap is a JSON string here; it is forwarded raw in pushes and parsed only for the
        // Jira save.
        String metaMap = (String)params.get("metaMap");
        String itemId = (String) params.get("itemId");
        String boardId = (String) params.get("boardId");
        // An absent sequence leaves the card's order on this board unchanged.
        Double sequence = toDouble(params.get("sequence"));
        String statusId = (String) params.get("status");
        String sessionId = (String) params.get("session");
        String releaseTrainId = (String) params.get("releaseTrainId");
        String almAccountId = (String) params.get("almAccountId");
        String groupType = (String) params.get("groupType") ;
        String groupId = (String) params.get("groupId");
        // For assignee grouping a null group id means unassigned and becomes an empty string,
        // which is then sent as the System.AssignedTo value for TFS.
        if(groupType!=null && groupType.equals("assignee") && groupId==null) {
            groupId="";
        }

        String oldGroupId = (String) params.get("oldGroupId");
        String errorMessage = (String) params.get("errorMessage");
        String errorType = (String) params.get("errorType");

        String areaPath = null;
        if(params.containsKey("areaPath")){
            areaPath = (String) params.get("areaPath");
        }

        String iterationPath = null;
        if(params.containsKey("iterationPath")){
            iterationPath = (String) params.get("iterationPath");
        }

        // The list of TFS field edits from the client; the assignee branch may append one more.
        List<Map<String,String>> customValues = (List<Map<String,String>>) params.get("customValues");

        // The item id must exist, and its relations list must be non-null, since it is looped over
        // below.
        BacklogItem backlogItem = backlogItemRepository.findById(itemId);
        List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
        Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T =  new TypeToken<HashMap<String, Object>>() {};
        AlmAccount almAccount = null;

        // The account is loaded only when both the item and the request carry an account id. The
        // PI step may later replace it with the train's first linked account.
        if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccountId)) {
            almAccount = almAccountRepository.findOne(almAccountId);
        }

        //error handling
        if(PropertyValidator.isValid(errorMessage)) {
            // A client-reported error is appended to almErrors and flags the card. Without one the
            // flag is cleared, but earlier errors stay in the list.
            backlogItem.setShowError(true);
            AlmError almError = new AlmError();
            almError.setItemId(backlogItem.getId());
            almError.setDescription(errorMessage);
            almError.setType(errorType);
            if(PropertyValidator.isValid(almAccount)) {
                almError.setUserName(almAccount.getUsername());
            }
            if(!PropertyValidator.isValid(backlogItem.getAlmErrors()))
                backlogItem.setAlmErrors(new ArrayList());

            backlogItem.getAlmErrors().add(almError);
        } else {
            backlogItem.setShowError(false);
        }


        // Saved at once, so a later exception leaves this error state stored.
        backlogItem = backlogItemRepository.save(backlogItem);


        // Set by any change the ALM must hear about; only then is the ALM save at the end started.
        boolean updateStatusOnAlm = false;
        //Verification and validation for fields
        if(PropertyValidator.isValid(customValues)) {
            updateStatusOnAlm = true;
        }
        // An area or iteration path sent alongside the drop is stored under the tfs keys and saved
        // at once.
        if (PropertyValidator.isValid(areaPath)) {
            backlogItem.getFields().put("tfsAreaPath",areaPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }
        if (PropertyValidator.isValid(iterationPath)) {
            backlogItem.getFields().put("tfsIterationPath", iterationPath);
            backlogItemRepository.save(backlogItem);
            updateStatusOnAlm = true;
        }
        if(PropertyValidator.isValid(groupType)) {
            // Status grouping sets the status from the group id.
            if(groupType.equals("status") && PropertyValidator.isValid(groupId)){
                backlogItem.setStatus(new Status(groupId));
                updateStatusOnAlm = true;
            } else if(groupType.equals("parent")) {
                if(PropertyValidator.isValid(oldGroupId)) {
                    BacklogItem oldParentItem = backlogItemRepository.findById(oldGroupId);
                    backlogItem.removeParentLink(releaseTrainId, oldGroupId);
                    if(PropertyValidator.isValid(oldParentItem)) {
                        oldParentItem.removeChildLink(releaseTrainId, itemId);
                        backlogItemRepository.save(oldParentItem);
                    }
                }

                if(PropertyValidator.isValid(groupId)){
                    BacklogItem newParentItem = backlogItemRepository.findById(groupId);
                    backlogItem.linkToParent(releaseTrainId, groupId);

                    if(PropertyValidator.isValid(newParentItem)) {
                        newParentItem.linkToChild(releaseTrainId,itemId);
                        backlogItemRepository.save(newParentItem);
                    }
                }
            } else if(groupType.equals("batches") && PropertyValidator.isValid(groupId)) {
                // The item gets a batch link, and the batch gets a new BaseItemLink document.
                // Dropping into the same batch twice adds a second link record on the batch.
                backlogItem.linkToBatch(releaseTrainId, groupId);
                BaseItem baseItem = baseItemRepository.findById(groupId);

                if(PropertyValidator.isValid(baseItem)) {
                    BaseItemLink baseItemLink = new BaseItemLink();
                    baseItemLink.setBaseItemId(backlogItem.getId());
                    baseItemLink.setReleaseTrainId(releaseTrainId);
                    baseItemLink.setLinkType( "backLogItem");
                    baseItemLink = baseItemLinkRepository.save(baseItemLink);
                    if(!PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
                        baseItem.setBaseItemLinks(new ArrayList());
                    }
                    baseItem.getBaseItemLinks().add(baseItemLink);
                    baseItemRepository.save(baseItem);
                }
            } else if(groupType.equals("milestones") && PropertyValidator.isValid(groupId)) {
                // Both sides are linked. The milestone's link carries the item's ALM id and the
                // account type, which is empty when no account was loaded.
                backlogItem.linkToMilestone(releaseTrainId, groupId);
                BacklogItem milestone = backlogItemRepository.findById(groupId);
                if(PropertyValidator.isValid(milestone)) {
                    String almType = "";
                    if(PropertyValidator.isValid(almAccount)) {
                        almType = almAccount.getType();
                    }
                    milestone.linkToBacklogItem(releaseTrainId, backlogItem.getId(), backlogItem.getAlmItemId(), almType);
                    backlogItemRepository.save(milestone);
                }
            } else if(groupType.equals("assignee")) {
                // TFS stores the group data map as AssignedTo and queues System.AssignedTo with
                // the group id. Jira parses groupData as a JSON string into a map. Other account
                // types, and a missing account, change nothing and trigger no ALM save.
                if(PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        Map<String, Object> assignee = (Map) params.get("groupData");
                        backlogItem.getFields().put("AssignedTo", assignee);
                        if(customValues==null) {
                            customValues = new ArrayList<Map<String,String>>();
                        }
                        Map<String,String> customField = new HashMap<String,String>();
                        customField.put("customField","System.AssignedTo");
                        customField.put("customValue",groupId);
                        customValues.add(customField);
                    }  else if(almAccount.getType().equals("jira")) {
                        String assigneeString = (String) params.get("groupData");
                        HashMap<String, Object> assignee = gson.fromJson(assigneeString, T.getType());
                        backlogItem.getFields().put("assignee", assignee);
                    }
                    backlogItemRepository.save(backlogItem);
                    updateStatusOnAlm = true;
                }
            } else if(groupType.equals("area-path") && PropertyValidator.isValid(groupId)) {
                // Area and iteration path grouping applies only to TFS items with a loaded
                // account.
                if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        backlogItem.getFields().put("tfsAreaPath", groupId);
                        backlogItemRepository.save(backlogItem);
                        updateStatusOnAlm = true;
                    }
                }
            } else if(groupType.equals("iteration-path") && PropertyValidator.isValid(groupId)) {
                if(PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccount)) {
                    if(almAccount.getType().equals("tfs")) {
                        backlogItem.getFields().put("tfsIterationPath", groupId);
                        backlogItemRepository.save(backlogItem);
                        updateStatusOnAlm = true;
                    }
                }
            }
        }


        // The last KANBAN link for this board wins when there are several.
        BaseItemLink oldLaneLink = null;
        for (BaseItemLink baseItemLink : baseItemLinks) {
            // Every relation must carry a link type, and KANBAN links a kanban id, or the equals
            // calls throw.
            if(baseItemLink.getLinkType().equals("KANBAN") && baseItemLink.getKanbanId().equals(boardId)) {
                oldLaneLink = baseItemLink;
            }
        }

        // Read here and needed by the session step, which reads the train's linked accounts.
        WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

        // The board must exist; the item id is added to its planned items only once.
        Board board=boardRepository.findOne(boardId);
        if(!board.getPlannedItems().contains(itemId)) {
            board.getPlannedItems().add(itemId);
            boardRepository.save(board);
        }

        //keep track of the item's sequence on this board
        if(sequence != null) {
            // The per-board order lives in a KANBAN_SEQUENCE link, created on first use and
            // updated in place afterwards.
            BaseItemLink sequenceLink = null;
            for (BaseItemLink baseItemLink : baseItemLinks) {
                if(baseItemLink.getLinkType().equals("KANBAN_SEQUENCE") && baseItemLink.getKanbanId().equals(boardId)) {
                    sequenceLink = baseItemLink;
                }
            }

            if(sequenceLink == null) {
                sequenceLink = new BaseItemLink();
                sequenceLink.setKanbanId(boardId);
                sequenceLink.setReleaseTrainId(releaseTrainId);
                sequenceLink.setLinkType("KANBAN_SEQUENCE");

                if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                    backlogItem.setRelations(new ArrayList<>());
                }
                backlogItem.getRelations().add(sequenceLink);
            }
            sequenceLink.setSequence(sequence);
        }

        // Records that the old lane link was taken out, so the lane step below can put the same
        // link object back.
        boolean removedFromPrviousLane = false;
        // A status or session change detaches the card from its old lane first. The link returns
        // only when applyLane sets a new lane below.
        if(PropertyValidator.isValid(statusId) || PropertyValidator.isValid(sessionId)){

            if(oldLaneLink != null) {
                removedFromPrviousLane = true;
                removeKanbanLaneFromItem(backlogItem, oldLaneLink.getLaneId());
            }

            if(PropertyValidator.isValid(statusId)){
                Status updatedStatus = new Status(statusId);
                backlogItem.setStatus(updatedStatus);
                updateStatusOnAlm = true;
            }

            if(PropertyValidator.isValid(sessionId)) {
                // A found session links the card to its active board on this train when not
                // already linked. A missing session records a KANBAN_MAPPING error on the item
                // instead.
                Session session = sessionRepository.findById(sessionId);
                if(PropertyValidator.isValid(session)){
                    BaseItemLink sessionLink = null;

                    if(PropertyValidator.isValid(backlogItem.getBoardRelations())) {

                        List<BaseItemLink> links = backlogItem.getBoardRelations();

                        if(PropertyValidator.isValid(links)) {
                            for(BaseItemLink link : links) {
                                if(releaseTrainId.equals(link.getReleaseTrainId()) && session.getId().equals(link.getSessionId())) {
                                    sessionLink = link;
                                    break;
                                }
                            }
                        }
                    }

                    if(sessionLink == null) {
                        backlogItem.linkToBoard(releaseTrainId, session.getActiveSessionBoard(),session.getId());
                    }

					// The train's first linked account replaces the request's one for this PI
					// step; the ALM save at the end reloads the account from almAccountId.
					if(PropertyValidator.isValid(releaseTrain.getLinkedAlmAccounts())) {
                        almAccount = releaseTrain.getLinkedAlmAccounts().get(0);
                    }

					if(PropertyValidator.isValid(backlogItem.getAlmItemId()) && almAccount != null && almAccount.getType()!=null){

                        List<Item> items = null;
                        boolean isTFS = "tfs".equals(almAccount.getType());
                        boolean isJIRA = "jira".equals(almAccount.getType());
                        if(isTFS) {
                            items = itemRepository.findBySessionBoardsIdInAndTfsId(session.getActiveSessionBoard(), backlogItem.getAlmItemId());
                        } else if(isJIRA){
                            List<String> jids = new ArrayList<>();
                            jids.add(backlogItem.getAlmItemId());
                            items = itemRepository.findBySessionBoardsIdInAndJiraIdIn(session.getActiveSessionBoard(), jids);
                        }


                        // Skips the call when the card already sits on the session's active board.
                        if(!PropertyValidator.isValid(items)) {
                            addBacklogItemOnPiBoard(backlogItem, session, releaseTrain, board, almAccount);
                        }
                    }

                    //an item without an ALM id is added to the PI boards as well
                    if(backlogItem.getAlmItemId()==null ) {
                        saveKendisOnlyToPIboards(backlogItem, releaseTrainId, new ArrayList<String>(), new ArrayList<String>());
                    }


                } else {
                    AlmError almError = new AlmError();
                    almError.setItemId(backlogItem.getId());
                    almError.setDescription("Failed to Assign the Mapped Board or Lane");
                    almError.setReason("Board is not Deleted");
                    almError.setType("KANBAN_MAPPING");
                    if(!PropertyValidator.isValid(backlogItem.getAlmErrors()))
                        backlogItem.setAlmErrors(new ArrayList());

                    backlogItem.getAlmErrors().add(almError);
                    backlogItem.setShowError(true);

                }
            }
        }

        // Set only when a new lane id is given; it drives both the lane mirroring and the pushes
        // below.
        Lane newLane = null;

        if(PropertyValidator.isValid(newLaneId)) {

            // With applyLane the card's lane link on this board points at the new lane: an
            // existing link is updated in place, one removed above is put back, and otherwise a
            // new KANBAN link is made.
            if(applyLane) {
                if(oldLaneLink == null ) {
                    oldLaneLink = new BaseItemLink();
                    oldLaneLink.setKanbanId(boardId);
                    oldLaneLink.setItemId(itemId);
                    oldLaneLink.setLaneId(newLaneId);
                    oldLaneLink.setReleaseTrainId(releaseTrainId);
                    oldLaneLink.setLinkType("KANBAN");

                    if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                        backlogItem.setRelations(new ArrayList<>());
                    }
                    backlogItem.getRelations().add(oldLaneLink);
                } else if(removedFromPrviousLane){
                    backlogItem.getRelations().add(oldLaneLink);
                }

                oldLaneLink.setItemId(itemId);
                oldLaneLink.setLaneId(newLaneId);

            }

            // The new lane's mappings copy the move to other boards. The item is first copied into
            // the mapped train, with its descendants, when it is not there yet; the mapped board
            // then lists it, and unless the mapped lane id is "-1" its KANBAN link for that board
            // is created or moved.
            newLane = laneRepository.findOne(newLaneId);
            if(PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {
                ArrayList<BacklogItem> backlogItemsToSave = new ArrayList<>();
                for(Map<String, String> map :newLane.getOtherKanbanMappings()){

                    String _releaseTrainId = map.get("releaseTrainId");
                    String _newLaneId = map.get("laneId");
                    String _boardId = map.get("boardId");

                    if(!releaseTrainId.equals(_releaseTrainId) && backlogItem.getArtRelationMap().get(_releaseTrainId) == null) {
                        List<BacklogItem> items = new ArrayList<>();
                        items.add(backlogItem);
                        // setParent is false, so top-level parent links are not copied. The helper
                        // edits this same item object and adds it to backlogItemsToSave, so it is
                        // written in the bulk save here and again in the final save.
                        addItemFromCollectionToCollection(items, releaseTrainId, _releaseTrainId,false, backlogItemsToSave);
                    }

                    // Every mapped board must exist, or the null board throws.
                    Board _board=boardRepository.findOne(_boardId);
                    if(_board.getLinkedBacklogItems()==null) {
                        _board.setLinkedBacklogItems(new ArrayList<>());
                    }
                    int index = _board.getLinkedBacklogItems().indexOf(backlogItem.getId());
                    if(index==-1) {
                        //add this id to linked items for this board
                        _board.getLinkedBacklogItems().add(backlogItem.getId());
                        boardRepository.save(_board);
                    }


                    // Every mapping must carry a lane id, or the equals call throws.
                    if(!_newLaneId.equals("-1")) {
                        BaseItemLink _oldLaneLink = null;
                        List<BaseItemLink> _baseItemLinks = backlogItem.getRelations();
                        for (BaseItemLink baseItemLink : _baseItemLinks) {
                            if(baseItemLink.getLinkType().equals("KANBAN") && baseItemLink.getKanbanId().equals(_boardId)) {
                                _oldLaneLink = baseItemLink;
                            }
                        }

                        if(_oldLaneLink == null ) {
                            _oldLaneLink = new BaseItemLink();
                            _oldLaneLink.setKanbanId(_boardId);
                            _oldLaneLink.setItemId(backlogItem.getId());
                            _oldLaneLink.setLaneId(_newLaneId);
                            _oldLaneLink.setReleaseTrainId(_releaseTrainId);
                            _oldLaneLink.setLinkType("KANBAN");

                            if(!PropertyValidator.isValid(backlogItem.getRelations())) {
                                backlogItem.setRelations(new ArrayList<>());
                            }
                            backlogItem.getRelations().add(_oldLaneLink);
                        }

                        _oldLaneLink.setItemId(backlogItem.getId());
                        _oldLaneLink.setLaneId(_newLaneId);

                    }

                }
                if(PropertyValidator.isValid(backlogItemsToSave)) {
                    backlogItemRepository.save(backlogItemsToSave);
                }
            }
        }

        // The final save carries every in-memory change made above.
        backlogItem = backlogItemRepository.save(backlogItem);
        result.put("item",backlogItem);

        //push real time changes
        if(PropertyValidator.isValid(newLane) && PropertyValidator.isValid(newLane.getOtherKanbanMappings())) {
            // One push per mapped lane, each holding an item with only its id set and the lane
            // mapping.
            for(Map<String, String> map :newLane.getOtherKanbanMappings()){
                Gson gsonExclusive = new GsonBuilder().addSerializationExclusionStrategy(new PushInclusionStrategy()).addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
                JSONObject pushJson = new JSONObject();
                HashMap<String, Object> pushData = new HashMap<>();

                LOGGER.debug("========PUSH FROM KANBAN=========");
                LOGGER.debug("ITEM ID : "+backlogItem.getId());
                //send a new BacklogItem() instead
                BacklogItem newItemWithIdOnly = new BacklogItem();
                newItemWithIdOnly.setId(backlogItem.getId());
                pushData.put("item", newItemWithIdOnly);
                pushData.put("laneMapping", map);



                String itemStr = gsonExclusive.toJson(pushData);
                pushJson.put("data", itemStr);
                // The raw metaMap string from the request is attached unchanged.
                pushJson.put("metaMap", metaMap);
                String pushContent = pushJson.toString();
                LOGGER.debug("PUSH CONTENT SIZE : "+pushContent.length());
                LOGGER.debug("PUSH CONTENT : "+pushContent);
                PushSender.sendMsg(pushContent);

            }

        }
        //END PUSH RT CHANES


        if(updateStatusOnAlm  && PropertyValidator.isValid(backlogItem.getAlmAccountId()) && PropertyValidator.isValid(almAccountId)) {
            // Reached only when an ALM-relevant change happened and both the item and the request
            // carry an account id. The account is reloaded and must exist.
            almAccount = almAccountRepository.findOne(almAccountId);
            final BacklogItem finalItem = backlogItem;
            if(almAccount.getType().equals("tfs")) {
                HashMap<String, Object> itemMap = new HashMap<>();
                final HashMap<String, Object> _params = new HashMap<>();
                _params.put("almAccount", almAccount);
                _params.put("releaseTrainId", releaseTrainId);
                _params.put("update",true);

                // TFS receives only the custom field edits as tfsFields, with update set to true.
                if(PropertyValidator.isValid(customValues)) {
                    ArrayList<Map> tfsFields = new ArrayList<Map>();
                    for (Map<String,String> customField : customValues) {
                        HashMap<String,String> tfsField = new HashMap<String,String>();
                        tfsField.put("key",customField.get("customField"));
                        tfsField.put("value",customField.get("customValue"));
                        tfsFields.add(tfsField);
                    }
                    itemMap.put("tfsFields", tfsFields);
                }


                // A bare thread runs the TFS save; the reply does not wait and failures do not
                // reach the caller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tfsService.saveBacklogItemInTFS(finalItem, itemMap, null, _params);
                    }
                }).start();
            }else {
                // For Jira the metaMap string is parsed into a map before the thread starts; the
                // thread reloads the account and runs saveInJira.
                final HashMap<String, Object>  _metaMap =  gson.fromJson(metaMap, T.getType());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
                        saveInJira(releaseTrainId, finalItem, _metaMap, almAccount, UserContextUtil.getUserContext().getLoggedInUser());
                    }
                }).start();

            }
        }
        return result;
    }

	/**
	 * Removes the card's KANBAN link for laneId and updates its sequence link for the board. Only
	 * when a lane link was removed is the item dropped from the board's planned list and saved, so
	 * a sequence change alone is not stored.
	 */
	@Override
	public Map<String, Object> removeKanbanLaneFromItem(String itemId, String laneId, String kanbanId, Double sequence) {
		Map<String, Object> result = new HashMap();
		if(PropertyValidator.isValid(itemId)) {
			BacklogItem backlogItem =  backlogItemRepository.findById(itemId);
			if(PropertyValidator.isValid(backlogItem)) {
				boolean isRemoved = removeKanbanLaneFromItem(backlogItem, laneId);
				// Edits the sequence in memory only.
				updateItemSequence(backlogItem, kanbanId, sequence);
				if(isRemoved) {
					Board board = boardRepository.findOne(kanbanId);
					if(board.getPlannedItems().contains(itemId)) {
						board.getPlannedItems().remove(itemId);
						board = boardRepository.save(board);
					}	
					backlogItem.setShowError(false);
					backlogItemRepository.save(backlogItem);
				}
			}
			// The reply holds the item even when it was not found, in which case it is null.
			result.put("item",backlogItem);
		}
		
		return result;
	}

	/**
	 * Drops the item's links to the listed sessions and, for ALM items, its entry in each such
	 * session's itemsAddedFromKanban, matched by ALM item id. Only the first matching entry per
	 * session is removed and saved. Returns success true even when nothing matched.
	 */
	@Override
	public Map<String, Object> removeBoardFromItem(String itemId, List<String> boardsToRemove) {
		Map<String, Object> result = new HashMap();
		BacklogItem item = backlogItemRepository.findOne(itemId);
		if(PropertyValidator.isValid(item)) {
			// Used as a set of session ids for constant-time lookup.
			HashMap<String,String> boardsToRemoveMap = new HashMap();
			for(String board: boardsToRemove) {
				boardsToRemoveMap.put(board, board);
			}
			if(PropertyValidator.isValid(item.getBoardRelations())) {
				// The index steps back after each removal, so the element shifted into slot i is
				// checked next.
				for (int i = 0; i < item.getBoardRelations().size(); i++) {
					BaseItemLink relation = item.getBoardRelations().get(i);
					if(boardsToRemoveMap.containsKey(relation.getSessionId())) {
						item.getBoardRelations().remove(i);
						i--;
						//update session items pushed by board
						if(PropertyValidator.isValid(item.getAlmItemId())) {
							Session session = sessionRepository.findById(relation.getSessionId()) ;
							if(PropertyValidator.isValid(session) && PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
								for(int j=0 ;j < session.getItemsAddedFromKanban().size(); j++) {
									Map<String,String> itemRef = session.getItemsAddedFromKanban().get(j);
									// Every entry scanned must carry an itemId, or the equals call
									// throws.
									if(itemRef.get("itemId").equals(item.getAlmItemId())) {
										session.getItemsAddedFromKanban().remove(j);
										sessionRepository.save(session);
										break;
									}
								}
							}
						}
					}
				}
				// Saved whenever the item has board relations, whether or not any was removed.
				item = backlogItemRepository.save(item);
			}
			result.put("success", true);
			result.put("item", item);
		}else {
			result.put("success", false);
		}
		return result;
	}

	/**
	 * Removes only the first KANBAN link whose lane id matches, whichever board it belongs to.
	 * Returns whether one was removed.
	 */
	private Boolean removeKanbanLaneFromItem(BacklogItem backlogItem, String laneId) {
		List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
		boolean result = false;
		if(PropertyValidator.isValid(baseItemLinks)) {
			for(int i=0;i<baseItemLinks.size();i++) {
				BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
				if(currentBaseItemLink.getLinkType().equals("KANBAN") && PropertyValidator.isValid(currentBaseItemLink.getLaneId()) && 
						currentBaseItemLink.getLaneId().equals(laneId)) {
					baseItemLinks.remove(i); 
					result = true;
					break;
				}
			}
			backlogItem.setRelations(baseItemLinks);
		}
		return result;
	}

	/**
	 * Sets the sequence on the first KANBAN_SEQUENCE link for the board. Nothing is created when
	 * no such link exists, unlike in moveKanbanItem.
	 */
	private void updateItemSequence(BacklogItem backlogItem, String kanbanId, Double sequence) {
		List<BaseItemLink> baseItemLinks = backlogItem.getRelations();
		if(!PropertyValidator.isValid(baseItemLinks) || !PropertyValidator.isValid(kanbanId) || !PropertyValidator.isValid(sequence)) {
			return ;
		}
		for(int i=0;i<baseItemLinks.size();i++) {
			BaseItemLink currentBaseItemLink = baseItemLinks.get(i);
			if(currentBaseItemLink.getLinkType().equals("KANBAN_SEQUENCE") && currentBaseItemLink.getKanbanId().equals(kanbanId)) {
				currentBaseItemLink.setSequence(sequence);
				break;
			}
		}
		backlogItem.setRelations(baseItemLinks);
	}

	/**
	 * Chooses the Jira credentials for later API calls and writes them onto the passed account,
	 * which is also returned: the user's OAuth token first, then the user's own ALM login,
	 * otherwise the account's admin login. loggedInUser must not be null.
	 */
	private AlmAccount getJiraLoginForApi(AlmAccount alm, User loggedInUser) {

		AlmAccUser almAccUser = planServiceImpl.getUserAlmCredntials(alm.getId(), loggedInUser);

		// Reset first, so values from an earlier resolution on the same object do not carry over
		// to a token user.
		alm.setUsernameForApi("");
		alm.setPasswordForApi("");
		if(PropertyValidator.isValid(almAccUser)) {
			// A token user is marked as not using the admin account; the user-login branch leaves
			// that flag as it was.
			if(PropertyValidator.isValid(almAccUser.getJiraOauthToken())) {
				alm.setJiraOauthToken(almAccUser.getJiraOauthToken());
				alm.setAdminAlmAcc(false);
			} else { // no OAuth token: use the user's own ALM username and password
				alm.setJiraOauthToken(null);
				alm.setUsernameForApi(almAccUser.getAlmUsername());
				alm.setPasswordForApi(almAccUser.getAlmPassword());
			}
			alm.setIsTaggedUser(true);
		} else { // give admin credentials
			// Without per-user credentials the account's own username and password are used.
			alm.setUsernameForApi(alm.getUsername());
			alm.setPasswordForApi(alm.getPassword());
			alm.setAdminAlmAcc(true);
		}

		// record which user the credentials were resolved for
		alm.setOAuthTokenOwnerUserId(loggedInUser.getId());
		return alm;
	}

	/**
	 * Pushes parent-child links to Jira for the children in jiraIssuesChild under the first item
	 * in param.items. The parent gets a new session board and session carrying the account's
	 * configuration, so addJiraItemAsChild reaches the account through the parent. Failures are
	 * collected into errors and logged; none are thrown.
	 */
	@Override
	public void linkMultipleInJira(ResyncParamsVO param) {
		if(PropertyValidator.isValid(param.jiraIssuesChild) && PropertyValidator.isValid(param.items)) {
			List<BradevanJiraException> errors = new ArrayList<>();
			Item parent = param.items.get(0);
			
			AlmAccount almAccount = param.almAccount();
			
			// The account is reloaded when its id, username or password is blank.
			if(!PropertyValidator.isValid(almAccount.getId()) || 
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			if(param.almConfigurations == null) {
				param.almConfigurations= new AlmConfigurations();
			}
			param.almConfigurations.setAlmAccount(almAccount);
			// Each anonymous ArrayList subclass adds one element in its instance initializer,
			// replacing any session boards the parent had.
			parent.setSessionBoards(new ArrayList<SessionBoard>(){{add(new SessionBoard());}});
			parent.getSessionBoards().get(0).setSession(new Session());
			parent.getSessionBoards().get(0).getSession().setAlmConfigurations(new ArrayList<AlmConfigurations> () {{add(param.almConfigurations);}});
			// The first link type under the "-" key is used.
			planServiceImpl.addJiraItemAsChild(param.jiraIssuesChild, param.items.get(0), param.links.get("-").get(0), null, errors);

			// log each parent-child link that could not be pushed to Jira
			if(PropertyValidator.isValid(errors)) {
				String parentKey = PropertyValidator.isValid(parent.getJiraKey()) ? parent.getJiraKey() : parent.getJiraId();
				for(BradevanJiraException error : errors) {
					LOGGER.error("linkMultipleInJira: pushing parent-child link to Jira FAILED for parent ["
							+ parentKey + "] : " + error.getMessage()
							+ (error.getAlmError() != null ? " almError=" + error.getAlmError() : ""));
				}
			}
		}
	
	}

	@Override
	public void removeOldParentLinksInJira(ResyncParamsVO param, List<BacklogItem> children, Map<String, String> oldParentIdByChildId) {
		try {
			if(!PropertyValidator.isValid(children) || oldParentIdByChildId == null || oldParentIdByChildId.isEmpty()) {
				return;
			}
			// nothing to remove without an outward (parent) link type
			if(param.links == null || !PropertyValidator.isValid(param.links.get("-"))) {
				return;
			}

			AlmAccount almAccount = param.almAccount();
			if(!PropertyValidator.isValid(almAccount.getId()) ||
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			// The user context must be present; a missing one throws into the outer catch, and
			// nothing is removed.
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			// resolve effective Jira credentials
			almAccount = getJiraLoginForApi(almAccount, loggedInUser);

			// bulk lookup the old parents, then drive removal child-by-child
			List<BacklogItem> oldParents = backlogItemRepository.findByIdIn(new ArrayList<>(new HashSet<>(oldParentIdByChildId.values())));
			Map<String, BacklogItem> oldParentById = new HashMap<>();
			// Parents from another tenant stay out of the map, so their children are skipped
			// below.
			for(BacklogItem p : oldParents) { if(tenant.equals(p.getTenant())) { oldParentById.put(p.getId(), p); } }

			for(BacklogItem child : children) {
				String oldParentId = oldParentIdByChildId.get(child.getId());
				// A child without an entry in the map, or whose old parent was not loaded, is
				// skipped.
				BacklogItem oldParent = oldParentId == null ? null : oldParentById.get(oldParentId);
				// only when child and old parent are both Jira items of this tenant on the same almAccount
				if(oldParent == null || !tenant.equals(child.getTenant()) ||
						!PropertyValidator.isValid(child.getAlmItemId()) || !PropertyValidator.isValid(oldParent.getAlmItemId()) ||
						!almAccount.getId().equals(child.getAlmAccountId()) || !almAccount.getId().equals(oldParent.getAlmAccountId())) {
					continue;
				}
				try {
					// fetch the child issue, then remove its link to the old parent (failures are logged and skipped)
					JiraIssue2 jiraIssue = almSyncService.retrieveJiraIssue(child.getAlmItemId(), almAccount);
					exportUtil.removeParenChildLinkInJira(child.getAlmItemId(), oldParent.getAlmItemId(), oldParent.getAlmKey(),
							jiraIssue, null, param.links.get("-"), almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
				} catch(Exception e) {
					LOGGER.error("removeOldParentLinksInJira: removing OLD Jira hierarchy link FAILED for child ["
							+ child.getAlmKey() + "] old parent [" + oldParent.getAlmKey() + "] : " + e.getMessage());
				}
			}
		} catch(Exception e) { // errors are logged, not passed to the caller
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * For each Jira id checked for deletion, reads the issue and removes its link to the parent,
	 * the first item in param.items, using the risk configuration's link types. Unlike the other
	 * Jira helpers here, a failure on one id is thrown and stops the rest.
	 */
	@Override
	public void removeLinkInJira(ResyncParamsVO param) throws Exception {
		if(PropertyValidator.isValid(param.checkedForDEL)
				&& param.checkedForDEL.size()>0
				&& PropertyValidator.isValid(param.items)) {
			Item parent = param.items.get(0);
			
			AlmAccount almAccount = param.almAccount();
			if(!PropertyValidator.isValid(almAccount.getId()) || 
					!PropertyValidator.isValid(almAccount.getUsername()) ||
					!PropertyValidator.isValid(almAccount.getPassword())) {
				almAccount = almAccountRepository.findById(almAccount.getId());
			}
			String parentJiraId = parent.getJiraId();
			String parentJiraKey = parent.getJiraKey();
			
			User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
			// Credentials are resolved per user and then copied into username and password, which
			// later calls read.
			almAccount = getJiraLoginForApi(almAccount, loggedInUser);
			almAccount.setUsername(almAccount.getUsernameForApi());
			almAccount.setPassword(almAccount.getPasswordForApi());
			// Only the keys of checkedForDEL are read, as Jira ids.
			Set<String> jiraIds = param.checkedForDEL.keySet();
			for(String jiraId: jiraIds) {
				JiraIssue2 jiraIssue = almSyncService.retrieveJiraIssue(jiraId, almAccount);
				exportUtil.removeParenChildLinkInJira(jiraId, parentJiraId, parentJiraKey, jiraIssue,
						null, param.riskConfig.getJiraLinkTypes(),
						almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
			}
		}
	}

    /**
     * Creates or updates the Jira issue for a backlog item from the "jiraJson" payload in metaMap,
     * then refreshes the item from the issue Jira returns.
     */
    public void saveInJira(String releaseTrainId,
            BacklogItem backlogItem, Map<String, Object> metaMap, 
            AlmAccount alm, User loggedInUser)  {
            	 
                    
            boolean updated = false;
            // One Gson instance decodes the payload and later serializes the status copy and any
            // error.
            Gson gson = new Gson();
            // Gson returns null for a missing or empty payload, so the method stops without any
            // Jira call.
            Item item =  gson.fromJson((String) metaMap.get("jiraJson"), Item.class);
            if(item == null) {
                LOGGER.warn("saveInJira skipped for item " + (backlogItem != null ? backlogItem.getId() : "null") + ": no jiraJson payload in metaMap");
                return;
            }
            // jiraId and jiraKey start from the payload and are replaced by the create response;
            // jiraUrl is set only on create.
            String jiraId = null, jiraKey = null, jiraUrl = null;
            // Filled either by a thrown Jira exception or by the error the status step attaches to
            // the returned issue.
            BradevanJiraException error = null;

                try {
                    Map<String, Object> jiraJson = new HashMap<>();
                    
                        // The item must have an entry for this train when it has a parent map; a
                        // missing entry throws at hasNext, lands in the generic catch below, and
                        // nothing is saved.
                        List<BaseItemLink> parents = null;
                        BacklogItem parent = null;
                        if (backlogItem.getParentRelationMap() != null) {
                            // Only the first parent link recorded for this release train is used.
                            parents = backlogItem.getParentRelationMap().get(releaseTrainId);
                            if (parents.iterator().hasNext()) {
                               parent = backlogItemRepository.findById(String.valueOf(parents.iterator().next().getBacklogItemId()));
                            }
                        }
                    jiraId = item.getJiraId();
                    jiraKey = item.getJiraKey();
                    // A payload that already carries a Jira id is an update. Without one, a new
                    // issue is created.
                    boolean editMode = PropertyValidator.isValid(jiraId);
                    
                    boolean createLink = false;
                    
                    
                    // Later calls use the account returned here, including its API credentials.
                    alm = this.getJiraLoginForApi(alm, loggedInUser );

                 

                    // The account id travels in the payload as AlmAccountId.
                    jiraJson.put("AlmAccountId",alm.getId());
                    
                    
                    // The link type from the payload decides how the parent is recorded; without a
                    // link type or a parent, nothing about the parent is sent.
                    JiraIssueLinkType linkType = item.getLinkType();
                    if (PropertyValidator.isValid(linkType)
                            && PropertyValidator.isValid(parent)) {
                        // The "+1" link id puts the parent's key into the field named by the
                        // account's epic link clause.
                        if ("+1".equals(linkType.getJiraId())) {
                            jiraJson.put(alm.getJiraEpicLinkClause(), parent.getAlmKey());
                        } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("parent") > -1) {
                            jiraJson.put(item.getLinkType().getJiraId(), parent.getAlmKey());
                        } else if (PropertyValidator.isValid(linkType.getJiraId()) && linkType.getJiraId().indexOf("customfield_") > -1) {
                            //We have a custom relationship field to set now (Not link)
                            //Code to set value to custom field
                            jiraJson.put(linkType.getJiraId(), parent.getAlmKey());
                        } else {
                            // Any other link type becomes a real issue link. That link can only be
                            // made after the issue exists and the status update returns, so it is
                            // deferred to the block below.
                            createLink = true;
                        }
                    }
                    String response = "";
                    if (editMode) {
                        // The resolved account object is placed in the payload for exportUtil to
                        // read.
                        jiraJson.put("almAccount", alm);
                        response = exportUtil.updateIssueInJira(jiraId, alm.getUrl(), alm.getUsernameForApi(),
                                alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap(), false);
                    } else {

                        jiraJson.put("almAccount", alm);
                        // HTML to Jira markup conversion here, (for kendis to jira)
                        Object converting = metaMap.get("convertingKendisToAlm");
                        // Description markup conversion happens only on create, and only when the
                        // flag is exactly Boolean TRUE.
                        if (Boolean.TRUE.equals(converting)) {
                            if (backlogItem.getDescription() != null) {
                                jiraJson.put("description",
                                        JiraUtils.convertHtmlJiraMarkup(backlogItem.getDescription()));
                            }
                        }

                        response = exportUtil.createJiraIssue(alm.getUrl(), alm.getUsernameForApi(),
                                alm.getPasswordForApi(), jiraJson, item.getJiraFieldMap());

                        // If the create response is not valid, jiraId keeps the payload value,
                        // which is null in create mode.
                        if (PropertyValidator.isValid(response)) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                jiraId = responseObj.getString("id");
                                jiraKey = responseObj.getString("key");
                                jiraUrl = responseObj.getString("self");

                                // Stores the new id, key and URL on the item before the status and
                                // link steps, which need the Jira id.
                                this.setBasicJiraInfoBackLogItem(backlogItem, jiraId, jiraKey, jiraUrl, alm);

                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString(e));
                                throw e;
                            }
                        }
                    }
                    
                    // Runs in both create and edit mode. A null issue means no local refresh, no
                    // error cleanup and no deferred link.
                    JiraIssue issue =  planServiceImpl.updateJiraStatus(jiraId,
                            item.getStatus(), alm);
                    
                    if (issue != null) {

                        // Stored ALM errors for the item are cleared once Jira returns the issue.
                        almErrorRepository.deleteByItemId(backlogItem.getId());
                        // The returned issue must carry fields and a status here.
                        JiraStatus jiraStatus = issue.getFields().getStatus();
      
                        
                        JiraIssue2 copy = new JiraIssue2(issue);
                        // The status is stored in the copy as a generic Map produced by a Gson
                        // round trip, not as the JiraStatus object.
                        copy.getFields().put(JiraField.FIXED.status.name(), gson.fromJson(gson.toJson(jiraStatus),Map.class));
                        
                        // Maps the Jira status to a local Status using the project key and issue
                        // type id.
                        Status staus = jiraStatus.parseStatus(
                                issue.getFields().getProject().getKey(),
                                issue.getFields().getIssuetype().getId(), alm, loggedInUser, statusRepository);
                        
                        // The payload's field map is passed as skippedFields to
                        // updateBackLogItemLatestFromJira.
                        this.updateBackLogItemLatestFromJira(backlogItem,copy ,
                                staus, alm,item.getJiraFieldByKey());
                        updated = true;

                        /*
                         * Issue link creation must wait here, since we dont have the almKey
                         * If the issue had to be created in Jira above.
                         */
                        if (createLink) {
                            // Direction "IN" makes the parent the link source and this issue the
                            // target. Every other direction reverses them.
                            if("IN".equals(linkType.getDirection())) {
                                exportUtil.createJiraIssueLink(parent.getAlmItemId(), jiraId, // Linking
                                        item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(),
                                        alm.getPasswordForApi(), alm);
                            } else {
                                if(!PropertyValidator.isValid(item.getLinkType().getJiraId()) 
                                        || !item.getLinkType().getJiraId().contains("customfield_")) {
                                    exportUtil.createJiraIssueLink(jiraId, parent.getAlmItemId(), // Linking
                                            item.getLinkType().getId(), alm.getUrl(), alm.getUsernameForApi(),
                                            alm.getPasswordForApi(), alm);
                                }
                            }                         
                        }
                        
                        // An error returned alongside a successful issue is recorded the same way
                        // as a thrown one.
                        error = issue.getError();                            
                    }
           

                } catch (BradevanJiraException e) {
                	// On a Jira failure, the payload's field values are still copied into the
                	// local item, so the item keeps the values that were sent. Values Gson cannot
                	// parse are skipped without a log.
                	error = e;
                    if (jiraId != null && jiraId != null) {
                       
                            // jiraFieldMap values are JSON text; each is parsed back to an object
                            // before it is stored in fields.
                            List<ItemJiraFieldMap> jiraFields = item.getJiraFieldMap();
                            if (jiraFields != null) {
                                if (backlogItem.getFields() == null) {
                                    backlogItem.setFields(new HashMap<>());
                                }
                                for (ItemJiraFieldMap field : jiraFields) {
                                    try {
                                        backlogItem.getFields().put(field.getKey(),
                                                gson.fromJson(field.getValue(), Object.class));
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }                  
                    // Forces a save even though Jira rejected the call, so the copied fields and
                    // the error below are persisted.
                    updated = true;
                    LOGGER.error(StringUtils.getTraceString(e));
                } catch (Exception e) {
                    // Other failures are only logged. If they happen before updated is set,
                    // nothing is saved or pushed.
                    LOGGER.error(StringUtils.getTraceString(e));
                }
                
                // The error is serialised to JSON and stored with the AlmSyncError flag on the
                // item's fields.
                if (error != null) {
                    if (error.getAlmError() != null) {
                        error.getAlmError().setDescription(error.getMessage());
                        error.getAlmError().setCreatedBy(loggedInUser.getUserName());
                    }
                    String json = gson.toJson(error);
                    backlogItem.getFields().put("AlmSyncError", true);
                    backlogItem.getFields().put("AlmErrorMessage", json);
                    updated = true;
                }

            // The item is saved only when something changed or an error was recorded. Progress is
            // pushed only when a user context is present.
            if (updated) {
                BacklogItem backlogItem1 = backlogItemRepository.save(backlogItem);
                SecureUser secureUser = UserContextUtil.getUserContext();
                if (PropertyValidator.isValid(secureUser)) {
                    HashMap<String, Object> responseMap = new HashMap<>();
                    responseMap.put("releaseTrainId", "isJira");
                    responseMap.put("isJira", true);
                    responseMap.put("cid", secureUser.getCurrentCompanyId());
                    responseMap.put("item_updated", backlogItem1);
                    responseMap.put("metaMap", metaMap);
                    KendisUtils.pushProgressUpdates("ResyncProgress", "xyz", responseMap, pushResponseRepository,
                            true);
                }
            }
        

    }

    /**
     * Removes this item's parent links for the release train and the matching child links on the
     * parents. The parents and the item are persisted in one save call.
     */
    public void removeJiraParentChildLink(String releaseTrainId, BacklogItem backlogItem, Map<String, Object> metaMap,
             AlmAccount alm, User loggedInUser) {
        // The API credentials are copied into username and password, which later Jira calls read.
        alm = this.getJiraLoginForApi(alm, loggedInUser);
        // Writes the per-user credentials into the fields that other Jira calls read.
        alm.setUsername(alm.getUsernameForApi());
        alm.setPassword(alm.getPasswordForApi());
        JiraIssue2 jiraIssue = null;
        try {
            // A missing entry for the train lands in the catch, and nothing is saved.
            List<BaseItemLink> links = backlogItem.getParentRelationMap().get(releaseTrainId);
            // Collects the parent ids, so the parents can be loaded in one query.
            List<String> ids = new ArrayList<>();
            // Iterates over a copy, because removeParentLink changes the list held in the map.
            for (BaseItemLink link : new ArrayList<>(links)) {
                backlogItem.removeParentLink(releaseTrainId, link.getBacklogItemId().toString());
                ids.add(link.getBacklogItemId().toString());
            }
            // Parents that no longer exist are absent from the result, so their links are removed
            // only on the item side, and in that case nothing is saved.
            List<BacklogItem> parents = backlogItemRepository.findByIdIn(ids);
            if (PropertyValidator.isValid(parents)) {
                List<String> parentIds = new ArrayList<String>();
                if (backlogItem.getAlmItemId() != null) {

                }
                for (BacklogItem parent : parents) {
                    // Each parent loses only its child link on this train.
                    parent.removeChildLink(releaseTrainId, backlogItem.getId());

                    if (PropertyValidator.isValid(parent.getAlmItemId())) {
                    }
                }
                // The item is appended so that one save persists both sides of the link.
                parents.add(backlogItem);
                backlogItemRepository.save(parents);
            }

        } catch (Exception e) {
            // Jira exceptions are swallowed without a log; only other failures are logged.
            if (!(e instanceof BradevanJiraException)) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        }

    }

    /**
     * Removes the item's first parent link on the train from both sides, then removes the remote
     * relation in TFS or Jira when both items carry ALM ids. A missing item, or an item without a
     * parent on the train, gives error true with a message; other failures are caught and reported
     * the same way. The user context is read before the try, so a missing context throws to the
     * caller.
     */
    @Override
    public Map<String, Object> removeParentFromItem(String itemId, String releaseTrainId, String hierarchyLevelId) {
        Map<String, Object> result = new java.util.HashMap<>();
        User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();
        
        try {
            // Fetch the item
            BacklogItem item = backlogItemRepository.findById(itemId);
            if (item == null) {
                result.put("error", true);
                result.put("message", "Item not found");
                return result;
            }

            // Check if item has a parent in this collection
            String oldParentId = null;
            if (item.getParentRelationMap() != null && item.getParentRelationMap().containsKey(releaseTrainId)) {
                List<BaseItemLink> parentLinks = item.getParentRelationMap().get(releaseTrainId);
                if (!parentLinks.isEmpty()) {
                    // Only the first parent in the list is removed; any other parents stay linked.
                    oldParentId = parentLinks.get(0).getBacklogItemId().toString();
                }
            }

            if (oldParentId == null) {
                result.put("error", true);
                result.put("message", "Item does not have a parent in this collection");
                return result;
            }

            // Fetch the old parent
            BacklogItem oldParent = backlogItemRepository.findById(oldParentId);

            // Remove parent link from item side (case 1)
            item.removeParentLink(releaseTrainId, oldParentId);
            
            // If the old parent no longer exists, only the item-side link is removed and no ALM
            // call is made.
            if(PropertyValidator.isValid(oldParent)) {
                
                // Also remove from parent's child relation map (case 2)
                if (PropertyValidator.isValid(oldParent.getChildRelationMap())
                            && PropertyValidator.isValid(oldParent.getChildRelationMap().get(releaseTrainId))) {
                            // Remove this child from the parent's children list
                  oldParent.getChildRelationMap().get(releaseTrainId)
                                    .removeIf(link -> link.getBacklogItemId().toString().equals(item.getId()));
                }
                // Save the parent
                backlogItemRepository.save(oldParent);
                // The parent is returned even when the remote removal later fails.
                result.put("oldParent", oldParent);
                
                // The ALM link is touched only when both items carry ALM ids. The account is the
                // one the child item belongs to.
                if (PropertyValidator.isValid(oldParent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
                    // case 3
                    AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
                    
                    
                    // An account id that finds nothing skips the remote step silently.
                    if (PropertyValidator.isValid(almAccount)) {
                        try {
                            if (PropertyValidator.isValid(almAccount.getType())
                                    && almAccount.getType().equals("tfs")) {
                                this.tfsService.removeRelationInTFS(item.getAlmItemId(), oldParent.getAlmItemId(),
                                        almAccount);
                            } else if (PropertyValidator.isValid(almAccount.getType())
                                    && almAccount.getType().equals("jira")) {
                                // The first mapping of this level that belongs to the account
                                // supplies the Jira link types to remove.
                                HierarchyLevel level = hierarchyLevelRepository.findOne(hierarchyLevelId);
                                // The level must exist and carry mappings; a missing level throws
                                // inside the ALM try and is logged there.
                                List<AlmHierarchyLevelMapping> almTypeLevels = level.getAlmHierarchyLevelMappings();
                                AlmHierarchyLevelMapping levelFound = null;
                                for (AlmHierarchyLevelMapping triad : almTypeLevels) {
                                    if (triad.getAlmAccountId().equals(almAccount.getId())) {
                                        levelFound = triad;
                                        break;
                                    }
                                }
                                
                                // Without a mapping for this account there is no Jira link to remove
                                if (levelFound != null) {
                                    // Credentials are resolved per user and copied into username
                                    // and password before the issue is read.
                                    almAccount = this.getJiraLoginForApi(almAccount, loggedInUser);
                                    almAccount.setUsername(almAccount.getUsernameForApi());
                                    almAccount.setPassword(almAccount.getPasswordForApi());
                                    JiraIssue2 jiraIssue = this.almSyncService
                                            .retrieveJiraIssue(item.getAlmItemId(), almAccount);
                                    this.exportUtil.removeParenChildLinkInJira(item.getAlmItemId(),  oldParent.getAlmItemId(), oldParent.getAlmKey(), jiraIssue, null, levelFound.getLinkTypes(),
                                            almAccount, almAccount.getUsernameForApi(), almAccount.getPasswordForApi(), loggedInUser);
                                }

                             
                            }

                        } catch (Exception e1) {
                            // A Jira error is stored on the item instead of failing the call, so
                            // the local unlink still succeeds.
                            if (e1 instanceof BradevanJiraException) {
                                BradevanJiraException error = (BradevanJiraException) e1;
                                if (error.getAlmError() != null) {
                                    error.getAlmError().setDescription(error.getMessage());
                                    error.getAlmError().setCreatedBy(loggedInUser.getUserName());
                                }
                                Gson gson = new Gson();
                                String json = gson.toJson(error);
                                item.getFields().put("AlmSyncError", true);
                                item.getFields().put("AlmErrorMessage", json);
                            }
                            LOGGER.error("Could not remove TFS relation: ");
                            LOGGER.error(StringUtils.getTraceString(e1));
                        }                    
                }
            }}
            
          
        
            
            // The item is saved after the parent, whether or not the ALM removal worked, together
            // with any recorded sync error.
            backlogItemRepository.save(item);
            
            
            // Success is reported whenever the local unlink was saved, even when the remote
            // removal failed and left a sync error on the item.
            result.put("success", true);
            result.put("item", item);
            result.put("message", "Parent link removed successfully");
            
        } catch (Exception e) {
            LOGGER.error("Error removing parent from item: ");
            LOGGER.error(StringUtils.getTraceString(e));
            result.put("error", true);
            result.put("message", "Error occurred while removing parent: " + e.getMessage());
        }
        
        return result;
    }

    /**
     * Fills the ALM identity only when the item has none yet, so an existing link is never
     * overwritten. The URL is the account base plus "/browse/" plus the key, e.g. key ABC-12 gives
     * ".../browse/ABC-12".
     */
    public void setBasicJiraInfoBackLogItem(BacklogItem backlogItem,
            String jiraId, String jiraKey, String url, AlmAccount alm) {
        if (!PropertyValidator.isValid(backlogItem.getAlmItemId())) {
            backlogItem.setAlmItemId(jiraId);
            backlogItem.setAlmKey(jiraKey);
            backlogItem.setUrl(alm.URL(url) + "/browse/" + jiraKey);
            backlogItem.setAlmAccountId(alm.getId());
            // Partial save of the identity fields only. Jira keys in the logs are updated only
            // when a key came back.
            customRepositoryImpl.savePartialBacklog(backlogItem);
            if (PropertyValidator.isValid(jiraKey)) {
                this.planServiceImpl.updateJiraKeyInLogs(backlogItem.getId(), jiraKey, jiraId);
            }
        }
    }

    /**
     * Mutates the passed account: any story point, next-gen story point, due, start or end date
     * field whose id maps to Boolean TRUE in skippedFields is set to null. This keeps
     * fillBackLogItem from overwriting those values, and the change stays visible to the caller's
     * account object.
     */
    public ResyncParamsVO updateBackLogItemLatestFromJira(
            BacklogItem backlogItem, JiraIssue2 issue, Status status, AlmAccount alm,
            Map<String, Object> skippedFields) {


        if (backlogItem != null) {

            if (status != null) {
                backlogItem.setStatus(status);
            }

            // The Kendis id is set on the issue before fillBackLogItem copies the issue into the
            // item.
            issue.setGeneratedKendisId(backlogItem.getId());
        }
        // Every level mapping of this account is read, not only the item's own level.
        List<AlmHierarchyLevelMapping> levels = almHierarchyLevelMappingRepository.findByAlmAccountId(alm.getId());

       
        // Returned to the caller; the field list built below is what fillBackLogItem copies from
        // the issue.
        ResyncParamsVO syncUitls = new ResyncParamsVO();
        syncUitls.almConfigurations = new AlmConfigurations();
        syncUitls.filter = new JiraFilter();
        // Fills the resync metadata from the account before any of its date or point fields are
        // cleared below.
        this.almSyncService.setupMetaForResync(syncUitls, alm);

        if (skippedFields != null) {
            if (alm.getStoryPointField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getStoryPointField().getId()))) {
                alm.setStoryPointField(null);
            }
            if (alm.getNextGenStoryPointField() != null
                    && Boolean.TRUE.equals(skippedFields.get(alm.getNextGenStoryPointField().getId()))) {
                alm.setNextGenStoryPointField(null);
            }
            if (alm.getDueDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getDueDateField().getId()))) {
                alm.setDueDateField(null);
            }
            if (alm.getStartDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getStartDateField().getId()))) {
                alm.setStartDateField(null);
            }
            if (alm.getEndDateField() != null && Boolean.TRUE.equals(skippedFields.get(alm.getEndDateField().getId()))) {
                alm.setEndDateField(null);
            }
        }

        // Every field saved on any level mapping of this account is added to the resync field
        // list. The field id is used for all three constructor values, and duplicates across
        // levels are added again.
        for (AlmHierarchyLevelMapping lvl : levels) {
            List<HashMap> saved = lvl.getJiraFields();
            if (saved != null) {
                for (HashMap map : saved) {
                    // Each saved field entry must carry a String id.
                    String fieldId = (String) map.get("id");

                    syncUitls.fields.add(new JiraField(fieldId, fieldId, fieldId));
                }
            }
        }

        if (backlogItem != null) {
            // Reassigning here changes only the local variable; the caller keeps its own reference
            // to the item.
            backlogItem = issue.fillBackLogItem(UserContextUtil.getUserContext().getCurrentCompanyId(), backlogItem,
                    syncUitls.fields, alm, null, null);
        }
        return syncUitls;
    }

    /**
     * Reads the issue and, when the wanted Jira status id differs from the issue's, looks for a
     * transition whose target is that status and performs it. A failed or impossible transition is
     * stored on the returned issue as its error instead of being thrown; a failed read is thrown.
     * Returns null only when the read returns null.
     */
    private JiraIssue updateJiraStatus(String jiraId, Status jiraStatus, AlmAccount alm) throws Exception {
        JiraIssue issue = null;
        boolean applySelectedStatus = false;
        try {
            issue = almSyncService.retrieveJiraIssueById(jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm);
            // No transition is tried when the wanted status has no Jira status id.
            if (jiraStatus != null && jiraStatus.getJiraStatusId() != null) {
                if (PropertyValidator.isValid(issue)
                        && PropertyValidator.isValid(issue.getFields().getStatus())
                        && !issue.getFields().getStatus().getId().equals(jiraStatus.getJiraStatusId())) {
                    applySelectedStatus = true;
                }
            }
        } catch (BradevanJiraException e) {
            LOGGER.error("update Jira Status --> Failed to reterieve jira issue. AFTER CREATE|UPDATE");
            LOGGER.error(StringUtils.getTraceString(e));
            throw e;
        }

        if (applySelectedStatus) {
            JiraTransition transition = null;
            if (PropertyValidator.isValid(jiraId)) {
                // The first transition whose target matches the wanted status is used.
                List<JiraTransition> transitions = almSyncService.retrieveTransitionsByIssueId(jiraId, alm, alm.getUsernameForApi(), alm.getPasswordForApi());
                if (PropertyValidator.isValid(transitions)) {
                    for (JiraTransition trans : transitions) {
                        if (trans.getTo().getId().equals(jiraStatus.getJiraStatusId())) {
                            transition = trans;
                            break;
                        }
                    }
                }
            }
            if (transition != null) {
                try {
                    String response = exportUtil.doTransitionInJira(transition.getId(), jiraId, alm.getUrl(), alm.getUsernameForApi(), alm.getPasswordForApi(), alm, false);
                    // After a successful transition the in-memory issue shows the new status, so
                    // callers see it without a second read.
                    issue.getFields().setStatus(transition.getTo());
                    LOGGER.info("update Jira Status --> postTransitionToJira response from ALM::" + response);
                } catch (BradevanJiraException e) {
                    LOGGER.error("update Jira Status --> Failed to postTransitionToJira ");
                    LOGGER.error(StringUtils.getTraceString(e));
                    issue.setError(e);
                }
            } else {
                issue.setError(new BradevanJiraException(0, "Transition to selected Status is not possible In Jira. Please select status according to workflow in Jira.", new AlmError()));
            }
        }
        // The issue is returned with any transition error attached, and callers read that error
        // from it.
        return issue;
    }
}
