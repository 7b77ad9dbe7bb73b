package com.bradevan.safe.controller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.ImportUtil;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.State;
import com.bradevan.safe.persistence.entity.StateScheme;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.AlmErrorRepository;
import com.bradevan.safe.persistence.repository.AlmInfoRepository;
import com.bradevan.safe.persistence.repository.AnswerRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.CompanyFeatureMetaConfigRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.ContainerRepository;
import com.bradevan.safe.persistence.repository.ConversationRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.EpicFeaturesRepository;
import com.bradevan.safe.persistence.repository.FeatureSetupProgressRepository;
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
import com.bradevan.safe.persistence.repository.JiraIssueLinkTypeRepository;
import com.bradevan.safe.persistence.repository.JiraIssueRepository;
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.NotificationRepository;
import com.bradevan.safe.persistence.repository.PiAgendaDayRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.PiDayRepository;
import com.bradevan.safe.persistence.repository.PiJourneyEventRepository;
import com.bradevan.safe.persistence.repository.PiJourneyRepository;
import com.bradevan.safe.persistence.repository.PiProgramRoleRepository;
import com.bradevan.safe.persistence.repository.PiSiteRepository;
import com.bradevan.safe.persistence.repository.PiSosRepository;
import com.bradevan.safe.persistence.repository.PiTeamBreakoutRepository;
import com.bradevan.safe.persistence.repository.PiTeamCapacityRepository;
import com.bradevan.safe.persistence.repository.PiUserCapacityRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.persistence.repository.QuestionRepository;
import com.bradevan.safe.persistence.repository.ReportRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.RoleRepository;
import com.bradevan.safe.persistence.repository.ScoreCardRepository;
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
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.TeamContainerRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.TeamSprintDependencyLimitRepository;
import com.bradevan.safe.persistence.repository.TeamSprintVelocityRepository;
import com.bradevan.safe.persistence.repository.UserApiKeyRepository;
import com.bradevan.safe.persistence.repository.UserBoardPreferenceRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.persistence.repository.WsjfFilterCriteriaRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.CustomFieldService;
import com.bradevan.safe.service.ExportService;
import com.bradevan.safe.service.ExternalEntitiesService;
import com.bradevan.safe.service.JiraSyncServiceImpl;
import com.bradevan.safe.service.NotificationService;
import com.bradevan.safe.service.PiJourneyBoardService;
import com.bradevan.safe.service.PiJourneyService;
import com.bradevan.safe.service.PlanService;
import com.bradevan.safe.service.ReleaseTrainService;
import com.bradevan.safe.service.ScoreCardService;
import com.bradevan.safe.service.SolutionService;
import com.bradevan.safe.service.TFSservice;
import com.bradevan.safe.service.TimeCapsuleService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.service.WebHookSyncService;
import com.bradevan.safe.service.WorkSpaceTypeService;
import com.bradevan.safe.utils.AlmErrorUtils;
import com.bradevan.safe.utils.AlmUtils;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.PushSender;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.vos.JiraConnectVO;
import com.bradevan.safe.vos.SessionBoardVo;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ItemRepository itemRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private StateCategoryRepository stateCategoryRepository;

	@Autowired
	private StateRepository stateRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;
	
	@Autowired
	private TFSFilterRepository tfsFilterRepository;

	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private ScoreCardRepository scoreCardRepository;

	@Autowired
	private WsjfFilterCriteriaRepository wsjfFilterCriteriaRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StateSchemeRepository stateSchemeRepository;

	@Autowired
	private ItemTypeRepository itemTypeRepository;

	@Autowired
	private ItemLinkRepository itemLinkRepository;

	@Autowired
	private ContainerRepository containerRepository;

	@Autowired
	private KendisStatsRepository kendisStatsRepository;

	@Autowired
	private PiJourneyService piJourneyService;

	@Autowired
	private RiskRepository riskRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private ConversationRepository conversationRepository;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	@Autowired
	private TeamSprintVelocityRepository teamSprintVelocityRepository;

	@Autowired
	private TeamSprintDependencyLimitRepository TeamSprintDependencyLimitRepository;

	@Autowired
	private WebHookSyncService webHookSyncService;

	@Autowired
	private TeamContainerRepository teamContainerRepository;

	@Autowired
	private SprintRepository sprintRepository;

	@Autowired
	private PlanService planService;

	@Autowired
	private PushResponseRepository pushResponseRepository;

	@Autowired
	private ItemLogRepository itemLogRepository;

	@Autowired
	private ExportService exportService;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	JiraIssueLinkTypeRepository jiraIssueLinkTypeRepository;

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
	private TFSservice tfSservice;

	@Autowired
	private NotificationRepository notificationRepository;

	@Autowired
	private ItemSyncMapperRepository itemSyncMapperRepository;

	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;
	
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;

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
	private EpicFeaturesRepository epicFeaturesRepository;

	@Autowired
	private SolutionService solutionService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private Environment env;

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private PiJourneyBoardService piJourneyBoardService;

	@Autowired
	private CompanyFeatureMetaConfigRepository companyFeatureMetaConfigRepository;

	@Autowired
	private SolutionBoardRepository solutionBoardRepository;

	@Autowired
	AppInitConfigRepository appInitConfigRepository;

	@Autowired
	private ExternalEntitiesService externalEntitiesService;

	@Autowired
	FeatureSetupProgressRepository featureSetupProgressRepository;

	@Autowired
	private UserService userService;

	@Autowired
    private UserBoardPreferenceRepository userBoardPreferenceRepository;

	@Autowired
	private PiAgendaRepository piAgendaRepository;

	@Autowired
	private PiProgramRoleRepository piProgramRoleRepository;

	@Autowired
	private PiTeamBreakoutRepository piTeamBreakoutRepository;

	@Autowired
	private PiSosRepository piSosRepository;

	@Autowired
	private PiJourneyRepository piJourneyRepository;

	@Autowired
	private QuestionRepository questionRepository;

	@Autowired
	private PiAgendaDayRepository piAgendaDayRepository;

	@Autowired
	private PiJourneyEventRepository piJourneyEventRepository;


	@Autowired
	private PiDayRepository piDayRepository;

	@Autowired
	private PiTeamCapacityRepository piTeamCapacityRepository;

	@Autowired
	private PiUserCapacityRepository piUserCapacityRepository;

	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private PiSiteRepository piSiteRepository;

	@Autowired
	private AnswerRepository answerRepository;

	@Autowired
	private ImportUtil importUtil;

	@Autowired
	private WorkSpaceTypeService workSpaceTypeService;

	@Autowired
	private UserApiKeyRepository userApiKeyRepository;

	@Autowired
	private TimeCapsuleService timeCapsuleService;

	@Autowired
	private ScoreCardService scoreCardService;
	
	@Autowired
	private ReleaseTrainService releaseTrainService;
	
	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private JiraSyncServiceImpl jiraSyncServiceImpl;

	protected Item savedItem = null;

	protected Item item = null;

	@Autowired
	private CompanyRepository companyRepository;

	@RequestMapping("backlog/items")
	public List<Item> getItems() {
		return itemRepository.findAll();
	}

	@RequestMapping("states")
	public List<State> getStates() {
		return stateRepository.findAll();
	}

	private WorkFlow getDefaultWorkFlow() {
		return planService.getDefaultWorkFlow();
	}

	private StateScheme getDefaultStateScheme() {
		StateScheme defaultStateScheme = stateSchemeRepository.findByIsDefaultIsTrue();
		return defaultStateScheme;
	}

	private SessionBoard saveSessionBoard( SessionBoardVo sBVo ) {
		SessionBoard sessionBoard = new SessionBoard();
		if (PropertyValidator.isValid(sBVo.getId())) {
			LOGGER.trace("Going to update board. " + sBVo);
			sessionBoard = planService.editSessionBoard(sBVo);
		} else {
			Session sessionWrapper = new Session();
			sessionWrapper.setTitle(sBVo.getTitle());
			sessionWrapper.setJiraBaseURL(sBVo.getJiraBaseURL());
			sessionWrapper.setAlmEnabled(sBVo.getAlmEnabled());
			sessionWrapper.setUseEnabler(sBVo.getUseEnabler());
			if (PropertyValidator.isValid(sBVo.getUseEnabler())
					&& PropertyValidator.isValid(sBVo.getEnablerColor()))
				sessionWrapper.setEnablerColor(sBVo.getEnablerColor());
			sessionWrapper.setParentItem(sBVo.getParentItem());
			sessionWrapper.setChildItem(sBVo.getChildItem());
			sessionWrapper.setEnablerItem(sBVo.getEnablerItem());
			sessionWrapper.setWorkSpace(new WorkSpace(sBVo.getWorkSpaceId()));
			sessionWrapper.setJiraContainer(sBVo.getJiraContainer());
			if (Boolean.TRUE.equals(sBVo.getAlmEnabled())) {
				//properly set the jiraBaseURL in case of alm jira
				if (sBVo.getAlmConfigurations().get(0).getAlmAccount().isUsingJiraConnect()) {
					JiraConnectVO connectVO = almSyncService.getConnectAccount(sBVo.getAlmConfigurations().get(0).getAlmAccount().getAtlassianHostDomainId());
					if (PropertyValidator.isValid(connectVO) && PropertyValidator.isValid(connectVO.getJiraHostUrl())) {
						sessionWrapper.setJiraBaseURL(AlmUtils.getJiraBrowseURL(connectVO.getJiraHostUrl()));
					} else {
						LOGGER.error("You should never see this.");
					}
				} else {
						sessionWrapper.setJiraBaseURL(AlmUtils.getJiraBrowseURL(sBVo.getAlmConfigurations().get(0).getAlmAccount().getUrl()));
				}
			} else {
				sessionWrapper.setJiraBaseURL(sBVo.getJiraBaseURL());
			}
			sessionWrapper.setItemWorkFlow(new WorkFlow(sBVo.getItemWorkFlowId()));
			sessionWrapper.setSubItemWorkFlow(new WorkFlow(sBVo.getSubItemWorkFlowId()));
			sessionWrapper.setStateScheme(getDefaultStateScheme());
			State draftState = stateRepository.findByTitle("Draft");
			LOGGER.info("saveBoard --> draftState: " + draftState.toString());
			sessionBoard.setState(draftState);
			sessionBoard.setCreationDate(new Date());
			sessionBoard.setSuspendActivity(true);
			if (Boolean.TRUE.equals(sBVo.getAlmEnabled())) {
				sBVo.setTeams(planService.saveTeamsWithSprints( sBVo.getTeams(), sBVo.getAlmConfigurations().get( 0 ), null ));
				sBVo.setAlmConfigurations(almSyncService.saveAlmConfigurations( sBVo.getAlmConfigurations() ));
				sessionWrapper.setAlmConfigurations( sBVo.getAlmConfigurations() );
				sessionBoard.setTeams(sBVo.getTeams());
				sessionWrapper = sessionRepository.save(sessionWrapper);
				sessionBoard.setSession(sessionWrapper);
				LOGGER.info("saveBoard --> state to save : " + sessionBoard.getState().toString());
				sessionBoard = sessionBoardRepository.save(sessionBoard);
				sBVo.setId(sessionBoard.getId());
				LOGGER.info("BEFORE Going to fetch ALL DATA");
				jiraIssueRepository.deleteBySessionBoardIdAndConvertedToItem(sessionBoard.getId(), false);
				new HashSet<>();
				planService.saveItemSyncMappers(sBVo, sBVo.getAlmConfigurations().get(0), sessionBoard);
			} else {
				sessionWrapper =  sessionRepository.save(sessionWrapper);
				sessionBoard.setSession(sessionWrapper);
				sessionBoard.setTeams(planService.saveTeamsWithSprints(sBVo.getTeams(), null, null));
				if (PropertyValidator.isValid(sBVo.getContainers()))
					for (Container cont : sBVo.getContainers())
						cont.setSuspendActivity(true);
				sessionBoard.setContainers(containerRepository.save(sBVo.getContainers()));
				sessionBoard = sessionBoardRepository.save(sessionBoard);
			}
		}
		if (Boolean.TRUE.equals(sBVo.getAlmEnabled()) && PropertyValidator.isValid(sessionBoard.getId()) && !Boolean.TRUE.equals(sBVo.getIsWebhookExist())) {
			try {
				AlmAccount almAcc = AlmUtils.getALMAcount( sBVo.getAlmConfigurations().get( 0 ).getAlmAccount().getId(), almAccountRepository);
				String webhook = webHookSyncService.createWebhook(sBVo.getKendisBaseURL(), almAcc);
				Gson gson = new Gson();
				TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {};
				HashMap<String, String> paramMap = gson.fromJson(webhook, (Type) T.getType());
				String jiraWebhookURL = paramMap.get("self");
				sBVo.getAlmConfigurations().get( 0 ).getAlmAccount().setWebhookURL(jiraWebhookURL);
				customRepositoryImpl.getMongoTemplate().save( sBVo.getAlmConfigurations().get( 0 ).getAlmAccount());
			} catch (BradevanJiraException e) {
				SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				User user = (User) secureUser.getUserContextDTO().getContextMap().get("user");
				
				LOGGER.error( "FAILED: Creating Webhook. " + e.getMessage() + "\n " + e.getAlmError() );
				almErrorRepository.save(AlmErrorUtils.buildAlmErrorObj( null, sessionBoard.getId(), user, e, false ));
			}

		}

		customRepository.updateActiveSessionBoard( sessionBoard.getSession().getId(), sessionBoard.getId() );
		// Push the board save event
		JSONObject pushJson = new JSONObject();
		try {
			pushJson.put( "type", "Board" );
			pushJson.put( "id", sessionBoard.getId() );
			pushJson.put( "push", "Self");
			pushJson.put( "metaMap", "{\"event\":\"Save\", \"boardId\":\""+sessionBoard.getId()+"\", \"syncId\":\""+sBVo.getSyncId()+"\"}");
			PushSender.sendMsg( pushJson.toString() );
		} catch ( JSONException e ) {
			LOGGER.error( StringUtils.getTraceString( e ) );
		}

		return sessionBoard;
	}

	@RequestMapping("/team/items")
	public List<Item> getTeamItems( @RequestBody Item item ) {
		return itemRepository.findBySessionBoardsAndTeamContainersIn( item.getSessionBoards(), item.getTeamContainers() );
	}

	@RequestMapping("/item/{id}")
	public Item getItem( @PathVariable(value = "id") String id ) {
		return itemRepository.findOne( id );
	}
	
	
	@RequestMapping("/item-fields/{id}")
	public Item getItemFields( @PathVariable(value = "id") String id ) {
		return itemRepository.findItemFieldsById(id);
	}
}
