package com.bradevan.safe.service;
import static com.bradevan.safe.utils.PropertyValidator.isValid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemRestriction;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;

	@Autowired
	private BacklogHierarchyRepository almHierarchyRepository;

	@Override
	public Map<String, Object> otherCollectionBoards(Map<String, Object> requestBody) throws Exception {
		String search = (String) requestBody.get("search");
		String releaseTrainId = (String) requestBody.get("releaseTrainId");

		Map<String, Object> result = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(Criteria.where("workSpace.$id").ne(new ObjectId(releaseTrainId)));
		// search text is matched literally, case-insensitive
		query.addCriteria(Criteria.where("title").regex(Pattern.quote(search), "i"));
		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("prefix");
		query.fields().include("prefixColor");
		query.fields().include("activeSessionBoard");
		query.fields().include("workSpace");
		query.fields().include("itemWorkFlow");
		query.fields().include("subItemWorkFlow");
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session")
				.find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));
		List<DBObject> allItems = dbCursorPrefix.toArray();
		ArrayList<DBObject> allSessions = new ArrayList<>();
		if (isValid(allItems)) {
			for (DBObject session : allItems) {
				DBObject _session = new BasicDBObject();
				_session.put("id", String.valueOf(session.get("_id")));
				_session.put("title", session.get("title"));
				_session.put("prefix", session.get("prefix"));
				_session.put("prefixColor", session.get("prefixColor"));
				_session.put("activeSessionBoard", session.get("activeSessionBoard"));
				if (session.containsField("workSpace")) {
					DBRef ref = (DBRef) session.get("workSpace");
					_session.put("workSpace", new BasicDBObject("id", String.valueOf(ref.getId())));
				}
				if (session.containsField("itemWorkFlow")) {
					DBRef ref = (DBRef) session.get("itemWorkFlow");
					_session.put("itemWorkFlow", new BasicDBObject("id", String.valueOf(ref.getId())));
				}
				if (session.containsField("subItemWorkFlow")) {
					DBRef ref = (DBRef) session.get("subItemWorkFlow");
					_session.put("subItemWorkFlow", new BasicDBObject("id", String.valueOf(ref.getId())));
				}
				allSessions.add(_session);
			}
		}

		result.put("boards", allSessions);
		return result;
	}

	@Override
	public Map<String, Object> getWorkpaceMeta(String workspaceId) {
		Map<String, Object> result = new HashMap<>();

		List<WorkSpaceAccessRole> accessRoles = new ArrayList<WorkSpaceAccessRole>();
		JSONArray optionList = new JSONArray();
		for (EnumRTModules module : EnumRTModules.values()) {
			JSONObject value = new JSONObject();
			value.put("id", module.getCode());
			value.put("detail", module.getNarrative());
			value.put("checked", true);
			value.put("isEdit", false);
			optionList.put(value);
		}

		List<WorkSpaceType> workspaceTypes = workSpaceTypeService.getListOfAllWorkSpacesTypes();

		@SuppressWarnings("unchecked")
		HashMap<String, Object> workspaceMap = (HashMap<String, Object>) getAllReleaseTrains(new HashMap<>());

		List<BacklogHierarchy> almHierarchyList = almHierarchyRepository.findAll();

		// Get ALM accounts
		result = getAlmAccounts();
		result.put("modules", optionList.toString());
		result.put("workspaceTypes", workspaceTypes);
		result.put("linkableWorkSpaces", workspaceMap.get("releaseTrains"));
		result.put("almHierarchyList", almHierarchyList);
		return result;
	}

	@Override
	public Map<String, Object> getRolesAndPermissionMeta(HashMap<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<>();
		List<WorkSpaceAccessRole> accessRoles = new ArrayList<WorkSpaceAccessRole>();
		String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
		List<User> users = customRepository.findUnarchviedUsersByCompany(cid);
		Pageable pageable = new PageRequest(0, 10000);
		Page<Group> page = groupRepository.findAll(pageable);
		List<Group> groups = page.getContent();
		List<Role> roles = (List<Role>) roleRepository.findAll();
		String workspaceId = (String) requestBody.get("workspaceId");
		String customViewId = (String) requestBody.get("customViewId");
		String solutionAreaId = (String) requestBody.get("solutionAreaId");

		if (isValid(workspaceId)) {
			accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(new WorkSpace(workspaceId));
			for (WorkSpaceAccessRole accessRole : accessRoles) {
				User user = accessRole.getUser();
				if (isValid(user) && isValid(user.getUserCompanies())) {
					for (int j = 0; j < user.getUserCompanies().size(); j++) {
						if (user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
							user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsActive(user.getUserCompanies().get(j).getIsActive());
							user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
						}
					}
				}
			}
			result.put("accessRoles", accessRoles);
		}
		if (isValid(customViewId)) {
			ObjectiveCustomView tempView = new ObjectiveCustomView();
			tempView.setId(customViewId);
			accessRoles = workSpaceAccessRoleRepository.findByCustomView(tempView);
			for (WorkSpaceAccessRole accessRole : accessRoles) {
				User user = accessRole.getUser();
				if (isValid(user) && isValid(user.getUserCompanies())) {
					for (int j = 0; j < user.getUserCompanies().size(); j++) {
						if (user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
							user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsActive(user.getUserCompanies().get(j).getIsActive());
							user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
						}
					}
				}
			}
			result.put("accessRoles", accessRoles);
		}
		if (isValid(solutionAreaId)) {
			SolutionArea tempSA = new SolutionArea();
			tempSA.setId(solutionAreaId);
			accessRoles = workSpaceAccessRoleRepository.findBySolutionArea(tempSA);
			for (WorkSpaceAccessRole accessRole : accessRoles) {
				User user = accessRole.getUser();
				if (isValid(user) && isValid(user.getUserCompanies())) {
					for (int j = 0; j < user.getUserCompanies().size(); j++) {
						if (user.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
							user.setIsSuperAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsAdmin(user.getUserCompanies().get(j).getIsAdmin());
							user.setIsActive(user.getUserCompanies().get(j).getIsActive());
							user.setIsGuest(user.getUserCompanies().get(j).getIsGuest());
						}
					}
				}
			}
			result.put("accessRoles", accessRoles);
		}

		result.put("users", users);
		result.put("groups", groups);
		result.put("roles", roles);
		return result;
	}

	@Override
	public Map<String, Object> getWorkspaceModule(String type) {
		Map<String, Object> result = new HashMap<>();
		String workspaceType = null;
		String title = "";
		if (type.equalsIgnoreCase("Objective")) {
			workspaceType = EnumWorkSpaceType.OBJECTIVES.getValue();
			title = "Strategic Themes";
		} else if (type.equalsIgnoreCase("batch")) {
			workspaceType = EnumWorkSpaceType.BATCHES.getValue();
			title = "Batches View";
		}
		WorkSpace workspace = new WorkSpace();

		workspace.setModuleType(workspaceType);
		workspace.setIsModule(true);
		workspace.setTitle(title);

		WorkSpace savedworkspace = workSpaceRepository.findByIsModuleIsTrueAndModuleType(workspaceType);
		if (!isValid(savedworkspace)) {
			workspace = workSpaceRepository.save(workspace);
			result.put("workspace", workspace);
		} else {
			result.put("workspace", savedworkspace);
		}
		return result;

	}

	@Override
	public Map<String, Object> sortArt(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();
		String releaseTrainId = (String) params.get("releaseTrainId");
		Double sequence = Double.parseDouble((String) params.get("artSequence"));
		WorkSpace workspace = workSpaceRepository.findOne(releaseTrainId);
		if (isValid(workspace)) {
			workspace.setSequence(sequence);
			workSpaceRepository.save(workspace);
			result.put("success", true);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, Object> saveBackLogItemDefaultSettings(HashMap<String, Object> requestBody) throws Exception {

		HashMap<String, Object> result = new HashMap<>();
		String workSpaceId = (String) requestBody.get("workSpaceId");
		String hierarchyLevelIdForColumns = (String) requestBody.get("hierarchyLevelIdForColumns");
		String hierarchyLevelIdForFilter = (String) requestBody.get("hierarchyLevelIdForFilter");
		String hierarchyLevelIdForItemSettings = (String) requestBody.get("hierarchyLevelIdForItemSettings");

		List<String> backLogColumnsList = (List<String>) requestBody.get("columnIds");
		List<String> objectiveColumnsList = (List<String>) requestBody.get("okrColumnIds");
		List<String> customViewColumnsList = (List<String>) requestBody.get("cvColumnIds");

		String filterId = (String) requestBody.get("filterId");

		String defaultProject = (String) requestBody.get("defaultProject");
		String defaultItemType = (String) requestBody.get("defaultItemType");
		String defaultStatus = (String) requestBody.get("defaultStatus");
		List<String> defaultJiraFields = (List<String>) requestBody.get("defaultJiraFields");
		String workSpaceTitle = (String) requestBody.get("workSpaceTitle");

		boolean removeDefaultFilter = (null != requestBody.get("removeDefaultFilter")) ? true : false;

		boolean restrictionApplied = false;
		Object restrictionAppliedObj = requestBody.get("restrictionApplied");
		if (restrictionAppliedObj instanceof Boolean) {
			restrictionApplied = (boolean) requestBody.get("restrictionApplied");
		}
		List<ItemRestriction> itemRestrictions = null;

		if (requestBody.containsKey("restrictedProjectsAndIssueTypes")) {
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
			itemRestrictions = objectMapper.readValue(
					objectMapper.writeValueAsString(requestBody.get("restrictedProjectsAndIssueTypes")),
					new TypeReference<List<ItemRestriction>>() {
					});
		}

		if (isValid(workSpaceId)) {
			WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
			if (isValid(workSpace)) {
				HashMap<String, BacklogSettings> backlogSettingsMap = new HashMap<>();
				if (isValid(workSpace.getBacklogSettingsMap())) {
					backlogSettingsMap = (HashMap<String, BacklogSettings>) workSpace.getBacklogSettingsMap();
				}

				BacklogSettings backlogSettings = new BacklogSettings();

				// Save Columns
				if (isValid(hierarchyLevelIdForColumns) && isValid(backLogColumnsList)) {
					backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForColumns,
							new BacklogSettings());
					if (!isValid(backlogSettings.getHierarchyLevelId())) {
						backlogSettings.setHierarchyLevelId(hierarchyLevelIdForColumns);
					}
					backlogSettings.setBackLogItemsColumns(backLogColumnsList);
					backlogSettingsMap.put(hierarchyLevelIdForColumns, backlogSettings);

				}

				// Save Filter
				if (isValid(hierarchyLevelIdForFilter)) {
					backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForFilter,
							new BacklogSettings());
					if (!isValid(backlogSettings.getHierarchyLevelId())) {
						backlogSettings.setHierarchyLevelId(hierarchyLevelIdForFilter);
					}

					if (isValid(filterId)) {
						backlogSettings.setDefaultFilterId(filterId);
					} else if (removeDefaultFilter) {
						backlogSettings.setDefaultFilterId(null);
					}
					backlogSettingsMap.put(hierarchyLevelIdForFilter, backlogSettings);
				}

				// Save Item Settings
				if (isValid(hierarchyLevelIdForItemSettings)) {
					backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForItemSettings,
							new BacklogSettings());
					if (!isValid(backlogSettings.getHierarchyLevelId())) {
						backlogSettings.setHierarchyLevelId(hierarchyLevelIdForItemSettings);
					}

					if (isValid(defaultProject)) {
						backlogSettings.setDefaultProject(defaultProject);
					} else {
						backlogSettings.setDefaultProject(null);
					}
					if (isValid(defaultItemType)) {
						backlogSettings.setDefaultItemType(defaultItemType);
					} else {
						backlogSettings.setDefaultItemType(null);
					}
					if (isValid(defaultStatus)) {
						backlogSettings.setDefaultStatus(defaultStatus);
					}
					if (isValid(defaultJiraFields)) {
						backlogSettings.setDefaultJiraFields(defaultJiraFields);
					}

					backlogSettings.setRestrictionApplied(restrictionApplied);
					if (isValid(itemRestrictions)) {
						backlogSettings.setItemRestrictions(itemRestrictions);
					}

					backlogSettingsMap.put(hierarchyLevelIdForItemSettings, backlogSettings);
				}

				// Before Save WorkSpace set backlogSettingsMap
				workSpace.setBacklogSettingsMap(backlogSettingsMap);
				if (isValid(workSpaceTitle)) {
					workSpace.setTitle(workSpaceTitle);
				}

				if (isValid(objectiveColumnsList)) {
					workSpace.setColumnSettings(objectiveColumnsList);
				}
				
				if (isValid(customViewColumnsList)) {
					workSpace.setCustomViewColumnSettings(customViewColumnsList);
				}

				workSpaceRepository.save(workSpace);
				result.put("updatedWorkSpace", workSpace);
			}
		} else {
			result.put("error", "WorkSpace ID is not valid");
		}
		return result;
	}

	@Override
	public Map<String, Object> validateFiltersLinking(FilterCriteria filter) {

		Map<String, Object> result = new HashMap<String, Object>();
		List<Board> boardList = boardRepository.findByFilterCriteria(filter);

		if (isValid(boardList)) {
			JSONArray boardItemList = new JSONArray();
			for (Board board : boardList) {
				JSONObject value = new JSONObject();
				value.put("key", board.getKey());
				value.put("name", board.getName());
				value.put("type", board.getViewType());
				boardItemList.put(value);
			}
			result.put("success", false);
			result.put("boardList", boardItemList.toString());
		} else {
			result.put("success", true);
		}
		return result;
	}
}
