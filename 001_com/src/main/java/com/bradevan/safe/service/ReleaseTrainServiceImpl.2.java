package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * This service assembles release train data, such as boards, sessions, teams, backlog settings and
 * breadcrumbs, into response maps. Lookup failures are reported through an "error" entry or an
 * empty map.
 */
@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;


	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private FilterCriteriaRepository filterCriteriaRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	// Implementation of the method to fetch backlogItemColumns and defaultFilterId
	@Override
	public Map<String, Object> fetchBacklogItemsSettings(Map<String, String> requestBody) throws Exception {

		Map<String, Object> responseJson = new HashMap<>();

		String releaseTrainId = requestBody.get("releaseTrainId");
		String hierarchyLevelId = requestBody.get("hierarchyLevelId");

		// Both ids must pass validation before any lookup is made. Otherwise only an error entry
		// is returned.
		if (PropertyValidator.isValid(releaseTrainId) && PropertyValidator.isValid(hierarchyLevelId)) {

			// Fetch the WorkSpace by ID
			WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);

			if (PropertyValidator.isValid(workSpace)) {

				// Fetch backlogSettingsMap from workspace
				HashMap<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();

				// When the workspace has no backlog settings map, the response stays empty and has
				// no error entry.
				if (PropertyValidator.isValid(backlogSettingsMap)) {
					BacklogSettings backlogSettings = backlogSettingsMap.get(hierarchyLevelId);

					if (PropertyValidator.isValid(backlogSettings)) {

						// Set backlogItemColumns if valid
						if (PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
							responseJson.put("backlogItemColumns", backlogSettings.getBackLogItemsColumns());
						}

						// If defaultFilterId is present, fetch the filter criteria
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())) {
							FilterCriteria defaultFilterCriteria = filterCriteriaRepository
									.findOne(backlogSettings.getDefaultFilterId());

							if (PropertyValidator.isValid(defaultFilterCriteria)) {
								responseJson.put("defaultFilterCriteria", defaultFilterCriteria);
							}
						}

						// set default project if present
						if (PropertyValidator.isValid(backlogSettings.getDefaultProject())) {
							responseJson.put("defaultProject", backlogSettings.getDefaultProject());
						}
						// set default item type if present
						if (PropertyValidator.isValid(backlogSettings.getDefaultItemType())) {
							responseJson.put("defaultItemType", backlogSettings.getDefaultItemType());

						}
						// set default status if present
						if (PropertyValidator.isValid(backlogSettings.getDefaultStatus())) {
							responseJson.put("defaultStatus", backlogSettings.getDefaultStatus());
						}
						// set default jira fields if present
						if (PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
							responseJson.put("defaultJiraFields", backlogSettings.getDefaultJiraFields());
						}
						
						//set restricted projects and issue types
						if (PropertyValidator.isValid(backlogSettings.getItemRestrictions())) {
							responseJson.put("restrictedProjectsAndIssueTypes",
									backlogSettings.getItemRestrictions());
						}
						// isRestrictionApplied is always returned once settings exist for the
						// level, even when no restrictions are set.
						responseJson.put("isRestrictionApplied",
								backlogSettings.isRestrictionApplied());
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

	// Implementation of the method to fetch filters by hierarchy level and release
	// train ID
	@Override
	public Map<String, Object> fetchFiltersByHierarchyLevel(String releaseTrainId, Integer hierarchyLevel)
			throws Exception {
		Map<String, Object> responseJson = new HashMap<>();

		List<FilterCriteria> filterCriteriaList = filterCriteriaRepository
				.findByReleaseTrainIdAndLevel(releaseTrainId, hierarchyLevel);

		// An empty or missing list leaves the response empty instead of adding an error.
		if (PropertyValidator.isValid(filterCriteriaList)) {
			responseJson.put("filterCriterias", filterCriteriaList);
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> getItemBreadCrumbs(String releaseTrainId, String itemId) throws Exception {
		List<Map<String, String>> breadCrumbs = new ArrayList<>();

		// Recursive function to traverse parents and generate breadcrumbs
		generateBreadCrumbs(itemId, releaseTrainId, breadCrumbs);

		// Breadcrumbs are collected from the starting item upward, so the list is reversed to put
		// the top ancestor first. If item C has parent B, and B has parent A, the list is
		// collected as [C, B, A] and returned as [A, B, C].
		Collections.reverse(breadCrumbs);

		// Return the breadcrumbs list in the response
		Map<String, Object> response = new HashMap<>();
		response.put("breadCrumbs", breadCrumbs);
		return response;
	}

	/**
	 * Recursive method to generate breadcrumbs for the hierarchy of items.
	 *
	 * @param itemId         The current item ID.
	 * @param releaseTrainId The ID of the release train.
	 * @param breadCrumbs    The list of breadcrumbs to be populated.
	 */
	private void generateBreadCrumbs(String itemId, String releaseTrainId, List<Map<String, String>> breadCrumbs) {
		// Fetch the current item
		BacklogItem currentItem = backlogItemRepository.findById(itemId);

		if (!PropertyValidator.isValid(currentItem)) {
			return; // No valid item, exit the recursion
		}
		String iconUrl = "";
		// The icon comes from fields.itemTypeIcon if present, otherwise from
		// almFields.issuetype.iconUrl, and otherwise is an empty string.
		if (PropertyValidator.isValid(currentItem.getFields().get("itemTypeIcon"))) {
			iconUrl = (String) currentItem.getFields().get("itemTypeIcon");
		} else {
			Map<String, Object> almfields = currentItem.getAlmFields();
			if (PropertyValidator.isValid(almfields.get("issuetype"))) {
				Map<String, Object> issuetype = (Map<String, Object>) almfields.get("issuetype");
				if (PropertyValidator.isValid(issuetype.get("iconUrl"))) {
					iconUrl = (String) issuetype.get("iconUrl");
				}
			}

		}
		// Create a map for the current item's details
		Map<String, String> itemDetails = new HashMap<>();
		itemDetails.put("key", currentItem.getKendisKey());
		itemDetails.put("title", currentItem.getTitle());
		itemDetails.put("id", currentItem.getId());
		itemDetails.put("almKey", currentItem.getAlmKey());
		itemDetails.put("almUrl", currentItem.getUrl());
		itemDetails.put("itemTypeIcon", iconUrl);

		// The level is added only when the item has a relation to this release train. It is stored
		// as a string because every value in the breadcrumb map is a String.
		if (PropertyValidator.isValid(currentItem.getArtRelationMap()) && PropertyValidator
				.isValid(currentItem.getArtRelationMap().get(releaseTrainId))) {
			itemDetails.put("level", String.valueOf(
					currentItem.getArtRelationMap().get(releaseTrainId).getBacklogLevel()));
		}
		// Add the current item's details to the list (reversed later)
		breadCrumbs.add(itemDetails);

		// Check if there are any parent relations for the release train
		if (currentItem.getParentRelationMap().containsKey(releaseTrainId)
				&& !currentItem.getParentRelationMap().get(releaseTrainId).isEmpty()) {
			// Get the first parent item ID (assuming only one parent exists)
			String parentItemId = currentItem.getParentRelationMap().get(releaseTrainId).get(0).getBacklogItemId()
					.toString();

			// Recursively process the parent item
			if (PropertyValidator.isValid(parentItemId)) {
				// The recursion stops when an item cannot be found or has no parent under this
				// release train. Only the first parent listed for the release train is followed at
				// each level.
				generateBreadCrumbs(parentItemId, releaseTrainId, breadCrumbs);
			}
		}
	}

	// Implementation of the method to retrieve release train boards based on the
	// workspace ID
	@Override
	public Map<String, Object> getReleaseTrainPiBoards(String id) {
		Map<String, Object> result = new HashMap<>();

		// Fetch the WorkSpace by ID
		WorkSpace workSpace = workSpaceRepository.findOne(id);

		if (PropertyValidator.isValid(workSpace)) {
			// Fetch sessions related to the workspace
			List<Session> sessions = sessionRepository.findPiBoardsByWorkSpaceAndRowStatus(workSpace, 0);
			// Only sessions with rowStatus 0 are included, and their ids select the session
			// boards.
			List<String> sessionsIds = sessions.stream().map(BaseEntity::getId).collect(Collectors.toList());

			List<SessionBoard> sessionBoards = new ArrayList<>();
			sessionBoards = sessionBoardRepository.findBySessionIdIn(sessionsIds);

			// If sessionBoards are found, add them to the response
			if (PropertyValidator.isValid(sessionBoards)) {

				result.put("sessions", sessions);
				result.put("sessionBoards", sessionBoards);
			}
		}

		// Return result (if empty, return empty map)
		return result;
	}

	// Implementation of the method to fetch a backlog item by its key
	@Override
	public Map<String, Object> fetchBacklogItemByKey(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();
		String itemKey = null;
		String releaseTrainId = null;
		if (params.containsKey("itemKey")) {
			itemKey = (String) params.get("itemKey");
		}

		if (PropertyValidator.isValid(itemKey)) {
			// Fetch the backlog item using the repository method
			Optional<BacklogItem> backlogItemOptional = backlogItemRepository
					.findByKendisKey(itemKey.toUpperCase());

			if (backlogItemOptional.isPresent()) {
				BacklogItem backlogItem = backlogItemOptional.get();
				WorkSpace workSpace = null;
				// An explicit releaseTrainId takes precedence. Without one, the first key of the
				// item's art relation map, in its iteration order, is used.
				if (params.containsKey("releaseTrainId")) {
					releaseTrainId = (String) params.get("releaseTrainId");
				} else {
					Map<String, BaseItemLink> artRelations = backlogItem.getArtRelationMap();
					releaseTrainId = artRelations.keySet().toArray()[0].toString();
				}

				if (PropertyValidator.isValid(releaseTrainId)) {
					// The same string is passed as both id and key, so callers may send either
					// form.
					workSpace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
					if (PropertyValidator.isValid(workSpace)) {
						result.put("releaseTrain", workSpace);
					}
				}

				// Fetch WorkFlows of type "MILESTONE"
				List<WorkFlow> milestoneWorkflowList = workFlowRepository
						.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
				
				List<Status> milestoneStatus = new ArrayList<Status>();
				// When no milestone workflow exists, one from createMilestoneWorkFlow is used.
				// Statuses always come from the first workflow in the list only.
				if (!PropertyValidator.isValid(milestoneWorkflowList)) {
					milestoneWorkflowList.add(createMilestoneWorkFlow());
				}
				milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
				
				result.put("statuses", milestoneStatus);
				// Add the backlog item to the result map
				result.put("backlogItem", backlogItem);
			} else {
				result.put("error", "No Backlog Item Found");
			}
		} else {
			result.put("error", "Invalid Item Key");
		}

		return result;
	}

	@Override
	public Map<String, Object> getReleaseTrainSolutionBoards(String id) throws Exception {

		Map<String, Object> result = new HashMap<>();

		// Fetch the workspace based on the provided ID
		WorkSpace workSpace = workSpaceRepository.findOne(id);

		HashMap<String, Object> fullNameMap = new HashMap<>();
		// Check if the workspace is valid and fetch associated solution boards
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpaceAndRowStatus(workSpace, 0);

			List<String> userEmails = new ArrayList<String>();
			boards.forEach(board -> {
				userEmails.add(board.getCreatedBy());
			});

			// The createdBy values are matched against both email and user name. The resulting map
			// is keyed by each matched user's email.
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);

			for (User user : users) {
				fullNameMap.put(user.getEmail(), user.getFullName());
			}

			result.put("boards", boards);
			result.put("fullNameMap", fullNameMap);
		}

		return result;
	}

	// Implementation of the method to retrieve solution boards and PI boards based
	// on the workspace ID
	@Override
	public Map<String, Object> getReleaseSolutionBoardsAndPiBoards(String id) {
		Map<String, Object> result = new HashMap<>();

		// Fetch the WorkSpace by ID
		WorkSpace workSpace = workSpaceRepository.findOne(id);

		if (PropertyValidator.isValid(workSpace)) {

			// Solution boards here are fetched by workspace alone. The sessions are limited to
			// rowStatus 0.
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpace(workSpace);

			Query query = new Query();
			query.addCriteria(Criteria.where("workSpace").is(workSpace));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			// Only title and id are loaded for each session, so the other fields of the returned
			// sessions are left unset.
			query.fields().include("title").include("id");
			List<Session> sessions = mongoTemplate.find(query, Session.class);

			result.put("sessions", sessions);
			result.put("solutionBoards", boards);

		}

		// Return result (if empty, return empty map)
		return result;
	}

	@Override
	public Map<String, Object> getReleaseTrainKanbanBoards(Map<String, Object> params) throws Exception {
		String id = (String) params.get("id");
		String viewType = (String) params.get("viewType");
		Boolean isArchive = (Boolean) params.get("isArchive");
		// A missing isArchive flag is treated as false, meaning active boards.
		if (isArchive == null) {
			isArchive = false;
		}

		Integer level = null;

		if (params.containsKey("level")) {
			// "level" must arrive as a String holding an integer. Otherwise the cast or the parse
			// throws.
			level = Integer.parseInt((String) params.get("level"));
		}
		Map<String, Object> result = new HashMap<>();

		// viewType is required, because switching on a null String throws a NullPointerException.
		switch (viewType) {
		case "OKR_ROADMAP":
			String context = (String) params.get("context");
			handleOkrRoadmapViewType(id, result, context);
			break;

		default:
			handleDefaultViewType(id, viewType, isArchive, level, result);
			break;
		}
		return result;
	}

	private void handleOkrRoadmapViewType(String id, Map<String, Object> result, String context) {
		// The context check ignores case. Any other value, including null, falls back to the
		// workspace lookup.
		if ("ObjCustomView".equalsIgnoreCase(context)) {
			ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(id);
			if (PropertyValidator.isValid(customView)) {
				List<Board> boards = boardRepository.findByObjectiveCustomViewAndViewType(customView,
						"OKR_ROADMAP");
				result.put("boards", boards);
			}
		} else {
			// Fetch the workspace (default behavior)
			WorkSpace workSpace = workSpaceRepository.findOne(id);
			if (PropertyValidator.isValid(workSpace)) {
				List<Board> boards = boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace,
						"OKR_ROADMAP", 0);
				result.put("boards", boards);
			}
		}
	}

	private void handleDefaultViewType(String id, String viewType, Boolean isArchive, Integer level,
			Map<String, Object> result) throws Exception {
		
		Map<String, Object> fullNameMap = new HashMap<String, Object>();
		List<String> userEmails = new ArrayList<String>();
		// Fetch the workspace based on the provided ID
		WorkSpace workSpace = workSpaceRepository.findOne(id);

		// Check if the workspace is valid and fetch associated Kanban boards
		if (PropertyValidator.isValid(workSpace)) {

			// isArchive selects boards with rowStatus 1; otherwise boards with rowStatus 0 are
			// returned.
			List<Board> boards = isArchive
					? boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 1)
					: boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 0);
			if (level != null) {
				// This is an effectively final copy of level so the lambda can use it.
				Integer finalLevel = level;
				boards = boards.stream().filter(b -> b.getLevel().equals(finalLevel)).collect(Collectors.toList());
			}
			
			//add all userEmails in list to get full name
			for (Board board : boards) {
				userEmails.add(board.getCreatedBy());
			}
			
			// Fetch full name for userEmails and put in map
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);
			for (User user : users) {
				fullNameMap.put(user.getEmail(), user.getFullName());
			}
			
			// Boards and the name map are returned only when at least one board remains after the
			// level filter.
			if (PropertyValidator.isValid(boards)) {
				result.put("boards", boards);
				result.put("fullNameMap", fullNameMap);
			}
		}
	}

	@Override
	public Map<String, Object> getReleaseTrainTeams(String id) {
		Map<String, Object> result = new HashMap<>();

		// Any failure is logged and the result is returned, either empty or as filled so far,
		// instead of being thrown.
		try {
			// Fetch the workspace based on the provided ID
			WorkSpace currentWorkspace = workSpaceRepository.findByIdOrKey(id, id);

			// Check if the workspace is valid, then search for associated teams
			if (PropertyValidator.isValid(currentWorkspace)) {
				List<WorkSpace> workSpaceList = new ArrayList<>();
				// Teams are matched by a WorkSpace built from the resolved id. This means a key
				// passed by the caller still finds teams linked by id.
				workSpaceList.add(new WorkSpace(currentWorkspace.getId()));
				List<Team> teams = teamRepository.findByWorkSpacesIn(workSpaceList);

				// Add teams to the result if found
				if (PropertyValidator.isValid(teams)) {
					result.put("teams", teams);
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}

	@Override
	public void savePushResponseInFile(String requestId, Map<String, Object> response, boolean completed)
			throws Exception {
		// Create a PushResponse object
		PushResponse pushResponse = new PushResponse();
		pushResponse.setRequestId(requestId);
		pushResponse.setResponseCompleted(completed);
		// A random UUID links the saved PushResponse record to the data stored under that key.
		String fileReferenceKey = UUID.randomUUID().toString();
		pushResponse.setFileReferenceKey(fileReferenceKey);

		String serializedResponse = "";

		// Use Jackson ObjectMapper to serialize the response to JSON string
		ObjectMapper mapper = new ObjectMapper();
		// Null-valued entries are left out of the serialized JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		serializedResponse = mapper.writeValueAsString(response);

		// The data is stored before the record is saved. If storing throws, no PushResponse record
		// is written.
		MongoSyncUtils.storeData(fileReferenceKey, serializedResponse, mongoConfig);
		pushResponse.setContentType("JSON");
		pushResponseRepository.save(pushResponse);
	}

}
