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

/**
 * The Interface DashboardService.
 */
@Service
public interface DashboardService {

	/**
	 * Save dashboard.
	 *
	 * @param dashboard
	 *            the dashboard
	 * @return the map
	 */
	public Map<String, Object> saveDashboard(Dashboard dashboard);

	/**
	 * Gets the all dashboards.
	 *
	 * @param property
	 *            the property
	 * @param values
	 *            the group ids
	 * @return the all dashboards
	 * @throws Exception
	 *             the exception
	 */
	public Map<String, Object> getAllDashboards(String property, List<String> values) throws Exception;

	/**
	 * Gets the dashboard.
	 *
	 * @param id
	 *            the dashboard id
	 * @return the dashboard
	 */
	public Map<String, Object> getDashboard(String id);

	/**
	 * Mark favorite dashboard.
	 *
	 * @param params
	 *            the params
	 * @return the map
	 */
	public Map<String, Object> markFavoriteDashboard(Map<String, Object> params);

	/**
	 * Search users or groups.
	 *
	 * @param filter
	 *            the filter
	 * @return the map
	 */
	public Map<String, Object> searchUsersOrGroups(String filter);

	/**
	 * Gets the dashboard access roles.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @return the dashboard access roles
	 */
	public Map<String, Object> getDashboardAccessRoles(String dashboardId);

	/**
	 * Gets the user dashboard access role.
	 *
	 * @param dashboardKey
	 *            the dashboard key
	 * @return the user dashboard access role
	 */
	public Map<String, Object> getUserDashboardAccessRole(String dashboardKey);

	/**
	 * Creates the dashboard access role.
	 *
	 * @param accessRole
	 *            the access role
	 * @return the map
	 */
	public Map<String, Object> createDashboardAccessRole(DashboardAccessRole accessRole);

	/**
	 * Update dashboard access role.
	 *
	 * @param accessRole
	 *            the access role
	 * @return the map
	 */
	public Map<String, Object> updateDashboardAccessRole(DashboardAccessRole accessRole);

	/**
	 * Delete dashboard access role.
	 *
	 * @param accessRoleId
	 *            the access role id
	 * @return the map
	 */
	public Map<String, Object> deleteDashboardAccessRole(String accessRoleId);

	/**
	 * Update dashboard.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @param dashboard
	 *            the dashboard
	 * @return the map
	 */
	public Map<String, Object> updateDashboard(String dashboardId, Dashboard dashboard);

	/**
	 * Delete dashboard.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @return the map
	 */
	public Map<String, Object> deleteDashboard(String dashboardId);


	/**
	 * Create dashboard public link.
	 *
	 * @param params
	 *            the params
	 * @return the map
	 */
	public Map<String, Object> createDashboardPublicLink(Map<String, Object> params);

	/**
	 * Removes the dashboard public link.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @return the map
	 */
	public Map<String, Object> removeDashboardPublicLink(String dashboardId);

	/**
	 * Saves only grid placement for the given widgets of one dashboard; the widget list travels as
	 * full Widget objects.
	 */
	public Map<String, Object> saveWidgetGridPosition(String dashboardId, List<Widget> widgets);

	/**
	 * Save new widget to dashboard.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @param widget
	 *            the widget
	 * @return the map
	 */
	public Map<String, Object> saveWidget(String dashboardId, Widget widget);

	/**
	 * Update Sequence widget to dashboard
	 *
	 * @param widgetId
	 *            the widgetId id
	 * @param sequence
	 *            the sequence
	 * @return the map
	 */
	public Map<String, Object> updateWidgetSequence(String widgetId, Double sequence);

	/**
	 * Delete widget.
	 *
	 * @param dashboardId
	 *            the dashboard id
	 * @param widget
	 *            the widget
	 * @return the map
	 */
	public Map<String, Object> deleteWidget(String dashboardId, Widget widget);

	/**
	 * Same purpose as deleteWidget but takes the widget id as a string instead of a Widget object.
	 */
	public Map<String, Object> deleteWidgetById(String dashboardId, String widget);

	/**
	 * Gets the all accessable boards.
	 *
	 * @return the all accessable boards
	 */
	public List<DBObject> getAllAccessableBoards();

	/**
	 * Gets the all accessable board status.
	 *
	 * @param sessionId
	 *            the session id
	 * @return the all accessable board status
	 */
	public List<Status> getAllAccessableBoardStatus(String sessionId);

	/**
	 * Keyed by session id, as is boardTeamsAndSprintList, while getAllBackLogItems is keyed by
	 * release train id.
	 */
	public Map<String, Object> getAdvanceCriteriaForCFD(String sessionId);

	/**
	 * Chart builders in this block read loosely typed params maps and declare Exception, so every
	 * caller must handle a checked exception.
	 */
	public Map<String, Object> createDataForAreaChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForCFD(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForTimeFlowChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForFlowTimeLineGraph(Map<String, Object> params) throws Exception;

	/**
	 * Takes the session id plus the raw request map.
	 */
	public Map<String, Object> boardTeamsAndSprintList(String sessionId, Map<String, Object> request) throws Exception;

	/**
	 * Paged lookups share page, pageSize and releaseTrainId; this one narrows by status ids.
	 */
	public List<BacklogItem> getBackLogItemsofStatusIdPaginated(List<ObjectId> statusIds, int page, int pageSize,
			String releaseTrainId);

	/**
	 * Narrows by a list of team ids.
	 */
	public List<BacklogItem> getBackLogItemsofTeamIdsPaginated(List<String> teamIdsList, int page, int pageSize,
			String releaseTrainId);

	/**
	 * Narrows by team id and also by the given status ids.
	 */
	public List<BacklogItem> getBackLogItemsofTeamStatusCategoryPaginated(String teamId, int page, int pageSize,
			String releaseTrainId, List<ObjectId> statusIds);

	public List<BacklogItem> getAllBackLogItems(String releaseTrainId);

	public Map<String, Object> getDashboardWidgets(String dashboardId);

	public Map<String, Object> groupByItems(String groupBy, String parentGroup, List<String> items,
			String releaseTrainId);

	/**
	 * Batch form of updateSingleBacklogItemsStatusWidgetCriteria; returns the widgets rather than
	 * a result map.
	 */
	public List<Widget> updateBacklogItemsStatusWidgetCriteria(List<Widget> widgets);

	/**
	 * Returns the Widget itself, unlike the CFD and CS variants below, which return a map.
	 */
	public Widget updateSingleBacklogItemsStatusWidgetCriteria(String widgetId, String dashboardKey);

	public Map<String, Object> updateSingleCFDItemsWidgetCriteria(String widgetId, String dashboardId);

	public Map<String, Object> updateSingleCSItemsWidgetCriteria(String widgetId, String dashboardId);

	public Map<String, Object> updateDashboardWidgets(String dashboardId, List<Widget> widgets);

	/**
	 * Looked up by program id.
	 */
	public Map<String, Object> getStartEndDateofPI(String boardId);

	/**
	 * Works from the session board object rather than an id.
	 */
	public Map<String, Object> fetchALMTFSMeta(SessionBoard sessionBoard);

	/**
	 * Filters arrive as a map of maps, one inner map per filter key.
	 */
	public List<Map<String, Object>> fetchItemDetails(Map<String, Map<String, Object>> filters);

	public List<Map<String, Object>> fetchCFDItemDetails(Map<String, Object> CFDStats);

	/**
	 * Unlike fetchItemDetails, this takes one flat criteria map and declares Exception.
	 */
	public List<Map<String, Object>> fetchAllItemDetails(Map<String, Object> criteriaFilter) throws Exception;

	public List<Map<String, String>> fetchGroupBySubOptions(Map<String, String> criteriaFilter);

	public Map<String, Object> createDataForFlowEfficiencyChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForFlowVelocityChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForFlowLoadChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForFlowDistributionChart(Map<String, Object> params) throws Exception;

	public Map<String, Object> createDataForCompletedStories(Map<String, Object> params) throws Exception;

	/**
	 * Returns a String rather than a result map.
	 */
	public String saveSimplifiedSprintData(Widget widget) throws Exception;

	/**
	 * Returns nothing, so any outcome shows only through the passed widget or stored state.
	 */
	public void loadWidgetData(String key, Widget widgetData) throws Exception;

	/**
	 * Both the params map and the returned list are wildcard typed, so callers must cast.
	 */
	public List<?> getItemCompletionbyTeams(Map<?, ?> params) throws Exception;

	public Widget getWidget(String widgetId);

	public Map<String, Object> getDashboardWidgetsMap(String dashboardId);

	public Map<String, Object> getDashboardRole(String dashboardId);

	public Map<String, Object> searchItems(Map<String, Object> criteria);

	public Map<String, Object> fetchGroupTitles(Map<String, Object> request) throws Exception;

	public Map<String, Object> fetchStatusTitles(Map<String, Object> request) throws Exception;

	/**
	 * Raw HashMap element types; callers get unchecked entries.
	 */
	public List<HashMap> retrieveGroupingForAlms(HashMap<String, Object> request) throws Exception;

	/**
	 * Takes a raw Map and returns nothing; failures surface only as exceptions.
	 */
	public void updatePermissionForAll(Map permissionObject) throws Exception;


}
