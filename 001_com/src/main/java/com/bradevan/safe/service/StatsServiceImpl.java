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
	 * Despite the name, this returns session documents, not boards, for the workspaces the
	 * logged-in user can reach.
	 */
	public List<DBObject> getAllAccessableBoards(){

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
	 * variable name says board id.
	 */
	private HashMap<String, Object> piComparison()throws Exception{

        List<DBObject> allSessionBoards = getAllAccessableBoards();

        List<ObjectId> activeSessionBoardObjIds = new LinkedList<>();
		HashMap<String, String> allSessionBoardsNameBySessionBoardId = new HashMap<>();
		HashMap<String, String> allSessionActiveStateByActiveSessionBoardId = new HashMap<>();
		HashMap<String, Object> objectiveTeamsMapByBoardId = new HashMap<>();
		HashMap<String, String> sessionBoardIdsByActiveSessionBoardIds = new HashMap<>();
		HashMap<String, String> sessionBoardIdsByNewObjectiveFlag = new HashMap<>();


		for (DBObject piSession : allSessionBoards) {
			// Sessions without an active board are skipped entirely, so they appear in none of the
			// output maps.
			if (piSession.get("activeSessionBoard") != null) {
				String activeSessionBoard = String.valueOf(piSession.get("activeSessionBoard"));
				activeSessionBoardObjIds.add(new ObjectId(activeSessionBoard));
				allSessionBoardsNameBySessionBoardId.put(String.valueOf(piSession.get("_id")), String.valueOf(piSession.get("title")));
				// This maps the active board id back to its session id. Example: session S1 with
				// active board B1 stores B1 -> S1, and later B1's state title is stored under S1.
				sessionBoardIdsByActiveSessionBoardIds.put(String.valueOf(piSession.get("activeSessionBoard")), String.valueOf(piSession.get("_id")));
			}
		}

		// Boards are filtered by the logged-in tenant. A session whose board is dropped here keeps
		// its name entry but gets no state, objectives or teams.
		List<SessionBoard> allActiveSessionBoards = statsServiceDAO.findSessionBoardsByIdIn(activeSessionBoardObjIds, UserContextUtil.getUserContext().getLoggedInUser().getTenant());

		HashMap<String, Object> objectivesMapByActiveSessionBoardIds = new HashMap<>();

		List<String> activeSessionBoardIds = allActiveSessionBoards.stream()
				.map(BaseEntity::getId)
				.collect(Collectors.toList());

		List<String> sessionIds = allActiveSessionBoards.stream()
				.map(sessionBoard -> sessionBoard.getSession().getId())
				.collect(Collectors.toList());

		String tenant = UserContextUtil.getUserContext().getLoggedInUser().getTenant();
		Map<String, Map<String, Object>> loadObjectivesDataByActiveSessionId = objectiveService.fetchNewObjectiveDataForBoards(activeSessionBoardIds,sessionIds,tenant);


        for(SessionBoard activeSessionBoard : allActiveSessionBoards) {

			allSessionActiveStateByActiveSessionBoardId.put(sessionBoardIdsByActiveSessionBoardIds.get(activeSessionBoard.getId()), activeSessionBoard.getState().getTitle());
			// If the session uses the new objective view, objectives come from objectiveService,
			// looked up by session id. Only those sessions get an entry in the flag map, with the
			// value "false".
			if(!activeSessionBoard.getSession().getLoadOldObjectivesView()){
				HashMap<String, Object> newObjective =  (HashMap<String, Object>) loadObjectivesDataByActiveSessionId.get(String.valueOf(activeSessionBoard.getSession().getId()));
				objectivesMapByActiveSessionBoardIds.put(sessionBoardIdsByActiveSessionBoardIds.get(activeSessionBoard.getId()), newObjective);
				sessionBoardIdsByNewObjectiveFlag.put(String.valueOf(sessionBoardIdsByActiveSessionBoardIds.get(activeSessionBoard.getId())),String.valueOf(activeSessionBoard.getSession().getLoadOldObjectivesView()));
			}else {
				// With the old objective view, the board's own objectivesMap is used as is.
				objectivesMapByActiveSessionBoardIds.put(sessionBoardIdsByActiveSessionBoardIds.get(activeSessionBoard.getId()), activeSessionBoard.getObjectivesMap());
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
			objectiveTeamsMapByBoardId.put(sessionBoardIdsByActiveSessionBoardIds.get(activeSessionBoard.getId()), objectiveTeams);
		}

		List<IssueType> issueTypes = issueTypeRepository.findAll();
		HashMap<String, String> issueTypeMapById = new HashMap<>();

		issueTypes.forEach(issueType -> {
			String s = issueTypeMapById.put(issueType.getId(), issueType.getTitle());
		});
		// This key is added after the repository entries, so it replaces any issue type stored
		// under the same id.
		issueTypeMapById.put("-100","Features");

		// The key names below are the contract with whatever consumes this payload. Renaming one
		// breaks that lookup.
		HashMap<String, Object> programPredictabilityMatrix = new HashMap<>();
		programPredictabilityMatrix.put("cartType", issueTypeMapById);
		programPredictabilityMatrix.put("mapOfBoardIdAndActiveState", allSessionActiveStateByActiveSessionBoardId);
		programPredictabilityMatrix.put("mapOfBoardIdAndName", allSessionBoardsNameBySessionBoardId);
		programPredictabilityMatrix.put("teamData", objectiveTeamsMapByBoardId);
		programPredictabilityMatrix.put("objectiveMapByBoardId", objectivesMapByActiveSessionBoardIds);
		programPredictabilityMatrix.put("sessionBoardForNewObjectiveFlag", sessionBoardIdsByNewObjectiveFlag);

		return programPredictabilityMatrix;
	}

}
