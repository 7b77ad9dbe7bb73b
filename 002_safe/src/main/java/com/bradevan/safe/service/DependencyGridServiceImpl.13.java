package com.bradevan.safe.service;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.jira.bo.JiraIssueFields;
import com.bradevan.safe.dto.DependencyExplorerRequestDTO;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DependencyGridService")
public class DependencyGridServiceImpl implements DependencyGridService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DependencyGridServiceImpl.class);
	/**
	 * Readers cast entries without checks. The "tfsLinkType" entry must be a Map<String, String>
	 * and must be present before either fetch method builds links. If it is absent, the first
	 * lookup throws, and the method's catch returns only the links built so far.
	 */
	private Map<String, Object> metadataCache = new ConcurrentHashMap<>();
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;


	/**
	 * Fetches collection (cross-board) dependencies by their IDs
	 * Loads ItemJiraDependency records and enriches with BacklogItem details (title, almItemId, url)
	 * @param dependencyIds List of ItemJiraDependency IDs to fetch
	 * @return List of dependency data maps containing link, source item, and target item
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> fetchCollectionDependenciesByIds(List<String> dependencyIds) throws Exception {
		List<Map<String, Object>> linkDataList = new ArrayList<>();
		
		try {
			if (dependencyIds == null || dependencyIds.isEmpty()) {
				return linkDataList;
			}
			
			// Load dependency records from ItemJiraDependency collection
			List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByIdIn(dependencyIds);
			if(dependencies == null || dependencies.isEmpty()) {
				return linkDataList;
			}
			
			// Collect all backlogItem IDs from source/target fields
			Set<String> backlogItemIds = new HashSet<>();
			for (ItemJiraDependency dependency : dependencies) {
				if (PropertyValidator.isValid(dependency.getSourceBacklogItemId())) {
					backlogItemIds.add(dependency.getSourceBacklogItemId());
				}
				if (PropertyValidator.isValid(dependency.getTargetBacklogItemId())) {
					backlogItemIds.add(dependency.getTargetBacklogItemId());
				}
			}
			
			// Load backlog items if available
			Map<String, BacklogItem> backlogItemsMap = new HashMap<>();

			if (!backlogItemIds.isEmpty()) {
				
				// Backlog items are scoped to the current user's tenant, so ids from another
				// tenant stay unresolved and fall back to snapshots.
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				Query query = new Query();
				query.addCriteria(Criteria.where("tenant").is(tenant));
				query.addCriteria(Criteria.where("_id").in(new ArrayList<>(backlogItemIds)));
				// Only these fields are loaded, so the returned BacklogItems are partial and must
				// not be saved back.
				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("almItemId");
				query.fields().include("url");
				List<BacklogItem> backlogItems = mongoTemplate.find(query, BacklogItem.class);
				
				for (BacklogItem item : backlogItems) {
					backlogItemsMap.put(item.getId(), item);
				}
			}
			
			// Get TFS link type metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
			
			for (ItemJiraDependency dependency : dependencies) {
				Map<String, Object> linkData = new HashMap<>();
				
				// Transform to link format expected by UI
				HashMap<String, Object> dep = new HashMap<>();
				dep.put("id", dependency.getId());
				dep.put("description", dependency.getDescription());

				// Link type is looked up in the opposite direction
				String tfsLinkTypeKey = dependency.getTfsLinkType();
				if (PropertyValidator.isValid(tfsLinkTypeKey)) {
					if (tfsLinkTypeKey.contains("Forward")) {
						tfsLinkTypeKey = tfsLinkTypeKey.replaceFirst("Forward", "Reverse");
					} else if (tfsLinkTypeKey.contains("Reverse")) {
						tfsLinkTypeKey = tfsLinkTypeKey.replaceFirst("Reverse", "Forward");
					}
				}
				dep.put("tfsLinkType", tfsLinkTypeMap.get(tfsLinkTypeKey));
				dep.put("wfStatus", dependency.getWfStatus());
				linkData.put("link", dep);
				
				// Source item is taken from targetBacklogItemId (naming is swapped)
				BacklogItem targetItem = backlogItemsMap.get(dependency.getTargetBacklogItemId());
				// Fallback to embedded TFS snapshot if referenced BacklogItem is unavailable
				if(!PropertyValidator.isValid(targetItem)) {
					targetItem = new BacklogItem();
					// If the backlog item was not loaded, the dependency must carry a target TFS
					// snapshot. A null snapshot aborts the remaining links through the catch
					// below.
					targetItem.setAlmItemId(dependency.getTargetTFSItem().getTfsId());
					targetItem.setUrl(dependency.getTargetTFSItem().getUrl());
				}
				linkData.put("sourceItem", targetItem);
				
				// Target item is taken from sourceBacklogItemId (naming is swapped)
				BacklogItem sourceItem = backlogItemsMap.get(dependency.getSourceBacklogItemId());
				// Fallback to embedded TFS snapshot if referenced BacklogItem is unavailable
				if(!PropertyValidator.isValid(sourceItem)) {
					sourceItem = new BacklogItem();
					sourceItem.setAlmItemId(dependency.getSourceTFSItem().getTfsId());
					sourceItem.setUrl(dependency.getSourceTFSItem().getUrl());
				} 
				linkData.put("targetItem", sourceItem);
				
				linkDataList.add(linkData);
			}
			
		} catch (Exception e) {
			LOGGER.error("Error fetching dependencies by IDs", e);
		}
		
		return linkDataList;
	}

	/**
	 * Fetches session/solution-level dependencies by their IDs
	 * Loads ItemJiraDependency records and enriches with Item details (TFS/JIRA items)
	 * @param dependencyIds List of ItemJiraDependency IDs to fetch
	 * @return List of dependency data maps containing link, source item (TFS visible), and target item
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> fetchSessionDependenciesByIds(List<String> dependencyIds) throws Exception {
		List<Map<String, Object>> linkDataList = new ArrayList<>();
		
		try {
			if (dependencyIds == null || dependencyIds.isEmpty()) {
				return linkDataList;
			}
			
			// Load dependency records from ItemJiraDependency collection
			List<ItemJiraDependency> dependencies = itemJiraDependencyRepository.findByIdIn(dependencyIds);
			if(dependencies == null || dependencies.isEmpty()) {
				return linkDataList;
			}

			/*
			 * Clean up dependencies by filtering duplicates:
			 *	 1> Same relation done from both sides
			 *	 2> Same relation done one side expanded in case of different boards/teams
			 * E.g., "e1" → "e2" exists and "e2" → "e1" also exists, keep only one of them
			 */
			Map<String, List<String>> duplicateDependencyIdByAlmKey = new HashMap<>();
			// These sets decide which board fields the item query filters on, once dependencies
			// are grouped.
			Set<String> sessionBoardIds = new HashSet();
			Set<String> solutionBoardIds = new HashSet();

			for(ItemJiraDependency dependency : dependencies){

				String boardKey = "";

				// Track which board IDs are present in the dependency set
				if (PropertyValidator.isValid(dependency.getSessionBoardId())) {
					boardKey = dependency.getSessionBoardId();
					sessionBoardIds.add(boardKey);
				} else if (PropertyValidator.isValid(dependency.getSolutionId())) {
					boardKey = dependency.getSolutionId();
					solutionBoardIds.add(boardKey);
				}

				// Generate unique identifier for this dependency relationship
				String jiraDependencyId = getJiraDependencyId(dependency, boardKey);

				// Group dependency IDs by relationship key
				duplicateDependencyIdByAlmKey
						.computeIfAbsent(jiraDependencyId, k -> new ArrayList<>())
						.add(dependency.getId());
			}

			// Keep only relationship keys that occur exactly twice
			duplicateDependencyIdByAlmKey.entrySet().removeIf(entry -> entry.getValue().size() != 2);

			// Filter out duplicate dependencies (keep only one direction for each relationship)
			List<ItemJiraDependency> filteredDependencies = new ArrayList<>();
			Set<String> itemIds = new HashSet();
			for(ItemJiraDependency dependency : dependencies){
				String boardKey = "";
				if (PropertyValidator.isValid(dependency.getSessionBoardId())) {
					boardKey = dependency.getSessionBoardId();
				} else if (PropertyValidator.isValid(dependency.getSolutionId())) {
					boardKey = dependency.getSolutionId();
				}
				String jiraDependencyId = getJiraDependencyId(dependency, boardKey);

				// For each pair, the Forward (TFS) or OUT (Jira) member is dropped. If both
				// members carry Forward or OUT, both are dropped. If neither does, both are kept.
				if (duplicateDependencyIdByAlmKey.get(jiraDependencyId) != null) {

					if(Boolean.TRUE.equals(dependency.getIsTFS())) {

						if(PropertyValidator.isValid(dependency.getTfsLinkType())) {
							String[] tokens = dependency.getTfsLinkType().split("-");

							// The current record is dropped. Removing the key lets its partner
							// through later, so exactly one of the pair survives.
							if(tokens.length <=1) {
								duplicateDependencyIdByAlmKey.remove(jiraDependencyId);
								continue;
							}
							if (tokens[1].equalsIgnoreCase("Forward")) continue;
						}
					}
					else {

						if (!PropertyValidator.isValid(dependency.getDirection())) {
							// As above, this record is skipped and its partner is kept.
							duplicateDependencyIdByAlmKey.remove(jiraDependencyId);
							continue;
						}

						if ("OUT".equalsIgnoreCase(dependency.getDirection())) continue;
					}
				}
				filteredDependencies.add(dependency);
				// Ids are gathered only from kept dependencies. TFS and Jira ids share one set and
				// are matched against both tfsId and jiraId.
				if(PropertyValidator.isValid(dependency.getSourceTFSItem())) itemIds.add(dependency.getSourceTFSItem().getTfsId());
				if(PropertyValidator.isValid(dependency.getTargetTFSItem())) {
					itemIds.add(dependency.getTargetTFSItem().getTfsId());
				}
				if(PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
					if(PropertyValidator.isValid(dependency.getTargetJiraIssue().getJiraId())){
						itemIds.add(dependency.getTargetJiraIssue().getJiraId());
					}
					// Also include the parent JIRA item id when available so the parent can be resolved
					if(PropertyValidator.isValid(dependency.getTargetJiraIssue().getJiraParentId())){
						itemIds.add(dependency.getTargetJiraIssue().getJiraParentId());
					}
				}
			}

			// Load TFS items if available
			Map<String, Item> itemMap = new HashMap<>();

			// Query items on the session/solution boards present in the dependency set
			if (!itemIds.isEmpty() && (!sessionBoardIds.isEmpty() || !solutionBoardIds.isEmpty())) {
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				Query query = new Query();

				// Always filter by tenant
				List<Criteria> allCriteria = new ArrayList<>();
				allCriteria.add(Criteria.where("tenant").is(tenant));

				// Add board filter (use both session and solution boards as OR when both present)
				if (!sessionBoardIds.isEmpty() && !solutionBoardIds.isEmpty()) {
					List<Criteria> boardOrCriteria = new ArrayList<>();
					// "$id" matches the id inside the DBRef stored in these fields.
					boardOrCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(sessionBoardIds)));
					boardOrCriteria.add(Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionBoardIds)));
					allCriteria.add(new Criteria().orOperator(boardOrCriteria.toArray(new Criteria[0])));
				} else if (!sessionBoardIds.isEmpty()) {
					allCriteria.add(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(sessionBoardIds)));
				} else {
					allCriteria.add(Criteria.where("solutionBoard.$id").in(KendisUtils.getListAsObjectIds(solutionBoardIds)));
				}

				// Add item ID filter (match tfsId or jiraId)
				List<Criteria> itemIdOrCriteria = new ArrayList<>();
				itemIdOrCriteria.add(Criteria.where("tfsId").in(itemIds));
				itemIdOrCriteria.add(Criteria.where("jiraId").in(itemIds));
				allCriteria.add(new Criteria().orOperator(itemIdOrCriteria.toArray(new Criteria[0])));

				// Combine all criteria with AND
				query.addCriteria(new Criteria().andOperator(allCriteria.toArray(new Criteria[0])));


				query.fields().include("id");
				query.fields().include("title");
				query.fields().include("tfsId");
				query.fields().include("jiraId");
				query.fields().include("jiraKey");
				query.fields().include("tfsURL");
				query.fields().include("jiraURL");
				query.fields().include("externalReferenceURL");
				
				List<Item> items = mongoTemplate.find(query, Item.class);


				
				for (Item item : items) {
					// A tfsId takes precedence over a jiraId as the map key. If a tfsId equals
					// another item's jiraId, the item stored later replaces the earlier one.
					String key = (PropertyValidator.isValid(item.getTfsId()))?item.getTfsId():item.getJiraId();
					if(PropertyValidator.isValid(key)) {
						itemMap.put(key, item);
					}
				}
			}

			
			// Get TFS link type metadata
			Map<String, String> tfsLinkTypeMap = (Map<String, String>) metadataCache.get("tfsLinkType");
			
			for (ItemJiraDependency dependency : filteredDependencies) {

				Map<String, Object> linkData = new HashMap<>();

				// Transform to link format expected by UI
				HashMap<String, Object> dep = new HashMap<>();
				dep.put("id", dependency.getId());
				dep.put("description", dependency.getDescription());
				if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
					// Unlike the collection method, the link type is looked up in the stored
					// direction, without swapping.
					dep.put("tfsLinkType", tfsLinkTypeMap.get(dependency.getTfsLinkType()));
				}
				if (PropertyValidator.isValid(dependency.getLinkType())) dep.put("linkType", dependency.getLinkType());
				if (PropertyValidator.isValid(dependency.getDirection())) dep.put("direction", dependency.getDirection());
				dep.put("wfStatus", dependency.getWfStatus());
				linkData.put("link", dep);
				
				// Source item (TFS visible)
				linkData.put("sourceItem",
						itemMap.get(
								PropertyValidator.isValid(dependency.getSourceTFSItem()) ? dependency.getSourceTFSItem().getTfsId()
										: (PropertyValidator.isValid(dependency.getTargetJiraIssue()) ? dependency.getTargetJiraIssue().getJiraParentId() : null)));
				
				// Target item (either TFS visible or JIRA embedded)
				String targetKey = null;
				// Stays null when the dependency has neither a target TFS item nor a target Jira
				// issue.
				Object tItemValue = null;
				if (PropertyValidator.isValid(dependency.getTargetTFSItem())) {
					targetKey = dependency.getTargetTFSItem().getTfsId();
					tItemValue = (targetKey != null) ? itemMap.get(targetKey) : null;
					if (!PropertyValidator.isValid(tItemValue)) {
						Item targetItem = new Item();
						targetItem.setTfsId(targetKey);
						targetItem.setTfsURL(dependency.getTargetTFSItem().getUrl());
						tItemValue = targetItem;
					}
				} else if (PropertyValidator.isValid(dependency.getTargetJiraIssue())) {
					// Prefer id when present so it can be compared with backend-loaded items
					targetKey = dependency.getTargetJiraIssue().getJiraId();
					Item targetFromMap = (targetKey != null) ? itemMap.get(targetKey) : null;
					if (PropertyValidator.isValid(targetFromMap)) {
						tItemValue = targetFromMap;
					} else {
						Item targetItem = new Item();
						// Use `key` as the human-readable issue key
						targetItem.setJiraKey(dependency.getTargetJiraIssue().getKey());
						// Use the issue summary as title if available
						JiraIssueFields fields = dependency.getTargetJiraIssue().getFields();
						if (fields != null) {
							targetItem.setTitle(fields.getSummary());
						}
						// Try to derive a user-facing URL from the `self` API URL if present
						String jiraSelf = dependency.getTargetJiraIssue().getSelf();
						targetItem.setJiraURL(buildJiraBrowseUrlFromSelf(jiraSelf, dependency.getTargetJiraIssue().getKey()));
						tItemValue = targetItem;
					}
				}

				linkData.put("targetItem", tItemValue);

				linkDataList.add(linkData);
			}
			
		} catch (Exception e) {
			LOGGER.error("Error fetching session dependencies by IDs", e);
		}
		
		return linkDataList;
	}

	/**
	 * Filters target backlog items using target-specific filters
	 *
	 * @param targetItemIds Set of target backlog item IDs to filter
	 * @param targetFilters Map of filter criteria for target items
	 * @param tenant Current tenant identifier
	 * @return Set of IDs that match the target filters
	 */
	@SuppressWarnings("unchecked")
	private Set<ObjectId> filterBacklogItemsUsingFilter(
			Set<ObjectId> targetItemIds,
			Map<String, Object> targetFilters,
			String tenant) {

		Set<ObjectId> filteredIds = new HashSet<>();

		// Early return if no IDs or no filters
		if (targetItemIds.isEmpty() || targetFilters == null || targetFilters.isEmpty()) {
			// Returns the caller's own set when there is nothing to filter. targetItemIds must not
			// be null.
			return targetItemIds;
		}

		try {
			List<Document> pipeline = new ArrayList<>();

			// Match target items with their IDs (efficient lookup)
			Document matchCriteria = new Document()
					.append("tenant", tenant)
					.append("_id", new Document("$in", new ArrayList<>(targetItemIds)));

			pipeline.add(new Document("$match", matchCriteria));

			// Apply target filters using the generic filter utility
			List<ItemJiraDependency> orgDependencies = new ArrayList<>();
			this.applyFilterOnBacklogItems(targetFilters, pipeline, orgDependencies);

			// Project only the _id field
			pipeline.add(new Document("$project", new Document("_id", 1)));

			// Convert to BasicDBObject for MongoDB aggregation
			List<DBObject> legacyPipeline = new ArrayList<>();
			for (Document doc : pipeline) {
				legacyPipeline.add(new BasicDBObject(doc));
			}

			// Execute aggregation
			DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("backlogItem");
			AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

			// Collect filtered IDs
			for (DBObject result : aggregationOutput.results()) {
				Object idObj = result.get("_id");
				if (idObj != null) {
					// The cast assumes backlogItem ids are stored as ObjectId.
					filteredIds.add((ObjectId) idObj);
				}
			}

			LOGGER.info("Filtered {} target backlog items from {} candidates using targetFilters",
					filteredIds.size(), targetItemIds.size());

		} catch (Exception e) {
			// On failure, all candidates are returned. Errors therefore widen the result instead
			// of narrowing it to nothing.
			LOGGER.error("Error filtering target backlog items", e);
			// Fallback to original set on error
			return targetItemIds;
		}

		return filteredIds;
	}

	@SuppressWarnings("unchecked")
	private Set<String> filterItemsUsingFilter(
		Set<String> targetItemIds,
		Map<String, Object> targetFilters,
		String tenant) {

	Set<String> filteredIds = new HashSet<>();

	// Early return if no IDs or no filters
	if (targetItemIds.isEmpty() || targetFilters == null || targetFilters.isEmpty()) return targetItemIds;

	try {
		List<Document> pipeline = new ArrayList<>();

			// Match stage: tenant + non-archived + (tfsId or jiraId in target IDs)
			// Note: targetFilters are applied separately via applyFilterOnItems
			Document matchCriteria = new Document()
					.append("tenant", tenant)
					.append("archive", false)
					.append("$or", Arrays.asList(
							new Document("tfsId", new Document("$in", new ArrayList<>(targetItemIds))),
							new Document("jiraId", new Document("$in", new ArrayList<>(targetItemIds)))
					));
		pipeline.add(new Document("$match", matchCriteria));

		DependencyExplorerRequestDTO tempRequest = new DependencyExplorerRequestDTO();
		tempRequest.setFilters(targetFilters);

		this.applyFilterOnItems(tempRequest, pipeline);

		// Project both tfsId and jiraId for ID extraction
		pipeline.add(new Document("$project", new Document().append("tfsId", 1).append("jiraId", 1)));

		// Convert and execute
		List<DBObject> legacyPipeline = new ArrayList<>();
		for (Document doc : pipeline) {
			legacyPipeline.add(new BasicDBObject(doc));
		}

		DBCollection collection = customRepositoryImpl.getMongoTemplate().getCollection("item");
		AggregationOutput aggregationOutput = collection.aggregate(legacyPipeline);

		// Extract IDs (prefer tfsId, fallback to jiraId)
		for (DBObject result : aggregationOutput.results()) {
			// An item matched by jiraId but also holding a tfsId is returned by its tfsId, which
			// may not appear in targetItemIds.
			if (result.get("tfsId") != null) {
				filteredIds.add(String.valueOf(result.get("tfsId")));
			} else if (result.get("jiraId") != null) {
				filteredIds.add(String.valueOf(result.get("jiraId")));
			}
		}

		LOGGER.info("Filtered {} target items from {} candidates using targetFilters",
				filteredIds.size(), targetItemIds.size());

	} catch (Exception e) {
		// As with backlog items, a failure returns every candidate unfiltered.
		LOGGER.error("Error filtering target items", e);
		// Fallback: return all IDs on error
		return targetItemIds;
	}

	return filteredIds;
}

	/**
	 * Checks if the provided target filters contain any active (non-empty) filter criteria.
	 * Ignores 'meta' key and checks if any filter values are present and non-empty.
	 *
	 * @param targetFilters Map of filter criteria for target items
	 * @return true if there are active filters, false otherwise
	 */
	private boolean hasActiveTargetFilters(Map<String, Object> targetFilters) {
		if (targetFilters == null || targetFilters.isEmpty()) {
			return false;
		}

		// Check if there are any non-empty filter values (excluding 'meta' key)
		return targetFilters.entrySet().stream()
				.filter(entry -> !"meta".equals(entry.getKey()))
				.filter(entry -> entry.getValue() != null)
				.anyMatch(entry -> {
					Object value = entry.getValue();
					if (value instanceof String) {
						return !((String) value).trim().isEmpty();
					} else if (value instanceof List) {
						return !((List<?>) value).isEmpty();
					} else if (value instanceof Map) {
						return !((Map<?, ?>) value).isEmpty();
					}
					// Values of any other type, such as numbers or booleans, always count as
					// active.
					return true;
				});
	}

    /**
     * Builds the key that makes both directions of one TFS link collide. Example: "X-Forward" from
     * 10 to 20 on board B gives "10-20-B", and the paired "X-Reverse" from 20 to 10 also gives
     * "10-20-B". Any record not flagged as Jira needs a non-null tfsLinkType.
     */
    public String getJiraDependencyId(ItemJiraDependency dependency, String sessionBoardId){

		String jiraDependencyId = "";
		// For Jira dependencies use the stored key, otherwise build one from the TFS link
        if (dependency.getIsTFS() != null && dependency.getIsTFS() == false) {
            jiraDependencyId = dependency.getJiraDependencyId();
        } else {
            String[] type = dependency.getTfsLinkType().split("-");
            List<String> typeList = Arrays.asList(type);

            jiraDependencyId = "";

            // A link type without a "-" suffix yields an empty id, so all such records on one
            // board share the key "-" + board.
            if (typeList.size() > 1) {
                // Reverse link means: target-source becomes source-target
                if (typeList.get(1).equals("Reverse")) {
                    jiraDependencyId = dependency.getTargetTFSItem().getTfsId() + "-" + dependency.getSourceTFSItem().getTfsId();
                } else {
                    jiraDependencyId = dependency.getSourceTFSItem().getTfsId() + "-" + dependency.getTargetTFSItem().getTfsId();
                }
            }
		}

        // Append board context
        return (sessionBoardId != null) ? jiraDependencyId + "-" + sessionBoardId : jiraDependencyId;
    }
}
