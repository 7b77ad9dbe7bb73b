package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.Fields;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private PushResponseRepository pushResponseRepository;
	
	/**
	 * Records a finished request carrying an error. "completed" is set both in the data and on the
	 * response flag.
	 */
	private void sendErrorResult(final String requestId,final String errorMessage) throws Exception 
	{
		HashMap<String, Object> dataMap = new HashMap<>() ;
		dataMap.put("error", errorMessage) ;
		dataMap.put("completed", true) ;

		PushResponse pushResponse = new PushResponse() ;
		pushResponse.setRequestId(requestId) ;
		pushResponse.setResponseCompleted(Boolean.TRUE) ;
		pushResponse.setData(dataMap) ;
		pushResponse.setContentType("JSON") ;
		pushResponseRepository.save(pushResponse)  ;
	}
	
	

	/**
	 * Resolves the requested columns, then builds the export in the requested format. It returns
	 * srcPath and name for the generated file.
	 */
	private HashMap<String, Object> exportThing(HashMap<String, Object> data, String format, Object columns, HashMap<String, Object> progressData, String requestId, String sessionId, String exportName, String viewId, String collectionId) throws Exception 
	{
		HashMap<String, Object> exportResult = new HashMap<>();
		
		// Handle columns parameter: if "default", use all available columns except description; otherwise, use selected columns
		List<HashMap<String, Object>> selectedColumns = new ArrayList<>();
		
		// "default" means every column except description. A null value, a non-list value, or a
		// list that fails validation leaves no columns, which produces an export with no headers
		// and no rows.
		if ("default".equals(columns)) {
			selectedColumns = getAllAvailableExportColumns(true); // Pass true to leave out the description column
		} else if (columns instanceof List) {
			// Handle list of column keys (strings)
			List<String> columnKeys = (List<String>) columns;
			
			// If columns is an empty list, treat as if no columns selected
			if (columnKeys.isEmpty()) {
				selectedColumns = new ArrayList<>(); // Empty columns list - no columns selected
			}
			// If columns are provided and valid, use them
			else if (PropertyValidator.isValid(columnKeys)) {
				selectedColumns = convertStringListToColumnObjects(columnKeys, viewId, collectionId);
			}
		}
		
		// Any format other than "csv", including null, is exported as Excel.
		if ("xls".equals(format) || "excel".equals(format)) {
			exportResult = exportToExcel(data, selectedColumns, progressData, requestId, sessionId, exportName);
		} else if ("csv".equals(format)) {
			exportResult = exportToCSV(data, selectedColumns, progressData, requestId, sessionId, exportName);
		} else {
			// Default to Excel
			exportResult = exportToExcel(data, selectedColumns, progressData, requestId, sessionId, exportName);
		}
		
		return exportResult;
	}

	private List<HashMap<String, Object>> getAllAvailableExportColumns() throws Exception {
		return getAllAvailableExportColumns(false); // Default: normal behavior
	}

	private List<HashMap<String, Object>> getAllAvailableExportColumns(boolean markAllAsHidden) throws Exception {
		List<HashMap<String, Object>> allColumns = new ArrayList<>();

		// Define all available export columns
		String[][] columnData = {
			{"hLevel", "H-Level"},
			{"hType", "H-Type"},
			{"itemId", "Item ID"},
			{"title", "Title"},
			{"description", "Description"},
			{"immediateParentId", "Immediate Parent ID"},
			{"immediateParentType", "Immediate Parent Type"},
			{"objectiveGroupName", "Objective Group Name (L1)"},
			{"timePeriod", "Time Period"},
			{"endTimePeriod", "End Time Period"},
			{"status", "Status"},
			{"progress", "Progress (%)"},
			{"progressCriteria", "Progress Criteria"},
			{"association", "Association"},
			{"startDate", "Start Date"},
			{"endDate", "End Date"},
			{"lastUpdated", "Last Updated"},
			{"responsible", "Responsible"},
			{"objType", "OBJ Type"},
			{"krProgressCriteria", "KR Progress Criteria"},
			{"linkedItems", "Linked Items"},
			{"krStartValue", "KR start value"},
			{"krTargetValue", "KR Target Value"},
			{"krProgress", "KR progress"},
			{"lastComment", "Last Comment"},
			{"lastCommentOn", "Last Comment On"}
		};

		for (String[] column : columnData) {
			// Skip description column if excluding it for all columns mode
			if (markAllAsHidden && "description".equals(column[0])) {
				continue;
			}

			HashMap<String, Object> columnObj = new HashMap<>();
			columnObj.put("key", column[0]);
			columnObj.put("title", column[1]);
			allColumns.add(columnObj);
		}

		return allColumns;
	}

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	/**
	 * Turns requested keys into key/title column objects in request order. Titles come from the
	 * fixed columns plus the custom fields of the view or collection layout.
	 */
	private List<HashMap<String, Object>> convertStringListToColumnObjects(List<String> columnKeys, String viewId, String collectionId) throws Exception {
		List<HashMap<String, Object>> columnObjects = new ArrayList<>();

		// Get predefined column mapping
		List<HashMap<String, Object>> allColumns = getAllAvailableExportColumns();

		// Create a mapping from internal keys to descriptive titles
		Map<String, String> keyToTitleMap = new HashMap<>();
		for (HashMap<String, Object> column : allColumns) {
			String key = (String) column.get("key");
			String title = (String) column.get("title");
			keyToTitleMap.put(key, title);
		}

		// Add custom field titles based on viewId or collectionId
		if (PropertyValidator.isValid(viewId)) {
			// Get custom fields from ObjectiveLayout by viewId
			ObjectiveCustomView objectiveCustomView = objectiveCustomViewRepository.findOne(viewId);
			if (objectiveCustomView != null && objectiveCustomView.getObjectiveLayout() != null &&
				objectiveCustomView.getObjectiveLayout().getFields() != null) {
				for (FieldEntity fieldEntity : objectiveCustomView.getObjectiveLayout().getFields()) {
					if (fieldEntity != null && fieldEntity.getField() != null) {
						Fields field = fieldEntity.getField();
						// Custom column keys take the form "customField-<field id>". Requested
						// keys must use this form to get the field's title.
						String fieldKey = "customField-" + field.getId();
						String fieldTitle = field.getTitle() != null ? field.getTitle() : field.getId();
						keyToTitleMap.put(fieldKey, fieldTitle);
					}
				}
			}
		} else if (PropertyValidator.isValid(collectionId)) {
			// Get custom fields from WorkSpace ObjectiveLayout by collectionId
			WorkSpace workSpace = workSpaceRepository.findById(collectionId);
			if (workSpace != null && workSpace.getObjectiveLayout() != null &&
				workSpace.getObjectiveLayout().getFields() != null) {
				for (FieldEntity fieldEntity : workSpace.getObjectiveLayout().getFields()) {
					if (fieldEntity != null && fieldEntity.getField() != null) {
						Fields field = fieldEntity.getField();
						String fieldKey = "customField-" + field.getId();
						String fieldTitle = field.getTitle() != null ? field.getTitle() : field.getId();
						keyToTitleMap.put(fieldKey, fieldTitle);
					}
				}
			}
		}

		// Ensure endTimePeriod is included whenever timePeriod is present
		boolean hasTimePeriod = columnKeys.contains("timePeriod");
		boolean hasEndTimePeriod = columnKeys.contains("endTimePeriod");

		for (String key : columnKeys) {
			HashMap<String, Object> columnObj = new HashMap<>();
			columnObj.put("key", key);
			// Look up the descriptive title, fallback to key if not found
			String title = keyToTitleMap.getOrDefault(key, key);
			columnObj.put("title", title);
			columnObjects.add(columnObj);

			// If timePeriod is present but endTimePeriod is not, add endTimePeriod
			if ("timePeriod".equals(key) && !hasEndTimePeriod) {
				HashMap<String, Object> endTimePeriodObj = new HashMap<>();
				endTimePeriodObj.put("key", "endTimePeriod");
				endTimePeriodObj.put("title", keyToTitleMap.getOrDefault("endTimePeriod", "End Time Period"));
				columnObjects.add(endTimePeriodObj);
			}
		}

		return columnObjects;
	}

	private HashMap<String, Object> exportToExcel(HashMap<String, Object> data, List<HashMap<String, Object>> columns, HashMap<String, Object> progressData, String requestId, String sessionId, String exportName) throws Exception {
		// Create headers and items arrays
		List<Map<String, String>> headers = prepareExportHeaders(columns);
		List<HashMap<String, Object>> items = processObjectiveGroupsForExport(data, columns, progressData, requestId, sessionId);

		HashMap<String, Object> requestBody = prepareExportRequestBody(headers, items, exportName);

		// Call exportService.exportChartDetail with xlsx format
		ResponseEntity<Object> response = exportService.exportChartDetail("xlsx", requestBody);

		// Get the response body
		HashMap<String, Object> responseBody = (HashMap<String, Object>) response.getBody();
		return handleExportResponse(responseBody, "xlsx");
	}

	private HashMap<String, Object> exportToCSV(HashMap<String, Object> data, List<HashMap<String, Object>> columns, HashMap<String, Object> progressData, String requestId, String sessionId, String exportName) throws Exception {
		List<Map<String, String>> headers = prepareExportHeaders(columns);
		List<HashMap<String, Object>> items = processObjectiveGroupsForExport(data, columns, progressData, requestId, sessionId);

		HashMap<String, Object> requestBody = prepareExportRequestBody(headers, items, exportName);

		// Call exportService.exportChartDetail with csv format
		ResponseEntity<Object> response = exportService.exportChartDetail("csv", requestBody);

		// Get the response body
		HashMap<String, Object> responseBody = (HashMap<String, Object>) response.getBody();
		return handleExportResponse(responseBody, "csv");
	}

	private List<Map<String, String>> prepareExportHeaders(List<HashMap<String, Object>> columns) throws Exception {
		List<Map<String, String>> headers = new ArrayList<>();

		for (HashMap<String, Object> column : columns) {
			Map<String, String> headerMap = new HashMap<>();
			// "value" must equal the key used in each row map, because that is how a header finds
			// its cell.
			headerMap.put("header", (String) column.get("title"));
			headerMap.put("value", (String) column.get("key"));
			headers.add(headerMap);
		}

		return headers;
	}

	private Map<String, BacklogItem> preFetchBacklogItemsForKRs(List<BaseItem> objectiveGroups) throws Exception {
		Map<String, BacklogItem> backlogItemCache = new HashMap<>();

		// A null or empty list gives an empty cache without touching the repository.
		if (objectiveGroups == null || objectiveGroups.isEmpty()) {
			return backlogItemCache;
		}

		// Traverse the entire structure to find all backlogItem IDs
		Set<String> allBacklogItemIds = new HashSet<>();
		for (BaseItem group : objectiveGroups) {
			collectBacklogItemIdsFromItem(group, allBacklogItemIds);
		}

		// Fetch all backlog items in batches
		if (!allBacklogItemIds.isEmpty()) {
			// Lookups are limited to the logged-in user's tenant. Ids from another tenant never
			// enter the cache.
			String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
			List<String> idList = new ArrayList<>(allBacklogItemIds);
			// Partition into batches of 500
			List<List<String>> batches = ListUtils.partition(idList, 500);
			for (List<String> batch : batches) {
				List<BacklogItem> backlogItems = backlogItemRepository.findExportDataByIdInAndTenant(batch, tenant);
				if (backlogItems != null) {
					for (BacklogItem item : backlogItems) {
						// Returned items without an id cannot be looked up by id, so they are not
						// cached.
						if (item != null && item.getId() != null) {
							backlogItemCache.put(item.getId(), item);
						}
					}
				}
			}
		}

		return backlogItemCache;
	}

	private void collectBacklogItemIdsFromItem(BaseItem item, Set<String> backlogItemIds) throws Exception {
		// An item with no id is skipped together with its whole subtree, so links below it are not
		// collected.
		if (item == null || item.getId() == null) {
			return;
		}

		// Collect from direct links
		if (PropertyValidator.isValid(item.getBaseItemLinks())) {
			for (BaseItemLink link : item.getBaseItemLinks()) {
				// The link type "backLogItem" must match the literal used in
				// processLinkedBacklogItems. Otherwise items are fetched but never exported, or
				// exported without being prefetched.
				if ("backLogItem".equals(link.getLinkType()) && PropertyValidator.isValid(link.getBaseItemId())) {
					backlogItemIds.add(link.getBaseItemId());
				}
			}
		}

		// Recurse through children
		if (PropertyValidator.isValid(item.getBaseItemList())) {
			for (BaseItem childItem : item.getBaseItemList()) {
				collectBacklogItemIdsFromItem(childItem, backlogItemIds);
			}
		}
	}

	/**
	 * Flattens the objective groups into one row per exported item, depth first, and reports
	 * progress after each group.
	 */
	private List<HashMap<String, Object>> processObjectiveGroupsForExport(HashMap<String, Object> data, List<HashMap<String, Object>> columns, HashMap<String, Object> progressData, String requestId, String sessionId) throws Exception {
		List<HashMap<String, Object>> items = new ArrayList<>();
		Map<String, Map<String, Object>> lastCommentMap = new HashMap<>();

		// If no columns are selected, return empty items (headers only)
		if (columns.isEmpty()) {
			LOGGER.info("No columns selected for export - creating empty CSV file");
			return items;
		}

		List<BaseItem> objectiveGroups = (List<BaseItem>) data.get("objectiveGroups");
		// A one-element array is used so every recursive call can increment the same counter,
		// because an int is passed by value.
		int[] rowCounter = {0};

		if (objectiveGroups == null || objectiveGroups.isEmpty()) {
			return items;
		}

		// Pre-fetch all backlog items for KR fields to avoid N+1 queries
		Map<String, BacklogItem> backlogItemCache = preFetchBacklogItemsForKRs(objectiveGroups);
		// The field cache is shared across all groups, so each item type's fields are looked up
		// once per export.
		Map<String, List<Fields>> fieldsCache = new HashMap<>();

		int totalGroups = objectiveGroups.size();
		// Progress range for generation phase: 20% to 90%
		double PROGRESS_START = 20.0;
		double PROGRESS_END = 90.0;
		double PROGRESS_RANGE = PROGRESS_END - PROGRESS_START;
		int processedObjectiveGroups = 0;
		
		// Store BaseItems in memory during processing only
		Map<String, BaseItem> inProgressItemCache = new HashMap<>();
		
		// Process each objective group
		for (BaseItem objectiveGroup : objectiveGroups) {
			String objectiveGroupTitle = objectiveGroup.getTitle() != null ? objectiveGroup.getTitle() : "Unknown";
			String objectiveGroupId = objectiveGroup.getKey();
			
			// Depth 1: Objective Group level
			processBaseItemRecursively(objectiveGroup, null, columns, items, progressData, rowCounter, 1, objectiveGroup, sessionId, null, inProgressItemCache, lastCommentMap, backlogItemCache, fieldsCache);
			
			// Update progress during generation phase within the 20% to 90% range
			// Calculate progress based on processed objective groups within the generation range
			processedObjectiveGroups++;
			// The cast avoids integer division, where 1/3 would give 0. totalGroups is never zero
			// here because an empty list returned earlier.
			double progressRatio = (double) processedObjectiveGroups / totalGroups;
			// Progress maps processed groups onto the 20–90 range. For example, with 3 groups,
			// after the first: 20 + 70 × (1/3) = 43.33, which rounds to 43; after the last it is
			// exactly 90. Math.min keeps it from passing 90.
			int percentComplete = (int) Math.min(PROGRESS_END, Math.round(PROGRESS_START + (PROGRESS_RANGE * progressRatio)));
			sendProgressUpdate(requestId, percentComplete, "Generating export file...");
		}
		
		return items;
	}

	private HashMap<String, Object> prepareExportRequestBody(List<Map<String, String>> headers, List<HashMap<String, Object>> items, String exportName) throws Exception {
		HashMap<String, Object> requestBody = new HashMap<>();
		requestBody.put("headers", headers);
		requestBody.put("items", items);
		requestBody.put("title", exportName);
		return requestBody;
	}

	/**
	 * Get the export name based on collection title, view title, or default fallback
	 */
	private String getExportName(String collectionId, String viewId) throws Exception {
		// If collection is provided, get title from WorkSpace
		if (PropertyValidator.isValid(collectionId)) {
			WorkSpace workSpace = workSpaceRepository.findById(collectionId);
			if (PropertyValidator.isValid(workSpace) && PropertyValidator.isValid(workSpace.getTitle())) {
				return workSpace.getTitle();
			}
		}
		
		// If view is provided, get title from ObjectiveCustomView
		if (PropertyValidator.isValid(viewId)) {
			ObjectiveCustomView objectiveCustomView = objectiveCustomViewRepository.findOne(viewId);
			if (PropertyValidator.isValid(objectiveCustomView) && PropertyValidator.isValid(objectiveCustomView.getTitle())) {
				return objectiveCustomView.getTitle();
			}
		}
		
		// Default fallback
		return "Legacy Global OKRs";
	}

	private HashMap<String, Object> handleExportResponse(HashMap<String, Object> responseBody, String fileExtension) throws Exception {
		HashMap<String, Object> exportResult = new HashMap<>();

		// A result counts as found only when srcPath is present. name is copied even if it is
		// absent.
		if (responseBody != null && responseBody.containsKey("srcPath")) {
			Object srcPath = responseBody.get("srcPath");
			Object name = responseBody.get("name");

			exportResult.put("srcPath", srcPath);
			exportResult.put("name", name);
		} else {
			// Fall back to a timestamp-based file name
			String fileName = new Date().getTime() + "." + fileExtension;
			exportResult.put("srcPath", URLEncoder.encode(fileName, "UTF-8"));
			exportResult.put("name", URLEncoder.encode(fileName, "UTF-8"));
		}

		return exportResult;
	}

	private void processBaseItemRecursively(BaseItem baseItem, BaseItem parentBaseItem, List<HashMap<String, Object>> columns, List<HashMap<String, Object>> items, HashMap<String, Object> progressData, int[] rowCounter, int depth, BaseItem objectiveGroup, String sessionId, BaseItem sharedTop, Map<String, BaseItem> inProgressItemCache, Map<String, Map<String, Object>> lastCommentMap, Map<String, BacklogItem> backlogItemCache, Map<String, List<Fields>> fieldsCache) throws Exception {
		// Archived items are skipped along with their linked backlog rows and all their children.
		if (baseItem == null || baseItem.getId() == null || baseItem.isArchive()) {
			return;
		}

		// Process current item
		processCurrentItemRow(baseItem, parentBaseItem, columns, items, progressData, rowCounter, depth, objectiveGroup, sessionId, lastCommentMap, backlogItemCache, fieldsCache);

		// Process backlog items linked via BaseItemLinks
		processLinkedBacklogItems(baseItem, columns, items, progressData, rowCounter, depth, objectiveGroup, sessionId, lastCommentMap, backlogItemCache, fieldsCache);

		// For KR items, check if target is reached
		if (shouldStopRecursionForKR(baseItem)) {
			return;
		}

		// Determine which children to recurse
		List<BaseItem> childrenToRecurse = getChildrenToRecurse(baseItem, depth, sharedTop);

		// Fetch full data for children if needed
		if (!childrenToRecurse.isEmpty()) {
			fetchAndRecurseOnChildren(childrenToRecurse, baseItem, columns, items, progressData, rowCounter, depth, objectiveGroup, sessionId, inProgressItemCache, lastCommentMap, backlogItemCache, fieldsCache);
		}
	}

	private void processCurrentItemRow(BaseItem baseItem, BaseItem parentBaseItem, List<HashMap<String, Object>> columns, List<HashMap<String, Object>> items, HashMap<String, Object> progressData, int[] rowCounter, int depth, BaseItem objectiveGroup, String sessionId, Map<String, Map<String, Object>> lastCommentMap, Map<String, BacklogItem> backlogItemCache, Map<String, List<Fields>> fieldsCache) throws Exception {
		HashMap<String, Object> row = new HashMap<>();
		// rowId is random, so it differs on every export of the same data.
		row.put("rowId", UUID.randomUUID().toString());

		// Get fields once for this item (optimize from N+1 pattern)
		List<Fields> itemFields = getFieldsWithCache(baseItem, fieldsCache);

		// Process each column
		for (HashMap<String, Object> column : columns) {
			String columnKey = (String) column.get("key");
			Object cellValue = getFieldValue(baseItem, parentBaseItem, columnKey, progressData, depth, objectiveGroup, sessionId, lastCommentMap, backlogItemCache, itemFields);
			row.put(columnKey, cellValue);
		}

		items.add(row);
		rowCounter[0]++;
	}

	private void processLinkedBacklogItems(BaseItem baseItem, List<HashMap<String, Object>> columns, List<HashMap<String, Object>> items, HashMap<String, Object> progressData, int[] rowCounter, int depth, BaseItem objectiveGroup, String sessionId, Map<String, Map<String, Object>> lastCommentMap, Map<String, BacklogItem> backlogItemCache, Map<String, List<Fields>> fieldsCache) throws Exception {
		// Add backlog items to export, one level below the current item
		if (baseItem.getBaseItemLinks() == null || baseItem.getBaseItemLinks().isEmpty()) {
			return;
		}

		List<BaseItemLink> backlogLinks = new ArrayList<>();
		for (BaseItemLink baseItemLink : baseItem.getBaseItemLinks()) {
			if ("backLogItem".equals(baseItemLink.getLinkType())) {
				backlogLinks.add(baseItemLink);
			}
		}

		if (!backlogLinks.isEmpty()) {
			// Backlog rows are placed one level deeper than the item that links them.
			processBacklogItemsByReleaseTrain(backlogLinks, baseItem, columns, items, progressData, rowCounter, depth + 1, objectiveGroup, sessionId, lastCommentMap, backlogItemCache, fieldsCache);
		}
	}

	/**
	 * True only for KR items whose Progress Criteria field holds "Target".
	 */
	private boolean shouldStopRecursionForKR(BaseItem baseItem) throws Exception {
		if (!"KR".equals(baseItem.getType())) {
			return false;
		}

		List<Fields> fields = getFields(baseItem);
		// The field title is matched case-insensitively and only the first match is used. The
		// stored value must equal "Target" exactly, case included.
		Optional<Fields> progressCriteriaField = fields.stream()
			.filter(f -> "Progress Criteria".equalsIgnoreCase(f.getTitle()))
			.findFirst();

		if (progressCriteriaField.isPresent()) {
			Object progressCriteriaValue = baseItem.getFields().get(progressCriteriaField.get().getId());
			return "Target".equals(progressCriteriaValue);
		}

		return false;
	}

	/**
	 * Returns the child items to export below this item. The list is empty when nothing qualifies.
	 */
	private List<BaseItem> getChildrenToRecurse(BaseItem baseItem, int depth, BaseItem objectiveGroup) throws Exception {
		List<BaseItem> childrenToRecurse = new ArrayList<>();

		// Depth 1 walks the item's own children. Deeper levels take children from the third
		// argument instead, dropping any whose id is linked from it as parent_objective,
		// parent_group_objective or child_okr.
		if (depth == 1) {
			// Depth 1: use the item's own baseItemList
			if (PropertyValidator.isValid(baseItem.getBaseItemList())) {
				childrenToRecurse.addAll(baseItem.getBaseItemList());
			}
		} else {
			// Depth 2+: take children from the passed-in item, excluding those linked as parent objectives or child OKRs
			BaseItem idBasedItem = objectiveGroup;
			
			if (PropertyValidator.isValid(idBasedItem)) {
				String objectiveGroupTitle = idBasedItem.getTitle() != null ? idBasedItem.getTitle() : "Unknown";
				String objectiveGroupId = idBasedItem.getKey();
				
				// Define types to filter
				List<String> typesToFilter = Arrays.asList(
					"parent_objective",
					"parent_group_objective",
					"child_okr"
				);

				// Identify baseItemIds to remove based on links
				List<String> baseItemIdsToRemove = new ArrayList<>();
				if (idBasedItem.getBaseItemLinks() != null) {
					for (BaseItemLink link : idBasedItem.getBaseItemLinks()) {
						if (link == null) continue;

						String linkType = link.getLinkType();
						boolean isFilteredType = typesToFilter.contains(linkType);

						if (isFilteredType && link.getBaseItemId() != null) {
							baseItemIdsToRemove.add(link.getBaseItemId());
						}
					}
				}

				// Filter baseItemList
				if (idBasedItem.getBaseItemList() != null) {
					for (BaseItem child : idBasedItem.getBaseItemList()) {
						if (child == null || baseItemIdsToRemove.contains(child.getId())) {
							continue;
						}
						childrenToRecurse.add(child);
					}
				}
			}
		}

		return childrenToRecurse;
	}

}
