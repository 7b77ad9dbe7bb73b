package com.bradevan.safe.service;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.GroupConfigRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);
	
	@Autowired
	private BoardRepository boardRepository;
	@Autowired
	private StatusRepository statusRepository;
	@Autowired
	private WorkSpaceRepository workSpaceRepository;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private AlmAccountRepository almAccountRepository;
	@Autowired
	private ALMSyncService almSyncService;
	@Autowired
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private WorkFlowRepository workFlowRepository;
	@Autowired
	private TFSUtils tfsUtils;
	@Autowired
	private GroupConfigRepository groupConfigRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;


	@Override
	public Map<String, Object> searchFromALM(Map<String, Object> requestBody)
			throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		Gson gson = new Gson();
		String almId = (String) requestBody.get("almAccountId");
		AlmAccount almAccount = almAccountRepository.findById(almId);
		String query = (String) requestBody.get("query");
		String type = (String) requestBody.get("type");
		String url = null;
		String result = "";
		if(almAccount.getType().equals("jira")){
			if(type.equalsIgnoreCase("user")){
				// Cloud Jira hosts (atlassian.net) are searched through user/search and other
				// hosts through user/picker. The term is URL-encoded as UTF-8 so spaces and
				// symbols survive in the query string.
				if(almAccount.getUrl().contains("atlassian.net")){
					url = "/rest/api/2/user/search?query="+ URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
				}
				else{
					url = "/rest/api/2/user/picker?query="+ URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
				}
			}
			else{
				// Any type other than "user" (case-insensitive) is sent to the sprint picker.
				url = "/rest/greenhopper/1.0/sprint/picker?query="+ URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
			}
			try {
				result = almSyncService.searchFromJira(url, almAccount);
				responseJson.put("success", true);
			} catch (BradevanJiraException e) {
				if (e.getCode() == 401) {
					responseJson.put("success", false);
					responseJson.put("reason", 401);
				} else if (e.getCode() == 404) {
					responseJson.put("success", false);
					responseJson.put("reason", 404);
				}
			}
		}
		//this assumes its tfs
		else
		{
			// Accounts whose type is not "jira" always take this path, and the type value is not
			// consulted here.
			try {
				result = tfsUtils.getUsers("10", query, almAccount);
				responseJson.put("success", true);
			} catch (BradevanJiraException e) {
				if (e.getCode() == 401) {
					responseJson.put("success", false);
					responseJson.put("reason", 401);
				} else if (e.getCode() == 404) {
					responseJson.put("success", false);
					responseJson.put("reason", 404);
				}
			}
		}

		// When the search throws, "result" stays the empty string.
		responseJson.put("result", result);
		return responseJson;
	}

	@Override
	public Map<String, Object> saveGroupConfig(GroupConfig groupConfig) {
		Map<String, Object> responseJson = new HashMap<>();

		// With an id, only the name, userId and entries of the stored group are overwritten. "new"
		// is false even when no stored group matches; in that case nothing is saved and no
		// "success" key is set.
		if (PropertyValidator.isValid(groupConfig.getId())) {
			GroupConfig existingGroup = groupConfigRepository.findOne(groupConfig.getId());
			if (PropertyValidator.isValid(existingGroup)) {
				existingGroup.setName(groupConfig.getName());
				existingGroup.setUserId(groupConfig.getUserId());
				existingGroup.setEntries(groupConfig.getEntries());
				GroupConfig newGroupConfig = groupConfigRepository.save(existingGroup);
				responseJson.put("group", newGroupConfig);
				responseJson.put("success", true);
			}
			responseJson.put("new", false);

		} else {
			GroupConfig newGroupConfig = groupConfigRepository.save(groupConfig);
			responseJson.put("new", true);
			responseJson.put("success", true);
			responseJson.put("group", newGroupConfig);
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> deleteGroupConfig(Map<String, Object> params) {
		Map<String, Object> responseJson = new HashMap<>();
		String groupId = (String) params.get("groupId");
		groupConfigRepository.delete(groupId);
		responseJson.put("success", true);
		return responseJson;
	}


	@Override
	public void updateRoadmapSettings(HashMap<String, Object> reqbody) {

		String iterationPathDates = (String) reqbody.get("iterationPathDates");
		String datePreference = (String) reqbody.get("datePreference");
		String boardId = (String) reqbody.get("boardId");

		Board board = (Board) boardRepository.findOne(boardId);
		if(PropertyValidator.isValid(board)){
			// Both values arrive as strings. A non-numeric value throws NumberFormatException
			// before anything is saved.
			board.setIterationPathDates(Integer.parseInt(iterationPathDates));
			board.setDatePreference(Integer.parseInt(datePreference));
			boardRepository.save(board);
		}

	}

	@Override
	public Map<String, Object> getMilestonesStatuses() throws Exception {
		Map<String, Object> result = new HashMap<>();

		List<WorkFlow> milestoneWorkflowList = workFlowRepository.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());

		List<Status> milestoneStatus = new ArrayList<>();

		if (! PropertyValidator.isValid(milestoneWorkflowList))
		{
			// When no milestone workflow exists, one is created so that there is a first element
			// to read.
			milestoneWorkflowList.add(this.createMilestoneWorkFlow());
		}

		// Only the statuses of the first milestone workflow are returned.
		milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
		result.put("milestoneStatuses", milestoneStatus);

		return result;
	}


	@Override
	public Map<String, Object> releaseTrainIgnoreListAdd(String releaseTrainId, String itemTfsId) {
		Map<String, Object> responseJson = new HashMap<>();
		WorkSpace releaseTrain = (WorkSpace) workSpaceRepository.findOne(releaseTrainId);
		if(releaseTrain.getIgnoreItemsInResync() == null){
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
		}
		// The ignore list maps each item id to itself, so adding the same id twice leaves a single
		// entry.
		releaseTrain.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);
		workSpaceRepository.save(releaseTrain);
		responseJson.put("success", true);
		return responseJson;
	}


	@Override
	public Map<String, Object> releaseTrainIgnoreListRemove(String releaseTrainId, String itemTfsId) {
		Map<String, Object> responseJson = new HashMap<>();
		WorkSpace releaseTrain = (WorkSpace) workSpaceRepository.findOne(releaseTrainId);
		// Success is true only when the id was present and removed. A missing or empty list, or an
		// unknown id, reports false and saves nothing.
		if(PropertyValidator.isValid(releaseTrain.getIgnoreItemsInResync())){
			if(releaseTrain.getIgnoreItemsInResync().containsKey(itemTfsId)){
				responseJson.put("success", true);
				releaseTrain.getIgnoreItemsInResync().remove(itemTfsId);
				workSpaceRepository.save(releaseTrain);
			}
			else{
				responseJson.put("success", false);
			}
		}
		else{
			responseJson.put("success", false);
		}
		return responseJson;
	}

	@Override
	public Map<String, Object> releaseTrainIgnoreListClear(String releaseTrainId) {
		Map<String, Object> responseJson = new HashMap<>();
		WorkSpace releaseTrain = (WorkSpace) workSpaceRepository.findOne(releaseTrainId);
		// A missing or already empty list reports false and is not saved.
		if(PropertyValidator.isValid(releaseTrain.getIgnoreItemsInResync())){
			responseJson.put("success", true);
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
			workSpaceRepository.save(releaseTrain);
		}
		else{
			responseJson.put("success", false);
		}
		return responseJson;
	}

	@Override
	public Map<String,Object> saveMilestoneDateHistoryTags(Map<String,Object> params)
			throws Exception
	{
		Map<String, Object> responseJson = new HashMap<>();
		// Both milestoneId and historyTag are required. isRemove defaults to false.
		String milestoneId = (String) params.getOrDefault("milestoneId", null);
		String historyTag = (String) params.getOrDefault("historyTag", null);
		Boolean isRemove = (Boolean) params.getOrDefault("isRemove", false);

		if (PropertyValidator.isValid(milestoneId) && PropertyValidator.isValid(historyTag))
		{
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);

			if (PropertyValidator.isValid(milestone) && milestone.getFields() != null)
			{
				// computeIfAbsent stores the new list in fields, so the later put writes back the
				// same list.
				final List<String> historyTags = (List<String>) milestone.getFields()
						.computeIfAbsent("historyTags", k -> new ArrayList<String>());

				if(isRemove)
				{
					// Removal compares the raw tag with the stored strings.
					if (historyTags.contains(historyTag)) {
						historyTags.remove(historyTag);
						milestone.getFields().put("historyTags", historyTags);
						BacklogItem saved = backlogItemRepository.save(milestone);
						responseJson.put("milestone", saved);
					}
				}
				else if (! historyTags.contains(historyTag))
				{
					// A tag is added only if it parses with this pattern. It is stored
					// re-formatted with ISO_DATE_TIME.
					Date dateValue = PropertyValidator.parseDate(historyTag, "yyyy-MM-dd'T'HH:mm:ss'Z'");
					if(dateValue != null)
					{
						historyTags.add(ZonedDateTime.parse(historyTag).format(DateTimeFormatter.ISO_DATE_TIME));
						milestone.getFields().put("historyTags", historyTags);
						BacklogItem saved = backlogItemRepository.save(milestone);
						responseJson.put("milestone", saved);
					}
				}
			}
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> enableLocalProjectSettings(Map<String, Object> requestBody) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		String projectId = (String) requestBody.get("projectId");
		String collectionId = (String) requestBody.get("collectionId");
		Boolean enableLocalSettings = (Boolean) requestBody.get("enableLocalSettings");
		TFSProject tfsProject = (TFSProject) tfsProjectRepository.findOne(projectId);
		// Statuses are loaded only when the project exists.
		List<Status> allStatuses = PropertyValidator.isValid(tfsProject)
				? statusRepository.findStatusAllByTfsProjectIdAndAlmId(tfsProject.getTfsId(),tfsProject.getAlmId())
				: null;

		if(PropertyValidator.isValid(tfsProject)){

			// enableLocalSettings is unboxed here, so it must be present in the request.
			if(enableLocalSettings){
				//set local project settings
				if(!PropertyValidator.isValid(tfsProject.getHasMappingByCollectionId())){
					tfsProject.setHasMappingByCollectionId(new HashMap<>());
				}

				// This marks the collection as having its own mapping within this project.
				tfsProject.getHasMappingByCollectionId().put(collectionId, true);

				//set blank mapping for all statuses
				if(PropertyValidator.isValid(allStatuses)){
					for(Status status : allStatuses){
						// Statuses only receive an empty mapping container, and existing
						// per-collection mappings are kept.
						if(status.getCategoryMappingByCollectionId() == null){
							status.setCategoryMappingByCollectionId(new HashMap<>());
						}
					}
				}
				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);

				responseJson.put("success",true);
				responseJson.put("statuses",allStatuses);
				responseJson.put("project",tfsProject);

			}
			else{
				//remove project local settings
				//remove project mapping
				if(PropertyValidator.isValid(tfsProject.getHasMappingByCollectionId())){
					// Disabling removes only this collection's entry from the project and from
					// every status. Other collections are untouched.
					tfsProject.getHasMappingByCollectionId().remove(collectionId);
				}
				//remove status settings
				if(PropertyValidator.isValid(allStatuses)){
					for(Status status : allStatuses){
						if(PropertyValidator.isValid(status.getCategoryMappingByCollectionId())){
							status.getCategoryMappingByCollectionId().remove(collectionId);
						}
					}
				}
				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);

				responseJson.put("success",true);
				responseJson.put("statuses",allStatuses);
				responseJson.put("project",tfsProject);
			}
		}
		return responseJson;
	}

	/**
	 * Search for existing Kendis-only items (items without ALM sync)
	 *
	 * @param searchQuery Search term to filter items by title or key
	 * @param releaseTrainId Release train ID to filter items by
	 * @param hierarchyLevel Optional filter for hierarchy level
	 * @param excludeParentId Not used by this search
	 * @return List of matching Kendis-only items
	 */
	@Override
	public List<BacklogItem> searchKendisOnlyItems(String searchQuery, String releaseTrainId, Integer hierarchyLevel, String excludeParentId) {
		try {
			Query query = new Query();

			// Only include items that aren't synced with ALM systems
			query.addCriteria(Criteria.where("almItemId").exists(false));

			// Filter by release train
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if specified
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel").is(hierarchyLevel));
			}

			// Search by title or kendisKey, matching the search term literally
			String quotedQuery = Pattern.quote(searchQuery);
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(quotedQuery, "i"),
					Criteria.where("kendisKey").regex(quotedQuery, "i")
			);
			query.addCriteria(searchCriteria);

			// Limit results to 50
			query.limit(50);

			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception e) {
			LOGGER.error("Error searching Kendis-only items: ", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Add existing Kendis items to a parent item
	 *
	 * @param itemIds Comma-separated list of item IDs to add
	 * @param releaseTrainId Release train ID for context
	 * @param parentId Parent item ID
	 * @param boardId Not used
	 * @param backlogLevel Not used
	 * @return Map containing success status and updated items
	 */
	@Override
	public Map<String, Object> addExistingKendisItems(String itemIds, String releaseTrainId, String parentId, String boardId, Integer backlogLevel) {
		Map<String, Object> result = new HashMap<>();

		try {
			// Parse item IDs
			String[] itemIdArray = itemIds.split(",");
			List<String> itemIdList = Arrays.asList(itemIdArray);

			// Retrieve items from database
			List<BacklogItem> itemsToAdd = backlogItemRepository.findByIdIn(itemIdList);

			if (!PropertyValidator.isValid(itemsToAdd)) {
				result.put("error", true);
				result.put("message", "No valid items found with the provided IDs");
				return result;
			}

			// Get parent item
			BacklogItem parentItem = null;
			if (PropertyValidator.isValid(parentId)) {
				parentItem = backlogItemRepository.findById(parentId);
				if (parentItem == null) {
					result.put("error", true);
					result.put("message", "Parent item not found");
					return result;
				}
			}

			if(parentItem.getChildRelationMap() == null){
				parentItem.setChildRelationMap(new HashMap<>());
			}
			if(parentItem.getChildRelationMap().get(releaseTrainId) == null){
				parentItem.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
			}

			HashMap<String, HashMap<String, String>> removeChildLink = new HashMap<>();

			// Process each item
			for (BacklogItem item : itemsToAdd) {
				try {

					String existingParentId = null;
					if(item.getParentRelationMap() == null){
						item.setParentRelationMap(new HashMap<>());
					}
					if(PropertyValidator.isValid(item.getParentRelationMap())){
						if(PropertyValidator.isValid(item.getParentRelationMap().get(releaseTrainId))){
							List<BaseItemLink> parentsLinks =  item.getParentRelationMap().get(releaseTrainId);
							// Only the first parent link in this train is treated as the item's
							// current parent.
							BaseItemLink existingParentLink = parentsLinks.get(0);
							existingParentId = existingParentLink.getBacklogItemId().toString();
						}
					}

					if(existingParentId != null){
						// Children to unlink are grouped by their old parent, so each old parent
						// is loaded and saved once, after the loop.
						HashMap<String, String> childLinkMap = removeChildLink.get(existingParentId);
						if(childLinkMap == null){
							childLinkMap = new HashMap<>();
							removeChildLink.put(existingParentId, childLinkMap);
						}

						childLinkMap.put(item.getId(), item.getId());
					}
					//if already linked, remove the existing child link from the parent
					((List<BaseItemLink>) parentItem.getChildRelationMap().get(releaseTrainId)).removeIf(link -> {
						if(item.getId().equals(link.getBacklogItemId().toString())){
							return true;
						}
						return false;
					});


					parentItem.linkToChild(releaseTrainId,item.getId());
					// The item's parent list for this train is reset, so the new parent replaces
					// any earlier one.
					item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
					item.linkToParent(releaseTrainId,parentItem.getId());


				} catch (Exception e) {
					// A failure on one item is logged, and the remaining items are still processed
					// and saved.
					LOGGER.error("Error processing item {}: ", item.getId(), e);
				}
			}

			if (PropertyValidator.isValid(itemsToAdd)) {
				// Items are saved before the parent, and old parents are handled last. The old
				// parents are re-read from the repository, so they reflect saves made here.
				itemsToAdd = backlogItemRepository.save(itemsToAdd);
			}

			if (PropertyValidator.isValid(parentItem)) {
				backlogItemRepository.save(parentItem);
			}

			if(!removeChildLink.isEmpty()){
				List<BacklogItem> itemsToUpdate = backlogItemRepository.findByIdIn(removeChildLink.keySet());
				if(PropertyValidator.isValid(itemsToUpdate)){
					for(BacklogItem item : itemsToUpdate){
						// Every key of removeChildLink was created together with a non-null map,
						// so childToRemove is only null for an id the lookup did not send.
						HashMap<String, String> childToRemove = removeChildLink.get(item.getId());
						if(!childToRemove.isEmpty()){
							((List<BaseItemLink>) item.getChildRelationMap().get(releaseTrainId)).removeIf(link -> {
								if(childToRemove.containsKey(link.getBacklogItemId().toString())){
									return true;
								}
								return false;
							});
						}
					}

					backlogItemRepository.save(itemsToUpdate);
				}

			}

			result.put("success", true);
			result.put("items", itemsToAdd);

		} catch (Exception e) {
			LOGGER.error("Error adding existing Kendis items: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding items: " + e.getMessage());
		}

		return result;
	}

	@Override
	public List<BacklogItem> searchPotentialParents(String searchQuery, String releaseTrainId, Integer hierarchyLevel, String excludeItemId) {
		try {
			Query query = new Query();

			// Filter by release train
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if specified
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel").is(hierarchyLevel));
			}

			// Exclude the current item
			if (PropertyValidator.isValid(excludeItemId)) {
				// This keeps an item from being offered as its own parent.
				query.addCriteria(Criteria.where("id").ne(excludeItemId));
			}

			// Search by title or key, matching the search term literally
			String quotedQuery = Pattern.quote(searchQuery);
			// Unlike the Kendis-only search, almKey is also matched, so ALM-synced items can be
			// parents.
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(quotedQuery, "i"),
					Criteria.where("kendisKey").regex(quotedQuery, "i"),
					Criteria.where("almKey").regex(quotedQuery, "i")
			);
			query.addCriteria(searchCriteria);

			// Limit results to 50
			query.limit(50);

			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception e) {
			LOGGER.error("Error searching potential parents: ", e);
			return new ArrayList<>();
		}
	}

}
