package com.bradevan.safe.service;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceConfiguration;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.GroupConfigRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceConfigurationRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private WorkSpaceConfigurationRepository workSpaceConfigurationRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private FilterCriteriaRepository filterCriteriaRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private RTTfsMetaService tfsMetaService;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private GroupConfigRepository groupConfigRepository;

	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private TFSservice tfsService;

	@Override
	public Map<String, Object> getReleaseTrain(String id) throws Exception {
		Map<String, Object> result = new HashMap<>();
		// config json object empty by defualt
		HashMap<String, Object> layouts = new HashMap<>();
		// The value is matched as either workspace id or key. The other lookups in this class use
		// findOne by id only.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			result.put("releaseTrain", workSpace);
			// retrieve workspaceconfig and add to result
			WorkSpaceConfiguration workSpaceConfig = workSpaceConfigurationRepository
					.findByWorkSpaceId(workSpace.getId());
			if (PropertyValidator.isValid(workSpaceConfig)) {
				result.put("releaseTrainConfig", workSpaceConfig);
			}

			// A workspace without a workflow gets the first "General" workflow, and it is saved
			// here. This read call can therefore write to the workspace.
			if (!PropertyValidator.isValid(workSpace.getWorkflow())) {
				List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("General");
				if (PropertyValidator.isValid(workFlowList)) {
					workSpace.setWorkflow(workFlowList.get(0));
					workSpaceRepository.save(workSpace);
				}
			}
			if (PropertyValidator.isValid(workSpace.getWorkflow())) {
				List<Status> statuses = statusRepository.findByWorkFlow(workSpace.getWorkflow());
				result.put("statuses", statuses);
			}

			// set milestone status

			List<WorkFlow> milestoneWorkflowList = workFlowRepository
					.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
			List<Status> milestoneStatus = new ArrayList<>();
			// When no milestone workflow is found, one is created so that index 0 below has a
			// workflow to read statuses from.
			if (!PropertyValidator.isValid(milestoneWorkflowList)) {
				milestoneWorkflowList.add(createMilestoneWorkFlow());
			}
			milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
			result.put("milestoneStatuses", milestoneStatus);

			if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts())) {
				AlmAccount almAccount = workSpace.getLinkedAlmAccounts().get(0);
				// Only the first linked ALM account is used. A type of "tfs", in any case, returns
				// TFS projects; every other type is handled as Jira, with projects and statuses.
				if (almAccount.getType().equalsIgnoreCase("tfs")) {
					result.put("tfsProjects",
							tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workSpace.getKey()));
				} else {
					result.put("jiraProjects", fetchLinkedJiraProjects(almAccount));
					List<Status> allStatuses = statusRepository.findByAlmId(almAccount.getId());
					result.put("jiraStatuses", allStatuses);
				}
				result.put("almAccounts", workSpace.getLinkedAlmAccounts());
			}

			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workSpace);
			result.put("backlogHierarchyLevels", hierarchyLevels);

			List<WorkSpaceAccessRole> accessRoles = new ArrayList<>();
			accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);

			if (PropertyValidator.isValid(accessRoles)) {
				// The workspace was already put into the result above. Changes to it here and in
				// the workflow fallback still show in the response, because the map holds the same
				// object.
				workSpace.setAccessRoles(accessRoles);
			}
			result.put("filterCriterias", getAllFilterCriteria(workSpace.getId()));

			// Group configs are looked up by the workspace's linked ALM hierarchy.
			List<GroupConfig> groupConfigs = groupConfigRepository.findByHeirarchyId(workSpace.getLinkedAlmHierarchy());
			result.put("groupConfigs", groupConfigs);
			// The workspace's own card layout takes precedence over the default layout for the
			// card item type.
			if (PropertyValidator.isValid(workSpace.getKendisOnlyLayout())) {
				layouts.put("kendisCard", workSpace.getKendisOnlyLayout());
			} else {
				layouts.put("kendisCard",
						customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
			}
			result.put("layouts", layouts);

			/** Getting defualt Dependecy workflow if not already created **/
			WorkFlow dependencyWorkflow = null;
			List<WorkFlow> workFlowList = workFlowRepository
					.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
			// The first Dependency workflow is used. If none exists, a default one is created so
			// the status lookup below always has a workflow.
			if (PropertyValidator.isValid(workFlowList)) {
				dependencyWorkflow = workFlowList.get(0);
			} else {
				dependencyWorkflow = tfsService.createDefaultDependencyWorkflow();
			}
			List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);

			/** Sorting the statuses of workflow using sequence **/
			List<Status> sortedStatuses = new ArrayList<>();
			Map<String, Status> sortedStatusesMap = new HashMap<>();

			// Statuses are ordered by the comma-separated ids in statusSequence. Ids are not
			// trimmed, statuses missing from the sequence are dropped, and sequence ids with no
			// status are skipped. Example: sequence "b,a,x" with statuses a, b, c gives [b, a].
			if (PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
				String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
				for (String statusId : sortedStatusIds) {
					Status status = sortedStatusesMap.get(statusId);
					if (status != null) {
						sortedStatuses.add(status);
					}
				}
				// The ordered statuses are set on the workflow object for the response only; the
				// workflow is not saved here.
				dependencyWorkflow.setStatuses(sortedStatuses);
			} else {
				dependencyWorkflow.setStatuses(dependencyStatuses);
			}
			result.put("dependencyWorkflow", dependencyWorkflow);
		}
		return result;
	}

	@Override
	public Map<String, Object> getReleaseTrainItemHierarchy(HashMap<String, Object> requestBody) throws Exception {
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		// These flags test only that the key is present. A request sending false or an empty value
		// still turns the fetch on.
		Boolean fetchHierarchies = null != requestBody.get("fetchHierarchies");
		Boolean fetchFilters = null != requestBody.get("fetchFilters");
		Map<String, Object> responseJson = new HashMap<>();
		WorkSpace collection = workSpaceRepository.findOne(releaseTrainId);
		if (PropertyValidator.isValid(collection)) {
			if (fetchHierarchies) {
				List<HierarchyLevel> hierarchyLevels = new ArrayList<>();
				if (PropertyValidator.isValid(collection)) {
					hierarchyLevels = getHierarchyLevels(collection);
				}
				responseJson.put("hierarchyLevels", hierarchyLevels);
			}
			if (fetchFilters) {
				responseJson.put("filterCriterias", getAllFilterCriteria(collection.getId()));
			}
		}
		// The default card layout is added even when the release train id matches no workspace.
		responseJson.put("defaultKendisCardLayout",
				customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
		return responseJson;
	}

	@Override
	public Map<String, Object> fetchBacklogItemsSettings(Map<String, String> requestBody) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();

		// Extract the releaseTrainId and hierarchyLevelId from the request body
		String releaseTrainId = requestBody.get("releaseTrainId");
		String hierarchyLevelId = requestBody.get("hierarchyLevelId");

		if (PropertyValidator.isValid(releaseTrainId) && PropertyValidator.isValid(hierarchyLevelId)) {
			// Fetch the workspace using releaseTrainId
			WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);

			if (PropertyValidator.isValid(workSpace)) {
				// Fetch the backlog settings from the workspace's backlog settings map
				HashMap<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();
				// An empty or missing settings map returns an empty response with no error key.
				// This differs from a missing hierarchy level, which sets "error".
				if (PropertyValidator.isValid(backlogSettingsMap)) {
					// Fetch the backlog settings for the given hierarchyLevelId
					BacklogSettings backlogSettings = backlogSettingsMap.get(hierarchyLevelId);
					if (PropertyValidator.isValid(backlogSettings)) {
						// Add the backlog items columns if available
						if (PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
							responseJson.put("backlogItemColumns", backlogSettings.getBackLogItemsColumns());
						}
						// Add the default filter criteria if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())) {
							FilterCriteria defaultFilterCriteria = filterCriteriaRepository
									.findOne(backlogSettings.getDefaultFilterId());
							if (PropertyValidator.isValid(defaultFilterCriteria)) {
								responseJson.put("defaultFilterCriteria", defaultFilterCriteria);
							}
						}
						// Add the default project if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultProject())) {
							responseJson.put("defaultProject", backlogSettings.getDefaultProject());
						}
						// Add the default item type if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultItemType())) {
							responseJson.put("defaultItemType", backlogSettings.getDefaultItemType());
						}
						// Add the default status if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultStatus())) {
							responseJson.put("defaultStatus", backlogSettings.getDefaultStatus());
						}
						// Add the default jira field if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
							responseJson.put("defaultJiraFields", backlogSettings.getDefaultJiraFields());
						}
						if (PropertyValidator.isValid(backlogSettings.getItemRestrictions())) {
							responseJson.put("restrictedProjectsAndIssueTypes", backlogSettings.getItemRestrictions());
						}
						// This flag is always included once settings exist for the level, even
						// when no restrictions are set.
						responseJson.put("isRestrictionApplied", backlogSettings.isRestrictionApplied());
					} else {
						responseJson.put("error", "Settings not found for the specified hierarchy level.");
					}
				}
			} else {
				responseJson.put("error", "Workspace not found.");
			}
		} else {
			responseJson.put("error", "Invalid releaseTrainId or hierarchyLevelId.");
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> fetchFiltersByHierarchyLevel(String releaseTrainId, Integer hierarchyLevel)
			throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		List<FilterCriteria> filterCriteriaList = filterCriteriaRepository.findByReleaseTrainIdAndLevel(releaseTrainId,
				hierarchyLevel);
		if (PropertyValidator.isValid(filterCriteriaList)) {
			responseJson.put("filterCriterias", filterCriteriaList);
		}
		return responseJson;
	}

	@Override
	public Map<String, Object> getItemBreadCrumbs(String releaseTrainId, String itemId) throws Exception {
		List<Map<String, String>> breadCrumbs = new ArrayList<>();

		// Start the breadcrumb generation with the specific itemId
		generateBreadCrumbs(itemId, releaseTrainId, breadCrumbs);

		// Reverse the list to display the breadcrumbs from root to child
		Collections.reverse(breadCrumbs);

		Map<String, Object> response = new HashMap<>();
		response.put("breadCrumbs", breadCrumbs);
		return response;
	}

	// Private helper method to recursively generate breadcrumbs
	private void generateBreadCrumbs(String itemId, String releaseTrainId, List<Map<String, String>> breadCrumbs) {
		// Fetch the current item from the repository
		BacklogItem currentItem = backlogItemRepository.findById(itemId);
		if (!PropertyValidator.isValid(currentItem)) {
			return; // Stop if the item doesn't exist
		}

		// The icon comes from fields.itemTypeIcon when present, otherwise from
		// almFields.issuetype.iconUrl, otherwise it stays "".
		String iconUrl = "";
		if (PropertyValidator.isValid(currentItem.getFields().get("itemTypeIcon"))) {
			iconUrl = (String) currentItem.getFields().get("itemTypeIcon");
		} else {
			Map<String, Object> almfields = currentItem.getAlmFields();

			if (PropertyValidator.isValid(almfields.get("issuetype"))) {
				Map<String, Object> issuetype = ((Map<String, Object>) almfields.get("issuetype"));
				if (PropertyValidator.isValid(issuetype.get("iconUrl"))) {
					iconUrl = (String) issuetype.get("iconUrl");
				}
			}
		}

		Map<String, String> itemDetails = new HashMap<>();
		itemDetails.put("key", currentItem.getKendisKey());
		itemDetails.put("title", currentItem.getTitle());
		itemDetails.put("id", currentItem.getId());
		itemDetails.put("almKey", currentItem.getAlmKey());
		itemDetails.put("almUrl", currentItem.getUrl());
		itemDetails.put("itemTypeIcon", iconUrl);
		// A level is added only when the item has an art relation for this release train.
		if (PropertyValidator.isValid(currentItem.getArtRelationMap())
				&& PropertyValidator.isValid(currentItem.getArtRelationMap().get(releaseTrainId))) {
			itemDetails.put("level", String
					.valueOf(currentItem.getArtRelationMap().get(releaseTrainId).getBacklogLevel()));
		}

		// Add the current item details to the breadCrumbs list

		breadCrumbs.add(itemDetails);

		// Recursively traverse upwards to the parent (if exists)
		if (currentItem.getParentRelationMap().containsKey(releaseTrainId)
				&& !currentItem.getParentRelationMap().get(releaseTrainId).isEmpty()) {
			String parentItemId = currentItem.getParentRelationMap().get(releaseTrainId).get(0).getBacklogItemId()
					.toString(); // Fetch first parent if multiple

			if (PropertyValidator.isValid(parentItemId)) {
				generateBreadCrumbs(parentItemId, releaseTrainId, breadCrumbs); // Recursive call to get the parent's parents
			}
		}
	}

	@Override
	public Map<String, Object> getReleaseTrainPiBoards(String id) {
		Map<String, Object> result = new HashMap<>();
		WorkSpace workSpace = workSpaceRepository.findOne(id);
		if (PropertyValidator.isValid(workSpace)) {
			List<Session> sessions = sessionRepository.findPiBoardsByWorkSpaceAndRowStatus(workSpace, 0);
			List<String> sessionsIds = sessions.stream().map(Session::getId).collect(Collectors.toList());
			List<SessionBoard> sessionBoards = new ArrayList<>();
			sessionBoards = sessionBoardRepository.findBySessionIdIn(sessionsIds);
			// Sessions are returned only when at least one of them has a board; otherwise the
			// result stays empty.
			if (PropertyValidator.isValid(sessionBoards)) {
				result.put("sessions", sessions);
				result.put("sessionBoards", sessionBoards);
			}
		}
		return result;
	}

	// Aggregates everything (sessions & boards) in one response for the whole hierarchy
	@Override
	public Map<String, Object> getReleaseTrainPiBoardsTree(String id, String itemId) {
		Map<String, Object> result = new HashMap<>();
		WorkSpace root = workSpaceRepository.findOne(id);
		if (!PropertyValidator.isValid(root)) {
			return result;
		}

		// Walk the collection hierarchy downward from the root (linkedWorkSpaces edges)
		List<WorkSpace> tree = new ArrayList<>();
		// The visited set keeps a workspace that is linked from several parents, or that links
		// back up, from being added or walked again. The tree is built root first, in breadth
		// order.
		Set<String> visited = new HashSet<>();
		java.util.ArrayDeque<WorkSpace> queue = new java.util.ArrayDeque<>();
		queue.add(root);
		visited.add(root.getId());

		while (!queue.isEmpty()) {
			WorkSpace ws = queue.poll();
			tree.add(ws);
			// Children are the non-archived workspaces whose linkedWorkSpaces contain this node's
			// id.
			List<WorkSpace> kids = workSpaceRepository.findByLinkedWorkSpacesContainsAndArchiveFalseAndRowStatus(ws.getId(), 0);
			for (WorkSpace k : kids) {
				if (k != null && !visited.contains(k.getId())) {
					visited.add(k.getId());
					queue.add(k);
				}
			}
		}

		// Group PI boards per collection node
		List<Map<String, Object>> collections = new ArrayList<>();
		List<Session> allSessions = new ArrayList<>();
		List<SessionBoard> allBoards = new ArrayList<>();
		Set<String> sessionIdsInTree = new HashSet<>();
		for (WorkSpace ws : tree) {
			List<Session> sessions = sessionRepository.findPiBoardsByWorkSpaceAndRowStatus(ws, 0);
			List<String> sessionIds = sessions.stream().map(Session::getId).collect(Collectors.toList());
			// The board query is skipped when a node has no sessions.
			List<SessionBoard> boards = sessionIds.isEmpty() ? new ArrayList<>() : sessionBoardRepository.findBySessionIdIn(sessionIds);

			Map<String, Object> entry = new HashMap<>();
			entry.put("id", ws.getId());
			entry.put("key", ws.getKey());
			entry.put("title", ws.getTitle());
			entry.put("sessions", sessions);
			entry.put("sessionBoards", boards);
			collections.add(entry);

			allSessions.addAll(sessions);
			allBoards.addAll(boards);
			sessionIdsInTree.addAll(sessionIds);
		}

		// Boards linked to the item that live in a collection OUTSIDE this hierarchy
		// are returned as a separate, labelled group
		if (PropertyValidator.isValid(itemId)) {
			// A failure here is only logged. The in-tree collections are still returned, and the
			// extra group is added only after all of its lookups succeed.
			try {
				BacklogItem item = backlogItemRepository.findById(itemId);
				if (item != null && item.getBoardRelations() != null) {
					List<String> linkedSessionIds = new ArrayList<>();
					for (BaseItemLink link : item.getBoardRelations()) {
						String sid = link != null ? link.getSessionId() : null;
						// Sessions already shown under a node in the tree are left out, so they
						// are not listed twice.
						if (sid != null && !sessionIdsInTree.contains(sid)) {
							linkedSessionIds.add(sid);
						}
					}
					if (!linkedSessionIds.isEmpty()) {
						List<Session> extraSessions = new ArrayList<>();
						for (String sid : linkedSessionIds) {
							Session s = sessionRepository.findById(sid);
							if (s != null) {
								extraSessions.add(s);
							}
						}
						List<String> extraIds = extraSessions.stream().map(Session::getId).collect(Collectors.toList());
						List<SessionBoard> extraBoards = extraIds.isEmpty() ? new ArrayList<>()
								: sessionBoardRepository.findBySessionIdIn(extraIds);
						if (!extraSessions.isEmpty()) {
							Map<String, Object> entry = new HashMap<>();
							// This fixed id with a null key marks the group of boards outside the
							// hierarchy apart from real collections.
							entry.put("id", "__linked-elsewhere__");
							entry.put("key", null);
							entry.put("title", "Other Collections");
							entry.put("sessions", extraSessions);
							entry.put("sessionBoards", extraBoards);
							collections.add(entry);

							allSessions.addAll(extraSessions);
							allBoards.addAll(extraBoards);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.warn("getReleaseTrainPiBoardsTree: failed to enrich with linked-elsewhere boards for item {}", itemId);
			}
		}

		result.put("collections", collections);
		// flat aggregates across all collections
		result.put("sessions", allSessions);
		result.put("sessionBoards", allBoards);
		return result;
	}

	@Override
	public Map<String, Object> fetchBacklogItemByKey(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		String itemKey = null;
		String releaseTrainId = null;

		if (params.containsKey("itemKey")) {
			itemKey = (String) params.get("itemKey");
		}
		if (PropertyValidator.isValid(itemKey)) {

			// The key is upper-cased before lookup, so callers may send it in any case.
			Optional<BacklogItem> backlogItemOptional = backlogItemRepository.findByKendisKey(itemKey.toUpperCase());

			if (backlogItemOptional.isPresent()) {
				BacklogItem backlogItem = backlogItemOptional.get();
				if (params.containsKey("releaseTrainId")) {
					releaseTrainId = (String) params.get("releaseTrainId");
				} else {
					Map<String, BaseItemLink> artRelations = backlogItem.getArtRelationMap();
					// Without a releaseTrainId, the first key yielded by the item's art relation
					// map is used.
					releaseTrainId = artRelations.keySet().toArray()[0].toString();
				}
				if (PropertyValidator.isValid(releaseTrainId)) {

					WorkSpace workSpace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
					if (PropertyValidator.isValid(workSpace)) {
						result.put("releaseTrain", workSpace);
					}
				}

				List<WorkFlow> milestoneWorkflowList = workFlowRepository
						.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
				List<Status> milestoneStatus = new ArrayList<>();
				if (!PropertyValidator.isValid(milestoneWorkflowList)) {
					milestoneWorkflowList.add(createMilestoneWorkFlow());
				}
				milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
				// Milestone statuses go under "statuses" here, but under "milestoneStatuses" in
				// getReleaseTrain.
				result.put("statuses", milestoneStatus);

				result.put("backlogItem", backlogItem);
			} else {
				result.put("error", "No Backlog Item Found");
			}
		} else {
			result.put("error", "Invalid Item Key");
		}

		return result;
	}

}
