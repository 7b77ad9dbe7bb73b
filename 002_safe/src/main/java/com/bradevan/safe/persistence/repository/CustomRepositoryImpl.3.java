package com.bradevan.safe.persistence.repository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLog;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Severity;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.service.SprintReportServics;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("customRepository")
public class CustomRepositoryImpl<T> implements CustomRepository {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ItemLogRepository itemLogRepository;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomRepositoryImpl.class);

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SeverityRepository severityRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private CompanyRepository companyRepository;

	@Autowired
	private SprintReportServics sprintReportServics;

	// builds and saves the item logs on a background thread
	public void bulkLogs(Collection<BacklogItem> items, String tenant) {
		// Runs on its own thread, so the caller returns before the logs are saved. Failures are
		// only logged. items is read later from this thread.
		Thread t = new Thread(() -> {
			try {
				List<ItemLog> logs = new ArrayList<>();
				KendisUtils.createLogs(items, logs);
				// Nothing is written when no logs were built.
				if (logs.size() > 0) {
					itemLogRepository.save(logs);
				}
			} catch (Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		});
		t.start();
	}
	
	@Override
	public WorkFlow createDefaultWorkflow(String workFlowTitle, String workFlowType) {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle(workFlowTitle);
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(workFlowType);
		// The workflow is saved first, so the severities or statuses saved after it point to a
		// stored workflow.
		defaultScheme = workFlowRepository.save(defaultScheme);
		// A Severity workflow gets the default severities and no statuses.
		if (workFlowType.equals(WorkFlow.WorkFlowType.Severity.name())) {
			List<Severity> severities = KendisUtils.getDeaultSeverities();
			for (Severity severity : severities) {
				severity.setWorkFlow(defaultScheme);
			}
			severityRepository.save(severities);
		} else {

			ArrayList<Status> statusList = new ArrayList<Status>();
			for (int j = 0; j < 2; j++) {
				if (j == 0) {
					for (int i = 0; i < 3; i++) {
						Status status = new Status();
						status.setCategory("ToDo");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if (i == 0) {
							status.setTitle("Waiting for Acceptance");
						} else if (i == 1) {
							status.setTitle("Accepted");
						} else {
							status.setTitle("Not Started");
						}
						statusList.add(status);
					}
				} else if (j == 1) {
					for (int i = 0; i < 2; i++) {
						Status status = new Status();
						status.setCategory("Done");
						status.setArchive(false);
						status.setWorkFlow(defaultScheme);
						if (i == 0) {
							status.setTitle("Done");
						} else if (i == 1) {
							status.setTitle("Done with Acceptance");
						}
						statusList.add(status);
					}
				}
			}
			statusRepository.save(statusList);
		}
		return defaultScheme;
	}

	public WorkFlow createDefaultObjectiveGroupWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Objective Group Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		// The workflow is saved before its statuses, which all reference it.
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultObjectiveWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Objective Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultKeyResultsWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Key Results Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(EnumKendis.OBJECTIVE_KEY_RESULT.getCode());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 3; j++) {
			if (j == 0) {
				Status status = new Status();
				status.setCategory("ToDo");
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setTitle("Not Started");
				statusList.add(status);
			} else if (j == 1) {
				for (int i = 0; i < 4; i++) {
					Status status = new Status();
					status.setCategory("InProgress");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("On Track");
					} else if (i == 1) {
						status.setTitle("Off Track");
					} else if(i == 2) {
						status.setTitle("At Risk");
					}
					else {
						status.setTitle("Requires Attention");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Achieved");
					} else if (i == 1) {
						status.setTitle("Partially Achieved");
					} else if(i == 2){
						status.setTitle("Not Achieved");
					}
					statusList.add(status);
				}
			}
		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	public WorkFlow createDefaultDependencyWorkflow() {
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(false);
		defaultScheme.setWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
		ArrayList<Status> statusList = new ArrayList<Status>();
		for (int j = 0; j < 4; j++) {
			if (j == 0) {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Waiting for Acceptance");
					} else if (i == 1) {
						status.setTitle("Accepted");
					} else {
						status.setTitle("Not Started");
					}
					statusList.add(status);
				}
			} else if (j == 1) {
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			} else if (j == 2) {
				for (int i = 0; i < 2; i++) {
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Done");
					} else if (i == 1) {
						status.setTitle("Done with Acceptance");
					}
					statusList.add(status);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if (i == 0) {
						status.setTitle("Blocked");
					} else if (i == 1) {
						status.setTitle("Ignored ");
					} else {
						status.setTitle("Integrated");
					}
					statusList.add(status);
				}
			}

		}
		defaultScheme = workFlowRepository.save(defaultScheme);
		statusRepository.save(statusList);
		return defaultScheme;
	}

	/**
	 * Lookup order is the explicit workflow id, then the cached list for the type, then stored
	 * workflows of the type with no tfsProjectId, then a newly created default. The first match is
	 * marked linked and returned.
	 */
	public WorkFlow findLinkedWorkFlow(String workFlowId, String type, Map<String, List<WorkFlow>> wfMap) {
		List<WorkFlow> workFlows = null;
		if (PropertyValidator.isValid(workFlowId)) {
			workFlows = workFlowRepository.findWorkflowsByIdIn(new ArrayList<String>() {
				{
					this.add(workFlowId);
				}
			});
		}
		// The reverse group type is also accepted for group objectives, both in the query and when
		// creating a default.
		String temp = WorkFlow.WorkFlowType.reverseGroup();
		boolean fresh = false;
		if (!PropertyValidator.isValid(workFlows)) {
			List<String> types = new ArrayList<String>() {
				{
					this.add(type);
				}
			};
			// a group objective type also matches workflows stored under the reverse group type
			if (WorkFlow.WorkFlowType.group_objective.name().equals(type)) {
				types.add(temp);
			}
			// The cache is keyed by the requested type only, never by the reverse group type.
			if (wfMap != null && wfMap.get(type) != null) {
				workFlows = wfMap.get(type);
			} else {
				workFlows = workFlowRepository.findWorkflowsByTfsProjectIdIsNullAndWorkflowTypeIn(types);
				fresh = true;
			}
		}
		if (!PropertyValidator.isValid(workFlows)) {
			if (WorkFlow.WorkFlowType.Dependency.name().equals(type)) {
				workFlows.add(createDefaultDependencyWorkflow());
			} else if (WorkFlow.WorkFlowType.KR.name().equals(type)) {
				workFlows.add(createDefaultKeyResultsWorkflow());
			} else if (WorkFlow.WorkFlowType.Objective.name().equals(type)) {
				workFlows.add(createDefaultObjectiveWorkflow());
			} else if (WorkFlow.WorkFlowType.group_objective.name().equals(type)
					|| temp.equals(type)) {
				workFlows.add(createDefaultObjectiveGroupWorkflow());
			}
			fresh = true;
		}
		if (PropertyValidator.isValid(workFlows)) {
			// The linked flag is set on the in-memory object only. Nothing is saved here.
			workFlows.get(0).setLinked(true);
			// Only results fetched from the database or newly created are added to the cache, so a
			// workflow served from the cache is not added again.
			if (wfMap != null && fresh) {
				if (wfMap.get(type) == null) {
					wfMap.put(type, new ArrayList<WorkFlow>());
				}
				wfMap.get(type).add(workFlows.get(0));
			}
			return workFlows.get(0);
		}
		return null;
	}

	/**
	 * Spill-over runs select sprints by endTime, and start runs select them by startTime.
	 */
	public Query buildQuerySprints(boolean isSpillOver) throws Exception {
		Date now = new Date();
		long dateInMillis = now.getTime();
		String property = "";
		if (isSpillOver) {
			property = "endTime";
		} else {
			property = "startTime";
		}
		Query query = new Query();
		Criteria criteria = new Criteria();
		// Matches times from now up to five minutes ahead, compared as epoch millis: 1000*60*5 =
		// 300000, so with now = 1,000,000 the window is 1,000,000 to 1,299,999.
		criteria = criteria.orOperator(Criteria.where(property).gte(dateInMillis)
				.andOperator(Criteria.where(property).lt(dateInMillis + (1000*60*5))));
		query.addCriteria(criteria);
		// Only _id and tenant are loaded, so the other fields of the returned Container objects
		// stay unset.
		query.fields().include("_id");
		query.fields().include("tenant");

		return query;
	}

	public void autoStartEndSprint(String uname, List<State> states, List<SessionBoard> boards,
			Collection<Container> sprints, boolean isSpillOver) throws Exception {
		// When states are given, the passed sprints, boards and uname are replaced by the
		// scheduled query results. forceEndSprints passes null states so that its own board and
		// sprints are used as given.
		if (PropertyValidator.isValid(states)) {
			Query query = buildQuerySprints(isSpillOver);
			sprints = mongoTemplate.find(query, Container.class);
			boards = sessionBoardRepository.findByContainersIn(sprints);
			uname = EnumKendis.KENDIS_AUTO_PROCESS.getCode();
		}
		Map<String, Object> map = new HashMap<>();
		Map<String, String> sMap = new HashMap<>();
		if (PropertyValidator.isValid(sprints)) {
			Map<String, Boolean> autoSpints = new HashMap<>();
			for (Container sprint : sprints) {
				autoSpints.put(sprint.getId(), true);
			}
			Map<String, List<TeamSprintVelocity>> tsvByCompany = new HashMap<>();
			List<String> tids = new ArrayList<>();
			List<String> sids = new ArrayList<>();
			for (SessionBoard board : boards) {
				// Only a board that is its session's active board is processed. Other boards
				// holding the same sprints are skipped.
				if (PropertyValidator.isValid(board.getSession())
						&& board.getId().equals(board.getSession().getActiveSessionBoard())) {
					List<String> tids2 = new ArrayList<>();
					List<String> sids2 = new ArrayList<>();
					List<Team> bTeams = board.getTeams();
					List<Container> bSprints = board.getContainers();
					for (Team team : bTeams) {
						tids.add(team.getId());
						tids2.add(team.getId());
					}
					for (Container sprint : bSprints) {
						// Only sprints from the selected set are ended. sMap keeps each one's
						// session id for the spill-over report below.
						if (autoSpints.containsKey(sprint.getId())) {
							sids.add(sprint.getId());
							sids2.add(sprint.getId());
							sMap.put(sprint.getId(), board.getSession().getId());
						}
					}
					KendisUtils.putStartEndSprintParam(map, board, tids2, sids2);
					// Registers the tenant with an empty list, so pushes go only to tenants that
					// had an active board here.
					tsvByCompany.put(board.getTenant(), new ArrayList<>());
				}
			}
			if (!map.isEmpty()) {
				// Team and sprint id lists cover every processed board, while map carries the
				// per-board parameters.
				HashMap<String, Object> response = saveSpillOverOver(uname, map, tids, sids, null, null, isSpillOver,
						null, null, true);
				// A report failure is logged and does not stop the push below.
				try {
					if (isSpillOver) {
						for (Container sprint : sprints) {
							if (sMap.containsKey(sprint.getId())) {
								sprintReportServics.sprintReportGenration(sMap.get(sprint.getId()), sprint.getId(), null, null,
										uname);
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error in sprintReportGenration");
					LOGGER.error(StringUtils.getTraceString(e));
				}
				try {
					List<Company> companies = companyRepository.findByTenantIn(tsvByCompany.keySet());
					// auditMap is removed before the response is serialized and pushed.
					response.remove("auditMap");
					Gson gson = new GsonBuilder().setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
					List<TeamSprintVelocity> tsvs = (List<TeamSprintVelocity>) response.get("velocities");
					for (TeamSprintVelocity tsv : tsvs) {
						if (tsvByCompany.get(tsv.getTenant()) != null) {
							tsvByCompany.get(tsv.getTenant()).add(tsv);
						}
					}
					for (Company company : companies) {
						if (tsvByCompany.get(company.getTenant()) != null) {
							// The same response map is reused for each company, with velocities
							// replaced each time, so every push carries only that tenant's
							// velocities.
							response.put("velocities", tsvByCompany.get(company.getTenant()));
							PushSender.sendPushMsg(company.getId(), gson.toJson(response));
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error in auto sprint start/end Scheduler push");
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}
	}

	/**
	 * Ends the given sprints of this board that do not yet have baseline and spill-over records
	 * for the board's teams.
	 */
	public void forceEndSprints(String uname, SessionBoard board, List<Container> containers) throws Exception {
		List<String> bids = new ArrayList<>();
		List<String> tids = new ArrayList<>();
		bids.add(board.getId());
		for (Team team : board.getTeams()) {
			tids.add(team.getId());
		}
		Map<String, Container> sprints = new HashMap<>();
		for (Container sprint : containers) {
			sprints.put(sprint.getId(), sprint);
		}
		List<TeamSprintVelocity> tsvs = teamSprintVelocityRepository
				.findBySessionBoardIdInAndSprintIdInAndTeamIdIn(bids, sprints.keySet(), tids);
		for (TeamSprintVelocity tsv : tsvs) {
			// One velocity record for the sprint holding both baseline and spill-over dates and
			// audit log ids is enough to leave that sprint out. The rest are force-ended.
			if (sprints.containsKey(tsv.getSprintId()) && PropertyValidator.isValid(tsv.getLastBaseLineDate())
					&& PropertyValidator.isValid(tsv.getLastBaseLineAuditLogId())
					&& PropertyValidator.isValid(tsv.getLastSpillOverDate())
					&& PropertyValidator.isValid(tsv.getLastSpillOverAuditLogId())) {
				sprints.remove(tsv.getSprintId());
			}
		}
		if (!sprints.isEmpty()) {
			// Null states keeps autoStartEndSprint from querying its own sprints and boards.
			autoStartEndSprint(uname, null, new ArrayList<SessionBoard>() {
				{
					this.add(board);
				}
			}, sprints.values(), true);
		}
	}

	/**
	 * Returns the raw documents of the class's collection whose _id is in ids. The cursor is
	 * closed after it is read.
	 */
	public List<DBObject> getByObjectId(Collection ids, Class<?> clazz) throws Exception {
		List<DBObject> tcs = new ArrayList<DBObject>();
		Query query = new Query();
		query.addCriteria(Criteria.where("_id").in(ids));
		DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(clazz)).find(query.getQueryObject());
		tcs = dbc.toArray();
		dbc.close();
		return tcs;
	}

	/**
	 * Each document is passed to DBUtils.parseDocument before it is returned, with refs and refIds
	 * handed along. Query and processing times in milliseconds are appended to logs.
	 */
	public List<DBObject> getByObjectId(Set<String> logs, List<Object> ids, Class<?> clazz, List<String> refs,
			Set<String> refIds) throws Exception {
		Long startTime = new Date().getTime();
		Query query = new Query();
		String dbname = KendisUtils.dbName(clazz);
		query.addCriteria(Criteria.where("_id").in(ids));
		DBCursor dbc = mongoTemplate.getCollection(dbname).find(query.getQueryObject());
		Long endTime = new Date().getTime();
		logs.add("query " + dbname + " time : " + (endTime.longValue() - startTime.longValue()));
		startTime = endTime;
		List<DBObject> result = new ArrayList<>();
		while (dbc.hasNext()) {
			DBObject dbo = dbc.next();
			DBUtils.parseDocument(dbo, clazz, refs, refIds);
			result.add(dbo);
		}
		endTime = new Date().getTime();
		logs.add("processing " + dbname + " time : " + (endTime.longValue() - startTime.longValue()));
		startTime = endTime;
		return result;
	}

	/**
	 * Collects the ids referenced in jiraDependencies of the given items. Null id collections are
	 * skipped, no query runs when both are empty, and duplicates are kept.
	 */
	public List<Object> getJiraDependencyIdsFromItems(Collection parentIds, Collection childrenIds) throws Exception {
		List<Object> jiraDependencyIds = new ArrayList<>();
		List<Object> allIds = new ArrayList<>();
		if (parentIds != null) {
			allIds.addAll(KendisUtils.getListAsObjectIds2(parentIds));
		}
		if (childrenIds != null) {
			allIds.addAll(KendisUtils.getListAsObjectIds2(childrenIds));
		}
		if (PropertyValidator.isValid(allIds)) {
			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(allIds));
			// Only the referenced ids are projected, not the full dependency documents.
			query.fields().include("jiraDependencies.$id");
			DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Item.class)).find(query.getQueryObject(),
					query.getFieldsObject());
			while (dbc.hasNext()) {
				DBObject dbo = dbc.next();
				List deps = (List) dbo.get("jiraDependencies");
				if (PropertyValidator.isValid(deps)) {
					for (Object dep : deps) {
						// A dependency may come back as a DBRef or as a plain object. A plain
						// object is read via $id first and then _id, and an invalid id is dropped.
						if (dep instanceof DBRef) {
							jiraDependencyIds.add(((DBRef) dep).getId());
						} else if (dep instanceof DBObject) {
							Object id = ((DBObject) dep).get("$id");
							if (id == null) {
								id = ((DBObject) dep).get("_id");
							}
							if (PropertyValidator.isValid(id)) {
								jiraDependencyIds.add(id);
							}
						}
					}
				}
			}
			dbc.close();
		}
		return jiraDependencyIds;
	}
}
