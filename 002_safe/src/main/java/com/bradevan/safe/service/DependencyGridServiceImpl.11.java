package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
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
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private ContainerRepository containerRepository;
	
	@Autowired
	private TeamRepository teamRepository;
	
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;
	
	@Autowired
	private WorkFlowRepository workFlowRepository;
	
	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TFSservice tfsService;

	/**
	 * Walks the node tree depth-first, adding every node before its children, so a parent always
	 * precedes its subtree in the array. Paths join names with a backslash: a root node "A" with
	 * child "B" gives "A" then "A\B". A null or empty root means the node is top-level.
	 */
	private void traverseTfsClassificationNodesTree(List<Map<String, String>> array, Map<String, Object> object,
			String replaceStr, String root) {
		Map<String, String> obj = new HashMap<>();
		String name = (String) object.get("name");
		obj.put("name", name);
		
		String path;
		if (root != null && !root.isEmpty()) {
			path = root + "\\" + name;
		} else {
			path = name;
		}
		obj.put("path", path);
		array.add(obj);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> children = (List<Map<String, Object>>) object.get("children");
		if (children == null || children.isEmpty()) {
			return;
		}

		// Same value as this node's path; children are prefixed with it.
		String newRoot;
		if (root != null && !root.isEmpty()) {
			newRoot = root + "\\" + name;
		} else {
			newRoot = name;
		}

		for (Map<String, Object> child : children) {
			traverseTfsClassificationNodesTree(array, child, replaceStr, newRoot);
		}
	}

	/**
	 * Returns null both for null filters and for a missing key, so callers cannot tell the two
	 * apart.
	 */
	private String getFilterString(Map<String, Object> filters, String key) {
		if (filters == null)
			return null;
		Object value = filters.get(key);
		return (value != null) ? value.toString() : null;
	}

	@SuppressWarnings("unchecked")
	private List<String> getFilterList(Map<String, Object> filters, String key) {
		if (filters == null)
			return null;
		Object value = filters.get(key);
		return (value instanceof List) ? (List<String>) value : null;
	}

	/**
	 * Returns true whenever a non-empty statsFilter is present, even if the item has no
	 * dependencies. It mutates the item's own list, keeping only dependencies whose id is listed
	 * and dropping those with a null id.
	 */
	private boolean applyStatsFilterToItem(Map<String, Object> filters, Item item) {
		if (filters == null || !filters.containsKey("statsFilter")) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<String> dependencyIds = (List<String>) filters.get("statsFilter");
		if (dependencyIds == null || dependencyIds.isEmpty()) {
			return false;
		}
		if (item.getJiraDependencies() == null) {
			return true;
		}
		item.getJiraDependencies()
				.removeIf(dep -> dep.getId() == null || !dependencyIds.contains(dep.getId()));
		return true;
	}

	/**
	 * metadataCache holds per-collection-key popup results alongside the category maps
	 * ("sessions", "teams", ...) and "tfsLinkType" in one keyspace.
	 */
	private String lastCacheKey = "";
	private Map<String, Object> metadataCache = new ConcurrentHashMap<String, Object>();

	/**
	 * Adds into the caller's sets, so ids repeat at most once across many backlog items; ids that
	 * fail validation are skipped.
	 */
	private void collectMetadataIdsFromBacklogItem(BacklogItem backlogItem, Set<String> sessionIds,
			Set<String> batchIds, Set<String> teamIds, Set<String> sprintIds, Set<String> solutionBoardIds) {
		
		// Collect session IDs from board relations
		if (PropertyValidator.isValid(backlogItem.getBoardRelations())) {
			for (BaseItemLink link : backlogItem.getBoardRelations()) {
				if (PropertyValidator.isValid(link.getSessionId())) {
					sessionIds.add(link.getSessionId());
				}
			}
		}
		
		// Collect batch IDs from batch relations
		if (PropertyValidator.isValid(backlogItem.getBatchRelations())) {
			for (BaseItemLink link : backlogItem.getBatchRelations()) {
				if (PropertyValidator.isValid(link.getBaseItemId())) {
					batchIds.add(link.getBaseItemId());
				}
			}
		}
		
		// Collect team and sprint IDs from team container relations
		if (PropertyValidator.isValid(backlogItem.getTeamContainerRelations())) {
			for (BaseItemLink link : backlogItem.getTeamContainerRelations()) {
				if (PropertyValidator.isValid(link.getTeamId())) {
					teamIds.add(link.getTeamId());
				}
				if (PropertyValidator.isValid(link.getSprintId())) {
					sprintIds.add(link.getSprintId());
				}
			}
		}
		
		// Collect solution board IDs from solution relations
		if (PropertyValidator.isValid(backlogItem.getSolutionRelations())) {
			for (BaseItemLink link : backlogItem.getSolutionRelations()) {
				if (PropertyValidator.isValid(link.getSolutionId())) {
					solutionBoardIds.add(link.getSolutionId());
				}
			}
		}
	}
	
	/**
	 * Ids are sorted so that the same collections in any order give one key: ["b","a"] and
	 * ["a","b"] both give "a,b". Ids that fail validation are left out, and null or empty input
	 * gives "".
	 */
	private String buildCacheKeyForCollections(List<Map<String, Object>> selectedCollections) {
		if (selectedCollections == null || selectedCollections.isEmpty()) {
			return "";
		}
		
		List<String> collectionIds = new ArrayList<>();
		for (Map<String, Object> collection : selectedCollections) {
			String id = (String) collection.get("id");
			if (PropertyValidator.isValid(id)) {
				collectionIds.add(id);
			}
		}
		
		collectionIds.sort(String::compareTo); // Sort for consistent cache key
		return String.join(",", collectionIds);
	}
	
	/**
	 * An invalid current key never triggers a refresh; an invalid stored key always does. Order
	 * does not matter: "b,a" against "a,b" returns false.
	 */
	private boolean shouldRefreshMetadataCache(String currentCacheKey) {
		if (!PropertyValidator.isValid(currentCacheKey)) {
			return false;
		}
		
		if (!PropertyValidator.isValid(lastCacheKey)) {
			return true;
		}
		
		// Compare the IDs of the current cache key with those of the last cache key
		String[] currentIds = currentCacheKey.split(",");
		String[] cachedIds = lastCacheKey.split(",");
		
		Set<String> currentIdsSet = new HashSet<>(Arrays.asList(currentIds));
		Set<String> cachedIdsSet = new HashSet<>(Arrays.asList(cachedIds));
		
		// Check if current cache key has more IDs than last cache key
		if (currentIds.length > cachedIds.length) {
			return true;
		}
		
		// Check if the two keys hold different sets of IDs
		if (!currentIdsSet.equals(cachedIdsSet)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each category is queried only when it has ids. putAll replaces a whole category map, so
	 * entries from an earlier call for that category are lost. Ids with no matching document
	 * simply do not appear.
	 */
	private void fetchAndCacheBacklogItemMetadata(Set<String> sessionIds, Set<String> batchIds,
			Set<String> teamIds, Set<String> sprintIds, Set<String> solutionBoardIds, String tenant) {
		
		Map<String, Object> metadata = new HashMap<String, Object>();
		
		// Fetch sessions (Session titles)
		if (!sessionIds.isEmpty()) {
			Query sessionQuery = new Query();
			sessionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			sessionQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(sessionIds))));
			sessionQuery.fields().include("_id").include("title");
			
			List<Session> sessions = mongoTemplate.find(sessionQuery, Session.class);
			Map<String, String> sessionMap = new HashMap<String, String>();
			for (Session session : sessions) {
				sessionMap.put(session.getId(), session.getTitle());
			}
			metadata.put("sessions", sessionMap);
		}
		
		// Fetch batches (BaseItem titles)
		if (!batchIds.isEmpty()) {
			Query batchQuery = new Query();
			batchQuery.addCriteria(Criteria.where("tenant").is(tenant));
			batchQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(batchIds))));
			batchQuery.fields().include("_id").include("title");
			
			List<BaseItem> batches = mongoTemplate.find(batchQuery, BaseItem.class);
			Map<String, String> batchMap = new HashMap<String, String>();
			for (BaseItem batch : batches) {
				batchMap.put(batch.getId(), batch.getTitle());
			}
			metadata.put("batches", batchMap);
		}
		
		// Fetch teams (Team titles)
		if (!teamIds.isEmpty()) {
			List<Team> teams = teamRepository.findTeamsByIdIn(new ArrayList<String>(teamIds));
			Map<String, String> teamMap = new HashMap<String, String>();
			for (Team team : teams) {
				teamMap.put(team.getId(), team.getTitle());
			}
			metadata.put("teams", teamMap);
		}
		
		// Fetch sprints (Container titles)
		if (!sprintIds.isEmpty()) {
			List<Container> containers = containerRepository.findByIdIn(new ArrayList<String>(sprintIds));
			Map<String, String> sprintMap = new HashMap<String, String>();
			for (Container container : containers) {
				sprintMap.put(container.getId(), container.getTitle());
			}
			metadata.put("sprints", sprintMap);
		}
		
		// Fetch solution boards (SolutionBoard titles)
		if (!solutionBoardIds.isEmpty()) {
			Query solutionQuery = new Query();
			solutionQuery.addCriteria(Criteria.where("tenant").is(tenant));
			solutionQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(new ArrayList<String>(solutionBoardIds))));
			solutionQuery.fields().include("_id").include("title");
			
			List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);
			Map<String, String> solutionMap = new HashMap<String, String>();
			for (SolutionBoard solutionBoard : solutionBoards) {
				solutionMap.put(solutionBoard.getId(), solutionBoard.getTitle());
			}
			metadata.put("solutionBoards", solutionMap);
		}
		
		// Add to cache
		this.metadataCache.putAll(metadata);
		
		// Log cache summary
		@SuppressWarnings("unchecked")
		Map<String, String> sessionsMap = (Map<String, String>) metadata.getOrDefault("sessions", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> batchesMap = (Map<String, String>) metadata.getOrDefault("batches", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> teamsMap = (Map<String, String>) metadata.getOrDefault("teams", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> sprintsMap = (Map<String, String>) metadata.getOrDefault("sprints", new HashMap<String, String>());
		@SuppressWarnings("unchecked")
		Map<String, String> solutionBoardsMap = (Map<String, String>) metadata.getOrDefault("solutionBoards", new HashMap<String, String>());
		// Counts are of documents found, not of ids requested.
		LOGGER.info("Cached metadata: {} sessions, {} batches, {} teams, {} sprints, {} solution boards", sessionsMap.size(), batchesMap.size(), teamsMap.size(), sprintsMap.size(), solutionBoardsMap.size());
	}

	/**
	 * Failures are caught and reported as success=false with a message instead of being thrown. A
	 * successful result carries no "success" key.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> fetchCollectionDependencyById(String id) throws Exception {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		try {
			
			if (!PropertyValidator.isValid(id)) {
				result.put("success", false);
				result.put("message", "Dependency ID is required");
				return result;
			}
			
			// Fetch the dependency by ID
			ItemJiraDependency dependency = itemJiraDependencyRepository.findById(id);
			
			if (!PropertyValidator.isValid(dependency)) {
				result.put("success", false);
				result.put("message", "Dependency not found");
				return result;
			}
			
			// Get the backlog items for this dependency
			List<String> backlogItemIds = new ArrayList<String>();
			if (PropertyValidator.isValid(dependency.getSourceBacklogItemId()))
				backlogItemIds.add(dependency.getSourceBacklogItemId());

			if (PropertyValidator.isValid(dependency.getTargetBacklogItemId()))
				backlogItemIds.add(dependency.getTargetBacklogItemId());

			
			Map<String, Map<String, Object>> backlogItemsMap = new HashMap<String, Map<String, Object>>();
			
			if (!backlogItemIds.isEmpty()) {
				// Backlog items are looked up only within the current user's tenant.
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				
				Query query = new Query();
				query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("tenant").is(tenant));
				query.addCriteria(org.springframework.data.mongodb.core.query.Criteria.where("_id").in(backlogItemIds));
				query.fields().include("id");
				query.fields().include("fields");
				query.fields().include("title");
				query.fields().include("almItemId");
				query.fields().include("url");
				
				List<BacklogItem> backlogItems = mongoTemplate.find(query, BacklogItem.class);
				
				// Create a lookup map for easier access
				for (BacklogItem item : backlogItems) {
					Map<String, Object> itemData = new HashMap<String, Object>();
					itemData.put("id", item.getId());
					itemData.put("title", item.getTitle());
					itemData.put("fields", item.getFields());
					itemData.put("almItemId", item.getAlmItemId());
					itemData.put("url", item.getUrl());
					backlogItemsMap.put(item.getId(), itemData);
				}
			}
			
			// Reverse the TFS link type
			if (PropertyValidator.isValid(dependency.getTfsLinkType())) {
				if (dependency.getTfsLinkType().contains("Forward")) {
					dependency.setTfsLinkType(dependency.getTfsLinkType().replaceFirst("Forward", "Reverse"));
				} else if (dependency.getTfsLinkType().contains("Reverse")) {
					dependency.setTfsLinkType(dependency.getTfsLinkType().replaceFirst("Reverse", "Forward"));
				}
			}

			// Source item, taken from the dependency's target since the link is reversed
			Map<String,Object> sItem = backlogItemsMap.get(dependency.getTargetBacklogItemId());
			
			if (sItem == null && PropertyValidator.isValid(dependency.getTargetTFSItem())) {
				TFSIssue targetTfsItem = dependency.getTargetTFSItem();
				sItem = new HashMap<String, Object>();
				sItem.put("almItemId", targetTfsItem.getTfsId());
				sItem.put("url", targetTfsItem.getUrl());
			}
			
			// Target item, taken from the dependency's source since the link is reversed
			Map<String,Object> tItem = backlogItemsMap.get(dependency.getSourceBacklogItemId());
			
			if (tItem == null && PropertyValidator.isValid(dependency.getSourceTFSItem())) {
				TFSIssue sourceTfsItem = dependency.getSourceTFSItem();
				tItem = new HashMap<String, Object>();
				tItem.put("almItemId", sourceTfsItem.getTfsId());
				tItem.put("url", sourceTfsItem.getUrl());
			}
			
			// Prepare the response
			result.put("id", dependency.getId());
			result.put("link", dependency);
			result.put("sItem", sItem);
			result.put("tItem", tItem);
			
		} catch (Exception e) {
			LOGGER.error("Error fetching dependency by ID: " + id, e);
			result.put("success", false);
			result.put("message", "Error fetching dependency: " + e.getMessage());
		}
		
		return result;
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> fetchCollectionDependencyPopupMeta(List<String> selectedCollectionIds, Map<String, Object> linkData) throws Exception {
		String cacheKey = buildCacheKeyFromCollectionIds(selectedCollectionIds);
		String almId = null;
		if (linkData != null && linkData.containsKey("link")) {
			ItemJiraDependency jD = (ItemJiraDependency) linkData.get("link");
			if (jD != null) {
				almId = jD.getAlmId();
			}
		}
		// A cached result is reused only when the link carries an almId; otherwise the workflow
		// and accounts are rebuilt and the cache entry is overwritten.
		Map<String, Object> cachedResult = (Map<String, Object>) this.metadataCache.get(cacheKey);
		if (cachedResult != null && !cachedResult.isEmpty()) {
			if (almId != null) {
				return getMetaDataFromCache(almId, cachedResult);
			}
		}
		Map<String, Object> result = new HashMap<>();
		WorkFlow dependencyWorkflow = null;
		
		// Get Dependency Workflow
		List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
		
		if (PropertyValidator.isValid(workFlowList)) {
			// When several dependency workflows exist, only the first returned is used; if there
			// are none, a default one is created.
			dependencyWorkflow = workFlowList.get(0);
		} else {
			dependencyWorkflow = tfsService.createDefaultDependencyWorkflow();
		}
		List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);
		List<Status> sortedStatuses = new ArrayList<>();
		Map<String, Status> sortedStatusesMap = new HashMap<>();
		
		// statusSequence is a comma-separated list of status ids that fixes display order. Ids
		// with no matching status are skipped, and statuses absent from the sequence are dropped:
		// sequence "a,b" with statuses a, b and c yields [a, b].
		if (PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
			
			String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
			
			for (Status status : dependencyStatuses) {
				sortedStatusesMap.put(status.getId(), status);
			}
			
			for (String statusId : sortedStatusIds) {
				
				Status status = sortedStatusesMap.get(statusId);
				
				if (status != null) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
				
			}
			
			// Update Workflow Statuses
			dependencyWorkflow.setStatuses(sortedStatuses);
		} else {
			// Update Workflow Statuses
			dependencyWorkflow.setStatuses(dependencyStatuses);
		}
		
		result.put("dependencyWorkflow", dependencyWorkflow);
		
		if (PropertyValidator.isValid(selectedCollectionIds) && !selectedCollectionIds.isEmpty()) {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Map<String, Object> almAccountMap = new HashMap<>();
			Map<String, Object> dependencyLinkType = new HashMap<>();
			// Read from the shared cache and never filled here. When it is absent, every account
			// gets an empty link-type list. An unknown reference name yields a null "name".
			Map<String, String> tfsLinkTypeMap = (Map<String,String>) metadataCache.get("tfsLinkType");
			Query workSpaceQuery = new Query();
			workSpaceQuery.addCriteria(Criteria.where("tenant").is(tenant));
			workSpaceQuery.addCriteria(Criteria.where("_id").in(KendisUtils.getListAsObjectIds(selectedCollectionIds)));
			workSpaceQuery.fields().include("id").include("title").include("linkedAlmAccounts");
			List<WorkSpace> workSpaces = mongoTemplate.find(workSpaceQuery, WorkSpace.class);
			
			for(WorkSpace workSpace: workSpaces){
				List<HashMap<String, Object>> dependencyLinkTypes = new ArrayList<>();
				if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts()) && !workSpace.getLinkedAlmAccounts().isEmpty()) {
					// Only the first linked account of each workspace is used. Accounts are keyed
					// by id, so workspaces sharing an account collapse to one entry.
					AlmAccount alm = (AlmAccount) workSpace.getLinkedAlmAccounts().get(0);
					almAccountMap.put(alm.getId(), alm);
					// Without a link almId, the account of the first workspace returned by the
					// query is used.
					if (almId == null) {
						almId = alm.getId();
					}
					if (PropertyValidator.isValid(alm.getDependencyLinkTypes()) && tfsLinkTypeMap != null) {
                    	for (String link: alm.getDependencyLinkTypes()) {
                    		HashMap<String, Object> linkType = new HashMap<>();
                    		linkType.put("referenceName", link);
                    		linkType.put("name", tfsLinkTypeMap.get(link));
                    		dependencyLinkTypes.add(linkType);
                    	}
                    }
					dependencyLinkType.put(alm.getId(), dependencyLinkTypes);
				}
			}
			
			result.put("almAccountMap", almAccountMap);
			result.put("dependencyLinkType", dependencyLinkType);
			// Taken from the caller's list, not from the workspaces found, so it is set even if
			// that id matched no workspace.
			result.put("releaseTrainId", selectedCollectionIds.get(0));
		}
		
		if (PropertyValidator.isValid(cacheKey) && !cacheKey.isEmpty()) {
			metadataCache.put(cacheKey, result);
		}
		
		// If still null, return default structure
		if (almId == null) {
			Map<String, Object> output = new HashMap<>();
			output.put("dependencyWorkflow", result.get("dependencyWorkflow"));
			
			// Get first almAccount and dependencyLinkType if available
			Map<String, Object> almAccountMap = (Map<String, Object>) result.get("almAccountMap");
			Map<String, Object> dependencyLinkType = (Map<String, Object>) result.get("dependencyLinkType");
			
			if (almAccountMap != null && !almAccountMap.isEmpty()) {
				// The maps are HashMaps, so "first" here is whichever entry iteration yields, not
				// a defined order.
				Object firstAlmAccount = almAccountMap.values().iterator().next();
				output.put("almAccount", firstAlmAccount);
			}
			
			if (dependencyLinkType != null && !dependencyLinkType.isEmpty()) {
				Object firstTfsLinkTypes = dependencyLinkType.values().iterator().next();
				output.put("tfsLinkTypes", firstTfsLinkTypes);
			}
			
			return output;
		}
		
		return getMetaDataFromCache(almId, result);
	}
	
	private Map<String, Object> getMetaDataFromCache(String almId, Map<String, Object> cache) {
		Map<String, Object> output = new HashMap<>();
		@SuppressWarnings("unchecked")
		Map<String, Object> almAccountMap = (Map<String, Object>) cache.get("almAccountMap");
		@SuppressWarnings("unchecked")
		Map<String, Object> dependencyLinkType = (Map<String, Object>) cache.get("dependencyLinkType");
		
		output.put("dependencyWorkflow", cache.get("dependencyWorkflow"));
		// The maps are absent when no collections were selected
		output.put("almAccount", almAccountMap != null ? almAccountMap.get(almId) : null);
		output.put("tfsLinkTypes", dependencyLinkType != null ? dependencyLinkType.get(almId) : null);
		output.put("releaseTrainId", cache.get("releaseTrainId"));
		
		return output;
	}
	
	/**
	 * Derives a browse link from a REST self URL: "<base>/rest/api/2/issue/10001" with key "ABC-1"
	 * gives "<base>/browse/ABC-1". The split stops at the first "/rest/". When that is missing or
	 * the base is empty, self is returned unchanged; a null key also returns self.
	 */
	private String buildJiraBrowseUrlFromSelf(String self, String jiraKey) {
		if (!PropertyValidator.isValid(self))
			return null;
		if (!PropertyValidator.isValid(jiraKey))
			return self;
		String[] urlParts = self.split("/rest/", 2);
		if (urlParts.length == 2 && PropertyValidator.isValid(urlParts[0])) {
			return urlParts[0] + "/browse/" + jiraKey;
		}
		return self;
	}

}
