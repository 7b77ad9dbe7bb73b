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

	protected Item savedItem = null;
	protected Item item = null;

	/**
	 * <pre>
	 * get Default StateScheme method
	 * </pre>
	 * 
	 * @return StateScheme
	 */
	private StateScheme getDefaultStateScheme() {

		StateScheme defaultStateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
		return defaultStateScheme;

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
			LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
	}
}
