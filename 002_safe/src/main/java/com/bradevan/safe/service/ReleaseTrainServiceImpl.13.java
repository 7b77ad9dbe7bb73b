package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import static com.bradevan.safe.utils.PropertyValidator.parseDate;

import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.GroupConfigRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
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

/**
 * Spring bean named "ReleaseTrainService". It stores group configs, board roadmap settings,
 * workspace ignore lists, milestone history tags and per-collection project settings. It also
 * searches and relinks backlog items within a release train.
 */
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
	private BacklogItemRepository backlogItemRepository;
	@Autowired
	private WorkFlowRepository workFlowRepository;
	@Autowired
	private GroupConfigRepository groupConfigRepository;
	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#saveGroupConfig(com.bradevan.
	 * safe.persistence.entity.GroupConfig)
	 */
	@Override
	public Map<String, Object> saveGroupConfig(GroupConfig groupConfig) {

		Map<String, Object> responseJson = new HashMap<>();

		// A group without a usable id is stored as new. Otherwise only name, userId and entries
		// are copied onto the stored group.
		if (!isValid(groupConfig.getId())) {
			GroupConfig newGroupConfig = groupConfigRepository.save(groupConfig);
			responseJson.put("new", true);
			responseJson.put("success", true);
			responseJson.put("group", newGroupConfig);

		} else {
			// If the id matches no stored group, nothing is saved and the response carries only
			// new=false, without success or group.
			GroupConfig existingGroup = groupConfigRepository.findOne(groupConfig.getId());

			if (isValid(existingGroup)) {
				existingGroup.setName(groupConfig.getName());
				existingGroup.setUserId(groupConfig.getUserId());
				existingGroup.setEntries(groupConfig.getEntries());

				GroupConfig newGroupConfig = groupConfigRepository.save(existingGroup);

				responseJson.put("group", newGroupConfig);
				responseJson.put("success", true);
			}
			responseJson.put("new", false);
		}

		return responseJson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#deleteGroupConfig(java.util.
	 * Map)
	 */
	@Override
	public Map<String, Object> deleteGroupConfig(Map<String, Object> params) {

		Map<String, Object> responseJson = new HashMap<>();
		String groupId = (String) params.get("groupId");
		// Reports success whatever the delete finds.
		groupConfigRepository.delete(groupId);
		responseJson.put("success", true);
		return responseJson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#updateRoadmapSettings(java.
	 * util.HashMap)
	 */
	@Override
	public void updateRoadmapSettings(HashMap<String, Object> reqbody) {
		// Partial update. Only keys present and usable in the body overwrite board fields, and all
		// other fields keep their stored values. A missing boardId or unknown board returns
		// without saving.
		String boardId = optStr(reqbody, "boardId");
		if (boardId == null) {
			return;
		}
		Board board = boardRepository.findOne(boardId);
		if (!isValid(board)) {
			return;
		}

		Integer iterationPathDates = optInt(reqbody, "iterationPathDates");
		if (iterationPathDates != null) {
			board.setIterationPathDates(iterationPathDates);
		}

		Integer datePreference = optInt(reqbody, "datePreference");
		if (datePreference != null) {
			board.setDatePreference(datePreference);
		}

		Integer showMilestoneRow = optInt(reqbody, "showMilestoneRow");
		if (showMilestoneRow != null) {
			board.setShowMilestoneRow(showMilestoneRow);
		}

		Integer milestoneLabelMode = optInt(reqbody, "milestoneLabelMode");
		if (milestoneLabelMode != null) {
			board.setMilestoneLabelMode(milestoneLabelMode);
		}

		Integer endDateOnly = optInt(reqbody, "endDateOnly");
		if (endDateOnly != null) {
			board.setEndDateOnly(endDateOnly);
		}

		String endDateIcon = optStr(reqbody, "endDateIcon");
		if (endDateIcon != null) {
			board.setEndDateIcon(endDateIcon);
		}

		Integer endDateIconSize = optInt(reqbody, "endDateIconSize");
		if (endDateIconSize != null) {
			board.setEndDateIconSize(endDateIconSize);
		}

		String endDateIconColor = optStr(reqbody, "endDateIconColor");
		if (endDateIconColor != null) {
			board.setEndDateIconColor(endDateIconColor);
		}

		String endDateIconChild = optStr(reqbody, "endDateIconChild");
		if (endDateIconChild != null) {
			board.setEndDateIconChild(endDateIconChild);
		}

		Integer endDateIconSizeChild = optInt(reqbody, "endDateIconSizeChild");
		if (endDateIconSizeChild != null) {
			board.setEndDateIconSizeChild(endDateIconSizeChild);
		}

		String endDateIconColorChild = optStr(reqbody, "endDateIconColorChild");
		if (endDateIconColorChild != null) {
			board.setEndDateIconColorChild(endDateIconColorChild);
		}
		// ── Section layout ────────────────────────────────────────────
		String sectionLayout = optStr(reqbody, "sectionLayout");
		if (sectionLayout != null) {
			board.setSectionLayout(sectionLayout);
		}

		// ── KR due-date filter ─────────────────────────────────────────
		Integer krEndDateOnly = optInt(reqbody, "krEndDateOnly");
		if (krEndDateOnly != null) {
			board.setKrEndDateOnly(krEndDateOnly);
		}

		// ── Objective due-date icon overrides ──────────────────────────
		String okrEndDateIconObj = optStr(reqbody, "okrEndDateIconObj");
		if (okrEndDateIconObj != null) {
			board.setOkrEndDateIconObj(okrEndDateIconObj);
		}
		Integer okrEndDateIconSizeObj = optInt(reqbody, "okrEndDateIconSizeObj");
		if (okrEndDateIconSizeObj != null) {
			board.setOkrEndDateIconSizeObj(okrEndDateIconSizeObj);
		}
		String okrEndDateIconColorObj = optStr(reqbody, "okrEndDateIconColorObj");
		if (okrEndDateIconColorObj != null) {
			board.setOkrEndDateIconColorObj(okrEndDateIconColorObj);
		}

		// ── KR due-date icon overrides ────────────────────────────────
		String okrEndDateIconKr = optStr(reqbody, "okrEndDateIconKr");
		if (okrEndDateIconKr != null) {
			board.setOkrEndDateIconKr(okrEndDateIconKr);
		}
		Integer okrEndDateIconSizeKr = optInt(reqbody, "okrEndDateIconSizeKr");
		if (okrEndDateIconSizeKr != null) {
			board.setOkrEndDateIconSizeKr(okrEndDateIconSizeKr);
		}
		String okrEndDateIconColorKr = optStr(reqbody, "okrEndDateIconColorKr");
		if (okrEndDateIconColorKr != null) {
			board.setOkrEndDateIconColorKr(okrEndDateIconColorKr);
		}
		Integer okrUseGroupColors = optInt(reqbody, "okrUseGroupColors");
		if (okrUseGroupColors != null) {
			board.setOkrUseGroupColors(okrUseGroupColors);
		}
		Integer nestUndatedChildren = optInt(reqbody, "nestUndatedChildren");
		if (nestUndatedChildren != null) {
			board.setNestUndatedChildren(nestUndatedChildren);
		}
		boardRepository.save(board);
	}

	/**
	 * Parses through double and truncates, so "3.7" gives 3 and a JSON number 2.0 gives 2. Values
	 * beyond the int range clamp, so "1e10" gives 2147483647. Unparseable text gives null, which
	 * leaves that setting unchanged.
	 */
	private static Integer optInt(Map<String, Object> m, String k) {
		Object v = m.get(k);
		if (!isValid(v)) return null;
		try {
			return (int) Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Non-string values become their text, for example 5 becomes "5". Values rejected by isValid
	 * give null, which leaves the setting unchanged.
	 */
	private static String optStr(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return isValid(v) ? String.valueOf(v) : null;
	}

	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradevan.safe.service.ReleaseTrainService#getMilestonesStatuses()
	 */
	@Override
	public Map<String, Object> getMilestonesStatuses() throws Exception {

		Map<String, Object> result = new HashMap<>();
		List<WorkFlow> milestoneWorkflowList = workFlowRepository.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
		List<Status> milestoneStatus = new ArrayList<Status>();

		if (!isValid(milestoneWorkflowList)) {
			// @TODO need to check the code for milestone
			milestoneWorkflowList.add(createMilestoneWorkFlow());
		}
		// TODO: handle getting per workflow, or if not exist, get workflow
		milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));

		result.put("milestoneStatuses", milestoneStatus);

		return result;
	}

	

	/**
	 * Adds the current tfsid to the Ignore list.
	 * 
	 * @param releaseTrainId
	 * @param itemTfsId
	 * @return
	 */

	@Override
	public Map<String, Object> releaseTrainIgnoreListAdd(String releaseTrainId, String itemTfsId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		if (releaseTrain.getIgnoreItemsInResync() == null) {
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
		}

		// The map serves as a set keyed by the item id, so adding the same id again changes
		// nothing.
		releaseTrain.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);
		workSpaceRepository.save(releaseTrain);
		responseJson.put("success", true);
		return responseJson;
	}

	/**
	 * Removes item id from the Ignore list.
	 * 
	 * @param releaseTrainId
	 * @param itemTfsId
	 * @return
	 */
	@Override
	public Map<String, Object> releaseTrainIgnoreListRemove(String releaseTrainId, String itemTfsId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// Success is false when the ignore map is absent, rejected by isValid, or lacks the id.
		// The workspace is saved only when an id is removed.
		if (isValid(releaseTrain.getIgnoreItemsInResync())) {
			if (releaseTrain.getIgnoreItemsInResync().containsKey(itemTfsId)) {
				responseJson.put("success", true);
				releaseTrain.getIgnoreItemsInResync().remove(itemTfsId);
				workSpaceRepository.save(releaseTrain);
			} else {
				responseJson.put("success", false);
			}
		} else {
			responseJson.put("success", false);
		}
		return responseJson;
	}

	/**
	 * Clears the Ignore List.
	 * 
	 * @param releaseTrainId
	 * @return
	 */
	@Override
	public Map<String, Object> releaseTrainIgnoreListClear(String releaseTrainId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// Clearing replaces the map with an empty one. Success is false, and nothing is saved,
		// when the stored map is absent or rejected by isValid.
		if (isValid(releaseTrain.getIgnoreItemsInResync())) {
			responseJson.put("success", true);
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
			workSpaceRepository.save(releaseTrain);
		} else {
			responseJson.put("success", false);
		}
		return responseJson;
	}

	/**
	 * Adds a date history tag to a milestone, or removes it when isRemove is set.
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> saveMilestoneDateHistoryTags(Map<String, Object> params) throws Exception {

		Map<String, Object> responseJson = new HashMap<>();
		String milestoneId = (String) params.getOrDefault("milestoneId", null);
		String historyTag = (String) params.getOrDefault("historyTag", null);
		// A missing isRemove means add. Removal needs the exact stored string.
		Boolean isRemove = (Boolean) params.getOrDefault("isRemove", false);

		// When the ids are missing, the milestone or its fields are absent, or nothing changes,
		// the response is an empty map with no milestone key.
		if (isValid(milestoneId) && isValid(historyTag)) {
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);
			if (isValid(milestone) && milestone.getFields() != null) {
				List<String> historyTags = (List<String>) milestone.getFields().computeIfAbsent("historyTags",
						k -> new ArrayList<>());

				if (isRemove) {
					if (historyTags.contains(historyTag)) {
						historyTags.remove(historyTag);
						milestone.getFields().put("historyTags", historyTags);
						BacklogItem saved = backlogItemRepository.save(milestone);
						responseJson.put("milestone", saved);
					}
				} else {
					if (!historyTags.contains(historyTag)) {
						// A tag is added only when it parses with this pattern. It is stored in
						// the ISO_DATE_TIME form of the parsed value, while the duplicate check
						// above compares the raw input.
						Date dateValue = parseDate(historyTag, "yyyy-MM-dd'T'HH:mm:ss'Z'");

						if (dateValue != null) {
							historyTags.add(ZonedDateTime.parse(historyTag).format(DateTimeFormatter.ISO_DATE_TIME));

							milestone.getFields().put("historyTags", historyTags);
							BacklogItem saved = backlogItemRepository.save(milestone);
							responseJson.put("milestone", saved);
						}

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
		TFSProject tfsProject = tfsProjectRepository.findOne(projectId);

		// An unknown projectId returns an empty map, with no success key.
		if (isValid(tfsProject)) {
			final List<Status> allStatuses = statusRepository.findStatusAllByTfsProjectIdAndAlmId(tfsProject.getTfsId(),
					tfsProject.getAlmId());

			// Enabling marks the collection on the project and gives every status a mapping map,
			// without adding an entry for this collection. Disabling removes the collection key
			// from the project and from every status.
			if (enableLocalSettings) {
				if (!isValid(tfsProject.getHasMappingByCollectionId())) {
					tfsProject.setHasMappingByCollectionId(new HashMap<>());
				}

				tfsProject.getHasMappingByCollectionId().put(collectionId, Boolean.TRUE);

				if (isValid(allStatuses)) {
					for (Status status : allStatuses) {
						if (status.getCategoryMappingByCollectionId() == null) {
							status.setCategoryMappingByCollectionId(new HashMap<>());
						}
					}
				}

				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);
				responseJson.put("success", true);
				responseJson.put("statuses", allStatuses);
				responseJson.put("project", tfsProject);
			} else {

				if (isValid(tfsProject.getHasMappingByCollectionId())) {
					tfsProject.getHasMappingByCollectionId().remove(collectionId);
				}

				if (isValid(allStatuses)) {
					for (Status status : allStatuses) {
						if (isValid(status.getCategoryMappingByCollectionId())) {
							status.getCategoryMappingByCollectionId().remove(collectionId);
						}
					}
				}

				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);
				responseJson.put("success", true);
				responseJson.put("statuses", allStatuses);
				responseJson.put("project", tfsProject);
			}
		}

		return responseJson;
	}

	@Override
	public List<BacklogItem> searchKendisOnlyItems(String searchQuery, String releaseTrainId,
			Integer hierarchyLevel, String excludeParentId) {

		try {
			Query query = new Query();

			// Only items that belong to this ART
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if provided
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel")
						.is(hierarchyLevel));
			}

			// Match the search text literally
			String searchPattern = Pattern.quote(searchQuery);
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(searchPattern, "i"),
					Criteria.where("kendisKey").regex(searchPattern, "i"),
					Criteria.where("almKey").regex(searchPattern, "i"),
					Criteria.where("almItemId").regex(searchPattern, "i"));

			query.addCriteria(searchCriteria);

			// Limit results to 50
			query.limit(50);

			return mongoTemplate.find(query, BacklogItem.class);
		} catch (

		Exception e) {
			// Any failure yields an empty list, the same result as no matches.
			LOGGER.error("Error searching Kendis-only items: ", e);
			return new ArrayList<>();
		}
	}

	@Override
	public Map<String, Object> addExistingKendisItems(String itemIds, String releaseTrainId,
			String parentId, String boardId, Integer backlogLevel) {

		Map<String, Object> result = new HashMap<>();

		try {
			// Ids are split on commas without trimming, so "a, b" looks up " b". Only items the
			// lookup returns get linked.
			String[] itemIdArray = itemIds.split(",");
			List<String> itemIdList = Arrays.asList(itemIdArray);

			List<BacklogItem> itemsToAdd = backlogItemRepository.findByIdIn(itemIdList);

			if (!isValid(itemsToAdd)) {
				result.put("error", true);
				result.put("message", "No valid items found with the provided IDs");
				return result;
			}

			// Link the items under the parent item in this ART
			BacklogItem parentItem = updateParentChildExistingItems(releaseTrainId, parentId, itemsToAdd);

			// Failures are reported through the error and message keys instead of being thrown.
			if (parentItem == null) {

				result.put("error", true);
				result.put("message", "Parent item not found");
				return result;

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

	/**
	 * Moves each item under the given parent within one release train. Old parent links are
	 * collected first, then children and the new parent are saved, and the old parents are updated
	 * last. Returns null, changing nothing, when parentId is missing or no item has that id.
	 */
	@Override
	public BacklogItem updateParentChildExistingItems(String releaseTrainId, String parentId,
			List<BacklogItem> itemsToAdd) throws Exception {

		BacklogItem parentItem = null;
		if (isValid(parentId)) {
			parentItem = backlogItemRepository.findById(parentId);
		}

		if (!isValid(parentItem)) {
			return null;
		}

		if (parentItem.getChildRelationMap() == null) {
			parentItem.setChildRelationMap(new HashMap<>());
		}

		if (parentItem.getChildRelationMap().get(releaseTrainId) == null) {
			parentItem.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
		}

		// Keyed by old parent id. Each value is a map used as a set of child ids moved away from
		// that parent, with key and value both the child id.
		HashMap<String, HashMap<String, String>> removeChildLink = new HashMap<>();

		for (final BacklogItem item : itemsToAdd) {

			try {
				String existingParentId = null;

				if (item.getParentRelationMap() == null) {
					item.setParentRelationMap(new HashMap<>());
				}

				if (isValid(item.getParentRelationMap())) {
					if (isValid(item.getParentRelationMap().get(releaseTrainId))) {
						List<BaseItemLink> parentsLinks = item.getParentRelationMap().get(releaseTrainId);
						// Only the first parent link counts as the current parent. Any further
						// links in this train are dropped below when the list is reset.
						BaseItemLink existingParentLink = parentsLinks.get(0);
						existingParentId = existingParentLink.getBacklogItemId().toString();
					}
				}

				// Mark the link on the old parent to be removed
				if (existingParentId != null && !existingParentId.equals(parentItem.getId())) {
					HashMap<String, String> childLinkMap = removeChildLink.get(existingParentId);
					if (childLinkMap == null) {
						childLinkMap = new HashMap<>();
						removeChildLink.put(existingParentId, childLinkMap);
					}

					childLinkMap.put(item.getId(), item.getId());
				}

				// Remove link from parent, so adding causes less errors.
				parentItem.getChildRelationMap().get(releaseTrainId)
						.removeIf(link -> item.getId().equals(link.getBacklogItemId().toString()));

				// Create relationship
				parentItem.linkToChild(releaseTrainId, item.getId());

				// Remove all links from the child and add parent
				item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
				item.linkToParent(releaseTrainId, parentItem.getId());

			} catch (Exception e) {
				LOGGER.error("Error processing item {}: ", item.getId(), e);
			}
		}

		if (isValid(itemsToAdd)) {
			itemsToAdd = backlogItemRepository.save(itemsToAdd);
		}

		if (isValid(parentItem)) {
			// Save the parent item
			backlogItemRepository.save(parentItem);
		}

		if (!removeChildLink.isEmpty()) {
			// Old parents the lookup does not return are skipped, so their links to the moved
			// children stay as they are.
			List<BacklogItem> itemsToUpdate = backlogItemRepository.findByIdIn(removeChildLink.keySet());
			if (isValid(itemsToUpdate)) {
				// Remove old links
				for (BacklogItem item : itemsToUpdate) {
					// Remove the moved children from the old parent
					final HashMap<String, String> childToRemove = removeChildLink.get(item.getId());
					if (!childToRemove.isEmpty()) {
						item.getChildRelationMap().get(releaseTrainId).removeIf((link) -> {
							if (childToRemove.containsKey(link.getBacklogItemId().toString())) {
								// The child now has another parent, so remove the link
								return true;
							}

							return false;
						});
					}
				}

				backlogItemRepository.save(itemsToUpdate);
			}

		}

		return parentItem;
	}

	@Override
	public List<BacklogItem> searchPotentialParents(String searchQuery, String releaseTrainId,
			Integer hierarchyLevel, String excludeItemId) {
		try {
			Query query = new Query();

			// Filter items that have this ART in their artRelationMap
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if provided
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel")
						.is(hierarchyLevel));
			}

			// Exclude the current item
			if (isValid(excludeItemId)) {
				query.addCriteria(Criteria.where("id").ne(excludeItemId));
			}

			// Search in title, kendisKey, and almKey, matching the text literally
			String searchPattern = Pattern.quote(searchQuery);
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(searchPattern, "i"),
					Criteria.where("kendisKey").regex(searchPattern, "i"),
					Criteria.where("almKey").regex(searchPattern, "i"));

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
