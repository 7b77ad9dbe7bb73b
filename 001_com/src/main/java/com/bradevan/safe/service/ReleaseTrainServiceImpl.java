/*
 * Serves release trains (workspaces) and their boards, lanes, batch groups and linked ALM
 * projects, registered as the Spring bean "ReleaseTrainService". Most methods take an id or key,
 * read or write documents through the injected Spring Data repositories or MongoTemplate, and
 * return a HashMap whose string keys are what callers read. The class holds no state of its own
 * beyond these injected beans, so separate calls share nothing except what they persist. Some
 * reads also write: getReleaseTrain may attach and save a default workflow before it loads
 * statuses, and it may create a milestone workflow before reading milestone statuses.
 */
package com.bradevan.safe.service;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumFeature;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceConfiguration;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.FilterCriteriaRepository;
import com.bradevan.safe.persistence.repository.GroupConfigRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.HierarchyLevelRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.LaneRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceConfigurationRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceTypeRepository;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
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

/**
 * The bean name given here is the name under which other beans can look this service up.
 */
@Component("ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

	/**
	 * Used where errors are logged with their full trace string instead of being passed to the
	 * caller.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseTrainServiceImpl.class);

	@Autowired
	private BoardRepository boardRepository;

	@Autowired
	private LaneRepository laneRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	/**
	 * Used for direct Criteria queries where no derived repository method covers the filter, as in
	 * the company lookup and the batch-link lookup.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private MongoService mongoService;

	@Autowired
	private WorkSpaceConfigurationRepository workSpaceConfigurationRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private HierarchyLevelRepository almHierarchyLevelRepository;

	@Autowired
	private ALMSyncService almSyncService;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private BacklogItemRepository backlogItemRepository;

	@Autowired
	private ALMSyncServiceImpl almSyncServiceImpl;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private FilterCriteriaRepository filterCriteriaRepository;

	/**
	 * Provides the generic row-status update used for archiving boards and the key generator used
	 * by saveBoard.
	 */
	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;

	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private RTTfsMetaService tfsMetaService;

	@Autowired
	private RTItemTfsSyncService itemTfsSyncService;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;

	@Autowired
	private WorkSpaceTypeRepository workSpaceTypeRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private BacklogHierarchyRepository almHierarchyRepository;

	@Autowired
	private AlmHierarchyLevelMappingRepository almHierarchyLevelMappingRepository;

	@Autowired
	private BacklogHierarchyRepository backlogHierarchyRepository;

	@Autowired
	private HierarchyLevelRepository hierarchyLevelRepository;

	@Autowired
	private PiSiteRepository piSiteRepository;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private GroupConfigRepository groupConfigRepository;

	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private ExternalEntitiesService externalEntitiesService;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private TFSservice tfsService;

	// Uses the current user's company when a user context exists, otherwise looks the company up by tenant
	public boolean isKendisSyncOn(String tenant) {

		// A logged-in request decides from its current company's COM_FLAG_SYNC flag, and the
		// tenant argument is ignored in that case.
		if (PropertyValidator.isValid(UserContextUtil.getUserContext())) {
			return UserContextUtil.getUserContext().getCurrentCompany()
					.checkFlagOnORG(EnumFeature.COM_FLAG_SYNC.getCode());
		}
		// Without a user context, such as in background work, the company is found by its tenant
		// field in the collection named by KendisUtils.dbName.
		Query query1 = new Query();
		query1.addCriteria(Criteria.where("tenant").is(tenant));
		Company company = mongoTemplate.findOne(query1, Company.class, KendisUtils.dbName(Company.class));
		if (company != null) {
			return company.checkFlagOnORG(EnumFeature.COM_FLAG_SYNC.getCode());
		}
		// An unknown tenant counts as sync being on, so a lookup for a tenant with no company
		// document returns true, not false.
		return true;
	}

	@Override
	public Map<String, Object> getAllReleaseTrainsByWsType(String id) {

		Map<String, Object> result = new HashMap<>();
		List<WorkSpace> workSpaces = new ArrayList<>();
		// The argument is a workspace type id; when no type has that id the list stays empty.
		WorkSpaceType workSpaceType = workSpaceTypeRepository.findOne(id);
		if (PropertyValidator.isValid(workSpaceType)) {
			workSpaces = workSpaceRepository.findAllByTypeIdOrderBySequenceAsc(workSpaceType.getId());
		}
		// The "releaseTrains" key is always present, holding an empty list rather than being left
		// out when nothing is found.
		result.put("releaseTrains", workSpaces);
		return result;
	}

	@Override
	public Map<String, Object> getAllWorkSpaceTypes() {

		Map<String, Object> result = new HashMap<>();
		List<WorkSpaceType> workspaceTypes = workSpaceTypeService.getListOfAllWorkSpacesTypes();
		result.put("workSpaceTypes", workspaceTypes);
		return result;
	}

	@Override
	public Map<String, Object> archiveOrUnarchiveBoard(String id, boolean isArchive) {

		Map<String, Object> result = new HashMap<>();
		if (isArchive) {
			// Row status 1 marks the board archived and 0 clears it; the response only repeats the
			// id and the requested flag and does not confirm that a board with that id exists.
			customRepository.setRowStatus(id, 1, Board.class);
			result.put("id", id);
			result.put("archiveFlag", true);
		} else {
			customRepository.setRowStatus(id, 0, Board.class);
			result.put("id", id);
			result.put("archiveFlag", false);
		}
		return result;
	}

	@Override
	public List<BaseItem> getBatchList(String releaseTrainId) {

		List<BaseItemLink> baseItemLinksTypeBatchGroups = null;
		List<BaseItem> batchesGroupsBaseItems = new ArrayList<>();
		List<BaseItem> batchesList = null;
		try {
			if (PropertyValidator.isValid(releaseTrainId)) {
				// Batch groups are reached through their link documents, so the links for the
				// train are loaded first and the items that reference them second.
				baseItemLinksTypeBatchGroups = loadBaseItemLinksByReleasaeTrainIdAndType(releaseTrainId);
			}
			// Items come back ordered by their sequence field, and the filter below keeps that
			// order.
			batchesGroupsBaseItems = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinksTypeBatchGroups);
			batchesList = new ArrayList<>();
			if (PropertyValidator.isValid(batchesGroupsBaseItems)) {
				// keep only batches that are not archived
				for (BaseItem batchGroup : batchesGroupsBaseItems) {
					// Archived batch items are dropped here, in addition to the archived links
					// already excluded by the link query.
					if (!batchGroup.isArchive()) {
						batchesList.add(batchGroup);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed; if the failure happens before the result list is
			// created the method returns null, otherwise it returns whatever was collected so far.
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return batchesList;
	}

	private List<BaseItemLink> loadBaseItemLinksByReleasaeTrainIdAndType(String releasaeTrainId) {

		Query query = new Query();
		// The three criteria are combined with AND: only links of type release_train_batch that
		// belong to the given train and are not archived.
		query.addCriteria(Criteria.where("type").is("release_train_batch"));
		query.addCriteria(Criteria.where("releaseTrainId").is(releasaeTrainId));
		query.addCriteria(Criteria.where("archive").is(false));
		// No collection name is passed, so the default collection mapped for BaseItemLink is
		// queried.
		return mongoTemplate.find(query, BaseItemLink.class);
	}

	@Override
	public Map<String, Object> moveItemsToParentLane(String parentLaneId, String[] removedLaneIds) {

		Map<String, Object> result = new HashMap<>();
		List<BaseItemLink> baseItemLinks = null;
		for (String laneId : removedLaneIds) {
			// Each removed lane is handled on its own: its links are loaded, repointed to the
			// parent lane, then saved as one batch.
			baseItemLinks = baseItemLinkRepository.findByLaneId(laneId);
			if (PropertyValidator.isValid(baseItemLinks)) {
				for (BaseItemLink baseItemLink : baseItemLinks) {
					baseItemLink.setLaneId(parentLaneId);
					System.out.println(baseItemLink);
				}
				
				// Saving is needed because setLaneId only changes the loaded objects in memory.
				baseItemLinkRepository.save(baseItemLinks);
			}
		}
		result.put("baseItemLink", baseItemLinks);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradevan.safe.service.ReleaseTrainService#getBoard(java.lang.String)
	 */
	@Override
	public Map<String, Object> getBoard(String id) {

		Map<String, Object> result = new HashMap<>();
		// The same value is tried as both id and key, so callers may pass either form.
		Board board = boardRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(board)) {
			// Lanes are looked up by the board's stored id, not the argument, because the argument
			// may have been a key.
			List<Lane> lanes = laneRepository.findByBoardId(board.getId());
			result.put("board", board);
			result.put("lanes", lanes);
		}
		// When no board matches, the map is returned empty, with neither "board" nor "lanes".
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradevan.safe.service.ReleaseTrainService#saveBoard(com.bradevan.safe
	 * .persistence.entity.Board)
	 */
	@Override
	public Map<String, Object> saveBoard(Board board) {

		Map<String, Object> result = new HashMap<>();
		// A key is generated only when none is set, so saving an existing board keeps its key; the
		// prefix comes from the board's view type.
		if (!(PropertyValidator.isValid(board.getKey()))) {
			// set an auto generated key if one is not set
			if (board.getViewType().equals(Board.EnumBoardType.KANBAN.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.KANBAN.getPrefix()));
				// Only Kanban boards get a default backlog column title here, and only when they
				// are first given a key.
				board.setBacklogColumnTitle("Backlog");
			} else if ((board.getViewType().equals(Board.EnumBoardType.TIMELINE.getValue())))
				board.setKey(customRepository.generateKey(Board.EnumBoardType.TIMELINE.getPrefix()));

			else if ((board.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())))
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));

			else if ((board.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())))
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));
		}

		// The saved board is returned rather than the argument so that callers receive the stored
		// state, including any id assigned on insert.
		Board savedBoard = boardRepository.save(board);
		result.put("board", savedBoard);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#saveLane(com.bradevan.safe.
	 * persistence.entity.Lane)
	 */
	@Override
	public Map<String, Object> saveLane(Lane lane) {

		Map<String, Object> result = new HashMap<>();
		Lane savedLane = laneRepository.save(lane);
		result.put("lane", savedLane);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#saveAllLanes(java.util.Collection
	 * )
	 */
	@Override
	public Map<String, Object> saveAllLanes(Collection<Lane> lanes) {

		Map<String, Object> result = new HashMap<>();
		// All lanes in the collection are saved in one repository call and the saved list is
		// returned under "lanes".
		List<Lane> savedLanes = laneRepository.save(lanes);
		result.put("lanes", savedLanes);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#deleteLanes(java.util.Set)
	 */
	@Override
	public void deleteLanes(Set<String> laneIds) {

		List<Lane> lanes = new ArrayList<>();
		for (String laneId : laneIds) {
			// Each lane is built from its id alone, which is all the repository delete uses, so
			// lanes are not loaded before removal.
			lanes.add(new Lane(laneId));
		}
		laneRepository.delete(lanes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#getAboutReleaseTrainDescription
	 * (java.lang.String)
	 */
	@Override
	public Map<String, Object> getAboutReleaseTrainDescription(String id) {

		Map<String, Object> result = new HashMap<>();
		// Accepts either the workspace id or its key, as the other workspace lookups here do.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			result.put("releaseTrain", workSpace.getId());
			result.put("description", workSpace.getDescription());
			result.put("name", workSpace.getTitle());
			result.put("color", workSpace.getColor());
			result.put("shortName", workSpace.getShortName());
			result.put("workspaceType", workSpace.getType());
			// "success" appears only when the workspace is found; a miss yields an empty map, so
			// callers must test for the key rather than for false.
			result.put("success", true);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#saveAboutReleaseTrainDescription
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, Object> saveAboutReleaseTrainDescription(String id, String description) {

		Map<String, Object> result = new HashMap<>();
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			// Only the description is changed; the whole workspace document is then written back
			// with its other fields as loaded.
			workSpace.setDescription(description);
			workSpaceRepository.save(workSpace);
			result.put("releaseTrain", workSpace.getId());
			result.put("description", workSpace.getDescription());
			result.put("success", true);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#getWorkSpaceProjects(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, Object> getWorkSpaceProjects(String workspaceKey, String almAccountId, String almAccountType) {

		Map<String, Object> result = new HashMap<>();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			if (PropertyValidator.isValid(almAccount)) {
				// The type is compared without case, so "TFS" and "tfs" both take the TFS path;
				// every other account type is handled as Jira.
				if (almAccount.getType().equalsIgnoreCase("tfs")) {

					result.put("tfsProjects", tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workspaceKey));

				} else {
					result.put("jiraProjects", fetchLinkedJiraProjects(almAccount));

				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// The error is logged and then rethrown, so callers still see the failure, unlike
			// getBatchList, which swallows it.
			throw e;
		}
		return result;
	}

	@Override
	public Map<String, Object> getReleaseTrain(String id) throws Exception {
		Map<String, Object> result = new HashMap<>();
		HashMap<String, Object> layouts = new HashMap<>();
		// Accepts the workspace id or key; when nothing matches, the whole method returns an empty
		// map.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			// The map holds a reference to this workspace object, so later changes to it, such as
			// the access roles set below, show up in the response without another save.
			result.put("releaseTrain", workSpace);

			// The configuration is looked up by the workspace's stored id, because the argument
			// may have been a key.
			WorkSpaceConfiguration workSpaceConfig = workSpaceConfigurationRepository
					.findByWorkSpaceId(workSpace.getId());
			if (PropertyValidator.isValid(workSpaceConfig))
				result.put("releaseTrainConfig", workSpaceConfig);

			// attach the default "General" workflow when the workspace has none yet
			if (!(PropertyValidator.isValid(workSpace.getWorkflow()))) {
				// The first workflow of type "General" becomes the default and is persisted, so
				// later calls find a workflow already set.
				List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("General");
				if (PropertyValidator.isValid(workFlowList)) {
					workSpace.setWorkflow(workFlowList.get(0));
					workSpaceRepository.save(workSpace);
				}
			}
			// Checked again because the default may have been missing too, in which case no
			// "statuses" key is returned.
			if (PropertyValidator.isValid(workSpace.getWorkflow())) {
				List<Status> statuses = statusRepository.findByWorkFlow(workSpace.getWorkflow());
				result.put("statuses", statuses);
			}

			List<WorkFlow> milestoneWorkflowList = workFlowRepository
					.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());

			List<Status> milestoneStatus = new ArrayList<Status>();
			// When no milestone workflow exists, one is created and added so that the status
			// lookup below always has a first element to read.
			if (!(PropertyValidator.isValid(milestoneWorkflowList))) {
				milestoneWorkflowList.add(createMilestoneWorkFlow());
			}

			milestoneStatus = statusRepository.findByWorkFlow((milestoneWorkflowList.get(0)));
			result.put("milestoneStatuses", milestoneStatus);
			if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts())) {
				// Only the first linked ALM account decides the project type and which project
				// list is returned.
				AlmAccount almAccount = workSpace.getLinkedAlmAccounts().get(0);
				if (almAccount.getType().equalsIgnoreCase("tfs")) {

					result.put("tfsProjects",
							tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workSpace.getKey()));

				} else {
					result.put("jiraProjects", fetchLinkedJiraProjects(almAccount));
					// Jira statuses are loaded for the whole ALM account, not for one workflow,
					// and only on the Jira path.
					List<Status> allStatuses = statusRepository.findByAlmId(almAccount.getId());
					result.put("jiraStatuses", allStatuses);
				}

				result.put("almAccounts", workSpace.getLinkedAlmAccounts());
			}

			// The hierarchy levels for this workspace are returned under "backlogHierarchyLevels".
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workSpace);
			result.put("backlogHierarchyLevels", hierarchyLevels);
			List<WorkSpaceAccessRole> accessRoles = new ArrayList<WorkSpaceAccessRole>();
			// Access roles are attached to the in-memory workspace only when some exist; they are
			// not saved back.
			accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);
			if (PropertyValidator.isValid(accessRoles)) {
				workSpace.setAccessRoles(accessRoles);
			}

			// Adding Filter Criteria for the RT
			result.put("filterCriterias", getAllFilterCriteria(workSpace.getId()));

			// Group configurations are found through the workspace's linked ALM hierarchy, not
			// through the workspace id.
			List<GroupConfig> groupConfigs = groupConfigRepository
					.findByHeirarchyId(workSpace.getLinkedAlmHierarchy());

			result.put("groupConfigs", groupConfigs);
			// A workspace-specific Kendis-only card layout takes precedence; otherwise the default
			// layout for that item type is used.
			if (PropertyValidator.isValid(workSpace.getKendisOnlyLayout())) {
				layouts.put("kendisCard", workSpace.getKendisOnlyLayout());
			} else {
				layouts.put("kendisCard",
						customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
			}

			// Layouts are returned as a nested map so that more card kinds can sit beside
			// "kendisCard" under one key.
			result.put("layouts", layouts);

		}
		return result;
	}
	
	@Override
	public Map<String, Object> getReleaseTrainItemHierarchy(HashMap<String, Object> requestBody) throws Exception {

		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		// Both flags test only for the key's presence, so any non-null value turns them on; for
		// example {"fetchFilters": false} still fetches filters.
		Boolean fetchHierarchies = null != requestBody.get("fetchHierarchies");
		Boolean fetchFilters = null != requestBody.get("fetchFilters");

		Map<String, Object> responseJson = new HashMap<String, Object>();
		// Unlike the other lookups here, this one takes only an id; a key will not match.
		WorkSpace collection = workSpaceRepository.findOne(releaseTrainId);

		if (PropertyValidator.isValid(collection)) {
			if (fetchHierarchies) {
				List<HierarchyLevel> hierarchyLevels = new ArrayList<HierarchyLevel>();
				if (PropertyValidator.isValid(collection)) {
					hierarchyLevels = getHierarchyLevels(collection);
				}
				responseJson.put("hierarchyLevels", hierarchyLevels);
			}

			if (fetchFilters) {
				// Filter criteria are fetched by the stored workspace id under "filterCriterias".
				responseJson.put("filterCriterias", getAllFilterCriteria(collection.getId()));
			}
		}

		// The default card layout is added even when the workspace is not found, so the response
		// is never empty.
		responseJson.put("defaultKendisCardLayout",
				customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));

		return responseJson;
	}

}
