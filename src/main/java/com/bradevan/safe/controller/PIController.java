package com.bradevan.safe.controller;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSResponse;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.IssueTypeRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemLinkRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.ItemLogRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.ItemSyncMapperRepository;
import com.bradevan.safe.persistence.repository.ItemTypeRepository;
import com.bradevan.safe.persistence.repository.JiraFieldRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
import com.bradevan.safe.persistence.repository.ServerCacheRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.SolutionBoardRepository;
import com.bradevan.safe.persistence.repository.SprintRepository;
import com.bradevan.safe.persistence.repository.StateCategoryRepository;
import com.bradevan.safe.persistence.repository.StateRepository;
import com.bradevan.safe.persistence.repository.StateSchemeRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.TFSFilterRepository;
import com.bradevan.safe.persistence.repository.TFSPreferencesRepository;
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
import com.bradevan.safe.service.BatchService;
import com.bradevan.safe.service.CreateBoardService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.JiraChildFreshenService;
import com.bradevan.safe.service.JiraSmartFreshenService;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.ObjectiveService;
import com.bradevan.safe.service.PIServiceImpl;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.RTItemFetchService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.StateChangeService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.TfsChildFreshenService;
import com.bradevan.safe.service.TfsSmartFreshenService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemJiraFieldMap;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.PushResponse;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.utils.KendisUtils;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bradevan.safe.alm.jira.bo.JiraField;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.MongoSyncUtils;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import com.google.common.collect.Sets;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.enums.EnumRTModules;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.ItemSyncMapper;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.TeamSprintDependencyLimit;
import com.bradevan.safe.persistence.entity.TeamSprintVelocity;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.utils.AlmUtils;
import java.time.Duration;
import java.time.Instant;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import com.bradevan.safe.alm.tfs.TFSMeta;
import com.bradevan.safe.dto.ChildFreshenSummaryDTO;
import com.bradevan.safe.dto.FreshenSummaryDTO;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmError;
import com.bradevan.safe.persistence.entity.AzureOAuthToken;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.vos.DragDropItemView;
import java.util.Collections;
import javax.servlet.http.HttpServletRequest;
import org.springframework.web.bind.annotation.RequestParam;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.bradevan.safe.alm.tfs.TFSTeamMapping;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.google.gson.GsonBuilder;
import com.bradevan.safe.strategy.PushInclusionStrategy;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.PushSender;
import com.mongodb.util.JSON;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.TFSPreferences;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import org.json.JSONArray;
import com.bradevan.safe.alm.tfs.TFSFilter;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import java.util.stream.Collectors;
import com.google.common.collect.Lists;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseEntity;
import java.util.LinkedHashMap;
import com.bradevan.safe.alm.tfs.TFSBacklogMappingLinks;
import com.google.gson.internal.LinkedTreeMap;
import com.bradevan.safe.alm.jira.TFSIterationFilter;
import com.bradevan.safe.persistence.entity.Sprint;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.alm.jira.JiraUtils;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import com.bradevan.safe.persistence.entity.ItemLog;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TimeZone;
import com.fasterxml.jackson.core.type.TypeReference;
import com.bradevan.safe.persistence.entity.BoardTeam;
import com.bradevan.safe.persistence.entity.FieldMapping;
import org.apache.commons.lang3.ArrayUtils;
import com.bradevan.safe.persistence.entity.BoardSprints;
import com.bradevan.safe.persistence.entity.PiContainerCapacity;
import com.bradevan.safe.persistence.entity.PiTeamCapacity;
import com.bradevan.safe.persistence.entity.PiUserCapacity;
import java.util.Comparator;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BoardFilter;
import java.util.regex.Pattern;
import com.bradevan.safe.dto.PiItemsRequestDTO;
import com.bradevan.safe.persistence.entity.WorkFlow.WorkFlowType;
import com.bradevan.safe.persistence.entity.Item.Actions;
import static com.bradevan.safe.utils.PropertyValidator.isValid;
import org.apache.commons.lang.StringEscapeUtils;

@RequestMapping("/pi")
@RestController
public class PIController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PIController.class);
	
	private static final long FRESHEN_OVERRIDE_FLOOR_MS = 10_000L;      // 10 seconds
	private static final long FRESHEN_OVERRIDE_CEIL_MS = 86_400_000L;    // 1 day

	private static final int MAX_KNOWN_CHILD_KEYS = 5000;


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
    private PiUserCapacityRepository piUserCapacityRepository;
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
    private JiraSmartFreshenService jiraSmartFreshenService;
    @Autowired
    private TfsSmartFreshenService tfsSmartFreshenService;
    @Autowired
    private TfsChildFreshenService tfsChildFreshenService;
    @Autowired
    private JiraChildFreshenService jiraChildFreshenService;
    @Autowired
    private TeamContainerRepository teamContainerRepository;
    @Autowired
    private TeamSprintDependencyLimitRepository teamSprintDependencyLimitRepository;
    @Autowired
    private SprintRepository sprintRepository;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private PlanService planService;
    @Autowired
    private PushResponseRepository pushResponseRepository;
    @Autowired
    private ItemLogRepository itemLogRepository;
    @Autowired
    private RiskRegisterRepository riskRegisterRepository;
    @Autowired
    private ReleaseTrainService releaseTrainService;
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
    private AuditLogRepository auditLogRepository;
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
    private NotificationRepository notificationRepository;
    @Autowired
    private ItemJiraDependencyRepository itemJiraDependencyRepository;
    @Autowired
    private TFSUtils tfsUtils;
    @Autowired
    private TFSservice tfSservice;
    @Autowired
    private TFSProjectRepository tfsProjectRepository;
    @Autowired
    private TFSPreferencesRepository tfsPreferencesRepository;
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

    @Autowired private PiJourneyService                  piJourneyService;
    @Autowired private PiJourneyBoardService             piJourneyBoardService;

    @Autowired
    private ExternalEntitiesService externalEntitiesService;
    @Autowired
    private SolutionBoardRepository solutionBoardRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private ItemLinkTypeRepository itemLinkTypeRepository;
    @Autowired
    private PiAgendaRepository piAgendaRepository;
    @Autowired
    private PiTeamCapacityRepository piTeamCapacityRepository;
    @Autowired
    private ObjectiveService objectiveService;
    @Autowired
    private BatchService batchService;
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    private RTItemFetchService rtItemFetchService;
    @Autowired
    private CustomFieldService customFieldService;
    @Autowired
    private StateChangeService stateChangeService;
    @Autowired
    private PIServiceImpl piService;

    @Autowired private CreateBoardService createBoardService;
    @Autowired
    private BaseItemRepository baseItemRepository;

    @Autowired
    private BaseItemLinkRepository baseItemLinkRepository;



    protected Item savedItem=null;

    protected Item item=null;
	
	
	@RequestMapping("/hit-tfs")
	@ResponseBody
	public ResponseEntity<Object> hitTfs(@RequestBody Map<String,Object> request){
		
		HashMap<String,Object> responseJson=new HashMap<String,Object>();
		
		String methodType=(String) request.get("method");
		String almId=(String) request.get("almAccountId");
		String url=(String) request.get("url");
		String body=(String) request.get("body");
		
		try {
			if(PropertyValidator.isValid(methodType) && PropertyValidator.isValid(almId)) {
				AlmAccount almAccount=almAccountRepository.findById(almId);
				if(methodType.equals("post")) {
					try {
						TFSResponse response=tfsUtils.postRequest(url, body,almAccount);
						if(PropertyValidator.isValid(response)) {
							responseJson.put("response", response.getContent());
						}
					}catch(BradevanJiraException vje) {
						responseJson.put("error", vje);
					}
				}else if(methodType.equals("get")) {
					try {
						String response=tfsUtils.getRequest(url,almAccount);
						if(PropertyValidator.isValid(response)) {
							responseJson.put("response", response);
						}
					}catch(BradevanJiraException vje) {
						responseJson.put("error", vje);
					}
					
				}
			}
		}catch(Exception e) {
			String err=StringUtils.getTraceString(e);
			LOGGER.error(err);
			responseJson.put("kendisError", e);
		}
		
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	
	@RequestMapping("/hit-tfs-complete-url")
	@ResponseBody
	public ResponseEntity<Object> hitTfsUri(@RequestBody Map<String,Object> request){
		
		HashMap<String,Object> responseJson=new HashMap<String,Object>();
		
		String methodType=(String) request.get("method");
		String almId=(String) request.get("almAccountId");
		String url=(String) request.get("url");
		String body=(String) request.get("body");
		
		try {
			if(PropertyValidator.isValid(methodType) && PropertyValidator.isValid(almId)) {
				AlmAccount almAccount=almAccountRepository.findById(almId);
				// the complete URL must stay on the account's own server
				if(almAccount!=null) {
					URI target=new URI(url), own=new URI(almAccount.getUrl());
					if(!own.getHost().equalsIgnoreCase(target.getHost()) || own.getPort()!=target.getPort() || !own.getScheme().equalsIgnoreCase(target.getScheme())) {
						return new ResponseEntity<>(HttpStatus.FORBIDDEN);
					}
				}
				if(methodType.equals("post")) {
					try {
						TFSResponse response=tfsUtils.postRequestWithCompleteUrl(url, body,almAccount);
						if(PropertyValidator.isValid(response)) {
							responseJson.put("response", response.getContent());
						}
					}catch(BradevanJiraException vje) {
						responseJson.put("error", vje);
					}
				}else if(methodType.equals("get")) {
					try {
						String response=tfsUtils.getRequestWithCompleteUrl(url,almAccount);
						if(PropertyValidator.isValid(response)) {
							responseJson.put("response", response);
						}
					}catch(BradevanJiraException vje) {
						responseJson.put("error", vje);
					}
					
				}
			}
		}catch(Exception e) {
			String err=StringUtils.getTraceString(e);
			LOGGER.error(err);
			responseJson.put("kendisError", e);
		}
		
		return new ResponseEntity<>(responseJson,HttpStatus.OK);
	}

	
	private StateScheme getDefaultStateScheme() {
		return stateSchemeRepository.findByIsDefaultIsTrue();
	}


		/**
		 * Builds an Item from a raw document using the lookups that buildItemsQuery put in
		 * metaPlaceHolder. It also appends any unseen status, item link and Jira link ids to the
		 * shared lists for a later batch fetch.
		 */
		private Item createItemForReport(DBObject vo, Map<String, Object> metaPlaceHolder) {
			 ArrayList<String> itemLinks = (ArrayList)metaPlaceHolder.get("itemLinks");
			 ArrayList<String> jiraLinks = (ArrayList)metaPlaceHolder.get("jiraLinks");
			 ArrayList<Object> allStatuses =  (ArrayList)metaPlaceHolder.get("allStatuses");
			 HashMap<String, Team> teamMapById = (HashMap)metaPlaceHolder.get("teamMapById");
			 HashMap<String, String> statusMapById = (HashMap)metaPlaceHolder.get("statusMapById");
			 HashMap<String, String> itemLinkMapById = (HashMap)metaPlaceHolder.get("itemLinkMapById");
			 HashMap<String, String> jiraLinkMapById = (HashMap)metaPlaceHolder.get("jiraLinkMapById");
			 HashMap<String, Container> containerMapById = (HashMap)metaPlaceHolder.get("containerMapById");
			 HashMap<String, IssueType> issueTypeMapById = (HashMap)metaPlaceHolder.get("issueTypeMapById");
			 Collection<ItemJiraFieldMap> configFields = (Collection<ItemJiraFieldMap>) metaPlaceHolder.get("configFields");
			 Item parent = null;
			 DBRef parentRef = (DBRef) vo.get("parent");
			 if (PropertyValidator.isValid(parentRef)) {
				parent = new Item(String.valueOf(parentRef.getId()));
			 }
			 Status status = new Status();
			 DBRef statusRef = (DBRef) vo.get("status");
			 if (statusRef != null && statusRef.getId() != null) {
				 String statusId = String.valueOf(statusRef.getId());
				 status.setId(statusId);
				 // statusMapById serves as a seen-set, so allStatuses gets each status once. The
				 // raw id is stored rather than its string form, so the list can go straight into
				 // an $in query.
				 if (statusMapById.get(statusId) == null) {
					 statusMapById.put(statusId, statusId);
					 allStatuses.add(statusRef.getId());	
				 }			
			 }
			 IssueType issueType = null;
			 DBRef issueTypeRef = (DBRef) vo.get("issueType");
			 if (PropertyValidator.isValid(issueTypeRef)) {
				 String issueTypeId = String.valueOf(issueTypeRef.getId());
				 issueType = issueTypeMapById.get(issueTypeId);
			 }
			 ArrayList<ItemLink> _itemLinks = new ArrayList<ItemLink>();
			 List<DBRef> itemLinksRef =  (List)vo.get("itemLinks");
			 if (PropertyValidator.isValid(itemLinksRef)) {
				itemLinksRef.forEach((linkRef) -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemLink link = new ItemLink();
					link.setId(linkId);
					if (itemLinkMapById.get(linkId) == null) {
						itemLinkMapById.put(linkId, linkId);
						itemLinks.add(linkId);					
					}
					_itemLinks.add(link);
				 });
			 }
			 ArrayList<ItemJiraDependency> _jiraLinks = new ArrayList<ItemJiraDependency>();
			 List<DBRef> jiraLinksRef =  (List)vo.get("jiraDependencies");
			 if (PropertyValidator.isValid(jiraLinksRef)) {
				jiraLinksRef.forEach((linkRef) -> {
					String linkId = String.valueOf(linkRef.getId());
					ItemJiraDependency link = new ItemJiraDependency();
					link.setId(linkId);
					if (jiraLinkMapById.get(linkId) == null) {
						jiraLinkMapById.put(linkId, linkId);
						jiraLinks.add(linkId);					
					}
					_jiraLinks.add(link);
				 });
			 }
			 List<DBRef> teamContainersRef = (List)vo.get("teamContainers");
			 ArrayList<TeamContainer> teamContainers =  new ArrayList<TeamContainer>();
			 if (PropertyValidator.isValid(teamContainersRef)) {
				// One database query runs per team-container ref. A ref is kept only if its team
				// and container are both among the board's teams and containers.
				for (int i=0; i < teamContainersRef.size(); i++) {
					DBRef tcRef = teamContainersRef.get(i);
					Query query = new Query();
					query.addCriteria(Criteria.where("_id").is(tcRef.getId()));
					DBCursor  dbCursorDomain = customRepositoryImpl.getMongoTemplate().getCollection("teamContainer").find(query.getQueryObject());
					if (dbCursorDomain.hasNext()) {
						DBObject tcObject = dbCursorDomain.next();
						DBRef teamRef = (DBRef)tcObject.get("team");
						DBRef containerRef = (DBRef)tcObject.get("container");
						Double sequence = (Double)tcObject.get("sequence");
						if (PropertyValidator.isValid(teamRef) && PropertyValidator.isValid(containerRef)) {	
							Team team = teamMapById.get(String.valueOf(teamRef.getId()));
							Container container= containerMapById.get(String.valueOf(containerRef.getId()));
							if (PropertyValidator.isValid(team)  && PropertyValidator.isValid(container)) {	
								TeamContainer teamContainer = new TeamContainer();
								teamContainer.setId(String.valueOf(tcObject.get("_id")));
								teamContainer.setOriginItemId((String)tcObject.get("originItemId"));
								teamContainer.setTeam(team);
								teamContainer.setContainer(container);
								teamContainer.setSequence(sequence);
								if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && 
									 PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
									teamContainers.add(teamContainer);	
								}
							}				
						}	
				   }
				}
			 }
			 ArrayList<JiraIssueLinkType> _jiraLinkTypes = new ArrayList<JiraIssueLinkType>();
			 List<DBObject> jiraLinkTypesRef =  (List)vo.get("linkTypes");
			 if (PropertyValidator.isValid(jiraLinkTypesRef)) {
				jiraLinkTypesRef.forEach((linkRef) -> {
					JiraIssueLinkType link = new JiraIssueLinkType(linkRef);
					_jiraLinkTypes.add(link);
				 });
			 }
			 Item item  =  new Item(vo,  null, status, issueType, parent, _itemLinks, _jiraLinks, teamContainers, _jiraLinkTypes);		
			 DBRef userRef  = (DBRef)vo.get("fetchedBy");
			 if (userRef != null) {
				    item.setFetchedBy(new User(String.valueOf(userRef.getId())));
			 }
			 // Features start with an empty child list, and getBoardItems1 swaps in the shared
			 // list it fills.
			 if (item.getType().equals(Item.FEATURE)) {
				 item.setSubItems(new ArrayList<>());
			     if (PropertyValidator.isValid(item.getJiraFieldByKey())) {   
			    		 item.putCustomeValuesAsText(item.getJiraFieldByKey(),configFields, null);
			     }
			 }
			 return item;
		 }

		 /**
		  * Returns one query, or two when "tcMap" is present, and fills metaPlaceHolder with the
		  * lookups createItemForReport needs. Every team id must be a valid ObjectId, or new
		  * ObjectId throws.
		  */
		 private List<Query> buildItemsQuery(String sessionBoardId, String tenant, Map<String, Object> metaPlaceHolder) throws Exception {
			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			List<ObjectId> tids = new ArrayList<ObjectId>();
			List<Object> sids =  new ArrayList<Object>();
			List<String> tcIds = new ArrayList<String>();
			Map<String, Object> teamMapById = new HashMap<String, Object>();
			Map<String, Object> containerMapById = new HashMap<String, Object>();
			Map<String, Object> tcMap = null;
			List<Container> containers = sessionBoard.getContainers();
			List<Team> teams = sessionBoard.getTeams();
			containers.forEach(container -> {
				containerMapById.put(container.getId(), container);
				// Container ids that are not ObjectIds are kept as strings, so either stored form
				// can match.
				if (ObjectId.isValid(container.getId())) {
					sids.add(new ObjectId(container.getId()));	
				}
				else {
					sids.add(container.getId());
				}
			});
			teams.forEach(team -> {
				teamMapById.put(team.getId(), team);
				tids.add(new ObjectId(team.getId()));
			});		
			List<Query> queries = new ArrayList<Query>();
			Query query1 = new Query();
			query1.addCriteria(Criteria.where("archive").is(false));
			query1.addCriteria(Criteria.where("tenant").is(tenant));
			query1.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
			// The mere presence of "tcMap" selects the two-query mode, and the flag value is
			// replaced by the real map further down.
			boolean tcFlag = metaPlaceHolder.containsKey("tcMap");
			if (tcFlag) {
				// tcIds is empty here, and only this call can supply the ids used in both criteria
				// below.
				tcMap = customRepositoryImpl.findTeamContainers(tcIds, tids, sids, teamMapById, containerMapById);
						List<ObjectId> ids = KendisUtils.getListAsObjectIds(tcIds);
				Criteria inner = new Criteria();
				// Query one matches items in any team container of this board, and every Feature.
				// Query two matches user stories in none of them. Callers pick by index, so index
				// 0 must stay the first query and index 1 the second.
				inner.orOperator(Criteria.where("teamContainers.$id").in(ids), Criteria.where("type").is(Item.Type.Feature.name()));
				query1.addCriteria(inner);
				query1.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query1);
				Query query2 = new Query();
				query2.addCriteria(Criteria.where("archive").is(false));
				query2.addCriteria(Criteria.where("tenant").is(tenant));
				query2.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
				query2.addCriteria(Criteria.where("teamContainers.$id").nin(ids));
				query2.addCriteria(Criteria.where("type").is(Item.Type.UserStory.name()));
				query2.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query2);
			}
			else {
				query1.with(new Sort(Sort.Direction.ASC, "sequence"));
				queries.add(query1);
			}
			List<IssueType> issueTypes  = issueTypeRepository.findAll();
			HashMap<String, IssueType> issueTypeMapById= new HashMap<String, IssueType>();
			issueTypes.forEach((issueType) -> {
				 issueTypeMapById.put(issueType.getId(), issueType);
			 });
			ArrayList<Object> allStatuses =  new ArrayList<Object>();
			HashMap<String, String> statusMapById = new HashMap<String, String>();
			ArrayList<String> itemLinks = new ArrayList<String>();
			HashMap<String, String> itemLinkMapById = new HashMap<String, String>();
			ArrayList<String> jiraLinks = new ArrayList<String>();
			HashMap<String, String> jiraLinkMapById = new HashMap<String, String>();
			Collection<ItemJiraFieldMap> configFields = getItemJiraFieldMap(sessionBoard.getSession());
			metaPlaceHolder.put("issueTypeMapById", issueTypeMapById);
			metaPlaceHolder.put("allStatuses", allStatuses);	
			metaPlaceHolder.put("statusMapById", statusMapById);
			metaPlaceHolder.put("itemLinks", itemLinks);	
			metaPlaceHolder.put("itemLinkMapById", itemLinkMapById);
			metaPlaceHolder.put("jiraLinks", jiraLinks);	
			metaPlaceHolder.put("jiraLinkMapById", jiraLinkMapById);	
			metaPlaceHolder.put("configFields", configFields);	
			// teamMapById and containerMapById are filled only if the caller set the key to
			// Boolean.TRUE beforehand, and the flag is replaced by the map. Otherwise the key
			// stays absent and createItemForReport gets null for it.
			if (Boolean.TRUE.equals(metaPlaceHolder.get("teamMapById"))) {
				metaPlaceHolder.put("teamMapById", teamMapById);
			}
			if (Boolean.TRUE.equals(metaPlaceHolder.get("containerMapById"))) {
				metaPlaceHolder.put("containerMapById", containerMapById);
			}
			if (tcFlag) {
				metaPlaceHolder.put("tcMap", tcMap);
			}
			metaPlaceHolder.put("preItemsQuery", true);
			return queries;    
		}

		/**
		 * Batch-loads the links and statuses whose ids were gathered while items were built, then
		 * replaces metaPlaceHolder with id-keyed maps of them.
		 */
		private void postItemQuery(String tenant, Map<String, Object> metaPlaceHolder) {
			LOGGER.debug("fetching linked db refs of status and links after items query");
			Map<String, ItemLink> _itemLinksMap = new HashMap<String, ItemLink>();
			Map<String, ItemJiraDependency> _jiraLinksMap = new HashMap<String, ItemJiraDependency>();
			Map<String, Status> _statusesMap = new HashMap<String, Status>();
		    List<ItemLink> _itemLinks = itemLinkRepository.findByIdIn((List)metaPlaceHolder.get("itemLinks"));		
		    List<ItemJiraDependency> _jiraLinks = itemJiraDependencyRepository.findByIdIn((List)metaPlaceHolder.get("jiraLinks"));
		    Query query = new Query();
		    query.addCriteria(Criteria.where("archive").is(false));
		    query.addCriteria(Criteria.where("tenant").is(tenant));
		    // The ids in allStatuses are raw ids, so they match _id without conversion.
		    query.addCriteria(Criteria.where("_id").in((List)metaPlaceHolder.get("allStatuses")));
		    DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("status").find(query.getQueryObject());
		    List<DBObject>	_statusesRaw =   dbCursorPrefix.toArray();
			dbCursorPrefix.close();
		    ArrayList<Status> _statuses =  new ArrayList<Status>();
			if (PropertyValidator.isValid(_statusesRaw)) {
				_statusesRaw.forEach((vo) -> {
					_statuses.add(new Status(vo));
				});
			}
			if (PropertyValidator.isValid(_itemLinks))
				_itemLinks.forEach(item -> {
					ItemLink link =_itemLinksMap.put(item.getId(), item);
				});
			if (PropertyValidator.isValid(_jiraLinks))
				_jiraLinks.forEach(item -> {
					ItemJiraDependency dependency  =_jiraLinksMap.put(item.getId(), item);
				});
			if (PropertyValidator.isValid(_statuses)) {
				_statuses.forEach(item -> {
					item.setWorkFlow(null);
					item.setWorkFlowItemType(null);
					_statusesMap.put(item.getId(), item);
				});	
			}
			// Clearing drops every key that createItemForReport reads, so this must run only after
			// all items are built.
			metaPlaceHolder.clear();
			metaPlaceHolder.put("_itemLinksMap", _itemLinksMap);
			metaPlaceHolder.put("_jiraLinksMap", _jiraLinksMap);
			metaPlaceHolder.put("_statusesMap", _statusesMap);
			metaPlaceHolder.put("postItemQuery", true);
		}

		/**
		 * Returns only Feature items under "items", with their children attached through subItems.
		 * Any failure is logged and yields null.
		 */
		@SuppressWarnings("rawtypes")
		public HashMap<String, Object> getBoardItems1(String sessionBoardId, String sortOpt) {
		    try {
			    HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
               List<Item> parentItems = null;
               List<Item>  _boardItems = null;
               Map<String, ArrayList<Item>> childItemsByParentId = null;
               // Opts in to the team and container maps so team-container refs can be resolved.
               metaPlaceHolder.put("teamMapById", true);
               metaPlaceHolder.put("containerMapById", true);
               parentItems = new ArrayList<Item>();
               _boardItems = new ArrayList<Item>();
       		    childItemsByParentId = new HashMap<String, ArrayList<Item>>();
				List<Query> queries = buildItemsQuery(sessionBoardId, tenant, metaPlaceHolder);			
				// sortOpt is parsed as a JSON sort document such as "{'sequence':-1}". Without it,
				// items are sorted by backlogSequence ascending. Only the first query exists in
				// this mode.
				DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(queries.get(0).getQueryObject()).sort((DBObject)BasicDBObject.parse(PropertyValidator.isValid(sortOpt) ? sortOpt : "{'backlogSequence':1}"));
				List<DBObject> allItems = dbCursorPrefix.toArray();
				dbCursorPrefix.close();    		 	
				if (PropertyValidator.isValid(allItems)) {
					for (DBObject vo : allItems) {
						Item item = createItemForReport(vo, metaPlaceHolder);
						_boardItems.add(item);
						if (item.getType().equals(Item.FEATURE)) {
							parentItems.add(item);
							// A child can come before its parent feature in the sort order, so the
							// list may already exist under the parent id. Either order ends with
							// one shared list.
							ArrayList<Item> subItems = childItemsByParentId.get(item.getId());
							if (subItems == null) {
							 subItems = new ArrayList<Item>();
							  childItemsByParentId.put(item.getId(), subItems);						
							}
							item.setSubItems(subItems);
						}
						else {
							// Non-feature items without a parent are never returned, and neither
							// are children whose parent is missing from the board.
							if (item.getParent() != null) {							
								ArrayList<Item> subItems = childItemsByParentId.get(item.getParent().getId());
								if (subItems == null) {
									 subItems = new ArrayList<Item>();
									 childItemsByParentId.put(item.getParent().getId(), subItems);	
								}
								subItems.add(item);
							}
						}			
						DBRef userRef  = (DBRef)vo.get("fetchedBy");
						if (userRef != null) {
							    item.setFetchedBy(new User(String.valueOf(userRef.getId())));
						}
					  }
					}
				if (PropertyValidator.isValid(_boardItems)) {
				   for (Item item: _boardItems) {
					   processItem(item, tenant, metaPlaceHolder);
				   }				
				}
				responseJson.put("items", parentItems);
				return responseJson;
		   }
		   catch(Exception ex) {
			  LOGGER.error(StringUtils.getTraceString(ex));
		   }
			return null;
		  }

		/**
		 * Splits board items into planned and unplanned. With a pollingId both groups are pushed
		 * under that id. Without one, only the group picked by planning is returned.
		 */
		@SuppressWarnings("rawtypes")
		public HashMap<String, Object> getBoardItems2(String sessionBoardId, 
				                                     String sortOpt, String planning, 
				                                     String pollingId) {
		    try {
			    HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Map<String, Object> metaPlaceHolder = new HashMap<String, Object>();
				String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
				List<List<String>> plannedIDs = new ArrayList<List<String>>();
				List<List<String>> unplannedIDs = new ArrayList<List<String>>();
				Map<String, Item> planned = new HashMap<String, Item>();
				Map<String, Item> unplanned = new HashMap<String, Item>();
				metaPlaceHolder.put("tcMap", true);
				List<Query> queries = buildItemsQuery(sessionBoardId, tenant, metaPlaceHolder);	
				Map<String, Object> tcMap =(Map<String, Object>)metaPlaceHolder.get("tcMap");
				Map<String, List> itemTCs = new HashMap<String, List>();
				boolean isPlanned = false;
				if (PropertyValidator.isValid(planning)) {
					// A value starting with "planned" keeps only query one, and any other
					// non-empty value keeps only query two. A null or empty value runs both.
					if (planning.startsWith("planned")) {
						isPlanned = true;
						queries.remove(1);
					}
					else {
						queries.remove(0);
					}			
				}
				for (int i=0; i < queries.size(); i++) {
					DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("item").find(queries.get(i).getQueryObject()).sort((DBObject)BasicDBObject.parse(PropertyValidator.isValid(sortOpt) ? sortOpt : "{'backlogSequence':1}"));
					List<DBObject> allItems = dbCursorPrefix.toArray();
					dbCursorPrefix.close();    		 	
					if (PropertyValidator.isValid(allItems)) {
						for (DBObject vo : allItems) {
							List<DBRef> tcs = (List<DBRef>)vo.get("teamContainers");
							// The team-container refs are nulled before createItemForReport so it
							// skips its per-ref lookup; this method never asks for teamMapById or
							// containerMapById, so that lookup would otherwise read null maps.
							// Team containers are resolved from tcMap instead.
							vo.put("teamContainers", null);
							Item item = createItemForReport(vo, metaPlaceHolder);
							itemTCs.put(item.getId(), parseItemTeamContainers(item.getId(), tcs, tcMap));
							// With planning set to "planned", every item from query one counts as
							// planned, including items with no team container.
							if (PropertyValidator.isValid(itemTCs.get(item.getId())) || isPlanned || Item.Type.Feature.name().equals(item.getType())) {
								planned.put(item.getId(), item);
								// Without a pollingId every id goes into one list. With a
								// pollingId a new list starts whenever the last one holds an even
								// count, giving pairs: ids a,b,c,d,e become [a,b],[c,d],[e].
								if (plannedIDs.size() == 0  || (pollingId != null &&  plannedIDs.size() > 0  &&  plannedIDs.get(plannedIDs.size()-1).size() % 2 == 0)) {
									plannedIDs.add(new ArrayList<String>());
								}
								plannedIDs.get(plannedIDs.size()-1).add(item.getId());
							}
							else {
								unplanned.put(item.getId(), item);
								// Same pairing rule as the planned ids above.
								if (unplannedIDs.size() == 0 || (pollingId != null && unplannedIDs.size() > 0 &&  unplannedIDs.get(unplannedIDs.size()-1).size() % 2 == 0)) {
									unplannedIDs.add(new ArrayList<String>());
								}
								unplannedIDs.get(unplannedIDs.size()-1).add(item.getId());
							}
						  }
						}
					}
				responseJson.put("itemTCs", itemTCs);
				// Saves itemTCs first with false, then pushes both groups, then saves an empty
				// response with true to close the sequence.
				if (pollingId != null) {
					pushResponseRepository.save(new PushResponse(pollingId, responseJson, false));
					pushBoardItems(pollingId, tenant, "planned", plannedIDs, planned, metaPlaceHolder);
					pushBoardItems(pollingId, tenant, "unplanned", unplannedIDs, unplanned, metaPlaceHolder);					
					pushResponseRepository.save(new PushResponse(pollingId, new HashMap<String,Object>() {}, true));	
				}
				else if (isPlanned) {
					pushBoardItems(pollingId, tenant, "planned", plannedIDs, planned, metaPlaceHolder);
					// Without a pollingId there is only one id list, so the first list holds every
					// id.
					responseJson.put("ids", plannedIDs.size() > 0 ? plannedIDs.get(0) : null);
					responseJson.put("items", planned);
				}
				else {
					pushBoardItems(pollingId, tenant, "unplanned", unplannedIDs, unplanned, metaPlaceHolder);
					responseJson.put("ids", unplannedIDs.size() > 0 ? unplannedIDs.get(0) : null);
					responseJson.put("items", unplanned);			
				}				
				return responseJson;
		   }
		   catch(Exception ex) {
			  LOGGER.error(StringUtils.getTraceString(ex));
		   }
			return null;
		  }

    /**
     * Builds Feature (parent) and UserStory (child) criteria from the payload filters, runs the
     * queries once, and returns the page. When polling is non-null, the page is stored under a new
     * key and announced through a PushResponse instead. Any exception is logged and placed under
     * "kendisError".
     */
    public HashMap<String, Object> getBoardItems3(String polling, HashMap<String, Object> payload) {
        boolean completed = false;
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            List<String> sids = new ArrayList<>();
            List<WorkSpace> wids = new ArrayList<>();
            List<ObjectId> bids = new ArrayList<>();

            bids.add(new ObjectId((String) payload.get("boardId")));
            sids.add((String) payload.get("sessionId"));
            wids.add(new WorkSpace((String) payload.get("workSpaceId")));

            List<Session> sessions = sessionRepository.findSessionsByIdInAndWorkSpaceIn(sids, wids);

            // Throws IndexOutOfBoundsException when no session matches the id and workspace. The
            // catch below turns that into a "kendisError" entry.
            Collection<ItemJiraFieldMap> fields = sessions.get(0).combineAdditionalFields(null, null, true, null);
            if (PropertyValidator.isValid(fields)) {
                Set<String> keys = new HashSet<>();
                for (ItemJiraFieldMap field : fields) {
                    keys.add(field.getKey());
                }
                // Keys are joined with "','". For example, {"a","b"} becomes "a','b". Order
                // follows the HashSet, so it is not fixed.
                payload.put("configFieldKeys", String.join("','", keys));
            }

            boolean parentFilterApplied = false;
            boolean childFilterApplied = false;
            boolean isSearchApplied = false;
            List<String> flags = new ArrayList<>();
            String parentFilters = "parentFilters";
            String childFilters = "childFilters";
            Map<String, Object> filters = (Map<String, Object>) payload.get("filters");
            if (!PropertyValidator.isValid(filters)) {
                filters = new HashMap<>();
            }
            // Search tags take precedence. They mark both sides as filtered, and the issueTypes,
            // parentIds, teamIds and containerIds payload keys are then ignored.
            if (DBUtils.applyStandardizedFilters(filters, "searchTags")) {
                isSearchApplied = true;
                parentFilterApplied = true;
                childFilterApplied = true;
            } else {
                if (DBUtils.applyStandardizedFilters(filters, parentFilters)) {
                    parentFilterApplied = true;
                }
                if (DBUtils.applyStandardizedFilters(filters, childFilters)) {
                    childFilterApplied = true;
                }
                if (PropertyValidator.isValid(payload.get("issueTypes"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "issueType", payload.get("issueTypes"));
                }
                if (PropertyValidator.isValid(payload.get("parentIds"))) {
                    DBUtils.mergeFilters(filters, childFilters, "parent", payload.get("parentIds"));
                }
                if (PropertyValidator.isValid(payload.get("teamIds"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "team", payload.get("teamIds"));
                    DBUtils.mergeFilters(filters, childFilters, "team", payload.get("teamIds"));
                }
                if (PropertyValidator.isValid(payload.get("containerIds"))) {
                    DBUtils.mergeFilters(filters, parentFilters, "sprint", payload.get("containerIds"));
                    DBUtils.mergeFilters(filters, childFilters, "sprint", payload.get("containerIds"));
                }
            }
            // Feature and UserStory are always queried. Any payload "types" are added to both the
            // parent and child lists.
            ArrayList<String> pType = new ArrayList<String>() {{
                add(Item.Type.Feature.name());
            }};
            ArrayList<String> cType = new ArrayList<String>() {{
                add(Item.Type.UserStory.name());
            }};
            if (payload.get("types") != null) {
                pType.addAll((ArrayList<String>) payload.get("types"));
                cType.addAll((ArrayList<String>) payload.get("types"));
            }
            Criteria parent = Criteria.where("type").in(pType);
            DBUtils.buildQuery(parent, filters, parentFilters);
            Criteria children = Criteria.where("type").in(cType);
            DBUtils.buildQuery(children, filters, childFilters);

            if (payload.get("parent") != null) {
                flags.add(Item.Type.Feature.name());
            }
            if (payload.get("child") != null) {
                flags.add(Item.Type.UserStory.name());
            }
            // Paging means only one side was requested. If both "parent" and "child" are present,
            // "child" wins and the parent query is dropped.
            boolean pagination = flags.size() != 0;

            if (flags.size() != 0) {
                if (payload.get("child") != null) {
                    parent = null;
                } else if (payload.get("parent") != null) {
                    children = null;
                }
            }

            //pagination logic
            Integer batchSize = 1;
            Integer pageCount = 1;

            for (int i = 0; i < pageCount; i++) {
                HashMap<String, Object> responsePages = new HashMap<>();
                responsePages.put("pageNumber", i + 1);
                responsePages.put("pageCount", pageCount);

                List<DBObject> stories = null;
                List<DBObject> features;

                // Stories are queried first only under a child filter, so their result can decide
                // how the parent criteria are widened or emptied before features are read.
                if (childFilterApplied && children != null) {
                    stories = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(children));

                    if (PropertyValidator.isValid(stories)) {
                        // Feature ids listed in payload "parents" are combined with the parent
                        // criteria. They are OR'd under a search, AND'ed under a plain parent
                        // filter, and otherwise OR'd onto the type criteria.
                        if (parent != null && PropertyValidator.isValid(payload.get("parents"))) {
                            Criteria or = Criteria.where("_id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("parents")));
                            if (parentFilterApplied) {
                                Criteria and = Criteria.where("type").is(Item.Type.Feature.name());
                                if (isSearchApplied) {
                                    and.orOperator(parent, or);
                                } else {
                                    and.andOperator(parent, or);
                                }
                                parent = and;
                            } else {
                                parent.orOperator(or);
                            }
                        }
                    } else if (!parentFilterApplied) {
                        // An empty $in matches no document. Filtered children with no matches and
                        // no parent filter therefore return no features.
                        parent = Criteria.where("_id").in(new ArrayList<ObjectId>()); // return nothing
                    }
                }

                // This flag is set before the feature and story queries run. If either query
                // throws, the request still counts as completed, and the fallback push after the
                // catch block is not sent.
                completed = true;
                responsePages.put("done", completed);

                features = null;
                if (parent != null) {
                    // Excludes features whose issueType id appears in "issueTypesNot".
                    if (PropertyValidator.isValid(payload.get("issueTypesNot"))) {
                        parent = new Criteria().andOperator(parent, Criteria.where("issueType._id").nin(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("issueTypesNot"))));
                    }

                    features = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(parent));
                }

                // Stories are queried here when no child filter ran them earlier, or when a search
                // matched no stories. Under a search with "features" or "parentIds", the search
                // criteria are replaced by all user stories, optionally limited to parentIds.
                if (children != null && (stories == null || (isSearchApplied && stories != null && stories.isEmpty()))) {
                    //search so back filter is added in front filter
                    if (isSearchApplied && (PropertyValidator.isValid(payload.get("features")) || PropertyValidator.isValid(payload.get("parentIds")))) {
                        children = Criteria.where("type").is(Item.Type.UserStory.name());
                        if (PropertyValidator.isValid(payload.get("parentIds"))) {
                            children = new Criteria().andOperator(children, Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("parentIds"))));
                        }
                    }

                    // Without paging, stories are limited to children of the feature ids in
                    // payload "features".
                    if (!pagination && features != null && PropertyValidator.isValid(payload.get("features"))) {
                        children = new Criteria().andOperator(children, Criteria.where("parent.$id").in(KendisUtils.getListAsObjectIds2((Collection<String>) payload.get("features"))));
                    }

                    stories = customRepositoryImpl.findItemsByAggregation(null, bids, payload, false, new Query(children));
                }

                responsePages.put("features", features);
                responsePages.put("stories", stories);

                if (polling != null) {
                    PushResponse pr = new PushResponse();
                    pr.setRequestId(polling);
                    pr.setResponseCompleted(completed);
                    pr.setFileReferenceKey(UUID.randomUUID().toString());
                    // Null fields are omitted from the stored JSON. The PushResponse carries only
                    // the random key under which that JSON is stored.
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    MongoSyncUtils.storeData(pr.getFileReferenceKey(), mapper.writeValueAsString(responsePages), mongoConfig);
                    pr.setContentType("JSON");

                    pushResponseRepository.save(pr);
                } else {
                    responseJson = responsePages;
                }
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
            responseJson.put("kendisError", ex);
        }

        // Lets a polling client see a finished, empty answer when the exception came before
        // completed was set. Without this push, no completed PushResponse would be saved for the
        // request.
        if (polling != null && !completed) {
            PushResponse pr = new PushResponse();
            pr.setRequestId(polling);
            pr.setResponseCompleted(true);
            pr.setFileReferenceKey(UUID.randomUUID().toString());
            responseJson.put("done", true);
            responseJson.put("groups", new ArrayList<>());
            MongoSyncUtils.storeData(pr.getFileReferenceKey(), new Gson().toJson(responseJson), mongoConfig);
            pr.setContentType("JSON");

            pushResponseRepository.save(pr);
        }
        return responseJson;
    }

    /**
     * Returns null for an empty ref list. Refs whose id is absent from tcMap are skipped. A
     * TeamContainer is flattened to a map only when both its team and container have ids. Any
     * other value is added as it is.
     */
    private List<Map<String, Object>> parseItemTeamContainers(String itemId, List<DBRef> refs, Map<String, Object> tcMap) {
        if (PropertyValidator.isValid(refs)) {
            List<Map<String, Object>> teamContainers = new ArrayList<>();
            for (int i = 0; i < refs.size(); i++) {
                DBRef ref = refs.get(i);
                if (PropertyValidator.isValid(ref) && PropertyValidator.isValid(ref.getId())) {
                    Object val = tcMap.get(String.valueOf(ref.getId()));
                    if (val != null) {
                        if (val instanceof TeamContainer) {
                            TeamContainer tc = (TeamContainer) val;
                            if (tc != null) {
                                Team team = tc.getTeam();
                                Container container = tc.getContainer();
                                if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId()) && PropertyValidator.isValid(container) && PropertyValidator.isValid(container.getId())) {
                                    Map<String, Object> o = new HashMap<>();
                                    o.put("id", tc.getId());
                                    o.put("sequence", tc.getSequence());
                                    o.put("originItemId", tc.getOriginItemId());
                                    o.put("duplicateOfId", tc.getDuplicateOfId());
                                    o.put("teamId", tc.getTeam().getId());
                                    o.put("containerId", tc.getContainer().getId());
                                    teamContainers.add(o);
                                }
                            }
                        } else {
                            teamContainers.add((Map<String, Object>) val);
                        }
                    }
                }
            }
            return teamContainers;
        }
        return null;
    }

    /**
     * Replaces the item's status, item links and Jira dependencies with the resolved objects from
     * the metaPlaceHolder maps. Links absent from those maps are dropped. When "preItemsQuery" is
     * present, postItemQuery runs before the maps are read.
     */
    private void processItem(Item item, String tenant, Map<String, Object> metaPlaceHolder) throws Exception {
        if (metaPlaceHolder.containsKey("preItemsQuery")) {
            postItemQuery(tenant, metaPlaceHolder);
        }
        Map<String, ItemLink> _itemLinksMap = (Map<String, ItemLink>) metaPlaceHolder.get("_itemLinksMap");
        Map<String, ItemJiraDependency> _jiraLinksMap = (Map<String, ItemJiraDependency>) metaPlaceHolder.get("_jiraLinksMap");
        Map<String, Status> _statusesMap = (Map<String, Status>) metaPlaceHolder.get("_statusesMap");

        // Requires the item to have a status; a null status here throws NullPointerException.
        item.setStatus(_statusesMap.get(item.getStatus().getId()));

        List<ItemLink> orgItemLinks = item.getItemLinks();
        if (PropertyValidator.isValid(orgItemLinks)) {
            ArrayList<ItemLink> newItemLinks = new ArrayList<>();
            for (ItemLink link : orgItemLinks) {
                ItemLink newlink = _itemLinksMap.get(link.getId());
                if (PropertyValidator.isValid(newlink)) {
                    if (PropertyValidator.isValid(newlink.getWfStatus())) {
                        // This changes the shared map entry, so every item that resolves to this
                        // link sees the cleared workflow fields.
                        newlink.getWfStatus().setWorkFlow(null);
                        newlink.getWfStatus().setWorkFlowItemType(null);
                    }
                    newItemLinks.add(newlink);
                }
            }
            item.setItemLinks(newItemLinks);
        }

        List<ItemJiraDependency> orgJiraLinks = item.getJiraDependencies();
        if (PropertyValidator.isValid(orgJiraLinks)) {
            ArrayList<ItemJiraDependency> newJiraLinks = new ArrayList<>();
            for (ItemJiraDependency link : orgJiraLinks) {
                if (PropertyValidator.isValid(_jiraLinksMap.get(link.getId()))) {
                    ItemJiraDependency almLink = _jiraLinksMap.get(link.getId());

                    //Build the missing jiraDependencyId from the source and target ids, honouring reverse links
                    if (!PropertyValidator.isValid(almLink.getJiraDependencyId()) && PropertyValidator.isValid(almLink.getSourceItemId()) && PropertyValidator.isValid(almLink.getTargetItemId())) {
                        // The type is split on "-", and a second part of "Reverse" swaps the
                        // order. For example, "Related-Reverse" with source tfsId 10 and target 20
                        // gives "20-10". Any other type gives source-target, "10-20". tfsLinkType
                        // must be non-null.
                        String[] type = almLink.getTfsLinkType().split("-");
                        List<String> typeList = Arrays.asList(type);
                        if (typeList.size() > 1) {
                            if (typeList.get(1).equals("Reverse")) {
                                almLink.setJiraDependencyId(almLink.getTargetTFSItem().getTfsId() + "-" + almLink.getSourceTFSItem().getTfsId());
                            } else {
                                almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-" + almLink.getTargetTFSItem().getTfsId());
                            }
                        } else {
                            almLink.setJiraDependencyId(almLink.getSourceTFSItem().getTfsId() + "-" + almLink.getTargetTFSItem().getTfsId());
                        }
                    }

                    //Add jira links mapped correctly with each feature
                    newJiraLinks.add(_jiraLinksMap.get(link.getId()));
                }
            }

            item.setJiraDependencies(newJiraLinks);
        }
    }

    /**
     * With a requestId, each id subset is processed and saved as its own PushResponse. Without
     * one, items are processed in place inside the given map. If processing throws, the rest of
     * that subset is skipped, but the push is still saved with the ids listed.
     */
    private void pushBoardItems(String requestId, String tenant, String planned, List<List<String>> sets, Map<String, Item> items, Map<String, Object> metaPlaceHolder) {
        boolean isunplanned = !planned.equals("planned");
        if (PropertyValidator.isValid(sets)) {
            for (int i = 0; i < sets.size(); i++) {
                Map<String, Item> push = null;
                if (requestId != null) {
                    push = new HashMap<>();
                } else {
                    push = items;
                }

                List<String> subset = sets.get(i);
                try {
                    for (String id : subset) {
                        Item item = items.get(id);

                        if (item != null) {
                            processItem(item, tenant, metaPlaceHolder);

                            push.put(item.getId(), item);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                // Only the last subset can be done. The saved "done" is true only when that subset
                // belongs to the unplanned set.
                boolean done = i == sets.size() - 1;
                if (requestId != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("set", planned);
                    data.put("done", done);
                    data.put("items", push);
                    data.put("ids", subset);
                    data.put("done", done && isunplanned);
                    pushResponseRepository.save(new PushResponse(requestId, data, false));
                }
            }
        } else if (isunplanned && requestId != null) {
            pushResponseRepository.save(new PushResponse(requestId, new HashMap<String, Object>() {{
                this.put("set", planned);
                this.put("done", true);
                this.put("done", true);
            }}, true));
        }
    }

    /**
     * True only when the user has an active membership in the company of the current user context.
     */
    private Boolean isLoggedInCompanyUser(User user) {
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        for (UserCompany userCompany : user.getUserCompanies()) {
            if (userCompany.getCompany() != null && userCompany.getCompany().getId().equals(loggedinCompanyId) && userCompany.getIsActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a collection of itemJiraFieldMaps. When the session has ALM configurations, the fixed
     * reporter, assignee and updated fields come first, followed by the session's additional
     * feature and user story fields.
     *
     * @param session * Jira Session from which to extract the fields
     * @return mixed collection of itemJiraFieldMap
     */
    private Collection<ItemJiraFieldMap> getItemJiraFieldMap(Session session) throws Exception {

        Collection<ItemJiraFieldMap> configFields = new ArrayList<>();

        // Without ALM configurations, an empty collection is returned.
        if (PropertyValidator.isValid(session.getAlmConfigurations())) {

            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.reporter.name(), null, "JSONObject"));
            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.assignee.name(), null, "JSONObject"));
            configFields.add(new ItemJiraFieldMap(JiraField.FIXED.updated.name(), null, "string"));

            if (PropertyValidator.isValid(session.getAdditionalFieldsValuesFeature())) {
                Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesFeature();

                for (ItemJiraFieldMap field : tmp) {
                    // The client time zone is written onto the session's own field objects, not
                    // onto copies made here.
                    field.setClientTimeZone(session.getClientTimeZone());
                    configFields.add(field);

                }
            }

            if (PropertyValidator.isValid(session.getAdditionalFieldsValuesUserStory())) {
                Collection<ItemJiraFieldMap> tmp = session.getAdditionalFieldsValuesUserStory();

                for (ItemJiraFieldMap field : tmp) {
                    field.setClientTimeZone(session.getClientTimeZone());
                    configFields.add(field);

                }
            }
        }
        return configFields;
    }

    @RequestMapping(value = "/getAllBoards")
    @ResponseBody
    public ResponseEntity<Object> getAllAccessableBoards() {

        HashMap<String, Object> responseJson = new HashMap<>();

        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

        Set<WorkSpace> workSpaces = new HashSet<>();
        Set<WorkSpace> activeWorkSpaces = new HashSet<>();
        List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();

        if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())) {
            workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull());
            for (WorkSpace workSpace : workSpaces) {
                Boolean showWorkspace = false;
                if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator.isValid(workSpace.getModules())) {
                    for (java.util.HashMap map : workSpace.getModules()) {
                        String id = (String) map.get("id");
                        if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                            showWorkspace = true;
                        }
                    }
                } else {
                    showWorkspace = true;
                }
                if (showWorkspace) {
                    WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                    accessRole.setWorkSpace(workSpace);
                    accessRole.setUser(new User(user.getId()));
                    workSpaceAccessRoles.add(accessRole);
                    activeWorkSpaces.add(workSpace);
                }
            }
        } else {


            Query query = new Query();

            // group ids may be stored as ObjectIds or as plain strings
            List<ObjectId> groupObjectIds = new ArrayList<>();
            List<String> groupStringIds = new ArrayList<>();
            for (String groupId : user.getGroups()) {
                try {
                    groupObjectIds.add(new ObjectId(groupId));
                } catch (Exception e) {
                    LOGGER.error(StringUtils.getTraceString(e));
                    groupStringIds.add(groupId);
                }
            }

            Criteria criteria = new Criteria();
            if (PropertyValidator.isValid(groupStringIds)) {//if group in string then execute this
                criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupObjectIds),
                        Criteria.where("group.$id").in(groupStringIds));
            } else {
                criteria.orOperator(Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupObjectIds));
            }

            query.addCriteria(criteria);
            DBCursor dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("workSpaceAccessRole").find(query.getQueryObject());

            List<DBObject> accessRoles = dbCursorPrefix.toArray();

            if (PropertyValidator.isValid(accessRoles)) {
                //Get all workSpace Ids of groups or individual...
                List<String> workSpaceIds = new ArrayList<>();
                for (DBObject workSpaceAccessRole : accessRoles) {
                    DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");
                    if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
                        workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
                    }
                }

                if (!workSpaceIds.isEmpty()) {
                    workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds));
                    if (PropertyValidator.isValid(workSpaces)) {
                        for (WorkSpace workSpace : workSpaces) {
                            Boolean showWorkspace = false;
                            if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator.isValid(workSpace.getModules())) {
                                for (HashMap map : workSpace.getModules()) {
                                    String id = (String) map.get("id");
                                    if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                                        showWorkspace = true;
                                        break;
                                    }
                                }
                            } else {
                                showWorkspace = true;
                            }
                            if (showWorkspace) {
                                activeWorkSpaces.add(workSpace);
                            }
                        }
                    }
                }
            }
        }

        List<Session> sessions = new ArrayList<>();
        List<SessionBoard> parentBoards = new ArrayList<>();
        if (PropertyValidator.isValid(activeWorkSpaces)) {
            // find all sessions by workSpaces
            sessions = sessionRepository.findSessionsByWorkSpaceIn(new ArrayList<>(activeWorkSpaces));

            Map<String, Boolean> sidsTFS = planService.getSessionIdsMapForTfsBoards(sessions);
            if (!sessions.isEmpty()) {
                List<Integer> seqs = new ArrayList<>();
                seqs.add(0);
                seqs.add(1);
                seqs.add(2);
                List<State> states = stateRepository.findBySequenceIn(seqs);

                parentBoards = planService.getSessionBoardsBySessions(sessions, states, sidsTFS, null, null, null);
            }
        }
        responseJson.put("boards", parentBoards);

        responseJson.put("workSpaces", activeWorkSpaces);

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/journey-meta", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> piJourneyMeta(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            SessionBoard board = new SessionBoard();
            board.setId((String) payload.get("boardId"));
            board.setSession(new Session((String) payload.get("sessionId")));

            String sessionId = (String) payload.get("sessionId");
            List<String> teamIds = (List<String>) payload.get("teamIds");
            String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

            responseJson.put("piJourneyCapacities", piJourneyService.findCapacitiesByAggregation(tenant, board, (List<String>) payload.get("teamIds"), "user"));

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = {"/board/{id}", "/{id}/board"}, method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getBoard(@PathVariable("id") String id) {

        HashMap<String, Object> responseJson = new HashMap<>();

        try {

            SessionBoard sessionBoard = sessionBoardRepository.findById(id);

            if (PropertyValidator.isValid(sessionBoard)) {

                List<String> teamIds = new ArrayList<>();
                if (PropertyValidator.isValid(sessionBoard.getTeams())) {
                    for (Team team : sessionBoard.getTeams()) {
                        team.setDeleteFromSystem(team.isArchive());
                        teamIds.add(team.getId());
                    }
                }

                List<SessionBoard> linkedBoards;
                if (PropertyValidator.isValid(sessionBoard.getParentBoard())) {
                    linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getParentBoard(), sessionBoard.getParentBoard());
                } else {
                    linkedBoards = sessionBoardRepository.findByIdOrParentBoardOrderByCreatedOnAsc(sessionBoard.getId(), sessionBoard.getId());
                }

                List<TeamSprintDependencyLimit> dependencyLimit = null;
                if (PropertyValidator.isValid(sessionBoard.getSession())) {
                    dependencyLimit = almSyncService.getTeamSprintDependencies(sessionBoard);
                    sessionBoard.getSession().setStateScheme(getDefaultStateScheme());
                    sessionBoard.getSession().getStateScheme().setStates(stateRepository.findByStateScheme(sessionBoard.getSession().getStateScheme()));
                    sessionBoard.getSession().getItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getItemWorkFlow()));
                    sessionBoard.getSession().getSubItemWorkFlow().setStatuses(statusRepository.findByWorkFlow(sessionBoard.getSession().getSubItemWorkFlow()));

                    if(sessionBoard.getSession().getNewSystemLinkTypes()) {
                        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);
                        if(!PropertyValidator.isValid(kendisLinkTypes)) {
                            kendisLinkTypes = tfSservice.createNewKendisLinkTypes();
                        }
                        responseJson.put("kendisLinkTypes", kendisLinkTypes);
                    }
                }

                sessionBoard.setTeamSprintVelocities(teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId()));
                sessionBoard.setLinkedBoards(linkedBoards);

                List<SessionBoard> sessionBoards = new ArrayList<>();
                sessionBoards.add(new SessionBoard(id));
                sessionBoard.setItems(new ArrayList<>());
                sessionBoard.setServerTimeZone(com.bradevan.safe.utils.AlmUtils.getServerTimeZone());

                if (PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
                    // mark whether the logged user has an account on this board's ALM
                    SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
                    User user = customRepositoryImpl.findUserByAlmAccount(((User) secureUser.getUserContextDTO().getContextMap().get("user")).getId(),
                            sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId());
                    if (PropertyValidator.isValid(user)) {
                        sessionBoard.getSession().setLoggedUserHasAlm(true);
                    }

                    HashMap<String, Object> meta = KendisUtils.getTfsMeta(sessionBoard, tfsProjectRepository, workFlowItemTypeRepository, workFlowRepository, statusRepository, tfSservice);
                    responseJson.putAll(meta);

                }
                Session session = sessionBoard.getSession();
                if (session.getHideMilestonesBar() == null) {
                    session.setHideMilestonesBar(true);
                    sessionBoard.setSession(session);
                }
                responseJson.put("boardFilters", tfSservice.fetchBoardFilters(sessionBoard.getSession().getId(), UserContextUtil.getUserContext().getLoggedInUser().getId()));
                responseJson.put("sessionBoard", sessionBoard);
                customRepository.createDefaulBuckets();
                List<IssueType> allIssueTypes = issueTypeRepository.findAllByOrderBySequenceAsc();
                responseJson.put("allIssueTypes", allIssueTypes);
                StateScheme stateScheme = new StateScheme();
                stateScheme.setId(sessionBoard.getSession().getStateScheme().getId());
                responseJson.put("allStates", stateRepository.findByStateScheme(stateScheme));
                List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
                if(itemSyncMappers != null){
                    responseJson.put("itemSyncMappers", itemSyncMappers);
                }
                List<TeamSprintVelocity> teamSprintVelocity = teamSprintVelocityRepository.findBySessionBoardId(sessionBoard.getId());
                responseJson.put("teamSprintVelocity", teamSprintVelocity);

                responseJson.put("teamSprintDependencyLimit", dependencyLimit);

                Instant start = Instant.now();
                Duration timeElapsed = null;

                List<WorkFlow> workFlowList = workFlowRepository.findAllByWorkflowType(WorkFlow.WorkFlowType.Dependency.name());

                boolean addWorkflow=false;
                if(!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())){
                    if(PropertyValidator.isValid(workFlowList)){
                        sessionBoard.getSession().setDependencyWorkFlow(workFlowList.get(0));
                    }else{
                        // create default Dependency workflow
                        sessionBoard.getSession().setDependencyWorkFlow(tfSservice.createDefaultDependencyWorkflow());

                    }
                    addWorkflow = true;
                }

                if(addWorkflow){
                    sessionRepository.save(sessionBoard.getSession());
                }

                if(!PropertyValidator.isValid(sessionBoard.getSession().getKendisOnlyLayout())){
                    sessionBoard.getSession().setKendisOnlyLayout(customFieldService.getDefaultLayoutFromItemType(EnumKendis.KENDIS_ONLY_CARD.getCode()));
                }

                List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());

                WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();

                // sort and rearrange statuses
                List<Status> sortedStatuses = new ArrayList<>();
                Map<String, Status> sortedStatusesMap = new HashMap<>();
                if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
                    String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
                    for (Status status : dependencyStatuses) {
                        sortedStatusesMap.put(status.getId(), status);
                    }

                    for (String statusId : sortedStatusIds) {
                        Status s = sortedStatusesMap.get(statusId);
                        if (s != null) sortedStatuses.add(s);
                    }

                    responseJson.put("dependencyStatuses", sortedStatuses);

                } else {
                    responseJson.put("dependencyStatuses", dependencyStatuses);
                }

                //find all users of logged in user's company and add in response JSON
                List<User> usersAll = userRepository.findUsersByUserCompanies_Company_IdAndUserCompanies_isArchive(UserContextUtil.getUserContext().getCurrentCompany().getId(), false);
                responseJson.put("users", usersAll);


                Instant end = Instant.now();
                timeElapsed = Duration.between(start, end);


            }

        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    private List<Status> getDependencyStatuses(SessionBoard sessionBoard) {
        List<Status> dependencyStatuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());

        WorkFlow workFlow = sessionBoard.getSession().getDependencyWorkFlow();

        List<Status> sortedStatuses = new ArrayList<>();
        Map<String, Status> sortedStatusesMap = new HashMap<>();
        if (PropertyValidator.isValid(workFlow.getStatusSequence())) {
            String[] sortedStatusIds = workFlow.getStatusSequence().split(",");
            for (Status status : dependencyStatuses) {
                sortedStatusesMap.put(status.getId(), status);
            }

            for (String statusId : sortedStatusIds) {
                Status s = sortedStatusesMap.get(statusId);
                if (s != null) sortedStatuses.add(s);
            }
            return sortedStatuses;
        } else {
            return dependencyStatuses;
        }
    }

	@RequestMapping("/boardAlmCredentials/{id}")	
    @ResponseBody
    public ResponseEntity<Object> getBoardAlmCredentials(@PathVariable("id") String id) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		
		SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
		
		responseJson.put("success", true);
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		
		
		AlmAccUser almAccUser = tfsUtils.getUserAlmCredntials(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getId(), loggedInUser);
		if (PropertyValidator.isValid(almAccUser)) {
			String tfsUsername = almAccUser.getAlmUsername();
			String tfsPassword = almAccUser.getAlmPassword();
			AzureOAuthToken azureOAuthToken = almAccUser.getAzureOAuthToken();
			if (PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken)) {
				try {
					azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
					tfsUtils.updateAlmAccUserAuthToken(azureOAuthToken, almAccount.getId(), null);
				} catch (BradevanJiraException e) {
					LOGGER.error(e.toString());
				}
			}
			TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccUser.getAlmUsername(), almAccUser.getAlmPassword(), azureOAuthToken);
			
			if (PropertyValidator.isValid(authResponse) && PropertyValidator.isValid(authResponse.getStatusCode())
				&& !authResponse.getStatusCode().equals(200)) {
				AlmError almErr = new AlmError();
				almErr.setRequestJson(authResponse.getContent());
				almErr.setEndPoint(authResponse.getUrl());
				almErr.setIsTaggedUserAlm(true);
				almErr.setUserName(loggedInUser.getFullName());
				almErr.setHttpErrorCode(authResponse.getStatusCode());
				almErr.setErrorJson(authResponse.getContent());
				almErr.setReason(authResponse.getReason());
			
				responseJson.put("success", false);
			    responseJson.put("tfsProfileUserError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
			    responseJson.put("alm", almAccount);
			}
		}

		AzureOAuthToken azureOAuthToken = almAccount.getAzureOAuthToken();
		if (PropertyValidator.isValid(azureOAuthToken) && tfsUtils.isInValidToken(azureOAuthToken)) {
			try {
				azureOAuthToken = tfsUtils.refreshAlmToken(azureOAuthToken, almAccount.getId());
				tfsUtils.updateAlmAccount(azureOAuthToken, almAccount.getId());
			} catch (BradevanJiraException e) {
				LOGGER.error("Error occurred while refreshing Alm Token", e); 
			}
		}
		
		TFSResponse authResponse = tfsUtils.authenticate(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount().getUrl(), almAccount.getUsername(), almAccount.getPassword(), azureOAuthToken);
		if (PropertyValidator.isValid(authResponse)&& PropertyValidator.isValid(authResponse.getStatusCode())
				&& !authResponse.getStatusCode().equals(200)) {
			AlmError almErr = new AlmError();
			almErr.setRequestJson(authResponse.getContent());
			almErr.setEndPoint(authResponse.getUrl());
			almErr.setIsTaggedUserAlm(false);
			almErr.setUserName(loggedInUser.getFullName());
			almErr.setHttpErrorCode(authResponse.getStatusCode());
			almErr.setErrorJson(authResponse.getContent());
			almErr.setReason(authResponse.getReason());
			responseJson.put("success", false);
            responseJson.put("tfsALMError", new BradevanJiraException(authResponse.getStatusCode(), authResponse.getReason(), almErr));
            responseJson.put("alm", almAccount);
        }
        
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	@RequestMapping(value="/dependencyTeamContainers", method=RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getDependencyTeamContainers(@RequestBody HashMap<String, Object> payload) {
		String sessionBoardId = (String) payload.get("sessionBoardId");
		String tcIdsString = (String) payload.get("tcIds");
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		if(PropertyValidator.isValid(tcIdsString)) {
			String[] tcIds = tcIdsString.split(",");
			List<String> tcIdList = Arrays.asList(tcIds);
			List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(tcIdList);
			List<Item> items = itemRepository.findByTypeAndTeamContainersIn(Item.FEATURE, teamContainers);
			responseJson.put("teamContainers", teamContainers);
			responseJson.put("items", DragDropItemView.fromAll(items));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/boardTfsLinkTypes/{id}")	
    @ResponseBody
    public ResponseEntity<Object> getBoardTfsLinkTypes(@PathVariable("id") String id) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		SessionBoard sessionBoard = sessionBoardRepository.findOne(id);
		AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
		Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(almAccount);
		if (tfsLinkTypesStr instanceof String) {
			TFSMeta tfsMeta = new TFSMeta();
			tfsMeta.setLinkTypes((String)tfsLinkTypesStr);
			if(PropertyValidator.isValid(sessionBoard.getSession().getAlmConfigurations())) {
				tfsMeta.setAlmAccount(sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
			}
			responseJson.put("tfsMeta", tfsMeta);
		} else {
			BradevanJiraException vjException =  (BradevanJiraException)tfsLinkTypesStr;
			if(!(PropertyValidator.isValid(vjException.getCode()) && vjException.getCode().equals(200))) {
				responseJson.put("tfsALMErrorCode", vjException.getCode());
				responseJson.put("tfsALMErrorMessage", vjException.getAlmError());
			}
		}
	   return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	@RequestMapping("/items/{id}")	
    @ResponseBody
    public  ResponseEntity<Object>  getBoardItemsCall(@PathVariable("id") String id,HttpServletRequest request) {
		try{
			HashMap<String, Object> responseJson = getBoardItems1(id, request.getParameter("sortOpt"));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			 
		 }catch(Exception e){
			 return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.BAD_REQUEST);
		 }
	}

	/**
	 * Smart Freshen endpoint.
	 *
	 * Reconciles the board's Items against the ALM tracker (TFS or JIRA) through the
	 * matching freshen service.
	 *
	 * Returns a {@link FreshenSummaryDTO} describing what happened. The endpoint never
	 * throws to the caller; failures are reported via the {@code status} field
	 * ({@code "not-found"} or {@code "error"}) with HTTP 200.
	 *
	 * <p><b>Tenant gate</b> &mdash; the board is only freshened when its tenant matches
	 * the caller's tenant from the Spring Security context; otherwise the response has
	 * {@code status="not-found"}, the same as for a missing board.
	 *
	 * @param boardId           Mongo id of the SessionBoard to freshen.
	 * @param force             Forces the freshen; only honoured for admins.
	 * @param minIntervalMsOverride  Optional override of the per-call min-interval; only
	 *                          honoured for admins and clamped into range.
	 * @param fullReconcileMsOverride Optional override of the per-call full-reconcile
	 *                          window; only honoured for admins and clamped into range.
	 */
	@RequestMapping(value = "/freshen/{boardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<FreshenSummaryDTO> freshenBoardCall(
			@PathVariable("boardId") String boardId,
			@RequestParam(value = "force", required = false, defaultValue = "false") boolean force,
			@RequestParam(value = "minIntervalMs", required = false) Long minIntervalMsOverride,
			@RequestParam(value = "fullReconcileMs", required = false) Long fullReconcileMsOverride,
			HttpServletRequest request) {
		LOGGER.debug("[SmartFreshen] HTTP hit /pi/freshen/{} force={} minIntervalMs={} fullReconcileMs={}",
			boardId, force, minIntervalMsOverride, fullReconcileMsOverride);
		try {
			// Overrides only apply for admins of the current company.
			boolean isAdmin = isAdminRequest(request);
			boolean effectiveForce = force && isAdmin;
			Long effectiveMinInterval = clampFreshenOverride(minIntervalMsOverride, isAdmin);
			Long effectiveFullReconcile = clampFreshenOverride(fullReconcileMsOverride, isAdmin);

			// Tenant gate using UserContextUtil, then the same not-found shape.
			SessionBoard board = loadBoardForCurrentTenant(boardId);
			if (board == null) {
				FreshenSummaryDTO notFound = new FreshenSummaryDTO();
				notFound.setBoardId(boardId);
				notFound.setStatus("not-found");
				return new ResponseEntity<FreshenSummaryDTO>(notFound, HttpStatus.OK);
			}
			// Branch on ALM kind.
			boolean isTfs = (board.getSession() != null)
				&& (board.getSession().getTfsAlmConfigurations() != null);
			FreshenSummaryDTO summary = isTfs
				? tfsSmartFreshenService.freshenBoard(boardId, effectiveForce, effectiveMinInterval, effectiveFullReconcile)
				: jiraSmartFreshenService.freshenBoard(boardId, effectiveForce, effectiveMinInterval, effectiveFullReconcile);
			LOGGER.debug("[SmartFreshen] HTTP result /pi/freshen/{} -> alm={} status={} checked={} updated={} durationMs={}",
				boardId, isTfs ? "tfs" : "jira", summary.getStatus(), summary.getChecked(), summary.getUpdated(), summary.getDurationMs());
			return new ResponseEntity<FreshenSummaryDTO>(summary, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.warn("freshenBoardCall: failed for {}: {}", boardId, e.getMessage(), e);
			FreshenSummaryDTO err = new FreshenSummaryDTO();
			err.setBoardId(boardId);
			err.setStatus("error");
			// HTTP 200 with a structured error body.
			return new ResponseEntity<FreshenSummaryDTO>(err, HttpStatus.OK);
		}
	}

	/**
	 * Feature-scoped child freshen endpoint.
	 *
	 * <p>Given a board, the Feature's key and the caller's currently-known child keys,
	 * returns a {@link ChildFreshenSummaryDTO} produced by the matching child freshen
	 * service.
	 *
	 * <p><b>Tenant gate</b>: identical to {@link #freshenBoardCall} &mdash; refuses with
	 * {@code not-found} (HTTP 200 + structured body) on a missing board or a tenant
	 * mismatch.
	 *
	 * <p><b>ALM scope</b>: dispatches to {@link TfsChildFreshenService} when the
	 * board's session has TFS configured, otherwise to the JIRA service.
	 *
	 * @param boardId     Mongo id of the SessionBoard whose ALM owns the Feature.
	 * @param featureKey  Key of the Feature.
	 * @param force       Passed on to the child freshen service.
	 * @param minIntervalMsOverride Per-call override of the min-interval; only honoured
	 *                    for admins and clamped into range.
	 * @param payload     JSON body holding {@code knownChildJiraKeys}.
	 */
	@RequestMapping(value = "/{boardId}/feature/{featureKey}/check-children", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<ChildFreshenSummaryDTO> checkFeatureChildrenCall(
			@PathVariable("boardId") String boardId,
			@PathVariable("featureKey") String featureKey,
			@RequestParam(value = "force", required = false, defaultValue = "false") boolean force,
			@RequestParam(value = "minIntervalMs", required = false) Long minIntervalMsOverride,
			@RequestBody(required = false) HashMap<String, Object> payload,
			HttpServletRequest request) {
		LOGGER.debug("[ChildFreshen] HTTP hit /pi/{}/feature/{}/check-children force={} minIntervalMs={}",
			boardId, featureKey, force, minIntervalMsOverride);
		try {
			// Admin-only min-interval override.
			boolean isAdmin = isAdminRequest(request);
			Long effectiveMinInterval = clampFreshenOverride(minIntervalMsOverride, isAdmin);

			// Sanitize the caller's known-child-keys payload — non-String / blank
			// entries silently dropped so a malformed body cannot crash the engine.
			List<String> knownChildKeys = sanitizeKnownChildKeys(
				payload == null ? null : payload.get("knownChildJiraKeys"));

			SessionBoard board = loadBoardForCurrentTenant(boardId);
			if (board == null) {
				ChildFreshenSummaryDTO notFound = new ChildFreshenSummaryDTO();
				notFound.setFeatureKey(featureKey);
				notFound.setStatus("not-found");
				return new ResponseEntity<ChildFreshenSummaryDTO>(notFound, HttpStatus.OK);
			}
			// Dispatch by ALM kind.
			boolean isTfs = (board.getSession() != null)
				&& (board.getSession().getTfsAlmConfigurations() != null);
			ChildFreshenSummaryDTO summary = isTfs
				? tfsChildFreshenService.checkFeatureChildren(boardId, featureKey, knownChildKeys, force, effectiveMinInterval)
				: jiraChildFreshenService.checkFeatureChildren(boardId, featureKey, knownChildKeys, force, effectiveMinInterval);
			LOGGER.debug("[ChildFreshen] HTTP result boardId={} featureKey={} alm={} status={} imported={} durationMs={}",
				boardId, featureKey, isTfs ? "tfs" : "jira", summary.getStatus(),
				summary.getImportedKeys() == null ? 0 : summary.getImportedKeys().size(),
				summary.getDurationMs());
			return new ResponseEntity<ChildFreshenSummaryDTO>(summary, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.warn("checkFeatureChildrenCall: failed for {}/{}: {}", boardId, featureKey, e.getMessage(), e);
			ChildFreshenSummaryDTO err = new ChildFreshenSummaryDTO();
			err.setFeatureKey(featureKey);
			err.setStatus("error");
			return new ResponseEntity<ChildFreshenSummaryDTO>(err, HttpStatus.OK);
		}
	}

	/**
	 * Keeps only the non-blank String entries of a caller-supplied
	 * {@code knownChildJiraKeys} list, capped at 5 000 entries. Truncation is
	 * logged at WARN.
	 */
	private List<String> sanitizeKnownChildKeys(Object raw) {
		if (!(raw instanceof List)) return Collections.emptyList();
		List<?> rawList = (List<?>) raw;
		List<String> keys = new ArrayList<String>(Math.min(rawList.size(), 5000));
		for (Object o : rawList) {
			if (keys.size() >= 5000) {
				LOGGER.warn("sanitizeKnownChildKeys: list truncated at {} entries (got {})",
					5000, rawList.size());
				break;
			}
			if (o instanceof String && PropertyValidator.isValid((String) o)) {
				keys.add((String) o);
			}
		}
		return keys;
	}

	/**
	 * Drop a {@code minIntervalMs} / {@code fullReconcileMs} override when the caller
	 * isn't permitted to bypass the default throttle, OR clamp it into a sane range
	 * for the caller that <em>is</em> (10 s minimum, 24 h maximum).
	 */
	private Long clampFreshenOverride(Long override, boolean adminAllowed) {
		if (override == null) return null;
		if (!adminAllowed) return null;
		long v = override.longValue();
		if (v < 10_000L) v = 10_000L;
		if (v > 86_400_000L) v = 86_400_000L;
		return Long.valueOf(v);
	}

	/**
	 * Best-effort current-tenant lookup. Returns {@code null} when no user context
	 * or current company is available, or when the lookup fails.
	 */
	private String currentUserTenant() {
		try {
			SecureUser secureUser = UserContextUtil.getUserContext();
			if (secureUser == null) return null;
			Company c = secureUser.getCurrentCompany();
			return c == null ? null : c.getTenant();
		} catch (Exception ignore) {
			return null;
		}
	}

	/**
	 * Tenant-isolated board loader. Returns {@code null} for any of:
	 * <ul>
	 *   <li>missing / invalid {@code boardId}</li>
	 *   <li>missing tenant in the caller's security context</li>
	 *   <li>board lookup failing or board not found in Mongo</li>
	 *   <li>board's tenant does not match caller's tenant</li>
	 * </ul>
	 *
	 * <p>The freshen endpoints answer all of these cases with {@code status="not-found"}.
	 */
	private SessionBoard loadBoardForCurrentTenant(String boardId) {
		if (!PropertyValidator.isValid(boardId)) return null;
		String currentTenant = currentUserTenant();
		if (!PropertyValidator.isValid(currentTenant)) {
			LOGGER.warn("loadBoardForCurrentTenant: no tenant in security context for boardId={}", boardId);
			return null;
		}
		SessionBoard board;
		try {
			board = sessionBoardRepository.findOne(boardId);
		} catch (Exception lookupEx) {
			LOGGER.warn("loadBoardForCurrentTenant: lookup failed for boardId={}: {}", boardId, lookupEx.getMessage());
			return null;
		}
		if (board == null) return null;
		if (!currentTenant.equals(board.getTenant())) {
			LOGGER.warn("loadBoardForCurrentTenant: tenant mismatch on boardId={} — refusing access "
				+ "(board belongs to a different tenant)", boardId);
			return null;
		}
		return board;
	}

	/**
	 * Returns true only when the caller is admin of the current company.
	 *
	 * <p>The decision rests on the Spring Security user context alone; the
	 * {@code request} parameter is not read.
	 */
	private boolean isAdminRequest(HttpServletRequest request) {
		try {
			SecureUser u = UserContextUtil.getUserContext();
			if (u == null) return false;
			User loggedInUser = u.getLoggedInUser();
			String currentCompanyId = u.getCurrentCompanyId();
			if (loggedInUser == null || !PropertyValidator.isValid(currentCompanyId) || loggedInUser.getUserCompanies() == null) {
				return false;
			}
			for (UserCompany uc : loggedInUser.getUserCompanies()) {
				if (uc != null && uc.getCompany() != null && currentCompanyId.equals(uc.getCompany().getId())) {
					return Boolean.TRUE.equals(uc.getIsAdmin());
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@RequestMapping(value="/{type}items", method=RequestMethod.POST)	
    @ResponseBody
    public  ResponseEntity<Object>  loadBoardItemsCall(@PathVariable("type") String type, @RequestBody HashMap<String, Object> payload) {
		
		String polling = (String) payload.get("polling");
		
		if (PropertyValidator.isValid(type) && type.indexOf("planned") > -1) {
			
			if(PropertyValidator.isValid(polling)) {
				
				Thread thread = new Thread(new Runnable() {
					
			        // run() method contains the code that is executed by the thread.
			        public void run() {
			            getBoardItems2((String) payload.get("boardId"), null, type, polling);
			        }
			    });
				thread.start(); //Now the heavy getBoardItems2() will be executed in a separate thread and thereby the user don't get blocked.
				
				return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
			} else {
				return new ResponseEntity<Object>(getBoardItems2((String) payload.get("boardId"), null, type, polling), HttpStatus.OK);
			}
			
		} else {
			
			if(PropertyValidator.isValid(polling)) {
				
				Thread thread = new Thread(new Runnable() {
					
			        // run() method contains the code that is executed by the thread.
			        public void run() {
			        	getBoardItems3(polling, payload);
			        }
			    });
				thread.start(); //Now the heavy getBoardItems3() will be executed in a separate thread and thereby the user don't get blocked.
				
				return new ResponseEntity<Object>(new HashMap<String, Object>(), HttpStatus.OK);
			} else {
				return new ResponseEntity<Object>(getBoardItems3(polling, payload), HttpStatus.OK);
			}
		}
	}

	public  HashMap<String, Object> getBoardItems(String sessionBoardId) {
		List<SessionBoard> sessionBoards = new ArrayList<>();
		SessionBoard board = new SessionBoard(sessionBoardId);
		sessionBoards.add(board);
		List<Item> bos = itemRepository.findBySessionBoardsInOrderBySequence(sessionBoards);
		List<Item> boardItems =  new ArrayList<Item>();

		Map<String, Item> parentItems = new HashMap<String, Item>();
		Map<String, List<Item>> childItemsByParentId = new HashMap<String, List<Item>>();
		
		if(PropertyValidator.isValid(bos)){
			for(Item it:bos){
				Item item = transform(it);
		    	if (PropertyValidator.isValid(item.getParent())) {
		    		
		    		if (!childItemsByParentId.containsKey(item.getParent().getId())) {
		    			childItemsByParentId.put(item.getParent().getId(), new ArrayList<Item>());
		    		}
		    		childItemsByParentId.get(item.getParent().getId()).add(item);
		    		
		    		continue;
		    	}
		    	item.setSubItems(new ArrayList<Item>());
		    	parentItems.put(item.getId(), item);
		    	boardItems.add(item);
		    }
		}
		
		for (String parentId : childItemsByParentId.keySet()) {
			if (parentItems.containsKey(parentId)) {
				parentItems.get(parentId).getSubItems().addAll(childItemsByParentId.get(parentId));
			}
		}
	   
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items",  boardItems);
	    return responseJson;
	}

	@RequestMapping(value = { "/dependencies/download" }, method = { RequestMethod.POST })
	public ResponseEntity<Object> downloadDeps(@RequestBody String reqBody) {

		try {
			String extension = "xls";
			JSONObject reqBodyObj = new JSONObject(reqBody);
			// 1 = Excel, 0 = CSV
			int exportType = 1;
			String viewType = reqBodyObj.getString("viewType");
			
			if (PropertyValidator.isValid(reqBodyObj.getString("exportType"))
					&& "csv".equalsIgnoreCase(reqBodyObj.getString("exportType"))) {
				extension = "csv";
				exportType = 0;
			}

			String filePath = exportService.exportDepsDataTFS(reqBodyObj.getJSONArray("dependencyData"), exportType,viewType);

			String cleanedSessionTitle = AlmUtils.cleanText(reqBodyObj.getString("boardName"));
			String downloadName = AlmUtils.cleanText(cleanedSessionTitle + AlmUtils.cleanText("_dependencies")) + "."
					+ extension;

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("srcPath", filePath);
			data.put("name", URLEncoder.encode(downloadName, "UTF-8"));

			return new ResponseEntity<Object>(data, HttpStatus.OK);

		} catch (IOException e) {

			LOGGER.error(StringUtils.getTraceString(e));

		} catch (JSONException e) {

			LOGGER.error(StringUtils.getTraceString(e));

		} catch (Exception e) {

			LOGGER.error(StringUtils.getTraceString(e));

		}

		return null;
	}

	@RequestMapping(value = { "/getBoardDependencies/{sessionBoardId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getBoardDependencies(@PathVariable("sessionBoardId") String sessionBoardId) {

		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		WorkFlow depWorkflow = sessionBoard.getSession().getDependencyWorkFlow();
		List<Status> depWorkflowStatusesAll = null;
		List<Status> depWorkflowStatuses = new ArrayList<Status>();
		if (!PropertyValidator.isValid(sessionBoard.getSession().getDependencyWorkFlow())) {
			depWorkflow = workFlowRepository.findByIsDefaultIsTrueAndWorkflowType(WorkFlow.WorkFlowType.Dependency.name());
		}

		// pick the first "ToDo" status, then the first "Done" status after it
		if (PropertyValidator.isValid(depWorkflow)) {
			depWorkflowStatusesAll = statusRepository.findByWorkFlow(depWorkflow);
			for (Status s : depWorkflowStatusesAll) {
				if (depWorkflowStatuses.size() == 0) {
					if (s.getCategory().equals("ToDo"))
						depWorkflowStatuses.add(s);
				} else {
					if (s.getCategory().equals("Done")) {
						depWorkflowStatuses.add(s);
						break;
					}
				}

			}

		}

		List<ItemLink> itemLinks = itemLinkRepository.findBySessionBoardId(sessionBoardId);

		if (PropertyValidator.isValid(itemLinks)) {
			transformItemLinksStatus(itemLinks, depWorkflowStatuses);
		}

		HashMap<String, Object> responseObject = new HashMap<String, Object>();

		return new ResponseEntity<Object>(itemLinks, HttpStatus.OK);

	}

	@RequestMapping(value = { "/getPiDependenciesForSolution/{solutionId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getPiDependenciesForSolution(@PathVariable("solutionId") String solutionId) {

		SolutionBoard solutionBoard = solutionBoardRepository.findById(solutionId);
		List<Session> sessions = sessionRepository.findByIdIn((List) solutionBoard.getPiSessions());
		List<String> sessionBoardIds = new ArrayList<String>();
		HashMap<String, Object> responseObject = new HashMap<String, Object>();

		if (PropertyValidator.isValid(sessions)) {
			String linkTypes=null;
			for (Session session : sessions) {
				sessionBoardIds.add(session.getActiveSessionBoard());
				
				if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
					
					AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> linkTypesResult = tfSservice.retrieveJiraIssueLinkTypesList(almAccount,false);
					linkTypes = (String) linkTypesResult.get("linkTypes");
					responseObject.put("tfsLinkTypes",linkTypes);
				}else if( PropertyValidator.isValid(session.getAlmConfigurations())) {
					AlmAccount almAccount = session.getAlmConfigurations().get(0).getAlmAccount();
					responseObject.put("jiraLinkTypes", aLMSyncService.retrieveJiraIssueLinkTypesList(almAccount,false));
				}
			}
		}

		List<ItemLink> itemLinks = itemLinkRepository.findBySessionBoardIdIn(sessionBoardIds);

		HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
		List<String> itemIds = new ArrayList<String>();

		List<String> teamContainerIds = new ArrayList<String>();

		if (PropertyValidator.isValid(itemLinks)) {

			for (ItemLink itemLink : itemLinks) {

				if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {

					if (duplicationCheckMap.get(itemLink.getSourceUserStoryId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceUserStoryId(), itemLink.getSourceUserStoryId());
						itemIds.add(itemLink.getSourceUserStoryId());
					}

				} else if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
					if (duplicationCheckMap.get(itemLink.getSourceFeatureId()) == null) {

						duplicationCheckMap.put(itemLink.getSourceFeatureId(), itemLink.getSourceFeatureId());

						itemIds.add(itemLink.getSourceFeatureId());
					}
				} else if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
					if (duplicationCheckMap.get(itemLink.getSourceItemId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceItemId(), itemLink.getSourceItemId());
						itemIds.add(itemLink.getSourceItemId());

					}
				}

				if (PropertyValidator.isValid(itemLink.getTargetUserStoryId())) {

					if (duplicationCheckMap.get(itemLink.getTargetUserStoryId()) == null) {

						duplicationCheckMap.put(itemLink.getTargetUserStoryId(), itemLink.getTargetUserStoryId());
						itemIds.add(itemLink.getTargetUserStoryId());
					}
				} else if (PropertyValidator.isValid(itemLink.getTargetFeatureId())) {

					if (duplicationCheckMap.get(itemLink.getTargetFeatureId()) == null) {

						duplicationCheckMap.put(itemLink.getTargetFeatureId(), itemLink.getTargetFeatureId());
						itemIds.add(itemLink.getTargetFeatureId());
					}
				} else if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
					if (duplicationCheckMap.get(itemLink.getTargetItemId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetItemId(), itemLink.getTargetItemId());
						itemIds.add(itemLink.getTargetItemId());

					}
				}

				if (PropertyValidator.isValid(itemLink.getSourceTeamContainerId())) {
					if (duplicationCheckMap.get(itemLink.getSourceTeamContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceTeamContainerId(), itemLink.getSourceTeamContainerId());
						teamContainerIds.add(itemLink.getSourceTeamContainerId());

					}
				}
				if (PropertyValidator.isValid(itemLink.getTargetTeamContainerId())) {
					if (duplicationCheckMap.get(itemLink.getTargetTeamContainerId()) == null) {

						duplicationCheckMap.put(itemLink.getTargetTeamContainerId(), itemLink.getTargetTeamContainerId());
						teamContainerIds.add(itemLink.getTargetTeamContainerId());

					}
				}

			}

		}

		List<Item> items = itemRepository.findByIdIn(itemIds);

		List<TeamContainer> teamContainers = teamContainerRepository.findByIdIn(teamContainerIds);

		responseObject.put("items", DragDropItemView.fromAll(items));
		responseObject.put("teamContainers", teamContainers);
		responseObject.put("itemLinks", itemLinks);

		return new ResponseEntity<Object>(responseObject, HttpStatus.OK);

	}

	@RequestMapping(value = { "/getSolutionDependencies/{sessionBoardId}" }, method = { RequestMethod.GET })
	@ResponseBody
	public ResponseEntity<Object> getSolutionDependencies(@PathVariable("sessionBoardId") String sessionBoardId) {

		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

		Session session = sessionBoard.getSession();

		List<ItemLink> itemLinks = itemLinkRepository.findBySourceSessionIdOrTargetSessionId(session.getId(), session.getId());
		List<String> solutionsIds = new ArrayList<String>();
		List<String> sessionIds = new ArrayList<String>();
		List<String> itemIds = new ArrayList<String>();
		List<String> containerIds = new ArrayList<String>();

		HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();

		if (PropertyValidator.isValid(itemLinks)) {

			for (ItemLink itemLink : itemLinks) {

				if (duplicationCheckMap.get(itemLink.getSolutionId()) == null) {
					duplicationCheckMap.put(itemLink.getSolutionId(), itemLink.getSolutionId());
					solutionsIds.add(itemLink.getSolutionId());
				}

				if (PropertyValidator.isValid(itemLink.getSourceSessionId())) {
					if (duplicationCheckMap.get(itemLink.getSourceSessionId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceSessionId(), itemLink.getSourceSessionId());
						sessionIds.add(itemLink.getSourceSessionId());
					}
				}

				if (PropertyValidator.isValid(itemLink.getTargetSessionId())) {
					if (duplicationCheckMap.get(itemLink.getTargetSessionId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetSessionId(), itemLink.getTargetSessionId());
						sessionIds.add(itemLink.getTargetSessionId());
					}
				}

				if (PropertyValidator.isValid(itemLink.getSourceContainerId())) {
					if (duplicationCheckMap.get(itemLink.getSourceContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceContainerId(), itemLink.getSourceContainerId());
						containerIds.add(itemLink.getSourceContainerId());
					}
				}

				if (PropertyValidator.isValid(itemLink.getTargetContainerId())) {
					if (duplicationCheckMap.get(itemLink.getTargetContainerId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetContainerId(), itemLink.getTargetContainerId());
						containerIds.add(itemLink.getTargetContainerId());
					}
				}

				if (PropertyValidator.isValid(itemLink.getSourceItemId())) {
					if (duplicationCheckMap.get(itemLink.getSourceItemId()) == null) {
						duplicationCheckMap.put(itemLink.getSourceItemId(), itemLink.getSourceItemId());
						itemIds.add(itemLink.getSourceItemId());
					}
				}

				if (PropertyValidator.isValid(itemLink.getTargetItemId())) {
					if (duplicationCheckMap.get(itemLink.getTargetItemId()) == null) {
						duplicationCheckMap.put(itemLink.getTargetItemId(), itemLink.getTargetItemId());
						itemIds.add(itemLink.getTargetItemId());
					}
				}

			}

		}

		List<SolutionBoard> solutionBoards = solutionBoardRepository.findByIdIn(solutionsIds);
		List<Container> containers = containerRepository.findByIdIn(containerIds);
		List<Item> items = itemRepository.findByIdIn(itemIds);
		List<Session> sessions = sessionRepository.findByIdIn((List) sessionIds);
		HashMap<String, Object> responseObject = new HashMap<String, Object>();
		responseObject.put("links", itemLinks);
		responseObject.put("solutionBoards", solutionBoards);
		responseObject.put("sessions", sessions);
		responseObject.put("containers", containers);
		responseObject.put("items", DragDropItemView.fromAll(items));
		return new ResponseEntity<Object>(responseObject, HttpStatus.OK);

	}

	private void transformItemLinksStatus(Item item, List<Status> statuses) {
		if (PropertyValidator.isValid(statuses) && statuses.size() == 2) {
			List<ItemLink> itemLinks = item.getItemLinks();
			this.transformItemLinksStatus(itemLinks, statuses);

		}

	}

	private void transformItemLinksStatus(List<ItemLink> itemLinks, List<Status> statuses) {
		if (PropertyValidator.isValid(statuses) && statuses.size() == 2 && PropertyValidator.isValid(itemLinks)) {
			for (ItemLink link : itemLinks) {
				if (!PropertyValidator.isValid(link.getWfStatus())) {
					if(link.getStatus().equals("Open")) 
					link.setWfStatus(statuses.get(0));
					else
						 link.setWfStatus(statuses.get(1));
				}
			}

		}

	}

	@RequestMapping(value = { "/board/saveteamorder" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> saveTeamOrder(@RequestBody HashMap<String, Object> payload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String sessionBoardId = (String) payload.get("sessionBoardId");
		String teamSeqStr = (String) payload.get("teamSequence");
		if (!PropertyValidator.isValid(teamSeqStr)) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		List<String> finalSequence = new ArrayList<String>();
		String[] newTeamSequences = teamSeqStr.split(",");
		HashMap<String, String> newTeamSequencesMap = new HashMap<String, String>();
		for (String sequence : newTeamSequences) {
			newTeamSequencesMap.put(sequence, sequence);
			finalSequence.add(sequence);

		}
		if (!PropertyValidator.isValid(sessionBoardId)) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} else {

			SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
			if (!PropertyValidator.isValid(sessionBoard)) {
				responseJson.put("success", false);
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			HashMap<String, String> saveTeamSequencesMap = new HashMap<String, String>();

			// append saved teams missing from the new order
			for (String sequence : sessionBoard.getTeamSequence()) {

				saveTeamSequencesMap.put(sequence, sequence);
				if (newTeamSequencesMap.get(sequence) == null) {
					finalSequence.add(sequence);
				}

			}

			// drop teams that are not on the saved board
			for (int i = 0; i < finalSequence.size(); i++) {
				String sequence = finalSequence.get(i);
				if (saveTeamSequencesMap.get(sequence) == null) {
					finalSequence.remove(i);
					i--;

				}
			}

			sessionBoard.setTeamSequence(finalSequence.toArray(new String[] {}));
			sessionBoard = sessionBoardRepository.save(sessionBoard);
			responseJson.put("success", true);
			responseJson.put("sessionBoard", sessionBoard);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		}

	}

	private Item transform(Item vo) {
		return new Item(vo);
	}

	@RequestMapping(value = { "/board/{boardId}/errors" }, method = { RequestMethod.POST })
	@ResponseBody
	public ResponseEntity<Object> getSessionErrors(@PathVariable("boardId") String boardId,
			@RequestBody HashMap<String, Object> payload) {

		List<AlmError> list = almErrorRepository.findBySessionBoardId(boardId);

		return new ResponseEntity<Object>(list, HttpStatus.OK);

	}

	@RequestMapping(value = { "/fetchtfsmeta/{almId}" })
	@ResponseBody
	public ResponseEntity<Object> fetchTFSMeta(@PathVariable("almId") String almId) {
		

		AlmAccount almAccount = almAccountRepository.findOne(almId);
		tfSservice.fetchTFSMeta(almAccount);
		
		return new ResponseEntity<Object>(null, HttpStatus.OK);

	}

	@RequestMapping(value = { "/fetchtfsprojects/{almId}" })
	@ResponseBody
	public ResponseEntity<Object> fetchTFSProjects1(@PathVariable("almId") String almId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		AlmAccount almAccount = almAccountRepository.findOne(almId);
		try {
			String tfsProjects = tfSservice.fetchTFSProjects(almAccount);
			responseJson.put("tfsProjects", tfsProjects);

			responseJson.put("success", true);

		} catch (BradevanJiraException e2) {
			responseJson.put("success", false);
			responseJson.put("almError", e2);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = { "/ignoreKanbanMappedItems/{sessionId}" })
	@ResponseBody
	public ResponseEntity<Object> ignoreKanbanMappedItems(@PathVariable("sessionId") String sessionId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {
			Session session = sessionRepository.findOne(sessionId);
			session.setItemsAddedFromKanban(new ArrayList<>());
			session = sessionRepository.save(session);

			responseJson.put("session", session);

			responseJson.put("success", true);

		} catch (BradevanJiraException e2) {
			responseJson.put("success", false);
			responseJson.put("almError", e2);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	/*
	 * Rearranges board items so they line up with team and sprint mappings.
	 * The work runs on a background thread; completion is reported through onResyncComplete.
	 */
	@RequestMapping(value = "/arrangeItemsWithTeamMapping/{sessionBoardId}", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<Object> arrangeItemsWithTeamMapping(@PathVariable("sessionBoardId") final String sessionBoardId,
			@RequestBody final HashMap<String, String> payload) {

		// The response returns before any work is done; callers learn the outcome only through
		// onResyncComplete, keyed by the payload's syncId.
		new Thread(new Runnable() {
			@Override
			public void run() {

				final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				final ArrayList<SessionBoard> sessionBoards = new ArrayList<>();
				// This one-element list is set as the session boards of every item touched below,
				// replacing whatever boards those items had.
				sessionBoards.add(sessionBoard);

				List<TFSTeamMapping> tfsTeamMappings = sessionBoard.getSession().getTfsAlmConfigurations().getTeamMappings();

				List<ItemSyncMapper> itemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);
				// Keyed by team id; if two mappings share a team id, the later one wins.
				HashMap<String, TFSTeamMapping> teamMapperByTeamIdMap = new HashMap<>();
				if (PropertyValidator.isValid(tfsTeamMappings)){
					for (TFSTeamMapping mapper : tfsTeamMappings) {
						teamMapperByTeamIdMap.put(mapper.getKendisTeamId(), mapper);
					}
				}

				// The key is the sprint's iteration path joined to an area path with no separator,
				// e.g. "P\S1" + "P\A" gives "P\S1P\A". It must be built the same way as the lookup
				// keys below. A later mapper with the same key replaces an earlier one.
				HashMap<String, ItemSyncMapper> syncMapperByIterationMap = new HashMap<>();
				if (PropertyValidator.isValid(itemSyncMappers)){
					for(ItemSyncMapper mapper: itemSyncMappers) {

						if (PropertyValidator.isValid(mapper.getTfsSprint())){
							mapper.getTeam();
							mapper.getContainer();
							TFSTeamMapping teamMapping = teamMapperByTeamIdMap.get(mapper.getTeam().getId());

							if(!sessionBoard.getSession().getAreaPathDisabled()){

								if(PropertyValidator.isValid(teamMapping.getTfsAreaPathsForTeam()))
									teamMapping.getTfsAreaPathsForTeam().forEach(areaPath -> syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + areaPath, mapper));
								else
									syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath() + teamMapping.getTfsAreaPath(), mapper);
							}else{
								// With area paths disabled, only the iteration path is used,
								// matching the lookup below.
								syncMapperByIterationMap.put(mapper.getTfsSprint().getIterationPath(), mapper);
							}
						}
					}
				}

				ArrayList<Item> itemsToBeSaved = new ArrayList<>();
				ArrayList<TeamContainer> teamContainersToSave = new ArrayList<>();
				HashMap<String, Object> boardItems = getBoardItems1(sessionBoardId, null);
				if(PropertyValidator.isValid(boardItems)){
					List<Item> items = (List<Item>)boardItems.get("items");

					if (PropertyValidator.isValid(items)){
						for (Item parentItem: items){
							for (Item subItem: parentItem.getSubItems()){

								// Sub items without an iteration path are left untouched and not
								// saved.
								if (PropertyValidator.isValid(subItem.getTfsIterationPath())){

									TeamContainer cteamContainer = null;
									ItemSyncMapper itemSyncMapper = null;

									if (!sessionBoard.getSession().getAreaPathDisabled()){
										itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath() + subItem.getTfsAreaPath());
									}else{
										itemSyncMapper = syncMapperByIterationMap.get(subItem.getTfsIterationPath());
									}

									if (PropertyValidator.isValid(itemSyncMapper)){
										if (PropertyValidator.isValid(parentItem.getTeamContainers())){
											// Reuse the parent's first container whose team and
											// container ids both match the mapper.
											for (TeamContainer tc : parentItem.getTeamContainers()){
												if (tc.getTeam().getId().equals(itemSyncMapper.getTeam().getId())
														&& tc.getContainer().getId().equals(itemSyncMapper.getContainer().getId())){
													cteamContainer = tc;
													break;
												}
											}
										}

										if (cteamContainer == null ){
											cteamContainer = new TeamContainer();
											teamContainersToSave.add(cteamContainer);
											cteamContainer.setTeam(itemSyncMapper.getTeam());
											cteamContainer.setContainer(itemSyncMapper.getContainer());
											// The id is assigned here so the sub item can
											// reference the container before anything is saved.
											final String newItemId = ObjectId.get().toString();
											cteamContainer.setId(newItemId);

											ArrayList<TeamContainer> parentTeamContainers;
											if (PropertyValidator.isValid(parentItem.getTeamContainers())){
												// The parent's container list is copied before the
												// new container is appended.
												parentTeamContainers = new ArrayList<>(parentItem.getTeamContainers());
											}else{
												parentTeamContainers = new ArrayList<>();
											}
											parentTeamContainers.add(cteamContainer);

											parentItem.setTeamContainers(parentTeamContainers);
											parentItem.setSessionBoards(sessionBoards);

											// A parent can be queued more than once if several of
											// its sub items create containers.
											itemsToBeSaved.add(parentItem);
										}
										// The sub item ends up with exactly this one container,
										// replacing any it had.
										ArrayList<TeamContainer> teamContainers = new ArrayList<>();
										teamContainers.add(cteamContainer);
										subItem.setTeamContainers(teamContainers);
										subItem.setSessionBoards(sessionBoards);

										if (PropertyValidator.isValid(cteamContainer))
											subItem.applySprintDates(sessionBoard.getSession(), null, null);

										itemsToBeSaved.add(subItem);
									}
								}
							}
						}
					}
				}

				// Containers are saved before the items that reference them, and empty batches are
				// skipped.
				if(teamContainersToSave.size() > 0)
					teamContainerRepository.save(teamContainersToSave);
				if(itemsToBeSaved.size() > 0)
					itemRepository.save(itemsToBeSaved);

				String syncId = payload.get("syncId");
				ObjectMapper mapper = new ObjectMapper();

				HashMap<String, Object> responseJson = new HashMap<>();
				responseJson.put("success", true);
				try {
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId, "", content, "ItemsRearranged");

				} catch (JsonProcessingException e1) {
					// If serialization fails, no completion notice is sent.
					e1.printStackTrace();
				}
			}
		}).start();

		return new ResponseEntity<>("success", HttpStatus.OK);
	}

	/**
	 * Handles dragging and dropping of items on the program board: removes and adds
	 * team containers, updates parent, sequence, sprint and area path information of
	 * the item and its children, then triggers the TFS and Jira updates and the
	 * removal of empty cards.
	 * 
	 * @param payload drag and drop request data
	 * @return response holding the updated item, children, team container and links
	 */
	@RequestMapping(value = "/updateItemTeamContainer", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> updateItemTeamContainer(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String,Object>();

        long __perfT0 = System.currentTimeMillis();
        String __perfEvt = Long.toHexString(System.nanoTime());
        boolean __perfHasRemove = (payload.get("removeTC") != null);
        boolean __perfHasAdd = (payload.get("addTC") != null);
        LOGGER.info("[perf-remove] " + __perfEvt + " START op=" + (__perfHasRemove ? (__perfHasAdd ? "BOTH" : "REMOVE") : "ADD")
                + " itemId=" + payload.get("itemId") + " childId=" + payload.get("childId")
                + " parentChange=" + payload.get("parentChange"));

		String parentChange = (String)payload.get("parentChange");
		String teamChange = (String)payload.get("teamChange");
		String tfsSprintChange = (String)payload.get("tfsSprintChange"); // "true" if TFS sprint changed on drag and drop
		String tfsSprintPath = (String)payload.get("tfsSprintPath"); 
		String tfsAreaPath = (String)payload.get("tfsAreaPath");
		String tfsProjectId = (String)payload.get("tfsProjectId");
		String tfsProject = (String)payload.get("tfsProject");
		String igonreAreaPath = (String)payload.get("igonreAreaPath");
		
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList)payload.get("tfsAreaPathsForTeam");
		
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");
		
		String itemId = (String)payload.get("itemId");
		String parentId = (String)payload.get("parentId"); // New parent ID
		String teamContainerStr = (String) payload.get("addTC"); // Add Team Container
		boolean changeParent = PropertyValidator.isValid(parentChange) && parentChange.equals("true") ? true : false;
		
		boolean setSequence = false;
		double sequence = 0;
		String sequenceKey = "";
		
		if(payload.get("sequence") != null) {
			setSequence = true;
			sequence = Double.parseDouble((String)payload.get("sequence"));
			sequenceKey = (String)payload.get("sequenceKey");
		}
		boolean isChildTeamContainerUpdate = false;
		
		String metaMap = (String) payload.get("metaMap");
		Gson gson = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
        HashMap<String, Object> _meta = gson.fromJson(metaMap, T.getType()); 

        if (_meta == null) {
            LOGGER.warn("updateItemTeamContainer: missing/blank metaMap in payload; aborting drag-drop");
            responseJson.put("success", false);
            responseJson.put("message", "metaMap is required");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
        }
		String jiraFieldsJson = (String)_meta.get("itemJiraFields");
		// build field map only for valid field values else value will be considered as null or empty

		ItemJiraFieldMap jiraField = null;
		if(PropertyValidator.isValid(jiraFieldsJson)) {
			jiraField = gson.fromJson(jiraFieldsJson, ItemJiraFieldMap.class);
		}

		String updateChildId = (String)payload.get("childId");
		HashMap<String, Object> removeTC = (HashMap<String, Object>) payload.get("removeTC");
		Item item = itemRepository.findById(itemId);
		
		if(item.getKendisId() != null && item.getFields() != null
		        && _meta.containsKey("popupLinkedARTs")) {

		    item.getFields().put("popupLinkedARTs", _meta.get("popupLinkedARTs"));
		    _meta.remove("popupLinkedARTs");
		}

        if(item.getPhoenixSequence() == null) {
        	item.setPhoenixSequence(item.maxPhoenixSequence());
        }
		
		if(!PropertyValidator.isValid(item.getSessionBoards())) {
            LOGGER.warn("updateItemTeamContainer: item " + itemId + " has no session boards; aborting drag-drop");
            responseJson.put("success", false);
            responseJson.put("message", "Item is not associated with any board");
            return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
	     }
		
		String itemBoardId = item.getSessionBoards().get(0).getId();
		SessionBoard sessionBoard = sessionBoardRepository.findSessionBoardById(itemBoardId);
		// keep track of parent information before item is saved with the new parent information
		//TODO: Use Pair instead of seperate variales to make it simpler and efficiency
		Item movingStory = null;
		String oldParentId = null; //tfsId
		String oldParenKendistId = null; //kendisId

		if(item.getParent() != null) {
			oldParentId = item.getParent().getTfsId();
			oldParenKendistId = item.getParent().getId();
			movingStory = item;
		}
		
		item.setMetaMap(metaMap);
		List<Item> childs = null;
		// if child is updated along with the parent, update parent ref, but do not update parent log
		boolean avoidParentLog = false;
		if(updateChildId != null && !updateChildId.equals("all") && !updateChildId.equals("teamcontainer")) {
			Item child = itemRepository.findById(updateChildId);
			childs = new ArrayList<Item>();
			childs.add(child);
			if(changeParent) { // When parent change move story
				oldParentId = child.getParent().getTfsId(); // Set old parent to story in case of changing parent
				oldParenKendistId = child.getParent().getId(); 
				movingStory = child;
				child.setParent(item);
			}
			if(PropertyValidator.isValid(teamChange) && !teamChange.equals("true")){ //TODO make it enum
				avoidParentLog = true;
			}
		}
		// If this is a user story + update it's existing team container
		if(item.getType().equals(Item.Type.UserStory.name()) && PropertyValidator.isValid(item.getTeamContainers())) {
			item.setContainer(item.getTeamContainers().get(0).getContainer());
			item.setTeam(item.getTeamContainers().get(0).getTeam());
		}
		// Moving item to another team container + remove the old team container 1st  
		TeamContainer teamContainer = null, removedTC = null;
		if(removeTC != null) { // if remove team container
			long __perfRemoveStart = System.currentTimeMillis();
			String removeTCId = (String)removeTC.get("id");
			List<TeamContainer> teamContainers = item.getTeamContainers();
			if(teamContainers != null) {
                for(int i=0; i<teamContainers.size(); i++) {
                    TeamContainer tc = teamContainers.get(i);
                    if(tc.getId().equals(removeTCId)) {
                        removedTC = teamContainers.remove(i);
                        break; // Assuming one TC per item (as checked in code ahead)
                    }
                }
			}
			item.setTeamContainers(teamContainers);
			Boolean removeChild = (Boolean) removeTC.get("child");
			boolean __perfFetchedChilds = false;
			if(childs == null) {
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(removeTCId);
				tcs.add(tc);
				Item parent = new Item(); parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);
				__perfFetchedChilds = true;
			}
			if(removeChild != null && removeChild == true && childs != null) { // if we need to remove team container from child 
				for(Item child: childs) {
					child.setTeamContainers(new ArrayList<TeamContainer>());
				}
			}
			LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
					+ "ms STAGE=removeTC dt=" + (System.currentTimeMillis() - __perfRemoveStart)
					+ "ms childsCount=" + (childs == null ? 0 : childs.size())
					+ " fetchedChilds=" + __perfFetchedChilds
					+ " clearedChilds=" + (Boolean.TRUE.equals(removeChild)));
		}
		Container oldContainer = null;
		Team oldTeam = null;

		HashMap<String,String> childPreviousAreaPathMap = new HashMap<>();
		if(teamContainerStr != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
			} catch (JsonParseException e) {
			} catch (JsonMappingException e) {
			} catch (IOException e) {
			}

			if(item.getType().equals(Item.Type.Feature.name()) && PropertyValidator.isValid(teamContainer.getId())) {
				isChildTeamContainerUpdate = true;
				TeamContainer old = teamContainerRepository.findOne(teamContainer.getId());
				if(old != null) {
					oldContainer = old.getContainer();
					oldTeam = old.getTeam();
				}
			}
			teamContainer.setContainer(containerRepository.findOne(teamContainer.getContainer().getId()));
			teamContainer = teamContainerRepository.save(teamContainer);            

			if(updateChildId != null && updateChildId.equals("teamcontainer")) { // children currently in the new team container are updated along with the parent
				ArrayList<TeamContainer> tcs = new ArrayList<TeamContainer>();
				TeamContainer tc = new TeamContainer();
				tc.setId(teamContainer.getId());
				tcs.add(tc);
				Item parent = new Item(); parent.setId(item.getId());
				childs = itemRepository.findByParentAndTeamContainersIn(parent, tcs);            	
			}
			List<TeamContainer> itemTeamContainers = item.getTeamContainers();
			if(itemTeamContainers == null) {
				itemTeamContainers = new ArrayList<TeamContainer>();
				item.setTeamContainers(itemTeamContainers);
			}
			
			// Item with a parent: clear its team containers and point its links to the new team container and parent
			if(!(item.getParent() == null)) { //Not updating child item links here, shall happen below
				if(itemTeamContainers !=null) {
					itemTeamContainers.clear();
				}
					
				List<ItemLink> allItemLinks = new ArrayList<ItemLink>();
				List<ItemLink> outboundItemLinks = item.getItemLinks();
				if(PropertyValidator.isValid(outboundItemLinks)) {
					for(int i = 0; i < outboundItemLinks.size(); i++) {
						ItemLink link = outboundItemLinks.get(i);
						link.setSourceTeamContainerId(teamContainer.getId());
						if(PropertyValidator.isValid(parentId)) {
							link.setSourceFeatureId(parentId);
						}
						else {
							link.setSourceFeatureId(item.getParent().getId());
						}
					}
					allItemLinks.addAll(outboundItemLinks);
				}

				List<ItemLink> inboundItemLinks = itemLinkRepository.findByTargetUserStoryId(item.getId());
				if(PropertyValidator.isValid(inboundItemLinks)) {
					for(int i = 0; i < inboundItemLinks.size(); i++) {
						ItemLink link = inboundItemLinks.get(i);
						link.setTargetTeamContainerId(teamContainer.getId());
                       if(PropertyValidator.isValid(parentId)) {
						   link.setTargetFeatureId(parentId);
					    }
						else {
							link.setTargetFeatureId(item.getParent().getId());
						}
					}
					allItemLinks.addAll(inboundItemLinks);
				}

				if(PropertyValidator.isValid(allItemLinks)) {
					itemLinkRepository.save(allItemLinks);
					responseJson.put("updatedLinks", allItemLinks);
				}
			}
			
			
			// START - Update TeamContainer Cleanup - Block removes duplicate team containers for the item
			//Assign the updated team container to the user story
			//Also remove all other team containers that have the same team+container id as the new team container, or that duplicate each other
			//TODO Should we simply match container only and not team? 
			HashMap<String, Boolean> duplicationCheckMapTeamContainer = new HashMap<String, Boolean>();
			for(int i=0; i<itemTeamContainers.size(); i++) {
				TeamContainer tc = itemTeamContainers.get(i);
				int index = -1;
				if(tc == null) {
					index = i;
				} else {
					if(tc.getId().equals(teamContainer.getId())) { // Already existing team container, remove it as it is added again below
						index = i;
					}

					if(PropertyValidator.isValid(tc.getTeam())  && PropertyValidator.isValid(tc.getContainer()) ) { //Removing duplicate TC
						String key = tc.getTeam().getId() + ":" + tc.getContainer().getId();
						if(tc.getTeam().getId().equals(teamContainer.getTeam().getId()) && tc.getContainer().getId().equals(teamContainer.getContainer().getId())) {
							index = i;
						}
						else if(PropertyValidator.isValid(duplicationCheckMapTeamContainer.get(key))) {
							index = i;
						}
						if(index >-1) {
							duplicationCheckMapTeamContainer.put(key, true);
						}
					} else {
						index = i;
					}
				}
				if(index >-1 && index < itemTeamContainers.size()) { // TODO Why there should be a case when index > size ? needs some investigation
					itemTeamContainers.remove(index);
					i--;
				}
			}
			// Add the team container to the item
			itemTeamContainers.add(teamContainer);
			//END - Update TeamContainer Cleanup
			
			// if child list has something, then go and update all child items with the new user story team container
			if(childs != null) {
				List<TeamContainer> citemTeamContainers = new ArrayList<TeamContainer>();
				citemTeamContainers.add(teamContainer);
				
				List<ItemLink> inboundDeps = new ArrayList<ItemLink>();
				List<ItemLink> outboundDeps = new ArrayList<ItemLink>();
				
				for(Item child : childs) {
					if(PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(tfsProject)){
						
						// adding child area path to map
						String previousChildProject = child.getTfsProjectId();
						String previousChildAreaPath = child.getTfsAreaPath();
						childPreviousAreaPathMap.put(child.getId(),previousChildAreaPath);
						
						child.setTfsProjectId(tfsProjectId);
						child.setTfsProject(tfsProject);
						
						if(PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) {
							// Keep the child's area path if it is allowed for the team or is a sub area path of the dropped one
							if(tfsAreaPath != null && !tfsAreaPath.equals(previousChildAreaPath)) {
								String _areaPath = null;
								
								if(PropertyValidator.isValid(tfsAreaPathsForTeam)) {
									_areaPath = tfsAreaPathsForTeam.stream()
										    .filter(ap -> ap.equals(previousChildAreaPath))
										    .findAny()
										    .orElse(null);									
								}
								
								if(includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousChildAreaPath) && previousChildAreaPath.startsWith(tfsAreaPath +"\\")) {
									_areaPath = previousChildAreaPath;
								}
									
									
								if(_areaPath == null && PropertyValidator.isValid(tfsSprintPath)) {
									String project = tfsSprintPath.substring(0,tfsSprintPath.indexOf("\\"));

									if(!sessionBoard.getSession().getAreaPathDisabled()){
										if(PropertyValidator.isValid(tfsAreaPath)) {
											child.setTfsAreaPath(tfsAreaPath);
										} else {
											child.setTfsAreaPath(project);//TODO why it is not null safe
										}
									} else {
										if(previousChildProject != null && !previousChildProject.equals(tfsProjectId)) { // If we are changing only the project, then child area path should also be set correctly
											if(PropertyValidator.isValid(tfsAreaPath)) {
												child.setTfsAreaPath(tfsAreaPath);
											} else {
												child.setTfsAreaPath(project);//TODO why it is not null safe
											}
										}
									}
								}
							}
							child.setTfsIterationPath(tfsSprintPath);
						}	               	    	           
					}

					List<ItemLink> itemLinks = child.getItemLinks();
					if(PropertyValidator.isValid(itemLinks)) {
						for(int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setSourceTeamContainerId(teamContainer.getId());
							link.setSourceFeatureId(item.getId());
						}
						outboundDeps.addAll(itemLinks); // outbound links depend on the child story, so they are fixed on drag and drop
					}
					
					itemLinks = itemLinkRepository.findByTargetUserStoryId(child.getId());
					if(PropertyValidator.isValid(itemLinks)) {
						for(int i = 0; i < itemLinks.size(); i++) {
							ItemLink link = itemLinks.get(i);
							link.setTargetTeamContainerId(teamContainer.getId());
							link.setTargetFeatureId(item.getId());
						}
						inboundDeps.addAll(itemLinks); // inbound links depend on the child story, so they are fixed on drag and drop
					}
					if(PropertyValidator.isValid(child.getTeamContainers())) {
						child.setContainer(child.getTeamContainers().get(0).getContainer());
						child.setTeam(child.getTeamContainers().get(0).getTeam());
					}

					child.setTeamContainers(citemTeamContainers);
					child.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
				}
				if(PropertyValidator.isValid(outboundDeps)) {
					itemLinkRepository.save(outboundDeps);
				}
				if(PropertyValidator.isValid(inboundDeps)) { 
					itemLinkRepository.save(inboundDeps);
					responseJson.put("updatedLinks", inboundDeps);
				}
			}
			
			responseJson.put("teamContainer", teamContainer);
			if(!avoidParentLog) {
				item.putLastUpdatedValue(Item.Actions.teamContainer.name(), teamContainer);
			}
			if(oldContainer != null) {
				item.putLastUpdatedValue("oldContainer", oldContainer);
				if(!PropertyValidator.isValid(item.getContainer())) {
					item.setContainer(oldContainer);
				}
			}
			if(oldTeam != null) {
				item.putLastUpdatedValue("oldTeam", oldTeam);
				if(!PropertyValidator.isValid(item.getTeam())) {
					item.setTeam(oldTeam);
				}
			}
		}
		
		if(setSequence)
		{
			if(sequenceKey.equals("sequence"))
				item.setSequence(sequence);
			else
				item.setBacklogSequence(sequence);
		}
		
		if(parentId != null && item.getType().equals(Item.Type.UserStory.name())) {
			Item parent = new Item();
			parent.setId(parentId);
			item.setParent(parent);
		}// else parent already updated above before save
		
		String movingTfsId = null, movingTfsProject = null;
		List<Item> tfsItemsToBeUpdated = new ArrayList<>();
		
		// Getting Old Path
		String [] oldPaths = {null, null};
		if (movingStory != null) {
			oldPaths = putAreaPathInItem(movingStory, sessionBoard, payload);
			movingTfsId = movingStory.getTfsId();
			movingTfsProject = movingStory.getTfsProject();
		}
		
		Session session = null;
		if(PropertyValidator.isValid(item.getSessionBoards())) {
			session = item.getSessionBoards().get(0).getSession();
		}
		
		
		Date itemStartDate = null, itemEndDate = null;
		if(_meta.containsKey("startDateStr")  && _meta.containsKey("endDateStr")) {
			SimpleDateFormat sdf = null;
			try {
				sdf = new SimpleDateFormat("dd MMM yyyy");
				itemStartDate = sdf.parse((String) _meta.get("startDateStr"));
				itemEndDate = sdf.parse((String) _meta.get("endDateStr"));
				if(item.getType().equals(Item.Type.UserStory.name())) {
					item.setStartDate(itemStartDate);
					item.setEndDate(itemEndDate);
				}
			} catch (ParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}
		}
		if(!item.getType().equals(Item.Type.Feature.name())) { //FIXME Updating start/end date for other PI stories remaining
			if(session != null && item.storySprintChanged()) {
				item.applySprintDates(session, itemStartDate, itemEndDate); 
			}
		} else if (childs != null && session != null) {
			_meta.put("event", "Child-Update-Event");
			_meta.put("syncId", UUID.randomUUID());
			_meta.put("type", Item.Type.UserStory.name());
			_meta.put("oldParentId", oldParenKendistId);
			_meta.put("newParentId", item.getId());
			_meta.put("parentChange", !item.getId().equals(oldParenKendistId));
			_meta.put("newIndex", "0"); // New index set to zero by default
			_meta.remove("childId");
			String storyMeta = gson.toJson(_meta);
			for(Item child : childs) {
				if(child.storySprintChanged() || (child.getContainer() != null && !child.getContainer().equals(oldContainer))) {
					child.applySprintDates(session, itemStartDate, itemEndDate); 
					if(!PropertyValidator.isValid(child.getMetaMap())) {
						child.setMetaMap(storyMeta);
					}
				}
			}
		}
		int emptyCard = -1;
		long __perfItemSaveStart = System.currentTimeMillis();
		item = itemRepository.save(item);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=itemSave dt=" + (System.currentTimeMillis() - __perfItemSaveStart) + "ms");
		if(PropertyValidator.isValid(item.getTeamContainers())) {
			System.out.println("teamContainerAfterSave : "+ (item.getTeamContainers().get(0).getId()));
		}
		if(!item.getType().equals(Item.Type.Feature.name())) {
			tfsItemsToBeUpdated.add(item);
			emptyCard = tfsItemsToBeUpdated.size() - 1;			
		}

		// Links are included in the response only when a team container was added;
		// rich parent data only when a team container was added or the parent changed.
		final boolean __includeLinks = teamContainerStr != null;
		final boolean __includeRichParent = (teamContainerStr != null) || changeParent;
		if(childs != null) {
			long __perfChildsSaveStart = System.currentTimeMillis();
			int __perfChildsCount = childs.size();
			if(childs.size() == 1) {
				Item child = childs.get(0);
				child = itemRepository.save(child);
				responseJson.put("child", DragDropItemView.from(child, __includeLinks, __includeRichParent));
				tfsItemsToBeUpdated.add(child);
				emptyCard = tfsItemsToBeUpdated.size() - 1;
			} else {
				responseJson.put("childs", DragDropItemView.fromAll(childs, __includeLinks, __includeRichParent));
				tfsItemsToBeUpdated.addAll(itemRepository.save(childs));
			}
			LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
					+ "ms STAGE=childsSave dt=" + (System.currentTimeMillis() - __perfChildsSaveStart)
					+ "ms childsCount=" + __perfChildsCount);
		}
		
		long __perfDtoStart = System.currentTimeMillis();
		responseJson.put("item", DragDropItemView.from(item, __includeLinks, __includeRichParent));
		long __perfAfterItemDto = System.currentTimeMillis();
		responseJson.put("newGroup", _meta.get("newGroup"));
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=dtoBuild dt=" + (System.currentTimeMillis() - __perfDtoStart)
				+ "ms itemDtoDt=" + (__perfAfterItemDto - __perfDtoStart)
				+ "ms includeLinks=" + __includeLinks + " includeRichParent=" + __includeRichParent);
		
		long __perfTfsStart = System.currentTimeMillis();
		updateTFSOnDragDrop(item, sessionBoard, payload, tfsItemsToBeUpdated, parentId, oldParentId, movingTfsId, movingTfsProject, oldPaths[0], oldPaths[1], childPreviousAreaPathMap, changeParent, isChildTeamContainerUpdate);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=tfsTrigger dt=" + (System.currentTimeMillis() - __perfTfsStart)
				+ "ms tfsItemsCount=" + tfsItemsToBeUpdated.size());
		long __perfJiraStart = System.currentTimeMillis();
		updateJiraOnDragDrop(item, childs, teamContainer, removedTC, "true".equals(parentChange) ? oldParenKendistId: null, jiraField, sessionBoard);
		LOGGER.info("[perf-remove] " + __perfEvt + " t=" + (System.currentTimeMillis() - __perfT0)
				+ "ms STAGE=jiraTrigger dt=" + (System.currentTimeMillis() - __perfJiraStart) + "ms");
		
		// Identify the removed team container keys..trigger remove empty cards to optimize empty card processing
		if(emptyCard > -1 &&
				tfsItemsToBeUpdated.get(emptyCard).getType().equals(Item.Type.UserStory.name()) &&
				Boolean.TRUE.equals(sessionBoard.getSession().getRemoveEmptyItems())) {
			List<String> parents = new ArrayList<>();
			if(tfsItemsToBeUpdated.get(emptyCard).storySprintChanged() || tfsItemsToBeUpdated.get(emptyCard).storyTeamChanged()) {
				// Case 1: If sprint changes or team changes then the story would have moved from possibly non-empty container to other
				parents.add(tfsItemsToBeUpdated.get(emptyCard).getParent().getId());
			}
			if(oldParenKendistId != null && !tfsItemsToBeUpdated.get(emptyCard).getParent().getId().equals(oldParenKendistId)) {
				// Case 2: Root Feature has changed on moving, will only need to remove empty containers in this case if parent has changed
				parents.add(oldParenKendistId);
			}
			responseJson.put("removedTcKeys", customRepositoryImpl.removeEmptyCards(parents, true));
		}
        LOGGER.info("[perf-remove] " + __perfEvt + " END TOTAL=" + (System.currentTimeMillis() - __perfT0) + "ms");
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private void updateTFSOnDragDrop(Item item, SessionBoard sessionBoard, HashMap<String, Object> payload,
									 List<Item> tfsItemsToBeUpdated, String parentId, String oldParentItemId, String itemTfsId,
									 String itemTfsProject, String previousAreaPath, String previousProjectId,
									 HashMap<String, String> childPreviousAreaPathMap, boolean changeParent, boolean isChildTeamContainerUpdate) {

		String tfsSprintChange = (String) payload.get("tfsSprintChange");
		String tfsSprintPath = (String) payload.get("tfsSprintPath");
		String tfsAreaPath = (String) payload.get("tfsAreaPath");
		String tfsProjectId = (String) payload.get("tfsProjectId");
		String tfsProject = (String) payload.get("tfsProject");
		String igonreAreaPath = (String) payload.get("igonreAreaPath");
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList<String>) payload.get("tfsAreaPathsForTeam");
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");

		// only TFS-linked items with a sprint change; a Feature also needs child items to update
		if (((PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) || changeParent) &&
				PropertyValidator.isValid(item.getTfsId()) &&
				PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true") &&
				!(item.getType().equals("Feature") && !PropertyValidator.isValid(tfsItemsToBeUpdated))) {

			// the TFS updates run in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
					HashMap<String, Object> fields = new HashMap<String, Object>();
					if (changeParent) {
						Item parentItem = itemRepository.findOne(parentId);
						try {
							tfSservice.removeRelationInTFS(itemTfsId, oldParentItemId, almAccount);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
						String tfsLinkType = parentItem.getTfsLinkTypes().get(0);
						if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Forward")) {
							tfsLinkType = tfsLinkType.replace("-Forward", "-Reverse");
						} else if (PropertyValidator.isValid(tfsLinkType) && tfsLinkType.endsWith("-Reverse")) {
							tfsLinkType = tfsLinkType.replace("-Reverse", "-Forward");
						}
						JSONObject relationObject = new JSONObject();
						try {
							relationObject.put("rel", tfsLinkType);
							relationObject.put("url", parentItem.getTfsURL());
							fields.put("relation", relationObject);
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
					}

					if (tfsSprintChange.equals("true")) {
						if (PropertyValidator.isValid(tfsSprintPath) && tfsAreaPath != null && !(tfsAreaPath.equals(previousAreaPath))) {
							String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
							if (!PropertyValidator.isValid(igonreAreaPath)) {
								fields.put("teamProject", project);
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									if (PropertyValidator.isValid(tfsAreaPath)) {
										fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
									}
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								} else {
									if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								}
							}
						}
						if (!PropertyValidator.isValid(tfsSprintPath)) {
							fields.put("iterationPath", itemTfsProject);
						} else {
							fields.put("iterationPath", tfsSprintPath);
						}
					}
					for (Item tfsItem : tfsItemsToBeUpdated) {
						if (PropertyValidator.isValid(tfsItem.getTfsId())) {
							String previousAreaPath = childPreviousAreaPathMap.get(tfsItem.getId());
							if (PropertyValidator.isValid(igonreAreaPath)) {
								fields.put("teamProject", tfsItem.getTfsProject());
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsItem.getTfsAreaPath());
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										fields.put("areaPath", tfsItem.getTfsAreaPath());
									} else {
										fields.put("areaPath", previousAreaPath);
									}
								}
							} else if (PropertyValidator.isValid(tfsSprintPath) && tfsAreaPath != null && previousAreaPath != null && !(tfsAreaPath.equals(previousAreaPath))) {
								String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
								fields.put("teamProject", project);
								if (sessionBoard.getSession().getTeamFieldEnable()) {
									if (PropertyValidator.isValid(tfsAreaPath)) {
										fields.put(sessionBoard.getSession().getTeamFieldTeamRefrence(), tfsAreaPath);
									}
								} else if (!sessionBoard.getSession().getAreaPathDisabled()) {
									String _areaPath = null;
									if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
										_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
									}
									if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
										_areaPath = previousAreaPath;
									}
									if (_areaPath == null) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									} else {
										fields.put("areaPath", previousAreaPath);
									}
								} else {
									if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
										if (PropertyValidator.isValid(tfsAreaPath)) {
											fields.put("areaPath", tfsAreaPath);
										} else {
											fields.put("areaPath", project);
										}
									}
								}
							}
							try {
								if (tfsSprintChange.equals("true") && !PropertyValidator.isValid(tfsSprintPath)) {
									fields.put("iterationPath", tfsItem.getTfsProject());
								}
								TFSResponse response = tfsUtils.updateItemInTFS(tfsItem.getTfsId(), fields, almAccount);
								TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
								};
								Gson gsonExclusive = new Gson();
								HashMap<String, Object> responseMap = gsonExclusive.fromJson(response.getContent(),
										T.getType());
								Number almRevision = (Number) responseMap.get("rev");
								tfsItem.setAlmRevision("" + almRevision);
								itemRepository.save(tfsItem);
							} catch (BradevanJiraException vje) {
								LOGGER.warn("Failed to save TFS issue.");
								Gson gsonExclusive = new GsonBuilder()
										.addSerializationExclusionStrategy(new PushInclusionStrategy())
										.addDeserializationExclusionStrategy(new PushInclusionStrategy()).create();
								tfsItem.setErrorInAlmSync(true);
								tfsItem.setAlmErrorMessage(vje.getMessage());
								itemRepository.save(tfsItem);
								SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext()
										.getAuthentication().getPrincipal();
								User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
								LOGGER.error("Updating TFS item :: FAILED.. error message saved in item.", vje);
								almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj(tfsItem,
										tfsItem.getSessionBoards().get(0).getId(), loggedInUser, vje, false));
								PushSender.sendMsg(AlmErrorUtils.buildAlmPushJsonForTFS(tfsItem, tfsItem.getSessionBoards().get(0).getId(), "AlmError",
										null, null, null, null, null, gsonExclusive, vje.getMessage()));
							}
						}
					}
				}
			}).start();
		}
	}

	private String[] putAreaPathInItem(Item item, SessionBoard sessionBoard, HashMap<String, Object> payload) {
		String tfsSprintChange = (String) payload.get("tfsSprintChange");
		String tfsSprintPath = (String) payload.get("tfsSprintPath");
		String tfsAreaPath = (String) payload.get("tfsAreaPath");
		String tfsProjectId = (String) payload.get("tfsProjectId");
		String tfsProject = (String) payload.get("tfsProject");
		ArrayList<String> tfsAreaPathsForTeam = (ArrayList<String>) payload.get("tfsAreaPathsForTeam");
		Boolean includeSubAreaPaths = (Boolean) payload.get("includeSubAreaPaths");

		String previousAreaPath = item.getTfsAreaPath();
		String previousProjectId = item.getTfsProjectId();

		if (PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(tfsProject) && !Item.Type.Feature.toString().equals(item.getType())) {
			item.setTfsProjectId(tfsProjectId);
			item.setTfsProject(tfsProject);
			if (PropertyValidator.isValid(tfsSprintChange) && tfsSprintChange.equals("true")) {
				if (tfsAreaPath != null && !(tfsAreaPath.equals(previousAreaPath)) && PropertyValidator.isValid(tfsSprintPath)) {
					String project = tfsSprintPath.substring(0, tfsSprintPath.indexOf("\\"));
					if (!sessionBoard.getSession().getAreaPathDisabled()) {
						if (PropertyValidator.isValid(tfsAreaPath)) {
							String _areaPath = null;
							if (PropertyValidator.isValid(tfsAreaPathsForTeam)) {
								_areaPath = tfsAreaPathsForTeam.stream().filter(ap -> (ap.equals(previousAreaPath))).findAny().orElse(null);
							}
							if (includeSubAreaPaths != null && includeSubAreaPaths && PropertyValidator.isValid(previousAreaPath) && previousAreaPath.startsWith(tfsAreaPath + "\\")) {
								_areaPath = previousAreaPath;
							}
							if (_areaPath == null) {
								item.setTfsAreaPath(tfsAreaPath);
							}
						} else {
							item.setTfsAreaPath(project);
						}
					} else {
						if (previousProjectId != null && !previousProjectId.equals(tfsProjectId)) {
							if (PropertyValidator.isValid(tfsAreaPath)) {
								item.setTfsAreaPath(tfsAreaPath);
							} else {
								item.setTfsAreaPath(project);
							}
						}
					}
				}
				item.setTfsIterationPath(tfsSprintPath);
			}
		}

		return new String[]{previousAreaPath, previousProjectId};
	}

	@RequestMapping(value = "/getWorkItemUpdateWebhook", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWorkItemUpdateWebhook(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String workItemId = (String) payload.get("workItemId");
			String workItemTitle = (String) payload.get("workItemTitle");
			String almAccId = (String) payload.get("almAccId");
			String boardId = (String) payload.get("boardId");
			if (PropertyValidator.isValid(workItemId) && PropertyValidator.isValid(almAccId) && PropertyValidator.isValid(boardId)) {
				HashMap<String, Object> response = tfSservice.getWorkItemUpdateWebhook(workItemId, almAccId, boardId, workItemTitle);
				responseJson.put("response", response);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("almError", "Something went wrong..");
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
	}

	@RequestMapping(value = "/updatecategory", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateCategory(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		List<Status> statuses = tfSservice.updateStatusCategory(reqbody);
		responseJson.put("statuses", statuses);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getTfsProjectsWebhookStatusForWorkItems/{requestId}", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, Object> getTfsProjectsWebhookStatusForWorkItems(@PathVariable("requestId") final String requestId, @RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
		};
		HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
		String tfsProjectIds = (String) reqbody.get("tfsProjectIds");
		String sessionId = (String) reqbody.get("sessionId");
		String metaMap = (String) reqbody.get("metaMap");
		String url = (String) reqbody.get("url");
		if (PropertyValidator.isValid(tfsProjectIds) && PropertyValidator.isValid(sessionId)) {
			// the result is stored as a push response under the request id
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> tfsProjectsUpdatedWorkItems = tfSservice.retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(tfsProjectIds, sessionId, url, "workitem.updated");
					HashMap<String, Object> tfsProjectsDeletedWorkItems = tfSservice.retrieveTfsProjectsWebhookStatusForUpdatedWorkItems(tfsProjectIds, sessionId, url, "workitem.deleted");
					responseJson.put("tfsProjectsUpdatedWorkItems", tfsProjectsUpdatedWorkItems);
					responseJson.put("tfsProjectsDeletedWorkItems", tfsProjectsDeletedWorkItems);
					responseJson.put("metaMap", metaMap);
					Gson gson = new Gson();
					pushResponseRepository.save(new PushResponse(requestId, gson.toJson(responseJson), true));
				}
			}).start();
		}
		return null;
	}

	@RequestMapping(value = "/createTfsProjectWebhookAgainstEventType", method = RequestMethod.POST)
	@ResponseBody
	public HashMap<String, Object> createTfsProjectWebhookAgainstEventType(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			Gson g = new Gson();
			TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
			};
			HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
			String tfsProjectId = (String) reqbody.get("tfsProjectId");
			String sessionId = (String) reqbody.get("sessionId");
			String eventType = (String) reqbody.get("eventType");
			if (PropertyValidator.isValid(tfsProjectId) && PropertyValidator.isValid(sessionId) && PropertyValidator.isValid(eventType)) {
				HashMap<String, Object> tfsProjectsUpdatedWorkItems = tfSservice.createTfsProjectWebhook(tfsProjectId, sessionId, eventType);
				responseJson.put("tfsProjectsUpdatedWorkItems", tfsProjectsUpdatedWorkItems);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("failure", "Something went wrong..");
		}
		return responseJson;
	}

	@RequestMapping(value = "/linktfsprojects", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchTFSProjects(@RequestBody final String payload) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();

				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

				String tfsProjectIds = (String) reqbody.get("tfsProjectIds");
				String sessionId = (String) reqbody.get("sessionId");
				String metaMap = (String) reqbody.get("metaMap");
				String syncId = (String) reqbody.get("syncId");
				String almId = (String) reqbody.get("almId");

				TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, tfsProjectIds);
				if (PropertyValidator.isValid(tfsProject)) {
					responseJson.put("success", false);
					responseJson.put("reason", "AlreadyExist");

					try {
						ObjectMapper mapper = new ObjectMapper();
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");
						return;
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

				try {
					// Notify the UI what phase of "Linking ADO projects" work is running.
					final int TOTAL_STEPS = 10;
					final Consumer<Map<String, Object>> progressSink = data -> {
						try {
							if (data != null && !data.containsKey("totalSteps"))
								data.put("totalSteps", 10);
							KendisUtils.pushProgressUpdates("progress", syncId, data, pushResponseRepository, true);
						} catch (Exception ignored) {
						}
					};
					BiConsumer<Integer, String> outerStep = (idx, label) -> {
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("step", "step-" + idx);
						d.put("label", label);
						d.put("stepIndex", idx);
						d.put("totalSteps", TOTAL_STEPS);
						progressSink.accept(d);
					};
					outerStep.accept(1, "Connecting to Azure DevOps");

					List<TFSProject> tfsProjects;
					// Wire the inner-loop hook so per-project lines emit during the linking work.
					tfSservice.setProgressSink(progressSink);
					try {
						tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectIds, sessionId, null, almId);
					} finally {
						tfSservice.clearProgressSink();
					}
					outerStep.accept(8, "Processing workflows");
					Session session = sessionRepository.findById(sessionId);
					if (PropertyValidator.isValid(tfsProjects)) {
						for (int i = 0; i < tfsProjects.size(); i++) {
							TFSProject project = tfsProjects.get(i);
							if (PropertyValidator.isValid(session)
									&& PropertyValidator.isValid(session.getSetWsjfAlmFieldForAllProjects())) {
								project.setWsjfAlmField(session.getwsjfAlmFieldKey());
							}

							List<TFSPreferences> tfsPreferences = tfsPreferencesRepository
									.findByTfsProjectIdAndSessionId(project.getTfsId(), sessionId);
							HashMap<String, String> tfsPreferencesMap = new HashMap<>();

							if (PropertyValidator.isValid(tfsPreferences)) {
								tfsPreferences.forEach(p -> {
									tfsPreferencesMap.put(p.getKey(), p.getValue());
								});
							}

							WorkFlow workFlow = new WorkFlow();
							workFlow.setTitle("workflow-" + project.getName());
							workFlow.setSessionId(sessionId);
							workFlow.setTfsProject(project.getName());
							workFlow.setTfsProjectId(project.getTfsId());
							workFlow = workFlowRepository.save(workFlow);

							project.setWorkFlow(workFlow);

							List<Status> statuses = new ArrayList<Status>();

							List<WorkFlowItemType> itemTypes = new ArrayList<WorkFlowItemType>();

							String itemTypeStr = project.getItemTypesStr();
							if (PropertyValidator.isValid(itemTypeStr)) {
								try {
									JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
									JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
									for (int j = 0; j < typesArrayJSON.length(); j++) {
										JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
										JSONArray statesArrayJSON = null;

										if (!typeJSON.isNull("states")) {
											statesArrayJSON = typeJSON.getJSONArray("states");
										} else {
											String responseStatesStr = "";
											AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
											responseStatesStr = tfsUtils.getItemTypeStates(project.getTfsId(),
													typeJSON.getString("name"), almAccount);
											JSONObject statesJSON = new JSONObject(responseStatesStr);
											statesArrayJSON = statesJSON.getJSONArray("value");
										}

										JSONArray actualStatesArrayJSON = null;
										HashMap<String, String> actualStatesMap = null;

										if (!typeJSON.isNull("states")) {
											actualStatesArrayJSON = typeJSON.getJSONArray("states");
											if (PropertyValidator.isValid(actualStatesArrayJSON)) {
												actualStatesMap = new HashMap<>();
												for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
													JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
													actualStatesMap.put(stateJSON.getString("name"),
															stateJSON.getString("name"));
												}
											}

										}

										JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
										DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());

										WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"),
												typeJSON.getString("referenceName"));
										itemType.setSessionId(sessionId);
										itemType.setTfsProject(project.getName());
										itemType.setTfsProjectId(project.getTfsId());
										itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
										itemType.setTransitions(trasitionsDBObject);
										try {
											itemType = workFlowItemTypeRepository.save(itemType);
										} catch (Exception ex) {
											continue;
										}
										itemTypes.add(itemType);

										for (int k = 0; k < statesArrayJSON.length(); k++) {
											JSONObject stateJSON = statesArrayJSON.getJSONObject(k);

											if (actualStatesMap == null
													|| actualStatesMap.containsKey(stateJSON.getString("name"))) {
												Status status = new Status();
												status.setTfsProject(project.getName());
												status.setTfsProjectId(project.getTfsId());
												status.setWorkFlowItemType(itemType);
												status.setItemType(itemType.getTitle());

												status.setTitle(stateJSON.getString("name"));
												status.setColor(stateJSON.getString("color"));

												String key = itemType.getTitle() + "_" + status.getTitle();
												if (tfsPreferencesMap.containsKey(key)) {
													status.setCategory(tfsPreferencesMap.get(key));
												} else {
													status.setCategory(
															tfsToKendisStatusCategory(stateJSON.getString("category")));
												}

												status.setSessionId(sessionId);
												statuses.add(status);
												WorkFlow wf = new WorkFlow();
												wf.setId(workFlow.getId());
												status.setWorkFlow(wf);
											}
										}
									}
								} catch (JSONException e) {
									LOGGER.error(StringUtils.getTraceString(e));
								}
							}

							project.setItemTypes(itemTypes);

							if (statuses.size() > 0) {
								List<Status> savedStatuses = statusRepository.save(statuses);

								workFlow.setStatuses(savedStatuses);
							}

						}
					}

					outerStep.accept(9, "Saving to database");
					outerStep.accept(10, "Finalizing project setup");
					JSONObject pushJson = new JSONObject();
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", true);
						responseJson.put("projects", tfsProjects);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");

						pushJson.put("isTFS", true);
						pushJson.put("metaMap", metaMap);
						mapper = new ObjectMapper();
						String projects = mapper.writeValueAsString(tfsProjects);
						pushJson.put("projects", projects);
						PushSender.sendMsg(pushJson.toString());
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (BradevanJiraException e2) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", e2);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectLinkPoll");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}

			}
		});
		thread.start();

		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	// Resync iteration paths for a single, already-linked TFS project.
	@RequestMapping(value = "/resyncTfsProjectIterations", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> resyncTfsProjectIterations(@RequestBody final String payload) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				Gson g = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
				HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
				String projectId = (String) reqbody.get("projectId");
				String almId = (String) reqbody.get("almId");
				String syncId = (String) reqbody.get("syncId");

				try {
					HashMap<String, Object> result = tfSservice.resyncIterationPathsOfProject(projectId, almId);
					TFSProject project = (TFSProject) result.get("project");
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", true);
						responseJson.put("project", project);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JSONException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (BradevanJiraException ie) {
					LOGGER.error(StringUtils.getTraceString(ie));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						responseJson.put("almError", ie);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					try {
						ObjectMapper mapper = new ObjectMapper();
						responseJson.put("success", false);
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "TfsProjectIterationSync");
					} catch (JsonProcessingException ee) {
						LOGGER.error(StringUtils.getTraceString(ee));
					}
				}
			}
		});
		thread.start();

		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/canremovetfsproject/{sessionId}/{projectId}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> canUnlinkTFSProjects(@PathVariable("sessionId") String sessionId,
			@PathVariable("projectId") String projectId) {
		TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);
		List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);

		long itemsCount = 0;
		if(PropertyValidator.isValid(sbs)) {
			for(SessionBoard sb : sbs) {
				itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchive(tfsProject.getTfsId(), sb.getId(), false);
			}
		}
		
		if (itemsCount > 0) {
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			responseJson.put("status", "failure");
			responseJson.put("reason", "Item exist");
			responseJson.put("projectId", projectId);
			return new ResponseEntity<Object>(responseJson, HttpStatus.IM_USED);
		}

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("status", "success");
		responseJson.put("projectId", projectId);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/removetfsprojectCreateBoard/{sessionId}/{projectId}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<Object> unlinkTFSProjectsCreateBoard(@PathVariable("sessionId") String sessionId,
			@PathVariable("projectId") String projectId) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);

			if (tfsProject != null) {
				workFlowRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
				workFlowItemTypeRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
				statusRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());

				tfsProjectRepository.deleteBySessionIdAndTfsId(sessionId, tfsProject.getTfsId());

				responseJson.put("success", true);
				responseJson.put("projectId", projectId);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

			} else {
				responseJson.put("success", false);
				responseJson.put("reason", "Project doesn't exist");
				responseJson.put("projectId", projectId);
				return new ResponseEntity<Object>(responseJson, HttpStatus.NOT_FOUND);
			}
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		responseJson.put("success", false);
		return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
	}

    /**
     * @brief This Api being used to unlink a TFS project from a session
     * @param payload: JSON holding metaMap
     * @return status of the removal
     */
    @RequestMapping(value = "/removetfsproject/{sessionId}/{sessionBoardId}/{projectId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> unlinkTFSProjects(@PathVariable("sessionId") String sessionId, @PathVariable("sessionBoardId") String sessionBoardId,
                                                    @PathVariable("projectId") String projectId, @RequestBody(required = true) String payload) { // NOSONAR
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { // NOSONAR
        };
        HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());
        TFSProject tfsProject = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, projectId);
        if (tfsProject != null) {
            List<SessionBoard> sbs = sessionBoardRepository.findBySessionId(sessionId);
            long itemsCount = 0;
            if (PropertyValidator.isValid(sbs)) {
                for (SessionBoard sb : sbs) {
                    itemsCount += itemRepository.countByTfsProjectIdAndSessionBoardsIdInAndArchiveAndType(tfsProject.getTfsId(), sb.getId(), false,
                            Item.FEATURE);
                }
            }
            if (itemsCount > 0) {
                HashMap<String, Object> responseJson = new HashMap<>();
                responseJson.put("status", "failure");
                responseJson.put("reason", "Item exist");
                responseJson.put("projectId", projectId);
                return new ResponseEntity<>(responseJson, HttpStatus.IM_USED);
            }

            workFlowRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            workFlowItemTypeRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            statusRepository.deleteBySessionIdAndTfsProjectId(sessionId, tfsProject.getTfsId());
            itemRepository.deleteByTfsProjectIdAndSessionBoardsIdIn(tfsProject.getTfsId(), sessionBoardId);
            tfsProjectRepository.deleteBySessionIdAndTfsId(sessionId, tfsProject.getTfsId());
            Session session = sessionRepository.findOne(sessionId);
            TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
            if (PropertyValidator.isValid(almConfiguration.getFeatureFilters())) {
                for (int i = 0; i < almConfiguration.getFeatureFilters().size(); i++) {
                    TFSFilter tfsFilter = almConfiguration.getFeatureFilters().get(i);
                    if (tfsFilter.getTfsProjectId().equals(tfsProject.getTfsId())) {
                        almConfiguration.getFeatureFilters().remove(i);
                        i--;
                    }
                }
            }
            if (PropertyValidator.isValid(almConfiguration.getTeamMappings())) {
                for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                    TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
                    if (teamMapping.getTfsProjectTfsId().equals(tfsProject.getTfsId())) {
                        almConfiguration.getTeamMappings().remove(i);
                        i--;
                    }
                }
            }
            tfsAlmConfigurationsRepository.save(almConfiguration);
            tfsFilterRepository.deleteByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
            SessionBoard sessionBoard = new SessionBoard();
            sessionBoard.setId(sessionBoardId);
            itemSyncMapperRepository.deleteBySessionBoardAndTfsProjectId(sessionBoard, tfsProject.getTfsId());

            JSONObject pushJson = new JSONObject();
            try {
                String metaMap = (String) reqbody.get("metaMap");
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                pushJson.put("projectId", projectId);
                PushSender.sendMsg(pushJson.toString());
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
            HashMap<String, Object> responseJson = new HashMap<>();
            responseJson.put("status", "success"); // NOSONAR
            responseJson.put("projectId", projectId);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("status", "failure"); // NOSONAR
        responseJson.put("reason", "Project does't exist");
        responseJson.put("projectId", projectId);
        return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
    }

    /**
     * @brief This Api being used to resync TFS project
     * @param payload: JSON holding syncId, tfsProjectId, sessionId, sessionBoardId, almAccountId and metaMap
     * @return empty response; the resync runs in a background thread
     */
    @RequestMapping(value = "/resynctfsprojects", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSProjects(@RequestBody(required = true) String payload) { // NOSONAR
        new Thread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> responseJson = new HashMap<>();
                Gson g = new Gson();
                TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { // NOSONAR
                };
                HashMap<String, Object> reqbody = g.fromJson(payload, T.getType());

                String syncId = (String) reqbody.get("syncId");
                String tfsProjectId = (String) reqbody.get("tfsProjectId");
                String sessionId = (String) reqbody.get("sessionId");
                String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String almAccountId = (String) reqbody.get("almAccountId");
                AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

                TFSProject projectToBeResync = tfsProjectRepository.findBySessionIdAndTfsId(sessionId, tfsProjectId);
                WorkFlow workflowToBeDeleted = workFlowRepository.findBySessionIdAndTfsProjectId(sessionId, tfsProjectId);
                List<WorkFlowItemType> workflowItemTypesToBeDeleted = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionId, tfsProjectId);
                HashMap<String, String> workflowItemTypeMapById = new HashMap<>();
                if (PropertyValidator.isValid(workflowItemTypesToBeDeleted)) {
                    workflowItemTypesToBeDeleted.forEach(itemType -> {
                        workflowItemTypeMapById.put(itemType.getId(), itemType.getTfsReferenceName());
                    });
                }
                List<Status> statusesToBeDeleted = statusRepository.findByWorkFlow(workflowToBeDeleted);

                try {
                    List<TFSProject> tfsProjects = tfSservice.linkTFSProjectsWithSession(tfsProjectId, sessionId, projectToBeResync, null);
                    if (PropertyValidator.isValid(tfsProjects)) {
                        // existing statuses keyed by "<item type reference name>:<status title>" so they can be reused
                        HashMap<String, Status> statusMapById = new HashMap<>();
                        if (PropertyValidator.isValid(statusesToBeDeleted)) {
                            statusesToBeDeleted.forEach(status -> {
                                WorkFlowItemType type = status.getWorkFlowItemType();
                                String itemTypeId = type.getId();
                                if (status.getTitle() != null && workflowItemTypeMapById.containsKey(itemTypeId)) {
                                    statusMapById.put(workflowItemTypeMapById.get(itemTypeId) + ":" + status.getTitle(), status);
                                }
                            });
                        }
                        TFSProject tfsProject = tfsProjects.get(0);
                        if (PropertyValidator.isValid(tfsProject)) {
                            List<TFSPreferences> tfsPreferences = tfsPreferencesRepository.findByTfsProjectIdAndSessionId(tfsProject.getTfsId(), sessionId);
                            HashMap<String, String> tfsPreferencesMap = new HashMap<>();
                            if (PropertyValidator.isValid(tfsPreferences)) {
                                tfsPreferences.forEach(preference -> {
                                    tfsPreferencesMap.put(preference.getKey(), preference.getValue());
                                });
                                LOGGER.debug(tfsPreferencesMap.keySet().toString());
                            }
                            WorkFlow workFlow = new WorkFlow();
                            workFlow.setId(ObjectId.get().toString());
                            workFlow.setTitle("workflow-" + tfsProject.getName());
                            workFlow.setSessionId(sessionId);
                            workFlow.setTfsProject(tfsProject.getName());
                            workFlow.setTfsProjectId(tfsProject.getTfsId());
                            tfsProject.setWorkFlow(workFlow);

                            ArrayList<Status> statuses = new ArrayList<>(); // NOSONAR
                            ArrayList<WorkFlowItemType> itemTypes = new ArrayList<>(); // NOSONAR
                            String itemTypeStr = tfsProject.getItemTypesStr();
                            if (PropertyValidator.isValid(itemTypeStr)) {
                                try {
                                    JSONObject typesObjectJSON = new JSONObject(itemTypeStr);
                                    JSONArray typesArrayJSON = typesObjectJSON.getJSONArray("value");
                                    for (int j = 0; j < typesArrayJSON.length(); j++) {
                                        JSONObject typeJSON = typesArrayJSON.getJSONObject(j);
                                        JSONArray statesArrayJSON = null;
                                        JSONArray actualStatesArrayJSON = null;
                                        HashMap<String, String> actualStatesMap = null;
                                        if (!typeJSON.isNull("states")) {
                                            actualStatesArrayJSON = typeJSON.getJSONArray("states");
                                            if (PropertyValidator.isValid(actualStatesArrayJSON)) {
                                                actualStatesMap = new HashMap<>();
                                                for (int k = 0; k < actualStatesArrayJSON.length(); k++) {
                                                    JSONObject stateJSON = actualStatesArrayJSON.getJSONObject(k);
                                                    actualStatesMap.put(stateJSON.getString("name"), stateJSON.getString("name"));

                                                }
                                            }
                                        }

                                        String responseStatesStr = tfsUtils.getItemTypeStates(tfsProject.getTfsId(), typeJSON.getString("name"), almAccount);
                                        JSONObject statesJSON = new JSONObject(responseStatesStr);
                                        statesArrayJSON = statesJSON.getJSONArray("value");
                                        JSONObject trasitionsJSON = typeJSON.getJSONObject("transitions");
                                        DBObject trasitionsDBObject = (DBObject) JSON.parse(trasitionsJSON.toString());
                                        WorkFlowItemType itemType = new WorkFlowItemType(typeJSON.getString("name"), typeJSON.getString("referenceName"));
                                        itemType.setId(ObjectId.get().toString());
                                        itemType.setSessionId(sessionId);
                                        itemType.setTfsProject(tfsProject.getName());
                                        itemType.setTfsProjectId(tfsProject.getTfsId());
                                        itemType.setTransitions(trasitionsDBObject);
                                        itemType.setIsDisabled(typeJSON.getBoolean("isDisabled"));
                                        itemTypes.add(itemType);

                                        for (int k = 0; k < statesArrayJSON.length(); k++) {
                                            JSONObject stateJSON = statesArrayJSON.getJSONObject(k);
                                            if (actualStatesMap != null) {
                                                if (!actualStatesMap.containsKey(stateJSON.getString("name"))) {
                                                    continue;
                                                }
                                            }
                                            String statusId = stateJSON.getString("name");
                                            Status status = null;
                                            String mapKey = itemType.getTfsReferenceName() + ":" + statusId;
                                            if (statusMapById.containsKey(mapKey)) {
                                                status = statusMapById.get(mapKey);
                                                statusMapById.remove(mapKey);
                                            } else {
                                                status = new Status();
                                            }
                                            status.setTfsProject(tfsProject.getName());
                                            status.setTfsProjectId(tfsProject.getTfsId());
                                            status.setWorkFlowItemType(itemType);
                                            status.setItemType(itemType.getTitle());
                                            status.setTitle(stateJSON.getString("name"));
                                            status.setColor(stateJSON.getString("color"));
                                            String key = itemType.getTitle() + "_" + status.getTitle();
                                            if (tfsPreferencesMap.containsKey(key)) {
                                                status.setCategory(tfsPreferencesMap.get(key));
                                                LOGGER.debug(key + " :: " + tfsPreferencesMap.get(key));
                                            } else {
                                                status.setCategory(tfsToKendisStatusCategory(stateJSON.getString("category")));
                                            }
                                            status.setSessionId(sessionId);
                                            statuses.add(status);
                                            WorkFlow wf = new WorkFlow();
                                            wf.setId(workFlow.getId());
                                            status.setWorkFlow(wf);
                                        }
                                    }
                                } catch (JSONException e) {
                                    LOGGER.error(StringUtils.getTraceString(e));
                                }
                            }
                            tfsProject.setItemTypes(itemTypes);
                            workFlowRepository.delete(workflowToBeDeleted);
                            workFlowItemTypeRepository.delete(workflowItemTypesToBeDeleted);
                            workFlowRepository.save(workFlow);
                            workFlowItemTypeRepository.save(itemTypes);
                            if (!statuses.isEmpty()) {
                                List<Status> savedStatuses = statusRepository.save(statuses);
                                workFlow.setStatuses(savedStatuses);
                            }
                            // statuses no longer present in TFS are kept but flagged
                            ArrayList<Status> deletedStatus = new ArrayList<>(); // NOSONAR
                            for (String key : statusMapById.keySet()) {
                                Status status = statusMapById.get(key);
                                status.setIsDeletedFromAlm(true);
                                deletedStatus.add(status);
                            }
                            if (!deletedStatus.isEmpty()) {
                                statusRepository.save(deletedStatus);
                            }
                        }
                        List<SessionBoard> sessionBoards = new ArrayList<>(); // NOSONAR
                        sessionBoards.add(new SessionBoard(sessionBoardId));
                        List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsProjectIdAndTfsIdIsNotNull(sessionBoardId,
                                Item.FEATURE.toString(), tfsProject.getTfsId());

                        Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>(); // NOSONAR
                        Map<String, User> usersMap = new HashMap<>(); // NOSONAR
                        if (PropertyValidator.isValid(items)) {
                            items.forEach(item -> {
                                if (PropertyValidator.isValid(item.getFetchedBy())) {
                                    if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
                                        tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
                                        usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
                                    }
                                    tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
                                } else {
                                    if (!tfsIdsGroupByUser.containsKey(null)) {
                                        tfsIdsGroupByUser.put(null, new ArrayList<>());
                                        usersMap.put(null, null);
                                    }
                                    tfsIdsGroupByUser.get(null).add(item.getTfsId());
                                }
                            });
                            for (String userId : tfsIdsGroupByUser.keySet()) {
                                List<String> tfsIdsByUser = tfsIdsGroupByUser.get(userId);
                                User fetchByUser = usersMap.get(userId);
                                AlmAccount fetchAlmAccount = almAccountRepository.findOne(almAccountId);
                                if (PropertyValidator.isValid(fetchByUser)) {
                                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, fetchAlmAccount);
                                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                                        fetchAlmAccount = taggedAlmAccount;
                                    }
                                }
                                tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, fetchAlmAccount, null);
                            }

                        }

                        JSONObject pushJson = new JSONObject();
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            responseJson.put("success", true);
                            responseJson.put("project", tfsProject);
                            String content = mapper.writeValueAsString(responseJson);
                            onResyncComplete(syncId, "", content, "TfsProjectUpdatePoll");

                            pushJson.put("isTFS", true);
                            pushJson.put("metaMap", (String) reqbody.get("metaMap"));
                            mapper = new ObjectMapper();
                            String projects = mapper.writeValueAsString(tfsProjects);
                            pushJson.put("projects", projects);
                            PushSender.sendMsg(pushJson.toString());
                        } catch (JSONException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        } catch (JsonProcessingException e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                } catch (BradevanJiraException e) {
                    responseJson.put("success", false);
                    responseJson.put("almError", e);
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        String content = mapper.writeValueAsString(responseJson);
                        onResyncError(syncId, "/pi/resynctfsitems", content, "TfsProjectUpdatePoll");
                    } catch (JsonProcessingException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();
        HashMap<String, Object> _responseJson = new HashMap<>();
        return new ResponseEntity<>(_responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/saveTfsProjectSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTfsProjectSettings(@RequestBody HashMap<String, Object> reqbody) {
        String pid = (String) reqbody.get("projectId");
        String itemEstimationField = (String) reqbody.get("itemEstimationField");
        String subItemEstimationField = (String) reqbody.get("subItemEstimationField");
        String itemDueDateField = (String) reqbody.get("itemDueDateField");
        String subItemDueDateField = (String) reqbody.get("subItemDueDateField");
        String  wsjfAlmField = (String) reqbody.get("wsjfAlmField");
        String wsjfAlmFieldForUnplannedFeatures = (String) reqbody.get("wsjfAlmFieldForUnplannedFeatures");
        List<HashMap<String,String>> selectedFields = (List) reqbody.get("selectedFields");
        String itemStartDateField = (String) reqbody.get("itemStartDateField");
        String itemEndDateField = (String) reqbody.get("itemEndDateField");
        String subItemStartDateField = (String) reqbody.get("subItemStartDateField");
        String subItemEndDateField = (String) reqbody.get("subItemEndDateField");

        TFSProject project = tfsProjectRepository.findOne(pid);
        if (reqbody.containsKey("itemEstimationField")) {
            project.setItemEstimationField(itemEstimationField);
        }
        if (reqbody.containsKey("subItemEstimationField")) {
            project.setSubItemEstimationField(subItemEstimationField);
        }
        if (reqbody.containsKey("itemDueDateField")) {
            project.setItemDueDateField(itemDueDateField);
        }
        if (reqbody.containsKey("subItemDueDateField")) {
            project.setSubItemDueDateField(subItemDueDateField);
        }
        if(PropertyValidator.isValid(wsjfAlmField)){
            project.setWsjfAlmField(wsjfAlmField);
        }
        if(PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)){
            project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);

        }if(PropertyValidator.isValid(wsjfAlmField)){
            project.setWsjfAlmField(wsjfAlmField);
        }
        if(PropertyValidator.isValid(wsjfAlmFieldForUnplannedFeatures)){
            project.setWsjfAlmFieldForUnplannedFeatures(wsjfAlmFieldForUnplannedFeatures);
        }
        if(selectedFields!=null) {
            project.setSelectedFields(selectedFields);
        }
        if (reqbody.containsKey("itemStartDateField")) {
            project.setItemStartDateField(itemStartDateField);
        }
        if (reqbody.containsKey("itemEndDateField")) {
            project.setItemEndDateField(itemEndDateField);
        }
        if (reqbody.containsKey("subItemStartDateField")) {
            project.setSubItemStartDateField(subItemStartDateField);
        }
        if (reqbody.containsKey("subItemEndDateField")) {
            project.setSubItemEndDateField(subItemEndDateField);
        }
        TFSProject _project = tfsProjectRepository.save(project);
        return new ResponseEntity<>(_project, HttpStatus.OK);
    }

    private HashMap<String, Object> updateDependencyStatusBasedOnItemStatus(Item updatedItem, Item savedItem, SessionBoard sessionBoard) {
        String key ;

        boolean canReopen;
        if(updatedItem.getType().equals(Item.USER_STORY)) {
            key = sessionBoard.getSession().getSubItemLinkStatusDependentOn();
            canReopen = sessionBoard.getSession().getReOpenDependencyIfSubItemReOpen();
        }else {
            key = sessionBoard.getSession().getItemLinkStatusDependentOn();
            canReopen = sessionBoard.getSession().getReOpenDependencyIfItemReOpen();
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        if(!PropertyValidator.isValid(key) || key.equals("-1")){
            return result;
        }

        boolean resolveDependencies = false;
        boolean openDependencies = false;
        List<Status> statuses;
        statuses = statusRepository.findByWorkFlow(sessionBoard.getSession().getDependencyWorkFlow());
        List<ItemLinkType> kendisLinkTypes = itemLinkTypeRepository.findBySystem(Boolean.TRUE);

        Status openStatus = null;
        Status closeStatus = null;

        for(Status st: statuses){
            if(openStatus == null && st.getCategory().equals("ToDo")){
                openStatus = st;
            }
            if(closeStatus == null && st.getCategory().equals("Done")){
                closeStatus = st;
            }
        }

        if (PropertyValidator.isValid(updatedItem.getStatus())
                && PropertyValidator.isValid(updatedItem.getStatus().getCategory())
                && PropertyValidator.isValid(savedItem.getStatus())
                && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                && updatedItem.getStatus().getCategory().equals("Done")
                && !savedItem.getStatus().getCategory().equals(updatedItem.getStatus().getCategory())) {
            resolveDependencies = true;
        }
        if (canReopen) {
            if (PropertyValidator.isValid(updatedItem.getStatus())
                    && PropertyValidator.isValid(updatedItem.getStatus().getCategory())
                    && PropertyValidator.isValid(savedItem.getStatus())
                    && PropertyValidator.isValid(savedItem.getStatus().getCategory())
                    && savedItem.getStatus().getCategory().equals("Done")
                    && !savedItem.getStatus().getCategory().equals(updatedItem.getStatus().getCategory())) {
                openDependencies = true;
            }
        }

        if (openDependencies || resolveDependencies) {
            List<ItemLink> itemLinks = new ArrayList<ItemLink>();
            List<ItemJiraDependency> itemJiraDependencies = new ArrayList<ItemJiraDependency>();
            itemJiraDependencies = itemJiraDependencyRepository
                    .findBySourceItemIdInOrTargetItemIdIn(updatedItem.getId(), updatedItem.getId());

            //If this is an user story, then update links attached to the user story
            if(Item.USER_STORY.equals(savedItem.getType())){
                itemLinks = itemLinkRepository.findByTargetUserStoryIdOrSourceUserStoryId(savedItem.getId(), savedItem.getId());
            }else{
                List<String> tcIds = new ArrayList<String>();
                if(PropertyValidator.isValid(savedItem.getTeamContainers())){
                    savedItem.getTeamContainers().forEach(tc -> {
                        if (PropertyValidator.isValid(tc)) {
                            tcIds.add(tc.getId());
                        }
                    });
                }
                if(PropertyValidator.isValid(tcIds)) {
                    itemLinks.addAll(itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(tcIds, tcIds));
                }


            }
            List<ItemLink> linksToBeUpdated = new ArrayList<ItemLink>();
            List<ItemJiraDependency> itemJiraDependencyToBeUpdated  = new ArrayList<ItemJiraDependency>();

            if (PropertyValidator.isValid(itemLinks)) {
                for (ItemLink il : itemLinks) {
                    boolean ignoreUpdateIfManualResolved = false;
                    boolean ignoreIfWrongItem = true;

                    //If we are parsing item and its a feature and feature is source or target of the link (link.sourceuserstoryId null),
                    //then check if dependency need to be updated

                    if (Item.FEATURE.equals(savedItem.getType())){
                        //Check if feature is source and dependency is updated based on source or feature is target and dependency is updated based on target, ignore
                        if((key.equals(Session.DependencyStatusOption.Source.toString()) && (PropertyValidator.isValid(il.getSourceUserStoryId())))
                        || key.equals(Session.DependencyStatusOption.Target.toString()) && (PropertyValidator.isValid(il.getTargetUserStoryId()))){
                            continue;
                        }

                        ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForItem()
                                && il.getIsManuallyResolved();
                    } else{

                        ignoreUpdateIfManualResolved = sessionBoard.getSession().getIgnoreUpdateIfManualResolvedForSubItem()
                                && il.getIsManuallyResolved();
                    }
                    ignoreIfWrongItem = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(il, updatedItem.getId(), kendisLinkTypes, key, sessionBoard.getSession());
                    //If link status is manually resolved and update on manual resolve linked item is false, ignore updating link
                    //If we are getting link against wrong item, don't update link
                    if(!ignoreUpdateIfManualResolved && !ignoreIfWrongItem)
                    {
                        if (resolveDependencies) {
                            il.setStatus("Resolved");
                            il.setWfStatus(closeStatus);
                            il.setResolvedOn(new Date());
                            il.setIsManuallyResolved(false);

                        } else {
                            il.setStatus("Open");
                            il.setWfStatus(openStatus);
                            il.setResolvedOn(null);
                            il.setIsManuallyResolved(false);
                        }
                        linksToBeUpdated.add(il);
                    }
                }
                linksToBeUpdated = itemLinkRepository.save(linksToBeUpdated);
            }

            if(PropertyValidator.isValid(itemJiraDependencies)){
                for (ItemJiraDependency jD: itemJiraDependencies) {
                    String linkDirection = "";
                    boolean ignoreIfWrongItem = true;
                    ignoreIfWrongItem = tfSservice.checkDependencyStatusUpdateOnItemStatusUpdate(jD, updatedItem.getId(), kendisLinkTypes, key, sessionBoard.getSession());

                    if(!ignoreIfWrongItem){
                        if(resolveDependencies){
                            jD.setWfStatus(closeStatus);
                        } else {
                            jD.setWfStatus(openStatus);
                        }
                        itemJiraDependencyToBeUpdated.add(jD);
                    }
                }
                itemJiraDependencyRepository.save(itemJiraDependencyToBeUpdated);
            }

            if(PropertyValidator.isValid(linksToBeUpdated)) {
                result.put("itemLinks", linksToBeUpdated);
            }
            if(PropertyValidator.isValid(itemJiraDependencyToBeUpdated)){
                result.put("itemJiraDependencies", itemJiraDependencies);
            }
        }
        return result;
    }

    @RequestMapping(value = "/saveItemScore", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveItemScore (@RequestBody  String payload) {
        Double score = null;
        String sessionBoardId = null;

        ArrayList<Map<String, Object>> sessionBoards = new ArrayList<>();
        Gson gson  = new Gson();
        HashMap<String, Object> responseJson = new HashMap<String, Object>();

        try {

            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { };

           HashMap<String, Object> reqbody = gson.fromJson(payload, T.getType());
            String itemId = (String) reqbody.get("id");
            score = (Double) reqbody.get("score");
            sessionBoards = ((ArrayList<Map<String, Object>>) reqbody.get("sessionBoards"));
            sessionBoardId = (String) sessionBoards.get(0).get("id");

        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

        Item item = itemRepository.findById(itemId);

        AlmAccount almAccount = null;
        if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        }
        //push the score to TFS in the background when WSJF sync is enabled
        if(PropertyValidator.isValid(almAccount)
                && PropertyValidator.isValid(item.getTfsProject())
                && PropertyValidator.isValid(item.getTfsId())){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (sessionBoard.getSession().getwsjfAlmEnabled()) {
                        tfSservice.updateItemScoreInTFS(item,sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount());
                    }
                }
            }).start();
        }

            responseJson.put("item", DragDropItemView.from(item));
        } catch (final Exception e) {

            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson ,HttpStatus.OK);
    }

    @RequestMapping(path = "/update/item")
    @ResponseBody
    public ResponseEntity<Object> updateItem(@RequestBody Item oldItem) {
        Gson gson = new Gson();
        try {
            Item existingItem = itemRepository.findOne(oldItem.getId());
            if (!PropertyValidator.isValid(existingItem))
                return null;
            if (PropertyValidator.isValid(oldItem.getMetaMap())) {
                TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() { };
                HashMap<String, Object> meta = gson.fromJson(oldItem.getMetaMap(), T.getType());
                meta.put("boardType", "tfs");
                meta.put("type", existingItem.getType());
                existingItem.setMetaMap(gson.toJson(meta));
            }
            if (PropertyValidator.isValid(oldItem.getTeamContainers())) {
                existingItem.setTeamContainers(oldItem.getTeamContainers());
                if (PropertyValidator.isValid(existingItem.getTeamContainers())
                        && PropertyValidator.isValid(existingItem.getTeamContainers().get(0).getContainer())) {
                    //finding container from container repository so the item is saved with the stored container
                    Container container = containerRepository.findOne(existingItem.getTeamContainers().get(0).getContainer().getId());
                    if (PropertyValidator.isValid(container)) {
                        existingItem.getTeamContainers().get(0).setContainer(container);
                    }
                }
            }
            if (PropertyValidator.isValid(oldItem.getStartDate())) {
                existingItem.setStartDate(oldItem.getStartDate());
            }
            if (PropertyValidator.isValid(oldItem.getEndDate())) {
                existingItem.setEndDate(oldItem.getEndDate());
            }
            return saveItem(existingItem);
        } catch (Exception e) {
            LOGGER.error("Item json : " + gson.toJson(oldItem));
            LOGGER.error("Inside : count not upadate item --> " + StringUtils.getTraceString(e));
            return null;
        }
    }

    @RequestMapping(value = "/saveItem", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> saveItem(
            @RequestBody Item item) {
        boolean editMode = false;
        boolean isNewItem = true;
        if(PropertyValidator.isValid(item.getId())) {
            editMode = true;
            isNewItem = false;
        }

        SessionBoard sessionBoard = sessionBoardRepository.findOne(item.getSessionBoards().get(0).getId());
        AlmAccount almAccount = null;
        if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())) {
            almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        }

        ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
        sessionBoards.add(sessionBoard);

        if(PropertyValidator.isValid(almAccount) && !editMode) {
            if (PropertyValidator.isValid(item.getTfsProject())) {
                item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
            }
        }

        item.setSessionBoards(sessionBoards);

        HashMap<String, Object> responseJson = new HashMap<>();

        if(PropertyValidator.isValid(item.getId())) {
            Item dbItem = itemRepository.findById(item.getId());
            item.setKendisId(dbItem.getKendisId());
            if(dbItem.getKendisId() != null) {
                item.setKendisKey(dbItem.getKendisKey());
            }
            item.setSolutionSourceItemLinks(dbItem.getSolutionSourceItemLinks());
            item.setSolutionTargetItemLinks(dbItem.getSolutionTargetItemLinks());

            HashMap<String, Object> updatedLinksMap = updateDependencyStatusBasedOnItemStatus(item, dbItem, sessionBoard);
            List<ItemLink> itemsLinks = (List<ItemLink>)updatedLinksMap.get("itemLinks");
            List<ItemJiraDependency> itemJiraDependencies = (List<ItemJiraDependency>)updatedLinksMap.get("itemJiraDependencies");
            if(PropertyValidator.isValid(itemsLinks)
                    || PropertyValidator.isValid(itemJiraDependencies)) {
                String metaData = item.getMetaMap();
                if(PropertyValidator.isValid(metaData)) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        if(PropertyValidator.isValid(itemsLinks)) {
                            String linksJson = mapper.writeValueAsString(itemsLinks);
                            if (linksJson != null) {
                                metaData = metaData.substring(0, metaData.length() - 1) + ",\"updatedLinks\":" + linksJson + "}";
                            }
                        }

                        if(PropertyValidator.isValid(itemJiraDependencies)) {
                            for (ItemJiraDependency jD : itemJiraDependencies) {

                                if (!PropertyValidator.isValid(jD.getJiraDependencyId())
                                        && PropertyValidator.isValid(jD.getSourceItemId())
                                        && PropertyValidator.isValid(jD.getTargetItemId())) {
                                    String[] type = jD.getTfsLinkType().split("-");
                                    List<String> typeList = Arrays.asList(type);
                                    if (typeList.size() > 1) {
                                        if (typeList.get(1).equals("Reverse")) {
                                            jD.setJiraDependencyId(jD.getTargetTFSItem().getTfsId() + "-" + jD.getSourceTFSItem().getTfsId());
                                        } else {
                                            jD.setJiraDependencyId(jD.getSourceTFSItem().getTfsId() + "-" + jD.getTargetTFSItem().getTfsId());
                                        }
                                    }
                                }
                            }
                            String linksJson = mapper.writeValueAsString(itemJiraDependencies);
                            if (linksJson != null) {
                                metaData = metaData.substring(0, metaData.length() - 1) + ",\"updatedItemJiraDependencies\":" + linksJson + "}";
                            }
                        }

                        item.setMetaMap(metaData);
                    }catch (Exception e) {
                        LOGGER.error(StringUtils.getTraceString(e));
                    }
                }
                responseJson.put("updatedLinks", itemsLinks);
                responseJson.put("updatedItemJiraDependencies", itemJiraDependencies);
            }
        }
        if(Item.Type.UserStory.name().equals(item.getType()) && item.getStartDate() == null && item.getEndDate() == null) {
            item.applySprintDates(sessionBoard.getSession(), null, null);
        }
        boolean sendToAlm = false;
        if(item.getSendToAlm() != null) {
             sendToAlm = item.getSendToAlm();
        }

        if(PropertyValidator.isValid(almAccount) && sendToAlm == true) {
            if (PropertyValidator.isValid(item.getTfsProject())) {
                item.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
            }
        }

        savedItem = itemRepository.save(item);
        savedItem.setSessionBoards(sessionBoards);

        if(savedItem != null && Item.Type.UserStory.name().equals(savedItem.getType())) {

            Item parentItem = null;

            if(savedItem != null
                    && PropertyValidator.isValid(savedItem.getParent())
                    && PropertyValidator.isValid(savedItem.getParent().getId())) {
                parentItem = itemRepository.findOne(savedItem.getParent().getId());
            }

            if (PropertyValidator.isValid(almAccount)
                    && savedItem != null && PropertyValidator.isValid(savedItem.getTfsLinkTypes())
                    && PropertyValidator.isValid(parentItem) && PropertyValidator.isValid(parentItem.getTfsLinkTypes())) {
                if (parentItem.getTfsLinkTypes().indexOf(savedItem.getTfsLinkTypes().get(0)) == -1) {
                    parentItem.getTfsLinkTypes().add(savedItem.getTfsLinkTypes().get(0));
                    savedItem.setParent(itemRepository.save(parentItem));
                }
            }
        }


        boolean sendCallToAlm = false;
        boolean newToAlm = false;
        if(isNewItem) {
            newToAlm = true;
            sendCallToAlm = true;
        }else if(PropertyValidator.isValid(item.getTfsId())){
            sendCallToAlm = true;
        }else if(sendToAlm == true) {
            newToAlm = true;
            sendCallToAlm = true;
        }

        if (PropertyValidator.isValid(almAccount)
                && PropertyValidator.isValid(item.getTfsProject())
             && sendCallToAlm) {
            tfSservice.saveItemInTFS(savedItem, sessionBoard, sendToAlm, newToAlm);
            savedItem = null;
            responseJson.put("waitForTFSResponse", true);
        }
        userService.setOnboardingMeta("Get_Features_from_Jira", true);
        responseJson.put("item", DragDropItemView.forSave(item));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    private boolean skipTimeSeriesEntryForAddExistingItem(Item item, AlmAccount almAccount) {
        if (!PropertyValidator.isValid(item.getId())) {
            if (PropertyValidator.isValid(almAccount) && PropertyValidator.isValid(item.getTfsProject())) {
                return true;
            }
        }
        return false;
    }

    @RequestMapping(value = "/deleteItem", method = RequestMethod.POST)
    public
    @ResponseBody
    ResponseEntity<Object> deleteItem(HttpServletRequest request,
            @RequestBody Item itemToRemove) {
        String metaMap = itemToRemove.getMetaMap();
        if(PropertyValidator.isValid(itemToRemove.getType()) && itemToRemove.getType().equals("Feature")) {
            customRepository.updateAlmErrorFlag(itemToRemove.getId(), false);
            almErrorRepository.deleteByItemId(itemToRemove.getId());
            SessionBoard board = sessionBoardRepository.findById(itemToRemove.getSessionBoards().get(0).getId());
            itemToRemove.getSessionBoards().set(0, board);
            customRepository.setBulkArchiveUserStoriesByParent(itemToRemove, true);
        }else{
            itemToRemove = itemRepository.findById(itemToRemove.getId());
            itemToRemove.setErrorInAlmSync(Boolean.FALSE);
            almErrorRepository.deleteByItemId(itemToRemove.getId());

            item = itemToRemove;
            item.setMetaMap(metaMap);
            if(PropertyValidator.isValid(itemToRemove.getTfsId())) {
                final AlmAccount almAccount = itemToRemove.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
                final String itemTFSId = itemToRemove.getTfsId();
                final String itemParentTFSId = itemToRemove.getParent().getTfsId();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tfSservice.removeRelationInTFS(itemTFSId, itemParentTFSId, almAccount);
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                }).start();
            }else{
                updateJiraOnUnlink(itemToRemove);
            }
        }
        itemToRemove.setMetaMap(metaMap);
        itemToRemove.setArchive(true);
        if(PropertyValidator.isValid(itemToRemove.getKendisId())) {
            releaseTrainService.unlinkBacklogItemFromPi(itemToRemove, "delete".equals(request.getParameter("action")));
        }
        itemRepository.save(itemToRemove);


        if(!itemToRemove.getType().equals("Feature") && PropertyValidator.isValid(itemToRemove.getParent().getId())) {
            List<Item> childItems = itemRepository.findByParentId(itemToRemove.getParent().getId());
            Double totalEstimate = 0.0;
            for (Item childItem: childItems) {
                totalEstimate = totalEstimate + childItem.getStoryPoints();
            }
            customRepository.updateItemStoryPoints(itemToRemove.getParent().getId(), totalEstimate);
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", true);
        responseJson.put("item", itemToRemove);
        customRepositoryImpl.deleteItems(null, itemToRemove.getId());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/copyBoardMeta/{sessionBoardId}")
    public @ResponseBody
    ResponseEntity<Object> getCopyBoardMeta(@PathVariable String sessionBoardId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        List<TFSProject> tfsProjects = new ArrayList<>();
        if(PropertyValidator.isValid(sessionBoardId)) {
            SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
            responseJson.put("sessionBoard", sessionBoard);

            tfsProjects =  tfsProjectRepository.findBySessionId(sessionBoard.getSession().getId());
            if(PropertyValidator.isValid(tfsProjects)) {
                for (int i = 0; i < tfsProjects.size(); i++) {
                    TFSProject project = tfsProjects.get(i);

                    List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                    project.setItemTypes(itemTypes);

                    WorkFlow workflow = workFlowRepository.findBySessionIdAndTfsProjectId(sessionBoard.getSession().getId(), project.getTfsId());
                    project.setWorkFlow(workflow);

                    List<Status> statuses = statusRepository.findByWorkFlow(workflow);
                    workflow.setStatuses(statuses);
                }
            }


            //get workSpaces
            SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");

            Set<WorkSpace> workSpaces = new HashSet<>();
            Set<WorkSpace> activeWorkSpaces = new HashSet<>();

            List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
            if (PropertyValidator.isValid(user) && (user.getIsAdmin() || user.getIsSuperAdmin())){
                workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpacesByIsModuleIsFalseOrIsModuleIsNull());

                for (WorkSpace workSpace : workSpaces) {
                    Boolean showWorkspace = false;
                    if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator
                            .isValid(workSpace.getModules())) {
                        for (HashMap map : workSpace.getModules()) {
                            final String id = (String) map.get("id");
                            if (id.equalsIgnoreCase(EnumRTModules.ART_BOARDS.getCode())) {
                                showWorkspace = true;
                            }
                        }
                    } else {
                        showWorkspace = true;
                    }
                    if (showWorkspace) {
                        WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
                        accessRole.setWorkSpace(workSpace);
                        accessRole.setUser(new User(user.getId()));
                        workSpaceAccessRoles.add(accessRole);
                        activeWorkSpaces.add(workSpace);
                    }
                }
            }else {

                Query query = new Query();
                List<ObjectId> groupIds = user.getGroups().stream().filter(s -> ObjectId.isValid(s))
                        .map(ObjectId::new).collect(Collectors.toList());
                String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();

                Criteria criteria = new Criteria();
                criteria.orOperator(
                        Criteria.where("user.$id").is(new ObjectId(user.getId())),
                        Criteria.where("group.$id").in(groupIds));
                query.addCriteria(criteria);

                query.addCriteria(Criteria.where("tenant").is(tenant));
                DBCursor dbCursorPrefix = null;
                List<DBObject> accessRoles = null;
                try {
                    dbCursorPrefix = customRepositoryImpl.getMongoTemplate().getCollection("workSpaceAccessRole")
                            .find(query.getQueryObject());
                    accessRoles = dbCursorPrefix.toArray();
                } finally {
                    if (dbCursorPrefix != null) {
                        dbCursorPrefix.close();
                    }
                }
                if (PropertyValidator.isValid(dbCursorPrefix)) {

                    if (PropertyValidator.isValid(accessRoles)) {
                        List<String> workSpaceIds = new ArrayList<>();
                        for (DBObject workSpaceAccessRole : accessRoles) {
                            DBRef workSpaceRef = (DBRef) workSpaceAccessRole.get("workSpace");

                            if (PropertyValidator.isValid(workSpaceRef) && PropertyValidator.isValid(workSpaceRef.getId())) {
                                workSpaceIds.add(String.valueOf(workSpaceRef.getId()));
                            }
                        }

                        if (!workSpaceIds.isEmpty()) {
                            workSpaces = Sets.newHashSet(workSpaceRepository.findWorkSpaceByIdIn(workSpaceIds));
                            //addWorkSpaces in list for Viewer/User
                            if (PropertyValidator.isValid(workSpaces)) {

                                for (WorkSpace workSpace : workSpaces) {
                                    Boolean showWorkspace = false;
                                    if (PropertyValidator.isValid(workSpace.getType()) && PropertyValidator
                                            .isValid(workSpace.getModules())) {
                                        for (HashMap map : workSpace.getModules()) {
                                            final String id = (String) map.get("id");
                                            if (EnumRTModules.ART_BOARDS.getCode().equalsIgnoreCase(id)) {
                                                showWorkspace = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        showWorkspace = true;
                                    }
                                    if (showWorkspace) {
                                        activeWorkSpaces.add(workSpace);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            responseJson.put("workSpaces", activeWorkSpaces);
        }
        responseJson.put("tfsProjects", tfsProjects);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsnestedqueries", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> getTFSNestedQueries(@RequestBody HashMap<String, Object> payload) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String almId = (String) payload.get("almId");
            String projectId = (String) payload.get("pid");
            String url = (String) payload.get("url");

            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("queries", tfsUtils.getNestedQueries(url.substring(url.indexOf(projectId)), almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueries/{almId}/{pid}")
    public @ResponseBody
    ResponseEntity<Object> getTFSQueries(@PathVariable String almId, @PathVariable String pid){
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("success", true);
            responseJson.put("queries", tfsUtils.getProjectQueries(pid, "all", "2", almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping("/tfsqueriesWithFilter/{almId}/{pid}/{filter}")
    public @ResponseBody
    ResponseEntity<Object> getTFSQueriesWithFilter(@PathVariable String almId,@PathVariable String pid,@PathVariable String filter){
        HashMap<String, Object> responseJson = new HashMap<>();

        try {
            AlmAccount almAccount = almAccountRepository.findOne(almId);

            responseJson.put("success", true);
            responseJson.put("queries", tfsUtils.getProjectQueriesWithFilter(pid, filter,"all", "2", almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

	/**
	 * This method is used to update the tfs filter
	 * 
	 * @param requestBody contains details to update the tfs filter
	 * @return - The saved TFS filter
	 */
	@RequestMapping(value = "/updateTfsFilter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTfsFilter(@RequestBody HashMap<String,Object> requestBody){
		try{

			HashMap<String, Object> responseJson = new HashMap<String, Object>();
			String filterId = (String) requestBody.get("id");
			String tfsId = (String) requestBody.get("tfsId");
			String name = (String) requestBody.get("name");
			Boolean isWiql = (Boolean) requestBody.get("isWiql");
			String htmlUrl = (String) requestBody.get("htmlUrl");
			String queryJSON = (String) requestBody.get("queryJSON");
			TFSFilter saveTfsFilter = tfsFilterRepository.findOne(filterId);
			if(PropertyValidator.isValid(saveTfsFilter)) {
				if(PropertyValidator.isValid(saveTfsFilter.getTfsId())){
					if(saveTfsFilter.getOldTfsIds() == null) {
						saveTfsFilter.setOldTfsIds(new ArrayList<String>());
					}
					if(!saveTfsFilter.getOldTfsIds().contains(saveTfsFilter.getTfsId())) {
						saveTfsFilter.getOldTfsIds().add(saveTfsFilter.getTfsId());
					}
				}

				if(requestBody.containsKey("wiqlParams") && Boolean.TRUE.equals(requestBody.get("wiqlParams"))) {

					String workItemType = (String) requestBody.get("workItemType");
					String iterationPath = (String) requestBody.get("iterationPath");
					String iterationPathId = (String) requestBody.get("iterationPathId");
					String areaPath = (String) requestBody.get("areaPath");
					String areaPathId = (String) requestBody.get("areaPathId");
					queryJSON = AlmUtils.createWIQLQuery(requestBody);
					Object _state = requestBody.get("state");

					String iterationPathOp = (String) requestBody.get("iterationPathOp");
					String areaPathOp = (String) requestBody.get("areaPathOp");
					String stateOp = (String) requestBody.get("stateOp");

					isWiql = true;
					saveTfsFilter.setMoreInfo(new HashMap<>());
					saveTfsFilter.getMoreInfo().put("iterationPathOp", iterationPathOp);
					saveTfsFilter.getMoreInfo().put("areaPathOp", areaPathOp);
					saveTfsFilter.getMoreInfo().put("stateOp", stateOp);
					saveTfsFilter.getMoreInfo().put("itemType", workItemType);
					saveTfsFilter.getMoreInfo().put("areaPath", areaPath);
					saveTfsFilter.getMoreInfo().put("iterationPath", iterationPath);
					saveTfsFilter.getMoreInfo().put("iterationPathId", iterationPathId);
					saveTfsFilter.getMoreInfo().put("areaPathId", areaPathId);
					saveTfsFilter.getMoreInfo().put("state", _state);
				}

				saveTfsFilter.setTfsId(tfsId);
				saveTfsFilter.setName(name);
				saveTfsFilter.setIsWiql(isWiql);
				saveTfsFilter.setHtmlUrl(htmlUrl);
				saveTfsFilter.setQueryJSON(queryJSON);
				saveTfsFilter = tfsFilterRepository.save(saveTfsFilter);

				responseJson.put("success", true);
				responseJson.put("filter",saveTfsFilter);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

		}catch(Exception e){
			LOGGER.error("Error updating TFS filter: " + StringUtils.getTraceString(e));
			/* Building AlmError Object */
			AlmError almerr = new AlmError();
			almerr.setAlmErrorMessage("An unexpected error occurred while updating the TFS filter.");
			almerr.setHttpErrorCode(500);

			return new ResponseEntity<Object>(almerr, HttpStatus.INTERNAL_SERVER_ERROR);
		}


	}

	@RequestMapping(value = "/createItemInTFS/{pid}")
	@ResponseBody
	public ResponseEntity<Object> createDummyItemInTFS(@PathVariable String pid){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/updateItemInTFS/{itemId}")
	@ResponseBody
	public ResponseEntity<Object> updateItemInTFS(@PathVariable String itemId){

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/preview-sprint", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getWiqlLDataForSprint(@RequestBody HashMap<String,Object> payload){
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almId = (String)payload.get("almAccId");
	  	String qid = (String)payload.get("wiql"); 
	  	String syncId = (String)payload.get("syncId");
	  	String piSessionId = (String) payload.get("piSessionId");
		String max = (String)payload.get("max");
		Gson gson = new Gson();
		TFSResponse tfsResponse;
	  	try {
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			if (PropertyValidator.isValid(tfsResponse)) {
				responseJson.put("data", tfsResponse.getContent());
				JSONObject responseObj = new JSONObject(tfsResponse.getContent());
				
				List<String> itemIds = new ArrayList<>();
	
				JSONArray workItemsArray = responseObj.getJSONArray("workItems");
				for (int i = 0; i < workItemsArray.length(); i++) {
					JSONObject wiObject = workItemsArray.getJSONObject(i);
					String itemId = wiObject.optString("id");
					itemIds.add(itemId);
					// With "max" set, only the first item is taken
					if (max != null)
						break;
				}
	
				List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
				for (List<String> subItemIds : subSetIds) {
					String idsItemStr = String.join(",", subItemIds);
					KendisUtils.pushProgressUpdates("JQL", syncId, tfsUtils.getItems("1", idsItemStr, almAccount), pushResponseRepository, true);
				}
			} else {
				responseJson.put("data", "{}");
			}
			//Saving the comparison details in auditlog
			AuditLog auditLogObject = new AuditLog(piSessionId, "SPRINT_COMPARED");
			auditLogRepository.save(auditLogObject);
		} catch (Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", StringUtils.getTraceString(e));
			LOGGER.error("Exception while Wiql ::   : "+ exp.get("error"));
			KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(exp), pushResponseRepository, false);
		}
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done", true);
		KendisUtils.pushProgressUpdates("JQL", syncId, gson.toJson(done), pushResponseRepository, false);
	  	return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	/**
	 * Method to get the items based on tfs query
	 * @param payload - Sets the requestbody in a map
	 * @return - "success"; the items are pushed asynchronously on the channel given by syncId
	 */
	@RequestMapping(value = "/tfsquery", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults(@RequestBody HashMap<String,Object> payload){

		new Thread(new Runnable() {
			public void run() {
				String syncId = (String) payload.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				try {
					String almId = (String)payload.get("almId");
					String pid = (String)payload.get("pid");
					String qid = (String)payload.get("qid");
					String isquery = (String)payload.get("isquery");
					String queryType = (String) payload.get("queryType");
					AlmAccount almAccount = almAccountRepository.findOne(almId);
					String responseStr;
					if(isquery.equals("true")) {


						TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid,almAccount, false);
						if(tfsResponse == null) {
							responseJson = new HashMap<String, Object>();
							responseJson.put("success", false);
							responseJson.put("error", "Invalid Response");

							ObjectMapper mapper = new ObjectMapper();
							try {
								String content = mapper.writeValueAsString(responseJson);
								onResyncComplete(syncId, "", content, "FetchTfsQuery");
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							}
							return;
						}
						responseStr = tfsResponse.getContent();
					} else {
						responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid,qid,almAccount);
					}
					JSONObject responseObj = new JSONObject(responseStr);
					queryType = responseObj.getString("queryType");
					List<String> itemIds = new ArrayList<>();
					List<String> relations = new ArrayList<>();

					if(queryType.equals("flat")) {

						JSONArray workItemsArray = responseObj.getJSONArray("workItems");
						for(int i=0; i<workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.optString("id");
							itemIds.add(itemId);
						}
					}else {
						JSONObject responseObject = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for(int i=0; i<workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject sourceObject = null ;
							JSONObject targetObject = null ;
							String relation = null;
							if(wirObject.isNull("source") && !wirObject.isNull("target")) {
								//Relation-Target-Id
								targetObject = wirObject.getJSONObject("target");
							}
							if(!wirObject.isNull("rel"))
								relation = wirObject.getString("rel");
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.optString("id");
								String itemURL = targetObject.getString("url");
								itemIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);
								workItemsArray.put(workItemObject);
							}

							if(PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.optString("id");
								subItemIds.add(itemId);
							}

							if(PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}
						}

						responseObject.put("workItems", workItemsArray);
						responseObject.put("queryType", responseObj.getString("queryType"));
						responseStr = responseObject.toString();
					}

					/* Getting project list */
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjectStr)) {
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						dataObjects.optString("count");
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0; i<projectsArray.length(); i++) {
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.optString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName,projectId);
						}
					}

					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
					Set<HashMap<String, String>> projects = new HashSet<>();
					Map<String, String> projectsMapResponse = new HashMap<String,String>();
					for (List<String> subItemIds : subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							dataObjects.optString("count");
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for (int i = 0; i <itemsArray.length(); i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								String projectId = "";
								projectsMapResponse.put(areaPath,projectsMap.get(areaPath));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					for(String projectName : projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<>();
						project.put("id",projectsMapResponse.get(projectName));
						project.put("name", projectName);
						projects.add(project);
					}

					responseJson.put("items",responseStr);
					responseJson.put("projects", projects);
					responseJson.put("relations", relations);

					ObjectMapper mapper = new ObjectMapper();
					responseJson.put("success", true);
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId,"",content,"FetchTfsQuery");
				}
				catch (BradevanJiraException vJe) {
					responseJson.put("success", false);
					responseJson.put("almError", vJe);

					ObjectMapper mapper = new ObjectMapper();
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId,"",content,"FetchTfsQuery");
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}

				catch(JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}

			}
		}).start();

		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	@RequestMapping(value = "/validateTfsQueryForCopyBoard", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> validateTfsQueryForCopyBoard(@RequestBody HashMap<String,Object> payload){

		new Thread(new Runnable() {
			public void run() {
				String syncId = (String) payload.get("syncId");
				HashMap<String, Object> responseJson = new HashMap<String, Object>();
				try {
					String almId = (String)payload.get("almId");
					String pid = (String)payload.get("pid");
					String qid = (String)payload.get("qid");
					String isquery = (String)payload.get("isquery");
					String queryType = (String) payload.get("queryType");
					AlmAccount almAccount = almAccountRepository.findOne(almId);
					String responseStr;
					if(isquery.equals("true")) {
						String wiql = AlmUtils.createWIQLQuery(payload);
						String queryStr = "{query:\""+wiql+"\"}";
						TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr,almAccount, false);
						if(tfsResponse == null) {
							responseJson = new HashMap<String, Object>();
							responseJson.put("success", false);
							responseJson.put("error", "Invalid Response");
							sendSyncResponse(syncId, responseJson);
							return;
						}
						responseStr = tfsResponse.getContent();
					} else {
						responseStr = tfsUtils.getWorkItemsByTFSQueryId(pid,qid,almAccount);
					}
					JSONObject responseObj = new JSONObject(responseStr);
					queryType = responseObj.getString("queryType");
					List<String> itemIds = new ArrayList<>();
					List<String> relations = new ArrayList<>();

					if(queryType.equals("flat")) {

						JSONArray workItemsArray = responseObj.getJSONArray("workItems");
						for(int i=0; i<workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.optString("id");
							itemIds.add(itemId);
						}
					}else {
						JSONObject responseObject = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = responseObj.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for(int i=0; i<workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							JSONObject targetObject = null ;
							String relation = null;
							if(wirObject.isNull("source") && !wirObject.isNull("target")) {
								//Relation-Target-Id
								targetObject = wirObject.getJSONObject("target");
							}
							if(!wirObject.isNull("rel"))
								relation = wirObject.getString("rel");
							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.optString("id");
								String itemURL = targetObject.getString("url");
								itemIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);
								workItemsArray.put(workItemObject);
							}

							if(PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.optString("id");
								subItemIds.add(itemId);
							}

							if(PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}
						}

						responseObject.put("workItems", workItemsArray);
						responseObject.put("queryType", responseObj.getString("queryType"));
						responseStr = responseObject.toString();
					}

					/* Getting project list */
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String,String> projectsMap = new HashMap<>();
					if(PropertyValidator.isValid(tfsProjectStr)) {
						JSONObject dataObjects = new JSONObject(tfsProjectStr);
						dataObjects.optString("count");
						JSONArray projectsArray = dataObjects.getJSONArray("value");
						for(int i=0; i<projectsArray.length(); i++) {
							JSONObject projectObject = projectsArray.getJSONObject(i);
							String projectId = projectObject.optString("id");
							String projectName = projectObject.getString("name");
							projectsMap.put(projectName,projectId);
						}
					}

					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(itemIds), 100);
					Set<HashMap<String, String>> projects = new HashSet<>();
					Map<String,String> projectsMapResponse = new HashMap<>();
					for (List<String> subItemIds : subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1",idsItemStr, almAccount);
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for(int i=0; i<itemsArray.length(); i++) {
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								projectsMapResponse.put(areaPath,projectsMap.get(areaPath));
							}
						}catch(JSONException e1) {
							LOGGER.error(StringUtils.getTraceString(e1));
						}
					}

					for(String projectName : projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<>();
						project.put("id",projectsMapResponse.get(projectName));
						project.put("name", projectName);
						projects.add(project);
					}

					responseJson.put("items",responseStr);
					responseJson.put("projects", projects);
					responseJson.put("relations", relations);

					responseJson.put("success", true);
					sendSyncResponse(syncId, responseJson);
				}
				catch (BradevanJiraException vJe) {
					LOGGER.error(StringUtils.getTraceString(vJe));
					responseJson.put("success", false);
					responseJson.put("almError", vJe);

					sendSyncResponse(syncId, responseJson);
				}

				catch(JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	private void sendSyncResponse(String syncId, HashMap<String,Object> responseJson) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			String content = mapper.writeValueAsString(responseJson);
			onResyncComplete(syncId,"",content,"FetchTfsQuery");
		} catch (JsonProcessingException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	@RequestMapping(value = "/fetchTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSItemsScore(@RequestBody String payload) {

		String itemIds = null;
		String almAccountId =null;
		String field = null;
		String wsjfFieldForUnplannedFeatures = null;
		String syncId = null;
		AlmAccount almAccount = null;
		Gson gson = new Gson();
		
		try{
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  gson.fromJson(payload, T);
			itemIds = (String) reqbody.get("ids");
			almAccountId = (String)reqbody.get("almAccId");
			almAccount = almAccountRepository.findOne(almAccountId);
			field = (String) reqbody.get("field");
			wsjfFieldForUnplannedFeatures = (String)reqbody.get("wsjfFieldForUnplannedFeatures");
			syncId = (String) reqbody.get("syncId");
			

			String json = null;
			if(PropertyValidator.isValid(wsjfFieldForUnplannedFeatures)) {
				json = tfsUtils.getItems("1", itemIds, "fields="+field+","+wsjfFieldForUnplannedFeatures, almAccount);
			}else {
				 json = tfsUtils.getItems("1", itemIds, "fields="+field, almAccount);
			}
			
			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, json, pushResponseRepository, true);
				
		}catch(Exception e) {
			Map<String, Object> exp = new HashMap<String, Object>();
			exp.put("error", e);
			LOGGER.error("Exception ::   : "+exp.get("error"));
			KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, gson.toJson(exp), pushResponseRepository, true);
		}
			
		Map<String, Object> done = new HashMap<String, Object>();
		done.put("preview_done", true);
		
		KendisUtils.pushProgressUpdates("WSJF_DATA", syncId, gson.toJson(done), pushResponseRepository, false);
		
		return new ResponseEntity<Object>("success", HttpStatus.OK);
	}

	@RequestMapping(value = "/updateTFSItemsScore", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> updateTFSItemsScore(@RequestBody String payload) {
		
		Gson gson = new Gson();
		
		Type T = new TypeToken<List<HashMap<String, Object>>>() {}.getType();
		List<HashMap<String, Object>> itemScores = gson.fromJson(payload, T);
		ArrayList<String> idsList = new ArrayList<String>();
		
		HashMap<String, Object> itemsMapByScore = new HashMap<String, Object>();
		
		for(int i=0;i<itemScores.size();i++) {
			String id = (String)itemScores.get(i).get("itemID");
			Double score = (Double)itemScores.get(i).get("score");
			idsList.add(id);
			itemsMapByScore.put(id, score);
		}
		
		String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		List<Item> savedItems = itemRepository.findByTfsIdInAndTenant(idsList, tenant);
		savedItems.forEach(item -> {
			item.setAlmScoreField(((Double)itemsMapByScore.get(item.getTfsId())));
		});
		
		itemRepository.save(savedItems);
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("items", itemsMapByScore);
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/tfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSQueryResults1(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String itemIds = null;
		String almAccountId =null;
		
		try{
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  g.fromJson(payload, T);
			itemIds = (String) reqbody.get("itemIds");
			almAccountId = (String)reqbody.get("almAccountId");
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			responseJson.put("items", tfsUtils.getItems("1", itemIds, almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/tfssearch", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTFSSearchResults(@RequestBody String payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {

			String almAccountId = null;
			String tfsIds = null;
			
			Gson g = new Gson();
			Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
			HashMap<String, Object> reqbody =  g.fromJson(payload, T);
			 tfsIds = (String) reqbody.get("ids");
			 almAccountId = (String)reqbody.get("almAccountId");
			
			AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
			
			responseJson.put("success", true);
			responseJson.put("tfsitems", tfsUtils.getItems("1", tfsIds, almAccount));
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/getTfsProjectWorkItemsJson", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getTfsProjectWorkItemsJson(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		try {
			String almId = null;
			String qid = null;
			 almId = (String)reqbody.get("almAccId");
			 qid = (String)reqbody.get("wiql");
			Gson gson = new Gson();
			
		
			List<String> tfsIds = new ArrayList<String>();
			
			AlmAccount almAccount = almAccountRepository.findOne(almId);
			
			TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(qid, almAccount, false);
			
			String responseStr = "";
			
			if(PropertyValidator.isValid(tfsResponse)) {	
				
				responseStr = tfsResponse.getContent();
				
				JSONObject responseObj = new JSONObject(responseStr);
				String queryType = responseObj.getString("queryType");
				if(PropertyValidator.isValid(queryType) && queryType.equals("flat")) {
					JSONArray workItemsArray = responseObj.getJSONArray("workItems");
					for (int i = 0; i < workItemsArray.length(); i++) {
						JSONObject wiObject = workItemsArray.getJSONObject(i);
						String itemId = wiObject.optString("id");
						tfsIds.add(itemId);
					}		
					
					responseJson.put("workItemsArray", gson.toJson(responseObj.get("workItems")));
				}

				String idsItemStr = String.join(",", tfsIds);
				responseJson.put("items", tfsUtils.getItems("1", idsItemStr, almAccount));
			}else {
				responseJson.put("status", "failure");
				responseJson.put("reason", "Invalid WIQL");
			}
		} catch (BradevanJiraException vJe) {
			responseJson.put("status", "failure");
			responseJson.put("reason", "Invalid response from server");
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchTFSFilterItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchTFSFilterItems(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		String almAccountId =null;

		String filterStr = (String) reqbody.get("filter");
			
			String sessionBoardId = (String) reqbody.get("sessionBoardId");
			String shouldSave = (String) reqbody.get("shouldSave");
			@SuppressWarnings("unchecked")
			List<String> loadedProjects = (List<String>) reqbody.get("loadProjects");
			String metaMap = (String) reqbody.get("metaMap");
			ObjectMapper mapper = new ObjectMapper();
			TFSFilter filter = null;
			try {
				filter = mapper.readValue(filterStr, TFSFilter.class);
			} catch (JsonParseException e1) {
			} catch (JsonMappingException e1) {
			} catch (IOException e1) {
			}

		List<String> tfsIds = new ArrayList<>();
		almAccountId = (String)reqbody.get("almAccountId");
		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		
		if(PropertyValidator.isValid(shouldSave) && PropertyValidator.isValid(filter)) {
			filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
			filter = tfsFilterRepository.save(filter);
		}
		
		if(filter != null && PropertyValidator.isValid(filter.getFilterFetchedBy())) {
			AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
			if(PropertyValidator.isValid(taggedAlmAccount)){
				almAccount = taggedAlmAccount;
			}
		}else {
			almAccount.setIsTaggedUser(true);
		}
		
		Boolean success = false;
		try {
			if (filter != null) {
				
				String tfsItemIdsStr;
				if(PropertyValidator.isValid(filter.getIsWiql()) && filter.getIsWiql() == Boolean.TRUE){
					String queryStr = "{query:\""+filter.getQueryJSON()+"\"}";
					TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, almAccount, false);
					tfsItemIdsStr = tfsResponse.getContent();;
				}else {
					tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(filter.getTfsProjectId(), filter.getTfsId(), almAccount);
				}

				try {
					JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
					String queryType = jsonObject.getString("queryType");
					List<String> relations = new ArrayList<>();
					
					// get items
					
					if(queryType.equals("flat")) {
						JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
						for (int i = 0; i < workItemsArray.length(); i++) {
							JSONObject wiObject = workItemsArray.getJSONObject(i);
							String itemId = wiObject.optString("id");
							tfsIds.add(itemId);
						}						
					}else {
						JSONObject sourceItemIds = new JSONObject();
						JSONArray workItemsArray = new JSONArray();
						JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");
						List<String> subItemIds = new ArrayList<>();
						for (int i = 0; i < workItemsRelationsArray.length(); i++) {
							JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
							
							JSONObject sourceObject = null;
							JSONObject targetObject = null;
							String relation = null;
							
							if(wirObject.isNull("source")&& !wirObject.isNull("target")) {
								targetObject = wirObject.getJSONObject("target");
							}
							
							if(!wirObject.isNull("rel")){
								relation = wirObject.getString("rel");
							}

							if(PropertyValidator.isValid(targetObject)) {
								JSONObject workItemObject = new JSONObject();
								String itemId = targetObject.optString("id");
								String itemURL = targetObject.getString("url");
								tfsIds.add(itemId);
								workItemObject.put("id", itemId);
								workItemObject.put("url", itemURL);
								workItemsArray.put(workItemObject);
							}
							
							if(PropertyValidator.isValid(targetObject)) {
								String itemId = targetObject.optString("id");
								subItemIds.add(itemId);
							}
							
							if(PropertyValidator.isValid(relation)) {
								relations.add(relation);
							}

						}
					}
					
					//projects	
					String tfsProjectStr = tfsUtils.getTFSProjectsByPage(almAccount);
					HashMap<String, String> projectsMap = new HashMap<String, String>();
					
					if(PropertyValidator.isValid(tfsProjectStr)) {
					JSONObject dataObjects = new JSONObject(tfsProjectStr);
					String count = dataObjects.optString("count");
					
					JSONArray projectsArray = dataObjects.getJSONArray("value");
					for (int i = 0; i < projectsArray.length(); i++) {
						JSONObject projectObject = projectsArray.getJSONObject(i);
						
						String projectId = projectObject.optString("id");
						String projectName = projectObject.getString("name");
						
						projectsMap.put(projectName, (projectId));
					}
					}
					
					List<List<String>> subSetIds = Lists.partition(new ArrayList<>(tfsIds), 100);
					Map<String,String> projectsMapResponse = new HashMap<>();
					for(List<String> subItemIds:subSetIds) {
						String idsItemStr = String.join(",", subItemIds);
						String itemsStr = tfsUtils.getItems("1", idsItemStr, almAccount);
						
						try {
							JSONObject dataObjects = new JSONObject(itemsStr);
							String count = dataObjects.optString("count");
							
							JSONArray itemsArray = dataObjects.getJSONArray("value");
							for (int i = 0; i < itemsArray.length(); i++) {
								
								JSONObject itemObject = itemsArray.getJSONObject(i);
								JSONObject tfsFields = itemObject.getJSONObject("fields");
								String areaPath = tfsFields.getString("System.AreaLevel1");
								String projectId = "";
								
								projectsMapResponse.put(areaPath, projectsMap.get(areaPath));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
					
					ArrayList<HashMap<String, String>> projectsNeedToBeLoaded = new ArrayList<HashMap<String, String>>();
					for(String projectName:projectsMapResponse.keySet()) {
						HashMap<String, String> project = new HashMap<String, String>();
						String pid = projectsMapResponse.get(projectName);
						
						if(!loadedProjects.contains(pid)) {
							project.put("id", pid);
							project.put("name", projectName);
							projectsNeedToBeLoaded.add(project);
						}
					}
					
					if(projectsNeedToBeLoaded.size()>0) {
						responseJson.put("reason","projectsNotLoaded");
						responseJson.put("projects",projectsNeedToBeLoaded );
						
					}else {
						success = true;
						
						responseJson.put("success", true);
						tfSservice.fetchTFSItems(tfsIds, sessionBoardId, filter.getLinkTypes() , filter.getIssueType(), filter, null, almAccount, null);
					}
				} catch (JSONException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}	
			}
			
			if(success) {
			JSONObject pushJson = new JSONObject();
			pushJson.put("isTFS", true);
			pushJson.put("metaMap", metaMap);
			PushSender.sendMsg(pushJson.toString());
			}
			responseJson.put("success", success);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch (BradevanJiraException vJe) {
			
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	
	}

	@RequestMapping(value = "/removeEmptyItems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> removeEmptyItems(@RequestBody HashMap<String, Object> reqbody) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
		List<Item> parentItems = null;
		
		List<String> itemIds = (List<String>) reqbody.get("itemIds");
		
		if(PropertyValidator.isValid(itemIds)) {
			parentItems = itemRepository.findByIdIn(itemIds);
		}else if(PropertyValidator.isValid(reqbody.get("sessionBoardId"))) {
			SessionBoard sessionBoard = new SessionBoard((String) reqbody.get("sessionBoardId"));
			ArrayList<SessionBoard> sessionBoards = new ArrayList<SessionBoard>();
			sessionBoards.add(sessionBoard);
			parentItems = itemRepository.findBySessionBoardsInAndTypeAndTeamContainersExists(sessionBoards, Item.FEATURE, true);
			itemIds = parentItems.stream().map(BaseEntity::getId).collect(Collectors.toList());
		}

		if(PropertyValidator.isValid(parentItems)) {
			responseJson.put("removedTcKeys", customRepositoryImpl.removeEmptyCards(itemIds, false));
		}
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/smartSyncTFS", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> smartSyncTFS(@RequestBody HashMap<String, Object> reqbody) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String teamId = (String) reqbody.get("teamId");
				String containerId = (String) reqbody.get("containerId");
				SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
				Session session = sessionBoard.getSession();
				AlmAccount almAccount = session.getTfsAlmConfigurations().getAlmAccount();
			}
		}).start();
		
		HashMap<String, Object> _responseJson = new HashMap<String, Object>();
		_responseJson.put("success", true);
		return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/compareBoardFeatures/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> compareBoardFeatures(@PathVariable String sessionBoardId, @RequestBody HashMap<String, Object> reqbody) {
		
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Boolean isAuto  = (Boolean)reqbody.get("isAuto");
		
		if(!PropertyValidator.isValid(sessionBoardId)) {
			return new ResponseEntity<Object>("Invalid Board Id", HttpStatus.BAD_REQUEST);
		}
		
		if(isAuto) {
			try {
				customRepositoryImpl.checkIfSessionLocked(sessionBoardId, "Fetch New Issues");
			}catch(BradevanJiraException vJe) {
				responseJson.put("countOnly", true);
				return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String syncId = (String) reqbody.get("syncId");
				
				tfSservice.compareBoardFeatures(sessionBoardId, syncId);
			}
		}).start();
		
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/compareBoardFeaturesFetch/{sessionBoardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> compareBoardFeaturesFetch(@PathVariable String sessionBoardId, @RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		ArrayList<LinkedHashMap<String, Object>> filtersData = (ArrayList<LinkedHashMap<String, Object>>) reqbody.get("filters");
		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();

		try {
			customRepositoryImpl.checkIfSessionLocked(session.getId(), "AddFeatures");
		} catch (BradevanJiraException vJe) {
			responseJson.put("success", false);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}

		Thread t1 = new Thread(new Runnable() {
			public void run() {
				try {
					String syncId = (String) reqbody.get("syncId");

					HashMap<String, TFSFilter> filtersMap = new HashMap<>();

					if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
						TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
						List<TFSFilter> filters = configuration.getFeatureFilters();
						filters.forEach(filter -> filtersMap.put(filter.getId(), filter));
						AlmAccount almAccount = configuration.getAlmAccount();

						for (LinkedHashMap<String, Object> filterData : filtersData) {
							LinkedHashMap<String, Object> filterParams = (LinkedHashMap<String, Object>) filterData.get("filter");
							ArrayList<String> itemIds = (ArrayList<String>) filterData.get("itemIds");
							ArrayList<String> itemIdsToRemove = (ArrayList<String>) filterData.get("itemIdsToRemove");

							TFSFilter filter = filtersMap.get(filterParams.get("id"));

							if (PropertyValidator.isValid(filter)) {
								AlmAccount tempALMAccount = new AlmAccount();
								tempALMAccount.setId(almAccount.getId());
								tempALMAccount.setUrl(almAccount.getUrl());
								tempALMAccount.setUsername(almAccount.getUsername());
								tempALMAccount.setPassword(almAccount.getPassword());
								tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
								tempALMAccount.setIsTaggedUser(false);

								AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(filter.getFilterFetchedBy(), almAccount);
								if(PropertyValidator.isValid(taggedAlmAccount)) {
									tempALMAccount.setUsername(taggedAlmAccount.getUsername());
									tempALMAccount.setPassword(taggedAlmAccount.getPassword());
									tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
									tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
									tempALMAccount.setIsTaggedUser(true);
									tempALMAccount.setAdminAlmAcc(false);
								}else{
									tempALMAccount.setIsTaggedUser(true);
								}
								// fetching items by tfs ids
								if (PropertyValidator.isValid(itemIds)) {
									tfSservice.fetchTFSItems(itemIds, sessionBoardId, filter.getLinkTypes(), filter.getIssueType(), filter,
											null, tempALMAccount, null);
								}

								// removing items by tfs ids
								if (PropertyValidator.isValid(itemIdsToRemove)) {
									List<Item> parentsToRemove = itemRepository.findBySessionBoardsIdInAndTfsIdIn(sessionBoardId, itemIdsToRemove);
									ArrayList<Item> itemsToRemove = new ArrayList<>();

									if (PropertyValidator.isValid(parentsToRemove)) {
										itemsToRemove.addAll(parentsToRemove);
										List<Item> childrenToDelete = itemRepository.findByParentIn(parentsToRemove);

										if (PropertyValidator.isValid(childrenToDelete)) {
											itemsToRemove.addAll(childrenToDelete);
										}

										if (PropertyValidator.isValid(itemsToRemove)) {
											itemRepository.delete(itemsToRemove);
										}
									}

								}

								board.setNoticationCounter(0);
								sessionBoardRepository.save(board);

								JSONObject pushJson = new JSONObject();
								pushJson.put("push", "Self");
								pushJson.put("type", "Board");
								Gson gson = new Gson();
								HashMap<String, Object> pushData = new HashMap<>();
								HashMap<String, Object> metaMap = new HashMap<>();
								metaMap.put("boardId", sessionBoardId);
								metaMap.put("event", "CompareFeaturesFetchData");
								String[] syncIdParts = syncId.split("#");
								if (syncIdParts.length == 2) {
									metaMap.put("syncId", syncIdParts[0]);
								}
								String metaMapStr = gson.toJson(metaMap);
								String itemStr = gson.toJson(pushData);
								pushJson.put("data", itemStr);
								pushJson.put("metaMap", metaMapStr);
								PushSender.sendMsg(pushJson.toString());
							}

						}
					}
				} finally {
					customRepositoryImpl.removeSessionLock(session.getId());
				}
			}
		});

		t1.start();

		responseJson.put("success", true);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchupdatedtfsitems", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchUpdatedTfsItems(@RequestBody HashMap<String, Object> reqbody) {
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String metaMap = (String) reqbody.get("metaMap");
				String almAccountId = (String) reqbody.get("almAccountId");
				String syncId = (String) reqbody.get("syncId");

				AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

				HashMap<String, Object> params = new HashMap<>();
				params.put("syncId", syncId);
				boolean sessionLocked = false;
				try {
					customRepositoryImpl.checkIfSessionLocked(sessionBoardId,"AutoSync");
				} catch (BradevanJiraException vJe) {
					sessionLocked = true;
				}
				if (!sessionLocked) {
					tfSservice.fetchUpdatedTFSItemsSinceLastSyncTime(sessionBoardId, almAccount, params);
				}
			}
		});

		t1.start();

		HashMap<String, Object> fetchResponse = new HashMap<>();
		fetchResponse.put("success", true);

		return new ResponseEntity<Object>(fetchResponse, HttpStatus.OK);
	}

    @RequestMapping(value = "/optimizedResyncTfsItems", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity<Object> optimizedResyncTfsItems(@RequestBody final HashMap<String, Object> reqbody) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                String almAccountId = null;
                HashMap<String, Object> responseJson = new HashMap<>();
                String sessionId = (String) reqbody.get("sessionId");
                String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String isBoardResync = (String) reqbody.get("isBoardResync");
                String syncFilterId = (String) reqbody.get("syncFilterId");
                String tfsIdsStr = (String) reqbody.get("tfsIds");
                String metaMap = (String) reqbody.get("metaMap");
                String auditLog = (String) reqbody.get("auditLog");

                String eventType = (String) reqbody.get("eventType");
                ArrayList<LinkedHashMap<String, String>> filterUsers = (ArrayList<LinkedHashMap<String, String>>) reqbody.get("filterUsers");
                HashMap<String, String> filterSelectedUserMap = new HashMap<>();
                for (LinkedHashMap<String, String> filterData : filterUsers) {
                    filterSelectedUserMap.put(filterData.get("filterId"), filterData.get("userId"));
                }

                String eventActionType = null;
                boolean isReadOnly = (Boolean.TRUE.equals(reqbody.get("isReadOnly"))) ? true : false;

                String syncId = (String) reqbody.get("syncId");

                Map<String, TFSFilter> tfsFilterMap = new HashMap<String, TFSFilter>();

                boolean isLocked = false;
                boolean lockedByOther = false;
                try {
                    if (!isReadOnly) {
                        customRepositoryImpl.checkIfSessionLocked(sessionId, "Resync");
                        if (isBoardResync != null) {
                            eventActionType = "BOARD_RESYNC";
                        } else if (syncFilterId != null) {
                            eventActionType = "FILTER_RESYNC";
                        } else if (tfsIdsStr != null) {
                            eventActionType = "FEATURE_RESYNC";
                        }

                        AuditLog auditLogObject = new AuditLog(sessionBoardId, eventActionType, auditLog);
                        auditLogRepository.save(auditLogObject);
                    }


                    Object updatedFiltersStr = (String) reqbody.get("updatedFilters");
                    if (PropertyValidator.isValid(updatedFiltersStr)) {
                        Type TpeType = new TypeToken<HashMap<String, List<TFSBacklogMappingLinks>>>() {
                        }.getType();
                        HashMap<String, List<TFSBacklogMappingLinks>> updatedFiltersMap = gson.fromJson((String) updatedFiltersStr, TpeType);
                        List<TFSFilter> updatedFilters = tfsFilterRepository.findByIdIn(updatedFiltersMap.keySet());
                        for (TFSFilter tfsFilter : updatedFilters) {
                            tfsFilter.setBacklogMappingLinks(updatedFiltersMap.get(tfsFilter.getId()));
                        }
                        updatedFilters = tfsFilterRepository.save(updatedFilters);
                    }

                    almAccountId = (String) reqbody.get("almAccountId");
                    AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
                    List<TFSFilter> tfsFilters = null;
                    Session session = null;

                    if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
                        session = sessionRepository.findOne(sessionId);
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
                    } else if (!PropertyValidator.isValid(tfsIdsStr) && PropertyValidator.isValid(syncFilterId)) {
                        tfsFilters = tfsFilterRepository.findByIdIn(new HashSet<String>() {{
                            add(syncFilterId);
                        }});
                    } else { //resync single item

                        session = sessionRepository.findOne(sessionId);
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
                        if (PropertyValidator.isValid(tfsFilters)) {
                            tfsFilters.forEach((filter) -> {
                                TFSFilter temp = tfsFilterMap.put(filter.getTfsId(), filter);
                            });
                        }
                        tfsFilters = null;
                    }

                    if (PropertyValidator.isValid(session)) {
                        session.setResyncRequired(Boolean.FALSE);
                        sessionRepository.save(session);
                    }
                    if (!PropertyValidator.isValid(tfsFilters) && !(PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true"))) {
                        if (PropertyValidator.isValid(tfsIdsStr)) {
                            //single item resync
                            List<String> tfsIds = Arrays.asList(tfsIdsStr.split("\\s*,\\s*"));
                            AlmAccount tempALMAccount = new AlmAccount();
                            tempALMAccount.setId(almAccount.getId());
                            tempALMAccount.setUrl(almAccount.getUrl());
                            tempALMAccount.setUsername(almAccount.getUsername());
                            tempALMAccount.setPassword(almAccount.getPassword());
                            tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                            tempALMAccount.setSecretKey(almAccount.getSecretKey());
                            tempALMAccount.setClientId(almAccount.getClientId());
                            tempALMAccount.setIsTaggedUser(false);
                            tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
                            tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());
                            String userId = filterSelectedUserMap.get("-1");
                            if (!userId.equals("alm")) {
                                User taggedUser = userRepository.findById(userId);
                                if (taggedUser != null) {
                                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                                        tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                        tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                        tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                        tempALMAccount.setIsTaggedUser(true);
                                        tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
                                        tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                    }
                                }
                            } else {
                                tempALMAccount.setIsTaggedUser(true);
                            }

                            HashMap<String, Object> callParams = new HashMap<>();
                            callParams.put("ids", tfsIds);
                            callParams.put("syncId", reqbody.get("syncId"));
                            callParams.put("isReadOnly", reqbody.get("isReadOnly"));
                            callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
                            callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));
                            tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);
                        }
                    } else {
                        try {
                            if (session == null) {
                                session = sessionRepository.findOne(sessionId);
                            }
                            tfSservice.fetcTFSItemsforBuckets(sessionBoardId, session, almAccount);
                        } catch (Exception e) {
                            LOGGER.debug(" :: TFS bucket exception ..  " + StringUtils.getTraceString(e));
                        }

                        if (PropertyValidator.isValid(tfsFilters)) {
                            for (TFSFilter tfsFilter : tfsFilters) {
                                //custom account for the request
                                AlmAccount tempALMAccount = new AlmAccount();
                                tempALMAccount.setId(almAccount.getId());
                                tempALMAccount.setUrl(almAccount.getUrl());
                                tempALMAccount.setUsername(almAccount.getUsername());
                                tempALMAccount.setPassword(almAccount.getPassword());
                                tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                                tempALMAccount.setSecretKey(almAccount.getSecretKey());
                                tempALMAccount.setClientId(almAccount.getClientId());
                                tempALMAccount.setIsTaggedUser(false);
                                tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
                                tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());
                                String userId = filterSelectedUserMap.get(tfsFilter.getId());
                                if (!userId.equals("alm")) {
                                    User taggedUser = userRepository.findById(userId);
                                    if (taggedUser != null) {
                                        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                        if (PropertyValidator.isValid(taggedAlmAccount)) {
                                            tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                            tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                            tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                            tempALMAccount.setIsTaggedUser(true);
                                            tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
                                            tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                        }
                                    }
                                } else {
                                    tempALMAccount.setIsTaggedUser(true);
                                }

                                HashMap<String, Object> callParams = new HashMap<>();
                                callParams.put("filter", tfsFilter);
                                callParams.put("syncId", reqbody.get("syncId"));
                                callParams.put("isReadOnly", reqbody.get("isReadOnly"));
                                callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
                                callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));
                                if (reqbody.containsKey("checkedIds")) {
                                    callParams.put("checkedIds", reqbody.get("checkedIds"));
                                }

                                tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);
                            }
                        }

                        if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {

                            List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(sessionBoardId, Item.Type.Feature.toString());
                            if (PropertyValidator.isValid(items)) {

                                ArrayList<String> tfsIds = new ArrayList<>();
                                items.forEach(item -> tfsIds.add(item.getTfsId()));

                                AlmAccount tempALMAccount = new AlmAccount();
                                tempALMAccount.setId(almAccount.getId());
                                tempALMAccount.setUrl(almAccount.getUrl());
                                tempALMAccount.setUsername(almAccount.getUsername());
                                tempALMAccount.setPassword(almAccount.getPassword());
                                tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                                tempALMAccount.setSecretKey(almAccount.getSecretKey());
                                tempALMAccount.setClientId(almAccount.getClientId());
                                tempALMAccount.setIsTaggedUser(false);
                                tempALMAccount.setAdminAlmAcc(almAccount.getAdminAlmAcc());
                                tempALMAccount.setOAuthTokenOwnerUserId(almAccount.getOAuthTokenOwnerUserId());
                                String userId = filterSelectedUserMap.get("-1");
                                if (!userId.equals("alm")) {
                                    User taggedUser = userRepository.findById(userId);
                                    if (taggedUser != null) {
                                        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                        if (PropertyValidator.isValid(taggedAlmAccount)) {
                                            tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                            tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                            tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                            tempALMAccount.setIsTaggedUser(true);
                                            tempALMAccount.setAdminAlmAcc(taggedAlmAccount.getAdminAlmAcc());
                                            tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                        }
                                    }
                                } else {
                                    tempALMAccount.setIsTaggedUser(true);
                                }

                                HashMap<String, Object> callParams = new HashMap<>();
                                callParams.put("ids", tfsIds);
                                callParams.put("syncId", reqbody.get("syncId"));
                                callParams.put("isReadOnly", reqbody.get("isReadOnly"));
                                callParams.put("resyncProcessId", reqbody.get("resyncProcessId"));
                                callParams.put("ignoreSyncTime", reqbody.get("ignoreSyncTime"));

                                tfSservice.fetchUpdatedTFSItems(sessionBoardId, tempALMAccount, callParams);
                            }
                        }


                    }

                } catch (BradevanJiraException exception) {
                    if (isReadOnly) {
                        responseJson.put("success", false);
                        responseJson.put("error", exception.getAlmError());
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", exception);
                        onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    } else {
                        if (HttpStatus.LOCKED.toString().equals(String.valueOf(exception.getCode()))) {
                            isLocked = true;
                            lockedByOther = true;
                            HashMap<String, Object> exp = new HashMap<>();
                            exp.put("kendisError", exception);
                            onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                        }
                    }
                } catch (Exception e) {
                    if (isReadOnly) {
                        responseJson.put("success", false);
                        HashMap<String, Object> exp = new HashMap<>();
                        onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    } else {
                        isLocked = true;
                        HashMap<String, Object> exp = new HashMap<>();
                        onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }
                }

                if (isReadOnly) {
                    onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncCompared");
                } else {
                    if (!lockedByOther) {
                        customRepositoryImpl.removeSessionLock(sessionId);
                    }
                    if (!isLocked) {
                        onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDone");
                        if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
                            String[] syncIdArray = syncId.split("#");
                            syncId = syncIdArray[0];
                            onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDonePushOnly");
                        }
                    }
                }


            }
        });
        t.start();
        HashMap<String, Object> _responseJson = new HashMap<>();
        _responseJson.put("success", true);
        return new ResponseEntity<Object>(_responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/resynctfsitems", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> resyncTFSItems(@RequestBody final HashMap<String, Object> reqbody) {

        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                final Gson gson=new Gson();
                 String almAccountId=null;
                HashMap<String, Object> responseJson = new HashMap<>();
                String sessionId = (String) reqbody.get("sessionId");
                String sessionBoardId = (String) reqbody.get("sessionBoardId");
                String isBoardResync = (String) reqbody.get("isBoardResync");
                String syncFilterId=(String) reqbody.get("syncFilterId");
                String tfsIdsStr = (String) reqbody.get("tfsIds");

                String metaMap = (String) reqbody.get("metaMap");
                String auditLog = (String) reqbody.get("auditLog");
                String eventType = (String) reqbody.get("eventType");
                ArrayList<LinkedHashMap<String, String>> filterUsers = (ArrayList<LinkedHashMap<String, String>>) reqbody.get("filterUsers");
                final HashMap<String, String> filterSelectedUserMap = new HashMap<>();
                for (LinkedHashMap<String, String> filterData : filterUsers) {
                    filterSelectedUserMap.put(filterData.get("filterId"), filterData.get("userId"));
                }
                String TFSeventActionType =null;
                final boolean isReadOnly = Boolean.TRUE.equals(reqbody.get("isReadOnly"));
                String syncId = (String) reqbody.get("syncId");

                Map<String, TFSFilter> tfsFilterMap = new HashMap<>();
                boolean isLocked=false;
                try {
                    if (!isReadOnly) {
                        customRepositoryImpl.checkIfSessionLocked(sessionId, "Resync");

                        if (isBoardResync!=null) {
                            TFSeventActionType = "BOARD_RESYNC";
                        } else if (syncFilterId!=null) {
                            TFSeventActionType = "FILTER_RESYNC";
                        } else if (tfsIdsStr!=null) {
                            TFSeventActionType = "FEATURE_RESYNC";
                        }
                        AuditLog TFSAuditeventObject = new AuditLog(sessionBoardId, TFSeventActionType, auditLog);
                        auditLogRepository.save(TFSAuditeventObject);
                    }

                        Object updatedFiltersStr=(String) reqbody.get("updatedFilters");
                        if(PropertyValidator.isValid(updatedFiltersStr)){
                            Type T = new TypeToken<HashMap<String, List<TFSBacklogMappingLinks>>>() {
                            }.getType();
                            HashMap<String, List<TFSBacklogMappingLinks>> updatedFiltersMap=gson.fromJson((String) updatedFiltersStr, T);

                            List<TFSFilter> updatedFilters= tfsFilterRepository.findByIdIn(updatedFiltersMap.keySet());
                            for(TFSFilter tfsFilter: updatedFilters){
                                tfsFilter.setBacklogMappingLinks(updatedFiltersMap.get(tfsFilter.getId()));
                            }
                            updatedFilters= tfsFilterRepository.save(updatedFilters);
                        }
                        almAccountId = (String) reqbody.get("almAccountId");


                    AlmAccount almAccount = almAccountRepository.findOne(almAccountId);

                    List<TFSFilter> tfsFilters=null;
                    Session session = null;
                    if (PropertyValidator.isValid(sessionId)) {
                        session = sessionRepository.findOne(sessionId);
                    }

                    if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();
                    } else if (!PropertyValidator.isValid(tfsIdsStr) && PropertyValidator.isValid(syncFilterId)) {
                        tfsFilters = tfsFilterRepository.findByIdIn(new HashSet<String>(){
                                {
                                    add(syncFilterId);
                                }
                                });

                    } else {
                        tfsFilters = session.getTfsAlmConfigurations().getFeatureFilters();

                        if(PropertyValidator.isValid(tfsFilters)){
                            tfsFilters.forEach(filter -> {
                                TFSFilter filter1=tfsFilterMap.put(filter.getTfsId(), filter);
                            });
                        }
                        tfsFilters=null;
                    }

                    if (PropertyValidator.isValid(tfsFilters) || (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true"))) {

                        try {
                            tfSservice.fetcTFSItemsforBuckets(sessionBoardId, session, almAccount);
                        }catch(Exception e){
                            LOGGER.debug(" :: TFS bucket exception ..  "+ StringUtils.getTraceString(e));
                        }

                        if(PropertyValidator.isValid(tfsFilters)) {

                            for (TFSFilter tfsFilter : tfsFilters) {

                                try {
                                    final List<String> tfsIds = new ArrayList<>();
                                    AlmAccount tempALMAccount = new AlmAccount();
                                    tempALMAccount.setId(almAccount.getId());
                                    tempALMAccount.setUrl(almAccount.getUrl());
                                    tempALMAccount.setUsername(almAccount.getUsername());
                                    tempALMAccount.setPassword(almAccount.getPassword());
                                    tempALMAccount.setAzureOAuthToken(almAccount.getAzureOAuthToken());
                                    tempALMAccount.setSecretKey(almAccount.getSecretKey());
                                    tempALMAccount.setClientId(almAccount.getClientId());
                                    tempALMAccount.setIsTaggedUser(false);

                                    String tfsItemIdsStr;
                                    List<String> relations=new ArrayList<>();
                                    String userId = filterSelectedUserMap.get(tfsFilter.getId());

                                    if (!userId.equals("alm")) {
                                        User taggedUser = userRepository.findById(userId);

                                        if (taggedUser != null) {
                                            AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUserCopyAlm(taggedUser, almAccount);
                                            if (PropertyValidator.isValid(taggedAlmAccount)) {
                                                tempALMAccount.setUsername(taggedAlmAccount.getUsername());
                                                tempALMAccount.setPassword(taggedAlmAccount.getPassword());
                                                tempALMAccount.setAzureOAuthToken(taggedAlmAccount.getAzureOAuthToken());
                                                tempALMAccount.setOAuthTokenOwnerUserId(taggedAlmAccount.getOAuthTokenOwnerUserId());
                                                tempALMAccount.setIsTaggedUser(true);
                                                tempALMAccount.setAdminAlmAcc(false);
                                            }
                                        }
                                    } else {
                                        tempALMAccount.setIsTaggedUser(true);
                                    }

                                    if (PropertyValidator.isValid(tfsFilter.getIsWiql()) && tfsFilter.getIsWiql()) {
                                        String wiql = tfsFilter.getQueryJSON();
                                        wiql = wiql.replace("\"", "'");
                                        String queryStr = "{query:\"" + wiql + "\"}";

                                        TFSResponse tfsResponse = tfsUtils.getWorkItemsByTFSQueryString(queryStr, tempALMAccount, false);

                                        tfsItemIdsStr = tfsResponse.getContent();
                                    } else {
                                        tfsItemIdsStr = tfsUtils.getWorkItemsByTFSQueryId(tfsUtils.encodeValue(tfsFilter.getTfsProjectId()), tfsFilter.getTfsId(), tempALMAccount);
                                    }

                                    try {
                                        JSONObject jsonObject = new JSONObject(tfsItemIdsStr);
                                        //queryType
                                        String queryType = jsonObject.getString("queryType");
                                        List<String> subItemIds = new ArrayList<>();

                                        if (queryType.equals("flat")) {

                                            //getting  flat wi's
                                            JSONArray workItemsArray = jsonObject.getJSONArray("workItems");
                                            for (int i = 0; i < workItemsArray.length(); ++i) {
                                                JSONObject wiObject = workItemsArray.getJSONObject(i);
                                                String itemId = wiObject.optString("id");
                                                tfsIds.add(itemId);
                                            }

                                        } else {
                                            //Getting only the Target WI's from tree or maponehop
                                            JSONArray workItemsArray = new JSONArray();
                                            JSONArray workItemsRelationsArray = jsonObject.getJSONArray("workItemRelations");

                                            for (int i = 0; i < workItemsRelationsArray.length(); ++i) {
                                                JSONObject wirObject = workItemsRelationsArray.getJSONObject(i);
                                                JSONObject sourceObject = null, targetObject = null;
                                                String relation = null;
                                                if (wirObject.isNull("source") && !wirObject.isNull("target")) {
                                                    targetObject = wirObject.getJSONObject("target");

                                                }

                                                if (!wirObject.isNull("rel")) {
                                                    relation = wirObject.getString("rel");
                                                }

                                                if (PropertyValidator.isValid(targetObject)) {
                                                    JSONObject workItemObject = new JSONObject();
                                                    String itemId = targetObject.optString("id");
                                                    String itemURL = targetObject.getString("url");
                                                    //storing Flat WI's
                                                    tfsIds.add(itemId);
                                                    workItemObject.put("id", itemId);
                                                    workItemObject.put("url", itemURL);
                                                    workItemsArray.put(workItemObject);
                                                }

                                                if (PropertyValidator.isValid(targetObject)) {
                                                    String itemId = targetObject.optString("id");
                                                    subItemIds.add(itemId);
                                                }
                                                if (PropertyValidator.isValid(relation)) {
                                                    relations.add(relation);
                                                }

                                            }
                                        }

                                    } catch (JSONException e) {

                                        LOGGER.error(StringUtils.getTraceString(e));
                                    }
                                    tfSservice.fetchTFSItems(tfsIds, sessionBoardId, tfsFilter.getLinkTypes(), tfsFilter.getIssueType(), tfsFilter, null, tempALMAccount,reqbody);
                                } catch (BradevanJiraException vJe) {
                                    if (isReadOnly) {
                                        responseJson.put("success", false);
                                        responseJson.put("error", vJe.getAlmError());
                                        HashMap<String, Object> exp = new HashMap<>();
                                        exp.put("kendisError", vJe);
                                        PIController.this.onResyncError(syncId,"/pi/resynctfsitems", gson.toJson(exp),"ReSyncError");
                                     }
                                }
                            }

                            if (!isReadOnly) {
                                JSONObject pushJson = new JSONObject();
                                pushJson.put("isTFS", true);
                                pushJson.put("metaMap",metaMap);
                                PushSender.sendMsg(pushJson.toString());
                            }

                        }

                        if (PropertyValidator.isValid(isBoardResync) && isBoardResync.equals("true")) {
                            try {
                                List<String> tfsIdsByUser = new ArrayList<>();

                                List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIsNotNullAndTfsFilterIsNull(sessionBoardId, Item.Type.Feature.toString());
                                Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>();
                                Map<String, User> usersMap = new HashMap<>();
                                List<Item> update = new ArrayList<>();
                                if (PropertyValidator.isValid(items)) {
                                    items.forEach(item -> {
                                        if (PropertyValidator.isValid(item.getFetchedBy())) {
                                            if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
                                                tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
                                                usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
                                            }
                                            tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
                                        } else {
                                            if (!tfsIdsGroupByUser.containsKey(null)) {
                                                tfsIdsGroupByUser.put(null, new ArrayList<>());
                                                usersMap.put(null, null);
                                            }
                                            tfsIdsGroupByUser.get(null).add(item.getTfsId());
                                        }
                                    });
                                }

                                for (String userId : tfsIdsGroupByUser.keySet()) {
                                    tfsIdsByUser = tfsIdsGroupByUser.get(userId);
                                    User fetchByUser = usersMap.get(userId);
                                    AlmAccount fetchAlmAccount = almAccountRepository.findOne(almAccountId);
                                    AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, fetchAlmAccount);
                                    if (PropertyValidator.isValid(taggedAlmAccount)) {
                                        fetchAlmAccount = taggedAlmAccount;
                                    }
                                    tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, fetchAlmAccount,reqbody);
                                }

                                JSONObject pushJson = new JSONObject();
                                pushJson.put("isTFS", true);
                                pushJson.put("metaMap",metaMap);

                                PushSender.sendMsg(pushJson.toString());
                            }catch (BradevanJiraException vJe){
                                if (isReadOnly) {
                                    responseJson.put("success", false);
                                    responseJson.put("error", vJe.getAlmError());
                                    HashMap<String, Object> exp = new HashMap<>();
                                    exp.put("kendisError", vJe);
                                    PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                                }
                            }
                        }
                    } else {
                        // Resync of the given features only, grouped by the user who fetched them
                        if (PropertyValidator.isValid(tfsIdsStr)) {
                            try {
                                List<String> tfsIds = Arrays.asList(tfsIdsStr.split("\\s*,\\s*"));
                                List<Item> items = itemRepository.findBySessionBoardsIdInAndTypeAndTfsIdIn(sessionBoardId, Item.Type.Feature.toString(), tfsIds);
                                Map<String, List<String>> tfsIdsGroupByUser = new HashMap<>();
                                Map<String, User> usersMap = new HashMap<>();
                                if (PropertyValidator.isValid(items)) {
                                    items.forEach(item -> {
                                        if (PropertyValidator.isValid(item.getFetchedBy())) {
                                            if (!tfsIdsGroupByUser.containsKey(item.getFetchedBy().getId())) {
                                                tfsIdsGroupByUser.put(item.getFetchedBy().getId(), new ArrayList<>());
                                                usersMap.put(item.getFetchedBy().getId(), item.getFetchedBy());
                                            }
                                            tfsIdsGroupByUser.get(item.getFetchedBy().getId()).add(item.getTfsId());
                                        } else if (tfsFilterMap.containsKey(item.getTfsFilter())
                                                && PropertyValidator.isValid(tfsFilterMap.get(item.getTfsFilter()).getFilterFetchedBy())) {
                                            User filterUser = tfsFilterMap.get(item.getTfsFilter()).getFilterFetchedBy();
                                            if (!tfsIdsGroupByUser.containsKey(filterUser.getId())) {
                                                tfsIdsGroupByUser.put(filterUser.getId(), new ArrayList<>());
                                                usersMap.put(filterUser.getId(), filterUser);
                                            }
                                            tfsIdsGroupByUser.get(filterUser.getId()).add(item.getTfsId());
                                        } else {
                                            if (!tfsIdsGroupByUser.containsKey(null)) {
                                                tfsIdsGroupByUser.put(null, new ArrayList<>());
                                                usersMap.put(null, null);
                                            }
                                            tfsIdsGroupByUser.get(null).add(item.getTfsId());
                                        }
                                    });

                                    for (String userId : tfsIdsGroupByUser.keySet()) {
                                        List<String> tfsIdsByUser = tfsIdsGroupByUser.get(userId);
                                        User fetchByUser = usersMap.get(userId);
                                        AlmAccount fetchAlmAccount = almAccountRepository.findOne(almAccountId);
                                        AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(fetchByUser, fetchAlmAccount);
                                        if (PropertyValidator.isValid(taggedAlmAccount)) {
                                            fetchAlmAccount = taggedAlmAccount;
                                        }
                                        tfSservice.fetchTFSItems(tfsIdsByUser, sessionBoardId, null, null, null, null, fetchAlmAccount,reqbody);
                                    }

                                    if (metaMap != null) {
                                        JSONObject pushJson = new JSONObject();
                                        try {
                                            pushJson.put("isTFS", true);
                                            pushJson.put("metaMap",metaMap);
                                            PushSender.sendMsg(pushJson.toString());
                                        } catch (JSONException e) {
                                            LOGGER.error(StringUtils.getTraceString(e));
                                        }
                                    }
                                }
                            }catch (BradevanJiraException vJe){
                                if (isReadOnly) {
                                    responseJson.put("success", false);
                                    responseJson.put("error", vJe.getAlmError());
                                    HashMap<String, Object> exp = new HashMap<>();
                                    exp.put("kendisError", vJe);
                                    PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                                }
                            }
                        }
                    }
                }catch (BradevanJiraException vJe) {
                    if (isReadOnly) {
                        responseJson.put("success", false);
                        responseJson.put("error", vJe.getAlmError());
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", vJe);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }else if(HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
                        isLocked=true;
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", vJe);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }
                }catch (JSONException e) {
                    if (isReadOnly) {
                        HashMap<String, Object> exp = new HashMap<>();
                        exp.put("kendisError", e);
                        PIController.this.onResyncError(syncId, "/pi/resynctfsitems", gson.toJson(exp), "ReSyncError");
                    }
                    LOGGER.error(StringUtils.getTraceString(e));
                }

                if (isReadOnly) {
                    PIController.this.onResyncComplete(syncId,"/pi/resynctfsitems", gson.toJson(reqbody),"ReSyncCompared");
                } else {
                    if(!isLocked) {
                        customRepositoryImpl.removeSessionLock(sessionId);
                    }
                    //Not to trigger in case of Session lock issue.
                    if(!isLocked) {
                        PIController.this.onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDone");
                         if(PropertyValidator.isValid(syncId) && syncId.contains("#")){
                                String[] syncIdArray=syncId.split("#");
                                syncId=syncIdArray[0];
                             PIController.this.onResyncComplete(syncId, "/pi/resynctfsitems", gson.toJson(reqbody), "ReSyncDonePushOnly");
                         }
                    }
                }
            }
        }).start();



        HashMap<String, Object> _responseJson = new HashMap<>();
        _responseJson.put("success", true);
        return new ResponseEntity<>(_responseJson, HttpStatus.OK);
    }

	// tfsFilter Api
	@RequestMapping(value = "/savetfsquery", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> saveQuery(@RequestBody HashMap<String, Object> reqbody) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> responseJson = new HashMap<>();
				String almAccountId = (String) reqbody.get("almAccountId");
				String filterStr = (String) reqbody.get("filter");
				String sessionBoardId = (String) reqbody.get("sessionBoardId");
				String metaMap = (String) reqbody.get("metaMap");
				String itemsIdsStr = (String) reqbody.get("itemIds");
				String syncId  = (String) reqbody.get("syncId");
				ObjectMapper mapper = new ObjectMapper();
				TFSFilter filter = null;
				try {
					filter = mapper.readValue(filterStr, TFSFilter.class);
					AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
					filter.setTfsId(UUID.randomUUID().toString());
					filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));

					filter = tfsFilterRepository.save(filter);

					if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
						AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount)) {
							almAccount = taggedAlmAccount;
						}
					}

					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
					Session session = sessionBoard.getSession();
					TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
					if (configuration.getFeatureFilters() == null) {
						configuration.setFeatureFilters(new ArrayList<TFSFilter>());
					}
					configuration.getFeatureFilters().add(filter);
					tfsAlmConfigurationsRepository.save(configuration);
					responseJson.put("configuration", configuration);

					if (PropertyValidator.isValid(itemsIdsStr)) {
						tfSservice.fetchTFSItems(Arrays.asList(itemsIdsStr.split("\\s*,\\s*")), sessionBoardId, 
								filter.getLinkTypes(), filter.getIssueType(), filter, null,almAccount, null);
					}
					mapper = new ObjectMapper();
					String _filterStr = mapper.writeValueAsString(filter);
					responseJson.put("filter", _filterStr);
					mapper = new ObjectMapper();

					userService.setOnboardingMeta("Get_Features_from_Jira", true);
					
					responseJson.put("success", true);
					String content = mapper.writeValueAsString(responseJson);
					onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
				} catch (JsonParseException e) {
					 mapper = new ObjectMapper();
					responseJson.put("success", false);
					responseJson.put("almError", e);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				} catch (JsonMappingException e) {
					 mapper = new ObjectMapper();
					responseJson.put("success", false);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				} catch (IOException e) {
					 mapper = new ObjectMapper();
					responseJson.put("success", false);
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsWiqlPoll");
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
		return new ResponseEntity<>("success",HttpStatus.OK);
	}

	@RequestMapping(value = "/fetchtfsitems", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchTFSItems(@RequestBody HashMap<String, Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		responseJson.put("success", false);
		String itemIdsStr = (String) reqbody.get("itemIds");
		String sessionId = (String) reqbody.get("sessionId");
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String almAccountId = (String) reqbody.get("almAccountId");
		String tfsSprintPath = (String) reqbody.get("tfsSprintPath");
		String tfsAreaPath = (String) reqbody.get("tfsAreaPath");
		String filterStr = null;
		
		boolean removeItemsFromKanbanItems = false;
		if(reqbody.containsKey("removeItemsFromKanbanItems")) {
			removeItemsFromKanbanItems = (boolean) reqbody.get("removeItemsFromKanbanItems");
		}

		
		if(reqbody.get("filter") != null) {
			filterStr = (String) reqbody.get("filter");
		}

		AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
		String metaMap = (String) reqbody.get("metaMap");
		IssueType issueType = null;
		String issueTypeStr = null;
		String parentId = (String) reqbody.get("parentId");
		String teamContainerStr = (String) reqbody.get("teamContainer");

		if(reqbody.get("issueType") != null) {
			issueTypeStr = (String) reqbody.get("issueType");
		}
			

		ObjectMapper mapper = new ObjectMapper();
		ArrayList<String> linkTypes = (ArrayList<String>) reqbody.get("linkTypes");
		try {
			TFSFilter filter = null;
			TeamContainer teamContainer = null;
			
			try {
				if(issueTypeStr != null) {
					issueType = mapper.readValue(issueTypeStr, IssueType.class);
				}	
				if(filterStr != null) {
					filter = mapper.readValue(filterStr, TFSFilter.class);
				}	
				if(teamContainerStr != null) {
					teamContainer = mapper.readValue(teamContainerStr, TeamContainer.class);
				}	
	
			} catch (JsonParseException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (JsonMappingException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			} catch (IOException e) {
				LOGGER.error(StringUtils.getTraceString(e));
			}

			if (PropertyValidator.isValid(itemIdsStr)) {
				if(PropertyValidator.isValid(filter)) {
					filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
					if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
						AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
						if (PropertyValidator.isValid(taggedAlmAccount)) {
							almAccount = taggedAlmAccount;
						}
					}
				}
				
				else {
					AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(UserContextUtil.getUserContext().getLoggedInUser(), almAccount);
					if (PropertyValidator.isValid(taggedAlmAccount)) {
						almAccount = taggedAlmAccount;
					}
				}
				
				
				if(PropertyValidator.isValid(parentId)) {
					List<String> tfsItemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
					List<SessionBoard> sessionBoardIds = new ArrayList<>();
					sessionBoardIds.add(new SessionBoard(sessionBoardId));
					List<Item> itemsList = itemRepository
							.findBySessionBoardsInAndTfsIdInAndType(sessionBoardIds, tfsItemIds, Item.USER_STORY);
					
					if (PropertyValidator.isValid(itemsList)) {
						responseJson.put("success", false);
						responseJson.put("reason", "AlreadyExist");
						return new ResponseEntity<>(responseJson, HttpStatus.OK);
					}

					tfSservice.fetchTFSSubItems(tfsItemIds, sessionBoardId, linkTypes, parentId,teamContainer, issueType, metaMap,
							almAccount, tfsSprintPath, tfsAreaPath);
				}
				
				else {
					
					if (removeItemsFromKanbanItems && sessionId != null) {
						Session session = sessionRepository.findById(sessionId);
						List<String> tfsItemIds = Arrays.asList(itemIdsStr.split("\\s*,\\s*"));
						
						HashMap<String, String> itemIdsMap = new HashMap<>();
						for(String tfsId:tfsItemIds) {
							itemIdsMap.put(tfsId, tfsId);
						}
						
						if (PropertyValidator.isValid(session.getItemsAddedFromKanban())) {
							for (int i=0;i<session.getItemsAddedFromKanban().size();i++) {
								Map<String, String> itemMap = (Map) session.getItemsAddedFromKanban().get(i);
								
								if (itemIdsMap.containsKey(itemMap.get("itemId"))) {
									session.getItemsAddedFromKanban().remove(i);
									i--;
								}
							}
							sessionRepository.save(session);
						}
					}
					tfSservice.fetchTFSItems(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), sessionBoardId, 
								linkTypes, issueType, filter, metaMap, almAccount, null);

				}
				responseJson.put("success", true);
				userService.setOnboardingMeta("Get_Features_from_Jira", true);

				return new ResponseEntity<>(responseJson, HttpStatus.OK);
			}
		}catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("almError", vJe);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/fetchAndSaveTFSFilter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> fetchtAndSaveTFSFilter(@RequestBody String payload) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson g = new Gson();
				Type T = new TypeToken<HashMap<String, Object>>() {
				}.getType();
				HashMap<String, Object> reqbody = g.fromJson(payload, T);
				
				String syncId  = (String) reqbody.get("syncId");
				
				HashMap<String, Object> responseJson = new HashMap<>();
				try {
					
					String itemIdsStr = (String) reqbody.get("itemIds");
					String sessionBoardId = (String) reqbody.get("sessionBoardId");
					String almAccountId = (String) reqbody.get("almAccountId");
					String metaMap = (String) reqbody.get("metaMap");

					SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
					Session session = sessionBoard.getSession();

					ObjectMapper mapper = new ObjectMapper();
					TFSFilter filter = null;
					String filterJson = (String) reqbody.get("filter");
					try {
						filter = mapper.readValue(filterJson, TFSFilter.class);
					} catch (JsonParseException e) {
					} catch (JsonMappingException e) {
					} catch (IOException e) {
					}
					
					if(PropertyValidator.isValid(filter)) {
						AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
						filter.setFilterFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
						
						filter = tfsFilterRepository.save(filter);
	
						if (PropertyValidator.isValid(filter.getFilterFetchedBy())) {
							AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(filter.getFilterFetchedBy(), almAccount);
							if (PropertyValidator.isValid(taggedAlmAccount)) {
								almAccount = taggedAlmAccount;
							}
						}
					
						
	
						TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
						if (configuration.getFeatureFilters() == null) {
							configuration.setFeatureFilters(new ArrayList<TFSFilter>());
						}
						configuration.getFeatureFilters().add(filter);
						tfsAlmConfigurationsRepository.save(configuration);
						responseJson.put("configuration", configuration);
						
						if (PropertyValidator.isValid(itemIdsStr)) {
							tfSservice.fetchTFSItems(Arrays.asList(itemIdsStr.split("\\s*,\\s*")), sessionBoardId, filter.getLinkTypes(),filter.getIssueType(), filter, null,almAccount, null);
						}
	
						mapper = new ObjectMapper();
						String filterStr = mapper.writeValueAsString(filter);
						mapper = new ObjectMapper();
						responseJson.put("success", true);
						responseJson.put("filter", filterStr);

						String content = mapper.writeValueAsString(responseJson);
						
						userService.setOnboardingMeta("Get_Features_from_Jira", true);

						onResyncComplete(syncId, "", content, "SaveTfsFilterPoll");
					}
					

					if (PropertyValidator.isValid(filter)) {
						AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_ADD", null);
						JSONObject auditResource = new JSONObject();
						auditResource.put("name", filter.getName());
						auditResource.put("tfsId", filter.getId());

						auditLogObject.setAuditResource(auditResource.toString());
						auditLogRepository.save(auditLogObject);
					}
				}catch(BradevanJiraException vJe) {
					responseJson.put("success", false);
					responseJson.put("almError", vJe);
					ObjectMapper mapper = new ObjectMapper();
					try {
						String content = mapper.writeValueAsString(responseJson);
						onResyncComplete(syncId, "", content, "SaveTfsFilterPoll");
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				} catch (JsonProcessingException e) {
					LOGGER.error(StringUtils.getTraceString(e));
				}
			}
		}).start();
		
		return new ResponseEntity<>("success",HttpStatus.OK);
	}

	@RequestMapping(value = "/getAlmAccounts", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<Object> getAlmAccounts() {
		HashMap<String, Object> responseJson = new HashMap<>();
		List<AlmAccount> alms = almAccountRepository.findByType("tfs");
		if (alms != null && alms.size() > 0) {
			responseJson.put("count", alms.size());
			responseJson.put("accounts", alms);
		} else {
			responseJson.put("count", 0);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/removeFilter", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Object> removeFilter(@RequestBody String payload) {

		HashMap<String, Object> responseJson = new HashMap<>();
		
		Gson g = new Gson();
		Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
		HashMap<String, Object> reqbody = g.fromJson(payload, T);
		String sessionBoardId = (String) reqbody.get("sessionBoardId");
		String metaMap = (String) reqbody.get("metaMap");

		SessionBoard board = sessionBoardRepository.findOne(sessionBoardId);
		Session session = board.getSession();

		String filterId = (String) reqbody.get("filterId");
		
		try {
			if (filterId != null) {
				tfsFilterRepository.delete(filterId);
				TFSAlmConfigurations configuration = session.getTfsAlmConfigurations();
				List<TFSFilter> filters = configuration.getFeatureFilters();
				TFSFilter filter = null;
				for (int i = 0; i < filters.size(); i++) {
					if (filters.get(i).getId().equals(filterId)) {
						filter = filters.get(i);
						filters.remove(i);
						break;
					}
				}
				configuration.setFeatureFilters(filters);
				tfsAlmConfigurationsRepository.save(configuration);
	
				responseJson.put("success", true);
				responseJson.put("configuration", configuration);
				
				if(filter != null) {
		        	String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
		        	Query query = new Query();
		            query.addCriteria(Criteria.where("archive").is(false));
		            query.addCriteria(Criteria.where("tenant").is(tenant));
		            query.fields().include("_id");
		            query.addCriteria(Criteria.where("sessionBoards.$id").is(new ObjectId(sessionBoardId)));
		            query.addCriteria(Criteria.where("tfsFilter").is(filter.getTfsId()));
		            query.addCriteria(Criteria.where("type").is(Item.FEATURE));
		            
			        DBCursor parentCursor = customRepositoryImpl.getMongoTemplate().getCollection("item").find(query.getQueryObject());
		        	List<DBObject> parents = parentCursor.toArray();
		        	    
		        	if(PropertyValidator.isValid(parents)) {
		        		ArrayList<String> allIds = new ArrayList<String>();
		        		ArrayList<ObjectId> parentIds = new ArrayList<ObjectId>();
		        		parents.forEach((parentItem) -> {
		        			String id = String.valueOf(parentItem.get("_id"));
		        			parentIds.add(new ObjectId(id));
		        			allIds.add(id);
		        		});

		        		Query childQuery = new Query();
		        		childQuery.addCriteria(Criteria.where("archive").is(false));
		        		childQuery.addCriteria(Criteria.where("tenant").is(tenant));
		        		childQuery.addCriteria(Criteria.where("parent.$id").in(parentIds));
		        		
		        		DBCursor childCursor = customRepositoryImpl.getMongoTemplate().getCollection("item").find(childQuery.getQueryObject());
		        		List<DBObject> children = childCursor.toArray();
		        		if(PropertyValidator.isValid(children)) {
		        			children.forEach((childItem) -> {
		        				allIds.add(String.valueOf(childItem.get("_id")));
		        			});
		        		}
		        		
		        		if(PropertyValidator.isValid(allIds)) {
		        			List<Item> deletedItems = itemRepository.deleteByIdIn(allIds);
		        			customRepositoryImpl.saveLogsForDeletedItems(deletedItems);
		        		}
		        	}
				}

				
				JSONObject pushJson = new JSONObject();
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
				
				if (PropertyValidator.isValid(filter)) {
					AuditLog auditLogObject = new AuditLog(sessionBoardId, "FILTER_REMOVED", null);
					JSONObject auditResource = new JSONObject();
					auditResource.put("name", filter.getName());
					auditResource.put("tfsId", filter.getId());
					auditLogObject.setAuditResource(auditResource.toString());
					auditLogRepository.save(auditLogObject);
				}
			} else {
				responseJson.put("success", false);
			}
		} catch(BradevanJiraException vJe) {
			responseJson.put("success", false);
			responseJson.put("error", vJe.getAlmError());
			return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

    @RequestMapping(value = "/tfsteam/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeams(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
        responseJson.put("teams", this.tfsUtils.getProjectTeams(pid, almAccount));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsteamsprints/{almId}/{pid}/{tid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeamSprints(@PathVariable("almId") String almAccountId,
                                                            @PathVariable("pid") String pid,
                                                            @PathVariable("tid") String tid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            responseJson.put("success", true);
            responseJson.put("sprints", this.tfsUtils.getTeamIterations(pid, tid, almAccount));
            responseJson.put("teamSettingsFieldValues", this.tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
            responseJson.put("teamSettings", this.tfsUtils.getTeamSettings(pid, tid, almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfssprints/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectSprints(@PathVariable("almId") String almAccountId,
                                                        @PathVariable("pid") String pid,
                                                        @RequestParam(value = "yearsBack", required = false, defaultValue = "3") Integer yearsBack) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            String raw = this.tfsUtils.getProjectIterations(pid, almAccount);
            String filtered = (yearsBack != null && yearsBack > 0)
                    ? TFSIterationFilter.filterByYearsBack(raw, yearsBack)
                    : raw;
            responseJson.put("success", true);
            responseJson.put("sprints", filtered);
            responseJson.put("yearsBack", yearsBack);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("almError", vJe);
            return new ResponseEntity<>(responseJson, HttpStatus.OK);
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsteamareapaths/{almId}/{pid}/{tid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectTeamAreaPaths(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid,
        @PathVariable("tid") String tid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            responseJson.put("teamSettings", this.tfsUtils.getTeamSettingsFieldValues(pid, tid, almAccount));
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/tfsprojectareapaths/{almId}/{pid}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjectAreaPaths(@PathVariable("almId") String almAccountId,
        @PathVariable("pid") String pid) {
        HashMap<String, Object> responseJson = new HashMap<>();
        try {
            AlmAccount almAccount = almAccountRepository.findOne(almAccountId);
            String response = this.tfsUtils.getProjectAreaNodes(pid, null, almAccount);
            responseJson.put("data", response);
        } catch (BradevanJiraException vJe) {
            responseJson.put("success", false);
            responseJson.put("error", vJe.getAlmError());
            return new ResponseEntity<>(responseJson, HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/linkTFSWithBoard/{sessionId}/{almId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> linkTFSWithBoard(@PathVariable("sessionId") String sessionId,
        @PathVariable("almId") String almId) throws JsonParseException {
        HashMap<String, Object> responseJson = new HashMap<>();
        Session session = sessionRepository.findOne(sessionId);
        AlmAccount almAccount = new AlmAccount();
        almAccount.setId(almId);
        TFSAlmConfigurations configuration = new TFSAlmConfigurations();
        configuration.setAlmAccount(almAccount);
        configuration = tfsAlmConfigurationsRepository.save(configuration);
        session.setTfsAlmConfigurations(configuration);
        session.setAlmEnabled(true);
        session = sessionRepository.save(session);
        responseJson.put("session", session);
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/getTeamMappingData/{almId}/{sessionId}/{sessionBoardId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> getTeamMappingDate(@RequestBody TFSTeamMapping teamMapping,
        @PathVariable("almId") String almId,
        @PathVariable("sessionId") String sessionId,
        @PathVariable("sessionBoardId") String sessionBoardId) {
        Team team = new Team();
        team.setId(teamMapping.getKendisTeamId());
        HashMap<String, Object> responseJson = new HashMap<>();

        List<TFSProject> tfsProjects = tfsProjectRepository.findBySessionId(sessionId);
        AlmAccount almAccount = almAccountRepository.findOne(almId);
        responseJson.put("projects", tfsProjects);
        responseJson.put("sprints", this.tfsUtils.getTeamIterations(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        responseJson.put("teamSettingsFieldValues", this.tfsUtils.getTeamSettingsFieldValues(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        responseJson.put("teamSettings", this.tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount));
        SessionBoard sessionBoard = new SessionBoard();
        sessionBoard.setId(sessionBoardId);
        responseJson.put("itemSyncMappers", itemSyncMapperRepository.findByTeamAndSessionBoard(team, sessionBoard));
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/saveTfsTeamSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTfsTeamSettings(@RequestBody HashMap<String, Object> payload) throws JsonParseException {
        Session session = sessionRepository.findOne((String) payload.get("sessionId"));
        String sessionBoardId = (String) payload.get("sessionBoardId");
        SessionBoard sessionBoard = new SessionBoard();
        sessionBoard.setId(sessionBoardId);

        AuditLog auditLogObject = new AuditLog(sessionBoardId, "TEAM_SETTINGS");

        auditLogRepository.save(auditLogObject);
        List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoard(sessionBoard);

        HashMap<String, ItemSyncMapper> existingItemSyncMappersMap = new HashMap<>();
        if (existingItemSyncMappers != null) {
            for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
                String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
                existingItemSyncMappersMap.put(key, syncMapper);
            }
        }

        TFSTeamMapping teamMapping = null;
        List<ItemSyncMapper> itemSyncMappers = null;
        ObjectMapper mapper = new ObjectMapper();
        String tmJson = (String) payload.get("teamMapping");
        String metaMap =  (String) payload.get("metaMap");
        String ismJson = (String) payload.get("itemSyncMappers");

        TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
        try {
            teamMapping = mapper.readValue(tmJson, TFSTeamMapping.class);
            itemSyncMappers = mapper.readValue(ismJson,
                mapper.getTypeFactory().constructCollectionType(List.class, ItemSyncMapper.class));
        } catch (JsonParseException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (JsonMappingException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                if (almConfiguration.getTeamMappings().get(i).getKendisTeamId().equals(teamMapping.getKendisTeamId())) {
                    almConfiguration.getTeamMappings().remove(i);
                    break;
                }
            }
        } else {
            almConfiguration.setTeamMappings(new ArrayList<>());
        }
        almConfiguration.getTeamMappings().add(teamMapping);

        for (ItemSyncMapper syncMapper : itemSyncMappers) {
            String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
            ItemSyncMapper existingSyncMapper = existingItemSyncMappersMap.get(key);
            if (existingSyncMapper != null) {
                syncMapper.setId(existingSyncMapper.getId());
            }
        }

        itemSyncMapperRepository.save(itemSyncMappers);
        tfsAlmConfigurationsRepository.save(almConfiguration);
        teamMapping.setItemSyncMappers(itemSyncMappers);
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teamMappings", almConfiguration.getTeamMappings());
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("isTFS", true);
            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());
        }catch (JSONException e){
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    /**
     * Bulk saves TFS Team Settings.
     * For every team mapped to the given TFS project, creates or updates the ItemSyncMappers
     * of each container on the board with the TFS sprints selected for it.
     * Existing ItemSyncMappers are reused.
     */
    @RequestMapping(value = "/bulkSaveTfsTeamSettings", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> bulkSaveTfsTeamSettings(@RequestBody HashMap<String, Object> payload) throws JsonParseException {
        String sessionId = (String) payload.get("sessionId");
        String sessionBoardId = (String) payload.get("sessionBoardId");
        String tfsProjectTfsId = (String) payload.get("tfsProjectTfsId");
        HashMap<String, Object> selectedSprintsByKendisSprintId = (HashMap) payload.get("selectedSprintsByKendisSprintId");

        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
        Session session = sessionBoard.getSession();
        ArrayList<Team> teamsToUpdate = new ArrayList<>();
        // Key: Teams Kendis ID, Value: Team Mapping for that Kendis Team ID.
        HashMap<String, TFSTeamMapping> teamMappingsByTeamId = new HashMap<>();
        // Check if this session has any set team mappings.
        if (PropertyValidator.isValid(session.getTfsAlmConfigurations()) && PropertyValidator.isValid(session.getTfsAlmConfigurations().getTeamMappings())) {
            // Loop through the team mappings and pick the ones that belong to the given TFS project.
            for (TFSTeamMapping tm : session.getTfsAlmConfigurations().getTeamMappings()) {
                teamMappingsByTeamId.put(tm.getKendisTeamId(), tm);
                if (tm.getTfsProjectTfsId().equals(tfsProjectTfsId)) {
                    Team team = new Team();
                    team.setId(tm.getKendisTeamId());
                    // We add the team to the teamsToUpdate ArrayList.
                    teamsToUpdate.add(team);
                }
            }
        }

        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(teamsToUpdate)) {
            // Now that we have found teams, which match the project id passed in our payload,
            // We can now try to find all the pre-existing ItemSyncMappers for these teams.
            List<ItemSyncMapper> existingItemSyncMappers = itemSyncMapperRepository.findBySessionBoardAndTeamIn(sessionBoard, teamsToUpdate);

            // Now we create a new map specifically for the existing ItemSyncMappers
            HashMap<String, ItemSyncMapper> itemSyncMappersByKey = new HashMap<>();
            // loop through the existing ItemSyncMappers and populate the values in the map.
            for (ItemSyncMapper syncMapper : existingItemSyncMappers) {
                // To avoid NPE, We try to build the key only if the Team and Container are valid.
                if(PropertyValidator.isValid(syncMapper.getTeam()) && PropertyValidator.isValid(syncMapper.getContainer())) {
                    String key = syncMapper.getTeam().getId() + ":" + syncMapper.getContainer().getId();
                    itemSyncMappersByKey.put(key, syncMapper);
                }
            }

            // The ItemSyncMappers to save.
            List<ItemSyncMapper> syncMappersToSave = new ArrayList<>();
            // Next we run through the teams, which matched the project ID above.
            for(Team team: teamsToUpdate) {
                // Get the team mapping for the team.
                TFSTeamMapping teamMapping = teamMappingsByTeamId.get(team.getId());
                if (PropertyValidator.isValid(teamMapping)) {
                    // Run through the containers.
                    for(Container sprint: sessionBoard.getContainers()) {
                        // Build the key to search for the ItemSyncMapper.
                        String key = team.getId() + ":" + sprint.getId();
                        ItemSyncMapper syncMapper = itemSyncMappersByKey.get(key);
                        // If we don't have an existing ItemSyncMapper, then we create a new one.
                        if(syncMapper == null) {
                            syncMapper = new ItemSyncMapper();
                            syncMapper.setTeam(team);
                            syncMapper.setContainer(sprint);
                            syncMapper.setTfsProjectId(teamMapping.getTfsProjectTfsId());
                        }

                        // Look up the TFS sprint selected for this container.
                        // There could be a situation where there is no TFS sprint mapped to a Kendis iteration.
                        // In a situation like this it might not exist in our map.
                        HashMap<String, String> tfsSprintDetails = (HashMap)selectedSprintsByKendisSprintId.get(sprint.getId());

                        if (tfsSprintDetails == null) {
                            // If there was no TFS sprint mapped to a Kendis Sprint ID then we have to nullify the value.
                            syncMapper.setTfsSprint(null);
                        } else {
                            String sprintId = tfsSprintDetails.get("id");
                            String sprintpath = tfsSprintDetails.get("path");
                            String sprintname = tfsSprintDetails.get("name");
                            // A sprint with the special ID -1 leaves the mapped TFS sprint unchanged.
                            if(!sprintId.equals("-1")) {
                                Sprint tfsSprint = new Sprint();
                                tfsSprint.setTfsId(sprintId);
                                tfsSprint.setIterationPath(sprintpath);
                                tfsSprint.setTitle(sprintname);
                                syncMapper.setTfsSprint(tfsSprint);
                            }
                        }
                        // Finally we add the ItemSyncMapper to our list of items we need to save
                        syncMappersToSave.add(syncMapper);
                    }
                }
            }

            // Save the list of Item Sync Mappers.
            itemSyncMapperRepository.save(syncMappersToSave);
            // Now we send out this list of sync mappers.
            responseJson.put("syncMappers", syncMappersToSave);
            // Success is set to true.
            responseJson.put("success", true);
        } else {
            // No teams are mapped to this project, so we send back a failed state.
            responseJson.put("success", false);
        }

        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/resyncTfsTeamSettings/{sessionBoardId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> resyncTfsTeamSettings(@PathVariable String sessionBoardId) {
        String path;

        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
        TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
        AlmAccount almAccount = sessionBoard.getSession().getTfsAlmConfigurations().getAlmAccount();
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                TFSTeamMapping teamMapping = almConfiguration.getTeamMappings().get(i);
                String reponse = this.tfsUtils.getTeamSettings(teamMapping.getTfsProjectTfsId(), teamMapping.getTfsTeamId(), almAccount);
                Map<String, Object> kv = new Gson().fromJson(reponse, Map.class);
                LinkedTreeMap<String, Object> backlogIteration = (LinkedTreeMap<String, Object>) kv.get("backlogIteration");
                if (PropertyValidator.isValid(backlogIteration)) {
                    path = (String) backlogIteration.get("path");
                    if (PropertyValidator.isValid(path) && path.length() > 0) {
                        teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName() + "\\" + path);
                    } else {
                        teamMapping.setTfsBacklogIteration(teamMapping.getTfsProjectName());
                    }
                }
            }
        }
        tfsAlmConfigurationsRepository.save(almConfiguration);
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teamMappings", almConfiguration.getTeamMappings());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/deleteTfsTeamSettings/{sessionBoardId}/{teamId}", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> deleteTfsTeamSettings(@PathVariable String sessionBoardId, @PathVariable String teamId, @RequestBody HashMap<String, Object> payload) {
        SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
        TFSAlmConfigurations almConfiguration = sessionBoard.getSession().getTfsAlmConfigurations();
        int teamMappingIndex = -1;
        String metaMap =  (String) payload.get("metaMap");
        if (almConfiguration.getTeamMappings() != null) {
            for (int i = 0; i < almConfiguration.getTeamMappings().size(); i++) {
                if (almConfiguration.getTeamMappings().get(i).getKendisTeamId().equals(teamId)) {
                    teamMappingIndex = i;
                    break;
                }
            }
        }
        HashMap<String, Object> responseJson = new HashMap<>();
        if (teamMappingIndex > -1) {
            almConfiguration.getTeamMappings().remove(teamMappingIndex);
            tfsAlmConfigurationsRepository.save(almConfiguration);

            // Now we try and delete all the item sync mappers, specifically for the Tfs team Settings which we want to delete.
            Team _team = new Team();
            _team.setId(teamId);
            SessionBoard _sessionBoard = new SessionBoard();
            _sessionBoard.setId(sessionBoardId);
            itemSyncMapperRepository.deleteBySessionBoardAndTeam(_sessionBoard, _team);
            responseJson.put("success", true);
            responseJson.put("status", "settings removed");
            responseJson.put("teamMappings", almConfiguration.getTeamMappings());
            JSONObject pushJson = new JSONObject();
            try {
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                PushSender.sendMsg(pushJson.toString());
            }catch (JSONException e){
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } else {
            responseJson.put("success", false);
            responseJson.put("status", "settings for this team does't exist");
        }
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/getteams")
    @ResponseBody
    public ResponseEntity<Object> getAllTeams() {
        HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("teams", teamRepository.findAll());
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
    }

	/**
	 * Changes the state of a session board synchronously: copies the board
	 * together with its containers, team containers, items, links, sync mappers
	 * and sprint velocities, locks the old board and pushes the result.
	 */
	@RequestMapping("/changeState1")
	public SessionBoard changeState1(@RequestBody SessionBoard requestBoard) {
		String boardId = requestBoard.getId();
		String stateId = requestBoard.getState().getId();
		SessionBoard savedSessionBoard = null;
		List<SessionBoard> sessionBoards = new ArrayList<>();
		// A board that has no state yet only gets the requested state and is saved in place;
		// nothing is copied and no push is sent.
		savedSessionBoard = sessionBoardRepository.findOne(boardId);
		if (!PropertyValidator.isValid(savedSessionBoard.getState())) {
			savedSessionBoard.setState(new State(stateId));
			sessionBoardRepository.save(savedSessionBoard);
			return savedSessionBoard;
		}
		List<Team> newTeams = savedSessionBoard.getTeams();
		List<Container> newContainers = savedSessionBoard.getContainers();
		List<ItemLink> newItemLinks = new ArrayList<>();
		List<Item> newItems = new ArrayList<>();
		List<TeamContainer> newTeamContainers = new ArrayList<>();
		sessionBoards.add(savedSessionBoard);
		List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
		try {
			for (Item item : items) {
				List<TeamContainer> teamContainers = item.getTeamContainers();
				if (PropertyValidator.isValid(teamContainers)) {
					for (TeamContainer tc : teamContainers) {
						if (PropertyValidator.isValid(tc)) {
							// Several items can share one team container, so containers are
							// collected once by id; otherwise the same container would be copied
							// several times.
							Optional<TeamContainer> duplicateTc = newTeamContainers.stream()
									.filter(x -> tc.getId().equals(x.getId())).findFirst();
							if (!duplicateTc.isPresent())
								newTeamContainers.add(tc);
						}
					}
				}
				List<ItemLink> itemLinks = item.getItemLinks();
				if (PropertyValidator.isValid(itemLinks)) {
					for (ItemLink itemLink : itemLinks) {
						newItemLinks.add(itemLink);
					}
				}
			}
			// Each container copy records the old id in duplicateOfId, keeps the first ancestor in
			// originItemId, and has its id cleared so the save inserts a new document.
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
			String sStackTrace = sw.toString(); // stack trace as a string
			LOGGER.debug(" :: JsonProcessingException .. ".concat(" ").concat(sStackTrace));
		}
		// Containers must be saved before the team containers, because those are matched to the
		// new container ids through duplicateOfId.
		newContainers = containerRepository.save(newContainers);

		List<TeamContainer> modTeamContainers = new ArrayList<>();
		for (TeamContainer tc : newTeamContainers) {
			Optional<Container> container = newContainers.stream()
					.filter(x -> tc.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
			// Every collected team container's container must be one of the board's containers, or
			// get() throws NoSuchElementException.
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
		// Saves run in batches of 100, so 250 team containers go as 100, 100 and 50. The returned
		// copies are kept because they carry the new ids that the links need.
		List<List<TeamContainer>> subSetsModTeamContainers = Lists.partition(new ArrayList<>(modTeamContainers), 100);
		List<TeamContainer> tempModTeamContainers = new ArrayList<>();
		for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
			tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
			LOGGER.debug(" subSetModTeamContainer.... ".concat(" "));
		}
		modTeamContainers = tempModTeamContainers;
		HashMap<String, String> userstoryIdsMap = new HashMap<>();
		HashMap<String, String> featureIdsMap = new HashMap<>();
		List<ItemLink> newItemLinksNotNullList = new ArrayList<>();
		for (ItemLink itemLink : newItemLinks) {
			if (itemLink != null) {
				// Link endpoints are found by matching the old team container id against the
				// copies' duplicateOfId. An endpoint with no match keeps its old id.
				Optional<TeamContainer> srcTc = modTeamContainers.stream()
						.filter(x -> itemLink.getSourceTeamContainerId() != null
								&& itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				Optional<TeamContainer> targetTc = modTeamContainers.stream()
						.filter(x -> itemLink.getTargetTeamContainerId() != null
								&& itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))
						.findFirst();
				if (srcTc.isPresent()) {
					itemLink.setSourceTeamContainerId(srcTc.get().getId());
					if (PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {
						if (userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
							itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
						} else {
							// A new story id is handed out the first time an old story id appears
							// in any link, and the map reuses it after that. Every link and the
							// copied item itself then share the same new id.
							String newUserStoryId = ObjectId.get().toString();
							userstoryIdsMap.put(itemLink.getSourceUserStoryId(), newUserStoryId);
							itemLink.setSourceUserStoryId(newUserStoryId);
						}
					}
					if (PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
						if (featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
							itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));
						} else {
							// Feature ids follow the same rule through their own map, so a story
							// and a feature with the same old id still get separate new ids.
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
				}
				// originItemId is set only when it is empty, so it keeps pointing at the first
				// ancestor across repeated state changes.
				itemLink.setOriginItemId(itemLink.getOriginItemId() == null ? itemLink.getId()
						: itemLink.getOriginItemId());
				itemLink.setDuplicateOfId(itemLink.getId());
				itemLink.setId(null);
				newItemLinksNotNullList.add(itemLink);
			}
		}
		List<List<ItemLink>> subSetsNewItemLinksNotNullList = Lists.partition(new ArrayList<>(newItemLinksNotNullList),
				100);
		for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
			itemLinkRepository.save(subSetNewItemLinksNotNullList);
			LOGGER.debug(" subSetNewItemLinksNotNullList.... ".concat(" "));
		}
		SessionBoard newSessionBoard = new SessionBoard();
		// A final state closes the new board, and any other or unset flag leaves it open.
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

		// Sync mappers are not copied. The existing records are moved to the new board and its
		// container copies and then saved in place.
		if (savedSessionBoard.getSession().getAlmEnabled()) {
			List<ItemSyncMapper> mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
			if (PropertyValidator.isValid(mappers)) {
				for (ItemSyncMapper itemSyncMapper : mappers) {
					itemSyncMapper.setSessionBoard(newSessionBoard);
					Optional<Container> container = newContainers.stream()
							.filter(x -> itemSyncMapper.getContainer().getId().equals(x.getDuplicateOfId())).findFirst();
					if (container.isPresent()) {
						itemSyncMapper.setContainer(container.get());
					}
				}

				List<List<ItemSyncMapper>> subSetsMappers = Lists.partition(new ArrayList<>(mappers), 100);
				for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
					itemSyncMapperRepository.save(subSetMappers);
					LOGGER.debug(" subSetMappers.... ".concat(" "));
				}
			}
		}
		List<TeamSprintVelocity> tsvList = teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
		// A sprint velocity's sprintId holds a container id, so it is re-pointed to the copied
		// container before the velocity is saved as a new document.
		tsvList.forEach(f -> f.setDuplicateOfId(f.getId()));
		for (TeamSprintVelocity newTsv : tsvList) {
			Optional<Container> container = newContainers.stream()
					.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId())).findFirst();
			if (container.isPresent()) {
				newTsv.setSprintId(container.get().getId());
			}
			newTsv.setId(null);
			newTsv.setSessionBoardId(newSessionBoard.getId());
		}

		List<List<TeamSprintVelocity>> subSetsTSVList = Lists.partition(new ArrayList<>(tsvList), 100);
		for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
			teamSprintVelocityRepository.save(subSetTSVList);
			LOGGER.debug(" subSetTSVList.... ".concat(" "));
		}
		List<SessionBoard> newSessionBoardList = new ArrayList<>();
		newSessionBoardList.add(newSessionBoard);

		// Each item's team container references are moved to the copies by matching the old id
		// against duplicateOfId, and the item is then attached only to the new board.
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
		List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
		Map<String, String> oldIdsMap = new HashMap<>();
		Map<String, String> itemDuplicateOfMap = new HashMap<>();
		// Items whose old id was already handed out through a link take that id so the links
		// resolve, and all other items get a fresh ObjectId. oldIdsMap records old to new ids for
		// the Jira dependencies.
		newItems.forEach(item -> {
			String newItemId = ObjectId.get().toString();
			oldIdsMap.put(item.getId(), newItemId);
			item.setDuplicateOfId(item.getId());
			if (!PropertyValidator.isValid(item.getOriginItemId())) {
				item.setOriginItemId(item.getId());
			}
			if ("UserStory".equals(item.getType())) {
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
			// Copies are flagged with suspendActivity.
			item.setSuspendActivity(true);
			if (PropertyValidator.isValid(item.getJiraDependencies())) {
				for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
					if (PropertyValidator.isValid(itemJiraDependency.getSourceItemId())
							&& oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
						// A dependency gets a new id only when at least one of its ends is
						// remapped; otherwise it is saved again under its existing id.
						itemJiraDependency.setId(null);
						itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
					}
					if (PropertyValidator.isValid(itemJiraDependency.getTargetItemId())
							&& oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
						itemJiraDependency.setId(null);
						itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
					}
					itemJiraDependencies.add(itemJiraDependency);
				}
			}
			// itemDuplicateOfMap maps old item ids to new ones, for the parent fix-up and for
			// copyObjectives.
			itemDuplicateOfMap.put(item.getDuplicateOfId(), item.getId());
		});
		if (PropertyValidator.isValid(itemJiraDependencies)) {
			List<List<ItemJiraDependency>> subSetsItemJiraDependencies = Lists
					.partition(new ArrayList<>(itemJiraDependencies), 100);
			for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
				itemJiraDependencyRepository.save(subSetItemJiraDependencies);
				LOGGER.debug(" subSetItemJiraDependencies.... ".concat(" "));
			}
		}
		List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<>(newItems), 100);
		List<Item> tempNewItems = new ArrayList<>();
		for (List<Item> subSetNewItems : subSetsNewItems) {
			tempNewItems.addAll(itemRepository.save(subSetNewItems));
			LOGGER.debug(" subSetNewItems.... ".concat(" "));
		}
		newItems = tempNewItems;

		// A story's parent can only be pointed at the copied feature after the save, so those
		// stories are saved a second time.
		List<Item> itemsWithParent = new ArrayList<>();
		int ind = 0;
		for (Item item : newItems) {
			if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())) {

				if (itemDuplicateOfMap.containsKey(item.getParent().getId())) {
					item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
					itemsWithParent.add(item);
				}
				LOGGER.debug(" Item.USER_STORY.equals(item.getType()) loop.... ".concat(" ") + ind++);
			}
		}

		List<List<Item>> subSetsItemsWithParent = Lists.partition(new ArrayList<>(itemsWithParent), 100);
		for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
			itemRepository.save(subSetItemsWithParent);
			LOGGER.debug(" subSetItemsWithParent.... ".concat(" "));
		}
		newSessionBoard.copyObjectives(itemDuplicateOfMap);

		// The old board is parented to the new one and locked, other boards under the old one are
		// re-parented, and the session's active board is switched. The new board is then saved
		// again with its copied objectives.
		customRepository.setSessionBoardParent(savedSessionBoard.getId(), newSessionBoard.getId());
		customRepository.lockSessionBoard(savedSessionBoard.getId(), true);
		customRepository.updateSessionBoardsParent(boardId, newSessionBoard.getId());
		customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
		newSessionBoard = sessionBoardRepository.save(newSessionBoard);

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

	/**
	 * Changes the state of a session board on a background thread through the
	 * state change service and reports the result through the poll based
	 * response and a push message.
	 */
	@RequestMapping("/changeStateNew")
	@ResponseBody
	public ResponseEntity<Object> changeStateNew(@RequestBody String request) {
		// The work runs on a new thread, and the response is always "success" before any copying
		// happens. The real outcome reaches the caller only through the poll response stored under
		// requestId and, on success, a push message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Gson gson = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
				};
				HashMap<String, Object> reqbody = gson.fromJson(request, T.getType());
				// metaMap and requestId must be JSON strings, or the casts throw inside the thread
				// and no response is ever recorded.
				String metaMap = ((String) reqbody.get("metaMap"));
				String requestId = (String) reqbody.get("requestId");
				HashMap<String, Object> responseObject = stateChangeService.changeBoardState(reqbody);
				Boolean sucess = (Boolean) responseObject.get("success");
				String newStateId = (String) responseObject.get("newStateId");
				String newSessionBoard = (String) responseObject.get("newSessionBoard");
				String currentSessionBoard = (String) responseObject.get("currentSessionBoard");

				// The service must return a success entry, because a missing one fails on
				// unboxing.
				if (sucess) {
					JSONObject pushJson = new JSONObject();
					pushJson.put("type", "Board");
					pushJson.put("newStateId", newStateId);
					pushJson.put("newBoardId", newSessionBoard);
					pushJson.put("metaMap", metaMap);
					pushJson.put("success", true);
					try {
						// The poll response and the push are tried separately, so a failure in one
						// does not stop the other.
						KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
					try {
						PushSender.sendMsg(pushJson.toString());
					} catch (Exception e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				} else {
					AlmError almerr = (AlmError) responseObject.get("error");

					JSONObject pushJson = new JSONObject();
					pushJson.put("success", false);
					pushJson.put("metaMap", metaMap);
					if (PropertyValidator.isValid(almerr)) {
						pushJson.put("error", gson.toJson(almerr));
					}
					try {
						KendisUtils.pollBasedResponse(requestId, pushJson, pushResponseRepository);
					} catch (Exception je) {
						LOGGER.error(StringUtils.getTraceString(je));
					}

				}

			}
		}).start();
		return new ResponseEntity("success", HttpStatus.OK);
	}

	@RequestMapping(value = "/changeState")
	@ResponseBody
	public ResponseEntity<Object> changeState(@RequestBody String request) {
		Thread t=new Thread(new Runnable() {
			public void run() {
						Gson gson = new Gson();
						Type T = new TypeToken<HashMap<String, Object>>() {
						}.getType();
						HashMap<String, Object> reqbody = gson.fromJson(request,T);
						HashMap<String, Object> data = new HashMap<>();
						String boardId = (String) reqbody.get("boardId");
						String stateId = (String) reqbody.get("stateId");
						Boolean isFinalState = (Boolean) reqbody.get("isFinalState");
						String metaMap = (String) reqbody.get("metaMap");
						String requestId = (String) reqbody.get("requestId");
						String syncId = (String) reqbody.get("syncId");
						
						HashMap<String, Object> responseJson = new HashMap<>();
						
						SessionBoard savedSessionBoard = null;
						List<SessionBoard> sessionBoards = new ArrayList<>();
						savedSessionBoard = sessionBoardRepository.findOne(boardId);
						SessionBoard newSessionBoard=new SessionBoard();
						if(!PropertyValidator.isValid(savedSessionBoard.getState())) {
						savedSessionBoard.setState(new State(stateId));
						sessionBoardRepository.save(savedSessionBoard);
						
						responseJson.put("sessionBoard", savedSessionBoard);
						
						org.json.JSONObject pushJson=new org.json.JSONObject();
						try {
							pushJson.put("newStateId", stateId);
							pushJson.put("newBoardId", savedSessionBoard.getId());
							pushJson.put("metaMap", metaMap);
							pushJson.put("success", true);
							
						} catch (JSONException e) {
							LOGGER.error(StringUtils.getTraceString(e));
						}
						KendisUtils.pollBasedResponse(requestId, pushJson,pushResponseRepository);
						return ;
							
						}
						try {	
						String currentSessionId=savedSessionBoard.getSession().getId();
						customRepositoryImpl.checkIfSessionLocked(currentSessionId, "State Change");
				
						if(PropertyValidator.isValid(savedSessionBoard.getParentBoard())) {
							throw new BradevanJiraException(Integer.parseInt(HttpStatus.IM_USED.toString()),"This State has already been saved.");
						}
						List<Team> newTeams = savedSessionBoard.getTeams();
						List<Container> newContainers = savedSessionBoard.getContainers();
						List<ItemLink> newItemLinks = new ArrayList<>();
						List<ItemLink> newSolutionSourceItemLinks = new ArrayList<>();
						List<ItemLink> newSolutionTargetItemLinks = new ArrayList<>();
						List<Item> newItems = new ArrayList<>();
						Set<String> ids = new HashSet<>();
						List<TeamContainer> newTeamContainers = new ArrayList<>();
						List<String> containerIds =new ArrayList<>();
						Map<String,String> containerIdsMap=new HashMap<>();
						sessionBoards.add(savedSessionBoard);
						List<Item> items = itemRepository.findBySessionBoardsIn(sessionBoards);
						for(Item item:items)
						{

							List<TeamContainer> teamContainers =item.getTeamContainers();
							if(PropertyValidator.isValid(teamContainers)){
							for(TeamContainer tc : teamContainers) {
								if(PropertyValidator.isValid(tc)) {
									Optional<TeamContainer> duplicateTca = newTeamContainers.stream().filter(x->tc.getId().equals(x.getId())).findFirst();
									if(!duplicateTca.isPresent()) 
										newTeamContainers.add(tc);	
								}
							}
							}
							
							List<ItemLink> itemLinks = item.getItemLinks();
							List<ItemLink> solutionSourceItemLinks = item.getSolutionSourceItemLinks();
							List<ItemLink> solutionTargetItemLinks = item.getSolutionTargetItemLinks();
							
							if(PropertyValidator.isValid(itemLinks)){
								for(ItemLink itemLink : itemLinks) {
									newItemLinks.add(itemLink);
								}
							}
							if(PropertyValidator.isValid(solutionSourceItemLinks)){
								for(ItemLink itemLink : solutionSourceItemLinks) {
									newSolutionSourceItemLinks.add(itemLink);
								}
							}
							if(PropertyValidator.isValid(solutionTargetItemLinks)){
								for(ItemLink itemLink : solutionTargetItemLinks) {
									newSolutionTargetItemLinks.add(itemLink);
								}
							}
						}	
						
						newContainers.forEach(f->{
							String newContainerId=ObjectId.get().toString();
							containerIds.add(f.getId());
							containerIdsMap.put(f.getId(),newContainerId);
							f.setDuplicateOfId(f.getId());
							if(!PropertyValidator.isValid(f.getOriginItemId()))
								f.setOriginItemId(f.getId());
							f.setId(newContainerId);
							   });
						
						//////Risk updation start
						RiskRegister riskRegiter=savedSessionBoard.getSession().getRiskRegister();
						 if(PropertyValidator.isValid(riskRegiter)) {
							 List<Risk> risks=riskRepository.findByRiskRegister(riskRegiter);
							 if(PropertyValidator.isValid(risks)) {
								 ArrayList<Risk> risksToSave=new ArrayList<>();
								for(Risk risk:risks) { 
										 if(PropertyValidator.isValid(risk.getBoardSprints())) {
											 risk.getBoardSprints().forEach(bs->{
												 String newSprintId=containerIdsMap.get(bs.getSprintId());
												 if(PropertyValidator.isValid(newSprintId)) {
													 bs.setSprintId(newSprintId);
													 risksToSave.add(risk);
												 }
											 });
										 }
									}
								if(PropertyValidator.isValid(risksToSave))
								 riskRepository.save(risksToSave);
							 }
							 
						 }
						 
						 
						 
						 /////Risk updation end
						
						List<ItemLink> solutionEpicItemsLinks=itemLinkRepository.findBySourceContainerIdInOrTargetContainerIdInAndSolutionIdExists(containerIds,containerIds,true);
						
						List<TeamContainer> modTeamContainers = new ArrayList<>();
						for(TeamContainer tc : newTeamContainers) {
							if(PropertyValidator.isValid(tc) && PropertyValidator.isValid(tc.getContainer()) && PropertyValidator.isValid(tc.getContainer().getId()))
							{
								for(Container newContainer:newContainers) {
									if(tc.getContainer().getId().equals(newContainer.getDuplicateOfId()))
										tc.setContainer(newContainer);
								}
								modTeamContainers.add(tc);
							}
						}
						
						modTeamContainers.forEach(f->{
							f.setDuplicateOfId(f.getId());
							if(!PropertyValidator.isValid(f.getOriginItemId()))
								f.setOriginItemId(f.getId());
							f.setId(ObjectId.get().toString());
								   });
						
						HashMap<String,String> userstoryIdsMap=new HashMap<>(); 
						HashMap<String,String> featureIdsMap=new HashMap<>(); 
						 List<ItemLink> newItemLinksNotNullList =new ArrayList<>();
						 List<ItemLink> newSolutionItemLinksNotNullList =new ArrayList<>();
						 
						for (ItemLink itemLink  : newItemLinks) {
							if (itemLink != null) {
								
								Optional<TeamContainer> srcTc=modTeamContainers.stream().filter(x->((itemLink.getSourceTeamContainerId()!=null)&&itemLink.getSourceTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();
								Optional<TeamContainer> targetTc=modTeamContainers.stream().filter(x->((itemLink.getTargetTeamContainerId()!=null)&&itemLink.getTargetTeamContainerId().equals(x.getDuplicateOfId()))).findFirst();
								
								if(srcTc.isPresent()) 
									itemLink.setSourceTeamContainerId(srcTc.get().getId());
								
							 if(PropertyValidator.isValid(itemLink.getSourceUserStoryId())) {

								if(userstoryIdsMap.containsKey(itemLink.getSourceUserStoryId())) {
									itemLink.setSourceUserStoryId(userstoryIdsMap.get(itemLink.getSourceUserStoryId()));
								}
								else {
									String newUserStoryId=ObjectId.get().toString();
									userstoryIdsMap.put(itemLink.getSourceUserStoryId(),newUserStoryId);
									itemLink.setSourceUserStoryId(newUserStoryId);
								}
							}
							if(PropertyValidator.isValid(itemLink.getSourceFeatureId())) {
								if(featureIdsMap.containsKey(itemLink.getSourceFeatureId())) {
									itemLink.setSourceFeatureId(featureIdsMap.get(itemLink.getSourceFeatureId()));
								}
								else {
									String newFeatureId=ObjectId.get().toString();
									featureIdsMap.put(itemLink.getSourceFeatureId(),newFeatureId);
									itemLink.setSourceFeatureId(newFeatureId);
								}
							}
							if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
								if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
									itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
								}
								else {
									String newFeatureId=ObjectId.get().toString();
									featureIdsMap.put(itemLink.getSourceItemId(),newFeatureId);
									itemLink.setSourceItemId(newFeatureId);
								}
							}
							if(targetTc.isPresent()) 
								itemLink.setTargetTeamContainerId(targetTc.get().getId());	
							if(PropertyValidator.isValid(itemLink.getTargetUserStoryId())) { 
								
							      if(userstoryIdsMap.containsKey(itemLink.getTargetUserStoryId())) {
							      itemLink.setTargetUserStoryId(userstoryIdsMap.get(itemLink.getTargetUserStoryId())); }
							     else { String newUserStoryId=ObjectId.get().toString();
							     userstoryIdsMap.put(itemLink.getTargetUserStoryId(),newUserStoryId);
							     itemLink.setTargetUserStoryId(newUserStoryId); } }
							if(PropertyValidator.isValid(itemLink.getTargetFeatureId())) {
								if(featureIdsMap.containsKey(itemLink.getTargetFeatureId())) {
									itemLink.setTargetFeatureId(featureIdsMap.get(itemLink.getTargetFeatureId()));
								}
								else {
									String newFeatureId=ObjectId.get().toString();
									featureIdsMap.put(itemLink.getTargetFeatureId(),newFeatureId);
									itemLink.setTargetFeatureId(newFeatureId);
								}
							}
							if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
								if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
									itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
								}
								else {
									String newFeatureId=ObjectId.get().toString();
									featureIdsMap.put(itemLink.getTargetItemId(),newFeatureId);
									itemLink.setTargetItemId(newFeatureId);
								}
							}
					
							
							itemLink.setOriginItemId((itemLink.getOriginItemId()==null)?itemLink.getId():itemLink.getOriginItemId());
							itemLink.setDuplicateOfId(itemLink.getId());
							itemLink.setId(ObjectId.get().toString());
							itemLink.setSessionBoardId(newSessionBoard.getId());
							newItemLinksNotNullList.add(itemLink); 
							 }
							}
						
						
						HashMap<String,ItemLink> solutionLinkMap=new HashMap<>(); 
						for (ItemLink itemLink  : newSolutionSourceItemLinks) {
						if (itemLink != null) {
							if(PropertyValidator.isValid(itemLink.getSourceItemId())) {
								if(featureIdsMap.containsKey(itemLink.getSourceItemId())) {
									itemLink.setSourceItemId(featureIdsMap.get(itemLink.getSourceItemId()));
								}
								else {
									String newItemId=ObjectId.get().toString();
									featureIdsMap.put(itemLink.getSourceItemId(),newItemId);
									itemLink.setSourceItemId(newItemId);
								}
								solutionLinkMap.put(itemLink.getId(),itemLink);
							}
							newSolutionItemLinksNotNullList.add(itemLink); 
							 }
						}
						for (ItemLink _itemLink : newSolutionTargetItemLinks) {
							ItemLink itemLink=solutionLinkMap.get(_itemLink.getId());
							if(itemLink==null)
								itemLink=_itemLink;
							if (itemLink != null) { 
								if(PropertyValidator.isValid(itemLink.getTargetItemId())) {
									if(featureIdsMap.containsKey(itemLink.getTargetItemId())) {
										itemLink.setTargetItemId(featureIdsMap.get(itemLink.getTargetItemId()));
									}
									else {
										String newItemId=ObjectId.get().toString();
										featureIdsMap.put(itemLink.getTargetItemId(),newItemId);
										itemLink.setTargetItemId(newItemId);
									}
									
									}
							if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId())))
									newSolutionItemLinksNotNullList.add(itemLink); 
								 }
						}
						for(ItemLink _itemLink : solutionEpicItemsLinks) {
							ItemLink itemLink=solutionLinkMap.get(_itemLink.getId());
							if(itemLink==null) {
								itemLink=_itemLink;
							}
							if(itemLink!=null) {
							boolean linkUpdated=false;
							
							if(PropertyValidator.isValid(itemLink.getSourceContainerId())&&containerIdsMap.containsKey(itemLink.getSourceContainerId())) {
								itemLink.setSourceContainerId(containerIdsMap.get(itemLink.getSourceContainerId()));
								linkUpdated=true;
							}
							if(PropertyValidator.isValid(itemLink.getTargetContainerId())&&containerIdsMap.containsKey(itemLink.getTargetContainerId())) {
								itemLink.setTargetContainerId(containerIdsMap.get(itemLink.getTargetContainerId()));
								linkUpdated=true;
							}
							if(!PropertyValidator.isValid(solutionLinkMap.get(_itemLink.getId()))&&linkUpdated) {
								newSolutionItemLinksNotNullList.add(itemLink);
								solutionLinkMap.put(itemLink.getId(),itemLink);
							}
							
							}
						}
						solutionLinkMap=null;
					 
						if (Boolean.TRUE.equals(isFinalState)) {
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
						newSessionBoard.setTzEnabled(savedSessionBoard.getTzEnabled());
						newSessionBoard.setTzSite(savedSessionBoard.getTzSite());
						newSessionBoard.setTzStartTime(savedSessionBoard.getTzStartTime());
						newSessionBoard.setTzEndTime(savedSessionBoard.getTzEndTime());
						newSessionBoard.setTzStartTimeDiff(savedSessionBoard.getTzStartTimeDiff());
						newSessionBoard.setTzEndTimeDiff(savedSessionBoard.getTzEndTimeDiff());
						newSessionBoard.setCreationDate(new Date());
						newSessionBoard.setSession(savedSessionBoard.getSession());
						newSessionBoard.setCreatedOn(new Date());
						newSessionBoard.setCreatedBy(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
						newSessionBoard.setId(ObjectId.get().toString());
						List<ItemSyncMapper> mappers=null;
						if(savedSessionBoard.getSession().getAlmEnabled()) {
						mappers = itemSyncMapperRepository.findBySessionBoard(savedSessionBoard);
						if(PropertyValidator.isValid(mappers)) {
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
						List<TeamSprintVelocity> tsvList=teamSprintVelocityRepository.findBySessionBoardId(savedSessionBoard.getId());
						tsvList.forEach(f->f.setDuplicateOfId(f.getId()));
					
						for(TeamSprintVelocity newTsv: tsvList) {
							Optional<Container> container = newContainers.stream()
									.filter(x -> newTsv.getSprintId().equals(x.getDuplicateOfId()))
									.findFirst();
							if (container.isPresent()) {
								newTsv.setSprintId(container.get().getId());
							}
							newTsv.setId(ObjectId.get().toString());
							newTsv.setSessionBoardId(newSessionBoard.getId());
						}

						List<SessionBoard> newSessionBoardList = new ArrayList<>();
						newSessionBoardList.add(newSessionBoard);
						for (Item item : items) {
							if(PropertyValidator.isValid(item.getTeamContainers())) {
							for(TeamContainer tc: item.getTeamContainers()) {
								for(TeamContainer xtc:modTeamContainers) {
									if(PropertyValidator.isValid(tc) &&  PropertyValidator.isValid(xtc) &&  tc.getId().equals(xtc.getDuplicateOfId()))
										tc.setId(xtc.getId());
								}
							}
							}
							item.setSessionBoards(newSessionBoardList);
							newItems.add(item);
						}
						List<TeamSprintDependencyLimit> dependencyLimit=teamSprintDependencyLimitRepository.findBySessionId(savedSessionBoard.getSession().getId());
						if (PropertyValidator.isValid(dependencyLimit)) {
							for (TeamSprintDependencyLimit teamSprintLimit : dependencyLimit) {
								Optional<Container> container = newContainers.stream()
										.filter(x -> (teamSprintLimit != null && teamSprintLimit.getSprintId() != null)
												&& teamSprintLimit.getSprintId().equals(x.getDuplicateOfId()))
										.findFirst();
								if (container.isPresent()) {
									teamSprintLimit.setSprintId(container.get().getId());
								}
							}
							teamSprintDependencyLimitRepository.save(dependencyLimit);
						}
						List<Item> itemsWithParent = new ArrayList<>();
						List<ItemJiraDependency> itemJiraDependencies = new ArrayList<>();
						Map<String, String> oldIdsMap =new HashMap<>();
						Map<String, String> itemDuplicateOfMap = new HashMap<>();
						for (Item item : newItems) {
							String newItemId=ObjectId.get().toString();
							oldIdsMap.put(item.getId(),newItemId);
							item.setDuplicateOfId(item.getId());
							item.setKendisKey(item.getKendisKey());
							if(!PropertyValidator.isValid(item.getOriginItemId()))
								item.setOriginItemId(item.getId());
							
							if(Item.USER_STORY.equals(item.getType())) {
								if(userstoryIdsMap.containsKey(item.getId())) {
									oldIdsMap.put(item.getId(),userstoryIdsMap.get(item.getId()));
									item.setId(userstoryIdsMap.get(item.getId()));
								}
								else
									item.setId(newItemId);
							}
							else {
								if(featureIdsMap.containsKey(item.getId())) {
									oldIdsMap.put(item.getId(),featureIdsMap.get(item.getId()));
									item.setId(featureIdsMap.get(item.getId()));
								}
								else
									item.setId(newItemId);
								
							}
							item.setSuspendActivity(true);
							itemDuplicateOfMap.put(item.getDuplicateOfId(),item.getId());
							ids.add(item.plainId());
						}
						int ind = 0;
						for (Item item : newItems) {
							if (Item.USER_STORY.equals(item.getType()) && PropertyValidator.isValid(item.getParent())
									&& itemDuplicateOfMap.containsKey(item.getParent().getId())) {
								item.setParent(new Item(itemDuplicateOfMap.get(item.getParent().getId())));
								itemsWithParent.add(item);
							}
							if (PropertyValidator.isValid(item.getJiraDependencies())) {
								for (ItemJiraDependency itemJiraDependency : item.getJiraDependencies()) {
									
									if(!PropertyValidator.isValid(itemJiraDependency))
										continue;
									itemJiraDependency.setSessionBoardId(newSessionBoard.getId());
									String depId =itemJiraDependency.getId();
									if(depId.equals("604a0b98efca94129bd486b2") || depId.equals(""))
									{
										depId = "";
									}
									
									itemJiraDependency.setOriginItemId(
											(itemJiraDependency.getOriginItemId() == null) ? itemJiraDependency.getId()
													: itemJiraDependency.getOriginItemId());
									itemJiraDependency.setDuplicateOfId(itemJiraDependency.getId());
									if(PropertyValidator.isValid(itemJiraDependency.getSourceItemId()) && oldIdsMap.containsKey(itemJiraDependency.getSourceItemId())) {
										itemJiraDependency.setId(ObjectId.get().toString());
										itemJiraDependency.setSourceItemId(oldIdsMap.get(itemJiraDependency.getSourceItemId()));
									}
									if(PropertyValidator.isValid(itemJiraDependency.getTargetItemId()) && oldIdsMap.containsKey(itemJiraDependency.getTargetItemId())) {
										itemJiraDependency.setId(ObjectId.get().toString());
										itemJiraDependency.setTargetItemId(oldIdsMap.get(itemJiraDependency.getTargetItemId()));
									}
									
									itemJiraDependencies.add(itemJiraDependency);
								}
							}

						}
						  if(newSessionBoard.getSession().getLoadOldObjectivesView()) { 
							 newSessionBoard.copyObjectives(itemDuplicateOfMap); 
							 } else { 
								 try {
								 HashMap<String, Object> objectives=objectiveService.loadObjectivesListBySessionId(currentSessionId, null, boardId);
								 ObjectMapper mapper = new ObjectMapper();
								 MongoSyncUtils.storeData("old_state_objectives_"+savedSessionBoard.getId(), mapper.writeValueAsString(objectives), mongoConfig);
								 objectiveService.copyObjectivesBaseItemLink(itemDuplicateOfMap, savedSessionBoard.getSession().getId());
								 } catch(Exception ex) {
									 LOGGER.error("error in save objective state :" + StringUtils.getTraceString(ex)); 
								 }
						  }
						  
						  //////Updating risk linked items Id start
							RiskRegister linkedRiskRegister=savedSessionBoard.getSession().getRiskRegister();
						  List<Risk> linkedRisks=null;
						  if (PropertyValidator.isValid(linkedRiskRegister) && PropertyValidator.isValid(linkedRiskRegister.getId())) {
							 linkedRisks=riskRepository.findAllByRiskRegisterId(linkedRiskRegister.getId());
								 for(Risk risk:linkedRisks) { 
									List<String> linkedItemIds=risk.getLinkedItemsIds();
									if(PropertyValidator.isValid(linkedItemIds)) {
										for (int i=0; i < linkedItemIds.size(); i++) {
											if(linkedItemIds.get(i)!=null && itemDuplicateOfMap!=null 
													&& itemDuplicateOfMap.get(linkedItemIds.get(i))!=null 
													&& risk.getLinkedItemsById()!=null 
													&& risk.getLinkedItemsById().get(linkedItemIds.get(i))!=null) {
												HashMap<String,Object> linkedItemById=(HashMap<String, Object>) risk.getLinkedItemsById().get(linkedItemIds.get(i));
												risk.getLinkedItemsById().remove(linkedItemIds.get(i));
												linkedItemIds.set(i, itemDuplicateOfMap.get(linkedItemIds.get(i)));
												risk.getLinkedItemsById().put(linkedItemIds.get(i), linkedItemById);
											}
									   	}
									}
								 }
								 
								
								 
							 if(PropertyValidator.isValid(linkedRisks)) {
								List<List<Risk>> subSetsLinkedRisks=Lists.partition(new ArrayList<Risk>(linkedRisks), 100);
								List<Risk> tempLinkedRisks = new ArrayList<Risk>();
								for (List<Risk> subSetLinkedRisks : subSetsLinkedRisks) {
									tempLinkedRisks.addAll(riskRepository.save(subSetLinkedRisks));
									LOGGER.debug(" subSetsLinkedRisks ....  ");
								} 
							 } 
						  } ///////Updating risk linked items Id end
						  
						   LOGGER.debug(" Before stateChangeForBaseItems....  ");
						   planService.stateChangeForBaseItems(oldIdsMap,currentSessionId);
						   LOGGER.debug(" After stateChangeForBaseItems....  ");
						   if(PropertyValidator.isValid(newContainers)) {
						      newContainers = containerRepository.save(newContainers);
						   }
						   if(PropertyValidator.isValid(modTeamContainers)) {
							   List<List<TeamContainer>> subSetsModTeamContainers=	   Lists.partition(new ArrayList<TeamContainer>(modTeamContainers), 100);
							   List<TeamContainer> tempModTeamContainers = new ArrayList<TeamContainer>();
							   for (List<TeamContainer> subSetModTeamContainer : subSetsModTeamContainers) {
								   tempModTeamContainers.addAll(teamContainerRepository.save(subSetModTeamContainer));
								   LOGGER.debug(" subSetModTeamContainer....  ");
							   }
							   modTeamContainers = tempModTeamContainers;
						    }
						   if(PropertyValidator.isValid(newItemLinksNotNullList)) {
							   List<List<ItemLink>> subSetsNewItemLinksNotNullList=	   Lists.partition(new ArrayList<ItemLink>(newItemLinksNotNullList), 100);
							   for (List<ItemLink> subSetNewItemLinksNotNullList : subSetsNewItemLinksNotNullList) {
								   itemLinkRepository.save(subSetNewItemLinksNotNullList);
								   LOGGER.debug(" subSetNewItemLinksNotNullList....  ");
							   }
							   
						   }
						   if(PropertyValidator.isValid(newSolutionItemLinksNotNullList)) {
							   List<List<ItemLink>> subSetsNewSolutionSourceItemLinksNotNullList=Lists.partition(new ArrayList<ItemLink>(newSolutionItemLinksNotNullList), 100);
							   for (List<ItemLink> subSetNewSolutionSourceItemLinksNotNullList : subSetsNewSolutionSourceItemLinksNotNullList) {
								   itemLinkRepository.save(subSetNewSolutionSourceItemLinksNotNullList);
								   LOGGER.debug(" subSetNewSolutionSourceItemLinksNotNullList....  ");
							   }
						   }
						   newSessionBoard = sessionBoardRepository.save(newSessionBoard);
						   
						   if(PropertyValidator.isValid(mappers)) {
							   List<List<ItemSyncMapper>> subSetsMappers= Lists.partition(new ArrayList<ItemSyncMapper>(mappers), 100);
							   for (List<ItemSyncMapper> subSetMappers : subSetsMappers) {
								   itemSyncMapperRepository.save(subSetMappers);
								   LOGGER.debug(" subSetMappers....  ");
							   }
						   }
						   
						   if(PropertyValidator.isValid(tsvList)) { 
							   List<List<TeamSprintVelocity>> subSetsTSVList= Lists.partition(new ArrayList<TeamSprintVelocity>(tsvList), 100);
							   for (List<TeamSprintVelocity> subSetTSVList : subSetsTSVList) {
								   teamSprintVelocityRepository.save(subSetTSVList);
								   LOGGER.debug(" subSetTSVList....  ");
							   }
						   }
						   if(PropertyValidator.isValid(itemJiraDependencies)) {
							   List<List<ItemJiraDependency>> subSetsItemJiraDependencies= Lists.partition(new ArrayList<ItemJiraDependency>(itemJiraDependencies), 100);
							   for (List<ItemJiraDependency> subSetItemJiraDependencies : subSetsItemJiraDependencies) {
								   itemJiraDependencyRepository.save(subSetItemJiraDependencies);
								   LOGGER.debug(" subSetItemJiraDependencies....  ");
							   }
							   
						   }
						   if(PropertyValidator.isValid(newItems)) {
							   List<List<Item>> subSetsNewItems = Lists.partition(new ArrayList<Item>(newItems), 100);
							   List<Item> tempNewItems = new ArrayList<Item>();
							   for (List<Item> subSetNewItems : subSetsNewItems) {
								   tempNewItems.addAll(itemRepository.save(subSetNewItems));
								   LOGGER.debug(" subSetNewItems....  ");
							   }
						   }
						   if(PropertyValidator.isValid(itemsWithParent)) {
							   List<List<Item>> subSetsItemsWithParent =Lists.partition(new ArrayList<Item>(itemsWithParent), 100);
							   for (List<Item> subSetItemsWithParent : subSetsItemsWithParent) {
								   itemRepository.save(subSetItemsWithParent);
								   LOGGER.debug(" subSetItemsWithParent....  ");
							   }
						   }
						   customRepository.setSessionBoardParent(savedSessionBoard.getId(),newSessionBoard.getId());
						   customRepository.lockSessionBoard(savedSessionBoard.getId(),true);
						   customRepository.updateSessionBoardsParent(boardId,newSessionBoard.getId());
						   customRepository.updateActiveSessionBoard(newSessionBoard.getSession().getId(), newSessionBoard.getId());
						   newSessionBoard=sessionBoardRepository.save(newSessionBoard);
						   customRepositoryImpl.removeSessionLock(currentSessionId);
						   org.json.JSONObject pushJson=new org.json.JSONObject();
							try {
								pushJson.put("type", "Board");
								pushJson.put("newStateId", stateId);
								pushJson.put("newBoardId", newSessionBoard.getId());
								pushJson.put("metaMap", metaMap);
								pushJson.put("success", true);
								PushSender.sendMsg(pushJson.toString());
								
								responseJson.put("sessionBoardId", newSessionBoard.getId());
								responseJson.put("success", true);
								
							} catch (JSONException e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
							
							
							KendisUtils.pollBasedResponse(requestId, pushJson,pushResponseRepository);
						   
							releaseTrainService.syncWithBoards(UserContextUtil.getUserContext().getCurrentCompany().getTenant(), newSessionBoard, ids);
						} catch (Exception e) {
							LOGGER.error(StringUtils.getTraceString(e));
							AlmError almerr = new AlmError();
							org.json.JSONObject pushJson=new org.json.JSONObject();
							if (e instanceof BradevanJiraException) {
								BradevanJiraException vJe = (BradevanJiraException) e;
								if (HttpStatus.LOCKED.toString().equals(String.valueOf(vJe.getCode()))) {
									almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
								} else if(HttpStatus.IM_USED.toString().equals(String.valueOf(vJe.getCode()))) {
									pushJson.put("newBoardId", savedSessionBoard.getParentBoard());
									almerr.setHttpErrorCode(((BradevanJiraException) e).getCode());
									customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
								}
								else {
									almerr.setHttpErrorCode(HttpStatus.BAD_REQUEST.value());
									customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
								}
							} else {
								customRepositoryImpl.removeSessionLock(savedSessionBoard.getSession().getId());
							}
							almerr.setAlmErrorMessage(e.getMessage());
							almerr.setDescription(StringUtils.getTraceString(e));
							
							try {
								pushJson.put("success", false);
								pushJson.put("metaMap", metaMap);
								pushJson.put("error", gson.toJson(almerr));
								KendisUtils.pollBasedResponse(requestId, pushJson,pushResponseRepository);
								
							} catch (JSONException je) {
								LOGGER.error(StringUtils.getTraceString(je));
							}
						}
			}
	    });
	    t.start();
		
		@SuppressWarnings("unchecked")
		ResponseEntity<Object> response = new ResponseEntity("success", HttpStatus.OK);
		return response;
	}

    @RequestMapping(value = "/board/export/{id}/{type}")
    public ResponseEntity<ByteArrayResource> exportBoard(@PathVariable("id") String id, @PathVariable("type") String type) {
        SessionBoard board = sessionBoardRepository.findOne(id);
        Path path;
        ByteArrayResource resource;
        try {
            String extension = "xls";
            int exportType = 1;
            if (PropertyValidator.isValid(type) && "csv".equalsIgnoreCase(type)) {
                extension = "csv";
                exportType = 0;
            }
            String csvHeader = "Position,Key,Summary,Story Points,Due Date,Status,Created by,Created on,Updated by,Updated on,Type,Card Type,Parent Key,Parent Title,Session Board,Sprints,Teams,Linked Items,Iteration,Area Path,Wsjf Score,% Completion by Status (Roll-up),% Completion by Estimate (Roll-up)";
            String filePath = exportService.exportBoardData(id, board, exportType, csvHeader);

            String cleanedSessionTitle = AlmUtils.cleanText(board.getSession().getTitle());
            File responsefile = new File(filePath);
            path = Paths.get(filePath);
            resource = new ByteArrayResource(Files.readAllBytes(path));

            HttpHeaders headers = new HttpHeaders();
            headers.add("Cache-Control", "no-cache, no-store" +
                    ", must-revalidate");
            headers.add("Pragma", "no-cache");
            headers.add("Expires", "0");
            headers.add("Content-Disposition", "attachment; filename=\"" + cleanedSessionTitle + "." + extension + "\"");

            return ResponseEntity
                    .ok()
                    .headers(headers)
                    .contentLength(responsefile.length())
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .body(resource);
        } catch (IOException e) {
            LOGGER.error(StringUtils.getTraceString(e));
            System.out.println(id);
            return null;
        }
    }

    @RequestMapping(value = "/remove/tfslink")
    public ResponseEntity<Object> removeTFSLink(@RequestBody final Item item) {
        Item savedItem = itemRepository.findOne(item.getId());
        ItemJiraDependency jdtodel = null;
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        User loggedInUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
        for (ItemJiraDependency il : savedItem.getJiraDependencies()) {
            if (PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getJiraDependencies().get(0).getId())) {
                jdtodel = il;
            }
        }
        Map<String, Object> responseJson = new HashMap<String, Object>();

        if (PropertyValidator.isValid(jdtodel)) {
            if (PropertyValidator.isValid(jdtodel.getSourceItemId()) && PropertyValidator.isValid(jdtodel.getTargetItemId())) {
                ItemJiraDependency reverseDependency = itemJiraDependencyRepository.findBySourceItemIdAndTargetItemId(jdtodel.getTargetItemId(), jdtodel.getSourceItemId());
                if (PropertyValidator.isValid(reverseDependency)) {
                    Item reverseItem = itemRepository.findById(reverseDependency.getSourceItemId());
                    itemJiraDependencyRepository.delete(reverseDependency);

                    responseJson.put("reverseDependency", reverseDependency);
                    if (PropertyValidator.isValid(reverseItem)) {
                        reverseItem.getJiraDependencies().remove(reverseDependency);
                        itemRepository.save(reverseItem);

                        responseJson.put("reverseItem", reverseItem);
                    }
                }
            }

            final boolean isTFS = jdtodel.getIsTFS();
            final String jiraIssueLinkId = jdtodel.getJiraDependencyId();

            itemJiraDependencyRepository.delete(jdtodel);
            savedItem.setMetaMap(item.getMetaMap());
            savedItem.getJiraDependencies().remove(jdtodel);
            HashMap<String, Object> linkedDependencyMap = almSyncService.deleteKendisAndAlmLink(jdtodel, savedItem, null);
            if (PropertyValidator.isValid(linkedDependencyMap) && PropertyValidator.isValid(linkedDependencyMap.get("id"))) {
                responseJson.put("linkedKendisLink", linkedDependencyMap.get("id"));
            }
            itemRepository.save(savedItem);

            final String targetFeatureId = jdtodel.getTargetItemId();

            final AlmAccount almAccount;
            if (PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
                almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
            } else {
                almAccount = savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations().get(0).getAlmAccount();
            }

            new Thread(new Runnable() {
                public void run() {

                    Item childItem = itemRepository.findById(targetFeatureId);
                    if (!PropertyValidator.isValid(childItem) && PropertyValidator.isValid(savedItem.getSessionBoards()) && PropertyValidator.isValid(savedItem.getSessionBoards().get(0))) {
                        childItem = itemRepository.findByTfsIdAndSessionBoardsId(targetFeatureId, savedItem.getSessionBoards().get(0).getId());
                    }

                    if (PropertyValidator.isValid(childItem) && isTFS) {
                        try {
                            tfSservice.removeRelationInTFS(savedItem.getTfsId(), childItem.getTfsId(), almAccount);
                        } catch (Exception e) {
                            LOGGER.error(StringUtils.getTraceString(e));
                        }
                    }
                    if (!isTFS) {
                        almSyncService.deleteIssueLinkInJira(jiraIssueLinkId, almAccount.getId(), loggedInUser);
                    }

                }
            }).start();


        } else {
            responseJson.put("item", DragDropItemView.from(savedItem));
            return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
        }

        responseJson.put("item", DragDropItemView.from(savedItem));
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/remove/link")
    public ResponseEntity<Object> removeLink(@RequestBody final Item item) {
        Map<String, Object> responseJson = new HashMap<String, Object>();

        try {
            Gson g = new Gson();
            TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
            };
            HashMap<String, Object> requestMap = g.fromJson(item.getMetaMap(), T.getType());

            Item savedItem = null;
            if (PropertyValidator.isValid(item.getId())) {
                savedItem = itemRepository.findOne(item.getId());
            }

            if (savedItem == null) {
                final List<ItemLink> itemLinks = new ArrayList<ItemLink>();
                itemLinks.add(item.getItemLinks().get(0));
                final List<Item> items = itemRepository.findByItemLinksIn(itemLinks);
                if (PropertyValidator.isValid(items)) {
                    savedItem = items.get(0);
                }
            }


            ItemLink linktodel = null;
            if (!PropertyValidator.isValid(savedItem) || !PropertyValidator.isValid(savedItem.getItemLinks())) {
                itemLinkRepository.delete(item.getItemLinks().get(0));
                responseJson.put("success", true);
                responseJson.put("linkId", item.getItemLinks().get(0).getId());
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }

            for (ItemLink il : savedItem.getItemLinks()) {
                if (PropertyValidator.isValid(il) && PropertyValidator.isValid(il.getId()) && il.getId().equals(item.getItemLinks().get(0).getId())) {
                    linktodel = il;
                    break;
                }
            }

            if (linktodel != null) {

                notificationService.startNotificationThread(linktodel, linktodel, "dependency_delete_template", false, "");

                String tid = savedItem.getTfsId();
                List<ItemJiraDependency> linkedAlmLinks = null;

                if (PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getAlmConfigurations())) {
                    linkedAlmLinks = JiraUtils.removeLink(linktodel, savedItem, item.getItemLinks().get(0).isRemoveAlmLink());
                } else if (PropertyValidator.isValid(savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations())) {
                    linkedAlmLinks = removeLink(linktodel, item, savedItem);
                }
                itemLinkRepository.delete(linktodel);
                savedItem.setMetaMap(item.getMetaMap());
                savedItem.getItemLinks().remove(linktodel);
                savedItem.putLastUpdatedValue(Item.Actions.itemLinkRemoved.name(), linktodel);
                itemRepository.save(savedItem);

                responseJson.put("success", true);
                responseJson.put("linkId", linktodel.getId());
                responseJson.put("item", DragDropItemView.from(savedItem));
                responseJson.put("linkedAlmLinks", linkedAlmLinks);
                return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
            }
        } catch (Exception ex) {
            LOGGER.error(StringUtils.getTraceString(ex));
        }
        responseJson.put("success", false);
        return new ResponseEntity<Object>(responseJson, HttpStatus.NO_CONTENT);
    }

    private List<ItemJiraDependency> removeLink(ItemLink linktodel, Item item, Item savedItem) {
        String savedItemTfsId = savedItem.getTfsId();
        List<ItemJiraDependency> linkedAlmLinks = null;
        if (PropertyValidator.isValid(linktodel.getAlmLinkId())) {
            HashMap<String, Object> linkedMap = almSyncService.deleteKendisAndAlmLink(linktodel, savedItem, linktodel.getTargetUserStoryId() != null ? linktodel.getTargetUserStoryId() : linktodel.getTargetFeatureId());
            if (PropertyValidator.isValid(linkedMap) && PropertyValidator.isValid(linkedMap.get("jiraDependencies"))) {
                linkedAlmLinks = (List<ItemJiraDependency>) linkedMap.get("jiraDependencies");
            }
            if (item.getItemLinks().get(0).isRemoveAlmLink()) {
                final String targetFeatureId = linktodel.getTargetUserStoryId() != null ? linktodel.getTargetUserStoryId() : linktodel.getTargetFeatureId();
                final AlmAccount almAccount = savedItem.getSessionBoards().get(0).getSession().getTfsAlmConfigurations().getAlmAccount();
                new Thread(new Runnable() {
                    public void run() {
                        Item childItem = itemRepository.findById(targetFeatureId);

                        if (PropertyValidator.isValid(childItem)) {
                            try {
                                tfSservice.removeRelationInTFS(savedItemTfsId, childItem.getTfsId(), almAccount);
                            } catch (Exception e) {
                                LOGGER.error(StringUtils.getTraceString((e)));
                            }
                        }
                    }
                }).start();
            }
        }
        return linkedAlmLinks;
    }

    @RequestMapping(value = "/check/teamcontainer")
    public ResponseEntity<Object> checkTeamContainer(@RequestBody final String requestBody) {
        Gson g = new Gson();
        Map<String, Object> responseJson = new HashMap<String, Object>();
        String Id;
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        HashMap<String, Object> requestMap = g.fromJson(requestBody, T.getType());

        // Target Validation
        String targetTeamContainerJson = (String) requestMap.get("TteamContainer");
        if (targetTeamContainerJson != null) {
            Id = (String) requestMap.get("TteamContainerId");
            ObjectMapper map = new ObjectMapper();
            List<TeamContainer> teamContainer = null;
            try {
                teamContainer = map.readValue(targetTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
            } catch (IOException e) {
                System.out.println(e);
            }
            TeamContainer oldTeamContainer = teamContainerRepository.findOne(Id);

            responseJson.put("targetNotPresent", true);
            if (PropertyValidator.isValid(teamContainer)) {
                teamContainer.forEach(tC -> {
                    if (tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId()) && tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
                        responseJson.put("targetNotPresent", false);
                    }
                });
            }
        }

        // Source Validation
        String sourceTeamContainerJson = (String) requestMap.get("SteamContainer");
        if (sourceTeamContainerJson != null) {
            Id = (String) requestMap.get("SteamContainerId");
            ObjectMapper map = new ObjectMapper();
            List<TeamContainer> teamContainer = null;
            try {
                teamContainer = map.readValue(sourceTeamContainerJson, map.getTypeFactory().constructCollectionType(List.class, TeamContainer.class));
            } catch (IOException e) {
                System.out.println(e);
            }
            TeamContainer oldTeamContainer = teamContainerRepository.findOne(Id);

            responseJson.put("sourceNotPresent", true);
            if (PropertyValidator.isValid(teamContainer)) {
                teamContainer.forEach(tC -> {
                    if (tC.getContainer().getId().equals(oldTeamContainer.getContainer().getId()) && tC.getTeam().getId().equals(oldTeamContainer.getTeam().getId())) {
                        responseJson.put("sourceNotPresent", false);
                    }
                });
            }
        }

        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    @RequestMapping(value = "/update/links")
    public @ResponseBody
    ResponseEntity<Object> updateLinks(@RequestBody final String requestBody) {
        Gson g = new Gson();
        TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
        };
        HashMap<String, Object> requestMap = g.fromJson(requestBody, T.getType());
        String itemJson = (String) requestMap.get("item");
        String syncId = (String) requestMap.get("syncId");
        String boardId = (String) requestMap.get("boardId");
        HashMap<String, Object> response = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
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
        ItemLink itemLinkToUpdate = item.getItemLinks().get(0);

        ItemLink savedLink = itemLinkRepository.findOne(itemLinkToUpdate.getId());

        String st1 = "";
        String st2 = "";
        if (PropertyValidator.isValid(savedLink.getWfStatus()) && PropertyValidator.isValid(itemLinkToUpdate.getWfStatus())) {
            st1 = savedLink.getWfStatus().getId();
            st2 = itemLinkToUpdate.getWfStatus().getId();
        } else {
            st1 = itemLinkToUpdate.getWfStatus().getCategory();
            if (savedLink.getStatus().equals("Resolved")) {
                st2 = "Done";
            } else {
                st2 = "ToDo";
            }
        }

        Map<String, Object> resultMap = new HashMap<>();
        if (!st1.equals(st2)) {
            if (itemLinkToUpdate.getWfStatus().getCategory().equals("Done")) {
                itemLinkToUpdate.setIsManuallyResolved(true);
                itemLinkToUpdate.setResolvedOn(new Date());
            } else {
                itemLinkToUpdate.setResolvedOn(null);
            }
            notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_statuschange_template", false, "");
        }

        if (((itemLinkToUpdate.getResponsible() != null) || (savedLink.getResponsible() != null))
                && ((itemLinkToUpdate.getResponsible() == null) || (savedLink.getResponsible() == null) || !(itemLinkToUpdate.getResponsible().getId().equals(savedLink.getResponsible().getId())))) {
            notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_responsible_template", false, "");
            if (PropertyValidator.isValid(savedLink.getResponsible())) {
                notificationService.startNotificationThread(itemLinkToUpdate, savedLink, "dependency_old_responsible_template", true, "");

            }
        }

        itemLinkToUpdate.setWatcherList(savedLink.getWatcherList());

        if (PropertyValidator.isValid(itemLinkToUpdate.getAlmLinkId())) {
            List<ItemJiraDependency> linkedAlmLinks = (List<ItemJiraDependency>) almSyncService.syncKendisAndAlmLink(itemLinkToUpdate);
            response.put("linkedAlmLinks", linkedAlmLinks);
        }

        itemLinkRepository.save(itemLinkToUpdate);


        Item itemToUpdate = itemRepository.findOne(item.getId());
        response.put("link", itemLinkToUpdate);
        itemToUpdate.putLastUpdatedValue(Item.Actions.itemLinks.name(), itemToUpdate.getItemLinks());
        itemRepository.save(itemToUpdate);
        itemToUpdate.setSessionBoards(itemToUpdate.getSessionBoards());
        response.put("item", itemToUpdate);


        HashMap<String, Object> metaMapObject = new HashMap<String, Object>();
        metaMapObject.put("type", "Links");
        metaMapObject.put("event", "UpdateLink");
        metaMapObject.put("boardId", boardId);
        metaMapObject.put("syncId", syncId);
        metaMapObject.put("link", itemLinkToUpdate);
        metaMapObject.put("item", itemToUpdate);

        final Gson gsonExclusive = new GsonBuilder()
                .addSerializationExclusionStrategy(new PushInclusionStrategy())
                .addDeserializationExclusionStrategy(new PushInclusionStrategy())
                .create();
        String metaMap = gsonExclusive.toJson(metaMapObject);
        JSONObject pushJson = new JSONObject();
        try {
            pushJson.put("type", "Links");
            pushJson.put("event", "UpdateLink");

            pushJson.put("metaMap", metaMap);
            PushSender.sendMsg(pushJson.toString());

        } catch (JSONException e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }

        return new ResponseEntity<Object>(response, HttpStatus.OK);
    }

    @RequestMapping(value = "/save/links")
    public @ResponseBody
    ResponseEntity<Object> saveLinks(@RequestBody final String requestBody) {
        Map<String, Object> response;
        try {
            response = piService.saveLinks(requestBody);
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        } catch (Exception ex) {
            LOGGER.debug(StringUtils.getTraceString(ex));
        }
        return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);

    }

	@RequestMapping(value = "/search/activities", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getActvities(HttpServletRequest request,@RequestBody String requestPayload) {
		Gson g = new Gson();
		TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>(){};
		HashMap<String,Object> reqbody = g.fromJson(requestPayload, T.getType());
		if(request.getParameter("page")!= null)
			reqbody.put("page", request.getParameter("page"));
		else
			reqbody.put("page",0);
		reqbody.put("activies",planService.getActivitiesByTeamAndSprint((String)reqbody.get("searchString"),(String)reqbody.get("boardId"),(String)reqbody.get("teamId"), (String)reqbody.get("sprintId"),(Boolean)reqbody.get("isWebhook"),(Boolean)reqbody.get("isFreshen"),request.getParameter("page")));
		return new ResponseEntity<Object>(reqbody,HttpStatus.OK);
	}

	@RequestMapping(value = "/get-itemlink-history/{itemlinkId}/{zoneOffset}", method=RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getItemLinkHistory(@PathVariable("itemlinkId") String itemlinkId, @PathVariable String zoneOffset) {
		List<String> historyList = getItemLinkHistoryList(itemlinkId, zoneOffset, false);
		return new ResponseEntity<Object>(historyList, HttpStatus.OK);
	}

	public List<String> getItemLinkHistoryList(String itemlinkId, String zoneOffset, Boolean forEmail) {

		List<String> historyList = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();

		List<ItemLog> itemList = itemLogRepository.findByItemIdAndItemTypeOrderByCreatedOnAsc(itemlinkId, "ItemLink");

		HashMap<String, Boolean> validFieldsMap = new HashMap<String, Boolean>();
		validFieldsMap.put("type", true);
		validFieldsMap.put("title", true);
		validFieldsMap.put("status", true);
		validFieldsMap.put("wfStatus", true);
		validFieldsMap.put("responsible", true);
		validFieldsMap.put("dueDate", true);
		validFieldsMap.put("raisedOn", true);
		validFieldsMap.put("reporter", true);
		validFieldsMap.put("description", true);
		
		HashMap<String, String> nameForFeilds = new HashMap<String, String>();
		nameForFeilds.put("type","Type");
		nameForFeilds.put("title","Title");
		nameForFeilds.put("status","Status");
		nameForFeilds.put("wfStatus","Statue");
		nameForFeilds.put("responsible","Responsible");
		nameForFeilds.put("dueDate","Target Resolution Date");
		nameForFeilds.put("raisedOn","Raised On");
		nameForFeilds.put("reporter","Reporter");
		nameForFeilds.put("description","Description");
		
		HashMap<String, ArrayList<String>> previousValueMap= new HashMap<String, ArrayList<String>>();

		for (ItemLog item : itemList) {
			boolean anyActivity = false;
			String historyString = "";
			String jsonChanges = item.getChanges();
			if (jsonChanges !=null && !jsonChanges.equals("{}")) {				

				Calendar cal = Calendar.getInstance();
				cal.setTime(item.getCreatedOn());
				cal.add(Calendar.MINUTE, Integer.parseInt(zoneOffset));
				DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd hh:mm a");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate=dateFormat.format(cal.getTime());
				String eventType = item.getEventType().substring(0, 1).toUpperCase() + item.getEventType().substring(1).toLowerCase();
				if(!forEmail) {
					historyString+="<div class='nm-dt'> "+org.apache.commons.lang.StringEscapeUtils.escapeHtml(eventType)+" by <span class='by'>"+org.apache.commons.lang.StringEscapeUtils.escapeHtml(org.apache.commons.lang.StringUtils.capitalize(item.getActivityBy()))+"</span> on "+strDate+"</div>";
				}
				ArrayList<String> historyLogs = new ArrayList<String>();
				try {
					Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
					System.err.println(map);					
					Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
					boolean isFirstMapIter = true;
					ArrayList<Integer> statusLogIndex = new ArrayList<Integer>();
					while (iterator.hasNext()) {
						@SuppressWarnings("rawtypes")
						Entry pair = iterator.next();
						if(validFieldsMap.get(pair.getKey())==null)
							continue;
						anyActivity = true;
						String historyChange = " <div class='line prow '> ";	
						if(forEmail) {
							historyChange+="&#8226;    ";
						}
						historyChange+=nameForFeilds.get(pair.getKey());
						if(pair.getKey().equals("status") || pair.getKey().equals("wfStatus") || pair.getKey().equals("responsible") || pair.getKey().equals("reporter")) {
							String result = getLastHistory1(historyChange,pair,historyLogs, eventType,previousValueMap,statusLogIndex);
							if(result == null) {
								continue;
							} else {
								historyChange = result;
							}
						} else {
							String value=(String)pair.getValue();
							if(pair.getKey().equals("dueDate")) {
								String pattern = "MMM d, yyyy H:mm:ss a";
								SimpleDateFormat formatter = new SimpleDateFormat(pattern);
								Date parsedDate = null;
						        try {
						            parsedDate = formatter.parse(value);		            
						        }
						        catch (ParseException p) {
						        }	
						        String inputFormat = "d MMM yyyy";
						        formatter = new SimpleDateFormat(inputFormat);
						        value = formatter.format(parsedDate);
							} else if(pair.getKey().equals("raisedOn")) {
								String pattern = "MMM d, yyyy H:mm:ss a";
								SimpleDateFormat formatter = new SimpleDateFormat(pattern);
								Date parsedDate = null;
						        try {
						            parsedDate = formatter.parse(value);		            
						        }
						        catch (ParseException p) {
						        }	
						        String inputFormat = "d MMM yyyy";
						        formatter = new SimpleDateFormat(inputFormat);
						        value = formatter.format(parsedDate);
							}
							historyChange+="<span class='b'> changed to \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(value)+"\"</span>";
						}
						historyChange +=" </div> ";
						historyLogs.add(historyChange);										
					}
				} catch (IOException e) {
					
				}
					
				for (String log : historyLogs) {
					historyString+= log ; 
				}
				
				if(anyActivity) {
					historyList.add(historyString);
				}
				
				if(forEmail) {
					break;
				}
			}

		}// outer for loop
		return historyList;
	}

	// status and wfStatus share a single log line per change set; statusLogIndex holds its position
	private String getLastHistory1(String historyChange, Entry mapPair,ArrayList<String> historyLogs, String eventType,HashMap<String, ArrayList<String>> previousValueMap, ArrayList<Integer> statusLogIndex) {
		String key = (String)mapPair.getKey();
		String value = "";
		if(key.equals("status")) {
			value = (String) mapPair.getValue();
		} else {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<Object, Object> objectMap = (Map<Object, Object>) mapPair.getValue();
			value = getObjectTitle(key, objectMap);
		}
		value = org.apache.commons.lang.StringEscapeUtils.escapeHtml(value);
		String finalString = " changed ";
		if(eventType.equals("Created")) {
			finalString += "to \""+ value +"\"";
			ArrayList<String> previousValues = previousValueMap.get(key);
			if(previousValues==null) {
				previousValues = new ArrayList<String>();
				previousValueMap.put(key, previousValues);
			}
			previousValues.add(value);
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size() == 0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				} else if(key.equals("wfStatus")) {
					historyChange+=finalString;
					historyChange +=" </div> ";
					historyLogs.set(statusLogIndex.get(statusLogIndex.size() -1), historyChange);
					return null;
				}
			} else {
				
				historyChange+=finalString;
			}
		} else {
			if(key.equals("wfStatus")) {
				ArrayList<String> previousValues = previousValueMap.get(key);
				if(previousValues==null) {
					previousValues = new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \"" + previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				} else {
					ArrayList<String> previousValuesStatus = previousValueMap.get("status");
	                if(previousValuesStatus != null && previousValuesStatus.size()>0) {
	                    finalString+="from \"" + previousValuesStatus.get(previousValuesStatus.size()-1)+"\"";
	                    finalString+=" to \""+value+"\"";
	                } else {
	                    finalString+="to \""+value+"\"";
	                }
				}
				previousValues.add(value);
			} else {
				ArrayList<String> previousValues = previousValueMap.get(key);
				if(previousValues==null) {
					previousValues = new ArrayList<String>();
					previousValueMap.put(key, previousValues);
				}
				if(previousValues.size()>0) {
					finalString+="from \"" + previousValues.get(previousValues.size()-1)+"\"";
					finalString+=" to \""+value+"\"";
				} else {
					finalString+="to \""+value+"\"";
				}
			}
			if(key.equals("status") || key.equals("wfStatus")) {
				if(statusLogIndex.size() == 0) {
					historyChange+=finalString;
					statusLogIndex.add(historyLogs.size());
				} else {
					return null;
				}
			} else {
				historyChange+=finalString;
			}
		}
		
        return historyChange;
	}

	private String getLastHistory(Entry mapPair, List<ItemLog> itemList, ItemLog item) {
		String oldId = "";
		String oldTitle = "";
		String history =" changed ";
		String lastStatus = "";
		String type = (String) mapPair.getKey();
		ObjectMapper mapper = new ObjectMapper();
		boolean startCheck = false;
		boolean breakLoop = false;
		for(ItemLog itemLog : itemList) {
			if(breakLoop) {
				break;
			}
			if (itemLog.getId().equals(item.getId())) {
				startCheck = true;
				continue;
			}
			if (startCheck) {
				String jsonChanges = itemLog.getChanges();
				if (jsonChanges != null) {
					try {
						Map<String, String> map = mapper.readValue(jsonChanges, Map.class);
						Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
						while (iterator.hasNext()) {
							@SuppressWarnings("rawtypes")
							Entry pair = iterator.next();
							if (pair.getKey().equals(type)) {
								if (type.equals("responsible") || type.equals("reporter")) {
									@SuppressWarnings("unchecked")
									Map<Object, Object> map2 = (Map<Object, Object>) pair.getValue();
									history+="from \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
									breakLoop = true;
									break;
								} else {
									String value = (String) pair.getValue();
									history += "from \"" + org.apache.commons.lang.StringEscapeUtils.escapeHtml(value) + "\"";
									breakLoop = true;
									break;
								}
								
							}					
								

						}
					} catch (IOException e) {
						LOGGER.error(StringUtils.getTraceString(e));
					}
				}
			}
		}
		
		if(type.equals("responsible") || type.equals("reporter") || type.equals("wfStatus")) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map2 = (Map<Object, Object>) mapPair.getValue();
			history+=" to \""+org.apache.commons.lang.StringEscapeUtils.escapeHtml(getObjectTitle(type,map2))+"\"";
		} else {
			String value = (String) mapPair.getValue();
			history += " to \"" + org.apache.commons.lang.StringEscapeUtils.escapeHtml(value) + "\"";	
		}
		
		return history;
	}

	private String getObjectTitle(String type,Map<Object, Object> map) {
		if(type.equals("responsible") || type.equals("reporter")) {
			String id = (String) map.get("id");
			User responsible = userRepository.findOne(id);
			if(responsible!=null) {
				return responsible.getFullName();
			}
		}
		if(type.equals("wfStatus")) {
			String id = (String) map.get("id");
			Status status = statusRepository.findOne(id);
			if(status!=null) {
				return status.getTitle();
			}
		}
		return null;
	}

	@RequestMapping("/update-autoUpdateEnabledStates")
	public ResponseEntity<Object> updateAutoUpdateEnabledStates(@RequestBody Session request){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		Session session = sessionRepository.findOne(request.getId());
		if(PropertyValidator.isValid(session)) {
			session.setAutoUpdateEnabledStates(request.getAutoUpdateEnabledStates());
			sessionRepository.save(session);
			responseJson.put("success", true);
			responseJson.put("session", session);
		} else {
			responseJson.put("success", false);
		}
		return new ResponseEntity<Object>(responseJson,HttpStatus.OK);
	}

	@RequestMapping("/basic/save")
	public ResponseEntity<Object> saveBasicSettings(@RequestBody HashMap<String, Object> request) {
		String sessionStr = (String) request.get("session");
		String metaMap = (String) request.get("metaMap");
		String piSessionId = (String) request.get("piSessionId");
		String teamSprintDependencyLimitStr = (String) request.get("teamSprintDependencyLimit");
		String mappingsStr = null;
		List<FieldMapping> mappings = null;
		if (request.containsKey("mappings")) {
			mappingsStr = (String) request.get("mappings");
		}
		ObjectMapper mapper = new ObjectMapper();
		List<TeamSprintDependencyLimit> TeamSprintDependencyLimitList = null;
		try {
			Session session = mapper.readValue(sessionStr, Session.class);
			if (mappingsStr != null) {
				mappings = mapper.readValue(mappingsStr, new TypeReference<List<FieldMapping>>() {
				});
			}
			Session savedSession = sessionRepository.findOne(session.getId());
			savedSession.setTitle(session.getTitle());
			savedSession.setPrefix(session.getPrefix());
			savedSession.setPrefixColor(session.getPrefixColor());
			savedSession.setAiDescription(session.getAiDescription());
			savedSession.setParentItem(session.getParentItem());
			savedSession.setChildItem(session.getChildItem());
			savedSession.setParentItems(session.getParentItems());
			savedSession.setChildItems(session.getChildItems());
			savedSession.setSprintLabel(session.getSprintLabel());
			savedSession.setSprintsLabel(session.getSprintsLabel());
			savedSession.setTeamLabel(session.getTeamLabel());
			savedSession.setTeamsLabel(session.getTeamsLabel());
			savedSession.setParentItemColor(session.getParentItemColor());
			savedSession.setChildItemColor(session.getChildItemColor());
			savedSession.setParentItemTextColor(session.getParentItemTextColor());
			savedSession.setChildItemTextColor(session.getChildItemTextColor());
			savedSession.setJiraBaseURL(session.getJiraBaseURL());
			savedSession.setStartDate(session.getStartDate());
			savedSession.setEndDate(session.getEndDate());
			savedSession.setPlanningStartDate(session.getPlanningStartDate());
			savedSession.setPlanningEndDate(session.getPlanningEndDate());
			savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setTeamFieldEnable(session.getTeamFieldEnable());
			savedSession.setTeamFieldTeamName(session.getTeamFieldTeamName());
			savedSession.setTeamFieldTeamRefrence(session.getTeamFieldTeamRefrence());
			savedSession.setItemParent(session.getItemParent());
			savedSession.setJiraDependencyEnabled(session.getJiraDependencyEnabled());
			savedSession.setJiraFeatureParentEnabled(session.getJiraFeatureParentEnabled());
			savedSession.setJiraFeatureParentIssueType(session.getJiraFeatureParentIssueType());
			savedSession.setJiraFeatureParentLinkType(session.getJiraFeatureParentLinkType());
			savedSession.setAreaPathDisabled(session.getAreaPathDisabled());
			savedSession.setJiraLinkTypes(session.getJiraLinkTypes());
			savedSession.setItemLinkStatusDependentOn(session.getItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfItemReOpen(session.getReOpenDependencyIfItemReOpen());
			savedSession.setSubItemLinkStatusDependentOn(session.getSubItemLinkStatusDependentOn());
			savedSession.setReOpenDependencyIfSubItemReOpen(session.getReOpenDependencyIfSubItemReOpen());
			savedSession.setDependencyReceiveLimit(session.getDependencyReceiveLimit());
			savedSession.setReadOnlyWithOutALMProfile(session.getReadOnlyWithOutALMProfile());
			savedSession.setWsjfEnabled(session.getWsjfEnabled());
			savedSession.setHidePiJourney(session.getHidePiJourney());
			savedSession.setwsjfAlmEnabled(session.getwsjfAlmEnabled());
			savedSession.setWsjfKendisEnabled(session.getWsjfKendisEnabled());
	        savedSession.setwsjfAlmFieldKey(session.getwsjfAlmFieldKey());
	        savedSession.setSetWsjfAlmFieldForAllProjects(session.getSetWsjfAlmFieldForAllProjects());
	        savedSession.setStartDateAction(session.getStartDateAction());
			savedSession.setLineArrowDirection(session.getLineArrowDirection());
			savedSession.setReverseDependencyDirection(session.getReverseDependencyDirection());
			savedSession.setWsjfWithMappingEnabled(session.getWsjfWithMappingEnabled());

			// objectives
			savedSession.setKendisOnlyLayout(session.getKendisOnlyLayout());
			savedSession.setObjectiveLayout(session.getObjectiveLayout());
			savedSession.setKrLayout(session.getKrLayout());
			savedSession.setKendisOnlyCreateEnabled(session.getKendisOnlyCreateEnabled());
			savedSession.setRemoveEmptyItems(session.getRemoveEmptyItems());
			
			// buckets
			savedSession.setBucketEnabled(session.getBucketEnabled());
			savedSession.setBuckets(session.getBuckets());
			
			//setting up the link type enable disable kendis
			savedSession.setKendisLinkTypeDisabled(session.getKendisLinkTypeDisabled());
			savedSession.setHideMilestonesBar(session.getHideMilestonesBar());
			savedSession.setMilestoneWidgetHeader(session.getMilestoneWidgetHeader());
			
			if (session.getParentCardFields() != null) {
				savedSession.setParentCardFields(session.getParentCardFields());
			}
			if (session.getChildCardFields() != null) {
				savedSession.setChildCardFields(session.getChildCardFields());
			}

			if (session.getItemWorkFlow() != null) {
				savedSession.setItemWorkFlow(session.getItemWorkFlow());
			}
			if (session.getSubItemWorkFlow() != null) {
				savedSession.setSubItemWorkFlow(session.getSubItemWorkFlow());
			}
			if (session.getDependencyWorkFlow() != null) {
				savedSession.setDependencyWorkFlow(session.getDependencyWorkFlow());
			}
			if (session.getObjectiveGroupWorkFlowId() != null) {
				savedSession.setObjectiveGroupWorkFlowId(session.getObjectiveGroupWorkFlowId());
			}
			if (session.getObjectiveWorkFlowId() != null) {
				savedSession.setObjectiveWorkFlowId(session.getObjectiveWorkFlowId());
			}
			if (session.getObjectiveKrWorkFlowId() != null) {
				savedSession.setObjectiveKrWorkFlowId(session.getObjectiveKrWorkFlowId());
			}
			if(PropertyValidator.isValid(savedSession.getSetWsjfAlmFieldForAllProjects()) && savedSession.getSetWsjfAlmFieldForAllProjects()) {
				String tfsProjectIds = (String) request.get("tfsProjectIds");
				setWsjfFieldForTfsProjects(tfsProjectIds, savedSession);
			}
			
			aLMSyncService.createScoreCard(session, savedSession);

			if (mappings != null) {
				aLMSyncService.saveMappings(session, mappings);
			}
			sessionRepository.save(savedSession);
			customRepositoryImpl.addItemsAsBuckets(savedSession);
			if (teamSprintDependencyLimitStr != null) {
				TeamSprintDependencyLimitList = mapper.readValue(teamSprintDependencyLimitStr, mapper.getTypeFactory()
						.constructCollectionType(List.class, TeamSprintDependencyLimit.class));
				TeamSprintDependencyLimitList = teamSprintDependencyLimitRepository
						.save(TeamSprintDependencyLimitList);
			}

			AuditLog auditLogObject = new AuditLog(piSessionId, "BOARD_ADD_DEL");
			auditLogRepository.save(auditLogObject);

			JSONObject pushJson = new JSONObject();
			try {
				pushJson.put("isTFS", true);
				pushJson.put("metaMap", metaMap);
				PushSender.sendMsg(pushJson.toString());
			} catch (JSONException e) {
				LOGGER.error(StringUtils.getTraceString(e));

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setWsjfFieldForTfsProjects(String tfsProjectIds, Session savedSession) {
		ArrayList<String> tfsProjectIdsList = new ArrayList<>(Arrays.asList(tfsProjectIds.split(",")));
		List<TFSProject> tfsProject = (List<TFSProject>) tfsProjectRepository.findAll(tfsProjectIdsList);
		tfsProject.forEach(project -> {
			project.setWsjfAlmField(savedSession.getwsjfAlmFieldKey());
        });
		tfsProjectRepository.save(tfsProject);
	}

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

			if (payload.containsKey("workSpace")) {
				String workSpaceId = (String) payload.get("workSpace");
				team.setWorkSpaces(new ArrayList<WorkSpace>());
				WorkSpace workspace = new WorkSpace();
				workspace.setId(workSpaceId);
				team.getWorkSpaces().add(workspace);
			}
			Team savedTeam = null;
			if (PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				savedTeam.setWorkSpaces(team.getWorkSpaces());
				savedTeam = teamRepository.save(savedTeam);
				responseJson.put("newTeam", false);
			} else {
				// Get workspace ID from team's workspaces if available
				if (team.getWorkSpaces() != null && !team.getWorkSpaces().isEmpty()) {
					String workspaceId = team.getWorkSpaces().get(0).getId();
					
					// Check if a team with the same name already exists (case-insensitive)
					Team existingTeam = teamRepository.findByTitleIgnoreCase(team.getTitle());
					
					if (existingTeam != null) {
						LOGGER.warn("Attempt to create duplicate team '{}' in workspace '{}'", team.getTitle(), workspaceId);
						responseJson.put("success", false);
						responseJson.put("error", "TEAM_NAME_EXISTS");
						responseJson.put("message", "A team with the name '" + team.getTitle() + "' already exists.");
						return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
					}
				}
				
				savedTeam = teamRepository.save(team);
				responseJson.put("newTeam", true);
			}

			if (PropertyValidator.isValid(sessionBoardId)) {
				SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
				List<Team> teams = sessionBoard.getTeams();
				if (!PropertyValidator.isValid(teams)) {
					teams = new ArrayList<Team>();
				}

				for (Team t : teams) {
					if (t.getId().equals(savedTeam.getId())) {
						responseJson.put("success", false);
						responseJson.put("reason", "AlreadyExist");
						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
					}
				}

				teams.add(savedTeam);
				sessionBoard.setTeams(teams);
				if (PropertyValidator.isValid(sessionBoard.getTeamSequence())) {
					sessionBoard.setTeamSequence(ArrayUtils.add(sessionBoard.getTeamSequence(),
							sessionBoard.getTeamSequence().length, savedTeam.getId()));
				} else {
					String[] teamSequence = new String[1];
					teamSequence[0] = savedTeam.getId();
					sessionBoard.setTeamSequence(teamSequence);
				}
				almSyncService.updateTeamSprintDependencyOnAddTeam(sessionBoard, savedTeam);
				sessionBoardRepository.save(sessionBoard);
				responseJson.put("teamSequence", sessionBoard.getTeamSequence());
			}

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
			AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_ADD", null);
			auditLogObject.setEventText("Team " + savedTeam.getTitle() + " added");
			auditLogRepository.save(auditLogObject);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/team/save")
	public ResponseEntity<Object> saveTeam(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		String teamStr = (String) payload.get("team");
		String metaMap = (String) payload.get("metaMap");
		try {
			ObjectMapper mapper = new ObjectMapper();
			Team team = mapper.readValue(teamStr, Team.class);
			Team savedTeam = null;
			if (PropertyValidator.isValid(team) && PropertyValidator.isValid(team.getId())) {
				savedTeam = teamRepository.findOne(team.getId());
				boolean titleUpdated = false;
				if (PropertyValidator.isValid(team.getTitle()) && !team.getTitle().equals(savedTeam.getTitle())) {
					savedTeam.setTitle(team.getTitle());
					titleUpdated = true;
				}

				if (PropertyValidator.isValid(team.getLabel())) {
					savedTeam.setLabel(team.getLabel());
				}

				if (PropertyValidator.isValid(team.getColor())) {
					savedTeam.setColor(team.getColor());
				}
				savedTeam.setWorkSpaces(team.getWorkSpaces());
				if (PropertyValidator.isValid(team.getSequence())) {
					savedTeam.setSequence(team.getSequence());
				}
				savedTeam = teamRepository.save(savedTeam);
				boolean titleUpdatedFlag = titleUpdated;

				// update the team title in the risk documents for which this team gets impacted
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (titleUpdatedFlag) {
							List<Risk> riskLinkToBeUpdated = riskRepository.findByBoardTeamsTeamId(team.getId());
							if (PropertyValidator.isValid(riskLinkToBeUpdated)) {
								for (Risk risk : riskLinkToBeUpdated) {
									List<BoardTeam> boardTeams = risk.getBoardTeams();
									if (boardTeams != null) {
										for (BoardTeam bT : boardTeams) {
											if (bT.getTeamId().equalsIgnoreCase(team.getId())) {
												bT.setTeamTitle(team.getTitle());
											}
										}
									}
								}
								riskRepository.save(riskLinkToBeUpdated);
							}
						}
					}
				}).start();

			}

			if (PropertyValidator.isValid(savedTeam)) {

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
	 * Bulk create or fetch existing teams
	 * Checks if teams already exist by title and creates new ones if they don't exist
	 */
	@RequestMapping(value="/teams/bulk-create", method=RequestMethod.POST)
	public ResponseEntity<Object> bulkCreateTeams(@RequestBody HashMap<String, Object> payload) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> teamsData = (List<HashMap<String, Object>>) payload.get("teams");
			
			if (!PropertyValidator.isValid(teamsData)) {
				responseJson.put("success", false);
				responseJson.put("message", "Teams data is required");
				return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
			}

			// Validate for duplicate team titles in the input data
			List<String> teamTitles = new ArrayList<>();
			for (HashMap<String, Object> teamData : teamsData) {
				String title = (String) teamData.get("title");
				if (teamTitles.contains(title)) {
					responseJson.put("success", false);
					responseJson.put("error", "TEAM_NAME_EXISTS");
					responseJson.put("message", "A team with the name '" + title + "' already exists in your selection");
					return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
				}
				// Add the title to the list for validation
				teamTitles.add(title);
			}

			List<String> teamsTfsIds = new ArrayList<>();
			for (HashMap<String, Object> teamData : teamsData) {
				String tfsId = (String) teamData.get("tfsId");
				if (PropertyValidator.isValid(tfsId)) {
					teamsTfsIds.add(tfsId);
				}
			}

			List<Team> teamsToSave = new ArrayList<>();

			for (HashMap<String, Object> teamData : teamsData) {
				String tfsId = (String) teamData.get("tfsId");
				String title = (String) teamData.get("title");
				String color = (String) teamData.get("color");
				String label = (String) teamData.get("label");
				String tfsProjectId = (String) teamData.get("tfsProjectId");
				String workSpace = (String) teamData.get("workSpace");

				// Case-insensitive lookup of an existing team with the same title
				Team existingTeamWithTitle = teamRepository.findByTitleIgnoreCase(title);

				Team team = null;
				if (existingTeamWithTitle != null) {
					team = existingTeamWithTitle;
					team.setAlreadyCreated(Boolean.TRUE);
				} else {
					if (team == null) {
						team = new Team();
					}
					team.setTitle(title);
					team.setLabel(label);
					team.setColor(color);
				}
				
				team.setTfsId(tfsId);
				team.setTfsProjectId(tfsProjectId);
				if (teamData.containsKey("workSpace")) {
					if (team.getWorkSpaces() == null) {
						team.setWorkSpaces(new ArrayList<>());
					}
					WorkSpace existing = team.getWorkSpaces().stream()
							.filter(wo -> wo.getId().equals(workSpace))
							.findAny()
							.orElse(null);
					if (existing == null) {
						WorkSpace ws = new WorkSpace();
						ws.setId(workSpace);
						team.getWorkSpaces().add(ws);	
					}
				}
				teamsToSave.add(team);
			}
			teamsToSave = teamRepository.save(teamsToSave);

			responseJson.put("success", true);
			responseJson.put("teams", teamsToSave);
			
		} catch (Exception e) {
			LOGGER.error("Error in bulkCreateOrFetchTeams: " + StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("message", "Error processing teams: " + e.getMessage());
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

    @RequestMapping("/team/delete")
    public ResponseEntity<Object> deleteTeam(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            final String metaMap = (String) payload.get("metaMap");
            final String teamId = (String) payload.get("teamId");
            final String sessionBoardId = (String) payload.get("sessionBoardId");
            final SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
            int index = sessionBoard.getTeams().indexOf(new Team(teamId));
            Team team = null;
            if(index > -1){
                team = sessionBoard.getTeams().remove(index);
            }
            if (PropertyValidator.isValid(sessionBoardId)) {
                TFSAlmConfigurations configurations = null;
                if(PropertyValidator.isValid(sessionBoard.getSession().getTfsAlmConfigurations())){
                    configurations = sessionBoard.getSession().getTfsAlmConfigurations();
                    final List<TFSTeamMapping> teamMappings = configurations.getTeamMappings();
                    if(PropertyValidator.isValid(teamMappings)){
                        int teamMappingsLength = teamMappings.size();
                        for(int i = 0; i < teamMappingsLength; i++){
                            if(teamMappings.get(i).getKendisTeamId().equals(teamId)){
                                teamMappings.remove(i);
                                break;
                            }
                        }
                        if(teamMappings.size() == 0){
                            configurations.setTeamMappings(null);
                        } else{
                            configurations.setTeamMappings(teamMappings);
                        }

                    }
                }
                teamSprintDependencyLimitRepository.deleteBySessionIdAndTeamId(sessionBoard.getSession().getId(), teamId);
                List<TeamContainer> teamContainersToBeDeleted = teamContainerRepository.findByTeamAndContainerIn(new Team(teamId), sessionBoard.getContainers());
                if (PropertyValidator.isValid(teamContainersToBeDeleted)) {
                    List<Item> items = itemRepository.findByTeamContainersIn(teamContainersToBeDeleted);
                    if (PropertyValidator.isValid(items)) {
                        for (Item item : items) {
                            List<TeamContainer> deletedTCs = new ArrayList<>();
                            for (TeamContainer tc : item.getTeamContainers()) {
                                TeamContainer deletedTC = teamContainersToBeDeleted.stream().filter(lt -> lt.getId().equals(tc.getId())).findAny().orElse(null);
                                if (PropertyValidator.isValid(deletedTC)){
                                    deletedTCs.add(deletedTC);
                                }
                            }
                            item.getTeamContainers().removeAll(deletedTCs);
                        }
                        itemRepository.save(items);
                    }
                    teamContainerRepository.delete(teamContainersToBeDeleted);
                    List<String> teamContainerIds = new ArrayList<>();
                    teamContainersToBeDeleted.forEach(teamContainer -> teamContainerIds.add(teamContainer.getId()));
                    List<ItemLink> itemLinks = itemLinkRepository.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds,teamContainerIds);
                    if (PropertyValidator.isValid(itemLinks)) {
                        items = itemRepository.findByItemLinksIn(itemLinks);
                        if (PropertyValidator.isValid(items)) {
                            for (int i = 0; i < items.size(); i++) {
                                List<ItemLink> savedItemLinks = items.get(i).getItemLinks();
                                List<ItemLink> deletedItemLinks = savedItemLinks;
                                for (int j = 0; j < savedItemLinks.size(); j++) {
                                    int tcIndex = j;
                                    ItemLink it  = itemLinks.stream().filter(lt -> lt.getId().equals(savedItemLinks.get(tcIndex).getId())).findAny().orElse(null);
                                    if (PropertyValidator.isValid(it)){
                                        deletedItemLinks.remove(j);
                                        // the next link has moved into this index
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
                itemSyncMapperRepository.deleteBySessionBoardAndTeam(sessionBoard, new Team(teamId));
                sessionBoard.getTeams().remove(new Team(teamId));
                if (PropertyValidator.isValid(sessionBoard.getTeamSequence()) && ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId) > -1) {
                    sessionBoard.setTeamSequence(ArrayUtils.remove(sessionBoard.getTeamSequence(),ArrayUtils.indexOf(sessionBoard.getTeamSequence(), teamId)));
                }
                if (configurations != null) {
                    tfsAlmConfigurationsRepository.save(configurations);
                }
                List<Risk> riskLinkToBeDeleted = riskRepository.findAll();
                for(Risk risk : riskLinkToBeDeleted){
                    boolean found = false;
                    List<BoardTeam> boardTeams = risk.getBoardTeams();
                    if(boardTeams != null){
                        Iterator<BoardTeam> itr = boardTeams.iterator();
                        while (itr.hasNext()) {
                            BoardTeam bT = itr.next();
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
                responseJson.put("teamSequence",sessionBoard.getTeamSequence());
            }
            piJourneyBoardService.updateTeamBreakoutOnTeamRemove(sessionBoard.getSession().getId(),teamId);

            AuditLog auditLogObject = new AuditLog((String) payload.get("sessionBoardId"), "TEAM_REMOVED",null);
            auditLogObject.setEventText("Team " + team.getTitle() + " removed");
            auditLogRepository.save(auditLogObject);

            responseJson.put("teamId", teamId);
            responseJson.put("success", true);
            JSONObject pushJson = new JSONObject();
            try {
                pushJson.put("isTFS", true);
                pushJson.put("metaMap", metaMap);
                PushSender.sendMsg(pushJson.toString());
            } catch (JSONException e) {
                LOGGER.error(StringUtils.getTraceString(e));
            }
        } catch (Exception e) {
            responseJson.put("error", e);
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Save local team description for any team.
     */
    @RequestMapping(value = "/session-board/team-description", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> saveTeamLocalDescription(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        try {
            return piService.saveTeamLocalDescription(payload);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * Get all team local descriptions for a session board.
     */
    @RequestMapping(value = "/session-board/{sessionBoardId}/team-descriptions", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getTeamLocalDescriptions(@PathVariable("sessionBoardId") String sessionBoardId) {
        try {
            return piService.getTeamLocalDescriptions(sessionBoardId);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            final HashMap<String, Object> response = new HashMap<>();
            response.put("teamLocalDescriptions", new HashMap<>());
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        }
    }

    /**
     * Get local description for a specific team.
     */
    @RequestMapping(value = "/session-board/{sessionBoardId}/team-description/{teamId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> getTeamLocalDescription(@PathVariable("sessionBoardId") String sessionBoardId,
                                                          @PathVariable("teamId") String teamId) {
        try {
            return piService.getTeamLocalDescription(sessionBoardId, teamId);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
            final HashMap<String, Object> response = new HashMap<>();
            response.put("description", "");
            return new ResponseEntity<Object>(response, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/ipsprint/{boardId}/{sprintId}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Object> markIPSprint(@PathVariable("boardId") String boardId, @PathVariable("sprintId") String sprintId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        if (PropertyValidator.isValid(boardId)) {
            SessionBoard board = customRepository.getSessionBoardbyId(boardId);
            board.getContainers().forEach(container1 -> container1.setIsIPSprint(false));
            containerRepository.save(board.getContainers());
            if (PropertyValidator.isValid(sprintId) && !sprintId.equals("undefined")) {
                Container container = board.getContainers().stream().filter(sprint -> sprint.getId().equals(sprintId)).findAny().orElse(null);
                if (PropertyValidator.isValid(container)) {
                    container.setIsIPSprint(true);
                    containerRepository.save(container);
                }
            }
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    private void updatePiBoardOnSprintDateChange(Session session, SessionBoard sessionBoard){
        if(PropertyValidator.isValid(session.isAutoFillStartEndDate()) && session.isAutoFillStartEndDate() == true) {
            Date smallestDate = null;
            Date largestDate = null;
            for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
                Container sprint = sessionBoard.getContainers().get(i);
                if (PropertyValidator.isValid(sprint.getStartDate())) {
                    if (smallestDate == null) {
                        smallestDate = sprint.getStartDate();
                    } else if (sprint.getStartDate().getTime() < smallestDate.getTime()) {
                        smallestDate = sprint.getStartDate();
                    }
                }
                if (PropertyValidator.isValid(sprint.getEndDate())) {
                    if (largestDate == null) {
                        largestDate = sprint.getEndDate();
                    } else if (sprint.getEndDate().getTime() > largestDate.getTime()) {
                        largestDate = sprint.getEndDate();
                    }
                }
            }
            if (PropertyValidator.isValid(smallestDate)) {
                session.setStartDate(smallestDate);
            }
            if (PropertyValidator.isValid(largestDate)) {
                session.setEndDate(largestDate);
            }
        }
    }

    @RequestMapping("/piboardupdatedate")
    public ResponseEntity<Object> updatePiBoardDate(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        try {
            String sessionBoardId = (String) payload.get("sessionBoardId");
            Boolean autoFillStartEndDate = (Boolean)payload.get("autoFillStartEndDate");
            Boolean manualUpdate = (Boolean)payload.get("manualUpdate");
            boolean setAutoFil = false;
            if(autoFillStartEndDate != null){
                setAutoFil = true;
            }
            if(manualUpdate == null){
                manualUpdate = false;
            }
            SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
            Session session = sessionBoard.getSession();
            if(setAutoFil)
            session.setAutoFillStartEndDate(autoFillStartEndDate);

            if(autoFillStartEndDate == null){
                autoFillStartEndDate = false;
            }
            updatePiBoardOnSprintDateChange(session, sessionBoard);
            if (manualUpdate) {
                if (payload.containsKey("startDate")) {
                    String startDateStr = (String) payload.get("startDate");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date startDate = dateFormat.parse(startDateStr);
                    session.setStartDate(startDate);
                }

                if (payload.containsKey("endDate")) {
                    String endDateStr = (String) payload.get("endDate");
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date endDate = dateFormat.parse(endDateStr);
                    session.setEndDate(endDate);
                }
            }
            sessionRepository.save(session);
            responseJson.put("success", true);
            responseJson.put("session", session);
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

    /**
     * this method handles sequence of column of sprint.
     */
    @RequestMapping("/container/savesequence")
    public ResponseEntity<Object> saveContainerSequence(@RequestBody HashMap<String, Object> payload) {
        final HashMap<String, Object> responseJson = new HashMap<>();
        responseJson.put("success", false);
        String containerId = (String) payload.get("containerId");
        String sequenceStr = (String) payload.get("sequence");
        try {
            double sequence = Double.parseDouble(sequenceStr);
            Container container = containerRepository.findById(containerId);
            if (PropertyValidator.isValid(container)) {
                container.setSequence(sequence);
                responseJson.put("success", true);
                container = containerRepository.save(container);
                responseJson.put("container", container);
            }
        } catch (Exception e) {
            LOGGER.error(StringUtils.getTraceString(e));
        }
        return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
    }

	@RequestMapping("/container/save")
	public ResponseEntity<Object> saveContainer(@RequestBody HashMap<String, Object> payload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		responseJson.put("success", false);
		String containerStr = (String) payload.get("container");
		String metaMap = (String) payload.get("metaMap");
		String sessionBoardId = (String) payload.get("sessionBoardId");
		SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
		LOGGER.info("BEFORE Going to save sprint");
		final long currTime = System.currentTimeMillis();
		try {
			if (PropertyValidator.isValid(payload)) {
				ObjectMapper mapper = new ObjectMapper();
				Container container = mapper.readValue(containerStr, Container.class);
				Container savedContainer = null;

				if (PropertyValidator.isValid(container.getId())) {

					savedContainer = containerRepository.findOne(container.getId());

					boolean titleUpdated = false;
					if (PropertyValidator.isValid(container.getTitle())
							&& !container.getTitle().equals(savedContainer.getTitle())) {
						savedContainer.setTitle(container.getTitle());
						titleUpdated = true;
					}


					if (PropertyValidator.isValid(container.getLabel())) {
						savedContainer.setLabel(container.getLabel());
					}
					if (PropertyValidator.isValid(container.getSequence())) {
						savedContainer.setSequence(container.getSequence());
					}

					savedContainer.setStartDate(container.getStartDate());
					savedContainer.setEndDate(container.getEndDate());


					List<Container> sprints = new ArrayList<>();
					if (Boolean.TRUE.equals(sessionBoard.getTzEnabled())) {
						sprints.add(savedContainer);
						sessionBoard.calcSchedulerTime(null, sprints);
					}
					UserContextUtil.getUserContext().getLoggedInUser().getUserName();

					savedContainer = containerRepository.save(savedContainer);
					final boolean titleUpdatedFlag = titleUpdated;

					// Risk sprint titles are updated in the background
					new Thread(new Runnable() {

						@Override
						public void run() {
							long time2 = System.currentTimeMillis();
							LOGGER.info("AFTER save sprint :: " + (time2 - currTime));

							try {

								if (titleUpdatedFlag) {
									long time3 = System.currentTimeMillis();
									LOGGER.info("Going To FETCH Risks ");
									List<Risk> riskLinkToBeUpdated = riskRepository
											.findByBoardSprintsSprintId(container.getId());
									long time5 = System.currentTimeMillis();
									LOGGER.info("AFTER update Risks :: " + (time5 - time3));
									if (PropertyValidator.isValid(riskLinkToBeUpdated)) {

										for (Risk risk : riskLinkToBeUpdated) {
											List<BoardSprints> boardSprint = risk.getBoardSprints();
											if (boardSprint != null)
												for (BoardSprints bS : boardSprint) {
													if (bS.getSessionId().equalsIgnoreCase(sessionBoard.getSession().getId())
															&& bS.getSprintId().equalsIgnoreCase(container.getId())) {
														bS.setSprintTitle(container.getTitle());
													}
												}
										}
										riskRepository.save(riskLinkToBeUpdated);
										long time4 = System.currentTimeMillis();
										LOGGER.info("AFTER update Risks :: " + (time4 - time5));
									}

								}
							} catch (Exception e) {
								LOGGER.error(StringUtils.getTraceString(e));
							}
						}
					}).start();
				} else {
					savedContainer = containerRepository.save(container);
					if (PropertyValidator.isValid(sessionBoardId)) {
						List<Container> containers = sessionBoard.getContainers();
						if (!PropertyValidator.isValid(containers)) {
							containers = new ArrayList<Container>();
						}
						containers.add(savedContainer);
						sessionBoard.setContainers(containers);
						sessionBoardRepository.save(sessionBoard);
						Session session = sessionBoard.getSession();

						almSyncService.updateTeamSprintDependencyOnAddContainer(sessionBoard, savedContainer);

						TFSAlmConfigurations almConfiguration = session.getTfsAlmConfigurations();
						ArrayList<ItemSyncMapper> itemSyncMappers = new ArrayList<>();
						if (PropertyValidator.isValid(almConfiguration)
								&& PropertyValidator.isValid(almConfiguration.getTeamMappings())) {
							for (TFSTeamMapping teamMap : almConfiguration.getTeamMappings()) {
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
						if (PropertyValidator.isValid(itemSyncMappers)) {
							itemSyncMapperRepository.save(itemSyncMappers);
						}

						this.piJourneyBoardService.updateTeamCapacityOnAddSprint(sessionBoard, savedContainer);
					}

					responseJson.put("newContainer", true);
					AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_ADD", null);
					auditLogObject.setEventText("Sprint " + savedContainer.getTitle() + " added");
					auditLogRepository.save(auditLogObject);

				}

				SessionBoard _sessionBoard = sessionBoardRepository.findOne(sessionBoardId);

				updateComingSprintDate(savedContainer, _sessionBoard, responseJson);

				if (PropertyValidator.isValid(savedContainer)) {
					responseJson.put("success", true);
					responseJson.put("data", savedContainer);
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
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	private void updateComingSprintDate(Container savedContainer, SessionBoard sessionBoard,
			HashMap<String, Object> response) throws Exception {
		// shift the sprints following the saved one so they start on the next working day
		if (PropertyValidator.isValid(savedContainer.getStartDate())
				&& PropertyValidator.isValid(savedContainer.getEndDate())
				&& PropertyValidator.isValid(sessionBoard.getContainers())) {
			sessionBoard.getContainers().sort(Comparator.comparing(Container::getSequence));
			Calendar calender = Calendar.getInstance();
			calender.setTime(savedContainer.getEndDate());
			int dayOfWeek = calender.get(Calendar.DAY_OF_WEEK);
			long diff = (savedContainer.getEndDate().getTime() - savedContainer.getStartDate().getTime());
			long daysDifference = (diff / 1000) / 60 / 60 / 24;
			boolean isNextToUpdatedSprint = false;
			Date startDateForNextSprint = savedContainer.getEndDate();
			if (dayOfWeek == 6) { // friday
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 3);
				startDateForNextSprint = calendar.getTime();
			} else if (dayOfWeek == 7) { // saturday
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 2);
				startDateForNextSprint = calendar.getTime();
			} else {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startDateForNextSprint);
				calendar.add(Calendar.DATE, 1);
				startDateForNextSprint = calendar.getTime();
			}
			ArrayList<Container> containersToSave = new ArrayList<Container>();
			for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
				Container currentSprint = sessionBoard.getContainers().get(i);
				if (isNextToUpdatedSprint) {
					currentSprint.setStartDate(startDateForNextSprint);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(startDateForNextSprint);
					calendar.add(Calendar.DATE, (int) daysDifference);
					startDateForNextSprint = calendar.getTime();
					currentSprint.setEndDate(startDateForNextSprint);
					calender = Calendar.getInstance();
					calender.setTime(startDateForNextSprint);
					dayOfWeek = calender.get(Calendar.DAY_OF_WEEK);

					if (dayOfWeek == 6) { // friday
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 3);
						startDateForNextSprint = calendar.getTime();
					} else if (dayOfWeek == 7) { // saturday
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 2);
						startDateForNextSprint = calendar.getTime();
					} else {
						calendar = Calendar.getInstance();
						calendar.setTime(startDateForNextSprint);
						calendar.add(Calendar.DATE, 1);
						startDateForNextSprint = calendar.getTime();
					}
					containersToSave.add(currentSprint);
				}
				if (currentSprint.getId().equals(savedContainer.getId())) {
					isNextToUpdatedSprint = true;
				}
			}
			if (PropertyValidator.isValid(containersToSave)) {
				containerRepository.save(containersToSave);
				response.put("otherContainers", containersToSave);
			}
		}
		// update session date
		Boolean autoFillStartEndDate = sessionBoard.getSession().isAutoFillStartEndDate();
		Session session = sessionBoard.getSession();
		autoFillStartEndDate = autoFillStartEndDate == null ? false : autoFillStartEndDate;
		if (autoFillStartEndDate) {
			if (PropertyValidator.isValid(sessionBoard.getContainers())) {
				Date smallestDate = null;
				Date largestDate = null;
				for (int i = 0; i < sessionBoard.getContainers().size(); i++) {
					Container sprint = sessionBoard.getContainers().get(i);
					if (PropertyValidator.isValid(sprint.getStartDate())) {
						if (smallestDate == null) {
							smallestDate = sprint.getStartDate();
						} else if (sprint.getStartDate().getTime() < smallestDate.getTime()) {
							smallestDate = sprint.getStartDate();
						}
					}
					if (PropertyValidator.isValid(sprint.getEndDate())) {
						if (largestDate == null) {
							largestDate = sprint.getEndDate();
						} else if (sprint.getEndDate().getTime() > largestDate.getTime()) {
							largestDate = sprint.getEndDate();
						}
					}
				}

				if (PropertyValidator.isValid(smallestDate)) {
					session.setStartDate(smallestDate);
				}
				if (PropertyValidator.isValid(largestDate)) {
					session.setEndDate(largestDate);
				}

			}
			sessionRepository.save(session);
			response.put("session", session);
		}

	}

	@RequestMapping("/container/delete")
	public ResponseEntity<Object> deleteContainer(@RequestBody HashMap<String, Object> payload) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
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
						for (int i = 0; i < containers.size(); i++) {
							if (containers.get(i).getId().equals(container.getId())) {
								containers.remove(i);
							}
						}

						sessionBoard.setContainers(containers);
						Session session = sessionBoard.getSession();
						updatePiBoardOnSprintDateChange(session, sessionBoard);
						sessionBoardRepository.save(sessionBoard);
						sessionRepository.save(session);
						responseJson.put("session", session);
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
								if (found)
									riskRepository.save(risk);
							}

						}

						List<TeamContainer> teamContainers = teamContainerRepository
								.findByContainer_Id(container.getId());

						if (PropertyValidator.isValid(teamContainers)) {

							List<Item> items = itemRepository.findByTeamContainersIn(teamContainers);

							if (PropertyValidator.isValid(items)) {

								for (int i = 0; i < items.size(); i++) {

									List<TeamContainer> itemTeamContainers = items.get(i).getTeamContainers();
									List<TeamContainer> newItemTeamContainers = itemTeamContainers;
									for (int j = 0; j < itemTeamContainers.size(); j++) {

										final int tcIndex = j;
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
							List<ItemLink> itemLinks = itemLinkRepository
									.findBySourceTeamContainerIdInOrTargetTeamContainerIdIn(teamContainerIds,
											teamContainerIds);

							if (PropertyValidator.isValid(itemLinks)) {

								items = itemRepository.findByItemLinksIn(itemLinks);
								if (PropertyValidator.isValid(items)) {

									for (int i = 0; i < items.size(); i++) {

										List<ItemLink> savedItemLinks = items.get(i).getItemLinks();

										List<ItemLink> deletedItemLinks = savedItemLinks;
										for (int j = 0; j < savedItemLinks.size(); j++) {

											final int tcIndex = j;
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

						containerRepository.delete(container.getId());
						List<PiTeamCapacity> piTeamCapacityList = piTeamCapacityRepository
								.findBySessionId(sessionBoard.getSession().getId());
						for (PiTeamCapacity piTeamCapacity : piTeamCapacityList) {
							for (PiUserCapacity userCapacity : piTeamCapacity.getUsersCapacity()) {

								PiContainerCapacity containerCapacityToBeRemoved = null;
								for (PiContainerCapacity containerCapacity : userCapacity.getContainersCapacity()) {
									if (containerCapacity.getContainerId().equals(container.getId())) {
										containerCapacityToBeRemoved = containerCapacity;
										break;
									}
								}

								if (containerCapacityToBeRemoved != null) {
									userCapacity.getContainersCapacity().remove(containerCapacityToBeRemoved);
									piUserCapacityRepository.save(userCapacity);
								}
							}

						}
						itemSyncMapperRepository.deleteBySessionBoardAndContainer(sessionBoard, container);
						teamSprintDependencyLimitRepository.deleteBySessionIdAndSprintId(
								sessionBoard.getSession().getId(), container.getId());

						responseJson.put("success", true);
						responseJson.put("data", container);
						AuditLog auditLogObject = new AuditLog(sessionBoardId, "CONTAINER_DEL", null);
						auditLogObject.setEventText(
								"Sprint " + (container.getTitle() == null ? "" : container.getTitle()) + " removed");
						auditLogRepository.save(auditLogObject);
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
			responseJson.put("error", e);
		}
		return new ResponseEntity<>(responseJson, HttpStatus.OK);
	}

	@RequestMapping("/save/tfslink")
	public @ResponseBody ResponseEntity<Object> saveJiraLink(@RequestBody ItemJiraDependency dependency) {

		try {
			return piService.saveTfsLink(dependency);
		} catch (Exception ex) {
			LOGGER.debug(StringUtils.getTraceString(ex));
		}
		return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@RequestMapping(value = "/session/status", method = RequestMethod.POST)
	public void changeSessionStatus(@RequestBody SessionBoard sessionBoard) {

		SessionBoard board = loadBoardForCurrentTenant(sessionBoard.getId());
		if (board == null) {
			return;
		}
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
	 * Master Smart Freshen toggle for a board. The flag and the optional minute settings are
	 * stored on the board's owning Session; the boardId is only used to resolve that Session.
	 * Tenant-guarded: the resolved Session must belong to the caller's tenant or the request is
	 * rejected.
	 */
	@RequestMapping(value = "/session/freshen-enabled/{boardId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> setFreshenEnabled(@PathVariable String boardId,
			@RequestBody Map<String, Object> body) {
		SessionBoard board = loadBoardForCurrentTenant(boardId);
		if (board == null) {
			return new ResponseEntity(HttpStatus.FORBIDDEN);
		}
		Session session = board.getSession();
		if (session == null || !PropertyValidator.isValid(session.getId())) {
			return new ResponseEntity(HttpStatus.NOT_FOUND);
		}
		Session fullSession = sessionRepository.findOne(session.getId());
		if (fullSession == null || !currentUserTenant().equals(fullSession.getTenant())) {
			return new ResponseEntity(HttpStatus.FORBIDDEN);
		}
		Object rawFlag = body.get("freshenEnabled");
		boolean enabled = Boolean.TRUE.equals(rawFlag) || "true".equalsIgnoreCase(String.valueOf(rawFlag));
		fullSession.setFreshenEnabled(enabled);
		if (body.containsKey("freshenHeartbeatMin")) {
			fullSession.setFreshenHeartbeatMin(parseFreshenMinutes(body.get("freshenHeartbeatMin"), 3));
		}
		if (body.containsKey("freshenFullReconcileMin")) {
			fullSession.setFreshenFullReconcileMin(parseFreshenMinutes(body.get("freshenFullReconcileMin"), 10));
		}
		if (body.containsKey("freshenChildCheckMin")) {
			fullSession.setFreshenChildCheckMin(parseFreshenMinutes(body.get("freshenChildCheckMin"), 3));
		}
		sessionRepository.save(fullSession);
		LOGGER.debug("[SmartFreshen] master toggle set freshenEnabled={} (heartbeat={},reconcile={},child={}) for sessionId={} (boardId={})",
				enabled, fullSession.getFreshenHeartbeatMin(), fullSession.getFreshenFullReconcileMin(), fullSession.getFreshenChildCheckMin(),
				fullSession.getId(), boardId);
		Map<String, Object> resp = new java.util.HashMap<>();
		resp.put("freshenEnabled", enabled);
		resp.put("freshenHeartbeatMin", fullSession.getFreshenHeartbeatMin());
		resp.put("freshenFullReconcileMin", fullSession.getFreshenFullReconcileMin());
		resp.put("freshenChildCheckMin", fullSession.getFreshenChildCheckMin());
		return new ResponseEntity(resp, HttpStatus.OK);
	}

	/**
	 * Coerce an arbitrary UI-provided minutes value to an int (minimum {@code minMinutes}), or null
	 * if unparseable/blank.
	 */
	private Integer parseFreshenMinutes(Object raw, int minMinutes) {
		if (raw == null) {
			return null;
		}
		String s = String.valueOf(raw).trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			int v = (int) Math.round(Double.parseDouble(s));
			return v < minMinutes ? minMinutes : v;
		} catch (Exception e) {
			return null;
		}
	}

	@RequestMapping(value = "/save/velocity")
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

		return new ResponseEntity<Object>(tsv, HttpStatus.OK);
	}

	@RequestMapping(value = "/get-conversations/{parentId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getConversationByItemLink(@PathVariable String parentId) {
		List<Conversation> conv;
		ItemLink itemLink = customRepository.getItemLink(parentId);
		if (PropertyValidator.isValid(itemLink)) {
			conv = itemLink.getConversations();
		} else {
			ItemJiraDependency itemJiraDependency = itemJiraDependencyRepository.findOne(parentId);
			conv = itemJiraDependency.getConversations();
		}

		if (PropertyValidator.isValid(conv)) {
			ArrayList<String> ids = new ArrayList<String>();
			conv.forEach(con -> {
				ids.add(con.getId());
			});
			List<Conversation> conversations = conversationRepository.findAllByIdIn(ids);
			return new ResponseEntity<Object>(conversations, HttpStatus.OK);
		} else {
			List<Conversation> conversations = new ArrayList<Conversation>();
			return new ResponseEntity<Object>(conversations, HttpStatus.OK);
		}
	}

	@RequestMapping(value = "/save-conversations/{parentId}", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveConversationByItemLink(@PathVariable String parentId,
			@RequestParam(value="releaseTrainId", required = false) String releaseTrainId,
			@RequestBody List<Conversation> conversations) {

		try {

			// save the conversations 
			return piService.saveConversationByItemLink(parentId, releaseTrainId, conversations);

		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}

		return new ResponseEntity<Object>(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	public String formatedEmailText(String summary, String sTeam, String sSprint, String sTitle, String tTitle,
			String tSprint, String tTeam, String LinkType, String newStatus, String Reporter, String dueDate,
			String boardName, String userType, String prevStatus, String oldResponsible, String newResponsible,
			String sKey, String tKey) {
		sKey = sKey != null ? sKey : "";
		tKey = tKey != null ? tKey : "";
		String template = "<ul>";
		template += summary != null ? "<li>Summary:" + summary + "</li>" : "";
		template += "<li>Creator:" + sTeam + "," + sSprint + "," + sKey + " " + sTitle + "</li>";
		template += "<li>Reciever :" + tTeam + "," + tSprint + "," + tKey + " " + tTitle + "</li>";
		template += "<li>Link Type : " + LinkType + "</li>";
		template += prevStatus != null ? "<li>Status :" + prevStatus + " To " + newStatus + "</li>"
				: "<li>Status :" + newStatus + "</li>";
		template += Reporter != null && userType.equals("Responsible") ? "<li>Responsible : " + Reporter + "</li>"
				: userType.equals("Reporter")
						? "<li> Reporter: " + UserContextUtil.getUserContext().getLoggedInUser().getFullName() + "</li>"
						: "";
		template += oldResponsible != null && newResponsible != null
				? "<li>Responsible :" + oldResponsible + " To " + newResponsible + "</li>"
				: "";
		template += dueDate != null ? "<li>Target Resoulation Date :" + dueDate + "</li>" : "";
		template += "<li>Board Name :" + boardName + "</li>";
		template += "</ul>";

		return template;
	}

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
		String dueDate = mailParam.get("dueDate") != null ? mailParam.get("dueDate").toString() : null;
		String reporter = (String) mailParam.get("repoter");
		String oldResponsible = (String) mailParam.get("oldResponsible");
		String newResponsible = (String) mailParam.get("newResponsible");
		String sKey = (String) mailParam.get("sKey");
		String tKey = (String) mailParam.get("tKey");

		String text = "";
		String template = "";

		if (action.equals("created")) {
			template = "Hi " + firstName
					+ ",<br/> A new dependency has been reported with the following details, on. <br/>";
			text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
					targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, UserType, null,
					null, null, sKey, tKey);

		} else if (action.equals("statuschange")) {
			template = "Hi " + firstName + "<br/> The status of the following dependency has been changed";
			text = formatedEmailText(summary, sourceTeamTitle, sourceSprintTitle, sourceItem, targetItem,
					targetSprintTitle, targetTeamTitle, linkType, newStatus, reporter, dueDate, board, "Reporter",
					earlierStatus, null, null, sKey, tKey);

		} else if (action.equals("removedependency")) {
			template = "Hi " + firstName + "<br/> The dependency has been deleted by your Planboard board user"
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
		template += "<br/>Sincerely,<br/>Planboard Support";
		return template;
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
		}
		return "Misc";
	}

	private void onResyncComplete(String syncId, String url, String payload, String event) {
		try {
			String requestId = null;
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}
			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Board");
			pushJson.put("push", "Self");
			pushJson.put("done", true);
			pushJson.put("requestURL", url);
			pushJson.put("requestParam", payload);
			pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"syncId\":\"" + syncId + "\"}");
			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJson.toString());
			} else {
				pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), true));
			}
		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	private void onResyncError(String syncId, String url, String payload, String event) {
		try {
			String requestId = null;
			if (PropertyValidator.isValid(syncId) && syncId.contains("#")) {
				String[] syncIdArray = syncId.split("#");
				syncId = syncIdArray[0];
				requestId = syncIdArray[1];
			}
			JSONObject pushJson = new JSONObject();
			pushJson = new JSONObject();
			pushJson.put("type", "Board");
			pushJson.put("push", "Self");
			pushJson.put("error", true);
			pushJson.put("requestURL", url);
			pushJson.put("data", payload);
			pushJson.put("metaMap", "{\"event\":\"" + event + "\", \"syncId\":\"" + syncId + "\"}");
			if (!PropertyValidator.isValid(requestId)) {
				PushSender.sendMsg(pushJson.toString());
			} else {
				pushResponseRepository.save(new PushResponse(requestId, pushJson.toString(), false));
			}

		} catch (JSONException e) {
			LOGGER.error(StringUtils.getTraceString(e));
		}
	}

	private void updateJiraOnDragDrop(Item item, List<Item> items, TeamContainer newTC, TeamContainer removedTC,
			String oldParentId, ItemJiraFieldMap jiraField, SessionBoard board) {
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

		if (Boolean.TRUE.equals(board.getSession().getAlmEnabled())
				&& PropertyValidator.isValid(board.getSession().getAlmConfigurations())) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						List<Item> children = null;

						if (Item.Type.UserStory.name().equals(item.getType()) && PropertyValidator.isValid(item.getJiraId())) {
							children = new ArrayList<>();
							children.add(item);
						} else if (PropertyValidator.isValid(items)) {
							children = items;
						}
						if (PropertyValidator.isValid(newTC)) {
							planService.updateOnDragDrop(null, children, board.getId(), loggedInUser, newTC, true, oldParentId, jiraField);

						} else if (PropertyValidator.isValid(removedTC)) {
							planService.moveItemsToBacklogInJira(children, removedTC, loggedInUser);
						}
					} catch (Exception e) {
						LOGGER.error("Jira Item update exception on TFS board code" + StringUtils.getTraceString(e));
					}
				}
			}).start();
		}
	}

	private void updateJiraOnUnlink(Item item) {
		User loggedInUser = UserContextUtil.getUserContext().getLoggedInUser();

		if (PropertyValidator.isValid(item.getJiraId())) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						planService.deleteItemLinkInJira(item, loggedInUser);
					} catch (Exception e) {
						LOGGER.error("Jira Item update exception on TFS board code" + StringUtils.getTraceString(e));
					}
				}
			}).start();
		}
	}

	private ResponseEntity<Object> downloadActivityLogExcelFile(String sessionBoardId, String timeZone, List activityLogList) { 

		try {
            
            SecureUser secureUser = (SecureUser)(SecurityContextHolder.getContext().getAuthentication()).getPrincipal();
            User loggedInUser = (User)(secureUser).getUserContextDTO().getContextMap().get("user");
            SessionBoard sessionBoard = sessionBoardRepository.findOne(sessionBoardId);
            List<String> sessionBoardIds = new ArrayList<>(); 
            sessionBoardIds.add(sessionBoardId);
	        List<Item> itemRepoList = itemRepository.findBySessionBoardsIdIn(sessionBoardIds);

            String filePath = this.exportService.exportActivityLogs(activityLogList, sessionBoard.getTeams(), sessionBoard.getContainers(), issueTypeRepository.findAllByOrderBySequenceAsc(), itemRepoList, timeZone, sessionBoard);
            
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

            String downloadName = AlmUtils.cleanText(sessionBoard.getSession().getTitle())+ "_Activity_logs_" + formatter.format(new Date()) + ".xlsx";
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("srcPath", URLEncoder.encode(filePath, "UTF-8"));
            data.put("name", URLEncoder.encode(downloadName, "UTF-8"));
            return new ResponseEntity<>(data, HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
		
	}

	@RequestMapping(value ="/export/activities", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Object> exportAllActivities(@RequestBody String requestPayload) {

        try {

        	Gson g = new Gson();
            Type T = new TypeToken<HashMap<String, Object>>() {}.getType();
            HashMap<String, Object> reqbody = g.fromJson(requestPayload, T);
            reqbody.put("activies",planService.getAllActivitiesByTeamAndSprint((String)reqbody.get("searchString"), (String)reqbody.get("boardId"), (String)reqbody.get("teamId"), (String)reqbody.get("sprintId"),
            		(Boolean)reqbody.get("isWebhook"), (Boolean)reqbody.get("isFreshen")));
            return downloadActivityLogExcelFile(reqbody.get("boardId").toString(), reqbody.get("timeZone").toString(), (List)reqbody.get("activies"));

        } catch (Exception e) {

            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

	@RequestMapping(value = "/get-preview-email-template", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> getSharePopUpData(@RequestBody HashMap<String, Object> requestBody) {
		HashMap<String, Object> responseJson = new HashMap<>();
		HashMap<String, Object> dataJson = new HashMap<>();
		tfSservice.createEmailDataForSharing(requestBody, dataJson);
		String templateHtml = LocalMailSender.generateHtml("share_template", dataJson);
		responseJson.put("template", templateHtml);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/share-email-pdf", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> shareEmailPDF (@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		String templateType = (String) requestBody.get("templateType");
		String showViewReportURL = "";

		if (templateType.equalsIgnoreCase("Reports")) {
			requestBody.put("templateName", "share_template");
			requestBody.put("urlTag", "#/reports=1");
		}

		tfSservice.sendEmailWithPdf (requestBody);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/download-pdf-preview", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> downloadPDFPreview (@RequestBody HashMap<String,Object> requestBody){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		String downloadUrl = tfSservice.createDownloadPDFData ((String)requestBody.get("img"));
		responseJson.put ("url", downloadUrl);

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/create-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createFilter (@RequestBody BoardFilter	boardFilter){
		HashMap<String,Object> responseJson = new HashMap<String, Object>();

		responseJson.put ("boardFilter", tfSservice.createBoardFilter (boardFilter));

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/delete-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> deleteFilter (@RequestBody BoardFilter	boardFilter){
		try {
			tfSservice.deleteBoardFilter (boardFilter);
		}catch(Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(null, HttpStatus.OK);
	}

	@SuppressWarnings("rawtypes")
	@ResponseBody
	public ResponseEntity<Object> fetchAttachedBatches (@PathVariable("itemId") String itemId) {

		HashMap<String, Object> responseJson = new HashMap<>();
		List<String> attachedBatchesIds = new ArrayList<>();

		try {
			final Item fetchedItem = this.itemRepository.findById(itemId);

			if (PropertyValidator.isValid(fetchedItem) && PropertyValidator.isValid(fetchedItem.getBatches())) {
				for (BaseItem item : fetchedItem.getBatches()) {
					if (PropertyValidator.isValid(item))
						attachedBatchesIds.add(item.getId());
				}
			}

			responseJson.put("success", true);
			responseJson.put("attachedBatches", attachedBatchesIds);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/fetch-session-boards-title", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSessionBoardsTitle (@RequestBody Map<String, Object> ids) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		Map<String, Object> sessionBoardIdTitleMap = new HashMap<>();
		Map<String, Object> teamMap = new HashMap<>();
		Map<String, Object> containerMap = new HashMap<>();
		List<String> activeSessionBoardIds = new ArrayList<>();

		try {
			final List<String> sessionIds = (List<String>) ids.get("sessionIds");
			final List<String> childSessionBoardIdsList = (List) ids.get("childSessionBoardIds");
			final List<Session> sessions = this.sessionRepository.findMinimalSessionsByIdIn(sessionIds);
			for (Session session : sessions) {
				if (PropertyValidator.isValid(session.getActiveSessionBoard()))
					activeSessionBoardIds.add(session.getActiveSessionBoard());
			}

			final List<SessionBoard> parentSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(activeSessionBoardIds);
			for (SessionBoard sessionBoard : parentSessionBoards) {
				sessionBoard.getTeams().forEach (team -> teamMap.put (team.getId(), team));
				sessionBoard.getContainers().forEach (container -> containerMap.put (container.getId(), container));
				sessionBoardIdTitleMap.put(sessionBoard.getId(), sessionBoard);
			}

			final List<SessionBoard> childSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(childSessionBoardIdsList);
			final List<String> childActiveSessionBoardIds = new ArrayList<>();

			for (SessionBoard sessionBoard : childSessionBoards) {
				if (PropertyValidator.isValid(sessionBoard.getSession().getActiveSessionBoard()))
					childActiveSessionBoardIds.add(sessionBoard.getSession().getActiveSessionBoard());
			}

			final List<SessionBoard> childActiveSessionBoards = this.batchService.fetchMinimalSessionBoardsBySessionBoardIds(childActiveSessionBoardIds);
			for (SessionBoard sessionBoard : childActiveSessionBoards) {
				sessionBoard.getTeams().forEach (team -> teamMap.put (team.getId(), team));
				sessionBoard.getContainers().forEach (container -> containerMap.put (container.getId(), container));
				sessionBoardIdTitleMap.put(sessionBoard.getId(), sessionBoard);
			}

			responseJson.put("teams", teamMap);
			responseJson.put("containers", containerMap);
			responseJson.put("sessionBoardIdTitleMap", sessionBoardIdTitleMap);
			responseJson.put("success", true);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-solution-boards-title", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchSolutionBoardsTitle (@RequestBody List<String>	solutionIds) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			final List<SolutionBoard> solutionBoards = this.solutionBoardRepository.findEssentialInfoByIdIn (solutionIds);
			Map<String, SolutionBoard> solutionBoardIdTitleMap = new HashMap<>();
			for (SolutionBoard solutionBoard : solutionBoards) {
				solutionBoardIdTitleMap.put(solutionBoard.getId(), solutionBoard);
			}

			responseJson.put("solutionBoardIdTitleMap", solutionBoardIdTitleMap);
			responseJson.put("success", true);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/fetch-statuses", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> fetchStatuses (@RequestBody List<String>	statusIds) {

		HashMap<String, Object> responseJson = new HashMap<String, Object>();

		try {

			final List<Status> statuses = this.rtItemFetchService.findStatusEssentialsById (statusIds);
			Map<String, Object> statusIdTitleMap = new HashMap<>();
			for (Status status : statuses) {
				statusIdTitleMap.put(status.getId(), status);
			}

			responseJson.put("statusIdTitleMap", statusIdTitleMap);
			responseJson.put("success", true);

		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/add", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListAdd (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() == null)
			session.setIgnoreItemsInResync(new HashMap<>());
		session.getIgnoreItemsInResync().put(itemTfsId, itemTfsId);

		this.sessionRepository.save(session);
		result.put("success", true);
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/remove", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListRemove (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");
		String itemTfsId = (String) requestBody.get("itemTfsId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() != null) {
			session.getIgnoreItemsInResync().remove(itemTfsId);
			this.sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/ignorelist/clear", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> boardIgnoreListClear (@RequestBody String	payload) {
		Gson g = new Gson();
		TypeToken<HashMap<String,Object>> T = new TypeToken<HashMap<String,Object>>(){};
		HashMap<String,Object> requestBody = (HashMap<String, Object>) g.fromJson(payload,T.getType());

		String sessionId = (String) requestBody.get("sessionId");

		Map<String, Object> result = new HashMap<String, Object>();

		Session session = this.sessionRepository.findOne(sessionId);

		if (session.getIgnoreItemsInResync() != null) {
			session.setIgnoreItemsInResync(new HashMap<>());
			this.sessionRepository.save(session);
			result.put("success", true);
		} else {
			result.put("success", false);
		}

		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/save-bulk/links", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> saveBulkLinks (@RequestBody Map map){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			tfSservice.saveBulkLinks(map);
			result.put("message", "success");
		} catch (BradevanJiraException e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());
			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			result.put("message", e.getMessage());

			final String sessionId = (String) map.get("sessionId");
			final String solutionBoardId = (String) map.get("solutionBoardId");

			if (PropertyValidator.isValid(sessionId))
				customRepositoryImpl.removeSessionLock(sessionId);
			else if(PropertyValidator.isValid(solutionBoardId))
				customRepositoryImpl.removeSolutionBoardLock(solutionBoardId,EnumKendis.DEPENDENCY.getCode());

			return new ResponseEntity<Object>(result, HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<Object>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "/find/board", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> findBoard (@RequestBody HashMap<String,Object> reqbody) {
		HashMap<String, Object> responseJson = new HashMap<String, Object>();
		try {
			String context = (String) reqbody.get("context");
			String id = (String) reqbody.get("id");
			SessionBoard sessionBoard = null;
			if (PropertyValidator.isValid(context) && PropertyValidator.isValid(id)) {
				if("session".equals(context)){
					Session session = this.sessionRepository.findOne(id);
					id = session.getActiveSessionBoard();
				}
				sessionBoard = this.sessionBoardRepository.findOne(id);
			}

			responseJson.put("success",true);
			responseJson.put("sessionBoard",sessionBoard);
		} catch (Exception e) {
			return new ResponseEntity<Object>(null, HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(value = "/searchBoards", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> searchBoards (@RequestBody HashMap<String,Object> reqbody) {
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		SecureUser secureUser=UserContextUtil.getUserContext();
		String tenant=String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
		String searchQurey = (String)reqbody.get("query");
		Query query = new Query();
		query.with(new Sort(Sort.Direction.DESC, "updatedOn"));
		query.addCriteria(Criteria.where("archive").is(false));
		String options = "i";
		// the search text is matched literally, not as a regular expression
		Criteria criteria1= Criteria.where("title").regex(Pattern.quote(searchQurey),options);
		query.addCriteria(Criteria.where("tenant").is(tenant));
		query.addCriteria(Criteria.where("rowStatus").is(0));
		query.addCriteria(criteria1);
		List<Session> sessions = this.mongoTemplate.find(query,Session.class);
		responseJson.put("success", true);
		responseJson.put("sessions", sessions);
		return new ResponseEntity<Object>(responseJson, HttpStatus.OK);

	}

	@RequestMapping(value = "/copy-filter", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> copyBoardFilter (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		try {
			responseJson = tfSservice.copyFilter(reqbody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/dependency-filters/{sessionId}", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Object> getDependencyFilters (@PathVariable("sessionId") String sessionId){
		HashMap<String, Object> responseJson = new HashMap<String,Object>();

		try {
			responseJson.put("depFilters", tfSservice.fetchDependencyFilters(sessionId, UserContextUtil.getUserContext().getLoggedInUser().getId()));
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.BAD_REQUEST);
		}
	}

	@RequestMapping(value = "/setExcludeItemInSession", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> setExcludeItemInSession (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();

		try {
			String sessionId=(String) reqbody.get("sessionId");
			@SuppressWarnings("unchecked")
			List<String> excludeTfsStatuses=(List<String>) reqbody.get("excludeTfsStatuses");
			@SuppressWarnings("unchecked")
			List<String> excludeTfsItemTypes=(List<String>) reqbody.get("excludeTfsItemTypes");
			Session session= this.sessionRepository.findOne(sessionId);
			if(PropertyValidator.isValid(session)) {
				session.setExcludeTfsStatuses(excludeTfsStatuses);
				session.setExcludeTfsItemTypes(excludeTfsItemTypes);
				session=this.sessionRepository.save(session);
				responseJson.put("success", true);
				responseJson.put("session", session);
			}
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

    /**
 * Get teams from the active session board of a session
 * @param sessionId - The ID of the session
 * @return ResponseEntity containing the teams or error message
 */
@RequestMapping(value = "/session/{sessionId}/teams", method = RequestMethod.GET)
@ResponseBody
public ResponseEntity<Object> getSessionActiveboardTeams(@PathVariable("sessionId") String sessionId) {
    HashMap<String, Object> responseJson = new HashMap<>();
    
    try {
        // Find the session by ID
        Session session = this.sessionRepository.findOne(sessionId);
        
        if (session == null) {
            LOGGER.warn("Session not found with ID: {}", sessionId);
            responseJson.put("success", false);
            responseJson.put("message", "Session not found");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Get the active session board ID
        String activeSessionBoardId = session.getActiveSessionBoard();
        
        if (!PropertyValidator.isValid(activeSessionBoardId)) {
            LOGGER.warn("No active session board found for session ID: {}", sessionId);
            responseJson.put("success", false);
            responseJson.put("message", "No active session board found for this session");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Find the active session board
        SessionBoard sessionBoard = this.sessionBoardRepository.findOne(activeSessionBoardId);
        
        if (sessionBoard == null) {
            LOGGER.warn("Active session board not found with ID: {}", activeSessionBoardId);
            responseJson.put("success", false);
            responseJson.put("message", "Active session board not found");
            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
        }
        
        // Get the teams from the session board
        List<Team> teams = sessionBoard.getTeams();
        
        if (teams == null) {
            teams = new ArrayList<>();
        }
        
        // Prepare the response
        responseJson.put("success", true);
        responseJson.put("teams", teams);
        responseJson.put("sessionId", sessionId);
        responseJson.put("activeSessionBoardId", activeSessionBoardId);
        
        LOGGER.debug("Successfully fetched {} teams for session: {}", teams.size(), sessionId);
        
        return new ResponseEntity<>(responseJson, HttpStatus.OK);
        
    } catch (Exception e) {
        LOGGER.error("Error fetching teams for session {}: {}", sessionId, StringUtils.getTraceString(e));
        responseJson.put("success", false);
        responseJson.put("message", "Internal server error");
        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

	@RequestMapping(value = "/create-board-tfs", method = RequestMethod.POST)
	@ResponseBody
	public ResponseEntity<Object> createBoardTfs (@RequestBody HashMap<String, Object> reqbody){
		HashMap<String,Object> responseJson = new HashMap<String,Object>();
		try {
			responseJson = this.createBoardService.createTfsBoard(reqbody);
			return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
		}catch(Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/items/state/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getStateItems(@PathVariable String sessionBoardId) {
		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			Map<String, Object> result = piService.getStateItems(sessionBoardId);
			responseJson.put("success", true);
			responseJson.put("data", result);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching state items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/sprint-baselines/{sessionBoardId}", method = RequestMethod.GET)
	public ResponseEntity<Object> getSprintBaselines(@PathVariable String sessionBoardId) {
		Map<String, Object> responseJson = new HashMap<>();
	    try {
	        // 1) Fetch Board and Validate
	        SessionBoard sessionBoard = sessionBoardRepository.findById(sessionBoardId);
	        
	        if (sessionBoard == null) {
	            responseJson.put("success", false);
	            responseJson.put("error", "Board not found.");
	            return new ResponseEntity<>(responseJson, HttpStatus.NOT_FOUND);
	        }

	        // 2) Security Check (Tenant match)
	        String currentTenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
	        if (currentTenant == null || !currentTenant.equals(sessionBoard.getTenant())) {
	            responseJson.put("success", false);
	            responseJson.put("error", "Access denied.");
	            return new ResponseEntity<>(responseJson, HttpStatus.FORBIDDEN);
	        }

	        // 3) Call the service method
	        Map<String, Object> baselines = piService.getSprintBaselines(sessionBoardId);

	        // 4) Build the Response
	        responseJson.put("success", true);
	        responseJson.put("data", Collections.singletonMap("sprintBaselines", baselines));
	        
	        return new ResponseEntity<>(responseJson, HttpStatus.OK);
	        
	    } catch (Exception e) {
	        LOGGER.error(StringUtils.getTraceString(e));
	        responseJson.put("success", false);
	        responseJson.put("error", "An internal error occurred while fetching sprint baselines.");
	        return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}

	/**
	 * API endpoint to retrieve the list of archived issue type IDs.
	 */
	@RequestMapping(value = "/archived-issue-types", method = RequestMethod.GET)
	public ResponseEntity<Object> getArchivedIssueTypes() {
	    try {
	        // Call the service method
	        List<ObjectId> archivedTypes = piService.getArchivedIssueTypes();

	        // Build the successful response
	        Map<String, Object> responseJson = new HashMap<>();
	        responseJson.put("success", true);
	        responseJson.put("archivedTypes", archivedTypes);

	        return new ResponseEntity<>(responseJson, HttpStatus.OK);

	    } catch (Exception e) {
	        LOGGER.error("An error occurred while fetching archived issue types. {}", StringUtils.getTraceString(e));
	        
	        // Build a generic error response
	        Map<String, Object> errorResponse = new HashMap<>();
	        errorResponse.put("success", false);
	        errorResponse.put("error", "An internal error occurred while fetching archived issue types.");
	        
	        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
	    }
	}

	@RequestMapping(value = "/items", method = RequestMethod.POST)
	public ResponseEntity<Object> getPiItems(@RequestBody PiItemsRequestDTO reqbody) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			// parse request parameters
			List<String> itemIds = reqbody.getItemIds();
			String boardId = reqbody.getBoardId();
			Map<String, Object> result = piService.getItems(itemIds, boardId, reqbody.isRemovedLogs());
			// build response
			responseJson.put("success", true);
			responseJson.put("data", result);
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching PI items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/board-workflows", method = RequestMethod.POST)
	public ResponseEntity<Object> getBoardWorklows(@RequestBody Session session ) {

		HashMap<String, Object> responseJson = new HashMap<>();
		try {
			List<String> codes = new ArrayList<>();
			codes.add(WorkFlowType.General.name());
			codes.add(WorkFlowType.KR.name());
			codes.add(WorkFlowType.group_objective.name());
			codes.add(WorkFlowType.reverseGroup());
			codes.add(WorkFlowType.Objective.name());
			codes.add(WorkFlowType.Dependency.name());
			
			Map<String, List<WorkFlow>> map = new HashMap<>();
			List<WorkFlow> worklows = workFlowRepository.findWorkflowsByTfsProjectIdIsNullAndWorkflowTypeIn(codes);
			for (WorkFlow workFlow : worklows) {
				String code = workFlow.getWorkflowType();
				if(WorkFlowType.reverseGroup().equals(code)) {
					code = WorkFlowType.group_objective.name();
				}
				if(map.get(code) == null) {
					map.put(code, new ArrayList<WorkFlow>());
				}
				map.get(code).add(workFlow);
			}
			responseJson.put("workflows", map);
			
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveKrWorkFlowId(), WorkFlowType.KR.name(), map);
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveGroupWorkFlowId(), WorkFlowType.group_objective.name(), map);
			customRepositoryImpl.findLinkedWorkFlow(session.getObjectiveWorkFlowId(), WorkFlowType.Objective.name(), map);
			if(!PropertyValidator.isValid(session.getDependencyWorkFlow())) {
				customRepositoryImpl.findLinkedWorkFlow(null, WorkFlowType.Dependency.name(), map);
			}
		
			return new ResponseEntity<>(responseJson, HttpStatus.OK);
		} catch (Exception e) {
			LOGGER.error(StringUtils.getTraceString(e));
			responseJson.put("success", false);
			responseJson.put("error", "An internal error occurred while fetching PI items.");
			return new ResponseEntity<>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

    @RequestMapping("/tfsprojects/{sessionId}")
    @ResponseBody
    public ResponseEntity<Object> getTFSProjects(@PathVariable String sessionId) {
        HashMap<String, Object> responseJson = new HashMap<>();
        List<TFSProject> tfsProjects;
        if (PropertyValidator.isValid(sessionId)) {
            tfsProjects = tfsProjectRepository.findBySessionId(sessionId);
        } else {
            tfsProjects = tfsProjectRepository.findAll();
        }
        responseJson.put("tfsProjects", tfsProjects);

        return new ResponseEntity(responseJson, HttpStatus.OK);
    }

}
