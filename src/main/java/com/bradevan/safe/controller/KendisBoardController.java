/*
 * Spring REST controller mapped under /kb that reads one session board and edits what is placed on
 * it: items, the team-by-sprint cells held as team containers, sprints (containers), teams,
 * dependency links between items, velocities and link conversations. Most reads go through Spring
 * Data repositories, but getBoardItems1 builds items from raw MongoDB documents and fills in their
 * statuses, links and jira dependencies with batch lookups keyed by ids gathered during the scan.
 * Several write endpoints end by sending a JSON message through PushSender.sendMsg that carries
 * the caller's metaMap. A board state change copies containers, team containers, links, items and
 * velocities under new ids, rewires every reference through old-to-new id maps, then locks the old
 * board and makes the copy the session's active board. Link history is rebuilt from ItemLog change
 * records into HTML fragments, and helper methods build notification mail text.
 */
package com.bradevan.safe.controller;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StateCategoryRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WatcherRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import com.google.common.collect.Sets;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.AlmUtils;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.Date;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.utils.KendisUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.utils.PushSender;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import org.json.JSONException;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.persistence.entity.Watcher;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.servlet.http.HttpServletRequest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.ItemLog;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Conversation;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RestController
@RequestMapping("/kb")
public class KendisBoardController {

	private static final Logger LOGGER = LoggerFactory.getLogger(KendisBoardController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private StateCategoryRepository stateCategoryRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StateSchemeRepository stateSchemeRepository;

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ScoreCardRepository scoreCardRepository;

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private WatcherRepository watcherRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private KendisStatsRepository kendisStatsRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private WebHookSyncService webHookSyncService;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	/**
	 * The field has the same name as its type, and Java resolves a simple name that could be
	 * either to the variable, so calls written as
	 * TeamSprintDependencyLimitRepository.findBySessionId or .save go through this injected
	 * instance rather than any static member.
	 */
	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private RiskRegisterRepository riskRegisterRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	ALMSyncService aLMSyncService;

	/**
	 * Used for the bulk updates that touch many documents at once, such as archiving a feature's
	 * user stories, locking a board, re-parenting boards and setting a session's active board, and
	 * for drawing sequence numbers for link custom ids.
	 */
	@Autowired
	private CustomRepository<Object> customRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	RoleRepository roleRepository;

	@Autowired
	GroupRepository groupRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	/**
	 * Gives getBoardItems1 and createItemForReport direct access to the MongoTemplate for raw
	 * collection queries, and lets getBoard look up the logged-in user through an ALM account.
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private AlmErrorRepository almErrorRepository;

	@Autowired
	private AlmInfoRepository almInfoRepository;

	@Autowired
	private JiraFieldRepository jiraFieldRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private JiraIssueRepository jiraIssueRepository;

	@Autowired
	private IssueTypeRepository issueTypeRepository;

	@Autowired
	private ReportRepository reportRepository;

	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private TFSservice tfSservice;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private TFSFilterRepository tfsFilterRepository;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	@Autowired
	private ServerCacheRepository serverCacheRepository;

	@Autowired
	private Environment env;

	@Autowired
	private PiJourneyService piJourneyService;

	@Autowired
	private PiJourneyBoardService piJourneyBoardService;

	/**
	 * Declared next to item but only item is written in the code shown here.
	 */
	protected Item savedItem = null;
	/**
	 * Set by deleteItem to the reloaded non-feature item it archives, with the request's metaMap
	 * copied onto it; feature deletions leave it unchanged.
	 */
	protected Item item = null;

	/**
	 * <pre>
	 * get Default StateScheme method
	 * </pre>
	 * 
	 * @return StateScheme
	 */
	private StateScheme getDefaultStateScheme() {

		// Returns the scheme flagged as default; getBoard puts this scheme on every session it
		// loads, replacing whatever scheme the session had, and then reads the board's states from
		// it.
		return stateSchemeRepository.findByIsDefaultIsTrue();

	}

	/**
	 * <pre>
	 * build an Item from a raw item document, collecting the ids of its
	 * statuses, item links and jira links for later lookup
	 * </pre>
	 * 
	 * @return Item
	 */
	private Item createItemForReport(DBObject vo, HashMap<String, String> statusMapById, ArrayList<Object> allStatuses,
			HashMap<String, String> itemLinkMapById, ArrayList<String> itemLinks,
			HashMap<String, String> jiraLinkMapById, ArrayList<String> jiraLinks, HashMap<String, Team> teamMapById,
			HashMap<String, Container> containerMapById, HashMap<String, IssueType> issueTypeMapById) {

		// Only the parent's id is set; the parent item is not loaded.
		Item parent = null;
		DBRef parentRef = (DBRef) vo.get("parent");
		if (PropertyValidator.isValid(parentRef)) {
			parent = new Item(String.valueOf(parentRef.getId()));
		}

		// An empty Status is always set, even without a reference, so callers can read
		// getStatus().getId() and get null instead of failing on a missing status.
		Status status = new Status();
		DBRef statusRef = (DBRef) vo.get("status");
		if (statusRef != null && statusRef.getId() != null) {
			String statusId = String.valueOf(statusRef.getId());
			status.setId(statusId);

			// statusMapById acts as a seen-set, so allStatuses holds each status id once however
			// many items share it, and the later "_id" $in query gets no repeats.
			if (statusMapById.get(statusId) == null) {
				statusMapById.put(statusId, statusId);
				// The raw reference id is kept rather than its string form, because allStatuses is
				// matched against "_id" in the status collection.
				allStatuses.add(statusRef.getId());
			}
		}

		IssueType issueType = null;
		DBRef issueTypeRef = (DBRef) vo.get("issueType");
		if (PropertyValidator.isValid(issueTypeRef)) {
			String issueTypeId = String.valueOf(issueTypeRef.getId());
			issueType = issueTypeMapById.get(issueTypeId);
		}

		ArrayList<ItemLink> _itemLinks = new ArrayList<>();
		List<DBRef> itemLinksRef = (List<DBRef>) vo.get("itemLinks");
		if (PropertyValidator.isValid(itemLinksRef)) {
			itemLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemLink link = new ItemLink();
				link.setId(linkId);

				// As with statuses, each link id is queued for the batch lookup only once, while
				// every item still keeps its own placeholder link.
				if (itemLinkMapById.get(linkId) == null) {
					itemLinkMapById.put(linkId, linkId);
					itemLinks.add(linkId);
				}

				_itemLinks.add(link);
			});
		}

		ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<>();
		List<DBRef> jiraLinksRef = (List<DBRef>) vo.get("jiraDependencies");
		if (PropertyValidator.isValid(jiraLinksRef)) {
			jiraLinksRef.forEach(linkRef -> {
				String linkId = String.valueOf(linkRef.getId());
				ItemJiraDependency link = new ItemJiraDependency();
				link.setId(linkId);

				// Jira dependency ids are deduplicated the same way, feeding one findByIdIn call
				// for all items.
				if (jiraLinkMapById.get(linkId) == null) {
					jiraLinkMapById.put(linkId, linkId);
					jiraLinks.add(linkId);
				}

				_jiraLinks.add(link);
			});
		}

		List<DBRef> teamContainersRef = (List<DBRef>) vo.get("teamContainers");
		ArrayList<TeamContainer> teamContainers = new ArrayList<>();
		if (PropertyValidator.isValid(teamContainersRef)) {
			// Each team container costs one query to the "teamContainer" collection, so an item
			// with three references runs three finds.
			for (int i = 0; i < teamContainersRef.size(); i++) {

				DBRef tcRef = teamContainersRef.get(i);
				Query query = new Query();
				query.addCriteria(Criteria.where("_id").is(tcRef.getId()));

				DBCursor dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer")
						.find(query.getQueryObject());

				if (dbCursorDomain.hasNext()) {
					DBObject tcObject = dbCursorDomain.next();
					DBRef teamRef = (DBRef) tcObject.get("team");
					DBRef containerRef = (DBRef) tcObject.get("container");

					// Team and container come from the board's own lists, not from the database,
					// so only teams and containers attached to this session board can resolve.
					Team team = teamMapById.get(String.valueOf(teamRef.getId()));
					Container container = containerMapById.get(String.valueOf(containerRef.getId()));
					TeamContainer teamContainer = new TeamContainer();
					teamContainer.setId(String.valueOf(tcObject.get("_id")));
					// originItemId is set during a board state change to the id of the first team
					// container in a copy chain, so it is carried over to the response as stored.
					teamContainer.setOriginItemId((String) tcObject.get("originItemId"));
					teamContainer.setTeam(team);
					teamContainer.setContainer(container);
					// A team container is kept only when both its team and its container were
					// found in the board maps with an id; any other is dropped from the item.
					if(PropertyValidator.isValid(team)&&
							PropertyValidator.isValid(team.getId())&&
							PropertyValidator.isValid(container)&&
							PropertyValidator.isValid(container.getId())) {		
						teamContainers.add(teamContainer);
					}
				}
			}
		}

		ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<>();
		// Link types are embedded documents, not references, so they are built in place with no
		// lookup.
		List<DBObject> jiraLinkTypesRef = (List<DBObject>) vo.get("linkTypes");
		if (PropertyValidator.isValid(jiraLinkTypesRef)) {
			jiraLinkTypesRef.forEach(linkRef -> {
				JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
				_jiraLinkTypes.add(link);
			});
		}

		// The item holds placeholder statuses and links carrying ids only; the caller replaces
		// them after its batch lookups.
		return new Item(vo, null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, _jiraLinkTypes);
	}

	/**
	 * <pre>
	 *  collect the feature items of a session board, each with its sub items,
	 *  resolved statuses, item links and jira dependencies
	 * </pre>
	 *
	 * @param sessionBoardId
	 * 
	 * @return HashMap<String,Object> returns jsonObject
	 */
	public HashMap<String, Object> getBoardItems1(String sessionBoardId) {
		try {
			// Every query below is limited to the current user's company tenant.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			SessionBoard board = new SessionBoard(sessionBoardId);
			sessionBoards.add(board);

			List<Item> _boardItems = new ArrayList<Item>();

			DBCursor dbCursorPrefix = null;

			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			// "$id" matches the id inside the DBRef entries of the sessionBoards array.
			query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			query.with(new Sort(Sort.Direction.ASC, "sequence"));
			// The cursor is built from the criteria object only, so items come back in ascending
			// backlogSequence.
			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject())
					.sort(new BasicDBObject("backlogSequence", 1));

			// The whole cursor is pulled into memory at once, so every matching item of the board
			// is materialised before any grouping starts.
			List<DBObject> allItems = dbCursorPrefix.toArray();

			HashMap<String, Team> teamMapById = new HashMap<String, Team>();
			HashMap<String, Container> containerMapById = new HashMap<String, Container>();
			// The board's containers and teams are mapped by id once, for createItemForReport to
			// resolve team containers without extra queries.
			List<Container> containers = sessionBoard.getContainers();
			List<Team> teams = sessionBoard.getTeams();
			containers.forEach(container -> containerMapById.put(container.getId(), container));
			teams.forEach(team -> teamMapById.put(team.getId(), team));

			ArrayList<Object> allStatuses = new ArrayList<Object>();
			HashMap<String, String> statusMapById = new HashMap<String, String>();

			// All issue types are loaded once and mapped by id; an item whose issue type id is not
			// in the map gets a null issue type.
			List<IssueType> _issueTypes = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById = new HashMap<String, IssueType>();
			_issueTypes.forEach(issueType -> {
				issueTypeMapById.put(issueType.getId(), issueType);
			});

			ArrayList<String> itemLinks = new ArrayList<String>();
			HashMap<String, String> itemLinkMapById = new HashMap<String, String>();
			ArrayList<String> jiraLinks = new ArrayList<String>();
			HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();

			// Children are grouped by parent id in a shared list, so a child read before its
			// feature is still attached. The feature later takes the same list object through
			// setSubItems.
			Map<String, ArrayList<Item>> childItemsByParentId = new HashMap<>();
			List<Item> parentItems = new ArrayList<>();

			if (PropertyValidator.isValid(allItems)) {
				for (DBObject vo : allItems) {

					Item item1 = createItemForReport(vo, statusMapById, allStatuses, itemLinkMapById, itemLinks,
							jiraLinkMapById, jiraLinks, teamMapById, containerMapById, issueTypeMapById);
					_boardItems.add(item1);

					// Only feature items become top-level entries; every other item is filed under
					// its parent's id.
					if (item1.getType().equals(Item.FEATURE)) {
						parentItems.add(item1);
						ArrayList<Item> subItems = childItemsByParentId.get(item1.getId());
						if (subItems == null) {
							subItems = new ArrayList<>();
							childItemsByParentId.put(item1.getId(), subItems);
						}
						item1.setSubItems(subItems);
					} else {

						// A child whose parent is not among this board's feature items lands in a
						// list that no returned item holds, so it is left out of the response.
						ArrayList<Item> subItems = childItemsByParentId.get(item1.getParent().getId());
						if (subItems == null) {
							subItems = new ArrayList<>();
							childItemsByParentId.put(item1.getParent().getId(), subItems);
						}
						subItems.add(item1);
					}
				}
			}

			// All item links and jira dependencies for the board are fetched in two batch calls,
			// using the ids collected while building items.
			List<ItemLink> _itemLinks1 = itemLinkRepository.findByIdIn(itemLinks);
			List<ItemJiraDependency> _jiraLinks1 = itemJiraDependencyRepository.findByIdIn(jiraLinks);

			// Statuses are read raw from the "status" collection, restricted to unarchived ones in
			// the tenant. An item whose status is archived, in another tenant, or absent ends up
			// with a null status.
			query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("_id").in(allStatuses));

			dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status")
					.find(query.getQueryObject());
			List<DBObject> _statusesRaw = dbCursorPrefix.toArray();
			ArrayList<Status> _statuses = new ArrayList<>();

			if (PropertyValidator.isValid(_statusesRaw)) {
				_statusesRaw.forEach(vo1 -> {
					_statuses.add(new Status(vo1));
				});
			}

			Map<String, ItemLink> _itemLinksMap = new HashMap<>();
			Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<>();
			Map<String, Status> _statusesMap = new HashMap<>();

			if (PropertyValidator.isValid(_itemLinks1)) {
				_itemLinks1.forEach(item1 -> {
					ItemLink link = _itemLinksMap.put(item1.getId(), item1);
				});
			}

			if (PropertyValidator.isValid(_jiraLinks1)) {
				_jiraLinks1.forEach(item1 -> {
					ItemJiraDependency dependency = _jiraLinksMap.put(item1.getId(), item1);
				});
			}

			if (PropertyValidator.isValid(_statuses)) {
				_statuses.forEach(item1 -> {
					// The workflow and workflow item type are cleared so the response carries each
					// status without them. The same Status object is shared by every item with
					// that status.
					item1.setWorkFlow(null);
					item1.setWorkFlowItemType(null);
					_statusesMap.put(item1.getId(), item1);
				});
			}

			if (PropertyValidator.isValid(_boardItems)) {
				// _boardItems holds the same objects as the features' sub item lists, so resolving
				// here also fills in the children returned under each feature.
				for (Item item1 : _boardItems) {
					item1.setStatus(_statusesMap.get(item1.getStatus().getId()));

					List<ItemLink> orgItemLinks = item1.getItemLinks();
					if (PropertyValidator.isValid(orgItemLinks)) {
						ArrayList<ItemLink> newItemLinks = new ArrayList<>();
						// A link id with no match in the batch result is dropped, so the new list
						// can be shorter than the item's original one.
						orgItemLinks.forEach(link -> {
							ItemLink newlink = _itemLinksMap.get(link.getId());
							if (PropertyValidator.isValid(newlink)) {
								if (PropertyValidator.isValid(newlink.getWfStatus())) {
									// Workflow references on a link's status are cleared for the
									// same reason as on item statuses.
									newlink.getWfStatus().setWorkFlow(null);
									newlink.getWfStatus().setWorkFlowItemType(null);
								}
								newItemLinks.add(newlink);
							}
						});
						item1.setItemLinks(newItemLinks);
					}

					List<ItemJiraDependency> orgJiraLinks = item1.getJiraDependencies();
					if (PropertyValidator.isValid(orgJiraLinks)) {
						ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();
						orgJiraLinks.forEach(link -> {
							// Jira dependencies that were not found are dropped in the same way.
							if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
								newJiraLinks.add(_jiraLinksMap.get(link.getId()));
							}
						});
						item1.setJiraDependencies(newJiraLinks);
					}
				}
			}

			// The response has a single "items" key holding the feature items in cursor order;
			// every other item is reachable only through a feature's sub items.
			responseJson.put("items", parentItems);

			return responseJson;
		} catch (Exception ex) {
			// Any exception here, including a missing session board or missing lists, is logged
			// with its stack trace and reported to the caller as a null map rather than an error
			// status.
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}

	public WorkFlow createDefaultDependencyWorkflow()
	{
		WorkFlow defaultScheme = new WorkFlow();
		defaultScheme.setTitle("Default Dependency Workflow");
		defaultScheme.setDefault(Boolean.FALSE);
		defaultScheme.setWorkflowType("Dependency");
		// The workflow is saved before the statuses are built so it already has an id when each
		// status stores a reference to it.
		defaultScheme = workFlowRepository.save(defaultScheme);
		
		ArrayList<Status> statusList = new ArrayList<Status>();
		
		for(int j=0;j<4;j++)
		{
			if(j==0)
			{
				for(int i=0;i<3;i++)
				{
					Status status = new Status();
					status.setCategory("ToDo");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Waiting for Acceptance");
					else if(i==1)
						status.setTitle("Accepted");
					else
						status.setTitle("Not Started");
					statusList.add(status);
				}
			}
			else if(j==1)
			{
				Status status = new Status();
				status.setArchive(false);
				status.setWorkFlow(defaultScheme);
				status.setCategory("InProgress");
				status.setTitle("In Progress");
				statusList.add(status);
			}
			else if(j==2)
			{
				for(int i=0;i<2;i++)
				{
					Status status = new Status();
					status.setCategory("Done");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Done");
					else if(i==1)
						status.setTitle("Done with Acceptance");
					statusList.add(status);
				}
			}
			else
			{
				for(int i=0;i<3;i++)
				{
					Status status = new Status();
					status.setCategory("Misc");
					status.setArchive(false);
					status.setWorkFlow(defaultScheme);
					if(i==0)
						status.setTitle("Blocked");
					else if(i==1)
						status.setTitle("Ignored ");
					else 
						status.setTitle("Integrated");
					statusList.add(status);
				}
			}
		}
		// All nine statuses are written in one call; the returned workflow carries no status list,
		// so callers read them back with statusRepository.findByWorkFlow.
		statusRepository.save(statusList);
		
		return defaultScheme;
	}

	/**
	 * Returns true only when one of the user's company memberships points at the current context
	 * company and is active; memberships with no company are skipped, and a user with none of them
	 * gives false.
	 */
	private Boolean isLoggedInCompanyUser(User user) {
		String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
		
		for (UserCompany userCompany : user.getUserCompanies()) {
			if (userCompany.getCompany() != null) {
				if (userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Lists the top-level boards and workspaces the logged-in user may open. Ordinary users get
	 * the workspaces named in their access roles; admins and super admins get every non-module
	 * workspace. Boards come from every session in those workspaces.
	 */
	@RequestMapping(value = "/getAllBoards")
	public @ResponseBody
	ResponseEntity<Object> getAllAccessableBoards() {
		HashMap<String, Object> responseJson = new HashMap<>();
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		Set<WorkSpace> workSpaces = new HashSet<WorkSpace>();
		List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<WorkSpaceAccessRole>();
		// A missing user, or one who is neither admin nor super admin, goes through access roles;
		// roles with no workspace are skipped and duplicates collapse because workSpaces is a set.
		if (!PropertyValidator.isValid(user) || (!user.getIsAdmin() && !user.getIsSuperAdmin())) {
			workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
			for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRoles) {
				if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
					workSpaces.add(workSpaceAccessRole.getWorkSpace());
				}
			}
		} else {
			// findByIsModuleIsFalseOrIsModuleIsNull keeps workspaces whose isModule flag is false
			// or absent; the access roles built for admins below exist only in memory and are
			// never saved.
			workSpaces = Sets.newHashSet(this.workSpaceRepository.findByIsModuleIsFalseOrIsModuleIsNull());
			for (WorkSpace workSpace : workSpaces) {
				WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
				accessRole.setWorkSpace(workSpace);
				accessRole.setUser(user);
				workSpaceAccessRoles.add(accessRole);
			}
		}
		List<Session> sessions = new ArrayList<Session>();
		List<SessionBoard> parentBoards = new ArrayList<SessionBoard>();
		// With no workspace at all, both board queries are skipped and the response carries empty
		// lists rather than running an empty in-query.
		if (PropertyValidator.isValid(workSpaces)) {
			sessions = this.sessionRepository.findByWorkSpaceIn(new ArrayList<WorkSpace>(workSpaces));
			// Boards with a parentBoard set are left out, and the rest are ordered newest first by
			// createdOn.
			parentBoards = this.sessionBoardRepository.findBySessionInAndParentBoardIsNullOrderByCreatedOnDesc(sessions);
		}
		responseJson.put("boards", parentBoards);
		responseJson.put("workSpaces", workSpaces);
		return new ResponseEntity<>(responseJson, HttpStatus.OK); 
	}

	/**
	 * Assembles everything the board view needs in one response: the board with its session's
	 * state scheme and workflows filled in, linked boards, ALM projects and link types, all
	 * accessible boards, issue types, teams, states, sync mappers, velocities, dependency limits,
	 * dependency statuses and company users. It also writes: missing dependency limits are seeded,
	 * and a session without a dependency workflow gets one. An unknown id gives 200 with an empty
	 * map.
	 */
	@RequestMapping(value = "/board/{id}")
	public @ResponseBody
	ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

		HashMap<String, Object> responseJson = new HashMap<>();
		SessionBoard sessionBoard = sessionBoardRepository.findById(id);
		
		if(PropertyValidator.isValid(sessionBoard))
		{
		    List<SessionBoard> linkedBoards;
		    // Linked boards are the root board plus every board whose parentBoard is that root,
		    // oldest first; a child board asks with its parent's id so all boards in the family
		    // get the same list.
		    if(PropertyValidator.isValid(sessionBoard.getParentBoard()))
                linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
            else
                linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
            
			List<TeamSprintDependencyLimit> dependencyLimit = null;
			
			if(PropertyValidator.isValid(sessionBoard.getSession()))
			{
				// to create Team Dependency if not there
				dependencyLimit = TeamSprintDependencyLimitRepository.findBySessionId(sessionBoard.getSession().getId());
				// Limits are seeded only when the session has none, one record per team and
				// container pair with no limit value, so 3 teams and 4 sprints give 12 records.
				if(!PropertyValidator.isValid(dependencyLimit))
				{
					for(Team team:sessionBoard.getTeams())
					{
						for(Container container:sessionBoard.getContainers())
						{
							TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
							teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
							teamSprintLimit.setSprintId(container.getId());
							teamSprintLimit.setTeamId(team.getId());
							dependencyLimit.add(teamSprintLimit);
						}
					}
					TeamSprintDependencyLimitRepository.save(dependencyLimit);
				}
			
			// The session's state scheme in the response is replaced by the default scheme with
			// its states loaded, so allStates below is also read from the default scheme.
			sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
			sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
			// The item and sub-item workflows get their status lists loaded by workflow and
			// attached here, so the client receives them with the session.
			sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
			sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));
			}
			
			// Velocities are attached to the board here and sent again under teamSprintVelocity
			// further down, each from its own query.
			sessionBoard.setTeamSprintVelocities(teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
			sessionBoard.setLinkedBoards(linkedBoards);
			
			List<SessionBoard> sessionBoards = new ArrayList<>();
			sessionBoards.add(new SessionBoard(id));
			
			// The board is sent with an empty item list; its items come from /kb/items/{id},
			// served by getBoardItemsCall.
			sessionBoard.setItems(new ArrayList<>());
			sessionBoard.setServerTimeZone(AlmUtils.getServerTimeZone());
			
			// ALM data is added only when the session has tfsAlmConfigurations; without them the
			// response has no tfsProject, tfsMeta or ALM error keys.
			if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication()
						.getPrincipal();
				// The logged-in user counts as having ALM access when customRepositoryImpl finds a
				// user record tied to both the user's id and the configured ALM account.
				User user = this.customRepositoryImpl.findUserByAlmAccount(
						((User) secureUser.getUserContextDTO().getContextMap().get("user")).getId(),
						sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
				
				if(PropertyValidator.isValid(user)){
					sessionBoard.getSession().setLoggedUserHasAlm(true);
				}
				
				List<TFSProject> tfsProjects = this.tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());
				if(PropertyValidator.isValid(tfsProjects)) {
					// For each ALM project of the session, its item types and workflow are loaded
					// by session id and the project's tfsId, and the workflow's statuses are
					// attached to it.
					for(int i = 0; i < tfsProjects.size(); i++) {
						TFSProject project = tfsProjects.get(i);
						List<WorkFlowItemType> itemTypes = this.workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setItemTypes(itemTypes);
						WorkFlow workflow = this.workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
						project.setWorkFlow(workflow);
						List<Status> statuses = this.statusRepository.findByWorkFlow(workflow);
						workflow.setStatuses(statuses);
					}
				}
				responseJson.put("tfsProject",tfsProjects);
				
				AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
				// Link types are fetched from the ALM account; when the result carries
				// tfsALMErrorCode, the code and message are passed to the client instead of
				// tfsMeta so the rest of the board still loads.
				HashMap<String, Object> linkTypesResult = this.tfSservice.retrieveJiraIssueLinkTypesList(almAccount,
						false);
				if (PropertyValidator.isValid(linkTypesResult.get("tfsALMErrorCode"))) {
					responseJson.put("tfsALMErrorCode", linkTypesResult.get("tfsALMErrorCode"));
					responseJson.put("tfsALMErrorMessage", linkTypesResult.get("tfsALMErrorMessage"));
				} else {
					TFSMeta tfsMeta = new TFSMeta();
					tfsMeta.setLinkTypes((String) linkTypesResult.get("linkTypes"));
					// The account is put on tfsMeta only when the session also has
					// almConfigurations, which is checked separately from tfsAlmConfigurations.
					if (PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
						tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
					}
					responseJson.put("tfsMeta", tfsMeta);
				}
			}

			responseJson.put("sessionBoard", sessionBoard);
			
			// The value under allBoards is the whole ResponseEntity returned by
			// getAllAccessableBoards, so its boards and workSpaces map sits inside that object's
			// body when serialized.
			responseJson.put("allBoards", getAllAccessableBoards());
			
			List<IssueType> allIssueTypes = this.issueTypeRepository.findAllByOrderBySequenceAsc();
			responseJson.put("allIssueTypes",allIssueTypes);
			
			// companyTeams lists every team the repository returns, not only the teams placed on
			// this board.
			responseJson.put("companyTeams", teamRepository.findAll());
			
			StateScheme stateScheme = new StateScheme();
			stateScheme.setId(sessionBoard.getSession().getStateScheme().getId());
			responseJson.put("allStates", stateRepository.findByStateScheme(stateScheme));
			
			// A null result leaves the key out of the response, while an empty list is still sent.
			List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
			if(itemSyncMappers != null){
				responseJson.put("itemSyncMappers", itemSyncMappers);
			}
			
			List<TeamSprintVelocity> teamSprintVelocity = this.teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()); 
			responseJson.put("teamSprintVelocity", teamSprintVelocity);
			
			responseJson.put("teamSprintDependencyLimit", dependencyLimit);
			
			Instant start = Instant.now();
			Duration timeElapsed = null;
			
			// The first Dependency workflow found is reused for any session that lacks one; a new
			// default workflow is built only when the repository returns none.
			List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("Dependency");
			if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow()))
			{
				if(PropertyValidator.isValid(workFlowList))
					sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
				else
					sessionBoard.getSession().setDependencyWorkFlow(createDefaultDependencyWorkflow());
				
				// The session is saved so the assigned dependency workflow is kept for later
				// requests.
				sessionRepository.save(sessionBoard.getSession());
			}
			
			List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
	
			WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();
			List<Status> sortedStatuses = new ArrayList<Status>();
			Map<String, Status> sortedStatusesMap = new HashMap<String, Status>();
	
			// statusSequence is a comma-separated list of status ids giving the display order; for
			// statuses s1 and s2 with sequence "s2,s1" the result is [s2, s1]. An id with no
			// matching status adds a null entry, and statuses not named in the sequence are left
			// out.
			if(PropertyValidator.isValid(workFlow.getStatusSequence())) {
				String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
	
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
	
				for (String statusId : sortedStatusIds) {
					sortedStatuses.add(sortedStatusesMap.get(statusId));
				}
	
				responseJson.put("dependencyStatuses", sortedStatuses);
			}else {
				responseJson.put("dependencyStatuses", dependencyStatuses);
			}
			
			List<User> users = new ArrayList<User>();
			// Users are fetched by company id and then filtered again through
			// isLoggedInCompanyUser, so only users with an active membership in the current
			// company are returned.
			List<User> usersAll = this.userRepository.findByUserCompanies_Company_Id(UserContextUtil.getUserContext().getCurrentCompany().getId());
			for (User user : usersAll) {
				if (this.isLoggedInCompanyUser(user)) {
					users.add(user);
				}
			}
			responseJson.put("users", users);
			
			Instant end = Instant.now();
	
			timeElapsed = Duration.between(start, end);
			
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
	 * Always answers 200; the body is the map from getBoardItems1 with its single items key, or no
	 * body when that method returned null.
	 */
	@RequestMapping(value = "/items/{id}")
	public @ResponseBody ResponseEntity<Object> getBoardItemsCall(@PathVariable("id") String id) {
		HashMap<String, Object> responseJson = getBoardItems1(id);
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	/**
     * Assigns a workflow status to the item's links, see the list variant.
     * 
     * @param item
     * @param statuses
     */
    private void transformItemLinksStatus(Item item, List<Status> statuses) {
        // The list variant below is reached only when exactly two statuses are given, index 0 for
        // open links and index 1 for all others.
        if (PropertyValidator.isValid(statuses) && statuses.size() == 2) {
            List<ItemLink> itemLinks = item.getItemLinks();
            this.transformItemLinksStatus(itemLinks, statuses);
        }
    }

    /**
     * Gives links without a workflow status the first status when they are
     * "Open" and the second one otherwise.
     * 
     * @param itemLinks
     * @param statuses
     */
    private void transformItemLinksStatus(List<ItemLink> itemLinks, List<Status> statuses) {
        if (PropertyValidator.isValid(statuses) && statuses.size() == 2 && PropertyValidator.isValid(itemLinks)) {
            for (ItemLink link : itemLinks) {
                // Links that already hold a workflow status keep it; only links with just the
                // string status get one, so a link with status "Resolved" receives
                // statuses.get(1).
                if (!PropertyValidator.isValid(link.getWfStatus())) {
                    if (link.getStatus().equals("Open")) {
                        link.setWfStatus(statuses.get(0));
                    } else {
                        link.setWfStatus(statuses.get(1));
                    }
                }
            }
        }
    }

    /**
     * Copies the given item.
     * 
     * @param vo
     * @return
     */
    private Item transform(Item vo) {
        // The copy is made by Item's copy constructor, which decides which fields are carried
        // over.
        return new Item(vo);
    }

	/**
	 * Moves an item to another team-sprint cell and keeps its children and dependency links in
	 * step. Payload keys: itemId, parentId, addTC (team container JSON), removeTC (map with id and
	 * child flag), childId ("all", "teamcontainer" or one child id), teamChange, sequence with
	 * sequenceKey, and metaMap. The item is saved once near the end, then its affected children,
	 * which are returned as child or childs.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/updateItemTeamContainer", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateItemTeamContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String parentChange = (String) payload.get("parentChange");
		String teamChange = (String) payload.get("teamChange");
		String itemId = (String) payload.get("itemId");
		String parentId = (String) payload.get("parentId");
		String teamContainerStr = (String) payload.get("addTC");
		boolean setSequence = false;
		double sequence = 0.00;
		String sequenceKey = "";
		// sequence arrives as a string and is parsed as a double, so "2.5" becomes 2.5;
		// sequenceKey "sequence" later sets sequence and any other value sets backlogSequence.
		if (payload.get("sequence") != null) {
			setSequence = true;
			sequence = Double.parseDouble((String) payload.get("sequence"));
			sequenceKey = (String) payload.get("sequenceKey");
		}
		boolean isChildTeamContainerUpdate = false;
		String metaMap = (String) payload.get("metaMap");
		String updateChildId = (String) payload.get("childId");
		HashMap<String, Object> removeTC = (HashMap<String, Object>) payload.get("removeTC");
		Item item = itemRepository.findById(itemId);
		// An item without a phoenixSequence gets one from maxPhoenixSequence before any other
		// change is made.
		if (item.getPhoenixSequence() == null) {
			item.setPhoenixSequence(item.maxPhoenixSequence());
		}
		SessionBoard sessionBoard = sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());
		String oldParentId = null;
		if (item.getParent() != null) {
			oldParentId = item.getParent().getTfsId();
		}
		item.setMetaMap(metaMap);
		List<Item> childs = null;
		boolean avoidParentLog = false;
		// A concrete childId limits the child update to that one child, while "all" and
		// "teamcontainer" are handled further down. avoidParentLog suppresses the parent's
		// teamContainer activity entry when teamChange is present but not "true".
		if ((updateChildId != null) && (!updateChildId.equals("all")) && (!updateChildId.equals("teamcontainer"))) {
			Item child = itemRepository.findById(updateChildId);
			childs = new ArrayList<Item>();
			childs.add(child);
			if ((PropertyValidator.isValid(teamChange)) && (!teamChange.equals("true"))) {
				avoidParentLog = true;
			}
		}
		TeamContainer teamContainer = null;
		// removeTC drops the item's team container with that id; only the first match is removed,
		// and the list is written back to the item.
		if (removeTC != null) {
			String removeTCId = (String) removeTC.get("id");
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if (teamContainers != null) {
				for (int i = 0; i < teamContainers.size(); i++) {
					TeamContainer tc = teamContainers.get(i);
					if (tc.getId().equals(removeTCId)) {
						teamContainers.remove(i);
						break;
					}
				}
			}
			item.setTeamContainers(teamContainers);
			Boolean removeChild = (Boolean) removeTC.get("child");
			// Without a specific child, the affected children are those under this item that still
			// hold the removed team container; the query is given stub parent and team container
			// objects carrying only ids.
			if (childs == null) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(removeTCId);
				tcs.add(tc);
				Item parent = new Item();
				parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
			}
			// When removeTC's child flag is true, each affected child loses all of its team
			// containers, not only the removed one.
			if ((removeChild != null) && (removeChild.booleanValue()) && (childs != null)) {
				for (Item child : childs) {
					child.setTeamContainers(new ArrayList<TeamContainer>());
				}
			}
		}
		Container oldContainer = null;
		Team oldTeam = null;
		HashMap<String, Object> teamConModal = new HashMap<String, Object>();
		// addTC holds a team container as a JSON string; it is saved before anything refers to it,
		// so a new team container has an id when the item and links point at it.
		if (teamContainerStr != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
			} catch (JsonParseException e) {
			} catch (JsonMappingException e) {
			} catch (IOException e) {
			}
			// For a feature whose posted team container already has an id, the stored version is
			// read before saving so its previous team and container can be logged as oldTeam and
			// oldContainer.
			if ((item.getType().equals("Feature")) && (PropertyValidator.isValid(teamContainer.getId()))) {
				isChildTeamContainerUpdate = true;
				TeamContainer old = this.teamContainerRepository.findOne(teamContainer.getId());
				if (old != null) {
					oldContainer = old.getContainer();
					oldTeam = old.getTeam();
				}
			}
			// The container is replaced by the stored one found by its id, so only the id of the
			// posted container matters.
			teamContainer.setContainer(this.containerRepository.findOne(teamContainer.getContainer().getId()));
			teamContainer = this.teamContainerRepository.save(teamContainer);
			// childId "teamcontainer" selects the children of this item that already sit in the
			// saved team container.
			if ((updateChildId != null) && (updateChildId.equals("teamcontainer"))) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(teamContainer.getId());
				tcs.add(tc);
				Item parent = new Item();
				parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
			}
			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			// An item with a parent keeps a single team container: its list is cleared, and its
			// outbound links plus the links targeting it get the new team container and the parent
			// as their feature, then all of them are saved in one call.
			if (item.getParent() != null) {
				if (itemTeamContainers != null) {
					itemTeamContainers.clear();
				}
				List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
				List<ItemLink> outboundItemLinks = item.getItemLinks();
				if (PropertyValidator.isValid(outboundItemLinks)) {
					for (int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = outboundItemLinks.get(i);
						link.setSourceTeamContainerId(teamContainer.getId());
						link.setSourceFeatureId(item.getParent().getId());
					}
					allItemLinks.addAll(outboundItemLinks);
				}
				// Inbound links are found by targetUserStoryId and also returned to the caller as
				// updatedLinks.
				List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
				if (PropertyValidator.isValid(inboundItemLinks)) {
					for (int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = inboundItemLinks.get(i);
						link.setTargetTeamContainerId(teamContainer.getId());
						link.setTargetFeatureId(item.getParent().getId());
					}
					allItemLinks.addAll(inboundItemLinks);
					responseJson.put("updatedLinks", inboundItemLinks);
				}
				if (PropertyValidator.isValid(allItemLinks)) {
					this.itemLinkRepository.save(allItemLinks);
				}
			}
			if (itemTeamContainers == null) {
				itemTeamContainers = new ArrayList<TeamContainer>();
				item.setTeamContainers(itemTeamContainers);
			}
			// Null entries are removed and an earlier entry with the same id is dropped before the
			// new one is appended, so the id appears once. Example: [null, A, B] with new B
			// becomes [A] and then [A, B].
			for (int i = 0; i < itemTeamContainers.size(); i++) {
				TeamContainer tc = itemTeamContainers.get(i);
				if (tc == null) {
					itemTeamContainers.remove(i);
					i--;
				} else if (tc.getId().equals(teamContainer.getId())) {
					itemTeamContainers.remove(i);
					break;
				}
			}
			itemTeamContainers.add(teamContainer);
			// Every child gets the same one-element list holding the new team container, and its
			// links are pointed at that team container with this item as their feature; outbound
			// and inbound links are saved in separate calls.
			if (childs != null) {
				List<TeamContainer> citemTeamContainers = new ArrayList<TeamContainer>();
				citemTeamContainers.add(teamContainer);
				ArrayList<ItemLink> inboundDeps = new ArrayList<ItemLink>();
				ArrayList<ItemLink> outboundDeps = new ArrayList<ItemLink>();
				for (Item child : childs) {
					List<ItemLink> itemLinks = child.getItemLinks();
					if (PropertyValidator.isValid(itemLinks)) {
						for (int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setSourceTeamContainerId(teamContainer.getId());
							link.setSourceFeatureId(item.getId());
						}
						outboundDeps.addAll(itemLinks);
					}
					itemLinks = itemLinkRepository.findByTargetUserStoryId(child.getId());
					if (PropertyValidator.isValid(itemLinks)) {
						for (int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setTargetTeamContainerId(teamContainer.getId());
							link.setTargetFeatureId(item.getId());
						}
						inboundDeps.addAll(itemLinks);
					}
					child.setTeamContainers(citemTeamContainers);
					child.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
				}
				if (PropertyValidator.isValid(outboundDeps)) {
					this.itemLinkRepository.save(outboundDeps);
				}
				if (PropertyValidator.isValid(inboundDeps)) {
					this.itemLinkRepository.save(inboundDeps);
					responseJson.put("updatedLinks", inboundDeps);
				}
			}
			responseJson.put("teamContainer", teamContainer);
			if (!avoidParentLog) {
				item.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
			}
			if (oldContainer != null) {
				item.putLastUpdatedValue("oldContainer", oldContainer);
			}
			if (oldTeam != null) {
				item.putLastUpdatedValue("oldTeam", oldTeam);
			}
		}
		if (setSequence) {
			if (sequenceKey.equals("sequence")) {
				item.setSequence(sequence);
			} else {
				item.setBacklogSequence(sequence);
			}
		}
		// A parentId replaces the item's parent with a stub that carries only that id.
		if (parentId != null) {
			Item parent = new Item();
			parent.setId(parentId);
			item.setParent(parent);
		}
		List<Item> tfsItemsToBeUpdated = new ArrayList<Item>();
		if (PropertyValidator.isValid(item.getTeamContainers()))
		System.out.println("teamContainerBeforeSave : " + item.getTeamContainers().get(0).getId());
		item = this.itemRepository.save(item);
		if (PropertyValidator.isValid(item.getTeamContainers()))
		System.out.println("teamContainerAfterSave : " + item.getTeamContainers().get(0).getId());
		if (!item.getType().equals("Feature")) {
			tfsItemsToBeUpdated.add(item);
		}
		if (childs != null) {
			// A single child is saved alone and returned under child; any other number is saved in
			// one call and returned under childs.
			if (childs.size() == 1) {
				Item child = childs.get(0);
				child = this.itemRepository.save(child);
				responseJson.put("child", child);
				tfsItemsToBeUpdated.add(child);
			} else {
				responseJson.put("childs", childs);
				tfsItemsToBeUpdated.addAll(this.itemRepository.save(childs));
			}
		}
		responseJson.put("item", item);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Opens or resolves the dependency links of an item when its status category moves into or out
	 * of Done, following the session's settings. currentItem holds the incoming state and
	 * savedItem the stored one. Returns the saved links, or null when nothing applies.
	 */
	private List<ItemLink> updateDependencyStatusBasedOnItemStatus(Item currentItem, Item savedItem,  SessionBoard sessionBoard) {
		List<ItemLink> itemLinks;
		String key;
		boolean canReopen;
		// User stories use the session's sub-item settings; every other type uses the item
		// settings.
		if(currentItem.getType().equals(Item.USER_STORY)) {
			key = sessionBoard.getSession().getSubItemLinkStatusDependentOn();
			canReopen = sessionBoard.getSession().getReOpenDependencyIfSubItemReOpen();
		}else {
			key = sessionBoard.getSession().getItemLinkStatusDependentOn();
			canReopen = sessionBoard.getSession().getReOpenDependencyIfItemReOpen();
		}
		// A missing key or the value "-1" switches automatic dependency updates off for this item
		// kind.
		if(PropertyValidator.isValid(key) && !key.equals("-1")) {
			boolean resolveDependencies = false;
			boolean openDependencies = false;
			List<Status> statuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
			Status openStatus = null;
			Status closeStatus = null;
			for(Status st : statuses) {
				if(openStatus == null && st.getCategory().equals("ToDo")) {
					openStatus = st;
				}
				if(closeStatus == null && st.getCategory().equals("Done")) {
					closeStatus = st;
				}
			}
			// Resolve when the new category is Done and the stored one differs, for example
			// InProgress to Done. Both statuses need a category, otherwise nothing changes.
			if(PropertyValidator.isValid(currentItem.getStatus()) && PropertyValidator.isValid(currentItem.getStatus().getCategory())
					&& PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
					&& currentItem.getStatus().getCategory().equals("Done")
					&& !savedItem.getStatus().getCategory().equals(currentItem.getStatus().getCategory())) {
				resolveDependencies = true;
			}
			if(canReopen) {
				if(PropertyValidator.isValid(currentItem.getStatus()) && PropertyValidator.isValid(currentItem.getStatus().getCategory())
						&& PropertyValidator.isValid(savedItem.getStatus()) && PropertyValidator.isValid(savedItem.getStatus().getCategory())
						&& savedItem.getStatus().getCategory().equals("Done")
						&& !savedItem.getStatus().getCategory().equals(currentItem.getStatus().getCategory())) {
					openDependencies = true;
				}
			}
			if (openDependencies || resolveDependencies) {
				itemLinks = new ArrayList<>();
				// A user story's links are found by its own id as source, target or either,
				// matching the session option; an unknown option leaves the list empty.
				if (Item.USER_STORY.equals(savedItem.getType())) {
					if(key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
						itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());
					}else if(key.equals(Session.DependencyStatusOption.Source.toString())) {
						itemLinks = itemLinkRepository.findBySourceUserStoryId(savedItem.getId());
					}else if(key.equals(Session.DependencyStatusOption.Target.toString())) {
						itemLinks = itemLinkRepository.findByTargetUserStoryId(savedItem.getId());
					}

					
				} else {
					// Links of any other item type are found through the ids of its non-null team
					// containers; an item without team containers has no links to update.
					List<String> tcIds = new ArrayList<>();
					if (PropertyValidator.isValid(savedItem.getTeamContainers())) {
						savedItem.getTeamContainers().forEach(tc -> {
							if (PropertyValidator.isValid(tc)) {
								tcIds.add(tc.getId());
							}
						});
					}
					if (PropertyValidator.isValid(tcIds)) {
						if(key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
							itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
						}else if(key.equals(Session.DependencyStatusOption.Source.toString())) {
							itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdIn(tcIds));
						}else if(key.equals(Session.DependencyStatusOption.Target.toString())) {
							itemLinks.addAll(itemLinkRepository.findByTargetTeamContainerIdIn(tcIds));
						}
					}
				}
				List<ItemLink> linksToBeUpdated = new ArrayList<>();
				if(PropertyValidator.isValid(itemLinks)) {
					for(ItemLink itemLink: itemLinks) {
						boolean ignoreUpdateIfManualResolved = false;
						// For a feature with the Source or Target option, links whose matching
						// side names a user story are skipped, so only links at feature level on
						// that side change.
						if (Item.FEATURE.equals(savedItem.getType())) {
							if((key.equals(Session.DependencyStatusOption.Source.toString()) && PropertyValidator.isValid(itemLink.getSourceUserStoryId())) ||
								(key.equals(Session.DependencyStatusOption.Target.toString()) && PropertyValidator.isValid(itemLink.getTargetUserStoryId()))) {
								continue;
							}
							// A manually resolved link keeps its state when the session's
							// ignore-if-manually-resolved setting for that item kind is on.
							ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForItem() && itemLink.getIsManuallyResolved();
						}else {
							ignoreUpdateIfManualResolved =  sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForSubItem() && itemLink.getIsManuallyResolved();
						}
						if(!ignoreUpdateIfManualResolved) {
							// Both branches clear isManuallyResolved, so every link changed here
							// ends up marked as set by the item's status.
							if(resolveDependencies) {
								itemLink.setStatus("Resolved");
								itemLink.setWfStatus(closeStatus);
								itemLink.setResolvedOn(new Date());
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}else {
								itemLink.setStatus("Open");
								itemLink.setWfStatus(openStatus);
								itemLink.setResolvedOn(null);
								itemLink.setIsManuallyResolved(false);
								linksToBeUpdated.add(itemLink);
							}
						}
					}
					// All changed links are saved in one call; when every link was skipped an
					// empty list is saved and returned, which callers treat as nothing updated.
					linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
					return linksToBeUpdated;
				}
			}
		}
		return null;
	}

	/**
	 * Creates or updates an item from the request body; an id in the body means edit mode. On
	 * edit, dependency links follow the status change before the item is saved.
	 */
	@RequestMapping(value = "/saveItem", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveItem(@RequestBody Item item) {

		boolean editMode = false;
		if (PropertyValidator.isValid(item.getId())) {
			editMode = true;
		}

		// The board comes from the item's first sessionBoards entry, and the item is bound to that
		// board alone.
		SessionBoard sessionBoard = sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());
		AlmAccount almAccount = null;
		if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations()))
			almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		sessionBoards.add(sessionBoard);
		// A new item in a session with an ALM account and an ALM project gets fetchedBy set to the
		// account's profile user.
		if (PropertyValidator.isValid(almAccount) && !editMode) {
			if (PropertyValidator.isValid(item.getTfsProject())) {
				item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
			}
		}
		item.setSessionBoards(sessionBoards);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		// On edit, the solution link lists are copied from the stored item, so values sent in the
		// request for them are replaced by the stored ones.
		if(PropertyValidator.isValid(item.getId())) {
			Item dbItem = itemRepository.findById(item.getId());
			item.setSolutionSourceItemLinks(dbItem.getSolutionSourceItemLinks());
			item.setSolutionTargetItemLinks(dbItem.getSolutionTargetItemLinks());
			// The stored item is compared against the incoming one here, before save, so the old
			// status category is still available.
			List<ItemLink> updatedLinks = updateDependencyStatusBasedOnItemStatus(item, dbItem, sessionBoard);
			if(PropertyValidator.isValid(updatedLinks)) {
				String metaData = item.getMetaMap();
				if(PropertyValidator.isValid(metaData)) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						String linksJson = mapper.writeValueAsString(updatedLinks);
						if(linksJson != null) {
							// updatedLinks is spliced into the metaMap JSON by dropping its last
							// character and appending the field, so {"a":1} becomes
							// {"a":1,"updatedLinks":[...]}; metaMap must end with a closing brace.
							String newMeta = metaData.substring(0, metaData.length() - 1) + ",\"updatedLinks\":" + linksJson + "}";
							item.setMetaMap(newMeta);
						}
					}catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
				
				responseJson.put("updatedLinks", updatedLinks);
			}
		}
		
		Item savedItem = itemRepository.save(item);
		savedItem.setSessionBoards(sessionBoards);
		
		// adding new tfs link types to parent if new child is added
		if (Item.USER_STORY.equals(savedItem.getType())) {
			Item parentItem = null;
			if (PropertyValidator.isValid(savedItem.getParent())
					&& (PropertyValidator.isValid(savedItem.getParent().getId()))) {
				parentItem = itemRepository.findOne(savedItem.getParent().getId());
			}
			// The parent gets the new child's first tfsLinkTypes entry when it lacks it; this
			// needs an ALM account, a loaded parent with a link type list and a child with at
			// least one link type.
			if(PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(savedItem.getTfsLinkTypes()) && PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getTfsLinkTypes()) && parentItem.getTfsLinkTypes().indexOf(savedItem.getTfsLinkTypes().get(0)) == -1) {
				parentItem.getTfsLinkTypes().add(savedItem.getTfsLinkTypes().get(0));
				savedItem.setParent(itemRepository.save(parentItem));
			}
		}

		responseJson.put("item", item);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Archives an item instead of deleting it. A feature clears its ALM error flag and errors and
	 * has its user stories archived in bulk; any other item is reloaded, loses its sync error
	 * flag, and is kept in the item field. For a non-feature, the parent's story points are then
	 * recomputed from its children.
	 */
	@RequestMapping(value = "/deleteItem", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteItem(@RequestBody Item itemToRemove) {
		String metaMap = itemToRemove.getMetaMap();
		// A feature is archived as the request sent it, without reloading, so its other fields are
		// saved exactly as supplied.
		if (PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
			customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
			almErrorRepository.deleteByItemId(itemToRemove.getId());
			customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
		} else {
			// Other items are reloaded from the repository, so only metaMap and archive come from
			// the request.
			itemToRemove = itemRepository.findOne(itemToRemove.getId());
			itemToRemove.setErrorInAlmSync(Boolean.FALSE);
			almErrorRepository.deleteByItemId(itemToRemove.getId());
			item = itemToRemove;
			item.setMetaMap(metaMap);
		}
		itemToRemove.setMetaMap(metaMap);
		itemToRemove.setArchive(true);
		
		itemRepository.save(itemToRemove);
		// The parent's points become the sum over the children that findByParentId returns, so
		// children of 3, 5 and 2 points set the parent to 10.
		if (!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
			List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
			Double totalEstimate = 0.00;
			for (Item childItem : childItems)
				totalEstimate += childItem.getStoryPoints();
			customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
		}
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", true);
		responseJson.put("item", itemToRemove); 		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Runs a stored ALM query for preview and sends its results through pushProgressUpdates under
	 * the syncId; the HTTP response always has a null body.
	 */
	@RequestMapping(value = "/preview-sprint", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWiqlLDataForSprint(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almId = (String) payload.get("almAccId");
		String qid = (String) payload.get("wiql");
		String syncId = (String) payload.get("syncId");
		Gson gson = new Gson();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			responseJson.put("data", tfsResponse.getContent());
			JSONObject responseObj = new JSONObject(tfsResponse.getContent());
			List<String> itemIds = new ArrayList<>();
			// Only ids are read from the query result; the details are fetched in batches of 100
			// ids, each batch pushed as it arrives.
			JSONArray workItemsArray = responseObj.getJSONArray("workItems");
			for (int i = 0; i < workItemsArray.length(); i++) {
				JSONObject wiObject = workItemsArray.getJSONObject(i);	
				String itemId = wiObject.getString("id");
				itemIds.add(itemId);
			}
			// Lists.partition cuts the ids into views of at most 100, so 250 ids give batches of
			// 100, 100 and 50.
			List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
			for (List<String> subItemIds : subSetIds) {
				String idsItemStr = String.join(",", subItemIds);
				// Get work item details
				KendisUtils.pushProgressUpdates("JQL", syncId,
						tfsUtils.getItems("1", idsItemStr, almAccount), pushResponseRepository, true);
			}

		} catch (Exception e) {
			// A failure is pushed as an error message on the same channel and logged.
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			LOGGER.error("Exception while Wiql ::   : " + exp.get("error"));
			KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(exp), pushResponseRepository, false);

		}
		// preview_done is pushed after both success and failure.
		Map<String, Object> done = new HashMap<>();
		done.put("preview_done", true);
		KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(done), pushResponseRepository, false);
		
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getAlmAccounts() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		// Only accounts of type "tfs" are listed; when none exist count is 0 and accounts is
		// absent.
		List<AlmAccount> alms = almAccountRepository.findByType("tfs");
		if (alms != null && alms.size() > 0) {
			responseJson.put("count", alms.size());
			responseJson.put("accounts", alms);
		} else {
			responseJson.put("count", 0);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getteams")
	@ResponseBody
	public ResponseEntity<Object> getAllTeams() {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("teams", teamRepository.findAll());
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Copies the board with its containers, team containers, links, items and velocities
	 * into a new board in the requested state, then locks the old board and makes the new one active.
	 */
	@RequestMapping("/changeState1")
	public SessionBoard changeState1(@RequestBody SessionBoard requestBoard) {
		// The request supplies the board id and the target state; only the state's id and isFinal
		// are read from it.
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
		
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		// A board with no state yet takes the requested state in place and no copy is made.
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			return savedSessionBoard;
		}
		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
		List<Item> newItems = new ArrayList<Item>();
		List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();

		sessionBoards.add(savedSessionBoard);
		// Items are loaded once; these same objects are later given new ids and saved, so the
		// stored originals stay with the old board.
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
		
		try {
			for(Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							// Team containers are gathered once per id across all items, so a cell
							// shared by several items is copied once.
							Optional<TeamContainer> duplicateTc = newTeamContainers.stream().filter(x -> tc.getId().equals(x.getId()) ).findFirst();
							if (!duplicateTc.isPresent()) {
								newTeamContainers.add(tc);
							}
						}
					}
				}
				// Links are collected from every item as they are, without deduplication.
				List<ItemLink> itemLinks = item.getItemLinks();
				if (PropertyValidator.isValid(itemLinks) ) {
					for (ItemLink itemLink : itemLinks) {
						newItemLinks.add(itemLink);
					}
				}
			}
			
			// Each container records its old id in duplicateOfId and gets a null id so saving
			// creates a copy; originItemId keeps the id of the first container in the chain.
			newContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(null);
			});
			
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString();
			LOGGER.debug(" :: JsonProcessingException ..  " + sStackTrace);
		}
		
		// The container copies are saved first because team containers, mappers and velocities
		// below look them up by duplicateOfId and need their new ids.
		newContainers = containerRepository.save(newContainers);
		
		List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
		for (TeamContainer tc : newTeamContainers) {
			// Each team container is moved to the copy of its container, found by matching its
			// container id against duplicateOfId.
			Optional<Container> container = newContainers.stream().filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId()) ).findFirst();
			tc.setContainer(container.get());
			modTeamContainers.add(tc);
		}
		
		modTeamContainers.forEach(f -> {
			f.setDuplicateOfId(f.getId());
			if (!PropertyValidator.isValid(f.getOriginItemId())) {
				f.setOriginItemId(f.getId());
			}
			f.setId(null);
		});
		
		// Team containers are saved in batches of 100, and the returned objects carry the new ids
		// that the links use below.
		List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
		List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
		for (List<TeamContainer> subSetModTeamContainer: subSetsModTeamContainers) {
			tempModTeamContainers.addAll(teamContainerRepository.save( subSetModTeamContainer ));
			LOGGER.debug(" subSetModTeamContainer....  ");
		}
		modTeamContainers = tempModTeamContainers;
		
		HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
		HashMap<String, String> featureIdsMap = new HashMap<String, String>();
		List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
		for(ItemLink itemLink : newItemLinks) {
			if (itemLink != null) {
				// A link side whose team container was copied gets the new team container id and
				// new user story and feature ids. The two maps hand one old id the same new id
				// whichever link meets it first, and items later take those ids.
				Optional<TeamContainer> srcTc = modTeamContainers.stream().filter(x -> itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()) ).findFirst();
				Optional<TeamContainer> targetTc = modTeamContainers.stream().filter(x -> itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()) ).findFirst();
				
				if (srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()) );
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()) );
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceFeatureId(), newFeatureId);
							itemLink.setSourceFeatureId(newFeatureId);
						}
					}
				}
				
				if (targetTc.isPresent()) {
					itemLink.setTargetTeamContainerId(targetTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
							itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()) );
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
							itemLink.setTargetUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getTargetFeatureId())) {
							itemLink.setTargetFeatureId(featureIdsMap.get(itemLink.getTargetFeatureId()) );
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetFeatureId(), newFeatureId);
							itemLink.setTargetFeatureId(newFeatureId);
						}
					}
				}

				// originItemId is set only on the first copy, so it keeps pointing to the first
				// link in the chain; the null id makes the save create a new link.
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		
		List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
			itemLinkRepository.save( subSetNewItemLinksNotNullList );
			LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
		}
		
		SessionBoard newSessionBoard = new SessionBoard();
		// A final state closes the new board; any other state, including an absent isFinal, leaves
		// it open.
		if (PropertyValidator.isValid(requestBoard.getState().getIsFinal()) && requestBoard.getState().getIsFinal()) {
			newSessionBoard.setStatus(SessionBoard.CLOSED);
		} else {
			newSessionBoard.setStatus(SessionBoard.OPEN);
		}
		newSessionBoard.setState(new State(stateId));
		newSessionBoard.setContainers(newContainers);
		newSessionBoard.setTeams(newTeams);
		newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
		newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
		newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
		newSessionBoard.setCreationDate(new Date());
		newSessionBoard.setSession(savedSessionBoard.getSession());
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);
		
		// For ALM-enabled sessions the existing sync mappers are moved to the new board and to the
		// copies of their containers, rather than copied.
		if (savedSessionBoard.getSession().getAlmEnabled()) {
			List<ItemSyncMapper> mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
			if (PropertyValidator.isValid(mappers)) {
				for(ItemSyncMapper itemSyncMapper : mappers) {
					itemSyncMapper.setSessionBoard(newSessionBoard);
				
					Optional<Container> container = newContainers.stream().filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId()) ).findFirst();
					if (container.isPresent()) {
						itemSyncMapper.setContainer(container.get());
					}
				}
				
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<ItemSyncMapper>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save( subSetMappers );
					LOGGER.debug(" subSetMappers....  ");
				}
			}
		}
		
		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
		// Velocities follow the container pattern: duplicateOfId takes the old id, sprintId moves
		// to the copied container, the id is cleared and the new board id is set.
		tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
		for (TeamSprintVelocity newTsv : tsvList) {
			Optional<Container> container = newContainers.stream().filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId()) ).findFirst();
			if (container.isPresent()) {
				newTsv.setSprintId(container.get().getId());
			}
			newTsv.setId(null);
			newTsv.setSessionBoardId(newSessionBoard.getId());
		}

		List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
		for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList ) {
			teamSprintVelocityRepository.save( subSetTSVList );
			LOGGER.debug(" subSetTSVList....  ");
		}
		
		List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
		newSessionBoardList.add(newSessionBoard);
		for(Item item : items) {
			if (PropertyValidator.isValid(item.getTeamContainers())) {
				for (TeamContainer tc : item.getTeamContainers()) {
					for (TeamContainer xtc : modTeamContainers) {
						// The team container stubs inside each item are rewritten in place to the
						// copied ids, matched by duplicateOfId.
						if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc) && tc.getId().equals(xtc.getDuplicateOfId())) {
							tc.setId(xtc.getId());
						}
					}
				}
			}
			item.setSessionBoards(newSessionBoardList);
			newItems.add(item);
		}
		
		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
		Map<String, String> oldIdsMap = new HashMap<String, String>();
		Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
		newItems.forEach( item -> {
			// Each item gets a fresh id unless a link has already handed it one through the user
			// story or feature map, so the links saved above point at the copied item.
			String newItemId = ObjectId.get().toString();
			oldIdsMap.put(item.getId(), newItemId);
			item.setDuplicateOfId(item.getId());
			if (!PropertyValidator.isValid(item.getOriginItemId())) {
				item.setOriginItemId(item.getId());
			}
			
			if ("UserStory".equals(item.getType())) {
				if (userstoryIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
					item.setId(userstoryIdsMap.get(item.getId()) );
				} else {
					item.setId(newItemId);
				}
			} else {
				if (featureIdsMap.containsKey(item.getId())) {
					oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
					item.setId(featureIdsMap.get(item.getId()) );
				} else {
					item.setId(newItemId);
				}
			}
			item.setSuspendActivity(true);
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency itemJiraDependency: item.getJiraDependencies()) {
					// A jira dependency whose source or target was already given a new item id is
					// cleared of its id, so saving creates a new record, and that side is pointed
					// at the new item.
					if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
					}
					if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
					}
					itemJiraDependencies.add(itemJiraDependency);
				}
			}
			itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
		});
		
		if (PropertyValidator.isValid(itemJiraDependencies)) {
			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
			for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies ) {
				itemJiraDependencyRepository.save( subSetItemJiraDependencies );
				LOGGER.debug(" subSetItemJiraDependencies....  ");
			}
		}
		
		// Items are saved in batches of 100 with their new ids, which makes them new documents
		// beside the originals.
		List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<Item>(newItems), 100);
		List<Item> tempNewItems = new ArrayList<Item>();
		for (List<Item> subSetNewItems : subSetsNewItems) {
			tempNewItems.addAll(itemRepository.save( subSetNewItems ));
			LOGGER.debug(" subSetNewItems....  ");
		}
		newItems = tempNewItems;
		
		// User stories whose parent was copied get a stub parent carrying the parent's new id and
		// are saved a second time.
		List<Item> itemsWithParent = new ArrayList<Item>();
		int ind = 0;
		for(Item item : newItems) {
			if (Item.USER_STORY.equals(item.getType())) {
				if (PropertyValidator.isValid(item.getParent())) {
					if (itemDuplicateOfMap.containsKey(item.getParent().getId())) { 
						item.setParent(new Item( itemDuplicateOfMap.get(item.getParent().getId()) ) );
						itemsWithParent.add(item);
					}
					LOGGER.debug(" Item.USER_STORY.equals(item.getType()) loop....  " + ind++);
				}
			}
		}

		List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<Item>(itemsWithParent), 100);
		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
			itemRepository.save( subSetItemsWithParent );
			LOGGER.debug(" subSetItemsWithParent....  ");
		}

		// copyObjectives receives the old-to-new item id map.
		newSessionBoard.copyObjectives(itemDuplicateOfMap);
		// The old board is given the new board as parent and locked, boards under the old one move
		// under the new one, and the session's active board becomes the new one, in that order.
		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
		
		customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
		
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);
		
		// The push carries the new state and board ids with the caller's metaMap.
		JSONObject pushJson = new JSONObject();
        try {
			pushJson.put("type", "Board");
			pushJson.put("newStateId", stateId);
			pushJson.put("newBoardId", newSessionBoard.getId());
	        pushJson.put("metaMap", requestBoard.getMetaMap());
	        PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return newSessionBoard;
	}

	@RequestMapping(value = "/changeState")
	public @ResponseBody ResponseEntity<Object> changeState(@RequestBody SessionBoard requestBoard) {
		HashMap<String, Object> responseJson = new HashMap<>();
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		SessionBoard newSessionBoard = new SessionBoard();
		// For step less state change
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			responseJson.put("sessionBoard", savedSessionBoard);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		try {

			List<Team> newTeams = savedSessionBoard.getTeams();
			List<Container> newContainers = savedSessionBoard.getContainers();
			List<ItemLink> newItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionSourceItemLinks = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionTargetItemLinks = new ArrayList<ItemLink>();
			List<Item> newItems = new ArrayList<Item>();
			List<TeamContainer> newTeamContainers = new ArrayList<TeamContainer>();
			List<String> containerIds = new ArrayList<String>();
			Map<String, String> containerIdsMap = new HashMap<String, String>();
			sessionBoards.add(savedSessionBoard);

			List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);

			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							Optional<TeamContainer> duplicateTca = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTca.isPresent()) {
								newTeamContainers.add(tc);
							}
						}
					}
				}

				List<ItemLink> itemLinks = item.getItemLinks();

				List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
				List<ItemLink> solutionTargetItemLinks = item.getSolutionTargetItemLinks();

				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						newItemLinks.add(itemLink);
					}
				}
				if (PropertyValidator.isValid(solutionSourceItemLinks)) {
					for (ItemLink itemLink : solutionSourceItemLinks) {
						newSolutionSourceItemLinks.add(itemLink);
					}
				}
				if (PropertyValidator.isValid(solutionTargetItemLinks)) {
					for (ItemLink itemLink : solutionTargetItemLinks) {
						newSolutionTargetItemLinks.add(itemLink);
					}
				}
			}

			// Each container gets its new id up front and containerIdsMap records old to new, for
			// example c1 to n1; risks, solution links and piJourneyService use this map.
			newContainers.forEach(f -> {
				String newContainerId = ObjectId.get().toString();
				containerIds.add(f.getId());
				containerIdsMap.put(f.getId(), newContainerId);
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(newContainerId);
			});

			// Risks Linked to Board
			RiskRegister riskRegiter = savedSessionBoard.getSession().getRiskRegister();
			if (PropertyValidator.isValid(riskRegiter)) {
				List<Risk> risks = riskRepository.findByRiskRegister(riskRegiter);
				if (PropertyValidator.isValid(risks)) {
					ArrayList<Risk> risksToSave = new ArrayList<Risk>();
					for (Risk risk : risks) {
						if (PropertyValidator.isValid(risk.getBoardSprints())) {
							// A risk is added to risksToSave once per matching sprint, so a risk
							// with two remapped sprints is listed twice.
							risk.getBoardSprints().forEach(bs -> {
								String newSprintId = containerIdsMap.get(bs.getSprintId());
								if (PropertyValidator.isValid(newSprintId)) {
									bs.setSprintId(newSprintId);
									risksToSave.add(risk);
								}
							});
						}
					}

					if (PropertyValidator.isValid(risksToSave)) {
						riskRepository.save(risksToSave);
					}
				}

			}

			// Solution links pointing at the old containers are loaded before any id changes,
			// while containerIds still holds the old ids.
			List<ItemLink> solutionEpicItemsLinks = itemLinkRepository
					.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds, containerIds, true);

			// Update New TeamContainers
			List<TeamContainer> modTeamContainers = new ArrayList<TeamContainer>();
			for (TeamContainer tc : newTeamContainers) {
				// Team containers without a container id are left out of the copy.
				if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer())
						&& PropertyValidator.isValid(tc.getContainer().getId())) {
					for (Container newContainer : newContainers) {
						if (tc.getContainer().getId().equals(newContainer.getDuplicateOfId())) {
							tc.setContainer(newContainer);
						}
					}
					modTeamContainers.add(tc);
				}
			}

			// Team containers record their old id in duplicateOfId and receive a new id at once,
			// so links below can be pointed at them before saving.
			modTeamContainers.forEach(f -> {
				f.setDuplicateOfId(f.getId());
				if (!PropertyValidator.isValid(f.getOriginItemId())) {
					f.setOriginItemId(f.getId());
				}
				f.setId(ObjectId.get().toString());
			});

			HashMap<String, String> userstoryIdsMap = new HashMap<String, String>();
			HashMap<String, String> featureIdsMap = new HashMap<String, String>();

			// Update New Item Links
			List<ItemLink> newItemLinksNotNullList = new ArrayList<ItemLink>();
			List<ItemLink> newSolutionItemLinksNotNullList = new ArrayList<ItemLink>();
			for (ItemLink itemLink : newItemLinks) {
				if (itemLink != null) {

					Optional<TeamContainer> srcTc = modTeamContainers.stream()
							.filter(x -> itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

					Optional<TeamContainer> targetTc = modTeamContainers.stream()
							.filter(x -> itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId())).findFirst();

					// User story and feature ids on a link are remapped whether or not its team
					// container was copied, and a given old id always yields the same new one
					// through the two maps.
					if (srcTc.isPresent()) {
						itemLink.setSourceTeamContainerId(srcTc.get().getId());
					}

					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}

					}

					if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceFeatureId(), newFeatureId);
							itemLink.setSourceFeatureId(newFeatureId);
						}

					}

					if (targetTc.isPresent()) {
						itemLink.setTargetTeamContainerId(targetTc.get().getId());
					}
					if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
							itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId()));
						} else {
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getTargetUserStoryId(), newUserStoryId);
							itemLink.setTargetUserStoryId(newUserStoryId);
						}

					}

					if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getTargetFeatureId())) {
							itemLink.setTargetFeatureId(featureIdsMap.get(itemLink.getTargetFeatureId()));
						} else {
							String newFeatureId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetFeatureId(), newFeatureId);
							itemLink.setTargetFeatureId(newFeatureId);
						}

					}
					itemLink.setOriginItemId(
							itemLink.getOriginItemId() == null ? itemLink.getId() : itemLink.getOriginItemId());
					itemLink.setDuplicateOfId(itemLink.getId());
					itemLink.setId(ObjectId.get().toString());
					itemLink.setSessionBoardId(newSessionBoard.getId());
					newItemLinksNotNullList.add(itemLink);
				}
			}

			// solutionLinkMap remembers solution links by their unchanged id, so a link met as a
			// source, a target and a container link is edited on one object and queued once.
			HashMap<String, ItemLink> solutionLinkMap = new HashMap<>();

			// Update New Solution Source Item Links
			for (ItemLink itemLink : newSolutionSourceItemLinks) {
				if (itemLink != null) {
					// A solution source link keeps its own id but gets a new source item id from
					// featureIdsMap, the same map used for feature ids on dependency links.
					if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceItemId())) {
							itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getSourceItemId(), newItemId);
							itemLink.setSourceItemId(newItemId);
						}
						// id of source is not modified
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
					newSolutionItemLinksNotNullList.add(itemLink);
				}
			}

			// Update New Solution Target ItemLinks
			for (ItemLink _itemLink : newSolutionTargetItemLinks) {
				// A link already handled as a source is reused here, so both of its sides change
				// on the same object.
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if (itemLink == null) {
					itemLink = _itemLink;
				}
				if (itemLink != null) {
					if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
						if (featureIdsMap.containsKey(itemLink.getTargetItemId())) {
							itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
						} else {
							String newItemId = ObjectId.get().toString();
							featureIdsMap.put(itemLink.getTargetItemId(), newItemId);
							itemLink.setTargetItemId(newItemId);
						}
					}
					// Only target links not already queued as sources are added, which keeps a
					// link with both sides from being saved twice.
					if (!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId()))) {
						newSolutionItemLinksNotNullList.add(itemLink);
					}
				}
			}

			// Update New Container Links
			for (ItemLink _itemLink : solutionEpicItemsLinks) {
				// Container-level solution links move to the new container ids; a link already
				// queued is updated in place, otherwise it is queued only when at least one
				// container id changed.
				ItemLink itemLink = solutionLinkMap.get(_itemLink.getId());
				if (itemLink == null) {
					itemLink = _itemLink;
				}
				if (itemLink != null) {
					boolean linkUpdated = false;
					if (PropertyValidator.isValid(itemLink.getSourceContainerId())
							&& containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
						itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
						linkUpdated = true;
					}
					if (PropertyValidator.isValid(itemLink.getTargetContainerId())
							&& containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
						itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
						linkUpdated = true;

					}
					if (!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())) && linkUpdated) {
						newSolutionItemLinksNotNullList.add(itemLink);
						solutionLinkMap.put(itemLink.getId(), itemLink);
					}
				}
			}
			solutionLinkMap = null;

			// A final state closes the new board; any other state leaves it open.
			if (PropertyValidator.isValid(requestBoard.getState().getIsFinal()) && requestBoard.getState().getIsFinal()) {
				newSessionBoard.setStatus(SessionBoard.CLOSED);
			} else {
				newSessionBoard.setStatus(SessionBoard.OPEN);
			}

			newSessionBoard.setState(new State(stateId));
			newSessionBoard.setContainers(newContainers);
			newSessionBoard.setTeams(newTeams);
			newSessionBoard.setTeamSequence(savedSessionBoard.getTeamSequence());
			newSessionBoard.setObjectiveIds(savedSessionBoard.getObjectiveIds());
			newSessionBoard.setObjectivesMap(savedSessionBoard.getObjectivesMap());
			newSessionBoard.setCreationDate(new Date());
			newSessionBoard.setSession(savedSessionBoard.getSession());
			newSessionBoard.setCreatedOn(new Date());
			newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			// The new board's id is assigned here so mappers, velocities and dependencies can
			// reference it before the board is saved.
			newSessionBoard.setId(ObjectId.get().toString());
			List<ItemSyncMapper> mappers = null;
			// For ALM-enabled sessions the existing sync mappers move to the new board and to the
			// copies of their containers; they are saved later.
			if (savedSessionBoard.getSession().getAlmEnabled()) {
				mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
				if (PropertyValidator.isValid(mappers)) {
					for (ItemSyncMapper itemSyncMapper : mappers) {
						itemSyncMapper.setSessionBoard(newSessionBoard);

						Optional<Container> container = newContainers.stream()
								.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId()))
								.findFirst();
						if (container.isPresent()) {
							itemSyncMapper.setContainer(container.get());
						}
					}
				}
			}

			List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository
					.findBySessionBoardId(savedSessionBoard.getId());
			// Velocities record their old id in duplicateOfId, follow their sprint to the copied
			// container and get a new id and board id.
			tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
			for (TeamSprintVelocity newTsv : tsvList) {

				Optional<Container> container = newContainers.stream()
						.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
				if (container.isPresent()) {
					newTsv.setSprintId(container.get().getId());
				}
				newTsv.setId(ObjectId.get().toString());
				newTsv.setSessionBoardId(newSessionBoard.getId());
			}

			// Update New Items
			List<SessionBoard> newSessionBoardList = new ArrayList<SessionBoard>();
			newSessionBoardList.add(newSessionBoard);
			for (Item item : items) {
				if (PropertyValidator.isValid(item.getTeamContainers())) {
					for (TeamContainer tc : item.getTeamContainers()) {
						for (TeamContainer xtc : modTeamContainers) {
							if (PropertyValidator.isValid(tc) && PropertyValidator.isValid(xtc)
									&& tc.getId().equals(xtc.getDuplicateOfId())) {
								tc.setId(xtc.getId());
							}

						}
					}
				}

				item.setSessionBoards(newSessionBoardList);
				newItems.add(item);
			}

			// Team sprint dependency limits: point them to the new sprints
			List<TeamSprintDependencyLimit> dependencyLimit = TeamSprintDependencyLimitRepository
					.findBySessionId(savedSessionBoard.getSession().getId());
			// Dependency limits are updated in place to the new sprint ids rather than copied, so
			// the session's limits now refer to the new board's sprints.
			if (PropertyValidator.isValid(dependencyLimit)) {
				for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {

					Optional<Container> container = newContainers.stream()
							.filter(x -> teamSprintLimit.getSprintId().equals(x.getDuplicateOfId())).findFirst();
					if (container.isPresent()) {
						teamSprintLimit.setSprintId(container.get().getId());
					}

				}
				TeamSprintDependencyLimitRepository.save(dependencyLimit);
			}

			List<Item> itemsWithParent = new ArrayList<Item>();

			List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();

			// oldIdsMap and itemDuplicateOfMap both map old item ids to new ones; oldIdsMap feeds
			// jira dependencies, and itemDuplicateOfMap feeds parents, objectives and risks.
			Map<String, String> oldIdsMap = new HashMap<String, String>();

			Map<String, String> itemDuplicateOfMap = new HashMap<String, String>();
			// Every new item id is assigned in this first pass, so the second pass can remap
			// parents and dependencies whatever the order of the items.
			for (Item item : newItems) {

				String newItemId = ObjectId.get().toString();
				oldIdsMap.put(item.getId(), newItemId);
				item.setDuplicateOfId(item.getId());
				if (!PropertyValidator.isValid(item.getOriginItemId())) {
					item.setOriginItemId(item.getId());
				}

				if (Item.USER_STORY.equals(item.getType())) {
					if (userstoryIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), userstoryIdsMap.get(item.getId()));
						item.setId(userstoryIdsMap.get(item.getId()));
					} else {
						item.setId(newItemId);
					}

				} else {
					if (featureIdsMap.containsKey(item.getId())) {
						oldIdsMap.put(item.getId(), featureIdsMap.get(item.getId()));
						item.setId(featureIdsMap.get(item.getId()));
					} else {
						item.setId(newItemId);
					}
				}
				item.setSuspendActivity(true);
				itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
			}

			int ind = 0;

			// User stories whose parent was copied get a stub parent carrying the parent's new id
			// and are queued for a second save.
			for (Item item : newItems) {

				if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())
						&& itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}

				if (PropertyValidator.isValid(item.getJiraDependencies())) {
					for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {

						if (!PropertyValidator.isValid(itemJiraDependency)) {
							continue;
						}
						itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
						String depId = itemJiraDependency.getId();

						if (depId.equals("604a0b98efca94129bd486b2") || depId.equals("")) {
							depId = "";
						}
						itemJiraDependency.setOriginItemId(itemJiraDependency.getOriginItemId() == null
								? itemJiraDependency.getId() : itemJiraDependency.getOriginItemId());
						itemJiraDependency.setDuplicateOfId(itemJiraDependency.getId());

						// A dependency side that points at a copied item moves to the new item id
						// and the dependency gets a new id; one with neither side copied keeps its
						// id and is saved with the new board id.
						if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())
								&& oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
						}

						if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())
								&& oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
							itemJiraDependency.setId(ObjectId.get().toString());
							itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
						}
						itemJiraDependencies.add(itemJiraDependency);
					}
				}

			}

			// copyObjectives receives the old-to-new item id map.
			newSessionBoard.copyObjectives(itemDuplicateOfMap);

			// UPDATE LinkedItemsById MAP OF RISK
			RiskRegister linkedRiskRegister = savedSessionBoard.getSession().getRiskRegister();
			List<Risk> linkedRisks = null;
			if (PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
				linkedRisks = riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
				// Risk links keyed by an old item id are re-keyed to the new id in both
				// linkedItemsIds and linkedItemsById; ids [i1] with map {i1: data} become [n1] and
				// {n1: data}.
				for (Risk risk : linkedRisks) {
					List<String> linkedItemIds = risk.getLinkedItemsIds();
					if (PropertyValidator.isValid(linkedItemIds)) {
						for (int i = 0; i < linkedItemIds.size(); i++) {
							if (linkedItemIds.get(i) != null && itemDuplicateOfMap != null
									&& itemDuplicateOfMap.get(linkedItemIds.get(i)) != null
									&& risk.getLinkedItemsById() != null
									&& risk.getLinkedItemsById().get(linkedItemIds.get(i)) != null) {
								HashMap<String, Object> linkedItemById = (HashMap<String, Object>) risk
										.getLinkedItemsById().get(linkedItemIds.get(i));
								risk.getLinkedItemsById().remove(linkedItemIds.get(i));
								linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
								risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
							}

						}
					}
				}
			}

			if ((PropertyValidator.isValid(linkedRisks))) {
				List<List<Risk>> subSetsLinkedRisks = Lists.partition(new ArrayList<Risk>(linkedRisks), 100);
				List<Risk> tempLinkedRisks = new ArrayList<Risk>();
				for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
					tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
					LOGGER.debug(" subSetsLinkedRisks ....  ");

				}
			}

			piJourneyService.changeState(requestBoard, newSessionBoard, containerIdsMap);

			// Saving the Data

			if (PropertyValidator.isValid(newContainers)) {

				// All writes start here, after every id has been rewritten; each collection is
				// saved in batches of 100.
				newContainers = containerRepository.save(newContainers);
			}
			if (PropertyValidator.isValid(modTeamContainers)) {
				List<List<TeamContainer>> subSetsModTeamContainers = Lists
						.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
				List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
				for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
					tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));

					LOGGER.debug(" subSetModTeamContainer....  ");

				}
				modTeamContainers = tempModTeamContainers;
			}

			if (PropertyValidator.isValid(newItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists
						.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewItemLinksNotNullList);
					LOGGER.debug(" subSetNewItemLinksNotNullList....  ");

				}
			}

			if (PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
				List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList = Lists
						.partition(new ArrayList<ItemLink>(newSolutionItemLinksNotNullList), 100);
				for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
					itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
					LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
				}
			}

			// The board is saved before the mappers that refer to it.
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			if (PropertyValidator.isValid(mappers)) {
				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<ItemSyncMapper>(mappers),
						100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers....  ");

				}
			}

			if (PropertyValidator.isValid(tsvList)) {
				List<List<TeamSprintVelocity>> subSetsTSVList = Lists
						.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
				for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
					teamSprintVelocityRepository.save(subSetTSVList);
					LOGGER.debug(" subSetTSVList....  ");

				}
			}

			if (PropertyValidator.isValid(itemJiraDependencies)) {
				List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists
						.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
				for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
					itemJiraDependencyRepository.save(subSetItemJiraDependencies);

					LOGGER.debug(" subSetItemJiraDependencies....  ");
				}
			}

			if (PropertyValidator.isValid(newItems)) {
				List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<Item>(newItems), 100);
				List<Item> tempNewItems = new ArrayList<Item>();
				for (List<Item> subSetNewItems : subSetsNewItems) {
					tempNewItems.addAll(itemRepository.save(subSetNewItems));
					LOGGER.debug(" subSetNewItems....  ");
				}
			}

			if (PropertyValidator.isValid(itemsWithParent)) {
				List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<Item>(itemsWithParent), 100);
				for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
					itemRepository.save(subSetItemsWithParent);
					LOGGER.debug(" subSetItemsWithParent....  ");
				}
			}

			// The final steps match changeState1: the old board gets the new one as parent and is
			// locked, child boards move to the new board, the session's active board is set and
			// the board is saved again.
			customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
			// lock the old board
			customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
			// save parent session id
			customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
			// update the sessions with latest/active Sessionboard
			customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());

			// make sure to save latest changes
			newSessionBoard = sessionBoardRepository.save(newSessionBoard);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("type", "Board");
				pushJson.put("newStateId", stateId);
				pushJson.put("newBoardId", newSessionBoard.getId());
				pushJson.put("metaMap", requestBoard.getMetaMap());
				// This push marks the message with push "Self", unlike the one in changeState1.
				pushJson.put("push", "Self");
				PushSender.sendMsg(pushJson.toString());
				responseJson.put("sessionBoard", newSessionBoard);
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		} catch (Exception e) {
			// Writes made before a failure stay in place; the caller gets 400 with the exception
			// message in an AlmError.
			LOGGER.error(StringUtils.getTraceString(e));
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage(e.getMessage());
			almerr.setHttpErrorCode(400);

			return new ResponseEntity<Object>(almerr, HttpStatus.BAD_REQUEST);
		}

	}

	/**
	 * Writes the board to a file through exportService and returns it as a download named after
	 * the session title. A type of "csv" in any case gives CSV; any other value gives xls.
	 */
	@RequestMapping(value = "/board/export/{id}/{type}")
	public ResponseEntity<ByteArrayResource> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type) {
		SessionBoard board =  sessionBoardRepository.findOne(id);
		try {
			String extension = "xls";
			int exportType = 1;
			if(PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
				extension = "csv";
				exportType = 0;
			}
			// The header lists the export columns in order and is passed to exportService as
			// given.
			String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Iteration,Area Path";
			String filePath = exportService.exportBoardData(id, board, exportType, csvHeader);
			// cleanText is applied to the session title before it goes into the
			// Content-Disposition filename.
			String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
			File responsefile = new File(filePath);
		    Path path = Paths.get(filePath);
		    ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));
		    HttpHeaders headers = new HttpHeaders();
		    // No-cache headers stop browsers and proxies from serving an earlier export for the
		    // same URL.
		    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
		    headers.add("Pragma", "no-cache");
		    headers.add("Expires", "0");
		    headers.add("Content-Disposition", "attachment; filename=\""+cleanedSessionTitle+"."+extension+"\"");
		      return ResponseEntity
		        .ok()
		        .headers(headers)
		        .contentLength(responsefile.length())
		        .contentType(MediaType.parseMediaType("application/octet-stream"))
		        .body(resource);
		} catch (IOException e) {
			// A read failure is logged and the method returns null, which Spring sends as an empty
			// 200 response.
			LOGGER.error(StringUtils.getTraceString(e));
			System.out.println(id);
		}
		return null;
	}

	/**
	 * Deletes one dependency link, the first in the request item's itemLinks, and removes it from
	 * the item that holds it. The owner is the item with the request id or, failing that, the
	 * first item whose itemLinks contain the link. Any exception ends as success false with
	 * NO_CONTENT.
	 */
	@RequestMapping(value = "/remove/link")
	public ResponseEntity<Object> removeLink(@RequestBody Item item) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Gson g = new Gson();
			TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
					>> () {};
			HashMap < String, Object > requestMap = g.fromJson(item.getMetaMap(), T.getType());
			Item savedItem = null;
			if(PropertyValidator.isValid(item.getId())) {
				savedItem = itemRepository.findOne(item.getId());
			}
			// Without an item id, or with one that matches nothing, the owner is looked up through
			// the link itself.
			if(savedItem == null) {
				ArrayList<ItemLink> itemLinks = new ArrayList<>();
				itemLinks.add(item.getItemLinks().get(0));
				List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
				if(PropertyValidator.isValid(items)) {
					savedItem = items.get(0);
				}
			}
			ItemLink linktodel = null;
			// A link missing from the owner's list is not deleted, and the request ends with
			// success false.
			if(PropertyValidator.isValid(savedItem) && PropertyValidator.isValid(savedItem.getItemLinks())) {
				for(ItemLink il : savedItem.getItemLinks()) {
					if(PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getItemLinks().get(0).getId())) {
						linktodel = il;
						break;
					}
				}
				// itemLinkRemoved is recorded on the owner, which is saved with the caller's
				// metaMap after the link is removed from its list.
				if(linktodel != null) {
					itemLinkRepository.delete(linktodel);
					savedItem.setMetaMap(item.getMetaMap());
					savedItem.getItemLinks().remove(linktodel);
					savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), linktodel);
					itemRepository.save(savedItem);
					responseJson.put("success", true);
					responseJson.put("linkId", linktodel.getId());
					responseJson.put("item", savedItem);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
				}
			}else {
				// When no owner with links is found, the link is deleted on its own and reported
				// as success.
				itemLinkRepository.delete(item.getItemLinks().get(0));
				responseJson.put("success", true);
				responseJson.put("linkId", item.getItemLinks().get(0).getId());
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);		
			}
		} catch (Exception e) {		}
		// Reached when the owner does not list the link, and after any exception.
		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
	}

	/**
	 * For target and source independently, reports whether the stored team container with the
	 * given id is missing from a posted list. Matching uses container id and team id, not the team
	 * container id: stored (T1, S2) against posted [(T1, S1), (T1, S2)] gives false.
	 */
	@RequestMapping(value = "/check/teamcontainer")
	public ResponseEntity<Object> checkTeamContainer(@RequestBody String requestBody){
		Gson g = new Gson();
		HashMap < String, Object > responseJson = new HashMap<>();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
				>> () {};
		HashMap < String, Object > requestMap = g.fromJson(requestBody, T.getType());
		
		// Target keys start with T and source keys with S; an absent key leaves its flag out of
		// the response.
		String targetTeamContainerJson 	= (String) requestMap.get("TteamContainer");
		if(targetTeamContainerJson != null) {
			String id 						= (String) requestMap.get("TteamContainerId");
			ObjectMapper map 				= new ObjectMapper();
			List<TeamContainer> teamContainer = null;
			try {
				teamContainer = map.readValue(targetTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
			} catch (IOException e) {
				System.out.println(e);
			}
			TeamContainer oldTeamContainer 	= teamContainerRepository.findOne(id);
			// The flag starts true and turns false on the first posted team container with the
			// same team and container.
			responseJson.put("targetNotPresent", true);
			if(PropertyValidator.isValid(teamContainer)) {
				teamContainer.forEach(tC ->{
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
						responseJson.put("targetNotPresent", false);
					}
				});
			}
		}
		String sourceTeamContainerJson 	= (String) requestMap.get("SteamContainer");
		if(sourceTeamContainerJson != null) {
			String id 						= (String) requestMap.get("SteamContainerId");
			ObjectMapper map 				= new ObjectMapper();
			List<TeamContainer> teamContainer = null;
			try {
				teamContainer = map.readValue(sourceTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
			} catch (IOException e) {
				System.out.println(e);
			}
			TeamContainer oldTeamContainer 	= teamContainerRepository.findOne(id);
			responseJson.put("sourceNotPresent", true);
			if(PropertyValidator.isValid(teamContainer)) {
				teamContainer.forEach(tC ->{
					if(tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId())
							&& tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
						responseJson.put("sourceNotPresent", false);
					}
				});
			}
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Saves the request item's whole link list. New links, those without an id, are created; links
	 * whose id is in linkIds get their resolved fields refreshed. The item's itemLinks is replaced
	 * by the saved list, and new links flagged syncTfs are created as ALM relations on a
	 * background thread.
	 */
	@RequestMapping(value = "/save/links")
	public List<ItemLink> saveLinks(@RequestBody String requestBody) {

		Gson g = new Gson();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
				>> () {};
		HashMap < String, Object > requestMap = g.fromJson(requestBody, T.getType());
		String itemJson = (String) requestMap.get("item");
		String syncId = (String) requestMap.get("syncId");
		String metaMap = (String) requestMap.get("metaMap");
		String sourceItemTitle = (String) requestMap.get("sItem");
		String sourceTeamTitle = (String) requestMap.get("sTeam");
		String sourceSprintTitle = (String) requestMap.get("sSprint");
		String sKey = (String) requestMap.get("sKey");
		List<String> targetSprintTitle 	= (List<String>) requestMap.get("tSprint");
		List<String> targetTeamTitle 	= (List<String>) requestMap.get("tTeam");
		List<String> targetItemTitle 	= (List<String>) requestMap.get("tItem");
		List<String> tKey = (List<String>) requestMap.get("tKey");
		String boardTitle = (String) requestMap.get("board");
		String linkType = (String) requestMap.get("linkType");
		ObjectMapper mapper 			= new ObjectMapper();
		Item item = null;
		try {
			item = mapper.readValue(itemJson, mapper.getTypeFactory().constructType(Item.class));
		} catch (JsonParseException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (JsonMappingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		} catch (IOException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		List<String> linkIdsBeingUpdated = (List<String>) requestMap.get("linkIds");
		ArrayList<ItemLink> linksBeingUpdated = new ArrayList<ItemLink>();
		ArrayList<ItemLink> linksBeingCreated = new ArrayList<ItemLink>();
		ArrayList<ItemLink> linksToBeCreatedInTFS = new ArrayList<>();
		for(int i = 0; i < item.getItemLinks().size(); i++) {
			ItemLink link = item.getItemLinks().get(i);
			// A new link created straight into a Done status is marked manually resolved with the
			// current date; any other status clears resolvedOn.
			if(link.getId() == null) {
				if(PropertyValidator.isValid(link.getWfStatus())) {
					if(link.getWfStatus().getCategory().equals("Done")) {
						link.setIsManuallyResolved(true);
						link.setResolvedOn(new Date());
					}else {
						link.setResolvedOn(null);
					}
				}
				linksBeingCreated.add(link);
				if(Boolean.TRUE.equals(link.getSyncTfs())) {
					linksToBeCreatedInTFS.add(link);
				}
			}
			else {
				// Links with an id that is not in linkIds are still saved below, keeping the
				// resolved fields they arrived with.
				if(linkIdsBeingUpdated != null) {
					linkIdsBeingUpdated.forEach(id ->{
						if(id.equals(link.getId())) {
							linksBeingUpdated.add(link);
							return;
						}						
					});
				}
			}
		}
		linksBeingUpdated.forEach(link ->{
			ItemLink savedLink = itemLinkRepository.findOne(link.getId());
			String st1 = "";
			String st2 = "";
			if(PropertyValidator.isValid(savedLink.getWfStatus()) && PropertyValidator.isValid(link.getWfStatus())) {
				st1 = savedLink.getWfStatus().getId();
				st2 = link.getWfStatus().getId();
			}else {
				st1 = link.getWfStatus().getCategory();
				if(savedLink.getStatus().equals("Resolved")) {
					st2 = "Done";
				}else {
					st2 = "ToDo";
				}
			}
			HashMap<String, Object> dataJson = new HashMap<>();
			// A change into Done marks the link manually resolved now; a change to any other
			// category clears resolvedOn.
			if(!st1.equals(st2)) {
				if(link.getWfStatus().getCategory().equals("Done")) {
					link.setIsManuallyResolved(true);
					link.setResolvedOn(new Date());
				}else {
					link.setResolvedOn(null);
				}
			}
			// Watchers come from the stored link, so the request cannot change them.
			link.setWatcherList(savedLink.getWatcherList());
		});
		Session session = null;
		// The session is taken from the first new link's board; custom ids are drawn only when the
		// session has a dependencyPrefix.
		if(PropertyValidator.isValid(linksBeingCreated)) {
			SessionBoard sessionBoard = sessionBoardRepository.findById(linksBeingCreated.get(0).getSessionBoardId());
			session = sessionBoard.getSession();
			if(PropertyValidator.isValid(session.getDependencyPrefix())) {
				for(ItemLink link : linksBeingCreated) {
					link.setCustomId(Integer.valueOf(customRepository.getNextSeq(session.getId(), null, null)));
				}
			}
		}
		Item savedItem 				= itemRepository.findOne(item.getId());
		// Every link in the request is saved and this list replaces the item's links, so a link
		// left out of the request leaves the item's list without being deleted.
		List<ItemLink> itemLinks 	= itemLinkRepository.save(item.getItemLinks());
		if(!PropertyValidator.isValid(savedItem.getItemLinks())) {
			savedItem.setItemLinks(new ArrayList<ItemLink>());
		}
		savedItem.setItemLinks(itemLinks);
		savedItem.setMetaMap(metaMap);
		savedItem.putLastUpdatedValue(Item.Actions.itemLinks.name(), itemLinks);
		itemRepository.save(savedItem);
		
		// ALM relations are created only when the item's first board has ALM configurations.
		if(PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
			AlmAccount almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
		
			// Creates the relations of the new TFS-synced links in the background
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The thread is started without being joined, so the response is returned
					// before the ALM calls finish and their errors are only logged.
					if(PropertyValidator.isValid(linksBeingCreated)) {
						for (ItemLink link : linksToBeCreatedInTFS) {
							HashMap<String, Object> fields = new HashMap<>();
							JSONObject relationObject = new JSONObject();
							try {
								String targetItemId = link.getTargetFeatureId();
								// The relation targets the user story when the link has one, else
								// the feature; rel is the link type and url the target's tfsURL.
								if(PropertyValidator.isValid(link.getTargetUserStoryId())) {
									targetItemId = link.getTargetUserStoryId();
								}
								Item targetItem = itemRepository.findById(targetItemId);

								if(PropertyValidator.isValid(targetItem)) {
									relationObject.put("rel", link.getType()); 
									relationObject.put("url", targetItem.getTfsURL());
									fields.put("relation", relationObject);
									tfSservice.addRelationLinkInTFS(savedItem, almAccount, fields, targetItem, link);
								}
							} catch (JSONException e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}
				}
			});
			thread.start();
		}
		return itemLinks;
	}

	/**
	 * Builds one mail parameter map per recipient for a link change: the responsible user first
	 * when set, then one per watcher of the stored link. index moves on with each entry and picks
	 * the matching element of the tItem, tSprint, tTeam and tKey lists, so a responsible user and
	 * two watchers use indexes 0, 1 and 2.
	 */
	public ArrayList<HashMap<String,Object>> dataJsonForEmail(ItemLink link, ItemLink savedLink, HashMap < String, Object > requestMap) {
		ArrayList<HashMap<String, Object>> emailsnusername=new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> dataJson = new HashMap<>();
		String sourceItemTitle = (String) requestMap.get("sItem");
		String sourceTeamTitle = (String) requestMap.get("sTeam");
		String sourceSprintTitle = (String) requestMap.get("sSprint");
		String sKey = (String) requestMap.get("sKey");
		List<String> targetSprintTitle 	= (List<String>) requestMap.get("tSprint");
		List<String> targetTeamTitle 	= (List<String>) requestMap.get("tTeam");
		List<String> targetItemTitle 	= (List<String>) requestMap.get("tItem");
		List<String> tKey = (List<String>) requestMap.get("tKey");
		String boardTitle = (String) requestMap.get("board");
		String summary = (String) requestMap.get("summary");
		String linkType = (String) requestMap.get("linkType");
		String reporterName = PropertyValidator.isValid(link.getReporter())?(String) requestMap.get(link.getReporter().getFullName()):null;
		String dueDate = requestMap.get("dueDate") != null ? requestMap.get("dueDate").toString() : null;
		int index=0;
		if(link.getResponsible()!=null) {
			dataJson.put("email", link.getResponsible().getEmail());
			dataJson.put("firstName", link.getResponsible().getFirstName());
			dataJson.put("sourceItem", sourceItemTitle);
			dataJson.put("targetItem", targetItemTitle.get(index));
			// The responsible user's entry carries status titles, while watcher entries below
			// carry the Status objects themselves.
			dataJson.put("earlierstatus", savedLink.getWfStatus() != null ? savedLink.getWfStatus().getTitle() : savedLink.getStatus());
			dataJson.put("newstatus", link.getWfStatus().getTitle());
			dataJson.put("createdOn", link.getCreatedOn());
			dataJson.put("board", boardTitle);
			dataJson.put("oldResponsible", savedLink.getResponsible() != null ? savedLink.getResponsible().getFullName() : null);
			dataJson.put("newResponsible", link.getResponsible() != null ? link.getResponsible().getFullName() : null);
			dataJson.put("sourceSprintTitle", sourceSprintTitle);
			dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
			dataJson.put("sourceTeamTitle", sourceTeamTitle);
			dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
			dataJson.put("dueDate", dueDate);
			dataJson.put("summary", summary);
			dataJson.put("linkType", linkType);
			dataJson.put("reporter", "repoter");
			dataJson.put("sKey", sKey);
			dataJson.put("tKey", tKey.get(index));
			emailsnusername.add(dataJson);
			index++;
		}
		for(Watcher wT : savedLink.getWatcherList()) {
			dataJson = new HashMap<>();
			if(link.getResponsible()!=null) {
				// A watcher whose email equals the responsible user's, ignoring case, gets no
				// email or firstName in the map.
				if(!link.getResponsible().getEmail().equalsIgnoreCase(wT.getUser().getEmail())) {
					dataJson.put("email", wT.getUser().getEmail());
					dataJson.put("firstName", wT.getUser().getEmail());
				}
			}else {
				dataJson.put("email", wT.getUser().getEmail());
				dataJson.put("firstName", wT.getUser().getEmail());
			}
			dataJson.put("sourceItem", sourceItemTitle);
			dataJson.put("targetItem", targetItemTitle.get(index));
			dataJson.put("earlierstatus", savedLink.getWfStatus() != null ? savedLink.getWfStatus() : savedLink.getStatus());
			dataJson.put("newstatus", link.getWfStatus());
			dataJson.put("createdOn", link.getCreatedOn());
			dataJson.put("board", boardTitle);
			dataJson.put("sourceSprintTitle", sourceSprintTitle);
			dataJson.put("targetSprintTitle", targetSprintTitle.get(index));
			dataJson.put("sourceTeamTitle", sourceTeamTitle);
			dataJson.put("targetTeamTitle", targetTeamTitle.get(index));
			dataJson.put("oldResponsible", savedLink.getResponsible().getFullName());
			dataJson.put("newResponsible", link.getResponsible().getFullName());
			dataJson.put("dueDate", dueDate);
			dataJson.put("summary", summary);
			dataJson.put("reporter", "repoter");
			dataJson.put("linkType", linkType);
			dataJson.put("sKey", sKey);
			dataJson.put("tKey", tKey.get(index));	
			emailsnusername.add(dataJson);
			index++;
		}
	
		return emailsnusername;
	}

	/**
	 * Returns the request body with the activities from planService added under activies.
	 */
	@RequestMapping(value = "/search/activities", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object>  getActvities(HttpServletRequest request, @RequestBody String requestPayload){
		Gson g = new Gson();
		TypeToken < HashMap < String, Object >> T = new TypeToken < HashMap < String, Object
						>> () {};
		HashMap < String, Object > reqbody = g.fromJson(requestPayload, T.getType());	
		// page defaults to 0 in the echoed body, while planService receives the raw parameter,
		// which is null when absent.
		if(request.getParameter("page") != null) {
			reqbody.put("page", (request.getParameter("page")));
		}else {
			reqbody.put("page", 0);
		}
		reqbody.put("activies", planService.getActivitiesByTeamAndSprint((String) reqbody.get("searchString"), (String) reqbody.get("boardId"), (String) reqbody.get("teamId"), (String) reqbody.get("sprintId"), (Boolean) reqbody.get("isWebhook"), (Boolean) reqbody.get("isFreshen"), request.getParameter("page")));
		return new ResponseEntity<Object>(reqbody, HttpStatus.OK);
	}

    @RequestMapping(value="/get-itemlink-history/{itemlinkId}/{zoneOffset}",method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getItemLinkHistory(@PathVariable("itemlinkId") String itemlinkId,@PathVariable String zoneOffset) {
       // zoneOffset is the client's offset in minutes from UTC; the list holds one HTML block per
       // change log.
       List<String> historyList = getItemLinkHistoryList(itemlinkId,zoneOffset, false);        
       
       return new ResponseEntity<>((Object)historyList,HttpStatus.OK);
    }

    /**
     * Turns a link's ItemLog records, oldest first, into one HTML block per log listing changes to
     * a fixed set of fields, with values HTML-escaped. With forEmail the header line is left out,
     * each line gets a bullet, and processing stops after the first log whose changes are
     * non-empty.
     */
    public List<String> getItemLinkHistoryList(String itemlinkId, String zoneOffset, Boolean forEmail){
    	 List<String> historyList = new ArrayList<>();
         ObjectMapper mapper = new  ObjectMapper();   
         List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(itemlinkId,"ItemLink");
         // Only these keys produce lines; any other changed field is ignored.
         HashMap<String, Boolean> validFieldsMap = new HashMap<>();
         validFieldsMap.put("type", true);
         validFieldsMap.put("title", true);
         validFieldsMap.put("status", true);
         validFieldsMap.put("wfStatus", true);
         validFieldsMap.put("responsible", true);
         validFieldsMap.put("dueDate", true);
         validFieldsMap.put("raisedOn", true);
         validFieldsMap.put("reporter", true);
         validFieldsMap.put("description", true);
         
         // Display label used at the start of each change line, keyed by field.
         HashMap<String, String> nameForFeilds = new HashMap<>();
         nameForFeilds.put("type", "Type");
         nameForFeilds.put("title", "Title");
         nameForFeilds.put("status", "Status");
         nameForFeilds.put("wfStatus", "Statue");
         nameForFeilds.put("responsible", "Responsible");
         nameForFeilds.put("dueDate", "Target Resolution Date");
         nameForFeilds.put("raisedOn", "Raised On");
         nameForFeilds.put("reporter", "Reporter");
         nameForFeilds.put("description", "Description");
         
         // previousValueMap keeps, per field, the values already seen in earlier logs, so a later
         // change can show what it changed from.
         HashMap<String, ArrayList<String>> previousValueMap = new HashMap<>();
         
         for(ItemLog item : itemList) {
        	 boolean anyActivity = false;
        	 String historyString = "";
        	 String jsonChanges = item.getChanges();
        	 // Logs with no changes, or the empty JSON object, are skipped before the forEmail
        	 // break is reached.
        	 if(jsonChanges == null || jsonChanges.equals("{}")) {
        		 continue;
        	 }
        	 // zoneOffset is added to the log time by hand, so 330 turns 10:00 UTC into 03:30 PM.
        	 Calendar cal = Calendar.getInstance();
        	 cal.setTime(item.getCreatedOn());
        	 cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
        	 // The formatter works in UTC because the offset has already been applied to the time
        	 // itself.
        	 DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        	 dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	 String strDate = dateFormat.format(cal.getTime());
        	 // eventType is capitalised, so CREATED becomes Created, the form getLastHistory1
        	 // compares against.
        	 String eventType = item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
        	 
        	 if(!forEmail) {
        		 historyString +="<div class='nm-dt'> "+StringEscapeUtils.escapeHtml4(eventType)+" by <span class='by'>"+StringEscapeUtils.escapeHtml4(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";	 
        	 }
        	 
	    	 ArrayList<String> historyLogs = new ArrayList<>();
	    	 
	    	 try {
	       			Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
	       			System.err.println(map);
	      			Iterator it =  map.entrySet().iterator();
	      			boolean isFirstMapIter = true;
	      			// statusLogIndex is created per log, so status and wfStatus share a line only
	      			// within the same log.
	      			ArrayList<Integer> statusLogIndex = new ArrayList<>();
	      			while (it.hasNext()) {
	      				Map.Entry pair = (Map.Entry)it.next();
	      				   if(validFieldsMap.get(pair.getKey()) == null) {
	      					   continue;
	      				   }
	      				   anyActivity = true;
	      				   String historyChange = " <div class='line prow '> ";
	      				   if(forEmail) {
	      					 historyChange += "&#8226;    ";
	      				   }
	      				   historyChange +=nameForFeilds.get(pair.getKey());
	      				   // Status-like fields go through getLastHistory1, which returns null
	      				   // when the line was merged into an earlier status line or should be
	      				   // dropped.
	      				   if(pair.getKey().equals("status") || pair.getKey().equals("wfStatus") || pair.getKey().equals("responsible") ||pair.getKey().equals("reporter")) {
	      					 String result = getLastHistory1(historyChange, pair,historyLogs,eventType, previousValueMap,statusLogIndex);
	      					 
	      					 if(result == null) {
	      						 continue;
	      					 }
	      					 
	      					 historyChange = result;
	      					 
	      				 }else {
	      					 String value = (String)pair.getValue();
	      					 // Dates stored in the "MMM d, yyyy H:mm:ss a" form are shown as "d
	      					 // MMM yyyy", day, short month and year.
	      					 if(pair.getKey().equals("dueDate")) {
	      						SimpleDateFormat formatter =  new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
	      						Date parsedDate = null;
	      						try
	      						{
	      							parsedDate = formatter.parse(value);
	      						}
	      						catch(ParseException e)
	      						{
	      							
	      						}
	      						formatter = new SimpleDateFormat("d MMM yyyy");
	      						value = formatter.format(parsedDate);
	      					 }else if(pair.getKey().equals("raisedOn")) {
		      						SimpleDateFormat formatter =  new SimpleDateFormat("MMM d, yyyy H:mm:ss a");
		      						Date parsedDate = null;
		      						try
		      						{
		      							parsedDate = formatter.parse(value);
		      						}
		      						catch(ParseException e)
		      						{
		      							
		      						}
		      						formatter = new SimpleDateFormat("d MMM yyyy");
		      						value = formatter.format(parsedDate);
		      					 }
	      					 historyChange +="<span class='b'> changed to \"" + StringEscapeUtils.escapeHtml4(value) + "\"</span>";
	      				 }
	      				 historyChange += " </div> ";
	      				 historyLogs.add(historyChange);
	      			   }
     			}catch (IOException e){
    						
    			}
	    	  
	    	  // Lines follow the header in map order; a log whose changes hit no listed field adds
	    	  // nothing.
	    	  for(String log : historyLogs) {
	    		  historyString += log;
	    	  }
	    	  if(anyActivity) {
	    		  historyList.add(historyString);
	    	  }
	    	  // With forEmail, only the first log that reaches this point is used.
	    	  if(forEmail) {
	    		  break;
	    	  }
         }
         return historyList;
    }

    /**
     * Builds the " changed ..." text for status, wfStatus, responsible and reporter and records
     * each value in previousValueMap. status is a plain string; the other keys hold objects
     * resolved to a title through getObjectTitle. Returns the finished line, or null when nothing
     * should be added.
     */
    private String getLastHistory1(String historyChange, Map.Entry pair, ArrayList<String> historyLogs, String eventType, HashMap<String, ArrayList<String>> previousValueMap, ArrayList<Integer> statusLogIndex) {
    	
    	
		String key = (String)pair.getKey();
		String value = "";
		if(key.equals("status")) {
			 value = (String)pair.getValue();
		}else {
			@SuppressWarnings("unchecked")
			Map<Object, Object> objectMap = (Map<Object, Object>)pair.getValue();
	        value = getObjectTitle(key, objectMap);
	        
		}
		
		// The value is escaped once here, and the escaped form is what previousValueMap stores for
		// later from-parts.
		value = StringEscapeUtils.escapeHtml4(value);
		String finalString = " changed ";  
		
		// status and wfStatus share one log line; statusLogIndex holds its position in historyLogs
        if(eventType.equals("Created")){
        	finalString +="to \"" + value + "\"";
        	ArrayList<String> previousValues = previousValueMap.get(key);
			if(previousValues == null) {
				previousValues = new ArrayList<>();
				previousValueMap.put(key, previousValues);
			}
			previousValues.add(value);
        	// On Created, the first status-like key opens the line and remembers its index; a
        	// later wfStatus overwrites that same line with its own text and returns null, so the
        	// workflow title replaces the plain status.
        	if(key.equals("status") || key.equals("wfStatus")) {
        		if(statusLogIndex.size() == 0) {
            		historyChange +=finalString;
            		statusLogIndex.add(historyLogs.size());
            	}else {
            		if(key.equals("wfStatus")) {
            			historyChange +=finalString;
            			historyChange += " </div> ";
            			historyLogs.set(statusLogIndex.get(statusLogIndex.size() - 1), historyChange);
            			return null;
            		}
            	}
        	}else {
        		historyChange +=finalString;
        	}
        	
        }else {
        	// On other events, wfStatus shows its last workflow value as the from-part, or the
        	// last plain status when no workflow value was seen; previous "Open" and new "Done"
        	// give changed from "Open" to "Done".
        	if(key.equals("wfStatus")) {
        		 ArrayList<String> previousValues = previousValueMap.get(key);
    			 if(previousValues == null) {
    				previousValues = new ArrayList<>();
    				previousValueMap.put(key, previousValues);
    			 }
        		 if(previousValues.size() > 0) {
        			 finalString += "from \"" + previousValues.get(previousValues.size() - 1) + "\"";
        			 finalString +=" to \"" + value + "\"";
        		 }else {
        			 ArrayList<String> previousValuesStatus = previousValueMap.get("status");
        			 if(previousValuesStatus != null && previousValuesStatus.size() > 0) {
        				 finalString += "from \"" + previousValuesStatus.get(previousValuesStatus.size() - 1) + "\"";
            			 finalString +=" to \"" + value + "\"";
        			 }else {
        				 finalString +="to \"" + value + "\"";
        			 }
        		 }
        		 previousValues.add(value);
        	}else {
        		// Other keys use their own history; the first value seen gives only a to-part.
        		ArrayList<String> previousValues = previousValueMap.get(key);
        		if(previousValues == null) {
        			previousValues = new ArrayList<>();
        			previousValueMap.put(key, previousValues);
        		}
        	    if(previousValues.size() > 0) {
        	    	finalString += "from \"" + previousValues.get(previousValues.size() - 1) + "\"";
        	    	finalString +=" to \"" + value + "\"";
        	    }else {
        	    	finalString +="to \"" + value + "\"";
        	    }
        	    
        	}
        	// Only the first status-like key in a log makes a line; a second one returns null and
        	// is dropped.
        	if(key.equals("status") || key.equals("wfStatus")) {
        		if(statusLogIndex.size() == 0) {
        			historyChange +=finalString;
        			statusLogIndex.add(historyLogs.size());
        		}else {
        			return null;
        		}
        	}else {
        		historyChange +=finalString;
        	}
        }
        return historyChange;
	}

	/**
	 * Finds a field's other value by scanning the logs after the given one, in list order, for the
	 * first that changed the same field, and builds "changed from ... to ...". Logs before the
	 * given one are skipped. Without such a log the text has only the to-part.
	 */
	private String getLastHistory(Map.Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId = "";
		String oldTitle = "";
		String history = " changed ";
		String lastStatus = "";
		String type = (String)mapPair.getKey();
		ObjectMapper mapper = new  ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for(ItemLog itemLog : itemList){
			if(breakLoop) {
        		break;
        	}
			// Scanning starts at the log after the one whose id matches the given log.
			if(itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}else if((startCheck == false)) {
				continue;
			}
        	
        	String jsonChanges = itemLog.getChanges();
        	if(jsonChanges == null)
        		continue;
        	try {
     			Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
     			Iterator it =  map.entrySet().iterator();
     			while (it.hasNext()) {
     				Map.Entry pair = (Map.Entry)it.next();
     				   if(pair.getKey().equals(type)) {
     					  if(type.equals("responsible") || type.equals("reporter")) {
     						Map<Object, Object> map2 = (Map<Object, Object>)pair.getValue();
     						history +="from \"" + StringEscapeUtils.escapeHtml4(getObjectTitle(type, map2)) + "\"";
  						 }else {
  							String value = (String)pair.getValue();
  							history +="from \"" + StringEscapeUtils.escapeHtml4(value) + "\"";
  						 }
     					  breakLoop = true;
     					  break;
     				   }
     			}
     		}catch (IOException e){
     			LOGGER.error(StringUtils.getTraceString(e));
     		}
		}
		
		// responsible, reporter and wfStatus hold objects and are shown by title; other fields are
		// shown as their string value.
		if(type.equals("responsible") || type.equals("reporter")||type.equals("wfStatus")) {
			Map<Object, Object> map2 = (Map<Object, Object>)mapPair.getValue();
			history +=" to \"" + StringEscapeUtils.escapeHtml4(getObjectTitle(type, map2)) + "\"";
		 }else {
			String value = (String)mapPair.getValue();
			history +=" to \"" + StringEscapeUtils.escapeHtml4(value) + "\"";
		 }
				
		return history;
	}

	/**
	 * responsible and reporter resolve the map's id to a user's full name and wfStatus to a status
	 * title; an unknown id or any other key gives null.
	 */
	private String getObjectTitle(String type, Map<Object, Object> map) {
		

		if(type.equals("responsible") || type.equals("reporter")){
			String id = (String)map.get("id");
			User responsible = userRepository.findOne(id);
			if(responsible != null){
				return responsible.getFullName();
			}
		}
		
		if(type.equals("wfStatus")){
			String id = (String)map.get("id");
			Status status = statusRepository.findOne(id);
			if(status != null){
				return status.getTitle();
			}
		}
		
		return null;
	}

    /**
     * Adds a team, new or existing, to a board. A team without an id is saved first; one with an
     * id is looked up. On a board, a team already present stops with reason AlreadyExist;
     * otherwise it is appended to teams and teamSequence and gets one dependency limit per board
     * sprint. Any exception leaves success false.
     */
    @RequestMapping("/team/add")
   	public ResponseEntity<Object> addTeam(@RequestBody HashMap<String, Object> payload) {
   		HashMap<String, Object> responseJson = new HashMap<String, Object>();
   		
   		responseJson.put("success", false);
   		
   		String teamStr = (String) payload.get("team");
   		String metaMap = (String) payload.get("metaMap");
   		String sessionBoardId = (String) payload.get("sessionBoardId");
   		
   		try {
   			ObjectMapper mapper = new ObjectMapper();
   			Team team = mapper.readValue(teamStr, Team.class);   
   			
   			Team savedTeam = null;
   			// newTeam tells the caller whether the team record was created by this request.
   			if (PropertyValidator.isValid(team.getId())) {
   				savedTeam = teamRepository.findOne(team.getId());
   				responseJson.put("newTeam", false);
   			} else {
   				savedTeam = teamRepository.save(team);
   				responseJson.put("newTeam", true);
   			}
   			
   			if (PropertyValidator.isValid(sessionBoardId)) {
   				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
   				List<Team> teams = sessionBoard.getTeams();
   				if(!PropertyValidator.isValid(teams)){
   					teams = new ArrayList<Team>();
   					}
   				// Teams are matched by id, so the same team cannot be placed twice on one board.
   				for(Team t : teams) {
   					if(t.getId().equals(savedTeam.getId())) {
   						responseJson.put("success", false);
   						responseJson.put("reason","AlreadyExist");
   						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
   					}
   				}
   				teams.add(savedTeam);
   				sessionBoard.setTeams(teams);
   				

    			if (!PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
    				String teamSequence[] = new String[1];
    				teamSequence[0] = savedTeam.getId();
    				sessionBoard.setTeamSequence(teamSequence);
    			}else{
    				// ArrayUtils.add with the array length as index appends, so [t1, t2] becomes
    				// [t1, t2, t3].
    				sessionBoard.setTeamSequence(ArrayUtils.add(sessionBoard.getTeamSequence(), sessionBoard.getTeamSequence().length, savedTeam.getId()));
    			}
    			
    			List<TeamSprintDependencyLimit> dependencyLimit = new ArrayList<>();
    			// findOneBySessionId picks one existing limit for the session, and its value seeds
    			// every new record; with no existing record the new ones have no limit.
    			TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
    			for(Container container: sessionBoard.getContainers()){
    				TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
    				teamSprintLimit.setSprintId(container.getId());
    				teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
    				teamSprintLimit.setTeamId(savedTeam.getId());
    				if(oldDependencyLimit != null){
    					teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
    				}
    				dependencyLimit.add(teamSprintLimit);
    			}
    			TeamSprintDependencyLimitRepository.save(dependencyLimit);
    			sessionBoardRepository.save(sessionBoard);
    			responseJson.put("teamSequence", sessionBoard.getTeamSequence());
   			}
   			
   			// The push and success are sent whether or not a board was given.
   			if (PropertyValidator.isValid(savedTeam)) {
				responseJson.put("success", true);
	   			responseJson.put("data", savedTeam);
	   			JSONObject pushJson = new JSONObject();
	   		    try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
   			
   		} catch (Exception e) {
   		}
   		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
   	}

    /**
     * Relays the raw request body to PushSender unchanged and always reports success.
     */
    @RequestMapping("/livestream")
    public ResponseEntity<Object> liveStream(@RequestBody String payload) {
    	HashMap<String, Object> responseJson = new HashMap<String, Object>();
    	PushSender.sendMsg(payload);
    	responseJson.put("success", true);
    	return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Updates title, label, color and sequence of an existing team, each only when a value is
     * given. A body without an id changes nothing and returns success false, as does any
     * exception.
     */
    @RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		responseJson.put("success", false);
		
		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap") ;
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			
			Team savedTeam = null;
			
			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				
				if (PropertyValidator.isValid(team.getTitle())) {
					savedTeam.setTitle(team.getTitle());
				}
				
				if (PropertyValidator.isValid(team.getLabel())) {
					savedTeam.setLabel(team.getLabel());
				}
				
				if (PropertyValidator.isValid(team.getColor())) {
					savedTeam.setColor(team.getColor());
				}
				
				if (PropertyValidator.isValid(team.getSequence())) {
					savedTeam.setSequence(team.getSequence());
				}
				
				savedTeam = teamRepository.save(savedTeam);
				
				// Updating the team title in risk links
				
				List<Risk> riskLinkToBeUpdated = riskRepository.findAll();
				for(Risk risk : riskLinkToBeUpdated){
					boolean found = false;
					List<BoardTeam> boardTeams = risk.getBoardTeams();
					if(boardTeams != null)
					{
						for(BoardTeam bT : boardTeams){
							if(bT.getTeamId().equalsIgnoreCase(team.getId())){
								found = true;
								bT.setTeamTitle(team.getTitle());
							}
						}
						if(found)
							riskRepository.save(risk);
					}
				}
			}
		
			if(PropertyValidator.isValid(savedTeam)){
				JSONObject pushJson = new JSONObject();
		   		try {
					pushJson.put("isTFS", true);
					pushJson.put("metaMap", metaMap);
					PushSender.sendMsg(pushJson.toString());
			   	} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
				
				responseJson.put("success", true);
				responseJson.put("data", savedTeam);
			}
		} catch (Exception e) {
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Removes a team from a board and clears what referred to it there: its ALM team mapping,
	 * dependency limits, its team containers on the board's sprints with the items and links using
	 * them, sync mappers, teamSequence and risk entries for the session. Without a sessionBoardId
	 * nothing changes, yet success true is still returned and pushed.
	 */
	@RequestMapping(value = "/team/delete")
	public ResponseEntity<Object> deleteTeam(@RequestBody final HashMap<String, Object> payload) {
		final HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		final String metaMap = (String) payload.get("metaMap");
		final String teamId = (String) payload.get("teamId");
		final String sessionBoardId = (String) payload.get("sessionBoardId");
		if (PropertyValidator.isValid(sessionBoardId)) {
			
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			TFSAlmConfigurations configurations = null;
			
			if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
				configurations = sessionBoard.getSession().getTfsAlmConfigurations();
				final List<TFSTeamMapping> teamMappings = configurations.getTeamMappings();
				if (PropertyValidator.isValid(teamMappings)) {
					final int teamMappingsLength = teamMappings.size();
					// Only the first mapping for the team is removed, and an emptied mapping list
					// is stored as null.
					for (int i = 0; i < teamMappingsLength; i++) {
						if (teamMappings.get(i).getKendisTeamId().equals(teamId)) {
							teamMappings.remove(i);
							break;
						}
					}

					if (teamMappings.size() == 0) {
						configurations.setTeamMappings(null);
					} else {
						configurations.setTeamMappings(teamMappings);
					}
				}
				
			}
			TeamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
			
			// Team containers are matched by the team and the board's own containers, so the
			// team's cells on other boards are kept.
			final List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository
					.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
			if (PropertyValidator.isValid(teamContainersToBeDeleted)) {
				List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
				if (PropertyValidator.isValid(items)) {
					for (Item item : items) {
						
						// Each item loses the team containers being deleted, matched by id, and
						// all changed items are saved in one call.
						final List<TeamContainer> deletedTCs = new ArrayList<TeamContainer>(); 
						for (final TeamContainer tc : item.getTeamContainers()) {
							final TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(
									lt -> lt.getId().equals(tc.getId()))
									.findAny().orElse(null);
							if(PropertyValidator.isValid(deletedTC)){
								deletedTCs.add(deletedTC);
							}
						}
						
						item.getTeamContainers().removeAll(deletedTCs);
					}
					itemRepository.save(items);
				}

				teamContainerRepository.delete(teamContainersToBeDeleted);
				
				
				final List<String> teamContainerIds = new ArrayList<String>();
				teamContainersToBeDeleted.forEach(teamContainer -> {
					teamContainerIds.add(teamContainer.getId());
				});
				
				// Links touching the deleted team containers on either side are removed from the
				// items holding them and then archived through archiveItemLinks rather than
				// deleted.
				final List<ItemLink> itemLinks = itemLinkRepository
						.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
				if (PropertyValidator.isValid(itemLinks)) {
					items = itemRepository.findByItemLinksIn(itemLinks);
					if (PropertyValidator.isValid(items)) {
						for (int i=0; i<items.size(); i++) {
							final List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
							// deletedItemLinks is the item's own list, so each removal edits that
							// list in place, and j-- rechecks the index the next link shifts into.
							final List<ItemLink> deletedItemLinks = savedItemLinks;							
							for (int j=0; j<savedItemLinks.size(); j++) {
								final int tcIndex = j;
								final ItemLink it = itemLinks.stream()
										.filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
										.findAny().orElse(null);
								if (PropertyValidator.isValid(it)) {
									deletedItemLinks.remove(j);
									// the next link has shifted into index j
									j--;
								}
							}
							items.get(i).setItemLinks(deletedItemLinks);
						}
						itemRepository.save(items);
					}
					KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
				}
			}
			
			// Deleting itemSyncMappers by session board and team
			itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard, new Team(teamId));
			
			// The stub Team carries only the id, so the removal depends on Team.equals matching by
			// id.
			sessionBoard.getTeams().remove(new Team(teamId));
			
			// teamSequence loses the team's id, so [t1, t2, t3] becomes [t1, t3].
			if (PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
				sessionBoard.setTeamSequence(ArrayUtils.remove(sessionBoard.getTeamSequence(),
						ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));				
			}

			// ALM configurations are saved only when the session had them, carrying the mapping
			// edit made above.
			if (configurations != null) {
				tfsAlmConfigurationsRepository.save(configurations);
			}
			
			// Every risk is scanned and loses the board team entries for this session and team;
			// only risks that lost one are saved.
			List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
			
			for(Risk risk : riskLinkToBeDeleted){
				boolean found = false;
				List<BoardTeam> boardTeams = risk.getBoardTeams();
				if(boardTeams != null){
					Iterator<BoardTeam> itr =  boardTeams.iterator();
					while(itr.hasNext()){
						BoardTeam bT =  itr.next();
						if(bT.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bT.getTeamId().equalsIgnoreCase(teamId)){
							itr.remove();
							found = true;
						}
					}
					if(found){
						riskRepository.save(risk);
					}
					
				}
			}
			
			
			sessionBoardRepository.save(sessionBoard);
			responseJson.put("teamSequence", sessionBoard.getTeamSequence());

			piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(), teamId);
		}
		responseJson.put("teamId", teamId);
		responseJson.put("success", true);
		final JSONObject pushJson = new JSONObject();
		try {
			pushJson.put("isTFS", true);
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	//change previous sprints to false and mark current sprint as true 
	@RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> markIPSprint(@PathVariable("boardId")String boardId, @PathVariable("sprintId") String sprintId){
		HashMap<String, Object> responseJson = new HashMap<>();

		if (PropertyValidator.isValid(boardId)) {
			// Every container of the board is cleared and saved first, so at most one stays
			// flagged afterwards; a sprintId of "undefined" or one not on the board leaves none
			// flagged.
			SessionBoard board = customRepository.getSessionBoardbyId(boardId);
			board.getContainers().forEach(container-> {
				container.setIsIPSprint(false);
			});
			containerRepository.save(board.getContainers());
			
			if (PropertyValidator.isValid(sprintId) && !sprintId.equals("undefined")) {
				Container container = board.getContainers().stream()
						.filter(sprint -> sprint.getId().equals(sprintId))
						.findAny().orElse(null);
				if (PropertyValidator.isValid(container)) {
					container.setIsIPSprint(true);
					containerRepository.save(container);
				}
			}
			

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	/**
	 * Updates an existing sprint or creates one on a board. On update, title, label and sequence
	 * change only when given, dates are always overwritten, and risk sprint titles for this
	 * session follow. On create, the container is appended to the board, gets a dependency limit
	 * per board team and a sync mapper per ALM team mapping, and team capacity is updated. Any
	 * exception leaves success false.
	 */
	@RequestMapping(value = "/container/save")
	public ResponseEntity<Object> saveContainer(@RequestBody final HashMap<String, Object> payload) {
		final HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		final String containerStr = (String) payload.get("container");
		final String metaMap = (String) payload.get("metaMap");
		final String sessionBoardId = (String) payload.get("sessionBoardId");

		try {
			if (PropertyValidator.isValid(payload)) {
				final ObjectMapper mapper = new ObjectMapper();
				final Container container = mapper.readValue(containerStr, Container.class);
				Container savedContainer = null;
				if (PropertyValidator.isValid(container.getId())) {
					savedContainer = containerRepository.findOne(container.getId());

					if (PropertyValidator.isValid(container.getTitle())) {
						savedContainer.setTitle(container.getTitle());
					}
					if (PropertyValidator.isValid(container.getLabel())) {
						savedContainer.setLabel(container.getLabel());
					}
					if (PropertyValidator.isValid(container.getSequence())) {
						savedContainer.setSequence(container.getSequence());
					}
					// Start and end dates are copied even when absent, so a request without them
					// clears them.
					savedContainer.setStartDate(container.getStartDate());
					savedContainer.setEndDate(container.getEndDate());

					savedContainer = containerRepository.save(savedContainer);
					
					// Risks are matched by the board's session id and the container id, both
					// ignoring case, and saved only when one of their sprints matched.
					List<Risk> riskLinkToBeUpdated = riskRepository.findAll();
					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
					for(Risk risk : riskLinkToBeUpdated){
						boolean found = false;
						List<BoardSprints> boardSprint = risk.getBoardSprints();
						if(boardSprint != null){
							for(BoardSprints bS : boardSprint){
								if(bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId()) && bS.getSprintId().equalsIgnoreCase(container.getId())){
									bS.setSprintTitle(container.getTitle());
									found = true;
								}
							}
							if(found){
								riskRepository.save(risk);
							}
						}
					}
				} else {

					// A new container is saved before the board refers to it, so it already has an
					// id.
					savedContainer = containerRepository.save(container);
					if (PropertyValidator.isValid(sessionBoardId)) {
						final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
						
						List<Container> containers = sessionBoard.getContainers();
						if (!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<>();
						}
						containers.add(savedContainer);
						
						sessionBoard.setContainers(containers);
						
						sessionBoardRepository.save(sessionBoard);
						Session session = sessionBoard.getSession();
						
						ArrayList<TeamSprintDependencyLimit> dependencyLimit = new ArrayList<TeamSprintDependencyLimit>();
						// As in addTeam, one existing limit's value seeds the new record for each
						// team.
						TeamSprintDependencyLimit oldDependencyLimit = TeamSprintDependencyLimitRepository.findOneBySessionId(sessionBoard.getSession().getId());
						
						for(Team team:sessionBoard.getTeams()) {
							TeamSprintDependencyLimit teamSprintLimit = new TeamSprintDependencyLimit();
							teamSprintLimit.setSprintId(savedContainer.getId());
							teamSprintLimit.setSessionId(sessionBoard.getSession().getId());
							teamSprintLimit.setTeamId(team.getId());
							if(oldDependencyLimit != null){
								teamSprintLimit.setLimit(oldDependencyLimit.getLimit());
							}
							dependencyLimit.add(teamSprintLimit);
						}
						TeamSprintDependencyLimitRepository.save(dependencyLimit);
						
						
						
						TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
						ArrayList<ItemSyncMapper> itemSyncMappers = new ArrayList<ItemSyncMapper>();							
						
						// Each ALM team mapping gets a sync mapper for the new sprint with its
						// create-new flag set, built from stub board, team and container objects
						// holding only ids.
						if(PropertyValidator.isValid(almConfiguration) && PropertyValidator.isValid(almConfiguration.getTeamMappings())){
							for(TFSTeamMapping teamMap: almConfiguration.getTeamMappings()){
								ItemSyncMapper itemSyncMapper = new ItemSyncMapper();
								itemSyncMapper.setCreateNewInJira(true);
								SessionBoard sb = new SessionBoard();
								sb.setId(sessionBoard.getId());
								itemSyncMapper.setSessionBoard(sb);
								Container cont = new Container();
								Team team = new Team();
								team.setId(teamMap.getKendisTeamId());
								cont.setId(savedContainer.getId());
								itemSyncMapper.setContainer(cont);
								itemSyncMapper.setTeam(team);
								itemSyncMapper.setTfsProjectId(teamMap.getTfsProjectTfsId());
								itemSyncMappers.add(itemSyncMapper);
							}
						}
						if(PropertyValidator.isValid(itemSyncMappers)){
							itemSyncMapperRepository.save(itemSyncMappers);
						}
						//update team capacity for the new sprint
						piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);

					}
					responseJson.put("newContainer", true);
				}
				// success and the push follow for both update and create.
				if (PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);
					final JSONObject pushJson = new JSONObject();
					try {
						pushJson.put("isTFS", true);
						pushJson.put("metaMap", metaMap);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}

		} catch (final Exception e) {

		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

    /**
     * Removes a sprint from a board and clears its traces: risk sprint entries for the session,
     * team containers on it and their use in items and links, the container record, sync mappers
     * and dependency limits. success and the push happen only when the board had containers, and
     * any exception leaves success false.
     */
    @RequestMapping("/container/delete")
    public ResponseEntity<Object> deleteContainer(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            if (PropertyValidator.isValid(payload)) {
                String containerStr = (String) payload.get("container");
                String metaMap = (String) payload.get("metaMap");
                String sessionBoardId = (String) payload.get("sessionBoardId");

                ObjectMapper mapper = new ObjectMapper();
                Container container = mapper.readValue(containerStr, Container.class);

                if (PropertyValidator.isValid(container.getId()) && PropertyValidator.isValid(sessionBoardId)) {
                    SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
                    List<Container> containers = sessionBoard.getContainers();
                    if (PropertyValidator.isValid(containers)) {
                        // Containers with the matching id are removed from the board's list, which
                        // is then saved.
                        for (int i = 0; i < containers.size(); i++) {
                            if (containers.get(i).getId().equals(container.getId())) {
                                containers.remove(i);
                            }
                        }
                        sessionBoard.setContainers(containers);
                        sessionBoardRepository.save(sessionBoard);

                        List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
                        for (Risk risk : riskLinkToBeDeleted) {
                            boolean found = false;
                            List<BoardSprints> boardSprint = risk.getBoardSprints();
                            if (boardSprint != null) {
                                Iterator<BoardSprints> itr = boardSprint.iterator();
                                while (itr.hasNext()) {
                                    BoardSprints bS = itr.next();
                                    if (bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId())
                                            && bS.getSprintId().equalsIgnoreCase(container.getId())) {
                                        itr.remove();
                                        found = true;
                                    }
                                }
                                if (found) {
                                    riskRepository.save(risk);
                                }
                            }
                        }

                        // Team containers are found by container id, and items holding any of them
                        // lose those entries.
                        List<TeamContainer> teamContainers = teamContainerRepository.findByContainer_Id(container.getId());
                        if (PropertyValidator.isValid(teamContainers)) {
                            List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);
                            if (PropertyValidator.isValid(items)) {
                                for (int i = 0; i < items.size(); i++) {
                                    List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
                                    // newItemTeamContainers is the item's own list, so removals
                                    // edit it in place, and j-- rechecks the index the next entry
                                    // shifts into.
                                    List<TeamContainer> newItemTeamContainers = itemTeamContainers;
                                    for (int j = 0; j < itemTeamContainers.size(); j++) {
                                        int tcIndex = j;
                                        TeamContainer tc = teamContainers.stream()
                                                .filter(lt -> lt.getId().equals(itemTeamContainers.get(tcIndex).getId()))
                                                .findAny().orElse(null);
                                        if (PropertyValidator.isValid(tc)) {
                                            newItemTeamContainers.remove(j);
                                            j--;
                                        }
                                    }
                                    items.get(i).setTeamContainers(newItemTeamContainers);
                                }
                                itemRepository.save(items);
                            }
                            List<String> teamContainerIds = new ArrayList<>();
                            teamContainers.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
                            // Links touching these team containers on either side are removed from
                            // the items that hold them and archived rather than deleted.
                            List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds, teamContainerIds);
                            if (PropertyValidator.isValid(itemLinks)) {
                                items = itemRepository.findByItemLinksIn(itemLinks);
                                if (PropertyValidator.isValid(items)) {
                                    for (int i = 0; i < items.size(); i++) {
                                        List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
                                        List<ItemLink> deletedItemLinks = savedItemLinks;
                                        for (int j = 0; j < savedItemLinks.size(); j++) {
                                            int tcIndex = j;
                                            ItemLink it = itemLinks.stream()
                                                    .filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId()))
                                                    .findAny().orElse(null);
                                            if (PropertyValidator.isValid(it)) {
                                                deletedItemLinks.remove(j);
                                                j--;
                                            }
                                        }
                                        items.get(i).setItemLinks(deletedItemLinks);
                                    }
                                    itemRepository.save(items);
                                }
                                KendisUtils.archiveItemLinks(itemLinkRepository, itemLinks);
                            }
                            teamContainerRepository.delete(teamContainers);
                        }
                        // The container record goes after its team containers, followed by the
                        // board's sync mappers for it and the session's limits for that sprint.
                        containerRepository.delete(container.getId());
                        itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
                        TeamSprintDependencyLimitRepository.deleteBySessionIdAndSprintId(sessionBoard.getSession().getId(), container.getId());
                        responseJson.put("success", true);
                        responseJson.put("data", container);
                        JSONObject pushJson = new JSONObject();
                        try {
                            pushJson.put("isTFS", true);
                            pushJson.put("metaMap", metaMap);
                            PushSender.sendMsg(pushJson.toString());
                        } catch (JSONException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Copies only status from the request onto the stored board and pushes the change with the
     * board id; no body is returned.
     */
    @RequestMapping(value = "/session/status", method = RequestMethod.POST)
    public void changeSessionStatus(@RequestBody SessionBoard sessionBoard) {
        SessionBoard board = sessionBoardRepository.findOne(sessionBoard.getId());
        board.setStatus(sessionBoard.getStatus());
        sessionBoardRepository.save(board);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Board");
            pushJson.put("boardId", sessionBoard.getId());
            pushJson.put("status", sessionBoard.getStatus());
            pushJson.put("metaMap", sessionBoard.getMetaMap());
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
    }

    /**
     * Every velocity saved here is flagged manualUpdate, and the push carries the id from the
     * saved record, so a new record's id is included.
     */
    @RequestMapping("/save/velocity")
    @ResponseBody
    public ResponseEntity<Object> saveVelocity(@RequestBody TeamSprintVelocity teamSprintVelocity) {
        teamSprintVelocity.setManualUpdate(true);
        TeamSprintVelocity tsv = teamSprintVelocityRepository.save(teamSprintVelocity);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Board");
            pushJson.put("teamSprintVelocityId", tsv.getId());
            pushJson.put("metaMap", teamSprintVelocity.getMetaMap());
            PushSender.sendMsg(pushJson.toString());
        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(tsv, HttpStatus.OK);
    }

    @RequestMapping(value = "/get-conversations/{parentId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getConversationByItemLink(@PathVariable String parentId) {
        ItemLink itemLink = itemLinkRepository.findOne(parentId);
        // Conversations on a link are held as references; their ids are collected and loaded in
        // one query, and a link without any returns an empty list.
        if (PropertyValidator.isValid(itemLink.getConversations())) {
            ArrayList<String> ids = new ArrayList<>();
            itemLink.getConversations().forEach(con -> ids.add(con.getId()));
            List<Conversation> conversations = conversationRepository.findAllByIdIn(ids);
            return new ResponseEntity<>(conversations, HttpStatus.OK);
        } else {
            ArrayList<Conversation> conversations = new ArrayList<>();
            return new ResponseEntity<>(conversations, HttpStatus.OK);
        }
    }

    /**
     * Saves the posted conversations and makes them the link's full conversation list, replacing
     * the previous one; the updated link is returned.
     */
    @RequestMapping(value = "/save-conversations/{parentId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveConversationByItemLink(@PathVariable String parentId,
                                                             @RequestBody List<Conversation> conversations) {
        ItemLink itemLink = itemLinkRepository.findOne(parentId);
        if (PropertyValidator.isValid(conversations)) {
            for (Conversation conv : conversations) {
                if (!PropertyValidator.isValid(conv.getId())) {
                    Pattern p = Pattern.compile("\\[\\-(.*?)\\]");
                    Matcher m = p.matcher(conv.getText());
                    while (m.find()) {
                        ArrayList<String> emails = new ArrayList<String>();
                        emails.add(m.group(1));
                    }
                }
            }
        }

        // The saved list, carrying ids for new conversations, is what the link stores.
        conversations = conversationRepository.save(conversations);
        itemLink.setConversations(conversations);
        itemLinkRepository.save(itemLink);
        itemLink.setConversations(conversations);
        conversations.forEach(con -> con.getUser());
        return new ResponseEntity<>(itemLink, HttpStatus.OK);
    }

    /**
     * Builds an HTML list of dependency details for mail bodies. userType chooses the reporter
     * line: "Responsible" with a Reporter shows it as Responsible, "Reporter" shows the logged-in
     * user's full name, and other values add nothing.
     */
    public String formatedEmailText(String summary, String sTeam, String sSprint, String sTitle, String tTitle,
                                    String tSprint, String tTeam, String LinkType, String newStatus, String Reporter,
                                    String dueDate, String boardName, String userType, String prevStatus,
                                    String oldResponsible, String newResponsible, String sKey, String tKey) {
        // Null keys become empty strings in the Creator and Reciever lines.
        sKey = sKey != null ? sKey : "";
        tKey = tKey != null ? tKey : "";
        String template = "<ul>";
        template += (summary != null) ? "<li>Summary:" + summary + "</li>" : "";
        template += "<li>Creator:" + sTeam + "," + sSprint + "," + sKey + " " + sTitle + "</li>";
        template += "<li>Reciever :" + tTeam + "," + tSprint + "," + tKey + " " + tTitle + "</li>";
        template += "<li>Link Type : " + LinkType + "</li>";
        // With a previous status the line reads "old To new"; otherwise it shows only the new
        // status.
        template += (prevStatus != null) ? "<li>Status :" + prevStatus + " To " + newStatus + "</li>" : "<li>Status :"
                + newStatus + "</li>";
        template += (Reporter != null && userType.equals("Responsible")) ? "<li>Responsible : " + Reporter + "</li>"
                : (userType.equals("Reporter")) ? "<li> Reporter: "
                + UserContextUtil.getUserContext().getLoggedInUser().getFullName() + "</li>" : "";
        // The responsible change line appears only when both old and new names are given.
        template += (oldResponsible != null && newResponsible != null) ? "<li>Responsible :" + oldResponsible
                + " To " + newResponsible + "</li>" : "";
        template += (dueDate != null) ? "<li>Target Resoulation Date :" + dueDate + "</li>" : "";
        template += "<li>Board Name :" + boardName + "</li>";
        template += "</ul>";
        return template;
    }

    /**
     * Chooses greeting and details by action: created, statuschange, removedependency or
     * changeresponsible; any other action gives only the sign-off. statuschange always uses the
     * Reporter variant and includes the earlier status, and only changeresponsible passes the old
     * and new responsible names.
     */
    public String emailText(String action, HashMap<String, Object> mailParam, String UserType) {
        String firstName = (String) mailParam.get("firstName");
        String sourceItem = (String) mailParam.get("sourceItem");
        String targetItem = (String) mailParam.get("targetItem");
        String board = (String) mailParam.get("board");
        String sourceSprintTitle = (String) mailParam.get("sourceSprintTitle");
        String targetSprintTitle = (String) mailParam.get("targetSprintTitle");
        String sourceTeamTitle = (String) mailParam.get("sourceTeamTitle");
        String targetTeamTitle = (String) mailParam.get("targetTeamTitle");
        String newStatus = (String) mailParam.get("newstatus");
        String earlierStatus = (String) mailParam.get("earlierstatus");
        String summary = (String) mailParam.get("summary");
        String linkType = (String) mailParam.get("linkType");
        String dueDate = (mailParam.get("dueDate") != null) ? mailParam.get("dueDate").toString() : null;
        String reporter = (String) mailParam.get("repoter");
        String oldResponsible = (String) mailParam.get("oldResponsible");
        String newResponsible = (String) mailParam.get("newResponsible");
        String sKey = (String) mailParam.get("sKey");
        String tKey = (String) mailParam.get("tKey");
        String text = "";
        String template = "";
        if (action.equals("created")) {
            template = "Hi " + firstName + ",<br/> A new dependency has been reported with the following details, on. <br/>";
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    null, null, sKey, tKey);
        } else if (action.equals("statuschange")) {
            template = "Hi " + firstName + "<br/> The status of the following dependency has been changed";
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, "Reporter",
                    earlierStatus, null, null, sKey, tKey);
        } else if (action.equals("removedependency")) {
            template = "Hi " + firstName + "<br/> The dependency has been deleted by your Kendis board user"
                    + UserContextUtil.getUserContext().getLoggedInUser().getFullName();
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    null, null, sKey, tKey);
        } else if (action.equals("changeresponsible")) {
            template = "Hi " + firstName + "<br/> You’ve been set responsible for the following dependency by the user"
                    + UserContextUtil.getUserContext().getLoggedInUser().getFullName();
            text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
                    targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
                    oldResponsible, newResponsible, sKey, tKey);
        }
        template += text;
        template += "<br/>Sincerely,<br/>Kendis Support";
        return template;
    }

    private void sendItemLinkNotificationEmail(ItemLink itemLink, String action, ArrayList<String> emails) {
        // Null emails means the mail goes only to the logged-in user.
        if (emails == null) {
            emails = new ArrayList<>();
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
            emails.add(contextUser.getEmail());
        }
        HashMap<String, Object> mailParam = new HashMap<String, Object>();
        String mailTitle = "";
        // Only "created" switches to item_link_created_template; every other action uses
        // item_link_template, and an unknown action gets an empty subject.
        String mailTemplate = "item_link_template";
        if (action.equals("created")) {
            mailTitle = "Depedency created";
            mailTemplate = "item_link_created_template";
        } else if (action.equals("status")) {
            mailTitle = "Depedency status changed";
        } else if (action.equals("responsible")) {
            mailTitle = "Depedency owner changed";
        } else if (action.equals("comment")) {
            mailTitle = "New comment added to Depedency";
        } else if (action.equals("tag")) {
            mailTitle = "You are tagged in comment on Depedency";
        } else if (action.equals("resolved")) {
            mailTitle = "Dependency resolved";
        }
        for (String email : emails) {
            mailSender.sendMail(email, mailTitle, mailTemplate, mailParam, true);
        }
    }

    private String tfsToKendisStatusCategory(String tfs) {
        if (tfs.equals("Proposed")) {
            return "ToDo";
        } else if (tfs.equals("In Progress") || tfs.equals("InProgress")) {
            return "InProgress";
        } else if (tfs.equals("Resolved")) {
            return "Done";
        } else if (tfs.equals("Completed")) {
            return "Done";
        } else {
            return "Misc";
        }
    }
}
