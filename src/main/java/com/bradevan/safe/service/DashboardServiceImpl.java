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
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.enums.EnumShareBoard;
import com.bradevan.safe.persistence.entity.PublicLinks;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.util.UUID;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Arrays;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import com.google.gson.reflect.TypeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.WorkFlow;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import com.bradevan.safe.persistence.entity.GraphCriteria;
import com.bradevan.safe.persistence.entity.GraphGroup;
import java.util.Iterator;
import com.mongodb.BasicDBList;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BacklogMapping;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.DBUtils;
import java.io.Serializable;
import java.net.URL;
import java.text.DecimalFormat;
import com.bradevan.safe.persistence.entity.Company;
import java.util.LinkedHashMap;
import java.text.ParseException;
import java.util.TimeZone;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.bradevan.safe.persistence.entity.BoardSprintCriteria;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import java.util.Calendar;
import com.mongodb.AggregationOutput;
import java.util.Objects;
import java.util.Locale;
import com.mongodb.AggregationOptions;
import com.mongodb.Cursor;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import org.springframework.data.mongodb.core.query.Update;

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
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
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
            savedWidget = mongoTemplate.findOne(queryForWidget, Widget.class);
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
            Dashboard dashboard = dashboardRepository.findOne(id);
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
            Dashboard dashboard = dashboardRepository.findOne(dashboardId);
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
                dashboard = dashboardRepository.save(dashboard);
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
            Dashboard dashboard = mongoTemplate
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


	@Override
	public Map<String, Object> createDashboardAccessRole(DashboardAccessRole accessRole) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			DashboardAccessRole newAccessRole = new DashboardAccessRole();
			newAccessRole.setDashboardId(accessRole.getDashboardId());
			newAccessRole.setUser(accessRole.getUser());
			newAccessRole.setGroup(accessRole.getGroup());
			newAccessRole.setRole(accessRole.getRole());

			newAccessRole = dashboardAccessRoleRepository.save(newAccessRole);

			newAccessRole = dashboardAccessRoleRepository.findOne(newAccessRole.getId());

			result.put("accessRole", newAccessRole);
			result.put("success", true);
		}catch(Exception e) {
			LOGGER.error("Error processing createDashboardAccessRole()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> updateDashboardAccessRole(DashboardAccessRole accessRole) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			DashboardAccessRole savedAccessRole = dashboardAccessRoleRepository.findOne(accessRole.getId());
			if (PropertyValidator.isValid(savedAccessRole)) {
				savedAccessRole.setRole(accessRole.getRole());
				dashboardAccessRoleRepository.save(savedAccessRole);
				result.put("success", true);
			}else {
				result.put("success", false);
			}
		}catch(Exception e) {
			LOGGER.error("Error processing updateDashboardAccessRole()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> deleteDashboardAccessRole(String accessRoleId) {
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			dashboardAccessRoleRepository.delete(accessRoleId);
			result.put("success", true);
		}catch(Exception e) {
			LOGGER.error("Error processing deleteDashboardAccessRole()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	private List<DBObject> getSessionDBObjectList(List<ObjectId> workSpaces) {
		try {
			Query query = new Query();
			// necessary fields
			query.fields().include("_id");
			query.fields().include("title");
			query.fields().include("activeSessionBoard");
			query.fields().include("tenant");

			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));

			query.addCriteria(Criteria.where("workSpace.$id").in(workSpaces));
			// skip sessions that are hidden from the dashboard listing
			query.addCriteria(Criteria.where("disabledForDashboardListing").is(false));

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection("session")
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawSessions = dbCursorPrefix.toArray();

			return rawSessions;

		}catch(Exception e) {
			LOGGER.error("Error processing getSessionDBObjectList()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	private List<DBObject> getSessionDBObject(String SessionId) {
		try {
			Query query = new Query();

			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(Criteria.where("_id").is(new ObjectId(SessionId)));
			query.fields().include("_id");
			query.fields().include("itemWorkFlow");
			query.fields().include("subItemWorkFlow");
			query.fields().include("tenant");

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection("session")
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawSessions = dbCursorPrefix.toArray();

			return rawSessions;

		}catch(Exception e) {
			LOGGER.error("Error processing getSessionDBObject()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	private List<DBObject> getSessionBoardDBObject(String SessionId) {
		try {
			Query query = new Query();

			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(Criteria.where("_id").is(new ObjectId(SessionId)));

			query.fields().include("_id");
			query.fields().include("tenant");
			query.fields().include("teamSequence");
			query.fields().include("containers");
			query.fields().include("teams");

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection("sessionBoard")
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawSessions = dbCursorPrefix.toArray();

			return rawSessions;

		}catch(Exception e) {
			LOGGER.error("Error processing getSessionBoardDBObject()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	private List<DBObject> getStatusDBObjectList(List<ObjectId> workFlowIds) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(Criteria.where("workFlow.$id").in(workFlowIds));

			query.fields().include("_id");
			query.fields().include("title");
			query.fields().include("color");
			query.fields().include("category");

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection("status")
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawStatus = dbCursorPrefix.toArray();

			return rawStatus;

		}catch(Exception e) {
			LOGGER.error("Error processing fetchItemsUsingBasicDBObject()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	private List<DBObject> getTeamsOrSprintsDBObjectList(List<ObjectId> teamOrSprintIds, String collectionName) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(Criteria.where("_id").in(teamOrSprintIds));

			query.fields().include("_id");
			query.fields().include("title");
			query.fields().include("label");
			query.fields().include("color");

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection(collectionName)
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawStatus = dbCursorPrefix.toArray();

			return rawStatus;

		}catch(Exception e) {
			LOGGER.error("Error processing getTeamsOrSprintsDBObjectList()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	private List<DBObject> getSprintsDBObjectList(List<ObjectId> teamOrSprintIds, String collectionName) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.addCriteria(Criteria.where("_id").in(teamOrSprintIds));

			query.fields().include("_id");
			query.fields().include("title");
			query.fields().include("label");
			query.fields().include("color");

			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate()
					.getCollection(collectionName)
					.find(query.getQueryObject(), query.getFieldsObject());

			List<DBObject> rawStatus = dbCursorPrefix.toArray();

			return rawStatus;

		}catch(Exception e) {
			LOGGER.error("Error processing fetchItemsUsingBasicDBObject()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<DBObject>();
	}

	@Override
	public Map<String, Object> updateDashboard(String id, Dashboard dashboard) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Dashboard savedDashboard = dashboardRepository.findOne(id);
			if (PropertyValidator.isValid(savedDashboard)) {
				savedDashboard.setName(dashboard.getName());
				savedDashboard.setDescription(dashboard.getDescription());
				savedDashboard.setSolutionBoardIds(dashboard.getSolutionBoardIds());
				savedDashboard.setWorkSpaceKeys(dashboard.getWorkSpaceKeys());
				result.put("dashboard", dashboardRepository.save(savedDashboard));
			} else {
				result.put("error", "Couldn't find Dashboard with id: " + id);
			}
		} catch (Exception e) {
			LOGGER.error("Error processing updateDashboard()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> deleteDashboard(String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Dashboard dashboard = dashboardRepository.findOne(dashboardId);
			if (PropertyValidator.isValid(dashboard)) {

				if (PropertyValidator.isValid(dashboard.getWidgets()))
					widgetRepository.delete(dashboard.getWidgets());

				dashboardRepository.delete(dashboard);
				result.put("success", true);
			} else {
				result.put("success", false);
			}
		} catch(Exception e) {
			LOGGER.error("Error processing deleteDashboard()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> createDashboardPublicLink(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String dashboardId = (String) params.get("dashboardId");
			String password = (String) params.get("password");
			int code = Integer.parseInt(params.get("code").toString());

			Dashboard dashboard = dashboardRepository.findOne(dashboardId);
			if (PropertyValidator.isValid(dashboard)) {

				HashMap<String, Object> jsonParams = new HashMap<>();
				jsonParams.put("tenant", UserContextUtil.getUserContext().getCurrentCompany().getTenant());
				jsonParams.put("dashboardId", dashboardId);
				jsonParams.put("password", password);

				Gson gson = new Gson();
				String jsonParamsStr = gson.toJson(jsonParams);
				String token = UUID.randomUUID().toString();

				PublicLinks publicLink = new PublicLinks(token, EnumShareBoard.getEnumByCode(code).getCode());

				ServerCache serverCache = new ServerCache();
				serverCache.setKey(token);
				serverCache.setValue(jsonParamsStr);
				serverCache.setTime(new Date());

				serverCacheRepository.save(serverCache);

				dashboard.setPublicLink(publicLink);
				dashboard = dashboardRepository.save(dashboard);

				result.put("success", true);
				result.put("dashboard", dashboard);
			} else {
				result.put("success", false);
			}
		} catch(Exception e) {
			LOGGER.error("Error processing createDashboardPublicLink()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> removeDashboardPublicLink(String dashboardId) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Dashboard dashboard = dashboardRepository.findOne(dashboardId);
			if (PropertyValidator.isValid(dashboard) && PropertyValidator.isValid(dashboard.getPublicLink())) {
				serverCacheRepository.deleteByKey(dashboard.getPublicLink().getToken());
				dashboard.setPublicLink(null);

				dashboardRepository.save(dashboard);

				result.put("success", true);
				result.put("dashboard", dashboard);
			} else {
				result.put("success", false);
			}
		}catch(Exception e) {
			LOGGER.error("Error processing removeDashboardPublicLink()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> saveWidgetGridPosition(String dashboardId, List<Widget> widgets) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			ArrayList<String> widgetIds = new ArrayList<String>();
			HashMap<String, Widget> inputWidgetMap = new HashMap<String, Widget>();
			if (PropertyValidator.isValid(widgets)) {
				for (Widget widget : widgets) {
					widgetIds.add(widget.getId());
					inputWidgetMap.put(widget.getId(), widget);
				}
				List<Widget> savedWidgets = widgetRepository.findByIdIn(widgetIds);
				if (PropertyValidator.isValid(savedWidgets)) {
					for (Widget savedWidget : savedWidgets) {
						Widget inputWidget = inputWidgetMap.get(savedWidget.getId());
						if (PropertyValidator.isValid(inputWidget)) {
							savedWidget.setPosX(inputWidget.getPosX());
							savedWidget.setPosY(inputWidget.getPosY());
							savedWidget.setColumns(inputWidget.getColumns());
							savedWidget.setRows(inputWidget.getRows());
						}
					}
					savedWidgets = widgetRepository.save(savedWidgets);
					result.put("widgets", savedWidgets);
					result.put("success", true);
				}
			}
		}catch(Exception e) {
			LOGGER.error("Error processing saveWidgetGridPosition()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public void loadWidgetData(String key, Widget widget) {
		try {
			String jsonData = MongoSyncUtils.retrieveData(key, mongoConfig);

			ObjectMapper objectMapper = new ObjectMapper();
			if (jsonData != null) {
				// Parse the JSON string back into the Map structure
				Map<String, Map<String, List<String>>> retrievedData =
				    objectMapper.readValue(jsonData, new TypeReference<Map<String, Map<String, List<String>>>>() {});

				// Set the values in the widget's graph criteria
				widget.getGraphCriteria().setCommittedStoriesBeforeSprint(retrievedData.getOrDefault("committedStoriesBeforeSprint", new HashMap<>()));
				widget.getGraphCriteria().setScopeChangeAddedItems(retrievedData.getOrDefault("scopeChangeAddedItems", new HashMap<>()));
				widget.getGraphCriteria().setScopeChangeRemovedItems(retrievedData.getOrDefault("scopeChangeRemovedItems", new HashMap<>()));
				widget.getGraphCriteria().setDeliveredCommittedStoriesBeforeSprint(retrievedData.getOrDefault("deliveredCommittedStoriesBeforeSprint", new HashMap<>()));
				widget.getGraphCriteria().setDeliveredScopeChange(retrievedData.getOrDefault("deliveredScopeChange", new HashMap<>()));

			} else {
				System.out.println("No data found for key: " + key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String saveSimplifiedSprintData(Widget widget) throws Exception {
		try {
			Map<String, Map<String, List<String>>> dataToStore = new HashMap<>();
			dataToStore.put("committedStoriesBeforeSprint", widget.getGraphCriteria().getCommittedStoriesBeforeSprint());
			dataToStore.put("scopeChangeAddedItems", widget.getGraphCriteria().getScopeChangeAddedItems());
			dataToStore.put("scopeChangeRemovedItems", widget.getGraphCriteria().getScopeChangeRemovedItems());
			dataToStore.put("deliveredCommittedStoriesBeforeSprint", widget.getGraphCriteria().getDeliveredCommittedStoriesBeforeSprint());
			dataToStore.put("deliveredScopeChange", widget.getGraphCriteria().getDeliveredScopeChange());

			// Serialize with Jackson, leaving out null values
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			String jsonData = objectMapper.writeValueAsString(dataToStore);

			// Create a unique key for this data set
			String fileReferenceKey = UUID.randomUUID().toString();
			MongoSyncUtils.storeData(fileReferenceKey, jsonData, mongoConfig);

			return fileReferenceKey;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /*
     * save widget inside dashboard
     */
    @Override
    public Map<String, Object> saveWidget(String dashboardId, Widget widget)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        
        try {
            
            // get the dashboard record            
            Query query = new Query(Criteria.where("key").is(dashboardId));            
            Dashboard dashboard = mongoTemplate.findOne(query, Dashboard.class);
            
            if(PropertyValidator.isValid(dashboard)) {
                Widget savedWidget = null;
                // check if the widget id is valid
                if(PropertyValidator.isValid(widget.getId())) {
                    // get the widget record by id
                    savedWidget = widgetRepository.findOne(widget.getId());
                    if(!PropertyValidator.isValid(savedWidget))
                        savedWidget = new Widget();
                    if(widget.getName() != null) savedWidget.setName(widget.getName());
                    if(widget.getDescription() != null) savedWidget.setDescription(widget.getDescription());
                    if(widget.getSize() != null) savedWidget.setSize(widget.getSize());                        
                    if(widget.getType() != null) savedWidget.setType(widget.getType());
                    if(widget.getCategory() != null) savedWidget.setCategory(widget.getCategory());
                    if(widget.getState() != null) savedWidget.setState((widget.getState()));
                    if(widget.getCriteria() != null) savedWidget.setCriteria(widget.getCriteria());
                    if(widget.getCollectionsGraphCriteria() != null)
                        savedWidget.setCollectionsGraphCriteria(widget.getCollectionsGraphCriteria());
                    if(widget.getGraphCriteria() != null) {
                        savedWidget.getGraphCriteria();
                        if(widget.getGraphCriteria().getGraphType() != null) 
                        	savedWidget.getGraphCriteria().setGraphType((widget.getGraphCriteria().getGraphType()));
                        if(widget.getGraphCriteria().getCategories() != null)
                        	savedWidget.getGraphCriteria().setCategories(widget.getGraphCriteria().getCategories());
                        if(widget.getGraphCriteria().getBoardId() != null)
                        	savedWidget.getGraphCriteria().setBoardId(widget.getGraphCriteria().getBoardId());
                        if(widget.getGraphCriteria().getSessionBoardId() != null)
                        	savedWidget.getGraphCriteria().setSessionBoardId(widget.getGraphCriteria().getSessionBoardId());
                        if(widget.getGraphCriteria().getSelectedItems() != null)
                        	savedWidget.getGraphCriteria().setSelectedItems(widget.getGraphCriteria().getSelectedItems());
                        if(widget.getGraphCriteria().getStartDate() != null)
                        	savedWidget.getGraphCriteria().setStartDate(widget.getGraphCriteria().getStartDate());
                        if(widget.getGraphCriteria().getEndDate() != null)
                        	savedWidget.getGraphCriteria().setEndDate(widget.getGraphCriteria().getEndDate());
                        if(widget.getGraphCriteria().getSelectedBoardTenant() != null)
                            savedWidget.getGraphCriteria().setSelectedBoardTenant(widget.getGraphCriteria().getSelectedBoardTenant());
                        if(widget.getGraphCriteria().getGraphType() != null)
                            savedWidget.getGraphCriteria().setGraphType(widget.getGraphCriteria().getGraphType());
                        if(widget.getGraphCriteria().getOptionalSprints() != null)
                            savedWidget.getGraphCriteria().setOptionalSprints(widget.getGraphCriteria().getOptionalSprints());
                        if(widget.getGraphCriteria().getOptionalTeams() != null)
                            savedWidget.getGraphCriteria().setOptionalTeams(widget.getGraphCriteria().getOptionalTeams());
                        if(widget.getGraphCriteria().getIntervals() != null)
                            savedWidget.getGraphCriteria().setIntervals(widget.getGraphCriteria().getIntervals());
                        if(widget.getGraphCriteria().getRadioButtonSelection() != null)
                            savedWidget.getGraphCriteria().setRadioButtonSelection(widget.getGraphCriteria().getRadioButtonSelection());
                        if(widget.getGraphCriteria().getSelectedIssueType() != null)
                            savedWidget.getGraphCriteria().setSelectedIssueType(widget.getGraphCriteria().getSelectedIssueType());
                        if(widget.getGraphCriteria().getGroupBy() != null)
                            savedWidget.getGraphCriteria().setGroupBy(widget.getGraphCriteria().getGroupBy());
                        if(widget.getAllGroupBys() != null)
                            savedWidget.setAllGroupBys(widget.getAllGroupBys());
                        if(widget.getGraphCriteria().getBoardTitle() != null)
                            savedWidget.getGraphCriteria().setBoardTitle(widget.getGraphCriteria().getBoardTitle());
                        if(widget.getGraphCriteria().getToStatusTitle() != null)
                            savedWidget.getGraphCriteria().setToStatusTitle(widget.getGraphCriteria().getToStatusTitle());
                        if(widget.getGraphCriteria().getFromStatusTitle() != null)
                            savedWidget.getGraphCriteria().setFromStatusTitle(widget.getGraphCriteria().getFromStatusTitle());
                        if(widget.getGraphCriteria().getItemDaysMap() != null)
                            savedWidget.getGraphCriteria().setItemDaysMap(widget.getGraphCriteria().getItemDaysMap());
                        if(widget.getGraphCriteria().getItemsGroupMap() != null)
                            savedWidget.getGraphCriteria().setItemsGroupMap(widget.getGraphCriteria().getItemsGroupMap());
                        if(widget.getGraphCriteria().getSelectedIssueType() != null)
                            savedWidget.getGraphCriteria().setSelectedIssueType(widget.getGraphCriteria().getSelectedIssueType());
                        if(widget.getGraphCriteria().getActiveTimeStatuses() != null)
                            savedWidget.getGraphCriteria().setActiveTimeStatuses(widget.getGraphCriteria().getActiveTimeStatuses());
                        if(widget.getGraphCriteria().isToggleCreationDate() != savedWidget.getGraphCriteria().isToggleCreationDate())
                            savedWidget.getGraphCriteria().setToggleCreationDate(widget.getGraphCriteria().isToggleCreationDate());
                        if(widget.getGraphCriteria().getItemStatusMap() != null)
                            savedWidget.getGraphCriteria().setItemStatusMap(widget.getGraphCriteria().getItemStatusMap());
                        if(widget.getGraphCriteria().getIssueTypeTitle() != null)
                            savedWidget.getGraphCriteria().setIssueTypeTitle(widget.getGraphCriteria().getIssueTypeTitle());
                        if(widget.getGraphCriteria().getActiveItems() != null)
                            savedWidget.getGraphCriteria().setActiveItems(widget.getGraphCriteria().getActiveItems());
                        if(widget.getGraphCriteria().getWaitingItems() != null)
                            savedWidget.getGraphCriteria().setWaitingItems(widget.getGraphCriteria().getWaitingItems());
                        if(widget.getGraphCriteria().getIssueTypeMap() != null)
                            savedWidget.getGraphCriteria().setIssueTypeMap(widget.getGraphCriteria().getIssueTypeMap());
                        if(widget.getGraphCriteria().getToggleAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setToggleAdvanceCriteria(widget.getGraphCriteria().getToggleAdvanceCriteria());
                        if(widget.getGraphCriteria().getToggleAdvanceCalculation() != null)
                            savedWidget.getGraphCriteria().setToggleAdvanceCalculation(widget.getGraphCriteria().getToggleAdvanceCalculation());
                        if(widget.getGraphCriteria().getToggleAvgCycleTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgCycleTime(widget.getGraphCriteria().getToggleAvgCycleTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgLeadTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgLeadTime(widget.getGraphCriteria().getToggleAvgLeadTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgArrivalTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgArrivalTime(widget.getGraphCriteria().getToggleAvgArrivalTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgWIPTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgWIPTime(widget.getGraphCriteria().getToggleAvgWIPTime());
                        
                        if(widget.getGraphCriteria().getToggleAvgThroughputTime() != null)
                            savedWidget.getGraphCriteria().setToggleAvgThroughputTime(widget.getGraphCriteria().getToggleAvgThroughputTime());
                        
                        if(widget.getGraphCriteria().getAvgCycleTime() != null)
                            savedWidget.getGraphCriteria().setAvgCycleTime(widget.getGraphCriteria().getAvgCycleTime());
                        if(widget.getGraphCriteria().getAvgLeadTime() != null)
                            savedWidget.getGraphCriteria().setAvgLeadTime(widget.getGraphCriteria().getAvgLeadTime());
                        if(widget.getGraphCriteria().getAvgArrivalTime() != null)
                            savedWidget.getGraphCriteria().setAvgArrivalTime(widget.getGraphCriteria().getAvgArrivalTime());
                        if(widget.getGraphCriteria().getAvgWIPTime() != null)
                            savedWidget.getGraphCriteria().setAvgWIPTime(widget.getGraphCriteria().getAvgWIPTime());
                        if(widget.getGraphCriteria().getAvgThroughputTime() != null)
                            savedWidget.getGraphCriteria().setAvgThroughputTime(widget.getGraphCriteria().getAvgThroughputTime());
                        
                        if(widget.getGraphCriteria().getSelectedActiveStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedActiveStatus(widget.getGraphCriteria().getSelectedActiveStatus());
                        if(widget.getGraphCriteria().getSelectedInProgressStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedInProgressStatus(widget.getGraphCriteria().getSelectedInProgressStatus());
                        if(widget.getGraphCriteria().getSelectedCompletedStatus() != null)
                            savedWidget.getGraphCriteria().setSelectedCompletedStatus(widget.getGraphCriteria().getSelectedCompletedStatus());
                        if(widget.getGraphCriteria().getAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setAdvanceCriteria(widget.getGraphCriteria().getAdvanceCriteria());
                        if(widget.getGraphCriteria().getSelectedAdvanceCriteria() != null)
                            savedWidget.getGraphCriteria().setSelectedAdvanceCriteria(widget.getGraphCriteria().getSelectedAdvanceCriteria());
                        if(widget.getGraphCriteria().getyAxis() != null)
                            savedWidget.getGraphCriteria().setyAxis(widget.getGraphCriteria().getyAxis());
                        if(widget.getGraphCriteria().getActiveStatuses() != null)
                            savedWidget.getGraphCriteria().setActiveStatuses(widget.getGraphCriteria().getActiveStatuses());
                        if(widget.getGraphCriteria().getIssueType() != null)
                            savedWidget.getGraphCriteria().setIssueType(widget.getGraphCriteria().getIssueType());
                        if(widget.getGraphCriteria().getGroupByTitle() != null)
                            savedWidget.getGraphCriteria().setGroupByTitle(widget.getGraphCriteria().getGroupByTitle());
                        if(widget.getGraphCriteria().getItemTeamsMap() != null)
                            savedWidget.getGraphCriteria().setItemTeamsMap(widget.getGraphCriteria().getItemTeamsMap());
                        if(widget.getGraphCriteria().getItemSprintsMap() != null)
                            savedWidget.getGraphCriteria().setItemSprintsMap(widget.getGraphCriteria().getItemSprintsMap());
                        if(widget.getGraphCriteria().getItemGroupbyMap() != null)
                            savedWidget.getGraphCriteria().setItemGroupbyMap(widget.getGraphCriteria().getItemGroupbyMap());
                        if(widget.getGraphCriteria().getChartType() != null)
                            savedWidget.getGraphCriteria().setChartType(widget.getGraphCriteria().getChartType());                            
                        if(widget.getGraphCriteria().getChartTypeName() != null)
                            savedWidget.getGraphCriteria().setChartTypeName(widget.getGraphCriteria().getChartTypeName());       
                        if(widget.getGraphCriteria().getRelevantDates() != null)
                            savedWidget.getGraphCriteria().setRelevantDates(widget.getGraphCriteria().getRelevantDates());
                        if(widget.getGraphCriteria().getTotalItemsList() != null)
                            savedWidget.getGraphCriteria().setTotalItemsList(widget.getGraphCriteria().getTotalItemsList()); 
                        if(widget.getGraphCriteria().getActiveItemsList() != null)
                            savedWidget.getGraphCriteria().setActiveItemsList(widget.getGraphCriteria().getActiveItemsList());
                        if(widget.getGraphCriteria().getBoardItemsFilter() != null)
                            savedWidget.getGraphCriteria().setBoardItemsFilter(widget.getGraphCriteria().getBoardItemsFilter());
                        if(widget.getGraphCriteria().getItemIdsMap()!=null)
                            savedWidget.getGraphCriteria().setItemIdsMap(widget.getGraphCriteria().getItemIdsMap());
                        if(widget.getGraphCriteria().getGraphTypeTitle()!=null)
                            savedWidget.getGraphCriteria().setGraphTypeTitle(widget.getGraphCriteria().getGraphTypeTitle());
                        if(widget.getGraphCriteria().getGroupIdColorMap()!=null)
                            savedWidget.getGraphCriteria().setGroupIdColorMap(widget.getGraphCriteria().getGroupIdColorMap());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getItemTags()))
                            savedWidget.getGraphCriteria().setItemTags(widget.getGraphCriteria().getItemTags());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getItemTagsMetaMap()))
                            savedWidget.getGraphCriteria().setItemTagsMetaMap(widget.getGraphCriteria().getItemTagsMetaMap());
                        
                        /* Completion by Items filter data */
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getFilterId()))
                            savedWidget.getGraphCriteria().setFilterId(widget.getGraphCriteria().getFilterId());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getHierarchyLevel()))
                            savedWidget.getGraphCriteria().setHierarchyLevel(widget.getGraphCriteria().getHierarchyLevel());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getGroups()))
                            savedWidget.getGraphCriteria().setGroups(widget.getGraphCriteria().getGroups());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedDeliveredTracking()))
                            savedWidget.getGraphCriteria().setCommittedDeliveredTracking(widget.getGraphCriteria().getCommittedDeliveredTracking());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedDelivered()))
                            savedWidget.getGraphCriteria().setCommittedDelivered(widget.getGraphCriteria().getCommittedDelivered());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedAndScopeChangeTotal()))
                            savedWidget.getGraphCriteria().setCommittedAndScopeChangeTotal(widget.getGraphCriteria().getCommittedAndScopeChangeTotal());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeDeliveredTracking()))
                            savedWidget.getGraphCriteria().setScopeChangeDeliveredTracking(widget.getGraphCriteria().getScopeChangeDeliveredTracking());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChngeDelivered()))
                            savedWidget.getGraphCriteria().setScopeChngeDelivered(widget.getGraphCriteria().getScopeChngeDelivered());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getCommittedTeamsData()))
                            savedWidget.getGraphCriteria().setCommittedTeamsData(widget.getGraphCriteria().getCommittedTeamsData());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeAdded()))
                            savedWidget.getGraphCriteria().setScopeChangeAdded(widget.getGraphCriteria().getScopeChangeAdded());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getScopeChangeRemoved()))
                            savedWidget.getGraphCriteria().setScopeChangeRemoved(widget.getGraphCriteria().getScopeChangeRemoved());
                          
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getAllTeams()))
                            savedWidget.getGraphCriteria().setAllTeams(widget.getGraphCriteria().getAllTeams());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamAndColorList()))
                            savedWidget.getGraphCriteria().setTeamAndColorList(widget.getGraphCriteria().getTeamAndColorList());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamAndLabelList()))
                            savedWidget.getGraphCriteria().setTeamAndLabelList(widget.getGraphCriteria().getTeamAndLabelList());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getTeamTarget()))
                            savedWidget.getGraphCriteria().setTeamTarget(widget.getGraphCriteria().getTeamTarget());
                        
                        if(PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardSprint()))
                            savedWidget.getGraphCriteria().setSelectedBoardSprint(widget.getGraphCriteria().getSelectedBoardSprint());
                        
                        if(PropertyValidator.isValid(widget.getCategory()) && widget.getCategory().equals("Completion by Teams"))
                            savedWidget.getGraphCriteria().setFileReferenceKey(saveSimplifiedSprintData(widget));
                    }                    
                    if(widget.getCollectionsGraphCriteria() != null) {                       
                        setCollectionsGraphCriteriaFields(widget, savedWidget);
                    }
                    
                    if(widget.getGraphAdditionalCriteria() == null) {
                        savedWidget.setGraphAdditionalCriteria(null);
                        savedWidget.setSelectedAdditionalFilterCriteria(null);
                        savedWidget.setSelectedAdditionalGraphOption(null);
                    } else if(widget.getGraphAdditionalCriteria() != null) {
                        savedWidget.setGraphAdditionalCriteria(widget.getGraphAdditionalCriteria());
                        savedWidget.setSelectedAdditionalFilterCriteria(widget.getSelectedAdditionalFilterCriteria());
                        savedWidget.setSelectedAdditionalGraphOption(widget.getSelectedAdditionalGraphOption());
                    }
                    
                    if(widget.getGraphCriteria() != null && PropertyValidator.isValid(widget.getGraphCriteria().getSaveFilter())) {
                        if(widget.getGraphCriteria().getSaveFilter().equals(Boolean.TRUE))
                            savedWidget = widgetRepository.save(savedWidget);
                    } else if(widget.getCollectionsGraphCriteria() != null && PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getSaveFilter())) {
                        if(widget.getCollectionsGraphCriteria().getSaveFilter().equals(Boolean.TRUE))
                            savedWidget = widgetRepository.save(savedWidget);
                    } else {
                        savedWidget = widgetRepository.save(savedWidget);
                    }
                    
                } else {
                    // save the new widget
                    savedWidget = widgetRepository.save(widget);
                    // check for dashboard's widgets
                    if(!PropertyValidator.isValid(dashboard.getWidgets()))
                        dashboard.setWidgets(new ArrayList<Widget>());
                    // add the widget to dashboard && save
                    dashboard.getWidgets().add(savedWidget);
                    result.put("dashboard", dashboardRepository.save(dashboard));
                }
                
                
                if(PropertyValidator.isValid(savedWidget.getCategory()) && savedWidget.getCategory().equals("Completion by Teams")) {
                    if(savedWidget.getGraphCriteria().getFileReferenceKey() != null) 
                        loadWidgetData(savedWidget.getGraphCriteria().getFileReferenceKey(), savedWidget);
                }
                
                // add returned widget to result map
                result.put("widget", savedWidget);
            } else {
                result.put("error", "Couldn't Find Dashboard with Id: " + dashboardId);
            }
            
        } catch (Exception e) {
            LOGGER.error("Error processing saveWidget()" + StringUtils.getTraceString(e));
        }
        
        return result;
    }

	/**
	 * Copies the collection graph criteria values that are set on the incoming widget onto
	 * the saved widget. For the "Completion by Teams" category the simplified sprint data is
	 * saved as well and its file reference key is stored on the saved widget.
	 */
	private void setCollectionsGraphCriteriaFields(final Widget widget, Widget savedwidget) throws Exception {

		// Both widgets must carry a non-null criteria object. A null on either side throws
		// NullPointerException here, before anything is copied. Each null check below treats a
		// missing incoming value as "keep what is saved", so this method can set fields but never
		// clear one back to null.
		if (widget.getCollectionsGraphCriteria().getGraphType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGraphType(widget.getCollectionsGraphCriteria().getGraphType());
		if (widget.getCollectionsGraphCriteria().getCategories() != null ) 
			savedwidget.getCollectionsGraphCriteria().setCategories(widget.getCollectionsGraphCriteria().getCategories());
		if (widget.getCollectionsGraphCriteria().getBoardId() != null ) 
			savedwidget.getCollectionsGraphCriteria().setBoardId(widget.getCollectionsGraphCriteria().getBoardId());
		if (widget.getCollectionsGraphCriteria().getSessionBoardId() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSessionBoardId(widget.getCollectionsGraphCriteria().getSessionBoardId());
		if (widget.getCollectionsGraphCriteria().getSelectedItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedItems(widget.getCollectionsGraphCriteria().getSelectedItems());
		if (widget.getCollectionsGraphCriteria().getStartDate() != null ) 
			savedwidget.getCollectionsGraphCriteria().setStartDate(widget.getCollectionsGraphCriteria().getStartDate());
		if (widget.getCollectionsGraphCriteria().getEndDate() != null ) 
			savedwidget.getCollectionsGraphCriteria().setEndDate(widget.getCollectionsGraphCriteria().getEndDate());
		if (widget.getCollectionsGraphCriteria().getSelectedBoardTenant() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedBoardTenant(widget.getCollectionsGraphCriteria().getSelectedBoardTenant());
		if (widget.getCollectionsGraphCriteria().getGraphType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGraphType(widget.getCollectionsGraphCriteria().getGraphType());
		if (widget.getCollectionsGraphCriteria().getOptionalSprints() != null ) 
			savedwidget.getCollectionsGraphCriteria().setOptionalSprints(widget.getCollectionsGraphCriteria().getOptionalSprints());
		if (widget.getCollectionsGraphCriteria().getOptionalTeams() != null ) 
			savedwidget.getCollectionsGraphCriteria().setOptionalTeams(widget.getCollectionsGraphCriteria().getOptionalTeams());
		if (widget.getCollectionsGraphCriteria().getIntervals() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIntervals(widget.getCollectionsGraphCriteria().getIntervals());
		if (widget.getCollectionsGraphCriteria().getRadioButtonSelection() != null ) 
			savedwidget.getCollectionsGraphCriteria().setRadioButtonSelection(widget.getCollectionsGraphCriteria().getRadioButtonSelection());
		if (widget.getCollectionsGraphCriteria().getSelectedIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedIssueType(widget.getCollectionsGraphCriteria().getSelectedIssueType());
		if (widget.getCollectionsGraphCriteria().getGroupBy() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGroupBy(widget.getCollectionsGraphCriteria().getGroupBy());
		// This is the one field read from the widget itself rather than from its criteria, and it
		// is set on the saved widget directly.
		if (widget.getAllGroupBys() != null ) 
			savedwidget.setAllGroupBys(widget.getAllGroupBys());
		if (widget.getCollectionsGraphCriteria().getBoardTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setBoardTitle(widget.getCollectionsGraphCriteria().getBoardTitle());
		if (widget.getCollectionsGraphCriteria().getToStatusTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToStatusTitle(widget.getCollectionsGraphCriteria().getToStatusTitle());
		if (widget.getCollectionsGraphCriteria().getFromStatusTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setFromStatusTitle(widget.getCollectionsGraphCriteria().getFromStatusTitle());
		if (widget.getCollectionsGraphCriteria().getItemDaysMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemDaysMap(widget.getCollectionsGraphCriteria().getItemDaysMap());
		if (widget.getCollectionsGraphCriteria().getItemsGroupMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemsGroupMap(widget.getCollectionsGraphCriteria().getItemsGroupMap());
		if (widget.getCollectionsGraphCriteria().getSelectedIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedIssueType(widget.getCollectionsGraphCriteria().getSelectedIssueType());
		if (widget.getCollectionsGraphCriteria().getActiveTimeStatuses() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveTimeStatuses(widget.getCollectionsGraphCriteria().getActiveTimeStatuses());
		// Unlike every other field, this flag has no null or validity guard. Once this step runs,
		// the saved value always matches the incoming one, so a request that leaves the flag at
		// its default also turns the saved flag to that default. The comparison only skips the
		// write when both values already agree.
		if (widget.getCollectionsGraphCriteria().isToggleCreationDate() != savedwidget.getCollectionsGraphCriteria().isToggleCreationDate()) 
			savedwidget.getCollectionsGraphCriteria().setToggleCreationDate(widget.getCollectionsGraphCriteria().isToggleCreationDate());
		if (widget.getCollectionsGraphCriteria().getItemStatusMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemStatusMap(widget.getCollectionsGraphCriteria().getItemStatusMap());
		if (widget.getCollectionsGraphCriteria().getIssueTypeTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueTypeTitle(widget.getCollectionsGraphCriteria().getIssueTypeTitle());
		if (widget.getCollectionsGraphCriteria().getActiveItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveItems(widget.getCollectionsGraphCriteria().getActiveItems());
		if (widget.getCollectionsGraphCriteria().getWaitingItems() != null ) 
			savedwidget.getCollectionsGraphCriteria().setWaitingItems(widget.getCollectionsGraphCriteria().getWaitingItems());
		if (widget.getCollectionsGraphCriteria().getIssueTypeMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueTypeMap(widget.getCollectionsGraphCriteria().getIssueTypeMap());
		if (widget.getCollectionsGraphCriteria().getToggleAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAdvanceCriteria(widget.getCollectionsGraphCriteria().getToggleAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getToggleAdvanceCalculation() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAdvanceCalculation(widget.getCollectionsGraphCriteria().getToggleAdvanceCalculation());
		if (widget.getCollectionsGraphCriteria().getToggleAvgCycleTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgCycleTime(widget.getCollectionsGraphCriteria().getToggleAvgCycleTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgLeadTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgLeadTime(widget.getCollectionsGraphCriteria().getToggleAvgLeadTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgArrivalTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgArrivalTime(widget.getCollectionsGraphCriteria().getToggleAvgArrivalTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgWIPTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgWIPTime(widget.getCollectionsGraphCriteria().getToggleAvgWIPTime());
		if (widget.getCollectionsGraphCriteria().getToggleAvgThroughputTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setToggleAvgThroughputTime(widget.getCollectionsGraphCriteria().getToggleAvgThroughputTime());
		if (widget.getCollectionsGraphCriteria().getAvgCycleTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgCycleTime(widget.getCollectionsGraphCriteria().getAvgCycleTime());
		if (widget.getCollectionsGraphCriteria().getAvgLeadTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgLeadTime(widget.getCollectionsGraphCriteria().getAvgLeadTime());
		if (widget.getCollectionsGraphCriteria().getAvgArrivalTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgArrivalTime(widget.getCollectionsGraphCriteria().getAvgArrivalTime());
		if (widget.getCollectionsGraphCriteria().getAvgWIPTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgWIPTime(widget.getCollectionsGraphCriteria().getAvgWIPTime());
		if (widget.getCollectionsGraphCriteria().getAvgThroughputTime() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAvgThroughputTime(widget.getCollectionsGraphCriteria().getAvgThroughputTime());
		if (widget.getCollectionsGraphCriteria().getSelectedActiveStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedActiveStatus(widget.getCollectionsGraphCriteria().getSelectedActiveStatus());
		if (widget.getCollectionsGraphCriteria().getSelectedInProgressStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedInProgressStatus(widget.getCollectionsGraphCriteria().getSelectedInProgressStatus());
		if (widget.getCollectionsGraphCriteria().getSelectedCompletedStatus() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedCompletedStatus(widget.getCollectionsGraphCriteria().getSelectedCompletedStatus());
		if (widget.getCollectionsGraphCriteria().getAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setAdvanceCriteria(widget.getCollectionsGraphCriteria().getAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getSelectedAdvanceCriteria() != null ) 
			savedwidget.getCollectionsGraphCriteria().setSelectedAdvanceCriteria(widget.getCollectionsGraphCriteria().getSelectedAdvanceCriteria());
		if (widget.getCollectionsGraphCriteria().getyAxis() != null ) 
			savedwidget.getCollectionsGraphCriteria().setyAxis(widget.getCollectionsGraphCriteria().getyAxis());
		if (widget.getCollectionsGraphCriteria().getActiveStatuses() != null ) 
			savedwidget.getCollectionsGraphCriteria().setActiveStatuses(widget.getCollectionsGraphCriteria().getActiveStatuses());
		if (widget.getCollectionsGraphCriteria().getIssueType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setIssueType(widget.getCollectionsGraphCriteria().getIssueType());
		if (widget.getCollectionsGraphCriteria().getGroupByTitle() != null ) 
			savedwidget.getCollectionsGraphCriteria().setGroupByTitle(widget.getCollectionsGraphCriteria().getGroupByTitle());
		if (widget.getCollectionsGraphCriteria().getItemTeamsMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemTeamsMap(widget.getCollectionsGraphCriteria().getItemTeamsMap());
		if (widget.getCollectionsGraphCriteria().getItemSprintsMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemSprintsMap(widget.getCollectionsGraphCriteria().getItemSprintsMap());
		if (widget.getCollectionsGraphCriteria().getItemGroupbyMap() != null ) 
			savedwidget.getCollectionsGraphCriteria().setItemGroupbyMap(widget.getCollectionsGraphCriteria().getItemGroupbyMap());
		if (widget.getCollectionsGraphCriteria().getChartType() != null ) 
			savedwidget.getCollectionsGraphCriteria().setChartType(widget.getCollectionsGraphCriteria().getChartType());
		if (widget.getCollectionsGraphCriteria().getRelevantDates() != null ) 
			savedwidget.getCollectionsGraphCriteria().setRelevantDates(widget.getCollectionsGraphCriteria().getRelevantDates());
		if (widget.getCollectionsGraphCriteria().getTotalItemsList() != null )
			savedwidget.getCollectionsGraphCriteria().setTotalItemsList(widget.getCollectionsGraphCriteria().getTotalItemsList());
		if (widget.getCollectionsGraphCriteria().getActiveItemsList() != null )
			savedwidget.getCollectionsGraphCriteria().setActiveItemsList(widget.getCollectionsGraphCriteria().getActiveItemsList());
		if (widget.getCollectionsGraphCriteria().getBoardItemsFilter() != null )
			savedwidget.getCollectionsGraphCriteria().setBoardItemsFilter(widget.getCollectionsGraphCriteria().getBoardItemsFilter());
		if (widget.getCollectionsGraphCriteria().getItemIdsMap() != null )
			savedwidget.getCollectionsGraphCriteria().setItemIdsMap(widget.getCollectionsGraphCriteria().getItemIdsMap());
		if (widget.getCollectionsGraphCriteria().getGraphTypeTitle() != null )
			savedwidget.getCollectionsGraphCriteria().setGraphTypeTitle(widget.getCollectionsGraphCriteria().getGraphTypeTitle());
		if (widget.getCollectionsGraphCriteria().getGroupIdColorMap() != null )
			savedwidget.getCollectionsGraphCriteria().setGroupIdColorMap(widget.getCollectionsGraphCriteria().getGroupIdColorMap());
		// From here on, most fields are guarded by PropertyValidator.isValid instead of a plain
		// null check. An incoming value that this validator rejects leaves the saved value
		// unchanged, just as null does.
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getItemTags())) {
			savedwidget.getCollectionsGraphCriteria().setItemTags(widget.getCollectionsGraphCriteria().getItemTags());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getItemTagsMetaMap())) {
			savedwidget.getCollectionsGraphCriteria().setItemTagsMetaMap(widget.getCollectionsGraphCriteria().getItemTagsMetaMap());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCollectionName()))  {
			savedwidget.getCollectionsGraphCriteria().setCollectionName(widget.getCollectionsGraphCriteria().getCollectionName());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getBacklogFilterName())) {
			savedwidget.getCollectionsGraphCriteria().setBacklogFilterName(widget.getCollectionsGraphCriteria().getBacklogFilterName());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getReleaseTrainId())) {
			savedwidget.getCollectionsGraphCriteria().setReleaseTrainId(widget.getCollectionsGraphCriteria().getReleaseTrainId());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getType())) {
			savedwidget.getCollectionsGraphCriteria().setType(widget.getCollectionsGraphCriteria().getType());
		}
		// Hierarchy level id and item type keep the plain null check while their neighbours use
		// isValid. Any non-null value for these two is copied, whatever isValid would say about
		// it.
		if (widget.getCollectionsGraphCriteria().getHierarchyLevelId() != null) {
			savedwidget.getCollectionsGraphCriteria().setHierarchyLevelId(widget.getCollectionsGraphCriteria().getHierarchyLevelId());
		}
		if (widget.getCollectionsGraphCriteria().getItemType() != null) {
			savedwidget.getCollectionsGraphCriteria().setItemType(widget.getCollectionsGraphCriteria().getItemType());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getFilterId())) {
			savedwidget.getCollectionsGraphCriteria().setFilterId(widget.getCollectionsGraphCriteria().getFilterId());
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getHierarchyLevel())) {
			savedwidget.getCollectionsGraphCriteria().setHierarchyLevel(widget.getCollectionsGraphCriteria().getHierarchyLevel());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getGroups())) {
			savedwidget.getCollectionsGraphCriteria().setGroups(widget.getCollectionsGraphCriteria().getGroups());
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedDeliveredTracking())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedDeliveredTracking(widget.getCollectionsGraphCriteria().getCommittedDeliveredTracking());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedDelivered())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedDelivered(widget.getCollectionsGraphCriteria().getCommittedDelivered());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedAndScopeChangeTotal())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedAndScopeChangeTotal(widget.getCollectionsGraphCriteria().getCommittedAndScopeChangeTotal());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeDeliveredTracking())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeDeliveredTracking(widget.getCollectionsGraphCriteria().getScopeChangeDeliveredTracking());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChngeDelivered())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChngeDelivered(widget.getCollectionsGraphCriteria().getScopeChngeDelivered());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getCommittedTeamsData())) {
			savedwidget.getCollectionsGraphCriteria().setCommittedTeamsData(widget.getCollectionsGraphCriteria().getCommittedTeamsData());	
		}

		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeAdded())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeAdded(widget.getCollectionsGraphCriteria().getScopeChangeAdded());	
		}
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getScopeChangeRemoved())) {
			savedwidget.getCollectionsGraphCriteria().setScopeChangeRemoved(widget.getCollectionsGraphCriteria().getScopeChangeRemoved());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getAllTeams())) {
			savedwidget.getCollectionsGraphCriteria().setAllTeams(widget.getCollectionsGraphCriteria().getAllTeams());	
		}	
			if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamAndColorList())) {
			savedwidget.getCollectionsGraphCriteria().setTeamAndColorList(widget.getCollectionsGraphCriteria().getTeamAndColorList());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamAndLabelList())) {
			savedwidget.getCollectionsGraphCriteria().setTeamAndLabelList(widget.getCollectionsGraphCriteria().getTeamAndLabelList());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getTeamTarget())) {
			savedwidget.getCollectionsGraphCriteria().setTeamTarget(widget.getCollectionsGraphCriteria().getTeamTarget());	
		}	
		if (PropertyValidator.isValid(widget.getCollectionsGraphCriteria().getSelectedBoardSprint())) {
			savedwidget.getCollectionsGraphCriteria().setSelectedBoardSprint(widget.getCollectionsGraphCriteria().getSelectedBoardSprint());	
		}	

		// The category step runs last, after every criteria field has already been written. It
		// passes the incoming widget, not the saved one. The match is an exact, case-sensitive
		// equals on the literal, so any other spelling skips the sprint data save and leaves the
		// stored file reference key as it was.
		if(PropertyValidator.isValid(widget.getCategory()))  {
			if(widget.getCategory().equals("Completion by Teams")) {
				// An exception from saving the sprint data reaches the caller after all fields
				// above are already set on the saved widget. Nothing in this method undoes them,
				// so the saved widget is left partly updated.
				savedwidget.getCollectionsGraphCriteria().setFileReferenceKey(saveSimplifiedSprintData(widget));
			}
		}	
	}

	@Override
	public Map<String, Object> updateWidgetSequence(String widgetId, Double sequence) {
		Map<String, Object> result = new HashMap<>();
		try {
			Widget widget = widgetRepository.findOne(widgetId);
			if (PropertyValidator.isValid(widget) && PropertyValidator.isValid(sequence)) {
				widget.setSequence(sequence);
				result.put("widget", widgetRepository.save(widget));
			} else {
				result.put("error", "Couldn't Update Widget Sequence");
			}
		} catch (Exception e) {
			LOGGER.error("Error processing updateWidgetSequence()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> deleteWidget(String dashboardId, Widget widget) {
		Map<String, Object> result = new HashMap<>();
		try {
			Dashboard dashboard = dashboardRepository.findOne(dashboardId);
			if (PropertyValidator.isValid(dashboard) && PropertyValidator.isValid(widget)
					&& PropertyValidator.isValid(widget.getId())) {
				Widget savedWidget = widgetRepository.findOne(widget.getId());
				if (PropertyValidator.isValid(dashboard.getWidgets())) {
					List<Widget> updatedWidgets = new ArrayList<>();
					for (Widget dashboardWidget : dashboard.getWidgets()) {
						if (dashboardWidget.getId().equals(savedWidget.getId())) {
							widgetRepository.delete(savedWidget);
							result.put("success", "Widget Deletion Successful");
						} else {
							updatedWidgets.add(dashboardWidget);
						}
					}
					if (updatedWidgets.size() != dashboard.getWidgets().size()) {
						dashboard.setWidgets(updatedWidgets);
						result.put("dashboard", dashboardRepository.save(dashboard));
					} else {
						result.put("error",
								"Unable to Delete Widget " + widget.getName() + " with Dashboard Id: " + dashboardId);
					}
				}
			} else {
				result.put("error", "Invalid Dashboard/Widget");
			}
		} catch (Exception e) {
			LOGGER.error("Error processing deleteWidget()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> deleteWidgetById(String dashboardId, String widgetId) {
		Map<String, Object> result = new HashMap<>();
		try {
			Query query = new Query(Criteria.where("key").is(dashboardId));
			Dashboard dashboard = mongoTemplate.findOne(query, Dashboard.class);

			if (PropertyValidator.isValid(dashboard) && PropertyValidator.isValid(widgetId)) {
				Widget savedWidget = widgetRepository.findOne(widgetId);
				if (PropertyValidator.isValid(dashboard.getWidgets())) {
					List<Widget> updatedWidgets = new ArrayList<>();
					for (Widget dashboardWidget : dashboard.getWidgets()) {
						if (dashboardWidget.getId().equals(savedWidget.getId())) {
							widgetRepository.delete(savedWidget);
							result.put("success", "Widget Deletion Successful");
						} else {
							updatedWidgets.add(dashboardWidget);
						}
					}
					if (updatedWidgets.size() != dashboard.getWidgets().size()) {
						dashboard.setWidgets(updatedWidgets);
						result.put("dashboard", dashboardRepository.save(dashboard));
					} else {
						result.put("error", "Unable to Delete Widget with id " + widgetId + " with Dashboard Key: "
								+ dashboardId);
					}
				}
			} else {
				result.put("error", "Invalid Dashboard/Widget");
			}
		} catch (Exception e) {
			LOGGER.error("Error processing fetchItemsUsingBasicDBObject()" + StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public List<DBObject> getAllAccessableBoards() {
		List<DBObject> sessions = new ArrayList<>();
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			ArrayList<ObjectId> workSpacesIds = new ArrayList<>();
			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
				workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
				for (WorkSpace workSpace : workSpaces) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(user);
					workSpaceAccessRoles.add(accessRole);
				}
			} else {
				workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user);
				for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
					if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace()))

					{
						workSpaces.add(workSpaceAccessRole.getWorkSpace());
					}
				}
			}

			for (WorkSpace rawWorkSpace : workSpaces)

			{
				workSpacesIds.add(new ObjectId(String.valueOf(String.valueOf(rawWorkSpace.getId()))));
			}

			if (PropertyValidator.isValid(workSpaces)) {
				sessions = getSessionDBObjectList(workSpacesIds);
				sessions.forEach(Session -> Session.put("_id", String.valueOf(Session.get("_id"))));
			}
		} catch (Exception e) {

			LOGGER.error(StringUtils.getTraceString(e));
		}
		return sessions;
	}

	private StateScheme getDefaultStateScheme() {
		try {
			return stateSchemeRepository.findByIsDefaultIsTrue();
		} catch (Exception e) {
			LOGGER.error("Error processing getDefaultStateScheme()" + StringUtils.getTraceString(e));
		}
		return new StateScheme();
	}

	public void fillBoardStatuses(SessionBoard sessionBoard) {
		try {
			sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
			sessionBoard.getSession().getStateScheme()
					.setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
			if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				sessionBoard.getSession().getItemWorkFlow()
						.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
								sessionBoard.getSession().getId(), "Feature"));
				sessionBoard.getSession().getSubItemWorkFlow()
						.setStatuses(statusRepository.findByJiraProjKeyNotNullAndSessionIdAndItemType(
								sessionBoard.getSession().getId(), "UserStory"));
				sessionBoard.getSession().getItemWorkFlow().getStatuses()
						.addAll(KendisUtils.sortStatuses(
								statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
								sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
				sessionBoard.getSession().getSubItemWorkFlow().getStatuses()
						.addAll(KendisUtils.sortStatuses(
								statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
								sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
			} else if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {

				List<TFSProject> tfsProjects = tfsProjectRepository
						.findProjectBySessionId(sessionBoard.getSession().getId());
				List<String> tfsIds = new ArrayList<>();
				for (TFSProject tfsProject : tfsProjects) {
					tfsIds.add(tfsProject.getTfsId());

				}
				List<Status> tfsStatuses = new ArrayList<>();
				Query query = new Query(
						Criteria.where("tfsProjectId").in(tfsIds).and("tenant").is(sessionBoard.getSession().getTenant()));
				query.fields().include("_id").include("category").include("title");
				tfsStatuses = mongoTemplate.find(query, Status.class);
				tfsStatuses.addAll(KendisUtils.sortStatuses(
						statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
						sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
				tfsStatuses.addAll(KendisUtils.sortStatuses(
						statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
						sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
				sessionBoard.getSession().getSubItemWorkFlow()
						.setStatuses(KendisUtils.sortStatuses(
								statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
								sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
				sessionBoard.getSession().getItemWorkFlow().setStatuses(tfsStatuses);

			} else {
				sessionBoard.getSession().getItemWorkFlow()
						.setStatuses(KendisUtils.sortStatuses(
								statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()),
								sessionBoard.getSession().getItemWorkFlow().getStatusSequence()));
				sessionBoard.getSession().getSubItemWorkFlow()
						.setStatuses(KendisUtils.sortStatuses(
								statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()),
								sessionBoard.getSession().getSubItemWorkFlow().getStatusSequence()));
			}
		} catch (Exception e) {
			LOGGER.error("Error processing fillBoardStatuses()" + StringUtils.getTraceString(e));
		}
	}

	@Override
	public List<Status> getAllAccessableBoardStatus(String sessionId) {
		List<Status> statusList = new ArrayList<>();
		try {

			SessionBoard sessionBoard = getSessionBoardBySessionId(sessionId);
			fillBoardStatuses(sessionBoard);

			if (sessionBoard.getSession().getItemWorkFlow().getStatuses() != null) {
				statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
			}
			if (sessionBoard.getSession().getSubItemWorkFlow().getStatuses() != null) {
				statusList.addAll(sessionBoard.getSession().getSubItemWorkFlow().getStatuses());
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return statusList;
	}

	@Override
	public Map<String, Object> getAdvanceCriteriaForCFD(String sessionId) {
		Map<String, Object> result = new HashMap<>();
		try {
			SessionBoard sessionBoard = getSessionBoardBySessionId(sessionId);
			List<Container> containers = sessionBoard.getContainers();
			List<Team> teams = sessionBoard.getTeams();
			result.put("teams", teams);
			result.put("sprints", containers);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return result;
	}

	@Override
	public Map<String, Object> createDataForAreaChart(Map<String, Object> requestStr) throws Exception {

		Date startDate = new Date();
		Date endDate = new Date();

		String tenant = "";
		Map<String, Object> objectData = new HashMap<>();
		try {
			TimeSeriesDTO.Interval interval = TimeSeriesDTO.Interval.fromValue("Day");
			List<String> queryData = (List<String>) requestStr.get("statusIds");
			String sessionBoardIds = (String) requestStr.get("sessionBoardId");
			Optional<ArrayList<String>> optionalTeamId = Optional
					.ofNullable((ArrayList<String>) requestStr.get("teams"));
			Optional<ArrayList<String>> optionalSprintId = Optional
					.ofNullable((ArrayList<String>) requestStr.get("sprints"));
			if (PropertyValidator.isValid(requestStr.get("startDate"))
					&& PropertyValidator.isValid(requestStr.get("endDate"))) {
				startDate = dateFormat.parse((String) requestStr.get("startDate"));
				endDate = dateFormat.parse((String) requestStr.get("endDate"));
			}
			if (PropertyValidator.isValid(requestStr.get("tenant"))) {
				tenant = (String) requestStr.get("tenant");
			}
			Map<String, Object> itemData = timeSeriesRepository.getItemsForTheGivingDurition(startDate, endDate,
					sessionBoardIds, tenant, interval, queryData, optionalTeamId, optionalSprintId);
			List<String> intervals = createIntervalsBetweenDatesForType(startDate, endDate, interval);
			objectData.put("itemData", itemData);
			objectData.put("intervals", intervals);
		} catch (Exception e) {
			LOGGER.error("Error processing createDataForAreaChart()" + StringUtils.getTraceString(e));
		}

		return objectData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> createDataForCFD(Map<String, Object> requestStr) throws Exception {
		String tenant = "";
		Map<String, Object> objectData = new HashMap<>();
		String sessionBoardIds = "";
		Date startDate = new Date();
		Date endDate = new Date();
		List<String> selectedStatusIds = new ArrayList<>();
		String xAxis = "";
		String advanceCriteria = "";
		List<String> selectedAdvanceCriteria = new ArrayList<>();
		String selectedActiveStatus = "";
		List<String> selectedWaitingStatus = new ArrayList<>();
		List<String> selectedCompletedStatus = new ArrayList<>();
		Boolean toggleAvgLeadTime = false;
		Boolean toggleAvgCycleTime = false;
		Boolean toggleAvgWIPTime = false;
		Boolean toggleAvgArrivalTime = false;
		Boolean toggleAvgThroughputTime = false;
		Boolean toggleAdvanceCriteria = false;
		Boolean toggleAdvanceCalculation = false;
		SessionBoard sessionBoard = new SessionBoard();
		Map<String, String> issueTypeMap = new HashMap<>();
		String radioButtonSelection = "";
		String boardItemsFilter = "";
		String dashboardKey = "";
		List<String> selectedIssueType = new ArrayList<String>();
		Map<String, String> itemTags = new HashMap<>();
		try {
			// Each option keeps its default unless the request holds a value that
			// PropertyValidator accepts. The casts assume the request carries these exact types.
			if (PropertyValidator.isValid((List<String>) requestStr.get("issueType")))
				selectedIssueType = (List<String>) requestStr.get("issueType");
			if (PropertyValidator.isValid((String) requestStr.get("boardItemsFilter")))
				boardItemsFilter = (String) requestStr.get("boardItemsFilter");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAvgLeadTime")))
				toggleAvgLeadTime = (Boolean) requestStr.get("toggleAvgLeadTime");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAvgCycleTime")))
				toggleAvgCycleTime = (Boolean) requestStr.get("toggleAvgCycleTime");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAvgWIPTime")))
				toggleAvgWIPTime = (Boolean) requestStr.get("toggleAvgWIPTime");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAvgArrivalTime")))
				toggleAvgArrivalTime = (Boolean) requestStr.get("toggleAvgArrivalTime");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAvgThroughputTime")))
				toggleAvgThroughputTime = (Boolean) requestStr.get("toggleAvgThroughputTime");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAdvanceCriteria")))
				toggleAdvanceCriteria = (Boolean) requestStr.get("toggleAdvanceCriteria");
			if (PropertyValidator.isValid((Boolean) requestStr.get("toggleAdvanceCalculation")))
				toggleAdvanceCalculation = (Boolean) requestStr.get("toggleAdvanceCalculation");
			if (PropertyValidator.isValid((String) requestStr.get("radioButtonSelection")))
				radioButtonSelection = (String) requestStr.get("radioButtonSelection");

			if (PropertyValidator.isValid((String) requestStr.get("sessionBoardId"))) {
				sessionBoardIds = (String) requestStr.get("sessionBoardId");
				// The id must be a valid ObjectId hex string. Otherwise the constructor throws and
				// the request fails through the rethrow below.
				Query sessionBoardQuery = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
				sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);
				fillBoardStatuses(sessionBoard);
			}
			if (PropertyValidator.isValid((String) requestStr.get("selectedActiveStatus")))
				selectedActiveStatus = (String) requestStr.get("selectedActiveStatus");
			if (PropertyValidator.isValid((List<String>) requestStr.get("selectedWaitingStatus")))
				selectedWaitingStatus = (List<String>) requestStr.get("selectedWaitingStatus");
			if (PropertyValidator.isValid((List<String>) requestStr.get("selectedCompletedStatus")))
				selectedCompletedStatus = (List<String>) requestStr.get("selectedCompletedStatus");
			if (PropertyValidator.isValid((List<String>) requestStr.get("selectedStatusIds")))
				selectedStatusIds = (List<String>) requestStr.get("selectedStatusIds");
			if (PropertyValidator.isValid((List<String>) requestStr.get("selectedAdvanceCriteria")))
				selectedAdvanceCriteria = (List<String>) requestStr.get("selectedAdvanceCriteria");
			if (PropertyValidator.isValid((String) requestStr.get("advanceCriteria")))
				advanceCriteria = (String) requestStr.get("advanceCriteria");
			if (PropertyValidator.isValid((String) requestStr.get("xAxis")))
				xAxis = (String) requestStr.get("xAxis");
			if (PropertyValidator.isValid(requestStr.get("startDate"))
					&& PropertyValidator.isValid(requestStr.get("endDate"))) {
				// The request's startDate and endDate only decide whether this lookup runs; the
				// actual range comes from the session board id. When either is absent, both dates
				// stay at the moment this method started.
				Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
				startDate = (Date) result.get("startDate");
				endDate = (Date) result.get("endDate");
			}
			if (PropertyValidator.isValid(requestStr.get("tenant")))
				tenant = (String) requestStr.get("tenant");
			if (PropertyValidator.isValid(requestStr.get("issueTypeMap")))
				issueTypeMap = (Map<String, String>) requestStr.get("issueTypeMap");
			if (PropertyValidator.isValid(requestStr.get("itemtags")))
				itemTags = (Map<String, String>) requestStr.get("itemtags");

			List<String> individualActiveStatusIds = new ArrayList<>();
			// String.split on an empty string returns one empty element, so a missing
			// selectedActiveStatus still yields a list holding "" rather than an empty list.
			String[] activeids = selectedActiveStatus.split(",");
			for (String id : activeids) {
				individualActiveStatusIds.add(id);
			}

			List<String> individualWaitingStatusIds = new ArrayList<>();
			// Each list entry may itself be comma-joined, so entries are flattened. For example,
			// ["a,b", "c"] becomes [a, b, c].
			for (String str : selectedWaitingStatus) {
				String[] ids = str.split(",");
				for (String id : ids) {
					individualWaitingStatusIds.add(id);
				}
			}

			List<String> individualCompletedStatusIds = new ArrayList<>();
			for (String str : selectedCompletedStatus) {
				String[] ids = str.split(",");
				for (String id : ids) {
					individualCompletedStatusIds.add(id);
				}
			}

			List<String> individualSelectedStatusIds = new ArrayList<>();
			for (String str : selectedStatusIds) {
				String[] ids = str.split(",");
				for (String id : ids) {
					individualSelectedStatusIds.add(id);
				}
			}

			Dashboard dashboard = new Dashboard();
			// Only the key's presence is checked. Without it, an empty Dashboard is passed on, and
			// with an unknown key findOne returns null.
			if (requestStr.containsKey("dashboardId")) {
				Query queryforDashboard = new Query(Criteria.where("key").is(requestStr.get("dashboardId")));
				// Only _id and globalColorsMap are loaded. Other Dashboard fields are unset on the
				// object handed to the repository.
				queryforDashboard.fields().include("_id");
				queryforDashboard.fields().include("globalColorsMap");
				dashboard = mongoTemplate.findOne(queryforDashboard, Dashboard.class);
			}
			objectData = timeSeriesRepository.getCFDItems(tenant, individualSelectedStatusIds,
					individualActiveStatusIds, individualWaitingStatusIds, individualCompletedStatusIds, xAxis,
					startDate, endDate, sessionBoard, advanceCriteria, selectedAdvanceCriteria, toggleAvgArrivalTime,
					toggleAvgCycleTime, toggleAvgLeadTime, toggleAvgThroughputTime, toggleAdvanceCalculation,
					toggleAdvanceCriteria, toggleAvgWIPTime, selectedIssueType, issueTypeMap, radioButtonSelection,
					boardItemsFilter, dashboard, itemTags);
			return objectData;
		} catch (Exception e) {
			// This method logs the error and rethrows it, while the other public methods log and
			// return whatever map they had built.
			LOGGER.error("Error occured in createDataForCFD()" + StringUtils.getTraceString(e));
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> createDataForTimeFlowChart(Map<String, Object> requestStr) throws Exception {
		String tenant = "";
		String interval = null;
		Map<String, Object> responseObject = new HashMap<String, Object>();
		Map<String, String> itemTags = new HashMap<>();
		try {
			List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
			String radioTypeSelection = (String) requestStr.get("radioTypeSelection");
			if (requestStr.get("interval") != null) {
				interval = (String) requestStr.get("interval");
			}
			String sessionBoardIds = (String) requestStr.get("sessionBoardId");
			if (PropertyValidator.isValid(requestStr.get("tenant")))
				tenant = (String) requestStr.get("tenant");
			String boardItemsFilter = "";
			if (PropertyValidator.isValid(requestStr.get("boardItemsFilter")))
				boardItemsFilter = (String) requestStr.get("boardItemsFilter");

			if (PropertyValidator.isValid(requestStr.get("itemtags")))
				itemTags = (Map<String, String>) requestStr.get("itemtags");

			Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
			// The projection loads only session, teams and creationDate, so other SessionBoard
			// fields are unset afterwards.
			query.fields().include("session");
			query.fields().include("teams");
			query.fields().include("creationDate");
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			fillBoardStatuses(sessionBoard);

			Map<String, Object> itemData = new HashMap<String, Object>();
			// item and sub-item workflow statuses together
			List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
			// Sub-item statuses are appended after the item statuses, so item statuses come first
			// in the combined list.
			statusList.addAll(sessionBoard.getSession().getSubItemWorkFlow().getStatuses());

			// A null selection takes the same start/end status path as "status" and
			// "statusCategory", and null is passed through unchanged. Any other unmatched value
			// leaves the response empty.
			if (radioTypeSelection == null) {
				String startStatusId = (String) requestStr.get("startStatus");
				String endStatusId = (String) requestStr.get("endStatus");
				List<String> startStatusIdList = new ArrayList<>(Arrays.asList(startStatusId.split(",")));
				List<String> endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				responseObject = timeSeriesRepository.getItemsBasedOnStartEndStatus(sessionBoardIds, tenant,
						startStatusIdList, endStatusIdList, interval, statusList, selectedIssueType, boardItemsFilter,
						radioTypeSelection, itemTags);
			} else if (radioTypeSelection.equals("status") || radioTypeSelection.equals("statusCategory")) {
				String startStatusId = (String) requestStr.get("startStatus");
				String endStatusId = (String) requestStr.get("endStatus");
				List<String> startStatusIdList = new ArrayList<>(Arrays.asList(startStatusId.split(",")));
				List<String> endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				responseObject = timeSeriesRepository.getItemsBasedOnStartEndStatus(sessionBoardIds, tenant,
						startStatusIdList, endStatusIdList, interval, statusList, selectedIssueType, boardItemsFilter,
						radioTypeSelection, itemTags);
			} else if (radioTypeSelection.equals("creationDate")) {
				String endStatusId = (String) requestStr.get("endStatus");
				List<String> endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				responseObject = timeSeriesRepository.getItemsBasedOnCreationDate(sessionBoardIds, tenant, interval,
						statusList, selectedIssueType, boardItemsFilter, endStatusIdList, itemTags);
			}

		} catch (Exception e) {
			LOGGER.error("Error processing createDataForTimeFlowChart()" + StringUtils.getTraceString(e));
		}
		return responseObject;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> createDataForFlowTimeLineGraph(Map<String, Object> requestStr) throws Exception {
		Map<String, Object> objectData = new HashMap<>();
		try {
			String tenant = "";
			List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
			String radioTypeSelection = (String) requestStr.get("radioTypeSelection");
			String interval = null;
			String groupBy = null;
			Map<String, String> itemTags = new HashMap<>();

			if (requestStr.get("interval") != null) {
				interval = (String) requestStr.get("interval");
			}
			String sessionBoardIds = (String) requestStr.get("sessionBoardId");
			if (PropertyValidator.isValid(requestStr.get("tenant")))
				tenant = (String) requestStr.get("tenant");

			if (requestStr.get("groupBy") != null) {
				groupBy = (String) requestStr.get("groupBy");
			}
			if (PropertyValidator.isValid(requestStr.get("itemtags")))
				itemTags = (Map<String, String>) requestStr.get("itemtags");

			Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
			query.fields().include("session");
			query.fields().include("teams");
			query.fields().include("creationDate");
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			fillBoardStatuses(sessionBoard);

			String dashboardKey = (String) requestStr.get("dashboardId");
			Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
			queryForDashboard.fields().include("_id");
			queryForDashboard.fields().include("globalColorsMap");
			Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);

			Map<String, Object> itemData = new HashMap<String, Object>();
			// Only item workflow statuses are used here, unlike the time flow chart, which also
			// appends sub-item statuses.
			List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();

			String boardItemsFilter = "";
			if (PropertyValidator.isValid(requestStr.get("boardItemsFilter")))
				boardItemsFilter = (String) requestStr.get("boardItemsFilter");

			// Only "status" and "statusCategory" produce data. Other values return an empty map,
			// and a missing value raises an error that the catch below turns into an empty map.
			if (radioTypeSelection.equals("status") || radioTypeSelection.equals("statusCategory")) {
				String startStatusId = (String) requestStr.get("startStatus");
				String endStatusId = (String) requestStr.get("endStatus");
				List<String> startStatusIdList = new ArrayList<>(Arrays.asList(startStatusId.split(",")));
				List<String> endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				itemData = timeSeriesRepository.getItemsForFlowLine(sessionBoard, sessionBoardIds, tenant,
						startStatusIdList, endStatusIdList, interval, statusList, selectedIssueType, groupBy,
						radioTypeSelection, boardItemsFilter, dashboard, itemTags);
			}
			objectData = itemData;
		} catch (Exception e) {
			LOGGER.error("Error processing createDataForFlowTimeLineGraph()" + StringUtils.getTraceString(e));
		}
		return objectData;
	}

	@Override
	public Map<String, Object> boardTeamsAndSprintList(String sessionId, Map<String, Object> requestStr)
			throws Exception {
		Map<String, Object> teamAndSprintMap = new HashMap<>();
		try {
			// Any failure here is logged, and the map is returned with whatever teams or sprints
			// were added before it.
			List<DBObject> sessionBoardList = getSessionBoardDBObject(sessionId);
			if (PropertyValidator.isValid(sessionBoardList)) {
				// Only the first matching session board document is used.
				DBObject sessionBoard = sessionBoardList.get(0);
				// The request values for "teams" and "sprints" are ignored; only the presence of
				// the key matters. The board must also hold a non-empty list for that field.
				if (requestStr.containsKey("teams")
						&& PropertyValidator.isValid(sessionBoard.get("teams"))) {
					List<DBRef> teams = (List<DBRef>) sessionBoard.get("teams");
					List<ObjectId> teamsIds = new ArrayList<>();
					for (DBRef team : teams) {
						// Team references are converted to ObjectId for the team lookup, while
						// sprint references below stay as strings for findContainerByIdIn.
						teamsIds.add(new ObjectId(String.valueOf(team.getId())));
					}
					List<DBObject> teamsList = getTeamsOrSprintsDBObjectList(teamsIds, "team");
					// Ids are replaced with their hex string form, so the response carries plain
					// text ids instead of ObjectId values.
					teamsList.forEach(team -> team.put("_id", String.valueOf(team.get("_id"))));
					teamAndSprintMap.put("teams", teamsList);
					teamAndSprintMap.put("teamSequence", sessionBoard.get("teamSequence"));
				}
				if (requestStr.containsKey("sprints")
						&& PropertyValidator.isValid(sessionBoard.get("containers"))) {
					List<DBRef> sprints = (List<DBRef>) sessionBoard.get("containers");

					List<String> sprintIds = new ArrayList<>();
					for (DBRef sprint : sprints) {
						sprintIds.add(String.valueOf(sprint.getId()));
					}
					List<Container> sprintsList = containerRepository.findContainerByIdIn(sprintIds);
					teamAndSprintMap.put("sprints", sprintsList);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error processing boardTeamsAndSprintList()" + StringUtils.getTraceString(e));
		}
		return teamAndSprintMap;
	}

	/**
	 * Matches capacity records by the board id as a string together with the tenant. It returns an
	 * empty list when the query fails.
	 */
	private List<DBObject> getTeamCapacity(String sessionBoardIds, String tenant) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("sessionBoardId").is(sessionBoardIds));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("teamSprintVelocity")
					.find(query.getQueryObject());
			return dbCursorPrefix.toArray();
		} catch (Exception e) {
			LOGGER.error("Error processing getTeamCapacity()" + StringUtils.getTraceString(e));
			return new ArrayList<>();
		}
	}

	/**
	 * Archived audit logs are excluded. A log matches either by its own _id, compared as ObjectId,
	 * or by linkedBaseLineAuditLogId, compared as a string. This is why callers pass the same ids
	 * in both forms.
	 */
	private List<DBObject> getAuditLogData(Set<ObjectId> auditLogIds, Set<String> linkedBaseLineAuditLogIds) {
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(new Criteria().orOperator(Criteria.where("_id").in(auditLogIds),
					Criteria.where("linkedBaseLineAuditLogId").in(linkedBaseLineAuditLogIds)));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("auditLog")
					.find(query.getQueryObject());
			return dbCursorPrefix.toArray();
		} catch (Exception e) {
			LOGGER.error("Error processing getAuditLogData()" + StringUtils.getTraceString(e));
			return new ArrayList<>();
		}

	}

	/**
	 * Collects the last baseline audit log ids from the capacity records and fetches those logs
	 * together with logs linked to them. Failures are logged and yield a map without these
	 * entries.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> spillOverAndCommittedLoadCalculations(List<DBObject> boardCapacity) throws Exception {
		HashMap<String, Object> response = new HashMap<>();
		try {
			Set<ObjectId> lastBaseLinerAuditLogIds = new HashSet<>();
			Set<String> lastBaseLinerAuditLogIdsStr = new HashSet<>();
			Map<String, Object> auditLogIdForSpillData = new HashMap<String, Object>();
			Map<String, DBObject> capacityMap = new HashMap<>();
			for (DBObject capacity : boardCapacity) {
				if (capacity.get("lastBaseLineAuditLogId") != null) {
					// The ids go into sets, so capacity records sharing a baseline id produce a
					// single lookup entry.
					lastBaseLinerAuditLogIdsStr.add(String.valueOf(capacity.get("lastBaseLineAuditLogId")));
					// The stored value is converted through String.valueOf first, so it may be
					// held either as an ObjectId or as its hex string. A non-hex value throws and
					// is caught below.
					lastBaseLinerAuditLogIds.add(new ObjectId(String.valueOf(capacity.get("lastBaseLineAuditLogId"))));
					capacityMap.put(String.valueOf(capacity.get("lastBaseLineAuditLogId")), capacity);
				}
				if (capacity.get("lastSpillOverAuditLogId") != null) {
					// Records that have a spill-over audit log get their sprintId and teamId
					// stored for later lookup by audit log id.
					Map<String, String> auditLogSprintAndTeamId = new HashMap<>();
					auditLogSprintAndTeamId.put("sprintId", String.valueOf(capacity.get("sprintId")));
					auditLogSprintAndTeamId.put("teamId", String.valueOf(capacity.get("teamId")));
					auditLogIdForSpillData.put(String.valueOf(capacity.get("lastBaseLineAuditLogId")),
							auditLogSprintAndTeamId);
				}
			}
			List<DBObject> auditLogs = getAuditLogData(lastBaseLinerAuditLogIds, lastBaseLinerAuditLogIdsStr);
			response.put("auditLogs", auditLogs);
			response.put("auditLogIdForSpillData", auditLogIdForSpillData);
		} catch (Exception e) {
			LOGGER.error("Error processing spillOverAndCommittedLoadCalculations()" + StringUtils.getTraceString(e));
		}
		return response;
	}

	private List<DBObject> getPiReportItems(String sessionBoardId) {
		List<DBObject> items = new ArrayList<>();
		try {
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.fields().include("_id");
			query.fields().include("originItemId");
			query.fields().include("parent");
			query.fields().include("title");
			query.fields().include("subItemEstimate");
			query.fields().include("status");
			query.fields().include("jiraKey");
			query.fields().include("jiraId");
			query.fields().include("tfsId");
			query.fields().include("tfsURL");
			query.fields().include("itemLinks");
			query.fields().include("sessionBoards");
			query.fields().include("teamContainers");
			query.fields().include("issueType");
			query.fields().include("storyPoints");
			query.fields().include("duplicateOfId");
			query.fields().include("type");
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item")
					.find(query.getQueryObject(), query.getFieldsObject());
			items = dbCursorPrefix.toArray();
		} catch (Exception e) {
			LOGGER.error("Error processing getPiReportItems()" + StringUtils.getTraceString(e));
		}
		return items;
	}

	private void filterSpillOverAndCommittedLoad(Map<String, Object> boardItemsById,
			Map<String, Object> response, Map<String, String> issueTyepIdMap,Map<String, String> selectedStatusMap) throws Exception {
		try {
			List<DBObject> auditLogs = (List<DBObject>) response.get("auditLogs");
			Set<String> committedLoad = new HashSet<String>();
			Set<String> scopeChangesAfterStartOfSprint = new HashSet<String>();
			for (DBObject auditLogData : auditLogs) {
				Map<String, Object> reqbody = new HashMap<>();
				Gson gson = new Gson();
				TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
				};
				reqbody = gson.fromJson((String) auditLogData.get("auditData"), T.getType());
				if (PropertyValidator.isValid(reqbody) && PropertyValidator.isValid(reqbody.keySet())) {
					Set<String> keys = reqbody.keySet();
					for (String key : keys) {
						Map<String, Object> singleBaseLineItem = (Map<String, Object>)reqbody.get(key);
						if(PropertyValidator.isValid(singleBaseLineItem.get("jiraIssueTypeId")) && issueTyepIdMap.containsKey(singleBaseLineItem.get("jiraIssueTypeId")))
						{
							if(!auditLogData.get("eventType").equals("ITEM_ADD"))
							{
								committedLoad.add(String.valueOf(singleBaseLineItem.get("id")));
							}
							else
							{
								scopeChangesAfterStartOfSprint.add(String.valueOf(singleBaseLineItem.get("id")));
							}
							if(boardItemsById.containsKey(singleBaseLineItem.get("id")))
							{
								Map item = (Map) boardItemsById.get(singleBaseLineItem.get("id"));		
							}											
						}						
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error processing filterSpillOverAndCommittedLoad()" + StringUtils.getTraceString(e));
		}
	}

	@Override
	public List<?> getItemCompletionbyTeams(Map<?, ?> request) throws Exception {
		try {
			Map<String, Object> selectedBoard = (Map<String, Object>) request.get("selectedBoard");
			String tenant = (String) request.get("tenant");
			List<DBObject> boardCapacity = getTeamCapacity(String.valueOf(selectedBoard.get("activeSessionBoard")),tenant);
			Map<String, Object> response = spillOverAndCommittedLoadCalculations(boardCapacity);
			List<DBObject> boardItems = getPiReportItems(String.valueOf(selectedBoard.get("activeSessionBoard")));
			Map<String, Object> boardItemsById = new HashMap<String, Object>();
			List<String> selectedIssueType = (List<String>)request.get("selectedIssueType");
			List<String> selectedActiveStatus = (List<String>)request.get("selectedActiveStatus");
			Map<String, String> issueTyepIdMap = selectedIssueType.stream().collect(Collectors.toMap(issueId -> issueId, issueIdVal -> issueIdVal));
			Map<String, String> selectedStatusMap = selectedActiveStatus.stream().collect(Collectors.toMap(statusId -> statusId, statusVal -> statusVal));
			for (DBObject item : boardItems) {
				boardItemsById.put(String.valueOf(item.get("_id")), item);
			}
			filterSpillOverAndCommittedLoad(boardItemsById,response,issueTyepIdMap,selectedStatusMap);
            
		} catch (Exception e) {
			LOGGER.error("Error processing getItemCompletionbyTeams()" + StringUtils.getTraceString(e));
		}
		return null;
	}

	private List<String> createIntervalsBetweenDatesForType(Date startDate, Date endDate, TimeSeriesDTO.Interval interval) {
		try {
			List<String> dateIntervals = new ArrayList<>();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(interval.getPattern());			
			LocalDate localStartDate = KendisUtils.convertToLocalDate(startDate.toString());
			LocalDate localEndDate = KendisUtils.convertToLocalDate(endDate.toString());
			if (PropertyValidator.isValid(localStartDate) && PropertyValidator.isValid(localEndDate)) {
				LocalDate currentDate = localStartDate;
				while (!currentDate.isAfter(localEndDate)) {
					dateIntervals.add(formatter.format(currentDate));
					switch (interval) {
					case DAY:
						currentDate = currentDate.plusDays(1);
						break;
					case MONTH:
						currentDate = currentDate.plusMonths(1);
						break;
					case YEAR:
						currentDate = currentDate.plusYears(1);
						break;
					}
				}
			}
			return dateIntervals;
		} catch (Exception e) {
			LOGGER.error("Error processing createIntervalsBetweenDatesForType()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<>();
	}

	@Override
	public List<BacklogItem> getBackLogItemsofStatusIdPaginated(List<ObjectId> statusIdsList, int page, int size,
			String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			org.springframework.data.mongodb.core.query.Query query = new org.springframework.data.mongodb.core.query.Query(
					where("status.$id").in(statusIdsList).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception e) {
			LOGGER.error("Error processing getBackLogItemsofStatusIdPaginated()" + StringUtils.getTraceString(e));
		}
		return new ArrayList<>();
	}

	public SessionBoard getSessionBoardBySessionId(String sessionId) {
		SessionBoard sessionBoard = new SessionBoard();
		Session session = null;
		try {
			// created BasicDBObject for session Query
			BasicDBObject sessionFilter = new BasicDBObject();
			sessionFilter.put("_id", new ObjectId(sessionId));

			DBCollection sessionCollection = mongoTemplate.getCollection("session");

			// include only the needed fields to reduce payload
			BasicDBObject sessionFields = new BasicDBObject();
			sessionFields.put("title", 1);
			sessionFields.put("itemWorkFlow", 1);
			sessionFields.put("subItemWorkFlow", 1);
			sessionFields.put("activeSessionBoard", 1);
			sessionFields.put("stateScheme", 1);
			sessionFields.put("stateScheme", 1);
			sessionFields.put("almConfigurations", 1);
			sessionFields.put("tfsAlmConfigurations", 1);

			DBObject sessionDbObject = sessionCollection.findOne(sessionFilter, sessionFields);
			if (sessionDbObject == null) {
				return null;
			}
			session = new Session();
			session.setId(sessionId);
			session.setTitle((String) sessionDbObject.get("title"));
			session.setActiveSessionBoard((String) sessionDbObject.get("activeSessionBoard"));
			// get the values of relations
			DBRef itemWorkFlowRef = (DBRef) sessionDbObject.get("itemWorkFlow");
			DBRef subItemWorkFlowRef = (DBRef) sessionDbObject.get("subItemWorkFlow");
			DBRef stateSchemeRef = (DBRef) sessionDbObject.get("stateScheme");
			List<DBRef> almConfigurationsList = (List<DBRef>) sessionDbObject.get("almConfigurations");
			DBRef tfsalmConfigurations = (DBRef) sessionDbObject.get("tfsAlmConfigurations");

			if (PropertyValidator.isValid(almConfigurationsList)) {
				List<AlmConfigurations> almConfigurations = almConfigurationsList.stream()
						.map(t -> new AlmConfigurations()).collect(Collectors.toList());
				session.setAlmConfigurations(almConfigurations);
			}
			if (PropertyValidator.isValid(tfsalmConfigurations)) {
				TFSAlmConfigurations tfsalmConfiguration = new TFSAlmConfigurations();
				session.setTfsAlmConfigurations(tfsalmConfiguration);
			}

			DBCollection workFlowCollection = mongoTemplate.getCollection("workFlow");
			if (itemWorkFlowRef != null) {
				BasicDBObject workflowFilter = new BasicDBObject();
				workflowFilter.put("_id", itemWorkFlowRef.getId());
				BasicDBObject workflowFields = new BasicDBObject();
				workflowFields.put("statusSequence", 1);
				DBObject itemWorkFlowDBObject = workFlowCollection.findOne(workflowFilter, workflowFields);
				if (itemWorkFlowDBObject != null) {
					WorkFlow ItemworkFlow = new WorkFlow();
					ItemworkFlow.setStatusSequence((String) itemWorkFlowDBObject.get("statusSequence"));
					ItemworkFlow.setId(itemWorkFlowRef.getId().toString());
					session.setItemWorkFlow(ItemworkFlow);
				}
			}
			if (subItemWorkFlowRef != null) {
				BasicDBObject workflowFilter = new BasicDBObject();
				workflowFilter.put("_id", subItemWorkFlowRef.getId());
				BasicDBObject workflowFields = new BasicDBObject();
				workflowFields.put("statusSequence", 1);
				DBObject subItemWorkFlowDBObject = workFlowCollection.findOne(workflowFilter, workflowFields);
				if (subItemWorkFlowDBObject != null) {
					WorkFlow subItemworkFlow = new WorkFlow();
					subItemworkFlow.setId(subItemWorkFlowRef.getId().toString());
					subItemworkFlow.setStatusSequence((String) subItemWorkFlowDBObject.get("statusSequence"));
					session.setSubItemWorkFlow(subItemworkFlow);
				}
			}

			DBCollection stateSchemeFlowCollection = mongoTemplate.getCollection("stateScheme");
			if (stateSchemeRef != null) {
				BasicDBObject stateSchemeFilter = new BasicDBObject();
				stateSchemeFilter.put("_id", stateSchemeRef.getId());
				BasicDBObject stateSchemeFields = new BasicDBObject();
				stateSchemeFields.put("title", 1);
				stateSchemeFields.put("isDefault", 1);
				DBObject stateSchemeDbObject = stateSchemeFlowCollection.findOne(stateSchemeFilter, stateSchemeFields);
				if (stateSchemeDbObject != null) {
					StateScheme stateScheme = new StateScheme();
					stateScheme.setTitle((String) stateSchemeDbObject.get("title"));
					stateScheme.setDefault((Boolean) stateSchemeDbObject.get("isDefault"));
					session.setStateScheme(stateScheme);
				}
			}
			// created BasicDBObject for sessionBoard Query
			String sessionBoardId = session.getActiveSessionBoard();
			if (sessionBoardId == null) {
				return null;
			}
			BasicDBObject filter = new BasicDBObject();
			filter.put("_id", new ObjectId(sessionBoardId));
			DBCollection collection = mongoTemplate.getCollection("sessionBoard");
			DBCursor querys = collection.find(filter);
			sessionBoard = mongoTemplate.findById(new ObjectId(sessionBoardId), SessionBoard.class);
			if (sessionBoard == null) {
				return null;
			}

			// rebuild the board from the raw document and attach the session loaded above
			while (querys.hasNext()) {
				DBObject dbObject = querys.next();
				sessionBoard = new SessionBoard();
				sessionBoard.setId(dbObject.get("_id").toString());
				sessionBoard.setTenant((String) dbObject.get("tenant"));
				sessionBoard.setSession(session);
				List<DBRef> dbRefTeams = (List<DBRef>) dbObject.get("teams");

				if (dbRefTeams != null && !dbRefTeams.isEmpty()) {
					List<Team> teams = new ArrayList<>();
					for (DBRef dbRefTeam : dbRefTeams) {
						Team team = mongoTemplate.findById(dbRefTeam.getId(), Team.class);
						teams.add(team);

					}
					sessionBoard.setTeams(teams);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error processing getSessionBoardBySessionId()" + StringUtils.getTraceString(e));
		}
		return sessionBoard;
	}

	@Override
	public List<BacklogItem> getBackLogItemsofTeamIdsPaginated(List<String> teamIdsList, int page, int size,
			String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamIdsList)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamIdsPaginated()" + StringUtils.getTraceString(ex));
		}

		return Collections.emptyList();
	}

	@Override
	public List<BacklogItem> getBackLogItemsofTeamStatusCategoryPaginated(String teamId, int page, int size,
			String releaseTrainId, List<ObjectId> statusIds) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0).and("status.$id").in(statusIds));
			query.skip(page * size).limit(size);
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamStatusCategoryPaginated()"
					+ StringUtils.getTraceString(ex));
		}

		return Collections.emptyList();
	}

	public List<BacklogItem> getBackLogItemsofStatusId(String statusId, String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(
					where("status.$id").is(new ObjectId(statusId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofStatusId()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

	public List<BacklogItem> getBackLogItemsofTeamId(String teamId, String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(where("teamContainerRelations").elemMatch(where("teamId").in(teamId)).and("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception ex) {
			LOGGER.error("Error occured in getBackLogItemsofTeamId()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

	/**
	 * This method fetches all top-level backlog items of the current tenant for the given release train
	 */
	@Override
	public List<BacklogItem> getAllBackLogItems(String releaseTrainId) {
		try {
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query(
					where("tenant").is(tenant).and("artRelationMap."+releaseTrainId+".backlogLevel").is(0));
			return mongoTemplate.find(query, BacklogItem.class);

		} catch (Exception ex) {
			LOGGER.error("Error occured in getAllBackLogItems()" + StringUtils.getTraceString(ex));
		}
		return Collections.emptyList();
	}

	@Override
	public Map<String, Object> groupByItems(String groupBy, String parentGroup, List<String> items,
			String releaseTrainId) {

		Map<String, Object> itemsList = new HashMap<String, Object>();
		try {
			List<Map<String, Object>> itemsFinalList = new ArrayList<>();
			Map<String, Object> itemMap;

			// Only the status-category-by-team grouping produces entries. Any other combination
			// returns an "itemsList" that is empty.
			if (groupBy.equals("statusCategory") && parentGroup.equals("teams")) {
				List<Team> teamList = teamRepository.findByIdIn(items);
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

				for (String item : items) {
					// This makes one query per team id. The release train id is spliced into the
					// field path, so only items at backlog level 0 in that train and in the
					// caller's tenant match.
					Query query = new Query(Criteria.where("teamContainerRelations")
							.elemMatch(Criteria.where("teamId").in(item)).and("tenant").is(tenant)
							.and("artRelationMap." + releaseTrainId + ".backlogLevel").is(0));

					List<BacklogItem> backlogItemList = mongoTemplate.find(query, BacklogItem.class);
					Team selectedTeam = teamRepository.findOne(item);

					Map<String, Set<String>> statusItemMap = new HashMap<>();
					Map<String, Set<String>> categoryStatusMap = new HashMap<>();
					for (BacklogItem backlogItem : backlogItemList) {
						String itemId = backlogItem.getId();
						Status statusObject = backlogItem.getStatus();

						if ((statusObject != null) && !statusObject.getCategory().isEmpty()) {
							String statusCategory = statusObject.getCategory();

							if (statusItemMap.containsKey(statusCategory)) {
								statusItemMap.get(statusCategory).add(itemId);
							} else {
								Set<String> itemIdSet = new HashSet<>();
								itemIdSet.add(itemId);
								statusItemMap.put(statusCategory, itemIdSet);
							}

							// For each category this collects the distinct status ids behind it.
							// For example, two items in status A and one in status B, both of
							// category "Done", give a count of 3 and status ids {A, B}.
							if (categoryStatusMap.containsKey(statusCategory)) {
								categoryStatusMap.get(statusCategory).add(statusObject.getId());
							} else {
								Set<String> itemIdSet = new HashSet<>();
								itemIdSet.add(statusObject.getId());
								categoryStatusMap.put(statusCategory, itemIdSet);
							}
						}
					}

					List<String> statusIds = new ArrayList<>();
					// Categories come out in HashMap key order, so the order of the status list
					// can vary between calls.
					for (String statusCategory : statusItemMap.keySet()) {
						statusIds.add(statusCategory);
					}

					List<Map<String, Object>> itemsList1 = new ArrayList<Map<String, Object>>();
					itemMap = new HashMap<String, Object>();
					for (String status : statusIds) {
						String statusCategory = status;
						Set<String> itemIds = statusItemMap.getOrDefault(statusCategory, new HashSet<>());
						Set<String> statusIdsList = categoryStatusMap.getOrDefault(statusCategory, new HashSet<>());
						Map<String, Object> itemInfo = new HashMap<>();

						itemInfo.put("title", statusCategory);
						itemInfo.put("count", itemIds.size());
						itemInfo.put("statusIdsList", statusIdsList);

						itemsList1.add(itemInfo);
					}

					itemMap.put("statusList", itemsList1);
					// A team id with no team record throws here, which makes the whole call return
					// an empty map.
					itemMap.put("title", selectedTeam.getTitle());
					itemMap.put("id", selectedTeam.getId());

					itemsFinalList.add(itemMap);
				}
			}

			itemsList = new HashMap<>();
			itemsList.put("itemsList", itemsFinalList);

		} catch (Exception e) {
			LOGGER.error("Error occured in groupByItems()" + StringUtils.getTraceString(e));

			// On failure this returns an empty map, not one holding an empty "itemsList".
			return Collections.emptyMap();
		}
		return itemsList;
	}

	@Override
	public Map<String, Object> getDashboardWidgets(String dashboardId) {
		Map<String, Object> returnData = new HashMap<String, Object>();

		try {

			// If no dashboard has this id, the exception is logged and an empty map is returned.
			Dashboard db = dashboardRepository.findOne(dashboardId);
			db.getUpdatedOn();
			returnData.put("widgets", db.getWidgets());

			// The dashboard date falls back to the creation date when the dashboard has never been
			// updated.
			if (db.getUpdatedOn() != null) {
				returnData.put("dashboardDate", db.getUpdatedOn());
			} else {
				returnData.put("dashboardDate", db.getCreatedOn());
			}

		} catch (Exception e) {
			LOGGER.error("Error processing getDashboardWidgets()" + StringUtils.getTraceString(e));
		}

		return returnData;
	}

	@Override
	public Map<String, Object> getDashboardWidgetsMap(String dashboardId) {
		Map<String, Object> returnData = new HashMap<String, Object>();

		try {

			// Dashboards are matched on the "key" field, not on _id.
			Query query = new Query(Criteria.where("key").is(dashboardId));
			query.fields().include("widgets");
			query.fields().include("createdOn");
			query.fields().include("updatedOn");
			query.fields().include("name");
			query.fields().include("description");
			query.fields().include("globalColorsMap");

			Dashboard dashboard = mongoTemplate.findOne(query, Dashboard.class);

			List<Widget> widgetMap = new ArrayList<Widget>();
			Map<String, Map<String, String>> allGroupBys = new HashMap<String, Map<String, String>>();

			if (dashboard != null) {
				if (dashboard.getUpdatedOn() != null) {
					returnData.put("dashboardDate", dashboard.getUpdatedOn());
				} else {
					returnData.put("dashboardDate", dashboard.getCreatedOn());
				}

				if (dashboard.getWidgets() != null) {
					for (Widget currentWidget : dashboard.getWidgets()) {

						// Each widget is reloaded from its own collection, so its id must be a
						// valid ObjectId hex string. Otherwise the constructor throws and the rest
						// of the result is skipped.
						Query queryForWidgetMockup = new Query(
								Criteria.where("_id").is(new ObjectId(currentWidget.getId())));
						queryForWidgetMockup.fields().include("name");
						queryForWidgetMockup.fields().include("columns");
						queryForWidgetMockup.fields().include("rows");
						queryForWidgetMockup.fields().include("posX");
						queryForWidgetMockup.fields().include("posY");
						queryForWidgetMockup.fields().include("allGroupBys");
						queryForWidgetMockup.fields().include("state");
						queryForWidgetMockup.fields().include("type");
						queryForWidgetMockup.fields().include("graphCriteria.graphTypeOptionTitle");
						queryForWidgetMockup.fields().include("graphCriteria.optionTypeTitle");
						queryForWidgetMockup.fields().include("graphCriteria.graphTypeTitle");
						Widget dbWidget = mongoTemplate.findOne(queryForWidgetMockup, Widget.class);
						allGroupBys.put(currentWidget.getId(), dbWidget.getAllGroupBys());
						widgetMap.add(dbWidget);
					}
				}

			}

			// These fields are added to the same query object, so the second read returns the
			// first projection plus these three fields. Moving these lines above the first read
			// would change what the first read loads.
			query.fields().include("workSpaceKeys");
			query.fields().include("solutionBoardIds");
			query.fields().include("sharedWithAll");

			Dashboard dashboard2 = mongoTemplate.findOne(query, Dashboard.class);
			returnData.put("dashboard", dashboard2);
			returnData.put("widgetMap", widgetMap);
			returnData.put("allgroupsMap", allGroupBys);
			// If no dashboard matched the key, this throws after "dashboard", "widgetMap" and
			// "allgroupsMap" are already set, so callers get a partial map.
			returnData.put("dashboardName", dashboard.getName());
			returnData.put("dashboardDescription", dashboard.getDescription());
			returnData.put("dashboardId", dashboard.getId());
			returnData.put("globalColorsMap", dashboard.getGlobalColorsMap());

		} catch (Exception e) {
			LOGGER.error("Error processing getDashboardWidgetsMap()" + StringUtils.getTraceString(e));
		}

		return returnData;
	}

	@Override
	public List<Widget> updateBacklogItemsStatusWidgetCriteria(List<Widget> widgets) {

		List<Widget> updatedWidgets = new ArrayList<>();
		try {
			List<BacklogItem> backlogItemList = new ArrayList<BacklogItem>();
			for (Widget widget : widgets) {

				GraphCriteria graphCriteria = widget.getGraphCriteria();
				Iterator<GraphGroup> iterator = graphCriteria.getItemList().iterator();
				while (iterator.hasNext()) {
					GraphGroup graphGroup = iterator.next();

					if (widget.getType().equals("status")) {

						backlogItemList = getBackLogItemsofStatusId(graphGroup.getId(), widget.getReleaseTrainId());

					} else if (widget.getType().equals("teams")) {

						backlogItemList = getBackLogItemsofTeamId(graphGroup.getId(), widget.getReleaseTrainId());

					}

					// Groups with no matching backlog items are removed through the iterator so
					// the list can shrink while it is walked. The widgets are changed in place and
					// are not saved here.
					if (backlogItemList.size() > 0) {

						graphGroup.setCount(backlogItemList.size());
					} else {

						iterator.remove();
					}

				}

				updatedWidgets.add(widget);
			}

		} catch (Exception e) {
			// On failure, only the widgets finished before the exception are returned.
			LOGGER.error("Error processing updateBacklogItemsStatusWidgetCriteria()" + StringUtils.getTraceString(e));

		}

		return updatedWidgets;
	}

	@Override
	public Widget updateSingleBacklogItemsStatusWidgetCriteria(String widgetId, String dashboardKey) {

		Widget widget = new Widget();
		try {
			List<BacklogItem> backlogItemList = new ArrayList<BacklogItem>();
			widget = widgetRepository.findOne(widgetId);

			Query query = new Query(Criteria.where("key").is(dashboardKey));

			Dashboard dashboard = mongoTemplate.findOne(query, Dashboard.class);

			// A cfd widget skips recounting but is still saved below.
			if (PropertyValidator.isValid(widget) && !widget.getType().equals("cfd")) {

				if (widget.getType().equals("teams")
						&& widget.getSelectedAdditionalGraphOption().equals("colBreakDown")
						&& widget.getSelectedAdditionalFilterCriteria().equals("statusCategory")) {

					// This rebuilds the additional criteria as one entry per selected team, each
					// holding that team's status-category breakdown.
					Map<String, Object> map = groupByItems("statusCategory", "teams",
							widget.getGraphCriteria().getSelectedItems(), widget.getReleaseTrainId());

					List<Object> graphAdditionalCriteriaList = new ArrayList<Object>();
					// If groupByItems failed, its result is an empty map with no "itemsList", so
					// this loop throws. The outer catch then returns the widget unsaved.
					List<Map<String, Object>> itemList = (List<Map<String, Object>>) map.get("itemsList");
					Map<String, Object> graphAdditionalCriteria;
					for (int i = 0; i < itemList.size(); i++) {
						graphAdditionalCriteria = new HashMap<String, Object>();
						graphAdditionalCriteria.put("title", itemList.get(i).get("title"));
						graphAdditionalCriteria.put("id", itemList.get(i).get("id"));
						graphAdditionalCriteria.put("itemList", itemList.get(i).get("statusList"));
						graphAdditionalCriteriaList.add(graphAdditionalCriteria);
					}

					widget.setGraphAdditionalCriteria(graphAdditionalCriteriaList);

				} else {
					GraphCriteria graphCriteria = widget.getGraphCriteria();
					Iterator<GraphGroup> iterator = graphCriteria.getItemList().iterator();
					while (iterator.hasNext()) {
						GraphGroup graphGroup = iterator.next();

						if (widget.getType().equals("status")) {

							backlogItemList = getBackLogItemsofStatusId(graphGroup.getId(), widget.getReleaseTrainId());

						} else if (widget.getType().equals("teams")) {
							// A teams widget that already has additional criteria is not
							// re-queried here, so its groups are judged on whatever the list
							// already holds.
							if (widget.getGraphAdditionalCriteria() == null)
								backlogItemList = getBackLogItemsofTeamId(graphGroup.getId(), widget.getReleaseTrainId());
						}

						if (!backlogItemList.isEmpty()) {

							graphGroup.setCount(backlogItemList.size());
						} else {

							iterator.remove();
						}

					}
				}

			}

			// The widget is saved only when the dashboard's widget list contains it. Otherwise the
			// recomputed widget is returned unsaved, and the same happens if no dashboard has that
			// key.
			if (dashboard.getWidgets().contains(widget)) {

				widgetRepository.save(widget);
				updateDashboardWidget(dashboard, widget);
			}

		} catch (Exception e) {
			LOGGER.error("Error processing updateSingleBacklogItemsStatusWidgetCriteria()" + StringUtils.getTraceString(e));

		}

		return widget;
	}

	@Override
	public Map<String, Object> updateSingleCSItemsWidgetCriteria(String widgetId, String dashboardId) {

		Map<String, Object> objectData = new HashMap<String, Object>();
		try {
			Widget widget = widgetRepository.findOne(widgetId);
			try {
				// Widgets with any other option title return an empty map.
				if (PropertyValidator.isValid(widget)
						&& widget.getGraphCriteria().getOptionTypeTitle().equals("Completion by Teams")) {
					Map<String, Object> completedStories = new HashMap<String, Object>();
					Object sessionBoardId = null;
					List<String> issueType = null;
					Object selectedBoardSprint = null;
					List<String> selectedStatusIds = null;

					// Only criteria that pass validation are put into the map, so an absent key
					// means the setting was not set.
					if (PropertyValidator.isValid(widget.getGraphCriteria().getSessionBoardId()))
						sessionBoardId = widget.getGraphCriteria().getSessionBoardId();
					if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType()))
						issueType = widget.getGraphCriteria().getSelectedIssueType();
					if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardSprint()))
						selectedBoardSprint = widget.getGraphCriteria().getSelectedBoardSprint();
					if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems()))
						selectedStatusIds = widget.getGraphCriteria().getSelectedItems();

					if (sessionBoardId != null)
						completedStories.put("sessionBoardId", sessionBoardId);
					if (issueType != null)
						completedStories.put("issueType", issueType);
					if (selectedBoardSprint != null)
						completedStories.put("selectedBoardSprint", selectedBoardSprint);
					if (selectedStatusIds != null)
						completedStories.put("selectedStatusIds", selectedStatusIds);

					objectData = createDataForCompletedStories(completedStories);
				}

			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

		} catch (Exception e) {
			LOGGER.error("Error processing updateSingleCFDItemsWidgetCriteria()" + StringUtils.getTraceString(e));

		}

		return objectData;
	}

    /**
     * Builds the data of a single widget by reading its graph criteria and dispatching
     * to the matching time-series query or completed-stories calculation.
     *
     * @param widgetId
     *            the id of the widget
     * @param dashboardId
     *            the key of the dashboard holding the widget
     * @return the widget data, or an empty map when it can't be built
     */
    @Override
    public Map<String, Object> updateSingleCFDItemsWidgetCriteria(String widgetId, String dashboardId) {
        // The method returns this empty map when no option type matches, when a branch has nothing
        // to query, or when either catch block runs.
        Map<String, Object> objectData = new HashMap<>();

        try {

            // findOne is given the raw widget id and its result is cast to Widget.
            Widget widget = widgetRepository.findOne(widgetId);
            Dashboard dashboard;
            // The dashboard is matched on its "key" field, not its _id. Only _id and
            // globalColorsMap are loaded, and the result is passed to the flow and CFD queries. A
            // key with no match leaves it null.
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardId));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            // When the criteria carry no itemTagsMetaMap, any non-empty itemTags map is swapped
            // for an empty one. Every later repository call then receives no tags. The change is
            // made only on the loaded widget object and is not saved here.
            if (PropertyValidator.isValid(widget.getGraphCriteria()) && !PropertyValidator.isValid(widget.getGraphCriteria().getItemTagsMetaMap())) {
                if (PropertyValidator.isValid(widget.getGraphCriteria().getItemTags()) && !widget.getGraphCriteria().getItemTags().isEmpty()) {
                    widget.getGraphCriteria().setItemTags(new HashMap<>());

                }
            }
            // A failure inside a branch is logged here and the method still returns. The result is
            // whatever objectData held at that point, usually the empty map.
            try {
                if (PropertyValidator.isValid(widget)) {
                    Map<String, Object> itemData;
                    // Option types are matched by exact, case-sensitive title strings. A title
                    // that matches none of them falls through and yields an empty result.
                    if (widget.getGraphCriteria().getOptionTypeTitle().equals("By Status Category")) {
                        // The status-category view always buckets by day. The interval list below
                        // is built from the same dates and interval as the item query.
                        TimeSeriesDTO.Interval interval = TimeSeriesDTO.Interval.fromValue("Day");
                        Object teamsObj = widget.getGraphCriteria().getOptionalTeams();
                        Object sprintsObj = widget.getGraphCriteria().getOptionalSprints();
                        Optional<ArrayList<String>> optionalTeams = Optional.empty();
                        Optional<ArrayList<String>> optionalSprints = Optional.empty();
                        // Teams and sprints are passed on only when stored as an ArrayList. Any
                        // other stored type is sent as an empty Optional.
                        if (teamsObj instanceof ArrayList) {
                            optionalTeams = Optional.of((ArrayList<String>) teamsObj);
                        }
                        if (sprintsObj instanceof ArrayList) {
                            optionalSprints = Optional.of((ArrayList<String>) sprintsObj);
                        }
                        itemData = timeSeriesRepository.getItemsForTheGivingDurition(widget.getGraphCriteria().getStartDate(),
                                widget.getGraphCriteria().getEndDate(),
                                widget.getGraphCriteria().getSessionBoardId(),
                                widget.getGraphCriteria().getSelectedBoardTenant(),
                                interval,
                                widget.getGraphCriteria().getSelectedItems(),
                                optionalTeams,
                                optionalSprints);
                        // The interval labels use the same start, end and interval as the item
                        // query above.
                        List<String> intervals = createIntervalsBetweenDatesForType(widget.getGraphCriteria().getStartDate(),
                                widget.getGraphCriteria().getEndDate(),
                                interval);
                        objectData.put("itemData", itemData);
                        objectData.put("intervals", intervals);

                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Time in Status")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Lead Time Graph")) {
                        // Defaults when the criteria omit them: an empty tenant and an interval of
                        // "5".
                        String tenant = "";
                        String interval = "5";
                        Map<String, Object> objectData1 = new HashMap<>();
                        if (widget.getGraphCriteria().getIntervals() != null) {
                            interval = widget.getGraphCriteria().getIntervals();
                        }
                        String sessionBoardIds;
                        sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        List<String> selectedIssueType = new ArrayList<>();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            selectedIssueType = widget.getGraphCriteria().getSelectedIssueType();
                        }

                        // sessionBoardId must be a 24-character hex ObjectId string. Anything else
                        // makes the ObjectId constructor throw, and the inner catch handles it.
                        Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                        // Added fields for query parameters filter proper data for session board
                        query.fields().include("session");
                        query.fields().include("teams");
                        query.fields().include("creationDate");

                        SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                        // This must run before getStatuses() below, which reads from the same
                        // board object.
                        fillBoardStatuses(sessionBoard);
                        List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
                        String boardItemsFilter = "";
                        boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        // Index 0 of selectedItems holds the start statuses and index 1 the end
                        // statuses. Each is a comma-separated id list, so "a,b" becomes ["a",
                        // "b"]. Both entries must be present when the list is not empty.
                        if (widget.getGraphCriteria().getRadioButtonSelection().equals("status") || widget.getGraphCriteria().getRadioButtonSelection().equals("statusCategory")) {
                            if (!widget.getGraphCriteria().getSelectedItems().isEmpty()) {
                                String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                List<String> startStatusIdList = Arrays.asList(startStatusId.split(","));
                                List<String> endStatusIdList = Arrays.asList(endStatusId.split(","));

                                objectData1 = timeSeriesRepository.getItemsBasedOnStartEndStatus(sessionBoardIds, tenant,
                                        startStatusIdList, endStatusIdList, interval, statusList, selectedIssueType,
                                        boardItemsFilter, widget.getGraphCriteria().getRadioButtonSelection(), widget.getGraphCriteria().getItemTags());
                                // objectData is replaced only when selected items exist. Otherwise
                                // the empty map from the start of the method is returned.
                                objectData = objectData1;
                            }

                        }
                        else if (widget.getGraphCriteria().getRadioButtonSelection().equals("creationDate")) {
                            // In creation-date mode only the first selected entry is read, and it
                            // is used as the end-status list.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                                String statusIds = widget.getGraphCriteria().getSelectedItems().get(0);
                                List<String> endStatusIdList = Arrays.asList(statusIds.split(","));
                                objectData = timeSeriesRepository.getItemsBasedOnCreationDate(sessionBoardIds, tenant,
                                        interval, statusList, selectedIssueType, boardItemsFilter, endStatusIdList, widget.getGraphCriteria().getItemTags());
                            }
                        }

                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Time Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Efficiency Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Velocity Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Load Graph")
                            || widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Distribution Graph")) {
                        // Setup shared by all flow graphs
                        String tenant = "";
                        List<String> selectedIssueType = widget.getGraphCriteria().getSelectedIssueType();
                        String radioTypeSelection = widget.getGraphCriteria().getRadioButtonSelection();
                        // In the flow branches, interval and groupBy stay null when the criteria
                        // do not set them, and are passed on as null.
                        String interval = null, sessionBoardIds, groupBy = null;
                        // Both dates default to the moment of the call. Velocity replaces them
                        // with the PI dates, and Load and Distribution replace them only for a
                        // "days" interval.
                        Date startDate = new Date(), endDate = new Date();

                        if (widget.getGraphCriteria().getIntervals() != null) {
                            interval = widget.getGraphCriteria().getIntervals();
                        }
                        sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        if (widget.getGraphCriteria().getGroupBy() != null) {
                            groupBy = widget.getGraphCriteria().getGroupBy();
                        }
                        String boardItemsFilter = "";
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                            boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        }
                        // This uses the same projection as the time-in-status lookup, and the flow
                        // queries receive both the board object and its id.
                        Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                        // Added fields for query parameters filter proper data for session board
                        query.fields().include("session");
                        query.fields().include("teams");
                        query.fields().include("creationDate");

                        SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
                        fillBoardStatuses(sessionBoard);
                        List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();

                        // Flow Time returns its own map at once instead of assigning objectData.
                        // If the radio selection is neither "status" nor "statusCategory", nothing
                        // is returned from this branch, and the method returns the still-empty
                        // objectData.
                        if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Time Graph")) {
                            if (widget.getGraphCriteria().getRadioButtonSelection().equals("status")
                                    || radioTypeSelection.equals("statusCategory")) {
                                Map<String, Object> objectData1 = new HashMap<>();
                                if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems()) && widget.getGraphCriteria().getSelectedItems().size() > 1) {
                                    String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                    String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                    List<String> startStatusIdList = new ArrayList<String>(Arrays.asList(startStatusId.split(",")));
                                    List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                    objectData1 = timeSeriesRepository.getItemsForFlowLine(sessionBoard, sessionBoardIds,
                                            tenant, startStatusIdList, endStatusIdList, interval, statusList,
                                            selectedIssueType, groupBy, radioTypeSelection, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                                }

                                // This is an empty map unless selectedItems held at least two
                                // entries.
                                return objectData1;
                            }

                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Efficiency Graph")) {
                            Map<String, Object> objectData1 = new HashMap<>();
                            boolean creationDateEnabled = widget.getGraphCriteria().isToggleCreationDate();
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            // With the creation-date toggle off, two selected entries give start
                            // and end statuses. With it on, the start list is passed empty and the
                            // first entry becomes the end statuses. Both paths split
                            // activeTimeStatuses, so it must be set.
                            if (!creationDateEnabled && PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems()) && widget.getGraphCriteria().getSelectedItems().size() > 1) {
                                String startStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(1);
                                String activeStatusId = widget.getGraphCriteria().getActiveTimeStatuses();
                                List<String> startStatusIdList = new ArrayList<String>(Arrays.asList(startStatusId.split(",")));
                                List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                List<String> activeStatusIdList = new ArrayList<String>(Arrays.asList(activeStatusId.split(",")));
                                objectData1 = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard, sessionBoardIds,
                                        tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList,
                                        interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());

                            } else if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {

                                String activeStatusId = widget.getGraphCriteria().getActiveTimeStatuses();
                                List<String> startStatusIdList = new ArrayList<String>();
                                String endStatusId = widget.getGraphCriteria().getSelectedItems().get(0);
                                List<String> endStatusIdList = new ArrayList<String>(Arrays.asList(endStatusId.split(",")));
                                List<String> activeStatusIdList = new ArrayList<String>(Arrays.asList(activeStatusId.split(",")));
                                objectData1 = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard, sessionBoardIds,
                                        tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList,
                                        interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                            }

                            // Efficiency leaves the empty map in place when selectedItems is not
                            // set.
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Velocity Graph")) {
                            if (sessionBoardIds != null) {
                                // The PI lookup must return Date values under the keys "startDate"
                                // and "endDate". A different type there fails the cast and ends in
                                // the inner catch.
                                Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                                startDate = (Date) result.get("startDate");
                                endDate = (Date) result.get("endDate");
                            }
                            Map<String, Object> objectData1 = new HashMap<>();
                            List<String> activeStatusId = new ArrayList<String>();
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                                activeStatusId = widget.getGraphCriteria().getSelectedItems();
                            }
                            List<String> activeStatusIdList = new ArrayList<String>();
                            // Every selected entry is split on commas and flattened into one list,
                            // so ["a,b", "c"] becomes [a, b, c].
                            for (String activeStatusIds : activeStatusId) {
                                String[] idsArray = activeStatusIds.split(",");
                                for (String ids : idsArray) {
                                    activeStatusIdList.add(ids);
                                }
                            }

                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            objectData1 = timeSeriesRepository.getItemsForFlowVelocity(sessionBoard, sessionBoardIds,
                                    tenant, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, boardItemsFilter,
                                    startDate, endDate, dashboard, widget.getGraphCriteria().getItemTags(), widget.getGraphCriteria().getRadioButtonSelection());
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Load Graph")) {
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            // The widget's own dates are used only when the interval is exactly
                            // "days". For any other interval, startDate and endDate keep the
                            // defaults set when this branch began.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getStartDate()) && PropertyValidator.isValid(widget.getGraphCriteria().getEndDate()) && PropertyValidator.isValid(interval)) {
                                if (interval.equals("days")) {
                                    startDate = widget.getGraphCriteria().getStartDate();
                                    endDate = widget.getGraphCriteria().getEndDate();
                                }

                            }
                            Map<String, Object> objectData1 = new HashMap<>();
                            List<String> individualActiveIds = new ArrayList<>();
                            // Active and waiting status entries are flattened the same way, from
                            // comma-separated strings into single ids.
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getActiveStatuses())) {
                                for (String activeStatusIds : widget.getGraphCriteria().getActiveStatuses()) {
                                    String[] idsArray = activeStatusIds.split(",");
                                    for (String ids : idsArray) {
                                        individualActiveIds.add(ids);
                                    }

                                }
                            }
                            List<String> individualWaitingIds = new ArrayList<>();
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedInProgressStatus())) {
                                for (String waitingStatusIds : widget.getGraphCriteria().getSelectedInProgressStatus()) {
                                    String[] idsArray = waitingStatusIds.split(",");
                                    for (String ids : idsArray) {
                                        individualWaitingIds.add(ids);
                                    }
                                }
                            }
                            String waitingStatusIds = widget.getGraphCriteria().getSelectedInProgressStatus().get(0);


                            objectData1 = timeSeriesRepository.getFlowLoad(sessionBoard, sessionBoardIds, tenant, individualActiveIds,
                                    individualWaitingIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate,
                                    boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags(), radioTypeSelection);
                            objectData = objectData1;


                        } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Flow Distribution Graph")) {
                            boardItemsFilter = "";
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                                boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                            }
                            String statusIds = null;
                            Map<String, String> issueTypeMap = new HashMap<String, String>();
                            // The y-axis value is passed through unsplit as one string, unlike the
                            // selected items.
                            if (widget.getGraphCriteria().getyAxis() != null) {
                                statusIds = widget.getGraphCriteria().getyAxis();
                            }
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getStartDate()) && PropertyValidator.isValid(widget.getGraphCriteria().getEndDate()) && PropertyValidator.isValid(interval)) {
                                if (interval.equals("days")) {
                                    startDate = widget.getGraphCriteria().getStartDate();
                                    endDate = widget.getGraphCriteria().getEndDate();
                                }

                            }
                            if (PropertyValidator.isValid(widget.getGraphCriteria().getIssueTypeMap())) {
                                issueTypeMap = widget.getGraphCriteria().getIssueTypeMap();
                            }
                            Map<String, Object> objectData1 = new HashMap<>();

                            // Distribution reads the first selected entry directly, so
                            // selectedItems must hold at least one entry. If it does not, the
                            // inner catch ends the branch.
                            String statusIdScreen = widget.getGraphCriteria().getSelectedItems().get(0);
                            String[] idsArray = statusIdScreen.split(",");
                            List<String> individualActiveIds = new ArrayList<>();
                            for (String ids : idsArray) {
                                individualActiveIds.add(ids);
                            }
                            objectData1 = timeSeriesRepository.getFlowDistribution(sessionBoard, sessionBoardIds, tenant,
                                    individualActiveIds, statusList, interval, selectedIssueType, groupBy,
                                    startDate, endDate, statusIds, issueTypeMap, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags(), radioTypeSelection);


                            objectData = objectData1;
                        }


                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Cumulative Flow Diagram")) {
                        // This starts as "" rather than null, so the PI date lookup further down
                        // runs even when the criteria name no session board.
                        String sessionBoardIds = "";
                        Date startDate = new Date();
                        Date endDate = new Date();
                        List<String> selectedStatusIds = new ArrayList<String>();
                        String xAxis = "";
                        String advanceCriteria = "";
                        List<String> selectedAdvanceCriteria = new ArrayList<String>();
                        List<String> IssueType = new ArrayList<String>();
                        String activeStatus = "";
                        List<String> inProgressStatus = new ArrayList<String>();
                        List<String> completedStatus = new ArrayList<String>();
                        Boolean toggleAvgLeadTime = false;
                        Boolean toggleAvgCycleTime = false;
                        Boolean toggleAvgWIPTime = false;
                        Boolean toggleAvgArrivalTime = false;
                        Boolean toggleAvgThroughputTime = false;
                        Boolean toggleAdvanceCriteria = false;
                        Boolean toggleAdvanceCriteriaForCalculation = false;
                        Map<String, Object> objectData1 = new HashMap<>();
                        // An empty SessionBoard stands in when no board id is set, so getCFDItems
                        // is handed a non-null board.
                        SessionBoard sessionBoard = new SessionBoard();
                        Map<String, String> issueTypeMap = new HashMap<String, String>();
                        String tenant = "";
                        String radioButtonSelection = "";
                        String boardItemsFilter = "";
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getBoardItemsFilter())) {
                            boardItemsFilter = widget.getGraphCriteria().getBoardItemsFilter();
                        }

                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgLeadTime())) {
                            toggleAvgLeadTime = widget.getGraphCriteria().getToggleAvgLeadTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgCycleTime())) {
                            toggleAvgCycleTime = widget.getGraphCriteria().getToggleAvgCycleTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgWIPTime())) {
                            toggleAvgWIPTime = widget.getGraphCriteria().getToggleAvgWIPTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgLeadTime())) {
                            toggleAvgArrivalTime = widget.getGraphCriteria().getToggleAvgLeadTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAvgThroughputTime())) {
                            toggleAvgThroughputTime = widget.getGraphCriteria().getToggleAvgThroughputTime();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAdvanceCriteria())) {
                            toggleAdvanceCriteria = widget.getGraphCriteria().getToggleAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getToggleAdvanceCalculation())) {
                            toggleAdvanceCriteriaForCalculation = widget.getGraphCriteria().getToggleAdvanceCalculation();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSessionBoardId())) {
                            sessionBoardIds = widget.getGraphCriteria().getSessionBoardId();
                            // Unlike the time-in-status and flow branches, this query has no field
                            // projection and loads the whole session board document.
                            Query sessionBoardQuery = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
                            sessionBoard = mongoTemplate.findOne(sessionBoardQuery, SessionBoard.class);
                            fillBoardStatuses(sessionBoard);
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            IssueType = widget.getGraphCriteria().getSelectedIssueType();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedActiveStatus())) {
                            activeStatus = widget.getGraphCriteria().getSelectedActiveStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedInProgressStatus())) {
                            inProgressStatus = widget.getGraphCriteria().getSelectedInProgressStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedCompletedStatus())) {
                            completedStatus = widget.getGraphCriteria().getSelectedCompletedStatus();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                            selectedStatusIds = widget.getGraphCriteria().getSelectedItems();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedAdvanceCriteria())) {
                            selectedAdvanceCriteria = widget.getGraphCriteria().getSelectedAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getAdvanceCriteria())) {
                            advanceCriteria = widget.getGraphCriteria().getAdvanceCriteria();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getIntervals())) {
                            xAxis = widget.getGraphCriteria().getIntervals();
                        }
                        // The PI dates replace the "now" defaults before they are passed to
                        // getCFDItems.
                        if (sessionBoardIds != null) {
                            Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                            startDate = (Date) result.get("startDate");
                            endDate = (Date) result.get("endDate");
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardTenant())) {
                            tenant = widget.getGraphCriteria().getSelectedBoardTenant();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getIssueTypeMap())) {
                            issueTypeMap = widget.getGraphCriteria().getIssueTypeMap();
                        }

                        if (PropertyValidator.isValid(widget.getGraphCriteria().getRadioButtonSelection())) {
                            radioButtonSelection = widget.getGraphCriteria().getRadioButtonSelection();
                        }
                        List<String> individualActiveStatusIds = new ArrayList<>();
                        // The active status is a single comma-separated string, while the other
                        // status selections are lists of such strings. All of them end up as flat
                        // id lists.
                        String[] activeids = activeStatus.split(",");
                        for (String ids : activeids) {
                            individualActiveStatusIds.add(ids);
                        }
                        List<String> individualWaitingStatusIds = new ArrayList<>();
                        for (String waitingStatusIds : inProgressStatus) {
                            String[] waitingStatusId = waitingStatusIds.split(",");
                            for (String id : waitingStatusId) {
                                individualWaitingStatusIds.add(id);
                            }
                        }
                        List<String> individualCompletedStatusIds = new ArrayList<>();
                        for (String completedStatusIds : completedStatus) {
                            String[] completedStatusId = completedStatusIds.split(",");
                            for (String id : completedStatusId) {
                                individualCompletedStatusIds.add(id);
                            }
                        }
                        List<String> individualSelectedStatusIds = new ArrayList<>();
                        for (String activeStatusIds : selectedStatusIds) {
                            String[] activeId = activeStatusIds.split(",");
                            for (String id : activeId) {
                                individualSelectedStatusIds.add(id);
                            }
                        }
                        // The toggles are passed by position in the order arrival, cycle, lead,
                        // throughput, calculation, advance criteria, WIP. This differs from the
                        // order they are declared and filled above, so the argument order must
                        // follow the repository signature.
                        objectData1 = timeSeriesRepository.getCFDItems(tenant, individualSelectedStatusIds, individualActiveStatusIds
                                , individualWaitingStatusIds, individualCompletedStatusIds, xAxis, startDate, endDate, sessionBoard, advanceCriteria, selectedAdvanceCriteria,
                                toggleAvgArrivalTime, toggleAvgCycleTime, toggleAvgLeadTime, toggleAvgThroughputTime, toggleAdvanceCriteriaForCalculation,
                                toggleAdvanceCriteria, toggleAvgWIPTime, IssueType, issueTypeMap, radioButtonSelection, boardItemsFilter, dashboard, widget.getGraphCriteria().getItemTags());
                        objectData = objectData1;


                    } else if (widget.getGraphCriteria().getOptionTypeTitle().equals("Completion by Teams")) {
                        Map<String, Object> objectData1 = new HashMap<>();
                        Map<String, Object> completedStoryData = new HashMap<>();
                        // Only values the criteria actually set are put in the map. Unset keys are
                        // left out, not stored as null.
                        String sessionBoardId = null;
                        BoardSprintCriteria selectedBoardSprint = null;
                        List<String> issueType = null, selectedStatusIds = null;
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSessionBoardId())) {
                            sessionBoardId = widget.getGraphCriteria().getSessionBoardId();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedIssueType())) {
                            issueType = widget.getGraphCriteria().getSelectedIssueType();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedBoardSprint())) {
                            selectedBoardSprint = widget.getGraphCriteria().getSelectedBoardSprint();
                        }
                        if (PropertyValidator.isValid(widget.getGraphCriteria().getSelectedItems())) {
                            selectedStatusIds = widget.getGraphCriteria().getSelectedItems();
                        }
                        if (null != sessionBoardId) {
                            completedStoryData.put("sessionBoardId", sessionBoardId);
                        }
                        if (null != issueType) {
                            completedStoryData.put("issueType", issueType);
                        }
                        if (null != selectedBoardSprint) {
                            completedStoryData.put("selectedBoardSprint", selectedBoardSprint);
                        }
                        if (null != selectedStatusIds) {
                            completedStoryData.put("selectedStatusIds", selectedStatusIds);
                        }
                        // Completion by Teams is computed in this service from the collected map
                        // rather than by a time-series query.
                        objectData1 = createDataForCompletedStories(completedStoryData);

                        objectData = objectData1;
                    }
                }
            } catch (Exception e) {
                // The inner catch logs only the stack trace. The outer one adds the method name as
                // a prefix.
                LOGGER.error(StringUtils.getTraceString(e));
            }


        } catch (Exception e) {
            // This catches failures in loading the widget or dashboard, including a missing
            // widget, and the empty map is returned.
            LOGGER.error("Error processing updateSingleCFDItemsWidgetCriteria()" + StringUtils.getTraceString(e));
        }

        return objectData;
    }

	/**
	 * Replaces only the first widget whose id matches; with no match the dashboard is still saved
	 * unchanged. Errors are logged, not rethrown.
	 */
	public void updateDashboardWidget(Dashboard dashboard, Widget data) {
		try {
			for (int i = 0; i < dashboard.getWidgets().size(); i++) {
				if (dashboard.getWidgets().get(i).getId().equals(data.getId())) {
					dashboard.getWidgets().set(i, data);
					break;
				}
			}

			this.dashboardRepository.save(dashboard);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));

		}
	}

	@Override
	public Map<String, Object> updateDashboardWidgets(String dashboardId, List<Widget> widgets) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(dashboardId) && PropertyValidator.isValid(widgets)) {
				Dashboard dashboard = this.dashboardRepository.findOne(dashboardId);
				// The given list replaces the dashboard's widgets wholesale.
				dashboard.setWidgets(widgets);
				for (Widget widget : widgets) {
					// Save the widget only if it has an id
					if (PropertyValidator.isValid(widget.getId())) {

						this.widgetRepository.save(widget);
					}
				}
				result.put("dashboard", this.dashboardRepository.save(dashboard));
			}
		} catch (Exception e) {
			LOGGER.error("Error processing updateDashboardWidgets()" + StringUtils.getTraceString(e));

		}
		// Empty when the id or widget list is not valid or when an error was logged; otherwise
		// holds the saved dashboard under "dashboard".
		return result;
	}

	@Override
	public Map<String, Object> getStartEndDateofPI(String boardId) {
		Map<String, Object> result = new HashMap<>();
		try {
			List<DBObject> sessionBoard = getSessionBoardDBObject(boardId);

			// With no board or no containers, the map comes back empty, without date keys.
			if (sessionBoard.size() > 0) {

				BasicDBList basicDBList = (BasicDBList) sessionBoard.get(0).get("containers");
				if (basicDBList.size() > 0) {

					// Container entries may be DBRefs or raw ids; both are reduced to an id, with
					// hex strings turned into ObjectIds to match "_id".
					List<Object> formattedIds = basicDBList.stream().map(id -> {
						if (id instanceof DBRef) {
							return ((DBRef) id).getId();

						}
						return DBUtils.isHexString(id.toString()) ? new ObjectId(id.toString()) : id;
					}).collect(Collectors.toList());
					Query queryForAllContainers = new Query(Criteria.where("_id").in(formattedIds));

					queryForAllContainers.with(new Sort(Sort.Direction.ASC, "startDate"));
					// Only the two dates are needed to compute the span.
					queryForAllContainers.fields().include("startDate");
					queryForAllContainers.fields().include("endDate");

					List<Container> allContainers = mongoTemplate.find(queryForAllContainers, Container.class);
					Date earliestDate = null;
					Date furthestDate = null;

					// Earliest start and latest end are tracked separately and null dates are
					// skipped, so they may come from different containers. With no matching
					// containers both stay null.
					for (Container container : allContainers) {
						Date startDate = container.getStartDate();
						Date endDate = container.getEndDate();
						if (startDate != null && (earliestDate == null || startDate.before(earliestDate))) {
							earliestDate = startDate;
						}
						if (endDate != null && (furthestDate == null || endDate.after(furthestDate))) {
							furthestDate = endDate;
						}

					}
					result.put("startDate", earliestDate);
					result.put("endDate", furthestDate);
				}

			}
		} catch (Exception e) {
			LOGGER.error("Error processing getStartEndDateofPI()" + StringUtils.getTraceString(e));

		}
		return result;
	}

	/**
	 * Adds "jiraProjectIssueTypes" only when project keys were found; each entry's issue types are
	 * loaded from its stored reference.
	 */
	private void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		try {
			if (PropertyValidator.isValid(projectKeys)) {
				List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);
				for(JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
					if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
						jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
					}
				}
				// Errors are logged and leave responseJson without this key.
				responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);
			}
			} catch (Exception e) {
			LOGGER.error("Error processing fetchJiraIssueTypes()" + StringUtils.getTraceString(e));
		}
	}

	@Override
	public Map<String, Object> fetchALMTFSMeta(SessionBoard sessionBoard) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			LOGGER.debug("1. fetch board meta");
			Gson gson = new Gson();
			List<String> projectKeys = null;
			String almId = null;
			// TFS configuration takes precedence; Jira metadata is fetched only when no TFS
			// configuration is present.
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
				HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository,
						workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
				responseJson.putAll(meta);
				List<TFSProject> tfsProjects = (List<TFSProject>) meta.get("tfsProject");
				if (PropertyValidator.isValid(tfsProjects)) {

					// Item types are moved to a per-project JSON string key and cleared on the
					// project, so the "tfsProject" entry no longer carries them.
					for (TFSProject project : tfsProjects) {
						responseJson.put("tfsProjectItemTypes_" + project.getId(),
								gson.toJson(project.getItemTypes()));
						project.setItemTypes(null);
					}
				}
			} else if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				
				// Only the first ALM configuration is used for account, link types, mappings and
				// fields.
				almId = sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount().getId();
				projectKeys = new ArrayList<>();					
	            responseJson.put("jiraLinksTypes",
	                almSyncService.retrieveJiraIssueLinkTypesList(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(), false));
	            List<BacklogMapping> tMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getTeamMappings();
	            List<BacklogMapping> bMapping = sessionBoard.getSession().getAlmConfigurations().get(0).getFeatureMappings();
	            if (PropertyValidator.isValid(tMapping)) {	            
	            	// Project keys come from team mappings and feature mappings; the list may hold
	            	// duplicates.
	            	for (BacklogMapping tm : tMapping){
	            		if (PropertyValidator.isValid(tm.getProjectKeys())) {
	            			projectKeys.addAll(tm.getProjectKeys());
	            		}
	            	}          	 	   
	            }
	            if (PropertyValidator.isValid(bMapping)) {	            
	            	for (BacklogMapping bm : bMapping){	
	            		projectKeys.add(bm.getProjectKey());
	            	}
	            }
	            AlmAccount almAccount = AlmUtils.getALMAcount(almId, almAccountRepository);
	            responseJson.put("jiraFields",
	            		almSyncService.retrieveJiraFieldsJSON(almAccount, false));
	            fetchJiraIssueTypes(almId, projectKeys, responseJson);
				
			}

			// Added for both TFS and Jira boards, ordered by sequence.
			List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
			responseJson.put("allIssueTypes", allIssueTypes);
			responseJson.put("sessionBoardId", sessionBoard.getId());
			responseJson.put("sessionBoard", sessionBoard);


		} catch (Exception e) {
			LOGGER.error("Error occured in fetchALMTFSMeta()" + StringUtils.getTraceString(e));
		}

		return responseJson;
	}

	@Override
	public List<Map<String, Object>> fetchItemDetails(Map<String, Map<String, Object>> requestMap) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		try {
			DecimalFormat df = new DecimalFormat("#.#");
			boolean flag = false;
			Set<ObjectId> itemIds = new HashSet<>();
			for (Map.Entry<String, Map<String, Object>> entry : requestMap.entrySet()) {
				String key = entry.getKey();
				if (key != null) {
					// Keys look like "<type>_<hex id>" or "<type>:<hex id>"; the second part is
					// always read as an item id, whatever the type.
					String[] parts = key.split("[_\\:]");
					String keyType = parts[0];
					if (keyType.equals("itemId")) {
						itemIds.add(new ObjectId(parts[1]));
					} else {
						itemIds.add(new ObjectId(parts[1]));
					}
				}
			}

			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
	        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
			// Limits the items to the caller's tenant, taken from the authenticated principal's
			// context map.
			Query itemQuery = new Query(Criteria.where("id").in(itemIds));

			// Include only the fields needed for the item details
			itemQuery.fields().include("teamContainers").include("tfsItemTypeIcon").include("tfsItemType").include("tfsId")
					.include("jiraIssueTypeId").include("jiraProjectKey").include("jiraId").include("jiraKey").include("title")
					.include("jiraFieldByKey.issuetype").include("jiraFieldByKey.assignee")
					.include("fields.issuetype").include("tfsFieldByKey").include("tfsURL").include("jiraURL").include("jiraIssueType");
			itemQuery.addCriteria(Criteria.where("tenant").is(tenant));

			List<Item> items = mongoTemplate.find(itemQuery, Item.class);

			Set<String> containerIds = new HashSet<>();
			Set<String> teamIds = new HashSet<>();

			for (Item item : items) {

				if (PropertyValidator.isValid(item) && item.getTeamContainers() != null) {
					for (TeamContainer teamContainer : item.getTeamContainers()) {
						if (PropertyValidator.isValid(teamContainer)) {
							teamIds.add(teamContainer.getTeam().getId());
							containerIds.add(teamContainer.getContainer().getId());
						}
					}
				}
			}
			Query containerQuery = new Query(
					Criteria.where("_id").in(containerIds.stream().map(id -> DBUtils.isHexString(id) ? (Serializable) new ObjectId(id) : id).collect(Collectors.toList())));
			List<Container> containers = mongoTemplate.find(containerQuery, Container.class);
			// Both maps are keyed by entity id, which is unique per collection, so toMap sees no
			// duplicate keys.
			Map<String, Container> containersById = containers.stream()
					.collect(Collectors.toMap(BaseEntity::getId, container -> container));

			Query teamQuery = new Query(Criteria.where("_id").in(teamIds.stream().map(ObjectId::new).collect(Collectors.toList())));
			List<Team> teams = mongoTemplate.find(teamQuery, Team.class);
			Map<String, Team> teamsById = teams.stream().collect(Collectors.toMap(BaseEntity::getId, team -> team));
			Set<String> itemIdsSet = new HashSet<>();
			for (Map.Entry<String, Map<String, Object>> entry : requestMap.entrySet()) {
				String key = entry.getKey();
				String[] stringParts = key.split("[_\\:]");
				// An item's id is recorded only when it has team containers, so later keys for
				// that same item are skipped; items without team containers are emitted once per
				// key.
				if ((stringParts.length > 0 && itemIdsSet.contains(stringParts[1])) || key == null) {
					continue;
				}

				Map<String, Object> valueMap = entry.getValue();
				Object value = valueMap.get("days");
				String startDate ="";
				String endDate ="";
				if (valueMap.containsKey("startDate") && valueMap.containsKey("endDate")) {

					 startDate = (String) valueMap.get("startDate");
					 endDate = (String) valueMap.get("endDate");
				}

				Double days = null;
				String status = null;

				if (value instanceof Integer) {
					days = ((Integer) value).doubleValue();
					// The "#.#" pattern keeps at most one decimal, so 2.46 becomes 2.5 and 3.0
					// becomes 3.
					days = Double.parseDouble(df.format(days));
				} else if (value instanceof Double) {
					days = (Double) value;
					days = Double.parseDouble(df.format(days));
				} else if (value instanceof String) {
					status = (String) value;
					// The flag is set here and never cleared, so every item after this one reports
					// the status string instead of days.
					flag = true;
				}

				List<String> groupBys = (List<String>) valueMap.get("groupby");
				Map<String, Object> itemMap = new HashMap<>();
				String[] parts = key.split("[_\\:]");
				String keyType = parts[0];
				Item item = items.stream().filter(i -> i.getId().equals(parts[1])).findFirst().orElse(null);
				if (PropertyValidator.isValid(item)) {
					itemMap.put("itemId", item.getId());
					if(item.isArchive()) {
						itemMap.put("itemRemoved", true);
					}else {
						itemMap.put("itemRemoved", false);
					}
					if(PropertyValidator.isValid(item.getFields()) && PropertyValidator.isValid(item.getFields().get("issuetype"))) {
						itemMap.put("fields", item.getFields());
					}
					if (item.getTfsId() != null) {
						itemMap.put("id", item.getTfsId());
						itemMap.put("tfsItemTypeIcon", item.getTfsItemTypeIcon());
						itemMap.put("tfsItemType", item.getTfsItemType());
						itemMap.put("key", item.getTfsId());
						itemMap.put("itemURL", item.getTfsURL());
						if (PropertyValidator.isValid(item.getTfsFieldByKey())
							&& PropertyValidator.isValid(item.getTfsFieldByKey().get("AssignedTo"))) {
							Map<String, Object> assigneeMap = new HashMap<>();
							assigneeMap.put("displayName", item.getTfsFieldByKey().get("AssignedTo"));
							itemMap.put("assignee",assigneeMap);
						}
					}
					// Runs after the TFS block, so an item with both ids ends up with the Jira id,
					// key and URL.
					if (item.getJiraId() != null) {
						itemMap.put("id", item.getJiraId());
						itemMap.put("jiraIssueTypeId", item.getJiraIssueTypeId());
						itemMap.put("jiraProjectKey", item.getJiraProjectKey());
						itemMap.put("key", item.getJiraKey());
						if (item.getJiraURL() != null) {
							itemMap.put("itemURL", item.getJiraURL());
						}else {
							// Build the browse link from the host of the issue type icon URL
							URL url = new URL(item.getJiraIssueType().getIconUrl());
						    String baseUrl = url.getProtocol() + "://" + url.getHost();
						    if (url.getPort() != -1) {
						        baseUrl += ":" + url.getPort();
						    }
						    String modifiedUrl = baseUrl + "/browse/" + item.getJiraKey();
						    itemMap.put("itemURL", modifiedUrl);
						}
						if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
							itemMap.put("jiraFieldByKeyIssueType", item.getJiraFieldByKey().get("issuetype"));
							itemMap.put("assignee", item.getJiraFieldByKey().get("assignee"));
						}
					}

					itemMap.put("title", item.getTitle());
					// Reports the status string once any earlier or current entry had a String
					// "days" value, otherwise the rounded number, which may be null.
					itemMap.put("days", flag ? status : days);
					itemMap.put("groupBy", groupBys);
					if(!startDate.isEmpty() && !endDate.isEmpty()) {
						itemMap.put("startDate", startDate);
						itemMap.put("endDate", endDate);
					}

					// Collect team and sprint data
					Map<String, String> teamMap = new HashMap<>();
					Map<String, String> sprintMap = new HashMap<>();

					if (item.getTeamContainers() != null) {
						for (TeamContainer teamContainer : item.getTeamContainers()) {
							if (PropertyValidator.isValid(teamContainer)) {
								Team selectedTeam = teamsById.get(teamContainer.getTeam().getId());
								if (selectedTeam != null) {
									teamMap.put(selectedTeam.getLabel(), selectedTeam.getTitle() + "-color:" + selectedTeam.getColor());
									}
								Container selectedSprint = containersById.get(teamContainer.getContainer().getId());
								if (selectedSprint != null) {
									sprintMap.put(selectedSprint.getLabel(), selectedSprint.getTitle());
								}
							}
						}
						
							itemMap.put("teams", teamMap);
							itemMap.put("sprints", sprintMap);
							itemIdsSet.add(item.getId());
					}
					resultList.add(itemMap);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Error processing fetchItemDetails()" + StringUtils.getTraceString(e));
		}
		return resultList;
	}

	@Override
	public List<Map<String, Object>> fetchCFDItemDetails(Map<String, Object> requestMap)  {
		List<Map<String, Object>> result = new ArrayList<>();
		try {
			String almUrl = null;
			// Extract item IDs from the request map
			List<String> itemIds = (List<String>) requestMap.get("itemIds");
			// Extract sessionBoard ID from the request map (if present)
			String sessionBoardId = null;
			if (PropertyValidator.isValid(requestMap.get("sessionBoardId"))) {
				sessionBoardId = requestMap.get("sessionBoardId").toString();
			}
			// Retrieve ALM URL based on sessionBoard ID (if available)
			if (sessionBoardId != null) {
				SessionBoard sessionBoard = sessionBoardRepository.findSessionBoardById(sessionBoardId);
				AlmConfigurations firstAlmConfiguration = sessionBoard
						.getSession().getAlmConfigurations() != null
						&& !sessionBoard.getSession()
						.getAlmConfigurations().isEmpty() ? sessionBoard.getSession()
						.getAlmConfigurations().get(0) : null;

				if (firstAlmConfiguration != null
						&& PropertyValidator.isValid(firstAlmConfiguration.getAlmAccount())) {
					almUrl = firstAlmConfiguration.getAlmAccount().getUrl();
				}
				if (almUrl == null) {
					TFSAlmConfigurations tfsAlmConfigurations = sessionBoard.getSession().getTfsAlmConfigurations();
					if (tfsAlmConfigurations != null
							&& PropertyValidator.isValid(tfsAlmConfigurations.getAlmAccount())) {
						almUrl = tfsAlmConfigurations.getAlmAccount().getUrl();
					}
				}
			}
			// Convert item IDs to ObjectId
			List<ObjectId> itemIdsList = new ArrayList<>();
			for (String itemId : itemIds) {
				itemIdsList.add(new ObjectId(itemId));
			}
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().tenant;
			// Query database for items based on item IDs and archive status
			Query query = new Query(Criteria.where("_id").in(itemIdsList)
					.and("archive").in(true, false).and("tenant").is(tenant));
			List<Item> allItems = mongoTemplate.find(query, Item.class);
			// Process each item and add relevant details to the result map
			for (Item item : allItems) {
				Map<String, Object> itemMap = new HashMap<>();
				if (!PropertyValidator.isValid(item)) {
					continue;
				}
				itemMap.put("itemId", item.getId());
				if (PropertyValidator.isValid(item.getStatus())
						&& PropertyValidator.isValid(item.getStatus().getTitle())) {
					itemMap.put("status", item.getStatus().getTitle());
				}
				if (PropertyValidator.isValid(item.getStatus())
						&& PropertyValidator.isValid(item.getStatus().getCategory())) {
					itemMap.put("category", item.getStatus().getCategory());
				}
				if (PropertyValidator.isValid(item.getUpdatedOn()) && PropertyValidator.isValid(item.getUpdatedOn())) {
					itemMap.put("date", item.getUpdatedOn());
				}
				if (PropertyValidator.isValid(item.getStoryPoints()) && PropertyValidator.isValid(item.getStoryPoints())) {
					itemMap.put("totalEstimate", item.getStoryPoints());
				}
				if (PropertyValidator.isValid(almUrl)&& PropertyValidator.isValid(almUrl)) {
					itemMap.put("almUrl", almUrl);
				}
				if (PropertyValidator.isValid(item.getParent())) {
					Item parent = item.getParent();
					if (PropertyValidator.isValid(parent.getTfsId())) {
						if (PropertyValidator.isValid(parent.getTfsURL())) {
							itemMap.put("parentItemUrl", parent.getTfsURL());
						}
						if (PropertyValidator.isValid(parent.getTfsId())) {
							itemMap.put("parentKey", parent.getTfsId());
						}
						if (PropertyValidator.isValid(parent.getTfsItemTypeIcon())) {
							itemMap.put("parentIcon", parent.getTfsItemTypeIcon());
						}
					} else if (PropertyValidator.isValid(parent.getJiraKey())) {
						if (PropertyValidator.isValid(parent.getJiraKey())) {
							itemMap.put("parentKey", parent.getJiraKey());
						}
						if (PropertyValidator.isValid(parent.getJiraKey())) {
							String modifiedUrl = almUrl + "/browse/" + parent.getJiraKey();
							itemMap.put("parentItemUrl", modifiedUrl);
						}
						if (PropertyValidator.isValid(parent.getJiraFieldByKey())) {
							Object issueType = parent.getJiraFieldByKey().get("issuetype");
							if (PropertyValidator.isValid(issueType) && issueType instanceof Map) {
								Map<String, Object> issueTypeMap = (Map<String, Object>) issueType;
								if (PropertyValidator.isValid(issueTypeMap.get("iconUrl"))) {
									String iconUrl = (String) issueTypeMap.get("iconUrl");
									itemMap.put("parentIcon", iconUrl);
								}
							}
						}
					}
				}
				if (PropertyValidator.isValid(item.getJiraFieldByKey())&& PropertyValidator.isValid(item.getJiraFieldByKey())) {
					itemMap.put("jiraFieldByKey", item.getJiraFieldByKey());
				}
				if (item.isArchive()) {
					itemMap.put("itemRemoved", true);
				} else {
					itemMap.put("itemRemoved", false);
				}
				if (PropertyValidator.isValid(item.getFields()) && PropertyValidator.isValid(item.getFields().get("issuetype"))) {
					itemMap.put("fields", item.getFields());
				}
				if (item.getTfsId() != null) {
					itemMap.put("id", item.getTfsId());
					if (item.getTfsItemTypeIcon() != null) {
						itemMap.put("tfsItemTypeIcon", item.getTfsItemTypeIcon());
					}
					if (item.getTfsItemType() != null) {
						itemMap.put("tfsItemType", item.getTfsItemType());
					}
					if (item.getTfsId() != null) {
						itemMap.put("key", item.getTfsId());
					}
					if (item.getTfsURL() != null) {
						itemMap.put("itemURL", item.getTfsURL());
					}
					if (PropertyValidator.isValid(item.getTfsFieldByKey()) && PropertyValidator.isValid(item.getTfsFieldByKey().get("AssignedTo"))) {
						Map<String, Object> assigneeMap = new HashMap<>();
						assigneeMap.put("displayName", item.getTfsFieldByKey().get("AssignedTo"));
						itemMap.put("assignee", assigneeMap);
					}
				}
				if (item.getJiraId() != null) {
					itemMap.put("id", item.getJiraId());
					if (item.getJiraIssueTypeId() != null) {
						itemMap.put("jiraIssueTypeId", item.getJiraIssueTypeId());
					}
					if (item.getJiraProjectKey() != null) {
						itemMap.put("jiraProjectKey", item.getJiraProjectKey());
					}
					if (item.getJiraKey() != null) {
						itemMap.put("key", item.getJiraKey());
					}
					if (item.getJiraURL() != null) {
						itemMap.put("itemURL", item.getJiraURL());
					} else {
						URL url = new URL(item.getJiraIssueType().getIconUrl());
						//get single domain name from url
						String baseUrl = url.getProtocol() + "://" + url.getHost();
						if (url.getPort() != -1) {
							baseUrl += ":" + url.getPort();
						}
						String modifiedUrl = baseUrl + "/browse/" + item.getJiraKey();
						itemMap.put("itemURL", modifiedUrl);
					}
					if (PropertyValidator.isValid(item.getJiraFieldByKey())) {
						if (PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
							itemMap.put("jiraFieldByKeyIssueType", item.getJiraFieldByKey().get("issuetype"));
						}
						if (PropertyValidator.isValid(item.getJiraFieldByKey().get("assignee"))) {
							itemMap.put("assignee", item.getJiraFieldByKey().get("assignee"));
						}
					}
				}
				itemMap.put("title", item.getTitle());
				// Retrieve team and sprint information for the item
				Map<String, String> teamMap = new HashMap<>();
				Map<String, String> sprintMap = new HashMap<>();
				if (item.getTeamContainers() != null) {
					for (TeamContainer teamContainer : item.getTeamContainers()) {
						if (PropertyValidator.isValid(teamContainer)) {
							Query queryForTeam = new Query();
							queryForTeam.addCriteria(Criteria.where("_id").is(new ObjectId(teamContainer.getTeam().getId())));
							queryForTeam.fields().include("title");
							queryForTeam.fields().include("label");
							queryForTeam.fields().include("color");
							queryForTeam.fields().include("id");
							Team selectedTeam = mongoTemplate.findOne(queryForTeam,
									Team.class);
							if (PropertyValidator.isValid(selectedTeam)) {
								teamMap.put(selectedTeam.getLabel(),selectedTeam.getTitle()+"-color:"+ selectedTeam.getColor());
								Query queryForSprint = new Query();
								queryForSprint.addCriteria(Criteria.where("_id").is(
										DBUtils.isHexString(teamContainer.getContainer().getId())
												? new ObjectId(teamContainer.getContainer().getId())
												: teamContainer.getContainer().getId()));
								queryForSprint.fields().include("title");
								queryForSprint.fields().include("label");
								queryForSprint.fields().include("id");
								Container selectedSprint = mongoTemplate.findOne(queryForSprint, Container.class);
								if (PropertyValidator.isValid(selectedSprint)) {
									sprintMap.put(selectedSprint.getLabel(), selectedSprint.getTitle());
								}
							}

						}
					}
				}
				itemMap.put("teams", teamMap);
				itemMap.put("sprints", sprintMap);
				result.add(itemMap);
			}

		} catch (Exception e) {
			LOGGER.error("Error processing fetchCFDItemDetails()" + StringUtils.getTraceString(e));
		}
		return result;

	}

	@Override
	public List<Map<String, Object>> fetchAllItemDetails(Map<String, Object> requestMap) throws Exception {
		List<Map<String, Object>> result = new ArrayList<>();
		List<String> itemIds = (List<String>) requestMap.get("itemIds");
		// Convert item IDs to ObjectId
		List<ObjectId> itemIdsList = new ArrayList<>();
		for (String itemId : itemIds) {
			itemIdsList.add(new ObjectId(itemId));
		}
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().tenant;
		// Query database for items based on item IDs and archive status
		Query query = new Query(Criteria.where("_id").in(itemIdsList)
				.and("archive").in(true, false).and("tenant").is(tenant));

		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("type");
		query.fields().include("teamContainers.team");
		query.fields().include("teamContainers.container");
		query.fields().include("tfsItemType");
		query.fields().include("jiraFieldByKey");
		List<Item> allItems = mongoTemplate.find(query, Item.class);
		// Process each item and add relevant details to the result map
		for (Item item : allItems) {
			Map<String, Object> itemMap = new HashMap<>();
			if (!PropertyValidator.isValid(item)) {
				continue;
			}
			itemMap.put("itemId", item.getId());
			itemMap.put("title", item.getTitle());
			itemMap.put("cardType", item.getType());
			// Retrieve team and sprint information for the item
			Map<String, String> teamMap = new HashMap<>();
			Map<String, String> sprintMap = new HashMap<>();
			if (item.getTeamContainers() != null) {
				for (TeamContainer teamContainer : item.getTeamContainers()) {
					if (PropertyValidator.isValid(teamContainer)) {
						Query queryForTeam = new Query();
						queryForTeam.addCriteria(Criteria.where("_id").is(new ObjectId(teamContainer.getTeam().getId())));
						queryForTeam.fields().include("title");
						queryForTeam.fields().include("label");
						queryForTeam.fields().include("color");
						queryForTeam.fields().include("id");
						Team selectedTeam = mongoTemplate.findOne(queryForTeam,
								Team.class);
						if (PropertyValidator.isValid(selectedTeam)) {
							teamMap.put(selectedTeam.getLabel(),selectedTeam.getTitle()+"-color:"+ selectedTeam.getColor());
							Query queryForSprint = new Query();
							queryForSprint.addCriteria(Criteria.where("_id").is(
									DBUtils.isHexString(teamContainer.getContainer().getId())
											? new ObjectId(teamContainer.getContainer().getId())
											: teamContainer.getContainer().getId()));
							queryForSprint.fields().include("title");
							queryForSprint.fields().include("label");
							queryForSprint.fields().include("id");
							Container selectedSprint = mongoTemplate.findOne(queryForSprint, Container.class);
							if (PropertyValidator.isValid(selectedSprint)) {
								sprintMap.put(selectedSprint.getLabel(), selectedSprint.getTitle());
							}
						}

					}
				}
			}
			if (PropertyValidator.isValid(item.getTfsItemType())) {
				itemMap.put("tfsItemType", item.getTfsItemType());
			}
			if (PropertyValidator.isValid(item.getJiraFieldByKey()) && PropertyValidator.isValid(item.getJiraFieldByKey().get("issuetype"))) {
				itemMap.put("jiraFieldByKeyIssueType", item.getJiraFieldByKey().get("issuetype"));
			}
			itemMap.put("teams", teamMap);
			itemMap.put("sprints", sprintMap);
			result.add(itemMap);
		}
		return result;
	}

	@Override
	public Map<String, Object> createDataForFlowEfficiencyChart(Map<String, Object> requestStr) throws Exception {
		Map<String, Object> objectData = new HashMap<>();
		try {
			String tenant = "";
			List<String> startStatusIdList;
			List<String> endStatusIdList;
			List<String> activeStatusIdList;
			List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
			String interval = null;
			String groupBy = null;
			String boardItemsFilter = "";
			Map<String, String> itemTags = new LinkedHashMap<>();
			// Parse request parameters
			if (requestStr.get("interval") != null) {
				interval = (String) requestStr.get("interval");
			}
			String sessionBoardIds = (String) requestStr.get("sessionBoardId");
			if (PropertyValidator.isValid(requestStr.get("tenant"))) {
				tenant = (String) requestStr.get("tenant");
			}
			if (requestStr.get("groupBy") != null) {
				groupBy = (String) requestStr.get("groupBy");
			}
			if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
				boardItemsFilter = (String) requestStr.get("boardItemsFilter");
			}
			if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
				itemTags = (Map<String, String>) requestStr.get("itemtags");
			}
			boolean creationDateEnabled = (boolean) requestStr.get("toggleCreationDate");
			// Retrieve session board data
			Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
			query.fields().include("session");
			query.fields().include("teams");
			query.fields().include("creationDate");
			SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
			fillBoardStatuses(sessionBoard);
			// Retrieve the dashboard and its color settings
			String dashboardKey = (String) requestStr.get("dashboardId");
			Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
			queryForDashboard.fields().include("_id");
			queryForDashboard.fields().include("globalColorsMap");
			Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
			Map<String, Object> itemData = new HashMap<>();
			List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
			if (!creationDateEnabled) {
				String startStatusId = (String) requestStr.get("startStatus");
				String endStatusId = (String) requestStr.get("endStatus");
				String activeStatusId = (String) requestStr.get("selectedActiveStatus");
				startStatusIdList = new ArrayList<>(Arrays.asList(startStatusId.split(",")));
				endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				activeStatusIdList = new ArrayList<>(Arrays.asList(activeStatusId.split(",")));
				itemData = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard,sessionBoardIds,tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard,itemTags);
			} else {
				startStatusIdList = new ArrayList<>();
				String activeStatusId = (String) requestStr.get("selectedActiveStatus");
				String endStatusId = (String) requestStr.get("endStatus");
				endStatusIdList = new ArrayList<>(Arrays.asList(endStatusId.split(",")));
				activeStatusIdList = new ArrayList<>(Arrays.asList(activeStatusId.split(",")));
				itemData = timeSeriesRepository.getItemsForFlowEfficiency(sessionBoard,sessionBoardIds,tenant, startStatusIdList, endStatusIdList, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, creationDateEnabled, boardItemsFilter, dashboard,itemTags);
			}

			objectData = itemData;
		} catch (Exception e) {
			LOGGER.error("Error processing createDataForFlowEfficiencyChart()" + StringUtils.getTraceString(e));
		}
		return objectData;
	}

    /**
     * Generate data for flow velocity chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowVelocityChart(Map<String, Object> requestStr) throws Exception {
        // Every failure is logged and swallowed, so callers always get a map and never see the
        // declared exception. An empty map signals failure, or simply no data.
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            String radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            String interval = null;
            String groupBy = null;
            String boardItemsFilter = "";
            // Both dates default to the time of the request, not to an open range.
            Date startDate = new Date();
            Date endDate = new Date();
            Map<String, String> itemTags = new HashMap<>();
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String, String>) requestStr.get("itemtags");
            }
            // A sessionBoardId that is null or not a valid ObjectId hex string throws here. The
            // catch then returns an empty map instead of propagating.
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            // Only these fields are loaded, so any other SessionBoard field read downstream comes
            // back unset.
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            // A dashboardId with no matching key leaves dashboard null, and null is passed on to
            // the repository.
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            // If no board matches the id, sessionBoard is null and this throws. The caller then
            // gets an empty map.
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            List<String> activeStatusId = new ArrayList<>();
            // selectedActiveStatus is optional. Without it, an empty id list is passed to the
            // repository.
            if (PropertyValidator.isValid((List<String>) requestStr.get("selectedActiveStatus"))) {
                activeStatusId = (List<String>) requestStr.get("selectedActiveStatus");
            }
            List<String> activeStatusIdList = new ArrayList<>();
            for (String str : activeStatusId) {
                // Each list entry may hold several comma-separated ids, so ["a,b", "c"] becomes
                // [a, b, c]. No trimming is done, so "a, b" keeps the space in " b".
                String[] ids = str.split(",");
                for (String id : ids) {
                    activeStatusIdList.add(id);
                }
            }
            // When both startDate and endDate are present, the request's own values are not parsed
            // here. They only act as a switch, and the dates are taken from getStartEndDateofPI
            // for the session board. If either is missing, both dates stay at the current time.
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate"))) {
                Map<String, Object> result = getStartEndDateofPI(sessionBoardIds);
                startDate = (Date) result.get("startDate");
                endDate = (Date) result.get("endDate");
            }
            itemData = timeSeriesRepository.getItemsForFlowVelocity(sessionBoard, sessionBoardIds, tenant, activeStatusIdList, statusList, interval, selectedIssueType, groupBy, boardItemsFilter, startDate, endDate, dashboard, itemTags, radioTypeSelection);
            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowVelocityChart()" + StringUtils.getTraceString(e));

        }
        return objectData;

    }

    /**
     * Generate data for flow load chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowLoadChart(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            Date startDate = new Date();
            Date endDate = new Date();
            String interval = null;
            String groupBy = null;
            String boardItemsFilter = "";
            // Unlike the velocity chart, an absent radioTypeSelection becomes an empty string here
            // rather than null.
            String radioTypeSelection ="";
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            // Request dates are used only when the interval is exactly "days"; for any other
            // interval both dates stay at the current time. The isValid check runs before equals,
            // so a null interval never reaches equals.
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate")) && PropertyValidator.isValid(interval) && interval.equals("days")) {
                // The text must match the "d MMM yyyy" pattern: day, abbreviated month name,
                // four-digit year. Text that does not match throws ParseException, which the catch
                // below turns into an empty result.
                startDate = dateFormat.parse((String) requestStr.get("startDate"));
                endDate = dateFormat.parse((String) requestStr.get("endDate"));
            }
            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }

            if (PropertyValidator.isValid(requestStr.get("radioTypeSelection"))) {
                radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            }

            Map<String,String> itemTags = new HashMap<>();
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String,String>)requestStr.get("itemtags");
            }
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            // startStatus and endStatus are required. A missing key makes the loop throw, and the
            // method returns an empty map.
            List<String> activeStatusIds = (List<String>) requestStr.get("startStatus");
            List<String> individualActiveIds = new ArrayList<>();
            for (String s : activeStatusIds) {
                String[] splitIds = s.split(",");
                Collections.addAll(individualActiveIds, splitIds);
            }
            List<String> waitingStatusIds = (List<String>) requestStr.get("endStatus");
            List<String> individualWaitingIds = new ArrayList<>();
            for (String s : waitingStatusIds) {
                String[] splitIds = s.split(",");
                Collections.addAll(individualWaitingIds, splitIds);
            }
            itemData = timeSeriesRepository.getFlowLoad(sessionBoard, sessionBoardIds, tenant, individualActiveIds, individualWaitingIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate, boardItemsFilter, dashboard, itemTags, radioTypeSelection);

            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowLoadChart()" + StringUtils.getTraceString(e));
        }
        return objectData;
    }

    /**
     * Generate data for flow distribution chart
     *
     * @param requestStr
     * @return Map<String, Object>
     * @throws Exception
     */
    @Override
    public Map<String, Object> createDataForFlowDistributionChart(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> objectData = new HashMap<String, Object>();
        try {
            String tenant = "";
            List<String> selectedIssueType = (List<String>) requestStr.get("issueType");
            Date startDate = new Date();
            Date endDate = new Date();
            String interval = null;
            String groupBy = null;
            String yAxis = null;
            String boardItemsFilter = "";
            String radioTypeSelection ="";
            Map<String, String> issueTypeMap = new HashMap<>();
            if (requestStr.get("interval") != null) {
                interval = (String) requestStr.get("interval");
            }
            if (requestStr.get("yAxis") != null) {
                yAxis = (String) requestStr.get("yAxis");
            }
            String sessionBoardIds = (String) requestStr.get("sessionBoardId");
            if (PropertyValidator.isValid(requestStr.get("tenant"))) {
                tenant = (String) requestStr.get("tenant");
            }
            if (requestStr.get("groupBy") != null) {
                groupBy = (String) requestStr.get("groupBy");
            }
            if (PropertyValidator.isValid(requestStr.get("startDate")) && PropertyValidator.isValid(requestStr.get("endDate")) && PropertyValidator.isValid(interval) && interval.equals("days")) {
                startDate = dateFormat.parse((String) requestStr.get("startDate"));
                endDate = dateFormat.parse((String) requestStr.get("endDate"));
            }
            if (PropertyValidator.isValid(requestStr.get("issueTypeMap"))) {
                issueTypeMap = (Map<String, String>) requestStr.get("issueTypeMap");
            }

            if (PropertyValidator.isValid(requestStr.get("boardItemsFilter"))) {
                boardItemsFilter = (String) requestStr.get("boardItemsFilter");
            }
            if (PropertyValidator.isValid(requestStr.get("radioTypeSelection"))) {
                radioTypeSelection = (String) requestStr.get("radioTypeSelection");
            }

            Map<String, String> itemTags = new HashMap<>();
            if (PropertyValidator.isValid(requestStr.get("itemtags"))) {
                itemTags = (Map<String, String>) requestStr.get("itemtags");
            }
            Query query = new Query(Criteria.where("_id").is(new ObjectId(sessionBoardIds)));
            query.fields().include("session");
            query.fields().include("teams");
            query.fields().include("creationDate");
            SessionBoard sessionBoard = mongoTemplate.findOne(query, SessionBoard.class);
            fillBoardStatuses(sessionBoard);
            String dashboardKey = (String) requestStr.get("dashboardId");
            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("_id");
            queryForDashboard.fields().include("globalColorsMap");
            Dashboard dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);
            Map<String, Object> itemData = new HashMap<>();
            List<Status> statusList = sessionBoard.getSession().getItemWorkFlow().getStatuses();
            // distributionStatus is required in the same way. A missing key yields an empty result
            // through the catch.
            List<String> activeStatusIds = (List<String>) requestStr.get("distributionStatus");
            List<String> individualActiveIds = new ArrayList<>();
            for (String str : activeStatusIds) {
                String[] ids = str.split(",");
                for (String id : ids) {
                    individualActiveIds.add(id);
                }
            }
            itemData = timeSeriesRepository.getFlowDistribution(sessionBoard, sessionBoardIds, tenant, individualActiveIds, statusList, interval, selectedIssueType, groupBy, startDate, endDate, yAxis, issueTypeMap, boardItemsFilter, dashboard, itemTags, radioTypeSelection);
            objectData = itemData;
        } catch (Exception e) {
            LOGGER.error("Error processing createDataForFlowDistributionChart()" + StringUtils.getTraceString(e));
        }
        return objectData;
    }

    /**
     * Method to adjust time with timezone
     *
     * @param dateMillis
     * @param time
     * @param timeZone
     * @return long
     */
    private long adjustTimeWithTimezone(long dateMillis, String time, String timeZone) throws ParseException {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Only the parsing formatter gets the target zone. The calendar day is read in the JVM
        // default zone, then paired with the clock time in timeZone. For example, "yyyy-MM-dd"
        // plus " 09:30" gives the instant of 09:30 on that day in timeZone. An unrecognised zone
        // ID makes TimeZone fall back to GMT. The time must be in "HH:mm" form or parse throws.
        dateTimeFormatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date date = new Date(dateMillis);
        String dateOnly = dateFormatter.format(date);
        Date newDateTime = dateTimeFormatter.parse(dateOnly + " " + time);
        return newDateTime.getTime();
    }

	/**
	 * Builds completed-stories chart data for one sprint of a session board. Each active team gets
	 * a date window, per-team helpers fill the shared maps, and one tracking step then writes the
	 * result map.
	 */
	@Override
	@SuppressWarnings("unchecked")
    public Map<String,Object> createDataForCompletedStories(Map<String,Object> request) throws Exception{
		
		Object selectedBoardSprint = request.get("selectedBoardSprint");
	    BoardSprintCriteria sprintMap = null;
		
		// The sprint arrives either as a typed object or as a Map, such as parsed JSON. Any other
		// value, including none, leaves sprintMap null, and getId below throws
		// NullPointerException.
		if (selectedBoardSprint instanceof BoardSprintCriteria) {
            // If it's already a BoardSprintCriteria object
			sprintMap = (BoardSprintCriteria) selectedBoardSprint;
        } else if (selectedBoardSprint instanceof Map) {
            // If it's a Map, convert it to BoardSprintCriteria object
            Map<String, Object> sprintMapData = (Map<String, Object>) selectedBoardSprint;
            ObjectMapper objectMapper = new ObjectMapper();
            // Keys with no matching BoardSprintCriteria property are skipped instead of failing
            // the conversion.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            sprintMap = objectMapper.convertValue(sprintMapData, BoardSprintCriteria.class);
        
		}
		
		List<String> selectedIssueType = (List<String>) request.get("issueType");
		
		Map<String,Object> completedStories = new HashMap<>();
		Map<String,Object> tempStories = new HashMap<>();
		Object selectedOldBoard = request.get("selectedBoard");
		Object id = sprintMap.getId();
		Object sessionBoardId = null;
		SessionBoard sessionBoardProp = null;
		// When present, showCriteria must be a Boolean or the cast throws. Its false default
		// selects item counts.
		Boolean showCriteria=false;
		Map<String,String> teamAndColorList=new HashMap<>();
		Map<String,String> teamAndLabelList=new HashMap<>();
		Map<String,String> teamIdAndNameList=new HashMap<>();
		List<TeamSprintVelocity> teamSprintVelocity=null;
		if(request.get("sessionBoardId")!= null) {
			sessionBoardId =  request.get("sessionBoardId");
		}
		if(request.get("showCriteria")!=null)
            showCriteria=(Boolean)request.get("showCriteria");
		// A string id in valid ObjectId hex form is passed on as an ObjectId, and other ids stay
		// as given. The velocity lookup uses toString, which yields the same hex text either way.
		if (id instanceof String && ObjectId.isValid((String) id)) {
            id = new ObjectId((String) id);
        }
	    // Without sessionBoardId, sessionBoardProp and teamSprintVelocity stay null, and reading
	    // the board's teams below throws NullPointerException. The id is in effect required.
	    if(sessionBoardId != null) {
			
			sessionBoardProp =  sessionBoardRepository.findById(sessionBoardId.toString());
			String sprintId = id != null ? id.toString() : null;
			teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardIdAndSprintId(
					sessionBoardId.toString(), sprintId);
			
		}
		// Get Criteria start Date & end date
		String startDateObj 		 	= sprintMap.getStartDate().toString();
		// Start and end must render through toString as plain epoch milliseconds. Anything else
		// throws NumberFormatException.
		long startDateMillis		 	= Long.parseLong(startDateObj);
		String endDateObj 		 		= sprintMap.getEndDate().toString();
		long endDateMillis			 	= Long.parseLong(endDateObj);
		Date startDate 						= new Date(startDateMillis);
		Date endDate 							= new Date(endDateMillis);
		// Moves the sprint end to 23:59:59.999 of the same calendar day in the JVM default zone,
		// so the whole last day is inside the window. For example, an end at 10:15 becomes
		// 23:59:59.999 that day.
		Calendar calendar 				= Calendar.getInstance();
		calendar.setTime(endDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		endDate = calendar.getTime();
		List<String> selectedStatusIds 		= new ArrayList<>();
		// Without a list that passes validation, the status filter stays empty.
		if(PropertyValidator.isValid((List<String>)request.get("selectedStatusIds"))){
				selectedStatusIds = (List<String>)request.get("selectedStatusIds");
		}
		// Each entry may hold several comma-separated ids, so ["a,b", "c"] becomes [a, b, c].
		// Parts are not trimmed, so "a, b" yields " b".
		List<String> individualSelectedStatusIds = new ArrayList<>();
		for (String selectedStatusId : selectedStatusIds) {
		    String[] ids = selectedStatusId.split(",");
		    for (String id1 : ids) {
		        individualSelectedStatusIds.add(id1);
		    }
		}
		
		//to store committed story points data
		Map<String,List<String>> committedStoriesBeforeSprint = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> committedStoriesBeforeSprintStoryPoints = new HashMap<String,Map<String,Double>>();
		
		//to store scope change story points data
		Map<String,List<String>> scopeChangeAddedItems = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> scopeChangeAddedItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		Map<String,List<String>> beforeSprintAndScopeChangeAddedCombined = new HashMap<String,List<String>>();
		Map<String,List<String>> scopeChangeRemovedItems=new HashMap<>();
		Map<String,Map<String,Double>> scopeChangeRemovedItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		
		// to store delivered story points data
		Map<String,List<String>> deliveredCommittedStoriesBeforeSprint = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> deliveredCommittedStoriesBeforeSprintStoryPoints = new HashMap<String,Map<String,Double>>();
		Map<String,List<String>> updatedScopeChangeAddedItems = new HashMap<String,List<String>>(); 
		Map<String,List<String>> deliveredScopeChange = new HashMap<String,List<String>>();
		Map<String,Map<String,Double>> deliveredScopeChangeStoryPoints = new HashMap<String,Map<String,Double>>();	
		
		Map<String,List> scopeChangeTeamItems = new HashMap<String,List>();
		Map<String,Map<String,Double>> scopeChangeTeamItemsStoryPoints = new HashMap<String,Map<String,Double>>();
		//Chart rendering data
		Map<String,Double> committedDeliveredTracking = new HashMap<String,Double>();
		Map<String,String> committedDelivered = new HashMap<>();
		Map<String,String> committedAndScopeChangeTotal = new HashMap<>();
		Map<String,Double> scopeChangeDeliveredTracking = new HashMap<String,Double>();
		Map<String,String> scopeChngeDelivered = new HashMap<>();
		Map<String,Double> committedTeamsData = new HashMap<>();
		Map<String,Double> scopeChangeAdded = new HashMap<>();
		Map<String,Double> scopeChangeRemoved = new HashMap<>();
		Set<String> allTeams = new HashSet<>();
		Map<String,String> scopeChangeDelivered=new HashMap<>();
		Map<String,Double> totalScope=new HashMap<>();
		//Teams data
		List<Team> teams 					   	= sessionBoardProp.getTeams();
		Map<String, Map<String, Object>> teamDateMap = new HashMap<>();
		// Only non-null, titled, non-archived teams get a window. The map is keyed by title, so a
		// later team with the same title replaces the earlier one, and only the later one is
		// computed.
		if(teams.size()>0 ) {
		    for(Team team : teams) {
				if(team!=null && team.getTitle()!=null && startDate!=null && endDate!=null &&!team.isArchive()) {
					Map<String, Object> dateMap = new HashMap<>();
					dateMap.put("startDate", startDate);
					dateMap.put("endDate", endDate);
					dateMap.put("teamId", team.getId());
					teamDateMap.put(team.getTitle(), dateMap);
				}
			}
	
		}
		// An empty velocity result takes the else branch, where dates come from the board's
		// timezone settings instead of per-team records.
		if(teamSprintVelocity.size()>0) {
			
			// Teams with no matching velocity record keep the sprint start and the end-of-day end
			// set when teamDateMap was built.
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
				 String teamName = entry.getKey();
	         	 Map<String, Object> dateMap = entry.getValue();
		            
		            // Get startDate and endDate for the current team
		            Date currentStartDate = (Date) dateMap.get("startDate");
		            Date currentEndDate = (Date) dateMap.get("endDate");
		            Object teamId = dateMap.get("teamId");
		            // Iterate through the sprint velocities to find a matching team by ID
		            for (TeamSprintVelocity sprintVelocity : teamSprintVelocity) {
		                String sprintVelocityTeamId = sprintVelocity.getTeamId();
		                // The board team's id is compared by equals with the record's string team
		                // id, so both must carry the same text for a match.
		                if (!teamId.equals(sprintVelocityTeamId)) {
		                    continue;
		                }
	
		                // Extract lastBaseLineDate and lastSpillOverDate
		                Date lastBaseLineDate = sprintVelocity.getLastBaseLineDate();
		                Date lastSpillOverDate = sprintVelocity.getLastSpillOverDate();
	
		                // Check if lastBaseLineDate is valid
		                if (lastBaseLineDate != null && !lastBaseLineDate.after(currentEndDate)) {
		                	// The baseline date replaces the team's start only when it falls on or
		                	// before the end-of-day sprint end. Only then does a non-null
		                	// spill-over date replace the end. When the baseline is absent or
		                	// later than the end, the spill-over date is ignored as well.
		                	if(lastBaseLineDate != null) {
		                		currentStartDate = lastBaseLineDate;
		                	}
		                	if(lastSpillOverDate != null) {
		                		currentEndDate = lastSpillOverDate;
		                	}
		                } 
		                // Only the first velocity record whose team id matches is used. The loop
		                // stops there even when that record's baseline date was rejected, so any
		                // later record for the same team is never read.
		                break;
		            }
      
            // Update the dateMap with the potentially modified startDate and endDate
            dateMap.put("startDate", currentStartDate);
            dateMap.put("endDate", currentEndDate);
		}
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
	            String teamName = entry.getKey();
	            Map<String, Object> dateMap = entry.getValue();
	            Date startDateVelocity = (Date) dateMap.get("startDate");
	            Date endDateVelocity = (Date) dateMap.get("endDate");
	            // Team ids are held as strings and turned into ObjectId here. An id that is not a
	            // String throws ClassCastException, and a string that is not a valid ObjectId
	            // makes the constructor throw IllegalArgumentException. Either one aborts the
	            // whole request.
	            Object teamId = new ObjectId((String) dateMap.get("teamId"));
				
				// True accumulates story points, which also fills tempStories and the story-point
				// maps. False counts items only.
				if(showCriteria)
				{
				completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
						teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
						beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
						deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
						deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams,
    						scopeChangeTeamItems,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
               
              }
				
             
			}
			// Runs once, after every team has been added into the shared maps, so it must stay
			// outside the team loop. Its variant must match the one chosen per team above, because
			// each reads the maps the other leaves empty.
			if(showCriteria)
			{
			itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints,scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}else {
			itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}
		}else {
			// With no velocity records and timezone enabled, every team gets the same adjusted
			// window. It is computed from the raw sprint millis, not from the end-of-day endDate.
			if(sessionBoardProp.getTzEnabled()) {
				String timeZone = null;
				if(sessionBoardProp.getTzSite() != null) {
		            timeZone = sessionBoardProp.getTzSite().getTimeZone();
				}
	            // A board without a site, or with an empty zone id, falls back to the JVM default
	            // zone id.
	            if (timeZone == null || timeZone.isEmpty()) {
				    timeZone = TimeZone.getDefault().getID();
				}
	            String tzStartTime = sessionBoardProp.getTzStartTime();
				String tzEndTime = sessionBoardProp.getTzEndTime();
				long adjustedStartDateMillis = adjustTimeWithTimezone(startDateMillis, tzStartTime, timeZone);
				long adjustedEndDateMillis = adjustTimeWithTimezone(endDateMillis, tzEndTime, timeZone);
				
				
				for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
					
		            String teamName = entry.getKey();
		            Map<String, Object> dateMap = entry.getValue();
		            
		            Date currentStartDate = (Date) dateMap.get("startDate");
		            Date currentEndDate = (Date) dateMap.get("endDate");
		            
		            if (currentStartDate != null && currentEndDate != null) {
		            	dateMap.put("startDate", new Date(adjustedStartDateMillis));
		                dateMap.put("endDate", new Date(adjustedEndDateMillis));
		            }
				}
				for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
					
		            String teamName = entry.getKey();
		            Map<String, Object> dateMap = entry.getValue();
		            Date startDateVelocity = (Date) dateMap.get("startDate");
		            Object teamId = new ObjectId((String) dateMap.get("teamId"));
		            Date endDateVelocity = (Date) dateMap.get("endDate");
					
					if(showCriteria)
					{
					completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
							teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
							beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
							deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
							deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
					}else {
	            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
	    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
	    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams, scopeChangeTeamItems, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
	                       
	                      }
					
	             
				}
	            
				if(showCriteria)
				{
				itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
				itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}
			}else {
			// Timezone disabled: each team keeps the sprint start and the end-of-day end.
			for (Map.Entry<String, Map<String, Object>> entry : teamDateMap.entrySet()) {
				
	            String teamName = entry.getKey();
	            Map<String, Object> dateMap = entry.getValue();
	            Date startDateVelocity = (Date) dateMap.get("startDate");
	            Date endDateVelocity = (Date) dateMap.get("endDate");
	            Object teamId = new ObjectId((String) dateMap.get("teamId"));
				
				if(showCriteria)
				{
				completedStoriesStoryPointsCalculation(tempStories, teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList,
						teamAndColorList, committedStoriesBeforeSprint, committedStoriesBeforeSprintStoryPoints, endDateVelocity, scopeChangeAddedItems, scopeChangeAddedItemsStoryPoints,
						beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems, scopeChangeRemovedItemsStoryPoints, individualSelectedStatusIds,
						deliveredCommittedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprintStoryPoints, updatedScopeChangeAddedItems, deliveredScopeChange,
						deliveredScopeChangeStoryPoints, completedStories,allTeams, scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData,scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
				}else {
	            completedStoriesItemCalculation(teamIdAndNameList, teamName, teamId, sessionBoardId, id, startDateVelocity, selectedIssueType, teamAndLabelList, teamAndColorList,
	    						committedStoriesBeforeSprint, endDateVelocity, scopeChangeAddedItems, beforeSprintAndScopeChangeAddedCombined, scopeChangeRemovedItems,
	    						individualSelectedStatusIds, deliveredCommittedStoriesBeforeSprint, updatedScopeChangeAddedItems, deliveredScopeChange, completedStories,allTeams, scopeChangeTeamItems, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);

	                       
	                      }
				
             
			}
            
			if(showCriteria)
			{
			itemStoryPointsTrackingComputationCompletedStories(scopeChangeAddedItems, scopeChangeRemovedItems, deliveredScopeChange, deliveredCommittedStoriesBeforeSprint, committedStoriesBeforeSprint, tempStories,teamIdAndNameList,teamAndLabelList,teamAndColorList,committedStoriesBeforeSprintStoryPoints,scopeChangeAddedItemsStoryPoints,scopeChangeRemovedItemsStoryPoints,deliveredCommittedStoriesBeforeSprintStoryPoints,deliveredScopeChangeStoryPoints,completedStories,allTeams,scopeChangeTeamItems, scopeChangeTeamItemsStoryPoints, scopeChangeDelivered,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}else {
			itemTrackingComputationCompletedStories(completedStories,allTeams,teamAndColorList,teamAndLabelList,teamIdAndNameList,scopeChangeAddedItems, scopeChangeRemovedItems, scopeChangeTeamItems, deliveredScopeChange,scopeChangeDelivered, committedStoriesBeforeSprint, deliveredCommittedStoriesBeforeSprint,committedAndScopeChangeTotal,committedTeamsData, scopeChangeAdded,scopeChangeRemoved,scopeChangeDeliveredTracking,committedDeliveredTracking,committedDelivered,scopeChngeDelivered);
			}
		}
		}
		// Holds whatever the helpers put in. When no team qualifies, the tracking step still runs,
		// over empty maps.
		return completedStories;
	}

	/**
	 * Replaces team ids with team titles in the completed story data, computes
	 * scope-change and commitment tracking figures per team and stores the
	 * results back into the completed story data.
	 */
	private void itemTrackingComputationCompletedStories(Map<String, Object> completedStories, Set<String> allTeams, Map<String, String> teamAndColorList, Map<String, String> teamAndLabelList, Map<String, String> teamIdAndNameList, Map<String, List<String>> scopeChangeAddedItems, Map<String, List<String>> scopeChangeRemovedItems, Map<String, List> scopeChangeTeamItems, Map<String, List<String>> deliveredScopeChange, Map<String, String> scopeChangeDelivered, Map<String, List<String>> committedStoriesBeforeSprint, Map<String, List<String>> deliveredCommittedStoriesBeforeSprint, Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData, Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved, Map<String, Double> scopeChangeDeliveredTracking, Map<String,Double> committedDeliveredTracking, Map<String,String> committedDelivered, Map<String,String> scopeChngeDelivered) {

		// Every entry whose value is a Map contributes its keys as team ids, including entries
		// that are not per-team data.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
            String outerKey = entry.getKey();
            Object nestedMapObject = entry.getValue(); // Get the nested map object

            if (nestedMapObject instanceof Map) {
            	@SuppressWarnings("unchecked")
                Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;
                allTeams.addAll(nestedMap.keySet());
            }
        }

		for (String teamId : allTeams) {
			// new ObjectId throws IllegalArgumentException unless teamId is a valid 24-hex-digit
			// id, so every key of every nested map must be one at this point.
			Query teamQuery = new Query(Criteria.where("_id").is(new ObjectId(teamId)));
			teamQuery.fields().include("title").include("color").include("label");

			Team teamEntity = mongoTemplate.findOne(teamQuery, Team.class, "team");

			if (teamEntity != null) {
				String title = teamEntity.getTitle();
				String color = teamEntity.getColor(); // Get the color
				String label = teamEntity.getLabel();
				// These two maps are keyed by title, so for a duplicated title only the first
				// team's color and label are kept.
				teamAndColorList.putIfAbsent(title, color); // Store title and color
				teamAndLabelList.putIfAbsent(title, label);
				teamIdAndNameList.putIfAbsent(teamId, title);

			} else {
				// An unknown id stays in allTeams and in the nested maps under its raw id.
				System.out.println("No team found for teamId: " + teamId);
			}
		}

		// Putting a value under a key that already exists is not a structural change, so replacing
		// entries while iterating does not throw ConcurrentModificationException. Adding a new key
		// here would.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue(); // Get the nested map object

			if (nestedMapObject instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;

				// Create a new map to hold team titles instead of IDs
				Map<String, List<String>> newNestedMap = new HashMap<>();

				for (Map.Entry<String, List<String>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey(); // This is the team ID
					List<String> storyList = nestedEntry.getValue(); // This is the list of stories

					// Convert teamId to teamName if it exists in teamIdAndNameList
					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId); // Get Team Name
						// If two ids map to the same title, the list seen later in HashMap order
						// replaces the earlier one.
						newNestedMap.put(teamName, storyList); // Store teamName -> List of stories
					} else {
						newNestedMap.put(teamId, storyList); // Keep as is if no mapping found
					}
				}

				// Replace the original nested map with the new one
				completedStories.put(outerKey, newNestedMap);
			}

		}
		// Reassigning these parameters does not change the caller's maps. The lookups must come
		// after the renaming so their keys are titles. Each of these five keys must be present
		// with a Map value, otherwise the getOrDefault calls below throw NullPointerException.
		scopeChangeAddedItems = null;
		scopeChangeAddedItems = (Map<String, List<String>>) completedStories.get("scopeChangeAddedItems");

		scopeChangeRemovedItems = null;
		scopeChangeRemovedItems = (Map<String, List<String>>) completedStories.get("scopeChangeRemovedItems");

		deliveredScopeChange = null;
		deliveredScopeChange = (Map<String, List<String>>) completedStories.get("deliveredScopeChange");

		committedStoriesBeforeSprint = null;
		committedStoriesBeforeSprint = (Map<String, List<String>>) completedStories.get("committedStoriesBeforeSprint");

		deliveredCommittedStoriesBeforeSprint = null;
		deliveredCommittedStoriesBeforeSprint = (Map<String, List<String>>) completedStories
				.get("deliveredCommittedStoriesBeforeSprint");

		// allTeams is rebuilt with titles so its entries match the renamed nested maps. Teams
		// sharing a title collapse into one entry.
		Set<String> updatedTeams = new HashSet<>();
		for (String teamId : allTeams) {
			if (teamIdAndNameList.containsKey(teamId)) {
				String teamName = teamIdAndNameList.get(teamId);
				updatedTeams.add(teamName);
			} else {
				updatedTeams.add(teamId); // Keep the original if no mapping exists
			}
		}

		// Update allTeams with names
		allTeams.clear();
		allTeams.addAll(updatedTeams);

		for (String team : allTeams) {
	        List<String> addedItems = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());
	        List<String> removedItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

	        // Filter out removed items from added items
	        List<String> filteredItems = new ArrayList<>();
	        for (String item : addedItems) {
	            // An added item that also appears in the removed list is dropped. Repeated added
	            // items are kept once per occurrence.
	            if (!removedItems.contains(item)) {
	                filteredItems.add(item);
	            }
	        }

	        // Store filtered items in the scopeChangeTeamItems map
	        scopeChangeTeamItems.put(team, filteredItems);
	    }

		// Loop through each team and calculate totalScopeChangeDelivered/totalScopeChangeCommitted
		for (String team : allTeams) {
		    List<String> committedScopeChangeStories = scopeChangeTeamItems.getOrDefault(team, new ArrayList<>());
		    List<String> deliveredScopeChangeStories = deliveredScopeChange.getOrDefault(team, new ArrayList<>());
		    // Calculate the counts AFTER filtering (not before)
		    int totalScopeChangeCommitted = committedScopeChangeStories.size();
		    int totalScopeChangeDelivered = deliveredScopeChangeStories.size();

		    // Format as "delivered/committed"
		    String delivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;

		    // Store result
		    scopeChangeDelivered.put(team, delivered);
		}

		for (String team : allTeams) {
		    // Get committed stories before sprint
		    List<String> committedStories = committedStoriesBeforeSprint.getOrDefault(team, new ArrayList<>());
		    List<String> deliveredStories = deliveredCommittedStoriesBeforeSprint.getOrDefault(team, new ArrayList<>());

		    // Get scope change stories AFTER filtering (but don't recalculate removal)
		    List<String> committedScopeChangeStories = scopeChangeTeamItems.getOrDefault(team, new ArrayList<>());
		    List<String> committedScopeChangeAddedStories = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());

		    List<String> deliveredScopeChangeStories = deliveredScopeChange.getOrDefault(team, new ArrayList<>());
		    List<String> removedScopeChangeItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

		    // Count items
		    int totalScopeChangeCommitted = committedScopeChangeStories.size();
		    int totalAddedScopeChangeCommittedItems= committedScopeChangeAddedStories.size();
		    int totalScopeChangeDelivered = deliveredScopeChangeStories.size();
		    int totalRemovalScopeChange = removedScopeChangeItems.size();
		    int totalCommitted = committedStories.size();
		    int totalDelivered = deliveredStories.size();

		    // Calculate totals
		    String deliveredWithChange = totalDelivered + totalScopeChangeDelivered + "/" + (totalScopeChangeCommitted + totalCommitted);
		    String delivered = totalDelivered + "/" + totalCommitted;
		    String scopeChgDelivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;

		    // Calculate percentages
		    double percentage = totalCommitted > 0 ? ((double) totalDelivered / totalCommitted) * 100 : 0;
		    double totalItemCompleted = (double) (totalDelivered + totalScopeChangeDelivered);
		    // This denominator uses the raw added count minus the removed count, not the filtered
		    // list used above. Committed 10, added 4, removed 1, delivered 8, scope delivered 2
		    // gives 10 / 13 * 100, about 76.9.
		    double totalItemsCommittedAndScopeChange = (double) totalAddedScopeChangeCommittedItems + totalCommitted - totalRemovalScopeChange;
		    double percentageWithChange = totalItemsCommittedAndScopeChange > 0 ? (totalItemCompleted / totalItemsCommittedAndScopeChange) * 100 : 0;

		    // Store results
		    committedAndScopeChangeTotal.put(team, deliveredWithChange);

		    // Counts use the unfiltered lists, and a team with no entry gets 0.0.
		    if (committedStoriesBeforeSprint.containsKey(team)) {
		        committedTeamsData.put(team, (double) committedStoriesBeforeSprint.get(team).size());

		    } else {
		        committedTeamsData.put(team, 0.0);
		    }

		    if (scopeChangeAddedItems.containsKey(team)) {
		        scopeChangeAdded.put(team, (double) scopeChangeAddedItems.get(team).size());
		    } else {
		        scopeChangeAdded.put(team, 0.0);
		    }

		    if (scopeChangeRemovedItems.containsKey(team)) {
		        scopeChangeRemoved.put(team, (double) scopeChangeRemovedItems.get(team).size());
		    } else {
		        scopeChangeRemoved.put(team, 0.0);
		    }

		    scopeChangeDeliveredTracking.put(team, percentageWithChange);
		    committedDeliveredTracking.put(team, percentage);
		    committedDelivered.put(team, delivered);
		    scopeChngeDelivered.put(team, scopeChgDelivered);
		}

		// The caller's maps are stored as they are, so the same objects are reachable through
		// completedStories.
		completedStories.put("committedDeliveredTracking", committedDeliveredTracking);
		completedStories.put("committedDelivered", committedDelivered);
		completedStories.put("committedAndScopeChangeTotal", committedAndScopeChangeTotal);
		completedStories.put("scopeChangeDeliveredTracking", scopeChangeDeliveredTracking);
		completedStories.put("scopeChngeDelivered", scopeChngeDelivered);
		completedStories.put("scopeChangeRemoved", scopeChangeRemoved);
		completedStories.put("scopeChangeAdded", scopeChangeAdded);
		completedStories.put("committedTeamsData", committedTeamsData);
		completedStories.put("teams", allTeams);
		completedStories.put("teamAndColorList", teamAndColorList);
		completedStories.put("teamAndLabelList", teamAndLabelList);

	

	}

	private Item findItemById(List<Item> items, String itemId) {
	    for (Item item : items) {
	        // Returns the first item whose id string equals itemId, or null if none does.
	        if (item.getId().toString().equals(itemId)) {
	            return item;
	        }
	    }
	    return null; // Return null if not found
	}

    /**
     * Builds the sprint's committed, scope-added, scope-removed and delivered user-story lists for
     * one team and one container (processedId), using the itemTimeSeries events, and writes them
     * into the maps passed in. Every output map is keyed by team id string and holds item ids
     * without duplicates. Lists already in a map are extended, not replaced. The queries treat
     * startDate and endDate as inclusive bounds.
     */
    private void completedStoriesItemCalculation(Map<String, String> teamIdAndNameList,
            String teamNameSprint, Object teamIdSprint,
            Object sessionBoardId, Object processedId, Date startDate, List<String> selectedIssueType,
            Map<String, String> teamAndLabelList, Map<String, String> teamAndColorList,
            Map<String, List<String>> committedStoriesBeforeSprint, Date endDate,
            Map<String, List<String>> scopeChangeAddedItems,
            Map<String, List<String>> beforeSprintAndScopeChangeAddedCombined,
            Map<String, List<String>> scopeChangeRemovedItems,
            List<String> individualSelectedStatusIds,
            Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
            Map<String, List<String>> updatedScopeChangeAddedItems,
            Map<String, List<String>> deliveredScopeChange,
            Map<String, Object> completedStories,
            Set<String> allTeams,
            Map<String, List> scopeChangeTeamItems,
            Map<String, String> scopeChangeDelivered,
            Map<String, String> committedAndScopeChangeTotal,
            Map<String, Double> committedTeamsData,
            Map<String, Double> scopeChangeAdded,
            Map<String, Double> scopeChangeRemoved,
            Map<String, Double> scopeChangeDeliveredTracking,
            Map<String, Double> committedDeliveredTracking,
            Map<String, String> committedDelivered,
            Map<String, String> scopeChngeDelivered) {

        long startTime = System.nanoTime();
        // Committed means an event at or before startDate that placed the item in this container
        // for this team. Each dotted teamContainers condition may be met by a different element of
        // the array.
        BasicDBObject query = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("changes.teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$lte", startDate));

        // Get the MongoDB collection
        DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursor = collection.find(query);

        // Set to store unique item IDs
        Set<String> itemIdsCommit = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursor.hasNext()) {
            // This first pass only gathers ids, so the item types can be fetched in one query
            // rather than one per event.
            BasicDBObject document = (BasicDBObject) cursor.next();
            String itemId = document.getString("itemId");
            itemIdsCommit.add(itemId);
        }

        // Retrieve the type fields from the item collection based on itemId
        Query itemQueryForCommit = new Query(Criteria.where("_id").in(itemIdsCommit).and("archive")
                .in(true, false));
        itemQueryForCommit.fields().include("type").include("jiraIssueTypeId").include("tfsItemType");

        // Only the type fields are loaded, and those are all isValidIssueTypes and getType read
        // here. The archive $in(true, false) condition also drops items whose archive field is
        // missing or not boolean.
        List<Item> itemsForCommit = mongoTemplate.find(itemQueryForCommit,
                Item.class, "item");

        // Create a map for quick lookup of item by ID
        Map<String, Item> itemMap = new HashMap<>();
        for (Item item : itemsForCommit) {
            // Keyed by the id's string form so it matches the itemId strings stored on the events.
            itemMap.put(item.getId().toString(), item);
        }

        // Iterate over the cursor to process each document
        cursor = collection.find(query);
        // A DBCursor cannot be rewound, so the query is run again for the second pass.
        while (cursor.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursor.next();
            String itemId = document.getString("itemId");

            // Find the corresponding item for the itemId
            Item item = itemMap.get(itemId);
            if (item != null) {
                // A null or empty selection accepts every issue type.
                if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                    // Proceed without checking the type if selectedIssueType is null or empty
                } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                    boolean isTypeValid = isValidIssueTypes(item, selectedIssueType);
                    if (!isTypeValid) {
                        continue;
                    }
                }

                // Only UserStory items are counted.
                if (item.getType().equals("UserStory")) {
                    // Extract teamContainers array
                    BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

                    // Get the last element of the array
                    BasicDBObject lastTeamContainer = null;
                    if (teamContainers != null && !teamContainers.isEmpty()) {
                        // The last teamContainers entry is taken as the item's current team. The
                        // item is filed under that team's id, which need not be teamIdSprint.
                        lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
                        BasicDBObject container = lastTeamContainer;
                        BasicDBObject team = (BasicDBObject) container.get("team");
                        if (team != null) {
                            String teamId = team.getString("_id");
                            String teamTitle = teamId;
                            committedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                            // An item has many events, so the contains check keeps it once per
                            // team.
                            if (!committedStoriesBeforeSprint.get(teamTitle).contains(itemId)) {
                                committedStoriesBeforeSprint.get(teamTitle).add(itemId);
                            }
                        }
                    }
                }
            }
        }
        // Clone the map after the loop ends
        Map<String, List<String>> committedTempMap = new HashMap<>();
        // This is a deep snapshot. The removal loop below iterates this copy while deleting from
        // the lists in committedStoriesBeforeSprint. Iterating the live lists while removing from
        // them would throw ConcurrentModificationException.
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            committedTempMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        long endTime = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 2_500_000_000 ns logs as 2.5.
        double elapsedTime = (endTime - startTime) / 1_000_000_000.0;
        LOGGER.debug("Committed Items in -->" + elapsedTime);

        long startTime2 = System.nanoTime();

        // Aggregation pipeline to match criteria
        List<DBObject> aggregationPipelineComitRemove = new ArrayList<>();
        // Unlike the committed query, this match is not limited to the container or team. It takes
        // every event up to startDate that moved the item between team containers or archived it.
        DBObject matchStageComitRemove = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$lte", startDate))
                .append("$or", Arrays.asList(
                        new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
                        new BasicDBObject("changes.archive", true)
                )));
        aggregationPipelineComitRemove.add(matchStageComitRemove);

// Aggregation pipeline to group by itemId and get the first document for each group
        DBObject groupStageComitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
        // No sort precedes this group, so $first yields the first matching event in pipeline
        // order, not necessarily the earliest eventTime.
        aggregationPipelineComitRemove.add(groupStageComitRemove);

// Get the MongoDB collection
        DBCollection collection3CommitRemoval = mongoTemplate.getCollection("itemTimeSeries");

// Execute the first aggregation pipeline
        AggregationOutput outputFirstDoc = collection3CommitRemoval.aggregate(aggregationPipelineComitRemove);

// Map to store the first documents for each itemId
        Map<String, BasicDBObject> firstDocumentsMapComitRemove = new HashMap<>();

        // Iterate over the results of the first pipeline to collect the first information
        for (DBObject result : outputFirstDoc.results()) {
            // The group key is itemId, so _id is the item id string.
            String itemId = (String) result.get("_id");
            BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
            firstDocumentsMapComitRemove.put(itemId, firstDoc);
        }
        // Aggregation pipeline to find the latest document based on eventTime for each itemId
        List<DBObject> aggregationPipelineCommitRemoval2 = new ArrayList<>();
        // Both pipelines share one match stage, so first and latest documents are picked from the
        // same events.
        aggregationPipelineCommitRemoval2.add(matchStageComitRemove); // Re-use the same match stage

// Aggregation pipeline to sort by eventTime in descending order and group by itemId
        DBObject sortStageComitRemove = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
        // Sorting newest first makes the following $first return each item's latest event.
        aggregationPipelineCommitRemoval2.add(sortStageComitRemove);

        DBObject groupStage2CommitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("latestDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipelineCommitRemoval2.add(groupStage2CommitRemove);

// Execute the second aggregation pipeline
        AggregationOutput output2CommitRemove = collection3CommitRemoval.aggregate(aggregationPipelineCommitRemoval2);

// Map to store the latest documents for each itemId
        Map<String, BasicDBObject> latestDocumentsMapComitRemove = new HashMap<>();

// Iterate over the results of the second pipeline to collect the latest information
        for (DBObject result : output2CommitRemove.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
            latestDocumentsMapComitRemove.put(itemId, latestDoc);
        }

// Extract unique itemIds from the firstDocumentsMap
        Set<String> allItemIdsFromFirstDocumentComitRemove = firstDocumentsMapComitRemove.keySet();

// Fetch all items from the item collection based on the unique itemIds from firstDocumentsMap
        Query itemQueryDeliveredRemove = new Query(Criteria.where("_id").in(allItemIdsFromFirstDocumentComitRemove)
                .and("archive")
                .in(true, false));
        itemQueryDeliveredRemove.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType"); // Include only the type fields from the item collection

        List<Item> itemsDeliveredRemoved = mongoTemplate.find(itemQueryDeliveredRemove, Item.class, "item");

// Create a map for quick lookup of item by ID
        Map<String, Item> itemMapComitRemove = new HashMap<>();
        for (Item item : itemsDeliveredRemoved) {
            itemMapComitRemove.put(item.getId().toString(), item);
        }

        for (Map.Entry<String, List<String>> entry : committedTempMap.entrySet()) {
            String teamId = entry.getKey();
            List<String> itemIds = entry.getValue();
            // Only the sprint team's list is pruned; teamIdSprint is compared by its string form.
            if (teamId.equals(teamIdSprint.toString())) {
                for (String itemId : itemIds) {

                    // Find the corresponding item for the itemId
                    Item item = itemMapComitRemove.get(itemId);
                    if (item != null) {
                        if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                            // Proceed without checking the type if selectedIssueType is null or empty
                        } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                            boolean isTypeVlid = isValidIssueTypes(item, selectedIssueType);
                            if (!isTypeVlid) {
                                continue;
                            }
                        }
                        if (item.getType().equals("UserStory")) {
                            // Extract the latest information from the grouped documents
                            BasicDBObject firstDocument = firstDocumentsMapComitRemove.get(itemId);
                            BasicDBObject latestDocument = latestDocumentsMapComitRemove.get(itemId);
                            // Items lacking a first or latest move event stay committed.
                            if (firstDocument != null && latestDocument != null) {
                                String firstTeamId = extractTeamId(firstDocument);
                                String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
                                String latestTeamId = extractTeamId(latestDocument);
                                String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
                                Boolean latestArchive = extractArchiveStatus(latestDocument);
                                // An item whose latest move leaves it in this container,
                                // unarchived, stays committed whatever its earlier moves were.
                                if (Objects.equals(latestContainerId, processedId.toString()) && !latestArchive) {
                                    continue;
                                }

                                // Otherwise the item stays only if neither container nor team
                                // changed between the first and latest move and it is not
                                // archived. Every other outcome removes it. Example: first in
                                // container A with team T, latest in container B with team T,
                                // reaches the second branch and is removed.
                                if (Objects.equals(firstContainerId, latestContainerId) && !latestArchive) {
                                    if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                        continue;
                                    }
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                }

                                else if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                } else {
                                    committedStoriesBeforeSprint.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = committedStoriesBeforeSprint.get(teamId);
                                    if (items.contains(itemId)) {
                                        items.remove(itemId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        long endTime2 = System.nanoTime();
        double elapsedTime2 = (endTime2 - startTime2) / 1_000_000_000.0;
        LOGGER.debug("Committed Items removed in --> " + elapsedTime2 + " seconds");

        long startTime3 = System.nanoTime();
        // Scope added means placed in this container for this team during the sprint, from
        // startDate through endDate inclusive.
        DBObject query2 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate));

        DBCollection collection2 = mongoTemplate.getCollection("itemTimeSeries");
        DBCursor cursor2 = collection2.find(query2);

        // This is a list, so an id repeats once per event. Duplicates do no harm in the $in below
        // and are filtered by the contains check later.
        List<String> itemIdsForScopeAdded = new ArrayList<>();

        // Collect item IDs from the cursor
        while (cursor2.hasNext()) {
            DBObject document = cursor2.next();
            String itemId = (String) document.get("itemId");
            itemIdsForScopeAdded.add(itemId);
        }

        // Fetch item details in bulk
        Query itemQuery = new Query(Criteria.where("_id").in(itemIdsForScopeAdded).and("archive")
                .in(true, false));
        itemQuery.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType");
        List<Item> itemsForScopeAdded = mongoTemplate.find(itemQuery, Item.class, "item");

        // Process each document in the cursor
        for (DBObject document : cursor2) {
            // The for-each calls cursor2.iterator(), which in this driver returns a fresh copy of
            // the cursor. So the query runs again even though the while loop above consumed
            // cursor2.
            String itemId = (String) document.get("itemId");

            // Find the corresponding item for the itemId
            Item item = findItemById(itemsForScopeAdded, itemId);
            if (item != null) {
                if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                    // Proceed without checking the type if selectedIssueType is null or empty
                } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                    boolean isTypeVli = isValidIssueTypes(item, selectedIssueType);
                    if (!isTypeVli) {
                        continue;
                    }
                }
                if (item.getType().equals("UserStory")) {
                    // Extract teamContainers array
                    BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

                    // Get the last element of the array
                    BasicDBObject lastTeamContainer = null;
                    if (teamContainers != null && !teamContainers.isEmpty()) {
                        lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
                        BasicDBObject container = lastTeamContainer;
                        BasicDBObject team = (BasicDBObject) container.get("team");
                        if (team != null) {
                            String teamId = team.getString("_id");
                            String teamTitle = teamId;
                            scopeChangeAddedItems.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                            if (!scopeChangeAddedItems.get(teamTitle).contains(itemId)) {
                                scopeChangeAddedItems.get(teamTitle).add(itemId);
                            }
                        }
                    }
                }
            }
        }

        long endTime3 = System.nanoTime();
        double elapsedTime3 = (endTime3 - startTime3) / 1_000_000_000.0;
        LOGGER.debug("Scope Added Items in --> " + elapsedTime3 + " seconds");

        long startTime4 = System.nanoTime();

        // An item committed before the sprint is not also counted as added, and removeAll drops
        // every occurrence. Example: committed [a, b] and added [b, c] leaves added as [c].
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            List<String> committedItems = entry.getValue();

            if (scopeChangeAddedItems.containsKey(team)) {
                scopeChangeAddedItems.get(team).removeAll(committedItems);
            }
        }

// First, merge committedStoriesBeforeSprint into beforeSprintAndScopeChangeAddedCombined
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            // The combined list holds committed items first, then added ones, each once per team.
            beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());
            for (String item : entry.getValue()) {
                if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
                    beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
                }
            }
        }

// Then, merge scopeChangeAddedItems into beforeSprintAndScopeChangeAddedCombined
        for (Map.Entry<String, List<String>> entry : scopeChangeAddedItems.entrySet()) {
            String team = entry.getKey();
            beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());
            for (String item : entry.getValue()) {
                if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
                    beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
                }
            }
        }

        long endTime4 = System.nanoTime();
        double elapsedTime4 = (endTime4 - startTime4) / 1_000_000_000.0;
        LOGGER.debug("Process After Scope Added Items in --> " + elapsedTime4 + " seconds");

        long startTime5 = System.nanoTime();

// Iterate over beforeSprintAndScopeChangeAddedCombined (the combined list from committedStoriesBeforeSprint and scopeChangeAddedItems)
        List<String> itemIdsList = new ArrayList<>();
        // Add all values from the map to the list
        beforeSprintAndScopeChangeAddedCombined.values().forEach(itemIds1 -> itemIdsList.addAll(itemIds1));

// Aggregation pipeline to match criteria
        List<DBObject> aggregationPipeline = new ArrayList<>();
        // The first document comes from events up to endDate that placed the item in this
        // container and team. No sort precedes the group, so $first follows pipeline order.
        DBObject matchStage = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("itemId", new BasicDBObject("$in", itemIdsList)) // filter for itemIds present in the combined list
                .append("teamContainers", new BasicDBObject("$exists", true))
                .append("teamContainers.container._id", processedId)
                .append("teamContainers.team._id", teamIdSprint)
                .append("eventTime", new BasicDBObject("$lte", endDate))); // condition for eventTime <= endDate
        aggregationPipeline.add(matchStage);

// Aggregation pipeline to group by itemId and get the first document for each group
        DBObject groupStage = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipeline.add(groupStage);

// Get the MongoDB collection
        DBCollection collection3 = mongoTemplate.getCollection("itemTimeSeries");

// Execute the first aggregation pipeline
        AggregationOutput output = collection3.aggregate(aggregationPipeline);

// Map to store the first documents for each itemId
        Map<String, BasicDBObject> firstDocumentsMap = new HashMap<>();

// Iterate over the results of the first pipeline to collect the first information
        for (DBObject result : output.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
            firstDocumentsMap.put(itemId, firstDoc);
        }

// Aggregation pipeline to find the latest document based on eventTime for each itemId
// Aggregation pipeline to match criteria for eventTime <= endDate and itemId in itemIdsList
        DBObject matchStage2 = new BasicDBObject("$match", new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("itemId", new BasicDBObject("$in", itemIdsList)) // filter for itemIds present in the combined list
                .append("$or", Arrays.asList(
                        new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
                        new BasicDBObject("changes.archive", true)
                ))
                .append("eventTime", new BasicDBObject("$lte", endDate)));

        // The latest-document match is wider than the first one: any move or archive up to
        // endDate, whatever the container or team.
        List<DBObject> aggregationPipeline2 = new ArrayList<>();
        aggregationPipeline2.add(matchStage2);

// Aggregation pipeline to sort by eventTime in descending order and group by itemId
        DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
        aggregationPipeline2.add(sortStage);

        DBObject groupStage2 = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId")
                .append("latestDocument", new BasicDBObject("$first", "$$ROOT")));
        aggregationPipeline2.add(groupStage2);

// Execute the second aggregation pipeline
        AggregationOutput output2 = collection3.aggregate(aggregationPipeline2);

// Map to store the latest documents for each itemId
        Map<String, BasicDBObject> latestDocumentsMap = new HashMap<>();

// Iterate over the results of the second pipeline to collect the latest information
        for (DBObject result : output2.results()) {
            String itemId = (String) result.get("_id");
            BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
            latestDocumentsMap.put(itemId, latestDoc);
        }

// Extract unique itemIds from the firstDocumentsMap
        Set<String> allItemIdsFromFirstDocument = firstDocumentsMap.keySet();

// Fetch all items from the item collection based on the unique itemIds from firstDocumentsMap
        Query itemQueryDelivered = new Query(Criteria.where("_id").in(allItemIdsFromFirstDocument)
                .and("archive")
                .in(true, false));
        itemQueryDelivered.fields().include("type")
                .include("jiraIssueTypeId")
                .include("tfsItemType"); // Include only the type fields from the item collection

        List<Item> itemsDelivered = mongoTemplate.find(itemQueryDelivered, Item.class, "item");

// Create a map for quick lookup of item by ID
        Map<String, Item> itemMapDelivery = new HashMap<>();
        for (Item item : itemsDelivered) {
            itemMapDelivery.put(item.getId().toString(), item);
        }

        for (Map.Entry<String, List<String>> entry : beforeSprintAndScopeChangeAddedCombined.entrySet()) {
            String teamId = entry.getKey();
            List<String> itemIds = entry.getValue();
            if (teamId.equals(teamIdSprint.toString())) {
                for (String itemId : itemIds) {

                    // Find the corresponding item for the itemId
                    Item item = itemMapDelivery.get(itemId);
                    if (item != null) {
                        if (selectedIssueType == null || selectedIssueType.isEmpty() ){
                            // Proceed without checking the type if selectedIssueType is null or empty
                        } else if (selectedIssueType != null && !selectedIssueType.isEmpty()) {
                            boolean isTypeValid = isValidIssueTypes(item, selectedIssueType);
                            if (!isTypeValid) {
                                continue;
                            }
                        }
                        if (item.getType().equals("UserStory")) {
                            // Extract the latest information from the grouped documents
                            BasicDBObject firstDocument = firstDocumentsMap.get(itemId);
                            BasicDBObject latestDocument = latestDocumentsMap.get(itemId);

                            if (firstDocument != null && latestDocument != null) {
                                String firstTeamId = extractTeamId(firstDocument);
                                String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
                                String latestTeamId = extractTeamId(latestDocument);
                                String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
                                Boolean latestArchive = extractArchiveStatus(latestDocument);
                                // This is the same decision as the committed pruning, minus the
                                // check that the latest container is processedId. Unless container
                                // and team are unchanged and the item is not archived, the item is
                                // marked removed. Nothing is deleted here; ids are added to
                                // scopeChangeRemovedItems instead.
                                if (Objects.equals(firstContainerId, latestContainerId) && !latestArchive) {
                                    if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                        continue;
                                    }
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                } else if (Objects.equals(firstTeamId, latestTeamId) && !latestArchive) {
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                } else {
                                    scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
                                    List<String> items = scopeChangeRemovedItems.get(teamId);
                                    if (!items.contains(itemId)) {
                                        items.add(itemId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        long endTime5 = System.nanoTime();
        double elapsedTime5 = (endTime5 - startTime5) / 1_000_000_000.0;
        LOGGER.debug("Scope Changed Removed Items in --> " + elapsedTime5 + " seconds");

        long startTime6 = System.nanoTime();

        Map<String, List<String>> updatesCommittedStoriesBeforeSprint = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
            String team = entry.getKey();
            List<String> committedItems = entry.getValue();

            // All three branches give a team's committed items minus its removed items. A team
            // left with no items gets no entry at all.
            if (!scopeChangeRemovedItems.isEmpty()) {
                if (scopeChangeRemovedItems.containsKey(team)) {
                    List<String> removedItems = scopeChangeRemovedItems.get(team);

                    List<String> updatedItems = committedItems.stream()
                            .filter(item -> !removedItems.contains(item))
                            .collect(Collectors.toList());

                    if (!updatedItems.isEmpty()) {
                        updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                    }
                } else {
                    List<String> updatedItems = committedItems.stream().collect(Collectors.toList());

                    if (!updatedItems.isEmpty()) {
                        updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                    }
                }
            } else {
                List<String> updatedItems = committedItems.stream().collect(Collectors.toList());

                if (!updatedItems.isEmpty()) {
                    updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
                }
            }
        }

        long endTime6 = System.nanoTime();
        double elapsedTime6 = (endTime6 - startTime6) / 1_000_000_000.0;
        LOGGER.debug("Process After Scope Remove in --> " + elapsedTime6 + " seconds");

        long startTime7 = System.nanoTime();
        // Delivered committed means any event up to endDate that set a selected status. There is
        // no lower bound and no team filter, so reaching the status once counts even if the item
        // later left it. An empty status list matches no event.
        BasicDBObject query4 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$lte", endDate))
                .append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

        // Get the MongoDB collection
        DBCollection collectionCommitDelivered = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursorCommitDelivered = collectionCommitDelivered.find(query4);

        // Set to store unique item IDs
        Set<String> allItemIdsCommitDelivered = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursorCommitDelivered.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursorCommitDelivered.next();
            allItemIdsCommitDelivered.add(document.getString("itemId"));
        }

        // Only committed items that survived the removal step can count as delivered.
        for (Map.Entry<String, List<String>> entry : updatesCommittedStoriesBeforeSprint.entrySet()) {
            String teamTitle = entry.getKey();
            List<String> itemIds = entry.getValue();
            for (String itemId : itemIds) {
                if (allItemIdsCommitDelivered.contains(itemId)) {
                    deliveredCommittedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                    List<String> itemList = deliveredCommittedStoriesBeforeSprint.get(teamTitle);
                    if (!itemList.contains(itemId)) {
                        itemList.add(itemId);
                    }
                }
            }
        }

        long endTime7 = System.nanoTime();
        double elapsedTime7 = (endTime7 - startTime7) / 1_000_000_000.0;
        LOGGER.debug("Delivered Committed Items in in --> " + elapsedTime7 + " seconds");

        long startTime8 = System.nanoTime();
// Process the scopeChangeAddedItems
        for (String team : scopeChangeAddedItems.keySet()) {
            // Copied so that scopeChangeAddedItems, which is published below, still holds the
            // removed items.
            List<String> addedItems = new ArrayList<>(scopeChangeAddedItems.get(team));

            // Remove removed items from addedItems
            if (scopeChangeRemovedItems.containsKey(team)) {
                List<String> removedItems = scopeChangeRemovedItems.get(team);
                addedItems.removeAll(removedItems);
            }

            if (!addedItems.isEmpty()) {
                updatedScopeChangeAddedItems.put(team, addedItems);
            }
        }

        // Delivered scope change counts only status events inside the sprint window, unlike the
        // committed check above.
        BasicDBObject query5 = new BasicDBObject()
                .append("meta.sessionBoardId", sessionBoardId)
                .append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate))
                .append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

        // Get the MongoDB collection
        DBCollection collection5 = mongoTemplate.getCollection("itemTimeSeries");

        // Query to find matching documents
        DBCursor cursor5 = collection5.find(query5);

        // Set to store unique item IDs
        Set<String> allItemIds = new HashSet<>();

        // Iterate over the cursor to collect unique item IDs
        while (cursor5.hasNext()) {
            BasicDBObject document = (BasicDBObject) cursor5.next();
            allItemIds.add(document.getString("itemId"));
        }

        for (Map.Entry<String, List<String>> entry : updatedScopeChangeAddedItems.entrySet()) {
            String teamTitle = entry.getKey();
            List<String> itemIds = entry.getValue();
            for (String itemId : itemIds) {
                if (allItemIds.contains(itemId)) {
                    deliveredScopeChange.computeIfAbsent(teamTitle, k -> new ArrayList<>());
                    List<String> itemList = deliveredScopeChange.get(teamTitle);
                    if (!itemList.contains(itemId)) {
                        itemList.add(itemId);
                    }
                }
            }
        }

        long endTime8 = System.nanoTime();
        double elapsedTime8 = (endTime8 - startTime8) / 1_000_000_000.0;
        LOGGER.debug("Delivered Scope change Items in --> " + elapsedTime8 + " seconds");
        // The maps are stored by reference, so later changes to them show through
        // completedStories. updatedScopeChangeAddedItems and
        // beforeSprintAndScopeChangeAddedCombined reach the caller only through the arguments.
        completedStories.put("scopeChangeAddedItems", scopeChangeAddedItems);
        completedStories.put("scopeChangeRemovedItems", scopeChangeRemovedItems);
        completedStories.put("deliveredScopeChange", deliveredScopeChange);
        // This list reflects the move-based pruning but not the scopeChangeRemovedItems filter;
        // the filtered form lives only in updatesCommittedStoriesBeforeSprint.
        completedStories.put("committedStoriesBeforeSprint", committedStoriesBeforeSprint);
        completedStories.put("deliveredCommittedStoriesBeforeSprint", deliveredCommittedStoriesBeforeSprint);
    }

	// items with their story points and puts the item lists into completedStories.
	private void completedStoriesStoryPointsCalculation(Map<String, Object> tempCompletedStories,
			Map<String, String> teamIdAndNameList, String teamNameSprint, Object teamIdSprint, Object sessionBoardId,
			Object processedId, Date startDate, List<String> selectedIssueType,
			Map<String, String> teamAndLabelList, Map<String, String> teamAndColorList,
			Map<String, List<String>> committedStoriesBeforeSprint,Map<String, Map<String, Double>> committedStoriesBeforeSprintStoryPoints,Date endDate,
			Map<String, List<String>> scopeChangeAddedItems,Map<String, Map<String, Double>> scopeChangeAddedItemsStoryPoints,
			Map<String, List<String>> beforeSprintAndScopeChangeAddedCombined,
			Map<String, List<String>> scopeChangeRemovedItems,Map<String, Map<String, Double>> scopeChangeRemovedItemsStoryPoints,
			List<String> individualSelectedStatusIds,Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
			Map<String, Map<String, Double>> deliveredCommittedStoriesBeforeSprintStoryPoints,
			Map<String, List<String>> updatedScopeChangeAddedItems,Map<String, List<String>> deliveredScopeChange,
			Map<String, Map<String, Double>> deliveredScopeChangeStoryPoints,Map<String, Object> completedStories,
			
			Set<String> allTeams, Map<String, List> scopeChangeTeamItems,
			Map<String, Map<String, Double>> scopeChangeTeamItemsStoryPoints, Map<String, String> scopeChangeDelivered,
			Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData,
			Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved,
			Map<String, Double> scopeChangeDeliveredTracking, Map<String, Double> committedDeliveredTracking,
			Map<String, String> committedDelivered, Map<String, String> scopeChngeDelivered) {
		

		// Committed stories
		long startTime1 = System.nanoTime();

		// Committed items are those with an event at or before the sprint start that changed team
		// containers while the item sat in processedId's container for teamIdSprint. Both bounds
		// on eventTime are inclusive.
		DBObject query = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId) 
				.append("changes.teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers.container._id", processedId).append("teamContainers.team._id", teamIdSprint)
				.append("eventTime", new BasicDBObject("$lte", startDate));

		DBCollection collection = mongoTemplate.getCollection("itemTimeSeries");

		DBCursor cursor = collection.find(query);

		List<String> itemIdsCommit = new ArrayList<String>();

		// This pass only gathers item ids, so all matching items can be fetched in one query.
		while (cursor.hasNext()) {
			DBObject document = cursor.next();
			String itemId = (String) document.get("itemId");

			itemIdsCommit.add(itemId);
		}

		// An archive value of true or false both match, so archived items still load. Items whose
		// archive field is missing or null do not match and are skipped later.
		Query itemQueryForCommit = new Query(
				Criteria.where("_id").in(itemIdsCommit).and("archive").in(true, false));

		itemQueryForCommit.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsCommit = mongoTemplate.find(itemQueryForCommit, Item.class, "item");

		// This second pass over the cursor pairs each event with its loaded item. Events whose
		// item did not load are ignored.
		for (DBObject document : cursor) {
			String itemId = (String) document.get("itemId");

			Item item = findItemById(itemsCommit, itemId);
			if (item != null) {

				// A null or empty selectedIssueType lets every type through; otherwise
				// isValidIssueTypes decides.
				if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
						&& isValidIssueTypes(item, selectedIssueType))) {
					
					// Only items typed exactly "UserStory" are counted in any of the figures
					// below.
					if(item.getType().equals("UserStory")) {
						
						BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");
						BasicDBObject lastTeamContainer = null;
			
						if (teamContainers != null && !teamContainers.isEmpty()) {
							// The team is read from the last entry of teamContainers in this
							// event.
							lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
			
							BasicDBObject container = lastTeamContainer;
							BasicDBObject team = (BasicDBObject) container.get("team");
							
							if (team != null) {
								String teamId = team.getString("_id");
			
								Double storyPoint = item.getStoryPoints();
			
								// The query matches when any entry's team is teamIdSprint, but the
								// key here comes from the last entry. So the key can be a team
								// other than teamIdSprint.
								String teamTitle = teamId;
			
								committedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
								committedStoriesBeforeSprintStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());
			
								// An item is listed once per team. The story points kept are the
								// ones seen first, and later events for the same item do not
								// overwrite them.
								if (!committedStoriesBeforeSprint.get(teamTitle).contains(itemId)) {
									committedStoriesBeforeSprint.get(teamTitle).add(itemId);
									committedStoriesBeforeSprintStoryPoints.get(teamTitle).put(itemId, storyPoint);
								}
							}
			
						}
					}
				}
			}
		}

		long endTime1 = System.nanoTime();
		// Nanoseconds to seconds, for example 1_500_000_000 ns gives 1.5.
		double elapsedTime1 = ((double) (endTime1 - startTime1)) / 1_000_000_000.0;
		LOGGER.debug("Committed Items in --> " + elapsedTime1 + " seconds");

		long startTime2 = System.nanoTime();

		// This snapshot is iterated while the loop below removes ids from the live
		// committedStoriesBeforeSprint lists. Iterating a list while removing from it would throw
		// ConcurrentModificationException.
		Map<String, List<String>> committedTempMap = new HashMap<>();

		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			committedTempMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}

		List<DBObject> aggregationPipelineComitRemove = new ArrayList<>();

		// This picks up every team-container change or archiving of the board's items up to the
		// sprint start, in any container or team.
		DBObject matchStageComitRemove = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("eventTime", new BasicDBObject("$lte", startDate))
						.append("$or", Arrays.asList(
								new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
								new BasicDBObject("changes.archive", true))));

		aggregationPipelineComitRemove.add(matchStageComitRemove);

		// Keeps one event per item, the first one the group stage receives.
		DBObject groupStageComitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append(
				"firstDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipelineComitRemove.add(groupStageComitRemove);

		DBCollection collection3CommitRemoval = mongoTemplate.getCollection("itemTimeSeries");

		AggregationOutput outputFirstDoc = collection3CommitRemoval.aggregate(aggregationPipelineComitRemove);

		Map<String, BasicDBObject> firstDocumentsMapComitRemove = new HashMap<>();

		for (DBObject result : outputFirstDoc.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
			firstDocumentsMapComitRemove.put(itemId, firstDoc);
		}

		// For latest Document
		List<DBObject> aggregationPipelineCommitRemoval2 = new ArrayList<>();
		aggregationPipelineCommitRemoval2.add(matchStageComitRemove);

		// Sorting by eventTime descending before $first makes latestDocument the newest matching
		// event per item, at or before startDate.
		DBObject sortStageComitRemove = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
		aggregationPipelineCommitRemoval2.add(sortStageComitRemove);

		DBObject groupStage2CommitRemove = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append(
				"latestDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipelineCommitRemoval2.add(groupStage2CommitRemove);

		AggregationOutput output2CommitRemove = collection3CommitRemoval.aggregate(aggregationPipelineCommitRemoval2);

		Map<String, BasicDBObject> latestDocumentsMapComitRemove = new HashMap<>();

		for (DBObject result : output2CommitRemove.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
			latestDocumentsMapComitRemove.put(itemId, latestDoc);
		}

		Set<String> allItemIdsFromFirstDocumentComitRemove = firstDocumentsMapComitRemove.keySet();

		Query itemQueryDeliveredRemove = new Query(
				Criteria.where("_id").in(allItemIdsFromFirstDocumentComitRemove).and("archive").in(true, false));
		// Story points are not fetched here, because this phase only removes entries.
		itemQueryDeliveredRemove.fields().include("type").include("jiraIssueTypeId").include("tfsItemType");

		List<Item> itemsDeliveredRemoved = mongoTemplate.find(itemQueryDeliveredRemove, Item.class,
				"item");

		Map<String, Item> itemMapComitRemove = new HashMap<>();

		for (Item item : itemsDeliveredRemoved) {
			itemMapComitRemove.put(item.getId().toString(), item);
		}

		for (Map.Entry<String, List<String>> entry : committedTempMap.entrySet()) {
			String teamId = entry.getKey();
			List<String> itemIds = entry.getValue();

			// Only the sprint's own team is re-checked; entries keyed by other teams are left as
			// they are.
			if (teamId.equals(teamIdSprint.toString())) {
				for (String itemId : itemIds) {
					Item item = itemMapComitRemove.get(itemId);

					if (item != null) {

						if (selectedIssueType == null || selectedIssueType.isEmpty()
								|| (!selectedIssueType.isEmpty() && isValidIssueTypes(item, selectedIssueType))) {

							if(item.getType().equals("UserStory")) {
								BasicDBObject firstDocument = firstDocumentsMapComitRemove.get(itemId);
								BasicDBObject latestDocument = latestDocumentsMapComitRemove.get(itemId);
								
								if (firstDocument != null && latestDocument != null) {
									
									String firstTeamId = extractTeamId(firstDocument);
				
									String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
				
									String latestTeamId = extractTeamId(latestDocument);
									String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
									
									Boolean latestArchive = extractArchiveStatus(latestDocument);
				
									// An item whose latest event places it in processedId's
									// container and is not archived stays committed, whatever its
									// team history.
									if (Objects.equals(latestContainerId, processedId.toString()) && !latestArchive) {
										continue;
									}
				
									// It also stays when its first and latest events agree on both
									// container and team and it is not archived.
									if ((Objects.equals(firstContainerId, latestContainerId)) && !latestArchive) {
										if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
											continue;
										} else {
											committedStoriesBeforeSprint.computeIfAbsent(teamId,
													k -> new ArrayList<>());
											List<String> items = committedStoriesBeforeSprint.get(teamId);
											Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
											if (items.contains(itemId)) {
												items.remove(itemId);
												storypointsMap.remove(itemId);
											}
										}
									} 
									else if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
										committedStoriesBeforeSprint.computeIfAbsent(teamId,
												k -> new ArrayList<>());
										List<String> items = committedStoriesBeforeSprint.get(teamId);
										Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
										if (items.contains(itemId)) {
											items.remove(itemId);
											storypointsMap.remove(itemId);
										}
									} else {
										committedStoriesBeforeSprint.computeIfAbsent(teamId,
												k -> new ArrayList<>());
										List<String> items = committedStoriesBeforeSprint.get(teamId);
										Map<String, Double> storypointsMap = committedStoriesBeforeSprintStoryPoints.get(teamId);
										if (items.contains(itemId)) {
											items.remove(itemId);
											storypointsMap.remove(itemId);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		long endTime2 = System.nanoTime();
		double elapsedTime2 = ((double) (endTime2 - startTime2)) / 1_000_000_000.0;
		LOGGER.debug("committed removed Items in --> " + elapsedTime2 + " seconds");

		// Scope change added items
		long startTime3 = System.nanoTime();

		// Scope-added items are those placed in processedId's container for teamIdSprint by an
		// event between startDate and endDate inclusive.
		DBObject query2 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
				.append("teamContainers", new BasicDBObject("$exists", true))
				.append("teamContainers.container._id", processedId).append("teamContainers.team._id", teamIdSprint)
				.append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate));

		DBCollection collection2 = mongoTemplate.getCollection("itemTimeSeries");

		DBCursor cursor2 = collection2.find(query2);

		List<String> itemIdsForScopeAdded = new ArrayList<String>();

		while (cursor2.hasNext()) {
			DBObject document = cursor2.next();
			String itemId = (String) document.get("itemId");

			itemIdsForScopeAdded.add(itemId);
		}

		Query itemQueryScopeAdded = new Query(
				Criteria.where("_id").in(itemIdsForScopeAdded).and("archive").in(true, false));

		itemQueryScopeAdded.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsForScopeAdded = mongoTemplate.find(itemQueryScopeAdded, Item.class, "item");

		for (DBObject document : cursor2) {
			String itemId = (String) document.get("itemId");

			Item item = findItemById(itemsForScopeAdded, itemId);
			if (item != null) {
				if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
						&& isValidIssueTypes(item, selectedIssueType))) {
					if(item.getType().equals("UserStory")) {
						BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");
						BasicDBObject lastTeamContainer = null;
			
						if (teamContainers != null && !teamContainers.isEmpty()) {
							lastTeamContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);
			
							BasicDBObject container = lastTeamContainer;
							BasicDBObject team = (BasicDBObject) container.get("team");
			
							if (team != null) {
								String teamId = team.getString("_id");
			
								String teamTitle = teamId;
			
								Double storyPoint = item.getStoryPoints();
			
								// Keys again come from the team in the last teamContainers entry.
								// The first story points seen are the ones kept.
								scopeChangeAddedItems.computeIfAbsent(teamTitle, k -> new ArrayList<>());
								
								scopeChangeAddedItemsStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());
			
								if (!scopeChangeAddedItems.get(teamTitle).contains(itemId)) {
									scopeChangeAddedItems.get(teamTitle).add(itemId);
									scopeChangeAddedItemsStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>()).put(itemId, storyPoint);
								}
							}
						}
					}
				}
			}
		}
		long endTime3 = System.nanoTime();
		double elapsedTime3 = ((double) (endTime3 - startTime3)) / 1_000_000_000.0;
		LOGGER.debug("Scope Change Added Items in --> " + elapsedTime3 + " seconds");

		long startTime4 = System.nanoTime();

		// An item committed before the sprint is not also counted as added. Lists left empty
		// remain in scopeChangeAddedItems.
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			List<String> committedItems = entry.getValue();

			if (scopeChangeAddedItems.containsKey(team)) {
				scopeChangeAddedItems.get(team).removeAll(committedItems);
			}
		}

		for (Map.Entry<String, Map<String, Double>> entry : committedStoriesBeforeSprintStoryPoints.entrySet()) {
			String team = entry.getKey();
			Map<String, Double> committedItems = entry.getValue();

			if (scopeChangeAddedItemsStoryPoints.containsKey(team)) {

				for (String itemId : committedItems.keySet()) {
					scopeChangeAddedItemsStoryPoints.get(team).remove(itemId);
				}

				// A team's story-point map is dropped once it is empty, while its id list may stay
				// as an empty list.
				if (scopeChangeAddedItemsStoryPoints.get(team).isEmpty()) {
					scopeChangeAddedItemsStoryPoints.remove(team);
				}
			}
		}

		// Merge combined items
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			// This forms the per-team union of committed and added ids, in that order, with no
			// duplicates.
			beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());

			for (String item : entry.getValue()) {
				if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
					beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : scopeChangeAddedItems.entrySet()) {
			String team = entry.getKey();
			beforeSprintAndScopeChangeAddedCombined.putIfAbsent(team, new ArrayList<>());

			for (String item : entry.getValue()) {
				if (!beforeSprintAndScopeChangeAddedCombined.get(team).contains(item)) {
					beforeSprintAndScopeChangeAddedCombined.get(team).add(item);
				}
			}
		}
		long endTime4 = System.nanoTime();
		double elapsedTime4 = ((double) (endTime4 - startTime4)) / 1_000_000_000.0;
		LOGGER.debug("Process After scope added Items in --> " + elapsedTime4 + " seconds");

		long startTime5 = System.nanoTime();

		List<String> itemIdsList = new ArrayList<>();

		beforeSprintAndScopeChangeAddedCombined.values().forEach(itemIds -> itemIdsList.addAll(itemIds));

		List<DBObject> aggregationPipeline = new ArrayList<>();

		// Takes the first event up to the sprint end that shows each item in processedId's
		// container for teamIdSprint.
		DBObject matchStage = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("itemId", new BasicDBObject("$in", itemIdsList))
						.append("teamContainers", new BasicDBObject("$exists", true))
						.append("teamContainers.container._id", processedId)
						.append("teamContainers.team._id", teamIdSprint)
						.append("eventTime", new BasicDBObject("$lte", endDate)));
		aggregationPipeline.add(matchStage);

		DBObject groupStage = new BasicDBObject("$group",
				new BasicDBObject("_id", "$itemId").append("firstDocument", new BasicDBObject("$first", "$$ROOT")));
		aggregationPipeline.add(groupStage);

		DBCollection collection3 = mongoTemplate.getCollection("itemTimeSeries");

		AggregationOutput output = collection3.aggregate(aggregationPipeline);

		Map<String, BasicDBObject> firstDocumentsMap = new HashMap<>();

		for (DBObject result : output.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject firstDoc = (BasicDBObject) result.get("firstDocument");
			firstDocumentsMap.put(itemId, firstDoc);
		}

		// The latest event is any team-container change or archiving up to endDate, with no
		// container or team restriction. So it can show the item elsewhere.
		DBObject matchStage2 = new BasicDBObject("$match",
				new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
						.append("itemId", new BasicDBObject("$in", itemIdsList))
						.append("$or", Arrays.asList(
								new BasicDBObject("changes.teamContainers", new BasicDBObject("$exists", true)),
								new BasicDBObject("changes.archive", true)))
						.append("eventTime", new BasicDBObject("$lte", endDate)));

		List<DBObject> aggregationPipeline2 = new ArrayList<>();
		aggregationPipeline2.add(matchStage2);

		DBObject sortStage = new BasicDBObject("$sort", new BasicDBObject("eventTime", -1));
		aggregationPipeline2.add(sortStage);

		DBObject groupStage2 = new BasicDBObject("$group", new BasicDBObject("_id", "$itemId").append("latestDocument",
				new BasicDBObject("$first", "$$ROOT")));
		aggregationPipeline2.add(groupStage2);

		AggregationOutput output2 = collection3.aggregate(aggregationPipeline2);

		Map<String, BasicDBObject> latestDocumentsMap = new HashMap<>();

		for (DBObject result : output2.results()) {
			String itemId = (String) result.get("_id");
			BasicDBObject latestDoc = (BasicDBObject) result.get("latestDocument");
			latestDocumentsMap.put(itemId, latestDoc);
		}

		Set<String> allItemIdsFromFirstDocument = firstDocumentsMap.keySet();

		Query itemQueryDelivered = new Query(
				Criteria.where("_id").in(allItemIdsFromFirstDocument).and("archive").in(true, false));
		itemQueryDelivered.fields().include("type").include("jiraIssueTypeId").include("tfsItemType")
				.include("storyPoints");

		List<Item> itemsDelivered = mongoTemplate.find(itemQueryDelivered, Item.class, "item");

		Map<String, Item> itemMap = new HashMap<>();

		for (Item item : itemsDelivered) {
			itemMap.put(item.getId().toString(), item);
		}

		// Scope change removed items
		for (Map.Entry<String, List<String>> entry : beforeSprintAndScopeChangeAddedCombined.entrySet()) {
			String teamId = entry.getKey();
			List<String> itemIds = entry.getValue();
			// As in the committed check, only the sprint team's entry is examined.
			if (teamId.equals(teamIdSprint.toString())) {
				for (String itemId : itemIds) {
					Item item = itemMap.get(itemId);
					if (item != null) {
						if (selectedIssueType == null || selectedIssueType.isEmpty() || (!selectedIssueType.isEmpty()
								&& isValidIssueTypes(item, selectedIssueType))) {
							if(item.getType().equals("UserStory")) {
								BasicDBObject firstDocument = firstDocumentsMap.get(itemId);
								BasicDBObject latestDocument = latestDocumentsMap.get(itemId);
								if (firstDocument != null && latestDocument != null) {
									
									String firstTeamId = extractTeamId(firstDocument);
				
									String firstContainerId = extractContainerIdFromTeamContainer(firstDocument);
				
									Double storyPoint = item.getStoryPoints();
				
									String latestTeamId = extractTeamId(latestDocument);
									String latestContainerId = extractContainerIdFromTeamContainer(latestDocument);
									Boolean latestArchive = extractArchiveStatus(latestDocument);
				
									// An item counts as removed unless its latest event is
									// unarchived and matches the first event in both container and
									// team. Unlike the committed check, being in processedId's
									// container alone does not keep it.
									if ((Objects.equals(firstContainerId, latestContainerId)) && !latestArchive) {
										if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
											continue;
										} else {
											scopeChangeRemovedItems.computeIfAbsent(teamId,
													k -> new ArrayList<>());
											List<String> items = scopeChangeRemovedItems.get(teamId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
											
											if (!items.contains(itemId)) {
												items.add(itemId);
												
												// Removed items carry the story points of the
												// combined item lookup, listed once per team.
												scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
											}
										}
									} else if ((Objects.equals(firstTeamId, latestTeamId)) && !latestArchive) {
										scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
										List<String> items = scopeChangeRemovedItems.get(teamId);
										
										scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
										
										if (!items.contains(itemId)) {
											items.add(itemId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
										}
									} else {
										scopeChangeRemovedItems.computeIfAbsent(teamId, k -> new ArrayList<>());
										List<String> items = scopeChangeRemovedItems.get(teamId);
										
										scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>());
										
										if (!items.contains(itemId)) {
											items.add(itemId);
											
											scopeChangeRemovedItemsStoryPoints.computeIfAbsent(teamId, k -> new HashMap<>()).put(itemId, storyPoint);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		long endTime5 = System.nanoTime();
		double elapsedTime5 = ((double) (endTime5 - startTime5)) / 1_000_000_000.0;
		LOGGER.debug("scope change removed Items in --> " + elapsedTime5 + " seconds");

		long startTime6 = System.nanoTime();

		// Committed ids minus removed ids, per team. Teams whose list ends up empty get no entry.
		Map<String, List<String>> updatesCommittedStoriesBeforeSprint = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : committedStoriesBeforeSprint.entrySet()) {
			String team = entry.getKey();
			List<String> committedItems = entry.getValue();

			if (!scopeChangeRemovedItems.isEmpty()) {
				if (scopeChangeRemovedItems.containsKey(team)) {
					List<String> removedItems = scopeChangeRemovedItems.get(team);
					List<String> updatedItems = committedItems.stream()
							.filter(item -> !removedItems.contains(item))
							.collect(Collectors.toList());
					if (!updatedItems.isEmpty()) {
						updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
					}
				} else {
					List<String> updatedItems = committedItems.stream()
							.collect(Collectors.toList());
					if (!updatedItems.isEmpty()) {
						updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
					}
				}
			} else {
				List<String> updatedItems = committedItems.stream()
						.collect(Collectors.toList());
				if (!updatedItems.isEmpty()) {
					updatesCommittedStoriesBeforeSprint.put(team, updatedItems);
				}
			}
		}

		long endTime6 = System.nanoTime();
		double elapsedTime6 = ((double) (endTime6 - startTime6)) / 1_000_000_000.0;
		LOGGER.debug("Process After scope removed Items in --> " + elapsedTime6 + " seconds");

		long startTime7 = System.nanoTime();

		// Committed delivery counts a status change into any selected status at any time up to
		// endDate, including before the sprint start. An empty individualSelectedStatusIds matches
		// nothing.
		BasicDBObject query4 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId)
				.append("eventTime", new BasicDBObject("$lte", endDate))
				.append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));
		// Collection
		DBCollection collectionCommitDelivered = mongoTemplate.getCollection("itemTimeSeries");

		// Fetch distinct itemIds
		DBCursor cursorCommitDelivered = collectionCommitDelivered.find(query4);

		Set<String> allItemIdsCommitDelivered = new HashSet<>();

		while (cursorCommitDelivered.hasNext()) {
			BasicDBObject document = (BasicDBObject) cursorCommitDelivered.next();
			allItemIdsCommitDelivered.add(document.getString("itemId"));
		}

		Query itemQueryyCommitDelivered = new Query(
				Criteria.where("_id").in(allItemIdsCommitDelivered).and("archive").in(true, false));
		// Only story points are fetched here, because type and issue-type filtering already
		// happened when the committed lists were built.
		itemQueryyCommitDelivered.fields().include("storyPoints");

		List<Item> itemsCommitDelivered = mongoTemplate.find(itemQueryyCommitDelivered, Item.class,
				"item");
		
		Map<String, Item> itemMapForCommitDelivered = new HashMap<>();
		for (Item item : itemsCommitDelivered) {
			itemMapForCommitDelivered.put(item.getId().toString(), item);
		}


		// Process each team and its list of item IDs
		for (Map.Entry<String, List<String>> entry : updatesCommittedStoriesBeforeSprint.entrySet()) {
			String teamTitle = entry.getKey();
			List<String> itemIds = entry.getValue();

			for (String itemId : itemIds) {
				// An item is delivered only if it is still committed after removals, has a
				// qualifying status event, and loads from the item collection.
				if (allItemIdsCommitDelivered.contains(itemId)) {
					// Fetch Item from itemMap
					Item item = itemMapForCommitDelivered.get(itemId);
					if (item != null) {
						
						Double storyPoint = item.getStoryPoints();

						deliveredCommittedStoriesBeforeSprint.computeIfAbsent(teamTitle, k -> new ArrayList<>());
						
						deliveredCommittedStoriesBeforeSprintStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());

						List<String> itemList = deliveredCommittedStoriesBeforeSprint.get(teamTitle);
						if (!itemList.contains(itemId)) {
							itemList.add(itemId);
							deliveredCommittedStoriesBeforeSprintStoryPoints.get(teamTitle).put(itemId, storyPoint);
						}
					}
				}
			}
		}

		long endTime7 = System.nanoTime();
		double elapsedTime7 = ((double) (endTime7 - startTime7)) / 1_000_000_000.0;
		LOGGER.debug("delivered Committed Items in --> " + elapsedTime7 + " seconds");

		long startTime8 = System.nanoTime();

		for (String team : scopeChangeAddedItems.keySet()) {
			// The added list is copied so that removing removed items leaves
			// scopeChangeAddedItems, which is returned below, unchanged.
			List<String> addedItems = new ArrayList<>(scopeChangeAddedItems.get(team));

			if (scopeChangeRemovedItems.containsKey(team)) {
				List<String> removedItems = scopeChangeRemovedItems.get(team);
				addedItems.removeAll(removedItems);
			}

			// Teams whose added items were all removed get no entry in
			// updatedScopeChangeAddedItems.
			if (!addedItems.isEmpty()) {
				
				updatedScopeChangeAddedItems.put(team, addedItems);
				
			}
		}

		// Scope-change delivery needs the status change inside the sprint, between startDate and
		// endDate inclusive.
		BasicDBObject query5 = new BasicDBObject().append("meta.sessionBoardId", sessionBoardId) 
				.append("eventTime", new BasicDBObject("$gte", startDate).append("$lte", endDate))
				.append("changes.status.id", new BasicDBObject("$in", individualSelectedStatusIds));

		// Collection
		DBCollection collection5 = mongoTemplate.getCollection("itemTimeSeries");

		// Fetch distinct itemIds
		DBCursor cursor5 = collection5.find(query5);

		Set<String> allItemIds = new HashSet<>();

		while (cursor5.hasNext()) {
			BasicDBObject document = (BasicDBObject) cursor5.next();
			allItemIds.add(document.getString("itemId"));
		}

		Query itemQueryy = new Query(Criteria.where("_id").in(allItemIds).and("archive").in(true, false));
		itemQueryy.fields().include("storyPoints");

		List<Item> items = mongoTemplate.find(itemQueryy, Item.class, "item");
		
		Map<String, Item> itemMapForScopeDelivered = new HashMap<>();
		for (Item item : items) {
			itemMapForScopeDelivered.put(item.getId().toString(), item);
		}

		// Process each team and its list of item IDs
		for (Map.Entry<String, List<String>> entry : updatedScopeChangeAddedItems.entrySet()) {
			String teamTitle = entry.getKey();
			List<String> itemIds = entry.getValue();

			for (String itemId : itemIds) {
				if (allItemIds.contains(itemId)) {
					// Fetch Item from itemMap
					Item item = itemMapForScopeDelivered.get(itemId);
					if (item != null) {
						
						Double storyPoint = item.getStoryPoints();

						deliveredScopeChange.computeIfAbsent(teamTitle, k -> new ArrayList<>());
						
						deliveredScopeChangeStoryPoints.computeIfAbsent(teamTitle, k -> new HashMap<>());

						List<String> itemList = deliveredScopeChange.get(teamTitle);
						// Each delivered scope item is listed once per team with its current story
						// points.
						if (!itemList.contains(itemId)) {
							itemList.add(itemId);
							deliveredScopeChangeStoryPoints.get(teamTitle).put(itemId, storyPoint);
						}
					}
				}
			}
		}

		long endTime8 = System.nanoTime();
		double elapsedTime8 = ((double) (endTime8 - startTime8)) / 1_000_000_000.0;
		LOGGER.debug("delivered scope change Items in --> " + elapsedTime8 + " seconds");
		
		 // Only these five id maps go into completedStories. The story-point maps and updated
		 // lists reach the caller through the maps it passed in.
		 completedStories.put("scopeChangeAddedItems", scopeChangeAddedItems);
		 completedStories.put("scopeChangeRemovedItems", scopeChangeRemovedItems);
		 completedStories.put("deliveredScopeChange", deliveredScopeChange);
		 completedStories.put("committedStoriesBeforeSprint", committedStoriesBeforeSprint);
		 completedStories.put("deliveredCommittedStoriesBeforeSprint", deliveredCommittedStoriesBeforeSprint);
	}

	/**
	 * Keys every per-team map in completedStories and tempCompletedStories by team title instead
	 * of team id, then fills the output maps and writes them back into completedStories.
	 * completedStories must hold Map values under the five story keys read below, and
	 * tempCompletedStories receives the five story-point maps, or the later getOrDefault calls
	 * throw NullPointerException.
	 */
	private void itemStoryPointsTrackingComputationCompletedStories(Map<String, List<String>> committedStoriesBeforeSprint,
			Map<String, List<String>> deliveredCommittedStoriesBeforeSprint,
			Map<String, List<String>> scopeChangeRemovedItems, Map<String, List<String>> scopeChangeAddedItems,
			Map<String, List<String>> deliveredScopeChange, Map<String, Object> tempCompletedStories,
			Map<String, String> teamIdAndNameList, Map<String, String> teamAndLabelList,
			Map<String, String> teamAndColorList,
			Map<String, Map<String, Double>> committedStoriesBeforeSprintStoryPoints,
			Map<String, Map<String, Double>> scopeChangeAddedItemsStoryPoints,
			Map<String, Map<String, Double>> scopeChangeRemovedItemsStoryPoints,
			Map<String, Map<String, Double>> deliveredCommittedStoriesBeforeSprintStoryPoints,
			Map<String, Map<String, Double>> deliveredScopeChangeStoryPoints, Map<String, Object> completedStories,
			Set<String> allTeams, Map<String, List> scopeChangeTeamItems,
			Map<String, Map<String, Double>> scopeChangeTeamItemsStoryPoints, Map<String, String> scopeChangeDelivered,
			Map<String, String> committedAndScopeChangeTotal, Map<String, Double> committedTeamsData,
			Map<String, Double> scopeChangeAdded, Map<String, Double> scopeChangeRemoved,
			Map<String, Double> scopeChangeDeliveredTracking, Map<String, Double> committedDeliveredTracking,
			Map<String, String> committedDelivered, Map<String, String> scopeChngeDelivered) {

		// The story-point maps are parked here so the renaming loop below can rekey them the same
		// way as completedStories.
		tempCompletedStories.put("scopeChangeAddedItemsStoryPoints", scopeChangeAddedItemsStoryPoints);
		tempCompletedStories.put("scopeChangeRemovedItemsStoryPoints", scopeChangeRemovedItemsStoryPoints);
		tempCompletedStories.put("deliveredScopeChangeStoryPoints", deliveredScopeChangeStoryPoints);
		tempCompletedStories.put("committedStoriesBeforeSprintStoryPoints", committedStoriesBeforeSprintStoryPoints);
		tempCompletedStories.put("deliveredCommittedStoriesBeforeSprintStoryPoints",
				deliveredCommittedStoriesBeforeSprintStoryPoints);
		// Only Map values contribute team ids, and the outer key is not used. Every id must be a
		// 24-hex ObjectId string, or new ObjectId throws IllegalArgumentException.
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			if (nestedMapObject instanceof Map) {
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;
				allTeams.addAll(nestedMap.keySet());
			}
		}
		for (String teamId : allTeams) {

			Query teamQuery = new Query(Criteria.where("_id").is(new ObjectId(teamId)));
			teamQuery.fields().include("title").include("color").include("label");

			Team teamEntity = mongoTemplate.findOne(teamQuery, Team.class, "team");

			if (teamEntity != null) {

				String title = teamEntity.getTitle();
				String color = teamEntity.getColor();
				String label = teamEntity.getLabel();

				// Keyed by title with putIfAbsent, so if titles repeat, the first team's color and
				// label win.
				teamAndColorList.putIfAbsent(title, color);
				teamAndLabelList.putIfAbsent(title, label);
				teamIdAndNameList.putIfAbsent(teamId, title);
			} else {
				System.out.println("No team found for teamId: " + teamId);
			}
		}
		for (Map.Entry<String, Object> entry : completedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			// Check if the nestedMap is of type Map<String, List<String>>
			Map<String, List<String>> newNestedMap = new HashMap<>();
			if (nestedMapObject instanceof Map) {
				Map<String, List<String>> nestedMap = (Map<String, List<String>>) nestedMapObject;

				for (Map.Entry<String, List<String>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey();
					List<String> storyList = nestedEntry.getValue();

					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId);
						newNestedMap.put(teamName, storyList);
					} else {
						newNestedMap.put(teamId, storyList);
					}
				}
				// Only replaces the value of a key already present, so the key set does not change
				// while it is being iterated.
				completedStories.put(outerKey, newNestedMap);
			}
		}
		for (Map.Entry<String, Object> entry : tempCompletedStories.entrySet()) {
			String outerKey = entry.getKey();
			Object nestedMapObject = entry.getValue();

			// Check if the nestedMap is of type Map<String, Map<String, Double>>
			Map<String, Map<String, Double>> newNestedMap = new HashMap<>();
			if (nestedMapObject instanceof Map) {
				Map<String, Map<String, Double>> nestedMap = (Map<String, Map<String, Double>>) nestedMapObject;

				for (Map.Entry<String, Map<String, Double>> nestedEntry : nestedMap.entrySet()) {
					String teamId = nestedEntry.getKey();
					Map<String, Double> itemStoryPoints = nestedEntry.getValue();

					if (teamIdAndNameList.containsKey(teamId)) {
						String teamName = teamIdAndNameList.get(teamId);
						newNestedMap.put(teamName, itemStoryPoints);
					} else {
						newNestedMap.put(teamId, itemStoryPoints);
					}
				}
				tempCompletedStories.put(outerKey, newNestedMap);
			}
		}
		// Java passes map references by value, so these reassignments only repoint the local names
		// at the renamed maps. Without them, the lookups by team title below would hit the old
		// id-keyed maps and miss every team. The caller's own maps stay keyed by id.
		scopeChangeAddedItems = null;
		scopeChangeAddedItems = (Map<String, List<String>>) completedStories.get("scopeChangeAddedItems");
		scopeChangeRemovedItems = null;
		scopeChangeRemovedItems = (Map<String, List<String>>) completedStories.get("scopeChangeRemovedItems");
		deliveredScopeChange = null;
		deliveredScopeChange = (Map<String, List<String>>) completedStories.get("deliveredScopeChange");
		committedStoriesBeforeSprint = null;
		committedStoriesBeforeSprint = (Map<String, List<String>>) completedStories.get("committedStoriesBeforeSprint");
		deliveredCommittedStoriesBeforeSprint = null;
		deliveredCommittedStoriesBeforeSprint = (Map<String, List<String>>) completedStories
				.get("deliveredCommittedStoriesBeforeSprint");
		scopeChangeAddedItemsStoryPoints = null;
		scopeChangeAddedItemsStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("scopeChangeAddedItemsStoryPoints");
		scopeChangeRemovedItemsStoryPoints = null;
		scopeChangeRemovedItemsStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("scopeChangeRemovedItemsStoryPoints");
		deliveredScopeChangeStoryPoints = null;
		deliveredScopeChangeStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("deliveredScopeChangeStoryPoints");
		committedStoriesBeforeSprintStoryPoints = null;
		committedStoriesBeforeSprintStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("committedStoriesBeforeSprintStoryPoints");
		deliveredCommittedStoriesBeforeSprintStoryPoints = null;
		deliveredCommittedStoriesBeforeSprintStoryPoints = (Map<String, Map<String, Double>>) tempCompletedStories
				.get("deliveredCommittedStoriesBeforeSprintStoryPoints");
		// Rewrites allTeams in place so the caller's set also ends up holding titles. Two ids that
		// share a title collapse into one entry, and ids with no team document stay as ids,
		// matching the keys used above.
		Set<String> updatedTeams = new HashSet<>();
		for (String teamId : allTeams) {
			if (teamIdAndNameList.containsKey(teamId)) {
				String teamName = teamIdAndNameList.get(teamId);
				updatedTeams.add(teamName);
			} else {
				updatedTeams.add(teamId);
			}
		}
		allTeams.clear();
		allTeams.addAll(updatedTeams);
		for (String team : allTeams) {
			Map<String, Double> addedItemsStoryPoints = scopeChangeAddedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			List<String> addedItems = scopeChangeAddedItems.getOrDefault(team, new ArrayList<>());
			List<String> removedItems = scopeChangeRemovedItems.getOrDefault(team, new ArrayList<>());

			Map<String, Double> filteredStoryPoints = new HashMap<>();
			List<String> filteredItems = new ArrayList<>();

			// Items that were both added and removed are dropped. Added [A,B,C] and removed [B]
			// give [A,C].
			for (String item : addedItems) {
				if (!removedItems.contains(item)) {
					filteredItems.add(item);
					filteredStoryPoints.put(item, addedItemsStoryPoints.get(item));
				}
			}

			scopeChangeTeamItems.put(team, filteredItems);
			scopeChangeTeamItemsStoryPoints.put(team, filteredStoryPoints);
		}

		// This result goes only into the caller-supplied map. It is not written into
		// completedStories below.
		for (String team : allTeams) {
			Map<String, Double> committedScopeChangeStories = scopeChangeTeamItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> deliveredScopeChangeStories = deliveredScopeChangeStoryPoints.getOrDefault(team,
					new HashMap<>());
			double totalScopeChangeCommitted = committedScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalScopeChangeDelivered = deliveredScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			// Formatted as "delivered/committed" from doubles, e.g. "3.0/5.0".
			String delivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;
			scopeChangeDelivered.put(team, delivered);
		}

		for (String team : allTeams) {
			Map<String, Double> committedStories = committedStoriesBeforeSprintStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> deliveredStories = deliveredCommittedStoriesBeforeSprintStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> committedScopeChangeStories = scopeChangeTeamItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> committedScopeChangeAddedStories = scopeChangeAddedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());

			Map<String, Double> deliveredScopeChangeStories = deliveredScopeChangeStoryPoints.getOrDefault(team,
					new HashMap<>());
			Map<String, Double> removedScopeChangeItems = scopeChangeRemovedItemsStoryPoints.getOrDefault(team,
					new HashMap<>());
			double totalScopeChangeCommitted = committedScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();

			double totalAddedScopeChangeCommittedItems = committedScopeChangeAddedStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			// Calculate delivered scope changed stories
			double totalScopeChangeDelivered = deliveredScopeChangeStories.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalScopeChangeRemovedDelivered = removedScopeChangeItems.values().stream()
					.mapToDouble(Double::doubleValue).sum();
			double totalCommitted = committedStories.values().stream().mapToDouble(Double::doubleValue).sum();
			double totalDelivered = deliveredStories.values().stream().mapToDouble(Double::doubleValue).sum();
			// Both doubles are added before "/" is appended, so 6.0 delivered plus 2.0
			// scope-change delivered gives "8.0/…". The parentheses on the right are needed,
			// otherwise the two committed totals would be concatenated as text.
			String deliveredWithChange = totalDelivered + totalScopeChangeDelivered + "/"
					+ (totalScopeChangeCommitted + totalCommitted);
			String delivered = totalDelivered + "/" + totalCommitted;
			String scopeChgDelivered = totalScopeChangeDelivered + "/" + totalScopeChangeCommitted;
			// For example, 6 delivered of 8 committed gives 75.0. A team with nothing committed
			// gets 0 instead of dividing by zero.
			double percentage = (totalCommitted > 0) ? (totalDelivered / totalCommitted) * 100 : 0;
			double totalItemCompleted = totalDelivered + totalScopeChangeDelivered;

			// The denominator uses every added item, not the filtered list, minus removed points.
			// For example, committed 10, added 5, removed 2 and completed 9 gives 9 / 13 * 100 ≈
			// 69.23. When nothing is completed the result is 0.
			double totalItemsCommittedAndScopeChange = (totalAddedScopeChangeCommittedItems + totalCommitted)
					- totalScopeChangeRemovedDelivered;
			double percentageWithChange = (totalItemCompleted > 0)
					? (totalItemCompleted / totalItemsCommittedAndScopeChange) * 100
					: 0;

			committedAndScopeChangeTotal.put(team, deliveredWithChange);

			// Teams with no entry are reported as 0.0, so every team in allTeams has a value in
			// each map.
			if (committedStoriesBeforeSprintStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = committedStoriesBeforeSprintStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				committedTeamsData.put(team, totalStoryPoints);
			} else {
				committedTeamsData.put(team, 0.0);
			}
			if (scopeChangeAddedItemsStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = scopeChangeAddedItemsStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				scopeChangeAdded.put(team, totalStoryPoints);
			} else {
				scopeChangeAdded.put(team, 0.0);
			}
			if (scopeChangeRemovedItemsStoryPoints.containsKey(team)) {
				Map<String, Double> storyPointsMap = scopeChangeRemovedItemsStoryPoints.get(team);
				double totalStoryPoints = storyPointsMap.values().stream().mapToDouble(Double::doubleValue).sum();
				scopeChangeRemoved.put(team, totalStoryPoints);
			} else {
				scopeChangeRemoved.put(team, 0.0);
			}
			scopeChangeDeliveredTracking.put(team, percentageWithChange);
			committedDeliveredTracking.put(team, percentage);
			committedDelivered.put(team, delivered);
			scopeChngeDelivered.put(team, scopeChgDelivered);
		}

		// Consumers read these exact keys, including the spelling "scopeChngeDelivered".
		completedStories.put("committedDeliveredTracking", committedDeliveredTracking);
		completedStories.put("teamAndColorList", teamAndColorList);
		completedStories.put("teamAndLabelList", teamAndLabelList);
		completedStories.put("committedDelivered", committedDelivered);
		completedStories.put("committedAndScopeChangeTotal", committedAndScopeChangeTotal);
		completedStories.put("scopeChangeDeliveredTracking", scopeChangeDeliveredTracking);
		completedStories.put("scopeChngeDelivered", scopeChngeDelivered);
		completedStories.put("scopeChangeRemoved", scopeChangeRemoved);
		completedStories.put("scopeChangeAdded", scopeChangeAdded);
		completedStories.put("committedTeamsData", committedTeamsData);
		completedStories.put("teams", allTeams);
	}

	private Date convertStringToDate(String dateString) {
		// The pattern matches Date.toString() output. Locale.ENGLISH lets day and month names
		// parse under any default locale. A new formatter is built per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		try {
			return formatter.parse(dateString);
		} catch (ParseException e) {
			System.out.println("Error parsing date: " + e.getMessage());
			// Callers must handle null for unparsable input.
			return null; // Return null in case of parsing error
		}
	}

	private String extractEventTime(BasicDBObject document) {
		if (document.containsKey("eventTime")) {
			return document.getString("eventTime");
		}
		return null;
	}

	/**
	 * Returns false when "changes" or "archive" is missing. "changes" must be a BasicDBObject or
	 * the cast throws.
	 */
	private Boolean extractArchiveStatus(BasicDBObject document) {
		// Navigate to the 'changes' object and then check for the 'archive' field
		if (document.containsField("changes")) {
			BasicDBObject changes = (BasicDBObject) document.get("changes");
			if (changes.containsField("archive")) {
				return changes.getBoolean("archive");
			}
		}
		return false; // Return false as a default value
	}

	private String extractTeamId(BasicDBObject document) {
		BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

		if (teamContainers == null || teamContainers.isEmpty()) {
			return null; // Return null if teamContainers is empty or null
		}

		// Uses the first container's team, while extractContainerIdFromTeamContainer uses the last
		// entry.
		BasicDBObject container = (BasicDBObject) teamContainers.get(0);
		BasicDBObject team = (BasicDBObject) container.get("team");

		if (team != null) {
			return team.getString("_id"); // Return the team _id
		}
		return null; // Return null if team is not found
	}

	private String extractContainerIdFromTeamContainer(BasicDBObject document) {
		// Extract the last container object within teamContainers
		if (document.get("teamContainers") instanceof BasicDBList) {
			BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

			// Check if the list is not empty
			if (teamContainers != null && !teamContainers.isEmpty()) {
				// Get the last container object
				BasicDBObject lastContainer = (BasicDBObject) teamContainers.get(teamContainers.size() - 1);

				// Extract the container object within the teamContainer
				BasicDBObject container = (BasicDBObject) lastContainer.get("container");

				if (container != null) {
					// Extract the _id from the container object
					Object idValue = container.get("_id");

					// The id may be stored as an ObjectId or a String. Any other type yields null.
					if (idValue instanceof ObjectId) {
						return ((ObjectId) idValue).toHexString();
					} else if (idValue instanceof String) {
						return (String) idValue;
					}
				}
			}
		}
		return null; // Return null if not found
	}

	private String extractContainerId(BasicDBObject document) {
		BasicDBList teamContainers = (BasicDBList) document.get("teamContainers");

		if (teamContainers == null || teamContainers.isEmpty()) {
			return null; // Return null if teamContainers is empty or null
		}

		// Get the first container object within teamContainers
		BasicDBObject container = (BasicDBObject) teamContainers.get(0);

		// Reads the _id of the first teamContainers entry itself, not of a nested "container"
		// object.
		return container.getString("_id"); // Return the _id field from the container object
	}

	/**
	 * A null item never matches. The Jira type id is checked first, then the TFS type. "Kendis
	 * Only" matches only items that have neither. selectedIssueType must be non-null.
	 */
	private boolean isValidIssueTypes(Item item, List<String> selectedIssueType) {
		if (item != null) {
			if (item.getJiraIssueTypeId() != null && selectedIssueType.contains(item.getJiraIssueTypeId())) {
				return true;
			} else if (item.getTfsItemType() != null && selectedIssueType.contains(item.getTfsItemType())) {
				return true;
			} else if (selectedIssueType.contains("Kendis Only") && item.getJiraIssueTypeId() == null
					&& item.getTfsItemType() == null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Map<String, String>> fetchGroupBySubOptions(Map<String,String> requestMap){
		try {
			
			String groupBy = requestMap.get("groupBy");
			String boardId = requestMap.get("boardId");
			
			if("teams".equals(groupBy)) {

				Query teamsQuery = new Query(Criteria.where("_id").is(new ObjectId(boardId)));

				teamsQuery.fields().include("teams");

				SessionBoard sessionBoard = mongoTemplate.findOne(teamsQuery, SessionBoard.class);
				
				if (sessionBoard != null) {
					List<Team> teams = sessionBoard.getTeams();
					List<Map<String, String>> teamOptions = new ArrayList<>();
					for (Team team : teams) {
						Map<String, String> teamOption = new HashMap<String, String>();
						teamOption.put("id", team.getId());
						teamOption.put("title", team.getTitle());
						teamOptions.add(teamOption);
					}
					return teamOptions;
				}				
			
			} else if ("cardType".equals(groupBy)) {
				
				List<IssueType> cardTypes = new ArrayList<>();
				
				cardTypes = mongoTemplate.findAll(IssueType.class);
				
				IssueType feature = new IssueType();
				feature.setId("feature");
				feature.setTitle("Feature");
				
				// A synthetic "feature" type is appended after the stored issue types, so it
				// always appears last.
				cardTypes.add(feature);
				
				List<Map<String, String>> cardTypeOptions = new ArrayList<>();
				for (IssueType cardType : cardTypes) {
					Map<String, String> cardTypeOption = new HashMap<String, String>();
					cardTypeOption.put("id", cardType.getId());
					cardTypeOption.put("title", cardType.getTitle());
					cardTypeOptions.add(cardTypeOption);
				}				
				return cardTypeOptions;
				
			} else if ("plannedUnplanned".equals(groupBy)) {
				
				List<Map<String, String>> plannedUnplannedOptions = new ArrayList<>();
				Map<String, String> plannedOption = new HashMap<>();
				plannedOption.put("id", "planned");
				plannedOption.put("title", "Planned");
				plannedUnplannedOptions.add(plannedOption);
				Map<String, String> unplannedOption = new HashMap<>();
				unplannedOption.put("id", "unplanned");
				unplannedOption.put("title", "Unplanned");
				plannedUnplannedOptions.add(unplannedOption);
				return plannedUnplannedOptions;
				
			} else if ("jiraProject".equals(groupBy)) {
				//fetch jira Alm projects
				
				List<Map<String, String>> jiraProjectMap = new ArrayList<>();
				
				Query sessionQuery = new Query(Criteria.where("_id").is(new ObjectId(boardId)));

				sessionQuery.fields().include("almConfigurations");

								
				DBObject matchStage = new BasicDBObject("$match", new BasicDBObject("_id", new ObjectId(boardId)));
				
				// Joins each board's almConfigurations references, matching on the referenced $id,
				// into almConfigurationDetails.
				DBObject almConfigurationsLookup = DBUtils.createLookup("almConfigurations", "almConfigurations.$id", "_id", "almConfigurationDetails");
				
				DBObject almConfigurationsUnwind = DBUtils.createUnWindWithPath("$almConfigurationDetails", true);
				
				// The second unwind produces one row per feature mapping, so each mapping's
				// projectKey reaches the group stage separately.
				DBObject featureMappingsUnwind = DBUtils.createUnWindWithPath("$almConfigurationDetails.featureMappings", true);
				
				DBObject projectionStage = new BasicDBObject("$project", new BasicDBObject("projectKey", "$almConfigurationDetails.featureMappings.projectKey"));
				
				// Grouping on a null _id collapses every row into one document, and $addToSet
				// drops duplicate project keys, so the cursor yields at most one result.
				DBObject groupStage = new BasicDBObject("$group", new BasicDBObject("_id", null)
				        .append("projectKeys", new BasicDBObject("$addToSet", "$projectKey")));

				
				
				List<DBObject> pipeline = Arrays.asList(matchStage, almConfigurationsLookup, almConfigurationsUnwind, featureMappingsUnwind, projectionStage, groupStage);

				
				DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Session.class));

				// allowDiskUse lets the lookup and group stages spill to disk instead of failing
				// on the server's memory limit.
				AggregationOptions aggregationOptions = AggregationOptions.builder().allowDiskUse(true).build();

				try (Cursor dbCursor = collection.aggregate(pipeline, aggregationOptions)) {

					// An "if" is enough because the group stage returns a single document. If no
					// board matches, nothing is returned and the list stays empty.
					if(dbCursor.hasNext()) {
						DBObject dbObject = dbCursor.next();
						
						List<String> projectKeys = (List<String>) dbObject.get("projectKeys");
						
						for(String projectKey : projectKeys) {
							Map<String, String> projectKeyMap = new HashMap<>();
							
							projectKeyMap.put("id", projectKey);
							// Only the key is known here, so it serves as both id and title.
							projectKeyMap.put("title", projectKey);
							
							jiraProjectMap.add(projectKeyMap);
						}
					}
				}								
				return jiraProjectMap;
			} else if ("tfsProject".equals(groupBy)) {
				//fetch tfs Alm projects
				
				List<Map<String, String>> tfsProjectMap = new ArrayList<>();
				
				// TFS projects store the board id as a plain string in sessionId, so no ObjectId
				// conversion is done here.
				Query tfsProjectQuery = new Query(Criteria.where("sessionId").is(boardId));

				tfsProjectQuery.fields().include("tfsId");
				tfsProjectQuery.fields().include("name");

								
				List<TFSProject> tfsProjects = mongoTemplate.find(tfsProjectQuery, TFSProject.class); 
				
				for(TFSProject tfsProject : tfsProjects) {
					Map<String, String> projectKeyMap = new HashMap<>();
					
					projectKeyMap.put("id", tfsProject.getTfsId());
					projectKeyMap.put("title", tfsProject.getName());
					
					tfsProjectMap.add(projectKeyMap);
				}
				
				return tfsProjectMap;
			}
		} catch (Exception e) {
			LOGGER.error("Error processing fetchGroupBySubOptions()" + StringUtils.getTraceString(e));
		}
		// Reached for an unknown groupBy, a missing board, or any caught exception. The caller
		// always gets a list and never null.
		return new ArrayList<>();
	}

	@Override
	public Map<String, Object> searchItems(Map<String, Object> requestStr) {
		Map<String, Object> result = new HashMap<>();
		try {
			String sessionBoardId = null;
			List<String> issueTypeList = null;
			String searchText = null;
			
			if(requestStr.containsKey("sessionBoardId")) {
				sessionBoardId = (String) requestStr.get("sessionBoardId");
			}
			
			if(requestStr.containsKey("issueTypes")) {
				issueTypeList =  (List<String>) requestStr.get("issueTypes");
			}
			
			if(requestStr.containsKey("searchText")) {
				searchText = (String) requestStr.get("searchText"); 
			}
			
			BasicDBObject filter = new BasicDBObject("sessionBoards.$id", new ObjectId(sessionBoardId));
			
			// Archived items never appear in search results.
			filter.put("archive", false);
			
			// The projection fetches only the fields copied into Item below.
			BasicDBObject fields = new BasicDBObject();
			
			fields.put("_id", 1);
			fields.put("jiraKey", 1);
			fields.put("jiraId", 1);
			fields.put("title", 1);
			fields.put("tfsId", 1);
			fields.put("jiraIssueTypeId", 1);
			fields.put("tfsItemType", 1);
			
			DBCollection collection = mongoTemplate.getCollection("item");
			
			DBCursor dbCursor = collection.find(filter, fields);

			// A HashSet drops items only as far as Item's equals and hashCode treat them as equal.
			Set<Item> itemList = new HashSet<>();
			
			Map<String, Item> itemasHashMap = new HashMap<>();
			
			while (dbCursor.hasNext()) {
				DBObject dbObject = dbCursor.next();
				Item item = new Item();
				// _id is an ObjectId and is stored on Item as its hex string.
				item.setId(dbObject.get("_id").toString());
				item.setJiraIssueTypeId((String)dbObject.get("jiraIssueTypeId"));
				item.setTfsItemType((String)dbObject.get("tfsItemType"));
				item.setJiraKey((String)dbObject.get("jiraKey"));
				item.setJiraId((String)dbObject.get("jiraId"));
				item.setTfsId((String)dbObject.get("tfsId"));
				item.setTitle((String)dbObject.get("title"));
				itemList.add(item);
			}
			
			List<Item> finalItemsList = new ArrayList<>();
			
			for (Item item : itemList) {
				// This is a case-insensitive substring match on title, jiraKey, tfsId or jiraId.
				// Any one field matching is enough.
				if ((PropertyValidator.isValid(item.getTitle())
						&& item.getTitle().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getJiraKey())
								&& item.getJiraKey().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getTfsId())
								&& item.getTfsId().toLowerCase().contains(searchText.toLowerCase()))
						|| (PropertyValidator.isValid(item.getJiraId())
								&& item.getJiraId().toLowerCase().contains(searchText.toLowerCase()))) {

					// Items with a jiraKey are checked against jiraIssueTypeId, and all others
					// against tfsItemType. This means issueTypes mixes Jira type ids with TFS type
					// names.
					if (PropertyValidator.isValid(item.getJiraKey())) {
						if (PropertyValidator.isValid(item.getJiraIssueTypeId())
								&& issueTypeList.contains(item.getJiraIssueTypeId())) {
							finalItemsList.add(item);
						}
					} else {
						if (PropertyValidator.isValid(item.getTfsId()) && PropertyValidator.isValid(item.getTfsItemType())
								&& issueTypeList.contains(item.getTfsItemType())) {
							finalItemsList.add(item);
						}
					}
				}
			}
			// If an exception is caught, this line is skipped, and the caller receives an empty
			// map with no "itemsList" key.
			result.put("itemsList", finalItemsList);
		} catch (Exception e) {
			LOGGER.error("Error processing searchItems()" + StringUtils.getTraceString(e));
		}
		return result;
	}

    @Override
    public Map<String, Object> fetchGroupTitles(Map<String, Object> requestStr) throws Exception {

        Dashboard dashboard = null;

        Map<String, Object> result = new HashMap<>();

        try {

            List<String> itemIds = new ArrayList<>();
            Map<String, Object> globalColorsMap = new HashMap<>();

            itemIds = (List<String>) requestStr.get("ids");

            String groupType = (String) requestStr.get("type");
            List<String> colors = (List<String>) requestStr.get("colors");


            String dashboardKey = (String) requestStr.get("dashboardKey");

            Query queryForDashboard = new Query(Criteria.where("key").is(dashboardKey));
            queryForDashboard.fields().include("globalColorsMap");
            dashboard = mongoTemplate.findOne(queryForDashboard, Dashboard.class);

            globalColorsMap = dashboard.getGlobalColorsMap();
            if (globalColorsMap == null) {
                globalColorsMap = new HashMap<>();
                dashboard.setGlobalColorsMap(globalColorsMap);
            }

            switch (groupType) {
                case "Batches": {

                    List<ObjectId> batchIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        batchIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForBatches = new Query(Criteria.where("_id").in(batchIds));
                    queryForBatches.fields().include("title");
                    queryForBatches.fields().include("type");
                    queryForBatches.fields().include("key");
                    List<BaseItem> batches = mongoTemplate.find(queryForBatches, BaseItem.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < batches.size(); i++) {
                        itemTitleMap.put(batches.get(i).getId(), batches.get(i).getKey()+":"+batches.get(i).getTitle());
                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Batch # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "kendisStatus": {

                    Map<String, String> itemTitleMap = new HashMap<>();
                    for (int i = 0; i < itemIds.size(); i++) {
                            if (!globalColorsMap.containsKey(itemIds.get(i))) {
                                globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                            }
                            itemTitleMap.put(itemIds.get(i), itemIds.get(i));
                        }

                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Session": {

                    List<ObjectId> sessionIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        sessionIds.add(new ObjectId(itemIds.get(i)));
                    }


                    Query query = new Query(Criteria.where("_id").in(sessionIds));
                    query.fields().include("session");
                    query.fields().include("title");
                    List<Session> sessionBoards = mongoTemplate.find(query, Session.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < sessionBoards.size(); i++) {
                        itemTitleMap.put(sessionBoards.get(i).getId(), sessionBoards.get(i).getTitle());
                    }


                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted PiBoard # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Teams": {

                    List<ObjectId> teamIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {
                        teamIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForTeams = new Query(Criteria.where("_id").in(teamIds));
                    queryForTeams.fields().include("title");
                    queryForTeams.fields().include("label");
                    queryForTeams.fields().include("color");
                    List<Team> teams = mongoTemplate.find(queryForTeams, Team.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {

                        itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle());

                    }


                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Team # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Containers": {
                    List<String> sprintIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        sprintIds.add(itemIds.get(i));
                    }

                    Query queryForSprints = new Query(Criteria.where("_id").in(sprintIds));
                    queryForSprints.fields().include("title");
                    queryForSprints.fields().include("label");
                    List<Container> teams = mongoTemplate.find(queryForSprints, Container.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {
                        List<SessionBoard> board = sessionBoardRepository.findByContainersId(teams.get(i).getId());
                        itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle()+" ("+board.get(0).getSession().getTitle()+")");

                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Iteration # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "SolutionBoards": {
                    List<ObjectId> solutionBoardIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {

                        if (!globalColorsMap.containsKey(itemIds.get(i))) {
                            globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }

                        solutionBoardIds.add(new ObjectId(itemIds.get(i)));
                    }

                    Query queryForSolutionBoard = new Query(Criteria.where("_id").in(solutionBoardIds));
                    queryForSolutionBoard.fields().include("title");
                    List<SolutionBoard> teams = mongoTemplate.find(queryForSolutionBoard, SolutionBoard.class);

                    Map<String, String> itemTitleMap = new HashMap<>();

                    for (int i = 0; i < teams.size(); i++) {
                            itemTitleMap.put(teams.get(i).getId(), teams.get(i).getTitle());
                    }

                    //Now add default titles for those objects which were not found in the database
                    int deletedCounter = 1;
                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemTitleMap.containsKey(itemIds.get(i))) {
                            itemTitleMap.put(itemIds.get(i), "Deleted Solution Board # " + deletedCounter);
                            deletedCounter++;
                        }
                    }
                    result.put("groupTitleMap", itemTitleMap);
                    break;
                }
                case "Parent": {

                    Map<String, String> itemTitleMap = new HashMap<>();

                    List<ObjectId> parentIds = new ArrayList<>();

                    for (int i = 0; i < itemIds.size(); i++) {
                        if (!itemIds.get(i).equals("null")) {
                            if (!globalColorsMap.containsKey(itemIds.get(i))) {
                                globalColorsMap.put(itemIds.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                            }
                            parentIds.add(new ObjectId(itemIds.get(i)));
                        }
                    }
                    Query queryForParents = new Query(Criteria.where("_id").in(parentIds));
                    queryForParents.fields().include("title");
                    queryForParents.fields().include("label");
                    queryForParents.fields().include("color");
                    List<BacklogItem> parents = mongoTemplate.find(queryForParents, BacklogItem.class);

                    for (int i = 0; i < parents.size(); i++) {
                        itemTitleMap.put(parents.get(i).getId(), parents.get(i).getTitle());
                    }

                    if (parents.size() < itemIds.size()) {
                        itemTitleMap.put("null", "No Parent");
                    }
                    result.put("groupTitleMap", itemTitleMap);

                    break;
                }
                case "AreaPath":
                case "Iteration":
                case "Project":
                case "Custom_JobSize":
                default: {
                    Map<String, String> itemTitleMap = new HashMap<>();
                    List<String> areaPaths = new ArrayList<>(itemIds);

                    for (int i = 0; i < areaPaths.size(); i++) {
                        if (!globalColorsMap.containsKey(areaPaths.get(i))) {
                            globalColorsMap.put(areaPaths.get(i), colors.get((globalColorsMap.size() + i) % colors.size()));
                        }
                        itemTitleMap.put(areaPaths.get(i), areaPaths.get(i));
                    }
                    result.put("groupTitleMap", itemTitleMap);

                    break;
                }
            }

            Update updateQuery = new Update();
            updateQuery.set("globalColorsMap", globalColorsMap);
            Query updateDashboardQuery = new Query(Criteria.where("key").is(dashboardKey));
            mongoTemplate.updateFirst(updateDashboardQuery, updateQuery, Dashboard.class);

            result.put("globalColorsMap", globalColorsMap);

        } catch (Exception e) {
            LOGGER.error("Error processing fetchGroupTitles()" + StringUtils.getTraceString(e));
        }
        return result;
    }

    @Override
    public Map<String, Object> fetchStatusTitles(Map<String, Object> requestStr) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
        String tenant = (String) requestStr.get("tenant");
        List<String> statusIds = (List<String>) requestStr.get("statusIds");
        List<String> sprintIds = (List<String>) requestStr.get("sprintIds");
        List<String> teamIds = (List<String>) requestStr.get("teamIds");
        List<String> batchIds = (List<String>) requestStr.get("batchIds");
        List<String> sessionIds = (List<String>) requestStr.get("sessionIds");
        List<String> parentIds = (List<String>) requestStr.get("parentIds");
        List<String> solutionBoardIds = (List<String>) requestStr.get("solutionIds");

        Query query = new Query(Criteria.where("_id").in(statusIds));
        query.fields().include("_id").include("title").include("category");
        List<Status> statusList = mongoTemplate.find(query, Status.class);

        Map<String, String> statusMap = new HashMap<>();
        Map<String, String> categoryMap = new HashMap<>();

        for (Status status : statusList) {
            statusMap.put(status.getId(), status.getTitle());
            categoryMap.put(status.getId(), status.getCategory());
        }

        Query containerQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(sprintIds),
                Criteria.where("tenant").is(tenant)
        ));

        List<Container> sprints = mongoTemplate.find(containerQuery, Container.class);
        List<SessionBoard> board = sessionBoardRepository.findByContainersIdIn(sprints.stream().map(BaseEntity::getId).collect(Collectors.toList()));

        // Create a map of SessionBoard for quick lookup by container ID
        Map<String, SessionBoard> boardMap = new HashMap<>();
        for (SessionBoard sb : board) {
            for (Container container : sb.getContainers()) {
                boardMap.put(container.getId(), sb);
            }
        }

        Map<String, Map<String, String>> sprintMap = new HashMap<>();

        for (Container sprint : sprints) {
            Map<String, String> sprintDetails = new HashMap<>();
            sprintDetails.put("label", sprint.getLabel());
            sprintDetails.put("title", sprint.getTitle());

            // Retrieve the SessionBoard for the current sprint
            SessionBoard sbForSprint = boardMap.get(sprint.getId());

            // Add the board title to the sprint details if board exists
            if (sbForSprint != null && sbForSprint.getSession() != null) {
                sprintDetails.put("boardTitle", sbForSprint.getSession().getTitle());
            } else {
                sprintDetails.put("boardTitle", "");
            }

            sprintMap.put(sprint.getId(), sprintDetails);
        }


        Query teamQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(teamIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        teamQuery.fields().include("_id").include("title").include("label");
        List<Team> teamsList = mongoTemplate.find(teamQuery, Team.class);

        Map<String, Map<String, String>> teamsMap = new HashMap<>();

        for (Team team : teamsList) {
            Map<String, String> teamDetails = new HashMap<>();
            teamDetails.put("label", team.getLabel());
            teamDetails.put("title", team.getTitle());
            teamsMap.put(team.getId(), teamDetails);
        }


        Query batchQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(batchIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        batchQuery.fields().include("_id").include("title").include("key");
        List<BaseItem> batchesList = mongoTemplate.find(batchQuery, BaseItem.class);

        Map<String, String> batchesMap = new HashMap<>();
        for (BaseItem batch : batchesList){
            batchesMap.put(batch.getId(), batch.getKey()+":"+batch.getTitle());
        }

        Query parentQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(parentIds),
                Criteria.where("tenant").is(tenant)
        )) ;
        List<BacklogItem> backlogItems = mongoTemplate.find(parentQuery, BacklogItem.class);

        Map<String, Map<String, String>> parentMap = new HashMap<>();

        for (BacklogItem backlogItem : backlogItems) {
            Map<String, String> parentDetails = new HashMap<>();
            String key = null;
            String url = null;

            if (backlogItem.getAlmKey() != null && !backlogItem.getAlmKey().isEmpty()) {
                key = backlogItem.getAlmKey();
                url = backlogItem.getUrl();
            } else if (backlogItem.getKendisKey() != null && !backlogItem.getKendisKey().isEmpty()) {
                key = backlogItem.getKendisKey();
                url = null;
            } else if (backlogItem.getFields() != null && backlogItem.getFields().get("externalKey") != null) {
                key = (String) backlogItem.getFields().get("externalKey");
                url = (String) backlogItem.getFields().get("externalLink");
            }

            parentDetails.put("key", key != null ? key : "--");
            parentDetails.put("url", url != null ? url : "");
            parentDetails.put("title", backlogItem.getTitle());

            parentMap.put(backlogItem.getId(), parentDetails);
        }

        Query sessionQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(sessionIds),
                Criteria.where("tenant").is(tenant),
                Criteria.where("rowStatus").is(0)

        )) ;
            sessionQuery.fields().include("_id").include("title").include("prefix");
        List<Session> sessionsList = mongoTemplate.find(sessionQuery, Session.class);


        Map<String, Map<String, String>> sessionMap = new HashMap<>();


        for (Session session : sessionsList) {
            Map<String, String> sessionDetails = new HashMap<>();
            sessionDetails.put("prefix", session.getPrefix());
            sessionDetails.put("title", session.getTitle());
            sessionMap.put(session.getId(), sessionDetails);
        }


        Query solutionQuery = new Query(new Criteria().andOperator(
                Criteria.where("_id").in(solutionBoardIds),
                Criteria.where("tenant").is(tenant),
                Criteria.where("rowStatus").is(0)

                )
        );
        solutionQuery.fields().include("_id").include("title");
        List<SolutionBoard> solutionBoards = mongoTemplate.find(solutionQuery, SolutionBoard.class);

        Map<String, String> solutionMap = new HashMap<>();

        for (SolutionBoard solutionBoard : solutionBoards) {
            solutionMap.put(solutionBoard.getId(), solutionBoard.getTitle());
        }

        result.put("statusMap", statusMap);
        result.put("categoryMap", categoryMap);
        result.put("teamMap", teamsMap);
        result.put("sprintMap", sprintMap);
        result.put("sessionMap", sessionMap);
        result.put("batchMap", batchesMap);
        result.put("parentMap", parentMap);
        result.put("solutionBoardMap", solutionMap);
        } catch (Exception e) {
            LOGGER.error("Error processing fetchStatusTitles()"+StringUtils.getTraceString(e));
        }
        return result;


    }

    @Override
    public List<HashMap> retrieveGroupingForAlms(HashMap<String, Object> requestStr) throws Exception {

        List<HashMap> almFields = new ArrayList<>();
        try {
            HierarchyLevel hierarchyLevelFromList;
            Double hierarchyLevel = (Double) requestStr.get("hierarchyLevel");
            List<String> linkedAlmAccounts = (List<String>) requestStr.get("linkedAlmAccounts");
            String linkedAlmHierarchyId = (String) requestStr.get("linkedAlmHierarchyId");
            String releaseTrainId = (String) requestStr.get("releaseTrainId");

            Query queryForBacklogHierarchy = new Query(Criteria.where("_id").is(new ObjectId(linkedAlmHierarchyId)));
            queryForBacklogHierarchy.fields().include("hierarchyLevels");
            queryForBacklogHierarchy.fields().include("linkedAlmAccounts");
            queryForBacklogHierarchy.fields().include("_id");
            BacklogHierarchy backlogHierarchy = mongoTemplate.findOne(queryForBacklogHierarchy, BacklogHierarchy.class);

            int hierarchyLevelInt = hierarchyLevel.intValue();

            //Process ALM specific mappings of the hierarchy level
            if (PropertyValidator.isValid(hierarchyLevelInt) && PropertyValidator.isValid(backlogHierarchy.getHierarchyLevels())) {
                hierarchyLevelFromList = backlogHierarchy.getHierarchyLevels().get(hierarchyLevelInt);
                for (AlmHierarchyLevelMapping almHierarchyLevelMapping : hierarchyLevelFromList.getAlmHierarchyLevelMappings()) {
                    if (linkedAlmAccounts.contains(almHierarchyLevelMapping.getAlmAccountId())) {
                        if (PropertyValidator.isValid(almHierarchyLevelMapping.getTfsFields())) {
                            almFields.addAll(almHierarchyLevelMapping.getTfsFields());
                        } else if (PropertyValidator.isValid((almHierarchyLevelMapping.getJiraFields()))) {
                            almFields.addAll(almHierarchyLevelMapping.getJiraFields());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error processing retrieveGroupingForAlms()"+StringUtils.getTraceString(e));
        }
        return almFields;
    }

    @Override
    public void updatePermissionForAll(Map map) throws Exception {
        String dashBoardId=(String)map.get("id");
        Boolean flag= (Boolean) map.get("flag");
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(dashBoardId));
        Update update=new Update();
        update.set("sharedWithAll",flag);
        mongoTemplate.updateFirst(query, update, Dashboard.class);
    }
}
