package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.projections.BaseItemProjectionBaseItemLinks;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	/**
	 * Concurrent map, so cancelObjectiveExport can set a flag while an export reads it.
	 */
	private final ConcurrentHashMap<String, Boolean> themeExportCancellationFlags = new ConcurrentHashMap<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private ConversationRepository conversationRepository;

	@Override
	public HashMap<String, Integer> getObjectiveGroupLinkedObjectivesCount(List<String> groupIds,
			HashMap<String, Object> requestBody) throws Exception {
		String methodName = "getObjectiveGroupLinkedObjectivesCount";
		LOGGER.debug("{}: Starting filtered count calculation for {} groups", methodName,
				groupIds != null ? groupIds.size() : 0);

		// Early returns for invalid input
		if (!PropertyValidator.isValid(groupIds) || groupIds.isEmpty()) {
			LOGGER.warn("{}: No group IDs provided, returning empty result", methodName);
			return new HashMap<>();
		}

		if (requestBody == null) {
			LOGGER.warn("{}: No request body provided, falling back to unfiltered count", methodName);
			// A missing body means no filters, so the unfiltered overload gives the same answer.
			return getObjectiveGroupLinkedObjectivesCount(groupIds);
		}

		try {
			HashMap<String, Integer> groupLinkedObjectivesCount = new HashMap<>();

			// Build filter context
			FilterContext filterContext = buildFilterContext(requestBody, methodName);

			// Early return optimization: if no filters and no time period filters
			if (shouldUseUnfilteredCount(filterContext, requestBody, methodName)) {
				LOGGER.debug("{}: No filters applied, using optimized unfiltered count", methodName);
				return getObjectiveGroupLinkedObjectivesCount(groupIds);
			}

			// Build objective mapping
			ObjectiveGroupMapping groupMapping = buildObjectiveGroupMapping(groupIds, methodName);
			// Null means no groups were found or the lookup threw. Either way the caller gets an
			// empty map, not the unfiltered fallback.
			if (groupMapping == null) {
				return new HashMap<>();
			}

			// Initialize counters
			initializeGroupCounts(groupMapping.objectiveGroups, groupLinkedObjectivesCount);

			// Apply filters and count
			int totalFilteredCount = applyFiltersAndCount(groupMapping, filterContext, requestBody,
					groupLinkedObjectivesCount, methodName);

			// totalFilteredCount equals the sum of all values in groupLinkedObjectivesCount.
			LOGGER.debug("{}: Completed filtered count calculation. Total objectives after filtering: {}", methodName,
					totalFilteredCount);
			return groupLinkedObjectivesCount;

		} catch (Exception e) {
			LOGGER.error("{}: Error calculating filtered objective counts. Group IDs: {}, Error: {}", methodName,
					groupIds, e.getMessage(), e);
			// Fallback to unfiltered count on any error
			LOGGER.info("{}: Falling back to unfiltered count due to error", methodName);
			// Any failure in the filtered path, including rethrown fetch or time-filter errors,
			// returns the unfiltered count for the same ids.
			return getObjectiveGroupLinkedObjectivesCount(groupIds);
		}
	}

	/**
	 * Any ClassCastException, for example a non-String responsibleFieldId, discards every filter,
	 * not just the bad one. An empty context then reaches shouldUseUnfilteredCount, where only
	 * years or uniqueTags can still force filtering.
	 */
	private FilterContext buildFilterContext(HashMap<String, Object> requestBody, String methodName) {
		try {
			FilterContext ctx;
			if (requestUsesLeveledObjectiveFilters(requestBody)) {
				try {
					ctx = buildLeveledFilterContext(requestBody, "L1-", true);
					resolveStatusFilterTitlesFromIds(ctx);
				} catch (Exception ex) {
					LOGGER.warn("{}: Failed to build L1 leveled filter context, falling back to empty context: {}",
							methodName, ex.getMessage());
					ctx = new FilterContext();
				}
			} else {
				ctx = new FilterContext();
				ctx.responsibles = normalizeIdListForFilters(requestBody.get("responsibles"));
				ctx.statuses = normalizeIdListForFilters(requestBody.get("statuses"));
				resolveStatusFilterTitlesFromIds(ctx);
				ctx.collections = normalizeIdListForFilters(requestBody.get("collections"));
				ctx.teams = normalizeIdListForFilters(requestBody.get("teams"));
				ctx.themes = normalizeIdListForFilters(requestBody.get("themes"));
				ctx.responsibleFieldId = (String) requestBody.get("responsibleFieldId");
				ctx.krResponsibleFieldId = (String) requestBody.get("krResponsibleFieldId");
				// Uses toString, so a non-String value is accepted here. responsibleFieldId and
				// krResponsibleFieldId use casts instead and would throw.
				ctx.objTeamsFieldId = requestBody.get("objTeamsFieldId") != null
						? requestBody.get("objTeamsFieldId").toString()
						: null;
				// The request key is "KRTeamsFieldId", with this capitalisation.
				ctx.krTeamsFieldId = requestBody.get("KRTeamsFieldId") != null
						? requestBody.get("KRTeamsFieldId").toString()
						: null;
				// Stored lowercased, so everything reading ctx.searchQuery sees the lowercase
				// form.
				ctx.searchQuery = requestBody.get("searchQuery") != null
						? ((String) requestBody.get("searchQuery")).toLowerCase()
						: null;
				applyCurrentThemeOnlyFromRequest(requestBody, ctx);
				// A value that is not a Map becomes null instead of throwing. The inner key and
				// list types are not checked here.
				ctx.customFieldFilters = requestBody.get("customFieldFilters") instanceof Map
						? (Map<String, Map<String, List<String>>>) requestBody.get("customFieldFilters")
						: null;
			}

			logActiveFilters(ctx, methodName);
			return ctx;

		} catch (ClassCastException e) {
			LOGGER.warn("{}: Invalid filter parameter types in request body: {}", methodName, e.getMessage());
			return new FilterContext();
		}
	}

	private void logActiveFilters(FilterContext ctx, String methodName) {
		if (LOGGER.isDebugEnabled()) {
			StringBuilder activeFilters = new StringBuilder();
			if (ctx.hasResponsibles())
				activeFilters.append("responsibles(").append(ctx.responsibles.size()).append(") ");
			if (ctx.hasStatuses())
				activeFilters.append("statuses(").append(ctx.statuses.size()).append(") ");
			if (ctx.hasCollections())
				activeFilters.append("collections(").append(ctx.collections.size()).append(") ");
			if (ctx.hasThemes())
				activeFilters.append("themes(").append(ctx.themes.size()).append(") ");
			if (ctx.hasTeams())
				activeFilters.append("teams(").append(ctx.teams.size()).append(") ");
			if (ctx.hasSearchQuery())
				activeFilters.append("search('").append(ctx.searchQuery).append("') ");

			if (activeFilters.length() > 0) {
				LOGGER.debug("{}: Active filters: {}", methodName, activeFilters.toString().trim());
			} else {
				LOGGER.debug("{}: No standard filters active", methodName);
			}
		}
	}

	private boolean shouldUseUnfilteredCount(FilterContext ctx, HashMap<String, Object> requestBody,
			String methodName) {
		// Check if no standard filters are applied
		boolean hasAnyFilters = ctx.hasResponsibles() || ctx.hasStatuses() || ctx.hasCollections() || ctx.hasTeams()
				|| ctx.hasSearchQuery() || ctx.hasThemes() || ctx.hasCustomFieldFilters();

		if (hasAnyFilters) {
			return false;
		}

		// Check if time period filters are applied
		try {
			@SuppressWarnings("unchecked")
			List<Integer> years = (List<Integer>) requestBody.get("years");

			@SuppressWarnings("unchecked")
			List<String> uniqueTags = (List<String>) requestBody.get("uniqueTags");

			boolean hasTimeFilters = PropertyValidator.isValid(years) || PropertyValidator.isValid(uniqueTags);

			if (!hasTimeFilters) {
				return true;
			} else {
				LOGGER.debug("{}: Time period filters detected - years: {}, tags: {}", methodName,
						years != null ? years.size() : 0, uniqueTags != null ? uniqueTags.size() : 0);
				return false;
			}
		} catch (ClassCastException e) {
			LOGGER.warn("{}: Invalid time filter parameter types: {}", methodName, e.getMessage());
			// A cast failure means years or uniqueTags is not a List. Returning false sends the
			// request down the filtered path. The generic cast checks only List, so a list of
			// other element types passes.
			return false; // Assume filters exist if we can't validate them
		}
	}

	private ObjectiveGroupMapping buildObjectiveGroupMapping(List<String> groupIds, String methodName) {
		try {
			List<BaseItemProjectionBaseItemLinks> objectiveGroups = baseItemRepository.findByIdIn(groupIds,
					BaseItemProjectionBaseItemLinks.class);

			if (!PropertyValidator.isValid(objectiveGroups)) {
				LOGGER.warn("{}: No objective groups found for provided IDs", methodName);
				return null;
			}

			Set<String> allObjectiveIds = new HashSet<>();
			Map<String, String> objectiveToGroupMap = new HashMap<>();

			for (BaseItemProjectionBaseItemLinks group : objectiveGroups) {
				if (!PropertyValidator.isValid(group.getBaseItemLinks())) {
					continue;
				}

				int objectiveCount = 0;
				for (BaseItemLink link : group.getBaseItemLinks()) {
					if (isValidObjectiveLink(link)) {
						allObjectiveIds.add(link.getBaseItemId());
						objectiveToGroupMap.put(link.getBaseItemId(), group.getId());
						objectiveCount++;
					}
				}

				LOGGER.debug("{}: Group {} has {} linked objectives", methodName, group.getId(), objectiveCount);
			}

			LOGGER.debug("{}: Built mapping for {} total objectives across {} groups", methodName,
					allObjectiveIds.size(), objectiveGroups.size());

			return new ObjectiveGroupMapping(objectiveGroups, allObjectiveIds, objectiveToGroupMap);

		} catch (Exception e) {
			LOGGER.error("{}: Error building objective group mapping: {}", methodName, e.getMessage(), e);
			return null;
		}
	}

	private boolean isValidObjectiveLink(BaseItemLink link) {
		// Only non-archived CHILD_GROUP_OBJECTIVE links count as group members.
		return PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getLinkType())
				&& link.getLinkType().equals(EnumKendis.CHILD_GROUP_OBJECTIVE.getCode()) && !link.isArchive();
	}

	private void initializeGroupCounts(List<BaseItemProjectionBaseItemLinks> objectiveGroups,
			HashMap<String, Integer> groupLinkedObjectivesCount) {
		for (BaseItemProjectionBaseItemLinks group : objectiveGroups) {
			groupLinkedObjectivesCount.put(group.getId(), 0);
		}
	}

	private int applyFiltersAndCount(ObjectiveGroupMapping groupMapping, FilterContext filterContext,
			HashMap<String, Object> requestBody, HashMap<String, Integer> groupLinkedObjectivesCount, String methodName)
			throws Exception {

		if (groupMapping.allObjectiveIds.isEmpty()) {
			LOGGER.debug("{}: No objectives to filter", methodName);
			return 0;
		}

		// Fetch all linked objectives
		List<BaseItem> objectives;
		try {
			objectives = baseItemRepository.findByIdIn(new ArrayList<>(groupMapping.allObjectiveIds));
			LOGGER.debug("{}: Fetched {} objectives for filtering", methodName, objectives.size());
		} catch (Exception e) {
			LOGGER.error("{}: Error fetching objectives for filtering: {}", methodName, e.getMessage(), e);
			// Rethrown so the outer catch in getObjectiveGroupLinkedObjectivesCount falls back to
			// unfiltered counts. A failure on a single objective below is only logged.
			throw e;
		}

		// Apply time period filtering first
		try {
			// Time-period filtering runs before passesFilter, so the standard filters only see
			// objectives inside the requested periods.
			objectives = filterListOfObjecttivesAccordingToTimePeriods(requestBody, objectives, 1);
			LOGGER.debug("{}: After time period filtering: {} objectives remain", methodName, objectives.size());
		} catch (Exception e) {
			LOGGER.error("{}: Error applying time period filters: {}", methodName, e.getMessage(), e);
			throw e;
		}

		// Apply standard filters and count
		int totalMatches = 0;
		for (BaseItem objective : objectives) {
			try {
				if (passesFilter(objective, filterContext)) {
					// An objective linked from several groups maps only to the group whose link
					// was read last, because put overwrites. It is counted once, for that group
					// alone.
					String groupId = groupMapping.objectiveToGroupMap.get(objective.getId());
					if (groupId != null) {
						groupLinkedObjectivesCount.put(groupId,
								groupLinkedObjectivesCount.getOrDefault(groupId, 0) + 1);
						totalMatches++;
					} else {
						LOGGER.warn("{}: Objective {} passed filters but has no group mapping", methodName,
								objective.getId());
					}
				}
			} catch (Exception e) {
				// A failing objective is left uncounted, and the other counts still stand.
				LOGGER.warn("{}: Error filtering objective {}: {}", methodName, objective.getId(), e.getMessage());
				// Continue processing other objectives
			}
		}

		return totalMatches;
	}

	// Helper class for holding mapping data
	private static class ObjectiveGroupMapping {
		final List<BaseItemProjectionBaseItemLinks> objectiveGroups;
		final Set<String> allObjectiveIds;
		final Map<String, String> objectiveToGroupMap;

		ObjectiveGroupMapping(List<BaseItemProjectionBaseItemLinks> objectiveGroups, Set<String> allObjectiveIds,
				Map<String, String> objectiveToGroupMap) {
			this.objectiveGroups = objectiveGroups;
			this.allObjectiveIds = allObjectiveIds;
			this.objectiveToGroupMap = objectiveToGroupMap;
		}
	}

	@Override
	public void exportTheme(HashMap<String, Object> requestBody, String exportRequestId) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		HashMap<String, Object> completionData = new HashMap<>();

		// Step 1: Initial setup - Start export process
		sendProgressUpdate(exportRequestId, 5, "Starting export process...");
		checkCancellation(exportRequestId);

		// Step 2: Get objective groups
		populateObjectiveGroupData(requestBody, exportRequestId, result, completionData);
		checkCancellation(exportRequestId);

		// Step 3: Parse export parameters
		sendProgressUpdate(exportRequestId, 20, "Preparing export parameters...");
		Map<String, Object> exportParams = parseExportParameters(requestBody);
		String exportType = (String) exportParams.get("exportType");
		Object columnSelection = exportParams.get("columnSelection");
		checkCancellation(exportRequestId);

		String sessionId = (String) requestBody.get("sessionId");
		String collectionId = (String) requestBody.get("collectionId");
		String viewId = (String) requestBody.get("viewId");

		String exportName = getExportName(collectionId, viewId);
		HashMap<String, Object> exportResult = exportThing(result, exportType, columnSelection, completionData, exportRequestId,
				sessionId, exportName, viewId, collectionId);

		sendProgressUpdate(exportRequestId, 100, "Export completed successfully!");
		sendFinalResult(exportRequestId, exportResult);
	}

	private void checkCancellation(String exportRequestId) throws Exception {
		if (Boolean.TRUE.equals(themeExportCancellationFlags.get(exportRequestId))) {
			// finalizeCancellation removes the flag, so a later check for the same id finds
			// nothing. It also writes a completed "cancelled" response for that id.
			finalizeCancellation(exportRequestId);
		}
	}

	private Map<String, Map<String, Object>> fetchLastComments(List<String> entityIds) throws Exception{
		if (entityIds == null || entityIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// Fetch all comments for the given entity IDs, newest first
		List<Conversation> allLastComments = conversationRepository.findByEntityTypeAndEntityIdInExcludingEmoji(
				"BaseItem",
				entityIds,
				new Sort(Sort.Direction.DESC, "createdOn")
		);

		// Group comments by entityId and keep only the first one per entityId
		Map<String, Map<String, Object>> lastCommentMap = new HashMap<>();
		for (Conversation comment : allLastComments) {
			// Works only because the query sorts by createdOn descending. The first comment seen
			// per entityId is its newest, and later, older ones are skipped.
			if (!lastCommentMap.containsKey(comment.getEntityId())) {
				Map<String, Object> commentData = new HashMap<>();
				commentData.put("lastComment", comment.getText());
				commentData.put("lastCommentOn", comment.getCreatedOn());
				lastCommentMap.put(comment.getEntityId(), commentData);
			}
		}

		return lastCommentMap;
	}

	private void populateObjectiveGroupData(HashMap<String, Object> requestBody, String exportRequestId,
											HashMap<String, Object> result, HashMap<String, Object> completionData) throws Exception {
		HashMap<String, Object> loadObjectivesRequestBody = prepareLoadObjectivesRequestBody(requestBody);
		HashMap<String, Object> loadObjectivesList = prepareLoadObjectivesList(requestBody);

		// Load objectives list by object ID
		HashMap<String, Object> responseJson = loadObjectivesListByObjectId(loadObjectivesRequestBody);
		if (responseJson != null && responseJson.containsKey("objectiveGroups")) {
			List<BaseItem> groupList = (List<BaseItem>) responseJson.get("objectiveGroups");
			// These ids from the first load drive both the group fetch and the completion
			// calculation.
			List<String> groupIds = groupList.stream().map(BaseEntity::getId).collect(Collectors.toList());
			loadObjectivesList.put("groupIds", groupIds);
			checkCancellation(exportRequestId);

			// Process objective groups
			sendProgressUpdate(exportRequestId, 10, "Processing objective groups...");
			HashMap<String, Object> groupsResponse = getObjectivesOfSelectedGroup(loadObjectivesList);
			List<BaseItem> groups = (List<BaseItem>) groupsResponse.get("objectiveGroups");
			sortGroupsBySequence(groups);
			result.put("objectiveGroups", groups);
			checkCancellation(exportRequestId);

			// Fetch completion data
			HashMap<String, Object> fetchedCompletionData = fetchCompletionData(requestBody, groupIds);
			completionData.putAll(fetchedCompletionData);
		} else {
			// With no objectiveGroups key, the export gets an empty list and completionData stays
			// empty.
			result.put("objectiveGroups", new ArrayList<>());
		}
	}

	private HashMap<String, Object> fetchCompletionData(HashMap<String, Object> requestBody, List<String> groupIds) throws Exception {
		HashMap<String, Object> completionRequestBody = new HashMap<>();
		// The completion request carries only sessionId and groupIds; no other request filters are
		// passed on.
		completionRequestBody.put("sessionId", requestBody.get("sessionId"));
		completionRequestBody.put("groupIds", groupIds);
		HashMap<String, Object> completionResponse = calculateCompletionForSelectGroups(completionRequestBody);
		return (HashMap<String, Object>) completionResponse.get("completionById");
	}

	private void sortGroupsBySequence(List<BaseItem> groups) throws Exception {
		if (PropertyValidator.isValid(groups)) {
			groups.sort((group1, group2) -> {
				// A null sequence sorts as 0.0, so sequences 2, null and -1 order as -1, null, 2.
				// The list must be mutable.
				Double sequence1 = group1.getSequence() != null ? group1.getSequence().doubleValue() : 0.0;
				Double sequence2 = group2.getSequence() != null ? group2.getSequence().doubleValue() : 0.0;
				return sequence1.compareTo(sequence2);
			});
		}
	}

	private Map<String, Object> parseExportParameters(HashMap<String, Object> requestBody) throws Exception {
		Object typeObject = requestBody.get("type");
		String exportType = null;
		Object columnSelection = null;

		if (typeObject instanceof Map) {
			Map<String, Object> typeMap = (Map<String, Object>) typeObject;
			exportType = (String) typeMap.get("type");
			String selectionType = (String) typeMap.get("selectionType");
			// "default" replaces the column list with that literal string. A non-Map type leaves
			// both exportType and columnSelection null.
			if ("default".equals(selectionType)) {
				columnSelection = "default";
			} else {
				columnSelection = typeMap.get("selectedColumns");
			}
		}

		Map<String, Object> params = new HashMap<>();
		params.put("exportType", exportType);
		params.put("columnSelection", columnSelection);
		return params;
	}

	private HashMap<String, Object> prepareLoadObjectivesRequestBody(Map<String, Object> requestBody) throws Exception {
		// Shallow copy, so removing keys leaves the caller's requestBody intact. exportTheme still
		// reads sessionId, collectionId and viewId from it.
		HashMap<String, Object> loadObjectivesRequestBody = new HashMap<>(requestBody);
		loadObjectivesRequestBody.remove("type");
		loadObjectivesRequestBody.remove("viewType");
		loadObjectivesRequestBody.remove("columnSelection");
		return loadObjectivesRequestBody;
	}

	private HashMap<String, Object> prepareLoadObjectivesList(Map<String, Object> requestBody) throws Exception {
		// Strips more keys than prepareLoadObjectivesRequestBody: requestId, viewId and
		// isMockingMode are also removed before getObjectivesOfSelectedGroup.
		HashMap<String, Object> loadObjectivesList = new HashMap<>(requestBody);
		loadObjectivesList.remove("type");
		loadObjectivesList.remove("viewType");
		loadObjectivesList.remove("columnSelection");
		loadObjectivesList.remove("requestId");
		loadObjectivesList.remove("viewId");
		loadObjectivesList.remove("isMockingMode");
		return loadObjectivesList;
	}

	private void finalizeCancellation(String requestId) throws Exception {
		// The flag is removed before the response is saved, so a new cancel for the same id sets
		// it again.
		themeExportCancellationFlags.remove(requestId);

		HashMap<String, Object> data = new HashMap<>();
		data.put("status", "cancelled");
		data.put("message", "Export operation was cancelled");

		PushResponse pr = new PushResponse();
		pr.setRequestId(requestId);
		pr.setResponseCompleted(Boolean.TRUE);
		pr.setContentType("JSON");
		pr.setData(data);
		pushResponseRepository.save(pr);
	}

	@Override
	public void cancelObjectiveExport(String exportRequestId) throws Exception {
		if (PropertyValidator.isValid(exportRequestId)) {
			// Entries are keyed by export request id and are removed only by finalizeCancellation.
			themeExportCancellationFlags.put(exportRequestId, true);
		}
	}

	private void sendProgressUpdate(String requestId, int progress, String message) throws Exception {
		HashMap<String, Object> progressData = new HashMap<>();
		progressData.put("progress", progress);
		progressData.put("message", message);
		progressData.put("completed", false);

		PushResponse progressResponse = new PushResponse();
		progressResponse.setRequestId(requestId);
		progressResponse.setResponseCompleted(Boolean.FALSE);
		// completion mirrors the progress percentage, for example 20 becomes 20.0f.
		progressResponse.setCompletion((float) progress);
		progressResponse.setData(progressData);
		progressResponse.setContentType("JSON");
		pushResponseRepository.save(progressResponse);
	}

	private void sendFinalResult(String requestId, HashMap<String, Object> exportResult) throws Exception {
		ObjectMapper mapper = new ObjectMapper();

		// NON_NULL leaves null-valued fields out of the stored JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		PushResponse finalResponse = new PushResponse();
		finalResponse.setRequestId(requestId);
		finalResponse.setResponseCompleted(Boolean.TRUE);
		finalResponse.setCompletion(100f);
		String fileReferenceKey = UUID.randomUUID().toString();
		finalResponse.setFileReferenceKey(fileReferenceKey);
		// The export body goes to MongoSyncUtils under a random UUID key, and the push response
		// carries only that key. Storing comes first, so if storeData throws, no completed
		// response is saved.
		MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(exportResult), mongoConfig);
		finalResponse.setContentType("String");
		pushResponseRepository.save(finalResponse);
	}

}
