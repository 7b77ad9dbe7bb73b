package com.bradevan.safe.service;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Dashboard;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.TimeSeriesRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	TimeSeriesRepository timeSeriesRepository;

	@Autowired
	private ContainerRepository containerRepository;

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
						&& PropertyValidator.isValid((Object) sessionBoard.get("teams"))) {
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
						&& PropertyValidator.isValid((Object) sessionBoard.get("containers"))) {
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
}
