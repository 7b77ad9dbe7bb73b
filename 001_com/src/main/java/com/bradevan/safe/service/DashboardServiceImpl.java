package com.bradevan.safe.service;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.DashboardAccessRole;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.DashboardAccessRoleRepository;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component(value = "DashboardService")
public class DashboardServiceImpl implements DashboardService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(DashboardServiceImpl.class);
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private DashboardRepository dashboardRepository;

    @Autowired
    private WidgetRepository widgetRepository;

    @Autowired
    private WorkSpaceRepository workSpaceRepository;

    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;

    @Autowired
    TimeSeriesRepository timeSeriesRepository;

    @Autowired
    private StatusRepository statusRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private ContainerRepository containerRepository;

    @Autowired
    private SessionBoardRepository sessionBoardRepository;

    @Autowired
    private StateSchemeRepository stateSchemeRepository;

    @Autowired
    private StateRepository stateRepository;

    @Autowired
    private TFSProjectRepository tfsProjectRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;

    @Autowired
    private TFSservice tfSservice;

    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private ALMSyncService almSyncService;

    @Autowired
    private AlmAccountRepository almAccountRepository;

    @Autowired
    private IssueTypeRepository issueTypeRepository;

    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;

    @Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

    @Autowired
    private AppConfig.MongoConfig mongoConfig;

    @Autowired
    private ItemRepository itemRepository;

    @Autowired
    private ServerCacheRepository serverCacheRepository;

    @Autowired
    private DashboardAccessRoleRepository dashboardAccessRoleRepository;

    @Autowired
    private TeamSprintVelocityRepository teamSprintVelocityRepository;

    @Override
    public Map<String, Object> saveDashboard(Dashboard dashboard) {

        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            dashboard.setUpdatedOn(new Date());
            dashboard.setUpdatedBy(user.getUserName());
            result.put("dashboard", dashboardRepository.save(dashboard));
        } catch (Exception e) {
            LOGGER.error("Error processing saveDashboard()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> getDashboardRole(String dashboardId) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            Query query = new Query();
            List<ObjectId> groupIds = user.getGroups().stream().filter(s -> ObjectId.isValid(s)).map(ObjectId::new)
                    .collect(Collectors.toList());
            Criteria criteria = new Criteria();

            // roles of this user or one of the user's groups on this dashboard
            criteria.andOperator(new Criteria().orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
                    Criteria.where("group.$id").in(groupIds)), Criteria.where("dashboardId").is(dashboardId));
            query.addCriteria(criteria);
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
                    .getCollection("dashboardAccessRole")
                    .find(query.getQueryObject());
            List<DBObject> accessRoles = dbCursorPrefix.toArray();

            HashMap<String, List<DBObject>> accessRolesMapByDashboardId = new HashMap<String, List<DBObject>>();
            if (PropertyValidator.isValid(accessRoles)) {

                for (DBObject dashboardAccessRole : accessRoles) {

                    List<DBObject> dars = accessRolesMapByDashboardId.get(dashboardId);
                    if (dars == null) {
                        dars = new ArrayList<>();
                        accessRolesMapByDashboardId.put(dashboardId, dars);
                    }
                    dars.add(dashboardAccessRole);

                }
            }
            Query queryForDashboard = new Query(Criteria.where("_id").is(new ObjectId(dashboardId)));
            Dashboard dashboard = (Dashboard) mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            if (PropertyValidator.isValid(dashboard)) {
                List<DBObject> dars = accessRolesMapByDashboardId.get(dashboardId);
                if (PropertyValidator.isValid(dashboard.getOwner()) && (dashboard.getOwner().getId().equals(user
                        .getId()))) {
                    dashboard.setMyRole("Owner");
                    dashboard.setSharedWithMe(false);
                } else {
                    dashboard.setSharedWithMe(true);
                    String role = "Viewer";
                    if (PropertyValidator.isValid(dars)) {
                        for (DBObject dashboardAccessRole : dars) {
                            String _role = (String) dashboardAccessRole.get("role");
                            if (_role.equals("Editor")) {
                                role = "Editor";
                            }

                        }
                    }

                    dashboard.setMyRole(role);
                }

            }

            result.put("myRole", dashboard.getMyRole());
        } catch (Exception e) {
            LOGGER.error("Error processing getDashboardRole()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> getAllDashboards(String property, List<String> values) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
            Query query = new Query();
            List<ObjectId> groupIds = user.getGroups().stream().filter(s -> ObjectId.isValid(s)).map(ObjectId::new)
                    .collect(Collectors.toList());

            query.addCriteria(Criteria.where("tenant").is(tenant));
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
                    .getCollection("dashboardAccessRole")
                    .find(query.getQueryObject());
            List<DBObject> accessRoles = dbCursorPrefix.toArray();

            List<String> dashboardIds = new ArrayList<>();

            HashMap<String, List<DBObject>> myAccessRolesMapByDashboardId = new HashMap<String, List<DBObject>>();
            HashMap<String, List<DBObject>> otherAccessRolesMapByDashboardId = new HashMap<String, List<DBObject>>();
            if (PropertyValidator.isValid(accessRoles)) {

                for (DBObject dashboardAccessRole : accessRoles) {
                    String dashboardId = (String) dashboardAccessRole.get("dashboardId");
                    boolean isMy = false;
                    if (dashboardAccessRole.containsKey("user")) {
                        DBRef usr = (DBRef) dashboardAccessRole.get("user");
                        String userId = String.valueOf(usr.getId());
                        if (userId.equals(user.getId())) {
                            isMy = true;

                            List<DBObject> dars = myAccessRolesMapByDashboardId.get(dashboardId);
                            if (dars == null) {
                                dars = new ArrayList<>();
                                myAccessRolesMapByDashboardId.put(dashboardId, dars);
                            }
                            dars.add(dashboardAccessRole);
                        }
                    } else if (dashboardAccessRole.containsKey("group")) {
                        DBRef grp = (DBRef) dashboardAccessRole.get("group");
                        ObjectId grpId = (ObjectId) grp.getId();
                        if (PropertyValidator.isValid(groupIds) && groupIds.contains(grpId)) {
                            isMy = true;

                            List<DBObject> dars = myAccessRolesMapByDashboardId.get(dashboardId);
                            if (dars == null) {
                                dars = new ArrayList<>();
                                myAccessRolesMapByDashboardId.put(dashboardId, dars);
                            }
                            dars.add(dashboardAccessRole);
                        }

                    }

                    if (isMy) {
                        dashboardIds.add(dashboardId);
                    }
                    List<DBObject> dars = otherAccessRolesMapByDashboardId.get(dashboardId);
                    if (dars == null) {
                        dars = new ArrayList<>();
                        otherAccessRolesMapByDashboardId.put(dashboardId, dars);
                    }
                    dars.add(dashboardAccessRole);

                }
            }

            List<Dashboard> dashboards = null;
            Query match = new Query();
            match.addCriteria(Criteria.where("tenant").is(tenant));
            match.addCriteria(Criteria.where("archive").ne(true));
            if (PropertyValidator.isValid(property) && PropertyValidator.isValid(values)) {
                match.addCriteria(Criteria.where(property).in(values));
            }
            if (!user.getIsAdmin()) {

                Criteria or = new Criteria().orOperator(Criteria.where("id").in(KendisUtils
                        .getListAsObjectIds(dashboardIds)),
                        Criteria.where("owner.$id").is(
                                new ObjectId(user.getId())),
                        Criteria.where("sharedWithAll").is(true));
                match.addCriteria(or);
            }

            dashboards = mongoTemplate.find(match, Dashboard.class);
            if (PropertyValidator.isValid(dashboards)) {
                for (Dashboard dashboard : dashboards) {
                    List<DBObject> myDars = myAccessRolesMapByDashboardId.get(dashboard.getId());
                    List<DBObject> otherDars = otherAccessRolesMapByDashboardId.get(dashboard.getId());

                    if (PropertyValidator.isValid(otherDars)) {
                        dashboard.setShared(true);
                    } else {
                        dashboard.setShared(false);
                    }

                    if (PropertyValidator.isValid(dashboard.getOwner()) && (dashboard.getOwner().getId().equals(user
                            .getId()))) {
                        dashboard.setMyRole("Owner");
                        dashboard.setSharedWithMe(false);
                    } else {
                        dashboard.setSharedWithMe(true);
                        String role = "Viewer";
                        if (PropertyValidator.isValid(myDars)) {
                            for (DBObject dashboardAccessRole : myDars) {
                                String _role = (String) dashboardAccessRole.get("role");
                                if (_role.equals("Editor")) {
                                    role = "Editor";
                                }

                            }
                        }

                        dashboard.setMyRole(role);
                    }

                    if (user.getIsAdmin()) {
                        if (PropertyValidator.isValid(dashboard.getOwner())) {
                            if (!dashboard.getOwner().getId().equals(user.getId())) {
                                dashboard.setMyRole("Editor");
                            }

                        } else {
                            dashboard.setMyRole("Editor");
                        }
                    }
                }
            }
            result.put("dashboards", dashboards);
        } catch (Exception e) {
            LOGGER.error("Error processing getAllDashboards()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Widget getWidget(String widgetId) {

        Widget savedWidget;
        try {
            if (!PropertyValidator.isValid(widgetId)) {
                return null;
            }
            savedWidget = new Widget();
            Query queryForWidget = new Query(Criteria.where("id").is(new ObjectId(widgetId)));
            savedWidget = (Widget) mongoTemplate.findOne(queryForWidget, Widget.class);
            if (savedWidget.getCategory().equals("Completion by Teams")) {
                loadWidgetData(savedWidget.getGraphCriteria().getFileReferenceKey(), savedWidget);
            }
            return savedWidget;
        } catch (Exception e) {
            LOGGER.error("Error processing getWidget()" + StringUtils.getTraceString(e));
        }
        return null;
    }

    @Override
    public Map<String, Object> getDashboard(String id) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            Dashboard dashboard = (Dashboard) dashboardRepository.findOne(id);
            if (PropertyValidator.isValid(dashboard)) {
                result.put("dashboard", dashboard);
            } else {
                result.put("error", "Couldn't Find Dashboard with Id: " + id);
            }
        } catch (Exception e) {
            LOGGER.error("Error processing getDashboard()" + StringUtils.getTraceString(e));
        }

        return result;
    }

    @Override
    public Map<String, Object> markFavoriteDashboard(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            String dashboardId = (String) params.get("dashboardId");
            Boolean favorite = (Boolean) params.get("favorite");
            Dashboard dashboard = (Dashboard) dashboardRepository.findOne(dashboardId);
            if (PropertyValidator.isValid(dashboard)) {
                if (favorite) {
                    if (dashboard.getFavoriteMapByUserId() == null) {
                        dashboard.setFavoriteMapByUserId(new HashMap<>());
                    }
                    dashboard.getFavoriteMapByUserId().put(user.getId(), user.getId());
                } else {
                    if (dashboard.getFavoriteMapByUserId() != null && dashboard.getFavoriteMapByUserId()
                            .containsKey(user.getId())) {
                        dashboard.getFavoriteMapByUserId().remove(user.getId());
                    }
                }
                dashboard = (Dashboard) dashboardRepository.save(dashboard);
                result.put("dashboard", dashboard);
                result.put("success", true);
            } else {
                result.put("success", false);
            }

        } catch (Exception e) {
            LOGGER.error("Error processing markFavoriteDashboard()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> searchUsersOrGroups(String searchText) {

        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
            Query groupQuery = new Query();
            groupQuery.with(new Sort(Sort.Direction.ASC, "sequence"));
            groupQuery.addCriteria(Criteria.where("tenant")
                    .is(tenant));
            String options = "i";
            Criteria searchCriteria = Criteria.where("title")
                    .regex(searchText, options);
            groupQuery.addCriteria(searchCriteria);
            List<Group> groups = mongoTemplate.find(groupQuery, Group.class);
            Query query3 = new Query();
            query3.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query3.addCriteria(Criteria.where("archive").is(false));
            String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
            options = "i";
            Criteria criteria1 = new Criteria().orOperator(Criteria.where("userName")
                    .regex(searchText, options),
                    Criteria.where("fullName")
                            .regex(searchText, options),
                    Criteria.where("email")
                            .regex(searchText, options));
            query3.addCriteria(Criteria.where("rowStatus").is(0));
            query3.addCriteria(criteria1);
            query3.addCriteria(Criteria.where("userCompanies.company.id")
                    .is(cid));
            List<User> users1 = mongoTemplate.find(query3, User.class);
            query3 = new Query();
            query3.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query3.addCriteria(Criteria.where("userCompanies").is(null));
            query3.addCriteria(Criteria.where("tenant").is(tenant));
            query3.addCriteria(Criteria.where("archive").is(false));
            query3.addCriteria(Criteria.where("rowStatus").is(0));
            options = "i";
            criteria1 = new Criteria().orOperator(Criteria.where("userName")
                    .regex(searchText, options),
                    Criteria.where("fullName")
                            .regex(searchText, options),
                    Criteria.where("email")
                            .regex(searchText, options));
            query3.addCriteria(criteria1);

            List<User> users2 = mongoTemplate.find(query3, User.class);
            if (PropertyValidator.isValid(users2)) {
                users1.addAll(users2);
            }
            result.put("groups", groups);
            result.put("users", users1);

        } catch (Exception e) {
            LOGGER.error("Error processing searchUsersOrGroups()" + StringUtils.getTraceString(e));
        }

        return result;
    }

    @Override
    public Map<String, Object> getDashboardAccessRoles(String dashboardId) {
        Map<String, Object> result = new HashMap<String, Object>();

        try {

            List<DashboardAccessRole> accessRoles = dashboardAccessRoleRepository.findByDashboardId(dashboardId);

            result.put("accessRoles", accessRoles);
            result.put("success", true);

        } catch (Exception e) {
            LOGGER.error("Error processing getDashboardAccessRoles()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> getUserDashboardAccessRole(String dashboardKey) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
                    .getPrincipal();
            User currentUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            Query dashboardQuery = new Query(Criteria.where("key").is(dashboardKey));
            dashboardQuery.fields().include("_id").include("owner").include("sharedWithAll");
            Dashboard dashboard = (Dashboard) mongoTemplate
                    .findOne(dashboardQuery, Dashboard.class);
            if (PropertyValidator.isValid(dashboard)) {
                if (currentUser.getId().equals(dashboard.getOwner().getId())) {
                    result.put("userRole", "Owner");
                } else if (currentUser.getIsAdmin()) {
                    result.put("userRole", "Editor");
                } else {
                    Query query = new Query();
                    query.addCriteria(new Criteria().andOperator(
                            new Criteria().orOperator(Criteria.where("user.$id").is(
                                    new ObjectId(currentUser.getId())),
                                    Criteria.where("group").in(currentUser.getGroups())),
                            Criteria.where("dashboardId").is(dashboard.getId())));
                    query.fields().include("role");
                    List<DashboardAccessRole> dashboardAccessRole = mongoTemplate
                            .find(query, DashboardAccessRole.class);
                    Boolean isEditor = false;
                    if (PropertyValidator.isValid(dashboardAccessRole)) {
                        for (DashboardAccessRole accessRole : dashboardAccessRole) {
                            if (accessRole.getRole().equals("Editor")) {
                                isEditor = true;
                            }
                        }
                        if (isEditor) {
                            result.put("userRole", "Editor");
                        } else {
                            result.put("userRole", "Viewer");
                        }
                    } else if (dashboard.getSharedWithAll()) {
                        result.put("userRole", "Viewer");
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error processing getUserDashboardAccessRole()" + StringUtils.getTraceString(e));
        }
        return result;
    }

}
