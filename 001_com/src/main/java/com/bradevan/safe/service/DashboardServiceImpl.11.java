package com.bradevan.safe.service;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	TimeSeriesRepository timeSeriesRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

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
			String tenant = ((Company) UserContextUtil.getUserContext().getCurrentCompany()).tenant;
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
		String tenant = ((Company) UserContextUtil.getUserContext().getCurrentCompany()).tenant;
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
}
