package com.bradevan.safe.service;
import com.google.common.collect.Sets;
import com.mongodb.DBObject;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TimeSeriesDTO;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);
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
	private StateSchemeRepository stateSchemeRepository;
	@Autowired
	private StateRepository stateRepository;
	@Autowired
	private TFSProjectRepository tfsProjectRepository;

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
			StateScheme defaultStateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
			return defaultStateScheme;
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

}
