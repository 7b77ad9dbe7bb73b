/*
 * Spring service behind the collection (workspace) screens: it reads and writes workspaces,
 * boards, lanes, filter criteria, hierarchy levels, milestones and PI board items in MongoDB,
 * through repositories and MongoTemplate, and returns plain string-keyed maps that callers
 * serialize. A second strand syncs Jira backlog items. fetchJiraItems takes a time-bounded lock
 * and calls onJiraSync, which uses setLevelMeta to build per-collection level metadata, walks the
 * hierarchy levels with paged JQL searches, then saves statuses, parent-child links and board tags
 * (addBoardsInMap). The onJiraSyncWhbhook entry points reuse the same ResyncParamsVO state holder
 * and setLevelMeta for single issues. A third strand mirrors locally created backlog items onto PI
 * board items and back (saveBacklogItemToPi, savePiItemToBackLog), while most TFS work is handed
 * to the TFS meta and item sync services.
 */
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
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BacklogSettings;
import com.bradevan.safe.persistence.entity.GroupConfig;
import com.bradevan.safe.persistence.entity.HierarchyLevel;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.WorkSpaceConfiguration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.stream.Collectors;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.enums.EnumBaseItemTypes;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.AlmHierarchyLevelMapping;
import com.bradevan.safe.persistence.entity.BacklogHierarchy;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.JiraProjectIssueTypes;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.util.Comparator;
import java.util.UUID;
import org.bson.types.ObjectId;
import com.google.common.collect.Lists;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.vos.BacklogItemVO;
import com.bradevan.safe.vos.ResyncParamsVO;
import java.util.Arrays;
import com.google.gson.Gson;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.alm.jira.bo.JiraFilter;
import com.bradevan.safe.alm.jira.bo.JiraIssue2;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.JiraIssueType;
import com.bradevan.safe.alm.jira.bo.JiraSearch2;
import com.bradevan.safe.persistence.entity.BacklogMappingLinks;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import org.springframework.data.mongodb.core.query.Update;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.CriteriaRule;
import com.bradevan.safe.utils.PushSender;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.json.JSONObject;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.exception.KendisException;
import com.bradevan.safe.persistence.entity.BoardConfiguration;
import java.util.regex.Pattern;
import org.json.JSONArray;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.bradevan.safe.enums.EnumWorkSpaceType;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ItemRestriction;
import com.bradevan.safe.persistence.entity.PiSite;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.UserCompany;
import java.util.stream.IntStream;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.BaseEntity;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import org.springframework.security.core.context.SecurityContextHolder;
import com.bradevan.safe.vos.MilestoneLinkedItemView;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.springframework.data.domain.Sort;
import static com.bradevan.safe.utils.PropertyValidator.parseDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.persistence.entity.TFSItemLinkType;
import java.util.Calendar;
import com.bradevan.safe.utils.AlmUtils;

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

	/**
	 * Same repository type as hierarchyLevelRepository below; both names are used in this class
	 * and they reach the same level documents.
	 */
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

	/**
	 * Concrete sync service injected next to the almSyncService interface; onJiraSync calls
	 * setupMetaForResync through this one, while the webhook paths call it through the interface.
	 */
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
	/**
	 * Same repository type as backlogHierarchyRepository below; both names read and write the same
	 * hierarchy documents.
	 */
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

	/**
	 * Number of days startOrgTrail adds to the current time when it opens a trial, so a trial
	 * started at time T expires at T plus 15 days.
	 */
	private static int ORG_VIEW_TRIAL_DAYS = 15;
	/**
	 * The company flag is read from the request's user context when one is present; without a
	 * context or company, the Company document is looked up by tenant instead. When neither source
	 * yields a company the method returns true, so callers such as addBoardsInMap go ahead by
	 * default.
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
		return true;
	}

	/**
	 * An unknown type id leaves the list empty, so "releaseTrains" is always present in the
	 * result, holding workspaces of the type in ascending sequence order or nothing.
	 */
	@Override
	public Map<String, Object> getAllReleaseTrainsByWsType(String id) {
		Map<String, Object> result = new HashMap<>();
		List<WorkSpace> workSpaces = new ArrayList<WorkSpace>();
		WorkSpaceType workSpaceType = workSpaceTypeRepository.findOne(id);
		if(PropertyValidator.isValid(workSpaceType)) {
			workSpaces = workSpaceRepository.findAllByTypeIdOrderBySequenceAsc(workSpaceType.getId());
		}
		result.put("releaseTrains", workSpaces);
		return result;
	}

	@Override
	public Map<String, Object> getAllWorkSpaceTypes() {
		// Wraps the type list from workSpaceTypeService under the single key "workSpaceTypes".
		Map<String, Object> result = new HashMap<>();
		List<WorkSpaceType> workspaceTypes = workSpaceTypeService.getListOfAllWorkSpacesTypes();
		result.put("workSpaceTypes", workspaceTypes);
		return result;
	}

	/**
	 * Archiving only flips the row status (1 archived, 0 active); the board document is kept, and
	 * the reply echoes the id with the flag that was applied.
	 */
	@Override
	public Map<String, Object> archiveOrUnarchiveBoard(String id, boolean isArchive) {
		Map<String, Object> result = new HashMap<>();
		if (isArchive) {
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
			// With a blank releaseTrainId the link list stays null and is passed to the repository
			// as is.
			if (PropertyValidator.isValid(releaseTrainId)) {
				baseItemLinksTypeBatchGroups = loadBaseItemLinksByReleasaeTrainIdAndType(releaseTrainId);
			}

			batchesGroupsBaseItems = baseItemRepository.findByBaseItemLinksInOrderBySequenceAsc(baseItemLinksTypeBatchGroups);
			// The result list is created only after the repository lookup, so an exception in that
			// lookup is logged and the method returns null rather than an empty list.
			batchesList = new ArrayList<>();
			if (PropertyValidator.isValid(batchesGroupsBaseItems)) {
				for (BaseItem batchGroup : batchesGroupsBaseItems) {
					if(!batchGroup.isArchive()) {
						batchesList.add(batchGroup);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return batchesList;

	}

	/**
	 * All three criteria must match: link type release_train_batch, the given collection id, and
	 * archive false.
	 */
	private List<BaseItemLink> loadBaseItemLinksByReleasaeTrainIdAndType(String releasaeTrainId) {
		Query query = new Query();
		query.addCriteria(Criteria.where("type").is("release_train_batch"));
		query.addCriteria(Criteria.where("releaseTrainId").is(releasaeTrainId));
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

		// The variable is overwritten on every loop pass, so the reply holds only the links of the
		// last lane processed, or null when removedLaneIds is empty.
		result.put("baseItemLink", baseItemLinks);
		return result;
	}

	@Override
	public Map<String, Object> getBoard(String id) {
		Map<String, Object> result = new HashMap<>();

		// The same value is tried as id and as key; lanes are then loaded by the board's real id,
		// so a lookup by key still finds them.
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
		// Only boards without a key get one: the prefix depends on the view type, and OKR_ROADMAP
		// boards share the ROADMAP prefix. Boards with any other view type are saved without a
		// key, and only Kanban boards get the "Backlog" column title.
		if (!PropertyValidator.isValid(board.getKey())) {
			if (board.getViewType().equals(Board.EnumBoardType.KANBAN.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.KANBAN.getPrefix()));
				board.setBacklogColumnTitle("Backlog");
			} else if (board.getViewType().equals(Board.EnumBoardType.TIMELINE.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.TIMELINE.getPrefix()));
			} else if (board.getViewType().equals(Board.EnumBoardType.ROADMAP.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));
			} else if (board.getViewType().equals(Board.EnumBoardType.OKR_ROADMAP.getValue())) {
				board.setKey(customRepository.generateKey(Board.EnumBoardType.ROADMAP.getPrefix()));
			}

		}

		// A synthetic ALM filter referenced by the board is stored before the board itself, so the
		// board's filter reference points at a saved FilterCriteria document.
		persistAlmFilterCriteriaIfNeeded(board);
		Board savedBoard = this.boardRepository.save(board);
		result.put("board", savedBoard);

		return result;
	}

	private void persistAlmFilterCriteriaIfNeeded(Board board) {
		// Runs only when the board carries a filter with an id; a board without a workspace passes
		// a null workspace id, which the overload below treats as nothing to do.
		if (board.getFilterCriteria() != null
				&& PropertyValidator.isValid(board.getFilterCriteria().getId())) {
			String workspaceId = board.getWorkSpace() != null ? board.getWorkSpace().getId() : null;
			persistAlmFilterCriteriaIfNeeded(board.getFilterCriteria().getId(), workspaceId);
		}
	}

	@Override
	public void persistAlmFilterCriteriaIfNeeded(String filterCriteriaId, String workspaceId) {
		try {
			if (PropertyValidator.isValid(filterCriteriaId) && filterCriteriaId.startsWith("alm-")) {
				FilterCriteria existing = filterCriteriaRepository.findOne(filterCriteriaId);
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
			LOGGER.error("Error persisting ALM filter criteria: " + StringUtils.getTraceString(e));
		}
	}

	@Override
	public Map<String, Object> saveLane(Lane lane) {
		Map<String, Object> result = new HashMap<>();
		// Saves the lane as given and returns the repository's copy under "lane".
		Lane savedLane = this.laneRepository.save(lane);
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

	/**
	 * Lanes are deleted by id through Lane stubs that carry only the id, so no lane documents are
	 * read first.
	 */
	@Override
	public void deleteLanes(Set<String> laneIds) {
		List<Lane> lanes = new ArrayList<>();
		for(String laneId : laneIds){
			lanes.add( new Lane(laneId));
		}
		this.laneRepository.delete(lanes);
	}

	@Override
	public Map<String, Object> getAboutReleaseTrainDescription(String id) {
		Map<String, Object> result = new HashMap<>();
		// Accepts an id or a key; "success" and the other keys appear only when a workspace is
		// found, so an unknown id yields an empty map.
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
		// Only the description is changed before the whole workspace is saved again; an unknown id
		// or key returns an empty map.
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
			// An account typed "tfs" in any case returns the TFS projects linked to workspaceKey;
			// every other type is treated as Jira and returns the account's backlog projects. An
			// unknown account id gives an empty map, and exceptions are logged and rethrown.
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			if (PropertyValidator.isValid(almAccount)) {
				if (almAccount.getType().equalsIgnoreCase("tfs")) {
					result.put("tfsProjects", this.tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workspaceKey));
				} else {
					result.put("jiraProjects", this.fetchLinkedJiraProjects(almAccount));
				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
		return result;
	}


	@Override
	public Map<String, Object> getReleaseTrain(String id) throws Exception {
		Map<String, Object> result = new HashMap<>();
		// config json object empty by defualt
		HashMap<String, Object> layouts = new HashMap<>();
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(id, id);
		if (PropertyValidator.isValid(workSpace)) {
			// The workspace object put here is changed later in this method (workflow, access
			// roles), and those changes show up in the response because the map holds the same
			// reference.
			result.put("releaseTrain", workSpace);
			// retrieve workspaceconfig and add to result
			WorkSpaceConfiguration workSpaceConfig = workSpaceConfigurationRepository
					.findByWorkSpaceId(workSpace.getId());
			if (PropertyValidator.isValid(workSpaceConfig)) {
				result.put("releaseTrainConfig", workSpaceConfig);
			}

			// The first "General" workflow is assigned and saved, so later reads of this workspace
			// skip this branch.
			if (!PropertyValidator.isValid(workSpace.getWorkflow())) {
				List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType("General");
				if (PropertyValidator.isValid(workFlowList)) {
					workSpace.setWorkflow(workFlowList.get(0));
					workSpaceRepository.save(workSpace);
				}
			}
			if (PropertyValidator.isValid(workSpace.getWorkflow())) {
				List<Status> statuses = statusRepository.findByWorkFlow(workSpace.getWorkflow());
				result.put("statuses", statuses);
			}

			// set milestone status

			List<WorkFlow> milestoneWorkflowList = workFlowRepository
					.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
			List<Status> milestoneStatus = new ArrayList<>();
			// With no milestone workflow stored, createMilestoneWorkFlow saves a default one and
			// it is appended to the list, so get(0) below always has a workflow.
			if (!PropertyValidator.isValid(milestoneWorkflowList)) {
				milestoneWorkflowList.add(createMilestoneWorkFlow());
			}
			milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
			result.put("milestoneStatuses", milestoneStatus);

			// Only the first linked ALM account decides which project and status lists are
			// returned; all linked accounts are still listed under "almAccounts".
			if (PropertyValidator.isValid(workSpace.getLinkedAlmAccounts())) {
				AlmAccount almAccount = workSpace.getLinkedAlmAccounts().get(0);
				if (almAccount.getType().equalsIgnoreCase("tfs")) {
					result.put("tfsProjects",
							tfsMetaService.fetchLinkedTfsProjects(almAccount.getId(), workSpace.getKey()));
				} else {
					result.put("jiraProjects", fetchLinkedJiraProjects(almAccount));
					List<Status> allStatuses = statusRepository.findByAlmId(almAccount.getId());
					result.put("jiraStatuses", allStatuses);
				}
				result.put("almAccounts", workSpace.getLinkedAlmAccounts());
			}

			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workSpace);
			result.put("backlogHierarchyLevels", hierarchyLevels);

			List<WorkSpaceAccessRole> accessRoles = new ArrayList<>();
			// The roles are attached to the workspace already in the result instead of being
			// returned under a key of their own.
			accessRoles = workSpaceAccessRoleRepository.findByWorkSpace(workSpace);

			if (PropertyValidator.isValid(accessRoles)) {
				workSpace.setAccessRoles(accessRoles);
			}
			result.put("filterCriterias", getAllFilterCriteria(workSpace.getId()));

			// Group configurations are looked up by the workspace's linked hierarchy id, so
			// collections sharing a hierarchy share these groups.
			List<GroupConfig> groupConfigs = groupConfigRepository.findByHeirarchyId(workSpace.getLinkedAlmHierarchy());
			result.put("groupConfigs", groupConfigs);
			// The workspace's own card layout is used when set; otherwise the default layout for
			// the card item type is fetched.
			if (PropertyValidator.isValid(workSpace.getKendisOnlyLayout())) {
				layouts.put("kendisCard", workSpace.getKendisOnlyLayout());
			} else {
				layouts.put("kendisCard",
						customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
			}
			result.put("layouts", layouts);

			/** Getting defualt Dependecy workflow if not already created **/
			WorkFlow dependencyWorkflow = null;
			// The first stored Dependency workflow is used; when none exists, tfsService creates
			// the default one.
			List<WorkFlow> workFlowList = workFlowRepository
					.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
			if (PropertyValidator.isValid(workFlowList)) {
				dependencyWorkflow = workFlowList.get(0);
			} else {
				dependencyWorkflow = tfsService.createDefaultDependencyWorkflow();
			}
			List<Status> dependencyStatuses = statusRepository.findByWorkFlow(dependencyWorkflow);

			/** Sorting the statuses of workflow using sequence **/
			List<Status> sortedStatuses = new ArrayList<>();
			Map<String, Status> sortedStatusesMap = new HashMap<>();

			// statusSequence is a comma-separated list of status ids. With statuses s1, s2, s3 and
			// the sequence "s3,s1" the result is [s3, s1]: statuses left out of the sequence are
			// dropped and ids without a matching status are skipped. Without a sequence the
			// repository order is kept.
			if (PropertyValidator.isValid(dependencyWorkflow.getStatusSequence())) {
				String[] sortedStatusIds = dependencyWorkflow.getStatusSequence().split(",");
				for (Status status : dependencyStatuses) {
					sortedStatusesMap.put(status.getId(), status);
				}
				for (String statusId : sortedStatusIds) {
					Status status = sortedStatusesMap.get(statusId);
					if (status != null) {
						sortedStatuses.add(status);
					}
				}
				dependencyWorkflow.setStatuses(sortedStatuses);
			} else {
				dependencyWorkflow.setStatuses(dependencyStatuses);
			}
			result.put("dependencyWorkflow", dependencyWorkflow);
		}
		return result;
	}

	@Override
	public Map<String, Object> getReleaseTrainItemHierarchy(HashMap<String, Object> requestBody) throws Exception {
		// Both fetch flags are presence checks: any non-null value, even false, turns them on, so
		// {"fetchHierarchies": false} still returns the levels.
		String releaseTrainId = (String) requestBody.get("releaseTrainId");
		Boolean fetchHierarchies = null != requestBody.get("fetchHierarchies");
		Boolean fetchFilters = null != requestBody.get("fetchFilters");
		Map<String, Object> responseJson = new HashMap<>();
		WorkSpace collection = workSpaceRepository.findOne(releaseTrainId);
		// The default card layout below is added even when no workspace matches, so the reply is
		// never empty.
		if (PropertyValidator.isValid(collection)) {
			if (fetchHierarchies) {
				List<HierarchyLevel> hierarchyLevels = new ArrayList<>();
				if (PropertyValidator.isValid(collection)) {
					hierarchyLevels = getHierarchyLevels(collection);
				}
				responseJson.put("hierarchyLevels", hierarchyLevels);
			}
			if (fetchFilters) {
				responseJson.put("filterCriterias", getAllFilterCriteria(collection.getId()));
			}
		}
		responseJson.put("defaultKendisCardLayout",
				customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
		return responseJson;
	}

	@Override
	public Map<String, Object> fetchBacklogItemsSettings(Map<String, String> requestBody) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();

		// Extract the releaseTrainId and hierarchyLevelId from the request body
		String releaseTrainId = requestBody.get("releaseTrainId");
		String hierarchyLevelId = requestBody.get("hierarchyLevelId");

		// Each failure stage adds its own "error" text, but a workspace with no backlog settings
		// map at all returns an empty map with no error.
		if (PropertyValidator.isValid(releaseTrainId) && PropertyValidator.isValid(hierarchyLevelId)) {
			// Fetch the workspace using releaseTrainId
			WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);

			if (PropertyValidator.isValid(workSpace)) {
				// Fetch the backlog settings from the workspace's backlog settings map
				HashMap<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();
				if (PropertyValidator.isValid(backlogSettingsMap)) {
					// Fetch the backlog settings for the given hierarchyLevelId
					BacklogSettings backlogSettings = backlogSettingsMap.get(hierarchyLevelId);
					if (PropertyValidator.isValid(backlogSettings)) {
						// Add the backlog items columns if available
						if (PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
							responseJson.put("backlogItemColumns", backlogSettings.getBackLogItemsColumns());
						}
						// Add the default filter criteria if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())) {
							FilterCriteria defaultFilterCriteria = filterCriteriaRepository
									.findOne(backlogSettings.getDefaultFilterId());
							if (PropertyValidator.isValid(defaultFilterCriteria)) {
								responseJson.put("defaultFilterCriteria", defaultFilterCriteria);
							}
						}
						// Add the default project if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultProject())) {
							responseJson.put("defaultProject", backlogSettings.getDefaultProject());
						}
						// Add the default item type if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultItemType())) {
							responseJson.put("defaultItemType", backlogSettings.getDefaultItemType());
						}
						// Add the default status if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultStatus())) {
							responseJson.put("defaultStatus", backlogSettings.getDefaultStatus());
						}
						// Add the default jira field if available
						if (PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
							responseJson.put("defaultJiraFields", backlogSettings.getDefaultJiraFields());
						}
						if (PropertyValidator.isValid(backlogSettings.getItemRestrictions())) {
							responseJson.put("restrictedProjectsAndIssueTypes", backlogSettings.getItemRestrictions());
						}
						// The restriction flag is always returned once settings exist for the
						// level, even when no restrictions are stored.
						responseJson.put("isRestrictionApplied", backlogSettings.isRestrictionApplied());
					} else {
						responseJson.put("error", "Settings not found for the specified hierarchy level.");
					}
				}
			} else {
				responseJson.put("error", "Workspace not found.");
			}
		} else {
			responseJson.put("error", "Invalid releaseTrainId or hierarchyLevelId.");
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> fetchFiltersByHierarchyLevel(String releaseTrainId, Integer hierarchyLevel)
			throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		// Only stored filter criteria are returned; the synthetic ALM filters that
		// getAllFilterCriteria adds are not part of this list, and "filterCriterias" is absent
		// when none match.
		List<FilterCriteria> filterCriteriaList = filterCriteriaRepository.findByReleaseTrainIdAndLevel(releaseTrainId,
				hierarchyLevel);
		if (PropertyValidator.isValid(filterCriteriaList)) {
			responseJson.put("filterCriterias", filterCriteriaList);
		}
		return responseJson;
	}

	@Override
	public Map<String, Object> getItemBreadCrumbs(String releaseTrainId, String itemId) throws Exception {
		List<Map<String, String>> breadCrumbs = new ArrayList<>();

		// Start the breadcrumb generation with the specific itemId
		generateBreadCrumbs(itemId, releaseTrainId, breadCrumbs);

		// Reverse the list to display the breadcrumbs from root to child
		Collections.reverse(breadCrumbs);

		Map<String, Object> response = new HashMap<>();
		response.put("breadCrumbs", breadCrumbs);
		return response;
	}

	// Private helper method to recursively generate breadcrumbs
	private void generateBreadCrumbs(String itemId, String releaseTrainId, List<Map<String, String>> breadCrumbs) {
		// Fetch the current item from the repository
		BacklogItem currentItem = backlogItemRepository.findById(itemId);
		// A missing item ends the walk, so a parent id that no longer resolves yields a trail that
		// starts at the last item found.
		if (!PropertyValidator.isValid(currentItem)) {
			return; // Stop if the item doesn't exist
		}

		String iconUrl = "";
		// The icon comes from fields.itemTypeIcon first, then from almFields.issuetype.iconUrl,
		// and is an empty string when neither is set.
		if (PropertyValidator.isValid(currentItem.getFields().get("itemTypeIcon"))) {
			iconUrl = (String) currentItem.getFields().get("itemTypeIcon");
		} else {
			Map<String, Object> almfields = currentItem.getAlmFields();

			if (PropertyValidator.isValid(almfields.get("issuetype"))) {
				Map<String, Object> issuetype = ((Map<String, Object>) almfields.get("issuetype"));
				if (PropertyValidator.isValid(issuetype.get("iconUrl"))) {
					iconUrl = (String) issuetype.get("iconUrl");
				}
			}
		}

		Map<String, String> itemDetails = new HashMap<>();
		itemDetails.put("key", currentItem.getKendisKey());
		itemDetails.put("title", currentItem.getTitle());
		itemDetails.put("id", currentItem.getId());
		itemDetails.put("almKey", currentItem.getAlmKey());
		itemDetails.put("almUrl", currentItem.getUrl());
		itemDetails.put("itemTypeIcon", iconUrl);
		// The level is added only when the item has a relation to this collection.
		if (PropertyValidator.isValid(currentItem.getArtRelationMap())
				&& PropertyValidator.isValid(currentItem.getArtRelationMap().get(releaseTrainId))) {
			itemDetails.put("level", String
					.valueOf(currentItem.getArtRelationMap().get(releaseTrainId).getBacklogLevel()));
		}

		// Add the current item details to the breadCrumbs list

		breadCrumbs.add(itemDetails);

		// Recursively traverse upwards to the parent (if exists)
		if (currentItem.getParentRelationMap().containsKey(releaseTrainId)
				&& !currentItem.getParentRelationMap().get(releaseTrainId).isEmpty()) {
			// Only the first parent link in this collection is followed when an item has several.
			String parentItemId = currentItem.getParentRelationMap().get(releaseTrainId).get(0).getBacklogItemId()
					.toString(); // Fetch first parent if multiple

			if (PropertyValidator.isValid(parentItemId)) {
				generateBreadCrumbs(parentItemId, releaseTrainId, breadCrumbs); // Recursive call to get the parent's parents
			}
		}
	}

	@Override
	public Map<String, Object> getReleaseTrainPiBoards(String id) {
		Map<String, Object> result = new HashMap<>();
		// Only sessions with row status 0 are read; both keys are added only when at least one
		// session board exists, so sessions without boards produce an empty map.
		WorkSpace workSpace = workSpaceRepository.findOne(id);
		if (PropertyValidator.isValid(workSpace)) {
			List<Session> sessions = sessionRepository.findPiBoardsByWorkSpaceAndRowStatus(workSpace, 0);
			List<String> sessionsIds = sessions.stream().map(Session::getId).collect(Collectors.toList());
			List<SessionBoard> sessionBoards = new ArrayList<>();
			sessionBoards = sessionBoardRepository.findBySessionIdIn(sessionsIds);
			if (PropertyValidator.isValid(sessionBoards)) {
				result.put("sessions", sessions);
				result.put("sessionBoards", sessionBoards);
			}
		}
		return result;
	}

	// Aggregates everything (sessions & boards) in one response for the whole hierarchy
	@Override
	public Map<String, Object> getReleaseTrainPiBoardsTree(String id, String itemId) {
		Map<String, Object> result = new HashMap<>();
		WorkSpace root = workSpaceRepository.findOne(id);
		// An unknown root id returns an empty map with none of the keys below.
		if (!PropertyValidator.isValid(root)) {
			return result;
		}

		// Walk the collection hierarchy downward from the root (linkedWorkSpaces edges)
		List<WorkSpace> tree = new ArrayList<>();
		// Breadth-first walk: a workspace's children are the non-archived, row-status-0 workspaces
		// whose linkedWorkSpaces contains its id. The visited set adds each workspace once even
		// when reachable along several paths: if root A links B and C and both link D, D is queued
		// once.
		Set<String> visited = new HashSet<>();
		java.util.ArrayDeque<WorkSpace> queue = new java.util.ArrayDeque<>();
		queue.add(root);
		visited.add(root.getId());

		while (!queue.isEmpty()) {
			WorkSpace ws = queue.poll();
			tree.add(ws);
			List<WorkSpace> kids = workSpaceRepository.findByLinkedWorkSpacesContainsAndArchiveFalseAndRowStatus(ws.getId(), 0);
			for (WorkSpace k : kids) {
				if (k != null && !visited.contains(k.getId())) {
					visited.add(k.getId());
					queue.add(k);
				}
			}
		}

		// Group PI boards per collection node
		List<Map<String, Object>> collections = new ArrayList<>();
		List<Session> allSessions = new ArrayList<>();
		List<SessionBoard> allBoards = new ArrayList<>();
		Set<String> sessionIdsInTree = new HashSet<>();
		// One entry per workspace in the walk order; a workspace without sessions skips the board
		// query and gets an empty board list.
		for (WorkSpace ws : tree) {
			List<Session> sessions = sessionRepository.findPiBoardsByWorkSpaceAndRowStatus(ws, 0);
			List<String> sessionIds = sessions.stream().map(Session::getId).collect(Collectors.toList());
			List<SessionBoard> boards = sessionIds.isEmpty() ? new ArrayList<>() : sessionBoardRepository.findBySessionIdIn(sessionIds);

			Map<String, Object> entry = new HashMap<>();
			entry.put("id", ws.getId());
			entry.put("key", ws.getKey());
			entry.put("title", ws.getTitle());
			entry.put("sessions", sessions);
			entry.put("sessionBoards", boards);
			collections.add(entry);

			allSessions.addAll(sessions);
			allBoards.addAll(boards);
			sessionIdsInTree.addAll(sessionIds);
		}

		// Boards linked to the item that live in a collection OUTSIDE this hierarchy
		// are returned as a separate, labelled group
		if (PropertyValidator.isValid(itemId)) {
			try {
				// Board relations of the item whose session lies outside the walked tree are
				// gathered into one extra group with the fixed id "__linked-elsewhere__". Session
				// ids that no longer resolve are dropped, and any failure here only logs a warning
				// while the tree result is still returned.
				BacklogItem item = backlogItemRepository.findById(itemId);
				if (item != null && item.getBoardRelations() != null) {
					List<String> linkedSessionIds = new ArrayList<>();
					for (BaseItemLink link : item.getBoardRelations()) {
						String sid = link != null ? link.getSessionId() : null;
						if (sid != null && !sessionIdsInTree.contains(sid)) {
							linkedSessionIds.add(sid);
						}
					}
					if (!linkedSessionIds.isEmpty()) {
						List<Session> extraSessions = new ArrayList<>();
						for (String sid : linkedSessionIds) {
							Session s = sessionRepository.findById(sid);
							if (s != null) {
								extraSessions.add(s);
							}
						}
						List<String> extraIds = extraSessions.stream().map(Session::getId).collect(Collectors.toList());
						List<SessionBoard> extraBoards = extraIds.isEmpty() ? new ArrayList<>()
								: sessionBoardRepository.findBySessionIdIn(extraIds);
						if (!extraSessions.isEmpty()) {
							Map<String, Object> entry = new HashMap<>();
							entry.put("id", "__linked-elsewhere__");
							entry.put("key", null);
							entry.put("title", "Other Collections");
							entry.put("sessions", extraSessions);
							entry.put("sessionBoards", extraBoards);
							collections.add(entry);

							allSessions.addAll(extraSessions);
							allBoards.addAll(extraBoards);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.warn("getReleaseTrainPiBoardsTree: failed to enrich with linked-elsewhere boards for item {}", itemId);
			}
		}

		// The flat lists also include the sessions and boards of the extra outside group.
		result.put("collections", collections);
		// flat aggregates across all collections
		result.put("sessions", allSessions);
		result.put("sessionBoards", allBoards);
		return result;
	}

	@Override
	public Map<String, Object> fetchBacklogItemByKey(HashMap<String, Object> params) {
		Map<String, Object> result = new HashMap<>();

		String itemKey = null;
		String releaseTrainId = null;

		if (params.containsKey("itemKey")) {
			itemKey = (String) params.get("itemKey");
		}
		if (PropertyValidator.isValid(itemKey)) {

			// The key is uppercased before lookup, so "abc-12" finds an item stored as "ABC-12".
			Optional<BacklogItem> backlogItemOptional = backlogItemRepository.findByKendisKey(itemKey.toUpperCase());

			if (backlogItemOptional.isPresent()) {
				BacklogItem backlogItem = backlogItemOptional.get();
				if (params.containsKey("releaseTrainId")) {
					releaseTrainId = (String) params.get("releaseTrainId");
				} else {
					Map<String, BaseItemLink> artRelations = backlogItem.getArtRelationMap();
					// Without a releaseTrainId, the first key yielded by the item's art relation
					// map is used, when the map has any.
					if (PropertyValidator.isValid(artRelations) && !artRelations.isEmpty()) {
						releaseTrainId = artRelations.keySet().iterator().next();
					}
				}
				// The workspace is resolved by id or key and added only when found; the item is
				// returned either way.
				if (PropertyValidator.isValid(releaseTrainId)) {

					WorkSpace workSpace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
					if (PropertyValidator.isValid(workSpace)) {
						result.put("releaseTrain", workSpace);
					}
				}

				// Reading this can create and save the default milestone workflow when none
				// exists, and its statuses are returned under "statuses".
				List<WorkFlow> milestoneWorkflowList = workFlowRepository
						.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
				List<Status> milestoneStatus = new ArrayList<>();
				if (!PropertyValidator.isValid(milestoneWorkflowList)) {
					milestoneWorkflowList.add(createMilestoneWorkFlow());
				}
				milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));
				result.put("statuses", milestoneStatus);

				result.put("backlogItem", backlogItem);
			} else {
				result.put("error", "No Backlog Item Found");
			}
		} else {
			result.put("error", "Invalid Item Key");
		}

		return result;
	}

	/**
	 * 
	 * get solution boards for a workspace
	 * 
	 * @param workspaceId
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	@Override
	public Map<String, Object> getReleaseTrainSolutionBoards(String workspaceId) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		// Creator values are matched against both email and username, but the name map is keyed by
		// each user's email.
		WorkSpace workSpace = workSpaceRepository.findOne(workspaceId);
		HashMap<String, Object> fullNames = new HashMap<>();
		if (PropertyValidator.isValid(workSpace)) {
			// Only boards with row status 0 are listed; an unknown workspace gives an empty map.
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpaceAndRowStatus(workSpace, 0);
			
			List<String> userEmails = new ArrayList<>();
			boards.forEach(sb -> userEmails.add(sb.getCreatedBy()));
			
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);
			for (User user : users) {
				fullNames.put(user.getEmail(), user.getFullName());
			}
			response.put("boards", boards);
			response.put("fullNameMap", fullNames);
		}
		
		return response;
	}

	@Override
	public Map<String, Object> getReleaseSolutionBoardsAndPiBoards(String workSpaceId) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		// Accepts an id or a key. Solution boards are not filtered by row status here, while
		// sessions are limited to row status 0 and projected to title and id.
		WorkSpace workSpace = workSpaceRepository.findByIdOrKey(workSpaceId, workSpaceId);
		
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpace(workSpace);
			Query query = new Query();
			query.addCriteria(Criteria.where("workSpace").is(workSpace));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.fields().include("title").include("id");

			List<Session> sessions = mongoTemplate.find(query, Session.class);
			response.put("sessions", sessions);
			response.put("solutionBoards", boards);
		}

		return response;
	}

	@SuppressWarnings({ "unused" })
	@Override
	public Map<String, Object> getReleaseSolutionBoardsAndPiBoardsByKey(String workSpaceKey) throws Exception {

		Map<String, Object> response = new HashMap<>();
		
		// Same result as the method above, but the workspace is looked up by key only.
		WorkSpace workSpace = workSpaceRepository.findByKey(workSpaceKey);
		
		if (PropertyValidator.isValid(workSpace)) {
			List<SolutionBoard> boards = solutionBoardRepository.findByWorkSpace(workSpace);
			Query query = new Query();
			query.addCriteria(Criteria.where("workSpace").is(workSpace));
			query.addCriteria(Criteria.where("rowStatus").is(0));
			query.fields().include("title").include("id");

			List<Session> sessions = mongoTemplate.find(query, Session.class);
			response.put("sessions", sessions);
			response.put("solutionBoards", boards);
		}
		return response;
	}

	@SuppressWarnings("unused")
	@Override
	public Map<String, Object> getReleaseTrainKanbanBoards(Map<String, Object> params) throws Exception {

		// "viewType" is required by the switch below. "level", when present, must be a numeric
		// string: a non-numeric string throws NumberFormatException and a non-String value throws
		// ClassCastException.
		String id = (String) params.get("id");
		String viewType = (String) params.get("viewType");
		Boolean isArchive = (Boolean) params.get("isArchive");
		if (isArchive == null)
			isArchive = false;
		
		Integer level = null;
		if(params.containsKey("level")) {
			level = Integer.parseInt((String) params.get("level"));
		}
		
		Map<String, Object> response = new HashMap<>();
		

		// OKR_ROADMAP boards may belong to an objective custom view instead of a workspace, so
		// they take a separate path; every other view type is read per workspace.
		switch (viewType) {
		case "OKR_ROADMAP":
			String context = (String) params.get("context");
			handleOkrRoadmapViewType(id, response, context);
			break;

		default:
			handleDefaultViewType(id, viewType, isArchive, level, response);
			break;
		}

		return response;
	}

	private void handleOkrRoadmapViewType(String id, Map<String, Object> response, String context) {
		// With context "ObjCustomView" (any case) the id names an objective custom view and its
		// OKR roadmap boards of any row status are returned; otherwise the id names a workspace
		// and only row-status-0 boards are returned.
		if ("ObjCustomView".equalsIgnoreCase(context)) {
			ObjectiveCustomView objCustomView = objectiveCustomViewRepository.findOne(id);
			if (PropertyValidator.isValid(objCustomView)) {
				List<Board> boards = boardRepository.findByObjectiveCustomViewAndViewType(objCustomView,
						"OKR_ROADMAP");
				response.put("boards", boards);
			}

		} else {
			WorkSpace workSpace = workSpaceRepository.findOne(id);
			if (PropertyValidator.isValid(workSpace)) {
				List<Board> boards = boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, "OKR_ROADMAP",
						0);
				response.put("boards", boards);
			}
		}
	}

	private void handleDefaultViewType(String id, String viewType, Boolean isArchive, Integer level, Map<String, Object> response) throws Exception {
		
		Map<String, Object> fullNames = new HashMap<>();
		List<String> userEmails = new ArrayList<>();
		
		WorkSpace workSpace = workSpaceRepository.findOne(id);
		if (PropertyValidator.isValid(workSpace)) {

			// isArchive picks archived boards (row status 1) or active ones (row status 0).
			List<Board> boards = isArchive.booleanValue()
					? boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 1)
					: boardRepository.findByWorkSpaceAndViewTypeAndRowStatus(workSpace, viewType, 0);
					

			// When a level is given, boards without a level or with a different one are dropped;
			// the comparison is exact Integer equality.
			if (level != null) {
				Integer finalLevel = level;
				boards = boards.stream().filter(board -> board.getLevel() != null && board.getLevel().equals(finalLevel)).collect(Collectors.toList());
			}
			
			for (Board board : boards) {
				userEmails.add(board.getCreatedBy());
			}
			List<User> users = userRepository.findByEmailInOrUserNameIn(userEmails, userEmails);
			for (User user : users) {
				fullNames.put(user.getEmail(), user.getFullName());
			}

			// Both keys are added only when at least one board remains, so a filtered-out list
			// produces an empty map.
			if (PropertyValidator.isValid(boards)) {
				response.put("boards", boards);
				response.put("fullNameMap", fullNames);
			}
		}
	}

	/**
	 * get list of all teams belongs to the ART
	 * 
	 * @param workspaceId
	 */
	@Override
	public Map<String, Object> getReleaseTrainTeams(String workspaceId) {
		
		Map<String, Object> response = new HashMap<>();
		
		try {

			// Accepts an id or a key; exceptions are logged and an empty or partial map is
			// returned.
			WorkSpace currentWorkspace = workSpaceRepository.findByIdOrKey(workspaceId, workspaceId);
			if (PropertyValidator.isValid(currentWorkspace)) {

				List<WorkSpace> workSpaceList = new ArrayList<>();
				// A WorkSpace stub holding only the resolved id is used for the team query, so the
				// caller's key or id form does not matter.
				workSpaceList.add(new WorkSpace(currentWorkspace.getId()));

				List<Team> teams = teamRepository.findByWorkSpacesIn(workSpaceList);
				if (PropertyValidator.isValid(teams)) {
					response.put("teams", teams);
				}
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return response;
	}

	@Override
	public void savePushResponseInFile(String requestId, Map<String, Object> responseJson, boolean completed) throws Exception {
		
		// Each call writes a new PushResponse, so a reply sent in parts, as fetchMeta does,
		// becomes several records for the same requestId, the last one with completed set to true.
		PushResponse pushResponse = new PushResponse();
		pushResponse.setRequestId(requestId);
		pushResponse.setResponseCompleted(completed);

		// save object to file
		String fileReferenceKey = UUID.randomUUID().toString();
		// The serialized JSON is stored by MongoSyncUtils under a random UUID key; the
		// PushResponse keeps only that key, the request id, the completion flag and the content
		// type.
		pushResponse.setFileReferenceKey(fileReferenceKey);
		
		ObjectMapper mapper = new ObjectMapper();
		// Null values are left out of the stored JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		MongoSyncUtils.storeData(fileReferenceKey, mapper.writeValueAsString(responseJson), mongoConfig);

		pushResponse.setContentType("JSON");

		pushResponseRepository.save(pushResponse);
	}

	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public void fetchMeta(Map<String, Object> argResponseJson, String artId, String workFlowId, String requestId){
		
		// Streams collection meta to the client in parts stored under requestId: boards
		// (sessions), teams, containers, solution boards, Jira issue types, and finally batches
		// with completed=true. Every exception is caught and logged, so the completed part is
		// written only when all earlier steps succeed.
		try {

			// Expects the map returned by getReleaseTrain, from which the "almAccounts" and
			// "jiraProjects" entries are read.
			List<AlmAccount> alms = (List<AlmAccount>)argResponseJson.get("almAccounts");
			
			
			Map<String, Object> response = new HashMap<>();
			// The same response map is reused for each part, so "metaMap" travels with every part,
			// and keys set for one part stay until overwritten.
			response.put("metaMap", "{}");

			
			// The tenant comes from the request's user context, so this method needs a user
			// context with a current company.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			Query query = new Query();
			query.addCriteria(Criteria.where("archive").is(false));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			query.addCriteria(Criteria.where("rowStatus").is(0));

			Criteria workflow = null;
			
			// construct workflow search
			if(workFlowId != null){
				// The workflow criterion matches sessions whose item workflow and sub-item
				// workflow both reference workFlowId.
				workflow =new Criteria().andOperator(Criteria.where("itemWorkFlow.$id").is(new ObjectId(workFlowId)),
										             Criteria.where("subItemWorkFlow.$id").is(new ObjectId(workFlowId)));
			}
			
			
			// include almAccount for sessions
			if(PropertyValidator.isValid(alms)) {
				// With linked accounts, sessions are matched when they reference any Jira or TFS
				// ALM configuration of those accounts. Both kinds of configuration id go into one
				// list that is tested against both reference fields.
				List<AlmConfigurations> jiraConfigs = almConfigurationsRepository.findByAlmAccountIn(alms);
				List<TFSAlmConfigurations> tfsConfigs = tfsAlmConfigurationsRepository.findByAlmAccountIn(alms);
				ArrayList<ObjectId> almConfigIds = new ArrayList<>();			
		
				if(PropertyValidator.isValid(tfsConfigs)){
					for(TFSAlmConfigurations almConfig:tfsConfigs){
						almConfigIds.add(new ObjectId(almConfig.getId()));
					}
				}
				
				if(PropertyValidator.isValid(jiraConfigs)){
					for(AlmConfigurations almConfig:jiraConfigs){
						almConfigIds.add(new ObjectId(almConfig.getId()));
					}
				}

				// With a workflow id, sessions matching the workflow criterion are also included
				// through the same OR.
				Criteria criteria = null;
				if(workflow == null){
					criteria =new Criteria().orOperator(Criteria.where("almConfigurations.$id").in(almConfigIds),
				             Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
				
				}else{
					criteria =new Criteria().orOperator(workflow,
				             Criteria.where("almConfigurations.$id").in(almConfigIds),
				             Criteria.where("tfsAlmConfigurations.$id").in(almConfigIds));
				}
				query.addCriteria(criteria);
			}else {
				// Without linked accounts, sessions of this workspace are used, plus workflow
				// matches when a workflow id is given.
				if(workFlowId == null) {
					query.addCriteria(Criteria.where("workSpace.$id").is(new ObjectId(artId)));
				}else {
					Criteria criteria =new Criteria().orOperator(Criteria.where("workSpace.$id").is(new ObjectId(artId)),workflow);					
					query.addCriteria(criteria);
				}
					
			}
			
			
			// Only these fields are read; the loop below copies them and turns each DBRef into an
			// {id} object with a string id.
			query.fields().include("id");
			query.fields().include("title");
			query.fields().include("prefix");
			query.fields().include("prefixColor");
			query.fields().include("activeSessionBoard");
			query.fields().include("workSpace");
			query.fields().include("itemWorkFlow");
			query.fields().include("subItemWorkFlow");
			
			// The raw driver cursor is read oldest updatedOn first.
			DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("session")
					.find(query.getQueryObject())
					.sort(new BasicDBObject("updatedOn", 1));

			List<DBObject>allItems=dbCursorPrefix.toArray();
			ArrayList<DBObject>allSessions=new ArrayList<DBObject>();
			
			
			if (PropertyValidator.isValid(allItems)) {
				
				for(DBObject session:allItems){
					
					DBObject session1=new BasicDBObject();
					session1.put("id",String.valueOf(session.get("_id")));
					session1.put("title",session.get("title"));
					session1.put("prefix",session.get("prefix"));
					session1.put("prefixColor",session.get("prefixColor"));
					session1.put("activeSessionBoard",session.get("activeSessionBoard"));
					
					if(session.containsField("workSpace")){
						DBRef ref=(DBRef)session.get("workSpace");
						session1.put("workSpace",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
	
					
					if(session.containsField("itemWorkFlow")){
						DBRef ref=(DBRef)session.get("itemWorkFlow");
						session1.put("itemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
					
					if(session.containsField("subItemWorkFlow")){
						DBRef ref=(DBRef)session.get("subItemWorkFlow");
						session1.put("subItemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));
					}
					
					allSessions.add(session1);
				}
				
			}
			
	
			response.put("property","boards");
			response.put("groupBy","activeSessionBoard");
			response.put("data",allSessions);
			savePushResponseInFile(requestId, response,false);
			
			
			

	
			// Every session's active board id is parsed as an ObjectId hex string to load the
			// boards.
			List<ObjectId>ids=new ArrayList<ObjectId>();
			List<String>tids=new ArrayList<String>();
			for(DBObject session:allSessions){
				ids.add(new ObjectId((String)session.get("activeSessionBoard")));
			}

			List<DBObject> list=null;
			// A failed board lookup falls back to an empty list so the later parts are still sent.
			try {
				list=customRepositoryImpl.getByObjectId(ids, SessionBoard.class);
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				list = new ArrayList<>();
			}		
			
			ids=new ArrayList<ObjectId>();
			
			List<Container>allContainers=new ArrayList<Container>();
			ids=new ArrayList<ObjectId>();
				
			// From each active board, team ids and container ids are gathered; each container is
			// tagged with its board id so the client can group containers per board. Both arrays
			// are read as present on every board document.
			for (DBObject dbo : list) {
				
				String boardId = String.valueOf(dbo.get("_id"));
				
				List<DBRef> list2 = (List<DBRef>) dbo.get("teams");
				for (DBRef ref : list2) {
					tids.add(String.valueOf(ref.getId()));
				}
				
				list2 = (List<DBRef>) dbo.get("containers");
				List<String>boardContainerIds = new ArrayList<String>();
				for (DBRef ref : list2) {
					String refId = String.valueOf(ref.getId());
					boardContainerIds.add(refId);
				}
				
				List<Container> boardContainers = containerRepository.findByIdIn(boardContainerIds);
				if(PropertyValidator.isValid(boardContainers)) {
					for(Container container:boardContainers) {
						container.setSessionBoardId(boardId);
						allContainers.add(container);
					}
				}
			}

			response.put("property", "teams");
			response.put("groupBy", "id");		
			response.put("data", teamRepository.findTeamsByIdIn(tids));
			savePushResponseInFile(requestId, response,false);
	
			
			response.put("property", "containers");
			response.put("groupBy", "id");
			response.put("data", allContainers);
			savePushResponseInFile(requestId, response,false);
			
			
			response.put("property", "solutionBoards");
			response.put("groupBy", "id");
			
			// Solution boards are read for the whole tenant, not only for this workspace.
			Query solutionBoardQuery = new Query();
			solutionBoardQuery.addCriteria(Criteria.where("archive").is(false));
			solutionBoardQuery.addCriteria(Criteria.where("tenant").is(tenant));
			solutionBoardQuery.addCriteria(Criteria.where("rowStatus").is(0));
			solutionBoardQuery.fields().include("id");
			solutionBoardQuery.fields().include("title");
			solutionBoardQuery.fields().include("prefix");
			solutionBoardQuery.fields().include("prefixColor");
			solutionBoardQuery.fields().include("workSpace");

			List<SolutionBoard> solBoards = mongoTemplate.find(solutionBoardQuery, SolutionBoard.class);
			
			response.put("data", solBoards);
			savePushResponseInFile(requestId, response, false);
			
			
			// Jira project keys come from the "jiraProjects" entry of the earlier response, and
			// issue types are looked up for the first linked ALM account; the part is sent even
			// when empty, holding only "property".
			List<JiraProjectIssueTypes> jiraProjectIssueTypes = (List<JiraProjectIssueTypes>) argResponseJson.get("jiraProjects");
			
			List<String> projectKeys = new ArrayList<String>();
			Map<String, Object> json = new HashMap<>();
			
			json.put("property", "jiraIssueTypes");
			if(PropertyValidator.isValid(jiraProjectIssueTypes)) {
				jiraProjectIssueTypes.stream().forEach(issueType -> {
					projectKeys.add(issueType.getJiraKey());
				});
				fetchJiraIssueTypes(alms.get(0).getId(), projectKeys, (HashMap<String, Object>) json);
			}
			savePushResponseInFile(requestId, json, false);		 
			
			// Batches and batch groups are sent last, marked done and completed, which tells the
			// reader no further parts follow.
			List<String>bTypes = new ArrayList<String>();
			bTypes.add(EnumBaseItemTypes.BATCH.getName());
			bTypes.add(EnumBaseItemTypes.BATCH_GROUP.getName());
			
			response.put("property", "batches");
			response.put("groupBy", "id");		
			response.put("data", baseItemRepository.findItemsByTypeIn(bTypes));
			response.put("done", true);
			savePushResponseInFile(requestId, response, true);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));		
		}		
		
	}

	@Override
	public List<HierarchyLevel> getHierarchyLevels(WorkSpace workspace) throws Exception {
		
		List<HierarchyLevel> levels = null;
		if(workspace.getLinkedAlmHierarchy() != null) {
			
			BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(workspace.getLinkedAlmHierarchy());
			if(PropertyValidator.isValid(hierarchy)) {
				levels = hierarchy.getHierarchyLevels();
				Collections.sort(levels, new Comparator<HierarchyLevel>() {

					@Override
					public int compare(HierarchyLevel o1, HierarchyLevel o2) {
						if(o1.getLevel()>o2.getLevel())
							return 1;
						else if(o1.getLevel()==o2.getLevel())
							return 0;
						else
							return -1;
					}
				});
			}
		}
		return levels;
	}

	private List<HierarchyLevel> getHierarchyLevels(String linkedAlmHierarchy) {
		
		List<HierarchyLevel> levels = null;
		
		BacklogHierarchy hierarchy = backlogHierarchyRepository.findOne(linkedAlmHierarchy);
		if(PropertyValidator.isValid(hierarchy)) {
			levels = hierarchy.getHierarchyLevels();
			Collections.sort(levels, new Comparator<HierarchyLevel>() {
				@Override
				public int compare(HierarchyLevel o1, HierarchyLevel o2) {
					if(o1.getLevel()>o2.getLevel())
						return 1;
					else if(o1.getLevel()==o2.getLevel())
						return 0;
					else
						return -1;
				}
			});
		}
		
		return levels;
	}

	private List<AlmHierarchyLevelMapping> getAlmHierarchyLevelMapping(List<HierarchyLevel> levels, String almAccountId) {

		List<AlmHierarchyLevelMapping> mappings = new ArrayList<>();

		for (HierarchyLevel level : levels) {
			for (AlmHierarchyLevelMapping almMapping : level.getAlmHierarchyLevelMappings()) {
				if (almMapping.getAlmAccountId().equalsIgnoreCase(almAccountId)) {
					mappings.add(almMapping);
				}
			}
		}

		return mappings;
	}

	@Override
	public Map<String, Object> getAlmAccounts() {
		
		Map<String, Object> result = new HashMap<>();
		// Returns every account the repository's findAll yields; no filter is added here.
		List<AlmAccount> almAccountList = almAccountRepository.findAll();
		result.put("almAccountList", almAccountList);
		return result;
	}

	@Override
	public Map<String, Object> linkAlmAccount(String alm) {
		Map<String, Object> result = new HashMap<>();
		
		return result;
	}

	@Override
	public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount, boolean eagerFetch) {
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("issueTypes", importUtil.retrieveJiraIssueTypes("", almAccount.getUsername(), almAccount.getPassword(), almAccount));
			result.put("issueLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, eagerFetch));
			result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, eagerFetch));
		}catch (Exception e){
			throw e;
		}

		return result;
	}

	@Override
	public BacklogHierarchy saveALMHierarchy(BacklogHierarchy backlogHierarchy) {
		BacklogHierarchy bH = null;
		try {
			// Saves children before parents: each level's mappings first, then the levels holding
			// the saved mappings, then the hierarchy, so stored references carry generated ids.
			// Any exception is swallowed without logging and the method returns null.
			for (HierarchyLevel level : backlogHierarchy.getHierarchyLevels()) {
				level.setAlmHierarchyLevelMappings(almHierarchyLevelMappingRepository
						.save(level.getAlmHierarchyLevelMappings()));
			}
			backlogHierarchy
					.setHierarchyLevels(almHierarchyLevelRepository.save(backlogHierarchy.getHierarchyLevels()));
			bH = almHierarchyRepository.save(backlogHierarchy);

		} catch (Exception e) {

		}
		return bH;
	}

	@Override
	public List<BacklogHierarchy> getBacklogHierarchies() {
		return almHierarchyRepository.findAll();
	}

	@Override
	public Map<String, Object> createHierarchyMeta(List<BacklogHierarchy> list) {
		Map<String, Object> result = new HashMap<>();
		// Account ids are gathered from every hierarchy, duplicates included, and the workspaces
		// linked to any of the hierarchies are returned alongside the accounts.
		List<String> almAccountLists = new ArrayList<>();
		List<String> backlogHierarchyIdList = new ArrayList<>();

		for (BacklogHierarchy backlogHierarchy : list) {
			if (PropertyValidator.isValid(backlogHierarchy.getLinkedAlmAccounts())) {
				for (String almId : backlogHierarchy.getLinkedAlmAccounts()) {
					almAccountLists.add(almId);
				}
			}
			backlogHierarchyIdList.add(backlogHierarchy.getId());
		}
		List<AlmAccount> almAccounts = almAccountRepository.findByIdIn(almAccountLists);
		List<WorkSpace> linkedWorkspaceList = workSpaceRepository.findByLinkedAlmHierarchyIn(backlogHierarchyIdList);
		result.put("almAccountList", almAccounts);
		result.put("linkedWorkspaceList", linkedWorkspaceList);
		return result;

	}

	public Map<String, List> findItemsBySystemProperty(String businessProperty, String value) {
		// Returns null for any input.
		return null;
	}

	public void addBoardsInMap(String tenant, Collection<String> almItemIds, ResyncParamsVO param) {
		// Rebuilds board tags on backlog items: for the given ALM item ids it finds their PI and
		// solution board items in the Item collection, resolves team-container pairs and writes
		// partial PI links into the backlog items. It needs MongoDB 4.4 or later, judged on
		// major.minor: "4.2.8" gives 4.2 and returns, "5.0.3" gives 5.0 and proceeds. A failed
		// version read also returns, while a null version proceeds.
		try {
			String version = mongoService.getMongoDBVersion();
			if (version != null) {
				String v[] = version.split("\\.");
				if (!(v.length > 1 && new Double(v[0] + "." + v[1]) >= 4.4)) {
					return;
				}
			}
		} catch (Exception e1) {
			return;
		}
		try {
			// Nothing is written when the company's sync flag is off.
			if (!isKendisSyncOn(tenant)) {
				return;
			}

			// artId starts as the board id carried by the params and may be filled in later from a
			// session's workspace.
			String artId = param.getBoardId();
			List<DBObject> sessions = new ArrayList<>();

			Query query = new Query();
			Map<String, String> ws = new HashMap<>();

			// The Item property matched against the ids: kendisId by default, tfsId or jiraId once
			// an ALM account is known.
			String field = "kendisId"; // jira or tfs
			ObjectId alm = null;

			if (param != null) {
				// Three sources for sessions: without ALM configurations, all sessions of
				// collection artId; with an account, sessions linked to any of that account's Jira
				// or TFS configurations; otherwise the explicit session boards in params fill the
				// ws map directly.
				if (param.almConfigurations == null) {
					query.addCriteria(Criteria.where("workSpace.$id").is(new ObjectId(artId)));
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class))
							.find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();
				} else if (param.almConfigurations.getAlmAccount() != null) {

					query = new Query();
					List<ObjectId> cIds = new ArrayList<>();
					List<DBObject> list = null;
					alm = new ObjectId(param.almConfigurations.getAlmAccount().getId());
					if ("tfs".equals(param.almConfigurations.getAlmAccount().getType())) {
						field = "tfsId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(TFSAlmConfigurations.class))
								.find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					} else {
						field = "jiraId";
						query.addCriteria(Criteria.where("almAccount.$id").is(alm));
						DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(AlmConfigurations.class))
								.find(query.getQueryObject());
						list = dbc.toArray();
						dbc.close();
					}

					for (DBObject o : list) {
						cIds.add((ObjectId) o.get("_id"));
					}

					Criteria criteria = new Criteria();
					criteria.orOperator(Criteria.where("almConfigurations.$id").in(cIds),
							Criteria.where("tfsAlmConfigurations.$id").in(cIds));
					query = new Query();
					query.addCriteria(criteria);
					DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Session.class))
							.find(query.getQueryObject());
					sessions = dbc.toArray();
					dbc.close();

				} else if (param.sessionBoards != null) {
					for (SessionBoard board : param.sessionBoards) {
						if (board.getSession() != null) {
							if (artId == null) {
								artId = board.getSession().getWorkSpace().getId();
							}
							// ws maps a board id to its workspace id, and "session_" plus the
							// board id to its session id; parseBoardFromDB reads both.
							ws.put(board.getId(), board.getSession().getWorkSpace().getId());
							ws.put("session_" + board.getId(), board.getSession().getId());
						}
					}
				}
			}
			List<ObjectId> bids = new ArrayList<>();
			// Only sessions with a workspace reference and an active board contribute; when artId
			// is still null it is taken from the first such session's workspace.
			for (DBObject session : sessions) {
				if (session.containsField("workSpace")) {
					DBRef w = (DBRef) session.get("workSpace");
					if (w != null && artId == null) {
						artId = String.valueOf(w.getId());
					}
					if (session.containsField("activeSessionBoard")) {
						String bid = String.valueOf(session.get("activeSessionBoard"));
						bids.add(new ObjectId(bid));
						ws.put(bid, String.valueOf(w.getId()));
						ws.put("session_" + bid, String.valueOf(session.get("_id")));
					}
				}
			}
			// In default mode the keys matched are the backlog ids held as values of
			// backlogAlmIds, not the ALM ids passed in.
			if (field.equals("kendisId") && param.backlogAlmIds != null) {
				almItemIds = param.backlogAlmIds.values();
			}
			boolean usingLoop = false; 
			List<ObjectId> tids = null;			
			// findItemBoards returns a two-element list: grouped item documents first,
			// team-container ids second.
			List result = findItemBoards(tenant, field, almItemIds, bids, alm);
			
			tids = (List<ObjectId>) result.get(1);
			List<DBObject> tcs = null;
			try {
			// A failed team-container lookup falls back to an empty list, so items are still
			// tagged with boards but without team or sprint pairs.
			tcs = customRepositoryImpl.getByObjectId(tids, TeamContainer.class);
			}catch(Exception e) {
				LOGGER.error(StringUtils.getTraceString(e));
				tcs=new ArrayList<>();
			}
			// mapTC maps a team-container id to a pair of [team id, container id].
			Map<String, String[]> mapTC = new HashMap<>();
			if (PropertyValidator.isValid(tcs)) {
				for (DBObject dbo : tcs) {
					if (dbo.containsField("team") && dbo.containsField("container")) {
						DBRef t = (DBRef) dbo.get("team");
						DBRef c = (DBRef) dbo.get("container");
						if (t != null && c != null) {
							mapTC.put(String.valueOf(dbo.get("_id")),
									new String[] { String.valueOf(t.getId()), String.valueOf(c.getId()) });
						}
					}
				}
			}

			boolean updateHere = false;

			List<BacklogItemVO> backlogVOs = null;
			Map<String, Boolean> removed = new HashMap<>();
			// When the caller supplied no backlogAlmIds, as on the board-triggered threads, they
			// are loaded here for the account, and updateHere records that. Every loaded item is
			// also entered in removed so items now on no board still get an entry below.
			if (param.backlogAlmIds == null) {
				param.backlogAlmIds = new HashMap<>();
				updateHere = true;
				if (PropertyValidator.isValid(param.almConfigurations.getAlmAccount())
						&& PropertyValidator.isValid(param.almConfigurations.getAlmAccount().getId())) {
					try {
						backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, almItemIds, artId,
								param.almConfigurations.getAlmAccount().getId(), true, tenant);
					} catch (Exception e) {
						LOGGER.error("backlogVOs list is empty due to error");
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

				if (backlogVOs != null) {
					for (BacklogItemVO vo : backlogVOs) {
						param.backlogAlmIds.put(vo.getAlmItemId(), vo.getId());
						removed.put(vo.getAlmItemId(), true);
					}
				}
			}

			Map<String, BacklogItem> backlog = new HashMap<>();
			List<DBObject> dbos = (List<DBObject>) result.get(0);
			// Each group's _id is the item's Jira, TFS or own id. A backlog stub is created once
			// per key with the backlog id looked up in backlogAlmIds, and each board document is
			// parsed into it with overwrite set to false.
			for (DBObject dbo : dbos) {
				String almKey = (String) dbo.get("_id");
				if (almKey == null) {
					removed.remove(almKey);
				}
				if (!backlog.containsKey(almKey)) {
					backlog.put(almKey, new BacklogItem(param.backlogAlmIds.get(almKey), almKey));
				}
				List<Object> docs = (List<Object>) dbo.get("items");
				for (Object doc : docs) {
					boolean overwrite = false;
					backlog.get(almKey).parseBoardFromDB(artId, (DBObject) doc, mapTC, overwrite, ws);
				}
			}

			// also add entries for the known items that came back without a board
			Set<String> ids = removed.keySet();
			for (String key : ids) {
				if (!backlog.containsKey(key)) {
					backlog.put(key, new BacklogItem(param.backlogAlmIds.get(key), key));
				}
				// initLinks runs only when the caller supplied backlogAlmIds, that is when
				// updateHere is false.
				BacklogItem item = backlog.get(key);
				if(item!=null && !updateHere) {
					item.initLinks(artId);
				}
			}
			
			// Partial PI links are saved only when there are ids to save for.
			if (PropertyValidator.isValid(almItemIds)) {
				customRepositoryImpl.savePartialPiLinksInBacklog(param, almItemIds, backlog);
			} 


		} catch (Exception e) {
			
			// Logged and rethrown, so the background threads in syncWithBoards end with the
			// exception.
			LOGGER.error(StringUtils.getTraceString(e));
			throw e;
		}
	}

	private Board findBoardById(List<Board> boards, String id) {
		// Linear search returning the first board with the id, or null; every board must have a
		// non-null id.
		for (Board board : boards) {
			if (board.getId().equals(id)) {
				return board;
			}
		}
		return null;
	}

	private List findItemBoards(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids, ObjectId alm) {
		// Runs two aggregations on the Item collection over one $match: tenant, not archived,
		// fieldKey in keys, plus an optional $or of board filters. The first collects
		// team-container ids; the second groups board documents per item. Disk use is allowed for
		// large groups.
		List<ObjectId> tcs = new ArrayList<>();
		DBCollection collection = mongoTemplate.getCollection(KendisUtils.dbName(Item.class));
		AggregationOptions ao = AggregationOptions.builder().allowDiskUse(Boolean.TRUE).build();
		BasicDBObject in = new BasicDBObject("$in", keys);
		
		BasicDBList or = new BasicDBList();
				
		// The board-id filter applies only in ALM modes; in kendisId mode items match by key
		// alone.
		if (PropertyValidator.isValid(bids) && !fieldKey.equals("kendisId")) {
			or.add(new BasicDBObject("sessionBoards.$id", new BasicDBObject("$in", bids)));
		}
		// Solution-board items of the account match regardless of the board ids.
		if (PropertyValidator.isValid(alm)) {
			or.add(new BasicDBObject("almId", String.valueOf(alm)).append("solutionBoard",
					new BasicDBObject("$exists", true)));
		}
		
		BasicDBObject match = new BasicDBObject("tenant", tenant).append("archive", new BasicDBObject("$ne", true))
				.append(fieldKey, in);
		
		if (or.size() > 0) {
			match.append("$or", or);
		}
		
		match = new BasicDBObject("$match", match);
		boolean useLoop = false;
		
		try {
		// $addToSet over an array field yields an array of arrays, and $reduce with $setUnion
		// flattens it into one distinct list: [[a, b], [b, c]] becomes [a, b, c]. If this pipeline
		// throws, useLoop makes the second pass collect the ids instead.
		DBObject group2 = new BasicDBObject("$group",
				BasicDBObject.parse("{'_id':'0','teamContainers':{'$addToSet':'$teamContainers.$id'}}"));
		DBObject project = new BasicDBObject("$project",
				BasicDBObject.parse("{'teamContainers':{'$reduce':{'input':'$teamContainers','initialValue':[],'in':{'$setUnion':['$$value','$$this']}}}}"));
		List<DBObject> pipe = Arrays.asList(match, group2, project);
		Cursor db = collection.aggregate(pipe, ao);		
		if (db.hasNext()) {
			DBObject dbo = db.next();
			if (dbo.containsField("teamContainers")) {
				tcs = (List<ObjectId>) dbo.get("teamContainers");
			}
		}
		
		db.close();
		}catch(Exception e) {
			useLoop = true;
		}
		// Groups under the first non-null of jiraId, tfsId, kendisId, else the stringified _id: an
		// item with jiraId "10001" groups under "10001", and a local-only item under its kendisId.
		// Each group keeps the distinct set of its board-related fields.
		DBObject group = new BasicDBObject("$group",
                new BasicDBObject("_id",BasicDBObject.parse(
                		"{'$ifNull':['$jiraId',{'$ifNull':['$tfsId', {'$ifNull':['$kendisId',{'$toString':'$_id'}]} ]}]}"
                		))
                .append("jiraId", BasicDBObject.parse("{'$first':'$jiraId'}"))
                .append("tfsId", BasicDBObject.parse("{'$first':'$tfsId'}"))
                .append("items", BasicDBObject.parse("{'$addToSet':{'teamContainers':'$teamContainers','sessionBoards':'$sessionBoards','solutionBoard':'$solutionBoard','batches':'$batches'}}"))
         );

		List<DBObject> pipeline = Arrays.asList(match, group);
		Cursor db = collection.aggregate(pipeline, ao);
		List<DBObject> dbos = new ArrayList<>();
		while (db.hasNext()) {
			DBObject dbo = db.next();
			// The fallback gathers ids document by document and may contain duplicates, unlike the
			// set union above.
			if(useLoop) {
				List<DBObject> docs = (List<DBObject>) dbo.get("items");
				for(DBObject doc : docs) {
					if (doc.containsField("teamContainers")) {
						List<DBRef> list = (List<DBRef>) doc.get("teamContainers");
						if(list!=null && list.size()>0) {
							for (DBRef ref : list) {
								tcs.add((ObjectId) ref.getId());
							}
						}
					}					
				}
			}
			dbos.add(dbo);	
		}
		db.close();
		// Fixed shape: dbos at index 0 and team-container ids at index 1, which addBoardsInMap
		// reads by position.
		return Arrays.asList(dbos, tcs);
	}

	private List findItemBoardsWithLoop(String tenant, String fieldKey, Collection<String> keys, List<ObjectId> bids, ObjectId alm) {
		// Single find giving the same [documents, team-container ids] shape as findItemBoards:
		// items on any of the board ids, or solution-board items of the account, restricted to the
		// keys.
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));

		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("sessionBoards.$id").in(bids), Criteria
				.where("solutionBoard").exists(true).andOperator(Criteria.where("almId").is(String.valueOf(alm))));
		query.addCriteria(criteria);
		query.addCriteria(Criteria.where(fieldKey).in(keys));
		query.fields().include("_id");
		query.fields().include("jiraId");
		query.fields().include("tfsId");
		query.fields().include("solutionBoard");
		query.fields().include("sessionBoards");
		query.fields().include("teamContainers");
		query.fields().include("batches");
		DBCursor dbc = mongoTemplate.getCollection(KendisUtils.dbName(Item.class)).find(query.getQueryObject());
		List<DBObject> dbos = dbc.toArray();
		dbc.close();
		List<ObjectId> tcIds = new ArrayList<>();
		for (DBObject dbo : dbos) {
			if (dbo.containsField("teamContainers")) {
				List<DBRef> list = (List<DBRef>) dbo.get("teamContainers");
				for (DBRef ref : list) {
					tcIds.add((ObjectId) ref.getId());
				}
			}
		}
		return Arrays.asList(dbos, tcIds);
	}

	public List<BacklogItem> saveBulkItems(ResyncParamsVO param, Collection<BacklogItem> itemsToSave, Map<String, Object> responseMap) {		
		// Saves in batches of 100, so 250 items are written as 100, 100 and 50. Returns null.
		List<List<BacklogItem>> subsetItems = Lists.partition(new ArrayList<BacklogItem>(itemsToSave), 100);
		for (List<BacklogItem> subset : subsetItems) {
			backlogItemRepository.save(subset);
		}
		return null;
	}

	@Override	
	public Map<String, Object> linkJiraBacklogItemsToBoard(String boardId, String artId,
			Collection<BacklogItem> backlogItems, String itemIds, String almId) {
		Map<String, Object> result = new HashMap<>();
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		// itemIds is a comma-separated list with optional spaces around commas, e.g. "101, 102
		// ,103".
		List<String> items = Arrays.asList(itemIds.split("\\s*,\\s*"));
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(items, almId);
		// Existing items already in this collection are appended to the caller's backlogItems
		// collection, which this method changes.
		if (PropertyValidator.isValid(existingItems)) {
			for (BacklogItem item : existingItems) {
				BaseItemLink relation = item.getArtRelationMap().get(artId);
				if (PropertyValidator.isValid(relation)) {
					backlogItems.add(item);
				}
			}
		}

		if (PropertyValidator.isValid(board) && PropertyValidator.isValid(backlogItems)) {
			for (BacklogItem backlogItem : backlogItems) {
				// An item is linked when it has a relation to this collection and the board has no
				// level or the item's backlog level equals it; each id is added once.
				if (backlogItem.getArtRelationMap().get(artId) != null &&
					( board.getLevel()==null ||
						backlogItem.getArtRelationMap().get(artId).getBacklogLevel().equals(board.getLevel()) ) ) {

					if (!PropertyValidator.isValid(board.getLinkedBacklogItems())) {
						board.setLinkedBacklogItems(new ArrayList<String>());
					}
					if (!board.getLinkedBacklogItems().contains(backlogItem.getId())) {
						board.getLinkedBacklogItems().add(backlogItem.getId());
					}
				}
			}
			// The board is saved only when it exists and there are items; otherwise an empty map
			// is returned.
			result.put("board", boardRepository.save(board));
		}

		return result;
	}

	public void setLevelMeta(Collection<String> artIds, ResyncParamsVO param, StringBuilder logs) {
		// Builds param.levelMeta, a flat map with composite string keys: artId to its hierarchy
		// id; artId+level to that level's mapping for this account; artId+"levels" to the ordered
		// mapped level numbers; artId+level+"_prev" to the previous level number. A collection "A"
		// with mapped levels 1, 2, 3 gets "A1", "A2", "A3", "Alevels"=[1,2,3], "A2_prev"=1 and
		// "A3_prev"=2. Jira field ids named by the mappings are added to param.fields.
		String almId = param.almConfigurations.getAlmAccount().getId();
		boolean debugMode = Boolean.TRUE.equals(param.almConfigurations.getAlmAccount().isDebug());
		param.levelMeta = new HashMap<>();
		
		List<WorkSpace> arts = new ArrayList<>();
		// A null id list means every workspace linked to the account.
		if (artIds == null) {
			arts = workSpaceRepository.findByLinkedAlmAccounts(almId);
		} else {
			arts = workSpaceRepository.findByIdInAndLinkedAlmAccounts(artIds, almId);
		}
		
		List<String> hIds = new ArrayList<>();
		for (WorkSpace art : arts) {
			param.levelMeta.put(art.getId(), art.getLinkedAlmHierarchy());
			hIds.add(art.getLinkedAlmHierarchy());
		}
		
		// Mappings are looked up by id among the account's stored mappings, so only mappings that
		// exist for this account are used, in their stored form.
		final List<AlmHierarchyLevelMapping> almLevelsMapping = almHierarchyLevelMappingRepository.findByAlmAccountId(almId);
		Map<String, AlmHierarchyLevelMapping> lvlMap = new HashMap<>();
		for (AlmHierarchyLevelMapping lvlMapping : almLevelsMapping) {
			lvlMap.put(lvlMapping.getId(), lvlMapping);
		}
		
		List<BacklogHierarchy> hierarcies = backlogHierarchyRepository.findByIdIn(hIds); 
		Set<String> fieldIds = new HashSet<>();
		// hIndex maps a hierarchy id to its position in the loaded list.
		Map<String, Integer> hIndex = new HashMap<>();
		for (int i = 0; i < hierarcies.size(); i++) {
			hIndex.put(hierarcies.get(i).getId(), i);
		}
		for (WorkSpace art : arts) {
			String artId = art.getId();
			Integer i = hIndex.get(param.levelMeta.get(artId));
			if (i != null && i > -1 && i < hierarcies.size()) {
				List<HierarchyLevel> levels = hierarcies.get(i).getHierarchyLevels();
				// prev moves to every level in list order, mapped or not, so "_prev" can name a
				// level absent from "levels".
				HierarchyLevel prev = null;
				for (HierarchyLevel level : levels) {
					List<AlmHierarchyLevelMapping> mapping = level.getAlmHierarchyLevelMappings();
					for (AlmHierarchyLevelMapping m : mapping) {
						AlmHierarchyLevelMapping mm = lvlMap.get(m.getId());
						if (mm != null && almId.equals(mm.getAlmAccountId())) {
							param.levelMeta.put(artId+level.getLevel(), mm);
							
							// The level list grows in the hierarchy's own level order;
							// getHierarchyLevels is not used here to sort it.
							List<Integer> nums = (List<Integer>) param.levelMeta.get(artId + "levels");
							if (nums == null) {
								nums = new ArrayList<>();
							}
							nums.add(level.getLevel());
							param.levelMeta.put(artId+"levels", nums);
							
							if (mm.getJiraFieldsIds() != null) {
								fieldIds.addAll(mm.getJiraFieldsIds());
							}
							// Per-level detail is logged only when a log buffer is given and the
							// account's debug flag is on.
							if (logs != null && debugMode) {
								logs.append("\nconfiguration ART "+artId+" level "+level.getLevel());
								logs.append("\nissue types : ");
								if (mm.getJiraIssueTypes() != null) {
									for (JiraIssueType type : mm.getJiraIssueTypes()) {
										logs.append(" [").append(type.getName()).append(" - ").append(type.getId()).append("],");
									}
								}
								logs.append("\nlink types : ");
								if (mm.getLinkTypes() != null) {
									for (JiraIssueLinkType link : mm.getLinkTypes()) {
										logs.append(" [").append(link.getName()).append(" - ").append(link.getId()).append("-").append(link.getDirection()).append("],");
									}
								}
							}
						}
					}
					if (prev != null) {
						param.levelMeta.put(artId+level.getLevel()+"_prev", prev.getLevel());
					}
					prev = level;
				}
			}
		}
		// Each field id is added as a JiraField whose three values are all that id.
		if (param.fields != null) {
			for (String key : fieldIds) {
				param.fields.add(new JiraField(key,key,key));
			}
		}
	}

	@Override
	public Collection<BacklogItem> fetchJiraItems(ResyncParamsVO resyncParams) {
		Collection<BacklogItem> result = null;
		Gson gson = new Gson();
		Map<String, Object> responseMap = new HashMap<>();
		String almAccountId = resyncParams.almConfigurations.getAlmAccount().getId();
		// The lock key pairs collection and account, so syncs of the same collection through
		// different accounts do not block each other.
		String lockedKey = resyncParams.releaseTrainId + "_" + almAccountId;
		LOGGER.debug("started jira sync backlog : " + resyncParams.releaseTrainId);
		String err;
		boolean lockAcquired = false;
		try {
			// The lock is held for at most 600000 ms (ten minutes). If this call throws,
			// lockAcquired stays false and the catch below reports the error.
			customRepositoryImpl.checkIfSessionLockedWithTime(lockedKey, "Backlog sync", 600000L);
			lockAcquired = true;
			// Company id and user come from the request's user context, which later steps read
			// from the params rather than from the context.
			resyncParams.cid = UserContextUtil.getUserContext().getCurrentCompanyId();
			resyncParams.user = UserContextUtil.getUserContext().getLoggedInUser();
			
			result = this.onJiraSync(false, resyncParams, responseMap);
			// "validate" is set by fetchParentChildData when Jira returned warnings and no issues;
			// the account's credentials are then checked and a failure is reported as a resync
			// error.
			if (Boolean.TRUE.equals(responseMap.get("validate"))) {
				HashMap<String, Object> validationJson = almSyncService.validateAlmAccountUser(resyncParams.almConfigurations.getAlmAccount(),null);
				if (validationJson.containsKey("exception") && validationJson.containsKey("validationFailed")) {
					responseMap.put("error", true);
					Exception exp = (Exception) validationJson.get("exception");
					if (exp instanceof BradevanJiraException) {
						responseMap.put("almError", ((BradevanJiraException) exp).getAlmError());
					} else {
						responseMap.put("kendisError", exp);
					}
					responseMap.put("exception", validationJson.get("exception"));
					KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(responseMap),resyncParams.getBoardId(),pushResponseRepository);
				}
			}
			
		} catch (Exception e) {
			err = StringUtils.getTraceString(e);
			LOGGER.error(err);
			HashMap<String, Object> exp = new HashMap<>();
			if (resyncParams.filter != null) {
				exp.put("filterId",resyncParams.filter.getId());
			}
			AlmAccount alm = resyncParams.almConfigurations.getAlmAccount();
			if (alm != null) {
				exp.put("almAccountId",alm.getId());
			}
			exp.put("kendisError", e);
			if (e instanceof BradevanJiraException) {
				exp.put("almError", ((BradevanJiraException) e).getAlmError());
			}
			responseMap.put("error", true);
			KendisUtils.onResyncError(resyncParams.syncId, null, gson.toJson(exp), resyncParams.getBoardId(),pushResponseRepository);
		}
		
		// "added" maps each returned item's ALM key to its URL.
		if (PropertyValidator.isValid(result)) {
			HashMap<String, String> added = new HashMap<>();
			responseMap.put("added", added);
			for (BacklogItem backlogItem : result) {
				added.put(backlogItem.getAlmKey(), backlogItem.getUrl());
			}
		}

		// The item lists are dropped before the completion message is serialized.
		responseMap.remove("items");
		responseMap.remove("items_updated");
		KendisUtils.onResyncComplete(resyncParams.syncId, null, gson.toJson(responseMap), false, null,
				resyncParams.getBoardId(),pushResponseRepository);
		// The lock is released on both the success and the caught-exception paths, since every
		// exception from the sync is caught above, but only when this call took it.
		if (lockAcquired) {
			customRepositoryImpl.removeSessionLock(lockedKey);
		}
		LOGGER.debug("ended jira sync backlog : " + resyncParams.releaseTrainId);
		return result;
	}

	@Override
	public Map<String, Object> unlinkBacklogItemFromTimeline(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<>();
		try {
			// The timeline must already have a linked-item list; any exception, including one on a
			// missing list, sets "error" instead of "success".
			String timelineId = (String) params.get("timelineId");
			List<String> itemIds = (List)params.get("itemIds");
			Board timeline = boardRepository.findOne(timelineId);
			if (PropertyValidator.isValid(timeline) && PropertyValidator.isValid(itemIds)) {
				timeline.getLinkedBacklogItems().removeIf(itemIds::contains);
				boardRepository.save(timeline);
				result.put("success", true);
				result.put("timeline", timeline);
			} else {
				result.put("success", false);
			}
		} catch (Exception e) {
			result.put("error", true);
		}
		return result;
	}

	public void onJiraSyncWhbhook(String cid, Map<String, JiraIssue2> issues, Set<String> jiraIds, boolean linking,boolean typeChanged,AlmAccount almAccount) throws Exception {
		// Webhook handling for issues already known as backlog items. Known items of the account
		// are loaded and their ids indexed, missing issues are fetched by ID, and each issue is
		// stored with its status. With linking or typeChanged set, parents are resolved per
		// collection level. Finally the partial backlog, parent-child links, stale-link removal
		// and statuses are saved.
		int startAt = 0;
		int pageSize = 2;
		int totalRecord = 0;
		int totalSaved = 0;
		boolean alreadyFetched = false;
		Gson gson = new Gson();
		Set<String> keys = new HashSet<>();
		Set<String> artIds = new HashSet<>();
		new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
		// Nothing happens when none of the Jira ids is a known backlog item, or below when none of
		// them belongs to any collection.
		List<BacklogItemVO> backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, jiraIds, null, almAccount.getId(), false, almAccount.getTenant());
		ResyncParamsVO webhook = new ResyncParamsVO();
		webhook.isAlmBacklog = true;
		webhook.cid = cid;
		webhook.syncId = null;
		webhook.almConfigurations = new AlmConfigurations();
		webhook.filter = new JiraFilter();

		webhook.projects = new HashMap<>();
		webhook.backlogSatuses = new HashMap<>();
		webhook.backlogAlmIds = new HashMap<>();
		webhook.backlog = new HashMap<>();
		webhook.backlogParentId = new HashMap<>();
		webhook.backlogOldParent = new HashMap<>();
		webhook.isWebhook = true;
		if(!PropertyValidator.isValid(backlogVOs)) {
			return;
		}
		webhook.restBacklogItems();
		Map<String, BacklogItemVO> bMap = new HashMap<>();
		for (BacklogItemVO vo : backlogVOs) {
			String id = vo.getId();
			Map<String, BaseItemLink> arts = vo.getArtRelationMap();
			if (arts != null) {
				vo.artIds = new HashSet<>();
				for (String artId : arts.keySet()) {
					artIds.add(artId);
					vo.artIds.add(artId);
					// Per-collection parent maps are created up front so later put calls need no
					// null checks.
					if (webhook.backlogParentId.get(artId) == null) {
						webhook.backlogParentId.put(artId, new HashMap<String, String>());
					}
					if (webhook.backlogOldParent.get(artId) == null) {
						webhook.backlogOldParent.put(artId, new HashMap<String, String>());
					}
				}
			}
			// backlogAlmIds is filled both ways: ALM item id and ALM key to backlog id, backlog id
			// to ALM item id, and backlog id plus "_key" to ALM key.
			webhook.backlogAlmIds.put(vo.getAlmItemId(), id);
			webhook.backlogAlmIds.put(vo.getAlmKey(), id);
			webhook.backlogAlmIds.put(id, vo.getAlmItemId());
			webhook.backlogAlmIds.put(id + "_key", vo.getAlmKey());
			bMap.put(vo.getAlmItemId(), vo);
		}
		if(!PropertyValidator.isValid(artIds)) {
			return;
		}
		// Sync metadata and level metadata are set up for every collection the known items belong
		// to.
		almSyncService.setupMetaForResync(webhook, almAccount);
		setLevelMeta(artIds,webhook,null);
		
		boolean anyData = false;
		List<Status> statuses = null;
		if (!alreadyFetched) {
			String nextPageToken = null;
			JiraSearch2 result = null;
			Set<String> ids = new HashSet<>();
			// Issues absent from the map, or carried as placeholders with no fields or an "empty"
			// field, are fetched again.
			for (String jiraId : jiraIds) {
				JiraIssue2 js = issues.get(jiraId);
				if(js == null || js.getFields() == null || js.getFields().containsKey("empty")) {
					ids.add(jiraId);
				}
			}
			if (ids.size()>0) {
				// Server accounts page by startAt and the reported total; cloud accounts page by
				// nextPageToken; result.ended decides when to stop. Pages are two issues long.
				final boolean isCloud = almAccount.cloud();
				int fetchTotal = 0;
				do {
					result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), "ID in ("+ String.join(",",ids)+")", 
							almAccount.getUsername(), almAccount.getPassword(), nextPageToken, startAt, pageSize, gson, webhook.fields,almAccount);
					nextPageToken = result.getNextPageToken();
					if (!isCloud) {
						startAt += pageSize;
						if (result.getTotal() != null) {
							fetchTotal = result.getTotal();
						}
					}
					if(result.getIssues() != null) {
						for (JiraIssue2 issue : result.getIssues()) {
							issues.put(issue.getId(),issue);
						}
					}
				} while (!result.ended(isCloud, startAt, fetchTotal));
			}
		}
		Map<String, Map<String, String>> backlogOldParent  = new HashMap<>();
		if(PropertyValidator.isValid(issues)) {
			for (String jiraId : jiraIds) {
				JiraIssue2 issue = issues.get(jiraId);
				BacklogItemVO vo = bMap.get(issue.getId());
				
				// Each issue is stored in the webhook holder under its backlog id, or as new when
				// unknown, at the holder's parent level.
				webhook.putBacklogItem(vo == null? null : vo.getId(), issue, webhook.parentLevel, almAccount, customRepositoryImpl);
				anyData = true;
				BacklogItem item = webhook.getBacklogItem(issue.getId());
				// The status is resolved through the Jira sync service and collected for the
				// status save at the end.
				Status status = jiraSyncServiceImpl.getKendisStatus(issue, almAccount);
				if(status != null) {
					item.setStatus(status);
					if(statuses == null) {
						statuses = new ArrayList<>();
					}
					statuses.add(status);
				}
	
				// For each collection and mapped level whose mapping includes the issue's type, a
				// parent is searched using the previous level's link types. The first level that
				// finds one links the item there and stops.
				if (linking || typeChanged) {
					for (String artId : artIds) {
						
						List<Integer> nums = (List<Integer>) webhook.levelMeta.get(artId + "levels");
						if (nums!= null) {
							for (Integer level : nums) {
								Integer prevL = (Integer)webhook.levelMeta.get(artId+level + "_prev");
								AlmHierarchyLevelMapping m = (AlmHierarchyLevelMapping) webhook.levelMeta.get(artId+level);
								AlmHierarchyLevelMapping mm = (AlmHierarchyLevelMapping) webhook.levelMeta.get(artId+prevL);
								
								if(m.hasIssueType(issue.issueTypeId())) {
									boolean linked = false;
									if(mm != null && mm != null  
											&& PropertyValidator.isValid(mm.getLinkTypes())) {
										List<BacklogMappingLinks> parentLinkMappings = new ArrayList<>();
										parentLinkMappings.add(new BacklogMappingLinks(mm.getLinkTypes(), mm.getJiraIssueTypes()));
										String projectKey = issue.projectKey();
										List<String> parentId = webhook.processForParent(projectKey,
												issue.getFields(), issue.issuelinks(),
												parentLinkMappings, null);
										if (parentId != null && parentId.size() > 0) {
											item.linkToRTE(artId,level).setTenant(almAccount.getTenant());
											linked = true;
											if(vo != null) {
												if(vo.artIds == null) {
													vo.artIds = new HashSet<>();
												}
												vo.artIds.add(artId);
											}
											// The first candidate is recorded, then overwritten by
											// each candidate that is a known backlog item, so the
											// last known one wins: with candidates [X, Y] and only
											// X known the result is X; with both known it is Y.
											webhook.backlogParentId.get(artId).put(issue.getId(), parentId.get(0));
											for(String pid : parentId) {
												if (bMap.get(pid)!=null) {
													webhook.backlogParentId.get(artId).put(issue.getId(), pid);
												}
											}
											break;
										}
									}
									// When the type changed and no parent was found, the item is
									// linked at this level without a parent and its old parent and
									// child links are queued as child-to-parent pairs for removal.
									if(!linked  && typeChanged ) {
										//remove previous connections
										item.linkToRTE(artId,level).setTenant(almAccount.getTenant());
										if(backlogOldParent.get(artId) == null) {
											backlogOldParent.put(artId, new HashMap<>());
										}
										if(vo != null) {
											//remove any previous parent
											Map<String,List<BaseItemLink>> oldPrnt = vo.getParentRelationMap();
											if(oldPrnt != null) {
												List<BaseItemLink>  links = oldPrnt.get(artId);
												if(PropertyValidator.isValid(links)) {
													for(BaseItemLink link : links) {
														String  parentId = String.valueOf(link.getBacklogItemId());
														backlogOldParent.get(artId).put(vo.getId(), parentId);
													}
												}
											}
											//remove any previous children
											Map<String,List<BaseItemLink>> oldChild = vo.getChildRelationMap();
											if(oldChild != null) {
												List<BaseItemLink>  links = oldChild.get(artId);
												if(PropertyValidator.isValid(links)) {
													for(BaseItemLink link : links) {
														String childId = String.valueOf(link.getBacklogItemId());
														backlogOldParent.get(artId).put(childId, vo.getId());
													}
												}
											}
										}
										break;
									}
								}
							}
						}
					}
				}
				keys.add(issue.getKey());
				totalSaved++;
			}
		}
		// The push payload is built before anything is saved.
		HashMap<String, Object> push = webhook.pushData(keys, artIds);
		if (anyData) {
			customRepositoryImpl.savePartialBacklog(null, artIds, webhook.parentLevel, null, totalSaved, totalRecord, backlogVOs, keys, webhook, almAccount);
			if (linking) {
				for (String artId : artIds) {
					webhook.releaseTrainId = artId;
					if (linking) {
						customRepositoryImpl.savePartialParentChildInBacklog(webhook, almAccount.getTenant());
					}
				}
			}
			// removePartialParentChildInBacklog reads backlogOldParent from the holder, so the
			// locally gathered pairs are swapped in for the call and the original map is put back
			// afterwards.
			if(typeChanged && PropertyValidator.isValid(backlogOldParent)) {
				Map<String, Map<String, String>> tmp  = webhook.backlogOldParent;
				webhook.backlogOldParent = backlogOldParent;
				for (String artId : artIds) {
					webhook.releaseTrainId = artId;
					customRepositoryImpl.removePartialParentChildInBacklog(webhook);
				}
				webhook.backlogOldParent = tmp;
			}
			// releaseTrainId is set to the literal "isJira" and copied into the push payload
			// before statuses are saved.
			webhook.releaseTrainId = "isJira";
			if (PropertyValidator.isValid(statuses)) {
				Map<String,Status> statusMap = webhook.convertStatusListToMap(statuses, webhook.almConfigurations.getAlmAccount().getId(), null);
				push.put("releaseTrainId", webhook.releaseTrainId);
				push.put("partialSyncing", "update");
				customRepositoryImpl.savePartialSatusInBacklog(push,webhook,statusMap,BacklogItem.class);
			}
		}
	}

	public Collection<BacklogItem> onJiraSync(boolean viaWebhook, ResyncParamsVO resyncParams,
			Map<String, Object> responseMap) throws Exception {
		// Core Jira backlog sync for one collection. It walks hierarchy levels downward from the
		// start level, then upward to fetch parents, then saves statuses, parent-child links and
		// board tags. Progress flags "1" to "4" are written as it goes and cleared at the end, or
		// set to "error". The returned collection is always empty; results are written through
		// customRepositoryImpl.
		AlmAccount almAccount = null;
		String almId = "";
		Collection<BacklogItem> miniSet1 = new ArrayList<BacklogItem>();
		boolean alreadyFetched = false;
		try {
			StringBuilder upLevelParenIds = new StringBuilder();
			StringBuilder reverseParenIds = new StringBuilder();
			resyncParams.isAlmBacklog = true;
			// The user who fetched the filter is reloaded by id so the full user object is used.
			if (resyncParams.filter != null && resyncParams.filter.getFilterFetchedBy() != null) {
				resyncParams.filter.setFilterFetchedBy(userRepository.findById(resyncParams.filter.getFilterFetchedBy().getId()));
			}
			// Webhook callers have already fetched issues and prepared the params, so only the
			// account is taken; otherwise the account is reloaded, meta and level metadata are
			// built for this collection only, and per-sync maps are reset.
			if (viaWebhook) {
				alreadyFetched = true;
				almAccount = resyncParams.almConfigurations.getAlmAccount();
			} else {
				almAccount = almAccountRepository.findById(resyncParams.almConfigurations.getAlmAccount().getId());
				almSyncServiceImpl.setupMetaForResync(resyncParams, almAccount);
				StringBuilder logs = new StringBuilder();
				setLevelMeta(new ArrayList<String>() {
					{
						add(resyncParams.releaseTrainId);
					}
				}, resyncParams, logs);
				LOGGER.debug(logs.toString());
				resyncParams.backlog = new HashMap<>();
				resyncParams.projects = new HashMap<>();
				resyncParams.parentKeys = new HashSet<>();
				resyncParams.backlogSatuses = new HashMap<>();
				resyncParams.backlogAlmIds = new HashMap<>();
			}
			// Parent tracking maps are reset on both paths and seeded with an entry for this
			// collection, which fetchParentChildData reads.
			resyncParams.jiraIssuesParent = null;
			resyncParams.jiraIssuesChild = null;
			resyncParams.backlogOldParent = new HashMap<>();
			resyncParams.backlogParentId = new HashMap<>();
			resyncParams.backlogParentId.put(resyncParams.releaseTrainId, new HashMap<>());
			resyncParams.backlogOldParent.put(resyncParams.releaseTrainId, new HashMap<>());

			almId = almAccount.getId();
			// A collection with no mapped level for the account fails with "Invalid Hierarchy".
			List<Integer> levels = (List<Integer>) resyncParams.levelMeta.get(resyncParams.releaseTrainId + "levels");
			if (levels == null)
				throw new Exception("Invalid Hierarchy");
			Integer start = levels.get(0);
			Integer end = levels.get(levels.size() - 1);
			Map<String, Status> statusMap = new HashMap<>();
			int currentLevelIndex = 0;
			// backlogLevel is a level number, not an index: with levels [1, 2, 3] and backlogLevel
			// 2, processing starts at index 1. Without it the start level is 0.
			if (PropertyValidator.isValid(resyncParams.backlogLevel)) {
				currentLevelIndex = resyncParams.backlogLevel;
			}
			Integer init = null;
			// Progress flags are written only for non-webhook syncs.
			if (!viaWebhook)
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "1", "items");

			LinkedList<StringBuilder> jqls = new LinkedList<>();
			AlmHierarchyLevelMapping upLevel = null;
			AlmHierarchyLevelMapping downLevel = null;
			for (int i = 0; i < levels.size(); i++) {
				// Levels before the start level are skipped; init keeps the index where processing
				// began.
				if (init == null) {
					if (currentLevelIndex == levels.get(i))
						init = i;
					else
						continue;
				}
				if (init != null) {
					resyncParams.parentLevel = levels.get(i);
					resyncParams.childLevel = null;
					AlmHierarchyLevelMapping nextLevel = null;
					downLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + resyncParams.parentLevel);
					boolean reversIds = false;
					// upLevel is set only on the first processed level, to the level above it, and
					// reversIds marks that the parent ids gathered there feed the upward pass.
					if (upLevel == null && i > 0) {
						upLevel = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
						reversIds = true;
					}
					// nextLevel is the mapping of the level below, used only when it has
					// issue-type JQL.
					if ((i + 1) < levels.size()) {
						AlmHierarchyLevelMapping lvl = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i + 1));
						if (lvl != null && lvl.getJiraIssueTypesJQL() != null)
							nextLevel = lvl;
					}
					resyncParams.parentLevelJQL = downLevel.getJiraIssueTypesJQL();
					// A JQL is built only for the first processed level; deeper levels run on the
					// child queries that fetchParentChildData pushes onto jqls. A custom filter
					// gives "<level JQL> AND <filter JQL>", a saved filter gives "filter = <id>
					// AND <level JQL>": filter 10010 with "issuetype in (Epic)" becomes "filter =
					// 10010 AND issuetype in (Epic)".
					if (!alreadyFetched) {
						StringBuilder fql = new StringBuilder(resyncParams.filter.getJql());
						if (PropertyValidator.isValid(resyncParams.filter.getId()) && PropertyValidator.isValid(resyncParams.parentLevelJQL)) {
							if (Boolean.TRUE.equals(resyncParams.filter.getCustom())) {
								fql = new StringBuilder().append(resyncParams.parentLevelJQL).append(" AND ").append(resyncParams.filter.getJql());
							} else
								fql = new StringBuilder().append("filter = ").append(resyncParams.filter.getId()).append(" AND ").append(resyncParams.parentLevelJQL);
						}
						if (fql.length() > 0)
							jqls.push(fql);
					}
					// The shown call goes to the Jira sync service's fetchParentChildData with
					// direction 1, passing the parent-id buffer only when there is a level above.
					jiraSyncServiceImpl.fetchParentChildData(1, nextLevel, jqls, resyncParams, almAccount, downLevel, upLevel, upLevel == null ? null : upLevelParenIds,
							responseMap);
					// The level just processed becomes the upper level for the next pass.
					upLevel = downLevel;
					if (reversIds)
						reverseParenIds.append(upLevelParenIds);
					alreadyFetched = true;
				}
			}
			resyncParams.parentLevel = null;
			resyncParams.parentLevelJQL = null;
			resyncParams.childLevelJQL = null;
			// A last call with direction 0 runs the child queries still queued after the deepest
			// level.
			jiraSyncServiceImpl.fetchParentChildData(0, null, jqls, resyncParams, almAccount, null, upLevel, null, responseMap);

			try {
				jqls = new LinkedList<>();
				// Upward pass from the level above the start to the top: the parent ids gathered
				// at each step become the next "ID in (...)" query, with byPassChildSave set.
				// Failures here are logged without stopping the sync.
				for (int i = init - 1; i > -1; i--) {
					resyncParams.parentLevel = levels.get(i);
					resyncParams.childLevel = null;
					AlmHierarchyLevelMapping up = null;

					if ((i - 1) > -1) {
						up = (AlmHierarchyLevelMapping) resyncParams.levelMeta.get(resyncParams.releaseTrainId + levels.get(i - 1));
					}
					if (PropertyValidator.isValid(reverseParenIds) && reverseParenIds.length() > 0) {
						resyncParams.byPassChildSave = true;
						resyncParams.parentKeys = new HashSet<>();
						StringBuilder pids = new StringBuilder();
						jqls = new LinkedList<>();
						jqls.push(new StringBuilder().append("ID in (").append(reverseParenIds.toString()).append(")"));
						jiraSyncServiceImpl.fetchParentChildData(-1, null, jqls, resyncParams, almAccount, null, up, pids, responseMap);
						reverseParenIds = pids;
					}
				}
			} catch (Exception e) {
				LOGGER.error("problem in down to up in Hierarchy............ " + StringUtils.getTraceString(e));
			}

			if (!viaWebhook) {
				// Statuses are synced only when the run saw at least one project.
				if (PropertyValidator.isValid(resyncParams.projects)) {
					statusMap = jiraSyncServiceImpl.syncJiraStatuses(resyncParams, false);
					if (!statusMap.isEmpty()) {
						customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "2", "items' status");
						customRepositoryImpl.savePartialSatusInBacklog(null, resyncParams, statusMap, BacklogItem.class);
					}
				}
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "3", "links in hierarchy");
			}

			// Parent-child links are saved and stale ones removed on both the webhook and the
			// regular path.
			customRepositoryImpl.savePartialParentChildInBacklog(resyncParams, almAccount.getTenant());
			customRepositoryImpl.removePartialParentChildInBacklog(resyncParams);

			if (!viaWebhook) {
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "4", "board tags");
				// Board tags are rebuilt for every id in backlogAlmIds, ALM ids and backlog ids
				// alike.
				addBoardsInMap(almAccount.getTenant(), resyncParams.backlogAlmIds.keySet(), resyncParams);
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, null, null);
				// Backlog ids are the keys that round-trip through backlogAlmIds (key to value and
				// back to key) and are valid ObjectIds. Both directions of a pair round-trip, but
				// only the 24-character hex backlog id passes ObjectId.isValid; the set is then
				// passed on with the filter id.
				if ("ORG_JIRA_SYNC".equals(resyncParams.event)) {
					Set<String> keys = resyncParams.backlogAlmIds.keySet();
					Set<ObjectId> kendisIds = new HashSet<>();
					for (String key : keys) {
						String value = resyncParams.backlogAlmIds.get(key);
						if (value != null && key.equals(resyncParams.backlogAlmIds.get(value)) && ObjectId.isValid(key)) {
							kendisIds.add(new ObjectId(key));
						}
					}
					if (resyncParams.filter != null && resyncParams.filter.getId() != null)
						customRepositoryImpl.unlinkBacklogItemFromCollection(kendisIds, resyncParams.filter.getId(), resyncParams.releaseTrainId, almAccount.getId(),
								almAccount.getTenant());
				}
			}
		} catch (Exception e) {
			// The error flag stores the exception serialized to JSON, and the exception is
			// rethrown.
			if (!viaWebhook)
				customRepositoryImpl.savePartialSyncFlag(resyncParams.releaseTrainId, "error", new Gson().toJson(e));
			throw e;
		}
		return miniSet1;
	}

	@Override
	public void syncWithBoards(String tenant, Item item) {
		// Runs addBoardsInMap on a new thread for the item's first session board. A Jira item uses
		// the account of the session's first Jira configuration, a TFS item the TFS
		// configuration's account, and an item with neither ends the thread. Exceptions end the
		// thread and are not caught here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SessionBoard board = item.getSessionBoards().get(0);
				if (board.getSession() != null) {
					Set<String> ids = new HashSet<>();

					ResyncParamsVO param = new ResyncParamsVO();
					if (param.releaseTrainId == null) {
						param.releaseTrainId = board.getSession().getWorkSpace().getId();
					}
					if (item.getJiraId() != null) {
						ids.add(item.getJiraId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
					} else if (item.getTfsId() != null) {
						ids.add(item.getTfsId());
						param.almConfigurations = new AlmConfigurations();
						param.almConfigurations.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());
					} else
						return;

					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	@Override
	public void syncWithBoards(String tenant, SessionBoard board, Set<String> ids) {
		// Runs addBoardsInMap on a new thread; the session's Jira configuration is preferred over
		// its TFS configuration, and with neither the params carry configurations without an
		// account.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResyncParamsVO param = new ResyncParamsVO();
				if (board.getSession() != null) {
					if (param.releaseTrainId == null) {
						param.releaseTrainId = board.getSession().getWorkSpace().getId();
					}
					if (param.almConfigurations == null) {
						param.almConfigurations = new AlmConfigurations();
						if (PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
							param.almConfigurations.setAlmAccount(board.getSession().getAlmConfigurations().get(0).getAlmAccount());
						} else if (PropertyValidator.isValid(board.getSession().getTfsAlmConfigurations())) {
							param.almConfigurations.setAlmAccount(board.getSession().getTfsAlmConfigurations().getAlmAccount());
						}
					}
					addBoardsInMap(tenant, ids, param);
				}
			}
		}).start();
	}

	@Override
	public void syncWithBoards(String tenant, AlmAccount alm, Collection<String> ids) {
		// Runs addBoardsInMap on a new thread with only the account set, so no collection id or
		// boards are given up front.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResyncParamsVO param = new ResyncParamsVO();
				param.almConfigurations = new AlmConfigurations();
				param.almConfigurations.setAlmAccount(alm);
				addBoardsInMap(tenant, ids, param);
			}
		}).start();
	}

	@Override
	public List<JiraProjectIssueTypes> fetchLinkedJiraProjects(AlmAccount almAccount) {
		// Only projects flagged as coming from the backlog are returned.
		return jiraProjectIssueTypesRepository.findByAlmAccountIdAndFromBacklogIsTrue(almAccount.getId());
	}

	@Override
	public Map<String, Object> saveJiraProject(String payload) {
		Map<String, Object> result = new HashMap<>();
		// The payload is JSON with "projectKey" and "almAccountId"; project fields are refreshed,
		// then issue types are returned under "jiraProjectIssueTypes". Every exception is
		// swallowed and leaves the map empty or partial.
		try {
			if (PropertyValidator.isValid(payload)) {

				Gson g = new Gson();

				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();

				HashMap<String, Object> requestBody = g.fromJson(payload, T);

				String projectKey = (String) requestBody.get("projectKey");

				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));

				almSyncService.retrieveJiraProjectFields(almAccount, projectKey, true, true);

				List<String> projectKeys = new ArrayList<>();
				projectKeys.add(projectKey);

				fetchJiraIssueTypes(almAccount.getId(), projectKeys, (HashMap<String, Object>) result);

			}
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public Map<String, Object> removeJiraProject(String payload) {

		Map<String, Object> result = new HashMap<>();

		// Removal is refused while any backlogItem document has almFields.project.id equal to
		// projectId; the count does not filter by account.
		try {
			if (PropertyValidator.isValid(payload)) {

				Gson g = new Gson();

				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();

				HashMap<String, Object> requestBody = g.fromJson(payload, T);

				String projectKey = (String) requestBody.get("projectKey");

				String almAccountId = (String) requestBody.get("almAccountId");

				String projectId = (String) requestBody.get("projectId");

				Query query = new Query();

				Criteria criteria = new Criteria();

				criteria.and("almFields.project.id").is(projectId);

				query.addCriteria(criteria);

				int itemCount = mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();

				if (itemCount == 0) {

					jiraProjectIssueTypesRepository.deleteByAlmAccountIdAndJiraProjectIdAndFromBacklogIsTrue(almAccountId, projectId);

					result.put("success", true);
				} else {
					result.put("success", false);
					result.put("errorMsg", "item exist for the project");
				}

			}
		} catch (Exception e) {
			result.put("success", false);
			result.put("errorMsg", e.getMessage());
		}

		return result;
	}

	public void fetchJiraIssueTypes(String almAccountId, List<String> projectKeys, HashMap<String, Object> responseJson) {
		// Issue types are stored apart from the project document and referenced by key; they are
		// loaded back into each project before it is returned. The key is set only when
		// projectKeys is non-empty.
		if (PropertyValidator.isValid(projectKeys)) {

			List<JiraProjectIssueTypes> jiraProjectIssueTypes = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyIn(almAccountId, projectKeys);

			for (JiraProjectIssueTypes jpType : jiraProjectIssueTypes) {
				if (PropertyValidator.isValid(jpType.getIssueTypesReference())) {
					jpType.setIssueTypes(MongoSyncUtils.retrieveData(jpType.getIssueTypesReference(), mongoConfig));
				}

			}

			responseJson.put("jiraProjectIssueTypes", jiraProjectIssueTypes);

		}

	}

	@Override
	public Map<String, Object> saveJiraFilter(ResyncParamsVO resyncParams) {
		Map<String, Object> result = new HashMap<>();

		try {
			// Stamps the fetching user and dates, then adds the filter to the workspace's ALM
			// filter list with an account stub holding only the id. The map returned is always
			// empty; errors are logged.
			if (PropertyValidator.isValid(resyncParams)) {

				JiraFilter filter = resyncParams.filter;

				filter.setFilterFetchedBy(UserContextUtil.getUserContext().getLoggedInUser());

				if (filter.getCreatedOn() == null) {
					filter.setCreatedOn(new Date());
				}
				filter.setUpdatedOn(new Date());

				String releaseTrainId = resyncParams.releaseTrainId;

				WorkSpace workSpace = workSpaceRepository.findOne(releaseTrainId);

				ALMFilter almFilter = new ALMFilter();

				almFilter.setBacklogLevel(resyncParams.parentLevel);
				almFilter.setJiraFilter(filter);
				almFilter.setAlmAccount(new AlmAccount(resyncParams.almConfigurations.getAlmAccount().getId()));

				if (PropertyValidator.isValid(workSpace)) {

					if (workSpace.getAlmFilters() == null) {
						workSpace.setAlmFilters(new ArrayList<ALMFilter>());
					}

					int index = -1;

					// A custom Jira filter with the same id replaces the stored one at its
					// position; any other filter is appended.
					if (almFilter.getJiraFilter() != null && Boolean.TRUE.equals(almFilter.getJiraFilter().getCustom())) {
						List<ALMFilter> filters = workSpace.getAlmFilters();
						for (int i = 0; i < filters.size(); i++) {
							ALMFilter value = filters.get(i);

							if (value.getJiraFilter() != null && Boolean.TRUE.equals(value.getJiraFilter().getCustom())
									&& almFilter.getJiraFilter().getId().equals(value.getJiraFilter().getId())) {
								index = i;
								workSpace.getAlmFilters().set(index, almFilter);
								break;
							}
						}

					}

					if (index == -1) {
						workSpace.getAlmFilters().add(almFilter);
					}

					workSpaceRepository.save(workSpace);

				}

			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}

	@Override
	public Map<String, Object> getJiraMeta(String payload) {
		Map<String, Object> result = new HashMap<>();
		try {
			// Eager fetching is on only when "fetch" is Boolean true. Only the ALM exception type
			// is caught here; other exceptions propagate.
			if (PropertyValidator.isValid(payload)) {
				Gson g = new Gson();
				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> requestBody = g.fromJson(payload, T);
				AlmAccount almAccount = almAccountRepository.findOne((String) requestBody.get("almAccountId"));
				boolean eagerFetch = false;
				if (Boolean.TRUE.equals(requestBody.get("fetch"))) {
					eagerFetch = true;
				}
				result.put("jiraMeta", fetchJiraIssueMeta(almAccount, eagerFetch));
				result.put("success", true);
			}
		} catch (BradevanJiraException e) {
			result.put("success", false);
			result.put("bradevan", true);
			result.put("error", e);
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return result;
	}

	@Override
	public Map<String, Object> searchExistingBackLogJiraItems(String ids, String almId, String releaseTrainId) {
		Map<String, Object> response = new HashMap<>();
		// When any found item is already in the collection, the reply is success false with every
		// found item, not only those already in the collection.
		List<String> itemIds = Arrays.asList(ids.split("\\s*,\\s*"));
		List<BacklogItem> existingItems = backlogItemRepository.findByAlmItemIdInAndAlmAccountId(itemIds, almId);
		ArrayList<BacklogItem> alreadyExist = new ArrayList<>();
		if (PropertyValidator.isValid(existingItems)) {
			for (BacklogItem item : existingItems) {
				BaseItemLink relation = item.getArtRelationMap().get(releaseTrainId);
				if (PropertyValidator.isValid(relation)) {
					alreadyExist.add(item);
				}
			}
		}
		if (PropertyValidator.isValid(alreadyExist)) {
			response.put("success", false);
			response.put("reason", "AlreadyExist");
			response.put("items", existingItems);
		} else {
			response.put("success", true);
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> savejiraFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody)
			throws Exception {
		
		// The selected fields are copied onto every level mapping of the account and each
		// mapping's id set is rebuilt from their "id" values; unselected ids are then removed from
		// the columns and default Jira fields of every backlog setting.
		Map<String, Object> result = new HashMap<String, Object>();
		List<HashMap<String, String>> selectedFields = (List<HashMap<String, String>>) requestBody.get("selectedFields");
		List<String> unSelectedFields = (List<String>) requestBody.get("unSelectedFields");
		
		WorkSpace workspace = workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		
		if(PropertyValidator.isValid(workspace)) {
			
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			
			if(PropertyValidator.isValid(mappings)) {
				
				for(AlmHierarchyLevelMapping level : mappings) {
					level.setJiraFields(new ArrayList<HashMap>(selectedFields));
					level.setJiraFieldsIds(new HashSet<String>());
					for(Map<String, String> field: selectedFields) {
						level.getJiraFieldsIds().add(field.get("id"));
					}
				}
				
				
				almHierarchyLevelMappingRepository.save(mappings);
				result.put("levels", hierarchyLevels);
			}
			
		}
		
		//make jira field un selected, so should be removed from board columns.
		if(PropertyValidator.isValid(workspace) && PropertyValidator.isValid(workspace.getBacklogSettingsMap()) && PropertyValidator.isValid(unSelectedFields) && !unSelectedFields.isEmpty()) {
			Map<String,BacklogSettings> backlogSettingsMap = workspace.getBacklogSettingsMap();
			for(BacklogSettings backlogSettings: backlogSettingsMap.values()) {
				
				if(PropertyValidator.isValid(backlogSettings.getBackLogItemsColumns())) {
					List<String> backlogItemColumns = backlogSettings.getBackLogItemsColumns();
					backlogItemColumns.removeAll(unSelectedFields);
				}
				
				if(PropertyValidator.isValid(backlogSettings.getDefaultJiraFields())) {
					List<String> defaultJiraFields = backlogSettings.getDefaultJiraFields();
					defaultJiraFields.removeAll(unSelectedFields);
				}
			}
			workSpaceRepository.save(workspace);
		}
		
		return result;
	}

	@Override
	public Map<String, Object> getAllJiraFields(String almId) {
		Map<String, Object> result = new HashMap<String, Object>();
		AlmAccount almAccount = almAccountRepository.findOne(almId);
		// Field lookup is non-eager.
		result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));
		return result;
	}

	public void unlinkItemsReursively(List<String> itemIds){
		
		// Works in batches of 100. For each item, every collection in which it has children loses
		// its relation to the item and the child ids are gathered, then the children are processed
		// the same way. Items without children keep their collection relations: for a feature F
		// with stories S1 and S2, F loses its relation and S1 and S2 are saved unchanged.
		List<List<String>> subSetsOfItemIds = Lists.partition(new ArrayList<>(itemIds), 100); 
		ArrayList<String> childIds = new ArrayList<String>();
		for(List<String> subSetOfItemIds: subSetsOfItemIds){
			List<BacklogItem> items = backlogItemRepository.findByIdIn(subSetOfItemIds);		
			for(BacklogItem item: items){
				Set<String> artIds = item.getChildRelationMap().keySet();
				for(String artId: artIds){
					item.getArtRelationMap().remove(artId);
					item.fillChildrenIds(childIds, item.getChildRelationMap().get(artId));
				}					
			}
			backlogItemRepository.save(items);
		}
		
		if(PropertyValidator.isValid(childIds)){
			unlinkItemsReursively(childIds);
		}
	}

	@Override
	public void unlinkBacklogItemFromPi(Item item, boolean delete) {
		
		try {
			// The link to the item's first session board is removed. With delete set, child
			// hierarchies are detached from their collections too. The backlog item is then saved
			// and the matching Item documents are updated.
			BacklogItem backlogItem = backlogItemRepository.findById(item.getKendisId());
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();
			backlogItem.removeBoardLink(item.getSessionBoards().get(0).getId(), item.getSessionBoards().get(0).getSession().getId(), removedArtIds, removedBoardIds );
			if(delete){
				//if a feature, remove its children
				ArrayList<String> childIds = new ArrayList<String>();
				Set<String> artIds = backlogItem.getChildRelationMap().keySet();
				for(String artId: artIds){
					backlogItem.getArtRelationMap().remove(artId);
					backlogItem.fillChildrenIds(childIds, backlogItem.getChildRelationMap().get(artId));
				}	
				
				unlinkItemsReursively(childIds);					
			}
			backlogItemRepository.save(backlogItem);
			List<String> ids = new ArrayList<String>();
			ids.add(backlogItem.getId());
			unlinkBacklogItemFromPi(backlogItem.getTenant(), true, ids, removedArtIds, removedBoardIds);
		} 
		catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void unlinkBacklogItemFromPi(String tenant, boolean removeId, List<String> backlogItemIds, List<String> artIds, List<String> remvedBoardLinks) {
		try {
			// Updates every Item that has one of the backlog ids, the tenant, an art relation map
			// and, when given, one of the removed board ids. It unsets kendisId when removeId is
			// set and each fields.artRelationMap.<artId> entry.
			Query query = new Query();
			query.addCriteria(Criteria.where("kendisId").in(backlogItemIds));
			query.addCriteria(Criteria.where("tenant").is(tenant));
			if(remvedBoardLinks != null && PropertyValidator.isValid(remvedBoardLinks)){
				query.addCriteria(Criteria.where("sessionBoards.$id").in(KendisUtils.getListAsObjectIds(remvedBoardLinks)));
			}
			query.addCriteria(Criteria.where("fields.artRelationMap").exists(true));
			
			Update update = new Update();
			if(removeId){
				update.unset("kendisId");
			}
			for( String artId: artIds){
				update.unset("fields.artRelationMap."+artId);
			}
			mongoTemplate.updateMulti(query, update, Item.class);
		} catch (Exception e) {
			LOGGER.error("DEV-10253 unlinking Backlog Item from Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@Override
	public void saveBacklogItemToPi(String artId, BacklogItem backlogItem, Map<String,Boolean> skipBoards){
		// Only backlog items with a key, no ALM account and board relations are mirrored. On each
		// active PI board of their sessions the item gets a board Item, created or updated, and
		// its children get user-story Items under it. kendisOnly maps a board id to backlog id and
		// index in boardItems for the item itself, and the board id plus cKey to the same for
		// other items. kendisChild maps a board id to the child ids already present as stories.
		try {
			
			if(backlogItem.getKendisKey() != null && backlogItem.getAlmAccountId() == null){
				if(PropertyValidator.isValid(backlogItem.getBoardRelations())){
					
					// cKey turns a board id into the key for its user-story index: board "b1"
					// gives "b1_UserStory".
					String cKey = "_"+Item.Type.UserStory.name();
					Set<String> ids=new HashSet<>();
					Set<String> childIds = new HashSet<>();
					BacklogItem parent = null;
					Map<String,Map<String,Integer>> kendisOnly = new HashMap<>();
					Map<String,Map<String,Boolean>> kendisChild = new HashMap<>();
					Map<String,String> sessionIdMap = new HashMap<>();
					Set<String> boardIds = new HashSet<String>();
					Set<ObjectId> sessionIds = new HashSet<ObjectId>();
					for(BaseItemLink link:backlogItem.getBoardRelations()){
						sessionIds.add(new ObjectId(link.getSessionId()));
					}
					
					//get PI board ids for sessions
					Query query = new Query();
					query.fields().include("_id");
					query.fields().include("activeSessionBoard");
					query.addCriteria(Criteria.where("archive").is(false));
					query.addCriteria(Criteria.where("_id").in(sessionIds));
					DBCursor cursor = mongoTemplate.getCollection(KendisUtils.dbName(Session.class)).find(query.getQueryObject());
					while(cursor.hasNext()){
						DBObject dbo = cursor.next();
						if(PropertyValidator.isValid(dbo) && dbo.containsField("activeSessionBoard")){
							
							String bid = (String) dbo.get("activeSessionBoard");
							sessionIdMap.put(bid, String.valueOf(dbo.get("_id")));
							// Boards marked true in skipBoards are recorded in sessionIdMap but
							// left out of the update.
							if(skipBoards != null && Boolean.TRUE.equals(skipBoards.get(bid))){
								continue;
							}
							boardIds.add(bid);
							kendisOnly.put(bid, null);
							kendisOnly.put(bid+cKey, null);
							kendisChild.put(bid, new HashMap<>());
						}
					}
					
					//get child ids
					if(backlogItem.getChildRelationMap() != null){
						Collection<List<BaseItemLink>> children = backlogItem.getChildRelationMap().values();
						for(List<BaseItemLink> list : children){
							for(BaseItemLink vo: list){
								ids.add(vo.getBacklogItemId().toString());
								childIds.add(vo.getBacklogItemId().toString());
							}
						}
					}
					
					//get parent
					if(backlogItem.getParentRelationMap() != null){
						Collection<List<BaseItemLink>> parents = backlogItem.getParentRelationMap().values();
						for(List<BaseItemLink> list : parents){
							for(BaseItemLink vo: list){
								ids.add(vo.getBacklogItemId().toString());
								parent = backlogItemRepository.findById(vo.getBacklogItemId().toString());
								break;
							}
							if(parent != null){
								break;
							}
						}
					}
					
					//get item and its sub items in this session
					ids.add(backlogItem.getId());
					// Existing local Items on these boards for the item, its children or its
					// parent, ignoring Items tied to Jira or TFS.
					List<Item> boardItems = itemRepository.findBySessionBoardsIdInAndKendisIdInAndJiraIdIsNullAndTfsIdIsNull(boardIds,ids);
					
					// The item's own board Items are indexed under the board id; every other Item
					// goes under the board id plus cKey and is also noted in kendisChild.
					for(int i=0;i<boardItems.size();i++){
						Item piItem = boardItems.get(i);
						piItem.setSuspendActivity(true);
						String bidUS = null;
						String bid = piItem.getSessionBoards().get(0).getId();
						if(!piItem.getKendisId().equals(backlogItem.getId())){
							bidUS = bid;
							bid = bid +cKey;
						}
						if(kendisOnly.get(bid) == null){
							kendisOnly.put(bid, new HashMap<>());
						}
						kendisOnly.get(bid).put(piItem.getKendisId(), i);
						
						//add extra mapping for userstory items
						if(bidUS != null){
							if(kendisChild.get(bidUS) == null){
								kendisChild.put(bidUS, new HashMap<>());
							}
							kendisChild.get(bidUS).put(piItem.getKendisId(), true);
						}
					}
					
					for(String bid: boardIds){
						String id = backlogItem.getId();
						Integer current=null,other=null;
						String sub = bid+cKey;
						Map<String,Integer> map1 = kendisOnly.get(bid);
						Map<String,Integer> map2 = kendisOnly.get(sub);
						if(map1 != null){
							current = map1.get(id);
						}
						if(map2 != null){
							other = map2.get(id);
						}
						
						// Per board: found as a top-level Item, it is updated; found only under
						// the story key, that Item is updated; found nowhere, cacheNew is 0 and a
						// new Item is created. A new Item becomes a user story under its parent
						// when the parent's board Item is a Feature.
						int cacheNew=-1;
						
						//not found at current or sub backlog
						if(current==null && other==null){
							cacheNew=0;
						}
						//not found at none
						else if(current==null && !backlogItem.getId().equals(boardItems.get(other).getKendisId())){
							cacheNew=1;
						}
						//update current
						else if(current!=null && backlogItem.getId().equals(boardItems.get(current).getKendisId())){
							backlogItem.convertToPiItem(boardItems.get(current), parent,null);
						}
						//update userstory
						else if(other!=null && backlogItem.getId().equals(boardItems.get(other).getKendisId())){
							backlogItem.convertToPiItem(boardItems.get(other), parent,null);
						}
						
						if(cacheNew > -1){
							Item item = backlogItem.convertToPiItem(null, parent, new SessionBoard(bid));
							// The new Item is appended and indexed so later lookups in this method
							// find it.
							putPiItemInList(bid,item,boardItems,kendisOnly);	
							if(cacheNew < 1 && parent != null && kendisOnly.get(sub) != null){
								Integer index = kendisOnly.get(sub).get(parent.getId());
								if(index != null && index < boardItems.size() && Item.Type.Feature.name().equals(boardItems.get(index).getType())){
									item.setType(Item.Type.UserStory.name());
									item.setParent(boardItems.get(index));
								}
							}
						}
					} 
					
					//save updates
					Map<String,BacklogItem> partialItems = new HashMap<>();
					Set<String> subItemItems = new HashSet<>();
					List<BacklogItem> subItems = backlogItemRepository.findByIdIn(childIds);
					// For each child and board, children already on the board as stories are
					// skipped; the rest get a new story Item parented to the item's board Item,
					// and, when artId is given, the child is linked to the board in the backlog.
					for(BacklogItem child: subItems){
						//save items of all release trains
						for(String bid: boardIds){
							Map<String,Boolean> boardChild = kendisChild.get(bid);
							if(boardChild != null && Boolean.TRUE.equals(boardChild.get(child.getId()))){
								continue;
							}
							Integer indexP = kendisOnly.get(bid).get( backlogItem.getId() );
							if(indexP != null && indexP < boardItems.size()){
								Item story =null;
								story = child.convertToPiItem(null, backlogItem, new SessionBoard(bid));
								story.setType(Item.Type.UserStory.name());
								story.setParent(boardItems.get(indexP));
								putPiItemInList(bid+cKey,story,boardItems,kendisOnly);
								if(artId != null && sessionIdMap.get(bid) != null){
									child.linkToBoard(artId, bid, sessionIdMap.get(bid));
									partialItems.put(child.getId(), child);
									subItemItems.add(child.getId());
								}
							}
						}
					}
					// All board Items, updated and new, are saved in one call with activity
					// suspended.
					itemRepository.save(boardItems);
					if(PropertyValidator.isValid(subItemItems)){
						customRepositoryImpl.savePartialPiLinksInBacklog(null, subItemItems, partialItems);	
					}
					
				}
			}
		} catch (Exception e) {
			LOGGER.error("DEV-10253 Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	private void putPiItemInList(String key, Item item, List<Item> baordItems, Map<String,Map<String,Integer>> kendisOnly) {
		// Appends the Item with activity suspended and indexes it under key at its position in the
		// list.
		item.setSuspendActivity(true);
		baordItems.add(item);
		int i=baordItems.size() -1;
		if(kendisOnly.get(key) == null){
			kendisOnly.put(key, new HashMap<>());
		}
		kendisOnly.get(key).put(baordItems.get(i).getKendisId(), i);
	}

	@SuppressWarnings("unchecked")
	public void unsyncBacklogItem(BacklogItem backlogItem, Map<String, Object> linkedArts, Map<String, Object> unLinkedArts) {
		
		// Each unlinked entry must carry "sessionBoardId" and "sessionId"; board links are removed
		// and the Items' collection relations cleared without removing their kendisId.
		if(unLinkedArts != null && !unLinkedArts.isEmpty()){
			List<String> removedBoardIds = new ArrayList<String>();
			List<String> removedArtIds = new ArrayList<String>();
			List<String> ids = new ArrayList<String>();
			Set<String> keys = unLinkedArts.keySet();
			ids.add(backlogItem.getId());
			for(String k : keys){
				Map<String,Object> link = (Map<String,Object>)unLinkedArts.get(k);
				backlogItem.removeBoardLink((String)link.get("sessionBoardId"), (String)link.get("sessionId"), removedArtIds, removedBoardIds);
			}
			unlinkBacklogItemFromPi(backlogItem.getTenant(), false, ids, removedArtIds, removedBoardIds);
		}
	}

	@Override
	public void savePiItemToBackLog(Item item, Map<String, Object> linkedARTs, Map<String, Object> unLinkedARTs) {

		// Reverse mirror, from a PI board Item to the backlog. A key is resolved, the local
		// backlog item and its parent are loaded or created, and collection links are added and
		// removed. The Item is updated, a "NewKendisId" push is sent, and top-level Items also
		// bring their child stories. Everything is then saved and mirrored back onto the boards.
		try {
			String parentKendisId = null;
			String parentId = null;

			BacklogItem backlogItem = null;
			BacklogItem parentBacklogItem = null;
			List<String> ids = new ArrayList<String>();
			Map<String, Integer> backLogMapping = new HashMap<String, Integer>();
			Map<String, Boolean> skipBoards = new HashMap<>();
			List<BacklogItem> list = new ArrayList<BacklogItem>();
			String key = null;

			// The key is fields.externalKey; for an Item with no backlog id yet it falls back to
			// kendisKey, then jiraKey.
			if (item.getFields() != null && item.getFields().containsKey("externalKey")) {
				key = (String) item.getFields().get("externalKey");
			}

			if (item.getKendisId() == null) {
				if (!PropertyValidator.isValid(key)) {
					key = item.getKendisKey();
				}
				if (!PropertyValidator.isValid(key)) {
					key = item.getJiraKey();
				}
			}

			// A user story is handled only when its parent, directly or through the stored parent
			// Item, has a backlog id; otherwise nothing happens.
			if (Item.Type.UserStory.name().equals(item.getType())) {
				if (PropertyValidator.isValid(item.getParent())) {
					if (PropertyValidator.isValid(item.getParent().getKendisId())) {
						parentKendisId = item.getParent().getKendisId();
						parentId = item.getParent().getId();
					} else {
						Item prt = itemRepository.findItemFieldsById(item.getParent().getId());
						if (prt != null) {
							if (PropertyValidator.isValid(prt.getKendisId())) {
								parentKendisId = prt.getKendisId();
							}
							parentId = item.getParent().getId();
						}
					}

				}

				if (!PropertyValidator.isValid(parentKendisId)) {
					return;
				}
				ids.add(parentKendisId);
			}

			if (item.getKendisId() != null) {
				ids.add(item.getKendisId());
			}

			// Proceeds only when the Item already has a backlog id or when collection links or
			// unlinks are given.
			if (item.getKendisId() != null || (PropertyValidator.isValid(linkedARTs) && !linkedARTs.isEmpty()) || (PropertyValidator.isValid(unLinkedARTs)) && !unLinkedARTs.isEmpty()) {
				list = backlogItemRepository.findByAlmAccountIdIsNullAndIdIn(ids);

				for (int i = 0; i < list.size(); i++) {
					backLogMapping.put(list.get(i).getId(), i);
				}

				if (item.getKendisId() != null && backLogMapping.get(item.getKendisId()) != null) {
					backlogItem = (list.get(backLogMapping.get(item.getKendisId())));
				}

				if (parentKendisId != null && backLogMapping.get(parentKendisId) != null) {
					parentBacklogItem = list.get(backLogMapping.get(parentKendisId));
				}

				backlogItem = this.convertPiToBacklogItem(key, backlogItem, item);
				
				boolean isNew = Boolean.TRUE.equals(backlogItem.getIsNew());
				boolean isKey = false;

				// A missing key, or one that differs from the backlog item's key, is replaced by
				// the backlog item's key, and isKey marks that the Item must be updated.
				if (!PropertyValidator.isValid(key) || !backlogItem.getKendisKey().equals(key)) {
				    key = backlogItem.getKendisKey();
				    isKey = true;
				}
				
				
				if (isNew) {
					list.add(backlogItem);
					backLogMapping.put(backlogItem.getId(), list.size() - 1);
				}

				SessionBoard pi = null;
				if (PropertyValidator.isValid(item.getSessionBoards()) && PropertyValidator.isValid(item.getSessionBoards().get(0)) &&
						PropertyValidator.isValid(item.getSessionBoards().get(0).getSession())) {
					pi = item.getSessionBoards().get(0);
				}

				boolean isAnyLink = this.linkBacklogItemToArts(backlogItem, parentBacklogItem, item, pi, skipBoards, linkedARTs, "backlogLevel");
	            this.unsyncBacklogItem(backlogItem, linkedARTs, unLinkedARTs);
				
				Update val = new Update();
				
				
				// Only kendisId, kendisKey, jiraKey and fields are written to the Item, through
				// updateFirst on its _id, so other Item fields stay as stored.
				if (isNew || isKey) {
					val.set("kendisId", backlogItem.getId());
					val.set("kendisKey", key);
					val.set("jiraKey", key);
				}
				
				if (isNew || isAnyLink || isKey) {
				    if (isNew || isAnyLink) {
				        val.set("fields", item.getFields());
				    }
					mongoTemplate.updateFirst(new Query(
							new Criteria().andOperator(Criteria.where("_id").is(item.getId()))), val, Item.class);

					// The push is sent only with a user context, to the current company.
					if (UserContextUtil.getUserContext() != null) {
					    JSONObject data  = new JSONObject();
                        JSONObject pushJson = new JSONObject();
                        JSONObject metaMap  = new JSONObject();
                     
                        data.put("itemId", item.getId());
                        data.put("kendisKey", key);
                        data.put("kendisId", item.getKendisId());
                        data.put("jiraKey", key);
                        data.put("fields", item.getFields());
                        
                        if (parentId != null) {
                            data.put("parentId", parentId);
                        }
                        
                        
                        if (PropertyValidator.isValid(pi)) {
                            metaMap.put("boardId", pi.getId());
                        }
                        
                        metaMap.put("event", "NewKendisId");
                        
                        pushJson.put("type", item.getType());
						pushJson.put("push", "Self");
						pushJson.put("data", data);
						pushJson.put("metaMap", metaMap.toString());
						
						PushSender.sendMsg(UserContextUtil.getUserContext().getCurrentCompanyId(), pushJson.toString());
					}
				}
				
				try {
				    
				    // Child stories are brought over only for top-level Items that are new or
				    // newly linked; each story resolves its key the same way and is linked at the
				    // "nextLevel" value.
				    if (parentBacklogItem == null && (isNew || isAnyLink)) {
				        List<Item> stories = itemRepository.findByParentAndJiraIdIsNullAndTfsIdIsNull(item);
				        for (Item us: stories) {
				        	us.setSuspendActivity(true);
				            String _key = null;
				        	if (us.getKendisId() == null) {
	                            if (us.getKendisKey() != null) {
	                               _key = us.getKendisKey();
	                            } else if (us.getJiraKey() != null) {
	                                _key = us.getJiraKey();
	                            }
				        	}
				        	
				        	if (us.getFields() == null) {
				        		us.setFields(new HashMap<>());
				        	}
				        	BacklogItem child = this.convertPiToBacklogItem(_key, null, us);
				        	
				        	boolean _isNew   = Boolean.TRUE.equals(child.getIsNew());
                            boolean _isKey   = false;
                            
                            if (!PropertyValidator.isValid(_key) || !child.getKendisKey().equals(_key)) {
                                _key = child.getKendisKey();
                                _isKey = true;
                            }
                            // A story that already has a backlog id keeps that id and key, so
                            // saving updates the existing document instead of adding one.
                            if (!Boolean.TRUE.equals(child.getIsNew()) && us.getKendisId() != null) {
                            	child.setId(us.getKendisId());
                            	child.setKendisKey(us.getKendisKey());
                            }
                            
                            if (_isKey || _isNew) {
                                us.setKendisId(child.getId());
                                us.setKendisKey(_key);
                                us.setJiraKey(_key);
                            }
				        	
				        	this.linkBacklogItemToArts(child, backlogItem, us, pi, skipBoards, linkedARTs, "nextLevel");
				        	list.add(child);
				        }
				        itemRepository.save(stories);
				    }
				} catch (Exception e ) {
				    LOGGER.error("DEV-10253 problem in converting pi stories backlog item child level");
	                LOGGER.error(StringUtils.getTraceString(e));
				}
				
				backlogItemRepository.save(list);
				// A new item under a parent mirrors the parent, which carries the new child onto
				// the boards; otherwise the item itself is mirrored, skipping the boards in
				// skipBoards.
				if (parentBacklogItem != null && isNew) {
                    this.saveBacklogItemToPi(null, parentBacklogItem, null);
                } else {
                    this.saveBacklogItemToPi(null, backlogItem, skipBoards);
                }
			}
		} catch (Exception ex) {
			LOGGER.error("DEV-10253 " + "Backlog Item To Pi Board");
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	private BacklogItem convertPiToBacklogItem(String key, BacklogItem backlogItem, Item item) {
        // With no backlog item, a new one gets a fresh ObjectId and the logged-in user. When the
        // Item has no backlog id yet, the new item also gets a generated "K" key, the Item is
        // pointed at the new id with the passed key, and isNew is set.
        if (backlogItem == null) {
            backlogItem = new BacklogItem(ObjectId.get().toString(), UserContextUtil.getUserContext().getLoggedInUser());
            if (item.getKendisId() == null) {
                backlogItem.setKendisKey(customRepositoryImpl.generateKey("K"));
                if (!PropertyValidator.isValid(key)) {
                }
                item.setKendisId(backlogItem.getId());
                item.setKendisKey(key);
                backlogItem.setIsNew(true);
            }
            backlogItem.setFields(new HashMap<>());
            backlogItem.setAlmFields(new HashMap<>());
            backlogItem.setArtRelationMap(new HashMap<>());
            backlogItem.setBoardRelations(new ArrayList<>());
        }

        if (!PropertyValidator.isValid(key)) {
        }

        // Title, status, description and fields are copied; null story points become 0.
        backlogItem.setTitle(item.getTitle());
        backlogItem.setStatus(item.getStatus());
        backlogItem.setStoryPoints(
                item.getStoryPoints() == null ? (double) 0 : item.getStoryPoints().doubleValue());
        backlogItem.setDescription(item.getDescription());
        backlogItem.getFields().putAll(item.getFields());
        backlogItem.getFields().put("externalLink", item.getExternalReferenceURL());
        
        if (PropertyValidator.isValid(key)) {
            backlogItem.getFields().put("externalKey", key);
            item.getFields().put("externalKey",key);
        }

        // Dates keep only the UTC calendar day followed by the fixed suffix T00:00:00.000Z,
        // whatever the time of day.
        SimpleDateFormat yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'");
        yyyy_MM_dd.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (item.getStartDate() != null) {
            backlogItem.getFields().put("StartDate", yyyy_MM_dd.format(item.getStartDate()));
        }
        if (item.getEndDate() != null) {
            backlogItem.getFields().put("EndDate", yyyy_MM_dd.format(item.getEndDate()));
        }

        if (item.getDueDate() != null) {
            backlogItem.getFields().put("DueDate", yyyy_MM_dd.format(item.getDueDate()));
        }

        // Relation maps copied in from Item fields are removed from the backlog fields.
        backlogItem.getFields().remove("artRelationMap");
        backlogItem.getFields().remove("childRelationMap");
        backlogItem.getFields().remove("parentRelationMap");
        return backlogItem;
    }

    private boolean linkBacklogItemToArts(BacklogItem backlogItem, BacklogItem parentBacklogItem, Item item, SessionBoard pi, Map<String, Boolean> skipBoards, Map<String, Object> linkedARTs, String property)
            throws Exception {

        // For each collection in linkedARTs the entry must hold the level under property as a
        // numeric string such as "2"; an item not yet in the collection is linked at that level
        // and to the PI board. Returns true when any link was added.
        boolean isAnyLink   = false;
        Map<String, BaseItemLink> art = backlogItem.getArtRelationMap();
        ResyncParamsVO syncUtils = new ResyncParamsVO();
        syncUtils.backlogAlmIds = new HashMap<String, String>();
        BaseItemLink link = null;
        
        if (PropertyValidator.isValid(linkedARTs)) {

            Set<String> artIds = linkedARTs.keySet();
            for (String artId : artIds) {
                if (art.get(artId) == null) {
                    Map<String, Object> map = (Map<String, Object>) linkedARTs.get(artId);
                    if (map != null && map.containsKey(property)) {
                        if (parentBacklogItem == null) {
                            backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
                        } else {
                            backlogItem.linkToRTE(artId, Integer.parseInt((String) map.get(property)));
                        }
                        if (PropertyValidator.isValid(pi)) {
                            backlogItem.linkToBoard(artId, pi.getId(), pi.getSession().getId());
                        }
                        isAnyLink = true;
                    }
                } else if (parentBacklogItem != null) {
                    parentBacklogItem.getArtRelationMap().get(artId);
                    System.out.println("ss");
                }

                // With a PI board, the item's team-sprint links for that board are replaced by the
                // Item's team containers, a user story keeping only the first valid one, and the
                // board is marked in skipBoards.
                if (PropertyValidator.isValid(pi)) {
                    List<BaseItemLink> links = backlogItem.getTeamContainerRelations();
                    if (links != null) {
                        links.removeIf(o1 -> pi.getId().equals(o1.getSessionBoardId()));
                    }

                    if (PropertyValidator.isValid(item.getTeamContainers())) {
                        List<TeamContainer> tcs = item.getTeamContainers();
                        for (TeamContainer tc: tcs) {
                            if (tc != null && tc.getTeam() != null && tc.getContainer() != null) {
                                backlogItem.linkToTeamSprint(artId, pi.getId(), tc.getId(), tc.getTeam().getId(), tc.getContainer().getId());
                                if (Item.Type.UserStory.name().equals(item.getType())) {
                                    break;
                                }
                            }
                        }
                    }
                    skipBoards.put(pi.getId(), true);
                }


                // With a parent, the item's old parent link in this collection is removed from the
                // stored documents, then parent and child are linked to each other.
                if (parentBacklogItem != null) {
                    link = null;
                    if (backlogItem.getParentRelationMap() != null) {
                    	List<BaseItemLink> links = backlogItem.getParentRelationMap().remove(artId);
                    	if (PropertyValidator.isValid(links)) {
                    		link = links.get(0);
                    	}
                    }
                    
                    if (PropertyValidator.isValid(link)) {
                        String pid = String.valueOf(link.getBacklogItemId());
                        syncUtils.releaseTrainId = artId;
                        syncUtils.backlogParentId = new HashMap<String, Map<String, String>>();
                        syncUtils.backlogParentId.put(artId, new HashMap<String, String>());
                        // remove the old parent relation
                        syncUtils.backlogOldParent = new HashMap<String, Map<String, String>>();
                        syncUtils.backlogOldParent.put(artId, new HashMap<String, String>());
                        syncUtils.backlogOldParent.get(artId).put(backlogItem.getId(), pid);
                        syncUtils.backlogAlmIds.put(backlogItem.getId(), backlogItem.getId());
                        syncUtils.backlogAlmIds.put(pid, pid);
                        customRepositoryImpl.removePartialParentChildInBacklog(syncUtils);
                    }

                    parentBacklogItem.linkToChild(artId, backlogItem.getId());
                    parentBacklogItem.getArtRelationMap().get(art);
                    backlogItem.linkToParent(artId, parentBacklogItem.getId());
                    isAnyLink = true;
                }
            }
        }

        // The parent's board relations are added to the item's own.
        if (parentBacklogItem != null && parentBacklogItem.getBoardRelations() != null) {
            backlogItem.getBoardRelations().addAll(parentBacklogItem.getBoardRelations());
        }

        // Fields derived from the backlog item are merged back into the Item's fields.
        item.getFields().putAll(backlogItem.fields(parentBacklogItem));
        return isAnyLink;
    }

	@Override
	public Map<String, Object> saveFilterCriteria(FilterCriteria filterCriteria) {
		Map<String, Object> result = new HashMap<>();
		// Saves as given and returns the stored copy under "filteredCriteria".
		FilterCriteria savedFilterCriteria = filterCriteriaRepository.save(filterCriteria);
		result.put("filteredCriteria", savedFilterCriteria);
		return result;
	}

	@Override
	public List<FilterCriteria> getAllFilterCriteria(String releaseTrainId) {
		// Needs a logged-in user. Returns the user's own filters plus shared ones (null userId),
		// then adds synthetic ALM filters built from the workspace that are not stored yet.
		final String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
		final ArrayList<String> list = new ArrayList<String>();
		list.add(userId);
		list.add(null);
		// Copied into a new list so synthetic filters can be added without touching the
		// repository's list.
		final List<FilterCriteria> filterCriterias = new ArrayList<FilterCriteria>(filterCriteriaRepository.findByReleaseTrainIdAndUserIdIn(releaseTrainId, list));

		for (FilterCriteria fc : filterCriterias) {
			// Stored filters with synthetic ids get their source from the id prefix.
			if (fc.getId() != null && fc.getId().startsWith("alm-jira-")) {
				fc.setFilterSource("jira");
			} else if (fc.getId() != null && fc.getId().startsWith("alm-tfs-")) {
				fc.setFilterSource("tfs");
			}
		}

		// Derive ALM filters (TFS & JIRA) configured on the workspace
		// and add them as FilterCriteria.
		try {
			Set<String> existingIds = new HashSet<>();
			for (FilterCriteria fc : filterCriterias) {
				if (fc.getId() != null)
					existingIds.add(fc.getId());
			}

			WorkSpace workspace = workSpaceRepository.findOne(releaseTrainId);
			if (workspace != null && workspace.getAlmFilters() != null) {
				for (ALMFilter almFilter : workspace.getAlmFilters()) {
					FilterCriteria syntheticFilter = buildSyntheticAlmFilter(almFilter, releaseTrainId);
					if (syntheticFilter != null && !existingIds.contains(syntheticFilter.getId())) {
						filterCriterias.add(syntheticFilter);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error generating ALM filter criteria: " + StringUtils.getTraceString(e));
		}

		return filterCriterias;
	}

	/**
	 * Converts an ALMFilter (configured at the workspace level) into a
	 * FilterCriteria object.
	 */
	private FilterCriteria buildSyntheticAlmFilter(ALMFilter almFilter, String releaseTrainId) {
		FilterCriteria syntheticFilter = new FilterCriteria();
		syntheticFilter.setReleaseTrainId(releaseTrainId);

		com.bradevan.safe.persistence.entity.Criteria criteria = new com.bradevan.safe.persistence.entity.Criteria();
		criteria.setCondition("AND");
		List<CriteriaRule> rules = new ArrayList<>();
		CriteriaRule rule = new CriteriaRule();

		// Determine ALM type from the account
		String almType = null;
		// A TFS-typed account with a TFS filter gives a TFS filter; otherwise a Jira filter with
		// an id gives a Jira filter; otherwise a TFS filter with a TFS id gives a TFS filter; with
		// none the result is null. Jira filter 10010 at backlog level 2 becomes id
		// "alm-jira-10010", level 2, one AND rule filterIds EQUALS [10010].
		if (almFilter.getAlmAccount() != null && PropertyValidator.isValid(almFilter.getAlmAccount().getType())) {
			almType = almFilter.getAlmAccount().getType().toLowerCase();
		}

		if ("tfs".equals(almType) && almFilter.getTfsFilter() != null) {
			TFSFilter tf = almFilter.getTfsFilter();
			syntheticFilter.setName(tf.getName());
			syntheticFilter.setFilterSource("tfs");
			syntheticFilter.setId("alm-tfs-" + tf.getTfsId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { tf.getTfsId() });
		} else if (almFilter.getJiraFilter() != null && almFilter.getJiraFilter().getId() != null) {
			JiraFilter jf = almFilter.getJiraFilter();
			syntheticFilter.setName(jf.getName());
			syntheticFilter.setFilterSource("jira");
			syntheticFilter.setId("alm-jira-" + jf.getId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { jf.getId() });
		} else if (almFilter.getTfsFilter() != null && almFilter.getTfsFilter().getTfsId() != null) {
			// Fallback: treat as TFS
			TFSFilter tf = almFilter.getTfsFilter();
			syntheticFilter.setName(tf.getName());
			syntheticFilter.setFilterSource("tfs");
			syntheticFilter.setId("alm-tfs-" + tf.getTfsId());
			rule.setKey("filterIds");
			rule.setOperator("EQUALS");
			rule.setValue(new Object[] { tf.getTfsId() });
		} else {
			return null; // Nothing usable
		}

		if (almFilter.getBacklogLevel() != null) {
			syntheticFilter.setLevel(almFilter.getBacklogLevel());
		}

		rules.add(rule);
		criteria.setRules(rules);
		syntheticFilter.setCriteria(criteria);

		return syntheticFilter;
	}

	@Override
	public Map<String, Object> getAllStatuses(String almAccountId) {

		Map<String, Object> result = new HashMap<String, Object>();

		// Returns the account's statuses under "statuses".
		List<Status> allStatuses = statusRepository.findByAlmId(almAccountId);

		result.put("statuses", allStatuses);

		return result;
	}

	@Override
	public Map<String, Object> deleteCriteria(HashMap<String, Object> requestBody) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// The filter is deleted, then cleared as the default filter in every backlog setting
			// of the workspace. Exceptions set success false.
			String filterId = (String) requestBody.get("filterId");
			String workSpaceId = (String) requestBody.get("workSpaceId");
			if (PropertyValidator.isValid(filterId)) {
				filterCriteriaRepository.delete(filterId);
				result.put("success", true);
			}

			if (PropertyValidator.isValid(workSpaceId)) {
				WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
				if (PropertyValidator.isValid(workSpace) && PropertyValidator.isValid(workSpace.getBacklogSettingsMap())) {
					Map<String, BacklogSettings> backlogSettingsMap = workSpace.getBacklogSettingsMap();
					for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
						if (PropertyValidator.isValid(backlogSettings.getDefaultFilterId())
								&& filterId.equals(backlogSettings.getDefaultFilterId())) {
							backlogSettings.setDefaultFilterId(null);
						}
					}
					workSpaceRepository.save(workSpace);
				}
			}

		} catch (Exception ex) {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> getJiraStatuses(List<String> statuses) {
		// Returns null for any input.
		Map<String, Object> result = null;
		return result;
	}

	/**
	 * Get all the work spaces allowed to a particular solution
	 */
	@Override
	public ArrayList<WorkSpace> getWorkSpacesForSolutionBoard(Map<String, Object> params) {
		// Copies the allowed workspaces from getAllReleaseTrains with the same params; returns
		// null when anything throws.
		try {
			Map<String, Object> result = getAllReleaseTrains(params);
			ArrayList<WorkSpace> allowedWorkspaces = (ArrayList<WorkSpace>) result.get("releaseTrains");
			ArrayList<WorkSpace> selectedAllowedWorkspaces = new ArrayList<WorkSpace>();
			for (WorkSpace workSpace : allowedWorkspaces) {
				selectedAllowedWorkspaces.add(workSpace);
			}

			return selectedAllowedWorkspaces;
		} catch (Exception e) {
			LOGGER.error("Error occurred while fetching work Spaces for solution board -> ", e);
		}

		return null;
	}

	@Override
	public Map<String, Object> getAllReleaseTrainsWithSameHierarchy(Map<String, Object> params) {
		// Returns an empty map; params are not read.
		Map<String, Object> result = new HashMap<String, Object>();

		return result;
	}

	@Override
	public Map<String, Object> getAllReleaseTrains(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		// Workspace types are added only when "fetchTypes" is present and true.
		if (params.containsKey("fetchTypes")) {
			Boolean fetchTypes = (Boolean) params.get("fetchTypes");
			if (fetchTypes) {
				List<WorkSpaceType> workSpaceTypes = this.workSpaceTypeService.getListOfAllWorkSpacesTypes();
				result.put("releaseTrainTypes", workSpaceTypes);
			}
		}
		
		Query query = new Query();
		Query query2 = null;
		// The tenant comes from the request's user context.
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		query.addCriteria(Criteria.where("tenant").is(tenant));
		
		// "fetchArchived" drops the row-status filter; otherwise "archieve" true selects status 1,
		// false status 0, and the default is 0.
		if (!params.containsKey("fetchArchived")) {
			if (params.containsKey("archieve")) {
				Boolean archieve = (Boolean) params.get("archieve");
				query.addCriteria(Criteria.where("rowStatus").is(archieve ? 1 : 0));
			} else {
				query.addCriteria(Criteria.where("rowStatus").is(0));
			}
		}
		
		if (params.containsKey("level")) {
			// "level" may arrive as any JSON number and is cut to an int.
			Integer level = ((Number) params.get("level")).intValue();
			query.addCriteria(Criteria.where("level").is(level));
		}
		
		if (params.containsKey("linkedAlmHierarchy")) {
			String linkedAlmHierarchy = (String) params.get("linkedAlmHierarchy");
			query.addCriteria(Criteria.where("linkedAlmHierarchy").is(linkedAlmHierarchy));
		}
		
		if (params.containsKey("ids")) {
			List<String> ids = (List<String>) params.get("ids");
			if (isValid(ids)) {
				List<ObjectId> idsObjects = new ArrayList<ObjectId>();
				// Each id must be a valid ObjectId hex string or the conversion throws.
				for (String _id : ids) {
					idsObjects.add(new ObjectId(_id));
				}
				query.addCriteria(Criteria.where("_id").in(idsObjects));
			}
		}
		
		List<String> workSpaceKeys = (List<String>) params.get("workSpaceKeys");
		// Module workspaces are excluded unless their key is listed; query2 is set only then and
		// passed to the access-role lookup.
		if(isValid(workSpaceKeys)) {
			query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false), Criteria.where("key").in(workSpaceKeys)));
			query2 = query;
		}else {
			query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
		}
		
		List<WorkSpace> releaseTrains = this.mongoTemplate.find(query, WorkSpace.class);		
		
		Set<AlmAccount> almAccountList = new HashSet<>();
		
		//Fetching full names of the users who created the Work spaces
		List<String> userEmails = new ArrayList<String>();
		List<User> users = null;
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		Map userFullNameByEmail = new HashMap();
		
		ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<>();
		
		// Admins see every matching workspace; others see those they hold an access role for, plus
		// listed module workspaces.
		if (user.getIsAdmin()) {
			allowedWorkspaces.addAll(releaseTrains);
			for(WorkSpace rt : releaseTrains) {				
					userEmails.add(rt.getCreatedBy());
			}				
		}
		else {
			List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepositoryImpl.findWorkspaceAccessRoles(user, query2);
			
			HashMap<String, Boolean> accessRollMap = new HashMap<String, Boolean>();
			for (WorkSpaceAccessRole role : workSpaceAccessRoles) {
				WorkSpace workspace = role.getWorkSpace();
				if (isValid(workspace)) {
					accessRollMap.put(role.getWorkSpace().getId(), true);
				}
			}
			
			for(WorkSpace rt : releaseTrains) {
				if (accessRollMap.get(rt.getId()) != null) {
					 allowedWorkspaces.add(rt);	
				}else if (Boolean.TRUE.equals(rt.getIsModule()) && workSpaceKeys != null && workSpaceKeys.indexOf(rt.getKey()) > -1) {
					allowedWorkspaces.add(rt);
				}
				if (isValid(rt.getCreatedBy()))
					userEmails.add(rt.getCreatedBy());
			}
		}
			
			if(isValid(userEmails)) {
				// Creator names are looked up by username ignoring case and keyed by username.
				users  = userRepository.findByUserNameIgnoreCaseIn(userEmails);
				if (isValid(users)) {
					for(User userObj : users) {
						if(isValid(userObj.getUserName()))
							userFullNameByEmail.put(userObj.getUserName(), userObj.getFullName());									
	               }
			    }
			}
					
			for (WorkSpace workspace : allowedWorkspaces) {
				
				// In the returned workspaces the linked accounts are replaced by copies holding
				// only id, type and name, and filter accounts by id-only stubs; these changes are
				// not saved.
				if (isValid(workspace.getLinkedAlmAccounts())) {
					List<AlmAccount> linkedAccountList = new ArrayList<>();
	                   workspace.getLinkedAlmAccounts().stream().forEach(almAccount -> {
		                                                      almAccountList.add(almAccount);
		                                                      AlmAccount alm = new AlmAccount(almAccount.getId(), almAccount.getType(),almAccount.getName());
		                                                      linkedAccountList.add(alm);
		                                                     });

	                   workspace.setLinkedAlmAccounts(linkedAccountList);
				}
				
				if (isValid(workspace.getAlmFilters())) {
					workspace.getAlmFilters().stream().forEach(filter ->
						filter.setAlmAccount(new AlmAccount(filter.getAlmAccount().getId()))
					);
				}
			}
		result.put("userNames", userFullNameByEmail);
		result.put("releaseTrains", allowedWorkspaces);
		return result;
	}

	@Override
	public Map<String, Object> archiveWorkspace(String workspaceId, Boolean archive) { 
		Map<String, Object> result = new HashMap<>();
		
		// Archiving flips the row status only (1 archived, 0 active).
		if (archive) {
			this.customRepository.setRowStatus(workspaceId, 1, WorkSpace.class);
			result.put("isArchive", true);
		} else {
			this.customRepository.setRowStatus(workspaceId, 0, WorkSpace.class);
			result.put("isArchive", false);
		}
		
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveTfsFields(String almId, String releaseTrainId, HashMap<String, Object> requestBody) throws Exception {
		// The selected fields are set on every level mapping of the account; unselected ids are
		// then removed from the column lists of every backlog setting.
		Map<String, Object> result = new HashMap<>();
		
		List<HashMap> fields = (List<HashMap>) requestBody.get("selectedFields");
		List<String> unSelectedFieldIds = (List<String>) requestBody.get("unSelectedFieldIds");
		
		WorkSpace workspace = this.workSpaceRepository.findByIdOrKey(releaseTrainId, releaseTrainId);
		
		if (isValid(workspace)) {			
			List<HierarchyLevel> hierarchyLevels = getHierarchyLevels(workspace);
			List<AlmHierarchyLevelMapping> mappings = getAlmHierarchyLevelMapping(hierarchyLevels, almId);
			
			if (isValid(mappings)) {
				for(AlmHierarchyLevelMapping level: mappings) {
					level.setTfsFields(fields);
				}				
				this.almHierarchyLevelMappingRepository.save(mappings);
				result.put("levels", hierarchyLevels);
			}			
		}
		
		if (workspace != null && isValid(workspace.getBacklogSettingsMap()) && isValid(unSelectedFieldIds) && !unSelectedFieldIds.isEmpty()) {
			Map<String, BacklogSettings> backlogSettingsMap =  workspace.getBacklogSettingsMap();
			for (BacklogSettings backlogSettings : backlogSettingsMap.values()) {
				List<String> backlogItems = backlogSettings.getBackLogItemsColumns(); 
				for (int i = 0; i < backlogItems.size(); i++) {
					String item = backlogItems.get(i);
					// Column ids are stripped of whitespace and stored that way before removal, so
					// "System. Title" becomes "System.Title" even when nothing is removed.
					item = item.replaceAll("\\s+", "");
					backlogItems.set(i, item);
				}
				backlogItems.removeAll(unSelectedFieldIds);
			}	
			
			this.workSpaceRepository.save(workspace);		
		}

		
		return result;
	}

	@Override
	public Map<String, Object> saveKanbanWidgetFields(String id, List<Map<String, Object>> fields) {
		Map<String, Object> result = new HashMap<>();
		
		Board board = this.boardRepository.findOne(id);
		
		// Creates the board configuration when missing; an unknown board yields an empty map.
		if(isValid(board)) {
			if(isValid(board.getConfigurations())) {
				board.getConfigurations().setWidgetFieldsList(fields);	
			}else {
				BoardConfiguration boardConfig = new BoardConfiguration();
				boardConfig.setWidgetFieldsList(fields);	
				board.setConfigurations(boardConfig );	
			}			
			this.boardRepository.save(board);
			result.put("boardConfiguration",board.getConfigurations());
		}
		
		return result;
	}

	@Override
	public Map<String, Object> savePiBoardCardFields(String sessionId, Map<String, Object> request) {
		Map<String, Object> result = new HashMap<>();
		
		Session session = this.sessionRepository.findOne(sessionId);
		
		// A missing session throws NOT_FOUND. A value that is not a list stores null, clearing
		// those card fields.
		if(!isValid(session)) {
			throw new KendisException("NOT_FOUND", "Session not found: " + sessionId );
		}
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> parentCardFields = request.get("parentCardFields") instanceof List ? (List<Map<String, Object>>) request.get("parentCardFields") : null;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> childCardFields = request.get("childCardFields") instanceof List ? (List<Map<String, Object>>) request.get("childCardFields") : null;
		
		session.setParentCardFields(parentCardFields);
		session.setChildCardFields(childCardFields);
		
		this.sessionRepository.save(session);
		
		result.put("parentCardFields", session.getParentCardFields());
		result.put("childCardFields", session.getChildCardFields());		
		
		return result;
	}

	@Override
	public Map<String, Object> updateBoardSettings(Map<String, Object> inputBoard) {
		Map<String, Object> result = new HashMap<>();
		Board board = this.boardRepository.findOne((String)inputBoard.get("id"));
		
		if (isValid(board)) {
			
			// Only keys present change. Numeric settings arrive as strings and go through
			// Integer.parseInt, so "2" gives 2 and a non-numeric string throws.
			if(inputBoard.containsKey("timelineVisiblePiBoards")) {
				board.setTimelineVisiblePiBoards((List<String>) inputBoard.get("timelineVisiblePiBoards"));
			}
			
			if(inputBoard.containsKey("timelineBarMode")) {
				String value = (String)inputBoard.get("timelineBarMode");
				board.setTimelineBarMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineUnplannedItemsMode")) {
				String value = (String)inputBoard.get("timelineUnplannedItemsMode");
				board.setTimelineUnplannedItemsMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineUndatedChildrenMode")) {
				String value = (String)inputBoard.get("timelineUndatedChildrenMode");
				board.setTimelineUndatedChildrenMode(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineIterationDate")) {
				String value = (String)inputBoard.get("timelineIterationDate");
				board.setTimelineIterationDate(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineDatePreferences")) {
				String value = (String)inputBoard.get("timelineDatePreferences");
				board.setTimelineDatePreferences(Integer.parseInt(value));
			}
			
			if(inputBoard.containsKey("timelineShowBarLabels")) {
				board.setTimelineShowBarLabels(Boolean.parseBoolean((String)inputBoard.get("timelineShowBarLabels")));
			}
			
			if(inputBoard.containsKey("timelineColumns")) {
				board.setTimelineColumns((List<String>) inputBoard.get("timelineColumns"));
			}
			
			this.boardRepository.save(board);
			result.put("success", true);
			result.put("board", board);
		} else {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> kanbanMappingOrder( Map<String, Object> input) throws Exception {
		Map<String, Object> result = new HashMap<>();
		String boardId = (String) input.get("boardId");
		Board board = boardRepository.findByIdOrKey(boardId, boardId);
		if (isValid(board)) {
			List<String> kanbanMappingOrder = (List<String>) input.get("kanbanMappingOrder");
			// The order is saved only when a non-empty list is sent; otherwise success is false.
			if (isValid(kanbanMappingOrder)) {
				board.setKanbanMappingOrder(kanbanMappingOrder);
				board = this.boardRepository.save(board);
				result.put("success", true);
				result.put("board", board);
			}else{
				result.put("success", false);
			}
		} else {
			result.put("success", false);
		}
		return result;
	}

	@Override
	public Map<String, Object> otherCollectionBoards (Map<String, Object> input) throws Exception {
		String search = (String)input.get("search");
		String releaseTrainId = (String)input.get("releaseTrainId");
		Map<String, Object> result = new HashMap<>();
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		
		// Sessions of every other workspace in the tenant, active and not archived, oldest
		// updatedOn first, flattened the same way as in fetchMeta.
		Query query = new Query();
		query.addCriteria(Criteria.where("archive").is(false));
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(Criteria.where("workSpace.$id").ne(new ObjectId(releaseTrainId)));

		// the search text is matched literally, case-insensitive
		String options = "i";
		// Pattern.quote makes the text literal, so "PI (1)" matches the parentheses as written.
		query.addCriteria(Criteria.where("title").regex(search == null ? null : Pattern.quote(search), options));

		query.fields().include("id");
		query.fields().include("title");
		query.fields().include("prefix");
		query.fields().include("prefixColor");
		query.fields().include("activeSessionBoard");
		query.fields().include("workSpace");
		query.fields().include("itemWorkFlow");
		query.fields().include("subItemWorkFlow");
		DBCursor dbCursorPrefix = this.customRepositoryImpl.getMongoTemplate().getCollection("session").find(query.getQueryObject()).sort(new BasicDBObject("updatedOn", 1));
		List<DBObject> allItems = dbCursorPrefix.toArray();
		ArrayList<DBObject> allSessions = new ArrayList<DBObject>();
		if (isValid(allItems)) {			
			for (DBObject session : allItems) {
				DBObject _session = new BasicDBObject();
				_session.put("id",String.valueOf(session.get("_id")));				
				_session.put("title",session.get("title"));				
				_session.put("prefix",session.get("prefix"));	
				_session.put("prefixColor",session.get("prefixColor"));
				_session.put("activeSessionBoard",session.get("activeSessionBoard"));
					
				if(session.containsField("workSpace")) {
					DBRef ref = (DBRef) session.get("workSpace");					
					_session.put("workSpace",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				if(session.containsField("itemWorkFlow")) {
					DBRef ref = (DBRef) session.get("itemWorkFlow");					
					_session.put("itemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				if(session.containsField("subItemWorkFlow")) {
					DBRef ref = (DBRef) session.get("subItemWorkFlow");					
					_session.put("subItemWorkFlow",new BasicDBObject("id",String.valueOf(ref.getId())));					
				}
				allSessions.add(_session);
			}
		}
		result.put("boards", allSessions);
		return result;
	}

	@Override
	public Map<String, Object> getWorkpaceMeta(String workspaceId) {
		Map<String, Object> result = new HashMap<>();
		List<String> selectedModules = new ArrayList<>();
		JSONObject value = new JSONObject();
		JSONArray optionList = new JSONArray();
		// Every module is offered checked and not editable.
		for (EnumRTModules module : EnumRTModules.values()) {
			value = new JSONObject();
			value.put("id", module.getCode());
			value.put("detail", module.getNarrative());
			value.put("checked", true);
			value.put("isEdit", false);
			optionList.put(value);

		}
		List<WorkSpaceType> workspaceTypes = this.workSpaceTypeService.getListOfAllWorkSpacesTypes();
		// Linkable workspaces come from getAllReleaseTrains with empty params: active, non-module,
		// and filtered by the user's access.
		HashMap<String, Object> workspaceMap = (HashMap<String, Object>) this.getAllReleaseTrains(new HashMap<>());
		List<BacklogHierarchy> almHierarchyList = almHierarchyRepository.findAll();
		// The result is replaced by the account map and extended with the other keys.
		result = this.getAlmAccounts();
		result.put("modules", optionList.toString());
		result.put("workspaceTypes", workspaceTypes);
		result.put("linkableWorkSpaces", workspaceMap.get("releaseTrains"));
		result.put("almHierarchyList", almHierarchyList);
		return result;
	}

    @Override
    public Map<String, Object> getRolesAndPermissionMeta(HashMap<String, Object> body) {

        Map<String, Object> result = new HashMap<>();
        
        List<WorkSpaceAccessRole> accessRoles = new ArrayList<>();

        String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

        List<User> users = this.customRepository.findUnarchviedUsersByCompany(cid);

        // Groups are read as one page of up to 10000.
        Pageable pageable = new PageRequest(0, 10000);
        Page<Group> page = this.groupRepository.findAll(pageable);
        List<Group> groups = page.getContent();

        List<Role> roles = this.roleRepository.findAll();
        
        String workspaceId = (String) body.get("workspaceId");
        String customViewId = (String) body.get("customViewId");
        String portfolioId = (String) body.get("portfolioId");
        String solutionAreaId = (String) body.get("solutionAreaId");
        

        // For each scope id present, access roles are loaded and each user's flags are set from
        // their membership in the current company, isSuperAdmin copying isAdmin. Later scopes
        // overwrite "accessRoles": workspace, custom view, portfolio (only without a custom view),
        // solution area. These flag changes are not saved.
        if (PropertyValidator.isValid(workspaceId)) {

            accessRoles = this.workSpaceAccessRoleRepository.findByWorkSpace(new WorkSpace(workspaceId));
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (u.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsActive(u.getUserCompanies().get(j).getIsActive());
                            u.setIsGuest(u.getUserCompanies().get(j).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }
        if (PropertyValidator.isValid(customViewId)) {

            ObjectiveCustomView tempView = new ObjectiveCustomView();
            tempView.setId(customViewId);

            accessRoles = this.workSpaceAccessRoleRepository.findByCustomView(tempView);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (u.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsActive(u.getUserCompanies().get(j).getIsActive());
                            u.setIsGuest(u.getUserCompanies().get(j).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }

        if (PropertyValidator.isValid(portfolioId) && !PropertyValidator.isValid(customViewId) ) {

            accessRoles = this.workSpaceAccessRoleRepository.findByStrategicThemesPortfolioId(portfolioId);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && (PropertyValidator.isValid(u.getUserCompanies()))) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (u.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsActive(u.getUserCompanies().get(j).getIsActive());
                            u.setIsGuest(u.getUserCompanies().get(j).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);

        }

        if (PropertyValidator.isValid(solutionAreaId)) {

            SolutionArea tempSA = new SolutionArea();
            tempSA.setId(solutionAreaId);

            accessRoles  = this.workSpaceAccessRoleRepository.findBySolutionArea(tempSA);
            for (WorkSpaceAccessRole accessRole : accessRoles) {

                User u = accessRole.getUser();
                if  ((PropertyValidator.isValid(u)) && PropertyValidator.isValid(u.getUserCompanies())) {
                    for (int j = 0; j < u.getUserCompanies().size(); j++) {
                        if (u.getUserCompanies().get(j).getCompany().getId().equals(cid)) {
                            u.setIsSuperAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsAdmin(u.getUserCompanies().get(j).getIsAdmin());
                            u.setIsActive(u.getUserCompanies().get(j).getIsActive());
                            u.setIsGuest(u.getUserCompanies().get(j).getIsGuest());
                        }
                    }
                }
            }
            result.put("accessRoles", accessRoles);
        }

        result.put("users", users);
        result.put("groups", groups);
        result.put("roles", roles);

        return result;

    }

    @Override
    public Map<String, Object> getWorkspaceModule(String type) {
        Map<String, Object> result = new HashMap<>();
        String workspaceType = null;
        String title = "";
        // "Objective" and "batch" (any case) pick a module type and title; other values leave the
        // type null and the title empty. An existing module workspace of that type is returned,
        // otherwise one is created.
        if (type.equalsIgnoreCase("Objective")) {
            workspaceType = EnumWorkSpaceType.OBJECTIVES.getValue();
            title = "Strategic Themes";
        } else if (type.equalsIgnoreCase("batch")) {
            workspaceType = EnumWorkSpaceType.BATCHES.getValue();
            title = "Batches View";
        }
        WorkSpace workspace = new WorkSpace();
        workspace.setModuleType(workspaceType);
        workspace.setIsModule(true);
        workspace.setTitle(title);
        WorkSpace savedworkspace = this.workSpaceRepository.findByIsModuleIsTrueAndModuleType(workspaceType);
        if (!PropertyValidator.isValid(savedworkspace)){
        	workspace = workSpaceRepository.save(workspace);
            result.put("workspace", workspace);
        }
        else
        	result.put("workspace", savedworkspace);
        
        return result;
    }

    @Override
    public Map<String, Object> sortArt(HashMap<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String releaseTrainId = (String) params.get("releaseTrainId");
        // artSequence is a numeric string parsed as a double, so a value such as 2.5 sorts between
        // 2 and 3 in sequence-ordered lists.
        Double sequence = Double.parseDouble((String)params.get("artSequence"));
        WorkSpace workspace = workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(workspace)) {
            workspace.setSequence(sequence);
            workSpaceRepository.save(workspace);
            result.put("success", true);
        }
        return result;
    }

    @Override
    public HashMap<String, Object> saveBackLogItemDefaultSettings(HashMap<String, Object> requestBody) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        String workSpaceId = (String) requestBody.get("workSpaceId");
        // Three independent level ids, for columns, filter and item settings; each merges into
        // that level's existing settings or a new one.
        String hierarchyLevelIdForColumns = (String) requestBody.get("hierarchyLevelIdForColumns");
        String hierarchyLevelIdForFilter = (String) requestBody.get("hierarchyLevelIdForFilter");

        String hierarchyLevelIdForItemSettings = (String) requestBody.get("hierarchyLevelIdForItemSettings");

        List<String> backLogColumnsList = (List<String>) requestBody.get("columnIds");
        List<String> objectiveColumnsList = (List<String>) requestBody.get("okrColumnIds");
        List<String> customViewColumnsList = (List<String>) requestBody.get("cvColumnIds");

        String filterId = (String) requestBody.get("filterId");
        String defaultProject = (String) requestBody.get("defaultProject");
        String defaultItemType = (String) requestBody.get("defaultItemType");
        String defaultStatus = (String) requestBody.get("defaultStatus");
        List<String> defaultJiraFields = (List<String>) requestBody.get("defaultJiraFields");
        String workSpaceTitle = (String) requestBody.get("workSpaceTitle");
        boolean removeDefaultFilter = null!=requestBody.get("removeDefaultFilter");
        Boolean legacyThemeEnabled = null;
        // legacyThemeEnabled may be a boolean or a string. It updates the first strategic-theme
        // workflow, returned under "updatedWorkSpace" and replaced there by the workspace when one
        // is saved.
        if (requestBody.containsKey("legacyThemeEnabled")) {
            Object legacyThemeEnabledObj = requestBody.get("legacyThemeEnabled");
            if (legacyThemeEnabledObj instanceof Boolean) {
                legacyThemeEnabled = (Boolean) legacyThemeEnabledObj;
            } else if (legacyThemeEnabledObj instanceof String) {
                legacyThemeEnabled = Boolean.valueOf((String) legacyThemeEnabledObj);
            }
            if (legacyThemeEnabled != null) {
                List<WorkFlow> customViewWorkFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.STRATEGIC_THEME.getCode());
                if (PropertyValidator.isValid(customViewWorkFlows)) {
                    WorkFlow customViewWorkFlow = customViewWorkFlows.get(0);
                    customViewWorkFlow.setLegacyThemeEnabled(legacyThemeEnabled);
                    workFlowRepository.save(customViewWorkFlow);
                    result.put("updatedWorkSpace", customViewWorkFlow);

                }
                result.put("legacyThemeEnabled", legacyThemeEnabled);
            }
        }

        //Customized work-items
        boolean restrictionApplied = false;
        // A missing or non-boolean flag counts as false, so each item-settings save resets it
        // unless it is sent.
        Object restrictionAppliedObj = requestBody.get("restrictionApplied");
        if (restrictionAppliedObj instanceof Boolean) {
            restrictionApplied = (Boolean) restrictionAppliedObj;
        }
        List<ItemRestriction> itemRestrictions = null;
        if (requestBody.containsKey("restrictedProjectsAndIssueTypes")) {
            ObjectMapper objectMapper = new ObjectMapper();
            // Restrictions are converted strictly: an unknown property fails the whole request.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

            itemRestrictions = objectMapper
                    .readValue(objectMapper.writeValueAsString(requestBody.get("restrictedProjectsAndIssueTypes")),
                            new TypeReference<List<ItemRestriction>>() {
                            });
        }
        if (PropertyValidator.isValid(workSpaceId)) {
            WorkSpace workSpace = workSpaceRepository.findOne(workSpaceId);
            if (PropertyValidator.isValid(workSpace)) {
                HashMap<String, BacklogSettings> backlogSettingsMap = new HashMap<>();
                if (PropertyValidator.isValid(workSpace.getBacklogSettingsMap())) {
                    backlogSettingsMap = workSpace.getBacklogSettingsMap();
                }
                BacklogSettings backlogSettings = new BacklogSettings();
                if (PropertyValidator.isValid(hierarchyLevelIdForColumns) && PropertyValidator.isValid(backLogColumnsList)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForColumns, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForColumns);
                    }
                    backlogSettings.setBackLogItemsColumns(backLogColumnsList);
                    backlogSettingsMap.put(hierarchyLevelIdForColumns, backlogSettings);
                }
                if (PropertyValidator.isValid(hierarchyLevelIdForFilter)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForFilter, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForFilter);
                    }
                    // A filter id sets the default; without one the default is cleared only when
                    // "removeDefaultFilter" is present.
                    if (PropertyValidator.isValid(filterId)) {
                        backlogSettings.setDefaultFilterId(filterId);
                    }
                    else if (removeDefaultFilter){
                        backlogSettings.setDefaultFilterId(null);
                    }
                    backlogSettingsMap.put(hierarchyLevelIdForFilter, backlogSettings);
                }

                if (PropertyValidator.isValid(hierarchyLevelIdForItemSettings)) {
                    backlogSettings = backlogSettingsMap.getOrDefault(hierarchyLevelIdForItemSettings, new BacklogSettings());
                    if (!PropertyValidator.isValid(backlogSettings.getHierarchyLevelId())) {
                        backlogSettings.setHierarchyLevelId(hierarchyLevelIdForItemSettings);
                    }
                    // Blank project and item type clear the stored defaults, while a blank status
                    // or field list keeps them.
                    if (PropertyValidator.isValid(defaultProject)) {
                        backlogSettings.setDefaultProject(defaultProject);
                    } else {
                        backlogSettings.setDefaultProject(null);
                    }
                    if (PropertyValidator.isValid(defaultItemType)) {
                        backlogSettings.setDefaultItemType(defaultItemType);
                    } else {
                        backlogSettings.setDefaultItemType(null);
                    }
                    if (PropertyValidator.isValid(defaultStatus)) {
                        backlogSettings.setDefaultStatus(defaultStatus);
                    }
                    if (PropertyValidator.isValid(defaultJiraFields)) {
                        backlogSettings.setDefaultJiraFields(defaultJiraFields);
                    }

                    //Customized work-items
                    backlogSettings.setRestrictionApplied(restrictionApplied);
                    if (PropertyValidator.isValid(itemRestrictions)) {
                        backlogSettings.setItemRestrictions(itemRestrictions);
                    }
                    backlogSettingsMap.put(hierarchyLevelIdForItemSettings, backlogSettings);
                }
                workSpace.setBacklogSettingsMap(backlogSettingsMap);
                if (PropertyValidator.isValid(workSpaceTitle)) {
                    workSpace.setTitle(workSpaceTitle);
                }
                if (PropertyValidator.isValid(objectiveColumnsList)) {
                    workSpace.setColumnSettings(objectiveColumnsList);
                }
                if (PropertyValidator.isValid(customViewColumnsList)) {
                    workSpace.setCustomViewColumnSettings(customViewColumnsList);
                }
                workSpaceRepository.save(workSpace);
                result.put("updatedWorkSpace", workSpace);
            }
        } else {
            result.put("error", "WorkSpace ID is not valid");
        }
        return result;
    }

    @Override
    public Map<String, Object> validateFiltersLinking(FilterCriteria filter) {
        Map<String, Object> result = new HashMap<>();

        // A filter used by any board cannot be unlinked: success false with a JSON string listing
        // each board's key, name and type.
        List<Board> boardList = this.boardRepository.findByFilterCriteria(filter);
        if(PropertyValidator.isValid(boardList)) {
            JSONArray boardItemList = new JSONArray();
            for(Board board : boardList) {
                JSONObject value = new JSONObject();
                value.put("key", board.getKey());
                value.put("name", board.getName());
                value.put("type", board.getViewType());
                boardItemList.put(value);
            }
            result.put("success", false);
            result.put("boardList", boardItemList.toString());

        } else {
            result.put("success", true);
        }

        return result;
    }

    @Override
    public Map<String, Object> checkLevelDeletion(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        String backlogHierarchyId = (String) params.get("backlogHierarchyId");
        // The level arrives as a JSON Double and is compared as an int, so 2.0 matches level 2.
        Double level = (Double) params.get("level");
        boolean deleteLevel = false;
        List<WorkSpace> workSpaces = this.workSpaceRepository.findByLinkedAlmHierarchy(backlogHierarchyId);
        if (PropertyValidator.isValid(workSpaces)) {
            Query query = new Query();
            Criteria orCriteria = new Criteria();
            List<Criteria> orExpression = new ArrayList<>();
            // Deletion is blocked when any backlog item of a workspace on this hierarchy sits at
            // the level, tested as an OR over artRelationMap.<workspace id>.backlogLevel.
            for (WorkSpace workspace : workSpaces) {
                Criteria expression = new Criteria();
                expression.and("artRelationMap." + workspace.getId() + ".backlogLevel")
                        .is(level.intValue());
                orExpression.add(expression);
            }
            query.addCriteria(orCriteria.orOperator(orExpression.toArray(new Criteria[orExpression.size()])));
            int itemCount = this.mongoTemplate.getCollection("backlogItem").find(query.getQueryObject()).count();
            if (itemCount > 0) {
                result.put("success", false);
            } else {
                deleteLevel = true;
            }
        } else {
            deleteLevel = true;
        }
        // When allowed, the level's mappings and the level are deleted and the hierarchy saved
        // without it; a level not found leaves the result empty.
        if (deleteLevel) {
            BacklogHierarchy hierarchy = this.backlogHierarchyRepository.findOne(backlogHierarchyId);
            if (PropertyValidator.isValid(hierarchy)) {
                HierarchyLevel hierarchyLevel = hierarchy.getHierarchyLevels().stream()
                        .filter(mp -> mp.getLevel().equals(level.intValue()))
                        .findAny()
                        .orElse(null);
                if (PropertyValidator.isValid(hierarchyLevel)) {
                    almHierarchyLevelMappingRepository.delete(hierarchyLevel.getAlmHierarchyLevelMappings());
                    almHierarchyLevelRepository.delete(hierarchyLevel);
                    hierarchy.getHierarchyLevels().remove(hierarchyLevel);
                    hierarchy = this.backlogHierarchyRepository.save(hierarchy);
                    result.put("success", true);
                    result.put("hierarchy", hierarchy);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> addSiteInWorkspace(String releaseTrainId, PiSite site) {
        Map<String, Object> result = new HashMap<>();
        WorkSpace releaseTrain = this.workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(releaseTrain)) {
            // Offsets come from Java's TimeZone: "America/New_York" gives a raw offset of
            // -18000000 ms and 3600000 ms of DST savings, and an unknown id falls back to GMT with
            // both 0.
            TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
            site.setDstSavings(tz.getDSTSavings());
            site.setRawOffset(tz.getRawOffset());
            site = this.piSiteRepository.save(site);
            if (releaseTrain.getSites() == null) {
                releaseTrain.setSites(new ArrayList<>());
            }
            releaseTrain.getSites().add(site);
            releaseTrain = this.workSpaceRepository.save(releaseTrain);
            result.put("releaseTrain", releaseTrain);
            result.put("site", site);
        }
        return result;
    }

    @Override
    public Map<String, Object> removeSiteFromWorkspace(String releaseTrainId, String siteId) {
        Map<String, Object> result = new HashMap<>();
        WorkSpace releaseTrain = this.workSpaceRepository.findOne(releaseTrainId);
        if (PropertyValidator.isValid(releaseTrain) && releaseTrain.getSites() != null) {
            // The site is found by id, deleted from its own collection and removed from the
            // workspace list.
            int index = IntStream.range(0, releaseTrain.getSites().size())
                    .filter(siteIndex -> releaseTrain.getSites().get(siteIndex).getId().equals(siteId))
                    .findFirst()
                    .orElse(-1);
            if (index > -1) {
                this.piSiteRepository.delete(releaseTrain.getSites().get(index));
                releaseTrain.getSites().remove(index);
                this.workSpaceRepository.save(releaseTrain);
                result.put("releaseTrain", releaseTrain);
                result.put("siteId", siteId);
            }
        }
        return result;

    }

    @Override
    public String loadTfsProjects(String almId) {
        // The TFS methods from here to deleteFilters hand their arguments unchanged to the TFS
        // meta or TFS item sync service.
        return this.tfsMetaService.loadTfsProjects(almId);
    }

    @Override
    public Map<String, Object> linkTfsProject(String projectId, String almId, String metaMap, String syncId, String releaseTrainKey) {
        return this.tfsMetaService.linkTfsProject(projectId, almId, metaMap, syncId, releaseTrainKey);
    }

    @Override
    public Map<String, Object> resyncTfsProject(Map<String, Object> params) throws Exception {
        return tfsMetaService.resyncTfsProject(params);
    }

    @Override
    public Map<String, Object> deleteTfsProject(String projectId, String almId, String metaMap, String syncId,String workspaceKey) throws Exception {
        return tfsMetaService.deleteTfsProject(projectId, almId, metaMap, syncId, workspaceKey);
    }

    @Override
    public Map<String, Object> getTfsProcess(String almAccountId) {
        return tfsMetaService.getTfsProcess(almAccountId);
    }

    @Override
    public Map<String, Object> getTfsProcessWorkItemType(String payload) {
        return tfsMetaService.getTfsProcessWorkItemType(payload);
    }

    @Override
    public List<TFSProject> fetchLinkedTfsProjects(String almId, String releaseTrainKey) {
        return tfsMetaService.fetchLinkedTfsProjects(almId, releaseTrainKey);
    }

    @Override
    public Map<String, Object> getAllTFSFields(String almAccountId) {
        return tfsMetaService.getAllTFSFields(almAccountId);
    }

    @Override
    public Map<String, Object> fetchAndSyncTfsFilters(List<String> tfsIds, TFSFilter tfsFilter, String releaseTrainId, String almId, Map<String, Object> otherParams) {
        return itemTfsSyncService.fetchAndSyncTfsFilters(tfsIds, tfsFilter, releaseTrainId, almId, otherParams);
    }

    @Override
    public Map<String, Object> addExistingTfsItems(Map<String, Object> params) {
        return itemTfsSyncService.addExistingTfsItems(params);
    }

    @Override
    public Map<String, Object> resyncTfsItems(Map<String, Object> params) {
        return itemTfsSyncService.resyncTfsItems(params);
    }

    @Override
    public Map<String, Object> deleteFilters(String filterId, String releaseTrainId, String almId, Map<String, Object> otherParams) {
        return itemTfsSyncService.deleteFilters(filterId,releaseTrainId,almId,otherParams);
    }

    @Override
    public Map<String, Object> getAllReleaseTrainsWithoutPIs() {
        Map<String, Object> result = new HashMap<String, Object>();
        Query query = new Query();
        // Tenant and user come from the security principal's context map, not from
        // UserContextUtil. Only key, title, type and level are read.
        final SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String tenant = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("rowStatus").is(0));
        query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
        query.fields().include("key").include("title").include("type").include("level");
        List<WorkSpace> releaseTrains = mongoTemplate.find(query, WorkSpace.class);

        final User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        ArrayList<WorkSpace> allowedWorkspaces = new ArrayList<>();
        // Admins and super admins see every workspace; others only those they hold an access role
        // for.
        if(!user.getIsAdmin() && !user.getIsSuperAdmin()) {
            List<WorkSpaceAccessRole> workSpaceAccessRoles = customRepository.findWorkspaceAccessRoles(user);
            HashMap<String, Boolean> accessRollMap = new HashMap<>();
            for (WorkSpaceAccessRole role: workSpaceAccessRoles) {
                WorkSpace workspace = role.getWorkSpace();
                if(PropertyValidator.isValid(workspace)) {
                    accessRollMap.put(role.getWorkSpace().getId(), true);
                }
            }
            for(WorkSpace rt: releaseTrains) {
                if(accessRollMap.get(rt.getId()) != null) {
                    allowedWorkspaces.add(rt);
                }
            }
        }
        else {
            allowedWorkspaces.addAll(releaseTrains);
        }
        result.put("releaseTrains", allowedWorkspaces);
        return result;
    }

    @Override
    public WorkFlow createMilestoneWorkFlow() {

        WorkFlow defaultScheme = new WorkFlow();
        defaultScheme.setTitle("Default Milestone Workflow");
        defaultScheme.setDefault(false);
        defaultScheme.setWorkflowType(EnumKendis.MILESTONE.getCode());

        ArrayList<Status> statusList = new ArrayList<>();
        for(int j=0 ; j<3 ;j++){
            if(j==0){
                Status status = new Status();
                status.setCategory("ToDo");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Waiting for Acceptance");
                statusList.add(status);
                Status status1 = new Status();
                status1.setCategory("ToDo");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Accepted");
                statusList.add(status1);
                Status status2 = new Status();
                status2.setCategory("ToDo");
                status2.setArchive(false);
                status2.setWorkFlow(defaultScheme);
                status2.setTitle("Not Started");
                statusList.add(status2);
            }
            else if(j == 1){
                Status status = new Status();
                status.setCategory("InProgress");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Progressing");
                statusList.add(status);
            }
            else{
                Status status = new Status();
                status.setCategory("Done");
                status.setArchive(false);
                status.setWorkFlow(defaultScheme);
                status.setTitle("Done");
                statusList.add(status);
                Status status1 = new Status();
                status1.setCategory("Done");
                status1.setArchive(false);
                status1.setWorkFlow(defaultScheme);
                status1.setTitle("Done with Acceptance");
                statusList.add(status1);
            }
        }
        defaultScheme = workFlowRepository.save(defaultScheme);
        statusRepository.save(statusList);
        return defaultScheme;
    }

    @Override
    public Map<String, Object> getMilestonesLinkedToPiBoard(String boardId) throws Exception {
        Map<String, Object> responseJson = new HashMap<>();

        Query query = new Query();
        // The boardId argument is matched against boardRelations.sessionId; items of type
        // Milestone or Phase are returned.
        query.addCriteria(Criteria.where("boardRelations.sessionId").is(boardId));
        query.addCriteria(Criteria.where("boardRelations.rowStatus").is(0));
        query.addCriteria(new Criteria().orOperator(
                Criteria.where("fields.itemType").is("Milestone"),
                Criteria.where("fields.itemType").is("Phase")
        ));


        List<BacklogItem> linkedMilestones = mongoTemplate.find(query, BacklogItem.class);
        responseJson.put("linkedMilestones",linkedMilestones);

        return responseJson;
    }

    // Fills each link's linkedItemById with session and ALM details of the linked item
    private void populateLinkedItemById(List<BaseItemLink> itemLinks, Session session) {

        // All item ids are loaded in one query. Every entry carries the same session details; Jira
        // items add their Jira key, TFS items their TFS id and URL. A link whose item is not found
        // gets a null detail map.
        List<String> itemIds = itemLinks.stream()
                .filter(link -> PropertyValidator.isValid(link.getItemId()))
                .map(BaseItemLink::getItemId)
                .collect(Collectors.toList());

        if (itemIds.isEmpty()) {
            return;
        }
        List<Item> items = itemRepository.findByIdIn(itemIds);
        Map<String, Map<String, Object>> linkedItemsById = items.stream()
                .collect(Collectors.toMap(
                        BaseEntity::getId,
                        item -> {
                            Map<String, Object> itemDetails = new HashMap<>();
                            itemDetails.put("session_title", session.getTitle());
                            itemDetails.put("externalReferenceURL",item.getExternalReferenceURL());
                            itemDetails.put("session_id", session.getId());
                            itemDetails.put("sessionBoard_id", session.getActiveSessionBoard());

                            if (PropertyValidator.isValid(item.getJiraId())) {
                                itemDetails.put("jiraKey", item.getJiraKey());
                                itemDetails.put("jiraId", item.getJiraId());
                                itemDetails.put("key", item.getJiraKey());

                            } else if (PropertyValidator.isValid(item.getTfsId())) {
                                itemDetails.put("tfsURL", item.getTfsURL());
                                itemDetails.put("tfsId", item.getTfsId());
                                itemDetails.put("key", item.getTfsId());

                            }
                            return itemDetails;
                        }
                ));

        itemLinks.forEach(itemLink -> {
            if (PropertyValidator.isValid(itemLink.getItemId())) {
                itemLink.setLinkedItemById(Collections.singletonMap(
                        itemLink.getItemId(),
                        linkedItemsById.get(itemLink.getItemId())
                ));
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> linkPiItemsWithMilestones(Map<String, Object> requestBody) {
        // For each selected item, backlog links are added when missing, then a PI board link is
        // added unless one already exists. A missing session or milestone returns an error without
        // saving.
        Map<String, Object> response = new HashMap<>();

        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String releaseTrainId = KendisUtils.getValue(requestBody, "releaseTrainId", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);
            String almType = KendisUtils.getValue(requestBody, "almType", String.class);

            Map<String, Object> selectedItemsMap = KendisUtils.getMapValue(requestBody, "selectedItemsMap", Object.class);

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);
            Session session = sessionRepository.findOne(sessionId);
            if(session == null){
                response.put("error", true);
                response.put("message", "Session is not valid");
                return response;
            }

            if (!PropertyValidator.isValid(milestone)) {
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            // Item ids already linked are taken before new links are added.
            List<BaseItemLink> existingLinks = milestone.getItemRelations();
            Set<String> existingItemIds = existingLinks.stream()
                    .filter(link -> PropertyValidator.isValid(link.getItemId()))
                    .map(BaseItemLink::getItemId)
                    .collect(Collectors.toSet());

            List<BaseItemLink> newLinks = new ArrayList<>();

            for (String itemId: selectedItemsMap.keySet()) {

                Map<String, Object> itemDetails = KendisUtils.getMapValue(selectedItemsMap, itemId, Object.class);
                String almItemId = KendisUtils.getValue(itemDetails, "almItemId", String.class);

                // With an ALM id, every backlog item in this collection carrying that id is
                // linked, unless the milestone already has a backlog link for it.
                if(PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(releaseTrainId)){
                    boolean exists = existingLinks.stream()
                            .anyMatch(link -> almItemId.equals(link.getAlmItemId())
                                    && releaseTrainId.equals(link.getReleaseTrainId())
                                    && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType()));

                    if(!exists){
                        Query query = new Query();
                        query.addCriteria(Criteria.where("almItemId").is(almItemId));
                        query.addCriteria(Criteria.where("artRelationMap."+releaseTrainId).exists(true));
                        query.fields().include("_id").include("almItemId");
                        List<BacklogItem> foundItems = mongoTemplate.find(query, BacklogItem.class, "backlogItem");
                        if(PropertyValidator.isValid(foundItems)){
                            for(BacklogItem currentBacklogItem :foundItems){
                                milestone.linkToBacklogItem(
                                        releaseTrainId,
                                        currentBacklogItem.getId(),
                                        currentBacklogItem.getAlmItemId(),
                                        almType);
                            }
                        }
                    }
                }else if(!PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(releaseTrainId)){
                    // Without an ALM id, the PI Item is loaded, its backlog item found by key, and
                    // linked in the first collection both relate to.
                    Item kendisItem = itemRepository.findById(itemId);
                    if(PropertyValidator.isValid(kendisItem)){
                        String key = kendisItem.getKendisKey();
                        BacklogItem backlogItem = backlogItemRepository.findByKendisKey(key)
                                .orElse(null);

                        if(PropertyValidator.isValid(backlogItem)){
                            Set<String> releaseTrainIds = backlogItem.getArtRelationMap().keySet();
                            boolean exists = existingLinks.stream()
                                    .anyMatch(link -> backlogItem.getId().equals(link.getBaseItemId())
                                            && releaseTrainIds.contains(link.getReleaseTrainId())
                                            && EnumKendis.BACKLOG_ITEM.getCode().equals(link.getLinkType()));

                            if(!exists && PropertyValidator.isValid(kendisItem.getFields()) && kendisItem.getFields().containsKey("artRelationMap")){
                                HashMap<String, Object> artRelationMap = (HashMap<String, Object>) kendisItem.getFields().get("artRelationMap");
                                Set<String> artRelationIds = artRelationMap.keySet();
                                Optional<String> commonReleaseTrain = releaseTrainIds.stream()
                                        .filter(artRelationIds::contains)
                                        .findFirst();

                                if (commonReleaseTrain.isPresent()) {
                                    milestone.linkToBacklogItem(commonReleaseTrain.get(),
                                            backlogItem.getId(),
                                            backlogItem.getAlmItemId(),
                                            almType);
                                }

                            }
                        }
                    }
                }
                // A PI link with id "<link type>_<item id>" is added even when no backlog link was
                // made.
                if (!existingItemIds.contains(itemId)) {
                    BaseItemLink link = new BaseItemLink();
                    link.setIsSystemLink(true);
                    link.setSessionId(sessionId);
                    link.setItemId(itemId);
                    if (PropertyValidator.isValid(almItemId) && PropertyValidator.isValid(almType)) {
                        link.setAlmItemId(almItemId);
                        link.setAlmType(almType);
                    }
                    link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                    link.setId(link.getLinkType() + "_" + itemId);

                    newLinks.add(link);
                }
            }

            populateLinkedItemById(newLinks, session);
            milestone.getItemRelations().addAll(newLinks);
            milestone = backlogItemRepository.save(milestone);

            response.put("success", true);
            response.put("milestone", milestone);

        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }

        return response;
    }

    @Override
    public Map<String, Object> fetchPiItemsLinkedWithMilestone(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        List<Item> linkedItems = new ArrayList<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String almType = KendisUtils.getValue(requestBody, "almType", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);
            Session session = sessionRepository.findOne(sessionId);

            if (!PropertyValidator.isValid(session)) {
                response.put("error", true);
                response.put("message", "Session is not valid");
                return response;
            }
            if (!PropertyValidator.isValid(milestone)) {
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            /**
             * Milestone item relations hold two kinds of PI board links:
             * - ALM links: the ALM ID is filled in milestone.itemRelations
             * - System links: only the item ID is filled in milestone.itemRelations
             *
             * Steps:
             * 1. Point ALM links whose item is not on the session's active board to the matching active item.
             * 2. Add system links for backlog-linked Jira/TFS/Kendis items found on the session's boards.
             * 3. Resolve the linked items and save them with the merged relations on the milestone.
             */
            List<BaseItemLink> itemRelations = milestone.getItemRelations();

            // PI links carrying an ALM id; the ALM type must be "jira" or "tfs" for the
            // active-board lookup.
            List<BaseItemLink> piAlmItems = itemRelations.stream()
                .filter(itemRelation -> PropertyValidator.isValid(itemRelation.getAlmItemId()) && itemRelation.getLinkType().equals(EnumKendis.PI_BOARD_ITEM.getCode()))
                .collect(Collectors.toList());

            if (PropertyValidator.isValid(piAlmItems)) {
                List<String> ids = piAlmItems.stream().map(BaseItemLink::getAlmItemId).collect(Collectors.toList());
                List<Item> activeItems = new ArrayList<>();

                if (almType.equals("jira")) {
                    activeItems = itemRepository.findByJiraIdInAndSessionBoardsIdIn(ids, Collections.singletonList(session.getActiveSessionBoard()));
                } else if (almType.equals("tfs")) {
                    activeItems = itemRepository.findByTfsIdInAndSessionBoardsIdIn(ids, Collections.singletonList(session.getActiveSessionBoard()));
                }

                if (PropertyValidator.isValid(activeItems)) {
                    Map<String, Item> activeItemsMap = activeItems.stream()
                        .collect(Collectors.toMap(BaseEntity::getId, activeItem -> activeItem));

                    // Links whose item is not on the active board are repointed to the active Item
                    // with the same ALM id, and their id is rebuilt.
                    List<BaseItemLink> inactiveBoardItemLinks = piAlmItems.stream()
                        .filter(relation -> !activeItemsMap.containsKey(relation.getItemId()))
                        .collect(Collectors.toList());

                    for (BaseItemLink link : inactiveBoardItemLinks) {
                        Item matchingActiveItem = null;

                        if (almType.equals("jira")) {
                            matchingActiveItem = activeItems.stream()
                                .filter(activeItem -> activeItem.getJiraId().equals(link.getAlmItemId()))
                                .findFirst()
                                .orElse(null);
                        } else if (almType.equals("tfs")) {
                            matchingActiveItem = activeItems.stream()
                                .filter(activeItem -> activeItem.getTfsId().equals(link.getAlmItemId()))
                                .findFirst()
                                .orElse(null);
                        }

                        if (PropertyValidator.isValid(matchingActiveItem)
                            && link.getSessionId().equals(sessionId)
                            && link.getAlmType().equals(almType)
                            && (almType.equals("jira")
                            && link.getAlmItemId().equals(matchingActiveItem.getJiraId())
                            || almType.equals("tfs") && link.getAlmItemId().equals(matchingActiveItem.getTfsId()))) {
                            link.setItemId(matchingActiveItem.getId());
                            link.setId(link.getLinkType() + "_" + matchingActiveItem.getId());
                        }
                    }
                }
            }

            List<BaseItemLink> backlogItemRelations = itemRelations.stream()
                .filter(itemRelation -> EnumKendis.BACKLOG_ITEM.getCode().equals(itemRelation.getLinkType()))
                .collect(Collectors.toList());

            List<BaseItemLink> piBoardItemRelations = itemRelations.stream()
                .filter(itemRelation -> EnumKendis.PI_BOARD_ITEM.getCode().equals(itemRelation.getLinkType()))
                .collect(Collectors.toList());

            List<String> tfsIds = new ArrayList<>();
            List<String> jiraIds = new ArrayList<>();
            List<String> kendisIds = new ArrayList<>();

            for (BaseItemLink link : backlogItemRelations) {
                String almItemId = link.getAlmItemId();
                if ("jira".equals(link.getAlmType())) {
                    jiraIds.add(almItemId);
                } else if ("tfs".equals(link.getAlmType())) {
                    tfsIds.add(almItemId);
                } else {
                    kendisIds.add(link.getBaseItemId());
                }
            }

            // Backlog ALM ids already covered by a PI link in this session are removed; the rest
            // are searched on all boards of the session and gain system links.
            if ("jira".equals(almType)) {
                jiraIds.removeIf(id -> piBoardItemRelations.stream()
                    .anyMatch(itemRelation -> id.equals(itemRelation.getAlmItemId()) && almType.equals(itemRelation.getAlmType())
                        && sessionId.equals(itemRelation.getSessionId())));

                if (PropertyValidator.isValid(jiraIds)) {
                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);
                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("jiraId").in(jiraIds));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setAlmItemId(item.getJiraId());
                            link.setAlmType(almType);
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            } else if ("tfs".equals(almType)) {
                tfsIds.removeIf(id -> piBoardItemRelations.stream()
                    .anyMatch(itemRelation -> id.equals(itemRelation.getAlmItemId()) && almType.equals(itemRelation.getAlmType())
                        && sessionId.equals(itemRelation.getSessionId())));

                if (PropertyValidator.isValid(tfsIds)) {
                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);

                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("tfsId").in(tfsIds));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setAlmItemId(item.getTfsId());
                            link.setAlmType(almType);
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            }

            // Local backlog links are matched to board Items by key.
            if (PropertyValidator.isValid(kendisIds)) {
                List<BacklogItem> linkedBacklogKendisItems = backlogItemRepository.findByIdIn(kendisIds);

                if (PropertyValidator.isValid(linkedBacklogKendisItems)) {
                    List<String> linkedKeys = linkedBacklogKendisItems.stream()
                        .map(BacklogItem::getKendisKey)
                        .collect(Collectors.toList());

                    List<SessionBoard> sessionBoards = sessionBoardRepository.findBySessionId(sessionId);

                    if (PropertyValidator.isValid(sessionBoards)) {
                        List<ObjectId> sessionBoardIds = sessionBoards.stream()
                            .map(sessionBoard -> new ObjectId(sessionBoard.getId()))
                            .collect(Collectors.toList());

                        Query query = new Query();
                        query.addCriteria(Criteria.where("kendisKey").in(linkedKeys));
                        query.addCriteria(Criteria.where("sessionBoards.$id").in(sessionBoardIds));
                        List<Item> items = mongoTemplate.find(query, Item.class);

                        List<BaseItemLink> newLinks = new ArrayList<>();
                        for (Item item : items) {
                            BaseItemLink link = new BaseItemLink();
                            link.setIsSystemLink(true);
                            link.setSessionId(sessionId);
                            link.setItemId(item.getId());
                            link.setLinkType(EnumKendis.PI_BOARD_ITEM.getCode());
                            link.setId(link.getLinkType() + "_" + item.getId());
                            newLinks.add(link);
                        }
                        piBoardItemRelations.addAll(newLinks);
                    }
                }
            }

            if (PropertyValidator.isValid(piBoardItemRelations)) {
                // Resolved items keep only the fields excluded by these flags out; Feature items
                // get their child items attached.
                HashMap<String, Boolean> addFieldInItem = new HashMap<>();
                addFieldInItem.put("sessionBoards", false);
                addFieldInItem.put("featureStoryPoints", false);

                HashMap<String, Object> activeBoardItemsMap = externalEntitiesService.setActiveBoardItems(milestone, Collections.singletonList(session), null,
                    new HashMap<>(), piBoardItemRelations, addFieldInItem);

                linkedItems = KendisUtils.getListValue(activeBoardItemsMap, "linkedItems", Item.class);
                Map<String, Object> updatedLinkedItemsById = new HashMap<>();

                if (PropertyValidator.isValid(linkedItems)) {
                    List<String> parentIds = new ArrayList<>();
                    for (Item item : linkedItems) {
                        if (item.getType().equals("Feature")) {
                            parentIds.add(item.getId());
                        }
                    }
                    String tenant = session.getTenant();
                    Map<String, List<Item>> parentChildItemsMap = externalEntitiesService.fetchChildItemsGroupedByParentId(parentIds, tenant);

                    if (PropertyValidator.isValid(parentChildItemsMap)) {
                        for (Item item : linkedItems) {
                            if (item.getType().equals("Feature")) {
                                if (PropertyValidator.isValid(parentChildItemsMap.get(item.getId()))) {
                                    item.setSubItems(parentChildItemsMap.get(item.getId()));
                                }
                            }
                        }
                    }
                    activeBoardItemsMap.put("linkedItems", linkedItems);

                    // Existing detail maps are merged, then relations pointing at a different Item
                    // with the same ALM id are repointed to the resolved Item.
                    for (BaseItemLink link : piBoardItemRelations) {
                        if (PropertyValidator.isValid(link.getLinkedItemById())) {
                            updatedLinkedItemsById.putAll(link.getLinkedItemById());
                        }
                    }

                    for (Item linkedItem : linkedItems) {
                        String linkedItemId = linkedItem.getId();

                        if (PropertyValidator.isValid(linkedItem.getJiraId())) {
                            updateLinkedItemById(updatedLinkedItemsById, linkedItem, linkedItemId, "jiraId", linkedItem.getJiraId(), piBoardItemRelations);
                        } else if (PropertyValidator.isValid(linkedItem.getTfsId())) {
                            updateLinkedItemById(updatedLinkedItemsById, linkedItem, linkedItemId, "tfsId", linkedItem.getTfsId(), piBoardItemRelations);
                        }
                    }
                }

                List<String> linkedItemsIds = KendisUtils.getListValue(activeBoardItemsMap, "linkedItemsIds", String.class);
                // Only backlog and PI link types are kept in the saved relation list.
                List<BaseItemLink> combinedItemRelations = new ArrayList<>(backlogItemRelations);
                combinedItemRelations.addAll(piBoardItemRelations);
                milestone.setItemRelations(combinedItemRelations);
                milestone.setLinkedItems(linkedItems);
                milestone.setLinkedItemsIds(linkedItemsIds);
                milestone.setLinkedItemsById(updatedLinkedItemsById);
                milestone = backlogItemRepository.save(milestone);

                response.put("linkedItemsIds", linkedItemsIds);
                response.put("linkedItemsById", updatedLinkedItemsById);

            }

            response.put("success", true);
            // An empty list is returned when the milestone had no PI links.
            response.put("linkedItems", MilestoneLinkedItemView.fromAll(linkedItems));
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    private void updateLinkedItemById(Map<String, Object> linkedItemsById, Item linkedItem,
                                      String linkedItemId, String idField, String idValue,
                                      List<BaseItemLink> itemRelations) {
        // An entry for a different item id with the same ALM id is repointed: with "i1" holding
        // jiraId "100" and resolved Item "i2" having jiraId 100, links to i1 now point to i2.
        for (Map.Entry<String, Object> entry : linkedItemsById.entrySet()) {
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            if (PropertyValidator.isValid(itemMap) && idValue.equals(itemMap.get(idField)) && !entry.getKey().equals(linkedItemId)) {
                String oldKey = entry.getKey();
                updateItemRelation(itemRelations, linkedItemId, oldKey);
            }
        }
    }

    private void updateItemRelation(List<BaseItemLink> itemRelations, String newItemId, String oldItemId) {
        // Each matching link's detail map is re-keyed under the new id, so every matched link must
        // have a detail map.
        for (BaseItemLink link : itemRelations) {
            if (oldItemId.equals(link.getItemId())) {
                link.setItemId(newItemId);
                link.setLinkedItemById(Collections.singletonMap(newItemId, link.getLinkedItemById().get(oldItemId)));
            }
        }
    }

    @Override
    public Map<String, Object> unlinkPiItemsLinkedWithMilestone(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);
            String itemId = KendisUtils.getValue(requestBody, "itemId", String.class);
            String almType = KendisUtils.getValue(requestBody, "almType", String.class);

            if(!PropertyValidator.isValid(sessionId)){
                response.put("error", true);
                response.put("message", "Session Id is not valid");
                return response;
            }
            if(!PropertyValidator.isValid(itemId)){
                response.put("error", true);
                response.put("message", "Item Id is not valid");
                return response;
            }

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);

            if(!PropertyValidator.isValid(milestone)){
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            List<BaseItemLink> itemRelations = milestone.getItemRelations();
            // When the matched PI link has an ALM id, every relation with that ALM type and id is
            // removed, backlog links included, in any session; otherwise every relation with that
            // item id is removed.
            BaseItemLink matchingLink = itemRelations.stream()
                .filter(item -> sessionId.equals(item.getSessionId())
                    && EnumKendis.PI_BOARD_ITEM.getCode().equals(item.getLinkType())
                    && itemId.equals(item.getItemId()))
                .findFirst()
                .orElse(null);

            if (PropertyValidator.isValid(matchingLink) && PropertyValidator.isValid(matchingLink.getAlmItemId())) {
                String almItemId = matchingLink.getAlmItemId();
                itemRelations.removeIf(baseItemLink ->
                    (baseItemLink.getAlmType() != null && baseItemLink.getAlmItemId() != null) &&
                        baseItemLink.getAlmType().equals(almType) && baseItemLink.getAlmItemId().equals(almItemId));
            } else {
                itemRelations.removeIf(baseItemLink ->
                    PropertyValidator.isValid(baseItemLink.getItemId()) && itemId.equals(baseItemLink.getItemId()));
            }
            milestone.setItemRelations(itemRelations);

            milestone = backlogItemRepository.save(milestone);
            response.put("success", true);
            response.put("milestone", milestone);
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @Override
    public Map<String, Object> deleteMilestoneFromPi(Map<String, Object> requestBody) throws Exception {
        Map<String, Object> response = new HashMap<>();
        try {
            String milestoneId = KendisUtils.getValue(requestBody, "milestoneId", String.class);
            String sessionId = KendisUtils.getValue(requestBody, "sessionId", String.class);
            String releaseTrainId = KendisUtils.getValue(requestBody, "releaseTrainId", String.class);

            if(!PropertyValidator.isValid(sessionId)){
                response.put("error", true);
                response.put("message", "Session ID is not valid");
                return response;
            }
            if(!PropertyValidator.isValid(releaseTrainId)){
                response.put("error", true);
                response.put("message", "Release Train ID is not valid");
                return response;
            }

            BacklogItem milestone = backlogItemRepository.findById(milestoneId);

            if(!PropertyValidator.isValid(milestone)){
                response.put("error", true);
                response.put("message", "Milestone is not valid");
                return response;
            }

            // Only this session's board links for this collection and its PI item links are
            // removed.
            milestone.getBoardRelations().removeIf(boardRelation ->
                sessionId.equals(boardRelation.getSessionId())
                    && releaseTrainId.equals(boardRelation.getReleaseTrainId())
                    && EnumKendis.ART_BOARD_LINK.getCode().equals(boardRelation.getLinkType())
            );
            milestone.getItemRelations().removeIf(itemRelation ->
                PropertyValidator.isValid(itemRelation.getSessionId())
                    && sessionId.equals(itemRelation.getSessionId())
                    && EnumKendis.PI_BOARD_ITEM.getCode().equals(itemRelation.getLinkType())
            );

            milestone = backlogItemRepository.save(milestone);
            response.put("success", true);
            response.put("milestone", milestone);
        } catch (Exception e) {
            response.put("error", true);
            response.put("message", e.getMessage());
        }
        return response;
    }

    @Override
    public Map<String, Object> searchCollections(String searchQuery, String tenant) {
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            // Active, non-module collections of the tenant, newest updatedOn first, matched on
            // title literally ignoring case.
            Query query = new Query();
            query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
            query.addCriteria(new Criteria().orOperator(Criteria.where("isModule").is(null), Criteria.where("isModule").is(false)));
            String options = "i";
            // The search text is matched literally, not as a regular expression
            Criteria titleCriteria = Criteria.where("title").regex(Pattern.quote(searchQuery), options);
            query.addCriteria(Criteria.where("tenant").is(tenant));
            query.addCriteria(Criteria.where("rowStatus").is(0));
            query.addCriteria(titleCriteria);

            List<WorkSpace> collections = mongoTemplate.find(query, WorkSpace.class);

            responseJson.put("success", true);
            responseJson.put("collections", collections);
        } catch (Exception e) {
            LOGGER.error("Error searching collections: ", e);
            responseJson.put("success", false);
            responseJson.put("error", "Failed to search collections");
        }

        return responseJson;
    }

    @Override
    public Map<String, Object> searchFromALM(Map<String, Object> requestBody) throws Exception {

        Map<String, Object> responseJson = new HashMap<>();
        Gson gson = new Gson();
        String almId = (String) requestBody.get("almAccountId");
        AlmAccount almAccount = almAccountRepository.findById(almId);
        String query = (String) requestBody.get("query");
        String type = (String) requestBody.get("type");
        String url = null;
        String result = "";
        // Only type "jira" calls Jira; every other type searches TFS users, up to 10.
        if (almAccount.getType().equals("jira")) {

            if (type.equalsIgnoreCase("user")) {

                // Cloud-hosted accounts use the user search endpoint, others the user picker;
                // non-user searches go to the sprint picker. The query is URL-encoded, so "a b"
                // becomes "a+b".
                if (almAccount.getUrl().contains("atlassian.net")) {
                    url = "/rest/api/2/user/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
                } else {
                    url = "/rest/api/2/user/picker?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
                }
            } else {
                url = "/rest/greenhopper/1.0/sprint/picker?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString());

            }

            try {
                result = almSyncService.searchFromJira(url, almAccount);
                responseJson.put("success", true);

            } catch (BradevanJiraException e) {
                // Only 401 and 404 set success false with the code; other ALM errors leave success
                // absent and the result empty.
                if (e.getCode() == 401) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 401);
                } else if (e.getCode() == 404) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 404);
                }
            }
        } else {
            try {
                result = tfsUtils.getUsers("10", query, almAccount);
                responseJson.put("success", true);

            } catch (BradevanJiraException e) {
                if (e.getCode() == 401) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 401);
                } else if (e.getCode() == 404) {
                    responseJson.put("success", false);
                    responseJson.put("reason", 404);
                }
            }
        }
        responseJson.put("result", result);
        return responseJson;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#saveGroupConfig(com.bradevan.
	 * safe.persistence.entity.GroupConfig)
	 */
	@Override
	public Map<String, Object> saveGroupConfig(GroupConfig groupConfig) {

		Map<String, Object> responseJson = new HashMap<>();

		// No id inserts a new group. With an id, name, user and entries are updated only when the
		// group exists, "success" is absent when it does not, and "new" is false either way.
		if (!isValid(groupConfig.getId())) {
			GroupConfig newGroupConfig = groupConfigRepository.save(groupConfig);
			responseJson.put("new", true);
			responseJson.put("success", true);
			responseJson.put("group", newGroupConfig);

		} else {
			GroupConfig existingGroup = groupConfigRepository.findOne(groupConfig.getId());

			if (isValid(existingGroup)) {
				existingGroup.setName(groupConfig.getName());
				existingGroup.setUserId(groupConfig.getUserId());
				existingGroup.setEntries(groupConfig.getEntries());

				GroupConfig newGroupConfig = groupConfigRepository.save(existingGroup);

				responseJson.put("group", newGroupConfig);
				responseJson.put("success", true);
			}
			responseJson.put("new", false);
		}

		return responseJson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#deleteGroupConfig(java.util.
	 * Map)
	 */
	@Override
	public Map<String, Object> deleteGroupConfig(Map<String, Object> params) {

		Map<String, Object> responseJson = new HashMap<>();
		String groupId = (String) params.get("groupId");
		// Reports success for any id.
		groupConfigRepository.delete(groupId);
		responseJson.put("success", true);
		return responseJson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.bradevan.safe.service.ReleaseTrainService#updateRoadmapSettings(java.
	 * util.HashMap)
	 */
	@Override
	public void updateRoadmapSettings(HashMap<String, Object> reqbody) {
		// Only valid keys change the board; missing board ids or boards return without saving.
		String boardId = optStr(reqbody, "boardId");
		if (boardId == null) {
			return;
		}
		Board board = boardRepository.findOne(boardId);
		if (!isValid(board)) {
			return;
		}

		Integer iterationPathDates = optInt(reqbody, "iterationPathDates");
		if (iterationPathDates != null) {
			board.setIterationPathDates(iterationPathDates);
		}

		Integer datePreference = optInt(reqbody, "datePreference");
		if (datePreference != null) {
			board.setDatePreference(datePreference);
		}

		Integer showMilestoneRow = optInt(reqbody, "showMilestoneRow");
		if (showMilestoneRow != null) {
			board.setShowMilestoneRow(showMilestoneRow);
		}

		Integer milestoneLabelMode = optInt(reqbody, "milestoneLabelMode");
		if (milestoneLabelMode != null) {
			board.setMilestoneLabelMode(milestoneLabelMode);
		}

		Integer endDateOnly = optInt(reqbody, "endDateOnly");
		if (endDateOnly != null) {
			board.setEndDateOnly(endDateOnly);
		}

		String endDateIcon = optStr(reqbody, "endDateIcon");
		if (endDateIcon != null) {
			board.setEndDateIcon(endDateIcon);
		}

		Integer endDateIconSize = optInt(reqbody, "endDateIconSize");
		if (endDateIconSize != null) {
			board.setEndDateIconSize(endDateIconSize);
		}

		String endDateIconColor = optStr(reqbody, "endDateIconColor");
		if (endDateIconColor != null) {
			board.setEndDateIconColor(endDateIconColor);
		}

		String endDateIconChild = optStr(reqbody, "endDateIconChild");
		if (endDateIconChild != null) {
			board.setEndDateIconChild(endDateIconChild);
		}

		Integer endDateIconSizeChild = optInt(reqbody, "endDateIconSizeChild");
		if (endDateIconSizeChild != null) {
			board.setEndDateIconSizeChild(endDateIconSizeChild);
		}

		String endDateIconColorChild = optStr(reqbody, "endDateIconColorChild");
		if (endDateIconColorChild != null) {
			board.setEndDateIconColorChild(endDateIconColorChild);
		}
		// ── Section layout ────────────────────────────────────────────
		String sectionLayout = optStr(reqbody, "sectionLayout");
		if (sectionLayout != null) {
			board.setSectionLayout(sectionLayout);
		}

		// ── KR due-date filter ─────────────────────────────────────────
		Integer krEndDateOnly = optInt(reqbody, "krEndDateOnly");
		if (krEndDateOnly != null) {
			board.setKrEndDateOnly(krEndDateOnly);
		}

		// ── Objective due-date icon overrides ──────────────────────────
		String okrEndDateIconObj = optStr(reqbody, "okrEndDateIconObj");
		if (okrEndDateIconObj != null) {
			board.setOkrEndDateIconObj(okrEndDateIconObj);
		}
		Integer okrEndDateIconSizeObj = optInt(reqbody, "okrEndDateIconSizeObj");
		if (okrEndDateIconSizeObj != null) {
			board.setOkrEndDateIconSizeObj(okrEndDateIconSizeObj);
		}
		String okrEndDateIconColorObj = optStr(reqbody, "okrEndDateIconColorObj");
		if (okrEndDateIconColorObj != null) {
			board.setOkrEndDateIconColorObj(okrEndDateIconColorObj);
		}

		// ── KR due-date icon overrides ────────────────────────────────
		String okrEndDateIconKr = optStr(reqbody, "okrEndDateIconKr");
		if (okrEndDateIconKr != null) {
			board.setOkrEndDateIconKr(okrEndDateIconKr);
		}
		Integer okrEndDateIconSizeKr = optInt(reqbody, "okrEndDateIconSizeKr");
		if (okrEndDateIconSizeKr != null) {
			board.setOkrEndDateIconSizeKr(okrEndDateIconSizeKr);
		}
		String okrEndDateIconColorKr = optStr(reqbody, "okrEndDateIconColorKr");
		if (okrEndDateIconColorKr != null) {
			board.setOkrEndDateIconColorKr(okrEndDateIconColorKr);
		}
		Integer okrUseGroupColors = optInt(reqbody, "okrUseGroupColors");
		if (okrUseGroupColors != null) {
			board.setOkrUseGroupColors(okrUseGroupColors);
		}
		Integer nestUndatedChildren = optInt(reqbody, "nestUndatedChildren");
		if (nestUndatedChildren != null) {
			board.setNestUndatedChildren(nestUndatedChildren);
		}
		boardRepository.save(board);
	}

	private static Integer optInt(Map<String, Object> m, String k) {
		// Accepts numbers or numeric strings and truncates toward zero: "2.9" gives 2, "-1.5"
		// gives -1, 3.0 gives 3, "abc" gives null.
		Object v = m.get(k);
		if (!isValid(v)) return null;
		try {
			return (int) Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String optStr(Map<String, Object> m, String k) {
		// Invalid values give null, anything else its string form.
		Object v = m.get(k);
		return isValid(v) ? String.valueOf(v) : null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradevan.safe.service.ReleaseTrainService#getMilestonesStatuses()
	 */
	@Override
	public Map<String, Object> getMilestonesStatuses() throws Exception {

		Map<String, Object> result = new HashMap<>();
		// Reading the statuses creates the default milestone workflow when none exists.
		List<WorkFlow> milestoneWorkflowList = workFlowRepository.findAllByWorkflowType(EnumKendis.MILESTONE.getCode());
		List<Status> milestoneStatus = new ArrayList<Status>();

		if (!isValid(milestoneWorkflowList)) {
			// @TODO need to check the code for milestone
			milestoneWorkflowList.add(createMilestoneWorkFlow());
		}
		// TODO: handle getting per workflow, or if not exist, get workflow
		milestoneStatus = statusRepository.findByWorkFlow(milestoneWorkflowList.get(0));

		result.put("milestoneStatuses", milestoneStatus);

		return result;
	}

	@Override
	public Map<String, Object> releaseTrainIgnoreListAdd(String releaseTrainId, String itemTfsId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// The ignore map uses the item id as both key and value, working as a set.
		if (releaseTrain.getIgnoreItemsInResync() == null) {
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
		}

		releaseTrain.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);
		workSpaceRepository.save(releaseTrain);
		responseJson.put("success", true);
		return responseJson;
	}

	/**
	 * Removes item id from the Ignore list.
	 * 
	 * @param releaseTrainId
	 * @param itemTfsId
	 * @return
	 */
	@Override
	public Map<String, Object> releaseTrainIgnoreListRemove(String releaseTrainId, String itemTfsId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// Success only when the id was in the list.
		if (isValid(releaseTrain.getIgnoreItemsInResync())) {
			if (releaseTrain.getIgnoreItemsInResync().containsKey(itemTfsId)) {
				responseJson.put("success", true);
				releaseTrain.getIgnoreItemsInResync().remove(itemTfsId);
				workSpaceRepository.save(releaseTrain);
			} else {
				responseJson.put("success", false);
			}
		} else {
			responseJson.put("success", false);
		}
		return responseJson;
	}

	/**
	 * Clears the Ignore List.
	 * 
	 * @param releaseTrainId
	 * @return
	 */
	@Override
	public Map<String, Object> releaseTrainIgnoreListClear(String releaseTrainId) {

		Map<String, Object> responseJson = new HashMap<>();

		WorkSpace releaseTrain = workSpaceRepository.findOne(releaseTrainId);

		// Success false when the list was already absent or empty.
		if (isValid(releaseTrain.getIgnoreItemsInResync())) {
			responseJson.put("success", true);
			releaseTrain.setIgnoreItemsInResync(new HashMap<>());
			workSpaceRepository.save(releaseTrain);
		} else {
			responseJson.put("success", false);
		}
		return responseJson;
	}

	/**
	 * Adds a date history tag to a milestone, or removes it when isRemove is set.
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> saveMilestoneDateHistoryTags(Map<String, Object> params) throws Exception {

		Map<String, Object> responseJson = new HashMap<>();
		String milestoneId = (String) params.getOrDefault("milestoneId", null);
		String historyTag = (String) params.getOrDefault("historyTag", null);
		Boolean isRemove = (Boolean) params.getOrDefault("isRemove", false);

		// A new tag must parse in the form yyyy-MM-dd'T'HH:mm:ss'Z' and is stored in ISO form,
		// which keeps the Z zone; removal needs the exact stored string.
		if (isValid(milestoneId) && isValid(historyTag)) {
			BacklogItem milestone = backlogItemRepository.findById(milestoneId);
			if (isValid(milestone) && milestone.getFields() != null) {
				// computeIfAbsent puts an empty list into the milestone's fields even when nothing
				// is saved.
				List<String> historyTags = (List<String>) milestone.getFields().computeIfAbsent("historyTags",
						k -> new ArrayList<>());

				if (isRemove) {
					if (historyTags.contains(historyTag)) {
						historyTags.remove(historyTag);
						milestone.getFields().put("historyTags", historyTags);
						BacklogItem saved = backlogItemRepository.save(milestone);
						responseJson.put("milestone", saved);
					}
				} else {
					if (!historyTags.contains(historyTag)) {
						Date dateValue = parseDate(historyTag, "yyyy-MM-dd'T'HH:mm:ss'Z'");

						if (dateValue != null) {
							historyTags.add(ZonedDateTime.parse(historyTag).format(DateTimeFormatter.ISO_DATE_TIME));

							milestone.getFields().put("historyTags", historyTags);
							BacklogItem saved = backlogItemRepository.save(milestone);
							responseJson.put("milestone", saved);
						}

					}
				}

			}
		}

		return responseJson;
	}

	@Override
	public Map<String, Object> enableLocalProjectSettings(Map<String, Object> requestBody) throws Exception {
		Map<String, Object> responseJson = new HashMap<>();
		String projectId = (String) requestBody.get("projectId");
		String collectionId = (String) requestBody.get("collectionId");

		Boolean enableLocalSettings = (Boolean) requestBody.get("enableLocalSettings");
		TFSProject tfsProject = tfsProjectRepository.findOne(projectId);

		if (isValid(tfsProject)) {
			// Statuses are those of the project's TFS id and account.
			final List<Status> allStatuses = statusRepository.findStatusAllByTfsProjectIdAndAlmId(tfsProject.getTfsId(),
					tfsProject.getAlmId());

			// Enabling marks the collection in the project and makes sure each status has a
			// mapping map; disabling removes the collection from both.
			if (enableLocalSettings) {
				if (!isValid(tfsProject.getHasMappingByCollectionId())) {
					tfsProject.setHasMappingByCollectionId(new HashMap<>());
				}

				tfsProject.getHasMappingByCollectionId().put(collectionId, Boolean.TRUE);

				if (isValid(allStatuses)) {
					for (Status status : allStatuses) {
						if (status.getCategoryMappingByCollectionId() == null) {
							status.setCategoryMappingByCollectionId(new HashMap<>());
						}
					}
				}

				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);
				responseJson.put("success", true);
				responseJson.put("statuses", allStatuses);
				responseJson.put("project", tfsProject);
			} else {

				if (isValid(tfsProject.getHasMappingByCollectionId())) {
					tfsProject.getHasMappingByCollectionId().remove(collectionId);
				}

				if (isValid(allStatuses)) {
					for (Status status : allStatuses) {
						if (isValid(status.getCategoryMappingByCollectionId())) {
							status.getCategoryMappingByCollectionId().remove(collectionId);
						}
					}
				}

				statusRepository.save(allStatuses);
				tfsProjectRepository.save(tfsProject);
				responseJson.put("success", true);
				responseJson.put("statuses", allStatuses);
				responseJson.put("project", tfsProject);
			}
		}

		return responseJson;
	}

	@Override
	public List<BacklogItem> searchKendisOnlyItems(String searchQuery, String releaseTrainId,
			Integer hierarchyLevel, String excludeParentId) {

		// Items of this collection, optionally at one level, matched literally on title, key, ALM
		// key or ALM id, at most 50; errors return an empty list.
		try {
			Query query = new Query();

			// Only items that belong to this ART
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if provided
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel")
						.is(hierarchyLevel));
			}

			// Match the search text literally
			String searchPattern = Pattern.quote(searchQuery);
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(searchPattern, "i"),
					Criteria.where("kendisKey").regex(searchPattern, "i"),
					Criteria.where("almKey").regex(searchPattern, "i"),
					Criteria.where("almItemId").regex(searchPattern, "i"));

			query.addCriteria(searchCriteria);

			// Limit results to 50
			query.limit(50);

			return mongoTemplate.find(query, BacklogItem.class);
		} catch (

		Exception e) {
			LOGGER.error("Error searching Kendis-only items: ", e);
			return new ArrayList<>();
		}
	}

	@Override
	public Map<String, Object> addExistingKendisItems(String itemIds, String releaseTrainId,
			String parentId, String boardId, Integer backlogLevel) {

		Map<String, Object> result = new HashMap<>();

		try {
			// Ids are split on bare commas, so they must not carry spaces.
			String[] itemIdArray = itemIds.split(",");
			List<String> itemIdList = Arrays.asList(itemIdArray);

			List<BacklogItem> itemsToAdd = backlogItemRepository.findByIdIn(itemIdList);

			if (!isValid(itemsToAdd)) {
				result.put("error", true);
				result.put("message", "No valid items found with the provided IDs");
				return result;
			}

			// Link the items under the parent item in this ART
			BacklogItem parentItem = updateParentChildExistingItems(releaseTrainId, parentId, itemsToAdd);

			// When the parent is missing, updateParentChildExistingItems returns before changing
			// anything.
			if (parentItem == null) {

				result.put("error", true);
				result.put("message", "Parent item not found");
				return result;

			}
			result.put("success", true);
			result.put("items", itemsToAdd);

		} catch (Exception e) {
			LOGGER.error("Error adding existing Kendis items: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding items: " + e.getMessage());
		}

		return result;
	}

	@Override
	public BacklogItem updateParentChildExistingItems(String releaseTrainId, String parentId,
			List<BacklogItem> itemsToAdd) throws Exception {

		// Reparents items under parentId in one collection: the child's first old parent is noted
		// for cleanup, the child's parent list is replaced with the new parent, and the parent's
		// link to it is rebuilt once. Items, then parent, then old parents are saved: S moved from
		// F1 to F2 leaves F2 with S and F1 without S. Per-item failures are logged and the rest
		// continue.
		BacklogItem parentItem = null;
		if (isValid(parentId)) {
			parentItem = backlogItemRepository.findById(parentId);
		}

		if (!isValid(parentItem)) {
			return null;
		}

		if (parentItem.getChildRelationMap() == null) {
			parentItem.setChildRelationMap(new HashMap<>());
		}

		if (parentItem.getChildRelationMap().get(releaseTrainId) == null) {
			parentItem.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
		}

		HashMap<String, HashMap<String, String>> removeChildLink = new HashMap<>();

		for (final BacklogItem item : itemsToAdd) {

			try {
				String existingParentId = null;

				if (item.getParentRelationMap() == null) {
					item.setParentRelationMap(new HashMap<>());
				}

				if (isValid(item.getParentRelationMap())) {
					if (isValid(item.getParentRelationMap().get(releaseTrainId))) {
						List<BaseItemLink> parentsLinks = item.getParentRelationMap().get(releaseTrainId);
						BaseItemLink existingParentLink = parentsLinks.get(0);
						existingParentId = existingParentLink.getBacklogItemId().toString();
					}
				}

				// Mark the link on the old parent to be removed
				if (existingParentId != null && !existingParentId.equals(parentItem.getId())) {
					HashMap<String, String> childLinkMap = removeChildLink.get(existingParentId);
					if (childLinkMap == null) {
						childLinkMap = new HashMap<>();
						removeChildLink.put(existingParentId, childLinkMap);
					}

					childLinkMap.put(item.getId(), item.getId());
				}

				// Remove link from parent, so adding causes less errors.
				parentItem.getChildRelationMap().get(releaseTrainId)
						.removeIf(link -> item.getId().equals(link.getBacklogItemId().toString()));

				// Create relationship
				parentItem.linkToChild(releaseTrainId, item.getId());

				// Remove all links from the child and add parent
				item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
				item.linkToParent(releaseTrainId, parentItem.getId());

			} catch (Exception e) {
				LOGGER.error("Error processing item {}: ", item.getId(), e);
			}
		}

		if (isValid(itemsToAdd)) {
			itemsToAdd = backlogItemRepository.save(itemsToAdd);
		}

		if (isValid(parentItem)) {
			// Save the parent item
			backlogItemRepository.save(parentItem);
		}

		if (!removeChildLink.isEmpty()) {
			List<BacklogItem> itemsToUpdate = backlogItemRepository.findByIdIn(removeChildLink.keySet());
			if (isValid(itemsToUpdate)) {
				// Remove old links
				for (BacklogItem item : itemsToUpdate) {
					// Remove the moved children from the old parent
					final HashMap<String, String> childToRemove = removeChildLink.get(item.getId());
					if (!childToRemove.isEmpty()) {
						item.getChildRelationMap().get(releaseTrainId).removeIf((link) -> {
							if (childToRemove.containsKey(link.getBacklogItemId().toString())) {
								// The child now has another parent, so remove the link
								return true;
							}

							return false;
						});
					}
				}

				backlogItemRepository.save(itemsToUpdate);
			}

		}

		return parentItem;
	}

	@Override
	public List<BacklogItem> searchPotentialParents(String searchQuery, String releaseTrainId,
			Integer hierarchyLevel, String excludeItemId) {
		try {
			// Items of this collection, optionally at one level, except excludeItemId, matched
			// literally on title, key or ALM key, at most 50.
			Query query = new Query();

			// Filter items that have this ART in their artRelationMap
			query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId).exists(true));

			// Filter by hierarchy level if provided
			if (hierarchyLevel != null) {
				query.addCriteria(Criteria.where("artRelationMap." + releaseTrainId + ".backlogLevel")
						.is(hierarchyLevel));
			}

			// Exclude the current item
			if (isValid(excludeItemId)) {
				query.addCriteria(Criteria.where("id").ne(excludeItemId));
			}

			// Search in title, kendisKey, and almKey, matching the text literally
			String searchPattern = Pattern.quote(searchQuery);
			Criteria searchCriteria = new Criteria().orOperator(
					Criteria.where("title").regex(searchPattern, "i"),
					Criteria.where("kendisKey").regex(searchPattern, "i"),
					Criteria.where("almKey").regex(searchPattern, "i"));

			query.addCriteria(searchCriteria);

			// Limit results to 50
			query.limit(50);

			return mongoTemplate.find(query, BacklogItem.class);
		} catch (Exception e) {
			LOGGER.error("Error searching potential parents: ", e);
			return new ArrayList<>();
		}
	}

	@Override
	public Map<String, Object> addParentToItem(String itemId, String parentId, String releaseTrainId) {
		Map<String, Object> result = new HashMap<>();
		
		// Reparents item under parentId in one collection. The first old parent loses the child,
		// and on a TFS account with both ALM ids the old relation is removed in TFS. When both new
		// items have ALM ids and the account is TFS, the relation is written with the first TFS
		// link type of the parent level's mapping, and the outcome is stored on the parent as
		// AlmSyncError. Item and parent are saved either way.
		try {
			// Get the item to be linked and the parent item
			BacklogItem item = backlogItemRepository.findById(itemId);
			BacklogItem parent = backlogItemRepository.findById(parentId);
			if (item == null) {
				result.put("error", true);
				result.put("message", "Item not found");
				return result;
			}
			
			if (parent == null) {
				result.put("error", true);
				result.put("message", "Parent item not found");
				return result;
			}
			
			// Get old parent
			String olderParentId = null;
			if (item.getParentRelationMap() != null 
					&& item.getParentRelationMap().containsKey(releaseTrainId)
					&& ! item.getParentRelationMap().get(releaseTrainId).isEmpty()) {
				olderParentId = item.getParentRelationMap().get(releaseTrainId).get(0).getBacklogItemId().toString();
			}
			BacklogItem olderParent = null;
			if (olderParentId != null) {
				olderParent = backlogItemRepository.findById(olderParentId);
			}
			
			// Initialize parent relation map if needed
			if (item.getParentRelationMap() == null) {
				item.setParentRelationMap(new HashMap<>());
			}
			
			// Initialize child relation map if needed
			
			item.getParentRelationMap().put(releaseTrainId, new ArrayList<>());
			if (parent.getChildRelationMap() == null) {
				parent.setChildRelationMap(new HashMap<>());	
			}
			if (! parent.getChildRelationMap().containsKey(releaseTrainId)) {
				parent.getChildRelationMap().put(releaseTrainId, new ArrayList<>());
			}
			
			if (PropertyValidator.isValid(olderParent)) {
				if (PropertyValidator.isValid(olderParent.getChildRelationMap())
						&& PropertyValidator.isValid(olderParent.getChildRelationMap().get(releaseTrainId))) {
					olderParent.getChildRelationMap().get(releaseTrainId).removeIf( link2 -> {
						if (link2.getBacklogItemId().toString().equals(item.getId())){
							return true;
						}
						return false;
					});	
				}
				backlogItemRepository.save(olderParent);
				result.put("oldParent", olderParent);
				
				// Remove the old relation in the ALM
				if (PropertyValidator.isValid(olderParent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
					AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
					if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(almAccount.getType())
							&& almAccount.getType().equals("tfs")) {
						tfsService.removeRelationInTFS(item.getAlmItemId(),
							olderParent.getAlmItemId(), almAccount);
					}
				}
			}
		
			// Link the items using the specified method
			item.linkToParent(releaseTrainId, parentId);
			parent.linkToChild(releaseTrainId, itemId);
			
			// Update ALM if valid
			if (PropertyValidator.isValid(parent.getAlmItemId()) && PropertyValidator.isValid(item.getAlmItemId())) {
				AlmAccount almAccount = almAccountRepository.findById(item.getAlmAccountId());
				if (PropertyValidator.isValid(almAccount)) {
					WorkSpace releaseTrain = workSpaceRepository
						.findByIdOrKey(releaseTrainId, releaseTrainId);
					
					BacklogHierarchy backlogHierarchy = backlogHierarchyRepository
						.findOne(releaseTrain.getLinkedAlmHierarchy());
					
					// A parent not in this collection keeps level -1, so no hierarchy level
					// matches and no TFS update is made.
					int parentLevel = -1; 
					if (PropertyValidator.isValid(parent.getArtRelationMap())) {
						BaseItemLink  artRelation = parent.getArtRelationMap().get(releaseTrainId);
						if (PropertyValidator.isValid(artRelation)) {
							parentLevel = artRelation.getBacklogLevel();
						}
					}
					int _parentLevel = parentLevel;
					HierarchyLevel hierarchyLevel = backlogHierarchy.getHierarchyLevels().stream()
						.filter( _level -> _level.getLevel().intValue() == _parentLevel)
						.findAny().orElse(null);
					
					if (PropertyValidator.isValid(hierarchyLevel)){
						AlmHierarchyLevelMapping almMapping = hierarchyLevel.getAlmHierarchyLevelMappings().stream()
							.filter(mapping -> mapping.getAlmAccountId().equals(almAccount.getId()))
							.findAny().orElse(null);
						
						if (PropertyValidator.isValid(almAccount.getType()) 
								&& almAccount.getType().equals("tfs")) {
							if (PropertyValidator.isValid(almMapping)
								&& PropertyValidator.isValid(almMapping.getTfsItemLinkTypes())) {
								HashMap<String, Object> fields = new HashMap<>();
								TFSItemLinkType itemLinkType = almMapping.getTfsItemLinkTypes().get(0);
								String relation = itemLinkType.getReferenceName();
								JSONObject relationObj = new JSONObject();
								relationObj.put("rel", relation);
								relationObj.put("url", item.getUrl());
								fields.put("relation", relationObj);
								TFSResponse response = null;
								try {
									response = tfsUtils.updateItemInTFS(parent.getAlmItemId(), fields, almAccount);

									// checking if sync error information exist then will remove it from
									// metadata while updating.
									if (parent.getFields().containsKey("AlmSyncError")) {
										parent.getFields().remove("AlmSyncError");
									}

									if (parent.getFields().containsKey("AlmErrorMesaage")) {
										parent.getFields().remove("AlmErrorMesaage");
									}

									parent.getFields().put("AlmSyncError", false);

								} catch (BradevanJiraException vje) {
									LOGGER.error("Error: ", vje);

									// checking if sync error information exist then will remove it from
									// metadata while updating.
									if (parent.getFields().containsKey("AlmSyncError")) {
										parent.getFields().remove("AlmSyncError");
									}

									if (parent.getFields().containsKey("AlmErrorMesaage")) {
										parent.getFields().remove("AlmErrorMesaage");
									}

									parent.getFields().put("AlmSyncError", true);
									parent.getFields().put("AlmErrorMesaage",vje.getMessage());

								}
							}
						}
					}
				}
			}
			
			// Save both items
			backlogItemRepository.save(item);
			backlogItemRepository.save(parent);
			
			result.put("success", true);
			result.put("item", item);
			result.put("parent", parent);
			
			result.put("message", "Parent added successfully");
			
		} catch (Exception e) {
			LOGGER.error("Error adding parent to item: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding parent: " + e.getMessage());
		}
		
		return result;
	}

	@Override
	public List<WorkSpace> getCompatibleCollections(String currentReleaseTrainId) {
		// Collections sharing the current one's hierarchy, excluding it whether passed as id or
		// key; errors return an empty list.
		try {
			// Get the current release train to find its backlog hierarchy
			WorkSpace currentReleaseTrain = workSpaceRepository
				.findByIdOrKey(currentReleaseTrainId, currentReleaseTrainId);
			
			if (currentReleaseTrain == null) {
				LOGGER.warn("Current release train not found: {}", currentReleaseTrainId);
				return new ArrayList<>();
			}
			
			String linkedAlmHierarchy = currentReleaseTrain.getLinkedAlmHierarchy();
			if (!PropertyValidator.isValid(linkedAlmHierarchy)) {
				LOGGER.warn("Current release train has no linked ALM hierarchy: {}", currentReleaseTrainId);
				return new ArrayList<>();
			}
			
			// Find all collections with the same backlog hierarchy, excluding the current one
			Query query = new Query();
			query.addCriteria(Criteria.where("linkedAlmHierarchy").is(linkedAlmHierarchy));
			query.addCriteria(Criteria.where("id").ne(currentReleaseTrainId));
			query.addCriteria(Criteria.where("key").ne(currentReleaseTrainId));
			
			List<WorkSpace> compatibleCollections = mongoTemplate.find(query, WorkSpace.class);
			LOGGER.info("Found {} compatible collections for release train {}", 
				compatibleCollections.size(), currentReleaseTrainId);
			
			return compatibleCollections;
			
		} catch (Exception e) {
			LOGGER.error("Error getting compatible collections: ", e);
			return new ArrayList<>();
		}
	}

	@Override
	public Map<String, Object> addItemToCollection(String itemId, String sourceReleaseTrainId, String targetReleaseTrainId, Boolean addWithHierarchy) {
		// Copies an item, and its descendants when requested, into another collection that has the
		// same hierarchy.
		Map<String, Object> result = new HashMap<>();
		List<BacklogItem> processedItems = new ArrayList<>();
		
		try {
			// Get the item
			BacklogItem item = backlogItemRepository.findById(itemId);
			if (item == null) {
				result.put("error", true);
				result.put("message", "Item not found");
				return result;
			}
			
			// Get source and target release trains
			WorkSpace sourceReleaseTrain = workSpaceRepository.findByIdOrKey(sourceReleaseTrainId, sourceReleaseTrainId);
			WorkSpace targetReleaseTrain = workSpaceRepository.findByIdOrKey(targetReleaseTrainId, targetReleaseTrainId);
			
			if (sourceReleaseTrain == null) {
				result.put("error", true);
				result.put("message", "Source release train not found");
				return result;
			}
			
			if (targetReleaseTrain == null) {
				result.put("error", true);
				result.put("message", "Target release train not found");
				return result;
			}
			
			// Check if both collections have the same backlog hierarchy
			if (!PropertyValidator.isValid(sourceReleaseTrain.getLinkedAlmHierarchy()) 
				|| !PropertyValidator.isValid(targetReleaseTrain.getLinkedAlmHierarchy())
				|| !sourceReleaseTrain.getLinkedAlmHierarchy().equals(targetReleaseTrain.getLinkedAlmHierarchy())) {
				result.put("error", true);
				result.put("message", "Source and target collections must have the same backlog hierarchy");
				return result;
			}

			// Check that the item's TFS project is loaded in the target collection
			if (PropertyValidator.isValid(item.getFields()) && item.getFields().containsKey("tfsProjectId")){
				String tfsProjectId = (String) item.getFields().get("tfsProjectId");
				List<TFSProject> tfsProjects = tfsProjectRepository.findProjectByAlmIdAndLinkedWorkspaceKeysIn(
					item.getAlmAccountId(), targetReleaseTrain.getKey());
				boolean projectFound = false;
				if (PropertyValidator.isValid(tfsProjects)){
					TFSProject matchedProject = tfsProjects.stream().filter(pr -> 
							pr.getTfsId().equals(tfsProjectId))
						.findFirst().orElse(null);
					if (matchedProject != null){
						projectFound = true;
					}
				}
				if (! projectFound){
					result.put("error", true);
					result.put("message", "Tfs Project of item is not loaded in target Collection.");
					return result;

				}
			}
			
			// Prepare list of items to process (main item + hierarchy if requested)
			List<BacklogItem> itemsToProcess = new ArrayList<>();
			itemsToProcess.add(item);
			
			// If addWithHierarchy is true, collect all children recursively
			if (addWithHierarchy != null && addWithHierarchy && 
				item.getChildRelationMap() != null && 
				item.getChildRelationMap().containsKey(sourceReleaseTrainId)) {
				
				List<BaseItemLink> childRelations = item.getChildRelationMap().get(sourceReleaseTrainId);
				if (childRelations != null && !childRelations.isEmpty()) {
					List<String> childIds = childRelations.stream()
						.map(relation -> relation.getBacklogItemId().toString())
						.collect(Collectors.toList());
					
					// Recursively collect all children
					collectItemHierarchy(childIds, sourceReleaseTrainId, itemsToProcess);
				}
			}
			
			// Process all collected items
			for (BacklogItem itemToProcess : itemsToProcess) {
				// Items already in the target are skipped. Others are linked at their source
				// level, and their parent and child references are copied as they are, including
				// links to items outside the copied set. A failure is logged and the item is left
				// out.
				try {
					// Check if item is already linked to target collection
					if (itemToProcess.getArtRelationMap() != null && 
						itemToProcess.getArtRelationMap().containsKey(targetReleaseTrainId)) {
						// Item is already in target collection, skip
						LOGGER.info("Item {} is already in target collection {}", itemToProcess.getId(), targetReleaseTrainId);
						continue;
					}
					
					// Initialize ART relation map if needed
					if (itemToProcess.getArtRelationMap() == null) {
						itemToProcess.setArtRelationMap(new HashMap<>());
					}

					BaseItemLink sourceRelation = itemToProcess.getArtRelationMap().get(sourceReleaseTrainId);
					
					// Link to target collection at the same backlog level
					itemToProcess.linkToRTE(targetReleaseTrainId, sourceRelation.getBacklogLevel());
					
					// Also link parent relations to target collection
					if (itemToProcess.getParentRelationMap() != null && 
						itemToProcess.getParentRelationMap().containsKey(sourceReleaseTrainId)) {
						
						List<BaseItemLink> parentRelations = itemToProcess.getParentRelationMap().get(sourceReleaseTrainId);
						if (parentRelations != null && !parentRelations.isEmpty()) {
							// Initialize parent relation map for target collection
							if (itemToProcess.getParentRelationMap() == null) {
								itemToProcess.setParentRelationMap(new HashMap<>());
							}
							itemToProcess.getParentRelationMap().put(targetReleaseTrainId, new ArrayList<>());
							
							// Link all parent relations to target collection
							for (BaseItemLink parentRelation : parentRelations) {
								itemToProcess.linkToParent(targetReleaseTrainId, parentRelation.getBacklogItemId().toString());
							}
						}
					}
					
					// Also link child relations to target collection
					if (itemToProcess.getChildRelationMap() != null && 
						itemToProcess.getChildRelationMap().containsKey(sourceReleaseTrainId)) {
						
						List<BaseItemLink> childRelations = itemToProcess.getChildRelationMap().get(sourceReleaseTrainId);
						if (childRelations != null && !childRelations.isEmpty()) {
							// Initialize child relation map for target collection
							if (itemToProcess.getChildRelationMap() == null) {
								itemToProcess.setChildRelationMap(new HashMap<>());
							}
							itemToProcess.getChildRelationMap().put(targetReleaseTrainId, new ArrayList<>());
							
							// Link all child relations to target collection
							for (BaseItemLink childRelation : childRelations) {
								itemToProcess.linkToChild(targetReleaseTrainId, childRelation.getBacklogItemId().toString());
							}
						}
					}
					
					// Add to processed items list
					processedItems.add(itemToProcess);
					
				} catch (Exception e) {
					LOGGER.error("Error processing item {}: ", itemToProcess.getId(), e);
					// Continue with other items
				}
			}
			
			// Save all processed items
			if (!processedItems.isEmpty()) {
				backlogItemRepository.save(processedItems);
			}
			
			result.put("success", true);
			result.put("item", item);
			result.put("processedItems", processedItems);
			result.put("sourceCollection", sourceReleaseTrain);
			result.put("targetCollection", targetReleaseTrain);
			
		} catch (Exception e) {
			LOGGER.error("Error adding item to collection: ", e);
			result.put("error", true);
			result.put("message", "Error occurred while adding item: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Recursively collect all children in the item hierarchy
	 * @param childIds List of child item IDs to process
	 * @param releaseTrainId Source release train ID
	 * @param collectedItems List to add collected items to
	 */
	private void collectItemHierarchy(List<String> childIds, String releaseTrainId, List<BacklogItem> collectedItems) {
		// Collects descendants level by level, one query per level: an epic E with features F1 and
		// F2, where F1 has story S, gives [F1, F2] then [S].
		try {
			// Get child items from database
			List<BacklogItem> children = backlogItemRepository.findByIdIn(childIds);
			
			if (PropertyValidator.isValid(children)) {
				ArrayList<String> nextLevelChildIds = new ArrayList<>();
				
				for (BacklogItem child : children) {
					// Add child to collected items
					collectedItems.add(child);
					
					// Check if this child has children of its own
					if (child.getChildRelationMap() != null && 
						child.getChildRelationMap().containsKey(releaseTrainId)) {
						
						List<BaseItemLink> childRelations = child.getChildRelationMap().get(releaseTrainId);
						for (BaseItemLink link : childRelations) {
							nextLevelChildIds.add(link.getBacklogItemId().toString());
						}
					} 
				}
				
				// Recursively collect next level children
				if (PropertyValidator.isValid(nextLevelChildIds)) {
					collectItemHierarchy(nextLevelChildIds, releaseTrainId, collectedItems);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error collecting item hierarc", e);
		}
	}

	@Override
	public boolean saveLinksMeta(String id, Map<String, Object> requestBody) throws Exception {
		try {
			// The id argument is matched as the workspace key within the tenant; only fields
			// present are set, and nothing is written when neither is sent.
			String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
			
			Query query = new Query(new Criteria().andOperator(
				Criteria.where("key").is(id),
				Criteria.where("tenant").is(tenant)));
			
			Update update = new Update();
			if (requestBody.containsKey("title")) {
				String title = (String)requestBody.get("title");
				update.set("workspaceLinksTitle", title);
			}
			if (requestBody.containsKey("description")) {
				String description = (String)requestBody.get("description");
				update.set("workspaceLinksDescription", description);
			}
			if (update.getUpdateObject().keySet().size() > 0) {
				mongoTemplate.updateFirst(query, update, WorkSpace.class);	
			}
		} catch(Exception ex) {
			LOGGER.error("Unable to update links meta for key: "+id);
			LOGGER.error(StringUtils.getTraceString(ex));
			throw ex;
		}
		return true;
	}

    @Override
    public List<BacklogItemVO> findBacklogItemsByParentId(String artId, List<String> parentIds, String tenant)
            throws Exception {
        // Non-archived items of the tenant whose parent link in artId points at one of parentIds,
        // read with a projection into BacklogItemVO.
        Query query = new Query();
        query.addCriteria(Criteria.where("archive").is(false));
        query.addCriteria(Criteria.where("tenant").is(tenant));
        query.addCriteria(Criteria.where("parentRelationMap." + artId + ".backlogItemId").in(KendisUtils.getListAsObjectIds2(parentIds)));
        query.fields().include("id");
        query.fields().include("almAccountId");
        query.fields().include("almItemId");
        query.fields().include("almKey");
        query.fields().include("kendisKey");
        query.fields().include("parentRelationMap");
        return mongoTemplate.find(query, BacklogItemVO.class, KendisUtils.dbName(BacklogItem.class));
    }

	@Override
	public HashMap<String, Object> startOrgTrail() throws Exception {

		HashMap<String, Object> response = new HashMap<>();

		// A future expiry means the trial is running; a past expiry, or the started flag without
		// an expiry, means it is over. Otherwise expiry becomes now plus ORG_VIEW_TRIAL_DAYS and
		// the flag is set.
		String cid=UserContextUtil.getUserContext().getCurrentCompanyId();
		Company company=companyRepository.findById(cid);

		if (PropertyValidator.isValid(company))
		{
			
			if(PropertyValidator.isValid(company.getArtExpiryDate()))
			{
				Date current = new Date();
				if(company.getArtExpiryDate().getTime()> current.getTime())
				{
					response.put("success", false);
					response.put("error", "Trial already started");
				}
				else
				{
					response.put("success", false);
					response.put("error", "Trial already expired");
				}	
			}
			else if (company.isArtTrialStarted()) {
				response.put("success", false);
				response.put("error", "Trial already expired");
			}
			else 
			{
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DATE, ORG_VIEW_TRIAL_DAYS);
				Date futureDate = cal.getTime();
				company.setArtExpiryDate(futureDate);
				company.setArtTrialStarted(true);
				companyRepository.save(company);
				response.put("success", true);
			}
		}
		else {
			response.put("success", false);
			response.put("error", "Company not found");
		}
		

		return response;
	}

    @Override
    public Map<String, Object> fetchJiraIssueMeta(AlmAccount almAccount) {
        // Same as the eager overload with eager fetching off.
        Map<String, Object> result = new HashMap<>();
        try {

            result.put("issueTypes", importUtil.retrieveJiraIssueTypes("", almAccount.getUsername(), almAccount.getPassword(), almAccount));
            result.put("issueLinkTypes", almSyncService.retrieveJiraIssueLinkTypesList(almAccount, false));
            result.put("jiraFields", almSyncService.retrieveJiraFieldsJSON(almAccount, false));

            return result;
        } catch (Exception e) {
            throw e;
        }
    }

	public void pushResyncUpdates(String progressType, String syncId, Map data , boolean hasPendingPush) {
		// syncId may carry "<syncId>#<requestId>": "s1#r9" gives syncId s1 and request r9, and the
		// message is then stored as a PushResponse instead of being pushed. Without a request id
		// it goes to the company in data's "cid", or through the single-argument sender when that
		// is absent.
		try {
			String requestId = null;
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}
			String cid = null;
			JSONObject pushJson = new JSONObject();
			JSONObject metaMap = new JSONObject();
			metaMap.put("syncId", syncId);
			metaMap.put("event", progressType);
			pushJson.put("type", "Resync");
			pushJson.put("push", "Self");
			pushJson.put("data", data);
			metaMap.put("releaseTrainId", data.get("releaseTrainId"));
			metaMap.put("isJira", data.get("isJira"));
			cid = (String) data.get("cid");
			pushJson.put("metaMap", metaMap.toString());
			if (!PropertyValidator.isValid(requestId)) {
				if (cid == null) {
					PushSender.sendMsg(pushJson.toString());
				} else {
					PushSender.sendMsg(cid, pushJson.toString());
				}
			} else {
				PushResponse pr = new PushResponse();
				pr.setRequestId(requestId);
				pr.setResponseCompleted(!hasPendingPush);
				pr.setFileReferenceKey(UUID.randomUUID().toString());
				MongoSyncUtils.storeData(pr.getFileReferenceKey(), pushJson.toString(), mongoConfig);
				pr.setContentType("JSON");
				pushResponseRepository.save(pr);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

    public void  onJiraSyncWhbhook(String cid, List<JiraIssue2> issues ,Set<String> jiraIds ,AlmAccount almAccount, String event)   throws Exception {
		// Only event "issuelink_created" turns on parent linking. Given issues are used in a
		// single pass; otherwise the ids are fetched by JQL in pages of two. Statuses are resolved
		// through getKendisStatus here, and there is no type-change handling.
		final boolean linking = "issuelink_created".equals(event);
		int startAt = 0;
		int pageSize = 2;		
		int totalRecord = 0;
		int totalSaved =0;
		boolean alreadyFetched = false;
		final Gson gson = new Gson();
		final Set<String> keys = new HashSet<String>();
		final Set<String>  artIds = new HashSet<String>();
		JiraIssueLinkType linkParent = new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
		final List<BacklogItemVO> backlogVOs = customRepositoryImpl.findBacklogItemsAlmIds(null, jiraIds, null, almAccount.getId(), false, almAccount.getTenant());  
		final ResyncParamsVO webhook = new ResyncParamsVO();
		webhook.isAlmBacklog =true;
		webhook.cid = cid;
		webhook.syncId = null;
		webhook.almConfigurations = new AlmConfigurations();
		webhook.filter  = new JiraFilter();
		webhook.projects = new HashMap<>();
		webhook.backlogSatuses = new HashMap<>();
		webhook.backlogAlmIds = new HashMap<String,String>();
		webhook.backlog = new HashMap<String,BacklogItem>();
		webhook.backlogParentId = new HashMap<String,Map<String,String>>();
		webhook.backlogOldParent = new HashMap<String,Map<String,String>>();
		webhook.isWebhook = true;
		String jql = "ID in ("+ String.join(",",jiraIds)+")";
		if(!PropertyValidator.isValid(backlogVOs))
			return;
		webhook.restBacklogItems();
		Map<String,BacklogItemVO> bMap = new HashMap<String,BacklogItemVO>();
			for(BacklogItemVO vo : backlogVOs) {
			    final String id = vo.getId();
				final Map<String,BaseItemLink> arts = vo.getArtRelationMap();
				if(arts != null) {
					vo.artIds = new HashSet<String>();
					for(String artId : arts.keySet()) {
						artIds.add(artId);
						vo.artIds.add(artId);
						if(webhook.backlogParentId.get(artId) == null) {
							webhook.backlogParentId.put(artId, new HashMap<String,String>());
						}
						if(webhook.backlogOldParent.get(artId) == null) {
							webhook.backlogOldParent.put(artId, new HashMap<String,String>());
						}
					}
				}
				webhook.backlogAlmIds.put(vo.getAlmItemId(), id);
				webhook.backlogAlmIds.put(vo.getAlmKey(), id);
				webhook.backlogAlmIds.put(id, vo.getAlmItemId());
				webhook.backlogAlmIds.put(id+"_key", vo.getAlmKey());
				bMap.put(vo.getAlmItemId(), vo);
			}
		if(!PropertyValidator.isValid(artIds))
		  return;	
		almSyncService.setupMetaForResync(webhook, almAccount);
		setLevelMeta(artIds, webhook,null);
		if(PropertyValidator.isValid(issues)) {
			alreadyFetched = true;
			totalRecord = issues.size();
		}
		List<Status> statuses = null;
		boolean anyData = false;
		boolean isLast =false;
		final boolean isCloud = almAccount.cloud();
		String nextPageToken = null;
		// With issues given, the loop runs once; otherwise each pass fetches a page and ended
		// decides the last one, cloud accounts counting totalRecord from page sizes.
		do {
			JiraSearch2 result = null;
			if(alreadyFetched) {
				isLast = true;
				startAt = totalRecord;
			}else {
				result = importUtil.retrievePagedJiraDataAgainstFilter2( almAccount.getUrl(), jql, 
						almAccount.getUsername(), almAccount.getPassword(), nextPageToken,  startAt, pageSize, gson, webhook.fields,almAccount);
				nextPageToken = result.getNextPageToken();
				if(!isCloud) {
					startAt +=  pageSize;
					if(result.getTotal() !=null )
						totalRecord = result.getTotal();
				}
				isLast = result.ended(isCloud,startAt,totalRecord);
			}
			boolean parseIssues = false;
			if(PropertyValidator.isValid(result) && PropertyValidator.isValid(result.getIssues())) {
				issues = result.getIssues();
				parseIssues = true;
				if(isCloud) {
					startAt +=  pageSize;
					if(issues != null) {
						totalRecord += issues.size() ;
					}
				}
			}else {
				if(alreadyFetched) {
					parseIssues = true;
				}
			}
			if(PropertyValidator.isValid(Boolean.valueOf(parseIssues)) && issues != null) {
				for(JiraIssue2 issue : issues) {	
					final BacklogItemVO vo = bMap.get(issue.getId());
					webhook.putBacklogItem(vo == null ? null : vo.getId(), issue, webhook.parentLevel, almAccount, customRepositoryImpl);
					anyData = true;
					BacklogItem item = webhook.getBacklogItem(issue.getId());
					Status status = getKendisStatus(issue, webhook);
					if(status != null) {
						item.setStatus(status);
						if(statuses == null)
							statuses = new ArrayList<Status>();
						statuses.add(status);
					}
					// For each collection level whose mapping includes the issue type, a parent is
					// searched with the previous level's link types; the last known candidate wins
					// as in the other webhook method.
					if(linking) {
					   for(String artId : artIds) {
						List<Integer> nums = (List<Integer>)webhook.levelMeta.get(artId + "levels");
						if(nums == null )
							continue;
						for(Integer level : nums) {
							final Integer prevL = (Integer)webhook.levelMeta.get(artId + level +"_prev");
							final AlmHierarchyLevelMapping m = (AlmHierarchyLevelMapping)webhook.levelMeta.get(artId + level);
							final AlmHierarchyLevelMapping mm = (AlmHierarchyLevelMapping)webhook.levelMeta.get(artId + prevL);
							if(m.hasIssueType(issue.issueTypeId())  && mm !=null && mm !=null &&
									PropertyValidator.isValid(mm.getLinkTypes())) {
								List<BacklogMappingLinks> parentLinkMappings = new ArrayList<>();
								parentLinkMappings.add(new BacklogMappingLinks(mm.getLinkTypes(),mm.getJiraIssueTypes()));
								final String projectKey = issue.projectKey();
								List<String> parentId = webhook.processForParent(projectKey,issue.getFields(), issue.issuelinks(), parentLinkMappings,null);
								if(parentId != null && parentId.size() >0 ) {
								  item.linkToRTE(artId, level).setTenant(almAccount.getTenant());
								  if(vo != null) {
									  if(vo.artIds == null)
										  vo.artIds = new HashSet<String>();
									  vo.artIds.add(artId);
								  }
								  webhook.backlogParentId.get(artId).put(issue.getId(), parentId.get(0));
								  for(String pid : parentId) {
									  if(bMap.get(pid) !=null) {
										   webhook.backlogParentId.get(artId).put(issue.getId(),pid);
									   }
								   }
								  break;
								}
							}						
						}
					  }
					}
					keys.add(issue.getKey());
					totalSaved++;
				}
			}
		 } while(!isLast);
		final HashMap<String,Object> push = webhook.pushData(keys,artIds);
		if(anyData) {
			customRepositoryImpl.savePartialBacklog(null, artIds, webhook.parentLevel, null, Integer.valueOf(totalSaved), Integer.valueOf(totalRecord), backlogVOs, keys, webhook, almAccount);			
			if(linking) {
				for(String artId : artIds) {
					webhook.releaseTrainId = artId;
					if(linking) {
					   customRepositoryImpl.savePartialParentChildInBacklog(webhook,almAccount.getTenant());
					}
				}
			}
			// releaseTrainId is set to the literal "isJira" before statuses are saved.
			webhook.releaseTrainId="isJira";
			if(PropertyValidator.isValid(statuses)) {
				final Map<String,Status> statusMap = webhook.convertStatusListToMap(statuses, webhook.almConfigurations.getAlmAccount().getId(), null);
				push.put("releaseTrainId", webhook.releaseTrainId);
				push.put("partialSyncing","update");			
				customRepositoryImpl.savePartialSatusInBacklog(push,webhook,statusMap);
			}
		}
	}

      /**
   * Method is used to get the status record for the project key, issue type id and status id of the issue.
   * If there was no status record available then that request came for a new project, so a new status is created and saved.
   */
  private  Status getKendisStatus(JiraIssue2 jIssue, ResyncParamsVO resyncParams) {
    Status status = null;
    String sid = jIssue.statusId();
    // No status id gives null. Lookup matches project key, issue type, status id, tenant,
    // non-archived and account; a miss creates and saves a status flagged syncRequired. The
    // category id drops ".0", so "2.0" becomes "2".
    if (!PropertyValidator.isValid(sid)) {
      return null;
    }
    AlmAccount alm = resyncParams.almConfigurations.getAlmAccount();
    status = statusRepository.findByJiraProjKeyAndJiraIssueTypeIdAndJiraStatusIdAndTenantAndArchiveAndAlmId(
      jIssue.projectKey(), jIssue.issueTypeId(), sid, alm.getTenant(), false, alm.getId());
    if (status == null) {
      LOGGER.debug("getKendisStatus --> It seems we have pulled a new project. Lets go fetch statuses");
      status = new Status();
      status.setSuspendActivity(true);
      status.setJiraProjKey(jIssue.projectKey());
      status.setJiraIssueTypeId(jIssue.issueTypeId());
      status.setJiraStatusCatId(jIssue.statusCategory("id").replace(".0", ""));
      status.setJiraStatusId(jIssue.statusId());
      status.setTitle(jIssue.status());
      status.setCategory(AlmUtils.getMappedStatusCategory(jIssue.statusCategory("key")));
      status.setSyncRequired(true);
      status.setTenant(alm.getTenant());
      status.setAlmId(alm.getId());
      statusRepository.save(status);
    }
    return status;
  }

      /**
   * Syncs Jira statuses and associated projects.
   */
  public Map<String, Status> syncJiraStatuses(ResyncParamsVO resyncParams, boolean statusOnly) {
    Map<String, Status> statusMap = new HashMap<>();
    Map<String, String> projectMap = new HashMap<>();
    List<Status> jiraStatuses = new ArrayList<>();
    AlmAccount almAccount = resyncParams.almConfigurations.getAlmAccount();
    Set<String> pKeys = resyncParams.projects.keySet();
    // The group id is the account for backlog syncs or the session for board syncs. Known statuses
    // form the map, each project's statuses are fetched and processed, and results are saved 100
    // at a time.
    String groupId = almAccount.getId();
    if (resyncParams.isAlmBacklog) {
      jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndAlmId(pKeys, almAccount.getId()));
    } else {
      groupId = resyncParams.session.getId();
      jiraStatuses.addAll(statusRepository.findByJiraProjKeyInAndSessionId(pKeys, resyncParams.session.getId()));
    }
    statusMap = resyncParams.convertStatusListToMap(jiraStatuses, groupId, projectMap);
    List<Status> statuses = new ArrayList<Status>();

    for (String prjKey : pKeys) {
      List<JiraIssueType> issueTypes = importUtil.retrieveJiraStatuses(prjKey, almAccount.getUrl(),
      almAccount.getUsername(), almAccount.getPassword(), almAccount);
      statuses.addAll(resyncParams.processJiraStatuses(prjKey, almAccount, groupId, statusMap, true,
        issueTypes, statusRepository));
    }

    List<List<Status>> subSetsStatuses = Lists.partition(new ArrayList<>(statuses), 100);
    for (List<Status> subSetStatuses : subSetsStatuses) {
      statusRepository.save(subSetStatuses);
    }

    if (statusOnly) {
      return statusMap;
    }
    // Projects already stored for the backlog are removed from resyncParams.projects and the rest
    // saved, so only new projects are added.
    List<JiraProjectIssueTypes> pList = jiraProjectIssueTypesRepository.findByAlmAccountIdAndJiraProjectKeyInAndFromBacklogIsTrue(almAccount.getId(), pKeys);
    for (JiraProjectIssueTypes jp : pList) {
      resyncParams.projects.remove(jp.getJiraKey());
    }
    jiraProjectIssueTypesRepository.save(resyncParams.projects.values());
    return statusMap;
  }

  public void fetchParentChildData(int direction, String nextLevelJQL, LinkedList<StringBuilder> jqls, ResyncParamsVO syncUtil,
                                   AlmAccount almAccount, AlmHierarchyLevelMapping downLevel, AlmHierarchyLevelMapping upLevel,
                                   StringBuilder upLevelParenIds, Map<String, Object> responseMap) throws Exception {
    // The account argument is replaced by the one in syncUtil.
    almAccount = syncUtil.almConfigurations.getAlmAccount();
    boolean debugMode = Boolean.TRUE.equals(almAccount.isDebug());
    boolean isCloud = almAccount.cloud();
    JiraIssueLinkType epicLink = new JiraIssueLinkType("+1", "", almAccount.getJiraEpicLinkLabel(),
      almAccount.getJiraEpicLinkLabel(), almAccount.getJiraEpicLinkLabel(), "UP");
    Set<JiraField> parentFields = new HashSet<>();
    Set<String> linkedIds = new HashSet<>();
    Set<String> epicIds = new HashSet<>();
    Set<String> parentLinkIds = new HashSet<>();
    Map<String, String> epicKeys = new HashMap<>();
    Map<String, String> ngParentMap = new HashMap<>();
    List<BacklogMappingLinks> childLinkMappings = new ArrayList<BacklogMappingLinks>();
    if (downLevel != null && PropertyValidator.isValid(downLevel.getLinkTypes())) {
      childLinkMappings.add(new BacklogMappingLinks(downLevel.getLinkTypes()));
    }
    List<BacklogMappingLinks> parentLinkMappings = null;
    if (upLevel != null && PropertyValidator.isValid(upLevel.getLinkTypes())) {
      parentLinkMappings = new ArrayList<BacklogMappingLinks>();
      parentLinkMappings.add(new BacklogMappingLinks(upLevel.getLinkTypes(), upLevel.getJiraIssueTypes()));
      List<JiraIssueLinkType> parentLinks = upLevel.getLinkTypes();
      for (JiraIssueLinkType link : parentLinks) {
        // Custom-field link types are added to the requested fields so parent links held in custom
        // fields come back with each issue.
        if (link.getId().startsWith("customfield_")) {
          syncUtil.fields.add(new JiraField(link.getId(), link.getId(), link.getId()));
        }
      }
    }
    JiraSearch2 result = new JiraSearch2();
    result.setNextPageToken(null);
    // Needs the backlogParentId entry for this collection, which onJiraSync seeds.
    Map<String, String> parentIdsMap = syncUtil.backlogParentId.get(syncUtil.releaseTrainId);
    while (!jqls.isEmpty()) {
      Gson gson = new Gson();
      // Each queued JQL is paged 100 issues at a time until ended.
      String jql = jqls.pop().toString();
      int startAt = 0;
      int pageSize = 100;
      int totalRecord = 0;
      int totalSaved = 0;
      LOGGER.debug("jql at  ART [" + syncUtil.releaseTrainId + "] level " + syncUtil.parentLevel + " : " + jql);

      do {

        result = importUtil.retrievePagedJiraDataAgainstFilter2(almAccount.getUrl(), jql,
                almAccount.getUsername(), almAccount.getPassword(), result.getNextPageToken(), startAt,
                pageSize, gson, syncUtil.fields, almAccount);

        if (!isCloud) {
          startAt += pageSize;
          if (result.getTotal() != null) {

            totalRecord = result.getTotal();
          }
        }
        // Warnings with no issues set "error" and "validate", which fetchJiraItems acts on.
        if (PropertyValidator.isValid(result) && !PropertyValidator.isValid(result.getIssues()) &&
          PropertyValidator.isValid(result.getWarningMessages())) {
          responseMap.put("error", true);
          responseMap.put("validate", true);
          if (syncUtil.syncId != null) {
            KendisUtils.onResyncError(syncUtil.syncId, null, gson.toJson(result), syncUtil.getBoardId(), pushResponseRepository);
          }
        }

        List<JiraIssue2> jIssues2 = result.getIssues();
        Set<String> keys = new HashSet<>();
        if (jIssues2 != null) {
          syncUtil.restBacklogItems();
          for (JiraIssue2 jiraIssue : jIssues2) {
            StringBuilder logs = null;
            if (debugMode) {
              logs = new StringBuilder();
              logs.append("\n[" + jiraIssue.getKey() + "] child links started.......................................");
            }
            syncUtil.putBacklogItem(null, jiraIssue, syncUtil.parentLevel, almAccount, customRepositoryImpl);
            keys.add(jiraIssue.getKey());
            totalSaved++;
            String projectKey = jiraIssue.projectKey();
            if (syncUtil.parentLevel != null) {
              syncUtil.processForChildren(jiraIssue.getKey(), jiraIssue.getId(), projectKey, jiraIssue.issuelinks(), almAccount, epicLink,
                childLinkMappings, epicIds, linkedIds, parentLinkIds, parentFields, null, ngParentMap, epicKeys, logs, importUtil);
            }
            if (parentLinkMappings != null) {
              List<String> parentId = syncUtil.processForParent(projectKey, jiraIssue.getFields(),
                jiraIssue.issuelinks(), parentLinkMappings, null);
              if (parentId != null && parentId.size() > 0 && PropertyValidator.isValid(parentId.get(0))) {
                // Only the first parent id is kept per issue; parent ids are also appended to
                // upLevelParenIds, giving "101,205".
                if (parentIdsMap.get(jiraIssue.getId()) == null) {
                  parentIdsMap.put(jiraIssue.getId(), parentId.get(0));
                }
                if (upLevelParenIds != null && upLevel != null) {
                  if (upLevelParenIds.length() > 0) {
                    upLevelParenIds.append(",");
                  }
                  upLevelParenIds.append(parentId.get(0));
                }
              }
            }
            if (debugMode) {
              logs.append("\n[" + jiraIssue.getKey() + "] child links ended.......................................");
              LOGGER.debug("\n" + logs.toString());
            }
          }
          LOGGER.debug("resoponse fetched at ART level " + syncUtil.parentLevel + " : " + keys.toString());
          // Each page is saved with the direction of this call.
          customRepositoryImpl.savePartialBacklog(direction, null, syncUtil.parentLevel, null, totalSaved, totalRecord, null, keys, syncUtil, almAccount);
        }

      } while (!result.ended(isCloud, startAt, totalRecord));
    }

    //set query for children
    syncUtil.setChildQueries(nextLevelJQL, jqls, epicIds, linkedIds, parentLinkIds, parentFields);
  }
}
