package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.GraphCriteria;
import com.bradevan.safe.persistence.entity.GraphGroup;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private DashboardRepository dashboardRepository;

	@Autowired
	private WidgetRepository widgetRepository;

	@Autowired
	private TeamRepository teamRepository;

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

}
