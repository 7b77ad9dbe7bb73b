package com.bradevan.safe.service;

import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.enums.EnumFeature;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Board;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.FilterCriteria;
import com.bradevan.safe.persistence.entity.Lane;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmHierarchyLevelMappingRepository;
import com.bradevan.safe.persistence.repository.BacklogHierarchyRepository;
import com.bradevan.safe.persistence.repository.BacklogItemRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.BoardRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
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
import java.util.Iterator;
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

@Component(value = "ReleaseTrainService")
public class ReleaseTrainServiceImpl implements ReleaseTrainService {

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
	private CompanyRepository companyRepository;

	@Autowired
	private TFSservice tfsService;

	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	private static int ORG_VIEW_TRIAL_DAYS = 15;
	/**
	 * Uses the company in the current user context when there is one, and looks up the company by
	 * tenant only when there is none. The tenant argument is ignored whenever the context supplies
	 * a company.
	 */
	public boolean isKendisSyncOn(String tenant) {
		if (PropertyValidator.isValid(UserContextUtil.getUserContext()) && UserContextUtil.getUserContext().getCurrentCompany() != null) {
			return UserContextUtil.getUserContext().getCurrentCompany().checkFlagOnORG(EnumFeature.COM_FLAG_SYNC.getCode());
		} else {
			Query query1 = new Query();
			query1.addCriteria(Criteria.where("tenant").is(tenant));
			Company company = mongoTemplate.findOne(query1, Company.class, KendisUtils.dbName(Company.class));
			if (company != null) {
				return company.checkFlagOnORG(EnumFeature.COM_FLAG_SYNC.getCode());
			}
		}
		// Reached only when there is no usable user context and no company stored for the tenant,
		// so sync counts as on by default.
		return true;
	}

	@Override
	public Map<String, Object> getAllReleaseTrainsByWsType(String id) {
		Map<String, Object> result = new HashMap<>();
		List<WorkSpace> workSpaces = new ArrayList<WorkSpace>();
		WorkSpaceType workSpaceType = workSpaceTypeRepository.findOne(id);
		// An unknown type id still returns the "releaseTrains" key, holding an empty list.
		if(PropertyValidator.isValid(workSpaceType)) {
			workSpaces = workSpaceRepository.findAllByTypeIdOrderBySequenceAsc(workSpaceType.getId());
		}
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
			// Row status 1 marks the board archived and 0 marks it active again. The response
			// echoes the id and the flag that was applied.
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
				baseItemLinksTypeBatchGroups = loadBaseItemLinksByReleasaeTrainIdAndType(releaseTrainId);
			}

			// If releaseTrainId is missing, the link list is still null at this point and is
			// passed to the repository as is.
			batchesGroupsBaseItems = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinksTypeBatchGroups);
			batchesList = new ArrayList<>();
			if (PropertyValidator.isValid(batchesGroupsBaseItems)) {
				for (BaseItem batchGroup : batchesGroupsBaseItems) {
					// Archived batch items are dropped even when their link is not archived.
					if(!batchGroup.isArchive()) {
						batchesList.add(batchGroup);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown. If the repository call fails, batchesList has
			// not been created yet, so the caller gets null instead of an empty list.
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return batchesList;

	}

	private List<BaseItemLink> loadBaseItemLinksByReleasaeTrainIdAndType(String releasaeTrainId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("type").is("release_train_batch"));
		query.addCriteria(Criteria.where("releaseTrainId").is(releasaeTrainId));
		// Only links of type "release_train_batch" that belong to this release train and are not
		// archived are returned.
		query.addCriteria(Criteria.where("archive").is(false));
		return mongoTemplate.find(query, BaseItemLink.class);
	}

	@Override
	public Map<String, Object> moveItemsToParentLane(String parentLaneId, String[] removedLaneIds) {
		Map<String, Object> result = new HashMap<>();
		List<BaseItemLink> baseItemLinks = null;

		for (String laneId : removedLaneIds) {
			baseItemLinks = baseItemLinkRepository.findByLaneId(laneId);
			if (PropertyValidator.isValid(baseItemLinks)) {
				for (BaseItemLink baseItemLink : baseItemLinks) {
					baseItemLink.setLaneId(parentLaneId);
					System.out.println(baseItemLink);
				}
				baseItemLinkRepository.save(baseItemLinks);
			}

		}

		// baseItemLinks is overwritten on each pass of the loop. The result therefore holds only
		// the links of the last removed lane, which may be empty or null, and not every link that
		// was moved.
		result.put("baseItemLink", baseItemLinks);
		return result;
	}

	@Override
	public Map<String, Object> getBoard(String id) {
		Map<String, Object> result = new HashMap<>();

		// The same value is tried as both id and key. Lanes are then fetched by the board's real
		// id, because the argument may have been a key. An empty map means no board was found.
		Board board = boardRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(board)) {
			List<Lane> lanes = laneRepository.findByBoardId(board.getId());
			result.put("board", board);
			result.put("lanes", lanes);
		}

		return result;
	}

	@Override
	public Map<String, Object> saveBoard(Board board) {
		Map<String, Object> result = new HashMap<>();
		if (!PropertyValidator.isValid(board.getKey())) {
			// Key generation runs only when the board has no key yet, and then viewType must be
			// non-null. A view type that matches none of the branches leaves the key empty.
			if (board.getViewType().equals(Board.EnumBoardType.KANBAN.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.KANBAN.getPrefix()));
				board.setBacklogColumnTitle("Backlog");
			} else if (board.getViewType().equals(Board.EnumBoardType.TIMELINE.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.TIMELINE.getPrefix()));
			} else if (board.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));
			} else if (board.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
				// OKR roadmaps share the ROADMAP key prefix. There is no separate OKR prefix.
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));
			}

		}

		// Runs before the board save so that the filter criteria id the board refers to already
		// exists as a stored document.
		persistAlmFilterCriteriaIfNeeded(board);
		Board savedBoard = (Board) this.boardRepository.save(board);
		result.put("board", savedBoard);

		return result;
	}

	private void persistAlmFilterCriteriaIfNeeded(Board board) {
		if (board.getFilterCriteria() != null
				&& PropertyValidator.isValid(board.getFilterCriteria().getId())) {
			// A board without a workspace passes a null workspace id, and the overload then saves
			// nothing.
			String workspaceId = board.getWorkSpace() != null ? board.getWorkSpace().getId() : null;
			persistAlmFilterCriteriaIfNeeded(board.getFilterCriteria().getId(), workspaceId);
		}
	}

	@Override
	public void persistAlmFilterCriteriaIfNeeded(String filterCriteriaId, String workspaceId) {
		try {
			// Only ids with the "alm-" prefix are built from workspace ALM filters. Any other id
			// is left alone.
			if (PropertyValidator.isValid(filterCriteriaId) && filterCriteriaId.startsWith("alm-")) {
				FilterCriteria existing = filterCriteriaRepository.findOne(filterCriteriaId);
				// An already stored criteria is never overwritten. Without a workspace id there
				// are no ALM filters to match against, so nothing is saved.
				if (existing == null && PropertyValidator.isValid(workspaceId)) {
					WorkSpace workspace = workSpaceRepository.findOne(workspaceId);
					if (workspace != null && workspace.getAlmFilters() != null) {
						// Save the first workspace ALM filter whose synthetic id matches the requested one
						for (ALMFilter almFilter : workspace.getAlmFilters()) {
							FilterCriteria syntheticFilter = buildSyntheticAlmFilter(almFilter, workspaceId);
							if (syntheticFilter != null && filterCriteriaId.equals(syntheticFilter.getId())) {
								filterCriteriaRepository.save(syntheticFilter);
								LOGGER.debug("Persisted ALM filter criteria: " + filterCriteriaId);
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so saveBoard still saves the board when this step
			// fails.
			LOGGER.error("Error persisting ALM filter criteria: " + StringUtils.getTraceString(e));
		}
	}

	@Override
	public Map<String, Object> saveLane(Lane lane) {
		Map<String, Object> result = new HashMap<>();
		Lane savedLane = (Lane) this.laneRepository.save(lane);
		result.put("lane", savedLane);
		return result;
	}

	@Override
	public Map<String, Object> saveAllLanes(Collection<Lane> lanes) {
		Map<String, Object> result = new HashMap<>();
		List<Lane> savedLanes = this.laneRepository.save(lanes);
		result.put("lanes", savedLanes);
		return result;
	}

	@Override
	public void deleteLanes(Set<String> laneIds) {
		List<Lane> lanes = new ArrayList<>();
		for(String laneId : laneIds){
			// Lanes are deleted through stub objects that carry only their id, so they are not
			// loaded first.
			lanes.add( new Lane(laneId));
		}
		this.laneRepository.delete(lanes);
	}

	@Override
	public Map<String, Object> getAboutReleaseTrainDescription(String id) {
		Map<String, Object> result = new HashMap<>();
		// id may be either the workspace id or its key. When nothing matches, the map is empty and
		// has no "success" entry.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);

		if (PropertyValidator.isValid(workSpace)) {
			result.put("releaseTrain", workSpace.getId());
			result.put("description", workSpace.getDescription());
			result.put("name", workSpace.getTitle());
			result.put("color", workSpace.getColor());
			result.put("shortName", workSpace.getShortName());
			result.put("workspaceType", workSpace.getType());
			result.put("success", true);

		}
		return result;
	}

	@Override
	public Map<String, Object> saveAboutReleaseTrainDescription(String id, String description) {
		Map<String, Object> result = new HashMap<>();
		// The description is saved only when the workspace exists. Otherwise nothing is written
		// and the map stays empty.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);

		if (PropertyValidator.isValid(workSpace)) {
			workSpace.setDescription(description);
			workSpaceRepository.save(workSpace);

			result.put("releaseTrain", workSpace.getId());
			result.put("description", workSpace.getDescription());
			result.put("success", true);
		}
		return result;
	}

	@Override
	public Map<String, Object> getWorkSpaceProjects(String workspaceKey, String almAccountId,
			String almAccountType) {
		Map<String, Object> result = new HashMap<>();
		try {
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			if (PropertyValidator.isValid(almAccount)) {
				// The match on "tfs" ignores case, and every other account type is treated as
				// Jira. getType() must be non-null.
				if (almAccount.getType().equalsIgnoreCase("tfs")) {
					result.put("tfsProjects", this.tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workspaceKey));
				} else {
					result.put("jiraProjects", this.fetchLinkedJiraProjects(almAccount));
				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			// The exception is logged and then rethrown, so unlike the other methods here the
			// caller sees the failure.
			throw e;
		}
		return result;
	}

}
