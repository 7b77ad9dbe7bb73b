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
		StateScheme defaultStateScheme=stateSchemeRepository.findByIsDefaultIsTrue();	
		return defaultStateScheme;
	}

}
