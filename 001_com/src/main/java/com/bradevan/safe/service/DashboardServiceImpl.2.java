package com.bradevan.safe.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumShareBoard;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.DashboardAccessRole;
import com.bradevan.safe.persistence.entity.PublicLinks;
import com.bradevan.safe.persistence.entity.ServerCache;
import com.bradevan.safe.persistence.entity.Widget;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.DashboardAccessRoleRepository;
import com.bradevan.safe.persistence.repository.DashboardRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.WidgetRepository;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("DashboardService")
public class DashboardServiceImpl implements DashboardService{
	private final static Logger LOGGER = LoggerFactory.getLogger(DashboardServiceImpl.class);

	@Autowired private DashboardRepository dashboardRepository;
	@Autowired private WidgetRepository widgetRepository;

	@Autowired private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired private ServerCacheRepository serverCacheRepository;
	@Autowired private DashboardAccessRoleRepository dashboardAccessRoleRepository;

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

}
