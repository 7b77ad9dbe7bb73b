/*
 * Declares the contract for dashboard features: creating, reading, updating and deleting
 * dashboards, their access roles, public links and widgets, plus building chart data and paginated
 * backlog item lists for boards. Most operations return a string-keyed result map rather than a
 * typed object. Every chart-building method takes a string-keyed map as input and declares a
 * checked Exception.
 */
package com.bradevan.safe.service;

import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.DashboardAccessRole;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Widget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public interface DashboardService {
	
	Map<String, Object> saveDashboard(Dashboard dashboard);

	/**
	 * Receives no user id, only a role and a list of group names, and may throw a checked
	 * Exception that callers must handle or propagate.
	 */
	Map<String, Object> getAllDashboards(String role, List<String> userGroups) throws Exception;

	Map<String, Object> getDashboard(String dashboardId);

	/**
	 * Takes the dashboard as a loose map, unlike saveDashboard and updateDashboard, which take the
	 * Dashboard entity.
	 */
	Map<String, Object> markFavoriteDashboard(Map<String, Object> dashboard);

	Map<String, Object> searchUsersOrGroups(String searchText);

	Map<String, Object> getDashboardAccessRoles(String dashboardId);

	Map<String, Object> getUserDashboardAccessRole(String dashboardId);

	Map<String, Object> createDashboardAccessRole(DashboardAccessRole dashboardAccessRole);

	Map<String, Object> updateDashboardAccessRole(DashboardAccessRole dashboardAccessRole);

	Map<String, Object> deleteDashboardAccessRole(String dashboardAccessRoleId);

	Map<String, Object> updateDashboard(String dashboardId, Dashboard dashboard);

	Map<String, Object> deleteDashboard(String dashboardId);

	/**
	 * Creating a public link takes the dashboard as a map, while the removal below needs only its
	 * id.
	 */
	Map<String, Object> createDashboardPublicLink(Map<String, Object> dashboard);

	Map<String, Object> removeDashboardPublicLink(String dashboardId);

	/**
	 * Receives the whole widget list at once, so the positions for one dashboard are submitted as
	 * a single batch.
	 */
	Map<String, Object> saveWidgetGridPosition(String dashboardId, List<Widget> widgets);

	Map<String, Object> saveWidget(String dashboardId, Widget widget);
	
	/**
	 * The sequence is a boxed Double, so it can hold fractional values or null.
	 */
	Map<String, Object> updateWidgetSequence(String dashboardId, Double sequence);

	/**
	 * There are two removal paths: this one takes a Widget object, and the next takes only the
	 * widget id string.
	 */
	Map<String, Object> deleteWidget(String dashboardId, Widget widget);

	Map<String, Object> deleteWidgetById(String dashboardId, String widgetId);

	List<DBObject> getAllAccessableBoards();

	List<Status> getAllAccessableBoardStatus(String boardId);

	Map<String, Object> getAdvanceCriteriaForCFD(String dashboardId);

	Map<String, Object> createDataForAreaChart(Map<String, Object> widget) throws Exception;

	Map<String, Object> createDataForCFD(Map<String, Object> widget) throws Exception;

	Map<String, Object> createDataForTimeFlowChart(Map<String, Object> widget) throws Exception;
	
	Map<String, Object> createDataForFlowTimeLineGraph(Map<String, Object> widget) throws Exception;

	Map<String, Object> boardTeamsAndSprintList(String boardId , Map<String, Object> advanceCriteria) throws Exception;

	/**
	 * index and divider are plain ints with no declared bounds, and caseFlag is a free-form
	 * string.
	 */
	List<BacklogItem> getBackLogItemsofStatusIdPaginated(List<ObjectId> statusIds, int index, int divider, String caseFlag);

	List<BacklogItem> getBackLogItemsofTeamIdsPaginated(List<String> teamIds, int index, int divider, String caseFlag);

	/**
	 * Filters by one team id plus a list of status ObjectIds, unlike the two methods above, which
	 * take either statuses or teams.
	 */
	List<BacklogItem> getBackLogItemsofTeamStatusCategoryPaginated(String teamId, int index, int tabIndex, String field,
																   List<ObjectId> statusIds);

	List<BacklogItem> getAllBackLogItems(String projectId);

	public Map<String, Object> getDashboardWidgets(String dashboardId);

	Map<String, Object> groupByItems(String widgetName, String boardType, List<String> projectIds, String itemType);

	/**
	 * Takes and returns a widget list; the single-widget variant below builds one Widget from two
	 * strings.
	 */
	List<Widget> updateBacklogItemsStatusWidgetCriteria(List<Widget> widgets);

	Widget updateSingleBacklogItemsStatusWidgetCriteria(String boardTypeString, String boardType);

	Map<String, Object> updateSingleCFDItemsWidgetCriteria(String widgetId, String widgetName);

	Map<String, Object> updateSingleCSItemsWidgetCriteria(String widgetId, String widgetName);

	Map<String, Object> updateDashboardWidgets(String dashboardId, List<Widget> widgets);

	Map<String,Object> getStartEndDateofPI(String boardId);

	public Map<String, Object> fetchALMTFSMeta(SessionBoard board);

	/**
	 * Parameters are nested: each string key maps to its own string-keyed map.
	 */
	List<Map<String, Object>> fetchItemDetails(Map<String, Map<String, Object>> params);

	public List<Map<String, Object>> fetchCFDItemDetails(Map<String, Object> params);

	public List<Map<String, Object>> fetchAllItemDetails(Map<String, Object> params) throws Exception;

	public List<Map<String, String>> fetchGroupBySubOptions(Map<String, String> params);

	public Map<String, Object> createDataForFlowEfficiencyChart(Map<String, Object> params) throws Exception;

	Map<String, Object> createDataForFlowVelocityChart(Map<String, Object> params) throws Exception;

	Map<String, Object> createDataForFlowLoadChart(Map<String, Object> params) throws Exception;

	Map<String, Object> createDataForFlowDistributionChart(Map<String, Object> params) throws Exception;

	Map<String, Object> createDataForCompletedStories(Map<String, Object> params) throws Exception;

	String saveSimplifiedSprintData(Widget widget) throws Exception;

	void loadWidgetData(String dashboardId, Widget widget) throws Exception;

	/**
	 * Uses wildcard types, so callers get back an untyped list and must cast its elements.
	 */
	List<?> getItemCompletionbyTeams(Map<?, ?> params) throws Exception;

	Widget getWidget(String userId);

	Map<String,Object> getDashboardWidgetsMap(String id);

	Map<String, Object> getDashboardRole(String id);

	Map<String,Object> searchItems(Map<String, Object> advanceCriteria);

	Map<String, Object> fetchGroupTitles(Map<String, Object> param) throws Exception;

	Map<String, Object> fetchStatusTitles(Map<String, Object> param) throws Exception;
	
	/**
	 * The list elements are raw HashMaps, so their entries are unchecked at compile time.
	 */
	List<HashMap> retrieveGroupingForAlms(HashMap<String, Object> param)throws Exception;

	/**
	 * Takes a raw Map and returns nothing, so failures surface only as the declared Exception.
	 */
	void updatePermissionForAll(Map data) throws Exception;

}
