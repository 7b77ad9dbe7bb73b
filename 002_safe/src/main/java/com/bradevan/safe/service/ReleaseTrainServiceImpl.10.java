package com.bradevan.safe.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.ItemRestriction;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.IntStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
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
    private MongoTemplate mongoTemplate;
    @Autowired
    private HierarchyLevelRepository almHierarchyLevelRepository;
    @Autowired
    private CustomRepository customRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private RTTfsMetaService tfsMetaService;


    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

    @Autowired
    private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

    @Autowired
    private BacklogHierarchyRepository backlogHierarchyRepository;

    @Autowired
    private PiSiteRepository piSiteRepository;


    @Override
    public Map<String, Object> getRolesAndPermissionMeta(HashMap<String, Object> body) {

        Map<String, Object> result = new HashMap<>();
        
        List<WorkSpaceAccessRole> accessRoles = new ArrayList<>();

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

        List<User> users = this.customRepository.findUnarchviedUsersByCompany(cid);

        Pageable pageable = new PageRequest(0, 10000);
        Page<Group> page = this.groupRepository.findAll(pageable);
        List<Group> groups = page.getContent();

        List<Role> roles = this.roleRepository.findAll();
        
        String workspaceId = (String) body.get("workspaceId");
        String customViewId = (String) body.get("customViewId");
        String portfolioId = (String) body.get("portfolioId");
        String solutionAreaId = (String) body.get("solutionAreaId");
        

        if (PropertyValidator.isValid(workspaceId)) {

            accessRoles = this.workSpaceAccessRoleRepository.findByWorkSpace(new WorkSpace(workspaceId));
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (((UserCompany) u.getUserCompanies().get(j)).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsActive(((UserCompany) u.getUserCompanies().get(j)).getIsActive());
                            u.setIsGuest(((UserCompany) u.getUserCompanies().get(j)).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }
        if (PropertyValidator.isValid(customViewId)) {

            ObjectiveCustomView tempView = new ObjectiveCustomView();
            tempView.setId(customViewId);

            accessRoles = this.workSpaceAccessRoleRepository.findByCustomView(tempView);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (((UserCompany) u.getUserCompanies().get(j)).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsActive(((UserCompany) u.getUserCompanies().get(j)).getIsActive());
                            u.setIsGuest(((UserCompany) u.getUserCompanies().get(j)).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }

        if (PropertyValidator.isValid(portfolioId) && !PropertyValidator.isValid(customViewId) ) {

            accessRoles = this.workSpaceAccessRoleRepository.findByStrategicThemesPortfolioId(portfolioId);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && (PropertyValidator.isValid(u.getUserCompanies()))) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (((UserCompany) u.getUserCompanies().get(j)).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsActive(((UserCompany) u.getUserCompanies().get(j)).getIsActive());
                            u.setIsGuest(((UserCompany) u.getUserCompanies().get(j)).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }

        if (PropertyValidator.isValid(solutionAreaId)) {

            SolutionArea tempSA = new SolutionArea();
            tempSA.setId(solutionAreaId);

            accessRoles  = this.workSpaceAccessRoleRepository.findBySolutionArea(tempSA);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (((UserCompany) u.getUserCompanies().get(j)).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsAdmin(((UserCompany) u.getUserCompanies().get(j)).getIsAdmin());
                            u.setIsActive(((UserCompany) u.getUserCompanies().get(j)).getIsActive());
                            u.setIsGuest(((UserCompany) u.getUserCompanies().get(j)).getIsGuest());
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
        WorkSpace savedworkspace = this.workSpaceRepository.findByIsModuleIsTrueAndModuleType(workspaceType);
        if (!PropertyValidator.isValid(savedworkspace)){
        	workspace = workSpaceRepository.save(workspace);
            result.put("workspace", workspace);
        }
        else
        	result.put("workspace", savedworkspace);
        
        return result;
    }

    @Override
    public Map<String, Object> sortArt(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String releaseTrainId = (String) params.get("releaseTrainId");
        Double sequence = Double.parseDouble((String)params.get("artSequence"));
        WorkSpace workspace = workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(workspace)) {
            workspace.setSequence(sequence);
            workSpaceRepository.save(workspace);
            result.put("success", true);
        }
        return result;
    }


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
        boolean removeDefaultFilter = null!=requestBody.get("removeDefaultFilter");
        Boolean legacyThemeEnabled = null;
        if (requestBody.containsKey("legacyThemeEnabled")) {
            Object legacyThemeEnabledObj = requestBody.get("legacyThemeEnabled");
            if (legacyThemeEnabledObj instanceof Boolean) {
                legacyThemeEnabled = (Boolean) legacyThemeEnabledObj;
            } else if (legacyThemeEnabledObj instanceof String) {
                legacyThemeEnabled = Boolean.valueOf((String) legacyThemeEnabledObj);
            }
            if (legacyThemeEnabled != null) {
                List<WorkFlow> customViewWorkFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());
                if (PropertyValidator.isValid(customViewWorkFlows)) {
                    WorkFlow customViewWorkFlow = customViewWorkFlows.get(0);
                    customViewWorkFlow.setLegacyThemeEnabled(legacyThemeEnabled);
                    workFlowRepository.save(customViewWorkFlow);
                    result.put("updatedWorkSpace", customViewWorkFlow);

                }
                result.put("legacyThemeEnabled", legacyThemeEnabled);
            }
        }

        //Customized work-items
        boolean restrictionApplied = false;
        Object restrictionAppliedObj = requestBody.get("restrictionApplied");
        if (restrictionAppliedObj instanceof Boolean) {
            restrictionApplied = (Boolean) restrictionAppliedObj;
        }
        List<ItemRestriction> itemRestrictions = null;
        if (requestBody.containsKey("restrictedProjectsAndIssueTypes")) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

            itemRestrictions = objectMapper
                    .readValue(objectMapper.writeValueAsString(requestBody.get("restrictedProjectsAndIssueTypes")),
                            new TypeReference<List<ItemRestriction>>() {
                            });
        }
        if (PropertyValidator.isValid(workSpaceId)) {
            WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
            if (PropertyValidator.isValid(workSpace)) {
                HashMap<String, BacklogSettings> backlogSettingsMap = new HashMap<>();
                if (PropertyValidator.isValid(workSpace.getBacklogSettingsMap())) {
                    backlogSettingsMap = workSpace.getBacklogSettingsMap();
                }
                BacklogSettings backlogSettings = new BacklogSettings();
                if (PropertyValidator.isValid(hierarchyLevelIdForColumns) && PropertyValidator.isValid(backLogColumnsList)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForColumns, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForColumns);
                    }
                    backlogSettings.setBackLogItemsColumns(backLogColumnsList);
                    backlogSettingsMap.put(hierarchyLevelIdForColumns, backlogSettings);
                }
                if (PropertyValidator.isValid(hierarchyLevelIdForFilter)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForFilter, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForFilter);
                    }
                    if (PropertyValidator.isValid(filterId)) {
                        backlogSettings.setDefaultFilterId(filterId);
                    }
                    else if (removeDefaultFilter){
                        backlogSettings.setDefaultFilterId(null);
                    }
                    backlogSettingsMap.put(hierarchyLevelIdForFilter, backlogSettings);
                }

                if (PropertyValidator.isValid(hierarchyLevelIdForItemSettings)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForItemSettings, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForItemSettings);
                    }
                    if (PropertyValidator.isValid(defaultProject)) {
                        backlogSettings.setDefaultProject(defaultProject);
                    } else {
                        backlogSettings.setDefaultProject(null);
                    }
                    if (PropertyValidator.isValid(defaultItemType)) {
                        backlogSettings.setDefaultItemType(defaultItemType);
                    } else {
                        backlogSettings.setDefaultItemType(null);
                    }
                    if (PropertyValidator.isValid(defaultStatus)) {
                        backlogSettings.setDefaultStatus(defaultStatus);
                    }
                    if (PropertyValidator.isValid(defaultJiraFields)) {
                        backlogSettings.setDefaultJiraFields(defaultJiraFields);
                    }

                    //Customized work-items
                    backlogSettings.setRestrictionApplied(restrictionApplied);
                    if (PropertyValidator.isValid(itemRestrictions)) {
                        backlogSettings.setItemRestrictions(itemRestrictions);
                    }
                    backlogSettingsMap.put(hierarchyLevelIdForItemSettings, backlogSettings);
                }
                workSpace.setBacklogSettingsMap(backlogSettingsMap);
                if (PropertyValidator.isValid(workSpaceTitle)) {
                    workSpace.setTitle(workSpaceTitle);
                }
                if (PropertyValidator.isValid(objectiveColumnsList)) {
                    workSpace.setColumnSettings(objectiveColumnsList);
                }
                if (PropertyValidator.isValid(customViewColumnsList)) {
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
        Map<String, Object> result = new HashMap<>();

        List<Board> boardList = this.boardRepository.findByFilterCriteria(filter);
        if(PropertyValidator.isValid(boardList)) {
            JSONArray boardItemList = new JSONArray();
            for(Board board : boardList) {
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

    @Override
    public Map<String, Object> checkLevelDeletion(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String backlogHierarchyId = (String) params.get("backlogHierarchyId");
        Double level = (Double) params.get("level");
        boolean deleteLevel = false;
        List<WorkSpace> workSpaces = this.workSpaceRepository.findByLinkedAlmHierarchy(backlogHierarchyId);
        if (PropertyValidator.isValid(workSpaces)) {
            Query query = new Query();
            Criteria orCriteria = new Criteria();
            List<Criteria> orExpression = new ArrayList<>();
            for (WorkSpace workspace : workSpaces) {
                Criteria expression = new Criteria();
                expression.and("artRelationMap." + workspace.getId() + ".backlogLevel")
                        .is(level.intValue());
                orExpression.add(expression);
            }
            query.addCriteria(orCriteria.orOperator(orExpression.toArray(new Criteria[orExpression.size()])));
            int itemCount = this.mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();
            if (itemCount > 0) {
                result.put("success", false);
            } else {
                deleteLevel = true;
            }
        } else {
            deleteLevel = true;
        }
        if (deleteLevel) {
            BacklogHierarchy hierarchy = this.backlogHierarchyRepository.findOne(backlogHierarchyId);
            if (PropertyValidator.isValid(hierarchy)) {
                HierarchyLevel hierarchyLevel = hierarchy.getHierarchyLevels().stream()
                        .filter(mp -> mp.getLevel().equals(level.intValue()))
                        .findAny()
                        .orElse(null);
                if (PropertyValidator.isValid(hierarchyLevel)) {
                    almHierarchyLevelMappingRepository.delete(hierarchyLevel.getAlmHierarchyLevelMappings());
                    almHierarchyLevelRepository.delete(hierarchyLevel);
                    hierarchy.getHierarchyLevels().remove(hierarchyLevel);
                    hierarchy = this.backlogHierarchyRepository.save(hierarchy);
                    result.put("success", true);
                    result.put("hierarchy", hierarchy);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> addSiteInWorkspace(String releaseTrainId, PiSite site) {
        Map<String, Object> result = new HashMap<>();
        WorkSpace releaseTrain = this.workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(releaseTrain)) {
            TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
            site.setDstSavings(tz.getDSTSavings());
            site.setRawOffset(tz.getRawOffset());
            site = this.piSiteRepository.save(site);
            if (releaseTrain.getSites() == null) {
                releaseTrain.setSites(new ArrayList<>());
            }
            releaseTrain.getSites().add(site);
            releaseTrain = this.workSpaceRepository.save(releaseTrain);
            result.put("releaseTrain", releaseTrain);
            result.put("site", site);
        }
        return result;
    }

    @Override
    public Map<String, Object> removeSiteFromWorkspace(String releaseTrainId, String siteId) {
        Map<String, Object> result = new HashMap<>();
        WorkSpace releaseTrain = this.workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(releaseTrain) && releaseTrain.getSites() != null) {
            int index = IntStream.range(0, releaseTrain.getSites().size())
                    .filter(siteIndex -> releaseTrain.getSites().get(siteIndex).getId().equals(siteId))
                    .findFirst()
                    .orElse(-1);
            if (index > -1) {
                this.piSiteRepository.delete(releaseTrain.getSites().get(index));
                releaseTrain.getSites().remove(index);
                this.workSpaceRepository.save(releaseTrain);
                result.put("releaseTrain", releaseTrain);
                result.put("siteId", siteId);
            }
        }
        return result;

    }

    /**
     * Delegated methods: Used for Tfs
     */

    @Override
    public String loadTfsProjects(String almId) {
        return this.tfsMetaService.loadTfsProjects(almId);
    }

    @Override
    public Map<String, Object> linkTfsProject(String projectId, String almId, String metaMap, String syncId, String releaseTrainKey) {
        return this.tfsMetaService.linkTfsProject(projectId, almId, metaMap, syncId, releaseTrainKey);
    }

}
