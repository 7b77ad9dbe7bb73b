package com.bradevan.safe.service;
import com.google.common.collect.Sets;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.JiraAlmAccountMetaRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StatsServiceDAO;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.TeamContainer;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import com.bradevan.safe.enums.EnumStatusCategory;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.JiraAlmAccountMeta;
import com.bradevan.safe.persistence.entity.WorkFlow;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.Scanner;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.StatsExclusion;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Objective;
import org.apache.commons.collections.MapUtils;

/**
 * Builds statistics and PI comparison data by running Mongo queries directly against the raw
 * collections, returning DBObject documents rather than mapped entities.
 */
@Component("StatsService")
@Transactional
public class StatsServiceImpl implements StatsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);
    @Autowired
    private ObjectiveService objectiveService;
    @Autowired
    ImportService importService;
    @Autowired
    private StateRepository stateRepository;
    @Autowired
    private StatusRepository statusRepository;
    @Autowired
    private IssueTypeRepository issueTypeRepository;
    @Autowired
    private ItemLinkRepository itemLinkRepository;
    @Autowired
    private SessionRepository sessionRepository;
    @Autowired
    private SessionBoardRepository sessionBoardRepository;
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    @Autowired
    private RiskRegisterRepository riskRegisterRepository;
    @Autowired
    private ContainerRepository containerRepository;
    @Autowired
    private WorkSpaceRepository workSpaceRepository;
    @Autowired
    private Environment env;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private RiskRepository riskRepository;
    @Autowired
    private ALMSyncService almSyncService;
    @Autowired
    private CustomRepositoryImpl<?> customRepositoryImpl;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;

    @Autowired
    private WorkFlowRepository workFlowRepository;
	
	@Autowired
	private JiraAlmAccountMetaRepository jiraAlmAccountMetaRepository;
	@Autowired
	private PlanService planService;
	@Autowired
	private StatsServiceDAO statsServiceDAO;



	/**
	 * Shared projection for item queries, so every item lookup below returns the same field set. A
	 * field left out here is absent from every returned DBObject.
	 */
	private void buildQuery(Query query){
		try {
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
			query.fields().include("jiraDependencies");
			query.fields().include("teamContainers");

			query.fields().include("issueType");
			query.fields().include("createdOn");
			query.fields().include("updatedOn");
			query.fields().include("dueDate");
			query.fields().include("storyPoints");
			query.fields().include("externalReferenceURL");
			query.fields().include("createdBy");
			query.fields().include("duplicateOfId");
			query.fields().include("updatedBy");
			query.fields().include("type");
			query.fields().include("tfsApiURL");
			query.fields().include("tfsProjectId");
			query.fields().include("tfsProject");
			query.fields().include("tfsItemType");
			query.fields().include("tfsItemTypeIcon");
			query.fields().include("tfsFilter");
			query.fields().include("tfsAreaPath");
			query.fields().include("tfsIterationPath");

			query.fields().include("jiraFilter");
			query.fields().include("jiraProjectKey");
			query.fields().include("jiraIssueTypeId");


		}catch (Exception e){
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

	/**
	 * The id must be a 24-character hex string, or the ObjectId constructor throws
	 * IllegalArgumentException. Archived items are excluded, so an archived id gives an empty
	 * list.
	 */
	private List<DBObject> getSingleItemById(String itemId){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		buildQuery(query);
		query.addCriteria(Criteria.where("_id").is(new ObjectId(itemId)));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		// toArray drains the whole cursor into memory. This applies to every query helper in this
		// class.
		List<DBObject> rawItems = dbCursorPrefix.toArray();
		return rawItems;
	}

	private List<DBObject> getPiReportItems(SessionBoard sessionBoard){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		buildQuery(query);
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoard.getId())));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItems = dbCursorPrefix.toArray();
		return rawItems;
	}
	private List<DBObject> getPiReportItemsWithTypeSorted(SessionBoard sessionBoard,String type){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		buildQuery(query);
		query.addCriteria(Criteria.where("type").is(type));
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoard.getId())));


		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItems = dbCursorPrefix.toArray();
		return rawItems;
	}

	/**
	 * Results are grouped by type: all features first, then all user stories, in the order of
	 * itemTypeList. Within a type the order is whatever Mongo returns, since no sort is applied.
	 */
	private List<DBObject> getPiReportItemsSorted(SessionBoard sessionBoard){
		ArrayList<String> itemTypeList = new ArrayList<>();
		itemTypeList.add(Item.FEATURE);
		itemTypeList.add(Item.USER_STORY);
		List<DBObject> rawItems = new ArrayList<>();
		for(int i = 0; i < itemTypeList.size(); i++){
			rawItems.addAll(getPiReportItemsWithTypeSorted(sessionBoard,itemTypeList.get(i)));
		}
		return rawItems;
	}

	/**
	 * Only the given tenant's non-archived, non-user-story items on this board are returned,
	 * filtered by card type.
	 */
	private List<DBObject> getPiReportItemsBySelectedCartTypes(SessionBoard sessionBoard,List<ObjectId> allSelectedCartTypeIds, boolean isFearureCartTypeSelected,String tenant){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		buildQuery(query);
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoard.getId())));
		query.addCriteria(Criteria.where("type").ne("UserStory"));
		// When the feature card type is selected, items with no issueType are included, as well as
		// items whose issueType id is the string "-1". That value is compared as a string, not as
		// an ObjectId.
		if(isFearureCartTypeSelected) {
			Criteria criteria = new Criteria();
			criteria.orOperator(
					Criteria.where("issueType").exists(false),
					Criteria.where("issueType.$id").in(allSelectedCartTypeIds),
					Criteria.where("issueType.$id").is("-1")
			);
			query.addCriteria(criteria);
		}else{
			// Without the feature flag, only items whose issueType id is in the list match. An
			// empty list therefore matches nothing.
			query.addCriteria(Criteria.where("issueType.$id").in(allSelectedCartTypeIds));
		}
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItems = dbCursorPrefix.toArray();
		return rawItems;

	}
	/**
	 * Returns items on this board whose parent is one of the given ids, regardless of type.
	 */
	private List<DBObject> getPiReportStoriesOfSelectedCartTypes(SessionBoard sessionBoard,List<ObjectId> allParentIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		buildQuery(query);
		query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoard.getId())));
		query.addCriteria(Criteria.where("parent.$id").in(allParentIds));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItems = dbCursorPrefix.toArray();
		return rawItems;
	}
	private List<DBObject> getItemsForDIfferentBoards(List<ObjectId> allActiveSessionBoards){
		Query query = new Query();
		// archive
		query.addCriteria(Criteria.where("archive").is(false));
		// fields to return
		buildQuery(query);
		// session boards
		query.addCriteria(Criteria.where("sessionBoards.$id").in(allActiveSessionBoards));
		// executing query
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItems = dbCursorPrefix.toArray();

		return rawItems;
	}
	/**
	 * Only archived issue types are returned, and only for the given tenant.
	 */
	private List<DBObject> getIssueTypeOfBoardWhichIsArchive(String tenant){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(true));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("issueType").find(query.getQueryObject());
		List<DBObject> issueTypes = dbCursorPrefix.toArray();
		return issueTypes;
	}
	/**
	 * Link documents are fetched by id with a narrow projection, excluding archived links.
	 */
	private List<DBObject> getItemsLinksOfBoards(List<ObjectId> allLinksIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.fields().include("_id");
		query.fields().include("originItemId");
		query.fields().include("status");
		query.fields().include("sessionBoardId");
		query.fields().include("type");
		query.fields().include("wfStatus");

		query.addCriteria(Criteria.where("_id").in(allLinksIds));

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("itemLink").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawItemsLinks = dbCursorPrefix.toArray();

		return rawItemsLinks;
	}
	/**
	 * Only sessions that are not archived and have rowStatus 0 are returned, limited to the given
	 * workspaces.
	 */
	private List<DBObject> getSessions(List<ObjectId> workSpaces){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("rowStatus").is(0));

		query.fields().include("_id");
		query.fields().include("title");
		query.fields().include("activeSessionBoard");
		query.fields().include("itemWorkFlow");
		query.fields().include("subItemWorkFlow");

		query.addCriteria(Criteria.where("workSpace.$id").in(workSpaces));

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawSessions = dbCursorPrefix.toArray();
		return rawSessions;
	}
	/**
	 * Unlike getSessions, there is no rowStatus filter here, so sessions are matched by id and
	 * archive flag only.
	 */
	private List<DBObject> getSessionsByIds(List<ObjectId> sessionIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));

		query.fields().include("_id");
		query.fields().include("title");
		query.fields().include("activeSessionBoard");
		query.fields().include("itemWorkFlow");
		query.fields().include("subItemWorkFlow");

		query.addCriteria(Criteria.where("_id").in(sessionIds));

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject(), query.getFieldsObject());
		List<DBObject> rawSessions = dbCursorPrefix.toArray();
		return rawSessions;
	}
	/**
	 * A log entry matches if its own id is listed, or if it points to one of the listed baseline
	 * log ids.
	 */
	private List<DBObject> getAuditLogData(List<ObjectId> auditLogIds,List<String> linkedBaseLineAuditLogIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));

		query.addCriteria(new Criteria().orOperator(
				Criteria.where("_id").in(auditLogIds),
				Criteria.where("linkedBaseLineAuditLogId").in(linkedBaseLineAuditLogIds)
				)
		);

		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("auditLog").find(query.getQueryObject());
		return dbCursorPrefix.toArray();
	}

	private List<DBObject> getItemCompleatHistory(List<String> spillOverItemsIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		// Entries are sorted oldest first by createdOn, so callers can replay an item's history in
		// order.
		query.with(new org.springframework.data.domain.Sort(org.springframework.data.domain.Sort.Direction.ASC, "createdOn"));
		Criteria criteria = new Criteria();
		// An entry matches either on its own itemId or on detail.originItemId, which brings in
		// entries recorded against copies of the item.
		criteria.orOperator(
				Criteria.where("itemId").in(spillOverItemsIds),
				Criteria.where("detail.originItemId").in(spillOverItemsIds)
		);
		query.addCriteria(criteria);


		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("itemLog").find(query.getQueryObject());
		return dbCursorPrefix.toArray();
	}

	private List<DBObject> getTeamContainer(List<ObjectId> teamContainerIds){
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("_id").in(teamContainerIds));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
		return dbCursorPrefix.toArray();
	}

	/**
	 * Returns the session documents of the workspaces the logged-in user can reach.
	 */
	public List<DBObject> getAllAccessibleSessions(){

		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User)secureUser.getUserContextDTO().getContextMap().get("user");
		ArrayList<ObjectId> workSpacesIds = new ArrayList<ObjectId>();
		Set<WorkSpace> workSpaces = new HashSet<>();;
		List<WorkSpaceAccessRole> workSpaceAccessRoles =  new ArrayList<>(); ;

		// Admins and super admins get every workspace that is not a module. Access roles are built
		// in memory for them and are not loaded from storage.
		if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin()))
		{

			workSpaces = Sets.newHashSet(workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			for(WorkSpace workSpace :workSpaces) {
				WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}

		}else {
			// Other users get only workspaces from their access roles. Roles whose workspace fails
			// PropertyValidator.isValid are skipped.
			workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}
		}
		for (WorkSpace rawWorkSpace : workSpaces) {
			// Each workspace id must be a valid ObjectId hex string, or this throws.
			workSpacesIds.add(new ObjectId(String.valueOf(String.valueOf(rawWorkSpace.getId()))));
		}

		List<DBObject> sessions = new ArrayList<>();

		// Sessions are queried only when the workspace set passes PropertyValidator.isValid.
		// Otherwise an empty list is returned.
		if(PropertyValidator.isValid(workSpaces)) {
			sessions = getSessions(workSpacesIds);
		}
		return sessions;
	}
	/**
	 * sessionBoardId is matched against plain strings, not ObjectIds, and the results are limited
	 * to the tenant.
	 */
	private List<DBObject> getTeamCapacity(List<String> sessionBoardIds,String tenant){
		Query query = new Query();
		query.addCriteria(Criteria.where("sessionBoardId").in(sessionBoardIds));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("teamSprintVelocity").find(query.getQueryObject());
		return dbCursorPrefix.toArray();
	}


	/**
	 * Builds the PI comparison payload. Every output map is keyed by session id, even where the
	 * JSON key says board id.
	 */
	private HashMap<String, Object> piComparison()throws Exception{

        List<DBObject> allSessionBoards = getAllAccessibleSessions();

        List<ObjectId> activeSessionBoardObjIds = new LinkedList<>();
		HashMap<String, String> sessionTitleBySessionId = new HashMap<>();
		HashMap<String, String> activeStateBySessionId = new HashMap<>();
		HashMap<String, Object> objectiveTeamsMapBySessionId = new HashMap<>();
		HashMap<String, String> sessionIdsByActiveSessionBoardId = new HashMap<>();
		HashMap<String, String> newObjectiveFlagBySessionId = new HashMap<>();


		for (DBObject piSession : allSessionBoards) {
			// Sessions without an active board are skipped entirely, so they appear in none of the
			// output maps.
			if (piSession.get("activeSessionBoard") != null) {
				String activeSessionBoard = String.valueOf(piSession.get("activeSessionBoard"));
				activeSessionBoardObjIds.add(new ObjectId(activeSessionBoard));
				sessionTitleBySessionId.put(String.valueOf(piSession.get("_id")), String.valueOf(piSession.get("title")));
				// This maps the active board id back to its session id. Example: session S1 with
				// active board B1 stores B1 -> S1, and later B1's state title is stored under S1.
				sessionIdsByActiveSessionBoardId.put(String.valueOf(piSession.get("activeSessionBoard")), String.valueOf(piSession.get("_id")));
			}
		}

		// Boards are filtered by the logged-in tenant. A session whose board is dropped here keeps
		// its name entry but gets no state, objectives or teams.
		List<SessionBoard> allActiveSessionBoards = statsServiceDAO.findSessionBoardsByIdIn(activeSessionBoardObjIds, UserContextUtil.getUserContext().getLoggedInUser().getTenant());

		HashMap<String, Object> objectivesMapBySessionId = new HashMap<>();

		List<String> activeSessionBoardIds = allActiveSessionBoards.stream()
				.map(BaseEntity::getId)
				.collect(Collectors.toList());

		List<String> sessionIds = allActiveSessionBoards.stream()
				.map(sessionBoard -> sessionBoard.getSession().getId())
				.collect(Collectors.toList());

		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		Map<String, Map<String, Object>> loadObjectivesDataByActiveSessionId = objectiveService.fetchNewObjectiveDataForBoards(activeSessionBoardIds,sessionIds,tenant);


        for(SessionBoard activeSessionBoard : allActiveSessionBoards) {

			activeStateBySessionId.put(sessionIdsByActiveSessionBoardId.get(activeSessionBoard.getId()), activeSessionBoard.getState().getTitle());
			// If the session uses the new objective view, objectives come from objectiveService,
			// looked up by session id. Only those sessions get an entry in the flag map, with the
			// value "false".
			if(!activeSessionBoard.getSession().getLoadOldObjectivesView()){
				HashMap<String, Object> newObjective =  (HashMap<String, Object>) loadObjectivesDataByActiveSessionId.get(String.valueOf(activeSessionBoard.getSession().getId()));
				objectivesMapBySessionId.put(sessionIdsByActiveSessionBoardId.get(activeSessionBoard.getId()), newObjective);
				newObjectiveFlagBySessionId.put(String.valueOf(sessionIdsByActiveSessionBoardId.get(activeSessionBoard.getId())),String.valueOf(activeSessionBoard.getSession().getLoadOldObjectivesView()));
			}else {
				// With the old objective view, the board's own objectivesMap is used as is.
				objectivesMapBySessionId.put(sessionIdsByActiveSessionBoardId.get(activeSessionBoard.getId()), activeSessionBoard.getObjectivesMap());
			}

			List<Team> activeSessionTeams = activeSessionBoard.getTeams();

			HashMap<String, Object> objectiveTeams = new HashMap<>();

			// Teams are keyed by team id, each holding id, title, label and color.
			activeSessionTeams.forEach(team -> {
				HashMap<String, Object> teamDetails = new HashMap<>();
				teamDetails.put("id", team.getId());
				teamDetails.put("title", team.getTitle());
				teamDetails.put("label", team.getLabel());
				teamDetails.put("color", team.getColor());
				objectiveTeams.put(team.getId(), teamDetails);
			});
			objectiveTeamsMapBySessionId.put(sessionIdsByActiveSessionBoardId.get(activeSessionBoard.getId()), objectiveTeams);
		}

		List<IssueType> issueTypes = issueTypeRepository.findAll();
		HashMap<String, String> issueTypeMapById = new HashMap<>();

		issueTypes.forEach(issueType -> {
			issueTypeMapById.put(issueType.getId(), issueType.getTitle());
		});
		// This key is added after the repository entries, so it replaces any issue type stored
		// under the same id.
		issueTypeMapById.put("-100","Features");

		// The key names below are the contract with whatever consumes this payload. Renaming one
		// breaks that lookup.
		HashMap<String, Object> programPredictabilityMatrix = new HashMap<>();
		programPredictabilityMatrix.put("cartType", issueTypeMapById);
		programPredictabilityMatrix.put("mapOfBoardIdAndActiveState", activeStateBySessionId);
		programPredictabilityMatrix.put("mapOfBoardIdAndName", sessionTitleBySessionId);
		programPredictabilityMatrix.put("teamData", objectiveTeamsMapBySessionId);
		programPredictabilityMatrix.put("objectiveMapByBoardId", objectivesMapBySessionId);
		programPredictabilityMatrix.put("sessionBoardForNewObjectiveFlag", newObjectiveFlagBySessionId);

		return programPredictabilityMatrix;
	}


    /**
     * Builds, for each active board, the scope change against the board of the same session in the
     * previous state, and the dependency counts of its item links. Returns "boardsDependencyData"
     * and "boardsScopChangeData", each keyed by session id.
     */
    private HashMap<String, Object> boardScopChangeData(List<SessionBoard> allActiveSessionBoards,
                                                        List<IssueType> issueTypes, Map<String, String> allSessionidsMapBySessionBoardIds) {

        List<State> allStates = stateRepository.findAll();
        State prevState = null;
        HashMap<String, Object> scopeChangeDataMapByBoardId = new HashMap<>();
        HashMap<String, Object> dependencyDataMapByBoardId = new HashMap<>();
        HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
        // Issue types with the same id keep the last one in the list.
        issueTypes.forEach((IssueType issueType1) -> {
            issueTypeMapById.put(issueType1.getId(), issueType1);
        });
        HashMap<String, Status> boardStatusMap = new HashMap<>();
        List<Status> allStatuses = statusRepository.findAll();
        if (allStatuses != null) {
            allStatuses.forEach(status -> {
                // Statuses are keyed by the string form of their id, because DBRef ids are looked
                // up below through String.valueOf.
                boardStatusMap.put(String.valueOf(status.getId()), status);
            });
        }

        for (SessionBoard activeSessionBoard : allActiveSessionBoards) {
            for (State s : allStates) {
                // A Draft board has no previous state, so no item can count as Removed and every
                // current feature or story counts as Added.
                if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Draft")) {
                    prevState = null;
                    break;
                } else if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {
                    // Close looks back two sequence steps and every other state one, so a Close
                    // board at sequence 5 compares with the state at 3 and any other board at 5
                    // compares with 4. The check reads the board's state, not s, so the loop only
                    // searches for the state with the wanted sequence.
                    if (s.getSequence() == activeSessionBoard.getState().getSequence() - 2){
                        prevState = s;
                        break;
                    }
                } else {
                    if (s.getSequence() == activeSessionBoard.getState().getSequence() - 1){
                        prevState = s;
                        break;
                    }
                }
            }

            Session session = activeSessionBoard.getSession();
            // Queried even for a Draft board; the result is used only when prevState is set.
            SessionBoard prevSessionBoard = sessionBoardRepository.findOneBySessionAndState(session, prevState);
            List<DBObject> rawItems = getPiReportItemsSorted(activeSessionBoard);
            List<DBObject> previousStateItems = null;
            if(prevState != null) {
                previousStateItems = getPiReportItemsSorted(prevSessionBoard);
            }
            HashMap<String, Object> currentStateItemsMapById = new HashMap<>();
            // Link ids are collected from every item of the board, one per reference, so an item
            // linked twice counts twice in the dependency figures.
            ArrayList<String> itemsLinksArrayIds = new ArrayList<>();
            ArrayList<ObjectId> itemsLinksArrayObjectIds = new ArrayList<>();


            if (rawItems != null) {
                for (DBObject rawItem : rawItems) {
                    if (rawItem.get("originItemId") != null) {
                        // An item copied from another keeps both its origin id and its own id as
                        // keys, so a previous item can be matched by either one.
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("originItemId")), rawItem);
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
                    } else {
                        currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
                    }
                    if (rawItem.get("itemLinks") != null) {
                        List<DBRef> itemLinksRef = (List<DBRef>) rawItem.get("itemLinks");
                        for (int k = 0; k < itemLinksRef.size(); k++) {
                            DBRef linksRef = itemLinksRef.get(k);
                            itemsLinksArrayIds.add(String.valueOf(linksRef.getId()));
                            // ObjectId(String) throws IllegalArgumentException when the link id is
                            // not a 24-digit hex string.
                            ObjectId obj = new ObjectId(String.valueOf(String.valueOf(linksRef.getId())));
                            itemsLinksArrayObjectIds.add(obj);
                        }
                    }
                }
            }
            //scope change data
            HashMap<String, Object> previousStateItemsMapById = new HashMap<>();
            // Entries are created on the first count only, so a board with no changes yields an
            // empty map. Each entry always has both "Added" and "Removed", starting at 0.
            HashMap<String, Object> scopeChangeData = new HashMap<>();
            // Each previous item that has no match on the current board counts as Removed. Its key
            // is also recorded so the added pass below can find it.
            if (previousStateItems != null) {
                for (DBObject previousRawItem : previousStateItems) {
                    if (previousRawItem.get("originItemId") != null) {
                        previousStateItemsMapById.put(String.valueOf(previousRawItem.get("originItemId")), previousRawItem);
                        if (currentStateItemsMapById.get(previousRawItem.get("originItemId")) == null) {
                            // Only features and user stories are counted; items of any other type
                            // never change the scope figures.
                            if (previousRawItem.get("type").equals(Item.FEATURE)) {
                                //need to check issueType
                                if (previousRawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Removed", (int) getFeatureData.get("Removed") + 1);
                                } else if (previousRawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) previousRawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        // A feature whose issue type is not in the given list is
                                        // skipped, so only known types get a "Scope
                                        // Changes-<title>" entry.
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Removed", (int) getCartTypeData.get("Removed") + 1);
                                        }
                                    }
                                }
                            } else if (previousRawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Removed", (int) getStoryData.get("Removed") + 1);
                            }
                        }
                    } else {
                        previousStateItemsMapById.put(String.valueOf(previousRawItem.get("_id")), previousRawItem);
                        if (currentStateItemsMapById.get(String.valueOf(previousRawItem.get("_id"))) == null) {
                            if (previousRawItem.get("type").equals(Item.FEATURE)) {
                                //need to check issueType
                                if (previousRawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Removed", (int) getFeatureData.get("Removed") + 1);
                                } else if (previousRawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) previousRawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Removed", (int) getCartTypeData.get("Removed") + 1);
                                        }
                                    }
                                }
                            } else if (previousRawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Removed", (int) getStoryData.get("Removed") + 1);
                            }
                        }
                    }

                }
            }

            // Runs after the removed pass, which fills previousStateItemsMapById. Each current
            // item with no match on the previous board counts as Added. With no previous board
            // every item counts, so 4 stories give "Scope Changes-Stories" = {Added 4, Removed 0}.
            if (rawItems != null) {
                for (DBObject rawItem : rawItems) {
                    if (rawItem.get("originItemId") != null) {
                        if (previousStateItemsMapById.get(rawItem.get("originItemId")) == null) {
                            if (rawItem.get("type").equals(Item.FEATURE)) {
                                if (rawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Added", (int) getFeatureData.get("Added") + 1);
                                } else if (rawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) rawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Added", (int) getCartTypeData.get("Added") + 1);
                                        }
                                    }
                                }
                            } else if (rawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Added", (int) getStoryData.get("Added") + 1);
                            }
                        }
                    } else {
                        // An item without originItemId counts as added when its duplicateOfId is
                        // not a key of the previous board; a missing duplicateOfId turns into the
                        // string "null" here.
                        if (previousStateItemsMapById.get(String.valueOf(rawItem.get("duplicateOfId"))) == null) {
                            if (rawItem.get("type").equals(Item.FEATURE)) {
                                if (rawItem.get("issueType") == null && issueTypeMapById.get("-100") != null) {
                                    if (scopeChangeData.get("Scope Changes-Features") == null) {
                                        HashMap<String, Object> addRemoveData = new HashMap<>();
                                        addRemoveData.put("Added", 0);
                                        addRemoveData.put("Removed", 0);
                                        scopeChangeData.put("Scope Changes-Features", addRemoveData);
                                    }
                                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Features");
                                    getFeatureData.put("Added", (int) getFeatureData.get("Added") + 1);
                                } else if (rawItem.get("issueType") != null) {
                                    IssueType issueType = null;
                                    DBRef issueTypeRef = (DBRef) rawItem.get("issueType");
                                    if (PropertyValidator.isValid(issueTypeRef)) {
                                        String issueTypeId = String.valueOf(issueTypeRef.getId());
                                        String title = null;
                                        issueType = issueTypeMapById.get(issueTypeId);
                                        if (issueType != null) {
                                            title = "Scope Changes-" + issueType.getTitle();
                                            if (scopeChangeData.get((title)) == null) {
                                                HashMap<String, Object> addRemoveData = new HashMap<>();
                                                addRemoveData.put("Added", 0);
                                                addRemoveData.put("Removed", 0);
                                                scopeChangeData.put(title, addRemoveData);
                                            }
                                            HashMap<String, Object> getCartTypeData = (HashMap<String, Object>) scopeChangeData.get(title);
                                            getCartTypeData.put("Added", (int) getCartTypeData.get("Added") + 1);
                                        }
                                    }
                                }
                            } else if (rawItem.get("type").equals(Item.USER_STORY)) {
                                if (scopeChangeData.get("Scope Changes-Stories") == null) {
                                    HashMap<String, Object> addRemoveData = new HashMap<>();
                                    addRemoveData.put("Added", 0);
                                    addRemoveData.put("Removed", 0);
                                    scopeChangeData.put("Scope Changes-Stories", addRemoveData);
                                }
                                HashMap<String, Object> getStoryData = (HashMap<String, Object>) scopeChangeData.get("Scope Changes-Stories");
                                getStoryData.put("Added", (int) getStoryData.get("Added") + 1);
                            }
                        }
                    }
                }
            }

            // Both results are keyed by session id through the board-id map. Two boards of one
            // session overwrite each other, and a board missing from the map is stored under a
            // null key.
            dependencyDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(activeSessionBoard.getId())), boardDependencyData(itemsLinksArrayObjectIds, boardStatusMap));
            scopeChangeDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(activeSessionBoard.getId())), scopeChangeData);

        }

        HashMap<String, Object> dependencyAndScopChangeData = new HashMap<>();
        dependencyAndScopChangeData.put("boardsDependencyData", dependencyDataMapByBoardId);
        dependencyAndScopChangeData.put("boardsScopChangeData", scopeChangeDataMapByBoardId);
        return dependencyAndScopChangeData;
    }

    /**
     * Counts planned and accepted features and stories per board, keyed by session id. Only items
     * with at least one team container are counted.
     */
    private HashMap<String, Object> itemsDataByStatus(List<DBObject> rawItems, Map<String, Status> statusMapById, Map<String, String> allSessionidsMapBySessionBoardIds) {

        HashMap<String, Object> itemsDataMapByBoardId = new HashMap<>();
        for (DBObject rawItem : rawItems) {
            List<DBObject> itemSessionBoard = (List<DBObject>) rawItem.get("sessionBoards");
            // Only the first session board of an item is used. An empty sessionBoards list throws
            // IndexOutOfBoundsException.
            DBRef itemSessionBoardId = (DBRef) itemSessionBoard.get(0);
            if (itemsDataMapByBoardId.get(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId()))) == null) {
                HashMap<String, Object> itemsDataMapByDataType = new HashMap<>();
                itemsDataMapByBoardId.put(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId())), itemsDataMapByDataType);
            }
            HashMap<String, Object> itemsDataMapByDataType = (HashMap<String, Object>) itemsDataMapByBoardId.get(allSessionidsMapBySessionBoardIds.get(String.valueOf(itemSessionBoardId.getId())));
            //statusCategory here to check status done or open
            DBRef statusRef = (DBRef) rawItem.get("status");
            Status status = null;
            if (PropertyValidator.isValid(statusRef)) {
                String statusId = String.valueOf(statusRef.getId());
                status = statusMapById.get(statusId);
            }
            // An item with no known status falls back to a "Misc" status, so the category is never
            // null for the Done check. Misc items count as planned but never as accepted.
            if (!PropertyValidator.isValid(status)) {
                Status newStatus = new Status();
                newStatus.setTitle("Misc");
                newStatus.setCategory("Misc");
                newStatus.setColor("#7c50b1");
                status = newStatus;
            }
            List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");
            if (rawItem.get("teamContainers") != null && TeamsContainer.size() > 0) {
                if (rawItem.get("type").equals(Item.FEATURE)) {
                    if (itemsDataMapByDataType.get("Features") == null) {
                        HashMap<String, Object> planedAndDone = new HashMap<>();
                        planedAndDone.put("Planned", 0);
                        planedAndDone.put("Accepted", 0);
                        itemsDataMapByDataType.put("Features", planedAndDone);
                    }
                    HashMap<String, Object> getFeatureData = (HashMap<String, Object>) itemsDataMapByDataType.get("Features");
                    // Planned counts every counted feature and Accepted only those in a "Done"
                    // category. For example, 3 features with 1 done give Planned 3, Accepted 1.
                    getFeatureData.put("Planned", (int) getFeatureData.get("Planned") + 1);
                    if (status != null && status.getCategory().equals("Done")) {
                        getFeatureData.put("Accepted", (int) getFeatureData.get("Accepted") + 1);
                    }
                } else if (rawItem.get("type").equals(Item.USER_STORY) && TeamsContainer.size() > 0) {
                    if (itemsDataMapByDataType.get("Stories") == null) {
                        HashMap<String, Object> planedAndDone = new HashMap<>();
                        planedAndDone.put("Planned", 0);
                        planedAndDone.put("Accepted", 0);
                        itemsDataMapByDataType.put("Stories", planedAndDone);
                    }
                    HashMap<String, Object> getStoryData = (HashMap<String, Object>) itemsDataMapByDataType.get("Stories");
                    getStoryData.put("Planned", (int) getStoryData.get("Planned") + 1);
                    if (status != null && status.getCategory().equals("Done")) {
                        getStoryData.put("Accepted", (int) getStoryData.get("Accepted") + 1);
                    }
                }
            }
        }
        return itemsDataMapByBoardId;
    }

    /**
     * Every link found counts as Raised. A link counts as Resolved when its workflow status is in
     * the "Done" category or, when it has no valid workflow status, when its own status is
     * "Resolved".
     */
    private HashMap<String, Object> boardDependencyData(ArrayList<ObjectId> linksIds, HashMap<String, Status> boardStatusMap) {
        List<DBObject> allItemsLinks = getItemsLinksOfBoards(linksIds);
        HashMap<String, Object> DependencyData = new HashMap<>();
        for (DBObject link : allItemsLinks) {
            // With no links the result is {"Dependencies": {}}, with no zero counts.
            if (DependencyData.get("Raised") == null) {
                DependencyData.put("Raised", 0);
                DependencyData.put("Resolved", 0);
            }
            DependencyData.put("Raised", (int) DependencyData.get("Raised") + 1);
            Status linkStatus = null;
            DBRef linkStatusWorkFlowId = (DBRef) link.get("wfStatus");
            // A valid workflow status takes priority: when it is not Done, the link's own status
            // field is never read.
            if(PropertyValidator.isValid(linkStatusWorkFlowId)) {
                 linkStatus = boardStatusMap.get(String.valueOf(linkStatusWorkFlowId.getId()));
                if(linkStatus.getCategory().equals("Done")) {
                    DependencyData.put("Resolved", (int) DependencyData.get("Resolved") + 1);
                }
            } else if(link.get("status").equals("Resolved")){
                DependencyData.put("Resolved", (int) DependencyData.get("Resolved") + 1);
            }
        }
        HashMap<String, Object> boardDependencyData = new HashMap<>();
        boardDependencyData.put("Dependencies", DependencyData);
        return boardDependencyData;
    }

	@Override
	public HashMap<String, Object> getDataByTeam(String sessionId, Map<String, Object> requestStr) {
		/** Fetching session object from the database. */
		Session session = sessionRepository.findOne(sessionId);
		/** Fetching id of sessionBoard from the request. */
		String currentSessionBoardId = (String) requestStr.get("currentSessionBoardId");
		SessionBoard activeSessionBoard = null;
		/** Fetching sessionBoard having id(currentSessionBoardId). */
		if (currentSessionBoardId != null && !currentSessionBoardId.equals(session.getActiveSessionBoard())) {
			activeSessionBoard = sessionBoardRepository.findOne(currentSessionBoardId);
		} else {
			/** Fetching active sessionBoard. */
			activeSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
		}
		final List<Team> activeSessionTeams = activeSessionBoard.getTeams();
		final List<Container> activeSessionContainers = activeSessionBoard.getContainers();
		HashMap<String, Object> teamNameMapById = new HashMap<>();
		HashMap<String, Team> teamDetails = new HashMap<>();
		HashMap<String, Object> containerNameMapById = new HashMap<>();
		HashMap<String, Container> containerMapById = new HashMap<>();
		int unPlannedSum = 0;
		HashMap<String, String> unplannedData = new HashMap<>();
		HashMap<String, Object> teamDoneByFeatures = new HashMap<>();
		final ArrayList<DBObject> storyDetails = new ArrayList<>();
		Collections.sort(activeSessionContainers, new Comparator<Container>() {
			@Override
			public int compare(Container o1, Container o2) {
				return o1.getSequence().compareTo(o2.getSequence());
			}
		});
		HashMap<String, Object> getBoardAllStatusesMap = getBoardAllStatuses(session);
		final HashMap<String, Status> statusMapById = (HashMap<String, Status>) getBoardAllStatusesMap.get("statusMapById");
		if (activeSessionTeams != null) {
			activeSessionTeams.forEach((team) -> {
				teamNameMapById.put(team.getId(), team.getTitle());
				teamDetails.put(team.getId(), team);
				HashMap<String, Object> featuresDeatils = new HashMap<>();
				teamDoneByFeatures.put(team.getId(), featuresDeatils);
			});
		}
		Container currentSprint = null;
		/** Truncating the current date to the start of the day. */
		Date currentDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		currentDate = cal.getTime();
		for (Container container : activeSessionContainers) {
			containerNameMapById.put(container.getId(), container.getTitle());
			containerMapById.put(container.getId(), container);
			if (PropertyValidator.isValid(container.getOriginItemId())) {
				containerMapById.put(container.getOriginItemId(), container);
			}
			if (currentSprint == null && container.getStartDate() != null && (currentDate.after(container.getStartDate())
					|| currentDate.equals(container.getStartDate()))) {
				if (container.getEndDate() != null
						&& (currentDate.before(container.getEndDate()) || currentDate.equals(container.getEndDate()))) {
					currentSprint = container;
				}
			}
		}
		final List<String> boardIds = new ArrayList<>();
		boardIds.add(activeSessionBoard.getId());
		final List<DBObject> boardCapacity = getTeamCapacity(boardIds, activeSessionBoard.getTenant());
		HashMap<String, Object> teamDetailsById = new HashMap<>();
		HashMap<String, Object> sprintDetailsMapByIds = new HashMap<>();
		HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds = new HashMap<>();
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> teamDetailBySprint = new HashMap<>();
		HashMap<String, String> teamContainersMap = new HashMap<>();
		HashMap<String, String> sprintContainersMap = new HashMap<>();
		HashMap<String, String> itemKey = new HashMap<>();
		HashMap<String, Object> itemTeamAndSprintMapByItemId = new HashMap<>();
		HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble = new HashMap<>();
		ArrayList<String> curentStateItemsLinks = new ArrayList<>();
		ArrayList<String> curentStatejiraDependencies = new ArrayList<>();
		HashMap<String, DBObject> itemsById = new HashMap<>();
		HashMap<String, DBObject> currentStateItemsMapByTeamContainerIdsForDependencies = new HashMap<>();
		try {
			ArrayList<String> storiesCreatedAfterActiveSprint = new ArrayList<>();
			List<DBObject> rawItems = null;
			boolean isFearureCartTypeSelected = false;
			ArrayList<ObjectId> cartTypeIds = new ArrayList<ObjectId>();
			HashMap<String, String> issueTypeMapByIdForUserSelection = getIssueTypeOfTheBoard(session);
			/** Calculating excluded items and items to be included in teams and sprint based on defect filter. */
			HashMap<String, Object> statsExclusionData = new HashMap<>();
			ArrayList<Object> userSelectedCartType = new ArrayList<>();

			HashMap<String, Object> dataFlags = (HashMap<String, Object>) requestStr.get("flagsForDataRequire");
			if (!PropertyValidator.isValid(dataFlags.get("notFeatchExcludeItemData"))) {
				statsExclusionData = getExcludedItemsCalculation(session, issueTypeMapByIdForUserSelection);
				userSelectedCartType = filterCartTypes(issueTypeMapByIdForUserSelection, (ArrayList<Object>) statsExclusionData.get("cardType"));
			}
			if (dataFlags.get("callFromAnalyticsFlag") != null && userSelectedCartType.size() > 0) {
				for (int i = 0; i < userSelectedCartType.size(); i++) {
					HashMap<String, String> tempCartType = (HashMap<String, String>) userSelectedCartType.get(i);
					String cartTypeId = tempCartType.get("id");
					if (!cartTypeId.equals(String.valueOf(-100))) {
						cartTypeIds.add(new ObjectId(cartTypeId));
					} else if (cartTypeId.equals(String.valueOf(-100))) {
						isFearureCartTypeSelected = true;
					}
				}
				List<DBObject> issueTypes = new ArrayList<>();
				if (isFearureCartTypeSelected) {
					issueTypes = getIssueTypeOfBoardWhichIsArchive(activeSessionBoard.getTenant());
					for (int i = 0; i < issueTypes.size(); i++) {
						HashMap<String, String> tempCartType = (HashMap<String, String>) issueTypes.get(i);
						cartTypeIds.add(new ObjectId(String.valueOf(tempCartType.get("_id"))));
					}
				}
				// get items/features of the particular cart type(user selection)
				if (activeSessionBoard != null) {
					rawItems = getPiReportItemsBySelectedCartTypes(activeSessionBoard, cartTypeIds, isFearureCartTypeSelected, activeSessionBoard.getTenant());
				}
				ArrayList<ObjectId> storyIdsOfCurrentState = new ArrayList<ObjectId>();
				for (int i = 0; i < rawItems.size(); i++) {
					DBObject rawItem = rawItems.get(i);
					storyIdsOfCurrentState.add(new ObjectId(String.valueOf(rawItem.get("_id"))));
				}
				// get stories of the particular cart type(user selection)
				List<DBObject> rawItemsStories = null;
				if (activeSessionBoard != null) {
					rawItemsStories = getPiReportStoriesOfSelectedCartTypes(activeSessionBoard, storyIdsOfCurrentState);
				}
				// add stories into rawItems
				for (int i = 0; i < rawItemsStories.size(); i++) {
					rawItems.add(rawItemsStories.get(i));
				}
			}
			if (rawItems == null) {
				rawItems = getPiReportItemsSorted(activeSessionBoard);
			}
			// get all team containers from Items
			ArrayList<ObjectId> currentStateTeamContainersIds = new ArrayList<ObjectId>();
			HashMap<String, Object> currentStateItemsMapById = new HashMap<>();
			if (rawItems != null) {
				for (DBObject rawItem : rawItems) {
					if (rawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid(rawItem.get("storyPoints"))) {
							rawItem.put("storyPoints", 0.00);
						}
					}
					rawItem.put("_id", String.valueOf(rawItem.get("_id")));
					rawItem.put("id", String.valueOf(rawItem.get("_id")));
					currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
					if (rawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = ((List<DBObject>) rawItem.get("teamContainers"));
						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = ((List<DBRef>) rawItem.get("teamContainers"));
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								currentStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
				}
			}

			// get all team containers in a single query
			List<DBObject> currentStateTeamContainers = getTeamContainer(currentStateTeamContainersIds);
			HashMap<String, Object> currentStateTeamContainersMapById = new HashMap<>();
			for (int i = 0; i < currentStateTeamContainers.size(); i++) {
				if (currentStateTeamContainers.size() > i) {
					DBObject currentTeamContainer = currentStateTeamContainers.get(i);
					currentStateTeamContainersMapById.put(String.valueOf(currentTeamContainer.get("_id")), currentTeamContainer);
				}
			}
			HashMap<String, Object> includedFeaturesMap = new HashMap<>();
			for (DBObject rawItem : rawItems) {
				try {
					DBRef statusRef = (DBRef) rawItem.get("status");
					Status status = null;
					if (PropertyValidator.isValid(statusRef)) {
						/** Fetching statusId from the statusRef object of rawItem(dbObject). */
						String statusId = String.valueOf(statusRef.getId());
						/** Fetching status object for the item from the status map. */
						status = statusMapById.get(statusId);
					}
					if (!PropertyValidator.isValid(status)) {
						Status newStatus = new Status();
						newStatus.setTitle("Misc");
						newStatus.setCategory("Misc");
						newStatus.setColor("#7c50b1");
						status = newStatus;
					}
					/** checking status of current item either in excluded status list or not.*/
					Boolean includeItemFlag = checkExcludeItemsStatus(rawItem, status, statsExclusionData, includedFeaturesMap);
					if (includeItemFlag) {
						itemsById.put(String.valueOf(rawItem.get("_id")), rawItem);
						if (rawItem.containsField("originItemId")) {
							itemsById.put(String.valueOf(rawItem.get("originItemId")), rawItem);
						}
						if (dataFlags.get("Dependencies") != null) {
							storeItemsKendisAndJiraDependencies(rawItem, curentStateItemsLinks, curentStatejiraDependencies);
						}
						itemKey = getItemJirsOrTFSKey(rawItem);
						if (rawItem.get("teamContainers") != null) {
							List<DBRef> teamContainersRef = ((List<DBRef>) rawItem.get("teamContainers"));
							if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
								if (teamContainersRef.size() == 0) {
									unPlannedSum++;
									if (status != null) {
										if (PropertyValidator.isValid(status.getTitle())) {
											unplannedData.put("Status", status.getTitle());
										} else {
											unplannedData.put("Status", "N/A");
										}
										unplannedData.put("Category", status.getCategory());
									}
								}
							}
							ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
							HashMap<String, Object> checkDuplicateFeature = new HashMap<>();
							for (int j = 0; j < teamContainersRef.size(); j++) {
								DBRef tcRef = teamContainersRef.get(j);
								DBObject tcObject = (DBObject) currentStateTeamContainersMapById.get(String.valueOf(tcRef.getId()));
								if (PropertyValidator.isValid(tcObject)) {
									DBRef teamRef = (DBRef) tcObject.get("team");
									DBRef containerRef = (DBRef) tcObject.get("container");
									if (PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {
										Team team = teamDetails.get(String.valueOf(teamRef.getId()));
										Container container = containerMapById.get(String.valueOf(containerRef.getId()));
										if (container != null) {
											tcs.add(new TeamContainer(team, container));
											rawItem.put("sprint_" + container.getId(), true);
											currentStateItemsMapByTeamContainerIdsForDependencies.put(String.valueOf(tcObject.get("_id")), rawItem);
											getItemTeamAndSprint(rawItem, team, container, itemTeamAndSprintMapByItemId, mapForCheckingNoTeamAndSprintComesDouble, status);
											boolean teamCheckForDublicateFeature = false;
											boolean sprintCheckForDublicateFeature = false;
											if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null || checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null ) {
												if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null) {
													teamCheckForDublicateFeature = true;
												}
												if (checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null) {
													sprintCheckForDublicateFeature = true;
												}
												if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
													HashMap<String, Object> featureDetailsByTeam = new HashMap<>();
													featureDetailsByTeam.put("Details", rawItem.get("title"));
													if (status != null) {
														if (PropertyValidator.isValid(status.getTitle())) {
															featureDetailsByTeam.put("Status", status.getTitle());
														} else {
															featureDetailsByTeam.put("Status", "N/A");
														}
														featureDetailsByTeam.put("Category", status.getCategory());
													} else {
														featureDetailsByTeam.put("Status", "-");
														featureDetailsByTeam.put("Category", "-");
													}

													if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															featureDetailsByTeam.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															featureDetailsByTeam.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
														}
													}

													featureDetailsByTeam.put("key", itemKey.get("key"));
													if (rawItem.get("createdOn") != null) {
														featureDetailsByTeam.put("createdOn", rawItem.get("createdOn"));
													}
													featureDetailsByTeam.put("keyType", itemKey.get("keyType"));
													featureDetailsByTeam.put("keyLink", itemKey.get("keyLink"));
													if (PropertyValidator.isValid(rawItem.get("backlogSequence"))) {
														featureDetailsByTeam.put("backlogSequence", rawItem.get("backlogSequence"));
													}
													if (PropertyValidator.isValid(rawItem.get("sequence"))) {
														featureDetailsByTeam.put("sequence", rawItem.get("sequence"));
													}
													featureDetailsByTeam.put("id", String.valueOf(rawItem.get("_id")));
													featureDetailsByTeam.put("id", String.valueOf(rawItem.get("_id")));
													featureDetailsByTeam.put("tfsId", rawItem.get("tfsId"));
													featureDetailsByTeam.put("tfsURL", rawItem.get("tfsURL"));
													featureDetailsByTeam.put("tfsApiURL", rawItem.get("tfsApiURL"));
													featureDetailsByTeam.put("tfsProjectId", rawItem.get("tfsProjectId"));
													featureDetailsByTeam.put("tfsProject", rawItem.get("tfsProject"));
													featureDetailsByTeam.put("tfsItemType", rawItem.get("tfsItemType"));
													featureDetailsByTeam.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
													featureDetailsByTeam.put("tfsFilter", rawItem.get("tfsFilter"));
													featureDetailsByTeam.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
													featureDetailsByTeam.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
													featureDetailsByTeam.put("jiraKey", rawItem.get("jiraKey"));
													featureDetailsByTeam.put("jiraId", rawItem.get("jiraId"));
													featureDetailsByTeam.put("jiraFilter", rawItem.get("jiraFilter"));
													featureDetailsByTeam.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
													featureDetailsByTeam.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
													HashMap<String, Object> featureDetailsBySprint = new HashMap<>(featureDetailsByTeam);
													if (teamCheckForDublicateFeature) {
														if (dataFlags.get("allTeamProgressGraph") != null) {
															HashMap<String, Object> dataMapForTeamCalculations = new HashMap<>();
															dataMapForTeamCalculations.put("checkDuplicateFeature", checkDuplicateFeature);
															dataMapForTeamCalculations.put("rawItem", rawItem);
															dataMapForTeamCalculations.put("status", status);
															dataMapForTeamCalculations.put("teamRef", teamRef);
															dataMapForTeamCalculations.put("teamDetailsById", teamDetailsById);
															dataMapForTeamCalculations.put("teamDetails", teamDetails);
															dataMapForTeamCalculations.put("boardCapacity", boardCapacity);
															dataMapForTeamCalculations.put("featureDetailsByTeam", new HashMap<>(featureDetailsByTeam));
															dataMapForTeamCalculations.put("containerMapById", containerMapById);
															boardTeamCalculations(dataMapForTeamCalculations);
														}
														if (dataFlags.get("teamFeatureDoneByStories") != null
																&& teamRef != null && teamRef.getId() != null
																&& PropertyValidator.isValid(rawItem.get("_id"))) {
															featureDetailsByTeam.put("featureStories", new ArrayList<>());
															HashMap<String, Object> putTeamDoneFeature = (HashMap<String, Object>) teamDoneByFeatures.get(String.valueOf(teamRef.getId()));
															putTeamDoneFeature.put(String.valueOf(rawItem.get("_id")), new HashMap<>(featureDetailsByTeam));
														}
													}
													if (dataFlags.get("sprintByTeamView") != null) {
														HashMap<String, Object> dataMapForSprintCalculations = new HashMap<>();
														featureDetailsBySprint.put("accordItemFlag", true);
														featureDetailsBySprint.put("featureStories", new ArrayList<>());
														dataMapForSprintCalculations.put("checkDuplicateFeature", checkDuplicateFeature);
														dataMapForSprintCalculations.put("containerRef", containerRef);
														dataMapForSprintCalculations.put("boardCapacity", boardCapacity);
														dataMapForSprintCalculations.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
														dataMapForSprintCalculations.put("containerMapById", containerMapById);
														dataMapForSprintCalculations.put("rawItem", rawItem);
														dataMapForSprintCalculations.put("status", status);
														dataMapForSprintCalculations.put("featureDetailsByTeam", featureDetailsBySprint);
														dataMapForSprintCalculations.put("sprintDetailsByTeamsMapBySprintIds", sprintDetailsByTeamsMapBySprintIds);
														dataMapForSprintCalculations.put("teamRef", teamRef);
														dataMapForSprintCalculations.put("teamDetails", teamDetails);
														boardSprintCalculations(dataMapForSprintCalculations);
													}
												} else if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.USER_STORY)) {
													HashMap<String, Object> storySprint = new HashMap<>();
													HashMap<String, Object> storyTeam = new HashMap<>();
													HashMap<String, Object> stories = new HashMap<>();
													stories.put("Details", rawItem.get("title"));
													if (status != null) {
														if (PropertyValidator.isValid(status.getTitle())) {
															stories.put("Status", status.getTitle());
														} else {
															stories.put("Status", "N/A");
														}
														stories.put("Category", status.getCategory());
													}
													DBRef parentId = (DBRef) rawItem.get("parent");
													if (PropertyValidator.isValid(parentId)
															&& PropertyValidator.isValid(parentId.getId()) &&
															currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {
														DBObject parentItem = (DBObject) currentStateItemsMapById.get(String.valueOf(parentId.getId()));
														HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
														stories.put("parentkey", itemkey.get("key"));
														stories.put("parentkeyType", itemkey.get("keyType"));
														stories.put("parentkeyLink", itemkey.get("keyLink"));
														stories.put("parentDetails", parentItem.get("title"));
														stories.put("parentTfsId", parentItem.get("tfsId"));
														stories.put("parentTfsURL", parentItem.get("tfsURL"));
														stories.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
														stories.put("parentTfsProjectId", parentItem.get("tfsProjectId"));
														stories.put("parentTfsProject", parentItem.get("tfsProject"));
														stories.put("parentTfsItemType", parentItem.get("tfsItemType"));
														stories.put("parentTfsItemTypeIcon", parentItem.get("tfsItemTypeIcon"));
														stories.put("parentTfsFilter", parentItem.get("tfsFilter"));
														stories.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
														stories.put("parentTfsIterationPath", parentItem.get("tfsIterationPath"));
														stories.put("parentJiraKey", parentItem.get("jiraKey"));
														stories.put("parentJiraId", parentItem.get("jiraId"));
														stories.put("parentJiraFilter", parentItem.get("jiraFilter"));
														stories.put("parentJiraProjectKey", parentItem.get("jiraProjectKey"));
														stories.put("parentJiraIssueTypeId", parentItem.get("jiraIssueTypeId"));
													}
													if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
															storyTeam = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
															storyTeam = (HashMap<String, Object>) storyTeam.get(team.getId());
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
															storySprint = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
															if (PropertyValidator.isValid(currentSprint)) {
																storySprint = (HashMap<String, Object>) storySprint.get(currentSprint.getId());
															}
														}
													}
													stories.put("Estimate", rawItem.get("storyPoints"));
													stories.put("key", itemKey.get("key"));
													stories.put("keyType", itemKey.get("keyType"));
													stories.put("keyLink", itemKey.get("keyLink"));
													stories.put("id", String.valueOf(rawItem.get("_id")));
													stories.put("tfsId", rawItem.get("tfsId"));
													stories.put("tfsURL", rawItem.get("tfsURL"));
													stories.put("tfsApiURL", rawItem.get("tfsApiURL"));
													stories.put("tfsProjectId", rawItem.get("tfsProjectId"));
													stories.put("tfsProject", rawItem.get("tfsProject"));
													stories.put("tfsItemType", rawItem.get("tfsItemType"));
													stories.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
													stories.put("tfsFilter", rawItem.get("tfsFilter"));
													stories.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
													stories.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
													stories.put("jiraKey", rawItem.get("jiraKey"));
													stories.put("jiraId", rawItem.get("jiraId"));
													stories.put("jiraFilter", rawItem.get("jiraFilter"));
													stories.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
													stories.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
													if (rawItem.get("createdOn") != null) {
														stories.put("createdOn", rawItem.get("createdOn"));
														Date createdDate = (Date) rawItem.get("createdOn");
														if (PropertyValidator.isValid(currentSprint)
																&& currentSprint.getStartDate() != null
																	&& (createdDate.after(currentSprint.getStartDate())
																	|| createdDate.equals(currentSprint.getStartDate()))
																	&& storySprint != null
																	&& storyTeam != null) {
															storiesCreatedAfterActiveSprint.add((String) stories.get("id"));
														}
													}
													if (teamCheckForDublicateFeature) {
														storyDetails.add(rawItem);
														if (dataFlags.get("allTeamProgressGraph") != null
																|| dataFlags.get("sprintByTeamView") != null) {
															HashMap<String, Object> dataMapForTeamAndSprintCalculationsForStories = new HashMap<>();
															dataMapForTeamAndSprintCalculationsForStories.put("teamContainersMap", teamContainersMap);
															dataMapForTeamAndSprintCalculationsForStories.put("sprintContainersMap", sprintContainersMap);
															dataMapForTeamAndSprintCalculationsForStories.put("tcObject", tcObject);
															dataMapForTeamAndSprintCalculationsForStories.put("rawItem", rawItem);
															dataMapForTeamAndSprintCalculationsForStories.put("teamRef", teamRef);
															dataMapForTeamAndSprintCalculationsForStories.put("status", status);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetailBySprint", teamDetailBySprint);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetailsById", teamDetailsById);
															dataMapForTeamAndSprintCalculationsForStories.put("containerRef", containerRef);
															dataMapForTeamAndSprintCalculationsForStories.put("teamDetails", teamDetails);
															dataMapForTeamAndSprintCalculationsForStories.put("stories", stories);
															dataMapForTeamAndSprintCalculationsForStories.put("storiesCreatedAfterActiveSprint", storiesCreatedAfterActiveSprint);
															boardTeamAndSprintCalculationsForStories(dataMapForTeamAndSprintCalculationsForStories);
															storiesCreatedAfterActiveSprint = new ArrayList<>();
														}
													}
													if (dataFlags.get("sprintByTeamView") != null) {
														if (sprintCheckForDublicateFeature) {
															HashMap<String, Object> updateSprintStory = (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
															if (updateSprintStory != null) {
																ArrayList<Object> teamStories = (ArrayList<Object>) updateSprintStory.get("storyDetails");
																teamStories.add(stories);
																calculationForTeamAndSprint(status, rawItem, updateSprintStory);
															}
														}
														HashMap<String, Object> updateSprintTeamStory = (HashMap<String, Object>) sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));
														if (updateSprintTeamStory != null) {
															HashMap<String, Object> teamDetailsInThatSprint = (HashMap<String, Object>) updateSprintTeamStory.get("teamDataInTheSprint");
															if (teamDetailsInThatSprint != null && teamDetailsInThatSprint.get(String.valueOf(team.getId())) == null) {
																HashMap<String, Object> temperoryteamDetails = new HashMap<>();
																temperoryteamDetails.put("teamName", teamNameMapById.get(String.valueOf(teamRef.getId())));
																temperoryteamDetails.put("teamId", String.valueOf(team.getId()));
																temperoryteamDetails.put("teamColor", team.getColor());
																teamDetailsInThatSprint.put(String.valueOf(team.getId()), temperoryteamDetails);
															}
															HashMap<String, Object> teamFeaturesInThatSprint = (HashMap<String, Object>) teamDetailsInThatSprint.get(String.valueOf(team.getId()));
															calculationForTeamAndSprint(status, rawItem, teamFeaturesInThatSprint);
														}
													}
												}
											}
										}
									}
								}
							}
							rawItem.put("_teamContainers", tcs);
						} else {
							if (rawItem.get("type").equals(com.bradevan.safe.persistence.entity.Item.FEATURE)) {
								unPlannedSum++;
							}
						}
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
			if (dataFlags.containsKey("baseLineData") || dataFlags.containsKey("spillOver")) {
				HashMap<String, Object> responseDataSpillOverAndBaseLine = spillOverAndBaseLineCalculations(dataFlags,
						boardCapacity, activeSessionBoard, containerMapById, teamDetails, itemsById);
				if (dataFlags.get("baseLineData") != null) {
					response.put("baseLineData", responseDataSpillOverAndBaseLine.get("baseLineData"));
					response.put("baseLineDataSpillOver", responseDataSpillOverAndBaseLine.get("baseLineDataSpillOver"));
				}
				if (dataFlags.get("spillOver") != null) {
					response.put("spillOverResponce", responseDataSpillOverAndBaseLine.get("spillOverResponce"));
				}
			}
			if (dataFlags.get("teamFeatureDoneByStories") != null || dataFlags.get("sprintByTeamView") != null) {
				HashMap<String, Object> dataMapForFeatureDoneByStoriesCalculations = new HashMap<>();
				dataMapForFeatureDoneByStoriesCalculations.put("storyDetails", storyDetails);
				dataMapForFeatureDoneByStoriesCalculations.put("teamContainersMap", teamContainersMap);
				dataMapForFeatureDoneByStoriesCalculations.put("teamDoneByFeatures", teamDoneByFeatures);
				dataMapForFeatureDoneByStoriesCalculations.put("statusMapById", statusMapById);
				dataMapForFeatureDoneByStoriesCalculations.put("itemTeamAndSprintMapByItemId", itemTeamAndSprintMapByItemId);
				dataMapForFeatureDoneByStoriesCalculations.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
				dataMapForFeatureDoneByStoriesCalculations.put("sprintContainersMap", sprintContainersMap);
				dataMapForFeatureDoneByStoriesCalculations.put("dataFlags", dataFlags);
				featureDoneByStoriesForTeamCalculationForSories(dataMapForFeatureDoneByStoriesCalculations);
			}
			if (dataFlags.get("sprintByTeamView") != null || dataFlags.get("allTeamProgressGraph") != null) {
				HashMap<String, Object> dataMapForTeamAndSprintCalculationsWhichContainsNoItem = new HashMap<>();
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("teamDetailsById", teamDetailsById);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("boardCapacity", boardCapacity);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("activeSessionTeams", activeSessionTeams);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("teamDetailBySprint", teamDetailBySprint);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("activeSessionContainers", activeSessionContainers);
				dataMapForTeamAndSprintCalculationsWhichContainsNoItem.put("containerMapById", containerMapById);
				boardTeamAndSprintCalculationsWhichContainsNoItem(dataMapForTeamAndSprintCalculationsWhichContainsNoItem);
			}
			if (dataFlags.get("featureDeliveryInActiveSprint") != null) {
				response.put("featureAndStoriesStatsInActiveSprint",
						countFeatureDeliveryInCurrentSprint(activeSessionBoard, teamDetailsById, currentSprint));
			}
			/** Adding sprint dependencies.*/
			if (dataFlags.get("sprintDependencies") != null) {
				response.put("sprintDependencies", getTeamOrBoardDependencies(activeSessionBoard, curentStateItemsLinks
								, curentStatejiraDependencies, "sprintDependencies", itemsById, currentStateItemsMapByTeamContainerIdsForDependencies));
			}
			/** Adding count of unPlanned Sum in response.*/
			if (dataFlags.get("unPlannedSum") != null) {
				response.put("unPlannedSum", unPlannedSum);
			}
			/** Calculation related to sprints. */
			if (dataFlags.get("sprintByTeamView") != null) {
				calculationForNoFeatureSprint(sprintDetailsMapByIds, sprintDetailsByTeamsMapBySprintIds,
						activeSessionContainers, activeSessionTeams, boardCapacity);
				response.put("ContainerNames", containerNameMapById);
				response.put("sprintDetailsMapByIds", sprintDetailsMapByIds);
				response.put("sprintDetails", teamDetailBySprint);
				response.put("sprintDetailsByTeamsMapBySprintIds", sprintDetailsByTeamsMapBySprintIds);
			}
			if (dataFlags.get("teamFeatureDoneByStories") != null) {
				response.put("teamDoneByFeatures", teamDoneByFeatures);
			}
			if (dataFlags.get("allTeamProgressGraph") != null) {
				response.put("teamDetails", teamDetails);
				response.put("teamDetailsById", teamDetailsById);
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> spillOverAndBaseLineCalculations(HashMap<String, Object> dataFlags, List<DBObject> boardCapacity,
			SessionBoard activeSessionBoard, HashMap<String, Container> containerMapById, HashMap<String, Team> teamDetails,
			HashMap<String, DBObject> itemsById) {
		List<ObjectId> lastBaseLinerAuditLogIds = new ArrayList<ObjectId>();
		List<String> lastBaseLinerAuditLogIdsStr = new ArrayList<String>();
		Map<String, String> auditLogIdForSpillData = new HashMap<String, String>();
		Map<String, DBObject> capacityMap = new HashMap<String, DBObject>();
		// Only records with a baseline audit log id feed the id lists and capacityMap. The string
		// and ObjectId lists are kept in the same order.
		for (DBObject capacity : boardCapacity) {
			String lastBaseLineAuditLogId = null;
			if (capacity.get("lastBaseLineAuditLogId") != null) {
				lastBaseLineAuditLogId = String.valueOf(capacity.get("lastBaseLineAuditLogId"));
				lastBaseLinerAuditLogIdsStr.add(lastBaseLineAuditLogId);
				// new ObjectId throws IllegalArgumentException for a string that is not a valid
				// hexadecimal id, aborting the whole calculation.
				lastBaseLinerAuditLogIds.add(new ObjectId(lastBaseLineAuditLogId));
				capacityMap.put(lastBaseLineAuditLogId, capacity);
			}
			// Spill-over entries are keyed by the same record's baseline audit log id, with
			// prefixed keys for its sprint and team.
			if (capacity.get("lastSpillOverAuditLogId") != null) {
				auditLogIdForSpillData.put(lastBaseLineAuditLogId, "sprint_" + String.valueOf(capacity.get("sprintId")));
				auditLogIdForSpillData.put("tsvSprintId_" + lastBaseLineAuditLogId, String.valueOf(capacity.get("sprintId")));
				auditLogIdForSpillData.put("tsvTeamId_" + lastBaseLineAuditLogId, String.valueOf(capacity.get("teamId")));
			}
		}
		List<DBObject> auditLogsWithSpillOver = getAuditLogData(lastBaseLinerAuditLogIds, lastBaseLinerAuditLogIdsStr);
		// The baseline leaves out ITEM_ADD events. The spill-over variant below keeps every event
		// type.
		List<DBObject> baseLineAuditData = filterAuditLogDataExceptEventType(auditLogsWithSpillOver, "ITEM_ADD");
		HashMap<String, Object> response = new HashMap<>();
		// Either flag produces both baseline outputs, since committed load is derived from the
		// same data.
		if (dataFlags.get("baseLineData") != null || dataFlags.get("commitedLoad") != null) {
			response.put("baseLineData", filterBaseLineData(baseLineAuditData, activeSessionBoard, containerMapById, teamDetails, capacityMap));
			response.put("baseLineDataSpillOver", filterBaseLineData(auditLogsWithSpillOver, activeSessionBoard, containerMapById, teamDetails, capacityMap));
		}
		if (dataFlags.get("spillOver") != null) {
			response.put("spillOverResponce", filterSpillOverFromBaseLineData(auditLogsWithSpillOver, containerMapById, teamDetails, itemsById, auditLogIdForSpillData));
		}
		return response;
	}

	/**
	 * Empty or invalid logs give a new empty list. An invalid event type returns the input list
	 * itself. Otherwise a new list keeps input order.
	 */
	private List<DBObject> filterAuditLogDataExceptEventType(List<DBObject> auditLogs, String eventType) {
		if (!PropertyValidator.isValid(auditLogs)) {
			return new ArrayList<>();
		}
		if (!PropertyValidator.isValid(eventType)) {
			return auditLogs;
		}
		List<DBObject> filteredAuditLogs = new ArrayList<>();
		for (DBObject auditLog : auditLogs) {
			if (!eventType.equals(auditLog.get("eventType"))) {
				filteredAuditLogs.add(auditLog);
			}
		}
		return filteredAuditLogs;
	}

	private HashMap<String, Object> countFeatureDeliveryInCurrentSprint(SessionBoard activeSessionBoard, HashMap<String, Object> teamDetailsById, Container currentSprint) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		int featuresDoneForWholeSprints = 0;
		HashMap<String, Object> teamLevelFeatureDeliveryCount = new HashMap<String, Object>();
		try {
			HashMap<String, Object> sortedConatinersIndexMap = new HashMap<String, Object>();
			HashMap<String, Object> storiesNotCompletedYet = new HashMap<String, Object>();
			List<String> featuresDeliveryInLastSprint = new ArrayList<String>();
			List<String> programFeaturesDeliveryInLastSprint = new ArrayList<String>();
			List<String> storyOpenFromPreviouSprint = new ArrayList<String>();
			List<String> programLevelFeatureDelivery = new ArrayList<String>();
			HashMap<String, Object> tempProgramLevelFeatureDelivery = new HashMap<String, Object>();
			int tempOpenStoryPreviousSprint = 0;
			List<Container> activeSessionContainers = activeSessionBoard.getContainers();
			// Collections.sort reorders the list passed to it in place. Here that is whatever
			// getContainers() returns.
			Collections.sort(activeSessionContainers, new Comparator<Container>() {
				@Override
				public int compare(Container sprint1, Container sprint2) {
					return sprint1.getSequence().compareTo(sprint2.getSequence());
				}
			});
			// This reads getContainers() again and relies on it returning the same list sorted
			// above. Only then do the indices follow sequence order, e.g. sequences 3,1,2 give the
			// container with sequence 1 index 0.
			for (int i = 0; i < activeSessionBoard.getContainers().size(); i++) {
				sortedConatinersIndexMap.put((activeSessionBoard.getContainers().get(i).getId()), i);
			}
			Set<String> programeFeatureList = new HashSet<>();
			teamLevelFeatureDeliveryCount.put("allTeam", programeFeatureList);
			for (Team selectedTeam : activeSessionBoard.getTeams()) {
				List<String> tempFeatureList = new ArrayList<String>();
				HashMap<String, Object> teamData = (HashMap<String, Object>) teamDetailsById.get(selectedTeam.getId());
				if (teamData != null) {
					HashMap<String, Object> selectedTeamFeature = (HashMap<String, Object>) (teamData.get("featureDetails"));
					ArrayList<HashMap<String, Object>> selectedTeamStories = (ArrayList<HashMap<String, Object>>) teamData.get("storyDetails");
					if (PropertyValidator.isValid(selectedTeamFeature)) {
						for (String key : selectedTeamFeature.keySet()) {
							HashMap<String, Object> feature = new HashMap<String, Object>();
							feature = (HashMap<String, Object>) selectedTeamFeature.get(key);
							String featureCategory = (String) feature.get("Category");
							HashMap<String, Object> itemTeamData = (HashMap<String, Object>) feature.get("itemTeamData");
							itemTeamData = (HashMap<String, Object>) itemTeamData.get(selectedTeam.getId());
							HashMap<String, Object> itemTeamDataBySprint = (HashMap<String, Object>) itemTeamData.get("featureSprintOfTheTeam");
							if (PropertyValidator.isValid(itemTeamDataBySprint) && PropertyValidator.isValid(currentSprint) && PropertyValidator.isValid(currentSprint.getId())) {
								// max is the latest board position among the sprints this team
								// plans the feature in, and -1 means none. With the current sprint
								// at index 4 and feature sprints at 2 and 3, max is 3. That counts
								// as "last sprint" only while the feature is OPEN or INPROGRESS.
								int max = -1;
								for (String sprintKey : itemTeamDataBySprint.keySet()) {
									// The cast unboxes the index, so a sprint id that is not a
									// container on the board throws NullPointerException. The
									// catch below then skips every remaining team and key, and
									// only the two counters are returned.
									int containerIndex = (int) sortedConatinersIndexMap.get(sprintKey);
									if (containerIndex > max) {
										max = containerIndex;
									}
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId())) {
									tempFeatureList.add(key);
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId()) - 1
										&& (EnumStatusCategory.OPEN.getCode().equals(featureCategory) || EnumStatusCategory.INPROGRESS.getCode().equals(featureCategory))) {
									featuresDeliveryInLastSprint.add(key);
								}
							}
							HashMap<String, Object> itemSprintData = (HashMap<String, Object>) feature.get("itemSprintData");
							// The tempProgramLevelFeatureDelivery check counts each feature key
							// once at program level, from its sprints across all teams, even when
							// several teams carry it.
							if (tempProgramLevelFeatureDelivery.get(key) == null && PropertyValidator.isValid(itemSprintData) && PropertyValidator.isValid(currentSprint)
									&& PropertyValidator.isValid(currentSprint.getId())) {
								int max = -1;
								for (String sprintId : itemSprintData.keySet()) {
									int containerIndex = (int) sortedConatinersIndexMap.get(sprintId);
									if (containerIndex > max) {
										max = containerIndex;
									}
								}
								tempProgramLevelFeatureDelivery.put(key, key);
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId())) {
									programLevelFeatureDelivery.add(key);
								}
								if (max == (int) sortedConatinersIndexMap.get(currentSprint.getId()) - 1
										&& (EnumStatusCategory.OPEN.getCode().equals(featureCategory) || EnumStatusCategory.INPROGRESS.getCode().equals(featureCategory))) {
									programFeaturesDeliveryInLastSprint.add(key);
								}
							}
						}
					}
					teamLevelFeatureDeliveryCount.put(selectedTeam.getId(), tempFeatureList);
					if (PropertyValidator.isValid(selectedTeamStories) && PropertyValidator.isValid(currentSprint) && PropertyValidator.isValid(currentSprint.getId())) {
						for (HashMap<String, Object> story : selectedTeamStories) {
							HashMap<String, Object> storySprintData = (HashMap<String, Object>) story.get("itemSprintData");
							for (String key : storySprintData.keySet()) {
								// A story is counted once per earlier sprint it sits in, so an
								// open story in two past sprints adds two list entries and 2 to
								// the team's count.
								if ((int) sortedConatinersIndexMap.get(key) < (int) sortedConatinersIndexMap.get(currentSprint.getId()) && (EnumStatusCategory.OPEN.getCode().equals(story.get("Category"))
										|| EnumStatusCategory.INPROGRESS.getCode().equals(story.get("Category")))) {
									storyOpenFromPreviouSprint.add((String) story.get("id"));
									tempOpenStoryPreviousSprint++;
								}
							}
						}
						// This is set only for teams with valid stories. The counter is reset so
						// the next team starts from 0.
						storiesNotCompletedYet.put(selectedTeam.getId(), tempOpenStoryPreviousSprint);
						tempOpenStoryPreviousSprint = 0;
					}
				}
			}
			response.put("featuresDoneForWholeSprints", featuresDoneForWholeSprints);
			response.put("teamLevelFeatureDeliveryCount", teamLevelFeatureDeliveryCount);
			response.put("storiesOpenFromPreviousSprints", storyOpenFromPreviouSprint);
			response.put("openFeaturesDeliveryInLastSprint", featuresDeliveryInLastSprint);
			response.put("storiesMissedPreviousDeliverySprint", storiesNotCompletedYet);
			response.put("programFeaturesDeliveryInLastSprint", programFeaturesDeliveryInLastSprint);
			response.put("programLevelFeatureDelivery", programLevelFeatureDelivery);
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		// These two keys are written again so they are present even when an exception cut the try
		// block short.
		response.put("featuresDoneForWholeSprints", featuresDoneForWholeSprints);
		response.put("teamLevelFeatureDeliveryCount", teamLevelFeatureDeliveryCount);
		return response;
	}

	@SuppressWarnings("unchecked")
	private void featureDoneByStoriesForTeamCalculationForSories(HashMap<String, Object> dataMapForFeatureDoneByStoriesCalculations) {
		try {
			ArrayList<DBObject> storyDetails = (ArrayList<DBObject>) dataMapForFeatureDoneByStoriesCalculations.get("storyDetails");
			HashMap<String, String> teamContainersMap = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("teamContainersMap");
			HashMap<String, Object> teamDoneByFeatures = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("teamDoneByFeatures");
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) dataMapForFeatureDoneByStoriesCalculations.get("statusMapById");
			HashMap<String, Object> itemTeamAndSprintMapByItemId = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("itemTeamAndSprintMapByItemId");
			HashMap<String, Object> sprintDetailsMapByIds = (HashMap<String, Object>) dataMapForFeatureDoneByStoriesCalculations.get("sprintDetailsMapByIds");
			HashMap<String, String> sprintContainersMap = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("sprintContainersMap");
			HashMap<String, String> dataFlags = (HashMap<String, String>) dataMapForFeatureDoneByStoriesCalculations.get("dataFlags");
			for (DBObject story : storyDetails) {
				DBRef statusRef = (DBRef) story.get("status");
				Status status = null;
				if (PropertyValidator.isValid(statusRef)) {
					String statusId = String.valueOf(statusRef.getId());
					status = statusMapById.get(statusId);
				}
				// When the reference is missing or its id is unknown, a "Misc" status is used, so
				// status is non-null from here on.
				if (!PropertyValidator.isValid(status)) {
					Status newStatus = new Status();
					newStatus.setTitle("Misc");
					newStatus.setCategory("Misc");
					newStatus.setColor("#7c50b1");
					status = newStatus;
				}
				HashMap<String, Object> stories = new HashMap<String, Object>();
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(story.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(story.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				stories.put("Details", story.get("title"));
				if (status != null) {
					if (PropertyValidator.isValid(status.getTitle())) {
						stories.put("Status", status.getTitle());
					} else {
						stories.put("Status", "N/A");
					}
					stories.put("Category", status.getCategory());
				}
				stories.put("Estimate", story.get("storyPoints"));
				stories.put("id", String.valueOf(story.get("_id")));
				if (story.get("createdOn") != null) {
					stories.put("createdOn", story.get("createdOn"));
				}
				String featureKey = null;
				String featureKeyLink = null;
				// The key source is picked in this order: jiraId, tfsId, kendisKey, then a bare
				// jiraKey. A jiraKey without jiraId is labelled kendisKey and takes the external
				// reference link.
				if (story.get("jiraId") != null) {
					featureKey = (String) story.get("jiraKey");
					stories.put("keyType", "jiraKey");
				} else if (story.get("tfsId") != null) {
					featureKey = (String) story.get("tfsId");
					featureKeyLink = (String) story.get("tfsURL");
					stories.put("keyType", "tfsId");
				} else if (story.get("kendisKey") != null) {
					featureKey = (String) story.get("kendisKey");
					featureKeyLink = (String) story.get("externalReferenceURL");
					stories.put("keyType", "kendisKey");
				} else if (story.get("jiraKey") != null) {
					featureKey = (String) story.get("jiraKey");
					featureKeyLink = (String) story.get("externalReferenceURL");
					stories.put("keyType", "kendisKey");
				}
				stories.put("key", featureKey);
				stories.put("keyLink", featureKeyLink);
				if (PropertyValidator.isValid(story.get("backlogSequence"))) {
					stories.put("backlogSequence", story.get("backlogSequence"));
				}
				if (PropertyValidator.isValid(story.get("sequence"))) {
					stories.put("sequence", story.get("sequence"));
				}
				stories.put("tfsId", story.get("tfsId"));
				stories.put("tfsURL", story.get("tfsURL"));
				stories.put("tfsApiURL", story.get("tfsApiURL"));
				stories.put("tfsProjectId", story.get("tfsProjectId"));
				stories.put("tfsProject", story.get("tfsProject"));
				stories.put("tfsItemType", story.get("tfsItemType"));
				stories.put("tfsItemTypeIcon", story.get("tfsItemTypeIcon"));
				stories.put("tfsFilter", story.get("tfsFilter"));
				stories.put("tfsAreaPath", story.get("tfsAreaPath"));
				stories.put("tfsIterationPath", story.get("tfsIterationPath"));
				stories.put("jiraKey", story.get("jiraKey"));
				stories.put("jiraId", story.get("jiraId"));
				stories.put("jiraFilter", story.get("jiraFilter"));
				stories.put("jiraProjectKey", story.get("jiraProjectKey"));
				stories.put("jiraIssueTypeId", story.get("jiraIssueTypeId"));
				List<DBRef> teamContainersRef = (List<DBRef>) story.get("teamContainers");
				DBRef parentId = (DBRef) story.get("parent");
				// Only the first team container is used. A null or empty teamContainers list
				// throws here, and the outer catch then drops every remaining story.
				if (dataFlags.get("teamFeatureDoneByStories") != null && PropertyValidator.isValid(teamContainersRef.get(0).getId())) {
					String getTeam = teamContainersMap.get(String.valueOf(teamContainersRef.get(0).getId()));
					if (dataFlags.get("teamFeatureDoneByStories") != null) {
						// String.valueOf turns a missing team into the text "null", which is then
						// used as the lookup key.
						HashMap<String, Object> putTeamDoneFeature = (HashMap<String, Object>) teamDoneByFeatures.get(String.valueOf(getTeam));
						HashMap<String, Object> putStoryStauts = null;
						if (putTeamDoneFeature != null && parentId != null && PropertyValidator.isValid(parentId.getId())) {
							putStoryStauts = (HashMap<String, Object>) putTeamDoneFeature.get(String.valueOf(parentId.getId()));
						}
						if (putStoryStauts != null) {
							// Counters start lazily as Integer 0. The point totals become Double
							// after the first addition, e.g. 0 plus 3 stored as 3.0, while the
							// story counts stay Integer for the int casts.
							if (putStoryStauts.get("totalStories") == null) {
								putStoryStauts.put("totalStories", 0);
								putStoryStauts.put("doneStories", 0);
								putStoryStauts.put("totalStoryPoints", 0);
								putStoryStauts.put("doneStoryPoints", 0);
							}
							putStoryStauts.put("totalStories", (int) putStoryStauts.get("totalStories") + 1);
							if (story.get("storyPoints") == null) {
								// A story without points still counts as a story and adds 0.0 to
								// the total.
								putStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf((putStoryStauts.get("totalStoryPoints")))) + 0d);
							} else {
								putStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf(putStoryStauts.get("totalStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
							}
							// Done is matched on the status category, ignoring case.
							if (status != null && status.getCategory().equalsIgnoreCase("Done")) {
								putStoryStauts.put("doneStories", (int) putStoryStauts.get("doneStories") + 1);
								if (story.get("storyPoints") == null) {
									putStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf((putStoryStauts.get("doneStoryPoints")))) + 0d);
								} else {
									putStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf(putStoryStauts.get("doneStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
								}
							}
							// The featureStories list must already exist in the entry. The same
							// stories map is added to both the team entry and the sprint entry.
							ArrayList<Object> teamFeatureStories = (ArrayList<Object>) putStoryStauts.get("featureStories");
							teamFeatureStories.add(stories);
						}
					}
				}
				// Sprint aggregation runs whatever the data flags say, unlike the team aggregation
				// above.
				if (PropertyValidator.isValid(teamContainersRef.get(0).getId()) && PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
					String getContainer = sprintContainersMap.get(String.valueOf(teamContainersRef.get(0).getId()));
					HashMap<String, Object> putSprintFeature = ((HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(getContainer)));
					if (putSprintFeature != null) {
						HashMap<String, Object> getFeatureDetails = (HashMap<String, Object>) putSprintFeature.get("featureDetails");
						// A sprint entry without featureDetails throws here and ends the loop
						// through the outer catch.
						HashMap<String, Object> putSprintStoryStauts = (HashMap<String, Object>) getFeatureDetails.get(String.valueOf(parentId.getId()));
						if (putSprintStoryStauts != null) {
							if (putSprintStoryStauts.get("totalStories") == null) {
								putSprintStoryStauts.put("totalStories", 0);
								putSprintStoryStauts.put("doneStories", 0);
								putSprintStoryStauts.put("totalStoryPoints", 0);
								putSprintStoryStauts.put("doneStoryPoints", 0);
							}
							putSprintStoryStauts.put("totalStories", (int) putSprintStoryStauts.get("totalStories") + 1);
							if (story.get("storyPoints") == null) {
								putSprintStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf((putSprintStoryStauts.get("totalStoryPoints")))) + 0d);
							} else {
								putSprintStoryStauts.put("totalStoryPoints", Double.valueOf(String.valueOf(putSprintStoryStauts.get("totalStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
							}
							if (status != null && status.getCategory().equalsIgnoreCase("Done")) {
								putSprintStoryStauts.put("doneStories", (int) putSprintStoryStauts.get("doneStories") + 1);
								if (story.get("storyPoints") == null) {
									putSprintStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf((putSprintStoryStauts.get("doneStoryPoints")))) + 0d);
								} else {
									putSprintStoryStauts.put("doneStoryPoints", Double.valueOf(String.valueOf(putSprintStoryStauts.get("doneStoryPoints"))) + Double.valueOf(String.valueOf(story.get("storyPoints"))));
								}
							}
							ArrayList<Object> sprintFeatureStories = (ArrayList<Object>) putSprintStoryStauts.get("featureStories");
							sprintFeatureStories.add(stories);
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

      @SuppressWarnings({"unchecked"})
  private void boardSprintCalculations(HashMap<String, Object> dataMapForTeamCalculations) {
    // Any exception is logged and swallowed. Maps already updated before the failure stay updated,
    // so a half-filled entry can remain.
    try {

      HashMap<String, Object> checkDuplicateFeature =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("checkDuplicateFeature");
      DBRef containerRef = (DBRef) dataMapForTeamCalculations.get("containerRef");
      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamCalculations.get("boardCapacity");

      HashMap<String, Object> sprintDetailsMapByIds =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("sprintDetailsMapByIds");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamCalculations.get("containerMapById");

      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      HashMap<String, Object> featureDetailsByTeam =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("featureDetailsByTeam");
      HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds =
          (HashMap<String, Object>)
              dataMapForTeamCalculations.get("sprintDetailsByTeamsMapBySprintIds");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      HashMap<String, Team> teamDetails =
          (HashMap<String, Team>) dataMapForTeamCalculations.get("teamDetails");

      // Both refs and their ids are required; otherwise the item adds nothing to either the sprint
      // or the sprint-by-team totals.
      if (containerRef != null
          && containerRef.getId() != null
          && teamRef != null
          && teamRef.getId() != null) {
        // for sprint(containers)
        if (checkDuplicateFeature.get(String.valueOf(containerRef.getId())) == null) {

          checkDuplicateFeature.put(String.valueOf(containerRef.getId()), String.valueOf(containerRef.getId()));

          if (sprintDetailsMapByIds.get(String.valueOf(containerRef.getId())) == null) {

            HashMap<String, Object> sprintDetails = new HashMap<>();

            sprintDetailsMapByIds.put(String.valueOf(containerRef.getId()), sprintDetails);
          }
          Container getContainer = containerMapById.get(String.valueOf(containerRef.getId()));

          HashMap<String, Object> sprintDetails =
              (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
          // An empty map means it was created just above, so this setup runs once per container
          // id.
          if (sprintDetails.isEmpty()) {
            sprintDetails.put("featureDetails", new HashMap<String, Object>());
            sprintDetails.put("storyDetails", new ArrayList<HashMap<String, Object>>());            

            Double capacityCount = 0.0;
            // Sums velocity over every capacity row for this sprint, across all teams. For
            // example, rows of 8 and 5 give 13.0. Ids are compared as strings, ignoring case. A
            // matching row must hold a parseable velocity; otherwise Double.valueOf throws and the
            // whole call ends in the catch.
            for (DBObject capacity : boardCapacity) {
              if (String.valueOf(capacity.get("sprintId"))
                  .equalsIgnoreCase(String.valueOf(containerRef.getId())))
                capacityCount = capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
            }
            sprintDetails.put("CapacityCount", capacityCount);

            // The container must be present in containerMapById, or this throws after the new
            // sprint entry was already stored.
            sprintDetails.put("containerName", getContainer.getTitle());
            sprintDetails.put("containerId", String.valueOf(getContainer.getId()));
            sprintDetails.put("containerLabel", getContainer.getLabel());
          }

          HashMap<String, Object> updateSprintFeature =
              (HashMap<String, Object>) sprintDetailsMapByIds.get(String.valueOf(containerRef.getId()));
          
          HashMap<String, Object> sprintFeature =
              (HashMap<String, Object>) updateSprintFeature.get("featureDetails");
          // Stores a shallow copy, so later puts on featureDetailsByTeam do not change this item's
          // entry. Nested objects are still shared.
          sprintFeature.put(
              String.valueOf(rawItem.get("_id")),
              new HashMap<String, Object>(featureDetailsByTeam));
          calculationForTeamAndSprint(status, rawItem, updateSprintFeature);
        }
        // For sprint by team

        if (sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId())) == null) {
          HashMap<String, Object> sprintDataByTeam = new HashMap<>();

          sprintDetailsByTeamsMapBySprintIds.put(String.valueOf(containerRef.getId()), sprintDataByTeam);
        }

        Container getContainer = containerMapById.get(String.valueOf(containerRef.getId()));

        HashMap<String, Object> sprintDataByTeam =
            (HashMap<String, Object>)
                sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));

        // The counters start as Integer 0 and are set only once per sprint.
        if (sprintDataByTeam.isEmpty()) {

          sprintDataByTeam.put("teamDataInTheSprint", new HashMap<String, Object>());

          sprintDataByTeam.put("containerName", getContainer.getTitle());
          sprintDataByTeam.put("containerId", String.valueOf(getContainer.getId()));
          sprintDataByTeam.put("containerLabel", getContainer.getLabel());

          sprintDataByTeam.put("totalFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("doneFeatureCountByTeamSprint", 0);
          sprintDataByTeam.put("miscFeatureCountByTeamSprint", 0);

          sprintDataByTeam.put("totalStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("doneStoryCountByTeamSprint", 0);
          sprintDataByTeam.put("miscStoryCountByTeamSprint", 0);

          sprintDataByTeam.put("storyPointCountByTeamSprint", 0);
          sprintDataByTeam.put("doneStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("toDoStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("inProgressStoryPointCountByTeamSprint", 0);
          sprintDataByTeam.put("miscStoryPointCountByTeamSprint", 0);

          sprintDataByTeam.put("progressOfFeaturesByTeamSprint", 0);
          sprintDataByTeam.put("progressOfStoriesByTeamSprint", 0);
          sprintDataByTeam.put("progressOfStoryPointByTeamSprint", 0);

          sprintDataByTeam.put("accordItemFlag", false);
        }

        Team getTeam = teamDetails.get(String.valueOf(teamRef.getId()));
        HashMap<String, Object> updateSprintTeamFeature =
            (HashMap<String, Object>)
                sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(containerRef.getId()));
        
        HashMap<String, Object> teamDetailsInThatSprint =
            (HashMap<String, Object>) updateSprintTeamFeature.get("teamDataInTheSprint");
        // The per-team entry is keyed by the Team entity's id, not by teamRef. It is created once
        // and then reused for every later item of that team in this sprint.
        if (teamDetailsInThatSprint.get(String.valueOf(getTeam.getId())) == null) {

          HashMap<String, Object> temperoryteamDetails = new HashMap<String, Object>();
          temperoryteamDetails.put("teamName", getTeam.getTitle());
          temperoryteamDetails.put("teamId", String.valueOf(getTeam.getId()));
          temperoryteamDetails.put("teamColor", getTeam.getColor());
          teamDetailsInThatSprint.put(String.valueOf(getTeam.getId()), temperoryteamDetails);
        }

        HashMap<String, Object> teamFeaturesInThatSprint =
            (HashMap<String, Object>)
                teamDetailsInThatSprint.get(String.valueOf(getTeam.getId()));

        calculationForTeamAndSprint(status, rawItem, teamFeaturesInThatSprint);
      }

    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

       @SuppressWarnings({"unchecked" })
  private void boardTeamCalculations(HashMap<String, Object> dataMapForTeamCalculations) {

    try {
      HashMap<String, Object> checkDuplicateFeature =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("checkDuplicateFeature");
      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailsById");
      HashMap<String, Team> teamDetails =
          (HashMap<String, Team>) dataMapForTeamCalculations.get("teamDetails");
      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamCalculations.get("boardCapacity");
      HashMap<String, Object> featureDetailsByTeam =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("featureDetailsByTeam");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamCalculations.get("containerMapById");

      if (teamRef != null && teamRef.getId() != null) {
        // Same guard as for sprints, but keyed by team id. A team already marked is skipped
        // entirely, including its feature entry.
        if (checkDuplicateFeature.get(String.valueOf(teamRef.getId())) == null) {
          checkDuplicateFeature.put(String.valueOf(teamRef.getId()), String.valueOf(teamRef.getId()));

          if (teamDetailsById.get(String.valueOf(teamRef.getId())) == null) {
            HashMap<String, Object> newTeamDetail = new HashMap<>();
            teamDetailsById.put(String.valueOf(teamRef.getId()), newTeamDetail);
          }
          Team getTeam = teamDetails.get(String.valueOf(teamRef.getId()));

          HashMap<String, Object> teamDetail =
              (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
          if (teamDetail.isEmpty()) {
            teamDetail.put("featureDetails", new HashMap<String, Object>());
            teamDetail.put("storyDetails", new ArrayList<HashMap<String, Object>>());

            Double capacityCount = 0.0;
            // Only rows whose sprintId resolves to a container accepted by PropertyValidator
            // count, and only rows that have a velocity field. For example, team rows of 10 (known
            // sprint), 6 (known sprint) and 4 (unknown sprint) give 16.0.
            for (DBObject capacity : boardCapacity) {
              if(PropertyValidator.isValid(containerMapById.get(String.valueOf(capacity.get("sprintId")))))
              {
                  if (String.valueOf(capacity.get("teamId"))
                      .equalsIgnoreCase(String.valueOf(teamRef.getId()))&&capacity.containsField("velocity")){
                    capacityCount =
                      capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                    
                  }
              }
            }

            teamDetail.put("CapacityCount", capacityCount);

            // teamName is set only for a valid title. teamColor is always set, even when it is
            // null.
            if (PropertyValidator.isValid(getTeam.getTitle())) {
              teamDetail.put("teamName", getTeam.getTitle());
            }
            teamDetail.put("teamId", String.valueOf(teamRef.getId()));
            teamDetail.put("teamColor", getTeam.getColor());
          }

          HashMap<String, Object> updateTeamFeature =
              (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
          HashMap<String, Object> teamFeature =
              (HashMap<String, Object>) updateTeamFeature.get("featureDetails");
          teamFeature.put(
              String.valueOf(rawItem.get("_id")), new HashMap<String, Object>(featureDetailsByTeam));
          calculationForTeamAndSprint(status, rawItem, updateTeamFeature);
        }
      }
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

      /**
   * Seeds zeroed entries for active teams and sprints, so those without any items still appear.
   * Existing team entries, including their CapacityCount, are left untouched.
   */
  @SuppressWarnings("unchecked")
  private void boardTeamAndSprintCalculationsWhichContainsNoItem(
      HashMap<String, Object> dataMapForTeamAndSprintCalculationsWhichContainsNoItem) {
    try {

      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("teamDetailsById");

      List<DBObject> boardCapacity =
          (List<DBObject>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("boardCapacity");

      List<Team> activeSessionTeams =
          (List<Team>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("activeSessionTeams");

      HashMap<String, Object> teamDetailBySprint =
          (HashMap<String, Object>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("teamDetailBySprint");

      List<Container> activeSessionContainers =
          (List<Container>)
              dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("activeSessionContainers");
      HashMap<String, Container> containerMapById =
          (HashMap<String, Container>) dataMapForTeamAndSprintCalculationsWhichContainsNoItem.get("containerMapById");
      if (activeSessionTeams != null) {

        activeSessionTeams.forEach(
            team -> {
              if (teamDetailsById.get(String.valueOf(team.getId())) == null) {
                HashMap<String, Object> teamDetail = new HashMap<>();
                teamDetail.put("teamName", team.getTitle());
                teamDetail.put("teamId", String.valueOf(team.getId()));
                teamDetail.put("teamColor", team.getColor());
                teamDetail.put("totalFeatureCount", 0);
                teamDetail.put("toDoFeatureCount", 0);
                teamDetail.put("inProgressFeatureCount", 0);
                teamDetail.put("doneFeatureCount", 0);
                teamDetail.put("totalStoryCount", 0);
                teamDetail.put("toDoStoryCount", 0);
                teamDetail.put("inProgressStoryCount", 0);
                teamDetail.put("doneStoryCount", 0);
                teamDetail.put("storyPointCount", 0);
                teamDetail.put("doneStoryPointCount", 0);
                teamDetail.put("toDoStoryPointCount", 0);
                teamDetail.put("inProgressStoryPointCount", 0);

                Double capacityCount = 0.0;
                // Unlike boardTeamCalculations, velocity is not checked for presence here. A
                // matching row without it throws out of forEach and stops the remaining teams.
                for (DBObject capacity : boardCapacity) {
                	if(PropertyValidator.isValid(containerMapById.get(String.valueOf(capacity.get("sprintId")))))
                  {
                       if (String.valueOf(capacity.get("teamId"))
                           .equalsIgnoreCase(String.valueOf(team.getId()))) {
                         capacityCount =
                           capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                       }
                  }
                }

                teamDetail.put("CapacityCount", capacityCount);

                teamDetailsById.put(String.valueOf(team.getId()), teamDetail);
              }

              HashMap<String, Object> sprintMap =
                  (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(team.getId()));
              if (sprintMap == null) {
                sprintMap = new HashMap<String, Object>();
                teamDetailBySprint.put(String.valueOf(team.getId()), sprintMap);
              }

              HashMap<String, Object> sprintMapData =
                  (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(team.getId()));

              if (activeSessionContainers != null) {
                activeSessionContainers.forEach(
                    container -> {
                      if (sprintMapData.get(String.valueOf(container.getId())) == null) {
                        HashMap<String, Object> sprintDetail = new HashMap<>();
                        sprintDetail.put("sprintLoad", 0);
                        sprintDetail.put("doneStoryPoints", 0);
                        sprintDetail.put("teamName", team.getTitle());
                        // teamId holds team.getId() as is, while the story path stores
                        // String.valueOf of the ref id.
                        sprintDetail.put("teamId", team.getId());
                        sprintDetail.put("teamColor", team.getColor());
                        sprintMapData.put(String.valueOf(container.getId()), sprintDetail);
                      }

                      HashMap<String, Object> sprintDetail =
                          (HashMap<String, Object>) sprintMapData.get(String.valueOf(container.getId()));

                      // Recomputed on every call, even for existing entries. When several rows
                      // match the same team and sprint, the last one wins instead of being summed.
                      // commitedLoad keeps the last non-null value and stays 0.0 if there is none.
                      Double capacityCount = 0.0;
                      Double commitedLoad = 0.0;
                      for (DBObject capacity : boardCapacity) {
                        if (String.valueOf(capacity.get("sprintId"))
                                .equalsIgnoreCase(String.valueOf(container.getId()))
                            && String.valueOf(capacity.get("teamId"))
                                .equalsIgnoreCase(String.valueOf(team.getId()))) {
                          capacityCount =
                              Double.valueOf(String.valueOf(capacity.get("velocity")));
                          if(capacity.get("commitedLoad")!=null)
                          {
                            commitedLoad = Double.valueOf(String.valueOf(capacity.get("commitedLoad")));
                          }
                        }
                      }
                      sprintDetail.put("commitedLoad",commitedLoad);
                      sprintDetail.put("sprintCapacity", capacityCount);
                    });
              }
            });
      }

    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

      @SuppressWarnings("unchecked" )
  private void boardTeamAndSprintCalculationsForStories(
      HashMap<String, Object> dataMapForTeamCalculations) {

    try {
      HashMap<String, String> teamContainersMap =
          (HashMap<String, String>) dataMapForTeamCalculations.get("teamContainersMap");
      DBObject tcObject = (DBObject) dataMapForTeamCalculations.get("tcObject");
      DBObject rawItem = (DBObject) dataMapForTeamCalculations.get("rawItem");
      DBRef teamRef = (DBRef) dataMapForTeamCalculations.get("teamRef");
      com.bradevan.safe.persistence.entity.Status status =
          (com.bradevan.safe.persistence.entity.Status)
              dataMapForTeamCalculations.get("status");
      HashMap<String, Object> teamDetailBySprint =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailBySprint");
      HashMap<String, Object> teamDetailsById =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetailsById");
      DBRef containerRef = (DBRef) dataMapForTeamCalculations.get("containerRef");
      HashMap<String, Object> teamDetails =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("teamDetails");
      HashMap<String, Object> stories =
          (HashMap<String, Object>) dataMapForTeamCalculations.get("stories");

      HashMap<String, String> sprintContainersMap =
          (HashMap<String, String>) dataMapForTeamCalculations.get("sprintContainersMap");
      List<String> storiesCreatedAfterActiveSprint = (List<String>) dataMapForTeamCalculations.get("storiesCreatedAfterActiveSprint");

      // Recorded before anything else, so these links survive a failure later in the method. A
      // null teamRef or containerRef throws here, and nothing is updated.
      teamContainersMap.put(
          String.valueOf(tcObject.get("_id")), String.valueOf(teamRef.getId()));

      sprintContainersMap.put(String.valueOf(tcObject.get("_id")), String.valueOf(containerRef.getId()));

      HashMap<String, Object> updateTeamStory =
          (HashMap<String, Object>) teamDetailsById.get(String.valueOf(teamRef.getId()));
      
      List<String> tempStories =new ArrayList<String>();
      // Story totals go only to a team that already has an entry. That entry must carry a
      // storyDetails list, which boardTeamCalculations creates and the no-item seeding does not.
      if(PropertyValidator.isValid(updateTeamStory))
      {
          tempStories = (List<String>)updateTeamStory.get("storiesCreatedAfterActiveSprint");
          // A non-empty existing list is appended to: [a] plus incoming [b] gives [a, b].
          // Otherwise the incoming list object itself is stored, so a later call appends into the
          // caller's list.
          if(tempStories!=null && tempStories.size()>0)
          {
            tempStories.addAll(storiesCreatedAfterActiveSprint);
            updateTeamStory.put("storiesCreatedAfterActiveSprint",tempStories);
          }else{
            updateTeamStory.put("storiesCreatedAfterActiveSprint",storiesCreatedAfterActiveSprint);
          }
          ArrayList<Object> teamStories = (ArrayList<Object>) updateTeamStory.get("storyDetails");
          // The stories map is added by reference, not copied.
          teamStories.add(stories);
          calculationForTeamAndSprint(status, rawItem, updateTeamStory);
      }

      if (teamDetailBySprint.get(String.valueOf(teamRef.getId())) == null) {
        teamDetailBySprint.put(String.valueOf(teamRef.getId()), new HashMap<String, Object>());
      }

      HashMap<String, Object> sprintMap =
          (HashMap<String, Object>) teamDetailBySprint.get(String.valueOf(teamRef.getId()));

      if (sprintMap.get(String.valueOf(containerRef.getId())) == null) {
        sprintMap.put(String.valueOf(containerRef.getId()), new HashMap<String, Object>());
      }

      HashMap<String, Object> tempMap =
          (HashMap<String, Object>) sprintMap.get(String.valueOf(containerRef.getId()));

      // Set up once per team and sprint. The team must exist in teamDetails.
      if (tempMap.isEmpty()) {
        tempMap.put("sprintLoad", 0);
        tempMap.put("doneStoryPoints", 0);
        Team team = (Team) teamDetails.get(String.valueOf(teamRef.getId()));
        tempMap.put("teamName", team.getTitle());
        tempMap.put("teamId", String.valueOf(teamRef.getId()));
        tempMap.put("teamColor", team.getColor());
      }

      // Missing storyPoints still rewrites the value, turning the Integer 0 into 0.0. Otherwise
      // points accumulate: 0, then 3.0 after a 3-point story, then 8.0 after a 5-point one.
      if (rawItem.get("storyPoints") == null) {
        tempMap.put("sprintLoad", Double.valueOf(String.valueOf(tempMap.get("sprintLoad"))) + 0.0);
      } else {
        tempMap.put(
            "sprintLoad",
            Double.valueOf(String.valueOf(tempMap.get("sprintLoad")))
                + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
      }

      // sprintLoad is already updated at this point. A status with a null category throws here, so
      // the load is counted while doneStoryPoints is not. The category match ignores case.
      if (status != null && status.getCategory().equalsIgnoreCase("Done")) {

        if (rawItem.get("storyPoints") == null) {
          tempMap.put(
              "doneStoryPoints", Double.valueOf(String.valueOf(tempMap.get("doneStoryPoints"))) + 0.0);
        } else {
          tempMap.put(
              "doneStoryPoints",
              Double.valueOf(String.valueOf(tempMap.get("doneStoryPoints")))
                  + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
        }
      }
    } catch (Exception e) {

      LOGGER.error(StringUtils.getTraceString(e));
    }
  }

    /**
     * Seeds zeroed summary entries, keyed by String.valueOf(container id), for containers that
     * have none yet. Existing entries are left unchanged, so running this again is harmless. Every
     * container also gets one entry for each active team.
     */
    private void calculationForNoFeatureSprint(HashMap<String, Object> sprintDetailsMapByIds,
                                                HashMap<String, Object> sprintDetailsByTeamsMapBySprintIds,
                                                List<Container> activeSessionContainers,
                                                List<Team> activeSessionTeams,List<DBObject> boardCapacity){
        // Any exception, such as a non-numeric velocity, leaves forEach and is only logged here.
        // Containers after the failing one get no entries.
        try{
            activeSessionContainers.forEach(container -> {
                if(sprintDetailsMapByIds.get(String.valueOf(container.getId()))==null) {
                    HashMap<String, Object> sprintDetail = new HashMap<>();
                    sprintDetail.put("containerName",container.getTitle());
                    sprintDetail.put("containerId",String.valueOf(container.getId()));
                    sprintDetail.put("containerLabel", container.getLabel());
                    sprintDetail.put("containerOriginItemId",container.getOriginItemId());
                    sprintDetail.put("totalFeatureCount", 0);
                    sprintDetail.put("toDoFeatureCount", 0);
                    sprintDetail.put("inProgressFeatureCount", 0);
                    sprintDetail.put("doneFeatureCount", 0);
                    sprintDetail.put("miscFeatureCount", 0);
                    sprintDetail.put("totalStoryCount", 0);
                    sprintDetail.put("toDoStoryCount", 0);
                    sprintDetail.put("inProgressStoryCount", 0);
                    sprintDetail.put("doneStoryCount", 0);
                    sprintDetail.put("miscStoryCount", 0);
                    sprintDetail.put("storyPointCount", 0);
                    sprintDetail.put("doneStoryPointCount", 0);
                    sprintDetail.put("toDoStoryPointCount", 0);
                    sprintDetail.put("inProgressStoryPointCount", 0);
                    sprintDetail.put("miscStoryPointCount", 0);
                    // Sums the velocity of every boardCapacity row whose sprintId matches this
                    // container, comparing the two as strings and ignoring case. For example, rows
                    // with velocity 8 and "5.5" give 13.5. A row without velocity adds nothing,
                    // and no matching row leaves 0.0.
                    Double capacityCount = 0.0;
                    for(DBObject capacity : boardCapacity){
                        if(String.valueOf(capacity.get("sprintId")).equalsIgnoreCase(String.valueOf(container.getId())) ){
                            if(capacity.containsField("velocity")){
                                capacityCount = capacityCount + Double.valueOf(String.valueOf(capacity.get("velocity")));
                            }
                        }
                    }
                    sprintDetail.put("CapacityCount", capacityCount);
                    sprintDetailsMapByIds.put(String.valueOf(container.getId()), sprintDetail);
                }
                if(sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(container.getId()))==null){
                    // Each sprint keeps its own teamDataInTheSprint map, and team entries are
                    // added to it below.
                    HashMap<String,Object> sprintDetailByTeam = new HashMap();
                    sprintDetailByTeam.put("containerName",container.getTitle());
                    sprintDetailByTeam.put("containerId",String.valueOf(container.getId()));
                    sprintDetailByTeam.put("containerLabel",container.getLabel());
                    sprintDetailByTeam.put("teamDataInTheSprint",new HashMap<String,Object>());
                    sprintDetailByTeam.put("totalFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("toDoFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("inProgressFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("miscFeatureCountByTeamSprint",0);
                    sprintDetailByTeam.put("totalStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("toDoStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("inProgressStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("miscStoryCountByTeamSprint",0);
                    sprintDetailByTeam.put("storyPointCountByTeamSprint",0);
                    sprintDetailByTeam.put("doneStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("toDoStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("inProgressStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("miscStoryPointCountByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfFeaturesByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfStoriesByTeamSprint", 0);
                    sprintDetailByTeam.put("progressOfStoryPointByTeamSprint", 0);
                    sprintDetailByTeam.put("accordItemFlag",false);
                    sprintDetailsByTeamsMapBySprintIds.put(String.valueOf(container.getId()),sprintDetailByTeam);
                }
                // Both casts expect HashMap values. An entry that was already in the map under
                // another Map type throws ClassCastException and is caught above.
                HashMap<String,Object> updateSprintTeamData = (HashMap)sprintDetailsByTeamsMapBySprintIds.get(String.valueOf(container.getId()));
                HashMap<String,Object> teamDetailsInThatSprint = (HashMap)updateSprintTeamData.get("teamDataInTheSprint");
                // This runs even when the sprint entry already existed, so teams with no entry yet
                // still get zeroed counters.
                activeSessionTeams.forEach(team->{
                    if(teamDetailsInThatSprint.get(String.valueOf(team.getId()))==null){
                        HashMap<String,Object> temperoryteamDetails = new HashMap<>();
                        temperoryteamDetails.put("teamName",String.valueOf(team.getTitle()));
                        temperoryteamDetails.put("teamId",String.valueOf(team.getId()));
                        temperoryteamDetails.put("teamColor",team.getColor());
                        temperoryteamDetails.put("totalFeatureCount",0);
                        temperoryteamDetails.put("toDoFeatureCount",0);
                        temperoryteamDetails.put("inProgressFeatureCount",0);
                        temperoryteamDetails.put("doneFeatureCount",0);
                        temperoryteamDetails.put("miscFeatureCount",0);
                        temperoryteamDetails.put("totalStoryCount",0);
                        temperoryteamDetails.put("toDoStoryCount",0);
                        temperoryteamDetails.put("inProgressStoryCount",0);
                        temperoryteamDetails.put("doneStoryCount",0);
                        temperoryteamDetails.put("miscStoryCount",0);
                        temperoryteamDetails.put("storyPointCount",0);
                        temperoryteamDetails.put("doneStoryPointCount",0);
                        temperoryteamDetails.put("toDoStoryPointCount", 0);
                        temperoryteamDetails.put("inProgressStoryPointCount", 0);
                        temperoryteamDetails.put("miscStoryPointCount", 0);
                        temperoryteamDetails.put("doneStoryCountIdsList",new ArrayList<String>());
                        temperoryteamDetails.put("doneFeatureCountIdsList",new ArrayList<String>());
                        teamDetailsInThatSprint.put(String.valueOf(team.getId()),temperoryteamDetails);
                    }
                });
            });
        }catch (Exception e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Adds one Feature or User Story to the counters in updateData, keyed by its status category.
     * The map is changed in place and may be a team entry or a sprint entry.
     */
    private void calculationForTeamAndSprint(Status status,DBObject rawItem,HashMap<String,Object> updateData){
        try{
            // Counters are created together, so a present totalFeatureCount is taken to mean every
            // other key is present too.
            if(updateData.get("totalFeatureCount")==null){
                updateData.put("totalFeatureCount", 0);
                updateData.put("toDoFeatureCount", 0);
                updateData.put("inProgressFeatureCount", 0);
                updateData.put("doneFeatureCount", 0);
                updateData.put("miscFeatureCount", 0);
                updateData.put("totalStoryCount", 0);
                updateData.put("toDoStoryCount", 0);
                updateData.put("inProgressStoryCount", 0);
                updateData.put("doneStoryCount", 0);
                updateData.put("miscStoryCount", 0);
                // Story point counters begin as Integer 0. They become Double after the first
                // addition, so they are read through String.valueOf and never cast to int.
                updateData.put("storyPointCount",0);
                updateData.put("doneStoryPointCount",0);
                updateData.put("toDoStoryPointCount", 0);
                updateData.put("inProgressStoryPointCount", 0);
                updateData.put("miscStoryPointCount", 0);
                updateData.put("doneFeatureCountIdsList",new ArrayList<String>());
                updateData.put("doneStoryCountIdsList",new ArrayList<String>());
            }
            // Items with a null status or category are not counted anywhere. A null type throws
            // NullPointerException, which is caught and logged.
            if(rawItem.get("type").equals(Item.FEATURE) && status!=null && status.getCategory()!=null){
                updateData.put("totalFeatureCount", (int)updateData.get("totalFeatureCount")+1);
                if(status.getCategory().equalsIgnoreCase("ToDo") ){
                    updateData.put("toDoFeatureCount", (int)updateData.get("toDoFeatureCount")+1);
                }else if(status.getCategory().equalsIgnoreCase("InProgress")){
                    updateData.put("inProgressFeatureCount",(int)updateData.get("inProgressFeatureCount")+1);
                }else if(status.getCategory().equalsIgnoreCase("Done")){
                    updateData.put("doneFeatureCount",(int)updateData.get("doneFeatureCount")+1);
                    // Each call appends the stringified _id and does not check for duplicates, so
                    // an item processed twice is listed twice.
                    if(PropertyValidator.isValid(updateData.get("doneFeatureCountIdsList"))){
                        ArrayList<String> updateTeamAndSprintData = (ArrayList<String>)updateData.get("doneFeatureCountIdsList");
                        updateTeamAndSprintData.add(String.valueOf(rawItem.get("_id")));
                    }
                }else if(status.getCategory().equalsIgnoreCase("Misc")){
                    updateData.put("miscFeatureCount",(int)updateData.get("miscFeatureCount")+1);
                }
            }else if(rawItem.get("type").equals(Item.USER_STORY) && status!=null && status.getCategory()!=null){
                updateData.put("totalStoryCount", (int)updateData.get("totalStoryCount")+1);
                if(status!=null && status.getCategory().equalsIgnoreCase("ToDo") ){
                    updateData.put("toDoStoryCount",(int)updateData.get("toDoStoryCount")+1);
                    // Points are parsed from their string form. For example, 0 plus storyPoints 3
                    // stores 3.0.
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("toDoStoryPointCount", Double.valueOf(String.valueOf(updateData.get("toDoStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if (status!=null && status.getCategory().equalsIgnoreCase("InProgress")){
                    updateData.put("inProgressStoryCount",(int)updateData.get("inProgressStoryCount")+1);
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("inProgressStoryPointCount", Double.valueOf(String.valueOf(updateData.get("inProgressStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if(status!=null && status.getCategory().equalsIgnoreCase("Done")){
                    updateData.put("doneStoryCount", (int)updateData.get("doneStoryCount")+1);
                    if(PropertyValidator.isValid(updateData.get("doneStoryCountIdsList"))){
                        ArrayList<String> updateTeamAndSprintData = (ArrayList<String>)updateData.get("doneStoryCountIdsList");
                        updateTeamAndSprintData.add(String.valueOf(rawItem.get("_id")));
                    }
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("doneStoryPointCount", Double.valueOf(String.valueOf(updateData.get("doneStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }else if(status!=null && status.getCategory().equalsIgnoreCase("Misc")){
                    updateData.put("miscStoryCount", (int)updateData.get("miscStoryCount")+1);
                    if(rawItem.get("storyPoints")!=null ){
                        updateData.put("miscStoryPointCount", Double.valueOf(String.valueOf(updateData.get("miscStoryPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }
                // Each story's points are added to the overall total whatever its category. Two
                // stories with 3 and 5 points give storyPointCount 8.0, even if only one of them
                // is done.
                if(rawItem.get("storyPoints")!=null ){
                    updateData.put("storyPointCount", Double.valueOf(String.valueOf(updateData.get("storyPointCount")))+Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                }
            }
        }catch (Exception e){
            // Every failure is logged and swallowed, so counters changed before the error keep
            // their new values.
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

	/**
	 * Turns one link into a map of display fields under "linkDataByAttribute", plus the resolved
	 * team and container objects that putDependenciesData reads back. Returns an empty map for an
	 * invalid link, unresolved ends or any exception.
	 */
	private HashMap<String, Object> processKendisDependencies(ItemLink link,
			HashMap<String, Object> teamContainersMapById,
			HashMap<String, Container> containersMapById,
			HashMap<String, Team> teamMapById,
			HashMap<String, DBObject> stateItemsMapById,
			HashMap<String, DBObject> stateItemsMapByTeamContainerId) {
		HashMap<String, Object> responce = new HashMap<>();
		try {
			if (PropertyValidator.isValid(link)
					&& PropertyValidator.isValid(link.getId())) {

				// cloning the link status object
				if (PropertyValidator.isValid(link.getWfStatus())) {
					// The link gets a new Status holding only id, title and category. The emitted
					// link data carries that copy rather than the status object the link came
					// with. The link itself is still changed in place.
					Status status = link.getWfStatus();

					Status cp_status = new Status();
					cp_status.setId(status.getId());
					cp_status.setTitle(status.getTitle());
					cp_status.setCategory(status.getCategory());

					link.setWfStatus(cp_status);
				}

				// Source Sprint and team objects for link data
				TeamContainer sourceTeamContainer = (TeamContainer) teamContainersMapById
						.get(link.getSourceTeamContainerId());

				Container sourceConatinerId = null;
				Container sourceContainer = null;

				Team sourceTeamId = null;
				Team sourceTeam = null;

				// A team container id with no entry leaves sprint and team null. A found container
				// whose team or container reference is null throws, and that is caught below.
				if (sourceTeamContainer != null) {
					sourceConatinerId = sourceTeamContainer.getContainer();
					sourceContainer = containersMapById.get(sourceConatinerId
							.getId());

					sourceTeamId = sourceTeamContainer.getTeam();
					sourceTeam = teamMapById.get(sourceTeamId.getId());
				}

				// Target Sprint and team objects for link data
				Container targetConatinerId = null;
				Container targetContainer = null;

				Team targetTeamId = null;
				Team targetTeam = null;

				TeamContainer targetTeamContainer = (TeamContainer) teamContainersMapById
						.get(link.getTargetTeamContainerId());

				if (targetTeamContainer != null) {
					targetConatinerId = targetTeamContainer.getContainer();
					targetContainer = containersMapById.get(targetConatinerId
							.getId());

					targetTeamId = targetTeamContainer.getTeam();
					targetTeam = teamMapById.get(targetTeamId.getId());
				}

				// Source item object for link data
				DBObject sourceItem = null;

				// Source item lookup order: user story id, then feature id, then item id, then the
				// item stored under the source team container id.
				if (stateItemsMapById.get(link.getSourceUserStoryId()) != null) {

					sourceItem = stateItemsMapById.get(link
							.getSourceUserStoryId());

				} else if (link.getSourceFeatureId() != null) {
					sourceItem = stateItemsMapById
							.get(link.getSourceFeatureId());

				} else if (stateItemsMapById.get(link
						.getSourceItemId()) != null) {

					sourceItem = stateItemsMapById.get(link.getSourceItemId());
					
				} else if (stateItemsMapByTeamContainerId.get(link
						.getSourceTeamContainerId()) != null) {
					
					sourceItem = stateItemsMapByTeamContainerId.get(link
							.getSourceTeamContainerId());
				}

				// Target item object for link data
				DBObject targetItem = null;

				if (stateItemsMapById.get(link.getTargetUserStoryId()) != null) {

					targetItem = stateItemsMapById.get(link
							.getTargetUserStoryId());

				} else if (link.getTargetFeatureId() != null) {
					targetItem = stateItemsMapById
							.get(link.getTargetFeatureId());

				} else if (stateItemsMapById
						.get(link.getTargetItemId()) != null) {

					targetItem = stateItemsMapById.get(link.getTargetItemId());

				} else if (stateItemsMapByTeamContainerId.get(link
						.getTargetTeamContainerId()) != null) {

					targetItem = stateItemsMapByTeamContainerId.get(link
							.getTargetTeamContainerId());
				}

				HashMap<String, Object> linkDataByAttribute = new HashMap<>();

				// Link data is built only when both team containers and both items resolve.
				// Otherwise the returned map stays empty and holds none of the keys
				// putDependenciesData reads.
				if (PropertyValidator.isValid(sourceTeamContainer)
						&& PropertyValidator.isValid(targetTeamContainer)
						&& PropertyValidator.isValid(sourceItem)
						&& PropertyValidator.isValid(targetItem)) {

						linkDataByAttribute
								.put("createdBy", link.getCreatedBy());

						linkDataByAttribute.put("createdOn",
								link.getCreatedOn());

						linkDataByAttribute.put("description",
								link.getDescription());

						linkDataByAttribute.put("duplicateOfId",
								link.getDuplicateOfId());

						linkDataByAttribute.put("dueDate", link.getDueDate());

						linkDataByAttribute
								.put("eventType", link.getEventType());

						linkDataByAttribute.put("generatedId",
								link.getGeneratedId());

						linkDataByAttribute.put("id", link.getId());

						linkDataByAttribute.put("isManuallyResolved",
								link.getIsManuallyResolved());

						linkDataByAttribute.put("jiraDependency",
								link.getJiraDependency());

						linkDataByAttribute.put("level", link.getLevel());

						linkDataByAttribute.put("customId", link.getCustomId());
						// parentId is the origin item id when set, else the link's own id, always
						// as a string.
						if (link.getOriginItemId() != null) {
							linkDataByAttribute.put("parentId",
									String.valueOf(link.getOriginItemId()));
						} else {
							linkDataByAttribute.put("parentId",
									String.valueOf(link.getId()));
						}
						if (link.getWfStatus() != null) {
							linkDataByAttribute
									.put("wfStatus", link.getWfStatus());
						}

						linkDataByAttribute.put("linkType", link.getType());

						linkDataByAttribute.put("lost", link.getLost());

						linkDataByAttribute.put("oldSate", link.getOldSate());

						linkDataByAttribute.put("originItemId",
								link.getOriginItemId());

						linkDataByAttribute.put("raisedOn",
								link.getRaisedOn());

						linkDataByAttribute.put("resolvedOn",
								link.getResolvedOn());

						linkDataByAttribute.put("rowStatus",
								link.getRowStatus());

						linkDataByAttribute.put("sessionBoardId",
								link.getSessionBoardId());

						// Links built here always carry source 0.
						linkDataByAttribute.put("source", 0);

						linkDataByAttribute.put("sourceItem", sourceItem);

						linkDataByAttribute.put("sourceUserStoryId",
								link.getSourceUserStoryId());

						linkDataByAttribute.put("sourceFeatureId",
								link.getSourceFeatureId());

						linkDataByAttribute.put("sourceJiraId",
								link.getSourceJiraId());

						linkDataByAttribute.put("sourceItemId",
								link.getSourceItemId());

					// The raw Container and Team objects go in as-is. sourceTC below holds a
					// reduced copy of their display fields.
					linkDataByAttribute.put("sourceSprint", sourceContainer);

					linkDataByAttribute.put("sourceTeam", sourceTeam);

					HashMap<String, Object> sourceSprint = new HashMap<>();

					if (sourceContainer != null) {
						sourceSprint.put("id", sourceContainer.getId());
						sourceSprint.put("title", sourceContainer.getTitle());
						sourceSprint.put("label", sourceContainer.getLabel());
						sourceSprint.put("isIPSprint",
								sourceContainer.getIsIPSprint());
						sourceSprint.put("endDate",
								sourceContainer.getEndDate());
						sourceSprint.put("startDate",
								sourceContainer.getStartDate());
					}

					HashMap<String, Object> sourceTeamDetailsMap = new HashMap<>();

					if (sourceTeam != null) {
						sourceTeamDetailsMap.put("color", sourceTeam.getColor());
						sourceTeamDetailsMap.put("id", sourceTeam.getId());
						sourceTeamDetailsMap.put("label", sourceTeam.getLabel());
						sourceTeamDetailsMap.put("title", sourceTeam.getTitle());
					}
					
					HashMap<String, Object> sourceTCMap = new HashMap<>();

					sourceTCMap.put("container", sourceSprint);

					if (sourceTeamContainer != null) {
						sourceTCMap.put("id", sourceTeamContainer.getId());
					} else {
						// "NA" marks a missing team container, while the sprint and team maps stay
						// empty but present.
						sourceTCMap.put("id", "NA");
					}

					sourceTCMap.put("team", sourceTeamDetailsMap);

					linkDataByAttribute.put("sourceTC", sourceTCMap);

					linkDataByAttribute.put("sourceTeamContainerId",
							link.getSourceTeamContainerId());

					linkDataByAttribute.put("sourceUserStoryId",
							link.getSourceUserStoryId());

					linkDataByAttribute.put("status", link.getStatus());

					linkDataByAttribute.put("syncTfs", link.getSyncTfs());

					linkDataByAttribute.put("targetItem", targetItem);

					linkDataByAttribute.put("targetFeatureId",
							link.getTargetFeatureId());

					linkDataByAttribute.put("targetUserStoryId",
							link.getTargetUserStoryId());

					linkDataByAttribute.put("targetJiraId",
							link.getTargetJiraId());

					linkDataByAttribute.put("targetItemId",
							link.getTargetItemId());

					linkDataByAttribute.put("targetSprint", targetContainer);

					linkDataByAttribute.put("targetTeam", targetTeam);

					HashMap<String, Object> targeteSprint = new HashMap<>();
					if (targetContainer != null) {
						targeteSprint.put("id", targetContainer.getId());
						targeteSprint.put("title", targetContainer.getTitle());
						targeteSprint.put("label", targetContainer.getLabel());
						targeteSprint.put("isIPSprint",
								targetContainer.getIsIPSprint());
						targeteSprint.put("endDate",
								targetContainer.getEndDate());
						targeteSprint.put("startDate",
								targetContainer.getStartDate());
					}

					HashMap<String, Object> targetTeamDetailsMap = new HashMap<>();

					if (targetTeam != null) {
						targetTeamDetailsMap.put("color", targetTeam.getColor());
						targetTeamDetailsMap.put("id", targetTeam.getId());
						targetTeamDetailsMap.put("label", targetTeam.getLabel());
						targetTeamDetailsMap.put("title", targetTeam.getTitle());
					}
					
					HashMap<String, Object> targetTCMap = new HashMap<>();

					targetTCMap.put("container", targeteSprint);

					if (targetTeamContainer != null) {
						targetTCMap.put("id", targetTeamContainer.getId());
					} else {
						targetTCMap.put("id", "NA");
					}

					targetTCMap.put("team", targetTeamDetailsMap);

					linkDataByAttribute.put("targetTC", targetTCMap);

					linkDataByAttribute.put("targetTeamContainerId",
							link.getTargetTeamContainerId());

					linkDataByAttribute.put("targetUserStoryId",
							link.getTargetUserStoryId());

					linkDataByAttribute.put("title", link.getTitle());

					linkDataByAttribute.put("type", link.getType());

					if (link.getType().contains("Related")) {

						linkDataByAttribute.put("type", "Related");

					}
					// The three checks run in order and each overwrites the last, so a type
					// containing both "Forward" and "Reverse" ends as "Predecessor". A type
					// matching none keeps its raw value, and a null type throws, which leaves the
					// response empty.
					if (link.getType().contains("Forward")) {

						linkDataByAttribute.put("type", "Successor");

					}
					if (link.getType().contains("Reverse")) {

						linkDataByAttribute.put("type", "Predecessor");

					}
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());

					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());

					// The response keys are filled only here, at the end. An exception anywhere
					// above therefore returns an empty map, never a partial one.
					responce.put("linkDataByAttribute", linkDataByAttribute);
					responce.put("sourceTeamId", sourceTeamId);
					responce.put("targetTeamId", targetTeamId);
					responce.put("targetContainer", targetContainer);
					responce.put("sourceContainer", sourceContainer);
				}
			}
			return responce;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return responce;
		}
	}

	/**
	 * Adds one processed link to the bucket named by teamOrBoardDepndencyFlag. The caller must add
	 * that flag and the matching bucket maps, since processKendisDependencies does not put them.
	 * Counters must be stored as Integer for the (int) casts. A missing bucket or null status
	 * category throws, which is logged with earlier increments already applied.
	 */
	@SuppressWarnings("unchecked")
	private void putDependenciesData(
			HashMap<String, Object> processedDependencies) {
		try {
			Team sourceTeamId = (Team) processedDependencies.get("sourceTeamId");
			Team targetTeamId = (Team) processedDependencies.get("targetTeamId");
			Container targetContainer = (Container) processedDependencies.get("targetContainer");
			Container sourceContainer = (Container) processedDependencies.get("sourceContainer");
			HashMap<String, Object> linkDataByAttribute = (HashMap<String, Object>) processedDependencies.get("linkDataByAttribute");
			String teamOrBoardDepndencyFlag = (String) processedDependencies.get("teamOrBoardDepndencyFlag");
			HashMap<String, Object> currentStateLinksMapsByTeamId = (HashMap<String, Object>) processedDependencies.get("currentStateLinksMapsByTeamId");
			HashMap<String, Object> currentLinksBySprintReceived = (HashMap<String, Object>) processedDependencies.get("currentLinksBySprintReceived");
			HashMap<String, Object> currentLinksBySprintCreater = (HashMap<String, Object>) processedDependencies.get("currentLinksBySprintCreater");
			HashMap<String, Object> boardDependency = (HashMap<String, Object>) processedDependencies.get("boardDependency");
			
			// A link counts once as "created" for its source team and once as "received" for its
			// target team. Each team id must already map to a structure with int currentTotal,
			// totalOpen and totalResolved plus "open" and "resolved" maps.
			if ("teamDependencies".equals(teamOrBoardDepndencyFlag)) {
				if (sourceTeamId != null) {
					HashMap<String, Object> getSourceTeamData = (HashMap<String, Object>) currentStateLinksMapsByTeamId
							.get(sourceTeamId.getId());
					HashMap<String, Object> getSourceTeamCreatedLinks = (HashMap<String, Object>) getSourceTeamData
							.get("created");
					// currentTotal rises for every link. Open and resolved figures move only when
					// a workflow status exists, so the two may sum to less than currentTotal.
					getSourceTeamCreatedLinks
							.put("currentTotal",
									(int) getSourceTeamCreatedLinks
											.get("currentTotal") + 1);
					if (linkDataByAttribute.get("wfStatus") != null) {
						Status linkStatus = (Status) linkDataByAttribute
								.get("wfStatus");
						// Any category other than "Done", including other spellings, counts as
						// open.
						if (!linkStatus.getCategory().equals("Done")) {
							// adding to created open links
							getSourceTeamCreatedLinks.put("totalOpen",
									(int) getSourceTeamCreatedLinks
											.get("totalOpen") + 1);
							HashMap<String, Object> getSourceTeamCreatedOpenLinks = (HashMap<String, Object>) getSourceTeamCreatedLinks
									.get("open");
							if (linkDataByAttribute.get("originItemId") != null) {
								// Open and resolved maps are keyed by origin item id, falling back
								// to link id, while the counters rise per call. Two links sharing
								// one origin give totalOpen 2 but only one map entry, the later
								// link.
								getSourceTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getSourceTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						} else if (linkStatus.getCategory().equals("Done")) {
							// adding to created resolved links
							getSourceTeamCreatedLinks.put("totalResolved",
									(int) getSourceTeamCreatedLinks
											.get("totalResolved") + 1);
							HashMap<String, Object> getSourceTeamResolvedLinks = (HashMap<String, Object>) getSourceTeamCreatedLinks
									.get("resolved");
							if (linkDataByAttribute.get("originItemId") != null) {
								getSourceTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getSourceTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						}
					}
				}
				if (targetTeamId != null) {
					HashMap<String, Object> getTargetTeamData = (HashMap<String, Object>) currentStateLinksMapsByTeamId
							.get(targetTeamId.getId());
					HashMap<String, Object> getTargetTeamCreatedLinks = (HashMap<String, Object>) getTargetTeamData
							.get("received");
					getTargetTeamCreatedLinks
							.put("currentTotal",
									(int) getTargetTeamCreatedLinks
											.get("currentTotal") + 1);
					if (linkDataByAttribute.get("wfStatus") != null) {
						Status linkStatus = (Status) linkDataByAttribute
								.get("wfStatus");
						if (!linkStatus.getCategory().equals("Done")) {
							// adding to received open links
							getTargetTeamCreatedLinks.put("totalOpen",
									(int) getTargetTeamCreatedLinks
											.get("totalOpen") + 1);
							HashMap<String, Object> getTargetTeamCreatedOpenLinks = (HashMap<String, Object>) getTargetTeamCreatedLinks
									.get("open");
							if (linkDataByAttribute.get("originItemId") != null) {
								getTargetTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getTargetTeamCreatedOpenLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						} else if (linkStatus.getCategory().equals("Done")) {
							// adding to received resolved links
							getTargetTeamCreatedLinks.put("totalResolved",
									(int) getTargetTeamCreatedLinks
											.get("totalResolved") + 1);
							HashMap<String, Object> getTargetTeamResolvedLinks = (HashMap<String, Object>) getTargetTeamCreatedLinks
									.get("resolved");
							if (linkDataByAttribute.get("originItemId") != null) {
								getTargetTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("originItemId")),
										linkDataByAttribute);
							} else {
								getTargetTeamResolvedLinks.put(
										String.valueOf(linkDataByAttribute
												.get("id")), linkDataByAttribute);
							}
						}
					}
				}
			} else if ("sprintDependencies".equals(teamOrBoardDepndencyFlag)) {
				// Sprint lists are created on first use and keyed by the container id as a string.
				// The same link map is added to both the target's received list and the source's
				// created list.
				if (targetContainer != null) {
					if (currentLinksBySprintReceived.get(String.valueOf(targetContainer
							.getId())) == null) {
						currentLinksBySprintReceived.put(
								String.valueOf(targetContainer.getId()),
								new ArrayList<HashMap<String, Object>>());
					}
					ArrayList<Object> getTargetSprintData = (ArrayList<Object>) currentLinksBySprintReceived
							.get(String.valueOf(targetContainer.getId()));
					getTargetSprintData.add(linkDataByAttribute);
				}
				if (sourceContainer != null) {
					if (currentLinksBySprintCreater.get(String.valueOf(sourceContainer
							.getId())) == null) {
						currentLinksBySprintCreater.put(
								String.valueOf(sourceContainer.getId()),
								new ArrayList<HashMap<String, Object>>());
					}
					ArrayList<Object> getTargetSprintData = (ArrayList<Object>) currentLinksBySprintCreater
							.get(String.valueOf(sourceContainer.getId()));
					getTargetSprintData.add(linkDataByAttribute);
				}
			} else {
				// For board dependencies, the workflow status category decides open or resolved
				// when present. Without it the plain status string is used instead. Values other
				// than "Open" and "Resolved" count only toward currentTotal, and a null status
				// throws.
				boardDependency
						.put("currentTotal",
								(int) boardDependency.get("currentTotal") + 1);
				if (linkDataByAttribute.get("wfStatus") != null) {
					Status linkStatus = (Status) linkDataByAttribute
							.get("wfStatus");
					if (!linkStatus.getCategory().equals("Done")) {
						// adding to created open links
						boardDependency.put("totalOpen",
								(int) boardDependency.get("totalOpen") + 1);
						HashMap<String, Object> getCreatedOpenLinks = (HashMap<String, Object>) boardDependency
								.get("open");
						if (linkDataByAttribute.get("originItemId") != null) {
							getCreatedOpenLinks.put(
									String.valueOf(linkDataByAttribute
											.get("originItemId")),
									linkDataByAttribute);
						} else {
							getCreatedOpenLinks.put(
									String.valueOf(linkDataByAttribute
											.get("id")), linkDataByAttribute);
						}
					} else if (linkStatus.getCategory().equals("Done")) {
						// adding to created resolved links
						boardDependency
								.put("totalResolved",
										(int) boardDependency
												.get("totalResolved") + 1);
						HashMap<String, Object> getResolvedLinks = (HashMap<String, Object>) boardDependency
								.get("resolved");
						if (linkDataByAttribute.get("originItemId") != null) {
							getResolvedLinks.put(
									String.valueOf(linkDataByAttribute
											.get("originItemId")),
									linkDataByAttribute);
						} else {
							getResolvedLinks.put(
									String.valueOf(linkDataByAttribute
											.get("id")), linkDataByAttribute);
						}
					}
				} else if (linkDataByAttribute.get("status").equals("Open")) {
					// adding to created open links
					boardDependency.put("totalOpen",
							(int) boardDependency.get("totalOpen") + 1);
					HashMap<String, Object> getCreatedOpenLinks = (HashMap<String, Object>) boardDependency
							.get("open");
					if (linkDataByAttribute.get("originItemId") != null) {
						getCreatedOpenLinks.put(
								String.valueOf(linkDataByAttribute
										.get("originItemId")),
								linkDataByAttribute);
					} else {
						getCreatedOpenLinks.put(
								String.valueOf(linkDataByAttribute.get("id")),
								linkDataByAttribute);
					}
				} else if (linkDataByAttribute.get("status").equals("Resolved")) {
					// adding to created resolved links
					boardDependency.put("totalResolved",
							(int) boardDependency.get("totalResolved") + 1);
					HashMap<String, Object> getResolvedLinks = (HashMap<String, Object>) boardDependency
							.get("resolved");
					if (linkDataByAttribute.get("originItemId") != null) {
						getResolvedLinks.put(
								String.valueOf(linkDataByAttribute
										.get("originItemId")),
								linkDataByAttribute);
					} else {
						getResolvedLinks.put(
								String.valueOf(linkDataByAttribute.get("id")),
								linkDataByAttribute);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Fills source and target items only for link types containing "Reverse" or "Related". Other
	 * types, or a null type after logging, give an empty map. Ids are turned into strings before
	 * lookup, so the map keys must use that same string form. An id with no entry stores null
	 * under its key.
	 */
	private HashMap<String, DBObject> checkTFSDependencyDirection(
			ItemJiraDependency link,
			HashMap<String, DBObject> stateItemsMapById) {
		HashMap<String, DBObject> linkItems = new HashMap<>();
		try {
			if (link.getTfsLinkType().contains("Reverse")
					|| link.getTfsLinkType().contains("Related")) {
				linkItems.put("linkSourceItem", stateItemsMapById.get(String
						.valueOf(link.getSourceItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String
						.valueOf(link.getTargetItemId())));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkItems;
	}

	/**
	 * Maps "linkSourceItem" and "linkTargetItem" to items looked up by id. A null direction
	 * throws, is logged, and yields an empty map.
	 */
	private HashMap<String, DBObject> checkJiraDependencyDirection(ItemJiraDependency link,
		HashMap<String, DBObject> stateItemsMapById) {
		HashMap<String, DBObject> linkItems = new HashMap<String, DBObject>();
		try {
			// "OUT" swaps the stored ids: the stored target becomes the source and the stored
			// source the target. Any direction containing "OUT", such as "OUTWARD", takes this
			// branch.
			if (link.getDirection().contains("OUT")) {
				linkItems.put("linkSourceItem", stateItemsMapById.get(String.valueOf(link.getTargetItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String.valueOf(link.getSourceItemId())));
			} else if (link.getDirection().contains("IN") || link.getDirection().contains("")) {
				// every direction contains "", so any non-OUT direction keeps the stored order
				linkItems.put("linkSourceItem", stateItemsMapById.get(String.valueOf(link.getSourceItemId())));
				linkItems.put("linkTargetItem", stateItemsMapById.get(String.valueOf(link.getTargetItemId())));
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkItems;
	}

	/**
	 * Returns the team container whose container has the highest sequence, or null when the list
	 * is not valid. A ref missing from the map throws inside the loop, which is caught, so the
	 * maximum found before it is returned.
	 */
	private TeamContainer maxTeamContainerSequence(List<DBRef> teamContainerList,
		HashMap<String, Object> teamContainersMapById) {
		TeamContainer maxTeamContainer = null;
		try {
			if (PropertyValidator.isValid(teamContainerList)) {
				for (int i = 0; i < teamContainerList.size(); i++) {
					DBRef containerRef = teamContainerList.get(i);
					TeamContainer teamContainer = (TeamContainer) teamContainersMapById
						.get(String.valueOf(containerRef.getId()));
					if (maxTeamContainer == null) {
						maxTeamContainer = teamContainer;
					}
					Double maxSequence = maxTeamContainer.getContainer().getSequence();
					Double sequence = teamContainer.getContainer().getSequence();
					// Sequences are compared as whole numbers, so 2.3 and 2.7 both count as 2 and
					// the earlier entry is kept. Only a strictly larger whole part replaces the
					// current maximum.
					if (maxSequence.longValue() < sequence.longValue()) {
						maxTeamContainer = teamContainer;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return maxTeamContainer;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getTfsLinkTypeName(String referenceName, Object tfsOrjiraLinksTypes,
		HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> linkTypeName = new HashMap<String, Object>();
		try {
			@SuppressWarnings("serial")
			final TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {
			};

			Map<String, Object> reqbody = new HashMap<String, Object>();
			final Gson gson = new Gson();
			// The argument must be a JSON string whose "value" array holds objects with
			// "referenceName" and "name". The first entry whose referenceName matches wins.
			reqbody = gson.fromJson((String) tfsOrjiraLinksTypes, T.getType());
			List<Object> linkType = (List<Object>) reqbody.get("value");
			for (Object link : linkType) {
				String referenceNameTemp = (String) ((Map<String, Object>) link).get("referenceName");
				String TypeName = (String) ((Map<String, Object>) link).get("name");
				if (referenceNameTemp.equals(referenceName)) {
					linkTypeName.put("label", TypeName);
					linkTypeName.put("name", TypeName);
					linkTypeName.put("value", TypeName);
					linkTypeName.put("color", "#09c199");
					return linkTypeName;
				}
			}
			if (PropertyValidator.isValid(linkTypeName)) {
				for (String key : linkTypes_SP_REP.keySet()) {
					HashMap<String, Object> defaultLinkType = (HashMap<String, Object>) linkTypes_SP_REP.get(key);
					// The fallback matches a configured entry's "value" against the reference
					// name. It returns that entry's label as label, name and value.
					if (defaultLinkType.get("value").equals(referenceName)) {
						linkTypeName.put("label", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("name", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("value", String.valueOf(defaultLinkType.get("label")));
						linkTypeName.put("color", "#09c199");
						return linkTypeName;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return linkTypeName;
	}

	/**
	 * Returns the configured entry for the type, or an empty map when none is valid.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getLinkType(String type, HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			if (PropertyValidator.isValid(linkTypes_SP_REP.get(type))) {
				responce = (HashMap<String, Object>) linkTypes_SP_REP.get(type);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}

	@SuppressWarnings("unused")
	private HashMap<String, Object> byDefaultLinkTypes() {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			HashMap<String, Object> linkData = new HashMap<String, Object>();
			linkData.put("label", "Depends on");
			linkData.put("name", "Depends on");
			linkData.put("value", "Depends on");
			responce.put("Dependent on", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Associated with");
			linkData.put("name", "Associated with");
			linkData.put("value", "Associated with");
			responce.put("Associated with", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Blocked By");
			linkData.put("name", "Blocked By");
			linkData.put("value", "Blocked By");
			responce.put("Blocked By", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Is blocking");
			linkData.put("name", "Is blocking");
			linkData.put("value", "Blocking");
			responce.put("Blocking", new HashMap<String, Object>(linkData));
			linkData = new HashMap<String, Object>();
			linkData.put("label", "Links to");
			linkData.put("name", "Links to");
			linkData.put("value", "Link");
			responce.put("Link", new HashMap<String, Object>(linkData));
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}

	/**
	 * Returns "linkDataByAttribute" plus source and target teams and containers. The sprint and
	 * team chosen for each side come from the item's team container with the highest sequence.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> processJiraOrTfsDependencies(ItemJiraDependency link,
		HashMap<String, Object> teamContainersMapById, HashMap<String, Container> containersMapById,
		HashMap<String, Team> teamMapById, HashMap<String, DBObject> stateItemsMapById,
		HashMap<String, DBObject> stateItemsMapByTeamContainerId, HashMap<String, Object> tfsOrjiraLinksTypes,
		HashMap<String, Object> linkTypes_SP_REP) {
		HashMap<String, Object> responce = new HashMap<String, Object>();
		try {
			// The link's status is replaced by a copy holding only id, title and category. This
			// changes the caller's link object, so everything read from it afterwards sees the
			// reduced status.
			if (PropertyValidator.isValid(link.getWfStatus())) {
				Status status = link.getWfStatus();
				Status cp_status = new Status();
				cp_status.setId(status.getId());
				cp_status.setTitle(status.getTitle());
				cp_status.setCategory(status.getCategory());
				link.setWfStatus(cp_status);
			}
			HashMap<String, Object> linkDataByAttribute = new HashMap<String, Object>();
			HashMap<String, DBObject> linkItems = new HashMap<String, DBObject>();
			if (link.getIsTFS()) {
				linkItems = checkTFSDependencyDirection(link, stateItemsMapById);
			} else {
				linkItems = checkJiraDependencyDirection(link, stateItemsMapById);
			}
			// These start in stored order. The direction-resolved items replace them when the
			// direction check returned entries.
			DBObject linkSourceItem = stateItemsMapById.get(String.valueOf(link.getSourceItemId()));
			DBObject linkTargetItem = stateItemsMapById.get(String.valueOf(link.getTargetItemId()));
			if (PropertyValidator.isValid(linkItems)) {
				linkSourceItem = linkItems.get("linkSourceItem");
				linkTargetItem = linkItems.get("linkTargetItem");
			}
			// Output is built only when both items are found and both carry team containers.
			// Otherwise the response stays empty.
			if (PropertyValidator.isValid(linkSourceItem) && PropertyValidator.isValid(linkTargetItem)
				&& PropertyValidator.isValid(linkSourceItem.get("teamContainers"))
				&& PropertyValidator.isValid(linkTargetItem.get("teamContainers"))) {
				TeamContainer maxSourceTeamContainer = maxTeamContainerSequence(
					(List<DBRef>) linkSourceItem.get("teamContainers"), teamContainersMapById);
				TeamContainer maxTargetTeamContainer = maxTeamContainerSequence(
					(List<DBRef>) linkTargetItem.get("teamContainers"), teamContainersMapById);
				if (PropertyValidator.isValid(maxSourceTeamContainer)
					&& PropertyValidator.isValid(maxTargetTeamContainer)) {
					Container sourceContainer = containersMapById
						.get(maxSourceTeamContainer.getContainer().getId());
					Container targetContainer = containersMapById
						.get(maxTargetTeamContainer.getContainer().getId());
					Team sourceTeam = teamMapById.get(maxSourceTeamContainer.getTeam().getId());
					Team targetTeam = teamMapById.get(maxTargetTeamContainer.getTeam().getId());
					linkDataByAttribute.put("createdBy", link.getCreatedBy());
					linkDataByAttribute.put("createdOn", link.getCreatedOn());
					linkDataByAttribute.put("description", link.getDescription());
					linkDataByAttribute.put("duplicateOfId", link.getDuplicateOfId());
					linkDataByAttribute.put("dueDate", link.getDueDate());
					linkDataByAttribute.put("eventType", link.getEventType());
					linkDataByAttribute.put("generatedId", link.getGeneratedId());
					linkDataByAttribute.put("id", link.getId());
					if (link.getOriginItemId() != null) {
						linkDataByAttribute.put("parentId", String.valueOf(link.getOriginItemId()));
					} else {
						linkDataByAttribute.put("parentId", String.valueOf(link.getId()));
					}
					if (PropertyValidator.isValid(link.getWfStatus())) {
						linkDataByAttribute.put("wfStatus", link.getWfStatus());
						linkDataByAttribute.put("status", link.getStatus());
					} else if (PropertyValidator.isValid(link.getStatus())) {
						linkDataByAttribute.put("status", link.getStatus());
					} else {
						linkDataByAttribute.put("status", "Open");
					}
					linkDataByAttribute.put("linkType", link.getType());
					linkDataByAttribute.put("oldSate", link.getOldSate());
					linkDataByAttribute.put("originItemId", link.getOriginItemId());
					linkDataByAttribute.put("raisedOn", link.getRaisedOn());
					linkDataByAttribute.put("resolvedOn", link.getResolvedOn());
					linkDataByAttribute.put("rowStatus", link.getRowStatus());
					linkDataByAttribute.put("sessionBoardId", link.getSessionBoardId());
					linkDataByAttribute.put("source", link.getSource());
					linkDataByAttribute.put("sourceItemId", link.getSourceItemId());
					linkDataByAttribute.put("sourceItem", linkSourceItem);
					linkDataByAttribute.put("sourceSprint", sourceContainer);
					linkDataByAttribute.put("sourceTeam", sourceTeam);
					HashMap<String, Object> sourceSprint = new HashMap<String, Object>();
					if (sourceContainer != null) {
						sourceSprint.put("id", sourceContainer.getId());
						sourceSprint.put("title", sourceContainer.getTitle());
						sourceSprint.put("label", sourceContainer.getLabel());
						sourceSprint.put("isIPSprint", sourceContainer.getIsIPSprint());
						sourceSprint.put("endDate", sourceContainer.getEndDate());
						sourceSprint.put("startDate", sourceContainer.getStartDate());
					}
					HashMap<String, Object> sourceTeamDetailsMap = new HashMap<String, Object>();
					if (sourceTeam != null) {
						sourceTeamDetailsMap.put("color", sourceTeam.getColor());
						sourceTeamDetailsMap.put("id", sourceTeam.getId());
						sourceTeamDetailsMap.put("label", sourceTeam.getLabel());
						sourceTeamDetailsMap.put("title", sourceTeam.getTitle());
					}
					HashMap<String, Object> sourceTCMap = new HashMap<String, Object>();
					sourceTCMap.put("container", sourceSprint);
					// The id stays "NA" unless a source team container is present.
					sourceTCMap.put("id", "NA");
					if (maxSourceTeamContainer != null) {
						sourceTCMap.put("id", maxSourceTeamContainer.getId());
					}
					sourceTCMap.put("team", sourceTeamDetailsMap);
					linkDataByAttribute.put("sourceTC", sourceTCMap);
					// Non-null here because of the check above.
					linkDataByAttribute.put("sourceTeamContainerId", maxSourceTeamContainer.getId());
					linkDataByAttribute.put("sourceTFSItem", link.getSourceTFSItem());
					linkDataByAttribute.put("targetItemId", link.getTargetItemId());
					linkDataByAttribute.put("targetItem", linkTargetItem);
					linkDataByAttribute.put("targetSprint", targetContainer);
					linkDataByAttribute.put("targetTeam", targetTeam);
					HashMap<String, Object> targeteSprint = new HashMap<String, Object>();
					if (targetContainer != null) {
						targeteSprint.put("id", targetContainer.getId());
						targeteSprint.put("title", targetContainer.getTitle());
						targeteSprint.put("label", targetContainer.getLabel());
						targeteSprint.put("isIPSprint", targetContainer.getIsIPSprint());
						targeteSprint.put("endDate", targetContainer.getEndDate());
						targeteSprint.put("startDate", targetContainer.getStartDate());
					}
					HashMap<String, Object> targetTeamDetailsMap = new HashMap<String, Object>();
					if (targetTeam != null) {
						targetTeamDetailsMap.put("color", targetTeam.getColor());
						targetTeamDetailsMap.put("id", targetTeam.getId());
						targetTeamDetailsMap.put("label", targetTeam.getLabel());
						targetTeamDetailsMap.put("title", targetTeam.getTitle());
					}
					HashMap<String, Object> targetTCMap = new HashMap<String, Object>();
					targetTCMap.put("container", targeteSprint);
					if (maxTargetTeamContainer != null) {
						targetTCMap.put("id", maxTargetTeamContainer.getId());
					}
					targetTCMap.put("team", targetTeamDetailsMap);
					linkDataByAttribute.put("targetTC", targetTCMap);
					linkDataByAttribute.put("targetTeamContainerId", maxTargetTeamContainer.getId());
					linkDataByAttribute.put("type", link.getType());
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());
					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());
					linkDataByAttribute.put("targetTFSItem", link.getTargetTFSItem());
					linkDataByAttribute.put("conversations", link.getConversations());
					linkDataByAttribute.put("createdOn", link.getCreatedOn());
					linkDataByAttribute.put("isTFS", link.getIsTFS());
					linkDataByAttribute.put("raisedOn", link.getRaisedOn());
					linkDataByAttribute.put("link", link);
					linkDataByAttribute.put("updatedBy", link.getUpdatedBy());
					linkDataByAttribute.put("updatedOn", link.getUpdatedOn());
					linkDataByAttribute.put("watcherList", link.getWatcherList());
					linkDataByAttribute.put("lineDirection", link.getLineDirection());
					linkDataByAttribute.put("lineDirectionSaveAs", link.getLineDirectionSaveAs());
					HashMap<String, Object> linkType = new HashMap<String, Object>();
					// Precedence for the type fields: a TFS link type with a matching name comes
					// first. Next is the Jira link type, used when the stored type is null. Last
					// is the configured table keyed by the stored type.
					if (PropertyValidator.isValid(tfsOrjiraLinksTypes.get("tfsLinksTypes"))) {
						linkType = getTfsLinkTypeName(link.getTfsLinkType(), tfsOrjiraLinksTypes.get("tfsLinksTypes"),
							linkTypes_SP_REP);
					}
					if (PropertyValidator.isValid(link.getTfsLinkType()) && PropertyValidator.isValid(linkType)) {
						linkDataByAttribute.put("type", linkType.get("value"));
						linkDataByAttribute.put("linkType", linkType);
						linkDataByAttribute.put("tfsLinkType", link.getTfsLinkType());
						linkDataByAttribute.put("isTfsDep", true);
					} else if (link.getType() == null && PropertyValidator.isValid(link.getLinkType())) {
						linkDataByAttribute.put("type", String.valueOf(link.getLinkType().getInward()));
						// An empty direction shows the link type's name instead of its inward
						// text.
						if (link.getDirection().equals("")) {
							linkDataByAttribute.put("type", String.valueOf(link.getLinkType().getName()));
						}
						linkDataByAttribute.put("isJiraDep", true);
						// The label follows direction: "IN" uses the inward text, "OUT" the
						// outward text, and anything else the type's name.
						if (link.getDirection().equals("IN")) {
							linkType.put("label", String.valueOf(link.getLinkType().getInward()));
							linkType.put("name", String.valueOf(link.getLinkType().getInward()));
							linkType.put("value", String.valueOf(link.getLinkType().getInward()));
							linkType.put("color", "#09c199");
						} else if (link.getDirection().equals("OUT")) {
							linkType.put("label", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("name", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("value", String.valueOf(link.getLinkType().getOutward()));
							linkType.put("color", "#09c199");
						} else {
							linkType.put("label", String.valueOf(link.getLinkType().getName()));
							linkType.put("name", String.valueOf(link.getLinkType().getName()));
							linkType.put("value", String.valueOf(link.getLinkType().getName()));
							linkType.put("color", "#09c199");
						}
						linkDataByAttribute.put("linkType", linkType);
					} else {
						linkDataByAttribute.put("type", link.getType());
						// An unknown or null type gives an empty link type map.
						linkDataByAttribute.put("linkType", getLinkType(link.getType(), linkTypes_SP_REP));
					}
					linkDataByAttribute.put("direction", link.getDirection());
					responce.put("linkDataByAttribute", linkDataByAttribute);
					responce.put("sourceTeamId", sourceTeam);
					responce.put("targetTeamId", targetTeam);
					responce.put("targetContainer", targetContainer);
					responce.put("sourceContainer", sourceContainer);
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return responce;
	}

    /**
     * This function is used to get and process dependencies of all three types i.e. Sprint, Teams or Board
     * @param sessionBoard, This parameter will vary based on requirement. e.g. for Sprint dependencies, we will pass selected sprint. And for Team dependencies we need current Sprint
     * @param linksIds, list of manual links
     * @param jiraDependenciesLinksIds, list of Alm links
     * @param teamOrBoardDepndencyFlag, String value to differentiate between Sprint, Team or Board(Session) dependencies
     * @param stateItemsMapById, Map of sprint states having items id as key and states array as value
     * @param stateItemsMapByTeamContainerId,  Map of sprint states having team container id as key and array of containing items array as value
     * @return HashMap<String, Object>
     */
    private HashMap<String, Object> getTeamOrBoardDependencies(SessionBoard sessionBoard,ArrayList<String> linksIds,ArrayList<String> jiraDependenciesLinksIds, String teamOrBoardDepndencyFlag, HashMap<String, DBObject> stateItemsMapById, HashMap<String, DBObject> stateItemsMapByTeamContainerId){
        try {
            // A null board and any failure below both give null, never an empty map.
            if(sessionBoard==null)
                return null;

            //Retrieve link data
            List<ItemLink> allItemsLinksInCurrentState = this.itemLinkRepository.findByIdIn(linksIds);
            List<ItemJiraDependency> allItemsJiraLinksInCurrentState = this.itemJiraDependencyRepository.findByIdIn(jiraDependenciesLinksIds);

            List<Team> activeSessionTeams = sessionBoard.getTeams();
            HashMap<String, Team> teamMapById = new HashMap<>();
            HashMap<String, Object> currentLinksBySprintReceived = new HashMap<String, Object>();
            HashMap<String, Object> currentLinksBySprintCreater = new HashMap<String, Object>();

            // adding in hashmap with team id and 0 value
            HashMap<String, Object> currentStateLinksMapsByTeamId = new HashMap<String, Object>();
            HashMap<String, Object> boardDependency= new HashMap<String, Object>();
            // The flag picks the result layout. "teamDependencies" gets a created and a received
            // bucket per team id; any other flag gets one board bucket. Teams are indexed by id in
            // both cases.
            if(teamOrBoardDepndencyFlag=="teamDependencies"){
                
                activeSessionTeams.forEach(team -> {
                    teamMapById.put(team.getId(), team);
                    HashMap<String, Object> currentLinksByTeamCreated = new HashMap<String, Object>();
                        currentLinksByTeamCreated.put("open", new HashMap<String, DBObject>());
                        currentLinksByTeamCreated.put("resolved", new HashMap<String, DBObject>());
                        currentLinksByTeamCreated.put("currentTotal", 0);
                        currentLinksByTeamCreated.put("totalOpen", 0);
                        currentLinksByTeamCreated.put("totalResolved", 0);
                        
                    HashMap<String, Object> currentLinksByTeamReceived = new HashMap<String, Object>();
                    currentLinksByTeamReceived.put("open", new HashMap<String, DBObject>());
                    currentLinksByTeamReceived.put("resolved", new HashMap<String, DBObject>());
                    currentLinksByTeamReceived.put("currentTotal", 0);
                    currentLinksByTeamReceived.put("totalOpen", 0);
                    currentLinksByTeamReceived.put("totalResolved", 0);

                    HashMap<String, Object> currentLinksBySourceandTarget = new HashMap<String, Object>();
                    currentLinksBySourceandTarget.put("created", currentLinksByTeamCreated);
                    currentLinksBySourceandTarget.put("received", currentLinksByTeamReceived);

                    currentStateLinksMapsByTeamId.put(team.getId(), currentLinksBySourceandTarget);
                });
            }else{   
                
                activeSessionTeams.forEach(team -> {teamMapById.put(team.getId(), team);});
                boardDependency.put("open", new HashMap<String, DBObject>());
                boardDependency.put("resolved", new HashMap<String, DBObject>());
                boardDependency.put("currentTotal", 0);
                boardDependency.put("totalOpen", 0);
                boardDependency.put("totalResolved", 0);
            }            


            List<Container> activeSessionContainers = sessionBoard.getContainers();
            List<TeamContainer> activeSessionTeamContainers=this.teamContainerRepository.findByContainerIn(activeSessionContainers );

            HashMap<String, Container> containersMapById = new HashMap<>();
            // Maps are keyed by String.valueOf(id) so lookups work with string ids whatever the id
            // type is.
            activeSessionContainers.forEach(conatainer -> {containersMapById.put(String.valueOf(conatainer.getId()), conatainer);});

            HashMap<String, Object> teamContainersMapById = new HashMap<>();
            activeSessionTeamContainers.forEach(teamConatainer -> {teamContainersMapById.put(String.valueOf(teamConatainer.getId()), teamConatainer);});

            // Keys of links already counted, shared by both loops below; only the presence of a
            // key matters.
            HashMap<String, Object> checkDuplictaeDep=new HashMap<>();

            //Dependencies Process & Calculation starts here
            for (ItemLink link:allItemsLinksInCurrentState) {
                // Manual links are recorded under "sourceTfsId-targetTfsId" and under their ALM
                // link id, so the ALM loop below skips links already counted here.
                if(PropertyValidator.isValid(link.getSourceTfsId()) && PropertyValidator.isValid(link.getTargetTfsId())){
                    String buildId=link.getSourceTfsId()+"-"+link.getTargetTfsId() ;
                    checkDuplictaeDep.put(buildId, buildId);
                }
                if(PropertyValidator.isValid(link.getAlmLinkId())){
                    checkDuplictaeDep.put(String.valueOf(link.getAlmLinkId()), link.getAlmLinkId());
                }
                // Each manual link gets its own shallow copy of the state map, so keys added or
                // removed while processing one link do not carry over to the next. The ALM loop
                // below passes the map itself.
                HashMap<String, Object> processedDependencies = processKendisDependencies(link, teamContainersMapById, containersMapById, teamMapById, (HashMap<String, DBObject>) stateItemsMapById.clone(), stateItemsMapByTeamContainerId);
                if(PropertyValidator.isValid(processedDependencies) && PropertyValidator.isValid(processedDependencies.get("linkDataByAttribute"))){
                    // Every link is handed the same accumulator maps, so whatever
                    // putDependenciesData records ends up in one result for this call.
                    processedDependencies.put("teamOrBoardDepndencyFlag", teamOrBoardDepndencyFlag);
                    processedDependencies.put("currentStateLinksMapsByTeamId", currentStateLinksMapsByTeamId);
                    processedDependencies.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                    processedDependencies.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                    processedDependencies.put("boardDependency", boardDependency);

                    putDependenciesData(processedDependencies);
                }

            }
            HashMap<String, Object> tfsOrjiraLinksTypes=new HashMap<>();
            
            // Jira link types from the first ALM configuration's account take priority. TFS link
            // types are looked up only when no Jira configuration exists, and with neither the map
            // stays empty.
            if(sessionBoard.getSession().getAlmConfigurations() != null && sessionBoard.getSession().getAlmConfigurations().size()>0) {
                tfsOrjiraLinksTypes.put("jiraLinksTypes",this.almSyncService.retrieveJiraIssueLinkTypesList(sessionBoard.getSession().getAlmConfigurations().get(0).getAlmAccount(),false));                 
            }else if( sessionBoard.getSession().getTfsAlmConfigurations() != null && sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount() !=null ){
            	JiraAlmAccountMeta accountMeta = this.jiraAlmAccountMetaRepository.findByAlmAccountId(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
            	tfsOrjiraLinksTypes.put("tfsLinksTypes", accountMeta.getIssueLinkTypes());
            }

            HashMap<String, Object> linkTypes_SP_REP=byDefaultLinkTypes();
            for (ItemJiraDependency link:allItemsJiraLinksInCurrentState) {
                String buildJiraDependencyIdOneSide="";
                String buildJiraDependencyIdOtherSide="";
                boolean checkDuplicateFlag=true;
                // Direction keys are built only for links without a jiraDependencyId that have
                // both TFS ids; otherwise both stay empty and the checks below do not match. Both
                // orders are tried: a manual link from 101 to 202 is stored as "101-202", so an
                // ALM link from 202 to 101 builds "202-101" and "101-202", and the second one
                // marks it as a duplicate.
                if(link.getJiraDependencyId()==null && PropertyValidator.isValid(link.getSourceTFSItem()) && PropertyValidator.isValid(link.getSourceTFSItem().getTfsId()) && PropertyValidator.isValid(link.getTargetTFSItem()) && PropertyValidator.isValid(link.getTargetTFSItem().getTfsId())){
                     buildJiraDependencyIdOneSide=link.getSourceTFSItem().getTfsId()+"-"+link.getTargetTFSItem().getTfsId();
                     buildJiraDependencyIdOtherSide=link.getTargetTFSItem().getTfsId()+"-"+link.getSourceTFSItem().getTfsId() ;
                    if(PropertyValidator.isValid(buildJiraDependencyIdOneSide) && PropertyValidator.isValid(checkDuplictaeDep.get(buildJiraDependencyIdOneSide))){
                        checkDuplicateFlag=false;
                    }
                    if(PropertyValidator.isValid(buildJiraDependencyIdOtherSide) && PropertyValidator.isValid(checkDuplictaeDep.get(buildJiraDependencyIdOtherSide))){
                        checkDuplicateFlag=false;
                    }
                }
                // An ALM link is processed when it has no jiraDependencyId and neither direction
                // key was seen, or when its jiraDependencyId is not recorded yet. Keys are
                // recorded only after a link yields data, so a link that yields nothing does not
                // hide a later one.
                if((link.getJiraDependencyId()==null &&  checkDuplicateFlag ) || (link.getJiraDependencyId()!=null && !PropertyValidator.isValid(checkDuplictaeDep.get(link.getJiraDependencyId())))){
                    HashMap<String, Object> processedDependencies = processJiraOrTfsDependencies(link, teamContainersMapById, containersMapById, teamMapById, stateItemsMapById, stateItemsMapByTeamContainerId,tfsOrjiraLinksTypes,linkTypes_SP_REP);
                    if(PropertyValidator.isValid(processedDependencies) && PropertyValidator.isValid(processedDependencies.get("linkDataByAttribute"))){
                        if(link.getJiraDependencyId()!=null){
                            checkDuplictaeDep.put(link.getJiraDependencyId().toString(), link.getJiraDependencyId()) ;
                        }
                        if(PropertyValidator.isValid(buildJiraDependencyIdOneSide) ){
                            checkDuplictaeDep.put(buildJiraDependencyIdOneSide, buildJiraDependencyIdOneSide) ;
                        }

                        if(PropertyValidator.isValid(buildJiraDependencyIdOtherSide) ){
                            checkDuplictaeDep.put(buildJiraDependencyIdOtherSide, buildJiraDependencyIdOtherSide) ;
                        }
                        
                        processedDependencies.put("teamOrBoardDepndencyFlag", teamOrBoardDepndencyFlag);
                        processedDependencies.put("currentStateLinksMapsByTeamId", currentStateLinksMapsByTeamId);
                        processedDependencies.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                        processedDependencies.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                        processedDependencies.put("boardDependency", boardDependency);
                        putDependenciesData(processedDependencies);
                    }
                }
            }
            //Dependencies Process & Calculation ends here
            if(teamOrBoardDepndencyFlag == "teamDependencies"){
                return currentStateLinksMapsByTeamId;
            }else if(teamOrBoardDepndencyFlag != "sprintDependencies"){
                return boardDependency;
            } else{
                HashMap<String, Object> sprintDependenciesResponceMap = new HashMap<>();
                sprintDependenciesResponceMap.put("currentLinksBySprintReceived", currentLinksBySprintReceived);
                sprintDependenciesResponceMap.put("currentLinksBySprintCreater", currentLinksBySprintCreater);
                return sprintDependenciesResponceMap;
            }
            
        } catch (Exception ex) {
             LOGGER.error(StringUtils.getTraceString(ex));
        }
        return null;
    }

    /**
     * This function stores the selected boards, cart types and inspect and adapt session date on the session,
     * then builds the scope change and dependency data and the planned/unplanned data for the selected boards
     * and caches the response in a temp file.
     * When no boards are sent, the cached response is returned if it exists.
     * @param requestStr, request string that is containing selectedBoards(board ids), inspectAndAdaptSessionDateTime, sessionId and selectedCartType
     * @return HashMap<String, Object>
     */
    @Override
    public HashMap<String, Object> getItems(String requestStr) {
        
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
            HashMap<String, Object> reqbody = g.fromJson(requestStr, T.getType());
            String board = (String) reqbody.get("selectedBoards");
            String cartType = (String) reqbody.get("selectedCartType");
            String sessionId = (String) reqbody.get("sessionId");
            String inspectAndAdaptSession = (String) reqbody.get("inspectAndAdaptSessionDateTime");
            String filePath = null;
            // keep only safe characters so the session id cannot leave the temp folder
            filePath = "InspectAndAdaptData_"+String.valueOf(sessionId).replaceAll("[^A-Za-z0-9_-]", "")+".txt";
            // The property value is prefixed as is, so it must end with a path separator for the
            // file to land inside that folder.
            File tempFile = new File(env.getProperty("temp.file.location")+filePath);
            boolean exists = tempFile.exists();
            // When boards are sent, the report is rebuilt and the cache file overwritten. Without
            // boards the cached file is returned if it exists, otherwise the response is empty.
            if (board != null) {
            ObjectMapper map = new ObjectMapper();
            TypeToken<String> S = new TypeToken<String>() {};
            // Reading the id through Gson drops JSON quotes if the client sent them. The file name
            // above strips quotes too, so "abc" and "\"abc\"" use the same cache file.
            String sessionObject = g.fromJson(sessionId, S.getType());
            Session session = this.sessionRepository.findOne(sessionObject);
            TypeToken<List<Map<String, Object>>> inspectAndAdaptBoardsType = new TypeToken<List<Map<String, Object>>>(){};
            ArrayList<Map<String, Object>> selectedBoards = g.fromJson(board, inspectAndAdaptBoardsType.getType());
            session.setInspectAndAdaptBoards(selectedBoards);
            
            session.setInspectAndAdaptSessionDateTime(inspectAndAdaptSession);
            List<IssueType> selectedCartType= null;
     		try {
     			selectedCartType = map.readValue(cartType, map.getTypeFactory().constructCollectionType(List.class, IssueType.class));
     		} catch (IOException e) {
     			LOGGER.error(StringUtils.getTraceString(e));
     		}
     		ArrayList<String> cartTypeIds= new ArrayList<>();
     		for(IssueType cartTypeId: selectedCartType) {
     			cartTypeIds.add(cartTypeId.getId());
     		}
     		
            session.setCartTypeIds(cartTypeIds);
            // The selection is saved before the report is built, so it stays stored even if a
            // later step fails.
            this.sessionRepository.save(session);
            
            List<DBObject> allSessionBoards = getAllAccessibleSessions();
            ArrayList<ObjectId> selectedSessionBoardsIds = new ArrayList<>();
            ArrayList<String> allActiveSessionBoardIds = new ArrayList<>();
            ArrayList<ObjectId> allActiveSessionBoardObjectIds = new ArrayList<>();
            ArrayList<String> allSessionBoardIds = new ArrayList<>();
            ArrayList<String> worflowsIds = new ArrayList<>();
            
            for(int i=0; i<selectedBoards.size(); i++) {
            	// Every selected board needs an "id" holding a valid ObjectId hex string;
            	// otherwise the constructor throws and the response stays empty.
            	ObjectId obj= new ObjectId(String.valueOf(selectedBoards.get(i).get("id")));
            	selectedSessionBoardsIds.add(obj);
            }
            List<DBObject> selectedSessionBoards = getSessionsByIds(selectedSessionBoardsIds);
            HashMap<String, String> allSessionidsMapBySessionBoardIds = new HashMap<>();
            for(int i=0;i<selectedSessionBoards.size();i++) {
            	// Results are keyed by the active session board id, and this map leads back to the
            	// session id.
            	allActiveSessionBoardIds.add(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")));
            	allSessionidsMapBySessionBoardIds.put(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")), String.valueOf(selectedSessionBoards.get(i).get("_id")));
            	ObjectId obj= new ObjectId(String.valueOf(selectedSessionBoards.get(i).get("activeSessionBoard")));
            	allActiveSessionBoardObjectIds.add(obj);
            	
            	
            }
            
            // Workflow ids come from every accessible session's itemWorkFlow and subItemWorkFlow
            // references, plus the workflows owned by those sessions, not only the selected ones.
            for (DBObject  piSession : allSessionBoards) {
                allSessionBoardIds.add(String.valueOf(piSession.get("_id")));
                DBRef itemWorkFlowId = (DBRef) piSession.get("itemWorkFlow");
                worflowsIds.add(String.valueOf(itemWorkFlowId.getId()));
                DBRef subItemWorkFlowId =(DBRef)  piSession.get("subItemWorkFlow");
                worflowsIds.add(String.valueOf(subItemWorkFlowId.getId()));
                
            }
            List<WorkFlow> sessionWorkflows = this.workFlowRepository.findBySessionIdIn(allSessionBoardIds);
            sessionWorkflows.forEach(wf -> worflowsIds.add(wf.getId()));
            
            HashMap<String, Status> statusMapById = new HashMap<>();
            List<Status> allStatuses = this.statusRepository.findBySessionIdIn(allSessionBoardIds);
            if(allStatuses != null) {
            	allStatuses.forEach(status -> {Status status1 = statusMapById.put(status.getId(), status);});
            }
            // Statuses found by session and by workflow share one map keyed by status id, so a
            // status found both ways is kept once.
            allStatuses = this.statusRepository.findByWorkFlowIdIn(worflowsIds.stream().map(ObjectId::new).collect(Collectors.toList()));
            if(allStatuses != null) {
                allStatuses.forEach(status -> {Status status1 = statusMapById.put(status.getId(), status);});
            }
            
            List<SessionBoard> allActiveSessionBoards = this.sessionBoardRepository.findByIdIn(allActiveSessionBoardIds);
 
            List<DBObject> rawItems = getItemsForDIfferentBoards(allActiveSessionBoardObjectIds);
            
            
            responseJson.put("scopeChangeAndDependencyData", boardScopChangeData( allActiveSessionBoards, selectedCartType, allSessionidsMapBySessionBoardIds));
            responseJson.put("planedUnPlanedData", itemsDataByStatus(rawItems, statusMapById, allSessionidsMapBySessionBoardIds));
            

            // Stored with the cached data so a later read shows when the report was built.
            responseJson.put("reportTimeAndDate",new Date());
            ObjectMapper mapper = new ObjectMapper();
            FileOutputStream fileStream = new FileOutputStream(new File(env.getProperty("temp.file.location")+filePath));
            OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8");
            writer.write(mapper.writeValueAsString(responseJson));
            writer.close();
            fileStream.close();
            } else if(exists){
                File myObj = new File(env.getProperty("temp.file.location")+filePath);
                Scanner myReader = new Scanner(myObj);
                // Each line replaces "stringData", so only the last line is kept. Jackson writes
                // the response as one line, so that line is the whole cached JSON, returned as a
                // string rather than a map.
                while (myReader.hasNextLine()) {
                  String data = myReader.nextLine();
                  responseJson.put("stringData", data);
                 
                }
                myReader.close();
            }
        } catch (Exception ex) {
        	
            // Errors are only logged; whatever was put into the response before the failure is
            // still returned.
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return responseJson;
    }

    /**
     * This function is used to get the inspect and adapt boards selected for a session,
     * together with the selected cart types, the current state title of each selected board
     * and the inspect and adapt session date ("-1" when not set).
     * @param requestStr : map containing the sessionId.
     * @return responseJson
     */
    @Override
    public HashMap<String, Object> getSelectedBoards(Map<String, String> requestStr) {
       
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String sessionId = requestStr.get("sessionId");
            Session session = this.sessionRepository.findOne(sessionId);
            List<Map<String, Object>> inspectAndAdaptBoards= session.getInspectAndAdaptBoards();
            String inspectAndAdaptSessionDate=session.getInspectAndAdaptSessionDateTime();
            ArrayList <ObjectId> inspectAndAdaptSelectedBoardIds= new ArrayList<>();
            // With no stored boards the id list stays empty and no board states are returned.
            if(inspectAndAdaptBoards != null) {
	            for(int i=0; i<inspectAndAdaptBoards.size(); i++) {
	            	
	            	inspectAndAdaptSelectedBoardIds.add(new ObjectId(String.valueOf(inspectAndAdaptBoards.get(i).get("id"))));
	            }
            }
            
            List<DBObject> allSessionBoards = getSessionsByIds(inspectAndAdaptSelectedBoardIds);
            
            ArrayList<String> allActiveSessionBoardIds = new ArrayList<>();
            HashMap<String, String> allActiveSessionBoardsMapBySessionIds = new HashMap<>();
            for (DBObject  piSession : allSessionBoards) {
            	allActiveSessionBoardIds.add(String.valueOf(piSession.get("activeSessionBoard")));
            	// States are keyed by session id, the same id the selected boards carry, not by
            	// the active board id.
            	allActiveSessionBoardsMapBySessionIds.put(String.valueOf(piSession.get("activeSessionBoard")),String.valueOf(piSession.get("_id")));
            }
            List<SessionBoard> allActiveSessionBoards = this.sessionBoardRepository.findByIdIn(allActiveSessionBoardIds);
        
            
            HashMap<String, String> allActiveSessionBoardsCurrentStates= new HashMap<>();
            for(SessionBoard activeSessionBoard:allActiveSessionBoards) {
            	allActiveSessionBoardsCurrentStates.put(allActiveSessionBoardsMapBySessionIds.get(activeSessionBoard.getId()), activeSessionBoard.getState().getTitle());
            }
            
            responseJson.put("selectedCartTypes", session.getCartTypeIds());            
            responseJson.put("selectedBoards", inspectAndAdaptBoards);
            responseJson.put("selectedBoardsStateById", allActiveSessionBoardsCurrentStates);
            
            // "-1" marks a session with no inspect and adapt date set.
            if(PropertyValidator.isValid(inspectAndAdaptSessionDate)) {
            	responseJson.put("inspectAndAdaptSessionDate", inspectAndAdaptSessionDate);
            } else {
            	responseJson.put("inspectAndAdaptSessionDate", "-1");
            }
            
        } catch (Exception ex) {
            
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        return responseJson;
    }

    /**
     * To fill sprint with values 0 if no features present in them
     *
     * @param sprintDetailsMapByIds
     * @param activeSessionContainers
     */
    private void calculationForNoItemSprintInSelectedTeam( HashMap<String, Object> sprintDetailsMapByIds, List<Container> activeSessionContainers ) {
        activeSessionContainers.forEach( container -> {
            // Only containers with no entry under their String id get one; entries already filled
            // from items are left as they are.
            if ( sprintDetailsMapByIds.get( String.valueOf( container.getId() ) ) == null ) {
                HashMap<String, Object> sprintDetail = new HashMap<>();
                //SPRINT DETAILS
                sprintDetail.put( "containerName", container.getTitle() );
                sprintDetail.put( "containerId", String.valueOf( container.getId() ) );
                sprintDetail.put( "containerLabel", container.getLabel() );
                sprintDetail.put( "containerOriginItemId", container.getOriginItemId() );
                sprintDetail.put( "totalFeatureCount", 0 );
                sprintDetail.put( "toDoFeatureCount", 0 );
                sprintDetail.put( "inProgressFeatureCount", 0 );
                sprintDetail.put( "doneFeatureCount", 0 );
                sprintDetail.put( "miscFeatureCount", 0 );
                sprintDetail.put( "totalStoryCount", 0 );
                sprintDetail.put( "toDoStoryCount", 0 );
                sprintDetail.put( "inProgressStoryCount", 0 );
                sprintDetail.put( "doneStoryCount", 0 );
                sprintDetail.put( "miscStoryCount", 0 );
                sprintDetail.put( "storyPointCount", 0 );
                sprintDetail.put( "doneStoryPointCount", 0 );
                sprintDetail.put( "toDoStoryPointCount", 0 );
                sprintDetail.put( "inProgressStoryPointCount", 0 );
                sprintDetail.put( "miscStoryPointCount", 0 );
                //fill map with zero-count sprint details
                sprintDetailsMapByIds.put( String.valueOf( container.getId() ), sprintDetail );
            }
        } );

    }

    /**
     * Collects the ids of linked items and of Jira dependencies of an item
     *
     * @param rawItem
     * @param curentStateItemsLinks
     * @param curentStatejiraDependencies
     */
    private void storeItemsKendisAndJiraDependencies( DBObject rawItem, ArrayList<String> curentStateItemsLinks,
                                                      ArrayList<String> curentStatejiraDependencies ) {
        if ( rawItem.get( "itemLinks" ) != null ) {
            List<DBObject> itemLinks = ( List<DBObject> ) rawItem.get( "itemLinks" );
            if ( itemLinks.size() > 0 ) {
                // Re-reads the same list as DBRefs; an element that is not a DBRef throws
                // ClassCastException here, and this method does not catch it.
                List<DBRef> itemLinksRef = ( List<DBRef> ) rawItem.get( "itemLinks" );
                for ( int k = 0; k < itemLinksRef.size(); k++ ) {
                    DBRef linksRef = itemLinksRef.get( k );
                    // Ids are appended as found; duplicates are kept, and entries from earlier
                    // calls stay in the caller's lists.
                    curentStateItemsLinks.add( String.valueOf( linksRef.getId() ) );
                }
            }
        }

        if ( rawItem.get( "jiraDependencies" ) != null ) {
            List<DBObject> jiraDependencies = ( List<DBObject> ) rawItem.get( "jiraDependencies" );
            if ( jiraDependencies.size() > 0 ) {
                List<DBRef> jiraDependenciesRef = ( List<DBRef> ) rawItem.get( "jiraDependencies" );
                for ( int k = 0; k < jiraDependenciesRef.size(); k++ ) {
                    DBRef linksRef = jiraDependenciesRef.get( k );
                    curentStatejiraDependencies.add( String.valueOf( linksRef.getId() ) );
                }

            }


        }

    }

    /**
     * To Filter item by filter criteria
     *
     * @param rawItem
     * @param status
     * @param requestStr
     * @param includedFeaturesMap
     * @return
     */
    private Boolean checkExcludeItemsStatus( DBObject rawItem, Status status, Map<String, Object> requestStr, HashMap<String, Object> includedFeaturesMap ) {
        // Stays false for any type other than story or feature, so such items are never counted.
        Boolean includeItemFlag = false;
        //filter by status
        HashMap<String, Object> selectedFeaturesStatus = ( HashMap<String, Object> ) requestStr.get( "featuresStatus" );
        HashMap<String, Object> selectedStoryStatus = ( HashMap<String, Object> ) requestStr.get( "storyStatus" );
        //filter by issue type
        HashMap<String, Object> featuresIssueType = ( HashMap<String, Object> ) requestStr.get( "featuresIssueType" );
        HashMap<String, Object> storyIssueType = ( HashMap<String, Object> ) requestStr.get( "storyIssueType" );
        try {
            // Features must be passed through here before the stories under them: a story with a
            // parent is counted only if that parent was already put in includedFeaturesMap by the
            // feature branch below. A missing "type" throws, is caught, and the item is left out.
            if ( rawItem.get( "type" ).equals( Item.USER_STORY ) ) {
                //FILL LIST WITH EXCLUDED STORY BY ISSUE TYPE
                if ( ( ( PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) ) &&
                        ( PropertyValidator.isValid( storyIssueType ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) || ( PropertyValidator.isValid( storyIssueType.get( rawItem.get( "jiraIssueTypeId" ) ) ) ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( storyIssueType.get( rawItem.get( "tfsItemType" ) ) ) ) ) ) {
                    //skip story from count
                } else {
                    // Once a story status filter exists, a story with no status is also dropped,
                    // not just one whose status title is listed.
                    if ( ( PropertyValidator.isValid( selectedStoryStatus ) ) && ( !PropertyValidator.isValid( status ) || PropertyValidator.isValid( selectedStoryStatus.get( status.getTitle() ) ) ) ) {
                        //skip story from count
                    } else {
                        //NOT FOUND IN EXCLUDED FILTER DATA
                        if ( rawItem.get( "parent" ) == null
                                || includedFeaturesMap.containsKey( ( ( DBRef ) rawItem.get( "parent" ) ).getId().toString() ) ) {
                            includeItemFlag = true;
                        }

                    }

                }

            } else if ( rawItem.get( "type" ).equals( Item.FEATURE ) ) {
                //COLLECT INCLUDED FEATURES
                if ( ( ( PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) ) &&
                        ( PropertyValidator.isValid( featuresIssueType ) ) && ( ( !PropertyValidator.isValid( rawItem.get( "jiraIssueTypeId" ) ) ) || ( PropertyValidator.isValid( featuresIssueType.get( rawItem.get( "jiraIssueTypeId" ) ) ) ) ) &&
                        ( ( !PropertyValidator.isValid( rawItem.get( "tfsItemType" ) ) ) || ( PropertyValidator.isValid( featuresIssueType.get( rawItem.get( "tfsItemType" ) ) ) ) ) ) {
                    //skip feature from count
                } else {
                    if ( ( PropertyValidator.isValid( selectedFeaturesStatus ) ) && ( !PropertyValidator.isValid( status ) || PropertyValidator.isValid( selectedFeaturesStatus.get( status.getTitle() ) ) ) ) {
                        //skip feature from count
                    } else {
                        includeItemFlag = true;
                        // Keyed by the "_id" string, to match the parent DBRef id that stories are
                        // checked against.
                        includedFeaturesMap.put( rawItem.get( "_id" ).toString(), rawItem );
                    }

                }

            }

        } catch ( Exception e ) {
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return includeItemFlag;
    }

    /**
     * To filter cartype from list if exluded cartype present
     *
     * @param issueTypeMapByIdForUserSelection
     * @param cardTypeList
     * @return
     */
    private ArrayList<Object> filterCartTypes( HashMap<String, String> issueTypeMapByIdForUserSelection, ArrayList<Object> cardTypeList ) {
        ArrayList<Object> response = new ArrayList<>();
        try {
            // Works on a copy so the caller's issue type map is not changed.
            HashMap<String, String> copyOfCartTypeMap = new HashMap<>( issueTypeMapByIdForUserSelection );
            if ( PropertyValidator.isValid( cardTypeList ) ) {
                for ( int i = 0; i < cardTypeList.size(); i++ ) {
                    HashMap<String, String> cartType = ( HashMap<String, String> ) cardTypeList.get( i );
                    // A listed id is removed only if its title in the map is valid, so the result
                    // holds the selectable types that are not excluded.
                    if ( PropertyValidator.isValid( copyOfCartTypeMap.get( cartType.get( "id" ) ) ) ) {
                        copyOfCartTypeMap.remove( cartType.get( "id" ) );
                    }

                }

            }

            if ( PropertyValidator.isValid( copyOfCartTypeMap.keySet() ) ) {
                // Order follows HashMap iteration and is not fixed. For example, map {a:A, b:B,
                // c:C} and list [{id:b}] give [{id:a,title:A}, {id:c,title:C}] in either order.
                for ( String key : copyOfCartTypeMap.keySet() ) {
                    HashMap<String, String> temporaryMapToSaveData = new HashMap<>();
                    temporaryMapToSaveData.put( "id", key );
                    temporaryMapToSaveData.put( "title", copyOfCartTypeMap.get( key ) );
                    response.add( temporaryMapToSaveData );
                }
            }

        } catch ( Exception e ) {
            // On failure the entries built so far are returned.
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return response;
    }

    /**
     * To fetch exclude cart type,feature and story filter data
     *
     * @param session
     * @param issueTypeMapByIdForUserSelection
     * @return
     */
    private HashMap<String, Object> getExcludedItemsCalculation( Session session, HashMap<String, String> issueTypeMapByIdForUserSelection ) {
        HashMap<String, Object> response = new HashMap<>();
        // Empty defaults let callers read every key without a null check when nothing is stored or
        // the fetch fails.
        response.put( "cardType", new ArrayList<>() );
        response.put( "featuresStatus", new HashMap<>() );
        response.put( "storyStatus", new HashMap<>() );
        response.put( "featuresIssueType", new HashMap<>() );
        response.put( "storyIssueType", new HashMap<>() );
        try {
            HashMap<String, String> statsExclusionMap = new HashMap<>();
            statsExclusionMap.put( "sessionId", session.getId().toString() );
            statsExclusionMap.put( "viewType", EnumKendis.ALANYTICS_EXCLUDEITEMS_VIEWTYPE.getCode() );
            HashMap<String, Object> excludedFilterData = planService.fetchExcludedItems( statsExclusionMap );
            StatsExclusion statsExclusion = ( StatsExclusion ) excludedFilterData.get( "statsExclusion" );

            // All five entries are taken only when a card type exclusion is present. Otherwise
            // every default stays, even if status or issue type exclusions are stored. The other
            // four are copied as stored and replace the empty defaults.
            if ( PropertyValidator.isValid( statsExclusion ) && PropertyValidator.isValid( statsExclusion.getExcludedItems().get( "cardType" ) ) ) {
                response.put( "cardType", statsExclusion.getExcludedItems().get( "cardType" ) );
                response.put( "featuresStatus", statsExclusion.getExcludedItems().get( "featuresStatus" ) );
                response.put( "storyStatus", statsExclusion.getExcludedItems().get( "storyStatus" ) );
                response.put( "featuresIssueType", statsExclusion.getExcludedItems().get( "featuresIssueType" ) );
                response.put( "storyIssueType", statsExclusion.getExcludedItems().get( "storyIssueType" ) );
            }

        } catch ( Exception e ) {
            LOGGER.error( StringUtils.getTraceString( e ) );
        }

        return response;
    }

	@Override
	public HashMap<String, Object> getPiReport(String sessionId, Map<String, Object> requestStr) {
		HashMap<String, Object> response = new HashMap<>();
		try {

			HashMap<String, Object> dataFlags = (HashMap<String, Object>) requestStr.get("flagsForDataRequire");
			Session session = sessionRepository.findOne(sessionId);
			String currentSessionBoardId = (String) requestStr.get("currentSessionBoardId");

			SessionBoard activeSessionBoard = null;
			// The requested board is loaded only when its id is given and differs from the
			// session's active board. In every other case the session's active board is used.
			if (currentSessionBoardId != null && !currentSessionBoardId.equals(session.getActiveSessionBoard())) {
				activeSessionBoard = sessionBoardRepository.findOne(currentSessionBoardId);
			} else {
				activeSessionBoard = sessionBoardRepository.findOne(session.getActiveSessionBoard());
			}
			// The board goes into the response before anything else is computed, so it is present
			// even when a later step throws and the outer catch returns the partial map.
			response.put("SessionBoard", activeSessionBoard);
			String activeSessionBoardTitle = activeSessionBoard.getState().getTitle();

			HashMap<String, Object> featureMapById = new HashMap<>();
			HashMap<String, Object> previousStateFeatureMapById = new HashMap<>();

			// Check if previous state are required or not for active board
			HashMap<String, Object> getBoardPreviousStateMap = getBoardPreviousState(activeSessionBoard, session);
			// The returned sessionBoards list is read by position. Index 0 holds the board whose
			// items are reported as the current state. Index 1 is read only when prevState is
			// non-null and supplies the previous-state items.
			State prevState = (State) getBoardPreviousStateMap.get("prevState");
			SessionBoard prevSessionBoard = (SessionBoard) getBoardPreviousStateMap.get("prevSessionBoard");
			ArrayList<SessionBoard> sessionBoards = (ArrayList<SessionBoard>) getBoardPreviousStateMap
					.get("sessionBoards");
			String previousSessionBoardTitle = null;
			if (prevSessionBoard != null) {
				previousSessionBoardTitle = prevSessionBoard.getState().getTitle();
			}

			// get all statuses of the board
			HashMap<String, Object> getBoardAllStatusesMap = getBoardAllStatuses(session);
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) getBoardAllStatusesMap
					.get("statusMapById");

			// issue types of the board
			HashMap<String, String> issueTypeMapByIdForUserSelection = getIssueTypeOfTheBoard(session);

			// get all sprint and team for both state
			HashMap<String, Object> getSprintAndTeamsMapData = getSprintAndTeamsMap(activeSessionBoard,
					prevSessionBoard);

			HashMap<String, Container> containerMapById = (HashMap<String, Container>) getSprintAndTeamsMapData
					.get("containerMapById");
			HashMap<String, Team> teamMapById = (HashMap<String, Team>) getSprintAndTeamsMapData.get("teamMapById");
			HashMap<String, Object> teamItemById = (HashMap<String, Object>) getSprintAndTeamsMapData
					.get("teamItemById");
			List<Container> activeSessionContainers = (List<Container>) getSprintAndTeamsMapData
					.get("activeSessionContainers");
			List<Team> activeSessionTeams = (List<Team>) getSprintAndTeamsMapData.get("activeSessionTeams");

			// get All rawItems to do the calculation
			List<DBObject> previousStateItems = null;
			List<DBObject> previousStateItemsWithUserSelectedCartType = null;
			List<DBObject> rawItems = null;

			// exclusion settings and user selected card types
			HashMap<String, Object> statsExclusionData = new HashMap<String, Object>();
			ArrayList<Object> userSelectedCartType = new ArrayList<>();
			// Exclusion settings and card types are fetched only when "notFeatchExcludeItemData"
			// is not set. Otherwise statsExclusionData stays an empty map and userSelectedCartType
			// stays an empty list.
			if (!PropertyValidator.isValid(dataFlags.get("notFeatchExcludeItemData"))) {
				statsExclusionData = getExcludedItemsCalculation(session, issueTypeMapByIdForUserSelection);
				userSelectedCartType = filterCartTypes(issueTypeMapByIdForUserSelection,
						(ArrayList<Object>) statsExclusionData.get("cardType"));
			}

			// Card-type filtering applies only to analytics calls with at least one selected card
			// type. It fills both rawItems and the filtered previous-state list, and it skips the
			// unfiltered load below.
			if (dataFlags.get("callFromAnalyticsFlag") != null && userSelectedCartType.size() > 0) {

				HashMap<String, Object> functionParametersForFetchDataOnCartType = new HashMap<String, Object>();
				functionParametersForFetchDataOnCartType.put("sessionBoards", sessionBoards);
				functionParametersForFetchDataOnCartType.put("requestStr", userSelectedCartType);
				functionParametersForFetchDataOnCartType.put("prevState", prevState);
				functionParametersForFetchDataOnCartType.put("tenant", session.getTenant());

				HashMap<String, Object> rawItemsOfBothState = featchDataOnTheBaseOfUserSelectedCartType(
						functionParametersForFetchDataOnCartType);
				rawItems = (List<DBObject>) rawItemsOfBothState.get("rawItems");
				previousStateItemsWithUserSelectedCartType = (List<DBObject>) rawItemsOfBothState
						.get("previousStateItems");
			}

			HashMap<String, Object> unplannedFeatures = new HashMap<String, Object>();
			HashMap<String, Object> unplannedStories = new HashMap<String, Object>();
			HashMap<String, Object> unplannedData = new HashMap<String, Object>();
			unplannedData.put("unplannedFeatures", unplannedFeatures);
			unplannedData.put("unplannedStories", unplannedStories);

			int totalNumberofFeatures = 0;
			int totalNumberofStories = 0;
			int backlogItemsInPlanningCount = 0;
			HashMap<String, Object> featureMapByStatus = new HashMap<String, Object>();
			HashMap<String, Object> storiesMayByStatus = new HashMap<String, Object>();
			HashMap<String, Integer> featuresCompletion = new HashMap<String, Integer>();
			HashMap<String, Integer> storyCompletion = new HashMap<String, Integer>();
			HashMap<String, Double> storyPointsCompletion = new HashMap<String, Double>();
			ArrayList<Object> storiesAddedInTracking = new ArrayList<Object>();
			ArrayList<Object> featuresAddedInTracking = new ArrayList<Object>();
			double numberOfStoryPointsAddedInTrakingState = 0;
			double totalNumberofStoryPoints = 0;
			int numberOfStoriesAddedInTrakingState = 0;
			int trackingFeaturesCount = 0;

			ArrayList<Object> featureChangeSprint = new ArrayList<Object>();
			ArrayList<Object> storyChangeSprint = new ArrayList<Object>();
			int featuresChanged = 0;
			int storiesChanged = 0;

			// Varib to store the items links and jiraDependencies
			ArrayList<String> curentStateItemsLinks = new ArrayList<String>();
			ArrayList<String> curentStatejiraDependencies = new ArrayList<String>();

			HashMap<String, DBObject> itemsById = new HashMap<String, DBObject>();
			HashMap<String, DBObject> currentStateItemsMapByTeamContainerIdsForDependencies = new HashMap<String, DBObject>();

			HashMap<String, Object> itemTeamAndSprintMapByItemId = new HashMap<String, Object>();
			HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble = new HashMap<String, Object>();

			HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = new HashMap<String, Object>();
			HashMap<String, Object> previousStateMapForCheckingNoTeamAndSprintComesDouble = new HashMap<String, Object>();

			// story details of the current state
			ArrayList<Object> storiesDetailsCurrentState = new ArrayList<Object>();
			HashMap<String, Object> currentStateItemMapById = new HashMap<String, Object>();

			// previousstate data
			HashMap<String, Object> previousStateItemMapById = new HashMap<String, Object>();
			ArrayList<Object> storiesDetailsPreviousState = new ArrayList<Object>();

			// features of the current state that are also present in the previous state
			Set<Object> featuresPresentInBacklog = new HashSet<Object>();
			Map<String, Object> featuresPresentInBacklogMapById = new HashMap<String, Object>();

			// items varib for previousState
			ArrayList<String> previousStateItemsLinks = new ArrayList<String>();
			ArrayList<String> previousStatejiraDependencies = new ArrayList<String>();

			// story point changes between the two states
			HashMap<String, Object> changeOfStoryPointsInCurrentAndPreviousStateOfStory = new HashMap<String, Object>();

			// get the effort for team by sprint in previous board state
			HashMap<String, Object> teamBySprintPreviousLoad = new HashMap<String, Object>();

			// items of the active board
			if (rawItems == null) {
				// This runs when no card-type fetch filled rawItems. It loads every item of the
				// board at index 0.
				rawItems = getPiReportItemsSorted(sessionBoards.get(0));
			}

			// items of the previous board if a previous state exists
			if (prevState != null) {
				// previousStateItems is assigned nowhere before this point, so the previous
				// board's items are always loaded here in full. The card-type filtered list is
				// kept separately in previousStateItemsWithUserSelectedCartType.
				if (previousStateItems == null) {
					previousStateItems = getPiReportItemsSorted(sessionBoards.get(1));

					// store the previous state items for all if userSelectedCartType equals to 0
					if (!PropertyValidator.isValid(previousStateItemsWithUserSelectedCartType)
							&& !PropertyValidator.isValid(userSelectedCartType)) {
						// When neither a filtered previous list nor a card-type selection exists,
						// the filtered list falls back to the full previous list. The
						// previous-state calculation then receives a populated list instead of
						// null.
						previousStateItemsWithUserSelectedCartType = previousStateItems;
					}
				}
			}

			ArrayList<ObjectId> currentStateTeamContainersIds = new ArrayList<ObjectId>();
			HashMap<String, Object> currentStateItemsMapById = new HashMap<String, Object>();
			HashMap<String, Object> currentStateProcessedItemsMapByIds = new HashMap<>();
			// get all current state teamContainerIds from items
			if (rawItems != null) {
				for (DBObject rawItem : rawItems) {
					// Stories whose storyPoints fails PropertyValidator.isValid get 0d. The later
					// sums parse storyPoints with Double.valueOf(String.valueOf(...)), which
					// cannot parse a missing value.
					if (rawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid(rawItem.get("storyPoints"))) {
							rawItem.put("storyPoints", 0d);
						}
					}
					// Every raw item is indexed here, including items later dropped by the
					// exclusion check. Parent lookups and deliveryVariations can therefore still
					// resolve an excluded parent. The map holds the same DBObject instances, so
					// later edits to an item show through it.
					rawItem.put("id", String.valueOf(rawItem.get("_id")));
					currentStateItemsMapById.put(String.valueOf(rawItem.get("_id")), rawItem);

					if (rawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");

						if (TeamsContainer.size() > 0) {
							// teamContainers holds DBRefs. Their ids are gathered from all items
							// so the containers can be loaded in one getTeamContainer call. The
							// same id may be added more than once.
							List<DBRef> teamContRef = (List<DBRef>) rawItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								currentStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
				}
			}

			// get previousState team container ids
			HashMap<String, Object> previousStateItemsMapBy_Ids_OR_OriginItemId = new HashMap<String, Object>();
			HashMap<String, Object> previousStateItemsMapByIdsOnly = new HashMap<String, Object>();
			ArrayList<ObjectId> previousStateTeamContainersIds = new ArrayList<ObjectId>();
			if (previousStateItems != null) {
				for (DBObject previousRawItem : previousStateItems) {
					if (previousRawItem.get("type").equals(Item.USER_STORY)) {
						if (!PropertyValidator.isValid(previousRawItem.get("storyPoints"))) {
							previousRawItem.put("storyPoints", 0d);
						}
					}
					if (previousRawItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) previousRawItem.get("teamContainers");

						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = (List<DBRef>) previousRawItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								previousStateTeamContainersIds.add(new ObjectId(String.valueOf(tcRef.getId())));
							}
						}
					}
					// The map keyed only by _id serves parent lookups, because a story's parent
					// DBRef carries the parent's _id.
					previousStateItemsMapByIdsOnly.put(String.valueOf(previousRawItem.get("_id")), previousRawItem);
					// The matching map uses originItemId when present, otherwise _id. If two
					// previous items share a key, the later item in the list wins.
					if (previousRawItem.get("originItemId") != null) {
						previousStateItemsMapBy_Ids_OR_OriginItemId
								.put(String.valueOf(previousRawItem.get("originItemId")), previousRawItem);
					} else if (previousRawItem.get("_id") != null) {
						previousStateItemsMapBy_Ids_OR_OriginItemId.put(String.valueOf(previousRawItem.get("_id")),
								previousRawItem);
					}
				}
			}

			// load the team containers of both states
			List<DBObject> previousStateTeamContainers = getTeamContainer(previousStateTeamContainersIds);
			List<DBObject> currentStateTeamContainers = getTeamContainer(currentStateTeamContainersIds);
			HashMap<String, Object> previousStateTeamContainersMapById = new HashMap<String, Object>();
			HashMap<String, Object> currentStateTeamContainersMapById = new HashMap<String, Object>();

			// A single loop runs over the longer of the two container lists and indexes both by
			// _id. For example, 3 current and 5 previous containers give 5 passes, and the current
			// side is skipped at i = 3 and i = 4.
			int sizeForTeamContainersLoop = 0;
			if (currentStateTeamContainers.size() > previousStateTeamContainers.size()) {
				sizeForTeamContainersLoop = currentStateTeamContainers.size();
			} else {
				sizeForTeamContainersLoop = previousStateTeamContainers.size();
			}

			for (int i = 0; i < sizeForTeamContainersLoop; i++) {

				if (previousStateTeamContainers.size() > i) {
					DBObject previousTeamContainer = previousStateTeamContainers.get(i);
					previousStateTeamContainersMapById.put(String.valueOf(previousTeamContainer.get("_id")),
							previousTeamContainer);
				}

				if (currentStateTeamContainers.size() > i) {
					DBObject currentTeamContainer = currentStateTeamContainers.get(i);
					currentStateTeamContainersMapById.put(String.valueOf(currentTeamContainer.get("_id")),
							currentTeamContainer);
				}
			}

			if (rawItems != null) {
				HashMap<String, Object> includedFeaturesMap = new HashMap<String, Object>();
				for (DBObject rawItem : rawItems) {
					try {

						DBRef statusRef = (DBRef) rawItem.get("status");
						Status status = null;
						if (PropertyValidator.isValid(statusRef)) {
							String statusId = String.valueOf(statusRef.getId());
							status = statusMapById.get(statusId);
						}

						// Items with no status ref, or whose status is not in statusMapById, get
						// an unsaved "Misc" status. That status has no id, so the trimmed status
						// below carries a null _id.
						if (!PropertyValidator.isValid(status)) {
							Status newStatus = new Status();
							newStatus.setTitle("Misc");
							newStatus.setCategory("Misc");
							newStatus.setColor("#7c50b1");
							status = newStatus;
						}

						// The same includedFeaturesMap is passed for every item in this loop.
						// Whatever it records for one item is visible when later items are
						// checked, so the item order from getPiReportItemsSorted can matter.
						Boolean includeItemFlag = checkExcludeItemsStatus(rawItem, status, statsExclusionData,
								includedFeaturesMap);

						if (includeItemFlag) {

							if (rawItem.get("type").equals(Item.USER_STORY)) {
								totalNumberofStories++;
							} else if (rawItem.get("type").equals(Item.FEATURE)) {
								totalNumberofFeatures++;
							}

							if (rawItem.get("type").equals(Item.USER_STORY)) {
								if (!PropertyValidator.isValid(rawItem.get("storyPoints"))) {
									rawItem.put("storyPoints", 0d);
								}
							}

							// Converting status object into trimmedStatus
							HashMap<String, Object> trimmedStatus = new HashMap<String, Object>();
							trimmedStatus.put("title", status.getTitle());
							trimmedStatus.put("category", status.getCategory());
							trimmedStatus.put("_id", status.getId());
							// After this line the item's "status" is a plain map rather than a
							// DBRef. Code that casts "status" to DBRef must run before this point
							// or read it from somewhere else.
							rawItem.put("status", trimmedStatus);

							itemsById.put(String.valueOf(rawItem.get("_id")), rawItem);

							// get the links of the items
							if (dataFlags.get("Dependencies") != null) {
								// The link and dependency lists are filled only under the
								// "Dependencies" flag. The sprintDependencies and
								// boardDependencies sections read these lists, so they come back
								// empty without that flag.
								storeItemsKendisAndJiraDependencies(rawItem, curentStateItemsLinks,
										curentStatejiraDependencies);
							}

							boolean checkTeamContainersExistInDB = false;
							ArrayList<TeamContainer> currentTeamContainers = new ArrayList<TeamContainer>();
							List<DBObject> TeamsContainer = (List<DBObject>) rawItem.get("teamContainers");
							// Items with at least one team container are treated as planned. Items
							// with none fall to the else branch and are reported as unplanned.
							if (rawItem.get("teamContainers") != null && TeamsContainer.size() > 0) {

								ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
								List<DBRef> teamContRef = (List<DBRef>) rawItem.get("teamContainers");
								for (int j = 0; j < teamContRef.size(); j++) {
									DBRef tcRef = teamContRef.get(j);
									DBObject tcObject = (DBObject) currentStateTeamContainersMapById
											.get(String.valueOf(tcRef.getId()));

									if (PropertyValidator.isValid(tcObject)) {

										DBRef teamRef = (DBRef) tcObject.get("team");
										DBRef containerRef = (DBRef) tcObject.get("container");
										if (PropertyValidator.isValid(teamRef)
												&& PropertyValidator.isValid(containerRef)) {

											TeamContainer teamContainer = new TeamContainer();
											teamContainer.setId(String.valueOf(tcObject.get("_id")));
											Team team = teamMapById.get(String.valueOf(teamRef.getId()));
											Container container = containerMapById
													.get(String.valueOf(containerRef.getId()));
											// tcs receives an entry for every ref that has both
											// team and container refs, even when either lookup
											// returned null. currentTeamContainers below holds
											// only fully resolved pairs.
											tcs.add(new TeamContainer(team, container));

											// tracking the sprint where the items is present for the teams
											rawItem.put("sprint_" + container.getId(), true);

											// Only when both team and container resolve does the
											// item count as planned for completion data, get
											// indexed by team-container id for dependencies, and
											// feed team and sprint totals.
											if (PropertyValidator.isValid(container)
													&& PropertyValidator.isValid(team)) {
												teamContainer.setTeam(team);
												teamContainer.setContainer(container);
												currentTeamContainers.add(teamContainer);
												checkTeamContainersExistInDB = true;

												currentStateItemsMapByTeamContainerIdsForDependencies
														.put(String.valueOf(tcObject.get("_id")), rawItem);

												getItemTeamAndSprint(rawItem, team, container,
														itemTeamAndSprintMapByItemId,
														mapForCheckingNoTeamAndSprintComesDouble, status);

												// get sprint details
												HashMap<String, Object> getTeamForSprintDetailes = (HashMap<String, Object>) teamItemById
														.get(team.getId());
												HashMap<String, Object> allSprintDetailes = (HashMap<String, Object>) getTeamForSprintDetailes
														.get("sprintDetailes");
												// A team's sprint details may lack this container.
												// In that case
												// calculationForNoItemSprintInSelectedTeam is run
												// over the active containers before the entry is
												// read on the next statement.
												if (allSprintDetailes.get(String.valueOf(container.getId())) == null) {
													calculationForNoItemSprintInSelectedTeam(allSprintDetailes,
															activeSessionContainers);

												}

												// single sprint details of the team
												HashMap<String, Object> getItemSprint = (HashMap<String, Object>) allSprintDetailes
														.get(String.valueOf(container.getId()));

												// team data calculation
												calculationForTeamAndSprint(status, rawItem, getItemSprint);

												// Item State Details for teams
												if (rawItem.get("type").equals(Item.FEATURE)) {
													// Team details by board state are gathered only for
													// features, and only under the
													// "allTeamsDetailByBoardState" flag.
													if (dataFlags.get("allTeamsDetailByBoardState") != null) {
														calculationForTeamsDataByStateOfBoard("currentState", status,
																rawItem, teamItemById, itemTeamAndSprintMapByItemId,
																team, currentStateItemMapById);
													}
												}
											}
										}
									}
								}

								// item details by status and item type
								HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
										itemTeamAndSprintMapByItemId, status);

								if (rawItem.get("type").equals(Item.USER_STORY)) {
									DBRef parentId = (DBRef) rawItem.get("parent");
									if (PropertyValidator.isValid(parentId)
											&& PropertyValidator.isValid(parentId.getId())) {

										// A parent is resolved only if it is among this board's
										// raw items. Parents that live on other boards leave the
										// parent fields unset.
										if (currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {

											DBObject parentItem = (DBObject) currentStateItemsMapById
													.get(String.valueOf(parentId.getId()));

											HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
											getItemDetailsInMap.put("parentkey", itemkey.get("key"));
											getItemDetailsInMap.put("parentkeyType", itemkey.get("keyType"));
											getItemDetailsInMap.put("parentkeyLink", itemkey.get("keyLink"));

											getItemDetailsInMap.put("parentDetails", parentItem.get("title"));

											getItemDetailsInMap.put("parentTfsId", parentItem.get("tfsId"));
											getItemDetailsInMap.put("parentTfsURL", parentItem.get("tfsURL"));
											getItemDetailsInMap.put("parentTfsApiURL",
													parentItem.get("tfsApiURL"));
											getItemDetailsInMap.put("parentTfsProjectId",
													parentItem.get("tfsProjectId"));
											getItemDetailsInMap.put("parentTfsProject",
													parentItem.get("tfsProject"));
											getItemDetailsInMap.put("parentTfsItemType",
													parentItem.get("tfsItemType"));
											getItemDetailsInMap.put("parentTfsItemTypeIcon",
													parentItem.get("tfsItemTypeIcon"));
											getItemDetailsInMap.put("parentTfsFilter", parentItem.get("tfsFilter"));
											getItemDetailsInMap.put("parentTfsAreaPath",
													parentItem.get("tfsAreaPath"));
											getItemDetailsInMap.put("parentTfsIterationPath",
													parentItem.get("tfsIterationPath"));

											getItemDetailsInMap.put("parentJiraKey", parentItem.get("jiraKey"));
											getItemDetailsInMap.put("parentJiraId", parentItem.get("jiraId"));
											getItemDetailsInMap.put("parentJiraFilter",
													parentItem.get("jiraFilter"));
											getItemDetailsInMap.put("parentJiraProjectKey",
													parentItem.get("jiraProjectKey"));
											getItemDetailsInMap.put("parentJiraIssueTypeId",
													parentItem.get("jiraIssueTypeId"));

										}
									}
									storiesDetailsCurrentState.add(getItemDetailsInMap);
								}

								// Copies are stored so that later puts on getItemDetailsInMap do
								// not change the stored entries. The same item may be stored under
								// both its _id and its originItemId.
								currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")),
										new HashMap<String, Object>(getItemDetailsInMap));
								if (rawItem.get("originItemId") != null) {
									currentStateItemMapById.put(String.valueOf(rawItem.get("originItemId")),
											new HashMap<String, Object>(getItemDetailsInMap));
									
									// also keyed by the origin item id
									currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")),
											new HashMap<String, Object>(getItemDetailsInMap));
								} else if (rawItem.get("_id") != null) {
									currentStateItemMapById.put(String.valueOf(rawItem.get("_id")),
											new HashMap<String, Object>(getItemDetailsInMap));
								} else if (rawItem.get("duplicateOfId") != null) {
									// This key is reached only when the item has neither
									// originItemId nor _id.
									currentStateItemMapById.put(String.valueOf(rawItem.get("duplicateOfId")),
											new HashMap<String, Object>(getItemDetailsInMap));
								}

								// The previous-state comparison for planned items needs both a
								// previous state and the "previousStateRequire" flag. Scope change
								// additionally needs "scopeChange".
								if (prevState != null) {
									if (dataFlags.get("previousStateRequire") != null) {
										if (dataFlags.get("scopeChange") != null) {

											HashMap<String, Object> boardScopChangeDataForFunction = new HashMap<String, Object>();
											boardScopChangeDataForFunction.put("rawItem", rawItem);
											boardScopChangeDataForFunction.put("storiesAddedInTracking",
													storiesAddedInTracking);
											boardScopChangeDataForFunction.put("getItemDetailsInMap",
													new HashMap<String, Object>(getItemDetailsInMap));
											boardScopChangeDataForFunction.put("featuresAddedInTracking",
													featuresAddedInTracking);
											boardScopChangeDataForFunction.put(
													"previousStateItemsMapBy_Ids_OR_OriginItemId",
													previousStateItemsMapBy_Ids_OR_OriginItemId);
											// The running totals are primitives, so they are
											// passed in and read back from the returned map after
											// each item.
											HashMap<String, Object> boardScopChangeCounts = getBoardScopeChangeData(
													boardScopChangeDataForFunction, totalNumberofStoryPoints,
													numberOfStoryPointsAddedInTrakingState,
													numberOfStoriesAddedInTrakingState, trackingFeaturesCount);
											// Unboxing casts require the returned values to be
											// Double for the story point totals and Integer for
											// the counts. Any other boxed type throws
											// ClassCastException and drops this item through the
											// per-item catch.
											totalNumberofStoryPoints = (double) boardScopChangeCounts
													.get("totalNumberofStoryPoints");
											numberOfStoryPointsAddedInTrakingState = (double) boardScopChangeCounts
													.get("numberOfStoryPointsAddedInTrakingState");
											numberOfStoriesAddedInTrakingState = (int) boardScopChangeCounts
													.get("numberOfStoriesAddedInTrakingState");
											trackingFeaturesCount = (int) boardScopChangeCounts
													.get("trackingFeaturesCount");

										}
										DBObject previousItem = null;
										boolean checkItemAvailable = false;
										// Matching tries originItemId first, then _id, against the
										// map keyed by previous originItemId or _id. This finds
										// items that were copied from the previous board as well
										// as items shared by id.
										if (PropertyValidator.isValid(rawItem.get("originItemId"))
												&& previousStateItemsMapBy_Ids_OR_OriginItemId
														.get(String.valueOf(rawItem.get("originItemId"))) != null) {
											checkItemAvailable = true;
											previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
													.get(String.valueOf(rawItem.get("originItemId")));

										} else if (previousStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(rawItem.get("_id"))) != null) {
											checkItemAvailable = true;
											previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
													.get(String.valueOf(rawItem.get("_id")));
										}

										if (checkItemAvailable) {

											ArrayList<TeamContainer> previousTeamContainers = new ArrayList<TeamContainer>();
											if (previousItem != null && previousItem.get("teamContainers") != null) {

												List<DBRef> previousTeamContainersRef = (List<DBRef>) previousItem
														.get("teamContainers");
												for (int k = 0; k < previousTeamContainersRef.size(); k++) {

													DBRef tcRef = previousTeamContainersRef.get(k);
													if (PropertyValidator.isValid(tcRef)
															&& PropertyValidator.isValid(tcRef.getId())) {

														DBObject tcObject = (DBObject) previousStateTeamContainersMapById
																.get(String.valueOf(tcRef.getId()));

														if (PropertyValidator.isValid(tcObject)) {
															DBRef containerRef = (DBRef) tcObject.get("container");
															DBRef teamRef = (DBRef) tcObject.get("team");

															if (PropertyValidator.isValid(teamRef)
																	&& PropertyValidator.isValid(containerRef)) {

																TeamContainer teamContainer = new TeamContainer();
																teamContainer.setId(String.valueOf(tcObject.get("_id")));

																Container container = containerMapById
																		.get(String.valueOf(containerRef.getId()));
																Team team = teamMapById
																		.get(String.valueOf(teamRef.getId()));
																teamContainer.setContainer(container);
																// Previous team containers carry only the container,
																// not the team. They are the "previous" side handed
																// to deliveryVariations.
																previousTeamContainers.add(teamContainer);

																if (PropertyValidator.isValid(team)
																		&& PropertyValidator.isValid(container)) {
																	// teamBySprintPreviousLoad is nested as team id,
																	// then sprint key, then {"previousStateLoad": sum}.
																	// For example, two previous stories of 3 and 5
																	// points in the same team and sprint give 8.0.
																	if (!teamBySprintPreviousLoad
																			.containsKey(String.valueOf(team.getId()))) {
																		HashMap<String, Object> teamBySprintMapForLoad = new HashMap<String, Object>();
																		teamBySprintPreviousLoad.put(
																				String.valueOf(team.getId()),
																				teamBySprintMapForLoad);
																	}
																	HashMap<String, Object> teamBySprintMapForLoad = (HashMap<String, Object>) teamBySprintPreviousLoad
																			.get(String.valueOf(team.getId()));

																	// The sprint key is the container's originItemId
																	// when valid, otherwise its id. This lets sprints
																	// copied between boards share one load entry.
																	if (PropertyValidator
																			.isValid(container.getOriginItemId())
																			&& !teamBySprintMapForLoad.containsKey(
																					String.valueOf(container.getOriginItemId()))) {
																		HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																		sprintMapForLoad.put("previousStateLoad",
																				0.0);
																		teamBySprintMapForLoad.put(String
																				.valueOf(container
																						.getOriginItemId()),
																				sprintMapForLoad);

																	} else if (PropertyValidator
																			.isValid(container.getId())
																			&& !teamBySprintMapForLoad.containsKey(
																					String.valueOf(container.getId()))) {
																		HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																		sprintMapForLoad.put("previousStateLoad",
																				0.0);
																		teamBySprintMapForLoad.put(String.valueOf(
																				container.getId()),
																				sprintMapForLoad);
																	}

																	// calculation for the the load for team by sprint
																	HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
																	if (PropertyValidator
																			.isValid(container.getOriginItemId())) {
																		sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																				.get(String.valueOf(
																						container.getOriginItemId()));
																	} else if (PropertyValidator
																			.isValid(container.getId())) {
																		sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																				.get(String
																						.valueOf(container.getId()));
																	}

																	// Only stories add to the load. It is added once for
																	// each of the previous item's team containers that
																	// resolves.
																	if (previousItem.get("type")
																			.equals(Item.USER_STORY)) {

																		if (previousItem
																				.get("storyPoints") != null) {
																			sprintMapForLoad.put("previousStateLoad",
																					Double.valueOf(String.valueOf(
																							sprintMapForLoad.get(
																									"previousStateLoad")))
																							+ Double.valueOf(String
																									.valueOf(previousItem
																											.get("storyPoints"))));
																		}

																	}

																}

																// The previous item's team and sprint are recorded
																// with the current item's status.
																getItemTeamAndSprint(previousItem, team, container,
																		previousStateItemTeamAndSprintMapByItemId,
																		previousStateMapForCheckingNoTeamAndSprintComesDouble,
																		status);

																// change of story points between the two states of the item
																getDifferenceOfStoryPointsByStateOfItemMapByItemId(
																		rawItem, previousItem,
																		changeOfStoryPointsInCurrentAndPreviousStateOfStory);
															}
														}
													}
												}
												// item details of the previous state feature and story
												HashMap<String, Object> getPreviousStateItemDetailsInMap = putItemDetailsInMap(
														previousItem, previousStateItemTeamAndSprintMapByItemId,
														status);

												if (previousItem.get("type").equals(Item.USER_STORY)) {
													DBRef parentId = (DBRef) previousItem.get("parent");
													if (PropertyValidator.isValid(parentId)
															&& PropertyValidator.isValid(parentId.getId())) {

														if (previousStateItemsMapByIdsOnly
																.get(String.valueOf(parentId.getId())) != null) {

															DBObject parentItem = (DBObject) previousStateItemsMapByIdsOnly
																	.get(String.valueOf(parentId.getId()));

															HashMap<String, String> itemkey = getItemJirsOrTFSKey(
																	parentItem);
															getPreviousStateItemDetailsInMap.put("parentkey",
																	itemkey.get("key"));
															getPreviousStateItemDetailsInMap.put("parentkeyType",
																	itemkey.get("keyType"));
															getPreviousStateItemDetailsInMap.put("parentkeyLink",
																	itemkey.get("keyLink"));

															getPreviousStateItemDetailsInMap.put("parentDetails",
																	parentItem.get("title"));

															getPreviousStateItemDetailsInMap.put("parentTfsId",
																	parentItem.get("tfsId"));
															getPreviousStateItemDetailsInMap.put("parentTfsURL",
																	parentItem.get("tfsURL"));
															getPreviousStateItemDetailsInMap.put("parentTfsApiURL",
																	parentItem.get("tfsApiURL"));
															getPreviousStateItemDetailsInMap.put("parentTfsProjectId",
																	parentItem.get("tfsProjectId"));
															getPreviousStateItemDetailsInMap.put("parentTfsProject",
																	parentItem.get("tfsProject"));
															getPreviousStateItemDetailsInMap.put("parentTfsItemType",
																	parentItem.get("tfsItemType"));
															getPreviousStateItemDetailsInMap.put(
																	"parentTfsItemTypeIcon",
																	parentItem.get("tfsItemTypeIcon"));
															getPreviousStateItemDetailsInMap.put("parentTfsFilter",
																	parentItem.get("tfsFilter"));
															getPreviousStateItemDetailsInMap.put("parentTfsAreaPath",
																	parentItem.get("tfsAreaPath"));
															getPreviousStateItemDetailsInMap.put(
																	"parentTfsIterationPath",
																	parentItem.get("tfsIterationPath"));

															getPreviousStateItemDetailsInMap.put("parentJiraKey",
																	parentItem.get("jiraKey"));
															getPreviousStateItemDetailsInMap.put("parentJiraId",
																	parentItem.get("jiraId"));
															getPreviousStateItemDetailsInMap.put("parentJiraFilter",
																	parentItem.get("jiraFilter"));
															getPreviousStateItemDetailsInMap.put(
																	"parentJiraProjectKey",
																	parentItem.get("jiraProjectKey"));
															getPreviousStateItemDetailsInMap.put(
																	"parentJiraIssueTypeId",
																	parentItem.get("jiraIssueTypeId"));

														}
													}
												}

												// Each previous-state entry starts with Estimate and
												// doneStoryPoint at 0. Features are keyed by
												// originItemId, or by _id when it is absent.
												HashMap<String, Object> obj = new HashMap<String, Object>(
														getPreviousStateItemDetailsInMap);
												obj.put("Estimate", 0);
												obj.put("doneStoryPoint", 0);

												if (previousItem.get("type").equals(Item.FEATURE)) {

													if (previousItem.get("originItemId") != null) {
														previousStateFeatureMapById.put(
																String.valueOf(previousItem.get("originItemId")), obj);
													} else {
														previousStateFeatureMapById
																.put(String.valueOf(previousItem.get("_id")), obj);
													}

												} else if (previousItem.get("type").equals(Item.USER_STORY)) {

													DBRef currentparent = (DBRef) previousItem.get("parent");
													if (PropertyValidator.isValid(currentparent)
															&& PropertyValidator.isValid(currentparent.getId())) {

														DBObject previousStateStoryParentItem = (DBObject) previousStateItemsMapByIdsOnly
																.get(String.valueOf(currentparent.getId()));

														if (PropertyValidator.isValid(previousStateStoryParentItem)) {

															// A story puts its own entry under its parent's key
															// only if nothing is there yet. The order of items
															// in previousStateItems therefore decides which
															// object holds the parent's key.
															if (previousStateStoryParentItem
																	.get("originItemId") != null
																	&& previousStateFeatureMapById.get(String
																			.valueOf(previousStateStoryParentItem
																					.get("originItemId"))) == null) {
																previousStateFeatureMapById.put(String
																		.valueOf(previousStateStoryParentItem
																				.get("originItemId")), obj);
															} else if (previousStateStoryParentItem
																	.get("originItemId") == null
																	&& previousStateFeatureMapById
																			.get(String.valueOf(
																					previousStateStoryParentItem
																							.get("_id"))) == null) {
																previousStateFeatureMapById
																		.put(String.valueOf(
																				previousStateStoryParentItem.get("_id")),
																				obj);
															}

															HashMap<String, Object> getpreviousfeatureStoriesData = new HashMap<String, Object>();
															if (previousStateStoryParentItem.get("originItemId") != null) {
																getpreviousfeatureStoriesData = (HashMap<String, Object>) previousStateFeatureMapById
																		.get(String.valueOf(previousStateStoryParentItem
																				.get("originItemId")));
															} else {
																getpreviousfeatureStoriesData = (HashMap<String, Object>) previousStateFeatureMapById
																		.get(String.valueOf(
																				previousStateStoryParentItem.get("_id")));
															}

															// Story points add to the parent entry's Estimate.
															// For example, stories of 2 and 3 points under one
															// parent raise it from 0 to 5.0.
															if (previousItem.get("storyPoints") != null) {

																getpreviousfeatureStoriesData.put("Estimate",
																		Double.valueOf(String.valueOf(
																				getpreviousfeatureStoriesData
																						.get("Estimate")))
																				+ Double.valueOf(String.valueOf(
																						previousItem.get("storyPoints"))));

															}
														}
													}
												}
											}

										
											// The changed counts are ints, so they travel through
											// the map and are read back after each call. The same
											// Integer unboxing rule as for the scope totals
											// applies.
											if (dataFlags.get("deliveryVariations") != null) {

												HashMap<String, Object> variationFunctionDataMap = new HashMap<String, Object>();
												variationFunctionDataMap.put("currentTeamContainers",
														currentTeamContainers);
												variationFunctionDataMap.put("previousTeamContainers",
														previousTeamContainers);
												variationFunctionDataMap.put("featureChangeSprint", featureChangeSprint);
												variationFunctionDataMap.put("storyChangeSprint", storyChangeSprint);
												variationFunctionDataMap.put("itemTeamAndSprintMapByItemId",
														itemTeamAndSprintMapByItemId);
												variationFunctionDataMap.put(
														"previousStateItemTeamAndSprintMapByItemId",
														previousStateItemTeamAndSprintMapByItemId);

												variationFunctionDataMap.put("itemKey", getItemJirsOrTFSKey(rawItem));
												variationFunctionDataMap.put("rawItem", rawItem);
												variationFunctionDataMap.put("previousItem", previousItem);
												variationFunctionDataMap.put("status", status);
												variationFunctionDataMap.put("featuresChanged", featuresChanged);
												variationFunctionDataMap.put("storiesChanged", storiesChanged);
												variationFunctionDataMap.put("currentStateItemsMapById",
														currentStateItemsMapById);

												HashMap<String, Object> changeOfFeatureAndStoryCountOfvariation = deliveryVariations(
														variationFunctionDataMap);
												storiesChanged = (int) changeOfFeatureAndStoryCountOfvariation
														.get("storiesChanged");
												featuresChanged = (int) changeOfFeatureAndStoryCountOfvariation
														.get("featuresChanged");
											}
										}

									}
								}
								// Completion and status-table data count only items with at least
								// one fully resolved team and container.
								if (dataFlags.get("completionGraphWithPopupData") != null
										|| dataFlags.get("boardStateStatusTable") != null) {
									if (checkTeamContainersExistInDB) {
										HashMap<String, Object> itemByStatusFunctionData = new HashMap<String, Object>();
										itemByStatusFunctionData.put("itemDetailes",
												new HashMap<String, Object>(getItemDetailsInMap));
										itemByStatusFunctionData.put("status", status);
										itemByStatusFunctionData.put("featureMapByStatus", featureMapByStatus);
										itemByStatusFunctionData.put("featuresCompletion", featuresCompletion);
										itemByStatusFunctionData.put("featureMapById", featureMapById);
										itemByStatusFunctionData.put("storyCompletion", storyCompletion);
										itemByStatusFunctionData.put("storiesMayByStatus", storiesMayByStatus);
										itemByStatusFunctionData.put("storyPointsCompletion", storyPointsCompletion);

										getItemDataMapByItemStatus(itemByStatusFunctionData, rawItem);
									}
								}

								// "_teamContainers" holds the pairs built from the refs, including
								// pairs whose team or container lookup returned null.
								rawItem.put("_teamContainers", tcs);

							} else {

								// This branch runs even without a previous state. In that case the
								// matching map is empty and nothing matches.
								DBObject previousItem = null;
								boolean checkItemAvailable = false;
								if (PropertyValidator.isValid(rawItem.get("originItemId"))
										&& previousStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(rawItem.get("originItemId"))) != null) {
									checkItemAvailable = true;
									previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
											.get(String.valueOf(rawItem.get("originItemId")));

								} else if (previousStateItemsMapBy_Ids_OR_OriginItemId
										.get(String.valueOf(rawItem.get("_id"))) != null) {
									checkItemAvailable = true;
									previousItem = (DBObject) previousStateItemsMapBy_Ids_OR_OriginItemId
											.get(String.valueOf(rawItem.get("_id")));
								}

								if (checkItemAvailable) {

									// get the previous teamContainer Details of the ITEM
									ArrayList<TeamContainer> previousTeamContainers = new ArrayList<TeamContainer>();
									if (previousItem != null && previousItem.get("teamContainers") != null) {

										List<DBRef> previousTeamContainersRef = (List<DBRef>) previousItem
												.get("teamContainers");
										for (int k = 0; k < previousTeamContainersRef.size(); k++) {

											DBRef tcRef = previousTeamContainersRef.get(k);

											DBObject tcObject = (DBObject) previousStateTeamContainersMapById
													.get(String.valueOf(tcRef.getId()));

											if (PropertyValidator.isValid(tcObject)) {
												DBRef containerRef = (DBRef) tcObject.get("container");
												DBRef teamRef = (DBRef) tcObject.get("team");

												if (PropertyValidator.isValid(teamRef)
														&& PropertyValidator.isValid(containerRef)) {
													TeamContainer teamContainer = new TeamContainer();
													teamContainer.setId(String.valueOf(tcObject.get("_id")));

													Container container = containerMapById
															.get(String.valueOf(containerRef.getId()));
													Team team = teamMapById.get(String.valueOf(teamRef.getId()));
													teamContainer.setContainer(container);
													previousTeamContainers.add(teamContainer);

													if (PropertyValidator.isValid(team)
															&& PropertyValidator.isValid(container)) {
														if (!teamBySprintPreviousLoad
																.containsKey(String.valueOf(team.getId()))) {
															HashMap<String, Object> teamBySprintMapForLoad = new HashMap<String, Object>();
															teamBySprintPreviousLoad.put(String.valueOf(team.getId()),
																	teamBySprintMapForLoad);
														}
														HashMap<String, Object> teamBySprintMapForLoad = (HashMap<String, Object>) teamBySprintPreviousLoad
																.get(String.valueOf(team.getId()));

														if (PropertyValidator.isValid(container.getOriginItemId())
																&& !teamBySprintMapForLoad
																		.containsKey(String.valueOf(container.getOriginItemId()))) {
															HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
															sprintMapForLoad.put("previousStateLoad", 0.0);
															teamBySprintMapForLoad.put(
																	String.valueOf(container.getOriginItemId()),
																	sprintMapForLoad);

														} else if (PropertyValidator.isValid(container.getId())
																&& !teamBySprintMapForLoad
																		.containsKey(String.valueOf(container.getId()))) {
															HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
															sprintMapForLoad.put("previousStateLoad", 0.0);
															teamBySprintMapForLoad.put(
																	String.valueOf(container.getId()),
																	sprintMapForLoad);
														}

														// calculation for the the load for team by sprint
														HashMap<String, Object> sprintMapForLoad = new HashMap<String, Object>();
														if (PropertyValidator.isValid(container.getOriginItemId())) {
															sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																	.get(String.valueOf(container.getOriginItemId()));
														} else if (PropertyValidator.isValid(container.getId())) {
															sprintMapForLoad = (HashMap<String, Object>) teamBySprintMapForLoad
																	.get(String.valueOf(container.getId()));
														}

														if (previousItem.get("type").equals(Item.USER_STORY)) {

															// Unlike the planned branch, this branch adds points
															// only when the sprint entry already has a
															// previousStateLoad value.
															if (previousItem.get("storyPoints") != null
																	&& sprintMapForLoad.get("previousStateLoad") != null) {
																sprintMapForLoad.put("previousStateLoad",
																		Double.valueOf(String.valueOf(sprintMapForLoad
																				.get("previousStateLoad")))
																				+ Double.valueOf(String.valueOf(previousItem
																						.get("storyPoints"))));
															}

														}

													}

													getItemTeamAndSprint(previousItem, team, container,
															previousStateItemTeamAndSprintMapByItemId,
															previousStateMapForCheckingNoTeamAndSprintComesDouble,
															status);

												}
											}
										}
										if (dataFlags.get("deliveryVariations") != null) {

											// currentTeamContainers is always empty here, so
											// deliveryVariations sees an item with no current
											// sprint.
											HashMap<String, Object> variationFunctionDataMap = new HashMap<String, Object>();
											variationFunctionDataMap.put("currentTeamContainers",
													currentTeamContainers);
											variationFunctionDataMap.put("previousTeamContainers",
													previousTeamContainers);
											variationFunctionDataMap.put("featureChangeSprint", featureChangeSprint);
											variationFunctionDataMap.put("storyChangeSprint", storyChangeSprint);
											variationFunctionDataMap.put("itemTeamAndSprintMapByItemId",
													itemTeamAndSprintMapByItemId);
											variationFunctionDataMap.put("previousStateItemTeamAndSprintMapByItemId",
													previousStateItemTeamAndSprintMapByItemId);

											variationFunctionDataMap.put("itemKey", getItemJirsOrTFSKey(rawItem));
											variationFunctionDataMap.put("rawItem", rawItem);
											variationFunctionDataMap.put("previousItem", previousItem);
											variationFunctionDataMap.put("status", status);
											variationFunctionDataMap.put("featuresChanged", featuresChanged);
											variationFunctionDataMap.put("storiesChanged", storiesChanged);
											variationFunctionDataMap.put("currentStateItemsMapById",
													currentStateItemsMapById);

											HashMap<String, Object> changeOfFeatureAndStoryCountOfvariation = deliveryVariations(
													variationFunctionDataMap);
											storiesChanged = (int) changeOfFeatureAndStoryCountOfvariation
													.get("storiesChanged");
											featuresChanged = (int) changeOfFeatureAndStoryCountOfvariation
													.get("featuresChanged");
										}

									}

									if (rawItem.get("type").equals(Item.USER_STORY)) {
										DBRef parentId = (DBRef) rawItem.get("parent");
										if (PropertyValidator.isValid(parentId)
												&& PropertyValidator.isValid(parentId.getId())) {
											if (currentStateItemsMapById
													.get(String.valueOf(parentId.getId())) != null) {

												DBObject parentItem = (DBObject) currentStateItemsMapById
														.get(String.valueOf(parentId.getId()));

												HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
												// Parent fields are written onto the raw item
												// itself, not onto a copy. This happens only for
												// unplanned items that matched a previous-state
												// item.
												rawItem.put("parentkey", itemkey.get("key"));
												rawItem.put("parentkeyType", itemkey.get("keyType"));
												rawItem.put("parentkeyLink", itemkey.get("keyLink"));

												rawItem.put("parentDetails", parentItem.get("title"));

												rawItem.put("parentTfsId", parentItem.get("tfsId"));
												rawItem.put("parentTfsURL", parentItem.get("tfsURL"));
												rawItem.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
												rawItem.put("parentTfsProjectId",
														parentItem.get("tfsProjectId"));
												rawItem.put("parentTfsProject", parentItem.get("tfsProject"));
												rawItem.put("parentTfsItemType", parentItem.get("tfsItemType"));
												rawItem.put("parentTfsItemTypeIcon",
														parentItem.get("tfsItemTypeIcon"));
												rawItem.put("parentTfsFilter", parentItem.get("tfsFilter"));
												rawItem.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
												rawItem.put("parentTfsIterationPath",
														parentItem.get("tfsIterationPath"));

												rawItem.put("parentJiraKey", parentItem.get("jiraKey"));
												rawItem.put("parentJiraId", parentItem.get("jiraId"));
												rawItem.put("parentJiraFilter", parentItem.get("jiraFilter"));
												rawItem.put("parentJiraProjectKey",
														parentItem.get("jiraProjectKey"));
												rawItem.put("parentJiraIssueTypeId",
														parentItem.get("jiraIssueTypeId"));

											}
										}
									}
									// Unplanned matched items are stored as the raw DBObject
									// rather than a details map. currentStateItemMapById keeps
									// that form, while the put further down replaces this entry in
									// currentStateProcessedItemsMapByIds.
									currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")), rawItem);

									if (rawItem.get("originItemId") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("originItemId")),
												rawItem);
										// also keyed by the origin item id
										currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")), rawItem);
									} else if (rawItem.get("_id") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("_id")), rawItem);
									} else if (rawItem.get("duplicateOfId") != null) {
										currentStateItemMapById.put(String.valueOf(rawItem.get("duplicateOfId")),
												rawItem);
									}
								}

								// Unplanned data is built only under the completion-graph or
								// status-table flags, for every included item without team
								// containers.
								if (dataFlags.get("completionGraphWithPopupData") != null
										|| dataFlags.get("boardStateStatusTable") != null) {
									HashMap<String, Object> itemByStatusFunctionData = new HashMap<String, Object>();
									HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
											itemTeamAndSprintMapByItemId, status);

									itemByStatusFunctionData.put("itemDetailes",
											new HashMap<String, Object>(getItemDetailsInMap));
									itemByStatusFunctionData.put("status", status);
									itemByStatusFunctionData.put("featureMapById", featureMapById);

									unplannedItems(itemByStatusFunctionData, rawItem);

									// Unplanned features are always listed. Unplanned stories are
									// listed only when their status category is not exactly
									// "Done", which includes the synthetic "Misc" status.
									if (rawItem.get("type").equals(Item.FEATURE)) {
										HashMap<String, Object> putUnplannedFeatures = (HashMap<String, Object>) unplannedData
												.get("unplannedFeatures");
										putUnplannedFeatures.put(String.valueOf(rawItem.get("_id")),
												getItemDetailsInMap);

									} else if (rawItem.get("type").equals(Item.USER_STORY)) {
										if (PropertyValidator.isValid(status)) {
											if (!status.getCategory().equals("Done")) {
												HashMap<String, Object> putUnplannedStories = (HashMap<String, Object>) unplannedData
														.get("unplannedStories");
												putUnplannedStories.put(String.valueOf(rawItem.get("_id")),
														getItemDetailsInMap);
											}
										}
									}
								}

							}

							HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(rawItem,
									itemTeamAndSprintMapByItemId, status);
							if (rawItem.get("type").equals(Item.USER_STORY)) {
								DBRef parentId = (DBRef) rawItem.get("parent");
								if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {

									if (currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {

										DBObject parentItem = (DBObject) currentStateItemsMapById
												.get(String.valueOf(parentId.getId()));

										HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
										getItemDetailsInMap.put("parentkey", itemkey.get("key"));
										getItemDetailsInMap.put("parentkeyType", itemkey.get("keyType"));
										getItemDetailsInMap.put("parentkeyLink", itemkey.get("keyLink"));

										getItemDetailsInMap.put("parentDetails", parentItem.get("title"));

										getItemDetailsInMap.put("parentTfsId", parentItem.get("tfsId"));
										getItemDetailsInMap.put("parentTfsURL", parentItem.get("tfsURL"));
										getItemDetailsInMap.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
										getItemDetailsInMap.put("parentTfsProjectId",
												parentItem.get("tfsProjectId"));
										getItemDetailsInMap.put("parentTfsProject", parentItem.get("tfsProject"));
										getItemDetailsInMap.put("parentTfsItemType",
												parentItem.get("tfsItemType"));
										getItemDetailsInMap.put("parentTfsItemTypeIcon",
												parentItem.get("tfsItemTypeIcon"));
										getItemDetailsInMap.put("parentTfsFilter", parentItem.get("tfsFilter"));
										getItemDetailsInMap.put("parentTfsAreaPath",
												parentItem.get("tfsAreaPath"));
										getItemDetailsInMap.put("parentTfsIterationPath",
												parentItem.get("tfsIterationPath"));

										getItemDetailsInMap.put("parentJiraKey", parentItem.get("jiraKey"));
										getItemDetailsInMap.put("parentJiraId", parentItem.get("jiraId"));
										getItemDetailsInMap.put("parentJiraFilter", parentItem.get("jiraFilter"));
										getItemDetailsInMap.put("parentJiraProjectKey",
												parentItem.get("jiraProjectKey"));
										getItemDetailsInMap.put("parentJiraIssueTypeId",
												parentItem.get("jiraIssueTypeId"));

									}
								}
							}
							// This put runs for every included item, with or without team
							// containers. It replaces the entries written for the same keys in the
							// branches above, so this fresh details map is the version the
							// response returns.
							currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("_id")),
									                               new HashMap<String, Object>(getItemDetailsInMap));
							if (rawItem.get("originItemId") != null) {
								currentStateProcessedItemsMapByIds.put(String.valueOf(rawItem.get("originItemId")),
										                               new HashMap<String, Object>(getItemDetailsInMap));
							}

							// Included items are matched to the previous state by originItemId
							// when it is set, otherwise by _id. This is the same rule used to key
							// previousStateItemsMapBy_Ids_OR_OriginItemId.
							String featureIdKey = (rawItem.get("originItemId") != null) ? String.valueOf(rawItem.get("originItemId"))
									: String.valueOf(rawItem.get("_id"));
							if (dataFlags.get("backlogFeatures") != null
									&& previousStateItemsMapBy_Ids_OR_OriginItemId.get(featureIdKey) != null) {

								if (rawItem.get("type").equals(Item.FEATURE)) {

									backlogItemsInPlanningCount++;
									// featuresPresentInBacklog is a HashSet of HashMaps, so two
									// features with identical detail maps collapse into one
									// element. The reported backlogItemsInPlanning value is the
									// set's size.
									featuresPresentInBacklog.add(getItemDetailsInMap);
									featuresPresentInBacklogMapById.put(featureIdKey, getItemDetailsInMap);

								}
							}

						}
					} catch (Exception e) {
						// A failure on one item is logged and the loop moves to the next item.
						// Counters and maps already updated for the failed item keep those
						// changes.
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}

			// data for previous state
			HashMap<String, Object> removedPreviousStateFeatureMapById = new HashMap<String, Object>();

			HashMap<String, DBObject> previousStateItemsMapByIdsForDependencies = new HashMap<String, DBObject>();
			HashMap<String, DBObject> previousStateItemsMapByTeamContainerIdsForDependencies = new HashMap<String, DBObject>();
			HashMap<String, Object> paramitersForthePreviousStateCalculation = new HashMap<String, Object>();
			// The collections passed here are the same instances the response reads later, so
			// whatever the previous-state calculation adds to them is returned. The card-type
			// filtered previous list goes in alongside the full list.
			if (prevState != null) {
				if (dataFlags.get("previousStateRequire") != null) {

					paramitersForthePreviousStateCalculation.put("removedPreviousStateFeatureMapById",
							removedPreviousStateFeatureMapById);
					paramitersForthePreviousStateCalculation.put("previousStateItemsMapByIdsForDependencies",
							previousStateItemsMapByIdsForDependencies);
					paramitersForthePreviousStateCalculation.put(
							"previousStateItemsMapByTeamContainerIdsForDependencies",
							previousStateItemsMapByTeamContainerIdsForDependencies);
					paramitersForthePreviousStateCalculation.put("previousStateItemTeamAndSprintMapByItemId",
							previousStateItemTeamAndSprintMapByItemId);
					paramitersForthePreviousStateCalculation.put(
							"previousStateMapForCheckingNoTeamAndSprintComesDouble",
							previousStateMapForCheckingNoTeamAndSprintComesDouble);
					paramitersForthePreviousStateCalculation.put("previousStateItems", previousStateItems);
					paramitersForthePreviousStateCalculation.put("previousStateItemsLinks", previousStateItemsLinks);
					paramitersForthePreviousStateCalculation.put("statusMapById", statusMapById);
					paramitersForthePreviousStateCalculation.put("teamMapById", teamMapById);
					paramitersForthePreviousStateCalculation.put("containerMapById", containerMapById);
					// The presence-based flag is turned into a real boolean for the previous-state
					// calculation.
					if (dataFlags.get("callFromAnalyticsFlag") != null) {
						paramitersForthePreviousStateCalculation.put("callFromAnalyticsFlag", true);
					} else {
						paramitersForthePreviousStateCalculation.put("callFromAnalyticsFlag", false);
					}
					paramitersForthePreviousStateCalculation.put("currentStateItemsMapBy_Ids_OR_OriginItemId",
							currentStateItemMapById);
					paramitersForthePreviousStateCalculation.put("teamItemById", teamItemById);
					paramitersForthePreviousStateCalculation.put("previousStateItemMapById", previousStateItemMapById);
					paramitersForthePreviousStateCalculation.put("storiesDetailsPreviousState",
							storiesDetailsPreviousState);
					paramitersForthePreviousStateCalculation.put("previousStateItemsMapByIdsOnly",
							previousStateItemsMapByIdsOnly);
					paramitersForthePreviousStateCalculation.put("previousStatejiraDependencies",
							previousStatejiraDependencies);
					paramitersForthePreviousStateCalculation.put("previousStateItemsWithUserSelectedCartType",
							previousStateItemsWithUserSelectedCartType);
					paramitersForthePreviousStateCalculation.put("statsExclusionData", statsExclusionData);
					paramitersForthePreviousStateCalculation.put("featuresPresentInBacklog", featuresPresentInBacklog);
					paramitersForthePreviousStateCalculation.put("featuresPresentInBacklogMapById",
							featuresPresentInBacklogMapById);

					calculationForThePriviousStateDataOfTheBoard(paramitersForthePreviousStateCalculation);
				}
			}

			// sprints without items for every active team
			activeSessionTeams.forEach(team -> {
				// get sprint details
				HashMap<String, Object> getTeamForSprintDetailes = (HashMap<String, Object>) teamItemById
						.get(team.getId());
				// Every active team gets its sprints without items filled in, including teams that
				// had no included items in the loop above.
				HashMap<String, Object> allSprintDetailes = (HashMap<String, Object>) getTeamForSprintDetailes
						.get("sprintDetailes");
				if (PropertyValidator.isValid(allSprintDetailes)) {
					calculationForNoItemSprintInSelectedTeam(allSprintDetailes, activeSessionContainers);

				}
			});

			// Store the parent item name, color and textColor
			HashMap<String, String> parentItemData = new HashMap<String, String>();
			parentItemData.put("parentItem", session.getParentItem());
			parentItemData.put("parentItemColor", session.getParentItemColor());
			parentItemData.put("parentItemTextColor", session.getParentItemTextColor());
			// Store the child item name,color and textColor
			HashMap<String, String> childItemData = new HashMap<String, String>();
			childItemData.put("childItem", session.getChildItem());
			childItemData.put("childItemColor", session.getChildItemColor());
			childItemData.put("childItemTextColor", session.getChildItemTextColor());

			if (dataFlags.get("callFromInspectAndAdapeFlag") != null) {

				String filePath = null;

				filePath = "InspectAndAdaptData" + "_" + sessionId + ".txt";
				// The location property and the file name are joined with no separator. The
				// property must therefore end with a path separator, for example "/tmp/" +
				// "InspectAndAdaptData_abc.txt".
				File tempFile = new File(env.getProperty("temp.file.location") + filePath);
				boolean exists = tempFile.exists();
				Map<String, String> param = new HashMap<String, String>();
				param.put("sessionId", sessionId);
				response.put("inspectAndAdaptBoards", getSelectedBoards(param));
				response.put("fileExists", exists);
				response.put("programPredictabilityMatrix", piComparison());
				if (PropertyValidator.isValid(session.getInspectAndAdaptSessionDateTime())) {
					response.put("inspectAndAdaptSessionDate", session.getInspectAndAdaptSessionDateTime());
				} else {
					// The string "-1" marks a session with no inspect-and-adapt date.
					response.put("inspectAndAdaptSessionDate", "-1");

				}
			}

			 // The processed items map is returned on every call, whatever flags are set.
			 response.put("currentStateProcessedItemsMapByIds", currentStateProcessedItemsMapByIds);
			// Data for Analytics page and Inspect and adapt page
			if (dataFlags.get("callFromAnalyticsFlag") != null
					|| dataFlags.get("callFromInspectAndAdapeFlag") != null) {

				
				response.put("totalStories", totalNumberofStories);
				response.put("totalNumberofFeatures", totalNumberofFeatures);
				response.put("activeSessionBoard", activeSessionBoardTitle);
				response.put("previousSessionBoard", previousSessionBoardTitle);
				response.put("parentItemData", parentItemData);
				response.put("childItemData", childItemData);

			}
			// Data for Analytics page
			if (dataFlags.get("callFromAnalyticsFlag") != null) {

				response.put("cartType", issueTypeMapByIdForUserSelection);
				response.put("storyPointsInDifferentState", changeOfStoryPointsInCurrentAndPreviousStateOfStory);

			}

			// Data required for completion Graph and Popup
			if (dataFlags.get("completionGraphWithPopupData") != null) {

				response.put("featurePopUpData", featureMapByStatus);
				response.put("featureCompletion", featuresCompletion);
				response.put("storyCompletion", storyCompletion);
				response.put("storyPopUpData", storiesMayByStatus);
				response.put("storyPointsCompletion", storyPointsCompletion);
			}

			// We will do following operation if widget boardStateStatusTable is selected
			if (dataFlags.get("boardStateStatusTable") != null) {

				response.put("featureMapById", featureMapById);
				response.put("unplannedData", unplannedData);
				response.put("previousStateFeatureMapById", previousStateFeatureMapById);
				response.put("removedPreviousStateFeatureMapById", removedPreviousStateFeatureMapById);
			}

			// Data required to show scope tracking comparison between previousState and
			// currentState
			if (dataFlags.get("scopeChange") != null) {

				response.put("storyAddedInTracking", storiesAddedInTracking);
				response.put("featuresAddedInTracking", featuresAddedInTracking);
				response.put("totalStoryPoint", totalNumberofStoryPoints);
				response.put("storiesInTrakingState", numberOfStoriesAddedInTrakingState);
				response.put("storyPointInTrakingState", numberOfStoryPointsAddedInTrakingState);
				response.put("trackingFeatures", trackingFeaturesCount);
			}

			// Data required for delivery Variations
			if (dataFlags.get("deliveryVariations") != null) {

				response.put("featureChangeSprint", featureChangeSprint);
				response.put("storyChangeSprint", storyChangeSprint);
				response.put("featureDeliveryVariation", featuresChanged);
				response.put("storyDeliveryVariation", storiesChanged);
			}

			// Data required to show the features also present in the previous state
			if (dataFlags.get("backlogFeatures") != null) {

				// The count is the set's size, so features with identical detail maps count once.
				response.put("backlogItemsInPlanning", featuresPresentInBacklog.size());
				response.put("backlogFeature", featuresPresentInBacklog);
			}

			// The previous load is filled in both the planned and unplanned branches, but it is
			// returned only under "previousStateRequire".
			if (dataFlags.get("previousStateRequire") != null) {

				response.put("teamBySprintPreviousLoad", teamBySprintPreviousLoad);
			}

			// Data required for Team dependencies of board
			if (dataFlags.get("sprintDependencies") != null) {
				response.put("sprintDependencies", getTeamOrBoardDependencies(activeSessionBoard,
						curentStateItemsLinks, curentStatejiraDependencies, "sprintDependencies", itemsById,
						currentStateItemsMapByTeamContainerIdsForDependencies));

			}

			// Data required to show Dependencies list Links among the team of the Board
			if (dataFlags.get("boardDependencies") != null) {
				response.put("currentStateLinks", getTeamOrBoardDependencies(activeSessionBoard, curentStateItemsLinks,
						curentStatejiraDependencies, "boardDependencies", itemsById,
						currentStateItemsMapByTeamContainerIdsForDependencies));
				// The previous links come from the previous-state calculation, which runs only
				// with a previous state and "previousStateRequire". Without both, these lists stay
				// empty.
				response.put("previousStateLinks",
						getTeamOrBoardDependencies(prevSessionBoard, previousStateItemsLinks,
								previousStatejiraDependencies, "boardDependencies",
								previousStateItemsMapByIdsForDependencies,
								previousStateItemsMapByTeamContainerIdsForDependencies));
			}

			if (dataFlags.get("spillOver") != null) {

			}

			// Data for team details
			if (dataFlags.get("allTeamsDetailByBoardState") != null) {

				// This runs after both the current and previous passes have filled their story
				// lists.
				calculationForTeamsStoriesByStateOfBoard(storiesDetailsCurrentState, storiesDetailsPreviousState,
						teamItemById);
				response.put("previousStateItemMapById", previousStateItemMapById);
				response.put("currentStateItemMapById", currentStateItemMapById);
				response.put("teamStateByItems", teamItemById);

			}

			// Data for Commit and velocity graph
			if (dataFlags.get("commitedLoad") != null) {
				List<String> boardIds = new ArrayList<String>();
				// Capacity is read for the board whose items form the current state.
				boardIds.add(activeSessionBoard.getId());

				List<DBObject> boardCapacity = getTeamCapacity(boardIds, activeSessionBoard.getTenant());

				// Commit load and spill over data
				HashMap<String, Object> responseDataSpillOverAndBaseLine = spillOverAndBaseLineCalculations(dataFlags,
						boardCapacity, activeSessionBoard, containerMapById, teamMapById, itemsById);

				if (dataFlags.get("commitedLoad") != null) {
					response.put("baseLineData", responseDataSpillOverAndBaseLine.get("baseLineData"));
				}

				// Spill-over data is produced inside the commitedLoad block, so it is returned
				// only when "commitedLoad" is also set.
				if (dataFlags.get("spillOver") != null) {
					response.put("baseLineDataSpillOver", responseDataSpillOverAndBaseLine.get("baseLineDataSpillOver"));
					response.put("spillOverResponce", responseDataSpillOverAndBaseLine.get("spillOverResponce"));
				}

				HashMap<String, Object> comitedloadMapBySprintId = new HashMap<String, Object>();

				// Capacity rows are summed per sprint. For example, two teams in one sprint with
				// commitedLoad 20 and 15 and velocity 25 and 18 give commitedLoad 35.0 and
				// capacity 43.0.
				for (DBObject capacity : boardCapacity) {
					if (capacity.containsField("sprintId")) {
						if (!comitedloadMapBySprintId.containsKey(capacity.get("sprintId"))) {
							comitedloadMapBySprintId.put(String.valueOf(capacity.get("sprintId")), new HashMap<>());
						}

						HashMap<String, Object> loadAndVelocity = (HashMap<String, Object>) comitedloadMapBySprintId
								.get(capacity.get("sprintId"));

						// The first row seen for a sprint starts both totals at 0. The sums below
						// then add to them as doubles.
						if (loadAndVelocity.containsKey("commitedLoad")) {
						} else {
							loadAndVelocity.put("commitedLoad", 0);
							loadAndVelocity.put("capacity", 0);
						}

						if (capacity.containsField("commitedLoad")) {
							if (loadAndVelocity.containsKey("commitedLoad")) {
								loadAndVelocity.put("commitedLoad",
										Double.valueOf(String.valueOf(loadAndVelocity.get("commitedLoad")))
												+ Double.valueOf(String.valueOf(capacity.get("commitedLoad"))));
							}
						}

						// The "capacity" total is built from the rows' velocity field.
						if (capacity.containsField("velocity")) {

							if (loadAndVelocity.containsKey("capacity")) {
								loadAndVelocity.put("capacity",
										Double.valueOf(String.valueOf(loadAndVelocity.get("capacity")))
												+ Double.valueOf(String.valueOf(capacity.get("velocity"))));
							}

						}
					}
				}

				response.put("commitedLoad", comitedloadMapBySprintId);
				response.put("teamSprintVelocity", calculateTeamSprintVelocity(boardCapacity));

			}

		} catch (Exception e) {
			// Any failure outside the per-item loop is logged, and the response is returned with
			// whatever sections were already filled in.
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return response;
	}

    /**
     * Records the unplanned details of an item: features take over the totals
     * gathered so far, other items add their counts and story points to their
     * parent feature's totals.
     *
     * @param itemByStatusFunctionData the itembystatusfunctiondata.
     * @param rawItem the rawitem.
     */
    @SuppressWarnings("unchecked")
    private void unplannedItems(HashMap<String, Object> itemByStatusFunctionData, DBObject rawItem) {
        // The input map must hold "itemDetailes", "status" and "featureMapById" under these exact
        // spellings. featureMapById is changed in place and shared across calls.
        HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) itemByStatusFunctionData.get("itemDetailes");
        Status status = (Status) itemByStatusFunctionData.get("status");
        HashMap<String, Object> featureMapById = (HashMap<String, Object>) itemByStatusFunctionData.get("featureMapById");
        String type = (String) rawItem.get("type");
        // The type field must be present. Calling equals on a null type throws
        // NullPointerException.
        if (type.equals(Item.FEATURE)) {
            // A child story seen before its feature has already left a placeholder under this id.
            // Its gathered lists and point sums are carried over, so children are counted whatever
            // the order.
            if (featureMapById.get(String.valueOf(rawItem.get("_id"))) != null) {
                HashMap<String, Object> parentFeatureDetailes = (HashMap<String, Object>) featureMapById.get(String.valueOf(rawItem.get("_id")));
                getItemDetailsInMap.put("unPlanned", true);
                getItemDetailsInMap.put("unPlannedEstimate", parentFeatureDetailes.get("unPlannedEstimate"));
                getItemDetailsInMap.put("unPlannedToDoStoryCount", parentFeatureDetailes.get("unPlannedToDoStoryCount"));
                getItemDetailsInMap.put("unPlannedInProgressStoryCount", parentFeatureDetailes.get("unPlannedInProgressStoryCount"));
                getItemDetailsInMap.put("unPlannedDoneStoryCount", parentFeatureDetailes.get("unPlannedDoneStoryCount"));
                getItemDetailsInMap.put("unPlannedMiscStoryCount", parentFeatureDetailes.get("unPlannedMiscStoryCount"));
                getItemDetailsInMap.put("unPlannedDoneStoryPoint", parentFeatureDetailes.get("unPlannedDoneStoryPoint"));
                getItemDetailsInMap.put("unPlannedToDoStoryPoint", parentFeatureDetailes.get("unPlannedToDoStoryPoint"));
                getItemDetailsInMap.put("unPlannedInProgressStoryPoint", parentFeatureDetailes.get("unPlannedInProgressStoryPoint"));
                getItemDetailsInMap.put("unPlannedMiscStoryPoint", parentFeatureDetailes.get("unPlannedMiscStoryPoint"));
                getItemDetailsInMap.put("Planned", false);
                getItemDetailsInMap.put("Estimate", parentFeatureDetailes.get("Estimate"));
                getItemDetailsInMap.put("ToDoStoryCount", parentFeatureDetailes.get("ToDoStoryCount"));
                getItemDetailsInMap.put("InProgressStoryCount", parentFeatureDetailes.get("InProgressStoryCount"));
                getItemDetailsInMap.put("DoneStoryCount", parentFeatureDetailes.get("DoneStoryCount"));
                getItemDetailsInMap.put("MiscStoryCount", parentFeatureDetailes.get("MiscStoryCount"));
                getItemDetailsInMap.put("doneStoryPoint", parentFeatureDetailes.get("doneStoryPoint"));
                getItemDetailsInMap.put("toDoStoryPoint", parentFeatureDetailes.get("toDoStoryPoint"));
                getItemDetailsInMap.put("inProgressStoryPoint", parentFeatureDetailes.get("inProgressStoryPoint"));
                getItemDetailsInMap.put("miscStoryPoint", parentFeatureDetailes.get("miscStoryPoint"));
            } else {
                getItemDetailsInMap.put("unPlanned", true);
                getItemDetailsInMap.put("unPlannedEstimate", 0);
                getItemDetailsInMap.put("unPlannedToDoStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedInProgressStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedDoneStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedMiscStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("unPlannedDoneStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedToDoStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedInProgressStoryPoint", 0);
                getItemDetailsInMap.put("unPlannedMiscStoryPoint", 0);
                getItemDetailsInMap.put("Planned", false);
                getItemDetailsInMap.put("Estimate", 0);
                getItemDetailsInMap.put("ToDoStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("InProgressStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("DoneStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("MiscStoryCount", new ArrayList<String>());
                getItemDetailsInMap.put("doneStoryPoint", 0);
                getItemDetailsInMap.put("toDoStoryPoint", 0);
                getItemDetailsInMap.put("inProgressStoryPoint", 0);
                getItemDetailsInMap.put("miscStoryPoint", 0);
            }
            getItemDetailsInMap.put("unPlanned", true);
            // From here on, children met later add to this item's own details map, because it
            // replaces any placeholder under the same id string. Totals copied above stay visible
            // because the copied lists are the same list objects.
            featureMapById.put(String.valueOf(rawItem.get("_id")), getItemDetailsInMap);
        } else {
            DBRef parent = (DBRef) rawItem.get("parent");
            // Non-feature items without a parent reference or parent id add nothing.
            if (PropertyValidator.isValid(parent) && PropertyValidator.isValid(parent.getId())) {
                if (featureMapById.get(String.valueOf(parent.getId())) == null) {
                    HashMap<String, Object> parentFeatureDetailes = new HashMap<String, Object>();
                    parentFeatureDetailes.put("unPlannedEstimate", 0);
                    parentFeatureDetailes.put("unPlannedToDoStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedInProgressStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedDoneStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedMiscStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("unPlannedDoneStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedToDoStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedInProgressStoryPoint", 0);
                    parentFeatureDetailes.put("unPlannedMiscStoryPoint", 0);
                    parentFeatureDetailes.put("Estimate", 0);
                    parentFeatureDetailes.put("ToDoStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("InProgressStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("DoneStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("MiscStoryCount", new ArrayList<String>());
                    parentFeatureDetailes.put("doneStoryPoint", 0);
                    parentFeatureDetailes.put("toDoStoryPoint", 0);
                    parentFeatureDetailes.put("inProgressStoryPoint", 0);
                    parentFeatureDetailes.put("miscStoryPoint", 0);
                    // The placeholder is stored before the status check. So a child with no status
                    // or category still creates an all-zero entry for its parent.
                    featureMapById.put(String.valueOf(parent.getId()), parentFeatureDetailes);
                }
                HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) featureMapById.get(String.valueOf(parent.getId()));
                if (status != null && status.getCategory() != null) {
                    if (status.getCategory().equalsIgnoreCase("ToDo")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedToDoStoryCount");
                        // Counts are kept as lists of item ids, so the count is the list size. An
                        // item passed in twice is counted twice.
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            // Sums pass through String and Double, so an integer 0 start becomes a
                            // Double. For example, 0 + 3 gives 3.0, then + 2.5 gives 5.5. A
                            // storyPoints value that does not parse as a number throws
                            // NumberFormatException.
                            getfeatureStoriesData.put("unPlannedToDoStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedToDoStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else if (status.getCategory().equalsIgnoreCase("InProgress")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedInProgressStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedInProgressStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedInProgressStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else if (status.getCategory().equalsIgnoreCase("Done")) {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedDoneStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedDoneStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedDoneStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    } else {
                        ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData.get("unPlannedMiscStoryCount");
                        updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
                        if (rawItem.get("storyPoints") != null) {
                            getfeatureStoriesData.put("unPlannedMiscStoryPoint", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedMiscStoryPoint"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                        }
                    }
                    if (rawItem.get("storyPoints") != null) {
                        getfeatureStoriesData.put("unPlannedEstimate", Double.valueOf(String.valueOf(getfeatureStoriesData.get("unPlannedEstimate"))) + Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
                    }
                }
            }
        }
    }

    /**
     * Returns the board previous state.
     *
     * @param activeSessionBoard the activesessionboard.
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, Object> getBoardPreviousState(SessionBoard activeSessionBoard, Session session) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            List<State> allStates = this.stateRepository.findAllByTenant(activeSessionBoard.getTenant());
            State prevState = null;
            for (State s : allStates) {
                // A Draft board has no previous state, so prevState stays null.
                if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Draft")) {
                    prevState = null;
                } else if (activeSessionBoard.getState().getTitle().equalsIgnoreCase("Close")) {
                    // Close looks two sequence steps back, skipping the state directly before it.
                    // There is no break, so the last matching state wins. For example, Close at
                    // sequence 5 picks sequence 3.
                    if (s.getSequence().intValue() == activeSessionBoard.getState().getSequence().intValue() - 2) {
                        prevState = s;
                    }
                } else if (s.getSequence().intValue() == activeSessionBoard.getState().getSequence().intValue() - 1) {
                    prevState = s;
                    break;
                }
            }
            SessionBoard prevSessionBoard = null;
            // The lookup runs even when prevState is null, and its result may be null.
            prevSessionBoard = this.sessionBoardRepository.findOneBySessionAndState(session, prevState);
            ArrayList<SessionBoard> sessionBoards = new ArrayList<>();
            sessionBoards.add(activeSessionBoard);
            // The list always has two entries: the active board first, then the previous board,
            // which may be null.
            sessionBoards.add(prevSessionBoard);
            responce.put("prevState", prevState);
            responce.put("sessionBoards", sessionBoards);
            responce.put("prevSessionBoard", prevSessionBoard);
            return responce;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the board all statuses.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, Object> getBoardAllStatuses(Session session) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            HashMap<String, Status> statusMapById = new HashMap<>();
            ArrayList<Object> statusListOfNameAndIds = new ArrayList<Object>();
            ArrayList<String> worflowsIds = new ArrayList<>();
            // A session without an item or sub-item workflow throws here, and the method returns
            // an empty map.
            worflowsIds.add(session.getItemWorkFlow().getId());
            worflowsIds.add(session.getSubItemWorkFlow().getId());
            List<WorkFlow> sessionWorkflows = this.workFlowRepository.findBySessionId(session.getId());
            List<Status> allStatuses = this.statusRepository.findBySessionId(session.getId());
            if (allStatuses != null) {
                for (Status status : allStatuses) {
                    // Deduplication is by status id, and the first copy seen wins. Session-level
                    // statuses therefore come before workflow statuses in the id/title list.
                    if (PropertyValidator.isValid(status) && statusMapById.get(status.getId()) == null) {
                        statusMapById.put(status.getId(), status);
                        HashMap<String, String> statusTypeMapById = new HashMap<>();
                        statusTypeMapById.put("id", status.getId());
                        statusTypeMapById.put("title", status.getTitle());
                        statusListOfNameAndIds.add(statusTypeMapById);
                    }
                }
            }
            // Statuses of the session's own workflows join the item and sub-item workflow statuses
            // in the second query.
            sessionWorkflows.forEach(wf -> worflowsIds.add(wf.getId()));
            allStatuses = this.statusRepository.findByWorkFlowIdIn(worflowsIds.stream().map(ObjectId::new).collect(Collectors.toList()));
            for (Status status : allStatuses) {
                if (PropertyValidator.isValid(status) && statusMapById.get(status.getId()) == null) {
                    statusMapById.put(status.getId(), status);
                    HashMap<String, String> statusTypeMapById = new HashMap<>();
                    statusTypeMapById.put("id", status.getId());
                    statusTypeMapById.put("title", status.getTitle());
                    statusListOfNameAndIds.add(statusTypeMapById);
                }
            }
            responce.put("statusMapById", statusMapById);
            responce.put("statusListOfNameAndIds", statusListOfNameAndIds);
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the issue type of the board which is archive.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, String> getIssueTypeOfTheBoardWhichIsArchive(Session session) {
        HashMap<String, String> issueTypeMapByIdForUserSelection = new HashMap<>();
        try {
            List<DBObject> issueTypes = this.getIssueTypeOfBoardWhichIsArchive(session.getTenant());
            HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> {
                issueTypeMapById.put(String.valueOf(issueType.get("_id")), (IssueType) issueType);
            });
            issueTypes.forEach(issueType -> {
                // The value is the string form of the whole issue type document, not its title.
                issueTypeMapByIdForUserSelection.put(String.valueOf(issueType.get("_id")), String.valueOf(issueType));
            });
            return issueTypeMapByIdForUserSelection;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return issueTypeMapByIdForUserSelection;
        }
    }

    /**
     * Returns the issue type of the board.
     *
     * @param session the session.
     * @return the hash map.
     */
    private HashMap<String, String> getIssueTypeOfTheBoard(Session session) {
        HashMap<String, String> issueTypeMapByIdForUserSelection = new HashMap<>();
        try {
            // Every issue type in the repository is listed, mapped from id to title.
            List<IssueType> issueTypes = this.issueTypeRepository.findAll();
            HashMap<String, IssueType> issueTypeMapById = new HashMap<>();
            issueTypes.forEach(issueType -> {
                issueTypeMapById.put(issueType.getId(), issueType);
            });
            issueTypes.forEach(issueType -> {
                issueTypeMapByIdForUserSelection.put(issueType.getId(), issueType.getTitle());
            });
            // This entry is added after the issue types. An issue type whose id is "-100" is
            // replaced by the session's parent item.
            issueTypeMapByIdForUserSelection.put("-100", session.getParentItem());
            return issueTypeMapByIdForUserSelection;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return issueTypeMapByIdForUserSelection;
        }
    }

    /**
     * Returns the sprint and teams map.
     *
     * @param activeSessionBoard the activesessionboard.
     * @param prevSessionBoard the prevsessionboard.
     * @return the hash map.
     */
    private HashMap<String, Object> getSprintAndTeamsMap(SessionBoard activeSessionBoard, SessionBoard prevSessionBoard) {
        HashMap<String, Object> responce = new HashMap<>();
        try {
            HashMap<String, Container> containerMapById = new HashMap<>();
            HashMap<String, Team> teamMapById = new HashMap<>();
            HashMap<String, Object> teamItemById = new HashMap<>();
            List<Team> activeSessionTeams = activeSessionBoard.getTeams();
            List<Container> activeSessionContainers = activeSessionBoard.getContainers();
            activeSessionContainers.forEach(container -> {
                containerMapById.put(container.getId(), container);
            });
            // With no previous board, only the active board's containers are mapped.
            if (prevSessionBoard != null) {
                List<Container> previousSessionContainers = prevSessionBoard.getContainers();
                previousSessionContainers.forEach(container -> {
                    // Previous board containers are put after the active ones. On an id clash, the
                    // previous board's container replaces the active one.
                    containerMapById.put(container.getId(), container);
                });
            }
            // Teams come only from the active board. Each starts with empty "currentState",
            // "priviousState" and "sprintDetailes" maps, and callers must use these exact key
            // spellings.
            activeSessionTeams.forEach(team -> {
                teamMapById.put(team.getId(), team);
                HashMap<String, Object> stateDetailes = new HashMap<>();
                stateDetailes.put("currentState", new HashMap<String, Object>());
                stateDetailes.put("priviousState", new HashMap<String, Object>());
                stateDetailes.put("sprintDetailes", new HashMap<String, Object>());
                teamItemById.put(team.getId(), stateDetailes);
            });
            responce.put("containerMapById", containerMapById);
            responce.put("teamMapById", teamMapById);
            responce.put("teamItemById", teamItemById);
            responce.put("activeSessionContainers", activeSessionContainers);
            responce.put("activeSessionTeams", activeSessionTeams);
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
        }
        return responce;
    }

    /**
     * Returns the item jirs or tfs key.
     *
     * @param rawItem the rawitem.
     * @return the hash map.
     */
    private HashMap<String, String> getItemJirsOrTFSKey(DBObject rawItem) {
        HashMap<String, String> itemKey = new HashMap<>();
        try {
            String featureKey = null;
            String featureKeyLink = null;
            // Precedence is jiraId, then tfsId, then kendisKey, then jiraKey. When jiraId is
            // present, the key is read from jiraKey and keyLink stays null.
            if (rawItem.get("jiraId") != null) {
                featureKey = (String) rawItem.get("jiraKey");
                itemKey.put("keyType", "jiraKey");
            } else if (rawItem.get("tfsId") != null) {
                featureKey = (String) rawItem.get("tfsId");
                featureKeyLink = (String) rawItem.get("tfsURL");
                itemKey.put("keyType", "tfsId");
            } else if (rawItem.get("kendisKey") != null) {
                featureKey = (String) rawItem.get("kendisKey");
                featureKeyLink = (String) rawItem.get("externalReferenceURL");
                itemKey.put("keyType", "kendisKey");
            } else if (rawItem.get("jiraKey") != null) {
                featureKey = (String) rawItem.get("jiraKey");
                featureKeyLink = (String) rawItem.get("externalReferenceURL");
                itemKey.put("keyType", "kendisKey");
            }
            // If no id field is present, key and keyLink are null and keyType is absent.
            itemKey.put("key", featureKey);
            itemKey.put("keyLink", featureKeyLink);
            return itemKey;
        } catch (Exception e) {
            StatsServiceImpl.LOGGER.error(StringUtils.getTraceString(e));
            return itemKey;
        }
    }

	/**
	 * Groups a work item under its team and sprint (container). The item gets a "teams"
	 * and a "sprints" map, each entry recorded only once per item.
	 *
	 * For user stories, the team and sprint details are also rolled up to the parent
	 * feature, where story counts and story points are accumulated per team and per
	 * sprint within the team, split by status category.
	 *
	 * @param rawItem is a mongo DBObject of a work item
	 * @param teamItem is the team the item belongs to
	 * @param containerItem is the sprint the item belongs to
	 * @param itemTeamAndSprintMapByItemId is a global map of the teams and sprints of
	 *        the items and their parents, keyed by item id
	 * @param mapForCheckingNoTeamAndSprintComesDouble is a map, keyed by item id, of the
	 *        team and sprint ids already recorded for an item
	 * @param status the current status of the work item
	 */
	private void getItemTeamAndSprint(final DBObject rawItem, final Team teamItem, final Container containerItem, HashMap<String, Object> itemTeamAndSprintMapByItemId, final HashMap<String, Object> mapForCheckingNoTeamAndSprintComesDouble, final Status status) {

		if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) == null) {
			HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
			itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
			itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
			itemTeamAndSprintMapByItemId.put(String.valueOf(rawItem.get("_id")), itemTeamAndSprintArraysMapByName);
			mapForCheckingNoTeamAndSprintComesDouble.put(String.valueOf(rawItem.get("_id")), new HashMap<String, Object>());
		}

		// Built on every call, but kept only when this team or sprint is new for the item.
		final HashMap<String, Object> temporaryTeamMap = new HashMap<String, Object>();
		final HashMap<String, Object> temporarySprintMap = new HashMap<String, Object>();

		if (teamItem != null) {
			temporaryTeamMap.put("teamId",      teamItem.getId());
			temporaryTeamMap.put("teamTitle",   teamItem.getTitle());
			temporaryTeamMap.put("teamLabels",  teamItem.getLabel());
			temporaryTeamMap.put("teamColor",   teamItem.getColor());
			temporaryTeamMap.put("featureSprintOfTheTeam", new HashMap<String, Object>());

			if (PropertyValidator.isValid(containerItem)) {
				// Setting Sprint Items for the Team
				final HashMap<String, Object> featureSprintOfTheTeam = (HashMap<String, Object>) temporaryTeamMap.get("featureSprintOfTheTeam");
				// Used as a set. Key and value are both the container id string, so a repeat
				// sprint overwrites itself.
				featureSprintOfTheTeam.put(String.valueOf(containerItem.getId()), String.valueOf(containerItem.getId()));
			}

			// Only feature items get zeroed counters and an empty per-sprint map on their own team
			// entry. Other item types carry just the team details and sprint set.
			if (rawItem.get("type").equals(Item.FEATURE)) {
				// Setting total count at a Team level for every feature
				temporaryTeamMap.put("doneStoryPoints", 0.0);
				temporaryTeamMap.put("toDoStoryPoints", 0.0);
				temporaryTeamMap.put("inProgressStoryPoints", 0.0);
				temporaryTeamMap.put("miscStoryPoints", 0.0);
				temporaryTeamMap.put("totalStoryPoints", 0.0);
				temporaryTeamMap.put("doneStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("toDoStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("inProgressStoriesCount",
						new ArrayList<String>());
				temporaryTeamMap.put("totalStoriesCount", new ArrayList<String>());
				temporaryTeamMap.put("miscStoriesCount", new ArrayList<String>());
				temporaryTeamMap.put("sprintDetailsInTeam", new HashMap<String, Object>());
			}

		}

		if(PropertyValidator.isValid(containerItem)){
			temporarySprintMap.put("container", containerItem.getTitle());
			temporarySprintMap.put("containerLabel", containerItem.getLabel());
			temporarySprintMap.put("containerId", containerItem.getId());
			temporarySprintMap.put("sequence", containerItem.getSequence());
			// An origin id takes precedence. A duplicate-of id is kept only when there is no
			// origin id.
			if (containerItem.getOriginItemId() != null) {
				temporarySprintMap.put("sprintOriginItemId", containerItem.getOriginItemId());
			} else if(containerItem.getDuplicateOfId() != null) {
				temporarySprintMap.put("sprintDuplicateOfId", containerItem.getDuplicateOfId());
			}
			temporarySprintMap.put("featureTeamOfTheSprint", new HashMap<String, Object>());
			if (teamItem != null) {
				// Setting Team Items for the Sprint
				final HashMap<String, Object> temporarySprintTeamMap = new HashMap<String, Object>();
				temporarySprintTeamMap.put("teamId",   teamItem.getId());
				temporarySprintTeamMap.put("teamTitle",teamItem.getTitle());
				temporarySprintTeamMap.put("teamLabels",  teamItem.getLabel());
				temporarySprintTeamMap.put("teamColor",   teamItem.getColor());
				final HashMap<String, Object> featureTeamOfTheSprint = (HashMap<String, Object>) temporarySprintMap.get("featureTeamOfTheSprint");
				featureTeamOfTheSprint.put(String.valueOf(teamItem.getId()), temporarySprintTeamMap);
			}

		}
		// Always present here, because the item's entry was created above if it was missing. Team
		// ids and sprint ids are both recorded in this one map for the item.
		final HashMap<String, Object> getTemporaryMapForCheckItemData = (HashMap<String, Object>) mapForCheckingNoTeamAndSprintComesDouble.get(String.valueOf(rawItem.get("_id")));

		// Checking the team doesn't come twice for an item and adding team in teams array if not present
		if (PropertyValidator.isValid(teamItem)) {

			// The first time a team is seen for an item, the whole temporary team map is stored.
			// On later calls the freshly built map is discarded and only the sprint id is merged
			// into the stored entry.
			if (getTemporaryMapForCheckItemData.get(String.valueOf(teamItem.getId())) == null) {

				final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
				if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

					final HashMap<String, Object> itemTeams = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
					if (PropertyValidator.isValid(itemTeams)) {
						getTemporaryMapForCheckItemData.put(String.valueOf(teamItem.getId()), teamItem.getId());
						itemTeams.put(String.valueOf(teamItem.getId()), temporaryTeamMap);
					}

				}

			} else {
				// Repeat team for this item: add the current sprint to the set of sprints already
				// kept under that team.
				final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
				if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

					final HashMap<String, Object> itemTeams = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
					if (PropertyValidator.isValid(itemTeams)) {
						final HashMap<String, Object> getItemTeam = (HashMap<String, Object>) itemTeams.get(String.valueOf(teamItem.getId()));
						
						if (PropertyValidator.isValid(getItemTeam)) {
							final HashMap<String, Object> featureSprintOfTheTeam = (HashMap<String, Object>) getItemTeam.get("featureSprintOfTheTeam");
							if (PropertyValidator.isValid(featureSprintOfTheTeam) && PropertyValidator.isValid(containerItem)) {
								featureSprintOfTheTeam.put(String.valueOf(containerItem.getId()), String.valueOf(containerItem.getId()));
							}
						}
					}
				}
			}
			// The parent is read as a DBRef. Only user stories whose parent reference carries an
			// id are rolled up.
			final DBRef parentId = (DBRef) rawItem.get("parent");
			if (rawItem.get("type").equals(Item.USER_STORY)
					&& PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
				// The parent's entry and its check map are created together, and only when the
				// parent has no entry yet. An entry already made for the parent is never reset by
				// a child.
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId())) == null) {
					mapForCheckingNoTeamAndSprintComesDouble.put(String.valueOf(parentId.getId()), new HashMap<String, Object>());
					HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
					itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
					itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
					itemTeamAndSprintMapByItemId.put(String.valueOf(parentId.getId()), itemTeamAndSprintArraysMapByName);
				}
			}
			
			/*
			For Sprint Feature Stats :
			The team and sprint details of a user story are rolled up to its parent feature,
			so that sprint feature stats can be built for the feature.
			*/
			if (rawItem.get("type").equals(
					Item.USER_STORY)
					&& PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
				final HashMap<String, Object> getTemporaryMapForCheckItemDataForFeatureStoryPoints = (HashMap<String, Object>) mapForCheckingNoTeamAndSprintComesDouble
						.get(String.valueOf(parentId.getId()));
				if (teamItem != null
						&& getTemporaryMapForCheckItemDataForFeatureStoryPoints
								.get(String.valueOf(teamItem.getId())) == null) {
					
					/*
					 * Team details being built for the parent
					 */
					final HashMap<String, Object> temporaryTeamMapForFeature = new HashMap<String, Object>();
					temporaryTeamMapForFeature.put("teamId", teamItem.getId());
					temporaryTeamMapForFeature.put("teamTitle",
							teamItem.getTitle());
					temporaryTeamMapForFeature.put("teamLabels",
							teamItem.getLabel());
					temporaryTeamMapForFeature.put("teamColor",
							teamItem.getColor());
					temporaryTeamMapForFeature.put("doneStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("toDoStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("inProgressStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("miscStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("totalStoryPoints", 0.0);
					temporaryTeamMapForFeature.put("doneStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("toDoStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("inProgressStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("miscStoriesCount",
							new ArrayList<String>());
					temporaryTeamMapForFeature.put("totalStoriesCount", new ArrayList<String>());
					temporaryTeamMapForFeature.put("sprintDetailsInTeam", new HashMap<String, Object>());

					// Adding Teams to Parent Features
					final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId()));
					if (PropertyValidator.isValid(itemTeamAndSprintMap)) {

						if (itemTeamAndSprintMap.get("teams") != null) {
							final HashMap<String, Object> itemTeams = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
							// Marks the team as recorded for the parent only when the parent has a
							// "teams" map, so a later story of the same team reuses this entry
							// instead of replacing it.
							getTemporaryMapForCheckItemDataForFeatureStoryPoints.put(String.valueOf(teamItem.getId()), teamItem.getId());
							itemTeams.put(String.valueOf(teamItem.getId()), temporaryTeamMapForFeature);
						}
					}

				}

				
				// This runs for a team entry that was just added to the parent and for one
				// recorded by an earlier story alike. Without a status the story is not counted at
				// all, not even in the totals.
				if (getTemporaryMapForCheckItemDataForFeatureStoryPoints.get(String.valueOf(teamItem.getId())) != null
						&& status != null) {
					// Any exception in this block is logged and swallowed. Updates already applied
					// to the parent's lists and sums before the exception stay in place, and the
					// rest of the method still runs.
					try {
						/*
						Story points are attributed to the team + sprint pair
						of the parent feature.
						*/
						
						final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(parentId.getId()));
						final HashMap<String, Object> getIteamTeamMap = (HashMap<String, Object>) itemTeamAndSprintMap.get("teams");
						final HashMap<String, Object> temporaryTeamMapForFeature = (HashMap<String, Object>) getIteamTeamMap
								.get(String.valueOf(teamItem.getId()));
						final HashMap<String, Object> sprintDetailsInTheTeam = (HashMap<String, Object>) temporaryTeamMapForFeature.get("sprintDetailsInTeam");
						if (PropertyValidator.isValid(sprintDetailsInTheTeam)) {
							// A sprint entry under a team is created once per container id. It
							// tracks only done and total points and story ids, not the
							// in-progress, to-do or misc splits.
							if (PropertyValidator.isValid(containerItem) && sprintDetailsInTheTeam.get(String.valueOf(containerItem.getId())) == null) {
								final HashMap<String, Object> singleSprintMapInTheTeam = new HashMap<String, Object>();
								singleSprintMapInTheTeam.put("container",
										containerItem.getTitle());
								singleSprintMapInTheTeam.put("containerLabel",
										containerItem.getLabel());
								singleSprintMapInTheTeam
										.put("doneStoryPoints", 0.0);
								singleSprintMapInTheTeam.put("totalStoryPoints", 0.0);
								singleSprintMapInTheTeam.put("doneStoriesCount",
										new ArrayList<String>());
								singleSprintMapInTheTeam.put("totalStoriesCount", new ArrayList<String>());
								sprintDetailsInTheTeam.put(String.valueOf(containerItem.getId()), singleSprintMapInTheTeam);
							}
							final HashMap<String, Object> singleSprintMapInTheTeam = (HashMap<String, Object>) sprintDetailsInTheTeam.get(String.valueOf(containerItem.getId()));

							// Categories are matched by exact string. A status without a category,
							// or with any other value, still adds the story to the total list
							// below, but its points are added nowhere.
							if (PropertyValidator.isValid(status) && PropertyValidator.isValid(status.getCategory())) {
								// Increasing the story count and story points of the team and sprint by status category
								if (status.getCategory().equals("Done")) {
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("doneStoriesCount");
									// The "Count" entries are lists of story ids, and the count is
									// the list size. Each call appends, so the same story
									// processed twice is listed twice.
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));

									final ArrayList<String> updateSingleSprintMapInTheTeam =
											(ArrayList<String>) singleSprintMapInTheTeam.get("doneStoriesCount");
									updateSingleSprintMapInTheTeam.add(String.valueOf(rawItem.get("_id")));


									if ((rawItem.get("storyPoints") != null)) {
										temporaryTeamMapForFeature.put("doneStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("doneStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("totalStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("doneStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("doneStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals(
										"InProgress")) {
									
									// In-progress stories are listed only at team level. At sprint
									// level they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("inProgressStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									

									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put(
												"inProgressStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("inProgressStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("totalStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals("ToDo")) {
									
									// To-do stories are listed only at team level. At sprint level
									// they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("toDoStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									
									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put(
												"totalStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("toDoStoryPoints",Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("toDoStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}

								} else if (status.getCategory().equals("Misc")) {
									
									// Misc stories are listed only at team level. At sprint level
									// they add to the total points only.
									final ArrayList<String> updateTemporaryTeamMapForFeature =
											(ArrayList<String>) temporaryTeamMapForFeature.get("miscStoriesCount");
									updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
									
									if (rawItem.get("storyPoints") != null) {
										temporaryTeamMapForFeature.put("totalStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										temporaryTeamMapForFeature.put("miscStoryPoints",
												Double.valueOf(String.valueOf(temporaryTeamMapForFeature.get("miscStoryPoints")))+ (Double) rawItem.get("storyPoints"));
										singleSprintMapInTheTeam.put("totalStoryPoints",
												Double.valueOf(String.valueOf(singleSprintMapInTheTeam.get("totalStoryPoints")))+ (Double) rawItem.get("storyPoints"));
									}
								}
							}
							
							// Every counted story goes into the total lists whatever its category,
							// so the team total is at least the sum of the category lists.
							final ArrayList<String> updateTemporaryTeamMapForFeature =
									(ArrayList<String>) temporaryTeamMapForFeature.get("totalStoriesCount");
							updateTemporaryTeamMapForFeature.add(String.valueOf(rawItem.get("_id")));
							
							final ArrayList<String> updateSingleSprintMapInTheTeam =
									(ArrayList<String>) singleSprintMapInTheTeam.get("totalStoriesCount");
							updateSingleSprintMapInTheTeam.add(String.valueOf(rawItem.get("_id")));

						}

					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}

		// The first time a sprint is seen for this item, the temporary sprint map, including its
		// team, becomes the stored entry.
		if (PropertyValidator.isValid(containerItem) && getTemporaryMapForCheckItemData.get(String.valueOf(containerItem.getId())) == null) {
			// Updating the current item and temporary item sprint items
			final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));

			final HashMap<String, Object> itemSprints = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
			getTemporaryMapForCheckItemData.put(String.valueOf(containerItem.getId()), containerItem.getId());
			itemSprints.put(String.valueOf(containerItem.getId()), temporarySprintMap);
		} else if (PropertyValidator.isValid(containerItem)&& getTemporaryMapForCheckItemData.containsKey(String.valueOf(containerItem.getId()))) {
			// Updating the existing Sprint item with the team Items which are
			// present in param(current Item)
			final HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id")));
			// Repeat sprint for this item: the current team is merged into the stored sprint's
			// team map rather than replacing the entry.
			final HashMap<String, Object> itemSprints = (HashMap<String, Object>) itemTeamAndSprintMap.get("sprints");
			final HashMap<String, Object> getIteamSprint = (HashMap<String, Object>) itemSprints.get(String.valueOf(containerItem.getId()));
			HashMap<String, Object> getFeatureTeamOfTheSprintMap = new HashMap<String, Object>();
			// A stored sprint entry may lack the team map, so it is created before merging.
			if (getIteamSprint.containsKey("featureTeamOfTheSprint")) {
				getFeatureTeamOfTheSprintMap = (HashMap<String, Object>) getIteamSprint.get("featureTeamOfTheSprint");
			} else {
				getIteamSprint.put("featureTeamOfTheSprint", new HashMap<String, Object>());
				getFeatureTeamOfTheSprintMap = (HashMap<String, Object>) getIteamSprint.get("featureTeamOfTheSprint");
			}
			final HashMap<String, Object> featureTeamOfTheSprint = (HashMap<String, Object>) temporarySprintMap.get("featureTeamOfTheSprint");
			if (teamItem != null && PropertyValidator.isValid(featureTeamOfTheSprint)) {
				final HashMap<String, Object> getsprintTeam = (HashMap<String, Object>) featureTeamOfTheSprint.get(String.valueOf(teamItem.getId()));
				// This is the entry built above for this team and sprint. It is present whenever a
				// team is given.
				getFeatureTeamOfTheSprintMap.put(String.valueOf(teamItem.getId()), getsprintTeam);
			}
		}
	}

	private HashMap<String, Object> putItemDetailsInMap(DBObject rawItem,
			HashMap<String, Object> itemTeamAndSprintMapByItemId, Status status) {
		try {
			HashMap<String, Object> rawItemDetails = new HashMap<String, Object>();
			
			HashMap<String, String> itemkey = getItemJirsOrTFSKey(rawItem);

			// Team and sprint data are attached only when the lookup map has an entry under the
			// item's _id as a string. Each one is attached only when it is non-null.
			if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
				
				HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
						.get(String.valueOf(rawItem.get("_id")));
				
				if (itemTeamAndSprintMap.get("teams") != null) {
					rawItemDetails.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
				}
				
				if (itemTeamAndSprintMap.get("sprints") != null) {
					rawItemDetails.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
				}
			}
			
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				rawItemDetails.put("Estimate", rawItem.get("storyPoints"));

				DBRef parentId = (DBRef) rawItem.get("parent");
				if(PropertyValidator.isValid(parentId)){
					// The parent is stored as the string form of the referenced id, only when the
					// reference is valid.
					rawItemDetails.put("parent", String.valueOf(parentId.getId()));
				}
				
			} else if(PropertyValidator.isValid(rawItem.get("issueType"))){
				DBRef cardTypeRef = (DBRef) rawItem.get("issueType");
				rawItemDetails.put("cardType", String.valueOf(cardTypeRef.getId()));
			} else{
				// Items that are neither user stories nor carry a valid issueType get the string
				// "-100" as cardType.
				rawItemDetails.put("cardType", String.valueOf(-100));	
			}

			rawItemDetails.put("key", itemkey.get("key"));
			rawItemDetails.put("keyType", itemkey.get("keyType"));
			rawItemDetails.put("keyLink", itemkey.get("keyLink"));
			rawItemDetails.put("type", rawItem.get("type"));
			rawItemDetails.put("_id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("Details", rawItem.get("title"));
			rawItemDetails.put("key", itemkey.get("key"));
			rawItemDetails.put("keyType", itemkey.get("keyType"));
			rawItemDetails.put("keyLink", itemkey.get("keyLink"));
			rawItemDetails.put("type", rawItem.get("type"));
			rawItemDetails.put("_id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("id", String.valueOf(rawItem.get("_id")));
			rawItemDetails.put("Details", rawItem.get("title"));
			rawItemDetails.put("tfsId", rawItem.get("tfsId"));
			rawItemDetails.put("tfsURL", rawItem.get("tfsURL"));
			rawItemDetails.put("tfsApiURL", rawItem.get("tfsApiURL"));
			rawItemDetails.put("tfsProjectId", rawItem.get("tfsProjectId"));
			rawItemDetails.put("tfsProject", rawItem.get("tfsProject"));
			rawItemDetails.put("tfsItemType", rawItem.get("tfsItemType"));
			rawItemDetails.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
			rawItemDetails.put("tfsFilter", rawItem.get("tfsFilter"));
			rawItemDetails.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
			rawItemDetails.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
			rawItemDetails.put("jiraKey", rawItem.get("jiraKey"));
			rawItemDetails.put("jiraId", rawItem.get("jiraId"));
			rawItemDetails.put("jiraFilter", rawItem.get("jiraFilter"));
			rawItemDetails.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
			rawItemDetails.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));

			// Stored as a string only when present, so the key is absent otherwise.
			if (rawItem.get("originItemId") != null) {
				rawItemDetails.put("originItemId", String.valueOf(rawItem.get("originItemId")));
			}

			// With a null status, neither Status nor Category is set. A status with an invalid
			// title shows "N/A".
			if (status != null) {
				if(PropertyValidator.isValid(status.getTitle())){
					rawItemDetails.put("Status", status.getTitle());
				}else{
					rawItemDetails.put("Status", "N/A");
				}
				rawItemDetails.put("Category", status.getCategory());
			}
			// Each sequence field is copied only when valid, so the keys may be missing.
			if(PropertyValidator.isValid(rawItem.get("backlogSequence"))){
				rawItemDetails.put("backlogSequence", rawItem.get("backlogSequence"));
				
			}if(PropertyValidator.isValid(rawItem.get("sequence"))){
				rawItemDetails.put("sequence", rawItem.get("sequence"));
				
			}
			// The caller gets a copy of the details map. Any exception is logged and the caller
			// gets null instead of a partial map.
			return new HashMap<String, Object>(rawItemDetails);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return null;
	}

	// and returns the updated counters.
	private HashMap<String, Object> getBoardScopeChangeData(HashMap<String, Object> boardScopChangeDataForFUnction,
			double totalNumberofStoryPoints, double numberOfStoryPointsAddedInTrakingState,
			int numberOfStoriesAddedInTrakingState, int trackingFeaturesCount) {
		try {
			DBObject rawItem = (DBObject) boardScopChangeDataForFUnction.get("rawItem");
			ArrayList<Object> storiesAddedInTracking = (ArrayList<Object>) boardScopChangeDataForFUnction
					.get("storiesAddedInTracking");
			HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) boardScopChangeDataForFUnction
					.get("getItemDetailsInMap");
			ArrayList<Object> featuresAddedInTracking = (ArrayList<Object>) boardScopChangeDataForFUnction
					.get("featuresAddedInTracking");
			HashMap<String, Object> previousStateItemsMapBy_Ids_OR_OriginItemId = (HashMap<String, Object>) boardScopChangeDataForFUnction
					.get("previousStateItemsMapBy_Ids_OR_OriginItemId");

			// Works on a copy so that adding createdDate leaves the shared item-details map
			// unchanged.
			HashMap<String, Object> itemInTracking = new HashMap<String, Object>(getItemDetailsInMap);
			Date date = (Date) rawItem.get("createdOn");
			
			if(date!=null){
				DateFormat dateFormat = new SimpleDateFormat("MMM/dd/yyyy");
				String strDate = dateFormat.format(date);
				itemInTracking.put("createdDate", strDate);
			}else{
				// Placeholder shown when the item has no createdOn date.
				itemInTracking.put("createdDate", "  ---");
			}

			if (rawItem.get("type").equals(Item.USER_STORY)) {
				if (rawItem.get("storyPoints") != null) {
					// The total grows for every user story with points, whether or not the story
					// was added since the previous state.
					totalNumberofStoryPoints += (Double) rawItem.get("storyPoints");
				}

				// A story counts as added when the previous-state map has no valid entry under its
				// originItemId, or under its "id" when originItemId is absent. The "_id" key is
				// never checked here.
				if ((rawItem.get("originItemId") != null
						&& !PropertyValidator
								.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("originItemId"))))
						|| rawItem.get("originItemId") == null
								&& !PropertyValidator
										.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("id")))))) {
					numberOfStoriesAddedInTrakingState += 1;
					if (rawItem.get("storyPoints") != null) {
						numberOfStoryPointsAddedInTrakingState += (Double) rawItem.get("storyPoints");
					}
					storiesAddedInTracking.add(itemInTracking);
				}
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				if ((rawItem.get("originItemId") != null
						&& !PropertyValidator
								.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("originItemId"))))
						|| rawItem.get("originItemId") == null
								&& !PropertyValidator
										.isValid(previousStateItemsMapBy_Ids_OR_OriginItemId.get(String.valueOf(rawItem.get("id")))))) {
					trackingFeaturesCount += 1;
					featuresAddedInTracking.add(itemInTracking);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		// Primitive counters are passed by value, so callers must read the updated totals back
		// from this map. After an exception it still holds whatever increments happened before the
		// failure.
		HashMap<String, Object> boardScopChangeCounts = new HashMap<String, Object>();
		boardScopChangeCounts.put("totalNumberofStoryPoints", totalNumberofStoryPoints);
		boardScopChangeCounts.put("numberOfStoryPointsAddedInTrakingState", numberOfStoryPointsAddedInTrakingState);
		boardScopChangeCounts.put("numberOfStoriesAddedInTrakingState", numberOfStoriesAddedInTrakingState);
		boardScopChangeCounts.put("trackingFeaturesCount", trackingFeaturesCount);
		return boardScopChangeCounts;
	}

	private void getDifferenceOfStoryPointsByStateOfItemMapByItemId(DBObject rawItem, DBObject previousItem,
			HashMap<String, Object> changeOfStoryPointsInCurrentAndPreviousStateOfStory) {
		try {
			// Creates the per-item entry the first time this item's _id is seen.
			if (changeOfStoryPointsInCurrentAndPreviousStateOfStory.get(String.valueOf(rawItem.get("_id"))) == null) {
				HashMap<String, Object> estimateOfStory = new HashMap<String, Object>();
				changeOfStoryPointsInCurrentAndPreviousStateOfStory.put(String.valueOf(rawItem.get("_id")),
						estimateOfStory);
			}
			HashMap<String, Object> getStoryPointOftheState = (HashMap<String, Object>) changeOfStoryPointsInCurrentAndPreviousStateOfStory
					.get(String.valueOf(rawItem.get("_id")));
			// Both estimates default to 0.0, so missing, invalid or NaN story points all read as
			// zero. Repeated calls for the same _id overwrite the earlier values.
			getStoryPointOftheState.put("previousStateEstimate", 0.0);
			if (PropertyValidator.isValid(previousItem.get("storyPoints"))) {

				// The cast assumes points are stored as Double. Any other type throws, which is
				// caught and logged. In that case currentStateEstimate may never be written for
				// this item.
				Double storyPoints = (Double) previousItem.get("storyPoints");
				if (!Double.isNaN(storyPoints)) {
					getStoryPointOftheState.put("previousStateEstimate", previousItem.get("storyPoints"));
				}
			}

			getStoryPointOftheState.put("currentStateEstimate", 0.0);
			if (PropertyValidator.isValid(rawItem.get("storyPoints"))) {
				Double storyPoints = (Double) rawItem.get("storyPoints");
				if (!Double.isNaN(storyPoints)) {
					getStoryPointOftheState.put("currentStateEstimate", rawItem.get("storyPoints"));
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Sorts a raw work item into the per-status feature and story maps, updating the
	 * planned and unplanned counts and story point totals for its parent feature.
	 */
	private HashMap<String, Object> getItemDataMapByItemStatus(HashMap<String, Object> itemByStatusFunctionData,
			DBObject rawItem) {
		try {

			HashMap<String, Object> getItemDetailsInMap = (HashMap<String, Object>) itemByStatusFunctionData.get("itemDetailes");
			Status status = (Status) itemByStatusFunctionData.get("status");
			HashMap<String, Object> featureMapByStatus = (HashMap<String, Object>) itemByStatusFunctionData
					.get("featureMapByStatus");
			HashMap<String, Integer> featuresCompletion = (HashMap<String, Integer>) itemByStatusFunctionData
					.get("featuresCompletion");

			HashMap<String, Object> featureMapById = (HashMap<String, Object>) itemByStatusFunctionData
					.get("featureMapById");
			HashMap<String, Object> storiesMayByStatus = (HashMap<String, Object>) itemByStatusFunctionData
					.get("storiesMayByStatus");
			HashMap<String, Integer> storyCompletion = (HashMap<String, Integer>) itemByStatusFunctionData
					.get("storyCompletion");
			HashMap<String, Double> storyPointsCompletion = (HashMap<String, Double>) itemByStatusFunctionData
					.get("storyPointsCompletion");

			String type = (String) rawItem.get("type");
			if (type.equals(Item.FEATURE)) {
				// The status list is created only for a valid status. Without one, the feature is
				// still indexed by id but not grouped or counted.
				if (PropertyValidator.isValid(status) && featureMapByStatus.get(status.getCategory()) == null) {
					featureMapByStatus.put(status.getCategory(), new ArrayList<>());
				}

				// A story can be processed before its feature. In that case a placeholder under
				// the feature id already holds that story's totals, and they are carried over here
				// so no story is lost.
				if (featureMapById.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> parentFeatureDetailes = (HashMap<String, Object>) featureMapById
							.get(String.valueOf(rawItem.get("_id")));

					getItemDetailsInMap.put("unPlanned", false);
					getItemDetailsInMap.put("unPlannedEstimate", parentFeatureDetailes.get("unPlannedEstimate"));

					getItemDetailsInMap.put("unPlannedToDoStoryCount",
							parentFeatureDetailes.get("unPlannedToDoStoryCount"));

					getItemDetailsInMap.put("unPlannedInProgressStoryCount",
							parentFeatureDetailes.get("unPlannedInProgressStoryCount"));

					getItemDetailsInMap.put("unPlannedDoneStoryCount",
							parentFeatureDetailes.get("unPlannedDoneStoryCount"));

					getItemDetailsInMap.put("unPlannedMiscStoryCount",
							parentFeatureDetailes.get("unPlannedMiscStoryCount"));

					getItemDetailsInMap.put("unPlannedDoneStoryPoint",
							parentFeatureDetailes.get("unPlannedDoneStoryPoint"));
					getItemDetailsInMap.put("unPlannedToDoStoryPoint",
							parentFeatureDetailes.get("unPlannedToDoStoryPoint"));

					getItemDetailsInMap.put("unPlannedInProgressStoryPoint",
							parentFeatureDetailes.get("unPlannedInProgressStoryPoint"));
					getItemDetailsInMap.put("unPlannedMiscStoryPoint",
							parentFeatureDetailes.get("unPlannedMiscStoryPoint"));

					// planned
					getItemDetailsInMap.put("Planned", true);
					// The copied story lists are the same list objects as in the placeholder, not
					// copies.
					getItemDetailsInMap.put("Estimate", parentFeatureDetailes.get("Estimate"));
					getItemDetailsInMap.put("ToDoStoryCount", parentFeatureDetailes.get("ToDoStoryCount"));
					getItemDetailsInMap.put("InProgressStoryCount",
							parentFeatureDetailes.get("InProgressStoryCount"));
					getItemDetailsInMap.put("DoneStoryCount", parentFeatureDetailes.get("DoneStoryCount"));
					getItemDetailsInMap.put("MiscStoryCount", parentFeatureDetailes.get("MiscStoryCount"));
					getItemDetailsInMap.put("doneStoryPoint", parentFeatureDetailes.get("doneStoryPoint"));
					getItemDetailsInMap.put("toDoStoryPoint", parentFeatureDetailes.get("toDoStoryPoint"));
					getItemDetailsInMap.put("inProgressStoryPoint",
							parentFeatureDetailes.get("inProgressStoryPoint"));
					getItemDetailsInMap.put("miscStoryPoint", parentFeatureDetailes.get("miscStoryPoint"));

				} else {
					// No story of this feature has been seen yet, so every total starts at zero or
					// an empty list.
					getItemDetailsInMap.put("unPlanned", false);
					getItemDetailsInMap.put("unPlannedEstimate", 0);
					getItemDetailsInMap.put("unPlannedToDoStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedInProgressStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedDoneStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("unPlannedMiscStoryCount", new ArrayList<>());

					getItemDetailsInMap.put("unPlannedDoneStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedToDoStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedInProgressStoryPoint", 0);
					getItemDetailsInMap.put("unPlannedMiscStoryPoint", 0);

					// planned
					getItemDetailsInMap.put("Planned", true);
					getItemDetailsInMap.put("Estimate", 0);
					getItemDetailsInMap.put("ToDoStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("InProgressStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("DoneStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("MiscStoryCount", new ArrayList<>());
					getItemDetailsInMap.put("doneStoryPoint", 0);
					getItemDetailsInMap.put("toDoStoryPoint", 0);
					getItemDetailsInMap.put("inProgressStoryPoint", 0);
					getItemDetailsInMap.put("miscStoryPoint", 0);

				}

				if (PropertyValidator.isValid(status)) {

					// feature Completion
					Integer count = featuresCompletion.get(status.getCategory());
					// The first item of a category starts its count at zero.
					if (count == null) {
						count = 0;
					}
					count += 1;
					// Never null here, because the check above created the list for this category.
					ArrayList<Object> featureList = (ArrayList<Object>) featureMapByStatus.get(status.getCategory());
					// add feature
					getItemDetailsInMap.put("Planned", true);
					featureList.add(getItemDetailsInMap);
					featureMapByStatus.put(status.getCategory(), featureList);
					featuresCompletion.put(status.getCategory(), count);
				}
				// add feature
				featureMapById.put(String.valueOf(rawItem.get("_id")), getItemDetailsInMap);

			} else {
				DBRef parent = (DBRef) rawItem.get("parent");

				if (PropertyValidator.isValid(parent)) {
					// The placeholder has the same keys as a feature's details map, so later story
					// updates find every key present.
					if (featureMapById.get(String.valueOf(parent.getId())) == null) {
						HashMap<String, Object> parentFeatureDetailes = new HashMap<>();

						// unplannedData
						parentFeatureDetailes.put("unPlannedEstimate", 0);
						parentFeatureDetailes.put("unPlannedToDoStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedInProgressStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedDoneStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("unPlannedMiscStoryCount", new ArrayList<>());

						parentFeatureDetailes.put("unPlannedDoneStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedToDoStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedInProgressStoryPoint", 0);
						parentFeatureDetailes.put("unPlannedMiscStoryPoint", 0);

						// planned
						parentFeatureDetailes.put("Estimate", 0);
						parentFeatureDetailes.put("ToDoStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("InProgressStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("DoneStoryCount", new ArrayList<>());
						parentFeatureDetailes.put("MiscStoryCount", new ArrayList<>());

						parentFeatureDetailes.put("doneStoryPoint", 0);
						parentFeatureDetailes.put("toDoStoryPoint", 0);
						parentFeatureDetailes.put("inProgressStoryPoint", 0);
						parentFeatureDetailes.put("miscStoryPoint", 0);

						featureMapById.put(String.valueOf(parent.getId()), parentFeatureDetailes);
					}

					HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) featureMapById
							.get(String.valueOf(parent.getId()));
					Double storyPoints = 0.0;

					// A story without a status still creates its parent placeholder above, but is
					// neither grouped nor counted.
					if (status != null) {
						// Matching ignores case, and any other category counts as Misc. The
						// per-status maps below, however, use the category exactly as stored.
						if (status.getCategory().equalsIgnoreCase("ToDo")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("ToDoStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								// Totals start as Integer 0, so both sides pass through
								// String.valueOf before parsing. For example, "0" and "3.0" give
								// 0.0 + 3.0 = 3.0. A storyPoints value that is not numeric text
								// throws NumberFormatException.
								getfeatureStoriesData.put("toDoStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("toDoStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else if (status.getCategory().equalsIgnoreCase("InProgress")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("InProgressStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								getfeatureStoriesData.put("inProgressStoryPoint",
										Double.valueOf(
												String.valueOf(getfeatureStoriesData.get("inProgressStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else if (status.getCategory().equalsIgnoreCase("Done")) {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("DoneStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {

								getfeatureStoriesData.put("doneStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("doneStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}

						} else {

							ArrayList<String> updateUnplannedData = (ArrayList<String>) getfeatureStoriesData
									.get("MiscStoryCount");
							updateUnplannedData.add(String.valueOf(rawItem.get("_id")));
							if (rawItem.get("storyPoints") != null) {
								getfeatureStoriesData.put("miscStoryPoint",
										Double.valueOf(String.valueOf(getfeatureStoriesData.get("miscStoryPoint")))
												+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));

							}
						}

						// Estimate sums points across all statuses. For example, stories of 2, 3
						// and 5 points give 10.0.
						if (rawItem.get("storyPoints") != null) {
							getfeatureStoriesData.put("Estimate",
									Double.valueOf(String.valueOf(getfeatureStoriesData.get("Estimate")))
											+ Double.valueOf(String.valueOf(rawItem.get("storyPoints"))));
							// This cast works only when storyPoints is stored as a Double. Any
							// other type throws and ends in the catch below.
							storyPoints = (Double) rawItem.get("storyPoints");
						}

						// Story completion
						Integer count = storyCompletion.get(status.getCategory());
						if (count == null) {
							count = 0;
						}
						count += 1;
						if (storiesMayByStatus.get(status.getCategory()) == null) {
							storiesMayByStatus.put(status.getCategory(), new ArrayList<>());
						}
						ArrayList<Object> storyList = (ArrayList<Object>) storiesMayByStatus.get(status.getCategory());
						storyList.add(getItemDetailsInMap);
						storiesMayByStatus.put(status.getCategory(), storyList);
						storyCompletion.put(status.getCategory(), count);

						// A story without points adds 0.0 here but still counts toward
						// storyCompletion.
						Double storyPointsTotal = storyPointsCompletion.get(status.getCategory());
						if (storyPointsTotal == null) {
							storyPointsTotal = 0.0;
						}
						storyPointsTotal = storyPointsTotal + storyPoints;
						storyPointsCompletion.put(status.getCategory(), storyPointsTotal);
					}

				}

			}

			// Results reach the caller only through the maps held in itemByStatusFunctionData,
			// which are changed in place; the map returned here is always new and empty.
			HashMap<String, Object> totalFeatureAndStoryCount = new HashMap<>();
			return totalFeatureAndStoryCount;
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return null;

		}
	}

	/**
	 * Builds the delivery variation record for a single item by comparing its current and
	 * previous sprint and team placement, and returns the updated feature and story counts.
	 */
	private HashMap<String, Object> deliveryVariations(HashMap<String, Object> variationFunctionDataMap) {

		ArrayList<TeamContainer> currentTeamContainers = (ArrayList<TeamContainer>) variationFunctionDataMap
				.get("currentTeamContainers");
		ArrayList<TeamContainer> previousTeamContainers = (ArrayList<TeamContainer>) variationFunctionDataMap
				.get("previousTeamContainers");
		ArrayList<Object> featureChangeSprint = (ArrayList<Object>) variationFunctionDataMap.get("featureChangeSprint");
		ArrayList<Object> storyChangeSprint = (ArrayList<Object>) variationFunctionDataMap.get("storyChangeSprint");
		HashMap<String, Object> itemTeamAndSprintMapByItemId = (HashMap<String, Object>) variationFunctionDataMap
				.get("itemTeamAndSprintMapByItemId");
		HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = (HashMap<String, Object>) variationFunctionDataMap
				.get("previousStateItemTeamAndSprintMapByItemId");
		HashMap<String, String> itemKey = (HashMap<String, String>) variationFunctionDataMap.get("itemKey");
		DBObject rawItem = (DBObject) variationFunctionDataMap.get("rawItem");
		DBObject previousItem = (DBObject) variationFunctionDataMap.get("previousItem");
		Status status = (Status) variationFunctionDataMap.get("status");
		// These are unboxed copies, so a missing key throws a NullPointerException. Increments
		// reach the caller only through the returned map.
		int featuresChanged = (int) variationFunctionDataMap.get("featuresChanged");
		int storiesChanged = (int) variationFunctionDataMap.get("storiesChanged");
		HashMap<String, Object> currentStateItemsMapById = (HashMap<String, Object>) variationFunctionDataMap
				.get("currentStateItemsMapById");

		Container previousDeliveryContainer = null;
		Container curentDeliveryContainer = null;
		// Only a container with a sequence above zero can win, and on equal sequences the first
		// one met is kept. If every container has a sequence of zero or less, the delivery
		// container stays null.
		double sequence = 0;

		// the delivery container is the one with the highest sequence
		for (TeamContainer tC : previousTeamContainers) {
			Container currentContainer = tC.getContainer();
			if (currentContainer.getSequence() > sequence) {
				previousDeliveryContainer = currentContainer;
				sequence = currentContainer.getSequence();
			}
		}
		// The reset is needed so the current scan starts again from zero. Without it, a current
		// container would have to beat the previous maximum to be picked.
		sequence = 0;

		for (TeamContainer tC : currentTeamContainers) {
			Container currentContainer = tC.getContainer();
			if (currentContainer.getSequence() > sequence) {
				curentDeliveryContainer = currentContainer;
				sequence = currentContainer.getSequence();
			}
		}
		HashMap<String, Object> itemVariationData = new HashMap<>();
		itemVariationData.put("Details", rawItem.get("title"));
		// A missing status is reported as "NA" for both title and category, so these keys are
		// always present.
		if (status != null) {
			itemVariationData.put("Status", status.getTitle());
			itemVariationData.put("Category", status.getCategory());
		} else {
			itemVariationData.put("Status", "NA");
			itemVariationData.put("Category", "NA");
		}
		itemVariationData.put("key", itemKey.get("key"));
		itemVariationData.put("keyType", itemKey.get("keyType"));
		itemVariationData.put("keyLink", itemKey.get("keyLink"));
		// The id is stored as a string to match the String.valueOf keys used for the team and
		// sprint lookups.
		itemVariationData.put("id", String.valueOf(rawItem.get("_id")));
		itemVariationData.put("tfsId", rawItem.get("tfsId"));
		itemVariationData.put("tfsURL", rawItem.get("tfsURL"));
		itemVariationData.put("tfsApiURL", rawItem.get("tfsApiURL"));
		itemVariationData.put("tfsProjectId", rawItem.get("tfsProjectId"));
		itemVariationData.put("tfsProject", rawItem.get("tfsProject"));
		itemVariationData.put("tfsItemType", rawItem.get("tfsItemType"));
		itemVariationData.put("tfsItemTypeIcon", rawItem.get("tfsItemTypeIcon"));
		itemVariationData.put("tfsFilter", rawItem.get("tfsFilter"));
		itemVariationData.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
		itemVariationData.put("tfsIterationPath", rawItem.get("tfsIterationPath"));
		itemVariationData.put("jiraKey", rawItem.get("jiraKey"));
		itemVariationData.put("jiraId", rawItem.get("jiraId"));
		itemVariationData.put("jiraFilter", rawItem.get("jiraFilter"));
		itemVariationData.put("jiraProjectKey", rawItem.get("jiraProjectKey"));
		itemVariationData.put("jiraIssueTypeId", rawItem.get("jiraIssueTypeId"));
		// The parent fields depend on the previous item's type, not the current one. They are
		// filled only when the parent reference and its id are valid and the parent is present in
		// the current-state map. previousItem and its "type" must be non-null.
		if (previousItem.get("type").equals(Item.USER_STORY)) {
			DBRef parentId = (DBRef) rawItem.get("parent");
			if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())
					&& currentStateItemsMapById.get(String.valueOf(parentId.getId())) != null) {
				DBObject parentItem = (DBObject) currentStateItemsMapById.get(String.valueOf(parentId.getId()));
				HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
				itemVariationData.put("parentkey", itemkey.get("key"));
				itemVariationData.put("parentkeyType", itemkey.get("keyType"));
				itemVariationData.put("parentkeyLink", itemkey.get("keyLink"));
				itemVariationData.put("parentDetails", parentItem.get("title"));
				itemVariationData.put("parentTfsId", parentItem.get("tfsId"));
				itemVariationData.put("parentTfsURL", parentItem.get("tfsURL"));
				itemVariationData.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
				itemVariationData.put("parentTfsProjectId", parentItem.get("tfsProjectId"));
				itemVariationData.put("parentTfsProject", parentItem.get("tfsProject"));
				itemVariationData.put("parentTfsItemType", parentItem.get("tfsItemType"));
				itemVariationData.put("parentTfsItemTypeIcon", parentItem.get("tfsItemTypeIcon"));
				itemVariationData.put("parentTfsFilter", parentItem.get("tfsFilter"));
				itemVariationData.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
				itemVariationData.put("parentTfsIterationPath", parentItem.get("tfsIterationPath"));
				itemVariationData.put("parentJiraKey", parentItem.get("jiraKey"));
				itemVariationData.put("parentJiraId", parentItem.get("jiraId"));
				itemVariationData.put("parentJiraFilter", parentItem.get("jiraFilter"));
				itemVariationData.put("parentJiraProjectKey", parentItem.get("jiraProjectKey"));
				itemVariationData.put("parentJiraIssueTypeId", parentItem.get("jiraIssueTypeId"));
			}
		}

		if (PropertyValidator.isValid(rawItem.get("backlogSequence")))
			itemVariationData.put("backlogSequence", rawItem.get("backlogSequence"));

		if (PropertyValidator.isValid(rawItem.get("sequence")))
			itemVariationData.put("sequence", rawItem.get("sequence"));

		// A sprint is identified by its origin item id when it has one, and by its own id
		// otherwise. Two containers copied from the same origin therefore count as the same
		// sprint. The ids are compared ignoring case.
		if (curentDeliveryContainer != null && previousDeliveryContainer != null) {
			String currentSprintId = null;
			if (curentDeliveryContainer.getOriginItemId() == null) {
				currentSprintId = curentDeliveryContainer.getId();
			} else {
				currentSprintId = curentDeliveryContainer.getOriginItemId();
			}
			String previousSprintId = null;
			if (previousDeliveryContainer.getOriginItemId() == null) {
				previousSprintId = previousDeliveryContainer.getId();
			} else {
				previousSprintId = previousDeliveryContainer.getOriginItemId();
			}
			// Only FEATURE and USER_STORY items are counted. Items of other types, or items whose
			// sprint is unchanged, add no entry and leave the counts as they were.
			if (rawItem.get("type").equals(Item.FEATURE) && !currentSprintId.equalsIgnoreCase(previousSprintId)) {
				featuresChanged++;
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					// For features, the previous teams and sprints are kept only when they are
					// non-empty and differ from the current values put in the map just above.
					if (PropertyValidator.isValid(itemTeamAndSprintMap.get("teams")) && !itemTeamAndSprintMap
							.get("teams").equals(itemVariationData.get("itemTeamData"))) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (PropertyValidator.isValid(itemTeamAndSprintMap.get("sprints")) && !itemTeamAndSprintMap
							.get("sprints").equals(itemVariationData.get("itemSprintData"))) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				// The entry is appended to the caller's list in place. It is added only when a
				// change was detected; otherwise it is discarded.
				featureChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.USER_STORY)
					&& !currentSprintId.equalsIgnoreCase(previousSprintId)) {
				storiesChanged++;
				// Only stories carry an "Estimate", taken from storyPoints.
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null && !itemTeamAndSprintMap.get("teams")
							.equals(itemVariationData.get("itemTeamData"))) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			}
		} else if (curentDeliveryContainer == null && previousDeliveryContainer != null) {
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				storiesChanged++;
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				itemVariationData.put("currentTeamBacklog", "Backlog");
				itemVariationData.put("currentSprintBacklog", "Backlog");
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				featuresChanged++;
				itemVariationData.put("currentTeamBacklog", "Backlog");
				itemVariationData.put("currentSprintBacklog", "Backlog");
				if (previousStateItemTeamAndSprintMapByItemId.get(String.valueOf(previousItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
							.get(String.valueOf(previousItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("previousStateItemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("previousStateItemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				featureChangeSprint.add(itemVariationData);
			}
		} else if (curentDeliveryContainer != null && previousDeliveryContainer == null) {
			if (rawItem.get("type").equals(Item.USER_STORY)) {
				storiesChanged++;
				itemVariationData.put("Estimate", rawItem.get("storyPoints"));
				itemVariationData.put("previousTeamBacklog", "Backlog");
				itemVariationData.put("previousSprintBacklog", "Backlog");
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				storyChangeSprint.add(itemVariationData);
			} else if (rawItem.get("type").equals(Item.FEATURE)) {
				featuresChanged++;
				itemVariationData.put("previousTeamBacklog", "Backlog");
				itemVariationData.put("previousSprintBacklog", "Backlog");
				if (itemTeamAndSprintMapByItemId.get(String.valueOf(rawItem.get("_id"))) != null) {
					HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintMapByItemId
							.get(String.valueOf(rawItem.get("_id")));
					if (itemTeamAndSprintMap.get("teams") != null) {
						itemVariationData.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
					}
					if (itemTeamAndSprintMap.get("sprints") != null) {
						itemVariationData.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
					}
				}
				featureChangeSprint.add(itemVariationData);
			}
		}
		// Only the two counts are returned. The detail records reach the caller through the
		// feature and story lists it passed in.
		HashMap<String, Object> changeInCountOfFeatureAndStory = new HashMap<>();
		changeInCountOfFeatureAndStory.put("featuresChanged", featuresChanged);
		changeInCountOfFeatureAndStory.put("storiesChanged", storiesChanged);
		return changeInCountOfFeatureAndStory;
	}

	@Override
	public HashMap<String,Object>  getItemPath(String itemId){
	  
		try
		{
			
			long beforeExecutionTime = System.currentTimeMillis();
			List<String> itemIdForPath=new ArrayList<String>();
		    List<DBObject> rawItems = getSingleItemById(itemId); 
		    DBObject rawItem = rawItems.get(0);
		    // When the item has an originItemId, the history is read for that origin item instead
		    // of the given id.
		    if (rawItem.get("originItemId")!=null) {
		    	String originItem=String.valueOf(rawItem.get("originItemId"));
		    	itemIdForPath.add(originItem);
		    }else {
		        itemIdForPath.add(itemId);
		    }
		   long startTime = System.currentTimeMillis();
		   List<DBObject> itemCompleatPathHistory=getItemCompleatHistory(itemIdForPath);
		   long endTime = System.currentTimeMillis();
		 
		    HashMap<String,Object> itemPathCompleatLog =new HashMap<String,Object>();
		 for(DBObject spillOverItem : itemCompleatPathHistory)
		 {
			
			 // Webhook records whose changes equal the literal "{}" add no entry.
			 if("WEBHOOK".equals(spillOverItem.get("activitySource")) && "{}".equals(spillOverItem.get("changes"))) {
			
				// webhook entries without changes are skipped
			 }else {
			
				 // "ItemPath" is created only when the first entry is kept. If every record is
				 // skipped or the history is empty, the returned map has no keys.
				 if(itemPathCompleatLog.get("ItemPath")==null) {
					 
					 itemPathCompleatLog.put("ItemPath",new ArrayList());
				 }
				
				 Map<String,Object> itemDataFromLog = (Map<String, Object>) spillOverItem.get("detail");
				 List<Map<String,Object>> itemTeamContainerFromLogList = (List<Map<String, Object>>) itemDataFromLog.get("teamContainers");
				 Map<String,Object> itemStatus = (Map<String, Object>) itemDataFromLog.get("status");
				 ArrayList<Object>sprintsListOfAnItem=new ArrayList<Object>();
				 ArrayList<Object>teamListOfAnItem=new ArrayList<Object>();
				 HashMap<String,Object> checkDuplicateTeam=new HashMap<String,Object>();
				 
				 // Records without teamContainers become backlog entries in the else branch below.
				 if (itemTeamContainerFromLogList!=null) {
				
					 Map<String,Object> itemSessionBoardState = (Map<String, Object>) itemDataFromLog.get("sessionBoardState");
					
					 for(int i=0; i<itemTeamContainerFromLogList.size(); i++)
					 {
						 HashMap<String,Object> itemTeamContainerFromLogMap =(HashMap)itemTeamContainerFromLogList.get(i);
					    
					      HashMap<String,Object>itemTeamFromLog=(HashMap)itemTeamContainerFromLogMap.get("team");			      
					      HashMap<String,Object>itemContainerFromLog=(HashMap) itemTeamContainerFromLogMap.get("container");
					 
					     // A team is listed once per record. Containers are not deduplicated, so
					     // two containers of one team give two sprint entries.
					     if( checkDuplicateTeam.get(itemTeamFromLog.get("id"))==null) {
					    	 
							 checkDuplicateTeam.put(String.valueOf(itemTeamFromLog.get("id")), itemTeamFromLog.get("id"));
						      HashMap<String,Object>itemNewTeamForSpillOver=new HashMap<String,Object>();
						      itemNewTeamForSpillOver.put("teamId", itemTeamFromLog.get("id"));
						      itemNewTeamForSpillOver.put("teamTitle", itemTeamFromLog.get("title"));
						      itemNewTeamForSpillOver.put("teamLabels", itemTeamFromLog.get("label"));
						      itemNewTeamForSpillOver.put("teamColor", itemTeamFromLog.get("color"));
						      teamListOfAnItem.add(itemNewTeamForSpillOver);
						}
					     
					     
					       HashMap<String,Object>itemNewSprintForSpillOver=new HashMap<String,Object>();
						   itemNewSprintForSpillOver.put("container", itemContainerFromLog.get("title"));
						   itemNewSprintForSpillOver.put("containerLabel", itemContainerFromLog.get("label"));
						   itemNewSprintForSpillOver.put("containerId", itemContainerFromLog.get("id"));
						   sprintsListOfAnItem.add(itemNewSprintForSpillOver);
						
		
					 }
			
					 HashMap<String,Object>itemLogHistory=new HashMap<String,Object>();
					 
					 Date date=(Date)spillOverItem.get("eventTime");
					    if(date!=null) {
							 // SimpleDateFormat uses the default locale for the month
							 // abbreviation.
							 DateFormat df = new SimpleDateFormat("MMM/dd/yyyy");
							 itemLogHistory.put("updateTime", df.format(date));
						    }
						  else {
							  itemLogHistory.put("updateTime", "N/A");
						  }
					 
					if(spillOverItem.get("activityBy")!=null)
					{
					     itemLogHistory.put("activityBy",spillOverItem.get("activityBy"));
					}
					else
					{
					     itemLogHistory.put("activityBy","NA");
					}
					
					// A record whose detail has no type throws here, and the whole call returns
					// null.
					if(itemDataFromLog.get("type").equals("UserStory"))
					{
						if(itemDataFromLog.get("storyPoints")!=null)
						{
						 itemLogHistory.put("storyPoints", itemDataFromLog.get("storyPoints"));
						}
					}
						
					// The stored lists are clones, so the clear calls below do not empty what was
					// put into this entry.
					itemLogHistory.put("sprints", sprintsListOfAnItem.clone());
					itemLogHistory.put("teams", teamListOfAnItem.clone());
					itemLogHistory.put("state", itemSessionBoardState.get("title"));
  
					  if(PropertyValidator.isValid(itemStatus)) {
						
					  itemLogHistory.put("category",itemStatus.get("category"));
					  itemLogHistory.put("status",itemStatus.get("title"));
					  itemLogHistory.put("statusColor", itemStatus.get("color"));
							
					 }
	
					  
					     ArrayList<Object> getSpillOvreHistoryArray=( ArrayList<Object>) itemPathCompleatLog.get("ItemPath");
					     getSpillOvreHistoryArray.add(itemLogHistory);
			   
					     sprintsListOfAnItem.clear();
					     teamListOfAnItem.clear();
		  
				 }
				 else {
					 
				   
					 HashMap<String,Object>itemLogHistory=new HashMap<String,Object>();
					 Date date=(Date)spillOverItem.get("eventTime");
					    if(date!=null) {
							 DateFormat df = new SimpleDateFormat("MMM/dd/yyyy");
							 itemLogHistory.put("updateTime", df.format(date));
						 }
						  else {
							  itemLogHistory.put("updateTime", "N/A");
						  }
					    
					    if(spillOverItem.get("activityBy")!=null)
					     {
					            itemLogHistory.put("activityBy",spillOverItem.get("activityBy"));
					    }
					     else
					    {
					         itemLogHistory.put("activityBy","NA");
					    }
						itemLogHistory.put("BackLog", "BackLog");
						  if(PropertyValidator.isValid(itemStatus)) {
							
							  itemLogHistory.put("category",itemStatus.get("category"));
							  itemLogHistory.put("status",itemStatus.get("title"));
							  // Backlog entries always carry this fixed status color, whatever the
							  // status itself holds.
							  itemLogHistory.put("statusColor", "#F0C31F");
							     }
						   itemLogHistory.put("state", "Not Planned");
							  
						    ArrayList<Object> getSpillOvreHistoryArray=( ArrayList<Object>) itemPathCompleatLog.get("ItemPath");
						    getSpillOvreHistoryArray.add(itemLogHistory);  
				 }
				
			   	
			    
			 }
		
			}
		
	   long afterExecutionTime = System.currentTimeMillis();
	  
		return itemPathCompleatLog;
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));		
				
			return null;
		}
		
	}

	/**
	 * Returns "rawItems" for sessionBoards[0] and "previousStateItems" for sessionBoards[1]; the
	 * latter stays null when prevState is null. On any exception it returns an empty map with
	 * neither key.
	 */
	private HashMap<String,Object> featchDataOnTheBaseOfUserSelectedCartType(HashMap<String,Object> functionParametersForFetchDataOnCartType) 
	{
		try 
		{
			ArrayList<SessionBoard> sessionBoards=( ArrayList<SessionBoard>)functionParametersForFetchDataOnCartType.get("sessionBoards");
			ArrayList<Object> requestStr=( ArrayList<Object>)functionParametersForFetchDataOnCartType.get("requestStr");
		    State prevState=( State)functionParametersForFetchDataOnCartType.get("prevState");
		    String tenant=(String)functionParametersForFetchDataOnCartType.get("tenant");
		   
		 
		    
		      List<DBObject> previousStateItems=null;
		   
			  List<DBObject>rawItems=null;
			
			   ArrayList<ObjectId>cartTypeIds=new ArrayList<ObjectId>();
				    
			   boolean isFearureCartTypeSelected=false;
			    // Every id other than "-100" must parse as an ObjectId, or the method falls into
			    // the catch.
			    for(int i=0;i<requestStr.size();i++)
			    {
			    
			    	  HashMap<String,String> tempCartType=(HashMap<String,String>)requestStr.get(i);
				      String cartTypeId=tempCartType.get("id");
				      
				      // the id -100 stands for the feature cart type
				      if(!cartTypeId.equals(String.valueOf(-100))) 
				      {
				    	  cartTypeIds.add(new ObjectId(cartTypeId)); 
				      }
				      else if(cartTypeId.equals(String.valueOf(-100)))
				      {
				    	  isFearureCartTypeSelected=true;
				      }
				      
			    }
			    
			    
			    List<DBObject>issueTypes=new ArrayList<DBObject>();
			    // Selecting the feature cart type also adds the ids of the issue types returned
			    // for the tenant.
			    if(isFearureCartTypeSelected==true)
			    {
			      issueTypes=getIssueTypeOfBoardWhichIsArchive(tenant);
			      for(int i=0;i<issueTypes.size();i++)
				    {
				      HashMap<String,String> tempCartType=(HashMap<String,String>)issueTypes.get(i);						   
				      cartTypeIds.add(new ObjectId(String.valueOf(tempCartType.get("_id")))); 		      
				    }
			    }
				
			
			
			    // With no session boards rawItems stays null, and the size call below throws, so
			    // the result is the empty map. A non-null prevState needs at least two boards.
			    if(sessionBoards.size()>0)
				 {
				   rawItems=getPiReportItemsBySelectedCartTypes(sessionBoards.get(0),cartTypeIds,isFearureCartTypeSelected,tenant);
				
				   if(prevState!=null)
				   {
					   previousStateItems=getPiReportItemsBySelectedCartTypes(sessionBoards.get(1),cartTypeIds,isFearureCartTypeSelected,tenant);
				    } 
				   
				      
				}
			    
				
				 ArrayList<ObjectId> storyIdsOfCurrentState=new ArrayList<ObjectId>();
				 ArrayList<ObjectId> storyIdsOfPreviousState=new ArrayList<ObjectId>();
				  
				
				 int maxSizeOfFeaturesForGettingStoryIdsLoop=0;
				 maxSizeOfFeaturesForGettingStoryIdsLoop=rawItems.size();
				
				   if(previousStateItems!=null) 
				   {
					   if(rawItems.size()<previousStateItems.size())
					   {
						   maxSizeOfFeaturesForGettingStoryIdsLoop=previousStateItems.size();
					   }
				    }
				   
				   
				   // A single loop runs to the longer list and collects ids from both. For
				   // example, with 3 current and 5 previous items it runs 5 times, and the current
				   // list is skipped at indexes 3 and 4.
				   for(int i=0; i<maxSizeOfFeaturesForGettingStoryIdsLoop; i++)
				   {
					  
					   if(rawItems.size()>i)
					   {
						   DBObject rawItem=rawItems.get(i);
						   storyIdsOfCurrentState.add(new ObjectId(String.valueOf(rawItem.get("_id"))));
					    }
					   if(previousStateItems!=null) 
					    {
						   if(previousStateItems.size()>i)
						    {
							   DBObject previousStaterawItem=previousStateItems.get(i);	 
							   storyIdsOfPreviousState.add(new ObjectId(String.valueOf(previousStaterawItem.get("_id"))));
						    }     
						}
			   
			    }
				
			
				List<DBObject>previousStateItemsStories=null;
				List<DBObject>rawItemsStories=null;        
				
				 if(sessionBoards.size()>0)
				 {

				  rawItemsStories=getPiReportStoriesOfSelectedCartTypes(sessionBoards.get(0),storyIdsOfCurrentState);
						 
				   if(prevState!=null)
				   {
					   previousStateItemsStories=getPiReportStoriesOfSelectedCartTypes(sessionBoards.get(1),storyIdsOfPreviousState);
				    }
					   	       
				}
			   
			    
				int maxSizeOfStoriesToAddInFeaturesList=0;
				  maxSizeOfStoriesToAddInFeaturesList=rawItemsStories.size();
				 
				   if(previousStateItemsStories!=null)
				   {
					   if(rawItemsStories.size()<previousStateItemsStories.size())
					   {
						   maxSizeOfStoriesToAddInFeaturesList=previousStateItemsStories.size();
						   
					   }
				   }
				  
				    // Stories are appended in place to rawItems and previousStateItems, so both
				    // lists must be mutable.
				    for(int i=0; i<maxSizeOfStoriesToAddInFeaturesList; i++)
					  {
						  
						   if(rawItemsStories.size()>i)
						   {
							   rawItems.add(rawItemsStories.get(i));
						    }
						   if(previousStateItemsStories!=null) 
						    {
							   if(previousStateItemsStories.size()>i)
							    {
								   previousStateItems.add(previousStateItemsStories.get(i));
							       
							    }     
						    }
						   
				   
				    }   
				 
	
				    HashMap<String,Object> rawItemsOfBothState =new HashMap<String,Object>();
				    rawItemsOfBothState.put("rawItems", rawItems);
				    rawItemsOfBothState.put("previousStateItems", previousStateItems);
				    return rawItemsOfBothState;
		    
					 			       
		}
		catch(Exception e)
		{
			LOGGER.error(StringUtils.getTraceString(e));	
			HashMap<String,Object> rawItemsOfBothState =new HashMap<String,Object>();
			return rawItemsOfBothState;
			
		}
	            
		 			       
	}

	/**
	 * Rebuilds the previous-state data of a board from the given parameter map:
	 * team and sprint data per item, story details, backlog features and the
	 * features no longer present in the current state.
	 */
	@SuppressWarnings("unchecked")
	private void calculationForThePriviousStateDataOfTheBoard(
			HashMap<String, Object> paramitersForthePreviousStateCalculation) {
		// All results go into the maps and lists taken from the parameter map, which the caller
		// owns. Nothing is returned.
		try {
			HashMap<String, Object> removedPreviousStateFeatureMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("removedPreviousStateFeatureMapById");
			HashMap<String, DBObject> previousStateItemsMapByIdsForDependencies = (HashMap<String, DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByIdsForDependencies");
			HashMap<String, DBObject> previousStateItemsMapByTeamContainerIdsForDependencies = (HashMap<String, DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByTeamContainerIdsForDependencies");

			HashMap<String, Object> previousStateItemTeamAndSprintMapByItemId = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemTeamAndSprintMapByItemId");
			HashMap<String, Object> previousStateMapForCheckingNoTeamAndSprintComesDouble = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateMapForCheckingNoTeamAndSprintComesDouble");
			List<DBObject> previousStateItems = (List<DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItems");
			ArrayList<String> previousStateItemsLinks = (ArrayList<String>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsLinks");
			HashMap<String, Status> statusMapById = (HashMap<String, Status>) paramitersForthePreviousStateCalculation
					.get("statusMapById");
			HashMap<String, Team> teamMapById = (HashMap<String, Team>) paramitersForthePreviousStateCalculation
					.get("teamMapById");
			HashMap<String, Container> containerMapById = (HashMap<String, Container>) paramitersForthePreviousStateCalculation
					.get("containerMapById");
			// Unboxing throws if the key is absent. The catch then logs it and no item is
			// processed.
			boolean callFromAnalyticsFlag = (Boolean) paramitersForthePreviousStateCalculation
					.get("callFromAnalyticsFlag");
			HashMap<String, Object> currentStateItemsMapBy_Ids_OR_OriginItemId = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("currentStateItemsMapBy_Ids_OR_OriginItemId");
			HashMap<String, Object> teamItemById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("teamItemById");
			HashMap<String, Object> previousStateItemMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemMapById");
			ArrayList<Object> storiesDetailsPreviousState = (ArrayList<Object>) paramitersForthePreviousStateCalculation
					.get("storiesDetailsPreviousState");
			HashMap<String, Object> previousStateItemsMapByIdsOnly = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsMapByIdsOnly");
			ArrayList<String> previousStatejiraDependencies = (ArrayList<String>) paramitersForthePreviousStateCalculation
					.get("previousStatejiraDependencies");
			List<DBObject> previousStateItemsWithUserSelectedCartType = (ArrayList<DBObject>) paramitersForthePreviousStateCalculation
					.get("previousStateItemsWithUserSelectedCartType");
			HashMap<String, Object> statsExclusionData = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("statsExclusionData");
			// Created per call and shared by every item's exclusion check within this call.
			HashMap<String, Object> includedFeaturesMap = new HashMap<String, Object>();

			Set<Object> featuresPresentInBacklog = (Set<Object>) paramitersForthePreviousStateCalculation
					.get("featuresPresentInBacklog");
			HashMap<String, Object> featuresPresentInBacklogMapById = (HashMap<String, Object>) paramitersForthePreviousStateCalculation
					.get("featuresPresentInBacklogMapById");

			for (DBObject previousStateItem : previousStateItemsWithUserSelectedCartType) {
				DBRef statusRef = (DBRef) previousStateItem.get("status");
				Status status = null;
				if (PropertyValidator.isValid(statusRef)) {
					String statusId = String.valueOf(statusRef.getId());
					status = statusMapById.get(statusId);
				}
				// Falls back to a synthetic Misc status when the item has no status reference or
				// its id is not in statusMapById. Status is therefore never null past this point,
				// and the later null checks on it always pass.
				if (!PropertyValidator.isValid(status)) {
					Status newStatus = new Status();
					newStatus.setTitle("Misc");
					newStatus.setCategory("Misc");
					newStatus.setColor("#7c50b1");
					status = newStatus;
				}
				Boolean includeItemFlag = checkExcludeItemsStatus(previousStateItem, status, statsExclusionData,
						includedFeaturesMap);
				if (includeItemFlag) {
					// Only user stories get a 0.0 default. Other types keep a missing storyPoints,
					// which the later sums skip as null.
					if ((previousStateItem.get("type").equals(Item.USER_STORY) && (!PropertyValidator
							.isValid(previousStateItem.get("storyPoints"))))) {
						previousStateItem.put("storyPoints", 0.0);
					}

					HashMap<String, String> itemKey = new HashMap<String, String>();
					String featureKey = null, featureKeyLink = null;

					// Key precedence is jiraId, then tfsId, then kendisKey, then jiraKey. A jiraId
					// item takes jiraKey with no link. An item with jiraKey but no jiraId is typed
					// "kendisKey" and linked through externalReferenceURL.
					if (previousStateItem.get("jiraId") != null) {
						featureKey = (String) previousStateItem.get("jiraKey");
						itemKey.put("keyType", "jiraKey");
					} else if (previousStateItem.get("tfsId") != null) {
						featureKey = (String) previousStateItem.get("tfsId");
						featureKeyLink = (String) previousStateItem.get("tfsURL");
						itemKey.put("keyType", "tfsId");
					} else if (previousStateItem.get("kendisKey") != null) {
						featureKey = (String) previousStateItem.get("kendisKey");
						featureKeyLink = (String) previousStateItem.get("externalReferenceURL");
						itemKey.put("keyType", "kendisKey");
					} else if (previousStateItem.get("jiraKey") != null) {
						featureKey = (String) previousStateItem.get("jiraKey");
						featureKeyLink = (String) previousStateItem.get("externalReferenceURL");
						itemKey.put("keyType", "kendisKey");
					}

					// When none of the four fields is present, key and link are null and no
					// keyType is set.
					itemKey.put("key", featureKey);
					itemKey.put("keyLink", featureKeyLink);

					// Every included item is recorded for dependencies, whether or not it has team
					// containers.
					previousStateItemsMapByIdsForDependencies.put(String.valueOf(previousStateItem.get("_id")),
							previousStateItem);
					storeItemsKendisAndJiraDependencies(previousStateItem, previousStateItemsLinks,
							previousStatejiraDependencies);

					// Link ids are appended without de-duplication.
					if (previousStateItem.get("itemLinks") != null) {
						List<DBObject> itemLinks = (List<DBObject>) previousStateItem.get("itemLinks");
						if (itemLinks.size() > 0) {
							List<DBRef> itemLinksRef = (List<DBRef>) previousStateItem.get("itemLinks");
							for (int k = 0; k < itemLinksRef.size(); k++) {
								DBRef linksRef = itemLinksRef.get(k);
								previousStateItemsLinks.add(String.valueOf(linksRef.getId()));
							}
						}
					}

					// Declared outside the team-container loop, so its value carries over from one
					// container of the same item to the next.
					DBObject removedItemFromPreviousSTate = null;

					// A null teamContainers list falls to the final branch, and an empty one to
					// the branch after the loop. Both add features not yet in the backlog map
					// through putItemDetailsInMap, with no team-container lookups.
					if (previousStateItem.get("teamContainers") != null) {
						List<DBObject> TeamsContainer = (List<DBObject>) previousStateItem.get("teamContainers");
						if (TeamsContainer.size() > 0) {
							List<DBRef> teamContRef = (List<DBRef>) previousStateItem.get("teamContainers");
							for (int j = 0; j < teamContRef.size(); j++) {
								DBRef tcRef = teamContRef.get(j);
								// One database query per team-container reference. A reference
								// with no matching document is skipped.
								Query query = new Query();
								query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
								DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate()
										.getCollection("teamContainer").find(query.getQueryObject());
								if (dbCursorDomain.hasNext()) {
									DBObject tcObject = dbCursorDomain.next();
									// The teamContainer document must hold both references. A
									// missing one throws, and the catch at the end then stops
									// processing of every remaining item.
									DBRef containerRef = (DBRef) tcObject.get("container"),
											teamRef = (DBRef) tcObject.get("team");
									TeamContainer teamContainer = new TeamContainer();
									teamContainer.setId(String.valueOf(tcObject.get("_id")));
									// Either may be null when its id is missing from the supplied
									// maps. The null checks below then leave that team or sprint
									// out.
									Container container = containerMapById
											.get(String.valueOf(containerRef.getId()));
									Team team = teamMapById.get(String.valueOf(teamRef.getId()));
									teamContainer.setContainer(container);
									// Keyed by team-container id, so a later item with the same
									// container replaces the earlier one.
									previousStateItemsMapByTeamContainerIdsForDependencies
											.put(String.valueOf(tcObject.get("_id")), previousStateItem);
									// Without the analytics flag, the container loop only fills
									// the team-container dependency map. No story, feature or
									// removed-feature data is built.
									if (callFromAnalyticsFlag) {
										// The first container of an item creates its teams/sprints
										// holder and its seen-ids map. Later containers of the
										// same item reuse both.
										if (previousStateItemTeamAndSprintMapByItemId
												.get(String.valueOf(previousStateItem.get("_id"))) == null) {
											HashMap<String, Object> itemTeamAndSprintArraysMapByName = new HashMap<String, Object>();
											itemTeamAndSprintArraysMapByName.put("sprints", new HashMap<String, Object>());
											itemTeamAndSprintArraysMapByName.put("teams", new HashMap<String, Object>());
											previousStateItemTeamAndSprintMapByItemId.put(
													String.valueOf(previousStateItem.get("_id")),
													itemTeamAndSprintArraysMapByName);
											previousStateMapForCheckingNoTeamAndSprintComesDouble.put(
													String.valueOf(previousStateItem.get("_id")),
													new HashMap<String, Object>());
										}
										HashMap<String, Object> temporaryTeamMap = new HashMap<String, Object>(),
												temporarySprintMap = new HashMap<String, Object>();
										if (team != null) {
											temporaryTeamMap.put("teamId", team.getId());
											temporaryTeamMap.put("teamTitle", team.getTitle());
											temporaryTeamMap.put("teamLabels", team.getLabel());
											temporaryTeamMap.put("teamColor", team.getColor());
										}
										if (container != null) {
											temporarySprintMap.put("container", container.getTitle());
											temporarySprintMap.put("containerLabel", container.getLabel());
											temporarySprintMap.put("containerId", container.getId());
											temporarySprintMap.put("sequence", container.getSequence());
											// originItemId wins over duplicateOfId, and only one
											// of the two is recorded.
											if (container.getOriginItemId() != null) {
												temporarySprintMap.put("sprintOriginItemId", container.getOriginItemId());
											} else if (container.getDuplicateOfId() != null) {
												temporarySprintMap.put("sprintDuplicateOfId", container.getDuplicateOfId());
											}
										}

										// Team ids and container ids share one seen-ids map per
										// item, so each team and each sprint is added once however
										// many containers repeat it.
										HashMap<String, Object> getTemporaryMapForCheckItemData = (HashMap<String, Object>) previousStateMapForCheckingNoTeamAndSprintComesDouble
												.get(String.valueOf(previousStateItem.get("_id")));
										if ((PropertyValidator.isValid(team))
												&& (getTemporaryMapForCheckItemData.get(String.valueOf(team.getId()))) == null) {
											getTemporaryMapForCheckItemData.put(String.valueOf(team.getId()), team.getId());
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											HashMap<String, Object> itemTeams = (HashMap<String, Object>) itemTeamAndSprintMap
													.get("teams");
											itemTeams.put(String.valueOf(team.getId()), temporaryTeamMap);
										}

										if ((PropertyValidator.isValid(container))
												&& getTemporaryMapForCheckItemData.get(String.valueOf(container.getId())) == null) {
											getTemporaryMapForCheckItemData.put(String.valueOf(container.getId()),
													container.getId());
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											HashMap<String, Object> itemSprints = (HashMap<String, Object>) itemTeamAndSprintMap
													.get("sprints");
											itemSprints.put(String.valueOf(container.getId()), temporarySprintMap);
										}

										// Match order is originItemId, then duplicateOfId, then
										// _id. Any hit marks the item as still present in the
										// current state.
										if (previousStateItem.get("originItemId") != null && currentStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(previousStateItem.get("originItemId"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										} else if (previousStateItem.get("duplicateOfId") != null
												&& currentStateItemsMapBy_Ids_OR_OriginItemId
														.get(String.valueOf(previousStateItem.get("duplicateOfId"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										} else if (previousStateItem.get("_id") != null && currentStateItemsMapBy_Ids_OR_OriginItemId
												.get(String.valueOf(previousStateItem.get("_id"))) != null) {
											removedItemFromPreviousSTate = previousStateItem;
										}

										if ((PropertyValidator.isValid(team))
												&& previousStateItem.get("type").equals(Item.FEATURE)) {
											HashMap<String, Object> getItemDetailsInMap = calculationForTeamsDataByStateOfBoard(
													"priviousState", status, previousStateItem, teamItemById,
													previousStateItemTeamAndSprintMapByItemId, team, previousStateItemMapById);
											// The feature is keyed by originItemId when present,
											// else _id, and added only when that key is absent
											// from featuresPresentInBacklogMapById. That map is
											// not updated here, so each container of the same
											// feature can add again.
											if ((previousStateItem.get("originItemId") != null && (!featuresPresentInBacklogMapById
													.containsKey(String.valueOf(previousStateItem.get("originItemId"))))
													|| previousStateItem.get("originItemId") == null && (!featuresPresentInBacklogMapById
															.containsKey(String.valueOf(previousStateItem.get("_id")))))) {
												featuresPresentInBacklog.add(getItemDetailsInMap);
											}
										} else {
											// Built once per team container, so an item with
											// several containers adds several entries to
											// storiesDetailsPreviousState. Features whose team did
											// not resolve also land here.
											HashMap<String, Object> stories = new HashMap<String, Object>();
											HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
													.get(String.valueOf(previousStateItem.get("_id")));
											if (itemTeamAndSprintMap.get("teams") != null) {
												// Stores the shared per-item teams and sprints maps
												// rather than copies. A story entry made for an
												// earlier container therefore also shows teams and
												// sprints added by later containers of the same
												// item.
												stories.put("itemTeamData", itemTeamAndSprintMap.get("teams"));
											}
											if (itemTeamAndSprintMap.get("sprints") != null) {
												stories.put("itemSprintData", itemTeamAndSprintMap.get("sprints"));
											}
											stories.put("key", itemKey.get("key"));
											stories.put("keyType", itemKey.get("keyType"));
											stories.put("keyLink", itemKey.get("keyLink"));
											stories.put("type", previousStateItem.get("type"));
											stories.put("_id", String.valueOf(previousStateItem.get("_id")));
											stories.put("Details", previousStateItem.get("title"));
											DBRef parentId = (DBRef) previousStateItem.get("parent");
											if ((PropertyValidator.isValid(parentId)) && (PropertyValidator.isValid(parentId.getId()))
													&& (previousStateItemsMapByIdsOnly.get(String.valueOf(parentId.getId()))) != null) {
												DBObject parentItem = (DBObject) previousStateItemsMapByIdsOnly
														.get(String.valueOf(parentId.getId()));
												HashMap<String, String> itemkey = getItemJirsOrTFSKey(parentItem);
												stories.put("parentkey", itemkey.get("key"));
												stories.put("parentkeyType", itemkey.get("keyType"));
												stories.put("parentkeyLink", itemkey.get("keyLink"));
												stories.put("parentDetails", parentItem.get("title"));
												stories.put("parentTfsId", parentItem.get("tfsId"));
												stories.put("parentTfsURL", parentItem.get("tfsURL"));
												stories.put("parentTfsApiURL", parentItem.get("tfsApiURL"));
												stories.put("parentTfsProjectId", parentItem.get("tfsProjectId"));
												stories.put("parentTfsProject", parentItem.get("tfsProject"));
												stories.put("parentTfsItemType", parentItem.get("tfsItemType"));
												stories.put("parentTfsItemTypeIcon", parentItem.get("tfsItemTypeIcon"));
												stories.put("parentTfsFilter", parentItem.get("tfsFilter"));
												stories.put("parentTfsAreaPath", parentItem.get("tfsAreaPath"));
												stories.put("parentTfsIterationPath", parentItem.get("tfsIterationPath"));
												stories.put("parentJiraKey", parentItem.get("jiraKey"));
												stories.put("parentJiraId", parentItem.get("jiraId"));
												stories.put("parentJiraFilter", parentItem.get("jiraFilter"));
												stories.put("parentJiraProjectKey", parentItem.get("jiraProjectKey"));
												stories.put("parentJiraIssueTypeId", parentItem.get("jiraIssueTypeId"));
											}
											if (PropertyValidator.isValid(status)) {
												if (PropertyValidator.isValid(status.getTitle())) {
													stories.put("Status", status.getTitle());
												} else {
													stories.put("Status", "N/A");
												}
												stories.put("Category", status.getCategory());
											}
											stories.put("Estimate", previousStateItem.get("storyPoints"));
											if (PropertyValidator.isValid(parentId) && PropertyValidator.isValid(parentId.getId())) {
												stories.put("parent", parentId.getId());
											}
											stories.put("tfsId", previousStateItem.get("tfsId"));
											stories.put("tfsURL", previousStateItem.get("tfsURL"));
											stories.put("tfsApiURL", previousStateItem.get("tfsApiURL"));
											stories.put("tfsProjectId", previousStateItem.get("tfsProjectId"));
											stories.put("tfsProject", previousStateItem.get("tfsProject"));
											stories.put("tfsItemType", previousStateItem.get("tfsItemType"));
											stories.put("tfsItemTypeIcon", previousStateItem.get("tfsItemTypeIcon"));
											stories.put("tfsFilter", previousStateItem.get("tfsFilter"));
											stories.put("tfsAreaPath", previousStateItem.get("tfsAreaPath"));
											stories.put("tfsIterationPath", previousStateItem.get("tfsIterationPath"));
											stories.put("jiraKey", previousStateItem.get("jiraKey"));
											stories.put("jiraId", previousStateItem.get("jiraId"));
											stories.put("jiraFilter", previousStateItem.get("jiraFilter"));
											stories.put("jiraProjectKey", previousStateItem.get("jiraProjectKey"));
											stories.put("jiraIssueTypeId", previousStateItem.get("jiraIssueTypeId"));

											if (container != null && container.getOriginItemId() != null) {
												stories.put("sprintOriginItemId", container.getOriginItemId());
											} else if (container != null && container.getDuplicateOfId() != null) {
												stories.put("sprintDuplicateOfId", container.getDuplicateOfId());
											}
											// Keyed by originItemId when present, else _id. The
											// duplicateOfId branch applies only when _id is
											// missing. Each entry is a shallow copy taken now, and
											// a later container of the same item overwrites it.
											if (previousStateItem.get("originItemId") != null) {
												stories.put("originItemId", String.valueOf(previousStateItem.get("originItemId")));
												stories.put("id", String.valueOf(previousStateItem.get("_id")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("originItemId")),
														new HashMap<String, Object>(stories));
											} else if (previousStateItem.get("_id") != null) {
												stories.put("id", String.valueOf(previousStateItem.get("_id")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("_id")),
														new HashMap<String, Object>(stories));
											} else if (previousStateItem.get("duplicateOfId") != null) {
												stories.put("duplicateOfId", String.valueOf(previousStateItem.get("duplicateOfId")));
												previousStateItemMapById.put(
														String.valueOf(previousStateItem.get("duplicateOfId")),
														new HashMap<String, Object>(stories));
											}
											storiesDetailsPreviousState.add(stories);
										}

										// Inverts the match result above. An item found in the
										// current state ends as null, and an unmatched one becomes
										// non-null and is handled as removed. Because the value
										// carries over, a second container of an unmatched item
										// flips it back to null.
										if (removedItemFromPreviousSTate != null) {
											removedItemFromPreviousSTate = null;
										} else {
											removedItemFromPreviousSTate = previousStateItem;
										}

										String type = (String) previousStateItem.get("type");
										if (type.equals(Item.FEATURE) && removedItemFromPreviousSTate != null) {
											if (status != null && TeamsContainer != null) {
												if (TeamsContainer.size() > 0) {
													// Planned is always true here, since the container
													// list is already known to be non-empty.
													HashMap<String, Object> obj = new HashMap<String, Object>();
													if (TeamsContainer != null) {
														if (TeamsContainer.size() > 0) {
															obj.put("Planned", true);
														} else {
															obj.put("Planned", false);
														}
													}
													if (previousStateItemTeamAndSprintMapByItemId
															.get((String.valueOf(previousStateItem.get("_id")))) != null) {
														HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) previousStateItemTeamAndSprintMapByItemId
																.get(String.valueOf(previousStateItem.get("_id")));
														if (itemTeamAndSprintMap.get("teams") != null) {
															obj.put("previousStateItemTeamData",
																	itemTeamAndSprintMap.get("teams"));
														}
														if (itemTeamAndSprintMap.get("sprints") != null) {
															obj.put("previousStateItemSprintData",
																	itemTeamAndSprintMap.get("sprints"));
														}
													}
													obj.put("Details", previousStateItem.get("title"));
													if (PropertyValidator.isValid(status)) {
														if (PropertyValidator.isValid(status.getTitle())) {
															obj.put("Status", status.getTitle());
														} else {
															obj.put("Status", "N/A");
														}
														obj.put("Category", status.getCategory());
													}
													obj.put("id", String.valueOf(previousStateItem.get("_id")));
													obj.put("key", itemKey.get("key"));
													obj.put("keyType", itemKey.get("keyType"));
													obj.put("keyLink", itemKey.get("keyLink"));
													// Counters start as Integer 0 and become Doubles
													// once a story's points are added below.
													obj.put("Estimate", 0);
													obj.put("ToDoStoryCount", new ArrayList<Object>());
													obj.put("InProgressStoryCount", new ArrayList<Object>());
													obj.put("DoneStoryCount", new ArrayList<Object>());
													obj.put("MiscStoryCount", new ArrayList<Object>());
													obj.put("toDoStoryPoint", 0);
													obj.put("inProgressStoryPoint", 0);
													obj.put("doneStoryPoint", 0);
													obj.put("miscStoryPoint", 0);
													obj.put("unPlannedToDoStoryCount", new ArrayList<Object>());
													obj.put("unPlannedInProgressStoryCount", new ArrayList<Object>());
													obj.put("unPlannedDoneStoryCount", new ArrayList<Object>());
													obj.put("unPlannedMiscStoryCount", new ArrayList<Object>());
													removedPreviousStateFeatureMapById
															.put(String.valueOf(previousStateItem.get("_id")), obj);
												}
											}
										} else if (removedItemFromPreviousSTate != null && callFromAnalyticsFlag
												&& TeamsContainer != null && TeamsContainer.size() > 0) {
											// Removed non-feature items are counted under their
											// parent's entry in
											// removedPreviousStateFeatureMapById. Items without a
											// parent reference are not counted.
											DBRef parent = (DBRef) previousStateItem.get("parent");
											if (PropertyValidator.isValid(parent) && PropertyValidator.isValid(parent.getId())) {
												if (removedPreviousStateFeatureMapById
														.get(String.valueOf(parent.getId())) == null) {
													if (removedItemFromPreviousSTate != null) {
														HashMap<String, Object> addNewFeature = new HashMap<String, Object>();
														addNewFeature.put("Estimate", 0);
														addNewFeature.put("ToDoStoryCount", new ArrayList<Object>());
														addNewFeature.put("InProgressStoryCount", new ArrayList<Object>());
														addNewFeature.put("DoneStoryCount", new ArrayList<Object>());
														addNewFeature.put("MiscStoryCount", new ArrayList<Object>());
														addNewFeature.put("toDoStoryPoint", 0);
														addNewFeature.put("inProgressStoryPoint", 0);
														addNewFeature.put("doneStoryPoint", 0);
														addNewFeature.put("miscStoryPoint", 0);
														addNewFeature.put("unPlannedToDoStoryCount", new ArrayList<Object>());
														addNewFeature.put("unPlannedInProgressStoryCount",
																new ArrayList<Object>());
														addNewFeature.put("unPlannedDoneStoryCount", new ArrayList<Object>());
														addNewFeature.put("unPlannedMiscStoryCount", new ArrayList<Object>());
														// The placeholder's id is this child's _id, while
														// its map key is the parent's id. Later removed
														// children of the same parent reuse this entry.
														addNewFeature.put("id", String.valueOf(previousStateItem.get("_id")));
														removedPreviousStateFeatureMapById
																.put(String.valueOf(parent.getId()), addNewFeature);
													}
												}
												HashMap<String, Object> getfeatureStoriesData = (HashMap<String, Object>) removedPreviousStateFeatureMapById
														.get(String.valueOf(parent.getId()));
												if (status != null) {
													if (status.getCategory().equalsIgnoreCase("ToDo")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("ToDoStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														// Points are summed as text-parsed doubles. A
														// placeholder holding 0 plus storyPoints 5 gives "0"
														// -> 0.0 + 5.0 = 5.0, stored back as a Double. A
														// non-numeric storyPoints throws
														// NumberFormatException and ends the loop through
														// the outer catch.
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("toDoStoryPoint",
																	(Double.valueOf(String.valueOf(
																			getfeatureStoriesData.get("toDoStoryPoint")))
																			+ Double.valueOf(String.valueOf(previousStateItem
																					.get("storyPoints")))));
															getfeatureStoriesData.put("Estimate",
																	(Double.valueOf(String
																			.valueOf(getfeatureStoriesData.get("Estimate")))
																			+ Double.valueOf(String.valueOf(
																					previousStateItem.get("storyPoints")))));
														}
													} else if (status.getCategory().equalsIgnoreCase("InProgress")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("InProgressStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("inProgressStoryPoint",
																	(Double.valueOf(String.valueOf(getfeatureStoriesData
																			.get("inProgressStoryPoint")))
																			+ Double.valueOf(String.valueOf(previousStateItem
																					.get("storyPoints")))));
															getfeatureStoriesData.put("Estimate",
																	(Double.valueOf(String
																			.valueOf(getfeatureStoriesData.get("Estimate")))
																			+ Double.valueOf((String.valueOf(
																					previousStateItem.get("storyPoints"))))));
														}
													} else if (status.getCategory().equalsIgnoreCase("Done")) {
														ArrayList<String> updateRemovedData = (ArrayList<String>) getfeatureStoriesData
																.get("DoneStoryCount");
														updateRemovedData.add(String.valueOf(previousStateItem.get("_id")));
														if (previousStateItem.get("storyPoints") != null) {
															getfeatureStoriesData.put("doneStoryPoint", (Double
																	.valueOf(String
																			.valueOf(getfeatureStoriesData.get("doneStoryPoint")))
																	+ Double.valueOf(String
																			.valueOf((previousStateItem.get("storyPoints"))))));
															getfeatureStoriesData.put("Estimate", (Double.valueOf(String
																	.valueOf(getfeatureStoriesData.get("Estimate")))
																	+ Double.valueOf(
																			String.valueOf((previousStateItem.get("storyPoints"))))));
														}
													}
												}
											}
										}
									}
								}
							}
						} else {
							// Same backlog key rule as for features with containers: originItemId
							// when present, else _id.
							String featureIdKey = previousStateItem.get("originItemId") != null
									? String.valueOf(previousStateItem.get("originItemId"))
									: String.valueOf(previousStateItem.get("_id"));
							if (previousStateItem.get("type").equals(Item.FEATURE)
									&& (!featuresPresentInBacklogMapById.containsKey(featureIdKey))) {
								HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(previousStateItem,
										previousStateItemTeamAndSprintMapByItemId, status);
								featuresPresentInBacklog.add(getItemDetailsInMap);
							}
						}
					} else {
						String featureIdKey = previousStateItem.get("originItemId") != null
								? String.valueOf(previousStateItem.get("originItemId"))
								: String.valueOf(previousStateItem.get("_id"));
						if (previousStateItem.get("type").equals(Item.FEATURE)
								&& (!featuresPresentInBacklogMapById.containsKey(featureIdKey))) {
							HashMap<String, Object> getItemDetailsInMap = putItemDetailsInMap(previousStateItem,
									previousStateItemTeamAndSprintMapByItemId, status);
							featuresPresentInBacklog.add(getItemDetailsInMap);
						}
					}
				}

			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown. Entries written to the shared maps before
			// the failure stay in place.
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

	/**
	 * Walks the current and previous story lists together by index, up to the longer length. Each
	 * story is filed under its parent feature, in its team's current or previous state, keyed by
	 * its _id. For example, with 3 current and 5 previous stories the loop runs 5 times, and the
	 * current branch runs only for i = 0..2.
	 */
	@SuppressWarnings("unchecked")
	private void calculationForTeamsStoriesByStateOfBoard(
			ArrayList<Object> storiesDetailsCurrentState,
			ArrayList<Object> storiesDetailsPreviousState,
			HashMap<String, Object> teamItemById) {

		try {
			int size = 0;
			if (storiesDetailsPreviousState.size() > storiesDetailsCurrentState
					.size()) {
				size = storiesDetailsPreviousState.size();
			} else {
				size = storiesDetailsCurrentState.size();
			}

			for (int i = 0; i < size; i++) {
				if (i < storiesDetailsCurrentState.size()) { // current State
					HashMap<String, Object> currentStory = (HashMap<String, Object>) storiesDetailsCurrentState
							.get(i);
					HashMap<String, Object> getTeamMap = (HashMap<String, Object>) currentStory
							.get("itemTeamData");
					if (getTeamMap != null && getTeamMap.size() > 0) {
						// Only the first entry of itemTeamData picks the team. With several teams
						// in a HashMap, the chosen one follows hash order, not insertion order.
						Map.Entry<String, Object> entry = getTeamMap
								.entrySet().iterator().next();
						String key = entry.getKey();
						@SuppressWarnings("unchecked")
						HashMap<String, Object> getStates = (HashMap<String, Object>) teamItemById
								.get(key);
						if (getStates != null) {
							HashMap<String, Object> currentState = (HashMap<String, Object>) getStates
									.get("currentState");
							// getStates must hold a non-null "currentState" map. A missing one
							// throws, and the outer catch then skips every remaining story in both
							// lists.
							if (!currentState.isEmpty()
									&& PropertyValidator.isValid(currentStory
											.get("parent"))) {
								HashMap<String, Object> getfeature = (HashMap<String, Object>) currentState
										.get(String.valueOf(currentStory
												.get("parent")));
								if (getfeature != null) {
									HashMap<String, Object> storiesById = (HashMap<String, Object>) getfeature
											.get("stories");
									// Putting by _id replaces an earlier entry, so a story listed
									// twice appears once.
									storiesById.put(String
											.valueOf(currentStory.get("_id")),
											currentStory);
								}
							}
						}
					}
				}

				if (i < storiesDetailsPreviousState.size()) { // Previous State
					HashMap<String, Object> priviousStory = (HashMap<String, Object>) storiesDetailsPreviousState
							.get(i);
					HashMap<String, Object> getTeamMap = (HashMap<String, Object>) priviousStory
							.get("itemTeamData");
					if (getTeamMap != null && getTeamMap.size() > 0) {
						Map.Entry<String, Object> entry = getTeamMap
								.entrySet().iterator().next();
						String key = entry.getKey();
						@SuppressWarnings("unchecked")
						HashMap<String, Object> getStates = (HashMap<String, Object>) teamItemById
								.get(key);
						if (getStates != null) {
							// The key spelling "priviousState" must match the key used where
							// teamItemById is built.
							HashMap<String, Object> priviousState = (HashMap<String, Object>) getStates
									.get("priviousState");
							if (!priviousState.isEmpty()
									&& PropertyValidator.isValid(priviousStory
											.get("parent"))) {
								HashMap<String, Object> getfeature = (HashMap<String, Object>) priviousState
										.get(String.valueOf(priviousStory
												.get("parent")));
								if (getfeature != null) {
									HashMap<String, Object> storiesById = (HashMap<String, Object>) getfeature
											.get("stories");
									storiesById.put(String
											.valueOf(priviousStory.get("_id")),
											priviousStory);
								}
							}
						}
					}
				}
			}
		}

		catch (Exception e) {
			// Stories filed before a failure stay filed.
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	/**
	 * Builds one flat detail map for a raw item and registers it in two places: a copy in
	 * stateItemMapById, and the live map in updateFeatureData[team id][stateName]. An item without
	 * a team/sprint entry returns an empty map. On an exception, whatever was filled so far is
	 * returned.
	 */
	private HashMap<String, Object> calculationForTeamsDataByStateOfBoard(
			String stateName, Status status, DBObject rawItem,
			HashMap<String, Object> updateFeatureData,
			HashMap<String, Object> itemTeamAndSprintData, Team team,
			HashMap<String, Object> stateItemMapById) {

		HashMap<String, Object> itemDetailInState = new HashMap<String, Object>();
		try {
			if (itemTeamAndSprintData.get(String.valueOf(rawItem.get("_id"))) != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> itemTeamAndSprintMap = (HashMap<String, Object>) itemTeamAndSprintData
						.get(String.valueOf(rawItem.get("_id")));
				if (itemTeamAndSprintMap.get("teams") != null) {
					itemDetailInState.put("itemTeamData",
							itemTeamAndSprintMap.get("teams"));
				}
				if (itemTeamAndSprintMap.get("sprints") != null) {
					itemDetailInState.put("itemSprintData",
							itemTeamAndSprintMap.get("sprints"));
				}

				// The first field present decides key and keyType. The order is jiraId, tfsId,
				// kendisKey, jiraKey. With none present, key and keyLink are stored as null.
				String featureKey = null;
				String featureKeyLink = null;
				if (rawItem.get("jiraId") != null) {
					featureKey = (String) rawItem.get("jiraKey");
					itemDetailInState.put("keyType", "jiraKey");
				} else if (rawItem.get("tfsId") != null) {
					featureKey = (String) rawItem.get("tfsId");
					featureKeyLink = (String) rawItem.get("tfsURL");
					itemDetailInState.put("keyType", "tfsId");
				} else if (rawItem.get("kendisKey") != null) {
					featureKey = (String) rawItem.get("kendisKey");
					featureKeyLink = (String) rawItem.get("externalReferenceURL");
					itemDetailInState.put("keyType", "kendisKey");
				} else if (rawItem.get("jiraKey") != null) {
					featureKey = (String) rawItem.get("jiraKey");
					featureKeyLink = (String) rawItem.get("externalReferenceURL");
					itemDetailInState.put("keyType", "kendisKey");
				}
				itemDetailInState.put("key", featureKey);
				itemDetailInState.put("keyLink", featureKeyLink);
				itemDetailInState.put("Details", rawItem.get("title"));
				itemDetailInState.put("id", String.valueOf(rawItem.get("_id")));
				itemDetailInState.put("type",
						String.valueOf(rawItem.get("type")));
				if (PropertyValidator.isValid(rawItem.get("backlogSequence"))) {
					itemDetailInState.put("backlogSequence",
							rawItem.get("backlogSequence"));
				}
				if (PropertyValidator.isValid(rawItem.get("sequence"))) {
					itemDetailInState.put("sequence", rawItem.get("sequence"));
				}

				itemDetailInState.put("tfsId", rawItem.get("tfsId"));
				itemDetailInState.put("tfsURL", rawItem.get("tfsURL"));
				itemDetailInState.put("tfsApiURL", rawItem.get("tfsApiURL"));
				itemDetailInState
						.put("tfsProjectId", rawItem.get("tfsProjectId"));
				itemDetailInState.put("tfsProject", rawItem.get("tfsProject"));
				itemDetailInState
						.put("tfsItemType", rawItem.get("tfsItemType"));
				itemDetailInState.put("tfsItemTypeIcon",
						rawItem.get("tfsItemTypeIcon"));
				itemDetailInState.put("tfsFilter", rawItem.get("tfsFilter"));
				itemDetailInState.put("tfsAreaPath", rawItem.get("tfsAreaPath"));
				itemDetailInState.put("tfsIterationPath",
						rawItem.get("tfsIterationPath"));
				itemDetailInState.put("jiraKey", rawItem.get("jiraKey"));
				itemDetailInState.put("jiraId", rawItem.get("jiraId"));

				itemDetailInState.put("jiraFilter", rawItem.get("jiraFilter"));
				itemDetailInState.put("jiraProjectKey",
						rawItem.get("jiraProjectKey"));
				itemDetailInState.put("jiraIssueTypeId",
						rawItem.get("jiraIssueTypeId"));

				if (status != null) {
					if (PropertyValidator.isValid(status.getTitle())) {
						itemDetailInState.put("Status", status.getTitle());
					} else {
						itemDetailInState.put("Status", "N/A");
					}
					itemDetailInState.put("Category", status.getCategory());
				}

				// The id used for stateItemMapById prefers originItemId, then _id, then
				// duplicateOfId. All copies of one origin share one slot, and the last one
				// processed replaces the earlier ones.
				if (rawItem.get("originItemId") != null) {
					itemDetailInState.put("originItemId",
							String.valueOf(rawItem.get("originItemId")));
					stateItemMapById.put(
							String.valueOf(rawItem.get("originItemId")),
							new HashMap<String, Object>(itemDetailInState));
				} else if (rawItem.get("_id") != null) {
					itemDetailInState.put("_id",
							String.valueOf(rawItem.get("_id")));
					stateItemMapById.put(String.valueOf(rawItem.get("_id")),
							new HashMap<String, Object>(itemDetailInState));
				} else if (rawItem.get("duplicateOfId") != null) {
					itemDetailInState.put("duplicateOfId",
							String.valueOf(rawItem.get("duplicateOfId")));
					stateItemMapById.put(
							String.valueOf(rawItem.get("duplicateOfId")),
							new HashMap<String, Object>(itemDetailInState));
				}

				// This is added after the copies above are taken. Only the map placed in
				// updateFeatureData gets a "stories" entry; the stateItemMapById entries have
				// none.
				itemDetailInState.put("stories",
						new HashMap<String, Object>());

				// updateFeatureData must already hold a map for team.getId() with a map under
				// stateName. If either is missing, the exception is logged and the item is not
				// added.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> getTeamForCurrentState = (HashMap<String, Object>) updateFeatureData
						.get(team.getId());

				@SuppressWarnings("unchecked")
				HashMap<String, Object> currentStateData = (HashMap<String, Object>) getTeamForCurrentState
						.get(stateName);

				// The first item seen with a given _id keeps its slot. Later calls for the same
				// _id still refresh stateItemMapById but leave this entry alone.
				if (currentStateData.get(String.valueOf(rawItem.get("_id"))) == null) {
					currentStateData.put(String.valueOf(rawItem.get("_id")),
							itemDetailInState);
				}
			}

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return itemDetailInState;
	}

	/**
	 * Adds the risk id to a set for each of the risk's board teams. Because it is a set, repeated
	 * calls for the same risk keep the id once.
	 */
	public void calculateRiskByOpenStatusCurrentSprint(Risk risk,
			HashMap<String, Object> riskOpenCurrentSPMapById)
	{
		for (BoardTeam riskTeam : risk.getBoardTeams())
		{
			Set<String> teamData = new HashSet<>();
		
			if (!riskOpenCurrentSPMapById
						.isEmpty())
			{
				teamData = (Set<String> )riskOpenCurrentSPMapById.get(riskTeam.getTeamId());
			}
			// When PropertyValidator rejects the stored value, a new set is started for the team.
			if (!PropertyValidator.isValid(teamData))
			{
				teamData = new HashSet<>();
			}
			teamData.add(risk.getId());
			riskOpenCurrentSPMapById.put(riskTeam.getTeamId(),
					teamData);
		
		}
	}

	/**
	 * A sprint counts as previous only when it ends strictly before the current one starts; one
	 * ending at that exact instant does not. Every map value must be a Container with an end date.
	 */
	public List<String> getPreviousSprintIds(HashMap<String, Object> boardContainersMap,Container currentSprint)
	{
		List<String> previousSprintsIds = new ArrayList<>();
		for (Map.Entry<String, Object> conatiner : boardContainersMap
				.entrySet()) {
			Container sprint = (Container) conatiner.getValue();
			if (sprint.getEndDate().before(currentSprint.getStartDate())) {
				previousSprintsIds.add(conatiner.getKey());
			}
		}
		return previousSprintsIds;
	}

	/**
	 * Returns true only for an open or in-progress risk that either resolves strictly before the
	 * current sprint starts or is linked to a sprint that ended before it. Each such risk id is
	 * also recorded per team in risksFromPreviousSprint.
	 */
	public Boolean calculateRiskByOpenStatus(Risk risk,
			Container currentSprint, HashMap<String, Object> boardContainersMap,
			HashMap<String, Object> risksFromPreviousSprint) {

		List<String> previousSprintsIds = new ArrayList<>();
		previousSprintsIds = getPreviousSprintIds(boardContainersMap,currentSprint);
		int flag = 0;
		if (EnumStatusCategory.OPEN.getCode().equals(
				risk.getStatus().getCategory())
				||EnumStatusCategory.INPROGRESS.getCode().equals(
						risk.getStatus().getCategory())
				) {
			// When a resolution date exists but is not before the start, the linked sprints are
			// still checked.
			if (risk.getResolutionDate() !=null && risk.getResolutionDate().before(
					currentSprint.getStartDate())) 
			{
				flag = 1;
			}else {

				if (risk.getBoardSprints()!=null)
				{
					for (BoardSprints sprint : risk.getBoardSprints())
					{
						if (previousSprintsIds.contains(sprint.getSprintId()))
						{
							flag = 1;
						}
					}
				}
			}
				
		}

		if (flag > 0) {
			for (BoardTeam riskTeam : risk.getBoardTeams()) {
				Set<String> teamData = new HashSet<>();
				if (!risksFromPreviousSprint.isEmpty()
						&& risksFromPreviousSprint.get(riskTeam.getTeamId()) != null) {
					// Values already in risksFromPreviousSprint must be HashSets. Nothing in this
					// method catches a wrong type.
					teamData = (HashSet<String>) risksFromPreviousSprint.get(riskTeam
							.getTeamId());
				}
				teamData.add(risk.getId());
				risksFromPreviousSprint.put(riskTeam.getTeamId(),
						teamData);
			}
		}
		return flag == 1;
	}

	public void calculateRiskByOpenStatusAndTeamSprint(Risk risk,
			SessionBoard board,
			HashMap<String, Object> openRiskMapByTeamId,
			HashMap<String, Object> boardTeamsMapById) {

		try {
			// Only teams present on the board, in the board's session, with an open or in-progress
			// risk are considered. Errors are logged and swallowed.
			for (BoardTeam riskTeam : risk.getBoardTeams()) {
				Team tempTeam = (Team) boardTeamsMapById.get(riskTeam
						.getTeamId());
				if (tempTeam != null
						&& riskTeam.getSessionId().equals(
								board.getSession().getId())
						&& (EnumStatusCategory.OPEN.getCode().equals(
								risk.getStatus().getCategory()) || EnumStatusCategory.INPROGRESS
								.getCode().equals(
										risk.getStatus().getCategory()))) {

					HashMap<String, Object> teamData = new HashMap<String, Object>();
					if (!openRiskMapByTeamId.isEmpty()) {
						teamData = (HashMap<String, Object>) openRiskMapByTeamId
								.get(riskTeam.getId());
					}
					if (teamData == null || teamData.isEmpty()) {
						teamData = new HashMap<String, Object>();
						teamData.put("openRisks", new ArrayList<String>());
						openRiskMapByTeamId.put(riskTeam.getTeamId(), teamData);
					}
					List<String> tempRiskIds = (List<String>) teamData
							.get("openRisks");
					tempRiskIds.add(risk.getId());
					openRiskMapByTeamId.put(riskTeam.getTeamId(),
							tempRiskIds);

				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

	}

	/**
	 * Expects "riskRegisterId" and "sprintId" in the request. The response keys are put only after
	 * every risk is processed, so any exception inside the loop returns an empty map.
	 */
	@Override
	public HashMap<String, Object> getRiskStatsBySprintAndTeam(
			HashMap<String, Object> requestStr) 
	{
		HashMap<String, Object> response = new HashMap<>();
		HashMap<String, Object> programLevelResponse = new HashMap<>();
		HashMap<String, Object> openRiskMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> previousSPRiskMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> dueRisksInSprintMapByTeamId = new HashMap<String, Object>();
		HashMap<String, Object> riskOpenForActiveSprintByTeam = new HashMap<String, Object>();
		String sprintId ="";
		String riskRegisterId="";
		RiskRegister riskRegister = new RiskRegister();
		try
		{
			List<String> risksDueInCurrentNextsprint = new ArrayList<String>();
			List<String> risksOpenPreviousSprint = new ArrayList<String>();
			List<String> riskClosedInCurrentSprint = new ArrayList<String>();
			Container currentSprint=null;
			List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			
			if (PropertyValidator.isValid(requestStr))
			{
				riskRegisterId = (String)requestStr.get("riskRegisterId");
				sprintId = (String)requestStr.get("sprintId");
				riskRegister = riskRegisterRepository.findOne(riskRegisterId);
			}
			
			currentSprint = containerRepository
					.findOne(sprintId);
			if (PropertyValidator.isValid(currentSprint))
			{
				sessionBoards = sessionBoardRepository
						.findByContainersId(currentSprint.getId());
			}
			List<Risk> riskList = riskRepository.findByRiskRegister(riskRegister);
			HashMap<String,Object> containerMapById = new HashMap<>();
			HashMap<String, Object> teamMapById = new HashMap<String, Object>();
			
			// Containers and teams come only from the first board that holds the sprint.
			if (PropertyValidator.isValid(sessionBoards))
			{
				for (Container container :sessionBoards.get(0).getContainers())
				{
					containerMapById.put(container.getId(), container);
				}
				for (Team team :sessionBoards.get(0).getTeams())
				{
					teamMapById.put(team.getId(), team);
				}
				
				for (Risk risk :riskList){
					LOGGER.debug("risk resoulation date"+risk.getResolutionDate());
					LOGGER.debug("currentSprint"+risk.getResolutionDate());

					if ( EnumStatusCategory.OPEN.getCode().equals(
							risk.getStatus().getCategory()) 
							|| EnumStatusCategory.INPROGRESS.getCode().equals(
									risk.getStatus().getCategory()))
					{
						// The window is inclusive on both ends: start <= date <= end. For a sprint
						// running day 1 to day 14, a resolution on day 14 counts and day 15 does
						// not.
						if (risk.getResolutionDate() != null && currentSprint != null && (risk.getResolutionDate().after(currentSprint.getStartDate())
								||risk.getResolutionDate().equals(currentSprint.getStartDate())) 
								&& (risk.getResolutionDate().before(currentSprint.getEndDate())
										||risk.getResolutionDate().equals(currentSprint.getEndDate()))){
							
							risksDueInCurrentNextsprint.add(risk.getId());
							calculateRiskByOpenStatusCurrentSprint(
									risk,
									riskOpenForActiveSprintByTeam);
							
						}else if (PropertyValidator.isValid(risk.getBoardSprints())&& risk.getBoardSprints().size() > 0)
						{
							for (BoardSprints sprint :risk.getBoardSprints())
							{
								if (sprint.getSprintId().equals( currentSprint.getId()))
								{
									risksDueInCurrentNextsprint.add(risk.getId());
									calculateRiskByOpenStatusCurrentSprint(
											risk,
											riskOpenForActiveSprintByTeam);
								}
							}
							
						}
					}
				// This runs for every risk, including done ones, which always return false.
				if (calculateRiskByOpenStatus(
							risk, currentSprint,containerMapById,previousSPRiskMapByTeamId)) {
						risksOpenPreviousSprint.add(risk.getId());
					}
					
				
					// The per-team due list takes any risk resolving in the window, whatever its
					// status. risksDueInCurrentNextsprint takes only open or in-progress ones.
					if (risk.getResolutionDate() != null && (risk.getResolutionDate().after(currentSprint.getStartDate())
							|| risk.getResolutionDate().equals(currentSprint.getStartDate())) 
							&& (risk.getResolutionDate().before(currentSprint.getEndDate())
									||risk.getResolutionDate().equals(currentSprint.getEndDate()))){
					
					for(BoardTeam riskTeam :risk.getBoardTeams())
					{
						Team tempTeam = (Team) teamMapById.get(riskTeam.getTeamId());
						// Only teams on the first board whose session matches that board's session
						// are counted.
						if(tempTeam != null && riskTeam.getSessionId().equals(
								sessionBoards.get(0).getSession().getId()) ){
							List<String> dueRisks = null;
							if (dueRisksInSprintMapByTeamId.get(
									riskTeam.getTeamId()) != null)
							{
								dueRisks = (List<String>)dueRisksInSprintMapByTeamId.get(
										riskTeam.getTeamId());
							}
							
							if (PropertyValidator.isValid(dueRisks))
							{
								dueRisks.add(risk.getId());
								dueRisksInSprintMapByTeamId.put(riskTeam.getTeamId(), dueRisks);
							}else
							{	
								dueRisks = new ArrayList<>();
								dueRisks.add(risk.getId());
								dueRisksInSprintMapByTeamId.put(riskTeam.getTeamId(), dueRisks);
							}
								
						}
					}
						
				}
					// Closed in the sprint means category DONE and updatedOn inside the same
					// inclusive window.
					if (risk!=null && EnumStatusCategory.DONE.getCode().equals(
									risk.getStatus().getCategory())
											&& risk.getUpdatedOn() !=null && (risk.getUpdatedOn().after(currentSprint.getStartDate())
													||risk.getUpdatedOn().equals(currentSprint.getStartDate())) 
													&& (risk.getUpdatedOn().before(currentSprint.getEndDate())
															||risk.getUpdatedOn().equals(currentSprint.getEndDate()))
								)
								{
									riskClosedInCurrentSprint.add(
										risk.getId()
											);
							}
				}
				
			}
			
			programLevelResponse.put(
					"risksDueInCurrentNextsprint", 
					risksDueInCurrentNextsprint);
			
			// This list holds risks left open from earlier sprints; no severity is checked.
			programLevelResponse.put(
					"riskHighSeverityOpen", 
					risksOpenPreviousSprint);
			
			programLevelResponse.put(
					"risksClosedDuringCurrentSprint", 
					riskClosedInCurrentSprint);
			
			response.put("OpenRisksTeamLevel", openRiskMapByTeamId);
			response.put("OpenRisksFromPreviousSprint", previousSPRiskMapByTeamId);
			response.put("RiskAnalyticsProgramLevel", programLevelResponse);
			response.put("DueRisksInSprintMapByTeamId", dueRisksInSprintMapByTeamId);
			response.put("riskOpenForActiveSprintByTeam", riskOpenForActiveSprintByTeam);
		}
		catch (Exception ex)
		{
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return response;
	}

    /*
     * Builds baseline user story data grouped by team id and then by sprint (container) id,
     * and stores the summed story points of each audit log entry as "commitedLoad" in its capacity entry.
     */
    private HashMap<String, Object> filterBaseLineData(List<DBObject> auditLogs, SessionBoard activeSessionBoard,
                                                        HashMap<String, Container> containerMapById,HashMap<String, Team> teamMapById,Map<String, DBObject> capMap) {
        HashMap<String, Object> baseLineDataByTeamAndSprint = new HashMap<String, Object>();
        // Any exception, including a failed cast or a null "type", stops the whole pass, so the
        // rest of the audit logs are skipped. The map built so far is still returned.
        try {
            Gson gson = new Gson();
            TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {};
            Map<String, Object> reqbody = new HashMap<String, Object>();
            for (DBObject auditLogData : auditLogs) {
                if (auditLogData.get("auditData") != null) {
                    // auditData holds a JSON object of items keyed by an arbitrary id; only the
                    // values are read.
                    reqbody = (Map<String, Object>) gson.fromJson((String) auditLogData.get("auditData"), T.getType());
                    Set<String> keys = reqbody.keySet();
                    // The sum is reset for each audit log, so every capacity entry gets only its
                    // own log's points.
                    Double sum = 0d;
                    String event = (String) auditLogData.get("eventType");
                    for (String key : keys) {
                    	
                        // Every top-level value in auditData is taken to be an item map; anything
                        // else ends the pass through the outer catch.
                        Map<String, Object> singleBaseLineItem = (Map<String, Object>) reqbody.get(key);
                        HashMap<String, Object> itemBaseLineData = new HashMap<>();
                        
                        if (singleBaseLineItem.get("type").equals("UserStory")) {
                        	String featureKey = null;
                        	String featureKeyLink = null;
                        	
                        	// The key source is chosen by precedence: jiraId, then tfsId, then
                        	// kendisKey, then jiraKey. If none is valid, the key and link stay
                        	// null and no keyType is set.
                        	if(PropertyValidator.isValid(singleBaseLineItem.get("jiraId"))){
                        		featureKey = (String) singleBaseLineItem.get("jiraKey");
                        		itemBaseLineData.put("keyType", "jiraKey");
                        	}else if(PropertyValidator.isValid(singleBaseLineItem.get("tfsId"))){
                        		featureKey = (String) singleBaseLineItem.get("tfsId");
                        		featureKeyLink = (String) singleBaseLineItem.get("tfsURL");
                        		itemBaseLineData.put("keyType", "tfsId");
                        	}else if(PropertyValidator.isValid(singleBaseLineItem.get("kendisKey"))){
                        		featureKey = (String) singleBaseLineItem.get("kendisKey");
                        		featureKeyLink = (String) singleBaseLineItem.get("externalReferenceURL");
                        		itemBaseLineData.put("keyType", "kendisKey");
                        	}
                        	else if(PropertyValidator.isValid(singleBaseLineItem.get("jiraKey"))){
                        		featureKey = (String) singleBaseLineItem.get("jiraKey");
                        		featureKeyLink = (String) singleBaseLineItem.get("externalReferenceURL");
                        		itemBaseLineData.put("keyType", "kendisKey");
                        	}
                            itemBaseLineData.put("key", featureKey);
                            itemBaseLineData.put("keyLink", featureKeyLink);
                            itemBaseLineData.put("id", singleBaseLineItem.get("id"));
                            itemBaseLineData.put("Details", singleBaseLineItem.get("title"));
                            itemBaseLineData.put("tfsId", singleBaseLineItem.get("tfsId"));
                            itemBaseLineData.put("tfsURL", singleBaseLineItem.get("tfsURL"));
                            itemBaseLineData.put("tfsItemType", singleBaseLineItem.get("tfsItemType"));
                            itemBaseLineData.put("tfsItemTypeIcon", singleBaseLineItem.get("tfsItemTypeIcon"));
                            itemBaseLineData.put("tfsAreaPath", singleBaseLineItem.get("tfsAreaPath"));
                            itemBaseLineData.put("tfsIterationPath", singleBaseLineItem.get("tfsIterationPath"));
                            itemBaseLineData.put("jiraKey", singleBaseLineItem.get("jiraKey"));
                            itemBaseLineData.put("jiraId", singleBaseLineItem.get("jiraId"));
                            itemBaseLineData.put("jiraFilter", singleBaseLineItem.get("jiraFilter"));
                            itemBaseLineData.put("jiraIssueTypeId", singleBaseLineItem.get("jiraIssueTypeId"));
                            itemBaseLineData.put("event", event);
                            
                            if (PropertyValidator.isValid(singleBaseLineItem.get("status"))) {
                    			Map<String, Object> baseLineItemStatus =null;
                    			// A status that is not a map makes the cast throw. It is logged at
                    			// debug and the item keeps no Category or Status.
                    			try {
                    				baseLineItemStatus = (Map<String, Object>) singleBaseLineItem.get("status");
                    			}catch (Exception e) {
                    				LOGGER.debug(String.valueOf(singleBaseLineItem.get("status")));
                    			}
                    			if (baseLineItemStatus != null) {
                                    itemBaseLineData.put("Category",baseLineItemStatus.get("category"));
                                    itemBaseLineData.put("Status", baseLineItemStatus.get("title"));
                    			}
                            }
                            if (singleBaseLineItem.get("storyPoints") != null) {
                                // Gson parses JSON numbers into Double when the target is Object,
                                // which is what makes this cast work. Only UserStory items with
                                // points count. For example, stories of 3 and 5 points give a sum
                                // of 8.0, even if neither story resolves to a team or sprint.
                                sum += (Double) singleBaseLineItem.get("storyPoints");
                                itemBaseLineData.put("Estimate", singleBaseLineItem.get("storyPoints"));
                            }
                            if (singleBaseLineItem.get("parent") != null) {
                                Map<String, Object> spillOverItemParent = (Map<String, Object>) singleBaseLineItem.get("parent");
                                itemBaseLineData.put("feature", spillOverItemParent.get("title"));
                                itemBaseLineData.put("parentId", spillOverItemParent.get("id"));
                                itemBaseLineData.put("parentkey", spillOverItemParent.get("key"));
                                itemBaseLineData.put("parentkeyType", spillOverItemParent.get("keyType"));
                                itemBaseLineData.put("parentkeyLink", spillOverItemParent.get("keyLink"));
                                itemBaseLineData.put("parentDetails", spillOverItemParent.get("title"));
                                itemBaseLineData.put("parentTfsItemTypeIcon", spillOverItemParent.get("tfsItemTypeIcon"));
                                itemBaseLineData.put("parentJiraIssueTypeId", spillOverItemParent.get("jiraIssueTypeId"));
                            }

                            List<Object> baseLineItemTeamContainersArray = new ArrayList<>();
                            Map<String, Object> baseLineItemTeamContainers = new HashMap<String, Object>();
                            if (singleBaseLineItem.get("teamContainers") != null) {
                                baseLineItemTeamContainersArray = (List<Object>) singleBaseLineItem.get("teamContainers");
                                // Only the first team/container pair is used; any further entries
                                // in the list are ignored.
                                if (PropertyValidator.isValid(baseLineItemTeamContainersArray) && baseLineItemTeamContainersArray.get(0) != null) {
                                    baseLineItemTeamContainers = (Map<String, Object>) baseLineItemTeamContainersArray.get(0);
                                }
                            }
                            // If the item's team is not found in teamMapById, this map stays
                            // detached from the result. The item is then dropped even when its
                            // container resolves.
                            HashMap<String, Object> baseLineTeamDataForSprint = new HashMap<>();
                            if (baseLineItemTeamContainers.get("team") != null) {
                                Map<String, Object> spillOverItemNewTeamData = (Map<String, Object>) baseLineItemTeamContainers.get("team");
                                Team newTeam = teamMapById.get(spillOverItemNewTeamData.get("id"));
                                if (newTeam != null) {
                                    HashMap<String, Object> baseLIneItemCurrentTeam = new HashMap<String, Object>();
                                    baseLIneItemCurrentTeam.put("teamId", newTeam.getId());
                                    baseLIneItemCurrentTeam.put("teamTitle", newTeam.getTitle());
                                    baseLIneItemCurrentTeam.put("teamLabels", newTeam.getLabel());
                                    baseLIneItemCurrentTeam.put("teamColor", newTeam.getColor());
                                    HashMap<String, Object> ItemCurrentTeam = new HashMap<>();
                                    // Team data is wrapped in a single-entry map keyed by team id,
                                    // mirroring the team-then-sprint layout of the result.
                                    ItemCurrentTeam.put(String.valueOf(newTeam.getId()), baseLIneItemCurrentTeam);
                                    itemBaseLineData.put("itemTeamData", ItemCurrentTeam);
                                    // Team buckets are created on first use and keyed by the team
                                    // id as a string, matching the keys used in itemTeamData.
                                    if (baseLineDataByTeamAndSprint.get(String.valueOf(newTeam.getId())) == null) {
                                        baseLineDataByTeamAndSprint.put(String.valueOf(newTeam.getId()), new HashMap<String, Object>());
                                    }
                                    baseLineTeamDataForSprint = (HashMap<String, Object>) baseLineDataByTeamAndSprint.get(String.valueOf(newTeam.getId()));
                                }
                            }
                            if (baseLineItemTeamContainers.get("container") != null) {
                                Map<String, Object> spillOverNewItemSprintData = (Map<String, Object>) baseLineItemTeamContainers.get("container");
                                Container container = containerMapById.get(spillOverNewItemSprintData.get("id"));
                                // When the container id is unknown, the lookup falls back to
                                // originItemId before the item is given up.
                                if (!PropertyValidator.isValid(container)) {
                                    container = containerMapById.get(spillOverNewItemSprintData.get("originItemId"));
                                }
                                if (PropertyValidator.isValid(container)) {
                                    HashMap<String, Object> baseLIneItemCurrentSprint = new HashMap<String, Object>();
                                    baseLIneItemCurrentSprint.put("container", container.getTitle());
                                    baseLIneItemCurrentSprint.put("containerLabel", container.getLabel());
                                    baseLIneItemCurrentSprint.put("containerId", container.getId());
                                    HashMap<String, Object> ItemCurrentSprint = new HashMap<String, Object>();
                                    ItemCurrentSprint.put(String.valueOf(container.getId()), baseLIneItemCurrentSprint);
                                    itemBaseLineData.put("itemSprintData", ItemCurrentSprint);
                                    // Sprint lists inside a team bucket are also created lazily.
                                    // Items from several audit logs land in the same list, and
                                    // repeats are not merged.
                                    if (baseLineTeamDataForSprint.get(String.valueOf(container.getId())) == null) {
                                        baseLineTeamDataForSprint.put(String.valueOf(container.getId()), new ArrayList<>());
                                    }
                                    ArrayList<Object> baseLineTeamDataForItems = (ArrayList<Object>) baseLineTeamDataForSprint.get(String.valueOf(container.getId()));
                                    baseLineTeamDataForItems.add(itemBaseLineData);
                                }
                            }
                        }
                    }
                    // Capacity entries are keyed by the audit log id as a string. The sum is
                    // written even when it is 0.0, so a log with no estimated stories still sets
                    // commitedLoad.
                    DBObject cap = capMap.get(String.valueOf(auditLogData.get("_id")));
                    if(PropertyValidator.isValid(cap)) {
                    	cap.put("commitedLoad", sum);
                    }
                }
            }
        } catch (Exception e) {
           LOGGER.error(StringUtils.getTraceString(e));
        }
        return baseLineDataByTeamAndSprint;

    }

	/**
	 * Builds the spill-over report from audit logs. The result has three keys: "spillOverItems",
	 * which holds stories and features by id; "spillOverDataBySprintIds"; and
	 * "spillOverDataByTeamIds". The last two map each baseline sprint or team id to the set of
	 * item ids logged there. Logs without a started sprint or audit data contribute nothing.
	 */
	private HashMap<String, Object> filterSpillOverFromBaseLineData(List<DBObject> auditLogs, HashMap<String, Container> containerMapById, HashMap<String, Team> teamMapById, HashMap<String,DBObject> itemsById, Map<String, String> auditLogIdForSpillData) {
		try{
			Gson gson = new Gson();
			TypeToken<Map<String, Object>> T = new TypeToken<Map<String, Object>>() {};
			Map<String, Object> reqbody = new HashMap<String,Object>();
			List<String> spillOverItemsIds = new ArrayList<String>();
			HashMap<String, Boolean> selectedParentIds = new HashMap<String, Boolean>();
			
			HashMap<String, Object> spillOverDataBySprintIds = new HashMap<String, Object>();
			HashMap<String, Object> spillOverDataByTeamIds = new HashMap<String, Object>();
			
			HashMap<String, Object> spillOverDataByItemType = new HashMap<String, Object>();   //userstory and feature will be map
			HashMap<String, Object> spillOverStories = new HashMap<String, Object>();
			HashMap<String, Object> spillOverFeatures = new HashMap<String, Object>();
			spillOverDataByItemType.put("spillOverStories", spillOverStories);
			spillOverDataByItemType.put("spillOverFeatures", spillOverFeatures);
			
			if(PropertyValidator.isValid(auditLogs)){
				for (DBObject auditLogData : auditLogs) {
					// A log linked to a baseline is looked up by the baseline's audit id, so both
					// resolve to the same entries in auditLogIdForSpillData.
					String auditId = PropertyValidator.isValid(auditLogData.get("linkedBaseLineAuditLogId")) ? (String) auditLogData.get("linkedBaseLineAuditLogId") : String.valueOf(auditLogData.get("_id"));
					String startedSprintId = auditLogIdForSpillData.get(auditId);
					if (PropertyValidator.isValid(startedSprintId) && auditLogData.get("auditData") != null) {
						// we want to avoid to  check default backlog team
						String oldTeamId = auditLogIdForSpillData.get("tsvTeamId_"+auditId);
						String oldSprintId = auditLogIdForSpillData.get("tsvSprintId_"+auditId);
						
						// Each value in the parsed audit data must be a JSON object describing one
						// item. Any other shape throws a ClassCastException that is caught below.
						reqbody = gson.fromJson((String)auditLogData.get("auditData"), T.getType());
						Set<String> keys = reqbody.keySet();
						for(String key:keys){
							Map<String,Object> loggedItem = (Map<String, Object>) reqbody.get(key);
							String itemId = String.valueOf(loggedItem.get("id"));
							
							// The item is looked up by the logged id first and then by the audit
							// map key. Items with no current record are skipped.
							DBObject currentItem = itemsById.get(itemId);
							if(currentItem == null) {
								currentItem = itemsById.get(key);
							}
							if(currentItem != null) {
								
								// A logged item without a type throws here, which also ends in the
								// empty result.
								boolean isStory = loggedItem.get("type").equals(Item.Type.UserStory.name());
								// A story flagged true under the started sprint's id on its
								// current record is left out entirely.
								if(isStory && Boolean.TRUE.equals(currentItem.get(startedSprintId))) {
									continue;
								}
								
								HashMap<String, Object> itemSpillOverData = new HashMap<String, Object>();
								List<Object> baseLineTCs = new ArrayList<Object>();
								List<TeamContainer> spillOverTCs = new ArrayList<TeamContainer>();
								
								HashMap<String, Boolean> oldTeamIdsMap = new HashMap<String, Boolean>();
								HashMap<String, Boolean> oldSprintIdsMap = new HashMap<String, Boolean>();
								if (loggedItem.get("teamContainers") != null){
									baseLineTCs = (List<Object>) loggedItem.get("teamContainers");
									if(PropertyValidator.isValid(baseLineTCs)) {
										HashMap<String, Object> teams = new HashMap<String, Object>();
										HashMap<String, Object> sprints = new HashMap<String, Object>();
										itemSpillOverData.put("previousStateItemTeamData", teams);
										itemSpillOverData.put("previousStateItemSprintData", sprints);
										
										for (Object tc: baseLineTCs){
											if (PropertyValidator.isValid(tc)){
												Map<String, Object> baseLineTC = (Map<String, Object>) tc;
												if (baseLineTC.containsKey("team")){
													Map<String, Object> old = (Map<String, Object>) baseLineTC.get("team");
													HashMap<String, Object> team = new HashMap<String, Object>();
													String teamId = (String) old.get("id");
													team.put("teamId", teamId);
													team.put("teamTitle", old.get("title"));
													team.put("teamLabels", old.get("label"));
													team.put("teamColor", old.get("color"));
													teams.put(String.valueOf(teamId), team);
													
													oldTeamIdsMap.put(String.valueOf(teamId), true);  //dummy map
													
													
													if (spillOverDataByTeamIds.get(teamId) == null) {
														//ids of the items that moved out of this old team
														spillOverDataByTeamIds.put(teamId, new HashSet<String>());
													}
													
													Set<String> getSpillOverItemIdsArray = (Set<String>) spillOverDataByTeamIds.get(teamId);
													getSpillOverItemIdsArray.add(itemId);
													
												}
												if (baseLineTC.containsKey("container"))
												{
													Map<String, Object> old = (Map<String, Object>) baseLineTC.get("container");
													HashMap<String, Object> sprint = new HashMap<String, Object>();
													String sprintId = (String) old.get("id");
													sprint.put("containerId", sprintId);
													sprint.put("container", old.get("title"));
													sprint.put("containerLabel", old.get("label"));
													// This holds the team of the same baseline
													// container, keyed by team id, so a sprint entry
													// shows which team it belonged to.
													sprint.put("featureTeamOfTheSprint", new HashMap<String, Object>());		
													if (baseLineTC.containsKey("team")){
														Map<String, Object> oldTeam = (Map<String, Object>) baseLineTC.get("team");
														HashMap<String, Object> temporarySprintTeamMap = new HashMap<String, Object>();
														temporarySprintTeamMap.put("teamId", String.valueOf(oldTeam.get("id")));
														temporarySprintTeamMap.put("teamTitle", oldTeam.get("title"));
														temporarySprintTeamMap.put("teamLabels", oldTeam.get("label"));
														temporarySprintTeamMap.put("teamColor", oldTeam.get("color"));
														HashMap<String, Object> featureTeamOfTheSprint =(HashMap<String, Object>) sprint.get("featureTeamOfTheSprint");
														featureTeamOfTheSprint.put(String.valueOf(oldTeam.get("id")), temporarySprintTeamMap);
													}
													sprints.put(String.valueOf(sprintId), sprint);
													oldSprintIdsMap.put(String.valueOf(sprintId), true);  //dummy map
													
													//for spill over data map
													if (spillOverDataBySprintIds.get(sprintId) == null) {
														spillOverDataBySprintIds.put(sprintId, new HashSet<String>());
													}
													Set<Object> getSpillOverItemIdsArray = (Set<Object>) spillOverDataBySprintIds.get(sprintId);
													getSpillOverItemIdsArray.add(itemId);
												}
											}
										}
										
										
									}
								}
								spillOverTCs = (List<TeamContainer>) currentItem.get("_teamContainers");
								if (PropertyValidator.isValid(spillOverTCs)){
									HashMap<String, Object> sprints = new HashMap<String, Object>();
									HashMap<String, Object> teams = new HashMap<String, Object>();
									itemSpillOverData.put("itemTeamData", teams);
									itemSpillOverData.put("itemSprintData", sprints);
									
									for (TeamContainer teamContainer: spillOverTCs){
										if(PropertyValidator.isValid(teamContainer)) {
											if (teamContainer.getTeam() != null){
												String teamId = String.valueOf(teamContainer.getTeam().getId());
												//this; && isStory>> it is spilled from a sprint and its entire data should be neglect
												if(!teamId.equals(oldTeamId)|| !isStory) {
													HashMap<String, Object> team = new HashMap<String, Object>();
													team.put("teamId", teamId);
													team.put("teamTitle", teamContainer.getTeam().getTitle());
													team.put("teamLabels", teamContainer.getTeam().getLabel());
													team.put("teamColor", teamContainer.getTeam().getColor());
													teams.put(teamId, team);
													// This marks which teams differ between states: true
													// means the team is only in the baseline or only in
													// the current state, and false means it is in both.
													// For example, baseline {A} and current {A} gives
													// {A:false}, while baseline {A} and current {B}
													// gives {A:true, B:true}.
													if (oldTeamIdsMap.containsKey(teamId)) {
														oldTeamIdsMap.put(teamId, false); //Dummy Map
													} else {
														oldTeamIdsMap.put(teamId, true);  //Dummy Map,
													}
												}
											}
											if (teamContainer.getContainer() != null){
												
												String sprintId = String.valueOf(teamContainer.getContainer().getId());
												// For stories, the sprint they were in is skipped,
												// but the team part of this container has already
												// been recorded.
												if(sprintId.equals(oldSprintId) && isStory) {
													continue;	//it is moved into same sprint from join/move Team and move is backlog
												}
												HashMap<String, Object> sprint = new HashMap<String, Object>();
												sprint.put("containerId", sprintId);
												sprint.put("container", teamContainer.getContainer().getTitle());
												sprint.put("containerLabel", teamContainer.getContainer().getLabel());
												sprints.put(sprintId, sprint);
												
												if (oldSprintIdsMap.containsKey(sprintId)) {
													oldSprintIdsMap.put(sprintId, false);
												} else {
													oldSprintIdsMap.put(sprintId, true);
												}
												
											}
											
											
										}
									}
									//mean spillOver data is same as previous state. It should not be in Default leve
									if(!isStory) {
										//now it is only done for Features
										if(!MapUtils.invertMap(oldTeamIdsMap).containsKey(true)) {
											itemSpillOverData.remove("previousStateItemTeamData");
										}
										if(!MapUtils.invertMap(oldSprintIdsMap).containsKey(true)) {
											itemSpillOverData.remove("previousStateItemSprintData");
										}
									}
								}else if(!PropertyValidator.isValid(spillOverTCs)){
									//if item is moved into backlog again
									itemSpillOverData.put("currentTeamBacklog","Backlog");
									itemSpillOverData.put("currentSprintBacklog","Backlog");
									
								}
								
								
								
								if(PropertyValidator.isValid(spillOverTCs) && spillOverTCs.get(0) != null && isStory) {
								}
								
								//save it with orgin Item id which spillover into current item, this can be either story or feature
								spillOverItemsIds.add(itemId);
								
								String featureKey = null;
								String featureKeyLink = null;
								// The first present identifier wins, in the order jiraId, tfsId,
								// kendisKey, jiraKey.
								if (PropertyValidator.isValid(loggedItem.get("jiraId"))){
									featureKey = (String) loggedItem.get("jiraKey");
									itemSpillOverData.put("keyType", "jiraKey");
									itemSpillOverData.put("jiraId", "jiraId");
									itemSpillOverData.put("jiraIssueTypeId", loggedItem.get("jiraIssueTypeId"));
								}else if (PropertyValidator.isValid(loggedItem.get("tfsId"))){
									featureKey = (String) loggedItem.get("tfsId");
									featureKeyLink = (String) loggedItem.get("tfsURL");
									itemSpillOverData.put("keyType", "tfsId");
									itemSpillOverData.put("tfsItemTypeIcon", loggedItem.get("tfsItemTypeIcon"));
								}else if (PropertyValidator.isValid(loggedItem.get("kendisKey"))){
									featureKey = (String) loggedItem.get("kendisKey");
									featureKeyLink = (String) loggedItem.get("externalReferenceURL");
									itemSpillOverData.put("keyType", "kendisKey");
								}else if (PropertyValidator.isValid(loggedItem.get("jiraKey"))){
									featureKey = (String) loggedItem.get("jiraKey");
									featureKeyLink = (String) loggedItem.get("externalReferenceURL");
									itemSpillOverData.put("keyType", "kendisKey");
								}

								//item key and its link
								itemSpillOverData.put("key", featureKey);
								itemSpillOverData.put("keyLink", featureKeyLink);
								itemSpillOverData.put("Details", loggedItem.get("title"));
								itemSpillOverData.put("originItemId", loggedItem.get("originItemId"));
								//current item id.
								itemSpillOverData.put("id", itemId);
								
								
								if (PropertyValidator.isValid(loggedItem.get("status"))){
									Map<String, Object> spillOverItemStatus = (Map<String, Object>) loggedItem.get("status");
									itemSpillOverData.put("Category", spillOverItemStatus.get("category"));
									itemSpillOverData.put("Status", spillOverItemStatus.get("title"));
								}
								if(loggedItem.get("newStoryPoints") != null) {
									itemSpillOverData.put("currentEstimate", loggedItem.get("newStoryPoints"));
								}
								
								// Only non-feature items get a current Estimate, with missing
								// points counted as 0.0.
								if(!currentItem.get("type").equals(Item.FEATURE)) {
									if(PropertyValidator.isValid(currentItem.get("storyPoints"))) {
										itemSpillOverData.put("Estimate", currentItem.get("storyPoints"));
									}else {
										itemSpillOverData.put("Estimate", 0.0);
									}
								}
								
								//calculating previous Item estimate
								if(loggedItem.get("storyPoints") != null && !loggedItem.get("storyPoints").equals(currentItem.get("storyPoints"))) {
									itemSpillOverData.put("previousEstimate", loggedItem.get("storyPoints"));
								}
								else if(loggedItem.get("storyPoints") == null) {
									itemSpillOverData.put("previousEstimate", 0.0);
								}
								
								//this is for stories only which both previous and current state
								if (loggedItem.get("parent") != null && isStory) {
									Map<String, Object> spillOverItemParent = (Map<String, Object>) loggedItem.get("parent");
									itemSpillOverData.put("feature", spillOverItemParent.get("title")); //this will be current/previous state of feature
									itemSpillOverData.put("parentId", spillOverItemParent.get("id"));
									//now we are setting Current Parent Ids so we will have the list of those parent Ids in which we have spillover
									//child from  teams and sprints, to show in modal
									selectedParentIds.put((String) spillOverItemParent.get("id"), true);
								}
								
								//id itemId == stories
								if(isStory) {
									//name of feature and every thing else is in parent 
									if(loggedItem.get("parent") != null) {
										Map<String, Object> spillOverItemParent = (Map<String, Object>) loggedItem.get("parent");
										itemSpillOverData.put("feature", spillOverItemParent.get("title")); //this will be current/previous state of feature
										itemSpillOverData.put("parentId", spillOverItemParent.get("id"));
										
										
										itemSpillOverData.put("parentkey", spillOverItemParent.get("key"));
										itemSpillOverData.put("parentkeyType", spillOverItemParent.get("keyType"));
										itemSpillOverData.put("parentkeyLink", spillOverItemParent.get("keyLink"));
										itemSpillOverData.put("parentDetails", spillOverItemParent.get("title"));
										//jiraIssueTypeId or tfsItemTypeIcon
										itemSpillOverData.put("parentTfsItemTypeIcon", spillOverItemParent.get("tfsItemTypeIcon"));
										itemSpillOverData.put("parentJiraIssueTypeId", spillOverItemParent.get("jiraIssueTypeId"));
										
									}
									
									// Stories are also rolled up under their parent's id. The
									// first story creates the counters, and each later story
									// increments the counter for its Category.
									spillOverStories.put(itemId, itemSpillOverData);
									//story data is also aggregated at the level of its parent feature
									if (spillOverFeatures.get(itemSpillOverData.get("parentId")) == null){
										HashMap<String, Object> storyParentMap = new HashMap<String, Object>();
										if(!currentItem.get("type").equals(Item.FEATURE) && itemSpillOverData.get("previousEstimate") != null) {
											storyParentMap.put("previousEstimate",itemSpillOverData.get("previousEstimate"));
										}		
										storyParentMap.put("ToDo", 0);
										storyParentMap.put("InProgress", 0);
										storyParentMap.put("Done", 0);
										storyParentMap.put("Misc", 0);
										
										if (PropertyValidator.isValid(itemSpillOverData.get("Category"))){
											// Category must be one of the four counters seeded
											// above. Any other value has no entry, so the (int)
											// unboxing throws and the whole call ends in the empty
											// result.
											storyParentMap.put(String.valueOf(itemSpillOverData.get("Category")), (int) storyParentMap.get(itemSpillOverData.get("Category"))+1);
										}
										
										spillOverFeatures.put(String.valueOf(itemSpillOverData.get("parentId")), storyParentMap);
									}
									else if (spillOverFeatures.get(itemSpillOverData.get("parentId")) != null) {
										//getting feature team selection object of previous state common to add storydata in it
										HashMap<String, Object> getParentItemMap = (HashMap<String, Object>) spillOverFeatures.get(itemSpillOverData.get("parentId"));
										
										//calculating previousEstimate
										if (itemSpillOverData.get("previousEstimate") != null && getParentItemMap.get("previousEstimate") != null) {
											// Gson parses JSON numbers as Double, and the defaults
											// are 0.0, so both casts hold. For example, stories
											// with previous estimates 3.0 and 2.0 under one parent
											// sum to 5.0.
											getParentItemMap.put("previousEstimate",  (Double) getParentItemMap.get("previousEstimate")+(Double)itemSpillOverData.get("previousEstimate"));
										}else if (itemSpillOverData.get("previousEstimate") != null && getParentItemMap.get("previousEstimate") == null) {
											getParentItemMap.put("previousEstimate", (double)itemSpillOverData.get("previousEstimate"));
										}
										
										if (PropertyValidator.isValid(itemSpillOverData.get("Category"))) {
											getParentItemMap.put(String.valueOf(itemSpillOverData.get("Category")), (int) getParentItemMap.get(itemSpillOverData.get("Category"))+1);
										}
									}
								}else {
									//for feature movement
									if(loggedItem.get("type").equals(Item.Type.Feature.name())) {
										HashMap<String, Object> getSpillOverFeaturesMap = (HashMap<String, Object>) spillOverDataByItemType.get("spillOverFeatures");
										if(getSpillOverFeaturesMap.get(itemId) == null) {
											
											//disabled Categories of Feature if not calculated from Feature
											itemSpillOverData.put("ToDo", 0);
											itemSpillOverData.put("InProgress", 0);
											itemSpillOverData.put("Done", 0);
											itemSpillOverData.put("Misc", 0);
											
											getSpillOverFeaturesMap.put(itemId, itemSpillOverData);
											
										}
										else if (getSpillOverFeaturesMap.get(itemId) != null) {
											//getting feature team selection object of previous state common to add storydata in it
											HashMap<String, Object> getParentItemMap = (HashMap<String, Object>) getSpillOverFeaturesMap.get(itemId);
											itemSpillOverData.put("ToDo", getParentItemMap.get("ToDo"));
											itemSpillOverData.put("InProgress", getParentItemMap.get("InProgress"));
											itemSpillOverData.put("Done", getParentItemMap.get("Done"));
											itemSpillOverData.put("Misc", getParentItemMap.get("Misc"));
											itemSpillOverData.put("previousEstimate", getParentItemMap.get("previousEstimate"));
											
											
											getSpillOverFeaturesMap.put(itemId, itemSpillOverData);
										}
									}
								}
							}
						}
					}
				}
			}
			
			//this code is needed to filter unused Parent feature Objects so we have only those Features which have story part of spillOver
			Set<String> ids = spillOverFeatures.keySet();
			if(PropertyValidator.isValid(ids)) {
				// Iterate over a copy because removing from the map while iterating its own key
				// set would throw ConcurrentModificationException.
				Set<String> copy = new HashSet<String>();
				copy.addAll(ids); 
				for (String id : copy) {
					if(!selectedParentIds.containsKey(id)) {
						spillOverFeatures.remove(id);
					}
				}
			}

			HashMap<String, Object> responceOfSpillOver = new HashMap<String, Object>();
			responceOfSpillOver.put("spillOverItems", spillOverDataByItemType);
			responceOfSpillOver.put("spillOverDataBySprintIds", spillOverDataBySprintIds);
			responceOfSpillOver.put("spillOverDataByTeamIds", spillOverDataByTeamIds);
			

			return responceOfSpillOver;
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// Any failure discards everything gathered so far. Callers get a map with none of the
			// three keys.
			return new HashMap<String, Object>();
		}
	}

	@Override
	public HashMap<String,Object> getObjectiveStatsBySprintAndTeam(final SessionBoard activeSessionBoard,final Container currentSprint){
		try{
			int objectivesCreatedInSprint = 0;
			if(PropertyValidator.isValid(activeSessionBoard)){
				HashMap<String,Objective> boardObjectives = activeSessionBoard.getObjectivesMap();
				List<String> objectiveIds = activeSessionBoard.getObjectiveIds();
				if(PropertyValidator.isValid(objectiveIds) && objectiveIds.size() > 0 ){
					for(int i=0; i<objectiveIds.size();i++){
						Objective selectedObjective = boardObjectives.get(objectiveIds.get(i));
						if(PropertyValidator.isValid(selectedObjective) && (selectedObjective.getCreatedOn().after(currentSprint.getStartDate()) || 
								selectedObjective.getCreatedOn().equals(currentSprint.getStartDate()) ) && 
								(selectedObjective.getCreatedOn().after(currentSprint.getEndDate()) || selectedObjective.getCreatedOn().equals(currentSprint.getEndDate()))){							
							objectivesCreatedInSprint++;
						}
					}
				}
			}
		}catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
		
	}

	/**
	 * This api will calculate team Velocity /sprint velocity 
	 * 
	 * @param boardCapacity
	 * @return
	 */
	public HashMap<String,Object> calculateTeamSprintVelocity(List<DBObject> boardCapacity) {
		HashMap<String,Object> response=new HashMap<>();
		try {
			for(DBObject capacity:boardCapacity) {
				if(PropertyValidator.isValid(capacity.get("sprintId")) && PropertyValidator.isValid(capacity.get("teamId")) ) {
					if(!response.containsKey(String.valueOf(capacity.get("teamId")))) {
						response.put((String.valueOf(capacity.get("teamId"))), new HashMap<String,Object>() );
						
					}
					HashMap<String,Object> sprintData = (HashMap<String, Object>) response.get(String.valueOf(capacity.get("teamId")));
					HashMap<String,Object> teamVelocityData=new HashMap<>();
					if(PropertyValidator.isValid(capacity.get("velocity"))) {
						teamVelocityData.put("capacity",capacity.get("velocity"));
					}else {
						teamVelocityData.put("capacity",0);
					}
					if(PropertyValidator.isValid(capacity.get("commitedLoad"))) {
						teamVelocityData.put("commitedLoad",capacity.get("commitedLoad"));
					}else {
						teamVelocityData.put("commitedLoad",0);
					}
					sprintData.put(String.valueOf(capacity.get("sprintId")), teamVelocityData);
				}
			}
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return response;
	}
}
