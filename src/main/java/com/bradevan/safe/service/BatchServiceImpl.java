/*
 * Service logic for batch and batch-group base items stored in MongoDB. It loads them as flat
 * lists or as parent-child trees, edits their dates, sequence and fields, links and unlinks
 * backlog items, release trains and other batches, archives batches, and builds progress time
 * series. Most changing methods read a BaseItem by id, change its embedded BaseItemLink list, and
 * then save both the link documents and the item that embeds them. Tree and breadcrumb views
 * resolve link target ids against an id-to-item map loaded up front. The tenant-scoped
 * aggregations take the tenant from the current security principal.
 */
package com.bradevan.safe.service;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.api.dto.BaseItemBulkItemsDTO;
import com.bradevan.safe.api.dto.BaseItemLinkDTO;
import com.bradevan.safe.enums.EnumBaseItemLinkTypes;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.enums.EnumFieldTypes;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldTemplate;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemType;
import com.bradevan.safe.persistence.entity.ItemTypeScheme;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatus;
import com.bradevan.safe.persistence.entity.TimeSeriesSyncStatusRepository;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.FieldTemplateRepository;
import com.bradevan.safe.persistence.repository.FieldsRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.ItemTypeSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceTypeRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.TimeSeriesUtils;
import com.bradevan.safe.vos.Attachment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are injected repositories and helpers; methods re-read the
 * documents they change instead of caching them between calls.
 */
@Service
public class BatchServiceImpl implements BatchService {
	private static final Logger LOGGER = LoggerFactory.getLogger(BatchServiceImpl.class);

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	/**
	 * Used for ad-hoc Query lookups and for raw aggregation pipelines run against named
	 * collections, alongside the typed repositories.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	/**
	 * Resolves stored icon attachments into their data form for batch groups before they are
	 * returned.
	 */
	@Autowired
	private AttachmentService attachmentService;
	
	@Autowired
	private FieldsRepository fieldsRepository;
	
	@Autowired
	private WorkSpaceTypeRepository workSpaceTypeRepository;
	
	@Autowired
	private ItemTypeRepository itemTypeRepository;
	
	/**
	 * Supplies the default layout for an item type when a batch's own link carries none.
	 */
	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private ItemTypeSchemeRepository itemTypeSchemeRepository;
	
	@Autowired
	private TimeSeriesRepository timeSeriesRepository;
	
	/**
	 * Holds the sync record whose creation time marks the earliest point that progress data can
	 * cover.
	 */
	@Autowired
	private TimeSeriesSyncStatusRepository timeSeriesSyncStatusRepository;
	
	@Autowired
	private FieldTemplateRepository fieldTemplateRepository;

	/**
	 * Builds one response map whose keys depend on the flags: tree view adds "batches", list view
	 * adds "batchesList" (plus "fieldList" when isFields), and the objective-relation view also
	 * writes "batchesList". The objective-relation block runs last, so with both isListView and
	 * isObjectiveRelationView set, its four-field projection replaces the full list. Service
	 * exceptions pass through unchanged; any other exception is rethrown wrapped, with an
	 * "Internal Server Error---" prefix on its message.
	 */
	@Override
	public HashMap<String, Object> getAllBatches(String releaseTrainId, boolean isTreeView, boolean isListView, boolean isFields, boolean isObjectiveRelationView) {
		HashMap<String, Object> responseData = new HashMap<>();
		try {
			if (isTreeView) {
				// The tree view returns root groups with their descendants nested in baseItemList;
				// the release train id decides which roots are used.
				List<BaseItem> batchesTreeStructure = fetchBatchGroups(releaseTrainId);
				responseData.put("batches", batchesTreeStructure);
			}

			if (isListView && !isFields) {
				List<String> allBatchItemTypes = new ArrayList<>();
				allBatchItemTypes.add(EnumBaseItemTypes.BATCH.getName());
				allBatchItemTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
				List<BaseItem> batchesListStructure = loadBaseItemLinksBySessionIdAndTypes(allBatchItemTypes);
				responseData.put("batchesList", batchesListStructure);
			}

			if (isListView && isFields) {
				List<String> allBatchItemTypes = new ArrayList<>();
				allBatchItemTypes.add(EnumBaseItemTypes.BATCH.getName());
				allBatchItemTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
				List<BaseItem> batchesListStructure = loadBaseItemLinksBySessionIdAndTypes(allBatchItemTypes);
				// The field ids are the keys of the listed batches' fields maps, so the
				// definitions returned are those some batch holds a value for, excluding
				// simple-editor fields.
				List<String> fieldIds = getFieldIds(batchesListStructure);
				List<Fields> fieldList = fieldsRepository.findByIdInAndTypeNot(fieldIds, EnumFieldTypes.SIMPLE_EDITOR.getFieldType());
				responseData.put("fieldList", fieldList);
				responseData.put("batchesList", batchesListStructure);
			}

			// Lighter variant that loads only id, title, key and type for batches and groups.
			if(isObjectiveRelationView) {
				List<String> baseItemTypes = new ArrayList<>();
				baseItemTypes.add(EnumBaseItemTypes.BATCH.getName());
				baseItemTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
				List<BaseItem> batchesList =  getBatchListForObjectiveRelationView(baseItemTypes);
				responseData.put("batchesList", batchesList);
			}

			responseData.put("success", true);

		} catch (KendisException e) {
			responseData.put("success", true);
			throw e;
		} catch (Exception e) {
			responseData.put("success", true);
			throw new KendisException("Internal Server Error---" + e.getMessage());
		}
		return responseData;
	}

	/**
	 * Writes start and end date values into a batch's fields map and saves it. Field ids are
	 * resolved first from the date-picker definitions the batch already has values for, then from
	 * the item type's field template. A date that fails the validator is skipped, so passing only
	 * an end date updates just the end date.
	 */
	@Override
	public BaseItem updateBatchDates(String batchId, String startDate, String endDate) throws Exception {
		try {
			if (!PropertyValidator.isValid(batchId)) {
				throw new KendisException("Invalid Batch Id");
			}
			
			// The guard rejects the call only when both dates fail validation; a single missing
			// date reaches the helper, which returns without touching that field.
			if (!PropertyValidator.isValid(startDate) && (!PropertyValidator.isValid(endDate))) {
				throw new KendisException("Invalid Dates");
			}
			
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}
			
			List<BaseItem> batchesListStructure = new ArrayList<>();
			batchesListStructure.add(batch);
			
			List<String> fieldIds = getFieldIds(batchesListStructure);
			// Narrows the batch's own field ids to date-picker definitions, which the helper then
			// matches by title.
			List<Fields> fieldList = fieldsRepository.findByIdInAndType(fieldIds, EnumFieldTypes.DATE_PICKER.getFieldType());
			if (fieldList != null) {
				// The helper puts into getFields() directly, so a null map is replaced with an
				// empty one first.
				if (batch.getFields() == null) {
					batch.setFields(new HashMap<>());
				}
				
				addNewFieldIfNotPresentElseUpdateField(fieldList, EnumKendis.START_DATE.getCode(), EnumFieldTypes.DATE_PICKER.getFieldType(), batch, startDate);
				addNewFieldIfNotPresentElseUpdateField(fieldList, EnumKendis.END_DATE.getCode(), EnumFieldTypes.DATE_PICKER.getFieldType(), batch, endDate);
				// Saved even when neither date resolved to a field id, in which case the stored
				// document changes at most by a new empty fields map.
				baseItemRepository.save(batch);
			}
			
			return batch;
		} catch(KendisException e) {
			throw e;
		}catch (Exception e) {
			throw new KendisException("Internal Server Error---" + e.getMessage());
		}
	}
	
	/**
	 * Resolves the field id for a title and type and stores value under it in the batch's fields
	 * map. The lookup tries the batch's existing field definitions first, then the configured
	 * fields of the template for the batch's type; when neither matches, the value is dropped
	 * silently. Example: a batch with no date values yet passes an empty list here, so "Start
	 * Date" is found through the template instead.
	 */
	private void addNewFieldIfNotPresentElseUpdateField(List<Fields> batchFieldList, String fieldTitle, String fieldType, BaseItem batch, String value) {
		if (!PropertyValidator.isValid(value)) {
			return;
		}
		String fieldId = null;
		// There is no break here, so when several definitions share type and title the last one in
		// the list wins, unlike the template loop below, which stops at the first.
		for (Fields field : batchFieldList) {
			if (fieldType.equals(field.getType()) && fieldTitle.equals(field.getTitle())) {
				fieldId = field.getId();
			}
		}
		
		if (fieldId != null) {
			if (PropertyValidator.isValid(fieldId)) {
				batch.getFields().put(fieldId, value);
			}
		} else {
			// The batch's type string is used as the item type title for the template lookup.
			FieldTemplate fieldTemplate = fetchFieldTemplate(batch.getType());
			if (!PropertyValidator.isValid(fieldTemplate)) {
				return;
			}
			
			String newFieldId = null;
			if (PropertyValidator.isValid(fieldTemplate.getConfiguredFields())) {
				for (Fields field : fieldTemplate.getConfiguredFields()) {
					if (fieldType.equals(field.getType()) && fieldTitle.equals(field.getTitle())) {
						newFieldId = field.getId();
						break;
					}
				}
			}
			
			if (PropertyValidator.isValid(newFieldId)) {
				batch.getFields().put(newFieldId, value);
			}
		}
	}
	
	/**
	 * Two chained lookups: the item type by title, then the scheme for that item type. A miss at
	 * either step returns null, and the caller then leaves the field unset.
	 */
	private FieldTemplate fetchFieldTemplate(String type) {
		ItemType itemType = itemTypeRepository.findByTitle(type);
		if (!PropertyValidator.isValid(itemType)) {
			return null;
		}
		
		ItemTypeScheme itemTypeScheme = itemTypeSchemeRepository.findByItemType(itemType);
		if (!PropertyValidator.isValid(itemTypeScheme)) {
			return null;
		}
		
		return itemTypeScheme.getFieldsTemplate();
	}

	/**
	 * Returns the non-simple-editor field definitions that the batch holds values for, under
	 * "fieldList". A missing or archived batch is reported by throwing rather than by a returned
	 * map.
	 */
	@Override
	public HashMap<String, Object> getFieldsForBatch(String batchId) {
		HashMap<String, Object> responseData = new HashMap<>();
		try {
			if (!PropertyValidator.isValid(batchId)) {
				responseData.put("success", false);
				throw new KendisException("Invalid Batch Id");
			}
			
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch) || batch.isArchive()) {
				responseData.put("success", false);
				throw new KendisException("Batch not available");
			}

			List<BaseItem> batchesListStructure = new ArrayList<>();
			batchesListStructure.add(batch);
			List<String> fieldIds = getFieldIds(batchesListStructure);
			List<Fields> fieldList = fieldsRepository.findByIdInAndTypeNot(fieldIds, EnumFieldTypes.SIMPLE_EDITOR.getFieldType());
			responseData.put("fieldList", fieldList);
			responseData.put("success", true);

		} catch (KendisException e) {
			responseData.put("success", false);
			throw e;
		} catch (Exception e) {
			responseData.put("success", false);
			throw new KendisException("Internal Server Error---" + e.getMessage());
		}
		return responseData;
	}

	/**
	 * Gathers the keys of each item's fields map in input order. Keys shared by several items
	 * appear once per item, items without a valid map add nothing, and an empty input gives an
	 * empty list.
	 */
	private List<String> getFieldIds(List<BaseItem> batchesListStructure) throws Exception {
		List<String> fieldIds = new ArrayList<>();
		for (BaseItem batch : batchesListStructure) {
			if (PropertyValidator.isValid(batch.getFields())) {
				Set<String> keys = batch.getFields().keySet();
				fieldIds.addAll(keys);
			}
		}
		return fieldIds;
	}

	/**
	 * Loads a single batch by id and returns it under the key "objective"; an archived batch is
	 * treated as not found and raises an exception.
	 */
	@Override
	public HashMap<String, Object> loadBatchId(String id) throws Exception {
		HashMap<String, Object> responseData = new HashMap<>();
		if (!PropertyValidator.isValid(id)) {
			responseData.put("success", false);
			throw new KendisException("Invalid Batch Id");
		}
		
		BaseItem batch = baseItemRepository.findOne(id);
		populateImageIcon(batch);
		if (!PropertyValidator.isValid(batch) || batch.isArchive()) {
			responseData.put("success", false);
			throw new KendisException("Batch not available");
		}
		responseData.put("objective", batch);
		return responseData;
	}

	/**
	 * Looks a batch up by its key. A missing or archived batch returns success false without
	 * throwing; otherwise the group icon is resolved and the batch is returned under
	 * "fetchedBatch". Other failures are wrapped and rethrown.
	 */
	@Override
	public Map<String, Object> loadBatchByKey(String key) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("Fetching Batch for key -> "+key);
			BaseItem fetchedBatch = baseItemRepository.findByKey(key);
			if (!PropertyValidator.isValid(fetchedBatch) || fetchedBatch.isArchive()) {
				responseJson.put("success", false);
				return responseJson;
			}
			populateImageIcon(fetchedBatch);
			// A default layout is added only when the batch has a link whose type equals the
			// batch's own type ignoring case and that link has no layout of its own; findAny picks
			// one such link if several match.
			if (PropertyValidator.isValid(fetchedBatch.getBaseItemLinks())) {
				BaseItemLink link = fetchedBatch.getBaseItemLinks().stream()
									.filter(p -> p.getType().equalsIgnoreCase(fetchedBatch.getType()))
									.findAny().orElse(null);
				if (PropertyValidator.isValid(link) && !PropertyValidator.isValid(link.getLayout())) {
					responseJson.put("defaultLayout", customFieldService.getDefaultLayoutFromItemType(fetchedBatch.getType()));
				}
			}
			responseJson.put("fetchedBatch", fetchedBatch);
			responseJson.put("success", true);
			return responseJson;
		}catch (Exception e) {
			responseJson.put("success", false);
			throw new KendisException("Internal Server Error------"+e.getMessage());
		}
	}

	/**
	 * Returns the chain of keys from the top ancestor down to the batch identified by key. All
	 * non-archived batches and groups are loaded once into an id map, so the parent walk needs no
	 * further queries.
	 */
	@Override
	public Map<String, Object> loadBatchBreadCrumbs(String key) throws Exception {
		HashMap<String, Object> responseJson = new HashMap<>();
		LOGGER.debug("Fetching Batch for key -> "+key);
	
		if (!PropertyValidator.isValid(key)) {
			responseJson.put("success", false);
			throw new KendisException("Invalid Batch Key");
		}
		
		Map<String, BaseItem> allBatchesMap = this.getAllBatchesBaseItemsMap();
		if (!PropertyValidator.isValid(allBatchesMap)) {
			responseJson.put("success", false);
			return responseJson;
		}
		
		// The key is matched by scanning the map values, because the map is keyed by id.
		BaseItem fetchedBatch = fetchBaseItemByKey(key, allBatchesMap);
		if (!PropertyValidator.isValid(fetchedBatch) || fetchedBatch.isArchive()) {
			responseJson.put("success", false);
			return responseJson;
		}
		
		List<String> breadCrumbs = new ArrayList<>();
		// generateBreadCrumbs appends the batch first and then each parent, so the list is
		// child-first and is reversed for display. Example: C whose parent is B, whose parent is
		// A, collects [C, B, A] and is returned as [A, B, C].
		this.generateBreadCrumbs(fetchedBatch, breadCrumbs, allBatchesMap);
		Collections.reverse(breadCrumbs);
		responseJson.put("breadCrumbs", breadCrumbs);
		responseJson.put("success", true);
		return responseJson;
	}
	
	/**
	 * Linear scan over the map values. It returns the first item with an equal key, or null when
	 * the map fails validation or no key matches.
	 */
	private BaseItem fetchBaseItemByKey(String key, Map<String, BaseItem> allBatchesMap) throws Exception {
		BaseItem result = null;
		if (!PropertyValidator.isValid(allBatchesMap)) {
			return result;
		}
		
		for (BaseItem item : allBatchesMap.values()) {
			if (item.getKey().equals(key)) {
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Maps each non-archived batch and batch group by id. The list query already excludes archived
	 * items, so archived parents are absent from the map.
	 */
	private Map<String, BaseItem> getAllBatchesBaseItemsMap() throws Exception{
		Map<String, BaseItem> batchesBaseItemsMap = new HashMap<>();
		LOGGER.debug("Fetching All Batches");
		List<String> types = new ArrayList<>();
		types.add(EnumBaseItemTypes.BATCH.getName());
		types.add(EnumBaseItemTypes.BATCH_GROUP.getName());
		List<BaseItem> allBatches = loadBaseItemLinksBySessionIdAndTypes(types);
		LOGGER.debug("Batches Fetched count"+allBatches.size());
		
		for(BaseItem obj : allBatches) {
			batchesBaseItemsMap.put(obj.getId(), obj);
		}
		
		return batchesBaseItemsMap;
	}
	
	/**
	 * Recursively appends keys up the parent chain. It follows only the first link whose linkType
	 * equals "Parent-Batch". It stops when no such link exists or when the parent id is not in the
	 * map; in that case the null parent ends the recursion at the top check.
	 */
	private void generateBreadCrumbs(BaseItem fetchedBatch, List<String> breadCrumbs, Map<String, BaseItem> allBatchesMap) {
		if (!PropertyValidator.isValid(fetchedBatch)) {
			return;
		}
		
		breadCrumbs.add(fetchedBatch.getKey());
		
		Optional<BaseItemLink> parentBaseItemLink = fetchedBatch.getBaseItemLinks().stream()
				.filter(item -> Objects.equals(item.getLinkType(), "Parent-Batch"))
				.findFirst();
		
		if (!parentBaseItemLink.isPresent()) {
			return;
		}
		
		String parentBaseItemId = parentBaseItemLink.get().getBaseItemId();
		BaseItem parentBaseItem = allBatchesMap.get(parentBaseItemId);
		
		this.generateBreadCrumbs(parentBaseItem, breadCrumbs, allBatchesMap);
	}

	/**
	 * Expands a batch into three levels: its linked items, the base items its links point at, and
	 * the base items those point at, each attached to its parent's baseItemList. It also sets
	 * selectedLinkedGroups to the items whose embedded links include a link targeting this batch,
	 * and it resolves the group icon.
	 */
	private BaseItem fetchBatchDetails(BaseItem objective) {
		if (!PropertyValidator.isValid(objective)) {
			return objective;
		}
		ArrayList<ObjectId> objectiveIds = new ArrayList<ObjectId>();
		fetchLinkedItems(objective);
		Map<String, BaseItem> batchMappedByGroup = new HashMap<>();
		for (BaseItemLink link : objective.getBaseItemLinks()) {
			if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
				// Every child id maps back to this same batch, so the lookup by child id further
				// down returns this batch as the parent.
				batchMappedByGroup.put(link.getBaseItemId(), objective);
				objectiveIds.add(new ObjectId(link.getBaseItemId()));
			}
		}

		// One query fetches all second-level items, sorted by sequence so they are appended in
		// that order.
		List<BaseItem> objectivesList = loadBatchesByBaseItemId(objectiveIds);
		Map<String, BaseItem> keyResultMappedByBatch = new HashMap<>();
		List<ObjectId> keyResultsIds = new ArrayList<>();
		objectivesList.forEach(obj -> {
			setBaseItemInParent(batchMappedByGroup.get(obj.getId()), obj);
			obj.getBaseItemLinks().forEach(link -> {
				if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())) {
					keyResultsIds.add(new ObjectId(link.getBaseItemId()));
					keyResultMappedByBatch.put(link.getBaseItemId(), obj);
				}
			});

		});

		List<BaseItem> keyResultsList = loadBatchesByBaseItemId(keyResultsIds);
		keyResultsList.forEach(keyResult -> {
			// A third-level item is attached only when it has links and its first embedded link is
			// not archived; later links are not checked.
			if (keyResult.getBaseItemLinks().size() > 0) {
				if (!keyResult.getBaseItemLinks().get(0).isArchive()) {
					setBaseItemInParent(keyResultMappedByBatch.get(keyResult.getId()), keyResult);
				}
			}
		});
		
		// Link documents pointing at this batch, archived or not, are used to find the items that
		// embed them.
		List<BaseItemLink> objectiveBaseItemLinks = findByBaseItemId(objective.getId());
		List<BaseItem> selectedLinkedGroups = baseItemRepository.findByBaseItemLinksIn(objectiveBaseItemLinks);
		objective.setSelectedLinkedGroups(selectedLinkedGroups);
		populateImageIcon(objective);
		return objective;
	}

	/**
	 * Returns the BaseItemLink documents whose baseItemId equals the given id; no archive filter
	 * is applied.
	 */
	public List<BaseItemLink> findByBaseItemId(String objectiveId) {
		List<BaseItemLink> baseItemLinks = new ArrayList<>();
		Query query = new Query();
		query.addCriteria(Criteria.where("baseItemId").is(objectiveId));
		baseItemLinks = mongoTemplate.find(query, BaseItemLink.class);
		return baseItemLinks;
	}

	/**
	 * Builds the batch tree. Roots are the items that embed the non-archived release-train links
	 * for releaseTrainId, or the non-archived "batch_group" links when no id is given. Child
	 * candidates are the items that embed non-archived "Batch" links. Both lists go into one id
	 * map, and then each non-archived root gets its descendants attached recursively. Archived
	 * roots stay in the returned list, but no children are built for them here.
	 */
	private List<BaseItem> fetchBatchGroups(String releaseTrainId) {

		List<BaseItem> batchesGroupsBaseItems = new ArrayList<>();
		try {
			List<BaseItemLink> baseItemLinksTypeBatchGroups;
			if (PropertyValidator.isValid(releaseTrainId)) {
				baseItemLinksTypeBatchGroups = loadBaseItemLinksByReleasaeTrainIdAndType(releaseTrainId);
			} else {
				baseItemLinksTypeBatchGroups = loadBaseItemLinksBySessionIdAndType("batch_group");
			}
			
			List<BaseItemLink> baseItemLinksTypeBatches = loadBaseItemLinksBySessionIdAndType("Batch");

			List<BaseItem> batchesBaseItems = baseItemRepository
					.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinksTypeBatches);
			batchesGroupsBaseItems = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinksTypeBatchGroups);
			// Groups are added after batches, so an id present in both lists resolves to the
			// group's instance.
			HashMap<String, BaseItem> batchesMap = new HashMap<>();

			for (BaseItem baseItem : batchesBaseItems) {
				batchesMap.put(baseItem.getId(), baseItem);
			}
			
			for (BaseItem batchGroup : batchesGroupsBaseItems) {
				batchesMap.put(batchGroup.getId(), batchGroup);
			}
			
			if (PropertyValidator.isValid(batchesGroupsBaseItems)) {
				for (BaseItem batchGroup : batchesGroupsBaseItems) {
					populateImageIcon(batchGroup);
					if (!batchGroup.isArchive()) {
						createBaseItemList(batchGroup, batchesMap);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		}

		return batchesGroupsBaseItems;
	}
	
	/**
	 * Only items whose type is "batch_group" and that carry an icon are touched. The single
	 * attachment is wrapped in a list because the attachment service takes lists, and the first
	 * result replaces the stored icon.
	 */
	private void populateImageIcon(BaseItem batchGroup) {
		if ("batch_group".equals(batchGroup.getType()) && PropertyValidator.isValid(batchGroup.getImageIcon())) {
			List<Attachment> attachments = new ArrayList<>();
			attachments.add(batchGroup.getImageIcon());
			batchGroup.setImageIcon(attachmentService.fetchAttachmentData(attachments).get(0));
		}
	}

	/**
	 * Attaches children depth-first: for each non-archived child link, the child's own subtree is
	 * built before the child is added here. The contains check keeps the same child from being
	 * added twice when it is linked more than once. Map entries are shared instances, so a batch
	 * with two parents appears in both lists as the same object. Example: group G with child B,
	 * and B with child C, builds B's list [C] and then G's list [B].
	 */
	private void createBaseItemList(BaseItem baseItem, HashMap<String, BaseItem> batchesMap) {
		if (!PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
			return;
		}

		for (BaseItemLink childLink : baseItem.getBaseItemLinks()) {
			if (PropertyValidator.isValid(childLink) && PropertyValidator.isValid(childLink.getBaseItemId()) && 
					EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType().equals(childLink.getLinkType()) && !childLink.isArchive()) {
				if (batchesMap.get(childLink.getBaseItemId()) != null) {
					createBaseItemList(batchesMap.get(childLink.getBaseItemId()), batchesMap);
				}

				// The list is created as soon as a matching child link is seen, so a parent whose
				// children are all missing from the map ends with an empty list rather than null.
				if (baseItem.getBaseItemList() == null) {
					baseItem.setBaseItemList(new ArrayList<>());
				}
				
				if (batchesMap.get(childLink.getBaseItemId()) != null && !baseItem.getBaseItemList().contains(batchesMap.get(childLink.getBaseItemId()))) {
					baseItem.getBaseItemList().add(batchesMap.get(childLink.getBaseItemId()));
				}
			}
		}
	}

	/**
	 * Soft-deletes a batch. It clears the parent and child links that other batches hold to it,
	 * archives its group, release-train and batch links, archives its backlog-item links and
	 * removes it from those items, then sets its own archive flag. The batch document stays in the
	 * collection and is returned under "deletedItem".
	 */
	@Override
	public HashMap<String, Object> deleteBatchById(HashMap<String, String> requestBody) throws Exception {
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		
		if (!PropertyValidator.isValid(requestBody.get("objId")))
			throw new KendisException(HttpStatus.BAD_REQUEST.toString(), "Invalid batch id");

		BaseItem batch = baseItemRepository.findOne(requestBody.get("objId"));
		if (!PropertyValidator.isValid(batch))
			throw new KendisException(HttpStatus.INTERNAL_SERVER_ERROR.toString(), "Batch not found");

		// Runs before the batch's own links are touched, so other batches stop listing it as
		// parent or child.
		removeParentChildRelationsForBatch(batch.getId());
		
		List<BaseItemLink> groupLinks = new ArrayList<>();
		for (BaseItemLink link : batch.getBaseItemLinks()) {
			if (PropertyValidator.isValid(link.getType())
					&& (("batch_group").equals(link.getType()) || ("release_train_batch").equals(link.getType()))
					|| "Batch".equals(link.getType())) {
				link.setArchive(true);
				groupLinks.add(link);
			}

			baseItemLinkRepository.save(groupLinks);
			dataMap.put("deletedItem", batch);
		}

		// The backlog links are archived on the embedded instances, so the save of the batch below
		// also stores those flags.
		removeLinkedBackLogItems(batch);
		batch.setArchive(true);
		baseItemRepository.save(batch);

		return dataMap;
	}
	
	/**
	 * Finds the child and parent link documents that target this batch, which other batches hold.
	 * It removes them from those owners' embedded lists, saves the owners, and then marks the link
	 * documents archived. removeAll matches entries by BaseItemLink's equals.
	 */
	private void removeParentChildRelationsForBatch(String batchId) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("baseItemId").is(batchId));
			query.addCriteria(Criteria.where("linkType").in(Arrays.asList(
				EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType(),
				EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType()
			)));
			List<BaseItemLink> links = mongoTemplate.find(query, BaseItemLink.class);
			List<BaseItem> batchesWithLinks = baseItemRepository.findByBaseItemLinksIn(links);
			for (BaseItem batch : batchesWithLinks) {
				List<BaseItemLink> batchLinks = batch.getBaseItemLinks();
				batchLinks.removeAll(links);
				batch.setBaseItemLinks(batchLinks);
			}
			baseItemRepository.save(batchesWithLinks);
			
			if (PropertyValidator.isValid(links)) {
				for (BaseItemLink link : links) {
					link.setArchive(true);
				}
				
				baseItemLinkRepository.save(links);
			}
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Archives the batch's active links whose linkType is "backLogItem", removes the batch from
	 * the linked backlog items, and saves the archived links. Links that are already archived are
	 * left as they are.
	 */
	private void removeLinkedBackLogItems(BaseItem baseItem) {
		try {
			List<BaseItemLink> linksToArchive = new ArrayList<>();
			if (PropertyValidator.isValid(baseItem.getBaseItemLinks())) {
				for (BaseItemLink link : baseItem.getBaseItemLinks()) {
					if (PropertyValidator.isValid(link.getLinkType()) && "backLogItem".equals(link.getLinkType())
							&& !link.isArchive()) {
						link.setArchive(true);
						linksToArchive.add(link);
					}
				}
			}
			List<String> baseItemIds = new ArrayList<>();
			for (BaseItemLink link : linksToArchive) {
				baseItemIds.add(link.getBaseItemId());
			}
			removeBatchRelationsFromBacklogItems(baseItemIds, baseItem.getId());
			baseItemLinkRepository.save(linksToArchive);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * For each backlog item, removes the first batch relation that points at baseItemid, then
	 * saves all loaded items in one call. An empty id list skips the lookup.
	 */
	private void removeBatchRelationsFromBacklogItems(List<String> backlogItemIds, String baseItemid) {
		try {
			if (PropertyValidator.isValid(backlogItemIds)) {
				List<BacklogItem> backlogItems = backlogItemRepository.findByIdIn(backlogItemIds);
				for (BacklogItem backlogItem : backlogItems) {
					if (PropertyValidator.isValid(backlogItem.getBatchRelations())) {
						List<BaseItemLink> links = backlogItem.getBatchRelations();
						for (BaseItemLink link : backlogItem.getBatchRelations()) {
							if (PropertyValidator.isValid(link.getBaseItemId())
									&& link.getBaseItemId().equals(baseItemid)) {
								// Breaking right after remove keeps the for-each from reading the
								// list again after it changed, which would throw
								// ConcurrentModificationException.
								links.remove(link);
								break;
							}
						}
						backlogItem.setBatchRelations(links);
					}
				}
				backlogItemRepository.save(backlogItems);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fetches base items by ObjectId with an $in filter, ordered by sequence ascending; an empty
	 * id list matches nothing.
	 */
	private List<BaseItem> loadBatchesByBaseItemId(List<ObjectId> baseItemIds) {
		Query query = new Query();
		Sort sort = new Sort(Sort.Direction.ASC, "sequence");
		query.addCriteria(Criteria.where("_id").in(baseItemIds)).with(sort);
		return mongoTemplate.find(query, BaseItem.class);
	}

	/**
	 * Non-archived link documents of one type.
	 */
	private List<BaseItemLink> loadBaseItemLinksByType(String type) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("type").is(type));
			query.addCriteria(Criteria.where("archive").is(false));
			return mongoTemplate.find(query, BaseItemLink.class);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Appends the child to the parent's baseItemList, creating a new list when the current one is
	 * null or empty. It then loads the child's own linked items, so each attached level carries
	 * its items.
	 */
	private void setBaseItemInParent(BaseItem parent, BaseItem keyResult) {
		try {

			List<BaseItem> baseItemList = parent.getBaseItemList();
			if (PropertyValidator.isValid(baseItemList) && baseItemList.size() > 0) {
				baseItemList.add(keyResult);
			} else {
				List<BaseItem> keyResults = new ArrayList<>();
				keyResults.add(keyResult);
				parent.setBaseItemList(keyResults);
			}
			fetchLinkedItems(keyResult);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Adds backlog-item links to a batch and mirrors the relation on each newly linked backlog
	 * item. Incoming links that already have an id are skipped, and so are links whose baseItemId
	 * and releaseTrainId match an existing link. Each new link is retyped as a backlog link,
	 * saved, and appended after the existing links. Returns the saved batch and the backlog items
	 * that changed.
	 */
	@Override
	public HashMap<String, Object> linkBackLogItemToBatch(List<BaseItemLink> baseItemLinks, String batchId) throws Exception {
		BaseItem savedBatch = baseItemRepository.findOne(batchId);
		if (!PropertyValidator.isValid(savedBatch)) {
			throw new KendisException("Batch not found");
		}
		List<BaseItemLink> savedItemLinks = savedBatch.getBaseItemLinks();
		List<BaseItemLink> newItemLinks = new ArrayList<>();
		List<BaseItemLink> updatedBaseItemLinks = new ArrayList<>();
		for (BaseItemLink itemLink : baseItemLinks) {
			if (!PropertyValidator.isValid(itemLink.getId())) {
				// A duplicate needs both sides to carry a valid baseItemId and releaseTrainId, so
				// a link without a release train id is not counted as already linked. Example:
				// with an existing (X, T), an incoming (X, T) is skipped and an incoming (X, U) is
				// added.
				Boolean hasAlreadyBeenLinked = savedItemLinks.stream()
						.anyMatch(link -> PropertyValidator.isValid(link.getBaseItemId())
								&& PropertyValidator.isValid(link.getReleaseTrainId())
								&& PropertyValidator.isValid(itemLink.getBaseItemId())
								&& PropertyValidator.isValid(itemLink.getReleaseTrainId())
								&& link.getBaseItemId().equals(itemLink.getBaseItemId())
								&& link.getReleaseTrainId().equals(itemLink.getReleaseTrainId()));
				if (!hasAlreadyBeenLinked) {
					itemLink.setLinkType(EnumKendis.BACKLOG_ITEM.getCode());
					// The clone, not the caller's object, is saved and embedded, while the
					// caller's object keeps the changed linkType.
					newItemLinks.add((BaseItemLink) itemLink.clone());
				}
			}
		}

		for (BaseItemLink itemLink : savedItemLinks) {
			updatedBaseItemLinks.add(itemLink);
		}

		if (PropertyValidator.isValid(newItemLinks)) {
			// Reassigned so that the saved links, with their generated ids, are the ones embedded
			// and returned.
			newItemLinks = baseItemLinkRepository.save(newItemLinks);
		}

		updatedBaseItemLinks.addAll(newItemLinks);
		savedBatch.setBaseItemLinks(updatedBaseItemLinks);
		savedBatch = baseItemRepository.save(savedBatch);
		List<BacklogItem> newAttachedItemList = new ArrayList<>();

		if (PropertyValidator.isValid(newItemLinks)) {
			newAttachedItemList = backlogItemRepository
					.findByIdIn(newItemLinks.stream().map(link -> link.getBaseItemId()).collect(Collectors.toList()));
			// The relation list to update depends on the batch. Batch and batch-group titles use
			// batch relations, and an objective title uses objective relations. A key-result type,
			// read from getType rather than the item type, uses key-result relations. Other kinds
			// leave the item unchanged, though it is still saved below.
			for (BacklogItem newAttachedItem : newAttachedItemList) {
				if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(savedBatch.getItemType().getTitle())
						|| EnumBaseItemTypes.BATCH.getName().equals(savedBatch.getItemType().getTitle())) {
					if (!PropertyValidator.isValid(newAttachedItem.getBatchRelations())) {
						newAttachedItem.setBatchRelations(new ArrayList<>());
					}
					newAttachedItem.linkToBatch(null, savedBatch.getId());
				} else if (EnumKendis.OBJECTIVE.getCode().equals(savedBatch.getItemType().getTitle())) {
					if (!PropertyValidator.isValid(newAttachedItem.getObjectiveRelations())) {
						newAttachedItem.setObjectiveRelations(new ArrayList<>());
					}
					newAttachedItem.linkToObjectives(null, savedBatch.getId());
				} else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(savedBatch.getType())) {
					if (!PropertyValidator.isValid(newAttachedItem.getKeyResultRelations())) {
						newAttachedItem.setKeyResultRelations(new ArrayList<>());
					}
					newAttachedItem.linkToKeyResults(null, savedBatch.getId());
				}
			}
		}

		if (PropertyValidator.isValid(newAttachedItemList)) {
			backlogItemRepository.save(newAttachedItemList);
		}

		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("savedBatch", savedBatch);
		response.put("updatedBacklogItems", newAttachedItemList);
		return response;
	}

	/**
	 * Moves backlog items between batches in two phases. The map key is the source batch id and
	 * the value is the links to move. First, every link group is linked to every destination; a
	 * failure is logged and its destination id recorded once per failing call. Only if no linking
	 * failed are the items unlinked from their source batches, and unlink errors are just logged.
	 * Example: {S1:[a,b]} moved to [D1,D2] links twice, then unlinks a and b from S1.
	 */
	@Override
	public void moveItemLinks(Map<String, List<BaseItemLink>> selectedItemsMap, List<String> selectedBatchesIds,
			HashMap<String, Object> response) throws Exception {
		List<String> failedBatches = new ArrayList<>();
		boolean isfailedLinking = false;
		
		for (Map.Entry<String, List<BaseItemLink>> entry : selectedItemsMap.entrySet()) {
			List<BaseItemLink> links = entry.getValue();
			for (String batchId : selectedBatchesIds) {
				try {
					linkBackLogItemToBatch(links, batchId);
				} catch (Exception e) {
					LOGGER.error("error occured while linking items with batch-id : "+batchId, e);
					failedBatches.add(batchId);
					isfailedLinking= true;
				}
			}
		}

		// The caller's response map is filled in place; nothing is returned.
		response.put("failedBatches", failedBatches);
		
		if(!isfailedLinking) {
			for (Map.Entry<String, List<BaseItemLink>> entry : selectedItemsMap.entrySet()) {
				String batchId = entry.getKey();
				List<BaseItemLink> links = entry.getValue();
	
				for (BaseItemLink link : links) {
					String backlogItemId = link.getBaseItemId();
					try {
						unlinkBackLogItemFromBatch(backlogItemId, batchId);
					}catch(Exception e) {
						LOGGER.error("error occurred while linking items with batch-id : "+batchId, e);
					}
				}
			}
		}
	}

	/**
	 * Sets the sequence on the first child link of the batch that targets linkedBatchId, and saves
	 * only that link document. The string is parsed as a double, so a non-numeric value throws
	 * NumberFormatException; when nothing matches, nothing changes.
	 */
	@Override
	public void updateLinkedBatchSequence(String linkedBatchId, String batchId, String sequence) throws Exception {
		if (PropertyValidator.isValid(linkedBatchId) && PropertyValidator.isValid(batchId) && PropertyValidator.isValid(sequence)) {
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}

			for (BaseItemLink baseItemLink : batch.getBaseItemLinks()) {
				if (PropertyValidator.isValid(baseItemLink.getBaseItemId())
						&& baseItemLink.getBaseItemId().equals(linkedBatchId)
						&& PropertyValidator.isValid(baseItemLink.getLinkType())
						&& EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType().equals(baseItemLink.getLinkType())) {
					baseItemLink.setSequence(Double.parseDouble(sequence));
					baseItemLinkRepository.save(baseItemLink);
					break;
				}
			}

		} else {
			throw new KendisException("Invalid Arguments");
		}

	}

	/**
	 * Parses the sequence as a double, so a value such as "2.5" sorts between 2 and 3 under the
	 * ascending sequence sorts used by the list queries.
	 */
	@Override
	public void updateBatchSequence(String batchId, String sequence) throws Exception {
		if (PropertyValidator.isValid(batchId) && PropertyValidator.isValid(sequence)) {
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}

			batch.setSequence(Double.parseDouble(sequence));
			baseItemRepository.save(batch);
		} else {
			throw new KendisException("Invalid Arguments");
		}
	}

	/**
	 * Unlinks a backlog item from a batch on both sides. On the batch, each "backLogItem" link to
	 * the item is archived, saved and removed from the embedded list. On the backlog item, the
	 * first active relation to the batch is removed from the list chosen by the batch's kind.
	 */
	@Override
	public void unlinkBackLogItemFromBatch(String backlogItemId, String batchId) throws Exception {
		if (PropertyValidator.isValid(backlogItemId) && PropertyValidator.isValid(batchId)) {
			ArrayList<BaseItemLink> baseItemLinksToUpdate = new ArrayList<>();
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}
			BacklogItem backlogItem = backlogItemRepository.findOne(backlogItemId);
			if (!PropertyValidator.isValid(backlogItem)) {
				throw new KendisException("Backlog item not found");
			}
			List<BaseItemLink> baseItemLinks = batch.getBaseItemLinks();
			if (PropertyValidator.isValid(baseItemLinks)) {
				for (BaseItemLink baseItemLink : baseItemLinks) {
					if ("backLogItem".equals(baseItemLink.getLinkType())
							&& Objects.equals(baseItemLink.getBaseItemId(), backlogItemId)) {
						baseItemLink.setArchive(true);
						baseItemLinksToUpdate.add(baseItemLink);
					}
				}
				// Removal happens after the loop, because removing inside the for-each would throw
				// ConcurrentModificationException.
				baseItemLinks.removeAll(baseItemLinksToUpdate);
				batch.setBaseItemLinks(baseItemLinks);

				// The archived links are saved before the batch that no longer embeds them.
				baseItemLinkRepository.save(baseItemLinksToUpdate);
				baseItemRepository.save(batch);
			}

			List<BaseItemLink> batchRelations = new ArrayList<>();
			// When the batch matches none of the three kinds, the list stays empty and the backlog
			// item is not saved.
			if (EnumBaseItemTypes.BATCH_GROUP.getName().equals(batch.getItemType().getTitle())
					|| EnumBaseItemTypes.BATCH.getName().equals(batch.getItemType().getTitle())) {
				batchRelations = backlogItem.getBatchRelations();
			} else if (EnumKendis.OBJECTIVE.getCode().equals(batch.getItemType().getTitle())) {
				batchRelations = backlogItem.getObjectiveRelations();
			} else if (EnumKendis.OBJECTIVE_KEY_RESULT.getCode().equals(batch.getType())) {
				batchRelations = backlogItem.getKeyResultRelations();
			}
			if (PropertyValidator.isValid(batchRelations)) {
				for (BaseItemLink baseItemLink : batchRelations) {
					// Archived relations are skipped, so only an active relation to this batch is
					// removed, and the item is saved only when one is found.
					if (!batchId.equals(baseItemLink.getBaseItemId()) || baseItemLink.isArchive()) {
						continue;
					}
					batchRelations.remove(baseItemLink);
					backlogItemRepository.save(backlogItem);
					break;
				}
			}
		} else {
			throw new KendisException("Invalid Arguments");
		}
	}

	/**
	 * Same pattern as updateLinkedBatchSequence, but for the "backLogItem" link to backlogItemId:
	 * the first match gets the parsed double sequence, and only that link document is saved.
	 */
	@Override
	public void updateLinkSequence(String backlogItemId, String batchId, String sequence) throws Exception {
		if (PropertyValidator.isValid(backlogItemId) && PropertyValidator.isValid(batchId) && PropertyValidator.isValid(sequence)) {
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}

			for (BaseItemLink baseItemLink : batch.getBaseItemLinks()) {
				if (PropertyValidator.isValid(baseItemLink.getBaseItemId())
						&& baseItemLink.getBaseItemId().equals(backlogItemId)
						&& PropertyValidator.isValid(baseItemLink.getLinkType())
						&& "backLogItem".equals(baseItemLink.getLinkType())) {
					baseItemLink.setSequence(Double.parseDouble(sequence));
					baseItemLinkRepository.save(baseItemLink);
					break;
				}
			}

		} else {
			throw new KendisException("Invalid Arguments");
		}
	}

	/**
	 * Dispatches on linkingType. "batch" links each id in linkedBatchIds as parent or child of
	 * batchId and returns one result map per linked id. "art" attaches a release train to the
	 * batch and returns an empty response. Other values also return an empty map.
	 */
	@Override
	public HashMap<String, Object> saveRelationships(Map<String, Object> request) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		try {
			String linkingType = (String) request.get("linkingType");
			String batchId = (String) request.get("batchId");
			if (!PropertyValidator.isValid(linkingType) || !PropertyValidator.isValid(batchId)) {
				throw new KendisException("Mandatory fields missing");
			}

			if ("batch".equals(linkingType)) {
				@SuppressWarnings("unchecked")
				ArrayList<String> linkedBatchIds = (ArrayList) request.get("linkedBatchIds");
				String linkedBatchType = (String) request.get("linkedBatchType");
				// Loaded once before the loop, so each circular check walks an in-memory snapshot
				// instead of querying for each node.
				Map<String,BaseItem> batchesListStructureMap = getCurrentCompanyBatches();
				for (String linkedBatchId : linkedBatchIds) {
					// createBatchRelation reports failures in its result map rather than throwing,
					// so one bad id does not stop the rest.
					response.put(linkedBatchId, createBatchRelation(linkedBatchId, linkedBatchType, batchId, batchesListStructureMap));
				}
			} else if ("art".equals(linkingType)) {
				String artId = (String) request.get("releaseTrainId");
				linkBatchArt(batchId, artId);
			}

			return response;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * All non-archived batches and batch groups, keyed by id.
	 */
	private Map<String,BaseItem> getCurrentCompanyBatches(){
		Map<String,BaseItem> batchesListStructureMap = new HashMap<>();
		List<String> allBatchItemTypes = new ArrayList<>();
		allBatchItemTypes.add(EnumBaseItemTypes.BATCH.getName());
		allBatchItemTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
		List<BaseItem> batchesListStructure = loadBaseItemLinksBySessionIdAndTypes(allBatchItemTypes);
		for(BaseItem baseItem : batchesListStructure) {
			batchesListStructureMap.put(baseItem.getId(), baseItem);
		}
	
		return batchesListStructureMap;
	}

	/**
	 * Adds a "release_train_batch" link for artId unless the batch already has an active one for
	 * the same train, so repeated calls add just one link. The link is saved first to get its id,
	 * then embedded, and then the batch is saved.
	 */
	private void linkBatchArt(String batchId, String artId) {
		try {
			if (!PropertyValidator.isValid(batchId) || !PropertyValidator.isValid(artId)) {
				throw new KendisException("Invalid Arguments");
			}
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (!PropertyValidator.isValid(batch)) {
				throw new KendisException("Batch not found");
			}

			boolean doesLinkExists = false;
			List<BaseItemLink> baseItemLinks = batch.getBaseItemLinks();
			if (PropertyValidator.isValid(baseItemLinks)) {
				for (BaseItemLink baseItemLink : baseItemLinks) {
					if ("release_train_batch".equals(baseItemLink.getType())
							&& artId.equals(baseItemLink.getReleaseTrainId()) && !baseItemLink.isArchive()) {
						doesLinkExists = true;
					}
				}
			}

			if (!doesLinkExists) {
				BaseItemLink baseItemLink = new BaseItemLink(artId, "release_train_batch");
				baseItemLinkRepository.save(baseItemLink);
				batch.getBaseItemLinks().add(baseItemLink);
				baseItemRepository.save(batch);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Loads trimmed session boards for the given ids within the caller's tenant. It runs a raw
	 * aggregation on the "sessionBoard" collection and maps each result document to SessionBoard
	 * with the template's converter.
	 */
	@Override
	public List<SessionBoard> fetchMinimalSessionBoardsBySessionBoardIds(List<String> activeSessionBoardIds) {
		List<SessionBoard> sessionBoards = new ArrayList<>();
		List<DBObject> pipelines = new ArrayList<>();
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (!PropertyValidator.isValid(secureUser)) {
				throw new KendisException("Invalid User");
			}
			// String.valueOf turns a missing tenant entry into the text "null" rather than null.
			String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			if (!PropertyValidator.isValid(tenant)) {
				throw new KendisException("Invalid Tenant");
			}
			List<ObjectId> objectIdList = new ArrayList<>();
			// Each id must be a valid hex ObjectId, or the ObjectId constructor throws
			// IllegalArgumentException.
			for (String id : activeSessionBoardIds) {
				objectIdList.add(new ObjectId(id));
			}

			DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id",
					new BasicDBObject("$in", objectIdList)).append("tenant", tenant).append("archive", false));
			pipelines.add(matchStage);

			DBObject lookupStage = new BasicDBObject("$lookup",
					new BasicDBObject().append("from", "session").append("localField", "session.$id")
							.append("foreignField", "_id").append("as", "session"));
			pipelines.add(lookupStage);

			// preserveNullAndEmptyArrays keeps boards with no session through the unwind. The next
			// match on session.archive false then drops them, because a missing field does not
			// equal false.
			DBObject unwindSession = new BasicDBObject("$unwind",
					new BasicDBObject("path", "$session").append("preserveNullAndEmptyArrays", true));
			pipelines.add(unwindSession);

			DBObject matchNonArchivedSession = new BasicDBObject("$match",
					new BasicDBObject("session.archive", false).append("tenant", tenant));
			pipelines.add(matchNonArchivedSession);
			
			DBObject lookupTeams = new BasicDBObject("$lookup",
					new BasicDBObject().append("from", "team").append("localField", "teams.$id")
							.append("foreignField", "_id").append("as", "teams"));
			pipelines.add(lookupTeams);

			// Matching an array field this way keeps a board when at least one of its teams is
			// non-archived; archived teams are not removed from the array and still reach the
			// projection. The container stage below works the same way.
			DBObject matchNonArchivedTeams = new BasicDBObject("$match",
					new BasicDBObject("teams.archive", false).append("tenant", tenant));
			pipelines.add(matchNonArchivedTeams);
			
			DBObject lookupContainers = new BasicDBObject("$lookup",
					new BasicDBObject().append("from", "container").append("localField", "containers.$id")
							.append("foreignField", "_id").append("as", "containers"));
			pipelines.add(lookupContainers);
			
			DBObject matchNonArchivedContainers = new BasicDBObject("$match",
					new BasicDBObject("containers.archive", false).append("tenant", tenant));
			pipelines.add(matchNonArchivedContainers);
			
			// Keeps only the ids and display fields of containers, teams and session, so the
			// returned boards are partly filled.
			DBObject projectStage = new BasicDBObject("$project", new BasicDBObject()
					.append("_id", 1)
					.append("containers._id", 1)
					.append("containers.title", 1)
					.append("containers.label", 1)
					.append("teams._id", 1)
					.append("teams.title", 1)
					.append("teams.color", 1)
					.append("teams.label", 1)
					.append("session._id", 1)
					.append("session.title", 1)
					.append("session.prefix", 1)
					.append("session.prefixColor", 1)
					.append("session.activeSessionBoard", 1));
			pipelines.add(projectStage);

			DBCollection collection = mongoTemplate.getCollection("sessionBoard");
			// Disk use is disabled, so each pipeline stage must fit within the server's in-memory
			// limits.
			AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.FALSE).build();
			// try-with-resources closes the cursor even if reading a document fails.
			try (Cursor dbCursor = collection.aggregate(pipelines, ao)){
				while (dbCursor.hasNext()) {
					DBObject item = dbCursor.next();
					SessionBoard sessionBoard = mongoTemplate.getConverter().read(SessionBoard.class, item);
					sessionBoards.add(sessionBoard);
				}
			}
		}catch (Exception e) {
			throw e;
		}
		return sessionBoards;
	}

	/**
	 * Links two batches as parent and child and reports the outcome in a map with "success" and
	 * "message" instead of throwing. It refuses a link that would close a loop or that already
	 * exists. Otherwise it saves the two new link documents, embeds one in each batch, and saves
	 * both batches together. Exceptions are logged and reported as "Internal Server Error".
	 */
	private HashMap<String, Object> createBatchRelation(String linkedBatchId, String linkedBatchType, String batchId, Map<String,BaseItem> batchesListStructureMap){
		HashMap<String, Object> response  = new HashMap<>();
		try {
			if(PropertyValidator.isValid(linkedBatchId) && PropertyValidator.isValid(linkedBatchType)) {
	
				// With "child", the check walks down from linkedBatchId and up from batchId; with
				// any other value, the two ids swap roles.
				boolean doesCircularRelationBatchExists = "child".equals(linkedBatchType)
						? checkCircularRelationExists(batchId, linkedBatchId, batchesListStructureMap)
						: checkCircularRelationExists(linkedBatchId, batchId, batchesListStructureMap);
				if(doesCircularRelationBatchExists) {
					response.put("success", false);
					response.put("message", "Cannot be Added as a Parent, Batch already exists in the Branch");
					return response;
				}
	
				BaseItem batch = baseItemRepository.findOne(batchId);
				if(!PropertyValidator.isValid(batch)) {
					response.put("success", false);
					response.put("message", "Batch not found");
					return response;
				}
	
				boolean isBatchAlreadyLinked = false;
				// Any active link from this batch to linkedBatchId counts, whatever its link type.
				for(BaseItemLink baseItemLink : batch.getBaseItemLinks()) {
					if(PropertyValidator.isValid(baseItemLink.getBaseItemId()) && baseItemLink.getBaseItemId().equals(linkedBatchId) && !baseItemLink.isArchive()) {
						isBatchAlreadyLinked = true;
						break;
					}
				}
	
				if(isBatchAlreadyLinked) {
					response.put("success", false);
					response.put("message", "Batch already linked");				
					return response;
				}
	
				BaseItem linkedBatch = baseItemRepository.findOne(linkedBatchId);
	
				// For "child", the current batch holds a child link to the linked batch and the
				// linked batch holds a parent link back; "parent" mirrors this with the roles
				// swapped.
				if("child".equals(linkedBatchType)) {
					BaseItemLink baseItemLinkInParent = new BaseItemLink();
					baseItemLinkInParent.setBaseItemId(linkedBatchId);
					baseItemLinkInParent.setLinkType(EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType());
	
					BaseItemLink baseItemLinkInChild = new BaseItemLink();
					baseItemLinkInChild.setBaseItemId(batchId);
					baseItemLinkInChild.setLinkType(EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType());
	
					// Saved first, so the links carry ids when they are embedded.
					baseItemLinkInParent = baseItemLinkRepository.save(baseItemLinkInParent);
					baseItemLinkInChild = baseItemLinkRepository.save(baseItemLinkInChild);
	
					batch.getBaseItemLinks().add(baseItemLinkInParent);
					linkedBatch.getBaseItemLinks().add(baseItemLinkInChild);
	
				} else if("parent".equals(linkedBatchType)) {
	
					BaseItemLink baseItemLinkInParent = new BaseItemLink();
					baseItemLinkInParent.setBaseItemId(linkedBatchId);
					baseItemLinkInParent.setLinkType(EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType());
	
					BaseItemLink baseItemLinkInChild = new BaseItemLink();
					baseItemLinkInChild.setBaseItemId(batchId);
					baseItemLinkInChild.setLinkType(EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType());
	
					baseItemLinkInParent = baseItemLinkRepository.save(baseItemLinkInParent);
					baseItemLinkInChild = baseItemLinkRepository.save(baseItemLinkInChild);
	
					batch.getBaseItemLinks().add(baseItemLinkInParent);
					linkedBatch.getBaseItemLinks().add(baseItemLinkInChild);
				}
	
				ArrayList<BaseItem> baseItems = new ArrayList<>();
				baseItems.add(batch);
				baseItems.add(linkedBatch);
				baseItemRepository.save(baseItems);
				response.put("success", true);
				response.put("message", "Batch linked successfully");
	
			}else {
				response.put("success", false);
				response.put("message", "Invalid Arguments");
			}
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			response.put("success", false);
			response.put("message", "Internal Server Error");
		}
		return response;
	}

	// True when a descendant of the batch is already the linked batch or one of its ancestors
	private boolean checkCircularRelationExists(String linkedBatchId, String batchId, Map<String,BaseItem> batchesListStructureMap) throws Exception{

		if(PropertyValidator.isValid(linkedBatchId) && PropertyValidator.isValid(batchId)) {
			// Looked up only to confirm the batch exists; the traversal itself reads the snapshot
			// map.
			BaseItem batch = baseItemRepository.findOne(linkedBatchId);
			if(!PropertyValidator.isValid(batch)){
				throw new KendisException("Batch not found");
			}
			// Collects batchId and its descendants by following active child links through the
			// map.
			List<String> batchListIdsTree1 = getAllNodesOfTreeDfs(batchesListStructureMap, batchesListStructureMap.get(batchId),new HashSet<>(),new ArrayList<>());

			List<String> batchListIdsTree2 = new ArrayList<>();
			// Collects linkedBatchId and its ancestors by following active parent links through
			// the map.
			batchListIdsTree2 = getParentBatchNodes(batchesListStructureMap, batchesListStructureMap.get(linkedBatchId), new ArrayList<>());

			// Any id in both lists means the new link would close a loop. Example: B has child C
			// and C has child D; linking B with D gives {B, C, D} and {D, C, B}, which overlap.
			// Both lists start with their own id, so linking a batch to itself is always refused.
			// The caller passes the would-be parent first, so a parent and a child link are each
			// tested in their own direction.
			for(String id : batchListIdsTree1) {
				if(batchListIdsTree2.contains(id)) {
					return true;
				}
			}
			return false;
		}else {
			throw new KendisException("Mandatory fields missing to link batches");
		}
		
			
	}
	
	/**
	 * Walks upward through active parent links, adding each id once. The contains check on ids
	 * stops repeats when two paths reach the same ancestor, and it ends the walk on a loop.
	 * Parents absent from the map are skipped.
	 */
	private List<String> getParentBatchNodes(Map<String,BaseItem> batchesListStructure, BaseItem node, List<String> ids){
	
		if(ids.contains(node.getId())) return ids;
	
		ids.add(node.getId());
		for(BaseItemLink baseItemLink : node.getBaseItemLinks()) {
			if(PropertyValidator.isValid(baseItemLink.getLinkType()) && 
					baseItemLink.getLinkType().equals(EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType()) && !baseItemLink.isArchive()) {
				BaseItem batch = batchesListStructure.get(baseItemLink.getBaseItemId());
				if(PropertyValidator.isValid(batch))
					getParentBatchNodes(batchesListStructure, batch, ids);
			}
		}
	
		return ids;
	}
	
	/**
	 * Depth-first walk down active child links. Membership in visit follows BaseItem's equals and
	 * hashCode and keeps a node from being expanded twice. Ids come back in visit order, starting
	 * with the node itself.
	 */
	private List<String> getAllNodesOfTreeDfs(Map<String,BaseItem> batchesListStructure, BaseItem node, Set<BaseItem> visit, List<String> batchListIds) throws Exception {
		if(visit.contains(node)) return batchListIds;
	
		visit.add(node);
		batchListIds.add(node.getId());
	
		for(BaseItemLink baseItemLink : node.getBaseItemLinks()) {
			if(PropertyValidator.isValid(baseItemLink.getLinkType()) && 
					baseItemLink.getLinkType().equals(EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType()) && !baseItemLink.isArchive()) {
	
				BaseItem batch = batchesListStructure.get(baseItemLink.getBaseItemId());
				getAllNodesOfTreeDfs(batchesListStructure, batch, visit, batchListIds);
			}
		}
	
		return batchListIds;
	}
	
	/**
	 * Sets a batch's type from its position. With an active parent link, a BATCH_GROUP becomes a
	 * BATCH; without one, a BATCH becomes a BATCH_GROUP. In both cases the item type is reloaded
	 * by the new title, and links of the old type are retyped and saved one by one. Example: a
	 * group that gains a parent becomes a batch, and a batch whose parent links are all archived
	 * becomes a group.
	 */
	public void modifyBatchType(String batchId) throws Exception{
		BaseItem batch = baseItemRepository.findOne(batchId);
		List<BaseItemLink> baseItemLinks = batch.getBaseItemLinks();
		if(PropertyValidator.isValid(baseItemLinks)){
			for(BaseItemLink baseItemLink : baseItemLinks) {
				if(EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType().equals(baseItemLink.getLinkType()) && !baseItemLink.isArchive()) {
					if(EnumBaseItemTypes.BATCH_GROUP.getName().equals(batch.getType())){
						batch.setType(EnumBaseItemTypes.BATCH.getName());
						ItemType itemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH.getName());
						batch.setItemType(itemType);
						baseItemRepository.save(batch);
						for(BaseItemLink link : batch.getBaseItemLinks()) {
							if(PropertyValidator.isValid(link.getType()) && EnumBaseItemTypes.BATCH_GROUP.getName().equals(link.getType())){
								link.setType(EnumBaseItemTypes.BATCH.getName());
								baseItemLinkRepository.save(link);
							}
						}
					}
					// Returns at the first active parent link, whether or not anything changed, so
					// the promotion below is skipped for any batch with an active parent link.
					return;
				}
			}
		}
		
		if(EnumBaseItemTypes.BATCH.getName().equals(batch.getType())){
			batch.setType(EnumBaseItemTypes.BATCH_GROUP.getName());
			ItemType itemType = itemTypeRepository.findByTitle(EnumBaseItemTypes.BATCH_GROUP.getName());
			batch.setItemType(itemType);
			baseItemRepository.save(batch);
			for(BaseItemLink link : batch.getBaseItemLinks()) {
				if(PropertyValidator.isValid(link.getType()) && EnumBaseItemTypes.BATCH.getName().equals(link.getType())){
					link.setType(EnumBaseItemTypes.BATCH_GROUP.getName());
					baseItemLinkRepository.save(link);
				}
			}
		}
		
		return;
	}

	/**
	 * Collects a batch's related records. Active parent and child batches are fetched by id, and
	 * the workspaces for its release-train links are grouped by workspace type title under
	 * "linkedWorkSpaces". The batch's raw links are returned as "baseItemLinks"; a missing batch
	 * gives an empty map.
	 */
	@Override
	public HashMap<String, Object> loadBatchRelationDetails(String objId) throws Exception {
		HashMap<String, Object> response  = new HashMap<>();
		Map<String, List<WorkSpace>> workSpaceMap = new HashMap<>();
		BaseItem batch  = baseItemRepository.findOne(objId);
		if(PropertyValidator.isValid(batch)) {
			List<String> artKeys = new ArrayList<>();
			List<String> linkedChildBatchesIds = new ArrayList<>();
			List<String> linkedParentBatchesIds = new ArrayList<>();
			for(BaseItemLink link : batch.getBaseItemLinks()) {
				
				if(EnumBaseItemLinkTypes.BATCH_TO_BATCH_PARENT.getLinkType().equals(link.getLinkType()) && !link.isArchive()) {
					linkedParentBatchesIds.add(link.getBaseItemId());
				}
				
				if(EnumBaseItemLinkTypes.BATCH_TO_BATCH_CHILD.getLinkType().equals(link.getLinkType()) && !link.isArchive()) {
					linkedChildBatchesIds.add(link.getBaseItemId());
				}
				
				// Release-train links are selected by type, while parent and child links are
				// selected by linkType.
				if("release_train_batch".equals(link.getType()) && !link.isArchive()) {
					artKeys.add(link.getReleaseTrainId());
				}
			}
			
			if(PropertyValidator.isValid(linkedChildBatchesIds)) {
				response.put("linkedChildBatches", baseItemRepository.findByIdIn(linkedChildBatchesIds));
			}
			
			if(PropertyValidator.isValid(linkedParentBatchesIds)) {
				response.put("linkedParentBatches", baseItemRepository.findByIdIn(linkedParentBatchesIds));
			}
			
			if(artKeys.size() > 0) {
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(WorkSpace.class));
				AggregationOptions aggregationOptions = AggregationOptions.builder()
																		  .allowDiskUse(true)
																		  .build();
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
				List<DBObject> pipeline = new ArrayList<DBObject>();
				// The release train ids are matched against the workspace "key" field, limited to
				// the caller's tenant.
				pipeline.add(new BasicDBObject("$match", (new BasicDBObject("key", new BasicDBObject("$in", artKeys)))
						.append("tenant", tenant)));
				// Groups workspaces by their type reference id, converted to a string so it can be
				// looked up through the workspace type repository.
				pipeline.add(new BasicDBObject("$group",
						(new BasicDBObject("_id", new BasicDBObject("$toString", "$type.$id"))).append("data",
								new BasicDBObject("$push", "$$ROOT"))));
				
				Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions);
				while(dbCursor.hasNext()) {
					DBObject dbObject = dbCursor.next();
					String workSpaceTypeId = (String) dbObject.get("_id");
					if(PropertyValidator.isValid(workSpaceTypeId)) {
						WorkSpaceType type = workSpaceTypeRepository.findById(workSpaceTypeId);
						if(PropertyValidator.isValid(type)) {
							List<DBObject> data = (List<DBObject>) dbObject.get("data");
							List<WorkSpace> workSpaces = new ArrayList<>();
							for(DBObject document : data) {
								WorkSpace workSpace = mongoTemplate.getConverter().read(WorkSpace.class, document);
								workSpaces.add(workSpace);
							}
							// Keyed by type title, so when two types share a title only the group
							// read last is kept.
							workSpaceMap.put(type.getTitle(), workSpaces);
						}
					}
				}
			}
			response.put("linkedWorkSpaces", workSpaceMap);
			response.put("baseItemLinks", batch.getBaseItemLinks());
		}
		
		return response;
	}

	/**
	 * Archives the first active "release_train_batch" link for the given train, saves it, and
	 * drops it from the batch's embedded list before saving the batch. When nothing matches,
	 * nothing is saved.
	 */
	@Override
	public void unlinkArtRelation(Map<String, String> request) throws Exception {
		String batchId = request.get("batchId");
		String artId = request.get("releaseTrainId");
		if(PropertyValidator.isValid(batchId) && PropertyValidator.isValid(artId)) {
			BaseItem batch = baseItemRepository.findOne(batchId);
			if(!PropertyValidator.isValid(batch)){
				throw new KendisException("Batch not found");
			}
			
			BaseItemLink baseItemLinkToRemove = null;
			List<BaseItemLink> baseItemLinks = batch.getBaseItemLinks();
			if(PropertyValidator.isValid(baseItemLinks)){
				for(BaseItemLink baseItemLink : baseItemLinks) {
					if("release_train_batch".equals(baseItemLink.getType())
							&& artId.equals(baseItemLink.getReleaseTrainId()) && !baseItemLink.isArchive()) {
						baseItemLink.setArchive(true);
						baseItemLinkRepository.save(baseItemLink);
						baseItemLinkToRemove = baseItemLink;
						break;
					}
				}
			}
			
			if(baseItemLinkToRemove != null) {
				batch.getBaseItemLinks().remove(baseItemLinkToRemove);
				baseItemRepository.save(batch);
			}
		}else {
			throw new KendisException("Invalid Arguments");
		}
		
	}

	/**
	 * Removes the link between two batches in both directions. On each side, the first active link
	 * pointing at the other batch, of any link type, is archived, saved and dropped from that
	 * side's list. linkedBatchType is validated but does not decide which link is removed.
	 */
	@Override
	public void unlinkRelativeBatch(Map<String, String> request) throws Exception {
		String batchId = request.get("batchId");
		String relativeBatchId = request.get("linkedBatchId");
		String linkType = request.get("linkedBatchType");
		BaseItemLink baseItemLinkToRemove = null;
		if(PropertyValidator.isValid(batchId) && PropertyValidator.isValid(relativeBatchId) && PropertyValidator.isValid(linkType)) {

			BaseItem batch = baseItemRepository.findOne(batchId);
			if(!PropertyValidator.isValid(batch)){
				throw new KendisException("Batch not found");
			}

			BaseItem relativeBatch = baseItemRepository.findOne(relativeBatchId);
			if(!PropertyValidator.isValid(relativeBatch)){
				throw new KendisException("Relative Batch not found");
			}

			for(BaseItemLink baseItemLink : batch.getBaseItemLinks()) {
				
				if(relativeBatchId.equals(baseItemLink.getBaseItemId()) && !baseItemLink.isArchive()){
					baseItemLink.setArchive(true);
					baseItemLinkRepository.save(baseItemLink);
					baseItemLinkToRemove = baseItemLink;
					break;
				}
				
			}
			
			if(PropertyValidator.isValid(baseItemLinkToRemove)) {
				batch.getBaseItemLinks().remove(baseItemLinkToRemove);
				baseItemRepository.save(batch);
			}
			
			
			for(BaseItemLink baseItemLink : relativeBatch.getBaseItemLinks()) {
				
				if(batchId.equals(baseItemLink.getBaseItemId()) && !baseItemLink.isArchive()){
					baseItemLink.setArchive(true);
					baseItemLinkRepository.save(baseItemLink);
					baseItemLinkToRemove = baseItemLink;
					break;
				}
				
			}
			
			if(PropertyValidator.isValid(baseItemLinkToRemove)) {
				relativeBatch.getBaseItemLinks().remove(baseItemLinkToRemove);
				baseItemRepository.save(relativeBatch);
			}
		}else {
			throw new KendisException("Invalid Arguments");
		}		
	}

	/**
	 * Builds a three-level list from links of the given type: the top items that embed those
	 * links, the items they point at, and the items those point at in turn. A second-level item
	 * linked from several top items is attached to each of them. An empty link list returns an
	 * empty list.
	 */
	private List<BaseItem> fetchBatchesList(String type) {
		List<BaseItem> objectiveGroupList = new ArrayList<>();
		ArrayList<ObjectId> objectiveIds = new ArrayList<ObjectId>();

		List<BaseItemLink> baseItemLinks = loadBaseItemLinksByType(type);
		if (baseItemLinks == null || baseItemLinks.size() == 0) {
			return objectiveGroupList;
		} else {
			objectiveGroupList = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinks);
			Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<>();
			for (BaseItem objectiveGroup : objectiveGroupList) {
				for (BaseItemLink link : objectiveGroup.getBaseItemLinks()) {
					if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()) {
						// A second-level id can be shared by several groups, so each id maps to a
						// list of parents. The id list can hold repeats, which the $in query
						// collapses.
						if (!PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId()))) {
							objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<>());
						}

						List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
						objGroups.add(objectiveGroup);
						objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
						objectiveIds.add(new ObjectId(link.getBaseItemId()));
					}
				}
			}

			List<BaseItem> objectivesList = loadBatchesByBaseItemId(objectiveIds);
			Map<String, BaseItem> keyResultMappedByObjective = new HashMap<>();
			List<ObjectId> keyResultsIds = new ArrayList<>();
			for (BaseItem objective : objectivesList) {
				if (PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
					List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
					for (BaseItem parent : parents) {
						setBaseItemInParent(parent, objective);
						// The child's links are collected once per parent, so with two parents the
						// same ids repeat; the map entry is simply overwritten with the same
						// child.
						objective.getBaseItemLinks().forEach(link -> {
							if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId())) {
								keyResultsIds.add(new ObjectId(link.getBaseItemId()));
								keyResultMappedByObjective.put(link.getBaseItemId(), objective);
							}
						});
					}
				}
			}

			List<BaseItem> keyResultsList = loadBatchesByBaseItemId(keyResultsIds);
			keyResultsList.forEach(keyResult -> {
				// As in fetchBatchDetails, only the first embedded link's archive flag decides
				// whether the item is attached.
				if (keyResult.getBaseItemLinks().size() > 0) {
					if (!keyResult.getBaseItemLinks().get(0).isArchive()) {
						setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
					}
				}
			});

			return objectiveGroupList;
		}
	}

	/**
	 * Loads the items referenced by the batch's active links through itemId, one query per link,
	 * and stores them on the batch with their ids and per-link data. Items of type "Feature" also
	 * get their child items. Ids whose item is not found still appear in linkedItemsIds.
	 */
	private void fetchLinkedItems(BaseItem objective) {
		List<String> linkedItemIds = new ArrayList<>();
		List<Item> linkedItems = new ArrayList<>();
		Map<String, Object> linkedItemsById = new HashMap<>();
		if (PropertyValidator.isValid(objective.getBaseItemLinks()) && objective.getBaseItemLinks().size() > 0) {
			objective.getBaseItemLinks().forEach(link -> {
				if (PropertyValidator.isValid(link.getItemId()) && !link.isArchive()) {
					linkedItemIds.add(link.getItemId());
					Item item = getItem(link.getItemId());
					if (PropertyValidator.isValid(item)) {
						linkedItems.add(item);
						if (item.getType().equals("Feature")) {
							item.setSubItems(fetchChildItemsOrUserStories(item.getId()));
						}
						// Only the entry for this link's own itemId is copied from the link's map.
						if (link.getLinkedItemById() != null)
							linkedItemsById.put(link.getItemId(), link.getLinkedItemById().get(link.getItemId()));
					}
				}
			});
		}
		objective.setLinkedItems(linkedItems);
		objective.setLinkedItemsIds(linkedItemIds);
		objective.setLinkedItemsById(linkedItemsById);

	}

	/**
	 * Returns the three-level list built from non-archived "Batch" links, under "objectiveGroups".
	 */
	@Override
	public HashMap<String, Object> loadBatchesListBySessionId(String sessionId) {
		try {
			HashMap<String, Object> responseData = new HashMap<>();
			List<BaseItem> BatchesList = fetchBatchesList("Batch");
			responseData.put("objectiveGroups", BatchesList);
			return responseData;

		} catch (KendisException e) {
			throw e;
		} catch (Exception e) {
			throw new KendisException("Internal Server Error------" + e.getMessage());
		}
	}

	/**
	 * Loads items whose parent reference id equals id, with a projection of display and sync
	 * fields. A non-hex id makes the ObjectId constructor throw IllegalArgumentException.
	 */
	@Override
	public List<Item> fetchChildItemsOrUserStories(String id) {
		Query query = new Query();
		query.fields().include("title").include("key").include("type").include("storyPoints").include("tfsId")
				.include("kendisKey").include("tfsURL").include("status").include("teamContainers").include("jiraId")
				.include("jiraKey").include("jiraUrl").include("tfsItemTypeIcon").include("jiraIssueTypeId").include("jiraFieldByKey");
		query.addCriteria(Criteria.where("parent.$id").is(new ObjectId(id)));
		return mongoTemplate.find(query, Item.class);
	}

	/**
	 * Same filter as loadBaseItemLinksByType: non-archived links whose type equals the argument.
	 */
	private List<BaseItemLink> loadBaseItemLinksBySessionIdAndType(String batch) {
		Query query = new Query();
		query.addCriteria(Criteria.where("type").is(batch));
		query.addCriteria(Criteria.where("archive").is(false));
		return mongoTemplate.find(query, BaseItemLink.class);
	}

	/**
	 * Non-archived "release_train_batch" links for one release train; these mark the roots of the
	 * tree view.
	 */
	private List<BaseItemLink> loadBaseItemLinksByReleasaeTrainIdAndType(String releasaeTrainId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("type").is("release_train_batch"));
		query.addCriteria(Criteria.where("releaseTrainId").is(releasaeTrainId));
		query.addCriteria(Criteria.where("archive").is(false));
		return mongoTemplate.find(query, BaseItemLink.class);
	}

	/**
	 * Queries base items, not link documents: the non-archived items whose type is in the given
	 * list.
	 */
	private List<BaseItem> loadBaseItemLinksBySessionIdAndTypes(List<String> types) {
		Query query = new Query();
		query.addCriteria(Criteria.where("type").in(types));
		query.addCriteria(Criteria.where("archive").is(false));
		return mongoTemplate.find(query, BaseItem.class);
	}
	
	/**
	 * Projects only id, title, key and type, so the other fields of the returned items are unset.
	 */
	private List<BaseItem> getBatchListForObjectiveRelationView(List<String> batchItemTypes) {
		Query query = new Query();
		query.fields().include("id")
					  .include("title")
					  .include("key")
					  .include("type");
		query.addCriteria(Criteria.where("type").in(batchItemTypes));
		query.addCriteria(Criteria.where("archive").is(false));
	
		return mongoTemplate.find(query, BaseItem.class);
	}

	/**
	 * A single-id lookup written as $in; findOne returns null when the item does not exist.
	 */
	private Item getItem(String id) {
		Query query = new Query();
		query.fields().include("title").include("key").include("type").include("storyPoints").include("tfsId")
				.include("kendisKey").include("tfsURL").include("status").include("teamContainers").include("jiraId")
				.include("jiraKey").include("jiraUrl").include("sessionBoards").include("tfsItemTypeIcon").include("jiraIssueTypeId").include("jiraFieldByKey");
		query.addCriteria(Criteria.where("_id").in(new Object[] { new ObjectId(id) }));
		return mongoTemplate.findOne(query, Item.class);
	}

	/**
	 * Creates and saves a workflow of type "batch_group" with the shared default statuses. The
	 * workflow is saved before the statuses that reference it.
	 */
	@Override
	public WorkFlow createDefaultBatchGroupWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Batch Group Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType("batch_group");

		ArrayList<Status> statusList = new ArrayList<>();

		creatBatchesWorkFlows(statusList, defaultScheme);

		defaultScheme = this.workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	private void creatBatchesWorkFlows(ArrayList<Status> statusList, WorkFlow defaultScheme) {
		try {
			Status status = new Status();
			status.setCategory("ToDo");
			status.setArchive(false);
			status.setWorkFlow(defaultScheme);
			status.setTitle("Draft");
			statusList.add(status);

			ArrayList<String> InProgressStatuses = new ArrayList<>();
			InProgressStatuses.add("In Progress");
			InProgressStatuses.add("On Track");
			InProgressStatuses.add("Off Track");
			InProgressStatuses.add("At Risk");

			for (int i = 0; i < InProgressStatuses.size(); i++) {
				status = new Status();
				status.setCategory("InProgress");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle(InProgressStatuses.get(i));
				statusList.add(status);
			}

			status = new Status();
			status.setCategory("Done");
			status.setArchive(false);
			status.setWorkFlow(defaultScheme);
			status.setTitle("Closed");
			statusList.add(status);
		} catch (Exception e) {

			LOGGER.error("Error occurred while batch workflow creating -> ", e);
		}

	}

	/**
	 * Same as the group variant, but with workflow type "Batch".
	 */
	@Override
	public WorkFlow createDefaultBatchWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Batch Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType("Batch");

		ArrayList<Status> statusList = new ArrayList<>();

		creatBatchesWorkFlows(statusList, defaultScheme);

		defaultScheme = this.workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);

		return defaultScheme;
	}
	
	/**
	 * Copies only baseItemId, linkType and releaseTrainId, so the results have no id and
	 * linkBackLogItemToBatch treats each entry as a new link.
	 */
	private List<BaseItemLink> convertBaseItemLinkDTOToBaseItemLinkList(List<BaseItemLinkDTO> baseItemLinkDTO) {
		List<BaseItemLink> baseItemLinks = new ArrayList<>();
		for(BaseItemLinkDTO linkDTO : baseItemLinkDTO) {
			BaseItemLink baseItemLink = new BaseItemLink();
			baseItemLink.setBaseItemId(linkDTO.getBaseItemId());
			baseItemLink.setLinkType(linkDTO.getLinkType());
			baseItemLink.setReleaseTrainId(linkDTO.getReleaseTrainId());
			baseItemLinks.add(baseItemLink);
		}
		
		return baseItemLinks;
	}

	/**
	 * Two-phase move over DTOs, matching moveItemLinks. It links to every destination, then
	 * unlinks from the source batch keyed in the map, but only if no linking failed. The response
	 * carries "failedBatches".
	 */
	@Override
	public Map<String, Object> moveBulkItems(BaseItemBulkItemsDTO baseItemBulkItemsDTO) throws Exception {
		Map<String,Object> response = new HashMap<>();
		try {
			List<String> failedBatches = new ArrayList<>();
			boolean isfailedLinking = false;
			
			for (Map.Entry<String, List<BaseItemLinkDTO>> entry : baseItemBulkItemsDTO.getBaseItemLinksMap().entrySet()) {
				List<BaseItemLinkDTO> links = entry.getValue();
				for (String batchId : baseItemBulkItemsDTO.getDestinationBatchIds()) {
					try {
						// Converted inside the destination loop, so each destination gets fresh
						// link objects; linkBackLogItemToBatch changes the linkType on the objects
						// it receives.
						linkBackLogItemToBatch(convertBaseItemLinkDTOToBaseItemLinkList(links), batchId);
					} catch (Exception e) {
						LOGGER.error("error occured while linking items with batch-id : "+batchId, e);
						failedBatches.add(batchId);
						isfailedLinking = true;
					}
				}
			}

			response.put("failedBatches", failedBatches);
			
			if(!isfailedLinking) {
				for (Map.Entry<String, List<BaseItemLinkDTO>> entry : baseItemBulkItemsDTO.getBaseItemLinksMap().entrySet()) {
					String batchId = entry.getKey();
					List<BaseItemLinkDTO> links = entry.getValue();
		
					for (BaseItemLinkDTO link : links) {
						String backlogItemId = link.getBaseItemId();
						try {
							unlinkBackLogItemFromBatch(backlogItemId, batchId);
						}catch(Exception e) {
							LOGGER.error("error occurred while linking items with batch-id : "+batchId, e);
						}
					}
				}
			}
			
			return response;
		}catch (Exception e) {
			LOGGER.error("Error occurred while moving bulk items -> ",e);
			throw e;
		}
	}

	/**
	 * Builds progress series for a batch over a date range. Inputs are parsed from the request
	 * map, and the range is validated, clamped to the first base-item sync, and snapped to
	 * interval boundaries before going to the time-series repository. Batch ids found anywhere in
	 * the nested result feed the progress calculation, and series are produced per item id.
	 * Invalid input returns only "errorCase" set to true.
	 */
	@Override
	public Map<String, Object> createDataForBatchesProgress(Map<String, Object> requestStr) throws Exception {
			Map<String, Object> resultMap = new HashMap<>();
			boolean includeSubBatches = false;
			String interval = "";
			Date startDate = null;
			Date endDate = null;
			String batchId = "";
			String progressCriteria = "";
			String levelSelection = "";
			if (PropertyValidator.isValid(requestStr.get("interval"))) {
				interval = (String) requestStr.get("interval");
			}

			if (PropertyValidator.isValid(requestStr.get("includeSubBatches"))) {
				// The value is cast to boolean, so a non-Boolean value such as a string throws
				// ClassCastException.
				includeSubBatches = (boolean) requestStr.get("includeSubBatches");
			}

			if (PropertyValidator.isValid(requestStr.get("batchId"))) {
				batchId = (String) requestStr.get("batchId");
			}

			if (PropertyValidator.isValid(requestStr.get("interval"))) {
				interval = (String) requestStr.get("interval");
			}

			if (PropertyValidator.isValid(requestStr.get("progressCriteria"))) {
				progressCriteria = (String) requestStr.get("progressCriteria");
			}

			if (PropertyValidator.isValid(requestStr.get("levelSelection"))) {
				levelSelection = (String) requestStr.get("levelSelection");
			}

			if (PropertyValidator.isValid(requestStr.get("startDate"))) {
				String dateString = (String) requestStr.get("startDate");
				// Dates are ISO "yyyy-MM-dd". The start becomes midnight and the end becomes the
				// last instant of its day, both in the server's default zone, so a one-day range
				// covers the whole day.
				LocalDate localDate = LocalDate.parse(dateString);
				LocalDateTime dateTimeAtEndOfPreviousDay = localDate.atTime(LocalTime.MIN);
				startDate = Date.from(dateTimeAtEndOfPreviousDay.atZone(ZoneId.systemDefault()).toInstant());
			}
			if (PropertyValidator.isValid(requestStr.get("endDate"))) {
				String dateString = (String) requestStr.get("endDate");
				LocalDate localDate = LocalDate.parse(dateString);
				LocalDateTime dateTimeAtEndOfCurrentDay = localDate.atTime(LocalTime.MAX);
				endDate = Date.from(dateTimeAtEndOfCurrentDay.atZone(ZoneId.systemDefault()).toInstant());
			}

			if (!PropertyValidator.isValid(startDate) || !PropertyValidator.isValid(endDate) || endDate.before(startDate)) {
				resultMap.put("errorCase", true);
				return resultMap;
			}

			Date today = new Date();
			// A start later than the current moment is also rejected.
			if (!PropertyValidator.isValid(startDate) || !PropertyValidator.isValid(endDate) || endDate.before(startDate) || startDate.after(today)) {
				resultMap.put("errorCase", true);
				return resultMap;
			}

			// With a sync record, a range that starts before the sync time and ends after it is
			// moved to start at the sync time; a range that starts later is left as it is. Without
			// a record, the requested start serves as the sync date.
			TimeSeriesSyncStatus baseItemSyncStatus = timeSeriesSyncStatusRepository.findByItemType("baseItem");
			Date syncDate = null;
			if (null != baseItemSyncStatus) {
				syncDate = baseItemSyncStatus.getCreatedOn();
				if (startDate.before(syncDate) && endDate.after(syncDate)) {
					startDate = syncDate;
				}
			} else {
				syncDate = startDate;
			}

			TimeSeriesUtils timeSeriesUtils = new TimeSeriesUtils(mongoTemplate,statusRepository);
			List<Date> intervalDates = timeSeriesUtils.divideIntervals(startDate, endDate, interval);
			// The range is replaced by the first and last boundaries from divideIntervals, so the
			// queries follow the interval grid.
			startDate = intervalDates.get(0);
			endDate = intervalDates.get(intervalDates.size()-1);
			
			Map<String, Object> timeSeriesDataMap = timeSeriesRepository.getItemsForBatchProgress(interval, startDate, endDate, 
					intervalDates, includeSubBatches, batchId, progressCriteria, levelSelection, syncDate);
			
			Map<Date, Map<String, BaseItem>> itemData = (Map<Date, Map<String, BaseItem>>) timeSeriesDataMap.get("datedBatchesMap");

			// The repository can flag an error itself, in which case only that flag is returned.
			if (timeSeriesDataMap.containsKey("errorCase")) {
				boolean errorCase = (boolean) timeSeriesDataMap.get("errorCase");
				if (errorCase) {
					resultMap.put("errorCase", errorCase);
					return resultMap;
				}
			}
			
			Set<String> allBatchIds = new HashSet<>();
			
			// Collects ids from each dated snapshot, including batches nested inside others, so
			// the progress step sees the full set.
			for (Map.Entry<Date, Map<String, BaseItem>> entry : itemData.entrySet()) {
				Map<String, BaseItem> batchEntry = entry.getValue();
				findAllBatchIds(batchEntry, allBatchIds);
			}

			Map<String, Object> datedProgressMap = timeSeriesRepository.calculateProgressForBatches(itemData, progressCriteria, intervalDates, includeSubBatches, allBatchIds);
			Map<Date, Map<String, Object>> progressMap = (Map<Date, Map<String, Object>>) datedProgressMap.get("datedProgressMap");
			Map<String, String> itemIds = (Map<String, String>) timeSeriesDataMap.get("itemKeys");
			Map<String, String> itemTitles = (Map<String, String>) timeSeriesDataMap.get("itemTitles");
			// Series are keyed by the ids in "itemKeys".
			Map<String, Object> seriesMap = timeSeriesUtils.getSeriesForBatches(progressMap, itemIds.keySet(), intervalDates);
			Map<String, List<Integer>> series = (Map<String, List<Integer>>) seriesMap.get("series");
			resultMap.put("errorCase", false);
			resultMap.put("itemIdsMap", itemIds);
			resultMap.put("itemTitlesMap", itemTitles);
			resultMap.put("progress", datedProgressMap);
			resultMap.put("intervals", interval);
			resultMap.put("intervalDates", intervalDates);
			resultMap.put("series", series);
			
			return resultMap;
	}

	/**
	 * Returns a freshly built, fixed list of default field definitions for a batch, in display
	 * order, so callers can change it without affecting later calls.
	 */
	@Override
	public List<Fields> fetchFieldsForBatch() throws Exception {
		List<Fields> fields = new ArrayList<>();
		fields.add(new Fields("1", "Title", EnumFieldTypes.TEXT_FIELD.getFieldType(), null, false, true, false, false, null, null, null));
		fields.add(new Fields("2", "Brief Overview & Business Goals", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "brief-overview.svg"));
		fields.add(new Fields("3", "Impact & Business Benefits", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "impact-business-benefits.svg"));
		fields.add(new Fields("4", "Scope & Exclusions", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "scope-exclusions.svg"));
		fields.add(new Fields("7", "Key Dependencies", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "key-dependencies.svg"));
		fields.add(new Fields("5", "Assumptions", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "assumptions.svg"));
		fields.add(new Fields("1", "Status", EnumFieldTypes.STATUS.getFieldType(), new ArrayList<>(), false, false, false, false, null, null, "status.svg"));
		fields.add(new Fields("2", "Responsibles", EnumFieldTypes.USER_PICKER.getFieldType(), null, false, false, false, false, null, null, "responsible.svg"));
		fields.add(new Fields("2", "Start Date", EnumFieldTypes.DATE_PICKER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("2", "End Date", EnumFieldTypes.DATE_PICKER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("6", "Business Case & Investments", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "business-case-investments.svg"));
		fields.add(new Fields("8", "Delivery Outline", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "delivery-outline.svg"));
		return fields;
	}

	/**
	 * Default field definitions for a batch group, adding color and icon fields; the status entry
	 * gives its type as the literal "status".
	 */
	@Override
	public List<Fields> fetchFieldsForBatchGroup() throws Exception {
		List<Fields> fields = new ArrayList<>();
		fields.add(new Fields("1", "Title", EnumFieldTypes.TEXT_FIELD.getFieldType(), null, false, true, false, false, null, null, null));
		fields.add(new Fields("3", "Color", EnumFieldTypes.COLOR_PICKER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("4", "Icon", EnumFieldTypes.IMAGE_UPLOADER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("5", "Brief Overview & Business Goals", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "brief-overview.svg"));
		fields.add(new Fields("3", "Impact & Business Benefits", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "impact-business-benefits.svg"));
		fields.add(new Fields("7", "Key Dependencies", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "key-dependencies.svg"));
		fields.add(new Fields("5", "Assumptions", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "assumptions.svg"));
		fields.add(new Fields("1", "Status", "status", new ArrayList<>(), false, false, false, false, null, null, "status.svg"));
		fields.add(new Fields("6", "Responsibles", EnumFieldTypes.USER_PICKER.getFieldType(), null, false, false, false, false, null, null, "responsible.svg"));
		fields.add(new Fields("2", "Start Date", EnumFieldTypes.DATE_PICKER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("2", "End Date", EnumFieldTypes.DATE_PICKER.getFieldType(), null, false, false, false, false, null, null, null));
		fields.add(new Fields("4", "Scope & Exclusions", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "scope-exclusions.svg"));
		fields.add(new Fields("6", "Business Case & Investments", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "business-case-investments.svg"));
		fields.add(new Fields("8", "Delivery Outline", EnumFieldTypes.SIMPLE_EDITOR.getFieldType(), null, false, false, false, false, null, null, "delivery-outline.svg"));
		return fields;
	}
	
	/**
	 * True when no template exists for the type or when the found template's configured field list
	 * is empty.
	 */
	@Override
	public boolean isConfiguredFieldEmptyForFieldTemplate(String type) {
		return fieldTemplateRepository.findFirstByType(type)
				.map(ft -> ft.getConfiguredFields().isEmpty())
				.orElse(true);
	}
	
	/**
	 * Stores the completion criteria under the "selectedCriteria" key of the batch's fields map.
	 * An unchanged value returns without saving, and invalid arguments return an empty map.
	 */
	@Override
	public HashMap<String, Object> saveBatchCompletionCriteria(String batchId, String criteria) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		if (PropertyValidator.isValid(batchId) && PropertyValidator.isValid(criteria)) {
			BaseItem batch = baseItemRepository.findOne(batchId);
			if (batch.getFields().containsKey("selectedCriteria")) {
				if (batch.getFields().get("selectedCriteria").equals(criteria)) {
					response.put("savedCriteria", batch.getFields().get("selectedCriteria"));
					return response;
				}
			}
			
			batch.getFields().put("selectedCriteria", criteria);
			batch = baseItemRepository.save(batch);
			response.put("savedCriteria", batch.getFields().get("selectedCriteria"));
		}
		return response;
	}
	
	/**
	 * Adds the keys of this map and then, recursively, those of each item's nested
	 * getBaseItemsMap. Example: A holding a nested map with B gives {A, B}.
	 */
	private void findAllBatchIds(Map<String, BaseItem> batches, Set<String> allBatchIds) throws Exception {
		allBatchIds.addAll(batches.keySet());
		
		for(BaseItem entry : batches.values()) {
			findAllBatchIds(entry.getBaseItemsMap(), allBatchIds);
		}
		
	}

}
